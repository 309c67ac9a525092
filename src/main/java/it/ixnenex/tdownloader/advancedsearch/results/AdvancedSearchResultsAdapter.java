/*
 * Shows advanced-search results as one mixed RecyclerView list. Each SearchResultItem's kind picks
 * a row type: an account header, a file row handled by ArchiveFilesAdapter, a "show all" footer or
 * a message footer. getItemViewType, onCreateViewHolder and onBindViewHolder must agree on the
 * numbers 1 to 4, because the holder made for a type is cast back to its concrete class when it is
 * bound. Image and video thumbnails are loaded with Glide through the OkHttp client of the item's
 * own service account.
 */
package it.ixnenex.tdownloader.advancedsearch.results;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.advancedsearch.SearchResultItem;
import it.ixnenex.tdownloader.advancedsearch.ShowAllElementsListener;
import it.ixnenex.tdownloader.advancedsearch.adapters.holders.FooterAdvancedSearchViewHolder;
import it.ixnenex.tdownloader.advancedsearch.adapters.holders.HeaderAdvancedSearchViewHolder;
import it.ixnenex.tdownloader.archive.adapters.holders.ArchiveFilesGridViewHolder;
import it.ixnenex.tdownloader.archive.adapters.holders.ArchiveFilesListViewHolder;
import it.ixnenex.tdownloader.archive.files.ArchiveFilesAdapter;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class AdvancedSearchResultsAdapter extends ArchiveFilesAdapter<SearchResultItem> {


    /**
     * Passes false as the fourth base-constructor argument. The listener given here is later used
     * as the listener field and cast to ShowAllElementsListener by the "show all" footer.
     */
    public AdvancedSearchResultsAdapter(Context ctx, List<SearchResultItem> items, ShowAllElementsListener listener) {
        super(ctx, items, listener, false);
    }

    /**
     * Reads from the inherited items list with no bounds check, so position must be a valid
     * adapter position.
     */
    private SearchResultItem getItem2(int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {

        // Kinds 1, 2 and 3 map to the same view type, and every other kind falls to 4, the message
        // footer; for example a kind of 0 or 7 yields 4.
        switch (getItem2(position).getKind()) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 4;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Switching on the holder's own type, not on the item, keeps each cast below matched to
        // the class that onCreateViewHolder built for that type.
        switch (holder.getItemViewType()) {
            case 1:

                HeaderAdvancedSearchViewHolder header = (HeaderAdvancedSearchViewHolder) holder;

                SearchResultItem headerItem = getItem2(position);

                // Puts the number from getResultType() before the localized results word, so a
                // value of 12 is shown as "12" followed by that string.
                header.tvNumberResults.setText(String.format(Locale.getDefault(), "%d %s", headerItem.getResultType(), context.getString(R.string.results)));
                // Service type 1 shows the Dropbox icon, 2 OneDrive and 3 Google Drive; any other
                // value leaves ivAccount as it was.
                switch (headerItem.getAccountInfo().getServiceType()) {
                    case 1:

                        header.ivAccount.setImageResource(R.drawable.dropbox_24dp);

                        break;
                    case 2:
                        header.ivAccount.setImageResource(R.drawable.onedrive_24dp);

                        break;
                    case 3:
                        header.ivAccount.setImageResource(R.drawable.googledrive_24dp);

                        break;
                }
                // Shows the display name when it is non-empty; otherwise the user_id format string
                // is filled with the account id.
                if (!headerItem.getAccountInfo().getUserInfo().getDispayName().isEmpty()) {

                    header.tvAccountId.setText(headerItem.getAccountInfo().getUserInfo().getDispayName());
                } else {
                    header.tvAccountId.setText(String.format(context.getString(R.string.user_id), headerItem.getAccountInfo().getUserInfo().getAccount_id()));

                }

                break;
            case 2:
                // File rows are bound entirely by ArchiveFilesAdapter.
                super.onBindViewHolder(holder, position);

                break;
            case 3:

                FooterAdvancedSearchViewHolder footer = (FooterAdvancedSearchViewHolder) holder;

                SearchResultItem footerItem = getItem2(position);

                footer.tvMessageFooter.setText(R.string.show_all);

                // The lambda captures this footer's item, so a click asks the listener to show
                // every result for that item's account.
                footer.tvMessageFooter.setOnClickListener(v -> ((ShowAllElementsListener) listener).showAllElements(footerItem.getAccountInfo()));

                break;
            case 4:
                FooterAdvancedSearchViewHolder errorFooter = (FooterAdvancedSearchViewHolder) holder;

                SearchResultItem errorFooterItem = getItem2(position);

                // A non-null, non-empty error message is shown; a null or empty one shows the
                // no_data_search text instead.
                if (errorFooterItem.getErrorMessage() != null && !errorFooterItem.getErrorMessage().isEmpty()) {
                    errorFooter.tvMessageFooter.setText(errorFooterItem.getErrorMessage());

                } else {
                    errorFooter.tvMessageFooter.setText(R.string.no_data_search);

                }
                // Clearing the listener makes message rows inert, even if the view carried a click
                // handler before.
                errorFooter.tvMessageFooter.setOnClickListener(null);


                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 3 and 4 inflate the same footer layout and holder class, and only binding tells
        // them apart. Types outside 1 to 4 return null, but getItemViewType never produces them.
        if (viewType == 2) {
            // Generate List Item Layout
            ViewGroup listItemLayout = (ViewGroup) inflater.inflate(ArchiveFilesListViewHolder.listLayoutRes, parent, false);
            return new ArchiveFilesListViewHolder(listItemLayout);
        } else if (viewType == 1) {
            // Generate Header Layout
            ViewGroup headerViewGroup = (ViewGroup) inflater.inflate(HeaderAdvancedSearchViewHolder.layoutId, parent, false);
            return new HeaderAdvancedSearchViewHolder(headerViewGroup);
        } else if (viewType == 3) {
            // Generate Footer Layout
            ViewGroup footerViewGroup = (ViewGroup) inflater.inflate(FooterAdvancedSearchViewHolder.layoutId, parent, false);
            return new FooterAdvancedSearchViewHolder(footerViewGroup);
        } else if (viewType == 4) {
            // Generate Error Layout
            ViewGroup errorViewGroup = (ViewGroup) inflater.inflate(FooterAdvancedSearchViewHolder.layoutId, parent, false);
            return new FooterAdvancedSearchViewHolder(errorViewGroup);
        }
        return null;
    }

    @Override
    protected void bindImageItem(final SearchResultItem item, ArchiveFilesGridViewHolder vh) {
        // Without a thumbnail URL nothing is loaded, and the image view keeps its current content.
        if (item.getThumbnailUrl() == null)
            return;


        // The GlideUrl carries an empty header set, so the request depends on the account's HTTP
        // client supplied below.
        GlideUrl glideUrl = new GlideUrl(item.getThumbnailUrl(), new com.bumptech.glide.load.model.LazyHeaders.Builder().build());
        // Thumbnails are fetched through the HTTP client of the item's account
        com.bumptech.glide.RequestManager.ImageModelRequest request = Glide.with(context).using(new com.bumptech.glide.load.model.stream.StreamModelLoader<GlideUrl>() {
            @Override
            public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
                // Each fetch builds an OkHttpStreamFetcher over the item's service-account client,
                // so thumbnails from different accounts go through different clients.
                return new OkHttpStreamFetcher(item.getServiceAccount().getHttpClient(), model);
            }
        });

        // This viewType is the adapter's field, not the per-row type from getItemViewType. Only
        // the else branch adds the second transformation and calls centerCrop().
        if (viewType == 1) {
            com.bumptech.glide.DrawableTypeRequest requestBuilder = request
                    .load(glideUrl);
            requestBuilder.bitmapTransform(new CenterCrop(context));
            requestBuilder.into(vh.ivThumbMultimedia);

        } else {
            com.bumptech.glide.DrawableTypeRequest requestBuilder = request
                    .load(glideUrl);
            requestBuilder.centerCrop();
            // This branch crops to the centre and then rounds the corners with radius 15 and
            // margin 0.
            requestBuilder.bitmapTransform(new CenterCrop(context), new jp.wasabeef.glide.transformations.RoundedCornersTransformation(context, 15, 0));
            requestBuilder.into(vh.ivThumbMultimedia);

        }

    }

    @Override
    protected void bindVideoItem(final SearchResultItem item, ArchiveFilesGridViewHolder vh) {
        // With no thumbnail URL, the generic videos drawable is scaled to fit inside the view and
        // no request is made; the play icon is not changed on this path.
        if (item.getThumbnailUrl() == null) {
            vh.ivThumbMultimedia.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            vh.ivThumbMultimedia.setImageResource(R.drawable.videos);
        } else {
            // Real thumbnails are cropped to fill the view.
            vh.ivThumbMultimedia.setScaleType(ImageView.ScaleType.CENTER_CROP);

            GlideUrl glideUrl = new GlideUrl(item.getThumbnailUrl(), new com.bumptech.glide.load.model.LazyHeaders.Builder().build());
            com.bumptech.glide.RequestManager.ImageModelRequest request = Glide.with(context).using(new com.bumptech.glide.load.model.stream.StreamModelLoader<GlideUrl>() {
                @Override
                public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
                    return new OkHttpStreamFetcher(item.getServiceAccount().getHttpClient(), model);
                }
            });

            if (viewType == 1) {
                com.bumptech.glide.DrawableTypeRequest requestBuilder = request
                        .load(glideUrl);
                // The videos drawable is passed to both error and placeholder, so that image is shown whenever
                // no loaded frame is.
                requestBuilder.error(R.drawable.videos);
                requestBuilder.placeholder(R.drawable.videos);
                requestBuilder.into(vh.ivThumbMultimedia);
                // Both branches show the play icon over the frame; they differ only in the
                // rounded-corner transformation added in the else branch.
                vh.ivPlayIcon.setVisibility(View.VISIBLE);

            } else {
                com.bumptech.glide.DrawableTypeRequest requestBuilder = request
                        .load(glideUrl);
                requestBuilder.error(R.drawable.videos);
                requestBuilder.bitmapTransform(new CenterCrop(context), new jp.wasabeef.glide.transformations.RoundedCornersTransformation(context, 15, 0));
                requestBuilder.placeholder(R.drawable.videos);
                requestBuilder.into(vh.ivThumbMultimedia);
                vh.ivPlayIcon.setVisibility(View.VISIBLE);
            }
        }

    }
}
