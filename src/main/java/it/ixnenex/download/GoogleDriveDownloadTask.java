/*
 * Downloads a Google Drive file through a segmented OkUrlDownloader that runs on this task's
 * single-thread executor. start2 calls handleState, which decides from the internal state whether
 * to (re)start, and startDownload2 builds the DownloadRequest. The request uses the file id URL,
 * or for exportable MIME types the stream URL with its access token moved into an Authorization
 * header, and it adds resume validators before startDownload runs. cancel and pause also cancel
 * the in-flight call.
 */
package it.ixnenex.download;

import android.net.Uri;
import android.util.Log;

import it.ixnenex.cloudmanagercore.config.ServiceFactory;
import it.ixnenex.cloudmanagercore.dropbox.GoogleDriveCloudService;
import it.ixnenex.downloader.DownloadRequest;
import it.ixnenex.downloader.segmented.OkUrlDownloader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleDriveDownloadTask extends DownloadTask<GoogleDriveCloudService> {

    /**
     * Every OkUrlDownloader this task creates shares this one thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String baseUrl = ServiceFactory.GOOGLE_API + "files/";
    private String mediaQuery = "?alt=media";

    public GoogleDriveDownloadTask(GoogleDriveCloudService cloudService) {
        super(cloudService);
    }

    private void handleState() {
        // States 7, 10, 2, 12 and 8 are moved to 3 and restarted, and state 1 starts directly.
        // State 6 restarts only for INSUFFICIENT_SPACE or INVALID_CONTENT_RANGE, while other
        // states just notify.
        if (state == 7 || state == 10 || state == 2
            || state == 12 || state == 8) {
            state = 3;
            startDownload2();
        }
        if (state == 1) {
            startDownload2();
        }
        if (state == 6
            && (failureReason == FailureReason.INSUFFICIENT_SPACE || failureReason == FailureReason.INVALID_CONTENT_RANGE)) {
            state = 1;
            startDownload2();
        }

        notifyUpdate(this);
    }

    private void startDownload2() {
        Log.d("GOOGLEDRIVETASK", "task resumed");
        loader = new OkUrlDownloader(((GoogleDriveCloudService) getClient()).getHttpClient(), executor);

        String urlToDownload = baseUrl + cloudObject.getId() + mediaQuery;
        boolean useAuthHeader = false;
        String accessToken = null;
        // For exportable MIME types, the access_token query value becomes a Bearer header and the
        // URL is cut at "&access_token". For example, "...?mimeType=x&access_token=abc" yields
        // "...?mimeType=x" with header "Bearer abc".
        if (((GoogleDriveCloudService) client).hasExportMapping(cloudObject.getMimeType())) {
            useAuthHeader = true;
            String urlWithToken = cloudObject.getUrlShowOrStream();
            Uri tempUri = Uri.parse(urlWithToken);
            accessToken = "Bearer " + tempUri.getQueryParameter("access_token");
            urlToDownload = urlWithToken.substring(0, urlWithToken.lastIndexOf("&access_token"));
        }

        DownloadRequest.Builder builder = new DownloadRequest.Builder();
        builder.setUrlString(urlToDownload);
        builder.setConnections(segmentCount);
        builder.setDestination(segmentStore);
        builder.setOverwrite(rangeEnabled);

        if (getInternalState() != 1) {
            // With no lastModified, no etag and no range support, or when resetIfResumable says
            // so, segments are dropped and state returns to 1. Otherwise the request resumes from
            // bytesCompleted, or, if nothing is completed yet, sends only the validators.
            if ((lastModified == null && etag == null && !rangeEnabled) || resetIfResumable(this)) {
                cancelSegments(this);
                state = 1;
                notifyUpdate(this);
            } else if (bytesCompleted > 0) {
                builder.setResumeState(lastModified, etag, bytesCompleted, resumeEnabled);
            } else {
                builder.setLastModified(lastModified, etag);
            }
        }

        if (useAuthHeader) {
            builder.header("Authorization", accessToken);
        }


        request = builder.build();

        Log.d("GOOGLEDRIVETASK", "urlToDownload: " + request.getUrl().toString());
        startDownload();
    }

    @Override
    public void cancel() {
        // The in-flight call is cancelled as well, since super.cancel() is followed by a direct
        // call.cancel().
        super.cancel();
        if (this.call != null) {
            call.cancel();
        }
    }

    @Override
    public String getRedirectUri() {
        return "GoogleDrive";
    }

    @Override
    public void start2() {
        try {
            // Any exception sets internal state 6 with a failure reason derived from the
            // exception, and listeners are notified.
            handleState();
        } catch (Exception e) {
            e.printStackTrace();
            setInternalState(6);
            failureReason = DownloadTask.toFailureReason(e);
            notifyUpdate(this);
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (this.call != null) {
            call.cancel();
        }
    }
}
