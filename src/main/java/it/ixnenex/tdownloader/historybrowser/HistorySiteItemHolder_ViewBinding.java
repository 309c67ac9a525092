package it.ixnenex.tdownloader.historybrowser;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;

public class HistorySiteItemHolder_ViewBinding implements Unbinder {
  private HistorySiteItemHolder target;

  public HistorySiteItemHolder_ViewBinding(HistorySiteItemHolder target, View source) {
    this.target = target;

    // Throws if the row layout lacks one of these ids or holds a view of another type; the quoted
    // field name is part of the error.
    target.ivWeb = Utils.findRequiredViewAsType(source, R.id.iv_web, "field 'ivWeb'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvUrl = Utils.findRequiredViewAsType(source, R.id.tv_url, "field 'tvUrl'", TextView.class);
    target.ivDelete = Utils.findRequiredViewAsType(source, R.id.iv_delete, "field 'ivDelete'", ImageView.class);
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rlRoot'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    HistorySiteItemHolder target = this.target;
    // Unbinding twice throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivWeb = null;
    target.tvTitle = null;
    target.tvUrl = null;
    target.ivDelete = null;
    target.rlRoot = null;
  }
}
