/*
 * Exercises the reader's tools under Robolectric with one StubServer for the class: read aloud,
 * speed reading, search, dark mode, sharing, word lookup, the AI toolkit across activity
 * recreation, end-mark removal and saving a web page offline as a PDF. Most tests sign in, open a
 * document by local path, then click views and menu items. After each action they take the newest
 * dialog from ShadowDialog, so each step depends on the dialog opened by the step before. PAGE_1
 * is the text expected from the first page of store document 1.
 */
package com.calveno.app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.model.Document;
import com.calveno.app.qreader.AIDialog;
import com.calveno.app.qreader.AIKeyPointFragment;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.radaee.pdf.Global;
import com.radaee.reader.PDFLayoutView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class ToolsTest {

    // Created in start and shut down only in stop, so every test here uses the same instance.
    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("tools");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    // Both read aloud and the speed reader draw on this text; the speed reader's first word "
    // Physics" and last word "1." come from its two ends.
    private static final String PAGE_1 = "Physics Fundamentals - part 1: Physics Fundamentals Page 1 of 2 Subject: Physics by A. Sharma"
            + " Study notes on physics fundamentals, section 1.";

    private static Intent shared() {
        // Sharing goes through a chooser, so the send intent is the chooser's EXTRA_INTENT; the
        // recorded start request is consumed.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void readsAloudSpeedReadsSearchesSharesAndAsksQGenie() {
        // Registers English as available in the speech shadow so the reader can speak in that
        // locale.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        CalvenoFunction qf = ReaderSupport.signIn();
        Document doc = ReaderSupport.storeDocument(qf, 1);
        ActivityController<DocumentReaderActivity> reader = ReaderSupport.open(doc.getLocationLocal());
        DocumentReaderActivity activity = reader.get();
        PDFLayoutView pdf = ReaderSupport.shown(reader, PDFLayoutView.class);

        // read aloud: the page's text goes to the speech engine
        ReaderSupport.click(reader, R.id.action_btn_read_aloud);
        // Read aloud passes the whole current page, exactly as in PAGE_1.
        assertEquals(PAGE_1, ReaderSupport.spoken());

        // speed reading: one word at a time at the chosen pace, in the chosen mode
        activity.findViewById(R.id.action_btn_speed_read).performClick();
        Dialog speed = ShadowDialog.getLatestDialog();
        TextView word = speed.findViewById(R.id.speed_read_text);
        // The word view shows each word with leading padding, here a single space.
        assertEquals(" Physics", word.getText().toString());
        ((SeekBar) speed.findViewById(R.id.speed_read_wpm)).setProgress(900);
        speed.findViewById(R.id.speed_read_mode).performClick();
        CommonFunctions cf = new CommonFunctions(activity);
        // Progress 900 on the seek bar is saved as a pace of 1000, so the stored value is not the
        // raw progress; one tap on the mode control saves mode 2.
        assertEquals(1000, cf.getFromSharedPreferencesInt("SpeedReaderReadSpeed", 0));
        assertEquals(2, cf.getFromSharedPreferencesInt("SpeedReaderMode", 0));
        speed.findViewById(R.id.speed_read_toggle).performClick();
        // Playback advances on its own timer, so the test polls until the last word "1." shows,
        // padded with three spaces.
        TestSupport.await("the last word", () -> word.getText().toString().equals("   1."));
        speed.dismiss();

        // search in the document turns to the page that holds the words
        shadowOf(activity).clickMenuItem(R.id.action_search);
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.search_text)).setText("section 2");
        search.findViewById(R.id.search_in_document).performClick();
        // "section 2" is not on the first page, whose text ends with "section 1.", so the search
        // turns to index 1, the second page.
        assertEquals(1, pdf.PDFGetCurrPage());
        // A successful search shows the word bar, and its close button hides it with GONE, not
        // INVISIBLE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_word_view).getVisibility());
        activity.findViewById(R.id.search_close).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.search_word_view).getVisibility());

        // dark mode
        activity.findViewById(R.id.action_btn_theme).performClick();
        // The theme button flips the static Global.dark_mode flag, and a second tap sets it back.
        assertTrue(Global.dark_mode);
        activity.findViewById(R.id.action_btn_theme).performClick();
        assertFalse(Global.dark_mode);

        // a store book is shared as its store link
        activity.findViewById(R.id.share_btn).performClick();
        // A store book is shared as a redirect link built from product type 2 and id 1, the
        // document opened here, followed by a space and further text.
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "https://pagewise.example/store/redirect.php?product_type=2&product_id=1 "));

        // select a word, ask Q-Genie: the answer page of the site shows in a dialog
        pdf.PDFGotoPage(0);
        activity.findViewById(R.id.action_btn_select_text).performClick();
        // A down at (20, 0) and an up at (20, 1) make a one-pixel drag at the top left that
        // selects "Physics", the word the answer quotes.
        pdf.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 20, 0, 0));
        pdf.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, 1, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.q_genie).performClick();
        // The answer arrives later, so the test waits until the newest dialog holds the web view.
        TestSupport.await("the Q-Genie answer", () -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_webview) != null);
        WebView answer = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_webview);
        // The answer is loaded as data with a base URL, and that data quotes the selected word in
        // italics.
        assertTrue(shadowOf(answer).getLastLoadDataWithBaseURL().data.contains("You asked about: <i>Physics</i>"));
    }

    /** The AI toolkit's pages keep their data when the system recreates the reader with the dialog open. */
    @Test
    public void aiToolkitKeepsItsPagesWhenTheReaderIsRecreated() throws Exception {
        CalvenoFunction qf = ReaderSupport.signIn();
        ActivityController<DocumentReaderActivity> reader = ReaderSupport.open(ReaderSupport.storeDocument(qf, 1).getLocationLocal());
        // the AI service's reply, shown as the reader shows it
        AIDialog ai = new AIDialog();
        // The toolkit dialog is built by hand with a fixed reply and needs the reader's fragment
        // before it is shown.
        ai.setFragment(reader.get().fragment);
        ai.setData(new JSONObject("{\"important_sentences\":[\"Study notes on physics fundamentals\"],"
                + "\"questions\":[],\"keyphrases\":[{\"term\":\"optics\"}]}"));
        // Shown on the back stack under the tag "AI Toolkit", which is how it is found again after
        // recreation.
        ai.show(reader.get().getSupportFragmentManager().beginTransaction().addToBackStack(null), "AI Toolkit");
        // Idling the main looper runs the pending transaction, so the dialog's view exists before
        // the pager is used.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) ai.getView().findViewById(R.id.aiViewPager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate replaces the activity, and the dialog fragment is restored from saved state
        // rather than built anew.
        reader.recreate();
        // The reader fragment is ready later than the activity, so the test waits for its view.
        TestSupport.await("the reader fragment", () -> reader.get().fragment != null && reader.get().fragment.getView() != null);

        AIDialog shown = (AIDialog) reader.get().getSupportFragmentManager().findFragmentByTag("AI Toolkit");
        ViewPager pages = shown.getView().findViewById(R.id.aiViewPager);
        // The restored pager still has three pages, and page 2 still shows the key phrase "optics"
        // from the reply.
        assertEquals(3, pages.getAdapter().getCount());
        pages.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ReaderSupport.hasText(pages, "optics"));
        pages.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the key-point page from the dialog's child fragments; its first button closes the
        // whole dialog, as the last check shows.
        View keyPoints = shown.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AIKeyPointFragment).findFirst().get().getView();
        ReaderSupport.find(keyPoints, android.widget.Button.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Passes when the dialog is gone or no longer showing.
        assertFalse(shown.getDialog() != null && shown.getDialog().isShowing());
    }

    /** A decrypted store page loses its end marks, and keeps its lines (a script's // comment ends at its line). */
    @Test
    public void decryptedPageKeepsItsLinesWithoutEndMarks() throws Exception {
        File page = File.createTempFile("page", ".html");
        // The file ends in ___EOT___, and a script line comment sits before a newline.
        Files.writeString(page.toPath(), "<script>// note\nshow();</script>\n<pre>a\nb</pre>___EOT___");
        // remove_eot rewrites the file in place.
        new CommonFunctions(RuntimeEnvironment.getApplication()).remove_eot(page.getPath());
        // The end mark is gone and the file ends in a newline; the newline after "// note" stays,
        // so show(); is not swallowed by the comment.
        assertEquals("<script>// note\nshow();</script>\n<pre>a\nb</pre>\n", Files.readString(page.toPath()));
    }

    @Test
    public void ownFilesAndWebPagesAreSharedAsThemselves() {
        CalvenoFunction qf = ReaderSupport.signIn();
        Document html = ReaderSupport.ownDocument(qf, "notes.html", "<p>Optics notes</p>");
        ActivityController<DocumentReaderActivity> reader = ReaderSupport.open(html.getLocationLocal());
        ReaderSupport.click(reader, R.id.share_btn);
        Intent file = shared();
        assertEquals(Intent.ACTION_SEND, file.getAction());
        // An own file is sent as a stream through a content URI, never as a path.
        assertEquals("content", file.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getScheme());
        // The text names the file without its extension.
        assertEquals("notes is shared using Pagewise", file.getStringExtra(Intent.EXTRA_TEXT));

        String web = "https://en.wikipedia.org/wiki/Lens";
        reader = ReaderSupport.open(ReaderSupport.ownDocument(qf, web, null).getLocationLocal());
        ReaderSupport.click(reader, R.id.share_btn);
        // A web page is shared as text only: the URL, a blank line, then a note.
        assertEquals(web + "\n\nThis url is shared using Pagewise", shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void webPageMadeOfflineBecomesAPdfOfItsText() throws Exception {
        CalvenoFunction qf = ReaderSupport.signIn();
        // a page served from another address than the app's own site, which opens in the web screen
        Document page = ReaderSupport.ownDocument(qf, "http://127.0.0.1:" + server.httpPort() + "/user/index.php?page=optics", null);
        ActivityController<DocumentReaderActivity> reader = ReaderSupport.open(page.getLocationLocal());
        ReaderSupport.click(reader, R.id.action_btn_browser_offline);
        // Accepting the confirm dialog starts the conversion.
        ReaderSupport.press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        // The same local row is updated in place: its extension turns to pdf once the copy is
        // ready.
        TestSupport.await("the offline copy", () -> "pdf".equals(qf.getDocumentByLocalId(page.getId()).getExtension()));
        String pdf = new String(Files.readAllBytes(new java.io.File(qf.getDocumentByLocalId(page.getId()).getLocationLocal()).toPath()));
        // the service fetches the page as anyone would: the portal's sign-in page
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("(Calveno portal) Tj") && pdf.contains("(User not Signed in. Please sign in again in the app.) Tj"));
    }
}
