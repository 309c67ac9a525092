package com.calrolin.bdarenaconnector.data;

/**
 * Options for playing an ad clip: click-through alert texts, the frequency-cap slot, the countdown
 * text and position, and the loading-view flag. This is a mutable holder, and no setter validates
 * its value.
 */
public class BDArenaAdClipConfigData {

    /**
     * Reason for finished playback clip event
     */
    public static class BDArenaAdvAdClipDidFinishReason {

        /**
         * The playback reached its end.
         */
        public static final int BDArenaAdvAdClipDidFinishReasonPlaybackEnded = 1;

        /**
         * The user skipped the preroll ad.
         */
        public static final int BDArenaAdvAdClipDidFinishReasonPlaybackSkipped = 2;
    }

    /**
     * Position of the countdown label
     */
    public static class BDArenaAdvAdClipCountdownLabelPosition {

        /**
         * Show countdown in the top section of the view.
         */
        public static final int BDArenaAdvAdClipCountdownLabelPositionTop = 1;

        /**
         * Show countdown in the bottom section of the view.
         */
        public static final int BDArenaAdvAdClipCountdownLabelPositionBottom = 2;
    }

    /**
     * Each click-through text stays null until it is set.
     */
    private String clickThruAlertTitle;

    private String clickThruAlertMessage;

    private String clickThruAlertCancelButtonTitle;

    private String clickThruAlertOpenButtonTitle;

    private String frequencyCapSlotIdentifier;

    private String countdownText;

    private boolean showLoadingView;

    /**
     * Expected to hold 1 (top), 2 (bottom) or -1 (not set). Any other int is stored unchecked.
     */
    private int labelPosition;

    /**
     * Default constructor
     */
    public BDArenaAdClipConfigData() {
        // -1 marks the position as unset because it matches neither countdown constant.
        this.labelPosition = -1;
        this.showLoadingView = false;
    }

    /**
     * Constructor giving another copy of an adv config data instance
     */
    public BDArenaAdClipConfigData(BDArenaAdClipConfigData adClipConfigData) {
        // Copies every field one by one. A null argument throws NullPointerException. New fields
        // must be added here as well, or the copy will silently drop them.
        this.countdownText = adClipConfigData.countdownText;
        this.labelPosition = adClipConfigData.labelPosition;

        this.clickThruAlertTitle = adClipConfigData.clickThruAlertTitle;
        this.clickThruAlertMessage = adClipConfigData.clickThruAlertMessage;
        this.clickThruAlertCancelButtonTitle = adClipConfigData.clickThruAlertCancelButtonTitle;
        this.clickThruAlertOpenButtonTitle = adClipConfigData.clickThruAlertOpenButtonTitle;
        this.frequencyCapSlotIdentifier = adClipConfigData.frequencyCapSlotIdentifier;
        this.showLoadingView = adClipConfigData.showLoadingView;
    }

    /**
     * @return Return text used to replace default Cancel alert action button
     */
    public String getClickThruAlertCancelButtonTitle() {
        return clickThruAlertCancelButtonTitle;
    }

    /**
     * @return Return text used to replace default alert message
     */
    public String getClickThruAlertMessage() {
        return clickThruAlertMessage;
    }

    /**
     * @return Return text used to replace default Open alert action button
     */
    public String getClickThruAlertOpenButtonTitle() {
        return clickThruAlertOpenButtonTitle;
    }

    /**
     * @return Return text used to replace default alert title
     */
    public String getClickThruAlertTitle() {
        return clickThruAlertTitle;
    }

    /**
     * @return Return format string for countdown
     */
    public String getCountdownText() {
        return countdownText;
    }

    /**
     * @return Return slot identifier of the server-side setting specifying the frequency capping policy for the current ad
     * clip
     */
    public String getFrequencyCapSlotIdentifier() {
        return frequencyCapSlotIdentifier;
    }

    /**
     * @return Return position of the countdown label, -1 if not set.
     */
    public int getLabelPosition() {
        return labelPosition;
    }

    /**
     * @return True to show BDArenaLoadingView while ad is loading, otherwise false
     */
    public boolean isShowLoadingView() {
        return showLoadingView;
    }

    /**
     * Sets the text to be used to replace the default Cancel alert action button string
     */
    public void setClickThruAlertCancelButtonTitle(final String clickThruAlertCancelButtonTitle) {
        this.clickThruAlertCancelButtonTitle = clickThruAlertCancelButtonTitle;
    }

    /**
     * Sets the text to be used to replace the default alert message string
     */
    public void setClickThruAlertMessage(final String clickThruAlertMessage) {
        this.clickThruAlertMessage = clickThruAlertMessage;
    }

    /**
     * Sets the text to be used to replace the default Open alert action button string
     */
    public void setClickThruAlertOpenButtonTitle(final String clickThruAlertOpenButtonTitle) {
        this.clickThruAlertOpenButtonTitle = clickThruAlertOpenButtonTitle;
    }

    /**
     * Sets the text to be used to replace the default alert title string
     */
    public void setClickThruAlertTitle(final String clickThruAlertTitle) {
        this.clickThruAlertTitle = clickThruAlertTitle;
    }

    /**
     * Sets the format string for countdown.
     */
    public void setCountdownText(final String countdownText) {
        this.countdownText = countdownText;
    }

    /**
     * Sets the slot identifier of the server-side setting specifying the frequency capping policy for the current ad clip.
     */
    public void setFrequencyCapSlotIdentifier(final String frequencyCapSlotIdentifier) {
        this.frequencyCapSlotIdentifier = frequencyCapSlotIdentifier;
    }

    /**
     * Sets the position of the countdown label
     */
    public void setLabelPosition(int labelPosition) {
        // Any int is accepted, including values other than 1, 2 or -1.
        this.labelPosition = labelPosition;
    }

    /**
     * Sets whether BDArenaLoadingView will be shown during advertisement loading
     */
    public void setShowLoadingView(boolean showLoadingView) {
        this.showLoadingView = showLoadingView;
    }
}
