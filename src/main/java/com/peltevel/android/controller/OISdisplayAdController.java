package com.peltevel.android.controller;

import android.widget.RelativeLayout;

import com.peltevel.android.OIS;
import com.peltevel.android.model.OISmodel;
import com.peltevel.android.utils.OISlog;

/**
 * The OIS Android SDK display ad Controller class. This class manages the main
 * control for the display ads and creates all subcontrollers.
 *
 */
public class OISdisplayAdController
{

    private OISmodel model;
    private OISmainController mainController;
    private OISdisplayAdConfigController configController;

    private OISlinearController linearController;
    private OISnonLinearController nonLinearController;
    private OIScountdownController countdownController;
    private OIScloseButtonController closeButtonController;
    private OISsponsorController sponsorController;
    private OISvpaidController vpaidController;
    private OISdisplayController displayAdController;
    private OISlinearMenuController linearMenuController;

    /**
     * Public API listener. This listener interface of the OIS
     * is used by the interface to resize the video during ad play.
     */
    public interface ResponseListener {

        public void didFailLoad();

        public void willShowAd();

        public int[] updateDimensions(int w, int h);

        public boolean handleClickThru(String url);

    }

    /**
     * Constructor method for the display ad Controller.
     * @param m the OIS model
     */
    public OISdisplayAdController(OISmodel m)
    {
        model = m;
        // The main controller and all subcontrollers share this one model, so their listeners and
        // views act on the same state.
        mainController = new OISmainController(m);
        configController = new OISdisplayAdConfigController(m.getConfig());

        // Init all the subcontroller
        linearController = new OISlinearController(m);
        // Several subcontrollers register their model listeners inside their constructors.
        // Building them here wires up the model's events before startAd can run any ad.
        nonLinearController = new OISnonLinearController(m);
        countdownController = new OIScountdownController(m);
        closeButtonController = new OIScloseButtonController(m);
        sponsorController = new OISsponsorController(m);
        vpaidController = new OISvpaidController(m);
        displayAdController = new OISdisplayController(m);
        linearMenuController = new OISlinearMenuController(m);
        OISlog.i("Init OIS Android v2.2.0");
    }

    /**
     * Returns an instance of the OIS config
     *
     * @return the config instance
     */
    public OISdisplayAdConfigController config()
    {
        return configController;
    }

    public void fireClickThruTracker()
    {
        // This needs a current ad; getCurrentAd() is used without a null check.
        model.getCurrentAd().callTracker("click");
    }

    /**
     * Returns the ad view container. The reference needs to be added to the view.
     * @return the ad view container
     */
    public RelativeLayout getAdHolder()
    {
        // The caller must add this container to its own layout, or ads have nowhere to draw.
        return model.getAdHolder();
    }

    /**
     * Should be called when the user changes the size of the content view.
     */
    public void resize()
    {
        OISlog.d("resize");
        // Update the size of the ads when the app window has been updated
        model.updateDimensions();
    }

    /**
     * Set the public response listener.
     *
     * @param responseListener response listener.
     */
    public void setResponseListener(ResponseListener responseListener)
    {
        // This writes the model's field directly, replacing any listener set earlier.
        model.darListener = responseListener;
    }

    /**
     * Set a Tracking listener on the OIS model. This listener is used to
     * pass on the tracking data.
     */
    public void setTrackingListener(OIS.TrackingListener listener)
    {
        model.tListener = listener;
    }

    /**
     * Skips all current and pending ads.
     */
    public void skipAllAds()
    {
        OISlog.d("skipAllAds");

        // The skip tracker fires first, while the current ad is still set, before the
        // subcontrollers reset their views.
        if (model != null && model.getCurrentAd() != null) {
            model.getCurrentAd().callTracker("skip");
        }

        linearController.skip();
        nonLinearController.skip();
        countdownController.skip();
        closeButtonController.skip();
        sponsorController.skip();
        
        // Only views that currently exist are closed.
        if(model.getVpaidView() != null){
            model.getVpaidView().close();
        }
        if(model.getDisplayAdView() != null){
            model.getDisplayAdView().close();
        }        
        if(model.getWebView() != null){
            model.getWebView().close();
        }

        linearMenuController.skip();
    }

    /**
     * Starts the pending ads.
     */
    public void startAd()
    {
        OISlog.d("onBeforeContent");
        // Display ads sit in the preroll queue (see addDisplayAd), and the main controller's
        // before-content step is the way they are started.
        mainController.onBeforeContent();
    }

}
