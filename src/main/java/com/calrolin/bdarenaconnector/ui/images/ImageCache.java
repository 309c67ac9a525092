/*
 * Keeps recently used bitmaps in memory under their URL and drops the least recently used ones
 * once their total size in kilobytes goes over a budget. ImageCacheParams works out that budget
 * from the app's memory class before the cache is built.
 */
package com.calrolin.bdarenaconnector.ui.images;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of downloaded avatar bitmaps, keyed by URL.
 */
public class ImageCache {

	private final LruCache<String, Bitmap> memoryCache;

	public ImageCache(ImageCacheParams params) {
		memoryCache = new LruCache<String, Bitmap>(params.memCacheSizeKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Entries are weighed in KB to match the budget's unit, so a 48x48 ARGB_8888
				// bitmap (9216 bytes) weighs 9; max(1, ...) keeps a very small bitmap from
				// weighing 0.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public Bitmap get(String url) {
		return memoryCache.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		// LruCache does not accept null keys or values, so such calls are ignored here.
		if (url != null && bitmap != null) {
			memoryCache.put(url, bitmap);
		}
	}

	public static class ImageCacheParams {
		private final Context context;
		public final String uniqueName;
		/**
		 * Budget in KB: 1024 (1 MB) unless setMemCacheSizePercent changes it.
		 */
		int memCacheSizeKb = 1024;

		public ImageCacheParams(Context context, String uniqueName) {
			this.context = context;
			this.uniqueName = uniqueName;
		}

		/** Memory cache size as a share (0.01-0.8) of the app's memory class */
		public void setMemCacheSizePercent(float percent) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Falls back to 16 MB when the service or its memory class is not available.
			int memoryClassMb = am != null && am.getMemoryClass() > 0 ? am.getMemoryClass() : 16;
			// The percent is clamped to 0.01–0.8 and the result is never below 1024 KB: with a 64
			// MB class and 0.25, 0.25*64*1024 gives 16384 KB.
			memCacheSizeKb = Math.max(1024, Math.round(Math.min(0.8f, Math.max(0.01f, percent)) * memoryClassMb * 1024));
		}
	}
}
