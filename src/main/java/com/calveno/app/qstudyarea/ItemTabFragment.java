/*
 * Shows the documents passed in the fragment arguments under "values", either as one list or
 * grouped by kind. The single RecyclerView switches between linear, grid and staggered-grid
 * layouts, and the chosen mode is saved in SharedPreferences so it survives recreation. The sort
 * popup either reorders the shared documents list in place and notifies itemListAdapter, or hides
 * that list and splits the documents into four horizontal rows by substring matches on their
 * extension. onCreate must run first because onCreateView and the listeners use the helpers cf and
 * qf built there. The mode is read in onCreateView, advanced by ChangeViewManagerId on each icon
 * tap, and copied back into the VIEW_MANAGER_ID field by setViewManagerId.
 */
package com.calveno.app.qstudyarea;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.calveno.app.R;
import com.calveno.app.adapter.ItemListAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.ThemeFunction;
import com.calveno.app.model.Document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ItemTabFragment extends Fragment {

    /**
     * Name of the SharedPreferences file that getViewManagerId and setViewManagerId both use; the
     * mode is stored there under the key "ViewManagerId".
     */
    String Preference = "CalvenoGobal";
    /**
     * Layout mode: 1 is the linear list, 2 the grid and 3 the staggered grid, as the branches and
     * icons below show. The initial 2 is replaced from preferences in onCreateView, where a
     * missing key gives 1.
     */
    int VIEW_MANAGER_ID = 2;
    CommonFunctions cf;
    CalvenoFunction qf;

    /**
     * List taken from the arguments. The sort options reorder this list in place, and every
     * adapter for the main recycler is built from it, so a later layout switch keeps the last sort
     * order.
     */
    List<Document> documents;
    ItemListAdapter itemListAdapter;

    /**
     * Holds whichever kind-row adapter was built most recently. It is reassigned for each
     * document, so it only ever refers to one row.
     */
    ItemListAdapter sortItemGridListAdapter;
    public Button sortBy;
    private ImageView gridView;
    private RecyclerView recyclerView;
    /**
     * Bucket for the multimedia row. It and the three lists below are replaced with new empty
     * lists each time "Kind" is chosen.
     */
    List<Document> multimediaList;
    private RecyclerView multimediaRecycler;

    List<Document> booksList;
    private RecyclerView bookRecycler;

    List<Document> weblinkList;
    private RecyclerView weblinkRecycler;

    List<Document> quizList;
    private RecyclerView quizRecycler;

    String selectedSubject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cf = new CommonFunctions(getContext());
        qf = new CalvenoFunction(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_item_tab, container, false);

        // Reads the saved mode before the icon and layout manager are set up, so the screen
        // reopens in the mode the user last picked.
        VIEW_MANAGER_ID = getViewManagerId();

        sortBy = (Button) v.findViewById(R.id.sort);
        gridView = (ImageView) v.findViewById(R.id.grid_view);
        recyclerView = (RecyclerView) v.findViewById(R.id.my_item_recycler);
        // Each recycler is marked as fixed size, so adapter changes don't make RecyclerView
        // re-measure its own bounds.
        recyclerView.setHasFixedSize(true);

        multimediaRecycler = (RecyclerView) v.findViewById(R.id.multimedia_recycler);
        multimediaRecycler.setHasFixedSize(true);
        final TextView multimediaText = (TextView) v.findViewById(R.id.multimedia_heading);

        bookRecycler = (RecyclerView) v.findViewById(R.id.books_recycler);
        bookRecycler.setHasFixedSize(true);
        final TextView booksText = (TextView) v.findViewById(R.id.books_heading);

        weblinkRecycler = (RecyclerView) v.findViewById(R.id.weblink_recycler);
        weblinkRecycler.setHasFixedSize(true);
        final TextView weblinkText = (TextView) v.findViewById(R.id.weblink_heading);

        quizRecycler = (RecyclerView) v.findViewById(R.id.quiz_recycler);
        quizRecycler.setHasFixedSize(true);
        final TextView quizText = (TextView) v.findViewById(R.id.quiz_heading);

        selectedSubject = qf.getSelectedSubject().getSubjectName();

        gridView.setVisibility(View.VISIBLE);

        // Precondition: the arguments must hold a serializable List<Document> under "values". If
        // the bundle or the key is missing, documents is null and the size log below throws a
        // NullPointerException.
        Bundle b = getArguments();
        documents = (List<Document>) b.getSerializable("values");
        Log.d("listsize:", "" + documents.size());

        set_icon_menu(VIEW_MANAGER_ID);

        // Each tap advances and saves the mode, then installs a new layout manager and a new
        // adapter. The local VIEW_MANAGER_ID hides the field, but setViewManagerId has already set
        // the field to the same value.
        gridView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int VIEW_MANAGER_ID = ChangeViewManagerId();

                set_icon_menu(VIEW_MANAGER_ID);

                RecyclerView.LayoutManager mLayoutManager;
                Log.d("chamge", "" + VIEW_MANAGER_ID);
                if (VIEW_MANAGER_ID == 2) {
                    mLayoutManager = new GridLayoutManager(getActivity(), cf.get_grid_numbers());
                    recyclerView.setLayoutManager(mLayoutManager);
                    itemListAdapter = new ItemListAdapter(getActivity(), documents, VIEW_MANAGER_ID);
                    recyclerView.setAdapter(itemListAdapter);
                    itemListAdapter.notifyDataSetChanged();
                } else if (VIEW_MANAGER_ID == 3) {
                    mLayoutManager = new StaggeredGridLayoutManager(cf.get_grid_numbers(), StaggeredGridLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(mLayoutManager);
                    itemListAdapter = new ItemListAdapter(getActivity(), documents, VIEW_MANAGER_ID);
                    recyclerView.setAdapter(itemListAdapter);
                    itemListAdapter.notifyDataSetChanged();
                } else {
                    mLayoutManager = new LinearLayoutManager(getActivity());
                    recyclerView.setLayoutManager(mLayoutManager);
                    itemListAdapter = new ItemListAdapter(getActivity(), documents, VIEW_MANAGER_ID);
                    recyclerView.setAdapter(itemListAdapter);
                    itemListAdapter.notifyDataSetChanged();
                }
            }
        });

        // Builds the first layout from the saved mode, making the same three-way choice as the tap
        // handler. Any value other than 2 or 3 falls through to the linear list.
        RecyclerView.LayoutManager mLayoutManager;
        if (VIEW_MANAGER_ID == 2) {
            mLayoutManager = new GridLayoutManager(getActivity(), cf.get_grid_numbers());
            recyclerView.setLayoutManager(mLayoutManager);
            itemListAdapter = new ItemListAdapter(getActivity(), documents, VIEW_MANAGER_ID);
            recyclerView.setAdapter(itemListAdapter);
            itemListAdapter.notifyDataSetChanged();
        } else if (VIEW_MANAGER_ID == 3) {
            mLayoutManager = new StaggeredGridLayoutManager(cf.get_grid_numbers(), StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(mLayoutManager);
            itemListAdapter = new ItemListAdapter(getActivity(), documents, VIEW_MANAGER_ID);
            recyclerView.setAdapter(itemListAdapter);
            itemListAdapter.notifyDataSetChanged();
        } else {
            mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);
            itemListAdapter = new ItemListAdapter(getActivity(), documents, VIEW_MANAGER_ID);
            recyclerView.setAdapter(itemListAdapter);
            itemListAdapter.notifyDataSetChanged();
        }

        sortBy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), sortBy);
                //inflating menu from xml resource
                popup.getMenuInflater().inflate(R.menu.popup_sort_item, popup.getMenu());
                //adding click listener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // "Name", "Last added" and "Last modified" show the single list again and
                        // hide all four kind rows. "Kind" hides the list and shows only the rows
                        // that receive documents.
                        switch (item.getItemId()) {
                            case R.id.sort_by_name:
                                sortBy.setText("Name");
                                gridView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.VISIBLE);

                                multimediaText.setVisibility(View.GONE);
                                multimediaRecycler.setVisibility(View.GONE);

                                booksText.setVisibility(View.GONE);
                                bookRecycler.setVisibility(View.GONE);

                                weblinkText.setVisibility(View.GONE);
                                weblinkRecycler.setVisibility(View.GONE);

                                quizText.setVisibility(View.GONE);
                                quizRecycler.setVisibility(View.GONE);

                                // String.compareTo compares characters by code value and is
                                // case-sensitive, so "Zeta" sorts before "alpha". A null title
                                // throws a NullPointerException.
                                Collections.sort(documents,
                                        new Comparator<Document>() {
                                            @Override
                                            public int compare(Document lhs, Document rhs) {
                                                return lhs.getTitle().compareTo(rhs.getTitle());
                                            }
                                        });
                                // Only itemListAdapter is notified. The list was sorted in place,
                                // so the main recycler redraws in the new order without a new
                                // adapter.
                                itemListAdapter.notifyDataSetChanged();
                                return true;
                            case R.id.sort_by_kind:
                                sortBy.setText("Kind");
                                // INVISIBLE hides the layout toggle but keeps its space, so the
                                // header row does not shift. In this mode the toggle can't be
                                // tapped.
                                gridView.setVisibility(View.INVISIBLE);
                                recyclerView.setVisibility(View.GONE);

                                // Starting with new lists each time means that choosing "Kind"
                                // twice does not add duplicate entries to a row.
                                multimediaList = new ArrayList<Document>();
                                booksList = new ArrayList<Document>();
                                weblinkList = new ArrayList<Document>();
                                quizList = new ArrayList<Document>();

                                for (int i = 0; i < documents.size(); i++) {
                                    Log.d("", "extensionkind:" + documents.get(i).getExtension());
                                    String extension = documents.get(i).getExtension();
                                    // The test uses contains, so a match anywhere in the string
                                    // counts: "mpeg" matches, and so does any longer value that
                                    // includes "mp4". The tests are case-sensitive and run in
                                    // order, so a value containing both "png" and "pdf" goes to
                                    // multimedia, because that test comes first.
                                    if (extension.contains("png") || extension.contains("JPG") || extension.contains("mp4") || extension.contains("jpg") || extension.contains("mp3") || extension.contains("mkv") || extension.contains("gif") || extension.contains("flac") || extension.contains("avi") || extension.contains("m4v") || extension.contains("wmv") || extension.contains("wav") || extension.contains("aiff") || extension.contains("mpeg") || extension.contains("flv") || extension.contains("mov")) {
                                        multimediaText.setVisibility(View.VISIBLE);
                                        multimediaRecycler.setVisibility(View.VISIBLE);
                                        // The layout manager and adapter are rebuilt for every
                                        // matching document. Only the last build for a row
                                        // remains, and it wraps the complete bucket. A span count
                                        // of 1 with HORIZONTAL orientation gives one
                                        // sideways-scrolling row, and adapter mode 2 uses the grid
                                        // item layout.
                                        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1,
                                                GridLayoutManager.HORIZONTAL, false);
                                        multimediaRecycler.setLayoutManager(layoutManager);
                                        multimediaList.add(documents.get(i));
                                        sortItemGridListAdapter = new ItemListAdapter(getActivity(), multimediaList, 2);
                                        multimediaRecycler.setAdapter(sortItemGridListAdapter);
                                    } else if (extension.contains("pdf") || extension.contains("epub") || extension.contains("dir") || extension.contains("docx") || extension.contains("xlsx") || extension.contains("html") || extension.contains("qdoc") || extension.contains("doc") || extension.contains("pptx") || extension.contains("csv") || extension.contains("ppt") || extension.contains("qref")) {
                                        Log.d("Givenvalue", "Books : " + i);
                                        booksText.setVisibility(View.VISIBLE);
                                        bookRecycler.setVisibility(View.VISIBLE);
                                        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1,
                                                GridLayoutManager.HORIZONTAL, false);
                                        bookRecycler.setLayoutManager(layoutManager);
                                        booksList.add(documents.get(i));
                                        sortItemGridListAdapter = new ItemListAdapter(getActivity(), booksList, 2);
                                        bookRecycler.setAdapter(sortItemGridListAdapter);
                                    } else if (extension.contains("http") || extension.contains("https")) {
                                        weblinkText.setVisibility(View.VISIBLE);
                                        weblinkRecycler.setVisibility(View.VISIBLE);
                                        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1,
                                                GridLayoutManager.HORIZONTAL, false);
                                        weblinkRecycler.setLayoutManager(layoutManager);
                                        weblinkList.add(documents.get(i));
                                        sortItemGridListAdapter = new ItemListAdapter(getActivity(), weblinkList, 2);
                                        weblinkRecycler.setAdapter(sortItemGridListAdapter);
                                    } else if (documents.get(i).getExtension().contains("qquiz")) {
                                        quizText.setVisibility(View.VISIBLE);
                                        quizRecycler.setVisibility(View.VISIBLE);
                                        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1,
                                                GridLayoutManager.HORIZONTAL, false);
                                        quizRecycler.setLayoutManager(layoutManager);
                                        quizList.add(documents.get(i));
                                        sortItemGridListAdapter = new ItemListAdapter(getActivity(), quizList, 2);
                                        quizRecycler.setAdapter(sortItemGridListAdapter);
                                    } else {
                                        booksText.setVisibility(View.VISIBLE);
                                        bookRecycler.setVisibility(View.VISIBLE);
                                        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1,
                                                GridLayoutManager.HORIZONTAL, false);
                                        bookRecycler.setLayoutManager(layoutManager);
                                        booksList.add(documents.get(i));
                                        sortItemGridListAdapter = new ItemListAdapter(getActivity(), booksList, 2);
                                        bookRecycler.setAdapter(sortItemGridListAdapter);
                                    }
                                }
                                return true;
                            case R.id.sort_by_last_added:
                                sortBy.setText("Last added");
                                gridView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.VISIBLE);

                                multimediaText.setVisibility(View.GONE);
                                multimediaRecycler.setVisibility(View.GONE);

                                booksText.setVisibility(View.GONE);
                                bookRecycler.setVisibility(View.GONE);

                                weblinkText.setVisibility(View.GONE);
                                weblinkRecycler.setVisibility(View.GONE);

                                quizText.setVisibility(View.GONE);
                                quizRecycler.setVisibility(View.GONE);

                                Collections.sort(documents,
                                        new Comparator<Document>() {
                                            @Override
                                            public int compare(Document lhs, Document rhs) {
                                                // The comparison is reversed, with rhs against lhs,
                                                // so the order is descending: a created time of 200
                                                // comes before 100, which puts the newest first.
                                                return Long.valueOf(rhs.getCreatedTimeDevice()).compareTo(Long.valueOf(lhs.getCreatedTimeDevice()));
                                            }
                                        });
                                itemListAdapter.notifyDataSetChanged();
                                return true;
                            case R.id.sort_by_last_modified:
                                sortBy.setText("Last modified");
                                gridView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.VISIBLE);

                                multimediaText.setVisibility(View.GONE);
                                multimediaRecycler.setVisibility(View.GONE);

                                booksText.setVisibility(View.GONE);
                                bookRecycler.setVisibility(View.GONE);

                                weblinkText.setVisibility(View.GONE);
                                weblinkRecycler.setVisibility(View.GONE);

                                quizText.setVisibility(View.GONE);
                                quizRecycler.setVisibility(View.GONE);

                                Collections.sort(documents,
                                        new Comparator<Document>() {
                                            @Override
                                            public int compare(Document lhs, Document rhs) {
                                                // Same descending order, by modified time: the most
                                                // recently modified document comes first.
                                                return Long.valueOf(rhs.getModifiedTimeDevice()).compareTo(Long.valueOf(lhs.getModifiedTimeDevice()));
                                            }
                                        });
                                itemListAdapter.notifyDataSetChanged();
                                return true;
                            // Any other menu id is still reported as handled (true), but nothing
                            // changes.
                            default:
                                return true;
                        }
                    }
                });

                // The listener is attached before show(), so the first selection is already
                // handled.
                popup.show(); //showing popup menu

            }
        });

        return v;
    }

    /**
     * Cycles the saved mode 1→2→3→1, saves it and returns it. A stored value outside 1–3 is simply
     * incremented, so 0 becomes 1 and 4 becomes 5. The layout branches treat 5 as linear, while
     * set_icon_menu shows the staggered icon for it.
     */
    private int ChangeViewManagerId() {
        int VIEW_MANAGER_ID = getViewManagerId();
        if (VIEW_MANAGER_ID != 3)
            VIEW_MANAGER_ID++;
        else
            VIEW_MANAGER_ID = 1;

        setViewManagerId(VIEW_MANAGER_ID);
        return VIEW_MANAGER_ID;
    }

    /**
     * Returns 1, the linear list, when nothing has been saved yet. getActivity() must be non-null,
     * so this only works while the fragment is attached.
     */
    private int getViewManagerId() {

        SharedPreferences SP = getActivity().getSharedPreferences(Preference, Context.MODE_PRIVATE);
        return SP.getInt("ViewManagerId", 1);
    }

    /**
     * Updates the field first, then writes the preference with commit(). commit() blocks the
     * calling thread, here the UI thread, until the write finishes.
     */
    private void setViewManagerId(int id) {

        SharedPreferences SP = getActivity().getSharedPreferences(Preference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = SP.edit();
        editor.putInt("ViewManagerId", id);
        this.VIEW_MANAGER_ID = id;
        editor.commit();
    }

    /**
     * The parameter hides the field, so the icon follows the value passed in: 1 shows the list
     * icon, 2 the grid icon, and any other value the staggered icon. Each icon is tinted with the
     * theme's action-dialog colour.
     */
    private void set_icon_menu(int VIEW_MANAGER_ID) {

        ThemeFunction tf = new ThemeFunction(getContext());

        if (VIEW_MANAGER_ID == 1) {
            gridView.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_view_list_solid, tf.GetIconColorActionDialog()));
        } else if (VIEW_MANAGER_ID == 2) {
            gridView.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_view_grid_solid, tf.GetIconColorActionDialog()));
        } else {
            gridView.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_view_staggered_solid, tf.GetIconColorActionDialog()));
        }
    }

    /**
     * Public constant 1 that other classes can read. mFileName is static, so every instance of
     * this fragment shares one value, while the recorder, player and path fields below belong to
     * each instance.
     */
    public final static int REQUEST_AUDIO_PERMISSION_CODE = 1;
    private static String mFileName = null;
    private MediaRecorder mediaRecorder;
    private MediaPlayer mPlayer;

    private String AudioFilePath = null;

}
