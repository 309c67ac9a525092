/*
 * Wraps the Cast framework in one shared object whose constructor fetches the shared CastContext
 * once. setupRouteButtons registers the listener built by createSessionListener and wires two
 * MediaRouteButtons. That listener stores the CastSession that play, pause, resume, seek and
 * loadMedia later read. buildMediaInfo turns a PlayableSource and URL into a MediaInfoHolder, and
 * loadMedia sends it to the receiver; progress and the natural end of playback then reach the
 * single CastEventListener. setEventListener and createSessionListener must run before sessions
 * start, because the session callbacks call the event listener without a null check.
 */
package it.ixnenex;

import android.content.Context;
import android.net.Uri;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import com.orhanobut.logger.Logger;

import it.ixnenex.tdownloader.model.PlayerPlayngStatistics;
import it.ixnenex.tdownloader.playlists.PlayableSource;
import it.ixnenex.tdownloader.download2.TransferUtils;

public class CastManager {

    private static CastManager instance;
    private Context appContext;
    private RemoteMediaClient.Callback mediaCallback;

    /**
     * A single listener instance is kept so that resume, loadMedia, stopProgressUpdates and the
     * finish handling can each remove exactly the object that was added. Each update is forwarded
     * to eventListener only when one has been set.
     */
    private RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long progress, long duration) {
            Logger.d("progress:  " + progress + " , duration:" + duration);
            if (eventListener != null)
                eventListener.onProgressUpdated(progress, duration);
        }
    };

    /**
     * Receives progress, natural end of media, and session start and end; the session callbacks
     * report start failures and failed resumes through onSessionEnded as well.
     */
    public interface CastEventListener{
        void onProgressUpdated(long progress, long duration);
        void onMediaFinished();
        void onSessionStarted();
        void onSessionEnded();
    }

    private CastEventListener eventListener;

    private SessionManagerListener<CastSession> sessionListener;

    /**
     * Set when a session starts or resumes, and by setupRouteButtons from the current session.
     * Losing a session clears remoteClient but leaves this field as it was.
     */
    private CastSession castSession;



    /**
     * Refreshed from castSession by queue updates, prepareLoad and pause, and set to null when a
     * session is lost; isSessionActive reports only whether it is non-null.
     */
    private RemoteMediaClient remoteClient;
    private CastContext castContext;

    /**
     * Uses the source id both as the Cast content type and for the video check, so it is expected
     * to hold a MIME type. The metadata type is a music track for either kind; only the two images
     * differ by kind.
     */
    public MediaInfoHolder buildMediaInfo(PlayableSource playable, String url, PlayerPlayngStatistics statistics){
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, playable.getTitle());
        if (TransferUtils.isVideoMime(playable.getSourceId())){

            movieMetadata.addImage(new WebImage(Uri.parse("http://config.media-app.example/chromecast/video.jpg")));
            movieMetadata.addImage(new WebImage(Uri.parse("http://config.media-app.example/chromecast/video_square.jpg")));
        }else{
            movieMetadata.addImage(new WebImage(Uri.parse("http://config.media-app.example/chromecast/music_square.jpg")));
            movieMetadata.addImage(new WebImage(Uri.parse("http://config.media-app.example/chromecast/music.jpg")));

        }

       // The stream duration is statistics.getDuration() times 1000, so a duration of 215 becomes
       // 215000 ms on the receiver.
       MediaInfo movieInfo = new MediaInfo.Builder(url).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).
                setContentType(playable.getSourceId()).
                setMetadata(movieMetadata).setStreamDuration(statistics.getDuration()*1000L).build();
       return new MediaInfoHolder(movieInfo);
    }

    public void endSession(){
        // Passing true asks the receiver application to stop as well, not only the local session.
        if (castContext != null)
            castContext.getSessionManager().endCurrentSession(true);

    }





    public boolean isSessionActive(){
        return (remoteClient!=null);
    }

    public boolean isCastConnected(){
        return (castContext != null) && (castSession != null) && castSession.isConnected();
    }

    /**
     * True only when the CastContext could not be obtained in the constructor, not when no device
     * is connected.
     */
    public boolean isDisconnected(){
        return castContext == null;
    }

    /**
     * Of all the callbacks, only onQueueStatusUpdated does any work; the others are required by
     * the abstract class and left empty.
     */
    private RemoteMediaClient.Callback createMediaCallback(){

        return new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {

            }

            @Override
            public void onMetadataUpdated() {

            }

            @Override
            public void onQueueStatusUpdated() {
                if (castSession == null)
                    return;

                // Re-reads the client from the session on every queue update, so the field follows
                // the session's current client.
                remoteClient = castSession.getRemoteMediaClient();
                if (remoteClient == null)
                    return;

                // Only a natural end counts: IDLE with reason FINISHED. IDLE after a cancel,
                // interruption or error keeps the progress listener attached and does not call
                // onMediaFinished.
                if (remoteClient.getMediaStatus()!=null && (remoteClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) &&
                            (remoteClient.getMediaStatus().getIdleReason()== MediaStatus.IDLE_REASON_FINISHED)){
                        // Both the callback and the progress listener are detached before
                        // onMediaFinished, so no progress arrives after the end; the next
                        // loadMedia attaches them again.
                        remoteClient.unregisterCallback(mediaCallback);
                        remoteClient.removeProgressListener(progressListener);
                        eventListener.onMediaFinished();

                }
            }

            @Override
            public void onPreloadStatusUpdated() {

            }

            @Override
            public void onSendingRemoteMediaRequest() {

            }

            @Override
            public void onAdBreakStatusUpdated() {

            }
        };
    }


    /**
     * Registers a callback that unregisters itself on the first status update, so it runs at most
     * once per call.
     */
    public void prepareLoad(long pos, boolean play){
        if (castSession == null)
            return;

        remoteClient = castSession.getRemoteMediaClient();
        if (remoteClient == null)
            return;

        remoteClient.registerCallback(new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                remoteClient.unregisterCallback(this);
            }

            @Override
            public void onMetadataUpdated() {

            }

            @Override
            public void onQueueStatusUpdated() {

            }

            @Override
            public void onPreloadStatusUpdated() {

            }

            @Override
            public void onSendingRemoteMediaRequest() {

            }

            @Override
            public void onAdBreakStatusUpdated() {

            }
        });
    }

    public void pause(){
        // Expects castSession to be set; resume, play and seek read it the same way.
        remoteClient = castSession.getRemoteMediaClient();
        if (remoteClient == null)
            return;

        remoteClient.pause();
    }

    /**
     * Created on first use; the context from that first call is the one kept, and contexts passed
     * later are ignored.
     */
    public static CastManager getInstance(Context context){
        if (instance == null)
            instance = new CastManager(context);
        return instance;
    }

    /**
     * Any failure here leaves castContext null. isDisconnected then reports true, and
     * endSession, removeSessionListener and setupRouteButtons do nothing.
     */
    private CastManager(Context context){
        appContext = context;
        try{
            castContext = CastContext.getSharedInstance(context);
        }catch (Exception ex){
            Logger.e("error cast context, ex: "+ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void resume(){
        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();

        if (remoteMediaClient == null)
            return;

        remoteMediaClient.play();
        // Removing first keeps a single registration when resume is called repeatedly; updates
        // then arrive every 200 ms.
        remoteMediaClient.removeProgressListener(progressListener);
        remoteMediaClient.addProgressListener(progressListener, 200);
    }

    public void play(){
        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();

        if (remoteMediaClient == null)
            return;

        remoteMediaClient.play();
    }

    /**
     * Starts playback at position 0 with autoplay. It uses remoteClient as already set by
     * prepareLoad, pause or a queue update, rather than reading it from the session.
     */
    public void loadMedia(final MediaInfoHolder mediaInfo){
        MediaInfo mediaInfo2 = (MediaInfo) mediaInfo.getMediaInfo();

        MediaLoadOptions mediaLoadOptions =
                new MediaLoadOptions.Builder()
                        .setAutoplay(true)
                        .setPlayPosition(0)
                        .build();
        remoteClient.load(mediaInfo2, mediaLoadOptions);
        // Remove-then-add keeps one progress registration across repeated loads.
        remoteClient.removeProgressListener(progressListener);
        remoteClient.addProgressListener(progressListener, 200);
        // Swapping the media callback means only the callback of the latest load reacts to the end
        // of playback.
        remoteClient.unregisterCallback(mediaCallback);
        mediaCallback = null;
        mediaCallback = createMediaCallback();
        remoteClient.registerCallback(mediaCallback);

    }

    public void stopProgressUpdates(){
        if (castSession!=null){
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient!=null){
                remoteMediaClient.removeProgressListener(progressListener);
            }
        }
    }

    public void removeSessionListener(){
        if (castContext != null)
            castContext.getSessionManager().removeSessionManagerListener(sessionListener,
                    CastSession.class);
    }

    /**
     * The position is handed unchanged to RemoteMediaClient.seek, which takes milliseconds.
     */
    public void seek(long progress){


        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();

        if (remoteMediaClient == null)
            return;

        remoteMediaClient.seek(progress);
    }

    public void setEventListener(CastEventListener listener){
        eventListener = listener;
    }

    /**
     * Only builds the listener; setupRouteButtons registers it, so this must run first or a null
     * listener is added.
     */
    public void createSessionListener(){
        sessionListener = new SessionManagerListener<CastSession>(){

            // Every path that starts or resumes a session ends here and reports onSessionStarted.
            private void onSessionActive(CastSession session){
                castSession = session;
                castSession = session;
                eventListener.onSessionStarted();
            }

            // Clears only remoteClient. Ended, resume-failed and start-failed sessions all come
            // here, while suspension only logs.
            private void onSessionLost(){
                remoteClient = null;
                eventListener.onSessionEnded();
            }

            @Override
            public void onSessionEnded(CastSession session, int error) {
                Logger.d("session end, error"+error);

                onSessionLost();
            }

            @Override
            public void onSessionEnding(CastSession session) {
                Logger.d("session ending");
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                Logger.d("session not resumed, error"+error);
                onSessionLost();

            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                Logger.d("session resumed"+wasSuspended);
                castSession = session;
                onSessionActive(session);
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
                Logger.d("session resuming");

            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                Logger.d("session start failed");
                onSessionLost();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                Logger.d("session started");
                castSession = null;
                castSession = session;
                // The Cast listener mostly logs and defers to the base class; it does not change
                // manager state.
                castSession.addCastListener(new Cast.Listener() {

                    @Override
                    public void onActiveInputStateChanged(int newState) {
                        Logger.d("session active input state changed"+newState);
                        super.onActiveInputStateChanged(newState);
                    }

                    @Override
                    public void onApplicationDisconnected(int status_code) {
                        Logger.d("session disconnected: "+status_code);
                        super.onApplicationDisconnected(status_code);
                    }

                    @Override
                    public void onApplicationMetadataChanged(ApplicationMetadata metadata) {
                        Logger.d("session metadata changed");
                        super.onApplicationMetadataChanged(metadata);
                    }

                    @Override
                    public void onApplicationStatusChanged() {
                        // The chained getters can return null, so the status logging is wrapped in
                        // try and any failure only prints a stack trace.
                        try {
                            super.onApplicationStatusChanged();
                            Logger.d("session status changed" + castSession.getStandbyState());
                            Logger.d("session status changed"+castSession.getRemoteMediaClient().getMediaStatus().getIdleReason());
                            Logger.d("session status changed"+castSession.getApplicationStatus());
                            castSession.getApplicationStatus().equalsIgnoreCase("Ready To Cast");
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onStandbyStateChanged(int standbyState) {
                        Logger.d("session standy state changed"+standbyState);
                        super.onStandbyStateChanged(standbyState);

                    }

                    @Override
                    public void onVolumeChanged() {
                        super.onVolumeChanged();

                    }
                });
                onSessionActive(session);
            }

            @Override
            public void onSessionStarting(CastSession session) {
                Logger.d("session starting");
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
                Logger.d("session suspended");
            }
        };




    }

    public void setupRouteButtons(MediaRouteButton forwardBtn, MediaRouteButton rewindBtn){
        if (castContext != null) {

            // Removing before adding keeps repeated calls from stacking registrations of the same
            // listener.
            castContext.getSessionManager().
                    removeSessionManagerListener(sessionListener,
                            CastSession.class);
            SessionManager mSessionManager = null;
            mSessionManager = castContext.getSessionManager();

            // Picks up a session that already exists, for example one started before this object
            // existed, so the controls work without a new start event.
            if (castSession == null)
                castSession = CastContext.getSharedInstance(appContext).getSessionManager().
                        getCurrentCastSession();

            mSessionManager.addSessionManagerListener(sessionListener, CastSession.class);
            try{
                CastButtonFactory.setUpMediaRouteButton(appContext, forwardBtn);
                CastButtonFactory.setUpMediaRouteButton(appContext, rewindBtn);
            }catch (Exception ex){
                // Button setup failures are recorded through CrashReporter instead of propagating
                // to the caller.
                CrashReporter.logException(ex);
            }
        }
    }


}
