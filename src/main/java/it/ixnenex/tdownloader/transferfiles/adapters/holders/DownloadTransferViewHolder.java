/*
 * Holds the views of one transfer row, which ButterKnife looks up by the id on each field when the
 * constructor runs; the adapters read and write these public fields directly during binding.
 */
package it.ixnenex.tdownloader.transferfiles.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.eralp.circleprogressview.CircleProgressView;
import com.pnikosis.materialishprogress.ProgressWheel;

import it.ixnenex.amerigo.R;

/**
 * A view holder representing a task.
 */
public class DownloadTransferViewHolder extends RecyclerView.ViewHolder {
    /**
     * Inflated by both adapters' onCreateViewHolder; it has to contain every id bound below, as
     * each binding is required.
     */
    public static int layoutId = R.layout.download_tasks_item_layout;
    @BindView(R.id.circle_progress_view)
    public CircleProgressView circleProgressView;

    @BindView(R.id.tv_name_file)
    public TextView tvNameFile;

    @BindView(R.id.tv_name_size)
    public TextView tvNameSize;
    @BindView(R.id.ib_dots)
    public ImageButton ibDots;

    @BindView(R.id.iv_status)
    public ImageView ivStatus;

    @BindView(R.id.iv_type_source)
    public ImageView ivTypeSource;

    @BindView(R.id.progress_view)
    public ProgressWheel circularIndeterminateProgress;

    public DownloadTransferViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
