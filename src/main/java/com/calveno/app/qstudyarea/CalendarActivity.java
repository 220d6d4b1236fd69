/*
 * Shows a month calendar and, for the picked day, a list of sessions taken from a cached homepage
 * JSON in shared preferences. On creation ProcessResponse may start a background homepage sync
 * when the network is up and the last sync is over an hour old. It also reads the cached "session"
 * array into the session field and then posts a load for today to the main thread. Each later date
 * pick calls LoadCalendarEvents, which filters session for that day and gives the matches to
 * UpcomingEventAdapter with month and day labels.
 */
package com.calveno.app.qstudyarea;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.widget.CalendarView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.adapter.UpcomingEventAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarActivity extends AppCompatActivity {
    CalendarView calendarView;
    Toolbar toolbar;
    /**
     * Starts empty, so no events are found if the cache is missing or has no session array;
     * replaced by the background reader in ProcessResponse.
     */
    JSONArray session;
    CalvenoFunction qf;
    CommonFunctions cf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        calendarView = (CalendarView) findViewById(R.id.calender_view);
        qf = new CalvenoFunction(this);
        cf = new CommonFunctions(this);
        session = new JSONArray();

        initToolbar();
        // Exceptions from starting the loader are swallowed, leaving the calendar usable with no
        // events.
        try {
            ProcessResponse();
        } catch (Exception e) {
        }
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month,
                    int dayOfMonth) {
                // CalendarView passes a zero-based month, which Calendar.set also expects; "dd"
                // gives the two-digit day and "MMM" the short month name in the default locale.
                SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
                SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, dayOfMonth);
                String selectedDay = isoFormat.format(calendar.getTime());
                String date = dayFormat.format(calendar.getTime());
                String monthLabel = monthFormat.format(calendar.getTime());
                LoadCalendarEvents(selectedDay, monthLabel, date);
            }
        });
    }

    /**
     * Rebuilds the list on each call. An entry is included when its "date" equals the selected
     * day, or when it has a non-null activity_type and the selected day falls between its
     * attendance_start_time and its date, inclusive.
     */
    private void LoadCalendarEvents(String selectedDay, String monthLabel, String date) {
        RecyclerView calendar_upcoming_activities = findViewById(R.id.calendar_upcoming_activities);
        calendar_upcoming_activities.setLayoutManager(new LinearLayoutManager(this));
        ArrayList<JSONObject> sessions = new ArrayList<>();
        try {
            for (int i = 0; i < session.length(); i++) {
                Log.d("ContentValues", "LoadCalendarEvents: " + ((JSONObject) session.get(i)).getString(
                        "date") + "   current date : " + selectedDay);
                if (((JSONObject) session.get(i)).getString("date").equals(selectedDay)) {
                    Log.d("events", "currentEvent : " + selectedDay);
                    sessions.add(((JSONObject) session.get(i)));
                    // An entry dated on the selected day that also spans it is removed here and
                    // added back by the check below, so it appears once.
                    if (!((JSONObject) session.get(i)).isNull("activity_type")) {
                        String startText = ((JSONObject) session.get(i)).getString(
                                "attendance_start_time");
                        String endText = ((JSONObject) session.get(i)).getString("date");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        // parse(String) reads only the leading yyyy-MM-dd part of the text and
                        // ignores anything after it, so the bounds compare as whole days.
                        Date startDate = sdf.parse(startText);
                        Date endDate = sdf.parse(endText);
                        Date selectedDate = sdf.parse(selectedDay);
                        long startSec = startDate.getTime() / 1000;
                        long endSec = endDate.getTime() / 1000;
                        long selectedSec = selectedDate.getTime() / 1000;
                        if (selectedSec >= startSec && selectedSec <= endSec) {
                            sessions.remove(((JSONObject) session.get(i)));
                        }
                    }
                }
                if (!((JSONObject) session.get(i)).isNull("activity_type")) {
                    String startText = ((JSONObject) session.get(i)).getString(
                            "attendance_start_time");
                    String endText = ((JSONObject) session.get(i)).getString("date");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date startDate = sdf.parse(startText);
                    Date endDate = sdf.parse(endText);
                    Date selectedDate = sdf.parse(selectedDay);
                    long startSec = startDate.getTime() / 1000;
                    long endSec = endDate.getTime() / 1000;
                    long selectedSec = selectedDate.getTime() / 1000;
                    // Example: an entry whose attendance_start_time is three days before its date
                    // is listed on each of those four days.
                    if (selectedSec >= startSec && selectedSec <= endSec) {
                        sessions.add(((JSONObject) session.get(i)));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
        calendar_upcoming_activities.setAdapter(
                new UpcomingEventAdapter(this, sessions, monthLabel, date));
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow, enabled in initToolbar, acts like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle("Calendar");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void ProcessResponse() {
        try {
            if (cf.is_network_availble()) {
                // 60 * 60 * 1000 ms is one hour; with no stored sync time the default 0 makes the
                // difference large, so a sync starts.
                if ((System.currentTimeMillis() - cf.getFromSharedPreferencesLong(
                        "LastHomepageSyncDevice", 0)) > 60 * 60 * 1000) {
                    // The sync thread and the reader below run at the same time, so the reader may
                    // see the cache as it was before this sync.
                    new Thread(new Runnable() {
                        public void run() {
                            qf.HomePageSync();
                        }
                    }).start();
                }
            }
            new Thread(new Runnable() {
                public void run() {
                    // A missing or malformed cache falls back to an empty object, leaving session
                    // unchanged.
                    JSONObject LocalJSONOBJ = null;
                    try {
                        String LocalJSON = cf.getFromSharedPreferences("homepage");
                        LocalJSONOBJ = new JSONObject(LocalJSON);
                    } catch (Exception e) {
                        LocalJSONOBJ = new JSONObject();
                    }
                    try {
                        if (LocalJSONOBJ.has("session")) {
                            session = LocalJSONOBJ.getJSONArray("session");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The view must be updated on the main thread, so the first load for the
                        // current date is posted there after session is set.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
                                SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
                                SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
                                Calendar calendar = Calendar.getInstance();
                                String selectedDay = isoFormat.format(calendar.getTime());
                                String mon = monthFormat.format(calendar.getTime());
                                String date = dayFormat.format(calendar.getTime());
                                LoadCalendarEvents(selectedDay, mon, date);
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }).start();
        } catch (Exception e) {
        }
    }
}
