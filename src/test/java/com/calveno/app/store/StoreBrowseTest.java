package com.calveno.app.store;

import static com.calveno.app.store.StoreSupport.intent;
import static com.calveno.app.store.StoreSupport.row;
import static com.calveno.app.store.StoreSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.qstore.InstituteFragment;
import com.calveno.app.qstore.PopularFragment;
import com.calveno.app.qstore.StoreActivity;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.calveno.app.qstore.StoreCourseDetailActivity;
import com.calveno.app.qstore.StoreLibraryActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

/** J21: store home, subject pages with sort and filter, search, the institute library. */
@RunWith(RobolectricTestRunner.class)
public class StoreBrowseTest {

    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("store-browse");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The book list of a subject page's tab, once loaded. */
    static RecyclerView tabList(StoreCourseDetailActivity page, Class<? extends Fragment> tab) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                View ll = f.getView().findViewById(R.id.ins_ll);
                TestSupport.await("the " + tab.getSimpleName() + " list", () -> ll.getVisibility() == View.VISIBLE);
                return f.getView().findViewById(R.id.suggestion_institute_recycler);
            }
        }
        throw new AssertionError("no tab " + tab.getSimpleName());
    }

    /** Runs a sort or filter choice on a tab and returns the book names of the list it reloads. */
    static List<String> reload(StoreCourseDetailActivity page, Class<? extends Fragment> tab, Runnable choice) {
        RecyclerView list = tabList(page, tab);
        RecyclerView.Adapter<?> before = list.getAdapter();
        View none = ((View) list.getParent()).findViewById(R.id.no_result_report);
        choice.run();
        TestSupport.await("the reloaded list", () -> list.getAdapter() != before || none.getVisibility() == View.VISIBLE);
        return list.getVisibility() == View.VISIBLE ? texts(list, R.id.doc_name) : Arrays.asList();
    }

    /** Taps the tab's sort button and the entry at this position of the sort list. */
    static Runnable sort(StoreCourseDetailActivity page, Class<? extends Fragment> tab, int position) {
        return () -> {
            ((View) tabList(page, tab).getParent()).findViewById(R.id.sort).performClick();
            ListView sorts = (ListView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
            sorts.performItemClick(null, position, position);
        };
    }

    /** Taps the tab's filter button and the filter entry with this id. */
    static Runnable filter(StoreCourseDetailActivity page, Class<? extends Fragment> tab, int entry) {
        return () -> {
            ((View) tabList(page, tab).getParent()).findViewById(R.id.filter).performClick();
            ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        };
    }

    @Test
    public void homePageSubjectsAndSubjectTabs() {
        StoreSupport.signIn();
        StoreActivity store = StoreSupport.store(0);
        RecyclerView subjects = store.findViewById(R.id.rec);
        TestSupport.await("the store home page", () -> subjects.getAdapter() != null);
        assertEquals(Arrays.asList("Physics", "Mathematics"), texts(subjects, R.id.by_subject_btn));
        RecyclerView popular = store.findViewById(R.id.most_popular);
        assertEquals(Arrays.asList("Physics Fundamentals", "Calculus Made Simple"), texts(popular, R.id.doc_name));
        assertEquals(Arrays.asList("Free", "\u20B9168.64 + GST"), texts(popular, R.id.doc_price));
        assertEquals(Arrays.asList("Physics Lab Charts", "Linear Algebra Primer"),
                texts(store.findViewById(R.id.suggestion_by_institute), R.id.doc_name));
        assertEquals(Arrays.asList("Physics Fundamentals", "Physics Lab Charts"),
                texts(store.findViewById(R.id.latest_subject_view), R.id.doc_name));
        // the public address (api.ipify.org) cannot be had here, so no library is offered
        assertEquals(View.GONE, store.findViewById(R.id.library_layout).getVisibility());

        subjects.getChildAt(0).findViewById(R.id.by_subject_btn).performClick();
        Intent subject = TestSupport.nextStarted(StoreCourseDetailActivity.class);
        assertEquals("Physics", subject.getStringExtra("selected_subject"));
        StoreCourseDetailActivity page = StoreSupport.start(StoreCourseDetailActivity.class, subject);
        RecyclerView institute = tabList(page, InstituteFragment.class);
        assertEquals(Arrays.asList("Physics Lab Charts"), texts(institute, R.id.doc_name));
        assertEquals(Arrays.asList("Physics Fundamentals"), texts(tabList(page, PopularFragment.class), R.id.doc_name));
        institute.getChildAt(0).performClick();
        Intent book = TestSupport.nextStarted(StoreBookDetailActivity.class);
        assertEquals(8, book.getLongExtra("store_book_id", 0));
        assertEquals("Physics", book.getStringExtra("query"));
    }

    @Test
    public void searchOpensSubjectPageWithSortAndFilter() {
        StoreSupport.signIn();
        StoreActivity store = StoreSupport.store(0);
        shadowOf(store).clickMenuItem(R.id.action_search);
        StoreSupport.idle();
        EditText search = store.findViewById(R.id.empty_back_search_edittext);
        search.setText("Astronomy");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.await("no results", () -> "No Results Found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestSupport.nextStarted(StoreCourseDetailActivity.class) == null);

        search.setText("Chemistry");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.await("the subject page", () -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent subject = TestSupport.nextStarted(StoreCourseDetailActivity.class);
        assertEquals("Chemistry", subject.getStringExtra("selected_subject"));
        StoreCourseDetailActivity page = StoreSupport.start(StoreCourseDetailActivity.class, subject);
        // relevance (newest first among equals), then price low to high and high to low
        assertEquals(Arrays.asList("Chemistry Practicals Guide", "Chemistry Lab Manual", "Organic Chemistry Notes"),
                texts(tabList(page, InstituteFragment.class), R.id.doc_name));
        assertEquals(Arrays.asList("Chemistry Lab Manual", "Organic Chemistry Notes", "Chemistry Practicals Guide"),
                reload(page, InstituteFragment.class, sort(page, InstituteFragment.class, 2)));
        assertEquals(Arrays.asList("Chemistry Practicals Guide", "Organic Chemistry Notes", "Chemistry Lab Manual"),
                reload(page, InstituteFragment.class, sort(page, InstituteFragment.class, 3)));
        assertEquals(Arrays.asList("Organic Chemistry Notes"),
                reload(page, InstituteFragment.class, filter(page, InstituteFragment.class, R.id.book_type_filter_courseware)));
        assertEquals(Arrays.asList(), reload(page, InstituteFragment.class, filter(page, InstituteFragment.class, R.id.book_type_filter_videobook)));
        // the platform's own books keep their publisher filter
        assertEquals(Arrays.asList("Chemistry Olympiad Problems"),
                reload(page, PopularFragment.class, filter(page, PopularFragment.class, R.id.book_type_filter_ebook)));
    }

    @Test
    public void libraryListsCoursesBooksAndAddsCourses() {
        StoreSupport.signIn();
        // the address verifyIP.php is asked about (the stand-in's library network), not one that is called
        StoreLibraryActivity library = StoreSupport.start(StoreLibraryActivity.class, intent(StoreLibraryActivity.class)
                .putExtra("selected_library", "Central Library").putExtra("ip_address", "192.168.10.20"));
        ListView courses = library.findViewById(R.id.view_books_listView);
        TestSupport.await("the library's books", () -> courses.getAdapter() != null);
        library.findViewById(R.id.view_books).performClick();
        StoreSupport.idle();
        assertEquals(Arrays.asList("Mathematics"), texts(courses, R.id.book_name));
        assertEquals(Arrays.asList("Linear Algebra Primer"), texts(courses, R.id.doc_name));

        library.findViewById(R.id.add_course).performClick();
        TestSupport.await("the course picker", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = picker.getListView();
        List<String> offered = new java.util.ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            offered.add(items.getAdapter().getItem(i).toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Chemistry", "English", "Mathematics")), new HashSet<>(offered));
        int chemistry = offered.indexOf("Chemistry");
        items.performItemClick(null, chemistry, chemistry);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await("the new course's books", () -> courses.getAdapter().getCount() == 2);
        library.findViewById(R.id.view_books).performClick();
        StoreSupport.idle();
        assertEquals(1, DocumentSubject.find(DocumentSubject.class, "subject_name = ?", "Chemistry").size());
        View chemistryRow = row(courses, R.id.book_name, "Chemistry");
        assertEquals(Arrays.asList("Organic Chemistry Notes", "Chemistry Lab Manual"), texts(chemistryRow, R.id.doc_name));
        row((RecyclerView) chemistryRow.findViewById(R.id.book_list), R.id.doc_name, "Chemistry Lab Manual").performClick();
        Intent book = TestSupport.nextStarted(StoreBookDetailActivity.class);
        assertEquals(9, book.getLongExtra("store_book_id", 0));
        assertEquals("CALVENOLIBRARYLABMANUAL01", book.getStringExtra("coupon_code"));

        StoreLibraryActivity outside = StoreSupport.start(StoreLibraryActivity.class, intent(StoreLibraryActivity.class)
                .putExtra("selected_library", "Central Library").putExtra("ip_address", "203.0.113.7"));
        TextView refused = outside.findViewById(R.id.library_availability_text);
        TestSupport.await("the refusal", () -> refused.getVisibility() == View.VISIBLE);
        assertEquals("You are not authorised to access library", refused.getText().toString());
    }
}
