package it.ixnenex.tdownloader.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import e.f.a.f_2;

import java.util.Arrays;

public class TotalFireBaseMessaggingService extends FirebaseMessagingService {

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Reading the data payload is guarded, so a failure there does not skip the superclass
        // handling below.
        try{
            f_2.b("new message: "+ Arrays.toString(message.getData().values().toArray()));
        }catch (Exception e){
            f_2.d("error in message parse: "+e);
        }
        super.onMessageReceived(message);
    }

    @Override
    public void h(String value) {
        super.h(value);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
    }
}
