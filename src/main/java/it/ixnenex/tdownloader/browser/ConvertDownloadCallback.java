/*
 * Handles the three outcomes of a dialog shown before downloading an item. onConfirm only
 * dismisses the wait dialog. onCancel and onDismiss2 both start the download through the
 * controller and differ in the item's convert-to-audio-on-end flag: onCancel logs an audio-only
 * start and sets the flag to true, while onDismiss2 shows an error toast and sets it to false.
 */
package it.ixnenex.tdownloader.browser;

import es.dmoral.toasty.Toasty;

import it.ixnenex.amerigo.R;
import it.ixnenex.AnalyticsTracker;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.model.BrowserDownloadItem;

class ConvertDownloadCallback implements BaseController.ActionCallback {

    final BrowserDownloadItem item;
    final boolean convertToAudio;
    final BrowserViewController controller;

    ConvertDownloadCallback(BrowserViewController controller, BrowserDownloadItem item, boolean convertToAudio) {
        this.controller = controller;
        this.item = item;
        this.convertToAudio = convertToAudio;
    }

    @Override
    public void onConfirm() {
        controller.dismissWaitDialog();
    }

    @Override
    public void onCancel() {
        AnalyticsTracker.getInstance(controller.context).logDownloadOnlyAudioStarted();
        item.setConvertToAudioOnEndDownload(true);
        // convertToAudio is passed through unchanged on both download paths; only the item's own
        // flag differs.
        controller.downloadItem(item, convertToAudio);
    }

    @Override
    public void onDismiss2() {
        controller.dismissWaitDialog();
        Toasty.custom(controller.context, controller.context.getString(R.string.error_operation), null,
                controller.context.getResources().getColor(R.color.white), controller.context.getResources().getColor(R.color.browser_primary_dark), 0, false, true).show();
        item.setConvertToAudioOnEndDownload(false);
        controller.downloadItem(item, convertToAudio);
    }
}
