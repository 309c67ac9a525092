/*
 * A tab thumbnail made of a CardView holding the thumbnail image, plus a close button that
 * overlaps the thumbnail's top-left corner. onMeasure reserves room around the thumbnail for half
 * the close button and for the card's padding. onLayout bottom-aligns the card and places the
 * button, and the card paints a stroked highlight rectangle over the thumbnail while it is
 * activated. Clicks on the card or the button reach the Callback2 through onClick, and bindTab
 * loads a tab's thumbnail into a recycled view.
 */
package it.ixnenex.tdownloader.view.widget;

import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.model.TabRecycler;
import it.ixnenex.webtab.util.CanvasHelper;

public class TabThumbView extends ViewGroup implements View.OnClickListener {

    private static final int defaultActivatedColor = Color.parseColor("#cc0066");
    /**
     * Card foregrounds, state list animators and elevation are used only from Lollipop on; on
     * older versions the card draws the ripple itself.
     */
    private static final boolean hasElevation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    private final int buttonSize;
    private final int thumbSize;
    private final CardView card;
    private final ImageView thumbnail;
    private final Paint highlightPaint;
    private final Rect highlightBounds = new Rect();
    private final ImageView closeButton;
    private Drawable rippleDrawable;
    private Callback2 callback;

    @SuppressLint("NewApi")
    public TabThumbView(Context context) {
        super(context);
        buttonSize = context.getResources().getDimensionPixelSize(R.dimen.btn_size);
        thumbSize = context.getResources().getDimensionPixelSize(R.dimen.tab_thumb_size);
        highlightPaint = new Paint();
        highlightPaint.setColor(defaultActivatedColor);
        highlightPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp rounded to whole pixels: at density 3 it is (int)(6 + 0.5) = 6 px.
        highlightPaint.setStrokeWidth((int)((context.getResources().getDisplayMetrics().density * 2.0f) + 0.5f));

        ContextThemeWrapper darkContext =
                new ContextThemeWrapper(context,
                        R.style.Theme_AppCompat_Light);

        // Both ripples are built from the theme's selectable item backgrounds, the bordered one
        // for the card and the borderless one for the close button; a missing attribute gives
        // resource id 0.
        final TypedArray array = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground, R.attr.selectableItemBackgroundBorderless});

        final int selectableItemBackground = array.getResourceId(0, 0);
        rippleDrawable = CanvasHelper.createRipple(darkContext, selectableItemBackground);

        final int selectableItemBackgroundBorderless = array.getResourceId(1, 0);
        final Drawable closeRippleDrawable = CanvasHelper.createRipple(darkContext, selectableItemBackgroundBorderless);

        array.recycle();

        // From Lollipop on, the card shows the ripple as its foreground and overrides only the
        // drawing that adds the highlight.
        if (hasElevation) {
            card = new CardView(context) {
                @Override
                protected void dispatchDraw(Canvas canvas) {
                    super.dispatchDraw(canvas);
                    if (isActivated()) {
                        canvas.drawRect(highlightBounds, highlightPaint);
                    }
                }
            };
            card.setWillNotDraw(false);
            card.setForeground(rippleDrawable);
        } else {
            // Without elevation the card draws the ripple drawable itself.
            rippleDrawable.setCallback(card = new CardView(context) {
                @Override
                protected void dispatchDraw(Canvas canvas) {
                    super.dispatchDraw(canvas);
                    if(isActivated()){
                        canvas.drawRect(highlightBounds, highlightPaint);
                    }
                }

                @Override
                public void draw(Canvas canvas) {
                    super.draw(canvas);
                    rippleDrawable.draw(canvas);
                }

                @Override
                protected void drawableStateChanged() {
                    super.drawableStateChanged();
                    // Passing the card's drawable state to the ripple keeps it in step with
                    // presses and focus.
                    if ((rippleDrawable != null) && rippleDrawable.isStateful()) {
                        rippleDrawable.setState(card.getDrawableState());
                    }
                }

                @Override
                public void jumpDrawablesToCurrentState() {
                    super.jumpDrawablesToCurrentState();
                    rippleDrawable.jumpToCurrentState();
                }

                @Override
                protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                    super.onSizeChanged(w, h, oldw, oldh);
                    // The ripple bounds follow the card's size minus its padding.
                    rippleDrawable.setBounds(getPaddingLeft(), getPaddingTop(),
                            w - getPaddingRight(), h - getPaddingBottom());
                }

                @Override
                public void setVisibility(int visibility) {
                    super.setVisibility(visibility);
                    if (rippleDrawable != null) {
                        rippleDrawable.setVisible(visibility == View.VISIBLE, false);
                    }
                }

                @Override
                protected boolean verifyDrawable(Drawable who) {
                    // Treating the ripple as one of the card's own drawables lets its
                    // invalidations, sent through setCallback to the card, redraw the card.
                    return super.verifyDrawable(who) || who == rippleDrawable;
                }
            });

            if (rippleDrawable.isStateful()) {
                // Gives the ripple the card's starting state right away rather than at the first
                // state change.
                rippleDrawable.setState(card.getDrawableState());
            }
        }
        // Compat padding makes the card's padding leave room for its shadow, and onMeasure reads
        // that padding.
        card.setUseCompatPadding(true);
        thumbnail = new ImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER);
        thumbnail.setLayoutParams(new ViewGroup.LayoutParams(thumbSize, thumbSize));
        card.addView(thumbnail);

        closeButton = new ImageView(context);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setImageResource(R.drawable.ic_close_tab_24dp);
        closeButton.setBackgroundDrawable(closeRippleDrawable);
        closeButton.setOnClickListener(this);

        // The maximum elevation must be set before the close button's elevation is computed from
        // it.
        card.setMaxCardElevation(context.getResources().getDimensionPixelSize(R.dimen.button_press_elevation));

        card.setOnClickListener(this);

        addView(card);
        addView(closeButton);

        if (hasElevation) {
            card.setStateListAnimator(AnimatorInflater.loadStateListAnimator(context, R.anim.tab_thumb_state));
            // The close button is raised above the card's maximum elevation plus the button
            // elevation, so it stays above the card even when the card is pressed.
            closeButton.setElevation(card.getMaxCardElevation() +
                    context.getResources().getDimensionPixelSize(R.dimen.button_elevation));
        }

        setClipToPadding(false);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == closeButton) {
            isActivated();
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * Binds this view to the thumbnail of the given tab.
     *
     * @param recycler The tab recycler containing the tab entry.
     */
    public void bindTab(TabRecycler recycler) {
        // Jumping the drawables ends any ripple or state animation left over from the tab this
        // view showed before.
        closeButton.jumpDrawablesToCurrentState();
        card.jumpDrawablesToCurrentState();
        thumbnail.setImageDrawable(recycler.getThumbDrawable(getContext()));
    }

    @Override
    public void onClick(View v) {
        // With no callback set, clicks do nothing.
        if(callback != null){
            if(v == closeButton)
                callback.onCloseClicked(this);
            else if(v == card)
                callback.onThumbClicked(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Center the card horizontally and align it to the bottom.
        int left = (getMeasuredWidth() - card.getMeasuredWidth()) / 2;
        int top = getMeasuredHeight() - card.getMeasuredHeight();
        card.layout(left, top, left + card.getMeasuredWidth(), top + card.getMeasuredHeight());

        // Place the close button such that its center lines up with the thumbnail's top-left corner.
        left += thumbnail.getLeft() - closeButton.getMeasuredWidth() / 2;
        // The thumbnail's offsets are relative to the card, so adding them to the card's position
        // gives this view's coordinates.
        top += thumbnail.getTop() - closeButton.getMeasuredHeight() / 2;
        closeButton.layout(left, top, left + closeButton.getMeasuredWidth(),
                top + closeButton.getMeasuredHeight());

        // Highlight bounds are in the card's coordinates because the card draws them. They are
        // inset by half the stroke so the whole stroke falls inside the thumbnail: a 6 px stroke
        // gives an inset of (int)(3 + 0.5) = 3.
        int hp = (int) ((highlightPaint.getStrokeWidth() / 2) + 0.5f);
        highlightBounds.left = thumbnail.getLeft() + hp;
        highlightBounds.top = thumbnail.getTop() + hp;
        highlightBounds.right = thumbnail.getRight() - hp;
        highlightBounds.bottom = thumbnail.getBottom() - hp;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int zeroSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The card is measured at its natural size, and the close button is measured as a square
        // of btn_size.
        card.measure(zeroSpec, zeroSpec);
        int specs = MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY);
        closeButton.measure(specs, specs);
        // Each side gets the larger of half the button and the card's padding, and the bottom gets
        // only the card padding. With a 48 px button and 10 px padding the sides are 24, 24, 24
        // and 10; onLayout then puts the card at 14, 14 and the thumbnail at 24, 24, so the button
        // lands at 0, 0.
        int left = Math.max(closeButton.getMeasuredWidth() / 2, card.getPaddingLeft());
        int top = Math.max(closeButton.getMeasuredWidth() / 2, card.getPaddingTop());
        int right = Math.max(closeButton.getMeasuredWidth() / 2, card.getPaddingRight());
        int bottom = card.getPaddingBottom();
        setMeasuredDimension(left + thumbSize + right, top + thumbSize + bottom);
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        // ViewGroup passes the activated state down to the card, whose dispatchDraw checks it to
        // draw the highlight.
        invalidate();
    }

    public void setActivatedColor(int activatedColor) {
        if( highlightPaint.getColor() == activatedColor) return;
        // A color of 0 selects the default color, and a redraw is requested only while the
        // highlight is visible.
        int ac = activatedColor == 0 ? defaultActivatedColor : activatedColor;
        highlightPaint.setColor(ac);
        if(isActivated())
            invalidate();
    }

    public void setCallback(Callback2 callback) {
        this.callback = callback;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // This replaces the card's listener, so card clicks no longer reach onClick and
        // onThumbClicked stops firing; close clicks still reach the callback.
        card.setOnClickListener(listener);
    }

    public interface Callback2 {
        void onThumbClicked(TabThumbView tab);

        void onCloseClicked(TabThumbView tab);
    }
}
