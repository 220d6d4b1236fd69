/*
 * Lets the user title, classify and tag one or more files or web links before they are stored as
 * documents. onCreate reads newline-separated locations from the intent and fills the form from a
 * stored document when one matches the given id or the first location. For new content it may also
 * fetch a title for a web link, or offer online conversion of office formats. The fields,
 * file_location_list, TagList and doc are shared state read by save_data, which runs only when the
 * screen is finishing. save_data either bundles the files into one folder document or stores each
 * as its own document, then syncs them on a background thread.
 */
package com.calveno.app.qstudyarea;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.calveno.app.R;
import com.calveno.app.customviews.FlowLayout;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.model.DocumentTag;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ContentDetailActivity extends AppCompatActivity {
    EditText file_name;
    EditText tags;
    CheckBox collate_document;
    AppCompatSpinner sections_spinner, booktype_spinner;
    String LOG = "ContentDetailAct";
    /**
     * Locations from the intent, one per entry. Entry 0 drives the default title, the type and the
     * stored-document lookup, and save_data may replace zip entries with their extracted files.
     */
    ArrayList<String> file_location_list;
    FlowLayout tag_flowview;
    AppCompatButton add_tag_btn;
    /**
     * Tag names shown as chips. The add button keeps out empty and duplicate names; loading a
     * stored document replaces the whole list with that document's tags.
     */
    ArrayList<String> TagList;
    private Toolbar mToolbar;
    CommonFunctions cf;
    CalvenoFunction qf;
    /**
     * Stored document matching the intent id or the first location, or null for new content.
     * save_data updates it in place, or in the folder branch reassigns it to the new folder
     * document.
     */
    Document doc;
    boolean mIsReceiverRegistered = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cf = new CommonFunctions(this);
        qf = new CalvenoFunction(this);
        Log.d("CDA",qf.isLoggedin() + " ");
        // The flag is written before the login check, so it is set on every open of this screen.
        cf.setSharedPreferencesBoolean("NewData",true);
        if(!qf.isLoggedin()){
            cf.showMessage("Please Login into the app Before Opening any Document",2);
            finish();
        }
        setContentView(R.layout.activity_content_detail);
        mToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        Intent myintent = getIntent();
        // The extra holds locations separated by newlines, and a missing id defaults to 0.
        // Splitting always yields at least one entry, so get(0) below is valid; "a.pdf\nb.jpg"
        // becomes [a.pdf, b.jpg].
        String file_locations = myintent.getStringExtra("filenames");
        long doc_id = myintent.getLongExtra("document_id", 0);
        Log.d(LOG, "" + file_locations);
        file_location_list = new ArrayList<>(Arrays.asList((file_locations.split("\n"))));
        file_name = (EditText)findViewById(R.id.file_name);
        sections_spinner = (AppCompatSpinner) findViewById(R.id.sections_spinner);
        booktype_spinner = (AppCompatSpinner) findViewById(R.id.booktype_spinner);
        collate_document = (CheckBox) findViewById(R.id.collate_document);
        TextView subject_label = (TextView)findViewById(R.id.subject_label);
        subject_label.setText(qf.org_type_rename("Subject"));
        cf.getPermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
        // Checking collate enables the title field and seeds it with the first file's title,
        // because collated files become one document with one title. Unchecking locks the field
        // behind a placeholder, because each file then gets its own title.
        collate_document.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    file_name.setEnabled(true);
                    String filename = cf.getFileTitle(file_location_list.get(0));
                    file_name.setText(filename);
                } else {
                    file_name.setEnabled(false);
                    file_name.setText("Multiple Files Selected");
                }

            }
        });
        // The selected position is stored as the document type. getFileType returns 1, 2 or 3 to
        // match these entries, and save_data saves getSelectedItemPosition directly, so the order
        // of this list must stay as it is.
        ArrayList<String> book_types = new ArrayList<>(Arrays.asList("Select Type", "Books/Courses", "Notes", "Multimedia"));
        ArrayAdapter<String> book_type_adapter = new ArrayAdapter(this, R.layout.text_unit, book_types);
        booktype_spinner.setAdapter(book_type_adapter);
        tag_flowview = (FlowLayout) findViewById(R.id.tag_flowview);
        tags = (EditText) findViewById(R.id.tags);
        add_tag_btn = (AppCompatButton) findViewById(R.id.add_tag_btn);
        TagList = new ArrayList<>();
        add_tag_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d("Add DocumentTag",tags.getText().toString());
                // A tag is added only when the text is non-empty and not already listed. The field
                // is then cleared and the chips are rebuilt.
                if (!TagList.contains(tags.getText().toString()) && !tags.getText().toString().equals("")) {
                    Log.d("Add DocumentTag 1", tags.getText().toString());
                    TagList.add(tags.getText().toString());
                    tags.setText("");
                    RefreshTagList();
                }
            }
        });
        // The same subject list backs the adapter and the index search below, so a position in it
        // is a spinner position.
        final List<String> list = qf.ListSubjectArray(0);
        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter(this, R.layout.text_unit, list);
        sections_spinner.setAdapter(dataAdapter1);
        String filename = file_location_list.get(0);
        // With several files the title field is locked behind a placeholder. With one file the
        // collate box is hidden (INVISIBLE keeps its space) and the file's own title is used.
        if (file_location_list.size() > 1) {
            file_name.setEnabled(false);
            filename = "Multiple Files Selected";
        } else {
            collate_document.setVisibility(View.INVISIBLE);
            filename = cf.getFileTitle(file_location_list.get(0));
        }
        int section_index = 0;
        // Defaults used when no stored document is found: the type comes from the first file, and
        // the subject is the currently selected one. indexOf gives -1 when that subject is not in
        // the list.
        int type_index = getFileType(file_location_list.get(0));
        String selected_subject = qf.getSelectedSubject().getSubjectName();
        section_index = qf.ListSubjectArray(0).indexOf(selected_subject);
        try {
            // The lookup is first by local id, then by the first location. Any exception keeps the
            // defaults, so the screen treats the content as new.
            doc = qf.getDocumentByLocalId(doc_id);
            if (doc == null) {
                doc = qf.getDocumentbyLocation(file_location_list.get(0), null);
            }
            if (doc != null) {
                filename = doc.getTitle();
                TagList = qf.getTagArray(doc);
                type_index = doc.getDocumentType();
                // There is no break, so if several entries match, the last matching index wins.
                for (int a = 0; a < list.size(); a++) {
                    if (doc.getSubject().getSubjectName().equals(list.get(a))) {
                        section_index = a;
                    }
                }
                // This runs only for documents that have a server id and only while the network is
                // up. The sync runs off the main thread; the tag list is then reloaded and redrawn
                // through a main-looper handler, since views may only be changed there.
                if (doc.getDocumentId() > 0 && cf.is_network_availble()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            qf.DocumentAssociatedDataSync(doc, 1);
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    TagList = qf.getTagArray(doc);
                                    RefreshTagList();
                                }
                            });
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            Log.d("New File", file_location_list.get(0));
        }
        sections_spinner.setSelection(section_index);
        booktype_spinner.setSelection(type_index);
        file_name.setText(filename);

        RefreshTagList();
        //Extract Details from link
        if (doc == null && (file_location_list.get(0).startsWith("http://") || file_location_list.get(0).startsWith("https://"))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // For a video link, the extracted id is sent to a remote endpoint and the JSON
                    // "title" is decoded from HTML entities. Any failure leaves the title field as
                    // it was.
                    if (cf.is_youtube_video(file_location_list.get(0))) {
                        String result = "";
                        try {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("id", cf.getYoutubeID(file_location_list.get(0)));
                            result = cf.GetRequest("https://videos.example/extapi/youtube_video.php", map);
                            final JSONObject json = new JSONObject(result);
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        file_name.setText(Html.fromHtml(json.getString("title")));
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } catch (Exception e) {
                        }
                    } else {
                        HashMap<String, String> map = new HashMap<>();
                        String html_data = cf.GetRequest(file_location_list.get(0), map);
                        String webpage_title = "";
                        try {
                            // Takes the text between the first "<title>" and "</title>", and the
                            // +7 skips the seven characters of "<title>". For example,
                            // "<html><title>Home</title>" gives "Home". If this throws, the empty
                            // title is posted and clears the field.
                            webpage_title = html_data.substring(html_data.indexOf("<title>") + 7, html_data.indexOf("</title>"));
                        } catch (Exception e) {
                        }
                        final String final_title = webpage_title;
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                file_name.setText(final_title);
                            }
                        });
                    }

                }
            }).start();
        }
        // Only for new content, the first office-format file in the list raises the dialog. The
        // break keeps it to one dialog, and since the dialog is not cancelable the user must pick
        // Convert or Keep Original.
        for (int a = 0; a < file_location_list.size(); a++) {
            if (doc == null && (cf.getFileExt(file_location_list.get(a)).equals("doc") || cf.getFileExt(file_location_list.get(a)).equals("docx")
                    || cf.getFileExt(file_location_list.get(a)).equals("ppt") || cf.getFileExt(file_location_list.get(a)).equals("pptx")
                    || cf.getFileExt(file_location_list.get(a)).equals("xls") || cf.getFileExt(file_location_list.get(a)).equals("xlsx")
                    || cf.getFileExt(file_location_list.get(a)).equals("odt"))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ContentDetailActivity.this,
                        R.style.FloatingDialog);
                builder.setTitle("Convert this file Online?");
                builder.setMessage("This format is not natively supported by Calveno. It needs to be convert it into a Calveno supported format online. You need to be connected to internet to perform the conversion")
                        .setCancelable(false)
                        .setPositiveButton("Convert", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                ConvertFilesOnline();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Keep Original", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();

                            }
                        });
                builder.show();
                break;
            }
        }
    }
    /**
     * The background thread replaces file_location_list with the list returned by the conversion,
     * so save_data later stores the converted files. The main-thread step dismisses the progress
     * dialog and shows the collate box only if more than one file came back.
     */
    private void ConvertFilesOnline() {
        if (cf.is_network_availble()) {
            final Dialog progressDialog = cf.getRotatingProgressDialog();
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    file_location_list = qf.ConvertFilesOnline(file_location_list);
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            String filename = file_location_list.get(0);
                            if (file_location_list.size() > 1) {
                                collate_document.setVisibility(View.VISIBLE);
                                file_name.setEnabled(false);
                            } else {
                                collate_document.setVisibility(View.INVISIBLE);
                                filename = cf.getFileTitle(file_location_list.get(0));
                            }
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            });
            t.start();
        } else {
            cf.showMessage("Please connect to internet and try again after adding", 2);
        }

    }

    /**
     * Returns a booktype_spinner position: 3 for audio, video or image, 1 when the extension reads
     * "dir", otherwise 2. For example, "lecture.mp4" gives 3 and "notes.pdf" gives 2.
     */
    private int getFileType(String location) {
        if (cf.is_audio(location) || cf.is_video(location) || cf.is_image(location)) {
            return 3;
        } else if (cf.get_file_ext(location).equals("dir")) {
            return 1;
        }
        return 2;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Saving happens once, on the stop that closes the screen, before super.onStop, so leaving
        // the screen stores whatever is currently in the fields. A stop that only sends the screen
        // to the background saves nothing, as a later stop would add the same documents again.
        if (isFinishing()) save_data();
        super.onStop();

    }

    /**
     * Rebuilds every chip from TagList. A chip's remove button deletes the first equal name and
     * posts the rebuild, so it runs after the click handler has returned.
     */
    private void RefreshTagList(){
        tag_flowview.removeAllViews();
        for(int a=0;a<TagList.size();a++) {
            final View s_type_view = getLayoutInflater().inflate(R.layout.tag_item_remove, null);
            TextView tag_title = (TextView) s_type_view.findViewById(R.id.tag_title);
            tag_title.setText(TagList.get(a));
            ImageView tag_remove = (ImageView) s_type_view.findViewById(R.id.tag_remove);
            final String value = TagList.get(a);
            tag_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TagList.remove(value);
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            RefreshTagList();
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            });
            tag_flowview.addView(s_type_view, new FlowLayout.LayoutParams(30, 30));
        }

    }
    /**
     * Zip files are expanded into tempfiles/ first. Their entries are appended to the list, so a
     * zip inside a zip is expanded too.
     */
    private void save_data(){
        Boolean zip_files = false;
        for (int a = 0; a < file_location_list.size(); a++) {
            if (cf.get_file_ext(file_location_list.get(a)).equals("zip")) {
                String unzipped_files = "";
                try {
                    unzipped_files = cf.unzip(new File(file_location_list.get(a)), new File(qf.get_download_path() + "tempfiles/"));
                } catch (Exception e) {
                }
                // unzip gives no path when the file could not be read as a zip. It then stays in
                // the list and is added as the file it is.
                if (unzipped_files.isEmpty()) continue;
                String[] files = unzipped_files.split("\n");
                for (int b = 0; b < files.length; b++) {
                    file_location_list.add(files[b]);
                }
                // After the zip is removed, a-- makes the loop recheck the element that shifted
                // into its slot. For [a.zip, b.pdf] with a.zip holding x and y, the list becomes
                // [b.pdf, x, y] and index 0 is checked next.
                file_location_list.remove(a);
                a--;
                zip_files = true;
            }
        }

        // One folder document is made when more than one location remains and either a zip was
        // expanded or collate is checked. A zip that yields a single file goes to the per-file
        // branch instead.
        if ((zip_files || (file_location_list.size() > 1 && collate_document.isChecked())) && file_location_list.size() > 1) {
            int book_type = booktype_spinner.getSelectedItemPosition();
            String section = sections_spinner.getSelectedItem().toString();
            DocumentSubject documentSubject = qf.getSubject(section);
            // The folder document has extension "dir" and the field's title, and its files live in
            // userfiles/<id>/. The directory is created when missing.
            doc = qf.addDocumentQuite(file_name.getText().toString(), "dir", book_type, documentSubject, "", "");
            qf.SetTagArray(doc, TagList);
            Long filed_doc_id = doc.getId();
            doc.setLocationLocal(qf.get_download_path() + "userfiles/"+filed_doc_id+"/");
            if (!(new File(qf.get_download_path() + "userfiles/"+filed_doc_id+"/").exists())) {
                (new File(qf.get_download_path() + "userfiles/"+filed_doc_id+"/")).mkdirs();
            }
            // Files are copied in list order and numbered from 1. Images are first scaled to a
            // 1920 bound into a temporary jpg, which is deleted once it has been copied.
            for (int a = 0; a < file_location_list.size(); a++) {
                String file_loc = "";
                if (cf.is_image(file_location_list.get(a))) {
                    String temp_file = qf.get_download_path() + "tempfiles/image_"+ CommonFunctions.getRandomString(16) +".jpg";
                    cf.saveScaledBitmap(null, 1920, temp_file, file_location_list.get(a));
                    file_loc = qf.CopyFileToUserFolder(temp_file, filed_doc_id);
                    (new File(temp_file)).delete();
                } else {
                    file_loc = qf.CopyFileToUserFolder(file_location_list.get(a), filed_doc_id);
                }

                qf.addDocumentFileQuite(doc, a+1, file_loc, "", cf.getFileTitle(file_loc));
            }
            Log.d("UpdateThread", "PreStart");
            //Start Uploading And Syncing
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("UpdateThread","Start");
                    qf.UpdateDocumentNonCloud(doc);
                    List<DocumentFile> file_list = qf.ListDocumentFilesByDocument(doc);
                    for(int a=0;a<file_list.size();a++) {
                        qf.UpdateDocumentFile(file_list.get(a));
                    }
                    List<DocumentTag> tags_list = qf.ListDocumentTagsByDocument(doc);
                    for(int a=0;a<tags_list.size();a++){
                        qf.UpdateDocumentTag(tags_list.get(a));
                    }
                    for(int a=0;a<file_list.size();a++){
                        qf.CloudFileDocumentFileSync(file_list.get(a));
                    }
                    Log.d("UpdateThread","End");
                }
            });
            t.start();
        } else {
            final List<Document> added_doc_list = new ArrayList<>();
            for (int a = 0; a < file_location_list.size(); a++) {
                String location = file_location_list.get(a);
                String section = sections_spinner.getSelectedItem().toString();
                int book_type = booktype_spinner.getSelectedItemPosition();
                DocumentSubject documentSubject = qf.getSubject(section);
                String final_filename = "";
                // Titles for stored documents: a single file takes the field text, and several
                // files take the field text plus a 1-based number, for example "Chapter 1" and
                // "Chapter 2".
                if (file_location_list.size() == 1) {
                    final_filename = file_name.getText().toString();
                } else {
                    final_filename = file_name.getText().toString()+" "+(a+1);
                }
                boolean found = false;
                // The document opened with the screen (that of the first file) and any document
                // already stored at this location are both updated in place. A new document is
                // created only when neither exists.
                if(doc!=null && a==0) {
                    found = true;
                    doc.setTitle(final_filename);
                    doc.setSubject(documentSubject);
                    doc.setDocumentType(book_type);
                    qf.SetTagArray(doc, TagList);
                    //Added To Array for Syncing
                    added_doc_list.add(doc);
                }
                // This lookup also runs for entry 0 when doc is set, so a document found both ways
                // is added to the sync list twice.
                Document search_doc = qf.getDocumentbyLocation(location, null);
                if (search_doc != null) {
                    found = true;
                    search_doc.setTitle(final_filename);
                    search_doc.setSubject(documentSubject);
                    search_doc.setDocumentType(book_type);
                    qf.SetTagArray(search_doc, TagList);
                    added_doc_list.add(search_doc);
                }
                if (!found) {
                    // New documents start with the file's own title and extension. Http links are
                    // stored as they are, while local files are copied into the new document's
                    // folder, with images scaled first as in the folder branch.
                    Document added_doc = qf.addDocumentQuite(cf.getFileTitle(file_location_list.get(a)), cf.get_file_ext(location), book_type, documentSubject, "", "");
                    String file_loc = "";

                    if (file_location_list.get(a).startsWith("http://") || file_location_list.get(a).startsWith("https://")) {
                        file_loc = file_location_list.get(a);
                    } else {
                        if (cf.is_image(file_location_list.get(a))) {
                            String temp_file = qf.get_download_path() + "tempfiles/image_"+ CommonFunctions.getRandomString(16) +".jpg";
                            cf.saveScaledBitmap(null, 1920, temp_file, file_location_list.get(a));
                            file_loc = qf.CopyFileToUserFolder(temp_file, added_doc.getId());
                            (new File(temp_file)).delete();
                        } else {
                            file_loc = qf.CopyFileToUserFolder(file_location_list.get(a), added_doc.getId());
                        }
                    }
                    added_doc.setLocationLocal(file_loc);
                    // With several files each new document keeps its own file title; a single file
                    // takes the field text.
                    if (file_location_list.size() > 1) {
                        added_doc.setTitle(cf.getFileTitle(file_location_list.get(a)));
                    } else {
                        added_doc.setTitle(file_name.getText().toString());
                    }
                    qf.SetTagArray(added_doc, TagList);
                    added_doc_list.add(added_doc);
                }
            }
            //Start Uploading And Syncing, First Local Sync - after having all relations updated
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    for(int b=0;b<added_doc_list.size();b++){
                        qf.UpdateDocumentNonCloud(added_doc_list.get(b));
                    }
                    for(int b=0;b<added_doc_list.size();b++){
                        List<DocumentTag> tags_list = qf.ListDocumentTagsByDocument(added_doc_list.get(b));
                        for(int a=0;a<tags_list.size();a++){
                            qf.UpdateDocumentTag(tags_list.get(a));
                        }
                    }
                    for(int b=0;b<added_doc_list.size();b++){
                        qf.CloudFileDocumentSync(added_doc_list.get(b));
                    }
                }
            });
            t.start();
        }
        // Sent at once from both branches, while the background sync may still be running.
        sendBroadcast(new Intent("com.calveno.app.COURSE_DETAIL_REFRESH"));
    }

    /**
     * The toolbar's back arrow goes through onBackPressed, which finishes the screen, so onStop
     * then saves the form.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Returning true without inflating anything leaves the toolbar with only the back arrow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
