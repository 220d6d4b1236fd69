/*
 * An Android activity that hosts the store's pages in one container and switches between them from
 * a five-button bottom bar, the toolbar menu, and a starting position passed in the launch intent.
 * Each page method tints its own bar icon with the accent colour and the rest with the theme's bar
 * colour, sets the toolbar title, then swaps the container's fragment through changeFragment.
 * onCreate resolves the subject query from the extras or the selected subject before choosing the
 * first page. When the activity is recreated, the fragment manager's restored page is kept and
 * only the icons are tinted again.
 */
package com.calveno.app.qstore;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.ThemeFunction;
import com.calveno.app.service.InternetIntentService;
import com.calveno.app.uimodel.StoreBookItem;

import java.util.ArrayList;

public class StoreActivity extends AppCompatActivity {
    ImageView premium_image;
    ImageView wishlist_image;
    ImageView my_orders_image;
    ImageView my_books_image;
    ImageView coupon_image;

    private ArrayList<StoreBookItem> SBL = new ArrayList<StoreBookItem>();
    LinearLayout container;
    Fragment fragment;
    LinearLayoutManager mLayoutManager;
    boolean loading = false;
    private Toolbar mToolbar;
    /**
     * Page index read from the NAV_POSITION extra; it stays 0 when there are no extras, and
     * Bundle.getInt also yields 0 for a missing key.
     */
    int nav_position = 0;
    CommonFunctions cf;
    CalvenoFunction qf;
    ThemeFunction tf;
    /**
     * Subject filter for the search page, where the empty string stands for every subject; both
     * the "All" and "All Subjects" labels are turned into it.
     */
    String query = "";
    String TAG = "StoreNavDrawer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        cf = new CommonFunctions(StoreActivity.this);
        qf = new CalvenoFunction(StoreActivity.this);
        tf = new ThemeFunction(StoreActivity.this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The two-argument getString gives "" when the key is absent, so the equals calls
            // below never see null.
            query = bundle.getString("QUERY", "");
            if (query.equals("All Subjects") || query.equals("All")) {
                query = "";
            }
            nav_position = bundle.getInt("NAV_POSITION");
        }
        // With no usable query from the intent, the subject currently selected through qf is used
        // instead. Only "All Subjects" is mapped to empty on this path, so a subject named "All"
        // would stay as it is.
        if (query.equals("")) {
            query = qf.getSelectedSubject().getSubjectName();
            if (query.equals("All Subjects"))
                query = "";
        }
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
        // The up arrow reports android.R.id.home, which onOptionsItemSelected turns into
        // CloseStore.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        container = findViewById(R.id.store_container);

        final LinearLayout premium_btn = findViewById(R.id.premium_btn);
        final LinearLayout wishlist_btn = findViewById(R.id.wishlist_btn);
        final LinearLayout my_orders_btn = findViewById(R.id.my_orders_btn);
        final LinearLayout my_books_btn = findViewById(R.id.my_books_btn);
        final LinearLayout coupon_btn = findViewById(R.id.coupon_btn);

        // The icons are fields because every page method and restoreBar re-tint all five. The
        // buttons stay local because only their listeners need them.
        premium_image = (ImageView) findViewById(R.id.premium_image);
        wishlist_image = (ImageView) findViewById(R.id.wishlist_image);
        my_orders_image = (ImageView) findViewById(R.id.my_orders_image);
        my_books_image = (ImageView) findViewById(R.id.my_books_image);
        coupon_image = (ImageView) findViewById(R.id.coupon_image);


        // Only five pages have bar buttons; the cart and home pages are reached only through the
        // menu, GoToPage or the fallback case.
        premium_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GotoSubscription();
            }
        });
        my_books_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoToMyBooks();
            }
        });
        my_orders_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoToOrders();
            }
        });
        wishlist_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoToMyWishlist();
            }
        });
        coupon_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoToCoupons();
            }
        });

        loading = true;
        // Opens the starting page chosen by the NAV_POSITION extra; after recreation the restored
        // page stays and only its bar icon is set again.
        if (savedInstanceState == null) {
            GoToPage(nav_position);
        } else {
            // The fragment manager has already re-added the previous page into the container.
            // Calling GoToPage here would replace it with a new instance and lose that page's
            // state, so the code only reads it back.
            fragment = getSupportFragmentManager().findFragmentById(R.id.store_container);
            restoreBar(fragment);
        }
    }

    /** Icon tint for a restored page, as the matching page method sets it. */
    private void restoreBar(Fragment f) {
        // The theme's bar colour is read once and shared by all five unselected icons. A restored
        // cart, home or search page matches none of the instanceof tests, so all five icons come
        // out plain.
        int bar = tf.GetBottomBarIconColor();
        premium_image.setImageDrawable(f instanceof StoreSubscription ? cf.DrawableTintedIcon(R.drawable.ic_go_premium_solid, R.color.myAccentColor) : cf.DrawableTintedIcon(R.drawable.ic_go_premium, bar));
        wishlist_image.setImageDrawable(f instanceof StoreWishlist ? cf.DrawableTintedIcon(R.drawable.ic_wishlist_solid, R.color.myAccentColor) : cf.DrawableTintedIcon(R.drawable.ic_wishlist, bar));
        my_orders_image.setImageDrawable(f instanceof StoreMyOrders ? cf.DrawableTintedIcon(R.drawable.ic_my_orders_solid, R.color.myAccentColor) : cf.DrawableTintedIcon(R.drawable.ic_my_orders, bar));
        my_books_image.setImageDrawable(f instanceof StoreMyBooks ? cf.DrawableTintedIcon(R.drawable.ic_my_books_solid, R.color.myAccentColor) : cf.DrawableTintedIcon(R.drawable.ic_my_books, bar));
        coupon_image.setImageDrawable(f instanceof StoreCoupon ? cf.DrawableTintedIcon(R.drawable.ic_coupon_solid, R.color.myAccentColor) : cf.DrawableTintedIcon(R.drawable.ic_coupon, bar));
    }

    /**
     * Maps a position to a page: 1 addons, 2 wishlist, 3 cart, 4 orders, 5 my books, 7 coupons.
     * Any other value, for example -1 or 9, opens the home page.
     */
    private void GoToPage(int nav_position) {

        // Position 0 opens the search page only when the query is empty and ListSubjects(2)
        // returns at most one entry. For example, one subject with query "" gives storeQuery(""),
        // while three subjects give the home page. A non-empty query at position 0 also falls
        // through to the home page, so the query is not passed on there.
        if(nav_position==0 && qf.ListSubjects(2).size()<=1 && query.equals("")){
            storeQuery(query);
            return;
        }
        if (nav_position == 1) {
            GotoSubscription();
        } else if (nav_position == 2) {
            GoToMyWishlist();
        } else if (nav_position == 3) {
            GoToCart();
        } else if (nav_position == 4) {
            GoToOrders();
        } else if (nav_position == 5) {
            GoToMyBooks();
        } else if (nav_position == 6) {
            // Position 6 shows no page: it starts a full order sync and zeroes the
            // LastOrderSyncDevice preference. The container stays empty and the bar icons keep
            // their layout drawables.
            InternetIntentService.startOrderSync(this, true);
            cf.setSharedPreferencesLong("LastOrderSyncDevice", 0);
        } else if (nav_position == 7) {
            GoToCoupons();
        } else {
            GoToHomepage();
        }
    }

    public void changeFragment(Fragment f) {
        // replace without addToBackStack, so Back leaves the activity instead of returning to the
        // previous page. The commit runs asynchronously, and the fragment manager throws if it is
        // called after the activity's state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.store_container, f).commit();
    }

    /**
     * Each page method sets all five icons so that at most one shows as selected. The try block
     * around setTitle discards any exception and carries on to the fragment swap.
     */
    public void GotoSubscription() {
        premium_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_go_premium_solid, R.color.myAccentColor));
        wishlist_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_wishlist, tf.GetBottomBarIconColor()));
        my_orders_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_my_orders, tf.GetBottomBarIconColor()));
        my_books_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_my_books, tf.GetBottomBarIconColor()));
        coupon_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_coupon, tf.GetBottomBarIconColor()));
        try {
            mToolbar.setTitle("Addons");
        } catch (Exception e) {
        }
        fragment = StoreSubscription.newInstance();
        changeFragment(fragment);
    }

    /**
     * Unlike the other page methods, this leaves the bar icons and the toolbar title as they were.
     * The menu's search action passes "" rather than the query field.
     */
    public void storeQuery(String query) {
        fragment = StoreFragment.newInstance(query);
        changeFragment(fragment);
    }

    /**
     * The cart has no bar button, so all five icons are drawn unselected.
     */
    public void GoToCart() {
        premium_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_go_premium, tf.GetBottomBarIconColor()));
        wishlist_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_wishlist, tf.GetBottomBarIconColor()));
        my_orders_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_my_orders, tf.GetBottomBarIconColor()));
        my_books_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_my_books, tf.GetBottomBarIconColor()));
        coupon_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_coupon, tf.GetBottomBarIconColor()));

        try {
            mToolbar.setTitle("Cart");
        } catch (Exception e) {
        }
        fragment = StoreCart.newInstance();
        changeFragment(fragment);
    }

    /**
     * The home page also has no bar button, so every icon is drawn in the bar colour.
     */
    public void GoToHomepage() {
        premium_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_go_premium, tf.GetBottomBarIconColor()));
        wishlist_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_wishlist, tf.GetBottomBarIconColor()));
        my_orders_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_my_orders, tf.GetBottomBarIconColor()));
        my_books_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_my_books, tf.GetBottomBarIconColor()));
        coupon_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_coupon, tf.GetBottomBarIconColor()));
        try {
            mToolbar.setTitle("Discover");
        } catch (Exception e) {
        }
        fragment = StoreHomePage.newInstance();
        changeFragment(fragment);
    }

    public void GoToMyBooks() {
        premium_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_go_premium, tf.GetBottomBarIconColor()));
        wishlist_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_wishlist, tf.GetBottomBarIconColor()));
        my_orders_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_my_orders, tf.GetBottomBarIconColor()));
        my_books_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_my_books_solid, R.color.myAccentColor));
        coupon_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_coupon, tf.GetBottomBarIconColor()));
        try {
            mToolbar.setTitle("My Books");
        } catch (Exception e) {
        }
        fragment = StoreMyBooks.newInstance();
        changeFragment(fragment);
    }

    public void GoToMyWishlist() {
        premium_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_go_premium, tf.GetBottomBarIconColor()));
        wishlist_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_wishlist_solid, R.color.myAccentColor));
        my_orders_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_my_orders, tf.GetBottomBarIconColor()));
        my_books_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_my_books, tf.GetBottomBarIconColor()));
        coupon_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_coupon, tf.GetBottomBarIconColor()));
        try {
            mToolbar.setTitle("Wishlist");
        } catch (Exception e) {
        }
        fragment = StoreWishlist.newInstance();
        changeFragment(fragment);
    }

    public void GoToOrders() {
        premium_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_go_premium, tf.GetBottomBarIconColor()));
        wishlist_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_wishlist, tf.GetBottomBarIconColor()));
        my_orders_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_my_orders_solid, R.color.myAccentColor));
        my_books_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_my_books, tf.GetBottomBarIconColor()));
        coupon_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_coupon, tf.GetBottomBarIconColor()));
        try {
            mToolbar.setTitle("Orders");
        } catch (Exception e) {
        }
        fragment = StoreMyOrders.newInstance();
        changeFragment(fragment);
    }

    public void GoToCoupons() {
        premium_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_go_premium, tf.GetBottomBarIconColor()));
        wishlist_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_wishlist, tf.GetBottomBarIconColor()));
        my_orders_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_my_orders, tf.GetBottomBarIconColor()));
        my_books_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_my_books, tf.GetBottomBarIconColor()));
        coupon_image.setImageDrawable(cf.DrawableTintedIcon(R.drawable.ic_coupon_solid, R.color.myAccentColor));
        try {
            mToolbar.setTitle("Coupons");
        } catch (Exception e) {
        }
        fragment = StoreCoupon.newInstance();
        changeFragment(fragment);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // CloseStore finishes the activity without setting a result.
                CloseStore();
                break;
            case R.id.action_cart:
                GoToCart();
                break;
            // As at position 6, the service resets LastOrderSyncDevice before this full order sync.
            case R.id.action_purchase_sync:
                cf.showMessage("Syncing all Purchases", 2);
                // Unlike position 6 in GoToPage, this path shows a message first and does not
                // write the LastOrderSyncDevice preference here.
                InternetIntentService.startOrderSync(this, true);
                break;
            case R.id.action_search:
                storeQuery("");
                break;
            default:
                break;
        }

        // Every item, handled or not, still goes on to the superclass, and its return value is
        // passed back.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store, menu);
        // The menu icons are tinted white each time the options menu is built, instead of using
        // the theme's bar colour.
        menu.findItem(R.id.action_purchase_sync).setIcon(cf.DrawableTintedIcon(R.drawable.ic_outline_sync, R.color.white));
        menu.findItem(R.id.action_cart).setIcon(cf.DrawableTintedIcon(R.drawable.ic_outline_cart, R.color.white));
        menu.findItem(R.id.action_search).setIcon(cf.DrawableTintedIcon(R.drawable.ic_outline_search, R.color.white));
        return true;
    }

    public void CloseStore() {
        this.finish();
    }

}
