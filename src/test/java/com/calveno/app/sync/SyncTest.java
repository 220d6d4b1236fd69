/*
 * Robolectric tests of two-way sync between this app and a StubServer, where
 * SyncSupport.OtherDevice writes and reads server records as a second device of the same user. One
 * server is started before the class and shared by every test until it is stopped. Each test logs
 * in through SyncSupport.login, makes changes on one or both sides, triggers a sync (the drawer's
 * Sync row or SyncSupport.sync), and then checks the local database, shared preferences and files
 * against the server's records. The first test also samples the progress shown while the sync
 * runs.
 */
package com.calveno.app.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentQuiz;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.model.DocumentTracking;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.calveno.app.qstudyarea.HomeActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;

import stubserver.StubServer;

/** The sync of data and files between this device and another device of the same user. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Image bytes used as every thumbnail and as the other device's profile photo; downloads are
     * compared to them byte for byte.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    /**
     * Shared by all tests of the class between start and stop.
     */
    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("sync");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Builds a tiny PDF-like file whose middle line carries the text, so versions can be told
     * apart: pdf("cells") gives "%PDF-1.4\n% cells\n%%EOF\n" in UTF-8, and pdf("optics v1")
     * differs from pdf("optics v2").
     */
    static byte[] pdf(String text) {
        return ("%PDF-1.4\n% " + text + "\n%%EOF\n").getBytes(StandardCharsets.UTF_8);
    }

    /** A document of this device with its file (and thumbnail) under userfiles/, as Manage saves it. */
    static Document localDocument(CalvenoFunction qf, String title, DocumentSubject subject, byte[] data) throws Exception {
        // The record is added first because its local id names the folder userfiles/<id>/ that
        // holds the files.
        Document doc = qf.addDocumentQuite(title, "pdf", 2, subject, "", "");
        File dir = new File(qf.get_download_path() + "userfiles/" + doc.getId() + "/");
        // Files.write does not create parent folders, so the folder must exist before the two
        // writes.
        dir.mkdirs();
        Files.write(new File(dir, "file.pdf").toPath(), data);
        Files.write(new File(dir, "thumb.png").toPath(), PNG);
        doc.setLocationImageLocal(new File(dir, "thumb.png").getPath());
        doc.setLocationLocal(new File(dir, "file.pdf").getPath());
        return doc;
    }

    @Test
    public void drawerSyncMeetsTheOtherDevicesChanges() throws Exception {
        CalvenoFunction qf = SyncSupport.login();
        SyncSupport.OtherDevice other = new SyncSupport.OtherDevice(server);
        CommonFunctions cf = SyncSupport.cf();
        long start = System.currentTimeMillis();

        // this device, offline: a subject with a document, its tag, note, quiz attempt and reading time
        SyncSupport.online(false);
        // Renamed while offline, so this edit stays pending until the sync and is older than the
        // other device's rename of Physics.
        qf.renameSubject(qf.getSubject("Physics"), "Physics (this device)");
        DocumentSubject biology = qf.addSubject("Biology");
        Document cells = localDocument(qf, "Cells", biology, pdf("cells"));
        qf.addTag(cells, "mitosis");
        // The note is attached to Cells; the upload checks below expect the server record's
        // source_document_id to be the server id of Cells.
        qf.addDocumentAddonQuite(1, "Membrane note", cells, null, 2, 0, 0.1f, 0.2f, 1f, 0, 0, null, null, 0, 0, 0f);
        // Quiz 42's answers are saved only here; the server must later hold the same json_data.
        new DocumentQuiz(0, qf.getUserId(), 42, "{\"answers\":[1]}", true, false, 0, 1, start, start).save();
        // The row is saved with a start one minute back and its end set afterwards; after the sync
        // the test expects no DocumentTracking rows left on this device.
        DocumentTracking reading = new DocumentTracking(qf.getUserId(), biology, cells, null, 0, 2, start - 60000);
        reading.save();
        reading.setEndTime(start);
        // Keeps this device's edits more than a second older than the other device's edits that
        // follow.
        Thread.sleep(1100);

        // the other device, meanwhile: edits, a new subject with a document in the cloud, an order, a photo
        long physicsId = other.find("document_subject", "subject_name", "Physics").getLong("subject_id");
        other.sync("document_subject", "method", "edit", "subject_id", "" + physicsId, "subject_name", "Physics (other device)");
        long mathsId = other.find("document_subject", "subject_name", "Mathematics").getLong("subject_id");
        other.sync("document_subject", "method", "edit", "subject_id", "" + mathsId, "subject_name", "Maths (other device)");
        // The server's reply to an add carries the new record's id, used to put the lecture in
        // Chemistry.
        long chemistry = other.sync("document_subject", "method", "add", "subject_name", "Chemistry", "subject_order", "4")
                .getLong("subject_id");
        long lecture = other.addCloudDocument("Lecture Notes", chemistry, pdf("lecture"));
        other.sync("document_tag", "method", "add", "document_id", "" + lecture, "tag_value", "exam");
        other.sync("document_file", "method", "add", "document_id", "" + lecture, "chapter_number", "1",
                "title", "Lecture chapter", "store_file_id", "502");
        other.sync("document_quiz", "method", "add", "quiz_id", "7", "json_data", "{}", "is_submitted", "true");
        // An order and a profile photo made on the other device; afterwards order item (2, 1) and
        // profile.png must exist on this device.
        other.bytes("/store/cart.php", null, "method", "add", "product_type", "2", "id", "1");
        other.bytes("/user/profile.php", new Object[] {"profile_photo", "me.png", PNG}, "method", "modify");
        Thread.sleep(1100);
        // This rename is newer than the other device's edit of Mathematics, so this device's name
        // should win, the opposite of Physics.
        qf.renameSubject(qf.getSubject("Mathematics"), "Maths (this device)");
        SyncSupport.online(true);

        // Sync row of the drawer; the progress shows in the notification and in NotificationCenter
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The loop below runs until this timestamp changes, which marks the end of a partial sync.
        long before = cf.getFromSharedPreferencesLong("LastPartialSyncDevice", 0);
        home.findViewById(R.id.nav_sync).performClick();
        SyncSupport.run(SyncSupport.started("FULL_SYNC"));
        // Ordered sets keep each distinct progress text once, in the order it was first seen.
        Set<String> progress = new LinkedHashSet<>(), shown = new LinkedHashSet<>();
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls with no pause for at most a minute past start, while SyncLive is true or
        // LastPartialSyncDevice has not changed; each pass records the NotificationCenter text and
        // the content text of notification 2 (empty text when it is absent).
        for (long end = start + 60000; System.currentTimeMillis() < end && (cf.getFromSharedPreferencesBoolean("SyncLive", false)
                || cf.getFromSharedPreferencesLong("LastPartialSyncDevice", 0) == before); ) {
            progress.add(cf.getFromSharedPreferences("NotificationCenter"));
            Notification n = shadowOf(nm).getNotification(2);
            shown.add(n == null ? "" : String.valueOf(shadowOf(n).getContentText()));
        }
        // Waits for the sync to finish in case the polling stopped on its one-minute limit.
        SyncSupport.awaitSync(before);
        // Notification 1 is posted when the sync ends; its count is checked below.
        TestSupport.await("the notification check", () -> shadowOf(nm).getNotification(1) != null);

        String app = home.getString(R.string.app_name);
        // Progress entries are built as "<b>" + app name + " Sync</b>: " + step name.
        assertTrue(progress.toString(), progress.contains("<b>" + app + " Sync</b>: Subject Sync"));
        assertTrue(progress.toString(), progress.contains("<b>" + app + " Sync</b>: Files Sync"));
        assertTrue(shown.toString(), shown.contains("Document Sync"));
        // When the sync is over the progress text is cleared and notification 2 is removed.
        assertEquals("", cf.getFromSharedPreferences("NotificationCenter"));
        assertNull(shadowOf(nm).getNotification(2));
        assertNotNull(nm.getNotificationChannel("sync"));
        assertEquals("You have 2 notifications", shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString());

        // what came down
        assertTrue(cf.getFromSharedPreferencesLong("LastTimeSyncDevice", 0) >= start);
        assertTrue(Math.abs(qf.getServerTimeDifference()) < 60000);
        assertNotNull(qf.getOrderItemByStoreId(2, 1));
        assertTrue(cf.getFromSharedPreferences("ExternalApplication").contains("Quiz and Assessment"));
        assertTrue(cf.getFromSharedPreferences("Offering").contains("org_type"));
        // Later rename wins on each subject: the other device's for Physics, this device's for
        // Mathematics.
        assertEquals("Physics (other device)", DocumentSubject.find(DocumentSubject.class, "subject_id = ?", "" + physicsId).get(0).getSubjectName());
        assertEquals("Maths (this device)", DocumentSubject.find(DocumentSubject.class, "subject_id = ?", "" + mathsId).get(0).getSubjectName());
        Document notes = qf.getDocumentByDocumentId(lecture);
        assertEquals("Chemistry", notes.getSubject().getSubjectName());
        // The lecture's file stays only in the cloud (empty local path), while its thumbnail is
        // downloaded.
        assertEquals("", notes.getLocationLocal());
        assertArrayEquals(PNG, Files.readAllBytes(new File(notes.getLocationImageLocal()).toPath()));
        assertEquals("[exam]", qf.getTagArray(notes).toString());
        assertEquals(502, qf.ListDocumentFilesByDocument(notes).get(0).getStoreFileId());
        assertEquals(1, DocumentQuiz.find(DocumentQuiz.class, "quiz_id = ?", "7").size());
        String photoDir = home.getExternalFilesDir("" + qf.getUserId()).getPath();
        assertArrayEquals(PNG, Files.readAllBytes(new File(photoDir, "profile.png").toPath()));
        // This test never writes college.png, so only the sync can have created it.
        assertTrue(new File(photoDir, "college.png").length() > 0);
        assertTrue(cf.getFromSharedPreferences("CloudMessagingJson").contains("\"status\":200"));

        // what went up
        assertEquals("Physics (other device)", other.find("document_subject", "subject_id", physicsId).getString("subject_name"));
        assertEquals("Maths (this device)", other.find("document_subject", "subject_id", mathsId).getString("subject_name"));
        JSONObject cellsRecord = other.find("document", "title", "Cells");
        // Biology was created offline; its server id must be the subject_id on the uploaded Cells
        // record.
        assertEquals(other.find("document_subject", "subject_name", "Biology").getLong("subject_id"), cellsRecord.getLong("subject_id"));
        assertArrayEquals(pdf("cells"), other.cloudFile(cellsRecord.getLong("document_id")));
        assertFalse(cellsRecord.getString("location_image_remote").isEmpty());
        assertEquals(cellsRecord.getLong("document_id"), other.find("document_tag", "tag_value", "mitosis").getLong("document_id"));
        assertEquals(cellsRecord.getLong("document_id"), other.find("document_addon", "description", "Membrane note").getLong("source_document_id"));
        assertEquals("{\"answers\":[1]}", other.find("document_quiz", "quiz_id", 42).getString("json_data"));
        // Reading-time rows are removed locally once they have been sent.
        assertEquals(0, DocumentTracking.count(DocumentTracking.class));
        // Set from the server's quota report after the Cells file was uploaded.
        assertTrue(cf.getFromSharedPreferencesLong("cloud_space_used", 0) > 0);
    }

    /** Opening a document whose file is only in the cloud offers to make it offline, a newer one to update it. */
    @Test
    public void openingOffersOfflineCopyAndUpdate() throws Exception {
        CalvenoFunction qf = SyncSupport.login();
        SyncSupport.OtherDevice other = new SyncSupport.OtherDevice(server);
        // The cloud-only document is put in All Subjects.
        long all = other.find("document_subject", "subject_name", "All Subjects").getLong("subject_id");
        long optics = other.addCloudDocument("Optics", all, pdf("optics v1"));
        SyncSupport.sync();
        Document doc = qf.getDocumentByDocumentId(optics);

        // Opening by local id a document with no offline file shows a prompt whose Download button
        // fetches it and then starts the reader.
        Intent open = new Intent(SyncSupport.app(), HomeActivity.class).putExtra("document_local_id", doc.getId());
        Robolectric.buildActivity(HomeActivity.class, open).setup();
        SyncSupport.click("Download");
        TestSupport.await("the reader", () -> TestSupport.nextStarted(DocumentReaderActivity.class) != null);
        // The path is kept to show that the later Update overwrites the same file.
        String path = qf.getDocumentByLocalId(doc.getId()).getLocationLocal();
        assertArrayEquals(pdf("optics v1"), Files.readAllBytes(new File(path).toPath()));
        doc = qf.getDocumentByLocalId(doc.getId());
        // After the download the document counts as offline and no longer offers a download.
        assertTrue(qf.isDocumentOffline(doc) && !qf.isDocumentDownloadable(doc));

        // A newer file is put on the server; after a sync the same intent must offer Update
        // instead of Download.
        other.uploadFile(optics, 2, pdf("optics v2"));
        SyncSupport.sync();
        Robolectric.buildActivity(HomeActivity.class, open).setup();
        SyncSupport.click("Update");
        TestSupport.await("the reader", () -> TestSupport.nextStarted(DocumentReaderActivity.class) != null);
        assertArrayEquals(pdf("optics v2"), Files.readAllBytes(new File(path).toPath()));
    }

    /** Uploads wait while the last quota report says the cloud is full; a deleted document leaves the cloud. */
    @Test
    public void uploadsFollowTheQuotaAndDeletedDocumentsLeaveTheCloud() throws Exception {
        CalvenoFunction qf = SyncSupport.login();
        SyncSupport.OtherDevice other = new SyncSupport.OtherDevice(server);
        // Used equals total, so the quota report says the cloud is full and the file upload must
        // wait.
        SyncSupport.cf().setSharedPreferencesLong("cloud_space_total", 1000);
        SyncSupport.cf().setSharedPreferencesLong("cloud_space_used", 1000);
        Document essay = localDocument(qf, "Essay", qf.getSubject("All Subjects"), pdf("essay"));
        // Saving creates the server record; the await gets its id back, while the file itself
        // stays local.
        qf.UpdateDocument(essay);
        TestSupport.await("the document record", () -> qf.getDocumentByLocalId(essay.getId()).getDocumentId() > 0);
        long id = qf.getDocumentByLocalId(essay.getId()).getDocumentId();
        // Gives a held-back upload time to appear before checking that none did.
        Thread.sleep(500);
        assertNull(other.cloudFile(id));

        // The test expects the full sync to replace the preset quota values so the waiting upload
        // then goes through.
        SyncSupport.sync();
        assertArrayEquals(pdf("essay"), other.cloudFile(id));
        // renamed here: the server keeps the revision of the file this device has
        Document renamed = qf.getDocumentByLocalId(essay.getId());
        renamed.setTitle("Essay (final)");
        qf.UpdateDocument(renamed);
        // The await condition cannot throw checked exceptions, so a failed lookup is rethrown as
        // an AssertionError.
        TestSupport.await("the new title on the server", () -> {
            try {
                return other.find("document", "document_id", id).getString("title").equals("Essay (final)");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // A title change must not raise the file revision the server holds above the one this
        // device has.
        assertEquals(qf.getDocumentByLocalId(essay.getId()).getRevisionNumberFileLocal(),
                other.find("document", "document_id", id).getLong("revision_number_file"));

        // The path is read before deleting, since the local file must be gone afterwards.
        String file = qf.getDocumentByLocalId(essay.getId()).getLocationLocal();
        qf.deleteDocument(qf.getDocumentByLocalId(essay.getId()));
        TestSupport.await("the deletion on the server", () -> {
            try {
                return other.find("document", "document_id", id).getInt("is_deleted") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The deleted record's file leaves the cloud at the next sync, and its remote location is
        // cleared locally.
        SyncSupport.sync();
        assertNull(other.cloudFile(id));
        assertFalse(new File(file).exists());
        assertEquals("", qf.getDocumentByLocalId(essay.getId()).getLocationRemote());
    }
}
