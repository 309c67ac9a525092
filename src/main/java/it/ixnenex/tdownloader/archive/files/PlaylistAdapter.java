/*
 * Shows a playlist in a RecyclerView as one header row at adapter position 0 followed by one row
 * per PlayableSource, so list index i is always drawn at adapter position i + 1. The header shows
 * the title of the selected track and a count line prefixed by the playlist name, and each track
 * row shows a title, an audio or video label, a thumbnail, a source icon and the selection marker.
 * Selection, colors and the name are pushed in by the owner through the setters, each of which
 * triggers a rebind. Taps are reported back through PlaylistItemListener as list indices, not
 * adapter positions. The class also receives ad listener callbacks, which log and rebind the first
 * track row.
 */
package it.ixnenex.tdownloader.archive.files;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import it.ixnenex.CrashReporter;
import it.ixnenex.amerigo.R;
import it.ixnenex.cloudmanagercore.dropbox.DropBoxCloudService;
import it.ixnenex.cloudmanagercore.dropbox.GoogleDriveCloudService;
import it.ixnenex.cloudmanagercore.dropbox.OneDriveService;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.archive.adapters.holders.PLayListHeaderHolder;
import it.ixnenex.tdownloader.archive.adapters.holders.PLayListItemHolder;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.model.PlaylistTrackMetadataMediaStore;
import it.ixnenex.tdownloader.playlists.CloudMediaSource;
import it.ixnenex.tdownloader.playlists.PlayableSource;
import it.ixnenex.tdownloader.view.widget.TintedImageButton;

import java.io.InputStream;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

//todo aggiungere pulsante di undo durante l'eliminazione della riga?
//todo fare un popup per eliminare una canzone?
//todo fare il drag and drop delle canzoni?
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MaxAdViewAdListener {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Held by reference, so changes the caller makes to this list show up at the next rebind.
     */
    private List<PlayableSource> playlist;
    private String layoutInflaterService = Context.LAYOUT_INFLATER_SERVICE;
    private PlaylistItemListener listener;

    /**
     * Stored as an adapter position, not a list index: the default 1 marks the first track,
     * because position 0 is the header.
     */
    private int selectedPosition = 1;
    private RequestManager glideManager;
    /**
     * Color resource ids set by setColors; until it is called they are 0, and resolving 0 through
     * getColor in a track bind throws Resources.NotFoundException.
     */
    private int accentColorRes;
    private int tintColorRes;
    private String playlistName;

    public PlaylistAdapter (Context context, List<PlayableSource> playlist, PlaylistItemListener listener) {
        LoadState loadState = LoadState.NOSET;
        this.context = context;
        this.playlist = playlist;

        // The inflater is fetched once here and reused by onCreateViewHolder for both row layouts.
        this.inflater = (LayoutInflater) this.context.getSystemService(layoutInflaterService);
        this.listener = listener;

        // If Glide.with fails the error is only reported and glideManager stays null;
        // onBindViewHolder then creates it from the application context.
        try {
            glideManager = Glide.with(context);

        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Takes an adapter position and subtracts 1 to skip the header, so position 1 maps to list
     * index 0; passing 0 would ask for index -1 and throw.
     */
    private PlayableSource getItem(int position) {
        return playlist.get(position - 1);
    }

    /**
     * Picks the image source from the playable value's type: a local archive file by its path, a
     * media store track by its URL, otherwise a cloud file's thumbnail URL; every branch falls
     * back to the videos drawable.
     */
    private void loadThumbnail(PLayListItemHolder holder, PlayableSource item) {

        //mettere anche il caso in qui si riferisce a un file di youtube
        if (item.asPlayable().getValue() instanceof FileMetadataArchive) {
            FileMetadataArchive currentFileTrack = (FileMetadataArchive) item.asPlayable().getValue();

            int placeholder = R.drawable.videos;
            DrawableTypeRequest requestBuilder = glideManager.load(currentFileTrack.getPathFile());
            requestBuilder.error(placeholder);
            requestBuilder.placeholder(placeholder);
            // Each Glide request is center-cropped and then rounded before it is put into the
            // video thumbnail view.
            requestBuilder.bitmapTransform(new CenterCrop(context), new RoundedCornersTransformation(context, 15, 0));
            requestBuilder.into(holder.ivThumbVideo);

        } else if (item.asPlayable().getValue() instanceof PlaylistTrackMetadataMediaStore) {
            PlaylistTrackMetadataMediaStore playlistTrackMetadataMediaStore = (PlaylistTrackMetadataMediaStore) item.asPlayable().getValue();
            int placeholder = R.drawable.videos;
            DrawableTypeRequest requestBuilder = glideManager.load(playlistTrackMetadataMediaStore.getUrlFile());
            requestBuilder.error(placeholder);
            requestBuilder.placeholder(placeholder);
            requestBuilder.bitmapTransform(new CenterCrop(context), new RoundedCornersTransformation(context, 15, 0));
            requestBuilder.into(holder.ivThumbVideo);

        } else {
            // This branch is reached for any value that is neither archive nor media store type,
            // and it requires the item to be a CloudMediaSource whose value is a
            // CloudServiceObject, or the casts throw ClassCastException.
            CloudMediaSource cloudItem = (CloudMediaSource) item;
            CloudServiceObject file = (CloudServiceObject) item.asPlayable().getValue();

            if (file.getUrlThumbFile() != null) {

                // Wraps the thumbnail URL in a GlideUrl with an empty header set, so no extra
                // headers are added at this point.
                com.bumptech.glide.load.model.GlideUrl glideUrl = new com.bumptech.glide.load.model.GlideUrl(file.getUrlThumbFile(), new com.bumptech.glide.load.model.LazyHeaders.Builder().build());

                // Without a cloud manager there is no HTTP client to fetch with, so the static
                // drawable is shown instead of starting a load.
                if (cloudItem.getCloudManager() != null) {

                    // il download della miniatura passa dal client http del servizio cloud
                    DrawableTypeRequest requestBuilder = Glide.with(context).using(new com.bumptech.glide.load.model.stream.StreamModelLoader<com.bumptech.glide.load.model.GlideUrl>() {
                        @Override
                        public com.bumptech.glide.load.data.DataFetcher<InputStream> getResourceFetcher(com.bumptech.glide.load.model.GlideUrl model, int width, int height) {
                            // The fetcher is built per request and reads the client from the cloud
                            // manager each time, so it uses whatever client the manager holds at
                            // load time.
                            return new OkHttpStreamFetcher(cloudItem.getCloudManager().getHttpClient(), model);
                        }
                    }).load(glideUrl);

                    int placeHolder = R.drawable.videos;
                    requestBuilder.error(placeHolder);
                    requestBuilder.placeholder(placeHolder);
                    requestBuilder.bitmapTransform(new CenterCrop(context), new RoundedCornersTransformation(context, 15, 0));
                    requestBuilder.into(holder.ivThumbVideo);
                } else {
                    holder.ivThumbVideo.setImageResource(R.drawable.videos);
                }
            } else {
                holder.ivThumbVideo.setImageResource(R.drawable.videos);
            }

        }

    }

    /**
     * Converts a list index to the stored adapter position; for example index 2 becomes 3, and the
     * full rebind refreshes both the header title and the highlighted row.
     */
    public void setSelectedPosition (final int position) {
        selectedPosition = position + 1;
        notifyDataSetChanged();
    }

    /**
     * With n tracks this returns n + 1, and with an empty list it returns 0, so the header is
     * hidden too and never binds against an empty list.
     */
    @Override
    public int getItemCount () {

        int menuCount = 0;

        if (playlist.size() > 0) {
            menuCount = playlist.size() + 1;// + 1  per il menu al top della lista
        }

        return menuCount;
    }

    /**
     * View type 1 is the header at position 0 and 2 is every track; onCreateViewHolder and
     * onBindViewHolder switch on these same two values.
     */
    @Override
    public int getItemViewType (int position) {
        if (position == 0) {
            return 1;// header item type
        }
        return 2; // single item type
    }

    /**
     * Rebinds every row because each track row reads both colors during binding.
     */
    public void setColors (int accentColor, int tintColor) {
        this.accentColorRes = accentColor;
        this.tintColorRes = tintColor;
        notifyDataSetChanged();
    }

    /**
     * Only the header shows the name, so only position 0 is rebound.
     */
    public void setPlaylistName (final String playlistName) {
        this.playlistName = playlistName;
        notifyItemChanged(0);

    }

    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder holder, final int position) {

        // Falls back to the application context when the constructor could not create the request
        // manager.
        if (glideManager == null) {
            glideManager = Glide.with(TDownloadedApplication.getInstance().getApplicationContext());
        }

        switch (holder.getItemViewType()) {

            case 1:

                PLayListHeaderHolder headerHolder = (PLayListHeaderHolder) holder;

                // Any exception while filling the header is reported and both header texts are
                // blanked instead of failing the bind.
                try {

                    //il menu al top ha la pos 0 quindi dobbiamo prendere il song in posizione -1
                    int songPlayingPos = selectedPosition - 1;

                    // Clamps the selection when the list has shrunk: with 3 tracks and
                    // selectedPosition 5, songPlayingPos 4 exceeds 2, so selectedPosition becomes
                    // 3 and index 2, the last track, is shown; the clamped value also drives the
                    // highlight in later track binds.
                    if (songPlayingPos > playlist.size() - 1) {
                        selectedPosition = playlist.size();
                        songPlayingPos = selectedPosition - 1;
                    }

                    headerHolder.tvSongPlayng.setText(playlist.get(songPlayingPos).getTitle());
                    //fa partire l'animazione del testo che scorre
                    headerHolder.tvSongPlayng.setSelected(true);

                    // getItemCount() - 1 equals the number of tracks here, since the header binds
                    // only when the list is non-empty; it serves as both the plural selector and
                    // the number shown.
                    String quantity = context.getResources().getQuantityString(R.plurals.numberOfHistoryElements, getItemCount() - 1, getItemCount() - 1);

                    String line1 = quantity;

                    // The name is prepended with " - " only when it is non-empty; otherwise the
                    // line is the count alone.
                    if (playlistName != null && !playlistName.isEmpty()) {
                        line1 = playlistName.concat(" - ").concat(quantity);
                    }

                    headerHolder.tvNamePlaylistAndElementsInPlaylist.setText(line1);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                    headerHolder.tvSongPlayng.setText("");
                    headerHolder.tvNamePlaylistAndElementsInPlaylist.setText("");
                }

                break;


            case 2:

                // Uses the holder's current adapter position rather than the position argument,
                // then subtracts 1 through getItem to get the list index.
                PlayableSource currentSong = getItem(holder.getAdapterPosition());

                PLayListItemHolder trackHolder = (PLayListItemHolder) holder;

                // Each value type fills the title and then uses TransferUtils on the source id to
                // choose the audio label with the album image, or the video label with a loaded
                // thumbnail, or an empty label.
                if (currentSong.asPlayable().getValue() instanceof FileMetadataArchive) {
                    FileMetadataArchive currentFileTrack = (FileMetadataArchive) currentSong.asPlayable().getValue();
                    trackHolder.tvTitleTack.setText(currentSong.getTitle());

                    if (TransferUtils.isAudioMime(currentSong.getSourceId())) {
                        trackHolder.tvSubTitleTack.setText(context.getResources().getString(R.string.audio));
                        trackHolder.ivThumbAlbumMusic.setVisibility(View.VISIBLE);
                        trackHolder.ivThumbVideo.setVisibility(View.GONE);
                    } else if (TransferUtils.isVideoMime(currentSong.getSourceId())) {

                        trackHolder.ivThumbAlbumMusic.setVisibility(View.GONE);
                        trackHolder.ivThumbVideo.setVisibility(View.VISIBLE);
                        loadThumbnail(trackHolder, currentSong);
                        trackHolder.tvSubTitleTack.setText(context.getResources().getString(R.string.video));
                    } else {
                        trackHolder.ivThumbAlbumMusic.setVisibility(View.VISIBLE);
                        trackHolder.ivThumbVideo.setVisibility(View.GONE);
                        trackHolder.tvSubTitleTack.setText("");
                    }


                } else if (currentSong.asPlayable().getValue() instanceof CloudServiceObject) {
                    CloudServiceObject currentFileTrack = (CloudServiceObject) currentSong.asPlayable().getValue();
                    trackHolder.tvTitleTack.setText(currentSong.getTitle());

                    if (TransferUtils.isAudioMime(currentSong.getSourceId())) {
                        trackHolder.tvSubTitleTack.setText(context.getResources().getString(R.string.audio));
                        trackHolder.ivThumbAlbumMusic.setVisibility(View.VISIBLE);
                        trackHolder.ivThumbVideo.setVisibility(View.GONE);
                    } else if (TransferUtils.isVideoMime(currentSong.getSourceId())) {

                        trackHolder.ivThumbAlbumMusic.setVisibility(View.GONE);
                        trackHolder.ivThumbVideo.setVisibility(View.VISIBLE);
                        loadThumbnail(trackHolder, currentSong);
                        trackHolder.tvSubTitleTack.setText(context.getResources().getString(R.string.video));
                    } else {
                        trackHolder.ivThumbAlbumMusic.setVisibility(View.VISIBLE);
                        trackHolder.ivThumbVideo.setVisibility(View.GONE);
                        trackHolder.tvSubTitleTack.setText("");
                    }


                } else if (currentSong.asPlayable().getValue() instanceof PlaylistTrackMetadataMediaStore) {

                    PlaylistTrackMetadataMediaStore playlistTrackMetadataMediaStore = (PlaylistTrackMetadataMediaStore) currentSong.asPlayable().getValue();

                    // For media store tracks the title comes from the stored metadata rather than
                    // from the PlayableSource.
                    trackHolder.tvTitleTack.setText(playlistTrackMetadataMediaStore.getTitle());

                    if (TransferUtils.isAudioMime(currentSong.getSourceId())) {
                        trackHolder.tvSubTitleTack.setText(context.getResources().getString(R.string.audio));
                        trackHolder.ivThumbAlbumMusic.setVisibility(View.VISIBLE);
                        trackHolder.ivThumbVideo.setVisibility(View.GONE);
                    } else if (TransferUtils.isVideoMime(currentSong.getSourceId())) {

                        trackHolder.ivThumbAlbumMusic.setVisibility(View.GONE);
                        trackHolder.ivThumbVideo.setVisibility(View.VISIBLE);
                        loadThumbnail(trackHolder, currentSong);
                        trackHolder.tvSubTitleTack.setText(context.getResources().getString(R.string.video));
                    } else {
                        trackHolder.tvSubTitleTack.setText("");
                    }

                } else if (currentSong.asPlayable().getValue() instanceof CloudMediaSource) {

                    CloudMediaSource cloudMediaSource = (CloudMediaSource) currentSong.asPlayable().getValue();

                    // For cloud media values the title is read from the CloudMediaSource value
                    // itself.
                    trackHolder.tvTitleTack.setText(cloudMediaSource.getTitle());

                    if (TransferUtils.isAudioMime(currentSong.getSourceId())) {
                        trackHolder.tvSubTitleTack.setText(context.getResources().getString(R.string.audio));
                        trackHolder.ivThumbAlbumMusic.setVisibility(View.VISIBLE);
                        trackHolder.ivThumbVideo.setVisibility(View.GONE);
                    } else if (TransferUtils.isVideoMime(currentSong.getSourceId())) {

                        trackHolder.ivThumbAlbumMusic.setVisibility(View.GONE);
                        trackHolder.ivThumbVideo.setVisibility(View.VISIBLE);
                        loadThumbnail(trackHolder, currentSong);
                        trackHolder.tvSubTitleTack.setText(context.getResources().getString(R.string.video));
                    } else {
                        trackHolder.tvSubTitleTack.setText("");
                    }

                }

                // Both sides are adapter positions, so the row at list index 0 is highlighted when
                // selectedPosition is 1; the else branch clears the state a recycled row may carry
                // from an earlier bind.
                if (selectedPosition == holder.getAdapterPosition()) {
                    trackHolder.rlRootPlaylitElement.setSelected(true);
                    trackHolder.vSelectItem.setVisibility(View.VISIBLE);
                } else {
                    trackHolder.rlRootPlaylitElement.setSelected(false);
                    trackHolder.vSelectItem.setVisibility(View.INVISIBLE);
                }

                final RecyclerView.ViewHolder finalHolder0 = holder;
                // The position is read when the tap happens, not at bind time, and 1 is subtracted
                // so the listener gets a list index.
                trackHolder.rlRootPlaylitElement.setOnClickListener(v -> {
                    listener.onItemClick(finalHolder0.getAdapterPosition() - 1);
                });


                // Requires the selection marker's background to be a GradientDrawable; the accent
                // color replaces its color through an SRC_IN filter.
                GradientDrawable shape = (GradientDrawable) trackHolder.vSelectItem.getBackground();
                shape.setColorFilter(context.getResources().getColor(accentColorRes), PorterDuff.Mode.SRC_IN);

                Drawable background = trackHolder.rlRootPlaylitElement.getBackground();

                // On API 21 and up the row background is cast to RippleDrawable; below that it is
                // cast to StateListDrawable, so the layout must provide the matching drawable type
                // for each API range.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ((RippleDrawable) background).setColor(new ColorStateList(new int[][]{{}}, new int[]{context.getResources().getColor(accentColorRes)}));
                } else {
                    StateListDrawable stateDrawable = (StateListDrawable) background;
                    DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateDrawable.getConstantState();
                    // Two children of the state list, at indices 4 and 2, are recolored with the
                    // tint color; the cast needs both to be GradientDrawable and the list to have
                    // at least five children.
                    Drawable[] children = drawableContainerState.getChildren();

                    GradientDrawable s = (GradientDrawable) children[4];
                    s.setColor(context.getResources().getColor(tintColorRes));

                    GradientDrawable s2 = (GradientDrawable) children[2];
                    s2.setColor(context.getResources().getColor(tintColorRes));
                }

                // Passes the bound PlayableSource together with the current list index and the
                // button, so the listener can anchor its menu to that view.
                trackHolder.ibMoreOptions.setOnClickListener(view -> {
                    listener.onMoreOptionsClick(currentSong, holder.getAdapterPosition() - 1, trackHolder.ibMoreOptions);
                });

                // Unlike the earlier checks, this tests the PlayableSource returned by asPlayable,
                // not its value, to choose a cloud service icon or the phone icon; both cases tint
                // the icon with the accent color.
                if (currentSong.asPlayable() instanceof CloudMediaSource) {

                    if (((CloudMediaSource) currentSong.asPlayable()).getCloudManager() instanceof GoogleDriveCloudService) {
                        trackHolder.ivSourceTrack.setImageResource(R.drawable.googledrive_24dp);
                    } else if (((CloudMediaSource) currentSong.asPlayable()).getCloudManager() instanceof OneDriveService) {
                        trackHolder.ivSourceTrack.setImageResource(R.drawable.onedrive_24dp);
                    } else if (((CloudMediaSource) currentSong.asPlayable()).getCloudManager() instanceof DropBoxCloudService) {
                        trackHolder.ivSourceTrack.setImageResource(R.drawable.dropbox_24dp);
                    }

                    trackHolder.ivSourceTrack.setColorFilter(context.getResources().getColorStateList(accentColorRes));
                } else {
                    trackHolder.ivSourceTrack.setImageResource(R.drawable.ic_smartphone_white_24dp);
                    trackHolder.ivSourceTrack.setColorFilter(context.getResources().getColorStateList(accentColorRes));

                }

                break;
        }


    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;
        ViewGroup view;
        // Inflates with attachToRoot false so the RecyclerView attaches the view itself; any view
        // type other than 1 or 2 leaves the holder null.
        switch (viewType) {
            case 1: // popolare l'header

                view = (ViewGroup) inflater.inflate(PLayListHeaderHolder.headerLayoutRes, parent, false);
                holder = new PLayListHeaderHolder(view);

                break;
            case 2: // popoliamo i dati del singolo elemento della playlist

                view = (ViewGroup) inflater.inflate(PLayListItemHolder.trackLayoutRes, parent, false);
                holder = new PLayListItemHolder(view);
                break;
        }

        return holder;

    }


    /**
     * Rebinds adapter position 1, the first track row, once the ad has loaded.
     */
    @Override
    public void onAdLoaded (MaxAd ad) {
        com.orhanobut.logger.Logger.d("MRECT LOADED");
        LoadState loadState = LoadState.LOADED;
        notifyItemChanged(1);
    }

    @Override
    public void onAdLoadFailed (final String adUnitId, final MaxError error) {
        com.orhanobut.logger.Logger.d("MRECT NOT LOADED " + error.getMessage());
        LoadState loadState = LoadState.ERROR;
        notifyItemChanged(1);
    }

    @Override
    public void onAdDisplayed (MaxAd ad) {

    }

    @Override
    public void onAdHidden (MaxAd ad) {
        com.orhanobut.logger.Logger.d("MRECT HIDDEN");
    }

    @Override
    public void onAdClicked (MaxAd ad) {

    }

    @Override
    public void onAdExpanded (MaxAd ad) {

    }

    @Override
    public void onAdCollapsed (MaxAd ad) {

    }

    @Override
    public void onAdDisplayFailed (MaxAd ad, MaxError error) {

    }

    /**
     * Clears pending Glide loads on both image views so a late result cannot land in a reused row,
     * and empties the ad slot container before the holder is reused.
     */
    @Override
    public void onViewRecycled (RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof PLayListItemHolder) {
            PLayListItemHolder pLayListItemHolder = (PLayListItemHolder) holder;
            Glide.clear(pLayListItemHolder.ivThumbAlbumMusic);
            Glide.clear(pLayListItemHolder.ivThumbVideo);

            pLayListItemHolder.llAdvSlot.removeAllViews();
        }
    }

    /**
     * Both callbacks receive list indices, already converted from adapter positions by subtracting
     * the header row.
     */
    public interface PlaylistItemListener {
        void onMoreOptionsClick (PlayableSource currentSong, int adapterPosition, TintedImageButton ibMoreOptions);

        void onItemClick (int adapterPosition);
    }
}
