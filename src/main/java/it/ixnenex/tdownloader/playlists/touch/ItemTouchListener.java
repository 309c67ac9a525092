/*
 * Gets row moves and swipes from SwipeDragCallback as adapter positions.
 */
package it.ixnenex.tdownloader.playlists.touch;

public interface ItemTouchListener {
    void onItemSwiped(int position);

    boolean onItemMoved(int fromPosition, int toPosition);
}
