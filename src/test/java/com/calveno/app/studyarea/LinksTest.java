package com.calveno.app.studyarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.calveno.app.PortalActivity;
import com.calveno.app.R;
import com.calveno.app.SettingsActivity;
import com.calveno.app.TestSupport;
import com.calveno.app.WebActivity;
import com.calveno.app.WebDeepLinkActivity;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.model.Document;
import com.calveno.app.qlogin.AppOverviewActivity;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.calveno.app.qstore.StoreActivity;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.calveno.app.qstudyarea.HomeActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/** Deep links, the portal and external applications, settings, help and rating. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("study-links");
    }

    @After
    public void settle() {
        Study.settle();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static Intent follow(String link) {
        Study.clearStarted();
        Robolectric.buildActivity(WebDeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        Study.idle();
        Intent next = Study.nextStarted();
        assertNotNull("nothing opened for " + link, next);
        return next;
    }

    @Test
    public void productLinksOpenTheStoreOrTheOwnedDocument() throws Exception {
        CalvenoFunction qf = Study.signIn();
        // the free book the user got from the store and downloaded
        qf.AddToCart(2, 1, 720);
        qf.OrderSync();
        qf.download_store(2, 1, qf.getSubject("Physics").getId());
        Document owned = qf.InDeviceDocument(2, 1);

        Intent home = follow("calveno://Product/2,1");
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals((long) owned.getId(), home.getLongExtra("document_local_id", 0));
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        Study.idle();
        Intent reader = TestSupport.nextStarted(DocumentReaderActivity.class);
        assertEquals(qf.getDocumentByLocalId(owned.getId()).getLocationLocal(), reader.getStringExtra("FILE_LOCATION"));

        Intent book = follow("calveno://Product/2,4");
        assertEquals(StoreBookDetailActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(4, book.getLongExtra("store_book_id", 0));
        Intent plans = follow("calveno://Product/1,1");
        assertEquals(StoreActivity.class.getName(), plans.getComponent().getClassName());
        assertEquals(1, plans.getIntExtra("NAV_POSITION", 0));
        Study.clearStarted();
        Robolectric.buildActivity(WebDeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("calveno://Product/3,202"))).setup();
        TestSupport.await("the chapter's book", () -> {
            Intent i = TestSupport.nextStarted(StoreBookDetailActivity.class);
            return i != null && i.getLongExtra("store_book_id", 0) == 2;
        });
        assertEquals(HomeActivity.class.getName(), follow("calveno://Home/").getComponent().getClassName());
    }

    @Test
    public void drawerOpensThePortalAndExternalApplications() throws Exception {
        Study.signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Study.idle();
        View portal = home.findViewById(R.id.nav_portal);
        assertEquals(View.VISIBLE, portal.getVisibility());
        Study.clearStarted();
        Study.click(home.findViewById(R.id.home_nav_layout_extra), "Quiz and Assessment");
        Intent app = TestSupport.nextStarted(WebActivity.class);
        assertEquals("Quiz and Assessment", app.getStringExtra("title"));
        assertTrue(app.getStringExtra("url").endsWith("/user/index.php?page=assessment"));

        portal.performClick();
        Intent start = TestSupport.nextStarted(PortalActivity.class);
        PortalActivity page = Robolectric.buildActivity(PortalActivity.class, start).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals(server.websiteUrl() + "/user/index.php", shadowOf(web).getLastLoadedUrl());
        // a page's file field opens the system's chooser, and the picked file goes back to the page
        Uri[][] picked = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null);
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri file = Uri.parse("content://media/external/file/7");
        shadowOf(page).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.websiteUrl() + "/user/logout.php");
        assertTrue(page.isFinishing());

        // a student account (user_type 1) has no portal row
        new CommonFunctions(home).setSharedPreferences("user_type", "1");
        HomeActivity student = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.GONE, student.findViewById(R.id.nav_portal).getVisibility());
    }

    @Test
    public void settingsKeepNetworkChoicesAndSignOut() throws Exception {
        CalvenoFunction qf = Study.signIn();
        CommonFunctions cf = new CommonFunctions(RuntimeEnvironment.getApplication());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SwitchCompat) settings.findViewById(R.id.settings_file_upload)).setChecked(true);
        ((SwitchCompat) settings.findViewById(R.id.settings_data_sync)).setChecked(true);
        assertEquals(1, cf.getFromSharedPreferencesInt("FILE_UPLOAD", 2));
        assertEquals(1, cf.getFromSharedPreferencesInt("DATA_SYNC", 2));
        // on mobile data, Wi-Fi-only uploads and syncs are not allowed
        shadowOf(settings.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(qf.fileUploadAllowed());
        assertFalse(qf.dataSyncAllowed());

        settings.findViewById(R.id.settings_logout).performClick();
        Study.press(AlertDialog.BUTTON_POSITIVE);
        Intent overview = TestSupport.nextStarted(AppOverviewActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, overview.getFlags());
        TestSupport.await("the sign-out", () -> !qf.isLoggedin());
    }

    @Test
    public void deleteAllRemovesContentHereAndOnTheServer() throws Exception {
        CalvenoFunction qf = Study.signIn();
        Document notes = Study.document(qf, "Optics notes", "html", 2, "Physics", qf.get_download_path() + "userfiles/o.html");
        new Thread(() -> qf.UpdateDocument(notes)).start();
        TestSupport.await("the upload", () -> qf.getDocumentByLocalId(notes.getId()).getDocumentId() > 0);
        Study.settle();
        long documentId = qf.getDocumentByLocalId(notes.getId()).getDocumentId();
        long physicsId = qf.getSubject("Physics").getSubjectId();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_delete_all).performClick();
        Study.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
        TestSupport.await("the deletion on the server", () -> Study.serverRecord(qf, "document", documentId).optInt("is_deleted") == 1
                && Study.serverRecord(qf, "document_subject", physicsId).optInt("is_deleted") == 1);
        assertEquals(1, qf.ListSubjects(2).size());
        assertEquals("All Subjects", qf.ListSubjects(2).get(0).getSubjectName());
        assertTrue(qf.ListDocumentsFull().isEmpty());
    }

    @Test
    public void webPagesShareAndCloseAtLogoutAndRatingOpensTheStore() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
        intent.putExtra("url", "https://localhost/help/?platform=App");
        intent.putExtra("title", "Help");
        intent.putExtra("share_enabled", true);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("Help", web.getSupportActionBar().getTitle());
        Study.clearStarted();
        shadowOf(web).clickMenuItem(1);
        Intent share = Study.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("https://localhost/help/?platform=App",
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        WebView view = web.findViewById(R.id.webview);
        shadowOf(view).getWebViewClient().onPageStarted(view, new CalvenoFunction(web).getWebsiteUrl() + "/user/logout.php", null);
        assertTrue(web.isFinishing());

        new CalvenoFunction(web).ShowAppRatingDialog();
        Study.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.calveno.app", Study.nextStarted().getDataString());
    }
}
