/*
 * Records that a consent component is present as soon as Android creates this provider; its data
 * methods do nothing and return null or 0.
 */
package it.ixnenex.isgdpr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class ISGdprInitProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // getInstance keeps the application context, so the singleton does not hold on to the
        // provider.
        ConsentManager.getInstance(getContext()).markCmpPresent();
        Log.d("ISGDPR","init done");
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
}
