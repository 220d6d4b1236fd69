/*
 * Runs each remaining action of InternetIntentService, then polls with TestSupport.await until the
 * result shows in preferences, the local database or the notification manager. Some intents are
 * built by hand with action; others are first recorded when the app starts them and then taken
 * with SyncSupport.started. Either way, SyncSupport.run executes the intent. The server's side is
 * read through an OtherDevice session with its own login, which also seeds records before the app
 * signs in. One stub server is started for the class and shared by all tests, so server records
 * build up across them. The last test follows a push token from the splash's Firebase setup to the
 * server's cloud_messaging record.
 */
package com.calveno.app.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.DocumentQuiz;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.model.DocumentTag;
import com.calveno.app.model.DocumentTracking;
import com.calveno.app.model.OrderItem;
import com.calveno.app.qlogin.SplashActivity;
import com.calveno.app.qstudyarea.HomeActivity;
import com.calveno.app.service.CloudMessaging;
import com.calveno.app.service.InternetIntentService;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

/** The other actions of InternetIntentService, and the cloud messaging token. */
@RunWith(RobolectricTestRunner.class)
public class ServiceActionsTest {

    /**
     * Started once for the class and shared by every test; nothing shown resets its records
     * between tests.
     */
    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("sync-actions");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * A record action intent: the action name plus the local row id under the ID extra, the same
     * id each call below passes.
     */
    static Intent action(String action, long id) {
        return new Intent(SyncSupport.app(), InternetIntentService.class).setAction(action).putExtra("ID", id);
    }

    /** The record actions (no caller starts them) push one row each; NOTIFICATION_SYNC checks the count. */
    @Test
    public void recordActionsPushTheirRow() throws Exception {
        CalvenoFunction qf = SyncSupport.login();
        SyncSupport.loginExtraSync();
        SyncSupport.OtherDevice other = new SyncSupport.OtherDevice(server);
        // The rows below are created with no network; the checks after going online wait for the
        // server ids that each action fills in.
        SyncSupport.online(false);
        DocumentSubject geography = qf.addSubject("Geography");
        // a collated document: a folder of chapter files with a cover, as Manage saves it
        Document atlas = qf.addDocumentQuite("Atlas", "dir", 1, geography, "", "");
        // The folder under userfiles is named by the document's local id, so it can only be made
        // after addDocumentQuite has returned the saved document.
        File dir = new File(qf.get_download_path() + "userfiles/" + atlas.getId() + "/");
        dir.mkdirs();
        File map = new File(dir, "map.pdf");
        Files.write(map.toPath(), SyncTest.pdf("map"));
        Files.write(new File(dir, "cover.png").toPath(), SyncTest.PNG);
        atlas.setLocationImageLocal(new File(dir, "cover.png").getPath());
        atlas.setLocationLocal(dir.getPath() + "/");
        DocumentFile chapter = qf.addDocumentFileQuite(atlas, 1, map.getPath(), "", "Map");
        // A bookmark on page 3 tied to both the atlas and its chapter; its server copy must point
        // at the chapter's server file id, as checked further down.
        DocumentAddon bookmark = qf.addDocumentAddonQuite(4, "Page 3", atlas, chapter, 3, 0, 0f, 0f, 1f, 0, 0, null, null, 0, 0, 0f);
        qf.addTag(atlas, "world");
        DocumentTag tag = qf.getTags(atlas).get(0);
        SyncSupport.online(true);

        // The actions run in dependency order (subject, document, chapter, bookmark, tag), each
        // awaited before the next, since each later row refers to a server id that an earlier push
        // fills in.
        SyncSupport.run(action("DOCUMENTSUBJECT_UPDATE", geography.getId()));
        TestSupport.await("the subject", () -> qf.getSubject("Geography").getSubjectId() > 0);
        SyncSupport.run(action("DOCUMENT_UPDATE", atlas.getId()));
        TestSupport.await("the document", () -> qf.getDocumentByLocalId(atlas.getId()).getDocumentId() > 0);
        long atlasId = qf.getDocumentByLocalId(atlas.getId()).getDocumentId();
        // The document's push also produces its cloud copy; the chapter is pushed only after
        // location_remote is set.
        TestSupport.await("its cloud copy", () -> !qf.getDocumentByLocalId(atlas.getId()).getLocationRemote().isEmpty());
        SyncSupport.run(action("DOCUMENTFILE_UPDATE", chapter.getId()));
        TestSupport.await("the chapter", () -> !qf.getDocumentFileByLocalId(chapter.getId()).getFileLocationRemote().isEmpty());
        SyncSupport.run(action("DOCUMENTADDON_UPDATE", bookmark.getId()));
        TestSupport.await("the bookmark", () -> DocumentAddon.findById(DocumentAddon.class, bookmark.getId()).getDocumentAddonId() > 0);
        SyncSupport.run(action("DOCUMENTTAG_UPDATE", tag.getId()));
        TestSupport.await("the tag", () -> qf.getTags(atlas).get(0).getDocumentTagId() > 0);
        // The rename is pushed by a second DOCUMENT_UPDATE; the server id is already set, so
        // completion is judged by the local and remote data revision numbers matching.
        qf.getDocumentByLocalId(atlas.getId()).setTitle("World Atlas");
        SyncSupport.run(action("DOCUMENT_UPDATE", atlas.getId()));
        TestSupport.await("the edit", () -> {
            Document d = qf.getDocumentByLocalId(atlas.getId());
            return d.getRevisionNumberDataLocal() == d.getRevisionNumberDataRemote();
        });

        JSONObject record = other.find("document", "document_id", atlasId);
        assertEquals(qf.getSubject("Geography").getSubjectId(), record.getLong("subject_id"));
        assertEquals("World Atlas", record.getString("title"));
        // The cloud location is built as slash, user id, slash, document id, slash.
        assertEquals("/" + qf.getUserId() + "/" + atlasId + "/", record.getString("location_remote"));
        JSONObject file = other.find("document_file", "title", "Map");
        assertEquals(atlasId, file.getLong("document_id"));
        // Downloads the chapter's cloud file by its server file id and compares it byte for byte
        // with the PDF written into the folder.
        assertArrayEquals(SyncTest.pdf("map"), other.bytes("/cloud/index.php", null, "method", "download", "document_file_id", file.getString("document_file_id")));
        assertEquals(file.getLong("document_file_id"), other.find("document_addon", "description", "Page 3").getLong("source_document_file_id"));
        assertEquals(atlasId, other.find("document_tag", "tag_value", "world").getLong("document_id"));

        NotificationManager nm = (NotificationManager) SyncSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications so the await below passes only on one posted by
        // NOTIFICATION_SYNC.
        nm.cancelAll();
        SyncSupport.run(new Intent(SyncSupport.app(), InternetIntentService.class).setAction("NOTIFICATION_SYNC"));
        TestSupport.await("the notification", () -> shadowOf(nm).getNotification(1) != null);
        // The text must report a count of one or more digits, as in You have 3 notifications.
        assertTrue(shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString().matches("You have \\d+ notifications"));
    }

    /** After the first sync the splash starts the extra sync: notes, tags, attempts, logo, thumbnails. */
    @Test
    public void loginExtraSyncBringsTheRest() throws Exception {
        SyncSupport.OtherDevice other = new SyncSupport.OtherDevice(server);
        // Server id of All Subjects, a subject the app already has after its first sync.
        long all = other.find("document_subject", "subject_name", "All Subjects").getLong("subject_id");
        long doc = other.addCloudDocument("Waves", all, SyncTest.pdf("waves"));
        // Tag, note and quiz attempt are seeded on the server before login, so the extra sync has
        // something to bring.
        other.sync("document_tag", "method", "add", "document_id", "" + doc, "tag_value", "sound");
        other.sync("document_addon", "method", "add", "addon_type", "1", "description", "Doppler", "source_document_id", "" + doc);
        other.sync("document_quiz", "method", "add", "quiz_id", "9", "json_data", "{}", "is_submitted", "false");
        CalvenoFunction qf = SyncSupport.login();
        Document waves = qf.getDocumentByDocumentId(doc);
        // The first sync alone brings the document but not its tag, so the tag seen later can only
        // come from the extra sync.
        assertTrue(qf.getTags(waves).isEmpty());

        SyncSupport.loginExtraSync();
        // Fetched again to read the fields the extra sync has written since.
        waves = qf.getDocumentByDocumentId(doc);
        assertEquals("[sound]", qf.getTagArray(waves).toString());
        assertEquals("Doppler", qf.ListDocumentAddonsByDocument(waves).get(0).getDescription());
        assertEquals(1, DocumentQuiz.find(DocumentQuiz.class, "quiz_id = ?", "9").size());
        // The local thumbnail must be the same PNG that addCloudDocument uploaded as the
        // document's thumbnail.
        assertArrayEquals(SyncTest.PNG, Files.readAllBytes(new File(waves.getLocationImageLocal()).toPath()));
        // The logo is saved as college.png in the download folder.
        assertTrue(new File(qf.get_download_path() + "college.png").length() > 0);
        NotificationManager nm = (NotificationManager) SyncSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 may be posted after the files arrive, so it is awaited rather than
        // asserted at once.
        TestSupport.await("the notification", () -> shadowOf(nm).getNotification(1) != null);
    }

    /** "Sync My Orders" (ORDER_SYNC, mark reset) brings the payment of an order made on the other device. */
    @Test
    public void orderSyncBringsThePayment() throws Exception {
        SyncSupport.OtherDevice other = new SyncSupport.OtherDevice(server);
        // A second product is added and checked out on the other device; the decrypted answer
        // gives the new order's id in ORDER_ID.
        other.bytes("/store/cart.php", null, "method", "add", "product_type", "2", "id", "2");
        long order = ((JSONObject) other.enc("/store/checkout.php", null, "name", "Demo", "phone", "9000000001",
                "address", "1 Demo Street", "city", "Bengaluru", "state", "Karnataka", "country", "India",
                "pincode", "560001")).getLong("ORDER_ID");
        CalvenoFunction qf = SyncSupport.login();
        // After login the order is present locally with order_state 1, while getOrderItemByStoreId
        // still finds no item for the product.
        assertEquals(1, OrderItem.find(OrderItem.class, "order_id = ? and order_state = 1", "" + order).size());
        assertNull(qf.getOrderItemByStoreId(2, 2));

        // Marks the order paid on the server only; the app learns of it through the order sync
        // that follows.
        assertTrue(server.markOrderPaid(order));
        // Under Robolectric this start is only recorded; taking it with started and passing it to
        // run is what performs the sync.
        InternetIntentService.startOrderSync(SyncSupport.app(), true);
        SyncSupport.run(SyncSupport.started("ORDER_SYNC"));
        TestSupport.await("the paid order", () -> qf.getOrderItemByStoreId(2, 2) != null);
        // Still one row for the order, so the sync updates the existing item instead of adding a
        // second one.
        assertEquals(1, OrderItem.find(OrderItem.class, "order_id = ?", "" + order).size());
    }

    /** DOWNLOAD_STORE (the book page's Download) and the legacy DOWNLOAD_BOOK / DOWNLOAD_CHAPTER (no caller). */
    @Test
    public void storeDownloads() throws Exception {
        SyncSupport.OtherDevice other = new SyncSupport.OtherDevice(server);
        other.bytes("/store/cart.php", null, "method", "add", "product_type", "2", "id", "1");
        other.bytes("/store/cart.php", null, "method", "add", "product_type", "2", "id", "5");
        CalvenoFunction qf = SyncSupport.login();
        SyncSupport.loginExtraSync();
        // The local id of All Subjects (getId), not its server id, is what each download start
        // below is given.
        long subject = qf.getSubject("All Subjects").getId();
        InternetIntentService.startDownloadStore(SyncSupport.app(), 2, 1, subject);
        SyncSupport.run(SyncSupport.started("DOWNLOAD_STORE"));
        // The record alone is not enough: its file must also be offline before the bytes are
        // compared.
        TestSupport.await("the book", () -> qf.InDeviceDocument(2, 1) != null && qf.isDocumentOffline(qf.InDeviceDocument(2, 1)));
        Document book = qf.InDeviceDocument(2, 1);
        // The saved file must match the cloud copy of that document byte for byte.
        assertArrayEquals(other.cloudFile(book.getDocumentId()), Files.readAllBytes(new File(book.getLocationLocal()).toPath()));

        InternetIntentService.startDownloadBook(SyncSupport.app(), 5, subject);
        SyncSupport.run(SyncSupport.started("DOWNLOAD_BOOK"));
        // Done once the book has both chapter files and a local location; each part is then
        // compared with the store's download for its store file id.
        TestSupport.await("the legacy book", () -> qf.InDeviceDocument(2, 5) != null
                && qf.ListDocumentFilesByDocument(qf.InDeviceDocument(2, 5)).size() == 2
                && !qf.InDeviceDocument(2, 5).getLocationLocal().isEmpty());
        for (DocumentFile part : qf.ListDocumentFilesByDocument(qf.InDeviceDocument(2, 5))) {
            assertArrayEquals(other.bytes("/store/download.php", null, "book_file_id", "" + part.getStoreFileId()),
                    Files.readAllBytes(new File(part.getFileLocationLocal()).toPath()));
        }
        // The single chapter download becomes a document of its own, looked up with 3 as the first
        // argument and the chapter id as the second.
        InternetIntentService.startDownloadChapter(SyncSupport.app(), 502, subject);
        SyncSupport.run(SyncSupport.started("DOWNLOAD_CHAPTER"));
        TestSupport.await("the chapter", () -> qf.InDeviceDocument(3, 502) != null && qf.isDocumentOffline(qf.InDeviceDocument(3, 502)));
        assertArrayEquals(other.bytes("/store/download.php", null, "book_file_id", "502"),
                Files.readAllBytes(new File(qf.InDeviceDocument(3, 502).getLocationLocal()).toPath()));
    }

    /** Closing the reader syncs that document's data both ways (after 10 s) and uploads reading time. */
    @Test
    public void documentDataSyncAfterReading() throws Exception {
        SyncSupport.OtherDevice other = new SyncSupport.OtherDevice(server);
        long all = other.find("document_subject", "subject_name", "All Subjects").getLong("subject_id");
        long doc = other.addCloudDocument("Optics Lab", all, SyncTest.pdf("lab"));
        CalvenoFunction qf = SyncSupport.login();
        Document lab = qf.getDocumentByDocumentId(doc);
        // A local note on page 1 with no chapter, which must reach the server carrying the
        // document's server id.
        qf.addDocumentAddonQuite(1, "Lens note", lab, null, 1, 0, 0.5f, 0.5f, 1f, 0, 0, null, null, 0, 0, 0f);
        // A reading session whose start time is 5000 ms before now; its end time is then set to
        // now.
        DocumentTracking reading = new DocumentTracking(qf.getUserId(), lab.getSubject(), lab, null, 0, 1, System.currentTimeMillis() - 5000);
        reading.save();
        reading.setEndTime(System.currentTimeMillis());
        // A tag added on the other device, which the same data sync must pull down.
        other.sync("document_tag", "method", "add", "document_id", "" + doc, "tag_value", "light");

        // Called on a fresh service instance only so the app records the intent; started then
        // takes it and run executes it.
        new InternetIntentService().startDocumentAssociatedDataSync(SyncSupport.app(), lab);
        SyncSupport.run(SyncSupport.started("DOCUMENT_ASSOCATED_DATA_SYNC"));
        // The upload is complete once no DocumentTracking rows remain locally.
        TestSupport.await("the reading time upload", () -> DocumentTracking.count(DocumentTracking.class) == 0);
        // The tag from the other device has arrived, and the next line checks that the note
        // reached the server.
        assertEquals("[light]", qf.getTagArray(lab).toString());
        assertEquals(doc, other.find("document_addon", "description", "Lens note").getLong("source_document_id"));
    }

    /** A new push token (as the push service hands it over) is registered once with the server. */
    @Test
    public void pushTokenReachesTheServer() throws Exception {
        // Removes any FirebaseApp left from an earlier test, so the later non-empty check shows
        // the splash set one up itself.
        for (FirebaseApp firebase : FirebaseApp.getApps(SyncSupport.app())) {
            firebase.delete();
        }
        CalvenoFunction qf = SyncSupport.login();
        // a later start: the splash initialises Firebase from the app's options and asks for a token
        Robolectric.buildActivity(SplashActivity.class).setup();
        TestSupport.await("the home screen", () -> TestSupport.nextStarted(HomeActivity.class) != null);
        assertFalse(FirebaseApp.getApps(SyncSupport.app()).isEmpty());

        CloudMessaging push = Robolectric.buildService(CloudMessaging.class).create().get();
        // The service's token callback is called directly with a known token.
        push.onNewToken("token-1");
        // Registration is complete once the stored CloudMessagingJson preference contains the
        // token.
        TestSupport.await("the registration", () -> SyncSupport.cf().getFromSharedPreferences("CloudMessagingJson").contains("token-1"));
        SyncSupport.OtherDevice other = new SyncSupport.OtherDevice(server);
        // The server's cloud_messaging record for the account holds the same token.
        assertEquals("token-1", other.sync("cloud_messaging").getString("token"));
        // The user must still be signed in after the token is registered.
        assertTrue(qf.isLoggedin());
    }
}
