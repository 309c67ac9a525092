// Replacement for flipboard's BottomSheetLayout: a FrameLayout that shows a sheet view at its
// bottom over a dimmed content view; a tap on the dimmed area dismisses it.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {

    private View dimView;
    private View sheetView;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The sheet appears at once, with no slide-in and no dragging to expand or dismiss, unlike
     * flipboard's BottomSheetLayout.
     */
    public void showWithSheetView(View view) {
        if (sheetView != null) {
            dismissSheet();
        }
        dimView = new View(getContext());
        dimView.setBackgroundColor(Color.argb(0x66, 0, 0, 0));
        dimView.setClickable(true);
        dimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        addView(dimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        sheetView = view;
        addView(view, params);
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    /**
     * Only asks for a new layout, while flipboard's layout moves the sheet to its peeked height.
     */
    public void peekSheet() {
        if (sheetView != null) {
            sheetView.requestLayout();
        }
    }

    public void dismissSheet() {
        // the sheet leaves after its slide, so a menu item can still post its click
        final View sheet = sheetView;
        final View dim = dimView;
        sheetView = null;
        dimView = null;
        post(() -> {
            removeView(sheet);
            removeView(dim);
        });
    }
}
