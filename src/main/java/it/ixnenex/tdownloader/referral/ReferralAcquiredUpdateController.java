/*
 * Shows referral progress as five indicator views plus either a progress panel or a completion
 * panel, based on the acquiredCount given to the constructor. onCreateView inflates and binds the
 * layout. onAttach then calls updateIndicators, which fills the indicators, picks the panel and
 * wires the buy and close buttons, so the bound fields must exist before it runs. acquiredCount is
 * written to the saved-state bundle and read back on restore, so a controller rebuilt through the
 * no-argument constructor still shows the same count.
 */
package it.ixnenex.tdownloader.referral;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.PurchaseManager;
import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.referral.customview.ReferralAcquiredStateIndicator;

import java.util.ArrayList;
import java.util.List;

public class ReferralAcquiredUpdateController extends BaseController {

    /**
     * Five indicators in display order; updateIndicators marks the first acquiredCount of them as
     * acquired.
     */
    @BindView(R.id.Referral_indicator_1)
    ReferralAcquiredStateIndicator ReferralIndicator1;
    @BindView(R.id.Referral_indicator_2)
    ReferralAcquiredStateIndicator ReferralIndicator2;
    @BindView(R.id.Referral_indicator_3)
    ReferralAcquiredStateIndicator ReferralIndicator3;
    @BindView(R.id.Referral_indicator_4)
    ReferralAcquiredStateIndicator ReferralIndicator4;
    @BindView(R.id.Referral_indicator_5)
    ReferralAcquiredStateIndicator ReferralIndicator5;
    @BindView(R.id.btn_buy_now)
    AppCompatButton btnBuyNow;

    @BindView(R.id.tv_close_dialog) TextView tvCloseDialog;
    @BindView(R.id.tv_close_dialog_full_acquired) TextView tvCloseDialogFullAcquired;

    /**
     * The two containers below are alternative panels: updateIndicators makes exactly one VISIBLE
     * and sets the other to GONE.
     */
    @BindView(R.id.dialog_background) View dialogBackground;
    @BindView(R.id.dialog_window) FrameLayout dialogWindow;
    @BindView(R.id.dialog_container_referral_acquired) LinearLayout dialogContainerReferralAcquired;
    @BindView(R.id.dialog_container_referral_full_acquired) LinearLayout dialogContainerReferralFullAcquired;
    @BindView(R.id.iv_medal) ImageView ivMedal;


    private View rootView;
    private Unbinder unbinder;
    Context context;

    /**
     * Bundle key for acquiredCount; the class-name prefix keeps it distinct from other keys stored
     * in the same bundle.
     */
    private static final String KEY_ACQUIRED_COUNT = "ReferralAcquiredUpdateController.acquiredCount";

    /**
     * Boxed so that "not set" can be represented. It stays null after the no-argument constructor
     * until saved state supplies it. updateIndicators unboxes it, so it must be set before the
     * controller is attached.
     */
    private Integer acquiredCount;

    /**
     * Used when the controller is recreated from saved state, since Conductor instantiates
     * controllers through a public no-argument or Bundle constructor; acquiredCount then comes
     * from onRestoreInstanceState.
     */
    public ReferralAcquiredUpdateController() {
    }

    public ReferralAcquiredUpdateController(Integer acquiredCount) {
        this.acquiredCount = acquiredCount;
    }

    /**
     * Resets every indicator to not acquired with its 1-based number, then marks indicator i+1
     * acquired when i < acquiredCount. Example: acquiredCount 3 gives indicators 1 to 3 acquired
     * and 4 and 5 not. Any count of 5 or more fills all five and selects the completion panel.
     */
    private void updateIndicators() {
        List<ReferralAcquiredStateIndicator> indicatorList = new ArrayList<>();

        ReferralIndicator1.setAcquiredState(false, 1);
        indicatorList.add(ReferralIndicator1);
        ReferralIndicator2.setAcquiredState(false, 2);
        indicatorList.add(ReferralIndicator2);
        ReferralIndicator3.setAcquiredState(false, 3);
        indicatorList.add(ReferralIndicator3);
        ReferralIndicator4.setAcquiredState(false, 4);
        indicatorList.add(ReferralIndicator4);
        ReferralIndicator5.setAcquiredState(false, 5);
        indicatorList.add(ReferralIndicator5);

        for(int i = 0; i < indicatorList.size(); i ++) {
            if(i < acquiredCount) {
                indicatorList.get(i).setAcquiredState(true, i + 1);
            } else {
                indicatorList.get(i).setAcquiredState(false, i + 1);
            }
        }

        // The threshold 5 equals the number of indicators: below it the progress panel shows, and
        // at or above it the completion panel shows.
        if(acquiredCount < 5){ //non è ancora stata completata l'azione dell'utente
            dialogContainerReferralAcquired.setVisibility(View.VISIBLE);
            dialogContainerReferralFullAcquired.setVisibility(View.GONE);
        } else {
            dialogContainerReferralAcquired.setVisibility(View.GONE);
            dialogContainerReferralFullAcquired.setVisibility(View.VISIBLE);
            // Logged on every attach where the count is 5 or more, since updateIndicators runs
            // from onAttach.
            AnalyticsTracker.getInstance(context).logUserCompletedReferralDialog();
        }

        // Listeners are reassigned on each attach; the purchase listener receives this controller.
        btnBuyNow.setOnClickListener(v -> PurchaseManager.getInstance().launchPurchase(getActivity(), PurchaseManager.premiumSku, new ReferralAcquiredUpdatePurchaseListener(this)));
        // Both close texts pop whichever controller is on top of the router, not specifically this
        // one.
        tvCloseDialog.setOnClickListener(v -> getRouter().popCurrentController());
        tvCloseDialogFullAcquired.setOnClickListener(v -> getRouter().popCurrentController());
    }

    protected int getLayoutId() {
        return R.layout.referral_acquired_update_controller_layout;
    }

    /**
     * The cast holds because createPresenter returns a ReferralObjectBase.
     */
    @Override
    public ReferralObjectBase getPresenter() {
        return (ReferralObjectBase) super.getPresenter();
    }

    @Override
    public MvpPresenter createPresenter() {
        return new ReferralObjectBase();
    }

    /**
     * Refreshes the indicators on every attach, after onCreateView has bound the views.
     */
    @Override
    protected void onAttach(View view) {
        super.onAttach(view);
        updateIndicators();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        // The activity is cached here for the analytics call in updateIndicators.
        context = getActivity();
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null count is saved, so a controller that never received one writes no key.
        if (acquiredCount != null) {
            outState.putInt(KEY_ACQUIRED_COUNT, acquiredCount);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The containsKey guard leaves acquiredCount untouched when nothing was saved, instead of
        // taking getInt's default of 0.
        if (savedInstanceState.containsKey(KEY_ACQUIRED_COUNT)) {
            acquiredCount = savedInstanceState.getInt(KEY_ACQUIRED_COUNT);
        }
    }

    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);
        // Unbinding sets the bound view fields to null, so nothing may touch them until the next
        // onCreateView binds them again.
        unbinder.unbind();
    }
}
