/*
 * Lets the user pick one of their linked cloud accounts and passes that account, the selected
 * tracks and a source id on to PickTracksRemoteRootViewController. The presenter supplies sessions
 * to showAccounts, which fills the adapter's list. When the list is empty, it shows an empty-state
 * panel and a floating menu for adding an account with one of three providers. Adding an account
 * starts a login through CloudAccountManager, and an observer on the manager's token stream asks
 * the presenter to reload on each emission. A controller made with the no-argument constructor
 * pops itself once its state is restored.
 */
package it.ixnenex.tdownloader.playlists;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bluelinelabs.conductor.RouterTransaction;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.AppBarLayout;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import it.ixnenex.amerigo.R;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.auth.callback.SessionListener;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.auth.session.ProgressState;
import it.ixnenex.auth.session.SessionHolder;
import it.ixnenex.cloudmanagercore.model.AccessServiceTokenData;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.model.PlayListTrackEntry;
import it.ixnenex.tdownloader.playlists.catalog.CloudAccountAdapter;
import it.ixnenex.tdownloader.ui.ToolbarHost;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SelectAccountCloudPickTracksController extends BaseController implements CloudAccountsView, CloudAccountAdapter.AccountPickListener {

    private View rootView;
    private Unbinder unbinder;


    @BindView(R.id.bottomsheet)
    BottomSheetLayout bottomsheet;

    @BindView(R.id.abl_toolbar)
    AppBarLayout ablToolbar;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.iv_no_cloud)
    ImageView ivNoCloud;

    private ContextThemeWrapper themeWrapper;
    private Activity host;


    @BindView(R.id.rl_status_bar)
    RelativeLayout rlStatusBar;

    @BindView(R.id.v_status_bar)
    View vStatusBar;

    @BindView(R.id.rv_cloud_accounts)
    RecyclerView rvCloudAccounts;

    @BindView(R.id.rl_no_cloud)
    RelativeLayout rlNoCloud;

    @BindView(R.id.tv_no_cloud_title)
    TextView tvNoCloudTitle;

    @BindView(R.id.tv_no_cloud_subtitle)
    TextView tvNoCloudSubtitle;

    @BindView(R.id.fab_gdrive)
    FloatingActionButton fabGdrive;

    @BindView(R.id.fab_add_cloud)
    FloatingActionMenu fabAddCloud;

    @BindView(R.id.fab_dropbox)
    FloatingActionButton fabDropbox;

    @BindView(R.id.fab_onedrive)
    FloatingActionButton fabOnedrive;

    private CloudAccountAdapter accountsAdapter;

    /**
     * The buttons index this array as 0 for fabGdrive, 1 for fabOnedrive and 2 for fabDropbox.
     * startCloudAuth maps the label text back to a provider code, so the order and the strings
     * must stay in step.
     */
    protected int[] cloudLabelResIds = {
            R.string.google_drive_label,
            R.string.onedrive_label,
            R.string.dropbox_label
    };


    /**
     * Backing list for accountsAdapter; showAccounts replaces its contents in place.
     */
    private List<CloudServiceSession> accounts = new ArrayList<>();
    /**
     * Set only by the no-argument constructor; onRestoreInstanceState then pops the controller.
     */
    private boolean popOnRestore;

    private ActionBar actionBar;
    private String sourceId;
    private List<PlayListTrackEntry> selectedTracks;

    /**
     * With this constructor sourceId, selectedTracks and observer all stay null, and popOnRestore
     * is set.
     */
    public SelectAccountCloudPickTracksController() {
        popOnRestore = true;
    }

    public SelectAccountCloudPickTracksController(String sourceId, List<PlayListTrackEntry> selectedTracks) {
        super();
        this.sourceId = sourceId;
        this.selectedTracks = selectedTracks;
        // Each emission from the token stream triggers a fresh loadAccounts, while errors and
        // completion are ignored. onSubscribe keeps the Disposable so that onAttach can avoid
        // subscribing twice and onDestroy can cancel it.
        observer = new Observer<SessionHolder>() {
            @Override
            public void onNext(SessionHolder sessionHolder) {
                getPresenter().loadAccounts();

            }

            @Override
            public void onSubscribe(Disposable d) {
                subscription = d;
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
    }


    @Override
    public void showAccounts(List<CloudServiceSession> accounts_) {
        // The contents are replaced rather than appended, and the adapter redraws everything. The
        // empty panel and the add-cloud menu are shown together only when the list is empty.
        accounts.clear();
        accounts.addAll(accounts_);
        accountsAdapter.notifyDataSetChanged();

        if (accounts.size() == 0) {
            rlNoCloud.setVisibility(View.VISIBLE);
            fabAddCloud.setVisibility(View.VISIBLE);
        } else {
            rlNoCloud.setVisibility(View.GONE);
            fabAddCloud.setVisibility(View.GONE);
        }
    }

    protected int getLayoutResId() {
        return R.layout.select_account_pick_tracks_controller_layout;
    }

    @Override
    public CloudAccountsPresenter getPresenter() {
        return (CloudAccountsPresenter) super.getPresenter();
    }

    protected Observer<? super SessionHolder> observer;
    /**
     * Set in the observer's onSubscribe; while it is not disposed, onAttach skips subscribing
     * again.
     */
    private Disposable subscription;


    protected void startCloudAuth(String providerName) {
        // The label is compared case-insensitively with the localized strings: google_drive_label
        // gives 3, onedrive_label gives 2, dropbox_label gives 1, and any other text leaves 0,
        // which is still passed to startLogin.
        int cloudRoot = 0;

        if (providerName.equalsIgnoreCase(host.getString(R.string.google_drive_label))) {
            cloudRoot = 3;
        } else if (providerName.equalsIgnoreCase(host.getString(R.string.onedrive_label))) {
            cloudRoot = 2;
        } else if (providerName.equalsIgnoreCase(host.getString(R.string.dropbox_label))) {
            cloudRoot = 1;
        }

        try {
            // Each login gets a fresh random UUID string as its first argument. Only a session
            // error shows feedback here, as a toast; onStart and onAccessTokenReceived do nothing.
            CloudAccountManager.getInstance(host).startLogin(UUID.randomUUID().toString(),
                    cloudRoot, new SessionListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSessionError(ProgressState progressState) {
                            es.dmoral.toasty.Toasty.custom(host, host.getString(R.string.error_configure_cloud_service), null, host.getResources().getColor(R.color.white), host.getResources().getColor(R.color.playlist_primary), 0, false, true).show();
                        }

                        @Override
                        public void onAccessTokenReceived(AccessServiceTokenData accessServiceTokenData) {

                        }
                    });
        } catch (Exception e) {
            // An exception thrown by startLogin itself is logged and shown as a long toast instead
            // of being propagated.
            Log.d("SampleApp", "error: " + e.getMessage());
            Toast.makeText(getActivity(), "Error get token: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAccountSelected(CloudServiceSession account, int pos) {

        // The pushed controller receives the chosen session together with the tracks and source id
        // given to this one, with slide transitions both ways and the tag pick_remote_files.
        getRouter().pushController(RouterTransaction
                .with(new PickTracksRemoteRootViewController(account, selectedTracks, sourceId))
                .pushChangeHandler(new SlideChangeHandler())
                .popChangeHandler(new SlideChangeHandler()).tag("pick_remote_files"));

    }

    @Nullable
    @Override
    public com.hannesdorfmann.mosby3.mvp.MvpPresenter createPresenter() {
        return new CloudAccountsPresenter();
    }

    @Override
    public void hideLoading() {
        dismissWaitDialog();
    }

    @Override
    public void showLoading() {
        // Uses host, which onCreateView sets, so this relies on the view having been created
        // first.
        showWaitDialog(host, R.color.playlist_primary);
    }


    @Override
    protected void onAttach(View view) {
        super.onAttach(view);
        applyNavigationBarColor(host, R.color.playlist_primary);
        // Accounts are reloaded on every attach.
        getPresenter().loadAccounts();

        // The token-stream subscription is posted to the root view's message queue rather than
        // made inline. It is skipped while an earlier subscription is still live, so re-attaching
        // does not add a second one.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (subscription != null && !subscription.isDisposed())
                    return;
                CloudAccountManager.getInstance(host)
                        .getTokenStream()
                        .subscribe(observer);
            }
        }, 0);


    }


    @NonNull
    @Override
    protected View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {

        // The layout uses Archive_Files_Theme, while the status and navigation bar colours come
        // from the playlist palette.
        themeWrapper = new ContextThemeWrapper(getActivity(), R.style.Archive_Files_Theme);
        LayoutInflater local = inflater.cloneInContext(themeWrapper);
        rootView = local.inflate(getLayoutResId(), container, false);

        // startCloudAuth, showLoading and onAttach all use host, so it must be set here before
        // they run.
        host = getActivity();

        unbinder = ButterKnife.bind(this, rootView);

        applyStatusBarColor(rootView, R.color.playlist_primary_dark);

        ((ToolbarHost) getActivity()).setSupportActionBar(toolbar);

        // The activity must implement ToolbarHost or these casts fail. The toolbar's navigation
        // button pops this controller.
        actionBar = ((ToolbarHost) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.select_cloud_account);

        toolbar.setNavigationOnClickListener(view -> getRouter().popCurrentController());

        accountsAdapter = new CloudAccountAdapter(host, accounts, this);
        rvCloudAccounts.setLayoutManager(new LinearLayoutManager(host));
        rvCloudAccounts.setAdapter(accountsAdapter);


        //FAB Drive
        fabGdrive.setOnClickListener(v -> {

            // The login for label index 0 starts 350 ms after the tap, while the menu closes at
            // once without animation.
            v.postDelayed(() -> {
                startCloudAuth(getApplicationContext().getString(cloudLabelResIds[0]));
            }, 350);

            fabAddCloud.close(false);

        });

        //FAB Dropbox
        fabDropbox.setOnClickListener(v -> {

            // Same pattern, using label index 2.
            v.postDelayed(() -> {
                startCloudAuth(getApplicationContext().getString(cloudLabelResIds[2]));
            }, 350);

            fabAddCloud.close(false);

        });


        //FAB Onedrive
        fabOnedrive.setOnClickListener(v -> {
            // Same pattern, using label index 1.
            v.postDelayed(() -> {
                startCloudAuth(getApplicationContext().getString(cloudLabelResIds[1]));
            }, 350);
            fabAddCloud.close(false);

        });

        return rootView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The token-stream subscription is cancelled only here, not in onDetach, so it lasts
        // through detach and attach cycles.
        if (subscription != null)
            subscription.dispose();
    }


    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);
        unbinder.unbind();
    }


    @Override
    protected void onDetach(View view) {
        super.onDetach(view);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // An instance built by the no-argument constructor removes itself from the back stack as
        // soon as it is restored.
        if (popOnRestore)
            getRouter().popCurrentController();
    }
}
