/*
 * Lists playlists in a RecyclerView and reserves the row at adapter position 0 for a 300x250
 * AppLovin MREC banner. loadAd replaces any earlier banner view and starts a load. Because the
 * adapter is the banner's listener, onAdLoaded and onAdLoadFailed set adState and rebind row 0.
 * onBindViewHolder then either moves the banner into that row's slot or hides the ad container.
 * Each bound row also gets its title, track count and play indicator, plus click, long-click and
 * options callbacks to the PlaylistItemListener. destroyAd releases the banner view.
 */
package it.ixnenex.tdownloader.playlists.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import com.orhanobut.logger.Logger;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.archive.files.LoadState;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.playlists.adapters.holders.PlayListCatalogItemHolder;

import java.util.List;

public class PlaylistCatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MaxAdViewAdListener {

    String layoutInflaterKey = "layout_inflater";

    private final Context context;
    private final LayoutInflater inflater;
    private List<PlayListGroupEntry> entries;
    private PlaylistItemListener listener;
    /**
     * Starts as NOSET; in that state row 0 keeps its ad container visible but no banner is added
     * to it.
     */
    private LoadState adState;
    private MaxAdView adView;

    public PlaylistCatalogAdapter(Context context2, List<PlayListGroupEntry> entries2, PlaylistItemListener listener2) {
        this.adState = LoadState.NOSET;
        this.context = context2;
        this.entries = entries2;
        this.inflater = (LayoutInflater) this.context.getSystemService(this.layoutInflaterKey);
        this.listener = listener2;
    }

    private PlayListGroupEntry getItem(int pos) {
        return this.entries.get(pos);
    }

    private void createAdView(Context context) {

        // The earlier banner is stopped and destroyed before a new one is built, so repeated
        // loadAd calls don't leave an old view refreshing.
        MaxAdView mAdView = adView;
        if (mAdView != null)
        {
            mAdView.stopAutoRefresh();
            mAdView.destroy();
            adView = null;
        }

        // Ottiene l'id del banner boxed
        String adUnitId = context.getString(R.string.mopub_ad_unit_id_mrect);
        // loadAd passes the context field, so the parameter used for the unit id and this.context
        // are the same object.
        adView = new MaxAdView(adUnitId, MaxAdFormat.MREC, this.context);

        // Mr Rect banner size 300x250
        adView.setListener(this);
        // The 300x250 dp size is converted to pixels for the device density, e.g. 600x500 px at a
        // density factor of 2.
        int widthPx = AppLovinSdkUtils.dpToPx(this.context, 300);
        int heightPx = AppLovinSdkUtils.dpToPx(this.context, 250);

        adView.setLayoutParams(new FrameLayout.LayoutParams(widthPx, heightPx));
    }

    /**
     * Sets ERROR and rebinds row 0 so that its ad container is hidden.
     */
    public void showAdError() {
        adState = LoadState.ERROR;

        notifyItemChanged(0);

    }

    @Override
    public int getItemCount() {
        List<PlayListGroupEntry> list = this.entries;
        // A null list counts as zero rows.
        return list != null ? list.size() : 0;
    }

    /**
     * This builds a fresh banner view with this adapter as listener and starts loading it; adState
     * changes only through the callbacks.
     */
    public void loadAd() {
        createAdView(context);
        adView.loadAd();
    }

    /**
     * Clears the reference so that the next loadAd builds a new view.
     */
    public void destroyAd() {
        if (this.adView != null) {
            this.adView.destroy();
            this.adView = null;
        }
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {

    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Logger.d("MRECT LOADED");
        adState = LoadState.LOADED;

        // The guard skips the notify on an empty list. The payload isn't read by the two-argument
        // onBindViewHolder, so row 0 is fully rebound.
        if (getItemCount() > 0)
            notifyItemChanged(0, entries.get(0));
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Logger.d("MRECT NOT LOADED " + error.getMessage());
        // Failure sets ERROR; the rebind of row 0 then hides its ad container.
        adState = LoadState.ERROR;

        if (getItemCount() > 0)
            notifyItemChanged(0, entries.get(0));
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {

    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {

    }

    /**
     * The int arguments passed by this adapter are adapter positions read at click time.
     */
    public interface PlaylistItemListener {

        void onItemClick(PlayListGroupEntry playListGroupEntry);

        void onPlayClick(PlayListGroupEntry playListGroupEntry);

        void onOptionsClick(PlayListGroupEntry playListGroupEntry, int i);

        void onItemLongClick(PlayListGroupEntry playListGroupEntry, int i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

        PlayListGroupEntry item = getItem(i);
        PlayListCatalogItemHolder h = (PlayListCatalogItemHolder) holder;

        // Any exception while binding is printed and swallowed, which can leave the row partly
        // bound instead of crashing.
        try {
            h.tvTitlePlaylist.setText(item.getNamePlayList());

            // A null track list counts as zero tracks.
            int num_tracks = 0;
            if(item.getTrackEntryList() != null)
                num_tracks = item.getTrackEntryList().size();

            // The click listener is cleared here because a recycled holder may still carry the
            // play listener of an earlier row.
            if(num_tracks == 0)
            {
                h.ivPlaylistIndicator.setImageResource(R.drawable.ic_playlist_no_tracks_48px);
                h.ivPlaylistIndicator.setAlpha(0.8f);
                h.ivPlaylistIndicator.setOnClickListener(null);
            }
            else {
                h.ivPlaylistIndicator.setImageResource(R.drawable.ic_playlist_play_tracks_48px);
                h.ivPlaylistIndicator.setAlpha(1.0f);
                h.ivPlaylistIndicator.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onPlayClick(item);
                    }
                });
            }
            // getQuantityString picks the plural form for num_tracks and also formats num_tracks
            // into it, e.g. 1 selects the "one" form.
            h.tvNumberTracks.setText(

                   context.getResources().getQuantityString(R.plurals.numberOfPlaylist, num_tracks, num_tracks)
            );

            // Each lambda captures the entry bound now, while the options and long-click positions
            // are read when the tap happens.
            h.rlRootPlaylistItem.setOnClickListener(view -> PlaylistCatalogAdapter.this.listener.onItemClick(item));
            h.btnOptions.setOnClickListener(view -> PlaylistCatalogAdapter.this.listener.onOptionsClick(item, h.getAdapterPosition()));
            h.rlRootPlaylistItem.setOnLongClickListener(view -> {
                PlaylistCatalogAdapter.this.listener.onItemLongClick(item, h.getAdapterPosition());

                // Returning true consumes the long press, so no normal click follows it.
                return true;
            });

            // The ad row is chosen by the holder's adapter position, not by the index i passed in.
            if(holder.getAdapterPosition() == 0)
            {
                // Item di tipo advertising Mrec (300x250)
                // Se l'advertising è stato caricato lo mostra, in caso di errore nasconde lo slot
                h.rlAdvMrect.setVisibility(View.VISIBLE);

                if (adState == LoadState.LOADED) {
                    // Clearing the slot first keeps the banner from being added twice when the row
                    // is rebound.
                    h.llAdvSlot.removeAllViews();

                    // Se la view è già attaccata a qualcosa la rimuove
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeAllViews();
                    }

                    // addView throws if the banner still has a parent, which is why it is detached
                    // just above.
                    h.llAdvSlot.addView(adView);
                    h.llAdvSlot.setVisibility(View.VISIBLE);
                } else if (adState == LoadState.ERROR) {
                    h.rlAdvMrect.setVisibility(View.GONE);
                }
            }
            else
            {
                // Every other row hides the container, needed because a holder recycled from row 0
                // would still show it.
                h.rlAdvMrect.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A single layout serves all rows; viewType is ignored.
        ViewGroup view = (ViewGroup) inflater.inflate(PlayListCatalogItemHolder.layoutId, parent, false);

        return new PlayListCatalogItemHolder(view);
    }

}
