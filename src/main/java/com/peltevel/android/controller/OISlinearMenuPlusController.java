/*
 * Builds and drives the expandable button menu shown over a linear ad. The model calls in through
 * the listener registered in the constructor. The show callback fills the menu view with one
 * button per configured entry, plus an open button and a close button. The hide callback blanks
 * the menu. Opening pauses video, fades in the background, buttons and close button, and sends the
 * menu-open tracker once. Closing fades them back out and resumes video. The two shared fade
 * animations and the opened flag are the only state kept across calls.
 */
package com.peltevel.android.controller;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.peltevel.android.model.OISlinearMenuPlus;
import com.peltevel.android.model.OISmodel;
import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.utils.OISlog;
import com.peltevel.android.view.OISlinearMenuOpenButtonView;
import com.peltevel.android.view.OISlinearMenuTextButtonView;

import java.util.ArrayList;

public class OISlinearMenuPlusController {
    
    private OISmodel model;
    private AlphaAnimation fadeIn;
    private AlphaAnimation fadeOut;
    /**
     * Set by showLinearButtonMenu; the open click handlers read its menu-open tracker URL, so they
     * rely on it having been assigned first.
     */
    private OISlinearMenuPlus linearMenuPlus;
    /**
     * Set true on the first open click and never cleared afterwards, so the menu-open tracker is
     * sent at most once per controller, even across later hide and show calls.
     */
    private boolean menuAlreadyOpened;
    
    public OISlinearMenuPlusController(OISmodel model) {
        this.model = model;
        
        // Show and hide are driven only by the model through this listener, since both handlers
        // are private.
        this.model.setLinearMenuPlusListener(new OISmodel.LinearMenuPlusListener() {

            public void onHideLinearButtonMenuPlus() {
                hideLinearButtonMenu();
            }

            public void onShowLinearButtonMenuPlus() {
                showLinearButtonMenu();
            }

        });
        
        fadeIn = new AlphaAnimation(0.01f, 1.0f);
        // Fill-after keeps the final alpha once the animation ends, so the views stay fully opaque
        // after fading in.
        fadeIn.setFillAfter(true);
        fadeIn.setDuration( this.model.getCurrentAd().getLinearMenuFadeOutDuration() );
        fadeIn.setInterpolator(new DecelerateInterpolator());
        
        // Ends at 0.01 alpha rather than zero; with fill-after the views hold that alpha until
        // fadeIn runs again.
        fadeOut = new AlphaAnimation(1.0f, 0.01f);
        fadeOut.setFillAfter(true);
        fadeOut.setDuration( this.model.getCurrentAd().getLinearMenuFadeOutDuration() );
        fadeOut.setInterpolator(new AccelerateInterpolator());
        
        menuAlreadyOpened = false;
    }

    /**
     * Sends a GET to the given URL through OIShttp; a null or empty URL is only logged.
     */
    private void callTracker(String toCall) {
        
        OISlog.d("callTracker "+toCall);

        if(toCall != null && toCall.length() > 0 ) {
            Log.i("",  "toCall " + toCall);
            OIShttp http = new OIShttp();
            http.get(toCall);
        }
    }
    
    /**
     * Hides the menu view, lets it reset its own state, and reports a menu height of zero on the
     * current ad.
     */
    private void hideLinearButtonMenu() {
        model.getLinearButtonMenuPlusView().setVisibility(View.INVISIBLE);
        model.getLinearButtonMenuPlusView().reset();
        model.getCurrentAd().setLinearMenuHeight(0);
    }

    private void showLinearButtonMenu() {
        
        // Nothing is built when the ad has no menu extension or an empty button list, so the view
        // is left untouched.
        if ( model.getCurrentAd().getLinearMenuPlusExtension() == null || model.getCurrentAd().getLinearMenuPlusExtension().getButtons().size() <= 0 ) {
            return;
        }
    
        linearMenuPlus = model.getCurrentAd().getLinearMenuPlusExtension();
        
        final ArrayList<OISlinearMenuPlus.Button> buttons;  
        
        buttons = linearMenuPlus.getButtons();
        float buttonWidth;
        float buttonHeight;
        
        for(final OISlinearMenuPlus.Button b : buttons) {

            // Read on every iteration, so each button is sized from the menu view's size at the
            // time this runs.
            int totalHeight     = model.getLinearButtonMenuPlusView().getHeight();
            int totalWidth      = model.getLinearButtonMenuPlusView().getWidth();
            int margin = 20;
                
            // Alignment 0 stacks the buttons vertically
            if(linearMenuPlus.getButtonsAlignment() == 0) {
                // Vertical layout: width is 45% of the view; height is the smaller of an equal
                // share minus the margin and 45% of the height, capped at 120. Example with height
                // 600 and 3 buttons: 600/3-20=180 against 270 gives 180, capped to 120;
                // (120+20)*3=420 is under 600, so the margin stays 20.
                buttonWidth      = (int)(0.45 * totalWidth);
                buttonHeight    = Math.min(totalHeight / buttons.size() - margin, (int)(0.45*totalHeight));
                if (buttonHeight > 120) {
                    buttonHeight = 120;
                }

                // When the buttons plus margins would fill or overflow the view, only the margin
                // is halved; the button size already computed is kept.
                if((buttonHeight + margin) * (buttons.size()) >= totalHeight){
                    margin= (int)(0.5 * margin);
                }
            } else {
                // Horizontal layout: fixed height 120, width an equal share minus the margin,
                // limited to 45% of the width. Example with width 800 and 4 buttons: 800/4-20=180
                // against 360 gives 180; (180+20)*4=800 reaches 800, so the margin drops to 10.
                buttonWidth      = Math.min(totalWidth / buttons.size() - margin, (int)(0.45*totalWidth));
                buttonHeight    = 120;

                if((buttonWidth + margin) * (buttons.size()) >= totalWidth){
                    margin= (int)(0.5 * margin);
                }
            }
            
            // Type 1 is styled as a text button with label and background colours; any other type
            // loads its image from the static resource URL.
            OISlinearMenuTextButtonView button = new OISlinearMenuTextButtonView(OISmodel.getContext(), b.getTitle(), b.getType());
            
            if (b.getType() == 1) {
                // Text button
                button.setLabelColor(b.getLabelColor());
                button.setBackgroundColor(b.getBackgroundColor());
            } else {
                // Image button
                button.setImageResourceUrl(b.getStaticResourceURL());
            }
         
            
            button.setSize((int)buttonWidth, (int)buttonHeight);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            
            // The margin goes on top for stacked buttons and on the left for side-by-side ones,
            // matching the direction used for sizing.
            if(linearMenuPlus.getButtonsAlignment() == 0) {
                params.topMargin = (int)margin;
            } else {
                params.leftMargin = (int)margin;
            }
            
            button.setLayoutParams(params);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    
                    // track event
                    if ( b.getClick().getClickTracking() != null && b.getClick().getClickTracking().length() > 0 ) {
                        OIShttp http = new OIShttp();
                        http.get(b.getClick().getClickTracking()); 
                    }
        
                    // Click tracking is sent before any navigation. The click-through URL is the
                    // default target; appDownload, call and map types replace it with a market,
                    // tel or geo URI built from the extra data, e.g. type call with extra data 123
                    // becomes tel:123.
                    String urlToLaunch = b.getClick().getClickThrough();

                    if ( b.getClick().getClickType().equalsIgnoreCase( "appDownload" ) ) {
                        urlToLaunch = "market://details?id=" + b.getClick().getExtraData();
                    } else if ( b.getClick().getClickType().equalsIgnoreCase( "call" ) ) {
                        urlToLaunch = "tel:" + b.getClick().getExtraData();
                    } else if ( b.getClick().getClickType().equalsIgnoreCase( "map" ) ) {
                        urlToLaunch = "geo:0,0?q=" + b.getClick().getExtraData();
                    } 
                    
                    if ( urlToLaunch != null && urlToLaunch.length() > 0 ) {
                    
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(urlToLaunch));
                    
                        // Launches only when at least one activity matches the VIEW intent;
                        // otherwise a fallback, if present, goes to the icon menu view's click
                        // listener, and with neither the click does nothing beyond tracking.
                        Boolean isIntentSafe = OISmodel.getContext().getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
                        
                        if (isIntentSafe) {

                            model.setPauseAdOnFocus(true);
                            OISmodel.getContext().startActivity(i);
                        
                        } else if(b.getClick().getClickFallback() != null) {
                            
                            model.getLinearIconMenuView().fireClickListener(b.getClick().getClickFallback());
                             
                        }
                    }
                }
            });
            
            model.getLinearButtonMenuPlusView().content.addView(button);
        }
        
        // The open button and the whole menu view share the same behaviour: pause video, hide the
        // open container, fade the menu in, and send the open tracker on the first open only.
        OISlinearMenuOpenButtonView openButton = new OISlinearMenuOpenButtonView(OISmodel.getContext(), linearMenuPlus.getCtaPosition(), linearMenuPlus.getCtaLabel());
        openButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                
                if(model.getCurrentAd().getMediaType() == "video") {
                    model.pauseLinear(true);
                }
                
                // Fade animations
                model.getLinearButtonMenuPlusView().open.setVisibility(View.INVISIBLE);
                fadeInButtons();
               
                if (menuAlreadyOpened == false) {
                    callTracker(linearMenuPlus.getMenuOpenTracker()); 
                    menuAlreadyOpened = true;
                }
            }
        });

        model.getLinearButtonMenuPlusView().setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {

                if(model.getCurrentAd().getMediaType() == "video") {
                    model.pauseLinear(true);
                }
                
                // Fade animations
                model.getLinearButtonMenuPlusView().open.setVisibility(View.INVISIBLE);
                fadeInButtons();
                
                if (menuAlreadyOpened == false) {
                    callTracker(linearMenuPlus.getMenuOpenTracker()); 
                    menuAlreadyOpened = true;
                }
            }
        });
        
        model.getLinearButtonMenuPlusView().open.addView(openButton);
        
        // For video ads the menu view's visibility is left as it was.
        if(model.getCurrentAd().getMediaType() != "video"){
            model.getLinearButtonMenuPlusView().setVisibility(View.VISIBLE);
        }
        
        // The close button is fixed at 200 by 70 and sits in the close container with 15 margins
        // at bottom and right; clicking it fades the menu out, shows the open button again and
        // resumes video.
        OISlinearMenuTextButtonView closeButton = new OISlinearMenuTextButtonView(OISmodel.getContext(), "close");
        closeButton.setSize(200, 70);
        closeButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                
                // Fade animations
                fadeOutButtons();
                model.getLinearButtonMenuPlusView().open.setVisibility(View.VISIBLE);
                
                // Video is resumed when closing the linear buttons menu
                if(model.getCurrentAd().getMediaType() == "video") {
                    model.resumeLinear(true);
                }
            }
        });
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = 15;
        params.rightMargin = 15;
        closeButton.setLayoutParams(params);
        model.getLinearButtonMenuPlusView().close.addView(closeButton);
        
    }       
    
    /**
     * Makes the menu buttons and close button clickable, hides the countdown, sets the model's
     * pause-on-focus flag, and fades in the background, content and close containers with the
     * shared animation.
     */
    public void fadeInButtons() {
        
        model.getCountdownView().setVisibility(View.INVISIBLE);
        
        for (int i = 0; i < model.getLinearButtonMenuPlusView().content.getChildCount(); i++) {
            model.getLinearButtonMenuPlusView().content.getChildAt(i).setClickable(true);
        }        
        for (int i = 0; i < model.getLinearButtonMenuPlusView().close.getChildCount(); i++) {
            model.getLinearButtonMenuPlusView().close.getChildAt(i).setClickable(true);
        }   
        
        model.setPauseAdOnFocus(true);
       
        // Visibility is set right after starting the animation; fill-after keeps each container at
        // full alpha when it ends.
        model.getLinearButtonMenuPlusView().bg.startAnimation(fadeIn);
        model.getLinearButtonMenuPlusView().bg.setVisibility(View.VISIBLE); 

        model.getLinearButtonMenuPlusView().content.startAnimation(fadeIn);
        model.getLinearButtonMenuPlusView().content.setVisibility(View.VISIBLE);
        
        model.getLinearButtonMenuPlusView().close.startAnimation(fadeIn);
        model.getLinearButtonMenuPlusView().close.setVisibility(View.VISIBLE);
    }
    
    /**
     * Mirror of fadeInButtons: the countdown returns, the children are made non-clickable, the
     * pause-on-focus flag is cleared, and all three containers fade out and become invisible.
     */
    public void fadeOutButtons() {
        
        model.getCountdownView().setVisibility(View.VISIBLE);
        
        for (int i = 0; i < model.getLinearButtonMenuPlusView().content.getChildCount(); i++) {
            model.getLinearButtonMenuPlusView().content.getChildAt(i).setClickable(false);
        }        
        for (int i = 0; i < model.getLinearButtonMenuPlusView().close.getChildCount(); i++) {
            model.getLinearButtonMenuPlusView().close.getChildAt(i).setClickable(false);
        }        
        
        model.setPauseAdOnFocus(false);

        model.getLinearButtonMenuPlusView().bg.startAnimation(fadeOut);
        model.getLinearButtonMenuPlusView().bg.setVisibility(View.INVISIBLE); 
        
        model.getLinearButtonMenuPlusView().content.startAnimation(fadeOut);
        model.getLinearButtonMenuPlusView().content.setVisibility(View.INVISIBLE);
        
        model.getLinearButtonMenuPlusView().close.startAnimation(fadeOut);
        model.getLinearButtonMenuPlusView().close.setVisibility(View.INVISIBLE);
    }
}
