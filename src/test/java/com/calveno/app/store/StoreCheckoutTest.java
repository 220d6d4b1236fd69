package com.calveno.app.store;

import static com.calveno.app.store.StoreSupport.allText;
import static com.calveno.app.store.StoreSupport.first;
import static com.calveno.app.store.StoreSupport.row;
import static com.calveno.app.store.StoreSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** J23, J24: cart, billing checks, checkout and plan checkout through the payment stand-in, invoices. */
@RunWith(RobolectricTestRunner.class)
public class StoreCheckoutTest {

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
        TestSupport.await("the invoice", () -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent web = TestSupport.nextStarted(WebActivity.class);
        Uri url = Uri.parse(web.getStringExtra("url"));
        assertEquals("/store/invoice.php", url.getPath());
        assertEquals("html", url.getQueryParameter("output"));
        assertFalse(url.getQueryParameter("auth").isEmpty());
        assertEquals("Calveno Invoice " + url.getQueryParameter("order_id"), web.getStringExtra("title"));
        return Long.parseLong(url.getQueryParameter("order_id"));
    }

    static List<OrderItem> orderItems(int type, long product) {
        return OrderItem.find(OrderItem.class, "product_type = ? and product_id = ?", String.valueOf(type), String.valueOf(product));
    }

    @Test
    public void cartCheckoutStaysUnpaidUntilThePaymentIsConfirmed() {
        CalvenoFunction qf = StoreSupport.signIn();
        qf.AddToCart(2, 6, 720);
        qf.AddToCart(2, 4, 720);
        StoreActivity store = StoreSupport.store(3);
        ListView items = store.findViewById(R.id.list_view);
        Button pay = store.findViewById(R.id.checkout);
        TestSupport.await("the cart", () -> items.getChildCount() == 2);
        assertEquals("Pay \u20B9548.0", pay.getText().toString());
        EditText name = store.findViewById(R.id.name), pincode = store.findViewById(R.id.pincode);
        assertEquals("Demo Student", name.getText().toString());

        row(items, R.id.cart_title, "Algorithms Workbook").findViewById(R.id.cart_delete).performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await("the removal", () -> items.getChildCount() == 1);
        assertEquals("\"Algorithms Workbook\" was removed", ShadowToast.getTextOfLatestToast());
        assertEquals("Pay \u20B9249.0", pay.getText().toString());

        name.setText("");
        pincode.setText("");
        pay.performClick();
        String warning = allText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(warning, warning.contains("Warning: Incomplete Fields") && warning.contains("Please enter your Name")
                && warning.contains("Please enter your Pincode") && !warning.contains("Please enter your City"));
        name.setText("Demo Student");
        pincode.setText("560001");
        pay.performClick();
        long order = invoiceOpened();
        // the payment stand-in takes no money: the order stays unpaid and the cart is shown again
        TestSupport.await("the cart again", () -> items.getChildCount() == 1);
        assertEquals(1, StoreSupport.runService("ORDER_SYNC"));
        assertEquals(1, orderItems(2, 6).get(0).getOrderState());

        // only a confirmed payment (here the test's hook) completes it; the store's sync brings it
        assertTrue(server.markOrderPaid(order));
        shadowOf(store).clickMenuItem(R.id.action_purchase_sync);
        assertEquals("Syncing all Purchases", ShadowToast.getTextOfLatestToast());
        assertEquals(1, StoreSupport.runService("ORDER_SYNC"));
        assertEquals(1, orderItems(2, 6).size());
        assertEquals(3, orderItems(2, 6).get(0).getOrderState());
        StoreActivity after = StoreSupport.store(3);
        TestSupport.await("the empty cart", () -> "Nothing in Cart.".equals(((TextView) after.findViewById(R.id.empty_text)).getText().toString()));
    }
}
