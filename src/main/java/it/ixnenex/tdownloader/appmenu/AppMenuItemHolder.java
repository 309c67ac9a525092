/*
 * Holds the icon, title and root views of one app menu row, bound by ButterKnife from the ids in
 * app_menu_item_layout when the holder is built.
 */
package it.ixnenex.tdownloader.appmenu;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.ixnenex.amerigo.R;

public class AppMenuItemHolder extends RecyclerView.ViewHolder {

    /**
     * AppMenuAdapter.onCreateViewHolder inflates each row from this layout.
     */
    public static int layoutResource = R.layout.app_menu_item_layout;

    @BindView(R.id.iv_menu_item)
    public ImageView ivMenuItem;

    @BindView(R.id.tv_menu_item_title)
    public TextView tvMenuItemTitle;

    @BindView(R.id.rl_root)
    public RelativeLayout rlRoot;

    public AppMenuItemHolder(View itemView) {
        super(itemView);

        ButterKnife.bind(this, itemView);
    }

}
