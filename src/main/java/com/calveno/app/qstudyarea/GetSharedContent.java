/*
 * Receives content shared into the app, turns it into one or more local file paths and opens
 * ContentDetailActivity with them under "filenames" and document_id 0. onCreate shows a progress
 * dialog and sorts the share on a background thread. In-app shares pass their names straight
 * through, and shared links are opened, saved as text or downloaded according to their content
 * type. Other text becomes a new HTML document, and streamed files are first copied into a
 * tempfiles folder under the download path, with several paths joined by newlines. Empty shares
 * and failures show a toast and end the activity on the main thread, and onPause also ends it.
 */
package com.calveno.app.qstudyarea;

import android.app.Activity;
import android.app.Dialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class GetSharedContent extends Activity  {
    CommonFunctions cf;
    CalvenoFunction qf;
    /**
     * Shown from onCreate until the activity pauses or finishes. Worker threads dismiss it only
     * through a main-thread Handler.
     */
    Dialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty);

        cf = new CommonFunctions(this);
        qf = new CalvenoFunction(this);

        progressDialog= cf.getProgressDialog();
        progressDialog.show();

        final Intent intent = getIntent();

        // Stream copies, the content-type lookup and file writes run on this thread rather than on
        // the main thread.
        Thread backgroundThread = new Thread(new Runnable() {
            public void run() {

                String action = intent.getAction();
                String type = intent.getType();
                Log.d("ShareIntentHandler",action+"");
                Log.d("ShareIntentHandler",type+"");


                if (Intent.ACTION_SEND.equals(action) && type != null) {

                    // For the InAppShare type the paths arrive ready in the filenames extra and
                    // are passed on unchanged.
                    if (type.equals("InAppShare")) {
                        String filenames=intent.getStringExtra("filenames");
                        handleSendFile(filenames);

                    }
                    else if ("text/plain".equals(type)) {

                        handleSendText(intent); // Handle text being sent

                    } else{
                        // Handle a single file being sent from outside
                        Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (fileUri == null) {
                            // The toast, the dismiss and finish go through the main looper because
                            // this code runs on the worker thread. The return stops the rest of
                            // the branch.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    Toast.makeText(GetSharedContent.this,"Nothing is shared to be added",Toast.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                    finish();
                                }
                            });
                            return;
                        }
                        String path = "";
                        String scheme = fileUri.getScheme();
                        Log.d("GetSharedContent", scheme + " " + fileUri.getPath());
                        // A content URI is read as a stream and copied to tempfiles/ under the
                        // file's own name. Any other scheme uses the URI path with
                        // "/root_external" removed, e.g. /root_external/sdcard/a.pdf becomes
                        // /sdcard/a.pdf.
                        if (fileUri != null && scheme.equals("content")) {
                            File f = new File(qf.get_download_path() + "tempfiles/");
                            // mkdirs builds the whole tempfiles/ chain when it is missing, so the
                            // copy below has a folder to write into.
                            if (!f.exists()) {
                                f.mkdirs();
                            }
                            path = qf.get_download_path() + "tempfiles/" + baseName(cf.getFileName(fileUri));
                            cf.download_stream(path, fileUri);
                            Log.d("GetSharedContent", scheme + " " + path);
                        } else {
                            path = fileUri.getPath().replace("/root_external", "");
                        }
                        handleSendFile(path);
                    }
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

                    if (type.equals("InAppShare")) {
                        String filenames=intent.getStringExtra("filenames");
                        handleSendMultipleFiles(filenames);

                    } else {

                        ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        String filenames = "";
                        if (fileUris != null) {
                            for (int i = 0; i < fileUris.size(); i++) {
                                // Null entries are skipped. A newline goes before every entry
                                // after the first, so two files give "pathA\npathB".
                                if (fileUris.get(i) == null) continue;
                                String scheme = fileUris.get(i).getScheme();
                                if (scheme.equals("content")) {

                                    if (!filenames.equals("")) {

                                        String file_location = qf.get_download_path() + "tempfiles/" + baseName(cf.getFileName(fileUris.get(i)));
                                        cf.download_stream(file_location, fileUris.get(i));
                                        filenames = filenames + "\n" + file_location;
                                    } else {
                                        String file_location = qf.get_download_path() + "tempfiles/" + baseName(cf.getFileName(fileUris.get(i)));
                                        cf.download_stream(file_location, fileUris.get(i));

                                        filenames = filenames + file_location;
                                    }


                                } else {
                                    if (!filenames.equals("")) {
                                        filenames = filenames + "\n" + fileUris.get(i).toString().replace("file:///", "");
                                    } else {
                                        filenames = filenames + fileUris.get(i).toString().replace("file:///", "");
                                    }
                                }

                            }
                        }
                        // This runs even when no URI was usable; handleSendMultipleFiles then
                        // opens nothing for the empty string.
                        handleSendMultipleFiles(filenames);
                    }
                }

            }
        });
        backgroundThread.start();
    }


    void handleSendText(Intent intent) {
        final String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            Log.d("AddContentSrc",sharedText+"");



            if((sharedText.startsWith("http://") || sharedText.startsWith("https://")) && (!sharedText.contains("\n"))){




                String contentType=CommonFunctions.getContentType(sharedText,0);
                // No Content-Type header is handled as unknown, as when content is opened by link.
                final String  mimeType=contentType==null ? "unknown" : contentType;
                Log.d("AddContentSrc",mimeType);

                // contains() also matches types with parameters, so "text/html; charset=utf-8"
                // opens as a page. The text/plain test below needs an exact match, so a text/plain
                // type that carries a charset falls through to the download branch.
                if(mimeType.contains("text/html") || mimeType.contains("unknown")){
                    Intent mainpage=new Intent(this,ContentDetailActivity.class);

                    try {
                        // If decoding throws, e.g. on a % not followed by two hex digits, the raw
                        // text is passed instead.
                        mainpage.putExtra("filenames", URLDecoder.decode(sharedText, "UTF-8"));

                    }catch ( Exception ex){
                        mainpage.putExtra("filenames", sharedText);

                    }

                    mainpage.putExtra("document_id", 0);


                    startActivity(mainpage);

                }
                else if(mimeType.equals("text/plain")){

                    AddTextAsQdoc(sharedText);

                }


                else{
                    // The target is the link's title stripped of folders, plus an extension chosen
                    // from the MIME type, inside tempfiles/.
                    final String  title=baseName(cf.getFileTitle(sharedText));
                    final String src=qf.get_download_path()+"tempfiles/"+title+"."+cf.get_extension_from_mimetye(mimeType);

                    Thread backgroundThread = new Thread(new Runnable() {
                        public void run() {
                                // The download runs with a progress notification. The editor is
                                // opened on the main thread only after the download call returns.
                                cf.DownloadFileNotify(sharedText, src,"Downloading",qf.getNotificationId());
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {

                                    public void run() {
                                        progressDialog.dismiss();
                                        Intent editor=new Intent(GetSharedContent.this, ContentDetailActivity.class);

                                        try {
                                            editor.putExtra("filenames", URLDecoder.decode(src, "UTF-8"));

                                        }catch ( Exception ex){
                                            editor.putExtra("filenames", src);

                                        }
                                        editor.putExtra("document_id", 0);

                                        startActivity(editor);
                                    }
                                });


                        }});
                    backgroundThread.start();


                }
            }

            else{
                AddTextAsQdoc(sharedText);
            }

        }
        else{
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(GetSharedContent.this,"Nothing is shared to be added",Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    finish();
                }
            });
        }
    }

    private void AddTextAsQdoc(String sharedText) {
        CalvenoFunction qf = new CalvenoFunction(GetSharedContent.this);
        // The row is created and updated first because its id names the file, e.g. id 42 gives
        // userfiles/42.html under the download path.
        Document document = qf.addDocumentQuite("Text Document", "html", 2, qf.getSelectedSubject(), "", "");
        qf.UpdateDocument(document);

        String file_title = document.getId() + ".html";
        String user_folder = "userfiles";

        String file_location = qf.get_download_path() + user_folder + "/" + file_title;
        document.setLocationLocal(file_location);
        try {
            File ft = new File(document.getLocationLocal());
            ft.createNewFile();

            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(file_location));
                // The shared text is written as it is, with no HTML markup added, into the .html
                // file.
                writer.write(sharedText);
            } catch (IOException e) {
                // handled by the outer catch
                throw e;
            } finally {
                // The writer is closed whether or not the write failed. A failure to close is
                // swallowed and does not undo the document.
                try {
                    if (writer != null)
                        writer.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        } catch (Exception e) {
            // Any failure to create or write the file ends up here.
            Log.d("CreateNote", "" + e.getStackTrace());
            // The row made above, already sent to the server, goes with the text it lacks.
            qf.deleteDocument(qf.getDocumentByLocalId(document.getId()));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(GetSharedContent.this,"Could not add the shared text",Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    finish();
                }
            });
            return;
        }

        // save runs only after the text is on disk, so the stored local location points at a
        // written file.
        document.save();

        Intent editor = new Intent(GetSharedContent.this, ContentDetailActivity.class);
        editor.putExtra("filenames", document.getLocationLocal());
        editor.putExtra("document_id", 0);
        startActivity(editor);
    }


    /**
     * The path arrives already copied or taken from the URI or the in-app extra, and is passed on
     * unchanged.
     */
    void handleSendFile(final String path) {
        Log.d("AddContentSrc",path+"");

        Intent editor = new Intent(this, ContentDetailActivity.class);
        editor.putExtra("filenames", path);
        editor.putExtra("document_id", 0);
        startActivity(editor);


    }
    void handleSendMultipleFiles(String filenames) {
        try {
            Log.d("Add to Calveno:MF", URLDecoder.decode(filenames, "UTF-8"));
            // Each + becomes %2B before decoding, so a literal plus survives instead of turning
            // into a space; C++.pdf stays C++.pdf. A null or malformed input throws and is caught,
            // which leaves filenames as it was.
            filenames = URLDecoder.decode(filenames.replace("+", "%2B"), "UTF-8");
        } catch (Exception ex) {
            // keep the undecoded names
        }
        // A null or empty result opens nothing.
        if(!(filenames==null || filenames.equals(""))) {
            Log.d("AddContentSrc",filenames+"");
            Intent editor = new Intent(this, ContentDetailActivity.class);
            editor.putExtra("filenames", filenames);
            editor.putExtra("document_id", 0);
            startActivity(editor);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground, including when ContentDetailActivity starts, closes the dialog
        // and finishes this activity, so it does not stay in the back stack.
        progressDialog.dismiss();
        finish();
    }

    /**
     * Keeps only the last path segment, so a/b/report.pdf becomes report.pdf and the copy lands
     * directly in tempfiles/. Null stays null.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    /**
     * Runs the loader query synchronously on the calling thread and returns the MediaStore DATA
     * column of the first row.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String result = cursor.getString(column_index);
        cursor.close();
        return result;
    }
}
