/*
 * Assigns the five view fields of BookMarkListViewController from the inflated layout by resource
 * ID, after calling super with the same controller and view. unbind clears those fields again and
 * then unbinds the parent.
 */
package it.ixnenex.tdownloader.bookmarkbrowser;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class BookMarkListViewController_ViewBinding extends BaseController_ViewBinding {
        private BookMarkListViewController controller;

        public BookMarkListViewController_ViewBinding(BookMarkListViewController controller, View source) {
                super(controller, source);
                this.controller = controller;

                // Every lookup is required and typed, so a missing ID or a view of the wrong class
                // throws with the quoted field name in the message.
                controller.ivCloseBookmark = Utils.findRequiredViewAsType(source, R.id.iv_close_bookmark, "field 'ivCloseBookmark'", ImageView.class);
                controller.rlToolbar = Utils.findRequiredViewAsType(source, R.id.rl_toolbar, "field 'rlToolbar'", RelativeLayout.class);
                controller.rvBookmark = Utils.findRequiredViewAsType(source, R.id.rv_bookmark, "field 'rvBookmark'", RecyclerView.class);
                controller.tvNoBookmark = Utils.findRequiredViewAsType(source, R.id.tv_no_bookmark, "field 'tvNoBookmark'", TextView.class);
                controller.rlRoot = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rlRoot'", RelativeLayout.class);
        }

        @Override
        public void unbind() {
                BookMarkListViewController target = this.controller;
                // A second unbind throws, since controller is set to null just below.
                if (target == null) throw new IllegalStateException("Bindings already cleared.");
                this.controller = null;

                // The fields are cleared before super.unbind runs; the controller must not read
                // them afterwards.
                target.ivCloseBookmark = null;
                target.rlToolbar = null;
                target.rvBookmark = null;
                target.tvNoBookmark = null;
                target.rlRoot = null;

                super.unbind();
        }
}
