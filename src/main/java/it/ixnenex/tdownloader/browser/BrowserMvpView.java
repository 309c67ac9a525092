package it.ixnenex.tdownloader.browser;

import e.d.a.a.c_2;

/**
 * Marker interface for the browser view; it declares no methods of its own.
 */
public interface BrowserMvpView extends c_2 {
}
