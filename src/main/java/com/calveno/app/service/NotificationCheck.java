/*
 * Started service that logs its lifecycle and runs a CalvenoFunction notification check on each
 * start command; binding to it throws.
 */
package com.calveno.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.calveno.app.function.CalvenoFunction;

public class NotificationCheck extends Service {

    CalvenoFunction qf;

    public NotificationCheck() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so this service can only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.d("NotificationCheck", "Service Start");
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        Log.d("NotificationCheck", "Service Destroyed");
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("NotificationCheck", "Service Running");
        // A fresh CalvenoFunction is built on every start, with this service as its context.
        qf = new CalvenoFunction(this);
        qf.CheckNotification();
        // CheckNotification is called on the main thread, because onStartCommand runs there. The
        // base Service implementation picks the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

}
