/*
 * Fills the @BindView fields of HistoryGroupsListViewController by looking up each view by its id
 * in the inflated layout, and nulls those fields again on unbind. It chains to
 * BaseController_ViewBinding in both steps, so the base class's bindings are handled there.
 */
package it.ixnenex.tdownloader.historybrowser;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class HistoryGroupsListViewController_ViewBinding extends BaseController_ViewBinding {
  private HistoryGroupsListViewController target;

  public HistoryGroupsListViewController_ViewBinding(HistoryGroupsListViewController target,
      View source) {
    super(target, source);

    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or the view has another
    // type; the quoted field name is used in that error message.
    target.rvHistory = Utils.findRequiredViewAsType(source, R.id.rv_history, "field 'rvHistory'", RecyclerView.class);
    target.ivCloseHistory = Utils.findRequiredViewAsType(source, R.id.iv_close_history, "field 'ivCloseHistory'", ImageView.class);
    target.rlToolbar = Utils.findRequiredViewAsType(source, R.id.rl_toolbar, "field 'rlToolbar'", RelativeLayout.class);
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rlRoot'", RelativeLayout.class);
    target.tvNoNistory = Utils.findRequiredViewAsType(source, R.id.tv_no_nistory, "field 'tvNoNistory'", TextView.class);
    target.btnDeleteHistory = Utils.findRequiredViewAsType(source, R.id.btn_delete_history, "field 'btnDeleteHistory'", Button.class);
  }

  @Override
  public void unbind() {
    HistoryGroupsListViewController target = this.target;
    // A second unbind fails at once instead of running again on a cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the references to the view tree, so the controller no longer holds
    // views that have been torn down.
    target.rvHistory = null;
    target.ivCloseHistory = null;
    target.rlToolbar = null;
    target.rlRoot = null;
    target.tvNoNistory = null;
    target.btnDeleteHistory = null;

    // The base bindings are cleared only after this class's own fields.
    super.unbind();
  }
}
