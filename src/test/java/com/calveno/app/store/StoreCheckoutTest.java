/*
 * Checks the store's cart and plan purchases end to end against a stub server loaded with the
 * "store-checkout" data. It covers the cart total and its edits, the required billing fields, the
 * invoice page opened after payment, and the order state that the ORDER_SYNC service writes to the
 * local OrderItem table. In these tests an order is in state 1 after checkout and moves to state 3
 * only after the test marks it paid on the server and a sync runs. invoiceOpened checks the
 * invoice address and returns its order id for markOrderPaid, and orderItems reads the synced rows
 * by product type and id.
 */
package com.calveno.app.store;

import static com.calveno.app.store.StoreSupport.pickDuration;
import static com.calveno.app.store.StoreSupport.row;
import static com.calveno.app.store.StoreSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.WebActivity;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.OrderItem;
import com.calveno.app.qstore.StoreActivity;
import com.calveno.app.qstudyarea.StoragePlanActivity;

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

/** Cart, billing checks, checkout and plan checkout through the payment stand-in, invoices. */
@RunWith(RobolectricTestRunner.class)
public class StoreCheckoutTest {

    /**
     * Shared by both tests; started once before them and stopped once after them.
     */
    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("store-checkout");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The invoice page the app opens after the payment screen; its order id. */
    static long invoiceOpened() {
        // The payment step ends by starting WebActivity, and started returns the intent it was
        // given.
        Intent web = StoreSupport.started(WebActivity.class);
        Uri url = Uri.parse(web.getStringExtra("url"));
        assertEquals("/store/invoice.php", url.getPath());
        assertEquals("html", url.getQueryParameter("output"));
        // Besides the order id, the invoice URL must carry a non-empty auth parameter.
        assertFalse(url.getQueryParameter("auth").isEmpty());
        // The title repeats the order id; for example, order_id=5 gives "Calveno Invoice 5".
        assertEquals("Calveno Invoice " + url.getQueryParameter("order_id"), web.getStringExtra("title"));
        // Returned so the caller can mark that same order paid on the server.
        return Long.parseLong(url.getQueryParameter("order_id"));
    }

    static List<OrderItem> orderItems(int type, long product) {
        // The arguments fill the query's placeholders as strings; these tests use type 2 for cart
        // books and type 1 for plans.
        return OrderItem.find(OrderItem.class, "product_type = ? and product_id = ?", String.valueOf(type), String.valueOf(product));
    }

    @Test
    public void cartCheckoutStaysUnpaidUntilThePaymentIsConfirmed() {
        // qf, the signed-in user's function object, fills the cart directly instead of going
        // through the UI.
        CalvenoFunction qf = StoreSupport.signIn();
        qf.AddToCart(2, 6, 720);
        qf.AddToCart(2, 4, 720);
        // Store page 3 is the cart.
        StoreActivity store = StoreSupport.store(3);
        ListView items = store.findViewById(R.id.list_view);
        Button pay = store.findViewById(R.id.checkout);
        TestSupport.await("the cart", () -> items.getChildCount() == 2);
        // The total for both books; after Algorithms Workbook is removed below it drops to 249.0,
        // so that book accounts for 299.0.
        assertEquals("Pay \u20B9548.0", pay.getText().toString());
        EditText name = store.findViewById(R.id.name), pincode = store.findViewById(R.id.pincode);
        // The name field is already filled from the signed-in profile.
        assertEquals("Demo Student", name.getText().toString());

        // row finds the list row whose cart_title matches; its delete button asks for
        // confirmation, which is accepted on the next line.
        row(items, R.id.cart_title, "Algorithms Workbook").findViewById(R.id.cart_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await("the removal", () -> items.getChildCount() == 1);
        assertEquals("\"Algorithms Workbook\" was removed", ShadowToast.getTextOfLatestToast());
        assertEquals("Pay \u20B9249.0", pay.getText().toString());

        // Clearing two required fields makes pay show a warning instead of checking out; the city
        // is still filled, so its line must not appear.
        name.setText("");
        pincode.setText("");
        pay.performClick();
        // The dialog's texts are joined into one string so the checks below can search it.
        String warning = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 0).toString();
        assertTrue(warning, warning.contains("Warning: Incomplete Fields") && warning.contains("Please enter your Name")
                && warning.contains("Please enter your Pincode") && !warning.contains("Please enter your City"));
        name.setText("Demo Student");
        pincode.setText("560001");
        // Kept so the wait below can tell when the cart has been reloaded with a new adapter.
        Object shown = items.getAdapter();
        pay.performClick();
        long order = invoiceOpened();
        // the payment stand-in takes no money: the order stays unpaid and the cart is loaded again
        TestSupport.await("the cart again", () -> items.getAdapter() != shown && items.getChildCount() == 1);
        // The sync is run by hand and is expected to return 1; afterwards the ordered book's row
        // is in state 1, unpaid.
        assertEquals(1, StoreSupport.runService("ORDER_SYNC"));
        assertEquals(1, orderItems(2, 6).get(0).getOrderState());

        // only a confirmed payment (here the test's hook) completes it; the store's sync brings it
        assertTrue(server.markOrderPaid(order));
        shadowOf(store).clickMenuItem(R.id.action_purchase_sync);
        // The menu item shows this toast; the sync itself is then run explicitly with runService.
        assertEquals("Syncing all Purchases", ShadowToast.getTextOfLatestToast());
        assertEquals(1, StoreSupport.runService("ORDER_SYNC"));
        // Still exactly one row for the book, now in state 3, so the sync updated the row and did
        // not add a second one.
        assertEquals(1, orderItems(2, 6).size());
        assertEquals(3, orderItems(2, 6).get(0).getOrderState());
        // A new cart page shows no items once the paid book is owned.
        StoreActivity after = StoreSupport.store(3);
        TestSupport.await("the empty cart", () -> "Nothing in Cart.".equals(((TextView) after.findViewById(R.id.empty_text)).getText().toString()));

        // no order is made for a cart whose items the user got meanwhile (here by a coupon)
        qf.AddToCart(2, 3, 720);
        // Store page 7 is the coupon entry; the coupon gives the book that was just put in the
        // cart.
        StoreActivity coupons = StoreSupport.store(7);
        StoreSupport.applyCoupon(coupons, "CALVE", "NOCHE", "MISTR", "Y2025", "FREE1");
        // A valid coupon opens the book's page, and started takes that intent.
        StoreSupport.started(com.calveno.app.qstore.StoreBookDetailActivity.class);
        StoreActivity owned = StoreSupport.store(3);
        ListView ownedItems = owned.findViewById(R.id.list_view);
        TestSupport.await("the cart", () -> ownedItems.getChildCount() == 1);
        // Checking out a cart whose only item is already owned makes no order: the toast appears,
        // the cart empties and no invoice page opens.
        owned.findViewById(R.id.checkout).performClick();
        TestSupport.await("no order", () -> "Order not Generated".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.await("the emptied cart", () -> "Nothing in Cart.".equals(((TextView) owned.findViewById(R.id.empty_text)).getText().toString()));
        // nextStarted returns null because nothing more was started.
        assertNull(TestSupport.nextStarted(WebActivity.class));
    }

    @Test
    public void planCheckoutFromAddonsAndPlanScreensStaysUnpaidUntilConfirmed() {
        CalvenoFunction qf = StoreSupport.signIn();
        StoreActivity store = StoreSupport.store(1);
        RecyclerView plans = store.findViewById(R.id.calveno_subs_listview);
        // Store page 1 lists the plans; the wait needs both of them bound.
        TestSupport.await("the plans", () -> plans.getAdapter() != null && plans.getAdapter().getItemCount() == 2);
        // After scrolling to position 1, the second plan's card is the first attached child, so
        // getChildAt(0) reads it; scrolling back reads the first plan.
        plans.scrollToPosition(1);
        StoreSupport.idle();
        // subList(1, 3) skips the card's first text and keeps its second and third.
        assertEquals(Arrays.asList("30 days", "\u20B929.00"), texts(plans.getChildAt(0), 0).subList(1, 3));
        plans.scrollToPosition(0);
        StoreSupport.idle();
        assertEquals(Arrays.asList("\u20B949/Month", "\u20B9499/Annum"), texts(plans.getChildAt(0), 0).subList(1, 3));
        // Tapping the first plan opens a duration picker, and pickDuration returns its five
        // choices and picks the 12-month one.
        plans.getChildAt(0).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("1 Month\n\u20B949.0", "3 Months\n\u20B9139.0", "6 Months\n\u20B9269.0",
                "12 Months\n\u20B9499.0", "24 Months\n\u20B9899.0"), pickDuration("12 Months\n\u20B9499.0"));
        // nextDialog waits for a dialog newer than the picker, which is the confirmation.
        android.app.AlertDialog confirm = (android.app.AlertDialog) StoreSupport.nextDialog(picker);
        // The 12-month choice is shown as 1 Year in the confirmation message.
        assertEquals("You are Purchasing Cloud Storage Plus for 1 Year at a price of \u20B9499.0\n*Prices including GST",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        invoiceOpened();
        assertEquals(1, StoreSupport.runService("ORDER_SYNC"));
        // The synced row records the duration in months, 12 here, and the order stays unpaid in
        // state 1.
        assertEquals(12, orderItems(1, 1).get(0).getDuration());
        assertEquals(1, orderItems(1, 1).get(0).getOrderState());

        // the plan screen's fixed-day plan goes straight to its confirmation
        StoragePlanActivity planScreen = StoreSupport.start(StoragePlanActivity.class, StoreSupport.intent(StoragePlanActivity.class));
        RecyclerView cards = planScreen.findViewById(R.id.calveno_subs_listview);
        TestSupport.await("the plan cards", () -> cards.getChildCount() == 2);
        Dialog before = ShadowDialog.getLatestDialog();
        // On the plan screen, the 30-day plan skips the picker and opens the confirmation dialog
        // directly.
        row(cards, R.id.plan_selection, "30 days | \u20B929.00").findViewById(R.id.plan_selection).performClick();
        android.app.AlertDialog upgrade = (android.app.AlertDialog) StoreSupport.nextDialog(before);
        assertEquals("You are Purchasing Exam Sprint Pass for 30 days at a price of \u20B929.00\n*Prices including GST",
                ((TextView) upgrade.findViewById(android.R.id.message)).getText().toString());
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long sprintOrder = invoiceOpened();
        assertEquals(1, StoreSupport.runService("ORDER_SYNC"));
        assertEquals(1, orderItems(1, 2).get(0).getOrderState());
        // An unpaid plan does not make the user premium.
        assertFalse(qf.IsPremium());

        assertTrue(server.markOrderPaid(sprintOrder));
        // The store is opened on page 6 before the sync runs.
        StoreSupport.store(6);
        assertEquals(1, StoreSupport.runService("ORDER_SYNC"));
        // Only the order marked paid reaches state 3; the earlier 12-month order stays at 1, and
        // IsPremium becomes true.
        assertEquals(3, orderItems(1, 2).get(0).getOrderState());
        assertEquals(1, orderItems(1, 1).get(0).getOrderState());
        assertTrue(qf.IsPremium());
    }
}
