/*
 * Shows a grid of store books for one subject, fetched from the store's get_books.php endpoint
 * with the current filter and sort settings. newInstance puts the subject in the fragment
 * arguments, and onCreate reads it back. onCreateView finds the views, builds the loading dialog
 * and calls refreshPage. refreshPage either shows an offline message with a retry button, or
 * starts a background request whose reply is parsed on the main thread into StoreBookItem objects
 * for a grid adapter. The sort and filter dialogs change the sort or filters field and call
 * refreshPage again, and a sequence counter throws away replies that a newer request has replaced.
 */
package com.calveno.app.qstore;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.adapter.CourseRecommendationListAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.uimodel.StoreBookItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link InstituteFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InstituteFragment extends Fragment{
    /**
     * Bundle key shared by newInstance, which writes the subject, and onCreate, which reads it
     * back.
     */
    private static final String ARG_SUBJECT = "selectedSubject";
    /**
     * Subject sent as the q parameter; it stays null when the fragment was created without
     * arguments.
     */
    private String selectedSubject;
    /**
     * Container made visible once a reply has been handled, whether or not it parsed.
     */
    private LinearLayout ll;
    /**
     * Progress dialog shown while a request is running, and closed by the reply handler or by
     * onDestroy.
     */
    Dialog loading;
    CommonFunctions cf;
    CalvenoFunction qf;
    private Button sortBy,refresh;
    private ImageView filter;
    private RecyclerView recyclerView;
    CourseRecommendationListAdapter SLA;
    /**
     * Collects books across every reply. A book is added only when contains finds no match, and
     * nothing in this class clears the list, so it keeps growing from one refresh to the next.
     */
    ArrayList<StoreBookItem>SBIs=new ArrayList<StoreBookItem>();
    private TextView noResultView;
    /**
     * Index of the chosen sort option as a string, "0" to "3"; GetSortLayout sets it from the
     * position of the clicked row.
     */
    String sort="0";
    /**
     * Filter string sent to the server as it is. The filter dialog changes only the book_type
     * value, 0 to 3, and always keeps publisher_type:2.
     */
    String filters="publisher_type:2;book_type:0";
    private TextView textView;
    // Incremented on every request so that only the newest reply is applied.
    private int requestSeq = 0;

    public InstituteFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the subject in the arguments bundle rather than a field, so the framework restores it
     * when it recreates the fragment through the empty constructor.
     */
    public static InstituteFragment newInstance(String selectedSub) {
        InstituteFragment fragment = new InstituteFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SUBJECT, selectedSub);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helpers are built here, before onCreateView, because onCreateView needs cf for the
        // loading dialog and refreshPage needs both for the request.
        cf=new CommonFunctions(getContext());
        qf=new CalvenoFunction(getContext());
        if (getArguments() != null) {
            selectedSubject=getArguments().getString(ARG_SUBJECT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_institute, container, false);
        sortBy=view.findViewById(R.id.sort);
        filter=view.findViewById(R.id.filter);
        recyclerView=view.findViewById(R.id.suggestion_institute_recycler);
        ll=view.findViewById(R.id.ins_ll);
        refresh=view.findViewById(R.id.refresh);
        textView=view.findViewById(R.id.network_text);
        noResultView=view.findViewById(R.id.no_result_report);
        // The loading dialog must exist before refreshPage runs, since refreshPage shows it at
        // once when the network is available.
        loading=cf.getRotatingProgressDialog();
        refreshPage();
        return view;
    }

    /**
     * Loads the page. It binds the sort and filter buttons again, then either starts a request or,
     * with no network, shows the offline text and a refresh button that calls this method again.
     * Each call that takes the network path gets a new request id, so only the reply to the latest
     * call changes the screen.
     */
    private void refreshPage(){
        // setOnClickListener replaces the previous listener, so setting it on every refresh does
        // not pile up handlers.
        sortBy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowSortDialog();
            }
        });

        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowFilterDialog();
            }
        });

        if (cf.is_network_availble()) {
            // Hides the offline text and retry button left over from an earlier failed attempt.
            refresh.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            // If the dialog cannot be shown, the error is only printed and the request still goes
            // ahead.
            try {
                loading.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Copied into a local so the background Runnable captures the subject as it is at this
            // moment.
            String subject_queryF=selectedSubject;
            // Pre-increment gives this request its own id. For example, the third refresh gets 3.
            // If a fourth refresh starts before the third reply arrives, requestSeq becomes 4 and
            // the third reply is dropped at the check below.
            final int requestId = ++requestSeq;
            // The HTTP call runs on a separate thread so the main thread is not blocked; filters
            // and sort are read when that thread runs.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final HashMap<String,String> input_data=new HashMap<String,String>();
                    input_data.put("method","homepage");
                    input_data.put("q",subject_queryF);
                    input_data.put("filter",filters);
                    input_data.put("sort",sort);
                    String output= cf.GetRequest(qf.getWebsiteUrl()+ "/store/get_books.php",input_data,false);
                    // The reply is posted to the main looper because the views below may only be
                    // changed on the UI thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The increment and this check both run on the main thread, so the
                            // comparison always sees the id of the newest request.
                            if (requestId != requestSeq)
                                return;
                            try {
                                // Expects an array of groups, each with a name and a books array.
                                // A missing key, a wrong type or text that does not parse throws;
                                // the catch logs it, and the visibility update below is skipped.
                                JSONArray jsonArray = new JSONArray(output);
                                // List for this reply only. It hides the field of the same name
                                // and is the list the adapter displays.
                                ArrayList<StoreBookItem> SBIs = new ArrayList<StoreBookItem>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = ((JSONObject) jsonArray.get(i));
                                    // The group name is copied onto every book in that group as
                                    // its subject.
                                    String subject = jsonObject.getString("name");
                                    JSONArray books = ((JSONArray) jsonObject.get("books"));
                                    for (int j = 0; j < books.length(); j++){
                                        StoreBookItem SBI=new StoreBookItem();
                                        SBI.setBook_name(((JSONObject) books.get(j)).getString("book_name"));
                                        SBI.setStore_book_id(((JSONObject) books.get(j)).getLong("store_book_id"));
                                        SBI.setThumbnail_url(((JSONObject) books.get(j)).getString("thumbnail_url"));
                                        // The reply has no description field, so an empty one is
                                        // set.
                                        SBI.setShort_description("");
                                        SBI.setTotal_tax_percent(((JSONObject) books.get(j)).getString("total_tax_percent"));
                                        SBI.setPrice(((JSONObject) books.get(j)).getString("sale_price"));
                                        SBI.setSubject(subject);
                                        SBIs.add(SBI);
                                        // Only the field list is checked for an existing match;
                                        // the local list takes every book.
                                        if(!InstituteFragment.this.SBIs.contains(SBI))
                                            InstituteFragment.this.SBIs.add(SBI);
                                    }
                                    // The layout manager and adapter are rebuilt after each group
                                    // with the books gathered so far, so after the last group the
                                    // adapter holds them all. With two groups of 3 and 2 books,
                                    // the adapter is built twice and ends with 5 items.
                                    recyclerView.setHasFixedSize(true);
                                    GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), cf.get_grid_numbers());
                                    recyclerView.setLayoutManager(gridLayoutManager);
                                    SLA = new CourseRecommendationListAdapter(getContext(), SBIs, 3);
                                    recyclerView.setAdapter(SLA);
                                    SLA.notifyDataSetChanged();
                                }
                                // No books hides the grid and shows the no-result text. With an
                                // empty array the loop never runs, so SLA is still the adapter
                                // from an earlier reply, or null on the first.
                                if(SBIs.size() == 0){
                                    if (SLA != null)
                                        SLA.notifyDataSetChanged();
                                    recyclerView.setVisibility(View.GONE);
                                    noResultView.setVisibility(View.VISIBLE);
                                }else{
                                    recyclerView.setVisibility(View.VISIBLE);
                                    noResultView.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                Log.d("ContentValues", "Error", e);
                            }
                            // These lines sit outside the try, so the page is shown and the
                            // spinner closed even when parsing failed.
                            ll.setVisibility(View.VISIBLE);
                            loading.dismiss();
                        }
                    });
                }
            });
            thread.start();
        }else{
            // Offline: show the message and a retry button. Nothing is requested and requestSeq
            // does not advance.
            textView.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.VISIBLE);
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshPage();
                }
            });
        }
    }



    /**
     * Opens the sort menu as a small dialog with no title, placed at the top left with a downward
     * offset, without dimming the page behind it.
     */
    private void ShowSortDialog(){
        final Dialog dialog = new Dialog(getActivity());
        // requestWindowFeature must be called before setContentView, or the framework throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(GetSortLayout(dialog));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Width and top offset go through cf.ConvertIntoPixel before they are written into the
        // window attributes.
        wlp.width = cf.ConvertIntoPixel(240);
        wlp.y = cf.ConvertIntoPixel(100);
        wlp.gravity = Gravity.TOP|Gravity.LEFT;
        // Clears FLAG_DIM_BEHIND so the page behind the menu stays undimmed.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        dialog.show();
    }


    /**
     * Builds the sort list. The clicked row's position becomes the sort value and the page
     * reloads; for example, "Price (Low to High)" at position 2 sets sort to "2".
     */
    private View GetSortLayout(final Dialog dialog){
        ListView lv=new ListView(getActivity());
        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lv.setLayoutParams(params);
        String sortOptions[]={"Relevance","Latest","Price (Low to High)","Price (High to Low)"};
        ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_list_item_1, android.R.id.text1, sortOptions );
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sort = ""+position;
                refreshPage();
                dialog.dismiss();
            }
        });
        return lv;
    }

    /**
     * Same placement as the sort dialog, but anchored to the top right.
     */
    private void ShowFilterDialog(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(GetFilterLayout(dialog));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.width = cf.ConvertIntoPixel(240);
        wlp.y = cf.ConvertIntoPixel(100);
        wlp.gravity = Gravity.TOP|Gravity.RIGHT;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        dialog.show();
    }

    /**
     * Inflates the filter layout with no parent, so its layout parameters are set by hand. Each of
     * the four book-type options writes a whole filter string, closes the dialog and reloads.
     */
    private View GetFilterLayout(final Dialog dialog){
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View filterView = layoutInflater.inflate(R.layout.dialog_store_filter, null);
        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        filterView.setLayoutParams(params);

        TextView filter_all=filterView.findViewById(R.id.book_type_filter_all);
        TextView filter_ebook=filterView.findViewById(R.id.book_type_filter_ebook);
        TextView filter_vbook=filterView.findViewById(R.id.book_type_filter_videobook);
        TextView filter_courseware=filterView.findViewById(R.id.book_type_filter_courseware);

        // The options differ only in book_type: 0 for all, 1 for ebook, 2 for videobook and 3 for
        // courseware, as the view ids pair them.
        filter_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filters="publisher_type:2;book_type:0";
                dialog.dismiss();
                refreshPage();
            }
        });
        filter_ebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filters="publisher_type:2;book_type:1";
                dialog.dismiss();
                refreshPage();
            }
        });
        filter_vbook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filters="publisher_type:2;book_type:2";
                dialog.dismiss();
                refreshPage();
            }
        });
        filter_courseware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filters="publisher_type:2;book_type:3";
                dialog.dismiss();
                refreshPage();
            }
        });

        return filterView;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
    }
}
