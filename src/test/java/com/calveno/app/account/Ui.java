package com.calveno.app.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.qlogin.SplashActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;

/** Small helpers of the account tests: the shown dialog, its buttons, the app's own requests. */
final class Ui {

    private Ui() {
    }

    /** Every text of the latest dialog while it shows ("" when none shows). */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        StringBuilder b = new StringBuilder();
        if (d != null && d.isShowing()) {
            collect(d.getWindow().getDecorView(), b);
        }
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }

    /** Waits for a dialog showing the text. */
    static void awaitDialog(String text) {
        TestSupport.await("a dialog with \"" + text + "\"", () -> dialogText().contains(text));
    }

    /** Clicks a button (DialogInterface.BUTTON_*) of the latest dialog. */
    static void clickDialog(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and advances its clock (animations, delayed posts). */
    static void settle(int millis) {
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Waits until the app starts SplashActivity after a login; returns that intent. */
    static Intent awaitSplash() {
        Intent[] found = new Intent[1];
        TestSupport.await("SplashActivity after the login", () -> (found[0] = TestSupport.nextStarted(SplashActivity.class)) != null);
        return found[0];
    }

    /** Drops a JVM-wide cookie handler another Robolectric sandbox installed; the app installs its own. */
    static void ownCookies() {
        java.net.CookieHandler.setDefault(null);
    }

    /** Drops the activities started so far. */
    static void drain() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** A request through the app's own HTTP helper (its cookies, its device parameters). */
    static String post(String path, String... keyValues) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return new CommonFunctions(RuntimeEnvironment.getApplication())
                .PostRequest(new CalvenoFunction(RuntimeEnvironment.getApplication()).getWebsiteUrl() + path, params);
    }

    static String pref(String key) {
        return new CommonFunctions(RuntimeEnvironment.getApplication()).getFromSharedPreferences(key);
    }
}
