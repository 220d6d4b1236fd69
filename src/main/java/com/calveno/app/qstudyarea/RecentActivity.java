/*
 * Lists recent documents in a RecyclerView, using the documents that
 * ListDocumentsBySubjectAndDocumentType returns for the "All Subjects" subject with type 0. The
 * adapter is built in onCreate and rebuilt with a fresh query in every onResume, so the list
 * reflects changes made on other screens. onCreate may also start a background homepage sync
 * through ProcessResponse, and the toolbar's up arrow acts as back.
 */
package com.calveno.app.qstudyarea;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.adapter.RecentActivityAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentSubject;

import java.util.List;

public class RecentActivity extends AppCompatActivity {

    RecyclerView recentlyView;
    List<Document> documents;
    CommonFunctions cf;
    CalvenoFunction qf;
    DocumentSubject documentSubjects;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent);
        qf = new CalvenoFunction(RecentActivity.this);
        cf = new CommonFunctions(RecentActivity.this);
        initToolbar();

        // Any exception from the sync check is swallowed, so the list below is still set up.
        try {
            ProcessResponse();
        } catch (Exception e){
        }
        recentlyView = (RecyclerView) findViewById(R.id.recently_opened);
        recentlyView.setHasFixedSize(true);
        recentlyView.setLayoutManager(new LinearLayoutManager(this));
        documents = qf.ListDocumentsBySubjectAndDocumentType(qf.getSubject("All Subjects"), 0);
        // An empty DocumentSubject is given to the adapter, both here and in onResume.
        documentSubjects = new DocumentSubject();
        RecentActivityAdapter adapter = new RecentActivityAdapter(documents, documentSubjects, RecentActivity.this);
        recentlyView.setAdapter(adapter);




    }


    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the list is queried twice on first launch;
        // later runs pick up documents opened elsewhere.
        documents = qf.ListDocumentsBySubjectAndDocumentType(qf.getSubject("All Subjects"), 0);
        RecentActivityAdapter adapter = new RecentActivityAdapter(documents, documentSubjects, RecentActivity.this);
        recentlyView.setAdapter(adapter);
    }

    private void ProcessResponse(){
        try {


            // Syncs only when online and more than one hour (60*60*1000 ms) has passed since the
            // stored "LastHomepageSyncDevice" time; a missing value reads as 0, so the first
            // online launch always syncs.
            if(cf.is_network_availble() && (System.currentTimeMillis() - cf.getFromSharedPreferencesLong("LastHomepageSyncDevice", 0)) > 60*60 * 1000){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // HomePageSync runs on its own thread and the screen does not wait for it.
                        qf.HomePageSync();
                    }
                }).start();
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {

                            }
                        };
                        mainHandler.post(myRunnable);
                    } catch (Exception e){

                    }
                }
            }).start();
        } catch (Exception e){

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow is handled exactly like the back button.
        if(id == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle("Recent Activity");
        setSupportActionBar(toolbar);
        // setSupportActionBar must run first, or getSupportActionBar returns no bar to set the
        // arrow on.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
