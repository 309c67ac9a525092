/*
 * Keeps one application-wide ImageFetcher behind a static instance, so all views load through the
 * same fetcher and cache. createImageManager must run before getInstance returns anything, and
 * createMemoryCache must come after it, because it uses the instance.
 */
package com.calrolin.bdarenaconnector.ui.images;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

/**
 * The shared image fetcher of the console (avatars of any size).
 */
public class ImageManager {

	private static ImageManager instance;

	private final Context context;
	private final ImageFetcher fetcher;

	private ImageManager(Context context) {
		// The application context is used when available, so the static instance does not keep an
		// activity alive.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Size 0 means downloads keep their decoded size.
		this.fetcher = new ImageFetcher(this.context, 0);
	}

	public static void createImageManager(Context context) {
		// Later calls keep the first instance and ignore their context.
		if (instance == null) {
			instance = new ImageManager(context);
		}
	}

	public static void createMemoryCache(Context context, FragmentManager fragmentManager, float percent) {
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(context, "bdarena_images");
		params.setMemCacheSizePercent(percent);
		// Each call installs a new, empty cache, and the bitmaps of the previous one are no longer
		// used.
		getInstance().fetcher.addImageCache(fragmentManager, params);
	}

	public static ImageManager getInstance() {
		return instance;
	}

	public void setLoadingImage(int resourceId) {
		fetcher.setLoadingImage(resourceId);
	}

	public void loadImage(String url, ImageView imageView) {
		fetcher.loadImage(url, imageView);
	}
}
