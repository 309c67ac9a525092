/*
 * Receives Firebase Cloud Messaging callbacks, logs each incoming message's data values and leaves
 * all other handling to the base service.
 */
package it.ixnenex.tdownloader.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import com.orhanobut.logger.Logger;

import java.util.Arrays;

public class TotalFireBaseMessaggingService extends FirebaseMessagingService {

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A failure while logging is caught, so the base onMessageReceived still runs.
        try{
            Logger.d("new message: "+ Arrays.toString(message.getData().values().toArray()));
        }catch (Exception e){
            Logger.e("error in message parse: "+e);
        }
        super.onMessageReceived(message);
    }

    @Override
    public void onNewToken(String value) {
        super.onNewToken(value);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
    }
}
