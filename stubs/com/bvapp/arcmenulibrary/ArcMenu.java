// Replacement for bvapp's ArcMenu: a round button that opens and closes the menu (shows or hides
// the child views given in XML), swaps its open/close icon, and hides while a list scrolls down.
package com.bvapp.arcmenulibrary;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public class ArcMenu extends FrameLayout {

    private final ImageView button;
    private int openIcon;
    private int closeIcon;
    private boolean open;
    private float fromDegrees;
    private float toDegrees;
    private int minRadius;
    private boolean tooltipShown = true;
    private int toolTipBackColor;
    private int toolTipTextColor;
    private float toolTipCorner;
    private float toolTipPadding;
    private int toolTipTextSize;
    private int toolTipSide;
    private int[] anim = new int[0];

    public ArcMenu(Context context) {
        this(context, null);
    }

    public ArcMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = Math.round(56 * getResources().getDisplayMetrics().density);
        button = new ImageView(context);
        button.setScaleType(ImageView.ScaleType.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0xFF9E9E9E);
        button.setBackground(background);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setOpen(!open);
            }
        });
        addView(button, new LayoutParams(size, size, Gravity.BOTTOM | Gravity.END));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        button.bringToFront();
        setOpen(false);
    }

    private void setOpen(boolean open) {
        this.open = open;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != button) {
                child.setVisibility(open ? VISIBLE : GONE);
            }
        }
        int icon = open ? closeIcon : openIcon;
        if (icon != 0) {
            button.setImageResource(icon);
        }
    }

    public void setIcon(int openIcon, int closeIcon) {
        this.openIcon = openIcon;
        this.closeIcon = closeIcon;
        setOpen(open);
    }

    /**
     * The arc and radius are only stored: this stub shows the items stacked in the FrameLayout and
     * never lays them out on an arc as bvapp's ArcMenu does.
     */
    public void setArc(float fromDegrees, float toDegrees) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
    }

    public void setMinRadius(int minRadius) {
        this.minRadius = minRadius;
    }

    /**
     * The tooltip settings here are kept but never drawn, so no item shows a tooltip.
     */
    public void showTooltip(boolean show) {
        this.tooltipShown = show;
    }

    public void setToolTipBackColor(int color) {
        this.toolTipBackColor = color;
    }

    public void setToolTipCorner(float corner) {
        this.toolTipCorner = corner;
    }

    public void setToolTipPadding(float padding) {
        this.toolTipPadding = padding;
    }

    public void setToolTipTextSize(int size) {
        this.toolTipTextSize = size;
    }

    public void setToolTipTextColor(int color) {
        this.toolTipTextColor = color;
    }

    public void setToolTipSide(int side) {
        this.toolTipSide = side;
    }

    /**
     * The durations and animations are stored and never applied, so the menu opens and closes at
     * once instead of animating.
     */
    public void setAnim(int openDuration, int closeDuration, int openAnim, int closeAnim, int itemOpenAnim, int itemCloseAnim) {
        this.anim = new int[] {openDuration, closeDuration, openAnim, closeAnim, itemOpenAnim, itemCloseAnim};
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (dy > 0) {
                    setOpen(false);
                    setVisibility(GONE);
                } else if (dy < 0) {
                    setVisibility(VISIBLE);
                }
            }
        });
    }
}
