/*
 * Builds a tab that switches one RecyclerView between two lists: the documents passed in the
 * fragment arguments, and store books fetched over HTTP for the selected subject. onCreate
 * prepares the helper objects and one progress dialog, and onCreateView wires the buttons and
 * shows the argument list first. suggestionsByCalveno runs the request on a background thread and
 * posts the parsing and adapter setup back to the main thread. Both lists share the view-mode
 * field: the icon buttons advance it through ChangeViewManagerId, which stores it, then
 * set_icon_menu updates both icons and the list is rebuilt with a matching layout manager. An
 * org_type read from stored JSON decides whether the store-book button is offered.
 */
package com.calveno.app.qstudyarea;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.calveno.app.R;
import com.calveno.app.adapter.CourseRecommendationListAdapter;
import com.calveno.app.adapter.ItemListAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.ThemeFunction;
import com.calveno.app.uimodel.StoreBookItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;

/**
 * Shows a subject's content as two switchable lists: the items passed in the arguments (byFaculty)
 * and store books fetched from get_books.php (byCalveno). Both lists use the view mode in
 * VIEW_MANAGER_ID, which is stored under "ViewManagerId".
 */
public class RecommendationTabFragment extends Fragment {

    /**
     * Name of the SharedPreferences file that setViewManagerId writes the view mode into.
     */
    String Preference = "CalvenoGobal";
    private ImageView gridView,gridViewCalveno;
    RecyclerView recyclerView;
    CommonFunctions cf;
    Dialog loading;
    ItemListAdapter itemListAdapter;
    Button byFaculty,byCalveno;
    String SelectedSubject;
    /**
     * View mode: 1 is a linear list, 2 a grid, 3 a staggered grid, and any other value falls to
     * the linear branches. It starts as 2 each time the fragment object is created, so the first
     * list is a grid.
     */
    int VIEW_MANAGER_ID=2;
    RelativeLayout internetLayout;
    CalvenoFunction qf;
    Button refresh;
    /**
     * Read from the stored "Offering" JSON. Stays 0 when that read fails.
     */
    int org_type_value;
    /**
     * Sent unchanged as the "recommended" request parameter in every store-book fetch.
     */
    String recommended="0";

    public RecommendationTabFragment() { }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // cf and qf are created here, before onCreateView runs, because the view code calls them
        // immediately.
        super.onCreate(savedInstanceState);
        cf = new CommonFunctions(getContext());
        qf = new CalvenoFunction(getContext());
        // A single dialog instance is reused for every fetch. It is shown and hidden rather than
        // recreated.
        loading = cf.getRotatingProgressDialog();

    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps a dialog that is still showing from outliving the fragment.
        super.onDestroy();
        if (loading != null) {
            loading.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recommendation_tab, container, false);
        internetLayout=(RelativeLayout)view.findViewById(R.id.no_internet);
        refresh=(Button)view.findViewById(R.id.refresh);
        gridView = (ImageView) view.findViewById(R.id.grid_view);
        gridViewCalveno = (ImageView) view.findViewById(R.id.grid_view_calveno);
        byFaculty=(Button)view.findViewById(R.id.by_faculty);
        byCalveno=(Button)view.findViewById(R.id.by_calveno);
        recyclerView = (RecyclerView) view.findViewById(R.id.my_item_recycler);
        recyclerView.setHasFixedSize(true);
        gridViewCalveno.setVisibility(View.GONE);
        gridViewCalveno.setVisibility(View.GONE);
        // The icons must reflect the starting mode before any list is built.
        set_icon_menu(VIEW_MANAGER_ID);

        final Bundle bundle = this.getArguments();
        // Precondition: arguments must be set and hold a List under "values", or this line throws.
        // The same list object is handed to each new ItemListAdapter, so it is never reloaded.
        final List documents = (List) bundle.getSerializable("values");
        // Sent as the "q" search parameter when store books are fetched.
        SelectedSubject = bundle.getString("selectedSubject");
        try {
            // If "Offering" is missing, is not JSON, or lacks an integer org_type, org_type_value
            // stays 0 and byCalveno remains visible. Only 3 hides it.
            JSONObject json = new JSONObject(cf.getFromSharedPreferences("Offering",""));
            initOffer(json);
        } catch (Exception e) {
        }

        // An org_type of 3 removes the store-book entry point. Every other value, including the
        // default 0, keeps it.
        if(org_type_value==3){
            byCalveno.setVisibility(View.GONE);
        }else {
            byCalveno.setVisibility(View.VISIBLE);

        }

        byFaculty.setTextColor(Color.BLACK);
        // The label text comes from qf.org_type_rename, so it can differ by organisation type.
        byFaculty.setText("By " +qf.org_type_rename("Organization"));
        byFaculty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byFaculty.setTextColor(Color.BLACK);
                // The inactive tab is tinted with ReaderTopBarColor and the active one is black,
                // the reverse of the byCalveno handler.
                byCalveno.setTextColor(getResources().getColor(R.color.ReaderTopBarColor));
                // Switching back hides the offline panel that a failed store fetch may have shown,
                // so the argument list is visible again.
                internetLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                gridViewCalveno.setVisibility(View.GONE);
                // Only the icon for the argument list is shown, so mode clicks go to gridView's
                // handler.
                gridView.setVisibility(View.VISIBLE);

                // A fresh adapter is built in every branch because ItemListAdapter receives the
                // mode at construction and cannot switch layouts afterwards.
                if ( VIEW_MANAGER_ID ==2) {
                    // use a grid layout manager
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), cf.get_grid_numbers());
                    recyclerView.setLayoutManager(gridLayoutManager);
                    itemListAdapter = new ItemListAdapter(getActivity(), documents, VIEW_MANAGER_ID);
                    recyclerView.setAdapter(itemListAdapter);
                    itemListAdapter.notifyDataSetChanged();

                } else if ( VIEW_MANAGER_ID ==3) {

                    // Setup Staggered Grid Layout Manager
                    StaggeredGridLayoutManager mStaggeredLayoutManager = new StaggeredGridLayoutManager(cf.get_grid_numbers(), StaggeredGridLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(mStaggeredLayoutManager);
                    itemListAdapter = new ItemListAdapter(getActivity(), documents, VIEW_MANAGER_ID);
                    recyclerView.setAdapter(itemListAdapter);
                    itemListAdapter.notifyDataSetChanged();
                }
                else {
                    // use a linear layout manager
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                    recyclerView.setLayoutManager(linearLayoutManager);
                    itemListAdapter = new ItemListAdapter(getActivity(), documents, VIEW_MANAGER_ID);
                    recyclerView.setAdapter(itemListAdapter);
                    itemListAdapter.notifyDataSetChanged();

                }


            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries the store-book fetch from the offline panel. The button's text is set to
                // "Refresh" in suggestionsByCalveno's offline branch.
                suggestionsByCalveno();
            }
        });

        byCalveno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byCalveno.setTextColor(Color.BLACK);
                byFaculty.setTextColor(getResources().getColor(R.color.ReaderTopBarColor));
                // Fetches first, then attaches the mode-switch handler. Each click replaces the
                // previous listener instead of stacking a new one.
                suggestionsByCalveno();
                gridViewCalveno.setOnClickListener(new View.OnClickListener()

                {
                    @Override
                    public void onClick(View view) {
                        // ChangeViewManagerId already updates VIEW_MANAGER_ID, so the refetch
                        // below lays out the new results in the new mode.
                        int VIEW_VALUE = ChangeViewManagerId();
                        set_icon_menu(VIEW_VALUE);
                        suggestionsByCalveno();


                    }


                });


            }
        });


        // Initial display: the argument list in the starting mode, which is 2 (grid) for a new
        // fragment.
        if ( VIEW_MANAGER_ID ==2) {
            // use a grid layout manager
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), cf.get_grid_numbers());
            recyclerView.setLayoutManager(gridLayoutManager);
            itemListAdapter = new ItemListAdapter(getActivity(), documents, VIEW_MANAGER_ID);
            recyclerView.setAdapter(itemListAdapter);
            itemListAdapter.notifyDataSetChanged();

        } else if ( VIEW_MANAGER_ID ==3) {

            // Setup Staggered Grid Layout Manager
            StaggeredGridLayoutManager mStaggeredLayoutManager = new StaggeredGridLayoutManager(cf.get_grid_numbers(), StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(mStaggeredLayoutManager);
            itemListAdapter = new ItemListAdapter(getActivity(), documents, VIEW_MANAGER_ID);
            recyclerView.setAdapter(itemListAdapter);
            itemListAdapter.notifyDataSetChanged();
        }
        else {
            // use a linear layout manager
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
            itemListAdapter = new ItemListAdapter(getActivity(), documents, VIEW_MANAGER_ID);
            recyclerView.setAdapter(itemListAdapter);
            itemListAdapter.notifyDataSetChanged();

        }


        gridView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cycle to the next view mode
                int VIEW_VALUE = ChangeViewManagerId();
                set_icon_menu(VIEW_VALUE);

                // Logs the mode after the change, for debugging.
                Log.d("chamge",""+ VIEW_MANAGER_ID);
                if ( VIEW_MANAGER_ID ==2) {
                    // use a grid layout manager
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), cf.get_grid_numbers());
                    recyclerView.setLayoutManager(gridLayoutManager);
                    itemListAdapter = new ItemListAdapter(getActivity(), documents, VIEW_MANAGER_ID);
                    // setAdapter alone refreshes the list here, so no notifyDataSetChanged call is
                    // needed.
                    recyclerView.setAdapter(itemListAdapter);

                } else if ( VIEW_MANAGER_ID ==3) {

                    // Setup Staggered Grid Layout Manager
                    StaggeredGridLayoutManager mStaggeredLayoutManager = new StaggeredGridLayoutManager(cf.get_grid_numbers(), StaggeredGridLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(mStaggeredLayoutManager);
                    itemListAdapter = new ItemListAdapter(getActivity(), documents, VIEW_MANAGER_ID);
                    recyclerView.setAdapter(itemListAdapter);
                }
                else {
                    // use a linear layout manager
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                    recyclerView.setLayoutManager(linearLayoutManager);
                    itemListAdapter = new ItemListAdapter(getActivity(), documents, VIEW_MANAGER_ID);
                    recyclerView.setAdapter(itemListAdapter);
                }


            }


        });

        return view;
    }

    /**
     * Takes only org_type from the JSON. Any other keys are ignored.
     */
    private void initOffer(JSONObject json) {
        try {
            // getInt throws when the key is missing or cannot be read as an int. The empty catch
            // then leaves org_type_value as it was.
            org_type_value=json.getInt("org_type");

        } catch (Exception e) {
        }
    }



    /**
     * Switches the screen to the store-book list and loads it. Without a network it shows the
     * offline panel instead. Parsing and adapter setup run in a Runnable posted to the main
     * looper, because views may only be touched from that thread.
     */
    private void suggestionsByCalveno() {

        // The offline panel is hidden only when a connection is reported. The offline branch below
        // shows it again otherwise.
        if (cf.is_network_availble()) {
            internetLayout.setVisibility(View.GONE);
        }
        // The icon for the store list replaces the one for the argument list, so mode clicks route
        // to byCalveno's handler.
        gridViewCalveno.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);

        // Sets the pressed state of the two buttons directly, marking byCalveno as active.
        byFaculty.setPressed(false);
        byCalveno.setPressed(true);

        try {
            // A failure to show the dialog is only printed, and the fetch still goes ahead.
            loading.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cf.is_network_availble()) {
            recyclerView.setVisibility(View.VISIBLE);

            // The blocking GET runs on a plain thread so the main thread stays responsive.
            new Thread(new Runnable() {
                public void run() {
                    HashMap<String, String> urlParams = new HashMap<String, String>();
                    urlParams.put("method", "homepage");
                    urlParams.put("q", SelectedSubject);
                    // The filter value is a fixed string and does not depend on the selected
                    // subject.
                    urlParams.put("filter", "publisher_type:1;publisher_id:0;book_type:0");
                    urlParams.put("recommended", recommended);//recommended topics
                    urlParams.put("sort", "1");
                    // The whole response body is held in popularresponse and handed to the main
                    // thread as a string.
                    final String popularresponse = cf.GetRequest(qf.getWebsiteUrl() + "/store/get_books.php", urlParams, false);
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        public void run() {
                            try {
                                // The response is expected to be a JSON array of subject objects,
                                // each with "name" and a "books" array. Any mismatch jumps to the
                                // catch, which logs it and leaves the previous list on screen.
                                JSONArray qsearchsubjectarray = new JSONArray(popularresponse);
                                ArrayList<StoreBookItem> qsearchSubjectItems = new ArrayList<>();

                                for (int i = 0; i < qsearchsubjectarray.length(); i++) {

                                    // Each book in this group is tagged with the group's name
                                    // through setSubject below.
                                    JSONObject qsearchsubjectobj = (JSONObject) qsearchsubjectarray.get(i);

                                    String subject = qsearchsubjectobj.getString("name");
                                    JSONArray qsearchsubjectBooksarray = (JSONArray) qsearchsubjectobj.get("books");

                                    for (int j = 0; j < qsearchsubjectBooksarray.length(); j++) {


                                        StoreBookItem storeBookItem = new StoreBookItem();
                                        storeBookItem.setBook_name(((JSONObject) qsearchsubjectBooksarray.get(j)).getString("book_name"));
                                        storeBookItem.setStore_book_id(((JSONObject) qsearchsubjectBooksarray.get(j)).getLong("store_book_id"));
                                        storeBookItem.setThumbnail_url(((JSONObject) qsearchsubjectBooksarray.get(j)).getString("thumbnail_url"));
                                        // The short description is always left empty for these
                                        // items.
                                        storeBookItem.setShort_description("");
                                        storeBookItem.setTotal_tax_percent(((JSONObject) qsearchsubjectBooksarray.get(j)).getString("total_tax_percent"));
                                        // The item's price is taken from the response's
                                        // "sale_price" field.
                                        storeBookItem.setPrice(((JSONObject) qsearchsubjectBooksarray.get(j)).getString("sale_price"));
                                        storeBookItem.setSubject(subject);
                                        qsearchSubjectItems.add(storeBookItem);

                                    }

                                    // The layout manager and adapter are replaced after every
                                    // subject group, and each adapter gets the list built so far.
                                    // The last one therefore shows every book from all groups. An
                                    // empty response array sets no adapter at all.
                                    recyclerView.setHasFixedSize(true);

                                    if (VIEW_MANAGER_ID == 2) {
                                        // use a grid layout manager
                                        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), cf.get_grid_numbers());
                                        recyclerView.setLayoutManager(gridLayoutManager);

                                        // The mode is passed as a literal matching the branch: 2
                                        // here, 3 for staggered, and 1 for the linear fallback,
                                        // even when VIEW_MANAGER_ID holds some other value.
                                        CourseRecommendationListAdapter courseRecommendationListAdapter = new CourseRecommendationListAdapter(getContext(), qsearchSubjectItems, 2);
                                        recyclerView.setAdapter(courseRecommendationListAdapter);

                                    } else if (VIEW_MANAGER_ID == 3) {

                                        // Setup Staggered Grid Layout Manager
                                        StaggeredGridLayoutManager mStaggeredLayoutManager = new StaggeredGridLayoutManager(cf.get_grid_numbers(), StaggeredGridLayoutManager.VERTICAL);
                                        recyclerView.setLayoutManager(mStaggeredLayoutManager);
                                        CourseRecommendationListAdapter courseRecommendationListAdapter = new CourseRecommendationListAdapter(getContext(), qsearchSubjectItems, 3);
                                        recyclerView.setAdapter(courseRecommendationListAdapter);

                                    } else {
                                        // use a linear layout manager
                                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                                        recyclerView.setLayoutManager(linearLayoutManager);
                                        CourseRecommendationListAdapter courseRecommendationListAdapter = new CourseRecommendationListAdapter(getContext(), qsearchSubjectItems, 1);
                                        recyclerView.setAdapter(courseRecommendationListAdapter);
                                    }

                                }


                            } catch (Exception e) {
                                Log.d(TAG, "Error", e);
                            }

                            // Runs after both success and a parse failure, so the spinner never
                            // stays up once the response has been handled. hide keeps the dialog
                            // for the next fetch.
                            loading.hide();
                        }
                    });
                }
            }).start();

        } else {

            // Offline branch: shows a toast and the retry panel, hides the list, and closes the
            // dialog that was shown above without starting any request.
            Toast.makeText(getContext(), "Connect to internet", Toast.LENGTH_SHORT).show();
            refresh.setText("Refresh");
            internetLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            loading.cancel();

        }
    }


    /**
     * Cycles 1→2→3→1 starting from VIEW_MANAGER_ID, the mode currently shown. The new value is
     * saved and also becomes VIEW_MANAGER_ID.
     */
    private int ChangeViewManagerId() {//local storage for store list view option
        int IntPref = VIEW_MANAGER_ID;

        // Any value other than 3 is incremented. For example, 1 becomes 2, and 3 wraps to 1.
        if (IntPref != 3) {
            IntPref = IntPref + 1;
        } else {
            IntPref = 1;

        }

        setViewManagerId(IntPref);

        return IntPref;
    }

    private int getViewManagerId() {

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(Preference, Context.MODE_PRIVATE);

        return sharedPreferences.getInt("ViewManagerId", 1);


    }

    private void setViewManagerId(int ViewManagerId) {
        // Writes to the same preferences file and key that the mode is stored under.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(Preference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("ViewManagerId", ViewManagerId);
        // The field is updated here, so callers see the new mode as soon as ChangeViewManagerId
        // returns.
        VIEW_MANAGER_ID = ViewManagerId;
        // commit writes to disk before returning, so the stored mode is persisted immediately.
        editor.commit();
    }


    /**
     * The parameter shadows the field of the same name, so only the value passed in decides the
     * icon. Both icon views get the same drawable, so the icon stays consistent when switching
     * lists. Any value other than 1 or 2 gets the staggered icon.
     */
    private void set_icon_menu(int VIEW_MANAGER_ID) {
        ThemeFunction tf = new ThemeFunction(getContext());
        if (VIEW_MANAGER_ID == 1) {
            gridView.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_view_list_solid, tf.GetIconColorActionDialog()));
            gridViewCalveno.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_view_list_solid, tf.GetIconColorActionDialog()));
        } else if (VIEW_MANAGER_ID == 2) {
            gridView.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_view_grid_solid, tf.GetIconColorActionDialog()));
            gridViewCalveno.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_view_grid_solid, tf.GetIconColorActionDialog()));
        } else {
            gridView.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_view_staggered_solid, tf.GetIconColorActionDialog()));
            gridViewCalveno.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_view_staggered_solid, tf.GetIconColorActionDialog()));
        }
    }


}
