/*
 * A tinted tab-switcher bitmap that draws the tab count centered on top of itself. setCount stores
 * the count and picks the text size, getCountText turns the count into the string to draw, and
 * draw paints the bitmap and then the text. On a state change the bitmap tint and the text color
 * are both updated from the same color state list.
 */
package it.ixnenex.tdownloader.view.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import it.ixnenex.amerigo.R;

import java.util.Locale;

/**
 * A {@link android.graphics.drawable.Drawable} that draws the number of tabs on top of the
 * underlying icon drawable.
 */
public class TabCountDrawable extends TintedBitmapDrawable {

    private final float smallTextSize;
    private final float largeTextSize;
    private final Rect textBounds;
    private final TextPaint textPaint;

    private int count;
    private boolean highlighted;

    private TabCountDrawable(Resources res, boolean useDarkForeground,
                             Bitmap background) {
        super(res, background);

        textBounds = new Rect();

        // A dark foreground selects the light-mode tint list, which replaces the dark-mode list
        // set by the superclass constructor.
        updateTint(res.getColorStateList(
                useDarkForeground ? R.color.light_mode_tint : R.color.dark_mode_tint));

        smallTextSize =
                res.getDimension(R.dimen.toolbar_tab_count_text_size_1_digit);
        largeTextSize =
                res.getDimension(R.dimen.toolbar_tab_count_text_size_2_digit);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(
                Typeface.create("sans-serif-condensed", Typeface.BOLD));
        // The text color starts as the tint for the current state and falls back to transparent
        // when that state has no color.
        textPaint.setColor(getStateTextColor());
    }
    /**
     * Creates an instance of {@link TabCountDrawable} with the tab switcher background.
     */
    public static TabCountDrawable create(Resources res, boolean foregroundIsDark) {
        return new TabCountDrawable(res, foregroundIsDark,
                BitmapFactory.decodeResource(res, R.drawable.btn_tabswitcher));
    }

    private int getStateTextColor() {
        return tint.getColorForState(getState(), Color.TRANSPARENT);
    }

    /**
     * Returns the tab count as a String to be drawn.
     */
    private String getCountText() {
        String str;
        // A count of zero or below yields an empty string, which draw skips. A count above 99
        // shows one of two fixed two-character strings, chosen by highlighted, instead of a
        // number.
        if (count <= 0) {
            str = "";
        } else if (count > 99) {
            str = highlighted ? ";)" : ":D";
        } else {
            str = String.format(Locale.getDefault(), "%d", count);
        }
        return str;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        String tabText = getCountText();
        if (!tabText.isEmpty()) {
            textPaint.getTextBounds(tabText, 0, tabText.length(), textBounds);
            Rect background = getBounds();
            int centerX = background.width() / 2;
            int centerY = background.height() / 2;
            // The baseline is shifted so the glyph box is centered vertically. With text bounds
            // top -20 and bottom 2, the height is 22 and the baseline sits at centerY + 11 - 2 =
            // centerY + 9, so the glyphs span centerY - 11 to centerY + 11.
            canvas.drawText(tabText, centerX,
                    centerY + (textBounds.bottom - textBounds.top) / 2 - textBounds.bottom,
                    textPaint);
        }
    }

    /**
     * @param count the number of tabs that should be displayed
     * @param isIncognito selects the text shown for more than 99 tabs
     */
    public void setCount(int count, boolean isIncognito) {
        // Skips the resize and redraw when neither value has changed.
        if (count == this.count && isIncognito == highlighted) return;
        this.count = count;
        this.highlighted = isIncognito;
        // The larger size applies from 10 upward, which also covers the two-character strings used
        // above 99.
        float textSize =  (count > 9) ? largeTextSize : smallTextSize;
        textPaint.setTextSize(textSize);
        invalidateSelf();
    }

    @Override
    protected boolean onStateChange(int[] states) {
        // The superclass reapplies the tint and reports a change whenever a tint is set, so the
        // text color is refreshed on each such state update.
        boolean changed = super.onStateChange(states);
        if (changed) {
            textPaint.setColor(getStateTextColor());
        }
        return changed;
    }
}
