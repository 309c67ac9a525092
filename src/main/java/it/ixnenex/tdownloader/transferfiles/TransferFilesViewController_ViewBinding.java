/*
 * Assigns the seven view fields of the tabbed transfer screen from the inflated layout, on top of
 * the fields the base binding assigns, and sets them back to null on unbind. Every lookup is
 * required: a missing id, or a view of another type, raises an exception that names the field.
 */
package it.ixnenex.tdownloader.transferfiles;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseMasterSectionMenuViewController_ViewBinding;

public class TransferFilesViewController_ViewBinding extends BaseMasterSectionMenuViewController_ViewBinding {
  private TransferFilesViewController target;

  public TransferFilesViewController_ViewBinding(TransferFilesViewController target, View source) {
    super(target, source);

    this.target = target;

    target.rvMenuApp = Utils.findRequiredViewAsType(source, R.id.rv_menu_app, "field 'rvMenuApp'", RecyclerView.class);
    target.ablToolbar = Utils.findRequiredViewAsType(source, R.id.abl_toolbar, "field 'ablToolbar'", AppBarLayout.class);
    // Fetched as a plain View, so no type check applies to this field.
    target.vStatusBar = Utils.findRequiredView(source, R.id.v_status_bar, "field 'vStatusBar'");
    target.rlStatusBar = Utils.findRequiredViewAsType(source, R.id.rl_status_bar, "field 'rlStatusBar'", RelativeLayout.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
    target.flRootContainer = Utils.findRequiredViewAsType(source, R.id.fl_root_container, "field 'flRootContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    TransferFilesViewController target = this.target;
    // Unbinding twice throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvMenuApp = null;
    target.ablToolbar = null;
    target.vStatusBar = null;
    target.rlStatusBar = null;
    target.tabLayout = null;
    target.viewPager = null;
    target.flRootContainer = null;

    // The base binding is released last, after this class's fields are cleared.
    super.unbind();
  }
}
