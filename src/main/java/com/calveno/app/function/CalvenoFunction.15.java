package com.calveno.app.function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.calveno.app.R;
import com.calveno.app.adapter.RecommendationAdapter;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.model.DocumentTag;
import com.calveno.app.model.OrderItem;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.calveno.app.service.InternetIntentService;
import com.calveno.app.uimodel.NavigationItemOnline;
import java.io.File;
import java.net.URLEncoder;
import java.util.List;

public class CalvenoFunction {
    private Context context;
    private CommonFunctions cf;

    /*
    * Fills in default values for columns that older records left empty
    * */
    public void ProcessMigration ()
    {

        // Only rows whose v2 key column is NULL are picked up. Every row picked up gets a non-NULL
        // value and is saved, so a second run finds none of them again.
        List<OrderItem> orderItems=OrderItem.find(OrderItem.class,"purchase_encryption_key_v2 IS NULL");
        for(int i=0;i<orderItems.size();i++)
        {
            OrderItem item = orderItems.get(i);
            // A null or empty old key gives an empty v2 key. A non-empty one is passed through
            // cf.encrypt.
            if(item.getPurchaseEncryptionKey() != null && !item.getPurchaseEncryptionKey().equals(""))
            {
                item.setPurchaseEncryptionKeyV2(cf.encrypt(item.getPurchaseEncryptionKey()));
                item.save();
            }
            else
            {
                item.setPurchaseEncryptionKeyV2("");
                item.save();
            }

        }
        List<DocumentSubject> documentSubjects = DocumentSubject.find(DocumentSubject.class,"is_archived IS NULL");
        for(int i=0;i<documentSubjects.size();i++)
        {
            DocumentSubject d = documentSubjects.get(i);
            d.setArchived(false);
        }

        List<DocumentFile> documentFiles=DocumentFile.find(DocumentFile.class,"file_location_image_local IS NULL");
        for(int i=0;i<documentFiles.size();i++)
        {
            DocumentFile f=documentFiles.get(i);
            // The thumbnail is looked for next to the file, for example "/d/a.pdf" gives
            // "/d/a.pdf_thumb.jpg".
            if(new File(f.getFileLocationLocal()+"_thumb.jpg").exists()){
                f.setFileLocationImageLocal(f.getFileLocationLocal()+"_thumb.jpg");
            }
            else{
                f.setFileLocationImageLocal("");
            }
            f.setFileLocationImageRemote("");
        }
        List<DocumentFile> documentFiles1=DocumentFile.find(DocumentFile.class,"store_file_id IS NULL");
        for(int i=0;i<documentFiles1.size();i++)
        {
            DocumentFile f=documentFiles1.get(i);
            f.setStoreFileId((long)0);

        }
    }

    public void OpenDocumentInReader(Document document)
    {
        OpenDocumentInReader(document,null);
    }
    public void OpenDocumentInReader(Document document, final DocumentAddon documentAddon)
    {
        try {
            // A folder with no local or remote location gets both paths built from its ids. For
            // example user 7 and document 42 give the remote path "/7/42/". Any exception here is
            // ignored, and opening goes on with the document as it is.
            if (document.getExtension().equals("dir") && document.getLocationLocal().equals("") && document.getLocationRemote().equals("") && document.getDocumentId() > 0) {
                document.setLocationLocalQuite(get_download_path() + "userfiles/" + document.getId());
                document.setLocationRemoteUpdate("/" + getUserId() + "/" + document.getDocumentId() + "/");
        }}
        catch (Exception e)
        {

        }
        if(document.getExtension().equals("qref"))
        {
            if(getSelectedSubject().getSubjectName().equals("All Subjects"))
                cf.alertDialog("Select Subject", "You need to select a subject in the top action bar before getting recommendation from Calveno");
            else
                GetRecommendationDialog(getSelectedSubject().getSubjectName());
        }
        else if(document.getExtension().equals("help"))
        {
            cf.WebViewActivity("Help",document.getLocationLocal());
        }
        else
        {
            // The document is reloaded from storage by local id. The offline and downloadable
            // checks then use the stored record, not the object the caller passed in.
            final Document document_f = getDocumentByLocalId(document.getId());
            final boolean is_document_offline=isDocumentOffline(document_f);
            final boolean is_document_downloadable=isDocumentDownloadable(document_f);

            Log.d("OpenDocument",document_f.toJSON().toString()+" ");
            Log.d("OpenDocument",is_document_offline+" ");
            Log.d("OpenDocument",is_document_downloadable+" ");


            // These four branches cover every offline/downloadable combination. Only the last one,
            // offline and not downloadable, opens the local copy without asking.
            if(is_document_offline && is_document_downloadable)
            {
                if(cf.is_weblink(document_f.getLocationRemote()))
                {

                    // The data revision is read before and written back after, so it leaves this
                    // block with the value it had on entry, whatever the two setters change in
                    // between. Only the file revision is moved up to the remote one, so the web
                    // link counts as current without any download.
                    long document_data_revision=document_f.getRevisionNumberDataLocal();
                    document_f.setLocationLocalQuite(document_f.getLocationRemote());
                    document_f.setRevisionNumberFileLocal(document_f.getRevisionNumberFileRemote());
                    document_f.setRevisionNumberDataLocal(document_data_revision);

                    Intent intent1= new Intent(context, DocumentReaderActivity.class);
                    intent1.putExtra("FILE_LOCATION", document_f.getLocationLocal());
                    if(documentAddon!=null)
                        intent1.putExtra("DocumentAddonId", documentAddon.getId());
                    context.startActivity(intent1);

                }
                else
                {                try {
                    new BottomDialog.Builder(context)
                            .setTitle("Update Document?")
                            .setContent("This Document is not upto date. Do you want to update it?\n\n Ensure you are connected to internet before making the document offline")
                            .setPositiveText("Update")
                            .setPositiveBackgroundColor(cf.getColor(R.color.myAccentColor))
                            .onPositive(new BottomDialog.ButtonCallback() {
                                @Override
                                public void onClick(@NonNull BottomDialog dialog) {
                                    if (cf.is_network_availble()) {
                                        // The download runs off the UI thread. The dialog is
                                        // dismissed right away and does not wait for it.
                                        // Afterwards the document is read again by local id so the
                                        // reader gets the location written by the download, and
                                        // the reader is started on the main looper.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DownloadDocument(document_f);
                                                final Document document1 = getDocumentByLocalId(document_f.getId());
                                                Handler handler1 = new Handler(Looper.getMainLooper());
                                                handler1.post(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        Intent intent1 = new Intent(context, DocumentReaderActivity.class);
                                                        intent1.putExtra("FILE_LOCATION", document1.getLocationLocal());
                                                        if(documentAddon!=null)
                                                            intent1.putExtra("DocumentAddonId", documentAddon.getId());
                                                        context.startActivity(intent1);
                                                    }
                                                });


                                            }
                                        }).start();

                                    } else {
                                        cf.showMessage("Internet is not connected.", 2);
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeText("Cancel")
                            .onNegative(new BottomDialog.ButtonCallback() {
                                @Override
                                public void onClick(@NonNull BottomDialog dialog) {

                                    // Cancel does not update. It still opens the local copy that
                                    // is already there.
                                    Intent intent1= new Intent(context, DocumentReaderActivity.class);
                                    intent1.putExtra("FILE_LOCATION", document_f.getLocationLocal());
                                    context.startActivity(intent1);
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (Exception e) {

                }}

            }
            else if(!is_document_offline && is_document_downloadable)
            {
                // Web links need no download. The remote URL is used as the local location and
                // opened directly.
                if(cf.is_weblink(document_f.getLocationRemote()))
                {
                    document_f.setLocationLocalQuite(document_f.getLocationRemote());

                    Intent intent1= new Intent(context, DocumentReaderActivity.class);
                    intent1.putExtra("FILE_LOCATION", document_f.getLocationLocal());
                    if(documentAddon!=null)
                        intent1.putExtra("DocumentAddonId", documentAddon.getId());
                    context.startActivity(intent1);

                }
                else
                {                try {
                    new BottomDialog.Builder(context)
                            .setTitle("Make Document Offline?")
                            .setContent("This Document is not offline. Do you want to make it offline?\n\n Ensure you are connected to internet before making the document offline")
                            .setPositiveText("Download")
                            .setPositiveBackgroundColor(cf.getColor(R.color.myAccentColor))
                            .onPositive(new BottomDialog.ButtonCallback() {
                                @Override
                                public void onClick(@NonNull BottomDialog dialog) {
                                    if (cf.is_network_availble()) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DownloadDocument(document_f);
                                                final Document document1 = getDocumentByLocalId(document_f.getId());
                                                Handler handler1 = new Handler(Looper.getMainLooper());
                                                handler1.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        Intent intent1 = new Intent(context, DocumentReaderActivity.class);
                                                        intent1.putExtra("FILE_LOCATION", document1.getLocationLocal());
                                                        if(documentAddon!=null)
                                                            intent1.putExtra("DocumentAddonId", documentAddon.getId());
                                                        context.startActivity(intent1);
                                                    }
                                                });


                                            }
                                        }).start();

                                    } else {
                                        cf.showMessage("Internet is not connected.", 2);
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeText("Cancel")
                            .onNegative(new BottomDialog.ButtonCallback() {
                                @Override
                                public void onClick(@NonNull BottomDialog dialog) {

                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (Exception e) {
                }}

            }
            else if(!is_document_offline && !is_document_downloadable)
            {
                // A store id of "0" or "" means the document did not come from the store as a
                // book. The store file id is checked next.
                if(document_f.getStoreId().equals("0") || document_f.getStoreId().equals("")) {

                    if(document_f.getStoreFileId().equals("0") || document_f.getStoreFileId().equals(""))
                        cf.showMessage("This document is corrupted or was not uploaded from your other device.", 2);
                    else {
                        // created on this device less than 30 minutes ago
                        if(System.currentTimeMillis()-document_f.getCreatedTimeDevice()<1800000)
                        {
                            cf.showMessage("This Document is still downloading", 2);
                        }
                        else {

                            new BottomDialog.Builder(context)
                                    .setTitle("Invalid File")
                                    .setContent("This Store Book was not downloaded correctly. Do you want to re-download it?")
                                    .setPositiveText("Download")
                                    .setNegativeText("Cancel")
                                    .onPositive(new BottomDialog.ButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull BottomDialog dialog) {
                                            try {
                                                if (cf.is_network_availble()) {

                                                    InternetIntentService internetIntentService = new InternetIntentService();
                                                    // A store id takes priority over a store file id.
                                                    // They are queued with kinds 2 and 3. The local
                                                    // record is deleted only after the download has been
                                                    // queued. A non-numeric id makes Integer.parseInt
                                                    // throw, and the catch below shows the failure
                                                    // message.
                                                    if (!document_f.getStoreId().equals("0") && !document_f.getStoreId().equals("")) {
                                                        InternetIntentService.startDownloadStore(context,
                                                                2, Integer.parseInt(document_f.getStoreId()),document_f.getSubject().getId());

                                                        document_f.Delete();
                                                    } else if (!document_f.getStoreFileId().equals("0") && !document_f.getStoreFileId().equals("")) {
                                                        InternetIntentService.startDownloadStore(context,
                                                                3, Integer.parseInt(document_f.getStoreFileId()),document_f.getSubject().getId());
                                                        document_f.Delete();
                                                    }

                                                    cf.showMessage("The Book will get Downloaded in a few minutes.", 2);

                                                } else {
                                                    cf.showMessage("Please connect to a Network before Downloading", 2);
                                                }
                                                dialog.dismiss();
                                            } catch (Exception e) {
                                                cf.showMessage("Unable to download the file. Please delete this file and download it from the store", 2);

                                            }
                                        }
                                    })
                                    .onNegative(new BottomDialog.ButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull BottomDialog dialog) {


                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                } else {
                    // created on this device less than 30 minutes ago
                    if(System.currentTimeMillis()-document_f.getCreatedTimeDevice()<1800000)
                    {
                        cf.showMessage("This Document is still downloading", 2);
                        
                    }
                    else {
                        new BottomDialog.Builder(context)
                                .setTitle("Invalid File")
                                .setContent("This Store Book was not downloaded correctly. Do you want to re-download it?")
                                .setPositiveText("Download")
                                .setNegativeText("Cancel")
                                .onPositive(new BottomDialog.ButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull BottomDialog dialog) {
                                        try {
                                            if (cf.is_network_availble()) {

                                                InternetIntentService internetIntentService = new InternetIntentService();
                                                // Same rule as the other re-download dialog: store
                                                // id first as kind 2, then store file id as kind 3.
                                                // The record is deleted only once the download has
                                                // been queued.
                                                if (!document_f.getStoreId().equals("0") && !document_f.getStoreId().equals("")) {
                                                    InternetIntentService.startDownloadStore(context,
                                                            2, Integer.parseInt(document_f.getStoreId()),document_f.getSubject().getId());
                                                    document_f.Delete();
                                                } else if (!document_f.getStoreFileId().equals("0") && !document_f.getStoreFileId().equals("")) {
                                                    InternetIntentService.startDownloadStore(context,
                                                            3, Integer.parseInt(document_f.getStoreFileId()),document_f.getSubject().getId());
                                                    document_f.Delete();
                                                }

                                                cf.showMessage("The Book will get Downloaded in a few minutes.", 2);

                                            } else {
                                                cf.showMessage("Please connect to a Network before Downloading", 2);
                                            }
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                            cf.showMessage("Unable to download the file. Please delete this file and download it from the store", 2);

                                        }
                                    }
                                })
                                .onNegative(new BottomDialog.ButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull BottomDialog dialog) {


                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            }
            else
            {
                // Pages on the app's own website open in the in-app browser with the rememberme
                // code added. "?" starts the query string, "&" extends one: "/page" becomes
                // "/page?rememberme=C", "/page?a=1" becomes "/page?a=1&rememberme=C".
                if(document_f.getLocationLocal().startsWith(getWebsiteUrl(true))||document_f.getLocationLocal().startsWith(getWebsiteUrl(false))) {

                    cf.WebViewActivity("Calveno", document_f.getLocationLocal()+(document_f.getLocationLocal().contains("?")?"&":"?")+"rememberme="+getRemembermeCode());
                }
                else if(!document_f.getLocationRemote().equals("")&&document_f.getLocationLocal().equals("")&&(document_f.getExtension().equals("dir")))
                {
                    // A folder known only remotely gets a local path under userfiles named by its
                    // local id. It is then reloaded so the reader receives the stored path.
                    document_f.setLocationLocalQuite(get_download_path()+"userfiles/"+document_f.getId());
                    final Document document_1=getDocumentByLocalId(document_f.getId());

                    Intent intent1= new Intent(context, DocumentReaderActivity.class);
                    intent1.putExtra("FILE_LOCATION", document_1.getLocationLocal());
                    if(documentAddon!=null)
                        intent1.putExtra("DocumentAddonId", documentAddon.getId());
                    context.startActivity(intent1);


                }else {
                    Intent intent1= new Intent(context, DocumentReaderActivity.class);
                    intent1.putExtra("FILE_LOCATION", document_f.getLocationLocal());
                    if(documentAddon!=null)
                        intent1.putExtra("DocumentAddonId", documentAddon.getId());
                    context.startActivity(intent1);
                }
            }
        }

    }

    /**
     * The dialog is shown at once with an empty list. Page 1 of recommendations is fetched on a
     * worker thread, and the adapter is set later on the main looper.
     */
    public void GetRecommendationDialog(final String text)
    {
        final Dialog dialog=new Dialog(context,R.style.FloatingDialog);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.card_listview, null);
        final ListView listview=layout.findViewById(R.id.card_listview);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<NavigationItemOnline> recommendations=getRecommendation(text,1);
                Log.d("Tab"," recommendationcount here : "+recommendations.size()+" for "+text);

                Handler handler1=new Handler(Looper.getMainLooper());
                handler1.post(new Runnable() {
                    @Override
                    public void run() {
                        listview.setAdapter(new RecommendationAdapter(context,recommendations));
                        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // An http(s) source opens in the URL dialog. Any other source_url
                                // must be a numeric store book id, because Long.parseLong throws
                                // on anything else.
                                if(recommendations.get(position).getSource_url().startsWith("http://")||recommendations.get(position).getSource_url().startsWith("https://"))
                                {
                                    String title=recommendations.get(position).getSource_url();
                                    AddUrl(title,recommendations.get(position).getTitle());
                                }

                                else{
                                    Intent intent = new Intent(context, StoreBookDetailActivity.class);
                                    intent.putExtra("store_book_id", Long.parseLong(recommendations.get(position).getSource_url()));
                                    intent.putExtra("query", "0");
                                    context.startActivity(intent);

                            }
                        }} );
                    }
                });


            }
        });
        thread.start();

        dialog.setTitle("Recommendation");
        dialog.setContentView(layout);
        dialog.show();

    }

    /**
     * Builds the starting URL. Empty text opens the search home page. Text that is not an http(s)
     * URL becomes a search query, so "cell biology" becomes "q=cell+biology". If encoding fails,
     * the raw text is used.
     */
    private void AddUrl(final String search, final String title) {
        AlertDialog.Builder dialog_add= new AlertDialog.Builder(context,R.style.FloatingDialog);
        String title_f="";
        if (!search.startsWith("http://") && !search.startsWith("https://"))
        {
            if (search.equals(""))
            {
                title_f = "https://google.com";
            }
            else
            {
                try {
                    title_f = "https://www.google.com/search?q="+ URLEncoder.encode(search,"UTF-8");
                } catch (Exception e) {
                    title_f = "https://www.google.com/search?q="+search;

                }
            }
        }
        else{
            title_f=search;
        }
        LayoutInflater inflater_ref=(LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View content=inflater_ref.inflate(R.layout.dialog_url_pin,null,false);
        final WebView dialogWV=(WebView) content.findViewById(R.id.dialog_webview);
        final EditText address=(EditText) content.findViewById(R.id.address);
        address.setSelectAllOnFocus(true);
        address.setText(title_f);
        dialogWV.getSettings().setJavaScriptEnabled(true);
        dialogWV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        dialogWV.getSettings().setBuiltInZoomControls(true);
        dialogWV.getSettings().setDisplayZoomControls(false);
        dialogWV.getSettings().setLoadWithOverviewMode(true);
        dialogWV.getSettings().setUseWideViewPort(true);


        dialogWV.loadUrl(title_f);
        // Downloads are not kept in the dialog. The URL is handed to an external app with
        // ACTION_VIEW.
        dialogWV.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Uri uri = Uri.parse(url);
                Intent in= new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(in);
            }
        });
        dialog_add.setNegativeButton("Add to Calveno", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                String text = "";
                try {
                    // If getUrl throws, text stays "". In that case the original search is used
                    // only when it starts with "http".
                    text = dialogWV.getUrl();
                } catch (Exception e) {

                }
                if (text.equals("")&&search.startsWith("http")) {
                    text=search;
                }

                // A link is added once. If a document with this location already exists, only a
                // toast is shown.
                Document document = getDocumentbyLocation(text,text);
                if(document!=null)
                {
                    Toast.makeText(context, "This link is already added",Toast.LENGTH_SHORT).show();

                }
                else {
                    String title_f;
                    // The caller's title is used only while the page is still the URL being saved.
                    // After navigating away, an empty title is passed to getWebTitle.
                    if (dialogWV.getUrl().equals(text))
                        title_f = title;
                    else
                        title_f = "";
                    Document document1 = addDocumentQuite(getWebTitle(dialogWV,title_f),
                            cf.get_file_ext(text), 2, getSelectedSubject(), text, "");
                    UpdateDocument(document1);
                }
            }
        });
        dialog_add.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ImageButton back=(ImageButton)content.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogWV.canGoBack()) {
                    dialogWV.goBack();
                }
            }
        });
        ImageButton action=(ImageButton)content.findViewById(R.id.action_browser);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text in the address field that is not an http(s) URL is sent as a search query,
                // encoded the same way as the starting URL.
                if(address.getText().toString().startsWith("http://")||address.getText().toString().startsWith("https://"))
                {
                    dialogWV.loadUrl(address.getText().toString());
                }

                else {

                    String search="";
                    try {
                        search = "https://www.google.com/search?q="+ URLEncoder.encode(address.getText().toString(),"UTF-8");
                    } catch (Exception e) {
                        search = "https://www.google.com/search?q="+address.getText().toString();

                    }

                    dialogWV.loadUrl(search);
                }
            }
        });
        // Both overloads copy every navigated URL into the address field, so it stays in step with
        // the page. Older Android versions call the String overload, newer ones the request
        // overload.
        dialogWV.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("ReaderhttpMove",""+url);
                address.setText(url);
                dialogWV.loadUrl(url);
                return false;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d("ReaderhttpMove",""+request.getUrl().toString());
                address.setText(request.getUrl().toString());
                dialogWV.loadUrl(request.getUrl().toString());

                return false;
            }
        });
        dialog_add.setView(content);
        AlertDialog dialog=dialog_add.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The WebView is destroyed when the dialog closes, so it does not outlive the
                // dialog.
                dialogWV.destroy();
            }
        });
        // The keyboard is shown on open so the address field can be edited right away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
    }

    public void ExitLogout(String url, Activity activity)
    {
        // Finishes the activity once a page reaches the logout URL, either on the configured site
        // or on any URL ending in the public logout path.
        if(url.contains(getWebsiteUrl()+"/user/logout.php")||url.endsWith("calveno.com/user/logout.php"))
        {
            Log.d("LogoutExit",url);
            activity.finish();
        }
    }

    public void DeleteAll()
    {
        // When called on the UI thread, the same method is re-run on a worker thread, so the
        // deletes and the sync never block the UI.
        if(cf.isUIThread())
        {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {

                            DeleteAll();
                        }
                    }
            ).start();

        }
        else {
            List <Document> documents=ListDocumentsFull();
            for(int j=0;j<documents.size();j++)
            {
                // Files, addons and tags are deleted before the document they belong to.
                List<DocumentFile> documentFiles=ListDocumentFilesByDocument(documents.get(j));
                for(int i=0;i<documentFiles.size();i++)
                {
                    documentFiles.get(i).Delete();
                }
                List<DocumentAddon> documentAddons=ListDocumentAddonsByDocument(documents.get(j));
                for(int i=0;i<documentAddons.size();i++)
                {
                    documentAddons.get(i).Delete();
                }

                List<DocumentTag> documentTags=ListDocumentTagsByDocument(documents.get(j));
                for(int i=0;i<documentTags.size();i++)
                {
                    documentTags.get(i).Delete();
                }
                documents.get(j).Delete();

            }

            List<DocumentSubject> documentSubjects=ListSubjects(2);
            for(int i=0;i<documentSubjects.size();i++) {
                // Only subjects with modify access are removed. The others are kept.
                if(documentSubjects.get(i).isModifyAccess()) {
                    documentSubjects.get(i).Delete();


                }
            }

            // FullSync runs only after every local delete has finished.
            FullSync(true);


        }
    }

    public void OpenInExternalApp(final File file)
    {
        try {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String ext=cf.get_file_ext(file.getAbsolutePath());
            // getMimeTypeFromExtension returns null for an unknown extension. The intent then
            // carries no type.
            String type = mime.getMimeTypeFromExtension(ext);
            // The authority must match the FileProvider declared for the app, and the file must
            // lie under one of its paths. Otherwise getUriForFile throws and the catch only prints
            // the trace.
            Uri url = FileProvider.getUriForFile(context,"com.calveno.app.fileprovider",file);
            Intent intentdoc = new Intent();
            intentdoc.setAction(Intent.ACTION_VIEW);
            // The read grant lets the receiving app open the content URI. Without it the other app
            // cannot read the file.
            intentdoc.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentdoc.setDataAndType(url, type);
            Log.d("OpeninExtrenalApp",url.getPath());
            context.startActivity(intentdoc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void ShareToExternalApp(final File file)
    {
        try {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String ext=cf.get_file_ext(file.getAbsolutePath());
            String type = mime.getMimeTypeFromExtension(ext);
            Uri url = FileProvider.getUriForFile(context,"com.calveno.app.fileprovider",file);
            Intent intentdoc = new Intent();
            intentdoc.setAction(Intent.ACTION_SEND);
            // The same read grant and content URI as opening, sent with ACTION_SEND. Any failure
            // is only printed.
            intentdoc.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentdoc.setDataAndType(url, type);
            Log.d("ShareToExtrenalApp",url.getPath());
            context.startActivity(intentdoc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
