/*
 * Fills the controller's four view fields from the inflated layout by id and type after the base
 * binding runs, and clears them again on unbind. A missing view, or one of the wrong type, raises
 * an exception that names the field.
 */
package it.ixnenex.tdownloader.transferfiles;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class DownloadTransferFilesViewController_ViewBinding extends BaseController_ViewBinding {
  private DownloadTransferFilesViewController target;

  public DownloadTransferFilesViewController_ViewBinding(DownloadTransferFilesViewController target,
      View source) {
    super(target, source);

    this.target = target;

    target.rvTransferFiles = Utils.findRequiredViewAsType(source, R.id.rv_transfer_files, "field 'rvTransferFiles'", RecyclerView.class);
    target.ivNoTransfer = Utils.findRequiredViewAsType(source, R.id.iv_no_transfer, "field 'ivNoTransfer'", ImageView.class);
    target.tvNoTransferTitle = Utils.findRequiredViewAsType(source, R.id.tv_no_transfer_title, "field 'tvNoTransferTitle'", TextView.class);
    target.rlNoTransfer = Utils.findRequiredViewAsType(source, R.id.rl_no_transfer, "field 'rlNoTransfer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    DownloadTransferFilesViewController target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvTransferFiles = null;
    target.ivNoTransfer = null;
    target.tvNoTransferTitle = null;
    target.rlNoTransfer = null;

    // This class's fields are cleared before the base binding releases its own.
    super.unbind();
  }
}
