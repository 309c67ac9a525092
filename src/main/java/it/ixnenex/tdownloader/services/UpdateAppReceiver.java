/*
 * Clears every notification this app has posted whenever the broadcast this receiver is registered
 * for arrives.
 */
package it.ixnenex.tdownloader.services;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;

/**
 * Receiver for events after the update of the application.
 */
public class UpdateAppReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("RECEIVED UPDATE APP");
        final NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, and then nothing is cancelled.
        if (mNotifyMgr != null) {
            mNotifyMgr.cancelAll();
        }
    }
}
