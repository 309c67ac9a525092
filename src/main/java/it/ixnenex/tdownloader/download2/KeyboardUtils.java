/*
 * Wraps InputMethodManager calls so a null view or a missing service does nothing.
 * toggleSearchToolbar hides the keyboard before any animation, then either just sets the
 * visibility or runs a circular reveal from one action icon's centre that grows to, or shrinks
 * from, the toolbar's diagonal.
 */
package it.ixnenex.tdownloader.download2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for a view, and the search toolbar that goes with it.
 */
public class KeyboardUtils {

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the view's window token, so the view only needs to be attached, not focused.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT marks the request as not directly asked for by the user, so the system
            // may decline it.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Shows (show) or hides the search toolbar toolbarId found in root, with a circular reveal
     * centred on the action icon iconFromRight places from the toolbar's right end (the overflow
     * button, when there is one, comes after it). A hidden toolbar is GONE and takes the keyboard
     * with it. Not laid out yet, it only changes visibility.
     */
    public static void toggleSearchToolbar(View root, Context context, int toolbarId, int iconFromRight, boolean overflow, boolean show) {
        final View toolbar = root == null ? null : root.findViewById(toolbarId);
        if (toolbar == null) {
            return;
        }
        if (!show) {
            hideKeyboard(toolbar);
        }
        // A circular reveal needs an attached, measured view; a width of 0 means the toolbar has
        // not been laid out.
        if (!toolbar.isAttachedToWindow() || toolbar.getWidth() == 0) {
            toolbar.setVisibility(show ? View.VISIBLE : View.GONE);
            return;
        }
        // Each action icon is taken as 48dp wide, in pixels.
        int iconWidth = (int) (48 * context.getResources().getDisplayMetrics().density);
        // Example: width 1080 at density 3 gives an iconWidth of 144; with iconFromRight 1 and
        // overflow set, centerX = 1080 - 72 - 144 = 864.
        int centerX = (int) (toolbar.getWidth() - iconWidth * (iconFromRight - 0.5) - (overflow ? iconWidth : 0));
        int centerY = toolbar.getHeight() / 2;
        // The diagonal covers the whole toolbar from any centre point inside it.
        float radius = (float) Math.hypot(toolbar.getWidth(), toolbar.getHeight());
        Animator animator = ViewAnimationUtils.createCircularReveal(toolbar, centerX, centerY, show ? 0 : radius, show ? radius : 0);
        // Made visible before start so the growing circle is seen. On hide, GONE is set only at
        // the end, after the circle has shrunk.
        if (show) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    toolbar.setVisibility(View.GONE);
                }
            });
        }
        animator.setDuration(250);
        animator.start();
    }
}
