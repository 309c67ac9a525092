/*
 * Carries out user actions on archive entries: opening an entry, building a playlist from a
 * folder's media, and showing an entry's bottom-sheet menu. openItem sends a downloadable entry to
 * the gallery controller or the upload path, and any other entry to a toast plus either the item
 * menu or an external app. playFromArchive filters the folder list on a computation thread and
 * passes the result to the main activity's player on the main thread. The callback given at
 * construction is told before an in-app open starts.
 */
package it.ixnenex.tdownloader.archive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.flipboard.bottomsheet.BottomSheetLayout;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.FileTypeChecker;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.playlists.ArchiveFileSource;
import it.ixnenex.tdownloader.playlists.ArchiveMediaSource;
import it.ixnenex.tdownloader.download2.ActivityLauncher;
import it.ixnenex.tdownloader.download2.KeyboardUtils;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.view.widget.BottomSheetsMenu;
import it.ixnenex.tdownloader.view.widget.BottomSheetsMenuItem;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArchiveItemActions {

    /**
     * Told through beforeOpen each time openItem takes the downloadable branch, before any
     * navigation or upload starts.
     */
    private final OpenCallback listener;

    /**
     * Package-private; the callback is kept for the lifetime of this object.
     */
    ArchiveItemActions(
        ArchiveItemActions.OpenCallback listener) {
        this.listener = listener;
    }

    /**
     * Chooses how to open an entry. A downloadable entry calls beforeOpen first; then an image
     * source pushes the gallery controller with slide transitions both ways, and a video or audio
     * source is passed to the controller's uploadItem. A downloadable entry with a null source, or
     * of any other type, gets beforeOpen and nothing more. Every non-downloadable entry must hold
     * a FileMetadataArchive model, or the cast below throws ClassCastException.
     */
    void openItem(
        ArchiveRootFilesViewController archiveRootFilesViewController, Context context,
        ArchiveEntry item, int position, String pathFolder, Router router,
        String currentFolderName) {
        // isDownloadable is asked with a null second argument, and its answer alone picks between
        // in-app handling and the toast paths below.
        if (FileTypeChecker.getInstance().isDownloadable(item, null)) {
            listener.beforeOpen();
            if (item.getSource() != null && TransferUtils.isImageExtension(item.getSource())) {
                // Tagged gallery_images so this controller can be found by tag on the router
                // afterwards.
                router.pushController(RouterTransaction.with(
                    new GalleryImagesViewController(null, item, pathFolder, 1,
                        currentFolderName))
                    .pushChangeHandler(new SlideChangeHandler())
                    .popChangeHandler(new SlideChangeHandler())
                    .tag("gallery_images"));
            } else if (item.getSource() != null &&
                (TransferUtils.isVideoExtension(item.getSource()) || TransferUtils
                    .isAudioExtension(item.getSource()))) {
                archiveRootFilesViewController.uploadItem(item);
            }
        } else {
            FileMetadataArchive fileMetadataArchive = (FileMetadataArchive) item.getModel();
            // With no MIME type recorded, the user sees the unknown-format toast and then the item
            // menu for the entry at position, instead of an external open.
            if (fileMetadataArchive.getMimeTypeFile() == null) {
                es.dmoral.toasty.Toasty.custom(context, context.getString(R.string.format_file_unknown),
                    null,
                    context.getResources().getColor(R.color.white),
                    context.getResources().getColor(R.color.archive_primary_dark),
                    0, false, true).show();
                archiveRootFilesViewController.showItemMenu(item, position);

            } else {
                es.dmoral.toasty.Toasty.custom(context,
                    context.getString(R.string.cant_open_file_in_app), null,
                    context.getResources().getColor(R.color.white),
                    context.getResources().getColor(R.color.archive_primary_dark),
                    0, false, true).show();
                // With a MIME type known, the cannot-open-in-app toast is shown and the file at
                // getPathFile is handed to another app with that MIME type.
                ActivityLauncher
                    .openFile(context, new File(fileMetadataArchive.getPathFile()),
                        fileMetadataArchive.getMimeTypeFile());
            }
        }
    }

    /**
     * Builds a playlist from the folder list and starts playback at the tapped entry. Entries with
     * a null, FLAC or QuickTime extension, or whose source is neither video nor audio, are left
     * out. Example: for a.mp3, b.jpg and c.mp4 with c tapped, playables becomes [a, c] and the
     * start index is 1. If the tapped entry's UUID matches no kept file, playback starts at index
     * 0.
     */
    void playFromArchive(
        ArchiveEntry item, List<FileArchiveItem> fileArchiveItemList, String currentFolderPath,
        MainRouterActivity mainRouterActivity, String currentFolderName,
        ArchiveView2 view) {
        // The success callback hides this indicator just before the player is opened.
        view.showRefreshing();
        final ArrayList playables = new ArrayList<>();
        // A one-element array so the lambda, which can only capture effectively final locals, can
        // still record the start index.
        final int[] selectedItem = new int[] {0};
        io.reactivex.Completable.fromRunnable(
            () -> {
                // Every model is cast to FileMetadataArchive; a failed cast, like any exception in
                // this runnable, ends the Completable in the error callback.
                for (ArchiveEntry fileArchiveItem : fileArchiveItemList) {
                    FileMetadataArchive file = (FileMetadataArchive) fileArchiveItem.getModel();
                    String extension = file.getExtensionFile();
                    if (!TransferUtils.isFlacExtension(extension) && !TransferUtils
                        .isQuickTimeExtension(extension)) {
                        if (extension == null) {
                            continue;
                        }
                        if ((TransferUtils.isVideoExtension(fileArchiveItem.getSource()) ||
                            TransferUtils.isAudioExtension(fileArchiveItem.getSource()))) {
                            // The comparison ignores case, so mpv and MPV both become
                            // ArchiveMediaSource players; every other kept file becomes an
                            // ArchiveFileSource.
                            if (extension.equalsIgnoreCase("mpv")) {
                                ArchiveMediaSource player =
                                    new ArchiveMediaSource(file);
                                playables.add(player);
                            } else {
                                ArchiveFileSource player =
                                    new ArchiveFileSource(file);
                                playables.add(player);
                            }
                            // Checked right after the add, so size minus one is the index of the
                            // player just added. A null UUID on a listed file throws here and ends
                            // in the error callback.
                            if (file.getUuidFile()
                                .equalsIgnoreCase(
                                    ((FileMetadataArchive) item.getModel()).getUuidFile())) {
                                selectedItem[0] = playables.size() - 1;
                            }
                        }
                    }
                }
            })
            .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
            .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
            .subscribe(new Action() {
                @Override
                public void run() throws Exception {
                    // Runs on the main thread only after the scan completes, so playables and
                    // selectedItem are fully written before they are read.
                    view.hideRefreshing();
                    mainRouterActivity

                        .showPlayList(playables, selectedItem[0], currentFolderPath, null,
                            currentFolderName, "archive_folder", "");
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    // Any failure in the scan lands here, and the playlist is not shown.
                    view.updateActionBar();
                }
            });
    }

    /**
     * Fills and shows a bottom-sheet menu for the entry, headed by its title. Entries of kind
     * TYPE_FOLDER get the long menu, whose media items depend on the source and the model's MIME
     * type; every other kind gets rename, delete, copy, move and send-to-cloud. The given listener
     * receives selections from either menu.
     */
    void showItemMenu(
        View rootView, BottomSheetLayout bottomSheetLayout, ArchiveEntry entry, Context context,
        LayoutInflater inflater, BottomSheetsMenu.Listener listener) {

        /* Hide keyboard. */
        KeyboardUtils.hideKeyboard(rootView);

        TextView tv_header;

        BottomSheetsMenu menuSheetView = new BottomSheetsMenu(context, bottomSheetLayout);
        // This branch reads the model as a FileMetadataArchive for the HLS checks, so an entry of
        // this kind with another model type throws ClassCastException.
        if (entry.getKind() == ArchiveEntry.TYPE_FOLDER) {
            View headerView = inflater.inflate(R.layout.bottom_sheets_menu__header_layout,
                null, false);
            tv_header = headerView.findViewById(R.id.tv_header);
            tv_header.setText(entry.getTitle());

            BottomSheetsMenuItem editMenuitem =
                new BottomSheetsMenuItem(context, R.drawable.ic_edit_pink_24dp,
                    R.string.rename_item_menu, 2,
                    R.color.archive_primary);

            BottomSheetsMenuItem deleteMenuItem =
                new BottomSheetsMenuItem(context, R.drawable.ic_delete_24,
                    R.string.delete_item_menu, 5
                );

            BottomSheetsMenuItem shareMenuItem =
                new BottomSheetsMenuItem(context, R.drawable.ic_share_24px,
                    R.string.share_item_menu, 6);

            BottomSheetsMenuItem convertMenuItem =
                new BottomSheetsMenuItem(context, R.drawable.ic_audiotrack_24px,
                    R.string.convert_item_menu, 10);

            BottomSheetsMenuItem sendToDropboxMenuItem =
                new BottomSheetsMenuItem(context, R.drawable.ic_cloud_upload_white_24dp,
                    R.string.send_to_cloud, 1,
                    R.color.archive_primary);

            BottomSheetsMenuItem copyMenuItem =
                new BottomSheetsMenuItem(context, R.drawable.ic_content_copy_24,
                    R.string.copy_item_menu, 4
                );

            BottomSheetsMenuItem moveMenuItem =
                new BottomSheetsMenuItem(context, R.drawable.ic_file_send_white_24dp,
                    R.string.move_item_menu, 3,
                    R.color.archive_primary);
            BottomSheetsMenuItem addToPlaylistItem =
                new BottomSheetsMenuItem(context, R.drawable.ic_playlist_add_24px,
                    R.string.add_to_playlist, 25);

            BottomSheetsMenuItem exportMenuItem =
                new BottomSheetsMenuItem(context, R.drawable.ic_file_export_black_24dp,
                    R.string.export_file, 26
                );
            // Convert is offered only for video sources whose MIME type isn't HLS, and it is added
            // first so it heads the list.
            if (TransferUtils.isVideoExtension(entry.getSource())) {
                if (!TransferUtils.isHlsMimeType(
                    ((FileMetadataArchive) entry.getModel()).getMimeTypeFile())) {
                    menuSheetView.addMenuItem(convertMenuItem);
                }
            }
            // Add-to-playlist appears for audio or video sources except FLAC and QuickTime, the
            // same formats playFromArchive leaves out of playlists.
            if (TransferUtils.isAudioExtension(entry.getSource()) ||
                TransferUtils.isVideoExtension(entry.getSource())) {
                if (!TransferUtils.isFlacExtension(entry.getSource()) &&
                    !TransferUtils.isQuickTimeExtension(entry.getSource())) {
                    menuSheetView.addMenuItem(addToPlaylistItem);
                }
            }
            // Items appear in the order added: export, rename, delete, copy, move, send to cloud,
            // then share when the MIME type isn't HLS.
            menuSheetView.addMenuItem(exportMenuItem);
            menuSheetView.addMenuItem(editMenuitem);
            menuSheetView.addMenuItem(deleteMenuItem);
            menuSheetView.addMenuItem(copyMenuItem);
            menuSheetView.addMenuItem(moveMenuItem);
            menuSheetView.addMenuItem(sendToDropboxMenuItem);

            if (!TransferUtils.isHlsMimeType(
                ((FileMetadataArchive) entry.getModel()).getMimeTypeFile())) {
                menuSheetView.addMenuItem(shareMenuItem);
            }

            menuSheetView.addHeaderView(headerView);
            menuSheetView.setBottomSheetsMenuListener(listener);
        } else {
            View headerView = inflater.inflate(R.layout.bottom_sheets_menu__header_layout,
                null, false);
            tv_header = headerView.findViewById(R.id.tv_header);
            tv_header.setText(entry.getTitle());

            BottomSheetsMenuItem hideMenuItem =
                new BottomSheetsMenuItem(context, R.drawable.btn_close,
                    R.string.hide_item_menu, 11);

            BottomSheetsMenuItem editMenuitem =
                new BottomSheetsMenuItem(context, R.drawable.ic_edit_pink_24dp,
                    R.string.rename_item_menu,
                    12,
                    R.color.archive_primary);

            BottomSheetsMenuItem deleteMenuItem =
                new BottomSheetsMenuItem(context, R.drawable.ic_delete_24,
                    R.string.delete_item_menu,
                    13);

            BottomSheetsMenuItem copyMenuItem =
                new BottomSheetsMenuItem(context, R.drawable.ic_content_copy_24,
                    R.string.copy_item_menu, 15
                );

            BottomSheetsMenuItem moveMenuItem =
                new BottomSheetsMenuItem(context, R.drawable.ic_file_send_white_24dp,
                    R.string.move_item_menu, 14,
                    R.color.archive_primary);

            BottomSheetsMenuItem sendToDropboxMenuItem =
                new BottomSheetsMenuItem(context, R.drawable.ic_cloud_upload_white_24dp,
                    R.string.send_to_cloud,
                    16,
                    R.color.archive_primary);

            // Items appear in the order added: rename, delete, copy, move, send to cloud; no
            // source or MIME checks apply in this branch.
            menuSheetView.addMenuItem(editMenuitem);
            menuSheetView.addMenuItem(deleteMenuItem);
            menuSheetView.addMenuItem(copyMenuItem);
            menuSheetView.addMenuItem(moveMenuItem);
            menuSheetView.addMenuItem(sendToDropboxMenuItem);

            menuSheetView.addHeaderView(headerView);
            menuSheetView.setBottomSheetsMenuListener(listener);
        }

        // The sheet is shown only after its items, header and listener have been set.
        bottomSheetLayout.showWithSheetView(menuSheetView);
    }

    /**
     * Implemented by whoever creates ArchiveItemActions, to react just before an entry is opened
     * inside the app.
     */
    interface OpenCallback {

        /**
         * Called before an item is opened inside the app.
         */
        void beforeOpen();
    }
}
