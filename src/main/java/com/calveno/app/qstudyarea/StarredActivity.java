/*
 * Shows the user's store items as a list that loads more rows from the website's
 * /store/my_books.php as the user scrolls. RefreshMyBooksFragment shows a refresh message when
 * there is no network. When online, it binds the shared item list to the adapter and installs
 * scroll and click listeners. loadMyBookItems fetches one page on a worker thread and posts the
 * bookkeeping back to the main thread. The fields page, is_loading and is_completed stop
 * overlapping requests; a short page marks the end of the list. Taps open the store detail screen
 * for the item's own id or its parent id, depending on product type.
 */
package com.calveno.app.qstudyarea;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.calveno.app.R;
import com.calveno.app.adapter.StoreMyBooksAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.calveno.app.uimodel.StoreMyBooksListItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StarredActivity extends AppCompatActivity {
    CalvenoFunction qf;
    CommonFunctions cf;
    Context context;
    ListView list_view;

    Toolbar toolbar;

    Button go_to_store_btn;
    WebView webview_message;

    CircleProgressBar loading;
    View parent_view;

    /**
     * Index of the next page to request; it only advances after a successful fetch.
     */
    int page = 0;
    boolean is_loading = false;
    /**
     * Set once the total number of items falls short of the pages requested times 30, after which
     * scrolling fetches nothing more.
     */
    boolean is_completed = false;

    /**
     * Shared by the adapter and the worker thread, which appends fetched rows to it directly.
     */
    ArrayList<StoreMyBooksListItem> myBooksItems;
    StoreMyBooksAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starred);
        context = StarredActivity.this;
        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);
        initToolbar();
        RefreshMyBooksFragment();
    }


    private void RefreshMyBooksFragment(){
        go_to_store_btn = (Button) findViewById(R.id.go_to_store_btn);
        webview_message = (WebView)  findViewById(R.id.webview_message);
        loading = (CircleProgressBar) findViewById(R.id.progress_bar);
        loading.setColorSchemeResources(R.color.myAccentColor, R.color.myAccent3Color,
                R.color.myAccent4Color, R.color.myAccent5Color, R.color.myAccent2Color);
        // When offline, the button turns into REFRESH and reruns this method; page is reset so the
        // next successful run starts from page 0.
        if(!cf.is_network_availble()) {
            go_to_store_btn.setText("REFRESH");
            go_to_store_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RefreshMyBooksFragment();
                }
            });
            webview_message.loadData("<center><h1>This Page requires internet. Please connect to internet and press refresh</h1></center>",
                    "text/html; charset=UTF-8", null);
            go_to_store_btn.setVisibility(View.VISIBLE);
            webview_message.setVisibility(View.VISIBLE);
            loading.setVisibility(View.INVISIBLE);
            page = 0;
            return;
        } else {
            webview_message.setVisibility(View.GONE);
            go_to_store_btn.setVisibility(View.GONE);
        }
        list_view = (ListView) findViewById(R.id.list_view);
        // The list and adapter are created only once, so a refresh keeps the items already loaded.
        if(myBooksItems == null) {
            myBooksItems = new ArrayList<>();
        }
        if(adapter == null) {
            adapter = new StoreMyBooksAdapter(StarredActivity.this, myBooksItems);
        }
        list_view.setAdapter(adapter);
        loadMyBookItems();
        list_view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // First visible row plus visible count equals the total when the last row is on
                // screen, for example 20+10 == 30. A list that fits on one screen, or an empty
                // one, also meets this and so asks for the next page straight away.
                if (i + i1 == i2) {
                    loadMyBookItems();
                }
            }
        });
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Type 1 does nothing on tap, type 2 opens its own id, type 3 opens its parent id,
                // and any other type shows an "Unknown Product" message.
                if(myBooksItems.get(position).getProduct_type() == 1){

                } else if(myBooksItems.get(position).getProduct_type() == 2){
                    Intent intent = new Intent(context, StoreBookDetailActivity.class);
                    intent.putExtra("store_book_id", myBooksItems.get(position).getId());
                    startActivity(intent);
                } else if(myBooksItems.get(position).getProduct_type() == 3){
                    Intent intent = new Intent(context, StoreBookDetailActivity.class);
                    intent.putExtra("store_book_id", myBooksItems.get(position).getParent_id());
                    startActivity(intent);
                } else {
                    cf.showMessage("Unknown Product", 2);
                }
            }
        });
    }

    private void loadMyBookItems() {
        // Returns without fetching while a request is running or the end was reached; the inner
        // check can still set is_completed when idle.
        if(is_completed || is_loading){
            if(!is_loading && (page + 1) * 30 > myBooksItems.size()) {
                is_completed = true;
            }
            return;
        }
        is_loading = true;
        loading.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("method", "retrieve");
                    params.put("page", page+"");
                    // The request carries method=retrieve and the current page number.
                    String reponse = cf.GetRequest(qf.getWebsiteUrl()+"/store/my_books.php", params);
                    JSONArray store_items = new JSONArray(reponse);
                    ArrayList<StoreMyBooksListItem> fetched = new ArrayList<>();
                    for (int i = 0; i< store_items.length(); i++) {
                        JSONObject item = (JSONObject) store_items.get(i);
                        StoreMyBooksListItem store_item = new StoreMyBooksListItem(item.getLong("product_type"),
                                item.getLong("id"), item.getString("type"), item.getString("name"),
                                item.getString("image"), item.getString("description"), item.getLong("parent_id"));
                        fetched.add(store_item);
                    }
                    myBooksItems.addAll(fetched);
                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            is_loading = false;
                            loading.setVisibility(View.INVISIBLE);
                        }
                    });
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setNewData(myBooksItems);
                        // Checked before page is incremented. For example, page 0 returns 30
                        // items, and 30 > 30 is false, so loading goes on; page 1 returns 12, and
                        // 60 > 42 is true, so the list is complete.
                        if ((page + 1) * 30 > myBooksItems.size()) {
                            is_completed = true;
                        }
                        page++;
                        is_loading = false;
                        loading.setVisibility(View.INVISIBLE);
                        // If no items came back at all, the button leading to the store is shown.
                        if(myBooksItems.size()<=0) {
                            //if the list is empty
                            go_to_store_btn.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Must run after setContentView, because the toolbar is looked up in the inflated layout.
     */
    private void initToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle("Starred Items");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
