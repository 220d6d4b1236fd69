/*
 * Drives the app's start screen under Robolectric against one stub backend shared by both tests,
 * checking the two ways the splash can go. Logged out, the splash leads to the overview carousel,
 * whose login and register buttons start their screens. Logged in, it reaches home, sets a
 * repeating alarm for NotificationCheck and queues a sync service that the test then runs itself.
 * Robolectric only records started activities and services, so each one the test follows is
 * rebuilt or run by hand from its recorded intent.
 */
package com.calveno.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.qlogin.AppOverviewActivity;
import com.calveno.app.qlogin.LoginActivity;
import com.calveno.app.qlogin.RegisterActivity;
import com.calveno.app.qlogin.SplashActivity;
import com.calveno.app.qstudyarea.HomeActivity;
import com.calveno.app.service.InternetIntentService;
import com.calveno.app.service.NotificationCheck;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

import stubserver.StubServer;

/** Start (splash) and the overview carousel. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * Started once before the first test and stopped after the last, so both tests talk to the
     * same backend.
     */
    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("acc-start");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void loggedOutStartShowsOverviewPagesAndButtons() {
        // setup() takes the splash through create, start and resume; the overview intent it starts
        // is only recorded, so it is built into a real activity next.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent overview = TestSupport.nextStarted(AppOverviewActivity.class);
        assertNotNull(overview);
        AppOverviewActivity activity = Robolectric.buildActivity(AppOverviewActivity.class, overview).setup().get();
        ImageView page = activity.findViewById(R.id.image);
        // Picasso hands over its decoded images in batches 200 ms apart on the main clock
        TestSupport.await("the first overview page image", () -> {
            // Each poll moves the main clock 50 ms, so the await keeps going until a 200 ms batch
            // has been delivered and the page has its drawable.
            Ui.settle(50);
            return page.getDrawable() != null;
        });

        activity.findViewById(R.id.app_over_btn_login).performClick();
        Intent login = TestSupport.nextStarted(LoginActivity.class);
        // The flags must match exactly, NEW_TASK and CLEAR_TASK and nothing else, so login
        // replaces the task instead of sitting on top of the overview.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        // R.string.registration is "true" in this build, so Register shows
        View register = activity.findViewById(R.id.app_over_btn_register);
        assertEquals(View.VISIBLE, register.getVisibility());
        register.performClick();
        assertNotNull(TestSupport.nextStarted(RegisterActivity.class));
    }

    @Test
    public void loggedInStartSchedulesChecksSyncsAndOpensHome() throws Exception {
        TestSupport.loginDemo();
        // Without this reset the service would keep a CalvenoFunction bound to an earlier test's
        // application.
        resetServiceStatics();
        Robolectric.buildActivity(SplashActivity.class).setup();
        TestSupport.await("the home screen", () -> TestSupport.nextStarted(HomeActivity.class) != null);

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // 2 * 60 * 60 * 1000 = 7,200,000 ms, a two-hour repeat.
        assertEquals(2 * 60 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(NotificationCheck.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // the partial sync the splash started, run as the system runs the service
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(InternetIntentService.class.getName(), sync.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so the database already holds
        // the synced rows when the next line checks them.
        Robolectric.buildIntentService(InternetIntentService.class, sync).create().handleIntent();
        // Exactly one Physics row: the sync stored the subject once, with no duplicate.
        assertEquals(1, DocumentSubject.find(DocumentSubject.class, "subject_name = ?", "Physics").size());
        assertTrue(new com.calveno.app.function.CalvenoFunction(RuntimeEnvironment.getApplication()).isLoggedin());
    }

    /** The service keeps its CalvenoFunction in a static; an earlier test's context must not be used. */
    static void resetServiceStatics() throws Exception {
        // getDeclaredField throws if the field is renamed, so the test fails instead of quietly
        // keeping the old instance.
        Field qf = InternetIntentService.class.getDeclaredField("qf");
        qf.setAccessible(true);
        qf.set(null, null);
    }
}
