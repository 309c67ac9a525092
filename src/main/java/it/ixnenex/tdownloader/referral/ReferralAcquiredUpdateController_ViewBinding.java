/*
 * Looks up each view that ReferralAcquiredUpdateController needs in the inflated layout and
 * assigns it to the matching controller field, then sets those fields back to null on unbind. The
 * superclass constructor runs first and its unbind runs last, so base-class bindings are set
 * before this class's and cleared after them. Every lookup is required: Butter Knife's Utils
 * throws when the id is absent or the view has the wrong type, and the quoted text names the field
 * in that error.
 */
package it.ixnenex.tdownloader.referral;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;
import it.ixnenex.tdownloader.referral.customview.ReferralAcquiredStateIndicator;

public class ReferralAcquiredUpdateController_ViewBinding extends BaseController_ViewBinding {
  /**
   * Held only until unbind; null afterwards marks the bindings as cleared.
   */
  private ReferralAcquiredUpdateController target;

  public ReferralAcquiredUpdateController_ViewBinding(ReferralAcquiredUpdateController target,
      View source) {
    super(target, source);

    this.target = target;

    // findRequiredView returns a plain View, which suits the one field declared as View; the other
    // fields go through findRequiredViewAsType, which also checks and casts the class.
    target.dialogBackground = Utils.findRequiredView(source, R.id.dialog_background, "field 'dialogBackground'");
    target.ReferralIndicator1 = Utils.findRequiredViewAsType(source, R.id.Referral_indicator_1, "field 'ReferralIndicator1'", ReferralAcquiredStateIndicator.class);
    target.ReferralIndicator2 = Utils.findRequiredViewAsType(source, R.id.Referral_indicator_2, "field 'ReferralIndicator2'", ReferralAcquiredStateIndicator.class);
    target.ReferralIndicator3 = Utils.findRequiredViewAsType(source, R.id.Referral_indicator_3, "field 'ReferralIndicator3'", ReferralAcquiredStateIndicator.class);
    target.ReferralIndicator4 = Utils.findRequiredViewAsType(source, R.id.Referral_indicator_4, "field 'ReferralIndicator4'", ReferralAcquiredStateIndicator.class);
    target.ReferralIndicator5 = Utils.findRequiredViewAsType(source, R.id.Referral_indicator_5, "field 'ReferralIndicator5'", ReferralAcquiredStateIndicator.class);
    target.btnBuyNow = Utils.findRequiredViewAsType(source, R.id.btn_buy_now, "field 'btnBuyNow'", AppCompatButton.class);
    target.tvCloseDialog = Utils.findRequiredViewAsType(source, R.id.tv_close_dialog, "field 'tvCloseDialog'", TextView.class);
    target.dialogWindow = Utils.findRequiredViewAsType(source, R.id.dialog_window, "field 'dialogWindow'", FrameLayout.class);
    target.dialogContainerReferralAcquired = Utils.findRequiredViewAsType(source, R.id.dialog_container_referral_acquired, "field 'dialogContainerReferralAcquired'", LinearLayout.class);
    target.ivMedal = Utils.findRequiredViewAsType(source, R.id.iv_medal, "field 'ivMedal'", ImageView.class);
    target.tvCloseDialogFullAcquired = Utils.findRequiredViewAsType(source, R.id.tv_close_dialog_full_acquired, "field 'tvCloseDialogFullAcquired'", TextView.class);
    target.dialogContainerReferralFullAcquired = Utils.findRequiredViewAsType(source, R.id.dialog_container_referral_full_acquired, "field 'dialogContainerReferralFullAcquired'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ReferralAcquiredUpdateController target = this.target;
    // A second unbind on the same binding fails here, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the controller's references to the destroyed view hierarchy.
    target.dialogBackground = null;
    target.ReferralIndicator1 = null;
    target.ReferralIndicator2 = null;
    target.ReferralIndicator3 = null;
    target.ReferralIndicator4 = null;
    target.ReferralIndicator5 = null;
    target.btnBuyNow = null;
    target.tvCloseDialog = null;
    target.dialogWindow = null;
    target.dialogContainerReferralAcquired = null;
    target.ivMedal = null;
    target.tvCloseDialogFullAcquired = null;
    target.dialogContainerReferralFullAcquired = null;

    // Base-class fields are cleared after this class's, in reverse of the constructor order.
    super.unbind();
  }
}
