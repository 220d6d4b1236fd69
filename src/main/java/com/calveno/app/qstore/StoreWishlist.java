/*
 * Shows wishlist items fetched page by page from the store server in a list, or an offline message
 * with a refresh button when no network is available. RefreshWishlistFragment finds the views and
 * sets the listeners, then loadWishlistItems fetches one page on a background thread and posts the
 * parsed items back to the main thread. The page counter, the is_loading and is_completed flags
 * and the item list live in fields, so they survive view recreation. These fields gate further
 * loads started by scrolling to the end of the list, and tapping an item routes on its product
 * type.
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
import com.calveno.app.adapter.StoreWishlistAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.uimodel.StoreWishlistItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreWishlist extends Fragment {
    Context context;
    View rootView;

    //Wishlist
    ListView list_view;
    /**
     * Created once and handed to the adapter, which is given the same list again after each page
     * is appended.
     */
    ArrayList<StoreWishlistItem> wishlistItems;
    StoreWishlistAdapter adapter;
    /**
     * is_loading blocks overlapping requests while one page is in flight; is_completed stops
     * further requests once the end has been reached.
     */
    boolean is_loading=false;
    boolean is_completed=false;
    /**
     * Zero-based index of the next page to request; advanced only after a successful parse.
     */
    int page =0;
    CircleProgressBar loading;
    Button go_to_store_btn;
    WebView webview_message;

    CommonFunctions cf;
    CalvenoFunction qf;
    public static StoreWishlist newInstance() {
        return new StoreWishlist();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        cf=new CommonFunctions(context);
        qf=new CalvenoFunction(context);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_store_wishlist, container, false);
        RefreshWishlistFragment();
        return rootView;
    }

    /**
     * Runs from onCreateView and again from the offline refresh button, so it finds every view and
     * replaces the listeners each time.
     */
    private void RefreshWishlistFragment() {
        go_to_store_btn=rootView.findViewById(R.id.go_to_store_btn);
        webview_message=rootView.findViewById(R.id.webview_message);
        loading=rootView.findViewById(R.id.progress_bar);
         loading.setColorSchemeResources(
                R.color.myAccentColor,
                R.color.myAccent3Color,
                R.color.myAccent4Color,
                R.color.myAccent5Color,
                R.color.myAccent2Color);
        if (!cf.is_network_availble()) {

            go_to_store_btn.setText("REFRESH");
            go_to_store_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RefreshWishlistFragment();
                }
            });
            webview_message.loadData("<center><h1>This "+
                            "Page requires internet. Please connect to internet and press refresh"+
                            "</h1></center>",
                    "text/html; charset=UTF-8", null);
            go_to_store_btn.setVisibility(View.VISIBLE);
            webview_message.setVisibility(View.VISIBLE);
            loading.setVisibility(View.INVISIBLE);
            // Resetting only when nothing has loaded keeps the paging position of items already
            // shown.
            if (wishlistItems == null || wishlistItems.isEmpty()) {
                page=0;
            }

        }else {

            webview_message.setVisibility(View.GONE);
            go_to_store_btn.setVisibility(View.GONE);
            // Online, the button stays hidden unless a load leaves the list empty; its click casts
            // the host to StoreActivity, so this fragment must be hosted there.
            go_to_store_btn.setText("Go to Qstore");
            go_to_store_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((StoreActivity) getActivity()).GoToHomepage();
                }
            });


            list_view = rootView.findViewById(R.id.list_view);
                if (wishlistItems == null) {
                    wishlistItems = new ArrayList<StoreWishlistItem>();
                }

                // Reusing the existing adapter and list keeps pages already loaded when the view
                // is rebuilt; the load call then fetches the next page, or nothing if complete.
                if (adapter == null) {
                    adapter = new StoreWishlistAdapter(getActivity(), wishlistItems);
                }
                list_view.setAdapter(adapter);
                loadWishlistItems();

                list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Type 1 opens subscriptions, type 2 opens the book detail for the item's
                        // own id, type 3 for its parent_id; any other type only shows a message.
                        if (wishlistItems.get(i).getProduct_type() == 1) {
                            ((StoreActivity) getActivity()).GotoSubscription();

                        } else if (wishlistItems.get(i).getProduct_type() == 2) {
                            Intent intent = new Intent(context, StoreBookDetailActivity.class);
                            intent.putExtra("store_book_id", wishlistItems.get(i).getId());
                            startActivity(intent);

                        } else if (wishlistItems.get(i).getProduct_type() == 3) {
                            Intent intent = new Intent(context, StoreBookDetailActivity.class);
                            intent.putExtra("store_book_id", wishlistItems.get(i).getParent_id());
                            startActivity(intent);

                        } else {
                            cf.showMessage("Unknown Product", 2);
                        }
                    }
                });

                list_view.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {

                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // True whenever the last row is visible, including an empty list where 0 +
                        // 0 == 0; the flags in loadWishlistItems keep this frequent callback from
                        // starting duplicate requests.
                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                            loadWishlistItems();
                        }
                    }
                });
        }

    }

    private void loadWishlistItems() {
        if (is_completed==false && is_loading==false) {
            is_loading=true;
            loading.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                public void run() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("method", "retrieve");
                    // page is read on the worker thread and changes only in the main-thread
                    // callback, after this request has returned.
                    params.put("page", "" +page);
                    String url=qf.getWebsiteUrl()+"/store/wishlist.php";
                    String serverResponse = cf.GetRequest(url, params);
                    final ArrayList<StoreWishlistItem> newItems = new ArrayList<StoreWishlistItem>();
                    // A one-element array lets the posted Runnable read a result set inside this
                    // anonymous class.
                    final boolean[] failed = {false};
                    try {
                        // A non-array response, a missing key or a failed request raises here and
                        // marks the whole page failed; items parsed before the error are dropped.
                        JSONArray responseArray = new JSONArray(serverResponse);

                        for (int i = 0; i < responseArray.length(); i++) {
                            JSONObject itemObject = (JSONObject) responseArray.get(i);
                            StoreWishlistItem wishlistItem;
                            wishlistItem = new StoreWishlistItem(itemObject.getLong("wishlist_id"), itemObject.getLong("product_type"), itemObject.getLong("id"), itemObject.getString("type"), itemObject.getString("name"), itemObject.getString("image"), itemObject.getString("description"),itemObject.getLong("parent_id"));
                            newItems.add(wishlistItem);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        failed[0] = true;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {

                            // On failure page is left unchanged, so the next scroll to the end
                            // retries the same page.
                            if (failed[0]) {
                                is_loading=false;
                                loading.setVisibility(View.INVISIBLE);
                                cf.showMessage("Could not load wishlist", 2);
                                return;
                            }
                            wishlistItems.addAll(newItems);
                            adapter.setData(wishlistItems);
                            // Example: with page 0 and 25 items, 30 > 25 marks the list complete;
                            // with exactly 30, 30 > 30 is false, so page 1 is requested and a
                            // later short page ends it.
                            if ((page+1) * 30 > wishlistItems.size()) {
                                is_completed = true;
                            }
                            page++;
                            is_loading=false;
                            loading.setVisibility(View.INVISIBLE);
                            // An empty result after a successful load reveals the go-to-store
                            // button.
                            if(wishlistItems.size()<=0){
                                go_to_store_btn.setVisibility(View.VISIBLE);

                            }
                        }
                    });

                }
            }).start();
        } else if (is_loading==true) {

        } else if ((page+1) * 30 > wishlistItems.size()) {
            is_completed = true;
        }
    }
}
