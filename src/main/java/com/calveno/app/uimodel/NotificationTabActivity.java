/*
 * Shows a notification screen with three text links and a recommendation card. The card is visible
 * only if cached homepage data lists a recommended book for which calvenoFunction.IsInDevice(2,
 * id) returns false. onCreate sets up the toolbar and starts ProcessResponse, which parses on a
 * worker thread and posts the card's visibility back to the main thread. onCreate then wires the
 * recommendation and report links and reads a stored external-application list to give the
 * assessment link its target. The recommended_book field passes the parsed array between the steps
 * of that worker thread.
 */
package com.calveno.app.uimodel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.calveno.app.NotificationActivity;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.qstudyarea.RecommendationActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTabActivity extends AppCompatActivity {
    CommonFunctions commonFunctions;
    CalvenoFunction calvenoFunction;
    /**
     * Assigned only when the cached homepage JSON has a "recommended_book" key; otherwise it keeps
     * its earlier value, which is null the first time.
     */
    JSONArray recommended_book;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_tab);
        // Both helpers are created before ProcessResponse runs, because its worker thread reads
        // shared preferences through commonFunctions and checks books through calvenoFunction.
        calvenoFunction = new CalvenoFunction(this);
        commonFunctions = new CommonFunctions(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Notification");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // The card update is posted to the main looper while onCreate itself runs on that
            // thread, so the card changes only after onCreate returns.
            ProcessResponse();
        } catch (Exception e) {
        }

        final TextView recommendation = (TextView) findViewById(R.id.recommendation_view);
        final TextView assessment = (TextView) findViewById(R.id.assessment_view);
        final TextView report = (TextView) findViewById(R.id.report_view);

        recommendation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationTabActivity.this, RecommendationActivity.class);
                startActivity(intent);
            }
        });

        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationTabActivity.this, NotificationActivity.class);
                startActivity(intent);
            }
        });

        String ExtApp = commonFunctions.getFromSharedPreferences("ExternalApplication");
        String remembermeCode = calvenoFunction.getRemembermeCode();
        // The remember-me code itself is never written to the log; a fixed query text is appended
        // only when the code is non-null and non-empty.
        Log.d("rememberme", calvenoFunction.getWebsiteUrl(true) + "/user/index.php"
                + (remembermeCode != null && !remembermeCode.isEmpty() ? "?rememberme=<redacted>" : ""));
        // Only a non-empty stored list is parsed; otherwise the assessment link gets no click
        // handler here and tapping it does nothing.
        if (!ExtApp.equals("")) {
            try {

                // A parse error or a missing "applications" array is logged by the outer catch. An
                // entry with a missing key is logged and skipped, and later entries are still read.
                JSONArray appList = (JSONArray) new JSONObject(ExtApp).get("applications");
                Log.d("ExternalApplication", "ExtApp:" + appList.toString());

                for (int i = 0; i < appList.length(); i++) {
                    try {
                        String application_name = ((JSONObject) appList.get(i)).getString("application_name");
                        ((JSONObject) appList.get(i)).getString("application_thumbnail_url");
                        final String application_autologin_url = ((JSONObject) appList.get(i)).getString("application_autologin_url");

                        // setOnClickListener replaces any earlier handler, so if several entries
                        // carry this name, the last one that parses wins.
                        if (application_name.equals("Quiz and Assessment")) {
                            assessment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Each handler captures its own entry's autologin URL, because
                                    // the final local is copied into the anonymous class.
                                    commonFunctions.WebViewActivity("Assessment", application_autologin_url);
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("ExternalApplication", "Skipping application entry " + i, e);
                    }
                }

            } catch (Exception e) {
                Log.e("ExternalApplication", "Could not read external application list", e);
            }
        }

    }

    /**
     * Reads the cached "homepage" JSON on a new thread, builds the list of recommended books that
     * IsInDevice does not report, and then posts one visibility change for the recommendation card
     * to the main thread.
     */
    private void ProcessResponse() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        JSONObject jsonObject = null;
                        try {
                            // If the stored text does not parse, an empty object takes its place,
                            // so the has() check below simply finds no key.
                            jsonObject = new JSONObject(commonFunctions.getFromSharedPreferences("homepage"));
                        } catch (Exception e) {
                            jsonObject = new JSONObject();
                        }
                        try {
                            if (jsonObject.has("recommended_book")) {
                                recommended_book = jsonObject.getJSONArray("recommended_book");

                            }
                            Log.d("recommendedBook : ", "" + recommended_book);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        final ArrayList<StoreBookItem> books = new ArrayList<>();
                        try {
                            JSONArray jsonArray = recommended_book;
                            // A bad entry ends the whole loop, not just that entry. For example,
                            // with three entries where the second lacks "sale_price", only the
                            // first can be added and the third is never read. If recommended_book
                            // is still null, the loop fails at once and the list stays empty.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                StoreBookItem b = new StoreBookItem();
                                b.setBook_name(((JSONObject) jsonArray.get(i)).getString("book_name"));
                                b.setStore_book_id(((JSONObject) jsonArray.get(i)).getLong("store_book_id"));
                                b.setThumbnail_url(((JSONObject) jsonArray.get(i)).getString("thumbnail_url"));
                                b.setShort_description("");
                                b.setTotal_tax_percent(((JSONObject) jsonArray.get(i)).getString("total_tax_percent"));
                                b.setPrice(((JSONObject) jsonArray.get(i)).getString("sale_price"));
                                b.setSubject(((JSONObject) jsonArray.get(i)).getString("course_name"));

                                // Books for which calvenoFunction.IsInDevice(2, id) returns true
                                // are left out of the count.
                                if (!calvenoFunction.IsInDevice(2, ((JSONObject) jsonArray.get(i)).getLong("store_book_id"))) {
                                    books.add(b);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // View changes must run on the main thread, so the result is handed over
                        // through a Handler; books is final so the posted Runnable can capture it.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    CardView recommendation = (CardView) findViewById(R.id.recommendation);

                                    // Only the count is used: for example, one remaining book
                                    // makes the card VISIBLE and zero makes it GONE.
                                    if (books.size() > 0) {
                                        recommendation.setVisibility(View.VISIBLE);

                                    } else {
                                        recommendation.setVisibility(View.GONE);

                                    }

                                } catch (Exception e) {
                                }
                            }
                        });

                    } catch (Exception e) {
                    }

                }

            }).start();
        } catch (Exception e) {
        }
    }
}
