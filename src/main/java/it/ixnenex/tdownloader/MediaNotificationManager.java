/*
 * Builds and keeps up the media notification for BackgroundAudioService, and turns taps on its
 * buttons into playback commands. The constructor takes a controller for the service's media
 * session and creates one broadcast PendingIntent per button action. startNotification reads the
 * current metadata and playback state, builds the notification, and then starts listening to
 * controller callbacks and to this receiver's own broadcasts. Each metadata or state change
 * rebuilds the notification under the same id. onReceive forwards button broadcasts to the
 * session's transport controls. stopNotification undoes the registrations, leaves the foreground
 * and stops the service.
 */
package it.ixnenex.tdownloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import it.ixnenex.AppLogger;

import it.ixnenex.amerigo.R;
import it.ixnenex.CrashReporter;
import it.ixnenex.tdownloader.services.BackgroundAudioService;

import java.util.Locale;

/**
 * Also acts as the BroadcastReceiver for its own notification buttons, so the same instance is
 * registered in startNotification and unregistered in stopNotification.
 */
public class MediaNotificationManager extends BroadcastReceiver {

    /**
     * Every notify, cancel and startForeground call uses this id, so each new notification
     * replaces the one before it, including the placeholders.
     */
    private static final int NOTIFICATION_ID = 412;

    private final BackgroundAudioService service;

    /**
     * Compared with the service's token in updateSessionToken to decide whether the controller
     * must be rebuilt.
     */
    private MediaSessionCompat.Token sessionToken;
    private MediaControllerCompat mediaController;
    /**
     * Null until the service gives a session token, and onReceive assumes it is set.
     */
    private MediaControllerCompat.TransportControls transportControls;

    /**
     * Last values read from the controller or delivered by the callbacks; createNotification reads
     * both and falls back to a placeholder while either is null.
     */
    private PlaybackStateCompat playbackState;
    private MediaMetadataCompat metadata;

    private final NotificationManager notificationManager;

    private final PendingIntent pauseIntent;
    private final PendingIntent playIntent;
    private final PendingIntent previousIntent;
    private final PendingIntent nextIntent;
    private final PendingIntent stopCastIntent;
    private final PendingIntent clearIntent;
    private final int notificationColor;

    /**
     * Set true only at the end of a successful startNotification and cleared first in
     * stopNotification; it controls callback registration and whether updatePlaybackState fills in
     * the real state.
     */
    private boolean started = false;

    public MediaNotificationManager(BackgroundAudioService service) throws RemoteException {
        this.service = service;
        updateSessionToken();

        notificationColor = service.getResources().getColor(R.color.playlist_primary);

        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        String pkg = service.getPackageName();
        // All six broadcasts share request code 100, but their actions differ, so the system keeps
        // them as separate PendingIntents. setPackage limits delivery to this app, and the actions
        // match the IntentFilter built in startNotification.
        pauseIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("com.tdownload.playback.pause").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        playIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("com.tdownload.playback.play").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        previousIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("com.tdownload.playback.prev").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        nextIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("com.tdownload.playback.next").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        stopCastIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("com.tdownload.playback.stop_cast").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        clearIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("com.tdownload.playback.clear_notification").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Cancel any notifications already shown.
        if (this.notificationManager != null) {
            this.notificationManager.cancelAll();
        }
    }

    /**
     * Adds exactly one action. It lands at index 0 when no previous or stop button came before it,
     * otherwise at index 1, and compactViewIndices relies on that.
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        AppLogger.log("state playback: " + playbackState);
        String label;
        int icon;
        PendingIntent intent;
        // The pause action is shown only when getState() equals STATE_PLAYING. Every other state,
        // including buffering, gets the play action.
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = this.service.getString(R.string.exo_controls_pause_description);
            icon = R.drawable.exo_controls_pause;
            intent = pauseIntent;
        } else {
            label = this.service.getString(R.string.exo_controls_play_description);
            icon = R.drawable.exo_controls_play;
            intent = playIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    /**
     * Counts the actions createNotification actually added so the compact view indexes only real
     * slots. Below API 21 the stop button always fills slot 0, which is why that case also adds
     * one. Example: on API 23 with both skip bits set, count is 3 and the result is [0,1,2]
     * (previous, play/pause, next); with only the next bit set it is [0,1] (play/pause, next).
     */
    private int[] compactViewIndices() {
        long actions = this.playbackState.getActions();
        int count = 1;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                || (actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            count++;
        }
        if ((actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            count++;
        }
        int[] indices = new int[count];
        for (int i = 0; i < count; i++) {
            indices[i] = i;
        }
        return indices;
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same identity, so the
     * playlist extra is the one current when the notification was last built.
     */
    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(this.service, MainRouterActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setAction("id.ixnenex.show_playlist");
        openUI.putExtra("extra_source_playlist", PlayerManager.getInstance(TDownloadedApplication.getInstance().getApplicationContext()).getSourcePlaylist());
        return PendingIntent.getActivity(this.service, 100, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Used as the delete intent: swiping the notification away starts the service with the
     * stop_cast action.
     */
    private PendingIntent createStopCastIntent() {
        Intent stopCast = new Intent(this.service, BackgroundAudioService.class);
        stopCast.setAction("id.ixnenex.stop_cast");
        return PendingIntent.getService(this.service, 100, stopCast,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Updates the media controller when the session token of the service changes,
     * either on the first run or after the media session has been destroyed.
     */
    private void updateSessionToken() throws RemoteException {
        AppLogger.log("UPDATE SESSION TOKEN");
        // The controller is rebuilt when the token goes from null to a value, or when a held token
        // differs from the fresh one, which may be null. Equal tokens leave everything as it is.
        MediaSessionCompat.Token freshToken = this.service.getSessionToken();
        if (this.sessionToken == null && freshToken != null ||
                this.sessionToken != null && !this.sessionToken.equals(freshToken)) {
            AppLogger.log("UPDATE SESSION TOKEN WITH NEW FRESH TOKEN");
            // The old controller's callback is removed before it is replaced, so a destroyed
            // session no longer drives the notification.
            if (this.mediaController != null) {
                this.mediaController.unregisterCallback(this.controllerCallback);
            }
            this.sessionToken = freshToken;
            if (this.sessionToken != null) {
                this.mediaController = new MediaControllerCompat(this.service, this.sessionToken);
                this.transportControls = this.mediaController.getTransportControls();
                // Before start, the callback is left unregistered because startNotification
                // registers it itself; after start, a replacement controller must take over the
                // live callback.
                if (this.started) {
                    this.mediaController.registerCallback(this.controllerCallback);
                }
            }
        } else {
            AppLogger.log("SESSION TOKEN IS NOT VALID AND CONTROLLERS ARE NOT CREATED");
        }
    }

    private Notification createNotification() {
        AppLogger.log("on create notification");

        // Without metadata or a state there is nothing to show, so a bare notification keeps the
        // service in the foreground. The null return tells callers to skip notify and
        // startForeground.
        if (this.metadata == null || this.playbackState == null) {
            NotificationCompat.Builder placeHolderBuilder = new NotificationCompat.Builder(this.service, "notification_channel_playlist");
            placeHolderBuilder.setSmallIcon(R.drawable.ic_push_notification);
            placeHolderBuilder.setColor(service.getApplicationContext().getResources().getColor(R.color.icon_background_color));
            this.service.startForeground(NOTIFICATION_ID, placeHolderBuilder.build());
            updatePlaybackState(placeHolderBuilder);
            return null;
        }

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this.service, "notification_channel_playlist");

        builder.setSmallIcon(R.drawable.ic_push_notification);
        builder.setColor(service.getApplicationContext().getResources().getColor(R.color.icon_background_color));

        // Public visibility lets the full notification, with its controls, appear on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        // On API 21 and above, slot 0 is "previous", and only when getActions() has the
        // ACTION_SKIP_TO_PREVIOUS bit. Below 21, slot 0 is a stop button wired to clearIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if ((this.playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
                builder.addAction(R.drawable.exo_controls_previous, this.service.getString(R.string.exo_controls_previous_description), this.previousIntent);
            }
        } else {
            builder.addAction(R.drawable.ic_cancel_white_24dp, this.service.getString(R.string.exo_controls_stop_description), this.clearIntent);
        }

        // Play/pause always sits between the optional previous/stop slot and the optional next
        // slot.
        addPlayPauseAction(builder);

        if ((this.playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.exo_controls_next, this.service.getString(R.string.exo_controls_next_description), this.nextIntent);
        }

        MediaDescriptionCompat description = this.metadata.getDescription();
        String fetchArtUrl = null;
        Bitmap art = null;
        // The bundled placeholder becomes the large icon only when the description has a getIconUri()
        // value. Otherwise the large icon stays null.
        if (description.getIconUri() != null) {
            String artUrl = description.getIconUri().toString();
            fetchArtUrl = artUrl;
            // A bundled placeholder is used as the large icon.
            art = BitmapFactory.decodeResource(this.service.getResources(), R.drawable.music_placeholder);
        }

        // Any exception while styling is logged and swallowed, so the notification is still built
        // with whatever fields were set before the failure.
        try {

            // On Huawei devices below API 23 no MediaStyle is applied, so the notification keeps
            // the default layout with the same actions, texts and intents.
            if (Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei") &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                builder.setColor(this.notificationColor);
                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setContentIntent(createContentIntent());
                builder.setDeleteIntent(createStopCastIntent());
                builder.setContentTitle(description.getTitle());
                builder.setContentText(description.getSubtitle());
                builder.setLargeIcon(art);
            } else {
                MediaStyle mediaStyle = new MediaStyle();
                mediaStyle.setShowActionsInCompactView(compactViewIndices());

                // The cancel button and its intent only take effect below API 21; the intent
                // delivers an ACTION_STOP media button event to the session through
                // MediaButtonReceiver.
                mediaStyle.setShowCancelButton(true);

                mediaStyle.setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this.service, PlaybackStateCompat.ACTION_STOP));

                // Linking the session token lets the system tie this notification to the media
                // session.
                mediaStyle.setMediaSession(this.sessionToken);
                builder.setStyle(mediaStyle);

                builder.setColor(this.notificationColor);
                builder.setSmallIcon(R.drawable.ic_notification);

                builder.setContentIntent(createContentIntent());

                builder.setDeleteIntent(createStopCastIntent());

                builder.setContentTitle(description.getTitle());
                builder.setContentText(description.getSubtitle());

                builder.setLargeIcon(art);
            }

            // Below API 21 this replaces the style set above with a fresh MediaStyle whose compact
            // view lists play/pause, next and the stop button, in that order.
            if (Build.VERSION.SDK_INT < 21) {
                MediaStyle mediaStyle = new MediaStyle();
                mediaStyle.setShowActionsInCompactView(1, 2, 0);
                builder.setStyle(mediaStyle);
            }

        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        if (this.mediaController != null && this.mediaController.getExtras() != null) {
            this.mediaController.getExtras().getString("com.example.android.uamp.CAST_NAME");
        }

        // Run after the actions and texts are set, so only the timestamp and ongoing flag depend
        // on the state read here.
        updatePlaybackState(builder);

        if (fetchArtUrl != null) {
            loadArtwork(fetchArtUrl, builder);
        }

        // Callers treat null as "nothing to post", so a build failure leaves the current
        // notification as it is.
        try {
            return builder.build();
        } catch (Exception e) {
            return null;
        }

    }

    private void updatePlaybackState(NotificationCompat.Builder builder) {
        AppLogger.log("updateNotificationPlaybackState");
        // During startNotification, started is still false when createNotification runs, so this
        // branch is taken there. It leaves when and ongoing unset on that first notification, and
        // startForeground then posts it.
        if (this.playbackState == null || !this.started) {
            showPlaceholderNotification();
            this.service.stopForeground(true);
            return;
        }
        if (this.playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && this.playbackState.getPosition() >= 0) {
            // For example, with getPosition() = 30000 the value passed is 30 seconds before now. A negative
            // getPosition() falls to the else branch with 0.
            builder.setWhen(System.currentTimeMillis() - this.playbackState.getPosition());
            builder.setShowWhen(true);
            builder.setUsesChronometer(true);
        } else {
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }
        boolean isPlaying = this.playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
        AppLogger.log("updateNotificationPlaybackState " + isPlaying);
        // Ongoing only while playing, so a paused notification can be swiped away, which fires the
        // stop_cast delete intent.
        builder.setOngoing(isPlaying);
    }

    // Artwork is not loaded; the placeholder icon stays.
    private void loadArtwork(String artUrl, NotificationCompat.Builder builder) {

    }

    /**
     * Registered only between startNotification and stopNotification, or while updateSessionToken
     * swaps controllers after start.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            MediaNotificationManager.this.metadata = metadata;
            Notification notification = createNotification();
            // A null result means a placeholder was posted instead, so nothing more is sent.
            if (notification != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            MediaNotificationManager.this.playbackState = state;
            AppLogger.log("Received new playback state " + state);
            // Any state except NONE and STOPPED keeps the notification. NONE or STOPPED ends the
            // whole session through stopNotification.
            if (state.getState() != PlaybackStateCompat.STATE_NONE && state.getState() != PlaybackStateCompat.STATE_STOPPED) {
                Notification notification = createNotification();
                if (notification != null) {
                    AppLogger.log("START FOREGROUND SERVICE AUDIO WITH NOTIFICATION CREATED");
                    notificationManager.notify(NOTIFICATION_ID, notification);
                    // Calling startForeground on every update brings the service back into the
                    // foreground after a pause dropped it.
                    service.startForeground(NOTIFICATION_ID, notification);
                }
                // On pause the service leaves the foreground, but false keeps the notification on
                // screen with its play button.
                if (state.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    AppLogger.log("STOP SERVICE FROM NEW STATE PLAYBACK PAUSED " + state);
                    MediaNotificationManager.this.service.stopForeground(false);
                }
            } else {
                AppLogger.log("STOP NOTIFICATION AND SERVICE FROM NEW STATE  PLAYBACK STOP OR NONE " + state);
                stopNotification();
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            AppLogger.log("SESSION DESTROYED");
            try {
                // Picks up the replacement token if the service already holds a new session; a
                // RemoteException here leaves the old controller in place.
                updateSessionToken();
            } catch (RemoteException e) {
                // ignored
            }
        }
    };

    /**
     * Posts under the shared id with empty texts and a single stop button wired to clearIntent,
     * replacing whatever notification was shown. Other methods use it to keep the service in the
     * foreground before a real notification exists or before it is removed.
     */
    public void showPlaceholderNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.service, "notification_channel_playlist");
        builder.setContentTitle("");
        builder.setContentText("");
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        // icon.
        builder.setSmallIcon(R.drawable.ic_notification);
        // stop action
        builder.addAction(R.drawable.ic_cancel_white_24dp, service.getString(R.string.exo_controls_stop_description), clearIntent);
        this.service.startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Needs mediaController, which exists only when the service had a session token at
     * construction or at a later token update. A second call while started does nothing.
     */
    public void startNotification() {
        AppLogger.log("start notification");
        if (!this.started) {
            showPlaceholderNotification();
            AppLogger.log("start notification not started");
            this.metadata = this.mediaController.getMetadata();
            this.playbackState = this.mediaController.getPlaybackState();

            Notification notification = createNotification();
            if (notification != null) {
                AppLogger.log("NOTIFICATION CREATED");
                // Callbacks and the receiver are registered only once a real notification exists,
                // so a failed start leaves nothing registered and started stays false.
                this.mediaController.registerCallback(this.controllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.tdownload.playback.next");
                filter.addAction("com.tdownload.playback.pause");
                filter.addAction("com.tdownload.playback.play");
                filter.addAction("com.tdownload.playback.prev");
                filter.addAction("com.tdownload.playback.clear_notification");
                filter.addAction("com.tdownload.playback.stop_cast");
                this.service.registerReceiver(this, filter);
                AppLogger.log("START FOREGROUND SERVICE AUDIO");
                this.service.startForeground(NOTIFICATION_ID, notification);
                // Set last, after registration, so stopNotification only undoes registrations that
                // were made.
                this.started = true;
            } else {
                this.mediaController.unregisterCallback(this.controllerCallback);
                AppLogger.log("NOTIFICATION NOT CREATED");
            }
        }
    }

    public void stopNotification() {
        AppLogger.log("stop notification");
        if (this.started) {
            // Cleared first so that updatePlaybackState, reached through the placeholder path, no
            // longer sees the session as active.
            this.started = false;
            this.mediaController.unregisterCallback(this.controllerCallback);

            try {
                // The IllegalArgumentException handler is aimed at unregisterReceiver, which
                // throws it when this receiver is not registered.
                notificationManager.cancel(NOTIFICATION_ID);
                this.service.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // ignore if the receiver is not registered.
            }

            // Both branches end the same way: the service calls startForeground with a
            // placeholder, then leaves the foreground with true, which removes that notification,
            // and then stops itself.
            showPlaceholderNotification();
            this.service.stopForeground(true);
            this.service.stopSelf();

            AppLogger.log("service stopped");
        } else {
            showPlaceholderNotification();
            this.service.stopForeground(true);
            this.service.stopSelf();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        AppLogger.log("on receive notification " + action);

        // Each case matches one of the broadcast actions built in the constructor. The play,
        // pause, next, previous and clear cases use transportControls, so they need a session
        // controller.
        switch (action) {
            case "com.tdownload.playback.pause":
                this.transportControls.pause();
                break;
            case "com.tdownload.playback.play":
                this.transportControls.play();
                break;
            case "com.tdownload.playback.next":
                this.transportControls.skipToNext();
                break;
            case "com.tdownload.playback.prev":
                this.transportControls.skipToPrevious();
                break;
            case "com.tdownload.playback.stop_cast":
                Intent intentStopCast = new Intent(context, BackgroundAudioService.class);
                intentStopCast.setAction("id.ixnenex.stop_cast");
                intentStopCast.putExtra("CMD_NAME", "CMD_STOP_CASTING");
                AppLogger.log("START FOREGROUND SERVICE AUDIO");
                // Sends the stop-cast command back to the audio service as a foreground-service
                // start, carrying both the action and a CMD_NAME extra.
                ContextCompat.startForegroundService(this.service, intentStopCast);
                break;
            case "com.tdownload.playback.clear_notification":
                AppLogger.log("clear notification");
                // The session is stopped before the notification is torn down. The cancel after
                // stopNotification also clears the notification when started was already false.
                this.transportControls.stop();
                stopNotification();
                notificationManager.cancel(NOTIFICATION_ID);
                break;
            default:
                // Unmatched actions are logged locally and to the crash reporter, and are
                // otherwise ignored.
                Log.w("MediaNotificationMng", "Unknown intent ignored. Action=" + action);
                CrashReporter.log("MediaNotificationManager , action: " + action);
        }
    }

}
