package com.calveno.app.qreader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.ThemeFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentFile;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;

import in.nashapp.androidsummernote.Summernote;
import in.nashapp.epublibdroid.EpubReaderView;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import org.jsoup.Jsoup;

public class DocumentReaderFragment extends Fragment {
    private Context context;
    ThemeFunction tf;
    CommonFunctions cf;
    CalvenoFunction qf;
    Document Doc;
    DocumentFile DocFile;
    PDFLayoutView PV;
    Dialog dialog;
    EpubReaderView epubReaderView;

    private String DOCUMENT_EXT = "", FILE_LOCATION = "", FILE_EXT = "";
    private int toc_id;
    private float progress;




    boolean fullscreen;

    Boolean tts_mode;
    Summernote summernote;
    LinearLayout select_text_layout;

    private boolean selectEnabled;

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
                            com.calveno.app.model.Document ParseDoc = Jsoup.parse(epubReaderView.GetChapterContent());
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
                                com.calveno.app.model.Document ParseDoc = Jsoup.parse(data_text);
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
                        com.calveno.app.model.Document ParseDoc = Jsoup.parse(summernote.getText());
                        String data_text = ParseDoc.text();
                        qf.SpeedReadDialog(data_text);
                    }
                    else if (ext.equals("html")) {
                        try {
                            FileInputStream inputStream = new FileInputStream(FILE_LOCATION);
                            String data_text = readTxt(inputStream);
                            com.calveno.app.model.Document ParseDoc = Jsoup.parse(data_text);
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
                                            String download_url = "https://convert.reader.example";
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

}
