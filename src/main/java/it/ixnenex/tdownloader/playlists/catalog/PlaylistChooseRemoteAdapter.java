/*
 * Shows a page of remote cloud objects as rows: folders that open on click, and files that can be
 * checked. Video rows load a thumbnail through Glide using the OkHttp client passed in, and audio
 * rows show a music icon. A file's check state comes from three places in turn: already-added
 * paths (checked and locked), the selected-paths set, and the item's own flag. Binding the last
 * row can ask the listener for more items, guarded by flags the caller sets with setCanLoadMore
 * and setLoadMoreRequested.
 */
package it.ixnenex.tdownloader.playlists.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.download2.DateFormatter;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.playlists.PlaylistTrackItem;
import it.ixnenex.tdownloader.playlists.adapters.holders.PlaylistChooseRemoteTrackItemHolder;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;

import okhttp3.OkHttpClient;

public class PlaylistChooseRemoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<PlaylistTrackItem> tracks;
    private final Context context;
    /**
     * URL loads from this request manager go through the OkHttp client given to the constructor,
     * so thumbnail requests use that client.
     */
    private final com.bumptech.glide.RequestManager.ImageModelRequest<GlideUrl> glide;
    private final LayoutInflater inflater;
    private RemoteChooseListener listener;
    /**
     * True while more items can be fetched; set by the caller.
     */
    private boolean canLoadMore;
    /**
     * Set when onLoadMoreRequested has been sent, so that request is not repeated.
     */
    private boolean loadMoreRequested;
    private String inflaterKey = "layout_inflater";
    /**
     * Paths that show as checked and cannot be toggled.
     */
    private final HashSet<String> alreadyAddedPaths;
    /**
     * Paths that show as checked but stay editable.
     */
    private final HashSet<String> selectedPaths;


    public interface RemoteChooseListener {
        void onItemCheckedChanged(PlaylistTrackItem item, boolean isSelected);
        void onItemClick(PlaylistTrackItem remoteTrackItem, int position);
        void onLoadMoreRequested();
    }

    public PlaylistChooseRemoteAdapter(Context context, List<PlaylistTrackItem> tracks, OkHttpClient httpClient,
                                       RemoteChooseListener listener, HashSet<String> alreadyAddedPaths,
                                       HashSet<PlaylistTrackItem> itemSelectedLists, HashSet<String> selectedPaths) {
        this.context = context;
        this.tracks = tracks;


        Glide.with(context);
        this.glide = Glide.with(context).using(new com.bumptech.glide.load.model.stream.StreamModelLoader<GlideUrl>() {
            @Override
            public com.bumptech.glide.load.data.DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
                return new OkHttpStreamFetcher(httpClient, model);
            }
        });

        this.inflater = (LayoutInflater) this.context.getSystemService(inflaterKey);
        this.listener = listener;
        this.alreadyAddedPaths = alreadyAddedPaths;
        this.selectedPaths = selectedPaths;
    }

    private PlaylistTrackItem getItem(int index) {
        return tracks.get(index);
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    /**
     * After new items arrive, the caller must set this back to false, or no further
     * onLoadMoreRequested is sent.
     */
    public void setLoadMoreRequested(boolean loadMoreRequested) {
        this.loadMoreRequested = loadMoreRequested;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PlaylistTrackItem item = getItem(position);
        final PlaylistChooseRemoteTrackItemHolder itemHolder = (PlaylistChooseRemoteTrackItemHolder) holder;

        itemHolder.tvTitle.setText(item.getCloudObject().getName());

        // Detaching the recycled holder's listener before any setChecked call stops the resets
        // below from reporting a change for the item that last used this holder.
        itemHolder.cbSelectElement.setOnCheckedChangeListener(null);

        String modifiedAt = DateFormatter.formatDate(item.getCloudObject().getModifiedAt());

        itemHolder.tvSubTitle.setVisibility(View.VISIBLE);
        itemHolder.tvSubTitle.setText(modifiedAt);

        // Hidden by default; bindThumbnail shows it only when a thumbnail URL exists.
        itemHolder.ivPlayIcon.setVisibility(View.INVISIBLE);

        itemHolder.ivThumbAlbumMusic.setVisibility(View.GONE);
        itemHolder.tvSubTitle.setVisibility(View.GONE);

        // Reset to enabled and unchecked so a locked state from a recycled holder does not carry
        // into this row.
        itemHolder.cbSelectElement.setEnabled(true);
        itemHolder.cbSelectElement.setChecked(false);

        String extension = TransferUtils.getFileExtension(item.getCloudObject().getName(), item.getCloudObject().getMimeType());

        // type 1 is a folder
        if (item.getPosition() == 1) {
            // Folder rows hide the checkbox and get no checked listener, so they cannot be
            // selected; a tap opens them through onItemClick below.
            itemHolder.ivTypeFolderOrMusic.setImageResource(R.drawable.folder_archive_48dp);
            itemHolder.ivTypeFolderOrMusic.setVisibility(View.VISIBLE);
            itemHolder.ivTypeFile.setVisibility(View.INVISIBLE);
            itemHolder.tvTypeFileExtension.setVisibility(View.INVISIBLE);
            itemHolder.vMiddle.setBackgroundColor(context.getResources().getColor(R.color.archive_primary));
            itemHolder.ivThumbMultimedia.setVisibility(View.INVISIBLE);

            itemHolder.cbSelectElement.setVisibility(View.GONE);
            itemHolder.tvSubTitle.setVisibility(View.GONE);

            itemHolder.cbSelectElement.setOnCheckedChangeListener(null);


        } else {

            // The extension, taken from the name and mime type, picks the layout. Video gets a
            // tinted middle bar and a thumbnail, audio gets a music icon, and other files get only
            // the checkbox and subtitle shown below.
            if (TransferUtils.isVideoExtension(extension)) {

                itemHolder.ivTypeFolderOrMusic.setVisibility(View.INVISIBLE);
                itemHolder.ivTypeFile.setVisibility(View.INVISIBLE);
                itemHolder.tvTypeFileExtension.setVisibility(View.INVISIBLE);

                itemHolder.ivThumbMultimedia.setVisibility(View.VISIBLE);
                itemHolder.vMiddle.setBackgroundColor(context.getResources().getColor(TransferUtils.getFileTypeColor(extension)));

                bindThumbnail(item, itemHolder);

            } else if (TransferUtils.isAudioExtension(extension)) {

                itemHolder.ivTypeFolderOrMusic.setVisibility(View.VISIBLE);
                itemHolder.ivTypeFolderOrMusic.setImageResource(R.drawable.music);
                itemHolder.ivTypeFile.setVisibility(View.INVISIBLE);
                itemHolder.tvTypeFileExtension.setVisibility(View.INVISIBLE);
                itemHolder.ivThumbMultimedia.setVisibility(View.INVISIBLE);
                itemHolder.vMiddle.setBackgroundColor(context.getResources().getColor(TransferUtils.getFileTypeColor(extension)));
                item.getCloudObject().getUrlThumbFile();

            }

            itemHolder.cbSelectElement.setVisibility(View.VISIBLE);
            itemHolder.tvSubTitle.setVisibility(View.VISIBLE);

            // These checks only ever set the box to checked. A path in both alreadyAddedPaths and
            // selectedPaths ends checked and disabled; a path only in selectedPaths ends checked
            // and still enabled.
            if (alreadyAddedPaths.contains(item.getCloudObject().getPath())) {
                itemHolder.cbSelectElement.setChecked(true);
                itemHolder.cbSelectElement.setEnabled(false);
            }

            if (selectedPaths.contains(item.getCloudObject().getPath())) {
                itemHolder.cbSelectElement.setChecked(true);
            }

            if (item.isSelected()) {
                itemHolder.cbSelectElement.setChecked(true);
            }

            // Set after the state above so those setChecked calls do not fire it. Locked rows
            // still update the item but never notify, because of the isEnabled check.
            itemHolder.cbSelectElement.setOnCheckedChangeListener((buttonView, isChecked) -> {
                item.setSelected(isChecked);
                if(itemHolder.cbSelectElement.isEnabled()) {
                    listener.onItemCheckedChanged(item, isChecked);
                }
            });


        }

        // Fires once when the last row is bound. With 20 tracks, binding position 19 sets the flag
        // and calls onLoadMoreRequested; binding it again does nothing until the caller clears the
        // flag.
        if (!loadMoreRequested && canLoadMore && position == getItemCount() - 1) {
            loadMoreRequested = true;
            this.listener.onLoadMoreRequested();
        }

        if (item.getPosition() == 1) {
            // The position is read at click time, so it reflects any moves since the row was
            // bound.
            itemHolder.rlRoot.setOnClickListener(view -> listener.onItemClick(item, itemHolder.getAdapterPosition()));
        } else {
            itemHolder.rlRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a file row toggles an enabled checkbox, which fires its listener and
                    // so updates the item and notifies. Taps on locked rows do nothing.
                    if (itemHolder.cbSelectElement.isEnabled()) {
                        itemHolder.cbSelectElement.setChecked(!itemHolder.cbSelectElement.isChecked());
                    }
                }
            });
        }
    }

    private void bindThumbnail(PlaylistTrackItem item, final PlaylistChooseRemoteTrackItemHolder holder) {
        // Without a URL, the video drawable is shown centred without cropping and no request is
        // made.
        if (item.getCloudObject().getUrlThumbFile() == null) {
            holder.ivThumbMultimedia.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.ivThumbMultimedia.setImageResource(R.drawable.videos);
        } else {
            holder.ivThumbMultimedia.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The request carries no extra headers.
            GlideUrl glideUrl = new GlideUrl(item.getCloudObject().getUrlThumbFile(),
                    new com.bumptech.glide.load.model.LazyHeaders.Builder().build());

            DrawableTypeRequest requestBuilder = glide.load(glideUrl);
            requestBuilder.error(R.drawable.videos);
            requestBuilder.placeholder(R.drawable.videos);
            // Centre-crops first, then rounds the corners with radius 15 and margin 0.
            requestBuilder.bitmapTransform(new CenterCrop(context),
                    new jp.wasabeef.glide.transformations.RoundedCornersTransformation(context, 15, 0));
            requestBuilder.into(holder.ivThumbMultimedia);

            // The play icon appears only on rows that requested a real thumbnail.
            holder.ivPlayIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup v = (ViewGroup) inflater.inflate(PlaylistChooseRemoteTrackItemHolder.layoutId, parent, false);
        return new PlaylistChooseRemoteTrackItemHolder(v);
    }
}
