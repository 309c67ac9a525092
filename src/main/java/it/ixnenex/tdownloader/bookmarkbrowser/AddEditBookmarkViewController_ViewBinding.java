/*
 * Assigns each view field of AddEditBookmarkViewController from the inflated layout by resource
 * ID, and clears the fields again on unbind. super is called first with the same controller and
 * view, and every lookup is required, so the constructor needs the full layout already inflated.
 */
package it.ixnenex.tdownloader.bookmarkbrowser;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class AddEditBookmarkViewController_ViewBinding extends BaseController_ViewBinding {
        private AddEditBookmarkViewController controller;

        public AddEditBookmarkViewController_ViewBinding(AddEditBookmarkViewController controller, View source) {
                super(controller, source);
                this.controller = controller;

                // Each lookup is required and typed. A missing ID or a view of another class makes
                // it throw with the quoted field name in the message, rather than leaving the
                // field null.
                controller.ivCancelAdd = Utils.findRequiredViewAsType(source, R.id.iv_cancel_add, "field 'ivCancelAdd'", ImageView.class);
                controller.tvSaveBookmark = Utils.findRequiredViewAsType(source, R.id.tv_save_bookmark, "field 'tvSaveBookmark'", TextView.class);
                controller.rlToolbar = Utils.findRequiredViewAsType(source, R.id.rl_toolbar, "field 'rlToolbar'", RelativeLayout.class);
                controller.etTitleSite = Utils.findRequiredViewAsType(source, R.id.et_title_site, "field 'etTitleSite'", EditText.class);
                controller.tiTitle = Utils.findRequiredViewAsType(source, R.id.ti_title, "field 'tiTitle'", TextInputLayout.class);
                controller.etUrlSite = Utils.findRequiredViewAsType(source, R.id.et_url_site, "field 'etUrlSite'", EditText.class);
                controller.tiUrl = Utils.findRequiredViewAsType(source, R.id.ti_url, "field 'tiUrl'", TextInputLayout.class);
                controller.rlInsertData = Utils.findRequiredViewAsType(source, R.id.rl_insert_data, "field 'rlInsertData'", LinearLayout.class);
                controller.btnDeleteBookmark = Utils.findRequiredViewAsType(source, R.id.btn_delete_bookmark, "field 'btnDeleteBookmark'", Button.class);
                // vDivider is a plain View, so it is fetched without a type cast.
                controller.vDivider = Utils.findRequiredView(source, R.id.v_divider, "field 'vDivider'");
                controller.rlRoot = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rlRoot'", RelativeLayout.class);
                controller.tvTitleAction = Utils.findRequiredViewAsType(source, R.id.tv_title_action, "field 'tvTitleAction'", TextView.class);
        }

        @Override
        public void unbind() {
                AddEditBookmarkViewController target = this.controller;
                // Calling unbind twice throws, because controller is nulled just below and a
                // second call hits this check.
                if (target == null) throw new IllegalStateException("Bindings already cleared.");
                this.controller = null;

                // After this the controller's view fields are null, so code that reads them must
                // not run after unbind.
                target.ivCancelAdd = null;
                target.tvSaveBookmark = null;
                target.rlToolbar = null;
                target.etTitleSite = null;
                target.tiTitle = null;
                target.etUrlSite = null;
                target.tiUrl = null;
                target.rlInsertData = null;
                target.btnDeleteBookmark = null;
                target.vDivider = null;
                target.rlRoot = null;
                target.tvTitleAction = null;

                // The parent is unbound last, after this class's own fields are cleared.
                super.unbind();
        }
}
