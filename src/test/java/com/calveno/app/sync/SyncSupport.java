package com.calveno.app.sync;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;

import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.qlogin.SplashActivity;
import com.calveno.app.qstudyarea.HomeActivity;
import com.calveno.app.service.InternetIntentService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import stubserver.StubServer;

/**
 * The sync tests' helpers: the demo login through the splash's first sync, running the services
 * the app starts (Robolectric only records them), and a second device of the demo account that
 * talks to the backend stand-in over its plain HTTP port, as another phone of the user would.
 */
final class SyncSupport {

    private SyncSupport() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static CommonFunctions cf() {
        return new CommonFunctions(app());
    }

    /** Demo login, then the splash's first sync until the home screen is started. */
    static CalvenoFunction login() throws Exception {
        // the service keeps the first start helper's context in a static field; a test's app is new
        for (String name : new String[] {"qf", "cf"}) {
            Field f = InternetIntentService.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        CalvenoFunction qf = TestSupport.loginDemo();
        Intent splash = TestSupport.nextStarted(SplashActivity.class);
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        TestSupport.await("the home screen", () -> TestSupport.nextStarted(HomeActivity.class) != null);
        return qf;
    }

    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The next service the app started with this action. */
    static Intent started(String action) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no service started with " + action);
    }

    /** Runs a started InternetIntentService intent on the service's own worker thread. */
    static void run(Intent intent) {
        Robolectric.buildService(InternetIntentService.class, intent).create().startCommand(0, 1);
    }

    /** A sync as the drawer's Sync row starts it, run to its end. */
    static void sync() {
        long before = cf().getFromSharedPreferencesLong("LastPartialSyncDevice", 0);
        InternetIntentService.startSync(app(), false);
        run(started("FULL_SYNC"));
        awaitSync(before);
    }

    /** The extra sync the splash starts after the first one, run to its end (cloud files come last). */
    static void loginExtraSync() {
        run(started("LOGIN_SYNC_EXTRA"));
        TestSupport.await("the extra sync", () -> !cf().getFromSharedPreferences("CloudURL").isEmpty()
                && cf().getFromSharedPreferences("NotificationCenter").isEmpty());
    }

    static void awaitSync(long lastPartialSyncBefore) {
        TestSupport.await("the sync", () -> !cf().getFromSharedPreferencesBoolean("SyncLive", false)
                && cf().getFromSharedPreferencesLong("LastPartialSyncDevice", 0) != lastPartialSyncBefore);
    }

    /** Clicks the button with this text in the dialog shown last. */
    static void click(String text) {
        ArrayList<View> views = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.stream().filter(v -> v instanceof Button).findFirst().orElseThrow(() -> new AssertionError(text)).performClick();
    }

    /** Another phone signed in to the demo account. */
    static final class OtherDevice {
        private static final String BOUNDARY = "----other-device";
        private final HttpClient client = HttpClient.newHttpClient();
        private final String base;
        private final String rememberme;

        OtherDevice(StubServer server) throws Exception {
            base = "http://localhost:" + server.httpPort();
            // its own HTTP client: the app's process-wide cookie store never sees this device
            HttpResponse<byte[]> login = send("/user/login.php", null, "email", TestSupport.DEMO_EMAIL,
                    "password", TestSupport.DEMO_PASSWORD, "device_id", "other-device");
            String token = "";
            for (String cookie : login.headers().allValues("Set-Cookie")) {
                if (cookie.startsWith("rememberme=")) {
                    token = cookie.substring(11, cookie.indexOf(';'));
                }
            }
            rememberme = token;
        }

        /** A multipart POST of the fields and the files (name, file name, bytes). */
        private HttpResponse<byte[]> send(String path, Object[] files, String... kv) throws Exception {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            String[] fields = kv;
            Object[] parts = files == null ? new Object[0] : files;
            for (int i = 0; i < fields.length + parts.length; i += i < fields.length ? 2 : 3) {
                boolean file = i >= fields.length;
                Object name = file ? parts[i - fields.length] : fields[i];
                body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                        + (file ? "; filename=\"" + parts[i - fields.length + 1] + "\"" : "") + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                body.write(file ? (byte[]) parts[i - fields.length + 2] : fields[i + 1].getBytes(StandardCharsets.UTF_8));
                body.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Cookie", "rememberme=" + rememberme)
                    .header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        }

        /** The response body; null for an error status. */
        byte[] bytes(String path, Object[] files, String... kv) throws Exception {
            HttpResponse<byte[]> r = send(path, files, kv);
            return r.statusCode() >= 400 ? null : r.body();
        }

        /** An encrypted answer (the sync endpoints, the cloud server), decrypted. */
        Object enc(String path, Object[] files, String... kv) throws Exception {
            String plain = cf().decrypt(new String(bytes(path, files, kv), StandardCharsets.UTF_8));
            return plain.startsWith("[") ? new JSONArray(plain) : new JSONObject(plain);
        }

        /** sync/<table>.php with these fields. */
        JSONObject sync(String table, String... kv) throws Exception {
            return (JSONObject) enc("/sync/" + table + ".php", null, kv);
        }

        /** The user's record of sync/<table>.php whose field has this value (deleted ones too). */
        JSONObject find(String table, String field, Object value) throws Exception {
            String[] list = table.equals("document_quiz") ? new String[] {"modified_after", "0"}
                    : new String[] {"method", "retrieve", "modified_after", "0"};
            JSONArray rows = (JSONArray) enc("/sync/" + table + ".php", null, list);
            for (int i = 0; i < rows.length(); i++) {
                if (String.valueOf(value).equals(rows.getJSONObject(i).getString(field))) {
                    return rows.getJSONObject(i);
                }
            }
            return null;
        }

        /** A new document with a cloud copy of the file and a thumbnail, as a device uploads it. */
        long addCloudDocument(String title, long subjectId, byte[] file) throws Exception {
            long id = sync("document", "method", "add", "title", title, "extension", "pdf", "document_type", "1",
                    "subject_id", String.valueOf(subjectId), "store_id", "0", "store_file_id", "0").getLong("document_id");
            uploadFile(id, 1, file);
            return id;
        }

        /** A new version of a document's file: cloud upload, then the record with the file revision. */
        void uploadFile(long documentId, long revision, byte[] file) throws Exception {
            JSONObject up = (JSONObject) enc("/cloud/index.php", new Object[] {"document_file", "notes.pdf", file,
                    "document_file_thumbnail", "thumb.png", SyncTest.PNG}, "method", "upload", "document_id",
                    String.valueOf(documentId), "revision_number_file", String.valueOf(revision));
            sync("document", "method", "edit", "document_id", String.valueOf(documentId),
                    "location_remote", up.getString("document_file_cloud_location"),
                    "location_image_remote", up.getString("document_file_thumbnail_cloud_location"),
                    "revision_number_file", String.valueOf(revision));
        }

        /** The cloud copy of a document's file; null when there is none. */
        byte[] cloudFile(long documentId) throws Exception {
            return bytes("/cloud/index.php", null, "method", "download", "document_id", String.valueOf(documentId));
        }
    }
}
