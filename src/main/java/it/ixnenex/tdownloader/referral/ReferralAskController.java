/*
 * Asks the user whether they want the referral offer and routes the answer. "No" and the back key
 * both log an analytics event and pop the controller; back does so only after a confirmation
 * dialog. "Yes" swaps this controller for RemoveAdvViewController. Clicks reach click_no and
 * click_si through the view binding set up in onCreateView, which also logs that the dialog was
 * shown.
 */
package it.ixnenex.tdownloader.referral;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler;
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.CrashReporter;
import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.removeadv.RemoveAdvViewController;

public class ReferralAskController extends BaseController {

    @BindView(R.id.btn_referral_no) AppCompatButton btnReferralNo;
    @BindView(R.id.btn_referral_si) AppCompatButton btnReferralSi;
    @BindView(R.id.dialog_container)
    LinearLayout dialogContainer;

    private View rootView;
    private Unbinder unbinder;
    private Context context;

    @Override
    public MvpPresenter createPresenter() {
        return new ReferralObjectBase();
    }

    /**
     * Pops this specific controller, and only when the backstack is non-empty; any exception from
     * the router is reported to CrashReporter instead of escaping the click.
     */
    @OnClick(R.id.btn_referral_no)
    public void click_no(View v) {
        AnalyticsTracker.getInstance(context).logReferralUserNotInterested();
        try {
            if(getRouter().getBackstackSize() > 0) {
                getRouter().popController(this);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * replaceTopController puts the new controller in place of the current top one, so going back
     * from it does not return here. The "referral" tag lets the router find it by tag; a
     * horizontal slide runs on push and a fade on pop.
     */
    @OnClick(R.id.btn_referral_si)
    public void click_si(View v) {
        RemoveAdvViewController controller = new RemoveAdvViewController();
        getRouter().replaceTopController(RouterTransaction.with(controller)
                .pushChangeHandler(new HorizontalChangeHandler(false))
                .popChangeHandler(new FadeChangeHandler())
                .tag("referral")
        );
    }

    /**
     * Returns true so the router skips its default pop. Leaving happens only through the callback
     * passed after the exit label, which logs and pops; the other two callbacks do nothing.
     */
    @Override
    public boolean handleBack() {
        showConfirmDialog(getActivity(), R.string.warning, getActivity().getResources().getString(R.string.dont_want_remove_adv_free), () -> {

        }, R.color.archive_primary, R.string.no_wait, R.string.exit, () -> {
            AnalyticsTracker.getInstance(context).logReferralUserNotInterestedPop();
            getRouter().popCurrentController();
        }, () -> {});

        return true;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        // The activity is cached before anything uses it, since the click handler and handleBack
        // both log through it.
        context = getActivity();
        unbinder = ButterKnife.bind(this, rootView);
        // Logged each time the view is created, including when the view is recreated.
        AnalyticsTracker.getInstance(context).logReminderReferralDialogAsk();
        return rootView;
    }

    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);
        unbinder.unbind();
    }

    protected int getLayoutId() {
        return R.layout.referral_ask_controller_layout;
    }
}
