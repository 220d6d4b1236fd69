/*
 * Builds the app's side navigation drawer. onCreateView inflates the drawer layout and wires each
 * row to open an activity, start a sync, open a web page, share the app or send feedback. It also
 * appends extra rows parsed from a JSON string stored in shared preferences. The host activity
 * must call setup after the view exists: setup records the drawer container and DrawerLayout,
 * creates the toolbar toggle, and opens the drawer on launch until the user has once opened it by
 * hand. The click handlers and openDrawer, closeDrawer, setUserData, updateProfile and
 * getGoogleDrawer all use the references that setup stores, so they need setup to have run first.
 */
package com.calveno.app.qstudyarea;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.calveno.app.NotificationActivity;
import com.calveno.app.PortalActivity;
import com.calveno.app.ProfileActivity;
import com.calveno.app.R;
import com.calveno.app.SettingsActivity;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.interfaces.HomeNavigationDrawerCallbacks;
import com.calveno.app.qstore.StoreActivity;
import com.calveno.app.service.InternetIntentService;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment used to manage interactions for and presentation of a navigation drawer.
 */


public class HomeNavigationDrawerFragment extends Fragment implements HomeNavigationDrawerCallbacks {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * The drawer is shown on launch until the user manually
     * expands it. This shared preference tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mActionBarDrawerToggle;

    /**
     * Host activity cast in onAttach and cleared in onDetach.
     */
    private HomeNavigationDrawerCallbacks mCallbacks;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    /**
     * Parent of this fragment's view inside the activity, stored by setup. DrawerLayout uses it to
     * decide which pane to open or close.
     */
    private View mFragmentContainerView;
    Context context;
    private ArrayAdapter mDrawerAdapter;
    /**
     * Restored from saved state in onCreate and written back in onSaveInstanceState, so it
     * survives activity recreation.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * True when onCreate received saved state. setup checks it so that a recreated activity does
     * not open the drawer again on its own.
     */
    private boolean mFromSavedInstanceState;
    /**
     * Loaded from preferences in onCreate and set to true the first time the drawer is opened,
     * both in memory and in preferences.
     */
    private boolean mUserLearnedDrawer;
    CalvenoFunction qf;
    CommonFunctions cf;

    public HomeNavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run at this point, so getActivity is non-null. This context is
        // shared by the helper objects and all click handlers.
        context = getActivity();
        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false, so a fresh install treats the user as not yet having seen the drawer.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // A non-null bundle means the activity is being recreated, for example after a rotation,
        // not started fresh.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home_navigation_drawer, container, false);



        LinearLayout llNotification = view.findViewById(R.id.nav_notification);
        llNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent notificationIntent = new Intent(getActivity(), NotificationActivity.class);
                startActivity(notificationIntent);
                // mDrawerLayout is assigned only in setup, so this handler depends on the host
                // having called setup before any click.
                mDrawerLayout.closeDrawers();
            }
        });

        LinearLayout llPortal = view.findViewById(R.id.nav_portal);
        // if Portal section not available.
        if (Integer.parseInt(cf.getFromSharedPreferences("user_type")) < 2) {
            // The stored user_type is parsed as an integer. A stored "1" hides the Portal row and
            // "2" keeps it. A non-numeric value makes parseInt throw, and view creation fails. A
            // GONE row receives no clicks, so the listener below is inert for hidden users.
            llPortal.setVisibility(View.GONE);
        }
        llPortal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent portalIntent = new Intent(getActivity(), PortalActivity.class);
                startActivity(portalIntent);
                mDrawerLayout.closeDrawers();

            }
        });


        LinearLayout llProject = view.findViewById(R.id.nav_project);
        llProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "Project Section will come soon", Toast.LENGTH_SHORT).show();
                mDrawerLayout.closeDrawers();
            }
        });
        // The row is hidden right after its listener is attached, so the toast cannot be reached
        // while it stays GONE.
        llProject.setVisibility(View.GONE);

        LinearLayout llAnalytics = view.findViewById(R.id.nav_studylytics);
        llAnalytics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(context, "Analytics Section will come soon", Toast.LENGTH_SHORT).show();
                mDrawerLayout.closeDrawers();
            }
        });
        // Same as the Project row: the listener exists but the hidden row takes no clicks.
        llAnalytics.setVisibility(View.GONE);
        LinearLayout llStore = view.findViewById(R.id.nav_store);
        llStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The store opens only when getPermission returns true. Otherwise nothing starts
                // and the drawer stays open.
                if (cf.getPermission(getActivity(), new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE})) {
                    Intent storeIntent = new Intent(getActivity(), StoreActivity.class);
                    // The currently selected subject's name is passed as the QUERY extra for
                    // StoreActivity.
                    storeIntent.putExtra("QUERY", qf.getSelectedSubject().getSubjectName());
                    startActivity(storeIntent);
                    mDrawerLayout.closeDrawers();
                }
            }
        });

        // This part of code is to make Nav drawer dynamic for showing external link
        String ext = cf.getFromSharedPreferences("ExternalApplication");
        // An empty preference skips the whole block, and no extra rows are added.
        if (!ext.equals("")) {

            JSONObject j;
            JSONArray arr;
            // A parse error ends the list silently; an entry with a missing key is logged and
            // skipped, and later entries are still added.
            try {
                j = new JSONObject(ext);
                // The stored JSON must be an object whose "applications" key holds an array.
                // Anything else throws, is caught by the outer catch, and adds no rows.
                arr = (JSONArray) j.get("applications");


                Log.d("ExternalApplication", "ExtApp:" + arr.toString());
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        // Every entry goes into the same container, home_nav_layout_extra, in
                        // array order.
                        LinearLayout ll = view.findViewById(R.id.home_nav_layout_extra);
                        // Passing ll as the parent gives the row its layout params, but
                        // attachToRoot is false. The row is added explicitly at the end, after all
                        // three keys have been read, so an entry missing a key adds no partial
                        // row.
                        final LinearLayout ll_drawer_unit = (LinearLayout) inflater.inflate(R.layout.home_navigation_unit, ll, false);
                        TextView tvname = ll_drawer_unit.findViewById(R.id.home_nav_name);
                        tvname.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
                        ImageView img_icon = ll_drawer_unit.findViewById(R.id.home_nav_image);
                        final String application_name = ((JSONObject) arr.get(i)).getString("application_name");
                        final String application_thumbnail_url = ((JSONObject) arr.get(i)).getString("application_thumbnail_url");
                        final String application_autologin_url = ((JSONObject) arr.get(i)).getString("application_autologin_url");
                        tvname.setText(application_name);
                        // Picasso loads the thumbnail asynchronously from the URL into the icon.
                        // The tint below is applied to whatever image ends up in the view.
                        Picasso.with(context)
                                .load(application_thumbnail_url)
                                .into(img_icon);
                        img_icon.setColorFilter(ContextCompat.getColor(context, R.color.IconColorWhiteTheme));
                        ll_drawer_unit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The name and autologin URL were captured as finals for this
                                // entry, so each row opens its own link.
                                cf.WebViewActivity(application_name, application_autologin_url);
                            }
                        });
                        ll.addView(ll_drawer_unit);
                    } catch (Exception e) {
                        Log.e("ExternalApplication", "Skipping application entry " + i, e);
                    }

                }

            } catch (Exception e) {
            }


        }


        // Tapping the header area closes the drawer and opens the profile screen.
        RelativeLayout llHeader = view.findViewById(R.id.navigationHeader);
        llHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is closed before the new activity starts, so it is not left open when
                // the user returns.
                closeDrawer();
                Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
                startActivity(profileIntent);
            }
        });

        LinearLayout llSettings = view.findViewById(R.id.nav_settings);
        llSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                Intent settingsIntent = new Intent(getContext(), SettingsActivity.class);
                startActivity(settingsIntent);
            }
        });

        final ImageView nav_sync_more = view.findViewById(R.id.nav_sync_more);
        nav_sync_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show Pop up menu here

                PopupMenu popupMenu = new PopupMenu(getActivity(), nav_sync_more);
                // The popup holds one item, added by title.
                popupMenu.getMenu().add("Full Sync");
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The match is on the title text, so this string must stay identical to
                        // the one added above.
                        if (item.getTitle().equals("Full Sync")) {
                            closeDrawer();
                            InternetIntentService isi = new InternetIntentService();
                            // true requests a full sync. The plain sync row below passes false.
                            isi.startSync(context, true);
                            return true;
                        } else
                            return false;
                    }
                });

            }
        });

        RelativeLayout rrSync = view.findViewById(R.id.nav_sync);
        rrSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                InternetIntentService isi = new InternetIntentService();
                // Normal (non-full) sync, started directly without a menu.
                isi.startSync(context, false);

            }
        });

        LinearLayout llHelp = view.findViewById(R.id.nav_help);
        llHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                String url = "https://blog.learnly.example/help/?platform=App";
                // Opens the help page in the app's web view with the title "Help".
                cf.WebViewActivity("Help", url);
            }
        });
        LinearLayout llShareApp = view.findViewById(R.id.nav_share_app);
        llShareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDrawer();
                // A plain ACTION_SEND intent with text/plain content. The system resolves which
                // app receives the shared subject and text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Checkout Learnly");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey,\n\n Check out this cool learning App called Learnly:\n https://play.google.com/store/apps/details?id=com.calveno.app");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
        LinearLayout llSendFeedback = view.findViewById(R.id.nav_feedback);
        llSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDrawer();
                qf.SendFeedback();
            }
        });


        return view;
    }

    /**
     * Returns false before setup has stored mDrawerLayout, instead of dereferencing null.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setup(int fragmentId, final DrawerLayout drawerLayout, Toolbar toolbar) {
        // The fragment's view must already be attached inside the activity. Its parent is the
        // drawer pane that DrawerLayout opens and closes.
        mFragmentContainerView = (View) getActivity().findViewById(fragmentId).getParent();
        mDrawerLayout = drawerLayout;

        // Sets the status bar background drawn behind the DrawerLayout.
        mDrawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(context, R.color.myPrimaryDarkColor));
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mActionBarDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                toolbar,             /* toolbar hosting the drawer toggle */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can finish closing after the fragment has left its activity.
                // Returning here avoids calling getActivity when it would be null.
                if (!isAdded()) {
                    return;
                }

                // Rebuilds the options menu so its items reflect the closed state.
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Only the first manual open writes the preference. Later opens skip the write.
                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    // apply writes the flag asynchronously. The in-memory field is already true,
                    // so this instance does not depend on the write finishing.
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            // Auto-opens only on a fresh start for a user who has never opened the drawer. Both
            // conditions must hold.
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posting delays syncState until after DrawerLayout has restored its own open or
                // closed state, so the toolbar indicator matches it.
                mActionBarDrawerToggle.syncState();
            }
        });

        // Routes drawer open and close events to the toggle, which runs the overrides above and
        // animates the indicator.
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
    }

    /**
     * Casts the host to AppCompatActivity. Any other host type throws ClassCastException.
     */
    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }


    /**
     * The host context must implement HomeNavigationDrawerCallbacks. Otherwise attaching fails
     * with a ClassCastException carrying an explanatory message.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mCallbacks = (HomeNavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selected position is saved. The learned-drawer flag lives in preferences
        // instead.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The toggle is created in setup, so this forwarding assumes setup has already run.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        this.mActionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return this.mActionBarDrawerToggle;
    }

    public DrawerLayout getDrawerLayout() {
        return this.mDrawerLayout;
    }

    /**
     * The header views are looked up under the drawer container stored by setup, not under this
     * fragment's own view field.
     */
    public void setUserData(String userName, String userEmail, String avatarPath) {
        CircleImageView imgAvatar = mFragmentContainerView.findViewById(R.id.imgAvatar);
        TextView txtUserEmail = mFragmentContainerView.findViewById(R.id.txtUserEmail);
        TextView txtUsername = mFragmentContainerView.findViewById(R.id.txtUsername);
        txtUserEmail.setText(userEmail);
        txtUsername.setText(userName);

        // avatarPath is a file path. null shows the bundled default avatar.
        if (avatarPath != null) {
            // Invalidating drops Picasso's cached bitmap for this file, so a replaced avatar at
            // the same path is read again instead of served from cache. The bundled avatar shows
            // while loading and on error.
            Picasso.with(context).invalidate(new File(avatarPath));
            Picasso.with(context)
                    .load(Uri.fromFile(new File(avatarPath)))
                    .error(R.drawable.avatar)
                    .placeholder(R.drawable.avatar)
                    .into(imgAvatar);
        } else {
            Picasso.with(context)
                    .load(R.drawable.avatar)
                    .into(imgAvatar);
        }
    }

    public void updateProfile() {

        CircleImageView imgAvatar = mFragmentContainerView.findViewById(R.id.imgAvatar);
        // The file name is appended with no separator, so get_download_path must end with one. For
        // example, ".../downloads/" becomes ".../downloads/profile.png". The cache is invalidated
        // first for the same reason as in setUserData.
        Picasso.with(context).invalidate(new File(qf.get_download_path() + "profile.png"));
        Picasso.with(context)
                .load(Uri.fromFile(new File(qf.get_download_path() + "profile.png")))
                .error(R.drawable.avatar)
                .placeholder(R.drawable.avatar)
                .into(imgAvatar);

    }

    /**
     * Required by HomeNavigationDrawerCallbacks. Selecting a drawer item does nothing here.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
    }

    public View getGoogleDrawer() {
        // Searches under the drawer container from setup. findViewById returns null if no
        // googleDrawer view exists there.
        View view = mFragmentContainerView.findViewById(R.id.googleDrawer);
        return view;
    }
}
