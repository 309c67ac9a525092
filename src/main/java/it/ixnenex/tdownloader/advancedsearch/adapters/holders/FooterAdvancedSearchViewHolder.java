/*
 * Holds the footer row of the advanced cloud search list, whose message TextView ButterKnife binds
 * in the constructor; layoutId names the layout an adapter inflates for this row.
 */
package it.ixnenex.tdownloader.advancedsearch.adapters.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.ixnenex.amerigo.R;

public class FooterAdvancedSearchViewHolder extends RecyclerView.ViewHolder {

    public static int layoutId = R.layout.footer_advanced_search_cloud_layout;

    @BindView(R.id.tv_message_footer)
    public TextView tvMessageFooter;


    public FooterAdvancedSearchViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
