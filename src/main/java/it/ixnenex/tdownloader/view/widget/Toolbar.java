/*
 * Lays out a toolbar whose location bar sits between the home button or edge padding and a group
 * of buttons, and animates it to fill the toolbar when the URL field gains focus. One value,
 * urlFocusChangePercent, drives this: 0 is unfocused and 1 is focused. dispatchDraw turns the
 * value into textbox bounds, drawLocationBar draws the textbox and clips the location bar to it,
 * and setUrlFocusChangePercent translates the bar. The focus listener from onFinishInflate
 * animates the value, and its start and end callbacks set the flags that onMeasure reads to choose
 * the layout slot.
 */
package it.ixnenex.tdownloader.view.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.animation.AnimationConstants;
import it.ixnenex.tdownloader.swipe.BooleanListener;

import java.util.ArrayList;
import java.util.List;

public class Toolbar extends FrameLayout {

    /**
     * Lets ObjectAnimator drive the private percent through setUrlFocusChangePercent, so each
     * frame also updates the translations and redraws.
     */
    private final Property<Toolbar, Float> urlFocusChangePercentProperty =
            new UrlFocusChangePercentProperty(Float.class, "");

    private Drawable background;

    private ImageButton homeButton;
    private ImageButton menuButton;
    private ImageButton toggleTabStackButton;
    private LocationBar locationBar;
    private View toolbarButtons;
    private View urlActionContainer;

    // Padding at the left and right edges of the toolbar
    private int edgePadding;

    private TabCountDrawable tabSwitcherIcon;

    /**
     * Holds the location bar slot in the unfocused layout, recomputed by updateLocationBarMetrics
     * on each measure.
     */
    private int locationBarLeft;
    private int locationBarWidth;
    private float urlFocusChangePercent;

    /**
     * urlFocusLayout selects the full-width layout in onMeasure, pendingLayoutReset freezes the
     * layout while the collapse runs, and animating is set for the duration of the animator set.
     */
    private boolean urlFocusLayout;
    private boolean urlFocused;
    private boolean pendingLayoutReset;
    private boolean animating;

    /**
     * backgroundPadding is the textbox drawable's padding, used to inset the location bar;
     * backgroundBounds is rebuilt in each dispatchDraw and read by drawLocationBar in the same
     * pass.
     */
    private final Rect backgroundPadding = new Rect();
    private final Rect backgroundBounds = new Rect();

    private Animator urlFocusAnimator;

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        background = getResources().getDrawable(R.drawable.textbox);

        // The padding is read here because onFinishInflate applies it to the location bar.
        background.getPadding(backgroundPadding);

        edgePadding = getResources().getDimensionPixelSize(R.dimen.toolbar_edge_padding);
    }

    private int getViewBoundsLeftOfLocationBar() {
        return homeButton.getVisibility() == VISIBLE ?
                homeButton.getMeasuredWidth() : edgePadding;
    }

    private int getViewBoundsRightOfLocationBar() {
        return getMeasuredWidth() - toolbarButtons.getMeasuredWidth();
    }

    /**
     * Draws the textbox at the bounds set in dispatchDraw, then clips the location bar to the
     * inside of its padding, so content outside the growing or shrinking box stays hidden.
     */
    private boolean drawLocationBar(Canvas canvas, long drawingTime) {
        canvas.save();

        // Change our text box to its actual size
        background.setBounds(backgroundBounds);
        background.draw(canvas);

        float left = backgroundBounds.left + backgroundPadding.left;
        float right = backgroundBounds.right - backgroundPadding.right;

        // Below 1, the clip is pulled in by the part of each shift not yet covered. For example,
        // with a leftShift of 40 and a percent of 0.25, left moves in by 40 × 0.75 = 30 pixels; at
        // 1 the clip is the full padded box.
        if (urlFocusChangePercent != 1f) {
            // Each distance is the +- relative distance between the when-focused bounds and the
            // left page elements/right page elements.
            float leftShift = (locationBarLeft - getViewBoundsLeftOfLocationBar());
            float rightShift =
                    (getViewBoundsRightOfLocationBar() - locationBarLeft - locationBarWidth);

            float translation = (1.0f - urlFocusChangePercent);

            left += leftShift * translation;
            right -= rightShift * translation;
        }

        // Clip to the size of the bounds.
        canvas.clipRect(left, backgroundBounds.top + backgroundPadding.top, right,
                backgroundBounds.bottom - backgroundPadding.bottom);

        // Actually draw the location bar
        boolean drawn = super.drawChild(canvas, locationBar, drawingTime);

        canvas.restore();
        return drawn;
    }

    /**
     * Refreshes the unfocused slot, then writes the width and left margin the location bar should
     * have into its layout params. It reports whether either value changed, so that onMeasure
     * knows whether a second measure pass is needed.
     */
    private boolean updateLocationBarLayout(int width) {
        updateLocationBarMetrics();

        ViewGroup.MarginLayoutParams locationBarParams =
                (ViewGroup.MarginLayoutParams) locationBar.getLayoutParams();
        boolean layoutChanged = false;

        int locationBarWidth;
        int locationBarLeft;
        if (urlFocusLayout) {
            // When url focus layout is occurring, we want the LocationBar to take up the entire
            // width when it is laid out. We are moving the padding produced by the "logo like"
            // elements off screen to the left and then using the edge padding to compensate.
            int locationBarPaddingToTrim = 0;

            // Count the left side padding to subtract.
            for (int i = 0; i < locationBar.getChildCount(); i++) {
                View child = locationBar.getChildAt(i);
                if (child == locationBar.getUrlBar()) {
                    // Once we reach the URL bar, all previous "logo like" views are accounted
                    // for.
                    break;
                }
                if (child.getVisibility() != GONE) {
                    locationBarPaddingToTrim += child.getMeasuredWidth();
                }
            }

            // Example: with a width of 400, an edgePadding of 16 and 48 pixels of visible views
            // before the URL field, the width is 400 − 32 + 48 = 416 and the margin is −48 + 16 =
            // −32, which shifts the bar 48 pixels further left than the edge padding alone would.
            locationBarWidth = width - (edgePadding * 2) + locationBarPaddingToTrim;
            locationBarLeft = -locationBarPaddingToTrim + edgePadding;
        } else {
            locationBarWidth = this.locationBarWidth;
            locationBarLeft = this.locationBarLeft;
        }

        if (locationBarParams.width != locationBarWidth ||
                locationBarParams.leftMargin != locationBarLeft) {
            layoutChanged = true;
        }

        locationBarParams.width = locationBarWidth;
        locationBarParams.leftMargin = locationBarLeft;

        return layoutChanged;
    }

    /**
     * Builds the collapse animations over 250 ms: the percent returns to 0, the views before the
     * first view visible when focused fade back in, and a horizontally scrolled URL field scrolls
     * back to its start.
     */
    private void buildUnfocusAnimators(List<Animator> animators) {
        ObjectAnimator backgroundAnimator =
                ObjectAnimator.ofFloat(this, urlFocusChangePercentProperty, 0f);
        backgroundAnimator.setDuration(250);
        backgroundAnimator.setInterpolator(AnimationConstants.TRANSITION_INTERPOLATOR);
        animators.add(backgroundAnimator);

        for (int i = 0; i < locationBar.getChildCount(); i++) {
            View child = locationBar.getChildAt(i);
            if (child == locationBar.getFirstViewVisibleWhenFocused()) {
                break;
            }
            ObjectAnimator animator = ObjectAnimator.ofFloat(child, View.ALPHA, 1);
            animator.setDuration(250);
            animator.setInterpolator(AnimationConstants.TRANSITION_INTERPOLATOR);
            animators.add(animator);
        }

        EditText urlBar = locationBar.getUrlBar();
        if (urlBar.getScrollX() != 0) {
            ObjectAnimator urlBarScroll = ObjectAnimator.ofInt(urlBar, "scrollX",
                    0);
            urlBarScroll.setDuration(250);
            urlBarScroll.setInterpolator(AnimationConstants.TRANSITION_INTERPOLATOR);
            animators.add(urlBarScroll);
        }
    }

    /**
     * Builds the expand animations: the percent goes to 1 and the views before the first view
     * visible when focused fade out, with the same 250 ms timing as the collapse.
     */
    private void buildFocusAnimators(List<Animator> animators) {
        ObjectAnimator backgroundTransition =
                ObjectAnimator.ofFloat(this, urlFocusChangePercentProperty, 1f);
        backgroundTransition.setDuration(250);
        backgroundTransition.setInterpolator(AnimationConstants.TRANSITION_INTERPOLATOR);
        animators.add(backgroundTransition);

        // If the first view visible when focused is not a child here, the loop fades every child.
        for (int i = 0; i < locationBar.getChildCount(); i++) {
            View child = locationBar.getChildAt(i);
            if (child == locationBar.getFirstViewVisibleWhenFocused()) {
                break;
            }
            ObjectAnimator animator = ObjectAnimator.ofFloat(child, View.ALPHA, 0);
            animator.setDuration(250);
            animator.setInterpolator(AnimationConstants.TRANSITION_INTERPOLATOR);
            animators.add(animator);
        }
    }

    /**
     * Computes the unfocused slot. Left starts at the left reference edge and gains the edge
     * padding only when no visible view comes before the URL field. For example, with a 400 pixel
     * toolbar, 96 pixel buttons, a hidden home button, an edgePadding of 16 and nothing visible
     * before the field, left is 16 + 16 = 32 and the width is 400 − 96 − 32 − 16 = 256.
     */
    private void updateLocationBarMetrics() {
        locationBarLeft = getViewBoundsLeftOfLocationBar();
        boolean nonLtrLocationBarChildExists = false;
        for (int i = 0; i < locationBar.getChildCount(); i++) {
            View child = locationBar.getChildAt(i);
            if (child == locationBar.getUrlBar()) {
                break;
            }
            if (child.getVisibility() != GONE) {
                nonLtrLocationBarChildExists = true;
                break;
            }
        }
        if (!nonLtrLocationBarChildExists) {
            locationBarLeft += edgePadding;
        }
        locationBarWidth = getMeasuredWidth() - toolbarButtons.getMeasuredWidth() - locationBarLeft
                - edgePadding;
    }

    /**
     * Stores the percent and, during focus or focus layout, offsets the location bar so that at 0
     * it still appears in its unfocused slot while its layout params already hold the full-width
     * slot.
     */
    private void setUrlFocusChangePercent(float percent) {
        urlFocusChangePercent = percent;

        if (urlFocused || urlFocusLayout) {
            // Translate the url bar to compensate for it not using the full width and height
            // of the parent component during animation.
            int defaultLeft =
                    ((LayoutParams) locationBar.getLayoutParams()).leftMargin;
            // Example: a slot left of 32 and a full-width margin of −32 give a translation of 64
            // at percent 0, 32 at 0.5 and 0 at 1.
            locationBar.setTranslationX((locationBarLeft - defaultLeft) * (1f - percent));

            // This keeps the right bound of the block that is trying to fit in the locationbar's
            // extra width aligned with the right of the location bar itself.
            urlActionContainer.setTranslationX(-locationBar.getTranslationX());
        } else {
            locationBar.setTranslationX(0);
            urlActionContainer.setTranslationX(0);
        }

        locationBar.invalidate();
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Interpolates the textbox bounds from the unfocused slot, outset by the background
        // padding, toward the whole toolbar. At 0 the box spans leftBounds − padding.left to
        // rightBounds + padding.right, starting at the location bar's top and one bar height tall.
        // At 1 it spans −padding.left to width + padding.right and −padding.top to height +
        // padding.bottom, which puts the padding off screen.
        int leftBounds = getViewBoundsLeftOfLocationBar();
        int rightBounds = getViewBoundsRightOfLocationBar();

        int left = (int) ((leftBounds - backgroundPadding.left) * (1f - urlFocusChangePercent)
                - (backgroundPadding.left * urlFocusChangePercent));
        int right = (int) (rightBounds + backgroundPadding.right
                + (getWidth() - (rightBounds + backgroundPadding.right)) * urlFocusChangePercent
                + (backgroundPadding.right * urlFocusChangePercent));
        int top = (int) (locationBar.getY() * (1f - urlFocusChangePercent)
                - (backgroundPadding.top * urlFocusChangePercent));
        int bottom = (int)
                (locationBar.getMeasuredHeight() +
                        (getHeight() - locationBar.getMeasuredHeight() +
                                backgroundPadding.bottom + backgroundPadding.top)
                                * urlFocusChangePercent);

        // bottom is computed as a height, so the rectangle is built from 0 and then moved down by
        // top.
        backgroundBounds.set(left, 0, right, bottom);
        backgroundBounds.offset(0, top);

        // The bounds must be set before super.dispatchDraw, which calls drawChild and therefore
        // drawLocationBar.
        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Only the location bar gets the background and clip; the other children draw normally.
        if (child == locationBar) {
            return drawLocationBar(canvas, drawingTime);
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    public ImageButton getHomeButton() {
        return homeButton;
    }

    public LocationBar getLocationBar() {
        return locationBar;
    }

    public ImageButton getMenuButton() {
        return menuButton;
    }

    public ImageButton getToggleTabStackButton() {
        return toggleTabStackButton;
    }

    @Override
    protected void onFinishInflate() {
        // Finds the child views and installs the tab count icon, starting at one tab. It then
        // insets the location bar by the background padding so its content sits inside the
        // textbox, and registers the focus listener that runs the animations.
        super.onFinishInflate();

        homeButton = (ImageButton) findViewById(R.id.home_button);
        menuButton = (ImageButton) findViewById(R.id.menu_button);
        locationBar = (LocationBar) findViewById(R.id.location_bar);
        toolbarButtons = findViewById(R.id.toolbar_buttons);
        urlActionContainer = findViewById(R.id.url_action_container);

        // Initialize the tab switcher button and its icon
        tabSwitcherIcon = TabCountDrawable.create(getResources(), true);

        setTabCount(1);

        toggleTabStackButton = (ImageButton) findViewById(R.id.tab_switcher_button);
        toggleTabStackButton.setImageDrawable(tabSwitcherIcon);

        locationBar.setPadding(backgroundPadding.left, backgroundPadding.top,
                backgroundPadding.right, backgroundPadding.bottom);

        // Each focus change cancels the running set and starts a new one, so the latest focus
        // value is the one that the final layout follows.
        locationBar.setUrlFocusChangeListener(new BooleanListener() {
            @Override
            public void onChanged(boolean newValue) {
                // Updated before the previous set is canceled. A canceled set's end callback reads
                // its own newValue, so a canceled collapse still clears pendingLayoutReset.
                urlFocused = newValue;
                if (urlFocusAnimator != null) {
                    urlFocusAnimator.cancel();
                }

                List<Animator> animators = new ArrayList<>();

                if (newValue) {
                    buildFocusAnimators(animators);
                } else {
                    buildUnfocusAnimators(animators);
                }

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(animators);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Expanding switches to the full-width layout at once, while collapsing
                        // freezes the current layout through pendingLayoutReset until the end
                        // callback.
                        if (urlFocused) {
                            urlFocusLayout = true;
                            requestLayout();
                        } else {
                            pendingLayoutReset = true;
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The layout returns to the unfocused slot once the collapse has finished
                        // or been canceled.
                        if (!newValue) {
                            urlFocusLayout = false;
                            pendingLayoutReset = false;
                            requestLayout();
                        }
                        locationBar.setUrlFocus(newValue);

                        animating = false;
                    }
                });

                animating = true;
                animatorSet.start();
                // The set is kept so that the next focus change can cancel it.
                urlFocusAnimator = animatorSet;
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // While a collapse is pending, the layout params are left untouched and only the unfocused
        // slot is refreshed, so the bar keeps its full-width slot while the translation animates
        // it back; the view is then measured once.
        if (!pendingLayoutReset) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            boolean didLayoutChange = updateLocationBarLayout(MeasureSpec.getSize(widthMeasureSpec));
            // Since toolbar elements changes their width and left margin based on whether
            // URL focus layout is occurring, the changes in the LocationBar changed the measured
            // size of the Toolbar. Re-measure the Toolbar if needed.
            setUrlFocusChangePercent(urlFocusChangePercent);

            // An unchanged layout needs no second pass; a changed one falls through and is
            // measured again with the new params.
            if (!didLayoutChange) {
                return;
            }
        } else {
            updateLocationBarMetrics();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setTabCount(int count) {
        tabSwitcherIcon.setCount(count, true);
    }

    /**
     * A Property used to update and fetch the current location bar focus change percent.
     */
    private static class UrlFocusChangePercentProperty extends Property<Toolbar, Float> {

        /**
         * The name is only a label; get and set go straight to the field and the setter.
         */
        public UrlFocusChangePercentProperty(Class<Float> type, String name) {
            super(type, name);
        }

        @Override
        public Float get(Toolbar object) {
            return object.urlFocusChangePercent;
        }

        @Override
        public void set(Toolbar object, Float value) {
            object.setUrlFocusChangePercent(value);
        }
    }
}
