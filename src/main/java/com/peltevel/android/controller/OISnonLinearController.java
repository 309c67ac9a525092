/*
 * Runs the timed lifecycle of a non-linear overlay ad. When the model signals a start, three
 * handlers schedule, relative to that moment, the switch of the ad slot to overlay after the
 * configured delay, a midpoint tracker halfway through the maximum duration, and a complete
 * tracker followed by closing at its end. Closing and skipping both hide the close button and hide
 * and destroy the overlay view.
 */
package com.peltevel.android.controller;

import android.os.Handler;
import android.view.View;

import com.peltevel.android.model.OISmodel;

public class OISnonLinearController {
    
    private OISmodel model;
    /**
     * Each no-argument Handler posts to the looper of the thread that constructs the controller.
     */
    private Handler overlayStartHandler = new Handler();
    private Handler overlayMidpointHandler = new Handler();
    private Handler overlayCloseHandler = new Handler();
    
    private Runnable overlayCloseTask = new Runnable() {
        public void run() {
            model.getCurrentAd().callTracker( "complete" );
            closeOverlay();
        }
    };

    private Runnable overlayMidpointTask = new Runnable() {
        public void run() {
            model.getCurrentAd().callTracker( "midpoint" );
        }
    };
    
    private Runnable overlayStartTask = new Runnable() {
        public void run() {
            model.setCurrentAdSlot("overlay");
        }
    };
    
    public OISnonLinearController(OISmodel model) {
        this.model = model;
        
        this.model.setNonLinearListener(new OISmodel.NonLinearListener() {

            public void onStartOverlay() {
                startOverlay();
            }

            public void onCloseOverlay() {
                closeOverlay();
            }

            public void onSkipOverlay() {
                skipOverlay();
            }

        });
        
    }
    

    private void closeOverlay() {
        
        // Cancels the pending midpoint and complete tasks but leaves the start task scheduled,
        // unlike skipOverlay, which cancels all three.
        overlayMidpointHandler.removeCallbacks(overlayMidpointTask);
        overlayCloseHandler.removeCallbacks(overlayCloseTask);
        
        // The close tracker is sent only while the close button is visible.
        if( model.getNonLinearCloseButton().getVisibility() == View.VISIBLE ) {
            model.getCurrentAd().callTracker( "close" );
        }

        if (model.getCloseButtonListener() != null) {
            model.getCloseButtonListener().onHideNonLinearCloseButton();
        }
        
        if (model.getOverlayView() != null) {
            model.getOverlayView().setVisibility(View.GONE);
            model.getOverlayView().destroy();
        }
    }
    
    private void skipOverlay() {
        
        overlayStartHandler.removeCallbacks(overlayStartTask);
        overlayMidpointHandler.removeCallbacks(overlayMidpointTask);
        overlayCloseHandler.removeCallbacks(overlayCloseTask);
            
        if (model.getCloseButtonListener() != null) {
            model.getCloseButtonListener().onHideNonLinearCloseButton();
        }
        
        if (model.getOverlayView() != null) {
            model.getOverlayView().setVisibility(View.GONE);
            model.getOverlayView().destroy();
        }
    }
    
    private void startOverlay() {
        
        // Config values are seconds, converted to milliseconds. Example: delay 5 and max duration
        // 15 give the start at 5000 ms, the midpoint at (5+round(7.5))*1000=13000 ms and the close
        // at 20000 ms.
        overlayStartHandler.postDelayed(overlayStartTask, model.getConfig().getOverlayDelay()*1000);
        overlayMidpointHandler.postDelayed(overlayMidpointTask, (model.getConfig().getOverlayDelay() + (int) Math.round(( model.getConfig().getMaxOverlayDuration()/2.0)) )*1000);
        overlayCloseHandler.postDelayed(overlayCloseTask, (model.getConfig().getOverlayDelay()+model.getConfig().getMaxOverlayDuration())*1000);

        
    }
    
    public void skip() {
        skipOverlay();
    }
}
