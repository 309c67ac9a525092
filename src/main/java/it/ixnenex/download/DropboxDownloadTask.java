/*
 * Starts and resumes a Dropbox file download. resumeOrStart decides from the state number and the
 * failure reason whether to (re)start. startRequest builds a DownloadRequest for the
 * files/download endpoint, carrying the file path in the Dropbox-API-Arg header, and hands it to
 * DownloadTask.startDownload. Resume metadata is sent when partial data is kept; otherwise the
 * segments are deleted and the download restarts from zero.
 */
package it.ixnenex.download;

import android.util.Log;

import com.google.gson.Gson;

import it.ixnenex.cloudmanagercore.config.ServiceFactory;
import it.ixnenex.cloudmanagercore.dropbox.DropBoxCloudService;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestGetDownloadItemModel;
import it.ixnenex.downloader.DownloadRequest;
import it.ixnenex.downloader.segmented.OkUrlDownloader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Headers;

public class DropboxDownloadTask extends DownloadTask<DropBoxCloudService> {

    public DropboxDownloadTask(DropBoxCloudService client) {
        super(client);
    }

    /**
     * One executor per task, shared by every loader this task creates, so this task's downloads
     * run on a single worker thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String downloadUrl = ServiceFactory.DROPBOX_CONTENT + "files/download";

    private void resumeOrStart() {
        // States 7, 10, 2, 12 and 8 restart as state 3, and state 1 starts unchanged. A failed
        // task (state 6) restarts only after insufficient space or an invalid content range, and
        // does so as state 1.
        if (state == 7 || state == 10 || state == 2 || state == 12 || state == 8) {
            state = 3;
            startRequest();
        } else if (state == 1) {
            startRequest();
        }
        if (state == 6 && (failureReason == FailureReason.INSUFFICIENT_SPACE || failureReason == FailureReason.INVALID_CONTENT_RANGE)) {
            state = 1;
            startRequest();
        }
        notifyUpdate(this);
    }

    private void startRequest() {
        Log.d("DROPBOXTASK", "task resumed");
        loader = new OkUrlDownloader(getClient().getHttpClient(), executor);
        DownloadRequest.Builder b = new DownloadRequest.Builder();
        b.setUrlString(downloadUrl);
        b.setConnections(segmentCount);
        b.setDestination(segmentStore);
        b.setOverwrite(rangeEnabled);
        RequestGetDownloadItemModel requestGetDownloadItemModel = new RequestGetDownloadItemModel();
        requestGetDownloadItemModel.setPath(cloudObject.getPath());
        Gson gson = new Gson();
        // The path is serialized by Gson and passed through DropBoxCloudService.toAsciiJson before
        // it becomes the header value.
        final String requestGetDownloadItemModelString = DropBoxCloudService.toAsciiJson(gson.toJson(requestGetDownloadItemModel));
        Headers.Builder headersBuilder = new Headers.Builder();
        headersBuilder.add("Dropbox-API-Arg", requestGetDownloadItemModelString);
        b.setHeaders(headersBuilder.build());
        // With no date, no ETag and range disabled, there is nothing to validate a resume against,
        // so the data is discarded. resetIfResumable runs only when that first test is false, and
        // when it matches it also zeroes bytesCompleted.
        boolean reset = (lastModified == null && etag == null && !rangeEnabled) || resetIfResumable(this);
        if (reset) {
            cancelSegments(this);
        }
        // Example: with bytesCompleted at 5000 and no reset, the stored validators are sent with
        // offset 5000; otherwise only the date and ETag go out.
        if (bytesCompleted > 0 && !reset) {
            b.setResumeState(lastModified, etag, bytesCompleted, resumeEnabled);
        } else {
            b.setLastModified(lastModified, etag);
        }
        request = b.build();
        startDownload();
    }

    @Override
    public void cancel() {
        super.cancel();
        // super.cancel() has already cleared call, so this cancels only a call that a callback
        // stored after that point.
        if (this.call != null) {
            this.call.cancel();
        }
    }

    @Override
    public String getRedirectUri() {
        return "DropBox";
    }

    @Override
    public void start2() {
        try {
            resumeOrStart();
        } catch (Exception exc) {
            exc.printStackTrace();
            // Any exception while building or starting the request leaves the task in state 2 with
            // the mapped failure reason, which is then published to observers.
            setInternalState(2);
            failureReason = toFailureReason(exc);
            notifyUpdate(this);
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (this.call != null) {
            this.call.cancel();
        }
    }

}
