package com.calveno.app.studyarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.NotificationActivity;
import com.calveno.app.R;
import com.calveno.app.TestSupport;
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

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import stubserver.StubServer;

/** The screens nothing in the app starts: search, recent, starred, recommendations, calendar, notification tiles. */
@RunWith(RobolectricTestRunner.class)
public class StudyScreensTest {

    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("study-screens");
    }

    @After
    public void settle() {
        Study.settle();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((Document) list.getAdapter().getItem(i)).getTitle());
        }
        return out;
    }

    @Test
    public void searchListsDocumentsAndAddsRecommendedLinks() throws Exception {
        CalvenoFunction qf = Study.signIn();
        new File(qf.get_download_path() + "userfiles/p.html").createNewFile();
        Study.document(qf, "Physics notes", "html", 2, "Physics", qf.get_download_path() + "userfiles/p.html");
        Study.document(qf, "Algebra notes", "html", 2, "Mathematics", qf.get_download_path() + "userfiles/a.html");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((SearchView) search.findViewById(R.id.items_search)).setQuery("physics", false);
        ListView list = search.findViewById(R.id.searched_items);
        assertEquals(List.of("Physics notes"), rows(list));
        TestSupport.await("the recommendations", () -> rows(list).size() > 1);
        String web = "Recommendation: physics on Wikipedia (Web)";
        assertTrue(rows(list).toString(), rows(list).contains(web)
                && rows(list).contains("Recommendation: Physics Fundamentals (Book)"));

        Study.clearStarted();
        list.performItemClick(null, rows(list).indexOf("Physics notes"), 0);
        assertNotNull(TestSupport.nextStarted(DocumentReaderActivity.class));
        list.performItemClick(null, rows(list).indexOf("Recommendation: Physics Fundamentals (Book)"), 0);
        assertEquals(1, TestSupport.nextStarted(StoreBookDetailActivity.class).getLongExtra("store_book_id", 0));
        list.performItemClick(null, rows(list).indexOf(web), 0);
        Study.idle();
        Study.press(AlertDialog.BUTTON_POSITIVE);
        Document link = qf.getDocumentbyLocation("https://en.wikipedia.org/w/index.php?search=physics", null);
        assertNotNull(link);
        TestSupport.await("the link on the server", () -> qf.getDocumentByLocalId(link.getId()).getDocumentId() > 0);
    }

    @Test
    public void recentListsEveryDocumentAndDeletesFromItsMenu() throws Exception {
        CalvenoFunction qf = Study.signIn();
        Document notes = Study.document(qf, "Physics notes", "html", 2, "Physics", qf.get_download_path() + "userfiles/p.html");
        Study.document(qf, "Lecture video", "mp4", 3, "Mathematics", qf.get_download_path() + "userfiles/v.mp4");
        RecentActivity recent = Robolectric.buildActivity(RecentActivity.class).setup().get();
        RecyclerView list = recent.findViewById(R.id.recently_opened);
        List<String> titles = Study.titles(list, R.id.recent_title);
        int video = titles.indexOf("Lecture video");
        assertEquals("| Multimedia", ((TextView) list.getChildAt(video).findViewById(R.id.type)).getText().toString());
        assertEquals("Mathematics ", ((TextView) list.getChildAt(video).findViewById(R.id.subject_names)).getText().toString());

        list.getChildAt(titles.indexOf("Physics notes")).findViewById(R.id.doc_menu).performClick();
        Study.idle();
        Study.clickMenu("Delete");
        Study.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Study.titles(list, R.id.recent_title).contains("Physics notes"));
        assertTrue(Study.titles(list, R.id.recent_title).contains("Lecture video"));
        assertTrue(qf.getDocumentByLocalId(notes.getId()).isDeleted());
        assertTrue(shadowOf(recent.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.calveno.app.COURSE_DETAIL_REFRESH".equals(i.getAction())));
    }

    @Test
    public void starredRecommendedAndNotificationTilesOpenTheStore() throws Exception {
        CalvenoFunction qf = Study.signIn();
        qf.AddToCart(2, 7, 720);
        StarredActivity starred = Robolectric.buildActivity(StarredActivity.class).setup().get();
        ListView books = starred.findViewById(R.id.list_view);
        TestSupport.await("the user's books", () -> books.getAdapter().getCount() > 0);
        Study.clearStarted();
        books.performItemClick(null, 0, 0);
        assertEquals(7, TestSupport.nextStarted(StoreBookDetailActivity.class).getLongExtra("store_book_id", 0));

        RecommendationActivity recommended = Robolectric.buildActivity(RecommendationActivity.class).setup().get();
        RecyclerView list = recommended.findViewById(R.id.recommendation_list);
        TestSupport.await("the recommended books", () -> list.getAdapter() != null);
        List<String> titles = Study.titles(list, R.id.doc_name);
        assertTrue(titles.toString(), titles.contains("Physics Fundamentals") && titles.contains("Calculus Made Simple"));
        list.getChildAt(titles.indexOf("Calculus Made Simple")).performClick();
        assertEquals(2, TestSupport.nextStarted(StoreBookDetailActivity.class).getLongExtra("store_book_id", 0));

        NotificationTabActivity tiles = Robolectric.buildActivity(NotificationTabActivity.class).setup().get();
        TestSupport.await("the recommendation tile", () -> tiles.findViewById(R.id.recommendation).getVisibility() == android.view.View.VISIBLE);
        tiles.findViewById(R.id.recommendation_view).performClick();
        assertNotNull(TestSupport.nextStarted(RecommendationActivity.class));
        tiles.findViewById(R.id.report_view).performClick();
        assertNotNull(TestSupport.nextStarted(NotificationActivity.class));
        tiles.findViewById(R.id.assessment_view).performClick();
        Intent assessment = TestSupport.nextStarted(WebActivity.class);
        assertEquals("Assessment", assessment.getStringExtra("title"));
        assertTrue(assessment.getStringExtra("url").endsWith("/user/index.php?page=assessment"));
    }

    @Test
    public void calendarShowsTodaysSessionsAndOpensThem() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // the demo institute's timetable is kept in its own (Indian) time
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Study.signIn();
            CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
            RecyclerView events = calendar.findViewById(R.id.calendar_upcoming_activities);
            TestSupport.await("today's sessions", () -> events.getAdapter() != null && events.getAdapter().getItemCount() > 0);
            assertEquals(List.of("Mathematics"), Study.titles(events, R.id.subject_name));
            assertEquals("Calculus workshop", ((TextView) events.getChildAt(0).findViewById(R.id.staff_name)).getText().toString());
            Study.clearStarted();
            events.getChildAt(0).performClick();
            Intent session = TestSupport.nextStarted(WebActivity.class);
            assertEquals("Calculus workshop", session.getStringExtra("title"));
            assertTrue(session.getStringExtra("url").endsWith("topic=calculus"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
