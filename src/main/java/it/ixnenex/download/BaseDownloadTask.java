package it.ixnenex.download;

import i.a.q;

import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceUserInfoModel;
import it.ixnenex.downloader.m.SpeedMeter;
import it.ixnenex.core.TransferItem;
import it.ixnenex.core.TransferTask;

public abstract class BaseDownloadTask<I extends TransferItem> implements TransferTask<I> {
    protected Boolean resumable;

    protected String url;

    protected Boolean allowed;

    protected long length;

    public void setLength(long length) {
        this.length = length;
    }

    protected final i.a.n0.a<TransferTask> updates = i.a.n0.a.d();
    protected final i.a.n0.a<TransferTask> completions = i.a.n0.a.d();

    protected final i.a.n0.a<TransferItem> updateStates = i.a.n0.a.d();
    protected final i.a.n0.a<TransferItem> completionStates = i.a.n0.a.d();

    /**
     * Subscribers of the task stream see the task before subscribers of the item stream see its
     * item.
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
        // The meter is created only when a connection is reported. Until then only subscribers are
        // notified.
        if (writer != null) {
            // A failure while setting the byte count is ignored, so the speed is still
            // recalculated and subscribers are still notified.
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
    public q observeProgress() {
        return updates;
    }

    @Override
    public q getChildren() {
        return updateStates;
    }

    @Override
    public q getRelatedItems() {
        return completionStates;
    }

    @Override
    public long getLastModified() {
        return length;
    }

}
