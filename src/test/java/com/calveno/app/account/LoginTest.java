/*
 * Checks, under Robolectric, that the demo login hands off to a splash screen that asks for a full
 * sync, and that running that splash leads to the home screen with one "All Subjects" subject row
 * saved. The StubServer is started once before the tests and stopped after them, so every test
 * here shares its state.
 */
package com.calveno.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calveno.app.TestSupport;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.qlogin.SplashActivity;
import com.calveno.app.qstudyarea.HomeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("login");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void demoLoginSyncsAndReachesHome() {
        TestSupport.loginDemo();
        Intent splash = TestSupport.nextStarted(SplashActivity.class);
        assertTrue(splash.getBooleanExtra("FullSync", false));
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        TestSupport.await("the home screen", () -> TestSupport.nextStarted(HomeActivity.class) != null);
        // Exactly one row is expected, so a sync that created the subject twice fails here as
        // surely as one that skipped it.
        assertEquals(1, DocumentSubject.find(DocumentSubject.class, "subject_name = ?", "All Subjects").size());
    }
}
