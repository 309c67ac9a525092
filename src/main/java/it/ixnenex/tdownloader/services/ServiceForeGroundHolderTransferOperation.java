/*
 * Holds a foreground notification while transfers run, so the app keeps working in the background.
 * Every start command enters foreground again with notification 5001. A "stop_service" command
 * schedules the stop two seconds later. Any other command cancels that pending stop, so a new
 * transfer arriving within the window keeps the service alive.
 */
package it.ixnenex.tdownloader.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.orhanobut.logger.Logger;

import io.reactivex.disposables.Disposable;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.download2.SchedulerProvider;

import java.util.concurrent.TimeUnit;

/**
  Keeps the application in the foreground while a transfer operation is running.
 */
public class ServiceForeGroundHolderTransferOperation extends Service {
    private Disposable disposable;

    private Notification buildNotification(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification_channel_progress");
        Intent intent = new Intent(this, MainRouterActivity.class);
        intent.setAction("id.ixnenex.show_transfer_tasks");

        // Request code 5001 with FLAG_CANCEL_CURRENT; tapping opens MainRouterActivity with the
        // show-transfer-tasks action.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 5001, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setOngoing(true);
        builder.setContentTitle(getString(R.string.transfer_in_progress));
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_push_notification);
        builder.setColor(getResources().getColor(R.color.icon_background_color));
        builder.setTicker(getString(R.string.transfer_started));
        return builder.build();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }
    @Override
    public void onCreate(){
        Logger.d("create service transfers");
        startForeground(5001, buildNotification());
    }
    @Override
    public void onDestroy() {
        Logger.d("stop service");
    }

    @SuppressLint("CheckResult")
    private void scheduleStop() {
        // Disposing the old timer first leaves at most one pending stop.
        if(disposable != null && !disposable.isDisposed()){
            disposable.dispose();
        }
        disposable = io.reactivex.Completable.timer(2, TimeUnit.SECONDS, SchedulerProvider.getInstance().mainThreadScheduler()).subscribe(this::stopTransferService);
    }

    private void stopTransferService() {
        stopForeground(true);
        this.stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        Logger.d("startcommand service transfers");
        // Calling startForeground on every command meets the foreground requirement of each
        // startForegroundService call.
        startForeground(5001, buildNotification());
        Logger.d("start service transfers");
        if(intent != null && intent.getAction() !=null && intent.getAction().equalsIgnoreCase("stop_service")) {
            scheduleStop();
            Logger.d("stop service transfers");
            return START_NOT_STICKY;
        }
        if(disposable != null && !disposable.isDisposed()){
            disposable.dispose();
        }
        // START_NOT_STICKY: if killed, the service is not recreated until it is started again.
        return START_NOT_STICKY;
    }
}
