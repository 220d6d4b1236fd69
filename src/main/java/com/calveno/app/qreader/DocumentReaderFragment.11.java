package com.calveno.app.qreader;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FileChooser;
import com.github.drjacky.imagepicker.ImagePicker;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import java.net.URLEncoder;
import java.util.List;

public class DocumentReaderFragment extends Fragment {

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
                DocumentAddon DA = qf.addDocumentAddonQuite(1, text.getText().toString(), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(), getProgress((float)((float) (seq*0.05) + 0.10f)), 0.9f, ((float) (seq*0.05) + 0.10f), 0,0, null, null, 0, 0, 0.0f);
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
                        DocumentAddon DA = qf.addDocumentAddonQuite(2, qf.getWebTitle(dialogWV,sub_title), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(), getProgress((float)((float) (seq*0.05) + 0.10f)), 0.9f, ((float) (seq*0.05) + 0.10f), 0,0, D, null, 0, 0, 0.0f);
                        qf.UpdateDocumentAddon(DA);
                    }
                    else {
                        // An unknown page becomes a new type-2 document under the opened
                        // document's subject, and its URL doubles as the remote image location.
                        final Document new_url = qf.addDocumentQuite(qf.getWebTitle(dialogWV,sub_title), cf.get_file_ext(url), 2, Doc.getSubject(), url, "");
                        new_url.setLocationImageRemote(url);
                        new_url.save();
                        final DocumentAddon DA = qf.addDocumentAddonQuite(2, qf.getWebTitle(dialogWV,sub_title), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(), getProgress((float)((float) (seq*0.05) + 0.10f)), 0.9f, ((float) (seq*0.05) + 0.10f), 0,0, new_url, null, 0, 0, 0.0f);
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
                    return false;
                }
                @TargetApi(Build.VERSION_CODES.N)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    address.setText(request.getUrl().toString());
                    dialogWV.loadUrl(request.getUrl().toString());
                    return false;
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
                DocumentAddon DA = qf.addDocumentAddonQuite(2, D.getTitle(), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(), getProgress((float)((float) (seq*0.05) + 0.10f)), 0.9f, ((float) (seq*0.05) + 0.10f), 0,0, D, null, 0, 0, 0.0f);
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
        // used with multi-select. Both branches use request code 2 so one result handler serves
        // both.
        if (android.os.Build.VERSION.SDK_INT < 29){
            ImagePicker.Companion.with(getActivity()).compress(1024).maxResultSize(1024, 1024).start(2);
        }
        else{
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, 2);
        }
    }
    private void PinFile(){
        // Request code 1 marks a pinned file. Code 3 marks a file added to the document, and codes
        // 2 and 4 are the image counterparts. Each code must match the result handling on both API
        // paths.
        if (android.os.Build.VERSION.SDK_INT < 29){
            Intent intent = new Intent(getActivity(), FileChooser.class);
            intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.MULTIPLE_SELECTION.ordinal());
            startActivityForResult(intent, 1);
        }
        else{
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, 1);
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
            ImagePicker.Companion.with(getActivity()).compress(1024).maxResultSize(1024, 1024).start(4);
        }
        else{
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, 4);
        }
    }
    private void AddFileToDocument(){
        if(!cf.getPermission(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}))
            return;

        if (android.os.Build.VERSION.SDK_INT < 29){
            Intent intent = new Intent(getActivity(), FileChooser.class);
            intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.MULTIPLE_SELECTION.ordinal());
            startActivityForResult(intent, 3);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, 3);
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
                    return false;
                }
                @TargetApi(Build.VERSION_CODES.N)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    address.setText(request.getUrl().toString());
                    dialogWV.loadUrl(request.getUrl().toString());
                    return false;
                }
            });
            alertDialog.setView(convertView);
            AlertDialog D = alertDialog.create();
            D.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            D.show();
        }
    }

    Document Doc;
    int org_type_value;
    /**
     * Only the size of this list is read here, and it picks the slot for new pins.
     */
    List<DocumentAddon> all_document_filtered;
    private int toc_id;
    DocumentFile DocFile;
    private Context context;
    CalvenoFunction qf;
    CommonFunctions cf;
}
