/*
 * Connects ReferralController's dialog widgets to views found under a source view, and later
 * releases them. The constructor hands target and source to BaseController_ViewBinding, keeps the
 * target, then looks up each view by resource id and writes it straight into the controller's
 * package-visible fields. unbind() walks the same thirteen fields back to null, so the controller
 * may only use them between construction and unbind(). A bound field added to one method but not
 * the other keeps a stale view after unbinding.
 */
package it.ixnenex.tdownloader.referral;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

/**
 * Binds ReferralController's view fields from source in the constructor and clears them in unbind().
 * Each instance serves a single target.
 */
public class ReferralController_ViewBinding extends BaseController_ViewBinding {
	/**
	 * The only link to the controller: set in the constructor, cleared at the start of unbind(),
	 * and tested there to detect a repeat call.
	 */
	private ReferralController target;
	
	public ReferralController_ViewBinding(ReferralController target, View source) {
		// Base-class fields are bound before the ones below. In unbind() the order is reversed: these
		// are cleared first and super.unbind() runs last.
		super(target, source);
		this.target = target;
		
		// dialogBackground is looked up as a plain View, so no type is checked. Each later lookup
		// names its expected class. The quoted field text only appears in the exception
		// ButterKnife raises when the id has no view or the view has the wrong type.
		target.dialogBackground = Utils.findRequiredView(source, R.id.dialog_background, "field 'dialogBackground'");
		target.ivGift = Utils.findRequiredViewAsType(source, R.id.iv_gift, "field 'ivGift'", AppCompatImageView.class);
		target.tvShareFriends = Utils.findRequiredViewAsType(source, R.id.tv_share_friends, "field 'tvShareFriends'", TextView.class);
		target.tvShareFriendsDetails = Utils.findRequiredViewAsType(source, R.id.tv_share_friends_details, "field 'tvShareFriendsDetails'",
				TextView.class);
		target.btnShareLinkReferral = Utils.findRequiredViewAsType(source, R.id.btn_share_link_referral, "field 'btnShareLinkReferral'",
				AppCompatButton.class);
		target.tvCloseDialog = Utils.findRequiredViewAsType(source, R.id.tv_close_dialog, "field 'tvCloseDialog'", TextView.class);
		target.dialogContainer = Utils.findRequiredViewAsType(source, R.id.dialog_container, "field 'dialogContainer'", LinearLayout.class);
		target.ivBuy = Utils.findRequiredViewAsType(source, R.id.iv_buy, "field 'ivBuy'", AppCompatImageView.class);
		target.tvBuyApp = Utils.findRequiredViewAsType(source, R.id.tv_buy_app, "field 'tvBuyApp'", TextView.class);
		target.tvBuyAppDetails = Utils.findRequiredViewAsType(source, R.id.tv_buy_app_details, "field 'tvBuyAppDetails'", TextView.class);
		target.btnBuyNow = Utils.findRequiredViewAsType(source, R.id.btn_buy_now, "field 'btnBuyNow'", AppCompatTextView.class);
		target.rlBottomBuy = Utils.findRequiredViewAsType(source, R.id.rl_bottom_buy, "field 'rlBottomBuy'", RelativeLayout.class);
		target.dialogWindow = Utils.findRequiredViewAsType(source, R.id.dialog_window, "field 'dialogWindow'", RelativeLayout.class);
	}
	
	@Override
	public void unbind() {
		// Copied into a local so the field can be cleared before the controller's fields are
		// nulled.
		ReferralController target = this.target;
		// target is nulled before the fields, so any second unbind() call throws here instead of
		// running again.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;
		
		target.dialogBackground = null;
		target.ivGift = null;
		target.tvShareFriends = null;
		target.tvShareFriendsDetails = null;
		target.btnShareLinkReferral = null;
		target.tvCloseDialog = null;
		target.dialogContainer = null;
		target.ivBuy = null;
		target.tvBuyApp = null;
		target.tvBuyAppDetails = null;
		target.btnBuyNow = null;
		target.rlBottomBuy = null;
		target.dialogWindow = null;
		
		super.unbind();
	}
}
