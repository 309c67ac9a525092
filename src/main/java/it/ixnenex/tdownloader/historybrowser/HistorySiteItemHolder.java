/*
 * Holds the views of one site row in a day's history, inflated from layoutId. The constructor
 * binds the annotated fields at once, so HistorySiteAdapter can set the title, URL and click
 * listeners as soon as the holder exists.
 */
package it.ixnenex.tdownloader.historybrowser;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.ixnenex.amerigo.R;

public class HistorySiteItemHolder extends RecyclerView.ViewHolder {

    public static int layoutId = R.layout.history_site_item_layout;

    @BindView(R.id.iv_web)
    public ImageView ivWeb;
    @BindView(R.id.tv_title)
    public TextView tvTitle;
    @BindView(R.id.tv_url)
    public TextView tvUrl;
    @BindView(R.id.iv_delete)
    public ImageView ivDelete;
    @BindView(R.id.rl_root)
    public RelativeLayout rlRoot;

    public HistorySiteItemHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
