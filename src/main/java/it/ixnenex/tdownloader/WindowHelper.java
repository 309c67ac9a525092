/*
 * Thin wrapper over a Window that reads the decor view's height and visible frame, and reads and
 * writes its soft-input mode.
 */
package it.ixnenex.tdownloader;

import android.graphics.Rect;
import android.view.Window;

public class WindowHelper {

    private final Window window;

    public WindowHelper(Window window) {
        this.window = window;
    }

    public int getDecorHeight() {
        return window.getDecorView().getHeight();
    }

    public int getSoftInputMode() {
        return window.getAttributes().softInputMode;
    }

    /**
     * Fills the caller's Rect in place instead of returning a new one.
     */
    public void getVisibleFrame(Rect viewRect) {
        window.getDecorView().getWindowVisibleDisplayFrame( viewRect );
    }

    public void setSoftInputMode(int mode) {
        window.setSoftInputMode(mode);
    }
}
