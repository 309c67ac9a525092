/*
 * Switches the model to a new ad slot at content boundaries: preroll before content, postroll
 * after, and midroll when the config marks the current content position as a midroll point. Each
 * switch first resets the state to idle.
 */
package com.peltevel.android.controller;

import com.peltevel.android.model.OISmodel;

public class OISmainController {

    private OISmodel model;

    public OISmainController(OISmodel model) {
        this.model = model;
    }

    public void onBeforeContent() {
        model.setState("idle");
        model.setCurrentAdSlot("preroll");
    }
    
    public void onAfterContent() {
        model.setState("idle");
        model.setCurrentAdSlot("postroll");
    }
    
    public void checkForMidroll() {
        
        int contentPosition = model.getContentPosition();
        
        // A position of zero or below never triggers a midroll.
        if (contentPosition > 0 && model.getConfig().isMidrollAt(contentPosition) ) {
            model.setCurrentMidrollAt(contentPosition);
            model.setState("idle");
            model.setCurrentAdSlot("midroll");
        }

    }

}
