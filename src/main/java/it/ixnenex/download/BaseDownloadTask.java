/*
 * Holds the shared fields and RxJava event streams for download tasks. Each notify method pushes
 * the task onto one BehaviorSubject and its item onto a companion one. Subscribers obtained
 * through observeProgress, getChildren and getRelatedItems therefore receive the latest event as
 * soon as they subscribe. updateProgress feeds the current byte count into an optional SpeedMeter
 * before emitting.
 */
package it.ixnenex.download;

import io.reactivex.Observable;

import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceUserInfoModel;
import it.ixnenex.downloader.m.SpeedMeter;
import it.ixnenex.core.TransferItem;
import it.ixnenex.core.TransferTask;

public abstract class BaseDownloadTask<I extends TransferItem> implements TransferTask<I>, TransferItem {
    protected Boolean resumable;

    protected String url;

    protected Boolean allowed;

    protected long length;

    public void setLength(long length) {
        this.length = length;
    }

    /**
     * A BehaviorSubject replays its most recent value to each new subscriber, so an observer that
     * subscribes late still receives the last task or item emitted.
     */
    protected final io.reactivex.subjects.BehaviorSubject<TransferTask> updates = io.reactivex.subjects.BehaviorSubject.create();
    protected final io.reactivex.subjects.BehaviorSubject<TransferTask> completions = io.reactivex.subjects.BehaviorSubject.create();

    protected final io.reactivex.subjects.BehaviorSubject<TransferItem> updateStates = io.reactivex.subjects.BehaviorSubject.create();
    protected final io.reactivex.subjects.BehaviorSubject<TransferItem> completionStates = io.reactivex.subjects.BehaviorSubject.create();

    /**
     * The task and its item go to separate streams, so observers can subscribe to whichever one
     * they need.
     */
    protected void notifyCompletion(TransferTask task) {
        completions.onNext(task);
        completionStates.onNext(task.getItem());
    }

    protected void notifyUpdate(TransferTask task) {
        updates.onNext(task);
        updateStates.onNext(task.getItem());
    }

    public void onUserInfo(CloudServiceUserInfoModel response) {
    }

    protected transient SpeedMeter writer;

    @Override
    public void updateProgress() {
        // writer is only created when a subclass assigns it, such as DownloadTask.onConnected.
        // Until then the speed step is skipped, but the completion event is still sent.
        if (writer != null) {
            // A failure while setting the byte count is swallowed, so updateSpeed still runs on
            // the previous value.
            try {
                writer.setCurrentBytes(bytesDone);
            } catch (Exception e) {
                // ignored
            }
            writer.updateSpeed();
        }
        notifyCompletion(this);
    }

    protected int state;
    protected long bytesDone;

    @Override
    public Observable observeProgress() {
        return updates;
    }

    @Override
    public Observable getChildren() {
        return updateStates;
    }

    @Override
    public Observable getRelatedItems() {
        return completionStates;
    }

    @Override
    public long getLastModified() {
        return length;
    }

}
