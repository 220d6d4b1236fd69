/*
 * Lets the user filter the locally stored documents as they type and, for queries longer than
 * three characters, adds recommendation entries from qf.getRecommendation on a background thread.
 * Each text change first shows an adapter of local documents at once. A worker thread then appends
 * recommendations marked with the "qref" extension and posts a replacement adapter to the main
 * thread; that adapter is dropped if the query has changed meanwhile. Tapping an entry opens it in
 * the reader, opens a small browser dialog for web links, or opens the store detail screen for an
 * id. The org_type value read at creation decides whether the dialog's address bar can be edited.
 */
package com.calveno.app.qstudyarea;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.calveno.app.R;
import com.calveno.app.adapter.DialogDocumentListViewAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.calveno.app.uimodel.NavigationItemOnline;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    CalvenoFunction qf;
    CommonFunctions cf;
    SearchView searchView;

    Toolbar toolbar;

    /**
     * Read from the "Offering" preference JSON; it stays 0 when the preference is missing,
     * unparsable or lacks "org_type", and the value 3 makes the browser dialog's address bar
     * read-only.
     */
    int org_type_value;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        initToolbar();

        searchView = (SearchView) findViewById(R.id.items_search);

        cf = new CommonFunctions(SearchActivity.this);
        qf = new CalvenoFunction(SearchActivity.this);

        // An empty or invalid stored string makes the JSONObject constructor throw; the exception
        // is swallowed, so the activity still opens with org_type_value at 0.
        try {
            JSONObject Offer = new JSONObject(cf.getFromSharedPreferences("Offering", ""));
            initOffer(Offer);
        } catch (Exception e){

        }
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds nothing, because results are rebuilt on every text change;
                // returning true marks the submit as handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                ListView search_study_area_list = (ListView) findViewById(R.id.searched_items);
                // The whole document list is fetched and copied again on every keystroke, so each
                // change costs time in proportion to the number of stored documents.
                List<Document> allDocuments = qf.ListDocumentsFull();
                final List<Document> listedDocuments = new ArrayList<>();
                for(int i = 0; i< allDocuments.size(); i++){
                    if(allDocuments.get(i).getId() != 0) {
                        listedDocuments.add(allDocuments.get(i));
                    }
                }
                final DialogDocumentListViewAdapter adapter = new DialogDocumentListViewAdapter(SearchActivity.this, listedDocuments);
                try {
                    // Any exception from filtering is swallowed and the adapter is attached as it
                    // stands.
                    adapter.filter(query);
                } catch (Exception e){

                }

                // Local matches show at once; the background pass below replaces this adapter when
                // it finishes, if its query is still the one in the search field.
                search_study_area_list.setAdapter(adapter);
                // A new thread starts on every text change; results from threads for older queries
                // are thrown away by the query check on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Only queries of four or more characters ask for recommendations: "math"
                        // does, "mat" does not. Shorter queries still post a fresh adapter holding
                        // only the local documents.
                        if(query.length() > 3) {
                            List<NavigationItemOnline> links = qf.getRecommendation(query, 1);
                            for (int i = 0; i < links.size(); i++) {
                                // The "qref" extension is the marker the click handler uses to
                                // tell recommendations from stored documents; the title reads like
                                // "Recommendation: Algebra (video)".
                                listedDocuments.add(new Document(qf.getUserId(), "Recommendation: " + links.get(i).getTitle() + " (" + links.get(i).getType() + ")", "qref", 0,
                                        qf.getSubject("All Subjects"), links.get(i).getSource_url(), links.get(i).getImage_url()));
                            }
                        }
                        final DialogDocumentListViewAdapter adapter = new DialogDocumentListViewAdapter(SearchActivity.this, listedDocuments);
                        // Adapters may only be attached on the UI thread, so the result is posted
                        // to the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // If the user kept typing, for example from "calc" to "calculus",
                                // the slower result for "calc" is discarded so it cannot overwrite
                                // the newer list.
                                if(!query.equals(searchView.getQuery().toString())) {
                                    return;
                                }
                                search_study_area_list.setAdapter(adapter);
                                try {
                                    adapter.filter(query);
                                } catch (Exception e){

                                }
                            }
                        });
                    }
                }).start();
                // The item is read from whichever adapter is currently attached, so the position
                // matches the filtered rows the user sees.
                search_study_area_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Document doc = (Document) search_study_area_list.getAdapter().getItem(i);
                        if(!doc.getExtension().equals("qref")) {
                            qf.OpenDocumentInReader(doc);
                        } else {
                            // recommendations hold either a web link or a store book id
                            String link = doc.getLocationLocal();
                            // Links with an http or https scheme open in the in-app browser
                            // dialog. Anything else is parsed as a store book id, so "1024"
                            // becomes 1024L, while non-numeric text makes Long.parseLong throw
                            // NumberFormatException.
                            if(link.startsWith("http://") || link.startsWith("https://")){
                                AddUrl(link);
                            } else {
                                Intent intent = new Intent(SearchActivity.this, StoreBookDetailActivity.class);
                                intent.putExtra("store_book_id", Long.parseLong(link));
                                intent.putExtra("query", "0");
                                startActivity(intent);
                            }
                        }
                    }
                });
                return true;
            }
        });
    }

    /**
     * If "org_type" is missing or not an int, the exception is ignored and the field keeps its
     * previous value.
     */
    private void initOffer(JSONObject offer) {
        try {
            org_type_value = offer.getInt("org_type");
        } catch (Exception E){

        }
    }

    /**
     * Shows a dialog with a small browser; "+ Calveno" saves the displayed page as a document. An
     * empty url opens the Google home page.
     */
    private void AddUrl(String url) {
        if(url.equals("")){
            url = "https://google.com";
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this, R.style.FloatingDialog);
        LayoutInflater layoutinflater =  (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutinflater.inflate(R.layout.dialog_url_pin, null, false);
        final WebView dialogWV = (WebView) dialogView.findViewById(R.id.dialog_webview);
        final EditText address = (EditText) dialogView.findViewById(R.id.address);
        address.setText(url);
        address.setSelectAllOnFocus(true);
        // With org_type 3 the address bar cannot be focused or typed in, but the browser button
        // still loads whatever text it shows.
        if(org_type_value == 3){
            address.setFocusable(false);
            address.setClickable(false);
            address.setCursorVisible(false);
            address.setFocusableInTouchMode(false);
        } else {
            address.setFocusable(true);
            address.setClickable(true);
            address.setCursorVisible(true);
            address.setFocusableInTouchMode(true);
        }


        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                address.requestFocus();
                address.selectAll();
            }
        });

        ImageButton back = (ImageButton) dialogView.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialogWV.canGoBack()) {
                    // The history is copied before goBack so that its current index still points
                    // at the page being left; the entry one below it is the target. For example,
                    // at index 2 the bar shows entry 1.
                    WebBackForwardList history = dialogWV.copyBackForwardList();
                    dialogWV.goBack();
                    // The address bar is updated to the history entry the WebView steps back
                    // to.
                    address.setText(history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());
                }
            }
        });

        ImageButton browser = (ImageButton) dialogView.findViewById(R.id.action_browser);
        browser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text without an http or https scheme is treated as search terms and URL-encoded
                // into a Google search, so "cell biology" loads "...search?q=cell+biology". If
                // encoding throws, the raw text is appended instead.
                if(!address.getText().toString().startsWith("http://") && !address.getText().toString().startsWith("https://")){
                    String google = "https://www.google.com/search?q=";
                    String search = address.getText().toString();
                    String url = "";
                    try {
                        url = google + URLEncoder.encode(search, "UTF-8");
                    } catch (Exception e) {
                        url = google + search;
                    }
                    dialogWV.loadUrl(url);
                } else {
                    dialogWV.loadUrl(address.getText().toString());
                }
            }
        });

        // JavaScript is on and the cache is bypassed; pinch zoom works without on-screen controls,
        // and pages are scaled to fit the dialog's width.
        dialogWV.getSettings().setJavaScriptEnabled(true);
        dialogWV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        dialogWV.getSettings().setBuiltInZoomControls(true);
        dialogWV.getSettings().setDisplayZoomControls(false);
        dialogWV.getSettings().setLoadWithOverviewMode(true);
        dialogWV.getSettings().setUseWideViewPort(true);
        dialogWV.loadUrl(url);
        dialogWV.setWebViewClient(new WebViewClient(){

            // This overload is called on newer platform versions and the String overload below on
            // older ones; both keep the address bar in step with the page. Returning true tells
            // the WebView the load has already been started here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d("ReaderhttpMove", request.getUrl().toString()+"");
                address.setText(request.getUrl().toString());
                dialogWV.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("ReaderhttpMove",  url+"");
                address.setText(url);
                dialogWV.loadUrl(url);
                return true;
            }
        });
        // Downloads are not handled inside the WebView; the URL is handed to another app through
        // an ACTION_VIEW intent.
        dialogWV.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Uri source = Uri.parse(url);
                Intent request = new Intent(Intent.ACTION_VIEW, source);

                startActivity(request);
            }
        });

        builder.setPositiveButton("+ Calveno", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The WebView's current URL is saved, not the address bar text, so it reflects any
                // redirects or links followed since the last typed address.
                String url = dialogWV.getUrl();
                // The current URL is passed as both location arguments of the duplicate check.
                if(qf.getDocumentbyLocation(url, url) != null){
                    Toast.makeText(SearchActivity.this, "This link is already added", Toast.LENGTH_SHORT).show();
                } else {
                    // The page title becomes the document name and the extension comes from
                    // cf.get_file_ext on the URL. After the update, recreate() rebuilds the
                    // activity.
                    Document supportedDocument = qf.addDocumentQuite(dialogWV.getTitle(), cf.get_file_ext(url), 2,
                            qf.getSelectedSubject(), url, "");
                    qf.UpdateDocument(supportedDocument);
                    recreate();
                }
                dialog.dismiss();
            }

        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        // The soft keyboard is shown together with the dialog so the address can be typed straight
        // away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Must run after setContentView, because it looks the toolbar up in the inflated layout.
     */
    private void initToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle("Search");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
