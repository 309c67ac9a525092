/*
 * Text field for the URL that cannot take focus until it has been drawn once. While unfocused, it
 * turns a single tap into a focus request. It also reports a completed back key press to its
 * delegate before the input method handles the key.
 */
package it.ixnenex.tdownloader.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class UrlBar extends BaseEditText {

    private Delegate delegate;

    private GestureDetector gestureDetector;

    /**
     * Set in onFocusChanged and read by onTouchEvent to decide who handles touches.
     */
    private boolean focused;
    private boolean focusableEnabled;

    public UrlBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(false);
        setFocusableInTouchMode(false);

        // While the field is unfocused, onTouchEvent sends every event here instead of to the text
        // view, so a tap focuses the field rather than placing a cursor or starting a selection.
        gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        UrlBar.this.requestFocus();
                        return super.onSingleTapUp(e);
                    }
                });
        gestureDetector.setOnDoubleTapListener(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!focusableEnabled) {
            // Focus is enabled only once the view has been drawn for the first time.
            focusableEnabled = true;
            setFocusable(true);
            setFocusableInTouchMode(true);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        this.focused = focused;
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first down event starts tracking; key repeats fall through to the parent
            // class.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                getKeyDispatcherState().startTracking(event, this);
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                getKeyDispatcherState().handleUpEvent(event);
                // The press counts only when its down event was tracked here and was not canceled,
                // so an unmatched up event does not reach the delegate.
                if (event.isTracking() && !event.isCanceled()) {
                    delegate.onBackPressed();
                    return true;
                }
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!focused) {
            gestureDetector.onTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public interface Delegate {
        void onBackPressed();
    }
}
