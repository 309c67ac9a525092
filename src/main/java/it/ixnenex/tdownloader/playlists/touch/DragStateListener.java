/*
 * Gets told when a row's drag begins and ends; SwipeDragCallback calls both.
 */
package it.ixnenex.tdownloader.playlists.touch;

public interface DragStateListener {
    void onDragEnd();

    void onDragStart();
}
