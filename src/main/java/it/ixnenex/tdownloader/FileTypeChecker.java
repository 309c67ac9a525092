/*
 * Decides from a file's extension and MIME type whether an item can be previewed or downloaded,
 * using the TransferUtils media checks. A lazily created shared instance holds the application
 * context and the cloud account manager. isDownloadable uses that manager to resolve a client for
 * the session before it judges a cloud object.
 */
package it.ixnenex.tdownloader;

import android.content.Context;
import android.webkit.MimeTypeMap;

import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.dropbox.GoogleDriveCloudService;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.archive.ArchiveEntry;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.transfer.CloudAccountManager;

public class FileTypeChecker {

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static FileTypeChecker instance;
    private Context context;
    private CloudAccountManager accountManager;

    private FileTypeChecker() {
        this.context = TDownloadedApplication.getInstance();
        this.accountManager = CloudAccountManager.getInstance(this.context);
    }

    public static FileTypeChecker getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new FileTypeChecker();
        return instance;
    }

    /**
     * Returns true only when an extension, either given or derived from mimeType, is one that
     * TransferUtils counts as media. For example, a null extension with a MIME type that
     * MimeTypeMap does not know yields false.
     */
    public boolean isPreviewable(String fileExtension, String mimeType) {
        // if fileExtension is null, get the file extension from the mime type
        if (fileExtension == null) {
            fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }

        // if everything failed then extension cannot be determined
        if (fileExtension == null) {
            return false;
        }

        return TransferUtils.isMediaExtension(fileExtension);
    }

    /**
     * Cloud objects and archived file metadata must have a media extension or a media MIME type,
     * and must not be FLAC or QuickTime. Any other model type is accepted. For cloud objects,
     * failing to get a client for the session also gives false.
     */
    public boolean isDownloadable(ArchiveEntry model, CloudServiceSession session) {

        if (model.getModel() instanceof CloudServiceObject) {
            CloudService mService;
            try {
                // The client is resolved before any type check, so a session with no usable client
                // rejects the item even when it is media.
                mService = accountManager.getClient(session);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            String fileMime = ((CloudServiceObject) model.getModel()).getMimeType();
            String fileExtension = TransferUtils.getFileExtension(((CloudServiceObject) model.getModel()).getName(), fileMime);
            if (!TransferUtils.isMediaExtension(fileExtension) && !TransferUtils.isMediaMime(fileMime)) {
                if (mService instanceof GoogleDriveCloudService && ((GoogleDriveCloudService) mService).hasExportMapping(fileMime)) {
                }
                return false;
            }
            // Media that passed the check above is still excluded when it is FLAC or QuickTime.
            return !TransferUtils.isFlacExtension(fileExtension) && !TransferUtils.isQuickTimeExtension(fileExtension);
        } else if (model.getModel() instanceof FileMetadataArchive) {
            String fileMime = ((FileMetadataArchive) model.getModel()).getMimeTypeFile();
            String fileExtension = TransferUtils.getFileExtension(((FileMetadataArchive) model.getModel()).getNameFile(), fileMime);

            // Unlike the cloud branch, an archive entry with no derivable extension is rejected
            // even if its MIME type is media.
            if (fileExtension != null && fileExtension.length() > 0) {

                if (!TransferUtils.isMediaExtension(fileExtension) && !TransferUtils.isMediaMime(fileMime)) {

                    return false;
                } else {
                    if (TransferUtils.isFlacExtension(fileExtension) || TransferUtils.isQuickTimeExtension(fileExtension)) {
                        return false;
                    }
                }
            } else {

                return false;
            }

        }
        // Reached by cloud or archive media that passed the checks, and by any model of neither
        // type.
        return true;
    }
}
