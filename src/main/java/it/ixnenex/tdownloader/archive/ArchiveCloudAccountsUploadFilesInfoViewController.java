/*
 * Lets the user pick one of their cloud accounts as the destination for one archive entry or a
 * list of entries. It then opens a folder picker on that account and relays the chosen cloud
 * object back to the controller that opened this screen. The opening controller is stored both as
 * Conductor's target controller and as the ObjectSelectionListener. After attach, the presenter
 * loads the accounts and the token stream is subscribed after a short delay. Sync results redraw
 * the list, and a tap on an account stores it and pushes the folder picker with this controller as
 * its target.
 */
package it.ixnenex.tdownloader.archive;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.google.android.material.appbar.AppBarLayout;

import it.ixnenex.CrashReporter;
import it.ixnenex.amerigo.R;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.archive.files.CloudAccountResumeAdapter;
import it.ixnenex.tdownloader.archive.files.CloudAccountResumeCompactAdapter;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.CloudAccountResumeEntry;
import it.ixnenex.tdownloader.ui.ToolbarHost;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;

import java.util.ArrayList;
import java.util.List;

public class ArchiveCloudAccountsUploadFilesInfoViewController extends ArchiveCloudAccountsInfoViewController implements ArchiveView, CloudAccountResumeAdapter.CloudAccountResumeListener, CloudItemCallback {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.abl_toolbar)
    AppBarLayout ablToolbar;

    @BindView(R.id.v_status_bar)
    View vStatusBar;

    @BindView(R.id.rl_status_bar)
    RelativeLayout rlStatusBar;

    @BindView(R.id.fl_root_layout)
    FrameLayout flRootLayout;

    /**
     * Same object as the target controller, cast once at construction; it stays null with the
     * no-argument constructor, and then folder actions are dropped.
     */
    private ObjectSelectionListener targetListener;
    private FileArchiveItem selectionSource;
    private ArrayList<ArchiveEntry> selectionSourceList;
    private int requestCode;
    /**
     * Account picked in onItemClick; null until the user taps an account, and passed unchanged to
     * the listener.
     */
    private CloudServiceSession cloudAccount;

    /**
     * Leaves both selection fields null, so onAttach closes a controller built this way.
     */
    public ArchiveCloudAccountsUploadFilesInfoViewController() {
        accounts = new ArrayList<>();
    }

    public ArchiveCloudAccountsUploadFilesInfoViewController(Controller target, FileArchiveItem selectionSource, int requestCode) {
        setTargetController(target);
        this.selectionSource = selectionSource;
        this.targetListener = (ObjectSelectionListener) target;
        this.requestCode = requestCode;
    }

    public ArchiveCloudAccountsUploadFilesInfoViewController(Controller target, List<ArchiveEntry> selectionSource, int requestCode) {
        setTargetController(target);
        // The cast needs the caller to pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        this.selectionSourceList = (ArrayList<ArchiveEntry>) selectionSource;
        // The target must implement ObjectSelectionListener, or this cast throws
        // ClassCastException.
        this.targetListener = (ObjectSelectionListener) target;
        this.requestCode = requestCode;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.accounts_selection_upload_file_layout;
    }

    protected int getTitleResId() {
        return R.string.select_cloud_account;
    }

    @Override
    public void onAccountSynced(CloudAccountResumeEntry account, int index) {
        // Redraws the whole list rather than only the row at index; onAccountSyncError does the
        // same.
        accountsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAccountSyncError(CloudAccountResumeEntry account, int index) {
        accountsAdapter.notifyDataSetChanged();
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    protected void onAttach(View view) {
        if (null == selectionSource && null == selectionSourceList) {
            // No selection to act on: close this screen
            rootView.post(() -> {
                try {
                    getRouter().popCurrentController();
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            });
            return;
        }
        // Both tasks run 350 ms after attach, on the thread that owns rootView.
        rootView.postDelayed(new Runnable() {

            @Override
            public void run() {
                getPresenter().loadAccounts();
            }
        }, 350);
        rootView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Subscribes only when no subscription is live, so repeated attaches do not stack
                // observers on the token stream; onDestroy disposes it.
                if (disposable == null || disposable.isDisposed())
                    cloudService.getTokenStream()
                            .subscribe(statusObserver);
            }
        }, 350);
    }

    @Override
    public void onCloudObjectAction(CloudServiceObject cloudObject, int actionType, ArchiveEntry archiveEntry) {
        // cloudAccount is whatever onItemClick last stored, so the listener receives the account
        // whose folder picker produced this object.
        if (null != targetListener) {
            // The action type is passed in the listener's targetRequestCode position; the
            // requestCode field is not used here.
            targetListener.onObjectSelected(cloudObject, actionType, archiveEntry, cloudAccount);
        }
    }

    @Override
    protected void onDetach(View view) {
        super.onDetach(view);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        setupView(inflater, container);

        // The adapter is given this controller as its listener.
        accountsAdapter = new CloudAccountResumeCompactAdapter(context2, accounts, this);
        rvAccounts.setLayoutManager(new LinearLayoutManager(context2));
        rvAccounts.setAdapter(accountsAdapter);
        applyStatusBarColor(rootView, R.color.archive_primary_dark);


        ((ToolbarHost) getActivity()).setSupportActionBar(toolbar);
        // The hosting activity must implement ToolbarHost, and the action bar is assumed non-null
        // after setSupportActionBar.
        ActionBar actionBar = ((ToolbarHost) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getTitleResId());
        // Up navigation pops this screen off the router.
        toolbar.setNavigationOnClickListener(v -> ArchiveCloudAccountsUploadFilesInfoViewController.this.getRouter().popCurrentController());

        return rootView;
    }

    @Override
    public void onItemClick(CloudAccountResumeEntry item) {
        // Stored before the push so that onCloudObjectAction can pass it to the listener when the
        // folder picker reports back.
        cloudAccount = item.getCloudAccount();
        if (null != selectionSource) {

            // The folder picker starts at the root path for the account's service type and gets
            // this controller as its target. The transaction is tagged with the account id. The
            // single-entry branch wins when both selection fields are set.
            getRouter().pushController(RouterTransaction.with(new ArchiveSelectFolderCloudForActionViewController(this, selectionSource, item.getCloudAccount(), TransferUtils.getCloudRootPath(item.getCloudAccount().getServiceType()), null, requestCode)).pushChangeHandler(new SlideChangeHandler()).popChangeHandler(new SlideChangeHandler()).tag(item.getCloudAccount().getAccountId()));
        } else {
            getRouter().pushController(RouterTransaction.with(new ArchiveSelectFolderCloudForActionViewController(this, selectionSourceList, item.getCloudAccount(), TransferUtils.getCloudRootPath(item.getCloudAccount().getServiceType()), null, requestCode)).pushChangeHandler(new SlideChangeHandler()).popChangeHandler(new SlideChangeHandler()).tag(item.getCloudAccount().getAccountId()));

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the token-stream subscription made in onAttach.
        if (null != this.disposable) {
            this.disposable.dispose();
        }
    }

    @Override
    public ArchivePresenter createPresenter() {
        return new ArchivePresenter(cloudAccountsStore, cloudAccountRepository);
    }

    @Override
    public ArchivePresenter getPresenter() {
        return super.getPresenter();
    }

    @Override
    public void onLoadSpaceRequested(CloudAccountResumeEntry account, int index) {
        // Syncs one account's space, as requested by the adapter row at index.
        getPresenter().syncAccount(account, index);
    }

    public interface ObjectSelectionListener {
        /**
         * Implemented by the opening controller; this class passes the picked object, the action
         * type, the archive entry and the account chosen in onItemClick.
         */
        void onObjectSelected(CloudServiceObject object, int targetRequestCode, ArchiveEntry selectionSource, CloudServiceSession targetCloudServiceSession);
    }
}
