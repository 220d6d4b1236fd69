/*
 * Builds the store home screen as a fragment. When the device is online, it shows a loading dialog
 * and starts two independent paths; when offline, it shows a refresh button that reruns the same
 * setup. One path fetches the public IP and posts it with the remember-me code to an IP check. On
 * success it lists library buttons that open StoreLibraryActivity. The other path runs four book
 * queries, built from one pipe-joined subject string, on a worker thread, then on the main thread
 * fills a self-advancing latest carousel, two book rows and a subject row. Only the book path
 * hides the dialog and reveals the discover layout.
 */
package com.calveno.app.qstore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.calveno.app.R;
import com.calveno.app.adapter.CourseRecommendationListAdapter;
import com.calveno.app.adapter.LatestItemAdapter;
import com.calveno.app.adapter.StoreCourseListAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.LatestStoreBookItem;
import com.calveno.app.uimodel.StoreBookItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the views found in onCreateView. The network callbacks and the carousel runnable write to
 * these views later from the main thread, and onDestroyView stops only the carousel.
 */
public class StoreHomePage extends Fragment {

    Button refresh;
    LinearLayout ll;
    LinearLayout librarylayout;
    TextView textView;
    TextView suggestionBy;
    TextView mostPopularText;
    /**
     * Helper built in onCreate from the host activity; it serves the preference read, the network
     * check, the loading dialog and the four book requests.
     */
    CommonFunctions cf;
    /**
     * Second helper built in onCreate; it supplies the subject list, the organization label, the
     * remember-me code and the website base URL.
     */
    CalvenoFunction qf;
    /**
     * Host activity captured in onCreate; the OkHttp callbacks cast it to Activity to get back
     * onto the main thread.
     */
    Context context;
    /**
     * Shown at the start of an online refresh and hidden once the book results have been handled,
     * whether or not they parsed.
     */
    Dialog loading;
    /**
     * listview shows the most popular books, store_listview the institute suggestions,
     * latest_listview the auto-scrolling carousel and library_list the library buttons.
     */
    RecyclerView listview,store_listview,latest_listview,library_list;
    /**
     * Horizontal row of subject names, built from the same subject list as the query but with only
     * "All Subjects" removed.
     */
    RecyclerView rec;
    LinearLayout store_homepage_layout;
    String Preference = "CalvenoGobal";
    /**
     * Read from the cached Offering JSON. It stays at its previous value, 0 on a fresh fragment,
     * when that JSON is missing or unreadable; the value 3 hides the most popular section.
     */
    int org_type_value;
    String TAG = "StoreHomePage";
    /**
     * Sort value sent with the recommended and institute suggestion queries; the two latest
     * queries always send "1" instead.
     */
    String sort="0";
    /**
     * Sent only with the query whose response fills the most popular row.
     */
    String recommended="0";
    Fragment fragment;
    /**
     * Index of the first fully visible carousel card, written by the scroll listener and advanced
     * by the auto-scroll runnable, both on the main thread. It is -1 while no card is fully on
     * screen.
     */
    private int currentPosition;
    /** Runs the latest carousel's auto-advance on the main thread. */
    private final Handler carouselHandler = new Handler(Looper.getMainLooper());

    /**
     * Creates the fragment with no arguments; its state comes from preferences and the network
     * once the view is built.
     */
    public static StoreHomePage newInstance() {
        return new StoreHomePage();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is stored once, and the helpers and every later callback use this same
        // activity reference.
        context = getActivity();
        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);
        // Registers the fragment for options menu callbacks from its host.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_store_homepage, container, false);

        refresh = view.findViewById(R.id.refresh);

        textView = view.findViewById(R.id.network_text);

        suggestionBy = view.findViewById(R.id.suggestions_by_inst_text);

        mostPopularText =view.findViewById(R.id.most_popular_text);

        listview = view.findViewById(R.id.most_popular);

        store_listview = view.findViewById(R.id.suggestion_by_institute);

        latest_listview = view.findViewById(R.id.latest_subject_view);

        library_list = view.findViewById(R.id.library);

        librarylayout = view.findViewById(R.id.library_layout);

        rec = view.findViewById(R.id.rec);

        ll = view.findViewById(R.id.discover_ll);

        // The dialog is created once per view, so every refresh on this view shows and hides the
        // same instance.
        loading = cf.getRotatingProgressDialog();


        try {
            // A missing Offering preference yields an empty string, which JSONObject rejects. The
            // catch then leaves org_type_value unchanged, so the most popular row stays visible.
            JSONObject MainObj = new JSONObject(cf.getFromSharedPreferences("Offering",""));
            initOffer(MainObj);
        }
        catch (Exception e)
        {

        }

        // Organization type 3 hides the most popular title and list; any other value, including
        // the default 0, shows them.
        if(org_type_value == 3){
            mostPopularText.setVisibility(View.GONE);
            listview.setVisibility(View.GONE);
        }
        else {
            mostPopularText.setVisibility(View.VISIBLE);
            listview.setVisibility(View.VISIBLE);
        }

        // The first load runs as soon as the view exists; later loads come only from the refresh
        // button in the offline branch.
        refreshPage();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops the pending auto-advance so the carousel runnable cannot scroll latest_listview
        // after its view is gone; the network callbacks are not cancelled here.
        carouselHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private void initOffer(JSONObject json)
    {
        try {
            // Sets the field only when org_type can be read as an int; otherwise the exception is
            // dropped and the previous value stays.
            org_type_value = json.getInt("org_type");
        } catch (Exception e) {
        }
    }

    private void refreshPage()
    {
        // The network check happens once per call, so a connection lost after this point shows up
        // only as failed requests in the paths below.
        if (cf.is_network_availble())
        {
            refresh.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            // A failure to show the dialog is printed, and loading goes on without it.
            try{
                loading.show();
            }
            catch (Exception e){
                e.printStackTrace();
            }

            suggestionBy.setText("Suggestion by " + qf.org_type_rename("Organization"));

            ArrayList<String> subject_temp_array = qf.ListSubjectArray(0);

            // Joins every subject except "All Subjects" and "All" with '|'. For example, [All
            // Subjects, Maths, Physics] gives "Maths|Physics", while an empty or all-excluded list
            // gives an empty query.
            String subject_queryF = "";
            for (int i = 0; i < subject_temp_array.size(); i++)
            {
                if(!subject_temp_array.get(i).equals("All Subjects") && !subject_temp_array.get(i).equals("All")){
                    if (subject_queryF.equals("")) {
                        subject_queryF += subject_temp_array.get(i);

                    } else {
                        subject_queryF += "|" + subject_temp_array.get(i);
                    }
                }
            }

            // Copied into a final local so the worker thread's anonymous class can capture it,
            // since subject_queryF is reassigned in the loop.
            String subject_query = subject_queryF;

            // The IP lookup and the library check use their own clients and run independently of
            // the book thread below, so either side can finish first.
            OkHttpClient client = new OkHttpClient();
            Request requestIP = new Request.Builder()
                    .url(getString(R.string.PUBLIC_IP_URL)) // Fetch public IP
                    .get()
                    .build();

            // OkHttp runs these callbacks on its own background thread, so every view change below
            // is handed to runOnUiThread.
            client.newCall(requestIP).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed IP lookup only logs; the library layout keeps its inflated
                    // visibility, and the book path is unaffected.
                    e.printStackTrace();
                    Log.e("API Error", "Failed to fetch IP address: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx response is logged and closed; for a successful one, string()
                    // reads the whole body and closes it.
                    if (response.isSuccessful()) {
                        String responseData = response.body().string();
                        Log.d("API Response", responseData); // Log the raw response
                        try {
                            JSONObject jsonObj = new JSONObject(responseData);
                            // The lookup JSON must carry an "ip" string. Without it, getString
                            // throws and the catch below logs a parsing error, so the check is
                            // never sent.
                            String ipaddress = jsonObj.getString("ip");
                            Log.d("network ipaddress: ",ipaddress);
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The check request is built on the main thread but sent with
                                    // enqueue, so the main thread does not wait for it.
                                    String getMethodUrl = context.getString(R.string.VERIFY_IP_URL) + "/verifyIP.php";

                                    // The auth code and the looked-up address are form-encoded
                                    // from this map into the POST body.
                                    Map<String, String> POST_METHOD_PARAMS = new HashMap<String, String>();
                                    POST_METHOD_PARAMS.put("method", "checkipaddress");
                                    POST_METHOD_PARAMS.put("auth", qf.getRemembermeCode());
                                    POST_METHOD_PARAMS.put("ipaddress", ipaddress);

                                    OkHttpClient client = new OkHttpClient();
                                    FormBody.Builder formBuilder = new FormBody.Builder();

                                    for (Map.Entry<String, String> entry : POST_METHOD_PARAMS.entrySet()) {
                                        formBuilder.add(entry.getKey(), entry.getValue());
                                    }

                                    FormBody formBody = formBuilder.build();

                                    Request request = new Request.Builder()
                                            .url(getMethodUrl)
                                            .post(formBody)
                                            .build();

                                    client.newCall(request).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            // A transport failure is only printed, and the library
                                            // section is left as it is.
                                            e.printStackTrace();
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            if (response.isSuccessful()) {
                                                String NewresponseData = response.body().string();
                                                Log.d("API Response ipaddress", ipaddress);
                                                Log.d("API Response", NewresponseData); // Log the raw response

                                                try {
                                                    // The response and its status are parsed here on the
                                                    // network thread; only the view changes run on the
                                                    // main thread.
                                                    JSONObject jsonResponse = new JSONObject(NewresponseData);
                                                    String status = jsonResponse.getString("status");

                                                    // Update UI on the main thread
                                                    ((Activity) context).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Any JSON error in here is dropped without logging.
                                                            // If it happens after the layout is made visible,
                                                            // the section stays visible with whatever adapter it
                                                            // already had.
                                                            try {
                                                                // An "error" status hides the library section and
                                                                // "success" shows and fills it. Any other status
                                                                // leaves the section alone and only logs the message
                                                                // field.
                                                                if("error".equalsIgnoreCase(status)){
                                                                    librarylayout.setVisibility(View.GONE);
                                                                }
                                                                else if ("success".equalsIgnoreCase(jsonResponse.getString("status"))) {
                                                                    librarylayout.setVisibility(View.VISIBLE);

                                                                    // Collects the Library name of every book in every
                                                                    // data group into a set, so a library named in
                                                                    // several books or groups gets one button; for
                                                                    // example, books in A, B, A give two buttons.
                                                                    JSONArray dataArray = jsonResponse.getJSONArray("data");
                                                                    Set<String> libraryNamesSet = new HashSet<>();

                                                                    for (int i = 0; i < dataArray.length(); i++) {
                                                                        JSONObject bookObject = dataArray.getJSONObject(i);
                                                                        JSONArray booksArray = bookObject.getJSONArray("books");
                                                                        for (int j = 0; j < booksArray.length(); j++) {
                                                                            JSONObject book = booksArray.getJSONObject(j);
                                                                            String library = book.getString("Library");
                                                                            libraryNamesSet.add(library);
                                                                        }
                                                                    }

                                                                    // Convert set to array and display library names
                                                                    String[] libraryNamesArray = libraryNamesSet.toArray(new String[0]);
                                                                    // HashSet keeps no fixed order, so the button order
                                                                    // can differ between loads.
                                                                    List<String> stringList = Arrays.asList(libraryNamesArray);
                                                                    // Copied into a java.util.ArrayList because the
                                                                    // adapter takes that type, which Arrays.asList does
                                                                    // not return.
                                                                    ArrayList<String> libraryNamesList = new ArrayList<>(stringList);
                                                                    Log.d("library Names", stringList.toString());

                                                                    library_list.setHasFixedSize(true);
                                                                    // A one-row horizontal grid lays the library buttons
                                                                    // side by side.
                                                                    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false);
                                                                    library_list.setLayoutManager(layoutManager);

                                                                    // The looked-up address travels with the adapter so
                                                                    // each button can pass it on to
                                                                    // StoreLibraryActivity.
                                                                    LibraryListAdapter adapter = new LibraryListAdapter(libraryNamesList, getContext(),ipaddress);
                                                                    library_list.setAdapter(adapter);
                                                                } else {
                                                                    String message = jsonResponse.getString("message");
                                                                    Log.e("API Error", message);
                                                                }
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                    });

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // A non-2xx check response is logged and closed, and
                                                // the library layout is not changed.
                                                Log.e("API Error", "Response code: " + response.code());
                                                response.close();
                                            }
                                        }
                                    });
                                }
                            });



                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("API Error", "JSON parsing error: " + e.getMessage());
                        }
                    } else {
                        Log.e("API Error", "Response code: " + response.code());
                        response.close();
                    }
                }
            });


                // Runs the four GetRequest calls one after another off the main thread and reads
                // each returned string directly; the views are touched only in the runnable posted
                // at the end.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each of the four maps sends method homepage and the same q. They differ
                        // only in the filter string and the sort value, and the most popular query
                        // alone also sends recommended.
                        HashMap<String, String> POST_METHOD_PARAMS_SUGGESTIONBYINST = new HashMap<String, String>();
                        POST_METHOD_PARAMS_SUGGESTIONBYINST.put("method", "homepage");
                        POST_METHOD_PARAMS_SUGGESTIONBYINST.put("q", subject_query);
                        POST_METHOD_PARAMS_SUGGESTIONBYINST.put("filter", "publisher_type:2;book_type:0");
                        POST_METHOD_PARAMS_SUGGESTIONBYINST.put("sort", sort);


                        HashMap<String, String> POST_METHOD_PARAMS_SUGGESTIONBYQUIKLRN = new HashMap<String, String>();
                        POST_METHOD_PARAMS_SUGGESTIONBYQUIKLRN.put("method", "homepage");
                        POST_METHOD_PARAMS_SUGGESTIONBYQUIKLRN.put("q", subject_query);
                        POST_METHOD_PARAMS_SUGGESTIONBYQUIKLRN.put("filter", "publisher_type:1;publisher_id:0;book_type:0");
                        POST_METHOD_PARAMS_SUGGESTIONBYQUIKLRN.put("recommended",recommended);
                        POST_METHOD_PARAMS_SUGGESTIONBYQUIKLRN.put("sort", sort);


                        HashMap<String, String> POST_METHOD_PARAMS_LATESTBYQUIKLRN = new HashMap<String, String>();
                        POST_METHOD_PARAMS_LATESTBYQUIKLRN.put("method", "homepage");
                        POST_METHOD_PARAMS_LATESTBYQUIKLRN.put("q", subject_query);
                        POST_METHOD_PARAMS_LATESTBYQUIKLRN.put("filter", "publisher_type:1;publisher_id:0;book_type:0");
                        POST_METHOD_PARAMS_LATESTBYQUIKLRN.put("sort", "1");

                        HashMap<String, String> POST_METHOD_PARAMS_LATESTBYINST = new HashMap<String, String>();
                        POST_METHOD_PARAMS_LATESTBYINST.put("method", "homepage");
                        POST_METHOD_PARAMS_LATESTBYINST.put("q", subject_query);
                        POST_METHOD_PARAMS_LATESTBYINST.put("filter", "publisher_type:2;book_type:0");
                        POST_METHOD_PARAMS_LATESTBYINST.put("sort", "1");

                        // Each result is later parsed as a JSON array of subject groups. The one
                        // in post_method_url_mp comes from the recommended query and fills the
                        // most popular row.
                        String post_method_url_mp = cf.GetRequest(qf.getWebsiteUrl() + "/store/get_books.php", POST_METHOD_PARAMS_SUGGESTIONBYQUIKLRN, false);
                        String post_method_url_suggestionbyinst = cf.GetRequest(qf.getWebsiteUrl() + "/store/get_books.php", POST_METHOD_PARAMS_SUGGESTIONBYINST, false);
                        String post_method_url_newbyquiklrn = cf.GetRequest(qf.getWebsiteUrl() + "/store/get_books.php", POST_METHOD_PARAMS_LATESTBYQUIKLRN, false);
                        String post_method_url_newbyinst = cf.GetRequest(qf.getWebsiteUrl() + "/store/get_books.php", POST_METHOD_PARAMS_LATESTBYINST, false);
                        // Built on the worker thread so the institute cards in the carousel carry
                        // the same label as the section title set earlier.
                        String suggestion_by_institute = "Suggestion by " + qf.org_type_rename("Organization");


                        // Posting to the main looper runs all parsing and view setup on the UI
                        // thread after every request has returned.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    // If any of the four responses fails to parse, every section
                                    // is skipped, but ll is still shown and loading hidden.
                                    JSONArray MearnArr_suggestionbyinst = new JSONArray(post_method_url_suggestionbyinst);
                                    JSONArray MearnArr_mp = new JSONArray(post_method_url_mp);
                                    JSONArray MearnArr_newrbyqiuklrn = new JSONArray(post_method_url_newbyquiklrn);
                                    JSONArray MearnArr_newrbyinst = new JSONArray(post_method_url_newbyinst);

                                    // storeItemsList feeds the institute suggestions row,
                                    // storeItemsList_mp the most popular row and the third list
                                    // the carousel.
                                    ArrayList<StoreBookItem> storeItemsList = new ArrayList<StoreBookItem>();
                                    ArrayList<StoreBookItem> storeItemsList_mp = new ArrayList<StoreBookItem>();
                                    ArrayList<LatestStoreBookItem> storeItemsList_latest_book = new ArrayList<LatestStoreBookItem>();


                                    // A missing latest book ends the list; a missing institute book is only skipped
                                    for (int i = 0; i < 5; i++) {
                                        // For example, with 3 calveno groups and 5 institute
                                        // groups, i = 0 to 2 each add two items and i = 3 breaks,
                                        // giving 6 items; institute groups 3 and 4 are never read.
                                        try {
                                            // Index i picks the subject group, and each group gives
                                            // its first (latest) book. At most 10 items result,
                                            // alternating calveno then institute.
                                            JSONObject group = (JSONObject) MearnArr_newrbyqiuklrn.get(i);
                                            String course_name = group.getString("name");
                                            JSONArray new_book = (JSONArray) group.get("books");
                                            LatestStoreBookItem item = new LatestStoreBookItem();
                                            // Only the first book of each group is used. A group
                                            // whose books array is empty throws here, which on the
                                            // calveno side ends the loop.
                                            item.setBook_name(new_book.getJSONObject(0).getString("book_name"));
                                            item.setStore_book_id(new_book.getJSONObject(0).getLong("store_book_id"));
                                            item.setThumbnail_url(new_book.getJSONObject(0).getString("thumbnail_url"));
                                            item.setShort_description("");
                                            item.setTotal_tax_percent(new_book.getJSONObject(0).getString("total_tax_percent"));
                                            item.setPrice(new_book.getJSONObject(0).getString("sale_price"));
                                            item.setSubject(course_name);
                                            // Calveno items get a fixed label, while institute
                                            // items use the organization-based label built on the
                                            // worker thread.
                                            item.setSuggestion_by("Suggestion by calveno");
                                            storeItemsList_latest_book.add(item);
                                        } catch (Exception e) {
                                            break;
                                        }

                                        // Only reached when the calveno item for the same i was
                                        // added, so the institute list never contributes more
                                        // items than the calveno list.
                                        try {
                                            JSONObject group = (JSONObject) MearnArr_newrbyinst.get(i);
                                            String course_name_inst = group.getString("name");
                                            JSONArray new_book_inst = (JSONArray) group.get("books");
                                            LatestStoreBookItem item_inst= new LatestStoreBookItem();
                                            item_inst.setBook_name(new_book_inst.getJSONObject(0).getString("book_name"));
                                            item_inst.setStore_book_id(new_book_inst.getJSONObject(0).getLong("store_book_id"));
                                            item_inst.setThumbnail_url(new_book_inst.getJSONObject(0).getString("thumbnail_url"));
                                            item_inst.setShort_description("");
                                            item_inst.setTotal_tax_percent(new_book_inst.getJSONObject(0).getString("total_tax_percent"));
                                            item_inst.setPrice(new_book_inst.getJSONObject(0).getString("sale_price"));
                                            item_inst.setSubject(course_name_inst);
                                            item_inst.setSuggestion_by(suggestion_by_institute);
                                            storeItemsList_latest_book.add(item_inst);
                                        } catch (Exception e) {
                                        }

                                    }

                                    try {
                                        // The carousel and both book rows are set up inside this
                                        // inner try. A failure at any point is logged, and the
                                        // rows after it stay unset, while the code after the outer
                                        // try still shows ll.
                                        latest_listview.setHasFixedSize(true);
                                        LinearLayoutManager layoutManager_ltp = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                                        latest_listview.setLayoutManager(layoutManager_ltp);

                                        LatestItemAdapter adapter_latest = new LatestItemAdapter(getContext(), storeItemsList_latest_book);
                                        latest_listview.setAdapter(adapter_latest);

                                        // PagerSnapHelper settles each scroll on a single card, so
                                        // the carousel moves one card per step.
                                        SnapHelper snapHelper = new PagerSnapHelper();
                                        snapHelper.attachToRecyclerView(latest_listview);


                                        latest_listview.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                            @Override
                                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                                super.onScrolled(recyclerView, dx, dy);
                                                // When no card is fully visible this stores -1, and
                                                // the next auto-advance then scrolls to position 0.
                                                currentPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                                            }
                                        });

                                        // Set delay between page transitions (in milliseconds)
                                        final int DELAY_MS = 5000;

                                        // Initialize a handler to perform the page transition
                                        final Handler handler = carouselHandler;
                                        // Clears any loop left by an earlier refresh on this view,
                                        // so repeated refreshes do not stack several auto-advance
                                        // runnables.
                                        handler.removeCallbacksAndMessages(null);
                                        final int[] count = {0};

                                        Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {

                                                // Wraps from the last card to the first. With 10
                                                // items, position 9 becomes -1 and the scroll goes
                                                // to 0; any other position moves one card forward.
                                                if (currentPosition == latest_listview.getAdapter().getItemCount() - 1) {
                                                    currentPosition = -1;
                                                }
                                                latest_listview.smoothScrollToPosition(currentPosition + 1);
                                                    // Reposting itself keeps the loop running every
                                                    // DELAY_MS until onDestroyView or the next refresh
                                                    // clears the handler.
                                                    handler.postDelayed(this, DELAY_MS);
                                            }
                                        };

                                        // The Handler is bound to the main looper, so it runs the
                                        // auto-advance on the main thread.
                                        handler.postDelayed(runnable, DELAY_MS);


                                        // Flattens every subject group of the recommended response
                                        // into one list, and each book keeps its group's name as
                                        // its subject.
                                        for(int i =0;i<MearnArr_mp.length();i++){
                                            JSONObject group = (JSONObject) MearnArr_mp.get(i);
                                            String subjectName = group.getString("name");
                                            JSONArray books = (JSONArray) group.get("books");
                                            for(int j = 0; j<books.length();j++) {
                                                StoreBookItem myItem = new StoreBookItem();
                                                myItem.setBook_name(books.getJSONObject(j).getString("book_name"));
                                                myItem.setStore_book_id(books.getJSONObject(j).getLong("store_book_id"));
                                                myItem.setThumbnail_url(books.getJSONObject(j).getString("thumbnail_url"));
                                                myItem.setShort_description("");
                                                myItem.setTotal_tax_percent(books.getJSONObject(j).getString("total_tax_percent"));
                                                myItem.setPrice(books.getJSONObject(j).getString("sale_price"));
                                                myItem.setSubject(subjectName);
                                                storeItemsList_mp.add(myItem);
                                            }
                                            // The row's adapter is rebuilt after each group with
                                            // the list so far, so the adapter set after the last
                                            // group holds every group's books. With no groups, no
                                            // adapter is set.
                                            listview.setHasFixedSize(true);
                                            GridLayoutManager layoutManager_mp = new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false);
                                            listview.setLayoutManager(layoutManager_mp);

                                            CourseRecommendationListAdapter adapter = new CourseRecommendationListAdapter(getContext(), storeItemsList_mp, 4);
                                            listview.setAdapter(adapter);
                                        }

                                        // Same flattening for the institute suggestions row, read
                                        // from the institute query's response.
                                        for(int i =0;i<MearnArr_suggestionbyinst.length();i++){
                                            JSONObject group = (JSONObject) MearnArr_suggestionbyinst.get(i);
                                            String subjectName = group.getString("name");
                                            JSONArray books = (JSONArray) group.get("books");
                                            for(int j = 0; j<books.length();j++) {
                                                StoreBookItem myItem = new StoreBookItem();
                                                myItem.setBook_name(books.getJSONObject(j).getString("book_name"));
                                                myItem.setStore_book_id(books.getJSONObject(j).getLong("store_book_id"));
                                                myItem.setThumbnail_url(books.getJSONObject(j).getString("thumbnail_url"));
                                                myItem.setShort_description("");
                                                myItem.setTotal_tax_percent(books.getJSONObject(j).getString("total_tax_percent"));
                                                myItem.setPrice(books.getJSONObject(j).getString("sale_price"));
                                                myItem.setSubject(subjectName);
                                                storeItemsList.add(myItem);
                                            }
                                            store_listview.setHasFixedSize(true);

                                            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false);
                                            store_listview.setLayoutManager(layoutManager);

                                            CourseRecommendationListAdapter adapter = new CourseRecommendationListAdapter(getContext(), storeItemsList, 4);
                                            store_listview.setAdapter(adapter);


                                        }

                                        rec.setHasFixedSize(true);

                                        GridLayoutManager layoutManager_subject = new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false);
                                        rec.setLayoutManager(layoutManager_subject);

                                        // Reloads the subject list instead of reusing the worker
                                        // thread's copy. Only "All Subjects" is removed here, so
                                        // an "All" entry, if present, still gets a button.
                                        ArrayList<String> subject_temp_array = qf.ListSubjectArray(0);

                                        for(int i = 0; i < subject_temp_array.size(); i++) {
                                            // Each pass removes at most one "All Subjects" entry,
                                            // and only while the list still contains one.
                                            if (subject_temp_array.contains("All Subjects")) {
                                                subject_temp_array.remove("All Subjects");
                                            }
                                        }

                                        StoreCourseListAdapter adapter_subject_list = new StoreCourseListAdapter(subject_temp_array, getContext());
                                        rec.setAdapter(adapter_subject_list);


                                    } catch (Exception e) {
                                        // Rows filled before the failure keep their new adapters.
                                        Log.d(TAG, "Error", e);
                                    }
                                } catch (Exception e) {
                                    Log.d(TAG, "Error", e);
                                }
                                // Reached after both catch blocks, including a failure in the view
                                // setup, so every online load ends with the discover layout shown
                                // and the dialog hidden.
                                ll.setVisibility(View.VISIBLE);
                                loading.hide();
                            }

                        });
                    }
                }).start();
        }
        else {
            // Offline, the discover layout is hidden and nothing is requested. A tap on the
            // refresh button reruns this method, which checks the network again.
            Toast.makeText(context, "connect to internet", Toast.LENGTH_SHORT).show();
            refresh.setText("Refresh");
            textView.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.VISIBLE);
            ll.setVisibility(View.GONE);
            // setOnClickListener replaces any listener set by an earlier offline call, so each tap
            // starts just one refresh.
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshPage();
                }
            });
        }
    }

    /**
     * Shows one button per library name, and each tap opens StoreLibraryActivity with that name
     * and the IP the check was made with. As an inner class, it also holds a reference to the
     * enclosing fragment.
     */
    public class LibraryListAdapter extends RecyclerView.Adapter<LibraryListAdapter.ViewHolder> {
        ArrayList<String> libraryNames;
        CalvenoFunction qf;
        CommonFunctions cf;
        Context context;
        String publicIp;
        String selectedLibrary;
        int subjectPosition;

        /**
         * Keeps the given list itself rather than a copy, so getItemCount follows that list.
         */
        public LibraryListAdapter(ArrayList<String> myDataset, Context context,String publicIp) {
            super();
            libraryNames = myDataset;
            this.context = context;
            this.publicIp = publicIp;
            qf = new CalvenoFunction(context);
            cf = new CommonFunctions(context);
        }

        @Override
        public LibraryListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            LayoutInflater inflater = LayoutInflater.from(context);
            // Reuses the subject_button layout, and ViewHolder expects a Button with id
            // by_subject_btn inside it.
            View view = inflater.inflate(R.layout.subject_button, parent, false);
            return new LibraryListAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LibraryListAdapter.ViewHolder holder, final int position) {
            // Both the label and the click read the name at the position captured when this view
            // was bound.
            holder.btn.setText(libraryNames.get(position));
            holder.btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The chosen name is also kept in selectedLibrary, which therefore holds the
                    // last library tapped.
                    selectedLibrary = libraryNames.get(position);

                    // Launch StoreLibraryActivity here
                    Intent intent = new Intent(context, StoreLibraryActivity.class);
                    intent.putExtra("selected_library", selectedLibrary);
                    intent.putExtra("ip_address", publicIp);
                    // Started from the context passed in when the list was filled, which is the
                    // fragment's getContext() at that moment.
                    context.startActivity(intent);
                }

            });
        }

        @Override
        public int getItemCount() {
            // Size of the deduplicated name list, so there is one button per distinct library.
            return libraryNames.size();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            // each data item is just a string in this case
            Button btn;

            public ViewHolder(View v) {
                super(v);
                btn = (Button) v.findViewById(R.id.by_subject_btn);
            }
        }
    }

    /**
     * Swaps whatever fragment sits in library_layout for targetFragment through this fragment's
     * fragment manager; commit() schedules the change instead of running it at once.
     */
    public void changeFragment(Fragment targetFragment) {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.library_layout, targetFragment)
                .commit();
    }

}
