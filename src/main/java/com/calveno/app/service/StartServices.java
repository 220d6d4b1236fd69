/*
 * Broadcast receiver that initializes Firebase and schedules NotificationCheck to start every two
 * hours through AlarmManager, unless a matching PendingIntent already exists.
 */
package com.calveno.app.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.Calendar;

public class StartServices extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent arg1) {

        Log.d("BroadcastReceiver", "Set");

        FirebaseApp.initializeApp(context);

        Intent intent = new Intent(context, NotificationCheck.class);
        // FLAG_NO_CREATE only looks up an existing PendingIntent for the service
        if (PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
            Log.d("NotificationCheck", "Alarm is already active");
        } else {
            Log.d("NotificationCheck", "Alarm is now set");
            // Uses the same request code 0 and intent as the lookup above, so later broadcasts
            // find this PendingIntent and skip scheduling again.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP fires at wall-clock time and wakes the device. The first run is now, then
            // it repeats every INTERVAL_HOUR * 2, that is two hours.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                    AlarmManager.INTERVAL_HOUR * 2, pendingIntent);
        }

        FirebaseApp.initializeApp(context);
    }
}
