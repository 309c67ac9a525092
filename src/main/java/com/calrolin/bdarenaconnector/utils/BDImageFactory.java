/*
 * Loads photos as bitmaps, scales them and turns them upright from their EXIF orientation tag.
 * getOrientation and getCorrectlyOrientedImage work from a content Uri, reading EXIF from the file
 * path that BDUriHelper resolves. loadThumb works on a file path and decodes at reduced resolution
 * using calculateInSampleSize. getResizedBitmap is a separate scaling step, and the instance
 * methods are reached through a lazily created shared instance.
 */
package com.calrolin.bdarenaconnector.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BDImageFactory {
	private static BDImageFactory instance;

	/**
	 * Returns the raw EXIF orientation constant, or ORIENTATION_NORMAL when the tag is absent.
	 */
	public static int getOrientation(Context context, Uri photoUri) throws IOException {

		ExifInterface exif;

		exif = new ExifInterface(BDUriHelper.getPath(context, photoUri));

		return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	}

	/**
	 * Keeps the aspect ratio. A landscape or square bitmap has its height set to newSize unless
	 * scaleBased is set; otherwise the width is set, e.g. 300×400 with newSize 150 becomes
	 * 150×200.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newSize, boolean scaleBased) {
		int widthOriginalSize = bm.getWidth();
		int heightOriginalSize = bm.getHeight();
		if ((widthOriginalSize >= heightOriginalSize) && !scaleBased)
			// landscape
			// the height of the image is scaled to newSize
		{
			float scaleFactor = (float) newSize / (float) heightOriginalSize;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleFactor, scaleFactor);
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, widthOriginalSize, heightOriginalSize, matrix, false);
			return resizedBitmap;

		}

		else // portrait or scale based
			// the width of the image is scaled to newSize
		{

			float scaleFactor = (float) newSize / (float) widthOriginalSize;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleFactor, scaleFactor);

			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, widthOriginalSize, heightOriginalSize, matrix, false);
			return resizedBitmap;

		}

	}

	public static BDImageFactory getInstance() {

		if (instance == null) {
			instance = new BDImageFactory();
		}

		return instance;
	}

	/**
	 * Computes a decode divisor from the bounds in options: 1 if the photo already fits, else the
	 * smaller of the rounded height and width ratios. E.g. 4000×3000 asked as 1000×1000 gives
	 * ratios 3 and 4, so 3, and BitmapFactory rounds that down to a power of two.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int requestedWidth, int requestedHeight) {

		// get initial size
		final int photoHeight = options.outHeight;
		final int photoWidth = options.outWidth;
		// initialize out value
		int inSampleSize = 1;

		if (photoHeight > requestedHeight || photoWidth > requestedWidth) {
			// calculate ratios of bitmap original size to requested size
			final int heightRatio = Math.round((float) photoHeight / (float) requestedHeight);
			final int widthRatio = Math.round((float) photoWidth / (float) requestedWidth);

			// choose the smallest one (the smallest ratio) to make sure the
			// bitmap is big enough
			inSampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	@SuppressWarnings("deprecation")
	public Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri) {
		Bitmap bitmap;

		try {

			// The orientation is read before decoding, so a failure there skips the decode.
			int orientation = getOrientation(context, photoUri);

			InputStream is = context.getContentResolver().openInputStream(photoUri);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();

			// Values above 0 include ORIENTATION_NORMAL and the mirrored tags, which fall to the
			// default case and produce an unrotated copy.
			if (orientation > 0) {
				Matrix matrix = new Matrix();
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(270);
					break;
				default:
					matrix.postRotate(0);
				}
				// Filtering is on for the rotated copy. If decodeStream returned null, this line
				// throws and the method returns null.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}

		} catch (IllegalArgumentException e) {

			// After an IllegalArgumentException from the EXIF or rotation path, the image is
			// decoded again and returned unrotated.
			try {
				InputStream is = context.getContentResolver().openInputStream(photoUri);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();

			} catch (Exception e1) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		return bitmap;
	}

	public Bitmap loadThumb(String imagePath, int DIVIDER_FACTOR) throws IOException {

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into options, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);

		// get initial size
		final int photoHeight = options.outHeight;
		final int photoWidth = options.outWidth;

		// Requests the photo size divided by DIVIDER_FACTOR, so the divisor comes out near that
		// factor: 4000×3000 with factor 4 requests 1000×750 and gives 4. A factor of 0 throws
		// ArithmeticException.
		options.inSampleSize = calculateInSampleSize(options, photoWidth / DIVIDER_FACTOR, photoHeight / DIVIDER_FACTOR);
		Bitmap rotatedBitmap;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

		ExifInterface exif = new ExifInterface(imagePath);
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		// Only the three rotation tags are applied; every other orientation returns the decoded
		// bitmap as it is.
		Matrix matrix = new Matrix();
		if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			matrix.postRotate(180);
			rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			return rotatedBitmap;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			matrix.postRotate(90);
			rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			return rotatedBitmap;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			matrix.postRotate(270);
			rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			return rotatedBitmap;
		} else if (orientation == ExifInterface.ORIENTATION_NORMAL) {
			return bitmap;
		} else {
			return bitmap;
		}

	}
}
