package com.calveno.app.qreader;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;

import in.nashapp.androidsummernote.Summernote;
import in.nashapp.epublibdroid.EpubReaderView;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class DocumentReaderFragment extends Fragment {

    CommonFunctions cf;
    CalvenoFunction qf;
    Dialog dialog;
    private String FILE_LOCATION = "";
    Document Doc;
    EpubReaderView epubReaderView;
    Summernote summernote;
    PDFLayoutView PV;
    int org_type_value;
    private Context context;
    private FrameLayout document_overlay;
    Dialog LoadingScreen;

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
                // added to the caller's list, not to a copy.
                if (addons_nopage.size() == 0)
                    addons_nopage.add(new DocumentAddon(99, "Use the + buttons to add Pins and Bookmarks", null, null, 0, get_page(), 0.0F, 0.0F, 0.0F, 0L, 0L, null, null, 0, 0, 0.0F));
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
}
