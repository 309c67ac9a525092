/*
 * Holds the header row of the advanced cloud search list, exposing the account icon, results text
 * and account id text as public fields that ButterKnife binds in the constructor; layoutId is the
 * layout to inflate for this row.
 */
package it.ixnenex.tdownloader.advancedsearch.adapters.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.view.widget.TintableImageView;

public class HeaderAdvancedSearchViewHolder extends RecyclerView.ViewHolder {

    public static int layoutId = R.layout.header_advanced_search_cloud_layout;

    @BindView(R.id.iv_account)
    public TintableImageView ivAccount;
    @BindView(R.id.tv_number_results)
    public TextView tvNumberResults;
    @BindView(R.id.tv_account_id)
    public TextView tvAccountId;

    public HeaderAdvancedSearchViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
