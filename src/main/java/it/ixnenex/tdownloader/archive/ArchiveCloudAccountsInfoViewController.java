/*
 * Shows the user's cloud accounts in a list and lets the user add, reconfigure, sync, remove or
 * open an account, as a Conductor controller working with an ArchivePresenter. onCreateView first
 * runs setupView, which captures the activity as context2, gets the cloud manager and its tasks,
 * and binds the views; it then attaches an adapter over the accounts list. onAttach asks the
 * presenter for accounts, and the presenter answers through showAccounts and the other ArchiveView
 * callbacks. showAccounts subscribes statusObserver to the manager's token stream, so later
 * session events reload the list.
 */
package it.ixnenex.tdownloader.archive;

import android.content.Context;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bvapp.arcmenulibrary.ArcMenu;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import it.ixnenex.amerigo.R;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.auth.callback.SessionListener;
import it.ixnenex.auth.session.ProgressState;
import it.ixnenex.auth.session.SessionHolder;
import it.ixnenex.cloudmanagercore.model.AccessServiceTokenData;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.archive.cloudaccount.CloudAccountInfoTask;
import it.ixnenex.tdownloader.archive.cloudaccount.CloudAccountListTask;
import it.ixnenex.tdownloader.archive.files.CloudAccountResumeAdapter;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.CloudAccountResumeEntry;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ArchiveCloudAccountsInfoViewController extends BaseController implements ArchiveView, CloudAccountResumeAdapter.CloudAccountResumeListener {

    @BindView(R.id.arcMenu)
    protected ArcMenu arcMenu;
    @BindView(R.id.fab_dropbox)
    FloatingActionButton fabDropbox;
    @BindView(R.id.fab_gdrive)
    FloatingActionButton fabGdrive;
    @BindView(R.id.fab_onedrive)
    FloatingActionButton fabOnedrive;
    @BindView(R.id.fab_add_cloud)
    FloatingActionMenu fabAddCloud;
    @BindView(R.id.rl_no_cloud)
    protected RelativeLayout rlNoCloud;
    @BindView(R.id.tv_no_cloud_title)
    protected TextView tvNoCloudTitle;

    @BindView(R.id.tv_no_cloud_subtitle)
    protected TextView tvNoCloudSubtitle;
    @BindView(R.id.iv_no_cloud)
    protected ImageView ivNoCloud;
    @BindView(R.id.rv_accounts)
    protected RecyclerView rvAccounts;
    protected View rootView;
    protected ContextThemeWrapper themeWrapper;
    protected CloudAccountManager cloudService;
    protected CloudAccountListTask cloudAccountsStore;
    protected CloudAccountInfoTask cloudAccountRepository;
    protected Unbinder unbinder;
    protected Disposable disposable;
    protected List<CloudAccountResumeEntry> accounts = new ArrayList<>();
    protected CloudAccountResumeAdapter accountsAdapter;
    /**
     * The order matters: index 0 is Google Drive, 1 OneDrive and 2 Dropbox, and the three FAB
     * click handlers in setupView pick labels by these indices.
     */
    protected int[] serviceLabels = new int[]{
            R.string.google_drive_label,
            R.string.onedrive_label,
            R.string.dropbox_label
    };
    /**
     * Set from getActivity() in setupView and used for every string, colour and toast; it must be
     * set before initCloudService runs.
     */
    Context context2;
    /**
     * Set when statusObserver sees session id 1. It gates the wait dialog in showProgress and
     * hideProgress, and hideProgress resets it.
     */
    private boolean accountAdded;

    protected Observer<? super SessionHolder> statusObserver = new Observer<SessionHolder>() {

        @Override
        public void onSubscribe(Disposable d) {
            // Keeping the subscription lets showAccounts skip resubscribing while it is active,
            // and lets onDestroy end it.
            disposable = d;

        }

        @Override
        public void onNext(SessionHolder sessionHolder) {
            // Id 1 shows the new-account toast and reloads; id 3 reloads silently; any other id is
            // ignored.
            if (sessionHolder.getId() == 1) {
                accountAdded = true;
                es.dmoral.toasty.Toasty.custom(context2, context2.getString(R.string.new_cloud_added), null,
                        context2.getResources().getColor(R.color.white),
                        context2.getResources().getColor(R.color.archive_primary_dark),
                        0, false, true).show();
                getPresenter().loadAccounts();
            } else if (sessionHolder.getId() == 3) {
                getPresenter().loadAccounts();

            }
        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onComplete() {

        }
    };

    private void removeAccountFromMenu(CloudAccountResumeEntry entry, int position, MenuItem item) {
        // The popup built in onMenuClick holds only the remove entry, so this case-insensitive
        // title match decides whether the presenter resets the account at that position.
        if (item.getTitle().toString().equalsIgnoreCase(context2.getString(R.string.menu_remove_account_cloud))) {
            getPresenter().resetAccount(entry, position);

        }
    }

    private void initCloudService() {
        // The manager and both tasks are created only when the application context is a
        // TDownloadedApplication; otherwise they stay null.
        if (context2 != null && context2.getApplicationContext() != null && context2.getApplicationContext() instanceof TDownloadedApplication) {
            cloudService = ((TDownloadedApplication) context2.getApplicationContext()).getCloudManager();
            cloudAccountsStore = new CloudAccountListTask(cloudService);
            cloudAccountRepository = new CloudAccountInfoTask(cloudService);
        }
    }

    @Override
    public void hideProgress() {
        if (accountAdded) {
            accountAdded = false;
            dismissWaitDialog();
        }
    }

    @Override
    public ArchivePresenter createPresenter() {
        // The presenter receives whatever tasks initCloudService has created by the time this
        // runs.
        return new ArchivePresenter(cloudAccountsStore, cloudAccountRepository);
    }

    @Override
    public void onAccountSyncError(CloudAccountResumeEntry entry, int position) {
        accountsAdapter.notifyDataSetChanged();
    }

    protected int getLayoutResId() {
        return R.layout.accounts_resume_controller_layout;
    }

    @Override
    public ArchivePresenter getPresenter() {
        return (ArchivePresenter) super.getPresenter();
    }

    protected void setupView(LayoutInflater inflater, ViewGroup collection) {
        // Inflating through a cloned inflater with this theme wrapper applies Archive_Files_Theme
        // to the layout without changing the activity's theme.
        themeWrapper = new ContextThemeWrapper(getActivity(), R.style.Archive_Files_Theme);
        context2 = getActivity();
        initCloudService();
        rootView = inflater.cloneInContext(themeWrapper).inflate(getLayoutResId(), collection, false);
        unbinder = ButterKnife.bind(this, rootView);
        arcMenu.attachToRecyclerView(rvAccounts);
        arcMenu.setIcon(R.drawable.ic_add_white_24dp, R.drawable.ic_close_white_24dp);
        arcMenu.setArc(175f, 275f);
       arcMenu.setMinRadius(90);
        arcMenu.showTooltip(false);
        arcMenu.setToolTipBackColor(context2.getResources().getColor(R.color.archive_primary_dark));
        arcMenu.setToolTipCorner(5f);
        arcMenu.setFilterTouchesWhenObscured(true);
        arcMenu.setToolTipPadding(6f);
       arcMenu.setToolTipTextSize(12);
       arcMenu.setToolTipTextColor(context2.getResources().getColor(R.color.white));
        arcMenu.setToolTipSide(3841);
       arcMenu.setAnim(350, 350, 3853,
                3861, 3862, 3863);
        rvAccounts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down (dy > 0) hides the add-account menu button; scrolling up, or a
                // zero delta, shows it again.
                if (dy > 0) {
                    fabAddCloud.hideMenuButton(true);
                } else {
                    fabAddCloud.showMenuButton(true);
                }
            }
        });

        fabAddCloud.setClosedOnTouchOutside(true);
        // Each FAB closes the menu at once without animation, then starts the login 350 ms later
        // with the label for its service.
        fabGdrive.setOnClickListener(v -> {
            v.postDelayed(() -> startCloudAuth(getApplicationContext().getString(serviceLabels[0])), 350);
            fabAddCloud.close(false);
        });
        fabDropbox.setOnClickListener(v -> {
            v.postDelayed(() -> startCloudAuth(getApplicationContext().getString(serviceLabels[2])), 350);
            fabAddCloud.close(false);
        });
        fabOnedrive.setOnClickListener(v -> {
            v.postDelayed(() -> startCloudAuth(getApplicationContext().getString(serviceLabels[1])), 350);
            fabAddCloud.close(false);
        });
    }

    @Override
    public void onRetryClick(CloudAccountResumeEntry entry, final int position) {
        entry.setLastSynkInError(false);
        accountsAdapter.notifyDataSetChanged();
        getPresenter().syncAccount(entry, position);
    }

    @Override
    public void onAccountSynced(CloudAccountResumeEntry entry, int position) {

        accountsAdapter.notifyDataSetChanged();

    }

    protected void startCloudAuth(String serviceName) {
        // The presenter's deleteFile is called with the service label before login starts.
        getPresenter().deleteFile(serviceName);
        // Service type: 3 Google Drive, 2 OneDrive, 1 Dropbox, 0 none
        int accountType = 0;
        // Label matching is case-insensitive, and a name that matches none of the labels leaves
        // the type at 0.
        if (serviceName.equalsIgnoreCase(context2.getString(R.string.google_drive_label)))
            accountType = 3;
        else if (serviceName.equalsIgnoreCase(context2.getString(R.string.onedrive_label)))
            accountType = 2;
        else if (serviceName.equalsIgnoreCase(context2.getString(R.string.dropbox_label)))
            accountType = 1;
        try {
            // Each login attempt gets a fresh random UUID as its identifier. Only onSessionError
            // reacts here, with a toast; onStart and onAccessTokenReceived do nothing.
            cloudService.startLogin(UUID.randomUUID().toString(), accountType, new SessionListener() {
                @Override
                public void onSessionError(ProgressState error) {
                    es.dmoral.toasty.Toasty.custom(context2, context2.getString(R.string.error_configure_cloud_service), null,
                            context2.getResources().getColor(R.color.white),
                            context2.getResources().getColor(R.color.archive_primary_dark),
                            0, false, true).show();
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onAccessTokenReceived(AccessServiceTokenData token) {

                }
            });
        } catch (Exception e) {
            // A synchronous failure of startLogin shows a long toast instead of propagating.
            Toast.makeText(getActivity(), R.string.error_add_account_process, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showProgress() {
        if (accountAdded) {
            // The dialog appears only while an added account is loading, and its button just
            // dismisses it.
            showCancellableWaitDialog(context2, R.string.load_new_account, R.color.archive_primary, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction xcode) {
                    dismissWaitDialog();
                }
            });
        }
    }

    @Override
    public void onReconfigureClick(CloudAccountResumeEntry entry, int position) {
        try {
            // Reconfiguring restarts login with the entry's existing service type, under a new
            // random id.
            cloudService.startLogin(UUID.randomUUID().toString(), entry.getCloudAccount().getServiceType(), new SessionListener() {
                @Override
                public void onSessionError(ProgressState error) {
                    es.dmoral.toasty.Toasty.custom(context2,
                            context2.getString(R.string.error_configure_cloud_service),
                            null,
                            context2.getResources().getColor(R.color.white),
                            context2.getResources().getColor(R.color.archive_primary_dark),
                            0, false, true).show();
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onAccessTokenReceived(AccessServiceTokenData token) {

                }
            });
        } catch (Exception e) {
            // A synchronous failure is logged, and its message is shown in a long toast.
            Log.d("SampleApp", "error: " + e.getMessage());
            Toast.makeText(getActivity(), "Error get token: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showLoadError() {
        Toast.makeText(getActivity(), R.string.error_load_cloud_accounts, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onAttach(View view) {
        super.onAttach(view);
        // Retries the lookup when setupView could not create the manager.
        if (cloudService == null) {
            initCloudService();
        }


        // blockingGet waits on the calling thread for the manager's account list. A reload is
        // scheduled when the local list is empty or its size differs, for example 2 shown against
        // 3 stored; equal non-zero sizes skip it.
        if (accounts.size() == 0 || accounts.size() != cloudService.getAccounts().blockingGet().size()) {

            // The 350 ms delay runs the load later through the root view's message queue rather
            // than during attach itself.
            rootView.postDelayed(() -> getPresenter().loadAccounts(), 350);
        }


    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        setupView(inflater, container);

        // RETAIN_DETACH keeps the view and adapter across detach, so onAttach can compare the
        // existing list instead of rebuilding it.
        setRetainViewMode(Controller.RetainViewMode.RETAIN_DETACH);
        // The adapter shares this same accounts list, so showAccounts updates the rows by changing
        // the list in place.
        accountsAdapter = new CloudAccountResumeAdapter(context2, accounts, this);
        rvAccounts.setLayoutManager(new LinearLayoutManager(context2));
        rvAccounts.setAdapter(accountsAdapter);
        return rootView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (disposable != null) {
            // Ends the token-stream subscription, so statusObserver no longer reloads accounts for
            // a destroyed controller.
            disposable.dispose();
        }
    }

    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);
        // Clears the view bindings made in setupView.
        unbinder.unbind();
    }

    @Override
    protected void onDetach(View view) {
        super.onDetach(view);

    }

    @Override
    public void onMenuClick(final CloudAccountResumeEntry entry, final int position, ImageButton menu) {

        PopupMenu popup = new PopupMenu(context2, menu);
        Menu menuList = popup.getMenu();
        menuList.clear();
        // This single remove entry is matched by its title in removeAccountFromMenu.
        menuList.add(context2.getString(R.string.menu_remove_account_cloud));
        popup.setOnMenuItemClickListener(menuItem -> {
            removeAccountFromMenu(entry, position, menuItem);
            return true;
        });

        popup.show();
    }

    @Override
    public void showAccounts(ArrayList<CloudAccountResumeEntry> accounts) {

        // An empty result clears the list and shows the no-cloud panel.
        if (accounts.size() == 0) {
            this.accounts.clear();
            accountsAdapter.notifyDataSetChanged();
            rlNoCloud.setVisibility(View.VISIBLE);
        } else {
            // Replacing a non-empty list refreshes every row, while filling an empty one reports
            // an insertion; for example 3 accounts become rows 0 to 2.
            if (this.accounts.size() > 0) {
                this.accounts.clear();
                this.accounts.addAll(accounts);
                accountsAdapter.notifyDataSetChanged();
            } else {
                this.accounts.addAll(accounts);
                accountsAdapter.notifyItemRangeInserted(0, accounts.size());
            }

            rlNoCloud.setVisibility(View.GONE);
        }
        // Subscribes statusObserver 50 ms later, once while its subscription lasts.
        rootView.postDelayed(() -> { if (disposable == null || disposable.isDisposed()) cloudService.getTokenStream().subscribe(statusObserver); }, 50);

    }

    @Override
    public void onLoadSpaceRequested(final CloudAccountResumeEntry entry, final int position) {
        // Makes the same presenter call as onRetryClick, but leaves the entry's error flag as it
        // is.
        getPresenter().syncAccount(entry, position);
    }

    @Override
    public void onItemClick(CloudAccountResumeEntry account) {
        // Opens the account's root folder on the parent controller's router, with slide
        // transitions both ways and the account id as the transaction tag.
        getParentController().getRouter()
                .pushController(RouterTransaction.with(new ArchiveCloudFolderViewController(account.getCloudAccount(), TransferUtils.getCloudRootPath(account.getCloudAccount().getServiceType()), null))
                        .pushChangeHandler(new SlideChangeHandler())
                        .popChangeHandler(new SlideChangeHandler())
                        .tag(account.getCloudAccount().getAccountId()));

    }
}
