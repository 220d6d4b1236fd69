/*
 * Covers the store's personal pages against a stub server loaded with the "store-mine" data:
 * coupon entry, My Books, My Orders, the wishlist, and the ORDER_SYNC service that rebuilds
 * purchase rows. Each test signs in and opens StoreActivity on a numbered page, and after each
 * test close runs StoreSupport.stopAll. list waits for an exact row count, and filled tells the
 * solid wishlist heart from the empty one by the resource its drawable was created from.
 */
package com.calveno.app.store;

import static com.calveno.app.store.StoreSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.WebActivity;
import com.calveno.app.model.OrderItem;
import com.calveno.app.qstore.StoreActivity;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.calveno.app.qstore.StoreCoupon;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubserver.StubServer;

/** Coupons, my books, my orders, wishlist, and the order sync behind them. */
@RunWith(RobolectricTestRunner.class)
public class StoreMineTest {

    /**
     * Shared by every test; started once before them and stopped once after them.
     */
    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("store-mine");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @After
    public void close() {
        // Runs after each test, whether it passed or failed.
        StoreSupport.stopAll();
    }

    @Test
    public void recreatedStoreKeepsThePageTheUserWentTo() {
        StoreSupport.signIn();
        // A real ActivityController is built so recreate can be called; NAV_POSITION 2 sets the
        // starting page.
        ActivityController<StoreActivity> screen = Robolectric.buildActivity(StoreActivity.class,
                StoreSupport.intent(StoreActivity.class).putExtra("NAV_POSITION", 2)).setup();
        screen.get().findViewById(R.id.coupon_btn).performClick();
        StoreSupport.idle();
        // recreate destroys and recreates the activity the way a configuration change does, and
        // the coupon fragment must come back in the container.
        screen.recreate();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.store_container) instanceof StoreCoupon);
    }

    /**
     * Waits until exactly this many rows are attached, then returns the list for reading.
     */
    static ListView list(StoreActivity store, int rows) {
        ListView list = store.findViewById(R.id.list_view);
        TestSupport.await(rows + " rows", () -> list.getChildCount() == rows);
        return list;
    }

    @Test
    public void couponGivesTheBookWhichShowsInMyBooksAndOrders() {
        StoreSupport.signIn();
        // Store page 7 is the coupon entry.
        StoreActivity store = StoreSupport.store(7);
        // Four boxes hold 20 characters, which is refused on the device as shorter than 25 (five
        // boxes of five).
        StoreSupport.applyCoupon(store, "calve", "noche", "mistr", "y2025");
        assertEquals("Invalid Coupon Code. Coupon code must contains 25 chars", ShadowToast.getTextOfLatestToast());
        // the boxes take lower case as capitals
        assertEquals("CALVE", ((EditText) store.findViewById(R.id.cc_1)).getText().toString());
        // A code of full length that the server does not know is sent and refused.
        StoreSupport.applyCoupon(store, "AAAAA", "BBBBB", "CCCCC", "DDDDD", "EEEEE");
        TestSupport.await("the refusal", () -> "Invalid Coupon".equals(ShadowToast.getTextOfLatestToast()));
        StoreSupport.applyCoupon(store, "CALVE", "NOCHE", "MISTR", "Y2025", "FREE1");
        // A valid code opens the book it gives, id 3, and clears the boxes, as the check on the
        // fifth box shows.
        assertEquals(3, StoreSupport.started(StoreBookDetailActivity.class).getLongExtra("store_book_id", 0));
        assertEquals("", ((EditText) store.findViewById(R.id.cc_5)).getText().toString());
        // The coupon creates a paid order row (state 3) for the book without going through
        // checkout.
        assertEquals(1, OrderItem.find(OrderItem.class, "product_type = 2 and product_id = 3 and order_state = 3").size());
        // Using the same code a second time is refused.
        StoreSupport.applyCoupon(store, "CALVE", "NOCHE", "MISTR", "Y2025", "FREE1");
        TestSupport.await("the second use refused", () -> "Invalid Coupon".equals(ShadowToast.getTextOfLatestToast()));

        // the bottom bar's pages
        store.findViewById(R.id.my_books_btn).performClick();
        StoreSupport.idle();
        assertEquals("My Books", ((Toolbar) store.findViewById(R.id.toolbar_actionbar)).getTitle().toString());
        // My Books lists the book the coupon gave.
        ListView books = list(store, 1);
        assertEquals(Arrays.asList("Organic Chemistry Notes"), texts(books, R.id.wishlist_title));
        books.performItemClick(books.getChildAt(0), 0, 0);
        assertEquals(3, TestSupport.nextStarted(StoreBookDetailActivity.class).getLongExtra("store_book_id", 0));

        store.findViewById(R.id.my_orders_btn).performClick();
        StoreSupport.idle();
        ListView orders = list(store, 1);
        // The order row begins with the formatted order number, and its invoice link carries
        // order_id 1 and a non-empty auth value.
        assertTrue(texts(orders, android.R.id.text1).get(0).startsWith("OR0000000000000001"));
        orders.performItemClick(orders.getChildAt(0), 0, 0);
        Uri invoice = Uri.parse(TestSupport.nextStarted(WebActivity.class).getStringExtra("url"));
        assertEquals("1", invoice.getQueryParameter("order_id"));
        assertFalse(invoice.getQueryParameter("auth").isEmpty());

        // "sync only" from the start, e.g. after the purchase records were lost on the device
        OrderItem.deleteAll(OrderItem.class);
        // After every local order row is deleted, opening page 6 and syncing rebuild the paid row
        // from the server.
        StoreSupport.store(6);
        assertEquals(1, StoreSupport.runService("ORDER_SYNC"));
        assertEquals(1, OrderItem.find(OrderItem.class, "product_type = 2 and product_id = 3 and order_state = 3").size());
    }

    /**
     * Opens the wishlist page and waits for its go-to-store button, which shows when the wishlist
     * is empty, then checks the list has no items.
     */
    static void awaitEmptyWishlist() {
        StoreActivity store = StoreSupport.store(2);
        TestSupport.await("the empty wishlist", () -> store.findViewById(R.id.go_to_store_btn).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) store.findViewById(R.id.list_view)).getCount());
    }

    static boolean filled(ImageView heart) {
        // Compares the resource the heart's drawable came from with the solid heart, so any other
        // drawable counts as empty.
        return shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_wishlist_solid;
    }

    @Test
    public void wishlistHeartAndWishlistPage() {
        StoreSupport.signIn();
        // The book id is passed as a long, which is how the book page reads it.
        StoreBookDetailActivity page = StoreSupport.start(StoreBookDetailActivity.class,
                StoreSupport.intent(StoreBookDetailActivity.class).putExtra("store_book_id", 4L));
        ImageView heart = page.findViewById(R.id.wishlist_toggle);
        // Waits until the book's name is filled, so the heart's first state comes from loaded
        // data.
        TestSupport.await("the book", () -> ((TextView) page.findViewById(R.id.book_name)).length() > 0);
        assertFalse(filled(heart));
        heart.performClick();
        TestSupport.await("the filled heart", () -> filled(heart));
        // the page's renders every 5 seconds keep it
        Drawable shown = heart.getDrawable();
        // Waiting for a new drawable object and then checking it is still solid shows that the
        // periodic redraw keeps the wishlist state.
        TestSupport.await("the next render", () -> heart.getDrawable() != shown);
        assertTrue(filled(heart));
        heart.performClick();
        TestSupport.await("the empty heart", () -> !filled(heart));
        // Emptying the heart also removes the book from the wishlist page.
        awaitEmptyWishlist();
        heart.performClick();
        TestSupport.await("the filled heart", () -> filled(heart));

        // After the book is hearted again, the wishlist page lists it.
        ListView wishes = list(StoreSupport.store(2), 1);
        assertEquals(Arrays.asList("Algorithms Workbook"), texts(wishes, R.id.wishlist_title));
        wishes.performItemClick(wishes.getChildAt(0), 0, 0);
        assertEquals(4, TestSupport.nextStarted(StoreBookDetailActivity.class).getLongExtra("store_book_id", 0));
        // The row's delete button asks for confirmation, which is accepted on the next line; the
        // row then disappears and the wishlist is empty again.
        wishes.getChildAt(0).findViewById(R.id.wishlist_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await("the removal", () -> wishes.getChildCount() == 0);
        assertEquals("\"Algorithms Workbook\" was removed", ShadowToast.getTextOfLatestToast());
        awaitEmptyWishlist();
    }
}
