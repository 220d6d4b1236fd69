package com.calveno.app.studyarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.calveno.app.PortalActivity;
import com.calveno.app.R;
import com.calveno.app.SettingsActivity;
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
import com.calveno.app.service.InternetIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.CookieHandler;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/** Deep links, the portal and external applications, settings, help pages and rating. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest extends Study {

    /** Follows a calveno:// link; returns what it opened (waiting for it). */
    static Intent follow(String link, Class<?> opens) {
        // The started-activity queue is drained first, so started(opens) can only return an intent
        // that this link produced.
        clearStarted();
        // setup() takes the activity through create, start and resume, so it handles the
        // ACTION_VIEW intent with the parsed link just as when another app hands the link over.
        Robolectric.buildActivity(WebDeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // Routing may start its target from a worker thread, so Study.started polls until an
        // activity of that class is next in the queue.
        return started(opens);
    }

    /** A page as the web view asks for it: with the cookies the app handed to the web view alone. */
    static String webPage(String url) throws Exception {
        // The process-wide cookie handler is saved and cleared, so URLConnection sends none of the
        // app's own HTTP session cookies and the header set below is the only cookie source.
        CookieHandler app = CookieHandler.getDefault();
        CookieHandler.setDefault(null);
        try {
            URLConnection page = new URL(url).openConnection();
            // The Cookie header is whatever string the WebView CookieManager holds for this URL,
            // so the page shows a signed-in user only if the app copied its session into the web
            // view.
            page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
            return new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // The handler is restored in finally, even when the request throws, so the app's later
            // requests in this test class keep their cookies.
            CookieHandler.setDefault(app);
        }
    }

    @Test
    public void productLinksOpenTheStoreOrTheOwnedDocument() throws Exception {
        CalvenoFunction qf = signIn();
        // the free book the user got from the store and downloaded
        qf.AddToCart(2, 1, 720);
        // The cart entry is turned into an order before download_store saves the book locally
        // under Physics, so that InDeviceDocument can find a local document for the pair 2,1.
        qf.OrderSync();
        qf.download_store(2, 1, qf.getSubject("Physics").getId());
        Document owned = qf.InDeviceDocument(2, 1);
        // A link carrying the same pair as the owned book goes to HomeActivity with that
        // document's local id, not to the store.
        Intent home = follow("calveno://Product/2,1", HomeActivity.class);
        assertEquals((long) owned.getId(), home.getLongExtra("document_local_id", 0));
        // Built with that intent, HomeActivity opens the document itself, starting the reader with
        // the file location stored locally.
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        assertEquals(qf.getDocumentByLocalId(owned.getId()).getLocationLocal(),
                started(DocumentReaderActivity.class).getStringExtra("FILE_LOCATION"));

        // Other pairs route elsewhere: 2,4 gives a book detail with store_book_id 4, 1,1 gives
        // StoreActivity with NAV_POSITION 1, and 3,202 gives a book detail with store_book_id 2.
        assertEquals(4, follow("calveno://Product/2,4", StoreBookDetailActivity.class).getLongExtra("store_book_id", 0));
        assertEquals(1, follow("calveno://Product/1,1", StoreActivity.class).getIntExtra("NAV_POSITION", 0));
        assertEquals(2, follow("calveno://Product/3,202", StoreBookDetailActivity.class).getLongExtra("store_book_id", 0));
        // a product link without its two numbers leads home
        follow("calveno://Product/abc", HomeActivity.class);
        follow("calveno://Home/", HomeActivity.class);
    }

    @Test
    public void drawerOpensThePortalAndExternalApplications() throws Exception {
        signIn();
        // Study.home builds HomeActivity and lets the main looper run for a second, so work the
        // screen posts at start has run.
        HomeActivity home = home();
        View portal = home.findViewById(R.id.nav_portal);
        assertEquals(View.VISIBLE, portal.getVisibility());
        clearStarted();
        // click finds the text view with that label and climbs to the first ancestor that has a
        // click listener before tapping.
        click(home.findViewById(R.id.home_nav_layout_extra), "Quiz and Assessment");
        Intent app = next(WebActivity.class);
        assertEquals("Quiz and Assessment", app.getStringExtra("title"));
        assertTrue(app.getStringExtra("url").endsWith("/user/index.php?page=assessment"));

        portal.performClick();
        // The portal is built from the intent the drawer row started, so it sees the same extras
        // the app passed.
        PortalActivity page = Robolectric.buildActivity(PortalActivity.class, next(PortalActivity.class)).setup().get();
        WebView web = page.findViewById(R.id.webview);
        // The portal page is the backend's user index under the website URL that the test server
        // reports.
        assertEquals(server.websiteUrl() + "/user/index.php", shadowOf(web).getLastLoadedUrl());
        // The page text proves the session reached the web view, because webPage sends no other
        // cookies.
        assertTrue(webPage(shadowOf(web).getLastLoadedUrl()).contains("Signed in as <b>"));
        // a page's file field opens the system's chooser, and the picked file goes back to the page
        Uri[][] picked = new Uri[1][];
        // The one-element array lets the lambda hand the picked URIs out; calling
        // onShowFileChooser as the web view would makes the page start a chooser for a result.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null);
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        // The chooser wraps a GET_CONTENT intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri file = Uri.parse("content://media/external/file/7");
        // The RESULT_OK reply carries the file as its data, and the activity forwards it to the
        // page's callback.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);
        // Loading the logout page inside the portal makes the activity finish.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.websiteUrl() + "/user/logout.php");
        assertTrue(page.isFinishing());

        // a student account (user_type 1) has no portal row
        new CommonFunctions(home).setSharedPreferences("user_type", "1");
        // The setting is read when the screen is built, so the check uses a newly built home
        // screen, not the one already open.
        assertEquals(View.GONE, home().findViewById(R.id.nav_portal).getVisibility());
    }

    @Test
    public void settingsKeepNetworkChoicesAndSignOut() throws Exception {
        CalvenoFunction qf = signIn();
        // Settings opens with no intent extras, as it does from the menu.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SwitchCompat) settings.findViewById(R.id.settings_file_upload)).setChecked(true);
        ((SwitchCompat) settings.findViewById(R.id.settings_data_sync)).setChecked(true);
        // on mobile data, Wi-Fi-only uploads and syncs are not allowed
        shadowOf(settings.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The || fails the assert if either check lets the transfer through over the mobile
        // connection set above.
        assertFalse(qf.fileUploadAllowed() || qf.dataSyncAllowed());
        // so the sync service's full sync does not run: its marks stay as they were
        new CommonFunctions(settings).setSharedPreferencesLong("LastTimeSyncDevice", 42);
        // Under Robolectric, startSync only queues the service intent; the next two lines take it
        // from the started-services queue and run handleIntent on the test thread, so the outcome
        // is known once it returns.
        InternetIntentService.startSync(settings, true);
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(InternetIntentService.class, sync).create().handleIntent();
        // The mark still reads the 42 stored before, so the full sync did not run.
        assertEquals(42L, (long) new CommonFunctions(settings).getFromSharedPreferencesLong("LastTimeSyncDevice", 0));

        settings.findViewById(R.id.settings_logout).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // The overview screen starts with NEW_TASK and CLEAR_TASK, which drops every screen of the
        // signed-in session from the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next(AppOverviewActivity.class).getFlags());
        // The local sign-out finishes after the screen switch, so it is waited for.
        await("the sign-out", () -> !qf.isLoggedin());
    }

    @Test
    public void deleteAllRemovesContentHereAndOnTheServer() throws Exception {
        CalvenoFunction qf = signIn();
        Document notes = document(qf, "Optics notes", "html", 2, "Physics", "o.html", "<p>Optics</p>");
        // The upload runs on a plain thread, whose Thread-N name makes settle wait for it; after
        // settle the document has its server id.
        new Thread(() -> qf.UpdateDocument(notes)).start();
        settle();
        long document = qf.getDocumentByLocalId(notes.getId()).getDocumentId();
        long physics = qf.getSubject("Physics").getSubjectId();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_delete_all).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // The settings screen finishes at once, while the server deletion goes on in the
        // background.
        assertTrue(settings.isFinishing());
        // serverRecord returns an empty object on any failure, where optInt gives 0, so a failed
        // request just keeps the wait polling.
        await("the deletion on the server", () -> serverRecord(qf, "document", document).optInt("is_deleted") == 1
                && serverRecord(qf, "document_subject", physics).optInt("is_deleted") == 1);
        // Only the All Subjects row is left in the local subject list after the deletion.
        assertEquals("All Subjects", qf.ListSubjects(2).get(0).getSubjectName());
        assertEquals(1, qf.ListSubjects(2).size());
        assertTrue(qf.ListDocumentsFull().isEmpty());
    }

    @Test
    public void webPagesShareAndCloseAtLogoutAndRatingOpensTheStore() {
        // Help is built straight from an intent, with no sign-in, as any caller of WebActivity
        // would build it.
        String help = "https://localhost/help/?platform=App";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", help).putExtra("title", "Help").putExtra("share_enabled", true);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("Help", web.getSupportActionBar().getTitle());
        clearStarted();
        // Menu item id 1 is the share action that the share_enabled extra turns on.
        shadowOf(web).clickMenuItem(1);
        // Sharing starts a chooser whose inner intent carries the page URL as EXTRA_TEXT.
        assertEquals(help, ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        WebView view = web.findViewById(R.id.webview);
        // Here the logout page only starts loading, through onPageStarted, and the help screen
        // still finishes, unlike the portal, which reacts in shouldOverrideUrlLoading.
        shadowOf(view).getWebViewClient().onPageStarted(view, new CalvenoFunction(web).getWebsiteUrl() + "/user/logout.php", null);
        assertTrue(web.isFinishing());

        new CalvenoFunction(web).ShowAppRatingDialog();
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the rating dialog opens the store app's details URI for the app's package.
        assertEquals("market://details?id=com.calveno.app", nextStarted().getDataString());
    }
}
