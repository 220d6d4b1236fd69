/*
 * Runs a six-step profile setup wizard: the activity hosts a ViewPager2 whose six pages are all
 * instances of the nested fragment, and each fragment picks its layout from its position argument
 * (name, photo, topics, gender and birth date, organization type, organization details). The one
 * Next button is rebound on every page change to verifyStep for the page now shown. verifyStep
 * either returns an error for a toast or copies field values into the shared static params map,
 * and on the last page it posts them through UpdateProfile. Static context, helpers and params are
 * set in onCreate and read by the fragments, so the activity must exist before any page is built.
 * Camera and gallery results come back through onActivityResult and are copied to profile.png,
 * while a worker thread started in onCreate caches the server profile that fragments parse to
 * prefill fields.
 */
package com.calveno.app.qlogin;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.calveno.app.R;
import com.calveno.app.adapter.ChipAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Variables;
import com.calveno.app.model.VerificationErrors;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ProfileWizard extends AppCompatActivity {

    /**
     * Request codes passed by the photo page's popup menu to startActivityForResult on the hosting
     * activity. Results therefore arrive in this class's onActivityResult, which tells the camera
     * and gallery paths apart by these values.
     */
    private static final int GALLERY_PICK_REQUEST_CODE = 100;
    private static final int CAMERA_CAPTURE_REQUEST_CODE = 200;
    /**
     * Static so the static nested fragment class can reach the activity context and helpers;
     * onCreate replaces them each time an activity instance is created.
     */
    static Context context;
    static CalvenoFunction qf;
    static CommonFunctions cf;
    /**
     * Collects form values step by step, keyed by the names the profile endpoint receives. Because
     * it is static it outlives a single activity instance, so values from an earlier visit remain
     * until a step overwrites them.
     */
    static HashMap<String, String> params = new HashMap<>();
    Toolbar toolbar;
    /**
     * Set by the camera menu item to the file the capture intent writes to, and read in
     * onActivityResult when the capture returns.
     */
    public static String currentPhotoPath = "";
    /**
     * Its value is the same literal the fragment reads back in onCreateView. Changing one string
     * without the other makes Bundle.getInt return its default of 0, so every page would build as
     * the name page.
     */
    private String CURRENT_STEP_POSITION_KEY = "CURRENT_STEP_POSITION_KEY";
    /**
     * Mirrors the pager's current page; the page-change callback writes it and onBackPressed reads
     * it.
     */
    public int mCurrentPosition = 0;
    private ViewPager2 mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These are assigned before super.onCreate because the framework can recreate saved
        // fragments during that call, and each fragment's field initializer already reads cf.
        cf = new CommonFunctions(this);
        qf = new CalvenoFunction(this);
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_wizard);

        mViewPager = findViewById(R.id.viewPager2);
        mViewPager.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager(), this));
        // With swiping disabled, pages change only through the button and back navigation, so a
        // page cannot be left forward without passing verifyStep.
        mViewPager.setUserInputEnabled(false);

        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Log.d("ContentValues", "onPageSelected: "+position);
                mCurrentPosition = position;
                // The button belongs to the activity layout rather than to a page, so its listener
                // is replaced on every selection and each listener captures the position it was
                // made for.
                Button nxt = findViewById(R.id.nex);

                // Pages 0 to 4 advance only when verifyStep returns null; for example, a blank
                // name on page 0 shows the error toast and the pager stays on page 0.
                if (position < 5) {
                    nxt.setText("Next");
                    nxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VerificationErrors verificationErrors = verifyStep(position);
                            if (verificationErrors != null) {
                                Toast.makeText(ProfileWizard.this, "" + verificationErrors.getErrorMessage(), Toast.LENGTH_SHORT).show();
                                Log.d("ContentValues", "onClick: "+verificationErrors.getErrorMessage());
                            } else {
                                // Reading the pager's current item instead of the captured
                                // position keeps the step relative to the page actually shown.
                                int nextPosition = mViewPager.getCurrentItem() + 1;

                                mViewPager.setCurrentItem(nextPosition, true);
                            }
                        }
                    });
                } else if (position == 5) {
                    // On the last page the button submits: verifyStep(5) stores the detail fields
                    // and starts the upload. Its result is not checked because that step always
                    // yields null.
                    nxt.setText("Complete");
                    nxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            verifyStep(position);
                        }
                    });
                }
            }
        });
        // initToolbar must run after setContentView, since it looks the toolbar up in that layout;
        // UpdateProfileDetails then refreshes the cached profile on a worker thread.
        initToolbar();
        UpdateProfileDetails();
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar lookup returns it
        // here and the up arrow can be enabled.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is routed to onBackPressed so it steps back through pages the
        // same way as the system back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back moves one page left, and only page 0 leaves the activity; for example, from page 3 it
     * shows page 2. Values already put into params are kept.
     */
    public void onBackPressed() {
        if (mCurrentPosition == 0) {
            super.onBackPressed();
        } else {
            mViewPager.setCurrentItem(mCurrentPosition - 1);
        }
    }

    /**
     * Creates a new fragment for each of the six positions and passes the position in the
     * arguments bundle, from which the fragment picks its layout. The count of 6 must stay in step
     * with the position branches in onCreateView, verifyStep and the page-change callback.
     */
    public final class MyViewPagerAdapter extends FragmentStateAdapter {

        public MyViewPagerAdapter(FragmentManager fragmentManager, ProfileWizard profileWizard) {
            super(fragmentManager, profileWizard.getLifecycle());
        }

        @Override
        public Fragment createFragment(int position) {
            ProfileDetailsFragment details = new ProfileDetailsFragment();
            Bundle args = new Bundle();
            args.putInt(CURRENT_STEP_POSITION_KEY, position);
            Log.d("ContentValues", "createFragment: "+position);
            details.setArguments(args);
            return details;
        }

        @Override
        public int getItemCount() {
            return 6;
        }
    }

    /**
     * Checks and stores the values of page pos, returning an error to show or null to allow moving
     * on. Views are found through the activity's whole hierarchy, so that page's view must be
     * attached. Inside the try blocks any exception, such as a view not being found, is swallowed
     * and the step passes with nothing stored.
     */
    private VerificationErrors verifyStep(int pos) {
        Log.d("activitystatus", "verifystep()" + pos);
        if (pos == 0) {
            try {
                EditText edt = (EditText) findViewById(R.id.first_name);
                // Trimming only affects the emptiness check: a name made of spaces is rejected,
                // while a name with surrounding spaces passes and is stored untrimmed on the next
                // line.
                String enteredName = edt.getText().toString().trim();
                if (enteredName.equals("")) {
                    return new VerificationErrors("Please enter your name to continue");
                }
                params.put("name", edt.getText().toString());
            } catch (Exception ignored) {
            }
        } else if (pos == 1) {
            // The photo step never blocks. When profile.png exists in the download path, its file
            // URI is stored; otherwise the step returns null and adds no photo field.
            File profile = new File(qf.get_download_path() + "profile.png");

            if (profile.exists()) {
                params.put("profile_photo", "file://" + qf.get_download_path() + "profile.png");
            } else {
                return null;
            }
        } else if (pos == 2) {
            // Blocks until qf.ListSubjectArray(0) holds at least two entries: with one topic added
            // the toast appears, and with two the pager moves on.
            if (qf.ListSubjectArray(0).size() < 2) {
                return new VerificationErrors("Enter a few Topics");
            }
        } else if (pos == 3) {
            final RadioButton male = (RadioButton) findViewById(R.id.button_male);
            final RadioButton female = (RadioButton) findViewById(R.id.button_female);
            final RadioButton dontprefer = (RadioButton) findViewById(R.id.button_dontprefer);

            final EditText dob = (EditText) findViewById(R.id.dob);
            try {
                // The stored code comes from the first checked button in the order male, female,
                // other, giving 1, 2 or 3.
                if (!female.isChecked() && !male.isChecked() && !dontprefer.isChecked()) {
                    return new VerificationErrors("Please select your gender");
                }

                // Gender is stored before the date check, so a rejected date still leaves the new
                // gender code in params.
                if (male.isChecked()) {
                    params.put("gender", "1");
                } else if (female.isChecked()) {
                    params.put("gender", "2");
                } else {
                    params.put("gender", "3");
                }
                // The placeholder text marks an unset date; it is also the default the page shows
                // when no date is cached.
                if (dob.getText().toString().trim().equals("YYYY-MM-DD")) {
                    return new VerificationErrors("Please enter your Date of Birth to continue");
                }
                params.put("dob", dob.getText().toString());
            } catch (Exception ignored) {
            }
        } else if (pos == 4) {

            final RadioButton school = (RadioButton) findViewById(R.id.button_school);
            final RadioButton university = (RadioButton) findViewById(R.id.button_university);
            final RadioButton organization = (RadioButton) findViewById(R.id.button_organization);

            try {
                // Any one checked option passes; with none checked the error returns before
                // anything is stored.
                if (!organization.isChecked() && !university.isChecked() && !school.isChecked()) {
                    return new VerificationErrors("Please select one of the option");
                }

                // Org type codes are 3 school, 2 organization and 1 university. They are kept both
                // in params and in the "orgtype" preference. These codes must match the ones
                // updateOrgDetailsPage switches on.
                if (school.isChecked()) {
                    params.put("org_type", "3");
                    cf.setSharedPreferences("orgtype", "3");
                } else if (organization.isChecked()) {
                    params.put("org_type", "2");
                    cf.setSharedPreferences("orgtype", "2");
                } else {
                    params.put("org_type", "1");
                    cf.setSharedPreferences("orgtype", "1");
                }
            } catch (Exception ignored) {
            }
        } else if (pos == 5) {
            // All seven detail fields are stored, including those hidden for the chosen
            // organization type, so a hidden field sends whatever text it holds, often the
            // prefilled profile value.
            final AppCompatAutoCompleteTextView university_name = (AppCompatAutoCompleteTextView) findViewById(R.id.university_name);
            final AppCompatAutoCompleteTextView college_name = (AppCompatAutoCompleteTextView) findViewById(R.id.college_name);
            final AppCompatAutoCompleteTextView degree = (AppCompatAutoCompleteTextView) findViewById(R.id.degree);
            final AppCompatAutoCompleteTextView stream = (AppCompatAutoCompleteTextView) findViewById(R.id.stream);
            final AppCompatAutoCompleteTextView semester = (AppCompatAutoCompleteTextView) findViewById(R.id.term);
            final AppCompatAutoCompleteTextView classroom = (AppCompatAutoCompleteTextView) findViewById(R.id.section);
            final AppCompatAutoCompleteTextView usnumber = (AppCompatAutoCompleteTextView) findViewById(R.id.usn);

            try {
                params.put("university_name", university_name.getText().toString().trim());
                params.put("college_name", college_name.getText().toString().trim());
                params.put("degree", degree.getText().toString().trim());
                params.put("stream", stream.getText().toString().trim());
                params.put("semester", semester.getText().toString().trim());
                params.put("section", classroom.getText().toString().trim());
                params.put("usn", usnumber.getText().toString().trim());
                // The upload starts only after every field is in params; an exception while
                // reading any view skips it and leaves the wizard open.
                this.UpdateProfile();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Adds the fixed request fields and posts the accumulated params on a new thread; on a saved
     * reply the activity finishes from the main thread. The nested fragment has a copy of this
     * routine that finishes its host activity instead.
     */
    private void UpdateProfile() {
        Log.d("activitystatus", "updateprofile()");
        params.put("submit", "submit");
        params.put("platform", "App");
        params.put("method", "modify");
        // The worker thread gets its own copy, so later edits to the shared params on the main
        // thread cannot change the map while it is being sent.
        final HashMap<String, String> snapshot = new HashMap<>(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String returnValue = cf.PostRequest(qf.getWebsiteUrl() + "/user/profile.php", snapshot);
                // Only a reply that holds the profile is stored, as both the session and the
                // cached "profile". The last-sync value is reset to 0 before HomePageSync runs. On
                // a network or server failure nothing is stored and the wizard stays open.
                final boolean saved = returnValue.contains("user_id");
                if (saved) {
                    qf.SetLoggedInSesion(returnValue);
                    cf.setSharedPreferences("profile", returnValue);
                    cf.setSharedPreferencesLong("LastHomepageSyncDevice", 0);
                    qf.HomePageSync();
                }
                // Toasts and finish must run on the main thread, so the outcome is posted to a
                // handler on the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!saved) {
                                cf.showMessage("Could not save your profile", 2);
                                return;
                            }
                            cf.showMessage("Profile Saved Successfully", 2);
                            // The wizard closes only after a saved reply; after a failure every
                            // page stays as it was, so Complete can be pressed again.
                            ProfileWizard.this.finish();
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Resolves a content URI to a filesystem path by reading the "_data" column of the first row.
     * It returns null when the query gives no cursor or no rows, and it closes the cursor on both
     * paths.
     */
    public String getFilePathFromUri(Uri uri) {
        String[] projection = {"_data"};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        String filePath;
        if (cursor != null && cursor.moveToFirst()) {
            filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            cursor.close();
        } else {
            filePath = null;
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Performs the same lookup as getFilePathFromUri but through the activity's own resolver; it
     * returns null only when the query yields no cursor.
     */
    private String getAbsolutePathFromUri(Uri uri) {
        String[] projection = {"_data"};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        int columnIndex = cursor.getColumnIndexOrThrow("_data");
        cursor.moveToFirst();
        String filePath = cursor.getString(columnIndex);
        cursor.close();
        return filePath;
    }

    /**
     * One class serves all six pages. Each instance keeps its own position and parsed profile,
     * while static members and the activity's statics carry state between pages.
     */
    public static class ProfileDetailsFragment extends Fragment {

        View v;
        int position;
        ChipAdapter chipAdapter;
        ArrayList<String> array;
        /**
         * Static so that page 4, which sets it on clicks and on prefill, and page 5, which lays
         * out by it, share one value across separate fragment instances. Its codes follow
         * org_type: 1 university, 2 organization, 3 school.
         */
        static int selectedOrgType;

        JSONObject user = null;
        /**
         * Read once when the fragment is constructed, so it holds whatever profile JSON was cached
         * at that moment; a fetch finishing later does not reach pages already built.
         */
        String profile = cf.getFromSharedPreferences("profile", "");

        /**
         * The pager's adapter calls this with true when a page becomes the current one. position
         * is set only in onCreateView, so before the view exists it is 0 and the check fails. For
         * page 5 this redoes the layout, picking up an organization type chosen on page 4 after
         * page 5 was first built.
         */
        @Override
        public void setMenuVisibility(final boolean visible) {
            super.setMenuVisibility(visible);
            if (visible && position == 5) {
                updateOrgDetailsPage(user);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            position = getArguments().getInt("CURRENT_STEP_POSITION_KEY");
            array = new ArrayList<>();
            try {
                // A cache that does not parse leaves user null, and each page then falls back to
                // preferences or blank controls. An empty JSON object parses fine and instead
                // makes each key lookup fail on its own.
                user = new JSONObject(profile);
            } catch (Exception ignored) {
                user = null;
            }

            v = null;

            if (position == 0) {
                v = inflater.inflate(R.layout.profilew_1_name, container, false);

                final EditText edt = (EditText) v.findViewById(R.id.first_name);
                if (user != null) {
                    try {
                        edt.setText(user.getString("name"));
                    } catch (Exception ignored) {
                    }
                } else {
                    // Without a profile, the name comes from the "name" preference and is written
                    // back under both "name" and "secName", so the two keys end up holding the
                    // same text.
                    edt.setText(cf.getFromSharedPreferences("name", ""));
                    String name = edt.getText().toString();
                    String secName = edt.getText().toString();

                    cf.setSharedPreferences("name", name);
                    cf.setSharedPreferences("secName", secName);
                }
            } else if (position == 1) {
                v = inflater.inflate(R.layout.profilew_2_photo, container, false);

                final CircleImageView profile_photo = (CircleImageView) v.findViewById(R.id.profile_photo);
                TextView chooseImage = (TextView) v.findViewById(R.id.choose_image);
                File file = new File(qf.get_download_path() + "profile.png");
                if (file.exists()) {

                    // The cached image for this path is dropped first, because a new photo is
                    // written under the same file name and would otherwise still show the old
                    // bitmap.
                    Picasso.with(context).invalidate(new File(qf.get_download_path() + "profile.png"));
                    Picasso.with(context).load(new File(qf.get_download_path() + "profile.png"))
                            .resize(250, 250)
                            .centerCrop()
                            .error(R.drawable.avatar)
                            .into(profile_photo);
                } else {

                    Picasso.with(context).load(R.drawable.avatar).into(profile_photo);
                }

                chooseImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        PopupMenu popupMenu = new PopupMenu(getContext(), chooseImage);
                        popupMenu.getMenuInflater().inflate(R.menu.popup_menu_profile_image, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.popup_gallery:
                                        // ACTION_OPEN_DOCUMENT returns a document URI, which
                                        // onActivityResult turns into a path through
                                        // getRealPathFromUri. Launching through the activity sends
                                        // the result there instead of to this fragment.
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                                        intent.setType("image/*");
                                        getActivity().startActivityForResult(intent, GALLERY_PICK_REQUEST_CODE);
                                        return true;
                                    case R.id.popup_camera:
                                        Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        cam.resolveActivity(context.getPackageManager());
                                        // The capture file is named from the current time in
                                        // seconds followed by "_calveno_IMG.jpeg", inside the
                                        // app's external pictures directory. Its path is kept in
                                        // currentPhotoPath so onActivityResult can find it.
                                        String timestamp = Long.toString(getCurrentTimeStamp());
                                        File image = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), timestamp + "_calveno_IMG.jpeg");
                                        currentPhotoPath = "" + image;
                                        // The camera app writes through a FileProvider URI; the
                                        // authority string must match a provider the app declares,
                                        // or getUriForFile throws.
                                        cam.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, "com.calveno.app.fileprovider", image));
                                        getActivity().startActivityForResult(cam, CAMERA_CAPTURE_REQUEST_CODE);
                                        return true;
                                }
                                // Any other menu item is also reported as handled.
                                return true;
                            }
                        });
                        popupMenu.show();
                    }
                });
            } else if (position == 2) {
                try {
                    v = inflater.inflate(R.layout.profilew_3_topic, container, false);

                    final AutoCompleteTextView subject_name = (AutoCompleteTextView) v.findViewById(R.id.subjects_name);
                    subject_name.setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.listview_border));
                    // qf fills this field's suggestions; picking one triggers the item listener
                    // below.
                    qf.AddSubjectHintFromAPI(subject_name);
                    RecyclerView subject_list = (RecyclerView) v.findViewById(R.id.subject_list);
                    subject_list.setNestedScrollingEnabled(false);
                    FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
                    subject_list.setLayoutManager(layoutManager);
                    chipAdapter = new ChipAdapter(getContext(), qf.ListSubjectArray(0));
                    subject_list.setAdapter(chipAdapter);
                    subject_name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Picking a suggestion adds it, clears the field and rebuilds the
                            // chips from a fresh list. The chip view therefore always mirrors
                            // qf.ListSubjectArray(0), the same list verifyStep counts.
                            qf.addSubject(subject_name.getText().toString());
                            subject_name.setText("");
                            chipAdapter = new ChipAdapter(getContext(), qf.ListSubjectArray(0));
                            subject_list.setAdapter(chipAdapter);
                        }

                    });
                } catch (Exception ignored) {
                }
            } else if (position == 3) {
                v = inflater.inflate(R.layout.profilew_4_gender, container, false);
                final RadioButton male = (RadioButton) v.findViewById(R.id.button_male);
                final RadioButton female = (RadioButton) v.findViewById(R.id.button_female);
                final RadioButton dontprefer = (RadioButton) v.findViewById(R.id.button_dontprefer);

                TextView skipbtn = (TextView) v.findViewById(R.id.skip_btn_1);
                skipbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skip posts params as they stand without running verifyStep on this page
                        // or any later one, so gender, birth date and organization fields may be
                        // missing from the request.
                        UpdateProfile();
                    }
                });
                try {
                    // Checked state follows the profile's gender code 1, 2 or 3. Any other code, a
                    // missing key or a null user clears all three buttons, the last two cases
                    // through the caught exception.
                    if ((user.getString("gender")).equals("1")) {
                        male.setChecked(true);
                        female.setChecked(false);
                        dontprefer.setChecked(false);
                    } else if ((user.getString("gender")).equals("2")) {
                        female.setChecked(true);
                        male.setChecked(false);
                        dontprefer.setChecked(false);
                    } else if ((user.getString("gender")).equals("3")) {
                        dontprefer.setChecked(true);
                        male.setChecked(false);
                        female.setChecked(false);
                    } else {
                        male.setChecked(false);
                        female.setChecked(false);
                        dontprefer.setChecked(false);
                    }
                } catch (Exception ignored) {
                    male.setChecked(false);
                    female.setChecked(false);
                    dontprefer.setChecked(false);
                }
                final AppCompatEditText dob = (AppCompatEditText) v.findViewById(R.id.dob);
                // A profile without a "dob" key leaves the layout's own text in the field. Without
                // any profile, the "dob" preference is used, defaulting to the placeholder that
                // verifyStep rejects.
                if (user != null) {
                    try {
                        dob.setText(user.getString("dob"));
                    } catch (Exception ignored) {
                    }
                } else {
                    dob.setText(cf.getFromSharedPreferences("dob", "YYYY-MM-DD"));
                }
                dob.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With the placeholder showing, the picker opens at the fixed year, month
                        // index and day given below, where month index 0 is the first month.
                        // Otherwise the current text seeds the picker, and text that fails to
                        // parse falls back to today's date.
                        if (dob.getText().toString().equals("YYYY-MM-DD")) {
                            Calendar calender = Calendar.getInstance();
                            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog datePickerDialog, int years, int months, int days) {
                                    // The picker's month is zero-based, so one is added; months
                                    // and days below 10 get a leading zero. For example, month
                                    // index 2 and day 5 become "03" and "05", so the text ends in
                                    // -03-05.
                                    months = months + 1;
                                    String monthss;
                                    String dayss;
                                    if (months < 10) {
                                        monthss = "0" + months;
                                    } else {
                                        monthss = "" + months;
                                    }
                                    if (days < 10) {
                                        dayss = "0" + days;
                                    } else {
                                        dayss = "" + days;
                                    }
                                    String date = years + "-" + monthss + "-" + dayss;
                                    dob.setText(date);
                                }
                            }, 1995, 0, 1);
                            datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
                            datePickerDialog.setAccentColor(getResources().getColor(R.color.myPrimaryColor));
                        } else {
                            try {
                                DatePickerDialog dpd = DatePickerDialog.newInstance(
                                        new DatePickerDialog.OnDateSetListener() {
                                            @Override
                                            public void onDateSet(DatePickerDialog datePickerDialog, int years, int months, int days) {
                                                months = months + 1;
                                                String monthss;
                                                String dayss;
                                                if (months < 10) {
                                                    monthss = "0" + months;
                                                } else {
                                                    monthss = "" + months;
                                                }
                                                if (days < 10) {
                                                    dayss = "0" + days;
                                                } else {
                                                    dayss = "" + days;
                                                }
                                                String date = years + "-" + monthss + "-" + dayss;
                                                dob.setText(date);
                                            }
                                        },
                                        Integer.parseInt(dob.getText().toString().split("-")[0]),
                                        Integer.parseInt(dob.getText().toString().split("-")[1]) - 1,
                                        Integer.parseInt(dob.getText().toString().split("-")[2])
                                );

                                dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");
                                dpd.setAccentColor(getResources().getColor(R.color.myPrimaryColor));
                            } catch (Exception ignored) {
                                // The fallback picker is seeded with today's date from the device
                                // calendar.
                                Calendar calender = Calendar.getInstance();
                                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePickerDialog datePickerDialog, int years, int months, int days) {
                                        months = months + 1;
                                        String monthss;
                                        String dayss;
                                        if (months < 10) {
                                            monthss = "0" + months;
                                        } else {
                                            monthss = "" + months;
                                        }
                                        if (days < 10) {
                                            dayss = "0" + days;
                                        } else {
                                            dayss = "" + days;
                                        }
                                        String date = years + "-" + monthss + "-" + dayss;
                                        dob.setText(date);
                                    }
                                }, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH));

                                datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
                                datePickerDialog.setAccentColor(getResources().getColor(R.color.myPrimaryColor));
                            }
                        }
                    }
                });
            } else if (position == 4) {
                v = inflater.inflate(R.layout.profilew_6_orgtype, container, false);

                final RadioButton university = (RadioButton) v.findViewById(R.id.button_university);
                // Clicks record the choice in selectedOrgType so page 5 can lay out for it.
                // verifyStep reads the checked buttons separately.
                university.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RadioButton radioButton = (RadioButton) v;
                        if (radioButton.isChecked()) {
                            selectedOrgType = 1;
                        }
                    }
                });
                final RadioButton school = (RadioButton) v.findViewById(R.id.button_school);
                school.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RadioButton radioButton = (RadioButton) v;
                        if (radioButton.isChecked()) {
                            selectedOrgType = 3;
                        }
                    }
                });
                final RadioButton organization = (RadioButton) v.findViewById(R.id.button_organization);
                organization.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RadioButton radioButton = (RadioButton) v;
                        if (radioButton.isChecked()) {
                            selectedOrgType = 2;
                        }
                    }
                });

                // Like the skip button on page 3, this posts params as collected so far and
                // bypasses verifyStep.
                TextView skipbtn = (TextView) v.findViewById(R.id.skip_btn_2);
                skipbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UpdateProfile();
                    }
                });
                // Stays 0 when user is null or has no integer org_type. Then no option is checked,
                // but selectedOrgType still defaults to 1, the university layout.
                int orgType = 0;
                try {
                    // getInt also accepts a numeric string such as "2", because org.json coerces
                    // strings that parse as numbers; any other value throws and orgType stays 0.
                    orgType = user.getInt("org_type");
                    selectedOrgType = orgType;
                } catch (Exception ignored) {
                }

                // Each known code checks its own button and sets selectedOrgType to the same code.
                // An unknown code, for example 4, clears all three buttons and falls back to 1.
                if (orgType == 1) {
                    school.setChecked(false);
                    organization.setChecked(false);
                    university.setChecked(true);

                    selectedOrgType = 1;
                } else if (orgType == 2) {
                    school.setChecked(false);
                    university.setChecked(false);
                    organization.setChecked(true);

                    selectedOrgType = 2;
                } else if (orgType == 3) {
                    organization.setChecked(false);
                    university.setChecked(false);
                    school.setChecked(true);

                    selectedOrgType = 3;
                } else {
                    school.setChecked(false);
                    organization.setChecked(false);
                    university.setChecked(false);

                    selectedOrgType = 1;
                }
            } else if (position == 5) {
                v = inflater.inflate(R.layout.profilew_7_orgdetails, container, false);
                // Fills and lays out the fields at once with the organization type known now;
                // setMenuVisibility repeats this when the page becomes current.
                updateOrgDetailsPage(this.user);
            }
            return v;
        }

        /**
         * Performs the same upload as the activity's UpdateProfile and is used by the skip
         * buttons: it posts the shared params and finishes the host activity on a saved reply. If
         * the fragment is detached by then, getActivity() returns null and the resulting exception
         * is swallowed.
         */
        private void UpdateProfile() {
            Log.d("activitystatus", "updateprofile()");
            params.put("submit", "submit");
            params.put("platform", "App");
            params.put("method", "modify");
            final HashMap<String, String> snapshot = new HashMap<>(params);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String returnValue = cf.PostRequest(qf.getWebsiteUrl() + "/user/profile.php", snapshot);
                    final boolean saved = returnValue.contains("user_id");
                    if (saved) {
                        qf.SetLoggedInSesion(returnValue);
                        cf.setSharedPreferences("profile", returnValue);
                        cf.setSharedPreferencesLong("LastHomepageSyncDevice", 0);
                        qf.HomePageSync();
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!saved) {
                                    cf.showMessage("Could not save your profile", 2);
                                    return;
                                }
                                cf.showMessage("Profile Saved Successfully", 2);
                                getActivity().finish();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            }).start();
        }

        /**
         * Prefills the detail fields from the profile, then shows, hides and relabels them for
         * selectedOrgType. It reads the fragment's inflated view v, so it must run after
         * onCreateView. With a null profile it returns at once, leaving the layout's defaults and
         * no skip listener.
         */
        void updateOrgDetailsPage(JSONObject user) {
            if (user == null) {
                return;
            }
            Log.d("Position", "Position updating");

            TextView skipbtn = (TextView) v.findViewById(R.id.skip_btn_3);
            skipbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UpdateProfile();
                }
            });


            final AppCompatAutoCompleteTextView university_name = (AppCompatAutoCompleteTextView) v.findViewById(R.id.university_name);
            final AppCompatAutoCompleteTextView college_name = (AppCompatAutoCompleteTextView) v.findViewById(R.id.college_name);
            final AppCompatAutoCompleteTextView degree = (AppCompatAutoCompleteTextView) v.findViewById(R.id.degree);
            final AppCompatAutoCompleteTextView stream = (AppCompatAutoCompleteTextView) v.findViewById(R.id.stream);
            final AppCompatAutoCompleteTextView semester = (AppCompatAutoCompleteTextView) v.findViewById(R.id.term);
            final AppCompatAutoCompleteTextView classroom = (AppCompatAutoCompleteTextView) v.findViewById(R.id.section);
            final AppCompatAutoCompleteTextView usnumber = (AppCompatAutoCompleteTextView) v.findViewById(R.id.usn);

            // Only the four fields that can get suggestion adapters below receive a white dropdown
            // background.
            university_name.setDropDownBackgroundResource(R.color.white);
            college_name.setDropDownBackgroundResource(R.color.white);
            degree.setDropDownBackgroundResource(R.color.white);
            stream.setDropDownBackgroundResource(R.color.white);

            TextView univ = (TextView) v.findViewById(R.id.university_name_str);
            TextView coll = (TextView) v.findViewById(R.id.college_name_str);
            TextView deg = (TextView) v.findViewById(R.id.degree_str);
            TextView str = (TextView) v.findViewById(R.id.stream_str);
            TextView sem = (TextView) v.findViewById(R.id.term_str);
            TextView sec = (TextView) v.findViewById(R.id.section_str);
            TextView usn = (TextView) v.findViewById(R.id.usn_str);
            // Each field is filled in its own try, so a missing key skips only that field while
            // the rest are still filled.
            try {
                university_name.setText(user.getString("university_name"));
            } catch (Exception ignored) {
            }
            try {
                college_name.setText(user.getString("college_name"));
            } catch (Exception ignored) {
            }
            try {
                degree.setText(user.getString("degree"));
            } catch (Exception ignored) {
            }
            try {
                stream.setText(user.getString("stream"));
            } catch (Exception ignored) {
            }
            try {
                semester.setText(user.getString("semester"));
            } catch (Exception ignored) {
            }
            try {
                classroom.setText(user.getString("section"));
            } catch (Exception ignored) {
            }
            try {
                usnumber.setText(user.getString("usn"));
            } catch (Exception ignored) {
            }

            // The layout follows the static selection rather than the profile passed in, so a
            // choice just made on page 4 wins over the saved org_type.
            int orgType = selectedOrgType;
            Log.d("Position", "Position org -> " + orgType);
            // The organization layout hides the university, term and section fields and relabels
            // the others for a company, with department and designation suggestions.
            if (orgType == 2) {
                Log.d("orgtype", "" + orgType);

                university_name.setVisibility(View.GONE);
                college_name.setVisibility(View.VISIBLE);
                degree.setVisibility(View.VISIBLE);
                stream.setVisibility(View.VISIBLE);
                usnumber.setVisibility(View.VISIBLE);
                semester.setVisibility(View.GONE);
                classroom.setVisibility(View.GONE);
                univ.setVisibility(View.GONE);
                coll.setVisibility(View.VISIBLE);
                deg.setVisibility(View.VISIBLE);
                str.setVisibility(View.VISIBLE);
                usn.setVisibility(View.VISIBLE);
                sem.setVisibility(View.GONE);
                sec.setVisibility(View.GONE);

                coll.setText("Company Name");
                str.setText("Department");
                deg.setText("Designation");
                usn.setText("Employee ID");

                college_name.setHint("Company Name");
                stream.setHint("Department");
                stream.setAdapter(new ArrayAdapter<>(context, R.layout.custom_list_view, R.id.items, new Variables().department_company));
                // A threshold of 1 makes suggestions appear after the first typed character.
                stream.setThreshold(1);
                degree.setHint("Designation");
                degree.setAdapter(new ArrayAdapter<>(context, R.layout.custom_list_view, R.id.items, new Variables().designation));
                degree.setThreshold(1);
                usnumber.setHint("Employee ID");

            } else if (orgType == 3) {
                // The school layout hides degree and stream; the university field becomes the
                // board name with board suggestions, alongside school, roll number, class and
                // section.
                Log.d("orgtype", "" + orgType);

                university_name.setVisibility(View.VISIBLE);
                college_name.setVisibility(View.VISIBLE);
                degree.setVisibility(View.GONE);
                stream.setVisibility(View.GONE);
                usnumber.setVisibility(View.VISIBLE);
                semester.setVisibility(View.VISIBLE);
                classroom.setVisibility(View.VISIBLE);
                univ.setVisibility(View.VISIBLE);
                coll.setVisibility(View.VISIBLE);
                deg.setVisibility(View.GONE);
                str.setVisibility(View.GONE);
                usn.setVisibility(View.VISIBLE);
                sem.setVisibility(View.VISIBLE);
                sec.setVisibility(View.VISIBLE);

                university_name.setHint("Board Name");
                university_name.setAdapter(new ArrayAdapter<>(context, R.layout.custom_list_view, R.id.items, new Variables().school_board));
                university_name.setThreshold(1);
                college_name.setHint("School Name");
                usnumber.setHint("Roll Number");
                semester.setHint("Class/Grade");
                classroom.setHint("Section");

                univ.setText("Board Name");
                coll.setText("School Name");
                usn.setText("Roll Number");
                sem.setText("Class/Grade");
                sec.setText("Section");
            } else {
                // Any other code, including 1 and the fallback, uses the university layout with
                // every field shown and university, degree and department suggestions.
                Log.d("orgtype", "" + orgType);
                university_name.setVisibility(View.VISIBLE);
                college_name.setVisibility(View.VISIBLE);
                degree.setVisibility(View.VISIBLE);
                stream.setVisibility(View.VISIBLE);
                usnumber.setVisibility(View.VISIBLE);
                semester.setVisibility(View.VISIBLE);
                classroom.setVisibility(View.VISIBLE);
                univ.setVisibility(View.VISIBLE);
                coll.setVisibility(View.VISIBLE);
                deg.setVisibility(View.VISIBLE);
                str.setVisibility(View.VISIBLE);
                usn.setVisibility(View.VISIBLE);
                sem.setVisibility(View.VISIBLE);
                sec.setVisibility(View.VISIBLE);

                university_name.setHint("University Name");
                university_name.setAdapter(new ArrayAdapter<>(context, R.layout.custom_list_view, R.id.items, new Variables().university));
                university_name.setThreshold(1);
                college_name.setHint("College Name");
                semester.setHint("Term (Semester/Trimester)");
                stream.setHint("Department/Stream");
                stream.setAdapter(new ArrayAdapter<>(context, R.layout.custom_list_view, R.id.items, new Variables().department_college));
                stream.setThreshold(1);
                usnumber.setHint("USN/Roll Number");
                degree.setHint("Degree/Program");
                degree.setAdapter(new ArrayAdapter<>(context, R.layout.custom_list_view, R.id.items, new Variables().degree));
                degree.setThreshold(1);
                classroom.setHint("Section");

                univ.setText("University Name");
                coll.setText("College Name");
                sem.setText("Term (Semester/Trimester)");
                str.setText("Department/Stream");
                usn.setText("USN/Roll Number");
                deg.setText("Degree/Program");
                sec.setText("Section");
            }
        }
    }

    /**
     * Handles results of the photo page's camera and gallery intents. Both paths copy the chosen
     * image over profile.png in the download path, which verifyStep(1) and the photo page look
     * for, then show the source file in the page's image view.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String captureUri = "" + CropImage.getCaptureImageOutputUri(context);
        if (requestCode == CAMERA_CAPTURE_REQUEST_CODE && resultCode == RESULT_OK) {
            // currentPhotoPath is the path set when the camera intent was launched from the photo
            // page's menu.
            File sourceFile = new File(currentPhotoPath);
            File destFile = new File(qf.get_download_path() + "profile.png");
            cf.copy(sourceFile, destFile);
            final CircleImageView profile_photo = findViewById(R.id.profile_photo);
            Picasso.with(context).load(sourceFile).error(R.drawable.calveno_icon).into(profile_photo);
        } else if (requestCode == GALLERY_PICK_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri selectedImageUri = data.getData();
            // A gallery image whose path cannot be resolved returns null here and is ignored, so
            // no copy happens and the previous photo stays.
            final String picturePath = getRealPathFromUri(selectedImageUri);
            if (picturePath != null) {
                File sourceFile = new File(picturePath);
                File destFile = new File(qf.get_download_path() + "profile.png");
                cf.copy(sourceFile, destFile);
                final CircleImageView profile_photo = findViewById(R.id.profile_photo);
                Picasso.with(context).load(sourceFile).error(R.drawable.calveno_icon).into(profile_photo);
            }
        }
    }

    /**
     * Converts wall-clock milliseconds to whole seconds, truncating; for example, 1,999 ms gives
     * 1.
     */
    private static long getCurrentTimeStamp() {
        long currentTime = System.currentTimeMillis();
        return TimeUnit.MILLISECONDS.toSeconds(currentTime);
    }


    /**
     * Finds a filesystem path for a picked document by taking its display name and searching
     * external MediaStore images for that name. The first row the query returns wins when several
     * images share the name. A missing name, a missing type or no match returns null.
     */
    private String getRealPathFromUri(Uri contentUri) {
        String mFileName = DocumentFile.fromSingleUri(this, contentUri).getName();
        ContentResolver contentResolver = getContentResolver();
        String mimeType = contentResolver.getType(contentUri);

        if (mFileName != null && mimeType != null) {
            Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Images.Media.DATA};
            String selection = MediaStore.Images.Media.DISPLAY_NAME + " = ?";
            String[] selectionArgs = {mFileName};

            Cursor cursor = contentResolver.query(mediaUri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                String filePath = cursor.getString(columnIndex);
                cursor.close();
                return filePath;
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Shows a cropper in a dialog for the image at path, locked to the ratiox:ratioy aspect (for
     * example 1 and 1 for a square). On Crop it saves the result through cf.saveScaledBitmap with
     * size to dest, drops Picasso's cache for that file and reloads the profile view from it.
     * Cancel only dismisses.
     */
    public void CropProfileImage(final String path, final String dest, int ratiox, int ratioy, final int size) {
        final CircleImageView profile_photo = (CircleImageView) findViewById(R.id.profile_photo);
        final CropImageView cropImageView = new CropImageView(context);
        Bitmap originalBitmap = BitmapFactory.decodeFile(path);
        cropImageView.setImageBitmap(originalBitmap);
        cropImageView.setAspectRatio(ratiox, ratioy);
        cropImageView.setFixedAspectRatio(true);
        AlertDialog.Builder dBuilder = new AlertDialog.Builder(context, R.style.FloatingDialog);
        dBuilder.setView(cropImageView);
        dBuilder.setPositiveButton("Crop", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Bitmap cropped = cropImageView.getCroppedImage();
                cf.saveScaledBitmap(cropped, size, dest, null);
                Picasso.with(context).invalidate(new File(dest));
                Picasso.with(context).load(new File(dest)).error(R.drawable.calveno_icon).into(profile_photo);
                dialog.dismiss();
            }
        });
        dBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Any exception while showing the dialog is printed instead of propagating.
        try {
            dBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the cached "profile" preference from the server on a worker thread. getProfileData
     * never returns null; on failure it yields an empty object, so the cache then holds {} and
     * later pages see a profile with no fields.
     */
    private void UpdateProfileDetails() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject userprofile = getProfileData();

                cf.setSharedPreferences("profile", userprofile.toString());
            }
        }).start();
    }

    /**
     * Sends a GET with platform=App to a lookup service and parses the reply. An error or a reply
     * that is not JSON is logged and an empty object is returned, so callers never get null.
     */
    public JSONObject getUserLocation() {
        HashMap<String, String> params = new HashMap<>();
        params.put("platform", "App");
        try {
            String response = cf.GetRequest("http://iplookup.example", params);
            return new JSONObject(response);
        } catch (Exception ignored) {
            Log.d("Error", "Unable to get Location Data from IP");
        }
        return new JSONObject();
    }

    /**
     * Fetches the user's profile as JSON with platform=App. On any failure it shows a toast
     * through the main looper, because it is called from a worker thread, and returns an empty
     * object.
     */
    public JSONObject getProfileData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("platform", "App");
        try {
            String response = cf.GetRequest(qf.getWebsiteUrl() + "/user/profile.php", params);
            return new JSONObject(response);
        } catch (Exception ignored) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cf.showMessage("Unable to Load your Profile", 2);
                }
            });
        }
        return new JSONObject();
    }
}
