/*
 * Shows the logged-in user's profile: name, email, photo, an edit button and a pager with a Report
 * tab. onCreate finishes when the user is not logged in or is offline; otherwise it shows a
 * progress dialog and builds the page. The profile is drawn first from JSON cached in shared
 * preferences under "profile", then refreshed from /user/profile.php on a background thread. A
 * non-empty result is re-cached and passed to qf.SetLoggedInSesion. UpdateProfile runs again on
 * every onResume, so returning from the edit wizard shows fresh data.
 */
package com.calveno.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.material.tabs.TabLayout;
import com.calveno.app.adapter.ViewPagerAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.qlogin.ProfileWizard;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    CommonFunctions cf;
    CalvenoFunction qf;
    CircleImageView profile_photo;
    TextView name, email, edit;
    GoogleApiClient mGoogleApiClient;
    TabLayout tabLayout;
    ViewPager viewPager;
    Context context;
    private Toolbar mToolbar;
    /**
     * Rotating progress dialog created in onCreate; initProfile dismisses it both on success and
     * when filling the views fails.
     */
    Dialog Progress;
    ScrollView scrollView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cf = new CommonFunctions(ProfileActivity.this);
        qf = new CalvenoFunction(ProfileActivity.this);
        context = ProfileActivity.this;
        // The login check comes before the network check, so a logged-out user leaves without any
        // message.
        if (!qf.isLoggedin()) {
            finish();
        } else if (!cf.is_network_availble()) {
            cf.showMessage("Please connect online before viewing profile", 2);
            finish();
        } else {
            Progress = cf.getRotatingProgressDialog();
            LoadProfilePage();
        }
    }

    private void LoadProfilePage() {

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // The Facebook SDK is initialised before the layout is inflated and before socialSignOut
        // can query its access token.
        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.activity_profile_v2);

        mToolbar =  findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Profile");

        profile_photo = findViewById(R.id.profile_photo);
        name = findViewById(R.id.name);
        email = findViewById(R.id.email);
        edit = findViewById(R.id.edit_profile);
        tabLayout = findViewById(R.id.tab_layout);

        viewPager = findViewById(R.id.viewPager);

        tabLayout.setupWithViewPager(viewPager);
        scrollView = findViewById(R.id.scroll_view);
        // Starts the page at the top.
        scrollView.scrollTo(0, 0);


        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Network availability is checked at click time, because the wizard needs the
                // internet.
                if (cf.is_network_availble()) {
                    Intent profileEdit = new Intent(ProfileActivity.this, ProfileWizard.class);
                    startActivity(profileEdit);
                } else {
                    cf.alertDialog("Network Problem", "This Section requires Internet. Please connect to Internet and try again");
                }
            }
        });

        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), 1);
        pagerAdapter.addFragment(new ReportFragment(), "Report");
        viewPager.setAdapter(pagerAdapter);


        // load profile page from sharedpreferences
        try {
            // If the cached value is absent or not valid JSON, the exception is ignored and the
            // page waits for the network refresh.
            JSONObject data = new JSONObject(cf.getFromSharedPreferences("profile"));
            initProfile(data);
        } catch (Exception e) {
            // no cached profile yet
        }

        // load profile page from the network
        UpdateProfile();

    }

    private void UpdateProfile() {

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // getProfileData never returns null; on failure it returns an empty object.
                final JSONObject user = getProfileData();


                // An empty object means the request or parse failed, so the cache and session are
                // overwritten only with a real profile.
                if (user.length() > 0) {
                    cf.setSharedPreferences("profile", user.toString());
                    qf.SetLoggedInSesion(user.toString());
                }

                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An empty profile makes initProfile fail on the "name" key; that
                            // failure is handled there and still dismisses the progress dialog.
                            initProfile(user);
                        } catch (Exception e) {

                        }
                    }
                };
                mainHandler.post(myRunnable);  // start

            }
        });
        th.start();

    }


    private void initProfile(JSONObject profile) {

        try {

            int org_type = profile.optInt("org_type");

            // An empty name shows the placeholder "Your name".
            if (!profile.getString("name").equals(""))
                name.setText(profile.getString("name"));
            else
                name.setText("Your name");


            email.setText(profile.getString("email"));

            // A downloaded profile.png takes precedence over the remote URL. Invalidating
            // Picasso's cache entry for that file makes a picture replaced on disk show up,
            // resized and centre-cropped to 250×250.
            if (new File(qf.get_download_path() + "profile.png").exists()) {
                Picasso.with(context).invalidate(new File(qf.get_download_path() + "profile.png"));
                Picasso.with(context).load((new File(qf.get_download_path() + "profile.png"))).resize(250, 250).centerCrop().error(R.drawable.avatar).into(profile_photo);
            } else {
                if (!profile.getString("profile_photo").equals(""))
                    Picasso.with(context).load(profile.getString("profile_photo")).error(R.drawable.avatar).into(profile_photo);
                else
                    Picasso.with(context).load(R.drawable.avatar).into(profile_photo);
            }


            // Dismissal is posted to the main looper; the catch dismisses the dialog directly when
            // any field is missing.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    Progress.dismiss();
                }
            };
            mainHandler.post(myRunnable);
        } catch (Exception e) {
            Progress.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The up arrow behaves like the system back button.
                onBackPressed();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();

    }


    /**
     * Signs out of Google only while the API client is connected, and out of Facebook only when an
     * access token exists; both results are ignored.
     */
    private void socialSignOut() {

        //GPLUS
        if (mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {

                        }
                    });
        }

        //FB
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }


    }

    /**
     * Called on the worker thread, it blocks on the HTTP request. Any failure, network or JSON,
     * posts a toast to the main thread and returns an empty JSONObject.
     */
    public JSONObject getProfileData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("platform", "App");

        JSONObject profile = new JSONObject();
        try {
            profile = new JSONObject(cf.GetRequest(qf.getWebsiteUrl() + "/user/profile.php", params));
        } catch (Exception e) {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    cf.showMessage("Unable to Load your Profile", 2);
                }
            };
            mainHandler.post(myRunnable);  // start
        }
        return profile;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including right after onCreate, so the first launch issues two
        // profile requests.
        UpdateProfile();
    }
}
