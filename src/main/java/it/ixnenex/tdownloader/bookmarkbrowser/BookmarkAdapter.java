/*
 * Shows a list of bookmark entries in a RecyclerView, one row per entry, and passes taps on a row,
 * its edit icon or its delete icon to a listener given at construction. onCreateViewHolder
 * inflates each row from the holder's layout. onBindViewHolder then fills in the row's title and
 * URL and wires the three click handlers for the entry at that position.
 */
package it.ixnenex.tdownloader.bookmarkbrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import it.ixnenex.tdownloader.model.BookmarkEntry;

import java.util.ArrayList;

public class BookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    String inflaterServiceName = Context.LAYOUT_INFLATER_SERVICE;
    LayoutInflater inflater;

    private Context context;
    /**
     * This is the caller's list itself, not a copy, so the item count and binding always read its
     * current contents.
     */
    private ArrayList<BookmarkEntry> bookmarks;
    private OnBookmarkActionListener listener;

    public BookmarkAdapter(Context context, ArrayList<BookmarkEntry> bookmarks, OnBookmarkActionListener listener) {
        this.context = context;
        this.bookmarks = bookmarks;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    private BookmarkEntry getBookmarkAt(int position) {
        return bookmarks.get(position);
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BookmarkEntry entry = getBookmarkAt(position);
        try {
            BookmarkSiteItemHolder mholder = (BookmarkSiteItemHolder) holder;
            mholder.rlRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOpenClicked(entry);
                }
            });
            mholder.tvTitleBookmark.setText(entry.getTitle());
            mholder.tvUrlBookmark.setText(entry.getUrl());
            mholder.ivEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEditClicked(entry);
                }
            });
            mholder.ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDeleteClicked(entry);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BookmarkSiteItemHolder rowHolder = null;
        ViewGroup itemView = null;
        // The row is inflated with the parent so it gets layout params, but attachToRoot is false
        // because the RecyclerView attaches the row itself.
        itemView = (ViewGroup) inflater.inflate(BookmarkSiteItemHolder.layoutId, parent, false);
        rowHolder = new BookmarkSiteItemHolder(itemView);
        return rowHolder;
    }

    public interface OnBookmarkActionListener {
        void onEditClicked(BookmarkEntry entry);
        void onDeleteClicked(BookmarkEntry entry);
        void onOpenClicked(BookmarkEntry entry);
    }
}
