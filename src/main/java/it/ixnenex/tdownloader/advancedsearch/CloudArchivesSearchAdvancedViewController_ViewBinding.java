/*
 * Binds the controller's view fields from an inflated layout. The constructor first lets the base
 * binding run, then looks up each required view by id and type and assigns it, failing when one is
 * missing. unbind releases these fields and then the base ones.
 */
package it.ixnenex.tdownloader.advancedsearch;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.pnikosis.materialishprogress.ProgressWheel;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class CloudArchivesSearchAdvancedViewController_ViewBinding extends BaseController_ViewBinding {
  private CloudArchivesSearchAdvancedViewController target;

  public CloudArchivesSearchAdvancedViewController_ViewBinding(
      CloudArchivesSearchAdvancedViewController target, View source) {
    super(target, source);
    this.target = target;

    target.rvSearchLocalFiles = Utils.findRequiredViewAsType(source, R.id.rv_search_local_files, "field 'rvSearchLocalFiles'", RecyclerView.class);
    target.hintSearch = Utils.findRequiredViewAsType(source, R.id.hint_search, "field 'hintSearch'", TextView.class);
    target.tvNoItemsSearch = Utils.findRequiredViewAsType(source, R.id.tv_no_items_search, "field 'tvNoItemsSearch'", TextView.class);
    target.pwLoadCloudsElements = Utils.findRequiredViewAsType(source, R.id.pw_load_clouds_elements, "field 'pwLoadCloudsElements'", ProgressWheel.class);
    target.btnAddClout = Utils.findRequiredViewAsType(source, R.id.btn_add_clout, "field 'btnAddClout'", AppCompatButton.class);
  }

  @Override
  public void unbind() {
    CloudArchivesSearchAdvancedViewController target = this.target;
    // A second unbind throws, since target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvSearchLocalFiles = null;
    target.hintSearch = null;
    target.tvNoItemsSearch = null;
    target.pwLoadCloudsElements = null;
    target.btnAddClout = null;

    // Base fields are released after this class's own.
    super.unbind();
  }
}
