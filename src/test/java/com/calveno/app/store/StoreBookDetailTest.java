package com.calveno.app.store;

import static com.calveno.app.store.StoreSupport.first;
import static com.calveno.app.store.StoreSupport.intent;
import static com.calveno.app.store.StoreSupport.row;
import static com.calveno.app.store.StoreSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.model.Document;
import com.calveno.app.model.OrderItem;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.calveno.app.qstore.StoreActivity;
import com.calveno.app.qstore.StoreBookDetailActivity;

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

/** J22: the book page's buy button and chapters, free download, cart durations, restrictions, coupon. */
@RunWith(RobolectricTestRunner.class)
public class StoreBookDetailTest {

    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("store-book");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The book page for a store book, once its buy button shows the given text. */
    static StoreBookDetailActivity book(long id, String coupon, String button) {
        Intent intent = intent(StoreBookDetailActivity.class).putExtra("store_book_id", id).putExtra("query", "Mathematics");
        StoreBookDetailActivity page = StoreSupport.start(StoreBookDetailActivity.class, intent.putExtra("coupon_code", coupon));
        awaitButton(page, button);
        return page;
    }

    static void awaitButton(StoreBookDetailActivity page, String button) {
        TextView text = page.findViewById(R.id.buy_button_text);
        TestSupport.await("the button " + button, () -> button.equals(text.getText().toString()));
    }

    static String text(StoreBookDetailActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The labels of the duration picker that is showing, and the picker. */
    static RecyclerView durations() {
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView options = first(picker.getWindow().getDecorView(), RecyclerView.class);
        StoreSupport.idle();
        return options;
    }

    @Test
    public void freeBookDownloadsIntoTheChosenSubjectAndOpens() {
        StoreSupport.signIn();
        StoreBookDetailActivity page = book(7, null, "Download");
        assertEquals("Linear Algebra Primer", text(page, R.id.book_name));
        page.findViewById(R.id.buy_button).performClick();
        TestSupport.await("the download dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AppCompatSpinner subject = first(dialog.getWindow().getDecorView(), AppCompatSpinner.class);
        assertEquals("Mathematics", subject.getSelectedItem());
        subject.setSelection(1);
        assertEquals("Physics", subject.getSelectedItem());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StoreSupport.idle();
        assertEquals("Linear Algebra Primer will get downloaded on your device", ShadowToast.getTextOfLatestToast());
        assertEquals(1, OrderItem.find(OrderItem.class, "product_type = 2 and product_id = 7 and order_state = 3").size());
        assertEquals(1, StoreSupport.runService("DOWNLOAD_STORE"));

        List<Document> documents = Document.find(Document.class, "store_id = ? and is_deleted = 0", "7");
        assertEquals(1, documents.size());
        Document document = documents.get(0);
        assertEquals("Physics", document.getSubject().getSubjectName());
        assertTrue(new File(document.getLocationLocal()).length() > 0);
        awaitButton(page, "Open");
        page.findViewById(R.id.buy_button).performClick();
        Intent reader = TestSupport.nextStarted(DocumentReaderActivity.class);
        assertEquals(document.getLocationLocal(), reader.getStringExtra("FILE_LOCATION"));
    }

    /** The labels of the duration options that are showing; taps the one with this label. */
    static List<String> pickDuration(String label) {
        RecyclerView options = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        StoreSupport.idle();
        List<String> labels = texts(options, R.id.doc_name);
        StoreSupport.tap(options, row(options, R.id.doc_name, label));
        return labels;
    }

    static void awaitCartAnswer(String title) {
        TestSupport.await("the cart answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void paidBookOffersRentalsAndLifetimeAndChaptersGoToTheCart() {
        StoreSupport.signIn();
        StoreBookDetailActivity page = book(2, null, "Add to Cart");
        // prices on the page leave out the tax (18 %), the picker shows them with it
        assertEquals("Buy at: \u20B9168.64 + GST", text(page, R.id.sale_price));
        assertEquals("License starts at: \u20B967.80 + GST", text(page, R.id.rental_start));
        page.findViewById(R.id.buy_button).performClick();
        assertEquals(Arrays.asList("3 Months\n\u20B980.0", "6 Months\n\u20B9119.0", "12 Months\n\u20B9159.0", "Lifetime\n\u20B9199.0"),
                pickDuration("6 Months\n\u20B9119.0"));
        TestSupport.await("the cart answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog added = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The item is added to cart", ((TextView) added.findViewById(android.R.id.message)).getText().toString());

        // a chapter of the book is sold on its own, for life only
        ListView chapters = page.findViewById(R.id.chapter_list);
        assertEquals(Arrays.asList("Limits", "Derivatives", "Integral Tables"), texts(chapters, R.id.text));
        chapters.performItemClick(chapters.getChildAt(1), 1, 1);
        assertEquals(Arrays.asList("Lifetime\n\u20B979.0"), pickDuration("Lifetime\n\u20B979.0"));
        TestSupport.await("the second cart answer", () -> ShadowDialog.getLatestDialog() != added
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StoreSupport.idle();
        Intent cart = TestSupport.nextStarted(StoreActivity.class);
        assertEquals(3, cart.getIntExtra("NAV_POSITION", 0));
        assertTrue(page.isFinishing());
        StoreActivity store = StoreSupport.start(StoreActivity.class, cart);
        ListView items = store.findViewById(R.id.list_view);
        TestSupport.await("the cart", () -> items.getChildCount() == 2);
        assertEquals(Arrays.asList("Calculus Made Simple", "Calculus Made Simple - Derivatives"), texts(items, R.id.cart_title));
        assertEquals(Arrays.asList("6 months access", "Lifetime access"), texts(items, R.id.cart_duration));
    }

    @Test
    public void restrictedAndLibraryOnlyBooksAndTheLibraryCoupon() {
        StoreSupport.signIn();
        StoreBookDetailActivity college = book(10, null, "Add to Cart");
        TestSupport.await("the restriction", () -> college.findViewById(R.id.listing_message).getVisibility() == View.VISIBLE);
        assertEquals("This book is only available to students from Local Institute", text(college, R.id.listing_message));
        assertEquals(View.GONE, college.findViewById(R.id.buy_button).getVisibility());
        StoreBookDetailActivity country = book(11, null, "Add to Cart");
        TestSupport.await("the restriction", () -> country.findViewById(R.id.listing_message).getVisibility() == View.VISIBLE);
        assertEquals("This book is not available in your Country", text(country, R.id.listing_message));
        assertEquals(View.GONE, country.findViewById(R.id.buy_button).getVisibility());

        // neither sold nor rented: only the library's coupon gives it
        StoreBookDetailActivity unsold = book(9, null, "Not Available");
        unsold.findViewById(R.id.buy_button).performClick();
        assertEquals("Not Available", ShadowToast.getTextOfLatestToast());
        assertEquals(0, OrderItem.find(OrderItem.class, "product_id = 9").size());
        book(9, "CALVENOLIBRARYLABMANUAL01", "Download");
        assertEquals(1, OrderItem.find(OrderItem.class, "product_type = 2 and product_id = 9 and order_state = 3").size());
    }
}
