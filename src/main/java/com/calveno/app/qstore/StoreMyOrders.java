/*
 * Shows the signed-in user's store orders as a list that loads more rows as the user scrolls, and
 * opens an order's invoice in a web view when it is tapped. When the view is created it checks the
 * network. If offline, it shows a message and a refresh button that repeats the check. If online,
 * it binds the list, and each time the list reaches its end, loadMyOrderItems fetches the next
 * page of order JSON on a background thread and rebuilds the rows on the main thread. The fields
 * page, is_loading and is_completed are shared between these steps, so requests do not overlap and
 * paging stops once a short page arrives.
 */
package com.calveno.app.qstore;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreMyOrders extends Fragment {
    Button go_to_store_btn;
    WebView webview_message;
    Context context;
    /**
     * Number of pages loaded so far. It is sent as the "page" parameter, rises only after a
     * successful load, and goes back to 0 when the device is found offline.
     */
    int page = 0;
    /**
     * is_loading blocks a new request while one is running. is_completed stops further requests
     * once the server has returned fewer rows than a full page.
     */
    boolean is_loading = false, is_completed = false;
    ListView list_view;
    CircleProgressBar loading;
    View parent_view;
    CommonFunctions cf;
    CalvenoFunction qf;
    /**
     * myOrdersItemText holds the HTML shown in each row. myOrdersRowItems holds the JSON for the
     * row at the same index, and myOrdersItems holds every raw JSON string received across all
     * pages.
     */
    ArrayList<String> myOrdersItemText;
    ArrayList<String> myOrdersItems;
    ArrayList<String> myOrdersRowItems = new ArrayList<String>();
    ArrayAdapter<String> adapter;

    public static StoreMyOrders newInstance() {
        StoreMyOrders fragment = new StoreMyOrders();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity, used by the helper objects and by the adapter for inflating rows.
        this.context = getActivity();
        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the wishlist layout, which supplies the button, message web view, progress bar
        // and list used below.
        parent_view = inflater.inflate(R.layout.fragment_store_wishlist, container, false);
        RefreshMyOrdersFragment();
        return parent_view;
    }

    private void RefreshMyOrdersFragment() {
        go_to_store_btn = (Button) parent_view.findViewById(R.id.go_to_store_btn);
        webview_message = (WebView) parent_view.findViewById(R.id.webview_message);
        loading = (CircleProgressBar) parent_view.findViewById(R.id.progress_bar);
        loading.setColorSchemeResources(R.color.myAccentColor, R.color.myAccent3Color, R.color.myAccent4Color, R.color.myAccent5Color, R.color.myAccent2Color);
        if (!cf.is_network_availble()) {
            go_to_store_btn.setText("REFRESH");
            go_to_store_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RefreshMyOrdersFragment();
                }
            });
            webview_message.loadData("<center><h1>This Page requires internet. Please connect to internet and press refresh</h1></center>",
                    "text/html; charset=UTF-8", null);
            go_to_store_btn.setVisibility(View.VISIBLE);
            webview_message.setVisibility(View.VISIBLE);
            loading.setVisibility(View.INVISIBLE);
            // Resets paging so that the next online refresh starts again from page 0. The lists
            // and adapter exist only after an earlier online pass, so that is what the null check
            // tests.
            page = 0;
            is_completed = false;
            if (myOrdersItems != null) {
                myOrdersItems.clear();
                myOrdersRowItems.clear();
                myOrdersItemText.clear();
                adapter.notifyDataSetChanged();
            }
        } else {
            webview_message.setVisibility(View.GONE);
            go_to_store_btn.setVisibility(View.GONE);
            // The same button is reused. Online it is hidden until the loaded list proves empty,
            // and it then leads to the store homepage.
            go_to_store_btn.setText("Go to Qstore");
            go_to_store_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((StoreActivity) getActivity()).GoToHomepage();
                }
            });

            list_view = (ListView) parent_view.findViewById(R.id.list_view);
            // Existing lists are kept across refreshes, so the adapter stays bound to the same
            // list objects.
            if (myOrdersItems == null) {
                myOrdersItems = new ArrayList<String>();
            }
            if (myOrdersItemText == null) {
                myOrdersItemText = new ArrayList<String>();
            }
            if (adapter == null) {
                // Backed by myOrdersItemText, and each row's string is rendered as HTML through
                // cf.setHTML.
                adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, myOrdersItemText) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = convertView;
                        if (view == null) {
                            // Get a new instance of the row layout view
                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            view = inflater.inflate(android.R.layout.simple_list_item_1, null);
                        }
                        TextView listItem = (TextView) view.findViewById(android.R.id.text1);
                        listItem.setText(cf.setHTML(getItem(position)));
                        return view;
                    }
                };
            }
            list_view.setAdapter(adapter);

            list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        // Depends on myOrdersRowItems staying index-aligned with the displayed
                        // text. A row whose JSON lacks order_id or auth throws here, and the error
                        // is only logged.
                        JSONObject json = new JSONObject(myOrdersRowItems.get(position));
                        long order_id = json.getLong("order_id");
                        String auth = json.getString("auth");
                        cf.WebViewActivity("Calveno Invoice " + order_id, qf.getWebsiteUrl() + "/store/invoice.php?output=html&order_id=" + order_id + "&auth=" + auth);
                    } catch (Exception e) {
                        Log.e("OrderJSON", "Error", e);
                    }
                }
            });

            list_view.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // True whenever the last row is visible. With an empty list, 0 + 0 == 0 also
                    // matches, which triggers the first load. The check repeats while the list
                    // rests at the bottom, and the guards in loadMyOrderItems drop those extra
                    // calls.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        loadMyOrderItems();
                    }
                }
            });
        }

    }

    private void loadMyOrderItems() {
        // Only one request at a time, and none after the final page.
        if (!is_completed && !is_loading) {
            is_loading = true;
            loading.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean received = false;
                    try {
                        HashMap<String, String> values = new HashMap<>();
                        values.put("method", "retrieve");
                        // page is read on the worker thread. The main-thread post below advances
                        // it only after this request has finished.
                        values.put("page", page + "");
                        String response = cf.GetRequest(qf.getWebsiteUrl() + "/store/orders.php", values, false);
                        JSONArray json_array = new JSONArray(response);
                        for (int i = 0; i < json_array.length(); i++) {
                            // Raw rows are appended on the worker thread, and the main thread
                            // reads them after the post.
                            myOrdersItems.add(json_array.get(i).toString());
                        }
                        received = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final boolean loaded = received;
                    // This runs even when the request or parsing failed, so is_loading is always
                    // cleared; page advances only after a successful load.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // On failure, page and the lists are left as they were, so the next
                            // scroll retries the same page.
                            if (!loaded) {
                                is_loading = false;
                                loading.setVisibility(View.INVISIBLE);
                                cf.showMessage("Could not load your orders", 2);
                                return;
                            }
                            // Both display lists are rebuilt from every raw row received so far,
                            // not just the new page, which keeps the two lists aligned.
                            myOrdersItemText.clear();
                            myOrdersRowItems.clear();
                            for (int i = 0; i < myOrdersItems.size(); i++) {
                                try {
                                    JSONObject order = new JSONObject(myOrdersItems.get(i));
                                    long order_id = order.getLong("order_id");
                                    // The value is unused, but the call throws when "auth" is
                                    // missing, so such a row is skipped here rather than failing
                                    // later in the click handler.
                                    order.getString("auth");
                                    String order_payment_at = order.getString("order_payment_at");
                                    double order_value_total = order.getDouble("order_value_total");

                                    // The order id is zero-padded to 16 digits, so order 42
                                    // becomes OR0000000000000042, and the total is shown after a
                                    // rupee sign.
                                    myOrdersItemText.add("<big>OR" + String.format("%016d", order_id) +
                                            "</big><br>" + order_payment_at + "<br>" +
                                            "<big>\u20B9" + order_value_total + "</big>");
                                    myOrdersRowItems.add(myOrdersItems.get(i));
                                } catch (Exception e) {
                                    Log.e("OrderJSON", "Error", e);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // Pages hold 30 rows. After the first load (page 0) with 12 rows, 30 >
                            // 12 marks paging complete. With 30 rows it continues, and if the
                            // second load (page 1) brings the total to 45, 60 > 45 completes it.
                            if ((page + 1) * 30 > myOrdersItems.size()) {
                                is_completed = true;
                            }
                            page++;
                            is_loading = false;
                            loading.setVisibility(View.INVISIBLE);
                            // With no orders at all, the button to the store is shown instead of
                            // an empty list.
                            if (myOrdersItems.size() <= 0) {
                                go_to_store_btn.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // Runs on the worker thread right after the UI update is posted, whether or
                    // not this load succeeded.
                    qf.OrderSync();
                }
            }).start();

        } else {
            // Reached when a load is running or paging is already complete. It repeats the
            // short-page test without sending a request.
            if (!is_loading && (page + 1) * 30 > myOrdersItems.size()) {
                is_completed = true;
            }
        }
    }
}
