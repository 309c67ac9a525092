/*
 * Fills each view field of a DownloadTransferViewHolder from a row view and clears them again. The
 * constructor resolves every id with findRequiredViewAsType, which throws when a view is missing
 * or of the wrong type, and the field strings name the field in that error. unbind nulls the
 * stored target and every field, so it can succeed only once per binding.
 */
package it.ixnenex.tdownloader.transferfiles.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.eralp.circleprogressview.CircleProgressView;
import com.pnikosis.materialishprogress.ProgressWheel;

import it.ixnenex.amerigo.R;

public class DownloadTransferViewHolder_ViewBinding implements Unbinder {
  private DownloadTransferViewHolder target;

  public DownloadTransferViewHolder_ViewBinding(DownloadTransferViewHolder target, View source) {
    this.target = target;

    target.circleProgressView = Utils.findRequiredViewAsType(source, R.id.circle_progress_view, "field 'circleProgressView'", CircleProgressView.class);
    target.tvNameFile = Utils.findRequiredViewAsType(source, R.id.tv_name_file, "field 'tvNameFile'", TextView.class);
    target.tvNameSize = Utils.findRequiredViewAsType(source, R.id.tv_name_size, "field 'tvNameSize'", TextView.class);
    target.ibDots = Utils.findRequiredViewAsType(source, R.id.ib_dots, "field 'ibDots'", ImageButton.class);
    target.ivStatus = Utils.findRequiredViewAsType(source, R.id.iv_status, "field 'ivStatus'", ImageView.class);
    target.ivTypeSource = Utils.findRequiredViewAsType(source, R.id.iv_type_source, "field 'ivTypeSource'", ImageView.class);
    target.circularIndeterminateProgress = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'circularIndeterminateProgress'", ProgressWheel.class);
  }

  @Override
  public void unbind() {
    DownloadTransferViewHolder target = this.target;
    // A second call finds the target already cleared and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.circleProgressView = null;
    target.tvNameFile = null;
    target.tvNameSize = null;
    target.ibDots = null;
    target.ivStatus = null;
    target.ivTypeSource = null;
    target.circularIndeterminateProgress = null;
  }
}
