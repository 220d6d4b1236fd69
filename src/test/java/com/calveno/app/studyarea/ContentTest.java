package com.calveno.app.studyarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.WebActivity;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.calveno.app.qstudyarea.ContentDetailActivity;
import com.calveno.app.qstudyarea.GetSharedContent;
import com.calveno.app.qstudyarea.HomeActivity;
import com.calveno.app.qstudyarea.OpenContent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Adding content from the add button, from other apps' shares and views, and managing it. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("study-content");
    }

    @After
    public void settle() {
        Study.settle();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** A file on the device, as a document picker or another app hands it over. */
    static Uri shared(String name, String text) throws Exception {
        // FileProvider keeps the roots of the first test's data folder: drop them
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.calveno.app.fileprovider";
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(info);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        Files.write(f.toPath(), bytes);
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.calveno.app.fileprovider", f);
        // the provider's file descriptors can't be closed on this JDK: hand out the same bytes
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** Opens the add button's list and taps a row (0 Store, 1 File, 2 Image, 3 Web Link, 4 Editor, 5 Collate). */
    static void add(HomeActivity home, int row) {
        home.findViewById(R.id.add_content).performClick();
        Study.idle();
        ListView actions = home.findViewById(R.id.list);
        actions.performItemClick(null, row, row);
        Study.idle();
    }

    /** GetSharedContent hands over to the detail screen from its worker thread. */
    static Intent detailFrom(Intent share) {
        Robolectric.buildActivity(GetSharedContent.class, share).setup();
        Intent[] next = new Intent[1];
        TestSupport.await("the detail screen", () -> (next[0] = TestSupport.nextStarted(ContentDetailActivity.class)) != null);
        return next[0];
    }

    static Document titled(CalvenoFunction qf, String title) {
        for (Document d : qf.ListDocumentsFull()) {
            if (title.equals(d.getTitle())) {
                return d;
            }
        }
        return null;
    }

    static void tag(ContentDetailActivity detail, String value) {
        ((EditText) detail.findViewById(R.id.tags)).setText(value);
        detail.findViewById(R.id.add_tag_btn).performClick();
    }

    @Test
    public void pickedFileIsNamedFiledTaggedAndListed() throws Exception {
        CalvenoFunction qf = Study.signIn();
        ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeScreen.get();
        Study.idle();
        add(home, 1);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(shared("lens_formulas.html", "<p>1/f = 1/u + 1/v</p>")));
        Intent share = TestSupport.nextStarted(GetSharedContent.class);
        assertEquals("InAppShare", share.getType());
        homeScreen.pause();

        ActivityController<ContentDetailActivity> screen = Robolectric.buildActivity(ContentDetailActivity.class, detailFrom(share)).setup();
        ContentDetailActivity detail = screen.get();
        assertEquals("lens formulas", ((EditText) detail.findViewById(R.id.file_name)).getText().toString());
        ((EditText) detail.findViewById(R.id.file_name)).setText("Lens formulas");
        Spinner subjects = detail.findViewById(R.id.sections_spinner);
        for (int i = 0; i < subjects.getCount(); i++) {
            if ("Physics".equals(subjects.getItemAtPosition(i))) {
                subjects.setSelection(i);
            }
        }
        ((Spinner) detail.findViewById(R.id.booktype_spinner)).setSelection(2);
        tag(detail, "optics");
        tag(detail, "exam");
        tag(detail, "optics");
        assertEquals(2, ((android.view.ViewGroup) detail.findViewById(R.id.tag_flowview)).getChildCount());
        ((android.view.ViewGroup) detail.findViewById(R.id.tag_flowview)).getChildAt(1).findViewById(R.id.tag_remove).performClick();
        Study.idle();
        screen.pause().stop().destroy();

        Document saved = titled(qf, "Lens formulas");
        assertNotNull(saved);
        assertEquals("Physics", saved.getSubject().getSubjectName());
        assertEquals(2, saved.getDocumentType());
        assertEquals(List.of("optics"), qf.getTagArray(saved));
        assertTrue(saved.getLocationLocal().contains("userfiles/" + saved.getId() + "/"));
        assertEquals("<p>1/f = 1/u + 1/v</p>", new String(Files.readAllBytes(new File(saved.getLocationLocal()).toPath())));
        TestSupport.await("the document, its tag and its file on the server", () -> {
            Document d = qf.getDocumentByLocalId(saved.getId());
            return d.getDocumentId() > 0 && !d.getLocationRemote().isEmpty()
                    && qf.getTags(d).get(0).getDocumentTagId() > 0;
        });
        assertEquals("Lens formulas", Study.serverRecord(qf, "document", qf.getDocumentByLocalId(saved.getId()).getDocumentId())
                .getString("title"));

        // back on the home screen the new document is listed under Notes
        homeScreen.resume();
        Study.idle();
        assertTrue(HomeTest.tab(home, 2).contains("Lens formulas"));
    }

    @Test
    public void webLinkEditorNoteAndCollateFromTheAddButton() throws Exception {
        CalvenoFunction qf = Study.signIn();
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        Study.idle();
        String link = server.websiteUrl() + "/user/index.php?page=optics";
        add(screen.get(), 3);
        ((EditText) Study.dialog().findViewById(R.id.address)).setText(link);
        Study.dialog().findViewById(R.id.action_browser).performClick();
        Study.press(AlertDialog.BUTTON_POSITIVE);
        // the screen is made again and lists the link
        HomeActivity home = screen.get();
        assertTrue(HomeTest.tab(home, 2).contains(link));
        Document page = qf.getDocumentbyLocation(link, link);
        assertNotNull(page);
        assertEquals("http", page.getExtension());
        TestSupport.await("the link on the server", () -> qf.getDocumentByLocalId(page.getId()).getDocumentId() > 0);
        add(home, 3);
        ((EditText) Study.dialog().findViewById(R.id.address)).setText(link);
        Study.dialog().findViewById(R.id.action_browser).performClick();
        Study.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("This link is already added", ShadowToast.getTextOfLatestToast());

        Study.clearStarted();
        add(home, 4);
        Study.firstEdit(Study.dialogView()).setText("Revision plan");
        Study.press(AlertDialog.BUTTON_POSITIVE);
        Document note = titled(qf, "Revision plan");
        assertEquals("qdoc", note.getExtension());
        assertTrue(new File(note.getLocationLocal()).isFile());
        assertEquals(note.getLocationLocal(), TestSupport.nextStarted(DocumentReaderActivity.class).getStringExtra("FILE_LOCATION"));

        add(home, 5);
        Study.firstEdit(Study.dialogView()).setText("Unit 1");
        Study.press(AlertDialog.BUTTON_POSITIVE);
        Document collate = titled(qf, "Unit 1");
        assertEquals("dir", collate.getExtension());
        assertEquals(qf.get_download_path() + "userfiles/" + collate.getId() + "/",
                TestSupport.nextStarted(DocumentReaderActivity.class).getStringExtra("FILE_LOCATION"));
    }

    @Test
    public void filesSharedTogetherAreCollatedIntoOneDocument() throws Exception {
        CalvenoFunction qf = Study.signIn();
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setType("text/html");
        ArrayList<Uri> files = new ArrayList<>();
        files.add(shared("mirrors.html", "<p>Mirrors</p>"));
        files.add(shared("prisms.html", "<p>Prisms</p>"));
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        Intent open = detailFrom(share);
        assertEquals(2, open.getStringExtra("filenames").split("\n").length);

        ActivityController<ContentDetailActivity> screen = Robolectric.buildActivity(ContentDetailActivity.class, open).setup();
        ContentDetailActivity detail = screen.get();
        assertEquals("Multiple Files Selected", ((EditText) detail.findViewById(R.id.file_name)).getText().toString());
        ((CheckBox) detail.findViewById(R.id.collate_document)).setChecked(true);
        ((EditText) detail.findViewById(R.id.file_name)).setText("Optics set");
        screen.pause().stop().destroy();

        Document set = titled(qf, "Optics set");
        assertEquals("dir", set.getExtension());
        List<DocumentFile> parts = qf.ListDocumentFilesByDocument(set);
        assertEquals(2, parts.size());
        assertEquals("<p>Prisms</p>", new String(Files.readAllBytes(new File(parts.get(1).getFileLocationLocal()).toPath())));
        TestSupport.await("the chapters on the server", () -> {
            for (DocumentFile f : qf.ListDocumentFilesByDocument(set)) {
                if (f.getDocumentFileId() <= 0 || f.getFileLocationRemote().isEmpty()) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void sharedTextBecomesANoteAndSharedPagesALink() throws Exception {
        CalvenoFunction qf = Study.signIn();
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Snell's law: n1 sin a = n2 sin b");
        Intent note = detailFrom(text);
        Document saved = qf.getDocumentbyLocation(note.getStringExtra("filenames"), null);
        assertEquals("html", saved.getExtension());
        assertEquals("Snell's law: n1 sin a = n2 sin b", new String(Files.readAllBytes(new File(saved.getLocationLocal()).toPath())));

        String page = server.websiteUrl() + "/user/index.php?page=snell";
        Intent link = detailFrom(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, page));
        assertEquals(page, link.getStringExtra("filenames"));
        ActivityController<ContentDetailActivity> screen = Robolectric.buildActivity(ContentDetailActivity.class, link).setup();
        TestSupport.await("the page title", () -> !((EditText) screen.get().findViewById(R.id.file_name)).getText().toString().isEmpty());
        screen.pause().stop().destroy();
        Document saved2 = qf.getDocumentbyLocation(page, null);
        assertEquals("http", saved2.getExtension());
    }

    @Test
    public void viewedFilesAndLinksOpenInTheReader() throws Exception {
        CalvenoFunction qf = Study.signIn();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(shared("dispersion.html", "<p>Dispersion</p>"), "text/html");
        Robolectric.buildActivity(OpenContent.class, view).setup();
        Intent[] reader = new Intent[1];
        TestSupport.await("the reader", () -> (reader[0] = TestSupport.nextStarted(DocumentReaderActivity.class)) != null);
        String copy = reader[0].getStringExtra("FILE_LOCATION");
        assertTrue(copy, copy.endsWith("tempfiles/dispersion.html"));
        assertEquals("<p>Dispersion</p>", new String(Files.readAllBytes(new File(copy).toPath())));

        File local = new File(qf.get_download_path() + "userfiles/", "prism.html");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), "<p>Prism</p>".getBytes());
        Robolectric.buildActivity(OpenContent.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(local))).setup();
        TestSupport.await("the reader", () -> (reader[0] = TestSupport.nextStarted(DocumentReaderActivity.class)) != null);
        assertEquals(local.getPath(), reader[0].getStringExtra("FILE_LOCATION"));

        String page = server.websiteUrl() + "/user/index.php?page=lenses";
        Robolectric.buildActivity(OpenContent.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup();
        Intent[] web = new Intent[1];
        TestSupport.await("the web page", () -> (web[0] = TestSupport.nextStarted(WebActivity.class)) != null);
        assertTrue(web[0].getStringExtra("url").startsWith(page + "&rememberme="));
    }
}
