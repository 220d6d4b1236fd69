package com.calveno.app.studyarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.model.Document;
import com.calveno.app.qstudyarea.CourseActivity;
import com.calveno.app.qstudyarea.CourseDetailActivity;
import com.calveno.app.qstudyarea.HomeActivity;
import com.woxthebox.draglistview.DragListView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** Subjects in the home picker and on the course screens. */
@RunWith(RobolectricTestRunner.class)
public class SubjectsTest {

    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("study-subjects");
    }

    @After
    public void settle() {
        Study.settle();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static Dialog picker(HomeActivity home) {
        home.findViewById(R.id.toolbar_actionbar).performClick();
        Study.idle();
        return Study.dialog();
    }

    static List<String> pickerNames(Dialog picker) {
        ListView list = picker.findViewById(R.id.subject_list);
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(list.getAdapter().getItem(i));
        }
        return Arrays.asList(names);
    }

    /** The edit view of the picker: one row per subject with its menu. */
    static RecyclerView editRows(Dialog picker) {
        picker.findViewById(R.id.subject_edit).performClick();
        Study.idle();
        RecyclerView rows = ((DragListView) picker.findViewById(R.id.subject_list_edit)).getRecyclerView();
        Study.titles(rows, R.id.item_name);
        return rows;
    }

    static View row(RecyclerView rows, String name) {
        Study.titles(rows, R.id.item_name);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.item_name)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    static void rowMenu(RecyclerView rows, String name, String action) {
        row(rows, name).findViewById(R.id.item_menu).performClick();
        Study.idle();
        Study.clickMenu(action);
    }

    static long serverId(CalvenoFunction qf, String name) {
        return qf.getSubject(name).getSubjectId();
    }

    @Test
    public void pickerAddsRenamesArchivesDeletesAndReorders() throws Exception {
        CalvenoFunction qf = Study.signIn();
        qf.addSubject("Biology");
        TestSupport.await("the subject on the server", () -> serverId(qf, "Biology") > 0);
        long biology = serverId(qf, "Biology");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Study.idle();
        Dialog picker = picker(home);
        assertEquals("Course", ((TextView) picker.findViewById(R.id.dialog_title)).getText().toString());
        assertTrue(pickerNames(picker).containsAll(Arrays.asList("All Subjects", "Physics", "Mathematics", "Biology")));

        // add, with the server's subject names as suggestions (typing takes the user longer than
        // the subject sync that closing the picker starts)
        picker.findViewById(R.id.subject_add).performClick();
        Study.settle();
        AlertDialog add = (AlertDialog) Study.dialog();
        AutoCompleteTextView name = (AutoCompleteTextView) Study.firstEdit(add.getWindow().getDecorView());
        TestSupport.await("the online suggestions", () -> name.getAdapter().getCount() > 0 && "Chemistry".equals(name.getAdapter().getItem(0)));
        name.setText("Chemistry");
        Study.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Chemistry ▾", home.getSupportActionBar().getTitle().toString());
        TestSupport.await("the new subject on the server", () -> serverId(qf, "Chemistry") > 0);
        long chemistry = serverId(qf, "Chemistry");

        // rename (the opened subject may be renamed), archive and unarchive, delete, reorder
        picker = picker(home);
        RecyclerView rows = editRows(picker);
        assertEquals(View.GONE, row(rows, "All Subjects").findViewById(R.id.item_menu).getVisibility());
        rowMenu(rows, "Chemistry", "Archive");
        assertEquals("Cannot Archive opened Subject", ShadowToast.getTextOfLatestToast());
        rowMenu(rows, "Chemistry", "Rename");
        ((TextView) Study.firstEdit(Study.dialogView())).setText("Organic Chemistry");
        Study.press(AlertDialog.BUTTON_POSITIVE);
        // each change is sent at once, before the user's next step
        Study.settle();
        rowMenu(rows, "Physics", "Archive");
        Study.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(qf.getSubject("Physics").isArchived());
        picker = picker(home);
        assertFalse(pickerNames(picker).contains("Physics"));
        rows = editRows(picker);
        rowMenu(rows, "Physics", "Unarchive");
        assertFalse(qf.getSubject("Physics").isArchived());
        rowMenu(rows, "Biology", "Delete");
        Study.press(AlertDialog.BUTTON_POSITIVE);
        Study.settle();
        List<String> order = Study.titles(rows, R.id.item_name);
        dragged(picker, order.indexOf("Organic Chemistry"), 1);
        picker.findViewById(R.id.subject_edit_done).performClick();
        Study.idle();
        assertEquals("Organic Chemistry", pickerNames(picker).get(1));
        assertFalse(pickerNames(picker).contains("Biology"));

        picker.cancel();
        Study.idle();
        TestSupport.await("the changes on the server", () ->
                Study.serverRecord(qf, "document_subject", chemistry).optString("subject_name").equals("Organic Chemistry")
                        && Study.serverRecord(qf, "document_subject", chemistry).optInt("subject_order") == 2
                        && Study.serverRecord(qf, "document_subject", biology).optInt("is_deleted") == 1);
    }

    /** What the drag list reports when the user drops a row elsewhere. */
    static void dragged(Dialog picker, int from, int to) throws Exception {
        DragListView list = picker.findViewById(R.id.subject_list_edit);
        Field listener = DragListView.class.getDeclaredField("mDragListListener");
        listener.setAccessible(true);
        ((DragListView.DragListListener) listener.get(list)).onItemDragEnded(from, to);
    }

    @Test
    public void homeKeepsTheSelectedSubjectWhenAnEarlierOneIsArchived() throws Exception {
        CalvenoFunction qf = Study.signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Study.idle();
        Dialog picker = picker(home);
        Study.clickRow((ListView) picker.findViewById(R.id.subject_list), "Mathematics");
        picker = picker(home);
        rowMenu(editRows(picker), "Physics", "Archive");
        Study.press(AlertDialog.BUTTON_POSITIVE);

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Study.idle();
        assertEquals("Mathematics ▾", again.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void schoolsCallThemSubjectsAndOfflineAddingSuggestsBuiltInNames() throws Exception {
        Study.signIn();
        // a school's offering (org_type 3), as the offering sync stores it
        new CommonFunctions(RuntimeEnvironment.getApplication()).setSharedPreferences("Offering", "{\"status\":1,\"org_type\":3}");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Study.idle();
        Dialog picker = picker(home);
        assertEquals("Subject", ((TextView) picker.findViewById(R.id.dialog_title)).getText().toString());
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        picker.findViewById(R.id.subject_add).performClick();
        Study.idle();
        assertTrue(Study.find(Study.dialogView(), "Add Subject") != null);
        AutoCompleteTextView name = (AutoCompleteTextView) Study.firstEdit(Study.dialogView());
        assertEquals("Type your Subject name", name.getHint().toString());
        assertEquals("Engineering Maths - I", name.getAdapter().getItem(0));
    }

    @Test
    public void coursesListCurrentAndArchivedAndOpenTheirItems() throws Exception {
        CalvenoFunction qf = Study.signIn();
        // a recommended store book the user got, and a note of their own
        qf.AddToCart(2, 7, 720);
        qf.OrderSync();
        qf.download_store(2, 7, qf.getSubject("Mathematics").getId());
        String dir = qf.get_download_path() + "userfiles/";
        new File(dir).mkdirs();
        new File(dir + "limits.html").createNewFile();
        Study.document(qf, "Limits notes", "html", 2, "Mathematics", dir + "limits.html");

        // the first visit caches the recommended books of the home page data
        ActivityController<CourseActivity> first = Robolectric.buildActivity(CourseActivity.class).setup();
        TestSupport.await("the recommendations cached", () ->
                !new CommonFunctions(RuntimeEnvironment.getApplication()).getFromSharedPreferences("recommendation_books").isEmpty());
        // leaving a screen ends its polling of the sync banner
        first.pause();
        ActivityController<CourseActivity> screen = Robolectric.buildActivity(CourseActivity.class).setup();
        CourseActivity courses = screen.get();
        RecyclerView list = courses.findViewById(R.id.subject_list_view);
        List<String> current = Study.titles(list, R.id.subject_name_list);
        View maths = list.getChildAt(current.indexOf("Mathematics"));
        assertEquals("1 added ", ((TextView) maths.findViewById(R.id.added_item)).getText().toString());
        assertEquals(" | 1 recommendation", ((TextView) maths.findViewById(R.id.recommended_item)).getText().toString());

        // adding from the course screen's menu, then archiving it there
        shadowOf(courses).clickMenuItem(R.id.action_add_subject_menu);
        Study.idle();
        Study.dialog().findViewById(R.id.subject_add).performClick();
        Study.settle();
        Study.firstEdit(Study.dialogView()).setText("Geology");
        Study.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Study.titles(list, R.id.subject_name_list).contains("Geology"));
        shadowOf(courses).clickMenuItem(R.id.action_add_subject_menu);
        Study.idle();
        Dialog picker = Study.dialog();
        rowMenu(editRows(picker), "Geology", "Archive");
        Study.press(AlertDialog.BUTTON_POSITIVE);
        picker.findViewById(R.id.subject_edit_done).performClick();
        Study.idle();
        assertFalse(Study.titles(list, R.id.subject_name_list).contains("Geology"));
        courses.findViewById(R.id.sort_current_archive).performClick();
        pick(R.id.sort_by_archived);
        assertEquals(Arrays.asList("Geology"), Study.titles(list, R.id.subject_name_list));
        courses.findViewById(R.id.sort_current_archive).performClick();
        pick(R.id.sort_by_current);
        picker.cancel();

        Study.clearStarted();
        list.getChildAt(Study.titles(list, R.id.subject_name_list).indexOf("Mathematics")).performClick();
        Intent open = TestSupport.nextStarted(CourseDetailActivity.class);
        screen.pause();
        assertEquals("Mathematics", open.getStringExtra("selected_subject"));

        CourseDetailActivity detail = Robolectric.buildActivity(CourseDetailActivity.class, open).setup().get();
        Study.idle();
        assertEquals("1 Items", ((TextView) detail.findViewById(R.id.my_items_count)).getText().toString());
        assertEquals(Arrays.asList("Limits notes"), items(detail));
        detail.findViewById(R.id.tab2).performClick();
        Study.idle();
        assertEquals(Arrays.asList("Linear Algebra Primer"), items(detail));
        detail.findViewById(R.id.by_calveno).performClick();
        TestSupport.await("the store's suggestions", () -> !items(detail).equals(Arrays.asList("Linear Algebra Primer")));
        assertTrue(items(detail).toString(), items(detail).contains("Calculus Made Simple"));
        detail.findViewById(R.id.tab1).performClick();
        Study.idle();
        assertEquals(Arrays.asList("Limits notes"), items(detail));

        // content added elsewhere shows once the refresh broadcast arrives
        Document added = Study.document(qf, "Series notes", "html", 2, "Mathematics", dir + "series.html");
        detail.sendBroadcast(new Intent("com.calveno.app.COURSE_DETAIL_REFRESH"));
        Study.idle();
        assertEquals(Arrays.asList("Series notes", "Limits notes"), items(detail));
        assertTrue(added.getId() > 0);
    }

    /** Picks an entry of the platform popup menu shown last. */
    static void pick(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    static List<String> items(CourseDetailActivity detail) {
        Fragment shown = detail.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return Study.titles(shown.getView().findViewById(R.id.my_item_recycler), R.id.doc_name);
    }
}
