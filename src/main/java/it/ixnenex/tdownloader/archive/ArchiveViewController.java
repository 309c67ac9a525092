/*
 * Hosts the archive section screen. onCreateView inflates a themed layout, binds its views, then
 * wires a two-page pager (local files and cloud accounts), custom tabs and a search toolbar. The
 * pager adapter creates or recovers the local files controller. Search queries, the order dialog
 * and the selection action mode all forward to that reference. Search state lives in
 * searchCollapsed and in the pager's paging flag: opening search hides the tabs and locks paging,
 * closeSearch undoes both, and handleBack treats locked paging as open search. Page changes go out
 * through a BehaviorSubject, so a late subscriber still gets the current page.
 */
package it.ixnenex.tdownloader.archive;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.ControllerChangeType;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.support.RouterPagerAdapter;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.hannesdorfmann.mosby3.mvp.MvpPresenter;

import io.reactivex.subjects.BehaviorSubject;

import it.ixnenex.amerigo.R;
import it.ixnenex.AnalyticsTracker;
import it.ixnenex.tdownloader.abstractclass.BaseMasterSectionMenuViewController;
import it.ixnenex.tdownloader.swipe.ActionModeCallback;
import it.ixnenex.tdownloader.advancedsearch.AdvancedSearchViewController;
import it.ixnenex.tdownloader.download2.KeyboardUtils;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.view.widget.BottomSheetsMenu;
import it.ixnenex.tdownloader.view.widget.CustomViewPager;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;
import it.ixnenex.tdownloader.view.widget.TintableImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Serves as an MvpView, as the parent callback of the local files page, and as the open callback
 * handed to ArchiveItemActions.
 */
@SuppressWarnings("ConstantConditions")
public class ArchiveViewController extends BaseMasterSectionMenuViewController implements com.hannesdorfmann.mosby3.mvp.MvpView, ArchiveRootFilesViewController.ArchiveParentCallbacks, ArchiveItemActions.OpenCallback {
    /**
     * The fields bound below are filled by ButterKnife.bind in onCreateView and set to null by
     * unbinder.unbind in onDestroyView, so they hold views only between those two calls.
     */
    @BindView(R.id.rv_menu_app)
    RecyclerView rvMenuApp;

    @BindView(R.id.abl_toolbar)
    AppBarLayout ablToolbar;

    @BindView(R.id.v_status_bar)
    View vStatusBar;

    @BindView(R.id.rl_status_bar)
    RelativeLayout rlStatusBar;

    @BindView(R.id.tab_layout)
    TabLayout tabLayout;

    @BindView(R.id.view_pager)
    CustomViewPager viewPager;

    @BindView(R.id.tab_shadow)
    ImageView tabShadow;

    @BindView(R.id.fl_root_container)
    FrameLayout flRootContainer;

    @BindView(R.id.bottomsheet)
    BottomSheetLayout bottomsheet;

    @BindView(R.id.searchtoolbar)
    Toolbar searchtoolbar;

    @BindView(R.id.ll_advanced_search)
    RelativeLayout llAdvancedSearch;

    /**
     * The inflater cloned with the archive theme; it is reused for the item bottom-sheet menu so
     * that menu gets the same styling.
     */
    private LayoutInflater layoutInflater;

    private Unbinder unbinder;

    /**
     * Set by the pager adapter when page 0's router is configured and null before that;
     * searchQuery checks for null before using it.
     */
    private ArchiveRootFilesViewController rootFilesController;

    /**
     * Receives this controller as its OpenCallback.
     */
    private final ArchiveItemActions itemMenuHelper = new ArchiveItemActions(this);

    /**
     * Stored in onCreateActionMode; finishActionMode and the title update act only while it is
     * non-null.
     */
    private ActionMode actionMode;
    private Menu toolbarMenu;

    /**
     * A BehaviorSubject keeps the last page index, so each new subscriber to
     * getPageSelectedObservable first receives the current page.
     */
    private BehaviorSubject<Integer> pageSelectedSubject = BehaviorSubject.create();


    private SearchView searchView;
    private MenuItem searchMenuItem;
    private MenuItem.OnActionExpandListener expandListener;
    /**
     * True while the search item is collapsed; the listener runs its show and hide steps only when
     * this flag shows a real change of state.
     */
    private boolean searchCollapsed = true;

    /**
     * Builds the expand listener, stores it in expandListener and returns it for
     * setOnActionExpandListener. Both callbacks return true, so the item is always allowed to
     * expand and collapse.
     */
    private MenuItem.OnActionExpandListener createExpandListener() {

        return expandListener = new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                //return true of the collapse action should be allowed, false if not.

                if (!searchCollapsed) {
                    // The flag is set before closeSearch, which collapses the action view again.
                    // If that re-enters this callback, the nested call finds the flag already true
                    // and does nothing.
                    searchCollapsed = true;
                    closeSearch();
                    llAdvancedSearch.setVisibility(View.GONE);
                }

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // return true of the expand action should be allowed, false if not
                if (searchCollapsed) {
                    searchCollapsed = false;
                    // Hiding the tabs and turning off paging is what marks search as open;
                    // handleBack reads isPagingEnabled to decide whether Back should close search.
                    tabLayout.setVisibility(View.GONE);
                    viewPager.setPagingEnabled(false);
                    llAdvancedSearch.setVisibility(View.VISIBLE);
                }

                return true;
            }
        };
    }

    /**
     * Returns the screen to tab browsing: collapses the search item, hides the advanced-search row
     * and the search toolbar, then turns paging back on and shows the tabs. On Lollipop and later
     * the toolbar is hidden through KeyboardUtils with the last flag false (expandSearch passes
     * true to show it); older versions simply set it to GONE.
     */
    private void closeSearch() {
        searchMenuItem.collapseActionView();
        llAdvancedSearch.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            KeyboardUtils.toggleSearchToolbar(contentView, context, R.id.searchtoolbar, 1, true, false);
        } else {
            searchtoolbar.setVisibility(View.GONE);
        }
        viewPager.setPagingEnabled(true);
        tabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Needs toolbarMenu, so it runs only from setupSearchToolbar after the menu is inflated. It
     * restyles the SearchView's close button, hint and text colours, then routes each text change
     * and submit to the local files controller.
     */
    private void setupSearchView() {

        MenuItem searchItem = toolbarMenu.findItem(R.id.action_filter_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSubmitButtonEnabled(false);
        searchView.clearFocus();

        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setImageResource(R.drawable.btn_close);

        EditText searchPlate = (EditText) searchView.findViewById(R.id.search_src_text);
        searchPlate.setHint(R.string.search_hint);

        searchPlate.setHintTextColor(Color.DKGRAY);
        searchPlate.setTextColor(getResources().getColor(R.color.archive_primary_dark));

        // This is the same view as searchPlate, looked up again as an AutoCompleteTextView for the
        // reflective write below.
        AutoCompleteTextView ac = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        try {
            // Writes TextView's private cursor drawable field by reflection. If the field is
            // missing or cannot be accessed, the exception is printed and the default cursor
            // stays.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(ac, R.drawable.search_cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke publishes the whole current query, so filtering updates as the
                // user types, not only on submit.
                searchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery(query);
                // Clearing focus after a submit drops the keyboard and keeps the query text.
                searchView.clearFocus();
                return true;
            }

            public void searchQuery(String newText) {
                Log.i("query", "" + newText);
                if (rootFilesController != null) {
                    rootFilesController.publishSearchQuery(newText);
                }
            }

        });


    }

    /**
     * Closes inline search before pushing the advanced search screen, so on return this controller
     * shows its tabs with paging on. The screen slides in and out with SlideChangeHandler, and the
     * transaction is tagged in the router.
     */
    private void openAdvancedSearch() {
        searchMenuItem.collapseActionView();
        closeSearch();
        getRouter().pushController(RouterTransaction
                .with(new AdvancedSearchViewController(true))
                .pushChangeHandler(new SlideChangeHandler())
                .popChangeHandler(new SlideChangeHandler()).tag("advanced-search"));


    }

    /**
     * Inflates the search menu into its own toolbar and records toolbarMenu and searchMenuItem. It
     * then attaches the expand listener and search view, and makes the advanced-search row open
     * the advanced screen. If the toolbar was not bound, nothing is set up and searchMenuItem
     * stays null.
     */
    private void setupSearchToolbar() {
        if (searchtoolbar != null) {

            searchtoolbar.inflateMenu(R.menu.menu_search);

            toolbarMenu = searchtoolbar.getMenu();
            searchtoolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides only the toolbar and the advanced-search row; tabs and paging are
                    // restored by closeSearch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        KeyboardUtils.toggleSearchToolbar(contentView, context, R.id.searchtoolbar, 1, true, false);
                    } else {
                        searchtoolbar.setVisibility(View.GONE);
                    }
                    llAdvancedSearch.setVisibility(View.GONE);
                }
            });

            searchMenuItem = toolbarMenu.findItem(R.id.action_filter_search);

            searchMenuItem.setOnActionExpandListener(createExpandListener());

            setupSearchView();
            llAdvancedSearch.setOnClickListener(view -> {
                openAdvancedSearch();
            });

        } else {
            Log.d("toolbar", "setSearchtollbar: NULL");
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.section_archive;
    }

    @Override
    protected String getSectionTag() {
        return "archive";
    }

    /**
     * Shows the search toolbar (animated through KeyboardUtils on Lollipop and later), then
     * expands the menu item, which fires onMenuItemActionExpand to hide the tabs and lock paging.
     * It relies on setupSearchToolbar having set searchMenuItem.
     */
    @Override
    public void expandSearch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            KeyboardUtils.toggleSearchToolbar(getView(), context, R.id.searchtoolbar, 1, true, true);
        } else {
            searchtoolbar.setVisibility(View.VISIBLE);
        }

        searchMenuItem.expandActionView();
    }

    @Override
    public MvpPresenter createPresenter() {
        return new EmptyArchivePresenter();
    }

    protected int getLayoutId() {
        return R.layout.archive_controller_layout;
    }

    /**
     * Lists the choices from the items_order_files array as a single-choice list. The index saved
     * under user.archive.last.order.by.files is pre-checked, or 0 when nothing is stored. Picking
     * an entry saves its index and reloads the local folder so the new order shows at once;
     * returning true accepts the choice.
     */
    @Override
    public void showOrderDialog() {
        String[] orderItems = context.getResources().getStringArray(R.array.items_order_files);
        int checkeditem = (int) PreferenceStore.getInstance(context, "tdownloader_preference").get("user.archive.last.order.by.files", Integer.class, 0);


        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);

        builder.title(R.string.title_order)
                .items(orderItems)
                .titleColor(context.getResources().getColor(R.color.archive_primary))
                .itemsCallbackSingleChoice(checkeditem, (dialog, view1, which, text) -> {
                    PreferenceStore.getInstance(context, "tdownloader_preference").put("user.archive.last.order.by.files", which);
                    rootFilesController.reloadFolder();
                    return true;
                })
                .positiveColor(context.getResources().getColor(R.color.archive_primary))
                .positiveText(R.string.order)
                .show();

    }

    /**
     * Starts the selection action mode on the inherited toolbar, aimed at the local files page.
     */
    @Override
    public void startActionMode() {

        startSelectionMode(toolbar, context, rootFilesController);
    }

    /**
     * Rewrites the action-mode title as the selected-items label followed by the size of
     * actionModeViewSet; for example, a set of 3 gives the label then "3". Does nothing when no
     * action mode is active.
     */
    @Override
    public void onSelectionCountChanged(int count, HashMap actionModeViewSet) {
        if (actionMode != null) {
            actionMode.setTitle(String.format(Locale.getDefault(), "%s %d", context.getResources().getString(R.string.selected_items), actionModeViewSet.size()));
        }
    }

    /**
     * Locked paging means search is open, so Back closes search and consumes the event; otherwise
     * the base class handles Back. The null check covers calls made after onDestroyView has
     * cleared the pager.
     */
    @Override
    public boolean handleBack() {
        if (viewPager != null && !viewPager.isPagingEnabled()) {
            closeSearch();
            return true;
        }
        return super.handleBack();
    }

    /**
     * Called back from the local files page; it closes search the same way Back does.
     */
    @Override
    public void onSearchCollapsed() {
        closeSearch();
    }


    /**
     * Each of the two pages gets its own child router: page 0 holds the local files controller and
     * page 1 the cloud accounts controller.
     */
    private final RouterPagerAdapter pagerAdapter = new RouterPagerAdapter(this) {
        @Override
        public void configureRouter(@NonNull Router router, int position) {
            // A fresh router gets a root controller. A router that already has one keeps it, and
            // for page 0 the existing controller is fetched by its archive_local tag, so
            // rootFilesController points at the live instance rather than a new one.
            if (!router.hasRootController()) {
                switch (position) {
                    case 0:
                        rootFilesController = new ArchiveRootFilesViewController();

                        router.setRoot(RouterTransaction.with(rootFilesController)
                                .tag("archive_local"));
                        break;
                    case 1:

                        router.setRoot(RouterTransaction.with(new ArchiveCloudAccountsInfoViewController()));

                        break;

                }
            } else {
                switch (position) {
                    case 0:
                        rootFilesController = (ArchiveRootFilesViewController) router.getControllerWithTag("archive_local");
                        break;
                }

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
                    return getActivity().getString(R.string.archive_local);
                case 1:
                    return getActivity().getString(R.string.archive_cloud);
                default:
                    return "";
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            pageSelectedSubject.onNext(position);
        }
    };

    /**
     * Exposes the subject as an Observable; a subscriber receives the latest page index first,
     * then each later one.
     */
    public io.reactivex.Observable<Integer> getPageSelectedObservable() {
        return pageSelectedSubject;
    }

    /**
     * Runs on every attach, which with RETAIN_DETACH can happen more than once for one view. It
     * logs the screen view, reapplies the toolbar and navigation bar colour, and syncs the drawer
     * toggle with the drawer's state.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onAttach(@NonNull View view) {
        super.onAttach(view);

        if (getActivity() != null) {
            AnalyticsTracker.getInstance(getActivity().getApplicationContext())
                    .logScreenView("archive");
        }

        setupToolbar();

        applyNavigationBarColor(context, R.color.archive_primary);
        drawerToggle.syncState();


    }

    @Override
    protected void onChangeEnded(@NonNull ControllerChangeHandler changeHandler, @NonNull ControllerChangeType changeType) {
        super.onChangeEnded(changeHandler, changeType);

        setOptionsMenuHidden(false);
    }

    /**
     * The options menu is hidden while a controller transition runs and shown again when it ends.
     */
    @Override
    protected void onChangeStarted(@NonNull ControllerChangeHandler changeHandler, @NonNull ControllerChangeType changeType) {
        super.onChangeStarted(changeHandler, changeType);

        setOptionsMenuHidden(true);
    }

    /**
     * ButterKnife.bind must run before any step that touches bound views. setupSearchToolbar must
     * run here so that searchMenuItem exists for expandSearch and closeSearch.
     */
    @Override
    protected View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.Archive_Files_Theme);
        // RETAIN_DETACH keeps this view when the controller is detached, rather than rebuilding it
        // on the next attach.
        setRetainViewMode(Controller.RetainViewMode.RETAIN_DETACH);

        // The cloned inflater applies the archive theme to every view it inflates.
        layoutInflater = inflater.cloneInContext(themedContext);

        contentView = layoutInflater.inflate(getLayoutId(), container, false);

        context = getActivity();
        unbinder = ButterKnife.bind(this, contentView);

        setupMenu();

        applyStatusBarColor(contentView, R.color.archive_primary_dark);
        applyNavigationBarColor(context, R.color.archive_primary);

        setupToolbar();

        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager builds the tabs from the adapter, so setupTabs has to follow it for
        // tabs 0 and 1 to exist.
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();
        setupSearchToolbar();


        return contentView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onDestroyView(@NonNull View view) {
        super.onDestroyView(view);

        // Clears the bound view fields; they stay null until the next onCreateView.
        unbinder.unbind();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);


    }

    @Override
    public void beforeOpen() {

    }

    /**
     * Finishing the mode triggers onDestroyActionMode, which clears the selection on the local
     * page.
     */
    @Override
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }


    }

    /**
     * Shows the per-item menu in the bottom sheet, inflated with the themed inflater.
     */
    @Override
    public void onItemOptionsClick(ArchiveEntry item, int position, BottomSheetsMenu.Listener listener) {
        itemMenuHelper.showItemMenu(contentView, bottomsheet,
                item, context,
                layoutInflater,
                listener);

    }

    /**
     * Builds a tab view whose first child is the tinted icon and second child the label, then
     * installs it on the existing tab at tabnumber. getTabAt returns null if that tab does not
     * exist.
     */
    private void addTab(ColorStateList tabSelectorColorList, int tabnumber, int imageRes, int label) {
        LinearLayout tabView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
        TintableImageView icon = (TintableImageView) tabView.getChildAt(0);
        icon.setImageResource(imageRes);
        // A ColorStateList filter lets the icon's tint follow the tab's selected state.
        icon.setColorFilter(tabSelectorColorList);

        TextView text = (TextView) tabView.getChildAt(1);
        text.setText(label);

        tabLayout.getTabAt(tabnumber).setCustomView(tabView);

    }

    private void setupTabs() {
        ColorStateList tabSelectorColorList = getResources().getColorStateList(R.color.tab_archive_selector_tint_color);

        addTab(tabSelectorColorList, 0, R.drawable.ic_folder_tab, R.string.archive_local);
        addTab(tabSelectorColorList, 1, R.drawable.ic_cloud_black_24dp, R.string.archive_cloud);

    }

    //region selection mode
    @SuppressWarnings({"ConstantConditions", "ResultOfMethodCallIgnored"})
    private void startSelectionMode(Toolbar toolbar, Context context, ArchiveRootFilesViewController controller) {


        if (toolbar != null) {

            // The callback captures controller, so every action targets the controller passed in
            // when the mode started.
            toolbar.startActionMode(new ActionModeCallback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.archive_primary_dark));
                        toolbar.setBackgroundColor(getResources().getColor(R.color.archive_primary));
                    }

                    // Kept so that finishActionMode and onSelectionCountChanged can reach the
                    // mode; the first title shows a count of 1.
                    actionMode = mode;
                    mode.setTitle(String.format(Locale.getDefault(), "%s %d", context.getResources().getString(R.string.selected_items), 1));
                    mode.getMenuInflater().inflate(R.menu.menu_action_mode_local, menu);

                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                    // Each action delegates to the local files controller. Only delete finishes
                    // the mode, and only inside the confirmation callback, just before the
                    // selected items are deleted.
                    switch (menuItem.getItemId()) {
                        case R.id.mn_copy:
                            controller.openCopyMultipleSelect();
                            break;

                        case R.id.mn_share:
                            controller.sendMultipleFiles();

                            break;

                        case R.id.mn_delete:
                            controller.confirmDeleteSelected(() -> {
                                mode.finish();
                                controller.deleteSelectedItems();
                            });
                            break;

                        case R.id.mn_add_multiple_to_playlist:
                            controller.copySelectedFiles();

                            break;
                        case R.id.mn_move:
                            controller.openMoveMultipleSelect();
                            break;

                        case R.id.mn_uploads:
                            controller.openUploadAccountSelect();
                            break;
                        default:
                            break;
                    }
                    return super.onActionItemClicked(mode, menuItem);
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        // When the mode ends, by any route, the status bar goes back to
                        // transparent and the page's selection is cleared.
                        getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
                    }
                    controller.clearSelectionState();
                    super.onDestroyActionMode(mode);
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.archive_primary_dark));
                        toolbar.setBackgroundColor(getResources().getColor(R.color.archive_primary));

                    }

                    // The menu is rebuilt on every prepare, so an item removed for one selection
                    // comes back when the selection changes.
                    menu.clear();
                    mode.getMenuInflater().inflate(R.menu.menu_action_mode_local, menu);
                    ArrayList<ArchiveEntry> selectedItems = controller.getSelectedItemsList();
                    // sharing is not offered when an "mpv" item is selected
                    for (ArchiveEntry item : selectedItems) {
                        if (item.getSource() != null && item.getSource().equalsIgnoreCase("mpv")) {
                            menu.removeItem(R.id.mn_share);
                            break;

                        }
                    }

                    // Counts the selected items whose source has a video or audio extension; the
                    // playlist action shows only when every item counts. With 3 selected and 2 of
                    // them media, check is 2 and the item is hidden. With nothing selected, check
                    // and size are both 0, so it shows.
                    int check = 0;
                    for (int i = 0; i < selectedItems.size(); i++) {
                        if (selectedItems.get(i).getSource() != null && TransferUtils.isVideoOrAudioExtension(selectedItems.get(i).getSource())) {
                            check++;
                        }
                    }

                    MenuItem toPlayList = menu.findItem(R.id.mn_add_multiple_to_playlist);

                    if (check == selectedItems.size()) {
                        toPlayList.setVisible(true);
                    } else
                        toPlayList.setVisible(false);


                    return super.onPrepareActionMode(mode, menu);
                }

            });

        }
    }
    //endregion
}
