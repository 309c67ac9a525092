/*
 * A clickable menu button with two layouts chosen by type. Type 1 stacks a translucent rounded
 * outline, a filled rounded panel and a centred text label, and any other type shows a single
 * image fetched from a URL. The setters only store colours and the URL. setSize is what draws the
 * bitmaps or sizes the image and starts the download, so it must run after those setters for them
 * to take effect.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevel.android.utils.OISimageDownloader;

public class OISlinearMenuTextButtonView extends RelativeLayout {

	private Context context;
	private ImageView iBack;
	private ImageView iFront;
	private int type;
	private TextView text;
	private int height;
	private int width;

	private int backgroundColor = 0;
	private int labelColor = 0;
	private String imageResourceUrl = null;

	private boolean imageAlreadyDownloaded = false;

	public OISlinearMenuTextButtonView(Context context, String title) {
		// Defaults to type 1, the outlined text-button layout.
		this(context, title, 1);
	}

	public OISlinearMenuTextButtonView(Context context, String title, int type) {
		super(context);
		this.context = context;
		this.type = type;

		if (type == 1) {
			this.iBack = new ImageView(context);
			this.iFront = new ImageView(context);
			this.text = new TextView(context);
			text.setTextSize(13);
			text.setText(title);
			text.setGravity(Gravity.CENTER);
			text.setTextColor(Color.BLACK);
			// Gives the image views and label 1x1 bitmaps and layout until a real size arrives
			// through setSize.
			setSize(1, 1);
			// Child order sets the drawing order: outline at the back, fill over it, label on top.
			addView(iBack);
			addView(iFront);
			addView(text);
		} else {
			this.iFront = new ImageView(context);
			addView(iFront);
		}

		setClickable(true);
	}

	public int getBackgroundColor() {
		return this.backgroundColor;
	}

	public String getImageResourceUrl() {
		return this.imageResourceUrl;
	}

	public int getLabelColor() {
		return this.labelColor;
	}

	@Override
	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	public void setImageResourceUrl(String url) {
		this.imageResourceUrl = url;
	}

	public void setLabelColor(int color) {
		this.labelColor = color;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;

		if (type == 1) {
			// Both bitmaps match the button size. Width and height must be positive or
			// Bitmap.createBitmap throws.
			Bitmap bBack = Bitmap.createBitmap(this.width, this.height,
					Bitmap.Config.ARGB_8888);
			bBack = bBack.copy(bBack.getConfig(), true);
			Canvas cBack = new Canvas(bBack);
			Bitmap bFront = Bitmap.createBitmap(this.width, this.height,
					Bitmap.Config.ARGB_8888);
			bFront = bFront.copy(bFront.getConfig(), true);
			Canvas cFront = new Canvas(bFront);
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setColor(Color.argb(128, 255, 255, 255));
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(4.5f);
			p.setAlpha(128);
			// The outline is inset 5px on every side with corner radius 30. For example, a 100x40
			// button gives the rect (5,5,95,35).
			RectF rect = new RectF(5, 5, this.width - 5, this.height - 5);
			cBack.drawRoundRect(rect, 30, 30, p);
			// A stored colour of 0 counts as unset and falls back to white at alpha 150, so fully
			// transparent black cannot be chosen as a fill.
			p.setColor(this.backgroundColor != 0 ? this.backgroundColor : Color.argb(150, 255, 255, 255));
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			// The fill is inset 7px, sitting 2px inside the outline's rect.
			RectF rectBack = new RectF(7, 7, this.width - 7, this.height - 7);
			cFront.drawRoundRect(rectBack, 30, 30, p);
			this.iBack.setImageBitmap(bBack);
			this.iFront.setImageBitmap(bFront);
			this.text.setLayoutParams(new RelativeLayout.LayoutParams(
					this.width, this.height));

			// A label colour of 0 keeps the black set in the constructor.
			if (this.labelColor != 0) {
				this.text.setTextColor(this.labelColor);
			}
		} else {
			this.iFront.setLayoutParams(new RelativeLayout.LayoutParams(
					this.width, this.height));
			this.iFront.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			// The image download starts at most once per view, on the first setSize after a URL is
			// set. Later URL changes do not reload the image.
			if (this.imageAlreadyDownloaded == false
					&& this.imageResourceUrl != null) {
				new OISimageDownloader(this.iFront).execute(this.imageResourceUrl);
				this.imageAlreadyDownloaded = true;
			}
		}
	}

}
