/*
 * Callback that receives each broadcast's action string with its context.
 */
package com.calveno.app;

import android.content.Context;

public interface QuikBroadCastListener {
    public void activateChanges(Context context, String action);
}
