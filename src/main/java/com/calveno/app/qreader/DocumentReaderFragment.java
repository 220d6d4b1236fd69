package com.calveno.app.qreader;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FileChooser;
import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.drjacky.imagepicker.ImagePicker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.nex3z.notificationbadge.NotificationBadge;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.calveno.app.R;
import com.calveno.app.adapter.DialogDocumentListViewAdapter;
import com.calveno.app.adapter.RecommendationAdapter;
import com.calveno.app.adapter.RecyclerItemClickListener;
import com.calveno.app.adapter.RecyclerViewTextCardAdapter;
import com.calveno.app.adapter.SimpleImageTextAdapter;
import com.calveno.app.customviews.OnSwipeTouchListener;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.ThemeFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.DocumentQuiz;
import com.calveno.app.model.DocumentTracking;
import com.calveno.app.model.OrderItem;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.calveno.app.qstudyarea.GetSharedContent;
import com.calveno.app.service.InternetIntentService;
import com.calveno.app.uimodel.NavigationItem;
import com.calveno.app.uimodel.NavigationItemOnline;
import com.dmitrybrant.modelviewer.Model;
import com.dmitrybrant.modelviewer.ModelSurfaceView;
import com.dmitrybrant.modelviewer.obj.ObjModel;
import com.dmitrybrant.modelviewer.ply.PlyModel;
import com.dmitrybrant.modelviewer.stl.StlModel;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.radaee.reader.PDFLayoutView;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;
import com.rm.freedrawview.FreeDrawView;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;
import de.hdodenhof.circleimageview.CircleImageView;

import in.nashapp.androidsummernote.Summernote;
import in.nashapp.apicontroller.PersistentCookieStore;
import in.nashapp.epublibdroid.EpubReaderView;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import top.defaults.colorpicker.ColorPickerPopup;

public class DocumentReaderFragment extends Fragment {

    static final int FILE_CHOOSER_ADD = 3;
    static final int FILE_CHOOSER_PIN = 1;
    static final int IMAGES_ADD = 4;
    static final int IMAGES_PIN = 2;
    static final int SUMMERNOTE_FILE_ADD = 5;

    CommonFunctions cf;
    CalvenoFunction qf;
    ThemeFunction tf;
    private Context context;
    PhotoView IV;
    PDFLayoutView PV;
    EpubReaderView epubReaderView;
    WebView WV;
    Document Doc;
    DocumentFile DocFile;
    DocumentAddon LastOpened;
    private DocumentTracking DT;
    private String DOCUMENT_LOCATION = "";
    private String DOCUMENT_EXT = "";
    private String FILE_LOCATION = "";
    private String FILE_LOCATION_DECRYPT = "";
    private String FILE_EXT = "";
    private String TITLE = "";
    private int _xDelta;
    private int _yDelta;
    private LinearLayout document_container;
    Summernote summernote;
    private FrameLayout document_overlay;
    /*FAB BUTTON*/
    FloatingActionButton actionButton;
    LinearLayout search_word_view, select_text_layout;
    private long click_detect_time = 0;
    private int intialx = -21800;
    private int intialy = -21800;
    /*FAB BUTTON*/
    /*
     * THIS TAG NAME IS USED TO DEBUG THIS CLASS DocumentReaderFragment. Use can use this name to debug
     * in the log console*/
    private String TAG = "DocReaderFrag";
    private int page_number = 0;
    private int toc_id = 0;

    private float progress = 0.0F;
    private float progressStart = 0.0F;
    private float progressEnd = 0.0F;
    private Boolean actionhide = false;
    private boolean GotoLastPage = false;
    List<DocumentAddon> all_document, all_document_filtered;
    public String word_search;
    TextToSpeech tts;
    Boolean tts_mode = false;
    Boolean end_warning = false;

    /*
     * FULL SCREEN HANDLING
     */
    boolean fullscreen = false;
    private boolean selectEnabled = false;
    Dialog dialog;
    private String password = null;
    int redirect_count = 0;
    long DocumentAddonID = 0;
    Dialog LoadingScreen = null;
    Boolean clicked = true;

    /**
     * Arguments go in a Bundle so the location and jump target are read back in onCreateView. A
     * documentAddon of 0 or less means no jump target.
     */
    public static DocumentReaderFragment newInstance(String document_location, long documentAddon) {
        DocumentReaderFragment fragment = new DocumentReaderFragment();
        Bundle args = new Bundle();
        args.putString("DOCUMENT_LOCATION", document_location);
        args.putLong("DocumentAddonID", documentAddon);
        fragment.setArguments(args);
        return fragment;
    }

    DialogDocumentListViewAdapter linkAdpater;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity, not the application context, is kept because it is used to build
        // AlertDialogs.
        context = getActivity();//get the activity for custom builder
        // Helpers are created only once and reused if the view is created again.
        if (cf == null) {
            cf = new CommonFunctions(getActivity());
        }
        if (qf == null) {
            qf = new CalvenoFunction(getActivity());
        }
        if (tf == null) {
            tf = new ThemeFunction(getActivity());
        }

        // Cleared on each view creation so paths and extensions from an earlier view are not
        // reused; DOCUMENT_LOCATION is set again from the arguments below.
        DOCUMENT_LOCATION = "";
        DOCUMENT_EXT = "";
        FILE_LOCATION = "";
        FILE_EXT = "";

        try {
            // If the stored offering is missing or not valid JSON, the exception is ignored and
            // org_type_value keeps its default of 0.
            JSONObject offer = new JSONObject(cf.getFromSharedPreferences("Offering", ""));
            initOffer(offer);
        } catch (Exception e) {

        }

        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_document_view, container, false);
        // These views are looked up in the host activity's layout, not in rootView, and the search
        // and selection bars start hidden.
        actionButton = getActivity().findViewById(R.id.action_button);
        document_container = (LinearLayout) rootView.findViewById(R.id.document_container);
        document_overlay = rootView.findViewById(R.id.document_overlay);
        search_word_view = (LinearLayout) getActivity().findViewById(R.id.search_word_view);
        search_word_view.setVisibility(View.GONE);

        select_text_layout = (LinearLayout) getActivity().findViewById(R.id.select_text_layout);
        select_text_layout.setVisibility(View.GONE);


        rotateOpen = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_open_anim);
        rotateClose = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_close_anim);
        fromBottom = AnimationUtils.loadAnimation(getContext(), R.anim.from_bottom_anim);
        toBottom = AnimationUtils.loadAnimation(getContext(), R.anim.to_bottom_anim);

        linearLayout = getActivity().findViewById(R.id.popup_layout);

        DOCUMENT_LOCATION = getArguments().getString("DOCUMENT_LOCATION");
        DocumentAddonID = getArguments().getLong("DocumentAddonID");

        DocumentAddon GoToAddon = null;
        // Only a positive id is looked up. If no row matches, get(0) throws, the error is logged
        // and GoToAddon stays null, so the saved position is used.
        if (DocumentAddonID > 0) {
            try {
                List<DocumentAddon> gotoDA = DocumentAddon.find(DocumentAddon.class, "id = ?", String.valueOf(DocumentAddonID));
                GoToAddon = gotoDA.get(0);
            } catch (Exception e) {
                cf.LogOutput("Goto", e);
            }
        }

        try {
            // An empty location means the book has not finished downloading, so the user is told
            // and the activity is closed.
            if (DOCUMENT_LOCATION.equals("")) {
                cf.showMessage("This book is still Downloading. Please wait till it finishes", 2);
                getActivity().finish();
            }
        } catch (Exception e) {

        }


        Document existingDocument = qf.getDocumentbyLocation(DOCUMENT_LOCATION, null);
        Doc = existingDocument;

        if (existingDocument != null) {
            Doc.Viewed();
            // Both extensions come from the stored document. FILE_LOCATION stays empty here and is
            // set when a file or section is opened.
            FILE_EXT = DOCUMENT_EXT = Doc.getExtension();
            TITLE = Doc.getTitle();
            /*
             * IF INTERNET IS AVAIL THEN SYNC DATA IN BACKGROUND*/
            try {
                // Only documents with a positive server id are synced, and only when the network
                // is available. The sync runs in the background, then the view and left navigation
                // are refreshed on the main thread, and refresh errors are ignored.
                if (Doc.getDocumentId() > 0 && cf.is_network_availble()) {
                    /*RUN SYNC IN BACKGROUND*/
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            qf.DocumentAssociatedDataSync(Doc, 2);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        UpdateFragment(true);//UPDATE THE VIEW AFTER SYNC
                                        UpdateLeftNavigationTOC();//update left navigation
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        }
                    });
                    thread.start();
                }
            } catch (Exception e) {

            }
        } else {
            // With no stored Document the path is opened directly and its extension is taken from
            // the path.
            FILE_LOCATION = DOCUMENT_LOCATION = getArguments().getString("DOCUMENT_LOCATION");
            FILE_EXT = DOCUMENT_EXT = cf.get_file_ext(DOCUMENT_LOCATION);
        }
        if (Doc != null)
            if (Doc.getExtension().equals("dir")) {
                List<DocumentFile> documentFileList = qf.ListDocumentFilesByDocument(Doc);
                if (documentFileList.size() > 0) {
                    // Only non-deleted type-5 addons for this document, newest by device modified
                    // time first.
                    List<DocumentAddon> openedDocFile = DocumentAddon.find(DocumentAddon.class, "source_document = ? and addon_type = ? and is_deleted = ?", new String[]{String.valueOf(Doc.getId()), String.valueOf(5), String.valueOf(0)}, null, "modified_time_device DESC", null);

                    /*
                     * FIND LAST OPENED DOCUMENT FILE SECTION OTHERWISE JUST OPEN THE FIRST SECTION FILE*/
                    if (openedDocFile.size() > 0) {
                        // Index 0 is the most recently modified entry because of the DESC
                        // ordering.
                        LastOpened = openedDocFile.get(0);
                    } else {
                        /*
                         * IF DOES NOT HAVE OPENED DOCUMENT ADDON ENTRY THEN CREATE A NEW ONE*/
                        LastOpened = qf.addDocumentAddonQuite(5, "", Doc, documentFileList.get(0), 0, 0, 0.0F, 0.0F, 0.0F, 0L, 0L, null, null, 0, 0, 0.0F);
                    }

                    // A jump target overrides the saved file, TOC number, progress and page. Each
                    // field is copied in its own try so one failure does not stop the others.
                    if (GoToAddon != null)
                        try {
                            LastOpened.setSourceDocumentFile(GoToAddon.getSourceDocumentFile());
                        } catch (Exception e) {
                            cf.LogOutput("Goto", e);
                        }

                    if (GoToAddon != null)
                        try {
                            LastOpened.setSourceTocNumber(GoToAddon.getSourceTocNumber());
                        } catch (Exception e) {
                            cf.LogOutput("Goto", e);
                        }

                    if (GoToAddon != null)
                        try {
                            LastOpened.setSourceProgress(GoToAddon.getSourceProgress());
                        } catch (Exception e) {
                            cf.LogOutput("Goto", e);
                        }

                    if (GoToAddon != null)
                        try {
                            LastOpened.setSourcePageNumber(GoToAddon.getSourcePageNumber());
                        } catch (Exception e) {
                            cf.LogOutput("Goto", e);
                        }

                    // If the addon has no section file, the first section is opened and recorded
                    // in DocFile.
                    DocFile = LastOpened.getSourceDocumentFile();
                    if (DocFile != null)
                        OpenDocumentFile(DocFile, GoToAddon);
                    else
                        OpenDocumentFile(DocFile = documentFileList.get(0), GoToAddon);
                } else {
                    /*IF SECTION NOT LOADED YET IN THE LOCAL SET EMPTY NAV AND CONTENT FOR NOW*/
                    show_dir_toc();
                    // No section files are stored locally yet, so the navigation and content are
                    // left empty.
                    NoSectionIsLoaded();
                }
            } else {
                // A non-folder document is opened as a single file, subject to the offline and
                // download checks.
                OpenDocument(Doc, GoToAddon);
            }
        else {
            /*
             * IF THERE IS NO DOCUMENT THEN OPEN THE FILE AT THE GIVEN LOCATION*/
            TITLE = cf.getFileTitle(FILE_LOCATION);
            // Plain files with no Document record skip the offline and download checks.
            SetView(FILE_LOCATION, TITLE, GoToAddon);
        }

        /*
         * FULL SCREEN HANDLING*/
        ToggleFullscreen();

        return rootView;
    }

    Animation rotateClose;
    Animation rotateOpen;
    Animation fromBottom;
    Animation toBottom;
    LinearLayout linearLayout;

    int org_type_value;

    private void initOffer(JSONObject offering) {
        try {
            // A missing or non-integer "org_type" leaves the field at 0.
            org_type_value = offering.getInt("org_type");
        } catch (Exception e) {

        }

    }

    /**
     * Chooses from two flags: offline with an update available asks to update, not offline but
     * downloadable asks to download, offline only opens the file, and neither shows a message. The
     * download in both prompts only starts when the network is reported available.
     */
    private void OpenDocumentFile(DocumentFile documentFile, DocumentAddon goto_addon) {
        Log.d("DocumentFileOffline", documentFile.getDocumentFileId() + "");
        if (documentFile != null) {
            // Both flags are read again in each branch below, so they must not change between
            // calls.
            if (qf.isDocumentFileOffline(documentFile) && qf.isDocumentFileDownloadable(documentFile)) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Update Chapter Unit?");
                alertDialog.setMessage("The Opened Chapter or unit is not upto date. Do you want to update it?\n\n Ensure you are connected to internet before making the document offline");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                if (cf.is_network_availble()) {
                                    Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            qf.DownloadDocumentFile(documentFile);
                                            // The download runs off the main thread, but the
                                            // fields and views below must be set on the main
                                            // looper, so the result is posted back here.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                public void run() {
                                                    try {
                                                        if (documentFile != null) {
                                                            FILE_LOCATION = documentFile.getFileLocationLocal();
                                                            FILE_EXT = cf.get_file_ext(FILE_LOCATION);
                                                            TITLE = documentFile.getTitle();
                                                        }
                                                        // A downloaded section whose path ends in "dir" is a
                                                        // folder, so no viewer is set; image folders get no
                                                        // table of contents.
                                                        if (!FILE_EXT.equals("dir")) {
                                                            SetView(FILE_LOCATION, TITLE, goto_addon);
                                                        } else {
                                                            NoSectionIsLoaded();
                                                            if (!qf.is_image_directory(Doc))
                                                                show_dir_toc();
                                                        }


                                                    } catch (Exception e) {

                                                    }

                                                }
                                            });
                                        }
                                    });
                                    thread.start();

                                } else {
                                    cf.showMessage("Internet is not connected.", 2);
                                }
                                // The dialog is dismissed whether or not the download was started.
                                dialog.dismiss();


                            }
                        });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                // show() does not block, so the empty state is drawn at once and stays until a
                // chosen download finishes and SetView replaces it. Cancel leaves the empty state.
                NoSectionIsLoaded();

            } else if (!qf.isDocumentFileOffline(documentFile) && qf.isDocumentFileDownloadable(documentFile)) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Make Chapter or Unit Offline?");
                alertDialog.setMessage("The Opened Chapter or unit is not offline. Do you want to make it offline?\n\n Ensure you are connected to internet before making the document offline");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Download",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Dismissed before the network check, so the dialog closes even
                                // when no download starts.
                                dialog.dismiss();

                                if (cf.is_network_availble()) {
                                    Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            qf.DownloadDocumentFile(documentFile);
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                public void run() {
                                                    try {
                                                        if (documentFile != null) {
                                                            FILE_LOCATION = documentFile.getFileLocationLocal();
                                                            FILE_EXT = cf.get_file_ext(FILE_LOCATION);
                                                            TITLE = documentFile.getTitle();
                                                        }
                                                        if (!FILE_EXT.equals("dir")) {
                                                            SetView(FILE_LOCATION, TITLE, goto_addon);
                                                        } else {
                                                            NoSectionIsLoaded();
                                                            if (!qf.is_image_directory(Doc))
                                                                show_dir_toc();
                                                        }


                                                    } catch (Exception e) {

                                                    }

                                                }
                                            });
                                        }
                                    });
                                    thread.start();

                                } else {
                                    cf.showMessage("Internet is not connected.", 2);
                                }


                            }
                        });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
                // As with the update prompt, the content area stays empty until the download
                // thread posts SetView back.
                NoSectionIsLoaded();
            } else if (qf.isDocumentFileOffline(documentFile) || qf.isDocumentFileDownloadable(documentFile)) {
                if (documentFile != null) {
                    FILE_LOCATION = documentFile.getFileLocationLocal();
                    FILE_EXT = cf.get_file_ext(FILE_LOCATION);
                    TITLE = documentFile.getTitle();
                }
                if (!FILE_EXT.equals("dir")) {
                    SetView(FILE_LOCATION, TITLE, goto_addon);
                } else {
                    NoSectionIsLoaded();
                    if (!qf.is_image_directory(Doc))
                        show_dir_toc();
                }
            } else if (!qf.isDocumentFileOffline(documentFile) && !qf.isDocumentFileDownloadable(documentFile)) {
                // Neither local nor downloadable: nothing can be shown.
                cf.showMessage("This Chapter is not upload from your other device", 2);
                NoSectionIsLoaded();
            }

        } else {
            Log.d("Error", "DocumentFile is null");
        }
    }

    /**
     * Same decision as OpenDocumentFile, but for a whole document whose extension is not "dir".
     */
    private void OpenDocument(Document doc, DocumentAddon goto_addon) {
        if (qf.isDocumentOffline(doc) && qf.isDocumentDownloadable(doc)) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Update Document?");
            alertDialog.setMessage("The Opened Document is not upto date. Do you want to update it?\n\n Ensure you are connected to internet before making the document offline");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Update",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if (cf.is_network_availble()) {
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        qf.DownloadDocument(doc);
                                        // Location and extension are read from the freshly loaded
                                        // row, because the download may have set a local path that
                                        // the old doc object does not have.
                                        Document document_fresh = qf.getDocumentByLocalId(doc.getId());
                                        // Back on the main thread before touching the view.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            public void run() {
                                                FILE_LOCATION = document_fresh.getLocationLocal();
                                                FILE_EXT = document_fresh.getExtension();
                                                TITLE = document_fresh.getTitle();
                                                SetView(FILE_LOCATION, TITLE, goto_addon);
                                            }
                                        });
                                    }
                                });
                                thread.start();

                            } else {
                                cf.showMessage("Internet is not connected.", 2);
                            }
                            dialog.dismiss();
                        }
                    });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            // The dialog returns immediately; the empty state stays until the update thread
            // finishes and calls SetView.
            NoSectionIsLoaded();

        } else if (!qf.isDocumentOffline(doc) && qf.isDocumentDownloadable(doc)) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Make Document Offline?");
            alertDialog.setMessage("The Opened Document is not offline. Do you want to make it offline?\n\n Ensure you are connected to internet before making the document offline");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Download",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                            if (cf.is_network_availble()) {
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on the same background thread, so DownloadDocument
                                        // starts only after OrderSync returns. The update path
                                        // above skips this call.
                                        qf.OrderSync();
                                        qf.DownloadDocument(doc);
                                        Document document_fresh = qf.getDocumentByLocalId(doc.getId());
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            public void run() {
                                                FILE_LOCATION = document_fresh.getLocationLocal();
                                                FILE_EXT = document_fresh.getExtension();
                                                TITLE = document_fresh.getTitle();
                                                SetView(FILE_LOCATION, TITLE, goto_addon);
                                            }
                                        });
                                    }
                                });
                                thread.start();

                            } else {
                                cf.showMessage("Internet is not connected.", 2);
                            }


                        }
                    });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.show();
            // The empty state stays until the download finishes or for good if the user cancels.
            NoSectionIsLoaded();
        } else if (qf.isDocumentOffline(doc) || qf.isDocumentDownloadable(doc)) {
            FILE_LOCATION = doc.getLocationLocal();
            FILE_EXT = doc.getExtension();
            TITLE = doc.getTitle();
            SetView(FILE_LOCATION, TITLE, goto_addon);
        } else if (!qf.isDocumentOffline(doc) && !qf.isDocumentDownloadable(doc)) {
            // The document has no local copy and nothing to download, so only the empty state is
            // shown.
            cf.showMessage("This Document was not uploaded to the cloud", 2);
            NoSectionIsLoaded();
        }

    }

    /**
     * Rebuilds the left navigation drawer for the current document: collate list, add buttons and
     * table of contents. Each call attaches fresh click listeners and adapters.
     */
    private void UpdateLeftNavigationTOC() {
        RelativeLayout leftNavTocLayout = (RelativeLayout) getActivity().findViewById(R.id.left_nav_toc_layout);
        TextView leftNavTocText = (TextView) getActivity().findViewById(R.id.left_nav_toc_text);
        ImageView leftNavTocImage = (ImageView) getActivity().findViewById(R.id.left_nav_toc_image);
        RecyclerView leftNavTocList = (RecyclerView) getActivity().findViewById(R.id.left_nav_toc_list);

        LinearLayout leftNavAddLayout = (LinearLayout) getActivity().findViewById(R.id.add_document_layout);

        RelativeLayout leftNavCollateLayout = (RelativeLayout) getActivity().findViewById(R.id.left_nav_collate_layout);
        ImageView leftNavCollateImage = (ImageView) getActivity().findViewById(R.id.left_nav_collate_image);
        DragListView leftNavCollateList = (DragListView) getActivity().findViewById(R.id.left_nav_collate_list);

        ImageView addStudyArea = (ImageView) getActivity().findViewById(R.id.document_file_add_studyarea);
        ImageView addFile = (ImageView) getActivity().findViewById(R.id.document_file_add_file);
        ImageView addImage = (ImageView) getActivity().findViewById(R.id.document_file_add_image);
        ImageView addUrl = (ImageView) getActivity().findViewById(R.id.document_file_add_weblink);


        // add document specific
        if ((this.Doc != null) && DOCUMENT_EXT.equals("dir")) {
            leftNavCollateLayout.setVisibility(View.VISIBLE);
            leftNavAddLayout.setVisibility(View.VISIBLE);
            leftNavCollateList.setVisibility(View.VISIBLE);
        } else {
            leftNavCollateLayout.setVisibility(View.GONE);
            leftNavAddLayout.setVisibility(View.GONE);
            leftNavCollateList.setVisibility(View.GONE);
        }

        // adding is only offered for user directories
        if (this.Doc == null || !qf.is_user_directory(this.Doc)){
            // This overrides the VISIBLE set above, so a "dir" document only shows the add buttons
            // when it is a user directory.
            leftNavAddLayout.setVisibility(View.GONE);
        }


        addStudyArea.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // close the navigationLeft view
                        HideLeftNavigationBar();
                        AddDocumentToDocument();
                    }
                });

        addFile.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // close the navigationLeft view
                        HideLeftNavigationBar();
                        AddFileToDocument();
                    }
                });

        addImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // close the navigationLeft view
                        HideLeftNavigationBar();
                        AddImageToDocument();
                    }
                });

        addUrl.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // close the navigationLeft view
                        HideLeftNavigationBar();
                        AddUrlToDocument();
                    }
                });


        // collate list adapter
        leftNavCollateList.getRecyclerView().setVerticalScrollBarEnabled(true);
        DocumentFileAdapterI collateAdapter = new DocumentFileAdapterI(context, Doc, null);
        leftNavCollateList.setLayoutManager(new LinearLayoutManager(getContext()));
        leftNavCollateList.setAdapter(collateAdapter, true);
        leftNavCollateList.setCanDragHorizontally(false);

        leftNavCollateList.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {

            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // A drop at the same position is not a reorder, so move is only called for a real
                // change of position.
                if (fromPosition != toPosition) {
                    move(fromPosition, toPosition);
                }
            }
        });


        // The collate list always starts expanded here, with the arrow in its open state.
        RotateAnimationOpenDropDown(leftNavCollateImage, false);
        leftNavCollateList.setVisibility(View.VISIBLE);
        leftNavCollateLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // toggle the collate list
                        if (leftNavCollateList.getVisibility() == View.VISIBLE) {
                            leftNavCollateList.setVisibility(View.GONE);
                            RotateAnimationOpenDropDown(leftNavCollateImage, true);
                        } else {
                            leftNavCollateList.setVisibility(View.VISIBLE);
                            RotateAnimationOpenDropDown(leftNavCollateImage, false);
                        }
                    }
                }
        );


        leftNavTocLayout.setVisibility(LinearLayout.VISIBLE);
        leftNavTocList.setVisibility(LinearLayout.VISIBLE);


        // only located epub and pdf files have a table of contents
        if ((!FILE_EXT.equals("epub") && !FILE_EXT.equals("pdf")) || FILE_LOCATION.equals("")) {
            leftNavTocLayout.setVisibility(LinearLayout.GONE);
            leftNavTocList.setVisibility(LinearLayout.GONE);
        } else if (FILE_EXT.equals("pdf")) {
            // check bookmarks for pdf
            if (PV != null && PV.PDFGetDoc() != null) {
                ArrayList<String> collectUrl =
                        ProcessPDFBookmarks((PV.PDFGetDoc().GetOutlines()), 0);
                // A PDF with no outline entries gets no TOC section.
                if (collectUrl.size() < 1) {
                    leftNavTocLayout.setVisibility(LinearLayout.GONE);
                    leftNavTocList.setVisibility(LinearLayout.GONE);
                }
            }
        } else if (FILE_EXT.equals("epub")) {
            // An epub with one chapter or fewer gets no TOC section, because there is nothing to
            // jump between.
            if (epubReaderView != null && epubReaderView.ChapterList.size() <= 1) {
                leftNavTocLayout.setVisibility(LinearLayout.GONE);
                leftNavTocList.setVisibility(LinearLayout.GONE);
            }
        } else {
            leftNavTocLayout.setVisibility(LinearLayout.VISIBLE);
            leftNavTocList.setVisibility(LinearLayout.VISIBLE);
        }

        RotateAnimationOpenDropDown(leftNavTocImage, true);

        // When a DocFile is open or the document is a directory, the TOC starts collapsed and is
        // labelled with the file title. Otherwise it starts expanded under a generic label.
        if ((DocFile != null) || this.DOCUMENT_EXT.equals("dir")) {
            // For a "dir" document DocFile can be null, and getTitle would then throw. The catch
            // falls back to a bare "TOC: " label.
            try {
                leftNavTocText.setText("TOC: " + DocFile.getTitle());
            } catch (Exception e) {
                leftNavTocText.setText("TOC: ");
            }
            leftNavTocList.setVisibility(View.GONE);
            RotateAnimationOpenDropDown(leftNavTocImage, true);
        } else {
            leftNavTocText.setText("Table of Contents");
            leftNavTocList.setVisibility(View.VISIBLE);
            RotateAnimationOpenDropDown(leftNavTocImage, false);
        }



        leftNavTocLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // toggle the toc view
                        if (leftNavTocList.getVisibility() == View.VISIBLE) {
                            leftNavTocList.setVisibility(View.GONE);
                            RotateAnimationOpenDropDown(leftNavTocImage, true);
                        } else {
                            leftNavTocList.setVisibility(View.VISIBLE);
                            RotateAnimationOpenDropDown(leftNavTocImage, false);
                        }
                    }
                }
        );


        // When both lists end up collapsed or hidden, the left tab host is moved to its first tab.
        // Directory documents keep their current tab.
        if ((leftNavTocList.getVisibility() == View.GONE) &&  (leftNavCollateList.getVisibility() == View.GONE))     {
            if (!this.DOCUMENT_EXT.equals("dir")) {
                // go to the first tab
                TabHost tabLayout = (TabHost) getActivity().findViewById(R.id.tab_host_left);
                tabLayout.setCurrentTab(0);
            }
        }


        // set onclick setup for pdf bookmarks
        if (FILE_EXT.equals("pdf")) {
            if (PV != null && PV.PDFGetDoc() != null) {
                ArrayList<String> collectUrl =
                        ProcessPDFBookmarks((PV.PDFGetDoc().GetOutlines()), 0);

                ArrayList<String> outlines = new ArrayList<>();
                ArrayList<Integer> pages = new ArrayList<>();
                int i = 0;
                while (i < collectUrl.size()){
                    try{
                        // The page is read from the last "***" piece and the title from the first,
                        // so "   Intro***3" gives the entry "   Intro" and page 3. Entries whose
                        // page is not an integer are logged and skipped.
                        String[] array = collectUrl.get(i).split("\\*\\*\\*");
                        outlines.add(array[0]);
                        pages.add(Integer.parseInt(array[array.length-1]));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    i++;
                }

                if (outlines.size() > 0) {
                    String[] sitesArray = outlines.toArray(new String[outlines.size()]);

                    leftNavTocList.setLayoutManager(new LinearLayoutManager(context));

                    RecyclerViewTextCardAdapter mAdapter = new RecyclerViewTextCardAdapter(context, sitesArray);
                    leftNavTocList.setAdapter(null);

                    leftNavTocList.setAdapter(mAdapter);

                    leftNavTocList.addOnItemTouchListener(
                            new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    // go to the bookmarked page
                                    if (PV != null && PV.PDFGetDoc() != null) {
                                        // The list position is used directly as an index into
                                        // pages, so outlines and pages must hold the same entries
                                        // in the same order.
                                        PV.PDFGotoPage(pages.get(position));
                                        // close the navigationLeft view
                                        HideLeftNavigationBar();
                                    }
                                }
                            })
                    );
                }
            }
        } else if (FILE_EXT.equals("epub")) {
            if (epubReaderView != null) {
                List<EpubReaderView.Chapter> chapterList = epubReaderView.ChapterList;
                if (chapterList.size() > 0) {
                    ArrayList<String> outlines = new ArrayList<>();

                    for (int i = 0; i < chapterList.size(); i++) {
                        outlines.add(chapterList.get(i).getName());
                    }

                    String[] sitesArray = outlines.toArray(new String[outlines.size()]);

                    leftNavTocList.setLayoutManager(new LinearLayoutManager(context));

                    RecyclerViewTextCardAdapter mAdapter = new RecyclerViewTextCardAdapter(context, sitesArray);
                    leftNavTocList.setAdapter(null);

                    leftNavTocList.setAdapter(mAdapter);

                    leftNavTocList.addOnItemTouchListener(
                            new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    // go to the chapter
                                    if (epubReaderView != null) {
                                        // The chapter index matches the list position because
                                        // outlines was filled in ChapterList order. An offset of
                                        // 0.0f opens the chapter at its start.
                                        epubReaderView.GotoPosition(position, 0.0f);
                                        // close the navigationLeft view
                                        HideLeftNavigationBar();
                                    }
                                }
                            })
                    );
                }
            }
        }


    }

    // flattens the outline tree into "title***page" entries, indented by depth
    private ArrayList<String> ProcessPDFBookmarks(com.radaee.pdf.Document.Outline current, int level){
        // Walks the outline depth first: each entry, then all of its children, then its next
        // sibling. A null outline gives an empty list.
        ArrayList<String> Urls = new ArrayList<>();
        while (current != null)
        {
            String space = "";
            for (int i=0; i<level; i++){
                // Three spaces per nesting level, so a level 2 entry starts with six spaces. The
                // indentation is kept in the displayed TOC text.
                space += "   ";
            }

            String outline = space + current.GetTitle();
            // The "***" separator must stay in step with the split in UpdateLeftNavigationTOC,
            // which reads the page number back out of this string.
            String outlineUrls = outline +"***"+ current.GetDest();
            Urls.add(outlineUrls);

            final com.radaee.pdf.Document.Outline child = current.GetChild();
            if (child != null) {
                Urls.addAll(ProcessPDFBookmarks(child, level+1));
            }
            current = current.GetNext();
        }
        return Urls;
    }

    private void HideLeftNavigationBar() {
        ((DocumentReaderNavLeftFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).closeDrawer();
    }

    private void OpenLeftNavigationBar() {
        ((DocumentReaderNavLeftFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).openDrawer();
    }

    /**
     * Any active text selection is ended before the toolbars are hidden or shown.
     */
    private void ToggleFullscreen() {
        if (selectEnabled) {
            DisableTextSelection();
        }

        if (!fullscreen) {
            EnterFullscreen();
        } else {
            ExitFullscreen();
        }
    }

    private void ExitFullscreen() {
        DocumentReaderActivity.actionBar.show();
        LinearLayout bottomToolbar = (LinearLayout) getActivity().findViewById(R.id.bottom_toolbar);
        bottomToolbar.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(View.VISIBLE);
        actionButton.show();
        // The flag is set only after the views are restored, and ToggleFullscreen reads it to
        // choose the next direction.
        fullscreen = false;
    }

    private void EnterFullscreen() {
        DocumentReaderActivity.actionBar.hide();
        LinearLayout bottomToolbar = (LinearLayout) getActivity().findViewById(R.id.bottom_toolbar);
        bottomToolbar.setVisibility(View.GONE);
        linearLayout.setVisibility(View.GONE);
        actionButton.hide();
        // ExitFullscreen must show exactly what is hidden here: the action bar, the bottom
        // toolbar, linearLayout and the action button.
        fullscreen = true;
    }

    // Builds the viewer matching the type of the given file location
    private void SetView(String LOCATION, String title, DocumentAddon da) {
        if (LOCATION == null) {
            cf.showMessage("Invalid Content Loaded. Please Delete and Download again.", 2);
            NoSectionIsLoaded();
        } else {
            if (document_container != null) {
                document_container.removeAllViews();
            }
            PV = null;
            WV = null;
            cf.clear_memory();
            try {
                LOCATION = URLDecoder.decode(LOCATION.replace("+", "%2B"), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.TITLE = title;
            this.FILE_LOCATION = LOCATION;
            FILE_EXT = cf.get_file_ext(LOCATION);
            actionhide = false;
            if (FILE_LOCATION == null) {
                this.FILE_LOCATION = "";
                FILE_EXT = "";
            }
            Log.d("OpenedFile", "" + FILE_LOCATION + "\t" + FILE_EXT);
            if (Doc != null) {
                setupDocumentPassword(Doc, FILE_LOCATION);
            }
            if ((FILE_EXT.equals("http")
                    || FILE_EXT.equals("https")
                    || new File(FILE_LOCATION).exists())
                    == false) {
                Toast.makeText(context, "The specified file is not found", Toast.LENGTH_LONG).show();
                NoSectionIsLoaded();
            }
            if (Doc == null && DocFile != null) {
                Doc = DocFile.getDocument();
            }
            LastOpened = null;
            if (DocFile != null) {
                try {
                    List<DocumentAddon> templastopened = DocumentAddon.find(DocumentAddon.class, "source_document_file = ? and addon_type = ? and is_deleted = ?", new String[]{String.valueOf(DocFile.getId()), String.valueOf(5), String.valueOf(0)}, null, "modified_time_device DESC", null);
                    if (templastopened.size() > 0) {
                        LastOpened = templastopened.get(0);
                        if (templastopened.size() > 1) {
                            for (int i = 1; i < templastopened.size(); i++) {
                                qf.deleteDocumentAddon(templastopened.get(i));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (LastOpened == null && DocFile == null && Doc != null) {
                try {
                    List<DocumentAddon> templastopened = DocumentAddon.find(DocumentAddon.class, "source_document = ? and addon_type = ? and is_deleted = ?", new String[]{String.valueOf(Doc.getId()), String.valueOf(5), String.valueOf(0)}, null, "modified_time_device DESC", null);
                    LastOpened = templastopened.get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (Doc != null && LastOpened == null) {
                LastOpened = qf.addDocumentAddonQuite(5, "", Doc, DocFile, 0, 0, 0f, 0f, 0f, 0L, 0L, null, null, 0, 0, 0f);
            }
            if (da != null) {
                try {
                    LastOpened.setSourceDocumentFile(da.getSourceDocumentFile());
                } catch (Exception e) {
                    cf.LogOutput("Goto", e);
                }
                try {
                    LastOpened.setSourceProgress(da.getSourceProgress());
                } catch (Exception e) {
                    cf.LogOutput("Goto", e);
                }
                try {
                    LastOpened.setSourcePageNumber(da.getSourcePageNumber());
                } catch (Exception e) {
                    cf.LogOutput("Goto", e);
                }
                try {
                    LastOpened.setSourceTocNumber(da.getSourceTocNumber());
                } catch (Exception e) {
                    cf.LogOutput("Goto", e);
                }
            }
            if (FILE_LOCATION.startsWith("calveno://Product/")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(FILE_LOCATION));
                startActivity(i);

            } else if (cf.is_image(FILE_LOCATION)) {
                IV = null;
                IV = new PhotoView(context);
                LinearLayout.LayoutParams iv_lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                IV.setLayoutParams(iv_lp);
                IV.setBackgroundColor(Color.parseColor("#CCCCCC"));
                IV.setOnSingleFlingListener(new OnSingleFlingListener() {
                    @Override
                    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                        float deltaY = motionEvent1.getY() - motionEvent.getY();
                        float deltaX = motionEvent1.getX() - motionEvent.getX();
                        if (Math.abs(deltaX) > Math.abs(deltaY)) {
                            if (Math.abs(deltaX) > 100 && Math.abs(v) > 100) {
                                if (deltaX > 0) {
                                    PreviousFile();
                                } else {
                                    NextFile();
                                }
                            }
                        }
                        return false;
                    }
                });
                IV.setOnPhotoTapListener(new OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(ImageView imageView, float v, float v1) {
                        ToggleFullscreen();
                    }
                });
                document_container.addView(IV);
                Math.max(cf.get_screen_width(), cf.get_screen_height());
                String password = this.password;
                if (password != null && !password.equals("") && FILE_LOCATION.contains(".encrypt.")) {
                    final Dialog loading = cf.getRotatingProgressDialog();
                    loading.show();
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                File temp_file_tmp = File.createTempFile("tmp", FILE_EXT);
                                cf.decrypt_file(FILE_LOCATION, temp_file_tmp.getAbsolutePath(), DocumentReaderFragment.this.password);
                                File temp = temp_file_tmp;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (FILE_EXT.toLowerCase().equals("gif")) {
                                            Glide.with(context).asGif().load(temp).into(IV);
                                        } else {
                                            Glide.with(context).load(temp).into(IV);
                                        }
                                        loading.dismiss();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                } else {
                    Glide.with(context).load(new File(FILE_LOCATION)).into(IV);
                    if (FILE_EXT.toLowerCase().equals("gif")) {
                        Glide.with(context).asGif().load(new File(FILE_LOCATION)).into(IV);
                    } else {
                        Glide.with(context).load(new File(FILE_LOCATION)).into(IV);
                    }

                }


            } else if (cf.is_video(FILE_LOCATION) || cf.is_audio(FILE_LOCATION)) {
                actionhide = true;
                View videoplaylayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.videoviewlayout, document_container, false);
                VideoView VV = videoplaylayout.findViewById(R.id.videoview);
                MediaController mediaController;

                final SeekBar seekBar;
                mediaController = new MediaController(context);
                mediaController.setAnchorView(VV);
                mediaController.findViewById(getResources().getIdentifier("rew", "id", "android")).setVisibility(View.INVISIBLE);
                mediaController.findViewById(getResources().getIdentifier("ffwd", "id", "android")).setVisibility(View.INVISIBLE);
                mediaController.findViewById(getResources().getIdentifier("next", "id", "android")).setVisibility(View.INVISIBLE);
                mediaController.findViewById(getResources().getIdentifier("prev", "id", "android")).setVisibility(View.INVISIBLE);
                mediaController.hide();
                seekBar = mediaController.findViewById(getResources().getIdentifier("mediacontroller_progress", "id", "android"));
                mediaController.setPadding(0, 0, 0, cf.ConvertIntoPixel(50));
                VV.setMediaController(mediaController);

                document_container.addView(videoplaylayout);
                document_container.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
                document_container.setGravity(Gravity.CENTER);
                String password = this.password;
                if (password != null && !password.equals("") && FILE_LOCATION.contains(".encrypt.")) {
                    final CircleProgressBar loading = videoplaylayout.findViewById(R.id.loading);
                    loading.setColorSchemeResources(R.color.myAccentColor, R.color.myAccent3Color, R.color.myAccent4Color, R.color.myAccent5Color, R.color.myAccent2Color);
                    loading.setCircleBackgroundEnabled(true);
                    loading.setVisibility(View.VISIBLE);
                    File temp_file_tmp = null;
                    try {
                        temp_file_tmp = File.createTempFile("tmp", FILE_EXT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final String temp_location = temp_file_tmp.getAbsolutePath();
                    new Thread(new Runnable() {
                        public void run() {
                            cf.decrypt_file(FILE_LOCATION, temp_location, DocumentReaderFragment.this.password);
                        }
                    }).start();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            loading.setVisibility(View.INVISIBLE);
                            VV.setVideoPath(temp_location);
                            VV.start();

                            seekBar.setSecondaryProgress(900);
                            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    Log.d("MediaController", "" + progress);
                                    seekBar.setSecondaryProgress(500);
                                }

                                public void onStartTrackingTouch(SeekBar seekBar) {
                                    Log.d("MediaController", "" + progress);
                                    seekBar.setSecondaryProgress(500);

                                }

                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    Log.d("MediaController", "" + progress);
                                    seekBar.setSecondaryProgress(500);

                                }
                            });
                        }
                    }, 3000);
                    VV.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                            loading.setVisibility(View.VISIBLE);
                            VV.pause();
                            final int time = mediaPlayer.getCurrentPosition();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(3000);
                                    } catch (Exception c) {
                                    }
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            loading.setVisibility(View.INVISIBLE);

                                            seekBar.setSecondaryProgress(900);
                                            VV.setVideoPath(temp_location);
                                            VV.seekTo(time);
                                            VV.start();
                                        }
                                    });
                                }
                            }).start();

                            return true;
                        }
                    });
                } else {
                    VV.setVideoPath(FILE_LOCATION);
                    VV.start();
                }
                VV.setOnTouchListener(new OnSwipeTouchListener(context) {
                    public void onSwipeRight() {
                        PreviousFile();
                    }

                    public void onSwipeLeft() {
                        NextFile();
                    }

                    @Override
                    public void onTap() {
                        ToggleFullscreen();
                        boolean mediacontrolview = fullscreen;
                        try {
                            if (mediacontrolview) mediaController.hide();
                            else mediaController.show(0);
                        } catch (Exception e) {
                        }
                    }
                });


            } else if (FILE_EXT.equals("pdf")) {
                if (PV == null) {
                    PV = new PDFLayoutView(context);

                }
                try {
                    com.radaee.pdf.Document PDFdoc = new com.radaee.pdf.Document();

                    int error_code = 0;
                    String password = this.password;
                    error_code = PDFdoc.Open(FILE_LOCATION, password);
                    if (error_code == 0) {
                        PDFopen(PDFdoc);
                    } else if (error_code == -1) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Enter Password");

                        final EditText input = new EditText(context);
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        builder.setView(input);

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String password = input.getText().toString();
                                int a = PDFdoc.Open(FILE_LOCATION, password);
                                if (a == 0) {
                                    PDFopen(PDFdoc);
                                } else {
                                    Toast.makeText(context, "Open Failed: Invalid Password", Toast.LENGTH_SHORT).show();
                                    SetView(FILE_LOCATION, TITLE, null);
                                }

                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                if (DOCUMENT_EXT.equals("dir")) {
                                    NoSectionIsLoaded();
                                } else {
                                    getActivity().finish();
                                }
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    } else if (error_code == -2) {
                        Toast.makeText(context, "PDF Opening Failed: Unknown Encryption", Toast.LENGTH_SHORT).show();
                        if (DOCUMENT_EXT.equals("dir")) {
                            NoSectionIsLoaded();
                        } else {
                            getActivity().finish();
                        }
                    } else if (error_code == -3) {
                        Toast.makeText(context, "PDF Opening Failed: Damaged or Invalid PDF file", Toast.LENGTH_SHORT).show();
                        if (DOCUMENT_EXT.equals("dir")) {
                            NoSectionIsLoaded();
                        } else {
                            getActivity().finish();
                        }
                    } else if (error_code == -10) {
                        Toast.makeText(context, "PDF Opening Failed: Access denied or Invalid path", Toast.LENGTH_SHORT).show();
                        if (DOCUMENT_EXT.equals("dir")) {
                            NoSectionIsLoaded();
                        } else {
                            getActivity().finish();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "File is unreadable", Toast.LENGTH_SHORT).show();
                    if (DOCUMENT_EXT.equals("dir")) {
                        NoSectionIsLoaded();
                    } else {
                        getActivity().finish();
                    }
                }

                PDFhighlight();
            } else if (FILE_EXT.equals("epub")) {
                EPUBopen(FILE_LOCATION);

                if (GotoLastPage) {
                    epubReaderView.GotoPosition(epubReaderView.ChapterList.size() - 1, 1);
                    GotoLastPage = false;
                } else {
                    try {
                        if (LastOpened != null) {
                            epubReaderView.GotoPosition(LastOpened.getSourceTocNumber(), LastOpened.getSourceProgress());
                        } else {
                            epubReaderView.GotoPosition(0, 0);
                        }
                    } catch (Exception e) {
                        Log.d("epub", "Catch Error");

                        epubReaderView.GotoPosition(0, 0);

                    }

                }


                epubReaderView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                document_container.addView(epubReaderView);

                EPUBhighlight();
            } else if (cf.is_youtube_video(FILE_LOCATION) && qf.hasVideoKen()) {
                if (WV == null) {
                    WV = new WebView(getActivity());
                }
                cf.ConvertCookieManager(new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL)).setAcceptCookie(true);

                WebSettings ws1 = WV.getSettings();
                ws1.setJavaScriptEnabled(true);
                ws1.setPluginState(WebSettings.PluginState.ON);
                ws1.setAllowFileAccess(true);
                ws1.setCacheMode(WebSettings.LOAD_NO_CACHE);
                ws1.setBuiltInZoomControls(true);
                ws1.setDisplayZoomControls(false);
                ws1.setLoadWithOverviewMode(true);
                ws1.setUseWideViewPort(true);
                ws1.setDatabaseEnabled(true);
                ws1.setMediaPlaybackRequiresUserGesture(false);
                WV.setWebChromeClient(new WebChromeClient());
                WV.setOnTouchListener(new OnSwipeTouchListener(context) {
                    @Override
                    public void onSwipeRight() {
                        PreviousFile();
                    }

                    @Override
                    public void onSwipeLeft() {
                        NextFile();
                    }

                    @Override
                    public void onDoubleTap() {
                        ToggleFullscreen();
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return false;
                    }
                });
                WV.loadUrl("https://m.videoken.com/embed/" + cf.getYoutubeID(FILE_LOCATION) + "?source=reader-app.example&share=0");

                WV.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                document_container.addView(WV);
            } else if (cf.is_youtube_video(FILE_LOCATION)) {
                RelativeLayout container = new RelativeLayout(context);
                final ImageView controler = new ImageView(context);
                controler.setImageResource(android.R.drawable.ic_media_play);
                final ImageView iiv = new ImageView(context);

                qf.setFileImage(iiv, "http", FILE_LOCATION, null, 1);
                container.setGravity(Gravity.CENTER);
                iiv.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                        cf.ConvertIntoPixel(64),
                        cf.ConvertIntoPixel(64));
                rp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                controler.setLayoutParams(rp);
                container.addView(iiv);
                container.addView(controler);
                container.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                document_container.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
                document_container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                document_container.addView(container);
                iiv.setOnTouchListener(new OnSwipeTouchListener(context) {
                    public void onSwipeRight() {
                        PreviousFile();
                    }

                    public void onSwipeLeft() {
                        NextFile();
                    }

                    @Override
                    public void onTap() {
                        ToggleFullscreen();
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return gestureDetector.onTouchEvent(event);
                    }
                });
                controler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qf.PlayYouTubeVideo(getActivity(), FILE_LOCATION);
                    }
                });
            } else if (FILE_LOCATION != null
                    && (FILE_LOCATION.startsWith(qf.getWebsiteUrl(true))
                    || FILE_LOCATION.startsWith(qf.getWebsiteUrl(false)))
            ) {

                LinearLayout ll1 = new LinearLayout(context);
                ll1.setOrientation(LinearLayout.VERTICAL);
                ll1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                TextView tv = new TextView(context);
                tv.setPadding(cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12));
                tv.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tv.setText(title);
                new ImageView(context);

                Button openButton = new Button(context);
                openButton.setText("Open");
                openButton.setTextColor(ContextCompat.getColor(context, R.color.myTextTitleColor));
                openButton.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                openButton.setPadding(cf.ConvertIntoPixel(16), 0, cf.ConvertIntoPixel(16), 0);
                openButton.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccentColor));
                String file_location_f = FILE_LOCATION;
                openButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cf.WebViewActivity("Calveno", file_location_f + ((file_location_f.contains("?")) ? "&" : "?") + "rememberme=" + qf.getRemembermeCode());
                    }

                });
                openButton.setPadding(cf.ConvertIntoPixel(16), 0, cf.ConvertIntoPixel(16), 0);
                final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) openButton.getLayoutParams();
                params.setMargins(0, cf.ConvertIntoPixel(16), 0, cf.ConvertIntoPixel(16));
                openButton.setLayoutParams(params);
                Button openSectionsButton = new Button(context);
                openSectionsButton.setText("Open Sections/Module");
                openSectionsButton.setTextColor(ContextCompat.getColor(context, R.color.myTextTitleColor));
                openSectionsButton.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                openSectionsButton.setPadding(cf.ConvertIntoPixel(16), 0, cf.ConvertIntoPixel(16), 0);
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) openSectionsButton.getLayoutParams();
                params2.setMargins(0, cf.ConvertIntoPixel(16), 0, cf.ConvertIntoPixel(16));
                openSectionsButton.setLayoutParams(params2);

                openSectionsButton.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccentColor));
                openSectionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show_dir_toc();
                    }
                });
                document_container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                ll1.addView(tv);
                ll1.addView(openButton);
                ll1.addView(openSectionsButton);
                document_container.addView(ll1);
                FILE_LOCATION = "";
                FILE_EXT = "";
                UpdateLeftNavigationTOC();
                UpdateBottomBar();
                ReloadActionButton();
                actionButton.hide();
                ll1.setOnTouchListener(new OnSwipeTouchListener(context) {
                    public void onSwipeRight() {
                        PreviousFile();
                    }

                    public void onSwipeLeft() {
                        NextFile();
                    }

                    @Override
                    public void onTap() {
                        ToggleFullscreen();
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return false;
                    }
                });
            } else if (FILE_EXT.equals("http") || FILE_EXT.equals("https")) {
                if (WV == null) {
                    WV = new WebView(getActivity());
                }
                cf.ConvertCookieManager(new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL)).setAcceptCookie(true);
                WebSettings ws1 = WV.getSettings();
                ws1.setJavaScriptEnabled(true);
                ws1.setPluginState(WebSettings.PluginState.ON);
                ws1.setAllowFileAccess(true);
                ws1.setCacheMode(WebSettings.LOAD_NO_CACHE);
                ws1.setBuiltInZoomControls(true);
                ws1.setDisplayZoomControls(false);
                ws1.setLoadWithOverviewMode(true);
                ws1.setUseWideViewPort(true);
                ws1.setDomStorageEnabled(true);
                ws1.setDatabaseEnabled(true);
                ws1.setMediaPlaybackRequiresUserGesture(false);
                ws1.setDatabasePath(context.getApplicationContext().getFilesDir().getAbsolutePath() + "/databases");
                WV.setWebChromeClient(new WebChromeClient());
                WV.setOnTouchListener(new OnSwipeTouchListener(context) {
                    public void onSwipeRight() {
                        PreviousFile();
                    }

                    public void onSwipeLeft() {
                        NextFile();
                    }

                    @Override
                    public void onTap() {
                        ToggleFullscreen();
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return false;
                    }
                });
                WV.loadUrl(FILE_LOCATION);
                WV.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                document_container.addView(WV);
                WV.addJavascriptInterface(new GetChangedUrl(), "android");
                WV.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(final WebView view, String url) {
                        Log.d("WebLog", "PageFinished " + view.getUrl() + " " + redirect_count);
                        redirect_count++;

                        view.loadUrl("javascript:window.android.onUrlChange(window.location.href);");
                        TITLE = view.getTitle();
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(bitmap);
                                            view.draw(canvas);
                                            String filename;
                                            try {
                                                filename = view.getUrl().replaceAll("[^a-zA-Z]", "");
                                            } catch (Exception e) {
                                                filename = CommonFunctions.getRandomString(16);
                                            }
                                            cf.saveScaledBitmap(bitmap, 512, qf.get_download_path() + "images/webview_" + filename + ".jpg", null);
                                            if (Doc != null && Doc.getLocationImageLocal().equals("") && !Doc.getExtension().equals("dir")) {
                                                Doc.setLocationImageLocal(qf.get_download_path() + "images/webview_" + filename + ".jpg");
                                                if (Doc.getDocumentId() > 0) {
                                                    qf.UpdateDocument(Doc);
                                                }
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                            }
                        }).start();
                    }

                    @Override
                    public void onLoadResource(WebView view, String url) {
                        qf.ExitLogout(url, getActivity());
                        if (FILE_LOCATION != null && !FILE_LOCATION.equals(url)) {
                            redirect_count++;
                        }
                    }


                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        Log.d("ReaderhttpMove", "" + request.getUrl().toString());

                        changeWVUrl(1, view, request.getUrl().toString());
                        return true;
                    }
                });
                WV.setDownloadListener(new DownloadListener() {
                    @Override
                    public void onDownloadStart(String url, String userAgent,
                                                String contentDisposition, String mimetype,
                                                long contentLength) {
                        try {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            cf.showMessage("Unable to the download the linked document", 2);
                        }

                    }
                });

            } else if (FILE_EXT.equals("qdoc") == true) {
                summernote = new Summernote(getActivity());

                summernote.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                document_container.addView(summernote);
                summernote.setRequestCodeforFilepicker(SUMMERNOTE_FILE_ADD);
                final StringBuilder sb = new StringBuilder();


                String password = this.password;
                if (password != null && !password.equals("") && FILE_LOCATION.contains(".encrypt.")) {
                    final Dialog loading = cf.getRotatingProgressDialog();
                    loading.show();
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                File temp_file_tmp = File.createTempFile("tmp", FILE_EXT);
                                cf.decrypt_file(FILE_LOCATION, temp_file_tmp.getAbsolutePath(), DocumentReaderFragment.this.password);
                                final File temp_file = temp_file_tmp;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            BufferedReader br = new BufferedReader(new FileReader(temp_file));
                                            String line = br.readLine();
                                            while (line != null) {
                                                sb.append(line);
                                                line = br.readLine();
                                            }
                                            br.close();
                                        } catch (Exception e) {
                                            Log.d("ReaderHTMLerr", "" + e.getStackTrace());
                                        }
                                        loading.dismiss();

                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(FILE_LOCATION));
                        String line = br.readLine();
                        while (line != null) {
                            sb.append(line);
                            line = br.readLine();
                        }
                        br.close();
                    } catch (Exception e) {
                        Log.d("ReaderHTMLerr", "" + e.getStackTrace());

                    }
                }
                String filetext = sb.toString();
                Log.d("ReaderHTML", filetext);
                summernote.setText(filetext.replaceAll("'", "&#39;"));
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Bitmap b = Bitmap.createBitmap(summernote.getWidth(), summernote.getHeight(),
                                            Bitmap.Config.ARGB_8888);
                                    Canvas c = new Canvas(b);

                                    summernote.draw(c);
                                    if (Doc != null) {
                                        cf.saveScaledBitmap(b, 512, FILE_LOCATION + "_thumb.jpg", null);
                                        if (!Doc.getExtension().equals("dir")) {
                                            Doc.setLocationImageLocal(FILE_LOCATION + "_thumb.jpg");
                                            if (Doc.getDocumentId() > 0) {
                                                qf.UpdateDocument(Doc);
                                            }
                                        }

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                }).start();
                summernote.setOnTouchListener(new OnSwipeTouchListener(context) {
                    public void onSwipeRight() {
                        PreviousFile();
                    }

                    public void onSwipeLeft() {
                        NextFile();
                    }

                    public void onDoubleTap() {
                        ToggleFullscreen();
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return false;
                    }

                    @Override
                    public void onTap() {

                    }
                });
            } else if (FILE_EXT.equals("html") == true || FILE_EXT.equals("htm") == true || FILE_EXT.equals("xhtml") == true || FILE_EXT.equals("txt") == true) {
                if (WV == null) {
                    WV = new WebView(getActivity());
                }
                WebSettings ws1 = WV.getSettings();
                ws1.setJavaScriptEnabled(true);
                ws1.setCacheMode(WebSettings.LOAD_NO_CACHE);
                ws1.setBuiltInZoomControls(true);
                ws1.setDisplayZoomControls(false);
                ws1.setPluginState(WebSettings.PluginState.ON);
                ws1.setDomStorageEnabled(true);
                ws1.setDefaultTextEncodingName("utf-8");
                ws1.setAllowContentAccess(true);
                ws1.setAllowFileAccess(true);
                ws1.setAllowFileAccessFromFileURLs(false);
                ws1.setAllowUniversalAccessFromFileURLs(false);

                final StringBuilder sb = new StringBuilder();

                cf.ConvertCookieManager(new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL)).setAcceptCookie(true);

                String password = this.password;
                if (password != null && !password.equals("") && FILE_LOCATION.contains(".encrypt.")) {
                    final Dialog loading = cf.getRotatingProgressDialog();
                    loading.show();

                    new Thread(new Runnable() {
                        public void run() {
                            try {

                                File temp_file_tmp = File.createTempFile("tmp", "." + FILE_EXT);

                                cf.decrypt_file(FILE_LOCATION, temp_file_tmp.getAbsolutePath(), DocumentReaderFragment.this.password);
                                cf.remove_eot(temp_file_tmp.getAbsolutePath());
                                final File temp_file = temp_file_tmp;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sb.toString();
                                        WV.loadUrl("file:///" + temp_file.getAbsolutePath());
                                        loading.dismiss();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    try {
                        WV.loadUrl("file:///" + FILE_LOCATION);
                    } catch (Exception e) {
                        Log.d("ReaderHTMLerr", "" + e.getStackTrace());
                    }
                }
                document_container.addView(WV);

                WV.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                WV.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(final WebView view, String url) {
                        TITLE = view.getTitle();

                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Bitmap b = Bitmap.createBitmap(WV.getWidth(), WV.getHeight(),
                                                    Bitmap.Config.ARGB_8888);
                                            Canvas c = new Canvas(b);

                                            WV.draw(c);
                                            if (Doc != null) {
                                                cf.saveScaledBitmap(b, 512, FILE_LOCATION + "_thumb.jpg", null);
                                                if (!Doc.getExtension().equals("dir") && (Doc.getLocationImageLocal() == null || Doc.getLocationImageLocal().equals(""))) {
                                                    Doc.setLocationImageLocal(FILE_LOCATION + "_thumb.jpg");
                                                    if (Doc.getDocumentId() > 0) {
                                                        qf.UpdateDocument(Doc);
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                            }
                        }).start();
                    }


                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.d("ReaderhttpMove", "" + url);

                        qf.ExitLogout(url, getActivity());
                        PinUrl(url, "");
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        Log.d("ReaderhttpMove", "" + request.getUrl().toString());

                        qf.ExitLogout(request.getUrl().toString(), getActivity());
                        PinUrl(request.getUrl().toString(), "");
                        return true;
                    }
                });
                WV.setOnTouchListener(new OnSwipeTouchListener(context) {
                    public void onSwipeRight() {
                        PreviousFile();
                    }

                    public void onSwipeLeft() {
                        NextFile();
                    }

                    @Override
                    public void onTap() {
                        ToggleFullscreen();
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return false;
                    }
                });
            } else if (FILE_EXT.equals("stl") || FILE_EXT.equals("obj") || FILE_EXT.equals("ply")) {
                String password = this.password;

                if (password != null && !password.equals("") && FILE_LOCATION.contains(".encrypt.")) {
                    final Dialog loading = cf.getRotatingProgressDialog();
                    loading.show();
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                File temp_file_tmp = File.createTempFile("tmp", FILE_EXT);
                                cf.decrypt_file(FILE_LOCATION, temp_file_tmp.getAbsolutePath(), DocumentReaderFragment.this.password);
                                final File temp_file = temp_file_tmp;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loading.dismiss();
                                        Load3dModel(temp_file.getAbsolutePath());

                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    Load3dModel(FILE_LOCATION);
                }

            } else if (FILE_EXT.equals("qquiz") == true) {
                String password = this.password;
                if (password != null && !password.equals("") && FILE_LOCATION.contains(".encrypt.")) {
                    final Dialog loading = cf.getRotatingProgressDialog();
                    loading.show();
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                File temp_file_tmp = File.createTempFile("tmp", FILE_EXT);
                                cf.decrypt_file(FILE_LOCATION, temp_file_tmp.getAbsolutePath(), DocumentReaderFragment.this.password);
                                final File temp_file = temp_file_tmp;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loading.dismiss();

                                        cf.remove_eot(temp_file.getAbsolutePath());
                                        LoadQuiz(temp_file.getAbsolutePath());

                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    LoadQuiz(FILE_LOCATION);

                }
            } else if (FILE_LOCATION.equals("")) {
                document_container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                TextView tv = new TextView(context);
                tv.setText("Hey,\n  The Specified file is not found. Try adding it again.");
                tv.setPadding(cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12));
                tv.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                document_container.addView(tv);
            } else {
                LinearLayout ll1 = new LinearLayout(context);
                ll1.setOrientation(LinearLayout.VERTICAL);
                ll1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                TextView tv = new TextView(context);
                if (FILE_EXT.equals("dir")) {
                    tv.setText("Open this Document in a new instance");

                } else {
                    tv.setText("Hey,\n  We currently don't support this type of file.\n  So you can view this file from any other App");
                }
                tv.setPadding(cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12));
                tv.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                ImageView iiv = new ImageView(context);
                iiv.setLayoutParams(new LinearLayout.LayoutParams(cf.ConvertIntoPixel(150), cf.ConvertIntoPixel(150)));


                TextView tv2 = new TextView(context);
                if (Doc != null) {
                    qf.setFileImage(iiv, Doc.getExtension(), Doc.getLocationLocal(), Doc.getLocationImageLocal(), 2);
                    tv2.setText(TITLE);
                    tv2.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                            LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                            LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                    tv.setPadding(cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12));
                    tv.setPadding(cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12));


                } else {
                    iiv.setImageResource(R.drawable.ic_format_book_placeholder);

                }

                AppCompatButton openButton = new AppCompatButton(context);
                openButton.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                if (FILE_EXT.equals("dir")) {
                    openButton.setText("Open Document");

                } else {
                    openButton.setText("Open using External App");
                }
                openButton.setTextColor(ContextCompat.getColor(context, R.color.myTextTitleColor));
                openButton.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccentColor));


                openButton.setPadding(cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12));
                String file_location_final = FILE_LOCATION;
                openButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (FILE_EXT.equals("dir")) {
                            qf.OpenDocumentInReader(qf.getDocumentbyLocation(FILE_LOCATION, null));
                        } else {
                            qf.OpenInExternalApp(new File(file_location_final));
                        }
                    }
                });
                ll1.addView(tv);
                ll1.addView(iiv);
                ll1.addView(tv2);
                ll1.addView(openButton);
                ll1.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                ll1.setOnTouchListener(new OnSwipeTouchListener(context) {
                    public void onSwipeRight() {
                        PreviousFile();
                    }

                    public void onSwipeLeft() {
                        NextFile();
                    }

                    @Override
                    public void onTap() {
                        ToggleFullscreen();
                    }
                });

                if (FILE_EXT.equals("doc") || FILE_EXT.equals("docx") || FILE_EXT.equals("ppt") || FILE_EXT.equals("pptx") || FILE_EXT.equals("xls") || FILE_EXT.equals("xlsx")) {
                    AppCompatButton convertButton = new AppCompatButton(context);
                    convertButton.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                            LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                            LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                    convertButton.setText("Convert online and save");
                    convertButton.setTextColor(ContextCompat.getColor(context, R.color.myTextTitleColor));
                    convertButton.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccent2Color));
                    convertButton.setPadding(cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12));
                    convertButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (cf.is_network_availble()) {
                                final Dialog progressDialog = cf.getRotatingProgressDialog();
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.show();
                                new Thread(new Runnable() {
                                    public void run() {
                                        ArrayList<String> file_location_list = new ArrayList<>();
                                        file_location_list.add(FILE_LOCATION);
                                        ArrayList<String> file_location_list_tmp = qf.ConvertFilesOnline(file_location_list);
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    progressDialog.dismiss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                if (file_location_list_tmp.size() <= 0) {
                                                    cf.showMessage("Unable to convert file", 2);
                                                } else if (file_location_list_tmp.size() == 1) {
                                                    if (Doc != null) {
                                                        if (DocFile != null) {
                                                            FILE_LOCATION = qf.CopyFileToUserFolder(file_location_list_tmp.get(0), Doc.getId());
                                                            DocFile.setFileLocationLocal(FILE_LOCATION);
                                                            new Thread(new Runnable() {
                                                                public void run() {
                                                                    qf.UpdateDocumentFile(DocFile);
                                                                    qf.CloudFileDocumentFileSync(DocFile);
                                                                }
                                                            }).start();
                                                            FILE_EXT = cf.get_file_ext(FILE_LOCATION);
                                                            SetView(FILE_LOCATION, "", null);
                                                        } else {
                                                            FILE_LOCATION = qf.CopyFileToUserFolder(file_location_list_tmp.get(0), Doc.getId());

                                                            DOCUMENT_LOCATION = FILE_LOCATION;
                                                            FILE_EXT = cf.get_file_ext(FILE_LOCATION);
                                                            Doc.setLocationLocal(FILE_LOCATION);
                                                            Doc.setExtension(FILE_EXT);
                                                            qf.UpdateDocument(Doc);

                                                            SetView(FILE_LOCATION, "", null);
                                                        }
                                                    } else {
                                                        FILE_LOCATION = file_location_list_tmp.get(0);
                                                        FILE_EXT = cf.get_file_ext(FILE_LOCATION);
                                                        SetView(FILE_LOCATION, "", null);
                                                    }
                                                } else {

                                                    if (Doc != null) {
                                                        if (DocFile != null) {
                                                            FILE_LOCATION = qf.CopyFileToUserFolder(file_location_list_tmp.get(0), Doc.getId());
                                                            DocFile.setFileLocationLocal(FILE_LOCATION);
                                                            FILE_EXT = cf.get_file_ext(FILE_LOCATION);
                                                            List<DocumentFile> added_files = new ArrayList<>();
                                                            for (int i = 1; i < file_location_list_tmp.size(); i++) {
                                                                String file_loc = qf.CopyFileToUserFolder(file_location_list_tmp.get(i), Doc.getId());
                                                                DocumentFile df = qf.addDocumentFileQuite(Doc, 1, file_loc, "", cf.getFileTitle(file_loc));
                                                                added_files.add(df);
                                                            }
                                                            SetView(FILE_LOCATION, "", null);
                                                            new Thread(new Runnable() {
                                                                public void run() {
                                                                    qf.UpdateDocumentFile(DocFile);
                                                                    qf.CloudFileDocumentFileSync(DocFile);
                                                                    for (int i = 0; i < added_files.size(); i++) {
                                                                        qf.UpdateDocumentFile(added_files.get(i));
                                                                        qf.CloudFileDocumentFileSync(added_files.get(i));
                                                                    }
                                                                }
                                                            }).start();
                                                        } else {
                                                            FILE_LOCATION = qf.CopyFileToUserFolder(file_location_list_tmp.get(0), Doc.getId());
                                                            FILE_EXT = cf.get_file_ext(FILE_LOCATION);
                                                            List<DocumentFile> added_files = new ArrayList<>();
                                                            for (int i = 0; i < file_location_list_tmp.size(); i++) {
                                                                String file_loc = qf.CopyFileToUserFolder(file_location_list_tmp.get(i), Doc.getId());
                                                                DocumentFile df = qf.addDocumentFileQuite(Doc, 1, file_loc, "", cf.getFileTitle(file_loc));
                                                                added_files.add(df);
                                                            }
                                                            Doc.setLocationLocal(qf.get_download_path() + "userfiles/" + Doc.getId() + "/");
                                                            Doc.setExtension("dir");
                                                            SetView(FILE_LOCATION, "", null);
                                                            new Thread(new Runnable() {
                                                                public void run() {
                                                                    qf.UpdateDocument(Doc);
                                                                    for (int i = 0; i < added_files.size(); i++) {
                                                                        qf.UpdateDocumentFile(added_files.get(i));
                                                                        qf.CloudFileDocumentFileSync(added_files.get(i));
                                                                    }
                                                                }
                                                            }).start();
                                                        }
                                                    } else {
                                                        FILE_LOCATION = file_location_list_tmp.get(0);
                                                        FILE_EXT = cf.get_file_ext(FILE_LOCATION);
                                                        SetView(FILE_LOCATION, "", null);
                                                    }
                                                }
                                            }
                                        });

                                    }
                                }).start();

                            } else {
                                cf.showMessage("You need to be online to convert this file", 2);
                            }
                        }
                    });
                    try {
                        if (Doc != null && Doc.getStoreId() != null && (Doc.getStoreId().equals("") || Doc.getStoreId().equals("0")) && Doc.getStoreFileId() != null && (Doc.getStoreFileId().equals("0") || Doc.getStoreFileId().equals(""))) {
                            ll1.addView(convertButton);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                document_container.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                document_container.addView(ll1);

            }

            if (!FILE_EXT.equals("pdf")) {
                UpdateFragment(false);
            }

            UpdateLeftNavigationTOC();
            ReloadActionButton();
            getActivity().invalidateOptionsMenu();
            GotoLastPage = false;
        }
    }

    // Receives the current page URL reported by page JavaScript
    class GetChangedUrl {
        @JavascriptInterface
        public void onUrlChange(String url) {
            Log.d("WVUrlChangeMain", url);
            changeWVUrl(2, WV, url);
        }
    }

    /**
     * Builds the quiz card from the quiz JSON at file_location and replaces everything in
     * document_container with it.
     */
    private void LoadQuiz(final String file_location) {
        View view = getLayoutInflater().inflate(R.layout.fragment_document_quiz, null);
        LinearLayoutCompat quiz_layout = (LinearLayoutCompat) view.findViewById(R.id.quiz_layout);
        Button quiz_start = (Button) view.findViewById(R.id.quiz_start);
        Button report_list_btn = (Button) view.findViewById(R.id.report_list_btn);
        TextView quiz_name = (TextView) view.findViewById(R.id.quiz_name);
        TextView quiz_description = (TextView) view.findViewById(R.id.quiz_description);
        RecyclerView report_list = (RecyclerView) view.findViewById(R.id.report_list);
        quiz_description.setText("");
        long res_id = 0, res_enable_start_time = 0,
                res_enable_end_time = 0, res_start_time = 0, res_end_time = 0, res_number_of_attempt = 0;
        String res_quiz_name = "", res_domain = "";
        long cur_millis = System.currentTimeMillis();
        String quiz_file = cf.ReadFile(file_location);
        try {
            // Each field is read from a fresh parse of the same text, so one bad field keeps its
            // own and all later fields at their defaults.
            res_id = ((JSONObject) new JSONObject(quiz_file).get("quiz")).getLong("quiz_id");
            res_quiz_name = ((JSONObject) new JSONObject(quiz_file).get("quiz")).getString("quiz_name");
            res_enable_start_time = ((JSONObject) new JSONObject(quiz_file).get("quiz")).getInt("enable_start_time");
            res_enable_end_time = ((JSONObject) new JSONObject(quiz_file).get("quiz")).getInt("enable_end_time");
            res_start_time = cf.DateStringToMillis(((JSONObject) new JSONObject(quiz_file).get("quiz")).getString("start_time"));
            res_end_time = cf.DateStringToMillis(((JSONObject) new JSONObject(quiz_file).get("quiz")).getString("end_time"));
            res_number_of_attempt = ((JSONObject) new JSONObject(quiz_file).get("quiz")).getInt("number_of_attempt");
            res_domain = ((JSONObject) new JSONObject(quiz_file).get("quiz")).getString("domain");
        } catch (Exception e) {
            // fields after the one that failed keep their defaults
        }
        // A quiz is only usable with a non-empty file, a non-zero quiz_id and a non-empty
        // quiz_name; anything else shows the invalid-file card.
        if(!quiz_file.equals("") && res_id != 0 && !res_quiz_name.equals("")){
            List<DocumentQuiz> resumelist = qf.ListDocumentQuizByQuizId(res_id, 0);
            List<DocumentQuiz> reportlist = qf.ListDocumentQuizByQuizId(res_id, 1);
            final long quiz_id_f = res_id;
            final long number_of_attempt = res_number_of_attempt;
            // Used attempts are counted from the list fetched with flag 1, the same list shown as
            // the report.
            final long attempt_count = reportlist.size();
            quiz_name.setText(res_quiz_name);
            report_list.setAdapter(new QuizAttemptAdapter(context, reportlist));
            report_list.setLayoutManager(new LinearLayoutManager(context));
            // Any entry in the flag 0 list turns the button into a resume.
            if(resumelist.size() > 0){
                quiz_start.setText("Resume Attempt");
            }else{
                quiz_start.setText("Start Attempt");
            }
            // The exact string must match, so a trailing slash or another scheme in WEBSITE_URL
            // makes every quiz fail this check.
            if(!context.getResources().getString(R.string.WEBSITE_URL).equals("https://"+res_domain)){
                quiz_start.setText("Invalid");
                quiz_description.setText("The Quiz file Belongs to a different Domain. This will not work");
                quiz_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cf.showMessage("Invalid Domain", 2);
                    }
                });
            }else if((res_enable_start_time > 0 || res_enable_end_time > 0) && cur_millis >= res_start_time && res_enable_end_time > 0 && cur_millis >= res_end_time){
                quiz_start.setText("Invalid");
                quiz_description.setText("This Quiz has Expired. Please contact your administrator");
                quiz_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cf.showMessage("Quiz is Expired", 2);
                    }
                });
            }else if((res_enable_start_time <= 0 && res_enable_end_time <= 0) || (res_start_time - cur_millis < 0)){
                // A number_of_attempt of zero or less means no limit; with a limit of 3, the
                // fourth start is refused once three reports exist.
                if(number_of_attempt > 0 && attempt_count >= number_of_attempt){
                    quiz_start.setText("Invalid");
                    quiz_description.setText("Maximum attempt limit has reached");
                    quiz_start.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cf.showMessage("Maximum attempt limit has reached", 2);
                        }
                    });
                }else{
                    quiz_start.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, QuizActivity.class);
                            intent.putExtra("FILE_LOCATION", file_location);
                            startActivity(intent);
                        }
                    });
                }
            }else{
                try{
                    quiz_description.setText("Quiz will start at " + ((JSONObject) new JSONObject(quiz_file).get("quiz")).getString("start_time"));
                }catch (Exception e){
                    quiz_description.setText("Quiz is not yet started");
                }
                quiz_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            cf.showMessage("Quiz will start at " + ((JSONObject) new JSONObject(quiz_file).get("quiz")).getString("start_time"), 2);
                        }catch (Exception e){
                            cf.showMessage("Quiz is not yet started", 1);
                        }
                    }
                });
            }
            report_list_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The report page gets the user's rememberme code in its query string.
                    cf.WebViewActivity("Report", qf.getWebsiteUrl(true) + "/user/attempt.php?method=list_attempts&quiz_id=" + quiz_id_f + "&rememberme=" + qf.getRemembermeCode());
                }
            });
        }else{
            quiz_start.setText("Invalid Quiz");
            quiz_description.setText("The Quiz File is invalid. Please delete and download again");
            quiz_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cf.showMessage("Invalid Quiz", 2);
                }
            });
        }
        // Swipes move to the neighbouring file and a tap toggles fullscreen, the same gestures as
        // on the model view.
        quiz_layout.setOnTouchListener(new OnSwipeTouchListener(context){
            @Override
            public void onSwipeRight() {
                PreviousFile();
            }

            @Override
            public void onSwipeLeft() {
                NextFile();
            }
            @Override
            public void onTap() {
                ToggleFullscreen();
            }
        });
        document_container.setBackgroundColor(ContextCompat.getColor(context, R.color.myWindowBackground));
        document_container.removeAllViews();
        document_container.addView(view);
    }

    /**
     * Opens m_fn as a 3D model chosen by FILE_EXT and adds its view to document_container. Any
     * failure only prints the stack trace and leaves the container as it was.
     */
    private void Load3dModel(String m_fn){

        try {
            FileInputStream m_fis = new FileInputStream(new File(m_fn));
            Model m_model;
            if (FILE_EXT.equals("stl")) {
                m_model = new StlModel(m_fis);
            } else if (FILE_EXT.equals("obj")) {
                m_model = new ObjModel(m_fis);
            } else if (FILE_EXT.equals("ply")) {
                m_model = new PlyModel(m_fis);
            } else {
                // Extensions other than stl, obj or ply are parsed as STL.
                m_model = new StlModel(m_fis);
            }
            m_model.setTitle(cf.getFileTitle(m_fn));
            ModelSurfaceView m_glSurfaceView = new ModelSurfaceView(context, m_model);
            m_glSurfaceView.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
            m_glSurfaceView.setOnTouchListener(new OnSwipeTouchListener(context){
                @Override
                public void onSwipeRight() {
                    PreviousFile();
                }

                @Override
                public void onSwipeLeft() {
                    NextFile();
                }
                @Override
                public void onTap() {
                    ToggleFullscreen();
                }
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // let the model view handle the touch as well
                    gestureDetector.onTouchEvent(event);
                    // Returning false keeps the touch from being consumed, so the surface view
                    // still rotates and zooms while swipes are detected.
                    return false;
                }

            });
            document_container.addView(m_glSurfaceView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets password for files whose location contains ".encrypt."; other files get null. Any
     * exception, such as a non-numeric id failing Long.parseLong, also leaves it null.
     */
    private void setupDocumentPassword(Document document, String file_location){
        try{
            if(file_location.contains(".encrypt.")){
                OrderItem order_item;
                String store_id_f = "0", store_type_f = "0";
                // The store file id (type 3) wins over the store id (type 2) for the Buy/Rent
                // link. With neither set, the link carries "0,0".
                if(!document.getStoreFileId().equals("") && !document.getStoreFileId().equals("0")){
                    store_type_f = "3";
                    store_id_f = document.getStoreFileId();
                }else if(!document.getStoreId().equals("") && !document.getStoreId().equals("0")){
                    store_type_f = "2";
                    store_id_f = document.getStoreId();
                }
                // The order lookup runs the other way: store id (type 2) first, then store file id
                // (type 3). Directories then retry with the ids of the document found by location.
                if(!document.getStoreId().equals("") && !document.getStoreId().equals("0")){
                    order_item = qf.getOrderItemByStoreId(2, Long.parseLong(document.getStoreId()));
                }else{
                    order_item = null;
                }
                if(order_item == null && !document.getStoreFileId().equals("") && !document.getStoreFileId().equals("0")){
                    order_item = qf.getOrderItemByStoreId(3, Long.parseLong(document.getStoreFileId()));
                }
                if(order_item == null && document.getExtension().equals("dir")){
                    Document d = qf.getDocumentbyLocation(file_location, null);
                    if(d != null){
                        if(!d.getStoreId().equals("") && !d.getStoreId().equals("0")){
                            order_item = qf.getOrderItemByStoreId(2, Long.parseLong(d.getStoreId()));
                        }
                    }
                }
                if(order_item == null && document.getExtension().equals("dir")){
                    Document d = qf.getDocumentbyLocation(file_location, null);
                    if(d != null){
                        if(!d.getStoreFileId().equals("") && !d.getStoreFileId().equals("0")){
                            order_item = qf.getOrderItemByStoreId(3, Long.parseLong(d.getStoreFileId()));
                        }
                    }
                }

                // Only an order in state 3 unlocks the file; a missing order or any other state
                // shows the dialog instead.
                if(order_item == null || order_item.getOrderState() != 3){
                    final String store_id_final = store_id_f;
                    final String store_type_final = store_type_f;
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Order Invalid");
                    alertDialog.setMessage("The order has not synced with your device or the Rental period has expired\nPlease Sync your order or Re-Order the book or ");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Buy/Rent", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("calveno://Product/"+store_type_final+","+store_id_final));
                            startActivity(viewIntent);
                            getActivity().finish();
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Sync My Orders", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new InternetIntentService();
                            // The sync runs in the background, so the activity is closed and the
                            // user reopens the book later.
                            InternetIntentService.startOrderSync(context, true);
                            cf.showMessage("The Order Sync has started try to access the book after 30 to 40 secs later", 2);
                            getActivity().finish();
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }else{
                    if(document != null){
                        // This checks the FILE_LOCATION field, not file_location. The password is
                        // set only when both contain ".encrypt.".
                        if(FILE_LOCATION.contains(".encrypt.")){
                            // The key is the order's purchase key followed directly by SECRET_KEY,
                            // with no separator.
                            password = order_item.getPurchaseEncryptionKey() + context.getResources().getText(R.string.SECRET_KEY);
                        }
                    }
                }
            }else{
                password = null;
            }

        }catch(Exception e){
            password = null;
            cf.LogOutput("OpenEndedBook", e);
        }
    }

    /*
     * IMPORTANT
     * <-----------------------------------------------------PDF READER FUNCTION--------------------------------------------------->
     * */
    private void PDFopen(com.radaee.pdf.Document pdf_content) {
        PV.PDFOpen(pdf_content, new PDFLayoutView.PDFLayoutListener() {
            @Override
            public void OnPDFOpenURI(String uri) {
                PinUrl(uri, "");
            }

            @Override
            public void OnPDFOpenJS(String js) {
                cf.showMessage("WIP:Open JS", 2);
            }

            @Override
            public void OnPDFOpenMovie(String path) {
                cf.showMessage("WIP:Open Movie", 2);
            }

            @Override
            public void OnPDFOpenSound(int[] format, String path) {
                cf.showMessage("WIP:Open Sound", 2);
            }

            @Override
            public void OnPDFOpenAttachment(String path) {
                cf.showMessage("WIP:PDF Attachment", 2);
            }

            @Override
            public void OnPDFOpen3D(String path) {
                cf.showMessage("WIP:Open 3D", 2);
            }

            @Override
            public void OnPDFPageModified(int pageno) {

            }

            @Override
            public void onPDFSearchFinished(boolean found) {

            }

            @Override
            public void onPDFPageRendered(int pageno) {

            }

            @Override
            public void onPDFCacheRendered(int pageno) {

            }

            @Override
            public void OnPDFZoomStart() {
                // While a zoom is in progress, selectEnabled is set so the long-press check in the
                // touch listener cannot start selection during a pinch. OnPDFZoomEnd clears it
                // again.
                selectEnabled = true;
            }

            @Override
            public void OnPDFZoomEnd() {
                selectEnabled = false;
            }

            @Override
            public boolean OnPDFDoubleTapped(PDFLayout pdfLayout, float v, float v1) {
                return false;
            }

            @Override
            public void OnPDFPageChanged(int i) {
                Log.d("PDFPageChange", i + " " + end_warning);
                // Records the page first, because UpdateFragment reads page_number.
                page_number = i;
                EnterFullscreen();
                UpdateFragment(false);
            }

            @Override
            public void OnPDFAnnotTapped(VPage vPage, Page.Annotation annotation) {
                if (annotation != null) {
                    // A positive destination is a page inside this document. Otherwise only http
                    // or https URIs are treated as links, and YouTube ones go to the in-app
                    // player.
                    if (annotation.GetDest() > 0) {
                        PV.PDFGotoPage(annotation.GetDest());
                    } else {
                        if (annotation.GetURI() != null && annotation.GetURI().startsWith("http")) {
                            if (cf.is_youtube_video(annotation.GetURI())) {
                                qf.PlayYouTubeVideo(getActivity(), annotation.GetURI());
                            } else {
                                PinUrl(annotation.GetURI(), "");
                            }
                        } else if (annotation.GetSound() != null) {
                            // GetSoundData fills format, but the array is not read afterwards.
                            int[] format = new int[1];
                            // Each media type is extracted to a file under the download tempfiles
                            // folder and opened externally. A null path means the embedded name
                            // would land outside that folder, so nothing is extracted.
                            String soundPath = tempFilePath(annotation.GetSound());
                            if (soundPath != null) {
                                annotation.GetSoundData(format, soundPath);
                                qf.OpenInExternalApp(new File(soundPath));
                            }
                        } else if (annotation.GetMovie() != null) {
                            String moviePath = tempFilePath(annotation.GetMovie());
                            if (moviePath != null) {
                                annotation.GetMovieData(moviePath);
                                qf.OpenInExternalApp(new File(moviePath));
                            }
                        } else if (annotation.Get3D() != null) {
                            String path3D = tempFilePath(annotation.Get3D());
                            if (path3D != null) {
                                annotation.Get3DData(path3D);
                                qf.OpenInExternalApp(new File(path3D));
                            }
                        } else if (annotation.GetAttachment() != null) {
                            String attachmentPath = tempFilePath(annotation.GetAttachment());
                            if (attachmentPath != null) {
                                annotation.GetAttachmentData(attachmentPath);
                                qf.OpenInExternalApp(new File(attachmentPath));
                            }
                        }
                    }
                }
            }

            @Override
            public void OnPDFBlankTapped() {
                ToggleFullscreen();

            }

            @Override
            public void OnPDFSelectEnd(String sel) {
                if (sel != null) {
                    PDFSelectionContextualMenu(sel);
                }
            }
        });
        PV.PDFSetView(3);
        try {
            // GotoLastPage opens at the final page, index count - 1. Otherwise the saved page is
            // restored when it passes the range check. Any exception skips both jumps.
            if (GotoLastPage) {
                page_number = PV.PDFGetDoc().GetPageCount() - 1;
                PV.PDFGotoPage(page_number);
                Log.d("GoToPage", page_number + " " + GotoLastPage);
            } else if (LastOpened != null && LastOpened.getSourcePageNumber() >= 0 && LastOpened.getSourcePageNumber() <= PV.PDFGetDoc().GetPageCount()) {
                page_number = LastOpened.getSourcePageNumber();
                PV.PDFGotoPage(page_number);
                Log.d("GoToPage", page_number + " " + GotoLastPage);
            }
            // Cleared after one use so a later open does not jump to the end again. It stays set
            // only if an exception is thrown above it.
            GotoLastPage = false;
        } catch (Exception e) {
        }


        PV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int xx = (int) event.getRawX();
                int yy = (int) event.getRawY();
                // Time since the last ACTION_DOWN. It is computed before the switch, so the
                // ACTION_DOWN branch itself does not use it.
                long timedifference = System.currentTimeMillis() - click_detect_time;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        click_detect_time = System.currentTimeMillis();
                        intialx = xx;
                        intialy = yy;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Long press: more than 1500 ms after the down event, and less than 50 px
                        // of movement on both axes. The same test runs on ACTION_MOVE so selection
                        // can start while the finger is still held.
                        if (!selectEnabled && timedifference > 1500 && Math.abs(xx - (intialx)) < 50 && Math.abs(yy - (intialy)) < 50) {
                            PDFEnableSelectText();
                        } else if (xx - intialx > cf.ConvertIntoPixel(100) && timedifference < 300) {
                            if (PV.PDFGetCurrPage() == 0) {
                                if (end_warning) {
                                    end_warning = false;
                                    PreviousFile();
                                } else {
                                    end_warning = true;
                                }

                            } else {
                                end_warning = false;
                            }

                        } else if (intialx - xx > cf.ConvertIntoPixel(100) && timedifference < 300) {
                            if (PV.PDFGetCurrPage() == PV.PDFGetDoc().GetPageCount() - 1) {
                                NextFile();
                            }
                            end_warning = false;
                        } else {
                            end_warning = false;
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!selectEnabled && timedifference > 1500 && Math.abs(xx - (intialx)) < 50 && Math.abs(yy - (intialy)) < 50) {
                            PDFEnableSelectText();
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets PDFLayoutView still receive the event for its own scrolling
                // and zooming.
                return false;
            }
        });
        PV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        document_container.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
        ImageView findprev = search_word_view.findViewById(R.id.search_prev);
        ImageView findnext = search_word_view.findViewById(R.id.search_next);
        ImageView findclose = search_word_view.findViewById(R.id.search_close);
        findnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFindNextPDF();
            }
        });
        findprev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFindPrevPDF();
            }
        });
        findclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_word_view.setVisibility(View.GONE);
                word_search = "";
                PV.PDFRemoveAnnot();
                PV.PDFGotoPage(PV.PDFGetCurrPage());
            }
        });
        document_container.addView(PV);
    }

    /**
     * Returns a path under the tempfiles folder, or null if the canonical target leaves that
     * folder (for example a name with "..") or cannot be resolved.
     */
    private String tempFilePath(String name) {
        File base = new File(qf.get_download_path() + "/tempfiles");
        File target = new File(base, name);
        try {
            // The trailing separator stops a sibling such as "tempfilesX" from passing the prefix
            // test.
            String basePath = base.getCanonicalPath() + File.separator;
            if (target.getCanonicalPath().startsWith(basePath)) {
                return target.getPath();
            }
        } catch (IOException e) {
        }
        return null;
    }

    /*
     * IMPORTANT
     * <-----------------------------------------------------EPUB READER FUNCTION--------------------------------------------------->
     * */
    private void EPUBopen(String EPUB_FILE_LOCATION) {
        // temp starts as the original location and becomes the decrypted copy's path once the temp
        // file is created.
        String temp = EPUB_FILE_LOCATION;
        // The same EpubReaderView is reused across opens of this fragment.
        if (epubReaderView == null) {
            epubReaderView = new EpubReaderView(context);
        }
        try {
            if (password != null && !password.equals("")) {
                // The decrypted copy is cached in FILE_LOCATION_DECRYPT, so later opens reuse it
                // instead of decrypting again. The cache is only set after decrypt_file returns.
                if (!FILE_LOCATION_DECRYPT.equals("")) {
                    EPUB_FILE_LOCATION = FILE_LOCATION_DECRYPT;
                } else {
                    temp = File.createTempFile("decrypt_", ".epub").getAbsolutePath();
                    cf.decrypt_file(EPUB_FILE_LOCATION, temp, password);
                    FILE_LOCATION_DECRYPT = temp;
                    EPUB_FILE_LOCATION = FILE_LOCATION_DECRYPT;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            EPUB_FILE_LOCATION = temp;
        }
        epubReaderView.OpenEpubFile(EPUB_FILE_LOCATION);
        epubReaderView.setEpubReaderListener(new EpubReaderView.EpubReaderListener() {
            @Override
            public void OnChapterChangeListener(int chapterNumber) {
                EPUBhighlight();
            }

            @Override
            public void OnPageChangeListener(int chapterNumber, int chapterSize, float progressStart, float progressEnd) {
                EnterFullscreen();
                // Page numbers are 1-based and measured in steps of the view height minus 50. With
                // a 1050 px view, the step is 1000: scrollY 0 gives page 1, 1500 gives page 2, and
                // 2000 gives page 3.
                int height = epubReaderView.getHeight() - 50;
                page_number = (epubReaderView.getScrollY() + height) / height;
                DocumentReaderFragment.this.progressStart = progressStart;
                DocumentReaderFragment.this.progressEnd = progressEnd;
                // Progress is taken as the start of the visible range.
                progress = DocumentReaderFragment.this.progressStart;
                toc_id = chapterNumber;
                UpdateFragment(false);
            }


            @Override
            public void OnTextSelectionModeChangeListner(Boolean selectionModeEnabled) {
                if (selectionModeEnabled) {
                    // Selection mode always leaves fullscreen first, then shows the action menu.
                    if (fullscreen)
                        ToggleFullscreen();
                    selectEnabled = true;
                    EPUBSelectionContextualMenu();
                } else {
                    selectEnabled = false;
                    DisableTextSelection();
                }
            }

            @Override
            public void OnLinkClicked(String Url) {
                PinUrl(Url, "");
            }

            @Override
            public void OnBookStartReached() {
                PreviousFile();
            }

            @Override
            public void OnBookEndReached() {
                NextFile();
            }

            @Override
            public void OnSingleTap() {
                ToggleFullscreen();
            }


        });


    }

    /*
     * Important
     * <-----------------------------------------------Text Select Function--------------------------------------------->
     * */

    private void PDFEnableSelectText() {
        // The guard keeps repeated ACTION_MOVE events from re-arming selection once the long press
        // has fired.
        if (!selectEnabled) {
            EnterFullscreen();
            select_text_layout.setVisibility(View.GONE);
            cf.showMessage("Select Text Enabled", 3);
            PV.PDFSetSelect();
            Log.d("PVSelect", "started");
            selectEnabled = true;
        }
    }

    private void PDFSelectionContextualMenu(final String sel) {
        select_text_layout.setVisibility(View.GONE);
        EnterFullscreen();
        View itemView = getLayoutInflater().inflate(R.layout.contextual_selection_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.ContextDialog)
                .setView(itemView).create();
        //LAYOUT CHANGE FOR DIALOG
        Window dialog_window = dialog.getWindow();
        WindowManager.LayoutParams params = dialog_window.getAttributes();
        params.gravity = Gravity.TOP;
        // The touch height is measured as a fraction of the screen. Below the top 10% the menu is
        // placed 72 dp above the touch, otherwise 36 dp below it. For example, on a 2000 px screen
        // a touch at y=150 gives 0.075, so the menu goes below.
        float percent = intialy / (float)cf.get_screen_height();
        if(percent > .1){
            params.y = (intialy) - cf.ConvertIntoPixel(72);
        }else{
            params.y = (intialy) + cf.ConvertIntoPixel(36);
        }
        dialog_window.setAttributes(params);
        dialog.show();
        ImageView st_c = itemView.findViewById(R.id.action_st_copy);
        ImageView st_s = itemView.findViewById(R.id.action_st_share);
        ImageView st_h = itemView.findViewById(R.id.action_st_highlight);
        ImageView st_r = itemView.findViewById(R.id.action_st_read_aloud);
        ImageView st_recommendation = itemView.findViewById(R.id.action_st_recommendation);
        ImageView st_g = itemView.findViewById(R.id.action_st_google);
        ImageView st_tr = itemView.findViewById(R.id.action_st_translate);
        ImageView st_cancel = itemView.findViewById(R.id.action_st_close);
        ImageView Qgenie = itemView.findViewById(R.id.q_genie);

        //disable recommendation, search, translate and share for organisation type 3
        if (org_type_value == 3) {
            st_recommendation.setEnabled(false);
            // ImageView.setAlpha(int) takes 0 to 255, so 130 is about half opacity and 100 is
            // slightly dimmer.
            st_recommendation.setAlpha(100);
            st_g.setEnabled(false);
            st_g.setAlpha(130);
            st_tr.setEnabled(false);
            st_tr.setAlpha(130);
            st_s.setEnabled(false);
            st_s.setAlpha(130);
        }
        //disable ai functionality when the "ai_tool" offering is missing
        if (!qf.hasOffering("ai_tool")) {
            Qgenie.setEnabled(false);
            Qgenie.setAlpha(130);
        }

        st_s.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_share, R.color.ReaderIconColor));
        final AnimationDrawable animated_continue = new AnimationDrawable();
        animated_continue.addFrame(cf.DrawableTintedIcon(R.drawable.ic_select_text, tf.GetBottomBarIconColorReader()), 300);
        animated_continue.addFrame(cf.DrawableTintedIcon(R.drawable.ic_select_text_solid, R.color.myAccentColor), 300);
        animated_continue.setOneShot(false);
        st_cancel.setImageDrawable(animated_continue);
        animated_continue.start();
        //Copy
        st_c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "Text Copied", Toast.LENGTH_SHORT).show();
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Calveno", sel);
                clipboard.setPrimaryClip(clip);
                DisableTextSelection();
                dialog.dismiss();
            }
        });
        //Translate
        st_tr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cf.Translate(sel);
                DisableTextSelection();
                dialog.dismiss();
            }
        });
        //Share
        st_s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cf.shareText(TITLE, sel + "\n\nShared using Calveno");
                DisableTextSelection();
                dialog.dismiss();
            }
        });
        //Read Aloud
        st_r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any earlier speech is stopped and its engine released before the new selection
                // is read.
                if (tts != null) {
                    tts.stop();
                    tts.shutdown();
                }
                ReadAloudText(sel);
                cf.showMessage("Preparing Text for Reading Aloud", 2);
                DisableTextSelection();
                dialog.dismiss();
            }
        });
        st_recommendation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only selections shorter than 100 characters (99 or fewer) are sent. Selection is
                // disabled and the dialog closed either way.
                if (sel.length() < 100) {
                    GetRecommendationDialog(sel);
                } else {
                    cf.showMessage("You can query max of 100 char", 2);
                }
                DisableTextSelection();
                dialog.dismiss();
            }
        });

        //Google Search
        st_g.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only selections shorter than 200 characters are passed on.
                if (sel.length() < 200) {
                    PinUrl(sel, "");
                } else {
                    cf.showMessage("You can query max of 200 char", 2);
                }
                DisableTextSelection();
                dialog.dismiss();
            }
        });

        //Cancel
        st_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cf.showMessage("Text Selection Disabled", 3);
                DisableTextSelection();
                dialog.dismiss();
            }
        });

        Qgenie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepted lengths are 2 to 49 characters. A single character or an empty
                // selection is rejected.
                if (sel.length() < 50) {
                    if (sel.length() <= 1) {
                        cf.showMessage("please select a valid text", 2);
                    } else {
                        GetQGenieWebView(sel);
                    }

                } else {
                    cf.showMessage("You can query max of 50 char", 2);
                }
                DisableTextSelection();
                dialog.dismiss();

            }
        });

        st_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Page page;
                try {

                    // The new markup annotation is expected to be the page's last one, which is
                    // why GetAnnot uses GetAnnotCount() - 1 below.
                    Log.d("Highlight", PV.PDFSetSelMarkup(0) + "");
                    page = PV.PDFGetDoc().GetPage(get_page());

                    // ObjsStart must run before ObjsGetCharIndex, which reads the page's text
                    // objects.
                    page.ObjsStart();
                    Log.d("Highlight",page.GetAnnotCount()+"");
                    Page.Annotation annot = page.GetAnnot(page.GetAnnotCount()-1);

                    PDFLayout.PDFPos pos = PV.GetSelectedStartAnnotPos();
                    VPage vpage = PV.GetSelectedEndAnnotPos();
                    float pdfx0 = pos.x;
                    float pdfy0 = pos.y;
                    float pdfx1 = vpage.ToPDFX(PV.m_hold_x, PV.m_hold_docx);
                    float pdfy1 = vpage.ToPDFY(PV.m_hold_y, PV.m_hold_docx);
                    float pnt[]={pdfx0,pdfy0};
                    // The character range starts at the selection's start point and spans
                    // sel.length() characters. For example, a start of 120 with a 15-character
                    // selection stores 120 to 135.
                    int from = page.ObjsGetCharIndex(pnt);
                    int to =0;
                    to=from+sel.length();
                    Log.d("Highlight",from+"\t"+to);
                    // Replacing each newline with a single space keeps the text's length, so the
                    // stored range still matches the saved text.
                    DocumentAddon HighlightedText = qf.addDocumentAddonQuite(3, sel.replaceAll("\n", " "), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(),
                            getProgress(0), from, to, from, sel.length(), null, null,
                            0, 0, 0.0f);
                    qf.UpdateDocumentAddon(HighlightedText);
                    annot.SetFillColor(ContextCompat.getColor(context,R.color.highlight));
                    annot.SetLocked(true);
                    annot.SetReadOnly(true);

                    page.AddAnnotMarkup(from, (from+sel.length()), 3);
                    page.Close();
                    UpdateFragment(true);
                    DisableTextSelection();
                    dialog.dismiss();

                } catch (Exception e) {
                }
            }
        });
    }

    private void GetQGenieWebView(final String text) {
        final ProgressDialog dialog=ProgressDialog.show(context,"","Please wait...",true);

        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The query text is URL-encoded as UTF-8, and the remember-me code is sent as
                    // both auth and rememberme.
                    String fetching_url = context.getResources().getString(R.string.CALVENO_AI_URL)+ "?method=finaloutputgemini&input="+URLEncoder.encode(text, "UTF-8")+"&auth=" + qf.getRemembermeCode()+"&rememberme=" + qf.getRemembermeCode();
                    URL url = new URL(fetching_url);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    StringBuilder response = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    final String htmlContent = response.toString();
                    dialog.dismiss();

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            AlertDialog.Builder mBuilder=new AlertDialog.Builder(getActivity(), R.style.FloatingDialog);

                            LayoutInflater layoutInflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View dialogView=layoutInflater.inflate(R.layout.dialog_qgenie,null,false);

                            final  WebView dialogWV=(WebView) dialogView.findViewById(R.id.dialog_webview);
                            dialogWV.getSettings().setJavaScriptEnabled(true);
                            // With a null base URL, relative links in the response resolve against
                            // about:blank.
                            dialogWV.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);

                            mBuilder.setView(dialogView);
                            // This dialog shadows the progress dialog of the enclosing method.
                            final AlertDialog dialog=mBuilder.create();



                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // The WebView is destroyed on dismiss so it does not outlive
                                    // the dialog.
                                    dialogWV.destroy();
                                }
                            });

                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            dialog.show();

                            dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });


                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    private void DisableTextSelection() {

        // Leaves selection mode for the PDF or EPUB view only while selection is on.
        if(selectEnabled && FILE_EXT.equals("pdf") && PV!=null){
            PV.PDFSetSelect();
            selectEnabled = false;
            UpdateBottomBar();
            Log.d("PVSelect","ended");
        }
        else if(selectEnabled && FILE_EXT.equals("epub")){
            if(epubReaderView!=null){
                epubReaderView.ExitSelectionMode();
                UpdateBottomBar();
            }

        }
        // The selection bar is hidden in every case, even when no selection was active.
        select_text_layout.setVisibility(View.GONE);

    }

    public void GetRecommendationDialog(final String text){
        // The dialog is shown at once with an empty list; the adapter is set when the background
        // fetch posts back.
        Dialog recommendationDialog =new Dialog(getActivity(), R.style.FloatingDialog);
        final LinearLayout layout=(LinearLayout)((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.card_listview,null);
        ListView listview = (ListView) layout.findViewById(R.id.card_listview);

        Thread thread =new Thread(new Runnable() {
            @Override
            public void run() {
                final List<NavigationItemOnline> recommendations = qf.getRecommendation(text,0);
                Handler handler = new Handler(Looper.getMainLooper());

                handler.post(new Runnable() {
                    public void run() {
                        listview.setAdapter(new RecommendationAdapter(context, recommendations));
                        AdapterView.OnItemClickListener myListener = new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int p, long arg3) {

                                // http and https sources are pinned as links. Anything else must
                                // be a numeric store book id, since Long.parseLong throws on other
                                // text.
                                if(recommendations.get(p).getSource_url().startsWith("http://") ||recommendations.get(p).getSource_url().startsWith("https://")){

                                    String link =recommendations.get(p).getSource_url();
                                    String box_title = recommendations.get(p).getTitle();
                                    PinUrl(link,box_title);

                                }else {
                                    Intent intent = new Intent(context, StoreBookDetailActivity.class);
                                    intent.putExtra("store_book_id",Long.parseLong(recommendations.get(p).getSource_url()));
                                    intent.putExtra("query", "0");
                                    context.startActivity(intent);
                                }

                            }
                        };
                        listview.setOnItemClickListener(myListener);

                    }
                });
            }

        });

        thread.start();

        recommendationDialog.setTitle("Recommendation");
        recommendationDialog.setContentView(layout);
        recommendationDialog.show();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d("onCreateOptionsMenu",DOCUMENT_EXT+" "+FILE_EXT);

        inflater.inflate(R.menu.menu_reader_dir, menu);
        menu.findItem(R.id.action_search).setIcon(cf.DrawableTintedIcon(R.drawable.ic_search, R.color.white));
        menu.findItem(R.id.action_pin).setIcon(cf.DrawableTintedIcon(R.drawable.ic_helpers_solid, R.color.white));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.action_pin) {
            DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
            drawer.openDrawer(Gravity.END);


        } else if (id == R.id.action_search) {

            final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final AlertDialog.Builder mBuilder=new AlertDialog.Builder(context, R.style.FloatingDialog);
            final View dialogView=layoutInflater.inflate(R.layout.dialog_search_word,null);
            mBuilder.setView(dialogView);

            final EditText search_text = (EditText) dialogView.findViewById(R.id.search_text);
            final Button search_qref = (Button) dialogView.findViewById(R.id.search_qref);
            final Button search_in_document = (Button) dialogView.findViewById(R.id.search_in_document);

            final Dialog dialog=mBuilder.create();

            // Searching inside the document uses the PDF view, so that button is hidden for other
            // types.
            if (!FILE_EXT.equals("pdf")) search_in_document.setVisibility(View.GONE);

            //search_qref
            search_qref.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    GetRecommendationDialog(search_text.getText().toString());


                    dialog.dismiss();
                }
            });


            //search in document
            search_in_document.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    word_search = search_text.getText().toString();
                    PV.PDFFindStart(word_search, false, true);
                    search_word_view.setVisibility(View.VISIBLE);
                    onFindNextPDF();
                    dialog.dismiss();
                }
            });



            // The dialog is placed at the top, offset by 50 converted through ConvertIntoPixel.
            // The attributes are changed before show.
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();

            layoutParams.gravity = Gravity.TOP;


            layoutParams.y = cf.ConvertIntoPixel(50);

            dialog.show();


        }


        // Returns false even for handled items, so the menu event still reaches other handlers.
        return false;
    }

    private void onFindPrevPDF() {
        // word is taken from word_search, so any non-null value goes straight to PDFFind(-1). The
        // search must already have been started with PDFFindStart, as the search dialog does.
        String word = word_search;
        if (word == null) {
        } else if (word_search == null || word.compareTo(word_search) != 0) {
            if (word.length() > 0) {
                PV.PDFFindStart(word, false, false);
                PV.PDFFind(1);
                word_search = word;
            }
        } else
            PV.PDFFind(-1);

    }

    public void onFindNextPDF() {
        // Same rule as onFindPrevPDF, stepping forward with PDFFind(1).
        String word = word_search;
        if (word == null) {
        } else if (word_search == null || word.compareTo(word_search) != 0) {
            if (word.length() > 0) {
                PV.PDFFindStart(word, false, false);
                PV.PDFFind(1);
                word_search = word;
            }
        } else
            PV.PDFFind(1);
    }

    private void ReadAloudText(String text) {
        try {
            // Set before the engine starts so that onDone sees read-aloud as active. Any exception
            // from here on is swallowed.
            tts_mode = true;
            Log.d("ReadAloud", text);
                    tts21g(text);
        } catch (Exception e) {
        }
    }

    private void tts20l(final  String text){

        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

                // Unlike tts21g, this version ignores both the init status and the setLanguage
                // result.
                tts.setLanguage(Locale.ENGLISH);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID");

                Log.d("TTS_LENGTH",""+text.length());

                int maxSize=3900;
                if(text.length()>=maxSize) {
                    // Long text is queued in chunks that end at a space

                    int maxStringLength=text.length();
                    String allString=text;
                    ArrayList<String> shows=new ArrayList<String>();
                    int showCounter=maxStringLength/maxSize;
                    int showModCounter=maxStringLength%maxSize;
                    if(showModCounter!=0) showCounter++;
                    int splitStringStarterIndex=0;
                    int splitStringEnderIndex=allString.indexOf(" ",maxSize);
                    if(splitStringEnderIndex==-1) splitStringEnderIndex=maxStringLength;



                    for(int i=1;i<=showCounter;i++){
                        shows.add(allString.substring(splitStringStarterIndex,splitStringEnderIndex));
                        splitStringStarterIndex=splitStringEnderIndex;
                        splitStringEnderIndex+=maxSize;
                        if(splitStringEnderIndex<maxStringLength) splitStringEnderIndex=allString.indexOf(" ",splitStringEnderIndex);
                        else splitStringEnderIndex=maxStringLength;
                        if(splitStringEnderIndex==-1) splitStringEnderIndex=maxStringLength;
                    }



                    for(int x=0;x<shows.size();x++){
                        // Uses the HashMap overload of speak, so every chunk carries the utterance
                        // id "UniqueID".
                        tts.speak(shows.get(x), TextToSpeech.QUEUE_ADD, map);
                    }

                } else {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
                }
                    endtts();
            }
        });

    }



    private void tts21g(final String text) {


        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Nothing is spoken when the engine fails to start or English is unavailable; only
                // a log line is written.
                if (status == TextToSpeech.SUCCESS) {
                    int result = tts.setLanguage(Locale.ENGLISH);
                    if (result == TextToSpeech.LANG_MISSING_DATA ||
                            result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TTS", "This Language is not supported");
                    } else {
                        int maxSize=3900;
                        Log.d("TTS_LENGTH",""+text.length());
                        tts.setLanguage(Locale.ENGLISH);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID");


                        // Texts of 3900 characters or more are split into chunks; shorter ones go
                        // in a single speak call.
                        if(text.length()>=maxSize) {
                            // Long text is queued in chunks that end at a space

                            int maxStringLength=text.length();
                            String allString=text;
                            ArrayList<String> shows=new ArrayList<String>();
                            int showCounter=maxStringLength/maxSize;
                            int showModCounter=maxStringLength%maxSize;
                            if(showModCounter!=0) showCounter++;
                            int splitStringStarterIndex=0;
                            // If there is no space after index 3900, indexOf returns -1 and the
                            // whole text becomes one chunk.
                            int splitStringEnderIndex=allString.indexOf(" ",maxSize);
                            if(splitStringEnderIndex==-1) splitStringEnderIndex=maxStringLength;



                            // Worked example for a 9000-character text: showCounter is 9000/3900 =
                            // 2, plus 1 for the remainder, so 3. Chunk 1 runs from 0 to the first
                            // space at or after 3900 (say 3905). Chunk 2 runs from 3905 to the
                            // first space at or after 7805 (say 7810). Chunk 3 runs from 7810 to
                            // 9000, because 11710 is past the end. Once the end reaches the text
                            // length, any further iteration adds an empty string.
                            for(int i=1;i<=showCounter;i++){
                                shows.add(allString.substring(splitStringStarterIndex,splitStringEnderIndex));
                                splitStringStarterIndex=splitStringEnderIndex;
                                splitStringEnderIndex+=maxSize;
                                if(splitStringEnderIndex<maxStringLength) splitStringEnderIndex=allString.indexOf(" ",splitStringEnderIndex);
                                else splitStringEnderIndex=maxStringLength;
                                if(splitStringEnderIndex==-1) splitStringEnderIndex=maxStringLength;
                            }



                            for(int x=0;x<shows.size();x++){
                                // this is the OnInitListener instance, so every chunk gets the
                                // same utterance id.
                                final String myUtteranceID = "" + this.hashCode();
                                // QUEUE_ADD keeps the chunks playing in list order after whatever
                                // is already queued.
                                tts.speak(shows.get(x), TextToSpeech.QUEUE_ADD, null,myUtteranceID);
                            }

                            // The progress listener is attached only after all chunks are queued.
                            endtts();


                        } else {
                            final String myUtteranceID = "" + this.hashCode();
                            // QUEUE_FLUSH drops anything still queued on this engine before
                            // speaking.
                            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null,myUtteranceID);
                            endtts();
                        }


                    }
                } else {
                    Log.e("TTS", "Initilization Failed!");
                }

            }
        });

    }

    private void endtts(){
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String s) {

            }

            @Override
            public void onDone(String s) {
                Log.d("TTSEnd",tts_mode+"");
                if(tts_mode) ReadAloud();
            }

            @Override
            public void onError(String s) {

            }
        });

        UpdateBottomBar();
    }


    /**
     * Toggles read-aloud. When tts_mode is false, it extracts the current document's text and
     * starts speaking; otherwise it stops the engine. tts_mode is a boxed Boolean and must be
     * non-null here, since unboxing null throws.
     */
    final void ReadAloud() {
        if (!tts_mode) {
            cf.showMessage("Preparing Text for Reading Aloud", 3);
            String ext = cf.get_file_ext(FILE_LOCATION);

            if (ext.equals("pdf")) {
                int pg = get_page();
                // Reads only the current page. ObjsStart must run before the char count and string
                // are read, and the page is closed afterwards.
                Page page = PV.PDFGetDoc().GetPage(pg);
                page.ObjsStart();
                int count = page.ObjsGetCharCount();
                String content = page.ObjsGetString(0, count);
                page.Close();
                ReadAloudText(content);
            } else if (ext.equals("epub")) {
                String content = "";
                try {
                    // A failure while extracting the chapter leaves content empty, and that empty
                    // string is still passed on to be spoken.
                    content = Jsoup.parse(epubReaderView.GetChapterContent()).text();

                } catch (Exception e) {
                }
                ReadAloudText(content);
            } else if (ext.equals("http") || ext.equals("https")) {
                // The page is fetched off the main thread; speaking starts from a post back to the
                // main looper.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, String> reqData = new HashMap();
                        String pageContentString =
                                cf.GetRequest(FILE_LOCATION, reqData, false);
                        final String finalurl = Jsoup.parse(pageContentString).text();
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                ReadAloudText(finalurl);
                                UpdateBottomBar();
                            }
                        });
                    }
                }).start();

            } else if (ext.equals("qdoc")) {
                String content = summernote.getText();
                content = Jsoup.parse(content).text();
                Log.d("Read Aloud On", toc_id + " " + content);
                ReadAloudText(content);
                UpdateBottomBar();
            } else if(ext.equals("html")) {
                try {
                    InputStream inputStream = new FileInputStream(FILE_LOCATION);
                    ReadAloudText(Jsoup.parse(readTxt(inputStream)).text());
                    UpdateBottomBar();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            else {
                Toast.makeText(context, "This Document is not Readable", Toast.LENGTH_SHORT).show();
            }
        } else {
            tts_mode = false;
            Log.d("Read Aloud Off", "");
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        }
        // UpdateBottomBar is posted to the UI thread because ReadAloud can be reached from the TTS
        // onDone callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpdateBottomBar();
            }
        });
    }


    private void shareOpenedFile() {
        // QdocSave runs before the file's existence is checked and before the file is attached.
        QdocSave();


        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // Only existing local files and http/https locations are shared; for anything else nothing
        // happens.
        if (new File(FILE_LOCATION).exists() || FILE_EXT.equals("http") || FILE_EXT.equals("https")) {
            // Documents whose store id and store file id are both "0" or empty share the file or
            // URL itself. Store documents share a store link instead.
            if ((Doc != null && (Doc.getStoreId().equals("0") || Doc.getStoreId().equals("")) && (Doc.getStoreFileId().equals("0") || Doc.getStoreFileId().equals(""))) || Doc == null) {

                if ((!FILE_EXT.equals("http") && !FILE_EXT.equals("https"))) {
                    if (!TITLE.equals("")) {

                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, TITLE);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, TITLE + " is shared using Pagewise");
                    } else {
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Pagewise File");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "This file is shared using Pagewise");
                    }

                    if (FILE_EXT.equals("dir")) {
                        String ext = CommonFunctions.getMimeType(FILE_LOCATION);
                        if (ext == null) {
                            shareIntent.setType("*/*");
                        } else {
                            shareIntent.setType(ext);
                        }

                        // The authority must match a FileProvider declared in the app manifest, or
                        // getUriForFile throws.
                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(context,
                                        "com.calveno.app.fileprovider", new File(FILE_LOCATION)));

                    } else {
                        String ext = CommonFunctions.getMimeType(FILE_LOCATION);
                        if (ext == null) {
                            shareIntent.setType("*/*");
                        } else {
                            shareIntent.setType(ext);
                        }

                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(context,
                                        "com.calveno.app.fileprovider", new File(FILE_LOCATION)));
                    }
                } else {

                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, TITLE);
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, FILE_LOCATION + "\n\nThis url is shared using Pagewise");
                }
            } else {
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, TITLE);
                // The store id takes precedence over the store file id.
                if (Doc != null && !Doc.getStoreId().equals("") && !Doc.getStoreId().equals("0")) {
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://pagewise.example/store/redirect.php?product_type=2&product_id=" + Doc.getStoreId() + " \n\nThis url is shared using Pagewise");
                } else if (Doc != null && !Doc.getStoreFileId().equals("")) {
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://pagewise.example/store/redirect.php?product_type=3&product_id=" + Doc.getStoreFileId() + " \n\nThis url is shared using Pagewise");

                }

            }

            startActivity(Intent.createChooser(shareIntent, "Share File"));


        }
    }


    private int get_page() {

        try {
            // Only PDF and EPUB track a page; other types report page 0.
            if (FILE_EXT.equals("pdf") || FILE_EXT.equals("epub")) {


                return page_number;
            } else return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    private void NoSectionIsLoaded() {
        document_container.removeAllViews();

        Button start = new Button(context);
        start.setText("Open Table of Content");
        start.setTextColor(ContextCompat.getColor(context, R.color.myTextTitleColor));
        start.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        start.setPadding(cf.ConvertIntoPixel(16), 0, cf.ConvertIntoPixel(16), 0);
        start.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccentColor));

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_dir_toc();
            }
        });
        document_container.setGravity(Gravity.CENTER);
        document_container.addView(start);


        // Cleared before the navigation, bottom bar and action button refresh, so they show that
        // no file is open.
        FILE_LOCATION = "";
        FILE_EXT = "";
        UpdateLeftNavigationTOC();
        UpdateBottomBar();
        ReloadActionButton();
        actionButton.hide();
    }


        private void show_dir_toc(){
        OpenLeftNavigationBar();
        ((TabHost) getActivity().findViewById(R.id.tab_host_left)).setCurrentTab(1);
    }



    /**
     * Renumbers the chapters of a "dir" document's files. Positions index the list returned by
     * ListDocumentFilesByDocument, and an oldPos outside that list throws
     * IndexOutOfBoundsException.
     */
    private void move(int oldPos, int newPos) {
        DocumentFile localDocfile;
        if(Doc!=null && Doc.getExtension().equals("dir")){
            List<DocumentFile> files = qf.ListDocumentFilesByDocument(Doc);
            DocumentFile movedItem = files.get(oldPos);
            movedItem.setChapterNumber(newPos);
            Log.d("ReorderFiles",movedItem.getTitle()+" "+newPos);
            movedItem.save();

            // Renumber the other files, skipping the slot taken by the moved one
            int y = 0;
            for(int x=0;x<files.size();x++){
                if(y==newPos){y++;}

                if(x!=oldPos){
                    localDocfile=files.get(x);
                    localDocfile.setChapterNumber(y);
                    localDocfile.save();
                    y++;
                }
            }
        }


    }

    /**
     * Lists the outline entries reachable through GetNext from the first one. Each title maps to
     * its destination page by the same index. An empty outline only shows a message.
     */
    private void show_pdf_toc(){
        if (PV.PDFGetDoc() != null) {
            com.radaee.pdf.Document.Outline top = PV.PDFGetDoc().GetOutlines();
            final ArrayList<String> ChapterListString = new ArrayList<>();
            final ArrayList<Integer> ChapterListPage = new ArrayList<>();

            while (top != null) {
                String title = top.GetTitle();
                top.GetChild();
                ChapterListString.add(title);
                ChapterListPage.add(top.GetDest());
                top = top.GetNext();
            }

            if (ChapterListString.size() > 0) {
                String allChapters[] = ChapterListString.toArray(new String[ChapterListString.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.FloatingDialog);
                builder.setTitle("Select the Chapter");
                builder.setItems(allChapters, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog can be answered after the document is closed, so the document
                        // is checked again before jumping.
                        if (PV.PDFGetDoc() != null) {
                            PV.PDFGotoPage(ChapterListPage.get(which));
                        }
                    }
                });
                builder.create().show();
            }
            else {
                cf.showMessage("No Chapters in the file",2);
            }
        }

    }

    /**
     * For a "dir" document, this looks up the document registered at the open file's local or
     * remote location. It falls back to Doc when no file is open or no match exists. For other
     * types, it always returns Doc.
     */
    public Document getSourceDocumentForOpenedFile(){

        if(DOCUMENT_EXT.equals("dir")){

            if(DocFile!= null){

                Document qdoc = qf.getDocumentbyLocation(DocFile.getFileLocationLocal(), DocFile.getFileLocationRemote());

                if(qdoc!=null){
                    return qdoc;
                }else{
                    return Doc;
                }

            }
            else{
                return Doc;
            }

        }else{
            return Doc;
        }
    }

    /**
     * For epub, progress is interpolated inside the current chapter span. For example, progress
     * 0.2, start 0.2, end 0.3 and percentage 0.5 give 0.25. For every other type, percentage is
     * ignored.
     */
    public float getProgress(float percentage) {

        if (FILE_EXT.equals("epub")) {
            return (progress + (progressEnd - progressStart) * percentage);
        } else {
            return progress;
        }
    }

    /**
     * Shows the selection toolbar in fullscreen and binds every button. Calling this again
     * replaces the earlier listeners rather than adding to them.
     */
    public  void EPUBSelectionContextualMenu(){
        EnterFullscreen();
        select_text_layout.setVisibility(View.VISIBLE);
        ImageView st_copy = (ImageView)select_text_layout.findViewById(R.id.action_st_copy);
        ImageView st_share = (ImageView)select_text_layout.findViewById(R.id.action_st_share);
        ImageView st_highlight = (ImageView)select_text_layout.findViewById(R.id.action_st_highlight);
        ImageView st_read_aloud = (ImageView)select_text_layout.findViewById(R.id.action_st_read_aloud);
        ImageView st_recommendation = (ImageView)select_text_layout.findViewById(R.id.action_st_recommendation);
        ImageView st_translate = (ImageView)select_text_layout.findViewById(R.id.action_st_translate);
        ImageView st_google = (ImageView)select_text_layout.findViewById(R.id.action_st_google);
        ImageView st_close = (ImageView)select_text_layout.findViewById(R.id.action_st_close);

        st_share.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_share,R.color.ReaderIconColor));
        // The close icon alternates between two tinted frames every 300 ms without stopping,
        // marking that selection mode is active.
        final AnimationDrawable animation = new AnimationDrawable();
        animation.addFrame(cf.DrawableTintedIcon(R.drawable.ic_select_text,tf.GetBottomBarIconColorReader()), 300);
        animation.addFrame(cf.DrawableTintedIcon(R.drawable.ic_select_text_solid,R.color.myAccentColor), 300);
        animation.setOneShot(false);

        st_close.setImageDrawable(animation);
        animation.start();

        st_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                epubReaderView.ProcessTextSelection();
                Handler handler = new Handler();
                // ProcessTextSelection fills the selection that getSelectedText returns, so each
                // button waits 100 ms before reading it. Every action below follows the same
                // pattern.
                handler.postDelayed(new Runnable() {
                    public void run() {

                        JSONObject selected_text_json;
                        String TextSelected = "", DataString = "";
                        // These defaults act as sentinels. If the JSON is missing, malformed or
                        // lacks a key, the exception leaves them in place and the guard below
                        // skips the action.
                        int CurrentSelectedChapter = -1;

                        try {
                            selected_text_json = new JSONObject(epubReaderView.getSelectedText());
                            TextSelected = selected_text_json.getString("SelectedText");
                            CurrentSelectedChapter = selected_text_json.getInt("ChapterNumber");
                            DataString = selected_text_json.getString("DataString");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The action runs only when all three fields are present and the selection
                        // belongs to the chapter now shown. A selection reported for another
                        // chapter is ignored, and here selection mode stays on.
                        if (CurrentSelectedChapter >= 0 && !TextSelected.equals("") && !DataString.equals("")) {
                            if (CurrentSelectedChapter == epubReaderView.GetChapterNumber()) {
                                Toast.makeText(context, "Text Copied", Toast.LENGTH_SHORT).show();

                                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Calveno", TextSelected);
                                clipboard.setPrimaryClip(clip);

                                // Selection is left only after a successful copy.
                                DisableTextSelection();

                            }
                        }
                    }
                }, 100);

            }
        });


        st_translate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                epubReaderView.ProcessTextSelection();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {

                        JSONObject selected_text_json;
                        String TextSelected = "", DataString = "";
                        int CurrentSelectedChapter = -1;

                        try {
                            selected_text_json = new JSONObject(epubReaderView.getSelectedText());
                            TextSelected = selected_text_json.getString("SelectedText");
                            CurrentSelectedChapter = selected_text_json.getInt("ChapterNumber");
                            DataString = selected_text_json.getString("DataString");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (CurrentSelectedChapter >= 0 && !TextSelected.equals("") && !DataString.equals("")) {
                            if (CurrentSelectedChapter == epubReaderView.GetChapterNumber()) {

                                cf.Translate(TextSelected);

                            }
                        }
                    }
                }, 100);

            }
        });

        st_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                epubReaderView.ProcessTextSelection();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {

                        JSONObject selected_text_json;
                        String TextSelected = "", DataString = "";
                        int CurrentSelectedChapter = -1;

                        try {
                            selected_text_json = new JSONObject(epubReaderView.getSelectedText());
                            TextSelected = selected_text_json.getString("SelectedText");
                            CurrentSelectedChapter = selected_text_json.getInt("ChapterNumber");
                            DataString = selected_text_json.getString("DataString");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (CurrentSelectedChapter >= 0 && !TextSelected.equals("") && !DataString.equals("")) {
                            if (CurrentSelectedChapter == epubReaderView.GetChapterNumber()) {

                                cf.shareText(TITLE, TextSelected + "\n\nShared using Calveno");

                                // Selection is left only after a successful share.
                                DisableTextSelection();

                            }
                        }
                    }
                }, 100);

            }
        });

        st_highlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                epubReaderView.ProcessTextSelection();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {

                        JSONObject selected_text_json;
                        String TextSelected = "", DataString = "";
                        int CurrentSelectedChapter = -1;

                        try {
                            selected_text_json = new JSONObject(epubReaderView.getSelectedText());
                            TextSelected = selected_text_json.getString("SelectedText");
                            CurrentSelectedChapter = selected_text_json.getInt("ChapterNumber");
                            DataString = selected_text_json.getString("DataString");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (CurrentSelectedChapter >= 0 && !TextSelected.equals("") && !DataString.equals("")) {
                            if (CurrentSelectedChapter == epubReaderView.GetChapterNumber()) {

                                // Type 3 is stored with newlines flattened to spaces. Progress is
                                // taken at percentage 0, so it records the chapter start.
                                // DataString is kept as extra info, and UpdateFragment(true)
                                // reloads the full addon list so the new highlight is included.
                                DocumentAddon addon = qf.addDocumentAddonQuite(3,TextSelected.replaceAll("\n"," "),getSourceDocumentForOpenedFile(),DocFile,toc_id,get_page(),getProgress(0.0f),0,0,0,0,null,null,0,0,0);
                                addon.setExtraInfo(DataString);
                                qf.UpdateDocumentAddon(addon);
                                UpdateFragment(true);
                                EPUBhighlight();

                            }
                        }

                        // Unlike copy and share, highlight leaves selection mode whether or not
                        // the guard passed.
                        DisableTextSelection();

                    }
                }, 100);
            }
        });

        st_read_aloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                epubReaderView.ProcessTextSelection();
                final Handler handler = new Handler();

                int delay = 100;

                handler.postDelayed(new Runnable() {
                    public void run() {

                        JSONObject selected_text_json;
                        String TextSelected = "", DataString = "";
                        int CurrentSelectedChapter = -1;

                        try {
                            selected_text_json = new JSONObject(epubReaderView.getSelectedText());
                            TextSelected = selected_text_json.getString("SelectedText");
                            CurrentSelectedChapter = selected_text_json.getInt("ChapterNumber");
                            DataString = selected_text_json.getString("DataString");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (CurrentSelectedChapter >= 0 && !TextSelected.equals("") && !DataString.equals("")) {
                            if (CurrentSelectedChapter == epubReaderView.GetChapterNumber()) {

                                // Any earlier engine is stopped and shut down before ReadAloudText
                                // starts, so two readings never overlap.
                                if (tts != null) {
                                    tts.stop();
                                    tts.shutdown();
                                }

                                ReadAloudText(TextSelected);
                                cf.showMessage("Preparing Text for Reading Aloud", 2);

                                DisableTextSelection();

                            }
                        }
                        // Selection mode is exited even when the guard fails, unlike copy,
                        // translate and share.
                        epubReaderView.ExitSelectionMode();
                    }
                }, delay);
            }
        });


        st_recommendation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                epubReaderView.ProcessTextSelection();
                final Handler handler = new Handler();

                int delay = 100;

                handler.postDelayed(new Runnable() {
                    public void run() {

                        JSONObject selected_text_json;
                        String TextSelected = "", DataString = "";
                        int CurrentSelectedChapter = -1;

                        try {
                            selected_text_json = new JSONObject(epubReaderView.getSelectedText());
                            TextSelected = selected_text_json.getString("SelectedText");
                            CurrentSelectedChapter = selected_text_json.getInt("ChapterNumber");
                            DataString = selected_text_json.getString("DataString");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (CurrentSelectedChapter >= 0 && !TextSelected.equals("") && !DataString.equals("")) {
                            if (CurrentSelectedChapter == epubReaderView.GetChapterNumber()) {

                                // The text must be shorter than 100 characters, so exactly 100 is
                                // refused.
                                if (TextSelected.length() < 100) {
                                    GetRecommendationDialog(TextSelected);
                                } else {
                                    cf.showMessage("You can query max of 100 char", 2);
                                }

                                DisableTextSelection();

                            }
                        }
                        epubReaderView.ExitSelectionMode();
                    }
                }, delay);
            }
        });

        st_google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                epubReaderView.ProcessTextSelection();
                final Handler handler = new Handler();

                int delay = 100;

                handler.postDelayed(new Runnable() {
                    public void run() {

                        JSONObject selected_text_json;
                        String TextSelected = "", DataString = "";
                        int CurrentSelectedChapter = -1;

                        try {
                            selected_text_json = new JSONObject( epubReaderView.getSelectedText());
                            TextSelected = selected_text_json.getString("SelectedText");
                            CurrentSelectedChapter = selected_text_json.getInt("ChapterNumber");
                            DataString = selected_text_json.getString("DataString");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (CurrentSelectedChapter >= 0 && !TextSelected.equals("") && !DataString.equals("")) {
                            if (CurrentSelectedChapter == epubReaderView.GetChapterNumber()) {

                                // The text must be shorter than 200 characters before it is passed
                                // to PinUrl.
                                if (TextSelected.length() < 200) {

                                    PinUrl(TextSelected,"");

                                } else {
                                    cf.showMessage("You can query max of 200 char",2);
                                }

                                DisableTextSelection();

                            }
                        }
                        epubReaderView.ExitSelectionMode();
                    }
                }, delay);
            }
        });

        // Close needs no delay because it does not read the selection.
        st_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cf.showMessage("Text Selection Disabled", 3);
                DisableTextSelection();
            }
        });


    }

    /**
     * Saves the current reading state first, since SetView replaces the open file. For a "dir"
     * document, it picks which file the bookmark lives in before opening it.
     */
    private void OpenBookmarks(DocumentAddon addon){

        QdocSave();

        if(DOCUMENT_EXT.equals("dir")){

            if(Doc.getId() == addon.getSourceDocument().getId()){

                DocFile = addon.getSourceDocumentFile();
                FILE_LOCATION = DocFile.getFileLocationLocal();

            }else if(!addon.getSourceDocument().getExtension().equals("dir")){

                DocFile = qf.findDocumentFileByLocation(Doc, addon.getSourceDocument().getLocationLocal());
                FILE_LOCATION = addon.getSourceDocument().getLocationLocal();

            } else if(!cf.get_file_ext(addon.getSourceDocumentFile().getFileLocationLocal()).equals("dir")){

                FILE_LOCATION = addon.getSourceDocumentFile().getFileLocationLocal();

            }else{

                // FILE_LOCATION stays unchanged on this path, and the check below decides whether
                // anything opens.
                cf.showMessage("Bookmark in recursive qcollate cannot be opened",2);

            }
        }

        // Refuses to open when the resolved location is still a directory.
        if(!cf.get_file_ext(FILE_LOCATION).equals("dir")){

            SetView(FILE_LOCATION,Doc.getTitle(),addon);

        }else{
            cf.showMessage("Cannot open Bookmark in a different Document",2);
        }

    }

    /**
     * Addon loading, activity tracking and last-opened updates run off the main thread. Only the
     * view updates are posted back to the main looper.
     */
    private void UpdateFragment(final boolean fullUpdate) {
        Log.d("updateFragment", "Called");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                UpdateDocumentAddonData(fullUpdate);
                TrackActivity();
                UpdateLastOpenedData();

                Handler mainHandler = new Handler(Looper.getMainLooper());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            UpdateHelpers(all_document_filtered);
                            UpdateRightNavigation(all_document,all_document_filtered);
                            UpdateBottomBar();
                            getActivity().invalidateOptionsMenu();
                            qf.CheckOnlineLock();

                        }catch (Exception e){
                            cf.LogOutput("UpdateFragment", e);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * The full addon list is cached and fetched again only when it is still null or a full update
     * is asked for. The per-page filter is always recomputed, because page and chapter may have
     * changed.
     */
    private void UpdateDocumentAddonData(boolean fullUpdate) {
        if (all_document == null || fullUpdate) {
            all_document = qf.ListAllLinkedDocumentAddonsByDocument(Doc);
        }
        all_document_filtered = ListPageAddons(all_document);
    }

    /**
     * Keeps addons of types 1, 2 and 3 that belong to what is on screen. For pdf, the page must
     * match. For epub, both page and toc_id must match. Any other type keeps every such addon. For
     * a "dir" document, DocFile must be non-null.
     */
    private List<DocumentAddon> ListPageAddons(List<DocumentAddon> documentAddonsSource){

        List<DocumentAddon> page_document = new ArrayList<>();

        for(int i =0;i<documentAddonsSource.size();i++){

            if(documentAddonsSource.get(i).getAddonType()== 1 ||
                    documentAddonsSource.get(i).getAddonType()== 2 ||
                    documentAddonsSource.get(i).getAddonType()== 3 ){


                // Addons in a "dir" document are matched to the open file by local path.
                if(Doc.getExtension().equals("dir")){

                    String docUrlLocal;
                    // An addon without a source file is matched by its source document's local
                    // path instead.
                    if(documentAddonsSource.get(i).getSourceDocumentFile()!=null){
                        docUrlLocal = documentAddonsSource.get(i).getSourceDocumentFile().getFileLocationLocal();
                    }
                    else{
                        docUrlLocal = documentAddonsSource.get(i).getSourceDocument().getLocationLocal();
                    }

                    if(DocFile.getFileLocationLocal().equals(docUrlLocal)){

                        if(cf.get_file_ext(DocFile.getFileLocationLocal()).equals("pdf")) {

                            if (documentAddonsSource.get(i).getSourcePageNumber() == get_page()) {

                                page_document.add(documentAddonsSource.get(i));

                            }

                        } else if(cf.get_file_ext(DocFile.getFileLocationLocal()).equals("epub")){

                            if (documentAddonsSource.get(i).getSourcePageNumber() == get_page() &&
                                    documentAddonsSource.get(i).getSourceTocNumber()==toc_id){
                                page_document.add(documentAddonsSource.get(i));
                            }

                        }else{

                            page_document.add(documentAddonsSource.get(i));

                        }

                    }
                    else if(documentAddonsSource.get(i).getSourceDocumentFile()!=null){

                        // When the paths differ, an addon is still kept if it points at the same
                        // file record with the same chapter and page.
                        if(documentAddonsSource.get(i).getSourceDocumentFile().getId()==DocFile.getId()
                                && documentAddonsSource.get(i).getSourceTocNumber()== toc_id
                                && documentAddonsSource.get(i).getSourcePageNumber()== get_page()){
                            page_document.add(documentAddonsSource.get(i));
                        }

                    }



                }else{


                    // Single-file documents filter by the document's own type.
                    if(Doc.getExtension().equals("pdf")) {

                        if (documentAddonsSource.get(i).getSourcePageNumber() == get_page()) {

                            page_document.add(documentAddonsSource.get(i));

                        }

                    } else if(Doc.getExtension().equals("epub")){

                        if (documentAddonsSource.get(i).getSourcePageNumber() == get_page() &&
                                documentAddonsSource.get(i).getSourceTocNumber()== toc_id){
                            page_document.add(documentAddonsSource.get(i));
                        }

                    }else{

                        page_document.add(documentAddonsSource.get(i));

                    }


                }

            }
        }
        return page_document;
    }

    //BOTTOM BAR
    //SELECT TEXT, READ ALOUD, SPEED READ, THEME

    private void UpdateBottomBar(){
        try {
            ImageView action_btn_select_text = getActivity().findViewById(R.id.action_btn_select_text);
            action_btn_select_text.setVisibility(View.VISIBLE);
            action_btn_select_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!selectEnabled && PV != null){
                        EnterFullscreen();
                        // PDFSetSelect is called both when enabling and when disabling selection.
                        // selectEnabled tracks which state the view is in, and the icon follows
                        // that flag.
                        PV.PDFSetSelect();
                        cf.showMessage("Text Selection Enabled",3);
                        selectEnabled = true;
                        action_btn_select_text.setImageResource(R.drawable.ic_select_text_solid);
                        action_btn_select_text.setColorFilter(ContextCompat.getColor(context, R.color.myAccentColor));
                        ImageView action_st_share = select_text_layout.findViewById(R.id.action_st_share);
                        action_st_share.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_share,R.color.ReaderIconColor));
                    }
                    else if(selectEnabled && PV != null){
                        EnterFullscreen();
                        PV.PDFSetSelect();
                        cf.showMessage("Text Selection Disabled",3);
                        selectEnabled = false;
                        action_btn_select_text.setImageResource(R.drawable.ic_select_text);
                        action_btn_select_text.setColorFilter(ContextCompat.getColor(context, tf.GetBottomBarIconColorReader()));
                    }
                }
            });
            if(selectEnabled){
                action_btn_select_text.setImageResource(R.drawable.ic_select_text_solid);
                action_btn_select_text.setColorFilter(ContextCompat.getColor(context, R.color.myAccentColor));
            }else{
                action_btn_select_text.setImageResource(R.drawable.ic_select_text);
                action_btn_select_text.setColorFilter(ContextCompat.getColor(context, tf.GetBottomBarIconColorReader()));
            }

            ImageView action_btn_read_aloud = getActivity().findViewById(R.id.action_btn_read_aloud);
            action_btn_read_aloud.setVisibility(View.VISIBLE);
            action_btn_read_aloud.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is set from tts_mode as it is before ReadAloud runs.
                    if(tts_mode){
                        action_btn_read_aloud.setImageResource(R.drawable.ic_read_aloud_solid);
                        action_btn_read_aloud.setColorFilter(ContextCompat.getColor(context, R.color.myAccentColor));
                    }else{
                        action_btn_read_aloud.setImageResource(R.drawable.ic_read_aloud);
                        action_btn_read_aloud.setColorFilter(ContextCompat.getColor(context, tf.GetBottomBarIconColorReader()));
                    }
                    ReadAloud();
                }
            });
            // tts_mode is a Boolean. If it is null, unboxing it here throws, and the catch below
            // skips the rest of the bar setup.
            if(tts_mode){
                action_btn_read_aloud.setImageResource(R.drawable.ic_read_aloud_solid);
                action_btn_read_aloud.setColorFilter(ContextCompat.getColor(context, R.color.myAccentColor));
            }else{
                action_btn_read_aloud.setImageResource(R.drawable.ic_read_aloud);
                action_btn_read_aloud.setColorFilter(ContextCompat.getColor(context, tf.GetBottomBarIconColorReader()));
            }

            ImageView action_btn_speed_read = getActivity().findViewById(R.id.action_btn_speed_read);
            action_btn_speed_read.setColorFilter(ContextCompat.getColor(context, tf.GetBottomBarIconColorReader()));
            action_btn_speed_read.setVisibility(View.VISIBLE);
            action_btn_speed_read.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The type is taken from FILE_LOCATION here rather than from FILE_EXT. For web
                    // links the result is compared against "http" and "https".
                    String ext = cf.get_file_ext(FILE_LOCATION);
                    if (ext.equals("pdf")) {
                        Page push_page = PV.PDFGetDoc().GetPage(get_page());
                        // ObjsStart loads the page's text objects before the character count and
                        // text are read. The page is closed once its text has been copied.
                        push_page.ObjsStart();
                        String data_text = push_page.ObjsGetString(0, push_page.ObjsGetCharCount());
                        push_page.Close();
                        qf.SpeedReadDialog(data_text);
                    }
                    else if (ext.equals("epub")) {
                        // If the chapter cannot be parsed, the text stays empty and the speed read
                        // dialog still opens.
                        String data_text = "";
                        try {
                            org.jsoup.nodes.Document ParseDoc = Jsoup.parse(epubReaderView.GetChapterContent());
                            data_text = ParseDoc.text();
                        } catch (Exception ignored) {
                        }
                        qf.SpeedReadDialog(data_text);
                    }
                    else if (ext.equals("http") || ext.equals("https")) {
                        // The page is fetched over the network on a worker thread. The dialog is
                        // then posted back to the main looper because it must be shown on the UI
                        // thread.
                        Thread DS_Thread = new Thread(new Runnable() {
                            public void run() {
                                HashMap<String, String> PostMap = new HashMap<>();
                                String data_text = cf.GetRequest(FILE_LOCATION, PostMap, false);
                                org.jsoup.nodes.Document ParseDoc = Jsoup.parse(data_text);
                                data_text = ParseDoc.text();
                                final String finalData_text = data_text;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        qf.SpeedReadDialog(finalData_text);
                                    }
                                });
                            }
                        });
                        DS_Thread.start();
                    }
                    else if (ext.equals("qdoc")) {
                        org.jsoup.nodes.Document ParseDoc = Jsoup.parse(summernote.getText());
                        String data_text = ParseDoc.text();
                        qf.SpeedReadDialog(data_text);
                    }
                    else if (ext.equals("html")) {
                        try {
                            FileInputStream inputStream = new FileInputStream(FILE_LOCATION);
                            String data_text = readTxt(inputStream);
                            org.jsoup.nodes.Document ParseDoc = Jsoup.parse(data_text);
                            data_text = ParseDoc.text();
                            qf.SpeedReadDialog(data_text);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    else {
                        Toast.makeText(context, "This Document is not Readable", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            ImageView action_btn_edit = getActivity().findViewById(R.id.action_btn_edit);
            action_btn_edit.setColorFilter(ContextCompat.getColor(context, tf.GetBottomBarIconColorReader()));
            action_btn_edit.setVisibility(View.VISIBLE);
            action_btn_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The edit button only acts on documents whose type is "dir".
                    if(DOCUMENT_EXT.equals("dir")){
                        show_dir_toc();
                    }
                }
            });

            LinearLayout bottom_toolbar = getActivity().findViewById(R.id.bottom_toolbar);
            // The bottom toolbar shows only when a file is loaded and the reader is not in
            // fullscreen.
            if(FILE_LOCATION.equals("") == false && fullscreen == false){
                bottom_toolbar.setVisibility(View.VISIBLE);
            }else{ bottom_toolbar.setVisibility(View.GONE); }

            LinearLayout goto_layout = getActivity().findViewById(R.id.goto_layout);
            goto_layout.setVisibility(View.VISIBLE);
            if (PV != null && PV.PDFGetDoc() != null) { //PDF SETTINGS
                TextView action_page_number = getActivity().findViewById(R.id.action_page_number);
                action_page_number.setText(""+(get_page() + 1));
                SeekBar action_page_seeker = getActivity().findViewById(R.id.action_page_seeker);
                // The seek bar is 0-based and the label is 1-based. For example, a 10-page PDF
                // gives progress 0 to 9, and the label shows 1 to 10.
                action_page_seeker.setMax(PV.PDFGetDoc().GetPageCount() - 1);
                action_page_seeker.setProgress(get_page());
                action_page_seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        action_page_number.setText(""+(progress+1));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The page jump happens only when the drag ends. While dragging, just the
                        // label number changes.
                        PV.PDFGotoPage(seekBar.getProgress());
                        UpdateFragment(false);
                    }
                });
            }else if(Doc != null && qf.is_image_directory(Doc)){
                // Position falls back to 0 when no file matches the current location. If several
                // files share the location, the last match wins.
                int doc_file_position = 0;
                List<DocumentFile> doc_files = qf.ListDocumentFilesByDocument(Doc);
                for(int i=0; i<doc_files.size(); i++){
                    if(doc_files.get(i).getFileLocationLocal().equals(FILE_LOCATION)){
                        doc_file_position = i;
                    }
                }
                TextView action_page_number = getActivity().findViewById(R.id.action_page_number);
                action_page_number.setText(""+(doc_file_position + 1));
                SeekBar action_page_seeker = getActivity().findViewById(R.id.action_page_seeker);
                action_page_seeker.setMax(doc_files.size() - 1);
                action_page_seeker.setProgress(doc_file_position);
                action_page_seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        action_page_number.setText(""+(progress+1));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Moving the seek bar on an image directory switches FILE_LOCATION to the
                        // chosen file and reloads the view with it.
                        FILE_LOCATION = doc_files.get(seekBar.getProgress()).getFileLocationLocal();
                        SetView(FILE_LOCATION, doc_files.get(seekBar.getProgress()).getTitle(), null);
                        UpdateFragment(false);
                    }
                });
            }

            ImageView action_btn_theme = getActivity().findViewById(R.id.action_btn_theme);
            action_btn_theme.setVisibility(View.VISIBLE);
            action_btn_theme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(FILE_EXT.equals("epub")){
                        if(epubReaderView != null){
                            // Toggles the epub view between light and dark themes.
                            if(epubReaderView.GetTheme() == epubReaderView.THEME_LIGHT){
                                epubReaderView.SetTheme(epubReaderView.THEME_DARK);
                            }else{
                                epubReaderView.SetTheme(epubReaderView.THEME_LIGHT);
                            }
                        }
                        // After the theme change, the reader returns to the saved chapter and
                        // progress, and the highlights are drawn again.
                        epubReaderView.GotoPosition(toc_id,progress);
                        EPUBhighlight();
                    }
                    else if(FILE_EXT.equals("pdf")){
                        // Global.dark_mode is a library-wide static flag, so the change applies to
                        // every PDF view. invalidate forces a redraw with the new colours.
                        if(Global.dark_mode){
                            Global.dark_mode = false;
                        }else{
                            Global.dark_mode = true;
                        }
                        PV.invalidate();
                    }
                }
            });

            ImageView action_btn_browser_offline = getActivity().findViewById(R.id.action_btn_browser_offline);
            action_btn_browser_offline.setVisibility(View.VISIBLE);
            action_btn_browser_offline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FILE_EXT.equals("http") || FILE_EXT.equals("https")) {
                        if(cf.is_network_availble()){
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Make Offline?");
                            alertDialog.setMessage("Are you sure you want to convert the opened weblink into an offline pdf?");
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Convert", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Dialog loading_dialog = cf.getRotatingProgressDialog();
                                    try{ loading_dialog.show(); } catch (Exception ignored) {}
                                    Thread github_getc_thread = new Thread(new Runnable() {
                                        public void run() {
                                            String title = "";
                                            if(DocFile != null){
                                                title = DocFile.getTitle();
                                            }
                                            else if(Doc != null){
                                                title = Doc.getTitle();
                                            }
                                            else{
                                                title = cf.getFileTitle(FILE_LOCATION);
                                            }
                                            String download_url = context.getResources().getString(R.string.WEBPAGE_PDF_URL);
                                            HashMap<String, String> requestMap = new HashMap<>();
                                            requestMap.put("url", FILE_LOCATION);
                                            // A '%' not followed by two hex digits is replaced
                                            // with a space so that URLDecoder.decode below does
                                            // not reject a malformed escape. For example,
                                            // "A%20B%zz" becomes "A%20B zz", which decodes to "A B
                                            // zz".
                                            title = title.replaceAll("%(?![0-9a-fA-F]{2})", " ");
                                            title = title.replaceAll("\\+", " ");
                                            // The converted PDF is first saved under tempfiles/ in
                                            // the download path, named after the decoded and
                                            // trimmed title. It is copied into the user folder
                                            // afterwards on the main thread.
                                            String save_path = qf.get_download_path() + "tempfiles/" + URLDecoder.decode(title).trim() + ".pdf";
                                            // This download blocks, so it runs on this background
                                            // thread. The result is only handled after the
                                            // download returns.
                                            cf.PostDownload(download_url, save_path, requestMap, false);
                                            String finalTitle = title;
                                            // Copying the file, updating records and calling
                                            // SetView touch the fragment's views, so this work is
                                            // posted back to the main looper.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(DocFile != null){
                                                        String user_file_path = qf.CopyFileToUserFolder(save_path, Doc.getId());
                                                        DocFile.setFileLocationLocal(user_file_path);
                                                        // The database update and cloud sync for the file
                                                        // record run on a separate thread. The view is
                                                        // switched to the new local path without waiting for
                                                        // them.
                                                        Thread github_getc_thread = new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                qf.UpdateDocumentFile(DocFile);
                                                                qf.CloudFileDocumentFileSync(DocFile);
                                                            }
                                                        });
                                                        github_getc_thread.start();
                                                        SetView(DocFile.getFileLocationLocal(), finalTitle, null);
                                                    }
                                                    else if(Doc != null){
                                                        String user_file_path = qf.CopyFileToUserFolder(save_path, Doc.getId());
                                                        Doc.setLocationLocal(user_file_path);
                                                        // The document now points at the converted PDF, so
                                                        // its extension is changed to match before it is
                                                        // saved.
                                                        Doc.setExtension("pdf");
                                                        qf.UpdateDocument(Doc);
                                                        SetView(Doc.getLocationLocal(), finalTitle, null);
                                                    }
                                                    else{
                                                        SetView(save_path, finalTitle, null);
                                                    }
                                                    // UpdateFragment runs before the loading dialog is
                                                    // dismissed, so the spinner stays up until the view
                                                    // has been rebuilt.
                                                    UpdateFragment(true);
                                                    loading_dialog.dismiss();
                                                }
                                            });
                                        }
                                    });
                                    github_getc_thread.start();
                                    // This dismisses the confirm dialog passed to the handler, not
                                    // the dialog field.
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }else{
                            cf.showMessage("Please be online to use this feature",2);
                        }
                    }
                }
            });

            // Each button was made visible above, and this block hides whatever does not fit the
            // current file type. The listeners stay attached either way.
            if (FILE_EXT.equals("pdf") || (Doc != null && qf.is_image_directory(Doc))) {
                if(FILE_LOCATION.equals("")){
                    goto_layout.setVisibility(View.GONE);
                }
            }else{
                goto_layout.setVisibility(View.GONE);
            }
            if(FILE_EXT.equals("http") || FILE_EXT.equals("https")){
                // The offline conversion is not offered for YouTube links or when no location is
                // set.
                if(cf.is_youtube_video(FILE_LOCATION) || FILE_LOCATION.equals("")){
                    action_btn_browser_offline.setVisibility(View.GONE);
                }
            }else{
                action_btn_browser_offline.setVisibility(View.GONE);
            }
            if(FILE_EXT.equals("epub") || FILE_EXT.equals("pdf")){
                if(FILE_LOCATION.equals("")){
                    action_btn_theme.setVisibility(View.GONE);
                }
            }else{
                action_btn_theme.setVisibility(View.GONE);
            }
            if(Doc != null && DOCUMENT_EXT.equals("dir")){
            }else{
                action_btn_edit.setVisibility(View.GONE);
            }
            // Read aloud and speed read need a document record, a loaded file, and a text-bearing
            // type. Web links qualify only when they are not YouTube videos.
            if (Doc == null || FILE_LOCATION.equals("") || !(FILE_EXT.equals("epub") || FILE_EXT.equals("pdf") || FILE_EXT.equals("html") || FILE_EXT.equals("qdoc") || (FILE_EXT.equals("http") && cf.is_youtube_video(FILE_LOCATION) == false) || (FILE_EXT.equals("https") && cf.is_youtube_video(FILE_LOCATION) == false))) {
                action_btn_read_aloud.setVisibility(View.GONE);
                action_btn_speed_read.setVisibility(View.GONE);
            }
            // Text selection is offered only for a PDF that belongs to a document record.
            if (Doc == null || FILE_LOCATION.equals("") || !FILE_EXT.equals("pdf")) {
                action_btn_select_text.setVisibility(View.GONE);
            }
            if(Doc != null){
                // && binds tighter than ||, so the offline button is hidden when either the store
                // id or the store file id is neither "" nor "0".
                if(Doc.getStoreId().equals("") == false && Doc.getStoreId().equals("0") == false ||
                        Doc.getStoreFileId().equals("") == false && Doc.getStoreFileId().equals("0") == false){
                    action_btn_browser_offline.setVisibility(View.GONE);
                }
            }
        }catch (Exception e){
            // Any exception ends the setup at that point. Buttons already configured keep their
            // state, and the rest are left as they were.
            cf.LogOutput("BottomBar",e);
        }
    }

    /**
     * Parent row of the expandable addon list. Its children are the addons of one category, and it
     * always starts collapsed.
     */
    public class DocumentAddonCategory implements ParentListItem {

        private String mName;
        private int image;


        private List<DocumentAddon> documentAddons;

        public DocumentAddonCategory(String name, List<DocumentAddon> documentAddons, int image) {
            this.mName = name;
            this.documentAddons = documentAddons;
            this.image = image;
        }

        @Override
        public List<?> getChildItemList() {
            return documentAddons;
        }

        @Override
        public boolean isInitiallyExpanded() {
            return false;
        }

        public String getName() {

            return mName;

        }

        public int getImage() {

            return image;

        }

    }

    private void RunAIonPage()
    {
        String type = cf.get_file_ext(FILE_LOCATION);
        if (type.equals("pdf")) {
            // Page text is pulled on a worker thread. The loading screen and the request are
            // posted back to the main looper because they touch the UI.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    StringBuilder FullBookText = new StringBuilder();
                    com.radaee.pdf.Document.Outline outline = PV.PDFGetDoc().GetOutlines();
                    ArrayList<String> bookmarks = ProcessPDFBookmarks(outline, 0);
                    ArrayList<String> bookmarks_list = new ArrayList<>();
                    ArrayList<Integer> bookmarks_page = new ArrayList<>();
                    for (int i = 0; i < bookmarks.size(); i++)
                    {
                        try
                        {
                            // Entries are separated by "***": the first part is the title, the last the page
                            String[] list = bookmarks.get(i).split("\\*\\*\\*");
                            bookmarks_list.add(list[0]);
                            bookmarks_page.add(Integer.parseInt(list[list.length-1]));

                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                    int current_page = get_page();
                    int i;
                    // Default end used when the outline yields no bookmarks; the start is then
                    // page 0.
                    int page_count = PV.PDFGetDoc().GetPageCount()-1;
                    // Find the bookmark section that holds the current page
                    if (bookmarks_list.size() > 0) {
                        i = 0;
                        // For each bookmark, its section runs from its own page up to the next
                        // bookmark's page, or up to GetPageCount()-1 for the last one. If no
                        // section holds the current page, the loop ends with the last bookmark's
                        // range.
                        for (int j = 0; j < bookmarks_page.size(); j++) {
                            if (j + 1 < bookmarks_list.size())
                                page_count = bookmarks_page.get(j + 1);
                            else {
                                page_count = PV.PDFGetDoc().GetPageCount()-1;
                            }
                            i = bookmarks_page.get(j);
                            if (current_page >= i && current_page < page_count)
                            {
                                break;
                            }

                        }
                    }
                    else
                        i = 0;
                    Log.d("aipages", i+" "+page_count);
                    // The range found above is narrowed to a window around the current page when
                    // the section spans more than 10 pages. For a section 20..80 with current page
                    // 50: 40 > 20 so the start becomes 45, and 55 < 80 so the end becomes 55,
                    // giving pages 45..54. With current page 25 the start stays 20 and the end
                    // becomes 30.
                    if (page_count-i > 10)
                    {
                        if (current_page-10 > i)
                            i = current_page - 5;
                        if (current_page+5 < page_count)
                            page_count = current_page + 5;
                    }
                    // The end is exclusive, so page_count itself is not read.
                    for (; i < page_count; i++) {
                        Page page = PV.PDFGetDoc().GetPage(i);
                        // The page's text objects are loaded before its char count and string are
                        // read. The page is closed after each read.
                        page.ObjsStart();
                        FullBookText.append(page.ObjsGetString(0, page.ObjsGetCharCount()));
                        page.Close();
                        Log.d("aipagesProcessing", i+"");
                    }
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cf.showMessage("Processing Request", 2);
                            ShowLoadingScreen();
                            ShowAIDialog(FullBookText.toString());
                        }
                    });
                }
            }).start();
        }
        else if (type.equals("epub"))
        {
            // If the chapter cannot be read, the empty string is still sent on to ShowAIDialog.
            String text_out = "";
            try
            {
                text_out = Jsoup.parse(epubReaderView.GetChapterContent()).text();
            } catch (Exception e)
            {

            }
            ShowAIDialog(text_out);
        }
        else if (type.equals("http") || type.equals("https"))
        {
            // The fetch is a network request, so it runs off the main thread; the parsed text is
            // then handed back to the main looper.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> headers = new HashMap<>();
                    String text_out = Jsoup.parse(cf.GetRequest(FILE_LOCATION, headers, false)).text();
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ShowAIDialog(text_out);
                            UpdateBottomBar();
                        }
                    });
                }
            }).start();
        } else if (type.equals("qdoc")) {
            ShowAIDialog(Jsoup.parse(summernote.getText()).text());
            UpdateBottomBar();
        }
        else if (type.equals("html"))
        {
            try
            {
                ShowAIDialog(Jsoup.parse(readTxt(new FileInputStream(FILE_LOCATION))).text());
                UpdateBottomBar();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        } else
        {
            Toast.makeText(context, "This Document is not Readable", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The progress dialog is created on first use and reused afterwards.
     */
    private void ShowLoadingScreen()
    {
        if (LoadingScreen == null)
        {
            LoadingScreen = cf.getRotatingProgressDialog();
            LoadingScreen.show();
        }
        else
            LoadingScreen.show();
    }
    private void HideLoadingScreen()
    {
        if (LoadingScreen == null)
        {
            LoadingScreen = cf.getRotatingProgressDialog();
            LoadingScreen.dismiss();
        }
        else
            LoadingScreen.dismiss();
    }
    /**
     * Sends the text to the AI service on a worker thread. The dialog opens only when the response
     * has at least one keyphrase; otherwise a message is shown.
     */
    private void ShowAIDialog(String text)
    {
        if (cf.is_network_availble())
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> input = new HashMap<>();
                    input.put("text", text);
                    try
                    {
                        Log.d("aipagesreq", input.toString());
                        JSONObject ai_response = new JSONObject(cf.PostRequest("https://ai-service.example", input));
                        Log.d("aipagesres", ai_response.toString());
                        ArrayList<String> key_list = new ArrayList<>();
                        // The response must hold a "keyphrases" array of objects with a "term"
                        // field. A missing key throws a JSONException, which is caught and logged,
                        // and no dialog is shown.
                        for (int i = 0; i < ai_response.getJSONArray("keyphrases").length(); i++)
                        {
                            key_list.add(((JSONObject)ai_response.getJSONArray("keyphrases").get(i)).getString("term"));
                        }
                        if (key_list.size() > 0) {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    HideLoadingScreen();
                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    // Any "AI Toolkit" fragment already shown is removed in the
                                    // same transaction, so only one is open. The back stack entry
                                    // lets Back close the new one.
                                    Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag("AI Toolkit");
                                    if (frag != null)
                                        ft.remove(frag);
                                    ft.addToBackStack(null);
                                    AIDialog df = new AIDialog();
                                    df.setFragment(DocumentReaderFragment.this);
                                    df.setData(ai_response);
                                    df.show(ft, "AI Toolkit");
                                }
                            });
                        } else
                            cf.showMessage("No Keywords Found", 2);
                        // This runs after the dialog has been posted, so a missing "questions"
                        // array only ends in the catch below.
                        Log.d("Question", ai_response.getJSONArray("questions").toString() + " ");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            }).start();
        }
        else
            cf.showMessage("You need Internet to use this Feature", 2);
    }
    /**
     * Wires the right-hand drawer to the host activity's views. Any failure, such as the activity
     * being gone, is logged and the drawer is left as it was.
     */
    private void UpdateRightNavigation(List<DocumentAddon> addons, List<DocumentAddon> addons_nopage)
    {

        try
        {
            if (Doc != null) {

                SwitchCompat toggle_show_pins_switch = (SwitchCompat)getActivity().findViewById(R.id.toggle_pins_switch);
                TextView all_recalls = (TextView)getActivity().findViewById(R.id.all_recalls);
                TextView share_btn = (TextView)getActivity().findViewById(R.id.share_btn);
                //All Pins on this page
                RelativeLayout pins_on_page_layout = (RelativeLayout)getActivity().findViewById(R.id.pins_on_page_layout);
                RecyclerView doc_reader_nav_list_right = (RecyclerView)getActivity().findViewById(R.id.doc_reader_nav_list_right);
                //All Pins on this book
                RelativeLayout pins_on_book_layout = (RelativeLayout)getActivity().findViewById(R.id.pins_on_book_layout);
                RecyclerView doc_reader_nav_list_right_full = (RecyclerView)getActivity().findViewById(R.id.doc_reader_nav_list_right_full);
                ImageView pins_on_page_image = (ImageView)getActivity().findViewById(R.id.pins_on_page_image);
                ImageView pins_on_book_image = (ImageView)getActivity().findViewById(R.id.pins_on_book_image);
                // Share is hidden for organisation type 3.
                if (org_type_value == 3)
                    share_btn.setVisibility(View.GONE);
                else
                    share_btn.setVisibility(View.VISIBLE);

                // The listener is attached before the stored state is applied. If the switch
                // currently shows the other state, the setChecked call below fires it, which
                // writes the same preference back and runs UpdateFragment(false).
                toggle_show_pins_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            cf.setSharedPreferencesBoolean("ShowMarker", true);
                        }
                        else
                            cf.setSharedPreferencesBoolean("ShowMarker", false);
                        UpdateFragment(false);
                    }
                });
                // "ShowMarker" defaults to true when it has never been stored.
                if (!cf.getFromSharedPreferencesBoolean("ShowMarker", true)) {
                 toggle_show_pins_switch.setChecked(false);
                }
                else
                    toggle_show_pins_switch.setChecked(true);

                // The drawer always opens with the page list expanded and the book list collapsed.
                doc_reader_nav_list_right.setVisibility(View.VISIBLE);
                doc_reader_nav_list_right_full.setVisibility(View.GONE);
                RotateAnimationOpenDropDown(pins_on_page_image, false);
                all_recalls.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent recall_page = new Intent(context, RecallActivity.class);
                        recall_page.putExtra("DOCUMENT_LOCAL_ID", Doc.getId());
                        context.startActivity(recall_page);

                    }
                });

                share_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareOpenedFile();
                    }
                });
                pins_on_page_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The two lists are exclusive: opening one collapses the other and turns
                        // its arrow back.
                        if (doc_reader_nav_list_right.getVisibility() == View.VISIBLE)
                        {
                            doc_reader_nav_list_right.setVisibility(View.GONE);
                            RotateAnimationOpenDropDown(pins_on_page_image, true);
                        }
                        else
                        {
                            doc_reader_nav_list_right.setVisibility(View.VISIBLE);
                            RotateAnimationOpenDropDown(pins_on_page_image, false);
                            if (doc_reader_nav_list_right_full.getVisibility() == View.VISIBLE)
                            {
                                doc_reader_nav_list_right_full.setVisibility(View.GONE);
                                RotateAnimationOpenDropDown(pins_on_book_image, true);
                            }
                        }
                    }
                });

                pins_on_book_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (doc_reader_nav_list_right_full.getVisibility() == View.VISIBLE)
                        {
                            doc_reader_nav_list_right_full.setVisibility(View.GONE);
                            RotateAnimationOpenDropDown(pins_on_book_image, true);
                        }
                        else
                        {
                            doc_reader_nav_list_right_full.setVisibility(View.VISIBLE);
                            RotateAnimationOpenDropDown(pins_on_book_image, false);
                            if (doc_reader_nav_list_right.getVisibility() == View.VISIBLE)
                            {
                                doc_reader_nav_list_right.setVisibility(View.GONE);
                                RotateAnimationOpenDropDown(pins_on_page_image, true);
                            }
                        }
                    }
                });

                // With no page addons, a type 99 hint row is added so the list is not empty. It is
                // added to a copy, not to the caller's list.
                if (addons_nopage.size() == 0)
                    (addons_nopage = new ArrayList<>(addons_nopage)).add(new DocumentAddon(99, "Use the + buttons to add Pins and Bookmarks", null, null, 0, get_page(), 0.0F, 0.0F, 0.0F, 0L, 0L, null, null, 0, 0, 0.0F));
                DocumentReaderNavRightAdpaterI adapter = new DocumentReaderNavRightAdpaterI(context, addons_nopage);
                doc_reader_nav_list_right.setLayoutManager(new LinearLayoutManager(context));
                doc_reader_nav_list_right.setAdapter(adapter);
                UpdateRightNavigationAdapter(doc_reader_nav_list_right_full, addons);



            }
        } catch (Exception e)
        {
            cf.LogOutput("UpdateRightNav", e);
        }
    }
    /**
     * Groups addons into the fixed category order shown in the expandable list. Each title carries
     * its count, e.g. "Bookmarks (3)".
     */
    private void UpdateRightNavigationAdapter(RecyclerView doc_reader_nav_list_right_full, List<DocumentAddon> addons)
    {
        List<DocumentAddon> bookmarks_list = new ArrayList<>();
        List<DocumentAddon> highlights_list = new ArrayList<>();
        List<DocumentAddon> qnotes_list = new ArrayList<>();
        List<DocumentAddon> document_list = new ArrayList<>();
        List<DocumentAddon> image_list = new ArrayList<>();
        List<DocumentAddon> media_list = new ArrayList<>();
        List<DocumentAddon> weblink_list = new ArrayList<>();
        for (int i = 0; i < addons.size(); i++)
        {
            DocumentAddon addon = addons.get(i);

            // Types: 1 notes, 2 linked documents, 3 highlights, 4 bookmarks. Any other type is
            // left out.
            if (addon.getAddonType() == 1) {
                qnotes_list.add(addon);
            } else if (addon.getAddonType() == 2) {
                try {
                    // The order of checks decides the category. Video and YouTube links come
                    // before audio, then images. A user directory counts as a document before the
                    // http/https test. A link whose destination throws, such as a null one, falls
                    // back to Documents.
                    String new_loc = addon.getDestinationDocument().getLocationLocal();
                    if (cf.is_video(new_loc) || cf.is_youtube_video(new_loc))
                        media_list.add(addon);
                    else if (cf.is_audio(new_loc))
                        media_list.add(addon);
                    else if (cf.is_image(new_loc))
                        image_list.add(addon);
                    else if (qf.is_user_directory(addon.getDestinationDocument()))
                        document_list.add(addon);
                    else if (cf.get_file_ext(new_loc).equals("http") || cf.get_file_ext(new_loc).equals("https"))
                        weblink_list.add(addon);
                    else
                        document_list.add(addon);
                } catch (Exception e)
                {
                    document_list.add(addon);
                }
            } else if (addon.getAddonType() == 3) {
                highlights_list.add(addon);
            } else if (addon.getAddonType() == 4) {
                bookmarks_list.add(addon);
            }
        }
        List parentListItems = new ArrayList<>();


        parentListItems.add(new DocumentAddonCategory("Bookmarks ("+bookmarks_list.size()+")", bookmarks_list, R.drawable.color_pin_bookmark));
        parentListItems.add(new DocumentAddonCategory("Highlights ("+highlights_list.size()+")", highlights_list, R.drawable.color_pin_highlight));
        parentListItems.add(new DocumentAddonCategory("Note ("+qnotes_list.size()+")", qnotes_list, R.drawable.color_pin_qnote));
        parentListItems.add(new DocumentAddonCategory("Documents ("+document_list.size()+")", document_list, R.drawable.color_pin_document));
        parentListItems.add(new DocumentAddonCategory("Images ("+image_list.size()+")", image_list, R.drawable.color_pin_image));
        parentListItems.add(new DocumentAddonCategory("Audio/Videos ("+media_list.size()+")", media_list, R.drawable.color_pin_media));
        parentListItems.add(new DocumentAddonCategory("Weblinks ("+weblink_list.size()+")", weblink_list, R.drawable.color_pin_weblink));
        DocumentReaderNavRightCategoryAdpaterI documentAddonCategoryExpandableAdapter = new DocumentReaderNavRightCategoryAdpaterI(context, parentListItems);
        doc_reader_nav_list_right_full.setLayoutManager(new LinearLayoutManager(context));
        doc_reader_nav_list_right_full.setAdapter(documentAddonCategoryExpandableAdapter);
    }
    /**
     * Only notes (type 1) and linked documents (type 2) get on-page markers. The overlay is
     * cleared first so redraws do not stack markers. When markers are switched off or there is no
     * document, it is only cleared.
     */
    private void UpdateHelpers(List<DocumentAddon> addons)
    {
        if (Doc != null && cf.getFromSharedPreferencesBoolean("ShowMarker", true)) {
            if (document_overlay != null)
                document_overlay.removeAllViews();
            for (int i = 0; i < addons.size(); i++)
            {
                if (addons.get(i).getAddonType() == 1 || addons.get(i).getAddonType() == 2)
                {
                    show_marker(addons.get(i));
                }
            }

        } else
        {
            if (document_overlay != null)
                document_overlay.removeAllViews();
        }
    }

    /**
     * Builds a two-layer marker: a 42 dp background pin (img1) with a 36 dp icon (img) centered on
     * top. The marker is placed on document_overlay at the addon's stored screen fractions. Type 1
     * is a note and type 2 is a link to another document.
     */
    private void show_marker(final DocumentAddon doc_addon) {
        final CircleImageView img = new CircleImageView(context);
        final CircleImageView img1 = new CircleImageView(context);
        final FrameLayout fl = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cf.ConvertIntoPixel(36), cf.ConvertIntoPixel(36));
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        img.setLayoutParams(params);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(cf.ConvertIntoPixel(42), cf.ConvertIntoPixel(42));
        params1.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        img1.setLayoutParams(params1);

        if (doc_addon.getAddonType() == 2) {

            Document added_doc = doc_addon.getDestinationDocument();
            if (added_doc == null) {
                img1.setImageResource(R.drawable.color_pin_document);
            } else {

                if (cf.is_video(added_doc.getLocationLocal()) || cf.is_audio(added_doc.getLocationLocal()) || cf.is_youtube_video(added_doc.getLocationLocal())) {
                    img1.setImageResource(R.drawable.color_pin_media);
                } else if (cf.is_image(added_doc.getLocationLocal())) {
                    img1.setImageResource(R.drawable.color_pin_image);
                } else {
                    if (added_doc.getExtension().equals("http") || added_doc.getExtension().equals("https")) {
                        img1.setImageResource(R.drawable.color_pin_weblink);
                    } else {
                        img1.setImageResource(R.drawable.color_pin_document);
                    }

                }
            }
        }

        if (doc_addon.getAddonType() == 1) {
            img.setImageResource(R.drawable.ic_pin_note_2);
        }

        // The icon reflects the linked content. If the destination document is null, the resulting
        // NullPointerException is caught and the fallback icon is shown.
        if (doc_addon.getAddonType() == 2) {
            //Show the icon corresponding to the linked content
            try {

                String file_location = doc_addon.getDestinationDocument().getLocationLocal();
                String file_ext = doc_addon.getDestinationDocument().getExtension();
                String thumb_holder = doc_addon.getDestinationDocument().getLocationImageLocal();
                //Show media icon based on location
                if (cf.is_audio(file_location)) {
                    img.setImageResource(R.drawable.ic_pin_audio);
                } else if (qf.is_user_directory(doc_addon.getDestinationDocument())) {
                    img.setImageResource(R.drawable.ic_pin_qcollate);
                } else if (cf.get_file_ext(file_location).equals("qdoc")) {
                    img.setImageResource(R.drawable.ic_pin_qdoc);
                } else if (cf.get_file_ext(file_location).equals("html")) {
                    img.setImageResource(R.drawable.ic_pin_weblink);
                } else if ((cf.get_file_ext(file_location).equals("http") || cf.get_file_ext(file_location).equals("https")) && file_location.contains("wikipedia.org")) {
                    img.setImageResource(R.drawable.ic_pin_wiki);
                } else if ((cf.get_file_ext(file_location).equals("http") || cf.get_file_ext(file_location).equals("https")) && file_location.contains("slideshare.net")) {
                    img.setImageResource(R.drawable.ic_pin_slideshare);
                } else if ((cf.get_file_ext(file_location).equals("http") || cf.get_file_ext(file_location).equals("https")) && (!cf.is_youtube_video(file_location))) {

                    img.setImageResource(R.drawable.ic_pin_weblink);
                } else {
                    // Padding is cleared so the file thumbnail fills the whole circle.
                    img.setPadding(cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0));
                    qf.setFileImage(img, file_ext, file_location, thumb_holder, 1);
                }

            } catch (Exception E) {
                img.setImageResource(R.drawable.ic_helpers_show);
            }
        }


        // Margins are recomputed from the stored fractions, so markers follow the current screen
        // size.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(cf.ConvertIntoPixel(42), cf.ConvertIntoPixel(42));
        //place the marker at the addon's stored position

        layoutParams.leftMargin = cf.get_screen_width_pecentage_size(doc_addon.getPositionX());
        layoutParams.topMargin = cf.get_screen_height_pecentage_size(doc_addon.getPositionY());
        fl.addView(img1);
        fl.addView(img);

        fl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                view.getLayoutParams();
                // Marker positions snap down to a grid of 48 dp, converted to pixels. With a grid
                // of 144 px, a raw offset of 300 becomes (300 / 144) * 144 = 288. Integer division
                // rounds toward zero, so negative offsets snap toward 0 rather than down.
                final int grid = cf.ConvertIntoPixel(48);
                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();

                FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:


                        intialx = X;
                        intialy = Y;
                        click_detect_time = System.currentTimeMillis();
                        FrameLayout.LayoutParams lParams1 = (FrameLayout.LayoutParams) view.getLayoutParams();
                        // The finger's offset inside the marker is kept so that dragging moves the
                        // marker by the finger's travel instead of jumping its corner under the
                        // finger.
                        _xDelta = X - lParams1.leftMargin;
                        _yDelta = Y - lParams1.topMargin;
                        break;

                    case MotionEvent.ACTION_UP:

                        // Travel is measured as a fraction of the screen size, so the tap
                        // threshold does not depend on resolution. On a 1080 px wide screen, 0.01
                        // allows under 10.8 px of horizontal travel.
                        float results_x_motion = Math.abs(((float) intialx - X) / cf.get_screen_width());
                        float results_y_motion = Math.abs(((float) intialy - Y) / cf.get_screen_height());

                        long results_time = System.currentTimeMillis() - click_detect_time;
                        //a short tap with almost no movement opens the addon, otherwise the marker is moved
                        if (results_time < 200 && results_x_motion < .01 && results_y_motion < .01) {
                            OpenDocumentAddon(doc_addon);
                            click_detect_time = 0;

                            intialx = -21800;
                            intialy = -21800;

                        } else {

                            // This uses the same snapping as ACTION_MOVE, so the stored position
                            // matches where the marker was last drawn.
                            SetDocumentAddonNewLocation(doc_addon, ((X - _xDelta) / grid) * grid, ((Y - _yDelta) / grid) * grid);

                            //save the location data
                            UpdateDocumentAddonData(true);


                            intialx = -21800;
                            intialy = -21800;

                        }
                        break;

                    case MotionEvent.ACTION_MOVE:

                        FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) view.getLayoutParams();
                        layoutParams1.leftMargin = ((X - _xDelta) / grid) * grid;
                        layoutParams1.topMargin = ((Y - _yDelta) / grid) * grid;
                        view.setLayoutParams(layoutParams1);
                        break;
                }
                document_overlay.invalidate();
                // Every event is consumed so the document underneath does not also react to taps
                // and drags on a marker.
                return true;
            }
        });
        fl.setLayoutParams(layoutParams);
        document_overlay.addView(fl);

    }

    /**
     * Keeps one type 5 record per open document holding the reading position: TOC entry, page,
     * progress and view time. An existing record is updated in place. Otherwise a new one is
     * created and saved. Nothing happens while Doc is null.
     */
    private void UpdateLastOpenedData() {

        if (Doc != null && LastOpened != null) {
            try {
                LastOpened.setSourceDocument(Doc);
                LastOpened.setSourceDocumentFile(DocFile);
                LastOpened.setSourceTocNumber(toc_id);
                LastOpened.setSourceProgress(progress);
                LastOpened.setSourcePageNumber(get_page());
                LastOpened.setLastViewedTimeDevice(System.currentTimeMillis());
            } catch (Exception E) {
                E.printStackTrace();
            }

            try {
                // This is in its own try because DocFile may be null here.
                Log.d("LastOpenedSave", DocFile.getTitle() + " " + toc_id + " " + get_page() + " " + getProgress(0));
            } catch (Exception E) {

            }
        } else if (Doc != null) {
            LastOpened = qf.addDocumentAddonQuite(5, "", Doc, DocFile, toc_id, get_page(), getProgress(0), 0, 0, 0, 0, null, null, 0, 0, 0);
            LastOpened.save();
        }

    }


    /**
     * Draws saved highlights (addon type 3, not deleted) onto the open PDF. The owner lookup
     * prefers the Document that matches the file's local or remote location, then the DocumentFile
     * id, then Doc. Any failure is only printed and skips the rest.
     */
    private void PDFhighlight() {
        try {
            List<DocumentAddon> results = new ArrayList<>();
            if (cf.get_file_ext(FILE_LOCATION).equals("pdf")) {

                if (DocFile != null) {
                    Document this_doc = qf.getDocumentbyLocation(DocFile.getFileLocationLocal(), DocFile.getFileLocationRemote());
                    if (this_doc != null) {
                        results = DocumentAddon.find(DocumentAddon.class, "source_document = ? and addon_type = ? and is_deleted=?", String.valueOf(this_doc.getId()), "3", "0");
                    } else {
                        results = DocumentAddon.find(DocumentAddon.class, "source_document_file = ? and addon_type = ? and is_deleted=?", String.valueOf(DocFile.getId()), "3", "0");
                    }
                } else if (Doc != null) {
                    results = DocumentAddon.find(DocumentAddon.class, "source_document = ? and addon_type = ? and is_deleted=?", String.valueOf(Doc.getId()), "3", "0");
                }

                for (int i = 0; i < results.size(); i++) {

                    Page page = PV.PDFGetDoc().GetPage(results.get(i).getSourcePageNumber());

                    page.ObjsStart();

                    // The range runs from the caret position to caret position plus length, in
                    // page character offsets. On success, the new annotation is taken to be the
                    // last one on the page.
                    if (page.AddAnnotMarkup((int) results.get(i).getCaretPosition(), (int) (results.get(i).getCaretPosition() + results.get(i).getCaretLength()), 3)) {
                        Page.Annotation annot = page.GetAnnot(page.GetAnnotCount() - 1);
                        annot.SetFillColor(ContextCompat.getColor(context, R.color.highlight));
                        annot.SetLocked(true);
                        annot.SetReadOnly(true);
                        // The annotation carries the addon id as its name so it can be matched
                        // back to its record. It is locked and read-only, so it cannot be edited
                        // in the viewer.
                        annot.SetName("" + results.get(i).getId());
                    }

                    // Each page is closed after its highlight is added, including when the markup
                    // fails.
                    page.Close();
                }
            }
        } catch (Exception E) {
            E.printStackTrace();
        }

    }

    /**
     * Applies saved highlights to the EPUB after a 1000 ms delay, posted on the calling thread's
     * Looper. Only highlights whose TOC number equals the current toc_id are applied, so this must
     * run again after a chapter change.
     */
    private void EPUBhighlight() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    List<DocumentAddon> results = new ArrayList<DocumentAddon>();
                    if (cf.get_file_ext(FILE_LOCATION).equals("epub")) {

                        if (DocFile != null) {
                            Document this_doc = qf.getDocumentbyLocation(DocFile.getFileLocationLocal(), DocFile.getFileLocationRemote());
                            if (this_doc != null) {
                                results = DocumentAddon.find(DocumentAddon.class, "source_document = ? and addon_type = ? and is_deleted=?", String.valueOf(this_doc.getId()), "3", "0");
                            } else {
                                results = DocumentAddon.find(DocumentAddon.class, "source_document_file = ? and addon_type = ? and is_deleted=?", String.valueOf(DocFile.getId()), "3", "0");
                            }
                        } else if (Doc != null) {
                            results = DocumentAddon.find(DocumentAddon.class, "source_document = ? and addon_type = ? and is_deleted=?", String.valueOf(Doc.getId()), "3", "0");
                        }

                        for (int i = 0; i < results.size(); i++) {
                            DocumentAddon doc_addon = results.get(i);
                            if (doc_addon.getSourceTocNumber() == toc_id) {
                                Log.d("EPUBHIGHLIGHT", doc_addon.getSourceTocNumber() + " " + toc_id + " " + doc_addon.getExtraInfo());
                                // ExtraInfo is passed unchanged as the locator of the highlighted
                                // text.
                                epubReaderView.Annotate(doc_addon.getExtraInfo(), epubReaderView.METHOD_HIGHLIGHT, "#ffeb3b");
                            }
                        }
                    }

                } catch (Exception E) {
                    E.printStackTrace();
                }
            }

        }, 1000);

    }

    // Functions for Setting Changes

    //For Setting the Document Addon New Location
    private void SetDocumentAddonNewLocation(DocumentAddon doc_addon, int x, int y) {
        // Pixel coordinates are stored as fractions of the screen size, clamped to [0.05, 0.9] on
        // each axis. For example, x = 1000 on a 1080 px screen gives 0.926, which is stored as
        // 0.9, keeping the marker on screen.
        float positionX = ((float) x / cf.get_screen_width());
        float positionY = ((float) y / cf.get_screen_height());

        positionX = (positionX < .05) ? (float) .05 : positionX;
        positionX = (positionX > .9) ? (float) .9 : positionX;

        positionY = (positionY < .05) ? (float) .05 : positionY;
        positionY = (positionY > .9) ? (float) .90 : positionY;

        try {
            // The record is reloaded by id, so the change is applied to the stored row and not to
            // the instance captured by the touch listener. The remote update runs only when
            // getDocumentAddonId() is positive. Any exception is logged and the move is dropped.
            DocumentAddon doc_addon_new = DocumentAddon.findById(DocumentAddon.class, doc_addon.getId());
            doc_addon_new.setPositionX(positionX);
            doc_addon_new.setPositionY(positionY);
            // Progress is derived from the vertical fraction, so a marker's progress follows where
            // it sits on the page.
            doc_addon_new.setSourceProgress(getProgress(positionY));
            Log.d("DocumentAddonLoc", doc_addon_new.toJSON().toString());

            if (doc_addon_new.getDocumentAddonId() > 0) {
                qf.UpdateDocumentAddon(doc_addon_new);
            }
        } catch (Exception e) {
            Log.d("DocumentAddonLoc", "Unable to Set Location");
        }
    }

    //For Generic Addon Click behaviour
    private void OpenDocumentAddon(final DocumentAddon doc_addon) {
        // The view time goes to the stored row: a marker holds the addon as it was loaded, and
        // saving that copy would undo the server id and edits stored since.
        (doc_addon.getId() == null ? doc_addon : DocumentAddon.findById(DocumentAddon.class, doc_addon.getId())).setLastViewedTimeDevice(System.currentTimeMillis());
        try {
            doc_addon.getSourceDocument().getLocationLocal();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            doc_addon.getSourceDocumentFile().getFileLocationLocal();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Type 99 behaves like pressing the floating action button, and type 4 opens bookmarks.
        // Other types do nothing.
        if (doc_addon.getAddonType() == 99) {
            actionButton.performClick();
        } else if (doc_addon.getAddonType() == 1) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.note_dialog);

            TextView text = (TextView) dialog.findViewById(R.id.text);
            text.setText(doc_addon.getDescription());
            ImageView modify = (ImageView) dialog.findViewById(R.id.modify);
            ImageView delete = (ImageView) dialog.findViewById(R.id.delete);
            ImageView read = (ImageView) dialog.findViewById(R.id.read);
            ImageView share = (ImageView) dialog.findViewById(R.id.share);

            read.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReadAloudText(doc_addon.getDescription());

                    dialog.dismiss();
                }
            });

            modify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditNote(doc_addon);
                    dialog.dismiss();
                }
            });

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The dialog is dismissed before deleting, and the fragment is refreshed so
                    // the removed marker disappears.
                    dialog.dismiss();
                    qf.deleteDocumentAddon(doc_addon);
                    UpdateFragment(true);
                }
            });
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cf.shareText(TITLE, doc_addon.getDescription() + "\n\nShared using Calveno");
                }
            });
            dialog.show();
        } else if (doc_addon.getAddonType() == 2) {

            final Document added_doc = doc_addon.getDestinationDocument();


            if (added_doc != null) {
                final Dialog dialog_pin = new Dialog(context, R.style.FloatingDialog);
                dialog_pin.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog_pin.setContentView(R.layout.pin_dialog);

                ImageView img = (ImageView) dialog_pin.findViewById(R.id.img_thumbnail);
                final TextView text = (TextView) dialog_pin.findViewById(R.id.text);
                qf.setFileImage(img, added_doc.getExtension(), added_doc.getLocationLocal(), added_doc.getLocationImageLocal(), 1);

                text.setText(doc_addon.getDestinationDocument().getTitle());

                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qf.OpenDocumentInReader(added_doc);
                        dialog_pin.dismiss();
                    }
                });

                ((ImageView) dialog_pin.findViewById(R.id.open)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qf.OpenDocumentInReader(added_doc);
                        dialog_pin.dismiss();
                    }
                });

                ((ImageView) dialog_pin.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qf.deleteDocumentAddon(doc_addon);
                        UpdateFragment(true);
                        dialog_pin.dismiss();
                    }
                });
                dialog_pin.show();
            } else {
                // A link whose destination no longer exists is deleted on first tap, and the user
                // is told.
                qf.deleteDocumentAddon(doc_addon);
                UpdateFragment(true);
                Toast.makeText(context, "The Reference Document is not available", Toast.LENGTH_SHORT).show();
            }


        } else if (doc_addon.getAddonType() == 3) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.note_dialog);

            TextView text = (TextView) dialog.findViewById(R.id.text);
            text.setText(doc_addon.getDescription());
            ImageView share = (ImageView) dialog.findViewById(R.id.share);
            ImageView modify = (ImageView) dialog.findViewById(R.id.modify);
            ImageView reader = (ImageView) dialog.findViewById(R.id.read);
            // Highlights reuse the note dialog with editing hidden. Only read, share and delete
            // are offered.
            modify.setVisibility(View.GONE);
            ImageView delete = (ImageView) dialog.findViewById(R.id.delete);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cf.shareText(TITLE, doc_addon.getDescription() + "\n\nShared using Calveno");
                }
            });
            reader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReadAloudText(doc_addon.getDescription());
                    dialog.dismiss();
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    qf.deleteDocumentAddon(doc_addon);
                    // Highlight drawing runs again after the delete, but highlights already drawn
                    // stay visible until the book is reopened, as the message says.
                    if (FILE_EXT.equals("pdf")) {
                        PDFhighlight();
                    } else if (FILE_EXT.equals("epub")) {
                        EPUBhighlight();
                    }
                    UpdateFragment(true);
                    cf.showMessage("Highlight will be removed when you reopen the book", 3);
                }
            });
            dialog.show();
        } else if (doc_addon.getAddonType() == 4) {
            OpenBookmarks(doc_addon);
        }
    }

    private void EditNote(final DocumentAddon doc_addon) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.note_dialog_edit);
        final EditText text = (EditText) dialog.findViewById(R.id.text);
        text.setText(doc_addon.getDescription());
        ((ImageView) dialog.findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String note = text.getText().toString();
                // The edit is applied to a freshly loaded copy of the record. The remote update
                // runs only when getDocumentAddonId() is positive.
                DocumentAddon doc_addon1 = DocumentAddon.findById(DocumentAddon.class, doc_addon.getId());
                doc_addon1.setDescription(note);

                UpdateFragment(true);
                dialog.dismiss();

                if (doc_addon1.getDocumentAddonId() > 0) {
                    qf.UpdateDocumentAddon(doc_addon1);
                }
            }
        });
        dialog.show();
    }

    /**
     * Opens a note editor whose save button stores the text as a note addon on the current page of
     * the opened file.
     */
    private void CreateNote(){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.note_dialog_edit);

        final EditText text=(EditText) dialog.findViewById(R.id.text);
        text.setText("");
        final ImageView save = (ImageView) dialog.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                int seq = 0;
                if (all_document_filtered != null){
                    // New pins cycle through ten vertical slots spaced 0.05 apart, starting at
                    // 0.10, so slot 0 is 0.10 and slot 9 is 0.55. With 13 addons listed, seq is 3
                    // and the pin lands at 0.25. A null list always gives slot 0.
                    seq = all_document_filtered.size()%10;
                }
                // Type 1 is a note. The same slot offset is passed both raw and through
                // getProgress, so any change to the formula must update both arguments.
                DocumentAddon DA = qf.addDocumentAddonQuite(1, text.getText().toString(), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(), getProgress((float) (seq*0.05) + 0.10f), 0.9f, ((float) (seq*0.05) + 0.10f), 0,0, null, null, 0, 0, 0.0f);
                UpdateFragment(true);
                qf.UpdateDocumentAddon(DA);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows a browser dialog at url. The page can be pinned to the current page, added as a
     * standalone document, or dismissed. sub_title is passed to getWebTitle with the WebView.
     */
    public void PinUrl(String url, final String sub_title) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity(), R.style.FloatingDialog);
        // Input without an http or https scheme is treated as a search term. Empty input opens the
        // search home page. The url must not be null, because startsWith is called on it first.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.equals("")) {
                url = "https://google.com";
            } else {
                // UTF-8 is always available, so the catch only guards the checked exception and
                // falls back to the unencoded text.
                try {
                    url = "https://www.google.com/search?q=" + URLEncoder.encode(url, "UTF-8");
                } catch (Exception z) {
                    url = "https://www.google.com/search?q=" + url;
                }
            }
        }
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.dialog_url_pin, null, false);
        final WebView dialogWV = (WebView) convertView.findViewById(R.id.dialog_webview);
        final EditText address = (EditText) convertView.findViewById(R.id.address);
        {
            address.setSelectAllOnFocus(true);
            address.setText(url);
            // An org type of 3 makes the address bar read-only, so those users can only browse
            // from the given page.
            if(org_type_value == 3) {
                address.setFocusable(false);
                address.setClickable(false);
                address.setCursorVisible(false);
                address.setFocusableInTouchMode(false);
            }
            else{
                address.setFocusable(true);
                address.setClickable(true);
                address.setCursorVisible(true);
                address.setFocusableInTouchMode(true);
            }

            dialogWV.getSettings().setJavaScriptEnabled(true);
            dialogWV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            dialogWV.getSettings().setBuiltInZoomControls(true);
            dialogWV.getSettings().setDisplayZoomControls(false);
            dialogWV.getSettings().setLoadWithOverviewMode(true);
            dialogWV.getSettings().setUseWideViewPort(true);
            dialogWV.loadUrl(url);
            // Downloads are not handled in the dialog. They go to whichever app resolves
            // ACTION_VIEW for the link.
            dialogWV.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String u, String s, String s1, String s2, long l) {
                    Uri browserinturi = Uri.parse(u);
                    Intent browserint = new Intent(Intent.ACTION_VIEW, browserinturi);
                    startActivity(browserint);
                }
            });
            alertDialog.setPositiveButton("Pin it", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Pins the page the WebView shows now, which may differ from the URL passed in
                    // after the user has navigated.
                    String url = dialogWV.getUrl();
                    int seq = 0;
                    if (all_document_filtered != null){
                        seq = all_document_filtered.size()%10;
                    }
                    final Document D = qf.getDocumentbyLocation(url,url);
                    if (D != null){
                        // The current page is already a known document, so the pin links to it
                        // instead of creating a duplicate.
                        DocumentAddon DA = qf.addDocumentAddonQuite(2, qf.getWebTitle(dialogWV,sub_title), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(), getProgress((float) (seq*0.05) + 0.10f), 0.9f, ((float) (seq*0.05) + 0.10f), 0,0, D, null, 0, 0, 0.0f);
                        qf.UpdateDocumentAddon(DA);
                    }
                    else {
                        // An unknown page becomes a new type-2 document under the opened
                        // document's subject, and its URL doubles as the remote image location.
                        final Document new_url = qf.addDocumentQuite(qf.getWebTitle(dialogWV,sub_title), cf.get_file_ext(url), 2, Doc.getSubject(), url, "");
                        new_url.setLocationImageRemote(url);
                        new_url.save();
                        final DocumentAddon DA = qf.addDocumentAddonQuite(2, qf.getWebTitle(dialogWV,sub_title), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(), getProgress((float) (seq*0.05) + 0.10f), 0.9f, ((float) (seq*0.05) + 0.10f), 0,0, new_url, null, 0, 0, 0.0f);
                        // The document and addon are persisted off the UI thread. UpdateFragment
                        // below runs without waiting for this thread.
                        Thread t2 = new Thread(new Runnable() {
                            public void run() {
                                qf.UpdateDocument(new_url);
                                qf.UpdateDocumentAddon(DA);
                            }
                        });
                        t2.start();
                    }
                    UpdateFragment(true);
                    dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton("Add to Calveno", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // AlertDialog buttons dismiss the dialog themselves, which is why this handler
                    // does not call dismiss.
                    String url = dialogWV.getUrl();
                    // A page that is already stored only gets a toast and is not added twice.
                    Document D = qf.getDocumentbyLocation(url,url);
                    if (D != null) {
                        Toast.makeText(context, "This link is already added", Toast.LENGTH_SHORT).show();
                    } else {
                        Document new_url = qf.addDocumentQuite(qf.getWebTitle(dialogWV,sub_title), cf.get_file_ext(url), 2, Doc.getSubject(), url, "");
                        qf.UpdateDocument(new_url);
                    }
                }
            });
            alertDialog.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final ImageButton back = (ImageButton) convertView.findViewById(R.id.back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialogWV.canGoBack())
                    {
                        dialogWV.goBack();
                    }
                }
            });
            final ImageButton go = (ImageButton) convertView.findViewById(R.id.action_browser);
            go.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!address.getText().toString().startsWith("http://") && !address.getText().toString().startsWith("https://")) {
                        String z;
                        try {
                            z = "https://www.google.com/search?q=" + URLEncoder.encode(address.getText().toString(), "UTF-8");
                        } catch (Exception e) {
                            z = "https://www.google.com/search?q=" + address.getText().toString();
                        }
                        dialogWV.loadUrl(z);
                    } else {
                        dialogWV.loadUrl(address.getText().toString());
                    }
                }
            });
            // Both overloads keep the address bar in step with in-page navigation. The String form
            // serves devices before API 24 and the request form serves API 24 and later.
            dialogWV.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    address.setText(url);
                    dialogWV.loadUrl(url);
                    return true;
                }
                @TargetApi(Build.VERSION_CODES.N)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    address.setText(request.getUrl().toString());
                    dialogWV.loadUrl(request.getUrl().toString());
                    return true;
                }
            });
            alertDialog.setView(convertView);
            final AlertDialog D = alertDialog.create();
            // The WebView is destroyed whenever the dialog closes, so no button handler may touch
            // dialogWV after dismissal.
            D.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogWV.destroy();
                }
            });
            D.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            D.show();
        }
    }

    /**
     * Lets the user pick an existing document and pins it to the current page.
     */
    private void PinDocument(){
        Dialog dialog = qf.getSearchDocumentDialog("", false, Doc.getId());
        final ListView study_area_list = (ListView) dialog.findViewById(R.id.search_study_area_list);
        final Dialog d = dialog;
        study_area_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                // The picked document is linked as a type-2 pin with the same rotating slot as
                // notes and URLs.
                Document D = (Document) (study_area_list.getAdapter().getItem(position));
                int seq = 0;
                if (all_document_filtered != null){
                    seq = all_document_filtered.size()%10;
                }
                DocumentAddon DA = qf.addDocumentAddonQuite(2, D.getTitle(), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(), getProgress((float) (seq*0.05) + 0.10f), 0.9f, ((float) (seq*0.05) + 0.10f), 0,0, D, null, 0, 0, 0.0f);
                UpdateFragment(true);
                qf.UpdateDocumentAddon(DA);
                d.dismiss();
            }
        });
        dialog.show();
    }


    private void CreateBookmark(){
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.FloatingDialog);
        alert.setTitle("Add a Bookmark");
        final EditText input = new EditText(context);
        input.setHint("Name the Bookmark");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
        input.setHintTextColor(ContextCompat.getColor(context, R.color.myTextInputHintColor));
        alert.setView(input);
        alert.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Type 4 is a bookmark. It attaches to Doc itself rather than the source document,
                // with a fixed 0.1 slot and zero progress. An empty name is accepted.
                DocumentAddon DA = qf.addDocumentAddonQuite(4, input.getText().toString(), Doc, DocFile, toc_id, get_page(), getProgress(0.0f), 0.9f, 0.1f, 0,0, null, null, 0, 0, 0.0f);
                UpdateFragment(true);
                qf.UpdateDocumentAddon(DA);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    private void PinImage(){
        // Below API 29 the image picker library is used. From API 29 the system document picker is
        // used with multi-select. Both branches use IMAGES_PIN so one result handler serves both.
        if (android.os.Build.VERSION.SDK_INT < 29){
            ImagePicker.Companion.with(getActivity()).compress(1024).maxResultSize(1024, 1024).start(IMAGES_PIN);
        }
        else{
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, IMAGES_PIN);
        }
    }
    private void PinFile(){
        // Both API paths use FILE_CHOOSER_PIN so that onActivityResult handles them the same way.
        if (android.os.Build.VERSION.SDK_INT < 29){
            Intent intent = new Intent(getActivity(), FileChooser.class);
            intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.MULTIPLE_SELECTION.ordinal());
            startActivityForResult(intent, FILE_CHOOSER_PIN);
        }
        else{
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, FILE_CHOOSER_PIN);
        }
    }

    /**
     * Lets the user pick an existing document and appends it to Doc as a new file.
     */
    private void AddDocumentToDocument(){
        Dialog dialog = qf.getSearchDocumentDialog("", false, Doc.getId());
        final ListView study_area_list = (ListView) dialog.findViewById(R.id.search_study_area_list);
        final Dialog d = dialog;
        study_area_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                Document document = (Document) (study_area_list.getAdapter().getItem(position));
                // The new file's index is the current file count, so it is appended last. With 3
                // files it gets index 3.
                DocumentFile file = qf.addDocumentFileQuite(Doc, qf.ListDocumentFilesByDocument(Doc).size(), document.getLocationLocal(), document.getLocationImageLocal(), document.getTitle());
                // Remote locations are copied onto the file before it is saved, so the saved copy
                // keeps the source's links.
                file.setFileLocationRemote(document.getLocationRemote());
                file.setFileLocationImageRemote(document.getLocationImageRemote());
                qf.UpdateDocumentFile(file);
                // A "dir" document opens in the reader as a whole. Any other document is shown as
                // the newly added file.
                if (document != null && document.getExtension().equals("dir")) {
                    qf.OpenDocumentInReader(document);
                } else {
                    OpenDocumentFile(file, null);
                }
                UpdateFragment(true);
                UpdateLeftNavigationTOC();
                d.dismiss();
            }
        });
        dialog.show();
        // Returning true consumes the long press, so it does not also fire the item click.
        study_area_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                cf.showMessage("Multi Select from Study Area: Coming Soon", 2);
                return true;
            }});

    }

    private void AddImageToDocument(){
        // Nothing happens when cf.getPermission returns false. The user has to start the action
        // again.
        if(!cf.getPermission(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}))
            return;
        if (android.os.Build.VERSION.SDK_INT < 29){
            ImagePicker.Companion.with(getActivity()).compress(1024).maxResultSize(1024, 1024).start(IMAGES_ADD);
        }
        else{
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, IMAGES_ADD);
        }
    }
    private void AddFileToDocument(){
        if(!cf.getPermission(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}))
            return;

        if (android.os.Build.VERSION.SDK_INT < 29){
            Intent intent = new Intent(getActivity(), FileChooser.class);
            intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.MULTIPLE_SELECTION.ordinal());
            startActivityForResult(intent, FILE_CHOOSER_ADD);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, FILE_CHOOSER_ADD);
        }
    }

    /**
     * Shows a browser dialog whose current page can be appended to Doc as a new file.
     */
    private void AddUrlToDocument(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context , R.style.FloatingDialog);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.dialog_url_pin, null, false);
        final WebView dialogWV = (WebView) convertView.findViewById(R.id.dialog_webview);
        final EditText address = (EditText) convertView.findViewById(R.id.address);
        {
            address.setSelectAllOnFocus(true);
            // The dialog always starts at the search home page. Only the URL showing when "Add" is
            // pressed is stored.
            address.setText("http://google.com");

            dialogWV.getSettings().setJavaScriptEnabled(true);
            dialogWV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            dialogWV.getSettings().setBuiltInZoomControls(true);
            dialogWV.getSettings().setDisplayZoomControls(false);
            dialogWV.getSettings().setLoadWithOverviewMode(true);
            dialogWV.getSettings().setUseWideViewPort(true);
            dialogWV.loadUrl("http://google.com");
            alertDialog.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String url = dialogWV.getUrl();
                    // The file is appended after the existing files and titled with the page title
                    // at the moment "Add" is pressed.
                    DocumentFile file = qf.addDocumentFileQuite(Doc, qf.ListDocumentFilesByDocument(Doc).size(), url, "", dialogWV.getTitle());
                    file.setFileLocationRemote(url);
                    SetView(url, dialogWV.getTitle(), null);
                    UpdateFragment(true);
                    dialog.dismiss();
                    qf.UpdateDocumentFile(file);
                }
            });
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final ImageButton back = (ImageButton) convertView.findViewById(R.id.back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialogWV.canGoBack())
                    {
                        dialogWV.goBack();
                    }
                }
            });
            final ImageButton go = (ImageButton) convertView.findViewById(R.id.action_browser);
            go.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same scheme check as the pin dialog applies. Text without http or https
                    // is searched instead of loaded.
                    String url = address.getText().toString();
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        String z;
                        try {
                            z = "https://www.google.com/search?q=" + URLEncoder.encode(url, "UTF-8");
                        } catch (Exception e) {
                            z = "https://www.google.com/search?q=" + url;
                        }
                        dialogWV.loadUrl(z);
                    } else {
                        dialogWV.loadUrl(url);
                    }
                }
            });
            dialogWV.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    address.setText(url);
                    dialogWV.loadUrl(url);
                    return true;
                }
                @TargetApi(Build.VERSION_CODES.N)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    address.setText(request.getUrl().toString());
                    dialogWV.loadUrl(request.getUrl().toString());
                    return true;
                }
            });
            alertDialog.setView(convertView);
            AlertDialog D = alertDialog.create();
            D.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            D.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            int current_document_count = 0;
            if (all_document_filtered != null) {
                // Only the last digit of the pin count is used, so the offset below repeats every
                // ten pins. For example, 23 pins give 3 and 10 pins give 0.
                current_document_count = all_document_filtered.size() % 10;
            }
            if (requestCode == IMAGES_PIN) {
                ArrayList<String> files = new ArrayList<>();
                // Before Android Q the picker hands back a file path directly. From Q on, the
                // selected URIs are first copied into a temp folder so that later steps always
                // receive plain file paths.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    // This branch always yields exactly one file, while the Q and later branch may
                    // yield several.
                    files.add(ImagePicker.Companion.getFile(data).getAbsolutePath());
                } else {
                    files = qf.CopyUrisFromIntentToTempFolder(data);
                }

                if (files.size() != 0) {
                    // A single image becomes its own document whose local location is the copied
                    // file itself.
                    if (files.size() == 1) {
                        String file_path = files.get(0);
                        Document new_doc = qf.addDocumentQuite(cf.getFileTitle(file_path), cf.get_file_ext(file_path), 3, Doc.getSubject(), "", "");

                        final String path = qf.CopyFileToUserFolder(file_path, new_doc.getId());
                        new_doc.setLocationLocal(path);

                        // The value ranges from 0.1 (count 0) to 0.55 (count 9). For example, a
                        // count of 3 gives 0.1 + 3 * 0.05 = 0.25.
                        final float progress = 0.1f + (float) (current_document_count * 0.05);
                        final DocumentAddon docAddon = qf.addDocumentAddonQuite(2, new_doc.getTitle(), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(), getProgress(progress), 0.9f, progress, 0, 0, new_doc, null, 0, 0, 0);

                        // The document and its addon are updated off the main thread. The records
                        // were already created above, so the UI refresh at the end does not wait
                        // for this.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                qf.UpdateDocument(new_doc);
                                qf.UpdateDocumentAddon(docAddon);
                            }
                        }).start();
                    } else if (files.size() > 1) {
                        // Several images are grouped under one new document of type "dir". Its
                        // local location is the per-document user folder that CopyFileToUserFolder
                        // fills using the same id.
                        Document new_doc = qf.addDocumentQuite(cf.getFileTitle(Doc.getTitle() + " Pinned Images"), "dir", 3, Doc.getSubject(), "", "");
                        new_doc.setLocationLocal(qf.get_download_path() + "userfiles/" + new_doc.getId() + "/");

                        ArrayList<String> files_tmp = new ArrayList<>();
                        files_tmp.addAll(files);
                        for (int i = 0; i < files_tmp.size(); i++) {
                            String path = qf.CopyFileToUserFolder(files_tmp.get(i), new_doc.getId());
                            // Pages inside the new folder document are numbered from 1 in
                            // selection order.
                            qf.addDocumentFileQuite(new_doc, i + 1, path, "", cf.getFileTitle(path));
                        }
                        final float progress = 0.1f + (float) (current_document_count * 0.05);
                        final DocumentAddon docAddon = qf.addDocumentAddonQuite(2, new_doc.getTitle(), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(), getProgress(progress), 0.9f, progress, 0, 0, new_doc, null, 0, 0, 0);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                qf.UpdateDocument(new_doc);
                                // Every file of the new folder document is updated before the
                                // addon, and cloud sync for each file runs last.
                                List<DocumentFile> df = qf.ListDocumentFilesByDocument(new_doc);
                                for (int i = 0; i < df.size(); i++) {
                                    qf.UpdateDocumentFile(df.get(i));
                                }
                                qf.UpdateDocumentAddon(docAddon);
                                for (int i = 0; i < df.size(); i++) {
                                    qf.CloudFileDocumentFileSync(df.get(i));
                                }
                            }
                        }).start();
                    }
                }
                // The fragment is refreshed even when the selection produced no files.
                UpdateFragment(true);
            } else if (requestCode == FILE_CHOOSER_PIN) {
                ArrayList<String> files = new ArrayList<>();
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    // The picker returns its selection as a list of Uris under this extra, and
                    // each Uri's path is used as a file path.
                    ArrayList<Uri> filePath = data.getParcelableArrayListExtra("SELECTED_ITEMS");
                    for (int i = 0; i < filePath.size(); i++) {
                        files.add(filePath.get(i).getPath());
                    }
                } else {
                    files.addAll(qf.CopyUrisFromIntentToTempFolder(data));
                }

                if (qf.IsConvertable(files)) {
                    // setCancelable(false) forces an explicit choice between online conversion and
                    // keeping the original files.
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.FloatingDialog);
                    builder.setTitle("Convert this file Online?");
                    builder.setMessage("This/These format is not natively supported by Calveno. It needs to be convert it into a Calveno supported format online. You need to be connected to internet to perform the conversion")
                            .setCancelable(false)
                            .setPositiveButton("Convert", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    final Dialog progressDialog = cf.getRotatingProgressDialog();
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    progressDialog.show();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Online conversion needs the network, so it runs on a
                                            // worker thread. The result is handed back to the main
                                            // thread before pins are added and the progress dialog
                                            // is closed.
                                            final ArrayList<String> files_tmp = qf.ConvertFilesOnline(files);
                                            android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                                            Runnable myRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    AddFilesAsPins(files_tmp);
                                                    progressDialog.dismiss();
                                                }
                                            };
                                            mainHandler.post(myRunnable);
                                        }
                                    }).start();
                                    // Closing the prompt here does not stop the conversion started
                                    // above; the progress dialog stays up until the posted result
                                    // runs.
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton("Keep Original", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                    // Without conversion, extractable input is unpacked first and
                                    // its contents are pinned instead of the original files.
                                    if (qf.IsExtractable(files)) {
                                        AddFilesAsPins(qf.ExtractFiles(files));
                                    } else {
                                        AddFilesAsPins(files);
                                    }
                                }
                            });
                    builder.show();
                } else if (qf.IsExtractable(files)) {
                    AddFilesAsPins(qf.ExtractFiles(files));
                } else {
                    AddFilesAsPins(files);
                }

            } else if (requestCode == IMAGES_ADD) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> files_tmp = new ArrayList<>();
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                            files_tmp.add(ImagePicker.Companion.getFilePath(data));
                        } else {
                            files_tmp.addAll(qf.CopyUrisFromIntentToTempFolder(data));
                        }

                        List<DocumentFile> df = qf.ListDocumentFilesByDocument(Doc);
                        for (int i = 0; i < files_tmp.size(); i++) {
                            String path = qf.CopyFileToUserFolder(files_tmp.get(i), Doc.getId());
                            // Numbering continues after the document's existing files. With 3
                            // files already present, two new images get positions 4 and 5.
                            qf.addDocumentFileQuite(Doc, df.size() + i + 1, path, "", cf.getFileTitle(path)).save();
                            // After the loop these fields hold the last copied file, so the view
                            // opens the most recently added image.
                            FILE_LOCATION = path;
                            TITLE = cf.getFileTitle(path);
                        }

                        // This block runs on a worker thread, so SetView and UpdateFragment are
                        // posted to the main looper, because Android views may only be touched
                        // from the main thread.
                        android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                SetView(FILE_LOCATION, TITLE, null);
                                UpdateFragment(true);
                            }
                        };
                        mainHandler.post(myRunnable);

                        // The file list is read again so that the update and cloud sync also cover
                        // the records just added. These calls stay on the worker thread and may
                        // run while the posted UI refresh is still pending.
                        List<DocumentFile> df_new = qf.ListDocumentFilesByDocument(Doc);
                        for (int i = 0; i < df_new.size(); i++) {
                            qf.UpdateDocumentFile(df_new.get(i));
                        }
                        for (int i = 0; i < df_new.size(); i++) {
                            qf.CloudFileDocumentFileSync(df_new.get(i));
                        }
                    }
                }).start();

            } else if (requestCode == FILE_CHOOSER_ADD) {
                ArrayList<String> files = new ArrayList<>();
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    ArrayList<Uri> filePath = data.getParcelableArrayListExtra("SELECTED_ITEMS");
                    for (int i = 0; i < filePath.size(); i++) {
                        files.add(filePath.get(i).getPath());
                    }
                } else {
                    files.addAll(qf.CopyUrisFromIntentToTempFolder(data));
                }

                // An empty selection adds nothing and shows no prompt.
                if (files.size() > 0) {
                    if (qf.IsConvertable(files)) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.FloatingDialog);
                        builder.setTitle("Convert this file Online?");
                        builder.setMessage("This/These format is not natively supported by Calveno. It needs to be convert it into a Calveno supported format online. You need to be connected to internet to perform the conversion")
                                .setCancelable(false)
                                .setPositiveButton("Convert", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        final Dialog progressDialog = cf.getRotatingProgressDialog();
                                        progressDialog.setCanceledOnTouchOutside(false);
                                        progressDialog.show();
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                final ArrayList<String> files_tmp = qf.ConvertFilesOnline(files);
                                                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                                                Runnable myRunnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AddFilesAsDocumentFiles(files_tmp);
                                                        progressDialog.dismiss();
                                                    }
                                                };
                                                mainHandler.post(myRunnable);
                                            }
                                        }).start();
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("Keep Original", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                        if (qf.IsExtractable(files)) {
                                            AddFilesAsDocumentFiles(qf.ExtractFiles(files));
                                        } else {
                                            AddFilesAsDocumentFiles(files);
                                        }
                                    }
                                });
                        builder.show();
                    } else if (qf.IsExtractable(files)) {
                        AddFilesAsDocumentFiles(qf.ExtractFiles(files));
                    } else {
                        AddFilesAsDocumentFiles(files);
                    }
                }

            } else if (requestCode == SUMMERNOTE_FILE_ADD) {
                // Summernote editor results are forwarded unchanged.
                summernote.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    private void AddFilesAsDocumentFiles(ArrayList<String> files) {
        List<DocumentFile> df_tmp = qf.ListDocumentFilesByDocument(Doc);
        List<DocumentFile> added_files = new ArrayList<DocumentFile>();
        for (int i = 0; i < files.size(); i++) {

            String path = qf.CopyFileToUserFolder(files.get(i), Doc.getId());
            // Positions continue after the document's current files, starting at the existing
            // count plus one. The records are created on the calling thread before the view
            // switches to the last file.
            DocumentFile df = qf.addDocumentFileQuite(Doc, df_tmp.size() + i + 1, path, "", cf.getFileTitle(path));
            FILE_LOCATION = path;
            TITLE = cf.getFileTitle(path);
            added_files.add(df);
        }

        SetView(FILE_LOCATION, TITLE, null);
        UpdateFragment(false);

        // Only the files added by this call are updated and synced, off the main thread, after the
        // view already shows them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < added_files.size(); i++) {
                    qf.UpdateDocumentFile(added_files.get(i));
                }
                for (int i = 0; i < added_files.size(); i++) {
                    qf.CloudFileDocumentFileSync(added_files.get(i));
                }
            }
        }).start();

    }


    /**
     * Turns the selected files into pins attached to the open document. One file becomes a single
     * document of type 2. Several files become one folder document holding them all as numbered
     * pages. An empty list does nothing.
     */
    private void AddFilesAsPins(ArrayList<String> files) {

        int current_document_count = all_document_filtered.size() % 10;
        if (files.size() != 0) {
            if (files.size() == 1) {
                final Document new_doc = qf.addDocumentQuite(cf.getFileTitle(files.get(0)), cf.get_file_ext(files.get(0)), 2, Doc.getSubject(), "", "");
                final String path = qf.CopyFileToUserFolder(files.get(0), new_doc.getId());
                new_doc.setLocationLocal(path);

                final float progress = 0.1f + (float) (current_document_count * 0.05);
                final DocumentAddon docAddon = qf.addDocumentAddonQuite(2, new_doc.getTitle(), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(), getProgress(progress), 0.9f, progress, 0, 0, new_doc, null, 0, 0, 0);

                // The fragment is refreshed before the background update, so the new pin shows
                // without waiting for that work.
                UpdateFragment(true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        qf.UpdateDocument(new_doc);
                        qf.UpdateDocumentAddon(docAddon);
                    }
                }).start();
            } else if (files.size() > 1) {
                // The new document is saved before its id is used to build the folder path and to
                // copy the files into it.
                final Document new_doc = qf.addDocumentQuite(cf.getFileTitle(Doc.getTitle()) + " Pinned Files", "dir", 2, Doc.getSubject(), "", "");
                new_doc.save();
                new_doc.setLocationLocal(qf.get_download_path() + "userfiles/" + new_doc.getId() + "/");

                for (int i = 0; i < files.size(); i++) {
                    String path = qf.CopyFileToUserFolder(files.get(i), new_doc.getId());
                    qf.addDocumentFileQuite(new_doc, i + 1, path, "", cf.getFileTitle(files.get(i)));
                }

                final float progress = 0.1f + (float) (current_document_count * 0.05);
                final DocumentAddon docAddon = qf.addDocumentAddonQuite(2, new_doc.getTitle(), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(), getProgress(progress), 0.9f, progress, 0, 0, new_doc, null, 0, 0, 0);

                UpdateFragment(true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        qf.UpdateDocument(new_doc);

                        List<DocumentFile> df = qf.ListDocumentFilesByDocument(new_doc);
                        for (int i = 0; i < df.size(); i++) {
                            qf.UpdateDocumentFile(df.get(i));
                        }
                        for (int i = 0; i < df.size(); i++) {
                            qf.CloudFileDocumentFileSync(df.get(i));
                        }
                        qf.UpdateDocumentAddon(docAddon);
                    }
                }).start();
            }
        }
    }

    /**
     * Rebuilds the action button on the main thread, so it may be called from any thread. The
     * button is hidden while no file is open. With a document loaded it opens the add-content
     * menu; otherwise it adds the opened file to Calveno.
     */
    public void ReloadActionButton() {
        android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (FILE_LOCATION.equals("") && actionButton != null) {
                        actionButton.hide();
                    } else if (actionButton != null) {
                        actionButton.show();
                        linearLayout.setVisibility(View.VISIBLE);
                    }

                    if (Doc != null && actionButton != null) {
                        actionButton.setImageResource(R.drawable.ic_action_add);
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                addOnClick();
                            }

                            /* Add Button Clicked Function */
                            public void addOnClick() {

                                // The open animation and the add-content dialog both run only
                                // while clicked is true.
                                setVisibility(clicked);
                                setAnimation(clicked);
                            }

                            /* Opens the add-content dialog when clicked */
                            private void setAnimation(boolean clicked) {
                                if (clicked) {
                                    AddContent();
                                }
                            }


                            /* Starts the open animation when clicked */
                            private void setVisibility(boolean clicked) {
                                if (clicked) {
                                    actionButton.startAnimation(rotateOpen);
                                }
                            }
                        });
                    } else if (actionButton != null) {
                        actionButton.setImageResource(R.drawable.add_calveno);
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                addOpenedFileToCalveno();
                            }
                        });
                    }

                    // Fullscreen hides the button whatever was decided above, while the layout
                    // stays visible.
                    if (fullscreen) {
                        actionButton.hide();
                        linearLayout.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    cf.LogOutput("ActionButton", e);
                }
            }
        };
        mainHandler.post(myRunnable);


    }

    /**
     * Shows the add-content menu as a small undimmed dialog anchored to the bottom-right corner,
     * above the action button.
     */
    private void AddContent() {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(GetSortLayout(dialog));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowAttributes = window.getAttributes();

        // The width and the offset from the bottom are given in display-independent units and
        // converted to pixels here.
        windowAttributes.width = cf.ConvertIntoPixel(200);
        windowAttributes.y = cf.ConvertIntoPixel(100);
        windowAttributes.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // The dim flag is cleared so the content behind the menu stays fully visible.
        windowAttributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowAttributes);

        dialog.show();
        // Cancelling the menu plays the closing rotation so the button returns to its resting
        // look.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                actionButton.startAnimation(rotateClose);
            }
        });
    }

    //Menu Tab clicks
    private View GetSortLayout(Dialog dialog) {
        ListView modeList = new ListView(getActivity());
        modeList.setDivider(null);
        modeList.setDividerHeight(0);
        modeList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        List<NavigationItem> NavigationList = new ArrayList<>();
        if(org_type_value == 3){
            NavigationList.add(new NavigationItem("Study Area", cf.DrawableTintedIcon(R.drawable.ic_studyarea, tf.GetIconColorActionDialog())));
            NavigationList.add(new NavigationItem("File", cf.DrawableTintedIcon(R.drawable.ic_file, tf.GetIconColorActionDialog())));
            NavigationList.add(new NavigationItem("Image", cf.DrawableTintedIcon(R.drawable.ic_image, tf.GetIconColorActionDialog())));

            NavigationList.add(new NavigationItem("Bookmark", cf.DrawableTintedIcon(R.drawable.ic_bookmark, tf.GetIconColorActionDialog())));
            
        }
        else{
        NavigationList.add(new NavigationItem("Note", cf.DrawableTintedIcon(R.drawable.ic_qnote, tf.GetIconColorActionDialog())));
        NavigationList.add(new NavigationItem("Study Area", cf.DrawableTintedIcon(R.drawable.ic_studyarea, tf.GetIconColorActionDialog())));
        NavigationList.add(new NavigationItem("File", cf.DrawableTintedIcon(R.drawable.ic_file, tf.GetIconColorActionDialog())));
        NavigationList.add(new NavigationItem("Image", cf.DrawableTintedIcon(R.drawable.ic_image, tf.GetIconColorActionDialog())));

        NavigationList.add(new NavigationItem("Web link", cf.DrawableTintedIcon(R.drawable.ic_weblink, tf.GetIconColorActionDialog())));
        NavigationList.add(new NavigationItem("Bookmark", cf.DrawableTintedIcon(R.drawable.ic_bookmark, tf.GetIconColorActionDialog())));
        }
        final SimpleImageTextAdapter sita = new SimpleImageTextAdapter(context, NavigationList, R.layout.action_items);
        modeList.setAdapter(sita);
        //Create an onItemClickListener for the ListView
        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> a, final View v, final int position, final long id) {
                if (sita.getItem(position).getText().equals("Note"))  {
                    CreateNote();
                }
                if (sita.getItem(position).getText().equals("Image Note"))  {

                    ImageNote();
                }
                else if (sita.getItem(position).getText().equals("Study Area")) {
                    PinDocument();
                }
                else if (sita.getItem(position).getText().equals("File")) {
                    if(cf.getPermission(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})){
                        PinFile();
                    }
                    else{
                        PinFile();
                    }

                }
                else if (sita.getItem(position).getText().equals("Image")) {
                    if(cf.getPermission(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})){
                        PinImage();
                    }
                    else{
                        PinImage();
                    }
                }
                else if (sita.getItem(position).getText().equals("Web link")) {
                    PinUrl("","");
                }

                else if (sita.getItem(position).getText().equals("Bookmark")) {
                    CreateBookmark();
                }

                dialog.cancel();
            }
        });
        return modeList;
    }

    public void changeWVUrl(final int mode, final WebView view, final String url) {
        if (url.startsWith("calveno://") || url.startsWith("intent://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {

            }
        } else {
            qf.ExitLogout(url, getActivity());
            try {
                Log.d("changeWVUrl", "" + mode + " " + FILE_LOCATION + " " + url + " " + redirect_count);
            } catch (Exception e) {
                e.printStackTrace();
            }
               if ((FILE_EXT.equals("http") || FILE_EXT.equals("https")) && !FILE_LOCATION.equals(url)) {
                   if (Doc != null && DocFile != null && redirect_count == 0) {
                       DocFile.setFileLocationLocal(url);
                       DocFile.setFileLocationRemote(url);
                       qf.UpdateDocumentFile(DocFile);
                       redirect_count++;
                   } else if (Doc != null && DocFile == null && redirect_count == 0) {
                       Doc.setLocationLocal(url);
                       if (Doc.getDocumentId() > 0) {
                           qf.UpdateDocument(Doc);
                       }

                       redirect_count++;
                   } else if (mode == 1) {
                       redirect_count++;
                       DOCUMENT_LOCATION = url;
                       DOCUMENT_EXT = cf.get_file_ext(DOCUMENT_LOCATION);
                       FILE_LOCATION = DOCUMENT_LOCATION;
                       FILE_EXT = DOCUMENT_EXT;
                       Doc = qf.getDocumentbyLocation(FILE_LOCATION, null);
                   }
                   if (mode == 1) {
                       TITLE = "";
                       try {
                           view.loadUrl(url);
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                   } else {
                       TITLE = "";
                   }

                   new Handler(Looper.getMainLooper()).post(new Runnable() {
                       @Override
                       public void run() {
                           try {
                               UpdateFragment(true);
                               UpdateBottomBar();
                               ReloadActionButton();
                           } catch (Exception e) {
                               e.printStackTrace();
                           }
                       }
                   });

               }
        }
    }

    public void TrackActivity() {
        try {
            if (DT != null) {
                if(System.currentTimeMillis() - DT.getStartTime() > 5000) {
                    DT.setEndTime(System.currentTimeMillis());
                    DT.save();
                }
                else{
                    DT.delete();
                }
                DT = null;
            }
            DT = new DocumentTracking(0, qf.getUserId(), null, this.Doc, this.DocFile, toc_id, get_page(), System.currentTimeMillis(), System.currentTimeMillis());
            if (Doc == null) {
                DT.setDocument(null);
                DT.setSelectedSubject(qf.getSelectedSubject());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addOpenedFileToCalveno() {
        if (FILE_EXT.equals("http") || FILE_EXT.equals("https")) {
            Intent sharedIntenExternalUrl = new Intent(context, GetSharedContent.class);
            sharedIntenExternalUrl.setAction(Intent.ACTION_SEND);
            sharedIntenExternalUrl.setType("text/plain");
            sharedIntenExternalUrl.putExtra(Intent.EXTRA_TEXT, FILE_LOCATION);
            startActivity(sharedIntenExternalUrl);
            cf.showMessage("The Document will get added to Study Area", 2);
        } else {
            Intent sharedIntenExternalFile = new Intent(context, GetSharedContent.class);
            sharedIntenExternalFile.setAction(Intent.ACTION_SEND);
            sharedIntenExternalFile.setType("InAppShare");
            sharedIntenExternalFile.putExtra("filenames", FILE_LOCATION + "");
            sharedIntenExternalFile.putExtra("ARG_SECTION_ID", cf.getFromSharedPreferencesInt("LastSelectedSubject", 0));
            startActivity(sharedIntenExternalFile);
            cf.showMessage("The Document will get added to Study Area", 2);
        }
    }

    private void QdocSave() {
        try {
            if (FILE_EXT.equals("qdoc")) {
                String sval = "";
                if (summernote != null) {
                    sval = summernote.getText();
                }
                if (!sval.equals("") && !sval.equals("<p><br></p>")) {
                    BufferedWriter writer = null;
                    try {
                        writer = new BufferedWriter(new FileWriter(FILE_LOCATION));
                        writer.write(sval);
                        new Thread(new Runnable() {
                            public void run() {
                                if (DocFile != null && cf.get_file_ext(DocFile.getFileLocationLocal()).equals("qdoc")) {
                                    DocFile.setRevisionNumberFileLocal(DocFile.getRevisionNumberFileRemote() + 1);
                                    DocFile.setRevisionNumberDataLocal(DocFile.getRevisionNumberDataRemote() + 1);
                                    qf.UpdateDocumentFile(DocFile);
                                    qf.CloudFileDocumentFileSync(DocFile);
                                } else if (Doc != null && cf.get_file_ext(Doc.getLocationLocal()).equals("qdoc")) {
                                    Doc.setRevisionNumberFileLocal(Doc.getRevisionNumberFileRemote() + 1);
                                    Doc.setRevisionNumberDataLocal(Doc.getRevisionNumberDataRemote() + 1);
                                    if (Doc.getDocumentId() > 0) {
                                        qf.UpdateDocument(Doc);
                                    }
                                    Doc.save();
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (writer != null) writer.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Toast.makeText(context, "Document Saved", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private String readTxt(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                outputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputStream.toString();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (actionhide) {
            Configuration config = getResources().getConfiguration();

            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                DocumentReaderActivity.actionBar.hide();
                int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                attrs.flags |= flag;
                getActivity().getWindow().setAttributes(attrs);
            } else {
                DocumentReaderActivity.actionBar.show();
                int flag = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
                WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                attrs.flags |= flag;
                getActivity().getWindow().setAttributes(attrs);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (FILE_LOCATION.contains(".qquiz")) {
            String title = "";
            try {
                if (DocFile != null) {
                    title = DocFile.getTitle();
                } else if (Doc != null) {
                    title = Doc.getTitle();
                }
            } catch (Exception e) {
            }
            SetView(FILE_LOCATION, title, null);
        }
        TrackActivity();

    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d("OnPause", "called");
        QdocSave();
        if (DT != null) {

            DT.setEndTime(System.currentTimeMillis());
            DT.save();
            DT = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("OnStop", "called");

        if (DT != null) {
                DT.setEndTime(System.currentTimeMillis());
                DT.save();
            DT = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts_mode = false;
        } else {
            tts_mode = false;
        }
        if(Doc != null) {
            InternetIntentService iis = new InternetIntentService();
            iis.startDocumentAssociatedDataSync(context, Doc);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        recover_memory();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG + "Attach", "" + getArguments().getInt("" +
                "SelectedSubject"));

    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG + "Detach", "" + getArguments().getInt("" +
                "SelectedSubject"));
    }

    public void recover_memory() {
        try {
            if (PV != null) {
                PV.PDFClose();
            }
            this.PV = null;
            this.summernote = null;
            this.WV = null;
            this.IV = null;
            this.linkAdpater = null;
            this.actionButton = null;
            LastOpened = null;
            this.tts = null;
            this.password = null;
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
        } catch (Exception e) {
        }
    }

    private void RotateAnimationOpenDropDown(ImageView imageView, boolean flag) {
        if (flag) {
            imageView.setRotation(0);
        } else {
            imageView.setRotation(-90);
        }
        RotateAnimation rotate = null;
        if (flag) {
            rotate = new RotateAnimation(-90, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            rotate = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        rotate.setDuration(200);
        rotate.setFillAfter(true);

        imageView.startAnimation(rotate);
    }

    public void NextFile() {
        try {
            Log.d("NextFile", "Called");
            int index_last = 0;
            if (Doc != null) {
                if (Doc.getExtension().equals("dir")) {

                    List<DocumentFile> dir_files = qf.ListDocumentFilesByDocument(Doc);
                    for (int i = 0; i < dir_files.size(); i++) {
                        if (dir_files.get(i).getFileLocationLocal().equals(FILE_LOCATION)) {
                            index_last = i;
                            break;
                        }
                    }
                    int final_index = index_last + 1;
                    if (final_index < dir_files.size()) {
                        dir_files.get(final_index).getFileLocationLocal();
                        DocFile = dir_files.get(final_index);
                        if (DocFile != null) {
                            OpenDocumentFile(DocFile, null);
                        }
                    }

                }
            }
        } catch (Exception e) {
        }
    }

    public void PreviousFile() {
        try {
            Log.d("PreviousFile", "Called");
            int index_last = 0;
            if (Doc != null) {
                if (Doc.getExtension().equals("dir")) {

                    List<DocumentFile> dir_files = qf.ListDocumentFilesByDocument(Doc);
                    for (int i = 0; i < dir_files.size(); i++) {
                        if (dir_files.get(i).getFileLocationLocal().equals(FILE_LOCATION)) {
                            index_last = i;
                            break;
                        }
                    }
                    int final_index = index_last - 1;
                    if (final_index >= 0) {
                        dir_files.get(final_index).getFileLocationLocal();
                        GotoLastPage = true;
                        DocFile = dir_files.get(final_index);
                        if (DocFile != null) {
                            OpenDocumentFile(DocFile, null);
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class DocumentReaderNavRightCategoryAdpaterI extends ExpandableRecyclerAdapter<DocumentAddonCategoryHolder, DocumentAddonHolder> {
        private LayoutInflater mInflator;

        /**
         * Every parent item must be a DocumentAddonCategory and every child a DocumentAddon. The
         * bind methods cast without checking.
         */
        public DocumentReaderNavRightCategoryAdpaterI(
                Context context,
                List<? extends ParentListItem> parentItemList) {
            super(parentItemList);
            mInflator = LayoutInflater.from(context);
        }

        @Override
        public DocumentAddonCategoryHolder onCreateParentViewHolder(
                ViewGroup parentViewGroup) {
            View view = mInflator.inflate(R.layout.document_addon_nav_category, parentViewGroup, false);
            return new DocumentAddonCategoryHolder(view);
        }

        @Override
        public DocumentAddonHolder onCreateChildViewHolder(
                ViewGroup childViewGroup) {
            View view = mInflator.inflate(R.layout.document_addon, childViewGroup, false);
            return new DocumentAddonHolder(view);
        }

        @Override
        public void onBindParentViewHolder(DocumentAddonCategoryHolder parentViewHolder, int position, ParentListItem parentListItem) {
            DocumentAddonCategory c = (DocumentAddonCategory) parentListItem;
            parentViewHolder.bind(c);
        }

        @Override
        public void onBindChildViewHolder(DocumentAddonHolder childViewHolder, int position,
                                          Object childListItem) {
            DocumentAddon qAddon = (DocumentAddon) childListItem;
            childViewHolder.bind(qAddon);
        }
    }

    /**
     * Flat drawer list of addons. Each row shows an icon chosen by addon type and, for type 2, by
     * the destination document's path. Tapping a row closes the drawers and opens that addon.
     */
    public class DocumentReaderNavRightAdpaterI extends RecyclerView.Adapter<DocumentReaderNavRightAdpaterI.DocAddonHolder> {

        Context context ;
        List<DocumentAddon> document_addon ;

        CalvenoFunction qf ;
        CommonFunctions cf ;

        public DocumentReaderNavRightAdpaterI(Context context, List<DocumentAddon> document_addon) {
            this.context = context ;
            this.document_addon = document_addon ;

            qf = new CalvenoFunction(context) ;
            cf = new CommonFunctions(context) ;
        }

        /**
         * Video and YouTube destinations get view type 1. Everything else gets type 2, including
         * an addon with no destination document.
         */
        @Override
        public int getItemViewType(int position) {

            DocumentAddon qAddon = document_addon.get(position) ;

            Document phpDocument = qAddon.getDestinationDocument();
            if(phpDocument != null) {
                String path = phpDocument.getLocationLocal();
                if ( cf.is_video(path) == true || cf.is_youtube_video(path)) {
                    return 1;
                } else {
                    return 2;
                }
            } else {
                return 2;
            }
        }

        @Override
        public DocAddonHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view;
            if (viewType == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_addon, null);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_addon, null);
            }

            return new DocAddonHolder(view) ;
        }

        @Override
        public void onBindViewHolder(DocAddonHolder holder, int position) {

            final DocumentAddon addon = document_addon.get(position) ;

            // The description is the default label. A type 2 addon with a destination document
            // replaces it with that document's title.
            holder.text.setText(addon.getDescription());
            if(addon.getAddonType() == 2)
            {
                if(addon.getDestinationDocument() != null) {
                    holder.text.setText(addon.getDestinationDocument().getTitle()) ;
                }
            }

            // Both are hidden on every bind, so a recycled holder never shows a badge from an
            // earlier item.
            holder.pin_number.setVisibility(View.INVISIBLE);
            holder.pin_image.setVisibility(View.INVISIBLE);
            long diff = System.currentTimeMillis() - addon.getCreatedTimeDevice();
            diff = diff / 1000;
            
            if(addon.getAddonType() == 1) {
                holder.image.setImageResource(R.drawable.ic_pin_note);
            }


            // Type 1 is not matched in this chain and keeps the note icon set above.
            if(addon.getAddonType() == 99)
            {
                holder.image.setImageResource(R.drawable.ic_pin_add);
            } else if(addon.getAddonType() == 2)
            {
                // The order of these checks decides the icon: audio first, then user directory,
                // qdoc and html. The wikipedia and slideshare host checks must stay ahead of the
                // generic web-link branch, which matches the same http/https paths. YouTube links
                // fall through to setFileImage.
                try {
                    String path = addon.getDestinationDocument().getLocationLocal();
                    String ext = addon.getDestinationDocument().getExtension() ;
                    String image = addon.getDestinationDocument().getLocationImageLocal() ;
                    if(cf.is_audio(path))
                    {
                        holder.image.setImageResource(R.drawable.ic_pin_audio);
                    } else if(qf.is_user_directory(addon.getDestinationDocument()))
                    {
                        holder.image.setImageResource(R.drawable.ic_pin_qcollate);
                    } else if(cf.get_file_ext(path).equals("qdoc"))
                    {
                        holder.image.setImageResource(R.drawable.ic_pin_qdoc);
                    } else if(cf.get_file_ext(path).equals("html"))
                    {
                        holder.image.setImageResource(R.drawable.ic_pin_weblink);
                    } else if((cf.get_file_ext(path).equals("http") || cf.get_file_ext(path).equals("https")) && path.contains("wikipedia.org"))
                    {
                        holder.image.setImageResource(R.drawable.ic_pin_wiki);
                    } else if((cf.get_file_ext(path).equals("http") || cf.get_file_ext(path).equals("https")) && path.contains("slideshare.net"))
                    {
                        holder.image.setImageResource(R.drawable.ic_pin_slideshare);
                    } else if((cf.get_file_ext(path).equals("http") || cf.get_file_ext(path).equals("https")) && !cf.is_youtube_video(path))
                    {
                        holder.image.setImageResource(R.drawable.ic_pin_weblink);
                    } else {
                        holder.image.setPadding(cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0));
                        qf.setFileImage(holder.image, ext, path, image, 1);
                    }
                } catch (Exception e)
                {
                    holder.image.setImageResource(R.drawable.ic_helpers_show);
                }
            } else if(addon.getAddonType() == 3)
            {
                holder.image.setImageResource(R.drawable.ic_pin_highlight);
            } else if(addon.getAddonType() == 4)
            {
                holder.image.setImageResource(R.drawable.ic_pin_bookmark);
            }

            {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Close End Drawer
                        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
                        drawer.closeDrawers() ;

                        OpenDocumentAddon(addon) ;

                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return document_addon.size();
        }

        public class DocAddonHolder extends RecyclerView.ViewHolder {

            public TextView text;
            public ImageView image ;
            public ImageView menu ;
            public NotificationBadge pin_number ;
            public ImageView pin_image ;

            public DocAddonHolder(View view) {
                super(view);

                text = (TextView) view.findViewById(R.id.text) ;
                image = (ImageView) view.findViewById(R.id.image) ;
                menu = (ImageView) view.findViewById(R.id.menu) ;
                pin_number = (NotificationBadge) view.findViewById(R.id.pin_number) ;
                pin_image = (ImageView) view.findViewById(R.id.pin_image) ;

                // INVISIBLE alone still reserves the menu's space. Width 0 removes it from the row
                // layout as well.
                ViewGroup.LayoutParams params = menu.getLayoutParams();
                params.width = 0;
                menu.setLayoutParams(params) ;
                menu.setVisibility(View.INVISIBLE) ;
            }
        }
    }

    /**
     * Opens a drawing dialog. Saving writes the drawing as a PNG, creates a document and a type 2
     * addon pointing at it on the current page, then stores both in the background.
     */
    public void ImageNote() {
        // The dialog is created before the listeners so the save and close handlers can dismiss
        // it. Its view is attached only after all buttons are wired.
        final androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context).create();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_drawview, null, false);

        final com.rm.freedrawview.FreeDrawView draw_view = (com.rm.freedrawview.FreeDrawView) dialogView.findViewById(R.id.draw_view) ;
        final ImageView draw_color = (ImageView) dialogView.findViewById(R.id.draw_color) ;
        final ImageView draw_eraser = (ImageView) dialogView.findViewById(R.id.draw_eraser) ;
        ImageView draw_undo = (ImageView) dialogView.findViewById(R.id.draw_undo) ;
        ImageView draw_redo = (ImageView) dialogView.findViewById(R.id.draw_redo) ;
        ImageView draw_ocr = (ImageView) dialogView.findViewById(R.id.draw_ocr) ;
        ImageView draw_save = (ImageView) dialogView.findViewById(R.id.draw_save) ;
        ImageView draw_close = (ImageView) dialogView.findViewById(R.id.draw_close) ;

        draw_color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new ColorPickerPopup.Builder(context)
                        .initialColor(ContextCompat.getColor(context, R.color.white)) // Set initial color
                        .enableAlpha(false) // Enable alpha slider or not
                        .okTitle("Choose")
                        .cancelTitle("Cancel")
                        .showIndicator(true)
                        .showValue(true)
                        .build()
                        .show(v, new ColorPickerPopup.ColorPickerObserver() {
                            @Override
                            public void onColorPicked(int color) {
                                draw_view.setPaintColor(color);
                                // Picking a colour also resets the width to 1 dp, undoing the
                                // eraser's 12 dp stroke.
                                draw_view.setPaintWidthDp(1);
                                draw_color.setColorFilter(color) ;
                            }

                            @Override
                            public void onColor(int color, boolean fromUser) {}
                        });

            }
        });

        draw_eraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The eraser is white paint at 12 dp, not a transparent stroke. It only looks like
                // erasing where the drawing sits on white.
                draw_view.setPaintColor(ContextCompat.getColor(context, R.color.white));
                draw_view.setPaintWidthDp(12);
            }
        });

        draw_redo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                draw_view.redoLast() ;
            }
        });

        draw_undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                draw_view.undoLast() ;
            }
        });

        draw_ocr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cf.showMessage("OCR Clicked", 2) ;

                draw_view.getDrawScreenshot(new FreeDrawView.DrawCreatorListener() {
                    @Override
                    public void onDrawCreated(Bitmap draw) {

                    }

                    @Override
                    public void onDrawCreationError() {

                    }
                });
            }
        });

        draw_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                draw_view.getDrawScreenshot(new FreeDrawView.DrawCreatorListener() {
                    @Override
                    public void onDrawCreated(Bitmap draw) {

                        int mod_count = 0 ;
                        if(all_document_filtered != null) {
                            // size % 10 keeps mod_count in 0..9, so the stagger starts over every
                            // ten addons. A null list counts as zero.
                            mod_count = all_document_filtered.size()%10 ;
                        }

                        // Create Document for Image Note
                        String localfile = qf.get_download_path()+ "tempfiles/image_note.png" ;
                        cf.saveBitmap(draw, localfile);
                        final Document new_doc = qf.addDocumentQuite(cf.getFileTitle(localfile), cf.get_file_ext(localfile),
                                3, Doc.getSubject(), "", "") ;
                        // The document is added before the copy because its id names the copy's
                        // destination. Its location then points at that copy rather than the
                        // shared temp file, which every later image note overwrites.
                        new_doc.setLocationLocal(qf.CopyFileToUserFolder(localfile, new_doc.getId()));

                        // Stagger the note position by the number of existing addons
                        float position = (float) (mod_count * 0.05) + 0.1f ;
                        // Type 2 is the kind the drawer adapter labels with the destination
                        // document's title and picks an icon for from its path, so the note is
                        // listed under new_doc's title.
                        final DocumentAddon addon = qf.addDocumentAddonQuite(2, new_doc.getTitle(),
                                getSourceDocumentForOpenedFile(), DocFile,
                                toc_id, get_page(), getProgress(position), 0.9f, position,
                                0, 0, new_doc, null, 0, 0, 0.0f);

                        // The list is refreshed and the dialog closed at once. The two update
                        // calls run afterwards on their own thread, so they have not finished when
                        // UpdateFragment runs. new_doc and addon are final so that thread can
                        // capture them.
                        UpdateFragment(true);
                        alertDialog.dismiss() ;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                qf.UpdateDocument(new_doc) ;
                                qf.UpdateDocumentAddon(addon) ;
                            }
                        }).start();
                    }

                    @Override
                    public void onDrawCreationError() {

                    }
                });
            }
        });

        draw_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss() ;
            }
        });
        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Lists a user's quiz attempts by how long ago each was made.
     */
    private class QuizAttemptAdapter extends RecyclerView.Adapter<QuizAttemptAdapter.ViewHolder> {

        List<DocumentQuiz> allAttempts ;
        Context context ;

        public QuizAttemptAdapter(Context context, List<DocumentQuiz> allAttempts) {
            this.allAttempts = allAttempts ;
            this.context = context ;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView textView;

            public ViewHolder(View view) {
                super(view);

                textView = (TextView) view.findViewById(R.id.card_list_item_text) ;

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // A 6 dp margin on each side, converted to pixels for the layout params.
                params.setMargins(cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6));
                textView.setLayoutParams(params);
            }
        }

        // Usually involves inflating a layout from XML and returning the holder
        @Override
        public QuizAttemptAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_card, parent, false);

            // Return a new holder instance
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        // Involves populating data into the item through holder
        @Override
        public void onBindViewHolder(QuizAttemptAdapter.ViewHolder holder, int position) {

            // The listener reads the list at the position captured at bind time.
            holder.textView.setText(cf.getTimeAgo(allAttempts.get(position).getCreatedTimeDevice())) ;
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only processed attempts open the report. The URL carries the attempt id and
                    // the remember-me code. Other attempts just show a message.
                    if(allAttempts.get(position).isProcessed())
                    {
                        cf.WebViewActivity("Report", qf.getWebsiteUrl(true) + "/user/attempt.php?method=view_attempt&attempt_id=" + allAttempts.get(position).getAttemptId() + "&rememberme=" + qf.getRemembermeCode());

                    } else {
                        cf.showMessage("This is not yet processed. Please try after sometime.", 2) ;
                    }
                }
            });
        }

        // Returns the total count of items in the list
        @Override
        public int getItemCount() {
            return allAttempts.size();
        }
    }

    public void HighlightSentences(JSONArray array)
    {
        cf.alertDialog("Highlight All Clicked", array.toString());
    }

    private void AddDocumentToDocumentMultiSelect()
    {
    }

    /**
     * Adapter for the draggable list of a document's sections (its DocumentFile records). Each
     * item is a pair of (load-time index, title). Titles act as the key that links a list row back
     * to its DocumentFile, so two sections with the same title always resolve to the first match
     * in docFiles.
     */
    public class DocumentFileAdapterI extends DragItemAdapter<Pair<Long, String>, DocumentFileAdapterI.ViewHolder> {
        Context context;
        Document doc;
        Dialog parentdialog;
        List<DocumentFile> docFiles;
        com.calveno.app.function.CalvenoFunction qf;
        CommonFunctions cf;
        private int mLayoutId;
        private int mGrabHandleId;

        public DocumentFileAdapterI(Context context, Document document, Dialog parentdialog) {
            this.context = context;
            this.doc=document;
            this.parentdialog=parentdialog;
            this.qf=new com.calveno.app.function.CalvenoFunction(context);
            cf=new CommonFunctions(context);
            // Stable ids let the drag list follow an item as it moves. getUniqueItemId supplies
            // them from the pair's first value.
            setHasStableIds(true);
            mLayoutId = R.layout.edit_list_item_sections;
            mGrabHandleId = R.id.reorder_handle;
            // When doc is null, nothing is loaded and the item list is never set.
            updateData();
        }

        /**
         * Reloads docFiles in query order and rebuilds the items. Ids restart at 0 on every
         * reload. For three sections A, B, C this gives (0,A), (1,B), (2,C), so a drag done before
         * a rename or delete is lost.
         */
        private void updateData() {
            if (doc != null) {
                docFiles = qf.ListDocumentFilesByDocument(doc);
                List<Pair<Long, String>> mItemArray = new ArrayList<>();
                for (int i = 0; i < docFiles.size(); i++) {
                    Log.d("DocFilesAdapter",docFiles.get(i).getTitle());
                    mItemArray.add(new Pair<>((long)i, docFiles.get(i).getTitle()));
                }
                setItemList(mItemArray);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            // mItemList follows the on-screen (dragged) order, while docFiles keeps query order.
            // The two agree only until the first drag.
            String text = mItemList.get(position).second;
            Log.d("DocFilesAdapter2",text);
            holder.item_name.setText(text);
            holder.item_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, not bind time: a drag moves rows without rebinding
                    // them, so the bound position can belong to another row by now.
                    final int position = holder.getAdapterPosition();
                    String text = mItemList.get(position).second;
                    // after a drag the item order can differ from docFiles, so match by title
                    if(!docFiles.get(position).getTitle().equals(text)){
                        for(int i=0;i<docFiles.size();i++) {
                            if (docFiles.get(i).getTitle().equals(text)) {
                                DocFile=docFiles.get(i);
                                QdocSave();
                                // A section whose location belongs to a Document with extension
                                // "dir" opens as a folder in the reader instead of as a file.
                                Document docExist=qf.getDocumentbyLocation(docFiles.get(i).getFileLocationLocal(),docFiles.get(i).getFileLocationRemote());
                                if(docExist!=null&&docExist.getExtension().equals("dir")){
                                    qf.OpenDocumentInReader(docExist);
                                    HideLeftNavigationBar();
                                }else {
                                    OpenDocumentFile(docFiles.get(i),null);
                                    HideLeftNavigationBar();
                                }
                                break;
                            }
                        }
                    }else{
                        DocFile=docFiles.get(position);
                        QdocSave();
                        Document docExist=qf.getDocumentbyLocation(docFiles.get(position).getFileLocationLocal(),docFiles.get(position).getFileLocationRemote());
                        if(docExist!=null&&docExist.getExtension().equals("dir")){
                            qf.OpenDocumentInReader(docExist);
                            HideLeftNavigationBar();
                        }else {
                            String document_location = docFiles.get(position).getFileLocationLocal();
                            // Pages on the site open in the web view with the remember-me code
                            // appended. "…/page" becomes "…/page?rememberme=CODE", and
                            // "…/page?a=1" becomes "…/page?a=1&rememberme=CODE".
                            if (document_location.startsWith(qf.getWebsiteUrl(true)) || document_location.startsWith(qf.getWebsiteUrl(false))) {
                                cf.WebViewActivity("Calveno", document_location + (document_location.contains("?") ? "&" : "?") + "rememberme=" + qf.getRemembermeCode());
                            } else {
                                OpenDocumentFile(docFiles.get(position), null);
                            }
                            HideLeftNavigationBar();
                        }
                    }
                }
            });
            String text2=mItemList.get(position).second;
            // Looked up by title for the same reason as the click handler. The preview icon is
            // chosen from the extension of the local location.
            for(int i=0;i<docFiles.size();i++){
                if(docFiles.get(i).getTitle().equals(text2)){
                    qf.setFileImage(holder.item_preview,cf.get_file_ext(docFiles.get(i).getFileLocationLocal()),docFiles.get(i).getFileLocationLocal(),"",1);
                    break;
                }
            }

            holder.item_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's position when the menu opens; see the title click above.
                    final int position = holder.getAdapterPosition();
                    PopupMenu popup = new PopupMenu(context, holder.item_more);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_menu_edit_sections, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Menu entries are matched by their visible title, so changing the
                            // labels in popup_menu_edit_sections breaks both branches.
                            if (item.getTitle().equals("Rename")) {
                                // Captured when the menu entry is picked. The OK handler uses this
                                // name, not the current row, to find the record.
                                final String original_name=mItemList.get(position).second;
                                AlertDialog.Builder alert = new AlertDialog.Builder(context,R.style.FloatingDialog);

                                TextView  title=new TextView(context);
                                title.setText("Rename Section");
                                title.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
                                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.TitleSize));
                                title.setPadding(10, 10, 10, 10);
                                alert.setCustomTitle(title);

                                final EditText input = new EditText(context);
                                input.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
                                input.setHintTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                input.setText(mItemList.get(position).second);
                                alert.setView(input);

                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if(!docFiles.get(position).getTitle().equals(original_name)){
                                            for(int i=0;i<docFiles.size();i++) {
                                                if (docFiles.get(i).getTitle().equals(original_name)) {
                                                    // Fetches the stored record by id, so the title
                                                    // change is applied to the persisted DocumentFile
                                                    // rather than the cached list entry.
                                                    DocumentFile document = com.orm.SugarRecord.findById(DocumentFile.class, docFiles.get(i).getId());
                                                    document.setTitle(input.getText().toString());
                                                    updateData();
                                                    notifyDataSetChanged();
                                                    UpdateFragment(false);
                                                    qf.UpdateDocumentFile(document);
                                                    break;
                                                }
                                            }
                                        }else{
                                            DocumentFile document = com.orm.SugarRecord.findById(DocumentFile.class, docFiles.get(position).getId());
                                            document.setTitle(input.getText().toString());
                                            updateData();
                                            notifyDataSetChanged();
                                            UpdateFragment(false);
                                            qf.UpdateDocumentFile(document);
                                        }
                                    }
                                });

                                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });

                                alert.show();
                            }else if (item.getTitle().equals("Delete")) {
                                // Same title-based lookup as rename. Only the first section with
                                // this title is deleted.
                                final String original_name=mItemList.get(position).second;
                                final AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.FloatingDialog);

                                TextView title=new TextView(context);
                                title.setText("Delete Section?");
                                title.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
                                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.TitleSize));
                                title.setPadding(10, 10, 10, 10);
                                alert.setCustomTitle(title);

                                TextView input = new TextView(context);
                                input.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
                                input.setHintTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                input.setText("Are you sure you want to delete \"" + original_name + "\"");
                                input.setPadding(10, 10, 10, 10);
                                alert.setView(input);

                                alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (!docFiles.get(position).getTitle().equals(original_name)) {
                                            for (int i = 0; i < docFiles.size(); i++) {
                                                if (docFiles.get(i).getTitle().equals(original_name)) {
                                                    // The section open in the reader can't be deleted.
                                                    // The user gets a message instead, and nothing
                                                    // changes.
                                                    if(!docFiles.get(i).getFileLocationLocal().equals(FILE_LOCATION)){
                                                        // The file on disk is removed only when it lies
                                                        // under download_path + "userfiles/" + Doc id + "/".
                                                        // Sections stored elsewhere lose only their record.
                                                        // Doc must be non-null here, or this line throws.
                                                        if(docFiles.get(i).getFileLocationLocal().contains(qf.get_download_path()+"userfiles/"+Doc.getId()+"/")) {
                                                            File file = new File(docFiles.get(i).getFileLocationLocal());
                                                            file.delete();
                                                        }
                                                        DocumentFile document = com.orm.SugarRecord.findById(DocumentFile.class, docFiles.get(i).getId());
                                                        qf.deleteDocumentFile(document);
                                                        updateData();
                                                        notifyDataSetChanged();
                                                        UpdateFragment(false);
                                                        qf.UpdateDocumentFile(document);
                                                    }else{
                                                        cf.showMessage("Cannot delete opened section",2);
                                                    }
                                                    break;
                                                }
                                            }
                                        } else {
                                            if(!docFiles.get(position).getFileLocationLocal().equals(FILE_LOCATION)){
                                                if(docFiles.get(position).getFileLocationLocal().contains(qf.get_download_path()+"userfiles/"+Doc.getId()+"/")) {
                                                    File file = new File(docFiles.get(position).getFileLocationLocal());
                                                    file.delete();
                                                }
                                                DocumentFile document = com.orm.SugarRecord.findById(DocumentFile.class, docFiles.get(position).getId());
                                                qf.deleteDocumentFile(document);
                                                updateData();
                                                notifyDataSetChanged();
                                                UpdateFragment(false);
                                                qf.UpdateDocumentFile(document);
                                            }else{
                                                cf.showMessage("Cannot delete opened section",2);
                                            }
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
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            // The more (rename/delete) menu is hidden when doc is not a user directory.
            if(!qf.is_user_directory(doc)){
                holder.item_more.setVisibility(View.GONE);
            }

            // The row is tagged with its title as it was when bound.
            holder.itemView.setTag(text);
        }

        /**
         * Returns the load-time index, which stays with the item while it is dragged.
         */
        @Override
        public long getUniqueItemId(int position) {
            return mItemList.get(position).first;
        }

        public class ViewHolder extends DragItemAdapter.ViewHolder {
            public TextView item_name;
            public ImageView item_more;
            public ImageView item_preview;

            public ViewHolder(final View itemView) {
                // Dragging starts from the reorder_handle view. The false argument means a long
                // press on the row does not start a drag.
                super(itemView, mGrabHandleId, false);
                item_name = (TextView) itemView.findViewById(R.id.item_name);
                item_more = (ImageView) itemView.findViewById(R.id.item_more);
                item_preview = (ImageView) itemView.findViewById(R.id.item_preview);
            }

            @Override
            public void onItemClicked(View view) {
            }

            @Override
            public boolean onItemLongClicked(View view) {
                // Consumes the long click so it does nothing further on the row.
                return true;
            }
        }
    }

    /**
     * Row holder for a single addon. It picks the icon and title from the addon type and wires up
     * the click and long-click actions.
     */
    public class DocumentAddonHolder extends ChildViewHolder {

        private TextView text;
        private ImageView image;
        private ImageView menu;
        private ImageView pin_image;
        private NotificationBadge pin_number;

        public DocumentAddonHolder(View itemView) {
            super(itemView);

            text = (TextView) itemView.findViewById(R.id.text);
            image = (ImageView) itemView.findViewById(R.id.image);
            menu = (ImageView) itemView.findViewById(R.id.menu);
            pin_image = (ImageView) itemView.findViewById(R.id.pin_image);
            pin_number = (NotificationBadge) itemView.findViewById(R.id.pin_number);

            // hide the popup menu
            ViewGroup.LayoutParams layout_params = menu.getLayoutParams();
            // A width of zero together with INVISIBLE keeps the menu from taking space. INVISIBLE
            // alone would still reserve its width in the layout.
            layout_params.width = 0;
            menu.setLayoutParams(layout_params);
            menu.setVisibility(View.INVISIBLE);
        }

        public void bind(final DocumentAddon documentAddon) {
            text.setText(documentAddon.getDescription());

            // For type 2 the destination document's title replaces the description, but only when
            // a destination is set; otherwise the description stays.
            if (documentAddon.getAddonType() == 2) {
                if (documentAddon.getDestinationDocument() != null) {
                    text.setText(documentAddon.getDestinationDocument().getTitle());
                }
            }

            // The pin image and badge are hidden on every bind, and nothing in this holder shows
            // them again.
            pin_image.setVisibility(View.INVISIBLE);
            pin_number.setVisibility(View.INVISIBLE);

            long time_diff = System.currentTimeMillis() - documentAddon.getCreatedTimeDevice();
            time_diff = time_diff / 1000;

            // Types other than 1 to 4 leave the image view as it already is.
            if (documentAddon.getAddonType() == 1) {
                image.setImageResource(R.drawable.ic_pin_note);
            } else if (documentAddon.getAddonType() == 2) {
                // Any exception in this block shows the help icon instead. That includes a type 2
                // addon with no destination document, since the destination getters are called on
                // it directly.
                try {
                    String destinationDocumentLocationLocal = documentAddon.getDestinationDocument().getLocationLocal();
                    String destinationDocumentExtension = documentAddon.getDestinationDocument().getExtension();
                    String destinationDocumentImageLocal = documentAddon.getDestinationDocument().getLocationImageLocal();

                    // The order of these checks decides the icon. Audio wins over a user
                    // directory, and the Wikipedia and SlideShare checks must stay ahead of the
                    // generic http/https branch, which would otherwise match them first.
                    if(cf.is_audio(destinationDocumentLocationLocal)) {
                        image.setImageResource(R.drawable.ic_pin_audio);
                    } else if(qf.is_user_directory(documentAddon.getDestinationDocument())) {
                        image.setImageResource(R.drawable.ic_pin_qcollate);
                    } else if(cf.get_file_ext(destinationDocumentLocationLocal).equals("qdoc")) {
                        image.setImageResource(R.drawable.ic_pin_qdoc);
                    } else if(cf.get_file_ext(destinationDocumentLocationLocal).equals("html")) {
                        image.setImageResource(R.drawable.ic_pin_weblink);
                    } else if((cf.get_file_ext(destinationDocumentLocationLocal).equals("http")
                            || cf.get_file_ext(destinationDocumentLocationLocal).equals("https")) && destinationDocumentLocationLocal.contains("wikipedia.org")) {
                        image.setImageResource(R.drawable.ic_pin_wiki);
                    } else if((cf.get_file_ext(destinationDocumentLocationLocal).equals("http")
                            || cf.get_file_ext(destinationDocumentLocationLocal).equals("https")) && destinationDocumentLocationLocal.contains("slideshare.net")) {
                        image.setImageResource(R.drawable.ic_pin_slideshare);
                    } else if((cf.get_file_ext(destinationDocumentLocationLocal).equals("http")
                            || cf.get_file_ext(destinationDocumentLocationLocal).equals("https")) && !cf.is_youtube_video(destinationDocumentLocationLocal)) {
                        image.setImageResource(R.drawable.ic_pin_weblink);
                    } else {
                        // reset image padding
                        image.setPadding(cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0));
                        qf.setFileImage(image, destinationDocumentExtension, destinationDocumentLocationLocal, destinationDocumentImageLocal, 1);
                    }
                } catch (Exception e) {
                    // show unknown help image
                    image.setImageResource(R.drawable.ic_helpers_show);
                }
            } else if (documentAddon.getAddonType() == 3) {
                image.setImageResource(R.drawable.ic_pin_highlight);
            } else if (documentAddon.getAddonType() == 4) {
                image.setImageResource(R.drawable.ic_pin_bookmark);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This relies on the fragment being attached and on the host activity's layout
                    // having drawer_layout.
                    DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
                    drawer.closeDrawers();
                    OpenDocumentAddon(documentAddon);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
                    drawer.closeDrawers();
                    // Only bookmarks (type 4) get the Bookmark dialog. Every other type opens
                    // directly on a long click, the same as on a plain click.
                    if (documentAddon.getAddonType() == 4) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.FloatingDialog).create();
                        alertDialog.setTitle("Bookmark");

                        TextView bookmark_name = new TextView(context);
                        Drawable bookmark_icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pin_bookmark, null);
                        // setCompoundDrawables draws the drawable with the bounds it already has,
                        // so they must be set first or the icon shows nothing. Each side is 32
                        // passed through cf.ConvertIntoPixel.
                        bookmark_icon.setBounds(0, 0, cf.ConvertIntoPixel(32), cf.ConvertIntoPixel(32));

                        bookmark_name.setPadding(cf.ConvertIntoPixel(24), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6));
                        bookmark_name.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));

                        bookmark_name.setCompoundDrawables(bookmark_icon, null, null, null);
                        bookmark_name.setCompoundDrawablePadding(cf.ConvertIntoPixel(6));
                        bookmark_name.setText(documentAddon.getDescription());
                        bookmark_name.setGravity(Gravity.CENTER_VERTICAL);

                        // set view
                        alertDialog.setView(bookmark_name);

                        // DELETE sits on the neutral button and EDIT on the negative one, so these
                        // three buttons map to dialog positions rather than to their meaning.
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "DELETE", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                qf.deleteDocumentAddon(documentAddon);
                                // The list is refreshed after the delete so the removed bookmark
                                // disappears from the drawer.
                                UpdateFragment(true);
                            }
                        });

                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OPEN", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Open Bookmark
                                OpenDocumentAddon(documentAddon);
                            }
                        });

                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "EDIT", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.FloatingDialog);
                                builder.setTitle("Edit Bookmark");

                                final EditText input = new EditText(context);
                                input.setHint("Name the Bookmark");
                                input.setText(documentAddon.getDescription());
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                input.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
                                input.setHintTextColor(ContextCompat.getColor(context, R.color.myTextInputHintColor));
                                builder.setView(input);

                                builder.setPositiveButton("Modify", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                                    // re-fetch document addon
                                    DocumentAddon bookmark = DocumentAddon.findById(DocumentAddon.class, documentAddon.getId());
                                    // The text is stored as typed, so it is not trimmed and may be
                                    // empty.
                                    bookmark.setDescription(input.getText().toString());
                                    // update document addons view
                                    UpdateFragment(true);
                                    // update document addon object
                                    qf.UpdateDocumentAddon(bookmark);
                                    dialog.dismiss();
                                }});

                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                builder.show();
                            }
                        });

                        alertDialog.show();
                    } else {
                        // Try to open Document Addon
                        OpenDocumentAddon(documentAddon);
                    }

                    // consume the long click so the normal click does not fire as well
                    return true;
                }
            });
        }
    }

    /**
     * Header holder for a category. Its arrow sits at 0 degrees when collapsed and at -90 degrees
     * when expanded.
     */
    public class DocumentAddonCategoryHolder extends ParentViewHolder {

        private static final float INITIAL_POSITION = 0.0f;
        private static final float ROTATED_POSITION = -90f;

        private TextView docAddonDescription;
        private final ImageView mCategoryColorImageView;
        private final ImageView mArrowExpandImageView;

        public DocumentAddonCategoryHolder(View itemView) {
            super(itemView);

            docAddonDescription = (TextView) itemView.findViewById(R.id.text);
            mCategoryColorImageView = (ImageView) itemView.findViewById(R.id.image);
            mArrowExpandImageView = (ImageView) itemView.findViewById(R.id.image_expander);
        }

        public void bind(DocumentAddonCategory category) {
            docAddonDescription.setText(category.getName());
            // getImage must be a drawable resource id, because it is passed straight to
            // setImageResource.
            mCategoryColorImageView.setImageResource(category.getImage());
        }

        @Override
        public void setExpanded(boolean expanded) {
            // The super call keeps the list library's own expansion state in step with the holder.
            super.setExpanded(expanded);
            if (expanded) {
                // setExpanded sets the rotation at once, so a rebound header shows the right arrow
                // without playing an animation.
                mArrowExpandImageView.setRotation(ROTATED_POSITION);
            } else {
                mArrowExpandImageView.setRotation(INITIAL_POSITION);
            }
        }

        @Override
        public void onExpansionToggled(boolean expanded) {
            super.onExpansionToggled(expanded);

            // A user toggle animates the arrow instead of jumping to the final angle.
            RotateAnimationOpenDropDown(mArrowExpandImageView, expanded);
        }
    }
}
