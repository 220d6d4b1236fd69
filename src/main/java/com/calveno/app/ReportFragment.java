package com.calveno.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calveno.app.function.CalvenoFunction;

/**
 * The "Report" tab of ProfileActivity: the user's quiz attempt reports, shown from the site's
 * attempt.php page the same way the reader opens a quiz's report (method=list_attempts with the
 * rememberme code), here with no quiz_id so every quiz of the user is listed.
 */
public class ReportFragment extends Fragment {

    Context context;
    CalvenoFunction qf;
    WebView WV;

    public ReportFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report, container, false);

        context = getActivity();
        qf = new CalvenoFunction(context);

        WV = view.findViewById(R.id.report_webview);
        WV.getSettings().setJavaScriptEnabled(true);
        WV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Links on the report pages open inside this tab.
        WV.setWebViewClient(new WebViewClient());
        WV.loadUrl(qf.getWebsiteUrl(true) + "/user/attempt.php?method=list_attempts&rememberme=" + qf.getRemembermeCode());

        return view;
    }
}
