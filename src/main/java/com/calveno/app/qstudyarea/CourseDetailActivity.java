/*
 * Hosts a `CourseDetailFragment` for one subject, passing the subject name, position and archived
 * flag from the launching intent as the fragment's arguments. A new fragment replaces the old one
 * in `onCreate`, on every `onResume`, and whenever `activateChanges` is called. While resumed, it
 * registers a `QuikBroadCastReceiver` (given this activity) for the
 * "com.calveno.app.COURSE_DETAIL_REFRESH" action, and unregisters it in `onPause`.
 */
package com.calveno.app.qstudyarea;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.calveno.app.QuikBroadCastListener;
import com.calveno.app.QuikBroadCastReceiver;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;

import org.json.JSONArray;

public class CourseDetailActivity extends AppCompatActivity implements QuikBroadCastListener {

    Toolbar toolbar;
    Fragment fragment;
    /**
     * Taken from the "selected_subject" extra and also used as the toolbar title; it is null if
     * the extra is absent.
     */
    String selectedSubject = "";
    CommonFunctions cf;
    CalvenoFunction qf;
    JSONArray recommended_book;
    QuikBroadCastReceiver mReceiver;
    boolean mIsReceiverRegistered = false;
    /**
     * Position from the "position" extra, 0 if absent, passed on as "posi".
     */
    int posi;
    /**
     * The "is_archived" extra, 0 if absent.
     */
    int isArchived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_detail);

        cf = new CommonFunctions(this);
        qf = new CalvenoFunction(this);

        recommended_book = new JSONArray();

        selectedSubject = getIntent().getStringExtra("selected_subject");
        posi = getIntent().getIntExtra("position", 0);
        isArchived = getIntent().getIntExtra("is_archived", 0);
        initToolbar();

        fragment = new CourseDetailFragment();
        changeFragment(fragment);
    }

    /**
     * Packs the three intent values into a new Bundle and replaces the container's fragment, so
     * each call starts a fragment with the same arguments.
     */
    public void changeFragment(Fragment fragment) {
        Bundle arguments = new Bundle();
        arguments.putInt("posi", posi);
        arguments.putString("selected_subject", selectedSubject);
        arguments.putInt("is_archived", isArchived);

        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.store_container, fragment).commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The flag stops a second registration when `onResume` runs again without an `onPause`
            // in between.
            if (mIsReceiverRegistered == false) {
                if (mReceiver == null) {
                    mReceiver = new QuikBroadCastReceiver(this);
                }
                registerReceiver(mReceiver, new IntentFilter("com.calveno.app.COURSE_DETAIL_REFRESH"));
                mIsReceiverRegistered = true;
            }
            // Replaced on every resume, so the detail content reloads each time the screen
            // returns.
            fragment = new CourseDetailFragment();
            changeFragment(fragment);

        } catch (Exception e) {
            Log.e("CourseDetailActivity", "Failed to resume course detail", e);
        }
    }

    @Override
    protected void onPause() {
        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
            // Dropped after unregistering so the next `onResume` creates a fresh receiver.
            mReceiver = null;
            mIsReceiverRegistered = false;
        }
        super.onPause();
    }

    // Initializing toolbar
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        // The toolbar shows the selected subject's name.
        toolbar.setTitle(selectedSubject);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void activateChanges(Context context, String action) {
      fragment = new CourseDetailFragment();
      changeFragment(fragment);
    }
}
