/*
 * Shows a full-screen WebView that signs in through the Microsoft identity platform's OAuth 2.0
 * v2.0 authorize endpoint. The query parameters are copied from the launching intent's extras. A
 * WebViewClient watches every navigation. When the page redirects to the app's own msauth scheme,
 * the full redirect URL is returned to the caller under the extra "URL" with result code 2 and the
 * activity closes. Parsing that URL is left to the caller.
 */
package com.calveno.app.qlogin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.calveno.app.R;

public class MicrosoftLoginView extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window changes must happen before setContentView, otherwise requestWindowFeature
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_microsoft_login_view);

        WebView view = findViewById(R.id.microsoft_login_webview);

        Uri.Builder builder = new Uri.Builder();
        // getExtras() must be non-null here or this chain throws; every parameter value is read
        // from extras of the same name, so the caller decides the client, redirect, scope, state
        // and nonce.
        builder.scheme("https")
                .authority("login.microsoftonline.com")
                .appendPath("common")
                .appendPath("oauth2")
                .appendPath("v2.0")
                .appendPath("authorize")
                .appendQueryParameter("client_id",getIntent().getExtras().getString("client_id"))
                .appendQueryParameter("redirect_uri", getIntent().getExtras().getString("redirect_uri"))
                .appendQueryParameter("response_type",getIntent().getExtras().getString("response_type"))
                .appendQueryParameter("scope",getIntent().getExtras().getString("scope"))
                .appendQueryParameter("return_scopes",getIntent().getExtras().getString("return_scopes"))
                .appendQueryParameter("display",getIntent().getExtras().getString("display"))
                .appendQueryParameter("enabled",getIntent().getExtras().getString("enabled"))
                .appendQueryParameter("state",getIntent().getExtras().getString("state"))
                .appendQueryParameter("nonce",getIntent().getExtras().getString("nonce"))
                ;

        Log.d("microsoft_url",builder.toString());


        WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // With no cache, each load fetches the sign-in page fresh from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webSettings.setSupportMultipleWindows(false);


        view.loadUrl( builder.toString() );
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The String overload serves older API levels and the WebResourceRequest overload
                // serves newer ones; both forward to one handler so the redirect check runs
                // whichever the system calls.
                return shouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverrideUrlLoading( request.getUrl().toString() );
            }

            // General internal handler
            private boolean shouldOverrideUrlLoading(String uri) {
                // On the OAuth redirect, hand the URL back to the caller and close
                if(uri.startsWith("msauth.com.calveno.calveno://")){
                    Intent intent = new Intent();
                    intent.putExtra("URL",uri);
                    // Callers must test for result code 2, not RESULT_OK, to pick up the URL.
                    setResult(2, intent);
                    finish();
                    // Returning true stops the WebView from trying to load the custom-scheme URL
                    // itself; returning false below lets ordinary pages load as usual.
                    return true;
                }
                return false;
            }
        });
    }
}
