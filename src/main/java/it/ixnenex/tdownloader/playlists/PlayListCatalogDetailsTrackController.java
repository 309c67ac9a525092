/*
 * Shows one playlist's tracks in a list with drag reordering, multi-select actions and per-track
 * bottom-sheet menus, and starts playback of the whole list or from a tapped track. User actions
 * go out to GroupTrackPresenter, and its results come back through the GroupTrackView callbacks.
 * Those callbacks show toasts and, after most successful changes, call cleanGroupTracks again so
 * the list is reloaded. The tracks list is shared by the adapter, the playback builder and the
 * media-type counter, and it is refilled in place with clear and addAll rather than replaced.
 * onCreateView must run before any callback that touches the adapter, the views or context,
 * because it creates them all; playlistId and playlistName come from the constructor or from saved
 * state.
 */
package it.ixnenex.tdownloader.playlists;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.AppBarLayout;

import es.dmoral.toasty.Toasty;

import io.reactivex.disposables.Disposable;

import it.ixnenex.amerigo.R;
import it.ixnenex.AnalyticsTracker;
import it.ixnenex.CrashReporter;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.SimpleCallback;
import it.ixnenex.tdownloader.StringCallback;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.archive.FileMetadataArchiveDao;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.model.PlayListTrackEntry;
import it.ixnenex.tdownloader.playlists.catalog.PlaylistDetailAdapter;
import it.ixnenex.tdownloader.playlists.touch.DragStarter;
import it.ixnenex.tdownloader.playlists.touch.SwipeDragCallback;
import it.ixnenex.tdownloader.swipe.ActionModeCallback;
import it.ixnenex.tdownloader.ui.ToolbarHost;
import it.ixnenex.tdownloader.animation.OvershootItemAnimator;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.view.widget.BottomSheetsMenu;
import it.ixnenex.tdownloader.view.widget.BottomSheetsMenuItem;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;
import it.ixnenex.transfer.CloudAccountManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own adapter listener and drag starter, so the adapter reports clicks, selection
 * changes and moves here and asks this controller to start a drag.
 */
public class PlayListCatalogDetailsTrackController extends BaseController implements GroupTrackView, PlaylistDetailAdapter.DetailListener, DragStarter {

	/**
	 * Backing list handed to the adapter in onCreateView and to the picker screens; it is only
	 * mutated with clear and addAll, so every holder of the reference keeps seeing the current
	 * contents.
	 */
	private List<PlayListTrackEntry> tracks = new ArrayList<>();
	private PlaylistDetailAdapter adapter;
	private Unbinder unbinder;
	private Context context;
	/**
	 * Holds the selection under the keys the adapter reports. Only the two-argument constructor
	 * creates it, so onSelectionChanged creates it when the controller was built through the
	 * no-argument constructor.
	 */
	private HashMap<Integer, PlayListTrackEntry> selectedTracks;
	/**
	 * Saved to and restored from the bundle under the key "name"; playTracks also uses it to build
	 * the player tag.
	 */
	private String playlistName;
	private String playlistId;

	@BindView(R.id.tv_title_playlist)
	TextView tvTitlePlaylist;

	@BindView(R.id.fab_action_playlist)
	FloatingActionButton fabActionPlaylist;

	@BindView(R.id.tv_subtitle_playlist)
	TextView tvSubtitlePlaylist;

	@BindView(R.id.rl_header)
	RelativeLayout rlHeader;

	@BindView(R.id.fab_action_playlist_shuffle)
	FloatingActionButton fabActionPlaylistShuffle;

	@BindView(R.id.rv_playlists_tracks)
	RecyclerView rvPlaylistsTracks;

	@BindView(R.id.rl_types_elements)
	RelativeLayout rlTypesElements;

	@BindView(R.id.tv_type_elements)
	TextView tvTypeElements;

	@BindView(R.id.fab_add_tracks)
	FloatingActionMenu fabAddTracks;

	@BindView(R.id.fab_local)
	FloatingActionButton fabLocal;

	@BindView(R.id.fab_cloud)
	FloatingActionButton fabCloud;

	@BindView(R.id.rl_content_data)
	RelativeLayout rlContentData;

	@BindView(R.id.iv_no_tracks)
	ImageView ivNoTracks;

	@BindView(R.id.rl_no_tracks)
	RelativeLayout rlNoTracks;

	@BindView(R.id.tv_no_tracks_title)
	TextView tvNoTracksTitle;

	@BindView(R.id.tv_no_cloud_subtitle)
	TextView tvNoCloudSubtitle;

	@BindView(R.id.rl_status_bar)
	RelativeLayout rlStatusBar;

	@BindView(R.id.v_status_bar)
	View vStatusBar;

	@BindView(R.id.abl_toolbar)
	AppBarLayout ablToolbar;

	@BindView(R.id.toolbar)
	Toolbar toolbar;

	@BindView(R.id.bottomsheet)
	BottomSheetLayout bottomsheet;

	private ContextThemeWrapper themeWrapper;
	private ActionBar actionBar;
	private ItemTouchHelper itemTouchHelper;
	/**
	 * Theme-wrapped clone of the view inflater, reused by onMoreOptionsClick so the bottom-sheet
	 * header also inflates with the playlist theme.
	 */
	private LayoutInflater inflater;
	/**
	 * Last group delivered by the presenter; updateUi and onTrackMoved read it, and it stays null
	 * until the first delivery.
	 */
	private PlayListGroupEntry playlist;
	/**
	 * Set by a drag move and cleared when the next playback is built, so that playback gets a
	 * fresh player tag.
	 */
	private boolean playlistUpdated;
	/**
	 * Set in onCreateActionMode; the bulk success and error callbacks call finish on it, so they
	 * rely on a selection having started.
	 */
	private ActionMode actionMode;
	/**
	 * Holds the most recent playback load so onDetach can dispose it.
	 */
	private Disposable loadDisposable;
	private View rootView;

	/**
	 * Conductor recreates controllers through a public no-argument constructor; the id and name
	 * are then filled in by onRestoreInstanceState.
	 */
	public PlayListCatalogDetailsTrackController() {
	}

	public PlayListCatalogDetailsTrackController(String groupId, String name) {
		playlistId = groupId;
		playlistName = name;
		selectedTracks = new HashMap<>();
	}

	/**
	 * Calls host.showError with the default placement constant and logs the pick. It then pushes
	 * the local picker with this playlist's id and current tracks, sliding in and out, under a tag
	 * that names the transaction in the back stack.
	 */
	private void openLocalPicker() {
		host.showError(it.ixnenex.tdownloader.InterstitialAdManager.DEFAULT_PLACEMENT);
		AnalyticsTracker.getInstance(context).logPickTrackFromLocal();
		Controller nextScreen;
		nextScreen = new PickLocalTracksController(playlistId, tracks);
		getRouter().pushController(RouterTransaction
			.with(nextScreen)
			.pushChangeHandler(new SlideChangeHandler())
			.popChangeHandler(new SlideChangeHandler())
			.tag("pick_local_files"));
	}

	/**
	 * Same flow as openLocalPicker, but it pushes the cloud account selection screen under its own
	 * tag.
	 */
	private void openCloudPicker() {
		host.showError(it.ixnenex.tdownloader.InterstitialAdManager.DEFAULT_PLACEMENT);
		AnalyticsTracker.getInstance(context).logPickTrackFromCloud();
		Controller nextScreen;
		nextScreen = new SelectAccountCloudPickTracksController(playlistId, tracks);
		getRouter().pushController(com.bluelinelabs.conductor.RouterTransaction
			.with(nextScreen)
			.pushChangeHandler(new SlideChangeHandler())
			.popChangeHandler(new SlideChangeHandler())
			.tag("pick_remote_files"));
	}

	/**
	 * Lists every group by name; the chosen index maps back into groups, the same list the names
	 * were built from, so positions line up. Choosing the current playlist (ids compared ignoring
	 * case) does nothing; otherwise the entries and the target go to the presenter's
	 * removeTracksFromGroup.
	 */
	private void showCopyTracksDialog(final ArrayList<PlayListTrackEntry> entries) {
		final List<PlayListGroupEntry> groups = getPresenter().getAllGroups();
		final List<String> names = new ArrayList<>();
		for (final PlayListGroupEntry groupEntry : groups) {
			names.add(groupEntry.getNamePlayList());
		}

		showListDialog(context, R.string.select_playlist_to_copy_title,
			R.string.select_playlist_to_copy_content, R.color.playlist_primary,
			R.string.copy, names, (dialog, itemView, which, text) -> {
				dialog.dismiss();
				// which is -1 when no row was picked, and that case returns false instead of true.
				if (which > -1) {
					final PlayListGroupEntry entry = groups.get(which);
					if (!entry.getId().equalsIgnoreCase(playlistId)) {
						getPresenter().removeTracksFromGroup(entries, entry);
					}
				} else return false;
				return true;
			});
	}

	/**
	 * Builds the dialog with MaterialDialog.Builder, starting with no row selected (-1). On a real
	 * choice that is not this playlist, the entries, the target group and this playlist's id go to
	 * the presenter's addTracksToGroup.
	 */
	private void showMoveTracksDialog(final ArrayList<PlayListTrackEntry> entries) {
		final List<PlayListGroupEntry> groups = getPresenter().getAllGroups();
		final List<String> names = new ArrayList<>();
		for (final PlayListGroupEntry groupEntry : groups) {
			names.add(groupEntry.getNamePlayList());
		}

		final com.afollestad.materialdialogs.MaterialDialog.Builder d = new com.afollestad.materialdialogs.MaterialDialog.Builder(context);
		d.title(R.string.select_playlist_to_move_title);
		d.content(R.string.select_playlist_to_move_content);

		d.items(names);

		d.titleColor(context.getResources().getColor(R.color.playlist_primary));
		d.itemsCallbackSingleChoice(-1, (dialog, itemView, which, text) -> {
			if (which > -1) {
				final PlayListGroupEntry entry = groups.get(which);
				if (!entry.getId().equalsIgnoreCase(playlistId)) {
					getPresenter().addTracksToGroup(entries, entry, playlistId);
				}
			} else return false;
			return true;
		});
		d.positiveText(R.string.move);
		d.positiveColor(context.getResources().getColor(R.color.playlist_primary));
		d.show();
	}

	/**
	 * Formats the track title into the confirmation message; on confirm it passes the entry and
	 * the current playlist object to the presenter's attachTrackToGroup.
	 */
	private void confirmRemoveTrack(final PlayListTrackEntry entry) {
		showAlertDialog(context, R.string.delete_track_title,
			String.format(context.getString(R.string.confirm_remove), entry.getTitleTrack()),
			new SimpleCallback() {
				@Override
				public void onComplete() {
					getPresenter().attachTrackToGroup(entry, playlist);
				}
			}, R.color.playlist_primary, R.string.remove);
	}

	/**
	 * Offers the orderings from the items_order_playlist array, and the chosen position goes to
	 * openGroup as the order index, so the array order must match the indexes the presenter
	 * handles. With no choice (-1) the callback returns true and nothing is reloaded.
	 */
	private void showOrderDialog() {
		final String[] orders = context.getResources().getStringArray(R.array.items_order_playlist);
		final com.afollestad.materialdialogs.MaterialDialog.Builder d = new com.afollestad.materialdialogs.MaterialDialog.Builder(context);
		d.title(R.string.title_order);
		d.items(orders);

		d.titleColor(context.getResources().getColor(R.color.archive_primary));
		d.itemsCallbackSingleChoice(-1, (dialog, itemView, which, text) -> {
			if (which == -1) return true;
			getPresenter().openGroup(playlistId, which);
			return true;
		});
		d.positiveColor(context.getResources().getColor(R.color.playlist_primary));
		d.positiveText(R.string.order);
		d.show();
	}

	/**
	 * Prefills the input with the current title and passes the entered text to renameTrack;
	 * showRenamed then reloads the group.
	 */
	private void showRenameDialog(final PlayListTrackEntry entry) {
		showInputDialog(context, R.string.rename_item, context.getString(R.string.new_name),
			entry.getTitleTrack(), new StringCallback() {
				@Override
				public void onResult(String data) {
					getPresenter().renameTrack(entry, data);
				}
			}, R.color.playlist_primary, R.string.rename);
	}

	/**
	 * Single-track counterpart of showCopyTracksDialog: it picks a target by index, skips the
	 * current playlist and calls removeTrackFromGroup with the entry and the target.
	 */
	private void showCopyTrackDialog(final PlayListTrackEntry entry) {
		final List<PlayListGroupEntry> groups = getPresenter().getAllGroups();
		final List<String> names = new ArrayList<>();
		for (final PlayListGroupEntry groupEntry : groups) {
			names.add(groupEntry.getNamePlayList());
		}

		final com.afollestad.materialdialogs.MaterialDialog.Builder d = new com.afollestad.materialdialogs.MaterialDialog.Builder(context);
		d.title(R.string.select_playlist_to_copy_title);
		d.content(R.string.select_playlist_to_copy_content);

		d.items(names);

		d.titleColor(context.getResources().getColor(R.color.playlist_primary));
		d.itemsCallbackSingleChoice(-1, (dialog, itemView, which, text) -> {
			if (which > -1) {
				final PlayListGroupEntry entry1 = groups.get(which);
				if (!entry1.getId().equalsIgnoreCase(playlistId)) {
					getPresenter().removeTrackFromGroup(entry, entry1);
				}
			} else return false;
			return true;
		});

		d.positiveText(R.string.copy);
		d.positiveColor(context.getResources().getColor(R.color.playlist_primary));
		d.show();
	}

	/**
	 * Single-track counterpart of showMoveTracksDialog that calls addTrackToGroup with the entry,
	 * the target and this playlist's id; here the callback returns true whether or not a row was
	 * chosen.
	 */
	private void showMoveTrackDialog(final PlayListTrackEntry entry) {
		final List<PlayListGroupEntry> groups = getPresenter().getAllGroups();
		final List<String> names = new ArrayList<>();
		for (final PlayListGroupEntry groupEntry : groups) {
			names.add(groupEntry.getNamePlayList());
		}

		final com.afollestad.materialdialogs.MaterialDialog.Builder d = new com.afollestad.materialdialogs.MaterialDialog.Builder(context);
		d.title(R.string.select_playlist_to_move_title);
		d.content(R.string.select_playlist_to_move_content);

		d.items(names);

		d.titleColor(context.getResources().getColor(R.color.playlist_primary));
		d.itemsCallbackSingleChoice(-1, (dialog, itemView, which, text) -> {
			if (which > -1) {
				final PlayListGroupEntry entry1 = groups.get(which);
				if (!entry1.getId().equalsIgnoreCase(playlistId)) {
					getPresenter().addTrackToGroup(entry, entry1, playlistId);
				}
			}
			return true;
		});

		d.positiveText(R.string.move);
		d.positiveColor(context.getResources().getColor(R.color.playlist_primary));
		d.show();
	}

	/**
	 * Mosby calls this to build the presenter; getPresenter casts the stored one to
	 * GroupTrackPresenter, so both methods must agree on that type.
	 */
	@Override
	public com.hannesdorfmann.mosby3.mvp.MvpPresenter createPresenter() {
		return new GroupTrackPresenter();
	}

	@Override
	public GroupTrackPresenter getPresenter() {
		return (GroupTrackPresenter) super.getPresenter();
	}

	/**
	 * Every toast in this class uses Toasty.custom with the white and playlist_primary colours and
	 * duration 0, which is Toast.LENGTH_SHORT.
	 */
	@Override
	public void showLoadError() {
		final android.widget.Toast d = Toasty.custom(context,
			context.getString(R.string.error_operation), null,
			context.getResources().getColor(R.color.white),
			context.getResources().getColor(R.color.playlist_primary), 0, false, true);
		d.show();
	}

	/**
	 * Routes the reloaded group through updateUi, which also toggles the empty state, the header
	 * and the counts; showGroup below only swaps the list contents.
	 */
	@Override
	public void showCleanedGroup(final PlayListGroupEntry group) {
		playlist = group;
		playlistName = group.getNamePlayList();
		updateUi();
	}

	/**
	 * Replaces the list contents in place and redraws every row without touching the header, the
	 * counts or the empty-state views.
	 */
	@Override
	public void showGroup(final PlayListGroupEntry entry) {
		playlist = entry;
		playlistName = entry.getNamePlayList();
		tracks.clear();
		tracks.addAll(entry.getTrackEntryList());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void showRemoveSuccess() {
		final android.widget.Toast d =
			Toasty.custom(context, context.getString(R.string.operation_complete), null,
				context.getResources().getColor(R.color.white),
				context.getResources().getColor(R.color.playlist_primary), 0, false, true);
		d.show();
	}

	/**
	 * Also ends the bulk selection, so it expects actionMode to have been set by
	 * onCreateActionMode.
	 */
	@Override
	public void showAddTracksError() {
		final android.widget.Toast d1 =
			Toasty.custom(context, context.getString(R.string.error_operation), null,
				context.getResources().getColor(R.color.white),
				context.getResources().getColor(R.color.playlist_primary), 0, false, true);
		d1.show();
		actionMode.finish();
	}

	/**
	 * Same as showAddTracksError, with the same reliance on actionMode.
	 */
	@Override
	public void showRemoveTracksError() {
		final android.widget.Toast d1 =
			Toasty.custom(context, context.getString(R.string.error_operation), null,
				context.getResources().getColor(R.color.white),
				context.getResources().getColor(R.color.playlist_primary), 0, false, true);
		d1.show();
		actionMode.finish();
	}

	protected int getLayoutResId() {
		return R.layout.playlist_detail_layout;
	}

	/**
	 * A row tap plays the whole playlist starting at that row's index, without shuffling.
	 */
	@Override
	public void onTrackClick(final PlayListTrackEntry trackEntry, final int index) {
		playFromTrack(trackEntry, index);
	}

	/**
	 * After a rename, reloads the group so the list shows the new title.
	 */
	@Override
	public void showRenamed() {
		getPresenter().cleanGroupTracks(playlistId);
	}

	/**
	 * The adapter calls this to begin a drag; itemTouchHelper exists only after onCreateView has
	 * run.
	 */
	@Override
	public void startDrag(final RecyclerView.ViewHolder viewHolder) {
		itemTouchHelper.startDrag(viewHolder);
	}

	@Override
	public void showCleanError() {
		final android.widget.Toast d1 =
			Toasty.custom(context, context.getString(R.string.error_loading_playlist), null,
				context.getResources().getColor(R.color.white),
				context.getResources().getColor(R.color.playlist_primary), 0, false, true);
		d1.show();
	}

	@Override
	public void hideProgress() {
		dismissWaitDialog();
	}

	/**
	 * Uses the base-class wait dialog tinted with playlist_primary; hideProgress dismisses it.
	 */
	@Override
	public void showProgress() {
		showWaitDialog(context, R.color.playlist_primary);
	}

	@Override
	public void showRemoveError() {

		final android.widget.Toast d1 =
			Toasty.custom(context, context.getString(R.string.error_operation), null,
				context.getResources().getColor(R.color.white),
				context.getResources().getColor(R.color.playlist_primary), 0, false, true);
		d1.show();
	}

	/**
	 * Shows a toast, reloads the group, then leaves selection mode; finish triggers
	 * onDestroyActionMode, which turns the adapter's selection mode off.
	 */
	@Override
	public void showRemoveTracksSuccess() {

		final android.widget.Toast d1 =
			Toasty.custom(context, context.getString(R.string.operation_complete), null,
				context.getResources().getColor(R.color.white),
				context.getResources().getColor(R.color.playlist_primary), 0, false, true);
		d1.show();
		getPresenter().cleanGroupTracks(playlistId);
		actionMode.finish();
	}

	@Override
	public void showAttachError() {
		final String msg =
			context.getString(R.string.error_operation);
		final android.widget.Toast d1 = Toasty.custom(context, msg, null,
			context.getResources().getColor(R.color.white),
			context.getResources().getColor(R.color.playlist_primary), 0, false, true);
		d1.show();
	}

	/**
	 * Starts a contextual action mode when the adapter reports the first selection. The title
	 * starts at 1 because one row is selected at that point, and onSelectionChanged keeps it
	 * current afterwards.
	 */
	@Override
	public void onSelectionStarted() {
		getActivity().startActionMode(new ActionModeCallback() {

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {

				// Setting the status bar colour needs API 21, hence the version guard; the toolbar
				// is tinted inside the same guard.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.playlist_primary));
					toolbar.setBackgroundColor(getResources().getColor(R.color.playlist_primary));
				}

				actionMode = mode;

				mode.setTitle(String.format(Locale.getDefault(), "%s %d",
					context.getResources().getString(R.string.selected_items), 1));
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.menu_action_mode_playlist_details, menu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returns false, which tells the framework the menu was not changed here; the
				// method only reapplies the window and toolbar colours.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.playlist_primary_dark));
					toolbar.setBackgroundColor(getResources().getColor(R.color.playlist_primary));
				}
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
				// Move and copy receive a snapshot copy of the selected values, so later selection
				// changes do not alter what the dialog acts on.
				switch (menuItem.getItemId()) {
					case R.id.mn_move:
						showMoveTracksDialog(new ArrayList<>(selectedTracks.values()));
						break;
					case R.id.mn_copy:
						showCopyTracksDialog(new ArrayList<>(selectedTracks.values()));
						break;
					case R.id.mn_delete:
						// After confirmation the mode is finished first; then the selection is
						// copied and passed with this playlist's id to attachTracksToGroup.
						showDeleteConfirmation(() -> {
							mode.finish();
							getPresenter().attachTracksToGroup(playlistId, new ArrayList<>(selectedTracks.values()));
						});
						break;
				}
				return super.onActionItemClicked(mode, menuItem);
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Resets the status bar to transparent and turns selection mode off in the adapter
				// before the base callback runs.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
				}
				adapter.setSelectionMode(false);
				super.onDestroyActionMode(mode);
			}
		});
	}

	/**
	 * Reloads the group after a single-track attach succeeds.
	 */
	@Override
	public void showAttachSuccess() {
		getPresenter().cleanGroupTracks(playlistId);
	}

	/**
	 * Builds a bottom sheet for one track, with the title as its header and four actions. The id
	 * given to each item is what the listener switches on, so the constructor ids and the case
	 * labels must stay in step.
	 */
	@Override
	public void onMoreOptionsClick(final PlayListTrackEntry entry, final int index) {
		final BottomSheetsMenu mMenu = new BottomSheetsMenu(context, bottomsheet);
		final View headerView = inflater.inflate(R.layout.bottom_sheets_menu__header_layout, null, false);
		final TextView tvTitle = headerView.findViewById(R.id.tv_header);

		tvTitle.setText(entry.getTitleTrack());
		// Item ids: 2 rename, 3 move, 4 copy, 5 remove
		final BottomSheetsMenuItem copyItem =
			new BottomSheetsMenuItem(context, R.drawable.ic_content_copy_24, R.string.copy_item_menu, 4,
				R.color.playlist_primary);

		final BottomSheetsMenuItem moveItem =
			new BottomSheetsMenuItem(context, R.drawable.ic_file_send_white_24dp, R.string.move_item_menu,
				3, R.color.playlist_primary);

		final BottomSheetsMenuItem removeItem =
			new BottomSheetsMenuItem(context, R.drawable.ic_delete_24, R.string.remove_item_menu,
				5, R.color.playlist_primary);

		final BottomSheetsMenuItem renameItem =
			new BottomSheetsMenuItem(context, R.drawable.ic_edit_pink_24dp, R.string.rename_item_menu,
				2, R.color.playlist_primary);

		mMenu.addMenuItem(copyItem);
		mMenu.addMenuItem(moveItem);
		mMenu.addMenuItem(removeItem);
		mMenu.addMenuItem(renameItem);

		mMenu.addHeaderView(headerView);

		// Dispatches by item id to the single-track dialogs; an unknown id does nothing.
		mMenu.setBottomSheetsMenuListener(menuItem -> {
			switch (menuItem.getIdItem()) {
				case 4:
					showCopyTrackDialog(entry);
					break;
				case 3:
					showMoveTrackDialog(entry);
					break;
				case 5:
					confirmRemoveTrack(entry);
					break;
				case 2:
					showRenameDialog(entry);
					break;
			}
		});


		bottomsheet.showWithSheetView(mMenu);
	}

	/**
	 * The message joins the confirm text, the selection count and the items word; for example,
	 * three selected tracks give "<confirm> 3  <items> ?", with the two spaces after the count
	 * taken from the format.
	 */
	protected void showDeleteConfirmation(final SimpleCallback cb) {

		final String msg =
			String.format(Locale.getDefault(), "%s %d  %s ?",
				context.getResources().getString(R.string.confirm_remove_message), selectedTracks.size(),
				context.getResources().getString(R.string.items));

		showAlertDialog(context, R.string.delete_item_menu, msg, cb, R.color.playlist_primary, R.string.delete);
	}

	/**
	 * Copies the adapter's map into its own map rather than keeping the adapter's reference, and
	 * updates the title only while an action mode exists.
	 */
	@Override
	public void onSelectionChanged(final int count, final HashMap<Integer, PlayListTrackEntry> selectedTracks1) {
		if (selectedTracks == null) selectedTracks = new HashMap<>();
		selectedTracks.clear();
		selectedTracks.putAll(selectedTracks1);
		if (actionMode != null) actionMode.setTitle(String.format(Locale.getDefault(), "%s %d",
			context.getResources().getString(R.string.selected_items), selectedTracks.size()));
	}

	@Override
	public void showAddTrackError() {
		final String msg =
			context.getString(R.string.error_operation);
		final android.widget.Toast d1 = Toasty.custom(context, msg, null,
			context.getResources().getColor(R.color.white),
			context.getResources().getColor(R.color.playlist_primary), 0, false, true);
		d1.show();
	}

	/**
	 * Marks the playlist as changed so the next playback uses a fresh tag, logs the swap, and
	 * passes the current playlist object and both positions to reorderTracks.
	 */
	@Override
	public void onTrackMoved(final int from, final int to) {
		playlistUpdated = true;
		com.orhanobut.logger.Logger.d("position swap: " + from + " , " + to);
		getPresenter().reorderTracks(playlist, from, to);
	}

	/**
	 * Logs the screen view when an activity is present and recolours the navigation bar. It then
	 * asks the presenter for the group on every attach, including returns from the picker screens
	 * this controller pushes.
	 */
	@Override
	protected void onAttach(@NonNull View view) {
		super.onAttach(view);
		if (getActivity() != null) {
			AnalyticsTracker.getInstance(getActivity().getApplicationContext()).logScreenView("playlist_detail");
		}
		applyNavigationBarColor(context, R.color.playlist_primary);
		getPresenter().cleanGroupTracks(playlistId);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.playlist_list_tracks, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected View onCreateView(@NonNull final LayoutInflater inflater,
	                            @NonNull final ViewGroup container) {

		// The inflater is cloned with the Playlist_Files_Theme wrapper, so the layout and the
		// later bottom-sheet header inflate with that theme.
		themeWrapper = new ContextThemeWrapper(getActivity(), R.style.Playlist_Files_Theme);
		this.inflater = inflater.cloneInContext(themeWrapper);
		setHasOptionsMenu(true);

		rootView = this.inflater.inflate(getLayoutResId(), container, false);


		// context is the activity itself; every dialog, toast and resource lookup in this
		// controller reads it.
		context = getActivity();
		// Binding fills the @BindView fields, and onDestroy releases the binding.
		unbinder = ButterKnife.bind(this, rootView);
		applyStatusBarColor(rootView, R.color.playlist_primary_dark);

		((ToolbarHost) getActivity()).setSupportActionBar(toolbar);
		actionBar = ((ToolbarHost) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(R.string.playlist);

		toolbar.setNavigationOnClickListener(v -> getRouter().popCurrentController());

		// The adapter gets the shared tracks list and this controller as both detail listener and
		// drag starter.
		adapter = new PlaylistDetailAdapter(context, tracks, this, this);
		rvPlaylistsTracks.setLayoutManager(new LinearLayoutManager(context));
		rvPlaylistsTracks.setAdapter(adapter);
		rvPlaylistsTracks.setItemAnimator(new OvershootItemAnimator(new OvershootInterpolator()));
		// Change animations run for 250 ms and move animations for 350 ms under the overshoot
		// animator.
		rvPlaylistsTracks.getItemAnimator().setChangeDuration(250);
		rvPlaylistsTracks.getItemAnimator().setMoveDuration(350);
		adapter.notifyDataSetChanged();

		// SwipeDragCallback wraps the adapter, and the helper attached here is the one startDrag
		// drives.
		final SwipeDragCallback callback = new SwipeDragCallback(adapter);
		itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(rvPlaylistsTracks);

		final Drawable drawbleCloud = ContextCompat.getDrawable(context, R.drawable.ic_cloud_black_24dp);
		final Drawable drawbleLocal = ContextCompat.getDrawable(context, R.drawable.ic_folder_black_24dp);

		// SRC_IN paints the icon's opaque pixels in playlist_primary and leaves transparent pixels
		// clear.
		drawbleCloud.setColorFilter(
			new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.playlist_primary),
				PorterDuff.Mode.SRC_IN));
		drawbleLocal.setColorFilter(new PorterDuffColorFilter(
			ContextCompat.getColor(context, R.color.playlist_primary), PorterDuff.Mode.SRC_IN));

		fabCloud.setImageDrawable(drawbleCloud);
		fabLocal.setImageDrawable(drawbleLocal);

		// Touching outside the floating menu closes it.
		fabAddTracks.setClosedOnTouchOutside(true);

		// Open the picker after the menu has had time to close
		fabLocal.setOnClickListener(v -> {
			v.postDelayed(() -> openLocalPicker(), 350);
			fabAddTracks.close(false);
		});


		// Same delayed open as the local button, this time for the cloud picker.
		fabCloud.setOnClickListener(v -> {
			fabCloud.postDelayed(() -> openCloudPicker(), 350);
			fabAddTracks.close(false);
		});

		// Scrolling down (dy > 0) hides the add menu button, and any other scroll, including a dy
		// of 0, shows it; the null check covers callbacks that arrive after the view binding is
		// released.
		rvPlaylistsTracks.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if (fabAddTracks != null) {
					if (dy > 0) {
						fabAddTracks.hideMenuButton(true);
					} else {
						fabAddTracks.showMenuButton(true);
					}
				}
			}
		});

		// Play starts at position 0 with no specific track; shuffle uses the same builder with
		// shuffling turned on.
		fabActionPlaylist.setOnClickListener(v -> playFromTrack(null, 0));

		fabActionPlaylistShuffle.setOnClickListener(v -> playTracks(null, 0, true));

		return rootView;
	}

	/**
	 * Plays in list order from the given position.
	 */
	private void playFromTrack(PlayListTrackEntry currentTrack, int currentPosition) {
		playTracks(currentTrack, currentPosition, false);
	}

	/**
	 * Calls host.showError with the default placement, then turns every track into a playable
	 * source on the computation scheduler and hands the list to the activity's player on the main
	 * thread.
	 */
	private void playTracks(PlayListTrackEntry currentTrack, int currentPosition, final boolean shuffle) {
		host.showError(it.ixnenex.tdownloader.InterstitialAdManager.DEFAULT_PLACEMENT);
		loadDisposable =
			io.reactivex.Single.<ArrayList<PlayableSource>>create(emitter -> {
				final ArrayList<PlayableSource> items = new ArrayList<>();
				// Each track is converted inside its own try block, so a failing entry is logged
				// and skipped while the rest still play; entries of any other source type add
				// nothing.
				for (PlayListTrackEntry playListTrackEntry : tracks) {
					try {
						// Source types: 2 archive file, 3 device media storage, 1 cloud file
						if (playListTrackEntry.getSourceType() == 2) {

							FileMetadataArchive metadataArchive = playListTrackEntry.getFileMetadataArchive();

							// An archive entry without metadata is logged and skipped.
							if (metadataArchive == null) {
								CrashReporter.log("element in playlist not valid");
								continue;
							}

							// Looks the file up again by uuid. When a record is found, it replaces
							// the embedded one and its path is copied back onto the entry's
							// embedded metadata; otherwise the embedded record is used unchanged.
							final FileMetadataArchive file = FileMetadataArchiveDao.getInstance().findByUuid(playListTrackEntry.getFileMetadataArchive().getUuidFile());
							metadataArchive = file != null ? file : metadataArchive;
							playListTrackEntry.getFileMetadataArchive().setPathFile(metadataArchive.getPathFile());
							// The extension "mpv", compared ignoring case, selects
							// ArchiveMediaSource built from the looked-up record; any other
							// extension uses ArchiveFileSource built from the entry's own
							// metadata.
							if (metadataArchive.getExtensionFile().equalsIgnoreCase("mpv")) {
								items.add(new ArchiveMediaSource(metadataArchive, playListTrackEntry.getTitleTrack()));
							} else {
								items.add(new ArchiveFileSource(playListTrackEntry.getFileMetadataArchive(),
									playListTrackEntry.getTitleTrack()));
							}
						} else if (playListTrackEntry.getSourceType() == 3) {
							items.add(new MediaStoreTrackSource(playListTrackEntry.getFileMediaStorage()));
						} else if (playListTrackEntry.getSourceType() == 1) {
							// Copies the stream url, path, id, mime type, thumbnail and track
							// title into a new cloud object.
							final CloudServiceObject cloudFileModel = new CloudServiceObject();
							cloudFileModel.setUrlShowOrStream(playListTrackEntry.getFileCloudMetadata().getUrlStreamFileCloud());
							cloudFileModel.setPath(playListTrackEntry.getFileCloudMetadata().getPathCloudObject());
							cloudFileModel.setId(playListTrackEntry.getFileCloudMetadata().getIdCloudFile());
							cloudFileModel.setMimeType(playListTrackEntry.getFileCloudMetadata().getCloudMimeType());
							cloudFileModel.setName(playListTrackEntry.getTitleTrack());
							cloudFileModel.setUrlThumbFile(playListTrackEntry.getFileCloudMetadata().getUrlThumbFileCloud());


							CloudService service = null;
							// If finding the account or its client throws, the stack trace is
							// printed and service stays null, so the source is added without a
							// service.
							try {
								service = CloudAccountManager.getInstance(context).getClient(CloudAccountManager.getInstance(context).findAccount(playListTrackEntry.getFileCloudMetadata().getAccountCloudName()));
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (service == null) {
								items.add(new CloudMediaSource(cloudFileModel, null));
							} else {
								final CloudMediaSource resource = new CloudMediaSource(cloudFileModel, service);
								// Only when a service exists and the cloud type equals 1 is the
								// source marked as needing resolution.
								if (playListTrackEntry.getFileCloudMetadata().getCloudType() == 1) {
									resource.setNeedsResolve(true);
								}
								items.add(resource);
							}

						}

					} catch (Exception e) {
						CrashReporter.logException(e);
						CrashReporter.log("element in playlist not valid");
					}
				}

				// Shuffling reorders the finished list; the shuffle button passes position 0, so
				// playback begins with whichever source lands first.
				if (shuffle) Collections.shuffle(items);
				emitter.onSuccess(items);
			}).subscribeOn(SchedulerProvider.getInstance().computationScheduler())
				.observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
				.subscribe((trackEntries, throwable) -> {
					// Any error while building shows a toast and plays nothing.
					if (throwable != null) {
						final android.widget.Toast d1 = Toasty.custom(context,
							context.getString(R.string.error_recover_item_to_play), null,
							context.getResources().getColor(R.color.white),
							context.getResources().getColor(R.color.playlist_primary), 0, false, true);
						d1.show();
						return;
					}

					// A reordered or shuffled playlist gets a fresh tag so the player reloads it
					String tag = "playlist".concat(playlistName);
					// For example, a playlist named Road plays under the tag playlistRoad, or
					// under playlistRoadupdated followed by the current time in milliseconds after
					// a drag move or when shuffling. The flag is cleared here, so the next
					// unchanged play reuses the plain tag.
					if (playlistUpdated || shuffle) {
						playlistUpdated = false;
						tag = tag.concat("updated" + new Date().getTime());
					}
					// The activity is cast to MainRouterActivity, and the built list is dropped
					// when the controller no longer has an activity.
					if (getActivity() != null)
						((MainRouterActivity) getActivity()).showPlayList(trackEntries, currentPosition, tag, null,
							playlistName, "detail_playlist", playlistId);

				});
	}

	/**
	 * Releases the ButterKnife binding, which sets the bound view fields back to null.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (unbinder != null) unbinder.unbind();
	}

	@Override
	protected void onDetach(@NonNull View view) {
		// Disposing stops a pending playback load from reaching the activity after the view is
		// gone.
		super.onDetach(view);
		if (loadDisposable != null && !loadDisposable.isDisposed()) loadDisposable.dispose();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.mn_choose_order:
				showOrderDialog();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Reads back the id and name written by onSaveInstanceState, so the keys in both methods must
	 * match.
	 */
	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		playlistId = savedInstanceState.getString("playlistId");
		playlistName = savedInstanceState.getString("name");
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("playlistId", playlistId);
		outState.putString("name", playlistName);
	}

	/**
	 * Brings the list, header, empty-state views, subtitle and media-type counts in line with the
	 * current playlist.
	 */
	@SuppressLint("CheckResult")
	private void updateUi() {
		// Announces removal of all current rows before any other check, so the adapter is told
		// even when the content view is not attached and the method returns early.
		adapter.notifyItemRangeRemoved(0, tracks.size());
		if (rlContentData == null || !rlContentData.isAttachedToWindow()) return;
		// A playlist with at least one track shows the content; a null playlist, a null track list
		// or an empty one shows the empty state and clears the list.
		if (playlist != null && playlist.getTrackEntryList() != null && !playlist.getTrackEntryList().isEmpty()) {
			rlContentData.setVisibility(View.VISIBLE);
			rlNoTracks.setVisibility(View.GONE);
			rlHeader.setVisibility(View.VISIBLE);
			rlTypesElements.setVisibility(View.VISIBLE);
			fabActionPlaylist.setVisibility(View.VISIBLE);
			fabActionPlaylistShuffle.setVisibility(View.VISIBLE);

			// A non-empty list is refreshed as a whole, while an empty one gets a range insert so
			// first loads animate in; for example, going from 0 to 4 tracks inserts positions 0 to
			// 3.
			if (tracks.size() > 0) {
				tracks.clear();
				tracks.addAll(playlist.getTrackEntryList());
				adapter.notifyDataSetChanged();
			} else {
				tracks.clear();
				tracks.addAll(playlist.getTrackEntryList());
				adapter.notifyItemRangeInserted(0, tracks.size());
			}
			tvTitlePlaylist.setText(playlist.getNamePlayList());
			// The plural subtitle uses the track count both to choose the form and as the format
			// argument.
			final String subTitle = context.getResources().getQuantityString(R.plurals.numberOfPlaylist,
				this.tracks.size(), this.tracks.size());
			tvSubtitlePlaylist.setText(subTitle);
		} else {
			rlNoTracks.setVisibility(View.VISIBLE);
			rlHeader.setVisibility(View.GONE);
			rlTypesElements.setVisibility(View.GONE);
			fabActionPlaylist.setVisibility(View.GONE);
			fabActionPlaylistShuffle.setVisibility(View.GONE);
			tracks.clear();
			adapter.notifyDataSetChanged();
		}

		// Count video and audio tracks off the main thread
		io.reactivex.Single.<String>create(emitter -> {
			int videoCount = 0;
			int audioCount = 0;
			for (PlayListTrackEntry item : tracks) {
				switch (item.getSourceType()) {
					case 2:
						if (TransferUtils.isVideoMime(item.getFileMetadataArchive().getMimeTypeFile())) {
							videoCount++;
						} else {
							audioCount++;
						}
						break;
					case 3:
						if (TransferUtils.isVideoMime(item.getFileMediaStorage().getMimeType())) {
							videoCount++;
						} else {
							audioCount++;
						}
						break;
					case 1:
						if (TransferUtils.isVideoMime(item.getFileCloudMetadata().getCloudMimeType())) {
							videoCount++;
						} else {
							audioCount++;
						}
				}
			}

			final StringBuilder type_elements_text = new StringBuilder();
			if (videoCount > 0) {
				type_elements_text.append(String.valueOf(videoCount)).append(" ").append(context.getResources()
					.getString(R.string.video));
			}
			if (audioCount > 0) {
				// The separator is added only when the video part already wrote text.
				if (type_elements_text.length() > 0) {
					type_elements_text.append(" , ");
				}
				type_elements_text.append(String.valueOf(audioCount)).append(" ").append(context.getResources()
					.getString(R.string.audio));
			}

			emitter.onSuccess(type_elements_text.toString());
		}).subscribeOn(SchedulerProvider.getInstance().computationScheduler())
			.observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
			.subscribe((s, throwable) -> {
				// The text view may already be unbound when the result arrives.
				if (tvTypeElements != null) {
					tvTypeElements.setText(s);
				}
			});
	}

	/**
	 * Reloads the group after a single track is added.
	 */
	@Override
	public void showAddTrackSuccess() {
		final String msg =
			context.getString(R.string.operation_complete);
		final android.widget.Toast d1 = Toasty.custom(context, msg, null,
			context.getResources().getColor(R.color.white),
			context.getResources().getColor(R.color.playlist_primary), 0, false, true);
		d1.show();
		getPresenter().cleanGroupTracks(playlistId);
	}

	/**
	 * Shows a toast, reloads the group and ends the selection mode, again relying on actionMode
	 * having been set.
	 */
	@Override
	public void showAddTracksSuccess() {
		final android.widget.Toast d1 =
			Toasty.custom(context, context.getString(R.string.operation_complete), null,
				context.getResources().getColor(R.color.white),
				context.getResources().getColor(R.color.playlist_primary), 0, false, true);
		d1.show();
		getPresenter().cleanGroupTracks(playlistId);
		actionMode.finish();
	}
}
