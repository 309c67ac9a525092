/*
 * Reads a content URI string through the Context's ContentResolver. openStream opens a new input
 * stream on each call, and getSize takes the size from the query's OpenableColumns.SIZE column.
 */
package it.ixnenex.transfer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import it.ixnenex.cloudmanagercore.FileSource;

import java.io.InputStream;

public class UriInputSource implements FileSource {
	private String uri;
	private long size;
	private Context context;

	public UriInputSource(Context context, String uri) {
		this.context = context;
		this.uri = uri;
	}

	/**
	 * Returns null when opening fails; the exception is only printed.
	 */
	@Override
	public InputStream openStream() {
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(Uri.parse(uri));
			return is;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}

	@Override
	public String getName() {
		return "";
	}

	public String getUri() {
		return uri;
	}

	/**
	 * A size of 0 counts as not cached, so zero-length content and failed lookups are queried
	 * again on every call. A null cursor, a cursor with no rows, or a failed column read all
	 * return 0.
	 */
	@Override
	public long getSize() {
		// cached after the first successful lookup
		if (size != 0) {
			return size;
		}
		Cursor c = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
		if (c == null) {
			return size;
		}
		if (c.moveToFirst()) {
			try {
				int sizeIndex = c.getColumnIndex(OpenableColumns.SIZE);
				size = c.getLong(sizeIndex);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				c.close();
			}
		} else {
			c.close();
		}
		return size;
	}
}
