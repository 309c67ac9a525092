/*
 * Shows the download transfer list as one page of a tabbed parent screen. onCreateView builds the
 * themed view, the adapter and the five task objects the presenter takes, and subscribes to the
 * parent's tab-selection stream so the options menu shows only on the download tab. onAttach
 * creates a PublishSubject that each loaded entry's related-item and child streams feed, and
 * throttles its events to one full adapter refresh per second on the main thread. The presenter
 * reports results through the TransferFilesView callbacks, which edit the items list, notify the
 * adapter and toggle the empty-state panel. Row menus are built from the transfer's numeric state
 * and sent back to presenter calls by matching item titles.
 */
package it.ixnenex.tdownloader.transferfiles;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bluelinelabs.conductor.RouterTransaction;

import com.orhanobut.logger.Logger;

import es.dmoral.toasty.Toasty;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import it.ixnenex.amerigo.R;
import it.ixnenex.core.TransferItem;
import it.ixnenex.auth.service.CloudServiceCredentials;
import it.ixnenex.auth.service.CloudServiceKey;
import it.ixnenex.download.M3u8DownloadTask;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.animation.OvershootItemAnimator;
import it.ixnenex.tdownloader.archive.ArchiveInnerFolderViewController;
import it.ixnenex.tdownloader.archive.FileMetadataArchiveDao;
import it.ixnenex.tdownloader.download.DownloadManager;
import it.ixnenex.tdownloader.download.DownloadTask;
import it.ixnenex.tdownloader.download.DownloadInfo;
import it.ixnenex.tdownloader.download2.FileNameUtils;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.transferfiles.adapters.TransferTaskAdapter;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DownloadTransferFilesViewController extends BaseController implements TransferFilesView, TransferTaskAdapter.TaskActionListener {

	/**
	 * Private, static and never assigned in this class, so it keeps the int default of 0; the tab
	 * consumer compares each emitted page index with it.
	 */
	private static int                         downloadTabPosition;

	/**
	 * True until the first onTransfersLoaded: the first load appends and animates inserts, and
	 * every later load replaces the whole list.
	 */
	boolean                                    firstLoad = true;

	@BindView(R.id.iv_no_transfer)
	ImageView                                  ivNoTransfer;

	@BindView(R.id.rl_no_transfer)
	LinearLayout                               rlNoTransfer;
	@BindView(R.id.tv_no_transfer_title)
	TextView                                   tvNoTransferTitle;
	@BindView(R.id.rv_transfer_files)
	RecyclerView                               rvTransferFiles;
	private TransferTaskAdapter                adapter;
	private ForwardSelectedTask deletePresenter;

	private LoadTransfersTask downloadPresenter;

	private DownloadManager transferModel;
	private it.ixnenex.transfer.DownloadManager transferDataSource;

	private ClearStoresTask resumePresenter;

	private RemoveSelectedTask removePresenter;

	private DeleteTransfersTask stopPresenter;
	private Context activityContext;
	private Disposable transferSubscription;
	private Disposable throttleSubscription;
	private Observable<TransferItem>  taskObservable;

	/**
	 * Passed to the adapter when it is created; each change made to this list below is followed by
	 * an adapter notify call.
	 */
	private List<TransferEntry> items = new ArrayList<TransferEntry>();

	private Consumer<? super Integer> tabSelectionConsumer;

	private Consumer<TransferItem>             taskUpdateConsumer;
	/**
	 * Merges update events from the entries loaded so far; it is created again on each onAttach
	 * and read through a one-second throttle.
	 */
	private io.reactivex.subjects.PublishSubject<TransferItem>           taskSubject;

	private Unbinder unbinder;
	private Context themedContext;
	private View rootView;

	public DownloadTransferFilesViewController() {

	}

	/**
	 * The empty panel shows only when the list exists and holds zero entries; a null list hides
	 * it.
	 */
	private void updateEmptyState() {

		if (items != null && items.size() == 0) {
			rlNoTransfer.setVisibility(View.VISIBLE);
		} else {
			rlNoTransfer.setVisibility(View.GONE);
		}
	}

	/**
	 * The emitted item is ignored: every event that passes the throttle redraws the whole list.
	 */
	private Consumer<TransferItem> createTaskUpdateConsumer() {
		return new Consumer<TransferItem>() {
			@Override
			public void accept(TransferItem transferItem) throws Exception {
				Logger.d("task update");
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Passes the full list to the presenter, then sets the empty panel from the list's size at
	 * this point.
	 */
	private void deleteAllTasks() {
		getPresenter().deleteTransfers(items);
		updateEmptyState();
	}

	/**
	 * Finds the tapped action by comparing its title, ignoring case, with each menu string, so the
	 * titles added in populateMenu must come from the same string resources. The retry title calls
	 * refreshTransfer and the resume title calls retryTransfer. A title that matches none does
	 * nothing.
	 */
	private void handleMenuAction(TransferItem transfer, int position, MenuItem item) {
		if (item.getTitle().toString().equalsIgnoreCase(activityContext.getString(R.string.menu_pause_transfer))) {
			getPresenter().pauseTransfer(transfer, position);
		} else if (item.getTitle().toString().equalsIgnoreCase(activityContext.getString(R.string.menu_retry_transfer))) {
			getPresenter().refreshTransfer(transfer, position);
		} else if (item.getTitle().toString().equalsIgnoreCase(activityContext.getString(R.string.menu_resume_transfer))) {
			getPresenter().retryTransfer(transfer, position);
		} else if (item.getTitle().toString().equalsIgnoreCase(activityContext.getString(R.string.menu_delete_transfer))) {
			getPresenter().deleteTransfer(transfer, position);
		} else if (item.getTitle().toString().equalsIgnoreCase(activityContext.getString(R.string.menu_remove_transfer))) {
			getPresenter().cancelTransfer(transfer, position);
		} else if (item.getTitle().toString().equalsIgnoreCase(activityContext.getString(R.string.menu_force_transfer))) {
			getPresenter().updateTransfer(transfer, position);
		} else if (item.getTitle().toString().equalsIgnoreCase(activityContext.getString(R.string.menu_show_in_folder))) {
			showInFolder(transfer);
		}
	}

	/**
	 * Shows the options menu only while the emitted page index equals downloadTabPosition; any
	 * other index hides it.
	 */
	private void createTabSelectionConsumer() {

		tabSelectionConsumer = new Consumer<Integer>() {
			@Override
			public void accept(Integer integer) throws Exception {

				if (integer == downloadTabPosition) {
					setOptionsMenuHidden(false);
				} else {
					setOptionsMenuHidden(true);
				}
			}
		};
	}

	/**
	 * Clears the menu, then adds two or three actions by state: 1001 and 1012 get pause and
	 * delete; 1007 and 1010 get force, pause and delete; 1004 and 1002 get resume and delete; 1005
	 * gets show-in-folder and remove; 1006 gets retry and remove; any other state falls back to
	 * pause and delete.
	 */
	private void populateMenu(TransferItem transfer, Menu menu) {
		menu.clear();
		if (transfer.getState() == 1001 || transfer.getState() == 1001 || transfer.getState() == 1012) {
			menu.add(R.string.menu_pause_transfer);
			menu.add(R.string.menu_delete_transfer);
		} else if (transfer.getState() == 1007 || transfer.getState() == 1010) {
			menu.add(R.string.menu_force_transfer);
			menu.add(R.string.menu_pause_transfer);
			menu.add(R.string.menu_delete_transfer);
		} else if (transfer.getState() == 1004 || transfer.getState() == 1002) {
			menu.add(R.string.menu_resume_transfer);
			menu.add(R.string.menu_delete_transfer);
		} else if (transfer.getState() == 1005) {
			menu.add(R.string.menu_show_in_folder);
			menu.add(R.string.menu_remove_transfer);
		} else if (transfer.getState() == 1006) {
			menu.add(R.string.menu_retry_transfer);
			menu.add(R.string.menu_remove_transfer);
		} else {
			menu.add(R.string.menu_pause_transfer);
			menu.add(R.string.menu_delete_transfer);
		}
	}

	/**
	 * Passes the list to the presenter's removeTransfers, then sets the empty panel from the
	 * list's current size.
	 */
	private void removeFinishedTasks() {
		getPresenter().removeTransfers(items);
		updateEmptyState();
	}

	private void resumeAllTasks() {
		getPresenter().resumeTransfers(items);
	}

	/**
	 * Subscribes the shared subject to two streams of every entry now in the list. It runs after
	 * every load, over the whole list.
	 */
	private void subscribeTaskUpdates() {

		for (int i = 0; i < items.size(); i++) {
			items.get(i).getModel().getRelatedItems().subscribe(taskSubject);
			items.get(i).getModel().getChildren().subscribe(taskSubject);
		}
	}

	/**
	 * Opens the folder screen for the transfer's local file and, when an archive record is found
	 * for it, preselects that record.
	 */
	private void showInFolder(TransferItem transfer) {

		// Local path made relative to a fixed folder name; it is also the tag of the pushed
		// transaction.
		String remoteDir = FileNameUtils.getPathRelativeTo("Amerigo", transfer.getLocalPath());

		String localPath = transfer.getLocalPath();


		FileMetadataArchive meta = null;
		// The lookup key depends on the runtime type: a client id for the first two kinds, the
		// download URL for DownloadTask. Any other type leaves meta null, and nothing is
		// preselected.
		if (transfer instanceof M3u8DownloadTask) {

			meta = FileMetadataArchiveDao.getInstance().findByPath(((CloudServiceKey) transfer).getClientId());

		} else if (transfer instanceof CloudServiceCredentials) {

			meta = FileMetadataArchiveDao.getInstance().findByPath(((CloudServiceCredentials) transfer).getClientId());
		}
		else if (transfer instanceof DownloadTask) {

			meta = FileMetadataArchiveDao.getInstance().findByPath(((DownloadInfo) (transfer)).getDownloadUrl());

		}


		ArchiveInnerFolderViewController folderViewController;
		String extRoot = TransferUtils.getExternalAmerigoPath(activityContext);
		// With an external root present and a local path outside it, the folder screen gets only
		// the relative path. Otherwise, including when no external root exists, the root is passed
		// as well.
		if (extRoot != null && !localPath.contains(extRoot)) {
			folderViewController = new ArchiveInnerFolderViewController(remoteDir);
		} else {
			folderViewController = new ArchiveInnerFolderViewController(remoteDir, TransferUtils.getExternalAmerigoPath(activityContext));
		}

		if (meta != null) {
			folderViewController.setLastSelection(true, meta);
		}

		// Pushed on the parent's router with slide transitions in both directions; with no parent
		// nothing is shown.
		if (getParentController() != null) {

			getParentController()
					.getRouter()
					.pushController(RouterTransaction.with(folderViewController)
							.pushChangeHandler(new SlideChangeHandler())
							.popChangeHandler(new SlideChangeHandler())
							.tag(remoteDir));
		}
	}

	private void stopAllTasks() {
		getPresenter().stopTransfers();
	}

	/**
	 * Shows the tapped name in a custom toast styled with the white and dark transfer colours.
	 */
	@Override
	public void onNameClick(String name) {

		Toasty.custom(activityContext, name, null, activityContext.getResources()
				.getColor(R.color.white), activityContext.getResources()
				.getColor(R.color.transfer_primary_dark), 0, false, true).show();


	}

	/**
	 * Passes the two manager fields and the five task objects that onCreateView assigns.
	 */
	@Override
	public TransferFilesPresenter createPresenter() {
		return new TransferFilesPresenter(transferModel, transferDataSource, downloadPresenter, deletePresenter, resumePresenter, removePresenter, stopPresenter);
	}

	protected int getLayoutId() {
		return R.layout.tasks_transfer_files_layout;
	}

	@Override
	public TransferFilesPresenter getPresenter() {
		return (TransferFilesPresenter) super.getPresenter();
	}

	@Override
	public void onTransferChanged(TransferItem model, int position) {

		adapter.notifyItemChanged(position);
	}

	/**
	 * Removes a row only when the position lies inside the list. For example, position 3 in a list
	 * of 3 fails the check, and the whole list is redrawn instead.
	 */
	@Override
	public void onTransferRemoved(TransferItem transfer, int position) {

		if (position > -1 && items.size() > 0 && position < items.size()) {

			items.remove(position);
			adapter.notifyItemRemoved(position);
			updateEmptyState();
		} else {
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onResumeError() {
		Toast.makeText(getActivity(), activityContext.getString(R.string.error_resume_tasks), Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Finds each entry by equality and removes it at its current index. Later indices shift after
	 * each removal, so every notification uses the index at that moment. Entries that are not
	 * found are skipped.
	 */
	@Override
	public void onTransfersRemoved(List<TransferEntry> transfers) {
		int position = -1;
		for (TransferEntry transfer : transfers) {

			position = items.indexOf(transfer);
			if (position > -1) {

				items.remove(position);
				adapter.notifyItemRemoved(position);
			}
		}
		updateEmptyState();
	}

	@Override
	public void onTransfersPaused(Boolean b) {

		adapter.notifyItemRangeChanged(0, items.size());
	}

	/**
	 * The size is read before clearing so that the removed range covers every former row.
	 */
	@Override
	public void onTransfersCleared(Boolean cleared) {
		int size = items.size();
		items.clear();
		adapter.notifyItemRangeRemoved(0, size);
		updateEmptyState();
	}

	@Override
	public void onTransferPaused(TransferItem transfer, int position) {
		adapter.notifyItemChanged(position);
	}

	@Override
	public void onDeleteError() {
		Toast.makeText(getActivity(), activityContext.getString(R.string.error_delete_tasks), Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onTransferUpdated(TransferItem transfer, int position) {

		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds a popup in the themed context, anchored to the row's button. The final parameters let
	 * the listener hand the row's transfer and position to handleMenuAction. Returning true marks
	 * the click as handled.
	 */
	@Override
	public void onMenuClick(final TransferItem transfer, final int position, ImageButton view) {

		PopupMenu menu = new PopupMenu(themedContext, view, Gravity.LEFT);

		populateMenu(transfer, menu.getMenu());

		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				handleMenuAction(transfer, position, item);

				return true;
			}
		});
		menu.show();
	}

	@Override
	protected void onAttach(View view) {
		super.onAttach(view);


		taskUpdateConsumer = createTaskUpdateConsumer();

		// A new subject and throttle subscription are made on each attach; onDestroyView disposes
		// the throttle subscription.
		taskSubject = io.reactivex.subjects.PublishSubject.create();
		taskObservable = taskSubject;

		// refresh the list at most once per second
		throttleSubscription = taskSubject.throttleLast(1000, TimeUnit.MILLISECONDS)
				.subscribeOn(SchedulerProvider.getInstance()
						.io())
				.observeOn(SchedulerProvider.getInstance().mainThread())
				.subscribe(taskUpdateConsumer);

		// If rows are already present, the list reloads at once. If there are none, it waits 400
		// ms and loads only if the list is still empty, so no load is made when results arrived in
		// the meantime.
		if (items.size() > 0)
			getPresenter().loadTransfers();
		else

			view.postDelayed(() -> {
				if (items.size() == 0)
					getPresenter().loadTransfers();
			}, 400);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.menu_transfer_downloads, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Order matters here: the tab consumer must exist before the subscription, ButterKnife must
	 * bind before the recycler and the empty-state views are touched, and the managers must be
	 * fetched before the task objects that take them.
	 */
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {

		themedContext = new ContextThemeWrapper(getActivity(), R.style.Transfer_Files_Theme);
		LayoutInflater themedInflater = inflater.cloneInContext(themedContext);

		createTabSelectionConsumer();
		// Casts the parent to TransferFilesViewController, which throws ClassCastException for any
		// other parent. The parent's stream is a BehaviorSubject, so it sends the current page
		// index straight away.
		transferSubscription = ((TransferFilesViewController) getParentController()).getTabSelectionObservable()
				.subscribe(tabSelectionConsumer);
		rootView = themedInflater.inflate(getLayoutId(), container, false);

		setHasOptionsMenu(true);
		// The menu starts hidden until the tab stream reports the download page.
		setOptionsMenuHidden(true);

		activityContext = getActivity();
		unbinder = ButterKnife.bind(this, rootView);

		adapter = new TransferTaskAdapter(activityContext, items, this);
		transferModel = TDownloadedApplication.getInstance()
				.getAppManager();

		transferDataSource = TDownloadedApplication.getInstance()
				.getCloudManager().getDriveManager();

		downloadPresenter = new LoadTransfersTask(transferModel, transferDataSource);
		deletePresenter = new ForwardSelectedTask(transferModel, transferDataSource);

		resumePresenter = new ClearStoresTask(transferModel, transferDataSource);

		removePresenter = new RemoveSelectedTask(transferModel, transferDataSource);

		stopPresenter = new DeleteTransfersTask(transferModel, transferDataSource);

		rvTransferFiles.setLayoutManager(new LinearLayoutManager(activityContext));
		rvTransferFiles.setAdapter(adapter);

		OvershootItemAnimator animator = new OvershootItemAnimator(new OvershootInterpolator());
		rvTransferFiles.setItemAnimator(animator);

		// Change and move animation durations, in milliseconds.
		rvTransferFiles.getItemAnimator()
				.setChangeDuration(250);
		rvTransferFiles.getItemAnimator()
				.setMoveDuration(350);

		ivNoTransfer.setImageResource(R.drawable.ic_cloud_download_white_48dp);
		tvNoTransferTitle.setText(R.string.no_downloads_advise_title);


		return rootView;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		themedContext = null;
	}

	/**
	 * Disposes both subscriptions and unbinds the views; the subject and throttle are made again
	 * on the next attach.
	 */
	@Override
	protected void onDestroyView(View view) {
		super.onDestroyView(view);


		taskUpdateConsumer = null;
		if (transferSubscription != null)
			transferSubscription.dispose();

		if (throttleSubscription != null)
			throttleSubscription.dispose();

		if (unbinder != null)
			unbinder.unbind();

	}

	@Override
	protected void onDetach(View view) {
		super.onDetach(view);

		if (stopPresenter != null) {
			downloadPresenter.cancel();
		}

	}

	/**
	 * Each case runs a bulk action on the whole list; the return value still comes from the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.delete_tasks:
				deleteAllTasks();
				break;
			case R.id.remove_tasks:
				removeFinishedTasks();
				break;
			case R.id.resume_tasks:
				resumeAllTasks();
				break;
			case R.id.stop_tasks:
				stopAllTasks();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTransferRetried(TransferItem transfer, int pos) {
		adapter.notifyItemChanged(pos);
	}

	/**
	 * Both paths then subscribe the update subject to every entry and set the empty panel.
	 */
	@Override
	public void onTransfersLoaded(List<TransferEntry> transferFiles) {

		if (firstLoad) {

			firstLoad = false;
			items.addAll(transferFiles);
			adapter.notifyItemRangeInserted(0, items.size());
		} else {

			items.clear();
			items.addAll(transferFiles);
			adapter.notifyDataSetChanged();
		}
		subscribeTaskUpdates();
		updateEmptyState();
	}

	@Override
	public void onTransfersResumed(Boolean aBoolean) {

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoadError(Throwable error) {
		Toast.makeText(getActivity(), R.string.error_list_downloads, Toast.LENGTH_SHORT)
				.show();
	}
}
