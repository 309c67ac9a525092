/*
 * Empty Mosby MVP view contract for the browser screen; it declares no methods.
 */
package it.ixnenex.tdownloader.browser;

import com.hannesdorfmann.mosby3.mvp.MvpView;

public interface BrowserMvpView extends MvpView {
}
