/*
 * Routes an incoming view or share intent to the right screen: a user who is not logged in gets a
 * message and the activity closes at once. Otherwise a worker thread reads the intent's data URI
 * and sorts it by form. Content URIs are copied into a tempfiles folder, file URIs are passed as
 * paths, and store redirect links become an in-app product deep link. Links to the app's own site
 * open in a web view, and other web links are opened directly or downloaded first, depending on
 * their content type. Local paths and page URLs all end in OpenFile, which starts
 * DocumentReaderActivity on the main thread and finishes this activity.
 */
package com.calveno.app.qstudyarea;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.qreader.DocumentReaderActivity;

import java.io.File;
import java.net.URLDecoder;

public class OpenContent extends AppCompatActivity {
    CommonFunctions cf;
    CalvenoFunction qf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty);
        cf = new CommonFunctions(OpenContent.this);
        qf = new CalvenoFunction(OpenContent.this);

        Log.d("CDA" ,qf.isLoggedin()+" ");
        // Checked before the intent is read, so finish plus return stops onCreate before any
        // worker thread starts.
        if(!qf.isLoggedin()){
            cf.showMessage("Please Login into the app Before Opening any Document",2);
            finish();
            return;
        }

        final Intent intent = getIntent();
        // A worker thread is used because content type probes, stream copies and downloads below
        // are blocking I/O that must stay off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String action  = intent.getAction();
                Uri uri = intent.getData();


                String type = intent.getType();
                String scheme = uri.getScheme();
                String file_name = cf.getFileName(intent.getData());

                String file_title = cf.getFileTitle(file_name);
                String file_ext = cf.getFileExt(file_name);

                // For web links the extension taken from the name is replaced by the marker
                // "http"; only when no extension is found does the MIME type below supply one.
                if(uri.toString().startsWith("http://") || uri.toString().startsWith("https://")){
                    file_ext = "http";
                }

                if(file_ext.equals("")){
                    file_ext = cf.get_extension_from_mimetye(type);
                }


                // Each log call is wrapped because action or type may be null, and Log.d rejects a
                // null message.
                try{
                    Log.d("ShareIntentHandlerAct", action);} catch (Exception e){
                }

                try{
                    Log.d("ShareIntentHandlerType", type);} catch (Exception e){
                }

                try{
                    Log.d("ShareIntentHandlerData", intent.getData() + "");} catch (Exception e){
                }
                String url = intent.getData().toString();

                if(url.contains("content://")) {
                    // getName keeps only the last path segment, so a title "notes/ch1" with
                    // extension "pdf" gives tempfiles/ch1.pdf under the download path.
                    String destinationPath = qf.get_download_path() + "tempfiles/" + new File(file_title + "." + file_ext).getName();
                    // The folder must exist before download_stream writes into it.
                    if(!new File(qf.get_download_path() + "tempfiles").exists()){
                        new File(qf.get_download_path() + "tempfiles").mkdirs();
                    }
                    cf.download_stream(destinationPath, uri);
                    // OpenFile is called right after download_stream returns, so the reader is
                    // pointed at the local copy rather than the content URI.
                    OpenFile(destinationPath);
                } else if (url.contains("file://")) {
                    String fileName = intent.getData().toString();
                    fileName = fileName.replace("file://","");
                    OpenFile(fileName);
                } else {
                    if(url.startsWith("https://studyapp.example/store/redirect.php") || url.startsWith("http://studyapp.example/store/redirect.php")){
                        try{
                            Uri redirectUri = Uri.parse(url);
                            String product_type = redirectUri.getQueryParameter("product_type");
                            String product_id = redirectUri.getQueryParameter("product_id");
                            // A missing parameter throws so control drops into the catch, which
                            // treats the link like any other web page.
                            if (product_type == null || product_id == null) {
                                throw new IllegalArgumentException("product_type or product_id missing");
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("calveno://Product/"+product_type+","+product_id));
                            startActivity(i);
                            Log.d("ProductRedirect",product_type+" "+product_id);
                            finish();
                        } catch (Exception e) {
                            String mimetype = "unknown";
                            try {
                                mimetype = cf.getContentType(url,0);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            if (mimetype == null) {
                                mimetype = "unknown";
                            }
                            Log.d("SharemimeType", mimetype);
                            // In the fallback, HTML or an unknown type opens the URL itself in the
                            // reader; any other type just closes this activity.
                            if (mimetype.contains("text/html") || mimetype.contains("unknown")){
                                OpenFile(url);
                            } else {
                                finish();
                            }
                        }
                    } else if(url.startsWith(qf.getWebsiteUrl(true)) || url.startsWith(qf.getWebsiteUrl(false))){
                        cf.WebViewActivity("StudyApp", url+(!url.contains("?") ? "?" : "&")+"rememberme="+qf.getRemembermeCode());
                        finish();
                    } else if(url.startsWith("http://") || url.startsWith("https://")){
                        String mimetype = "unknown";
                        try {
                            mimetype = cf.getContentType(url,0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A failed or null probe leaves "unknown", which goes to the download
                        // branch below.
                        if(mimetype == null){
                            mimetype = "unknown";
                        }
                        if(mimetype.contains("text/html") || mimetype.contains("text/plain")){
                            OpenFile(url);
                        } else {

                            String ext = cf.get_extension_from_mimetye(mimetype);
                            // If the MIME type yields "unknown", the text after the last dot is
                            // used, so .../files/notes.pdf gives "pdf".
                            if(ext.equals("unknown") && url.contains(".") && url.contains("/")){
                                ext = url.substring(url.lastIndexOf(".") + 1);
                            }
                            String destinationPath = qf.get_download_path() + "tempfiles/" + new File(cf.getFileTitle(url) + "." + ext).getName();
                            Log.d("ShareIntentHandler",url+"\t"+destinationPath);

                            // The file is downloaded under a fresh notification id and then opened
                            // from its local path.
                            cf.DownloadFileNotify(url, destinationPath, "Downloading", qf.getNotificationId());

                            OpenFile(destinationPath);
                        }
                    }

                }



            }
        }).start();
    }

    /**
     * Called from the worker thread, so the reader launch is posted to the main looper, and an
     * empty path closes the activity with a message instead.
     */
    private void OpenFile(final String filenames) {
        if(!filenames.equals("")) {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d("OpenContent",filenames+"");
                    Intent i = new Intent(OpenContent.this, DocumentReaderActivity.class);
                    try {
                        // "+" is turned into %2B first so a literal plus survives URL decoding
                        // instead of becoming a space: "a+b%20c.pdf" decodes to "a+b c.pdf"; if
                        // decoding throws, the raw string is passed.
                        i.putExtra("FILE_LOCATION", URLDecoder.decode(filenames.replace("+", "%2B"),"UTF-8"));
                    } catch (Exception e){
                        i.putExtra("FILE_LOCATION", filenames);
                    }
                    i.putExtra("SECTION_ID", 0);
                    startActivity(i);
                    finish();
                }
            };
            mainHandler.post(myRunnable);


        } else {
            Toast.makeText(this,"This file is not supported by StudyApp",Toast.LENGTH_LONG).show();
            finish();
        }
    }

}
