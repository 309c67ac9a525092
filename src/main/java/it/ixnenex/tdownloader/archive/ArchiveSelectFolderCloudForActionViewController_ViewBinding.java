package it.ixnenex.tdownloader.archive;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.c.c_2;

import com.google.android.material.appbar.AppBarLayout;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

/**
 * Looks up the host's toolbar, status bar, child container and shadow views, and clears them on
 * unbind.
 */
public class ArchiveSelectFolderCloudForActionViewController_ViewBinding extends BaseController_ViewBinding
{
    private ArchiveSelectFolderCloudForActionViewController target;

    public ArchiveSelectFolderCloudForActionViewController_ViewBinding(ArchiveSelectFolderCloudForActionViewController target, View source)
    {
        super(target, source);

        this.target = target;

        target.toolbar = c_2.d(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.ablToolbar = c_2.d(source, R.id.abl_toolbar, "field 'ablToolbar'", AppBarLayout.class);
        // Bound without a type check because the field is a plain View.
        target.vStatusBar = c_2.c(source, R.id.v_status_bar, "field 'vStatusBar'");
        target.rlStatusBar = c_2.d(source, R.id.rl_status_bar, "field 'rlStatusBar'", RelativeLayout.class);
        target.flRootContainer = c_2.d(source, R.id.fl_root_container, "field 'flRootContainer'", FrameLayout.class);
        target.tabShadow = c_2.d(source, R.id.tab_shadow, "field 'tabShadow'", ImageView.class);
    }

    @Override
    public void unbind()
    {
        ArchiveSelectFolderCloudForActionViewController target = this.target;
        // Unbinding twice throws, so a second release of the same view is detected.
        if(target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.ablToolbar = null;
        target.vStatusBar = null;
        target.rlStatusBar = null;
        target.flRootContainer = null;
        target.tabShadow = null;

        // The base binding is released only after this class has nulled its own six fields.
        super.unbind();
    }
}
