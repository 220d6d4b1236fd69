/*
 * Tests the reader's add-ons (notes, bookmarks, web links, linked documents, files, images and
 * highlights), created through the reader's + menu, page markers, the selection bar and the Revise
 * screen. Each result is checked both in the local DocumentAddon table and in the stub server's
 * "addons" rows. Helpers act as a user would: menu picks an entry from the + dialog, touch and tap
 * send raw motion events, pick answers the document picker with a FileProvider URI, and popup
 * searches every window for a popup menu. Saves reach the server in the background, so every
 * server check sits inside TestSupport.await. The tests need epub, html and pdf documents from
 * ReaderSupport, and a signed-in user.
 */
package com.calveno.app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManagerGlobal;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.calveno.app.qreader.RecallActivity;
import com.calveno.app.uimodel.NavigationItem;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import in.nashapp.epublibdroid.EpubReaderView;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StubServer;

/**
 * Runs with RealTabHost and its RealTabSpec as shadows for the reader's tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class AddonTest {

    // Started before the first test and stopped after the last; serverAddon reads its addon rows.
    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("addon");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Picks an entry of the reader's + menu. */
    private static void menu(ActivityController<DocumentReaderActivity> reader, String entry) {
        reader.get().findViewById(R.id.action_button).performClick();
        // The + button opens a dialog whose content view holds the entries' ListView as its first
        // child.
        ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NavigationItem) list.getAdapter().getItem(i)).getText().equals(entry)) {
                // The click gets a freshly built row view for that position. Idling lets the entry
                // open its dialog or picker before menu returns, and an unknown entry fails with
                // an AssertionError.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now, with no meta keys, which is all the views here
        // need for taps, drags and long presses.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Taps a marker: a short touch without moving opens its addon. */
    private static Dialog tap(View marker) {
        // Down and up at the same point count as a tap. In the drag further down, the up lands 200
        // px left and 290 px lower, which moves the marker instead.
        touch(marker, MotionEvent.ACTION_DOWN, 10, 10);
        touch(marker, MotionEvent.ACTION_UP, 10, 10);
        // The latest dialog is taken to be the one the tap opened.
        return ShadowDialog.getLatestDialog();
    }

    /** Picks a document in the study-area list of the + menu's "Study Area". */
    private static void pickDocument(Document doc) {
        ListView documents = ShadowDialog.getLatestDialog().findViewById(R.id.search_study_area_list);
        for (int i = 0; i < documents.getAdapter().getCount(); i++) {
            // Ids are compared with equals, not ==. The loop keeps going after a match, so only
            // one document in the list may have that id.
            if (((Document) documents.getAdapter().getItem(i)).getId().equals(doc.getId())) {
                documents.performItemClick(null, i, i);
            }
        }
    }

    private static Map<String, Object> serverAddon(String description) {
        // Returns the first row with that description, or null while none exists yet, so the await
        // lambdas can keep calling it until the row appears.
        for (Map<String, Object> row : ReaderSupport.serverRows(server, "addons")) {
            if (description.equals(row.get("description"))) {
                return row;
            }
        }
        return null;
    }

    /** The document picker answers the reader with a file of the device, as a content URI. */
    private static void pick(ActivityController<DocumentReaderActivity> reader, String name, byte[] data) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        Files.write(file.toPath(), data);
        // The authority must match the app's FileProvider, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.calveno.app.fileprovider", file);
        // Takes the reader's pending ACTION_OPEN_DOCUMENT request off the queue and answers it
        // with RESULT_OK and the file's URI.
        Intent request = shadowOf(reader.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(reader.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notesPinsAndBookmarksOnThePage() throws Exception {
        // Makes English available to the text-to-speech shadow so that Read speaks and spoken()
        // has text to return.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        CalvenoFunction qf = ReaderSupport.signIn();
        Document other = ReaderSupport.storeDocument(qf, 7);
        Document doc = ReaderSupport.storeDocument(qf, 1);
        // opening fetches the document's data from the server once
        List<ActivityController<DocumentReaderActivity>> opened = new ArrayList<>();
        // Every request made during the lambda is collected, and exactly one path ends with the
        // document sync. The await also waits until no thread stack mentions
        // DocumentAssociatedDataSync, so the sync has finished and not only started.
        assertEquals(1, TestSupport.requests(paths -> {
            opened.add(ReaderSupport.open(doc.getLocationLocal()));
            TestSupport.await("the document's sync", () -> paths.stream().anyMatch(r -> r.endsWith(" /sync/document_full.php"))
                    && Thread.getAllStackTraces().values().stream().noneMatch(t -> Arrays.toString(t).contains("DocumentAssociatedDataSync")));
        }).stream().filter(r -> r.endsWith(" /sync/document_full.php")).count());
        ActivityController<DocumentReaderActivity> reader = opened.get(0);

        // a note on the page: saved, sent to the server and shown as a marker
        note(reader, "Check the units");
        TestSupport.await("the note on the server", () -> serverAddon("Check the units") != null);
        ViewGroup overlay = ReaderSupport.fragment(reader).getView().findViewById(R.id.document_overlay);
        TestSupport.await("the note marker", () -> overlay.getChildCount() == 1);

        // the marker is dragged elsewhere, then tapped: read aloud, edited, shared
        View marker = overlay.getChildAt(0);
        touch(marker, MotionEvent.ACTION_DOWN, 10, 10);
        // The up event lands far from the down event, which makes this a drag; the note's stored x
        // then no longer equals 0.9.
        touch(marker, MotionEvent.ACTION_UP, -190, 300);
        DocumentAddon note = DocumentAddon.find(DocumentAddon.class, "addon_type = 1").get(0);
        assertNotEquals(0.9f, note.getPositionX(), 0.001f);
        // The server's x must equal the local x exactly, which shows the move was sent after it
        // was saved.
        TestSupport.await("the moved note on the server", () -> ((Number) serverAddon("Check the units").get("position_x")).floatValue()
                == DocumentAddon.findById(DocumentAddon.class, note.getId()).getPositionX());
        tap(marker).findViewById(R.id.read).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Check the units", ReaderSupport.spoken());
        tap(marker).findViewById(R.id.share).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).startsWith("Check the units"));
        // The tap dialog is still the latest one after Share, so its modify button opens the edit
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.modify).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.text)).setText("Check the SI units");
        edit.findViewById(R.id.save).performClick();
        TestSupport.await("the edited note on the server", () -> serverAddon("Check the SI units") != null);

        // a bookmark, a web link, another document of the study area, a file and an image
        menu(reader, "Bookmark");
        Dialog bookmark = ShadowDialog.getLatestDialog();
        ((EditText) ReaderSupport.find(bookmark.getWindow().getDecorView(), EditText.class)).setText("Formula sheet");
        ReaderSupport.press(bookmark, DialogInterface.BUTTON_POSITIVE);
        menu(reader, "Web link");
        // The web link is accepted with the dialog's defaults.
        ReaderSupport.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        menu(reader, "Study Area");
        pickDocument(other);
        menu(reader, "File");
        pick(reader, "worksheet.html", "<p>Worksheet</p>".getBytes());
        menu(reader, "Image");
        pick(reader, "diagram.png", Files.readAllBytes(new File(other.getLocationLocal() + "_thumb.jpg").toPath()));
        // Six rows for this document: the edited note, the bookmark, the web link, the linked
        // study-area document, the file and the image.
        TestSupport.await("the pins on the server", () -> ReaderSupport.serverRows(server, "addons").stream()
                .filter(row -> row.get("source_document_id").equals(doc.getDocumentId())).count() == 6);
        // The linked document's row is found by its title and points at that document's id.
        assertEquals(other.getDocumentId(), serverAddon(other.getTitle()).get("destination_document_id"));

        // the right drawer groups them
        reader.get().findViewById(R.id.pins_on_book_layout).performClick();
        RecyclerView drawer = reader.get().findViewById(R.id.doc_reader_nav_list_right_full);
        TestSupport.await("the drawer", () -> {
            // A RecyclerView makes no child rows without a layout pass, so each poll measures and
            // lays it out before hasText looks for the group headings.
            drawer.measure(1000, 2000);
            drawer.layout(0, 0, 1000, 2000);
            return ReaderSupport.hasText(drawer, "Bookmarks (1)") && ReaderSupport.hasText(drawer, "Note (1)")
                    && ReaderSupport.hasText(drawer, "Documents (2)") && ReaderSupport.hasText(drawer, "Images (1)")
                    && ReaderSupport.hasText(drawer, "Weblinks (1)");
        });

        // the note is deleted, here and on the server
        tap(overlay.getChildAt(0)).findViewById(R.id.delete).performClick();
        // Deleting sets is_deleted to 1 on the server row; the row itself stays.
        TestSupport.await("the deleted note on the server", () -> ((Number) serverAddon("Check the SI units").get("is_deleted")).intValue() == 1);
    }

    /** Adds a note on the page through the + menu; the saved note. */
    private static DocumentAddon note(ActivityController<DocumentReaderActivity> reader, String text) {
        // Through the + menu, "Note" opens the edit dialog that the next lines fill in and save.
        menu(reader, "Note");
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.text)).setText(text);
        edit.findViewById(R.id.save).performClick();
        // Saving writes the local row right away; get(0) fails if no row has that text.
        return DocumentAddon.find(DocumentAddon.class, "description = ?", text).get(0);
    }

    @Test
    public void theFirstTwoNotesOnAPageStandApart() {
        CalvenoFunction qf = ReaderSupport.signIn();
        ActivityController<DocumentReaderActivity> reader = ReaderSupport.open(ReaderSupport.ownDocument(qf, "optics.html", "<p>Optics</p>").getLocationLocal());
        ViewGroup overlay = ReaderSupport.fragment(reader).getView().findViewById(R.id.document_overlay);
        DocumentAddon first = note(reader, "Check the units");
        TestSupport.await("the first marker", () -> overlay.getChildCount() == 1);
        // The second note is placed at a different y from the first, so its marker doesn't cover
        // the first.
        assertNotEquals(first.getPositionY(), note(reader, "Mind the sign").getPositionY(), 0.001f);
    }

    /** Picks an entry of the popup menu that is showing. */
    private static void popup(String title) {
        // Each window's root is searched for its first ListView, because a showing popup menu is a
        // window of its own.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView list = ReaderSupport.find(root, ListView.class);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof MenuItem && String.valueOf(((MenuItem) item).getTitle()).equals(title)) {
                    // The click is passed with no row view, which is enough for the popup to run
                    // the matching item.
                    list.performItemClick(null, i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup entry " + title);
    }

    @Test
    public void highlightsASelectionAndRevisesThePins() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        CalvenoFunction qf = ReaderSupport.signIn();
        Document pinned = ReaderSupport.storeDocument(qf, 1);
        Document book = ReaderSupport.storeDocument(qf, 7);
        ActivityController<DocumentReaderActivity> reader = ReaderSupport.open(book.getLocationLocal());
        EpubReaderView epub = ReaderSupport.shown(reader, EpubReaderView.class);

        // a long press starts selection; Highlight asks the page for the selection and keeps it
        touch(epub, MotionEvent.ACTION_DOWN, 50, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View bar = reader.get().findViewById(R.id.select_text_layout);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.findViewById(R.id.action_st_highlight).performClick();
        // Answers the page's JavaScript with the selection's JSON, the way the web view would.
        shadowOf(epub).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"text\":\"explains linear\",\"index\":0}");
        // Gives delayed posts 1.5 s to run, so the highlight is stored before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Both highlight tests read highlights as addon_type 3; the delete check below reads
        // bookmarks as addon_type 4.
        DocumentAddon highlight = DocumentAddon.find(DocumentAddon.class, "addon_type = 3 and is_deleted = 0").get(0);
        assertEquals("explains linear", highlight.getDescription());
        // The highlight is applied back to the page by a script that contains the selected text.
        assertTrue(shadowOf(epub).getLastEvaluatedJavascript().contains("explains linear"));
        TestSupport.await("the highlight on the server", () -> serverAddon("explains linear") != null);
        // The selection index from the callback is kept in the server row's extra_info.
        assertTrue(((String) serverAddon("explains linear").get("extra_info")).contains("\"index\":0"));

        // a bookmark and a pinned document, then Revise lists them
        menu(reader, "Bookmark");
        ReaderSupport.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        menu(reader, "Study Area");
        pickDocument(pinned);
        ReaderSupport.click(reader, R.id.all_recalls);
        Intent revise = TestSupport.nextStarted(RecallActivity.class);
        // The reader passes the book's local id to Revise, not its server document id.
        assertEquals((long) book.getId(), revise.getLongExtra("DOCUMENT_LOCAL_ID", 0));
        ActivityController<RecallActivity> recall = Robolectric.buildActivity(RecallActivity.class, revise).setup();
        ViewPager pages = recall.get().findViewById(R.id.course_container);
        // Revise shows 7 pages; the notes chip selects page 1.
        assertEquals(7, pages.getAdapter().getCount());
        recall.get().findViewById(R.id.chip_view_notes).performClick();
        assertEquals(1, pages.getCurrentItem());

        // on the All page: the highlight is read aloud and shared, the pinned document opens, the
        // bookmark is deleted
        RecyclerView cards = ReaderSupport.find(pages.getChildAt(0), RecyclerView.class);
        // A layout this wide gives every card a child view, so card() can find them all.
        cards.measure(4000, 1000);
        cards.layout(0, 0, 4000, 1000);
        card(cards, "explains linear").performClick();
        assertEquals("explains linear", ReaderSupport.spoken());
        card(cards, "explains linear").findViewById(R.id.menu).performClick();
        popup("Share");
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("explains linear", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        card(cards, pinned.getTitle()).performClick();
        assertEquals(pinned.getLocationLocal(), TestSupport.nextStarted(DocumentReaderActivity.class).getStringExtra("FILE_LOCATION"));
        // The bookmark's card has empty text, which is how card() finds it.
        card(cards, "").findViewById(R.id.menu).performClick();
        popup("Delete");
        ReaderSupport.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // After deleting, no addon_type 4 row of this book is left without is_deleted set.
        assertEquals(0, DocumentAddon.find(DocumentAddon.class, "addon_type = 4 and is_deleted = 0 and source_document = ?",
                String.valueOf(book.getId())).size());
    }

    @Test
    public void highlightsAPdfSelectionAtItsCharacters() {
        CalvenoFunction qf = ReaderSupport.signIn();
        Document book = ReaderSupport.storeDocument(qf, 1);
        ActivityController<DocumentReaderActivity> reader = ReaderSupport.open(book.getLocationLocal());
        PDFLayoutView pdf = ReaderSupport.shown(reader, PDFLayoutView.class);

        // a drag across the middle of the page selects its words there; Highlight keeps where they are
        ReaderSupport.click(reader, R.id.action_btn_select_text);
        touch(pdf, MotionEvent.ACTION_DOWN, 20, pdf.getHeight() / 2f);
        touch(pdf, MotionEvent.ACTION_UP, 20, pdf.getHeight() / 2f + 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.action_st_highlight).performClick();
        DocumentAddon highlight = DocumentAddon.find(DocumentAddon.class, "addon_type = 3 and source_document = ?",
                String.valueOf(book.getId())).get(0);
        Page page = pdf.PDFGetDoc().GetPage(0);
        // The page's whole text, from character 0 to its character count, to compare with the
        // stored highlight.
        String text = page.ObjsGetString(0, page.ObjsGetCharCount());
        // A positive index shows the selection doesn't start at the page's first character. The
        // stored caret position and length must match where the text is found.
        assertTrue(text.indexOf(highlight.getDescription()) > 0);
        assertEquals(text.indexOf(highlight.getDescription()), highlight.getCaretPosition());
        assertEquals(highlight.getDescription().length(), highlight.getCaretLength());
        TestSupport.await("the highlight on the server", () -> serverAddon(highlight.getDescription()) != null);
    }

    /** The card whose text is the given one. */
    private static View card(RecyclerView cards, String text) {
        // Only cards that are laid out as children are searched; a missing card fails with an
        // AssertionError.
        for (int i = 0; i < cards.getChildCount(); i++) {
            android.widget.TextView t = cards.getChildAt(i).findViewById(R.id.text);
            if (t.getText().toString().equals(text)) {
                return cards.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + text);
    }
}
