/*
 * Searches an online book store and hands the results to a detail screen. A query arrives through
 * the fragment arguments or the on-screen search box. load_page sends it with the current page,
 * filter and sort to a store endpoint on a background thread and parses the JSON reply into
 * StoreBookItem entries in SBIs. It then posts back to the main thread, which shows a "No Results
 * Found" toast or opens StoreCourseDetailActivity for the query. page, load_generation and SBIs
 * are shared with those threads and are changed while holding the SBIs lock, and a per-search
 * generation number discards the results of older searches.
 */
package com.calveno.app.qstore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.calveno.app.R;
import com.calveno.app.adapter.StoreListAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.uimodel.StoreBookItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreFragment extends Fragment {
    /**
     * While this stays empty, load_page fetches nothing and only hides the progress bar.
     */
    String query = "";
    Context context;
    CommonFunctions cf;
    CalvenoFunction qf;
    private int view_manager_id;

    CircleProgressBar materialprogressBar;
    FrameLayout empty_back;
    ImageView empty_back_img;
    ImageButton empty_back_search_btn;
    EditText empty_back_search_edittext;

    LinearLayoutManager LM;
    StoreListAdapter SLA;

    private int previousTotal = 0;
    private boolean loading = true;
    private int visibleThreshold = 1;

    /**
     * Collects the results of every page loaded for the current search, and also serves as the
     * lock for page and load_generation.
     */
    ArrayList<StoreBookItem> SBIs = new ArrayList<>();

    /**
     * Page index sent to the server; it starts at 0 and moves forward only after a reply for the
     * current search has been fully parsed.
     */
    int page = 0;
    /**
     * Counts searches so late results can be spotted: a load that started at generation 0 finds 1
     * after a new search, so it adds no items, leaves page alone and skips its UI update.
     */
    private int load_generation = 0;
    Boolean enable_load = false;
    String Preference = "CalvenoGobal";
    String TAG = "StoreFrag";
    String sort = "0";
    String filter = "publisher_type:0;book_type:0";


    public StoreFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the query under "QUERY", the key onCreate reads back.
     */
    public static StoreFragment newInstance(String query) {
        StoreFragment fragment = new StoreFragment();
        Bundle args = new Bundle();
        args.putString("QUERY",query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // cf and qf are built here, before onCreateView runs, because the first load_page needs
        // cf.
        context = getActivity();
        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);
        setHasOptionsMenu(true);
        // Without arguments the query stays empty, so the first load does nothing.
        if (getArguments() != null) {
            query = getArguments().getString("QUERY");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view_manager_id = 3;

        View fragmentView = inflater.inflate(R.layout.fragment_store, container, false);
        materialprogressBar = (CircleProgressBar) fragmentView.findViewById(R.id.materialprogressBar);
        materialprogressBar.setColorSchemeResources(android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Kept hidden until a fetch actually starts.
        materialprogressBar.setVisibility(View.INVISIBLE);

        empty_back = (FrameLayout) fragmentView.findViewById(R.id.empty_back);
        empty_back_img = (ImageView) fragmentView.findViewById(R.id.empty_back_img);

        empty_back_search_btn = (ImageButton) fragmentView.findViewById(R.id.empty_back_search_btn);
        empty_back_search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                performSearch();
            }
        });

       empty_back_search_edittext = (EditText) fragmentView.findViewById(R.id.empty_back_search_edittext);
        empty_back_search_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; other actions return false
                // and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        // First load, using the query from the arguments.
        load_page();
        loading = true;
        return fragmentView;
    }

    private void performSearch()
    {
        // Logs the previous query before the box text replaces it.
        Log.d(TAG,query);
        query = empty_back_search_edittext.getText().toString();
        // A new search starts again from the first page, index 0, with no earlier results.
        synchronized (SBIs) {
            // The generation is bumped under the same lock the background thread checks, so a load
            // already in flight cannot add its items to the cleared list.
            load_generation++;
            page =0;
            SBIs.clear();
        }
        load_page();
    }

    private void load_page() {

        final Context context = this.getActivity();
        // These snapshots keep the values from when this load started, even if a later search
        // changes the fields.
        final String query_f = query;
        final int generation_f = load_generation;

        if(!query_f.equals("")) {
            // When offline, no thread starts and the progress bar stays as it was.
            if (cf.is_network_availble()) {
                materialprogressBar.setVisibility(View.VISIBLE);
                // Fetch the store books in the background, then update the UI on the main thread
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String json_array_raw = "";
                        try {
                            HashMap<String, String> params = new HashMap<String, String>();
                            // page is read when the thread runs, not when load_page was called.
                            params.put("page", "" + page);
                            params.put("q", "" + query_f);
                            params.put("filter", "" + filter);
                            params.put("sort", "" + sort);
                            // Sends page, query, filter and sort to the store's get_books.php
                            // under the site URL from qf.
                            json_array_raw = cf.GetRequest(qf.getWebsiteUrl()+"/store/get_books.php",params,false);

                            Log.d("STORE", json_array_raw);
                            // A reply of "0" means no books: nothing is parsed and page stays the
                            // same.
                            if (!json_array_raw.equals("0") && json_array_raw != null) {
                                JSONArray json_array = new JSONArray(json_array_raw);
                                for (int index = 0; index < json_array.length(); index++) {
                                    JSONObject book_object = json_array.getJSONObject(index);
                                    StoreBookItem SBI = new StoreBookItem();
                                    SBI.setBook_name(book_object.getString("book_name"));
                                    // The id arrives as a string; a non-numeric value throws, the
                                    // catch below ends the loop, items already added stay in the
                                    // list and page does not move.
                                    int book_id = Integer.parseInt(book_object.getString("store_book_id"));
                                    SBI.setStore_book_id(book_id);
                                    SBI.setThumbnail_url(book_object.getString("thumbnail_url"));
                                    SBI.setPrice(book_object.getString("sale_price"));
                                    SBI.setTotal_tax_percent(book_object.getString("total_tax_percent"));
                                    SBI.setSubject(query_f);
                                    synchronized (SBIs) {
                                        // Items that contains() finds already in the list are
                                        // skipped.
                                        if (generation_f == load_generation && !SBIs.contains(SBI))
                                            SBIs.add(SBI);
                                    }
                                }
                                // Reached only when the whole array parsed, so after a good first
                                // reply page goes from 0 to 1 and the next load asks for page 1.
                                synchronized (SBIs) {
                                    if (generation_f == load_generation)
                                        page++;
                                }
                                enable_load = true;
                            }
                        } catch (Exception e) {
                            // Any failure in the request or parsing is only logged, and the UI
                            // update below is still posted, so the progress bar is hidden again.
                            e.printStackTrace();
                        }
                        final String json_array_raw_f = json_array_raw;
                        // Views, toasts and starting an activity are done on the main thread, so
                        // the result is posted to its Looper.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // A newer search has reset the list; its own load reports the result.
                                if (generation_f != load_generation)
                                    return;
                                // SBIs holds every page loaded for this search, so the toast
                                // appears only if none of them gave a book.
                                if (SBIs.size() == 0) {
                                    Toast.makeText(context, "No Results Found", Toast.LENGTH_LONG).show();
                                } else if (!SBIs.isEmpty()) {
                                    try {
                                        Intent courseDetailIntent = new Intent(context, StoreCourseDetailActivity.class);
                                        // This passes the query the results were fetched for.
                                        courseDetailIntent.putExtra("selected_subject", query_f);
                                        // Any exception from starting the activity is caught and
                                        // ignored.
                                        context.startActivity(courseDetailIntent);
                                    } catch (Exception e) {
                                    }
                                } else if (!json_array_raw_f.equals("0") && json_array_raw_f != null) {
                                    SLA.updateList(SBIs);
                                    empty_back.setVisibility(View.GONE);
                                    empty_back_search_btn.setVisibility(View.GONE);
                                    empty_back_search_edittext.setVisibility(View.GONE);
                                    empty_back_img.setVisibility(View.GONE);
                                    try {
                                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                    }catch (Exception ignore){}
                                }
                                // Hidden for both outcomes, but only for the current search, since
                                // older loads return before reaching this line.
                                materialprogressBar.setVisibility(View.INVISIBLE);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                });
                thread.start();
            } else {
                // Tells the user to connect and try again; no request is made.
                cf.alertDialog("Network Unavailable", "Please connect to internet and try again");
            }
        }else{
            // An empty query fetches nothing, so only the spinner is cleared.
            materialprogressBar.setVisibility(View.INVISIBLE);
        }
    }
}
