/*
 * A horizontal, full-width menu row with an icon and a text label taken from resources; each
 * constructor sets layout params and then calls populate, which inflates the row layout into this
 * view and fills it through the ViewHolder. The icon is tinted only when a tint color resource is
 * given. idItem is stored for callers to tell rows apart.
 */
package it.ixnenex.tdownloader.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.ixnenex.amerigo.R;

public class BottomSheetsMenuItem extends LinearLayout {

	Context context;
	/**
	 * tintColor holds a color resource id, not a color; it stays 0 when the four-argument
	 * constructor is used.
	 */
	private int idItem, tintColor;
	private LinearLayout layout;

	public BottomSheetsMenuItem(Context context, int icon, int desc, int idItem) {
		super(context);
		this.context = context;
		this.idItem = idItem;
		setOrientation(HORIZONTAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		populate(icon, desc);
	}

	/**
	 * Same as the other constructor, but tintColor must be assigned before populate runs, since
	 * populate reads it.
	 */
	public BottomSheetsMenuItem(Context context, int icon, int desc, int idItem, int tintColor) {
		super(context);
		this.context = context;
		this.idItem = idItem;
		this.tintColor = tintColor;
		setOrientation(HORIZONTAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		populate(icon, desc);
	}

	private void populate(int icon, int desc) {

		// With attachToRoot true, inflate returns the root, which is this view itself, so the cast
		// to LinearLayout holds.
		layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.bottom_sheets_menu_item_layout, this, true);
		ViewHolder viewHolder = new ViewHolder(layout);
		viewHolder.ivMenuItem.setImageResource(icon);
		viewHolder.tvMenuItem.setText(desc);
		// Zero means no tint was given; the resource id is resolved to a color only here.
		if (tintColor > 0)
			viewHolder.ivMenuItem.setColorFilter(ContextCompat.getColor(context, tintColor));

		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * Returns the id passed to the constructor, unchanged.
	 */
	public int getIdItem() {
		return idItem;
	}

    static class ViewHolder {

        @BindView(R.id.iv_menu_item) ImageView ivMenuItem;
        @BindView(R.id.tv_menu_item) TextView tvMenuItem;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

}
