/*
 * Turns the caller's list of HistoryEntry objects into RecyclerView rows showing each site's title
 * and URL, reading the list by reference so that its owner changes it and then calls notify. Each
 * bound row sends a tap on the row to onSiteClicked and a tap on its delete icon to
 * onSiteDeleteRequested, passing along the entry captured when the row was bound.
 */
package it.ixnenex.tdownloader.historybrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import it.ixnenex.tdownloader.model.HistoryEntry;

import java.util.ArrayList;

public class HistorySiteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the value of Context.LAYOUT_INFLATER_SERVICE, used in the constructor to fetch the
     * inflater.
     */
    String inflaterService = "layout_inflater";
    LayoutInflater inflater;
    ArrayList<HistoryEntry>entries;
    private final Context context;
    private HistorySiteActionListener listener;


    public HistorySiteAdapter(Context context, ArrayList<HistoryEntry>entries, HistorySiteActionListener listener) {
        this.context = context;
        // The list is stored as given, so changes made by its owner show up after a notify call.
        this.entries = entries;
        this.inflater = (LayoutInflater) context.getSystemService(inflaterService);
        this.listener = listener;
    }

    private HistoryEntry getEntry(int position) {
        return entries.get(position);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HistoryEntry entry = getEntry(position);
        // The cast expects a holder made by onCreateViewHolder; any exception while binding is
        // printed and the row may be left partly filled.
        try {
            HistorySiteItemHolder groupHolder = (HistorySiteItemHolder) holder;

            // Listeners are set again on every bind, so a recycled holder reports the entry it now
            // shows rather than an earlier one.
            groupHolder.rlRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSiteClicked(entry);
                }
            });
            groupHolder.tvTitle.setText(entry.getTitle());
            groupHolder.tvUrl.setText(entry.getUrl());
            groupHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSiteDeleteRequested(entry);
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same site layout; viewType is ignored.
        ViewGroup v = (ViewGroup) inflater.inflate(HistorySiteItemHolder.layoutId, parent, false);
        HistorySiteItemHolder holder = new HistorySiteItemHolder(v);
        return holder;
    }

    public interface HistorySiteActionListener {
        void onSiteClicked(HistoryEntry r);

        void onSiteDeleteRequested(HistoryEntry r);

    }
}
