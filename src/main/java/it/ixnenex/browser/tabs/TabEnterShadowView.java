/*
 * A view that shows a half-resolution snapshot of a tab's WebView, optionally with a shadow strip
 * on its left. drawPreview sizes the view to the viewport plus the shadow, renders the WebView
 * into a half-size bitmap and invalidates. onDraw then paints the shadow and stretches the bitmap
 * back into previewBounds. setShowLeftShadow moves previewBounds and the layout width by the
 * shadow width, and leftShadowSize carries that offset between the methods.
 */
package it.ixnenex.browser.tabs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import it.ixnenex.webtab.ResourceDrawables;
import it.ixnenex.webtab.ResourceIds;
import it.ixnenex.webtab.WebTab;
import it.ixnenex.webtab.util.CanvasHelper;

public class TabEnterShadowView extends View
{
	/**
	 * The width in pixels of the shadow.
	 */
	private final int shadowWidth;
	private final Drawable shadowDrawable;
	private final Paint bitmapPaint;
	private final Paint fillPaint;
	/**
	 * Half the viewport in each dimension; kept across calls while that size holds, recycled and
	 * replaced when it changes.
	 */
	private Bitmap previewBitmap;
	private final Rect previewBounds = new Rect();
	private boolean leftShadowShown;
	/**
	 * Zero while the shadow is hidden, shadowWidth while it is shown.
	 */
	private int leftShadowSize;

	public TabEnterShadowView(final Context context)
	{
		super(context);

		final Resources resources = context.getResources();
		shadowWidth = resources.getDimensionPixelSize(ResourceIds.tab_enter_shadow_size);

		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.WHITE);

		shadowDrawable = CanvasHelper.getDrawable(context, ResourceDrawables.tab_enter_shadow);
		shadowDrawable.setCallback(this);
	}

	public void drawPreview(final WebTab webTab, final int viewportWidth,
		final int viewportHeight)
	{
		// A 1080 by 1920 viewport with a 24 pixel shadow shown asks for a 1104 by 1920 layout.
		final int totalWidth = viewportWidth + leftShadowSize;
		final ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp == null)
		{
			setLayoutParams(new FrameLayout.LayoutParams(totalWidth, viewportHeight));
		}
		else if (lp.width != totalWidth || lp.height != viewportHeight)
		{
			lp.width = totalWidth;
			lp.height = viewportHeight;
			requestLayout();
		}

		// Rounds half the size to the nearest pixel: 1081 gives 540.5 + 0.5, truncated to 541.
		final int scaledWidth = (int) ((0.5f * viewportWidth) + 0.5f);
		final int scaledHeight = (int) ((0.5f * viewportHeight) + 0.5f);

		final Canvas canvas;
		if (previewBitmap == null || previewBitmap.getWidth() != scaledWidth
			|| previewBitmap.getHeight() != scaledHeight)
		{
			if (previewBitmap != null)
			{
				previewBitmap.recycle();
			}
			previewBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight,
				Bitmap.Config.ARGB_8888);
			canvas = new Canvas(previewBitmap);
		}
		else
		{
			canvas = new Canvas(previewBitmap);
		}

		shadowDrawable.setBounds(0, 0, leftShadowSize, viewportHeight);
		previewBounds.set(leftShadowSize, 0, leftShadowSize + viewportWidth, viewportHeight);
		// The white fill stays as the preview when there is no WebView or it has not been laid out
		// yet.
		canvas.drawColor(Color.WHITE);

		final WebView webView = webTab == null ? null : webTab.getWebView();
		if (webView != null && webView.getWidth() > 0 && webView.getHeight() > 0)
		{
			// Scaling first makes the scroll offsets below count in WebView pixels, so the visible
			// region lands at the bitmap's origin.
			canvas.scale(0.5f, 0.5f);
			canvas.translate(-webView.getScrollX(), -webView.getScrollY());
			webView.draw(canvas);
		}
		invalidate();
	}

	public int getLeftShadowSize()
	{
		return leftShadowSize;
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		if (leftShadowShown)
		{
			shadowDrawable.draw(canvas);
		}

		if (previewBitmap == null)
		{
			canvas.drawRect(previewBounds, fillPaint);
		}
		else
		{
			// A null source rectangle draws the whole bitmap stretched to previewBounds, which
			// doubles the half-size snapshot.
			canvas.drawBitmap(previewBitmap, null, previewBounds, bitmapPaint);
		}
	}

	public void setShowLeftShadow(final boolean showLeftShadow)
	{
		// The guard keeps the offset and width changes from being applied twice for the same
		// state.
		if (leftShadowShown != showLeftShadow)
		{
			leftShadowShown = showLeftShadow;
			leftShadowSize = showLeftShadow ? shadowWidth : 0;

			if (showLeftShadow)
			{
				previewBounds.offset(+shadowWidth, 0);
			}
			else
			{
				previewBounds.offset(-shadowWidth, 0);
			}

			final ViewGroup.LayoutParams lp = getLayoutParams();
			if (lp != null)
			{
				if (showLeftShadow)
				{
					lp.width += shadowWidth;
				}
				else
				{
					lp.width -= shadowWidth;
				}
				requestLayout();
			}

			invalidate();
		}
	}

	@Override
	protected boolean verifyDrawable(final Drawable who)
	{
		return super.verifyDrawable(who) || who == shadowDrawable;
	}
}
