/*
 * Custom RelativeLayout that inflates its own layout into itself and shows one referral slot as
 * acquired (app logo plus check mark) or pending (its number). The constructor inflates and binds,
 * so setAcquiredState can use the three bound views.
 */
package it.ixnenex.tdownloader.referral.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.ixnenex.amerigo.R;

public class ReferralAcquiredStateIndicator extends RelativeLayout {
	@BindView(R.id.tv_index_not_acquired)
	TextView           tvIndexNotAcquired;
	@BindView(R.id.iv_referral_check)
	AppCompatImageView ivReferralCheck;
	@BindView(R.id.iv_logo_app_acquired)
	ImageView          ivLogoAppAcquired;
	
	
	public ReferralAcquiredStateIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, this view becomes the parent of the inflated content, where
		// ButterKnife.bind(this) then finds the three ids.
		inflater.inflate(R.layout.referral_acquired_state_indicator_layout, this, true);
		ButterKnife.bind(this);
	}
	
	
	public void setAcquiredState(boolean isAcquired, int index) {
		if (isAcquired) {
			ivLogoAppAcquired.setVisibility(VISIBLE);
			ivReferralCheck.setVisibility(VISIBLE);
			tvIndexNotAcquired.setVisibility(GONE);
		} else {
			ivLogoAppAcquired.setVisibility(INVISIBLE);
			ivReferralCheck.setVisibility(INVISIBLE);
			tvIndexNotAcquired.setVisibility(VISIBLE);
		}
		// The index is written in both states. While acquired the label is GONE, yet it already
		// holds the right number if the slot turns back to pending.
		tvIndexNotAcquired.setText(String.valueOf(index));
	}
}
