/*
 * Assigns each view field of SelectAccountPickTrackItemHolder from the row view by id and clears
 * them on unbind. Utils.findRequiredViewAsType throws on a missing view or a wrong type. A second
 * unbind call finds target null and throws.
 */
package it.ixnenex.tdownloader.playlists.adapters.holders;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;

public class SelectAccountPickTrackItemHolder_ViewBinding implements Unbinder {
    /**
     * Non-null until unbind, and serves as the marker that bindings are active.
     */
    private SelectAccountPickTrackItemHolder target;

    public SelectAccountPickTrackItemHolder_ViewBinding(SelectAccountPickTrackItemHolder target, View source) {
        this.target = target;

        target.ivLogo = Utils.findRequiredViewAsType(source, R.id.iv_logo, "field 'ivLogo'", AppCompatImageView.class);
        target.tvCloudTypeName = Utils.findRequiredViewAsType(source, R.id.tv_cloud_type_name, "field 'tvCloudTypeName'", AppCompatTextView.class);
        target.tvCloudUserId = Utils.findRequiredViewAsType(source, R.id.tv_cloud_user_id, "field 'tvCloudUserId'", AppCompatTextView.class);
        // This lookup requires the view with this id to be a CardView.
        target.rlElementRoot = Utils.findRequiredViewAsType(source, R.id.rl_element_root, "field 'rlElementRoot'", CardView.class);
    }

    @Override
    public void unbind() {
        // The local copy keeps the holder reachable for clearing after this.target is nulled.
        SelectAccountPickTrackItemHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivLogo = null;
        target.tvCloudTypeName = null;
        target.tvCloudUserId = null;
        target.rlElementRoot = null;
    }
}
