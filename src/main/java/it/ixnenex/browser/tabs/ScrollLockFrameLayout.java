/*
 * A black FrameLayout that keeps its content from scrolling: each move event is pinned to the y of
 * its down event before children see it, and a scroll listener snaps the focused child back to its
 * origin. A touch that stays within the touch slop counts as a tap and resets the focused child's
 * scroll on release. onAttachedToWindow finds the focused child inside the first child and
 * registers the listener, and onDetachedFromWindow drops the references.
 */
package it.ixnenex.browser.tabs;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class ScrollLockFrameLayout extends FrameLayout
{
	/**
	 * Squared so dispatchTouchEvent can compare squared distances without a square root: a slop of
	 * 8 gives 64, and a move of (5, 6) gives 61, so it is still a tap.
	 */
	private final float touchSlopSquared;
	
	private boolean isTap;
	
	private float downX;
	private float downY;
	
	private View focusedChild;
	private ViewTreeObserver.OnScrollChangedListener scrollListener;
	
	public ScrollLockFrameLayout(final Context context)
	{
		super(context);
		
		setBackgroundColor(context.getResources().getColor(android.R.color.black));
		
		final float touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		touchSlopSquared = touchSlop * touchSlop;
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// Consuming every event that reaches the layout keeps the rest of the gesture coming to
		// this view even when no child takes the down event.
		return true;
	}
	
	@Override
	public boolean dispatchTouchEvent(final MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				isTap = true;
				break;
			
			case MotionEvent.ACTION_MOVE:
				final int deltaX = (int) (event.getX() - downX);
				final int deltaY = (int) (event.getY() - downY);
				if (((deltaX * deltaX) + (deltaY * deltaY)) > touchSlopSquared)
				{
					isTap = false;
				}
				// Keep the touch on its initial row so the content can't scroll vertically
				event.setLocation(event.getX(), downY);
				break;
			
			case MotionEvent.ACTION_UP:
				if (isTap && focusedChild != null)
				{
					focusedChild.setScrollY(0);
					focusedChild.setScrollX(0);
				}
				break;
		}
		return super.dispatchTouchEvent(event);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Below KitKat no focused child is looked up, so no scroll listener is added.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			final int childCount = getChildCount();
			if (childCount > 0)
			{
				final View child = getChildAt(0);
				if (child instanceof ViewGroup)
				{
					final ViewGroup group = ((ViewGroup) child);
					focusedChild = group.getFocusedChild();
				}
			}
		}
		if (focusedChild != null)
		{
			// Keep the focused child pinned at its origin whenever it scrolls
			scrollListener = new ViewTreeObserver.OnScrollChangedListener()
			{
				@Override
				public void onScrollChanged()
				{
					if (focusedChild != null)
					{
						// Only positive offsets are reset; a negative scroll is left as it is.
						if (focusedChild.getScrollY() > 0)
						{
							focusedChild.setScrollY(0);
						}
						if (focusedChild.getScrollX() > 0)
						{
							focusedChild.setScrollX(0);
						}
					}
				}
			};
			focusedChild.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (focusedChild != null)
		{
			getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
			scrollListener = null;
			focusedChild = null;
		}
	}
}
