/*
 * Binds the file list, floating button and local swipe refresh layout of the root files screen
 * after the base binding, and nulls them on unbind before the base unbind.
 */
package it.ixnenex.tdownloader.archive;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionButton;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class ArchiveRootFilesViewController_ViewBinding extends BaseController_ViewBinding {
  private ArchiveRootFilesViewController target;

  public ArchiveRootFilesViewController_ViewBinding(ArchiveRootFilesViewController target,
      View source) {
    super(target, source);
    this.target = target;

    // Required: construction throws if the layout lacks this list or the view is not a
    // RecyclerView.
    target.rvArchiveFiles = Utils.findRequiredViewAsType(source, R.id.rv_archive_files, "field 'rvArchiveFiles'", RecyclerView.class);
    // Optional: null when the layout has no such view, so callers must check before use, as with
    // the swipe refresh layout below.
    target.fab = Utils.findOptionalViewAsType(source, R.id.fab, "field 'fab'", FloatingActionButton.class);
    target.swArchiveFilesLocal = Utils.findOptionalViewAsType(source, R.id.sw_archive_files_local, "field 'swArchiveFilesLocal'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    ArchiveRootFilesViewController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvArchiveFiles = null;
    target.fab = null;
    target.swArchiveFilesLocal = null;

    super.unbind();
  }
}
