/*
 * Binds the six views of the picker frame into the controller's fields after the views bound by
 * BaseController_ViewBinding: toolbar, app bar, status bar view and its container, child-router
 * container and tab shadow. The constructor throws if any id is missing. unbind nulls these fields
 * and then lets the base class release its own, and calling unbind a second time throws
 * IllegalStateException.
 */
package it.ixnenex.tdownloader.archive;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class ArchiveSelectFolderCloudForActionViewController_ViewBinding extends BaseController_ViewBinding
{
    private ArchiveSelectFolderCloudForActionViewController target;

    public ArchiveSelectFolderCloudForActionViewController_ViewBinding(ArchiveSelectFolderCloudForActionViewController target, View source)
    {
        super(target, source);

        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.ablToolbar = Utils.findRequiredViewAsType(source, R.id.abl_toolbar, "field 'ablToolbar'", AppBarLayout.class);
        // vStatusBar is bound as a plain View, so no type check is made for it.
        target.vStatusBar = Utils.findRequiredView(source, R.id.v_status_bar, "field 'vStatusBar'");
        target.rlStatusBar = Utils.findRequiredViewAsType(source, R.id.rl_status_bar, "field 'rlStatusBar'", RelativeLayout.class);
        target.flRootContainer = Utils.findRequiredViewAsType(source, R.id.fl_root_container, "field 'flRootContainer'", FrameLayout.class);
        target.tabShadow = Utils.findRequiredViewAsType(source, R.id.tab_shadow, "field 'tabShadow'", ImageView.class);
    }

    @Override
    public void unbind()
    {
        ArchiveSelectFolderCloudForActionViewController target = this.target;
        if(target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.ablToolbar = null;
        target.vStatusBar = null;
        target.rlStatusBar = null;
        target.flRootContainer = null;
        target.tabShadow = null;

        super.unbind();
    }
}
