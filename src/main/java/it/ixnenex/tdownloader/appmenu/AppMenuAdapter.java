/*
 * Renders a list of app menu entries and tracks one selected row. Binding tints each entry's icon
 * background, sets its title and icon, and marks the row whose position equals selectedPosition as
 * selected. A tap moves the selection, redraws the list and passes the entry's tag to the
 * StringListener set through setOnItemClickListener.
 */
package it.ixnenex.tdownloader.appmenu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import it.ixnenex.tdownloader.model.MenuAppItem;
import it.ixnenex.tdownloader.swipe.StringListener;

import java.util.ArrayList;

public class AppMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    String inflaterServiceName = Context.LAYOUT_INFLATER_SERVICE;
    private final Context context;
    LayoutInflater inflater;
    private ArrayList<MenuAppItem> items;
    private StringListener itemClickListener;
    /**
     * Starts at 0, so the first entry is drawn as selected until another position is set or
     * tapped.
     */
    private int selectedPosition;

    public AppMenuAdapter(Context ctx, ArrayList<MenuAppItem> items) {
        this.context = ctx;
        inflater = (LayoutInflater) context.getSystemService(inflaterServiceName);
        this.items = items;
    }

    private MenuAppItem getItem(int position) {
        return items.get(position);
    }

    public void setOnItemClickListener(StringListener sl) {
        this.itemClickListener = sl;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Redraws every row, because both the old and the new selected rows must change state.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            MenuAppItem item = getItem(position);
            final AppMenuItemHolder vh = (AppMenuItemHolder) holder;
            vh.rlRoot.setSelected(selectedPosition == position);
            // SRC_IN replaces the background's colour with the entry's colour while keeping the
            // background's shape.
            vh.ivMenuItem.getBackground().setColorFilter(context.getResources().getColor(item.getColor_back()), PorterDuff.Mode.SRC_IN);
            vh.tvMenuItemTitle.setText(item.getName_section_resource());
            vh.ivMenuItem.setImageResource(item.getSrc_resource());
            vh.rlRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Selected position is used to make the
                    // selected item have a distinct UI
                    selectedPosition = holder.getLayoutPosition();
                    notifyItemChanged(selectedPosition);
                    // The full refresh clears the selected state from the previously chosen row;
                    // only after the redraw is requested does the listener receive the entry's
                    // tag.
                    notifyDataSetChanged();
                    itemClickListener.onResult(item.getTag());
                }
            });
        } catch (Exception e) {
            // A failure while binding is only printed, which leaves that row partly bound.
            e.printStackTrace();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Generate List Item Layout
        ViewGroup listItemLayout = (ViewGroup) inflater.inflate(AppMenuItemHolder.layoutResource, parent, false);
        return new AppMenuItemHolder(listItemLayout);
    }

}
