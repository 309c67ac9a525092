/*
 * Binds archive rows whose thumbnails come from a string path or URL in each entry's description,
 * loaded with Glide's default loader rather than a dedicated HTTP client. Images are
 * centre-cropped in the grid layout and fitted whole otherwise. A video without a thumbnail gets
 * the videos icon; otherwise the thumbnail loads under a play overlay, and if loading fails the
 * overlay itself turns into the videos icon, so the row still reads as a video.
 */
package it.ixnenex.tdownloader.archive.files;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.archive.ArchiveEntry;
import it.ixnenex.tdownloader.archive.FileArchiveItem;
import it.ixnenex.tdownloader.archive.adapters.holders.ArchiveFilesGridViewHolder;

import java.util.List;

public class ArchiveFilesThumbnailAdapter extends ArchiveFilesAdapter {

	public ArchiveFilesThumbnailAdapter(Context context, List<FileArchiveItem> elements, ItemActionListener listener, boolean isRemote) {
		super(context, elements, listener, isRemote);

	}

	@Override
	protected void bindImageItem(ArchiveEntry item, ArchiveFilesGridViewHolder holder) {


		// view type 1 is the grid layout
		if (viewType == 1) {
			// Each bind builds a fresh request from Glide.with(context); no builder is kept
			// between rows.
			DrawableTypeRequest<String> requestBuilder = Glide.with(context).load(item.getDescription());
			requestBuilder.centerCrop();

			requestBuilder.into(holder.ivThumbMultimedia);
		} else {

			DrawableTypeRequest<String> requestBuilder = Glide.with(context).load(item.getDescription());
			// fitCenter shows the whole image inside the view, leaving empty bands when its aspect
			// ratio differs from the view's.
			requestBuilder.fitCenter();
			requestBuilder.into(holder.ivThumbMultimedia);
		}
	}

	@Override
	protected void bindVideoItem(ArchiveEntry item, final ArchiveFilesGridViewHolder holder) {

		if (viewType == 1) {

			// Logs the raw description of every video row bound in the grid layout, including null
			// ones.
			Log.d("archive", "thumb: " + item.getDescription());
			// Unlike the network adapter, an empty string also counts as missing, so it never
			// reaches Glide.
			if (item.getDescription() == null || item.getDescription().isEmpty()) {

				holder.ivThumbMultimedia.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				holder.ivThumbMultimedia.setImageResource(R.drawable.videos);
			} else {

				// The crop scale type is set before loading; the play icon resource is reset on
				// every bind because onException below may have replaced it on this recycled
				// holder.
				holder.ivThumbMultimedia.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.ivPlayIcon.setImageResource(R.drawable.ic_play_circle_fill_48dp);
				DrawableTypeRequest<String> requestBuilder = Glide.with(context).load(item.getDescription());
				// onException swaps the overlay to the videos icon and shows it; returning false
				// from both callbacks leaves Glide's own handling of the target as it is.
				requestBuilder.listener(
						new RequestListener<String, GlideDrawable>() {
							@Override
							public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
								holder.ivPlayIcon.setImageResource(R.drawable.videos);
								holder.ivPlayIcon.setVisibility(View.VISIBLE);
								return false;
							}

							@Override
							public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

								return false;
							}
						}
				);
				requestBuilder.into(holder.ivThumbMultimedia);
				// The overlay is made visible right away; the listener only changes its image.
				holder.ivPlayIcon.setVisibility(View.VISIBLE);
			}
		} else {
			if (item.getDescription() == null || item.getDescription().isEmpty()) {

				holder.ivThumbMultimedia.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				holder.ivThumbMultimedia.setImageResource(R.drawable.videos);
			} else {
				holder.ivThumbMultimedia.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.ivPlayIcon.setImageResource(R.drawable.ic_play_circle_fill_48dp);
				DrawableTypeRequest<String> requestBuilder = Glide.with(context).load(item.getDescription());
				requestBuilder.listener(

						new RequestListener<String, GlideDrawable>() {
							@Override
							public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
								holder.ivPlayIcon.setImageResource(R.drawable.videos);
								holder.ivPlayIcon.setVisibility(View.VISIBLE);
								return false;
							}

							@Override
							public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

								return false;
							}
						}
				);

				// The list layout adds rounded corners (radius 15, margin 0) after a centre crop,
				// whereas the grid branch sets no transformation and relies on the view's
				// CENTER_CROP scale type.
				requestBuilder.bitmapTransform(
						new com.bumptech.glide.load.resource.bitmap.CenterCrop(context), new jp.wasabeef.glide.transformations.RoundedCornersTransformation(context, 15, 0));
				requestBuilder.into(holder.ivThumbMultimedia);
				holder.ivPlayIcon.setVisibility(View.VISIBLE);
			}
		}

	}

}
