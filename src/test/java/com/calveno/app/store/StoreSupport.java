package com.calveno.app.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.qlogin.SplashActivity;
import com.calveno.app.qstore.StoreActivity;
import com.calveno.app.qstudyarea.HomeActivity;
import com.calveno.app.service.InternetIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Store test steps: the demo sign-in with its first sync, the store pages, the app's service. */
final class StoreSupport {

    private StoreSupport() {
    }

    /** Signs in as the demo user and runs the first sync and its follow-up, as the login screen goes on to do. */
    static CalvenoFunction signIn() {
        CalvenoFunction qf = TestSupport.loginDemo();
        Robolectric.buildActivity(SplashActivity.class, TestSupport.nextStarted(SplashActivity.class)).setup();
        TestSupport.await("the first sync", () -> TestSupport.nextStarted(HomeActivity.class) != null);
        long t0 = System.currentTimeMillis();
        runService("LOGIN_SYNC_EXTRA");
        System.out.println("extra ms " + (System.currentTimeMillis() - t0));
        return qf;
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The store opened on one of its pages (NAV_POSITION). */
    static StoreActivity store(int page) {
        return start(StoreActivity.class, intent(StoreActivity.class).putExtra("NAV_POSITION", page));
    }

    /**
     * Runs the app service's intents with this action started so far (others are passed over), one
     * after another as the IntentService does (here on the test thread); returns how many ran.
     */
    static int runService(String action) {
        Intent intent;
        int ran = 0;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(InternetIntentService.class.getName()) && action.equals(intent.getAction())) {
                Robolectric.buildIntentService(InternetIntentService.class, intent).create().handleIntent();
                ran++;
            }
        }
        return ran;
    }

    /** Texts of the views with this id below the view, in layout order. */
    static List<String> texts(View view, int id) {
        List<String> out = new ArrayList<>();
        if (view.getId() == id && view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return out;
    }

    /** The row (direct child) of a list holding a text view with this id and text, or null. */
    static View row(ViewGroup list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), textId).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The first view of this type below the view (depth first), or null. */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger tap on a list row, as RecyclerItemClickListener sees it. */
    static void tap(androidx.recyclerview.widget.RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** All texts shown below the view, one a line. */
    static String allText(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The dialog showing last, once one other than the given one shows. */
    static android.app.Dialog nextDialog(android.app.Dialog before) {
        TestSupport.await("a dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != before
                && org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }
}
