/*
 * A WebView that applies fixed settings when built, can drop redraw requests while locked, and can
 * cut text-selection menus down to an allowed set of item ids. suspendInvalidate sets a flag that
 * invalidate checks, and resumeInvalidate clears it and issues one redraw. setAllowedActionItemIds
 * stores the list that startActionMode uses to wrap the callback, and the list is read again each
 * time a menu is created.
 */
package it.ixnenex.browser.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import it.ixnenex.webtab.ActionModeCallbackDelegate;

import java.util.List;

public class LockableWebView extends WebView
{
	private boolean invalidationLocked;

	public LockableWebView(final Context context)
	{
		super(createCompatContext(context));

		configureSettings();
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setScrollbarFadingEnabled(false);
	}

	/**
	 * The context is swapped for one built from an empty Configuration only on API 21 and 22;
	 * every other version uses the given context as is.
	 */
	private static Context createCompatContext(final Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return context.createConfigurationContext(new Configuration());
		}
		return context;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureSettings()
	{
		final WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);

		settings.setGeolocationEnabled(false);
		settings.setDomStorageEnabled(true);

		settings.setUseWideViewPort(false);
		settings.setLoadWithOverviewMode(true);

		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
	}

	public void suspendInvalidate()
	{
		invalidationLocked = true;
	}

	public void resumeInvalidate()
	{
		invalidationLocked = false;
		invalidate();
	}

	@Override
	public void invalidate()
	{
		// Requests made while locked are dropped, not queued, which is why resumeInvalidate
		// redraws once after clearing the flag.
		if (invalidationLocked)
		{
			return;
		}
		super.invalidate();
	}

	@Override
	public void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);
	}

	@Override
	protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
	}

	private List<Integer> allowedActionItemIds;

	public void setAllowedActionItemIds(List<Integer> allowedItemIds)
	{
		allowedActionItemIds = allowedItemIds;
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback)
	{
		// With no allowed list the original callback passes through untouched; an empty list
		// removes every item.
		ActionMode.Callback wrappedCallback = allowedActionItemIds != null
			? new ActionModeCallbackDelegate(callback)
		{
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				final boolean originalResult = super.onCreateActionMode(mode, menu);
				for (int i = 0; i < menu.size(); i++)
				{
					final MenuItem item = menu.getItem(i);
					final int id = item.getItemId();
					if (!allowedActionItemIds.contains(id))
					{
						menu.removeItem(id);
						// Removing shifts later items down one slot, so the index steps back to
						// check the item that moved in: with items A, B, C and B not allowed, i
						// comes round to 1 again and now sees C.
						i--;
					}
				}
				return originalResult;
			}
		}
		: callback;
		return super.startActionMode(wrappedCallback);
	}
}
