/*
 * Exercises two maintenance paths against a stub server started once for the class: a second sync
 * that refills columns blanked by raw SQL, and the Settings "Delete all" flow that ends in a full
 * sync. Each test signs in the demo account through SyncSupport.login and runs the app's own sync
 * service. It then checks the local database through CalvenoFunction and the server's records
 * through an OtherDevice session with its own login. Both tests share the one server, and nothing
 * shown resets it between them.
 */
package com.calveno.app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calveno.app.R;
import com.calveno.app.SettingsActivity;
import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.model.OrderItem;
import com.orm.SugarRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

/** The migration of older records and "Delete all" (photo, logo and download path: SyncTest). */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {

    /**
     * Shared by both tests; started before the first and stopped after the last, so server records
     * carry over from one test to the next.
     */
    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("sync-housekeeping");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Columns that older versions left empty are filled by the sync's migration step. */
    @Test
    public void syncMigratesOlderRecords() throws Exception {
        SyncSupport.OtherDevice other = new SyncSupport.OtherDevice(server);
        // Adds a store product to the account's cart from the other device, so the sync brings
        // down an order item whose V2 key is later blanked and must be rebuilt.
        other.bytes("/store/cart.php", null, "method", "add", "product_type", "2", "id", "1");
        CalvenoFunction qf = SyncSupport.login();
        Document doc = SyncTest.localDocument(qf, "Lab", qf.getSubject("Physics"), SyncTest.pdf("lab"));
        // The chapter's page path sits next to the document file, and its thumbnail is written as
        // that path plus _thumb.jpg, which is the value the last assertion expects the migration
        // to restore.
        String page = new File(new File(doc.getLocationLocal()).getParent(), "page1.pdf").getPath();
        Files.write(new File(page + "_thumb.jpg").toPath(), SyncTest.PNG);
        DocumentFile chapter = qf.addDocumentFileQuite(doc, 1, page, "", "Page 1");
        // a second chapter, synced, whose only empty column is store_file_id
        qf.addDocumentFileQuite(doc, 2, page, "", "Page 2");
        // This first sync pushes the document and both chapters, so every row has its server ids
        // before the updates below empty the columns.
        SyncSupport.sync();
        // The four updates make the rows look like older records: no V2 key, no archive flag, no
        // store file id on any chapter, and no thumbnail path on the first chapter only.
        SugarRecord.executeQuery("UPDATE ORDER_ITEM SET PURCHASE_ENCRYPTION_KEY_V2 = NULL");
        SugarRecord.executeQuery("UPDATE DOCUMENT_SUBJECT SET IS_ARCHIVED = NULL");
        SugarRecord.executeQuery("UPDATE DOCUMENT_FILE SET STORE_FILE_ID = NULL");
        SugarRecord.executeQuery("UPDATE DOCUMENT_FILE SET FILE_LOCATION_IMAGE_LOCAL = NULL WHERE ID = ?", String.valueOf(chapter.getId()));

        // The second sync runs the migration step, which must refill every column emptied above.
        SyncSupport.sync();
        OrderItem item = OrderItem.listAll(OrderItem.class).get(0);
        // The V2 key must equal the existing purchase key passed through CommonFunctions.encrypt.
        assertEquals(SyncSupport.cf().encrypt(item.getPurchaseEncryptionKey()), item.getPurchaseEncryptionKeyV2());
        assertEquals(0, DocumentSubject.find(DocumentSubject.class, "is_archived IS NULL").size());
        assertEquals(0, DocumentFile.find(DocumentFile.class, "store_file_id IS NULL").size());
        assertEquals(page + "_thumb.jpg", qf.getDocumentFileByLocalId(chapter.getId()).getFileLocationImageLocal());
    }

    /** Settings' "Delete all" deletes every document and own subject here, on the server and in the cloud. */
    @Test
    public void deleteAllFromSettings() throws Exception {
        SyncSupport.OtherDevice other = new SyncSupport.OtherDevice(server);
        // Server id of the Physics subject, so the remote document goes under a subject the
        // account already has.
        long physics = other.find("document_subject", "subject_name", "Physics").getLong("subject_id");
        // A document that exists only on the server and in the cloud before login, so Delete all
        // is shown to reach records this device never created.
        long remote = other.addCloudDocument("Old Notes", physics, SyncTest.pdf("old"));
        CalvenoFunction qf = SyncSupport.login();
        Document draft = SyncTest.localDocument(qf, "Draft", qf.getSubject("Mathematics"), SyncTest.pdf("draft"));
        SyncSupport.sync();
        // The draft's server id after the sync, checked in the final loop next to the remote one.
        long local = qf.getDocumentByLocalId(draft.getId()).getDocumentId();
        // Confirms the draft's cloud copy exists, so the null check after deletion shows removal
        // rather than a failed upload.
        assertTrue(other.cloudFile(local) != null);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The wait below ends only when this value has changed and SyncLive is false, so it needs
        // the full sync that Delete all starts to finish.
        long before = SyncSupport.cf().getFromSharedPreferencesLong("LastFullSyncDevice", 0);
        settings.findViewById(R.id.settings_delete_all).performClick();
        // Confirms the dialog that the button opens; the deletion is triggered only by this click.
        SyncSupport.click("Delete");
        TestSupport.await("the full sync", () -> !SyncSupport.cf().getFromSharedPreferencesBoolean("SyncLive", false)
                && SyncSupport.cf().getFromSharedPreferencesLong("LastFullSyncDevice", 0) != before);

        assertTrue(qf.ListDocumentsFull().isEmpty());
        // Only All Subjects remains locally, and the last assertion shows it also stays undeleted
        // on the server.
        assertEquals("[All Subjects]", qf.ListSubjectArray(2).toString());
        // Both the remote-only document and the uploaded draft must be flagged is_deleted = 1 on
        // the server, with no cloud copy left.
        for (long id : new long[] {remote, local}) {
            assertEquals(1, other.find("document", "document_id", id).getInt("is_deleted"));
            assertNull(other.cloudFile(id));
        }
        // Each subject the account owned is flagged deleted on the server as well.
        for (String name : new String[] {"Physics", "Mathematics"}) {
            assertEquals(1, other.find("document_subject", "subject_name", name).getInt("is_deleted"));
        }
        assertEquals(0, other.find("document_subject", "subject_name", "All Subjects").getInt("is_deleted"));
    }
}
