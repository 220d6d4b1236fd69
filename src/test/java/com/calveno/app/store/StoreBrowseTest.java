/*
 * Drives the store's browsing screens under Robolectric against a stub server started once per
 * class with the "store-browse" data set. The tests check what the home page, a subject page's
 * tabs and the search box show, and which screens they open. Each test signs in, opens
 * StoreActivity through StoreSupport, waits on views with TestSupport.await and reads row texts
 * with texts. tabList finds a tab fragment on a subject page once its data has loaded, and choose
 * works that tab's sort or filter dialog and returns the reloaded book names. Started screens are
 * mostly checked by their intent extras; the subject page is the exception and is started from its
 * captured intent.
 */
package com.calveno.app.store;

import static com.calveno.app.store.StoreSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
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
import java.util.List;

import stubserver.StubServer;

/** Store home, subject pages with sort and filter, search. */
@RunWith(RobolectricTestRunner.class)
public class StoreBrowseTest {

    /**
     * Shared by both tests: assigned in start and stopped in stop, so every test reads the same
     * server data.
     */
    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Runs once before any test; if startup throws, every test in the class fails.
        server = TestSupport.startServer("store-browse");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The book list of a subject page's tab, once loaded. */
    static RecyclerView tabList(StoreCourseDetailActivity page, Class<? extends Fragment> tab) {
        // Takes the first attached fragment that is an instance of the requested tab class; if
        // none matches, the AssertionError below is thrown.
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                // The tab uses the ins_ll container becoming visible as its sign of loaded data,
                // so the recycler is returned only after its rows are bound.
                View ll = f.getView().findViewById(R.id.ins_ll);
                TestSupport.await("the " + tab.getSimpleName() + " list", () -> ll.getVisibility() == View.VISIBLE);
                return f.getView().findViewById(R.id.suggestion_institute_recycler);
            }
        }
        // Reached when the page's fragment manager holds no fragment of that class.
        throw new AssertionError("no tab " + tab.getSimpleName());
    }

    /**
     * Taps the tab's sort button and the entry at this position of the sort list, or its filter
     * button and the filter entry with this id; returns the book names of the list it reloads.
     */
    static List<String> choose(StoreCourseDetailActivity page, Class<? extends Fragment> tab, int button, int entry) {
        RecyclerView list = tabList(page, tab);
        // Kept to detect the reload: the tab sets a new adapter when results return, so comparing
        // object identity tells old rows from new.
        RecyclerView.Adapter<?> before = list.getAdapter();
        // An empty result shows this view instead of swapping the adapter, so it is the second way
        // out of the wait below.
        View none = ((View) list.getParent()).findViewById(R.id.no_result_report);
        ((View) list.getParent()).findViewById(button).performClick();
        // The sort or filter choices open as the newest dialog, and its decor view is searched for
        // the list or entry.
        View choices = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (button == R.id.sort) {
            // For sort, entry is a position in the dialog's ListView; the search test uses 2 for
            // price low to high and 3 for high to low.
            StoreSupport.first(choices, ListView.class).performItemClick(null, entry, entry);
        } else {
            // For filter, entry is a view id such as R.id.book_type_filter_courseware, which is
            // clicked directly.
            choices.findViewById(entry).performClick();
        }
        // Without the no-results condition, a filter that matches nothing would leave the adapter
        // unchanged and the wait would time out.
        TestSupport.await("the reloaded list", () -> list.getAdapter() != before || none.getVisibility() == View.VISIBLE);
        // A hidden list means no results, so an empty list is returned and compares equal to
        // Arrays.asList().
        return list.getVisibility() == View.VISIBLE ? texts(list, R.id.doc_name) : Arrays.asList();
    }

    @Test
    public void homePageSubjectsAndSubjectTabs() {
        StoreSupport.signIn();
        StoreActivity store = StoreSupport.store(0);
        RecyclerView subjects = store.findViewById(R.id.rec);
        // The subjects row gets its adapter only after the home data arrives, and every assertion
        // below depends on this wait.
        TestSupport.await("the store home page", () -> subjects.getAdapter() != null);
        assertEquals(Arrays.asList("Physics", "Mathematics"), texts(subjects, R.id.by_subject_btn));
        RecyclerView popular = store.findViewById(R.id.most_popular);
        assertEquals(Arrays.asList("Physics Fundamentals", "Calculus Made Simple"), texts(popular, R.id.doc_name));
        // One free book and one priced book, in the same order as the names above.
        assertEquals(Arrays.asList("Free", "\u20B9168.64 + GST"), texts(popular, R.id.doc_price));
        assertEquals(Arrays.asList("Physics Lab Charts", "Linear Algebra Primer"),
                texts(store.findViewById(R.id.suggestion_by_institute), R.id.doc_name));
        // the latest book of each subject, wide enough to show them all
        RecyclerView latest = store.findViewById(R.id.latest_subject_view);
        // Measuring and laying out at 4000 pixels wide makes the horizontal list bind all four
        // children, because texts reads only attached views.
        latest.measure(4000, 1000);
        latest.layout(0, 0, 4000, 1000);
        assertEquals(Arrays.asList("Physics Fundamentals", "Physics Lab Charts", "Calculus Made Simple", "Linear Algebra Primer"),
                texts(latest, R.id.doc_name));
        // the library of the network the device's public address is in; its button opens it
        RecyclerView libraries = store.findViewById(R.id.library);
        TestSupport.await("the library row", () -> libraries.getAdapter() != null);
        // The library section is visible only once a library has been found for the device's
        // address.
        assertEquals(View.VISIBLE, store.findViewById(R.id.library_layout).getVisibility());
        assertEquals(Arrays.asList("Central Library"), texts(libraries, R.id.by_subject_btn));
        libraries.getChildAt(0).findViewById(R.id.by_subject_btn).performClick();
        Intent library = TestSupport.nextStarted(StoreLibraryActivity.class);
        assertEquals("Central Library", library.getStringExtra("selected_library"));
        // The address extra is the device's address as the server reports it; against the local
        // stub server this is the loopback address.
        assertEquals("127.0.0.1", library.getStringExtra("ip_address"));

        // Tapping the first subject, Physics, starts its subject page, and the captured intent is
        // then used to start that page for real.
        subjects.getChildAt(0).findViewById(R.id.by_subject_btn).performClick();
        Intent subject = TestSupport.nextStarted(StoreCourseDetailActivity.class);
        assertEquals("Physics", subject.getStringExtra("selected_subject"));
        StoreCourseDetailActivity page = StoreSupport.start(StoreCourseDetailActivity.class, subject);
        // The institute tab and the Popular tab each hold one Physics book here, and the two books
        // differ.
        RecyclerView institute = tabList(page, InstituteFragment.class);
        assertEquals(Arrays.asList("Physics Lab Charts"), texts(institute, R.id.doc_name));
        assertEquals(Arrays.asList("Physics Fundamentals"), texts(tabList(page, PopularFragment.class), R.id.doc_name));
        institute.getChildAt(0).performClick();
        Intent book = TestSupport.nextStarted(StoreBookDetailActivity.class);
        // The tapped book's id and the subject, passed as query, travel in the intent.
        assertEquals(8, book.getLongExtra("store_book_id", 0));
        assertEquals("Physics", book.getStringExtra("query"));
    }

    @Test
    public void searchOpensSubjectPageWithSortAndFilter() {
        StoreSupport.signIn();
        StoreActivity store = StoreSupport.store(0);
        // Opens the search view from the toolbar menu; the idle call lets it inflate before the
        // edit text is looked up.
        shadowOf(store).clickMenuItem(R.id.action_search);
        StoreSupport.idle();
        EditText search = store.findViewById(R.id.empty_back_search_edittext);
        search.setText("Chemistry");
        // Submitting through the editor action runs the search the way the keyboard's search key
        // does.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent subject = StoreSupport.started(StoreCourseDetailActivity.class);
        assertEquals("Chemistry", subject.getStringExtra("selected_subject"));
        // a later search starts afresh
        search.setText("Astronomy");
        // An unknown subject shows a toast and starts nothing, and the null from nextStarted shows
        // the earlier Chemistry intent is not started again.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.await("no results", () -> "No Results Found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, TestSupport.nextStarted(StoreCourseDetailActivity.class));

        StoreCourseDetailActivity page = StoreSupport.start(StoreCourseDetailActivity.class, subject);
        RecyclerView carousel = page.findViewById(R.id.subject_view);
        // The carousel is laid out wide after its adapter arrives, so that both of its books are
        // attached and can be read.
        TestSupport.await("the top carousel", () -> carousel.getAdapter() != null);
        carousel.measure(4000, 1000);
        carousel.layout(0, 0, 4000, 1000);
        assertEquals(Arrays.asList("Chemistry Olympiad Problems", "Chemistry Practicals Guide"), texts(carousel, R.id.doc_name));
        // relevance (newest first among equals), then price low to high and high to low
        assertEquals(Arrays.asList("Chemistry Practicals Guide", "Chemistry Lab Manual", "Organic Chemistry Notes"),
                texts(tabList(page, InstituteFragment.class), R.id.doc_name));
        // The same three books reorder: position 2 sorts by price low to high and position 3 high
        // to low.
        assertEquals(Arrays.asList("Chemistry Lab Manual", "Organic Chemistry Notes", "Chemistry Practicals Guide"),
                choose(page, InstituteFragment.class, R.id.sort, 2));
        assertEquals(Arrays.asList("Chemistry Practicals Guide", "Organic Chemistry Notes", "Chemistry Lab Manual"),
                choose(page, InstituteFragment.class, R.id.sort, 3));
        // The courseware filter keeps one book, while the videobook filter matches none and takes
        // the no-results path in choose.
        assertEquals(Arrays.asList("Organic Chemistry Notes"),
                choose(page, InstituteFragment.class, R.id.filter, R.id.book_type_filter_courseware));
        assertEquals(Arrays.asList(), choose(page, InstituteFragment.class, R.id.filter, R.id.book_type_filter_videobook));
        // the platform's own books keep their publisher filter
        assertEquals(Arrays.asList("Chemistry Olympiad Problems"),
                choose(page, PopularFragment.class, R.id.filter, R.id.book_type_filter_ebook));
    }
}
