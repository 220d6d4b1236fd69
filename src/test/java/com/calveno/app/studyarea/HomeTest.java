/*
 * Checks the home screen after the demo sign-in: which documents each type tab lists under the
 * chosen subject, the subject picker and its Recommendation entry, the options menu's view modes,
 * screens, sync requests and feedback, each row's item menu, and search. list finds a tab's
 * RecyclerView through the pager fragment's child fragments by their ARG_TAB_ID argument, and tab
 * reads that list's row titles. The tests seed documents, open the screen, act on it, then check
 * the intents started, the local records and the test server.
 */
package com.calveno.app.studyarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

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
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.calveno.app.qreader.RecallActivity;
import com.calveno.app.qstore.StoreActivity;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.calveno.app.qstudyarea.ContentDetailActivity;
import com.calveno.app.qstudyarea.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The home screen: tabs by document type, the subject picker, the menu and the document menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Study {

    /** The list of a tab (0 All, 1 Books/Courses, 2 Notes, 3 Multimedia), shown. */
    static RecyclerView list(HomeActivity home, int tab) {
        // Idles first so the fragment holding the pager is attached before it is looked up.
        idle();
        Fragment tabs = home.getSupportFragmentManager().findFragmentById(R.id.course_container);
        ((ViewPager) tabs.getView().findViewById(R.id.pager)).setCurrentItem(tab);
        // Idles so the chosen page's fragment has its view before it is searched for.
        idle();
        // The pager also keeps neighbouring pages, so the tab is matched by its argument, not by
        // position; fragments without a view are skipped.
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("ARG_TAB_ID") == tab && f.getView() != null) {
                return f.getView().findViewById(R.id.doc_recycler_view);
            }
        }
        throw new AssertionError("tab " + tab + " not shown");
    }

    static List<String> tab(HomeActivity home, int tab) {
        // The titles of the tab's rows, in list order.
        return titles(list(home, tab), R.id.doc_name);
    }

    @Test
    public void tabsListTheSelectedSubjectsDocumentsByType() throws Exception {
        CalvenoFunction qf = signIn();
        // Three types (2 notes, 1 book, 3 media) across two subjects, so both the tab and the
        // subject filter are tested.
        document(qf, "Optics notes", "html", 2, "Physics", "optics.html", "");
        document(qf, "Calculus book", "pdf", 1, "Mathematics", "calculus.pdf", "");
        document(qf, "Lab audio", "mp3", 3, "Physics", "lab.mp3", "");
        HomeActivity home = home();
        assertEquals("All Subjects ▾", home.getSupportActionBar().getTitle().toString());
        List<String> all = tab(home, 0);
        assertTrue(all.containsAll(Arrays.asList("Optics notes", "Calculus book", "Lab audio")));
        // Help and Recommendation always come last, after the documents.
        assertEquals(Arrays.asList("Help", "Recommendation"), all.subList(all.size() - 2, all.size()));
        assertTrue(tab(home, 1).contains("Calculus book") && !tab(home, 1).contains("Optics notes"));

        // Tapping the toolbar opens the subject picker dialog.
        home.findViewById(R.id.toolbar_actionbar).performClick();
        idle();
        clickRow(dialog().findViewById(R.id.subject_list), "Physics");
        assertEquals("Physics ▾", home.getSupportActionBar().getTitle().toString());
        assertTrue(tab(home, 2).contains("Optics notes") && !tab(home, 2).contains("Lab audio"));
        // Under Physics, even the All tab leaves out the Mathematics book.
        assertTrue(tab(home, 3).contains("Lab audio") && !tab(home, 0).contains("Calculus book"));
        // the Recommendation entry lists the store's books on the subject
        row(list(home, 0), R.id.doc_name, "Recommendation").performClick();
        ListView books = dialog().findViewById(R.id.card_listview);
        await("the recommendations", () -> books.getAdapter() != null && books.getAdapter().getCount() > 0);
        // Cleared so next() sees only the book detail started by the click.
        clearStarted();
        books.performItemClick(null, 0, 0);
        assertEquals(1, next(StoreBookDetailActivity.class).getLongExtra("store_book_id", 0));
    }

    @Test
    public void menuSwitchesViewModesAndStartsItsScreens() throws Exception {
        signIn();
        HomeActivity home = home();
        // Each action_list click moves to the next mode; three clicks give grid, staggered grid,
        // then linear.
        for (Class<?> mode : new Class<?>[] {GridLayoutManager.class, StaggeredGridLayoutManager.class, LinearLayoutManager.class}) {
            shadowOf(home).clickMenuItem(R.id.action_list);
            assertEquals(mode, list(home, 0).getLayoutManager().getClass());
        }
        clearStarted();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.action_premium);
        // The premium item opens the store on page 1.
        assertEquals(1, next(StoreActivity.class).getIntExtra("NAV_POSITION", 0));
        shadowOf(home).clickMenuItem(R.id.action_info);
        assertTrue(next(WebActivity.class).getStringExtra("url").contains("help"));
        shadowOf(home).clickMenuItem(R.id.action_share_app);
        assertTrue(nextStarted().getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.calveno.app"));
        // Both sync items start the FULL_SYNC service; the ID extra is true only for the full
        // sync.
        for (int item : new int[] {R.id.action_sync, R.id.action_full_sync}) {
            shadowOf(home).clickMenuItem(item);
            // Reading the next started service also consumes it, so the second item's request is
            // the one read next.
            Intent sync = shadowOf(home.getApplication()).getNextStartedService();
            assertEquals("FULL_SYNC", sync.getAction());
            assertEquals(item == R.id.action_full_sync, sync.getBooleanExtra("ID", false));
        }

        shadowOf(home).clickMenuItem(R.id.action_feedback);
        idle();
        // Types the feedback into the dialog and confirms; the notice and the server list both
        // show it was sent.
        answer("More practice quizzes please");
        await("the feedback sent", () -> "Feedback Sent".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(serverList("feedback").contains("More practice quizzes please"));
    }

    /** Opens the item menu of the row showing the title and picks an entry. */
    static void rowMenu(HomeActivity home, String title, String entry) {
        // The menu of the row in the All tab; idling lets the popup appear before an entry is
        // picked.
        row(list(home, 0), R.id.doc_name, title).findViewById(R.id.doc_menu).performClick();
        idle();
        clickMenu(entry);
    }

    @Test
    public void documentMenuOpensRevisesManagesAndRemoves() throws Exception {
        CalvenoFunction qf = signIn();
        Document lens = document(qf, "Refraction notes", "html", 2, "Physics", "refraction.html", "<p>Refraction</p>");
        Document waves = document(qf, "Wave notes", "html", 2, "Physics", "waves.html", "<p>Waves</p>");
        // Both uploads run off the test thread, one after the other, so once the second has a
        // remote location the first has finished too.
        new Thread(() -> {
            qf.UpdateDocument(lens);
            qf.UpdateDocument(waves);
        }).start();
        await("the uploads", () -> !qf.getDocumentByLocalId(waves.getId()).getLocationRemote().equals(""));
        settle();
        HomeActivity home = home();
        clearStarted();

        rowMenu(home, "Refraction notes", "Open");
        assertEquals(lens.getLocationLocal(), next(DocumentReaderActivity.class).getStringExtra("FILE_LOCATION"));
        rowMenu(home, "Refraction notes", "Revise");
        // Revise passes the document's local id.
        assertEquals((long) lens.getId(), next(RecallActivity.class).getLongExtra("DOCUMENT_LOCAL_ID", 0));
        rowMenu(home, "Refraction notes", "Manage");
        // Manage opens the detail form; renaming there and leaving saves the new title.
        ActivityController<ContentDetailActivity> form = Robolectric.buildActivity(ContentDetailActivity.class,
                next(ContentDetailActivity.class)).setup();
        ((EditText) form.get().findViewById(R.id.file_name)).setText("Refraction summary");
        leave(form);
        // The screen is fetched again so it lists the new title.
        home = home();

        // Remove Offline deletes the local file but keeps the document listed.
        rowMenu(home, "Refraction summary", "Remove Offline");
        click(dialogView(), "Remove Offline");
        assertFalse(new File(lens.getLocationLocal()).exists());
        assertTrue(tab(home, 0).contains("Refraction summary"));

        rowMenu(home, "Wave notes", "Delete");
        click(dialogView(), "Delete");
        assertFalse(tab(home, 0).contains("Wave notes"));
        // Read after the upload, when the server id has been set.
        long id = qf.getDocumentByLocalId(waves.getId()).getDocumentId();
        await("the deletion on the server", () -> serverRecord(qf, "document", id).optInt("is_deleted") == 1);

        // The Help row opens the web help page.
        row(list(home, 0), R.id.doc_name, "Help").performClick();
        assertTrue(next(WebActivity.class).getStringExtra("url").contains("/help/"));
    }

    @Test
    public void searchFindsOwnDocumentsAndStoreRecommendations() throws Exception {
        CalvenoFunction qf = signIn();
        // Its file content is null here; search goes by title.
        document(qf, "Physics notes", "html", 2, "Physics", "physics.html", null);
        HomeActivity home = home();
        ((SearchView) shadowOf(home).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("Physics", true);
        idle();
        ListView results = dialog().findViewById(R.id.search_study_area_list);
        // More than one result means store recommendations have arrived after the local match.
        await("the recommendations", () -> results.getAdapter().getCount() > 1);
        // The account's own document comes first.
        assertEquals("Physics notes", ((Document) results.getAdapter().getItem(0)).getTitle());
        clearStarted();
        // Finds the recommended book by title, as its position follows the result order.
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            if (((Document) results.getAdapter().getItem(i)).getTitle().equals("Recommendation: Physics Fundamentals (Book)")) {
                results.performItemClick(null, i, i);
            }
        }
        assertEquals(1, next(StoreBookDetailActivity.class).getLongExtra("store_book_id", 0));
    }
}
