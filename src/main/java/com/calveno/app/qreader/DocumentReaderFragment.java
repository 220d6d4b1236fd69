package com.calveno.app.qreader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calveno.app.R;
import com.calveno.app.adapter.DialogDocumentListViewAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.ThemeFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.DocumentTracking;
import com.radaee.reader.PDFLayoutView;

import in.nashapp.androidsummernote.Summernote;
import in.nashapp.epublibdroid.EpubReaderView;
import java.util.List;
import org.json.JSONObject;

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
            /*
             * IF INTERNET IS AVAIL THEN SYNC DATA IN BACKGROUND*/
            try {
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
}
