package com.calveno.app.studyarea;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.model.Document;
import com.calveno.app.qstudyarea.HomeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.StubServer;

/**
 * What the study-area test classes share: the backend stand-in (one per class), a signed-in and
 * synced demo user, and the taps a user makes.
 */
abstract class Study {

    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        server = TestSupport.startServer("study");
    }

    @After
    public void settleThreads() {
        settle();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Signs in as the demo user with the login sync, and makes the folders SplashActivity makes. */
    static CalvenoFunction signIn() {
        CalvenoFunction qf = TestSupport.loginDemo();
        qf.LoginSync(true);
        qf.CloudFileSync();
        new File(qf.get_download_path() + "tempfiles").mkdirs();
        new File(qf.get_download_path() + "userfiles").mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        return qf;
    }

    /** A document the user added before (its file is made when text is given). */
    static Document document(CalvenoFunction qf, String title, String ext, int type, String subject, String file, String text)
            throws Exception {
        String path = qf.get_download_path() + "userfiles/" + file;
        if (text != null) {
            java.nio.file.Files.write(new File(path).toPath(), text.getBytes());
        }
        Document d = qf.addDocumentQuite(title, ext, type, qf.getSubject(subject), path, "");
        d.save();
        return d;
    }

    /** Threads of earlier test classes, still running: not waited for. */
    static Set<Thread> earlier;

    /**
     * Waits until the app's worker threads have ended, as a user's pace lets them, so none of them
     * races the next step or test (the course screen's banner poller runs while it is shown).
     */
    static void settle() {
        long end = System.currentTimeMillis() + 30000;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                busy |= !earlier.contains(t.getKey()) && t.getKey().getName().matches("Thread-\\d+") && !Arrays.toString(t.getValue()).contains("CourseActivity$");
            }
            sleep();
        }
    }

    static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void await(String what, BooleanSupplier condition) {
        TestSupport.await(what, condition);
    }

    /** The next activity of the class the app started (null if none). */
    static Intent next(Class<?> type) {
        return TestSupport.nextStarted(type);
    }

    /** The activity of the class the app starts, waited for (some start from worker threads). */
    static Intent started(Class<?> type) {
        Intent[] next = new Intent[1];
        await(type.getSimpleName(), () -> (next[0] = next(type)) != null);
        return next[0];
    }

    static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The user leaves a screen with Back. */
    static void leave(ActivityController<?> screen) {
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
    }

    /** The first view of the tree that matches (null if none). */
    @SuppressWarnings("unchecked")
    static <T extends View> T first(View v, Predicate<View> match) {
        if (match.test(v)) {
            return (T) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View find(View root, String text) {
        return first(root, v -> v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())));
    }

    static EditText edit(View root) {
        return first(root, v -> v instanceof EditText);
    }

    /** Taps the text; the tap goes to the row around it that listens. */
    static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("no \"" + text + "\" on screen", v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    /** Presses a button of the alert dialog shown last. */
    static void press(int which) {
        Dialog d = dialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
        idle();
    }

    /** Types into the dialog shown last and presses its positive button. */
    static void answer(String text) {
        edit(dialogView()).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Taps the row of a list whose item reads the given text. */
    static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\"");
    }

    /** Picks an entry of the popup menu shown last (an androidx PopupMenu shows as a list popup). */
    static void clickMenu(String title) {
        clickRow(first(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                v -> v instanceof ListView), title);
    }

    /** Lays the list out and returns its rows' texts of the given id. */
    static List<String> titles(RecyclerView list, int textId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(String.valueOf(((TextView) list.getChildAt(i).findViewById(textId)).getText()));
        }
        return out;
    }

    /** The row of the list that shows the text. */
    static View row(RecyclerView list, int textId, String text) {
        return list.getChildAt(titles(list, textId).indexOf(text));
    }

    /** The next activity the app started, of any class. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void clearStarted() {
        while (nextStarted() != null) {
            // drops what the app started before
        }
    }

    /** A list the backend stand-in keeps in memory (not reachable over HTTP). */
    static String serverList(String name) throws Exception {
        Field data = StubServer.class.getDeclaredField("data");
        data.setAccessible(true);
        Object d = data.get(server);
        Field list = d.getClass().getDeclaredField(name);
        list.setAccessible(true);
        synchronized (d) {
            return list.get(d).toString();
        }
    }

    /** A record as the backend stand-in holds it now, asked for as the app asks ("document", ...). */
    static JSONObject serverRecord(CalvenoFunction qf, String table, long id) {
        CommonFunctions cf = new CommonFunctions(RuntimeEnvironment.getApplication());
        HashMap<String, String> post = new HashMap<>();
        post.put("method", "retrieve");
        post.put(table.equals("document_subject") ? "subject_id" : table + "_id", String.valueOf(id));
        try {
            return new JSONObject(cf.decrypt(cf.PostRequest(qf.getWebsiteUrl() + "/sync/" + table + ".php", post)));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
