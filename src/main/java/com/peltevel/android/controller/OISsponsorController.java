/*
 * Shows and hides the sponsor bar in response to the model's sponsor listener callbacks, restyling
 * it from the config each time it is shown.
 */
package com.peltevel.android.controller;

import android.graphics.Color;
import android.view.View;

import com.peltevel.android.model.OISmodel;

public class OISsponsorController {
    
    private OISmodel model;

    public OISsponsorController(OISmodel model) {
        this.model = model;
        
        this.model.setSponsorListener(new OISmodel.SponsorListener() {
            
            public void onShowSponsor() {
                showSponsor();
            }
            
            public void onHideSponsor() {
                hideSponsor();
            }


        });
    }
       
    private void hideSponsor() {
        model.getSponsorView().setVisibility(View.INVISIBLE);  
    }

    /**
     * Colours go through Color.parseColor, which throws IllegalArgumentException for an
     * unparseable string. The sponsor view is raised first and the linear close button after it,
     * so the close button ends up above the bar.
     */
    private void showSponsor() {
        model.getSponsorView().getBackgroundView().setBackgroundColor(Color.parseColor(model.getConfig().getSponsorBarColor()));
        model.getSponsorView().getTextView().setTextColor(Color.parseColor(model.getConfig().getSponsorTextColor()));
        model.getSponsorView().getTextView().setTextSize(model.getConfig().getSponsorTextSize());
        model.getSponsorView().getTextView().setText(model.getConfig().getSponsorText());
        
        model.getSponsorView().updateBackground();
        model.getSponsorView().bringToFront();
        model.getLinearCloseButton().bringToFront();
        model.getSponsorView().setVisibility(View.VISIBLE);
    }
    
    /**
     * Public entry point that hides the bar the same way the listener does.
     */
    public void skip() {
        hideSponsor();
    }
}
