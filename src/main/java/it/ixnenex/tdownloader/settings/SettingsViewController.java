/*
 * Builds and drives the settings screen. onCreateView inflates the layout, binds the views and
 * wires the click listeners; cookie, history and database resets go through a confirmation dialog
 * that is handed the presenter call. Each onAttach logs the screen view and reloads the
 * mobile-data switch, premium state and referral data, then subscribes to purchase events. The
 * purchase-event subscription is disposed in onDetach and the query subscriptions in
 * onDestroyView. As the SettingsView, the controller turns presenter results into toasts, dialogs
 * and text.
 */
package it.ixnenex.tdownloader.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.appbar.AppBarLayout;
import com.ogury.cm.OguryChoiceManager;

import androidx.core.view.ViewCompat;

import com.orhanobut.logger.Logger;

import es.dmoral.toasty.Toasty;

import io.reactivex.disposables.Disposable;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.PlayServicesChecker;
import it.ixnenex.PurchaseManager;
import it.ixnenex.ReferralManager;
import it.ixnenex.ReferralShareManager;
import it.ixnenex.SkuItem;
import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.abstractclass.BaseMasterSectionMenuViewController;
import it.ixnenex.tdownloader.download2.ActivityLauncher;
import it.ixnenex.tdownloader.download2.DateFormatter;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.ReferralData;

import java.util.concurrent.TimeUnit;

public class SettingsViewController extends BaseMasterSectionMenuViewController implements SettingsView {

    @BindView(R.id.fl_root_container)
    FrameLayout flRootContainer;

    @BindView(R.id.rl_support_request)
    RelativeLayout rlSupportRequest;

    @BindView(R.id.tv_info_app_content)
    TextView tvInfoAppContent;

    @BindView(R.id.rl_info_app)
    RelativeLayout rlInfoApp;

    @BindView(R.id.swt_allow_mobile_transfer)
    SwitchCompat swtAllowMobileTransfer;

    @BindView(R.id.rl_status_bar)
    RelativeLayout rlStatusBar;

    @BindView(R.id.rv_menu_app)
    RecyclerView rvMenuApp;

    @BindView(R.id.v_status_bar)
    View vStatusBar;
    @BindView(R.id.app_bar)
    AppBarLayout appBar;
    @BindView(R.id.rl_allow_mobile)
    RelativeLayout rlAllowMobile;
    @BindView(R.id.btn_buy_premium)
    AppCompatButton btnBuyPremium;
    @BindView(R.id.btn_reset_history)
    AppCompatButton btnResetHistory;
    @BindView(R.id.btn_reset_cookies)
    AppCompatButton btnResetCookies;
    @BindView(R.id.tv_premium_description)
    TextView tvPremiumDescription;
    @BindView(R.id.tv_referral_description)
    TextView tvReferralDescription;
    @BindView(R.id.btn_send_referral)
    AppCompatButton btnSendReferral;
    @BindView(R.id.tv_actual_referral_made)
    TextView tvActualReferralMade;
    @BindView(R.id.tv_date_end_bonus_referral)
    TextView tvDateEndBonusReferral;
    @BindView(R.id.btn_policy)
    AppCompatButton btnPolicy;
    @BindView(R.id.btn_reset_database)
    AppCompatButton btnResetDatabase;
    @BindView(R.id.rl_adv_ogury)
    RelativeLayout rlAdvOgury;
    @BindView(R.id.tv_invitations)
    TextView tvInvitations;
    @BindView(R.id.rl_invitations)
    RelativeLayout rlInvitations;
    /**
     * Releases the view bindings in onDestroyView.
     */
    private Unbinder unbinder;
    /**
     * SKU-details query started by loadSettingsState on every attach.
     */
    private Disposable skuSubscription;
    /**
     * Purchase-event subscription, created in onAttach and disposed in onDetach.
     */
    private Disposable purchaseSubscription;
    /**
     * Premium-status check started by updatePremiumState for the premium SKU.
     */
    private Disposable premiumSubscription;

    @Override
    public int getTitleResId() {
        return R.string.section_settings;
    }

    @Override
    protected String getSectionTag() {
        return "settings";
    }

    protected int getLayoutResId() {
        return R.layout.settings_controller_layout;
    }

    @Override
    public SettingsPresenter getPresenter() {
        // The cast holds because createPresenter always returns a SettingsPresenter.
        return (SettingsPresenter) super.getPresenter();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // context is set to the activity before setupListeners, which reads it for dialogs,
        // strings and intents.
        contentView = inflater.inflate(getLayoutResId(), container, false);
        context = getActivity();

        // Views must be bound before setupMenu and setupListeners dereference them.
        unbinder = ButterKnife.bind(this, contentView);

        setupMenu();
        applyStatusBarColor(contentView, R.color.settings_primary_dark);
        setupToolbar();
        setupListeners();

        return contentView;
    }

    private void loadSettingsState() {
        Boolean allowed = getPresenter().isMobileDataAllowed();

        // The listener is removed before setChecked so that restoring the stored value does not
        // call setMobileDataAllowed again; it is added back afterwards.
        swtAllowMobileTransfer.setOnCheckedChangeListener(null);
        swtAllowMobileTransfer.setChecked(allowed);
        swtAllowMobileTransfer.setOnCheckedChangeListener((buttonView, isChecked) -> getPresenter().setMobileDataAllowed(isChecked));

        // Only the SKU whose id equals premiumSku, ignoring case, goes on to updatePremiumState. A
        // query failure shows a toast only while an activity is present.
        skuSubscription = PurchaseManager.getInstance().querySkus()
                                 .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                                 .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                                 .subscribe((skuList, throwable) -> {
                                     Logger.d("IAP get sku details");
                                     if(throwable != null) {

                                         if(getActivity() != null) {
                                             Toasty.error(getActivity(), context.getResources().getString(R.string.error_recover_purchases)).show();
                                         }
                                     }
                                     else {
                                         Logger.d("IAP get sku details complete");
                                         for(SkuItem skuItem : skuList) {
                                             if(skuItem.getSku().equalsIgnoreCase(PurchaseManager.premiumSku)) {
                                                 Logger.d("IAP update premium");
                                                 updatePremiumState(skuItem);
                                             }
                                         }
                                     }
                                 });

        // The device's ANDROID_ID keys both referral requests.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        getPresenter().loadReferralData(androidId);

    }

    /**
     * Greys the button, shows the bought label and removes the click handler, so a purchase can no
     * longer be launched from it.
     */
    private void showPremiumPurchased() {
        if(btnBuyPremium != null) {
            ViewCompat.setBackgroundTintList(btnBuyPremium, ColorStateList.valueOf(context.getResources().getColor(R.color.divider_color_grey)));
            btnBuyPremium.setText(R.string.buyed);
            btnBuyPremium.setOnClickListener(null);
        }
    }

    /**
     * Greys the button, shows the buy label and disables it; updatePremiumState applies this when
     * a purchase is pending.
     */
    private void showBuyPremiumButton() {
        if(btnBuyPremium != null) {
            ViewCompat.setBackgroundTintList(btnBuyPremium, ColorStateList.valueOf(context.getResources().getColor(R.color.divider_color_grey)));
            btnBuyPremium.setText(R.string.buy);
            btnBuyPremium.setOnClickListener(null);
            btnBuyPremium.setEnabled(false);
        }
    }

    private void setupListeners() {

        // Each reset passes its presenter call to showAlertDialog as the dialog's action, with the
        // delete label and settings color.
        btnResetCookies.setOnClickListener(v ->
        {
            showAlertDialog(context, R.string.confirm_action, context.getString(R.string.confirm_delete_cookies_content),
                    () -> getPresenter().clearCookies(), R.color.settings_primary, R.string.delete);
        });

        btnResetHistory.setOnClickListener(v ->
        {
            showAlertDialog(context, R.string.confirm_action, context.getString(R.string.confirm_delete_history_content),
                    () -> getPresenter().resetHistory(), R.color.settings_primary, R.string.delete);

        });

        // Subject format: the localized support subject, a space, the device name, then " - App
        // Version: " and the version name.
        rlSupportRequest.setOnClickListener(v -> ActivityLauncher.sendSupportEmail(context,
                context.getString(R.string.support_subject_mail) + " " + TransferUtils.getDeviceName(context) + " - App Version: " +
                TransferUtils.getVersionName(context)));

        tvInfoAppContent.setText(String.format(context.getString(R.string.app_version), TransferUtils.getVersionName(context)));

        btnPolicy.setOnClickListener(v -> ActivityLauncher.openUrl(context, context.getString(R.string.url_policy)));

        btnResetDatabase.setOnClickListener(v ->
        {
            // The database reset is logged to analytics on tap, before the dialog appears.
            AnalyticsTracker.getInstance(TDownloadedApplication.getAppContext()).logDatabaseReset(TransferUtils.getDeviceName(context));

            showAlertDialog(context, R.string.confirm_action, context.getString(R.string.confirm_db_reset), () -> getPresenter().resetDatabase(),
                    R.color.settings_primary, R.string.delete);

        });

        rlAdvOgury.setOnClickListener(v -> {
            // The consent editor needs an activity; without one the tap is ignored.
            if(getActivity() == null)
                return;

            OguryChoiceManager.edit(getActivity(), new OguryConsentHandler(this));
        });

        btnSendReferral.setOnClickListener(v -> {
            // Shows a wait dialog, then hands the share manager both the context and this
            // controller.
            showWaitDialog(context, R.color.colorPrimary);

            ReferralShareManager.getInstance().shareReferralLinkWithChooser(context, this);
        });

        // When isFeatureDisabled reports true, the invitation rows and the ad-consent row are
        // hidden.
        if(PlayServicesChecker.getInstance().isFeatureDisabled()) {
            tvInvitations.setVisibility(View.GONE);
            rlInvitations.setVisibility(View.GONE);
            rlAdvOgury.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the SKU price on the button, then checks premium status to pick the final button
     * state.
     */
    private void updatePremiumState(SkuItem skuItem) {
        Logger.d("IAP start update premium button state isPremium");
        tvPremiumDescription.setText(R.string.buy_premium_content);
        btnBuyPremium.setText(skuItem.getPrice());

        premiumSubscription =  PurchaseManager.getInstance().checkPremium()
                                       .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                                       .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                                       .subscribe((isPremium, throwable) ->
                                       {
                                           Logger.d("IAP premium user in settings screen: " + isPremium);
                                           // The result can arrive after the view is unbound or
                                           // detached, so the button is touched only while it is
                                           // non-null and attached to a window.
                                           if(btnBuyPremium != null && btnBuyPremium.isAttachedToWindow()) {

                                               if(throwable != null) {
                                                   if(getActivity() != null) {
                                                       Toasty.error(getActivity(), context.getResources().getString(R.string.error_recover_purchases)).show();
                                                   }
                                                   btnBuyPremium.setEnabled(false);
                                               }
                                               else {
                                                   // A pending purchase first applies the greyed,
                                                   // disabled buy look. The isPremium branch below
                                                   // still runs, so it can re-enable the button or mark
                                                   // it bought.
                                                   if(PurchaseManager.getInstance().isPending()) {
                                                       showBuyPremiumButton();
                                                   }
                                                   if(!isPremium) {
                                                       // isPremium is false in this branch, so this always
                                                       // enables the button.
                                                       btnBuyPremium.setEnabled(!isPremium);

                                                       // Each tap launches the premium purchase, and
                                                       // PremiumPurchaseCallback reports a failure.
                                                       btnBuyPremium.setOnClickListener(v -> PurchaseManager.getInstance()
                                                                                                     .launchPurchase(getActivity(), PurchaseManager.premiumSku,
                                                                                                             new PremiumPurchaseCallback(this)));
                                                   }
                                                   else {
                                                       showPremiumPurchased();
                                                   }
                                               }
                                           }
                                       });
    }

    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);

        // unbind sets every bound field to null, which is why later callbacks test btnBuyPremium
        // for null.
        if(unbinder != null)
            unbinder.unbind();

        if(purchaseSubscription != null) {
            purchaseSubscription.dispose();
        }

        if(skuSubscription != null) {
            skuSubscription.dispose();
        }

        if(premiumSubscription != null && !premiumSubscription.isDisposed()) {
            premiumSubscription.dispose();
        }
    }

    @Override
    protected void onDetach(View view) {
        super.onDetach(view);

        // Only the purchase-event subscription ends on detach; the next onAttach creates a new
        // one.
        if(purchaseSubscription != null && !purchaseSubscription.isDisposed()) {
            purchaseSubscription.dispose();
        }
    }

    @TargetApi(21)
    @Override
    protected void onAttach(View view) {
        super.onAttach(view);


        if(getActivity() != null) {
            AnalyticsTracker.getInstance(getActivity().getApplicationContext()).logScreenView("settings");
        }

        applyNavigationBarColor(context, R.color.settings_primary);

        drawerToggle.syncState();

        // State is reloaded on every attach, so returning to the screen refreshes the switch,
        // premium and referral views.
        loadSettingsState();

        // A purchase of the premium SKU, matched ignoring case, marks the button as bought at
        // once.
        purchaseSubscription = PurchaseManager.getInstance().getPurchaseSubject()
                                       .subscribe(
                                               sku -> {
                                                   if(sku.equalsIgnoreCase(PurchaseManager.premiumSku)) {
                                                       showPremiumPurchased();
                                                   }
                                               }
                                       );
    }

    @Override
    public com.hannesdorfmann.mosby3.mvp.MvpPresenter createPresenter() {
        return new SettingsPresenter(ReferralManager.getInstance(context.getApplicationContext()));
    }

    @Override
    public void showCookiesResetDone() {
        Toasty.custom(context, context.getString(R.string.operation_complete), null, context.getResources().getColor(R.color.white),
                context.getResources().getColor(R.color.settings_primary), 0, false, true).show();
    }

    @Override
    public void showOperationError() {
        showInfoDialog(context, R.string.error_title, R.string.error_operation);
    }

    @Override
    public void showHistoryResetDone() {
        Toasty.custom(context, context.getString(R.string.operation_complete), null, context.getResources().getColor(R.color.white),
                context.getResources().getColor(R.color.settings_primary), 0, false, true).show();
    }

    @SuppressLint("CheckResult")
    @Override
    public void showDatabaseResetDone() {
        // Duration 1 is Toast.LENGTH_LONG, longer than the 0 used by the other toasts.
        Toasty.custom(context, context.getString(R.string.wait_few_seconds_to_restart), null, context.getResources().getColor(R.color.white),
                context.getResources().getColor(R.color.settings_primary), 1, false, true).show();

        // The activity is finished right after the message is queued.
        if(getActivity() != null)
            getActivity().finish();
    }

    @Override
    public void showReferralCount(Integer count) {
        tvActualReferralMade.setVisibility(View.VISIBLE);
        // count fills the placeholder in the invitations_accepted string.
        tvActualReferralMade.setText(String.format(context.getString(R.string.invitations_accepted), count));
    }

    @Override
    public void showReferralCountError() {

    }

    @Override
    public void showReferralData(ReferralData referralData) {
        // Only a positive activation timestamp shows the end date. Zero or less leaves the views
        // and the progress indicator as they are. The date adds 15778476 seconds, converted to
        // 15778476000 milliseconds, to the timestamp; for example 1000 becomes 15778477000.
        if(referralData.getActivationReferralTimeStamp() > 0) {
            String dateString = DateFormatter.formatDate(Long.valueOf(
                    referralData.getActivationReferralTimeStamp()) + TimeUnit.SECONDS.toMillis(15778476));

            tvActualReferralMade.setVisibility(View.VISIBLE);
            tvDateEndBonusReferral.setVisibility(View.VISIBLE);
            tvDateEndBonusReferral.setText(String.format(context.getString(R.string.adv_removed_until), dateString));

            // Progress is hidden only in this branch.
            host.hideProgress();

        }
    }

}
