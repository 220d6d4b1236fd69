/*
 * Checks that encrypted store documents open in the reader only while the device holds a paid,
 * unexpired order for them. Each test signs in through ReaderSupport, buys products through
 * checkout, marks the order paid on the server, and opens the stored file in
 * DocumentReaderActivity to see which view or dialog appears. The first test shows that the order
 * has to reach the device before the PDF opens. The second syncs first, then backdates every local
 * order item so the same files are refused.
 */
package com.calveno.app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;


import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.calveno.app.model.OrderItem;
import com.github.chrisbanes.photoview.PhotoView;
import com.radaee.reader.PDFLayoutView;

import in.nashapp.epublibdroid.EpubReaderView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class LicenceTest {

    // One server for the whole class, started before the first test and stopped after the last.
    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("licence");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void paidPdfOpensOnlyWithItsSyncedOrder() throws Exception {
        CalvenoFunction qf = ReaderSupport.signIn();
        // Buys product 6 of type 2; the returned order id is the one the server is then told to
        // mark paid.
        long order = ReaderSupport.buy(qf, 2, 6);
        // Only the server learns of the payment here, so the device's copy of the order is still
        // unpaid until a sync.
        assertTrue(server.markOrderPaid(order));
        Document doc = ReaderSupport.storeDocument(qf, 6);
        // The stored file name carries ".encrypt.", so the reader must decrypt it and check the
        // purchase rather than open it directly.
        assertTrue(doc.getLocationLocal().contains(".encrypt."));

        // the device has not synced the paid order yet
        ActivityController<DocumentReaderActivity> reader = ReaderSupport.open(doc.getLocationLocal());
        // With no synced paid order, the reader shows the expiry dialog and no PDF view.
        Dialog invalid = ReaderSupport.dialogWith("Rental period has expired");
        assertNotNull(invalid);
        assertNull(ReaderSupport.shown(reader, PDFLayoutView.class));
        ReaderSupport.press(invalid, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(reader.get().isFinishing());
        // Drains the service intents queued so far, including the sync that brings the paid order
        // to the device; the second open below depends on it.
        ReaderSupport.runServices();

        reader = ReaderSupport.open(doc.getLocationLocal());
        assertNull(ReaderSupport.dialogWith("Rental period has expired"));
        PDFLayoutView pdf = ReaderSupport.shown(reader, PDFLayoutView.class);
        // Two pages read back show the file was decrypted.
        assertEquals(2, pdf.PDFGetDoc().GetPageCount());
    }

    @Test
    public void paidChaptersImagesAndBooksDecryptUntilTheRentalEnds() throws Exception {
        CalvenoFunction qf = ReaderSupport.signIn();
        // Products 2 and 3 are bought in one order, and the order is synced before anything is
        // opened.
        assertTrue(server.markOrderPaid(ReaderSupport.buy(qf, 2, 2, 3)));
        ReaderSupport.background("the order sync", qf::OrderSync);

        // a book of chapters: two PDFs and an image, each locked with the book's purchase key
        Document book = ReaderSupport.storeDocument(qf, 2);
        ActivityController<DocumentReaderActivity> reader = ReaderSupport.open(book.getLocationLocal());
        assertEquals(2, ReaderSupport.shown(reader, PDFLayoutView.class).PDFGetDoc().GetPageCount());
        // Two NextFile calls step past the second PDF to the image chapter.
        ReaderSupport.fragment(reader).NextFile();
        ReaderSupport.fragment(reader).NextFile();
        // The image appears asynchronously, so the test polls until the PhotoView holds a
        // drawable.
        TestSupport.await("the decrypted image", () -> ReaderSupport.shown(reader, PhotoView.class) != null
                && ReaderSupport.shown(reader, PhotoView.class).getDrawable() != null);

        // an EPUB is decrypted to a temporary copy before it is read
        Document epub = ReaderSupport.storeDocument(qf, 3);
        ActivityController<DocumentReaderActivity> epubReader = ReaderSupport.open(epub.getLocationLocal());
        assertEquals(2, ReaderSupport.shown(epubReader, EpubReaderView.class).ChapterList.size());

        // the rental period is over: the book is refused and offered for sale again
        for (OrderItem item : OrderItem.listAll(OrderItem.class)) {
            // Ends every local order item one minute (60000 ms) ago and saves it, so the next open
            // sees an expired purchase without any sync.
            item.setPurchaseEndAt(System.currentTimeMillis() - 60000);
            item.save();
        }
        ActivityController<DocumentReaderActivity> again = ReaderSupport.open(epub.getLocationLocal());
        EpubReaderView locked = ReaderSupport.shown(again, EpubReaderView.class);
        // Either no EPUB view or one with no chapters counts as refused.
        assertTrue(locked == null || locked.ChapterList.isEmpty());
        Dialog invalid = ReaderSupport.dialogWith("Rental period has expired");
        ReaderSupport.press(invalid, DialogInterface.BUTTON_POSITIVE);
        Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The buy link lists both products of the order, "2,3".
        assertEquals("calveno://Product/2,3", buy.getDataString());
    }
}
