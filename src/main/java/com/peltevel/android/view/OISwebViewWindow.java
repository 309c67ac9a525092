/*
 * A WebView whose back key, while it is visible, steps back through its history. When no history
 * remains, it asks the close listener to close it.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

public class OISwebViewWindow extends WebView {

  public interface CloseListener {
    void onClose();
  }

  private CloseListener cListener;

  public OISwebViewWindow(Context context) {
    super(context);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // While the view is hidden, back and every other key go to the default handling.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.getVisibility() == WebView.VISIBLE)) {
      if (this.canGoBack()) {
        this.goBack();
      } else {
        if (cListener != null) {
          cListener.onClose();
        }
      }
      // Back is consumed even when no close listener is set.
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public void setCloseListener(CloseListener listener) {
    cListener = listener;
  }
}
