/*
 * Shows the referral dialog with two routes: sharing a referral link or buying premium. All setup
 * happens in onCreateView: the layout is bound and an analytics event is logged. The share button
 * hands the context to ReferralShareManager, the underlined buy text starts the premium purchase
 * with a ReferralPurchaseListener tied to this controller, and the close text pops this
 * controller. Bindings are released in onDestroyView.
 */
package it.ixnenex.tdownloader.referral;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.CrashReporter;
import it.ixnenex.PurchaseManager;
import it.ixnenex.ReferralShareManager;
import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController;

public class ReferralController extends BaseController {

    @BindView(R.id.btn_buy_now)
    AppCompatTextView btnBuyNow;
    @BindView(R.id.tv_buy_app) TextView tvBuyApp;
    @BindView(R.id.tv_share_friends) TextView tvShareFriends;
    @BindView(R.id.tv_buy_app_details) TextView tvBuyAppDetails;
    @BindView(R.id.tv_share_friends_details) TextView tvShareFriendsDetails;
    @BindView(R.id.iv_buy) AppCompatImageView ivBuy;
    @BindView(R.id.iv_gift) AppCompatImageView ivGift;
    @BindView(R.id.tv_close_dialog) TextView tvCloseDialog;
    @BindView(R.id.btn_share_link_referral) AppCompatButton btnShareLinkReferral;

    @BindView(R.id.dialog_background)
    View dialogBackground;
    @BindView(R.id.dialog_window) RelativeLayout dialogWindow;
    @BindView(R.id.dialog_container)
    LinearLayout dialogContainer;
    @BindView(R.id.rl_bottom_buy)
    RelativeLayout rlBottomBuy;

    private View rootView;
    private Unbinder unbinder;
    Context context;

    protected int getLayoutId() {
        return R.layout.referral_dialog_layout;
    }

    @Override
    public MvpPresenter createPresenter() {
        return new ReferralObjectBase();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        // The activity is cached before the share listener captures it, so sharing uses the
        // activity present when the view was created.
        context = getActivity();
        unbinder = ButterKnife.bind(this, rootView);
        AnalyticsTracker.getInstance(context).logReminderReferralDialogDetails();
        btnShareLinkReferral.setOnClickListener(v -> ReferralShareManager.getInstance().shareReferralLink(context));
        // OR-ing in the underline flag keeps the view's existing paint flags.
        btnBuyNow.setPaintFlags(btnBuyNow.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnBuyNow.setOnClickListener(v -> PurchaseManager.getInstance().launchPurchase(getActivity(), PurchaseManager.premiumSku, new ReferralPurchaseListener(this)));
        // Pops this controller only when the router has a root controller, and logs router
        // exceptions to CrashReporter instead of letting them escape the click.
        tvCloseDialog.setOnClickListener(v -> {
            try {
                if(getRouter().hasRootController()) {
                    getRouter().popController(this);
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        });
        return rootView;
    }

    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);
        unbinder.unbind();
    }
}
