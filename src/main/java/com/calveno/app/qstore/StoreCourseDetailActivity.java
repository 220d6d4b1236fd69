/*
 * Shows the store page for one subject: a toolbar titled with the selected_subject extra, a tab
 * pager of suggestion fragments, and a horizontal book carousel that scrolls itself. The org_type
 * value is read from the "Offering" JSON in shared preferences before the tabs are built, because
 * it decides whether the Most Popular tab is added. refreshPage either shows a refresh button when
 * offline or fetches two book lists on a background thread, then interleaves them into the
 * carousel on the main thread. The carousel's repeating scroll runnable and the loading dialog are
 * both cleaned up in onDestroy.
 */
package com.calveno.app.qstore;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.calveno.app.R;
import com.calveno.app.adapter.LatestItemAdapter;
import com.calveno.app.adapter.ViewPagerAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.LatestStoreBookItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreCourseDetailActivity extends AppCompatActivity {
    Context context;
    CommonFunctions cf;
    CalvenoFunction qf;
    TabLayout tabLayout;
    Dialog loading;
    Toolbar toolbar;
    ViewPager viewPager;
    /**
     * Replaced in onCreate by the selected_subject extra, which is null if the Intent lacks that
     * extra; it is used as the title, the fragment argument and the query sent to the server.
     */
    String selectedSubject="";
    int posi = 0;
    /**
     * Stays 0 when no offer details are stored, in which case both tabs are shown.
     */
    int org_type_value;
    String sort = "0";
    String filter = "publisher_type:0;book_type:0";
    CoordinatorLayout ll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_course_detail);
        context = StoreCourseDetailActivity.this;
        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);

        // Shown while the book lists load and dismissed on the main thread once the carousel is
        // built or fails.
        loading = cf.getRotatingProgressDialog();
        ll = (CoordinatorLayout)findViewById(R.id.ll_layout);
        Intent intent = getIntent();
        selectedSubject = intent.getStringExtra("selected_subject");
        posi = intent.getIntExtra("position",0);

        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle(selectedSubject);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        // The tabs take their titles from the adapter set on the pager further down, so the tab
        // labels are the ones passed to addFragment.
        tabLayout.setupWithViewPager(viewPager);
        Bundle bundle = new Bundle();
        bundle.putString("selectedSubject",selectedSubject);

        // If the stored value is missing or not a JSON object the exception is swallowed and
        // org_type_value keeps its default.
        try{
            JSONObject offer_details = new JSONObject(cf.getFromSharedPreferences("Offering",""));
            initOffer(offer_details);
        } catch (Exception e){}


        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), 1);

        // The suggestion tab is always added first; its label runs "Organization" through
        // org_type_rename, the same label used for the second list's carousel items.
        adapter.addFragment(InstituteFragment.newInstance(selectedSubject),"Suggestion by "+qf.org_type_rename("Organization"));
        // With org_type 3 only the suggestion tab exists; any other value, including the default
        // 0, also adds Most Popular.
        if(org_type_value!=3){
            adapter.addFragment(PopularFragment.newInstance(selectedSubject),"Most Popular");
        }
        viewPager.setAdapter(adapter);

        refreshPage();

    }

    /**
     * getInt throws when org_type is absent or not a number, and the catch leaves org_type_value
     * unchanged.
     */
    private void initOffer(JSONObject offer_details) {
        try{
            org_type_value = offer_details.getInt("org_type");
        } catch (Exception e){}
    }

    /**
     * Can be called again from the refresh button, so every branch resets the visibility of the
     * refresh controls.
     */
    private void refreshPage(){
        final Button refresh = (Button)findViewById(R.id.refresh);
        final TextView network_text = (TextView)findViewById(R.id.network_text);
        if(cf.is_network_availble()) {
            refresh.setVisibility(View.GONE);
            network_text.setVisibility(View.GONE);

            // A failure to show the dialog is only printed and loading carries on.
            try{loading.show();}catch (Exception e){e.printStackTrace();}
            new Thread(new Runnable() {
                public void run() {
                    // Both requests ask for the homepage lists for the subject sorted by 1; they
                    // differ only in filter, the first with publisher_type 1 and publisher_id 0,
                    // the second with publisher_type 2.
                    HashMap<String, String> postData = new HashMap<>();
                    postData.put("method","homepage");
                    postData.put("q",selectedSubject);
                    postData.put("filter","publisher_type:1;publisher_id:0;book_type:0");
                    postData.put("sort","1");
                    HashMap<String, String> institutePostData = new HashMap<>();
                    institutePostData.put("method","homepage");
                    institutePostData.put("q",selectedSubject);
                    institutePostData.put("filter","publisher_type:2;book_type:0");
                    institutePostData.put("sort","1");
                    // The two requests run one after the other on this thread, so the UI runnable
                    // is posted only after both have returned.
                    final String latest_data = cf.GetRequest(qf.getWebsiteUrl() + "/store/get_books.php", postData, false);
                    final String inst_latest_data = cf.GetRequest(qf.getWebsiteUrl() + "/store/get_books.php", institutePostData, false);
                    final String instituteSuggestionLabel = "Suggestion by "+qf.org_type_rename("Organization");


                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // If either reply is not a JSON array the whole carousel is
                                // skipped, but the layout is still shown and the dialog dismissed
                                // below.
                                JSONArray arr_json = new JSONArray(latest_data);
                                JSONArray instituteGroups = new JSONArray(inst_latest_data);

                                final ArrayList<LatestStoreBookItem> arrayList = new ArrayList<>();
                                // Up to five subjects with up to five books each are read from
                                // the first response.
                                for(int i=0;i<Math.min(5, arr_json.length());i++) {
                                    // Subject i of the first reply is paired with group i of the
                                    // second reply by position, not by name.
                                    JSONObject subject_json = (JSONObject) arr_json.get(i);
                                    String subject = subject_json.getString("name");
                                    JSONArray json_array = (JSONArray) subject_json.get("books");
                                    for (int j = 0; j < Math.min(5, json_array.length()); j++) {
                                        LatestStoreBookItem item = new LatestStoreBookItem();
                                        item.setBook_name(((JSONObject) json_array.get(j)).getString("book_name"));
                                        item.setStore_book_id(((JSONObject) json_array.get(j)).getLong("store_book_id"));
                                        item.setThumbnail_url(((JSONObject) json_array.get(j)).getString("thumbnail_url"));
                                        item.setShort_description("");
                                        item.setTotal_tax_percent(((JSONObject)json_array.get(j)).getString("total_tax_percent"));
                                        item.setPrice(((JSONObject) json_array.get(j)).getString("sale_price"));
                                        item.setSubject(subject);
                                        item.setSuggestion_by("Suggestion by calveno");
                                        arrayList.add(item);

                                        // Each first-list book j is followed by book j of the
                                        // matching second-list group; with five first-list books
                                        // and two second-list books the order is C0, I0, C1, I1,
                                        // C2, C3, C4. A missing group, book or field is swallowed
                                        // and only the first-list item is kept, and second-list
                                        // books past the first-list count are never added.
                                        try {
                                            JSONObject instituteGroup = (JSONObject) instituteGroups.get(i);
                                            String instituteSubject = instituteGroup.getString("name");

                                            try {
                                                JSONArray instituteBooks = (JSONArray) instituteGroup.get("books");
                                                LatestStoreBookItem instituteItem = new LatestStoreBookItem();
                                                try {
                                                    JSONObject instituteBook = (JSONObject) instituteBooks.get(j);
                                                    try {
                                                        instituteItem.setBook_name(instituteBook.getString("book_name"));
                                                        try {
                                                            instituteItem.setStore_book_id(instituteBook.getLong("store_book_id"));
                                                            instituteItem.setThumbnail_url(instituteBook.getString("thumbnail_url"));
                                                            instituteItem.setShort_description("");
                                                            instituteItem.setTotal_tax_percent(instituteBook.getString("total_tax_percent"));
                                                            instituteItem.setPrice(instituteBook.getString("sale_price"));
                                                            instituteItem.setSubject(instituteSubject);
                                                            instituteItem.setSuggestion_by(instituteSuggestionLabel);
                                                            // Added only after every field has been read, so a
                                                            // second-list book missing any field is left out
                                                            // entirely.
                                                            arrayList.add(instituteItem);
                                                        } catch (Exception e){}
                                                    } catch (Exception e){}
                                                } catch (Exception e){}
                                            } catch (Exception e){}
                                        } catch (Exception e){}
                                    }
                                }
                                // The carousel is built only when the first reply has at least one
                                // subject; second-list books alone never show.
                                if (arr_json.length() > 0) {

                                    final RecyclerView listview = (RecyclerView) findViewById(R.id.subject_view);
                                    listview.setHasFixedSize(true);
                                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                                    listview.setLayoutManager(layoutManager);
                                    RecyclerView.Adapter mAdapter = new LatestItemAdapter(context, arrayList);
                                    listview.setAdapter(mAdapter);

                                    // PagerSnapHelper makes each scroll settle on exactly one
                                    // item, which the five-second advance relies on.
                                    SnapHelper snapHelper = new PagerSnapHelper();
                                    snapHelper.attachToRecyclerView(listview);

                                    listview.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                        @Override
                                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                            super.onScrolled(recyclerView, dx, dy);
                                            // findFirstCompletelyVisibleItemPosition returns -1
                                            // when no item is fully visible, so the next
                                            // auto-advance then scrolls to item 0.
                                            currentPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                                        }
                                    });
                                    // Created inside the main-thread runnable, so it posts to the
                                    // main looper; keeping it in carouselHandler lets onDestroy
                                    // stop the loop.
                                    final Handler handler = new Handler();
                                    carouselHandler = handler;
                                    // Auto-advance the carousel every 5 seconds, wrapping to the start
                                    handler.postDelayed(new Runnable() {
                                        int count = 0;

                                        @Override
                                        public void run() {
                                            // Wraps to the start: with 10 items and position 9,
                                            // currentPosition becomes -1 and the scroll goes to
                                            // item 0.
                                            if (currentPosition == listview.getAdapter().getItemCount() - 1) {
                                                currentPosition = -1;
                                            }
                                            listview.smoothScrollToPosition(currentPosition + 1);
                                            // Posts itself again, so the loop runs every 5000 ms
                                            // until its callbacks are removed.
                                            handler.postDelayed(this, 5000);
                                        }
                                    }, 5000);
                                }
                            } catch(Exception e) {
                                Log.d("ContentValues", "Error", e);
                            }

                            // Runs after both success and failure, so the page is never left
                            // hidden behind the dialog.
                            ll.setVisibility(View.VISIBLE);
                            loading.dismiss();
                        }
                    });
                }
            }).start();

        } else {
            network_text.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.VISIBLE);
            // The button reruns the full check, so a later tap with network available fetches the
            // lists.
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshPage();
                }
            });
        }
    }
    /**
     * Written by the scroll listener and read by the auto-advance runnable; both run on the main
     * thread.
     */
    private int currentPosition;
    private Handler carouselHandler;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(loading!=null && loading.isShowing())
            loading.dismiss();
        if(carouselHandler!=null)
            carouselHandler.removeCallbacksAndMessages(null);
    }
}
