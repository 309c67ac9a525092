/*
 * Minimal RecyclerView holder that only wraps an item view and binds no child views.
 */
package it.ixnenex.tdownloader.archive.adapters.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GenericViewHolder extends RecyclerView.ViewHolder {

    public GenericViewHolder(View itemView) {
        super(itemView);
    }

}
