/*
 * Holds references to the twenty-two child views of one cloud-account row, so an adapter can fill
 * them without repeated lookups. The constructor binds every annotated field through ButterKnife,
 * and none of them is optional. The inflated layout must therefore provide each id with a view of
 * a compatible class, or construction of the holder fails.
 */
package it.ixnenex.tdownloader.archive.adapters.holders;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.eralp.circleprogressview.CircleProgressView;
import com.pnikosis.materialishprogress.ProgressWheel;

import it.ixnenex.amerigo.R;

public class CloudAccountResumeViewHolder extends RecyclerView.ViewHolder {


    @BindView(R.id.iv_type_cloud)
    public ImageView ivTypeCloud;

    @BindView(R.id.v_divider)
    public View vDivider;

    @BindView(R.id.tv_cloud_type)
    public TextView tvCloudType;

    @BindView(R.id.tv_space_used)
    public TextView tvSpaceUsed;

    @BindView(R.id.tv_space_available)
    public TextView tvSpaceAvailable;

    @BindView(R.id.ll_data_space_tv)
    public LinearLayout llDataSpaceTv;

    /**
     * Third-party CircleProgressView. The layout must declare this class or a subclass, or binding
     * fails with a wrong-type error.
     */
    @BindView(R.id.circle_usage_view)
    public CircleProgressView circleUsageView;

    @BindView(R.id.v_space_used_legend)
    public View vSpaceUsedLegend;

    @BindView(R.id.v_space_abailable_legend)
    public View vSpaceAbailableLegend;

    @BindView(R.id.tv_space_used_label)
    public TextView tvSpaceUsedLabel;

    @BindView(R.id.tv_space_available_label)
    public TextView tvSpaceAvailableLabel;

    /**
     * Typed RelativeLayout despite the ll prefix. The cast in the binding follows the declared
     * type, so the layout element must be a RelativeLayout.
     */
    @BindView(R.id.ll_legend)
    public RelativeLayout llLegend;

    @BindView(R.id.rl_info_space)
    public RelativeLayout rlInfoSpace;

    @BindView(R.id.btn_element_menu)
    public ImageButton btnElementMenu;

    @BindView(R.id.tv_user_mail)
    public TextView tvUserMail;

    @BindView(R.id.progress_view)
    public ProgressWheel progressView;

    @BindView(R.id.rl_usage)
    public RelativeLayout rlUsage;

    @BindView(R.id.btn_action_cloud)
    public Button btnActionCloud;

    @BindView(R.id.rl_btn_action)
    public RelativeLayout rlBtnAction;

    @BindView(R.id.iv_issue)
    public ImageView ivIssue;

    @BindView(R.id.tv_issue_info)
    public TextView tvIssueInfo;

    @BindView(R.id.rl_root_container_account_cloud)
    public RelativeLayout rlRootContainerAccountCloud;

    /**
     * Row layout resource paired with this holder.
     */
    public static int cloudAccountLayoutRes = R.layout.cloud_account_resume_list_element_layout;

    public CloudAccountResumeViewHolder(View item) {
        super(item);
        ButterKnife.bind(this, item);
    }
}
