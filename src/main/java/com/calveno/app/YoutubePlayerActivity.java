package com.calveno.app;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.calveno.app.function.CommonFunctions;

/**
 * Plays one YouTube video full screen, started by qf.PlayYouTubeVideo with extras url (the video
 * link) and id (the API key, which the embed player does not need). The video id is taken from
 * the link and the YouTube embed page is shown in a WebView.
 */
public class YoutubePlayerActivity extends AppCompatActivity {

    WebView WV;
    CommonFunctions cf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_youtube_player);

        cf = new CommonFunctions(YoutubePlayerActivity.this);

        String url = getIntent().getStringExtra("url");
        String video_id = cf.getYoutubeID(url);

        WV = findViewById(R.id.youtube_webview);
        WebSettings webSettings = WV.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        WV.setWebViewClient(new WebViewClient());
        WV.setWebChromeClient(new WebChromeClient());

        WV.loadUrl("https://www.youtube.com/embed/" + video_id + "?autoplay=1");
    }

    @Override
    protected void onPause() {
        super.onPause();
        WV.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WV.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops playback when the screen closes.
        WV.destroy();
        super.onDestroy();
    }
}
