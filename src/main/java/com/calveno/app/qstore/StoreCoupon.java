/*
 * Lets the user enter a 25-character coupon code in five boxes of five characters, sends it from a
 * background thread, and acts on the JSON reply on the main thread. Input filters force capitals
 * and cap each box at five characters, and text watchers move focus to the next box (and last to
 * the apply button) as each one fills. The click handler joins and checks the code, posts it with
 * the submit, output and coupon_code fields, parses the reply, calls OrderSync, then opens a book
 * page, an invoice page or an error message depending on which keys the reply holds.
 */
package com.calveno.app.qstore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StoreCoupon extends Fragment {

    /**
     * Set from getActivity() in onCreate; it is used for the helper objects and for building the
     * book detail Intent.
     */
    Context context;
    CommonFunctions cf;
    CalvenoFunction qf;
    View parent_view;

    /**
     * Takes no arguments and sets no Bundle, so the fragment needs no saved arguments.
     */
    public static StoreCoupon newInstance() {
        StoreCoupon fragment = new StoreCoupon();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so these helpers already exist when the click handler
        // and watchers use them.
        context = getActivity();
        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        parent_view = inflater.inflate(R.layout.fragment_store_coupon,container,false);
        Button coupon_apply = (Button) parent_view.findViewById(R.id.coupon_apply);
        final AppCompatEditText cc_1 = (AppCompatEditText) parent_view.findViewById(R.id.cc_1);
        final AppCompatEditText cc_2 = (AppCompatEditText) parent_view.findViewById(R.id.cc_2);
        final AppCompatEditText cc_3 = (AppCompatEditText) parent_view.findViewById(R.id.cc_3);
        final AppCompatEditText cc_4 = (AppCompatEditText) parent_view.findViewById(R.id.cc_4);
        final AppCompatEditText cc_5 = (AppCompatEditText) parent_view.findViewById(R.id.cc_5);
        coupon_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each box is capped at five characters, so the joined code reaches 25 only when
                // all five boxes are full; with boxes of 5, 5, 5, 5 and 4 characters the length is
                // 24 and the code is rejected below.
                String coupon_code = cc_1.getText().toString()+cc_2.getText().toString()
                        +cc_3.getText().toString()+cc_4.getText().toString()
                        +cc_5.getText().toString();
                // The upper-cased copy is final so the background runnable can capture it, and it
                // is the exact value posted.
                final String coupon_code_f = coupon_code.toUpperCase();
                if(coupon_code_f.length()==25) {
                    // The request and JSON parse run on a new thread so they never block the main
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                HashMap<String, String> postData = new HashMap<>();
                                postData.put("submit", "submit");
                                postData.put("output", "json");
                                postData.put("coupon_code", coupon_code_f);

                                String response = cf.GetRequest(qf.getWebsiteUrl() + "/store/coupon.php", postData, false);
                                // A response that is not a JSON object throws here and is
                                // logged, and the user is shown an error message.
                                final JSONObject coupon = new JSONObject(response);

                                // Reached only when the reply parsed as a JSON object, and it runs
                                // before any UI change is posted.
                                qf.OrderSync();

                                // Views and activities may only be touched from the main thread,
                                // so the reply is handled in a runnable posted to the main looper.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Log.d("Coupon", coupon.toString());

                                            // Clearing the boxes depends only on coupon_id being
                                            // present, whichever branch below then runs.
                                            if (coupon.has("coupon_id")) {
                                                cc_1.setText("");
                                                cc_2.setText("");
                                                cc_3.setText("");
                                                cc_4.setText("");
                                                cc_5.setText("");
                                            }

                                            // The has() checks come first so getInt is not called
                                            // on a missing key; a reply carrying type 2 and an id
                                            // opens the book page even if it also has an order_id.
                                            if(coupon.has("id") && coupon.has("type") && coupon.getInt("type")==2){
                                                long store_book_id = coupon.getLong("id");
                                                Intent in = new Intent(context, StoreBookDetailActivity.class);
                                                in.putExtra("store_book_id",store_book_id);
                                                startActivity(in);
                                            } else if(coupon.has("order_id")){
                                                // The order id goes into both the page title and the
                                                // invoice address, which asks for HTML output.
                                                int order_id = coupon.getInt("order_id");
                                                cf.WebViewActivity("Calveno Invoice "+order_id,qf.getWebsiteUrl()+"/store/invoice.php?output=html&order_id="+order_id+"&auth=");
                                            } else {
                                                // Shown when the reply has neither a type-2 book nor
                                                // an order_id, for example when it holds only
                                                // coupon_id.
                                                cf.showMessage("Invalid Coupon",2);
                                            }
                                        } catch (Exception e) {
                                            // A failure while reading the reply here is only
                                            // printed; the user sees no message.
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // Covers both a failed request and a reply that is not a JSON
                                // object; the message is posted to the main looper because this
                                // catch runs on the background thread.
                                e.printStackTrace();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cf.showMessage("Unable to apply coupon. Please try again.",2);
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    // The request is not sent at all when the joined length is not exactly 25.
                    cf.showMessage("Invalid Coupon Code. Coupon code must contains 25 chars",2);
                }
            }
        });

        // AllCaps upper-cases what is typed and LengthFilter(5) stops a sixth character, which
        // keeps the joined code at most 25 long.
        cc_1.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(5) });
        cc_2.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(5) });
        cc_3.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(5) });
        cc_4.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(5) });
        cc_5.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(5) });

        cc_1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Focus moves forward only when the box reaches five characters; deleting
                // characters never moves focus back.
                if(editable.length()==5) {
                    cc_1.clearFocus();
                    cc_2.requestFocus();
                    cc_2.setCursorVisible(true);
                }

            }
        });

        cc_2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length()==5) {
                    cc_2.clearFocus();
                    cc_3.requestFocus();
                    cc_3.setCursorVisible(true);
                }
            }
        });

        cc_3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length()==5) {
                    cc_3.clearFocus();
                    cc_4.requestFocus();
                    cc_4.setCursorVisible(true);
                }
            }
        });

        cc_4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length()==5) {
                    cc_4.clearFocus();
                    cc_5.requestFocus();
                    cc_5.setCursorVisible(true);
                }

            }
        });

        cc_5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The last box has no next box, so focus goes to the apply button instead.
                if(editable.length()==5){
                    cc_5.clearFocus();
                    coupon_apply.requestFocus();
                }
            }
        });

        return parent_view;
    }
}
