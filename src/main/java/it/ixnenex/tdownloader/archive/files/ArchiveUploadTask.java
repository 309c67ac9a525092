/*
 * Presents the wrapped adapter's rows shifted down by one while an ad is loaded, with the ad row
 * at position 0. The wrapped adapter's change events are re-sent with the same shift, so the list
 * stays in step with it. loadAds creates a NativeAdManager whose callback stores the ad and
 * redraws the list. clearAds and its aliases drop both the manager and the ad.
 */
package it.ixnenex.tdownloader.archive.files;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.ixnenex.tdownloader.nativeads.NativeAdManager;
import it.ixnenex.tdownloader.nativeads.NativeAdWrapper;
import it.ixnenex.tdownloader.nativeads.RenderedAd;

/**
 * Wraps a file list adapter and places a native ad row at the top of the list once an ad for the
 * ad unit has loaded. Ad rows have negative view types; every other row belongs to the wrapped
 * adapter.
 */
public class ArchiveUploadTask extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The wrapped adapter's view types must never be -1, or its rows would be taken for the ad
     * row.
     */
    private static final int AD_VIEW_TYPE = -1;

    private final Activity activity;
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> wrapped;
    /**
     * One slot: a later registration replaces the earlier renderer, and it reaches the manager
     * only at the next loadAds.
     */
    private final NativeAdWrapper[] renderers = new NativeAdWrapper[1];
    private NativeAdManager adManager;
    private RenderedAd ad;

    public ArchiveUploadTask(Activity activity, RecyclerView.Adapter adapter) {
        this.activity = activity;
        this.wrapped = adapter;
        // Every wrapped position is moved by offset(), e.g. wrapped insert at 2 with an ad showing
        // is reported at 3.
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + offset(), itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + offset(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + offset(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Only the first item of a moved range is forwarded; itemCount is not used.
                notifyItemMoved(fromPosition + offset(), toPosition + offset());
            }
        });
    }

    public void registerAdRenderer(NativeAdWrapper renderer) {
        renderers[0] = renderer;
    }

    public void addRenderer(NativeAdWrapper renderer) {
        registerAdRenderer(renderer);
    }

    public void setAdUnitId(String adUnitId) {
        loadAds(adUnitId);
    }

    /**
     * Any previous manager and ad are dropped first, so at most one manager is live per adapter.
     */
    public void loadAds(String adUnitId) {
        clearAds();
        adManager = new NativeAdManager(activity, adUnitId, loaded -> {
            ad = loaded;
            // A full refresh, because the row count grows by one and every wrapped row shifts
            // down.
            notifyDataSetChanged();
        });
        if (renderers[0] != null) {
            adManager.registerAdRenderer(renderers[0]);
        }
        // Asks the manager for an ad at list position 0, the top row, passing null in place of a
        // task.
        adManager.onPositionRequested(null, 0);
    }

    public void clearAds() {
        if (adManager != null) {
            adManager.clear();
            adManager = null;
        }
        // Notifies only when an ad row was showing, since only then does the count drop and rows
        // shift up.
        if (ad != null) {
            ad = null;
            notifyDataSetChanged();
        }
    }

    /**
     * clear, cancel, hideAds and destroy all do exactly what clearAds does.
     */
    public void clear() {
        clearAds();
    }

    public void cancel() {
        clearAds();
    }

    public void hideAds() {
        clearAds();
    }

    public void destroy() {
        clearAds();
    }

    /**
     * Number of ad rows above the wrapped rows. Example: 5 wrapped items with an ad loaded gives a
     * count of 6, and position 3 maps to wrapped position 2.
     */
    private int offset() {
        return ad != null ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < offset()) {
            return AD_VIEW_TYPE;
        }
        return wrapped.getItemViewType(position - offset());
    }

    @Override
    public int getItemCount() {
        return wrapped.getItemCount() + offset();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == AD_VIEW_TYPE) {
            // The ad type is only reported while ad is set, so ad is read here; ViewHolder is
            // abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(ad.getRenderer().createView(activity, parent)) {
            };
        }
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The ad row is never bound; it keeps the view its renderer created.
        if (getItemViewType(position) != AD_VIEW_TYPE) {
            wrapped.onBindViewHolder(holder, position - offset());
        }
    }
}
