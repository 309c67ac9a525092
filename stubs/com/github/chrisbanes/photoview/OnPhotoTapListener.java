// Replacement for PhotoView's tap listener (x and y are fractions of the shown photo).
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
