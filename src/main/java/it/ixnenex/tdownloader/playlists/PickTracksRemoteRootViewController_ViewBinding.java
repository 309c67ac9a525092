/*
 * Binds the six view fields of PickTracksRemoteRootViewController, including its toolbar and the
 * container that hosts the child folder router, to their views in an inflated layout. unbind
 * clears them again. The base binding handles the inherited fields before and after this class's
 * own.
 */
package it.ixnenex.tdownloader.playlists;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.appbar.AppBarLayout;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class PickTracksRemoteRootViewController_ViewBinding extends BaseController_ViewBinding {

    private PickTracksRemoteRootViewController target;

    public PickTracksRemoteRootViewController_ViewBinding(PickTracksRemoteRootViewController target, View source) {
        super(target,source);

        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.ablToolbar = Utils.findRequiredViewAsType(source, R.id.abl_toolbar, "field 'ablToolbar'", AppBarLayout.class);
        // vStatusBar is a plain View, so it is looked up without a type check.
        target.vStatusBar = Utils.findRequiredView(source, R.id.v_status_bar, "field 'vStatusBar'");
        target.rlStatusBar = Utils.findRequiredViewAsType(source, R.id.rl_status_bar, "field 'rlStatusBar'", RelativeLayout.class);
        target.rlRouterFolderContainer = Utils.findRequiredViewAsType(source, R.id.rl_router_folder_container, "field 'rlRouterFolderContainer'", RelativeLayout.class);
        target.bottomsheet = Utils.findRequiredViewAsType(source, R.id.bottomsheet, "field 'bottomsheet'", BottomSheetLayout.class);
    }

    @Override
    public void unbind() {
        PickTracksRemoteRootViewController target = this.target;

        // Unbinding twice throws, because the first call already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        // Clearing these fields leaves the controller holding no views of a destroyed layout.
        target.toolbar = null;
        target.ablToolbar = null;
        target.vStatusBar = null;
        target.rlStatusBar = null;
        target.rlRouterFolderContainer = null;
        target.bottomsheet = null;

        super.unbind();
    }

}
