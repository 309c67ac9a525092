/*
 * Shows a URL's bitmap at once when the memory cache holds it. Otherwise it shows the loading
 * image, downloads and decodes on a new thread, caches the result and posts it back to the main
 * thread. The view's tag records the last URL asked for that view, so a download that finishes
 * after the view was given another URL is cached but not shown there.
 */
package com.calrolin.bdarenaconnector.ui.images;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

/**
 * Loads images from URLs into image views, through a memory cache, showing the loading image
 * meanwhile.
 */
public class ImageFetcher {

	private final Context context;
	/**
	 * Side length for square scaling of downloads; 0 or less keeps the decoded size.
	 */
	private final int imageSize;
	/**
	 * Bound to the main looper, so bitmaps reach views on the UI thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * 0 means no placeholder is shown while downloading.
	 */
	private int loadingImage = 0;
	private ImageCache imageCache;

	public ImageFetcher(Context context, int imageSize) {
		this.context = context;
		this.imageSize = imageSize;
	}

	public void setLoadingImage(int resourceId) {
		loadingImage = resourceId;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
		// Replaces any earlier cache; until this is called, every load goes to the network.
		imageCache = new ImageCache(params);
	}

	public void loadImage(final String url, final ImageView imageView) {
		Bitmap cached = imageCache != null ? imageCache.get(url) : null;
		if (cached != null) {
			// The tag is set on a cache hit too, so a download still pending for this view finds a
			// different URL and does not overwrite the view.
			imageView.setTag(url);
			imageView.setImageBitmap(cached);
			return;
		}
		if (loadingImage != 0) {
			imageView.setImageResource(loadingImage);
		}
		imageView.setTag(url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url, imageSize);
				// A failed download leaves the placeholder in place and caches nothing, so a later
				// load tries again.
				if (bitmap == null) return;
				if (imageCache != null) imageCache.put(url, bitmap);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The tag is checked on the main thread at delivery time, after any
						// rebinding of the view has already happened.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}

	static Bitmap download(String url, int size) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream in = connection.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap != null && size > 0) {
					// Scaled to size x size whatever the original aspect ratio.
					bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
				}
				return bitmap;
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			// Any failure, such as a bad URL, an I/O error or a cast, gives null; an undecodable
			// body gives null through decodeStream.
			return null;
		}
	}
}
