/*
 * Looks up ten views by id in the inflated layout of the cloud accounts screen and stores them in
 * the controller's fields, after the base binding has done its own lookups. unbind nulls the same
 * fields and then hands over to the base unbind. Each lookup goes through ButterKnife's
 * required-view helper, which throws when the id is absent from the layout or the view has another
 * type, so every layout used with this binding must contain all ten ids.
 */
package it.ixnenex.tdownloader.archive;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.bvapp.arcmenulibrary.ArcMenu;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class ArchiveCloudAccountsInfoViewController_ViewBinding extends BaseController_ViewBinding {
  /**
   * Kept so that unbind can reach the controller; unbind sets it to null, which also marks the
   * binding as already cleared.
   */
  private ArchiveCloudAccountsInfoViewController target;

  public ArchiveCloudAccountsInfoViewController_ViewBinding(ArchiveCloudAccountsInfoViewController target, View source) {
    super(target, source);
    this.target = target;

    target.rvAccounts = Utils.findRequiredViewAsType(source, R.id.rv_accounts, "field 'rvAccounts'", RecyclerView.class);
    target.arcMenu = Utils.findRequiredViewAsType(source, R.id.arcMenu, "field 'arcMenu'", ArcMenu.class);
    target.ivNoCloud = Utils.findRequiredViewAsType(source, R.id.iv_no_cloud, "field 'ivNoCloud'", ImageView.class);
    target.tvNoCloudTitle = Utils.findRequiredViewAsType(source, R.id.tv_no_cloud_title, "field 'tvNoCloudTitle'", TextView.class);
    target.tvNoCloudSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_no_cloud_subtitle, "field 'tvNoCloudSubtitle'", TextView.class);
    target.rlNoCloud = Utils.findRequiredViewAsType(source, R.id.rl_no_cloud, "field 'rlNoCloud'", RelativeLayout.class);
    target.fabGdrive = Utils.findRequiredViewAsType(source, R.id.fab_gdrive, "field 'fabGdrive'", FloatingActionButton.class);
    target.fabDropbox = Utils.findRequiredViewAsType(source, R.id.fab_dropbox, "field 'fabDropbox'", FloatingActionButton.class);
    target.fabOnedrive = Utils.findRequiredViewAsType(source, R.id.fab_onedrive, "field 'fabOnedrive'", FloatingActionButton.class);
    target.fabAddCloud = Utils.findRequiredViewAsType(source, R.id.fab_add_cloud, "field 'fabAddCloud'", FloatingActionMenu.class);
  }

  @Override
  public void unbind() {
    ArchiveCloudAccountsInfoViewController target = this.target;
    // A second unbind finds the field already null and fails here rather than running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvAccounts = null;
    target.arcMenu = null;
    target.ivNoCloud = null;
    target.tvNoCloudTitle = null;
    target.tvNoCloudSubtitle = null;
    target.rlNoCloud = null;
    target.fabGdrive = null;
    target.fabDropbox = null;
    target.fabOnedrive = null;
    target.fabAddCloud = null;

    // Called last, so this binding's fields are cleared before the base fields, the reverse of the
    // constructor, where super binds first.
    super.unbind();
  }
}
