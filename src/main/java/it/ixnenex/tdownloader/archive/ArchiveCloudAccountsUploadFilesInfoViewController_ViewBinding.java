/*
 * Binds the toolbar, app bar, status bar views and root frame of the upload account picker, on top
 * of the ten views bound by the accounts screen binding. unbind clears these before the parent
 * clears its own. All five lookups are required, so the layout must contain each id or
 * construction throws.
 */
package it.ixnenex.tdownloader.archive;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import it.ixnenex.amerigo.R;

public class ArchiveCloudAccountsUploadFilesInfoViewController_ViewBinding extends ArchiveCloudAccountsInfoViewController_ViewBinding {
  private ArchiveCloudAccountsUploadFilesInfoViewController target;

  public ArchiveCloudAccountsUploadFilesInfoViewController_ViewBinding(
      ArchiveCloudAccountsUploadFilesInfoViewController target, View source) {
    super(target, source);
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.ablToolbar = Utils.findRequiredViewAsType(source, R.id.abl_toolbar, "field 'ablToolbar'", AppBarLayout.class);
    // Looked up as a plain View, so any view type is accepted for this id.
    target.vStatusBar = Utils.findRequiredView(source, R.id.v_status_bar, "field 'vStatusBar'");
    target.rlStatusBar = Utils.findRequiredViewAsType(source, R.id.rl_status_bar, "field 'rlStatusBar'", RelativeLayout.class);
    target.flRootLayout = Utils.findRequiredViewAsType(source, R.id.fl_root_layout, "field 'flRootLayout'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    ArchiveCloudAccountsUploadFilesInfoViewController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.ablToolbar = null;
    target.vStatusBar = null;
    target.rlStatusBar = null;
    target.flRootLayout = null;

    // The parent then clears the ten inherited fields.
    super.unbind();
  }
}
