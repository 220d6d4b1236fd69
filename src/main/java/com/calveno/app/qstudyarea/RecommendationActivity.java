/*
 * Shows recommended store books taken from the cached homepage JSON kept in shared preferences,
 * with no network request here. A worker thread reads the "recommended_book" array, turns each
 * entry into a StoreBookItem, and drops books for which qf.IsInDevice(2, id) returns true. The
 * finished list is handed to a PopularItemAdapter on the main thread through a Handler. The
 * toolbar's up arrow acts as back.
 */
package com.calveno.app.qstudyarea;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.adapter.PopularItemAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.uimodel.StoreBookItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendationActivity extends AppCompatActivity {
    Toolbar toolbar;
    CommonFunctions cf;
    CalvenoFunction qf;
    RecyclerView recommendation;
    /**
     * Starts as an empty array, so if the cache has no "recommended_book" key the loop runs zero
     * times and an empty list is shown.
     */
    JSONArray recommended_book;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendation);
        recommended_book = new JSONArray();
        recommendation = (RecyclerView) findViewById(R.id.recommendation_list);
        recommendation.setHasFixedSize(true);
        recommendation.setLayoutManager(new LinearLayoutManager(this));
        qf = new CalvenoFunction(RecommendationActivity.this);
        cf = new CommonFunctions(RecommendationActivity.this);
        initToolbar();
        try {
            ProcessResponse();
        } catch (Exception e){

        }


    }

    private void ProcessResponse(){
        try {


            // The parse runs off the main thread; every failure inside is caught, so the worst
            // case is an empty or partial list.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                            JSONObject jsonObject = null;
                            try {
                                // A missing or unparsable "homepage" value falls back to an empty
                                // object, so has() below returns false instead of failing.
                                jsonObject = new JSONObject(cf.getFromSharedPreferences("homepage"));
                            } catch (Exception e){
                                try {
                                    jsonObject = new JSONObject();
                                } catch (Exception e1){

                                }

                            }

                            try {
                                if (jsonObject.has("recommended_book")){
                                    recommended_book = jsonObject.getJSONArray("recommended_book");
                                    Log.d("jsonfile", jsonObject.getJSONArray("recommended_book") + "");
                                }



                            } catch (Exception e){
                                e.printStackTrace();
                            }




                        try {


                                List<StoreBookItem> books = new ArrayList<>();
                                try {
                                    JSONArray bookArray = recommended_book;
                                    // Each entry must hold book_name, store_book_id,
                                    // thumbnail_url, total_tax_percent, sale_price and
                                    // course_name; sale_price fills the price and course_name the
                                    // subject.
                                    for (int i=0; i< bookArray.length(); i++){
                                        StoreBookItem storeBookItem = new StoreBookItem();
                                        // Each field is read with getString or getLong, which
                                        // throw if a key is missing, so one bad entry ends the
                                        // loop while books added before it are kept.
                                        storeBookItem.setBook_name(((JSONObject) bookArray.get(i)).getString("book_name"));
                                        storeBookItem.setStore_book_id(((JSONObject) bookArray.get(i)).getLong("store_book_id"));
                                        storeBookItem.setThumbnail_url(((JSONObject) bookArray.get(i)).getString("thumbnail_url"));
                                        // The cached entries give no description, so an empty one
                                        // is set.
                                        storeBookItem.setShort_description("");
                                        storeBookItem.setTotal_tax_percent(((JSONObject) bookArray.get(i)).getString("total_tax_percent"));
                                        storeBookItem.setPrice(((JSONObject) bookArray.get(i)).getString("sale_price"));
                                        storeBookItem.setSubject(((JSONObject) bookArray.get(i)).getString("course_name"));
                                        // store_book_id is read a second time here to decide
                                        // whether the book is listed.
                                        if(!qf.IsInDevice(2, ((JSONObject) bookArray.get(i)).getLong("store_book_id"))){
                                            books.add(storeBookItem);
                                        }
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }



                            // The adapter is posted to the main looper because the RecyclerView
                            // may only be changed on the UI thread.
                            Handler mainHandler = new Handler(Looper.getMainLooper());

                            // A final copy is needed so the anonymous Runnable can capture the
                            // list.
                            final List<StoreBookItem> finalBooks = books;
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        final PopularItemAdapter adapter = new PopularItemAdapter(RecommendationActivity.this, finalBooks);
                                        recommendation.setAdapter(adapter);
                                    } catch (Exception e){

                                    }
                                }
                            };
                            mainHandler.post(myRunnable);
                        } catch (Exception e){

                        }
                    } catch (Exception e){

                    }
                }
            }).start();
        } catch (Exception e){

        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow is handled exactly like the back button.
        if(id == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);


        toolbar.setTitle("Recommendation");
        setSupportActionBar(toolbar);
        // setSupportActionBar must run first, or getSupportActionBar returns no bar to set the
        // arrow on.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
