/*
 * Keeps one web tab's thumbnail as a BitmapDrawable and mirrors it to a PNG in the app's private
 * "thumbDir" directory, named after the tab's uuid. updateThumb stores and writes a new image,
 * recoverThumbIfPresent reads it back, and onDestroy releases the bitmap and can delete the file.
 * The getThumbDrawable overloads return the current drawable and create a white placeholder only
 * when none is held. The tab must be set before any file is read, written or deleted, since its
 * uuid names the file.
 */
package it.ixnenex.tdownloader.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.AppContext;
import it.ixnenex.webtab.WebTab;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TabRecycler {

	private BitmapDrawable mThumb;
	private WebTab tab ;
	/**
	 * Starting size for createDefaultBitmap; the one-argument getThumbDrawable overwrites both
	 * with the tab_thumb_size dimension.
	 */
	private int defaultThumbWidth = 500;
	private int defaultThumbHeight = 500;
	
	private void createDefaultBitmap(){
		// Unlike the getThumbDrawable placeholders, this bitmap is not erased to white.
		final Bitmap bmp = Bitmap.createBitmap(defaultThumbWidth, defaultThumbHeight, Bitmap.Config.RGB_565);
		mThumb = new BitmapDrawable(AppContext.getContext().getResources(), bmp);
	}

	private void deleteFileThumb() {

		if (tab != null) {

			File thumbDir = AppContext.getContext().
					getDir("thumbDir", Context.MODE_PRIVATE);

			File fileThumb = new File(thumbDir, tab.getUuid());

			if (fileThumb.exists()) {

				fileThumb.delete();
			}
		}
	}

	public WebTab getTab(){
		return tab;
	}

	public BitmapDrawable getThumbDrawable(final Context context) {
		// An existing drawable is returned as is, whatever its size; a new one is made only before
		// any thumbnail exists or after onDestroy.
		if (mThumb == null) {
			defaultThumbWidth = context.getResources()
					.getDimensionPixelSize(R.dimen.tab_thumb_size);
			defaultThumbHeight = context.getResources()
					.getDimensionPixelSize(R.dimen.tab_thumb_size);
			final Bitmap bmp = Bitmap.createBitmap(defaultThumbWidth, defaultThumbHeight, Bitmap.Config.RGB_565);
			bmp.eraseColor(Color.WHITE);
			mThumb = new BitmapDrawable(context.getResources(), bmp);
		}
		return mThumb;
	}

	public BitmapDrawable getThumbDrawable(final Context context, final int width, final int heigh) {
		// The requested width and height apply only when no drawable is held yet; otherwise the
		// existing one is returned unchanged.
		if (mThumb == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;

			Bitmap bmp = Bitmap.createBitmap(width,heigh, Bitmap.Config.RGB_565);
			bmp.eraseColor(Color.WHITE);
			mThumb = new BitmapDrawable(context.getResources(), bmp);
		}
		return mThumb;
	}

	public void onDestroy(final boolean deleteFile) {
		if (mThumb != null) {
			// Detaching the callback and unscheduling first stops the view from drawing this
			// drawable after its bitmap is recycled below.
			final Drawable.Callback mOldCallback = mThumb.getCallback();
			mThumb.setCallback(null);
			if (mOldCallback != null && mOldCallback instanceof View) {
				((View) mOldCallback).unscheduleDrawable(mThumb);
			}
			if (mThumb.getBitmap() != null) {
				mThumb.getBitmap().recycle();
			}
			// Nulled so the next getThumbDrawable builds a fresh placeholder instead of returning
			// a recycled bitmap.
			mThumb = null;
		}

		if (deleteFile) {

			deleteFileThumb();
		}
	}

	public void recoverThumbIfPresent() {

		File thumbDir = AppContext.getContext().
				getDir("thumbDir", Context.MODE_PRIVATE);

		// With no directory or no tab, nothing changes and any current drawable is kept.
		if (thumbDir.exists() && tab != null) {
			try {
				File fileThumb = new File(thumbDir, tab.getUuid());

				if (fileThumb.exists() && fileThumb.isFile()) {
					Bitmap bitmapForPreview = null;
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inMutable = true;
					// Decoded as RGB_565, the same config the placeholders use.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					bitmapForPreview = BitmapFactory.decodeFile(fileThumb.getAbsolutePath(), options);
					mThumb = new BitmapDrawable(AppContext.getContext().getResources(), bitmapForPreview);
				} else {

					createDefaultBitmap();
				}
			} catch (final Exception e) {
				// Any read failure falls back to a blank default bitmap.
				createDefaultBitmap();
			}
		}

	}

	public void saveThumbOnFile() {

		if (mThumb == null) {				return;			}

		File thumbDir = AppContext.getContext().
				getDir("thumbDir", Context.MODE_PRIVATE);

		if (!thumbDir.exists()){
			thumbDir.mkdir();
		}
		// Dereferences tab without a check, so setTab must have been called first.
		File fileThumb = new File(thumbDir, this.tab.getUuid());
		FileOutputStream outPicture = null;

		try {

			outPicture = new FileOutputStream(fileThumb);

			// PNG is lossless, so the quality value 100 has no effect; an existing file with this
			// name is overwritten.
			mThumb.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, outPicture);

		} catch (Exception e) {

			e.printStackTrace();

		} finally {

			if (outPicture != null) {

				try {

					outPicture.close();

				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}
	}

	public void setTab(final WebTab tab){
		this.tab = tab;
	}

	public void updateThumb(final BitmapDrawable thumb){
		mThumb = thumb;
		saveThumbOnFile();
	}
}
