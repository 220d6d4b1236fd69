/*
 * Shows one store book fetched as JSON from the site's store/book.php endpoint, renders its
 * details, chapter list and a single buy button, and routes taps on that button or a chapter row
 * through actionButtonClick to open, download, claim for free, or add to cart. The raw reply is
 * cached in data and parsed into reader on each render. onCreate starts a loop that re-renders
 * every 5 seconds from that cache, while full loads fetch it again. After a whole-book download is
 * accepted, downloadButtonClickStatus switches purchased items that are not yet on the device to a
 * waiting state that reloads every 1.5 seconds. GoToCart, GoToHomePage and onStop clear
 * auto_update, which ends the polling loop.
 */
package com.calveno.app.qstore;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calveno.app.R;
import com.calveno.app.adapter.CartArrayAdapter;
import com.calveno.app.adapter.RecyclerItemClickListener;
import com.calveno.app.adapter.SimpleImageTextAdapter;
import com.calveno.app.customviews.NonScrollListView;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.service.InternetIntentService;
import com.calveno.app.uimodel.NavigationItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several fields are shared between the main thread and worker threads started here. data is
 * written by the fetch thread and by toggle_wishlist, and wishlist_id by the wishlist thread,
 * while renders on the main thread read both.
 */
public class StoreBookDetailActivity extends AppCompatActivity {
    /**
     * section holds the intent's query extra; download_book uses it only to preselect the matching
     * subject in its spinner.
     */
    String TAG = "StoreBookDetail", section = "";
    /**
     * Set from the coupon_code intent extra, so it is null when the extra is absent; the render
     * checks for null and empty before sending it.
     */
    String couponCode = "";
    Context context = this;
    Dialog progress;
    CommonFunctions cf;
    CalvenoFunction qf;
    FloatingActionButton fab;
    /**
     * Latest parsed reply, replaced on every render. The buy button passes it whole to
     * actionButtonClick, which reads the same sale, rentals and is_purchased keys it reads from a
     * chapter entry.
     */
    JSONObject reader;
    TextView book_name, author_name, book_description, book_author, book_author_about, book_contents, publisher_name, sale_price, rental_start;
    TextView description_readmore, author_readmore, contents_readmore;
    TextView listing_message, buy_button_text;
    ImageView book_image, publisher_logo, wishlist_toggle, buy_button_image ;
    ScrollView book_details_scroller;
    CoordinatorLayout coordinator_layout;
    LinearLayout buy_button;
    /**
     * wishlist_id is 0 when the book is not on the wishlist; otherwise it is the id the server
     * returned, which is used later to remove the entry.
     */
    long store_book_id, wishlist_id = 0;
    /**
     * auto_update keeps the polling loop running until it is cleared. is_loaded turns true after
     * the first render that parses without an exception, and it gates the reload in onResume.
     */
    boolean auto_update = true, is_loaded = false;
    /**
     * Raw reply text from book.php. An empty string means nothing is cached yet, which forces the
     * next LoadBookDetails call to fetch even when full is false.
     */
    String data = "";
    /**
     * Scroll offset captured before each reload and restored after it renders, so rebuilding the
     * views does not move the page back to the top.
     */
    int scroll = 0;
    /**
     * Only updateUI writes this flag, and only to true, so once a whole-book download is accepted
     * it stays set for the life of the activity.
     */
    Boolean downloadButtonClickStatus = false;

    /**
     * Sets up the helpers and views, checks the network and the book id, starts the first full
     * load behind a progress dialog, and starts the 5-second polling thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        cf = new CommonFunctions(this);
        qf = new CalvenoFunction(this);
        if (!cf.is_network_availble()) {
            cf.showMessage("Connect to the internet and try again", 2);
            finish();
        }
        setContentView(R.layout.activity_store_book_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A missing extra yields 0, which the check below treats as no book.
        store_book_id = getIntent().getLongExtra("store_book_id", 0);
        section = getIntent().getStringExtra("query");
        couponCode = getIntent().getStringExtra("coupon_code");

        book_image = (ImageView) findViewById(R.id.book_image);
        wishlist_toggle = (ImageView) findViewById(R.id.wishlist_toggle);
        book_name = (TextView) findViewById(R.id.book_name);
        author_name = (TextView) findViewById(R.id.author_name);
        book_description = (TextView) findViewById(R.id.book_description);
        description_readmore = (TextView) findViewById(R.id.description_readmore);
        book_author = (TextView) findViewById(R.id.book_author);
        book_author_about = (TextView) findViewById(R.id.book_author_about);
        author_readmore = (TextView) findViewById(R.id.author_readmore);
        book_contents = (TextView) findViewById(R.id.book_contents);
        contents_readmore = (TextView) findViewById(R.id.contents_readmore);
        publisher_name = (TextView) findViewById(R.id.publisher_name);
        publisher_logo = (ImageView) findViewById(R.id.publisher_logo);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        buy_button =(LinearLayout)findViewById(R.id.buy_button);
        buy_button_image =(ImageView) findViewById(R.id.buy_button_image);
        buy_button_text =(TextView) findViewById(R.id.buy_button_text);
        sale_price =(TextView) findViewById(R.id.sale_price);
        rental_start =(TextView) findViewById(R.id.rental_start);
        book_details_scroller = (ScrollView) findViewById(R.id.book_details_scroller);
        listing_message = (TextView) findViewById(R.id.listing_message);
        coordinator_layout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        progress = cf.getProgressDialog();

        if (store_book_id == 0) {
            finish();
        }

        // Shown before the first fetch. The render callback in LoadBookDetails dismisses it once
        // the reply has been applied or has failed to parse, and any exception from show is
        // swallowed.
        try {
            progress.show();
        } catch (Exception e) {
        }
        LoadBookDetails(true);
        buy_button.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View view) {
                // reader is null until the first render finishes. A tap before then throws inside
                // actionButtonClick, whose catch only logs it, so the tap does nothing.
                actionButtonClick(reader);
            }

        });

        // fab is hidden here and again in the not-available branch; nothing in this class shows
        // it.
        fab.hide();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The polling thread sleeps 5 seconds and then posts a render from the cache to the main
        // thread. auto_update is checked only before each sleep, so one more render can follow
        // after the flag is cleared. An interrupt is logged and the loop keeps going.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (auto_update) {
                    try {
                        Thread.sleep(5000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadBookDetails(false);
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Refreshes the page. When full is true, or nothing is cached, a worker thread posts platform
     * and store_book_id to book.php and stores the reply in data; otherwise the cached text is
     * reused. In both cases the render runs on the main looper. It parses data into reader, sets
     * the buy button from the purchase, device, sale and rental flags, applies the college and
     * country limits, then fills the text fields, wishlist icon, read-more dialogs and chapter
     * list. An exception stops the render partway, but the scroll restore and the progress dismiss
     * still run.
     */
    private void LoadBookDetails(final boolean full) {
        try {
            scroll = book_details_scroller.getScrollY();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> postData = new HashMap<String, String>();
                    postData.put("platform", "App");
                    postData.put("store_book_id", store_book_id + "");
                    // Full loads always fetch again; the 5-second polls fetch only while the cache
                    // is still empty.
                    if (full || data.equals("")) {
                        data = cf.GetRequest(qf.getWebsiteUrl() + "/store/book.php", postData);
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Each getString, getBoolean and getJSONObject below throws on a
                                // missing key, and the shared catch then abandons the rest of the
                                // render. The reply must therefore carry every key read here.
                                reader = new JSONObject(data);
                                // An empty image_url leaves the current image in place. Otherwise
                                // Picasso loads the URL, showing the book placeholder while
                                // loading and on error.
                                if (!reader.getString("image_url").equals(""))
                                    Picasso.with(context).load(reader.getString("image_url"))
                                            .placeholder(R.drawable.ic_format_book_placeholder)
                                            .error(R.drawable.ic_format_book_placeholder).into(book_image);
                                book_name.setText(reader.getString("book_name"));
                                author_name.setText(reader.getString("author"));
                                boolean sale_enabled = reader.getJSONObject("sale").getBoolean("enabled");
                                boolean rentals_enabled = reader.getJSONObject("rentals").getBoolean("enabled");
                                // Rentals count as available only when they are enabled and the
                                // durations field is present and not JSON null.
                                boolean rentals_available = reader.getJSONObject("rentals").isNull("durations") ? false : rentals_enabled;
                                // rental_mode is 0 when the sale is enabled at price 0 or no
                                // rentals are available, and 1 otherwise. For example, a sale
                                // enabled at 0 with rentals on gives 0, a disabled sale with
                                // rentals enabled and durations listed gives 1, and a sale enabled
                                // at 199 with durations null gives 0.
                                int rental_mode = (sale_enabled && reader.getJSONObject("sale").getDouble("sale_price")==0) || !rentals_available ? 0 : 1;

                                boolean is_purchased = reader.getBoolean("is_purchased");
                                // The whole book is looked up on the device as product type 2
                                // under its store id. Chapters below use type 3 with their
                                // book_file_id, matching the types actionButtonClick assigns.
                                boolean in_device = qf.IsInDevice(2, store_book_id);
                                Document document = qf.InDeviceDocument(2, store_book_id);
                                boolean in_country = reader.getBoolean("is_available_in_country");
                                boolean in_college = reader.getBoolean("is_available_in_college");

                                // Branches are tried in order and the first match wins; every
                                // purchased case comes before the unpurchased ones. In the test
                                // below && binds tighter than ||, so a document missing on the
                                // server counts as downloading regardless of its age. The age is
                                // (now minus getServerTimeDifference) minus getCreatedTimeDevice.
                                // For example, at 300000 ms with an empty local path, 300000 <
                                // 7*60*1000 = 420000, so the button reads Downloading.
                                if (is_purchased && in_device) {
                                    // Still downloading: missing on the server, or created less than 7 minutes ago with no local file yet
                                    if (document != null && (!qf.IsDocumentAvailableInServer(document) || ((System.currentTimeMillis() - qf.getServerTimeDifference()) - document.getCreatedTimeDevice()) < (7 * 60 * 1000) && document.getLocationLocal().equals(""))) {
                                        buy_button.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccent4Color));
                                        buy_button_text.setText("Downloading");
                                        Drawable dr = cf.DrawableTintedIcon(R.drawable.loading,R.color.white);
                                        buy_button_image.setImageDrawable(dr);
                                        sale_price.setText("");
                                        rental_start.setText("");
                                        rental_start.setVisibility(View.GONE);
                                        sale_price.setVisibility(View.GONE);

                                    } else {
                                        // The book is purchased, on the device and not in
                                        // progress, so the button offers to open it;
                                        // actionButtonClick does that through
                                        // OpenDocumentInReader.
                                        Picasso.with(context).load(R.drawable.ic_action_book).into(buy_button_image);
                                        buy_button.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccent4Color));
                                        buy_button_text.setText("Open");
                                        sale_price.setText("");
                                        rental_start.setText("");
                                        rental_start.setVisibility(View.GONE);
                                        sale_price.setVisibility(View.GONE);
                                    }
                                } else if (is_purchased && !in_device && !downloadButtonClickStatus) {
                                    // The book is purchased but not on the device, and no
                                    // whole-book download has been accepted yet in this activity.
                                    // The button offers a download, which goes through
                                    // download_book's confirmation dialog.
                                    buy_button.setVisibility(View.VISIBLE);
                                    buy_button.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccent2Color));
                                    Picasso.with(context).load(R.drawable.ic_file_download).into(buy_button_image);
                                    buy_button_text.setText("Download");
                                    sale_price.setText("");
                                    rental_start.setText("");
                                    rental_start.setVisibility(View.GONE);
                                    sale_price.setVisibility(View.GONE);


                                } else if (is_purchased && !in_device && downloadButtonClickStatus) {
                                    // Once a download has been accepted, a purchased book that is
                                    // still not on the device shows a waiting state. Each render
                                    // here posts another full reload 1500 ms later, and that
                                    // reload lands here again. The page therefore fetches again
                                    // about every 1.5 seconds until IsInDevice reports the book or
                                    // is_purchased turns false.
                                    buy_button.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccent4Color));
                                    buy_button_text.setText("Please wait..");
                                    Drawable dr = cf.DrawableTintedIcon(R.drawable.loading,R.color.white);
                                    buy_button_image.setImageDrawable(dr);
                                    sale_price.setText("");
                                    rental_start.setText("");
                                    rental_start.setVisibility(View.GONE);
                                    sale_price.setVisibility(View.GONE);
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadBookDetails(true);
                                        }
                                    }, 1500);
                                } else if (!is_purchased && !sale_enabled && rental_mode==0) {
                                    // Neither a sale nor any rental applies. A coupon from the
                                    // intent is sent instead, and checkCouponCode starts a full
                                    // reload when the reply has an id and type 2, so the new reply
                                    // picks the branch.
                                    if (couponCode != null && !couponCode.isEmpty()) {
                                        checkCouponCode(couponCode);
                                    } else {
                                        fab.hide();
                                        // The button is hidden here, but the availability block
                                        // further down runs afterwards and sets its visibility
                                        // again from the college and country flags.
                                        buy_button.setVisibility(View.GONE);
                                        buy_button_text.setText("Not Available");
                                        buy_button.setBackgroundColor(ContextCompat.getColor(context, R.color.red_500));
                                        sale_price.setText("");
                                        rental_start.setText("");
                                        rental_start.setVisibility(View.GONE);
                                        sale_price.setVisibility(View.GONE);
                                    }
                                } else if (!is_purchased && sale_enabled && reader.getJSONObject("sale").getDouble("sale_price")==0 && rental_mode==0 && !downloadButtonClickStatus) {
                                    // The book is free to buy, has no rental mode and is not yet
                                    // owned. A tap claims it and downloads it through the free
                                    // branch of actionButtonClick.
                                    Picasso.with(context).load(R.drawable.ic_file_download).into(buy_button_image);
                                    buy_button.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccent2Color));
                                    buy_button_text.setText("Download");
                                    sale_price.setText("");
                                    rental_start.setText("");
                                    rental_start.setVisibility(View.GONE);
                                    sale_price.setVisibility(View.GONE);
                                }
                                else if (!is_purchased && sale_enabled && reader.getJSONObject("sale").getDouble("sale_price")==0 && rental_mode==0 && downloadButtonClickStatus) {
                                    // The same waiting state as the purchased case above, once a
                                    // download has been accepted. It reloads every 1500 ms until
                                    // the reply reports the book as purchased or the branch
                                    // conditions change.
                                    buy_button.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccent2Color));
                                    buy_button_text.setText("Please wait..");
                                    Drawable dr = cf.DrawableTintedIcon(R.drawable.loading,R.color.white);
                                    buy_button_image.setImageDrawable(dr);
                                    sale_price.setText("");
                                    rental_start.setText("");
                                    rental_start.setVisibility(View.GONE);
                                    sale_price.setVisibility(View.GONE);
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadBookDetails(true);
                                        }
                                    }, 1500);
                                }
                                else if (!is_purchased && !sale_enabled && rental_mode!=0) {
                                    // Rentals only. The starting price comes from the first entry
                                    // in durations and is shown without tax: sale_price 59 with
                                    // total_tax_percent 18 gives 59 / (1 + 18/100) = 59 / 1.18 =
                                    // 50.00, shown as License starts at: ₹50.00 + GST.
                                    buy_button.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccentColor));
                                    Picasso.with(context).load(R.drawable.ic_add_shopping_cart).into(buy_button_image);
                                    buy_button_text.setText("Add to Cart");
                                    rental_start.setText("License starts at: ₹"+String.format("%.2f",(reader.getJSONObject("rentals").getJSONArray("durations").getJSONObject(0).getDouble("sale_price"))/(1+(reader.getJSONObject("rentals").getJSONArray("durations").getJSONObject(0).getDouble("total_tax_percent"))/100))+" + GST");
                                    sale_price.setText("");
                                    sale_price.setVisibility(View.GONE);
                                    rental_start.setVisibility(View.VISIBLE);
                                }
                                else if (!is_purchased && sale_enabled && rental_mode==0) {
                                    // Sale only. The sale price is shown without tax in the same
                                    // way: sale_price 118 and total_tax_percent 18 give 118 /
                                    // 1.18, printed to two decimals as 100.00.
                                    buy_button.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccentColor));
                                    Picasso.with(context).load(R.drawable.ic_add_shopping_cart).into(buy_button_image);
                                    buy_button_text.setText("Add to Cart");
                                    sale_price.setText("Buy at: ₹"+String.format("%.2f",(reader.getJSONObject("sale").getDouble("sale_price"))/(1+(reader.getJSONObject("sale").getDouble("total_tax_percent"))/100))+" + GST");
                                    rental_start.setText("");
                                    rental_start.setVisibility(View.GONE);
                                    }
                                else if (!is_purchased && sale_enabled && rental_mode!=0) {
                                    // A paid sale and rentals together. Both price lines are
                                    // shown, each with its own total_tax_percent removed.
                                    buy_button.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccentColor));
                                    Picasso.with(context).load(R.drawable.ic_add_shopping_cart).into(buy_button_image);
                                    buy_button_text.setText("Add to Cart");
                                    sale_price.setText("Buy at: ₹"+String.format("%.2f",(reader.getJSONObject("sale").getDouble("sale_price"))/(1+(reader.getJSONObject("sale").getDouble("total_tax_percent"))/100))+" + GST");
                                    rental_start.setText("License starts at: ₹"+String.format("%.2f",(reader.getJSONObject("rentals").getJSONArray("durations").getJSONObject(0).getDouble("sale_price"))/(1+(reader.getJSONObject("rentals").getJSONArray("durations").getJSONObject(0).getDouble("total_tax_percent"))/100))+" + GST");
                                    rental_start.setVisibility(View.VISIBLE);
                                }
                                // This block runs after the button branches, so its visibility
                                // choice overrides theirs. College is checked before country, so a
                                // book that fails both shows only the college message, which names
                                // publisher_name.
                                if (!in_college) {
                                    listing_message.setText("This book is only available to students from " + reader.getString("publisher_name"));
                                    listing_message.setVisibility(View.VISIBLE);
                                    buy_button.setVisibility(View.GONE);
                                } else if (!in_country) {
                                    listing_message.setText("This book is not available in your Country");
                                    listing_message.setVisibility(View.VISIBLE);
                                    buy_button.setVisibility(View.GONE);
                                } else {
                                    listing_message.setText("");
                                    listing_message.setVisibility(View.GONE);
                                    buy_button.setVisibility(View.VISIBLE);
                                }
                                // The summary fields go through cf.setHTML, while the read-more
                                // dialogs below load the same strings into WebViews as raw HTML.
                                book_description.setText(cf.setHTML(reader.getString("description")));
                                book_author.setText(reader.getString("author"));
                                book_author_about.setText(cf.setHTML(reader.getString("about_author")));
                                book_contents.setText(cf.setHTML(reader.getString("contents")));
                                publisher_name.setText(reader.getString("publisher_name"));
                                // The icon follows the reply's wishlist_id: 0 gives the grey
                                // outline and any other value gives the solid accent icon.
                                // toggle_wishlist uses the same mapping.
                                wishlist_id = reader.getLong("wishlist_id");
                                if (wishlist_id == 0) {
                                    wishlist_toggle.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_wishlist, R.color.grey_500));
                                } else {
                                    wishlist_toggle.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_wishlist_solid, R.color.myAccent2Color));
                                }
                                // A new listener replaces the previous one on each render, so only
                                // one is ever active.
                                wishlist_toggle.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        toggle_wishlist();
                                    }
                                });
                                // An empty publisher_logo_url leaves the logo view unchanged.
                                if (!reader.getString("publisher_logo_url").equals(""))
                                    Picasso.with(context).load(reader.getString("publisher_logo_url")).into(publisher_logo);

                                // Every render, including each 5-second poll, builds three new
                                // WebViews and dialogs and rebinds the read-more links to them. A
                                // link therefore always opens the text from the latest render.
                                final WebView description_view = new WebView(StoreBookDetailActivity.this);
                                description_view.setPadding(5, 5, 5, 5);
                                description_view.loadData(reader.getString("description"), "text/html", "UTF-8");
                                AlertDialog.Builder builder = new AlertDialog.Builder(StoreBookDetailActivity.this);
                                builder.setView(description_view);
                                builder.setTitle("Description");
                                builder.setCancelable(true);
                                final AlertDialog description_dialog = builder.create();

                                final WebView author_view = new WebView(StoreBookDetailActivity.this);
                                author_view.setPadding(5, 5, 5, 5);
                                author_view.loadData(reader.getString("about_author"), "text/html", "UTF-8");
                                AlertDialog.Builder author_builder = new AlertDialog.Builder(StoreBookDetailActivity.this);
                                author_builder.setView(author_view);
                                author_builder.setTitle("About Author");
                                author_builder.setCancelable(true);
                                final AlertDialog author_dialog = author_builder.create();

                                final WebView contents_view = new WebView(StoreBookDetailActivity.this);
                                contents_view.setPadding(5, 5, 5, 5);
                                contents_view.loadData(reader.getString("contents"), "text/html", "UTF-8");
                                AlertDialog.Builder contents_builder = new AlertDialog.Builder(StoreBookDetailActivity.this);
                                contents_builder.setView(contents_view);
                                contents_builder.setTitle("Contents");
                                contents_builder.setCancelable(true);
                                final AlertDialog contents_dialog = contents_builder.create();

                                description_readmore.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        description_dialog.show();
                                    }
                                });

                                author_readmore.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        author_dialog.show();
                                    }
                                });

                                contents_readmore.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        contents_dialog.show();
                                    }
                                });

                                // Each entry of book_files becomes one row, in the same order.
                                // Position i in the click handler below therefore maps back to
                                // book_files.get(i).
                                final JSONArray book_files = reader.getJSONArray("book_files");
                                NonScrollListView chapter_list = (NonScrollListView) findViewById(R.id.chapter_list);
                                List<NavigationItem> navigationItemList = new ArrayList<>();
                                for (int i = 0; i < book_files.length(); i++) {
                                    JSONObject book_file_object = (JSONObject) book_files.get(i);
                                    String book_file_name = book_file_object.getString("book_file_name");
                                    boolean book_file_sale_enabled =book_file_object.getJSONObject("sale").getBoolean("enabled");
                                    boolean book_file_rentals_enabled = book_file_object.getJSONObject("rentals").getBoolean("enabled");
                                    boolean book_file_rentals_available = book_file_object.getJSONObject("rentals").isNull("durations") ? false : book_file_rentals_enabled;
                                    boolean book_file_is_purchased =  book_file_object.getBoolean("is_purchased");
                                    // Chapter state mirrors the whole book's. Each chapter is
                                    // looked up on the device as type 3, and its own sale and
                                    // rental flags set book_file_rental_mode by the same rule as
                                    // rental_mode.
                                    boolean book_file_in_device = qf.IsInDevice(3, book_file_object.getLong("book_file_id"));
                                    Document book_file_document = qf.InDeviceDocument(3, book_file_object.getLong("book_file_id"));
                                    int book_file_rental_mode = (book_file_sale_enabled && book_file_object.getJSONObject("sale").getDouble("sale_price")==0) || !book_file_rentals_available ? 0 : 1;

                                    // When the book is blocked by college or country, every
                                    // chapter gets the unavailable icon, and the click handler
                                    // below ignores taps.
                                    if (!in_college || !in_country) {
                                        navigationItemList.add(new NavigationItem(book_file_name, cf.DrawableTintedIcon(R.drawable.ic_chapter_na, R.color.black)));
                                    } else {
                                        // The icon checks run in order, and the first match sets
                                        // the icon. A purchased chapter on the device with no
                                        // local path shows loading while still downloading, and
                                        // open otherwise. One on the device with a path shows
                                        // open. One purchased but not on the device shows
                                        // download, as does any chapter whose book has a free sale
                                        // with rental_mode 0. An unowned chapter with its own free
                                        // sale shows download. One with no sale and no rental
                                        // shows unavailable. Anything else shows the cart.
                                        if (book_file_is_purchased && book_file_in_device && book_file_document.getLocationLocal().equals("")) {
                                            if (book_file_document != null && (!qf.IsDocumentAvailableInServer(book_file_document) || ((System.currentTimeMillis() - qf.getServerTimeDifference()) - book_file_document.getCreatedTimeDevice()) < (7 * 60 * 1000) && book_file_document.getLocationLocal().equals(""))) {
                                                navigationItemList.add(new NavigationItem(book_file_name, cf.DrawableTintedIcon(R.drawable.loading, R.color.black)));
                                            } else {
                                                navigationItemList.add(new NavigationItem(book_file_name, cf.DrawableTintedIcon(R.drawable.ic_chapter_open, R.color.black)));
                                            }
                                        } else if (book_file_is_purchased && book_file_in_device) {
                                            navigationItemList.add(new NavigationItem(book_file_name, cf.DrawableTintedIcon(R.drawable.ic_chapter_open, R.color.black)));
                                        } else if ((book_file_is_purchased && !book_file_in_device) || (!book_file_is_purchased && sale_enabled && reader.getJSONObject("sale").getDouble("sale_price")==0 && rental_mode==0)) {
                                            navigationItemList.add(new NavigationItem(book_file_name, cf.DrawableTintedIcon(R.drawable.ic_chapter_download, R.color.black)));
                                        }
                                        else if ((book_file_is_purchased && !book_file_in_device) || (!book_file_is_purchased && book_file_sale_enabled && book_file_object.getJSONObject("sale").getDouble("sale_price")==0)) {
                                            navigationItemList.add(new NavigationItem(book_file_name, cf.DrawableTintedIcon(R.drawable.ic_chapter_download, R.color.black)));
                                        }
                                        else if (!book_file_is_purchased && !book_file_sale_enabled && book_file_rental_mode==0) {
                                                    navigationItemList.add(new NavigationItem(book_file_name, cf.DrawableTintedIcon(R.drawable.ic_chapter_na, R.color.black)));
                                            }
                                        else {
                                            navigationItemList.add(new NavigationItem(book_file_name, cf.DrawableTintedIcon(R.drawable.ic_chapter_cart, R.color.black)));
                                        }
                                    }
                                }
                                // A new adapter is set on every render, replacing the previous
                                // rows.
                                final SimpleImageTextAdapter mAdapter = new SimpleImageTextAdapter(context, navigationItemList, R.layout.action_items_list_card);
                                chapter_list.setAdapter(mAdapter);
                                // These final copies let the anonymous listener, which runs later
                                // on a tap, see this render's flags.
                                final boolean is_avaialble_in_college = in_college, is_available_in_country = in_country;
                                chapter_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        try {
                                            // The tapped entry goes to actionButtonClick, which
                                            // tells it apart from the whole book by its
                                            // book_file_id key.
                                            JSONObject book_file_object = (JSONObject) book_files.get(i);
                                            if (is_avaialble_in_college && is_available_in_country) {
                                                actionButtonClick(book_file_object);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                                // Reached only when every step above succeeded; onResume reloads
                                // only after this has happened once.
                                is_loaded = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs even after a failed parse. It restores the offset captured when
                            // this load began and closes the progress dialog if it is showing.
                            book_details_scroller.smoothScrollTo(0, scroll);
                            try {
                                progress.dismiss();
                            } catch (Exception ec) {
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the coupon to coupon.php on a worker thread with the fields submit and output=json,
     * then calls qf.OrderSync on that same thread. The parsed reply is then handed to the main
     * looper, where a reply holding an id and a type of 2 starts a full reload and any other reply
     * is only logged. If the reply fails to parse, the main-thread step is skipped entirely.
     */
    private void checkCouponCode(final String couponCode) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, String> postData = new HashMap<String, String>();
                        postData.put("submit", "submit");
                        postData.put("output", "json");
                        postData.put("coupon_code", couponCode);
                        final JSONObject coupon = new JSONObject(cf.GetRequest(qf.getWebsiteUrl() + "/store/coupon.php", postData, false));
                        qf.OrderSync();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d("Coupon", coupon.toString());
                                    if (coupon.has("id") && coupon.has("type") && coupon.getInt("type")==2)
                                        LoadBookDetails(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // Hides the progress dialog whether or not the reload was
                                    // started.
                                    progress.hide();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            // Runs right after the thread starts, without waiting for the coupon reply.
            progress.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Handles a tap on the buy button, which passes the whole reply, or on a chapter row, which
     * passes one book_files entry. The kind of item comes from its keys: book_file_id gives type
     * 3, store_book_id gives type 2, and neither leaves id 0 and type 0. The branches then follow
     * the same order as the render: downloading, open, download, waiting, unavailable, free claim,
     * and finally the duration picker for paid items.
     */
    private void actionButtonClick(final JSONObject data) {
        try {
            long product_id = 0;
            String product_name = "";
            int product_type = 0;
            // book_file_id is checked first, so an object carrying both keys is treated as a
            // chapter.
            if (data.has("book_file_id")) {
                product_id = data.getLong("book_file_id");
                product_name = data.getString("book_file_name");
                product_type = 3;
            } else if (data.has("store_book_id")) {
                product_id = data.getLong("store_book_id");
                product_name = data.getString("book_name");
                product_type = 2;
            }
            boolean sale_enabled = data.getJSONObject("sale").getBoolean("enabled");

            boolean rentals_enabled = data.getJSONObject("rentals").getBoolean("enabled");
            boolean rentals_available = data.getJSONObject("rentals").isNull("durations") ? false : rentals_enabled;
            int rental_mode = (sale_enabled && data.getJSONObject("sale").getDouble("sale_price")==0) || !rentals_available ? 0 : 1;

            boolean is_purchased = data.getBoolean("is_purchased");
            boolean in_device = qf.IsInDevice(product_type, product_id);
            Document document = qf.InDeviceDocument(product_type, product_id);
            if (is_purchased && in_device && document != null && (!qf.IsDocumentAvailableInServer(document) || ((System.currentTimeMillis() - qf.getServerTimeDifference()) - document.getCreatedTimeDevice()) < (7 * 60 * 1000) && document.getLocationLocal().equals(""))) {
                cf.showMessage("Download in Progress.Please wait till its finished", 2);
            } else if (is_purchased && in_device) {
                qf.OpenDocumentInReader(qf.InDeviceDocument(product_type, product_id));
            } else if (is_purchased && !in_device && !downloadButtonClickStatus) {
                // A whole book downloads under its own id with a chapter id of 0. A chapter
                // downloads under the page's store_book_id plus its own id, and download_book
                // treats a chapter id of 0 as the whole book.
                if (product_type == 2) {
                    download_book(product_name, product_id, 0);

                } else if (product_type == 3) {
                    download_book(product_name, store_book_id, product_id);
                }
            } else if (is_purchased && !in_device && downloadButtonClickStatus) {
                cf.showMessage("Please Wait", 2);
            }
            else if (!is_purchased && !sale_enabled && rental_mode==0) {
                // Every purchased case is handled above, so from here on the item is not owned.
                cf.showMessage("Not Available", 2);
            } else if(sale_enabled && data.getJSONObject("sale").getDouble("sale_price") == 0) {
                // Free sale. On a worker thread the item is added to the cart with duration 720,
                // the order is synced and the page is fetched again. If the item was not on the
                // device before this tap, the download dialog is then posted to the main looper,
                // because it builds views and shows an AlertDialog.
                final int ProductTypeF = product_type;
                final long ProductIdF = product_id;
                final String ProductNameF = product_name;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        qf.AddToCart(ProductTypeF, ProductIdF, 720);
                        qf.OrderSync();
                        LoadBookDetails(true);
                        if (!in_device) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (ProductTypeF == 2) {
                                        download_book(ProductNameF, ProductIdF, 0);
                                    } else if (ProductTypeF == 3) {
                                        download_book(ProductNameF, store_book_id, ProductIdF);
                                    }
                                }
                            });
                        }
                    }
                });
                thread.start();
            } else {
                // What remains is a paid sale or rentals, and the duration picker lets the user
                // choose which of them goes to the cart.
                AddToCartDialog(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only after a whole-book download is accepted. It shows the progress dialog and waits
     * 2.5 seconds on a worker thread. On the main thread it then dismisses the dialog, sets
     * downloadButtonClickStatus and renders from the cached reply, which puts a purchased book not
     * yet on the device into the waiting state.
     */
    private void updateUI() {
        try {
            progress.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2500);
                    } catch (Exception ignored) {}
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progress.dismiss();
                            }catch (Exception i){}
                            downloadButtonClickStatus = true;
                            LoadBookDetails(false);
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a floating dialog with one option per rental duration, plus a Lifetime option for an
     * enabled sale, laid out in a four-column grid. Two parallel arrays hold the labels and the
     * duration numbers passed to AddToCart. For example, one duration named "1 Month" with
     * duration 30 and sale_price 59.0, plus a sale at 299.0, gives the labels "1 Month\n₹59.0" and
     * "Lifetime\n₹299.0" with durations 30 and 720. With no options, a message is shown instead of
     * the dialog.
     */
    private void AddToCartDialog(final JSONObject data) {
        try {
            int product_type = 0;
            // product_id is final, so every path below must assign it; an object without either
            // key ends with id 0 and type 0.
            final long product_id;
            String product_name = "";
            if (data.has("book_file_id")) {
                product_id = data.getLong("book_file_id");
                product_name = data.getString("book_file_name");
                product_type = 3;
            } else if (data.has("store_book_id")) {
                product_id = data.getLong("store_book_id");
                product_name = data.getString("book_name");
                product_type = 2;
            } else {
                product_id = 0;
            }

            final int productTypeF = product_type;
            final Dialog dialog = new Dialog(context, R.style.FloatingDialog);

            ArrayList<String> time_parts = new ArrayList<>();
            ArrayList<Integer> time_durations = new ArrayList<>();
            // Durations are listed only when rentals are enabled and durations is present and not
            // JSON null, the same rule as rentals_available in the render.
            if (data.getJSONObject("rentals").getBoolean("enabled") && !data.getJSONObject("rentals").isNull("durations")) {
                JSONArray durations = data.getJSONObject("rentals").getJSONArray("durations");
                for (int i = 0; i < durations.length(); i++) {
                    String name = durations.getJSONObject(i).getString("name");
                    int duration = durations.getJSONObject(i).getInt("duration");
                    double sale_price = durations.getJSONObject(i).getDouble("sale_price");
                    double list_price = durations.getJSONObject(i).getDouble("list_price");
                    time_durations.add(duration);
                    // The price is appended as a double, so 59 prints as 59.0, with no tax
                    // removed, matching the "Prices including GST" note under the grid.
                    time_parts.add(name + "\n₹" + sale_price);
                }
            }

            // The Lifetime option always takes duration 720, the same value the free-claim path in
            // actionButtonClick sends.
            if(data.getJSONObject("sale").getBoolean("enabled")) {
                time_durations.add(720);
                time_parts.add("Lifetime\n₹"+data.getJSONObject("sale").getDouble("sale_price"));
            }

            if (time_parts.size() > 0) {
                final String[] durationLabels = time_parts.toArray(new String[time_parts.size()]);
                final Integer[] duration_number = time_durations.toArray(new Integer[time_durations.size()]);

                final RecyclerView duration_view = new RecyclerView(context);
                CartArrayAdapter cartArrayAdapter = new CartArrayAdapter(context, duration_number, durationLabels);
                duration_view.setPadding(cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6));

                RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 4);
                duration_view.setLayoutManager(layoutManager);
                duration_view.setItemAnimator(new DefaultItemAnimator());
                duration_view.setAdapter(cartArrayAdapter);
                duration_view.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(final View view, int position) {
                        // The position indexes duration_number, which lines up with durationLabels
                        // because both lists were filled in the same loop steps.
                        final int durationF = duration_number[position];
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // AddToCart runs on a worker thread, and its reply is read on the
                                // main thread, where a message field, if present, becomes the
                                // dialog text.
                                final JSONObject cart = qf.AddToCart(productTypeF, product_id, durationF);
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String msg = "";
                                        try {
                                            msg = cart.getString("message");
                                        } catch (Exception e) {
                                        }
                                        // A reply without a readable message falls back to the
                                        // fixed "The item is added to cart" text.
                                        if (!msg.equals("")) {
                                            ShowDialogCart("Message", msg);
                                        } else {
                                            ShowDialogCart("Added to Cart", "The item is added to cart");
                                        }
                                    }
                                });
                            }
                        });
                        thread.start();
                        // Closes the picker at once; the result dialog from ShowDialogCart appears
                        // when the worker posts back.
                        dialog.dismiss();
                    }
                }));
                dialog.setTitle("Select Duration");
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER);

                final TextView message = new TextView(context);
                message.setGravity(Gravity.CENTER);
                message.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                message.setText("Select an option");

                final TextView description = new TextView(context);
                description.setGravity(Gravity.CENTER);
                description.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                description.setText("*Prices including GST");

                layout.addView(message);
                layout.addView(duration_view);
                layout.addView(description);

                dialog.setContentView(layout);
                dialog.show();
            } else {
                cf.showMessage("No Purchase options Enabled by Publishers", 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the result with three choices. Go to Cart and Add More both open StoreActivity and
     * close this page, which stops polling; Cancel only closes the dialog.
     */
    private void ShowDialogCart(String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.FloatingDialog).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Go to Cart", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                GoToCart();
                dialog.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Add More", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                GoToHomePage();
                dialog.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks the user to confirm a download and pick a subject, then starts it through
     * InternetIntentService. A book_file_id of 0 downloads the whole book as type 2 under book_id;
     * any other value downloads that chapter as type 3. The spinner lists qf.ListSubjectArray(0),
     * and on Accept the chosen name is turned back into an id with qf.getSubject.
     */
    public void download_book(final String book_name, final long book_id, final long book_file_id) {
        try {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6));
            final TextView message = new TextView(context);
            TextView sub_message = new TextView(context);
            message.setText("Are you sure you want to download \"" + book_name + "\"?\n\nBy Downloading you are accepting the terms of service of Studyhub and Its Publishers");
            sub_message.setText(cf.setHTML("<b>Select " + qf.org_type_rename("Subject") + "</b>"));
            sub_message.setPadding(cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6));
            final AppCompatSpinner subject = new AppCompatSpinner(context);
            ArrayList<String> subject_names = qf.ListSubjectArray(0);
            subject.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, subject_names));
            try {
                // Preselects the first subject whose name equals section, ignoring case. When
                // section is null, toLowerCase throws and the empty catch swallows it, so the
                // spinner keeps its first entry.
                for (int i = 0; i < subject_names.size(); i++) {
                    if (subject_names.get(i).toLowerCase().equals(section.toLowerCase())) {
                        subject.setSelection(i);
                        break;
                    }
                }
            } catch (Exception e) {
            }

            layout.addView(message);
            layout.addView(sub_message);
            layout.addView(subject);

            new AlertDialog.Builder(context)
                    .setTitle(book_name)
                    .setView(layout)
                    .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            InternetIntentService internetIntentService = new InternetIntentService();
                            // A whole book goes through updateUI, whose delayed render switches to
                            // the waiting state; a chapter just gets an immediate full reload.
                            if (book_file_id == 0) {
                                internetIntentService.startDownloadStore(context, 2, book_id, qf.getSubject(subject.getSelectedItem().toString()).getId());
                                updateUI();
                            } else {
                                internetIntentService.startDownloadStore(context, 3, book_file_id, qf.getSubject(subject.getSelectedItem().toString()).getId());
                                LoadBookDetails(true);
                            }
                            cf.showMessage(book_name + " will get downloaded on your device", 2);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Reject", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).setNeutralButton("TOS", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Opens the terms page in an in-app web view. The confirmation dialog closes,
                    // so the user must reopen it from the button.
                    cf.WebViewActivity("Terms of Service", "https://docs.example/terms-of-service/?platform=App");
                    dialog.dismiss();
                }
            })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } catch (Exception e) {
        }
    }

    /**
     * Adds or removes the book on a worker thread depending on whether wishlist_id is 0, and
     * stores whatever id the call returns. The icon is then updated on the main thread. A failure
     * in either call or in rewriting the cached reply is swallowed, and the icon follows whatever
     * wishlist_id holds afterwards.
     */
    public void toggle_wishlist() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (wishlist_id == 0) {
                        wishlist_id = qf.AddWishlistItem(2, store_book_id);
                    } else {
                        wishlist_id = qf.RemoveWishlistItem(wishlist_id);
                    }
                    // The 5-second renders reread the cached reply, so it takes the new id too.
                    data = new JSONObject(data).put("wishlist_id", wishlist_id).toString();
                } catch (Exception e) {
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (wishlist_id == 0) {
                            wishlist_toggle.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_wishlist, R.color.grey_500));
                        } else {
                            wishlist_toggle.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_wishlist_solid, R.color.myAccent2Color));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Inflates the menu and tints the cart action's icon white.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_book_detail, menu);
        menu.findItem(R.id.action_cart).setIcon(cf.DrawableTintedIcon(R.drawable.ic_my_cart, R.color.white));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The cart action leaves through GoToCart, which finishes this page; other items fall through
     * to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_cart) {
            GoToCart();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens StoreActivity at navigation position 3 with an empty query. CLEAR_TOP removes any
     * activities above an existing StoreActivity in the task. Clearing auto_update ends the
     * polling loop after its current sleep.
     */
    private void GoToCart() {
        Intent toMain = new Intent(context, StoreActivity.class);
        toMain.putExtra("QUERY", "");
        toMain.putExtra("NAV_POSITION", 3);
        toMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(toMain);
        auto_update = false;
        finish();
    }

    /**
     * Same as GoToCart, but opens navigation position 0.
     */
    private void GoToHomePage() {
        Intent toMain = new Intent(context, StoreActivity.class);
        toMain.putExtra("QUERY", "");
        toMain.putExtra("NAV_POSITION", 0);
        toMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(toMain);
        auto_update = false;
        finish();
    }

    /**
     * Fetches again when the page returns to the foreground, so changes made elsewhere, such as a
     * finished download, appear. is_loaded skips this on the first resume, because onCreate has
     * already started a load. Polling does not resume, because onStop cleared auto_update and the
     * loop has ended.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (is_loaded) {
            LoadBookDetails(true);
        }
    }

    /**
     * Clearing auto_update ends the polling thread after its current sleep, and nothing sets it
     * back to true.
     */
    @Override
    protected void onStop() {
        auto_update = false;
        super.onStop();
    }
}
