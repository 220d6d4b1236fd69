/*
 * Tests subject management, both in the home screen's picker dialog and on the course list and
 * course detail screens. Subjects are added, renamed, archived, unarchived, deleted and reordered.
 * Each change is checked in the dialog rows, in the toolbar title, in the local database and,
 * through serverRecord, on the backend. picker opens the dialog, names reads its plain list, and
 * edit switches it to a DragListView with a menu on each row. rowMenu and clickMenu pick entries
 * from androidx popups, pick does the same for platform PopupMenus, and dragged replays a drag and
 * drop.
 */
package com.calveno.app.studyarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcel;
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
import com.calveno.app.qstore.StoreActivity;
import com.calveno.app.qstudyarea.CourseActivity;
import com.calveno.app.qstudyarea.CourseDetailActivity;
import com.calveno.app.qstudyarea.HomeActivity;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Subjects in the home screen's picker and on the course screens. */
@RunWith(RobolectricTestRunner.class)
public class SubjectsTest extends Study {

    /** Opens the subject picker from the toolbar of the home screen. */
    static Dialog picker(HomeActivity home) {
        // Tapping the toolbar opens the picker; dialog() returns the latest dialog, so nothing
        // else may be shown between the tap and the return.
        home.findViewById(R.id.toolbar_actionbar).performClick();
        idle();
        return dialog();
    }

    static List<String> names(Dialog picker) {
        ListView list = picker.findViewById(R.id.subject_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are read with String.valueOf, so each adapter item's toString is the name
            // shown.
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }

    /** Switches the picker to its edit view: a row per subject with a drag handle and a menu. */
    static RecyclerView edit(Dialog picker) {
        picker.findViewById(R.id.subject_edit).performClick();
        idle();
        // The drag list's inner RecyclerView is returned, so its rows can be laid out and read
        // through Study.titles and Study.row.
        return ((DragListView) picker.findViewById(R.id.subject_list_edit)).getRecyclerView();
    }

    static void rowMenu(RecyclerView rows, String name, String entry) {
        // The row is found by its name text, and its own menu button is tapped, so the entry acts
        // on that subject.
        row(rows, R.id.item_name, name).findViewById(R.id.item_menu).performClick();
        idle();
        clickMenu(entry);
    }

    /** What the drag list does when the user drops a row elsewhere: it moves the row, then reports the drop. */
    static void dragged(Dialog picker, int from, int to) throws Exception {
        DragListView drag = picker.findViewById(R.id.subject_list_edit);
        // The adapter is moved first and the listener told afterwards, in the order a real drop
        // uses, so the listener sees the list already in its new order.
        drag.getAdapter().changeItemPosition(from, to);
        // The listener is kept only in a private field, so reflection fetches it to deliver
        // onItemDragEnded with the same from and to positions.
        Field listener = DragListView.class.getDeclaredField("mDragListListener");
        listener.setAccessible(true);
        ((DragListView.DragListListener) listener.get(drag)).onItemDragEnded(from, to);
    }

    static long serverId(CalvenoFunction qf, String name) {
        // A subject has no positive server id until its upload finishes, which is why callers wait
        // for a value above 0.
        return qf.getSubject(name).getSubjectId();
    }

    @Test
    public void pickerAddsRenamesArchivesDeletesAndReorders() throws Exception {
        CalvenoFunction qf = signIn();
        qf.addSubject("Biology");
        await("the subject on the server", () -> serverId(qf, "Biology") > 0);
        long biology = serverId(qf, "Biology");
        HomeActivity home = home();
        Dialog picker = picker(home);
        // With no school offering stored, the picker's title reads Course.
        assertEquals("Course", ((TextView) picker.findViewById(R.id.dialog_title)).getText().toString());
        assertTrue(names(picker).containsAll(List.of("All Subjects", "Physics", "Mathematics", "Biology")));

        // the user types for longer than the sync that closing the picker starts takes; it runs once
        View add = picker.findViewById(R.id.subject_add);
        assertEquals(1, TestSupport.requests(paths -> {
            add.performClick();
            // settle waits for every worker thread, so all requests the tap leads to are in the
            // recorded list before the distinct count is taken.
            settle();
        }).stream().filter(r -> r.endsWith(" /sync/document_subject.php")).map(r -> r.split(" ")[0]).distinct().count());
        // dialogView() is a View, so this calls Study's edit(View), which returns the first
        // EditText of the add dialog, not the picker helper.
        AutoCompleteTextView name = (AutoCompleteTextView) edit(dialogView());
        assertEquals("Chemistry", name.getAdapter().getItem(0));
        answer("Chemistry");
        // The added subject becomes the selected one, shown in the toolbar title with a down
        // arrow.
        assertEquals("Chemistry ▾", home.getSupportActionBar().getTitle().toString());
        await("the new subject on the server", () -> serverId(qf, "Chemistry") > 0);
        long chemistry = serverId(qf, "Chemistry");

        picker = picker(home);
        RecyclerView rows = edit(picker);
        // All Subjects has no row menu, so it can be neither renamed, archived nor deleted.
        assertEquals(View.GONE, row(rows, R.id.item_name, "All Subjects").findViewById(R.id.item_menu).getVisibility());
        rowMenu(rows, "Chemistry", "Archive");
        // Chemistry is still open after being added, so archiving it is refused with a toast and
        // nothing changes.
        assertEquals("Cannot Archive opened Subject", ShadowToast.getTextOfLatestToast());
        rowMenu(rows, "Chemistry", "Rename");
        answer("Organic Chemistry");
        // The rename is saved on a worker thread, and settle waits for it before the next menu
        // action.
        settle();
        rowMenu(rows, "Physics", "Archive");
        press(AlertDialog.BUTTON_POSITIVE);
        picker = picker(home);
        // An archived subject leaves the picker's plain list but stays in the edit rows, where it
        // can be unarchived.
        assertFalse(names(picker).contains("Physics"));
        rows = edit(picker);
        rowMenu(rows, "Physics", "Unarchive");
        assertFalse(qf.getSubject("Physics").isArchived());
        rowMenu(rows, "Biology", "Delete");
        press(AlertDialog.BUTTON_POSITIVE);
        // The deletion's confirmation starts background work, which settle lets finish before the
        // drag.
        settle();
        // Position 1 is just below All Subjects, which stays at position 0.
        dragged(picker, titles(rows, R.id.item_name).indexOf("Organic Chemistry"), 1);
        // the moved row's menu acts on that row, and a name another subject has is refused
        rowMenu(rows, "Organic Chemistry", "Rename");
        // The rename dialog opens filled with the moved row's name, which shows the menus were
        // rebound after the move.
        assertEquals("Organic Chemistry", edit(dialogView()).getText().toString());
        answer("Physics");
        assertEquals("Subject \"Physics\" already exists", ShadowToast.getTextOfLatestToast());
        picker.findViewById(R.id.subject_edit_done).performClick();
        idle();
        // Leaving edit mode rebuilds the plain list in the new order.
        assertEquals("Organic Chemistry", names(picker).get(1));
        assertFalse(names(picker).contains("Biology"));
        // Cancelling the picker closes it, and closing starts the subject sync whose results are
        // awaited next.
        picker.cancel();
        await("the changes on the server", () ->
                serverRecord(qf, "document_subject", chemistry).optString("subject_name").equals("Organic Chemistry")
                        && serverRecord(qf, "document_subject", chemistry).optInt("subject_order") == 2
                        && serverRecord(qf, "document_subject", biology).optInt("is_deleted") == 1);
        // the reorder moved All Subjects too, which the server keeps as it is: no change is left
        settle();
        // settle runs first, so the sync thread has finished before the pending changes are read.
        assertEquals("-1", qf.getDeviceUpdatedDocumentSubjects());
    }

    @Test
    public void homeKeepsTheSelectedSubjectWhenAnEarlierOneIsArchived() throws Exception {
        signIn();
        HomeActivity home = home();
        // Mathematics is selected from the plain list before Physics, which is listed before it,
        // is archived.
        clickRow(picker(home).findViewById(R.id.subject_list), "Mathematics");
        rowMenu(edit(picker(home)), "Physics", "Archive");
        press(AlertDialog.BUTTON_POSITIVE);
        // A newly built home screen still shows Mathematics, so removing an earlier row does not
        // move the selection to another subject.
        assertEquals("Mathematics ▾", home().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void schoolsCallThemSubjectsAndOfflineAddingSuggestsBuiltInNames() throws Exception {
        signIn();
        // a school's offering (org_type 3), as the offering sync stores it
        new CommonFunctions(RuntimeEnvironment.getApplication()).setSharedPreferences("Offering", "{\"status\":1,\"org_type\":3}");
        HomeActivity home = home();
        Dialog picker = picker(home);
        // With the stored offering's org_type 3, the picker's title reads Subject.
        assertEquals("Subject", ((TextView) picker.findViewById(R.id.dialog_title)).getText().toString());
        // A null active network makes the device offline for the add dialog.
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        picker.findViewById(R.id.subject_add).performClick();
        idle();
        AutoCompleteTextView name = (AutoCompleteTextView) edit(dialogView());
        assertEquals("Type your Subject name", name.getHint().toString());
        // Offline, the name field's first suggestion comes from the built-in list of names.
        assertEquals("Engineering Maths - I", name.getAdapter().getItem(0));
    }

    /** Picks an entry of the platform popup menu shown last. */
    static void pick(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's click listener is called directly with the item found by id, as a tap on that
        // entry would call it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    static List<String> items(CourseDetailActivity detail) {
        Fragment shown = detail.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Whichever fragment is in the container now is read, so the same helper works for either
        // tab.
        return titles(shown.getView().findViewById(R.id.my_item_recycler), R.id.doc_name);
    }

    @Test
    public void coursesListCurrentAndArchivedAndOpenTheirItems() throws Exception {
        CalvenoFunction qf = signIn();
        // a recommended store book the user got, and a note of their own
        qf.AddToCart(2, 7, 720);
        qf.OrderSync();
        // The store book is saved under Mathematics, which later gives that subject its
        // recommendation count.
        qf.download_store(2, 7, qf.getSubject("Mathematics").getId());
        document(qf, "Limits notes", "html", 2, "Mathematics", "limits.html", "");

        // the first visit caches the recommended books (leaving a screen ends its banner polling)
        ActivityController<CourseActivity> first = Robolectric.buildActivity(CourseActivity.class).setup();
        CommonFunctions cf = new CommonFunctions(first.get());
        // The first screen stores the recommended books in shared preferences in the background,
        // and the wait ends once that entry is not empty.
        await("the recommendations cached", () -> !cf.getFromSharedPreferences("recommendation_books").isEmpty());
        // Pausing the first screen stops its banner polling, so its thread does not keep settle
        // waiting.
        first.pause();
        // The second screen starts with the cached recommendations, so the counts are there as
        // soon as it is set up.
        ActivityController<CourseActivity> screen = Robolectric.buildActivity(CourseActivity.class).setup();
        CourseActivity courses = screen.get();
        RecyclerView list = courses.findViewById(R.id.subject_list_view);
        View maths = row(list, R.id.subject_name_list, "Mathematics");
        // Mathematics counts the one note added by the user.
        assertEquals("1 added ", ((TextView) maths.findViewById(R.id.added_item)).getText().toString());
        assertEquals(" | 1 recommendation", ((TextView) maths.findViewById(R.id.recommended_item)).getText().toString());

        shadowOf(courses).clickMenuItem(R.id.action_add_subject_menu);
        idle();
        dialog().findViewById(R.id.subject_add).performClick();
        // The add tap starts background work, which settle lets finish before the name is typed.
        settle();
        answer("Geology");
        // The new subject shows in the course list without the screen being rebuilt.
        assertTrue(titles(list, R.id.subject_name_list).contains("Geology"));
        shadowOf(courses).clickMenuItem(R.id.action_add_subject_menu);
        idle();
        Dialog picker = dialog();
        rowMenu(edit(picker), "Geology", "Archive");
        press(AlertDialog.BUTTON_POSITIVE);
        picker.findViewById(R.id.subject_edit_done).performClick();
        idle();
        // Archiving through the picker removes Geology from the current list once edit mode is
        // left.
        assertFalse(titles(list, R.id.subject_name_list).contains("Geology"));
        courses.findViewById(R.id.sort_current_archive).performClick();
        pick(R.id.sort_by_archived);
        // The archived view lists Geology alone.
        assertEquals(List.of("Geology"), titles(list, R.id.subject_name_list));
        // a subject added meanwhile is a current one: the archived list stays
        shadowOf(courses).clickMenuItem(R.id.action_add_subject_menu);
        idle();
        dialog().findViewById(R.id.subject_add).performClick();
        settle();
        answer("Botany");
        // Botany is a current subject, so the archived view, which is still shown, does not
        // change.
        assertEquals(List.of("Geology"), titles(list, R.id.subject_name_list));
        courses.findViewById(R.id.sort_current_archive).performClick();
        pick(R.id.sort_by_current);
        // The view goes back to current subjects before the picker is closed.
        picker.cancel();

        clearStarted();
        row(list, R.id.subject_name_list, "Mathematics").performClick();
        // Tapping the subject row starts the detail screen for Mathematics.
        Intent open = next(CourseDetailActivity.class);
        // The course screen is paused, as when it goes behind the detail screen.
        screen.pause();
        ActivityController<CourseDetailActivity> detailScreen = Robolectric.buildActivity(CourseDetailActivity.class, open).setup();
        CourseDetailActivity detail = detailScreen.get();
        idle();
        // The count reads the user's own items for the subject, the one Limits note.
        assertEquals("1 Items", ((TextView) detail.findViewById(R.id.my_items_count)).getText().toString());
        assertEquals(List.of("Limits notes"), items(detail));
        detail.findViewById(R.id.tab2).performClick();
        idle();
        // The second tab lists the store book downloaded under Mathematics.
        assertEquals(List.of("Linear Algebra Primer"), items(detail));
        detail.findViewById(R.id.by_calveno).performClick();
        // The store's suggestions are fetched in the background and added to the list shown.
        await("the store's suggestions", () -> items(detail).contains("Calculus Made Simple"));
        detail.findViewById(R.id.tab1).performClick();
        idle();
        assertEquals(List.of("Limits notes"), items(detail));
        detail.findViewById(R.id.add_content).performClick();
        idle();
        ((ListView) detail.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // The first add-content entry opens the store searching for the subject's name.
        assertEquals("Mathematics", next(StoreActivity.class).getStringExtra("QUERY"));

        // content added elsewhere shows once the refresh broadcast arrives
        document(qf, "Series notes", "html", 2, "Mathematics", "series.html", null);
        // The refresh broadcast makes the screen reload, and the reload puts the newest note
        // first.
        detail.sendBroadcast(new Intent("com.calveno.app.COURSE_DETAIL_REFRESH"));
        idle();
        // Series notes, added last, comes before Limits notes.
        assertEquals(List.of("Series notes", "Limits notes"), items(detail));

        // going to the background, the screen's state is saved as the system saves it
        Bundle state = new Bundle();
        detailScreen.pause().stop().saveInstanceState(state);
        // Writing the bundle to a Parcel fails if anything the screen saved cannot be parcelled,
        // just as when the system saves it.
        state.writeToParcel(Parcel.obtain(), 0);
    }
}
