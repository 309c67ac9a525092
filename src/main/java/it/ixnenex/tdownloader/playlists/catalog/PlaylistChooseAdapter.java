/*
 * Binds a list of playlist track items as checkable rows, each with a thumbnail, a formatted
 * modification date and a checkbox. A row whose source path is in the selected-paths set is shown
 * checked and locked; other rows follow the item's own selected flag. Toggling an enabled checkbox
 * writes the new state into the item and reports it through the SelectionListener.
 */
package it.ixnenex.tdownloader.playlists.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.download2.DateFormatter;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.playlists.PlaylistTrackItem;
import it.ixnenex.tdownloader.playlists.adapters.holders.PlayListChooseItemHolder;

import java.util.HashSet;
import java.util.List;

public class PlaylistChooseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<PlaylistTrackItem> tracks;
    private final Context context;
    private final RequestManager glide;
    private SelectionListener listener;
    private String layoutInflaterKey = "layout_inflater";
    private final LayoutInflater inflater;
    /**
     * Paths that show as checked and disabled. The set starts empty until setSelectedPaths
     * supplies one.
     */
    private HashSet<String> selectedPaths;

    public interface SelectionListener {
        void onItemCheckedChanged(PlaylistTrackItem item, boolean isSelected);
    }

    public PlaylistChooseAdapter(Context context, List<PlaylistTrackItem> tracks, SelectionListener listener) {
        this.context = context;
        this.tracks = tracks;
        this.inflater = (LayoutInflater) context.getSystemService(layoutInflaterKey);
        this.glide = Glide.with(context);
        this.listener = listener;
        this.selectedPaths = new HashSet<>();
    }

    public PlaylistTrackItem getItem(int position) {
        return this.tracks.get(position);
    }

    /**
     * Stores the caller's set itself, so later changes to it show on rows bound afterwards. Rows
     * already on screen change only once they are rebound.
     */
    public void setSelectedPaths(HashSet<String> selectedPaths) {
        this.selectedPaths = selectedPaths;
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlaylistTrackItem item = getItem(position);
        PlayListChooseItemHolder itemHolder = (PlayListChooseItemHolder) holder;

        itemHolder.tvTitleTrack.setText(item.getId());

        // A recycled holder still has the previous row's listener. Detaching it first stops the
        // setChecked calls below from changing the previous item's selection.
        itemHolder.cbSelect.setOnCheckedChangeListener(null);
        // Resetting to unchecked and enabled keeps a locked state from a recycled holder out of a
        // row whose path is not in the set.
        itemHolder.cbSelect.setChecked(false);
        itemHolder.cbSelect.setEnabled(true);

        if (item.isSelected()) {
            itemHolder.cbSelect.setChecked(true);
        } else {
            itemHolder.cbSelect.setChecked(false);
        }

        // Source type 3 reads a source object and type 2 reads a local file; any other type gets
        // no thumbnail or subtitle update.
        if (item.getSourceType() == 3) {
            DrawableTypeRequest thumbnail = glide.load(item.getSource().getUri());
            thumbnail.error(R.drawable.music);
            thumbnail.placeholder(R.drawable.music);
            thumbnail.into(itemHolder.ivPlaylistIndicator);

            // the modification date is stored in seconds
            String modifiedDate = DateFormatter.formatDate(item.getSource().getDateModified() * 1000L);
            itemHolder.tvSubtitleTrack.setText(modifiedDate);

            // paths already in the set stay checked and cannot be changed
            if (item.getSource().getPath() != null && selectedPaths.contains(item.getSource().getPath())) {
                itemHolder.cbSelect.setChecked(true);
                itemHolder.cbSelect.setEnabled(false);
            }


        } else if (item.getSourceType() == 2) {

            // Audio files fall back to the music drawable and every other mime type to the video
            // drawable, both as placeholder and on load error.
            if(TransferUtils.isAudioMime(item.getLocalFile().getMimeTypeFile()))    {
                DrawableTypeRequest thumbnail = glide.load(item.getLocalFile().getPathFile());
                thumbnail.error(R.drawable.music);
                thumbnail.placeholder(R.drawable.music);
                thumbnail.into(itemHolder.ivPlaylistIndicator);
            }
            else    {
                DrawableTypeRequest thumbnail = glide.load(item.getLocalFile().getPathFile());
                thumbnail.error(R.drawable.videos);
                thumbnail.placeholder(R.drawable.videos);
                thumbnail.into(itemHolder.ivPlaylistIndicator);
            }

            String modifiedDate = DateFormatter.formatDate(item.getLocalFile().getLastModified());
            itemHolder.tvSubtitleTrack.setText(modifiedDate);

            // As in the branch above, a matching path overrides the item's flag and forces the box
            // checked and disabled.
            if (item.getLocalFile().getPathFile() != null && selectedPaths.contains(item.getLocalFile().getPathFile())) {
                itemHolder.cbSelect.setChecked(true);
                itemHolder.cbSelect.setEnabled(false);
            }

        }

        // Attached last so that none of the setup above fires it. The item's flag changes on every
        // toggle, but the listener is told only while the box is enabled, so locked paths never
        // report.
        itemHolder.cbSelect.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        item.setSelected(isChecked);
                        if(itemHolder.cbSelect.isEnabled()) {
                            listener.onItemCheckedChanged(item, isChecked);
                        }
                    }
                }
        );


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup v = (ViewGroup) inflater.inflate(PlayListChooseItemHolder.layoutId, parent, false);
        return new PlayListChooseItemHolder(v);
    }
}
