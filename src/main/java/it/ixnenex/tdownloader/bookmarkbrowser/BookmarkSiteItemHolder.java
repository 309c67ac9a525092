/*
 * Holds the views of one bookmark row (icon, title, address, edit, delete and root), looked up by
 * ID once when the holder is built.
 */
package it.ixnenex.tdownloader.bookmarkbrowser;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.ixnenex.amerigo.R;

public class BookmarkSiteItemHolder extends RecyclerView.ViewHolder {

        /**
         * Row layout that contains every ID bound below.
         */
        public static int layoutId = R.layout.bookmark_element_layout;

        @BindView(R.id.iv_site)
        public ImageView ivSite;
        @BindView(R.id.tv_title_bookmark)
        public TextView tvTitleBookmark;
        @BindView(R.id.tv_url_bookmark)
        public TextView tvUrlBookmark;
        @BindView(R.id.iv_edit)
        public ImageView ivEdit;
        @BindView(R.id.iv_delete)
        public ImageView ivDelete;
        @BindView(R.id.rl_root)
        public RelativeLayout rlRoot;

        public BookmarkSiteItemHolder(View itemView) {
                super(itemView);
                // Binding in the constructor sets each view field before the holder is returned to
                // its caller.
                ButterKnife.bind(this, itemView);
        }


}
