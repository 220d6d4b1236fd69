package com.calveno.app.qlogin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.calveno.app.R;

public class FacebookLoginView extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removing the title from the action bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_facebook_login_view);

        WebView facebookWebView=(WebView)findViewById(R.id.facebook_login_webview);
        // Uri.Builder encodes each path segment and query value, so the extras are appended as raw
        // strings.
        final Uri.Builder facebook = new Uri.Builder();
        facebook.scheme("https");
        facebook.authority("m.facebook.com");
        facebook.appendPath("v2.3");
        facebook.appendPath("dialog");
        facebook.appendPath("oauth");
        // Every value is read from getIntent().getExtras(), so the launcher must supply an extras
        // bundle; a key it omits is read as null.
        facebook.appendQueryParameter("access_token", getIntent().getExtras().getString("access_token"));
        facebook.appendQueryParameter("client_id", getIntent().getExtras().getString("client_id"));
        facebook.appendQueryParameter("e2e", getIntent().getExtras().getString("e2e"));
        facebook.appendQueryParameter("email", getIntent().getExtras().getString("scope"));
        facebook.appendQueryParameter("default_audience", getIntent().getExtras().getString("default_audience"));
        facebook.appendQueryParameter("redirect_uri", getIntent().getExtras().getString("redirect_uri"));
        facebook.appendQueryParameter("display", getIntent().getExtras().getString("display"));
        facebook.appendQueryParameter("response_type", getIntent().getExtras().getString("response_type"));
        facebook.appendQueryParameter("return_scopes", getIntent().getExtras().getString("return_scopes"));
        facebook.appendQueryParameter("trustForward", getIntent().getExtras().getString("trustForward"));

        facebookWebView.getSettings().setJavaScriptEnabled(true);
        facebookWebView.getSettings().setAllowContentAccess(true);
        facebookWebView.getSettings().setAllowFileAccess(false);
        facebookWebView.getSettings().setDomStorageEnabled(true);
        facebookWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        facebookWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // LOAD_NO_CACHE sends every request to the network instead of reusing cached responses.
        facebookWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        facebookWebView.getSettings().setBuiltInZoomControls(true);
        facebookWebView.getSettings().setDisplayZoomControls(false);
        facebookWebView.getSettings().setSupportMultipleWindows(false);

        facebookWebView.loadUrl(facebook.toString());

        // Both shouldOverrideUrlLoading overloads are overridden, because WebView calls the String
        // form on older API levels and the WebResourceRequest form from API 24. Each one delegates
        // to the same private check.
        facebookWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldOverrideUrlLoading( url );
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverrideUrlLoading( request.getUrl().toString() );
            }

            private boolean shouldOverrideUrlLoading( final String url ) {

                // The redirect URL ends the dialog; hand it back to the caller
                if(url.startsWith("fbconnect://")){
                    final Intent data = new Intent();
                    data.putExtra("URL", url);
                    // The caller has to look for result code 2 and read the full redirect URL,
                    // unchanged, from the "URL" extra.
                    setResult(2, data);
                    finish();
                    // Returning true stops the WebView from loading the custom scheme itself,
                    // while returning false lets ordinary pages continue in the WebView.
                    return true;
                }
                return false;
            }
        });

    }
}
