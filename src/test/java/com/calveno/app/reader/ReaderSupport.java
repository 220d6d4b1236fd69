package com.calveno.app.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.qlogin.SplashActivity;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.calveno.app.qreader.DocumentReaderFragment;
import com.calveno.app.qstudyarea.HomeActivity;
import com.calveno.app.service.InternetIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Reader test steps: the demo sign-in with its first sync, store downloads, opening the reader. */
final class ReaderSupport {

    private ReaderSupport() {
    }

    /** Signs in as the demo user and runs the first full sync, as the login screen goes on to do. */
    static CalvenoFunction signIn() {
        // a fresh app process: the service keeps its helpers (and their context) in static fields,
        // FileProvider its roots (the app folders of an earlier test)
        try {
            for (String field : new String[] {"qf", "cf"}) {
                java.lang.reflect.Field f = InternetIntentService.class.getDeclaredField(field);
                f.setAccessible(true);
                f.set(null, null);
            }
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        CalvenoFunction qf = TestSupport.loginDemo();
        Intent splash = TestSupport.nextStarted(SplashActivity.class);
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        TestSupport.await("the first sync", () -> TestSupport.nextStarted(HomeActivity.class) != null);
        runServices();
        return qf;
    }

    /** Runs work that uses the network on a worker thread, as the app's callers do, and waits. */
    static void background(String what, Runnable work) {
        boolean[] done = {false};
        new Thread(() -> {
            try {
                work.run();
            } finally {
                done[0] = true;
            }
        }).start();
        TestSupport.await(what, () -> done[0]);
    }

    /** Runs the service intents started so far on the IntentService's own worker thread. */
    static void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(InternetIntentService.class.getName())) {
                continue;
            }
            InternetIntentService service = Robolectric.buildService(InternetIntentService.class, intent).create().get();
            service.onStartCommand(intent, 0, 1);
            TestSupport.await("the service " + intent.getAction(), () -> shadowOf(service).isStoppedBySelf());
            service.onDestroy();
        }
    }

    /**
     * The user's document of a store book, made offline: downloaded the way the store does it, or,
     * when the account already holds it (synced at sign-in), fetched the way the reader's "Make
     * Document Offline?" does.
     */
    static Document storeDocument(CalvenoFunction qf, long bookId) {
        Document synced = qf.InDeviceDocument(2, bookId);
        long subject = qf.getSelectedSubject().getId();
        background("the store download", () -> {
            if (synced == null) {
                qf.download_store(2, bookId, subject);
            } else {
                qf.DownloadDocument(synced);
            }
        });
        return qf.InDeviceDocument(2, bookId);
    }

    /**
     * A file of the user's own added to the study area as a document, the way the add-content
     * screen does it: a document row, the file copied into the user folder (web links keep the URL).
     */
    static Document ownDocument(CalvenoFunction qf, String name, String content) {
        com.calveno.app.function.CommonFunctions cf = new com.calveno.app.function.CommonFunctions(RuntimeEnvironment.getApplication());
        String location = name;
        if (!name.startsWith("http") && !name.startsWith("calveno://")) {
            File temp = new File(qf.get_download_path() + "tempfiles/" + name);
            temp.getParentFile().mkdirs();
            try {
                Files.write(temp.toPath(), content.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            location = temp.getPath();
        }
        Document doc = qf.addDocumentQuite(cf.getFileTitle(location), cf.get_file_ext(location), 2, qf.getSelectedSubject(), "", "");
        doc.setLocationLocal(location.equals(name) ? name : qf.CopyFileToUserFolder(location, doc.getId()));
        return doc;
    }

    /** Buys store products of one type at their lifetime price: into the cart, then checkout; the order id. */
    static long buy(CalvenoFunction qf, int type, long... ids) {
        long[] order = {0};
        background("the checkout", () -> {
            for (long id : ids) {
                qf.AddToCart(type, id, 720);
            }
            try {
                order[0] = Long.parseLong(qf.Checkout("Demo Student", "9000000001", "1 Demo Street", "Bengaluru", "Karnataka",
                        "India", "560001").getString("ORDER_ID"));
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        });
        return order[0];
    }

    /** A field of the backend stand-in's in-process state (read to check what reached the server). */
    @SuppressWarnings("unchecked")
    static <T> T serverState(StubServer server, String field) {
        try {
            java.lang.reflect.Field data = StubServer.class.getDeclaredField("data");
            data.setAccessible(true);
            Object state = data.get(server);
            java.lang.reflect.Field f = state.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return (T) f.get(state);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The rows of one of the backend stand-in's record tables (documents, addons, quizzes...). */
    @SuppressWarnings("unchecked")
    static java.util.Collection<Map<String, Object>> serverRows(StubServer server, String table) {
        Object t = serverState(server, table);
        try {
            java.lang.reflect.Field rows = t.getClass().getDeclaredField("rows");
            rows.setAccessible(true);
            return new java.util.ArrayList<>(((Map<Long, Map<String, Object>>) rows.get(t)).values());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's speech engine starts (the stand-in engine needs the test to say so); what it spoke. */
    static String spoken() {
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    /** Presses a dialog button and lets the dialog's handler run it. */
    static void press(Dialog dialog, int which) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The shown dialog that holds the given text, or null. */
    static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && hasText(d.getWindow().getDecorView(), text)) {
                return d;
            }
        }
        return null;
    }

    static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the reader on a location, as the study area does. */
    static ActivityController<DocumentReaderActivity> open(String location) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentReaderActivity.class);
        intent.putExtra("FILE_LOCATION", location);
        ActivityController<DocumentReaderActivity> reader = Robolectric.buildActivity(DocumentReaderActivity.class, intent).setup();
        TestSupport.await("the reader fragment", () -> reader.get().fragment != null && reader.get().fragment.getView() != null);
        return reader;
    }

    /** Clicks a button of the reader's bars or drawer once the reader has set it up, as it does after reading the addons in the background. */
    static void click(ActivityController<DocumentReaderActivity> reader, int id) {
        View button = reader.get().findViewById(id);
        TestSupport.await("the reader's button", button::hasOnClickListeners);
        button.performClick();
    }

    static DocumentReaderFragment fragment(ActivityController<DocumentReaderActivity> reader) {
        return (DocumentReaderFragment) reader.get().fragment;
    }

    /** The first view of the given class shown in the document area. */
    static <T extends View> T shown(ActivityController<DocumentReaderActivity> reader, Class<T> type) {
        ViewGroup container = fragment(reader).getView().findViewById(com.calveno.app.R.id.document_container);
        return find(container, type);
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
