/*
 * Binds a BottomSheetsMenuItem.ViewHolder to a view tree: the constructor finds the icon and text
 * views by id and stores them in the holder's fields, and unbind later clears them.
 */
package it.ixnenex.tdownloader.view.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;

public class BottomSheetsMenuItem$ViewHolder_ViewBinding implements Unbinder {

  private BottomSheetsMenuItem.ViewHolder target;

  public BottomSheetsMenuItem$ViewHolder_ViewBinding(BottomSheetsMenuItem.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails at once if the id is absent or the view has another type, so a
    // layout without these ids cannot be bound.
    target.ivMenuItem = Utils.findRequiredViewAsType(source, R.id.iv_menu_item, "field 'ivMenuItem'", ImageView.class);
    target.tvMenuItem = Utils.findRequiredViewAsType(source, R.id.tv_menu_item, "field 'tvMenuItem'", TextView.class);
  }

  /**
   * A second call throws, because target is cleared on the first.
   */
  @Override
  public void unbind() {
    BottomSheetsMenuItem.ViewHolder target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Cleared before the fields are nulled, so the holder is no longer referenced by this binder.
    this.target = null;

    target.ivMenuItem = null;
    target.tvMenuItem = null;
  }
}
