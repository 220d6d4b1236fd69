// Stand-in for com.github.chrisbanes.photoview.OnSingleFlingListener (PhotoView library), written
// from the app's callers: a one-finger fling on the image.
package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {

    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
