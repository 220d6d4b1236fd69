package com.calveno.app.qlogin;

import android.content.Intent;
import android.graphics.Bitmap;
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

/**
 * Shows the Sign in with Apple authorize page in a WebView. Apple posts the result to
 * redirect_url (the site's Apple sign-in page), which forwards to capture_url with the token in
 * the idToken query parameter. That URL goes back to the caller as result code 2 under the extra
 * "URL", the same convention as MicrosoftLoginView.
 */
public class AppleLoginView extends AppCompatActivity {

    String capture_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apple_login_view);

        WebView view = findViewById(R.id.apple_login_webview);

        capture_url = getIntent().getExtras().getString("capture_url");

        Uri.Builder builder = new Uri.Builder();
        // Asking for the name and email scopes needs response_mode form_post, so Apple posts the
        // code and id_token to redirect_url.
        builder.scheme("https")
                .authority("appleid.apple.com")
                .appendPath("auth")
                .appendPath("authorize")
                .appendQueryParameter("client_id", getIntent().getExtras().getString("client_id"))
                .appendQueryParameter("redirect_uri", getIntent().getExtras().getString("redirect_url"))
                .appendQueryParameter("response_type", "code id_token")
                .appendQueryParameter("scope", getIntent().getExtras().getString("scope"))
                .appendQueryParameter("response_mode", "form_post");

        Log.d("apple_url", builder.toString());

        WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportMultipleWindows(false);

        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return CaptureUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return CaptureUrl(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The forward to capture_url follows a POST, which may not pass through
                // shouldOverrideUrlLoading, so page starts are checked too.
                if (!CaptureUrl(url)) {
                    super.onPageStarted(view, url, favicon);
                }
            }
        });
        view.loadUrl(builder.toString());
    }

    /**
     * On capture_url, hands the URL back to the caller and closes. Returns true when captured.
     */
    private boolean CaptureUrl(String url) {
        if (url.startsWith(capture_url)) {
            if (!isFinishing()) {
                Intent intent = new Intent();
                intent.putExtra("URL", url);
                setResult(2, intent);
                finish();
            }
            return true;
        }
        return false;
    }
}
