/*
 * A mutable set of options with defaults: no skip button, no overlay title, no alert message, and
 * OK and Cancel as the alert buttons.
 */
package com.calterio.config;

/**
 * Options of MTKVastPlayer: skip delay (seconds, -1 = no skip button), overlay title and the
 * texts of the alert shown before opening a click-through.
 */
public class VastPlayerConfiguration {

    private int skipButtonDelay = -1;
    /**
     * While null, MTKVastPlayer adds no title over the video.
     */
    private String overlayTitle;
    private String clickAlertMessage;
    /**
     * Button texts used when the caller sets none.
     */
    private String clickAlertOkButton = "OK";
    private String clickAlertCancelButton = "Cancel";

    public int getSkipButtonDelay() { return skipButtonDelay; }
    public void setSkipButtonDelay(int skipButtonDelay) { this.skipButtonDelay = skipButtonDelay; }
    public String getOverlayTitle() { return overlayTitle; }
    public void setOverlayTitle(String overlayTitle) { this.overlayTitle = overlayTitle; }
    public String getClickAlertMessage() { return clickAlertMessage; }
    public void setClickAlertMessage(String clickAlertMessage) { this.clickAlertMessage = clickAlertMessage; }
    public String getClickAlertOkButton() { return clickAlertOkButton; }
    public void setClickAlertOkButton(String clickAlertOkButton) { this.clickAlertOkButton = clickAlertOkButton; }
    public String getClickAlertCancelButton() { return clickAlertCancelButton; }
    public void setClickAlertCancelButton(String clickAlertCancelButton) { this.clickAlertCancelButton = clickAlertCancelButton; }
}
