/*
 * Holds shared integer codes for crop activity requests, crop results and a write-storage
 * permission request.
 */
package com.calveno.app.Utils;

public class Utility {
    public static final int REQUEST_CROP_ACTIVITY = 501;
    public static final int RESULT_CROP_ACTIVITY = 500;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

}
