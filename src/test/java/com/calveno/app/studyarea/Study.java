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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.model.Document;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** What the study-area tests share: a signed-in, synced demo user and the taps a user makes. */
final class Study {

    private Study() {
    }

    /** Signs in as the demo user and runs the login sync, as SplashActivity does after login. */
    static CalvenoFunction signIn() {
        CalvenoFunction qf = TestSupport.loginDemo();
        qf.LoginSync(true);
        qf.CloudFileSync();
        // the folders SplashActivity makes at every start
        new File(qf.get_download_path() + "tempfiles").mkdirs();
        new File(qf.get_download_path() + "userfiles").mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        return qf;
    }

    /** A document the user added before, stored as the app stores one. */
    static Document document(CalvenoFunction qf, String title, String ext, int type, String subject, String location) {
        Document d = qf.addDocumentQuite(title, ext, type, qf.getSubject(subject), location, "");
        d.save();
        return d;
    }

    /**
     * Waits until the app's worker threads of this test have ended, so none of them reaches the
     * backend stand-in (with the process-wide session cookie) during the next test.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // what the main looper still holds may start more of them
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                // the course screen polls its sync banner for as long as it is shown
                busy |= t.getKey() != Thread.currentThread() && t.getKey().getName().matches("Thread-\\d+")
                        && !Arrays.toString(t.getValue()).contains("CourseActivity$");
            }
            if (!busy) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The view in the tree whose text is exactly the given one (null if none). */
    static View find(View root, String text) {
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("no \"" + text + "\" on screen", v);
        // a tap on a text goes to the row around it that listens
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the alert dialog shown last. */
    static void press(int which) {
        Dialog shown = dialog();
        (shown instanceof AlertDialog ? ((AlertDialog) shown).getButton(which)
                : ((android.app.AlertDialog) shown).getButton(which)).performClick();
        idle();
    }

    static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    /** Taps the row of a list whose text is the given one. */
    static void clickRow(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(String.valueOf(adapter.getItem(i)))) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\"");
    }

    /** Picks an entry of the popup menu shown last (androidx PopupMenu, shown as a list popup). */
    static void clickMenu(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup menu shown", popup);
        ListView list = firstList(popup.getContentView());
        assertNotNull(list);
        clickRow(list, title);
    }

    private static ListView firstList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = firstList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** The titles the recycler view shows (its rows' TextViews with the given id). */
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

    /** The next activity the app started, of any class. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void clearStarted() {
        while (nextStarted() != null) {
            // drop what the app started before
        }
    }

    static EditText firstEdit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** A list the backend stand-in keeps in memory (its state is not reachable over HTTP). */
    static List<?> serverList(StubServer server, String name) throws Exception {
        Field data = StubServer.class.getDeclaredField("data");
        data.setAccessible(true);
        Object d = data.get(server);
        Field list = d.getClass().getDeclaredField(name);
        list.setAccessible(true);
        synchronized (d) {
            return new ArrayList<>((List<?>) list.get(d));
        }
    }

    /** A record as the backend stand-in holds it now, asked for as the app asks (table "document", ...). */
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
