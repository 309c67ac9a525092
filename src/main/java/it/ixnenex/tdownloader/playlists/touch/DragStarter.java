/*
 * Lets a caller ask for dragging to start on a given row holder.
 */
package it.ixnenex.tdownloader.playlists.touch;

import androidx.recyclerview.widget.RecyclerView;

public interface DragStarter {
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
