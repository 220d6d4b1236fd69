/*
 * Drives the app's content intake under Robolectric: files picked through the add button's
 * document picker, the add button's other rows, and shares or view intents sent from other apps.
 * Each item is followed to the detail form or reader and checked against the local database, the
 * files on disk and the test server. shared turns a name and bytes into a content Uri served by a
 * freshly registered FileProvider, so GetSharedContent and OpenContent read it as a picked file.
 * detail runs GetSharedContent on a share and returns the intent it starts for
 * ContentDetailActivity; the tests build that form, edit it and leave it, then read back the saved
 * document by title.
 */
package com.calveno.app.studyarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.calveno.app.R;
import com.calveno.app.WebActivity;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.calveno.app.qstudyarea.ContentDetailActivity;
import com.calveno.app.qstudyarea.GetSharedContent;
import com.calveno.app.qstudyarea.HomeActivity;
import com.calveno.app.qstudyarea.OpenContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Adding content from the add button and from other apps' shares and views, and managing it. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest extends Study {

    /** A file on the device, as a document picker or another app hands it over. */
    static Uri shared(String name, String text) throws Exception {
        // Uses the platform default charset, which is also what text() decodes with, so ASCII test
        // strings compare equal after the round trip.
        return shared(name, text.getBytes());
    }

    /**
     * Writes the bytes to a file of this name in the app's cache folder, replacing any earlier
     * file of that name, and returns the provider's content Uri for it.
     */
    static Uri shared(String name, byte[] data) throws Exception {
        // FileProvider keeps the first sandbox's roots: a provider over this test's folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection has to open it before get(null) can read
        // the map.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The authority set here is also the one getUriForFile is called with below; the two must
        // match or no Uri is produced.
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.calveno.app.fileprovider";
        // FileProvider refuses to attach unless grantUriPermissions is true, so this flag is
        // required, not optional.
        info.grantUriPermissions = true;
        // create(info) attaches the info and registers the provider under its authority, so
        // resolver calls on its Uris reach this instance.
        Robolectric.buildContentProvider(FileProvider.class).create(info);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), data);
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured roots, which is why the cache file and the fresh provider go together.
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), info.authority, f);
        // the provider's file descriptors can't be closed on this JDK: the same bytes as a stream
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(data));
        // The Uri ends in the file name, and the form titles asserted later follow that name.
        return uri;
    }

    /** Taps a row of the add button's list (0 Store, 1 File, 2 Image, 3 Web Link, 4 Editor, 5 Collate). */
    static void add(HomeActivity home, int row) {
        // Idles after the tap so the chooser list is on screen before the row is clicked.
        home.findViewById(R.id.add_content).performClick();
        idle();
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, row, row);
        // Idles again so the click's effect, a dialog or a started activity, has happened before
        // the caller looks for it.
        idle();
    }

    /** GetSharedContent hands over to the detail screen from its worker thread. */
    static Intent detail(Intent share) {
        // setup() runs create, start and resume; the detail intent comes later from a worker
        // thread, so it is waited for rather than read at once.
        Robolectric.buildActivity(GetSharedContent.class, share).setup();
        return started(ContentDetailActivity.class);
    }

    static Document titled(CalvenoFunction qf, String title) {
        // Returns the first document in list order with this exact title, or null when none
        // matches.
        return qf.ListDocumentsFull().stream().filter(d -> title.equals(d.getTitle())).findFirst().orElse(null);
    }

    static String text(String path) throws Exception {
        // Throws when the path does not exist, so a missing local file fails the test here.
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void pickedFileIsNamedFiledTaggedAndListed() throws Exception {
        // The demo account with its first syncs done, so documents and the server are in a known
        // state.
        CalvenoFunction qf = signIn();
        // The controller is kept so the screen can be paused before the form and resumed after it.
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = screen.get();
        add(home, 1);
        // Row 1 (File) starts the system document picker for a result; its intent is fed the
        // shared Uri as the picked file.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(shared("lens_formulas.html", "<p>1/f</p>")));
        Intent share = next(GetSharedContent.class);
        // Pausing and later resuming the home screen is what makes it show the saved document at
        // the end.
        screen.pause();

        ActivityController<ContentDetailActivity> form = Robolectric.buildActivity(ContentDetailActivity.class, detail(share)).setup();
        ContentDetailActivity detail = form.get();
        EditText name = detail.findViewById(R.id.file_name);
        // The suggested title comes from the file name: "lens_formulas.html" becomes "lens
        // formulas", with the extension dropped and the underscore turned into a space.
        assertEquals("lens formulas", name.getText().toString());
        name.setText("Lens formulas");
        Spinner subjects = detail.findViewById(R.id.sections_spinner);
        // Finds Physics by its label, because its index depends on the subjects the account has.
        for (int i = 0; i < subjects.getCount(); i++) {
            if ("Physics".equals(subjects.getItemAtPosition(i))) {
                subjects.setSelection(i);
            }
        }
        ((Spinner) detail.findViewById(R.id.booktype_spinner)).setSelection(2);
        // "optics" is entered twice; the second entry adds no chip, so three entries give two
        // chips.
        for (String tag : new String[] {"optics", "exam", "optics"}) {
            ((EditText) detail.findViewById(R.id.tags)).setText(tag);
            detail.findViewById(R.id.add_tag_btn).performClick();
        }
        ViewGroup tags = detail.findViewById(R.id.tag_flowview);
        assertEquals(2, tags.getChildCount());
        // Removes the second chip, "exam", so only "optics" remains saved.
        tags.getChildAt(1).findViewById(R.id.tag_remove).performClick();
        idle();
        // Leaving the form saves the document.
        leave(form);

        Document saved = titled(qf, "Lens formulas");
        assertEquals("Physics", saved.getSubject().getSubjectName());
        // Type 2 is the index chosen in the type spinner above.
        assertEquals(2, saved.getDocumentType());
        assertEquals(List.of("optics"), qf.getTagArray(saved));
        assertEquals("<p>1/f</p>", text(saved.getLocationLocal()));
        // The upload is finished once the document has a remote location and its tag has a server
        // id above 0.
        await("the document, its file and tag on the server", () -> {
            Document d = qf.getDocumentByLocalId(saved.getId());
            return !d.getLocationRemote().isEmpty() && qf.getTags(d).get(0).getDocumentTagId() > 0;
        });
        // The server id is read again because it is only set once the upload has finished.
        long id = qf.getDocumentByLocalId(saved.getId()).getDocumentId();
        assertEquals("Lens formulas", serverRecord(qf, "document", id).getString("title"));
        // Resumed so the Notes tab (2) reloads and lists the saved document.
        screen.resume();
        idle();
        assertTrue(HomeTest.tab(home, 2).contains("Lens formulas"));
    }

    @Test
    public void officeFileAddedIsConvertedOnlineIntoAPdf() throws Exception {
        CalvenoFunction qf = signIn();
        // A minimal Word file: one zip entry holding two paragraphs, the first split across two
        // runs.
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(docx)) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(("<w:document><w:body><w:p><w:r><w:t>Light bends</w:t></w:r><w:r><w:t> at a boundary</w:t></w:r></w:p>"
                    + "<w:p><w:r><w:t>Snell&apos;s law gives the angle</w:t></w:r></w:p></w:body></w:document>").getBytes());
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        add(home, 1);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(shared("refraction.docx", docx.toByteArray())));
        ActivityController<ContentDetailActivity> form = Robolectric.buildActivity(ContentDetailActivity.class,
                detail(next(GetSharedContent.class))).setup();
        // Accepts the dialog the form shows for this file; the progress dialog that follows is
        // held until the conversion ends.
        press(android.app.AlertDialog.BUTTON_POSITIVE);
        android.app.Dialog progress = dialog();
        await("the converted file", () -> !progress.isShowing());
        leave(form);

        // Titled from the file name without its extension.
        Document saved = titled(qf, "refraction");
        assertEquals("pdf", saved.getExtension());
        String pdf = text(saved.getLocationLocal());
        // The PDF must start with its header and contain each paragraph as one text operator: the
        // two runs are joined and "&apos;" is decoded to an apostrophe.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("(Light bends at a boundary) Tj") && pdf.contains("(Snell's law gives the angle) Tj"));
    }

    @Test
    public void webLinkEditorNoteAndCollateFromTheAddButton() throws Exception {
        CalvenoFunction qf = signIn();
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        // A page on the test server, so the link can be fetched.
        String link = server.websiteUrl() + "/user/index.php?page=optics";
        // The same link is added twice; only the second attempt gets the duplicate notice.
        for (int i = 0; i < 2; i++) {
            add(screen.get(), 3);
            ((EditText) dialog().findViewById(R.id.address)).setText(link);
            dialog().findViewById(R.id.action_browser).performClick();
            press(android.app.AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals("This link is already added", ShadowToast.getTextOfLatestToast());
        // the first one made the screen anew, with the link listed
        HomeActivity home = screen.get();
        assertTrue(HomeTest.tab(home, 2).contains(link));
        // The link is both the local and the remote location of the saved web document.
        Document page = qf.getDocumentbyLocation(link, link);
        assertEquals("http", page.getExtension());
        await("the link on the server", () -> qf.getDocumentByLocalId(page.getId()).getDocumentId() > 0);

        // Clears earlier starts, so next() finds only the reader opened by the Editor and Collate
        // rows.
        clearStarted();
        // Row 4 (Editor) asks for a title, creates an empty note file and opens it in the reader.
        add(home, 4);
        answer("Revision plan");
        Document note = titled(qf, "Revision plan");
        assertEquals("qdoc", note.getExtension());
        assertTrue(new File(note.getLocationLocal()).isFile());
        assertEquals(note.getLocationLocal(), next(DocumentReaderActivity.class).getStringExtra("FILE_LOCATION"));
        // Row 5 (Collate) makes a folder document; the reader opens on userfiles/<local id>/ under
        // the download path.
        add(home, 5);
        answer("Unit 1");
        Document collate = titled(qf, "Unit 1");
        assertEquals("dir", collate.getExtension());
        assertEquals(qf.get_download_path() + "userfiles/" + collate.getId() + "/",
                next(DocumentReaderActivity.class).getStringExtra("FILE_LOCATION"));
    }

    @Test
    public void filesSharedTogetherAreCollatedIntoOneDocument() throws Exception {
        CalvenoFunction qf = signIn();
        // Two files shared at once, in this order; the order decides which chapter is which.
        ArrayList<Uri> files = new ArrayList<>(List.of(shared("mirrors.html", "<p>Mirrors</p>"), shared("prisms.html", "<p>Prisms</p>")));
        Intent open = detail(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/html").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
        ActivityController<ContentDetailActivity> form = Robolectric.buildActivity(ContentDetailActivity.class, open).setup();
        EditText name = form.get().findViewById(R.id.file_name);
        // With several files, the form shows this placeholder instead of a name.
        assertEquals("Multiple Files Selected", name.getText().toString());
        ((CheckBox) form.get().findViewById(R.id.collate_document)).setChecked(true);
        name.setText("Optics set");
        // sent to the background and back before leaving: still one document
        form.pause().stop();
        form.restart().start().resume();
        leave(form);

        // Exactly one document: the restart cycle must not save the set a second time.
        assertEquals(1, qf.ListDocumentsFull().stream().filter(d -> "Optics set".equals(d.getTitle())).count());
        Document set = titled(qf, "Optics set");
        assertEquals("dir", set.getExtension());
        List<DocumentFile> parts = qf.ListDocumentFilesByDocument(set);
        // Chapters keep the shared order, so index 1 holds the second file, prisms.
        assertEquals("<p>Prisms</p>", text(parts.get(1).getFileLocationLocal()));
        // Every chapter needs a server id above 0 and a remote location before the set counts as
        // uploaded.
        await("the chapters on the server", () -> qf.ListDocumentFilesByDocument(set).stream()
                .allMatch(f -> f.getDocumentFileId() > 0 && !f.getFileLocationRemote().isEmpty()));

        // several files from the study area, the first already a document: each of the others gets its own
        Document mirrors = document(qf, "Mirrors", "html", 2, "Physics", "mirrors.html", "<p>Mirrors</p>");
        // A plain file in tempfiles, not yet a document.
        File lenses = new File(qf.get_download_path() + "tempfiles/lenses.html");
        Files.write(lenses.toPath(), "<p>Lenses</p>".getBytes());
        // An in-app share lists local paths in "filenames", one per line.
        leave(Robolectric.buildActivity(ContentDetailActivity.class, detail(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("InAppShare").putExtra("filenames", mirrors.getLocationLocal() + "\n" + lenses.getPath()))).setup());
        // The file that was not yet a document becomes its own document, titled from its file
        // name.
        assertEquals("<p>Lenses</p>", text(titled(qf, "lenses").getLocationLocal()));
        // The file that was already a document keeps its record; its title becomes "Mirrors 1".
        assertEquals("Mirrors 1", qf.getDocumentByLocalId(mirrors.getId()).getTitle());

        // a file named as a zip that is none is added as the file it is
        leave(Robolectric.buildActivity(ContentDetailActivity.class, detail(new Intent(Intent.ACTION_SEND)
                .setType("application/zip").putExtra(Intent.EXTRA_STREAM, shared("formulas.zip", "not a zip")))).setup());
        // The bytes are stored as given, and the title is still taken from the name without
        // ".zip".
        assertEquals("not a zip", text(titled(qf, "formulas").getLocationLocal()));
    }

    @Test
    public void sharedTextAndLinksAndViewedFilesAndPages() throws Exception {
        CalvenoFunction qf = signIn();
        // A single shared stream is copied to a local file whose path the detail intent carries in
        // "filenames".
        Intent one = detail(new Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_STREAM, shared("optics.html", "<p>O</p>")));
        assertEquals("<p>O</p>", text(one.getStringExtra("filenames")));
        // Plain text with no text extra: the app shows a notice and closes.
        Activity nothing = Robolectric.buildActivity(GetSharedContent.class, new Intent(Intent.ACTION_SEND).setType("text/plain")).setup().get();
        await("the notice", () -> "Nothing is shared to be added".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(nothing.isFinishing());
        // An image share with no stream closes too, without a notice being checked.
        Activity noFile = Robolectric.buildActivity(GetSharedContent.class, new Intent(Intent.ACTION_SEND).setType("image/png")).setup().get();
        await("the empty share closed", noFile::isFinishing);
        // Shared plain text is written into a new local file, found through its path.
        Intent note = detail(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Snell's law"));
        assertEquals("Snell's law", text(qf.getDocumentbyLocation(note.getStringExtra("filenames"), null).getLocationLocal()));
        String page = server.websiteUrl() + "/user/index.php?page=snell";
        // Shared text that is a web address is treated as a link; the form fills the name once it
        // has the page's title.
        Intent link = detail(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, page));
        ActivityController<ContentDetailActivity> form = Robolectric.buildActivity(ContentDetailActivity.class, link).setup();
        await("the page title", () -> !((EditText) form.get().findViewById(R.id.file_name)).getText().toString().isEmpty());
        leave(form);
        assertEquals("http", qf.getDocumentbyLocation(page, null).getExtension());

        // A viewed content Uri is copied into tempfiles and the reader opens the copy.
        Robolectric.buildActivity(OpenContent.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(shared("dispersion.html", "<p>Dispersion</p>"), "text/html")).setup();
        String copy = started(DocumentReaderActivity.class).getStringExtra("FILE_LOCATION");
        assertTrue(copy.endsWith("tempfiles/dispersion.html") && text(copy).equals("<p>Dispersion</p>"));
        // A file Uri is opened where it lies, with no copy made.
        File local = new File(qf.get_download_path() + "userfiles/prism.html");
        Files.write(local.toPath(), "<p>Prism</p>".getBytes());
        Robolectric.buildActivity(OpenContent.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(local))).setup();
        assertEquals(local.getPath(), started(DocumentReaderActivity.class).getStringExtra("FILE_LOCATION"));
        // A web page opens in WebActivity with a rememberme parameter appended to the address.
        Robolectric.buildActivity(OpenContent.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup();
        assertTrue(started(WebActivity.class).getStringExtra("url").startsWith(page + "&rememberme="));
        // a store page link, opened from another app, becomes the app's own product link
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://studyapp.example/store/redirect.php?product_type=2&product_id=4"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Checks that the manifest's browsable filter routes a store redirect link to OpenContent.
        assertEquals(OpenContent.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(store, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        Robolectric.buildActivity(OpenContent.class, store).setup();
        Intent[] product = new Intent[1];
        await("the product link", () -> (product[0] = nextStarted()) != null);
        assertEquals("calveno://Product/2,4", product[0].getDataString());
        // The same parameters in the other order give the same product link, so they are read by
        // name, not by position.
        Robolectric.buildActivity(OpenContent.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://studyapp.example/store/redirect.php?product_id=4&product_type=2"))).setup();
        await("the product link", () -> (product[0] = nextStarted()) != null);
        assertEquals("calveno://Product/2,4", product[0].getDataString());
    }
}
