/*
 * Binds the three header views by id into the holder's public fields and clears them on unbind.
 * ButterKnife's findRequiredViewAsType throws, naming the field, when a view is missing or has
 * another type, so the header layout must hold all three ids.
 */
package it.ixnenex.tdownloader.advancedsearch.adapters.holders;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.view.widget.TintableImageView;

public class HeaderAdvancedSearchViewHolder_ViewBinding implements Unbinder {
  private HeaderAdvancedSearchViewHolder target;

  public HeaderAdvancedSearchViewHolder_ViewBinding(HeaderAdvancedSearchViewHolder target,
      View source) {
    this.target = target;

    target.ivAccount = Utils.findRequiredViewAsType(source, R.id.iv_account, "field 'ivAccount'", TintableImageView.class);
    target.tvNumberResults = Utils.findRequiredViewAsType(source, R.id.tv_number_results, "field 'tvNumberResults'", TextView.class);
    target.tvAccountId = Utils.findRequiredViewAsType(source, R.id.tv_account_id, "field 'tvAccountId'", TextView.class);
  }

  @Override
  public void unbind() {
    HeaderAdvancedSearchViewHolder target = this.target;
    // Clearing target first makes unbind single-use; a repeat call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivAccount = null;
    target.tvNumberResults = null;
    target.tvAccountId = null;
  }
}
