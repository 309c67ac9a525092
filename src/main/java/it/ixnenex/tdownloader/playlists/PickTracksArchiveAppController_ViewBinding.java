package it.ixnenex.tdownloader.playlists;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

/**
 * Fills the controller's three view fields by id. unbind() clears them again.
 */
public class PickTracksArchiveAppController_ViewBinding extends BaseController_ViewBinding {
  private PickTracksArchiveAppController target;

  public PickTracksArchiveAppController_ViewBinding(PickTracksArchiveAppController target,
      View source) {
    super(target, source);

    this.target = target;

    target.rvChooseTrack = Utils.findRequiredViewAsType(source, R.id.rv_choose_track, "field 'rvChooseTrack'", RecyclerView.class);
    target.llSearch = Utils.findRequiredViewAsType(source, R.id.ll_search, "field 'llSearch'", LinearLayout.class);
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'etSearch'", AppCompatEditText.class);
  }

  @Override
  public void unbind() {
    PickTracksArchiveAppController target = this.target;
    // A second unbind() call fails here, because target was set to null on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is nulled before the fields are cleared, so a repeated unbind() call throws instead of
    // clearing twice.
    this.target = null;

    target.rvChooseTrack = null;
    target.llSearch = null;
    target.etSearch = null;

    super.unbind();
  }
}
