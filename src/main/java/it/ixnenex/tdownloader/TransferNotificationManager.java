/*
 * Tracks uploads and downloads from three item streams, mirrors their counts in status-bar
 * notifications and keeps a foreground service alive while transfers run. Each stream's consumer
 * passes items to handleUpdate together with its own uuid map. Under a shared lock, handleUpdate
 * moves items in and out of that map and adjusts the in-progress, success and error counters. It
 * starts the foreground service when the first transfer begins and sends it a stop action when the
 * counts reach zero. The progress, success and error notifications are rebuilt from the counters
 * each time, and a registered receiver zeroes the success or error totals when their notification
 * is dismissed.
 */
package it.ixnenex.tdownloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.orhanobut.logger.Logger;

import io.reactivex.functions.Consumer;

import it.ixnenex.amerigo.R;
import it.ixnenex.download.DownloadTask;
import it.ixnenex.download.UploadTask;
import it.ixnenex.tdownloader.download.DownloadManager;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.services.BaseBroadcastReceiver;
import it.ixnenex.tdownloader.services.ServiceForeGroundHolderTransferOperation;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.core.TransferItem;

import java.util.HashMap;
import java.util.Locale;

public class TransferNotificationManager {

    /**
     * Static, so every instance of this class shares it. It guards the maps and counters, which
     * are touched from computation-scheduler threads and from the broadcast receiver.
     */
    private static final Object LOCK = new Object();

    private final Context context;
    private final BroadcastReceiver resetReceiver;
    private final NotificationManager notificationManager;

    private CloudAccountManager accountManager;

    private Consumer<TransferItem> downloadUpdates;
    private Consumer<TransferItem> uploadUpdates;
    private Consumer<TransferItem> browserUpdates;

    /**
     * Per-stream maps from uuid to item. An item enters on an active state and leaves on any
     * ending state, so a repeated active update for the same uuid is counted once, and an end for
     * an unknown uuid is ignored.
     */
    private HashMap<String, TransferItem> browserTasks;
    private HashMap<String, TransferItem> downloadTasks;
    private HashMap<String, TransferItem> uploadTasks;

    /**
     * The active counts drive the service lifecycle and the progress notification. The success and
     * error totals accumulate until they are reset by broadcast or by resetCounters.
     */
    private int uploadsInProgress = 0;
    private int downloadsInProgress = 0;
    private int uploadErrors = 0;
    private int downloadErrors = 0;
    private int uploadSuccesses = 0;
    private int downloadSuccesses = 0;

    /**
     * downloadManager is used only to subscribe its item stream to the browser-task consumer.
     */
    public TransferNotificationManager(Context context, DownloadManager downloadManager) {
        this.context = context;
        this.accountManager = CloudAccountManager.getInstance(this.context);
        this.browserTasks = new HashMap<>();
        this.downloadTasks = new HashMap<>();
        this.uploadTasks = new HashMap<>();
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Four channels are created, all low importance with vibration off. The platform allows
        // re-creating an existing channel id, which only updates its name. Every notification in
        // this class posts to the transfers channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("notification_channel_transfers", context.getString(R.string.channel_push_state_transfer), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLightColor(0xffff0000);
            notificationChannel.enableVibration(false);
            // Public lockscreen visibility lets the full content show on the lock screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            }
            if (this.notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("notification_channel_progress", context.getString(R.string.channel_push_state_progress), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLightColor(0xffff0000);
            notificationChannel.enableVibration(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            }
            if (this.notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("notification_channel_playlist", context.getString(R.string.channel_push_playlist), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLightColor(0xffff0000);
            notificationChannel.enableVibration(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            }
            if (this.notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This channel reuses the name string of the progress channel.
            NotificationChannel notificationChannel = new NotificationChannel("notification_migration_storage", context.getString(R.string.channel_push_state_progress), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLightColor(0xffff0000);
            notificationChannel.enableVibration(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            }
            if (this.notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // The consumers must exist before the subscribe calls below, which read these fields.
        this.initUpdateConsumers();

        // Drive-manager items feed downloadTasks and OAuth-manager items feed uploadTasks.
        // Subscription work runs on the io scheduler, while items are handled on the computation
        // scheduler.
        this.accountManager.getDriveManager().getItemStream().observeOn(SchedulerProvider.getInstance().computationScheduler()).subscribeOn(SchedulerProvider.getInstance().ioScheduler()).subscribe(this.downloadUpdates);
        this.accountManager.getOauthManager().getItemStream().observeOn(SchedulerProvider.getInstance().computationScheduler()).subscribeOn(SchedulerProvider.getInstance().ioScheduler()).subscribe(this.uploadUpdates);

        downloadManager.getItemStream().observeOn(SchedulerProvider.getInstance().computationScheduler()).subscribeOn(SchedulerProvider.getInstance().ioScheduler()).subscribe(this.browserUpdates);

        // Dismissing the success or error notification fires the reset broadcast set as its delete
        // intent. That zeroes the matching pair of totals, so the next notification counts from
        // one.
        resetReceiver = new BaseBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d("broadcast received : " + intent.getAction());
                String action = intent.getAction();
                // The third registered action, show_transfer_tasks, matches neither branch and
                // changes nothing.
                if (action.equalsIgnoreCase("it.ixnenex.intent.reset_success")) {
                    synchronized (LOCK) {
                        uploadSuccesses = 0;
                        downloadSuccesses = 0;
                    }
                } else if (action.equalsIgnoreCase("it.ixnenex.intent.reset_error")) {
                    synchronized (LOCK) {
                        downloadErrors = 0;
                        uploadErrors = 0;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("it.ixnenex.intent.reset_success");
        filter.addAction("it.ixnenex.intent.reset_error");
        filter.addAction("id.ixnenex.show_transfer_tasks");
        context.registerReceiver(resetReceiver, filter);
    }

    /**
     * Each state belongs to at most one group, and items whose state is in none of them are
     * ignored. The tasks map decides whether an item is new or known, so a change is counted once
     * per uuid. An item that is neither a download nor an upload is still added to and removed
     * from the map, but changes no counter.
     */
    private void handleUpdate(TransferItem item, HashMap<String, TransferItem> tasks) {
        synchronized (LOCK) {
            // Saved so the completion branch can decide whether to stop the service using the
            // download count as it was before this item was handled.
            int downloadsInProgressPreUpdate = this.downloadsInProgress;
            // transfer became active: track it
            if (item.getState() == 1001 || item.getState() == 1003
                    || item.getState() == 1013 || item.getState() == 1007
                    || item.getState() == 1009) {
                if (tasks.get(item.getUuid()) == null) {
                    tasks.put(item.getUuid(), item);

                    // A DownloadTask from either package counts as a download.
                    if (item instanceof it.ixnenex.tdownloader.download.DownloadTask || item instanceof DownloadTask) {
                        this.downloadsInProgress++;
                        Logger.d("download in progress : " + downloadsInProgress);
                    } else if (item instanceof UploadTask) {
                        this.uploadsInProgress++;
                        Logger.d("upload in progress : " + uploadsInProgress);
                    }

                    // A sum of exactly 1 means this is the first transfer after none was active,
                    // so the service is started once. For example, with both counts at 0 a
                    // download arrives, the sum becomes 1 and the service starts; a second
                    // download makes the sum 2 and skips this step.
                    if ((this.downloadsInProgress + this.uploadsInProgress) == 1) {
                        Logger.d("start service : " + downloadsInProgress + uploadsInProgress);
                        // From Android O on, a service started this way must call startForeground
                        // soon after it starts.
                        ContextCompat.startForegroundService(this.context, new Intent(this.context, ServiceForeGroundHolderTransferOperation.class));
                    }

                    this.showProgressNotification();
                }
            // transfer no longer active, neither completed nor failed
            } else if (item.getState() == 1010 || item.getState() == 1008
                    || item.getState() == 1002 || item.getState() == 1004) {
                if (tasks.get(item.getUuid()) != null) {
                    tasks.remove(item.getUuid());
                    // Downloads take the else branch; anything that is not a DownloadTask lowers
                    // the upload count only when it is an UploadTask.
                    if (!(item instanceof it.ixnenex.tdownloader.download.DownloadTask) && !(item instanceof DownloadTask)) {
                        if (item instanceof UploadTask) {
                            this.uploadsInProgress--;
                            Logger.d("upload in progress : " + uploadsInProgress);
                        }
                    } else {
                        this.downloadsInProgress--;
                        Logger.d("download in progress : " + downloadsInProgress);
                    }
                    // The stop request is sent through startForegroundService with a stop action,
                    // so the service receives it as a start command. This branch does not refresh
                    // any notification, so the progress notification keeps its previous counts.
                    if (downloadsInProgress == 0 && uploadsInProgress == 0) {
                        Intent intent = new Intent(this.context, ServiceForeGroundHolderTransferOperation.class).setAction("stop_service");
                        ContextCompat.startForegroundService(this.context, intent);
                    }
                }
            // transfer completed
            } else if (item.getState() == 1005) {
                if (tasks.get(item.getUuid()) != null) {
                    tasks.remove(item.getUuid());
                    if (item instanceof UploadTask) {
                        this.uploadSuccesses++;
                        this.uploadsInProgress--;
                        Logger.d("upload in progress : " + uploadsInProgress);
                        Logger.d("upload success : " + uploadSuccesses);
                    }

                    this.showSuccessNotification();
                    this.showProgressNotification();

                    // Example: one download was counted before this update and the last upload has
                    // just finished. The saved download count is 1, so no stop is sent.
                    if (downloadsInProgressPreUpdate == 0 && uploadsInProgress == 0) {
                        Intent intent = new Intent(this.context, ServiceForeGroundHolderTransferOperation.class).setAction("stop_service");
                        ContextCompat.startForegroundService(this.context, intent);
                    }
                }
            // transfer failed
            } else if (item.getState() == 1006) {
                if (tasks.get(item.getUuid()) != null) {
                    tasks.remove(item.getUuid());

                    if (item instanceof it.ixnenex.tdownloader.download.DownloadTask || item instanceof DownloadTask) {
                        this.downloadErrors++;
                        this.downloadsInProgress--;
                        Logger.d("download in progress : " + downloadsInProgress);
                        Logger.d("download error : " + downloadErrors);
                    } else if (item instanceof UploadTask) {
                        this.uploadErrors++;
                        this.uploadsInProgress--;
                        Logger.d("upload in progress : " + uploadsInProgress);
                        Logger.d("upload error : " + uploadErrors);
                    }

                    this.showErrorNotification();
                    this.showProgressNotification();

                    if (downloadsInProgress == 0 && uploadsInProgress == 0) {
                        Intent intent = new Intent(this.context, ServiceForeGroundHolderTransferOperation.class).setAction("stop_service");
                        ContextCompat.startForegroundService(this.context, intent);
                    }
                }
            }
        }
    }

    /**
     * Each consumer takes LOCK and then calls handleUpdate, which takes it again. Java monitors
     * are reentrant, so the nested lock does not block.
     */
    private void initUpdateConsumers() {
        this.browserUpdates = it -> {
            synchronized (LOCK) {
                Logger.d("consumed browser update : " + it.getState());
                handleUpdate(it, this.browserTasks);
            }
        };

        this.uploadUpdates = it -> {
            synchronized (LOCK) {
                Logger.d("consumed updload update : " + it.getState());
                handleUpdate(it, this.uploadTasks);
            }
        };

        this.downloadUpdates = it -> {
            synchronized (LOCK) {
                Logger.d("consumed download update : " + it.getState());
                handleUpdate(it, this.downloadTasks);
            }
        };
    }

    /**
     * Posted under id 5002 and replaced on each failure. The reset broadcast and the open-tasks
     * activity both use request code 5002. FLAG_CANCEL_CURRENT replaces any earlier
     * PendingIntent that has the same request code and intent.
     */
    private void showErrorNotification() {
        Logger.d("update error notification");

        Intent resetIntent = new Intent("it.ixnenex.intent.reset_error");
        resetIntent.setAction("it.ixnenex.intent.reset_error");
        PendingIntent errorResetPendingIntent = PendingIntent.getBroadcast(context, 5002, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent showTasksIntent = new Intent(this.context, MainRouterActivity.class);
        showTasksIntent.setAction("id.ixnenex.show_transfer_tasks");
        PendingIntent showTasksPendingIntent = PendingIntent.getActivity(this.context, 5002, showTasksIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_transfers");
        int iconNotification = R.drawable.ic_push_notification;

        notificationBuilder.setSmallIcon(iconNotification);
        notificationBuilder.setColor(this.context.getResources().getColor(R.color.icon_background_color));
        // The content text appends the combined error total to the operations label. For example,
        // 2 download failures and 1 upload failure show the label followed by 3.
        notificationBuilder.setContentText(this.context.getString(R.string.operations) + (downloadErrors + uploadErrors));
        notificationBuilder.setPriority(2);
        notificationBuilder.setAutoCancel(true);

        // Devices that report this manufacturer and run below Android M get a plain title instead
        // of the inbox style.
        if (Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei") && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            notificationBuilder.setContentTitle(this.context.getString(R.string.transfers_not_completed));

        } else {

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(this.context.getString(R.string.transfers_not_completed));

            if (downloadErrors > 0) {
                inboxStyle.addLine(this.context.getString(R.string.downloads) + downloadErrors);
            }

            if (uploadErrors > 0) {
                inboxStyle.addLine(this.context.getString(R.string.uploads) + uploadErrors);
            }

            notificationBuilder.setStyle(inboxStyle);
        }
        notificationBuilder.setDeleteIntent(errorResetPendingIntent);
        notificationBuilder.setContentIntent(showTasksPendingIntent);

        Notification notification = notificationBuilder.build();
        this.notificationManager.notify(5002, notification);
    }

    /**
     * Rebuilds the ongoing notification under id 5001 from the current counts; notify with the
     * same id replaces it in place. The icon is upload when only uploads run, download when only
     * downloads run, and the generic icon otherwise, including when both counts are zero. Its
     * request code 5001 keeps its PendingIntent separate from the 5002 and 5003 ones.
     */
    private void showProgressNotification() {
        Intent notifIntent = new Intent(this.context, MainRouterActivity.class);
        notifIntent.setAction("id.ixnenex.show_transfer_tasks");
        PendingIntent notifPendingIntent = PendingIntent.getActivity(this.context, 5001, notifIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        int iconNotification;
        if (this.uploadsInProgress > 0 && this.downloadsInProgress == 0) {
            iconNotification = R.drawable.ic_upload_notification;
        } else if (this.uploadsInProgress == 0 && this.downloadsInProgress > 0) {
            iconNotification = R.drawable.ic_download_notification;
        } else {
            iconNotification = R.drawable.ic_push_notification;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.context, "notification_channel_transfers");

        notificationBuilder.setSmallIcon(iconNotification);
        notificationBuilder.setBadgeIconType(2);
        notificationBuilder.setContentTitle(this.context.getString(R.string.transfers_in_progress));
        notificationBuilder.setContentText(this.context.getString(R.string.operations_in_progress) + (this.downloadsInProgress + this.uploadsInProgress));
        notificationBuilder.setPriority(2);
        // Ongoing, so the user cannot swipe it away.
        notificationBuilder.setOngoing(true);

        if (Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei") && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            notificationBuilder.setContentTitle(this.context.getString(R.string.operations) + (this.downloadsInProgress + this.uploadsInProgress));

        } else {

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(this.context.getString(R.string.operations) + (this.downloadsInProgress + this.uploadsInProgress));

            if (this.downloadsInProgress > 0) {
                inboxStyle.addLine(this.context.getString(R.string.downloads) + this.downloadsInProgress);
            }

            if (this.uploadsInProgress > 0) {
                inboxStyle.addLine(this.context.getString(R.string.uploads) + this.uploadsInProgress);
            }

            notificationBuilder.setStyle(inboxStyle);
        }
        notificationBuilder.setContentIntent(notifPendingIntent);

        Notification notification = notificationBuilder.build();
        this.notificationManager.notify(5001, notification);
    }

    /**
     * Works like the error notification, using id and request code 5003 and the success totals.
     * Its delete intent sends the reset_success broadcast.
     */
    private void showSuccessNotification() {
        Logger.d("update success notification");

        Intent resetIntent = new Intent("it.ixnenex.intent.reset_success");
        resetIntent.setAction("it.ixnenex.intent.reset_success");
        PendingIntent errorResetPendingIntent = PendingIntent.getBroadcast(context, 5003, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent showTasksIntent = new Intent(this.context, MainRouterActivity.class);
        showTasksIntent.setAction("id.ixnenex.show_transfer_tasks");
        PendingIntent showTasksPendingIntent = PendingIntent.getActivity(this.context, 5003, showTasksIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_transfers");
        int iconNotification = R.drawable.ic_push_notification;

        notificationBuilder.setSmallIcon(iconNotification);
        notificationBuilder.setColor(this.context.getResources().getColor(R.color.icon_background_color));
        notificationBuilder.setContentTitle(this.context.getString(R.string.transfers_success));
        // The content text appends the combined success total, downloads plus uploads.
        notificationBuilder.setContentText(this.context.getString(R.string.operations_completed) + (downloadSuccesses + uploadSuccesses));
        notificationBuilder.setPriority(2);
        notificationBuilder.setAutoCancel(true);

        if (Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei") && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            notificationBuilder.setContentTitle(this.context.getString(R.string.operations_completed));

        } else {

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(this.context.getString(R.string.operations_completed));

            if (downloadSuccesses > 0) {
                inboxStyle.addLine(this.context.getString(R.string.downloads) + downloadSuccesses);
            }

            if (uploadSuccesses > 0) {
                inboxStyle.addLine(this.context.getString(R.string.uploads) + uploadSuccesses);
            }

            notificationBuilder.setStyle(inboxStyle);
        }
        notificationBuilder.setDeleteIntent(errorResetPendingIntent);
        notificationBuilder.setContentIntent(showTasksPendingIntent);

        Notification notification = notificationBuilder.build();
        this.notificationManager.notify(5003, notification);
    }

    /**
     * Records one finished download from outside the streams. It adds a success, lowers the
     * download count, refreshes both notifications, then sends the stop action if no transfer is
     * left. Counts below zero are clamped back to zero before stopping; for example, a download
     * count at 0 drops to -1 here and is reset to 0.
     */
    public void onOperationEnd() {
        synchronized (LOCK) {
            this.downloadSuccesses++;
            this.downloadsInProgress--;
            Logger.d("obfuscation operation end");
            Logger.d("operations: " + this.downloadsInProgress + " , " + this.uploadsInProgress);
            this.showSuccessNotification();
            this.showProgressNotification();
            if (this.downloadsInProgress <= 0 && this.uploadsInProgress <= 0) {
                if (this.downloadsInProgress < 0) {
                    this.downloadsInProgress = 0;
                }
                if (this.uploadsInProgress < 0) {
                    this.uploadsInProgress = 0;
                }
                Intent intent = new Intent(this.context, ServiceForeGroundHolderTransferOperation.class).setAction("stop_service");
                ContextCompat.startForegroundService(this.context, intent);
            }
        }
    }

    /**
     * Zeroes only the error totals, like the reset_error broadcast; the success totals and active
     * counts stay as they are.
     */
    public void resetCounters() {
        synchronized (LOCK) {
            this.downloadErrors = 0;
            this.uploadErrors = 0;
        }
    }
}
