/*
 * Lists local archive files that match a search query as one page of the advanced search screen,
 * and lets the user open a file, show its folder or add it to a playlist. The parent controller
 * sets the query through setSearchQuery, or stores it with setSearchQuerySilently and marks it
 * pending; results come back from the presenter in showSearchResults. That method refills
 * localFiles, the list the thumbnail adapter was built over. onCreateView subscribes to the
 * parent's page subject, and when page 0 is shown while a search is pending it resets the parent's
 * cloud router and reruns the stored query. Gallery and folder screens go onto the parent's
 * router, and media goes to the activity's playlist player.
 */
package it.ixnenex.tdownloader.advancedsearch;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.bluelinelabs.conductor.RouterTransaction;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;

import es.dmoral.toasty.Toasty;

import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Consumer;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.FileTypeChecker;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.animation.OvershootItemAnimator;
import it.ixnenex.tdownloader.archive.ArchiveInnerFolderViewController;
import it.ixnenex.tdownloader.archive.GalleryImagesViewController;
import it.ixnenex.tdownloader.archive.ArchiveEntry;
import it.ixnenex.tdownloader.archive.FileArchiveItem;
import it.ixnenex.tdownloader.archive.files.ArchiveFilesAdapter;
import it.ixnenex.tdownloader.archive.files.ArchiveFilesThumbnailAdapter;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.playlists.ArchiveFileSource;
import it.ixnenex.tdownloader.playlists.ArchiveMediaSource;
import it.ixnenex.tdownloader.playlists.PlayableSource;
import it.ixnenex.tdownloader.download2.ActivityLauncher;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ArchiveLocalSearchAdvancedViewController extends BaseController
    implements ArchiveFilesAdapter.ItemActionListener, AdvancedSearchView {

  /**
   * Page index that the search observer compares against before rerunning a pending search.
   */
  private static final Integer ZERO = 0;

  @BindView(R.id.rv_search_local_files)
  RecyclerView rvSearchLocalFiles;

  @BindView(R.id.hint_search)
  AppCompatTextView hintSearch;

  @BindView(R.id.tv_no_items_search)
  AppCompatTextView tvNoItemsSearch;

  private Unbinder unbinder;
  /**
   * The adapter reads this same list, so it is changed in place and the adapter is told the
   * ranges; replacing the reference would leave the adapter showing the old list.
   */
  private List<FileArchiveItem> localFiles = new ArrayList<>();

  private ArchiveFilesThumbnailAdapter adapter;

  private View rootView;

  private Activity activity;

  private ContextThemeWrapper themedContext;

  /**
   * Subscription to the parent's page subject, held so onDestroyView can dispose it.
   */
  private Disposable subscription;
  private Consumer<Integer> searchObserver;
  /**
   * Set by the parent and cleared by the observer, so a pending query reruns once when page 0
   * appears.
   */
  private boolean searchPending;
  private String currentQuery;

  private void initActivity() {
    activity = getActivity();
  }

  protected int getLayoutResId() {
    return R.layout.archive_local_search_controller_view;
  }

  public void setSearchPending(boolean pending) {
    searchPending = pending;
  }

  /**
   * Must run before the subscribe call in onCreateView, or a null consumer would be passed.
   */
  private void setupSearchObserver() {
    searchObserver = searchType -> {
      // The search reruns only when both hold; a page change with nothing pending does nothing.
      if (searchType == ZERO && searchPending) {
        searchPending = false;
        refreshParentSearch();
        runSearch();
      }
    };
  }

  /**
   * Uses the last stored query, which may have been set silently.
   */
  private void runSearch() {
    getPresenter().search(currentQuery);
  }

  private void refreshParentSearch() {
    AdvancedSearchViewController parentController = (AdvancedSearchViewController) getParentController();
    parentController.resetCloudRouter();
  }

  @Override
  public AdvancedSearchPresenter getPresenter() {
    return (AdvancedSearchPresenter) super.getPresenter();
  }

  @Override
  public void showSearchResults(List<FileArchiveItem> searchedTracks) {
    // Removal is reported before clearing so the adapter sees the old count; with 5 old and 3 new
    // items, 0..5 is removed and then 0..3 is inserted.
    adapter.notifyItemRangeRemoved(0, localFiles.size());
    localFiles.clear();
    localFiles.addAll(searchedTracks);
    adapter.notifyItemRangeInserted(0, searchedTracks.size());
    Log.d("ArchiveLocalSearch","founded: "+searchedTracks.size());
    // The hint goes away after the first result set, empty or not, and the empty-results label
    // shows only when no items were found.
    hintSearch.setVisibility(View.GONE);
    if(localFiles.size()==0) {
      tvNoItemsSearch.setVisibility(View.VISIBLE);
    }else{
      tvNoItemsSearch.setVisibility(View.GONE);
    }
  }

  @Override
  public void onSelectionChanged() {

  }

  @Override
  public void onSelectionUpdated(int size, HashMap selectedTracks) {

  }

  @Override
  public void onFileClick(ArchiveEntry item, int position) {
    FileTypeChecker checker = FileTypeChecker.getInstance();
    String folderRoot = null;
    // Files the app can handle are opened inside it, and any other file goes to an external app
    // chosen by MIME type.
    if (checker.isDownloadable(item, null)) {
      // folderRoot stays null unless the file lies under the app's external path, and the gallery
      // and folder screens receive it as their root.
      if((TransferUtils.getExternalAmerigoPath(activity)!=null)&&(
          ((FileMetadataArchive) item.getModel()).getPathFile().startsWith(
              TransferUtils.getExternalAmerigoPath(activity))
      )){
        folderRoot = TransferUtils.getExternalAmerigoPath(activity);
      }
      if ((item.getSource() != null)
          && (TransferUtils.isImageExtension(item.getSource()))) {
        GalleryImagesViewController imageController =
            new GalleryImagesViewController(null, item,
                ((FileMetadataArchive) item.getModel()).getPathFolderRelativeToRoot(),
                1,folderRoot);
        // The gallery is pushed on the parent's router, so it replaces the whole search screen
        // rather than this page.
        getParentController().getRouter()
            .pushController(
                RouterTransaction.with(imageController)
                    .pushChangeHandler(new SlideChangeHandler())
                    .popChangeHandler(new SlideChangeHandler())
                    .tag("gallery_images"));
      } else {
        openFileWithPlayer(item);
      }
    } else {
      Toast.makeText(getActivity(),"file not open inside app",Toast.LENGTH_SHORT).show();
      FileMetadataArchive meta = (FileMetadataArchive) item.getModel();
      ActivityLauncher.openFile(activity, new File(meta.getPathFile()),
          meta.getMimeTypeFile());
    }
  }

  protected void openFileWithPlayer(ArchiveEntry item) {

    // Only one source can be added, so the start index stays 0.
    int defaultPlayed = 0;
    ArrayList<PlayableSource> filesVideos = new ArrayList<>();
    FileMetadataArchive metadataArchive = (FileMetadataArchive) item.getModel();
    String extension = metadataArchive.getExtensionFile();
    if (extension != null) {
      // Only video or audio sources give a playable entry; an "mpv" extension becomes a media
      // source and any other extension becomes a file source.
      if (TransferUtils.isVideoExtension(item.getSource()) || TransferUtils.isAudioExtension(item.getSource())) {
        if (extension.equalsIgnoreCase("mpv")) {
          filesVideos.add(new ArchiveMediaSource(metadataArchive));
        } else {
          filesVideos.add(new ArchiveFileSource(metadataArchive));
          if (metadataArchive.getUuidFile().equalsIgnoreCase(
              ((FileMetadataArchive) item.getModel()).getUuidFile())) {
            defaultPlayed = filesVideos.size() - 1;
          }
        }
      }
    }

    if (filesVideos.size() > 0) {
      // For a source titled "Song" the tag is "single_fileSong_local".
      String tagPlaylist = "single_file".concat(filesVideos.get(0).getTitle())
          .concat("_").concat("local");

      if (getActivity() != null) {
        ((MainRouterActivity) getActivity())
            .showPlayList(filesVideos, defaultPlayed, tagPlaylist, null, "", "archive_folder", "");
      }
    } else {
      // Reached when the extension is null or the source is neither video nor audio.
      Toasty
          .custom(activity, activity.getString(R.string.file_not_valid), null,
              activity.getResources().getColor(R.color.white),
              activity.getResources().getColor(R.color.archive_primary_dark), 0, false, true)
          .show();
    }
  }

  @Override
  public void onFolderClick(ArchiveEntry localItem, int position) {
  }

  @Override
  public void onMenuClick(ArchiveEntry localItem, int position) {
    AdvancedSearchViewController parentController = (AdvancedSearchViewController) getParentController();
    // The parent shows the menu and passes the chosen item back to this lambda; ids other than the
    // two handled do nothing.
    parentController.showLocalFileMenu(localItem, position,item -> {
      int itemClickedId = item.getIdItem();
      // 24: open the containing folder, 25: add to a playlist
      switch (itemClickedId) {
        case 24:
          openInnerFolder(localItem);

          break;

        case 25:
          showAddToPlaylistDialog(localItem);
          break;
      }

    });
  }

  private void openInnerFolder(ArchiveEntry localItem) {
    // Assumes the entry passed from the menu is a FileArchiveItem; any other entry type makes this
    // cast throw.
    FileArchiveItem model = (FileArchiveItem) localItem;
    String folderRoot=null;
    if((TransferUtils.getExternalAmerigoPath(activity)!=null)&&(
        model.getModel().getPathFile().startsWith(TransferUtils.getExternalAmerigoPath(activity))
    )){
      folderRoot = TransferUtils.getExternalAmerigoPath(activity);
    }
    ArchiveInnerFolderViewController controller =
        new ArchiveInnerFolderViewController(model.getModel().getPathFolderRelativeToRoot(),folderRoot);
    // Passes the clicked file on so the folder screen can mark it as the last selection.
    controller.setLastSelection(true, (FileMetadataArchive) localItem.getModel());
    getParentController().getRouter()
        .pushController(
            RouterTransaction.with(controller)
                .pushChangeHandler(new SlideChangeHandler())
                .popChangeHandler(new SlideChangeHandler())
                .tag(model.getModel().getPathFolderRelativeToRoot()));
  }

  private void showAddToPlaylistDialog(ArchiveEntry localItem) {
    final List<PlayListGroupEntry> playlistItems = getPresenter().getPlaylists();
    List<String> availablePlaylists = new ArrayList<>();

    // Names are added in the same order as playlistItems, so the dialog's index picks the matching
    // entry in both lists.
    for (PlayListGroupEntry entry : playlistItems) {
      availablePlaylists.add(entry.getNamePlayList());
    }
    MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
    if(availablePlaylists.size()>0){
      builder.content(R.string.select_playlist_to_add);
      builder.neutralColor(activity.getResources().getColor(R.color.playlist_primary_dark));
      builder.neutralText(R.string.create_playlist);
      builder.positiveText(R.string.add);
      builder
          .onNeutral((dialog, which) ->
              showCreatePlaylistDialog(localItem));
      builder.positiveColor(activity.getResources().getColor(R.color.playlist_primary));
    }else{
      builder.content(R.string.no_playlist_to_add);
      builder.positiveText(R.string.create_playlist);
      builder.positiveColor(activity.getResources().getColor(R.color.playlist_primary));
      builder.onPositive(new MaterialDialog.SingleButtonCallback() {
        @Override public void onClick(MaterialDialog dialog, DialogAction which) {
          showCreatePlaylistDialog(localItem);
        }
      });
    }
    builder.negativeText(R.string.cancel);
    builder.negativeColor(activity.getResources().getColor(R.color.negative_dialog_color));

    builder.title(R.string.add_to_playlist);
    builder.items(availablePlaylists);
    builder.titleColor(activity.getResources().getColor(R.color.playlist_primary));
    // Starts with nothing selected (-1); a negative index returns false and adds nothing.
    builder.itemsCallbackSingleChoice(-1, (dialog, view, which, text) -> {
          if (which < 0) {
            return false;
          }
          final PlayListGroupEntry selectedPlaylist = playlistItems.get(which);
          getPresenter().addToPlaylist(localItem, selectedPlaylist);

          return true;
        }
    );
    builder.show();
  }

  private void showCreatePlaylistDialog(ArchiveEntry localItem) {
    // The entered name and the item go to the presenter, which adds the file to a playlist of that
    // name.
    showInputDialog(activity, R.string.title_new_playlist,
        activity.getResources().getString(R.string.new_playlist_hint), "",
        input -> getPresenter().addFileToNamedPlaylist(input,localItem), R.color.playlist_primary,
        R.string.create);
  }

  @Override
  public void onPlaylistChecked(Boolean checked) {
    // Reports the presenter's result as a toast: success text when true, and error text otherwise.
    if (checked) {
      Toasty
          .custom(activity,
              activity.getString(R.string.track_added_in_playlist), null,
              activity.getResources().getColor(R.color.white),
              activity.getResources().getColor(R.color.archive_primary_dark), 0, false, true)
          .show();
    } else {
      Toasty
          .custom(activity,
              activity.getString(R.string.error_operation),null,
              activity.getResources().getColor(R.color.white),
              activity.getResources().getColor(R.color.archive_primary_dark),
              0, false, true)
          .show();
    }
  }

  @Override
  public void onPlaylistAdded() {
    Toasty
        .custom(activity, activity.getString(R.string.track_added_in_playlist),null,
            activity.getResources().getColor(R.color.white),
            activity.getResources().getColor(R.color.archive_primary_dark),
            0, false, true)
        .show();
  }

  @Override
  public void onPlaylistAddFailed() {
    Toasty
        .custom(activity, activity.getString(R.string.error_operation),null,
            activity.getResources().getColor(R.color.white),
            activity.getResources().getColor(R.color.archive_primary_dark),
            0, false, true)
        .show();
  }

  @Override
  protected void onAttach(View view) {
    super.onAttach(view);
    // When the page is attached again and earlier results are still in localFiles, the hint is
    // kept hidden.
    if (localFiles.size() > 0) {
      hintSearch.setVisibility(View.GONE);
    }
  }

  @Override
  protected View onCreateView(LayoutInflater inflater,
      ViewGroup container) {
    // The themed context must exist before inflation so the layout picks up the archive theme.
    themedContext = new ContextThemeWrapper(getActivity(), R.style.Archive_Files_Theme);
    // The activity field is set here because the adapter, layout manager and tinting below all
    // read it.
    initActivity();
    rootView = inflater.cloneInContext(themedContext)
        .inflate(getLayoutResId(), container, false);
    // Binding must come before the adapter, the subscription and the tint step, since they all
    // touch the bound views.
    unbinder = ButterKnife.bind(this, rootView);
    adapter =
        new ArchiveFilesThumbnailAdapter(activity, localFiles, this, false);
    adapter.setViewType(2);
    setupSearchObserver();
    // Subscribes to page changes through the parent, so this controller must be a child of
    // AdvancedSearchViewController.
    subscription = ((AdvancedSearchViewController) getParentController()).getPageSubject().subscribe(searchObserver);
    rvSearchLocalFiles.setLayoutManager(new LinearLayoutManager(activity));
    rvSearchLocalFiles.setAdapter(adapter);
    rvSearchLocalFiles.setItemAnimator(new OvershootItemAnimator(new OvershootInterpolator()));
    rvSearchLocalFiles.getItemAnimator()
        .setChangeDuration(250L);
    rvSearchLocalFiles.getItemAnimator()
        .setMoveDuration(350L);
    tintSearchIcons();
    return rootView;
  }

  private void tintSearchIcons() {
    // Index 1 of the compound drawables is the top one; both text views need a top drawable or the
    // mutate call fails on null.
    int color = activity.getResources().getColor(R.color.archive_primary);
    // mutate gives this view its own drawable state, so tinting leaves other users of the same
    // drawable unchanged.
    Drawable wrappedDrawable =
        DrawableCompat.wrap(hintSearch.getCompoundDrawables()[1].mutate());
    DrawableCompat.setTint(wrappedDrawable, color);
    wrappedDrawable =
        DrawableCompat.wrap(tvNoItemsSearch.getCompoundDrawables()[1].mutate());
    DrawableCompat.setTint(wrappedDrawable, color);
  }

  @Override
  protected void onDestroyView(View view) {
    super.onDestroyView(view);
    // Disposing stops the observer from running after the view and its bound fields are gone.
    if (subscription != null) {
      subscription.dispose();
    }
    unbinder.unbind();
  }

  /**
   * Stores the query for later reruns and starts a search right away.
   */
  public void setSearchQuery(String searchQuery) {
    currentQuery = searchQuery;
    getPresenter().search(searchQuery);
  }

  /**
   * Only stores the query; the search runs later when the observer sees the pending flag on page
   * 0.
   */
  public void setSearchQuerySilently(String searchQuery) {
    currentQuery = searchQuery;
  }

  @Override
  public MvpPresenter createPresenter() {
    return new AdvancedSearchPresenter();
  }
}
