package com.calveno.app.qreader;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calveno.app.R;
import com.calveno.app.adapter.RecommendationAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.calveno.app.uimodel.NavigationItemOnline;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;

import in.nashapp.androidsummernote.Summernote;
import in.nashapp.epublibdroid.EpubReaderView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.jsoup.Jsoup;

public class DocumentReaderFragment extends Fragment {
    CommonFunctions cf;


    CalvenoFunction qf;
    private Context context;
    Document Doc;
    PDFLayoutView PV;
    EpubReaderView epubReaderView;
    private String DOCUMENT_EXT = "", FILE_LOCATION = "", TITLE = "", FILE_EXT = "";
    private int page_number, toc_id;
    private LinearLayout document_container;
    LinearLayout search_word_view;
    LinearLayout select_text_layout;

    FloatingActionButton actionButton;
    private boolean selectEnabled;
    Summernote summernote;
    TextToSpeech tts;
    Dialog dialog;
    Boolean tts_mode;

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

    public String word_search;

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

}
