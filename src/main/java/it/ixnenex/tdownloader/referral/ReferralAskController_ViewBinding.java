/*
 * Binds ReferralAskController's two buttons and its container from the inflated layout and routes
 * each button's clicks to click_no or click_si. The button views are kept in their own fields so
 * that unbind can detach the listeners as well as clear the controller's fields.
 */
package it.ixnenex.tdownloader.referral;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class ReferralAskController_ViewBinding extends BaseController_ViewBinding {
  private ReferralAskController target;

  private View btnReferralNoView;

  private View btnReferralSiView;

  /**
   * target is final so the anonymous click listeners can call it.
   */
  public ReferralAskController_ViewBinding(final ReferralAskController target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_referral_no, "field 'btnReferralNo' and method 'click_no'");
    target.btnReferralNo = Utils.castView(view, R.id.btn_referral_no, "field 'btnReferralNo'", AppCompatButton.class);
    btnReferralNoView = view;
    // DebouncingOnClickListener ignores further clicks that arrive in quick succession after one
    // is handled, so a fast double tap invokes click_no once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click_no(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_referral_si, "field 'btnReferralSi' and method 'click_si'");
    target.btnReferralSi = Utils.castView(view, R.id.btn_referral_si, "field 'btnReferralSi'", AppCompatButton.class);
    btnReferralSiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click_si(v);
      }
    });
    target.dialogContainer = Utils.findRequiredViewAsType(source, R.id.dialog_container, "field 'dialogContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ReferralAskController target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnReferralNo = null;
    target.btnReferralSi = null;
    target.dialogContainer = null;

    // Removing the listeners stops late clicks from reaching a controller whose bound fields are
    // now null.
    btnReferralNoView.setOnClickListener(null);
    btnReferralNoView = null;
    btnReferralSiView.setOnClickListener(null);
    btnReferralSiView = null;

    super.unbind();
  }
}
