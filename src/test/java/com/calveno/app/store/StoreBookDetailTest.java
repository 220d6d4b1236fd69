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
        assertEquals("Linear Algebra Primer will get downloaded on your device", ShadowToast.getTextOfLatestToast());
        assertEquals(1, OrderItem.find(OrderItem.class, "product_type = 2 and product_id = 7 and order_state = 3").size());
        StoreSupport.runServices();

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
}
