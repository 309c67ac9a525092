/*
 * Callbacks for a folder page, which arrives together with the continuation token used to request
 * it, plus loading and error states.
 */
package it.ixnenex.tdownloader.playlists;

import com.hannesdorfmann.mosby3.mvp.MvpView;

interface CloudFolderView extends MvpView {
    void showFolder(MediaScanResult result, String query);

    void hideLoading();

    void showLoading();

    void showError();
}
