/*
 * View contract: showResult receives the loaded count, and showError reports a failed load.
 */
package it.ixnenex.tdownloader.removeadv;

import com.hannesdorfmann.mosby3.mvp.MvpView;

public interface RemoveAdvView extends MvpView {

    void showError();

    void showResult(Integer count);
}
