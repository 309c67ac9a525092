/*
 * Mutable settings object that the host fills in and the player reads. Ad calls are kept per slot:
 * preroll and postroll as growing lists, and overlay as one array. Midrolls sit in three maps, and
 * initMidrolls merges the progress and interval maps into the position map once the content length
 * is known. getMidrollAt and isMidrollAt only look at that position map. The remaining fields are
 * display settings with defaults and plain accessors.
 */
package com.peltevel.android.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import android.widget.RelativeLayout;

/**
 * Settings of the in-stream player: the ad calls of each slot (preroll, midroll, postroll,
 * overlay), the limits per slot and the look of countdown, sponsor bar and close buttons.
 * Midrolls are kept by content position in seconds, or by progress ("50%") or interval until
 * initMidrolls knows the content duration.
 */
public class OISconfig {

    /**
     * Tags are appended in call order and never deduplicated, so adding the same tag twice queues
     * it twice.
     */
    private ArrayList<String> preroll = new ArrayList<String>();
    private ArrayList<String> postroll = new ArrayList<String>();
    /**
     * Replaced as a whole by setOverlay rather than appended to. It starts as an empty array, so
     * getOverlay returns null only if null was passed in.
     */
    private String[] overlay = new String[0];
    /**
     * The TreeMap keeps positions in ascending order. Each key, in seconds of content, maps to the
     * tags played there in the order they were added.
     */
    private TreeMap<Integer, ArrayList<String>> midrolls = new TreeMap<Integer, ArrayList<String>>();
    /**
     * Keys are kept exactly as passed, so "50%" and "50 %" are separate entries until initMidrolls
     * parses both to 50.
     */
    private Map<String, ArrayList<String>> midrollsByProgress = new HashMap<String, ArrayList<String>>();
    /**
     * Keyed by interval in seconds. A second call with the same interval replaces that interval's
     * tags instead of appending to them.
     */
    private Map<Integer, String[]> midrollIntervals = new HashMap<Integer, String[]>();
    /**
     * True once initMidrolls has run, even when it added nothing. Reset by clearMidrolls.
     */
    private boolean midrollInit = false;
    /**
     * Content shorter than this many seconds gets no progress or interval midrolls.
     */
    private int minDurationForMidroll = 0;
    /**
     * Only the keys "preroll", "midroll" and "postroll" are ever written here.
     */
    private Map<String, Integer> maxAdSlots = new HashMap<String, Integer>();

    private String clickThruAlertTitle = "";
    private String clickThruAlertMessage = "Open the advertiser's page?";
    private String clickThruAlertOpenButtonTitle = "Open";
    private String clickThruAlertCancelButtonTitle = "Cancel";
    private boolean clickThruAlertEnabled = false;
    private RelativeLayout clickThruView;
    private boolean openClickThruExternal = false;

    private boolean countdownEnabled = true;
    private boolean countdownProgressEnabled = true;
    private String countdownBarColor = "#80000000";
    private String countdownProgressColor = "#80FFFFFF";
    private String countdownBarPosition = "bottom";
    private String countdownText = "Advertisement: [remaining] s";
    private String countdownTextAlign = "center";
    private String countdownTextColor = "#FFFFFF";
    private int countdownTextSize = 12;

    private boolean sponsorEnabled = false;
    private String sponsorBarAlign = "left";
    private String sponsorBarColor = "#80000000";
    private String sponsorBarPosition = "top";
    private String sponsorText = "";
    private String sponsorTextColor = "#FFFFFF";
    private int sponsorTextSize = 12;

    private boolean linearAutostart = false;
    private String linearBackgroundColor = "#000000";
    private int linearCloseButtonDelay = -1;
    private int nonLinearCloseButtonDelay = 0;
    private int maxLinearImageDuration = 15;
    private int maxOverlayDuration = 0;
    private int overlayDelay = 0;
    private String overlayPosition = "bottom";
    private int minBitrate = 0;
    private boolean showLoadingView = true;

    /* ad calls */

    public void addPreroll(String[] tags) { add(preroll, tags); }
    public void addPreroll(String tag, int count) { add(preroll, repeat(tag, count)); }
    public void addPostroll(String[] tags) { add(postroll, tags); }
    public void addPostroll(String tag, int count) { add(postroll, repeat(tag, count)); }
    /**
     * Stores the caller's array itself, so later changes to that array show through getOverlay.
     */
    public void setOverlay(String[] tags) { overlay = tags; }
    /**
     * Returns a new array on each call, so changing it does not touch the stored list.
     */
    public String[] getPreroll() { return preroll.toArray(new String[0]); }
    public String[] getPostroll() { return postroll.toArray(new String[0]); }
    public String[] getOverlay() { return overlay; }

    public void addMidrollAt(String[] tags, int position) {
        // Appends to any list already at that position. Two calls for second 30 therefore give one
        // break carrying both sets of tags.
        if (!midrolls.containsKey(position)) midrolls.put(position, new ArrayList<String>());
        add(midrolls.get(position), tags);
    }
    public void addMidrollAt(String tag, int position, int count) { addMidrollAt(repeat(tag, count), position); }
    /** progress is a share of the content, e.g. "50%" */
    public void addMidrollAt(String[] tags, String progress) {
        if (!midrollsByProgress.containsKey(progress)) midrollsByProgress.put(progress, new ArrayList<String>());
        add(midrollsByProgress.get(progress), tags);
    }
    public void addMidrollAt(String tag, String progress, int count) { addMidrollAt(repeat(tag, count), progress); }
    /** A midroll every interval seconds of content */
    public void addMidrollInterval(String[] tags, int interval) { midrollIntervals.put(interval, tags); }

    /** Turns progress and interval midrolls into positions, once the content duration (s) is known */
    public void initMidrolls(int contentDuration) {
        // Short content still sets the flag, so isMidrollInit reports true. Positions added
        // directly with addMidrollAt(int) stay in place.
        if (contentDuration < minDurationForMidroll) {
            midrollInit = true;
            return;
        }
        for (Map.Entry<String, ArrayList<String>> e : midrollsByProgress.entrySet()) {
            try {
                // Example: "25%" becomes 25, and with 200 s of content the tags go to 200 * 25 /
                // 100 = 50. Integer division rounds down, so 33% of 100 s gives 33. Keys that do
                // not parse as numbers are skipped.
                int percent = Integer.parseInt(e.getKey().replace("%", "").trim());
                addMidrollAt(e.getValue().toArray(new String[0]), contentDuration * percent / 100);
            } catch (NumberFormatException ex) {
                // not a progress value
            }
        }
        for (Map.Entry<Integer, String[]> e : midrollIntervals.entrySet()) {
            // Example: an interval of 30 with 100 s of content adds breaks at 30, 60 and 90, with
            // none at 0 or at the end. The key > 0 test stops a zero or negative interval from
            // looping forever.
            for (int p = e.getKey(); e.getKey() > 0 && p < contentDuration; p += e.getKey()) {
                addMidrollAt(e.getValue(), p);
            }
        }
        // The progress and interval maps are not emptied, so calling this again adds their tags a
        // second time at the same positions.
        midrollInit = true;
    }
    public boolean isMidrollInit() { return midrollInit; }
    public void setMidrollInit(boolean midrollInit) { this.midrollInit = midrollInit; }
    /**
     * True only for positions already in the position map. Before initMidrolls, progress and
     * interval midrolls are not found here.
     */
    public boolean isMidrollAt(int position) { return midrolls.containsKey(position); }
    public String[] getMidrollAt(int position) {
        ArrayList<String> tags = midrolls.get(position);
        // A missing position gives an empty array instead of null.
        return tags == null ? new String[0] : tags.toArray(new String[0]);
    }
    public void setMinDurationForMidroll(int seconds) { minDurationForMidroll = seconds; }

    /**
     * Clears every slot, and through clearMidrolls also resets the midroll flag.
     */
    public void clearAdCalls() { clearPrerolls(); clearPostrolls(); clearMidrolls(); clearOverlay(); }
    public void clearPrerolls() { preroll.clear(); }
    public void clearPostrolls() { postroll.clear(); }
    public void clearOverlay() { overlay = new String[0]; }
    /**
     * Resets the flag as well, so initMidrolls has to run again before newly added progress or
     * interval midrolls get positions.
     */
    public void clearMidrolls() { midrolls.clear(); midrollsByProgress.clear(); midrollIntervals.clear(); midrollInit = false; }
    /**
     * Removes only the by-position entry. Progress and interval entries that produced it remain
     * and would add it back on the next initMidrolls.
     */
    public void clearMidrollsAt(int position) { midrolls.remove(position); }

    /** 0 means no limit */
    public int getMaxAdSlotsFor(String slot) { return maxAdSlots.containsKey(slot) ? maxAdSlots.get(slot) : 0; }
    public void setMaxPrerollAds(int max) { maxAdSlots.put("preroll", max); }
    public void setMaxMidrollAds(int max) { maxAdSlots.put("midroll", max); }
    public void setMaxPostrollAds(int max) { maxAdSlots.put("postroll", max); }

    private static void add(ArrayList<String> list, String[] tags) {
        for (String tag : tags) list.add(tag);
    }

    private static String[] repeat(String tag, int count) {
        // Math.max means a count of zero or less still gives one copy. Example: repeat("t", 3)
        // gives three copies and repeat("t", 0) gives one.
        String[] tags = new String[Math.max(count, 1)];
        for (int i = 0; i < tags.length; i++) tags[i] = tag;
        return tags;
    }

    /* click-through */

    public String getClickThruAlertTitle() { return clickThruAlertTitle; }
    public void setClickThruAlertTitle(String value) { clickThruAlertTitle = value; }
    public String getClickThruAlertMessage() { return clickThruAlertMessage; }
    public void setClickThruAlertMessage(String value) { clickThruAlertMessage = value; }
    public String getClickThruAlertOpenButtonTitle() { return clickThruAlertOpenButtonTitle; }
    public void setClickThruAlertOpenButtonTitle(String value) { clickThruAlertOpenButtonTitle = value; }
    public String getClickThruAlertCancelButtonTitle() { return clickThruAlertCancelButtonTitle; }
    public void setClickThruAlertCancelButtonTitle(String value) { clickThruAlertCancelButtonTitle = value; }
    public boolean isClickThruAlertEnabled() { return clickThruAlertEnabled; }
    public void setClickThruAlertEnabled(boolean value) { clickThruAlertEnabled = value; }
    public RelativeLayout getClickThruView() { return clickThruView; }
    public void setClickThruView(RelativeLayout value) { clickThruView = value; }
    public boolean isOpenClickThruExternal() { return openClickThruExternal; }
    public void setOpenClickThruExternal(boolean value) { openClickThruExternal = value; }

    /* countdown */

    public boolean isCountdownEnabled() { return countdownEnabled; }
    public void setCountdownEnabled(boolean value) { countdownEnabled = value; }
    public boolean isCountdownProgressEnabled() { return countdownProgressEnabled; }
    public void setCountdownProgressEnabled(boolean value) { countdownProgressEnabled = value; }
    public String getCountdownBarColor() { return countdownBarColor; }
    public void setCountdownBarColor(String value) { countdownBarColor = value; }
    public String getCountdownProgressColor() { return countdownProgressColor; }
    public void setCountdownProgressColor(String value) { countdownProgressColor = value; }
    public String getCountdownBarPosition() { return countdownBarPosition; }
    public void setCountdownBarPosition(String value) { countdownBarPosition = value; }
    public String getCountdownText() { return countdownText; }
    public void setCountdownText(String value) { countdownText = value; }
    public String getCountdownTextAlign() { return countdownTextAlign; }
    public void setCountdownTextAlign(String value) { countdownTextAlign = value; }
    public String getCountdownTextColor() { return countdownTextColor; }
    public void setCountdownTextColor(String value) { countdownTextColor = value; }
    public int getCountdownTextSize() { return countdownTextSize; }
    public void setCountdownTextSize(int value) { countdownTextSize = value; }

    /* sponsor bar */

    public boolean isSponsorEnabled() { return sponsorEnabled; }
    public void setSponsorEnabled(boolean value) { sponsorEnabled = value; }
    public String getSponsorBarAlign() { return sponsorBarAlign; }
    public void setSponsorBarAlign(String value) { sponsorBarAlign = value; }
    public String getSponsorBarColor() { return sponsorBarColor; }
    public void setSponsorBarColor(String value) { sponsorBarColor = value; }
    public String getSponsorBarPosition() { return sponsorBarPosition; }
    public void setSponsorBarPosition(String value) { sponsorBarPosition = value; }
    public String getSponsorText() { return sponsorText; }
    public void setSponsorText(String value) { sponsorText = value; }
    public String getSponsorTextColor() { return sponsorTextColor; }
    public void setSponsorTextColor(String value) { sponsorTextColor = value; }
    public int getSponsorTextSize() { return sponsorTextSize; }
    public void setSponsorTextSize(int value) { sponsorTextSize = value; }

    /* linear and overlay */

    public boolean isLinearAutostart() { return linearAutostart; }
    public void setLinearAutostart(boolean value) { linearAutostart = value; }
    public String getLinearBackgroundColor() { return linearBackgroundColor; }
    public void setLinearBackgroundColor(String value) { linearBackgroundColor = value; }
    /** Seconds; negative = no close button */
    public int getLinearCloseButtonDelay() { return linearCloseButtonDelay; }
    public void setLinearCloseButtonDelay(int value) { linearCloseButtonDelay = value; }
    public int getNonLinearCloseButtonDelay() { return nonLinearCloseButtonDelay; }
    public void setNonLinearCloseButtonDelay(int value) { nonLinearCloseButtonDelay = value; }
    public int getMaxLinearImageDuration() { return maxLinearImageDuration; }
    public void setMaxLinearImageDuration(int value) { maxLinearImageDuration = value; }
    public int getMaxOverlayDuration() { return maxOverlayDuration; }
    public void setMaxOverlayDuration(int value) { maxOverlayDuration = value; }
    public int getOverlayDelay() { return overlayDelay; }
    public void setOverlayDelay(int value) { overlayDelay = value; }
    public String getOverlayPosition() { return overlayPosition; }
    public void setOverlayPosition(String value) { overlayPosition = value; }
    public int getMinBitrate() { return minBitrate; }
    public void setMinBitrate(int value) { minBitrate = value; }
    public boolean isShowLoadingView() { return showLoadingView; }
    public void setShowLoadingView(boolean value) { showLoadingView = value; }
}
