// Stand-in for com.theartofdev.edmodo.cropper.CropImage (Android Image Cropper library), written
// from the app's callers: where a camera picture for cropping is written.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public final class CropImage {

    private CropImage() {
    }

    /**
     * Uri of a file in the external cache folder (the internal one when there is none) for the
     * camera to write its picture to.
     */
    public static Uri getCaptureImageOutputUri(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return Uri.fromFile(new File(dir, "pickImageResult.jpeg"));
    }
}
