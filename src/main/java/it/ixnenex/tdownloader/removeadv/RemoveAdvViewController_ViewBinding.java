/*
 * ButterKnife binding for RemoveAdvViewController. The constructor lets the base binding bind its
 * fields, then looks up each of the controller's view fields in the source view by id and assigns
 * it. unbind nulls the same fields and then hands over to the base unbind. The controller's view
 * fields hold their views only between construction and unbind.
 */
package it.ixnenex.tdownloader.removeadv;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.internal.Utils;

import com.flipboard.bottomsheet.BottomSheetLayout;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;
import it.ixnenex.tdownloader.referral.customview.ReferralAcquiredStateIndicator;

/**
 * Binds the views of a RemoveAdvViewController from one source view, and unbind() releases them again;
 * each instance serves exactly one target.
 */
public class RemoveAdvViewController_ViewBinding extends BaseController_ViewBinding {
  /**
   * Holds the target until unbind() runs; null afterwards marks the bindings as cleared.
   */
  private RemoveAdvViewController target;

  public RemoveAdvViewController_ViewBinding(RemoveAdvViewController target, View source) {
    // The base binding binds its fields first, and unbind clears them last, the reverse of this
    // order.
    super(target, source);

    // Kept so unbind knows which controller to clear.
    this.target = target;

    // findRequiredView throws an exception naming the field when the id is missing from source, so
    // a layout that lacks any of these views fails here rather than later.
    target.vStatusBar = Utils.findRequiredView(source, R.id.v_status_bar, "field 'vStatusBar'");
    // findRequiredViewAsType also casts the view; a view of a different type from the class given
    // fails the same way.
    target.rlStatusBar = Utils.findRequiredViewAsType(source, R.id.rl_status_bar, "field 'rlStatusBar'", RelativeLayout.class);
    target.askRemoveAdvLabel = Utils.findRequiredViewAsType(source, R.id.ask_remove_adv_label, "field 'askRemoveAdvLabel'", AppCompatTextView.class);
    // The first, second and third option rows are each bound in turn with their RelativeLayout and
    // period label.
    target.rlFirstOption = Utils.findRequiredViewAsType(source, R.id.rl_first_option, "field 'rlFirstOption'", RelativeLayout.class);
    target.tv2MonthLabel = Utils.findRequiredViewAsType(source, R.id.tv_2_month_label, "field 'tv2MonthLabel'", TextView.class);
    target.rlSecondOption = Utils.findRequiredViewAsType(source, R.id.rl_second_option, "field 'rlSecondOption'", RelativeLayout.class);
    target.tv6MonthLabel = Utils.findRequiredViewAsType(source, R.id.tv_6_month_label, "field 'tv6MonthLabel'", TextView.class);
    target.rlThirdOption = Utils.findRequiredViewAsType(source, R.id.rl_third_option, "field 'rlThirdOption'", RelativeLayout.class);
    target.tv4EverLabel = Utils.findRequiredViewAsType(source, R.id.tv_4_ever_label, "field 'tv4EverLabel'", TextView.class);
    // bottomsheet must be a flipboard BottomSheetLayout, or the typed lookup fails.
    target.bottomsheet = Utils.findRequiredViewAsType(source, R.id.bottomsheet, "field 'bottomsheet'", BottomSheetLayout.class);
    // The three ball views are bound as plain View, so any view type is accepted for them.
    target.vFirstBall = Utils.findRequiredView(source, R.id.v_first_ball, "field 'vFirstBall'");
    target.vSecondBall = Utils.findRequiredView(source, R.id.v_second_ball, "field 'vSecondBall'");
    target.vThirdBall = Utils.findRequiredView(source, R.id.v_third_ball, "field 'vThirdBall'");
    // These are the label and action text views for the first and second options; the second
    // option has two labels.
    target.tvFirstOptionLabel = Utils.findRequiredViewAsType(source, R.id.tv_first_option_label, "field 'tvFirstOptionLabel'", AppCompatTextView.class);
    target.tvFirstOptionAction = Utils.findRequiredViewAsType(source, R.id.tv_first_option_action, "field 'tvFirstOptionAction'", AppCompatTextView.class);
    target.tvSecondOptionLabel = Utils.findRequiredViewAsType(source, R.id.tv_second_option_label, "field 'tvSecondOptionLabel'", AppCompatTextView.class);
    target.tvSecondOptionLabel2 = Utils.findRequiredViewAsType(source, R.id.tv_second_option_label_2, "field 'tvSecondOptionLabel2'", AppCompatTextView.class);
    target.tvSecondOptionAction = Utils.findRequiredViewAsType(source, R.id.tv_second_option_action, "field 'tvSecondOptionAction'", AppCompatTextView.class);
    // Five ReferralAcquiredStateIndicator views, ids Referral_indicator_1 to Referral_indicator_5,
    // must each be of that custom type.
    target.ReferralIndicator1 = Utils.findRequiredViewAsType(source, R.id.Referral_indicator_1, "field 'ReferralIndicator1'", ReferralAcquiredStateIndicator.class);
    target.ReferralIndicator2 = Utils.findRequiredViewAsType(source, R.id.Referral_indicator_2, "field 'ReferralIndicator2'", ReferralAcquiredStateIndicator.class);
    target.ReferralIndicator3 = Utils.findRequiredViewAsType(source, R.id.Referral_indicator_3, "field 'ReferralIndicator3'", ReferralAcquiredStateIndicator.class);
    target.ReferralIndicator4 = Utils.findRequiredViewAsType(source, R.id.Referral_indicator_4, "field 'ReferralIndicator4'", ReferralAcquiredStateIndicator.class);
    target.ReferralIndicator5 = Utils.findRequiredViewAsType(source, R.id.Referral_indicator_5, "field 'ReferralIndicator5'", ReferralAcquiredStateIndicator.class);
    target.tvThirdOptionLabel = Utils.findRequiredViewAsType(source, R.id.tv_third_option_label, "field 'tvThirdOptionLabel'", AppCompatTextView.class);
    target.tvThirdOptionAction = Utils.findRequiredViewAsType(source, R.id.tv_third_option_action, "field 'tvThirdOptionAction'", AppCompatTextView.class);
    // Container layouts: rlContainersBalls must be a FrameLayout, rlContainerOptions a
    // RelativeLayout and llReferralAcquired a LinearLayout.
    target.rlContainerOptions = Utils.findRequiredViewAsType(source, R.id.rl_container_options, "field 'rlContainerOptions'", RelativeLayout.class);
    target.rlContainersBalls = Utils.findRequiredViewAsType(source, R.id.rl_containers_balls, "field 'rlContainersBalls'", FrameLayout.class);
    target.llReferralAcquired = Utils.findRequiredViewAsType(source, R.id.ll_referral_acquired, "field 'llReferralAcquired'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    // unbind() may run once per instance; a second call finds target null and throws
    // IllegalStateException.
    RemoveAdvViewController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field the constructor set drops the controller's references to the view tree,
    // so those views can be garbage collected.
    target.vStatusBar = null;
    target.rlStatusBar = null;
    target.askRemoveAdvLabel = null;
    target.rlFirstOption = null;
    target.tv2MonthLabel = null;
    target.rlSecondOption = null;
    target.tv6MonthLabel = null;
    target.rlThirdOption = null;
    target.tv4EverLabel = null;
    target.bottomsheet = null;
    target.vFirstBall = null;
    target.vSecondBall = null;
    target.vThirdBall = null;
    target.tvFirstOptionLabel = null;
    target.tvFirstOptionAction = null;
    target.tvSecondOptionLabel = null;
    target.tvSecondOptionLabel2 = null;
    target.tvSecondOptionAction = null;
    target.ReferralIndicator1 = null;
    target.ReferralIndicator2 = null;
    target.ReferralIndicator3 = null;
    target.ReferralIndicator4 = null;
    target.ReferralIndicator5 = null;
    target.tvThirdOptionLabel = null;
    target.tvThirdOptionAction = null;
    target.rlContainerOptions = null;
    target.rlContainersBalls = null;
    target.llReferralAcquired = null;

    // Runs after this class has cleared its own fields, so the base binding clears its fields
    // last.
    super.unbind();
  }
}
