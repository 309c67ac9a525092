/*
 * Binds six views from a source view into MainRouterActivity's fields by resource id, and nulls
 * them again on unbind. Each findRequired call throws if its id is absent, naming the field in the
 * message, so construction fails on an incomplete layout. unbind may run only once per binding.
 */
package it.ixnenex.tdownloader;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;

public class MainRouterActivity_ViewBinding implements Unbinder {

    private MainRouterActivity target;

    public MainRouterActivity_ViewBinding(final MainRouterActivity target, final View source) {
        this.target = target;

        target.flRootContainer = Utils.findRequiredViewAsType(source, R.id.fl_root_container, "field 'flRootContainer'", FrameLayout.class);
        // Fetched without a type argument, so no class check is made here, unlike the other five.
        target.statusView = Utils.findRequiredView(source, R.id.status_view, "field 'statusView'");
        target.clPlayListRootContainer = Utils.findRequiredViewAsType(source, R.id.fl_playList_root_container, "field 'clPlayListRootContainer'", FrameLayout.class);
        target.rlAdvBanner = Utils.findRequiredViewAsType(source, R.id.rl_adv_banner, "field 'rlAdvBanner'", RelativeLayout.class);
        target.flReferralRootContainer = Utils.findRequiredViewAsType(source, R.id.fl_referral_root_container, "field 'flReferralRootContainer'", FrameLayout.class);
        target.llLoadingInitStatus = Utils.findRequiredViewAsType(source, R.id.ll_loading_init_status, "field 'llLoadingInitStatus'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        // Copied to a local so the fields can still be cleared after the member is nulled.
        final MainRouterActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Nulled before the fields so that a second unbind reaches the check above and throws
        // instead of silently repeating.
        this.target = null;

        target.flRootContainer = null;
        target.statusView = null;
        target.clPlayListRootContainer = null;
        target.rlAdvBanner = null;
        target.flReferralRootContainer = null;
        target.llLoadingInitStatus = null;
    }

}
