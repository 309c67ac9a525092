/*
 * Fills the six public view fields of a BookmarkSiteItemHolder by resource ID and clears them on
 * unbind. Unlike the controller bindings, it has no parent binding to call.
 */
package it.ixnenex.tdownloader.bookmarkbrowser;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;

public class BookmarkSiteItemHolder_ViewBinding implements Unbinder {
        private BookmarkSiteItemHolder holder;

        public BookmarkSiteItemHolder_ViewBinding(BookmarkSiteItemHolder holder, View source) {
                this.holder = holder;

                // Each lookup is required and typed; a missing ID or a different view class
                // throws, naming the field in the message.
                holder.ivSite = Utils.findRequiredViewAsType(source, R.id.iv_site, "field 'ivSite'", ImageView.class);
                holder.tvTitleBookmark = Utils.findRequiredViewAsType(source, R.id.tv_title_bookmark, "field 'tvTitleBookmark'", TextView.class);
                holder.tvUrlBookmark = Utils.findRequiredViewAsType(source, R.id.tv_url_bookmark, "field 'tvUrlBookmark'", TextView.class);
                holder.ivEdit = Utils.findRequiredViewAsType(source, R.id.iv_edit, "field 'ivEdit'", ImageView.class);
                holder.ivDelete = Utils.findRequiredViewAsType(source, R.id.iv_delete, "field 'ivDelete'", ImageView.class);
                holder.rlRoot = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rlRoot'", RelativeLayout.class);
        }

        @Override
        public void unbind() {
                BookmarkSiteItemHolder target = this.holder;
                // A second unbind throws, because holder is nulled right after this check.
                if (target == null) throw new IllegalStateException("Bindings already cleared.");
                this.holder = null;

                // After this, every view field of the holder is null.
                target.ivSite = null;
                target.tvTitleBookmark = null;
                target.tvUrlBookmark = null;
                target.ivEdit = null;
                target.ivDelete = null;
                target.rlRoot = null;
        }
}
