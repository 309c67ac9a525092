/*
 * Looks up each @BindView field of HistoryItemHolder by id when the holder is built, and nulls the
 * fields again on unbind. It implements Unbinder directly because it has no base binding to chain
 * to.
 */
package it.ixnenex.tdownloader.historybrowser;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;

public class HistoryItemHolder_ViewBinding implements Unbinder {
  private HistoryItemHolder target;

  public HistoryItemHolder_ViewBinding(HistoryItemHolder target, View source) {
    this.target = target;

    // Throws if the row layout lacks one of these ids or holds a view of a different type; the
    // quoted field name ends up in the error.
    target.ivCalendar = Utils.findRequiredViewAsType(source, R.id.iv_calendar, "field 'ivCalendar'", ImageView.class);
    target.tvGroupData = Utils.findRequiredViewAsType(source, R.id.tv_group_data, "field 'tvGroupData'", TextView.class);
    target.tvGroupDataItemsCount = Utils.findRequiredViewAsType(source, R.id.tv_group_data_items_count, "field 'tvGroupDataItemsCount'", TextView.class);
    target.ivDetails = Utils.findRequiredViewAsType(source, R.id.iv_details, "field 'ivDetails'", ImageView.class);
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rlRoot'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    HistoryItemHolder target = this.target;
    // Unbinding twice throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing every field lets a discarded row's views be released even if the holder object is
    // still referenced.
    target.ivCalendar = null;
    target.tvGroupData = null;
    target.tvGroupDataItemsCount = null;
    target.ivDetails = null;
    target.rlRoot = null;
  }
}
