/*
 * Connects ReferralAcquiredStateIndicator's three view fields to views under source and later
 * releases them. The constructor keeps the target and fills each field by resource id. unbind()
 * clears the stored target first, so a second call throws, and then nulls the fields. After that,
 * setAcquiredState would hit null views.
 */
package it.ixnenex.tdownloader.referral.customview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;

/**
 * Sets three fields in the constructor and nulls them in unbind(). A second unbind() call throws.
 */
public class ReferralAcquiredStateIndicator_ViewBinding implements Unbinder {
	private ReferralAcquiredStateIndicator target;
	
	public ReferralAcquiredStateIndicator_ViewBinding(ReferralAcquiredStateIndicator target, View source) {
		this.target = target;
		
		// Field order here differs from the declaration order, which does not matter: each lookup
		// is independent.
		target.ivLogoAppAcquired = Utils.findRequiredViewAsType(source, R.id.iv_logo_app_acquired, "field 'ivLogoAppAcquired'", ImageView.class);
		target.tvIndexNotAcquired = Utils.findRequiredViewAsType(source, R.id.tv_index_not_acquired, "field 'tvIndexNotAcquired'",
				TextView.class);
		target.ivReferralCheck = Utils.findRequiredViewAsType(source, R.id.iv_referral_check, "field 'ivReferralCheck'", AppCompatImageView.class);
	}
	
	@Override
	public void unbind() {
		ReferralAcquiredStateIndicator target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;
		
		target.ivLogoAppAcquired = null;
		target.tvIndexNotAcquired = null;
		target.ivReferralCheck = null;
	}
}
