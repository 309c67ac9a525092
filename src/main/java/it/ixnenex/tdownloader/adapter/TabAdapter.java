/*
 * Backs a RecyclerView of tab thumbnails with a list of TabRecycler entries, binding each entry to
 * a TabThumbView. The selected entry is shown activated in a configurable color. selectTab finds
 * the new selection by WebTab identity, refreshes the old row with notifyItemChanged, and flips
 * the activated state directly on visible holders. Close and thumbnail clicks from each row reach
 * TabActionListener with the entry and its current index.
 */
package it.ixnenex.tdownloader.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import it.ixnenex.tdownloader.model.TabRecycler;
import it.ixnenex.tdownloader.ui.TabActionListener;
import it.ixnenex.tdownloader.view.widget.TabThumbView;
import it.ixnenex.webtab.WebTab;

import java.util.ArrayList;
import java.util.List;

public class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabViewHolder> {

    private final TabActionListener listener;
    private int activatedColor;
    private List<TabRecycler> tabs = new ArrayList<>();
    /**
     * The entry shown as activated, compared by reference in onBindViewHolder. It stays null until
     * selectTab finds a match and keeps its old value when no match is found.
     */
    private TabRecycler selectedTab;

    public TabAdapter(List<TabRecycler> tabs, TabActionListener listener) {
        this.tabs = tabs;
        this.listener = listener;
    }

    /**
     * Compares with ==, so a match needs the very same WebTab instance. Returns -1 when no entry
     * wraps it.
     */
    private int indexOfTab(WebTab tab) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getTab() == tab) return i;
        }
        return -1;
    }

    private void setItemActivated(RecyclerView rv, int position, boolean activated) {
        // Only holders currently laid out are found; for other positions this does nothing, and
        // onBindViewHolder sets the state when they are bound.
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        if (holder == null) return;

        holder.itemView.setActivated(activated);
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TabThumbView view = new TabThumbView(parent.getContext());
        view.setActivatedColor(activatedColor);

        return new TabViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int position) {
        TabRecycler tabRecycler = tabs.get(position);

        // The color is applied again on every bind, because setActivatedColor may have changed it
        // after this holder was created.
        holder.view.setActivatedColor(activatedColor);
        holder.bind(tabRecycler);
        holder.itemView.setActivated(selectedTab == tabRecycler);
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    @Override
    public void onViewAttachedToWindow(TabViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Resets alpha and translation on attach, so values left by an earlier animation on a
        // recycled view do not carry over.
        holder.itemView.setAlpha(1);
        holder.itemView.setTranslationX(0);
        holder.itemView.setTranslationY(0);
    }

    public void setActivatedColor(int color) {
        activatedColor = color;
        notifyDataSetChanged();
    }

    public void selectTab(RecyclerView recyclerView, WebTab tab) {
        // The old index is read before selectedTab changes. If the new tab is not in the list,
        // selectedTab stays the same, and its row is deactivated and then activated again below.
        int oldTabIndex = selectedTab == null ? -1 : tabs.indexOf(selectedTab);
        int newTabIndex = indexOfTab(tab);
        if (newTabIndex >= 0) selectedTab = tabs.get(newTabIndex);

        if (oldTabIndex >= 0) {
            notifyItemChanged(oldTabIndex);
            setItemActivated(recyclerView, oldTabIndex, false);
        }
        setItemActivated(recyclerView, tabs.indexOf(selectedTab), true);
    }

    class TabViewHolder extends RecyclerView.ViewHolder implements TabThumbView.Callback2 {
        private final TabThumbView view;
        private TabRecycler tab;

        public TabViewHolder(TabThumbView itemView) {
            super(itemView);
            view = itemView;
            itemView.setCallback(this);
        }

        private void bind(TabRecycler tabRecycler) {
            this.tab = tabRecycler;
            view.bindTab(tabRecycler);
        }

        @Override
        public void onCloseClicked(TabThumbView tabThumbView) {
            // The index is looked up at click time, since positions shift as tabs are added or
            // removed.
            listener.onTabUpdated(tab, tabs.indexOf(tab), false);
        }

        @Override
        public void onThumbClicked(TabThumbView tabThumbView) {
            listener.onTabSelected(tab, tabs.indexOf(tab));
        }
    }


}
