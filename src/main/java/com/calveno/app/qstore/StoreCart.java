/*
 * Shows the shopping cart as a fragment. It loads the user's profile and cart rows from the
 * website on a worker thread, fills the contact fields and the list, and puts the total on the
 * checkout button. LoadData is the central refresh path: it rewires the checkout button on each
 * run and is re-entered after a retry, a failed order, a removed item or a finished payment.
 * Checkout checks the seven contact fields, calls qf.Checkout, and hands the returned fields to
 * the Paytm SDK. Every payment callback except the offline one goes to OnTransactionProccessed,
 * which fetches the invoice and picks the next screen. Results from worker threads are posted to
 * the main looper, and one loading dialog is shared by all of these paths.
 */
package com.calveno.app.qstore;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.service.InternetIntentService;
import com.calveno.app.uimodel.StoreCartListItem;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cart fragment. Its fields are written by LoadData's main-thread callback and read later by
 * click listeners, so those listeners always see the values from the most recently finished load.
 */
public class StoreCart extends Fragment {
    Context context;
    CommonFunctions cf;
    CalvenoFunction qf;
    ListView lv;
    Button checkout;
    EditText name, phone, address, city, state, country, pincode;
    ScrollView scroller_content;
    TextView empty_text;
    /**
     * Rebuilt from scratch on each successful load. The item click listener indexes it by list
     * position, so it must stay in step with the adapter built from it.
     */
    ArrayList<StoreCartListItem> cartItems;

    /**
     * One rotating progress dialog reused by loading, checkout and post-payment processing. Each
     * path shows it before its thread starts and dismisses it in the posted callback.
     */
    Dialog loading;
    /**
     * Number of rows in the last parsed cart response. The checkout listener uses it to choose
     * between going to the homepage and starting payment.
     */
    long cart_items = 0;
    /**
     * Sum of sale_price over the loaded rows. It is used only to build the checkout button label.
     */
    Double total_cost = 0.0;

    /**
     * Factory used by the hosting activity. The fragment takes no arguments, so this only calls
     * the empty constructor.
     */
    public static StoreCart newInstance(){
        return new StoreCart();
    }

    public StoreCart() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is captured once here. Worker threads and dialogs later use this reference
        // instead of calling getActivity again.
        context = getActivity();
        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);
        // The dialog is created once per fragment instance and reused, so repeated LoadData calls
        // do not stack up new dialogs.
        loading = cf.getRotatingProgressDialog();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_store_cart, container, false);
        lv = (ListView)view.findViewById(R.id.list_view);
        checkout = (Button)view.findViewById(R.id.checkout);
        name = (EditText)view.findViewById(R.id.name);
        phone = (EditText)view.findViewById(R.id.phone);
        address = (EditText)view.findViewById(R.id.address);
        city = (EditText)view.findViewById(R.id.city);
        state = (EditText)view.findViewById(R.id.state);
        country = (EditText)view.findViewById(R.id.country);
        pincode = (EditText)view.findViewById(R.id.pincode);

        scroller_content = (ScrollView)view.findViewById(R.id.scroller_content);
        empty_text = (TextView)view.findViewById(R.id.empty_text);

        // This runs only after every view field above is bound, because LoadData writes to all of
        // them straight away.
        LoadData();
        return view;
    }

    /**
     * Refreshes the whole screen. When offline it switches the button to a retry action. When
     * online it prefills the fields, fetches the profile and cart in the background, rebuilds the
     * list, and sets the checkout action. Calling it again repeats all of this, including
     * replacing the button listener.
     */
    private void LoadData(){
        // Offline branch: the content is hidden and the checkout button becomes a Refresh button
        // that simply calls LoadData again.
        if(!cf.is_network_availble()){
            scroller_content.setVisibility(View.GONE);
            empty_text.setVisibility(View.VISIBLE);
            empty_text.setText("This Page requires internet. Please connect to internet and press refresh below.");
            checkout.setText("Refresh");
            checkout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoadData();
                }
            });
        }else{
            // Shown before the worker starts. The matching dismiss sits at the end of the posted
            // runnable, so it runs whether parsing succeeds or fails.
            loading.show();

            // The fields are prefilled from stored preferences so they show something before the
            // network answers. A successfully parsed profile later overwrites them.
            phone.setText(cf.getFromSharedPreferences("phone"));
            name.setText(cf.getFromSharedPreferences("name"));
            address.setText(cf.getFromSharedPreferences("address"));
            city.setText(cf.getFromSharedPreferences("city"));
            state.setText(cf.getFromSharedPreferences("state"));
            country.setText(cf.getFromSharedPreferences("country"));
            pincode.setText(cf.getFromSharedPreferences("pincode"));

            // Both HTTP calls run on a plain thread to keep them off the main thread. Views are
            // not touched here.
            new Thread(new Runnable() {
                public void run() {
                    // The same parameter map is sent to both the profile and the cart endpoints.
                    HashMap<String, String> data = new HashMap<>();
                    data.put("method", "retrieve");
                    data.put("page", "0");
                    JSONObject profile = null;
                    // If the profile request fails or returns text that is not JSON, profile stays
                    // null and the prefilled preference values are kept.
                    try{
                        profile = new JSONObject(cf.GetRequest(qf.getWebsiteUrl() + "/user/profile.php", data));
                    } catch (Exception e){}
                    final String result = cf.GetRequest(qf.getWebsiteUrl() + "/store/cart.php", data);
                    final JSONObject profile_f = profile;
                    // The result is posted to the main looper because the views below may only be
                    // changed on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(profile_f != null) {
                                    // getString throws if any key is missing. That jumps to the
                                    // catch below and skips the cart parsing too, leaving the list
                                    // as it was before this load.
                                    name.setText(profile_f.getString("name"));
                                    phone.setText(profile_f.getString("phone"));
                                    address.setText(profile_f.getString("address"));
                                    city.setText(profile_f.getString("city"));
                                    state.setText(profile_f.getString("state"));
                                    country.setText(profile_f.getString("country"));
                                    pincode.setText(profile_f.getString("pincode"));
                                }

                                cartItems = new ArrayList<>();
                                // If the cart response is not a JSON array, the constructor
                                // throws. The list and button keep their previous state, but the
                                // dialog is still dismissed.
                                JSONArray list = new JSONArray(result);

                                cart_items = list.length();
                                // The total is reset so that a reload starts from zero instead of
                                // adding onto the previous total.
                                total_cost = 0.0;
                                for(int i=0;i<list.length();i++){
                                    JSONObject item = (JSONObject)list.get(i);
                                    StoreCartListItem cartItem = new StoreCartListItem(
                                            item.getLong("cart_id"),
                                            item.getLong("product_type"), //Used to identify if subscription or book
                                            item.getLong("id"), //package_id for Subscription and book_id for Books
                                            item.getInt("duration"),
                                            item.getInt("quantity"),
                                            item.getString("name"),
                                            item.getString("image"),
                                            item.getString("description"),
                                            item.getDouble("list_price"),
                                            item.getDouble("sale_price"),
                                            item.getLong("parent_id")
                                    );
                                    cartItems.add(cartItem);
                                    // Example: rows with sale_price 499.5 and 250.0 give
                                    // total_cost 749.5. quantity is stored on the item but does
                                    // not enter this sum.
                                    total_cost = total_cost + item.getDouble("sale_price");
                                }

                                // In the empty case only the label changes. The click listener set
                                // further down checks cart_items and sends the user to the
                                // homepage.
                                if(cart_items == 0){
                                    scroller_content.setVisibility(View.GONE);
                                    empty_text.setVisibility(View.VISIBLE);
                                    empty_text.setText("Nothing in Cart.");
                                    checkout.setText("Go to Qstore");
                                }else{
                                    scroller_content.setVisibility(View.VISIBLE);
                                    empty_text.setVisibility(View.GONE);
                                    // Locale.US fixes the decimal separator to a dot.
                                    // Double.valueOf then parses the formatted text, which would
                                    // throw on a comma separator.
                                    DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
                                    // Example: 749.5 formats to "749.5" and shows "Pay ₹749.5".
                                    // 1200.0 formats to "1200", but Double.valueOf turns it back
                                    // into 1200.0, so the label reads "Pay ₹1200.0".
                                    checkout.setText("Pay \u20B9" + Double.valueOf(df.format(total_cost)));
                                }

                                // A new adapter is built on every load, wrapping the freshly built
                                // cartItems list.
                                StoreCartAdapter adapter = new StoreCartAdapter(getActivity(), cartItems);
                                lv.setAdapter(adapter);

                                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                                        // The route is chosen by product_type. Type 1 opens the
                                        // subscription screen, type 2 opens the book detail screen
                                        // by the row's id, type 3 opens it by parent_id, and any
                                        // other value only shows a message.
                                        if (cartItems.get(position).getProduct_type() == 1) {
                                            ((StoreActivity)getActivity()).GotoSubscription();
                                        } else if (cartItems.get(position).getProduct_type() == 2) {
                                            Intent i = new Intent(context, StoreBookDetailActivity.class);
                                            i.putExtra("store_book_id", cartItems.get(position).getId());
                                            startActivity(i);
                                        } else if (cartItems.get(position).getProduct_type() == 3) {
                                            Intent i = new Intent(context, StoreBookDetailActivity.class);
                                            i.putExtra("store_book_id", cartItems.get(position).getParent_id());
                                            startActivity(i);
                                        }else{
                                            cf.showMessage("Unknown Product", 2);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // This runs after the try/catch, so the dialog closes even when
                            // parsing threw.
                            loading.dismiss();
                        }
                    });
                }
            }).start();

            // The listener is set right away, before the worker thread posts its result. Until
            // then cart_items still holds the previous load's count, which is 0 on the first load.
            checkout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(cart_items == 0){
                        ((StoreActivity)getActivity()).GoToHomepage();
                    }else{
                        // Payment is blocked when any of the seven fields is empty.
                        // Whitespace-only input is not treated as empty here.
                        if(name.getText().toString().equals("") || phone.getText().toString().equals("") || address.getText().toString().equals("") ||
                                city.getText().toString().equals("") || state.getText().toString().equals("") || country.getText().toString().equals("") ||
                                pincode.getText().toString().equals("")){
                            // One line is added for each empty field, so the alert lists every
                            // missing field at once. For example, an empty city and pincode give
                            // two lines.
                            String msg = "";
                            if(name.getText().toString().equals(""))
                                msg = msg + "Please enter your Name\n<br>";
                            if(phone.getText().toString().equals(""))
                                msg = msg + "Please enter your Phone Number\n<br>";
                            if(address.getText().toString().equals(""))
                                msg = msg + "Please enter your Address\n<br>";
                            if(city.getText().toString().equals(""))
                                msg = msg + "Please enter your City\n<br>";
                            if(state.getText().toString().equals(""))
                                msg = msg + "Please enter your State\n<br>";
                            if(country.getText().toString().equals(""))
                                msg = msg + "Please enter your Country\n<br>";
                            if(pincode.getText().toString().equals(""))
                                msg = msg + "Please enter your Pincode\n<br>";

                            cf.alertDialog("Warning: Incomplete Fields", msg);
                        }else {
                            loading.show();

                            new Thread(new Runnable() {
                                public void run() {
                                    // qf.Checkout runs on the worker thread with the current text
                                    // of all seven fields. The text is read here, on the worker
                                    // thread, after validation has passed.
                                    final JSONObject order = qf.Checkout(name.getText().toString(), phone.getText().toString(), address.getText().toString(), city.getText().toString(), state.getText().toString(),
                                            country.getText().toString(), pincode.getText().toString());

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The dialog is closed before the payment UI opens, so
                                            // it does not cover the SDK's screens.
                                            loading.dismiss();

                                            // Each key is read in its own try block, so a missing
                                            // key blanks only that value. If order is null, every
                                            // getString throws and all of the values stay "".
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
                                                Log.d("Checkout", ORDER_ID);
                                            } catch (Exception e) {
                                            }

                                            // An ORDER_ID of "0" or "" counts as no order. That
                                            // includes the case where the checkout response was
                                            // null or had no ORDER_ID key.
                                            if (!ORDER_ID.equals("0") && !ORDER_ID.equals("")) {
                                                // The production payment service is used. The values
                                                // sent to it all come from the server's order
                                                // response.
                                                PaytmPGService Service = PaytmPGService.getProductionService();

                                                // The response values are passed under the same key
                                                // names the server returned. This code neither
                                                // computes nor changes any of them, including
                                                // CHECKSUMHASH.
                                                HashMap<String, String> paramMap = new HashMap<String, String>();
                                                paramMap.put("ORDER_ID", ORDER_ID);
                                                paramMap.put("MID", MID);
                                                paramMap.put("CUST_ID", CUST_ID);
                                                paramMap.put("CHANNEL_ID", CHANNEL_ID);
                                                paramMap.put("INDUSTRY_TYPE_ID", INDUSTRY_TYPE_ID);
                                                paramMap.put("TXN_AMOUNT", TXN_AMOUNT);
                                                paramMap.put("WEBSITE", WEBSITE);
                                                paramMap.put("CALLBACK_URL", CALLBACK_URL);
                                                paramMap.put("EMAIL", EMAIL);
                                                paramMap.put("MOBILE_NO", MOBILE_NO);
                                                paramMap.put("CHECKSUMHASH", CHECKSUMHASH);

                                                //Assign the order to the Paytm PGService
                                                PaytmOrder paytmOrder = new PaytmOrder(paramMap);

                                                // The order is registered with the service before
                                                // the transaction starts. The second argument is
                                                // passed as null.
                                                Service.initialize(paytmOrder, null);

                                                //Start the transaction process
                                                final String ORDER_ID_F = ORDER_ID;
                                                Service.startPaymentTransaction(context, true, true,
                                                        new PaytmPaymentTransactionCallback() {
                                                            /*Call Backs*/
                                                            public void someUIErrorOccurred(String inErrorMessage) {
                                                                OnTransactionProccessed(ORDER_ID_F);
                                                            }

                                                            public void onTransactionResponse(Bundle inResponse) {
                                                                OnTransactionProccessed(ORDER_ID_F);
                                                            }

                                                            // This is the only callback that does not call
                                                            // OnTransactionProccessed. It only shows an alert
                                                            // and leaves the cart screen as it is.
                                                            public void networkNotAvailable() {
                                                                //If network is not available, then this method gets called.
                                                                cf.alertDialog("No Internet", "Your internet seems to have stopped working. Please go online and try again");
                                                            }

                                                            public void clientAuthenticationFailed(String inErrorMessage) {
                                                                //This method gets called if client authentication failed.
                                                                cf.alertDialog("clientAuthenticationFailed:", inErrorMessage);
                                                                OnTransactionProccessed(ORDER_ID_F);
                                                            }

                                                            public void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl) {
                                                                //Error Loading Payment WebPage
                                                                cf.alertDialog("onErrorLoadingWebPage:", iniErrorCode + " " + inErrorMessage + " " + inFailingUrl);
                                                                OnTransactionProccessed(ORDER_ID_F);
                                                            }

                                                            public void onBackPressedCancelTransaction() {
                                                                OnTransactionProccessed(ORDER_ID_F);
                                                            }

                                                            public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                                                                // The whole response bundle is converted to text for
                                                                // the alert before the order is processed.
                                                                cf.alertDialog("onTransactionCancel", inResponse.toString());
                                                                OnTransactionProccessed(ORDER_ID_F);
                                                            }
                                                        });
                                            }else{
                                                // When no order was created, the user gets a short
                                                // message and the screen is reloaded from the
                                                // server.
                                                cf.showMessage("Order not Generated", 2);
                                                LoadData();
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs after the payment UI closes. It pings the latest-order endpoint, fetches the invoice
     * for order_id, and starts an order sync. Then, on the main thread, it shows My Books when the
     * invoice's order_state is 3 and otherwise reloads the cart, and in both cases it opens the
     * HTML invoice.
     */
    private void OnTransactionProccessed(final String order_id){
        loading.show();

        new Thread(new Runnable() {
            public void run() {
                HashMap<String, String> data = new HashMap<>();

                try{
                    // A one-second pause comes before the first request is sent.
                    Thread.sleep(1000);
                }catch (Exception e){}

                // This request is sent with an empty map and its response is not used. The map
                // only gains its parameters afterwards.
                cf.GetRequest(qf.getWebsiteUrl() + "/store/order_latest.php", data);
                /*Obtain Invoice using the new order_id*/
                data.put("output", "json");
                // The same map now carries output=json and the order id for the invoice request.
                data.put("order_id", order_id);

                JSONObject invoice = null;
                try{
                    invoice = new JSONObject(cf.GetRequest(qf.getWebsiteUrl() + "/store/invoice.php", data));
                }catch (Exception e){}

                // If the invoice is missing or has no order_state, the value stays 1. That leads
                // to the reload branch below.
                int order_state = 1;
                try{
                    order_state = invoice.getInt("order_state");
                }catch (Exception e){}

                // The auth string from the invoice is later appended to the HTML invoice URL. It
                // stays "" when the invoice could not be read.
                String auth = "";
                try{
                    auth = invoice.getString("auth");
                }catch (Exception e){}

                InternetIntentService serv = new InternetIntentService();
                // An order sync is started with the fragment's context before the result is shown.
                serv.startOrderSync(context, false);

                try{
                    // A pause of a further 1.5 seconds comes before the UI is updated.
                    Thread.sleep(1500);
                }catch (Exception e){}

                final int order_state_f = order_state;
                final String auth_f = auth;

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loading.dismiss();

                        Log.d("StoreCart", order_id + " " + order_state_f);

                        // Only state 3 leads to the books screen. Any other value, including the
                        // default 1, calls LoadData instead.
                        if(order_state_f == 3){
                            // The fragment may have been detached while the worker slept, so the
                            // activity is checked for null before it is cast.
                            if(getActivity() != null)
                                ((StoreActivity)getActivity()).GoToMyBooks();
                        }else{
                            LoadData();
                        }

                        // The invoice page opens in both branches. Its URL repeats order_id in the
                        // title and query and adds the auth value read above.
                        cf.WebViewActivity("Calveno Invoice " + order_id, qf.getWebsiteUrl() + "/store/invoice.php?output=html&order_id=" +
                                order_id + "&auth=" + auth_f);
                    }
                });
            }
        }).start();
    }

    /***** ADAPTER *****/
    public class StoreCartAdapter extends BaseAdapter {
        /**
         * This field holds the list passed to the constructor, not a copy. Removing an item
         * therefore changes nothing here directly; the list is only replaced when LoadData builds
         * a new adapter.
         */
        ArrayList<StoreCartListItem> data = new ArrayList<>();
        Context context;

        CommonFunctions cf;
        CalvenoFunction qf;

        /**
         * The adapter creates its own CommonFunctions and CalvenoFunction from the given context
         * for formatting and for cart removal.
         */
        public StoreCartAdapter(Context c, ArrayList<StoreCartListItem> data){
            this.data = data;
            this.context = c;

            cf = new CommonFunctions(c);
            qf = new CalvenoFunction(c);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public StoreCartListItem getItem(int i){
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is just the position, which the fragment's click listener does not use.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled rows are reused, but their child views are looked up again and every one of
            // them is rewritten below, so no text from an old row remains.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.store_cart_item, null);
            }

            final StoreCartListItem item = getItem(position);

            ImageView image = (ImageView)convertView.findViewById(R.id.cart_image);

            TextView title = (TextView)convertView.findViewById(R.id.cart_title);
            TextView description = (TextView)convertView.findViewById(R.id.cart_description);
            TextView price = (TextView)convertView.findViewById(R.id.cart_price);
            TextView duration = (TextView)convertView.findViewById(R.id.cart_duration);

            ImageView delete_item = (ImageView)convertView.findViewById(R.id.cart_delete);

            title.setText(cf.setHTML(item.getName()));
            description.setText(cf.setHTML(item.getDescription()));
            // The price is rounded to a whole number for display. For example, sale_price 499.5
            // shows "₹500" and 249.4 shows "₹249".
            price.setText("\u20B9" + Math.round(item.getSale_price()));
            if(item.getDuration() == 720) { //if lifetime i.e 60 years
                duration.setText(cf.setHTML("Lifetime access"));
            }else if(item.getDuration() == 1){
                duration.setText(cf.setHTML("1 month access"));
            }else {
                duration.setText(cf.setHTML(item.getDuration() + " months access"));
            }
            // Picasso loads the image URL asynchronously into the row's ImageView.
            Picasso.with(context).load(item.getImage()).into(image);

            delete_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal first asks for confirmation. The row's item is captured as final so
                    // the dialog callbacks can use it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Confirm");
                    builder.setMessage("Are you sure you want to remove \"" + item.getName() + "\" from the cart?");
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new Thread(new Runnable() {
                                public void run() {
                                    // The removal call runs on a worker thread with the row's
                                    // cart_id. Its boolean result decides which message is shown.
                                    final boolean status = qf.RemoveFromCart(item.getCart_id());

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(status) {
                                                cf.showMessage("\"" + item.getName() + "\" was removed", 2);
                                                // On success the whole screen reloads, which
                                                // rebuilds the list, count and total from the
                                                // server.
                                                LoadData();
                                            }else{
                                                cf.showMessage("\"" + item.getName() + "\" was not removed due to an internal error", 2);
                                            }
                                        }
                                    });
                                }
                            }).start();
                            // The confirm dialog closes straight away, without waiting for the
                            // removal thread to finish.
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });

            return convertView;
        }
    }
}
