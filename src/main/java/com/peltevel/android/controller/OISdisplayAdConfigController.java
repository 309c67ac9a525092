package com.peltevel.android.controller;

import android.widget.RelativeLayout;

import com.peltevel.android.model.OISconfig;
import com.peltevel.android.utils.OISlog;

/**
 * The OIS Android SDK Config class. This class manages
 * the general settings.
 *
 */
public class OISdisplayAdConfigController
{
    /**
     * This is the model's config (see OISdisplayAdController), so these settings go into the same
     * object the other controllers read.
     */
    private OISconfig config;

    /**
     * Simple Constructor method
     * @param config the OIS config object
     */
    public OISdisplayAdConfigController(OISconfig config)
    {
        this.config = config;
    }

    /**
     * Adds a display ad to be fetched.
     * @param tag The URL string to the display ad
     */
    public void addDisplayAd(String tag)
    {
        OISlog.i("OISconfig.addPreroll (" + tag + ")");
        // Display ads are queued as prerolls, which is why the log names addPreroll. clearPrerolls
        // on the same config would also drop them.
        String[] tmpArray = {tag};
        config.addPreroll(tmpArray);
    }

    /**
     * Adds display ads to be fetched.
     * @param tag An array with URL strings to the display ads
     */
    public void addDisplayAd(String[] tag)
    {
        // A null array throws a NullPointerException here, before anything is queued.
        OISlog.i("OISconfig.addPreroll (" + tag.toString() + ")");
        config.addPreroll(tag);
    }

    /**
     * Removes all AdCalls from the SDK.
     */
    public void clearDisplayAds()
    {
        // clearAdCalls removes every queued ad call on this config, not only the display ads.
        config.clearAdCalls();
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
     * When set to true this parameter allows the Android OS to open
     * a clickThrough link in the mobile browser.  When False it opens
     * within the webview.
     *
     * @param openExternal If True then a clickthrough will open in the OS browser.
     */
    public void setOpenClickThruExternal(boolean openExternal)
    {
        // This sets the same config flag as OISInstreamConfigController.setOpenClickThruExternal.
        config.setOpenClickThruExternal(openExternal);
    }


    /**
     * Set the alignment of the sponsor bar
     * @param align the alignment of the sponsor bar
     */
    public void setSponsorBarAlign(String align)
    {
        OISlog.i("OISconfig.setSponsorBarAlign (" + align + ")");
        // The sponsor bar setters write the same fields as their counterparts in
        // OISInstreamConfigController.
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
