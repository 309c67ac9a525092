/*
 * Links SettingsViewController's view fields to its inflated layout and releases them when unbind
 * is called. The base binding is built first, then each field is looked up by its id, with the
 * field's name passed for error messages. unbind may run once per instance: it nulls the target
 * reference, so a second call throws instead of clearing again.
 */
package it.ixnenex.tdownloader.settings;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseMasterSectionMenuViewController_ViewBinding;

/**
 * Assigns each bound field of SettingsViewController from the inflated layout by id, and clears
 * them again in unbind().
 */
public class SettingsViewController_ViewBinding extends BaseMasterSectionMenuViewController_ViewBinding {
    /**
     * Controller whose fields are assigned; it is null after unbind.
     */
    private SettingsViewController target;

    public SettingsViewController_ViewBinding(SettingsViewController target, View source) {
        // The base class binds its own fields before this class binds any of its fields.
        super(target, source);

        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view has another type, and the
        // message names the field.
        target.rvMenuApp = Utils.findRequiredViewAsType(source, R.id.rv_menu_app, "field 'rvMenuApp'", RecyclerView.class);
        target.appBar = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'appBar'", AppBarLayout.class);
        // vStatusBar is declared as a plain View, so only presence is checked, not type.
        target.vStatusBar = Utils.findRequiredView(source, R.id.v_status_bar, "field 'vStatusBar'");
        target.rlStatusBar = Utils.findRequiredViewAsType(source, R.id.rl_status_bar, "field 'rlStatusBar'", RelativeLayout.class);
        target.btnResetHistory = Utils.findRequiredViewAsType(source, R.id.btn_reset_history, "field 'btnResetHistory'", AppCompatButton.class);
        target.btnResetCookies = Utils.findRequiredViewAsType(source, R.id.btn_reset_cookies, "field 'btnResetCookies'", AppCompatButton.class);
        target.flRootContainer = Utils.findRequiredViewAsType(source, R.id.fl_root_container, "field 'flRootContainer'", FrameLayout.class);
        target.rlSupportRequest = Utils.findRequiredViewAsType(source, R.id.rl_support_request, "field 'rlSupportRequest'", RelativeLayout.class);
        target.tvInfoAppContent = Utils.findRequiredViewAsType(source, R.id.tv_info_app_content, "field 'tvInfoAppContent'", TextView.class);
        target.rlInfoApp = Utils.findRequiredViewAsType(source, R.id.rl_info_app, "field 'rlInfoApp'", RelativeLayout.class);
        target.swtAllowMobileTransfer = Utils.findRequiredViewAsType(source, R.id.swt_allow_mobile_transfer, "field 'swtAllowMobileTransfer'", SwitchCompat.class);
        target.rlAllowMobile = Utils.findRequiredViewAsType(source, R.id.rl_allow_mobile, "field 'rlAllowMobile'", RelativeLayout.class);
        target.btnBuyPremium = Utils.findRequiredViewAsType(source, R.id.btn_buy_premium, "field 'btnBuyPremium'", AppCompatButton.class);
        target.tvPremiumDescription = Utils.findRequiredViewAsType(source, R.id.tv_premium_description, "field 'tvPremiumDescription'",
                TextView.class);
        target.tvReferralDescription = Utils.findRequiredViewAsType(source, R.id.tv_referral_description, "field 'tvReferralDescription'",
                TextView.class);
        target.btnSendReferral = Utils.findRequiredViewAsType(source, R.id.btn_send_referral, "field 'btnSendReferral'", AppCompatButton.class);
        target.tvActualReferralMade = Utils.findRequiredViewAsType(source, R.id.tv_actual_referral_made, "field 'tvActualReferralMade'", TextView.class);
        target.tvDateEndBonusReferral = Utils.findRequiredViewAsType(source, R.id.tv_date_end_bonus_referral, "field 'tvDateEndBonusReferral'",
                TextView.class);
        target.btnPolicy = Utils.findRequiredViewAsType(source, R.id.btn_policy, "field 'btnPolicy'", AppCompatButton.class);
        target.btnResetDatabase = Utils.findRequiredViewAsType(source, R.id.btn_reset_database, "field 'btnResetDatabase'", AppCompatButton.class);
        target.rlAdvOgury = Utils.findRequiredViewAsType(source, R.id.rl_adv_ogury, "field 'rlAdvOgury'", RelativeLayout.class);
        target.tvInvitations = Utils.findRequiredViewAsType(source, R.id.tv_invitations, "field 'tvInvitations'", TextView.class);
        target.rlInvitations = Utils.findRequiredViewAsType(source, R.id.rl_invitations, "field 'rlInvitations'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        SettingsViewController target = this.target;

        // A null target means unbind already ran, so a repeated call fails here.
        if(target == null)
            throw new IllegalStateException("Bindings already cleared.");

        // The reference is cleared before the fields, so a repeated call fails at the check above.
        this.target = null;

        // Nulling each field drops the screen's views from the controller once its view is
        // destroyed.
        target.rvMenuApp = null;
        target.appBar = null;
        target.vStatusBar = null;
        target.rlStatusBar = null;
        target.btnResetHistory = null;
        target.btnResetCookies = null;
        target.flRootContainer = null;
        target.rlSupportRequest = null;
        target.tvInfoAppContent = null;
        target.rlInfoApp = null;
        target.swtAllowMobileTransfer = null;
        target.rlAllowMobile = null;
        target.btnBuyPremium = null;
        target.tvPremiumDescription = null;
        target.tvReferralDescription = null;
        target.btnSendReferral = null;
        target.tvActualReferralMade = null;
        target.tvDateEndBonusReferral = null;
        target.btnPolicy = null;
        target.btnResetDatabase = null;
        target.rlAdvOgury = null;
        target.tvInvitations = null;
        target.rlInvitations = null;

        // Base fields are cleared last, the reverse of the construction order.
        super.unbind();
    }
}
