/*
 * Binds the five view fields of PickTracksRemoteFolderViewController to their views in an inflated
 * layout and clears them again. The constructor lets BaseController_ViewBinding bind the inherited
 * fields first, then looks up each id in source and checks its type.
 */
package it.ixnenex.tdownloader.playlists;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.internal.Utils;

import com.pnikosis.materialishprogress.ProgressWheel;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class PickTracksRemoteFolderViewController_ViewBinding extends BaseController_ViewBinding {
    private PickTracksRemoteFolderViewController target;

    public PickTracksRemoteFolderViewController_ViewBinding(PickTracksRemoteFolderViewController target, View source) {
        super(target, source);

        this.target = target;

        target.swArchiveFiles = Utils.findRequiredViewAsType(source, R.id.sw_archive_files, "field 'swArchiveFiles'", SwipeRefreshLayout.class);
        target.pwLoadMoreElements = Utils.findRequiredViewAsType(source, R.id.pw_load_more_elements, "field 'pwLoadMoreElements'", ProgressWheel.class);
        target.etSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'etSearch'", AppCompatEditText.class);
        target.llSearch = Utils.findRequiredViewAsType(source, R.id.ll_search, "field 'llSearch'", LinearLayout.class);
        target.rvChooseTrack = Utils.findRequiredViewAsType(source, R.id.rv_choose_track, "field 'rvChooseTrack'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        PickTracksRemoteFolderViewController target = this.target;
        // A second unbind finds target already null and throws instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields is why callers such as hideLoading check for null.
        target.swArchiveFiles = null;
        target.pwLoadMoreElements = null;
        target.etSearch = null;
        target.llSearch = null;
        target.rvChooseTrack = null;

        // The subclass's own fields are cleared before the base binding clears the inherited ones.
        super.unbind();
    }
}
