package com.calveno.app.qreader;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.ThemeFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import com.radaee.reader.PDFLayoutView;
import in.nashapp.epublibdroid.EpubReaderView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class DocumentReaderFragment extends Fragment{

    private Context context;

    Document Doc = null;
    DocumentFile DocFile = null;
    LinearLayout select_text_layout;
    private String DOCUMENT_EXT = "", FILE_LOCATION = "", FILE_EXT = "", TITLE = "";
    private float progress, progressStart, progressEnd;
    private int toc_id;

    EpubReaderView epubReaderView;
    PDFLayoutView PV;

    List<DocumentAddon> all_document;
    List<DocumentAddon> all_document_filtered;

    TextToSpeech tts;

    CommonFunctions cf;
    ThemeFunction tf;
    CalvenoFunction qf;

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

}
