/*
 * Fills and clears the view fields of an AppMenuItemHolder. The constructor looks up each view by
 * id in source, and unbind sets the fields back to null and may be called only once.
 */
package it.ixnenex.tdownloader.appmenu;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;

public class AppMenuItemHolder_ViewBinding implements Unbinder {
  private AppMenuItemHolder target;

  public AppMenuItemHolder_ViewBinding(AppMenuItemHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing from source or the view is of another
    // type, and names the field in its message.
    target.ivMenuItem = Utils.findRequiredViewAsType(source, R.id.iv_menu_item, "field 'ivMenuItem'", ImageView.class);
    target.tvMenuItemTitle = Utils.findRequiredViewAsType(source, R.id.tv_menu_item_title, "field 'tvMenuItemTitle'", TextView.class);
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rlRoot'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    AppMenuItemHolder target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivMenuItem = null;
    target.tvMenuItemTitle = null;
    target.rlRoot = null;
  }
}
