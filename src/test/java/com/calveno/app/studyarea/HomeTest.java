package com.calveno.app.studyarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.calveno.app.R;
import com.calveno.app.SettingsActivity;
import com.calveno.app.WebActivity;
import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.calveno.app.qreader.RecallActivity;
import com.calveno.app.qstore.StoreActivity;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.calveno.app.qstudyarea.ContentDetailActivity;
import com.calveno.app.qstudyarea.HomeActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("study-home");
    }

    @After
    public void settle() {
        Study.settle();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static List<String> tab(AppCompatActivity home, int tab) {
        Fragment tabs = home.getSupportFragmentManager().findFragmentById(R.id.course_container);
        ((ViewPager) tabs.getView().findViewById(R.id.pager)).setCurrentItem(tab);
        Study.idle();
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("ARG_TAB_ID") == tab && f.getView() != null) {
                return Study.titles(f.getView().findViewById(R.id.doc_recycler_view), R.id.doc_name);
            }
        }
        throw new AssertionError("tab " + tab + " not shown");
    }

    @Test
    public void homeListsDocumentsByTabAndSubject() throws Exception {
        CalvenoFunction qf = Study.signIn();
        String dir = qf.get_download_path() + "userfiles/";
        new File(dir).mkdirs();
        for (String f : new String[] {"optics.html", "calculus.pdf", "lab.mp3"}) {
            new File(dir + f).createNewFile();
        }
        Study.document(qf, "Optics notes", "html", 2, "Physics", dir + "optics.html");
        Study.document(qf, "Calculus book", "pdf", 1, "Mathematics", dir + "calculus.pdf");
        Study.document(qf, "Lab audio", "mp3", 3, "Physics", dir + "lab.mp3");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Study.idle();
        assertEquals("All Subjects ▾", home.getSupportActionBar().getTitle().toString());
        List<String> all = tab(home, 0);
        assertTrue(all.containsAll(Arrays.asList("Optics notes", "Calculus book", "Lab audio")));
        assertEquals(Arrays.asList("Help", "Recommendation"), all.subList(all.size() - 2, all.size()));
        List<String> books = tab(home, 1);
        assertTrue(books.contains("Calculus book") && !books.contains("Optics notes") && !books.contains("Lab audio"));

        home.findViewById(R.id.toolbar_actionbar).performClick();
        Study.idle();
        Study.clickRow((ListView) Study.dialogView().findViewById(R.id.subject_list), "Physics");
        assertEquals("Physics ▾", home.getSupportActionBar().getTitle().toString());
        List<String> notes = tab(home, 2);
        assertTrue(notes.contains("Optics notes") && !notes.contains("Calculus book") && !notes.contains("Lab audio"));
        List<String> media = tab(home, 3);
        assertTrue(media.contains("Lab audio") && !media.contains("Optics notes"));
        assertTrue(tab(home, 0).containsAll(Arrays.asList("Optics notes", "Lab audio", "Help")) && !tab(home, 0).contains("Calculus book"));
    }

    @Test
    public void menuSwitchesViewModesAndStartsItsScreens() throws Exception {
        Study.signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Study.idle();
        Class<?>[] modes = {GridLayoutManager.class, StaggeredGridLayoutManager.class, LinearLayoutManager.class};
        for (Class<?> mode : modes) {
            shadowOf(home).clickMenuItem(R.id.action_list);
            Study.idle();
            Fragment tabs = home.getSupportFragmentManager().findFragmentById(R.id.course_container);
            RecyclerView list = tabs.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.doc_recycler_view);
            assertEquals(mode, list.getLayoutManager().getClass());
        }
        Study.clearStarted();

        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), Study.nextStarted().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.action_premium);
        Intent premium = Study.nextStarted();
        assertEquals(StoreActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals(1, premium.getIntExtra("NAV_POSITION", 0));
        shadowOf(home).clickMenuItem(R.id.action_info);
        Intent help = Study.nextStarted();
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra("url").contains("help"));
        shadowOf(home).clickMenuItem(R.id.action_share_app);
        Intent share = Study.nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.calveno.app"));
        for (int item : new int[] {R.id.action_sync, R.id.action_full_sync}) {
            shadowOf(home).clickMenuItem(item);
            Intent sync = shadowOf(home.getApplication()).getNextStartedService();
            assertEquals("FULL_SYNC", sync.getAction());
            assertEquals(item == R.id.action_full_sync, sync.getBooleanExtra("ID", false));
        }

        shadowOf(home).clickMenuItem(R.id.action_feedback);
        Study.idle();
        AlertDialog feedback = (AlertDialog) Study.dialog();
        Study.firstEdit(feedback.getWindow().getDecorView()).setText("More practice quizzes please");
        Study.press(AlertDialog.BUTTON_POSITIVE);
        TestSupport.await("the feedback sent", () -> "Feedback Sent".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Study.serverList(server, "feedback").toString().contains("More practice quizzes please"));
    }

    static RecyclerView allTab(HomeActivity home) {
        Fragment tabs = home.getSupportFragmentManager().findFragmentById(R.id.course_container);
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("ARG_TAB_ID") == 0) {
                return f.getView().findViewById(R.id.doc_recycler_view);
            }
        }
        throw new AssertionError("no All tab");
    }

    /** Opens the item menu of the row showing the title. */
    static void rowMenu(HomeActivity home, String title) {
        RecyclerView list = allTab(home);
        Study.titles(list, R.id.doc_name);
        Study.find(list, title);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Study.find(list.getChildAt(i), title) != null) {
                list.getChildAt(i).findViewById(R.id.doc_menu).performClick();
                Study.idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void documentMenuOpensRevisesManagesAndRemoves() throws Exception {
        CalvenoFunction qf = Study.signIn();
        String dir = qf.get_download_path() + "userfiles/";
        new File(dir).mkdirs();
        Files.write(new File(dir + "refraction.html").toPath(), "<p>Refraction</p>".getBytes());
        Files.write(new File(dir + "waves.html").toPath(), "<p>Waves</p>".getBytes());
        Document optics = Study.document(qf, "Refraction notes", "html", 2, "Physics", dir + "refraction.html");
        Document waves = Study.document(qf, "Wave notes", "html", 2, "Physics", dir + "waves.html");
        new Thread(() -> {
            qf.UpdateDocument(optics);
            qf.UpdateDocument(waves);
        }).start();
        TestSupport.await("the uploads", () -> !qf.getDocumentByLocalId(waves.getId()).getLocationRemote().equals(""));
        Study.settle();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Study.idle();
        Study.clearStarted();

        rowMenu(home, "Refraction notes");
        Study.clickMenu("Open");
        assertEquals(dir + "refraction.html", TestSupport.nextStarted(DocumentReaderActivity.class).getStringExtra("FILE_LOCATION"));
        rowMenu(home, "Refraction notes");
        Study.clickMenu("Revise");
        assertEquals((long) optics.getId(), TestSupport.nextStarted(RecallActivity.class).getLongExtra("DOCUMENT_LOCAL_ID", 0));
        rowMenu(home, "Refraction notes");
        Study.clickMenu("Manage");
        assertEquals((long) optics.getId(), TestSupport.nextStarted(ContentDetailActivity.class).getLongExtra("document_id", 0));

        rowMenu(home, "Refraction notes");
        Study.clickMenu("Remove Offline");
        Study.click(Study.dialogView(), "Remove Offline");
        assertFalse(new File(dir + "refraction.html").exists());
        assertTrue(Study.titles(allTab(home), R.id.doc_name).contains("Refraction notes"));

        rowMenu(home, "Wave notes");
        Study.clickMenu("Delete");
        Study.click(Study.dialogView(), "Delete");
        assertFalse(Study.titles(allTab(home), R.id.doc_name).contains("Wave notes"));
        assertTrue(qf.getDocumentByLocalId(waves.getId()).isDeleted());
        long serverId = qf.getDocumentByLocalId(waves.getId()).getDocumentId();
        TestSupport.await("the deletion on the server", () -> Study.serverRecord(qf, "document", serverId).optInt("is_deleted") == 1);

        allTab(home).getChildAt(Study.titles(allTab(home), R.id.doc_name).indexOf("Help")).performClick();
        assertTrue(TestSupport.nextStarted(WebActivity.class).getStringExtra("url").contains("/help/"));
    }

    @Test
    public void searchFindsOwnDocumentsAndStoreRecommendations() throws Exception {
        CalvenoFunction qf = Study.signIn();
        Study.document(qf, "Physics notes", "html", 2, "Physics", qf.get_download_path() + "userfiles/physics.html");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Study.idle();
        SearchView search = (SearchView) shadowOf(home).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("Physics", true);
        Study.idle();
        ListView results = Study.dialog().findViewById(R.id.search_study_area_list);
        TestSupport.await("the recommendations", () -> results.getAdapter().getCount() > 1);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            titles.add(((Document) results.getAdapter().getItem(i)).getTitle());
        }
        assertEquals("Physics notes", titles.get(0));
        assertTrue(titles.toString(), titles.contains("Recommendation: Physics Fundamentals (Book)"));
        Study.clearStarted();
        results.performItemClick(null, titles.indexOf("Recommendation: Physics Fundamentals (Book)"), 0);
        assertEquals(1, TestSupport.nextStarted(StoreBookDetailActivity.class).getLongExtra("store_book_id", 0));
    }
}
