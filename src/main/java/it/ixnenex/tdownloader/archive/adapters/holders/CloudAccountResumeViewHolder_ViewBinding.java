/*
 * Resolves each of the cloud-account holder's twenty-two views from the inflated row, writes them
 * into its fields, and nulls them all again on unbind. Every lookup is required: findRequiredView
 * throws IllegalStateException when an id is absent. findRequiredViewAsType also throws when the
 * found view is not an instance of the requested class. A layout change that drops or retypes any
 * of these ids therefore breaks construction of the holder. The binding keeps only the holder
 * reference, which also marks that unbind has not run yet.
 */
package it.ixnenex.tdownloader.archive.adapters.holders;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.eralp.circleprogressview.CircleProgressView;
import com.pnikosis.materialishprogress.ProgressWheel;

import it.ixnenex.amerigo.R;

public class CloudAccountResumeViewHolder_ViewBinding implements Unbinder {

    /**
     * Cleared by unbind. A non-null value means the fields are still bound.
     */
    private CloudAccountResumeViewHolder target;

    public CloudAccountResumeViewHolder_ViewBinding(CloudAccountResumeViewHolder target, View source) {
        this.target = target;

        target.ivTypeCloud = Utils.findRequiredViewAsType(source, R.id.iv_type_cloud, "field 'ivTypeCloud'", ImageView.class);
        // The divider and the two legend views below use the untyped lookup because their fields
        // are plain View, so any view class is accepted for these ids.
        target.vDivider = Utils.findRequiredView(source, R.id.v_divider, "field 'vDivider'");
        target.tvCloudType = Utils.findRequiredViewAsType(source, R.id.tv_cloud_type, "field 'tvCloudType'", TextView.class);
        target.tvSpaceUsed = Utils.findRequiredViewAsType(source, R.id.tv_space_used, "field 'tvSpaceUsed'", TextView.class);
        target.tvSpaceAvailable = Utils.findRequiredViewAsType(source, R.id.tv_space_available, "field 'tvSpaceAvailable'", TextView.class);
        target.llDataSpaceTv = Utils.findRequiredViewAsType(source, R.id.ll_data_space_tv, "field 'llDataSpaceTv'", LinearLayout.class);
        // Cast to the library chart view. If the layout uses an unrelated class, the error message
        // names circleUsageView.
        target.circleUsageView = Utils.findRequiredViewAsType(source, R.id.circle_usage_view, "field 'circleUsageView'", CircleProgressView.class);
        target.vSpaceUsedLegend = Utils.findRequiredView(source, R.id.v_space_used_legend, "field 'vSpaceUsedLegend'");
        target.vSpaceAbailableLegend = Utils.findRequiredView(source, R.id.v_space_abailable_legend, "field 'vSpaceAbailableLegend'");
        target.tvSpaceUsedLabel = Utils.findRequiredViewAsType(source, R.id.tv_space_used_label, "field 'tvSpaceUsedLabel'", TextView.class);
        target.tvSpaceAvailableLabel = Utils.findRequiredViewAsType(source, R.id.tv_space_available_label, "field 'tvSpaceAvailableLabel'", TextView.class);
        // The field is declared RelativeLayout, so that is the class checked here, whatever the id
        // prefix suggests.
        target.llLegend = Utils.findRequiredViewAsType(source, R.id.ll_legend, "field 'llLegend'", RelativeLayout.class);
        target.rlInfoSpace = Utils.findRequiredViewAsType(source, R.id.rl_info_space, "field 'rlInfoSpace'", RelativeLayout.class);
        target.btnElementMenu = Utils.findRequiredViewAsType(source, R.id.btn_element_menu, "field 'btnElementMenu'", ImageButton.class);
        target.tvUserMail = Utils.findRequiredViewAsType(source, R.id.tv_user_mail, "field 'tvUserMail'", TextView.class);
        // ProgressWheel is checked the same way as the chart view.
        target.progressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'progressView'", ProgressWheel.class);
        target.rlUsage = Utils.findRequiredViewAsType(source, R.id.rl_usage, "field 'rlUsage'", RelativeLayout.class);
        target.btnActionCloud = Utils.findRequiredViewAsType(source, R.id.btn_action_cloud, "field 'btnActionCloud'", Button.class);
        target.rlBtnAction = Utils.findRequiredViewAsType(source, R.id.rl_btn_action, "field 'rlBtnAction'", RelativeLayout.class);
        target.ivIssue = Utils.findRequiredViewAsType(source, R.id.iv_issue, "field 'ivIssue'", ImageView.class);
        target.tvIssueInfo = Utils.findRequiredViewAsType(source, R.id.tv_issue_info, "field 'tvIssueInfo'", TextView.class);
        target.rlRootContainerAccountCloud = Utils.findRequiredViewAsType(source, R.id.rl_root_container_account_cloud, "field 'rlRootContainerAccountCloud'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        CloudAccountResumeViewHolder target = this.target;
        // Fails on a second call, because the first call cleared the reference before touching the
        // fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Fields are nulled in the same order they were bound. Adapter code that reads them after
        // this sees null.
        target.ivTypeCloud = null;
        target.vDivider = null;
        target.tvCloudType = null;
        target.tvSpaceUsed = null;
        target.tvSpaceAvailable = null;
        target.llDataSpaceTv = null;
        target.circleUsageView = null;
        target.vSpaceUsedLegend = null;
        target.vSpaceAbailableLegend = null;
        target.tvSpaceUsedLabel = null;
        target.tvSpaceAvailableLabel = null;
        target.llLegend = null;
        target.rlInfoSpace = null;
        target.btnElementMenu = null;
        target.tvUserMail = null;
        target.progressView = null;
        target.rlUsage = null;
        target.btnActionCloud = null;
        target.rlBtnAction = null;
        target.ivIssue = null;
        target.tvIssueInfo = null;
        target.rlRootContainerAccountCloud = null;
    }
}
