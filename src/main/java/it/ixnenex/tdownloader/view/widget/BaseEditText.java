/*
 * AppCompatEditText with only the inflation constructor, so it can be declared in XML layouts but
 * not built from code with a context alone.
 */
package it.ixnenex.tdownloader.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Base of the browser's text fields.
 */
public class BaseEditText extends AppCompatEditText {

    public BaseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
