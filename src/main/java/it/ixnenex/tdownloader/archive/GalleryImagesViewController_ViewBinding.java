/*
 * Binds the seven views of GalleryImagesViewController, after the base bindings, by finding each
 * id in the given root view and assigning it to the matching field. unbind sets the same fields to
 * null and then runs the base unbind.
 */
package it.ixnenex.tdownloader.archive;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.pnikosis.materialishprogress.ProgressWheel;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;
import it.ixnenex.tdownloader.view.widget.PhotoViewViewPager;

public class GalleryImagesViewController_ViewBinding extends BaseController_ViewBinding {
  private GalleryImagesViewController target;

  public GalleryImagesViewController_ViewBinding(GalleryImagesViewController target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, naming the field in
    // the message.
    target.viewPagerImages = Utils.findRequiredViewAsType(source, R.id.view_pager_images, "field 'viewPagerImages'", PhotoViewViewPager.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.ablToolbar = Utils.findRequiredViewAsType(source, R.id.abl_toolbar, "field 'ablToolbar'", AppBarLayout.class);
    target.bottomsheet = Utils.findRequiredViewAsType(source, R.id.bottomsheet, "field 'bottomsheet'", BottomSheetLayout.class);
    target.vStatusBar = Utils.findRequiredView(source, R.id.v_status_bar, "field 'vStatusBar'");
    target.rlStatusBar = Utils.findRequiredViewAsType(source, R.id.rl_status_bar, "field 'rlStatusBar'", RelativeLayout.class);
    target.progressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'progressView'", ProgressWheel.class);
  }

  @Override
  public void unbind() {
    GalleryImagesViewController target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPagerImages = null;
    target.toolbar = null;
    target.ablToolbar = null;
    target.bottomsheet = null;
    target.vStatusBar = null;
    target.rlStatusBar = null;
    target.progressView = null;

    super.unbind();
  }
}
