/*
 * Persists upload tasks as a JSON array of CloudFileInfo in the "tdownloader_preference" store
 * under "user.preference.upload.tasks", reusing CloudFileInfo's fields to hold task state.
 * insertTask appends an entry, saveProgress rewrites the matching entry and saveFailure removes
 * it. loadTasks rebuilds an UploadTask from every stored entry through newCloudItem. Entries are
 * keyed by the task title, stored as fileId and compared ignoring case. Each operation reads,
 * changes and rewrites the whole array while holding the instance lock, and runs only when its
 * Single or Completable is subscribed.
 */
package it.ixnenex.tdownloader.download;

import android.content.Context;

import com.google.gson.Gson;

import com.orhanobut.logger.Logger;

import io.reactivex.Completable;
import io.reactivex.Single;

import it.ixnenex.cloudmanagercore.FileSource;
import it.ixnenex.cloudmanagercore.LocalFileSource;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.transfer.BaseCloudDownloadTask;
import it.ixnenex.transfer.UriInputSource;
import it.ixnenex.download.UploadTask;
import it.ixnenex.auth.session.CloudFileInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PreferenceUploadRepository extends BaseCloudDownloadTask {
    /**
     * Guards every read-modify-write of the stored array on this instance, so two operations
     * cannot both read the old array and have one overwrite the other's change.
     */
    private final Object lock = new Object();
    private Context context;


    public PreferenceUploadRepository(Context context) {
        this.context = context;
    }


    @Override
    public Single<List<UploadTask>> loadTasks() {
        return Single.fromCallable(() -> {
            List<UploadTask> uploadTasks = new ArrayList<>();
            synchronized (lock) {

                ArrayList<CloudFileInfo> itemsUpload = new ArrayList<CloudFileInfo>();

                // An unset key leaves the list empty, so loadTasks then returns an empty list.
                String jsonReinsertUpload = (String) PreferenceStore.getInstance(context, "tdownloader_preference").get("user.preference.upload.tasks", String.class);
                if (jsonReinsertUpload != null) {
                    itemsUpload = new Gson().fromJson(jsonReinsertUpload, new RecoverUploadLoadType(this).getType());
                }

                Logger.d("RECOVERED  itemsupload size: " + itemsUpload.size());
                Logger.d( "*************");
                Logger.d("RECOVERED  itemsupload size: " + itemsUpload.size());
                for (int i = 0; i < itemsUpload.size(); i++) {
                    Logger.d("item: " + new Gson().toJson(itemsUpload.get(i)));
                }

                Logger.d( "*************");

                for (CloudFileInfo item : itemsUpload) {

                    FileSource fileSource = null;
                    // revision records which FileSource type was saved: 1 rebuilds a
                    // LocalFileSource from the path in parentId, 2 a UriInputSource from the URI
                    // there. Any other value leaves fileSource null.
                    if (item.getRevision() == 1) {
                        String pathToResume = item.getParentId();
                        fileSource = new LocalFileSource(pathToResume);
                    }
                    if (item.getRevision() == 2) {
                        String uriFile = item.getParentId();
                        fileSource = new UriInputSource(context, uriFile);
                    }

                    // Arguments are passed by position, so their order decides which stored value
                    // reaches each parameter of newCloudItem. It has to stay in step with the
                    // field mapping written by insertTask and saveProgress.
                    UploadTask task = newCloudItem(fileSource,
                            item.getChecksum(),
                            item.getServiceObject(),
                            item.getUrl(),
                            item.getMimeType(),
                            item.getFileId(),
                            item.getSize(),
                            item.getModifiedTime(),
                            item.getAttributes(),
                            item.getFileName(),
                            item.getShared(),
                            item.getFavorite(),
                            item.getThumbnailUrl(),
                            item.getDescription(),
                            item.isDirectory(),
                            item.getOwnerName(),
                            item.getCreatedTime(),
                            item.isDeleted()

                    );
                    uploadTasks.add(task);
                }

            }

            return uploadTasks;
        });

    }

    @Override
    public Completable insertTask(UploadTask task) {

        return Completable.fromRunnable(() -> {
            synchronized (lock) {
                Logger.d("CREATE  task status: uuid" + task.getTitle() + " , status: " + task.getState3());
                ArrayList<CloudFileInfo> itemsUpload = new ArrayList<CloudFileInfo>();
                String jsonReinsertUpload = (String) PreferenceStore.getInstance(context, "tdownloader_preference").get("user.preference.upload.tasks", String.class);
                if (jsonReinsertUpload != null) {
                    itemsUpload = new Gson().fromJson(jsonReinsertUpload, new CreateUploadLoadType(this).getType());
                }

                // Field mapping: fileId holds the title used as the key, modifiedTime the bytes
                // sent, attributes the upload params, checksum the parent id and url the remote
                // path. shared holds the Wi-Fi-only flag, favorite whether the task can resume,
                // directory whether the file is loaded and ownerName the source path.
                CloudFileInfo temp = new CloudFileInfo();
                temp.setFileId(task.getTitle());
                temp.setCreatedTime(new Date().getTime());
                // The size slot holds the task state; saveProgress keeps it current.
                temp.setSize(task.getState3());


                // mimeType holds the task's file name, while fileName below holds the name of the
                // source file.
                temp.setMimeType(task.getFileName());
                temp.setModifiedTime(task.getBytesSent());
                temp.setAttributes(task.getUploadParams());
                temp.setServiceObject(task.getServiceObject());
                temp.setChecksum(task.getParentId());
                temp.setUrl(task.getRemotePath());
                temp.setShared(task.isWifiOnly());
                temp.setFavorite(task.getCanResume());

                temp.setDirectory(task.isFileLoaded());
                temp.setOwnerName(task.getSourcePath());


                // A source of neither type leaves revision and parentId unset, and loadTasks then
                // rebuilds the task with a null source.
                if (task.getFile() instanceof LocalFileSource) {
                    temp.setRevision(1);
                    temp.setParentId(((LocalFileSource) task.getFile()).getPath());
                } else if (task.getFile() instanceof UriInputSource) {
                    temp.setRevision(2);
                    temp.setParentId(((UriInputSource) task.getFile()).getUri());
                }
                // label keeps the source size as text; a size of 2048 is stored as "2048".
                temp.setLabel(String.valueOf(task.getFile().getSize()));
                temp.setFileName(task.getFile().getName());

                Logger.d( "CREATE  itemsupload size: " + itemsUpload.size());
                Logger.d("item added: "+new Gson().toJson(temp));
                // Appends without checking for an existing title, so inserting the same title
                // twice stores two entries, and saveProgress and saveFailure act only on the
                // first.
                itemsUpload.add(temp);

                String json = new Gson().toJson(itemsUpload, new CreateUploadSaveType(this).getType());
                PreferenceStore.getInstance(context, "tdownloader_preference")
                        .put("user.preference.upload.tasks", json);

            }
        });

    }

    @Override
    public Completable saveFailure(UploadTask task) {

        return Completable.fromRunnable(() -> {
            synchronized (lock) {
                ArrayList<CloudFileInfo> itemsUpload = new ArrayList<CloudFileInfo>();
                String jsonReinsertUpload = (String) PreferenceStore.getInstance(context, "tdownloader_preference").get("user.preference.upload.tasks", String.class);
                if (jsonReinsertUpload != null) {
                    itemsUpload = new Gson().fromJson(jsonReinsertUpload, new RemoveUploadLoadType(this).getType());
                }

                boolean removed = false;
                CloudFileInfo t = null;
                // Finds the first entry whose fileId equals the title ignoring case; the entry is
                // removed after the loop, by object.
                for (int i = 0; i < itemsUpload.size() && !removed; i++) {
                    if (task.getTitle().equalsIgnoreCase(itemsUpload.get(i).getFileId())) {
                        t = itemsUpload.get(i);
                        removed = true;
                    }

                }
                if (removed) {
                    itemsUpload.remove(t);
                }

                Logger.d( "REMOVE  itemsupload size: " + itemsUpload.size());

                // The list is rewritten even when nothing matched.
                String json = new Gson().toJson(itemsUpload, new RemoveUploadSaveType(this).getType());
                PreferenceStore.getInstance(context, "tdownloader_preference")
                        .put("user.preference.upload.tasks", json);

            }
        });

    }

    @Override
    public Completable saveProgress(UploadTask task) {
        return Completable.fromRunnable(() -> {
            synchronized (lock) {
                Logger.d("UPDATE  task status: uuid" + task.getTitle() + " , status: " + task.getState3());
                ArrayList<CloudFileInfo> itemsUpload = new ArrayList<CloudFileInfo>();
                String jsonReinsertUpload = (String) PreferenceStore.getInstance(context, "tdownloader_preference").get("user.preference.upload.tasks", String.class);
                if (jsonReinsertUpload != null) {
                    itemsUpload = new Gson().fromJson(jsonReinsertUpload, new UpdateUploadLoadType(this).getType());
                }


                boolean removed = false;
                // Only the first matching entry is updated. If none matches, nothing is added, so
                // insertTask must have stored the task first.
                for (int i = 0; i < itemsUpload.size() && !removed; i++) {
                    if (task.getTitle().equalsIgnoreCase(itemsUpload.get(i).getFileId())) {


                        // createdTime, revision, parentId, label and fileName are not touched
                        // here, so they keep the values insertTask wrote.
                        CloudFileInfo temp = itemsUpload.get(i);
                        temp.setFileId(task.getTitle());
                        temp.setSize(task.getState3());
                        temp.setMimeType(task.getFileName());
                        temp.setModifiedTime(task.getBytesSent());
                        temp.setAttributes(task.getUploadParams());
                        temp.setServiceObject(task.getServiceObject());
                        temp.setChecksum(task.getParentId());
                        temp.setUrl(task.getRemotePath());

                        temp.setShared(task.isWifiOnly());

                        temp.setDirectory(task.isFileLoaded());
                        temp.setOwnerName(task.getSourcePath());
                        // deleted holds the paused flag, thumbnailUrl the error code name and
                        // description the pause reason name; each of the last two is null when the
                        // task has none.
                        temp.setDeleted(task.isPaused());
                        if (task.getErrorCode() != null) {
                            temp.setThumbnailUrl(task.getErrorCode().name());
                        } else {
                            temp.setThumbnailUrl(null);
                        }
                        if (task.getPauseReason() != null) {
                            temp.setDescription(task.getPauseReason().name());
                        } else {
                            temp.setDescription(null);
                        }
                        temp.setFavorite(task.getCanResume());

                        removed = true;
                    }

                }

                Logger.d("storage", "UPLOAD  itemsupload size: " + itemsUpload.size());
                String json = new Gson().toJson(itemsUpload, new UpdateUploadSaveType(this).getType());
                PreferenceStore.getInstance(context, "tdownloader_preference")
                        .put("user.preference.upload.tasks", json);

            }
        });

    }
}
