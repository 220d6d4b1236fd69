/*
 * BroadcastReceiver that passes each received intent's action, with the context, to the listener
 * given at construction.
 */
package com.calveno.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class QuikBroadCastReceiver extends BroadcastReceiver {

    private QuikBroadCastListener listener;
    /**
     * The listener must be non-null; onReceive calls it without checking.
     */
    public QuikBroadCastReceiver(QuikBroadCastListener listener){
        this.listener = listener;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        listener.activateChanges(context, intent.getAction());
    }
}
