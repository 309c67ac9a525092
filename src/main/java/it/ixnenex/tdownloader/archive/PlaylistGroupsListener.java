/*
 * Receives a load's start and end, and the groups loaded for a playlist position.
 */
package it.ixnenex.tdownloader.archive;

import it.ixnenex.tdownloader.model.PlayListGroupEntry;

import java.util.List;

public interface PlaylistGroupsListener {

    void onStart();

    void onEnd();

    void onGroupsLoaded(int playListPosition, List<PlayListGroupEntry> groupEntries);
}
