/*
 * Displays a playlist's tracks as rows with a title, an audio or video label, an optional
 * thumbnail and an icon for where the track lives. Rows can be reordered by drag or picked in
 * multi-selection. An entry's source type decides which metadata object is read: media store,
 * local archive or cloud. A long press enters selection mode; after that, taps toggle entries in a
 * map keyed by adapter position, and each change rebinds all rows. Outside that mode, taps open
 * tracks and the drag handle starts a move that swaps entries and reports it through
 * DetailListener; setSelectionMode switches the mode from outside and empties the map.
 */
package it.ixnenex.tdownloader.playlists.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.model.GlideUrl;

import it.ixnenex.amerigo.R;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.model.PlayListTrackEntry;
import it.ixnenex.tdownloader.model.PlaylistTrackMetadataCloudObject;
import it.ixnenex.tdownloader.model.PlaylistTrackMetadataMediaStore;
import it.ixnenex.tdownloader.playlists.adapters.holders.PLayListDetailTrackItemHolder;
import it.ixnenex.tdownloader.playlists.touch.DragStarter;
import it.ixnenex.tdownloader.playlists.touch.ItemTouchListener;
import it.ixnenex.transfer.CloudAccountManager;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PlaylistDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchListener {

    /**
     * onItemMoved changes this list in place, so the caller's list follows the new order.
     */
    private final List<PlayListTrackEntry> entries;
    private final Context context;
    private final RequestManager glide;
    private final LayoutInflater inflater;
    private final DetailListener listener;
    /**
     * Called with the row's holder when its drag handle is pressed.
     */
    private final DragStarter dragStartListener;
    String inflaterKey = "layout_inflater";
    /**
     * Selected entries, keyed by their adapter position when chosen. The same map object is passed
     * to the listener on every onSelectionChanged.
     */
    protected HashMap<Integer, PlayListTrackEntry> selectedEntries;
    /**
     * When true, rows show selection markers instead of the options button and drag handle, and
     * taps toggle selection.
     */
    private boolean inSelectionMode;


    public interface DetailListener {
        void onSelectionChanged(int position, HashMap<Integer, PlayListTrackEntry> selectedEntries);
        void onTrackClick(PlayListTrackEntry playListTrackEntry, int position) ;
        void onMoreOptionsClick(PlayListTrackEntry playListTrackEntry, int position);
        void onSelectionStarted();
        void onTrackMoved(int fromPosition, int toPosition);
    }

    public PlaylistDetailAdapter(Context context, List<PlayListTrackEntry> entries, DetailListener detailListener, DragStarter dragStartListener) {
        this.context = context;
        this.entries = entries;
        inflater = (LayoutInflater) context.getSystemService(inflaterKey);
        glide = Glide.with(this.context);
        this.selectedEntries = new HashMap<>();
        this.listener = detailListener;
        this.dragStartListener = dragStartListener;
    }

    private PlayListTrackEntry getEntry(int position) {
        return entries.get(position);
    }

    /**
     * Uses the first metadata present, checking archive, then media store, then cloud. The first
     * two load a path or URL directly, while cloud thumbnails go through the account's own OkHttp
     * client. Every branch uses the video drawable as placeholder and error image and applies
     * centre-crop plus rounded corners of radius 15.
     */
    private void loadThumbnail(PLayListDetailTrackItemHolder holder, PlayListTrackEntry entry) {

        if (entry.getFileMetadataArchive() != null) {

            FileMetadataArchive metadataArchive = entry.getFileMetadataArchive();
            DrawableTypeRequest thumbnail = glide.load(metadataArchive.getPathFile());
            thumbnail.error(R.drawable.videos);
            thumbnail.placeholder(R.drawable.videos);
            thumbnail.bitmapTransform(new CenterCrop(this.context),
                    new jp.wasabeef.glide.transformations.RoundedCornersTransformation(this.context, 15, 0));
            thumbnail.into(holder.ivThumbVideo);

        } else if (entry.getFileMediaStorage() != null) {

            PlaylistTrackMetadataMediaStore fileMediaStorage = entry.getFileMediaStorage();

            DrawableTypeRequest thumbnail = glide.load(fileMediaStorage.getUrlFile());
            thumbnail.error(R.drawable.videos);
            thumbnail.placeholder(R.drawable.videos);
            thumbnail.bitmapTransform(new CenterCrop(this.context),
                    new jp.wasabeef.glide.transformations.RoundedCornersTransformation(this.context, 15, 0));
            thumbnail.into(holder.ivThumbVideo);

        } else if (entry.getFileCloudMetadata() != null) {

            CloudService cloudService;

            try {
                // The client is found by the account name stored in the metadata. Any exception
                // during lookup shows the placeholder and returns, so binding carries on.
                cloudService = CloudAccountManager.getInstance(this.context).
                        getClient(CloudAccountManager.getInstance(this.context).findAccount(entry.getFileCloudMetadata().getAccountCloudName()));
            } catch (Exception e) {
                e.printStackTrace();
                holder.ivThumbVideo.setImageResource(R.drawable.videos);
                return;
            }

            PlaylistTrackMetadataCloudObject cloudObject = entry.getFileCloudMetadata();

            if (cloudObject.getUrlThumbFileCloud() != null) {
                final GlideUrl glideUrl = new GlideUrl(cloudObject.getUrlThumbFileCloud(),
                        new com.bumptech.glide.load.model.LazyHeaders.Builder().build());

                if (cloudService != null) {
                    // the thumbnail is fetched with the account's authenticated client
                    Glide.with(context).using(new com.bumptech.glide.load.model.stream.StreamModelLoader<GlideUrl>() {
                        @Override
                        public com.bumptech.glide.load.data.DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int i, int i1) {
                            return new OkHttpStreamFetcher(cloudService.getHttpClient(), model);
                        }
                    }).load(glideUrl).error(R.drawable.videos).placeholder(R.drawable.videos).bitmapTransform(new CenterCrop(context),
                            new jp.wasabeef.glide.transformations.RoundedCornersTransformation(context, 15, 0)).into(holder.ivThumbVideo);
                }
            } else {
                // With no thumbnail URL, the placeholder is shown at once and no request is made.
                holder.ivThumbVideo.setImageResource(R.drawable.videos);
            }
        }

    }


    @Override
    public void onItemSwiped(int position) {

    }

    @Override
    public boolean onItemMoved(int i, int i2) {
        // Swaps only the two given positions. A one-step drag from 2 to 3 makes entries 2 and 3
        // trade places, and the listener receives (2, 3). Returning true accepts the move.
        Collections.swap(entries, i, i2);
        notifyItemMoved(i, i2);

        listener.onTrackMoved(i, i2);

        return  true;
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }


    /**
     * Entering or leaving the mode, the selection map is emptied and every row is rebound.
     * Starting begins with nothing chosen, and ending removes all markers.
     */
    public void setSelectionMode(boolean start) {
        inSelectionMode = start;
        selectedEntries.clear();

        notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        PlayListTrackEntry entry = getEntry(position);

        // Any exception while binding, such as a source type whose metadata object is null, is
        // printed, and the row keeps whatever was set up to that point.
        try {

            final PlayListTrackEntry detailEntry = entry;

            final PLayListDetailTrackItemHolder itemHolder = (PLayListDetailTrackItemHolder) holder;


            // Media-store metadata decides the layout. Audio shows the album image and hides the
            // thumbnail, video loads a thumbnail, and any other mime type gets an empty subtitle
            // and the music icon.
            if (detailEntry.getSourceType() == 3) {
                itemHolder.tvTitleTack.setText(detailEntry.getTitleTrack());

                if (TransferUtils.isAudioMime(detailEntry.getFileMediaStorage().getMimeType())) {
                    itemHolder.tvSubTitleTack.setText(context.getResources().getString(R.string.audio));
                    itemHolder.ivThumbAlbumMusic.setVisibility(View.VISIBLE);
                    itemHolder.ivThumbVideo.setVisibility(View.GONE);

                } else if (TransferUtils.isVideoMime(detailEntry.getFileMediaStorage().getMimeType())) {
                    itemHolder.ivThumbAlbumMusic.setVisibility(View.GONE);
                    itemHolder.ivThumbVideo.setVisibility(View.VISIBLE);
                    loadThumbnail(itemHolder, detailEntry);
                    itemHolder.tvSubTitleTack.setText(context.getResources().getString(R.string.video));

                } else {
                    itemHolder.tvSubTitleTack.setText("");
                    itemHolder.ivThumbVideo.setVisibility(View.GONE);
                    itemHolder.ivThumbAlbumMusic.setVisibility(View.VISIBLE);
                    itemHolder.ivThumbAlbumMusic.setImageResource(R.drawable.music);

                }
            }  else if (detailEntry.getSourceType() == 2) {

                itemHolder.tvTitleTack.setText(detailEntry.getTitleTrack());

                // An archive entry without metadata is labelled not valid instead of failing on
                // the mime type lookup below.
                if (detailEntry.getFileMetadataArchive() == null) {

                    itemHolder.tvSubTitleTack.setText(context.getResources().getString(R.string.track_not_valid));
                    itemHolder.ivThumbAlbumMusic.setVisibility(View.VISIBLE);
                    itemHolder.ivThumbVideo.setVisibility(View.GONE);


                }
                else if (TransferUtils.isAudioMime(detailEntry.getFileMetadataArchive().getMimeTypeFile())) {
                    itemHolder.tvSubTitleTack.setText(context.getResources().getString(R.string.audio));
                    itemHolder.ivThumbAlbumMusic.setVisibility(View.VISIBLE);
                    itemHolder.ivThumbVideo.setVisibility(View.GONE);

                } else if (TransferUtils.isVideoMime(detailEntry.getFileMetadataArchive().getMimeTypeFile())) {
                    itemHolder.ivThumbAlbumMusic.setVisibility(View.GONE);
                    itemHolder.ivThumbVideo.setVisibility(View.VISIBLE);
                    loadThumbnail(itemHolder, detailEntry);
                    itemHolder.tvSubTitleTack.setText(context.getResources().getString(R.string.video));

                } else {
                    itemHolder.tvSubTitleTack.setText("");
                    itemHolder.ivThumbVideo.setVisibility(View.GONE);
                    itemHolder.ivThumbAlbumMusic.setVisibility(View.VISIBLE);
                    itemHolder.ivThumbAlbumMusic.setImageResource(R.drawable.music);

                }

            } else if (detailEntry.getSourceType() == 1) {

                // Cloud metadata's mime type leads to the same three outcomes as the other
                // sources.
                itemHolder.tvTitleTack.setText(detailEntry.getTitleTrack());

                if (TransferUtils.isAudioMime(detailEntry.getFileCloudMetadata().getCloudMimeType())) {
                    itemHolder.tvSubTitleTack.setText(context.getResources().getString(R.string.audio));
                    itemHolder.ivThumbAlbumMusic.setVisibility(View.VISIBLE);
                    itemHolder.ivThumbVideo.setVisibility(View.GONE);

                } else if (TransferUtils.isVideoMime(detailEntry.getFileCloudMetadata().getCloudMimeType())) {
                    itemHolder.ivThumbAlbumMusic.setVisibility(View.GONE);
                    itemHolder.ivThumbVideo.setVisibility(View.VISIBLE);
                    loadThumbnail(itemHolder, detailEntry);
                    itemHolder.tvSubTitleTack.setText(context.getResources().getString(R.string.video));

                } else {
                    itemHolder.tvSubTitleTack.setText("");
                    itemHolder.ivThumbVideo.setVisibility(View.GONE);
                    itemHolder.ivThumbAlbumMusic.setVisibility(View.VISIBLE);
                    itemHolder.ivThumbAlbumMusic.setImageResource(R.drawable.music);

                }

            }

            itemHolder.rlRootPlaylitElement.setOnClickListener(view ->
                    listener.onTrackClick(detailEntry,itemHolder.getAdapterPosition()));

            itemHolder.ibMoreOptions.setOnClickListener(view ->
                    listener.onMoreOptionsClick(detailEntry,itemHolder.getAdapterPosition()));

            // A long press starts selection with this row already chosen. It calls
            // onSelectionStarted before onSelectionChanged, then rebinds every row so all of them
            // switch to the selection layout. Returning true consumes the press, so no click
            // follows.
            itemHolder.rlRootPlaylitElement.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {


                    inSelectionMode = true;

                    selectedEntries.put(itemHolder.getAdapterPosition(), detailEntry);
                    listener.onSelectionStarted();
                    listener.onSelectionChanged(itemHolder.getAdapterPosition(), selectedEntries);

                    notifyDataSetChanged();


                    return true;
                }
            });
            if(inSelectionMode) {

                itemHolder.ibMoreOptions.setVisibility(View.INVISIBLE);

                itemHolder.ivMultiselection.setVisibility(View.VISIBLE);

                // The marker reflects whether this row's position is in the map; for example,
                // after long-pressing row 4, only row 4 shows the selected icon.
                if(selectedEntries.get(itemHolder.getLayoutPosition()) != null) {
                    itemHolder.ivMultiselection.setImageResource(R.drawable.ic_selected_24px);
                } else {
                    itemHolder.ivMultiselection.setImageResource(R.drawable.ic_deselected_24px);
                }

                itemHolder.ivDrag.setVisibility(View.INVISIBLE);

                // A tap toggles this position in the map, reports the updated map and rebinds
                // every row so the marker changes. Tapping row 4 twice adds it and then removes
                // it.
                itemHolder.rlRootPlaylitElement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(selectedEntries.get(itemHolder.getAdapterPosition()) != null) {
                            selectedEntries.remove((Integer) itemHolder.getAdapterPosition());
                        } else {
                            selectedEntries.put(itemHolder.getAdapterPosition(), detailEntry);
                        }

                        listener.onSelectionChanged(itemHolder.getAdapterPosition(), selectedEntries);
                        notifyDataSetChanged();
                    }
                });

            } else {

                // Leaving selection mode brings back the options button and drag handle and makes
                // a tap open the track again.
                itemHolder.ibMoreOptions.setVisibility(View.VISIBLE);

                itemHolder.ivMultiselection.setVisibility(View.GONE);
                itemHolder.rlRootPlaylitElement.setOnClickListener(view ->
                        listener.onTrackClick(detailEntry,itemHolder.getAdapterPosition()));

                itemHolder.ivDrag.setVisibility(View.VISIBLE);

                // Pressing the handle starts the drag at once, with no long press. Returning false
                // leaves the event to other handlers.
                itemHolder.ivDrag.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            dragStartListener.startDrag(holder);
                        }
                        return false;
                    }
                });

            }

            // Types 3 and 2 both show the phone icon. For cloud entries, the cloud type picks one
            // of three provider icons, and any other value leaves the image unchanged.
            switch (detailEntry.getSourceType()) {
                case 3:

                    itemHolder.ivSourceTrack.setImageResource(R.drawable.ic_smartphone_white_24dp);
                    break;

                case 2:
                    itemHolder.ivSourceTrack.setImageResource(R.drawable.ic_smartphone_white_24dp);
                    break;

                case 1:
                    if (detailEntry.getFileCloudMetadata().getCloudType() == 1) {
                        itemHolder.ivSourceTrack.setImageResource(R.drawable.dropbox_24dp);
                    } else if (detailEntry.getFileCloudMetadata().getCloudType() == 2) {
                        itemHolder.ivSourceTrack.setImageResource(R.drawable.onedrive_24dp);
                    } else if (detailEntry.getFileCloudMetadata().getCloudType() == 3) {
                        itemHolder.ivSourceTrack.setImageResource(R.drawable.googledrive_24dp);
                    }
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup v = (ViewGroup) inflater.inflate(PLayListDetailTrackItemHolder.layoutId, parent, false);

        return new PLayListDetailTrackItemHolder(v);
    }
}
