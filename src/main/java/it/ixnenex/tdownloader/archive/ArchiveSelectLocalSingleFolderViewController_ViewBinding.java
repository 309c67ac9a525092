/*
 * Looks up the picker's message text and action button in the given view and assigns them to the
 * controller. The constructor lets the parent binding resolve its own views first, then fails if
 * either id is missing or is of another type. unbind clears both fields before calling the parent
 * unbind.
 */
package it.ixnenex.tdownloader.archive;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;

public class ArchiveSelectLocalSingleFolderViewController_ViewBinding extends ArchiveInnerFolderViewController_ViewBinding {
  private ArchiveSelectLocalSingleFolderViewController target13;

  public ArchiveSelectLocalSingleFolderViewController_ViewBinding(
      ArchiveSelectLocalSingleFolderViewController target13, View source) {
    super(target13, source);

    this.target13 = target13;

    target13.tvMessageAlert = Utils.findRequiredViewAsType(source, R.id.tv_message_alert, "field 'tvMessageAlert'", TextView.class);
    target13.btnAction = Utils.findRequiredViewAsType(source, R.id.btn_action, "field 'btnAction'", Button.class);
  }

  @Override
  public void unbind() {
    ArchiveSelectLocalSingleFolderViewController target13 = this.target13;
    // A second unbind throws, because the first one cleared target13.
    if (target13 == null) throw new IllegalStateException("Bindings already cleared.");
    this.target13 = null;

    target13.tvMessageAlert = null;
    target13.btnAction = null;

    super.unbind();
  }
}
