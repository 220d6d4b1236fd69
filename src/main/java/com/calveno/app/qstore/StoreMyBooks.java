/*
 * Shows the user's purchased store items as a list that loads page by page and opens the right
 * screen for each tapped item. Offline, it shows a message with a Refresh button that runs the
 * whole setup again; online, it reuses one item list and one adapter across refreshes. Pages are
 * fetched on a new thread and their results are posted back to the main thread. Fields page,
 * is_loading and is_completed control when another page may be requested. Reaching the bottom of
 * the list asks for the next page until a short page marks the list as complete.
 */
package com.calveno.app.qstore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.calveno.app.R;
import com.calveno.app.adapter.StoreMyBooksAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.uimodel.StoreMyBooksListItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreMyBooks extends Fragment {
    Context context;
    CommonFunctions cf;
    CalvenoFunction qf;
    View parent_view;
    Button go_to_store_btn;
    WebView webview_message;
    CircleProgressBar loading;

    ListView list_view;
    StoreMyBooksAdapter adapter;
    ArrayList<StoreMyBooksListItem> myBooksItems;
    /**
     * Index of the next page to request; it advances only after a page is parsed without error.
     */
    int page = 0;
    /**
     * Set before a fetch starts and cleared only in the main-thread runnable, so only one page
     * request runs at a time.
     */
    boolean is_loading = false;
    /**
     * Once set, scrolling requests nothing more; only the offline path clears it.
     */
    boolean is_completed = false;

    public StoreMyBooks() {
    }
    public static StoreMyBooks newInstance() {
        return new StoreMyBooks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent_view = inflater.inflate(R.layout.fragment_store_wishlist, container, false);
        // Runs the full setup on each view creation, looking up the views again from the new
        // layout.
        RefreshMyBooksFragment();
        return parent_view;
    }

    private void RefreshMyBooksFragment() {

        go_to_store_btn = (Button)parent_view.findViewById(R.id.go_to_store_btn);
        webview_message = (WebView)parent_view.findViewById(R.id.webview_message);
        loading = (CircleProgressBar)parent_view.findViewById(R.id.progress_bar);
        loading.setColorSchemeResources(R.color.myAccentColor, R.color.myAccent3Color, R.color.myAccent4Color, R.color.myAccent5Color, R.color.myAccent2Color);

        if (!cf.is_network_availble()) {

            //show message box with refresh button
            go_to_store_btn.setText("REFRESH");
            // Refresh runs the whole setup again, and the online branch takes over once the
            // network is back.
            go_to_store_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RefreshMyBooksFragment();
                }
            });
            webview_message.loadData("<center><h1>This Page requires internet. Please connect to internet and press refresh</h1></center>", "text/html; charset=UTF-8", null);
            go_to_store_btn.setVisibility(View.VISIBLE);
            webview_message.setVisibility(View.VISIBLE);
            loading.setVisibility(View.INVISIBLE);
            this.page =0;
            // Loading starts again from the first page, so earlier items are dropped.
            if (myBooksItems != null) {
                myBooksItems.clear();
            }
            is_completed = false;
        }
        else {
            webview_message.setVisibility(View.GONE);
            go_to_store_btn.setVisibility(View.GONE);
            go_to_store_btn.setText("Go to Qstore");
            // Replaces the refresh handler, so the same button then leads to the store home page
            // instead.
            go_to_store_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((StoreActivity) getActivity()).GoToHomepage();
                }
            });

            list_view = (ListView)parent_view.findViewById(R.id.list_view);
            // The item list and adapter survive refreshes, so the adapter keeps pointing at the
            // same list that later pages are added to.
            if (myBooksItems == null) {
                myBooksItems = new ArrayList<>();
            }
            if (adapter == null) {
                adapter = new StoreMyBooksAdapter(getActivity(), myBooksItems);
            }
            list_view.setAdapter(adapter);


            // Starts the first page at once; later pages come from scrolling.
            loadMyBookItems();


            list_view.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // True once the last row is on screen, and also when all rows fit on screen
                    // (e.g. 0 + 5 == 5). A short list therefore keeps asking for pages until
                    // is_completed is set; the guard in loadMyBookItems drops requests made while
                    // one is running.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        loadMyBookItems();
                    }
                }
            });

            list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Type 1 opens subscriptions, type 2 opens the book's own detail page, type 3
                    // opens the detail page of its parent_id, and any other type shows a message.
                    if (myBooksItems.get(position).getProduct_type() == 1) { //Subscription
                        ((StoreActivity)getActivity()).GotoSubscription();
                    }
                    else if (myBooksItems.get(position).getProduct_type() == 2) {
                        Intent intent = new Intent(context, StoreBookDetailActivity.class);
                        intent.putExtra("store_book_id", myBooksItems.get(position).getId());
                        startActivity(intent);
                    }
                    else if (myBooksItems.get(position).getProduct_type() == 3) {
                        Intent intent = new Intent(context, StoreBookDetailActivity.class);
                        intent.putExtra("store_book_id", myBooksItems.get(position).getParent_id());
                        startActivity(intent);
                    }
                    else {
                       cf.showMessage("Unknown Product", 2);
                    }

                }
            });
        }




    }

    private void loadMyBookItems() {
        // Only one fetch at a time, and none once the list is complete.
        if ((is_completed != true) && (is_loading != true)) {

            is_loading = true;
            loading.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {

                    boolean ok = false;
                    try {
                        HashMap<String, String> paramMap = new HashMap<>();
                        paramMap.put("method", "retrieve");
                        // The page index is sent as text, e.g. "2" for the third page.
                        paramMap.put("page", page+"");
                        String server_response = cf.GetRequest(qf.getWebsiteUrl()+"/store/my_books.php", paramMap);
                        // A non-array response or a missing field throws. Nothing from that page is
                        // kept, and the page does not advance below.
                        JSONArray responseArray = new JSONArray(server_response);
                        // Items are gathered separately so that a page that fails part-way adds
                        // nothing to the shared list.
                        ArrayList<StoreMyBooksListItem> pageItems = new ArrayList<>();
                        for (int i=0;i<responseArray.length();i++) {

                            JSONObject jsonObject = (JSONObject)responseArray.get(i);

                            StoreMyBooksListItem item = new StoreMyBooksListItem(
                                    jsonObject.getLong("product_type"),
                                    jsonObject.getLong("id"),
                                    jsonObject.getString("type"),
                                    jsonObject.getString("name"),
                                    jsonObject.getString("image"),
                                    jsonObject.getString("description"),
                                    jsonObject.getLong("parent_id"));

                            pageItems.add(item);

                        }
                        myBooksItems.addAll(pageItems);
                        ok = true;

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Copied into a final local so that the posted runnable can read it.
                    final boolean succeeded = ok;
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Pages are taken to hold 30 items, and loading stops once the list is
                            // short of 30 × pages fetched. After page 0 with 18 items, 30 > 18
                            // marks it complete; with exactly 30 items, page 1 is requested next.
                            // A failed page leaves the list untouched: refreshing it would lay it
                            // out, and its onScroll would start the same request again.
                            if (succeeded) {
                                adapter.setNewData(myBooksItems);
                                if (30*(page+1) > myBooksItems.size()) {
                                    is_completed = true;
                                }
                                page++;
                            } else {
                                cf.showMessage("Could not load your books", 2);
                            }
                            is_loading =false;
                            loading.setVisibility(View.INVISIBLE);
                            // An empty result after a successful load shows the Go to Qstore
                            // button.
                            if (succeeded && myBooksItems.size() <= 0) {
                                go_to_store_btn.setVisibility(View.VISIBLE);
                            }
                        }
                    };
                    mainHandler.post(myRunnable);

                }
            }).start();

        }
        else {
            if ((is_loading != true)) {
                if (30 * (page + 1) > myBooksItems.size()) {
                    is_completed = true;
                }
            }
        }

    }



}
