package it.ixnenex.tdownloader.playlists;

import e.d.a.a.c_2;

/**
 * One cloud folder page. query is the continuation token that was used to request it.
 */
interface CloudFolderView extends c_2 {
    void showFolder(MediaScanResult result, String query);

    void hideLoading();

    void showLoading();

    void showError();
}
