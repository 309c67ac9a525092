/*
 * Assigns each annotated view field of AdvancedSearchViewController from the inflated layout by
 * resource id, checking the type of each view. The superclass binds the inherited fields first.
 * unbind later nulls every field it set and then delegates to the superclass.
 */
package it.ixnenex.tdownloader.advancedsearch;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseMasterSectionMenuViewController_ViewBinding;
import it.ixnenex.tdownloader.view.widget.CustomViewPager;

public class AdvancedSearchViewController_ViewBinding extends BaseMasterSectionMenuViewController_ViewBinding {
    private AdvancedSearchViewController target;

    /**
     * findRequiredViewAsType throws when the id is missing or the view has a different type. The
     * quoted field name appears in that error message.
     */
    public AdvancedSearchViewController_ViewBinding(AdvancedSearchViewController pTarget, View pSource) {
        super(pTarget, pSource);
        this.target = pTarget;
        pTarget.tabLayout = Utils.findRequiredViewAsType(pSource, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
        pTarget.viewPager = Utils.findRequiredViewAsType(pSource, R.id.view_pager, "field 'viewPager'", CustomViewPager.class);
        pTarget.tabShadow = Utils.findRequiredViewAsType(pSource, R.id.tab_shadow, "field 'tabShadow'", ImageView.class);
        pTarget.etSearchAdvanced = Utils.findRequiredViewAsType(pSource, R.id.et_search_advanced, "field 'etSearchAdvanced'", EditText.class);
        pTarget.rvMenuApp = Utils.findRequiredViewAsType(pSource, R.id.rv_menu_app, "field 'rvMenuApp'", RecyclerView.class);
        pTarget.searchtoolbar = Utils.findRequiredViewAsType(pSource, R.id.searchtoolbar, "field 'searchtoolbar'", Toolbar.class);
        pTarget.ablToolbar = Utils.findRequiredViewAsType(pSource, R.id.abl_toolbar, "field 'ablToolbar'", AppBarLayout.class);
        // vStatusBar is declared as a plain View, so it needs no type check.
        pTarget.vStatusBar = Utils.findRequiredView(pSource,R.id.v_status_bar, "field 'vStatusBar'");
        pTarget.rlStatusBar = Utils.findRequiredViewAsType(pSource, R.id.rl_status_bar, "field 'rlStatusBar'", RelativeLayout.class);
        pTarget.btnSearchStart = Utils.findRequiredViewAsType(pSource, R.id.btn_search_start, "field 'btnSearchStart'", AppCompatButton.class);
        pTarget.rlSearchPrompt = Utils.findRequiredViewAsType(pSource, R.id.rl_search_prompt, "field 'rlSearchPrompt'", RelativeLayout.class);
        pTarget.bottomsheet = Utils.findRequiredViewAsType(pSource, R.id.bottomsheet, "field 'bottomsheet'", BottomSheetLayout.class);
        pTarget.flRootContainer = Utils.findRequiredViewAsType(pSource, R.id.fl_root_container, "field 'flRootContainer'", FrameLayout.class);
    }

    /**
     * A second call throws, because the first call clears target.
     */
    @Override
    public void unbind() {
        AdvancedSearchViewController target = this.target;
        if ( target == null )
            throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before the fields are nulled, so an unbind that fails partway still
        // counts as done.
        this.target = null;
        target.tabLayout = null;
        target.viewPager = null;
        target.tabShadow = null;
        target.etSearchAdvanced = null;
        target.rvMenuApp = null;
        target.searchtoolbar = null;
        target.ablToolbar = null;
        target.vStatusBar = null;
        target.rlStatusBar = null;
        target.btnSearchStart = null;
        target.rlSearchPrompt = null;
        target.bottomsheet = null;
        target.flRootContainer = null;
        // Clears the inherited bindings last, mirroring the constructor, which bound them first.
        super.unbind();
    }
}
