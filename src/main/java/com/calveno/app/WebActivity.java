/*
 * Shows one web page inside the app and lets the user move around from there. onCreate reads the
 * intent extras, sets up the toolbar and the WebView, and loads the url last, after the client is
 * installed, so ExitLogout already sees the first page start. The Share menu item and the back key
 * both act on whatever page the WebView holds at that moment, not on the starting url.
 */
package com.calveno.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;

import in.nashapp.apicontroller.PersistentCookieStore;

import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * In-app browser started by cf.WebViewActivity and cf.DocumentWebViewActivity. Extras: url,
 * title and share_enabled (adds a Share action for the current page). The app's cookies are
 * copied into the WebView, the same way PortalActivity does, and the screen closes once a page
 * reaches the site's logout URL.
 */
public class WebActivity extends AppCompatActivity {

    WebView WV;
    /**
     * Filled from the intent in onCreate; getStringExtra gives null when an extra is absent, so
     * these defaults do not survive a missing extra.
     */
    String url = "";
    String title = "";
    boolean share_enabled = false;

    CalvenoFunction qf;
    CommonFunctions cf;
    Context context;
    private Toolbar mToolbar;

    /**
     * Item id given to the Share entry in onCreateOptionsMenu and matched in
     * onOptionsItemSelected; it must differ from android.R.id.home.
     */
    private static final int MENU_SHARE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        cf = new CommonFunctions(WebActivity.this);
        qf = new CalvenoFunction(WebActivity.this);

        setContentView(R.layout.activity_web);

        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        // False when the extra is absent, so the Share item appears only when a caller asks for
        // it.
        share_enabled = getIntent().getBooleanExtra("share_enabled", false);

        mToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        ab.setTitle(title);

        WV = findViewById(R.id.webview);

        // Own-site pages see the same session as the app's requests.
        CookieManager cm = new CookieManager(new PersistentCookieStore(WebActivity.this), CookiePolicy.ACCEPT_ALL);
        cf.ConvertCookieManager(cm).setAcceptCookie(true);

        WebSettings webSettings = WV.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // A secure page may still load some insecure content, such as images, instead of having
        // all of it blocked.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        WV.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every page start, redirects included, is checked against the logout URL.
                qf.ExitLogout(url, WebActivity.this);
                super.onPageStarted(view, url, favicon);
            }
        });
        WV.setWebChromeClient(new WebChromeClient());

        // The concatenation always passes a String; a missing url extra becomes the text "null".
        WV.loadUrl(url + "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (share_enabled) {
            // Added only when share_enabled is true, so MENU_SHARE can reach onOptionsItemSelected
            // only in that case.
            MenuItem share = menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "Share");
            share.setIcon(cf.DrawableTintedIcon(R.drawable.ic_share, R.color.white));
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow closes the screen at once, unlike the back key, which first walks the
            // page history.
            finish();
            return true;
        } else if (id == MENU_SHARE) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            // Shares the page now shown, which after links or redirects may differ from the
            // starting url extra.
            sendIntent.putExtra(Intent.EXTRA_TEXT, WV.getUrl());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Share"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first, then closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && WV.canGoBack()) {
            WV.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
