/*
 * Holds the views of one history-group row inflated from layoutId. The constructor binds the
 * annotated fields at once, so they are filled as soon as the holder exists.
 */
package it.ixnenex.tdownloader.historybrowser;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.ixnenex.amerigo.R;

public class HistoryItemHolder extends RecyclerView.ViewHolder {

    public static int layoutId = R.layout.history_item_layout;

    /**
     * Unlike the other fields, this one is package-private, so only code in this package can reach
     * it.
     */
    @BindView(R.id.iv_calendar)
    ImageView ivCalendar;
    @BindView(R.id.tv_group_data)
    public TextView tvGroupData;
    @BindView(R.id.tv_group_data_items_count)
    public TextView tvGroupDataItemsCount;
    @BindView(R.id.iv_details)
    public ImageView ivDetails;
    @BindView(R.id.rl_root)
    public RelativeLayout rlRoot;

    public HistoryItemHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
