/*
 * Shows a subject's documents as tabs in a ViewPager, together with the toolbar, the add menu and
 * the options menu around them. onCreate caches the current subject name from qf. onCreateView
 * then applies that subject through SelectSubject, which sets the title and calls UpdatePager to
 * build a TabFragmentAdapter from SelectedSubject and VIEW_MANAGER_ID. A floating button toggles a
 * popup list of ways to add content. File and image picks come back through onActivityResult and
 * are forwarded to GetSharedContent. Subject choice, adding and reordering go through a dialog
 * opened by tapping the toolbar, and the view mode cycles through values stored in
 * SharedPreferences.
 */
package com.calveno.app.qstudyarea;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FileChooser;
import com.github.drjacky.imagepicker.ImagePicker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.calveno.app.R;
import com.calveno.app.SettingsActivity;
import com.calveno.app.adapter.SimpleImageTextAdapter;
import com.calveno.app.adapter.SubjectAdapter;
import com.calveno.app.adapter.TabFragmentAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.ThemeFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.calveno.app.qstore.StoreActivity;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.calveno.app.service.InternetIntentService;
import com.calveno.app.uimodel.NavigationItem;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class TabFragment extends Fragment {

    /**
     * Host activity captured in onCreate; dialogs, adapters and the startActivity calls inside
     * callbacks all use it, so it stays set for the fragment's lifetime.
     */
    Context context;
    CommonFunctions cf;
    ViewPager pager;
    TabLayout tab_layout;
    FloatingActionButton add_content;
    /**
     * Name of the current subject. Both SelectSubject overloads update it before UpdatePager runs,
     * and it feeds the pager adapter, the store QUERY extra and the reader intents.
     */
    String SelectedSubject;
    CalvenoFunction qf;
    ThemeFunction tf;
    ActionBar aBar;
    /**
     * Layout mode handed to TabFragmentAdapter. onCreateView overwrites the initial 1 with the
     * stored value, and setViewManagerId keeps it in step with preferences; ChangeViewManagerId
     * cycles it through 1, 2 and 3.
     */
    int VIEW_MANAGER_ID = 1;
    /**
     * Name of the SharedPreferences file holding "ViewManagerId". getViewManagerId and
     * setViewManagerId must use the same file, or the mode would read back as the default 1.
     */
    String Preference = "CalvenoGobal";
    boolean loaded = false;
    /**
     * Open state of the add popup; false means closed. It starts false, so unboxing it in
     * addOnClick cannot meet null.
     */
    Boolean clicked = false;
    /**
     * Loaded once per view creation in onCreateView and reused on every toggle of the add button.
     */
    Animation fromBottom, toBottom, rotateOpen, rotateClose;
    /**
     * Kept so UpdatePager can unregister the listener from its previous call. Without it, each
     * subject switch would add another listener and repeat the tab save and lock check on every
     * page change.
     */
    ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Request codes that tell the two pickers apart in onActivityResult. IMAGES is also the code
     * passed to ImagePicker.start.
     */
    static final int FILE_CHOOSER = 1;
    static final int IMAGES = 2;

    /**
     * The framework recreates fragments through a public no-argument constructor, so it has to
     * exist and stay empty of required setup.
     */
    public TabFragment(){

    }

    public static TabFragment newInstance(String subject_name) {

        return new TabFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Helpers are built from the activity context here, so any code that uses cf, qf or tf
        // must run after onCreate.
        super.onCreate(savedInstanceState);

        context = getActivity();

        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);
        tf = new ThemeFunction(context);

        // Only the name is cached. The subject object itself is read again from qf wherever it is
        // needed.
        SelectedSubject = qf.getSelectedSubject().getSubjectName();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this flag the framework would not call onCreateOptionsMenu or
        // onOptionsItemSelected on this fragment.
        setHasOptionsMenu(true);

        // Read before any UpdatePager call, so the first adapter already uses the stored layout
        // mode.
        VIEW_MANAGER_ID = getViewManagerId();

        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        View v = inflater.inflate(R.layout.fragment_document_tab, container, false);

        // code for the pager
        pager = v.findViewById(R.id.pager);

        // code for the tab layout
        tab_layout = v.findViewById(R.id.tab_layout);


        //create fab pop up
        rotateOpen = AnimationUtils.loadAnimation(getContext(),R.anim.rotate_open_anim);
        rotateClose = AnimationUtils.loadAnimation(getContext(),R.anim.rotate_close_anim);
        fromBottom = AnimationUtils.loadAnimation(getContext(),R.anim.from_bottom_anim);
        toBottom = AnimationUtils.loadAnimation(getContext(),R.anim.to_bottom_anim);

        add_content = v.findViewById(R.id.add_content);

        // Declared final so the click listener's inner methods can show and hide it.
        final LinearLayout linearLayout = v.findViewById(R.id.popup_layout);

        // make sure the aBar and fragment adaper are selected on load
        aBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // show the subject title with a drop-down marker
        aBar.setTitle(cf.setHTML("All Subjects &#9662;"));

        // Looked up in the activity rather than in the fragment's view, so a tap anywhere on the
        // activity toolbar opens the subject dialog.
        Toolbar actionbar = getActivity().findViewById(R.id.toolbar_actionbar);

        actionbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SubjectPopup();
            }
        });

        // list the subject to check if the current subject name is in the list
        List<String> subjectsArray = qf.ListSubjectArray(2);

        // check the list of subjects and see if the current
        // subject is in the list of the subjects
        for (int i = 0; i < subjectsArray.size(); i++) {
            if (subjectsArray.get(i).equals(qf.getSelectedSubject().getSubjectName())) {
                SelectSubject(qf.getSelectedSubject());
                break;
            }
        }

        //add content popup fab
        add_content = v.findViewById(R.id.add_content);
        // Each tap flips the popup between open and closed.
        add_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addOnClick();

            }

            /**
             * The click listener to addContent which calls setVisibility and setAnimation.
             */
            public void addOnClick() {
                // Both helpers receive the value before the flip. First tap (clicked false):
                // fromBottom and rotateOpen play, the popup becomes VISIBLE, AddContent fills it,
                // and clicked becomes true. Second tap: toBottom and rotateClose play, the popup
                // becomes INVISIBLE, and clicked returns to false.
                setVisibility(clicked);
                setAnimation(clicked);
                clicked = !clicked;
            }

            /**
             * Sets the animation that is the window where the actions are shown.
             *
             * @param clicked flag that says if the addContent was clicked
             */
            private void setAnimation(boolean clicked) {
                // The popup's list is refilled on every open, because AddContent builds a new
                // adapter each time.
                if (!clicked) {
                    linearLayout.setVisibility(View.VISIBLE);
                    AddContent();
                } else {
                    linearLayout.setVisibility(View.INVISIBLE);
                }
            }

            /**
             * Sets visibility.
             *
             * @param clicked flag that identifies if the addContent is clicked
             */
            private void setVisibility(boolean clicked) {

                // Chooses the animation pair: opening slides the popup up and rotates the button
                // one way, closing reverses both.
                if (!clicked) {
                    linearLayout.startAnimation(fromBottom);
                    add_content.startAnimation(rotateOpen);
                } else {
                    linearLayout.startAnimation(toBottom);
                    add_content.startAnimation(rotateClose);
                }
            }
        });

        return v;
    }
    /**
     * Fills the popup list with the add actions and routes a tap to the matching handler. The
     * views are found through the activity, so popup_layout and list must already be in the
     * attached hierarchy, which holds once the button can be tapped.
     */
    public void AddContent(){

        final LinearLayout linearLayout = getActivity().findViewById(R.id.popup_layout);

        ListView list = getActivity().findViewById(R.id.list);

        // Row order is significant: the click listener below dispatches by position, 0 Store, 1
        // File, 2 Image, 3 Web Link, 4 Editor, 5 Collate.
        List<NavigationItem> rowItems = new ArrayList<NavigationItem>();
        rowItems.add(new NavigationItem("Store", cf.DrawableTintedIcon(R.drawable.ic_qstore,tf.GetIconColorActionDialog())));
        rowItems.add(new NavigationItem("File", cf.DrawableTintedIcon(R.drawable.ic_file,tf.GetIconColorActionDialog())));
        rowItems.add(new NavigationItem("Image", cf.DrawableTintedIcon(R.drawable.ic_image,tf.GetIconColorActionDialog())));
        rowItems.add(new NavigationItem("Web Link", cf.DrawableTintedIcon(R.drawable.ic_weblink,tf.GetIconColorActionDialog())));
        rowItems.add(new NavigationItem("Editor", cf.DrawableTintedIcon(R.drawable.ic_qdoc,tf.GetIconColorActionDialog())));
        rowItems.add(new NavigationItem("Collate", cf.DrawableTintedIcon(R.drawable.ic_qcollate,tf.GetIconColorActionDialog())));

        SimpleImageTextAdapter adapter = new SimpleImageTextAdapter(context,rowItems,R.layout.action_items);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                if(position == 0){
                    // Each action runs only when cf.getPermission returns true for the listed
                    // permissions; otherwise the tap does nothing here.
                    if(cf.getPermission(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})){

                        Intent openStoreCategory = new Intent(getActivity(), StoreActivity.class);
                        openStoreCategory.putExtra("QUERY",SelectedSubject);
                        startActivity(openStoreCategory);
                    }
                }
                else if(position == 1){
                    if(cf.getPermission(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})){
                        AddFiles();
                    }
                }
                else if(position == 2){
                    // Images also request the camera permission along with storage.
                    if(cf.getPermission(getActivity(), new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    })){
                        AddImages();
                    }
                }
                else if(position == 3){
                    // Web links skip the permission check. The empty string makes AddUrl start on
                    // its default page.
                    AddUrl("");
                }
                else if(position == 4){
                    if(cf.getPermission(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})){
                        AddQdoc();
                    }
                }
                else if(position == 5){
                    if(cf.getPermission(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})){
                        AddQcollate();
                    }
                }
            }
        });

    }

    // function to change the subject id
    private void SelectSubject(int position) {
        // The position comes from the list in ViewSubjectView, built from qf.ListSubjectArray(0),
        // and is looked up in qf.ListSubjects(0). Any exception retries once with index 0, and a
        // failure at index 0 calls qf.Logout(), so the recursion stops there. Example: position 5
        // in a three-item list throws, SelectSubject(0) runs, and either succeeds or logs out.
        try {
            DocumentSubject selectedSubject = qf.ListSubjects(0).get(position);

            // The order matters: selection and name are updated before UpdatePager, which builds
            // the adapter from SelectedSubject.
            qf.setSelectedSubject(selectedSubject);

            SelectedSubject = selectedSubject.getSubjectName();

            // The appended down-triangle entity makes the title look like a drop-down, matching
            // the placeholder set in onCreateView.
            aBar.setTitle(cf.setHTML(SelectedSubject + " &#9662;"));

            UpdatePager();
        }
        catch (Exception e){
            // if this position is not zero
            if(position != 0){
                SelectSubject(0);
            }
            else{
                qf.Logout();
            }

        }
    }

    /**
     * Used when the view loads and after a subject is added. If a step throws and subject is null,
     * it falls back to index 0. If it throws for a non-null subject, qf.Logout() runs.
     */
    private void SelectSubject(DocumentSubject subject){
        try {
            qf.setSelectedSubject(subject);

            SelectedSubject = subject.getSubjectName();

            aBar.setTitle(cf.setHTML(SelectedSubject + " &#9662;"));

            UpdatePager();
        }
        catch (Exception e){
            // if no subject was given, fall back to the first one
            if(subject == null){
                SelectSubject(0);
            }
            else{
                qf.Logout();
            }

        }
    }

    /**
     * Builds a fresh adapter for the current subject and view manager. Each call replaces the
     * page-change listener registered by the previous call.
     */
    private void UpdatePager() {

        // Uses the child fragment manager because the pages are fragments nested in this one.
        // SelectedSubject and VIEW_MANAGER_ID must be current before this call, since the adapter
        // takes them only here.
        TabFragmentAdapter pagerAdapter = new TabFragmentAdapter(getChildFragmentManager(), SelectedSubject, VIEW_MANAGER_ID);

        pager.setAdapter(pagerAdapter);

        // Tabs are rebuilt from the new adapter's pages, so this call is repeated every time the
        // adapter is replaced.
        tab_layout.setupWithViewPager(pager);

        // Unselected tabs use grey text and the selected tab uses black.
        tab_layout.setTabTextColors(
                getResources().getColor(R.color.grey_700),
                getResources().getColor(R.color.black)
        );

        tab_layout.setPadding(cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6));

        if (pageChangeListener != null) {
            pager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            // Saves the index under "SelectedTab" so the next UpdatePager reopens the same tab,
            // then runs qf.CheckOnlineLock on every page change.
            @Override
            public void onPageSelected(int i) {
                // function to update the current selected tab
                cf.setSharedPreferencesInt("SelectedTab",i);

                //check the local lock
                qf.CheckOnlineLock();


            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };
        pager.addOnPageChangeListener(pageChangeListener);

        // go to the last selected tab
        pager.setCurrentItem(cf.getFromSharedPreferencesInt("SelectedTab",0));

    }

    /**
     * Asks for a title and creates a document with extension "dir". Its local path can only be
     * built from the id that addDocumentQuite returns, so the path is set afterwards and stored
     * with UpdateDocument before the reader opens. Example: id 42 gives download path +
     * "userfiles/42/".
     */
    private void AddQcollate(){
        // prepare the dialog box
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.FloatingDialog);

        TextView alertTitle = new TextView(context);
        alertTitle.setText("New Collate");
        // getDimension already returns pixels, so the size is not scaled twice.
        alertTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.TitleSize));
        alertTitle.setPadding(cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(12));

        alert.setCustomTitle(alertTitle);


        final EditText input = new EditText(context);
        // Single-line plain text input.
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("Type the Collate title");
        input.setPadding(cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(12));


        alert.setView(input);



        alert.setPositiveButton("Create", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String documentTitle = input.getText().toString();

                // Only an exactly empty title is rejected; a title of spaces passes. On rejection
                // a message is shown and the dialog is built again from scratch.
                if(!documentTitle.equals("")) {
                    Document addDoc = qf.addDocumentQuite(documentTitle,"dir",2,qf.getSelectedSubject(),"","");

                    long id = addDoc.getId();

                    addDoc.setLocationLocal(qf.get_download_path() + "userfiles/" + id + "/" );

                    Intent NewCollate = new Intent(context, DocumentReaderActivity.class);
                    NewCollate.putExtra("FILE_LOCATION", addDoc.getLocationLocal());
                    NewCollate.putExtra("SelectedSubject", SelectedSubject);
                    qf.UpdateDocument(addDoc);
                    context.startActivity(NewCollate);
                }
                else{
                    cf.showMessage("Please enter the name for the Qcollate",2);
                    AddQcollate();
                }

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        //  show the dialog box
        alert.show();
    }

    /**
     * Creates an empty qdoc file and opens it in the reader. The path first given is built from
     * the title with spaces turned into underscores and is then replaced by an id-based one.
     * Example: title "My Notes" with id 7 first gives "userfiles/My_Notes.qdoc", then
     * "userfiles/7.qdoc" under the download path.
     */
    private void AddQdoc(){

        // prepare the dialog box
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.FloatingDialog);

        TextView alertTitle = new TextView(context);
        alertTitle.setText("New Document");
        alertTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.TitleSize));
        alertTitle.setPadding(cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20));

        alert.setCustomTitle(alertTitle);


        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("Type the Document Title");
        input.setPadding(cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(12));


        alert.setView(input);



        alert.setPositiveButton("Create", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String documentTitle = input.getText().toString();

                if(!documentTitle.equals("")){
                    Document addDoc = qf.addDocumentQuite(documentTitle,"qdoc",2,qf.getSelectedSubject(),qf.get_download_path() + "userfiles/" + documentTitle.replace(" ","_") + ".qdoc","");
                    addDoc.setLocationLocal(qf.get_download_path() + "userfiles/" + addDoc.getId() + ".qdoc");
                    // createNewFile returns false when the file already exists. Failures here are
                    // only logged, and the document is still saved and opened.
                    try {
                        File qdoc = new File(addDoc.getLocationLocal());
                        qdoc.createNewFile();
                    }
                    catch (Exception e){
                        Log.d("CreateNote","" + e.getStackTrace());
                    }

                    // The document is saved after its path changes, so the stored record points at
                    // the id-based file.
                    addDoc.save();

                    Intent openInReader = new Intent(context, DocumentReaderActivity.class);
                    openInReader.putExtra("FILE_LOCATION", addDoc.getLocationLocal());
                    openInReader.putExtra("SelectedSubject", SelectedSubject);
                    qf.UpdateDocument(addDoc);
                    context.startActivity(openInReader);

                }
                else{
                    cf.showMessage("Please enter the name for the Qdoc",2);
                    AddQdoc();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        //  show the dialog box
        alert.show();

    }

    /**
     * Opens a small browser dialog for choosing a page to store as a document. An empty url starts
     * on the Google home page. It is reached from the Web Link action and from search results
     * whose location is a web address.
     */
    private void AddUrl(String url){
        if(url.equals("")){
            url = "https://google.com";
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.FloatingDialog);

        View dialogView;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_url_pin,null,false);

        final WebView dialogWV = dialogView.findViewById(R.id.dialog_webview);
        final EditText address = dialogView.findViewById(R.id.address);
        address.setText(url);
        // The whole address is selected on focus and on tap, so typing replaces it instead of
        // appending to it.
        address.setSelectAllOnFocus(true);
        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                address.requestFocus();
                address.selectAll();
            }
        });
        ImageButton back = dialogView.findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canGoBack guarantees an earlier history entry exists. The list is copied before
                // goBack so the entry at currentIndex - 1 can be read and shown in the address
                // bar.
                if(dialogWV.canGoBack()) {
                    WebBackForwardList history = dialogWV.copyBackForwardList();
                    dialogWV.goBack();
                    address.setText(history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());
                }
            }
        });

        ImageButton action_browser = dialogView.findViewById(R.id.action_browser);
        action_browser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check if the address begins with http then load the url in address.getText().toString() in webview
                if(address.getText().toString().startsWith("http://") || address.getText().toString().startsWith("https://")){
                    dialogWV.loadUrl(address.getText().toString());
                }
                // else, search the typed text on Google
                else{
                    String query;
                    try{
                        query = URLEncoder.encode(address.getText().toString(),"UTF-8");
                        dialogWV.loadUrl("https://www.google.com/search?q=" + query);
                    }
                    catch (Exception e){
                        dialogWV.loadUrl("https://www.google.com/search?q=" + address.getText().toString());
                    }
                }
            }
        });

        // Enables JavaScript, bypasses the cache, allows pinch zoom without on-screen buttons, and
        // fits pages to the dialog's width.
        dialogWV.getSettings().setJavaScriptEnabled(true);
        dialogWV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        dialogWV.getSettings().setBuiltInZoomControls(true);
        dialogWV.getSettings().setDisplayZoomControls(false);
        dialogWV.getSettings().setLoadWithOverviewMode(true);
        dialogWV.getSettings().setUseWideViewPort(true);

        dialogWV.loadUrl(url);

        // Both overloads cover the older String callback and the WebResourceRequest one. Returning
        // true stops the WebView's own handling, so the explicit loadUrl keeps every navigation
        // inside the dialog and the address bar follows each link.
        dialogWV.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // show the requested url in the address bar and load it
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

        // Downloads are handed to whichever app handles ACTION_VIEW for the URL, since the dialog
        // does not save files.
        dialogWV.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            }
        });

        // Stores the page currently shown by the WebView, not the address text. A location already
        // known to qf.getDocumentbyLocation only shows a toast. Otherwise a document is added with
        // the page title and an extension from cf.get_file_ext, and the activity is recreated so
        // its lists reload. The dialog closes in both cases.
        alert.setPositiveButton("+ Calveno", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String location = dialogWV.getUrl();
                if(qf.getDocumentbyLocation(location,location) != null){
                    Toast.makeText(context,"This link is already added",Toast.LENGTH_SHORT).show();
                }
                else {
                    Document mCurrentDoc = qf.addDocumentQuite(dialogWV.getTitle(),cf.get_file_ext(location),2,qf.getSelectedSubject(),location,"");
                    qf.UpdateDocument(mCurrentDoc);
                    getActivity().recreate();
                }
                dialog.dismiss();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.dismiss();
            }
        });

        alert. setView(dialogView);
        AlertDialog Dialog = alert.create();
        // The keyboard opens with the dialog so an address can be typed right away.
        Dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Dialog.show();
    }

    private void AddFiles(){
        // Below Android 10 the FileChooser library is used in multiple-selection mode. From
        // Android 10 on, ACTION_OPEN_DOCUMENT accepts any type with multiple selection.
        // onActivityResult reads the two results differently with the same version test, so the
        // two conditions must stay in step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Intent FileChooserIntent = new Intent(getActivity(), FileChooser.class);
            FileChooserIntent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.MULTIPLE_SELECTION.ordinal());
            startActivityForResult(FileChooserIntent,FILE_CHOOSER);
        }
        else{
            Intent FileChooserIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            FileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
            FileChooserIntent.setType("*/*");
            FileChooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(FileChooserIntent,FILE_CHOOSER);
        }
    }

    private void AddImages(){
        // Below Android 10, ImagePicker is started with compress(1024) and maxResultSize(1024,
        // 1024). From Android 10 on, the system picker is limited to images and allows several at
        // once. Both paths report under IMAGES.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ImagePicker.Companion.with(getActivity())
                    .compress(1024)
                    .maxResultSize(1024, 1024)
                    .start(IMAGES);
        }
        else{

            Intent FileChooserIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            FileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
            FileChooserIntent.setType("image/*");
            FileChooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(FileChooserIntent,IMAGES);

        }
    }

    /**
     * Builds four custom tab views from R.layout.home_tab labelled All, Books/Courses, Notes and
     * Multimedia, on a white background with 32-unit side padding. Tabs 0 to 3 are read without a
     * null check, so the TabLayout must already hold at least four tabs.
     */
    private void setTabColor(TabLayout mainTabs) {

        // One LayoutParams object is shared by all four tab views, so changing it affects every
        // tab.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        layout.setMargins(0, 0, 0, 0);
        layout.gravity = Gravity.BOTTOM;

        TextView allTab = (TextView) LayoutInflater.from(context).inflate(R.layout.home_tab, null);

        allTab.setText("All");
        allTab.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        allTab.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
        allTab.setPadding(cf.ConvertIntoPixel(32), 0, cf.ConvertIntoPixel(32), 0);
        allTab.setLayoutParams(layout);
        // getDimensionPixelSize already yields pixels, which is why the size is applied in
        // COMPLEX_UNIT_PX.
        allTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.MessageSize));

        TextView booksTab = (TextView) LayoutInflater.from(context).inflate(R.layout.home_tab, null);

        booksTab.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        booksTab.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
        booksTab.setText("Books/Courses");
        booksTab.setPadding(cf.ConvertIntoPixel(32), 0, cf.ConvertIntoPixel(32), 0);
        booksTab.setLayoutParams(layout);
        booksTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.MessageSize));

        TextView notesTab = (TextView) LayoutInflater.from(context).inflate(R.layout.home_tab, null);
        notesTab.setText("Notes");
        notesTab.setPadding(cf.ConvertIntoPixel(32), 0, cf.ConvertIntoPixel(32), 0);
        notesTab.setLayoutParams(layout);
        notesTab.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        notesTab.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
        notesTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.MessageSize));

        TextView multimediaTab = (TextView) LayoutInflater.from(context).inflate(R.layout.home_tab, null);
        multimediaTab.setText("Multimedia");
        multimediaTab.setPadding(cf.ConvertIntoPixel(32), 0, cf.ConvertIntoPixel(32), 0);
        multimediaTab.setLayoutParams(layout);
        multimediaTab.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        multimediaTab.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
        multimediaTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.MessageSize));

        // Any existing custom view is hidden before it is replaced.
        if (mainTabs.getTabAt(0).getCustomView() != null) {
            mainTabs.getTabAt(0).getCustomView().setVisibility(View.GONE);
            mainTabs.getTabAt(0).setCustomView(allTab);
        } else {
            mainTabs.getTabAt(0).setCustomView(allTab);
        }


        if (mainTabs.getTabAt(1).getCustomView() != null) {
            mainTabs.getTabAt(1).getCustomView().setVisibility(View.GONE);
            mainTabs.getTabAt(1).setCustomView(booksTab);
        } else {
            mainTabs.getTabAt(1).setCustomView(booksTab);
        }

        if (mainTabs.getTabAt(2).getCustomView() != null) {
            mainTabs.getTabAt(2).getCustomView().setVisibility(View.GONE);
            mainTabs.getTabAt(2).setCustomView(notesTab);
        } else {
            mainTabs.getTabAt(2).setCustomView(notesTab);
        }

        if (mainTabs.getTabAt(3).getCustomView() != null) {
            mainTabs.getTabAt(3).getCustomView().setVisibility(View.GONE);
            mainTabs.getTabAt(3).setCustomView(multimediaTab);
        } else {

            mainTabs.getTabAt(3).setCustomView(multimediaTab);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        MimeTypeMap map = MimeTypeMap.getSingleton();

        // Handles only successful picks that carry data. Picked paths are joined with newlines
        // into toShare. Example: "/a.pdf" and "/b.pdf" become "/a.pdf\n/b.pdf".
        if (resultCode == Activity.RESULT_OK && data != null) {
            // newline separated list of the picked file paths
            String toShare = "";
            if (requestCode == FILE_CHOOSER) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Below Android 10 the chooser returns Uris under "SELECTED_ITEMS", and their
                    // getPath values are used directly.
                    ArrayList<Uri> uris = data.getParcelableArrayListExtra("SELECTED_ITEMS");

                    for (int i = 0; i < uris.size(); i++) {
                        if (toShare.equals("")) {
                            toShare += uris.get(i).getPath();
                        } else {
                            toShare += "\n" + uris.get(i).getPath();
                        }
                    }
                } else {
                    // From Android 10 on, picked content is copied by
                    // qf.CopyUrisFromIntentToTempFolder, and the returned strings are used as
                    // paths.
                    ArrayList<String> stringUris = qf.CopyUrisFromIntentToTempFolder(data);

                    for (int i = 0; i < stringUris.size(); i++) {
                        if (toShare.equals("")) {
                            toShare += stringUris.get(i);
                        } else {
                            toShare += "\n" + stringUris.get(i);
                        }
                    }
                }

            } else if (requestCode == IMAGES) {

                // Below Android 10 ImagePicker returns one file path. From Android 10 on, the same
                // copy helper as for files supplies the list.
                ArrayList<String> imagePath = new ArrayList<>();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    imagePath.add(ImagePicker.Companion.getFilePath(data));
                } else {
                    imagePath = qf.CopyUrisFromIntentToTempFolder(data);
                }

                for (int i = 0; i < imagePath.size(); i++) {
                    if (toShare.equals("")) {
                        toShare += imagePath.get(i);
                    } else {
                        toShare += "\n" + imagePath.get(i);
                    }
                }

            }


            // Nothing is started when no path was collected. A single path is sent as ACTION_SEND
            // and several as ACTION_SEND_MULTIPLE, both with type "InAppShare", the joined paths
            // in "filenames" and the subject from "LastSelectedSubject" (default 0).
            if (!toShare.equals("")) {
                try {
                    Intent openDoc = new Intent(getActivity(), GetSharedContent.class);

                    if (!toShare.contains("\n")) {
                        openDoc.setAction(android.content.Intent.ACTION_SEND);
                    } else {
                        openDoc.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
                    }

                    openDoc.setType("InAppShare");
                    openDoc.putExtra("filenames", "" + toShare);
                    openDoc.putExtra("ARG_SECTION_ID", cf.getFromSharedPreferencesInt("LastSelectedSubject", 0));
                    Log.d("InAppShare",toShare);
                    startActivity(openDoc);
                } catch (Exception e) {

                }
            }

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The view-mode icon is set from the stored mode so it matches the current layout.
        inflater.inflate(R.menu.doc_fragment_menu, menu);
        MenuItem mitem = menu.findItem(R.id.action_list);

        set_icon_menu(mitem, getViewManagerId());
        // code for the search option
        SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // function to show get the search
                final Dialog dialog = qf.getSearchDocumentDialog(query, true, 0L);

                // get the search result of the query in form of dialog box
                final ListView listView = dialog.findViewById(R.id.search_study_area_list);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Document doc = (Document) listView.getAdapter().getItem(position);

                        if (!doc.getExtension().equals("qref")) {
                            qf.OpenDocumentInReader(doc);
                            dialog.dismiss();
                        } else {
                            String locationLocal = doc.getLocationLocal();
                            if (locationLocal.startsWith("http://") || locationLocal.startsWith("https://")) {
                                AddUrl(locationLocal);
                            } else {

                                Intent DocStore = new Intent(context, StoreBookDetailActivity.class);
                                DocStore.putExtra("store_book_id", Long.parseLong(locationLocal));
                                DocStore.putExtra("query", "0");
                                context.startActivity(DocStore);
                            }
                        }
                    }

                });
                dialog.show();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();


        // Advances the view mode and updates the icon. It then replaces this fragment in
        // course_container with a new instance, because VIEW_MANAGER_ID reaches the pager only
        // when the adapter is built in a fresh onCreateView.
        if (itemId == R.id.action_list) {
            int viewManager = ChangeViewManagerId();
            set_icon_menu(item, viewManager);

            // Reload current fragment
            Fragment frg = TabFragment.newInstance(SelectedSubject);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.course_container, frg).commit();
            return true;
        } else if (itemId == R.id.action_sync) {
            // The boolean passed to startSync tells the plain sync action (false) apart from the
            // full sync action (true).
            InternetIntentService ic = new InternetIntentService();
            ic.startSync(context, false);
            return true;
        } else if (itemId == R.id.action_full_sync) {
            InternetIntentService ic = new InternetIntentService();
            ic.startSync(context, true);
            return true;
        } else if (itemId == R.id.action_settings) {
            // Starting new intent
            Intent in = new Intent(getContext(), SettingsActivity.class);
            startActivity(in);
            return true;
        }else if(itemId == R.id.action_premium){
            // Opens the store at NAV_POSITION 1, queried with the current subject name.
            Intent intent = new Intent(context, StoreActivity.class);
            intent.putExtra("NAV_POSITION", 1);
            intent.putExtra("QUERY", qf.getSelectedSubject().getSubjectName());
            startActivity(intent);
            return true;
        } else if (itemId == R.id.action_feedback) {
            qf.SendFeedback();
            return true;
        } else if (itemId == R.id.action_info) {
            cf.WebViewActivity("Help", "https://help.studyapp.example/android-help/?platform=App");
            return true;
        } else if (itemId == R.id.action_share_app) {
            // Shares a plain-text invitation through the system share sheet.
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Checkout Calveno");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Hey,\n\n Check out this cool learning App called Calveno:\n https://play.google.com/store/apps/details?id=com.calveno.app");
            sharingIntent.setType("text/plain");
            startActivity(sharingIntent);
            return true;
        }
        // Ids not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The default is 1 when nothing has been stored yet.
     */
    private int getViewManagerId() {
        android.content.SharedPreferences prefs = getActivity().getSharedPreferences(Preference, Context.MODE_PRIVATE);
        return prefs.getInt("ViewManagerId", 1);
    }

    /**
     * Writes the mode and updates the field together. commit() writes synchronously, so the
     * replacement fragment's getViewManagerId reads the new value.
     */
    private void setViewManagerId(int viewManagerId) {
        android.content.SharedPreferences prefs = getActivity().getSharedPreferences(Preference, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("ViewManagerId", viewManagerId);
        VIEW_MANAGER_ID = viewManagerId;

        editor.commit();

    }

    /**
     * Moves 1 to 2, 2 to 3 and 3 to 1; any other stored value v becomes v + 1. Example: a stored 3
     * leaves newViewManagerId at its initial 1.
     */
    private int ChangeViewManagerId() {

        int viewManaagerId = getViewManagerId();
        int newViewManagerId = 1;

        // cycle through the view managers 1, 2, 3
        if (viewManaagerId != 3) {
            newViewManagerId = viewManaagerId + 1;
        }

        setViewManagerId(newViewManagerId);
        return newViewManagerId;
    }

    /**
     * Mode 1 shows the grid icon, 2 the staggered icon, and any other value the list icon. The
     * icons are tinted with tf.GetToolBarIconColor().
     */
    private void set_icon_menu(MenuItem mitem, int view_manager_id) {
        ThemeFunction tf = new ThemeFunction(context);

        switch (view_manager_id) {
            case 1:
                mitem.setIcon(cf.DrawableTintedIcon(R.drawable.ic_view_grid_solid, tf.GetToolBarIconColor()));
                break;
            case 2:
                mitem.setIcon(cf.DrawableTintedIcon(R.drawable.ic_view_staggered_solid, tf.GetToolBarIconColor()));
                break;
            default:
                mitem.setIcon(cf.DrawableTintedIcon(R.drawable.ic_view_list_solid, tf.GetToolBarIconColor()));
                break;


        }
    }

    /**
     * Shows the subject dialog near the top of the screen without dimming the content behind it.
     * The same dialog swaps between the view and edit layouts through setContentView.
     */
    private void SubjectPopup() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.TOP;

        lp.y = cf.ConvertIntoPixel(50);
        window.setAttributes(lp);
        // Clearing FLAG_DIM_BEHIND keeps the screen behind the dialog undarkened; the attributes
        // are applied again so the change takes effect.
        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);
        dialog.setContentView(ViewSubjectView(dialog));
        dialog.show();


        // cancel() also dismisses, so choosing or adding a subject triggers this listener too.
        // When cf.is_network_availble returns true, qf.DocumentSubjectSync runs on a new thread so
        // the UI thread does not wait for it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(cf.is_network_availble()){
                    Thread background = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // sync the subjects with the server
                            qf.DocumentSubjectSync();
                        }
                    });

                    background.start();
                }
            }
        });

    }

    /**
     * Builds the reorder layout. Its done button puts the view layout back into the same dialog.
     */
    private View EditSubjectView(final Dialog dialog){
        final View dialogView;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_subject_edit, null);

        // set the title for the dialog box
        TextView dialog_title = dialogView.findViewById(R.id.dialog_title);
        dialog_title.setText(qf.org_type_rename("Subject"));

        // check the view TextView object and on click listener
        TextView edit = dialogView.findViewById(R.id.subject_edit_done);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.setContentView(ViewSubjectView(dialog));
            }
        });

        // check the subject DragListView object
        DragListView subject_list_view = dialogView.findViewById(R.id.subject_list_edit);
        subject_list_view.getRecyclerView().setVerticalScrollBarEnabled(true);

        // get the list of all the subject in the array arraylist
        List<String> subjectsList = qf.ListSubjectArray(2);

        // create a new subject pair array list
        ArrayList<Pair<Long, String>> subjectList = new ArrayList<>();

        // add subjects to the pair array list from the subject list
        for (int i = 0; i < subjectsList.size(); i++) {
            subjectList.add(new Pair<>((long) i, subjectsList.get(i)));
        }

        // adapter for the DragListView
        SubjectAdapter subjectAdapter = new SubjectAdapter(context);

        // set layout manager and adapter to the subject drag list view
        subject_list_view.setLayoutManager(new LinearLayoutManager(getContext()));
        // The second argument to setAdapter declares fixed item size for the list.
        subject_list_view.setAdapter(subjectAdapter, true);
        // Dragging is limited to the vertical direction.
        subject_list_view.setCanDragHorizontally(false);

        // add the listener for the subject drag
        subject_list_view.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Only an actual move is saved; dropping an item where it started changes nothing.
                if (fromPosition != toPosition) {
                    //To change the actual order of the current subject and pre-saved subject
                    move(fromPosition, toPosition);
                }
            }
        });
        return dialogView;
    }

    /**
     * Builds the subject list layout. Add cancels this dialog and opens AddSubjectDialog, and edit
     * swaps in the reorder layout.
     */
    private View ViewSubjectView(final Dialog dialog){
        final View dialogView;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_subject_view, null);

        // set the title for the dialog box
        TextView dialog_title = dialogView.findViewById(R.id.dialog_title);
        dialog_title.setText(qf.org_type_rename("Subject"));

        // check the add TextView object and on click listener
        TextView add = dialogView.findViewById(R.id.subject_add);

        // check the add and edit TextView object and on click listener
        TextView edit = dialogView.findViewById(R.id.subject_edit);

        // check the ListView object
        final ListView subjectListView = dialogView.findViewById(R.id.subject_list);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();

                // function to add the subject to the database
                AddSubjectDialog();
            }
        });

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.setContentView(EditSubjectView(dialog));
            }
        });

        // list the subject to check if the current subject name is in the list
        ArrayList subjects = qf.ListSubjectArray(0);

        // create an array adapter of the subject to assign to list view
        ArrayAdapter<String> subjectAdapter = new ArrayAdapter(context,R.layout.subject_spinner,subjects);
        // assign the adapter
        subjectListView.setAdapter(subjectAdapter);

        // check if the user clicks on the list item of the subjectListView
        // and select the subject according to the position
        subjectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // when the user selects one of the item in the subject list
            // this methods gets called with the position parameter as 0,1,2,...,etc.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // call the selectSubject method with the integer position
                SelectSubject(position);
                // close the dialog box
                dialog.cancel();
            }
        });

        return dialogView;
    }

    /**
     * Reads fresh lists from qf, removes the dragged subject, and inserts it at toPosition, which
     * is its final index. Example: [A, B, C] with move(0, 2) becomes [B, C] and then [B, C, A].
     * The new order is passed to qf.reorderSubject, and "NavUpdated" is set to false.
     */
    private void move(int fromPosition, int toPosition) {
        // first we get the subject list from the quiklrnfunction function
        List<DocumentSubject> documentSubjectsList = qf.ListSubjects(2);

        // get the subject name array from the quiklrnfunction function
        List<String> subjectsList = qf.ListSubjectArray(2);

        // get the DocumentSubject object from the documentSubjectsList at fromPosition from to the toPosition to list
        DocumentSubject from = documentSubjectsList.get(fromPosition);

        // remove the object from the fromPosition and add the object in
        // the toPosition in documentSubjectsList
        documentSubjectsList.remove(fromPosition);
        documentSubjectsList.add(toPosition, from);

        // remove the object from fromPosition and add the object at
        // to position in the subjectsList list
        subjectsList.remove(fromPosition);
        subjectsList.add(toPosition, from.getSubjectName());

        // finally the quiklrnfunction function uses the documentsubjectlist to update
        // and reorder the subjects in quiklrnfunction function database
        qf.reorderSubject(documentSubjectsList);

        // mark the navigation as needing an update
        cf.setSharedPreferencesBoolean("NavUpdated",false);
    }

    /**
     * Asks for a subject name with hints that qf.AddSubjectHintFromAPI attaches to the input. The
     * title and hint wording come from qf.org_type_rename("Subject").
     */
    public void AddSubjectDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle("Add " + qf.org_type_rename("Subject"));

        // Set an AutoCompleteTextView to get user input
        final AutoCompleteTextView input = new AutoCompleteTextView(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("Type your " + qf.org_type_rename("Subject") + " name");
        input.setPadding(cf.ConvertIntoPixel(12),cf.ConvertIntoPixel(12),cf.ConvertIntoPixel(12),cf.ConvertIntoPixel(12));

        // get the subject string array adapter and set it to the AutoCompleteTextView
        // as a drop down list.
        qf.AddSubjectHintFromAPI(input);
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // function to add the subject returns the documentsubject
                DocumentSubject addDocSubject = qf.addSubject(input.getText().toString());

                if(addDocSubject != null){
                    SelectSubject(addDocSubject);
                }
            }

        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

}
