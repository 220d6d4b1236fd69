/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming message is logged and triggers a
 * notification check, and each new registration token is logged and passed to CalvenoFunction for
 * registration.
 */
package com.calveno.app.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;

public class CloudMessaging extends FirebaseMessagingService {

    private static final String TAG = "CloudMessaging";
    CalvenoFunction qf;
    CommonFunctions cf;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, remoteMessage.toString());
        // A new CalvenoFunction is built for every message on the application context; qf is only
        // assigned in onNewToken.
        new CalvenoFunction(getApplicationContext()).CheckNotification();

    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        qf = new CalvenoFunction(getApplicationContext());
        qf.CloudMessagingRegistration(token);
    }
}
