package it.ixnenex.tdownloader.playlists;

import e.d.a.a.c_2;

import it.ixnenex.auth.session.CloudServiceSession;

import java.util.List;

/**
 * Lists cloud account sessions and shows or hides the loading state.
 */
interface CloudAccountsView extends c_2 {
    void showAccounts(List<CloudServiceSession> accounts);

    void hideLoading();

    void showLoading();
}
