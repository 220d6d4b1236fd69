/*
 * Shows the store's subscription plans as a sideways list fetched from the site, then takes a
 * chosen plan through picking a duration, confirming, creating an order and paying.
 * RefreshSubscriptionFragment loads the plan JSON on a worker thread and posts back to the main
 * thread to build StoreSubsListAdapter. A tap on a tile opens either BuySubscriptionDialog, a grid
 * of rental durations plus an optional lifetime option, or goes straight to
 * ConfirmBuySubscriptionDialog. Confirming calls CheckoutSubscription, which fetches order
 * parameters and starts the payment SDK transaction. Every payment callback except
 * networkNotAvailable hands the order id to OnTransactionProccessed, which fetches the invoice,
 * starts an order sync and moves the host StoreActivity on. The loading dialog, cf and qf are
 * created in onCreate and must exist before onCreateView runs the first refresh.
 */
package com.calveno.app.qstore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.calveno.app.R;
import com.calveno.app.adapter.CartArrayAdapter;
import com.calveno.app.adapter.RecyclerItemClickListener;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.service.InternetIntentService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreSubscription extends Fragment {

    View parent_view;
    Context context;
    /**
     * Helpers built in onCreate from the host activity. Network checks, requests, dialogs and
     * messages go through cf; the site URL, premium state and order creation go through qf.
     */
    CommonFunctions cf;
    CalvenoFunction qf;
    Button go_premium;
    /**
     * One progress dialog shared by the refresh, checkout and post-payment steps; it is created
     * once in onCreate and only shown or dismissed afterwards.
     */
    Dialog loading;

    /**
     * Tile background colours, picked by position modulo 5 in onBindViewHolder, so the sixth plan
     * reuses the first colour.
     */
    int[] colors = new int[]{R.color.deep_purple_200, R.color.light_blue_200, R.color.teal_200, R.color.yellow_200, R.color.orange_200};
    RecyclerView calveno_subs_listview;
    TextView subscription_preview;

    public static StoreSubscription newInstance() {
        return new StoreSubscription();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here; the dialogs, adapters and the payment start all use this activity
        // reference later.
        context = getActivity();
        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);
        // Built once per fragment instance, so repeated refreshes reuse the same dialog rather
        // than stacking new ones.
        loading = cf.getRotatingProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent_view = inflater.inflate(R.layout.fragment_store_subscription, container, false);
        calveno_subs_listview = (RecyclerView) parent_view.findViewById(R.id.calveno_subs_listview);
        subscription_preview = parent_view.findViewById(R.id.subscription_preview);
        go_premium =  parent_view.findViewById(R.id.go_premium);
        // Called only after the three lookups above, because RefreshSubscriptionFragment writes to
        // subscription_preview and go_premium straight away.
        RefreshSubscriptionFragment();
        return parent_view;

    }

    private void RefreshSubscriptionFragment() {
        // Offline, no request is made; the button becomes a Refresh control that re-enters this
        // method, so the network check repeats on every tap.
        if(cf.is_network_availble()) {

            subscription_preview.setText(cf.setHTML("<center><h3>Upgrade to a plan that works for you</h3><p>Expanded storage, advanced feature access, and more — all in a plan</p></center>"));
            // Hidden while online; the button only appears in the offline branch below, as the
            // retry control.
            go_premium.setVisibility(View.GONE);

            // Shown before the worker starts and dismissed in the posted runnable on every
            // outcome, including a failed request.
            loading.show();

            // The request runs off the main thread; its result comes back through a main-looper
            // Handler because views may only be changed there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Empty map, so the plan list request carries no extra parameters.
                    HashMap<String, String> data = new HashMap<>();
                    JSONObject calveno_subs_json = null;
                    try {
                        // Any failure here, whether the request or the JSON parsing, leaves
                        // calveno_subs_json null. The main-thread block below handles that case.
                        calveno_subs_json = new JSONObject(cf.GetRequest(qf.getWebsiteUrl() + "/store/subscriptions.php", data));
                    } catch (Exception e) {
                    }

                    // A final copy is needed so the anonymous Runnable below can capture the
                    // result.
                    final JSONObject calveno_subs_json_final = calveno_subs_json;

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // The count stays 0 when the response is null or has no
                            // "calveno_subscription" array. The list is then left as it was, a
                            // message is shown and the dialog is dismissed.
                            int store_subs_list_count = 0;
                            JSONArray store_subs_items = new JSONArray();
                            try {
                                // A null response makes get throw NullPointerException, a missing
                                // key throws JSONException and a non-array value throws
                                // ClassCastException; all of them land in the catch below with the
                                // count still 0.
                                store_subs_list_count = ((JSONArray) calveno_subs_json_final.get("calveno_subscription")).length();
                                store_subs_items = (JSONArray) calveno_subs_json_final.get("calveno_subscription");
                            } catch (Exception e) {
                                cf.showMessage("Could not load plans", 2);
                            }


                            // An empty "calveno_subscription" array also leaves the count at 0,
                            // but without the error message.
                            if (store_subs_list_count > 0) {
                                calveno_subs_listview.setHasFixedSize(true);

                                GridLayoutManager mLayoutManager;
                                // Span count 1 with horizontal orientation gives a single row, so
                                // the plans scroll sideways as one strip.
                                mLayoutManager = new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false);

                                calveno_subs_listview.setLayoutManager(mLayoutManager);
                                // A new adapter is built on every successful refresh and binds the
                                // JSONArray directly, with no copy into model objects.
                                StoreSubsListAdapter mAdapter = new StoreSubsListAdapter(getActivity(), store_subs_items);

                                calveno_subs_listview.setAdapter(mAdapter);
                            }

                            // Reached on every path through this runnable, so the spinner never
                            // stays up once the request has returned or failed.
                            loading.dismiss();
                        }
                    });
                }
            }).start();
        }else {
            // The HTML is converted by cf.setHTML before display, as in the online branch.
            subscription_preview.setText(cf.setHTML("<center><h1>This Page requires internet. Please connect to internet and press refresh</h1></center>"));
            go_premium.setVisibility(View.VISIBLE);
            go_premium.setText("Refresh");
            go_premium.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RefreshSubscriptionFragment();
                }
            });
        }
    }

    /**
     * The three lists stay index-aligned: entry i of item_value, item_price and item_list describe
     * the same option, which lets the click handler use one position for both the duration and the
     * price. Any JSON error in the rentals or sale sections drops to the outer catch, which only
     * prints the stack trace, so no dialog appears.
     */
    private void BuySubscriptionDialog(JSONObject item){
        long subscription_id = 0;
        String subscription_name = "";
        try {
            subscription_id = item.getLong("id");
            subscription_name = item.getString("subscription_name");
        }catch(Exception e){}


        try{
            // Created before the option lists so the click listener below can dismiss it once an
            // option is chosen.
            final Dialog dialog = new Dialog(context, R.style.FloatingDialog);

            ArrayList<String> item_list = new ArrayList<String>();
            ArrayList<Integer> item_value = new ArrayList<Integer>();
            ArrayList<Double> item_price = new ArrayList<Double>();
            // getJSONObject and getBoolean throw if "rentals" or its "enabled" is missing, which
            // skips the rest of this method through the outer catch.
            if(item.getJSONObject("rentals").getBoolean("enabled")) {
                // A null durations value skips the rentals but still lets a sale option be added
                // below.
                if(!item.getJSONObject("rentals").isNull("durations")){
                    JSONArray durations = item.getJSONObject("rentals").getJSONArray("durations");
                    // Each entry must have name, duration, sale_price and list_price, or the
                    // getter throws and the whole dialog is abandoned. For example {name "1
                    // Month", duration 30, sale_price 99.0} adds value 30, price 99.0 and the
                    // label "1 Month\n₹99.0".
                    for(int i=0;i<durations.length();i++){
                        String duration = ((JSONObject)durations.get(i)).getString("name");
                        int duration_days = ((JSONObject)durations.get(i)).getInt("duration");
                        double sale_price = ((JSONObject)durations.get(i)).getDouble("sale_price");
                        double list_price = ((JSONObject)durations.get(i)).getDouble("list_price");

                        item_value.add(duration_days);
                        item_price.add(sale_price);
                        item_list.add(duration + "\n₹" + sale_price);
                    }
                }
            }
            // Checked independently of rentals, so a plan with both lists its rental options first
            // and Lifetime last.
            if(item.getJSONObject("sale").getBoolean("enabled")) {
                // lifetime purchase is offered as a 720 duration
                item_value.add(12 * 60);
                item_price.add(item.getJSONObject("sale").getDouble("sale_price"));
                item_list.add("Lifetime" + "\n₹" + item.getJSONObject("sale").getDouble("sale_price"));
            }

            // With neither rentals nor sale enabled the lists are empty and only a message is
            // shown.
            if(item_list.size()>0) {
                final String[] duration_list = item_list.toArray(new String[item_list.size()]);
                // Boxed Integer array in the same order as duration_list, so adapter position p
                // maps to both a label and a duration.
                final Integer[] duration_number = item_value.toArray(new Integer[item_value.size()]);

                final RecyclerView recycler_view = new RecyclerView(context);
                // The adapter receives the durations and labels in matching order.
                CartArrayAdapter duration_checkbox_adapter = new CartArrayAdapter(context, duration_number, duration_list);
                recycler_view.setPadding(cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6));
                // Four columns, so more than four options wrap onto further rows.
                recycler_view.setLayoutManager(new GridLayoutManager(context, 4));
                recycler_view.setItemAnimator(new DefaultItemAnimator());
                recycler_view.setAdapter(duration_checkbox_adapter);
                recycler_view.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        try {
                            // position indexes both duration_number and item_price, which relies
                            // on the aligned lists. The purchase goes ahead as a non-upgrade, so
                            // the confirmation words the duration with getDurationInWords.
                            ConfirmBuySubscriptionDialog(item, false, duration_number[position], item_price.get(position));
                        } catch (Exception e) {
                        }
                        // Runs even if opening the confirmation threw, so the picker always closes
                        // after a tap.
                        dialog.dismiss();
                    }
                }));

                dialog.setTitle("Select Duration");

                // The content is built in code: a heading, the option grid and the GST note,
                // stacked vertically and centred.
                LinearLayout main_ll = new LinearLayout(context);
                main_ll.setOrientation(LinearLayout.VERTICAL);
                main_ll.setGravity(Gravity.CENTER);

                TextView data_title = new TextView(context);
                data_title.setGravity(Gravity.CENTER);
                data_title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                data_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                data_title.setText("Select an option");

                TextView data_title_footer = new TextView(context);
                data_title_footer.setGravity(Gravity.CENTER);
                data_title_footer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                data_title_footer.setText("*Prices including GST");

                main_ll.addView(data_title);
                main_ll.addView(recycler_view);
                main_ll.addView(data_title_footer);

                dialog.setContentView(main_ll);
                dialog.show();
            }else {
                cf.showMessage("No Purchase options Enabled by Publishers", 2);
            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Both branches build the same BUY dialog and pass the same arguments to checkout; they differ
     * only in the message. A non-upgrade duration is worded by cf.getDurationInWords and its price
     * rounded, while an upgrade duration is shown as a raw day count with the price formatted by
     * %.2f.
     */
    private void ConfirmBuySubscriptionDialog(JSONObject item, boolean upgrade, final int duration, double price){
        if(!upgrade){
            AlertDialog confirmDialog = new AlertDialog.Builder(context).create();
            confirmDialog.setTitle("Confirm Buy Pro Subscription");
            try {
                // Math.round(price*100.0)/100.0 keeps at most two decimals without padding: 99.456
                // becomes 9945.6, rounds to 9946, then 99.46, while 99.5 still prints as 99.5. If
                // building the message throws, the dialog still shows, just without a message.
                confirmDialog.setMessage("You are Purchasing " + item.getString("subscription_name") + " for " + cf.getDurationInWords(duration) + " at a price of ₹" + Math.round(price*100.0)/100.0 + "\n*Prices including GST");
            } catch (Exception e) {}
            confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, "BUY", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The id is read from the plan's "subscription_id" field. If it is
                        // missing, the exception is printed and no checkout starts, but the dialog
                        // still closes.
                        CheckoutSubscription(upgrade, item.getLong("subscription_id"), duration);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            confirmDialog.show();
        }else{
            AlertDialog confirmDialog = new AlertDialog.Builder(context).create();
            confirmDialog.setTitle("Confirm Buy Pro Subscription");
            try {
                // For example, a price of 149.5 prints as 149.50 and 30 prints as "30 days".
                confirmDialog.setMessage("You are Purchasing " + item.getString("subscription_name") + " for " + duration + " days at a price of ₹" + String.format("%.2f", price) + "\n*Prices including GST");
            } catch (Exception e) {}
            confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, "BUY", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        CheckoutSubscription(upgrade, item.getLong("subscription_id"), duration);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            confirmDialog.show();
        }
    }

    /**
     * The order parameters are fetched off the main thread. Everything after that, including the
     * decision between the failure message and the payment screen, runs in the posted runnable,
     * because the SDK is started with the activity context.
     */
    private void CheckoutSubscription(boolean upgrade, final long subscription_id, final int duration){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject order = qf.CheckoutSubscription(subscription_id, duration);

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clears any spinner still showing from earlier steps before the failure
                        // message or the payment screen appears.
                        loading.dismiss();
                        // Each field is read in its own try, so a missing key empties only that
                        // value. A null order makes every read throw, which leaves all of them as
                        // empty strings.
                        String ORDER_ID = "";
                        try {
                            ORDER_ID = order.getString("ORDER_ID");
                        } catch (Exception e) {}
                        String MID = "";
                        try {
                            MID = order.getString("MID");
                        } catch (Exception e) {}
                        String CUST_ID = "";
                        try {
                            CUST_ID = order.getString("CUST_ID");
                        } catch (Exception e) {}
                        String INDUSTRY_TYPE_ID = "";
                        try {
                            INDUSTRY_TYPE_ID = order.getString("INDUSTRY_TYPE_ID");
                        } catch (Exception e) {}
                        String CHANNEL_ID = "";
                        try {
                            CHANNEL_ID = order.getString("CHANNEL_ID");
                        } catch (Exception e) {}
                        String TXN_AMOUNT = "";
                        try {
                            TXN_AMOUNT = order.getString("TXN_AMOUNT");
                        } catch (Exception e) {}
                        String WEBSITE = "";
                        try {
                            WEBSITE = order.getString("WEBSITE");
                        } catch (Exception e) {}
                        String EMAIL = "";
                        try {
                            EMAIL = order.getString("EMAIL");
                        } catch (Exception e) {}
                        String MOBILE_NO = "";
                        try {
                            MOBILE_NO = order.getString("MOBILE_NO");
                        } catch (Exception e) {}
                        String CALLBACK_URL = "";
                        try {
                            CALLBACK_URL = order.getString("CALLBACK_URL");
                        } catch (Exception e) {}
                        String CHECKSUMHASH = "";
                        try {
                            CHECKSUMHASH = order.getString("CHECKSUMHASH");
                        } catch (Exception e) {}
                        try {
                            Log.d("Checkout", "ORDER_ID " + order.getString("ORDER_ID"));
                        } catch (Exception e) {}

                        // An id of "0" or an empty id, which includes a null or failed response,
                        // means no order: a message is shown and the plan list is reloaded.
                        if (ORDER_ID.equals("0") || ORDER_ID.equals("")) {
                            cf.showMessage("Order not Generated", 2);
                            RefreshSubscriptionFragment();
                        } else {
                            // The production service is used, and each field is passed on
                            // unchanged under the same key name it had in the order response.
                            PaytmPGService Service = PaytmPGService.getProductionService();
                            HashMap<String, String> paramMap = new HashMap<String, String>();
                            paramMap.put( "MID" , MID);
                            paramMap.put( "ORDER_ID" , ORDER_ID);
                            paramMap.put( "CUST_ID" , CUST_ID);
                            paramMap.put( "INDUSTRY_TYPE_ID" , INDUSTRY_TYPE_ID);
                            paramMap.put( "CHANNEL_ID" , CHANNEL_ID);
                            paramMap.put( "TXN_AMOUNT" , TXN_AMOUNT);
                            paramMap.put( "WEBSITE" , WEBSITE);
                            paramMap.put( "EMAIL" , EMAIL);
                            paramMap.put( "MOBILE_NO" , MOBILE_NO);
                            paramMap.put( "CALLBACK_URL", CALLBACK_URL);
                            paramMap.put( "CHECKSUMHASH" , CHECKSUMHASH);
                            // Only the key names are logged, not their values.
                            Log.d("CheckoutPG", paramMap.keySet().toString());

                            PaytmOrder Order = new PaytmOrder(paramMap);
                            Service.initialize(Order,null);
                            // A final copy is needed because the callbacks below belong to an
                            // anonymous class; every callback except networkNotAvailable passes it
                            // on for the invoice lookup.
                            final String ORDER_ID_F = ORDER_ID;
                            Service.startPaymentTransaction(context, true, true, new PaytmPaymentTransactionCallback() {
                                @Override
                                public void someUIErrorOccurred(String inErrorMessage) {
                                    cf.showMessage("UI Error: " + inErrorMessage, 2);
                                    OnTransactionProccessed(ORDER_ID_F);
                                }
                                @Override
                                public void onTransactionResponse(Bundle inResponse) {
                                    OnTransactionProccessed(ORDER_ID_F);
                                }
                                @Override
                                public void networkNotAvailable() {
                                    // No follow-up here, so a lost connection leaves the user on
                                    // the current screen without an invoice check.
                                    cf.alertDialog("No Internet", "Your internet seems to have stopped working. Please go online and try again");
                                }
                                @Override
                                public void clientAuthenticationFailed(String inErrorMessage) {
                                    cf.alertDialog("clientAuthenticationFailed:", inErrorMessage);
                                    OnTransactionProccessed(ORDER_ID_F);
                                }
                                @Override
                                public void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl) {
                                    cf.alertDialog("onErrorLoadingWebPage:", iniErrorCode+" "+inErrorMessage+" "+inFailingUrl);
                                    OnTransactionProccessed(ORDER_ID_F);
                                }
                                @Override
                                public void onBackPressedCancelTransaction() {
                                    OnTransactionProccessed(ORDER_ID_F);
                                }
                                @Override
                                public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                                    cf.alertDialog("onTransactionCancel", inResponse.toString());
                                    OnTransactionProccessed(ORDER_ID_F);
                                }
                            });
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * The callback that fired is not consulted; the server's order_state alone decides where the
     * user goes next. The order runs: a one-second pause, the invoice JSON for order_id, an order
     * sync, a 1.5-second pause, then on the main thread the navigation and the HTML invoice.
     */
    private void OnTransactionProccessed(final String order_id){
        // Shown from whichever thread the payment callback arrives on and dismissed in the posted
        // runnable below.
        loading.show();

        new Thread(new Runnable() {
            @Override
            public void run() {

                HashMap<String, String> data = new HashMap<>();
                try {
                    // A fixed one-second pause before the order requests; an interrupt only cuts
                    // it short.
                    Thread.sleep(1000);
                } catch (Exception e) {}

                // Sent with the still-empty map, before output and order_id are added to it.
                cf.GetRequest(qf.getWebsiteUrl() + "/store/order_latest.php", data);

                // output=json here gives a parseable response; the same page is opened later with
                // output=html for display.
                data.put("output", "json");
                data.put("order_id", order_id);
                JSONObject order_json= null;
                try {
                    order_json = new JSONObject(cf.GetRequest(qf.getWebsiteUrl() + "/store/invoice.php", data));
                } catch (Exception e) {
                }

                // Defaults to 1 when the invoice is missing or lacks order_state, which leads to
                // GotoSubscription rather than GoToOrders.
                int order_state = 1;
                try {
                    order_state = order_json.getInt("order_state");
                } catch (Exception e) {}

                String auth = "";
                try {
                    auth = order_json.getString("auth");
                } catch (Exception e) {}
                InternetIntentService internetIntentService = new InternetIntentService();
                // Started from this worker thread, before the second pause and before the
                // main-thread navigation.
                internetIntentService.startOrderSync(context, false);
                try {
                    // A 1.5-second pause between starting the sync and switching screens; as
                    // above, an interrupt only shortens it.
                    Thread.sleep(1500);
                } catch (Exception e) {}

                final int order_state_f = order_state;
                final String auth_f = auth;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        loading.dismiss();
                        // The fragment may have been detached during the pauses. Without an
                        // activity there is nothing to navigate or cast, so the invoice view is
                        // skipped as well.
                        if (getActivity() == null) {
                            return;
                        }
                        Log.d("StoreCart", order_id+" "+order_state_f);
                        // Only state 3 leads to the orders screen. Any other value, including the
                        // default 1, returns to subscriptions. The casts require the host activity
                        // to be a StoreActivity.
                        if(order_state_f==3){
                            ((StoreActivity) getActivity()).GoToOrders();
                        }else{
                            ((StoreActivity) getActivity()).GotoSubscription();
                        }
                        // The URL carries the order id and the auth value from the JSON invoice,
                        // which is empty when that value was missing.
                        cf.WebViewActivity("Calveno Invoice " + order_id, qf.getWebsiteUrl() + "/store/invoice.php?output=html&order_id=" + order_id + "&auth=" + auth_f);
                    }
                });

            }
        }).start();
    }

    /**
     * Binds each plan from the "calveno_subscription" array to a tile. The first entry in a plan's
     * rentals durations decides both the prices shown and what a tap does.
     */
    public class StoreSubsListAdapter extends RecyclerView.Adapter<StoreSubsListAdapter.ViewHolder> {
        /**
         * A separate CommonFunctions built from the adapter's own context; inside the adapter it
         * hides the fragment's cf.
         */
        CommonFunctions cf;
        private JSONArray storeSubsItem;
        private Context context;

        /**
         * The array is kept as given, so the item count follows its length at each query.
         */
        public StoreSubsListAdapter(Context context, JSONArray storeSubsItem) {
            this.storeSubsItem = storeSubsItem;
            this.context = context;
            this.cf = new CommonFunctions(context);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView plan_text;
            public TextView plan_month;
            public TextView plan_annual;

            public ViewHolder(View itemView) {
                super(itemView);
                // Looked up once per holder from the store_subs_item layout and reused whenever
                // the holder is recycled.
                plan_text = (TextView) itemView.findViewById(R.id.plan_text);
                plan_month = (TextView) itemView.findViewById(R.id.plan_month);
                plan_annual = (TextView) itemView.findViewById(R.id.plan_annual);
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.store_subs_item, parent, false);

            return new ViewHolder(view);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            try {

                // A missing short_description or rentals.durations throws JSONException, caught
                // below. A recycled tile then keeps its previous text and click listener.
                final JSONObject planItem = (JSONObject) storeSubsItem.get(position);

                holder.plan_text.setText(cf.setHTML(planItem.getString("short_description")));
                // For example, position 7 gives 7 % 5 = 2, the teal colour.
                holder.plan_text.setBackgroundColor(cf.getColor(colors[position % 5]));

                final JSONArray durations = planItem.getJSONObject("rentals").getJSONArray("durations");
                // With an empty durations array both price lines keep whatever text the view
                // already had.
                if (durations.length() > 0) {
                    // A "duration" key marks a rental plan priced per month. Otherwise the entry
                    // is read as a fixed-days plan through duration_days.
                    if (durations.getJSONObject(0).has("duration")) {
                        holder.plan_month.setText("₹"+durations.getJSONObject(0).getString("sale_price")+"/Month");
                        // The annual price appears only when there are at least four durations,
                        // and it is read from the entry at index 3.
                        if (durations.length() > 3) {
                            holder.plan_annual.setText("₹"+durations.getJSONObject(3).getString("sale_price") + "/Annum");
                        } else {
                            holder.plan_annual.setText("");
                        }
                    } else {
                        // For a fixed-days entry the price is formatted to two decimals, so 149.5
                        // shows as ₹149.50.
                        holder.plan_month.setText(durations.getJSONObject(0).getString("duration_days")+" days");
                        holder.plan_annual.setText("₹"+String.format("%.2f",durations.getJSONObject(0).getDouble("sale_price")));
                    }
                }

                // A fresh listener on each bind captures this position's planItem and durations,
                // replacing the one left from the holder's previous plan.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The same key check as in binding routes the tap. Rental plans open
                            // the duration picker; fixed-days plans skip it and go straight to an
                            // upgrade confirmation with that entry's days and price. An entry with
                            // neither key does nothing, and an empty durations array throws here
                            // and is only printed.
                            if (durations.getJSONObject(0).has("duration")) {
                                BuySubscriptionDialog(planItem);
                            } else if (durations.getJSONObject(0).has("duration_days")) {
                                ConfirmBuySubscriptionDialog(planItem, true,
                                        durations.getJSONObject(0).getInt("duration_days"),
                                        durations.getJSONObject(0).getDouble("sale_price"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Called by RecyclerView to size the list; an empty array shows no tiles.
            return storeSubsItem.length();
        }

    }

}
