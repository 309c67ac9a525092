/*
 * Downloads a file from a cloud service by first asking the service client for a download location
 * and then running an OkUrlDownloader against that URL. start2 and the location reply both go
 * through continueAfterLocation, which picks the next step from the state. With a known httpUrl, a
 * resumable state moves to 3 and initUploader builds the request and calls startDownload; without
 * one, the state goes to 1 and requestUploadUrl asks for the location again. responseObserver
 * receives the reply on an RxJava io thread, stores the Content-Location header in httpUrl and
 * returns to continueAfterLocation.
 */
package it.ixnenex.download;

import android.util.Log;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import it.ixnenex.cloudmanagercore.dropbox.OneDriveService;
import it.ixnenex.downloader.DownloadRequest;
import it.ixnenex.downloader.segmented.OkUrlDownloader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;

import retrofit2.HttpException;
import retrofit2.Response;

public class OneDriveDownloadTask extends DownloadTask<OneDriveService> {
    /**
     * A single-thread executor handed to every OkUrlDownloader this task creates.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private SingleObserver<retrofit2.Response<Void>> responseObserver = new SingleObserver<retrofit2.Response<Void>>() {
        @Override
        public void onSuccess(retrofit2.Response<Void> response) {
            // On 200 the location comes from the Content-Location header, and state 3 sends
            // continueAfterLocation into its resume branch.
            if (response.code()==200){
                setInternalState(3);
                httpUrl = HttpUrl.parse(response.headers().get("Content-Location"));
                Log.d("ONEDRIVETASK", "location acquired: " + httpUrl);
                continueAfterLocation();
            }
            else {
                Log.d("ONEDRIVETASK", "location not acquired, error code " + response.code());
                // Codes above 500 set 10 and stop; 403 changes nothing and sends no update; any
                // other code, e.g. 404, sets 6 with UNKNOWN, which continueAfterLocation leaves at
                // 6.
                if (response.code()>500) {
                    setInternalState(10);
                    if (response.errorBody()!=null) response.errorBody().close();
                    failureReason = FailureReason.HTTP_EXCEPTION;
                    notifyUpdate(OneDriveDownloadTask.this);
                } else if (response.code()!=403){
                    if (response.errorBody()!=null) response.errorBody().close();
                    setInternalState(6);
                    failureReason = FailureReason.UNKNOWN;
                    continueAfterLocation();
                }
            }

        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            // An HttpException gives 10, as a server error above 500 does.
            if (e instanceof HttpException) setInternalState(10);
            else setInternalState(6);
            failureReason = DownloadTask.toFailureReason(new Exception(e));
            notifyUpdate(OneDriveDownloadTask.this);
        }

        @Override
        public void onSubscribe(Disposable d) {
            // Kept so the location request can be disposed.
            disposable = d;
        }


    };

    public OneDriveDownloadTask(OneDriveService client) {
        super(client);
    }

    /**
     * Resume data goes into the request only when some bytes are already done; otherwise only
     * lastModified and etag are passed, for the server to compare.
     */
    private void initUploader() {
        Log.d("ONEDRIVETASK", "task resumed");
        loader = new OkUrlDownloader(getClient().getHttpClient(), executor);

        DownloadRequest.Builder req = new DownloadRequest.Builder();
        req.setUrl(httpUrl);
        req.setConnections(this.segmentCount);
        req.setDestination(this.segmentStore);
        req.setOverwrite(this.rangeEnabled);

        if(this.bytesCompleted > 0L) {
            req.setResumeState(this.lastModified, this.etag, this.bytesCompleted, this.resumeEnabled);
        } else {
            req.setLastModified(this.lastModified, this.etag);
        }
        request = req.build();
        startDownload();
    }

    private void continueAfterLocation() {

        asTask();
        String id = getUuid();
        asTask();
        Log.d("onedrivetask", "uuid: " + id + " , " + getStatus());
        // With a location already known, no new location request is made; without one the state
        // falls to 1 and is requested below.
        if (state == 7
                || state == 10
                || state == 2
                || state == 12
                || state == 8
                || state == 3){
            if(httpUrl!=null){
                state = 3;
                initUploader();
            }
            else state = 1;
        }
        if(state == 1){
           requestUploadUrl();
        }

        // These two failure reasons reset the state to 1 only after the step above, so the fresh
        // location request waits for the next start2.
        if (state==6
                &&(failureReason==FailureReason.INSUFFICIENT_SPACE||failureReason==FailureReason.INVALID_CONTENT_RANGE)) state = 1;

        notifyUpdate(this);
    }

    private void requestUploadUrl() {
        client.getDownloadUrl(cloudObject.getId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(responseObserver);
    }

    @Override
    public String getRedirectUri() {
        return "OneDrive";
    }

    @Override
    public void pause() {
        super.pause();
        // Besides the base pause, any in-flight call is canceled.
        if (call!=null) call.cancel();
    }

    @Override
    public void start2() {
        try {
            continueAfterLocation();
        } catch (Exception e) {
            e.printStackTrace();
            setInternalState(6);
            failureReason = DownloadTask.toFailureReason(e);
            notifyUpdate(this);
        }
    }
}
