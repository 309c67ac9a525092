/*
 * Plays a VAST video ad in a VideoView that is added to the caller's container. loadPlayer
 * resolves the tag to a media URL on a background thread. Back on the main thread it either
 * reports a passback or builds the VideoView, whose prepare callback sends onPlayerReady. The
 * caller then calls showPlayer, which starts playback and a 250 ms progress loop. The finished
 * flag is shared by the progress loop, skip, completion and error, so that the loop stops and at
 * most one of skip or finish is reported.
 */
package com.calterio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.calterio.config.VastPlayerConfiguration;
import com.calterio.exceptions.MTKError;

/**
 * The "internal" VAST player: fetches the VAST document of a tag, follows wrappers (up to 5),
 * plays the first progressive MediaFile in a VideoView inside the given container and reports
 * through MTKVastPlayerListener.
 */
public class MTKVastPlayer {

    /**
     * Limit on wrapper hops: depths 0 to 5 are fetched, so at most 5 VASTAdTagURI redirects are
     * followed.
     */
    private static final int MAX_WRAPPERS = 5;

    private final Context context;
    private final String adTagUrl;
    private final VastPlayerConfiguration configuration;
    private final RelativeLayout clipContainerLayout;
    private final MTKVastPlayerListener listener;
    /**
     * Main-looper handler, so background results and the progress loop run on the UI thread, where
     * views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoView videoView;
    /**
     * Set by skip, completion or error; it stops the progress loop and keeps a second end event
     * from being sent.
     */
    private boolean finished = false;

    public MTKVastPlayer(Context context, String adTagUrl, VastPlayerConfiguration configuration, RelativeLayout clipContainerLayout, MTKVastPlayerListener listener) {
        this.context = context;
        this.adTagUrl = adTagUrl;
        this.configuration = configuration;
        this.clipContainerLayout = clipContainerLayout;
        this.listener = listener;
    }

    public RelativeLayout getClipContainerLayout() {
        return clipContainerLayout;
    }

    /** Fetches the ad; ends in onPlayerReady, onPlayerPassback or onPlayerError */
    public void loadPlayer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Download and XML parsing run on this thread; any exception, a timeout
                    // included, is reported as onPlayerError.
                    final String mediaUrl = findMediaFile(adTagUrl, 0);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // null means the chain holds no progressive MediaFile.
                            if (mediaUrl == null) {
                                listener.onPlayerPassback();
                            } else {
                                prepare(mediaUrl);
                            }
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPlayerError(new MTKError("VAST fetch failed", e));
                        }
                    });
                }
            }
        }).start();
    }

    public void showPlayer() {
        // Does nothing until prepare has created the VideoView.
        if (videoView == null) {
            return;
        }
        videoView.start();
        // Starts the progress loop, which keeps running until finished is set.
        handler.post(progress);
    }

    /** Stops the clip as a skip */
    public void stopPlayer() {
        // Ignored once the clip has ended, so onPlayerDidSkip never follows a finish or an error.
        if (videoView != null && !finished) {
            finished = true;
            videoView.stopPlayback();
            clipContainerLayout.removeView(videoView);
            listener.onPlayerDidSkip();
        }
    }

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (finished || videoView == null) {
                return;
            }
            double total = videoView.getDuration();
            double current = videoView.getCurrentPosition();
            // The percentage is the share played, rounded down: 7500 ms of 30000 ms gives 25.
            // While the duration is not yet known, getDuration is not positive and 0 is sent.
            listener.onPlayerUpdatePlaybackTime(current, total, total > 0 ? (int) (current * 100 / total) : 0);
            // Posts itself again every 250 ms until finished is set.
            handler.postDelayed(this, 250);
        }
    };

    private void prepare(String mediaUrl) {
        videoView = new VideoView(context);
        // The video fills the container.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        clipContainerLayout.addView(videoView, params);
        if (configuration.getOverlayTitle() != null) {
            TextView title = new TextView(context);
            title.setText(configuration.getOverlayTitle());
            // Added after the video, so it is drawn on top of it.
            clipContainerLayout.addView(title);
        }
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The caller is told only once the media is prepared, not when the URL was found.
                listener.onPlayerReady();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The guard means a completion after a skip or an error reports nothing.
                if (!finished) {
                    finished = true;
                    listener.onPlayerDidFinishPlayback();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                finished = true;
                clipContainerLayout.removeView(videoView);
                listener.onPlayerError(new MTKError("media error " + what, null));
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // Setting the URI starts preparation in the background, which ends in onPrepared or
        // onError.
        videoView.setVideoURI(Uri.parse(mediaUrl));
    }

    /** The first progressive MediaFile of the VAST at url (wrappers followed), or null */
    static String findMediaFile(String url, int depth) throws Exception {
        // The whole response is read into memory before parsing.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(download(url)));
        NodeList mediaFiles = doc.getElementsByTagName("MediaFile");
        for (int i = 0; i < mediaFiles.getLength(); i++) {
            Element media = (Element) mediaFiles.item(i);
            String delivery = media.getAttribute("delivery");
            // getAttribute returns "" when the attribute is missing, so a MediaFile without
            // delivery counts as progressive; other delivery types are skipped.
            if (delivery.length() == 0 || delivery.equalsIgnoreCase("progressive")) {
                // The first match in document order wins, and a media file in a document is used
                // before that document's wrapper.
                return media.getTextContent().trim();
            }
        }
        NodeList wrapped = doc.getElementsByTagName("VASTAdTagURI");
        // Only the first wrapper URI is followed; at depth 5 it is ignored and null is returned.
        if (wrapped.getLength() > 0 && depth < MAX_WRAPPERS) {
            return findMediaFile(wrapped.item(0).getTextContent().trim(), depth + 1);
        }
        return null;
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15-second limits on connecting and on each read; a timeout throws up to loadPlayer.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Disconnect runs even when reading throws.
            connection.disconnect();
        }
    }
}
