package com.calveno.app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.radaee.reader.PDFLayoutView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class ReaderTest {

    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("reader");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void opensPdf() {
        CalvenoFunction qf = ReaderSupport.signIn();
        Document doc = ReaderSupport.storeDocument(qf, 1);
        System.out.println("DOC " + doc.toJSON());
        ActivityController<DocumentReaderActivity> reader = ReaderSupport.open(doc.getLocationLocal());
        TestSupport.await("the pdf", () -> ReaderSupport.shown(reader, PDFLayoutView.class) != null);
        assertEquals(2, ReaderSupport.shown(reader, PDFLayoutView.class).PDFGetDoc().GetPageCount());
    }
}
