/*
 * AsyncTask that fetches a bitmap off the main thread from the URL, after OIShttp.setPlaceholder
 * fills its macros, and sets it on the image view when done.
 */
package com.peltevel.android.utils;

import java.io.InputStream;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads an image URL into an image view.
 */
public class OISimageDownloader extends AsyncTask<String, Void, Bitmap> {

    private final ImageView imageView;

    public OISimageDownloader(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            InputStream in = new URL(OIShttp.setPlaceholder(urls[0])).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            OISlog.w("image failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // On a network error, or when BitmapFactory cannot decode the data and returns null, the
        // view keeps its current image.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
