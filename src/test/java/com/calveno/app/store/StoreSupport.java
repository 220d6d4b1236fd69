package com.calveno.app.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.qlogin.SplashActivity;
import com.calveno.app.qstore.StoreActivity;
import com.calveno.app.qstudyarea.HomeActivity;
import com.calveno.app.service.InternetIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Store test steps: the demo sign-in with its first syncs, the store pages, the app's service, views. */
final class StoreSupport {

    private StoreSupport() {
    }

    /** Signs in as the demo user and runs the syncs that follow, as the login screen goes on to do. */
    static CalvenoFunction signIn() {
        CalvenoFunction qf = TestSupport.loginDemo();
        Robolectric.buildActivity(SplashActivity.class, TestSupport.nextStarted(SplashActivity.class)).setup();
        TestSupport.await("the first sync", () -> TestSupport.nextStarted(HomeActivity.class) != null);
        runService("LOGIN_SYNC_EXTRA");
        return qf;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    private static final List<ActivityController<?>> started = new ArrayList<>();

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Stops the activities the test started (the book page's 5-second render thread ends then). */
    static void stopAll() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop();
        }
        started.clear();
    }

    /** The store opened on one of its pages (NAV_POSITION). */
    static StoreActivity store(int page) {
        return start(StoreActivity.class, intent(StoreActivity.class).putExtra("NAV_POSITION", page));
    }

    /** Types the parts into the coupon page's five boxes and taps apply. */
    static void applyCoupon(StoreActivity store, String... parts) {
        int[] boxes = {R.id.cc_1, R.id.cc_2, R.id.cc_3, R.id.cc_4, R.id.cc_5};
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) store.findViewById(boxes[i])).setText(i < parts.length ? parts[i] : "");
        }
        ShadowToast.reset();
        store.findViewById(R.id.coupon_apply).performClick();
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

    /** The view and all views below it, depth first. */
    static List<View> views(View view) {
        List<View> out = new ArrayList<>();
        out.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Texts of the views with this id (any id: 0) below the view, in layout order. */
    static List<String> texts(View view, int id) {
        return views(view).stream().filter(v -> v instanceof TextView && (id == 0 || v.getId() == id))
                .map(v -> ((TextView) v).getText().toString()).collect(Collectors.toList());
    }

    static <T extends View> T first(View view, Class<T> type) {
        return type.cast(views(view).stream().filter(type::isInstance).findFirst().orElse(null));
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

    /** A finger tap on a list row, as RecyclerItemClickListener sees it. */
    static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The next activity of this type the app starts (waiting for it). */
    static Intent started(Class<?> type) {
        Intent[] found = {null};
        TestSupport.await(type.getSimpleName(), () -> (found[0] = TestSupport.nextStarted(type)) != null);
        return found[0];
    }

    /** The dialog shown last, once it is another than the given one. */
    static Dialog nextDialog(Dialog before) {
        TestSupport.await("a dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The labels of the duration options of the picker showing; taps the one with this label. */
    static List<String> pickDuration(String label) {
        RecyclerView options = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        idle();
        List<String> labels = texts(options, 0);
        tap(options, row(options, 0, label));
        return labels;
    }
}
