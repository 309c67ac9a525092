/*
 * Butter Knife view binding for BaseMasterSectionMenuViewController. After the parent binding
 * runs, it assigns six view fields from the inflated layout, and unbind clears them again.
 */
package it.ixnenex.tdownloader.abstractclass;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;

public class BaseMasterSectionMenuViewController_ViewBinding extends BaseController_ViewBinding {
  private BaseMasterSectionMenuViewController target;

  @UiThread
  public BaseMasterSectionMenuViewController_ViewBinding(BaseMasterSectionMenuViewController target, View source) {
    super(target, source);

    this.target = target;

    // Toolbar and drawer are optional lookups and may stay null, which is why the controller
    // null-checks them; the four required lookups below throw if their view is missing.
    target.toolbar = Utils.findOptionalViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mNavigationDrawer = Utils.findOptionalViewAsType(source, R.id.rl_navigation_drawer, "field 'mNavigationDrawer'", DrawerLayout.class);
    target.rlDrawerContainer = Utils.findRequiredViewAsType(source, R.id.rl_drawer_container, "field 'rlDrawerContainer'", RelativeLayout.class);
    target.rlHeaderDrawer = Utils.findRequiredViewAsType(source, R.id.rl_header_drawer, "field 'rlHeaderDrawer'", CardView.class);
    target.tvMenuRemoveAdv = Utils.findRequiredViewAsType(source, R.id.tv_menu_remove_adv, "field 'tvMenuRemoveAdv'", TextView.class);
    target.ivPollReady = Utils.findRequiredViewAsType(source, R.id.iv_poll_ready, "field 'ivPollReady'", AppCompatImageView.class);
  }

  @Override
  public void unbind() {
    BaseMasterSectionMenuViewController target = this.target;
    // Unbinding is allowed once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.mNavigationDrawer = null;
    target.rlDrawerContainer = null;
    target.rlHeaderDrawer = null;
    target.tvMenuRemoveAdv = null;
    target.ivPollReady = null;

    // This class's fields are cleared before the parent binding clears its own.
    super.unbind();
  }
}
