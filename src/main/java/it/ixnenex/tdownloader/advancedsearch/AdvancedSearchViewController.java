/*
 * Shows an advanced-search screen with two pager pages, a local archive at position 0 and cloud
 * archives at position 1, each hosted in its own child router. One search field serves both pages,
 * and startSearch sends the query to the handler for whichever page setPrimaryItem last recorded
 * in currentPage. Both search paths give the query to both child controllers, so the hidden page
 * has it too, and both reach those controllers through fields that configureRouter assigns. Back
 * presses are handled in layers: the drawer, then the bottom sheet, then the cloud router's stack,
 * then the screen itself. Bottom-sheet menus for local and cloud entries are built here as well.
 */
package it.ixnenex.tdownloader.advancedsearch;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.ControllerChangeType;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.SimpleSwapChangeHandler;
import com.bluelinelabs.conductor.support.RouterPagerAdapter;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;

import es.dmoral.toasty.Toasty;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.Observable;

import it.ixnenex.amerigo.R;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.abstractclass.BaseMasterSectionMenuViewController;
import it.ixnenex.tdownloader.archive.ArchiveEntry;
import it.ixnenex.tdownloader.download2.KeyboardUtils;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.view.widget.BottomSheetsMenu;
import it.ixnenex.tdownloader.view.widget.BottomSheetsMenuItem;
import it.ixnenex.tdownloader.view.widget.CustomViewPager;
import it.ixnenex.tdownloader.view.widget.TintableImageView;

public class AdvancedSearchViewController extends BaseMasterSectionMenuViewController {

    /**
     * Index of the primary pager page, set in setPrimaryItem: 0 means local, anything else is
     * treated as cloud.
     */
    private int currentPage;
    /**
     * A BehaviorSubject replays the latest page index to each new subscriber, so a late observer
     * still learns the current page.
     */
    private BehaviorSubject<Integer> pageSubject = BehaviorSubject.create();
    /**
     * True when this screen was pushed from another screen. It then pops itself instead of
     * finishing the activity and uses an up arrow instead of the drawer toggle.
     */
    private boolean fromSearch = false;
    @BindView(R.id.tab_layout)
    TabLayout tabLayout;
    @BindView(R.id.view_pager)
    CustomViewPager viewPager;
    @BindView(R.id.tab_shadow)
    ImageView tabShadow;
    @BindView(R.id.et_search_advanced)
    EditText etSearchAdvanced;
    @BindView(R.id.rv_menu_app)
    RecyclerView rvMenuApp;
    @BindView(R.id.searchtoolbar)
    Toolbar searchtoolbar;
    @BindView(R.id.abl_toolbar)
    AppBarLayout ablToolbar;
    @BindView(R.id.v_status_bar)
    View vStatusBar;
    @BindView(R.id.rl_status_bar)
    RelativeLayout rlStatusBar;
    @BindView(R.id.btn_search_start)
    AppCompatButton btnSearchStart;
    @BindView(R.id.rl_search_prompt)
    RelativeLayout rlSearchPrompt;
    @BindView(R.id.bottomsheet)
    BottomSheetLayout bottomsheet;
    @BindView(R.id.fl_root_container)
    FrameLayout flRootContainer;
    /**
     * Assigned only inside configureRouter. Both search paths dereference both fields, so both
     * pager routers must have been configured before a search runs.
     */
    private ArchiveLocalSearchAdvancedViewController localController;
    private CloudArchivesSearchAdvancedViewController cloudController;
    private Unbinder unbinder;
    private ContextThemeWrapper themeWrapper;
    private RouterPagerAdapter pagerAdapter;
    private LayoutInflater inflater;

    /**
     * The adapter is built at construction, before any view exists, so it is ready when
     * onCreateView hands it to the view pager.
     */
    public AdvancedSearchViewController() {
        super();
        initPagerAdapter();
    }

    public AdvancedSearchViewController(boolean pFromSearch) {
        super();
        fromSearch = pFromSearch;
        initPagerAdapter();
    }

    /**
     * A query that is empty or exactly "." shows a toast and stops there. Otherwise both children
     * are marked pending, the cloud side only stores the query, and the local side receives it
     * through setSearchQuery.
     */
    private void performLocalSearch() {
        if ( etSearchAdvanced.getText().toString().isEmpty() || etSearchAdvanced.getText().toString().equalsIgnoreCase(".") ) { // an empty query or a lone "." is rejected
            Toasty.custom(context, context.getString(R.string.error_input_search_advanced), null, context.getResources().getColor(R.color.white), context.getResources().getColor(R.color.archive_primary_dark), 0, false, true).show();
            return;
        }
        KeyboardUtils.hideKeyboard(etSearchAdvanced);
        localController.setSearchPending(true);
        cloudController.setPendingReload(true);
        cloudController.setQuery(etSearchAdvanced.getText().toString());
        localController.setSearchQuery(etSearchAdvanced.getText().toString());
    }

    /**
     * Same validation as the local path. If the cloud router has more than its root, for example a
     * backstack of 3, it is popped to root without animation first, so the search runs in the root
     * cloud controller. The local side gets the query silently.
     */
    private void performCloudSearch() {
        if ( etSearchAdvanced.getText().toString().isEmpty() || etSearchAdvanced.getText().toString().equalsIgnoreCase(".") ) { // an empty query or a lone "." is rejected
            Toasty.custom(context, context.getString(R.string.error_input_search_advanced), null, context.getResources().getColor(R.color.white), context.getResources().getColor(R.color.archive_primary_dark), 0, false, true).show();
            return;
        }
        if ( pagerAdapter.getRouter(1).getBackstackSize() > 1 )
            pagerAdapter.getRouter(1).popToRoot(new SimpleSwapChangeHandler());
        KeyboardUtils.hideKeyboard(etSearchAdvanced);
        cloudController.setPendingReload(true);
        localController.setSearchPending(true);
        localController.setSearchQuerySilently(etSearchAdvanced.getText().toString());
        cloudController.search(etSearchAdvanced.getText().toString());
    }

    /**
     * Each page position owns a child router. Position 0 is rooted with the local controller under
     * tag "search_archive", and any other position with the cloud controller under
     * "search_remote".
     */
    private void initPagerAdapter() {

        pagerAdapter = new RouterPagerAdapter(this) {

            @Override
            public void configureRouter(Router pRouter, int pPosition) {
                // A router that already has a root, for example after state restore, keeps its
                // controller. The field is re-pointed to that instance by tag, so the tags here
                // must match the ones used when setting the root.
                if ( !pRouter.hasRootController() ) {
                    if ( pPosition == 0 ) {
                        localController = new ArchiveLocalSearchAdvancedViewController();
                        pRouter.setRoot(RouterTransaction.with(localController).tag("search_archive"));
                    } else {
                        cloudController = new CloudArchivesSearchAdvancedViewController();
                        pRouter.setRoot(RouterTransaction.with(cloudController).tag("search_remote"));
                    }
                } else {
                    if ( pPosition == 0 )
                        localController = (ArchiveLocalSearchAdvancedViewController) pRouter.getControllerWithTag("search_archive");
                    else
                        cloudController = (CloudArchivesSearchAdvancedViewController) pRouter.getControllerWithTag("search_remote");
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
                        return getActivity().getString(R.string.local_archive);
                    case 1:
                        return getActivity().getString(R.string.clouds_archive);
                    // Positions outside 0 and 1 cannot occur while getCount returns 2, but they
                    // would get an empty title.
                    default:
                        return "";
                }
            }

            @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The view pager calls this whenever the primary page is settled. It is the only place
            // currentPage changes, and each call also emits the index to pageSubject.
            currentPage = position;
            pageSubject.onNext(position);
        }
    };
    }

    private void initContext() {
        context = getActivity();
    }

    /**
     * Binding must happen first, because everything after it touches bound views.
     */
    private void setupViews() {
        unbinder = ButterKnife.bind(this, contentView);
        setupMenu();
        toolbar.setTitle(context.getString(R.string.advanced_search));
        // In fromSearch mode the drawer is locked closed and the toolbar becomes the support
        // action bar. Its navigation arrow pops this controller instead of opening the drawer.
        if ( !fromSearch )
            setupToolbar();
        else {
            mNavigationDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            ((it.ixnenex.tdownloader.ui.ToolbarHost) getActivity()).setSupportActionBar(toolbar);
            final androidx.appcompat.app.ActionBar actionBar = ((it.ixnenex.tdownloader.ui.ToolbarHost) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getRouter().popCurrentController();
                }
            });
        }
        btnSearchStart.setOnClickListener(view -> startSearch());
        // Only the IME search action starts a search and consumes the event. Any other action
        // returns false so the default handling still applies.
        etSearchAdvanced.setOnEditorActionListener((view, action, key) -> {
            if ( action == EditorInfo.IME_ACTION_SEARCH ) {
                startSearch();
                return true;
            }
            return false;
        });
    }

    /**
     * Relies on the custom_tab layout having the icon at child index 0 and the label at index 1.
     * It also relies on the tab at pPosition already existing, which is why setupTabs runs after
     * setupWithViewPager.
     */
    private void addTab(ColorStateList pColor, int pPosition, int pDrawable, int pText) {
        LinearLayout tabView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
        TintableImageView tabIcon = (TintableImageView) tabView.getChildAt(0);
        tabIcon.setImageResource(pDrawable);
        tabIcon.setColorFilter(pColor);
        TextView tabFolder = (TextView) tabView.getChildAt(1);
        tabFolder.setText(pText);
        tabLayout.getTabAt(pPosition).setCustomView(tabView);
    }

    private void setupTabs() {
        // One selector-based tint list is shared by both tabs, so each icon's colour follows that
        // tab's selection state.
        ColorStateList colorStateList = getResources().getColorStateList(R.color.tab_archive_selector_tint_color);
        addTab(colorStateList, 0, R.drawable.ic_folder_tab, R.string.local_archive);
        addTab(colorStateList, 1, R.drawable.ic_cloud_black_24dp, R.string.clouds_archive);
    }

    private void startSearch() {
        if ( currentPage == 0 )
            performLocalSearch();
        else
            performCloudSearch();
    }

    @Override
    public int getTitleResId() {
        return R.string.advanced_search;
    }

    @Override
    protected String getSectionTag() {
        return "advanced_search";
    }

    @Override
    public MvpPresenter createPresenter() {
        return new GenericSearchPresenter();
    }

    /**
     * Back is handled in order: close an open drawer, dismiss a showing sheet, and on the cloud
     * page pop a nested stack back to its root. Only then does the screen leave, popping itself if
     * fromSearch and otherwise finishing the activity. Every path returns true.
     */
    @Override
    public boolean handleBack() {
        if ( mNavigationDrawer != null ) {
            if ( mNavigationDrawer.isDrawerOpen(GravityCompat.START) ) {
                mNavigationDrawer.closeDrawer(GravityCompat.START);
                return true;
            }
            if ( bottomsheet.isSheetShowing() ) {
                bottomsheet.dismissSheet();
                return true;
            }
            if ( currentPage == 1 && pagerAdapter.getRouter(1).getBackstackSize() > 1 ) {
                pagerAdapter.getRouter(1).popToRoot();
                return true;
            }
            if (fromSearch)
                getRouter().popCurrentController();
            else
                getActivity().finish();
            return true;
        }
        // Without a drawer, back skips the sheet and cloud-stack checks and leaves directly.
        if (fromSearch)
            getRouter().popCurrentController();
        else
            getActivity().finish();
        return true;
    }

    protected int getLayoutResId() {
        return R.layout.advanced_search_container_controller_layout;
    }

    /**
     * Exposed as an Observable so callers can subscribe but cannot push page values.
     */
    public Observable<Integer> getPageSubject() {
        return pageSubject;
    }

    @Override
    public GenericSearchPresenter getPresenter() {
        return (GenericSearchPresenter) super.getPresenter();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onAttach(View view) {
        super.onAttach(view);
        // The drawer toggle is synced only outside fromSearch mode, the case in which setupViews
        // called setupToolbar instead of locking the drawer.
        applyNavigationBarColor(context,R.color.archive_primary);
        if ( !fromSearch )
            drawerToggle.syncState();
    }

    @Override
    protected void onChangeEnded(ControllerChangeHandler changeHandler, ControllerChangeType changeType) {
        super.onChangeEnded(changeHandler, changeType);
        // The options menu is hidden when a transition starts and shown again once it ends, so
        // menu items are not shown during the animation.
        setOptionsMenuHidden(false);
    }

    @Override
    protected void onChangeStarted(ControllerChangeHandler changeHandler, ControllerChangeType changeType) {
        super.onChangeStarted(changeHandler, changeType);
        setOptionsMenuHidden(true);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated through a themed clone of the inflater, so its views take the
        // archive theme. Context comes from the activity, and it is set before setupViews because
        // that method reads it.
        this.themeWrapper = new ContextThemeWrapper(this.getActivity(), R.style.Archive_Files_Theme);
        initContext();
        this.inflater = inflater;
        setHasOptionsMenu(true);
        setOptionsMenuHidden(false);
        contentView = inflater.cloneInContext(this.themeWrapper).inflate(getLayoutResId(), container, false);
        setupViews();
        applyStatusBarColor(contentView, R.color.archive_primary_dark);
        // The order matters: the adapter must be set before setupWithViewPager creates the tabs,
        // and setupTabs then customises those tabs.
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();
        return contentView;
    }

    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);
        // Clears the bound view fields. Any use of them after this point finds null.
        unbinder.unbind();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the mode flag that was set at construction, so the toolbar and back behaviour
        // stay the same after recreation.
        fromSearch = savedInstanceState.getBoolean("fromsearch");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fromsearch", fromSearch);
    }

    /**
     * Unlike performCloudSearch, this pop uses the router's default change handler.
     */
    public void resetCloudRouter() {
        if ( this.pagerAdapter.getRouter(1).getBackstackSize() > 1 ) {
            this.pagerAdapter.getRouter(1).popToRoot();
        }
    }

    /**
     * The menu always holds the parent-folder item, with a header showing the entry title. "Add to
     * playlist" is added only for video or audio extensions that are not FLAC or QuickTime, for
     * example an .mp3 source. The listener receives the item selections.
     */
    public void showLocalFileMenu(final ArchiveEntry file, int pStatus, BottomSheetsMenu.Listener pBottomSheetsMenuListener) {
        KeyboardUtils.hideKeyboard(contentView);
        BottomSheetsMenuItem MiShowParentFolder;
        BottomSheetsMenu persistentMenu = new BottomSheetsMenu(context, bottomsheet);
        View header = inflater.inflate(R.layout.bottom_sheets_menu__header_layout, null, false);
        TextView title = (TextView) header.findViewById(R.id.tv_header);
        title.setText(file.getTitle());
        MiShowParentFolder = new BottomSheetsMenuItem(context, R.drawable.ic_folder_black_24dp, R.string.show_parent_folder, 24, R.color.archive_primary);
        BottomSheetsMenuItem MenuItemAddToPlaylist = new BottomSheetsMenuItem(context, R.drawable.ic_playlist_add_24px, R.string.add_to_playlist, 25);
        persistentMenu.addMenuItem(MiShowParentFolder);
        if ( (TransferUtils.isVideoExtension(file.getSource()) || TransferUtils.isAudioExtension(file.getSource()))
                && !(TransferUtils.isFlacExtension(file.getSource()) || TransferUtils.isQuickTimeExtension(file.getSource())) )
            persistentMenu.addMenuItem(MenuItemAddToPlaylist);
        persistentMenu.addHeaderView(header);
        persistentMenu.setBottomSheetsMenuListener(pBottomSheetsMenuListener);
        bottomsheet.showWithSheetView(persistentMenu);
    }

    /**
     * Assumes the entry's model is a CloudServiceObject, since the cast fails otherwise. The
     * parent-folder and asynchronous-download items are always added.
     */
    public void showCloudFileMenu(final ArchiveEntry file, int pStatus, BottomSheetsMenu.Listener pBottomSheetsMenuListener) {
        KeyboardUtils.hideKeyboard(contentView);
        BottomSheetsMenuItem MiShowParentFolder;
        BottomSheetsMenu persistentMenu = new BottomSheetsMenu(context, bottomsheet);
        View header = inflater.inflate(R.layout.bottom_sheets_menu__header_layout, null, false);
        TextView title = (TextView) header.findViewById(R.id.tv_header);
        title.setText(file.getTitle());
        MiShowParentFolder = new BottomSheetsMenuItem(context, R.drawable.ic_folder_black_24dp,
                R.string.show_folder_cloud_parent, 24);
        BottomSheetsMenuItem MiDownlaodAndOpen = new BottomSheetsMenuItem(context, R.drawable.ic_cloud_download_white_24dp,
                R.string.download_and_open, 23, R.color.archive_primary);
        BottomSheetsMenuItem MiDownlaodCloudFIle = new BottomSheetsMenuItem(context, R.drawable.ic_cloud_download_white_24dp,
                R.string.download_asynk, 7, R.color.archive_primary);
        BottomSheetsMenuItem MenuItemAddToPlaylist = new BottomSheetsMenuItem(context, R.drawable.ic_playlist_add_24px, R.string.add_to_playlist, 25);
        persistentMenu.addMenuItem(MiShowParentFolder);
        persistentMenu.addMenuItem(MiDownlaodCloudFIle);
        String mime = ((CloudServiceObject) file.getModel()).getMimeType();
        // "Download and open" is offered only when the MIME type is neither video nor audio. A
        // video file therefore gets the download and playlist items but not this one.
        if ( !(TransferUtils.isVideoMime(mime) || TransferUtils.isAudioMime(mime)) )
            persistentMenu.addMenuItem(MiDownlaodAndOpen);
        // The playlist rule matches the local menu and checks the source's extension, not the MIME
        // type.
        if ( (TransferUtils.isVideoExtension(file.getSource()) || TransferUtils.isAudioExtension(file.getSource()))
                && !(TransferUtils.isFlacExtension(file.getSource()) || TransferUtils.isQuickTimeExtension(file.getSource())) )
            persistentMenu.addMenuItem(MenuItemAddToPlaylist);
        persistentMenu.addHeaderView(header);
        persistentMenu.setBottomSheetsMenuListener(pBottomSheetsMenuListener);
        bottomsheet.showWithSheetView(persistentMenu);
    }
}
