// Replacement for material-dialogs' MDTintHelper (the served 0.9.x library is built on the old support library).
package com.afollestad.materialdialogs.internal;

import android.content.res.ColorStateList;
import android.widget.EditText;

public class MDTintHelper {

    public static void setTint(EditText editText, int color) {
        // Unlike the library, which also tints the cursor and uses colors that vary by state, this
        // applies one color only to the background and the highlight.
        editText.setBackgroundTintList(ColorStateList.valueOf(color));
        editText.setHighlightColor(color);
    }
}
