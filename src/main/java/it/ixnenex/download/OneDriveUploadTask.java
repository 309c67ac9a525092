/*
 * Runs a OneDrive upload as a state machine over the integer state kept in UploadTask.
 * advanceState picks the network call for the current state, and the observer of that call reads
 * the HTTP code, sets the next state and calls advanceState again. The normal path goes from
 * folder resolution through the scheduler, to session creation in state 1, to chunk upload in
 * state 2, to finished in state 7. States 4, 9 and 14 ask the server which ranges it still expects
 * so the upload can go on from there. Each observer stores its Disposable in the shared
 * subscription field, so pause and cancel stop whichever call is running.
 */
package it.ixnenex.download;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.SingleObserver;

import it.ixnenex.cloudmanagercore.LocalFileSource;
import it.ixnenex.cloudmanagercore.model.onedrive.UploadSessionInfo;
import it.ixnenex.cloudmanagercore.dropbox.OneDriveService;
import it.ixnenex.downloader.m.SpeedMeter;
import it.ixnenex.core.TransferItem;
import it.ixnenex.auth.service.CloudServiceRequest;

import java.util.ArrayList;

import retrofit2.Response;

public class OneDriveUploadTask extends UploadTask {
    /**
     * Turns the nextExpectedRanges list into a JSON string, because uploadParams stores only
     * strings.
     */
    private final Gson gson = new Gson();

    public OneDriveUploadTask(OneDriveService client) {
        super(client);
    }

    /**
     * Called with byte counts while a chunk uploads. On the first count after a resume (bytesSent
     * > 0, uploadedBytes still 0), the resume offset is added too. For example, with bytesSent
     * 5,000,000, counts of 320,000 and then 320,000 give 5,320,000 and then 5,640,000.
     */
    private io.reactivex.functions.Consumer<Long> bytesSentConsumer = new io.reactivex.functions.Consumer<Long>() {
        @Override
        public void accept(Long aLong) throws Exception {

            if(getBytesSent() > 0 && getUploadedBytes() == 0){
                setUploadedBytes(getUploadedBytes() + aLong + getBytesSent());
            }else{
                setUploadedBytes(getUploadedBytes() + aLong);
            }

            // The running total goes into the SpeedMeter, and each tick goes out on the completion
            // streams rather than the update streams.
            writer.setCurrentBytes(getUploadedBytes());
            asUploadTask();
            notifyCompletion(OneDriveUploadTask.this);
        }
    };
    /**
     * Runs on subscribe to the chunk upload, so state 2 (reported as 1003) is visible before any
     * bytes move.
     */
    private io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> uploadStartedConsumer = new io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>() {
        @Override
        public void accept(io.reactivex.disposables.Disposable disposable) throws Exception {
            setState(2);
            asUploadTask();
            notifyUpdate(OneDriveUploadTask.this);
        }
    };
    /**
     * Runs on subscribe to session creation and reports state 1 (1001).
     */
    private io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> sessionCreatedConsumer = new io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>() {
        @Override
        public void accept(io.reactivex.disposables.Disposable disposable) throws Exception {
            setState(1);
            asUploadTask();
            notifyUpdate(OneDriveUploadTask.this);
        }
    };
    /**
     * Runs on subscribe to the status query and reports state 14 (1009).
     */
    private io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> sessionStatusConsumer = new io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>() {
        @Override
        public void accept(io.reactivex.disposables.Disposable disposable) throws Exception {
            setState(14);
            asUploadTask();
            notifyUpdate(OneDriveUploadTask.this);
        }
    };

    // Moves an interrupted task back to the right step, then runs the step for the current state
    @Override
    protected void advanceState()  {

        // A task that is paused or waiting (11, 12, 15, 16 or 17) and still holds a session in
        // uploadParams goes to 14 to ask the server for its ranges, whatever bytesDone is. With no
        // session and no bytes sent it starts over in state 1. With no session but bytes sent, it
        // keeps its state.
        if ((state == 11 || state == 15 || state == 12 || state == 16 || state == 17) && bytesDone > 0 && !getUploadParams().isEmpty())
            state = 14;
        else if ((state == 11 || state == 15 || state == 12 || state == 16 || state == 17) && bytesDone == 0 && !getUploadParams().isEmpty())
            state = 14;
        else if ((state == 11 || state == 15 || state == 12 || state == 16 || state == 17) && bytesDone == 0 && getUploadParams().isEmpty())
            state = 1;

        // Clears the error and pause reason left from an earlier run before starting or resuming a
        // session.
        if (state == 1 || state == 14) {
            errorCode = null;
            pauseReason = null;
        }
        // A failed task whose error is null, UNKNOWN or HTTP_EXCEPTION starts over from session
        // creation. BAD_STATUS_CODE and IO failures stay in state 6.
        if (getState3() == 6 && (errorCode == null || errorCode == UploadTask.ErrorCode.UNKNOWN || errorCode == UploadTask.ErrorCode.HTTP_EXCEPTION)) {
            state = 1;
        }

        // State 7 is the finished upload: observers are notified once and the notify after the
        // steps is skipped. If the task is paused, a local source file is deleted at this point.
        if (getState3() == 7) {
            notifyUpdate(OneDriveUploadTask.this);
            if (paused && file instanceof LocalFileSource) {
                deleteFile(((LocalFileSource) file).getPath());
            }
            return;
        }

        try {
            // State 3 is set when session creation got a code above 500, so it repeats what state
            // 1 does. State 2 streams the file from bytesSent to the stored uploadUrl. States 4, 9
            // and 14 query the session status at that URL.
            if (getState3() == 1 || getState3() == 3){

                // Until the target folder is resolved, resultConsumer has to set fileLoaded first.
                // After that, the session is created under getParentId and the reply goes to
                // sessionCreateObserver.
                if(!fileLoaded){

                    // The first call subscribes and sets scheduled. Later calls dispose the
                    // previous resolution before subscribing again, so only one resolution runs at
                    // a time.
                    if(!scheduled){
                        pollingTimer = scheduler.resolveFolder(getServiceObject(), sourcePath)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .subscribe(resultConsumer);
                        scheduled = true;
                    }else {
                        if(pollingTimer != null)
                            pollingTimer.dispose();

                        pollingTimer = scheduler.resolveFolder(getServiceObject(), sourcePath)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .subscribe(resultConsumer);
                    }
                }else{
                    ((OneDriveService) client).startUploadSession(getServiceObject(), getParentId())
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.schedulers.Schedulers.io())
                            .doOnSubscribe(sessionCreatedConsumer)
                            .retryWhen(retryPolicy)
                            .subscribe(sessionCreateObserver);

                }
            }
            else if (getState3() == 2){
                
                ((OneDriveService) client)
                        .uploadChunk(file.getSize(), getBytesSent(), file.openStream(), (String) getUploadParams().get("uploadUrl"), bytesSentConsumer)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .doOnSubscribe(uploadStartedConsumer)
                        .retryWhen(retryPolicy)
                        .subscribe(chunkUploadObserver);

            } else if (getState3() == 4 || getState3() == 9 || getState3() == 14){

                ((OneDriveService) client)
                        .recoverUploadSession((String) getUploadParams().get("uploadUrl"))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.schedulers.Schedulers.io())
                        .doOnSubscribe(sessionStatusConsumer)
                        .retryWhen(retryPolicy)
                        .subscribe(sessionStatusObserver);

            }
            // The calls above run on the io scheduler, so this update goes out before any result
            // arrives.
            notifyUpdate(OneDriveUploadTask.this);

        } catch (Exception e) {
            // Any exception while starting a call, such as from file.openStream, marks the task
            // failed with UNKNOWN. The next advanceState sends it back to state 1 through the
            // check above.
            errorCode = UploadTask.ErrorCode.UNKNOWN;
            setState(6);
            asUploadTask();
            notifyUpdate(OneDriveUploadTask.this);
        }
    }

    /**
     * Handles replies to the chunk upload: 200 or 201 finishes, 202 uploads again from the next
     * expected offset, above 500 queries the status (state 4), 416 queries the status (state 14),
     * and any other code, including exactly 500, fails in state 6.
     */
    private SingleObserver<Response<UploadSessionInfo>> chunkUploadObserver = new SingleObserver<Response<UploadSessionInfo>>() {
        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable d) {
            // Kept so that pause and cancel can dispose the running request.
            subscription = d;
        }

        @Override
        public void onSuccess(Response<UploadSessionInfo> uploadSessionInfoResponse) {

            if (uploadSessionInfoResponse.code() == 200 || uploadSessionInfoResponse.code() == 201) {
                errorCode = null;
                pauseReason = null;
                setState(7);
                advanceState();
            }
            else if(uploadSessionInfoResponse.code() == 202){

                // Ranges come as "start-end" or "start-". For "327680-" the split gives "327680",
                // so the next upload begins at byte 327680.
                String chunkStart = uploadSessionInfoResponse.body().getNextExpectedRanges().get(0).split("-")[0];
                setBytesSent(Long.valueOf(chunkStart));
                setState(2);
                advanceState();

            }else if(uploadSessionInfoResponse.code() > 500){
                setState(4);
                advanceState();

            }else if(uploadSessionInfoResponse.code() == 416){
                setState(14);
                advanceState();

            }else if(uploadSessionInfoResponse.code() == 403){
                // a 403 response ends the upload in state 6
                errorCode = UploadTask.ErrorCode.BAD_STATUS_CODE;
                setState(6);
                advanceState();
            }else{
                setState(6);
                advanceState();
            }
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();

            // Reached when retryPolicy gives up or passes an HttpException through. State 15 is
            // not advanced here. A later advanceState turns 15 into 14 when a session is stored.
            setState(15);
            pauseReason = PauseReason.WAITING_NETWORK;
            asUploadTask();
            notifyUpdate(OneDriveUploadTask.this);
        }
    };

    /**
     * Handles replies to session creation: 200 stores the new session and starts uploading, above
     * 500 retries through state 3, and anything else fails with BAD_STATUS_CODE.
     */
    private SingleObserver<Response<UploadSessionInfo>> sessionCreateObserver = new SingleObserver<Response<UploadSessionInfo>>() {
        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable d) {
            subscription = d;
        }

        @Override
        public void onSuccess(Response<UploadSessionInfo> uploadSessionInfoResponse) {

            if (uploadSessionInfoResponse.code() == 200) {
                setState(2);
                // Old session keys are cleared so none of them outlive the new session.
                getUploadParams().clear();

                getUploadParams().put("uploadUrl", uploadSessionInfoResponse.body().getUploadUrl());
                getUploadParams().put("expirationDateTime", uploadSessionInfoResponse.body().getExpirationDateTime());
                getUploadParams().put("nextExpectedRanges", gson.toJson(uploadSessionInfoResponse.body().getNextExpectedRanges(), new TypeToken<ArrayList<String>>(){}.getType()));

                // getDownloadedBytes returns the file size, so the meter gets the full length to
                // upload.
                writer = new SpeedMeter(getDownloadedBytes());
                advanceState();
            }
            else if(uploadSessionInfoResponse.code() > 500){
                setState(3);
                advanceState();

            }
            else{
                // The error body is closed before failing so the response's resources are
                // released.
                uploadSessionInfoResponse.errorBody().close();
                errorCode = UploadTask.ErrorCode.BAD_STATUS_CODE;
                setState(6);
                advanceState();
            }
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();

            // Unlike the chunk observer, this sets no pause reason.
            setState(15);
            asUploadTask();
            notifyUpdate(OneDriveUploadTask.this);
        }
    };

    /**
     * Handles status query replies: 200 sets the resume offset and uploads again, above 500
     * queries again through state 9, and anything else fails with BAD_STATUS_CODE.
     */
    private SingleObserver<Response<UploadSessionInfo>> sessionStatusObserver = new SingleObserver<Response<UploadSessionInfo>>() {
        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable d) {
            subscription = d;
        }

        @Override
        public void onSuccess(Response<UploadSessionInfo> uploadSessionInfoResponse) {

            if (uploadSessionInfoResponse.code() == 200) {
                setState(2);
                getUploadParams().put("expirationDateTime", uploadSessionInfoResponse.body().getExpirationDateTime());

                // An empty range list leads to a restart from byte 0. Otherwise the start of the
                // first range becomes bytesSent.
                if(uploadSessionInfoResponse.body().getNextExpectedRanges().size() > 0 ){
                    String chunkStart = uploadSessionInfoResponse.body().getNextExpectedRanges().get(0).split("-")[0];
                    setBytesSent(Long.valueOf(chunkStart));

                }else {
                    setBytesSent(0);
                }

                // The meter is rebuilt with the full file size before uploading resumes.
                writer = new SpeedMeter(getDownloadedBytes());
                advanceState();
            }
            else if(uploadSessionInfoResponse.code() > 500){
                setState(9);
                advanceState();

            }
            else{
                uploadSessionInfoResponse.errorBody().close();
                errorCode = UploadTask.ErrorCode.BAD_STATUS_CODE;
                setState(6);
                advanceState();
            }
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();

            setState(15);
            asUploadTask();
            notifyUpdate(OneDriveUploadTask.this);
        }
    };

    @Override
    public String getUserName() {
        // Fixed service label for this task type.
        return "OneDrive";
    }

    @Override
    public CloudServiceRequest asTaskView() {
        return this;
    }

    @Override
    public TransferItem getItem() {
        // The asTaskView call has no effect on the result. The task is itself the TransferItem.
        this.asTaskView();
        return this;
    }

    @Override
    public void start2() {
        try {
            // Entry point for a run. If advanceState throws past its own catch, the task is set to
            // UNKNOWN in state 6 and advanced again, which the state 6 check turns back into a
            // fresh start at state 1.
            advanceState();
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = UploadTask.ErrorCode.UNKNOWN;
            setState(6);
            advanceState();
        }
    }
}
