/*
 * Plain FrameLayout subclass that adds no behaviour; it provides both the code constructor and the
 * XML inflation constructor.
 */
package it.ixnenex.tdownloader.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that holds one PhotoView page of the gallery.
 */
public class PhotoViewFrameLayout extends FrameLayout {

    public PhotoViewFrameLayout(Context context) {
        super(context);
    }

    public PhotoViewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
