/*
 * Checks that an account whose device slots were cleared elsewhere gets logged out, both by the
 * sync service's auto_login step and by an ordinary screen request. It also checks that logout in
 * Settings refuses to run offline, and that online it ends the session, resets
 * LastDocumentSyncDevice to 0 and opens the overview screen on a fresh task. After logout, the
 * server must reject the old remember-me code. The StubServer is shared by both tests.
 */
package com.calveno.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.calveno.app.ProfileActivity;
import com.calveno.app.R;
import com.calveno.app.SettingsActivity;
import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.qlogin.AppOverviewActivity;
import com.calveno.app.service.InternetIntentService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Session: auto_login on every sync, "User not Signed in" from any request, Logout in Settings. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("acc-session");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Clearing the device slots (from another device) ends every session of the account. */
    static void signedOutElsewhere() {
        // Asserted so the server-side session is known to be over before the app is exercised.
        assertTrue(Ui.post("/user/device_reset.php", "email", TestSupport.DEMO_EMAIL, "method", "device_clear_request").contains("cleared"));
    }

    @Test
    public void endedSessionLogsOutOnSyncAndOnAnyRequest() throws Exception {
        CalvenoFunction qf = TestSupport.loginDemo();
        signedOutElsewhere();
        // Still logged in locally: the clear changes only the server until the app next talks to
        // it.
        assertTrue(qf.isLoggedin());
        StartFlowTest.resetServiceStatics();
        InternetIntentService.startSync(RuntimeEnvironment.getApplication(), false);
        // startSync only queues the service; the queued intent is taken here and run synchronously
        // with handleIntent.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(InternetIntentService.class, sync).create().handleIntent();
        assertFalse(qf.isLoggedin());
        // the steps after auto_login did not run
        assertEquals(0, DocumentSubject.find(DocumentSubject.class, "subject_name = ?", "Physics").size());

        TestSupport.loginDemo();
        signedOutElsewhere();
        // Any request answered with "User not Signed in" logs out, here the profile screen's
        // fetch; it is polled because the fetch runs asynchronously.
        Robolectric.buildActivity(ProfileActivity.class).setup();
        TestSupport.await("the logout by the profile request", () -> !qf.isLoggedin());
    }

    @Test
    public void logoutInSettingsEndsTheSessionAndResetsSyncMarks() {
        Ui.ownCookies();
        CalvenoFunction qf = TestSupport.loginDemo();
        CommonFunctions cf = new CommonFunctions(RuntimeEnvironment.getApplication());
        // A non-zero mark, so its reset to 0 on logout can be observed.
        cf.setSharedPreferencesLong("LastDocumentSyncDevice", 42);
        String rememberme = qf.getRemembermeCode();
        assertFalse(rememberme.isEmpty());
        Ui.drain();

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline attempt.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline to the app.
        shadowOf(cm).setActiveNetworkInfo(null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_logout).performClick();
        Ui.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Ui.awaitDialog("You need to be online for signing out");
        assertTrue(qf.isLoggedin());
        // Still logged in and no screen started: the offline attempt changed nothing.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(online);
        settings.findViewById(R.id.settings_logout).performClick();
        Ui.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent overview = TestSupport.nextStarted(AppOverviewActivity.class);
        // Exactly these two flags, so the overview becomes the only task and Back cannot return to
        // Settings.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, overview.getFlags());
        assertTrue(settings.isFinishing());
        // Logout finishes asynchronously, so the login state and the mark are polled together; the
        // default of -1 separates a removed key from one reset to 0.
        TestSupport.await("the logout", () -> !qf.isLoggedin() && cf.getFromSharedPreferencesLong("LastDocumentSyncDevice", -1) == 0);
        // Rejecting the old code proves that the server session ended too, not just the local one.
        assertTrue(Ui.post("/user/auto_login.php", "rememberme", rememberme).contains("User not Signed in"));
    }
}
