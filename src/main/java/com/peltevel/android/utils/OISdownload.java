/*
 * AsyncTask that saves the file at its first URL argument into the public Downloads folder. The
 * dialog is shown before the work starts, its progress is set from percentage updates while bytes
 * are copied, and it is dismissed when the task ends, whether or not the copy succeeded.
 */
package com.peltevel.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;

/**
 * Downloads a file that an ad offers (MRAID storePicture) into the public Downloads folder,
 * showing the progress in the dialog.
 */
public class OISdownload extends AsyncTask<String, Integer, String> {

    private final ProgressDialog dialog;

    public OISdownload(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void onPreExecute() {
        dialog.show();
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            int length = connection.getContentLength();
            // The file takes the last path segment of the URL. An empty path, or one that is just
            // "/", gives an empty name and falls back to "download".
            String name = new File(new URL(urls[0]).getPath()).getName();
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name.length() > 0 ? name : "download");
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            long total = 0;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                total += n;
                // A percentage is published only when the server sent a length. Example: 4096 of
                // 16384 bytes gives 25. total is a long, so total * 100 does not overflow for
                // large files.
                if (length > 0) publishProgress((int) (total * 100 / length));
            }
            out.close();
            in.close();
            connection.disconnect();
            return file.getAbsolutePath();
        } catch (Exception e) {
            OISlog.w("download failed: " + e);
            // On any failure the task returns null instead of a path, and onPostExecute still
            // dismisses the dialog.
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        dialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String path) {
        dialog.dismiss();
    }
}
