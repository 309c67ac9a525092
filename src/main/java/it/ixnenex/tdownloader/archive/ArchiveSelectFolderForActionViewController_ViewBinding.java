/*
 * Binds the controller's six view fields to views looked up by id in the inflated layout, after
 * the base binding has done its own part. unbind releases them in the reverse order of that setup.
 */
package it.ixnenex.tdownloader.archive;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class ArchiveSelectFolderForActionViewController_ViewBinding extends BaseController_ViewBinding {
    private ArchiveSelectFolderForActionViewController target;

    @UiThread
    public ArchiveSelectFolderForActionViewController_ViewBinding(ArchiveSelectFolderForActionViewController target,
            View source) {
        super(target, source);

        this.target = target;

        // Each lookup throws if the id is missing or the view has the wrong type, naming the
        // quoted field in the message.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.ablToolbar = Utils.findRequiredViewAsType(source, R.id.abl_toolbar, "field 'ablToolbar'",
                AppBarLayout.class);
        target.vStatusBar = Utils.findRequiredView(source, R.id.v_status_bar, "field 'vStatusBar'");
        target.rlStatusBar = Utils.findRequiredViewAsType(source, R.id.rl_status_bar, "field 'rlStatusBar'",
                RelativeLayout.class);
        target.flRootContainer = Utils.findRequiredViewAsType(source, R.id.fl_root_container, "field " +
                "'flRootContainer'", FrameLayout.class);
        target.tabShadow = Utils.findRequiredViewAsType(source, R.id.tab_shadow, "field 'tabShadow'",
                ImageView.class);
    }

    @Override
    public void unbind() {
        ArchiveSelectFolderForActionViewController target = this.target;
        // A second unbind throws, because the first one clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target before the fields makes any later unbind call fail at the check above.
        this.target = null;

        target.toolbar = null;
        target.ablToolbar = null;
        target.vStatusBar = null;
        target.rlStatusBar = null;
        target.flRootContainer = null;
        target.tabShadow = null;

        // The base binding is released only after this class has nulled its own fields.
        super.unbind();
    }
}
