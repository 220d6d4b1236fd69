/*
 * Exercises the app's notification paths (the two-hourly alarm, the boot broadcast, push messages,
 * the list and message screens) and the sync, download and refresh signals, all against a stub
 * backend. The backend's notifications are rewritten through reflection on the server's private
 * data, so each test controls exactly what the app will count. A custom NotificationManager shadow
 * records every post, because later posts and cancels under the same id would otherwise hide the
 * earlier steps. Robolectric only queues service starts, so tests take the queued intent and run
 * the service themselves, then wait for the resulting notification or list.
 */
package com.calveno.app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calveno.app.NotificationActivity;
import com.calveno.app.NotificationMessageActivity;
import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.qlogin.SplashActivity;
import com.calveno.app.qstudyarea.CourseDetailActivity;
import com.calveno.app.qstudyarea.HomeActivity;
import com.calveno.app.service.CloudMessaging;
import com.calveno.app.service.InternetIntentService;
import com.calveno.app.service.NotificationCheck;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Notifications (alarm, boot, push, list, message) and the sync/download/refresh signals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationTest.RecordingNotificationManager.class)
public class NotificationTest {

    /**
     * One backend for the whole class, started before the first test and stopped after the last.
     */
    static StubServer server;
    /**
     * Set again before each test, so it always refers to the current test's application.
     */
    Application app;

    /** Robolectric keeps only the latest notification per id: this records each post as "id|channel|text". */
    @Implements(NotificationManager.class)
    public static class RecordingNotificationManager extends ShadowNotificationManager {
        /**
         * Static, so it outlives a single test and setUp clears it. It is synchronized because
         * posts can arrive from service threads while the test reads it.
         */
        static final List<String> posted = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void notify(String tag, int id, Notification n) {
            // The entries look like "2|sync|Time Sync", which the contains checks match exactly. A
            // notification without text records "null" as its last part.
            posted.add(id + "|" + n.getChannelId() + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            // Passing the call on keeps Robolectric's per-id record, so getNotification and cancel
            // checks still work.
            super.notify(tag, id, n);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("notification");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared here because the list is static and would otherwise carry the previous test's
        // posts.
        RecordingNotificationManager.posted.clear();
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Replaces the backend's notifications with `count` ones sent to the user an hour ago and earlier. */
    static void serverNotifications(long userId, int count) throws Exception {
        // Reaches into the server's private data by field name, so a renamed field on the server
        // side fails here with NoSuchFieldException.
        Object data = field(server, "data");
        // Holding data's monitor while clearing and refilling makes the swap a single step for any
        // other code that also locks data.
        synchronized (data) {
            ((Map<?, ?>) field(data, "notifications")).clear();
            for (int i = 0; i < count; i++) {
                // For a count of 2, Notice 0 is sent one hour ago and Notice 1 one hour and one
                // minute ago, so Notice 0 is always the newest. Both are older than any timestamp
                // taken during the test.
                serverNotify(userId, "Notice " + i, System.currentTimeMillis() - 3600_000L - i * 60_000L);
            }
        }
    }

    /** One notification to the user on the backend, as its own notify() sends them. */
    static void serverNotify(long userId, String subject, long sentOn) throws Exception {
        Object data = field(server, "data");
        // The method is looked up by its exact parameter types (long, String, String, long), so a
        // changed signature throws NoSuchMethodException.
        Method notify = data.getClass().getDeclaredMethod("notify", long.class, String.class, String.class, long.class);
        notify.setAccessible(true);
        synchronized (data) {
            // The body wraps the subject, so subject "Notice 0" gives "<p>Notice 0 text</p>", as
            // the message test expects.
            notify.invoke(data, userId, subject, "<p>" + subject + " text</p>", sentOn);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so the
        // field must be declared directly there.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The login as a user runs it, then the splash screen it starts, up to the home screen. */
    CalvenoFunction loginThroughSplash() {
        CalvenoFunction qf = TestSupport.loginDemo();
        // The SplashActivity intent that the login recorded is reused, so the splash sees the same
        // extras a real start would give it.
        Robolectric.buildActivity(SplashActivity.class, TestSupport.nextStarted(SplashActivity.class)).setup();
        TestSupport.await("the home screen", () -> TestSupport.nextStarted(HomeActivity.class) != null);
        return qf;
    }

    /** Runs NotificationCheck as the system does when the alarm (or anything else) starts it. */
    static void runCheck(Intent intent) {
        // startCommand calls onStartCommand with flags 0 and start id 1, the way the system
        // delivers a first start.
        Robolectric.buildService(NotificationCheck.class, intent).create().startCommand(0, 1);
    }

    Intent nextService(Class<?> type, String action) {
        Intent intent;
        // Each service intent that doesn't match is taken off the queue and lost. Returns null
        // once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())
                    && (action == null || action.equals(intent.getAction()))) {
                return intent;
            }
        }
        return null;
    }

    Notification awaitCountNotification() {
        // Polled because the check may post after runCheck returns. The count always uses id 1.
        TestSupport.await("the notification count", () -> notifications().getNotification(1) != null);
        Notification n = notifications().getNotification(1);
        assertEquals("college", n.getChannelId());
        return n;
    }

    NotificationActivity openList(Intent intent) {
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.notification_list);
        // The list counts as loaded when it has a row and the loading view is hidden. An empty
        // result still has one placeholder row.
        TestSupport.await("the notification list", () -> rows.getAdapter().getCount() > 0
                && list.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        return list;
    }

    @Test
    public void splashAlarmCheckShowsCountThatOpensListAndMessage() throws Exception {
        CalvenoFunction qf = loginThroughSplash();
        // Replaces whatever the backend held, so the check below counts exactly these two.
        serverNotifications(qf.getUserId(), 2);

        // the login sync made the three channels and showed its steps on "sync", then took it away
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("college").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("sync").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("downloads").getImportance());
        // The sync's steps were posted under id 2 and then cancelled, which is why only the
        // recorder still shows them.
        assertTrue(RecordingNotificationManager.posted.contains("2|sync|Time Sync"));
        assertTrue(RecordingNotificationManager.posted.contains("2|sync|Chapter Sync"));
        assertNull(notifications().getNotification(2));

        // the two-hourly alarm the splash screen set starts NotificationCheck
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 2 * INTERVAL_HOUR is 7,200,000 ms, the same two hours the start-flow test checks.
        assertEquals(2 * AlarmManager.INTERVAL_HOUR, alarm.interval);
        // Sending the PendingIntent only queues a service start; nextService takes it off the
        // queue and runCheck runs it.
        alarm.operation.send();
        runCheck(nextService(NotificationCheck.class, null));

        Notification n = awaitCountNotification();
        assertEquals("You have 2 notifications", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent is what opens the list; nextStarted then finds that
        // start.
        n.contentIntent.send();
        Intent open = TestSupport.nextStarted(NotificationActivity.class);
        assertNotNull(open);

        long before = System.currentTimeMillis();
        NotificationActivity list = openList(open);
        // Opening the list stores the current time as LastNotificationChecked, so it can't be
        // earlier than before. The check counts only notices sent after this time.
        assertTrue(new CommonFunctions(app).getFromSharedPreferencesLong("LastNotificationChecked", 0) >= before);
        ListView rows = list.findViewById(R.id.notification_list);
        assertEquals(2, rows.getAdapter().getCount());
        // Creates the row views, which findItemContainingText needs before it can click a row.
        shadowOf(rows).populateItems();
        shadowOf(rows).findItemContainingText("Notice 0").performClick();

        Intent message = TestSupport.nextStarted(NotificationMessageActivity.class);
        assertEquals("Notice 0", message.getStringExtra("subject"));
        assertEquals("team@calveno.local", message.getStringExtra("from_email"));
        assertEquals("<p>Notice 0 text</p>", message.getStringExtra("message"));
        NotificationMessageActivity view = Robolectric.buildActivity(NotificationMessageActivity.class, message).setup().get();
        assertEquals("Calveno Team", ((TextView) view.findViewById(R.id.from_name)).getText().toString());

        // Reply builds a mailto SENDTO whose subject is "Re: " plus the original subject, followed
        // by a body parameter.
        shadowOf(view).clickMenuItem(R.id.action_reply);
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, reply.getAction());
        assertEquals("mailto", reply.getData().getScheme());
        assertTrue(reply.getData().getSchemeSpecificPart().startsWith("team@calveno.local?subject=Re: Notice 0&body="));
    }

    @Test
    public void bootReceiverSetsTheTwoHourlyCheck() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast, so the boot receiver has run before the
        // alarms are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Exactly one alarm: a wake-up alarm every two hours aimed at NotificationCheck.
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
        assertEquals(2 * AlarmManager.INTERVAL_HOUR, alarms.get(0).interval);
        assertEquals(NotificationCheck.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void checkCountsOnlyWhatCameAfterTheListWasOpened() throws Exception {
        CalvenoFunction qf = TestSupport.loginDemo();
        serverNotifications(qf.getUserId(), 2);
        openList(new Intent(app, NotificationActivity.class));
        // Dated one second ahead, this notice is later than the time stamped when the list opened,
        // while the two seeded ones are an hour older. So the count is 1 and the text is singular.
        serverNotify(qf.getUserId(), "Timetable changed", System.currentTimeMillis() + 1000);

        runCheck(new Intent(app, NotificationCheck.class));
        Notification n = awaitCountNotification();
        assertEquals("You have 1 notification", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushMessageChecksAndNewTokenRegisters() throws Exception {
        CalvenoFunction qf = TestSupport.loginDemo();
        serverNotifications(qf.getUserId(), 3);
        CloudMessaging push = Robolectric.buildService(CloudMessaging.class).create().get();

        Bundle message = new Bundle();
        // A bundle with only a sender and a message id is enough to build a RemoteMessage;
        // onMessageReceived is called directly instead of through the messaging library.
        message.putString("from", "1234567890");
        message.putString("google.message_id", "0:1");
        push.onMessageReceived(new RemoteMessage(message));
        Notification n = awaitCountNotification();
        // All three seeded notices count, because this test never opens the list and so never
        // stores a LastNotificationChecked time.
        assertEquals("You have 3 notifications", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        push.onNewToken("token-one");
        CommonFunctions cf = new CommonFunctions(app);
        // Registration finishes in the background; it is done once the stored CloudMessagingJson
        // contains the token in quotes.
        TestSupport.await("the token registration", () -> cf.getFromSharedPreferences("CloudMessagingJson").contains("\"token-one\""));
    }

    @Test
    public void listLoadsThirtyAPageOnScroll() throws Exception {
        CalvenoFunction qf = TestSupport.loginDemo();
        // 32 notices make a first page of 30 and a second page of 2.
        serverNotifications(qf.getUserId(), 32);
        NotificationActivity list = openList(new Intent(app, NotificationActivity.class));
        ListView rows = list.findViewById(R.id.notification_list);
        assertEquals(30, rows.getAdapter().getCount());
        assertEquals("Notice 0", ((com.calveno.app.model.Notification) rows.getAdapter().getItem(0)).getSubject());

        // Selecting row 29, the last row of the first page, and then populating the rows is what
        // makes the list request the next page.
        rows.setSelection(29);
        shadowOf(rows).populateItems();
        // 30 + 2 = 32 once the second page has been appended.
        TestSupport.await("the second page", () -> rows.getAdapter().getCount() == 32);
        assertEquals("Notice 31", ((com.calveno.app.model.Notification) rows.getAdapter().getItem(31)).getSubject());
    }

    @Test
    public void emptyListShowsThePlaceholderThatOpensNothing() throws Exception {
        CalvenoFunction qf = TestSupport.loginDemo();
        serverNotifications(qf.getUserId(), 0);
        NotificationActivity list = openList(new Intent(app, NotificationActivity.class));
        ListView rows = list.findViewById(R.id.notification_list);
        // The single row is the placeholder, not a notification.
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(rows).populateItems();
        shadowOf(rows).findItemContainingText("Once you receive notifications, they will appear here").performClick();
        // The placeholder has no message behind it, so clicking it starts no message screen.
        assertNull(TestSupport.nextStarted(NotificationMessageActivity.class));
    }

    @Test
    public void storeDownloadShowsProgressOnDownloadsChannel() throws Exception {
        // the service's CalvenoFunction is static: drop one an earlier test's application left there
        Field staticQf = InternetIntentService.class.getDeclaredField("qf");
        staticQf.setAccessible(true);
        staticQf.set(null, null);
        // Goes through the splash so that it queues the LOGIN_SYNC_EXTRA service intent picked up
        // below.
        CalvenoFunction qf = loginThroughSplash();
        // the extra sync the splash screen started, then a free store book's download, as the system runs them
        Robolectric.buildIntentService(InternetIntentService.class,
                nextService(InternetIntentService.class, "LOGIN_SYNC_EXTRA")).create().handleIntent();
        // The extra sync reports its files step on the sync channel under id 2, like the other
        // sync steps.
        assertTrue(RecordingNotificationManager.posted.contains("2|sync|Files Sync"));

        DocumentSubject all = qf.getSubject("All Subjects");
        // This only queues a DOWNLOAD_STORE service intent; the next call takes it off the queue
        // and runs it.
        InternetIntentService.startDownloadStore(app, 2, 1, all.getId());
        Robolectric.buildIntentService(InternetIntentService.class,
                nextService(InternetIntentService.class, "DOWNLOAD_STORE")).create().handleIntent();
        String done = RecordingNotificationManager.posted.stream()
                .filter(p -> p.endsWith("|downloads|Document Download Complete")).findFirst().get();
        // The download's id is whatever comes before the first '|', for example 5 in
        // "5|downloads|...". get() fails the test if no completion was recorded.
        int id = Integer.parseInt(done.substring(0, done.indexOf('|')));
        assertTrue(RecordingNotificationManager.posted.contains(id + "|downloads|Downloading ...."));
        // Progress and completion were posted under that id, and the notification has since been
        // removed.
        assertNull(notifications().getNotification(id));
        Document book = Document.find(Document.class, "title = ?", "Physics Fundamentals").get(0);
        // The downloaded book exists as a file at the local location stored in its row.
        assertTrue(new File(book.getLocationLocal()).isFile());
    }

    @Test
    public void courseDetailRebuildsOnRefreshBroadcastWhileResumed() {
        CalvenoFunction qf = TestSupport.loginDemo();
        Intent intent = new Intent(app, CourseDetailActivity.class);
        intent.putExtra("selected_subject", "All Subjects");
        intent.putExtra("position", 0);
        ActivityController<CourseDetailActivity> controller = Robolectric.buildActivity(CourseDetailActivity.class, intent).setup();
        CourseDetailActivity course = controller.get();
        CommonFunctions cf = new CommonFunctions(app);
        // A non-empty recommendation_books preference means the screen's first load has finished,
        // so the fragment caught next is the initial one.
        TestSupport.await("the recommendations", () -> !cf.getFromSharedPreferences("recommendation_books").isEmpty());
        Fragment first = course.getSupportFragmentManager().findFragmentById(R.id.store_container);

        // a document added elsewhere (as ContentDetailActivity does), then its refresh broadcast
        qf.addDocumentQuite("Lecture notes", "pdf", 2, qf.ListSubjects(0).get(0), "", "");
        app.sendBroadcast(new Intent("com.calveno.app.COURSE_DETAIL_REFRESH"));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment rebuilt = course.getSupportFragmentManager().findFragmentById(R.id.store_container);
        // The refresh broadcast replaced the store fragment, and the new one counts the added
        // document as "1 Items".
        assertNotSame(first, rebuilt);
        assertEquals("1 Items", ((TextView) rebuilt.getView().findViewById(R.id.my_items_count)).getText().toString());

        // Once paused, the same broadcast leaves the fragment alone, so refreshing only happens
        // while the screen is resumed.
        controller.pause();
        app.sendBroadcast(new Intent("com.calveno.app.COURSE_DETAIL_REFRESH"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(rebuilt, course.getSupportFragmentManager().findFragmentById(R.id.store_container));
    }
}
