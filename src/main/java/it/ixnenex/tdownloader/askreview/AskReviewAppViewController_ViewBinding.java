/*
 * Connects each @BindView field of AskReviewAppViewController to its view in the inflated layout,
 * and clears them again in unbind. The constructor, reached through ButterKnife.bind, looks up
 * every id in the source view and fails if a view is missing or has the wrong type. The layout and
 * the fields must therefore stay in step: a field added to the controller needs matching lines
 * both here and in unbind.
 */
package it.ixnenex.tdownloader.askreview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class AskReviewAppViewController_ViewBinding extends BaseController_ViewBinding {
  private AskReviewAppViewController target;

  public AskReviewAppViewController_ViewBinding(AskReviewAppViewController target, View source) {
    super(target, source);

    this.target = target;

    // vStatusBar is declared as a plain View, so this lookup skips the type check the other
    // lookups perform.
    target.vStatusBar = Utils.findRequiredView(source, R.id.v_status_bar, "field 'vStatusBar'");
    target.rlStatusBar = Utils.findRequiredViewAsType(source, R.id.rl_status_bar, "field 'rlStatusBar'", RelativeLayout.class);
    target.tvTitleAsk = Utils.findRequiredViewAsType(source, R.id.tv_title_ask, "field 'tvTitleAsk'", AppCompatTextView.class);
    target.tvContentAsk = Utils.findRequiredViewAsType(source, R.id.tv_content_ask, "field 'tvContentAsk'", AppCompatTextView.class);
    target.tvContentAskFinal = Utils.findRequiredViewAsType(source, R.id.tv_content_ask_final, "field 'tvContentAskFinal'", AppCompatTextView.class);
    target.tbVoteApp = Utils.findRequiredViewAsType(source, R.id.tb_vote_app, "field 'tbVoteApp'", AppCompatRatingBar.class);
    target.tvResponseFeedback = Utils.findRequiredViewAsType(source, R.id.tv_response_feedback, "field 'tvResponseFeedback'", TextView.class);
    target.btnSendMailFeedback = Utils.findRequiredViewAsType(source, R.id.btn_send_mail_feedback, "field 'btnSendMailFeedback'", AppCompatButton.class);
    target.btnVotePlaystore = Utils.findRequiredViewAsType(source, R.id.btn_vote_playstore, "field 'btnVotePlaystore'", AppCompatButton.class);
    target.llAnswerData = Utils.findRequiredViewAsType(source, R.id.ll_answer_data, "field 'llAnswerData'", LinearLayout.class);
    target.btnShareFacebook = Utils.findRequiredViewAsType(source, R.id.btn_share_facebook, "field 'btnShareFacebook'", AppCompatButton.class);
    target.btnReferralInfo = Utils.findRequiredViewAsType(source, R.id.btn_referral_info, "field 'btnReferralInfo'", AppCompatButton.class);
    target.tvReferral = Utils.findRequiredViewAsType(source, R.id.tv_referral, "field 'tvReferral'", TextView.class);
  }

  @Override
  public void unbind() {
    AskReviewAppViewController target = this.target;
    // A second unbind throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vStatusBar = null;
    target.rlStatusBar = null;
    target.tvTitleAsk = null;
    target.tvContentAsk = null;
    target.tvContentAskFinal = null;
    target.tbVoteApp = null;
    target.tvResponseFeedback = null;
    target.btnSendMailFeedback = null;
    target.btnVotePlaystore = null;
    target.llAnswerData = null;
    target.btnShareFacebook = null;
    target.btnReferralInfo = null;
    target.tvReferral = null;

    // The parent's bindings are released after this class's own fields.
    super.unbind();
  }
}
