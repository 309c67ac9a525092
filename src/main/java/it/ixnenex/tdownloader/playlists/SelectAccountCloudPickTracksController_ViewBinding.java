/*
 * Binds the status-bar, toolbar, bottom-sheet, account-list, empty-state and floating-button views
 * of SelectAccountCloudPickTracksController to its fields after the layout is inflated, and clears
 * them again on unbind. The constructor hands the target and root view to
 * BaseController_ViewBinding before filling its own fields. unbind clears its own fields and then
 * delegates to the base. A null target field marks a binding that has already been cleared.
 */
package it.ixnenex.tdownloader.playlists;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.AppBarLayout;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

/**
 * Fills the controller's view fields from the inflated layout by resource id. unbind() nulls the same
 * fields again, so any field added here must also be cleared there.
 */
public class SelectAccountCloudPickTracksController_ViewBinding extends BaseController_ViewBinding {

    /**
     * Holds the controller only between construction and unbind; it is null afterwards, which is
     * how unbind detects a second call.
     */
    private SelectAccountCloudPickTracksController target;

    public SelectAccountCloudPickTracksController_ViewBinding(SelectAccountCloudPickTracksController target, View source) {
        // The base binding runs first, with the same target and root view.
        super(target, source);
        this.target = target;
        // A missing id throws at bind time, with the quoted field description in the message,
        // instead of leaving the field null.
        target.vStatusBar = Utils.findRequiredView(source, R.id.v_status_bar, "field 'vStatusBar'");
        // The AsType variants also cast the view they find, so a view of another class under this
        // id fails here at bind time.
        target.rlStatusBar = Utils.findRequiredViewAsType(source, R.id.rl_status_bar, "field 'rlStatusBar'",
                RelativeLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.ablToolbar = Utils.findRequiredViewAsType(source, R.id.abl_toolbar, "field 'ablToolbar'",
                AppBarLayout.class);
        target.bottomsheet = Utils.findRequiredViewAsType(source, R.id.bottomsheet, "field 'bottomsheet'",
                BottomSheetLayout.class);
        target.rvCloudAccounts = Utils.findRequiredViewAsType(source, R.id.rv_cloud_accounts, "field 'rvCloudAccounts'",
                RecyclerView.class);
        target.ivNoCloud = Utils.findRequiredViewAsType(source, R.id.iv_no_cloud, "field 'ivNoCloud'",
                ImageView.class);
        target.tvNoCloudTitle = Utils.findRequiredViewAsType(source, R.id.tv_no_cloud_title, "field 'tvNoCloudTitle'",
                TextView.class);
        target.tvNoCloudSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_no_cloud_subtitle, "field 'tvNoCloudSubtitle'",
                TextView.class);
        target.rlNoCloud = Utils.findRequiredViewAsType(source, R.id.rl_no_cloud, "field 'rlNoCloud'",
                RelativeLayout.class);
        target.fabGdrive = Utils.findRequiredViewAsType(source, R.id.fab_gdrive, "field 'fabGdrive'",
                FloatingActionButton.class);
        target.fabDropbox = Utils.findRequiredViewAsType(source, R.id.fab_dropbox, "field 'fabDropbox'",
                FloatingActionButton.class);
        target.fabOnedrive = Utils.findRequiredViewAsType(source, R.id.fab_onedrive, "field 'fabOnedrive'",
                FloatingActionButton.class);
        target.fabAddCloud = Utils.findRequiredViewAsType(source, R.id.fab_add_cloud, "field 'fabAddCloud'",
                FloatingActionMenu.class);
    }

  @Override
  public void unbind() {
    SelectAccountCloudPickTracksController target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the binding no longer refers to the controller.
    this.target = null;

    target.vStatusBar = null;
    target.rlStatusBar = null;
    target.toolbar = null;
    target.ablToolbar = null;
    target.bottomsheet = null;
    target.rvCloudAccounts = null;
    target.ivNoCloud = null;
    target.tvNoCloudTitle = null;
    target.tvNoCloudSubtitle = null;
    target.rlNoCloud = null;
    target.fabGdrive = null;
    target.fabDropbox = null;
    target.fabOnedrive = null;
    target.fabAddCloud = null;

    // This class's fields are cleared before the superclass unbind() runs.
    super.unbind();
  }
}
