/*
 * Shows one subject's documents in two tabs: the user's own items, and items that match
 * recommended store books. A floating add button opens a list of ways to bring in new content.
 * When the view is created, the fragment reads the subject position and archive flag from its
 * arguments and loads that subject's documents. It then rebuilds the cached recommendation list
 * from the stored homepage JSON on a worker thread that it waits for, and splits the documents by
 * matching store ids. Tab clicks swap a child fragment that receives the matching list. Picker
 * results return through onActivityResult and are passed on as newline-joined paths to the
 * share-handling activity.
 */
package com.calveno.app.qstudyarea;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FileChooser;
import com.github.drjacky.imagepicker.ImagePicker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calveno.app.R;
import com.calveno.app.adapter.SimpleImageTextAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.ThemeFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.qstore.StoreActivity;
import com.calveno.app.uimodel.NavigationItem;
import com.calveno.app.uimodel.StoreBookItem;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Use the {@link CourseDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CourseDetailFragment extends Fragment {

    /**
     * Header labels for the recommendation count and the own-item count; the partition loop in
     * onCreateView rewrites them for every document.
     */
    TextView recommendation,myItem;
    Context context;
    /**
     * Holds the action entries; AddContent sets its adapter and click handler each time the add
     * popup opens.
     */
    ListView lv;
    /**
     * Index into the subject list, taken from the "posi" argument with 0 as the default; it must
     * lie within the list that ListSubjects returns.
     */
    int posi;
    String selectedSubject;
    /**
     * 0 selects the active subject list; any other value selects the archived one.
     */
    int isArchived;
    CalvenoFunction qf;
    /**
     * Static, so the last loaded document list belongs to the class rather than to one fragment
     * instance.
     */
    public static List<Document> doc;
    /**
     * Organisation type read from the stored "Offering" JSON; 3 limits the action list to three
     * entries, and it stays 0 when the preference is missing or unreadable.
     */
    int org_type_value;
    CommonFunctions cf;
    /**
     * Reused holder in the parsing loop; each iteration assigns a new object before filling it.
     */
    StoreBookItem SBI;
    /**
     * Raw "recommended_book" array from the homepage preference; the worker thread in
     * ProcessResponse writes it.
     */
    JSONArray recommended_book;
    /**
     * Documents that match no recommended store book; passed to the items tab.
     */
    ArrayList<Document> myList;
    /**
     * Documents whose store id matches a recommended book; passed to the recommendations tab. No
     * document goes into both lists.
     */
    ArrayList<Document> recommend;
    FloatingActionButton add_content;
    /**
     * Rotation animations for the add button and slide animations for the popup, used in pairs on
     * open and on close.
     */
    Animation rotateOpen,rotateClose,fromBottom,toBottom;
    /**
     * Request codes that tell file picks and image picks apart in onActivityResult.
     */
    final int FILE_CHOOSE=1;
    final int IMAGE=2;
    /**
     * Popup toggle: false means closed, so the next click opens it.
     */
    Boolean clicked=false;
    /**
     * Highlighted tab, 1 or 2; selectTab uses it to work out how far to slide.
     */
    private int selectedTab = 1;
    LinearLayout tab1,tab2;

    /**
     * Active or archived subject list, indexed by posi.
     */
    List<DocumentSubject> subjects;
    /**
     * Callers must set arguments before the view is built, because onCreateView reads the bundle
     * with no null check.
     */
    public static CourseDetailFragment newInstance() {
         return new CourseDetailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the dialog callbacks can start ContentDetailActivity later.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fragment_course_detail, container, false);
        lv=(ListView) view.findViewById(R.id.list);
        // The bundle should carry "posi", "selected_subject" and "is_archived"; a missing int
        // falls back to 0, as Bundle.getInt does.
        Bundle bundle = this.getArguments();
        posi = bundle.getInt("posi", 0);
        selectedSubject =bundle.getString("selected_subject");
        isArchived = bundle.getInt("is_archived");
        cf = new CommonFunctions(getContext());
        qf = new CalvenoFunction(getContext());
        recommended_book=new JSONArray();
        rotateOpen = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_open_anim);
        rotateClose = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_close_anim);
        fromBottom = AnimationUtils.loadAnimation(getContext(), R.anim.from_bottom_anim);
        toBottom = AnimationUtils.loadAnimation(getContext(), R.anim.to_bottom_anim);
        tab1=(LinearLayout) view.findViewById(R.id.tab1);
        tab2=(LinearLayout) view.findViewById(R.id.tab2);
        myItem=(TextView) view.findViewById(R.id.my_items_count);
        recommendation=(TextView) view.findViewById(R.id.recommendation_count);
        recommended_book=new JSONArray();
        rotateOpen = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_open_anim);
        rotateClose = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_close_anim);
        fromBottom = AnimationUtils.loadAnimation(getContext(), R.anim.from_bottom_anim);
        toBottom = AnimationUtils.loadAnimation(getContext(), R.anim.to_bottom_anim);
        add_content=(FloatingActionButton) view.findViewById(R.id.add_content);
        // Popup container for the action list; the add-button listener captures it to show and
        // hide it.
        LinearLayout linearLayout=(LinearLayout) view.findViewById(R.id.popup_layout);
        // If the Offering preference is missing or malformed, the exception is swallowed and
        // org_type_value stays 0, which later shows the full six-entry action list.
        try {
            JSONObject tempOffering = new JSONObject(cf.getFromSharedPreferences("Offering",""));

            initOffer(tempOffering);
        }catch (Exception e){

        }
        add_content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                addOnClick();
            }
            // Both helpers read clicked before it flips. So the first click, with clicked false,
            // plays the opening animations and shows the popup, and the second plays the closing
            // ones and hides it.
            public void addOnClick() {
                setVisibility(clicked);
                setAnimation(clicked);
                clicked = !clicked;


            }

            // Opening rebuilds the action adapter each time, so the list matches the current org
            // type.
            private void setAnimation(boolean clicked) {
                if (!clicked) {
                    linearLayout.setVisibility(View.VISIBLE);


                    AddContent();
                } else {
                    linearLayout.setVisibility(View.INVISIBLE);

                }
            }

            private void setVisibility(boolean clicked) {
                if(!clicked){
                    linearLayout.startAnimation(fromBottom);

                    add_content.startAnimation(rotateOpen);
                }else{
                    linearLayout.startAnimation(toBottom);

                    add_content.startAnimation(rotateClose);
                }
            }
        });
        // Picks the subject list by archive flag; posi indexes into whichever list comes back.
        if(isArchived==0)
        subjects=  qf.ListSubjects(0);
        else
            subjects= qf.ListSubjects(1);
        // Only documents of type 0 for the chosen subject are loaded.
        doc = qf.ListDocumentsBySubjectAndDocumentType(subjects.get(posi), 0);
        myList=new ArrayList<>();
        recommend=new ArrayList<>();
        // ProcessResponse waits for its worker, so the "recommendation_books" value read below is
        // the one it just wrote. If its parsing failed, the value stored earlier stays in place.
        try {
            ProcessResponse();
        }catch (Exception e) {
        }

        // Defaults to "[]", so Gson yields an empty list when nothing has been stored.
        String recommendedJson = cf.getFromSharedPreferences("recommendation_books", "[]");
        Gson gson = new Gson();
        StoreBookItem[] data1 = gson.fromJson(recommendedJson, StoreBookItem[].class);
        List<StoreBookItem> recommendedBooks = gson.fromJson(recommendedJson, new TypeToken<List<StoreBookItem>>() {
        }.getType());
        // Each document is first added to myList. If its store id equals the decimal text of any
        // recommended store_book_id, it moves to recommend and the inner scan stops. For example,
        // store id "42" and a book id of 42 give "" + 42 = "42", a match.
        for (int i = 0; i < doc.size(); i++){
            myList.add(doc.get(i));
            for( int j = 0; j < recommendedBooks.size(); j++) {
                if (doc.get(i).getStoreId().equals("" + recommendedBooks.get(j).getStore_book_id())) {
                    recommend.add(doc.get(i));
                    myList.remove(doc.get(i));
                    break;
                }
            }
            // The counts are set inside the outer loop, so with no documents the labels keep their
            // layout text.
            myItem.setText(myList.size()+" Items");
            recommendation.setText(recommend.size()+" Recommendations");
        }
        // The items tab is shown first, matching selectedTab's starting value of 1.
        selectItemTabFragment();
        // selectTab moves the highlight; the call after it installs a tab fragment that carries
        // the own-items list and the subject name.
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);
                selectItemTabFragment();
            }
        });
        // Same sequence for the recommendations tab, which receives the matched list.
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(2);
                selectRecommendationTabFragment();
            }
        });
        return view;
    }
    /**
     * Reads only "org_type"; a missing key leaves the previous value in place.
     */
    private void initOffer(JSONObject jsonObject) {
        try {
            org_type_value = jsonObject.getInt("org_type");


        } catch (Exception e) {

        }
    }
    /**
     * Runs the parsing on a new thread and then joins it, so onCreateView blocks until the work
     * ends. Each recommended book entry becomes a StoreBookItem, and the list is saved as JSON
     * under "recommendation_books".
     */
    private void ProcessResponse() {

        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // An absent or non-JSON preference gives an empty object. In that case there
                    // is no "recommended_book" key, and the empty array from onCreateView is used.
                    JSONObject data = null;
                    try {
                        data = new JSONObject(cf.getFromSharedPreferences("homepage"));
                    } catch (Exception e) {
                        data = new JSONObject();
                    }
                    try {
                        if (data.has("recommended_book")) {
                            recommended_book = data.getJSONArray("recommended_book");
                            Log.d("jsonfile", "" + data.getJSONArray("recommended_book"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    try {
                        List<StoreBookItem> dataList = new ArrayList<StoreBookItem>();

                        try {
// My recommended books
                            JSONArray recommendedBooks = recommended_book;
                            // An entry missing any of the read keys throws out of the loop. The
                            // preference write below is then skipped, and the previously stored
                            // list survives.
                            for (int i = 0; i < recommendedBooks.length(); i++) {
                                SBI = new StoreBookItem();
                                SBI.setBook_name(((JSONObject) recommendedBooks.get(i)).getString("book_name"));
                                SBI.setStore_book_id(((JSONObject) recommendedBooks.get(i)).getLong("store_book_id"));
                                SBI.setThumbnail_url(((JSONObject) recommendedBooks.get(i)).getString("thumbnail_url"));
                                // The description is set to empty rather than read from the entry.
                                SBI.setShort_description("");
                                SBI.setTotal_tax_percent(((JSONObject) recommendedBooks.get(i)).getString("total_tax_percent"));
                                // Price comes from "sale_price" and subject from "course_name".
                                SBI.setPrice(((JSONObject) recommendedBooks.get(i)).getString("sale_price"));
                                SBI.setSubject(((JSONObject) recommendedBooks.get(i)).getString("course_name"));
                                // Entries with id 0 are dropped, so they can never match a
                                // document during partitioning.
                                if (((JSONObject) recommendedBooks.get(i)).getLong("store_book_id") != 0) {
                                    dataList.add(SBI);
                                }
                            }
                            Gson data_base_gson = new Gson();
                            String data_base_json = data_base_gson.toJson(dataList);
                            cf.setSharedPreferences("recommendation_books", data_base_json);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {


                            }
                        });

                    } catch (Exception e) {
                    }
                }
            });

            t.start();
            // join makes the caller wait; an interruption is swallowed by the outer catch.
            t.join();
        } catch (Exception e) {
        }

    }
    /**
     * Passes the matched list as a Serializable under "values", plus the subject name; replace
     * discards any fragment already in fragment_container.
     */
    private void selectRecommendationTabFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("values", recommend);
        bundle.putString("selectedSubject", selectedSubject);
        RecommendationTabFragment fragment = new RecommendationTabFragment();
        fragment.setArguments(bundle);
        getParentFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.fragment_container,fragment).commit();
    }

    /**
     * Same as the recommendation tab, but with the unmatched documents.
     */
    private void selectItemTabFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("values", myList);
        bundle.putString("selectedSubject", selectedSubject);
        ItemTabFragment fragment = new ItemTabFragment();
        fragment.setArguments(bundle);
        getParentFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.fragment_container,fragment).commit();
    }


    /**
     * Action entries share the theme's action-dialog icon tint. Their order matters, because the
     * click handler dispatches on position: 0 Discover, 1 File, 2 Image, 3 Web Link, 4 Editor, 5
     * Collate. With org type 3 only positions 0 to 2 exist.
     */
    private void AddContent() {
        ThemeFunction t = new ThemeFunction(getContext());
        List<NavigationItem> mActionDisplayItems = new ArrayList<>();
        if(org_type_value==3){
            mActionDisplayItems.add(new NavigationItem("Discover", cf.DrawableTintedIcon(R.drawable.ic_qstore, t.GetIconColorActionDialog())));
            mActionDisplayItems.add(new NavigationItem("File", cf.DrawableTintedIcon(R.drawable.ic_file, t.GetIconColorActionDialog())));
            mActionDisplayItems.add(new NavigationItem("Image", cf.DrawableTintedIcon(R.drawable.ic_image, t.GetIconColorActionDialog())));
        }else{
            mActionDisplayItems.add(new NavigationItem("Discover", cf.DrawableTintedIcon(R.drawable.ic_qstore, t.GetIconColorActionDialog())));
            mActionDisplayItems.add(new NavigationItem("File", cf.DrawableTintedIcon(R.drawable.ic_file, t.GetIconColorActionDialog())));
            mActionDisplayItems.add(new NavigationItem("Image", cf.DrawableTintedIcon(R.drawable.ic_image, t.GetIconColorActionDialog())));
            mActionDisplayItems.add(new NavigationItem("Web Link", cf.DrawableTintedIcon(R.drawable.ic_weblink,  t.GetIconColorActionDialog())));
            mActionDisplayItems.add(new NavigationItem("Editor", cf.DrawableTintedIcon(R.drawable.ic_qdoc,  t.GetIconColorActionDialog())));
            mActionDisplayItems.add(new NavigationItem("Collate", cf.DrawableTintedIcon(R.drawable.ic_qcollate,  t.GetIconColorActionDialog())));

        }
        SimpleImageTextAdapter adapter2 = new SimpleImageTextAdapter(getContext(), mActionDisplayItems, R.layout.action_items);
        lv.setAdapter(adapter2);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Discover opens the store screen with the subject name as its search query.
                if (position == 0) {
                    if (cf.getPermission(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"})) {
                        Intent intent = new Intent(getContext(), StoreActivity.class);
                        intent.putExtra("QUERY", selectedSubject);
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent(getContext(), StoreActivity.class);
                        intent.putExtra("QUERY", selectedSubject);
                        startActivity(intent);
                    }
                }else   if (position == 1) {
                    if (cf.getPermission(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"})) {
                        AddFiles();
                    }else{
                        AddFiles();
                    }
                } else if (position == 2) {
                    if ((cf.getPermission(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}))) {
                        AddImages();
                    }else{
                        AddImages();
                    }
                }else if (position == 3) {
                    // Web Link starts the browser dialog at its default page.
                    AddUrl("");
                }else if (position == 4){
                    if (cf.getPermission(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"})) {
                        AddQdoc();
                    }else{
                        AddQdoc();
                    }
                }else if (position == 5) {
                    if (cf.getPermission(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"})) {
                        AddQcollate();
                    }else{
                        AddQcollate();
                    }
                }
            }
        });
    }
    /**
     * Asks for a title. An empty title shows a message and reopens the dialog; any other title
     * creates a "dir" document under the selected subject.
     */
    private void AddQcollate() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.FloatingDialog);
        TextView title = new TextView(getContext());
        title.setText("New Collate");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.TitleSize));
        title.setPadding(cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(12));

        alertDialog.setCustomTitle(title);
        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("Type the Collate title");
        input.setPadding(cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(12));
        alertDialog.setView(input);
        alertDialog.setPositiveButton("Create",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String fileName = input.getText().toString();
                        if (!fileName.equals("")){
                            // The id is assigned on insert, so the folder path userfiles/<id>/ can
                            // only be built after this call; UpdateDocument then stores it. For
                            // example, id 17 gives ".../userfiles/17/".
                            Document d = qf.addDocumentQuite(fileName, "dir", 2, qf.getSelectedSubject(), "", "");
                            long doc_id = d.getId();
                            d.setLocationLocal(qf.get_download_path() + "userfiles/" + doc_id + "/");
                            // The editor opens on the new folder path with document id 0.
                            Intent createNote = new Intent(context, ContentDetailActivity.class);
                            createNote.putExtra("filenames",d.getLocationLocal());
                            createNote.putExtra("document_id",0);
                            qf.UpdateDocument(d);
                            context.startActivity(createNote);
                        }else{
                            cf.showMessage("Please enter the name for the Qcollate",2);
                            AddQcollate();
                        }
                    }
                });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }
    /**
     * Same prompt flow as AddQcollate, but it creates an empty .qdoc file for the editor.
     */
    private void AddQdoc() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.FloatingDialog);
        TextView title = new TextView(getContext());
        title.setText("New Document");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.TitleSize));
        title.setPadding(cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20));

        alertDialog.setCustomTitle(title);
        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("Type the Document Title");
        input.setPadding(cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(12));
        alertDialog.setView(input);
        alertDialog.setPositiveButton("Create",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String fileName = input.getText().toString();
                        if (!fileName.equals("")){

                            // The first location comes from the title with spaces turned into
                            // underscores and is replaced by the id-based path on the next line.
                            // For example, "My Notes" first gives ".../userfiles/My_Notes.qdoc",
                            // then ".../userfiles/17.qdoc" for id 17.
                            Document d = qf.addDocumentQuite(fileName, "qdoc", 2, qf.getSelectedSubject(), qf.get_download_path() + "userfiles/" + fileName.replace(" ", "_") + ".qdoc", "");
                            d.setLocationLocal(qf.get_download_path() + "userfiles/" + d.getId() + ".qdoc");
                            File file = new File(d.getLocationLocal());
                            try {
                                // If the file cannot be created, for example because the userfiles
                                // folder is absent, the error is only logged and the document
                                // record is still saved.
                                file.createNewFile();
                            } catch (Exception e) {
                                Log.d("CreateNote", "" + e.getStackTrace());
                            }
                            d.save();
                            Intent createNote = new Intent(context, ContentDetailActivity.class);
                            createNote.putExtra("filenames",d.getLocationLocal());
                            createNote.putExtra("document_id",0);
                            qf.UpdateDocument(d);
                            context.startActivity(createNote);


                        }else{
                            cf.showMessage("Please enter the name for the Qdoc",2);
                            AddQdoc();
                        }
                    }
                });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }
    /**
     * Opens a dialog with an address bar and an embedded WebView; an empty argument is replaced by
     * a default home page.
     */
    private void AddUrl(String url) {
        if (url.equals("")) {
            url = "https://google.com";
        }
        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(getContext(), R.style.FloatingDialog);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_url_pin, null, false);
        final WebView dialogWV=(WebView) dialogView.findViewById(R.id.dialog_webview);
        final EditText address=(EditText) dialogView.findViewById(R.id.address);
        address.setText(url);
        address.setSelectAllOnFocus(true);
        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                address.requestFocus();
                address.selectAll();
            }
        });
        ImageButton back = (ImageButton) dialogView.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // History is copied before goBack, so the entry at current index minus 1 is the
                // page being returned to. For example, at index 2 the address shows entry 1's URL.
                if(dialogWV.canGoBack()){
                    WebBackForwardList history = dialogWV.copyBackForwardList();
                    dialogWV.goBack();
                    address.setText(history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());
                }
            }
        });
        ImageButton browser = (ImageButton) dialogView.findViewById(R.id.action_browser);
        browser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(address.getText().toString().startsWith("http://")||address.getText().toString().startsWith("https://")) {
                    dialogWV.loadUrl(""+address.getText().toString());
                }else{
                    String googleURl;
                    try {
                        googleURl = "https://www.google.com/search?q=" + URLEncoder.encode(address.getText().toString(), "UTF-8");
                    } catch (Exception e) {
                        googleURl = "https://www.google.com/search?q=" + address.getText().toString();
                    }
                    dialogWV.loadUrl(""+googleURl);
                }
            }
        });

        // JavaScript is on, caching is off, pinch zoom works without on-screen buttons, and pages
        // fit to the wide viewport.
        dialogWV.getSettings().setJavaScriptEnabled(true);
        dialogWV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        dialogWV.getSettings().setBuiltInZoomControls(true);
        dialogWV.getSettings().setDisplayZoomControls(false);
        dialogWV.getSettings().setLoadWithOverviewMode(true);
        dialogWV.getSettings().setUseWideViewPort(true);
        dialogWV.loadUrl(url);
        // Every link navigation is caught, written into the address bar and loaded in this same
        // WebView; returning true stops the default handling. The string overload serves older
        // WebView versions and the request overload newer ones.
        dialogWV.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("ReaderhttpMove",""+url);
                address.setText(url);
                dialogWV.loadUrl(url);
                return true;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d("ReaderhttpMove",""+request.getUrl().toString());
                address.setText(request.getUrl().toString());
                dialogWV.loadUrl(request.getUrl().toString());
                return true;
            }
        });
        // Downloads are handed to whatever app handles ACTION_VIEW for the URL.
        dialogWV.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // Adds the page the WebView currently shows, not the typed address. A location already
        // stored only produces a toast.
        alertDialog2.setPositiveButton("+ Calveno",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String location = dialogWV.getUrl();

                        if (qf.getDocumentbyLocation(location, location)!=null) {
                            Toast.makeText(getContext(), "This link is already added", Toast.LENGTH_SHORT).show();
                        } else {
                            final Intent createNote = new Intent(context, ContentDetailActivity.class);
                            try {
                                // The location is URL-decoded before being passed on, so "%20"
                                // becomes a space; if decoding fails, the raw URL is used.
                                createNote.putExtra("filenames", URLDecoder.decode(location, "UTF-8"));
                            } catch (Exception e) {
                                createNote.putExtra("filenames", location);
                            }
                            createNote.putExtra("document_id", 0);
                            context.startActivity(createNote);

                        }
                        dialog.dismiss();
                    }
                });
        alertDialog2.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog2.setView(dialogView);
        // The dialog is created before it is shown, so its window can ask for the soft keyboard to
        // appear.
        AlertDialog dialog = alertDialog2.create();
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }
    /**
     * Below Android 10 the image picker library returns one image, compressed to about 1024 KB and
     * at most 1024×1024. From Android 10 the system document picker allows several images. Both
     * report under IMAGE.
     */
    private void AddImages() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ImagePicker.Companion.with(this)
                    .compress(1024)
                    .maxResultSize(1024, 1024)
                    .start(IMAGE);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, IMAGE);
        }
    }
    /**
     * Below Android 10 the file browser opens in multiple-selection mode; from Android 10 the
     * system picker accepts any type. Both report under FILE_CHOOSE.
     */
    private void AddFiles() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Intent intent = new Intent(getContext(), FileChooser.class);
            intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.MULTIPLE_SELECTION.ordinal());
            startActivityForResult(intent, FILE_CHOOSE);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, FILE_CHOOSE);
        }
    }


    /**
     * tabNumber must be 1 or 2; any other value leaves the views null, and reading the width
     * throws.
     */
    public void selectTab(int tabNumber) {
        LinearLayout newSelectedView = null, nonSelectedView = null;

        if (tabNumber == 1) {
            newSelectedView = tab1;
            nonSelectedView = tab2;
            getParentFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.fragment_container,ItemTabFragment.class,null).commit();

        }
        else if (tabNumber == 2) {
            newSelectedView = tab2;
            nonSelectedView = tab1;
            getParentFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.fragment_container,RecommendationTabFragment.class,null).commit();
        }

        // The slide distance is the change in tab number times the new tab's width. From 1 to 2 at
        // 300 px it gives 300, from 2 to 1 it gives −300, and the same tab gives 0.
        float translationX = (tabNumber - selectedTab) * newSelectedView.getWidth();
        TranslateAnimation translateAnimation = new TranslateAnimation(0,translationX,0,0);
        translateAnimation.setDuration(100);

        // The tab being left slides, not the one chosen.
        if (selectedTab == 1) tab1.startAnimation(translateAnimation);
        else if (selectedTab == 2) tab2.startAnimation(translateAnimation);
        // Updated after the distance is computed, because that calculation needs the old value.
        selectedTab = tabNumber;

        final LinearLayout finalSelectedView = newSelectedView, finalNonSelectedView = nonSelectedView;
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Backgrounds swap only when the slide ends: the chosen tab gets round_back_white
                // and the other round_cornor_white.
                finalSelectedView.setBackgroundResource(R.drawable.round_back_white);
                finalNonSelectedView.setBackground(getResources().getDrawable(R.drawable.round_cornor_white));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Cancelled picks, or picks with no data, do nothing. Chosen items are joined into one
     * newline-separated string of paths.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        if (resultCode == Activity.RESULT_OK && data != null) {
            String selectedFile = "";
            if (requestCode == FILE_CHOOSE) {
                ArrayList<String> fileString;
                ArrayList<Uri> mediaFiles;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // The older file browser returns Uris under "SELECTED_ITEMS", and their raw
                    // paths are used directly.
                    mediaFiles = (data.getParcelableArrayListExtra("SELECTED_ITEMS"));
                    for (int i = 0; i < mediaFiles.size(); i++) {
                        if (selectedFile.equals("")) {
                            selectedFile = selectedFile + mediaFiles.get(i).getPath();
                        } else {
                            selectedFile = selectedFile + "\n" + mediaFiles.get(i).getPath();
                        }
                    }
                } else {
                    // On Android 10 and above, the picked content is copied into a temp folder and
                    // those copies' paths are used.
                    fileString = qf.CopyUrisFromIntentToTempFolder(data);
                    for (int i = 0; i < fileString.size(); i++) {
                        if (selectedFile.equals("")) {
                            selectedFile = selectedFile + fileString.get(i);
                        } else {
                            selectedFile = selectedFile + "\n" + fileString.get(i);
                        }
                    }
                }
            } else if (requestCode == IMAGE) {
                ArrayList<String> fileString;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    fileString = new ArrayList<String>();
                    // The older image picker gives a single file path.
                    fileString.add(ImagePicker.Companion.getFilePath(data));
                } else {
                    Log.d("insid","outside sdk : "+data);
                    fileString = qf.CopyUrisFromIntentToTempFolder(data);
                }
                for (int i = 0; i < fileString.size(); i++) {
                    if (selectedFile.equals("")) {
                        selectedFile = selectedFile + fileString.get(i);
                    } else {
                        selectedFile = selectedFile + "\n" + fileString.get(i);
                    }
                }
            }else{
                //do nothing
            }
            if (!selectedFile.equals("")) {

                try {
                    Intent createNote = new Intent(getContext(), GetSharedContent.class);
                    // A newline means several paths, so "a.pdf\nb.pdf" is sent as
                    // ACTION_SEND_MULTIPLE and a single path as ACTION_SEND.
                    if (!selectedFile.contains("\n")) {
                        createNote.setAction(Intent.ACTION_SEND);
                    } else {
                        createNote.setAction(Intent.ACTION_SEND_MULTIPLE);
                    }
                    createNote.setType("InAppShare");
                    createNote.putExtra("filenames", selectedFile + "");
                    // The target section is the last selected subject stored in preferences,
                    // defaulting to 0.
                    createNote.putExtra("ARG_SECTION_ID",cf.getFromSharedPreferencesInt("LastSelectedSubject",0));

                    Log.d("InAppShare", selectedFile);
                    startActivity(createNote);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * No refresh happens here; documents are loaded only when the view is created.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
