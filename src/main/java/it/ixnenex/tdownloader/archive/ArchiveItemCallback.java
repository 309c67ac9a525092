/*
 * Handles the three outcomes of a controller prompt about one archive entry: confirming only shows
 * the list end, while cancelling or dismissing cancels the presenter's task with the analytics
 * tracker for the controller's context and then moves the entry's model. Dismissing also shows the
 * list end first.
 */
package it.ixnenex.tdownloader.archive;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.tdownloader.abstractclass.BaseController;

class ArchiveItemCallback implements BaseController.ActionCallback {
    final ArchiveRootFilesViewController controller;
    final ArchiveEntry item;

    ArchiveItemCallback(ArchiveRootFilesViewController controller, ArchiveEntry item) {
        this.controller = controller;
        this.item = item;
    }

    @Override
    public void onConfirm() {
        this.controller.showListEnd();
    }

    @Override
    public void onCancel() {
        this.controller.getPresenter().cancelTask(AnalyticsTracker.getInstance(this.controller.context4));
        // The cast is unchecked, so an entry that is not a FileArchiveItem throws
        // ClassCastException here.
        this.controller.getPresenter().moveArchive(((FileArchiveItem)this.item).getModel());
    }

    @Override
    public void onDismiss2() {
        this.controller.showListEnd();
        this.controller.getPresenter().cancelTask(AnalyticsTracker.getInstance(this.controller.context4));
        this.controller.getPresenter().moveArchive(((FileArchiveItem)this.item).getModel());
    }
}
