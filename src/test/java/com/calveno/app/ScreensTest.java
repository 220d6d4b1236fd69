/*
 * Reads every activity the app's manifest declares, builds each through create, start and resume
 * with the extras its callers supply, and checks that it either finished itself or has a content
 * frame. A failure in one activity is recorded and the loop goes on, so a single run reports all
 * broken screens in the final assertion.
 */
package com.calveno.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.calveno.app.model.Document;
import com.calveno.app.qreader.RecallActivity;
import com.calveno.app.qstudyarea.ContentDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Every activity the manifest declares opens on a fresh install (or finishes itself). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** The intent each activity's callers start it with: the extras it needs. */
    static Intent intentFor(Class<? extends Activity> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Each row is an activity's simple name followed by key and value pairs; an activity
        // without a row gets no string extras.
        String[][] extras = {
                {"MicrosoftLoginView", "client_id", "local-client", "redirect_uri", "msauth.com.calveno.calveno://auth", "response_type", "id_token", "scope", "openid email"},
                {"FacebookLoginView", "client_id", "local-client", "redirect_uri", "https://localhost:8443/user/login.php", "scope", "email"},
                {"AppleLoginView", "client_id", "local-client", "scope", "email name", "redirect_url", "https://localhost:8443/user/apple.php", "capture_url", "https://localhost:8443/user/login.php"},
                {"ContentDetailActivity", "filenames", "https://localhost:8443/index.php"},
                {"StoreLibraryActivity", "selected_library", "Central Library", "ip_address", "127.0.0.1"},
                {"NotificationMessageActivity", "subject", "Welcome", "sent_on", "2026-12-01 10:00:00", "from_name", "Calveno",
                        "from_email", "team@calveno.local", "from_profile_photo", "", "message", "Hello"},
        };
        for (String[] row : extras) {
            if (row[0].equals(type.getSimpleName())) {
                // Stepping by two from index 1 makes row[i] a key and row[i + 1] its value, so
                // each row must hold the name plus whole pairs.
                for (int i = 1; i < row.length; i += 2) {
                    intent.putExtra(row[i], row[i + 1]);
                }
            }
        }
        // Extras that are not strings, need a saved record, or go in the intent's data are set
        // here rather than in the table.
        if (type == ContentDetailActivity.class) {
            intent.putExtra("document_id", 0);
        } else if (type == RecallActivity.class) {
            // The Document is saved first so the id passed is the one save assigned, and the
            // activity's lookup finds a real row.
            Document document = new Document(1, "Notes", "qdoc", 2, null, "/notes.qdoc", "");
            document.save();
            intent.putExtra("DOCUMENT_LOCAL_ID", document.getId());
        } else if (type == WebDeepLinkActivity.class) {
            // The activity gets a calveno: URI as intent data, rather than extras.
            intent.setData(Uri.parse("calveno://Home/"));
        }
        return intent;
    }

    @Test
    public void everyDeclaredActivityOpens() throws Exception {
        // GET_ACTIVITIES fills the activities array from the app's manifest, so a newly declared
        // activity is tested without editing this class.
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            try {
                // asSubclass throws for a declared class that is not an Activity, which the catch
                // records like any other failure.
                Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intentFor(type)).setup().get();
                // An activity that finishes during creation, such as HomeActivity without a login,
                // passes without the view check.
                assertTrue(activity.isFinishing() || activity.getWindow().getDecorView().findViewById(android.R.id.content) != null);
            } catch (Throwable t) {
                failed.add(info.name + ": " + t);
                t.printStackTrace();
            }
        }
        assertTrue("activities that did not open: " + failed, failed.isEmpty());
    }
}
