/*
 * Runs each GET on a new thread and hands the outcome back through the listener on the main
 * looper. onResponse gets the UTF-8 body and content type, and onError gets the exception message.
 * Before connecting, setPlaceholder fills the cache-busting macros in the URL. Because the
 * listener is read only when the posted Runnable runs, it can be set or changed after get is
 * called.
 */
package com.peltevel.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import android.os.Handler;
import android.os.Looper;

/**
 * Asynchronous HTTP GET (ad calls, trackers); the result comes back on the main thread.
 */
public class OIShttp {

    public interface HttpListener {
        void onError(String error);

        void onResponse(String response, String mimetype);
    }

    private static final Random random = new Random();
    /**
     * Shared by every request of this instance. When it is null, results are dropped without
     * notice.
     */
    private HttpListener listener;

    public void setHttpListener(HttpListener listener) {
        this.listener = listener;
    }

    /** Fetches the URL (placeholders filled in) on a worker thread */
    public void get(final String url) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(setPlaceholder(url)).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try {
                        // Status 400 and above is turned into an exception so it reaches onError
                        // instead of onResponse. Example: a 404 arrives as the message "HTTP 404".
                        if (connection.getResponseCode() >= 400) {
                            throw new Exception("HTTP " + connection.getResponseCode());
                        }
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int n;
                        // The whole body is collected in memory before anything is posted.
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                        final String body = out.toString("UTF-8");
                        // A missing Content-Type header becomes an empty string rather than null.
                        final String mimetype = connection.getContentType() == null ? "" : connection.getContentType();
                        handler.post(new Runnable() {
                            public void run() {
                                if (listener != null) listener.onResponse(body, mimetype);
                            }
                        });
                    } finally {
                        connection.disconnect();
                    }
                } catch (final Exception e) {
                    OISlog.w("GET failed " + url + ": " + e);
                    handler.post(new Runnable() {
                        public void run() {
                            // String.valueOf turns a null message into the text "null", so onError
                            // never receives null.
                            if (listener != null) listener.onError(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }

    /** Fills the VAST macros: [timestamp], [CACHEBUSTING] and [random] become a random 8-digit number */
    public static String setPlaceholder(String url) {
        if (url == null) {
            return null;
        }
        // nextInt(90000000) gives 0 to 89999999, and adding 10000000 moves the range to 10000000
        // to 99999999. The same number fills every macro in the URL, so they match each other.
        String number = String.valueOf(10000000 + random.nextInt(90000000));
        return url.replace("[timestamp]", number).replace("[CACHEBUSTING]", number).replace("[random]", number);
    }
}
