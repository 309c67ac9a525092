/*
 * Uploads a local file to Dropbox in three session stages: start, append in blocks, and finish.
 * advanceState is the dispatcher. It first maps the inherited pause and resume codes onto state 1
 * or 2. It then picks one call by getState3() and subscribes it on the IO scheduler with
 * retryWhen(retryPolicy). Each call has its own observer, which records the outcome in state,
 * bytesSent and the upload params, then usually calls advanceState again, so the upload proceeds
 * as a loop. The loop halts when an observer only notifies, as on network errors, or when state 7
 * is reached. progressConsumer feeds the shared uploaded-byte count and the SpeedMeter while data
 * streams.
 */
package it.ixnenex.download;

import android.util.Log;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import it.ixnenex.cloudmanagercore.model.dropbox.AppendDataInSessionErrorResponse;
import it.ixnenex.cloudmanagercore.model.dropbox.Entry;
import it.ixnenex.cloudmanagercore.model.dropbox.SessionResultDropBox;
import it.ixnenex.cloudmanagercore.LocalFileSource;
import it.ixnenex.cloudmanagercore.dropbox.DropBoxCloudService;
import it.ixnenex.cloudmanagercore.util.JsonUtils;
import it.ixnenex.downloader.m.SpeedMeter;

import java.io.IOException;

import retrofit2.HttpException;

public class DropBoxUploadTask extends UploadTask<DropBoxCloudService> {

  /**
   * Set when a 409 "incorrect_offset" reply moves bytesSent to the server's offset. The next short
   * chunk then clears it and stays in state 2 instead of moving to state 8, so one more append
   * runs from the corrected offset.
   */
  private boolean offsetCorrected = false;


  private Consumer<Long> progressConsumer = new Consumer<Long>() {
    @Override
    public void accept(Long aLong) throws Exception {
      // On the first callback after a resume, bytesSent is added once as the base. For example,
      // bytesSent 30,000,000 with a first callback of 8,192 gives 30,008,192. Later callbacks add
      // only their increment.
      if (getBytesSent() > 0 && getUploadedBytes() == 0) {
        setUploadedBytes(getUploadedBytes() + aLong + getBytesSent());
      } else {
        setUploadedBytes(getUploadedBytes() + aLong);
      }
      // The SpeedMeter is created lazily from getDownloadedBytes, so progress can be reported even
      // if no observer has built one yet.
      if (writer == null) {
        writer = new SpeedMeter(getDownloadedBytes());
      }
      writer.setCurrentBytes(getUploadedBytes());
      notifyCompletion(asUploadTask());
    }
  };

  /**
   * Runs on subscription, before the request goes out, so listeners see state 2 as soon as an
   * append or finish is issued. preparedConsumer does the same with state 1 for the session start.
   */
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

  private SingleObserver<SessionResultDropBox> sessionObserver = new SingleObserver<SessionResultDropBox>() {
    @Override
    public void onSubscribe(Disposable d) {
      subscription = d;

    }

    @Override
    public void onSuccess(SessionResultDropBox sessionResultDropBox) {
      // The session_id stored here is what the later append and finish calls read back from the
      // upload params.
      setBytesSent(1);
      setState(2);
      getUploadParams().put("session_id", sessionResultDropBox.getSession_id());
      writer = new SpeedMeter(getDownloadedBytes());
      advanceState();
    }

    @Override
    public void onError(Throwable e) {
      // HTTP codes above 500 are rethrown through Exceptions.propagate. Other HTTP codes set state
      // 6 with errorCode unchanged, and advanceState then resets state 6 to 1 when errorCode is
      // null, UNKNOWN or HTTP_EXCEPTION. Non-HTTP errors count as lost network: state 15 is set
      // and only a notification follows, so nothing is resubmitted until advanceState runs again.
      setState(3);
      if (e instanceof HttpException) {
        HttpException exception = (HttpException) e;
        if (exception.code() > 500) {
          Exceptions.propagate(exception);
          throw null;
        } else {
          setState(6);
          advanceState();
        }
      } else {
        pauseReason = PauseReason.WAITING_NETWORK;
        setState(15);
        notifyUpdate(asUploadTask());
      }
    }
  };

  private SingleObserver<Entry> entryObserver = new SingleObserver<Entry>() {
    @Override
    public void onSubscribe(Disposable d) {
      subscription = d;
    }

    @Override
    public void onSuccess(Entry entry) {
      // State 7 makes the following advanceState notify listeners and return without issuing
      // another call.
      setState(7);
      setBytesSent(entry.getSize());
      advanceState();
    }

    @Override
    public void onError(Throwable e) {
      if (e instanceof HttpException) {
        HttpException exception = (HttpException) e;
        if (exception.code() > 500) {
          Exceptions.propagate(exception);
          throw null;
        } else {
          // HTTP_EXCEPTION is one of the codes advanceState resets to state 1, so a failed finish
          // restarts from a new session.
          errorCode = ErrorCode.HTTP_EXCEPTION;
          setState(6);
          advanceState();
        }
      } else {
        pauseReason = PauseReason.WAITING_NETWORK;
        setState(15);
        notifyUpdate(asUploadTask());
      }
    }
  };

  private SingleObserver<Long> chunkObserver = new SingleObserver<Long>() {
    @Override
    public void onSubscribe(Disposable d) {
      Log.d("subscribe", "subscribe");
      subscription = d;

    }

    @Override
    public void onSuccess(Long aLong) {
      if (writer == null) {
        writer = new SpeedMeter(getDownloadedBytes());
      }
      setState(2);
      // The emitted value is the number of bytes appended, so bytesSent becomes the offset for the
      // next block.
      setBytesSent(getBytesSent() + aLong);
      // a chunk shorter than the requested block means the file has been fully sent
      if (aLong < (10 * 1000 * 1000) && aLong != (8 * 1024)) {
        if (offsetCorrected) {
          offsetCorrected = false;
          setState(2);
        } else {
          setState(8);
        }
      } else {
        setState(2);
      }
      advanceState();
    }

    @Override
    public void onError(Throwable e) {
      if (e instanceof HttpException) {
        HttpException exception = (HttpException) e;
        if (exception.code() > 500) {
          Exceptions.propagate(exception);
          throw null;
        } else {
          // For a 409, the error body is parsed. "incorrect_offset" rewinds bytesSent to the
          // server's correct offset and retries the append, and any other 409 summary sets state
          // 7. Codes up to 500 other than 409 leave state unchanged, so advanceState repeats the
          // current step.
          if (exception.code() == 409) {
            try {
              AppendDataInSessionErrorResponse res = JsonUtils.fromJson2(AppendDataInSessionErrorResponse.class,
                  ((HttpException) e).response().errorBody().string());
              if (res.getError_summary().contains("incorrect_offset")) {
                setBytesSent(res.getError().getCorrect_offset());
                setState(2);
                offsetCorrected = true;
              } else {
                setState(7);
              }
            } catch (IOException ex) {
              ex.printStackTrace();
              // ErrorCode.IO is not among the codes advanceState resets, so this failure is not
              // restarted automatically.
              errorCode = ErrorCode.IO;
              setState(6);
            }
          }
          advanceState();
        }
      } else {
        pauseReason = PauseReason.WAITING_NETWORK;
        setState(15);
        notifyUpdate(asUploadTask());
      }
    }
  };


  public DropBoxUploadTask(DropBoxCloudService client) {
    super(client);
    // Starting with a fresh session_id entry in pendingParams.
    resetSessionParams();
  }

  private void resetSessionParams() {
    pendingParams.clear();
    pendingParams.put("session_id", "");
  }

  @Override
  protected void advanceState() {
    Log.d("transfer", getTitle() + " state internal:  " + state + "transfer state: " + getState());

    //updating state
    if ((state == 11
        || state == 15
        || state == 12
        || state == 16
        || state == 17) && bytesDone > 0 && !getUploadParams().isEmpty()) {
      // Resume codes 11, 15, 12, 16 and 17 become state 2, continuing the append, only when bytes
      // are done and upload params exist. With nothing done they become state 1 and start a new
      // session.
      state = 2;
    } else if ((state == 11 || state == 15 ||
        state == 12 || state == 16
        || state == 17) && bytesDone == 0) {
      state = 1;
    }

    //updating error
    if (state == 1 || state == 2) {
      errorCode = null;
      pauseReason = null;
    }

    // Recoverable failures (no code, UNKNOWN or HTTP_EXCEPTION) are turned back into state 1 so
    // the dispatch below starts over.
    if (getState3() == 6 && (errorCode == null || errorCode == ErrorCode.UNKNOWN
        || errorCode == ErrorCode.HTTP_EXCEPTION)) {
      state = 1;
    }

    if (getState3() == 7) {
      notifyUpdate(this);
      // A paused task that has reached state 7 deletes its local source file.
      if (paused && file instanceof LocalFileSource) {
        deleteFile(((LocalFileSource) file).getPath());
      }
      return;
    }

    try {
      if (getState3() == 1 || getState3() == 3) {
        // Until the file is loaded, the folder is resolved first. After the first subscription,
        // any previous pollingTimer is disposed before resubscribing, so only the newest
        // resolution delivers to resultConsumer.
        if (!fileLoaded) {
          if (!scheduled) {
            pollingTimer = scheduler.resolveFolder(getServiceObject(), sourcePath).subscribeOn(Schedulers.io())
                .subscribe(resultConsumer);
            scheduled = true;
          } else {
            if (pollingTimer != null) {
              pollingTimer.dispose();
            }
            pollingTimer = scheduler.resolveFolder(getServiceObject(), sourcePath).subscribeOn(Schedulers.io())
                .subscribe(resultConsumer);
          }
        } else {
          ((DropBoxCloudService) client)
              .startUploadSession(getFile().openStream(), progressConsumer)
              .subscribeOn(Schedulers.io())
              .doOnSubscribe(preparedConsumer)
              .retryWhen(retryPolicy)
              .subscribe(sessionObserver);
        }
      } else if (getState3() == 2 || getState3() == 4) {
        ((DropBoxCloudService) client)
            .appendUploadSession(getFile().openStream(), getBytesSent(),
                (String) getUploadParams().get("session_id"), 10000000L, progressConsumer)
            .subscribeOn(Schedulers.io())
            .doOnSubscribe(startedConsumer)
            .retryWhen(retryPolicy)
            .subscribe(chunkObserver);
      } else if (getState3() == 8 || getState3() == 5) {
        // The finish call carries the session_id and the total offset in bytesSent, and its result
        // goes to entryObserver.
        getFile().getSize();
        ((DropBoxCloudService) client)
            .finishUploadSession(getFile().openStream(),
                getBytesSent(), (String) getUploadParams().get("session_id"), getServiceObject(),
                getParentId(), 0L, progressConsumer)
            .subscribeOn(Schedulers.io())
            .doOnSubscribe(startedConsumer)
            .retryWhen(retryPolicy)
            .subscribe(entryObserver);
      }
      notifyUpdate(this);
    } catch (Exception e) {
      // Failures while building a call, such as openStream throwing, only notify here. The next
      // advanceState maps state 6 with UNKNOWN back to state 1.
      errorCode = ErrorCode.UNKNOWN;
      setState(6);
      notifyUpdate(this);
    }
  }

  @Override
  public String getUserName() {
    return "DropBox";
  }

  @Override
  public void start2() {
    // On an exception, state 6 with UNKNOWN is set and advanceState is re-entered, which converts
    // it to state 1 and starts again.
    try {
      advanceState();
    } catch (Exception e) {
      e.printStackTrace();
      errorCode = ErrorCode.UNKNOWN;
      setState(6);
      advanceState();
    }
  }
}
