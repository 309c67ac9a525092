/*
 * Returns file Uris' own path, and looks up content Uris in the media store's DATA column.
 */
package com.calrolin.bdarenaconnector.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a picked image's Uri into a file path.
 */
public class BDUriHelper {

	public static String getPath(Context context, Uri uri) {
		// A file: Uri already carries the path.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			// Only the first row is read; an empty result, a missing column or any failure of the
			// query gives null.
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				// Closed on every path, including the early return.
				cursor.close();
			}
		}
		return null;
	}
}
