/*
 * Tests screens that the app itself never opens, so each one is built directly after Study.signIn.
 * Each test first seeds local documents or a cart entry. It then checks the rows a list shows and
 * what tapping a row or tile starts. rows and tap work on ListView adapters whose items are
 * Document objects. RecyclerView screens are read through Study.titles and Study.row, which lay
 * the list out first so its children exist.
 */
package com.calveno.app.studyarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.NotificationActivity;
import com.calveno.app.R;
import com.calveno.app.WebActivity;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.calveno.app.qstudyarea.CalendarActivity;
import com.calveno.app.qstudyarea.RecentActivity;
import com.calveno.app.qstudyarea.RecommendationActivity;
import com.calveno.app.qstudyarea.SearchActivity;
import com.calveno.app.qstudyarea.StarredActivity;
import com.calveno.app.uimodel.NotificationTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** The screens nothing in the app starts: search, recent, starred, recommendations, calendar, notification tiles. */
@RunWith(RobolectricTestRunner.class)
public class StudyScreensTest extends Study {

    /**
     * Each adapter item is cast to Document, so this suits only lists that hold documents; in
     * search, the recommendation links appended later are Documents as well.
     */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((Document) list.getAdapter().getItem(i)).getTitle());
        }
        return out;
    }

    static void tap(ListView list, String title) {
        // The row is found by title in the order rows returns, and idle then runs the main-looper
        // work the tap posts, such as starting an activity or showing a dialog.
        list.performItemClick(null, rows(list).indexOf(title), 0);
        idle();
    }

    @Test
    public void searchListsDocumentsAndAddsRecommendedLinks() throws Exception {
        CalvenoFunction qf = signIn();
        // The two notes sit in different subjects with empty files, so the query has exactly one
        // local match.
        document(qf, "Physics notes", "html", 2, "Physics", "p.html", "");
        document(qf, "Algebra notes", "html", 2, "Mathematics", "a.html", "");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((SearchView) search.findViewById(R.id.items_search)).setQuery("physics", false);
        ListView list = search.findViewById(R.id.searched_items);
        // Right after the query, only the local title containing the lowercase query is listed,
        // since recommendations come later.
        assertEquals(List.of("Physics notes"), rows(list));
        // Recommendations are fetched in the background and appended to the same list.
        await("the recommendations", () -> rows(list).size() > 1);
        clearStarted();
        tap(list, "Physics notes");
        assertNotNull(next(DocumentReaderActivity.class));
        // A book recommendation opens the store detail for its book, here id 1.
        tap(list, "Recommendation: Physics Fundamentals (Book)");
        assertEquals(1, next(StoreBookDetailActivity.class).getLongExtra("store_book_id", 0));
        tap(list, "Recommendation: physics on Wikipedia (Web)");
        // A web recommendation first asks for confirmation; pressing the positive button saves it
        // as a local document whose location is the search URL.
        press(AlertDialog.BUTTON_POSITIVE);
        Document link = qf.getDocumentbyLocation("https://en.wikipedia.org/w/index.php?search=physics", null);
        // The saved link gets a server id only once its upload finishes, so this waits for a
        // positive id.
        await("the link on the server", () -> qf.getDocumentByLocalId(link.getId()).getDocumentId() > 0);
    }

    @Test
    public void recentListsEveryDocumentAndDeletesFromItsMenu() throws Exception {
        CalvenoFunction qf = signIn();
        // With no text given, no file is written; the recent list needs only the database rows.
        Document notes = document(qf, "Physics notes", "html", 2, "Physics", "p.html", null);
        document(qf, "Lecture video", "mp4", 3, "Mathematics", "v.mp4", null);
        RecentActivity recent = Robolectric.buildActivity(RecentActivity.class).setup().get();
        RecyclerView list = recent.findViewById(R.id.recently_opened);
        View video = row(list, R.id.recent_title, "Lecture video");
        // The type label of a type 3 video reads "| Multimedia", and the subject label keeps a
        // trailing space.
        assertEquals("| Multimedia", ((TextView) video.findViewById(R.id.type)).getText().toString());
        assertEquals("Mathematics ", ((TextView) video.findViewById(R.id.subject_names)).getText().toString());

        // The row's menu button opens an androidx popup, which shows as a list popup, so clickMenu
        // picks Delete from its ListView.
        row(list, R.id.recent_title, "Physics notes").findViewById(R.id.doc_menu).performClick();
        idle();
        clickMenu("Delete");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(titles(list, R.id.recent_title).contains("Physics notes"));
        // The deletion marks the local row deleted rather than removing it, so it can still be
        // looked up by local id.
        assertTrue(qf.getDocumentByLocalId(notes.getId()).isDeleted());
        // The screen also broadcasts the refresh action that the course detail screen reloads on.
        assertTrue(shadowOf(recent.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.calveno.app.COURSE_DETAIL_REFRESH".equals(i.getAction())));
    }

    @Test
    public void starredRecommendedAndNotificationTilesOpenTheirScreens() throws Exception {
        CalvenoFunction qf = signIn();
        // A cart entry alone, with no order sync, is enough for the starred screen to list the
        // book.
        qf.AddToCart(2, 7, 720);
        ListView books = Robolectric.buildActivity(StarredActivity.class).setup().get().findViewById(R.id.list_view);
        // The user's books load in the background, so the adapter is polled until it has a row.
        await("the user's books", () -> books.getAdapter().getCount() > 0);
        clearStarted();
        books.performItemClick(null, 0, 0);
        assertEquals(7, next(StoreBookDetailActivity.class).getLongExtra("store_book_id", 0));

        RecyclerView list = Robolectric.buildActivity(RecommendationActivity.class).setup().get().findViewById(R.id.recommendation_list);
        // The adapter is set only once the recommended books arrive, so a null adapter means they
        // are still loading.
        await("the recommended books", () -> list.getAdapter() != null);
        assertTrue(titles(list, R.id.doc_name).contains("Physics Fundamentals"));
        row(list, R.id.doc_name, "Calculus Made Simple").performClick();
        // Tapping the Calculus row opens its store book detail, with store_book_id 2.
        assertEquals(2, next(StoreBookDetailActivity.class).getLongExtra("store_book_id", 0));

        NotificationTabActivity tiles = Robolectric.buildActivity(NotificationTabActivity.class).setup().get();
        // The recommendation tile turns visible only after its data has loaded.
        await("the recommendation tile", () -> tiles.findViewById(R.id.recommendation).getVisibility() == View.VISIBLE);
        tiles.findViewById(R.id.recommendation_view).performClick();
        assertNotNull(next(RecommendationActivity.class));
        tiles.findViewById(R.id.report_view).performClick();
        assertNotNull(next(NotificationActivity.class));
        tiles.findViewById(R.id.assessment_view).performClick();
        Intent assessment = next(WebActivity.class);
        assertEquals("Assessment", assessment.getStringExtra("title"));
        // The assessment tile opens the same backend page that the home drawer's assessment entry
        // opens.
        assertTrue(assessment.getStringExtra("url").endsWith("/user/index.php?page=assessment"));
    }

    @Test
    public void calendarShowsTodaysSessionsAndOpensThem() throws Exception {
        // The default time zone is saved so that finally can restore it, keeping later tests in
        // this JVM on their own zone.
        TimeZone zone = TimeZone.getDefault();
        // the demo institute's timetable is kept in its own (Indian) time
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            signIn();
            RecyclerView events = Robolectric.buildActivity(CalendarActivity.class).setup().get()
                    .findViewById(R.id.calendar_upcoming_activities);
            await("today's sessions", () -> events.getAdapter() != null && events.getAdapter().getItemCount() > 0);
            // Only the Mathematics session is listed for today in that zone.
            assertEquals(List.of("Mathematics"), titles(events, R.id.subject_name));
            clearStarted();
            events.getChildAt(0).performClick();
            Intent session = next(WebActivity.class);
            assertEquals("Calculus workshop", session.getStringExtra("title"));
            assertTrue(session.getStringExtra("url").endsWith("topic=calculus"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
