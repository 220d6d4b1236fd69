/*
 * Checks the institute library screen against a stub server loaded with the "store-library" data.
 * The screen is started with a library name and an address. For an address inside the library's
 * network, it lists the user's courses with the library's books, adds a course chosen in a dialog,
 * and opens a book with its library coupon code in the intent. For an address outside the network,
 * it shows a refusal text instead. The local DocumentSubject rows are read to confirm the added
 * course is stored once.
 */
package com.calveno.app.store;

import static com.calveno.app.store.StoreSupport.intent;
import static com.calveno.app.store.StoreSupport.row;
import static com.calveno.app.store.StoreSupport.texts;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.calveno.app.qstore.StoreLibraryActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

/** The institute library (verifyIP.php): its books for the user's courses, adding its courses. */
@RunWith(RobolectricTestRunner.class)
public class StoreLibraryTest {

    /**
     * Shared by the class's single test; started before it and stopped after it.
     */
    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("store-library");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void libraryListsCoursesBooksAndAddsCourses() {
        // Signing in comes first because the library shows books for the signed-in user's courses.
        StoreSupport.signIn();
        // the address verifyIP.php is asked about (the stand-in's library network), not one that is called
        StoreLibraryActivity library = StoreSupport.start(StoreLibraryActivity.class, intent(StoreLibraryActivity.class)
                .putExtra("selected_library", "Central Library").putExtra("ip_address", "192.168.10.20"));
        ListView courses = library.findViewById(R.id.view_books_listView);
        // Waits for the list adapter; view_books is then tapped to show the course rows.
        TestSupport.await("the library's books", () -> courses.getAdapter() != null);
        library.findViewById(R.id.view_books).performClick();
        StoreSupport.idle();
        // Before a course is added, there is one course row, Mathematics, with one library book.
        assertEquals(Arrays.asList("Mathematics"), texts(courses, R.id.book_name));
        assertEquals(Arrays.asList("Linear Algebra Primer"), texts(courses, R.id.doc_name));

        // Noting the current dialog lets nextDialog wait for the picker that add_course opens,
        // rather than return an older dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        library.findViewById(R.id.add_course).performClick();
        AlertDialog picker = (AlertDialog) StoreSupport.nextDialog(before);
        ListView items = picker.getListView();
        StoreSupport.idle();
        List<String> offered = texts(items, 0);
        // Compared as sets because the order of the choices is not checked; Mathematics, which the
        // user already has, is still offered.
        assertEquals(new HashSet<>(Arrays.asList("Chemistry", "English", "Mathematics")), new HashSet<>(offered));
        // Chemistry is picked by its position in whatever order the picker shows.
        int chemistry = offered.indexOf("Chemistry");
        items.performItemClick(null, chemistry, chemistry);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Adding Chemistry reloads the list with two course rows.
        TestSupport.await("the new course's books", () -> courses.getAdapter().getCount() == 2);
        library.findViewById(R.id.view_books).performClick();
        StoreSupport.idle();
        // Exactly one local subject row named Chemistry, so adding the course stored it once.
        assertEquals(1, DocumentSubject.find(DocumentSubject.class, "subject_name = ?", "Chemistry").size());
        View chemistryRow = row(courses, R.id.book_name, "Chemistry");
        assertEquals(Arrays.asList("Organic Chemistry Notes", "Chemistry Lab Manual"), texts(chemistryRow, R.id.doc_name));
        // The Chemistry row holds its books in a nested RecyclerView, and tapping a book opens its
        // detail page.
        row((RecyclerView) chemistryRow.findViewById(R.id.book_list), R.id.doc_name, "Chemistry Lab Manual").performClick();
        Intent book = TestSupport.nextStarted(StoreBookDetailActivity.class);
        assertEquals(9, book.getLongExtra("store_book_id", 0));
        // The library's coupon code for that book is passed along with its id.
        assertEquals("CALVENOLIBRARYLABMANUAL01", book.getStringExtra("coupon_code"));

        StoreLibraryActivity outside = StoreSupport.start(StoreLibraryActivity.class, intent(StoreLibraryActivity.class)
                .putExtra("selected_library", "Central Library").putExtra("ip_address", "203.0.113.7"));
        // For an address outside the library's network, the screen shows this refusal text and no
        // books.
        TextView refused = outside.findViewById(R.id.library_availability_text);
        TestSupport.await("the refusal", () -> refused.getVisibility() == View.VISIBLE);
        assertEquals("You are not authorised to access library", refused.getText().toString());
    }
}
