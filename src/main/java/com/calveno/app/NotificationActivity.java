/*
 * Shows the user's notifications as a paged list fetched from the website's /user/notification/
 * endpoint. onCreate builds the list, adapter and scroll listener, then asks for the first page.
 * Each request runs on a background thread, parses a JSON array into Notification objects and
 * posts the merge back to the main thread. The page, is_loading and is_completed fields are shared
 * by the scroll listener, the worker thread and the posted runnable. Together they prevent
 * overlapping requests and stop further requests once a short page arrives.
 */
package com.calveno.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.calveno.app.adapter.NotificationAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Notification;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity {

    ListView notification_list;

    CommonFunctions cf;

    /**
     * Zero-based index of the next page to request; it only advances on the main thread, after a
     * page has been merged into the list.
     */
    int page = 0;
    /**
     * Becomes true when the list holds fewer than 30 items per page loaded, meaning the last page
     * came back short; after that LoadNotifcationItems starts no request.
     */
    boolean is_completed = false;
    /**
     * True while a request is in flight, so scroll events fired during a load do not start a
     * second thread.
     */
    boolean is_loading = false;


    CalvenoFunction qf;

    CircleProgressBar loading;

    /**
     * Backing list shared by reference with the adapter; pages are appended to it and never
     * replace it.
     */
    ArrayList<Notification> NotificationItems;
    NotificationAdapter NA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // to check for network and load layout
        cf = new CommonFunctions(NotificationActivity.this);
        qf = new CalvenoFunction(NotificationActivity.this);
        if (!cf.is_network_availble()) {
            cf.showMessage("Connect to the internet and try again", 2);
            finish();
        }

        // load notification page
        setContentView(R.layout.activity_notification);
        // Records the time the notifications were last viewed in shared preferences under
        // "LastNotificationChecked".
        cf.setSharedPreferencesLong("LastNotificationChecked", System.currentTimeMillis());

        // initial settings
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        notification_list = findViewById(R.id.notification_list);

        // circular progress bar
        loading = (CircleProgressBar)findViewById(R.id.loading);
        loading.setColorSchemeResources(R.color.myAccentColor, R.color.myAccent3Color, R.color.myAccent4Color, R.color.myAccent5Color, R.color.myAccent2Color);
        loading.setVisibility(View.VISIBLE);

        // to show notification items on the list
        if(NotificationItems == null)
            NotificationItems = new ArrayList<>();
        if(NA == null)
            NA = new NotificationAdapter(NotificationActivity.this, NotificationItems);

        notification_list.setAdapter(NA);

        // for paging
        notification_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is visible. Example: 30 rows with the first visible at 25
                // and 5 shown gives 25 + 5 == 30, so the next page loads. An empty list also
                // matches (0 + 0 == 0), which is why the loading flag guards the call.
                if(firstVisibleItem + visibleItemCount == totalItemCount){
                    LoadNotifcationItems();
                }
            }
        });


        // loading notification items
        LoadNotifcationItems();

    }


    private void  LoadNotifcationItems(){
        // Both flags are read and set on the main thread, so only one worker runs at a time.
        if(!is_completed && !is_loading) {
            is_loading = true;
            loading.setVisibility(View.VISIBLE);
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("platform", "App");
                    params.put("page", page + "");
                    // The page index is sent as a string, together with the fixed platform value
                    // "App".
                    String data = cf.GetRequest(qf.getWebsiteUrl() + "/user/notification/", params);
                    ArrayList<Notification> pageItems = new ArrayList<>();
                    try {
                        JSONArray arr = new JSONArray(data);
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = (JSONObject) arr.get(i);
                            // Every field is read with a throwing getter, so a single object
                            // missing any key abandons the whole page through the catch below.
                            pageItems.add(new Notification(obj.getLong("notifier_id"),
                                    obj.getString("to_name"),
                                    obj.getString("to_email"),
                                    obj.getLong("to_user_id"),
                                    obj.getString("from_name"),
                                    obj.getString("from_email"),
                                    obj.getLong("from_user_id"),
                                    obj.getString("profile_photo"),
                                    obj.getString("subject"),
                                    obj.getString("message"),
                                    obj.getString("action_value"),
                                    obj.getString("action_url"),
                                    obj.getInt("notification_type"),
                                    obj.getInt("email_sent"),
                                    cf.getTimeAgo(cf.DateStringToMillis(obj.getString("sent_on"))),
                                    obj.getString("open_browser_code")
                            ));
                        }
                    } catch (Exception e) {
                        Log.d("JsonDecodeMessage", e.getStackTrace() + "");
                        // The flag reset and message are posted to the main thread because views
                        // cannot be touched from this worker. The page index is left unchanged, so
                        // a later scroll retries the same page.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                is_loading = false;
                                loading.setVisibility(View.INVISIBLE);
                                cf.showMessage("Could not load notifications, try again", 2);
                            }
                        });
                        return;
                    }
                    // Items are appended from the worker thread; the adapter only sees them when
                    // setData runs on the main thread.
                    NotificationItems.addAll(pageItems);
                    // With no notifications at all, one placeholder item from "Admin" is added, so
                    // the list never appears blank.
                    if(NotificationItems.size() == 0)
                        NotificationItems.add(new Notification(0L, null, null, 0L, "Admin", null, 0L, "", "Once you receive notifications, they will appear here", "", null, null, 1, 2, "", "0"));


                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            NA.setData(NotificationItems);
                            // Example: page 0 returns 30 items, and (0+1)*30 = 30 is not greater
                            // than 30, so paging continues. Page 1 then returns 12, giving 42, and
                            // 2*30 = 60 > 42 marks the list complete. The placeholder case gives
                            // 30 > 1, which also completes.
                            if ((page + 1) * 30 > NotificationItems.size()) {
                                is_completed = true;
                            }
                            page = page + 1;
                            is_loading = false;
                            loading.setVisibility(View.INVISIBLE);
                        }
                    };
                    mainHandler.post(myRunnable);  // start
                }
            });
            th.start();
        }else if(!is_loading && (page + 1) * 30 > NotificationItems.size()){
            is_completed = true;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }



}
