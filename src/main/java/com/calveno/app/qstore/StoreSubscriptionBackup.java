/*
 * Shows a single premium button whose label and action follow the user's premium status once a
 * request for subscription 1 has returned from the site. The request runs on a worker thread, and
 * the button state comes from qf.IsPremium() on the main thread afterwards. Non-premium users get
 * a message saying subscription is unavailable, and offline users get a Refresh button that
 * re-runs the whole check.
 */
package com.calveno.app.qstore;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;

import java.util.HashMap;

import org.json.JSONObject;

public class StoreSubscriptionBackup extends Fragment {

    View parent_view;
    Context context;
    CommonFunctions cf;
    CalvenoFunction qf;
    Button go_premium;
    Dialog loading;

    public static StoreSubscriptionBackup newInstance() {
        return new StoreSubscriptionBackup();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);
        loading = cf.getRotatingProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent_view = inflater.inflate(R.layout.fragment_store_subscription, container, false);
        go_premium = (Button) parent_view.findViewById(R.id.go_premium);
        RefreshSubscriptionFragment();
        return parent_view;
    }

    private void RefreshSubscriptionFragment(){
        if(cf.is_network_availble()) {

            loading.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> data = new HashMap<>();
                    // Only subscription id 1 is requested. A failed request or an unparsable reply
                    // is swallowed, and the flow continues to the button update.
                    data.put("subscription_id", "1");
                    try {
                        new JSONObject(cf.GetRequest(qf.getWebsiteUrl() + "/store/subscription.php", data));
                    } catch (Exception e) {
                    }

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs after the request whether or not it succeeded.
                            if (!qf.IsPremium()) {
                                go_premium.setText("Go Premium");
                                go_premium.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        cf.showMessage("Subscription is not available in this version. Please wait for the next release", 2);
                                    }
                                });
                            } else {
                                go_premium.setText("You are a Premium User");
                            }

                            // Dismissed on every path through this runnable.
                            loading.dismiss();
                        }
                    });
                }
            }).start();
        }else{
            // Offline, no spinner is shown, and each tap re-enters this method to test the network
            // again.
            go_premium.setText("Refresh");
            go_premium.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RefreshSubscriptionFragment();
                }
            });
        }
    }
}
