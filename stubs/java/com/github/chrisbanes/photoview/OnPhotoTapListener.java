// Stand-in for com.github.chrisbanes.photoview.OnPhotoTapListener (PhotoView library), written
// from the app's callers: a single tap on the shown picture.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    /**
     * x and y are the tap position as fractions (0..1) of the displayed picture's width and height.
     */
    void onPhotoTap(ImageView view, float x, float y);
}
