/*
 * Interface the location bar holds to read the current page address and to load a new one.
 */
package it.ixnenex.tdownloader.view.widget;

/**
 * What the location bar asks of the page it stands for.
 */
public interface ToolbarController {
    String getCurrentUrl();

    void loadUrl(String url);

    /**
     * Called when the user leaves the url bar, after a load or on back.
     */
    void finishEditing();
}
