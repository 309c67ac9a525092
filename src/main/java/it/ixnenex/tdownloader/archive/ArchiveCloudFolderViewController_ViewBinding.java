/*
 * Binds the folder-browsing screen's views into its controller, running the base binding first;
 * unbind clears every field before the base unbind. Only the file list is required. Every other
 * view is looked up optionally, so one controller can be bound to layouts that leave out the
 * toolbar, search bar, bottom sheet or floating button, and the controller must expect those
 * fields to be null.
 */
package it.ixnenex.tdownloader.archive;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.internal.Utils;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.appbar.AppBarLayout;
import com.pnikosis.materialishprogress.ProgressWheel;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class ArchiveCloudFolderViewController_ViewBinding extends BaseController_ViewBinding {
  private ArchiveCloudFolderViewController target;

  public ArchiveCloudFolderViewController_ViewBinding(ArchiveCloudFolderViewController target,
      View source) {
    super(target, source);
    this.target = target;

    // Optional lookups return null when the id is missing, but still throw when a view with that
    // id has a different type.
    target.pwLoadMoreElements = Utils.findOptionalViewAsType(source, R.id.pw_load_more_elements, "field 'pwLoadMoreElements'", ProgressWheel.class);
    target.bottomsheet = Utils.findOptionalViewAsType(source, R.id.bottomsheet, "field 'bottomsheet'", BottomSheetLayout.class);
    target.toolbar = Utils.findOptionalViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.ablToolbar = Utils.findOptionalViewAsType(source, R.id.abl_toolbar, "field 'ablToolbar'", AppBarLayout.class);
    // Plain findViewById returns null when the view is absent and does no type check, unlike the
    // neighbouring lookups.
    target.vStatusBar = source.findViewById(R.id.v_status_bar);
    target.rlStatusBar = Utils.findOptionalViewAsType(source, R.id.rl_status_bar, "field 'rlStatusBar'", RelativeLayout.class);
    // The only required view; a layout without this id makes construction throw.
    target.rvArchiveFiles = Utils.findRequiredViewAsType(source, R.id.rv_archive_files, "field 'rvArchiveFiles'", RecyclerView.class);
    target.tabShadow = Utils.findOptionalViewAsType(source, R.id.tab_shadow, "field 'tabShadow'", ImageView.class);
    target.fab = Utils.findOptionalViewAsType(source, R.id.fab, "field 'fab'", FloatingActionButton.class);
    target.swArchiveFiles = Utils.findOptionalViewAsType(source, R.id.sw_archive_files, "field 'swArchiveFiles'", SwipeRefreshLayout.class);
    target.searchtoolbar = Utils.findOptionalViewAsType(source, R.id.searchtoolbar, "field 'searchtoolbar'", Toolbar.class);
    target.llAdvancedSearch = Utils.findOptionalViewAsType(source, R.id.ll_advanced_search, "field 'llAdvancedSearch'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    ArchiveCloudFolderViewController target = this.target;
    // Guards against a second unbind, since the target field is nulled just below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pwLoadMoreElements = null;
    target.bottomsheet = null;
    target.toolbar = null;
    target.ablToolbar = null;
    target.vStatusBar = null;
    target.rlStatusBar = null;
    target.rvArchiveFiles = null;
    target.tabShadow = null;
    target.fab = null;
    target.swArchiveFiles = null;
    target.searchtoolbar = null;
    target.llAdvancedSearch = null;

    super.unbind();
  }
}
