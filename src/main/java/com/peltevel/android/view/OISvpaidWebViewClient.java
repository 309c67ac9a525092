/*
 * Page and navigation hooks for the VPAID view. On every page finish it notifies the registered
 * listener, forces a transparent background and, on API 11 and above, tries to switch to a
 * software layer. Links with the tel or sms scheme become dial or messaging intents started from
 * the app context and never load in the WebView. All other URLs load normally.
 */
package com.peltevel.android.view;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltevel.android.model.OISmodel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OISvpaidWebViewClient extends WebViewClient {
    public interface ClientListener {
        void onFinish();
    }

    private ClientListener cListener;

    @TargetApi(11)
    private void setLayerType(WebView view) {
        try {
            Class[] params = {int.class, WebView.class};
            Method setLayerType = view.getClass().getMethod("setLayerType", params);
            setLayerType.invoke(view, View.LAYER_TYPE_SOFTWARE, null);
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageFinished(WebView view, String URL) {
        super.onPageFinished(view, URL);

        if (cListener != null) {
            // The listener runs before the background and layer changes below.
            cListener.onFinish();
        }
        view.setBackgroundColor(Color.TRANSPARENT);

        if(Build.VERSION.SDK_INT >= 11) {
            setLayerType(view);
        }
    }

    public void setClientListener(ClientListener listener) {
        cListener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (Uri.parse(url).getScheme().equals("tel")) {
            try {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse(url));
                OISmodel.getContext().startActivity(callIntent);
            } catch (ActivityNotFoundException ignored) {
            }

            // Reports the URL as handled even when no dialer exists, so the WebView never tries to
            // load it.
            return true;
        }

        if (Uri.parse(url).getScheme().equals("sms")) {
            try {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                String phoneNumber = null;
                int parmIndex = url.indexOf('?');

                if (parmIndex == -1) {
                    // substring(4) drops the "sms:" prefix. For example, "sms:123?body=Hi" gives
                    // the number "123" and the query "body=Hi".
                    phoneNumber = url.substring(4);
                } else {
                    phoneNumber = url.substring(4, parmIndex);
                    String query = url.substring(parmIndex + 1);

                    // Only a query that starts with body= is used. Everything after it, including
                    // any further parameters, becomes the message text as it stands, so
                    // "body=Hi&x=1" gives "Hi&x=1".
                    if (query.startsWith("body=")) {
                        sendIntent.putExtra("sms_body", query.substring(5));
                    }
                }

                Uri uri = Uri.parse("sms:" + phoneNumber);
                sendIntent.setData(uri);
                sendIntent.putExtra("address", phoneNumber);
                sendIntent.setType("vnd.android-dir/mms-sms");

                OISmodel.getContext().startActivity(sendIntent);
            } catch (ActivityNotFoundException ignored) {
            }

            return true;
        }

        // Returning false lets the WebView load the URL itself.
        return false;
    }
}
