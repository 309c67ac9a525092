/*
 * Fills the @BindView fields of HistoryListOneDayViewController by looking up each view by its id
 * in the inflated layout, and nulls those fields again on unbind, chaining to
 * BaseController_ViewBinding in both steps.
 */
package it.ixnenex.tdownloader.historybrowser;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class HistoryListOneDayViewController_ViewBinding extends BaseController_ViewBinding {
  private HistoryListOneDayViewController target;

  public HistoryListOneDayViewController_ViewBinding(HistoryListOneDayViewController target,
      View source) {
    super(target, source);

    this.target = target;

    // Each lookup throws if the id is missing or the view has another type; the quoted field name
    // appears in the error.
    target.tvDayHistory = Utils.findRequiredViewAsType(source, R.id.tv_day_history, "field 'tvDayHistory'", TextView.class);
    target.ivCloseHistory = Utils.findRequiredViewAsType(source, R.id.iv_close_history, "field 'ivCloseHistory'", ImageView.class);
    target.rlToolbar = Utils.findRequiredViewAsType(source, R.id.rl_toolbar, "field 'rlToolbar'", RelativeLayout.class);
    target.rvHistoryDay = Utils.findRequiredViewAsType(source, R.id.rv_history_day, "field 'rvHistoryDay'", RecyclerView.class);
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rlRoot'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    HistoryListOneDayViewController target = this.target;
    // A second unbind fails at once instead of running again on a cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping these references keeps the controller from holding views that have been torn down.
    target.tvDayHistory = null;
    target.ivCloseHistory = null;
    target.rlToolbar = null;
    target.rvHistoryDay = null;
    target.rlRoot = null;

    // The base bindings are cleared last, after this class's own fields.
    super.unbind();
  }
}
