/*
 * Lets the user pick local tracks to add to a playlist, showing two pages in a ViewPager: tracks
 * from the app archive and tracks from device media storage, each hosted by its own child router.
 * The paths of tracks already in the playlist are gathered off the main thread into selectedPaths,
 * and that set is handed to both page controllers whenever they are set up or the load finishes.
 * The pages report changes through setTrackSelected, which keeps selectedItems and the toolbar
 * counter; the done item passes selectedItems to the presenter, and onSuccess closes the screen.
 */
package it.ixnenex.tdownloader.playlists;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.support.RouterPagerAdapter;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import es.dmoral.toasty.Toasty;

import io.reactivex.Completable;
import io.reactivex.subjects.BehaviorSubject;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.CrashReporter;
import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.model.PlayListTrackEntry;
import it.ixnenex.tdownloader.ui.ToolbarHost;
import it.ixnenex.tdownloader.view.widget.TintableImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Controller per scegliere i brani locali da aggiungere alla playlist
 */
public class PickLocalTracksController extends BaseController implements PickTracksView, PopupMenu.OnMenuItemClickListener {

    @BindView(R.id.view_pager)
    ViewPager viewPager;
    @BindView(R.id.tab_layout)
    TabLayout tabLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tab_shadow)
    ImageView tabShadow;
    @BindView(R.id.abl_toolbar)
    AppBarLayout ablToolbar;
    @BindView(R.id.v_status_bar)
    View vStatusBar;
    @BindView(R.id.rl_status_bar)
    RelativeLayout rlStatusBar;
    @BindView(R.id.bottomsheet)
    BottomSheetLayout bottomsheet;

    /**
     * Null when built with the no-argument constructor, which never reaches setAdapter because
     * onCreateView pops it first.
     */
    private RouterPagerAdapter pagerAdapter;
    /**
     * Set by configureRouter when page 0 is set up; null until then.
     */
    private PickTracksArchiveAppController archiveController;
    /**
     * Set by configureRouter when page 1 is set up; null until then.
     */
    private PickTracksMediaStorageViewController mediaStorageController;

    private View rootView;
    private String playlistName;
    private List<PlayListTrackEntry> tracks;
    private boolean skipInflate;
    /**
     * Counts select and deselect calls, so it matches selectedItems.size() only when each change
     * is reported once.
     */
    private int selectedCount;
    private ActionBar actionBar;
    private Context activityContext;
    private ContextThemeWrapper themedContext;
    /**
     * Emits the position of the page made primary; as a BehaviorSubject it replays the latest
     * position to new subscribers.
     */
    private BehaviorSubject<Integer> pageSubject = BehaviorSubject.create();
    private HashSet<PlaylistTrackItem> selectedItems = new HashSet<>();
    /**
     * Paths or urls of tracks already in the playlist, shared with both page controllers so they
     * can mark them.
     */
    private HashSet<String> selectedPaths = new HashSet<>();

    /**
     * Controller senza playlist: viene rimosso alla creazione della view
     */
    public PickLocalTracksController() {
        skipInflate = true;
    }

    public PickLocalTracksController(String aplaylistName, final List<PlayListTrackEntry> atracks) {
        playlistName = aplaylistName;
        tracks = atracks;
        // Each page gets its own child router; position 0 hosts the archive page and any other
        // position the media storage page.
        pagerAdapter = new RouterPagerAdapter(this) {
            @Override
            public void configureRouter(Router router, int position) {

                // A fresh router gets a new tagged root; a router that already has its root is
                // searched by that tag, so the fields point at the live controllers after
                // recreation. Either way the shared path set is passed on.
                if (router.hasRootController() == false) {

                    if (position == 0) {

                        archiveController = new PickTracksArchiveAppController();
                        router.setRoot(RouterTransaction.with(archiveController).tag("pich_archive"));
                        archiveController.setSelectedPaths(selectedPaths);
                    } else {

                        mediaStorageController = new PickTracksMediaStorageViewController();
                        router.setRoot(RouterTransaction.with(mediaStorageController).tag("pich_media_storage"));
                        mediaStorageController.setSelectedPaths(selectedPaths);
                    }
                } else {

                    if (position == 0) {

                        archiveController = ((PickTracksArchiveAppController) router.getControllerWithTag("pich_archive"));
                        archiveController.setSelectedPaths(selectedPaths);
                    } else {

                        mediaStorageController = ((PickTracksMediaStorageViewController) router.getControllerWithTag("pich_media_storage"));
                        mediaStorageController.setSelectedPaths(selectedPaths);
                    }
                }
            }

            @Override
            public int getCount() {
                // Fixed at two, matching the two branches of configureRouter and the two tabs in
                // setupTabs.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(final int position) {
                switch (position) {
                    case 0:
                        return getActivity().getString(R.string.archive_app);
                    case 1:
                        return getActivity().getString(R.string.archive_device);
                    default:
                        return "";
                }

            }

            @Override
            public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
                super.setPrimaryItem(container, position, object);
                // Published after the superclass has switched the primary router.
                pageSubject.onNext(position);
            }
        };
    }

    /**
     * Invia al presenter la richiesta di aggiunta brani alla playlist
     */
    private void submitSelection() {

        // Sends selectedItems, not selectedPaths, so only tracks picked in this session are passed
        // to the presenter.
        getPresenter().addTracks(playlistName, selectedItems);
    }

    /**
     * Carica i path delle tracce già presenti nella playlist
     */
    private void loadTracks() {

        showWaitDialog(activityContext, R.color.playlist_primary);
        Completable.create(
                e -> {

                    // Cleared first so a reload does not keep paths from tracks no longer in the
                    // list.
                    selectedPaths.clear();

                    if (tracks == null) {

                        // A null list is treated as empty, so completion still fires and the wait
                        // dialog is dismissed.
                        tracks = new ArrayList<>();
                    }

                    PlayListTrackEntry track;
                    // Compongo il set con i path delle tracce della playlist
                    for (int i = 0; i < tracks.size(); i++) {
                        try {

                            track = tracks.get(i);

                            // Source type 2 adds the archive file path and 3 the media storage
                            // url, skipped when null; any other type adds nothing. For example
                            // tracks of types 2, 3 and 1 add at most two entries.
                            switch (track.getSourceType()) {

                                case 2:
                                    // Traccia dell'archivio: inserisco il path del file
                                    selectedPaths.add(track.getFileMetadataArchive().getPathFile());
                                    break;
                                case 3:
                                    // Traccia del media storage: inserisco l'url del file
                                    if (track.getFileMediaStorage().getUrlFile() != null) {

                                        selectedPaths.add(track.getFileMediaStorage().getUrlFile());
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (final Exception ex) {

                            // One bad track, such as one whose file metadata is missing, is logged
                            // and skipped without stopping the loop.
                            CrashReporter.logException(ex);
                        }
                    }

                    e.onComplete();
                }).
                subscribeOn(SchedulerProvider.getInstance().io()).
                observeOn(SchedulerProvider.getInstance().mainThread()).
                subscribe(
                        () -> {
                            // Runs on the main thread; pages already set up get the filled set
                            // here, later ones get it in configureRouter.
                            dismissWaitDialog();

                            if (mediaStorageController != null) {

                                mediaStorageController.setSelectedPaths(selectedPaths);
                            }

                            if (archiveController != null) {

                                archiveController.setSelectedPaths(selectedPaths);
                            }
                        }
                );
    }

    /**
     * add new tab with custom view layout
     *
     * @param colors
     * @param index
     * @param icon
     * @param title
     */
    private void addTab(ColorStateList colors, int index, int icon, int title) {

        // The custom_tab layout must have the icon view as child 0 and the text view as child 1,
        // or the casts below fail.
        LinearLayout llCustomView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);

        TintableImageView ivIcon = (TintableImageView) llCustomView.getChildAt(0);
        ivIcon.setImageResource(icon);
        ivIcon.setColorFilter(colors);

        TextView tvText = (TextView) llCustomView.getChildAt(1);
        tvText.setText(title);

        // Needs the tabs created by setupWithViewPager, so this runs only after that call.
        tabLayout.getTabAt(index).setCustomView(llCustomView);
    }

    private void setupTabs() {

        // The selector lets the tab icons take a different tint by tab state.
        ColorStateList myList = (ColorStateList) getResources().getColorStateList(R.color.tab_playlist_selector_tint_color);

        addTab(myList, 0, R.drawable.ic_stay_current_portrait_white_24dp, R.string.archive_app);
        addTab(myList, 1, R.drawable.ic_folder_tab, R.string.archive_device);
    }

    private void showOrderMenu() {

        // The popup is anchored to the toolbar's order button, looked up by its menu item id.
        View anchorView = getActivity().findViewById(R.id.mn_choose_order);

        PopupMenu popup = new PopupMenu(activityContext, anchorView);
        popup.getMenuInflater().inflate(R.menu.order_choose_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    private void sortByDate() {

        // Both page controllers are dereferenced, so both pages must have been set up before a
        // sort.
        archiveController.sortByLastModified();
        mediaStorageController.sortByLastModified();
    }

    private void sortByName() {

        archiveController.sortByName();
        mediaStorageController.sortByName();
    }

    @Override
    public void showError() {
        // Shows the error_operation text as a custom toast using the white and
        // playlist_primary_dark colors.
        Toasty.custom(activityContext, activityContext.getString(R.string.error_operation),
                null, activityContext.getResources().getColor(R.color.white),
                activityContext.getResources().getColor(R.color.playlist_primary_dark),
                0,
                false,
                true).show();

    }

    protected int getLayoutId() {
        return R.layout.pick_local_controller_layout;
    }

    @Override
    public PlaylistAddTracksPresenter getPresenter() {
        return (PlaylistAddTracksPresenter) super.getPresenter();
    }

    /**
     * Set delle tracce che la vista ha impostato come selezionate e non selezionate
     *  @param item: elemento della playlist
     * @param selected: stato di selezione
     */
    public void setTrackSelected(PlaylistTrackItem item, boolean selected) {

        if (selected == true) {

            // For example selecting three tracks and deselecting one leaves 2, shown as the
            // selected_items label followed by 2.
            selectedCount++;
        } else {

            selectedCount--;
        }

        String highlightString = String.format(Locale.getDefault(), "%s %d", activityContext.getResources().getString(R.string.selected_items), selectedCount);
        actionBar.setTitle(highlightString);

        if (selected == true) {

            // selectedItems is a HashSet, so adding the same item twice keeps one entry.
            selectedItems.add(item);
        } else // Rimuovo l'elemento dalla selezione
        {
            selectedItems.remove(item);
        }
    }

    @Override
    public com.hannesdorfmann.mosby3.mvp.MvpPresenter createPresenter() {

        return new PlaylistAddTracksPresenter();
    }

    @Override
    public void hideLoading() {

        dismissWaitDialog();
    }

    @Override
    public void showLoading() {

        showWaitDialog(activityContext, R.color.playlist_primary);
    }

    @Override
    protected void onAttach(View view) {
        super.onAttach(view);

        if (getActivity() != null) {

            AnalyticsTracker.getInstance(getActivity().getApplicationContext()).logScreenView("playlist_import_local");
        }

        // Loads only when the set is empty, so reattaching keeps the loaded paths; a playlist with
        // no archive or media storage paths is reloaded on each attach.
        if (selectedPaths.size() == 0) {

            loadTracks();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.playlist_choose_tracks, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {

        // Context per il tema
        this.themedContext = new ContextThemeWrapper(getActivity(), R.style.Playlist_Files_Theme);
        setHasOptionsMenu(true);
        // Inflating through a clone of the inflater bound to themedContext makes the views use the
        // Playlist_Files_Theme style.
        this.rootView = inflater.cloneInContext(themedContext).inflate(getLayoutId(), container, false);
        this.activityContext = getActivity();

        // The no-argument instance has no playlist, so it removes itself and returns the view
        // without binding views or setting up the toolbar.
        if (this.skipInflate == true) {

            // Controller senza playlist: lo rimuovo
            getRouter().popCurrentController();

            return this.rootView;
        }

        ButterKnife.bind(this, rootView);

        applyStatusBarColor(rootView, R.color.playlist_primary_dark);
        // Inizializzo la toolbar
        ((ToolbarHost) getActivity()).setSupportActionBar(toolbar);

        // Inizializzo l'action bar
        this.actionBar = ((ToolbarHost) getActivity()).getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // Same label as setTrackSelected with the counter's current value, 0 on first creation.
        actionBar.setTitle(activityContext.getResources().getString(R.string.selected_items) + ' ' + selectedCount);

        // Risposta pressione del bottone indietro
        toolbar.setNavigationOnClickListener(
                view -> getRouter().popCurrentController());
        // The adapter is set before setupWithViewPager so the tabs are built from its two page
        // titles; setupTabs then replaces their views.
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        setupTabs();

        return this.rootView;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.mn_order_name:
                sortByName();
                break;
            case R.id.mn_order_last_mod:
                sortByDate();
                break;
            default:
                break;
        }
        // Always returns true, marking every popup click as handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {

            case R.id.mn_choose_done:
                submitSelection();
                break;
            case R.id.mn_choose_order:
                showOrderMenu();
                break;
        }

        // The item still reaches the superclass after done or order has been handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSuccess() {

        // Called once the presenter has added the tracks; closes this screen.
        getRouter().popCurrentController();
    }
}
