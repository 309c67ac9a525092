/*
 * Binds and releases the footer holder's message view: the constructor finds tv_message_footer in
 * the source view and assigns it, and unbind clears both that field and the stored target, so a
 * second unbind throws IllegalStateException.
 */
package it.ixnenex.tdownloader.advancedsearch.adapters.holders;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;

public class FooterAdvancedSearchViewHolder_ViewBinding implements Unbinder {
  private FooterAdvancedSearchViewHolder target;

  public FooterAdvancedSearchViewHolder_ViewBinding(FooterAdvancedSearchViewHolder target,
      View source) {
    this.target = target;

    target.tvMessageFooter = Utils.findRequiredViewAsType(source, R.id.tv_message_footer, "field 'tvMessageFooter'", TextView.class);
  }

  @Override
  public void unbind() {
    FooterAdvancedSearchViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvMessageFooter = null;
  }
}
