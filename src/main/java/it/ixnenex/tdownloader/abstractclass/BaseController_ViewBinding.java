/*
 * Binds BaseController's ProgressWheel and message TextView from the given view in the
 * constructor, failing if either id is missing or has the wrong type. unbind nulls both fields and
 * works only once, because a second call throws IllegalStateException.
 */
package it.ixnenex.tdownloader.abstractclass;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pnikosis.materialishprogress.ProgressWheel;

import it.ixnenex.amerigo.R;

public class BaseController_ViewBinding implements Unbinder {
  private BaseController target;

  public BaseController_ViewBinding(BaseController target, View source) {
    this.target = target;

    target.progressOperation = Utils.findRequiredViewAsType(source, R.id.pw_operation, "field 'progressOperation'", ProgressWheel.class);
    target.tvMessageAlert = Utils.findRequiredViewAsType(source, R.id.tv_message_alert, "field 'tvMessageAlert'", TextView.class);
  }

  @Override
  public void unbind() {
    BaseController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressOperation = null;
    target.tvMessageAlert = null;
  }
}
