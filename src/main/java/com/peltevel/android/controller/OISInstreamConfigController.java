package com.peltevel.android.controller;

import android.widget.RelativeLayout;

import com.peltevel.android.model.OISconfig;
import com.peltevel.android.utils.OISlog;

/**
 * The OIS Android SDK Instream Config class. This class manages
 * the Instream api settings.
 *
 */
public class OISInstreamConfigController
{
    /**
     * Held by reference. Every method here forwards to it and keeps no state of its own, so
     * settings land wherever this same config object is read.
     */
    private OISconfig config;

    /**
     * Simple Constructor method
     * @param config the config object
     */
    public OISInstreamConfigController(OISconfig config)
    {
        // There is no null check here; a null config only fails, with a NullPointerException, on
        // the first forwarded call.
        this.config = config;
    }

    /**
     * Sets the url of the Midroll ad tag for the SDK to request at 50.
     * @param tag
     *            The url that returns the Midroll ad tag
     */
    public void addMidroll(String tag)
    {
        OISlog.i("OISconfig.addMidroll (" + tag + ")");
        // A single tag is wrapped in a one-element array so it goes through the same array method
        // as addMidroll(String[]). The position is always 50.
        String[] tmpArray = { tag };
        config.addMidrollAt(tmpArray, 50);
    }
    
    /**
     * Sets the url of the Midroll ad tag for the SDK to request at 50.
     * Specifies the # of Ads shown in this slot.
     * 
     * @param tag
     *             The url that returns the Midroll ad tag
     * @param count
     *             The number of Midroll ads to be fetched
     */
    public void addMidroll(String tag,int count)
    {
        OISlog.i("OISconfig.addMidroll (" + tag + ", " + String.valueOf(count)+")");
        // With a count, the tag goes unwrapped to the separate (String, int, int) config method,
        // still at position 50.
        config.addMidrollAt(tag,50,count);
    }    

    /**
     * Sets the url of the Midroll ad tags for the SDK to request at 50.
     * @param tag
     *            An array with urls that returns Midroll ad tags
     */
    public void addMidroll(String[] tag)
    {
        // A null array throws a NullPointerException here, before anything is queued.
        OISlog.i("OISconfig.addMidroll (" + tag.toString() + ")");
        // This uses the same fixed position 50 as the single-tag overloads.
        config.addMidrollAt(tag, 50);
    }

    /**
     * Sets the url of a Midroll ad tag for the SDK to request at a position
     * within the content video.
     *
     * @param tag
     *            The url that returns the Midroll ad tag
     * @param position
     *            The position within the content video the SDK will fetch the
     *            Midroll ad tag
     */
    public void addMidrollAt(String tag, int position)
    {
        OISlog.i("OISconfig.addMidrollAt (" + tag + ", " + String.valueOf(position) + ")");
        // This wraps the tag so that single tags and arrays reach config through the same
        // addMidrollAt(String[], int) method.
        String[] tmpArray = { tag };
        config.addMidrollAt(tmpArray, position);
    }
    
    /**
     * Sets the url of a Midroll ad tag for the SDK to request at a position
     * within the content video.
     *
     * @param tag
     *            The url that returns the Midroll ad tag
     * @param position
     *            The position within the content video the SDK will fetch the
     *            Midroll ad tag
     * @param count
     *            The number of Midroll ads to be fetched
     */
    public void addMidrollAt(String tag, int position,int count)
    {
        OISlog.i("OISconfig.addMidrollAt (" + tag + ", " + String.valueOf(position) + ", " + String.valueOf(count)+ ")");
        config.addMidrollAt(tag, position, count);
    }   

    /**
     * Sets the url of a Midroll ad tag for the SDK to request at a position
     * within the content video, given as a string.
     *
     * @param tag
     *            The url that returns the Midroll ad tag
     * @param progress
     *            The position within the content video the SDK will fetch the
     *            Midroll ad tag
     */
    public void addMidrollAt(String tag, String progress)
    {
        OISlog.i("OISconfig.addMidrollAt (" + tag + ", " + progress + ")");
        String[] tmpArray = { tag };
        // The progress string is passed on unparsed; config decides how to read it.
        config.addMidrollAt(tmpArray, progress);
    }

    /**
     * Sets the url of a Midroll ad tag for the SDK to request at a position
     * within the content video, given as a string.
     *
     * @param tag
     *            The url that returns the Midroll ad tag
     * @param progress
     *            The position within the content video the SDK will fetch the
     *            Midroll ad tag
     * @param count
     *            The number of Midroll ads to be fetched
     */
    public void addMidrollAt(String tag, String progress, int count)
    {
        OISlog.i("OISconfig.addMidrollAt (" + tag + ", " + progress + ", "  + String.valueOf(count) + ")");
        // With a count, this goes to the unwrapped (String, String, int) config method instead of
        // the array form.
        config.addMidrollAt(tag, progress, count);
    }

    /**
     * Sets the urls of Midroll ad tags for the SDK to request at a position
     * within the content video.
     *
     * @param tagArray
     *            The urls that returns the Midroll ad tags
     * @param position
     *            The position within the content video the SDK will fetch the
     *            Midroll ad tag
     */
    public void addMidrollAt(String[] tagArray, int position)
    {
        // A null tagArray throws a NullPointerException here, before config is called.
        OISlog.i("OISconfig.addMidrollAt (" + tagArray.toString() + ", " + String.valueOf(position) + ")");
        config.addMidrollAt(tagArray, position);
    }

    /**
     * Sets the urls of Midroll ad tags for the SDK to request at a position
     * within the content video, given as a string.
     *
     * @param tagArray
     *            The urls that return the Midroll ad tags
     * @param progress
     *            The position within the content video the SDK will fetch the
     *            Midroll ad tag
     */
    public void addMidrollAt(String[] tagArray, String progress)
    {
        // A null tagArray throws a NullPointerException here; progress is passed on unparsed.
        OISlog.i("OISconfig.addMidrollAt (" + tagArray.toString() + ", " + progress + ")");
        config.addMidrollAt(tagArray, progress);
    }

    /**
     * Sets the interval which the SDK will request a Midroll ad.
     *
     * @param tag
     *            The url that returns the Midroll ad tag
     * @param interval
     *            The interval which the SDK will request a Midroll ad
     */
    public void addMidrollInterval(String tag, int interval)
    {
        OISlog.i("OISconfig.addMidrollInterval (" + tag + ", " + String.valueOf(interval) + ")");
        // The single tag is wrapped so it shares config.addMidrollInterval(String[], int) with the
        // array overload.
        String[] tmpArray = { tag };
        config.addMidrollInterval(tmpArray, interval);
    }

    /**
     * Sets the interval which the SDK will request a Midroll ad.
     *
     * @param tagArray
     *            The urls that return the Midroll ad tags
     * @param interval
     *            The interval which the SDK will request a Midroll ad
     */
    public void addMidrollInterval(String[] tagArray, int interval)
    {
        OISlog.i("OISconfig.addMidrollInterval (" + tagArray.toString() + ", " + String.valueOf(interval) + ")");
        // A null tagArray throws a NullPointerException here, before config is called.
        config.addMidrollInterval(tagArray, interval);
    }

    /**
     * Sets the url of the Postroll ad tag for the SDK to request after the
     * content video is finished.
     *
     * @param tag
     *            The url that returns the Postroll ad tag
     */
    public void addPostroll(String tag)
    {
        OISlog.i("OISconfig.addPostroll (" + tag + ")");
        // The single tag is wrapped so it goes through the same config.addPostroll(String[]) as
        // the array overload.
        String[] tmpArray = { tag };
        config.addPostroll(tmpArray);
    }    
    
    /**
     * Sets the url of a Postroll ad tag for the SDK to request after the
     * content video is finished.
     * 
     * @param tag
     *            The url that returns the Postroll ad tag
     * @param count
     *            The number of postroll ads to be fetched
     */
    public void addPostroll(String tag, int count)
    {
        OISlog.i("OISconfig.addPostroll (" + tag + ", " + String.valueOf(count) + ")");
        // With a count, the tag goes unwrapped to config.addPostroll(String, int).
        config.addPostroll(tag, count);
    }

    /**
     * Sets the urls of Postroll ad tags for the SDK to request after the
     * content video is finished.
     *
     * @param tagArray
     *            An array with the urls that return the Postroll ad tags
     */
    public void addPostroll(String[] tagArray)
    {
        OISlog.i("OISconfig.addPostroll (" + tagArray.toString() + ")");
        // A null tagArray throws a NullPointerException on the log line above, before this call.
        config.addPostroll(tagArray);
    }

    /**
     * Sets the url of the Preroll ad tag for the SDK to request and play before
     * the content video.
     *
     * @param tag
     *            The url that returns the Preroll ad tag
     */
    public void addPreroll(String tag)
    {
        OISlog.i("OISconfig.addPreroll (" + tag + ")");
        // The single tag is wrapped so it goes through the same config.addPreroll(String[]) as the
        // array overload.
        String[] tmpArray = { tag };
        config.addPreroll(tmpArray);
    }

    /**
     * Sets the url of a Preroll ad tag for the SDK to request and play before
     * the content video
     *
     * @param tag
     *            The url that returns the Preroll ad tag
     * @param count
     *            The number of preroll ads to be fetched
     */
    public void addPreroll(String tag, int count)
    {
        OISlog.i("OISconfig.addPreroll (" + tag + ", " + String.valueOf(count) + ")");
        // With a count, the tag goes unwrapped to config.addPreroll(String, int).
        config.addPreroll(tag, count);
    }
    

    /**
     * Sets the urls of Preroll ad tags for the SDK to request and play before
     * the content video.
     *
     * @param tag
     *            An array with the urls that return the Preroll ad tags
     */
    public void addPreroll(String[] tag)
    {
        OISlog.i("OISconfig.addPreroll (" + tag.toString() + ")");
        // A null array throws a NullPointerException on the log line above. Display ads added
        // through OISdisplayAdConfigController also land in this preroll list.
        config.addPreroll(tag);
    }

    /**
     * Removes all AdCalls from the SDK.
     */
    public void clearAdCalls()
    {
        OISlog.i("OISconfig.clearAdCalls");
        // This clears every queued ad call, not only one kind.
        // OISdisplayAdConfigController.clearDisplayAds calls the same method.
        config.clearAdCalls();
    }

    /**
     * Removes all Midrolls from the SDK.
     */
    public void clearMidrolls()
    {
        OISlog.i("OISconfig.clearMidrolls");
        config.clearMidrolls();
    }

    /**
     * Removes all Midrolls from the SDK for a specific position.
     *
     * @param position
     *            The position of the midrolls to be removed
     */
    public void clearMidrollsAt(int position)
    {
        OISlog.i("OISconfig.clearMidrollsAt (" + String.valueOf(position) + ")");
        // Only midrolls at this position are cleared; use the same position value that was given
        // to addMidrollAt.
        config.clearMidrollsAt(position);
    }

    /**
     * Removes the overlay added by setOverlay.
     */
    public void clearOverlay()
    {
        OISlog.i("OISconfig.clearOverlay");
        config.clearOverlay();
    }

    /**
     * Removes all Postrolls from the SDK.
     */
    public void clearPostrolls()
    {
        OISlog.i("OISconfig.clearPostrolls");
        config.clearPostrolls();
    }

    /**
     * Removes all Prerolls from the SDK.
     */
    public void clearPrerolls()
    {
        OISlog.i("OISconfig.clearPrerolls");
        config.clearPrerolls();
    }
    
    /**
     * Sets the clickthru alert cancel button title
     *
     * @param buttonTitle
     *            The cancel button label
     */
    public void setClickThruAlertCancelButtonTitle(String buttonTitle)
    {
        config.setClickThruAlertCancelButtonTitle(buttonTitle);
    }

    /**
     * Sets the clickthru alert text
     *
     * @param message
     *            The message for the alert
     */
    public void setClickThruAlertMessage(String message)
    {
        config.setClickThruAlertMessage(message);
    }

    /**
     * Sets the clickthru alert open button title
     *
     * @param buttonTitle
     *            The open button label
     */
    public void setClickThruAlertOpenButtonTitle(String buttonTitle)
    {
        config.setClickThruAlertOpenButtonTitle(buttonTitle);
    }

    /**
     * Sets the clickthru alert title
     *
     * @param title
     *            The title of the clickthru alert
     */
    public void setClickThruAlertTitle(String title)
    {
        config.setClickThruAlertTitle(title);
    }

    /**
     * This parameter is a custom RelativeLayout to show as a click through
     * view.
     *
     * @param clickThruView
     *            The click through view
     */
    public void setClickThruView(RelativeLayout clickThruView)
    {
        config.setClickThruView(clickThruView);
    }

    /**
     * Set the color of the ad countdown bar
     * @param color the color of the countdown bar
     */
    public void setCountdownBarColor(String color)
    {
        OISlog.i("OISconfig.setCountdownBarColor (" + color + ")");
        // OIScountdownController passes this through Color.parseColor, so it must be a form that
        // method accepts (for example "#RRGGBB"). Otherwise showing the countdown throws an
        // IllegalArgumentException.
        config.setCountdownBarColor(color);
    }

    /**
     * Set the position of the ad countdown bar
     * @param position the position of the countdown bar
     */
    public void setCountdownBarPosition(String position)
    {
        OISlog.i("OISconfig.setCountdownBarPosition (" + position + ")");
        // The countdown view receives this string unchanged through placeTo.
        config.setCountdownBarPosition(position);
    }

    /**
     * Enables the countdown bar.
     *
     * @param enabled
     *            Set to true, to show countdown bar for ads
     */
    public void setCountdownEnabled(boolean enabled)
    {
        OISlog.i("OISconfig.setCountdownEnabled (" + String.valueOf(enabled) + ")");
        // Turning this off does not clear the countdown text or colors set by the other setters.
        config.setCountdownEnabled(enabled);
    }

    /**
     * Set the color of the ad progress bar
     * @param color the color of the ad progress bar
     */
    public void setCountdownProgressColor(String color)
    {
        OISlog.i("OISconfig.setCountdownProgressColor (" + color + ")");
        // This also goes through Color.parseColor when the countdown is shown, so an unparsable
        // value throws an IllegalArgumentException there.
        config.setCountdownProgressColor(color);
    }

    /**
     * Enables the ad progress bar
     * @param enabled if true the progressbar is visible
     */
    public void setCountdownProgressEnabled(boolean enabled)
    {
        OISlog.i("OISconfig.setCountdownProgressEnabled (" + String.valueOf(enabled) + ")");
        // When this is false, the countdown progress is set to 0 instead of the ad's percent.
        config.setCountdownProgressEnabled(enabled);

    }

    /**
     * Set the text in the countdown bar
     *
     * @param text the text displayed on the countdown bar
     */
    public void setCountdownText(String text)
    {
        OISlog.i("OISconfig.setCountdownText (" + text + ")");
        // The placeholders [percent], [duration], [position] and [remaining] are replaced on every
        // countdown update; all but [percent] are shown in whole seconds.
        config.setCountdownText(text);
    }

    /**
     * Set the countdown text alignment (right, center, left)
     *
     * @param align the countdown text alignment
     */
    public void setCountdownTextAlign(String align)
    {
        OISlog.i("OISconfig.setCountdownTextAlign (" + align + ")");
        // Only an exact, case-sensitive "left" or "right" is matched. Any other value centers the
        // text, and a null value throws in equals when the countdown is shown.
        config.setCountdownTextAlign(align);
    }

    /**
     * Set the color of the text shown on the countdown bar.
     * @param color the color of the text shown on the countdown bar.
     */
    public void setCountdownTextColor(String color)
    {
        OISlog.i("OISconfig.setCountdownTextColor (" + color + ")");
        // This also goes through Color.parseColor when the countdown is shown, so an unparsable
        // value throws an IllegalArgumentException there.
        config.setCountdownTextColor(color);
    }

    /**
     * Set the font size of the countdown text
     * @param size the font size
     */
    public void setCountdownTextSize(int size)
    {
        OISlog.i("OISconfig.setCountdownTextSize (" + size + ")");
        // This ends up in TextView.setTextSize(float), which reads the value as scaled pixels
        // (sp).
        config.setCountdownTextSize(size);
    }

    /**
     * Enables automatic start for linear ads.
     *
     * @param autostart
     *            If true enables automatic start for linear ads.
     */
    public void setLinearAutostart(boolean autostart)
    {
        OISlog.i("OISconfig.setLinearAutostart (" + String.valueOf(autostart) + ")");
        config.setLinearAutostart(autostart);
    }

    /**
     * Sets the color of the background when linear ads are running.
     * @param backgroundColor the color of the background when linear ads are running.
     */
    public void setLinearBackgroundColor(String backgroundColor)
    {
        OISlog.i("OISconfig.setLinearBackgroundColor (" + backgroundColor + ")");
        config.setLinearBackgroundColor(backgroundColor);
    }

    /**
     * Sets the delay for showing the close button
     * on a skipable linear ad.
     *
     * @param delay
     *            Delay for closebutton in seconds
     */
    public void setLinearCloseButtonDelay(int delay)
    {
        OISlog.i("OISconfig.setLinearCloseButtonDelay (" + String.valueOf(delay) + ")");
        // The value is in seconds; the close button controller multiplies it by 1000, so 5 becomes
        // a 5000 ms delay. A negative value posts nothing, so the button stays hidden.
        config.setLinearCloseButtonDelay(delay);
    }

    /**
     * Sets the maximum linear image duration
     *
     * @param sec duration in seconds
     */
    public void setMaxLinearImageDuration(int sec)
    {
        OISlog.i("OISconfig.setMaxLinearImageDuration (" + String.valueOf(sec) + ")");
        config.setMaxLinearImageDuration(sec);
    }

    /**
     * Set the maximum number of midroll ads.
     *
     * @param count
     *            Max number of midroll slots in the queue.
     */
    public void setMaxMidrollAds(int count)
    {
        OISlog.i("OISconfig.setMaxMidrollAds (" + String.valueOf(count) + ")");
        config.setMaxMidrollAds(count);
    }

    /**
     * Sets the maximum overlay duration
     *
     * @param sec duration in seconds
     */
    public void setMaxOverlayDuration(int sec)
    {
        OISlog.i("OISconfig.setMaxOverlayDuration (" + String.valueOf(sec) + ")");
        config.setMaxOverlayDuration(sec);
    }

    /**
     * Set the maximum number of postroll ads.
     *
     * @param count
     *            Max number of postroll slots in the queue.
     */
    public void setMaxPostrollAds(int count)
    {
        OISlog.i("OISconfig.setMaxPostrollAds (" + String.valueOf(count) + ")");
        config.setMaxPostrollAds(count);
    }

    /**
     * Set the maximum number of preroll ads.
     *
     * @param count
     *            Max number of preroll slots in the queue.
     */
    public void setMaxPrerollAds(int count)
    {
        OISlog.i("OISconfig.setMaxPrerollAds (" + String.valueOf(count) + ")");
        config.setMaxPrerollAds(count);
    }

    /**
     * Minimum bitrate of the ads
     *
     * @param bitrate Min bitrate of the ads.
     */
    public void setMinBitrate(int bitrate)
    {
        config.setMinBitrate(bitrate);
    }

    /**
     * The minimum duration in seconds of a content video for Midrolls to play.
     *
     * @param duration
     *            Minimum duration in seconds required for play
     */
    public void setMinDurationForMidroll(int duration)
    {
        OISlog.i("OISconfig.setMinDurationForMidroll (" + String.valueOf(duration) + ")");
        config.setMinDurationForMidroll(duration);
    }

    /**
     * Sets the delay for showing the close button
     * on a skipable non-linear ad.
     *
     * @param delay
     *            delay for closebutton in seconds
     */
    public void setNonLinearCloseButtonDelay(int delay)
    {
        OISlog.i("OISconfig.setNonLinearCloseButtonDelay (" + String.valueOf(delay) + ")");
        // The value is in seconds, multiplied by 1000 before posting. A negative value leaves the
        // non-linear close button hidden.
        config.setNonLinearCloseButtonDelay(delay);
    }

    /**
     * When set to true this parameter allows the Android OS to open
     * a clickThrough link in the mobile browser.  When False it opens
     * within the webview.
     *
     * @param openExternal If True then a clickthrough will open in the OS browser.
     */
    public void setOpenClickThruExternal(boolean openExternal)
    {
        config.setOpenClickThruExternal(openExternal);
    }
    
    /**
     * Initializes an adURL to feed an overlay.
     *
     * @param tag
     *            The url that returns the overlay ad tag
     */
    public void setOverlay(String tag)
    {
        OISlog.i("OISconfig.setOverlay (" + tag + ")");
        String[] tmpArray = { tag };
        // The single tag is wrapped so config only has the array form of setOverlay.
        config.setOverlay(tmpArray);
    }
    
    /**
     * Specifies the delay of the overlay.
     *
     * @param milliseconds
     *            delay for the overlay
     */
    public void setOverlayDelay(int milliseconds)
    {
        OISlog.i("OISconfig.setOverlayDelay (" + String.valueOf(milliseconds) + ")");
        // This value is in milliseconds, unlike the close button delays, which are in seconds.
        config.setOverlayDelay(milliseconds);
    }

    /**
     * Specifies the position of the overlay.
     *
     * @param position The position of the overlay (top or bottom).
     */
    public void setOverlayPosition(String position)
    {
        OISlog.i("OISconfig.setOverlayPosition (" + position + ")");
        config.setOverlayPosition(position);
    }     

    /**
     * Sets whether a loading view is shown.
     * @param showLoadView if true the loading view is shown
     */
    public void setShowLoadingView(boolean showLoadView)
    {
        config.setShowLoadingView(showLoadView);
    }

    /**
     * Set the alignment of the sponsor bar
     * @param align the alignment of the sponsor bar
     */
    public void setSponsorBarAlign(String align)
    {
        OISlog.i("OISconfig.setSponsorBarAlign (" + align + ")");
        config.setSponsorBarAlign(align);
    }

    /**
     * Set the color of the sponsor bar
     * @param color the color of the sponsor bar
     */
    public void setSponsorBarColor(String color)
    {
        OISlog.i("OISconfig.setSponsorBarColor (" + color + ")");
        config.setSponsorBarColor(color);
    }

    /**
     * Set the sponsor bar position (center, bottom, top)
     * @param position the position of the sponsor bar
     */
    public void setSponsorBarPosition(String position)
    {
        OISlog.i("OISconfig.setSponsorBarPosition (" + position + ")");
        config.setSponsorBarPosition(position);
    }

    /**
     * Enable the sponsor bar
     * @param enabled When set to true, the sponsor bar is visible during playback
     */
    public void setSponsorEnabled(boolean enabled)
    {
        OISlog.i("OISconfig.setSponsorEnabled (" + String.valueOf(enabled) + ")");
        config.setSponsorEnabled(enabled);
    }

    /**
     * Sets the text on the sponsor bar
     * @param text the text on the sponsor bar
     */
    public void setSponsorText(String text)
    {
        OISlog.i("OISconfig.setSponsorText (" + text + ")");
        config.setSponsorText(text);
    }

    /**
     * Sets the color of the text on the sponsorbar
     * @param color the color of the text on the sponsorbar
     */
    public void setSponsorTextColor(String color)
    {
        OISlog.i("OISconfig.setSponsorTextColor (" + color + ")");
        config.setSponsorTextColor(color);
    }

    /**
     * Sets the font size of the text on the sponsorbar
     * @param size the font size of the text on the sponsorbar
     */
    public void setSponsorTextSize(int size)
    {
        OISlog.i("OISconfig.setSponsorTextSize (" + size + ")");
        config.setSponsorTextSize(size);
    }
    
    
    /**
     * Enables the clickthru alert
     * @param enabled if true the clickthru alert is shown
     */
    public void setclickThruAlertEnabled(boolean enabled)
    {
        config.setClickThruAlertEnabled(enabled);
    }
}
