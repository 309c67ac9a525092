/*
 * ButterKnife binding for the gallery image controller. The constructor looks up five required
 * views in the inflated layout and assigns them to the controller's fields. unbind clears those
 * fields and then lets the base binding clear its own. findRequiredViewAsType throws when a view
 * is missing or has another type.
 */
package it.ixnenex.tdownloader.archive;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.github.chrisbanes.photoview.PhotoView;
import com.pnikosis.materialishprogress.ProgressWheel;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;
import it.ixnenex.tdownloader.view.widget.PhotoViewFrameLayout;

public class ImageSingleInGalleryViewController_ViewBinding extends BaseController_ViewBinding {
    private ImageSingleInGalleryViewController target;

    public ImageSingleInGalleryViewController_ViewBinding(ImageSingleInGalleryViewController target, View source) {
        super(target, source);

        this.target = target;

        target.progressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'progressView'", ProgressWheel.class);
        target.flRootPhoto = Utils.findRequiredViewAsType(source, R.id.fl_root_photo, "field 'flRootPhoto'", PhotoViewFrameLayout.class);
        target.tvErrorMessage = Utils.findRequiredViewAsType(source, R.id.tv_error_message, "field 'tvErrorMessage'", TextView.class);
        target.rlErrorLoading = Utils.findRequiredViewAsType(source, R.id.rl_error_loading, "field 'rlErrorLoading'", LinearLayout.class);
        target.ivImage = Utils.findRequiredViewAsType(source, R.id.iv_image, "field 'ivImage'", PhotoView.class);
    }

    @Override
    public void unbind() {
        ImageSingleInGalleryViewController target = this.target;
        // A second unbind call throws, because target is set to null before the fields are
        // cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.progressView = null;
        target.flRootPhoto = null;
        target.tvErrorMessage = null;
        target.rlErrorLoading = null;
        target.ivImage = null;

        // The base class bindings are cleared after this class's own fields.
        super.unbind();

    }
}
