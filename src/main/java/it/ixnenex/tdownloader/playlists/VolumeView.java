/*
 * Declares a Mosby MVP view whose only callback receives a single int.
 */
package it.ixnenex.tdownloader.playlists;

import com.hannesdorfmann.mosby3.mvp.MvpView;

public interface VolumeView extends MvpView {

    void onVolumeChanged(int volume);
}
