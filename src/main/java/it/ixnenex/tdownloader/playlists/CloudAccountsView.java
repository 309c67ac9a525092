/*
 * View contract for listing cloud service sessions, with show and hide calls for a loading
 * indicator.
 */
package it.ixnenex.tdownloader.playlists;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import it.ixnenex.auth.session.CloudServiceSession;

import java.util.List;

interface CloudAccountsView extends MvpView {
    void showAccounts(List<CloudServiceSession> accounts);

    void hideLoading();

    void showLoading();
}
