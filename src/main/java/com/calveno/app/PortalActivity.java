/*
 * Hosts the website's user portal, starting at /user/index.php, in a WebView with the action bar
 * hidden. Link navigation stays inside the WebView, except the logout page, which closes the
 * activity. File inputs open the system content picker, and the chosen Uri is returned through the
 * WebView callback stored in mFilePathCallback4 or mFilePathCallback5 when onActivityResult
 * arrives. The back key and the home button walk back through WebView history and finish at the
 * start page or when no history is left.
 */
package com.calveno.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;

import in.nashapp.apicontroller.PersistentCookieStore;

import java.net.CookieManager;
import java.net.CookiePolicy;

public class PortalActivity extends AppCompatActivity {

    WebView WV;
    /**
     * Start page URL, also compared against the WebView's current URL by OnBackClicked to decide
     * when to exit.
     */
    String url = "";
    String text = "";


    CalvenoFunction qf;
    CommonFunctions cf;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        cf = new CommonFunctions(PortalActivity.this);
        qf = new CalvenoFunction(PortalActivity.this);
        if (!cf.is_network_availble()) {
            cf.showMessage("Connect to the internet and try again", 2);
            finish();
        }

        setContentView(R.layout.activity_portal);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.hide();
        }

        url = qf.getWebsiteUrl() +"/user/index.php";

        WV = (WebView) findViewById(R.id.webview);

        // Cookies go to a PersistentCookieStore that accepts all cookies; acceptance is then
        // switched on through the object cf.ConvertCookieManager returns.
        CookieManager cm = new CookieManager(new PersistentCookieStore(PortalActivity.this), CookiePolicy.ACCEPT_ALL);
        cf.ConvertCookieManager(cm).setAcceptCookie(true);
        WV.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every page load come from the network.
        WV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        WV.getSettings().setBuiltInZoomControls(true);
        WV.getSettings().setDisplayZoomControls(false);
        // Compatibility mode lets the WebView load some plain-http resources inside https pages.
        WV.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        WV.setWebViewClient(new WebViewClient() {
            // Overload used from API 24. Returning true means the app handles the navigation
            // itself, and loadUrl keeps the link inside this WebView instead of an external
            // browser.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String current_url = request.getUrl().toString();

                // A contains match, so a logout URL with a query string or fragment also closes
                // the activity.
                if(current_url.contains(qf.getWebsiteUrl() +"/user/logout.php")){
                    finish();
                }else{
                    view.loadUrl(request.getUrl().toString());
                }


                return true;
            }

            // Overload for devices below API 24, with the same logout and stay-inside rule.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if(url.contains(qf.getWebsiteUrl() +"/user/logout.php")){
                    finish();
                }else{
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });

        WV.setWebChromeClient(new WebChromeClient() {
            // None of the three openFileChooser variants overrides a public method. Each stores a
            // single-Uri callback and opens a chooser for any MIME type under REQUEST_FILE_PICKER.
            public void openFileChooser(ValueCallback<Uri> filePathCallback) {
                mFilePathCallback4 = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                ((Activity) context).startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
            }

            public void openFileChooser(ValueCallback filePathCallback, String acceptType) {
                mFilePathCallback4 = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                ((Activity) context).startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
            }

            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
                mFilePathCallback4 = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                ((Activity) context).startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
            }

            @SuppressLint("newApi")
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {

                // Stores the Uri[] callback. Returning true tells the WebView that the result will
                // be delivered later, through onActivityResult.
                mFilePathCallback5 = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                ((Activity) context).startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
                return true;
            }
        });

        WV.loadUrl(url+"");
    }

    @Override

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the key-down event of the back key is consumed; everything else goes to the default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    OnBackClicked();

                    return true;
                default:
                    break;
            }

        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Pending file-chooser callbacks: the first holds a single Uri, the second a Uri array, and
     * normally only one is set at a time.
     */
    private ValueCallback<Uri> mFilePathCallback4;
    private ValueCallback<Uri[]> mFilePathCallback5;
    private int REQUEST_FILE_PICKER = 1;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or missing data produces null. That null is still delivered, so the
        // WebView closes the pending chooser and the file input can be used again.
        if(requestCode == this.REQUEST_FILE_PICKER) {
            if (mFilePathCallback4 != null) {
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                if (result != null) {
                    mFilePathCallback4.onReceiveValue(result);
                } else {
                    mFilePathCallback4.onReceiveValue(null);
                }
            }
            if (mFilePathCallback5 != null) {
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                if (result != null) {
                    mFilePathCallback5.onReceiveValue(new Uri[]{result});
                } else {
                    mFilePathCallback5.onReceiveValue(null);
                }
            }
            // Both callbacks are cleared after delivery, so a later result cannot reach a finished
            // request.
            mFilePathCallback4 = null;
            mFilePathCallback5 = null;
        }
        return;

    }

    private void OnBackClicked() {

        Log.d("WV", String.valueOf(WV.getUrl()));
        // At the start page the activity closes.
        if(url.equals(WV.getUrl()))
            finish();

        // Elsewhere, back moves one step in WebView history, or closes the screen when no history
        // is left.
        if (WV.canGoBack()) {
            WV.goBack();
        } else {

            finish();
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow follows the same rules as the back key.
                OnBackClicked();
                return true;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }


}
