/*
 * Runs a storage migration as a foreground service and publishes its status to bound clients.
 * onCreate starts foreground and triggers the MigrationPresenter, which reports back through the
 * ProgressCallback methods. Each report is pushed into a BehaviorSubject that observeStatus
 * exposes, and progress also rewrites the foreground notification. Completion or error emits a
 * final event, then finishOperation leaves foreground and stops the service. A static instance,
 * set in onCreate and cleared in onDestroy, lets isRunning answer without binding.
 */
package it.ixnenex.tdownloader.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.orhanobut.logger.Logger;

import it.ixnenex.CrashReporter;
import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.migrationdatastorage.MigrationDataStorageActivity;
import it.ixnenex.tdownloader.migrationdatastorage.MigrationPresenter;
import it.ixnenex.tdownloader.migrationdatastorage.ProgressCallback;
import it.ixnenex.tdownloader.migrationdatastorage.StateCallback;
import it.ixnenex.tdownloader.download2.SchedulerProvider;

public class MigrationStorageService extends Service implements ProgressCallback {
    private IBinder binder = new MigrationServiceBinder(this);
    /**
     * BehaviorSubject replays the latest event to each new subscriber, so a client that binds
     * mid-migration sees the current status at once.
     */
    private io.reactivex.subjects.BehaviorSubject<MigrationEvent> statusSubject =  io.reactivex.subjects.BehaviorSubject.create();
    private boolean started;
    private StateCallback operation = new MigrationPresenter(this);
    private int progress = 0;

    /**
     * Static, so isRunning reflects a live instance anywhere in the process.
     */
    private static  MigrationStorageService instance;

    public static boolean isRunning(){
        return instance != null;
    }

    private Notification buildNotification(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification_migration_storage");

        Intent intentMigration = new Intent(this, MigrationDataStorageActivity.class);
        // FLAG_CANCEL_CURRENT replaces any existing pending intent with request code 11000;
        // tapping the notification opens the migration screen.
        PendingIntent pendingIntentMigration = PendingIntent.getActivity(this, 11000, intentMigration, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setOngoing(true);
        builder.setContentTitle("Migration started");
        builder.setContentIntent(pendingIntentMigration);
        builder.setSmallIcon(R.drawable.ic_push_notification);
        builder.setColor(getResources().getColor(R.color.icon_background_color));
        builder.setTicker("Migration started");
        return builder.build();
    }

    private void showForegroundNotification() {
        startForeground(11001, buildNotification());
    }

    /**
     * Shared end path for success and error: calls the presenter's onFailure, removes the
     * notification with foreground status and stops the service.
     */
    private void finishOperation(){
        operation.onFailure();
        stopForeground(true);
        stopSelf();
    }

    private void updateProgressNotification(int percentage){
        try{
            Logger.d("MigrationStorageService", "update notiication with progress: "+ percentage);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification_migration_storage");

            builder.setOngoing(true);
            builder.setContentTitle("Migration data in progress: " + percentage + "%");
            builder.setSmallIcon(R.drawable.ic_push_notification);
            builder.setColor(getResources().getColor(R.color.icon_background_color));
            builder.setTicker("Migration data in progress:" +percentage + "%");
            // Reuses id 11001, the foreground notification's id, so each update replaces it in
            // place; for example, progress 40 shows "Migration data in progress: 40%".
            notificationManager.notify(11001, builder.build());
        }catch (Exception e){
            CrashReporter.log("error update notify user during migration data");
            CrashReporter.logException(e);
        }
    }

    @Override
    public void onError() {
        Log.d("MigrationStorageService", "error operation");
        // The error event is emitted before finishOperation, so subscribers get it before the
        // service stops.
        statusSubject.onNext(new MigrationEvent(MigrationStatus.COMPLETED_ERROR));
        finishOperation();
    }

    @Override
    public void onStarted() {
        Log.d("MigrationStorageService", "start operation");
        statusSubject.onNext(new MigrationEvent(MigrationStatus.STARTED));
    }

    @Override
    public void onProgress(final int progress) {
        // Progress already comes on the main thread (the presenter posts it there), so the field,
        // the notification and the subject are updated at once, before the completion arrives.
        io.reactivex.Completable.fromAction(() -> {
            Log.d("MigrationStorageService", "progress percentage: "+ progress);
            this.progress = progress;
            updateProgressNotification(progress);
            statusSubject.onNext(new MigrationEvent(MigrationStatus.INPROGRESS, progress));
        }).subscribe();
    }

    @Override
    public void onCompleted() {
        Log.d("MigrationStorageService", "success operation");
        statusSubject.onNext(new MigrationEvent(MigrationStatus.COMPLETED_OK));
        finishOperation();
    }

    public enum MigrationStatus{
        IDLE,
        STARTED,
        INPROGRESS,
        COMPLETED_OK,
        COMPLETED_ERROR
    }

    public class MigrationEvent{
        public MigrationStatus status;
        public Integer progressValue;

        public MigrationEvent(MigrationStatus status) {
            this.status = status;
            // Events without progress carry 0.
            this.progressValue = 0;
        }

        public MigrationEvent(MigrationStatus status, Integer progressValue) {
            this.status = status;
            this.progressValue = progressValue;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    public class MigrationServiceBinder extends Binder{
        private MigrationStorageService service;

        public MigrationServiceBinder(MigrationStorageService service) {
            this.service = service;
        }

        public MigrationStorageService getService(){
            return service;
        }
    }

    public io.reactivex.Observable<MigrationEvent> observeStatus(){
        return statusSubject;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.instance = this;
        Log.d("MigrationStorageService", "onCreate called");
        if(started){
            showForegroundNotification();
            finishOperation();
        }else {
            // Sets started, enters foreground, then calls operation.onSuccess to begin the
            // presenter's work.
            started = true;
            showForegroundNotification();
            operation.onSuccess();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MigrationStorageService","onstartCommand");
        // Returns the base Service start mode; the start intent carries nothing used here.
        return super.onStartCommand(intent, flags, startId);
    }
}
