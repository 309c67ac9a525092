/*
 * Connects ArchiveViewController's view fields to views in an inflated layout and later releases
 * them. The constructor looks up each view by id, and ButterKnife's Utils.findRequiredViewAsType
 * throws, naming the field, when a view is missing or has the wrong type. unbind sets the same
 * fields to null and then calls the base unbind. It works only once, because a second call throws
 * IllegalStateException.
 */
package it.ixnenex.tdownloader.archive;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseMasterSectionMenuViewController_ViewBinding;
import it.ixnenex.tdownloader.view.widget.CustomViewPager;

public class ArchiveViewController_ViewBinding extends BaseMasterSectionMenuViewController_ViewBinding {
    private ArchiveViewController target;

    public ArchiveViewController_ViewBinding(ArchiveViewController target, View source) {
        // The base binding runs first and handles the fields declared in
        // BaseMasterSectionMenuViewController.
        super(target, source);

        this.target = target;

        target.rvMenuApp = Utils.findRequiredViewAsType(source, R.id.rv_menu_app, "field 'rvMenuApp'", RecyclerView.class);
        target.ablToolbar = Utils.findRequiredViewAsType(source, R.id.abl_toolbar, "field 'ablToolbar'", AppBarLayout.class);
        // vStatusBar is typed as a plain View, so this lookup checks presence but no class.
        target.vStatusBar = Utils.findRequiredView(source, R.id.v_status_bar, "field 'vStatusBar'");
        target.rlStatusBar = Utils.findRequiredViewAsType(source, R.id.rl_status_bar, "field 'rlStatusBar'", RelativeLayout.class);
        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", CustomViewPager.class);
        target.tabShadow = Utils.findRequiredViewAsType(source, R.id.tab_shadow, "field 'tabShadow'", ImageView.class);
        target.flRootContainer = Utils.findRequiredViewAsType(source, R.id.fl_root_container, "field 'flRootContainer'", FrameLayout.class);
        target.bottomsheet = Utils.findRequiredViewAsType(source, R.id.bottomsheet, "field 'bottomsheet'", BottomSheetLayout.class);
        target.searchtoolbar = Utils.findRequiredViewAsType(source, R.id.searchtoolbar, "field 'searchtoolbar'", Toolbar.class);
        target.llAdvancedSearch = Utils.findRequiredViewAsType(source, R.id.ll_advanced_search, "field 'llAdvancedSearch'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        // Clearing target before the fields makes any repeated unbind fail at the check above
        // rather than run again.
        ArchiveViewController target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvMenuApp = null;
        target.ablToolbar = null;
        target.vStatusBar = null;
        target.rlStatusBar = null;
        target.tabLayout = null;
        target.viewPager = null;
        target.tabShadow = null;
        target.flRootContainer = null;
        target.bottomsheet = null;
        target.searchtoolbar = null;
        target.llAdvancedSearch = null;

        super.unbind();
    }
}
