/*
 * Web client for the display ad view. It tells the listener when a page requests an MRAID script,
 * restores transparency and software rendering each time a page finishes, and hands every
 * navigation to an external activity instead of loading it in the WebView.
 */
package com.peltevel.android.view;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltevel.android.model.OISmodel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class OISdisplayWebViewClient extends WebViewClient {

    private OISdisplayWebViewClientListener listener;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setLayerType(WebView view) {
        Class<?>[] type = new Class[2];
        type[0] = int.class;
        type[1] = Paint.class;
        Method method;
        try {
            // Looked up on the view's runtime class; a missing method is ignored and other
            // reflection errors are only printed.
            method = view.getClass().getMethod("setLayerType", type);
            method.invoke(view, android.view.View.LAYER_TYPE_SOFTWARE, null);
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
    public void onLoadResource(WebView view, String url) {
        // A fixed English locale keeps lowercasing independent of the device language; e.g.
        // ".../MRAID.JS" matches but ".../mraid.js?v=2" does not.
        if (url.toLowerCase(Locale.ENGLISH).endsWith("mraid.js")) {
            if(listener != null) {
                listener.onMraidTrigger();
            }
        } else {
            super.onLoadResource(view, url);
        }
    }

	@Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Transparency is reapplied after every page load, not only once at setup.
        view.setBackgroundColor(0x00000000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(view);
        }
    }

    public void setOISdisplayWebViewClientListener(OISdisplayWebViewClientListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("deprecation")
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every link opens through a browsable VIEW intent; clearing component and selector leaves
        // the choice of app to intent resolution. Returning true, even when no app matches, keeps
        // the WebView from navigating itself.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setComponent(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            i.setSelector(null);
        }
        try {
            OISmodel.getContext().startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }


    public interface OISdisplayWebViewClientListener {
        public void onMraidTrigger();
    }
}
