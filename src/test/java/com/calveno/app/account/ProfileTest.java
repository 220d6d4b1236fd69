/*
 * Drives the profile screen and the multi-step profile wizard under Robolectric, against a
 * StubServer started once for the class and restarted if a test stops it. The first test renames
 * the profile on the server after login, then checks that the screen shows the new name and loads
 * the attempts report with the session code. The second walks each wizard step, feeds a gallery
 * pick and a camera shot through MediaIndex and the app's FileProvider, then reads the saved
 * profile back from the server. The third stops the server before saving and checks that nothing
 * changed. The next and choosePhoto helpers hold the shared click-and-wait steps.
 */
package com.calveno.app.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.calveno.app.ProfileActivity;
import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.qlogin.ProfileWizard;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

/** Profile screen (with its Report tab) and the profile wizard. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Shared by all tests; the failing-save test assigns a fresh instance here, so the stop() in
     * stop() closes the one still running.
     */
    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("acc-profile");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void profileShowsTheServerProfileAndTheReportTab() throws Exception {
        Ui.ownCookies();
        CalvenoFunction qf = TestSupport.loginDemo();
        Ui.drain();
        // edited elsewhere after this login
        Ui.post("/user/profile.php", "method", "modify", "name", "Demo Renamed");
        // Built only after the server-side rename, so "Demo Renamed" on screen can only come from
        // a request this screen makes, not from the login reply, which carried "Demo Student".
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView name = a.findViewById(R.id.name);
        // The name is filled asynchronously, so the check is polled rather than read once.
        TestSupport.await("the server profile", () -> name.getText().toString().equals("Demo Renamed"));
        assertEquals(TestSupport.DEMO_EMAIL, ((TextView) a.findViewById(R.id.email)).getText().toString());
        assertEquals("Demo Renamed", Ui.pref("name"));

        assertEquals("Report", ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(0).getText().toString());
        WebView report = a.findViewById(R.id.report_webview);
        // The report URL embeds this code verbatim; an empty code would still give a well-formed
        // URL, hence the length check first.
        String rememberme = qf.getRemembermeCode();
        assertTrue(rememberme.length() > 0);
        // For example, base + "/user/attempt.php?method=list_attempts&rememberme=" + code; the
        // WebView must have loaded exactly this string, with nothing appended.
        assertEquals(qf.getWebsiteUrl() + "/user/attempt.php?method=list_attempts&rememberme=" + rememberme,
                shadowOf(report).getLastLoadedUrl());

        // Edit must open the wizard rather than edit in place.
        a.findViewById(R.id.edit_profile).performClick();
        assertNotNull(TestSupport.nextStarted(ProfileWizard.class));
    }

    /** The device's media index as the gallery app fills it: every picked image is at {@link #path}. */
    public static class MediaIndex extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance, not the test; it must be set
         * before the provider is built and queried.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ignores uri, projection, selection and sort: any query gets one row whose DATA
            // column is path, so each lookup of a picked image resolves to that file.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        /**
         * The type and write operations have no behaviour: no type, no inserted uri, zero rows
         * changed.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Next: the page turns with a scroll, or a refused step shows a toast. */
    static void next(ProfileWizard w) {
        // The page index and the toast count are both captured before the click, so the wait can
        // tell a turned page from a refused one.
        int step = w.mCurrentPosition;
        int toasts = ShadowToast.shownToastCount();
        w.findViewById(R.id.nex).performClick();
        TestSupport.await("the next step", () -> {
            Ui.settle(100);
            // Done once the position changed or at least one new toast appeared; either outcome
            // ends the wait.
            return w.mCurrentPosition != step || ShadowToast.shownToastCount() > toasts;
        });
        Ui.settle(800);
    }

    /**
     * Opens the photo popup, fires its click listener directly with the given menu item (gallery
     * or camera), and returns the activity the wizard then started for a result, so the caller can
     * answer it.
     */
    static ShadowActivity.IntentForResult choosePhoto(ProfileWizard w, int item) {
        w.findViewById(R.id.choose_image).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return shadowOf(w).getNextStartedActivityForResult();
    }

    @Test
    public void wizardStepsUploadTheWholeProfile() throws Exception {
        CalvenoFunction qf = TestSupport.loginDemo();
        Ui.drain();
        ProfileWizard w = Robolectric.buildActivity(ProfileWizard.class).setup().get();
        Ui.settle(800);
        EditText name = w.findViewById(R.id.first_name);
        // The first step comes pre-filled from the logged-in demo account.
        assertEquals("Demo Student", name.getText().toString());
        // Whitespace only must count as empty: the step is refused with a toast instead of
        // turning.
        name.setText("  ");
        next(w);
        assertEquals("Please enter your name to continue", ShadowToast.getTextOfLatestToast());
        name.setText("Dana Demo");
        next(w);

        // gallery: the picked document is found in the media index and copied to profile.png
        File picked = new File(w.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "beach.png");
        // A real PNG from the app's resources, so the copy check below compares actual image
        // bytes.
        byte[] galleryImage = Files.readAllBytes(new File("src/main/res/drawable-nodpi/screen1.png").toPath());
        Files.write(picked.toPath(), galleryImage);
        MediaIndex.path = picked.getPath();
        // Registered under the "media" authority that MediaStore content uris use, so the wizard's
        // lookup of the picked image reaches MediaIndex.
        Robolectric.buildContentProvider(MediaIndex.class).create("media");
        ShadowActivity.IntentForResult gallery = choosePhoto(w, R.id.popup_gallery);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.getAction());
        // The result carries a FileProvider uri for the picked file; the wizard has to resolve it
        // to the same path before copying.
        shadowOf(w).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(w, "com.calveno.app.fileprovider", picked)));
        File profilePng = new File(qf.get_download_path() + "profile.png");
        // Byte-for-byte equality proves that a copy of the picked file now sits at profile.png
        // under the download path.
        assertArrayEquals(galleryImage, Files.readAllBytes(profilePng.toPath()));

        // camera: its output goes through the app's FileProvider
        ShadowActivity.IntentForResult camera = choosePhoto(w, R.id.popup_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The uri the camera app is told to write its picture to.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.calveno.app.fileprovider", output.getAuthority());
        byte[] photo = Files.readAllBytes(new File("src/main/res/drawable-nodpi/screen2.png").toPath());
        // the camera app writes to the file behind that URI
        assertTrue(output.getPath().endsWith(new File(ProfileWizard.currentPhotoPath).getName()));
        Files.write(new File(ProfileWizard.currentPhotoPath).toPath(), photo);
        // With EXTRA_OUTPUT set, the capture result carries no data, so the wizard has to read the
        // photo from its own path.
        shadowOf(w).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // profile.png now holds the camera photo, replacing the gallery image.
        assertArrayEquals(photo, Files.readAllBytes(profilePng.toPath()));
        next(w);

        // Moving on with no topics is refused with the topics toast.
        next(w);
        assertEquals("Enter a few Topics", ShadowToast.getTextOfLatestToast());
        AutoCompleteTextView topics = w.findViewById(R.id.subjects_name);
        for (String topic : new String[] {"Chemistry", "Biology"}) {
            topics.setText(topic);
            // Calls the dropdown's item listener directly with position 0 to add the typed topic,
            // as choosing a suggestion would; the listener has to cope with a null parent and
            // view.
            topics.getOnItemClickListener().onItemClick(null, null, 0, 0);
        }
        next(w);

        w.findViewById(R.id.button_female).performClick();
        w.findViewById(R.id.dob).performClick();
        Ui.settle(100);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker opens on year 2000, the same year as the demo account's dob of 2000-01-01.
        assertEquals(2000, picker.getDatePicker().getYear());
        // updateDate takes a zero-based month, so (2001, 4, 9) is 9 May 2001, shown below as
        // 2001-05-09.
        picker.updateDate(2001, 4, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.settle(100);
        assertEquals("2001-05-09", ((TextView) w.findViewById(R.id.dob)).getText().toString());
        next(w);

        w.findViewById(R.id.button_school).performClick();
        next(w);
        // Choosing school relabels the university field to Board Name and hides the degree field.
        assertEquals("Board Name", ((TextView) w.findViewById(R.id.university_name_str)).getText().toString());
        assertEquals(View.GONE, w.findViewById(R.id.degree).getVisibility());
        ((EditText) w.findViewById(R.id.university_name)).setText("State Board");
        ((EditText) w.findViewById(R.id.college_name)).setText("Green Valley School");
        ((EditText) w.findViewById(R.id.term)).setText("9");
        ((EditText) w.findViewById(R.id.usn)).setText("R-17");
        // On the last step the button reads Complete; clicking it saves, and the wizard finishes.
        assertEquals("Complete", ((TextView) w.findViewById(R.id.nex)).getText().toString());
        w.findViewById(R.id.nex).performClick();
        TestSupport.await("the saved profile", w::isFinishing);

        // Read back as JSON from the /user/profile.php reply, so the upload is proven on the
        // server, not just on screen.
        JSONObject saved = new JSONObject(Ui.post("/user/profile.php", "platform", "App"));
        assertEquals("Dana Demo", saved.getString("name"));
        // Female comes back as gender "2" and school as org_type 3.
        assertEquals("2", saved.getString("gender"));
        assertEquals("2001-05-09", saved.getString("dob"));
        assertEquals(3, saved.getInt("org_type"));
        assertEquals("Green Valley School", saved.getString("college_name"));
        assertEquals("R-17", saved.getString("usn"));
        // Only the endpoint is checked, because the rest of the photo URL is not fixed.
        assertTrue(saved.getString("profile_photo").contains("/user/profile_photo.php"));
        assertEquals("Dana Demo", Ui.pref("name"));
        assertEquals("3", Ui.pref("orgtype"));
        // Polled, because the topics may reach the server after the wizard has finished.
        TestSupport.await("the topics on the server", () -> {
            String portal = Ui.post("/user/index.php");
            return portal.contains("Chemistry") && portal.contains("Biology");
        });
    }

    /** A profile post that fails (here the server is down) stores nothing and leaves the wizard open. */
    @Test
    public void wizardThatCannotSaveKeepsTheProfileAndStaysOpen() throws Exception {
        TestSupport.loginDemo();
        Ui.drain();
        ProfileWizard w = Robolectric.buildActivity(ProfileWizard.class).setup().get();
        Ui.settle(800);
        // Two advances keep the pre-filled name and pass the photo step with no photo, which
        // reaches the topics step.
        next(w);
        next(w);
        AutoCompleteTextView topics = w.findViewById(R.id.subjects_name);
        for (String topic : new String[] {"Chemistry", "Biology"}) {
            topics.setText(topic);
            topics.getOnItemClickListener().onItemClick(null, null, 0, 0);
        }
        next(w);
        // Captured before the server stops, so the failed save can be compared against it.
        String profile = Ui.pref("profile");
        // Stopping the shared server makes the save fail; the finally block restarts it under the
        // same name so the AfterClass stop and later tests still find a running one.
        server.stop();
        try {
            // Skip on this step still attempts the profile save, which fails with the server down.
            w.findViewById(R.id.skip_btn_1).performClick();
            TestSupport.await("the failure", () -> "Could not save your profile".equals(ShadowToast.getTextOfLatestToast()));
            // The wizard stays open, and the "profile" value is unchanged from before the attempt.
            assertFalse(w.isFinishing());
            assertEquals(profile, Ui.pref("profile"));
        } finally {
            server = TestSupport.startServer("acc-profile");
        }
    }
}
