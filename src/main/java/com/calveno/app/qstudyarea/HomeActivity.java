package com.calveno.app.qstudyarea;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.interfaces.HomeNavigationDrawerCallbacks;
import com.calveno.app.model.Document;
import com.calveno.app.qlogin.LoginActivity;

/**
 * The home screen after login (started by SplashActivity and WebDeepLinkActivity): the study
 * area TabFragment of the selected subject in R.id.course_container, under the toolbar, with
 * HomeNavigationDrawerFragment as the left drawer. Extra document_local_id (long) opens that
 * document on top.
 */
public class HomeActivity extends AppCompatActivity implements HomeNavigationDrawerCallbacks {

    private Toolbar mToolbar;
    private HomeNavigationDrawerFragment mNavigationDrawerFragment;
    CommonFunctions cf;
    CalvenoFunction qf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cf = new CommonFunctions(HomeActivity.this);
        qf = new CalvenoFunction(HomeActivity.this);

        // Without a login the activity closes and the login screen opens, as in CourseActivity.
        if (!qf.isLoggedin()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        setContentView(R.layout.activity_home);

        mToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);

        mNavigationDrawerFragment = (HomeNavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_drawer);
        mNavigationDrawerFragment.setup(R.id.fragment_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
        mNavigationDrawerFragment.setUserData(qf.GetProfileIdentity(""), cf.getFromSharedPreferences("email"),
                qf.get_download_path() + "profile.png");

        if (savedInstanceState == null) {
            LoadTabFragment();

            long document_local_id = getIntent().getLongExtra("document_local_id", 0);
            if (document_local_id > 0) {
                Document document = qf.getDocumentByLocalId(document_local_id);
                if (document != null) {
                    qf.OpenDocumentInReader(document);
                }
            }
        }
        // The study area just loaded already shows everything stored so far.
        cf.setSharedPreferencesBoolean("NewData", false);
    }

    /**
     * Shows the study area of the selected subject, replacing any previous one.
     */
    private void LoadTabFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.course_container, TabFragment.newInstance(qf.getSelectedSubject().getSubjectName()))
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ContentDetailActivity sets NewData when content is added or managed; the study area is
        // reloaded once for it.
        if (cf.getFromSharedPreferencesBoolean("NewData", false)) {
            cf.setSharedPreferencesBoolean("NewData", false);
            LoadTabFragment();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // The drawer's rows start their screens themselves; no position is reported.
    }

    @Override
    public void onBackPressed() {
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
}
