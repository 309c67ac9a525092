/*
 * Sets and clears the three view fields of ArchiveLocalSearchAdvancedViewController. The
 * constructor looks up each view in the inflated layout by id and type, and throws if one is
 * missing or of another type. unbind drops the target reference first, so a second call throws,
 * then nulls the fields and lets the base class clear its own bindings.
 */
package it.ixnenex.tdownloader.advancedsearch;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class ArchiveLocalSearchAdvancedViewController_ViewBinding extends BaseController_ViewBinding {
  private ArchiveLocalSearchAdvancedViewController target;

  public ArchiveLocalSearchAdvancedViewController_ViewBinding(ArchiveLocalSearchAdvancedViewController target, View source) {
    super(target, source);

    this.target = target;

    target.rvSearchLocalFiles = Utils.findRequiredViewAsType(source, R.id.rv_search_local_files, "field 'rvSearchLocalFiles'", RecyclerView.class);
    target.hintSearch = Utils.findRequiredViewAsType(source, R.id.hint_search, "field 'hintSearch'", AppCompatTextView.class);
    target.tvNoItemsSearch = Utils.findRequiredViewAsType(source, R.id.tv_no_items_search, "field 'tvNoItemsSearch'", AppCompatTextView.class);
  }

  @Override
  public void unbind() {
    ArchiveLocalSearchAdvancedViewController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvSearchLocalFiles = null;
    target.hintSearch = null;
    target.tvNoItemsSearch = null;

    super.unbind();
  }
}
