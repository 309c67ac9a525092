/*
 * Shows the rate-the-app screen. Once the user picks a rating, a feedback mail button appears;
 * ratings of 4 or more also reveal share and store-rating buttons, and lower ones show a "what is
 * wrong" message. Leaving with back after rating logs the rating to analytics and stores the voted
 * flag. Leaving without a rating is intercepted by a dialog that can postpone the prompt or stop
 * it for good. Views are bound in onCreateView and released in onDestroyView.
 */
package it.ixnenex.tdownloader.askreview;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;

import it.ixnenex.amerigo.R;
import it.ixnenex.AnalyticsTracker;
import it.ixnenex.PlayServicesChecker;
import it.ixnenex.ReferralShareManager;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.ActivityLauncher;

import java.util.Date;

public class AskReviewAppViewController extends BaseController {

    private LayoutInflater layoutInflater;
    private View rootView;
    private Unbinder unbinder;
    private Context context;
    private ContextThemeWrapper themeWrapper;

    @BindView(R.id.v_status_bar)
    View vStatusBar;

    @BindView(R.id.rl_status_bar)
    RelativeLayout rlStatusBar;


    @BindView(R.id.tv_title_ask)
    AppCompatTextView tvTitleAsk;

    @BindView(R.id.tv_content_ask)
    AppCompatTextView tvContentAsk;

    @BindView(R.id.tv_content_ask_final)
    AppCompatTextView tvContentAskFinal;



    @BindView(R.id.tb_vote_app)
    AppCompatRatingBar tbVoteApp;

    @BindView(R.id.tv_response_feedback)
    TextView tvResponseFeedback;

    @BindView(R.id.btn_send_mail_feedback)
    AppCompatButton btnSendMailFeedback;

    @BindView(R.id.btn_vote_playstore)
    AppCompatButton btnVotePlaystore;

    @BindView(R.id.ll_answer_data)
    LinearLayout llAnswerData;

    @BindView(R.id.btn_share_facebook)
    AppCompatButton btnShareFacebook;

    @BindView(R.id.btn_referral_info)
    AppCompatButton btnReferralInfo;

    @BindView(R.id.tv_referral)
    TextView tvReferral;

    /**
     * -1 means the user has not rated yet, which handleBack checks to decide whether to show the
     * dialog; only user touches on the rating bar change it.
     */
    private float rating = -1;


    /**
     * The presenter has no behaviour of its own; it only satisfies the MVP base class.
     */
    @Override
    public com.hannesdorfmann.mosby3.mvp.MvpPresenter createPresenter() {
        return new AskReviewDialogFlow();
    }


    /**
     * Offers three exits. Stay just closes the dialog and leaves the screen open. Later stores the
     * current time under the last-shown key and closes the screen. The neutral choice stores the
     * don't-show-anymore flag and closes the screen.
     */
    private void showVoteDialog() {
        final com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(context);
        builder.title(R.string.why_dont_vote_title);
        builder.content(R.string.why_dont_vote_content);
        builder.onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction action) {
                // stay on the screen so the user can still vote
            }
        });
        builder.onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction action) {
                long now = new Date().getTime();
                PreferenceStore.getInstance(getActivity(), "tdownloader_preference").put("tdownloader_last_show_rating_timestamp", now);
                getRouter().popCurrentController();
            }
        });
        builder.onNeutral(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction action) {
                PreferenceStore.getInstance(getActivity(), "tdownloader_preference").put("tdownloader_dont_show_anymore", true);
                getRouter().popCurrentController();
            }
        });
        builder.autoDismiss(true);
        builder.cancelable(true);
        builder.positiveText(R.string.stay_and_vote);
        builder.positiveColorRes(R.color.colorPrimary);
        builder.negativeText(R.string.later);
        builder.negativeColorRes(R.color.black_66);
        builder.neutralText(R.string.dont_remember);
        builder.neutralColorRes(R.color.black_66);
        builder.show();
    }



    @Override
    protected void onAttach(View view) {
        super.onAttach(view);

        // When in-app billing is reported as supported, the referral button and text are removed
        // from the layout on each attach.
        if(PlayServicesChecker.getInstance().isIabSupported()){
            btnReferralInfo.setVisibility(View.GONE);
            tvReferral.setVisibility(View.GONE);
        }
    }

    @Override
    protected View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        this.layoutInflater = layoutInflater;
        // Cloning the inflater with this wrapper makes the layout inflate with Archive_Files_Theme
        // instead of the plain activity theme.
        themeWrapper = new ContextThemeWrapper(getActivity(), R.style.Archive_Files_Theme);
        this.layoutInflater = layoutInflater.cloneInContext(themeWrapper);
        this.rootView = this.layoutInflater.inflate(getLayoutResId(), viewGroup, false);
        // handleBack uses this context to tell whether the view has been created; it stays null
        // until the first onCreateView.
        context = this.getActivity();
        this.unbinder = ButterKnife.bind(this, this.rootView);


        applyStatusBarColor(rootView, R.color.transfer_primary_dark);
        applyNavigationBarColor(context, R.color.transfer_primary);


        // Only changes made by the user count; programmatic changes to the bar leave the rating
        // and the view as they are.
        tbVoteApp.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            if(fromUser){
                this.rating = rating;
                updateFeedbackView(rating);
            }

        });


        btnSendMailFeedback.setOnClickListener(v -> {
            ActivityLauncher.sendFeedbackMail(context, String.format(context.getResources().getString(R.string.send_mail_feedback_formatted), context.getString(R.string.app_name)));
        });

        btnVotePlaystore.setOnClickListener(v -> {
            // The same billing check as in onAttach picks which rating page opens.
            if(PlayServicesChecker.getInstance().isIabSupported()){
                ActivityLauncher.openRatingPage(context);
            }else {
                ActivityLauncher.openAlternativeRatingPage(context);
            }
        });

        btnShareFacebook.setOnClickListener(v -> {
            ReferralShareManager.getInstance().shareReferralLink(context);
        });

        btnReferralInfo.setOnClickListener(v -> {
            // The host activity is cast to MainRouterActivity, so this button works only inside
            // that activity.
            if (this.getActivity() != null) {
                ((MainRouterActivity) this.getActivity()).onShowReferral();
            }
        });




        return rootView;
    }

    /**
     * Ratings of 4 and above show the thanks text with the share and store buttons. Lower ratings,
     * e.g. 3.5, ask what is wrong and set those buttons INVISIBLE, which keeps their space in the
     * layout.
     */
    private void updateFeedbackView(float rating){
        llAnswerData.setVisibility(View.VISIBLE);
        btnSendMailFeedback.setVisibility(View.VISIBLE);

        if(rating >= 4){
            tvResponseFeedback.setText(R.string.thanks_for_feedback);
            btnShareFacebook.setVisibility(View.VISIBLE);
            btnVotePlaystore.setVisibility(View.VISIBLE);
        }else {
            tvResponseFeedback.setText(R.string.what_is_wrong_in_app_ask);
            btnShareFacebook.setVisibility(View.INVISIBLE);
            btnVotePlaystore.setVisibility(View.INVISIBLE);
        }
    }


    protected int getLayoutResId() {
        return R.layout.feeback_user_ask_controller_layout;
    }


    /**
     * With no rating yet, back is consumed and the dialog is shown instead. Otherwise the rating
     * is logged times ten as a whole number, e.g. 3.5 becomes 35, and the voted flag is stored
     * before normal back handling. Before the view exists, back goes straight to the default
     * handling.
     */
    @Override
    public boolean handleBack() {

        if(context != null){
            if(rating == -1){
                showVoteDialog();
                return true;
            }else {
                AnalyticsTracker.getInstance(context).logVoteNormalized((long) (rating * 10));
            }
            PreferenceStore.getInstance(getActivity(), "tdownloader_preference").put("tdownloader_user_voted_app", true);
            return super.handleBack();
        }

        return super.handleBack();


    }



    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);
        // unbinder is null if the view was never bound; unbinding clears every bound view field.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }




}
