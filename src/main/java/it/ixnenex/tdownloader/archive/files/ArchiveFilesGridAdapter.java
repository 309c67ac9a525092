/*
 * Binds archive rows whose thumbnails are fetched over the network: each image or video entry
 * carries its thumbnail URL in its description, which is wrapped in a GlideUrl and loaded through
 * a Glide request manager backed by the OkHttpClient passed in. bindImageItem and bindVideoItem
 * override ArchiveFilesAdapter hooks, and the inherited viewType picks a plain centre crop for the
 * grid layout or a crop with rounded corners otherwise. Binding also drives paging: binding the
 * last row notifies the ArchiveGridView once, and the owner must re-arm that through
 * setHasMoreItems and setLoadMoreTriggered.
 */
package it.ixnenex.tdownloader.archive.files;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.archive.ArchiveGridView;
import it.ixnenex.tdownloader.archive.ArchiveEntry;
import it.ixnenex.tdownloader.archive.CloudArchiveItem;
import it.ixnenex.tdownloader.archive.adapters.holders.ArchiveFilesGridViewHolder;

import java.io.InputStream;
import java.util.List;

import okhttp3.OkHttpClient;

public class ArchiveFilesGridAdapter extends ArchiveFilesAdapter {


	//NEEDED FOR NETWORK STUFF
	protected final RequestManager.ImageModelRequest<GlideUrl> requestManager;

	/**
	 * Receives onItemsChanged when the last row is bound while more items exist; the same object
	 * is also handed to the base adapter as its listener.
	 */
	private ArchiveGridView loadMoreListener;
	/**
	 * Latch set on the first load-more notification so that binding the last row again does not
	 * notify again; it stays true until the owner calls setLoadMoreTriggered(false).
	 */
	private boolean loadMoreTriggered;
	/**
	 * Starts false, so no load-more notification fires until the owner calls
	 * setHasMoreItems(true).
	 */
	private boolean hasMoreItems;


	public ArchiveFilesGridAdapter(Context context, List<CloudArchiveItem> elements,
								   final OkHttpClient client, ArchiveGridView loadMoreListener,
								   boolean isRemote) {
		super(context, elements, loadMoreListener, isRemote);
		// using() replaces Glide's default stream loader with one that opens each GlideUrl through
		// OkHttpStreamFetcher on the shared client.
		requestManager = Glide.with(context)
				.using(new StreamModelLoader<GlideUrl>() {
					@Override
					public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
						// The requested width and height are ignored; the fetcher needs only the
						// client and the URL.
						return new OkHttpStreamFetcher(client, model);
					}
				});
		this.loadMoreListener = loadMoreListener;


	}

	@Override
	protected void bindImageItem(ArchiveEntry item, ArchiveFilesGridViewHolder holder) {

		// With no URL any pending load is cancelled and the view is cleared.
		if (item.getDescription() == null) {
			Glide.clear(holder.ivThumbMultimedia);
			holder.ivThumbMultimedia.setImageDrawable(null);
			return;
		}

		// The header set is empty, so the GlideUrl adds no headers of its own to the request.
		GlideUrl glideUrl = new GlideUrl(item.getDescription(), new LazyHeaders.Builder().build());

		// view type 1 is the grid layout
		if (viewType == 1) {
			DrawableTypeRequest<GlideUrl> requestBuilder = this.requestManager.load(glideUrl);
			// The grid applies only a centre crop, so the thumbnail fills its cell without
			// rounding.
			requestBuilder.bitmapTransform(
					new com.bumptech.glide.load.resource.bitmap.CenterCrop(context));

			requestBuilder.into(holder.ivThumbMultimedia);
		} else {
			DrawableTypeRequest<GlideUrl> requestBuilder = this.requestManager.load(glideUrl);
			requestBuilder.centerCrop();

			// The crop is listed before the rounding so the corners are cut from the already
			// cropped bitmap; 15 is the corner radius and 0 the margin given to
			// RoundedCornersTransformation.
			requestBuilder.bitmapTransform(
					new com.bumptech.glide.load.resource.bitmap.CenterCrop(context), new jp.wasabeef.glide.transformations.RoundedCornersTransformation(context, 15, 0));

			requestBuilder.into(holder.ivThumbMultimedia);
		}
	}

	@Override
	protected void bindVideoItem(ArchiveEntry item, final ArchiveFilesGridViewHolder holder) {

		if (item.getDescription() == null) {

			holder.ivThumbMultimedia.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			holder.ivThumbMultimedia.setImageResource(R.drawable.videos);
		} else {
			// CENTER_INSIDE shows the videos placeholder or error icon at its own size; the
			// listener below switches to CENTER_CROP only once a real thumbnail is ready.
			holder.ivThumbMultimedia.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			GlideUrl glideUrl = new GlideUrl(item.getDescription(), new LazyHeaders.Builder().build());
			if (viewType == 1) {
				DrawableTypeRequest<GlideUrl> requestBuilder = this.requestManager.load(glideUrl);
				// Both callbacks return false, so Glide still puts the result or the error
				// drawable into the view itself; the listener only changes the scale type.
				requestBuilder.listener(
						new RequestListener<GlideUrl, GlideDrawable>() {
							@Override
							public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
								return false;
							}

							@Override
							public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
								holder.ivThumbMultimedia.setScaleType(ImageView.ScaleType.CENTER_CROP);
								return false;
							}
						}
				);
				// A failed load leaves the videos icon, the same drawable shown while loading and
				// when there is no URL.
				requestBuilder.error(R.drawable.videos);

				requestBuilder.placeholder(R.drawable.videos);

				requestBuilder.into(holder.ivThumbMultimedia);
				// The play overlay is shown as soon as the load starts, whether or not it later
				// succeeds.
				holder.ivPlayIcon.setVisibility(View.VISIBLE);
			} else {
				DrawableTypeRequest<GlideUrl> requestBuilder = this.requestManager.load(glideUrl);
				requestBuilder.error(R.drawable.videos);
				requestBuilder.listener(
						new RequestListener<GlideUrl, GlideDrawable>() {
							@Override
							public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
								return false;
							}

							@Override
							public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
								holder.ivThumbMultimedia.setScaleType(ImageView.ScaleType.CENTER_CROP);
								return false;
							}
						}
				);
				requestBuilder.placeholder(R.drawable.videos);
				requestBuilder.bitmapTransform(
						new com.bumptech.glide.load.resource.bitmap.CenterCrop(context), new jp.wasabeef.glide.transformations.RoundedCornersTransformation(context, 15, 0));

				requestBuilder.into(holder.ivThumbMultimedia);
				holder.ivPlayIcon.setVisibility(View.VISIBLE);
			}
		}


	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		super.onBindViewHolder(holder, position);

		// Fires only when the row being bound is the last one (position 19 of 20 items, for
		// example), more items exist and no notification is pending; the latch is set before the
		// call, so any bind that happens during onItemsChanged cannot notify a second time.
		if (!loadMoreTriggered && hasMoreItems && position == getItemCount() - 1) {
			loadMoreTriggered = true;
			loadMoreListener.onItemsChanged();
		}

	}

	/**
	 * Passing false stops further notifications even after the latch is reset.
	 */
	public void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
	}

	/**
	 * Pass false once the requested items have been added, so the next bind of the new last row
	 * can notify again.
	 */
	public void setLoadMoreTriggered(boolean loadMoreTriggered) {
		this.loadMoreTriggered = loadMoreTriggered;
	}
}
