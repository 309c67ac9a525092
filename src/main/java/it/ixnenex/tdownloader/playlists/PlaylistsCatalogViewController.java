/*
 * Shows the user's playlist groups in a list, lets them create, rename, delete and duplicate a
 * group, and opens a group's track list when tapped. It is the view half of a GroupPresenter: user
 * actions call presenter methods, and the presenter answers through the GroupView callbacks, most
 * of which either show an error toast or call loadGroups again to refresh. The playlists list is
 * filled by showGroups and handed to the PlaylistCatalogAdapter in onCreateView. While attached, a
 * connection stream from the host and a premium or remote-flag check decide whether the adapter
 * loads or drops its ad. The disposables holding those subscriptions are torn down in onDetach and
 * rebuilt in onAttach.
 */
package it.ixnenex.tdownloader.playlists;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.ControllerChangeType;
import com.bluelinelabs.conductor.RouterTransaction;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.appbar.AppBarLayout;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.Single;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.PurchaseManager;
import it.ixnenex.RemoteConfigManager;
import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseMasterSectionMenuViewController;
import it.ixnenex.tdownloader.animation.OvershootItemAnimator;
import it.ixnenex.tdownloader.download2.DateFormatter;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.playlists.catalog.PlaylistCatalogAdapter;
import it.ixnenex.tdownloader.SimpleCallback;
import it.ixnenex.tdownloader.StringCallback;
import it.ixnenex.tdownloader.view.widget.BottomSheetsMenu;
import it.ixnenex.tdownloader.view.widget.BottomSheetsMenuItem;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;


public class PlaylistsCatalogViewController extends BaseMasterSectionMenuViewController implements GroupView, PlaylistCatalogAdapter.PlaylistItemListener {

    /**
     * Created in onCreateView and null before that, which is why reloadPlaylistsIfNeeded checks it
     * before use.
     */
    private PlaylistCatalogAdapter adapter;

    @BindView(R.id.bottomsheet)
    BottomSheetLayout bottomsheet;

    @BindView(R.id.fab)
    FloatingActionButton fab;

    @BindView(R.id.abl_toolbar)
    AppBarLayout ablToolbar;

    @BindView(R.id.rv_menu_app)
    RecyclerView rvMenuApp;

    /**
     * Set by ButterKnife.bind in onCreateView; onDestroyView unbinds it, after which every bound
     * view field is null.
     */
    private Unbinder unbinder;
    private ContextThemeWrapper themeWrapper;
    /**
     * The inflater cloned with the playlist theme in onCreateView; showPlaylistMenu uses it so the
     * sheet header gets the same theme.
     */
    private LayoutInflater inflater;


    @BindView(R.id.rl_status_bar)
    RelativeLayout rlStatusBar;

    @BindView(R.id.v_status_bar)
    View vStatusBar;


    @BindView(R.id.rv_playlists)
    RecyclerView rvPlaylists;

    @BindView(R.id.rl_no_tracks)
    RelativeLayout rlNoTracks;

    @BindView(R.id.iv_no_tracks)
    ImageView ivNoTracks;

    @BindView(R.id.tv_no_tracks_title)
    TextView tvNoTracksTitle;

    @BindView(R.id.tv_no_cloud_subtitle)
    TextView tvNoCloudSubtitle;

    @BindView(R.id.tab_shadow)
    ImageView tabShadow;

    /**
     * Last value read from host.isConnected in reloadPlaylistsIfNeeded; true makes the adapter
     * drop its ad, false makes it load one.
     */
    private boolean hasCloudAccounts;


    /**
     * Backing list for the adapter. showGroups replaces its contents in place rather than swapping
     * the reference, and showProgress reads its size.
     */
    private List<PlayListGroupEntry> playlists = new ArrayList<>();
    /**
     * Holds the connection and premium subscriptions. onDetach disposes it and sets it to null, so
     * onAttach must rebuild it before adding anything.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Emits true for a premium user without consulting remote config; otherwise emits whatever the
     * remote flag reports. An error in either step becomes false, so subscribers never receive an
     * error from this chain.
     */
    private Single<Boolean> observeCloudLinked() {
        return PurchaseManager.getInstance()
            .checkPremium().flatMap(premium -> {
                if (premium) {
                    return Single.just(true);
                }
                RemoteConfigManager configManager = RemoteConfigManager.getInstance();
                return configManager.isRemoteFlagEnabled();
            })
            .onErrorReturnItem(false);
    }


    @Override
    public int getTitleResId() {
        return R.string.section_playlists;
    }

    @Override
    protected String getSectionTag() {
        return "playlist";
    }

    @Override
    public void showLoadError() {
        es.dmoral.toasty.Toasty.custom(context, context.getString(R.string.error_create_playlist), null,
            context.getResources().getColor(R.color.white),
            context.getResources().getColor(R.color.playlist_primary),
            0, false, true).show();
    }

    @Override
    public com.hannesdorfmann.mosby3.mvp.MvpPresenter createPresenter() {
        return new GroupPresenter();
    }

    @Override
    public void showGroups(List<PlayListGroupEntry> groups) {
        // On the first fill the list starts empty, so the new rows are reported as an inserted
        // range and the item animator plays for them. Later loads replace the contents and redraw
        // the whole list.
        if (playlists.size() == 0) {
            playlists.clear();
            adapter.notifyItemRangeRemoved(0, playlists.size());
            playlists.addAll(groups);
            adapter.notifyItemRangeInserted(0, playlists.size());
        } else {
            playlists.clear();
            playlists.addAll(groups);
            adapter.notifyDataSetChanged();
        }

        // The empty-state panel follows the final size: an empty result from the presenter shows
        // it, and any rows hide it.
        if (playlists.size() == 0)
            rlNoTracks.setVisibility(View.VISIBLE);
        else
            rlNoTracks.setVisibility(View.GONE);
    }

    @Override
    public void showLoadGroupsError() {
        es.dmoral.toasty.Toasty.custom(context, context.getString(R.string.error_loading_playlist), null,
            context.getResources().getColor(R.color.white),
            context.getResources().getColor(R.color.playlist_primary),
            0, false, true).show();
    }

    @Override
    public void hideProgress() {
        dismissWaitDialog();
    }

    @Override
    public void showProgress() {
        // The blocking wait dialog appears only when nothing is listed yet, so a refresh over
        // existing rows loads without it; hideProgress dismisses it in either case.
        if (playlists != null && playlists.size() == 0)
            showWaitDialog(context, R.color.playlist_primary);
    }

    @Override
    public void onOptionsClick(PlayListGroupEntry item, int position) {
        showPlaylistMenu(item);
    }

    protected int getLayoutResId() {
        return R.layout.playlits_controller_layout;
    }

    @Override
    public GroupPresenter getPresenter() {
        return (GroupPresenter) super.getPresenter();
    }

    @Override
    public void showRenameError() {
        es.dmoral.toasty.Toasty.custom(context, context.getString(R.string.error_operation), null,
            context.getResources().getColor(R.color.white),
            context.getResources().getColor(R.color.playlist_primary),
            0, false, true).show();
    }

    @Override
    public void showGroup(PlayListGroupEntry group) {
        // Runs after a create succeeds. It confirms with a toast, refreshes the list, lets the
        // presenter record the creation, and then opens the new group's details.
        es.dmoral.toasty.Toasty.custom(context, context.getString(R.string.playlist_created), null,
            context.getResources().getColor(R.color.white),
            context.getResources().getColor(R.color.playlist_primary),
            0, false, true).show();
        getPresenter().loadGroups();
        getPresenter().onGroupCreated();
        openPlaylistDetails(group);

    }

    @Override
    public void showUpdateSuccess() {
        getPresenter().loadGroups();
    }

    @Override
    public void onItemClick(PlayListGroupEntry item) {
        openPlaylistDetails(item);
    }


    /**
     * Logs the screen view only when an activity is present, then colours the navigation bar,
     * syncs the drawer toggle and subscribes to the host's connection stream.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onAttach(View view) {
        super.onAttach(view);
        if (getActivity() != null) {
            AnalyticsTracker.getInstance(getActivity().getApplicationContext())
                .logScreenView("playlists_list");
        }
        applyNavigationBarColor(context, R.color.playlist_primary);
        drawerToggle.syncState();

        // disposables is null after a detach, so a re-attach creates a new container here.
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
        // Each true emission from the connection stream rechecks the ad state; false emissions and
        // errors do nothing.
        disposables.add(host.observeConnection().subscribe(linked -> {
            if (linked) {
                reloadPlaylistsIfNeeded();
            }
        }, err -> {

        }));
    }

    /**
     * Runs the premium check on the computation scheduler and handles the result on the main
     * thread, because the handler touches the adapter. The subscription goes into disposables, so
     * onDetach cancels it.
     */
    private void reloadPlaylistsIfNeeded() {
        disposables.add(observeCloudLinked()
            .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
            .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
            .subscribe((linked, err) -> {
                // Nothing happens for premium users, when the remote flag is on, or before
                // onCreateView has built the adapter.
                if (!linked && adapter != null) {
                    // When the host says ads are locked, the ad is hidden;
                    // otherwise it is shown and the list redrawn.
                    hasCloudAccounts = host.isConnected();

                    if (!hasCloudAccounts) {
                        adapter.loadAd();
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.destroyAd();
                    }
                }
            }));
    }

    @Override
    protected void onChangeEnded(@NonNull ControllerChangeHandler changeHandler, @NonNull ControllerChangeType changeType) {
        super.onChangeEnded(changeHandler, changeType);

        setOptionsMenuHidden(false);
        // Returning to this screen by a pop reloads at once; arriving by a push posts the reload
        // to the content view 50 ms later. Exit changes do not reload.
        if (changeType == ControllerChangeType.POP_ENTER) {

            getPresenter().loadGroups();

        } else if (changeType == ControllerChangeType.PUSH_ENTER) {

            contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getPresenter().loadGroups();
                }
            }, 50L);

        }
    }


    @Override
    protected View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {

        themeWrapper = new ContextThemeWrapper(getActivity(), R.style.Playlist_Files_Theme);
        LayoutInflater local = inflater.cloneInContext(themeWrapper);

        // Inflated with the themed inflater so the layout picks up attributes from
        // Playlist_Files_Theme.
        contentView = local.inflate(getLayoutResId(), container, false);
        this.inflater = local;
        context = getActivity();

        // Binding has to come before any bound view is used below; until it runs those fields are
        // null.
        unbinder = ButterKnife.bind(this, contentView);

        setupMenu();
        applyStatusBarColor(contentView, R.color.playlist_primary_dark);
        setupToolbar();

        // The adapter gets the same list that showGroups mutates, and this controller as the
        // listener for clicks, long clicks, play and options.
        adapter = new PlaylistCatalogAdapter(context, playlists, this);
        rvPlaylists.setLayoutManager(new LinearLayoutManager(context));
        rvPlaylists.setAdapter(adapter);

        // The animator has to be attached before its change and move durations can be set on it.
        rvPlaylists.setItemAnimator(new OvershootItemAnimator(new OvershootInterpolator()));
        rvPlaylists.getItemAnimator().setChangeDuration(250);
        rvPlaylists.getItemAnimator().setMoveDuration(350);

        adapter.notifyDataSetChanged();

        fab.setOnClickListener(view -> {
            showCreatePlaylistDialog();
        });

        // Scrolling down (dy > 0) hides the button; scrolling up, or a callback with dy of zero,
        // shows it. The null check covers callbacks that arrive after unbind has cleared fab.
        rvPlaylists.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (fab != null) {
                    if (dy > 0) {
                        fab.hide(true);
                    } else {
                        fab.show(true);
                    }
                }
            }
        });

        return contentView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);
        // After this the ButterKnife fields are null, which the scroll listener's fab check guards
        // against.
        unbinder.unbind();
    }


    @Override
    protected void onDetach(View view) {
        super.onDetach(view);
        // clear cancels the live subscriptions, dispose refuses any later adds, and setting it to
        // null lets onAttach create a fresh container. The adapter's ad is also destroyed on every
        // detach.
        disposables.clear();
        disposables.dispose();
        disposables = null;

        adapter.destroyAd();
    }

    private void openPlaylistDetails(PlayListGroupEntry item) {
        // Calls host.showError with the default interstitial placement before any navigation.
        host.showError(it.ixnenex.tdownloader.InterstitialAdManager.DEFAULT_PLACEMENT);
        // Pushes the details controller built from this group's id and name, with slide
        // transitions both ways and the tag playlist_details.
        getRouter().pushController(RouterTransaction
            .with(new PlayListCatalogDetailsTrackController(item.getId(), item.getNamePlayList()))
            .pushChangeHandler(new SlideChangeHandler())
            .popChangeHandler(new SlideChangeHandler()).tag("playlist_details"));
    }

    @Override
    public void showRenameSuccess() {
        getPresenter().loadGroups();
    }

    @Override
    public void showGroupDeleteSuccess() {

        getPresenter().loadGroups();
    }

    @Override
    public void showUpdateError() {
        es.dmoral.toasty.Toasty.custom(context, context.getString(R.string.error_operation), null,
            context.getResources().getColor(R.color.white),
            context.getResources().getColor(R.color.playlist_primary),
            0, false, true).show();
    }

    @Override
    public void onPlayClick(PlayListGroupEntry item) {
        openPlaylistDetails(item);
    }

    @Override
    public void showGroupDeleteError() {
        es.dmoral.toasty.Toasty.custom(context, context.getString(R.string.error_operation), null,
            context.getResources().getColor(R.color.white),
            context.getResources().getColor(R.color.playlist_primary),
            0, false, true).show();
    }

    @Override
    public void onItemLongClick(PlayListGroupEntry element, int position) {

        showPlaylistMenu(element);
    }

    private void showPlaylistMenu(PlayListGroupEntry entry) {
        // Builds a new bottom-sheet menu on every call, with a header showing the group name. The
        // chosen item's id selects rename, delete or duplicate, and any other id does nothing.
        BottomSheetsMenu menu = new BottomSheetsMenu(context, bottomsheet);

        // Inflated with the themed inflater and no parent view.
        View header = inflater.inflate(R.layout.bottom_sheets_menu__header_layout, null, false);
        ((TextView) header.findViewById(R.id.tv_header)).setText(entry.getNamePlayList());

        // item ids: 2 rename, 5 delete, 17 duplicate
        BottomSheetsMenuItem menuEdit = new BottomSheetsMenuItem(context, R.drawable.ic_edit_pink_24dp, R.string.rename_item_menu, 2, R.color.playlist_primary);
        BottomSheetsMenuItem menuDelete = new BottomSheetsMenuItem(context, R.drawable.ic_delete_24, R.string.delete_item_menu, 5, R.color.playlist_primary);
        BottomSheetsMenuItem menuDuplicate = new BottomSheetsMenuItem(context, R.drawable.ic_content_copy_24, R.string.duplicate_item_menu, 17, R.color.playlist_primary);

        menu.addMenuItem(menuEdit);
        menu.addMenuItem(menuDelete);
        menu.addMenuItem(menuDuplicate);
        menu.addHeaderView(header);

        menu.setBottomSheetsMenuListener(item -> {

            switch (item.getIdItem()) {
                case 2:

                    showRenameDialog(entry);

                    break;
                case 5:

                    confirmDeletePlaylist(entry);

                    break;

                case 17:

                    copyPlaylist(entry);

                    break;
            }

        });

        // The menu is shown inside the bound bottomsheet layout.
        bottomsheet.showWithSheetView(menu);
    }

    private void copyPlaylist(PlayListGroupEntry entry) {
        String name = entry.getNamePlayList();

        // If the name already contains a space followed by the copy_of string, everything from
        // there on is cut, so copying a copy does not stack suffixes. For a name 'Mix' + ' ' +
        // copy_of + '-' + D1, the cut leaves 'Mix'. indexOf finds the first occurrence.
        if (name.contains(" " + context.getResources().getString(R.string.copy_of))) {
            name = name.substring(0, name.indexOf(" " + context.getResources().getString(R.string.copy_of)));
        }

        // The new name is the base name, a space, the copy_of string, a hyphen and the current
        // time formatted by DateFormatter; the presenter does the actual duplication.
        getPresenter().duplicateGroup(entry, (name + " " + context.getResources().getString(R.string.copy_of) + "-" + DateFormatter.formatDate(new Date().getTime())));
    }

    private void confirmDeletePlaylist(PlayListGroupEntry entry) {
        // The confirm_delete text is formatted with the group name, and deleteGroup runs only when
        // the dialog reports completion.
        showAlertDialog(context, R.string.delete_playlist_title,
            String.format(context.getString(R.string.confirm_delete), entry.getNamePlayList()),
            new SimpleCallback() {
                @Override
                public void onComplete() {

                    getPresenter().deleteGroup(entry);
                }
            }, R.color.playlist_primary, R.string.delete);
    }


    private void showCreatePlaylistDialog() {
        // Opens with empty text and a hint; whatever string the dialog returns goes to
        // createGroup, and a success comes back through showGroup.
        showInputDialog(context, R.string.title_new_playlist, context.getResources().getString(R.string.new_playlist_hint), "", new StringCallback() {
            @Override
            public void onResult(String result) {
                getPresenter().createGroup(result);
            }
        }, R.color.playlist_primary, R.string.create);
    }

    private void showRenameDialog(PlayListGroupEntry entry) {
        // Prefills the current name with no hint, then sends the result together with the entry to
        // renameGroup.
        showInputDialog(context, R.string.rename_playlist, "", entry.getNamePlayList(), new StringCallback() {
            @Override
            public void onResult(String result) {
                getPresenter().renameGroup(result, entry);
            }
        }, R.color.playlist_primary, R.string.rename);
    }


}
