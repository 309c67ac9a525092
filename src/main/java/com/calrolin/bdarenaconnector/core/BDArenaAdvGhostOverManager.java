/*
 * Works through a list of tag maps in order, building a fresh BDArenaGhostOver for each tag's
 * "vast_url" and asking it for an ad. When a ghostover reports a failure, the next tag is tried.
 * When no tags remain, an error goes to advConnector.listener and the connector's
 * clearGhostOverManager is called. Callers set the list with setTagList, then call startJob, then
 * playAd once readiness is reported. Every ghostover event is forwarded to the connector's
 * listener. Break, completion, orientation timeout and landing-screen events also end the job by
 * clearing the manager.
 */
package com.calrolin.bdarenaconnector.core;

import android.app.Activity;
import android.content.Context;

import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOverListener;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;

import java.util.ArrayList;
import java.util.TreeMap;

public class BDArenaAdvGhostOverManager {

    private Context context;
    private BDArenaGhostOver ghostover;
    private BDArenaAdvConnector advConnector;
    private ArrayList<TreeMap<String, String>> tagsList;
    /**
     * Position in tagsList of the tag being tried. startJob sets it to -1, so the first increment
     * in requestAdForNextIndex lands on 0.
     */
    private int currentTagIndex;
    private String frequencyCapSlotIdentifier;

    public BDArenaAdvGhostOverManager(Context context, BDArenaAdvConnector advConnector, String theFrequencyCapSlotIdentifier) {
        this.context = context;
        this.advConnector = advConnector;
        this.frequencyCapSlotIdentifier = theFrequencyCapSlotIdentifier;
    }

    /**
     * Increments the index before the bounds check. A null or empty list therefore fails at once:
     * for an empty list the index goes from -1 to 0, and 0 >= 0 leads to error 801.
     */
    private void requestAdForNextIndex() {
        this.currentTagIndex++;
        if (!(tagsList == null || currentTagIndex >= tagsList.size())) {
            String vast_url = tagsList.get(currentTagIndex).get("vast_url");

            if (this.ghostover != null) {
                this.ghostover = null;
            }

            // Each tag gets a new ghostover wired to a new listener, and the previous reference is
            // dropped.
            this.ghostover = new BDArenaGhostOver(context);
            this.ghostover.setListener(new GhosOverListener());
            // The activity comes from the connector, so the ghostover is shown in whatever
            // activity the connector currently exposes.
            this.ghostover.requestAd(this.advConnector.getGhostOverActivity(), vast_url);
            return;
        }

        BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
        error.addParam("description", "No ad available");
        this.advConnector.listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
        this.advConnector.clearGhostOverManager();
    }

    /**
     * Trigger ad playback in ghostover
     *
     * @return true if ad playback was started, false otherwise
     */
    protected boolean playAd() {
        // Returns false while no request has created a ghostover. Otherwise it returns the
        // ghostover's own play result.
        if (this.ghostover != null) {
            return this.ghostover.play();
        }
        return false;
    }

    /**
     * Store the list of tags to try
     *
     * @param tagsList
     */
    protected void setTagList(ArrayList<TreeMap<String, String>> tagsList) {
        this.tagsList = tagsList;
    }

    /**
     * Start the job
     */
    protected void startJob() {
        // Resetting to -1 lets startJob run again from the first tag.
        this.currentTagIndex = -1;
        requestAdForNextIndex();
    }

    private class GhosOverListener implements BDArenaGhostOverListener {
        @Override
        public void arenaGhostOverDidBreak(BDArenaGhostOver ghostover, long seekTime) {
            advConnector.listener.arenaAdvConnectorGhostOverDidBreak(seekTime);
            advConnector.clearGhostOverManager();
        }

        @Override
        public void arenaGhostOverDidChangeMuteState(BDArenaGhostOver ghostover, boolean muted) {
            advConnector.listener.arenaAdvConnectorGhostOverDidChangeMuteState(muted);
        }

        @Override
        public void arenaGhostOverDidFailToReceiveAd(BDArenaGhostOver ghostover, BDArenaError error) {
            // Retries only while tags remain. With three tags, a failure at index 0 tries 1 and a
            // failure at 1 tries 2. A failure at 2 gives 2 < 2 as false, so the ghostover's own
            // error is forwarded, not the 801 one.
            if (currentTagIndex < tagsList.size() - 1) {
                requestAdForNextIndex();
            } else {
                advConnector.listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
                advConnector.clearGhostOverManager();
            }
        }

        @Override
        public void arenaGhostOverDidReachCompletion(BDArenaGhostOver ghostover, long seekTime) {
            advConnector.listener.arenaAdvConnectorGhostOverDidReachCompletion(seekTime);
            advConnector.clearGhostOverManager();
        }

        @Override
        public void arenaGhostOverDidStartPlayback(BDArenaGhostOver ghostover, long remainingTime) {
            // Records the display against the frequency-cap slot as soon as playback starts,
            // before the listener hears of it.
            BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, frequencyCapSlotIdentifier);
            advConnector.listener.arenaAdvConnectorGhostOverDidStartPlaybackAd(remainingTime);
        }

        @Override
        public void arenaGhostOverDidUpdatePlaybackTime(BDArenaGhostOver ghostOver, long currentTime, long totalTime) {
            advConnector.listener.arenaAdvConnectorGhostOverDidUpdateAdPlaybackTime(currentTime, totalTime);
        }

        @Override
        public Activity arenaGhostOverGetCurrentActivityForGhostOver(BDArenaGhostOver ghostOver) {
            return advConnector.getGhostOverActivity();
        }

        @Override
        public void arenaGhostOverPauseOnUnsopportedOrientationTimedOut(BDArenaGhostOver ghostOver, long seekTime) {
            // A pause that times out on an unsupported orientation ends the job, just as a break
            // or completion does.
            advConnector.listener.arenaAdvConnectorGhostOverPauseOnUnsupportedOrientationTimedOut(seekTime);
            advConnector.clearGhostOverManager();
        }

        @Override
        public void arenaGhostOverReadyToPlay(BDArenaGhostOver ghostOver) {
            advConnector.listener.arenaAdvConnectorGhostOverReadyToPlay();
        }

        @Override
        public void arenaGhostOverWillPresentLandingScreen(BDArenaGhostOver ghostOver) {
            advConnector.listener.arenaAdvConnectorGhostOverWillPresentLandingScreen();
            advConnector.clearGhostOverManager();
        }
    }
}
