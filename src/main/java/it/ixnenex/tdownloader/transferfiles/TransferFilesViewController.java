/*
 * Hosts the transfer section: a themed layout with a toolbar, status-bar and navigation-bar
 * colours, and a two-page ViewPager linked to a TabLayout. Each page is a Conductor router whose
 * root is created on first setup: the download list for page 0 and the upload list for any other
 * page. Each time the pager sets its primary item, the page index goes into a BehaviorSubject that
 * child pages read through getTabSelectionObservable, so a page that subscribes late still gets
 * the current index. Tabs receive custom icon-and-label views once setupWithViewPager has created
 * them.
 */
package it.ixnenex.tdownloader.transferfiles;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.support.RouterPagerAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;

import io.reactivex.subjects.BehaviorSubject;

import io.reactivex.Observable;

import it.ixnenex.amerigo.R;
import it.ixnenex.AnalyticsTracker;
import it.ixnenex.tdownloader.abstractclass.BaseMasterSectionMenuViewController;
import it.ixnenex.tdownloader.view.widget.TintableImageView;

public class TransferFilesViewController extends BaseMasterSectionMenuViewController implements com.hannesdorfmann.mosby3.mvp.MvpView {

	@BindView(R.id.abl_toolbar)
	AppBarLayout                                           ablToolbar;
	@BindView(R.id.fl_root_container)
	FrameLayout                                            flRootContainer;
	@BindView(R.id.rl_status_bar)
	RelativeLayout                                         rlStatusBar;
	@BindView(R.id.rv_menu_app)
	RecyclerView                                           rvMenuApp;
	@BindView(R.id.tab_layout)
	TabLayout                                              tabLayout;
	@BindView(R.id.view_pager)
	ViewPager                                              viewPager;
	@BindView(R.id.v_status_bar)
	View                                                   vStatusBar;
	/**
	 * Holds the last primary page index and replays it to each new subscriber.
	 */
	private  BehaviorSubject<Integer> tabSelectionSubject     = BehaviorSubject.create();
	private  Unbinder   unbinder;
	private final RouterPagerAdapter pagerAdapter    = new RouterPagerAdapter(this) {

		@Override
		public void configureRouter(Router router, int position) {

			// A root is set only when the router has none, so setting up an existing router again
			// leaves its page unchanged.
			if (!router.hasRootController()) {
				Controller controller;
				if (position == 0) {
					controller = new DownloadTransferFilesViewController();

				} else {
					controller = new UploadTransferFilesViewController();
				}
				router.setRoot(RouterTransaction.with(controller));
			}
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getActivity().getString(R.string.download_transfer);
				case 1:
					return getActivity().getString(R.string.upload_transfer);
				default:
					return "";
			}
		}

		// ViewPager calls this on every primary-item update, and the same index may repeat;
		// subscribers receive each repeat.
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);

			tabSelectionSubject.onNext(position);
		}

	};

	/**
	 * Expects the custom_tab layout to have an icon as its first child and a label as its second;
	 * the casts fail otherwise. The tab at position must already exist.
	 */
	private void addTab(ColorStateList tintList, int position, int imageId, int textId) {

		LinearLayout tabLayoutContainer = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
		TintableImageView icon = (TintableImageView) tabLayoutContainer.getChildAt(0);
		icon.setImageResource(imageId);
		icon.setColorFilter(tintList);

		TextView text = (TextView) tabLayoutContainer.getChildAt(1);
		text.setText(textId);

		tabLayout.getTabAt(position).setCustomView(tabLayoutContainer);
	}

	/**
	 * One selector tints both icons, so the tab state decides the colour.
	 */
	private void setupTabs() {

		ColorStateList tintList = getResources().getColorStateList(R.color.tab_transfer_selector_tint_color);
		addTab(tintList, 0, R.drawable.ic_cloud_download_white_24dp, R.string.download_transfer);
		addTab(tintList, 1, R.drawable.ic_cloud_upload_white_24dp, R.string.upload_transfer);
	}

	@Override
	public int getTitleResId() {

		return R.string.section_transfer;
	}

	@Override
	protected String getSectionTag() {
		return "transfer";
	}

	@Override
	public MvpPresenter createPresenter() {
		return new TransferQueueBase();
	}

	protected int getLayoutId() {
		return R.layout.transferfiles_controller_layout;
	}

	public Observable<Integer> getTabSelectionObservable() {

		return tabSelectionSubject;
	}

	/**
	 * Logs the screen view and reapplies the navigation bar colour on each attach, using the
	 * context field set in onCreateView.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onAttach(View view) {
		super.onAttach(view);

		AnalyticsTracker.getInstance(getActivity())
		        .logScreenView("transfer");

		applyNavigationBarColor(context, R.color.transfer_primary);

		drawerToggle.syncState();
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {

		Context themedContext = new ContextThemeWrapper(getActivity(), R.style.Transfer_Files_Theme);
		LayoutInflater themedInflater = inflater.cloneInContext(themedContext);
		contentView = themedInflater.inflate(getLayoutId(), container, false);

		context = getActivity();
		unbinder = ButterKnife.bind(this, contentView);
		setupMenu();

		applyStatusBarColor(contentView, R.color.transfer_primary_dark);
		applyNavigationBarColor(context, R.color.transfer_primary);

		setupToolbar();

		// The adapter must be set before setupWithViewPager so the tabs exist for setupTabs to
		// customise.
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		setupTabs();

		return contentView;
	}

	@Override
	protected void onDestroyView(View view) {
		super.onDestroyView(view);
		unbinder.unbind();
	}
}
