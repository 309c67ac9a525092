/*
 * Binds the inner folder screen by first running the root files binding for the file list,
 * floating button and swipe refresh layout. It then adds the toolbar, status bar, shadow, bottom
 * sheet and search views, all looked up optionally. unbind nulls these eight fields and then lets
 * the parent clear its three.
 */
package it.ixnenex.tdownloader.archive;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.appbar.AppBarLayout;

import it.ixnenex.amerigo.R;

public class ArchiveInnerFolderViewController_ViewBinding extends ArchiveRootFilesViewController_ViewBinding {
  private ArchiveInnerFolderViewController target;

  public ArchiveInnerFolderViewController_ViewBinding(ArchiveInnerFolderViewController target,
      View source) {
    // The parent binding requires the file list, so a layout without it fails here, before any of
    // the views below are looked up.
    super(target, source);
    this.target = target;

    target.toolbar = Utils.findOptionalViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.ablToolbar = Utils.findOptionalViewAsType(source, R.id.abl_toolbar, "field 'ablToolbar'", AppBarLayout.class);
    // Untyped lookup; null when the layout has no status bar view.
    target.vStatusBar = source.findViewById(R.id.v_status_bar);
    target.rlStatusBar = Utils.findOptionalViewAsType(source, R.id.rl_status_bar, "field 'rlStatusBar'", RelativeLayout.class);
    target.tabShadow = Utils.findOptionalViewAsType(source, R.id.tab_shadow, "field 'tabShadow'", ImageView.class);
    target.bottomsheet = Utils.findOptionalViewAsType(source, R.id.bottomsheet, "field 'bottomsheet'", BottomSheetLayout.class);
    target.searchtoolbar = Utils.findOptionalViewAsType(source, R.id.searchtoolbar, "field 'searchtoolbar'", Toolbar.class);
    target.llAdvancedSearch = Utils.findOptionalViewAsType(source, R.id.ll_advanced_search, "field 'llAdvancedSearch'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    ArchiveInnerFolderViewController target = this.target;
    // A second unbind throws; the target field doubles as the bound flag.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.ablToolbar = null;
    target.vStatusBar = null;
    target.rlStatusBar = null;
    target.tabShadow = null;
    target.bottomsheet = null;
    target.searchtoolbar = null;
    target.llAdvancedSearch = null;

    super.unbind();
  }
}
