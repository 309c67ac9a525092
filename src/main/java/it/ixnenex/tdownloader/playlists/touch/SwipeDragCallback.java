/*
 * Sets up ItemTouchHelper so rows can be reordered by long-press drag, with item-view swiping
 * turned off. Each move is passed to an ItemTouchListener as a pair of adapter positions. Holders
 * that implement DragStateListener are told when a non-idle action starts and when the row is
 * released. During a swipe action the row fades as it slides.
 */
package it.ixnenex.tdownloader.playlists.touch;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeDragCallback extends ItemTouchHelper.Callback {
    private final ItemTouchListener listener;

    public SwipeDragCallback(ItemTouchListener listener2) {
        this.listener = listener2;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // Flag 15 is UP|DOWN|LEFT|RIGHT, so grids drag in all four directions. Flag 3 is
            // UP|DOWN, for lists. Swipe flags are 0 in both cases.
            return ItemTouchHelper.Callback.makeMovementFlags(15, 0);
        }
        return ItemTouchHelper.Callback.makeMovementFlags(3, 0);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The condition reduces to "any non-idle state, including swipe, on a holder that
        // implements DragStateListener".
        if (!(actionState == 0 || !(viewHolder instanceof DragStateListener) || ((DragStateListener) viewHolder) == null)) {
            ((DragStateListener) viewHolder).onDragStart();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Resets the alpha that onChildDraw lowers during a swipe, since the view may be reused
        // for another row.
        viewHolder.itemView.setAlpha(1.0F);
        if ((viewHolder instanceof DragStateListener ? (DragStateListener) viewHolder : null) != null) {
            ((DragStateListener) viewHolder).onDragEnd();
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == 1) {
            // Alpha falls in step with distance: on a 1000 px row, dX of -250 gives 0.75.
            // Translation is set here and super is skipped for swipes.
            viewHolder.itemView.setAlpha(1.0F - (Math.abs(dX) / ((float) viewHolder.itemView.getWidth())));
            viewHolder.itemView.setTranslationX(dX);
            return;
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Rows of different view types never swap places; returning false leaves both where they
        // are.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // The listener's boolean result is ignored and the move is always accepted.
        this.listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Passes the swiped row's adapter position to the listener.
        this.listener.onItemSwiped(viewHolder.getAdapterPosition());
    }
}
