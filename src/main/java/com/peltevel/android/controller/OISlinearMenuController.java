/*
 * Builds and drives the two menus of the current linear ad held by OISmodel: a text-button menu
 * and an icon menu placed in a 3x3 grid of groups or at numeric overlay coordinates. The
 * constructor registers a listener on the model, so model events show, hide or fade the menus, and
 * it builds one shared pair of fade animations. Showing either menu first calls
 * hideLinearIconMenu, which resets the icon view and zeroes the stored menu height. Each icon
 * reports when it is finished; the controller then measures the tallest relevant group, shrinks
 * all icons if the menu exceeds the ad's height limit, stores the height and resizes the ad view.
 * Button and icon clicks fire their click tracker through OIShttp, then open the click URL, hand
 * clickBack to the icon menu view, or start a share chooser.
 */
package com.peltevel.android.controller;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.peltevel.android.model.OISenv;
import com.peltevel.android.model.OISmodel;
import com.peltevel.android.model.OISvast2;
import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.view.OISlinearIconView;
import com.peltevel.android.view.OISlinearMenuOpenButtonView;
import com.peltevel.android.view.OISlinearMenuTextButtonView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All menu views are reached through the model on each use, so this controller keeps no view
 * references of its own besides the icon and button lists.
 */
public class OISlinearMenuController {

    // handler for icons
    private Handler fadeOutHandler = new Handler();
    /**
     * The same Runnable instance is both posted and removed on fadeOutHandler, so removeCallbacks
     * can cancel a pending fade-out; a new instance per post could not be cancelled.
     */
    private Runnable fadeOutIconsTask = new Runnable() {
        public void run() {
            fadeOutIcons();
        }
    };

    // parent
    private OISmodel model;

    // icons
    private ArrayList<OISvast2.SClinearIcon> icons;
    // text button
    private ArrayList<OISvast2.SClinearButton> buttons;

    // animation
    private AlphaAnimation fadeIn,fadeOut;

    /**
     * The current ad must already be set on the model, because both animation durations are read
     * from it here and are fixed for the life of this controller.
     */
    public OISlinearMenuController(OISmodel model) {
        // store parent
        this.model = model;

        // register model for events
        this.model.setLinearMenuListener(new OISmodel.LinearMenuListener() {

            // Fade requests for the button menu are ignored; that menu fades only through its open
            // and close buttons.
            @Override
            public void onFadeLinearButtonMenu() {
            }

            @Override
            public void onFadeLinearIconMenu() {
                // Going through fadeInIcons also restarts the automatic fade-out timer.
                fadeInIcons();
            }

            @Override
            public void onHideLinearButtonMenu() {
                hideLinearButtonMenu();
            }

            @Override
            public void onHideLinearIconMenu() {
                hideLinearIconMenu();
            }

            @Override
            public void onShowLinearButtonMenu() {
                showLinearButtonMenu();
            }

            @Override
            public void onShowLinearIconMenu() {
                showLinearIconMenu();
            }
        });

        // fade animations for the linear menus
        fadeIn = new AlphaAnimation(0.01f, 1.00f);
        // setFillAfter keeps the end alpha after the animation finishes, so a faded-out menu stays
        // at 0.01 alpha instead of jumping back to full opacity.
        fadeIn.setFillAfter(true);
        // Fade-in uses the fade-out duration getter as well, so both animations last equally long.
        fadeIn.setDuration(this.model.getCurrentAd().getLinearMenuFadeOutDuration());
        fadeIn.setInterpolator(new DecelerateInterpolator());

        fadeOut = new AlphaAnimation(1.00f, 0.01f);
        fadeOut.setFillAfter(true);
        fadeOut.setDuration(this.model.getCurrentAd().getLinearMenuFadeOutDuration());
        fadeOut.setInterpolator(new AccelerateInterpolator());
    }

    /**
     * Converts dp to pixels with the display density, then in portrait removes half of the gain.
     * Example: 40 dp at density 2 gives 80 px; in portrait 80 - round(40/2.0) = 60. At density 1
     * px equals dp and nothing changes.
     */
    private int getPixels(int dp) {
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, OISmodel.getContext().getResources().getDisplayMetrics());
        // in portrait, subtract half the difference between pixels and dp
        if (OISenv.orientation().equals("portrait")) px -= Math.round((px-dp)/2.0);
        return px;
    }

    /**
     * Both hide methods zero the same menu height on the current ad, so hiding either menu clears
     * the height stored for the icon menu.
     */
    private void hideLinearButtonMenu() {
        // hide linear button menu
        model.getLinearButtonMenuView().setVisibility(View.INVISIBLE);
        model.getLinearButtonMenuView().reset();
        // reset linear menu height
        model.getCurrentAd().setLinearMenuHeight(0);
    }

    private void hideLinearIconMenu() {
        // hide linear icon menu
        model.getLinearIconMenuView().setVisibility(View.INVISIBLE);
        model.getLinearIconMenuView().reset();
        // reset linear menu height
        model.getCurrentAd().setLinearMenuHeight(0);
    }

    /**
     * Replaces each child's layout params with fresh fixed-size params built from its current
     * measured size, so any earlier margins on the children are dropped. Sizes come from
     * getWidth/getHeight and are 0 before layout. Example: factor 0.8 turns a 100x60 icon into
     * 80x48.
     */
    private void scaleIcons(LinearLayout l, double factor) {
        for (int i=0;i<l.getChildCount();i++) {
            View button = l.getChildAt(i);
            int width = l.getChildAt(i).getWidth();
            width = (int) Math.round(width*factor);
            int height = l.getChildAt(i).getHeight();
            height = (int) Math.round(height*factor);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            button.setLayoutParams(params);
        }
    }

    /**
     * Lists every activity accepting ACTION_SEND text/plain and keeps those whose package or
     * activity name, lowercased, contains network; network must therefore be lowercase. The
     * message, or url for facebook, must be non-null since it is trimmed. If no app matches,
     * nothing is started.
     */
    private void share(String network, String message, String url, String image) {
        // Set before anything else, so the resume-on-focus flag is on even when no chooser is
        // shown.
        model.setResumeAdOnFocus(true);

        List<Intent> shareIntents = new ArrayList<Intent>();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        PackageManager pm = OISmodel.getContext().getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);

        if (!resInfo.isEmpty()){
            for (ResolveInfo resolveInfo : resInfo) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if (resolveInfo.activityInfo.packageName.toLowerCase(Locale.getDefault()).contains(network)
                ||  resolveInfo.activityInfo.name.toLowerCase(Locale.getDefault()).contains(network)) {
                    // The reassignment sticks for the rest of the loop, so every facebook match
                    // shares the URL rather than the message.
                    if (network.equals("facebook")) message = url;
                    intent.putExtra(Intent.EXTRA_TEXT, message.trim());
                    intent.setPackage(resolveInfo.activityInfo.packageName);
                    shareIntents.add(intent);
                }
            }
            // only show the chooser if a matching app was found
            if (!shareIntents.isEmpty()) {
                // The first match becomes the chooser's main intent and the rest are passed as
                // initial intents, so the chooser lists every matching app once.
                Intent chooserIntent = Intent.createChooser(shareIntents.remove(0), "Share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntents.toArray(new Parcelable[] { }));
                OISmodel.getContext().startActivity(chooserIntent);
            }
        }
    }

    /**
     * Adds up to three text buttons, an open button and a close button to the button menu view.
     * Sizes come from the menu view's current width and height, so they depend on the view having
     * been laid out.
     */
    private void showLinearButtonMenu() {
        // make sure we hide open linear icon menu
        hideLinearIconMenu();
        // make sure we have buttons to draw
        if (model.getCurrentAd().getLinearMenuButtons() != null
        &&  model.getCurrentAd().getLinearMenuButtons().size() > 0) {
            // set buttons
            buttons = model.getCurrentAd().getLinearMenuButtons();
            // at most 3 linear buttons are added
            int max = 4;
            // go through all buttons
            for (final OISvast2.SClinearButton button : buttons) {
                // decrease max buttons
                max--;
                // check if we may add more buttons
                if (max > 0) {
                    // get menu height including paddings
                    int height = model.getLinearButtonMenuView().getHeight();
                    // get menu width including paddings
                    int width = model.getLinearButtonMenuView().getWidth();
                    float padding = 20;
                    // calculate button height, capped at 95
                    float buttonheight = Math.min(height/buttons.size() - 20, 95);
                    // calculate total height of all buttons with padding
                    float remainingheight = (buttonheight+20)*buttons.size();
                    // halve the padding if the buttons do not fit into the menu height
                    if (remainingheight >= height) {
                        float dif = 20;
                        // Always yields 10, half of the default padding.
                        padding = (float)(dif-dif/2);
                    }
                    // button width is 45% of the menu width
                    int buttonwidth = (int)(width*0.45);
                    // create button
                    final OISlinearMenuTextButtonView l = new OISlinearMenuTextButtonView(OISmodel.getContext(), button.title);
                    l.setSize(buttonwidth, (int) buttonheight);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = 0;
                    // max is 3 for the first added button and 2 or 1 for the next two, so only
                    // buttons after the first get a top margin.
                    if (max < 3) lp.topMargin = (int) padding;
                    l.setLayoutParams(lp);
                    l.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // fire click tracker if set
                            if (button.clickTrack.length() > 0) {
                                OIShttp h = new OIShttp();
                                h.get(button.clickTrack);
                            }
                            // fire predefined action if set and available
                            if (button.click.length() > 0) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(button.click));
                                // Checks that at least one activity can handle the VIEW intent
                                // before starting it; otherwise clickBack goes to the click
                                // listener of the icon menu view, not the button menu view.
                                Boolean intentSafe = OISmodel.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
                                if (intentSafe) {
                                    // pause ad while user is at other app or browser
                                    model.setPauseAdOnFocus(true);
                                    OISmodel.getContext().startActivity(intent);
                                }
                                else {
                                    model.getLinearIconMenuView().fireClickListener(button.clickBack);
                                }
                            }
                        }
                    });
                    // Buttons go into the content container, which fadeInButtons and
                    // fadeOutButtons enable and disable.
                    model.getLinearButtonMenuView().content.addView(l);
                }
            }

            // add open button
            OISlinearMenuOpenButtonView open = new OISlinearMenuOpenButtonView(OISmodel.getContext());
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening pauses playback only for video ads, hides the open button container
                    // and fades in the buttons; the menu view's own click handler below does
                    // exactly the same.
                    if ("video".equals(model.getCurrentAd().getMediaType())) model.pauseLinear(true);
                    model.getLinearButtonMenuView().open.setVisibility(View.INVISIBLE);
                    fadeInButtons();
                }
            });

            // also open the menu when the menu view itself is clicked
            model.getLinearButtonMenuView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("video".equals(model.getCurrentAd().getMediaType())) model.pauseLinear(true);
                    model.getLinearButtonMenuView().open.setVisibility(View.INVISIBLE);
                    fadeInButtons();
                }
            });

            model.getLinearButtonMenuView().open.addView(open);

            // Only non-video ads make the menu view visible here; for video its visibility is left
            // as it already is.
            if (!"video".equals(model.getCurrentAd().getMediaType())) model.getLinearButtonMenuView().setVisibility(View.VISIBLE);

            // add close button
            final OISlinearMenuTextButtonView close = new OISlinearMenuTextButtonView(OISmodel.getContext(), "close");
            // Fixed size in raw pixels, not passed through getPixels.
            close.setSize(200, 70);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reverses the open action: fade out, show the open button again and resume
                    // playback for video ads.
                    fadeOutButtons();
                    model.getLinearButtonMenuView().open.setVisibility(View.VISIBLE);
                    if ("video".equals(model.getCurrentAd().getMediaType())) model.resumeLinear(true);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = 15;
            lp.rightMargin = 15;
            close.setLayoutParams(lp);
            model.getLinearButtonMenuView().close.addView(close);
        }
    }

    /**
     * Rebuilds the icon menu from the current ad's icons. Every icon gets a view, listeners and a
     * resource load, but it is attached only when its position matches a named group or parses as
     * overlay coordinates.
     */
    private void showLinearIconMenu() {
        // make sure old icon menu is hidden
        hideLinearIconMenu();
        // make sure we have icons to draw
        if (model.getCurrentAd().getLinearMenuIcons() != null
        &&  model.getCurrentAd().getLinearMenuIcons().size() > 0) {
            // loop through all icons
            icons = model.getCurrentAd().getLinearMenuIcons();
            for (final OISvast2.SClinearIcon icon : icons) {
                // create icon view
                final OISlinearIconView view = new OISlinearIconView(OISmodel.getContext());
                // Converted through getPixels, so the view size follows density and orientation;
                // the overlay math below uses the raw icon sizes.
                view.setDimensions(0, 0, getPixels(icon.width), getPixels(icon.height));
                // set icon
                view.setIcon(icon);
                // make sure icon is visible
                view.setVisibility(View.VISIBLE);

                // outside overlay mode the menu position overrides the vertical icon position
                if (!model.getCurrentAd().getLinearMenuPosition().equals("overlay")) {
                    // This writes into the ad's own icon object, so the replaced yPos persists for
                    // later calls and later lookups of that icon.
                    icon.yPos = model.getCurrentAd().getLinearMenuPosition();
                }

                // add icon in the correct position
                LinearLayout linearMenuIconsGroup = null;
                // Exact, case-sensitive string matches; xPos must be left, center or right and
                // yPos top, middle or bottom to land in a group.
                if (icon.xPos.equals("left") && icon.yPos.equals("top")) {
                    linearMenuIconsGroup = model.getLinearIconMenuView().topLeft;
                }
                else if (icon.xPos.equals("left") && icon.yPos.equals("middle")) {
                    linearMenuIconsGroup = model.getLinearIconMenuView().middleLeft;
                }
                else if (icon.xPos.equals("left") && icon.yPos.equals("bottom")) {
                    linearMenuIconsGroup = model.getLinearIconMenuView().bottomLeft;
                }
                else if (icon.xPos.equals("center") && icon.yPos.equals("top")) {
                    linearMenuIconsGroup = model.getLinearIconMenuView().topCenter;
                }
                else if (icon.xPos.equals("center") && icon.yPos.equals("middle")) {
                    linearMenuIconsGroup = model.getLinearIconMenuView().middleCenter;
                }
                else if (icon.xPos.equals("center") && icon.yPos.equals("bottom")) {
                    linearMenuIconsGroup = model.getLinearIconMenuView().bottomCenter;
                }
                else if (icon.xPos.equals("right") && icon.yPos.equals("top")) {
                    linearMenuIconsGroup = model.getLinearIconMenuView().topRight;
                }
                else if (icon.xPos.equals("right") && icon.yPos.equals("middle")) {
                    linearMenuIconsGroup = model.getLinearIconMenuView().middleRight;
                }
                else {
                    // Anything that is not one of the nine named combinations falls here; outside
                    // overlay mode such an icon is never attached.
                    if (icon.xPos.equals("right") && icon.yPos.equals("bottom")) {
                        linearMenuIconsGroup = model.getLinearIconMenuView().bottomRight;
                    }
                    // handle numeric overlay positions
                    else {
                        // insert to icon view
                        if (model.getCurrentAd().getLinearMenuPosition().equals("overlay")) {
                            try {
                                // extract overlay coordinates
                                int x = Integer.parseInt(icon.xPos);
                                // If either coordinate is not an integer the exception is
                                // swallowed before addView, so the icon is silently not shown.
                                int y = Integer.parseInt(icon.yPos);

                                // add to icon menu view
                                model.getLinearIconMenuView().addView(view);

                                // negative coordinates are relative to the right and bottom edges
                                if (x < 0) x = x + (model.getAdViewWidth()-icon.width);
                                if (y < 0) y = y + (model.getAdViewHeight()-model.getOffsetBottom()-icon.height);

                                // Margins from the top-left corner put the icon at x, y inside the
                                // icon menu view.
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                lp.leftMargin = x;
                                lp.topMargin = y;

                                view.setLayoutParams(lp);
                            } catch (NumberFormatException e) {}
                        }
                    }
                }
                // add it to the named position group if one matched
                if (linearMenuIconsGroup != null) linearMenuIconsGroup.addView(view);

                // recalculate the menu height once the icon is finished
                view.setFinishListener(new OISlinearIconView.FinishListener() {
                    // Runs once per finished icon, and each run rescans all groups, so the final
                    // result reflects every icon laid out so far. Icons placed by overlay
                    // coordinates sit directly in the icon menu view, not in a group, so they
                    // never add to lh.
                    @Override
                    public void onFinish() {
                        // position overlay if set
                        model.getLinearIconMenuView().placeTo(model.getAdViewWidth(), model.getAdViewHeight(), model.getOffsetTop(), model.getOffsetBottom());

                        // lh collects the tallest group for the menu position; with a position
                        // other than top, bottom or overlay it stays 0 and nothing is scaled or
                        // stored.
                        int lh = 0;
                        // check top positions and set max height if that is the case
                        if (model.getCurrentAd().getLinearMenuPosition() != null && model.getCurrentAd().getLinearMenuPosition().equals("top")) {
                            // Comparing with 0 here is the same as comparing with lh, which is
                            // still 0.
                            if (model.getLinearIconMenuView().topLeft.getHeight() > 0) lh = model.getLinearIconMenuView().topLeft.getHeight();
                            if (model.getLinearIconMenuView().topCenter.getHeight() > lh) lh = model.getLinearIconMenuView().topCenter.getHeight();
                            if (model.getLinearIconMenuView().topRight.getHeight() > lh) lh = model.getLinearIconMenuView().topRight.getHeight();
                        }
                        // check bottom positions and set max height if that is the case
                        if (model.getCurrentAd().getLinearMenuPosition() != null && model.getCurrentAd().getLinearMenuPosition().equals("bottom")) {
                            if (model.getLinearIconMenuView().bottomLeft.getHeight() > lh) lh = model.getLinearIconMenuView().bottomLeft.getHeight();
                            if (model.getLinearIconMenuView().bottomCenter.getHeight() > lh) lh = model.getLinearIconMenuView().bottomCenter.getHeight();
                            if (model.getLinearIconMenuView().bottomRight.getHeight() > lh) lh = model.getLinearIconMenuView().bottomRight.getHeight();
                        }
                        // check for overlay positions and set max height if that is the case
                        if (model.getCurrentAd().getLinearMenuPosition() != null && model.getCurrentAd().getLinearMenuPosition().equals("overlay")) {
                            if (model.getLinearIconMenuView().topLeft.getHeight() > lh) lh = model.getLinearIconMenuView().topLeft.getHeight();
                            if (model.getLinearIconMenuView().topCenter.getHeight() > lh) lh = model.getLinearIconMenuView().topCenter.getHeight();
                            if (model.getLinearIconMenuView().topRight.getHeight() > lh) lh = model.getLinearIconMenuView().topRight.getHeight();

                            if (model.getLinearIconMenuView().middleLeft.getHeight() > lh) lh = model.getLinearIconMenuView().middleLeft.getHeight();
                            if (model.getLinearIconMenuView().middleCenter.getHeight() > lh) lh = model.getLinearIconMenuView().middleCenter.getHeight();
                            if (model.getLinearIconMenuView().middleRight.getHeight() > lh) lh = model.getLinearIconMenuView().middleRight.getHeight();

                            if (model.getLinearIconMenuView().bottomLeft.getHeight() > lh) lh = model.getLinearIconMenuView().bottomLeft.getHeight();
                            if (model.getLinearIconMenuView().bottomCenter.getHeight() > lh) lh = model.getLinearIconMenuView().bottomCenter.getHeight();
                            if (model.getLinearIconMenuView().bottomRight.getHeight() > lh) lh = model.getLinearIconMenuView().bottomRight.getHeight();
                        }
                        // check for maximum percentage height of linear menu
                        if (lh > 0) {
                            // Integer percent, so fractions are dropped, e.g. 100 px in a 480 px
                            // ad gives 20, not 20.8. The ad view height must be non-zero here or
                            // the division throws.
                            int percent = lh*100/model.getAdViewHeight();
                            if (percent > model.getCurrentAd().getLinearMenuMaxHeightPercent()) {
                                double factor = model.getCurrentAd().getLinearMenuMaxHeightPercent();
                                // Ratio of allowed to actual percent. Example: lh 120 in 480 px is
                                // 25%; with a limit of 20 the factor is 20/25.0 = 0.8.
                                factor = factor/(lh*100d/model.getAdViewHeight());
                                // shrink all icons in all positions to fulfil maximum height
                                scaleIcons(model.getLinearIconMenuView().topLeft, factor);
                                scaleIcons(model.getLinearIconMenuView().topCenter, factor);
                                scaleIcons(model.getLinearIconMenuView().topRight, factor);

                                scaleIcons(model.getLinearIconMenuView().middleLeft, factor);
                                scaleIcons(model.getLinearIconMenuView().middleCenter, factor);
                                scaleIcons(model.getLinearIconMenuView().middleRight, factor);

                                scaleIcons(model.getLinearIconMenuView().bottomLeft, factor);
                                scaleIcons(model.getLinearIconMenuView().bottomCenter, factor);
                                scaleIcons(model.getLinearIconMenuView().bottomRight, factor);
                            }
                            // store linear menu height
                            model.getCurrentAd().setLinearMenuHeight(lh);
                        }
                        // reset parent ad view size
                        model.setDimensions(model.getAdViewWidth(), model.getAdViewHeight());
                    }
                });

                // attach touch listener
                view.setTouchListener(new OISlinearIconView.TouchListener() {
                    @Override
                    public void onTouchDown(OISlinearIconView current, OISvast2.SClinearIcon icon) {
                        // Press shows the highlight image; release restores the normal one before
                        // acting on the click.
                        view.loadHighlightResource();
                    }
                    @Override
                    public void onTouchUp(OISlinearIconView current, OISvast2.SClinearIcon icon) {
                        view.loadResource();
                        // fire click tracker if set
                        if (icon.clickTrack.length() > 0) {
                            OIShttp h = new OIShttp();
                            h.get(icon.clickTrack);
                        }
                        // open click target if no social network is set
                        if (icon.socialNetwork.length() == 0 && icon.click.length() > 0) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(icon.click));
                            Boolean intentSafe = OISmodel.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
                            if (intentSafe) {
                                // resume ad when user returns from other app or browser
                                model.setResumeAdOnFocus(true);
                                OISmodel.getContext().startActivity(intent);
                            }
                            else {
                                model.getLinearIconMenuView().fireClickListener(icon.clickBack);
                            }
                        }
                        // otherwise fire share intent
                        else {
                            // Twitter is matched by the substring twit in package or activity
                            // names; any other network name does nothing.
                            if (icon.socialNetwork.equals("twitter")) share("twit", icon.socialMessage, icon.socialURL, icon.socialImage);
                            else if (icon.socialNetwork.equals("facebook")) share("facebook", icon.socialMessage, icon.socialURL, icon.socialImage);
                        }
                    }
                });

                // Loading starts only after both listeners are attached.
                view.loadResource();
            }
        }
        // make sure icon menu gets visible
        model.getLinearIconMenuView().setVisibility(View.VISIBLE);
        // Runs even when the ad has no icons, so the empty menu is still shown and the fade-out
        // timer is still scheduled.
        fadeInIcons();
    }

    /**
     * Each part starts the shared fadeIn animation and is then made visible; the countdown is
     * hidden and pause-on-focus turned on for as long as the buttons are open.
     */
    public void fadeInButtons() {
        // hide countdown during fade in animation
        model.getCountdownView().setVisibility(View.INVISIBLE);
        // enable clicks on linear buttons
        for (int i=0;i<model.getLinearButtonMenuView().content.getChildCount();i++) {
            View button = model.getLinearButtonMenuView().content.getChildAt(i);
            // fadeOutButtons turns this off again, so hidden buttons do not take clicks.
            button.setClickable(true);
        }
        // pause ad when user interacts and goes to other app
        model.setPauseAdOnFocus(true);
        // display background
        model.getLinearButtonMenuView().bg.startAnimation(fadeIn);
        model.getLinearButtonMenuView().bg.setVisibility(View.VISIBLE);
        // fade in buttons
        model.getLinearButtonMenuView().content.startAnimation(fadeIn);
        model.getLinearButtonMenuView().content.setVisibility(View.VISIBLE);
        // display close button
        model.getLinearButtonMenuView().close.startAnimation(fadeIn);
        model.getLinearButtonMenuView().close.setVisibility(View.VISIBLE);
    }

    /**
     * Removing any pending task before posting leaves at most one fade-out queued. The delay adds
     * the fade duration, so the fade-out starts fadeOutAfter after the fade-in ends, e.g. 3000 +
     * 500 gives 3500 ms.
     */
    public void fadeInIcons() {
        // fade in icons
        model.getLinearIconMenuView().startAnimation(fadeIn);
        // remove old handler
        fadeOutHandler.removeCallbacks(fadeOutIconsTask);
        // register fade out with specific fadeOutAfter timer parameter
        fadeOutHandler.postDelayed(
                fadeOutIconsTask,
                model.getCurrentAd().getLinearMenuFadeOutAfter() + model.getCurrentAd().getLinearMenuFadeOutDuration()
        );
    }

    /**
     * Mirror of fadeInButtons: the countdown returns, clicks are disabled and pause-on-focus is
     * turned off.
     */
    public void fadeOutButtons() {
        // display countdown after fade out
        model.getCountdownView().setVisibility(View.VISIBLE);
        // disable clicks on linear buttons
        for (int i=0;i<model.getLinearButtonMenuView().content.getChildCount();i++) {
            View button = model.getLinearButtonMenuView().content.getChildAt(i);
            button.setClickable(false);
        }
        // no longer pause ad on focus change
        model.setPauseAdOnFocus(false);
        // hide background
        model.getLinearButtonMenuView().bg.startAnimation(fadeOut);
        model.getLinearButtonMenuView().bg.setVisibility(View.INVISIBLE);
        // close buttons
        model.getLinearButtonMenuView().content.startAnimation(fadeOut);
        model.getLinearButtonMenuView().content.setVisibility(View.INVISIBLE);
        // hide close button
        model.getLinearButtonMenuView().close.startAnimation(fadeOut);
        model.getLinearButtonMenuView().close.setVisibility(View.INVISIBLE);
    }

    /**
     * Only animates; the view stays VISIBLE and, with fill-after, rests at 0.01 alpha until the
     * next fadeInIcons.
     */
    public void fadeOutIcons() {
        // fade out icons
        model.getLinearIconMenuView().startAnimation(fadeOut);
        // cancel pending fade out
        fadeOutHandler.removeCallbacks(fadeOutIconsTask);
    }

    public void fireClickThruTracker() {
        // Delegates to the current ad's tracker for the click event.
        model.getCurrentAd().callTracker("click");
    }

    public void skip() {
        // hide icon menu in all cases
        hideLinearIconMenu();
    }
}
