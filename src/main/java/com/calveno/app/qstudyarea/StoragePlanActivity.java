/*
 * Shows the store's subscription plans in a list and walks the user through picking a duration,
 * confirming, paying through the payment gateway SDK and viewing the resulting invoice. Plans are
 * fetched as JSON from /store/subscriptions.php on a background thread and handed to the inner
 * adapter on the main thread. Each card's button opens either a duration picker or, for plans
 * whose first duration carries duration_days, a confirmation directly. Confirming starts
 * CheckoutSubscription, which gets order parameters from qf, hands them to the gateway's
 * production service and, after every gateway outcome except a lost network, calls
 * OnTransactionProccessed to fetch the invoice, start an order sync and open the invoice page in a
 * web view. Requests run on plain threads, view changes are posted back to the main looper, and
 * the loading spinner is shared across these steps.
 */
package com.calveno.app.qstudyarea;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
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

/**
 * Holds the shared helpers, the spinner and the plan list views that every step of the purchase
 * flow reuses; the inner adapter calls back into this activity's dialog methods.
 */
public class StoragePlanActivity extends AppCompatActivity {
    /**
     * Helper for the network check, HTTP GETs, messages, alerts, pixel conversion and the web view
     * launch; it is created first in onCreate because the spinner comes from it.
     */
    CommonFunctions cf;
    Context context;
    /**
     * Supplies the site base URL used in every request and the checkout call that produces the
     * order.
     */
    CalvenoFunction qf;
    /**
     * Shared spinner: shown before the plan fetch and before the invoice lookup, and dismissed
     * inside the main-thread posts that end those steps.
     */
    Dialog loading;
    TextView networkText;
    Button refresh;
    /**
     * Set only after plans load successfully; the dialogs notify it when they close, and they can
     * only be opened from its buttons, so it is set by then.
     */
    StoreSubsListAdapter SSLA;

    Toolbar toolbar;
    RecyclerView calveno_subs_listview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cf = new CommonFunctions(this);
        qf = new CalvenoFunction(this);
        // The spinner is taken from cf, so cf must exist first; setContentView comes before
        // initToolbar and the plan load because both look up views in this layout.
        loading = cf.getRotatingProgressDialog();
        context = this;
        setContentView(R.layout.activity_storage_plan);
        initToolbar();
        RefreshSubscriptionFragment();
    }

    /**
     * setSupportActionBar must run before getSupportActionBar, which would otherwise return null;
     * the up arrow enabled here is handled in onOptionsItemSelected.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle("Plan");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home and just closes the activity; every other item
        // falls through to the default handling.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the plan list and is re-entered from both retry buttons and after a failed checkout.
     * With a network it hides the offline text and retry button, shows the spinner and fetches on
     * a thread; without one it shows both and wires the button to call this method again, so the
     * user can retry any number of times.
     */
    private void RefreshSubscriptionFragment() {
        networkText = (TextView) findViewById(R.id.network_text);
        refresh = (Button) findViewById(R.id.refresh);
        if (cf.is_network_availble()) {
            networkText.setVisibility(View.GONE);
            refresh.setVisibility(View.GONE);
            loading.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject Subscription_f = null;
                    // The map stays empty, so the GET carries no query values.
                    HashMap<String, String> params = new HashMap<String, String>();
                    try {
                        // Any failure of the request or of parsing its text leaves Subscription_f
                        // null; the exception is swallowed here and the null is handled on the
                        // main thread below.
                        Subscription_f = new JSONObject(cf.GetRequest(qf.getWebsiteUrl() + "/store/subscriptions.php", params));
                    } catch (Exception e) {

                    }
                    final JSONObject Subscription_f1 = Subscription_f;
                    // Views may only be touched on the main thread, so the result is handed over
                    // through a Handler bound to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            JSONArray calveno_subscription_array = new JSONArray();
                            int calveno_subscription_array_lenght = 0;
                            try {
                                // Length is read first so that a null response (failed request or
                                // parse) throws here and leaves the length at 0; no list is built
                                // and a message and the retry button are shown.
                                calveno_subscription_array_lenght = Subscription_f1.getJSONArray("calveno_subscription").length();
                                calveno_subscription_array = Subscription_f1.getJSONArray("calveno_subscription");

                            } catch (Exception e) {
                                cf.showMessage("Could not load plans", 2);
                                refresh.setVisibility(View.VISIBLE);
                                refresh.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        RefreshSubscriptionFragment();
                                    }
                                });
                            }
                            // An empty calveno_subscription array also keeps the length at 0: no
                            // list is built and no message appears, only the spinner is dismissed.
                            if (calveno_subscription_array_lenght > 0) {

                                // The RecyclerView gets a fresh adapter on each successful load,
                                // replacing any earlier one.
                                calveno_subs_listview = (RecyclerView) findViewById(R.id.calveno_subs_listview);
                                calveno_subs_listview.setHasFixedSize(true);
                                calveno_subs_listview.setLayoutManager(new LinearLayoutManager(StoragePlanActivity.this));
                                SSLA = new StoreSubsListAdapter(StoragePlanActivity.this, calveno_subscription_array);
                                calveno_subs_listview.setAdapter(SSLA);
                                SSLA.notifyDataSetChanged();

                            }
                            // Reached on both the success and the failure path, so the spinner
                            // never stays up after a fetch completes.
                            loading.dismiss();
                        }
                    });
                }
            }).start();

        } else {
            networkText.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.VISIBLE);
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RefreshSubscriptionFragment();
                }
            });
        }
    }

    /**
     * Builds a floating dialog with a grid of purchase options for a plan whose durations carry a
     * duration field. Options come from rentals.durations when rentals.enabled is true and
     * durations is not null, then one Lifetime entry when sale.enabled is true. A missing rentals
     * or sale object, or a malformed duration entry, throws into the outer catch, which only
     * prints the trace, so no dialog or message appears.
     */
    private void BuySubscriptionDialog(JSONObject item) {
        final JSONObject item_f = item;
        long subscription_id = 0;
        String subscription_name = "";
        try {
            subscription_id = item.getLong("id");
            subscription_name = item.getString("subscription_name");
        } catch (Exception e) {

        }

        try {
            final Dialog dialog;
            dialog = new Dialog(context, R.style.FloatingDialog);
            // Three parallel lists: the label, duration and price of one option share the same
            // index.
            ArrayList<String> labelArrayList = new ArrayList<String>();
            ArrayList<Integer> durationArrayList = new ArrayList<Integer>();
            final ArrayList<Double> priceArrayList = new ArrayList<Double>();
            if (item.getJSONObject("rentals").getBoolean("enabled") && !item.getJSONObject("rentals").isNull("durations")) {

                JSONArray rentalsArray = item.getJSONObject("rentals").getJSONArray("durations");
                for (int i = 0; i < rentalsArray.length(); i++) {
                    String rental_name = ((JSONObject) rentalsArray.get(i)).getString("name");
                    int duration = ((JSONObject) rentalsArray.get(i)).getInt("duration");
                    double sale_price = ((JSONObject) rentalsArray.get(i)).getDouble("sale_price");
                    double listprice = ((JSONObject) rentalsArray.get(i)).getDouble("list_price");
                    durationArrayList.add(duration);
                    priceArrayList.add(sale_price);
                    // Label example: name Monthly with sale_price 99 gives Monthly, a line break,
                    // then ₹99.0, since a double is appended in its text form.
                    labelArrayList.add(rental_name + "\n" + "₹" + sale_price);
                }
            }
            if (item.getJSONObject("sale").getBoolean("enabled")) {
                // The sale option is added after all rental options, with the fixed duration 720,
                // the label Lifetime and the price from sale.sale_price.
                int duration = 720;
                String rental_name = "Lifetime";
                double sale_price = item.getJSONObject("sale").getDouble("sale_price");
                durationArrayList.add(duration);
                priceArrayList.add(sale_price);
                labelArrayList.add(rental_name + "\n" + "₹" + sale_price);

            }
            // With no enabled option only a message is shown and no dialog is built.
            if (labelArrayList.size() > 0) {
                final String[] label = labelArrayList.toArray(new String[labelArrayList.size()]);
                final Integer[] duration_number = durationArrayList.toArray(new Integer[durationArrayList.size()]);

                RecyclerView durationListView;
                durationListView = new RecyclerView(context);
                // The adapter receives durations and labels; prices stay in priceArrayList and are
                // looked up by position when an option is clicked.
                final CartArrayAdapter mArrayAdapter = new CartArrayAdapter(context,
                        duration_number, label);

                durationListView.setPadding(cf.ConvertIntoPixel(6), cf.
                        ConvertIntoPixel(6), cf.ConvertIntoPixel(6),
                        cf.ConvertIntoPixel(6));
                // Four columns, so for example five options wrap into a second row.
                durationListView.setLayoutManager(new GridLayoutManager(context, 4));
                durationListView.setItemAnimator(new DefaultItemAnimator());
                durationListView.setAdapter(mArrayAdapter);
                durationListView.addOnItemTouchListener(
                        new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                try {
                                    // Position indexes the parallel label, duration and price
                                    // lists, which were filled in the same order.
                                    ConfirmBuySubscriptionDialog(item, false, duration_number[position], priceArrayList.get(position));
                                } catch (Exception e) {

                                }
                                // The picker closes after any click, even when
                                // ConfirmBuySubscriptionDialog threw, and the plan list is
                                // notified to rebind.
                                dialog.dismiss();
                                SSLA.notifyDataSetChanged();
                            }
                        })
                );
                dialog.setTitle("Select Duration");
                // Stacks the prompt, the option grid and the GST note vertically, all centered, as
                // the dialog's whole content.
                LinearLayout dialogLayout = new LinearLayout(context);
                dialogLayout.setOrientation(LinearLayout.VERTICAL);
                dialogLayout.setGravity(Gravity.CENTER);
                TextView selectOption = new TextView(context);
                selectOption.setGravity(Gravity.CENTER);
                selectOption.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                selectOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                selectOption.setText("Select an option");
                TextView gstText = new TextView(context);
                gstText.setGravity(Gravity.CENTER);
                gstText.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                gstText.setText("*Prices including GST");
                dialogLayout.addView(selectOption);
                dialogLayout.addView(durationListView);
                dialogLayout.addView(gstText);
                dialog.setContentView(dialogLayout);
                dialog.show();
            } else {
                cf.showMessage("No Purchase options Enabled by Publishers", 2);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Shows a BUY confirmation for one chosen duration and price. upgrade is false from the
     * duration picker and true from cards whose first duration has duration_days; the two branches
     * differ only in how the message words the duration and price, and both BUY buttons call
     * CheckoutSubscription with the item's subscription_id and the duration.
     */
    private void ConfirmBuySubscriptionDialog(JSONObject item, boolean upgrade, int duration, double price) {
        if (!upgrade) {
            final JSONObject item_f = item;
            final int duration_f = duration;
            final boolean upgrade_f = upgrade;
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Confirm Buy Pro Subscription");
            try {
                // Duration is worded by cf.getDurationInWords and the price is rounded to two
                // decimals by scaling: 199.999 gives Math.round(19999.9) = 20000, then 200.0. A
                // missing subscription_name leaves the dialog without a message.
                alertDialog.setMessage("You are Purchasing " + item.getString("subscription_name") + " for " + cf.getDurationInWords(duration) + " at a price of ₹" + Math.round(price * 100) / 100.0 + "\n*Prices including GST");
            } catch (Exception e) {

            }
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "BUY",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // If subscription_id is missing, getLong throws, the trace is
                                // printed and no checkout starts, but the dialog still closes and
                                // the list is still notified.
                                CheckoutSubscription(upgrade_f, item_f.getLong("subscription_id"), duration_f);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                            SSLA.notifyDataSetChanged();
                        }
                    });
            alertDialog.show();

        } else {
            final JSONObject item_f = item;
            final int duration_f = duration;
            final boolean upgrade_f = upgrade;

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Confirm Buy Pro Subscription");
            try {
                // Here the duration is shown as a raw day count and the price through %.2f with
                // the default locale, so 149.5 prints as 149.50.
                alertDialog.setMessage("You are Purchasing " + item.getString("subscription_name") + " for " + duration + " days at a price of ₹" + String.format("%.2f", price) + "\n*Prices including GST");

            } catch (Exception e) {
            }
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "BUY",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                CheckoutSubscription(upgrade_f, item_f.getLong("subscription_id"), duration_f);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                            SSLA.notifyDataSetChanged();
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * Asks qf for an order off the main thread, then on the main thread either launches the
     * gateway's payment screen with that order or reports failure and reloads the plans.
     */
    private void CheckoutSubscription(boolean upgrade, long subscription_id, int duration) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject order = qf.CheckoutSubscription(subscription_id, duration);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loading.dismiss();
                        // Each order field defaults to an empty string when missing; if order
                        // itself is null, every read throws and all stay empty, so ORDER_ID is
                        // empty and the failure branch below runs.
                        String ORDER_ID = "";
                        try {
                            ORDER_ID = order.getString("ORDER_ID");
                        } catch (Exception e) {

                        }
                        String MID = "";
                        try {
                            MID = order.getString("MID");
                        } catch (Exception e) {

                        }
                        String CUST_ID = "";
                        try {
                            CUST_ID = order.getString("CUST_ID");
                        } catch (Exception e) {

                        }
                        String INDUSTRY_TYPE_ID = "";
                        try {
                            INDUSTRY_TYPE_ID = order.getString("INDUSTRY_TYPE_ID");
                        } catch (Exception e) {

                        }
                        String CHANNEL_ID = "";
                        try {
                            CHANNEL_ID = order.getString("CHANNEL_ID");
                        } catch (Exception e) {

                        }
                        String TXN_AMOUNT = "";
                        try {
                            TXN_AMOUNT = order.getString("TXN_AMOUNT");
                        } catch (Exception e) {

                        }
                        String WEBSITE = "";
                        try {
                            WEBSITE = order.getString("WEBSITE");
                        } catch (Exception e) {

                        }
                        String EMAIL = "";
                        try {
                            EMAIL = order.getString("EMAIL");
                        } catch (Exception e) {

                        }
                        String MOBILE_NO = "";
                        try {
                            MOBILE_NO = order.getString("MOBILE_NO");
                        } catch (Exception e) {

                        }
                        String CALLBACK_URL = "";
                        try {
                            CALLBACK_URL = order.getString("CALLBACK_URL");
                        } catch (Exception e) {

                        }
                        String CHECKSUMHASH = "";
                        try {
                            CHECKSUMHASH = order.getString("CHECKSUMHASH");
                        } catch (Exception e) {

                        }
                        try {
                            // Kept in its own try because order may be null, in which case
                            // toString throws and nothing is logged.
                            Log.d("Checkout", order.toString());
                        } catch (Exception e) {

                        }
                        // An ORDER_ID of 0 or an empty one means no order was created.
                        if (!ORDER_ID.equals("0") && !ORDER_ID.equals("")) {
                            // The production gateway service is used; the map below copies each
                            // server field under its own key without change, and any missing field
                            // is sent as an empty string.
                            PaytmPGService Service = PaytmPGService.getProductionService();

                            // order parameters as returned by the server
                            HashMap<String, String> paramMap = new HashMap<String, String>();
                            paramMap.put("MID", MID);
                            paramMap.put("ORDER_ID", ORDER_ID);
                            paramMap.put("CUST_ID", CUST_ID);
                            paramMap.put("INDUSTRY_TYPE_ID", INDUSTRY_TYPE_ID);
                            paramMap.put("CHANNEL_ID", CHANNEL_ID);
                            paramMap.put("TXN_AMOUNT", TXN_AMOUNT);
                            paramMap.put("WEBSITE", WEBSITE);
                            paramMap.put("EMAIL", EMAIL);
                            paramMap.put("MOBILE_NO", MOBILE_NO);
                            paramMap.put("CALLBACK_URL", CALLBACK_URL);
                            paramMap.put("CHECKSUMHASH", CHECKSUMHASH);
                            Log.d("CheckoutPG", paramMap.toString());
                            PaytmOrder Order = new PaytmOrder(paramMap);
                            // initialize receives the order, with null as its second argument, and
                            // runs before startPaymentTransaction.
                            Service.initialize(Order, null);
                            // start payment service call here
                            final String ORDER_ID_F = ORDER_ID;
                            // Every outcome except networkNotAvailable ends in
                            // OnTransactionProccessed, so the invoice lookup runs on success,
                            // cancel, back press and errors alike; a lost network only shows an
                            // alert and opens no invoice.
                            Service.startPaymentTransaction(context, true, true, new PaytmPaymentTransactionCallback() {

                                public void someUIErrorOccurred(String inErrorMessage) {
                                    // Some UI Error Occurred in Payment Gateway Activity.
                                    cf.showMessage("UI Error: " + inErrorMessage, 2);
                                    OnTransactionProccessed(ORDER_ID_F);
                                }

                                @Override
                                public void onTransactionResponse(Bundle inResponse) {
                                    OnTransactionProccessed(ORDER_ID_F);

                                }

                                @Override
                                public void networkNotAvailable() {
                                    cf.alertDialog("No Internet", "Your internet seems to have stopped working. Please go online and try again");

                                }

                                @Override
                                public void clientAuthenticationFailed(String inErrorMessage) {

                                    cf.alertDialog("clientAuthenticationFailed:", inErrorMessage);
                                    OnTransactionProccessed(ORDER_ID_F);

                                }

                                @Override
                                public void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl) {
                                    cf.alertDialog("onErrorLoadingWebPage:", iniErrorCode + " " + inErrorMessage + " " + inFailingUrl);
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
                        } else {
                            // Reloading the list shows the spinner again while plans are fetched,
                            // or the offline text when there is no network.
                            cf.showMessage("Order not Generated", 2);
                            RefreshSubscriptionFragment();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the spinner, then on a thread waits, requests order_latest.php, fetches the order's
     * invoice as JSON, starts an order sync, waits again, and finally opens the HTML invoice in a
     * web view on the main thread. It runs once per gateway callback that calls it.
     */
    private void OnTransactionProccessed(final String order_id) {
        loading.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                try {
                    // Waits one second before the requests; an interrupt only ends the wait early.
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
                // This GET runs before params is filled, so it carries no query values, and its
                // response is discarded; because the same map is reused, moving the puts above
                // this line would change this request.
                cf.GetRequest(qf.getWebsiteUrl() + "/store/order_latest.php", params);
                params.put("output", "json");
                // The invoice request then carries output=json and the order id from the gateway
                // flow.
                params.put("order_id", order_id);
                JSONObject invoice = null;
                try {
                    invoice = new JSONObject(cf.GetRequest(qf.getWebsiteUrl() + "/store/invoice.php", params));
                } catch (Exception e) {

                }
                // If the invoice request or parse fails, invoice is null, the getInt throws and
                // the default of 1 is kept; order_state is only logged.
                int order_state = 1;
                try {
                    order_state = invoice.getInt("order_state");
                } catch (Exception e) {

                }
                // auth stays empty when the invoice is null or lacks it, and the invoice page is
                // still opened with that empty value.
                String auth = "";
                try {
                    auth = invoice.getString("auth");
                } catch (Exception e) {

                }
                // An InternetIntentService instance is created here just to call startOrderSync
                // with this activity's context and false.
                InternetIntentService iis = new InternetIntentService();
                iis.startOrderSync(context, false);
                try {
                    // A further 1.5 seconds pass, so the page opens about 2.5 seconds plus request
                    // time after the spinner appeared.
                    Thread.sleep(1500);
                } catch (Exception e) {
                }
                final int order_state_f = order_state;
                final String auth_f = auth;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loading.dismiss();
                        Log.d("StoreCart", order_id + " " + order_state_f);
                        // Example: order_id 42 and auth k open
                        // invoice.php?output=html&order_id=42&auth=k under the site URL, with the
                        // order id in the title.
                        cf.WebViewActivity("Calveno Invoice " + order_id, qf.getWebsiteUrl() + "/store/invoice.php?output=html&order_id=" + order_id + "&auth=" + auth_f);
                    }
                });
            }
        }).start();
    }

    /**
     * Binds each plan object of the JSONArray to a storage_plan_card with its description and a
     * price button. As an inner class it calls the activity's BuySubscriptionDialog and
     * ConfirmBuySubscriptionDialog directly from the button.
     */
    public class StoreSubsListAdapter extends RecyclerView.Adapter<StoreSubsListAdapter.ViewHolder> {

        // The items to display in your RecyclerView
        private JSONArray storeSubsItem;
        private Context context;
        /**
         * Its own CommonFunctions, built from the context passed in and used to render the
         * description as HTML.
         */
        CommonFunctions cf;

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            Button button;

            public ViewHolder(View v) {
                super(v);
                // Views are looked up once per holder: subject_name holds the description and
                // plan_selection is the price button.
                title = (TextView) v.findViewById(R.id.subject_name);
                button = (Button) v.findViewById(R.id.plan_selection);
            }
        }

        int selectedPosition = -1;

        public StoreSubsListAdapter(Context context, JSONArray myItems) {
            // The array is kept as given, so getItemCount follows its length.
            this.storeSubsItem = myItems;
            this.context = context;
            cf = new CommonFunctions(context);
        }

        @Override
        public StoreSubsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.storage_plan_card, parent, false);
            StoreSubsListAdapter.ViewHolder vh = new StoreSubsListAdapter.ViewHolder(v);
            return vh;

        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(StoreSubsListAdapter.ViewHolder holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            JSONObject planItemf = new JSONObject();
            try {
                // A JSONException anywhere below, such as a missing rentals object or durations
                // array, skips the rest of the binding for this position.
                planItemf = (JSONObject) storeSubsItem.get(position);

                holder.title.setText(cf.setHTML(planItemf.getString("short_description")));

                final JSONArray durations = planItemf.getJSONObject("rentals").getJSONArray("durations");
                String planName = "";
                String planPrice = "";
                // Two layouts of durations: entries with a duration field show a monthly price
                // from index 0 and an annual one from index 3; entries without it show index 0's
                // duration_days and sale_price.
                if (durations.length() > 0) {
                    if (durations.getJSONObject(0).has("duration")) {
                        // Example: sale_price 99 at index 0 gives ₹99/Month, since getString
                        // returns the stored value's text form.
                        planName = "₹" + durations.getJSONObject(0).getString("sale_price") + "/Month";
                        planPrice = "";
                        // Index 3 is read only when there are at least four entries; with three or
                        // fewer, only the monthly price is shown.
                        if (durations.length() > 3) {
                            planPrice = "₹" + durations.getJSONObject(3).getString("sale_price") + "/Annum";
                        }
                    } else {
                        planName = (durations.getJSONObject(0).getString("duration_days") + " days");
                        // Example: duration_days 30 and sale_price 149.5 give the button text 30
                        // days | ₹149.50.
                        planPrice = "₹" + String.format("%.2f", durations.getJSONObject(0).getDouble("sale_price"));
                    }
                }
                // With an empty durations array both parts stay empty and the button shows only
                // the separator.
                holder.button.setText(planName + " | " + planPrice);

                final JSONObject planItemf2 = planItemf;
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The click checks index 0 again: duration opens the duration picker,
                            // duration_days goes straight to confirmation with upgrade true, and
                            // an empty array throws and is only printed.
                            if (durations.getJSONObject(0).has("duration")) {
                                BuySubscriptionDialog(planItemf2);
                            } else if (durations.getJSONObject(0).has("duration_days")) {
                                ConfirmBuySubscriptionDialog(planItemf2, true, durations.getJSONObject(0).getInt("duration_days"), durations.getJSONObject(0).getDouble("sale_price"));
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

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Read from the live array each time the layout manager asks.
            return storeSubsItem.length();
        }
    }
}
