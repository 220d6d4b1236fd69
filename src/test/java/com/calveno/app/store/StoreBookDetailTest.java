/*
 * Drives the store's book page under Robolectric against a StubServer: free book and chapter
 * downloads into a chosen subject, a paid book's durations and cart, restricted books and a coupon
 * that unlocks a book. Tests open pages through book(), which waits for the title and then for the
 * buy button's text, because both arrive from the server after the page starts. acceptDownload
 * covers the dialog a tap opens, and downloaded covers the service run that stores the file. Every
 * test signs in first, and close() runs StoreSupport.stopAll after each test.
 */
package com.calveno.app.store;

import static com.calveno.app.store.StoreSupport.pickDuration;
import static com.calveno.app.store.StoreSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.model.Document;
import com.calveno.app.model.OrderItem;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.calveno.app.qstore.StoreActivity;
import com.calveno.app.qstore.StoreBookDetailActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The book page's buy button and chapters: free download, cart durations, restrictions, coupon. */
@RunWith(RobolectricTestRunner.class)
public class StoreBookDetailTest {

    /**
     * Created in start and shut down only in stop.
     */
    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("store-book");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @After
    public void close() {
        // Runs after every test, including one that failed.
        StoreSupport.stopAll();
    }

    /** The page of a store book (opened from a Mathematics list), once shown with this buy button text. */
    static StoreBookDetailActivity book(long id, String coupon, String button) {
        // Every download below expects Mathematics to be preselected, the same subject as this
        // query.
        StoreBookDetailActivity page = StoreSupport.start(StoreBookDetailActivity.class, StoreSupport.intent(StoreBookDetailActivity.class)
                .putExtra("store_book_id", id).putExtra("query", "Mathematics").putExtra("coupon_code", coupon));
        // The title is awaited first and then the button, because the button's text can change
        // after the details load, so each caller names the text it needs.
        TestSupport.await("the book", () -> !text(page, R.id.book_name).isEmpty());
        awaitButton(page, button);
        return page;
    }

    static void awaitButton(StoreBookDetailActivity page, String button) {
        // Polls until the buy button shows exactly this text; it is also used to follow state
        // changes after a tap.
        TestSupport.await("the button " + button, () -> button.equals(text(page, R.id.buy_button_text)));
    }

    static String text(StoreBookDetailActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Accepts the download dialog that the tap brings up, filing the download under the subject. */
    @SuppressWarnings("unchecked")
    static void acceptDownload(Runnable tap, String title, String preselected, String subject) {
        // Keeps the dialog that was newest before the tap, so the one the tap opens can be told
        // apart from it.
        Dialog before = ShadowDialog.getLatestDialog();
        tap.run();
        AlertDialog dialog = (AlertDialog) StoreSupport.nextDialog(before);
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        AppCompatSpinner subjects = StoreSupport.first(dialog.getWindow().getDecorView(), AppCompatSpinner.class);
        assertEquals(preselected, subjects.getSelectedItem());
        // Chooses the subject by its position in the spinner's adapter; ArrayAdapter.getPosition
        // gives -1 for a subject that is not listed.
        subjects.setSelection(((ArrayAdapter<String>) subjects.getAdapter()).getPosition(subject));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StoreSupport.idle();
        // The toast only confirms that the download is queued; the file arrives when the download
        // service runs.
        assertEquals(title + " will get downloaded on your device", ShadowToast.getTextOfLatestToast());
    }

    /** The one downloaded document of a store book (column store_id) or book file (store_file_id). */
    static Document downloaded(String column, String id, String subject) {
        // Exactly one item is expected from the service run, so each call must follow a single
        // accepted download.
        assertEquals(1, StoreSupport.runService("DOWNLOAD_STORE"));
        // Only rows not marked deleted count, and the id is bound as a query argument.
        List<Document> documents = Document.find(Document.class, column + " = ? and is_deleted = 0", id);
        assertEquals(1, documents.size());
        assertEquals(subject, documents.get(0).getSubject().getSubjectName());
        // A non-empty file shows that the content was written, not just the row.
        assertTrue(new File(documents.get(0).getLocationLocal()).length() > 0);
        return documents.get(0);
    }

    @Test
    public void freeBookAndFreeChapterDownloadIntoTheChosenSubject() throws Exception {
        StoreSupport.signIn();
        StoreBookDetailActivity page = book(7, null, "Download");
        acceptDownload(() -> page.findViewById(R.id.buy_button).performClick(), "Linear Algebra Primer", "Mathematics", "Physics");
        // the free book was ordered at no cost before the dialog
        assertEquals(1, OrderItem.find(OrderItem.class, "product_type = 2 and product_id = 7 and order_state = 3").size());
        // Until the service runs the button reads "Please wait.."; after the download it turns to
        // "Open", which opens the stored file.
        awaitButton(page, "Please wait..");
        Document document = downloaded("store_id", "7", "Physics");
        awaitButton(page, "Open");
        page.findViewById(R.id.buy_button).performClick();
        // The reader receives the document's local path in FILE_LOCATION.
        assertEquals(document.getLocationLocal(), TestSupport.nextStarted(DocumentReaderActivity.class).getStringExtra("FILE_LOCATION"));

        StoreBookDetailActivity chaptered = book(5, null, "Download");
        ListView chapters = chaptered.findViewById(R.id.chapter_list);
        // Chapters are listed in order; item 1, "Tense Chart", is the book file with id 502.
        assertEquals(Arrays.asList("Parts of Speech", "Tense Chart"), texts(chapters, R.id.text));
        // performItemClick takes the row view, its position and an id; here the id equals the
        // position.
        acceptDownload(() -> chapters.performItemClick(chapters.getChildAt(1), 1, 1), "Tense Chart", "Mathematics", "Mathematics");
        downloaded("store_file_id", "502", "Mathematics");
        // the book and its other chapter are still there to download once the page has reloaded
        Thread.sleep(3000);
        // The real-time sleep comes before idling the looper, then the test waits for "Download"
        // to come back.
        StoreSupport.idle();
        awaitButton(chaptered, "Download");
        // The other chapter offers the same dialog and downloads the same way.
        acceptDownload(() -> chapters.performItemClick(chapters.getChildAt(0), 0, 0), "Parts of Speech", "Mathematics", "Mathematics");
    }

    @Test
    public void paidBookOffersRentalsAndLifetimeAndItsChaptersGoToTheCart() {
        StoreSupport.signIn();
        StoreBookDetailActivity page = book(2, null, "Add to Cart");
        // the page's prices leave out the tax (18 %), the picker's include it
        assertEquals("Buy at: \u20B9168.64 + GST", text(page, R.id.sale_price));
        assertEquals("License starts at: \u20B967.80 + GST", text(page, R.id.rental_start));
        page.findViewById(R.id.buy_button).performClick();
        assertEquals(Arrays.asList("3 Months\n\u20B980.0", "6 Months\n\u20B9119.0", "12 Months\n\u20B9159.0", "Lifetime\n\u20B9199.0"),
                pickDuration("6 Months\n\u20B9119.0"));
        AlertDialog added = (AlertDialog) StoreSupport.nextDialog(ShadowDialog.getLatestDialog());
        // Adding to the cart is confirmed in a dialog with this message.
        assertEquals("The item is added to cart", ((TextView) added.findViewById(android.R.id.message)).getText().toString());

        ListView chapters = page.findViewById(R.id.chapter_list);
        assertEquals(Arrays.asList("Limits", "Derivatives", "Integral Tables"), texts(chapters, R.id.text));
        chapters.performItemClick(chapters.getChildAt(1), 1, 1);
        // A chapter is offered only for Lifetime, at 79.0.
        assertEquals(Arrays.asList("Lifetime\n\u20B979.0"), pickDuration("Lifetime\n\u20B979.0"));
        ((AlertDialog) StoreSupport.nextDialog(ShadowDialog.getLatestDialog())).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StoreSupport.idle();
        Intent cart = TestSupport.nextStarted(StoreActivity.class);
        // Accepting opens the store at navigation position 3 and finishes the book page.
        assertEquals(3, cart.getIntExtra("NAV_POSITION", 0));
        assertTrue(page.isFinishing());
        ListView items = StoreSupport.start(StoreActivity.class, cart).findViewById(R.id.list_view);
        // The cart loads from the server, hence the wait for two rows: the book for 6 months and
        // the chapter for life.
        TestSupport.await("the cart", () -> items.getChildCount() == 2);
        assertEquals(Arrays.asList("Calculus Made Simple", "Calculus Made Simple - Derivatives"), texts(items, R.id.cart_title));
        assertEquals(Arrays.asList("6 months access", "Lifetime access"), texts(items, R.id.cart_duration));
    }

    @Test
    public void restrictedAndLibraryOnlyBooksAndTheLibraryCoupon() {
        StoreSupport.signIn();
        StoreBookDetailActivity college = book(10, null, "Add to Cart");
        // A restricted book explains why in listing_message and hides the buy button.
        assertEquals("This book is only available to students from Local Institute", text(college, R.id.listing_message));
        assertEquals(View.GONE, college.findViewById(R.id.buy_button).getVisibility());
        Dialog before = ShadowDialog.getLatestDialog();
        ListView chapters = college.findViewById(R.id.chapter_list);
        chapters.performItemClick(chapters.getChildAt(0), 0, 0);
        // Tapping a chapter of a restricted book opens no dialog: the newest dialog is still the
        // one from before.
        assertEquals(before, ShadowDialog.getLatestDialog());
        StoreBookDetailActivity country = book(11, null, "Add to Cart");
        assertEquals("This book is not available in your Country", text(country, R.id.listing_message));
        assertEquals(View.GONE, country.findViewById(R.id.buy_button).getVisibility());

        // neither sold nor rented: the library's coupon gives it
        book(9, null, "Not Available").findViewById(R.id.buy_button).performClick();
        // A book that is neither sold nor rented shows a toast on tap.
        assertEquals("Not Available", ShadowToast.getTextOfLatestToast());
        // No order of any kind is placed for product 9.
        assertEquals(0, OrderItem.find(OrderItem.class, "product_id = 9").size());
        // With the library coupon the same book shows Download and gets a no-cost order in state
        // 3, as the free book did.
        book(9, "CALVENOLIBRARYLABMANUAL01", "Download");
        assertEquals(1, OrderItem.find(OrderItem.class, "product_type = 2 and product_id = 9 and order_state = 3").size());
    }
}
