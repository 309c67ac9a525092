/*
 * Uploads a local file to Google Drive with a resumable session. startNewSessionUpload returns a
 * Location URL, which is kept in the upload params. uploadInSession sends bytes from bytesSent to
 * that URL. recoverSessionUpload asks the server how much it holds, and a 308 Range header sets
 * bytesSent. advanceState dispatches on getState3() like a loop. Each observer writes the outcome
 * into state, errorCode or bytesSent and usually re-enters advanceState, while network errors stop
 * at state 15 with only a notification. progressConsumer keeps uploaded bytes, bytesSent and the
 * SpeedMeter writer in step.
 */
package it.ixnenex.download;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import it.ixnenex.cloudmanagercore.LocalFileSource;
import it.ixnenex.cloudmanagercore.model.googledrive.GoogleDriveFileItem;
import it.ixnenex.cloudmanagercore.dropbox.GoogleDriveCloudService;
import it.ixnenex.core.TransferItem;
import it.ixnenex.auth.service.CloudServiceRequest;
import it.ixnenex.downloader.m.SpeedMeter;

import retrofit2.HttpException;
import retrofit2.Response;

public class GoogleDriveUploadTask extends UploadTask {


    private Consumer<Long> progressConsumer = new Consumer<Long>() {
        @Override
        public void accept(Long aLong) throws Exception {
            // The offset is added once on the first callback after a resume. bytesSent mirrors
            // uploaded bytes so a later recovery continues from there. writer must already
            // exist, because this consumer does not create it.
            if (getBytesSent() != 0 && getUploadedBytes() == 0) {
                // For example, with bytesSent 5,000,000, the first callback of 262,144 gives
                // 5,262,144. Later callbacks add only their increment.
                setUploadedBytes(getBytesSent() + aLong + getUploadedBytes());
            } else {
                setUploadedBytes(getUploadedBytes() + aLong);
            }
            setBytesSent(getUploadedBytes());

            writer.setCurrentBytes(getUploadedBytes());
            notifyCompletion(asUploadTask());
        }
    };

    private Consumer<Disposable> startedConsumer = new Consumer<Disposable>() {
        @Override
        public void accept(Disposable disposable) throws Exception {
            setState(2);
            notifyUpdate(asUploadTask());
        }
    };

    private Consumer<Disposable> preparedConsumer = new Consumer<Disposable>() {
        @Override
        public void accept(Disposable disposable) throws Exception {
            setState(1);
            notifyUpdate(asUploadTask());
        }
    };

    /**
     * Marks state 14 when a recovery query is subscribed, before the request goes out.
     */
    private Consumer<Disposable> resumeConsumer = new Consumer<Disposable>() {
        @Override
        public void accept(Disposable disposable) throws Exception {
            setState(14);
            notifyUpdate(asUploadTask());
        }
    };

    private SingleObserver<GoogleDriveFileItem> itemObserver = new SingleObserver<GoogleDriveFileItem>() {
        @Override
        public void onSubscribe(Disposable d) {
            subscription = d;
        }

        @Override
        public void onSuccess(GoogleDriveFileItem googleDriveFileItem) {
            setState(7);
            advanceState();
        }

        @Override
        public void onError(Throwable e) {
            if (e instanceof HttpException) {
                HttpException exception = (HttpException) e;
                // A 308 means the server accepted only part of the upload, so state 2 sends again
                // from bytesSent.
                if (exception.code() == 308) {
                    setState(2);
                    advanceState();
                } else if (exception.code() > 500) {
                    // State 4 routes advanceState to recoverSessionUpload, which reads the
                    // server's byte count before continuing.
                    setState(4);
                    advanceState();
                } else if (exception.code() == 403) {
                    // BAD_STATUS_CODE is not among the codes advanceState resets to state 1, so
                    // the task stays in state 6.
                    setState(6);
                    errorCode = ErrorCode.BAD_STATUS_CODE;
                    advanceState();
                } else {
                    setState(6);
                    errorCode = ErrorCode.BAD_STATUS_CODE;
                    advanceState();
                }
            } else {
                pauseReason = PauseReason.WAITING_NETWORK;
                setState(15);
                notifyUpdate(asUploadTask());
            }
            e.printStackTrace();
        }
    };

    private SingleObserver<Response<Void>> sessionObserver = new SingleObserver<Response<Void>>() {
        @Override
        public void onSubscribe(Disposable d) {
            subscription = d;

        }

        @Override
        public void onSuccess(Response<Void> responseBodyResponse) {
            // On 200, the Location header is kept for later calls, and writer is created here
            // because progressConsumer uses it without a null check.
            if (responseBodyResponse.code() == 200) {
                setState(2);
                getUploadParams().put("Location", responseBodyResponse.headers().get("Location"));
                writer = new SpeedMeter(getDownloadedBytes());
                advanceState();
            } else {
                // Codes above 500 are rethrown so retryPolicy or the error path can act. A 403
                // changes no state and issues no further call.
                if (responseBodyResponse.code() > 500) {
                    setState(3);
                    responseBodyResponse.errorBody().close();
                    Exceptions.propagate(new HttpException(responseBodyResponse));
                    throw null;
                } else if (responseBodyResponse.code() != 403) {
                    responseBodyResponse.errorBody().close();
                    errorCode = ErrorCode.BAD_STATUS_CODE;
                    setState(6);
                    advanceState();
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            // Every error from session creation is treated as a network wait: state 15, and only a
            // notification follows.
            pauseReason = PauseReason.WAITING_NETWORK;
            setState(15);
            notifyUpdate(asUploadTask());
        }
    };

    private SingleObserver<Response<Void>> chunkObserver = new SingleObserver<Response<Void>>() {
        @Override
        public void onSubscribe(Disposable d) {
            subscription = d;

        }

        @Override
        public void onSuccess(Response<Void> responseResponse) {
            // A 200 or 201 reply to the recovery query means the upload is already complete.
            if (responseResponse.code() == 200 || responseResponse.code() == 201) {
                setState(7);
                advanceState();
            } else if (responseResponse.code() == 308) {
                // the Range header tells how many bytes the server already has
                try {
                    // The Range value is split on "-" and its end is taken as bytesSent. For
                    // example, "bytes=0-5242879" gives 5242879. writer is rebuilt before state 2
                    // resumes the upload.
                    String[] bytes = responseResponse.headers().get("Range").split("-");
                    setBytesSent(Long.valueOf(bytes[1]));
                    setState(2);
                    writer = new SpeedMeter(getDownloadedBytes());
                    advanceState();
                } catch (Exception e) {
                    // If the header is missing or unparsable, state 1 restarts the session when
                    // bytes were done. Otherwise state 10 is set and only listeners are told.
                    if (bytesDone > 0) {
                        setState(1);
                        notifyUpdate(asUploadTask());
                        advanceState();
                    } else {
                        e.printStackTrace();
                        setState(10);
                        notifyUpdate(asUploadTask());
                    }
                }
            } else if (responseResponse.code() > 500) {
                // State 9 is set without re-entering advanceState, and a later advanceState sends
                // it to recovery again.
                setState(9);
                responseResponse.errorBody().close();
            } else if (responseResponse.code() != 403) {
                responseResponse.errorBody().close();
                errorCode = ErrorCode.BAD_STATUS_CODE;
                setState(6);
                advanceState();
            }
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            pauseReason = PauseReason.WAITING_NETWORK;
            setState(15);
            notifyUpdate(asUploadTask());
        }
    };


    public GoogleDriveUploadTask(GoogleDriveCloudService client) {
        // No session parameters are prepared here, so the session is created on the first
        // dispatch.
        super(client);
    }

    @Override
    protected void advanceState() {
        //updating state
        if ((state == 11
                || state == 15
                || state == 12
                || state == 16
                || state == 17) && bytesDone > 0 && !getUploadParams().isEmpty()) {
            // Resume codes 11, 15, 12, 16 and 17 become state 14, a recovery query, whenever
            // upload params exist. They become state 1 only when params are empty and no bytes are
            // done.
            state = 14;
        } else if ((state == 11 || state == 15 ||
                state == 12 || state == 16
                || state == 17) && bytesDone == 0 && !getUploadParams().isEmpty()) {
            state = 14;
        } else if ((state == 11 || state == 15 ||
                state == 12 || state == 16
                || state == 17) && bytesDone == 0) {
            state = 1;
        }

        //updating error
        if (state == 1 || state == 14) {
            errorCode = null;
            pauseReason = null;
        }

        // State 7 is checked before the state-6 reset, so a finished task notifies, deletes its
        // source if paused and local, and stops.
        if (getState3() == 7) {
            notifyUpdate(asUploadTask());
            if (paused && file instanceof LocalFileSource) {
                deleteFile(((LocalFileSource) file).getPath());
            }
            return;
        }

        // Recoverable failures (no code, UNKNOWN or HTTP_EXCEPTION) are reset to state 1 and go
        // through the dispatch below again.
        if (getState3() == 6 && (errorCode == null || errorCode == ErrorCode.UNKNOWN
                || errorCode == ErrorCode.HTTP_EXCEPTION)) {
            state = 1;
        }

        try {
            // States 1 and 3 resolve the target folder until the file is loaded, then open a
            // session with remote path, parent id and total size. State 2 uploads from bytesSent.
            // States 4, 9, 10 and 14 query the server through recoverSessionUpload.
            if (getState3() == 1 || getState3() == 3) {
                if (!fileLoaded) {
                    if (!scheduled) {
                        pollingTimer = scheduler.resolveFolder(getServiceObject(), sourcePath)
                                .subscribeOn(Schedulers.io())
                                .subscribe(resultConsumer);
                        scheduled = true;
                    } else {
                        if (pollingTimer != null) {
                            pollingTimer.dispose();
                        }
                        pollingTimer = scheduler.resolveFolder(getServiceObject(), sourcePath)
                                .subscribeOn(Schedulers.io())
                                .subscribe(resultConsumer);
                    }
                } else {
                    ((GoogleDriveCloudService) client)
                            .startNewSessionUpload(getRemotePath(), getParentId(), getFile().getSize(), getServiceObject())
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .doOnSubscribe(preparedConsumer)
                            .retryWhen(retryPolicy)
                            .subscribe(sessionObserver);

                }
            } else if (getState3() == 2) {
                ((GoogleDriveCloudService) client)
                        .uploadInSession(getFile().getSize(), getRemotePath(), getBytesSent(), getFile().openStream(), (String) getUploadParams().get("Location"), progressConsumer)
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(startedConsumer)
                        .retryWhen(retryPolicy)
                        .subscribe(itemObserver);
            } else if (getState3() == 4 ||
                    getState3() == 9 || getState3() == 10 ||
                    getState3() == 14) {
                ((GoogleDriveCloudService) client)
                        .recoverSessionUpload(getFile().getSize(), (String) getUploadParams().get("Location"))
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .doOnSubscribe(resumeConsumer)
                        .retryWhen(retryPolicy)
                        .subscribe(chunkObserver);
            }
            notifyUpdate(this);
        } catch (Exception e) {
            // Failures while building a call only notify. The next advanceState maps state 6 with
            // UNKNOWN back to state 1.
            errorCode = ErrorCode.UNKNOWN;
            setState(6);
            notifyUpdate(this);
        }
    }

    @Override
    public CloudServiceRequest asTaskView() {
        // The task is its own view, and getItem returns this same object.
        return this;
    }

    @Override
    public String getUserName() {
        return "GoogleDrive";
    }

    @Override
    public TransferItem getItem() {
        return asTaskView();
    }

    @Override
    public void start2() {
        try {
            // On an exception, state 6 with UNKNOWN is set and advanceState is re-entered, which
            // resets it to state 1 and starts again.
            advanceState();
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = ErrorCode.UNKNOWN;
            setState(6);
            advanceState();
        }
    }
}
