/*
 * Draws the image clipped to a centered circle and, when a ring width is set, strokes a ring of
 * that width just inside the circle's edge. The image can come from a resource, from a bitmap that
 * is scaled when sizes are given, or from a URL that the shared ImageManager loads into this view.
 */
package com.calrolin.bdarenaconnector.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calrolin.bdarenaconnector.ui.images.ImageManager;

/**
 * Round avatar with a colored ring; it can show a URL, a bitmap or a default drawable.
 */
public class BDCircleImageView extends ImageView {

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clipPath = new Path();
	/**
	 * Ring stroke width in pixels; at 0 (the default) onDraw draws no ring.
	 */
	private int ringSize = 0;
	private boolean changeEnabled = false;

	public BDCircleImageView(Context context) {
		super(context);
		init();
	}

	public BDCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(Color.WHITE);
		// Center-crop makes the picture cover the whole view before the circle clip, so a
		// non-square picture leaves no empty gaps inside the circle.
		setScaleType(ScaleType.CENTER_CROP);
	}

	public void setCircleColor(int color) {
		ringPaint.setColor(color);
		invalidate();
	}

	public void setRingSize(int size) {
		ringSize = size;
		// The stroke width follows ringSize, and onDraw uses ringSize to pull the ring inward by
		// half a stroke.
		ringPaint.setStrokeWidth(size);
		invalidate();
	}

	/** Lets the user tap the avatar to change it */
	public void enableChange() {
		changeEnabled = true;
		// setClickable only lets the view take taps; what a tap does depends on the click listener
		// the caller sets.
		setClickable(true);
	}

	public boolean isChangeEnabled() {
		return changeEnabled;
	}

	public void setDefaultImage(int resourceId) {
		setImageResource(resourceId);
	}

	public void setImageFromPath(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return;
		}
		// If width or height is not positive, the bitmap keeps its own size; otherwise a filtered
		// copy is made at exactly width x height, so a 400x300 bitmap at 96x96 becomes square.
		setImageBitmap(width > 0 && height > 0 ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap);
	}

	public void setImageUrl(String url, int width, int height) {
		// Does nothing for an empty URL, or before ImageManager.createImageManager has run, since
		// getInstance returns null until then.
		if (url == null || url.length() == 0 || ImageManager.getInstance() == null) {
			return;
		}
		ImageManager.getInstance().loadImage(url, this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius comes from the shorter side, so a 200x120 view gets a centered circle of
		// radius 60; the ring is drawn at radius - ringSize/2 so its whole stroke stays inside
		// that circle.
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		clipPath.reset();
		clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
		// save/restore limits the circle clip to what super.onDraw paints, and the ring is drawn
		// on the restored canvas.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
		if (ringSize > 0) {
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - ringSize / 2f, ringPaint);
		}
	}
}
