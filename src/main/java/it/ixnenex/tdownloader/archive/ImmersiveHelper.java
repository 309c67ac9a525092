/*
 * Toggles the window's full-screen, hide-navigation and immersive system UI flags together on the
 * window's decor view. Every call reads the current flags first, so any other flags already set on
 * the view are kept.
 */
package it.ixnenex.tdownloader.archive;

import android.view.View;
import android.view.Window;

/**
 * Shows or hides the window's status and navigation bars for the full-screen gallery.
 */
public class ImmersiveHelper {

    private final Window window;

    public ImmersiveHelper(Window window) {
        this.window = window;
    }

    public void setBarsVisible(boolean visible) {
        View decorView = window.getDecorView();
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        if (visible) {
            // AND-NOT clears only these three bits; OR on the other branch sets only them.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~flags);
        } else {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | flags);
        }
    }
}
