/*
 * Connects PickLocalTracksController's view fields to the views of its inflated layout and clears
 * them again. The constructor lets the base binding run first, then looks up each of the eight
 * views by id and stores it in the matching field, failing if a view is absent or of another type.
 * unbind nulls the same fields and then calls the base unbind; it may run only once per binding.
 */
package it.ixnenex.tdownloader.playlists;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.internal.Utils;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class PickLocalTracksController_ViewBinding extends BaseController_ViewBinding {

    /**
     * Cleared by unbind; null means the bindings are already gone.
     */
    private PickLocalTracksController target;

    public PickLocalTracksController_ViewBinding(PickLocalTracksController target, View source) {
        super(target, source);

        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.ablToolbar = Utils.findRequiredViewAsType(source, R.id.abl_toolbar, "field 'ablToolbar'", AppBarLayout.class);
        // Kept as a plain View, so no type check is made for this one.
        target.vStatusBar = Utils.findRequiredView(source, R.id.v_status_bar, "field 'vStatusBar'");
        target.rlStatusBar = Utils.findRequiredViewAsType(source, R.id.rl_status_bar, "field 'rlStatusBar'", RelativeLayout.class);
        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
        target.tabShadow = Utils.findRequiredViewAsType(source, R.id.tab_shadow, "field 'tabShadow'", ImageView.class);
        target.bottomsheet = Utils.findRequiredViewAsType(source, R.id.bottomsheet, "field 'bottomsheet'", BottomSheetLayout.class);
    }

    @Override
    public void unbind() {
        PickLocalTracksController target = this.target;

        if (target == null) {

            // A second unbind throws instead of running again.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.toolbar = null;
        target.ablToolbar = null;
        target.vStatusBar = null;
        target.rlStatusBar = null;
        target.tabLayout = null;
        target.viewPager = null;
        target.tabShadow = null;
        target.bottomsheet = null;

        // Base fields are cleared last, after this class's own.
        super.unbind();
    }
}
