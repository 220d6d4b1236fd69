/*
 * Drives the document reader under Robolectric against one StubServer that is started before the
 * first test and stopped after the last. It checks which viewer each kind of document opens in,
 * and how the reader keeps the reading place, uploads reading time and reorders chapters. Each
 * test signs in, builds store or own documents through ReaderSupport and opens them by local path.
 * The helpers below find buttons by their text inside the reader fragment's document container and
 * take the next activity start the application recorded.
 */
package com.calveno.app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.WebActivity;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentTracking;
import com.woxthebox.draglistview.DragListView;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.dmitrybrant.modelviewer.ModelSurfaceView;
import com.github.chrisbanes.photoview.PhotoView;
import com.radaee.reader.PDFLayoutView;

import in.nashapp.androidsummernote.Summernote;
import in.nashapp.epublibdroid.EpubReaderView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * The RealTabHost shadows replace Robolectric's TabHost shadow, so the reader's tabs build real
 * indicators in the TabWidget.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class ReaderTest {

    // One instance serves every test in the class: start creates it and stop is the only place it
    // is shut down.
    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("reader");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static ActivityController<DocumentReaderActivity> open(Document doc) {
        // Only the local file path reaches the reader; the rest of the Document is not passed on.
        return ReaderSupport.open(doc.getLocationLocal());
    }

    private static Button button(ActivityController<DocumentReaderActivity> reader, String text) {
        // The search is limited to the fragment's document container, so a view elsewhere in the
        // activity with the same text is never matched.
        View container = ReaderSupport.fragment(reader).getView().findViewById(R.id.document_container);
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given string, ignoring case,
        // so more than one view can come back.
        container.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Returns null when nothing matches, and the unknown-file check relies on that; a match
        // that is not a Button would fail the cast.
        return found.isEmpty() ? null : (Button) found.get(0);
    }

    private static Intent started() {
        // Each call removes the next recorded start request from the application shadow, so two
        // calls return different intents, or null once none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void eachKindOpensInItsViewer() {
        CalvenoFunction qf = ReaderSupport.signIn();

        // store books: an EPUB with its chapters in the table of contents
        ActivityController<DocumentReaderActivity> reader = open(ReaderSupport.storeDocument(qf, 7));
        // The EPUB viewer's chapter list and the drawer's table of contents both count two, so
        // every chapter reached the table.
        assertEquals(2, ReaderSupport.shown(reader, EpubReaderView.class).ChapterList.size());
        assertEquals(2, ((RecyclerView) reader.get().findViewById(R.id.left_nav_toc_list)).getAdapter().getItemCount());

        // a book of chapters opens its first chapter (a PDF), swiping on shows the next (an image)
        reader = open(ReaderSupport.storeDocument(qf, 5));
        // The first file of book 5 is a two-page PDF; NextFile moves on to the following file,
        // which opens in the image viewer.
        assertEquals(2, ReaderSupport.shown(reader, PDFLayoutView.class).PDFGetDoc().GetPageCount());
        ReaderSupport.fragment(reader).NextFile();
        assertNotNull(ReaderSupport.shown(reader, PhotoView.class));

        // the user's own files
        assertNotNull(ReaderSupport.shown(open(ReaderSupport.ownDocument(qf, "lecture.mp4", "video")), VideoView.class));
        Document html = ReaderSupport.ownDocument(qf, "notes.html", "<html><body><p>Optics notes</p></body></html>");
        assertEquals("file:///" + html.getLocationLocal(),
                shadowOf(ReaderSupport.shown(open(html), WebView.class)).getLastLoadedUrl());
        Document txt = ReaderSupport.ownDocument(qf, "todo.txt", "Revise chapter 2");
        // Plain text also goes to the web view by file URL, the same way as HTML.
        assertEquals("file:///" + txt.getLocationLocal(), shadowOf(ReaderSupport.shown(open(txt), WebView.class)).getLastLoadedUrl());
        Document qdoc = ReaderSupport.ownDocument(qf, "summary.qdoc", "<p>Newton's laws</p>");
        // The editor returns its content HTML-escaped, so the apostrophe that was stored comes
        // back as &#39;.
        assertEquals("<p>Newton&#39;s laws</p>", ReaderSupport.shown(open(qdoc), Summernote.class).getText());
        // An ASCII STL with a single triangular facet is enough to bring up the model view.
        assertNotNull(ReaderSupport.shown(open(ReaderSupport.ownDocument(qf, "prism.stl",
                "solid prism\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 1 0 0\nvertex 0 1 0\nendloop\nendfacet\nendsolid prism\n")),
                ModelSurfaceView.class));

        // office files: converted online or opened in another app; unknown files: another app
        reader = open(ReaderSupport.ownDocument(qf, "timetable.docx", "PK"));
        // The file holds only two characters, so the test rests on the .docx name bringing up the
        // office buttons.
        assertNotNull(button(reader, "Convert online and save"));
        button(reader, "Open using External App").performClick();
        Intent external = started();
        // The other app is asked to view the file through a content URI, not a file path.
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("content", external.getData().getScheme());
        reader = open(ReaderSupport.ownDocument(qf, "data.xyz", "?"));
        // An unknown extension gets only the external-app button; each lookup goes through the
        // text helper, which yields null when the text is absent.
        assertTrue(button(reader, "Open using External App") != null && button(reader, "Convert online and save") == null);

        // a YouTube video shows its picture; play goes to the YouTube app (from the store here)
        reader = open(ReaderSupport.ownDocument(qf, "https://www.youtube.com/watch?v=lens01", null));
        ((RelativeLayout) ReaderSupport.shown(reader, RelativeLayout.class)).getChildAt(1).performClick();
        // Child index 1 of the layout shown for the video is the control that is clicked.
        assertEquals("market://details?id=com.google.android.youtube", started().getDataString());

        // web pages open in the reader; pages of the site open signed in, in the web screen
        String web = "https://en.wikipedia.org/wiki/Optics";
        // A page from another site loads as given, with nothing added to its URL.
        assertEquals(web, shadowOf(ReaderSupport.shown(open(ReaderSupport.ownDocument(qf, web, null)), WebView.class)).getLastLoadedUrl());
        // A page on the app's own site, at the server's website URL, shows an Open button instead
        // of loading in place.
        String page = server.websiteUrl() + "/user/index.php?page=session&topic=newton";
        reader = open(ReaderSupport.ownDocument(qf, page, null));
        button(reader, "Open").performClick();
        Intent site = TestSupport.nextStarted(WebActivity.class);
        // The URL is extended with "&rememberme=" and the signed-in code; "&" is right here
        // because the page URL already carries a query.
        assertEquals(page + "&rememberme=" + qf.getRemembermeCode(), site.getStringExtra("url"));
    }

    @Test
    public void keepsThePlaceTracksReadingAndReordersChapters() throws Exception {
        CalvenoFunction qf = ReaderSupport.signIn();
        // Store document 1 has two pages, which is why the seek bar's maximum becomes 1 (pages 0
        // and 1).
        Document pdf = ReaderSupport.storeDocument(qf, 1);

        // the page seek bar moves to page 2; leaving and coming back reopens page 2
        ActivityController<DocumentReaderActivity> reader = open(pdf);
        SeekBar seek = reader.get().findViewById(R.id.action_page_seeker);
        // The seek bar only gets its range after the PDF has loaded, so the test waits for max 1
        // before seeking.
        TestSupport.await("the page seek bar", () -> seek.getMax() == 1);
        seek.setProgress(1);
        // Setting the progress does not turn the page by itself; the listener acts when tracking
        // stops, so that call is made by hand.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // Pages are zero-based: progress 1 is the second page.
        assertEquals(1, ReaderSupport.shown(reader, PDFLayoutView.class).PDFGetCurrPage());
        // The place is stored as one addon row of type 5 for page 1; it appears some time after
        // the seek, so the reader is closed only once the row exists.
        TestSupport.await("the saved place", () -> DocumentAddon.find(DocumentAddon.class, "addon_type = 5 and source_page_number = 1").size() == 1);
        // Full teardown makes the second open a fresh activity that has to read the place back
        // from storage.
        reader.pause().stop().destroy();
        reader = open(pdf);
        assertEquals(1, ReaderSupport.shown(reader, PDFLayoutView.class).PDFGetCurrPage());
        // The second visit is stopped before the rows are counted.
        reader.pause().stop();

        // the reading time rows of both visits go up with the document's sync
        assertTrue(DocumentTracking.count(DocumentTracking.class) >= 2);
        // Running the services uploads the reading-time rows, and the local table is then expected
        // to be empty.
        ReaderSupport.runServices();
        assertEquals(0, DocumentTracking.count(DocumentTracking.class));
        List<Map<String, Object>> tracked = ReaderSupport.serverState(server, "tracking");
        // At least one uploaded row must name page index 1 and this PDF's server id.
        assertTrue(tracked.stream().anyMatch(row -> ((Number) row.get("page_number")).intValue() == 1
                && ((Number) row.get("document_id")).longValue() == pdf.getDocumentId()));

        // chapters of a book are listed in the left drawer; dragging the first below the second
        // renumbers them
        Document book = ReaderSupport.storeDocument(qf, 5);
        reader = open(book);
        DragListView chapters = reader.get().findViewById(R.id.left_nav_collate_list);
        // The left drawer's collate list shows both chapters of book 5.
        assertEquals(2, chapters.getAdapter().getItemCount());
        // The title comes from the stored order before the drag.
        String first = qf.ListDocumentFilesByDocument(book).get(0).getTitle();
        // DragListView keeps its listener in a private field, so reflection fetches it to report a
        // finished drag from position 0 to 1 without any touch events.
        java.lang.reflect.Field listener = DragListView.class.getDeclaredField("mDragListListener");
        listener.setAccessible(true);
        ((DragListView.DragListListener) listener.get(chapters)).onItemDragEnded(0, 1);
        // The remembered chapter is now second in the stored order, so the drag was written back,
        // not only shown.
        assertEquals(first, qf.ListDocumentFilesByDocument(book).get(1).getTitle());
    }
}
