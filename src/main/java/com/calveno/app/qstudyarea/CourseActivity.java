/*
 * Shows the user's subjects in one RecyclerView, either current (`filter` 0) or archived (`filter`
 * 1), and every refresh builds a new `SubjectListAdapter` from `qf.ListSubjects` instead of
 * updating the old one. `onCreate` blocks while a worker thread turns the stored "homepage" JSON
 * into `StoreBookItem`s and saves them as "recommendation_books". A top-anchored dialog lists
 * subjects and switches in place to an add prompt or a drag-to-reorder editor, and reorders are
 * saved with `qf.reorderSubject`. `onResume` refreshes the list, requests a partial sync at most
 * once per 15 minutes, and starts a thread that polls the "NotificationCenter" preference to fill
 * a banner. Only the thread stored in `pollThread` keeps polling.
 */
package com.calveno.app.qstudyarea;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.calveno.app.R;
import com.calveno.app.adapter.SubjectAdapter;
import com.calveno.app.adapter.SubjectListAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.qlogin.LoginActivity;
import com.calveno.app.service.InternetIntentService;
import com.calveno.app.uimodel.StoreBookItem;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseActivity extends AppCompatActivity {

    /**
     * The one list view for both filters; switching filters swaps its adapter rather than changing
     * the adapter's data.
     */
    RecyclerView subject_list_view;
    SubjectListAdapter currentListAdapter;
    SubjectListAdapter archivedListAdapter;
    Toolbar toolbar;
    Button sortByCurrentAndArchive;
    CommonFunctions cf;
    CalvenoFunction qf;
    /**
     * Set on the worker thread in `onCreate` only when the stored homepage has a
     * "recommended_book" key, so it can stay null.
     */
    JSONArray recommended_book;
    TextView notification_center;

    /**
     * 0 selects current subjects and 1 selects archived ones, and every refresh path reads it; it
     * starts at 0, matching the list `onCreate` shows.
     */
    int filter;
    /**
     * Volatile because lifecycle callbacks write it on the main thread while the poll thread reads
     * it.
     */
    volatile boolean isViewActive = true;
    /**
     * Marks which poll thread is live; each `onResume` replaces it, so an older thread fails the
     * identity check and exits after its next sleep.
     */
    volatile Thread pollThread;
    /**
     * Latest banner text read by the poll thread; an empty value keeps the banner transparent and
     * sets a 5 s poll interval, any other value gives 1 s.
     */
    String NotificationCenter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course);

        qf = new CalvenoFunction(this);
        cf = new CommonFunctions(this);
        initToolbar();

        sortByCurrentAndArchive = (Button)findViewById(R.id.sort_current_archive);
        sortByCurrentAndArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu popup = new PopupMenu(CourseActivity.this, sortByCurrentAndArchive);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup_sort_list, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each choice records the filter, copies the item's title onto the button
                        // and rebuilds the list for that filter; unknown ids still return true.
                        switch (item.getItemId()) {
                            case R.id.sort_by_current:
                                filter = 0;
                                sortByCurrentAndArchive.setText(item.getTitle());
                                currentItemList();

                                return true;

                            case R.id.sort_by_archived:
                                filter = 1;
                                sortByCurrentAndArchive.setText(item.getTitle());
                                archivedItemList();
                                return true;

                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        /* caches the recommended books from the stored homepage data */
        try {
            // Started and then joined right away, so `onCreate` waits until the recommendations
            // are stored before it builds any views.
            Thread homepagethread = new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonfile = null;
                    try {
                        // A missing or unparsable stored homepage becomes an empty object, so the
                        // `has` check below fails and nothing is parsed.
                        jsonfile = new JSONObject(cf.getFromSharedPreferences("homepage"));
                    } catch (Exception e) {
                        jsonfile = new JSONObject();
                    }
                    try {
                        if (jsonfile.has("recommended_book")) {
                            recommended_book = jsonfile.getJSONArray("recommended_book");
                            Log.d("jsonfile",""+jsonfile.getJSONArray("recommended_book"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        final ArrayList<StoreBookItem> list = new ArrayList<StoreBookItem>();
                        try {
                            JSONArray recommendedBooks = recommended_book;
                            // Copies each entry, mapping "sale_price" to price and "course_name"
                            // to subject and leaving the short description empty; a missing field
                            // or a null `recommended_book` throws and skips the save below.
                            for (int i = 0; i < recommendedBooks.length(); ++i) {
                                StoreBookItem item = new StoreBookItem();
                                item.setBook_name(((JSONObject)recommendedBooks.get(i)).getString("book_name"));
                                item.setStore_book_id(((JSONObject)recommendedBooks.get(i)).getLong("store_book_id"));
                                item.setThumbnail_url(((JSONObject)recommendedBooks.get(i)).getString("thumbnail_url"));
                                item.setShort_description("");
                                item.setTotal_tax_percent(((JSONObject)recommendedBooks.get(i)).getString("total_tax_percent"));
                                item.setPrice(((JSONObject)recommendedBooks.get(i)).getString("sale_price"));
                                item.setSubject(((JSONObject)recommendedBooks.get(i)).getString("course_name"));

                                // Entries whose store_book_id is 0 are parsed but left out of the
                                // saved list.
                                if(((JSONObject)recommendedBooks.get(i)).getLong("store_book_id") != 0) {
                                    list.add(item);
                                }

                            }

                            // Writes the whole list as one Gson JSON array under
                            // "recommendation_books", replacing any earlier value.
                            Gson gson = new Gson();
                            String json = gson.toJson(list);
                            cf.setSharedPreferences("recommendation_books", json);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });
            homepagethread.start();
            homepagethread.join();
        } catch (Exception e) {
        }
        // The banner starts blank and transparent until the poll thread reads a non-empty
        // notification.
        notification_center = findViewById(R.id.notification_center);
        notification_center.setBackgroundColor(cf.getColor(R.color.transparent));
        notification_center.setText("");
        subject_list_view = (RecyclerView) findViewById(R.id.subject_list_view);
        subject_list_view.setHasFixedSize(true);
        subject_list_view.setLayoutManager(new LinearLayoutManager(this));

        // The first list is always the current subjects, which matches `filter`'s initial 0.
        List<DocumentSubject> listarray = qf.ListSubjects(0);
        try {
            SubjectListAdapter mAdapter = new SubjectListAdapter(this, listarray, 0);
            subject_list_view.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }


    }

  /**
   * Loads the archived subjects, drops the "All Subjects" entry before display, and installs a new
   * adapter in mode 1; an exception while scanning is ignored and the list is still shown.
   */
  private void archivedItemList() {
        List<DocumentSubject> listarray = qf.ListSubjects(1);
        try {
            for(int i=0; i<listarray.size(); i++) {
                if (listarray.get(i).getSubjectName().equals("All Subjects")) {
                    listarray.remove(i);
                }
            }
        } catch (Exception e) {
        }
        archivedListAdapter = new SubjectListAdapter(this, listarray, 1);
        subject_list_view.setAdapter(archivedListAdapter);
        archivedListAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the current subjects (mode 0) into a new adapter, with no "All Subjects" filtering.
     */
    private void currentItemList() {
        List<DocumentSubject> listarray = qf.ListSubjects(0);
        currentListAdapter = new SubjectListAdapter(this, listarray, 0);
        subject_list_view.setAdapter(currentListAdapter);
        currentListAdapter.notifyDataSetChanged();
    }

    private void initToolbar() {
        // Must run after `setContentView`, because the toolbar comes from the inflated layout
        // before it becomes the action bar.
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle("All Courses");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_subjects, menu);
        for (int index = 0; index < menu.size(); index++) {
            MenuItem menuItem = menu.getItem(index);
            Drawable drawable = menuItem.getIcon();
            if (drawable != null) {
                // SRC_IN keeps each icon's shape but paints it solid white.
                drawable.setColorFilter(new PorterDuffColorFilter(cf.getColor(R.color.white), PorterDuff.Mode.SRC_IN));
                menuItem.setIcon(drawable);
            }
        }
        return true;
    }

  @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_add_subject_menu:
                SubjectPopup();
                return true;

            // Requests a partial sync (`false`) and then rebuilds the list for the current filter
            // from local data.
            case R.id.action_sync:
                InternetIntentService mService = new InternetIntentService();
                InternetIntentService.startSync(this, false);
                try {
                    if(filter == 1) {
                        archivedItemList();
                    } else {
                        currentItemList();
                    }
                } catch (Exception e) {}
                return true;
            // Same as the partial sync, but passes `true` for a full sync.
            case R.id.action_full_sync:
                InternetIntentService mServiceFull = new InternetIntentService();
                InternetIntentService.startSync(this, true);
                try {
                    if(filter == 1) {
                        archivedItemList();
                    } else {
                        currentItemList();
                    }
                } catch (Exception e) {}
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
  @Override
    public void onBackPressed() {
        // The parent back handling runs first, then a partial sync is requested if the 15-minute
        // throttle allows it.
        super.onBackPressed();
        InternetIntentService mService = new InternetIntentService();
        // 1*60*60*1000/4 = 900000 ms, so syncing happens only when the last stamp is more than 15
        // minutes old; the default of 0 means the first check always syncs.
        if (cf.getFromSharedPreferencesLong("LastPartialSyncDevice", 0) + (1 * 60 * 60 * 1000 / 4) < System.currentTimeMillis()) {
            cf.setSharedPreferencesLong("LastPartialSyncDevice", System.currentTimeMillis());
            InternetIntentService.startSync(this, false);
        }
    }

    /**
     * Shows the subject dialog near the top of the screen without dimming the activity behind it;
     * closing the dialog in any way, including the Add button's cancel, starts a background
     * subject sync when a network is available.
     */
    private void SubjectPopup() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.TOP;
        // Pushes the top-gravity dialog down by 50 converted to pixels.
        wlp.y = cf.ConvertIntoPixel(50);
        window.setAttributes(wlp);
        // The dim flag is cleared after the first `setAttributes`, so the second call is what
        // applies it.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        dialog.setContentView(ViewSubjectView(dialog));
        dialog.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cf.is_network_availble()) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the main thread, and nothing refreshes the list when it
                            // finishes.
                            qf.DocumentSubjectSync();
                        }
                    });
                    thread.start();
                }
            }
        });
    }

    /**
     * Builds the read-only subject list from `ListSubjectArray(0)`. Add closes this dialog and
     * opens the separate add prompt, while Edit replaces the content of the same dialog so it
     * stays open.
     */
    private View ViewSubjectView(final Dialog dialog) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_subject_view, null);
        TextView title = v.findViewById(R.id.dialog_title);
        // The title, like the add prompt's texts, goes through `org_type_rename`.
        title.setText(qf.org_type_rename("Subject"));

        TextView add = v.findViewById(R.id.subject_add);
        TextView edit = v.findViewById(R.id.subject_edit);
        ListView list = v.findViewById(R.id.subject_list);


        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                AddSubjectDialog();
            }
        });

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setContentView(EditSubjectView(dialog));
            }
        });

        List<String> listarray = qf.ListSubjectArray(0);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.subject_spinner, listarray);
        list.setAdapter(dataAdapter);
        return v;
    }

  /**
   * Builds the reorder view, whose Done button swaps the read-only view back into the same dialog
   * and refreshes the activity's list for the current filter.
   */
  private View EditSubjectView(final Dialog dialog) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_subject_edit, null);
        ((TextView) v.findViewById(R.id.dialog_title)).setText(qf.org_type_rename("Subject"));
        ((TextView) v.findViewById(R.id.subject_edit_done)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setContentView(ViewSubjectView(dialog));
                // To refresh the subject list in the activity.
                if(filter == 1) {
                    archivedItemList();
                } else {
                    currentItemList();
                }
            }
        });
        DragListView mDragListView = (DragListView) v.findViewById(R.id.subject_list_edit);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);

        // Reads the names in mode 2, the same mode `move` reorders, so drag positions line up with
        // that list's indices.
        List<String> listarray = qf.ListSubjectArray(2);
        ArrayList<Pair<Long, String>> mItemArray = new ArrayList<>();
        for (int i = 0; i < listarray.size(); i++) {
            // Uses each name's starting index as its long id.
            mItemArray.add(new Pair<>((long) i, listarray.get(i)));
        }

        SubjectAdapter listAdapter = new SubjectAdapter(this);
        mDragListView.setLayoutManager(new LinearLayoutManager(this));
        mDragListView.setAdapter(listAdapter, true);
        // Vertical drags only.
        mDragListView.setCanDragHorizontally(false);

        mDragListView.setDragListListener(new DragListView.DragListListener() {

            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Dropping an item back where it started saves nothing.
                if (fromPosition != toPosition) {
                    move(fromPosition, toPosition);
                }
            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {
            }
        });
        return v;
    }

    /**
     * Repeats the drag on a fresh `ListSubjects(2)` list and saves that order. For example, moving
     * 0 to 2 on [A, B, C] removes A to leave [B, C], then inserts it at 2, giving [B, C, A].
     */
    private void move(int fromPosition, int toPosition) {
        List<DocumentSubject> subjectArray = qf.ListSubjects(2);
        ArrayList<String> subjectName = qf.ListSubjectArray(2);

        DocumentSubject move = subjectArray.get(fromPosition);
        subjectArray.remove(fromPosition);
        subjectArray.add(toPosition, move);

        subjectName.remove(fromPosition);
        subjectName.add(toPosition, move.getSubjectName());

        qf.reorderSubject(subjectArray);

        // Clears "NavUpdated" after every saved reorder.
        cf.setSharedPreferencesBoolean("NavUpdated", false);
    }

    /**
     * Asks for a subject name in a text field whose suggestions are filled by
     * `AddSubjectHintFromAPI`. On OK the name is saved and the visible list rebuilt.
     */
    public void AddSubjectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add " + qf.org_type_rename("Subject"));

        final AutoCompleteTextView input = new AutoCompleteTextView(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("Type your " + qf.org_type_rename("Subject") + " name");
        input.setPadding(cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12),
                cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12));
        qf.AddSubjectHintFromAPI(input);
        builder.setView(input);



        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The typed text is passed to addSubject as it is, including an empty string. The
                // list selected by `filter` is then shown.
                qf.addSubject(input.getText().toString());
                List<DocumentSubject> listarray = qf.ListSubjects(0);
                try {
                    // With the archived filter the archived list is reloaded and the handler
                    // returns; otherwise the current list loaded just above is shown.
                    if (filter == 1) {
                        archivedItemList();
                        return;
                    }
                    SubjectListAdapter mAdapter = new SubjectListAdapter(CourseActivity.this, listarray, 0);
                    subject_list_view.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Together with `onPause`, this stops the poll loop at its next check; `onStart` and
        // `onResume` set the flag back.
        isViewActive = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isViewActive = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        isViewActive = true;
    }

    @Override
    protected void onResume() {
        Log.d("CoursesActivity","onResume");
        super.onResume();

        // Rebuilds whichever list `filter` selects, so changes made in other screens appear on
        // return.
        try {
            if(filter == 1) {
                archivedItemList();
            } else {
                currentItemList();
            }
        } catch(Exception e) {
        }

        qf.CheckOnlineLock();

        InternetIntentService mService = new InternetIntentService();
        // Shares the "LastPartialSyncDevice" stamp and 15-minute throttle with `onBackPressed`, so
        // the two never both sync within that window.
        if (cf.getFromSharedPreferencesLong("LastPartialSyncDevice", 0) + (1 * 60 * 60 * 1000 / 4) < System.currentTimeMillis()) {
            cf.setSharedPreferencesLong("LastPartialSyncDevice", System.currentTimeMillis());
            InternetIntentService.startSync(this, false);
        }

        // A logged-out user is sent to login, but `finish` does not return here, so the lines
        // below, including the poll thread start, still run.
        if (!qf.isLoggedin()) {
            finish();

            Intent inn = new Intent(this, LoginActivity.class);
            startActivity(inn);
        }
        qf.CanCloudUpload();
        // Set again because `onPause` cleared it and the new poll loop needs it to be true.
        isViewActive = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Keeps polling only while the screen is active and this thread is still the one
                // stored in `pollThread`.
                while (CourseActivity.this != null && isViewActive && pollThread == Thread.currentThread()) {
                    if (NotificationCenter.equals("")) {
                        try {
                            Thread.sleep(5000);
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                    }
                    // Checked again after the sleep, so a thread replaced during its sleep stops
                    // before it reads or posts anything.
                    if (pollThread != Thread.currentThread()) {
                        break;
                    }
                    NotificationCenter = cf.getFromSharedPreferences("NotificationCenter");

                    // Views are changed only from the main looper, so the value read on this
                    // thread is handed over by a posted runnable.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // To refresh the content in notification center
                            if (NotificationCenter.equals("")) {
                                notification_center.setBackgroundColor(cf.getColor(R.color.transparent));
                                notification_center.setText("");
                            } else {
                                 // A non-empty notification is shown as HTML on green, and the
                                 // list is rebuilt on each poll while it stays non-empty, about
                                 // once per second.
                                 notification_center.setBackgroundColor(cf.getColor(R.color.green_500));
                                notification_center.setText(cf.setHTML(NotificationCenter));
                                // To refresh the subject list in the activity.
                                try{
                                    if(filter == 1) {
                                        archivedItemList();
                                    } else {
                                        currentItemList();
                                    }
                                }catch (Exception e){}
                            }
                        }
                    });

                    if (CourseActivity.this == null) {
                        isViewActive = false;
                    }
                }
            }

        });
        // Assigned before `start`, so the loop's `pollThread == Thread.currentThread()` test
        // already passes on its first check.
        pollThread = thread;
        thread.start();

    }

}
