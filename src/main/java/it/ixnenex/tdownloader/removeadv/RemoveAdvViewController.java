/*
 * Screen offering three ways to drop advertising: completing a survey, sharing a referral link, or
 * buying the premium item. onCreateView inflates and binds the views, sizes them from the screen
 * dimensions and wires the referral and purchase actions. Each onAttach passes this device's
 * ANDROID_ID to the presenter's search and subscribes to survey status changes, which rebuild the
 * first option or open dialogs. onDetach disposes that subscription. showResult takes a referral
 * count and fills the five indicators. Bindings are released in onDestroy.
 */
package it.ixnenex.tdownloader.removeadv;

import android.graphics.Paint;
import android.provider.Settings;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.flipboard.bottomsheet.BottomSheetLayout;

import com.orhanobut.logger.Logger;
import com.pollfish.main.PollFish;

import io.reactivex.disposables.Disposable;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.PurchaseManager;
import it.ixnenex.ReferralManager;
import it.ixnenex.ReferralShareManager;
import it.ixnenex.SurveyManager;
import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.referral.customview.ReferralAcquiredStateIndicator;
import it.ixnenex.tdownloader.download2.TransferUtils;

import java.util.ArrayList;

public class RemoveAdvViewController extends BaseController implements RemoveAdvView {
    @BindView(R.id.Referral_indicator_1) ReferralAcquiredStateIndicator ReferralIndicator1;
    @BindView(R.id.Referral_indicator_2) ReferralAcquiredStateIndicator ReferralIndicator2;
    @BindView(R.id.Referral_indicator_3) ReferralAcquiredStateIndicator ReferralIndicator3;
    @BindView(R.id.Referral_indicator_4) ReferralAcquiredStateIndicator ReferralIndicator4;
    @BindView(R.id.Referral_indicator_5) ReferralAcquiredStateIndicator ReferralIndicator5;
    @BindView(R.id.bottomsheet) BottomSheetLayout              bottomsheet;
    @BindView(R.id.rl_containers_balls) FrameLayout                    rlContainersBalls;
    @BindView(R.id.rl_container_options) RelativeLayout                 rlContainerOptions;
    @BindView(R.id.rl_status_bar) RelativeLayout                 rlStatusBar;
    @BindView(R.id.rl_first_option) RelativeLayout                 rlFirstOption;
    @BindView(R.id.rl_second_option) RelativeLayout                 rlSecondOption;
    @BindView(R.id.rl_third_option) RelativeLayout                 rlThirdOption;
    @BindView(R.id.v_status_bar) View                           vStatusBar;
    @BindView(R.id.v_first_ball) View                           vFirstBall;
    @BindView(R.id.v_second_ball) View                           vSecondBall;
    @BindView(R.id.v_third_ball) View                           vThirdBall;
    @BindView(R.id.tv_2_month_label) TextView                       tv2MonthLabel;
    @BindView(R.id.tv_6_month_label) TextView                       tv6MonthLabel;
    @BindView(R.id.tv_4_ever_label) TextView                       tv4EverLabel;
    @BindView(R.id.ll_referral_acquired) LinearLayout                   llReferralAcquired;
    @BindView(R.id.ask_remove_adv_label) AppCompatTextView              askRemoveAdvLabel;
    @BindView(R.id.tv_first_option_label) AppCompatTextView              tvFirstOptionLabel;
    @BindView(R.id.tv_second_option_label) AppCompatTextView              tvSecondOptionLabel;
    @BindView(R.id.tv_second_option_label_2) AppCompatTextView              tvSecondOptionLabel2;
    @BindView(R.id.tv_third_option_label) AppCompatTextView              tvThirdOptionLabel;
    @BindView(R.id.tv_first_option_action) AppCompatTextView              tvFirstOptionAction;
    @BindView(R.id.tv_second_option_action) AppCompatTextView              tvSecondOptionAction;
    @BindView(R.id.tv_third_option_action) AppCompatTextView              tvThirdOptionAction;
    /**
     * Survey status subscription. It is replaced on each onAttach and disposed in onDetach.
     */
    private Disposable subscription;
    
    private View      rootView;
    /**
     * Set in onCreateView. onDestroy checks it for null in case no view was ever created.
     */
    private Unbinder unbinder;
    
    @Override
    public void showError() {
    
    }
    
    /**
     * Helper function to update the referral indicators using the number of referral accepted
     *
     * @param validUsers Integer : number of referral accepted
     */
    private void updateReferralIndicators(Integer validUsers) {
        // Every indicator is first reset to pending with its 1-based index. The list fixes the
        // order the loop walks.
        ArrayList<ReferralAcquiredStateIndicator> referralIndicators = new ArrayList<>();
        
        ReferralIndicator1.setAcquiredState(false, 1);
        referralIndicators.add(ReferralIndicator1);
        ReferralIndicator2.setAcquiredState(false, 2);
        referralIndicators.add(ReferralIndicator2);
        ReferralIndicator3.setAcquiredState(false, 3);
        referralIndicators.add(ReferralIndicator3);
        ReferralIndicator4.setAcquiredState(false, 4);
        referralIndicators.add(ReferralIndicator4);
        ReferralIndicator5.setAcquiredState(false, 5);
        referralIndicators.add(ReferralIndicator5);
        
        for (int i = 0; i < referralIndicators.size(); i++) {
            // validUsers is unboxed here, so a null count throws. Example: 3 marks indicators 1 to
            // 3 acquired and leaves 4 and 5 showing their numbers. Any count of 5 or more fills
            // all five, and 0 or less fills none.
            if (i < validUsers) {
                referralIndicators.get(i).setAcquiredState(true, i + 1);
            } else {
                referralIndicators.get(i).setAcquiredState(false, i + 1);
            }
        }
        
        llReferralAcquired.setVisibility(View.VISIBLE);
    }
    
    /**
     * Helper function used to setup the click listeners for the second and third options
     */
    private void setupClickListeners() {
        // Order on tap: the event is logged, a wait dialog opens, then the chooser share starts
        // with this controller passed along.
        tvSecondOptionAction.setOnClickListener((v) -> {
            AnalyticsTracker.getInstance(context).logReferralFromRemoveAdvView();
            showWaitDialog(context, R.color.colorPrimary);
            ReferralShareManager.getInstance().shareReferralLinkWithChooser(context, this);
        });
        
        tvThirdOptionAction.setOnClickListener((v) -> {
            // Each tap builds a new RemoveAdvPurchaseListener that wraps this controller.
            PurchaseManager.getInstance().launchPurchase(getActivity(), PurchaseManager.premiumSku, new RemoveAdvPurchaseListener(this));
        });
        
    }
    
    /**
     * Helper function to layout all views
     */
    private void layoutOptionViews() {
        // The pair is read as maxTop (first) and halfTop (second). Everything below scales from
        // halfTop, and the branch depends on halfTop divided by maxTop.
        Pair<Integer, Integer> sizes = TransferUtils.getScreenSize();
        
        int    maxTop   = sizes.first;
        int    halfTop  = sizes.second;
        // Multiplying by 1.0d first forces floating-point division; with ints alone, 1920 / 1080
        // would give 1. Example: (1080, 1920) gives 1.777…, which is below 1.78, so an exact 16:9
        // pair takes the else branch.
        double ratio    = 1.0d * halfTop / maxTop * 1.0d;
        double ballDivi = 0;
        double labelDiv = 0;
        int    topVal   = 0;
        
        // Ratios of 1.78 or more get smaller balls (0.8 of halfTop), label divisor 1.9 and a 200dp
        // top offset. All others get full-size balls, 2.1 and 115dp.
        if (ratio >= 1.78) {
            ballDivi = 0.8;
            labelDiv = 1.9;
            topVal = (int) TransferUtils.dpToPx(200f, context);
        } else {
            ballDivi = 1d;
            labelDiv = 2.1;
            topVal = (int) TransferUtils.dpToPx(115f, context);
        }
        
        // The diameters are halfTop * ballDivi divided by 3, 2 and 1.5, so each ball is larger
        // than the one before. With halfTop 1920 and ballDivi 1 they are 640, 960 and 1280 px.
        double diameterFirst  = halfTop * ballDivi / 3f;
        double diameterSecond = halfTop * ballDivi / 2f;
        double diameterThird  = halfTop * ballDivi / 1.5f;
        
        // Options
        TransferUtils.setViewHeight(topVal, askRemoveAdvLabel);
        
        // The options and balls containers get the same topMargin, so the option rows start level
        // with the balls. These casts throw ClassCastException unless both sit in a FrameLayout.
        FrameLayout.LayoutParams lp_FrameLayout = (FrameLayout.LayoutParams) rlContainerOptions.getLayoutParams();
        
        lp_FrameLayout.topMargin = topVal;
        rlContainerOptions.setLayoutParams(lp_FrameLayout);
        
        lp_FrameLayout = (FrameLayout.LayoutParams) rlContainersBalls.getLayoutParams();
        
        lp_FrameLayout.topMargin = topVal;
        rlContainersBalls.setLayoutParams(lp_FrameLayout);
        
        ViewGroup.LayoutParams lp_balls;
        
        lp_balls = vFirstBall.getLayoutParams();
        // Width and height get the same truncated diameter, so each ball occupies a square box.
        lp_balls.width = lp_balls.height = (int) diameterFirst;
        vFirstBall.setLayoutParams(lp_balls);
        
        lp_balls = (FrameLayout.LayoutParams) vSecondBall.getLayoutParams();
        lp_balls.width = lp_balls.height = (int) diameterSecond;
        vSecondBall.setLayoutParams(lp_balls);
        
        lp_balls = (FrameLayout.LayoutParams) vThirdBall.getLayoutParams();
        lp_balls.width = lp_balls.height = (int) diameterThird;
        vThirdBall.setLayoutParams(lp_balls);
        
        // Each later ball moves down by a share of the previous diameter, and every ball moves
        // left by a bit over half its own, so the balls overlap and partly leave the left edge.
        // Example with 640 and 960: the second ball drops 320 and the third 768. The first ball
        // shifts X by -365.7.
        vSecondBall.setTranslationY((float) (1d * (diameterFirst) / 2));
        vThirdBall.setTranslationY((float) (1d * (diameterSecond) / 1.25));
        
        vFirstBall.setTranslationX((float) (1d * -(diameterFirst) / 1.75));
        vSecondBall.setTranslationX((float) (1d * -(diameterSecond) / 1.65));
        vThirdBall.setTranslationX((float) (1d * -(diameterThird) / 1.65));
        
        // Label offsets add up: each label adds a share of one more ball to the previous label's
        // offset. With 640, 960, 1280 and labelDiv 2.1, the offsets are 142.2, then 384 + 142.2 =
        // 526.2, then 609.5 + 526.2 = 1135.7.
        tv2MonthLabel.setTranslationY((float) (diameterFirst / 4.5));
        tv6MonthLabel.setTranslationY((float) ((float) (diameterSecond / 2.5) + diameterFirst / 4.5));
        tv4EverLabel.setTranslationY((float) (diameterThird / labelDiv) + (float) ((float) (diameterSecond / 2.5) + diameterFirst / 4.5));
        
        tv2MonthLabel.setTranslationX(TransferUtils.dpToPx(16f, context));
        tv4EverLabel.setTranslationX(TransferUtils.dpToPx(16f, context));
        tv6MonthLabel.setTranslationX(TransferUtils.dpToPx(16f, context));
        
        
        // Row heights follow the balls: 640 gives 448 and 960 gives 576. requestLayout is needed
        // because the params are edited in place, not passed back with setLayoutParams. The third
        // row's height stays as the layout sets it.
        RelativeLayout.LayoutParams lpparent = (RelativeLayout.LayoutParams) rlFirstOption.getLayoutParams();
        lpparent.height = (int) (diameterFirst * 0.7d);
        rlFirstOption.requestLayout();
        
        lpparent = (RelativeLayout.LayoutParams) rlSecondOption.getLayoutParams();
        lpparent.height = (int) (diameterSecond * 0.6d);
        rlSecondOption.requestLayout();
        
        
        tvSecondOptionAction.setPaintFlags(tvSecondOptionAction.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvThirdOptionAction.setPaintFlags(tvThirdOptionAction.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        
        // First item
        rlFirstOption.setPadding((int) (diameterFirst / 2), 0, (int) TransferUtils.dpToPx(12f, context), 0);
        
        
        // Second item
        rlSecondOption.setPadding((int) (diameterSecond / 2.2), 0, (int) TransferUtils.dpToPx(12f, context), 0);
        
        // Third item
        rlThirdOption.setPadding((int) (diameterThird / 2.2), 0, (int) TransferUtils.dpToPx(12f, context), 0);
    }
    
    protected int getLayoutId() {
        return R.layout.remove_adv_controller_layout;
    }
    
    @Override
    public RemoveAdvPresenter getPresenter() {
        // The cast holds as long as createPresenter returns a RemoveAdvPresenter.
        return (RemoveAdvPresenter) super.getPresenter();
    }
    
    /**
     * Updates the first option with available surveys, if any
     *
     * @param available Boolean . if true there are new surveys to be completed
     */
    public void updateFirstOption(Boolean available) {
        // available is unboxed, so null throws. With no survey, the action gets 16sp text and
        // loses its click listener. Otherwise it gets 20sp underlined text and a listener.
        if (!available) {
            tvFirstOptionAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            tvFirstOptionAction.setText(R.string.no_survey_available);
            tvFirstOptionAction.setOnClickListener(null);
        } else {
            tvFirstOptionAction.setText(R.string.start_now);
            tvFirstOptionAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            tvFirstOptionAction.setPaintFlags(tvFirstOptionAction.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tvFirstOptionAction.setOnClickListener((v) -> {
                AnalyticsTracker.getInstance(context).logSurveyStartedIfPresent();
                // Availability is checked again when tapped, not taken from setup. PollFish.show
                // runs only if the manager reports a survey and its status string is
                // STATUS_SURVEY_AVAILABLE. Otherwise a warning dialog explains that none is
                // available.
                if (SurveyManager.getInstance().isSurveyAvailable() && SurveyManager.getInstance().getStatus().equalsIgnoreCase("STATUS_SURVEY_AVAILABLE")) {
                    AnalyticsTracker.getInstance(context).logSurveyStarted();
                    PollFish.show();
                } else {
                    AnalyticsTracker.getInstance(context).logSurveyNotStarted();
                    showInfoDialog(context, R.string.warning, R.string.no_survey_available);
                }
            });
            
        }
    }
    
    @Override
    public void showResult(Integer number) {
        updateReferralIndicators(number);
    }
    
    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // context comes from the activity before binding and layout, because layoutOptionViews and
        // the listeners use it for dp conversion and the manager singletons.
        rootView = inflater.inflate(getLayoutId(), container, false);
        context = getActivity();
        unbinder = ButterKnife.bind(this, rootView);
        applyStatusBarColor(rootView, R.color.advertising);
        
        // layoutOptionViews reads bound fields, so it must come after ButterKnife.bind.
        layoutOptionViews();
        setupClickListeners();
        
        AnalyticsTracker.getInstance(context).logScreenView("remove_adv");
        return rootView;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }
    
    @Override
    protected void onAttach(View view) {
        super.onAttach(view);
        // Relies on the context set in onCreateView.
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        getPresenter().search(android_id);
        
        // Sets the first option from the current state now, so the row is correct before the
        // stream emits anything.
        updateFirstOption(SurveyManager.getInstance().isSurveyAvailable());
        
        // Status strings are matched ignoring case. A value outside these five is only logged.
        subscription = SurveyManager.getInstance().getStatusStream().subscribe(s -> {
            Logger.d(s);
            if (s.equalsIgnoreCase("STATUS_SURVEY_COMPLETED")) {
                // The confirm action of this dialog pops this controller. The cast just below
                // throws if the activity does not implement ControllerHost. A null activity only
                // skips hiding the progress indicator.
                showConfirmDialogWithDismiss(context, context.getString(R.string.congratulations_referral), context.getString(R.string.one_month_price), () -> {
                    getRouter().popCurrentController();
                }, R.color.advertising, R.string.close, null, false);
                BaseController.ControllerHost host = (BaseController.ControllerHost) getActivity();
                if (host != null) {
                    host.hideProgress();
                }
            } else if (s.equalsIgnoreCase("STATUS_SURVEY_USER_NOT_ELIGIBILE")) {
                AnalyticsTracker.getInstance(context).logSurveyUserNotEligible();
                showInfoDialog(context, R.string.warning, R.string.user_not_eligible_survey);
            } else if (s.equalsIgnoreCase("STATUS_SURVEY_ERROR")) {
                showInfoDialog(context, R.string.warning, R.string.error_operation);
            } else if (s.equalsIgnoreCase("STATUS_SURVEY_AVAILABLE")) {
                updateFirstOption(true);
            } else if (s.equalsIgnoreCase("STATUS_SURVEY_NOT_AVAILABLE")) {
                updateFirstOption(false);
            }
        });
    }
    
    @Override
    protected void onDetach(View view) {
        super.onDetach(view);
        // Null before the first onAttach. Disposing an already disposed subscription is avoided by
        // the check.
        if (subscription != null) {
            if (!subscription.isDisposed()) {
                subscription.dispose();
            }
        }
    }
    
    @Override
    public com.hannesdorfmann.mosby3.mvp.MvpPresenter createPresenter() {
        // The manager is obtained with the application context rather than the activity.
        return new RemoveAdvPresenter(ReferralManager.getInstance(context.getApplicationContext()));
    }
}
