package com.calveno.app.function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.calveno.app.NotificationActivity;
import com.calveno.app.R;
import com.calveno.app.YoutubePlayerActivity;
import com.calveno.app.adapter.DialogDocumentListViewAdapter;
import com.calveno.app.adapter.RecommendationAdapter;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.DocumentQuiz;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.model.DocumentTag;
import com.calveno.app.model.DocumentTracking;
import com.calveno.app.model.OrderItem;
import com.calveno.app.qlogin.SplashActivity;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.calveno.app.service.InternetIntentService;
import com.calveno.app.uimodel.NavigationItemOnline;
import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.squareup.picasso.Picasso;

import in.nashapp.apicontroller.PersistentCookieStore;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds login, session, notification and sync helpers bound to one Context. Most methods use
 * CommonFunctions for preferences, dialogs and HTTP. Several methods make blocking network calls
 * and must not run on the main thread.
 */
public class CalvenoFunction {

    private Context context;
    private CommonFunctions cf;
    private int APICount = 0;

    public CalvenoFunction(Context c){
        context = c;
        cf = new CommonFunctions(c);
    }

    public String getWebsiteUrl(){
        return this.getWebsiteUrl(true);
    }

    public String getWebsiteUrl(boolean SSL){
        if(SSL){
            return context.getResources().getString(R.string.WEBSITE_URL);
        } else {
            return context.getResources().getString(R.string.WEBSITE_URL_NON_SSL);
        }
    }

    /**
     * Below Android 11 this returns a path under the stored DOWNLOAD_PATH root, or external
     * storage by default, ending in "/". From Android 11 it returns the app-specific external
     * files directory named after the user id, also ending in "/", since callers append file
     * names directly.
     */
    public String get_download_path(){

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Preference is assigned in its field initializer, which runs before any method call,
            // so its later declaration does not matter.
            String downloadpath = context.getSharedPreferences(Preference, Context.MODE_PRIVATE)
                    .getString("DOWNLOAD_PATH", Environment.getExternalStorageDirectory().getAbsolutePath());

            return downloadpath + "/Android/data/" + context.getPackageName() + "/" + cf.getFromSharedPreferences("user_id") + "/" ;
        }else{
            return context.getExternalFilesDir(cf.getFromSharedPreferences("user_id")).getAbsolutePath() + "/";
        }

    }


    /**
     * An empty stored id starts a logout and returns 0. A non-numeric id throws
     * NumberFormatException.
     */
    public Long getUserId(){
        String user_id = cf.getFromSharedPreferences("user_id");
        if(!user_id.equals("")){
            return Long.parseLong(user_id);
        }else{
            Logout();
            return 0L;
        }
    }

    /**
     * Only the isLoggedin flag is cleared. Profile fields and user_id stay in preferences.
     * commit() writes synchronously.
     */
    public void ResetLogin(){
        SharedPreferences gshare = context.getSharedPreferences(Preference, Context.MODE_PRIVATE);
        SharedPreferences.Editor gsd = gshare.edit();
        gsd.putBoolean("isLoggedin", false);
        gsd.commit();
    }

    public boolean isLoggedin(){
        return cf.getFromSharedPreferencesBoolean("isLoggedin",false);
    }

    /**
     * This is a blocking POST with no parameters. The reply either refreshes the stored profile
     * or, on "User not Signed in", clears the login flag.
     */
    public void getLoggedInStatus(){
        HashMap<String,String> infoMap = new HashMap<String, String>();
        String FResult = cf.PostRequest(getWebsiteUrl() + "/user/auto_login.php",infoMap);
        SetLoggedInSesion(FResult);
    }

    /**
     * The request runs on a worker thread. The result is posted back to the main looper because
     * ProcessLoginInformation shows dialogs and starts activities. For "SSO", the password
     * argument is sent as the "auth" value. An unknown provider or no network only shows a dialog.
     */
    public void Login(String provider, String idToken, String email, String password, Activity activity, EditText passwordfield) {
        if(cf.is_network_availble()) {
            if (provider.equals("Email")) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, String> infoMap = new HashMap<String, String>();
                        infoMap.put("provider", "Email");
                        infoMap.put("email", email);
                        infoMap.put("password", password);
                        String Fresult = cf.PostRequest(getWebsiteUrl() + "/user/login.php", infoMap);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ProcessLoginInformation(Fresult,activity,passwordfield);
                            }
                        });


                    }
                });
                thread.start();
            }else if(provider.equals("Google") || provider.equals("Facebook") || provider.equals("Apple") || provider.equals("Microsoft")){
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, String> infoMap = new HashMap<String, String>();
                        infoMap.put("provider", provider);
                        infoMap.put("idToken", idToken);
                        String Fresult = cf.PostRequest(getWebsiteUrl() + "/user/login.php", infoMap);
                        // Log the provider only, never the identity token
                        Log.d("LoginResq", "\"" + provider + "\"");

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ProcessLoginInformation(Fresult,activity,passwordfield);
                            }
                        });


                    }
                });
                thread.start();
            } else if(provider.equals("SSO")) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, String> infoMap = new HashMap<String, String>();
                        infoMap.put("provider", "SSO");
                        infoMap.put("auth", password);
                        String Fresult = cf.PostRequest(getWebsiteUrl() + "/user/login.php", infoMap);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ProcessLoginInformation(Fresult,activity,passwordfield);
                            }
                        });


                    }
                });
                thread.start();
            } else {
                cf.alertDialog("Unable to Login", "Unable to login due to incorrect provider");
            }


        } else {
            cf.alertDialog("Internet not connected", "Hey,<br> Could you connect online and try again.");
        }

    }



    private void ProcessLoginInformation(String Fresult, Activity activity, EditText passwordfield){
        JSONObject responseO = null;
        try {
            responseO = new JSONObject(Fresult);
            // Response code 3 is checked before the generic "message" branch because this reply
            // also carries a message. Reordering the branches would show a plain error instead of
            // the device-slot dialog.
            if(responseO.has("response_code") && responseO.getInt("response_code")==3){
                String SupportMessage = "";
                try{
                    SupportMessage = responseO.getString("message");
                }catch (Exception e1){
                    SupportMessage = "";
                }
                AlertDialog errMsgBox = new AlertDialog.Builder(context, R.style.FloatingDialog).create();

                TextView title = new TextView(context);
                title.setPadding(30, 30, 0, 0);
                title.setTextSize(18);
                title.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
                title.setText("Device Limit Reached");
                errMsgBox.setCustomTitle(title);


                TextView myMsg = new TextView(context);
                myMsg.setTextColor(ContextCompat.getColor(context,R.color.myTextPrimaryColor));
                myMsg.setPadding(30,30,30,30);
                myMsg.setText(cf.setHTML(SupportMessage));
                myMsg.setMovementMethod(LinkMovementMethod.getInstance());
                myMsg.setClickable(true);

                errMsgBox.setView(myMsg);
                // Final copy so the anonymous click listener below can capture the response.
                final JSONObject jsonObject = responseO;
                errMsgBox.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                errMsgBox.setButton(DialogInterface.BUTTON_NEGATIVE, "Clear Device Slots", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // With no "email" in the response, the slot-reset dialog gets an empty
                        // string instead.
                        if(jsonObject.has("email")) {
                            try {
                                ResetDeviceSlotDialog(jsonObject.getString("email"));
                            } catch (Exception e) {
                            }
                        } else {
                            ResetDeviceSlotDialog("");
                        }
                    }
                });

                // Any exception from show() is swallowed, so a failed dialog leaves the login
                // screen as it was.
                try {
                    errMsgBox.show();
                } catch (Exception e2) {
                }
            }else if (responseO.has("message")) {
                // Alert LOGIN error
                cf.alertDialog("Unable to Login", responseO.getString("message"));
            } else if (responseO.has("user_id")) {
                // Process Login
                SetLoggedInSesion(Fresult);
                // Intent Setup
                Intent intent = new Intent(activity, SplashActivity.class);
                intent.putExtra("FullSync", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            } else{
                cf.alertDialog("Warning", "Unable to login due unstable internet connectivity");
                passwordfield.setText("");
            }
        } catch (Exception e) {
            cf.alertDialog("Warning", "Unable to login due unstable internet connectivity");
            try {
                passwordfield.setText("");
            }catch (Exception e1) {}
        }
    }


    public void SetLoggedInSesion(String FResult){
        // This is a substring test, not a parse. Any text containing "user_id" goes on to JSON
        // parsing, and a parse failure is only printed.
        if (FResult.contains("user_id")) {
            try {
                // Fetch Stored Preferences
                SharedPreferences gshare = context.getSharedPreferences(Preference, Context.MODE_PRIVATE);
                SharedPreferences.Editor gsd = gshare.edit();
                JSONObject profileInfo = new JSONObject(FResult);
                gsd.putString("profile",FResult);
                gsd.putString("user_id",profileInfo.getString("user_id"));
                gsd.putString("email", profileInfo.getString("email"));
                gsd.putString("name", profileInfo.getString("name"));
                gsd.putString("dob", profileInfo.getString("dob"));
                gsd.putString("user_type", profileInfo.getString("user_type"));
                gsd.putString("profile_photo", profileInfo.getString("profile_photo"));
                gsd.putString("usn", profileInfo.getString("usn"));
                gsd.putString("college_id", profileInfo.getString("college_id"));
                gsd.putString("address", profileInfo.getString("address"));
                gsd.putString("gender", profileInfo.getString("gender"));
                gsd.putString("pincode", profileInfo.getString("pincode"));
                gsd.putString("country", profileInfo.getString("country"));
                gsd.putString("state", profileInfo.getString("state"));
                gsd.putString("city", profileInfo.getString("city"));
                gsd.putString("phone", profileInfo.getString("phone"));
                gsd.putBoolean("isLoggedin", true);
                gsd.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (FResult.contains("User not Signed in")){
            ResetLogin();
        }
    }

    /**
     * The server reply is only logged. Local state is reset whatever the response, but only when a
     * network is available. Offline, nothing is cleared. Zeroing these timestamps makes the next
     * sync start from scratch. Keep this list matched with the FullSync list in LoginSync.
     */
    public void Logout(){
        if(cf.is_network_availble()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String,String> infoMap = new HashMap<String, String>();

                    String FResult = cf.GetRequest(getWebsiteUrl() + "/user/logout.php",infoMap);

                    Log.d("LogoutResp",FResult);

                    // Reset the stored session
                    SetLoggedInSesion("User not Signed in");

                    // Reset the Sync Time Stamps
                    cf.setSharedPreferencesLong("LastTimeSyncDevice",0);
                    cf.setSharedPreferencesLong("LastDocumentSubjectSyncDevice",0);
                    cf.setSharedPreferencesLong("LastOrderSyncDevice",0);
                    cf.setSharedPreferencesLong("LastDocumentSyncDevice",0);
                    cf.setSharedPreferencesLong("LastDocumentFileSyncDevice",0);
                    cf.setSharedPreferencesLong("LastDocumentAddonSyncDevice",0);
                    cf.setSharedPreferencesLong("LastDocumentTagSyncDevice",0);
                    cf.setSharedPreferencesLong("LastDocumentTrackingSyncDevice",0);
                    cf.setSharedPreferencesLong("LastDocumentTrackingAggSyncDevice",0);
                    cf.setSharedPreferencesLong("LastHomepageSyncDevice",0);
                    cf.setSharedPreferencesLong("LastQuizAttemptSyncDevice",0);
                    cf.setSharedPreferences("CloudMessagingJson","");
                    cf.setSharedPreferences("homepage", "");
                }
            });
            thread.start();
        } else {
            cf.alertDialog("Network Warning","You need to be online for signing out");
        }
    }

    /**
     * Returns the stored name when it is non-empty, otherwise the stored email.
     */
    public String GetProfileIdentity(String default_val){
        String profilename = cf.getFromSharedPreferences("name");
        String email = cf.getFromSharedPreferences("email");
        if(!profilename.isEmpty() && profilename != "")
            return profilename;
        else
            return email;
    }



    /**
     * This installs a new process-wide default CookieHandler as a side effect. It returns the
     * value of the first "rememberme" cookie whose domain exactly equals COOKIE_DOMAIN, or "" if
     * none matches.
     */
    public String getRemembermeCode(){
        CookieManager manager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(manager);
        CookieStore cookieJar =  manager.getCookieStore();
        List<HttpCookie> cookies = cookieJar.getCookies();
        for (HttpCookie cookie: cookies) {
            if(cookie.getDomain().equals(context.getResources().getString(R.string.COOKIE_DOMAIN)) && cookie.getName().equals("rememberme")){
                return cookie.getValue();
            }
        }
        return "";
    }

    private int SpeedRead_WPS = 200;
    private boolean SpeedReadIsReading = false;
    private int SpeedReadProgress = 0;

    /**
     * Name of the preferences file used directly by ResetLogin, SetLoggedInSesion and
     * get_download_path.
     */
    private String Preference = "CalvenoGobal";


    /**
     * Type 1 maps to "college", 2 to "sync", and any other value to "downloads". These ids must
     * match the channels created in NotificationCreateChannel, or Android 8+ will not show the
     * notification.
     */
    public NotificationCompat.Builder NotificationCreate(int type){
        String CHANNEL_ID = "";
        if(type == 1){
            CHANNEL_ID = "college";
        } else if(type == 2){
            CHANNEL_ID = "sync";
        } else {
            CHANNEL_ID = "downloads";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentTitle(context.getResources().getString(R.string.app_name) + " Sync");
        builder.setSmallIcon(R.drawable.ic_calveno_small_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.calveno_icon));
        builder.setAutoCancel(false);
        return builder;
    }

    /**
     * The latest title and text are also saved to "NotificationCenter" as HTML with a bold title,
     * even when no NotificationManager is available.
     */
    public void NotificationEdit(int NotificationId, NotificationCompat.Builder builder, String title, String Content){
        builder.setContentTitle(title);
        builder.setContentText(Content);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        cf.setSharedPreferences("NotificationCenter","<b>"+title+"</b>: "+Content);

        if (mNotificationManager != null) {
            mNotificationManager.notify(NotificationId, builder.build());
        }
    }

    /**
     * Cancelling also clears the "NotificationCenter" copy.
     */
    public void NotificationCancel(int NotificationId){
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NotificationId);
        }
        cf.setSharedPreferences("NotificationCenter","");
    }

    public void NotificationCreateChannel(){
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // College Notification
            String CHANNEL_ID1 = "college";
            String CHANNELNAME1 = "College Notifications";
            int importance1 = NotificationManager.IMPORTANCE_HIGH;
            String DESCRIPTION1 = "Your college notification will be updated here";
            NotificationChannel channel1 = new NotificationChannel(CHANNEL_ID1, CHANNELNAME1, importance1);
            channel1.setDescription(DESCRIPTION1);
            notificationManager.createNotificationChannel(channel1);

            // Sync Notification
            String CHANNEL_ID2 = "sync";
            String CHANNELNAME2 = "Sync";
            int importance2 = NotificationManager.IMPORTANCE_LOW;
            String DESCRIPTION2 = "Sync Progress will be updated here";
            NotificationChannel channel2 = new NotificationChannel(CHANNEL_ID2, CHANNELNAME2, importance2);
            channel2.setDescription(DESCRIPTION2);
            notificationManager.createNotificationChannel(channel2);

            // Download Notification
            String CHANNEL_ID3 = "downloads";
            String CHANNELNAME3 = "Download";
            int importance3 = NotificationManager.IMPORTANCE_DEFAULT;
            String DESCRIPTION3 = "Documents Downloaded will shown here";
            NotificationChannel channel3 = new NotificationChannel(CHANNEL_ID3, CHANNELNAME3, importance3);
            channel3.setDescription(DESCRIPTION3);
            notificationManager.createNotificationChannel(channel3);
        }
    }

    /**
     * Every step below is a blocking call, so run this off the main thread. getLoggedInStatus runs
     * before the gated steps so an expired session stops them.
     */
    public boolean LoginSync(Boolean FullSync){
        APICount = 0;
        boolean ResetSyncOnFailed = true;
        // Taken before syncing, so LastFullSyncDevice records when the sync started.
        // LastPartialSyncDevice below records when it finished.
        long thistime = System.currentTimeMillis();

        if(FullSync){
            cf.setSharedPreferencesLong("LastTimeSyncDevice",0);
            cf.setSharedPreferencesLong("LastDocumentSubjectSyncDevice",0);
            cf.setSharedPreferencesLong("LastOrderSyncDevice",0);
            cf.setSharedPreferencesLong("LastDocumentSyncDevice",0);
            cf.setSharedPreferencesLong("LastDocumentFileSyncDevice",0);
            cf.setSharedPreferencesLong("LastDocumentAddonSyncDevice",0);
            cf.setSharedPreferencesLong("LastDocumentTagSyncDevice",0);
            cf.setSharedPreferencesLong("LastDocumentTrackingSyncDevice",0);
            cf.setSharedPreferencesLong("LastDocumentTrackingAggSyncDevice",0);
            cf.setSharedPreferencesLong("LastHomepageSyncDevice",0);
            cf.setSharedPreferencesLong("LastQuizAttemptSyncDevice",0);
            cf.setSharedPreferences("homepage", "");
        }
        // Create the Notification Channel
        NotificationCreateChannel();

        // Sync Activity Notification
        int NotificationId = 2;
        NotificationCompat.Builder builder = NotificationCreate(2);
        InternetSync();
        getLoggedInStatus();

        NotificationEdit(NotificationId, builder, context.getResources().getString(R.string.app_name)+" Sync","Database Migration");
        ProcessMigration();

        NotificationEdit(NotificationId, builder, context.getResources().getString(R.string.app_name)+" Sync","Time Sync");
        TimeSync();

        // isLoggedin is read again before each step, so a step that clears the session stops every
        // later step.
        if(isLoggedin()) {
            NotificationEdit(NotificationId, builder, context.getResources().getString(R.string.app_name) + " Sync", "Order Sync");
            OrderSync();
        }

        if(isLoggedin()) {
            NotificationEdit(NotificationId, builder, context.getResources().getString(R.string.app_name) + " Sync", "External App Sync");
            ExternalApplicationSync();
        }

        if(isLoggedin()) {
            NotificationEdit(NotificationId, builder, context.getResources().getString(R.string.app_name) + " Sync", "Offering Sync");
            OfferingSync();
        }

        if(isLoggedin()) {
            NotificationEdit(NotificationId, builder, context.getResources().getString(R.string.app_name) + " Sync", "Subject Sync");
            DocumentSubjectSync();
        }

        if(isLoggedin()) {
            NotificationEdit(NotificationId, builder, context.getResources().getString(R.string.app_name) + " Sync", "Homepage Sync");
            HomePageSync();
        }

        if(isLoggedin()) {
            NotificationEdit(NotificationId, builder, context.getResources().getString(R.string.app_name) + " Sync", "Document Sync");
            DocumentSync();
        }

        if(isLoggedin()) {
            NotificationEdit(NotificationId, builder, context.getResources().getString(R.string.app_name) + " Sync", "Chapter Sync");
            DocumentFileSync();
        }

        if(FullSync) {cf.setSharedPreferencesLong("LastFullSyncDevice",thistime); }
        cf.setSharedPreferencesLong("LastPartialSyncDevice",System.currentTimeMillis());
        NotificationCancel(NotificationId);
        return ResetSyncOnFailed;
    }

    /**
     * Channels are not created here. On Android 8+ the sync channel must already exist from an
     * earlier LoginSync.
     */
    public void LoginExtraSync(){
        int NotificationId = 2;
        NotificationCompat.Builder builder = NotificationCreate(2);

        if(isLoggedin()) {
            NotificationEdit(NotificationId, builder, context.getResources().getString(R.string.app_name) + " Sync", "Profile Sync");
            DownloadProfilePhoto();
            DownloadCollegeLogo();
        }

        if(isLoggedin()) {
            NotificationEdit(NotificationId, builder, context.getResources().getString(R.string.app_name) + " Sync", "Notification Sync");
            CheckNotification();
        }

        if(isLoggedin()) {
            NotificationEdit(NotificationId, builder, context.getResources().getString(R.string.app_name) + " Sync", "Pins/Highlight/Bookmark Sync");
            DocumentAddonSync();
        }

        if(isLoggedin()) {
            NotificationEdit(NotificationId, builder, context.getResources().getString(R.string.app_name) + " Sync", "Tag Sync");
            DocumentTagSync();
        }

        if(isLoggedin()) {
            NotificationEdit(NotificationId, builder, context.getResources().getString(R.string.app_name) + " Sync", "Quiz Attempt Sync");
            DocumentQuizSync();
        }

        // Runs even when logged out, and does not update the notification.
        DocumentTrackingSync();

        if(isLoggedin()) {
            NotificationEdit(NotificationId, builder, context.getResources().getString(R.string.app_name) + " Sync", "Files Sync");
            CloudFileSync();
        }
        NotificationCancel(NotificationId);
    }

    /**
     * The SyncLive flag stops a second call from running while one sync is in progress; that call
     * does nothing. The method returns true in every case, so callers cannot tell whether a sync
     * ran.
     */
    public boolean FullSync(Boolean isFullSync) {
        if (!cf.getFromSharedPreferencesBoolean("SyncLive", false)) {
            cf.setSharedPreferencesBoolean("SyncLive", true);
            APICount = 0;
            // Taken before any step, so the stored sync times mark the start of this run, not its
            // end.
            long SyncTime = System.currentTimeMillis();
            // A full sync zeroes every per-area mark, so each area asks the server for all of its
            // records.
            if (isFullSync) {
                cf.setSharedPreferencesLong("LastTimeSyncDevice", 0);
                cf.setSharedPreferencesLong("LastDocumentSubjectSyncDevice", 0);
                cf.setSharedPreferencesLong("LastOrderSyncDevice", 0);
                cf.setSharedPreferencesLong("LastDocumentSyncDevice", 0);
                cf.setSharedPreferencesLong("LastDocumentFileSyncDevice", 0);
                cf.setSharedPreferencesLong("LastDocumentAddonSyncDevice", 0);
                cf.setSharedPreferencesLong("LastDocumentTagSyncDevice", 0);
                cf.setSharedPreferencesLong("LastDocumentTrackingSyncDevice", 0);
                cf.setSharedPreferencesLong("LastDocumentTrackingAggSyncDevice", 0);
                cf.setSharedPreferencesLong("LastQuizAttemptSyncDevice", 0);
                cf.setSharedPreferencesLong("LastHomepageSyncDevice", 0);
            }

            NotificationCreateChannel();
            int NOTIFICATION_CODE = 2;
            NotificationCompat.Builder mBuilder = NotificationCreate(NOTIFICATION_CODE);
            InternetSync();
            getLoggedInStatus();

            // Time sync has to finish before the subject sync, because both modified_after and
            // conflict resolution subtract the stored server time difference.
            NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Database Migration");
            ProcessMigration();

            NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Time Sync");
            TimeSync();

            // Login is checked again before each step, so once isLoggedin() turns false during the
            // run, every later gated step is skipped.
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Profile Sync");
                DownloadProfilePhoto();
                DownloadCollegeLogo();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Order Sync");
                OrderSync();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Subject Sync");
                DocumentSubjectSync();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "External App Sync");
                ExternalApplicationSync();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Offering Sync");
                OfferingSync();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Notification Sync");
                CheckNotification();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Document Sync");
                DocumentSync();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Chapter Sync");
                DocumentFileSync();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Pins/Highlight/Bookmark Sync");
                DocumentAddonSync();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Tag Sync");
                DocumentTagSync();
            }
            // This step runs without a login check and does not change the notification text, so
            // the notification still shows the previous step.
            DocumentTrackingSync();

            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Files Sync");
                CloudFileSync();
            }
            // This response is stored as received, with no network check and no status check.
            if (isLoggedin()) {
                String url = getWebsiteUrl() + "/sync/cloud_messaging.php";
                HashMap<String, String> post = new HashMap<>();
                String response = cf.decrypt(cf.PostRequest(url, post, false));
                cf.setSharedPreferences("CloudMessagingJson", response);
            }

            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Quiz Attempt Sync");
                DocumentQuizSync();
            }

            NotificationCancel(NOTIFICATION_CODE);

            // The partial-sync time is always written; the full-sync time is written only for a
            // full sync.
            if (isFullSync) {
                cf.setSharedPreferencesLong("LastFullSyncDevice", SyncTime);
            }
            cf.setSharedPreferencesLong("LastPartialSyncDevice", SyncTime);
            cf.setSharedPreferencesBoolean("SyncLive", false);
        }
        return true;
    }

    /**
     * A status other than 1, or an unreadable response, clears the cached value, so stale data is
     * not kept. While offline nothing changes. OfferingSync follows the same rule.
     */
    public void ExternalApplicationSync() {
        if (cf.is_network_availble()) {
            String response;
            HashMap<String, String> post = new HashMap<>();
            String url = getWebsiteUrl() + "/sync/external_app.php";
            response = cf.decrypt(cf.GetRequest(url, post));
            // The post-increment logs the count before this request, so the first request logs 0.
            Log.d("APISyncCount", String.valueOf(APICount++));
            Log.d("ExternalAppTDAResp", response);
            try {
                JSONObject res = new JSONObject(response);
                if (res.getInt("status") == 1) {
                    cf.setSharedPreferences("ExternalApplication", response);
                } else {
                    //Error occurred
                    cf.setSharedPreferences("ExternalApplication", "");
                }
            } catch (Exception e) {
                //Error occurred
                cf.setSharedPreferences("ExternalApplication", "");
            }
        }

    }

    /**
     * A non-empty response is cached before it is parsed, and it is returned when it parses. If it
     * does not parse, an empty object is returned, but the cache keeps that text. An empty
     * response falls back to the cached copy. The method never returns null.
     */
    public JSONObject HomePageSync() {
        JSONObject HomeData = new JSONObject();
        HashMap<String, String> post = new HashMap<>();
        try {
            String url = getWebsiteUrl() + "/user/homepage.php";
            String profile_response = cf.PostRequest(url, post);
            Log.d("homepage_new", profile_response);
            if (!profile_response.equals("")) {
                cf.setSharedPreferences("homepage", profile_response);
                cf.setSharedPreferencesLong("LastHomepageSyncDevice", System.currentTimeMillis());
                try {
                    HomeData = new JSONObject(profile_response);
                } catch (Exception e) {
                    return new JSONObject();
                }
            }
            else {
                HomeData = new JSONObject(cf.getFromSharedPreferences("homepage"));
            }
        } catch (Exception e) {
            //Error occurred
            try {
                HomeData = new JSONObject();
            } catch (Exception e1) {
                return new JSONObject();
            }
        }
        return HomeData;
    }

    public void OfferingSync() {
        if (cf.is_network_availble()) {
            String response;
            HashMap<String, String> post = new HashMap<>();
            String url = getWebsiteUrl() + "/sync/offering.php";
            response = cf.decrypt(cf.GetRequest(url, post));
            Log.d("APISyncCount", String.valueOf(APICount++));
            Log.d("OfferingTDAResp", response);
            try {
                JSONObject res = new JSONObject(response);
                if (res.getInt("status") == 1) {
                    cf.setSharedPreferences("Offering", response);
                } else {
                    //Error occurred
                    cf.setSharedPreferences("Offering", "");
                }
            } catch (Exception e) {
                //Error occurred
                cf.setSharedPreferences("Offering", "");
            }
        }

    }

    /**
     * Any value that starts with "http" is used, which includes https; any other value fetches a
     * default image. profile.png is fetched again on every sync.
     */
    public void DownloadProfilePhoto() {
        String photo_url = cf.getFromSharedPreferences("profile_photo");
        Log.d("ProfileDownload", photo_url);
        if (photo_url.startsWith("http")) {
            cf.DownloadFile(photo_url, get_download_path() + "profile.png");
        } else {
            cf.DownloadFile("http://ultraimg.com/images/user_empty.png", get_download_path() + "profile.png");
        }
    }

    /**
     * The logo is fetched only when college.png is missing.
     */
    private void DownloadCollegeLogo() {
        File clg_file = new File(get_download_path() + "college.png");
        if (!clg_file.exists()) {
            cf.DownloadFile(getWebsiteUrl() + "/user/college_logo.php", get_download_path() + "college.png");
        }
    }

    /**
     * Stores device time minus server time. For example, a device at 1,000,060,000 and a server at
     * 1,000,000,000 store 60,000, meaning the device runs ahead. Every later subtraction of this
     * value turns a device time into a server time. A failed request resets it to 0, and while
     * offline the previous value is kept.
     */
    public void TimeSync() {
        if (cf.is_network_availble()) {
            try {
                HashMap<String, String> post = new HashMap<>();
                String url = getWebsiteUrl() + "/sync/time.php";
                String response = cf.decrypt(cf.PostRequest(url, post));
                Log.d("APISyncCount", String.valueOf(APICount++));
                Log.d("TimeTDAResp", response);
                JSONObject res = new JSONObject(response);
                cf.setSharedPreferencesLong("SERVER_TIME_DIFFERENCE", System.currentTimeMillis() - res.getLong("time"));
                cf.setSharedPreferencesLong("LastTimeSyncDevice", System.currentTimeMillis());
            } catch (Exception e) {
                cf.setSharedPreferencesLong("SERVER_TIME_DIFFERENCE", 0);
            }
        }
    }

    public long getServerTimeDifference() {
        return cf.getFromSharedPreferencesLong("SERVER_TIME_DIFFERENCE", 0);
    }

    /**
     * An is_archive value of 2 means any archive state; any other value must match is_archived
     * exactly. The result is never empty: with no rows it holds the "All Subjects" subject from
     * getSubject.
     */
    public List<DocumentSubject> ListSubjects(int is_archive) {
        List<DocumentSubject> dl = new ArrayList<>();
        if (is_archive == 2)
            dl = DocumentSubject.find(DocumentSubject.class, "user_id = ? and is_deleted = ?", new String[]{String.valueOf(getUserId()), String.valueOf(0)}, null, "subject_order ASC", "9999999");
        else
            dl = DocumentSubject.find(DocumentSubject.class, "user_id = ? and is_deleted = ? and is_archived = ?", new String[]{String.valueOf(getUserId()), String.valueOf(0), String.valueOf(is_archive)}, null, "subject_order ASC", "9999999");
        if (dl.size() <= 0) {
            dl.add(getSubject("All Subjects"));
        }
        return dl;
    }

    public ArrayList<String> ListSubjectArray(int is_archive) {
        List<DocumentSubject> dl = ListSubjects(is_archive);
        ArrayList<String> subject_list = new ArrayList<>();
        for (int i = 0; i < dl.size(); i++) {
            subject_list.add(dl.get(i).getSubjectName());
        }
        return subject_list;
    }

    /**
     * Any failure, including no match, falls back to the user's "All Subjects" row. If that row
     * does not exist either, the method returns a new subject with order 1 that is not saved here.
     */
    public DocumentSubject getSubject(String subject_name) {
        String[] params = new String[]{String.valueOf(getUserId()), subject_name, String.valueOf(0)};
        try {
            return DocumentSubject.find(DocumentSubject.class, "user_id = ? and subject_name = ? and is_deleted = ?", params).get(0);
        } catch (Exception e) {
            List<DocumentSubject> dl = DocumentSubject.find(DocumentSubject.class, "user_id = ? and subject_name = ? and is_deleted = ?", String.valueOf(getUserId()), "All Subjects", String.valueOf(0));
            if (dl.size() > 0)
                return dl.get(0);
            else
                return new DocumentSubject(getUserId(), 1, "All Subjects");
        }
    }

    /**
     * The name is trimmed before the checks, so " Math " counts as a duplicate of "Math"; the
     * comparison is case-sensitive. The new order is the list size plus one. Because ListSubjects
     * is never empty, the first subject a user adds gets order 2.
     */
    public DocumentSubject addSubject(String subject_name) {
        subject_name = subject_name.trim();
        List<DocumentSubject> subject_list = ListSubjects(2);
        boolean exist_flag = false;
        for (int i = 0; i < subject_list.size(); i++) {
            if (subject_list.get(i).getSubjectName().equals(subject_name)) {
                exist_flag = true;
                break;
            }
        }
        if (subject_name == null || subject_name.equals("")) {
            cf.alertDialog("Warning", "Subject name cannot be empty");
            return null;
        } else if (exist_flag) {
            cf.alertDialog("Warning", subject_name + " already exists");
            return null;
        } else if (!exist_flag) {
            DocumentSubject ds = new DocumentSubject(getUserId(), subject_list.size() + 1, subject_name);
            ds.save();
            UpdateDocumentSubject(ds);
            return ds;
        }
        return null;
    }

    public void deleteSubject(DocumentSubject document_subject) {
        if (document_subject.isModifyAccess()) {
            document_subject.Delete();
            UpdateDocumentSubject(document_subject);
        } else {
            cf.alertDialog("Warning", document_subject.getSubjectName() + " cannot be deleted");
        }
    }

    public void renameSubject(DocumentSubject document_subject, String subject_name) {
        if (document_subject.isModifyAccess()) {
            document_subject.setSubjectName(subject_name);
            UpdateDocumentSubject(document_subject);
        } else {
            cf.alertDialog("Warning", document_subject.getSubjectName() + " cannot be modified");
        }
    }

    /**
     * Orders start at 1 and follow list position, the same numbering that addSubject uses.
     */
    public void reorderSubject(List<DocumentSubject> sorted_subject_list) {
        for (int i = 0; i < sorted_subject_list.size(); i++) {
            DocumentSubject ds = sorted_subject_list.get(i);
            ds.setSubjectOrder(i + 1);
        }
    }

    /**
     * The selection is stored by name, so after a rename or delete, getSubject falls back to "All
     * Subjects".
     */
    public DocumentSubject getSelectedSubject() {
        String selected_subject = cf.getFromSharedPreferences("SelectedSubject");
        if (selected_subject.equals("")) {
            return getSubject("All Subjects");
        } else {
            return getSubject(selected_subject);
        }
    }

    public void setSelectedSubject(DocumentSubject selected_subject) {
        cf.setSharedPreferences("SelectedSubject", selected_subject.getSubjectName());
    }

    /**
     * Returns null when nothing matches. Deleted rows are not filtered out, so server updates to a
     * deleted subject find the existing row instead of adding a new one.
     */
    public DocumentSubject getDocumentSubjectBySubjectId(long subject_id) {
        try {
            return DocumentSubject.find(DocumentSubject.class, "user_id = ? and subject_id = ?", String.valueOf(getUserId()), String.valueOf(subject_id)).get(0);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pulls server changes first and only then pushes subjects that still have subject_id 0, so
     * records just added from the server are not sent back. The new mark is taken before the
     * request and saved only when every step succeeds, so a failed run retries from the old mark.
     */
    public void DocumentSubjectSync() {
        if (cf.is_network_availble()) {
            try {
                long last_sync_time = cf.getFromSharedPreferencesLong("LastDocumentSubjectSyncDevice", 0);
                long current_sync_time = System.currentTimeMillis();
                String subject_list = getDeviceUpdatedDocumentSubjects();
                HashMap<String, String> post = new HashMap<>();

                post.put("method", "retrieve");
                // Moves the device mark onto the server clock. For example, a mark of
                // 1,000,100,000 with a difference of 60,000 sends 1,000,040,000. After a full sync
                // resets the mark to 0, this sends minus the difference, which asks for every
                // record.
                post.put("modified_after", String.valueOf(last_sync_time - getServerTimeDifference()));
                post.put("subject_id_list", subject_list);
                Log.d("DocumentSubjectTDSReq", post.toString());
                String url = getWebsiteUrl() + "/sync/document_subject.php";
                String response = cf.decrypt(cf.PostRequest(url, post));
                Log.d("DocumentSubjectTDSResp", response);
                Log.d("APISyncCount", String.valueOf(APICount++));

                JSONArray response_array = new JSONArray(response);
                for (int i = 0; i < response_array.length(); i++) {
                    JSONObject JSS = (JSONObject) response_array.get(i);
                    DocumentSubject DeviceDocumentSubject = getDocumentSubjectBySubjectId(JSS.getLong("subject_id"));
                    ProcessDocumentSubject(JSS, DeviceDocumentSubject);
                }
                List<DocumentSubject> document_subject_list = ListSubjects(2);
                for (int i = 0; i < document_subject_list.size(); i++) {
                    if (document_subject_list.get(i).getSubjectId() == 0)
                        AddDocumentSubjectToServer(document_subject_list.get(i));
                }
                cf.setSharedPreferencesLong("LastDocumentSubjectSyncDevice", current_sync_time);
            } catch (Exception e) {
                Log.e("DocumentSubjectSync", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Resolves one server record against the device copy using three revision numbers: the
     * device's local revision, the last server revision the device saw, and the revision the
     * server now reports. The device changed the record if local exceeds last-seen remote; the
     * server changed it if its revision exceeds last-seen remote. When both changed, the later
     * modification wins, with the device time moved onto the server clock first; a tie goes to the
     * server. Any exception is swallowed so one bad record does not stop the loop in
     * DocumentSubjectSync.
     */
    private void ProcessDocumentSubject(JSONObject JSS, DocumentSubject DeviceDocumentSubject) {
        try {
            if (DeviceDocumentSubject == null) {
                AddDocumentSubjectToDevice(JSS);
            } else {
                long ServerTime = cf.DateStringToMillis(JSS.getString("last_updated_at"));
                long DeviceLocalRevision = DeviceDocumentSubject.getRevisionNumberDataLocal();
                long DeviceServerRevision = DeviceDocumentSubject.getRevisionNumberDataRemote();
                boolean DeviceRevisionUpdate = DeviceLocalRevision > DeviceServerRevision;
                boolean ServerRevisionUpdate = JSS.getLong("revision_number_data") > DeviceDocumentSubject.getRevisionNumberDataRemote();
                if (!ServerRevisionUpdate && DeviceRevisionUpdate) {
                    UpdateDocumentSubjectInServer(DeviceDocumentSubject);
                } else if (ServerRevisionUpdate && !DeviceRevisionUpdate) {
                    UpdateDocumentSubjectInDevice(JSS, DeviceDocumentSubject);
                } else if (ServerRevisionUpdate && DeviceRevisionUpdate) {
                    //CONFLICT
                    if (DeviceDocumentSubject.getModifiedTimeDevice() - getServerTimeDifference() > ServerTime) {
                        UpdateDocumentSubjectInServer(DeviceDocumentSubject);
                    } else {
                        UpdateDocumentSubjectInDevice(JSS, DeviceDocumentSubject);
                    }
                } else if (!ServerRevisionUpdate && !DeviceRevisionUpdate) {
                    //NO CHANGES BOTH DEVICE
                } else {
                    Log.d("DocumentSubjectSync", "MissedCase: ST" + ServerTime + " DT:" + DeviceDocumentSubject.getModifiedTimeDevice() + " RR:" + JSS.getLong("revision_number_data") + " DRR:" + DeviceDocumentSubject.getRevisionNumberDataRemote() + " DRL:" + DeviceDocumentSubject.getRevisionNumberDataLocal());
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Lists subjects the device changed that the server already knows. The leading "-1" keeps the
     * list from ever being empty; for example, ids 4 and 9 give "-1,4,9".
     */
    public String getDeviceUpdatedDocumentSubjects() {
        List<DocumentSubject> TabletDocumentSubjects = DocumentSubject.find(DocumentSubject.class, "user_id = ? and revision_number_data_local != revision_number_data_remote and subject_id!=0", String.valueOf(getUserId()));
        String list = "-1";
        for (int i = 0; i < TabletDocumentSubjects.size(); i++) {
            list += "," + TabletDocumentSubjects.get(i).getSubjectId();
        }
        return list;
    }

    /**
     * Subjects the server reports as deleted are not created on the device. Local and remote
     * revisions both start at the server revision, so the new record counts as unchanged.
     */
    public void AddDocumentSubjectToDevice(JSONObject JSS) {
        try {
            if (JSS.getInt("is_deleted") == 0) {
                Log.d("DocumentSubjectTDAI", JSS.toString());
                DocumentSubject ds = new DocumentSubject(JSS.getLong("subject_id"), JSS.getLong("user_id"), JSS.getInt("subject_order"), JSS.getString("subject_name"), JSS.getLong("revision_number_data"), JSS.getLong("revision_number_data"), JSS.getInt("modify_access") != 0, JSS.getInt("is_deleted") != 0, JSS.getInt("is_archived") != 0, cf.DateStringToMillis(JSS.getString("last_updated_at")), cf.DateStringToMillis(JSS.getString("created_at")));
                ds.save();
                Log.d("DocumentSubjectTDAO", ds.toJSON().toString());
            }
        } catch (Exception e) {
            cf.LogOutput("DocumentSubjectTDAE", e);
            e.printStackTrace();
        }
    }

    /**
     * Reloads the row by id and posts only while subject_id is still 0, so repeated calls for the
     * same row add nothing more. Times are sent on the server clock.
     */
    public void AddDocumentSubjectToServer(DocumentSubject DS) {
        DocumentSubject ds = DocumentSubject.findById(DocumentSubject.class, DS.getId());
        if (cf.is_network_availble()) {
            if (ds.getSubjectId() == 0) {
                Log.d("DocumentSubjectTSAI", ds.toJSON().toString());
                HashMap<String, String> post = new HashMap<>();
                post.put("method", "add");
                post.put("subject_name", ds.getSubjectName());
                post.put("subject_order", ds.getSubjectOrder() + "");
                post.put("is_deleted", (ds.isDeleted() ? 1 : 0) + "");
                post.put("is_archived", (ds.isArchived() ? 1 : 0) + "");
                post.put("revision_number_data", ds.getRevisionNumberDataLocal() + "");
                post.put("created_at", (ds.getCreatedTimeDevice() - getServerTimeDifference()) + "");
                post.put("last_updated_at", (ds.getModifiedTimeDevice() - getServerTimeDifference()) + "");
                try {
                    Log.d("DocumentSubjectTDAReq", post.toString());
                    String url = getWebsiteUrl() + "/sync/document_subject.php";
                    String response = cf.decrypt(cf.PostRequest(url, post));
                    Log.d("DocumentSubjectTDAResp", response);
                    Log.d("APISyncCount", String.valueOf(APICount++));
                    JSONObject JSS = new JSONObject(response);
                    ds.setSubjectId(JSS.getLong("subject_id"));
                    Log.d("DocumentSubjectTSAO", JSS.toString());
                } catch (Exception e) {
                    cf.LogOutput("DocumentSubjectTSAE", e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * After a successful edit, both revisions take the revision the server returns, so the record
     * counts as in sync.
     */
    public void UpdateDocumentSubjectInServer(DocumentSubject DS) {
        DocumentSubject ds = DocumentSubject.findById(DocumentSubject.class, DS.getId());
        Log.d("DocumentSubjectTSUI", ds.toJSON().toString());
        HashMap<String, String> post = new HashMap<>();
        post.put("method", "edit");
        post.put("subject_id", ds.getSubjectId() + "");
        post.put("subject_name", ds.getSubjectName());
        post.put("subject_order", ds.getSubjectOrder() + "");
        post.put("revision_number_data", ds.getRevisionNumberDataLocal() + "");
        post.put("is_deleted", (ds.isDeleted() ? 1 : 0) + "");
        post.put("is_archived", (ds.isArchived() ? 1 : 0) + "");
        post.put("last_updated_at", (ds.getModifiedTimeDevice() - getServerTimeDifference()) + "");
        try {
            Log.d("DocumentSubjectTDUReq", post.toString());
            String url = getWebsiteUrl() + "/sync/document_subject.php";
            String response = cf.decrypt(cf.PostRequest(url, post));
            Log.d("DocumentSubjectTDUReq", response);
            Log.d("APISyncCount", String.valueOf(APICount++));
            JSONObject JSS = new JSONObject(response);
            ds.setRevisionNumberDataRemote(JSS.getLong("revision_number_data"));
            ds.setRevisionNumberDataLocal(JSS.getLong("revision_number_data"));
            Log.d("DocumentSubjectTSUO", JSS.toString());
        } catch (Exception e) {
            cf.LogOutput("DocumentSubjectTSUE", e);
            e.printStackTrace();
        }
    }

    /**
     * Copies every server field onto the device record. The local revision is set last and made
     * equal to the remote one, which clears the device-changed state. If a field fails to parse,
     * the local revision keeps its old value.
     */
    public void UpdateDocumentSubjectInDevice(JSONObject JSS, DocumentSubject ds) {
        Log.d("DocumentSubjectTDUI", JSS.toString());
        try {
            ds.setSubjectId(JSS.getLong("subject_id"));
            ds.setUserId(JSS.getLong("user_id"));
            ds.setSubjectOrder(JSS.getInt("subject_order"));
            ds.setSubjectName(JSS.getString("subject_name"));
            ds.setRevisionNumberDataRemote(JSS.getLong("revision_number_data"));
            ds.setModifyAccess(JSS.getInt("modify_access") != 0);
            ds.setIsDeleted(JSS.getInt("is_deleted") != 0);
            ds.setArchived(JSS.getInt("is_archived") != 0);
            ds.setCreatedTimeDevice(cf.DateStringToMillis(JSS.getString("created_at")));
            ds.setModifiedTimeDevice(cf.DateStringToMillis(JSS.getString("last_updated_at")));
            ds.setRevisionNumberDataLocal(JSS.getLong("revision_number_data"));
            Log.d("DocumentSubjectTDUO", JSS.toString());
        } catch (Exception e) {
            cf.LogOutput("DocumentSubjectTDUE", e);
            e.printStackTrace();
        }
    }

	public void UpdateDocumentSubject(final DocumentSubject documentSubjectDevicef) {
		// The row is re-read by local id, so the revision numbers compared below are the stored
		// ones, not those of the caller's copy.
		final DocumentSubject documentSubjectDevice = DocumentSubject.findById(DocumentSubject.class, documentSubjectDevicef.getId());
		if (cf.is_network_availble()) {
			// Network calls are not made on the UI thread. The same method runs again on a new
			// thread, which re-reads the row.
			if (!cf.isUIThread()) {
				// A subject id of 0 means the server has not seen the subject yet. A positive id
				// is only pushed when the local revision is ahead.
				if (documentSubjectDevice.getSubjectId() == 0) {
					AddDocumentSubjectToServer(documentSubjectDevice);
				} else if (documentSubjectDevice.getSubjectId() > 0
						&& documentSubjectDevice.getRevisionNumberDataLocal() > documentSubjectDevice.getRevisionNumberDataRemote()) {
					UpdateDocumentSubjectInServer(documentSubjectDevice);
				}

			} else {
				new Thread(new Runnable() {
					public void run() {
						UpdateDocumentSubject(documentSubjectDevice);
					}
				}).start();
			}

		}

	}


	public void OrderSync() {
		if (cf.is_network_availble()) {
			try {
				// This is taken before the request so that rows changed on the server while the
				// request runs fall after the stored mark and come back on the next sync.
				long updatedAt = System.currentTimeMillis();
				long LastSync = cf.getFromSharedPreferencesLong("LastOrderSyncDevice", 0L);

				HashMap parameters = new HashMap();

				parameters.put("method", "retrieve");

				// The device timestamp is shifted by getServerTimeDifference() before it goes to
				// the server, the same shift used in the other server-time comparisons. For
				// example, LastSync 1,000,000 with a difference of 5,000 sends 995,000.
				parameters.put("modified_after", String.valueOf(LastSync-getServerTimeDifference()));

				Log.d("OrderTDSReq", parameters.toString());

				String response = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/order.php", parameters, false));
				// The response carries purchase keys and auth codes, so only its size is logged
				Log.d("OrderTDSResp", "length: " + (response == null ? 0 : response.length()));
				// This logs the count before the increment.
				Log.d("APISyncCount", String.valueOf(APICount++));

				JSONArray jsonArray = new JSONArray(response);

				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject json_obj = (JSONObject) jsonArray.get(i);

					OrderItem OrderItem = getOrderItemById(json_obj.getLong("order_item_id"));

					if (OrderItem == null) {
						OrderItem = new OrderItem(json_obj.getLong("order_item_id"), //orderItemId
								json_obj.getLong("order_id"), //orderId
								json_obj.getLong("user_id"), //userId
								json_obj.getInt("product_type"), //productType
								json_obj.getLong("product_id"), // productId
								json_obj.getInt("duration"), // duration
								json_obj.getInt("qty"), // qty
								json_obj.getInt("purchase_encryption_type"), // encType
								json_obj.getString("purchase_encryption_key"), //encKey
								cf.encrypt(json_obj.getString("purchase_encryption_key")), //encKeyV2
								json_obj.getString("purchase_auth_code"), //authCode
								cf.DateStringToMillis(json_obj.getString("purchase_start_at")) - 15 * 60 * 1000, //startAt
								cf.DateStringToMillis(json_obj.getString("purchase_end_at")), //endAt
								json_obj.getInt("order_state"), //state
								cf.DateStringToMillis(json_obj.getString("order_created_at")), // createdAt
								cf.DateStringToMillis(json_obj.getString("order_payment_at")), // paymentAt
								cf.DateStringToMillis(json_obj.getString("order_modified_at"))); // modifiedAt
						OrderItem.save();
					} else {
						OrderItem.setOrderState(json_obj.getInt("order_state")); //state
						OrderItem.setProductType(json_obj.getInt("product_type")); //productType
						OrderItem.setProductId(json_obj.getInt("product_id")); // productId
						OrderItem.setDuration(json_obj.getInt("duration")); // duration
						OrderItem.setQty(json_obj.getInt("qty")); // qty
						OrderItem.setPurchaseEncryptionType(json_obj.getInt("purchase_encryption_type")); // encType
						OrderItem.setPurchaseEncryptionKey(json_obj.getString("purchase_encryption_key")); //encKey
						OrderItem.setPurchaseEncryptionKeyV2(cf.encrypt(json_obj.getString("purchase_encryption_key"))); //encKeyV2
						OrderItem.setPurchaseAuthCode(json_obj.getString("purchase_auth_code")); //authCode
						OrderItem.setPurchaseStartAt(cf.DateStringToMillis(json_obj.getString("purchase_start_at")) - 15 * 60 * 1000); //startAt
						OrderItem.setPurchaseEndAt(cf.DateStringToMillis(json_obj.getString("purchase_end_at"))); //endAt

						OrderItem.setOrderCreatedAt(cf.DateStringToMillis(json_obj.getString("order_created_at"))); // createdAt
						OrderItem.setOrderPaymentAt(cf.DateStringToMillis(json_obj.getString("order_payment_at"))); // paymentAt
						OrderItem.setOrderModifiedAt(cf.DateStringToMillis(json_obj.getString("order_modified_at"))); // modifiedAt
						OrderItem.save();
					}

				}

				// The mark is only stored after every row is saved. Any exception skips it, so the
				// next run asks again from the old point.
				cf.setSharedPreferencesLong("LastOrderSyncDevice", updatedAt);

			} catch (Exception e) {
				cf.LogOutput("OrderItemTDAE", e);
			}
		}
	}


	private OrderItem getOrderItemById(long orderItemId) {
		try {
			// The lookup is scoped to the current user. No match makes get(0) throw, and any
			// exception returns null, which makes OrderSync insert a new row.
			return OrderItem.find(OrderItem.class, "user_id = ? and order_item_id = ?", String.valueOf(getUserId()), String.valueOf(orderItemId)).get(
					0);
		} catch (Exception e) {
			return null;
		}
	}


	public OrderItem getOrderItemByStoreId(int productType,long productId) {
		try {
			// This returns the newest order item (by order_modified_at) for this product with
			// order_state 3 whose purchase window contains the current time in server time. It
			// returns null when there is none.
			return OrderItem
					.find(OrderItem.class, "user_id = ? and product_type = ? and  product_id = ? and order_state = ? and purchase_start_at<? and purchase_end_at>?",
							new String[]{String.valueOf(getUserId()), String.valueOf(productType), String.valueOf(productId), "3",
									String.valueOf(System.currentTimeMillis() - getServerTimeDifference()), String.valueOf(System.currentTimeMillis() -
									getServerTimeDifference())}, null, "order_modified_at DESC", "1").get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	public void DocumentAssociatedDataSync(Document documentDevice, int sync_type) {
		Document documentDevicef = getDocumentByLocalId(documentDevice.getId());
		if ((documentDevicef != null) && (documentDevicef.getDocumentId() > 0) && (cf.is_network_availble())) {
			// sync_type 1 pulls and then pushes, 2 only pulls and 3 only pushes. Each phase has
			// its own try, so a failed pull does not stop the push.
			if (sync_type == 1 || sync_type == 2) {
				HashMap parameters = new HashMap();


				parameters.put("document_id", "" + documentDevicef.getDocumentId());
				try {
					Log.d("DocuAssDataSync", parameters.toString());
					String response = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_full.php", parameters));
					Log.d("DocuAssDataSync", new JSONObject(response).toString());
					JSONObject json_document = new JSONObject(response).getJSONObject("document");
					JSONArray jsonArray_DocumentFile = new JSONObject(response).getJSONArray("document_file");
					JSONArray jsonArray_DocumentAddon = new JSONObject(response).getJSONArray("document_addon");
					JSONArray jsonArray_DocumentTag = new JSONObject(response).getJSONArray("document_tag");

					ProcessDocument(json_document, documentDevicef);

					for (int i = 0; i < jsonArray_DocumentFile.length(); i++) {
						JSONObject json_obj = (JSONObject) jsonArray_DocumentFile.get(i);

						DocumentFile documentFileDevice = getDocumentFileByDocumentFileId(json_obj.getLong("document_file_id"));

						ProcessDocumentFile(json_obj, documentFileDevice);

					}
					for (int i = 0; i < jsonArray_DocumentAddon.length(); i++) {
						JSONObject json_obj = (JSONObject) jsonArray_DocumentAddon.get(i);

						DocumentAddon documentAddonDevice = getDocumentAddonByDocumentAddonId(json_obj.getLong("document_addon_id"));

						ProcessDocumentAddon(json_obj, documentAddonDevice);

					}

					for (int i = 0; i < jsonArray_DocumentTag.length(); i++) {
						JSONObject json_obj = (JSONObject) jsonArray_DocumentTag.get(i);

						DocumentTag documentTagDevice = getDocumentTagByDocumentTagId(json_obj.getLong("document_tag_id"));

						ProcessDocumentTag(json_obj, documentTagDevice);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (sync_type == 1 || sync_type == 3) {
				try {

					List<DocumentFile> documentFiles_Device = ListDocumentFilesByDocument(documentDevicef);
					for (int i = 0; i < documentFiles_Device.size(); i++) {

						// Only files not yet on the server (id 0) are pushed. All records are sent
						// before any cloud file sync starts.
						if (documentFiles_Device.get(i).getDocumentFileId() == 0) {
							UpdateDocumentFile(documentFiles_Device.get(i));
						}
					}
					for (int i = 0; i < documentFiles_Device.size(); i++) {

						if (documentFiles_Device.get(i).getDocumentFileId() == 0) {
							CloudFileDocumentFileSync(documentFiles_Device.get(i));
						}
					}

					List<DocumentAddon> documentAddons_Device = ListDocumentAddonsByDocument(documentDevicef);
					for (int i = 0; i < documentAddons_Device.size(); i++) {

						if (documentAddons_Device.get(i).getDocumentAddonId() == 0) {
							UpdateDocumentAddon(documentAddons_Device.get(i));
						}
					}
					List<DocumentTag> documentTags_Device = ListDocumentTagsByDocument(documentDevicef);
					for (int i = 0; i < documentTags_Device.size(); i++) {

						if (documentTags_Device.get(i).getDocumentTagId() == 0) {
							UpdateDocumentTag(documentTags_Device.get(i));
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}


		} else {
			Log.d("Error", "Document is not synced or network not available");
		}
	}


	/**
	 * This pulls only the document and its files. Unlike DocumentAssociatedDataSync, it does not
	 * check the network or touch addons and tags.
	 */
	public void DocumentAssociatedDataSyncIntermediate(Document documentDevicef) {
		if (documentDevicef.getDocumentId() > 0) {
			HashMap parameters = new HashMap();


			parameters.put("document_id", "" + documentDevicef.getDocumentId());
			try {
				Log.d("DocuAssDataSync", parameters.toString());
				String response = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_full.php", parameters));
				Log.d("DocuAssDataSync", new JSONObject(response).toString());
				JSONObject json_document = new JSONObject(response).getJSONObject("document");
				JSONArray jsonArray_DocumentFile = new JSONObject(response).getJSONArray("document_file");

				ProcessDocument(json_document, documentDevicef);

				for (int i = 0; i < jsonArray_DocumentFile.length(); i++) {
					JSONObject json_obj = (JSONObject) jsonArray_DocumentFile.get(i);

					DocumentFile documentFileDevice = getDocumentFileByDocumentFileId(json_obj.getLong("document_file_id"));

					ProcessDocumentFile(json_obj, documentFileDevice);

				}


			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			Log.d("Error", "Document is not synced");
		}
	}


	public Document getDocumentByLocalId(long id) {
		try {

			return Document.find(Document.class, "user_id = ? and id = ?", String.valueOf(getUserId()), String.valueOf(id)).get(0);

		} catch (Exception e) {
			return null;
		}
	}


	public Document getDocumentByDocumentId(long id) {
		try {

			return Document.find(Document.class, "user_id = ? and document_id = ?", String.valueOf(getUserId()), String.valueOf(id)).get(0);

		} catch (Exception e) {
			return null;
		}
	}


	public List<Document> ListDocuments() {
		// Documents with an empty location_local are left out. DeleteUnlinkedDocuments deletes
		// exactly that set.
		List<Document> Documents = Document.find(
				Document.class, "user_id = ? and is_deleted = ? and location_local != ? ",
				new String[]{String.valueOf(getUserId()), String.valueOf(0), ""},
				null,
				"viewed_time_device DESC,modified_time_device DESC,created_time_device DESC",
				null);
		return Documents;
	}

	public List<Document> ListDocumentsFull() {
		List<Document> Documents = Document.find(
				Document.class, "user_id = ? and is_deleted = ? ",
				new String[]{String.valueOf(getUserId()), String.valueOf(0)},
				null,
				"viewed_time_device DESC,modified_time_device DESC,created_time_device DESC",
				null);
		return Documents;
	}

	public List<Document> ListDocumentsBySubjectAndDocumentType(DocumentSubject s, int t) {

		List<Document> Documents;
		// A type of 0 means no type filter. The subject names "All Subjects" and "All" mean no
		// subject filter, and any other subject is matched by its local id.
		if (t == 0) {
			if (s.getSubjectName().equals("All Subjects") || s.getSubjectName().equals("All")) {
				Documents = Document.find(Document.class, "user_id = ? and is_deleted = ? ",
						new String[]{String.valueOf(getUserId()), String.valueOf(0)}, null,
						"viewed_time_device DESC,modified_time_device DESC,created_time_device DESC", null);
			} else {
				Documents = Document.find(Document.class, "user_id = ? and subject = ? and is_deleted = ?",
						new String[]{String.valueOf(getUserId()), String.valueOf(s.getId()), String.valueOf(0)}, null,
						"viewed_time_device DESC,modified_time_device DESC,created_time_device DESC", null);
			}
		} else {
			if (s.getSubjectName().equals("All Subjects") || s.getSubjectName().equals("All")) {
				Documents = Document.find(Document.class, "user_id = ? and document_type = ? and is_deleted = ?",
						new String[]{String.valueOf(getUserId()), String.valueOf(t), String.valueOf(0)}, null,
						"viewed_time_device DESC,modified_time_device DESC,created_time_device DESC", null);
			} else {
				Documents = Document.find(Document.class, "user_id = ? and subject = ? and document_type =? and is_deleted = ? ",
						new String[]{"" + getUserId(), "" + s.getId(), "" + t, String.valueOf(0)}, null,
						"viewed_time_device DESC,modified_time_device DESC,created_time_device DESC", null);
			}
		}
		return Documents;
	}

	public void DeleteUnlinkedDocuments() {
		List<Document> deleted_documents = Document.find(Document.class, "user_id = ? and is_deleted = ? and location_local = ? ",
				new String[]{String.valueOf(getUserId()), String.valueOf(0), ""}, null,
				"viewed_time_device DESC,modified_time_device DESC,created_time_device DESC", null);
		for (int k = 0; k < deleted_documents.size(); k++) {
			deleted_documents.get(k).Delete();
		}

	}


	public Document getDocumentbyLocation(String location, String location_remote) {

		Document documentf = null;

		// The local path is tried first. The remote location is only used when there was no local
		// match, and null is returned when neither matches.
		if ((location != null) && (!location.equals(""))) {

			String[] locationArguments = {String.valueOf(getUserId()), String.valueOf(0), location};

			try {
				documentf = Document.find(Document.class, "user_id = ? and is_deleted = ? and location_local = ?",
						locationArguments).get(0);
			} catch (Exception ev) {
			}
		}

		if ((location_remote != null) && (!location_remote.equals("")) && (documentf == null)) {

			String[] locationArguments = {String.valueOf(getUserId()), String.valueOf(0), location_remote};

			try {
				documentf = Document.find(Document.class, "user_id = ? and is_deleted = ? and location_remote = ?",
						locationArguments).get(0);
			} catch (Exception ev) {
			}
		}
		return documentf;
	}



	public List<Document> SearchDocuments(String query) {
		List<Document> table = ListDocumentsFull();
		List<Document> result = new ArrayList<Document>();
		List<Long> document_id = new ArrayList<Long>();

		for (Document doc : table
				) {
			// Title and local path are lowercased but the query is not, so a query with capitals
			// never matches here.
			if (ifnull(doc.getTitle()).toLowerCase().contains(query) || ifnull(doc.getLocationLocal()).toLowerCase().contains(query)) {
				result.add(doc);
				document_id.add(doc.getId());
			}
		}

		List<Document> result_tags = getDocumentsByTag(query);

		for (Document doc : result_tags
				) {
			// Tag matches are appended after the title and path matches, and duplicates are
			// dropped by local id.
			if (!document_id.contains(doc.getId())) {
				document_id.add(doc.getId());
				result.add(doc);
			}
		}
		return result;
	}



	public void deleteDocument(final Document d) {
		d.Delete();
		// File errors are swallowed so that the database cleanup below still runs.
		try {
			File file = new File(d.getLocationLocal());
			if (!file.isDirectory()) {
				file.delete();
			} else { cf.deleteDir(file);
			}
			new File(d.getLocationImageLocal()).delete();
		} catch (Exception e) {
		}

		// The related rows are collected here so that the background thread pushes the same rows
		// that were deleted locally.
		final List<DocumentTag> tags = getTags(d);

		for (int i = 0; i < tags.size(); i++) {
			tags.get(i).Delete();
		}

		final List<DocumentAddon> addons = ListDocumentAddonsByDocument(d);

		for (int i = 0; i < addons.size(); i++) {
			addons.get(i).Delete();
		}

		final List<DocumentAddon> addons_dest = ListDocumentAddonsByDestinationDocument(d);

		for (int i = 0; i < addons_dest.size(); i++) {
			addons_dest.get(i).Delete();
		}

		final List<DocumentFile> documentfile = getDocumentFileByLocation(d.getLocationLocal());
		for (int i = 0; i < documentfile.size(); i++) {
			documentfile.get(i).Delete();
		}

		// The server updates run off the calling thread because they use the network.
		new Thread(new Runnable() {
			public void run() {

				UpdateDocument(d);

				List<DocumentFile> documentfile2 = ListDocumentFilesByDocument(d);
				for (int i = 0; i < documentfile2.size(); i++) {
					deleteDocumentFile(documentfile2.get(i));
				}

				for (int i = 0; i < documentfile.size(); i++) {
					UpdateDocumentFile(documentfile.get(i));
				}
				for (int i = 0; i < documentfile.size(); i++) {
					CloudFileDocumentFileSync(documentfile.get(i));
				}
				for (int i = 0; i < tags.size(); i++) {
					UpdateDocumentTag(tags.get(i));
				}

				for (int i = 0; i < addons.size(); i++) {
					UpdateDocumentAddon(addons.get(i));
				}

				for (int i = 0; i < addons_dest.size(); i++) {
					UpdateDocumentAddon(addons_dest.get(i));
				}
			}
		}).start();

	}


	public Document addDocumentQuite(String title, String remote, int type, DocumentSubject subject, String thumbnail, String description) {
		// The document is only saved on the device; it is not sent to the server here.
		final Document latest = new Document(getUserId().longValue(), title, remote, type, subject, thumbnail, description);
		latest.save();
		return latest;
	}



	public void UpdateDocument(final Document documentDevicef) {
		final Document documentDevice = Document.findById(Document.class, documentDevicef.getId());
		if (cf.is_network_availble()) {
			if (!cf.isUIThread()) {
				if (documentDevice.getDocumentId() == 0) {
					AddDocumentToServer(documentDevice);
				} else if (documentDevice.getRevisionNumberDataLocal() > documentDevice.getRevisionNumberDataRemote() && documentDevice.getDocumentId() > 0) {
					UpdateDocumentInServer(documentDevice);
				}
				// The row is re-read after the add or update, so a document id stored by that step
				// is seen. Cloud sync only runs once the document has a server id.
				Document documentDevice1 = Document.findById(Document.class, documentDevice.getId());
				if (documentDevice1.getDocumentId() > 0) {
					CloudFileDocumentSync(documentDevice1);
				}
			} else {
				new Thread(new Runnable() {
					public void run() {
						UpdateDocument(documentDevice);
					}
				}).start();
			}

		}

	}

	/**
	 * Unlike UpdateDocument, this uses the caller's object without re-reading it and never starts
	 * cloud sync.
	 */
	public void UpdateDocumentNonCloud(final Document documentDevice) {
		if (cf.is_network_availble()) {
			if (!cf.isUIThread()) {
				if (documentDevice.getDocumentId() == 0) {
					AddDocumentToServer(documentDevice);
				} else if (documentDevice.getRevisionNumberDataLocal() > documentDevice.getRevisionNumberDataRemote() && documentDevice.getDocumentId() > 0) {
					UpdateDocumentInServer(documentDevice);
				}
			} else {
				new Thread(new Runnable() {
					public void run() {
						UpdateDocumentNonCloud(documentDevice);
					}
				}).start();
			}

		}

	}


	public String getDeviceUpdatedDocuments() {
		// The "-1" seed keeps the list non-empty. For example, documents 12 and 40 give
		// "-1,12,40".
		String document_id_list = "-1";
		// Only documents that already have a server id and whose local and remote revisions differ
		// are listed.
		List<Document> documents = Document.find(Document.class, "user_id = ? and revision_number_data_local != revision_number_data_remote and document_id!=0",
				String.valueOf(getUserId()));
		for (int i = 0; i < documents.size(); i++) {
			document_id_list += "," + documents.get(i).getDocumentId();
		}
		return document_id_list;
	}


	public void DocumentSync() {
		if (cf.is_network_availble()) {
			try {
				long LastSync = cf.getFromSharedPreferencesLong("LastDocumentSyncDevice", 0L);

				long updatedAt = System.currentTimeMillis();

				String document_id_list = getDeviceUpdatedDocuments();

				HashMap<String, String> parameters = new HashMap<String, String>();

				parameters.put("method", "retrieve");

				parameters.put("modified_after", String.valueOf(LastSync-getServerTimeDifference()));

				// The ids of locally changed documents are sent along with the modified_after
				// filter.
				parameters.put("document_id_list", document_id_list);


				Log.d("DocumentSyncReq", parameters.toString());
				String response = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document.php", parameters,false));
				Log.d("DocumentSyncResp", response);
				Log.d("APISyncCount", String.valueOf(APICount++));

				JSONArray jsonArray = new JSONArray(response);

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json_obj = (JSONObject) jsonArray.get(i);

					Document documentDevice = getDocumentByDocumentId(json_obj.getLong("document_id"));

					ProcessDocument(json_obj, documentDevice);

				}


				// After pulling, documents that have never reached the server (document id 0) are
				// uploaded.
				List<Document> documents_Device = ListDocumentsFull();
				for (int i = 0; i < documents_Device.size(); i++) {

					if (documents_Device.get(i).getDocumentId() == 0) {
						UpdateDocument(documents_Device.get(i));
					}
				}
				cf.setSharedPreferencesLong("LastDocumentSyncDevice", updatedAt);
			} catch (Exception e) {
				Log.e("DocumentSync",Log.getStackTraceString(e));
			}
		}
	}


	private void ProcessDocument(JSONObject json_obj, Document documentDevice) {

		if (documentDevice == null) {
			AddDocumentToDevice(json_obj);

		} else {

			boolean localChange = false;
			boolean remoteChange = false;
			long serverUpdatedTime=0;
			try {
				// If last_updated_at cannot be parsed, serverUpdatedTime stays 0, and in case 3 the
				// device copy then wins whenever its shifted modified time is above 0.
				serverUpdatedTime =  cf.DateStringToMillis(json_obj.getString("last_updated_at"));
			} catch (Exception e) {e.printStackTrace();}
			long localRevision = documentDevice.getRevisionNumberDataLocal();
			long remoteRevision = documentDevice.getRevisionNumberDataRemote();
			long serverRevision = 0;
			if (localRevision > remoteRevision) {
				localChange = true;
			} else {
				localChange = false;
			}
			try {serverRevision = json_obj.getLong("revision_number_data");
				if (serverRevision > documentDevice.getRevisionNumberDataRemote()) {
					remoteChange = true;
				} else {
					remoteChange = false;
				}
			} catch (Exception e) {
				// A missing or unreadable revision_number_data is treated as a newer server copy,
				// so the document is pulled or conflict-checked rather than skipped.
				remoteChange = true;}
			// Case 1 (only local edits not yet sent) pushes, case 2 (only the server revision is
			// ahead of the last one seen) pulls, case 3 (both) is a conflict settled by time, and
			// case 4 (neither) leaves the row as it is.
			if (remoteChange == false && localChange == true) {
				//Case1
				UpdateDocumentInServer(documentDevice);
			} else if (remoteChange == true && localChange == false) {
				//Case2
				UpdateDocumentInDevice(json_obj, documentDevice);
			} else if (remoteChange == true && localChange == true) {
				//Case3
				if (documentDevice.getModifiedTimeDevice()-getServerTimeDifference() > serverUpdatedTime) {
					// In a conflict, the later edit wins: the device modified time, shifted into
					// server time, against the server's last_updated_at.
					UpdateDocumentInServer(documentDevice);
				} else {
					UpdateDocumentInDevice(json_obj, documentDevice);
				}
			} else if (remoteChange == false && localChange == false) {
				//Case4
			} else {
				try {
					Log.d("DocumentSync", "MissedCase: ST" + serverUpdatedTime + " DT:" + documentDevice.getModifiedTimeDevice() + " RR:" + json_obj.getLong
							("revision_number_data") + " DRR:" + documentDevice.getRevisionNumberDataRemote() + " DRL:" + documentDevice
							.getRevisionNumberDataLocal());
				} catch (Exception ignored) {
				}
				//MissedCase
			}
		}

	}

	public JSONObject getDocumentFromServer(long DocumentId)
	{

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("method", "retrieve");
		data.put("document_id", String.valueOf(DocumentId));

		// The response is decrypted before parsing. A parse failure, or a reply without
		// "document_id", returns null instead of throwing.
		String Response=cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document.php", data));
		Log.d("DocumentFSRResp", Response);
		// Request counter used only for this log line.
		Log.d("APISyncCount", String.valueOf(APICount++));
		JSONObject j = null;
		try {
			j = new JSONObject(Response);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if(j.has("document_id"))
			return j;
		else
			return null;
	}

	public JSONObject getDocumentFileFromServer(long DocumentId)
	{

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("method", "retrieve");
		data.put("document_file_id", String.valueOf(DocumentId));

		String Response=cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_file.php", data));
		Log.d("DocumentFSRResp", Response);
		Log.d("APISyncCount", String.valueOf(APICount++));
		JSONObject j = null;
		try {
			j = new JSONObject(Response);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if(j.has("document_file_id"))
			return j;
		else
			return null;
	}

	public JSONObject getDocumentSubjectFromServer(long DocumentId)
	{

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("method", "retrieve");
		data.put("subject_id", String.valueOf(DocumentId));

		String Response=cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_subject.php", data));
		Log.d("DocumentSubjectFSRResp", Response);
		Log.d("APISyncCount", String.valueOf(APICount++));
		JSONObject j = null;
		try {
			j = new JSONObject(Response);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if(j.has("subject_id"))
			return j;
		else
			return null;
	}

	//Add Document that was obtained from server to local device.
	public Document AddDocumentToDevice(JSONObject j) {
		// If the document was not deleted, add it to the device
		try {
			// Deleted documents are not stored; the method then returns null, as it does when any
			// required field is missing.
			if (j.getInt("is_deleted") == 0) {

				Log.d("DocumentTDAI", j.toString());

				DocumentSubject ds = getDocumentSubjectBySubjectId(j.getLong("subject_id"));
				// A subject missing locally is fetched from the server. If the server lacks it
				// too, "All Subjects" is used. A subject id of 0 or less is not looked up and
				// leaves the subject null.
				if (ds == null && j.getLong("subject_id") > 0) {
					// Not found on device
					// Check if it exists in server
					JSONObject dsObj = getDocumentSubjectFromServer(j.getLong("subject_id"));
					if (dsObj != null) {
						AddDocumentSubjectToDevice(dsObj);
						ds = getDocumentSubjectBySubjectId(j.getLong("subject_id"));
					} else
						ds = getSubject("All Subjects");
				}

				// Local and remote revisions both get the server value, so the new row counts as
				// in sync and is not pushed back.
				Document d = new Document(
						j.getLong("document_id"),
						j.getLong("user_id"),
						j.getString("title"),
						j.getLong("cloud_id"),
						j.getString("location_remote"),
						j.getString("location_image_remote"),
						j.getString("extension"),
						j.getInt("document_type"),
						ds,
						j.getString("store_id"),
						j.getString("store_file_id"),
						"",
						"",
						j.getLong("revision_number_data"),
						j.getLong("revision_number_data"),
						j.getLong("revision_number_file"),
						j.getLong("revision_number_file"),
						0,
						"",
						0L,
						0L,
						j.getInt("is_deleted") == 0 ? false : true,
						cf.DateStringToMillis(j.getString("last_updated_at")),
						cf.DateStringToMillis(j.getString("created_at"))
				);

				d.save();
				Log.d("DocumentTDAO", d.toJSON().toString());

				return d;

			}
		} catch (Exception e) {
			cf.LogOutput("DocumentTDAE", e);
			e.printStackTrace();
		}
		return null;
	}

	//Add document from device to server.
	public void AddDocumentToServer(Document Doc) {
		// Reloaded by id so the checks use the stored row, not the caller's copy.
		Document d = Document.findById(Document.class, Doc.getId());
		// Uploads only a document whose subject already has a server id and which has no server id
		// yet. Any failed condition logs the same message.
		if ((d.getSubject().getSubjectId()>0) && cf.is_network_availble() && (d.getDocumentId() == 0))
		{
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("method", "add");
			data.put("title", d.getTitle());
			data.put("cloud_id", d.getCloudId()+"");
			data.put("location_remote", d.getLocationRemote());
			data.put("location_image_remote", d.getLocationImageRemote());
			data.put("revision_number_file", d.getRevisionNumberFileLocal() + "");
			data.put("extension", d.getExtension());
			data.put("document_type", d.getDocumentType()+"");
			data.put("subject_id", d.getSubject().getSubjectId()+"");
			data.put("store_id", d.getStoreId());
			data.put("store_file_id", d.getStoreFileId());
			data.put("is_deleted", (d.isDeleted() ? 1 : 0)+"");
			data.put("revision_number_data", d.getRevisionNumberDataLocal() + "");
			// Device times are shifted to server time before sending.
			data.put("created_at", String.valueOf(d.getCreatedTimeDevice() - getServerTimeDifference()));
			data.put("last_updated_at", String.valueOf(d.getModifiedTimeDevice() - getServerTimeDifference()));

			try {
				Log.d("DocumentTSAReq", data.toString());

				String Response=cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document.php", data));
				Log.d("DocumentTSAResp", Response);
				Log.d("APISyncCount", String.valueOf(APICount++));



				JSONObject j = new JSONObject(Response);



				d.setDocumentId(j.getLong("document_id"));
				// File content is synced only after the server assigned an id and a local file
				// exists.
				if (d.getDocumentId()>0 && !d.getLocationLocal().equals(""))
				{
					CloudFileDocumentSync(d);
				}
			} catch (Exception e) {
				cf.LogOutput("DocumentTSAE", e);
				e.printStackTrace();
			}
		}
		else
		{
			Log.d("Error","DocumentSubject is not Yet Synced");
		}
	}

	//Update Document in server.
	public void UpdateDocumentInServer(Document Doc) {
		Document d = Document.findById(Document.class, Doc.getId());
		try {
			Log.d("DocumentTSUI", d.toJSON().toString());
		} catch (Exception e) {
		}
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("method", "edit");
		data.put("document_id", d.getDocumentId() + "");
		data.put("title", d.getTitle());
		data.put("cloud_id", d.getCloudId()+"");
		data.put("location_remote", d.getLocationRemote());
		data.put("location_image_remote", d.getLocationImageRemote());
		data.put("revision_number_file", d.getRevisionNumberFileLocal() + "");
		data.put("extension", d.getExtension());
		data.put("document_type", d.getDocumentType()+"");
		// A document without a subject is filed under "All Subjects" on the server.
		if (d.getSubject()!=null)
			data.put("subject_id", d.getSubject().getSubjectId()+"");
		else
			data.put("subject_id", getSubject("All Subjects").getSubjectId()+"");
		data.put("store_id", d.getStoreId());
		data.put("store_file_id",(d.getStoreFileId()==null?0:d.getStoreFileId())+"");
		data.put("is_deleted", (d.isDeleted() ? 1 : 0)+"");
		data.put("revision_number_data", d.getRevisionNumberDataLocal() + "");
		data.put("last_updated_at", String.valueOf(d.getModifiedTimeDevice() - getServerTimeDifference()));

		try {
			Log.d("DocumentTSUReq", data.toString());

			String Response=cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document.php", data));
			Log.d("DocumentTSUResp", Response);
			Log.d("APISyncCount", String.valueOf(APICount++));
			JSONObject j = new JSONObject(Response);
			long RevisionData = j.getLong("revision_number_data");
			d.setRevisionNumberDataRemote(RevisionData);
			// The server's new revision is written to both local and remote so the document counts
			// as in sync.
			d.setRevisionNumberDataLocal(RevisionData);
			Log.d("DocumentTSUO", j.toString());

		} catch (Exception e) {
			cf.LogOutput("DocumentTSUE", e);
			e.printStackTrace();
		}
	}

	//Update Document in device.
	public void UpdateDocumentInDevice(JSONObject j, Document d) {
		try {
			Log.d("DocumentTDUI", j.toString());

			// Applied only when the server record matches this document and belongs to the current
			// user; otherwise only the log below runs.
			if (j.getLong("document_id") == d.getDocumentId() && j.getLong("user_id") == getUserId().longValue())
			{
				d.setTitle(j.getString("title"));
				d.setCloudId(j.getLong("cloud_id"));
				d.setLocationRemote(j.getString("location_remote"));
				d.setLocationImageRemote(j.getString("location_image_remote"));
				d.setRevisionNumberFileRemote(j.getLong("revision_number_file"));
				d.setExtension(j.getString("extension"));
				d.setDocumentType(j.getInt("document_type"));

				d.setSubject(getDocumentSubjectBySubjectId(j.getLong("subject_id")));
				d.setStoreId(j.getString("store_id"));
				d.setStoreFileId(j.getString("store_file_id"));
				d.setIsDeleted(j.getInt("is_deleted") == 0 ? false : true);
				d.setCreatedTimeDevice(cf.DateStringToMillis(j.getString("created_at")));
				d.setModifiedTimeDevice(cf.DateStringToMillis(j.getString("last_updated_at")));
				d.setRevisionNumberDataRemote(j.getLong("revision_number_data"));
				d.setRevisionNumberDataLocal(j.getLong("revision_number_data"));
			}
			Log.d("DocumentTDUO", d.toJSON().toString());
		} catch (Exception e) {
			cf.LogOutput("DocumentTDUE", e);
			e.printStackTrace();
		}
	}

	//Get list of local DocumentFiles based on local file location.

	private List<DocumentFile> getDocumentFileByLocation(String FileNameLocation) {
		// Null or empty location gives an empty list, never null.
		if (FileNameLocation == null || FileNameLocation.equals(""))
			return new ArrayList<>();
		try {
			List<DocumentFile> dfS = DocumentFile.find(DocumentFile.class,
					" file_location_local = ? ",
					String.valueOf(FileNameLocation)
			);
			return dfS;
		} catch (Exception e) {
			return new ArrayList<>();
		}

	}

	public DocumentFile getDocumentFileByLocalId(long Id)
	{
		try{
			List<DocumentFile> dfs= DocumentFile.find(DocumentFile.class,
					"id = ?",
					new String[]{
							String.valueOf(Id)
					},null,null,"1");
			// An empty result makes get(0) throw, which turns into null.
			return dfs.get(0);
		}catch(Exception e)
		{
			return null;
		}


	}

	public DocumentFile getDocumentFileByDocumentFileId(long DocumentFileId) {
		try{
			List<DocumentFile> dfs= DocumentFile.find(DocumentFile.class,
					" document_file_id = ?",
					new String[]{
							String.valueOf(DocumentFileId)
					},null,null,"1");
			return dfs.get(0);
		}catch(Exception e)
		{
			return null;
		}

	}

	//Delete entire DocumentFile and associated DocumentAddons
	public void deleteDocumentFile(DocumentFile df)
	{
		List<DocumentAddon> das=null;
		// Remove the local file only if no Document still refers to it
		if(getDocumentbyLocation(df.getFileLocationLocal(),df.getFileLocationRemote())==null)
			try
			{
				File f=new File(df.getFileLocationLocal());
				boolean t=f.isDirectory();
				if(!t)
					f.delete();
			}
			catch(Exception e)
			{
				Log.e("DocumentFile","Could not Delete "+df.getFileLocationLocal());
			}
		df.Delete();
		// Addons are matched by the local row id of the file, which stays readable after Delete().
		das=FilterUserDocumentAddons(DocumentAddon.find(DocumentAddon.class,"source_document_file=? and is_deleted=?",df.getId()+"",0+""));

		for(int i=0;i<das.size();i++)
		{
			das.get(i).Delete();
		}


	}
	//Get List of DocumentFiles
	public List<DocumentFile> ListDocumentFiles() {
		try {
			return DocumentFile.find(DocumentFile.class,
					" is_deleted = ? ",
					String.valueOf(0));
		} catch (Exception e) {
			return null;
		}
	}

	public List<DocumentFile> ListDocumentFilesByDocument(Document doc) {
		try {
			// Returns null for another user's document or a failed query. The limit is large
			// enough to return every chapter, ordered by chapter number.
			if(doc.getUserId()==getUserId().longValue())
			return DocumentFile.find(DocumentFile.class,
					" document = ? and is_deleted = ? ",
					new String[]{String.valueOf(doc.getId()),String.valueOf(0)},null, "chapter_number ASC","9999999");

		} catch (Exception e) {
		}
		return null;
	}
	//Find DocumentFile based on local file location
	public DocumentFile findDocumentFileByLocation(String FileNameLocation) {
		try{
			List<DocumentFile> dfs= DocumentFile.find(DocumentFile.class,
					"file_location_local = ? and is_deleted = ?",
					new String[]{
					String.valueOf(FileNameLocation),String.valueOf(0)},null,null,"1");

			return dfs.get(0);


		}catch(Exception e)
		{

			return null;
		}

	}

	//Find DocumentFile based on Document and local file location
	public DocumentFile findDocumentFileByLocation(Document doc, String FileNameLocation) {
		try{
			List<DocumentFile> dfs= DocumentFile.find(DocumentFile.class,
					"document = ? and file_location_local = ? and is_deleted = ?",
					new String[]{
					"" + doc.getId(),String.valueOf(FileNameLocation),String.valueOf(0)

					},null,null,"1");
			return dfs.get(0);
		}
		 catch(Exception e)
		{
			return null;
		}

	}

	public DocumentFile addDocumentFileQuite(Document doc, int ChapterNo, String DocTitle, String locI, String locR) {
		DocumentFile df = new DocumentFile(
				doc,
				ChapterNo,
				DocTitle,
				locI, locR

		);
		df.save();


		return df;
	}

	//Get list of unsynced objects from device.
	public String getDeviceUpdatedDocumentFiles() {
		List<DocumentFile> dfs;
		dfs = DocumentFile.find(DocumentFile.class, "revision_number_data_local != revision_number_data_remote and document_file_id != 0");

		String Resp = "-1";
		int i;
		for (i = 0; i < dfs.size(); i++) {
			if(dfs.get(i).getDocument().getUserId()==getUserId().longValue())
			{
				// A file whose document was deleted is removed locally, but its id is still sent
				// so the server copy is returned and reconciled.
				if (dfs.get(i).getDocument().isDeleted())
					dfs.get(i).Delete();
				Resp += "," + dfs.get(i).getDocumentFileId();
			}
		}
		return Resp;

	}
	// Synchronize between Server and Device.
	public void DocumentFileSync() {
		long FSTime;
		if (cf.is_network_availble() == true) {
			try {

				// Get Last Time Synced with server
				FSTime = cf.getFromSharedPreferencesLong("LastDocumentFileSyncDevice", 0L);
				// Taken before any request, so edits made while this sync runs are newer than the
				// saved mark and are picked up next time.
				long ToBeSyncTime = System.currentTimeMillis();
				String docToBeUpdated = getDeviceUpdatedDocumentFiles();

				// Send the sync request to Server
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("method", "retrieve");
				// Device clock converted to server clock by subtracting the stored difference.
				data.put("modified_after", FSTime - getServerTimeDifference()+"");
				data.put("document_file_id_list", docToBeUpdated);

				Log.d("DocumentFileSyncReq", data.toString());
				String Response=cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_file.php", data));
				Log.d("DocumentFileSyncResp", Response);
				Log.d("APISyncCount", String.valueOf(APICount++));

				JSONObject j;
				JSONArray jsonArray = new JSONArray(Response);

				for (int i = 0; i < jsonArray.length(); i++) {
					j = (JSONObject) jsonArray.get(i);

					DocumentFile df = getDocumentFileByDocumentFileId(j.getLong("document_file_id"));

					ProcessDocumentFile(j, df);
				}

				// A null list from a failed query throws in the loop below. The outer catch then
				// skips saving the sync time, so the next run covers the same period again.
				List<DocumentFile> dfs = ListDocumentFiles();
				//Update the rest
				for (int i = 0; i < dfs.size(); i++) {
					// Files of this user that never got a server id are pushed separately, because
					// the server cannot return them by id.
					if(dfs.get(i).getDocumentFileId()==0 && dfs.get(i).getDocument().getUserId()==getUserId().longValue())
					{
						UpdateDocumentFile(dfs.get(i));
					}
				}
				// Only reached when every step above succeeded; any exception leaves the previous
				// mark in place.
				cf.setSharedPreferencesLong("LastDocumentFileSyncDevice", ToBeSyncTime);
			} catch (Exception e) {
				Log.e("DocumentSubjectSync", Log.getStackTraceString(e));
			}
		}
	}



	//Process DocumentFile object obtained from server.
	private void ProcessDocumentFile(JSONObject j, DocumentFile df) {
		if (df == null) {
			AddDocumentFileToDevice(j);
		} else {
			long LastUpdatedTimeServer;
			try {
				// If the server timestamp cannot be read it counts as 0, so when both sides
				// changed, the device copy wins.
				LastUpdatedTimeServer = cf.DateStringToMillis(j.getString("last_updated_at"));// Now stored as Milliseconds
			} catch (Exception e) {
				e.printStackTrace();
				LastUpdatedTimeServer=0;
			}
			boolean DevUpd = false;
			boolean SerUpd = false;

			if (df.getRevisionNumberDataLocal() > df.getRevisionNumberDataRemote())
				DevUpd = true;

			try {
				if (j.getLong("revision_number_data") > df.getRevisionNumberDataRemote())
					SerUpd = true;
			} catch (Exception e) {
				e.printStackTrace();
				// An unreadable server revision counts as a server change, so the server copy is
				// applied unless the device also changed.
				SerUpd=true;
			}

			if (!SerUpd && DevUpd) {
				UpdateDocumentFileInServer(df);
			} else if (SerUpd && !DevUpd) {
				UpdateDocumentFileInDevice(j, df);
			} else if (SerUpd && DevUpd) {
				// Both sides changed. The device time is shifted to server time before comparing,
				// and the later edit wins. On equal times the server copy is applied.
				if (df.getModifiedTimeDevice()-getServerTimeDifference() > LastUpdatedTimeServer) // Latest Change in Device
					UpdateDocumentFileInServer(df);
				else
					UpdateDocumentFileInDevice(j, df);
			} else if (!SerUpd && !DevUpd)
				; // Nothing changed on either side
			else
				try {
					Log.d("DocumentSubjectSync", "MissedCase: ST" + LastUpdatedTimeServer + " DT:" + df.getModifiedTimeDevice() + " RR:" + j.getLong("revision_number_data") + " DRR:" + df.getRevisionNumberDataRemote() + " DRL:" + df.getRevisionNumberDataLocal());
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

	}

	public void AddDocumentFileToDevice(JSONObject j) {


		Log.d("DocumentFileTDAI", j.toString());
		try {
			if (j.getInt("is_deleted") == 0) {
				// Check if Document exists in Device
				Document d = getDocumentByDocumentId(j.getLong("document_id"));

				// A parent document missing locally is fetched and stored first. If the server has
				// none, the file is saved with a null document.
				if (d == null && j.getLong("document_id") > 0) {
					// Not found on device
					// Check if it exists in server
					JSONObject dObj = getDocumentFromServer(j.getLong("document_id"));
					if (dObj != null) {
						AddDocumentToDevice(dObj);
						d = getDocumentByDocumentId(j.getLong("document_id"));
					}
				}

				DocumentFile df = new DocumentFile(
						j.getLong("document_file_id"),
						d,
						j.getInt("chapter_number"),
						j.getString("title"),
						j.getLong("cloud_id"),
						j.getString("file_location_remote"),
						j.getLong("store_file_id"),
						j.getInt("is_deleted") == 0 ? false : true,
						"",
						"",
						j.getString("file_location_image_remote"),

						j.getLong("revision_number_file"),
						j.getLong("revision_number_file"),
						j.getLong("revision_number_data"),
						j.getLong("revision_number_data"),
						cf.DateStringToMillis(j.getString("last_updated_at")),
						cf.DateStringToMillis(j.getString("created_at"))
				);

				df.save();
				Log.d("DocumentFileTDAO", df.toJSON().toString());

			}
		} catch (Exception e) {
			cf.LogOutput("DocumentFileTDAE", e);
			e.printStackTrace();
		}
	}


	public void AddDocumentFileToServer(DocumentFile df) {
		DocumentFile ldf = DocumentFile.findById(DocumentFile.class, df.getId());

		// Uploads only a live file of the current user whose live document already has a server id
		// and which has no server id yet.
		if ((!ldf.getDocument().isDeleted() && ldf.getDocument().getDocumentId()>0 && !ldf.isDeleted() && ldf.getDocument().getUserId()==getUserId().longValue() && cf.is_network_availble() && (ldf.getDocumentFileId() == 0)))
		{
			Log.d("DocumentFileTSAI", ldf.toJSON().toString());
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("method", "add");
			data.put("document_id", ldf.getDocument().getDocumentId() + "");
			data.put("chapter_number", ldf.getChapterNumber() + "");
			data.put("title", ldf.getTitle());
			data.put("cloud_id", ldf.getCloudId()+"");
			data.put("store_file_id", ldf.getStoreFileId()+"");
			data.put("file_location_remote", ldf.getFileLocationRemote());
			data.put("file_location_image_remote", ldf.getFileLocationImageRemote());
			data.put("revision_number_file", ldf.getRevisionNumberFileLocal() + "");
			data.put("revision_number_data", ldf.getRevisionNumberDataLocal() + "");
			data.put("created_at", (ldf.getCreatedTimeDevice()-getServerTimeDifference()) + "");
			data.put("last_updated_at", (ldf.getModifiedTimeDevice()-getServerTimeDifference()) + "");
			data.put("is_deleted", (ldf.isDeleted() ? 1 : 0) + "");

			try {

				Log.d("DocumentFileTSAReq", data.toString());

				JSONObject j = new JSONObject(cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_file.php", data)));
				Log.d("DocumentFileTSARes", j.toString());
				Log.d("APISyncCount", String.valueOf(APICount++));

				ldf.setDocumentFileId(j.getLong("document_file_id"));
				ldf.setRevisionNumberDataRemote(j.getLong("revision_number_data"));
				// The server revision goes into both fields so the file counts as in sync.
				ldf.setRevisionNumberDataLocal(j.getLong("revision_number_data"));

				if (ldf.getDocumentFileId()>0 && !ldf.getFileLocationLocal().equals(""))
				{
					CloudFileDocumentFileSync(ldf);
				}
				Log.d("DocumentFileTSAO",j.toString());

			} catch (Exception e) {
				cf.LogOutput("DocumentFileTSAE", e);
				e.printStackTrace();
			}
		}
	}

	public void UpdateDocumentFileInDevice(JSONObject j, DocumentFile d) {
		try {
			Log.d("DocumentFileTDUI", j.toString());

			d.setDocumentFileId(j.getLong("document_file_id"));
			// The document is looked up by server id and becomes null if that document is not on
			// the device.
			d.setDocument(getDocumentByDocumentId(j.getLong("document_id")));
			d.setTitle(j.getString("title"));
			d.setChapterNumber(j.getInt("chapter_number"));
			d.setCloudId(j.getLong("cloud_id"));
			d.setFileLocationRemote(j.getString("file_location_remote"));
			d.setRevisionNumberFileRemote(j.getLong("revision_number_file"));

			d.setFileLocationImageRemote(j.getString("file_location_image_remote"));
			d.setStoreFileId(j.getLong("store_file_id"));


			d.setIsDeleted(j.getInt("is_deleted") == 0 ? false : true);

			d.setCreatedTimeDevice(cf.DateStringToMillis(j.getString("created_at")));
			d.setModifiedTimeDevice(cf.DateStringToMillis(j.getString("last_updated_at")));
			d.setRevisionNumberDataRemote(j.getLong("revision_number_data"));
			d.setRevisionNumberDataLocal(j.getLong("revision_number_data"));

			Log.d("DocumentFileTDUI", d.toJSON().toString());
		} catch (Exception e) {
			cf.LogOutput("DocumentFileTDUE", e);
			e.printStackTrace();
		}
	}

    public void UpdateDocumentFileInServer(DocumentFile documentFile) {
        // The record is reloaded by local id, so the values sent are the stored ones, not the
        // caller's copy.
        DocumentFile documentFiledevice = DocumentFile.findById(DocumentFile.class, documentFile.getId());
        // An edit is sent only when both the parent document and this file already have server
        // ids; otherwise nothing happens.
        if (documentFiledevice.getDocument().getDocumentId() > 0 && documentFiledevice.getDocumentFileId() > 0) {
            Log.d("DocumentFileTSUI",documentFiledevice.toJSON().toString());
            HashMap<String, String> postData = new HashMap<>();
            postData.put("method", "edit");
            postData.put("document_id", documentFiledevice.getDocument().getDocumentId()+"");
            postData.put("document_file_id", documentFiledevice.getDocumentFileId()+"");
            postData.put("chapter_number", documentFiledevice.getChapterNumber()+"");
            postData.put("title", documentFiledevice.getTitle());
            postData.put("cloud_id", documentFiledevice.getCloudId()+"");
            postData.put("store_file_id", documentFiledevice.getStoreFileId()+"");
            postData.put("file_location_remote", documentFiledevice.getFileLocationRemote());
            postData.put("file_location_image_remote", documentFiledevice.getFileLocationImageRemote());
            postData.put("revision_number_file", documentFiledevice.getRevisionNumberFileLocal()+"");
            postData.put("revision_number_data", documentFiledevice.getRevisionNumberDataLocal()+"");
            // Device times are moved to server time by subtracting the offset. For example, device
            // 1,000,500 with an offset of 500 is sent as 1,000,000.
            postData.put("created_at", (documentFiledevice.getCreatedTimeDevice()-getServerTimeDifference()) + "");
            postData.put("last_updated_at", (documentFiledevice.getModifiedTimeDevice()-getServerTimeDifference()) + "");
            postData.put("is_deleted", (documentFiledevice.isDeleted() ? 1 : 0)+"");
            try {
                Log.d("DocumentFileTSUReq",postData.toString());
                JSONObject responseobj = new JSONObject(cf.decrypt(cf.PostRequest(getWebsiteUrl()+"/sync/document_file.php", postData)));
                Log.d("DocumentFileTSURes",responseobj.toString());
                Log.d("APISyncCount",String.valueOf(APICount++));
                // Local and remote revisions are both set to the server's value, so local > remote
                // no longer holds and the file counts as synced.
                long revisionNumberData = responseobj.getLong("revision_number_data");
                documentFiledevice.setRevisionNumberDataRemote(revisionNumberData);
                documentFiledevice.setRevisionNumberDataLocal(revisionNumberData);
                Log.d("DocumentFileTSUO",responseobj.toString());
            } catch (Exception e) {
                cf.LogOutput("DocumentFileTSUE",e);
                e.printStackTrace();
            }
        }
    }

    /**
     * This does nothing without a network. A file without a server id is added, and a file whose
     * local revision is ahead of the remote one is edited. Otherwise nothing is sent.
     */
    public void UpdateDocumentFile(DocumentFile documentFile){
        final DocumentFile documentFiledevice = DocumentFile.findById(DocumentFile.class, documentFile.getId());
        if(cf.is_network_availble()) {
            if (!cf.isUIThread()) {
                if (documentFiledevice.getDocumentFileId() == 0) {
                    AddDocumentFileToServer(documentFiledevice);
                } else if (documentFiledevice.getRevisionNumberDataLocal() > documentFiledevice.getRevisionNumberDataRemote() && documentFiledevice.getDocumentFileId() > 0) {
                    UpdateDocumentFileInServer(documentFiledevice);
                }
            } else {
                // Android does not allow network requests on the main thread, so the same call is
                // rerun on a new thread. That rerun reloads the record and checks the network
                // again.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UpdateDocumentFile(documentFiledevice);
                    }
                }).start();
            }
        }
    }

    public List<DocumentTag> getTags(Document document){
        return DocumentTag.find(DocumentTag.class,"document = ? and is_deleted = ? ",String.valueOf(document.getId()),String.valueOf(0));
    }

    public void addTag(Document document, String tagValue){
        // Only non-deleted tags of the same document count as duplicates, so a deleted tag with
        // the same value does not stop a new one being saved.
        if(DocumentTag.find(DocumentTag.class,"document = ? and is_deleted = ? and tag_value = ? ",String.valueOf(document.getId()),String.valueOf(0),tagValue).size()==0){
            new DocumentTag(document, tagValue).save();
        }
    }

    public ArrayList<String> getTagArray(Document document){
        List<DocumentTag> documentTags = getTags(document);
        ArrayList<String> tagValues = new ArrayList<>();
        for(int i=0;i<documentTags.size();i++){
            tagValues.add(documentTags.get(i).getTagValue());
        }
        return tagValues;
    }

    /**
     * Tag values are compared with exact, case-sensitive equality. Tags missing from the list are
     * deleted, and values with no tag are saved. Then the document's tags are pushed on a
     * background thread.
     */
    public void SetTagArray(final Document document, List<String> tagValues){
        List<DocumentTag> documentTags = getTags(document);
        // Delete the tags that are no longer in the list
        for(int i=0;i<documentTags.size();i++){
            boolean found = false;
            for(int j=0;j<tagValues.size();j++){
                if(tagValues.get(j).equals(documentTags.get(i).getTagValue())){
                    found = true;
                    break;
                }
            }
            if(!found){
                documentTags.get(i).Delete();
            }
        }
        // Add the values that have no tag yet
        for(int i=0;i<tagValues.size();i++){
            boolean found = false;
            for(int j=0;j<documentTags.size();j++){
                if(tagValues.get(i).equals(documentTags.get(j).getTagValue())){
                    found = true;
                    break;
                }
            }
            if(!found){
                new DocumentTag(document, tagValues.get(i)).save();
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<DocumentTag> documentTagList = ListDocumentTagsByDocument(document);
                for(int i=0;i<documentTagList.size();i++){
                    UpdateDocumentTag(documentTagList.get(i));
                }
            }
        }).start();
    }

    private void NetworkAddDocumentTagToServer(final DocumentTag newTag){
        new Thread(new Runnable() {
            @Override
            public void run() {
                AddDocumentTagToServer(newTag);
            }
        }).start();
    }

    public List<Document> getDocumentsByTag(String tagValue){
        // This is a substring match: % and _ inside tagValue act as LIKE wildcards, and an empty
        // value matches every non-deleted tag.
        List<DocumentTag> documentTags = DocumentTag.find(DocumentTag.class," is_deleted = ? and tag_value like ? ",String.valueOf(0),"%"+tagValue+"%");
        List<Document> documents = new ArrayList<>();
        for(DocumentTag documentTag : documentTags){
            // Duplicates are removed with List.contains, which relies on Document equality.
            if(!documents.contains(documentTag.getDocument())){
                documents.add(documentTag.getDocument());
            }
        }
        return documents;
    }

    public DocumentTag getDocumentTagByDocumentTagId(long documentTagId){
        try {
            // Returns null when no row matches, because get(0) on an empty list throws and the
            // exception is caught.
            return DocumentTag.find(DocumentTag.class, " document_tag_id = ? ", String.valueOf(documentTagId)).get(0);
        } catch(Exception e) {
            return null;
        }
    }

    public List<DocumentTag> ListDocumentTags(){
        return DocumentTag.find(DocumentTag.class," is_deleted = ? ",String.valueOf(0));
    }

    public List<DocumentTag> ListDocumentTagsByDocument(Document document){
        return DocumentTag.find(DocumentTag.class," is_deleted = ? and document = ? ",String.valueOf(0),String.valueOf(document.getId()));
    }

    // Comma-separated ids of the current user's locally changed tags, led by -1
    public String getDeviceUpdatedDocumentTags(){
        List<DocumentTag> dtlist = DocumentTag.find(DocumentTag.class, "revision_number_data_local != revision_number_data_remote and document_tag_id!=0");
        // The list starts with -1, so it is never empty. With changed tags 5 and 9 the result is
        // "-1,5,9".
        String serverDocsString = "-1";
        for (int i = 0; i < dtlist.size(); i++) {
            // Only tags whose document belongs to the current user are listed.
            if (dtlist.get(i).getDocument().getUserId() == getUserId().longValue()) {
                serverDocsString = serverDocsString + "," + dtlist.get(i).getDocumentTagId();
            }
        }
        return serverDocsString;
    }

    public void DocumentTagSync() {
        if(cf.is_network_availble()) {
            try {
                long LastDocumentTagSyncDevice = cf.getFromSharedPreferencesLong("LastDocumentTagSyncDevice",0L);
                // The time is taken before the request, so tags changed while this sync runs fall
                // after the stored mark and are fetched again next time.
                long CurrentSyncTime = System.currentTimeMillis();

                String DocumentTagsRevData = getDeviceUpdatedDocumentTags();

                HashMap<String, String> postDataParams = new HashMap<>();
                postDataParams.put("method", "retrieve");
                // The last sync time is converted to server time. On the first run the stored
                // default of 0 is used.
                postDataParams.put("modified_after", String.valueOf(LastDocumentTagSyncDevice - getServerTimeDifference()));
                postDataParams.put("document_tag_id_list", DocumentTagsRevData);
                Log.d("DocumentTagSyncReq",postDataParams.toString());
                String DocumentTagsResponse = cf.decrypt(cf.PostRequest(getWebsiteUrl()+"/sync/document_tag.php", postDataParams));
                Log.d("DocumentTagSyncReq",DocumentTagsResponse);
                Log.d("APISyncCount",String.valueOf(APICount++));
                JSONArray DocumentTagsData = new JSONArray(DocumentTagsResponse);
                for (int i = 0; i < DocumentTagsData.length(); i++) {
                    JSONObject DocumentTagData = (JSONObject) DocumentTagsData.get(i);
                    // An unknown server id gives a null local tag, which makes ProcessDocumentTag
                    // create it on the device.
                    ProcessDocumentTag(DocumentTagData, getDocumentTagByDocumentTagId(DocumentTagData.getLong("document_tag_id")));
                }

                // This runs after the merge. Tags still without a server id (0) are created on the
                // server, each with its own request.
                List<DocumentTag> DocumentTags = ListDocumentTags();
                for (int i = 0; i < DocumentTags.size(); i++) {
                    if (DocumentTags.get(i).getDocumentTagId() == 0) {
                        AddDocumentTagToServer(DocumentTags.get(i));
                    }
                }
                // This is reached only if every earlier step succeeded. After an exception the old
                // mark stays, and the next run asks again from the earlier time.
                cf.setSharedPreferencesLong("LastDocumentTagSyncDevice",CurrentSyncTime);
            } catch (Exception e) {
                Log.e("DocumentTagSync", Log.getStackTraceString(e));
            }
        }
    }

    // Merges a server record into the local copy; when both changed, the later modification wins
    private void ProcessDocumentTag(JSONObject DocumentTagFromServer, DocumentTag DocumentTagFromDevice){
        if(DocumentTagFromDevice==null){
            AddDocumentTagToDevice(DocumentTagFromServer);
        }else {
            // ServerTime stays 0 when the server time is missing or unparseable, so in a conflict
            // the device copy wins whenever its modified time minus the offset is above 0.
            long ServerTime = 0;
            try {
                ServerTime = cf.DateStringToMillis(DocumentTagFromServer.getString("last_updated_at"));
            }catch (Exception e){
            }
            boolean LocalChange = (DocumentTagFromDevice.getRevisionNumberDataLocal() > DocumentTagFromDevice.getRevisionNumberDataRemote());
            boolean RemoteChange = false;
            try {
                // A missing or unreadable server revision counts as a remote change, so the server
                // copy is applied or compared by time rather than skipped.
                RemoteChange = (DocumentTagFromServer.getLong("revision_number_data") > DocumentTagFromDevice.getRevisionNumberDataRemote());
            } catch (Exception e){
                e.printStackTrace();
                RemoteChange = true;
            }

            if(!RemoteChange && LocalChange){
                UpdateDocumentTagInServer(DocumentTagFromDevice);
            }else if(RemoteChange && !LocalChange){
                UpdateDocumentTagInDevice(DocumentTagFromServer,DocumentTagFromDevice);
            }else if(RemoteChange && LocalChange){
                // Both times are compared in server time. For example, device modified 10,000 with
                // an offset of 2,000 gives 8,000, which is weighed against the server's time.
                if(DocumentTagFromDevice.getModifiedTimeDevice()-getServerTimeDifference()>ServerTime){
                    UpdateDocumentTagInServer(DocumentTagFromDevice);
                }else{
                    UpdateDocumentTagInDevice(DocumentTagFromServer,DocumentTagFromDevice);
                }
            }else if(RemoteChange || LocalChange){
                try {
                    Log.d("DocumentTagSync","MissedCase: ST"+ServerTime+" DT:"+DocumentTagFromDevice.getModifiedTimeDevice()+" RR:"+DocumentTagFromServer.getLong("revision_number_data")+" DRR:"+DocumentTagFromDevice.getRevisionNumberDataRemote()+" DRL:"+DocumentTagFromDevice.getRevisionNumberDataLocal());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only server tags that are not deleted are created on the device. Deleted ones are ignored.
     */
    public void AddDocumentTagToDevice(JSONObject DocumentTagFromServer){
        Log.d("DocumentTagTDAI",DocumentTagFromServer.toString());
        try {
            if (DocumentTagFromServer.getInt("is_deleted") == 0) {
                Document document = getDocumentByDocumentId(DocumentTagFromServer.getLong("document_id"));
                // If the parent document is not on the device, it is fetched and added first. If
                // it still cannot be found, the tag is saved with a null document.
                if(document==null && DocumentTagFromServer.getLong("document_id")>0){
                    JSONObject DocumentFromServer = getDocumentFromServer(DocumentTagFromServer.getLong("document_id"));
                    if(DocumentFromServer!=null){
                        AddDocumentToDevice(DocumentFromServer);
                        document = getDocumentByDocumentId(DocumentTagFromServer.getLong("document_id"));
                    }
                }
                // Both revisions start at the server's value, so the new tag counts as synced.
                DocumentTag documentTag = new DocumentTag(DocumentTagFromServer.getLong("document_tag_id"), document,
                        DocumentTagFromServer.getString("tag_value"), (DocumentTagFromServer.getInt("is_deleted") != 0),
                        DocumentTagFromServer.getLong("revision_number_data"), DocumentTagFromServer.getLong("revision_number_data"),
                        cf.DateStringToMillis(DocumentTagFromServer.getString("last_updated_at")), cf.DateStringToMillis(DocumentTagFromServer.getString("created_at")));
                documentTag.save();
                Log.d("DocumentTagTDAI", documentTag.toString());
            }
        } catch (Exception e){
            Log.d("AddDocTagToDev","Could not add document from server");
            Log.d("AddDocTagToDev",e.getStackTrace().toString());
        }
    }

    /**
     * This needs the parent document to have a server id and a network. Otherwise it only logs,
     * and the tag keeps id 0 so DocumentTagSync tries again.
     */
    public void AddDocumentTagToServer(DocumentTag documentTag) {
        DocumentTag documentTagdevice = DocumentTag.findById(DocumentTag.class, documentTag.getId());
        if (documentTagdevice.getDocument().getDocumentId() > 0 && cf.is_network_availble()) {
            Log.d("DocumentTagTSAI",documentTagdevice.toJSON().toString());
            HashMap<String, String> postData = new HashMap<>();
            postData.put("method", "add");
            postData.put("document_id", documentTagdevice.getDocument().getDocumentId()+"");
            postData.put("tag_value", documentTagdevice.getTagValue()+"");
            postData.put("is_deleted", (documentTagdevice.isDeleted() ? 1 : 0)+"");
            postData.put("revision_number_data", documentTagdevice.getRevisionNumberDataLocal()+"");
            postData.put("created_at", (documentTagdevice.getCreatedTimeDevice()-getServerTimeDifference()) + "");
            postData.put("last_updated_at", (documentTagdevice.getModifiedTimeDevice()-getServerTimeDifference()) + "");
            try {
                Log.d("DocumentTagTSAReq",documentTagdevice.toString());
                String response = cf.decrypt(cf.PostRequest(getWebsiteUrl()+"/sync/document_tag.php", postData));
                Log.d("DocumentTagTSAResp",response);
                Log.d("APISyncCount",String.valueOf(APICount++));
                JSONObject responseobj = new JSONObject(response);
                // Storing the server id means later updates use edit instead of add.
                documentTagdevice.setDocumentTagId(responseobj.getLong("document_tag_id"));
                documentTagdevice.setRevisionNumberDataRemote(responseobj.getLong("revision_number_data"));
                documentTagdevice.setRevisionNumberDataLocal(responseobj.getLong("revision_number_data"));
                Log.d("DocumentTagTDAO",documentTagdevice.toJSON().toString());
            } catch (Exception e) {
                cf.LogOutput("DocumentTagTDAE",e);
                e.printStackTrace();
            }
        } else {
            Log.d("ERROR", "Document has not yet Synced");
        }
    }

    /**
     * Server fields overwrite the local tag one by one. If a later field fails to read, the fields
     * set before it keep their new values.
     */
    public void UpdateDocumentTagInDevice(JSONObject DocumentTagFromServer, DocumentTag documentTag){
        try {
            Log.d("DocumentTagTDUI",DocumentTagFromServer.toString());
            documentTag.setDocumentTagId(DocumentTagFromServer.getLong("document_tag_id"));
            documentTag.setTagValue(DocumentTagFromServer.getString("tag_value"));
            documentTag.setIsDeleted(DocumentTagFromServer.getInt("is_deleted") != 0);
            documentTag.setCreatedTimeDevice(cf.DateStringToMillis(DocumentTagFromServer.getString("created_at")));
            documentTag.setModifiedTimeDevice(cf.DateStringToMillis(DocumentTagFromServer.getString("last_updated_at")));
            documentTag.setRevisionNumberDataRemote(DocumentTagFromServer.getLong("revision_number_data"));
            documentTag.setRevisionNumberDataLocal(DocumentTagFromServer.getLong("revision_number_data"));
            Log.d("DocumentTagTDUO",documentTag.toJSON().toString());
        } catch (Exception e) {
            cf.LogOutput("DocumentTagTDUE",e);
            e.printStackTrace();
        }
    }

    /**
     * Nothing here checks the network or the ids. Callers in this class call it only after
     * checking the network, from UpdateDocumentTag or from DocumentTagSync.
     */
    public void UpdateDocumentTagInServer(DocumentTag documentTag) {
        DocumentTag documentTagdevice = DocumentTag.findById(DocumentTag.class, documentTag.getId());
        Log.d("DocumentTagTSUI",documentTagdevice.toJSON().toString());
        HashMap<String, String> postData = new HashMap<>();
        postData.put("method", "edit");
        postData.put("document_id", documentTagdevice.getDocument().getDocumentId()+"");
        postData.put("document_tag_id", documentTagdevice.getDocumentTagId()+"");
        postData.put("tag_value", documentTagdevice.getTagValue()+"");
        postData.put("revision_number_data", documentTagdevice.getRevisionNumberDataLocal()+"");
        postData.put("is_deleted", (documentTagdevice.isDeleted() ? 1 : 0)+"");
        postData.put("last_updated_at", (documentTagdevice.getModifiedTimeDevice()-getServerTimeDifference()) + "");
        try {
            Log.d("DocumentTagTSuReq",documentTagdevice.toString());
            String response = cf.decrypt(cf.PostRequest(getWebsiteUrl()+"/sync/document_tag.php", postData));
            Log.d("DocumentTagTSUResp",response);
            Log.d("APISyncCount",String.valueOf(APICount++));
            JSONObject responseobj = new JSONObject(response);
            long revisionNumberData = responseobj.getLong("revision_number_data");
            documentTagdevice.setRevisionNumberDataRemote(revisionNumberData);
            documentTagdevice.setRevisionNumberDataLocal(revisionNumberData);
            Log.d("DocumentTagTSUO",responseobj.toString());
        } catch (Exception e) {
            cf.LogOutput("DocumentTagTSUE",e);
            e.printStackTrace();
        }
    }

    /**
     * This follows the same rules as UpdateDocumentFile: without a server id the tag is added, and
     * when the local revision is ahead it is edited. On the UI thread the call is rerun on a new
     * thread.
     */
    public void UpdateDocumentTag(DocumentTag documentTag){
        final DocumentTag documentTagdevice = DocumentTag.findById(DocumentTag.class, documentTag.getId());
        if(cf.is_network_availble()) {
            if (!cf.isUIThread()) {
                if (documentTagdevice.getDocumentTagId() == 0) {
                    AddDocumentTagToServer(documentTagdevice);
                } else if (documentTagdevice.getDocumentTagId() > 0 && documentTagdevice.getRevisionNumberDataLocal() > documentTagdevice.getRevisionNumberDataRemote()) {
                    UpdateDocumentTagInServer(documentTagdevice);
                }
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UpdateDocumentTag(documentTagdevice);
                    }
                }).start();
            }
        }
    }

    // Keeps only the addons whose source document belongs to the current user
    public List<DocumentAddon> FilterUserDocumentAddons(List<DocumentAddon> documentAddonList){
        List<DocumentAddon> documentAddons = new ArrayList<>();
        for(int i=0;i<documentAddonList.size();i++){
            // Addons without a source document are always dropped.
            if(documentAddonList.get(i).getSourceDocument()!=null) {
                if (documentAddonList.get(i).getSourceDocument().getUserId() == getUserId()) {
                    documentAddons.add(documentAddonList.get(i));
                }
            }

        }
        return documentAddons;
    }
    public List<DocumentAddon> ListDocumentAddonsByDocument(Document document){
        return FilterUserDocumentAddons(DocumentAddon.find(DocumentAddon.class,"source_document = ? and is_deleted = ?",String.valueOf(document.getId()),String.valueOf(0)));
    }
    public List<DocumentAddon> ListDocumentAddonsByDocumentNot(Document document,int addonType){
        return FilterUserDocumentAddons(DocumentAddon.find(DocumentAddon.class,"source_document = ? and is_deleted = ? and addon_type != ?",String.valueOf(document.getId()),String.valueOf(0),String.valueOf(addonType)));
    }
    public List<DocumentAddon> ListDocumentAddonsByDestinationDocument(Document destinationDocument){
        return FilterUserDocumentAddons(DocumentAddon.find(DocumentAddon.class,"destination_document = ? and is_deleted = ?",String.valueOf(destinationDocument.getId()),String.valueOf(0)));
    }
    public List<DocumentAddon> ListDocumentAddons(){
        return FilterUserDocumentAddons(DocumentAddon.find(DocumentAddon.class,"is_deleted = ?",String.valueOf(0)));
    }
    /**
     * Only addon types 1 to 4 are returned, ordered by TOC number and then page number. A null
     * document gives an empty list.
     */
    public List<DocumentAddon> ListAllLinkedDocumentAddonsByDocument(Document document){
        List<DocumentAddon> documentAddons  = new ArrayList<>();
        if(document!=null) {
            String[] params = {String.valueOf(document.getId()), "1", "2", "3", "4",String.valueOf(0)};
            // For a "dir" document, each file is resolved to a document by its location. Files
            // that resolve to a non-dir document contribute that document's addons; the others
            // contribute addons linked to the file itself. Each group is sorted on its own, in
            // file order.
            if(document.getExtension().equals("dir")){
                List<DocumentFile> documentFiles = ListDocumentFilesByDocument(document);
                for(int i=0;i<documentFiles.size();i++){
                    Document document1 =  getDocumentbyLocation(documentFiles.get(i).getFileLocationLocal(),documentFiles.get(i).getFileLocationRemote());

                    if(document1==null || document1.getExtension().equals("dir")){
                        documentAddons.addAll(DocumentAddon.find(DocumentAddon.class,"source_document_file = ? and (addon_type = ? or addon_type = ? or addon_type = ? or addon_type = ?) and is_deleted = ? ", new String[]{String.valueOf(documentFiles.get(i).getId()), "1","2","3","4", String.valueOf(0)},null,"source_toc_number ASC,source_page_number ASC", null));
                    }else{
                        documentAddons.addAll(DocumentAddon.find(DocumentAddon.class,"source_document = ? and (addon_type = ? or addon_type = ? or addon_type = ? or addon_type = ?) and is_deleted = ? ", new String[]{String.valueOf(document1.getId()), "1","2","3","4", String.valueOf(0)},null,"source_toc_number ASC,source_page_number ASC", null));
                    }
                }
            }else{
                documentAddons.addAll(DocumentAddon.find(DocumentAddon.class,"source_document = ? and (addon_type = ? or addon_type = ? or addon_type = ? or addon_type = ?) and is_deleted = ? ", params,null,"source_toc_number ASC,source_page_number ASC", null));
            }
            // The user filter runs after all queries, so it also applies to the addons collected
            // per file.
            documentAddons = FilterUserDocumentAddons(documentAddons);
        }
        return documentAddons;
    }

    /**
     * The addon is only saved on the device here; no request is sent.
     */
    public DocumentAddon addDocumentAddonQuite(int addonType, String destinationData, Document sourceDocument,
                                               DocumentFile sourceDocumentFile,
                                               int sourcePageNumber,
                                               int sourceTocNumber, float sourcePageXCo, float sourcePageYCo, float sourcePageZoomLevel,
                                               long sourceXCo, long sourceYCo,
                                               Document destinationDocument,
                                               DocumentFile destinationDocumentFile,
                                               int destinationPageNumber, int destinationTocNumber, float destinationZoomLevel){
        DocumentAddon documentAddon = new DocumentAddon(addonType, destinationData, sourceDocument, sourceDocumentFile, sourcePageNumber,
                sourceTocNumber, sourcePageXCo, sourcePageYCo, sourcePageZoomLevel,
                sourceXCo, sourceYCo,
                destinationDocument, destinationDocumentFile, destinationPageNumber, destinationTocNumber, destinationZoomLevel);
        documentAddon.save();
        return  documentAddon;
    }

    public DocumentAddon getDocumentAddonByDocumentAddonId(long documentAddonId){
        try {
            return DocumentAddon.find(DocumentAddon.class, "document_addon_id = ?", String.valueOf(documentAddonId)).get(0);
        } catch(Exception e) {
            return null;
        }

    }



    /**
     * The addon is marked deleted on the device. The change is sent to the server only if the
     * addon already has a server id.
     */
    public void deleteDocumentAddon(DocumentAddon documentAddon){
        DocumentAddon documentAddondevice=DocumentAddon.findById(DocumentAddon.class,documentAddon.getId());
        documentAddondevice.Delete();
        if(documentAddondevice.getDocumentAddonId()>0) {
            UpdateDocumentAddon(documentAddondevice);
        }
    }

    /**
     * The format is the same as for tags: "-1" followed by the server ids of the current user's
     * changed addons.
     */
    public String getDeviceUpdatedDocumentAddons(){
        List<DocumentAddon> dtlist = DocumentAddon.find(DocumentAddon.class, "revision_number_data_local != revision_number_data_remote and document_addon_id!=0");
        List<DocumentAddon> dtlistfiltered = FilterUserDocumentAddons(dtlist);
        String serverDocsString = "-1";
        for (int i = 0; i < dtlistfiltered.size(); i++) {
            serverDocsString = serverDocsString + "," + dtlistfiltered.get(i).getDocumentAddonId();
        }

        return  serverDocsString;
    }

    //############################## DOCUMENT Related functions ###############################

    // ##################################################################################
    // ################### DOCUMENT ADD ON SECTION PART START ###############################
    // ##################################################################################

    //************** Syncs the document addons between the device and the server *****************

    public void DocumentAddonSync()
    {
        // Exit if Network is unavailable
        if(!cf.is_network_availble()) return;

        try
        {
            long last_sync_time = cf.getFromSharedPreferencesLong("LastDocumentAddonSyncDevice",0);
            // The time is taken before the request. An addon edited while this sync runs has a
            // later modified time and is picked up by the next sync.
            long current_sync_time = System.currentTimeMillis();
            // We need to get the whole list of Note Ids that is present in the phone so that
            // if there is an edit in the server , then the edited note will be send back to the mobile

            String NoteIdList = getDeviceUpdatedDocumentAddons();

            HashMap<String,String> map = new HashMap<>();
            map.put("method","retrieve");
            // Device time is turned into server time by subtracting the difference. For example, a
            // last sync of 1,000,000 with a difference of 5,000 asks for changes after 995,000.
            map.put("modified_after",""+(last_sync_time - getServerTimeDifference()));
            map.put("document_addon_id_list",NoteIdList);
            Log.d("DocumentAddonSyncReq",""+map.toString());

            String Response = cf.decrypt(cf.PostRequest(getWebsiteUrl()+"/sync/document_addon.php",map,false));
            Log.d("DocumentAddonSyncResp",Response);

            // The post-increment logs the count before this call, so the first call logs 0.
            Log.d("APISyncCount",""+APICount++);

            // We are getting a list of document addons that were modified
            // We need to process each one at a time and save the shared preference of last sync time

            JSONArray array = new JSONArray(Response);
            for(int i=0;i<array.length();i++)
            {
                // A non-object element throws ClassCastException, which ends the whole sync
                // without saving the sync time.
                JSONObject obj = (JSONObject)array.get(i);

                // Getting the Document Addon object for the Document Addon Id
                DocumentAddon DocAddOnObj = getDocumentAddonByDocumentAddonId(obj.getLong("document_addon_id"));

                //Processing the Document Addon
                ProcessDocumentAddon(obj,DocAddOnObj);
            }

            // Send the document addons that are not yet on the server

            List<DocumentAddon> DOAObjectList = ListDocumentAddons();
            for(int i=0;i<DOAObjectList.size();i++)
            {
                // An id of 0 means the server has not assigned one yet, so the addon has never
                // been uploaded.
                if(DOAObjectList.get(i).getDocumentAddonId() == 0)
                {
                    UpdateDocumentAddon(DOAObjectList.get(i));
                }
            }

            // The sync time is saved only after both the download and the upload finish. Any
            // exception above skips this line, so the next run asks again from the older time and
            // no change made in between is missed.
            cf.setSharedPreferencesLong("LastDocumentAddonSyncDevice",current_sync_time);
        }
        catch (Exception e)
        {
            Log.d("DocumentAddonSync","Error");
            cf.LogOutput("DocumentAddonSync",e);
        }
    }

    //****************************************************************************
    //**************** Private Functions for Document Add on Section *************
    //****************************************************************************

    private void ProcessDocumentAddon(JSONObject obj, DocumentAddon DocAddObj)
    {
        // If Device Document Addon is not available, then simply add the addon to device

        if(DocAddObj == null) { AddDocumentAddonToDevice(obj); }

        // This is the case where there is already an addon present in device.
        // Must perform comparison based on revision number and the modified time

        else
        {
            Long doc_last_modified_time_server;
            try
            {
                doc_last_modified_time_server = cf.DateStringToMillis(obj.getString("last_updated_at"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // An unreadable server time counts as 0, so in a conflict the device copy wins
                // whenever its adjusted time is above 0.
                doc_last_modified_time_server = 0L;
            }

            Long doc_last_modified_time_device = DocAddObj.getModifiedTimeDevice();

            long doc_local_rev_no = DocAddObj.getRevisionNumberDataLocal();
            long doc_server_rev_no = DocAddObj.getRevisionNumberDataRemote();

            // local_rev_check means the device holds edits not yet sent. remote_rev_check means
            // the server holds a revision newer than the one last received. When neither is true,
            // the addon is left as it is.
            boolean remote_rev_check = false;
            boolean local_rev_check = false;

            // Check to see if remote revision number is lesser than local revision number
            if(doc_local_rev_no > doc_server_rev_no)
            {
                local_rev_check  = true;
            }

            // Check to see if server revision number is lesser than the nw revision number
            try
            {
                // This compares against the revision last received from the server, not the local
                // one, so a device edit alone never counts as a server change.
                if (obj.getLong("revision_number_data") > DocAddObj.getRevisionNumberDataRemote())
                {
                    remote_rev_check = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A missing or unreadable server revision is treated as a server change, so the
                // server copy is taken unless the device also changed.
                remote_rev_check = true;
            }

            // Only the device copy changed: send it to the server
            if(remote_rev_check == false && local_rev_check == true)
            {
                UpdateDocumentAddonInServer(DocAddObj);
            }
            // Only the server copy changed: update the device copy
            else if(remote_rev_check == true && local_rev_check == false)
            {
                UpdateDocumentAddonInDevice(obj,DocAddObj);
            }
            // Both changed: the later modification wins
            else if(remote_rev_check == true && local_rev_check == true)
            {
                // Both times are on the server clock before they are compared. A device time of
                // 10,000 with a difference of 2,000 becomes 8,000, which beats a server time of
                // 7,500, so the device copy is sent. Equal times go to the server copy.
                if((doc_last_modified_time_device - getServerTimeDifference()) > doc_last_modified_time_server)
                {
                    UpdateDocumentAddonInServer(DocAddObj);
                }
                else
                {
                    UpdateDocumentAddonInDevice(obj,DocAddObj);
                }
            }
            else if(remote_rev_check == true || local_rev_check == true)
            {
                try
                {
                    Log.d("DocumentAddonSync", "MissedCase: ST" + doc_last_modified_time_server + " DT:" + doc_last_modified_time_device + " RR:" + obj.getLong("revision_number_data") + " DRR:" + DocAddObj.getRevisionNumberDataRemote() + " DRL:" + DocAddObj.getRevisionNumberDataLocal());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    //##############################################################################
    //************************* Add Document Add on section **********************
    //##############################################################################

    public void AddDocumentAddonToDevice(JSONObject obj)
    {
        // Only an addon not marked deleted is stored, so a deleted addon the device has never seen
        // is ignored. Missing documents and files are fetched first so the new addon can reference
        // them.
        try
        {
            // If addon is deleted, then do not add the addon
            if(obj.getInt("is_deleted") == 0)
            {
                Document sourceDocument = getDocumentByDocumentId(obj.getLong("source_document_id"));
                Document destinationDocument = getDocumentByDocumentId(obj.getLong("destination_document_id"));

                DocumentFile sourceDocumentFile = getDocumentFileByDocumentFileId(obj.getLong("source_document_file_id"));
                DocumentFile destinationDocumentFile = getDocumentFileByDocumentFileId(obj.getLong("destination_document_file_id"));

                Log.d("DocumentAddonTDAI",""+obj.toString());

                // If the source or destination document or file is not on the device, fetch it from the server
                if((sourceDocument == null) && (obj.getLong("source_document_id") > 0))
                {
                    JSONObject sourceDocumentJson = getDocumentFromServer(obj.getLong("source_document_id"));

                    if(sourceDocumentJson != null)
                    {
                        AddDocumentToDevice(sourceDocumentJson);

                        // The document is read back from the device after adding, so the addon
                        // references the stored row rather than the JSON.
                        sourceDocument = getDocumentByDocumentId(obj.getLong("source_document_id"));

                        // To import the associated data of the document recently added to device.
                        DocumentAssociatedDataSyncIntermediate(sourceDocument);
                    }
                }

                if((destinationDocument == null) && (obj.getLong("destination_document_id") > 0))
                {
                    JSONObject destinationDocumentJson = getDocumentFromServer(obj.getLong("destination_document_id"));

                    if(destinationDocumentJson != null)
                    {
                        AddDocumentToDevice(destinationDocumentJson);

                        destinationDocument = getDocumentByDocumentId(obj.getLong("destination_document_id"));

                        // To import the associated data of the document recently added to device.
                        DocumentAssociatedDataSyncIntermediate(destinationDocument);
                    }
                }

                if(sourceDocumentFile == null && obj.getLong("source_document_file_id") > 0)
                {
                    JSONObject sourceDocumentFileJson = getDocumentFileFromServer(obj.getLong("source_document_file_id"));

                    if(sourceDocumentFileJson != null)
                    {
                        AddDocumentFileToDevice(sourceDocumentFileJson);

                        sourceDocumentFile = getDocumentFileByDocumentFileId(obj.getLong("source_document_file_id"));
                    }
                }

                if(destinationDocumentFile == null && obj.getLong("destination_document_file_id") > 0)
                {
                    JSONObject destinationDocumentFileJson = getDocumentFileFromServer(obj.getLong("destination_document_file_id"));

                    if(destinationDocumentFileJson != null)
                    {
                        AddDocumentFileToDevice(destinationDocumentFileJson);

                        destinationDocumentFile = getDocumentFileByDocumentFileId(obj.getLong("destination_document_file_id"));
                    }
                }

                // Both revision numbers take the server value, so the new addon counts as
                // unchanged on both sides and is not sent back.
                DocumentAddon addonObj = new DocumentAddon(obj.getLong("document_addon_id"),obj.getInt("addon_type"),obj.getString("description"),sourceDocument,sourceDocumentFile,obj.getInt("source_toc_number"),obj.getInt("source_page_number"),(float)obj.getDouble("source_progress"),(float)obj.getDouble("position_x"),(float)obj.getDouble("position_y"),obj.getLong("caret_position"),obj.getLong("caret_length"),destinationDocument,destinationDocumentFile,obj.getInt("destination_toc_number"),obj.getInt("destination_page_number"),(float)obj.getDouble("destination_progress"),obj.getLong("revision_number_data"),obj.getLong("revision_number_data"),obj.getString("extra_info"),(obj.getInt("is_deleted") !=0),0L,cf.DateStringToMillis(obj.getString("last_updated_at")),cf.DateStringToMillis(obj.getString("created_at")));
                addonObj.save();
                Log.d("DocumentAddonTDAO",""+addonObj.toJSON().toString());
            }
        }
        catch (Exception e)
        {
            // A missing key or failed parse drops the whole addon. Documents or files already
            // added above stay on the device.
            cf.LogOutput("DocumentAddonTDAE",e);
            e.printStackTrace();
        }
    }

    public void AddDocumentAddonToServer(DocumentAddon addonObj_x)
    {
        try
        {
            // The addon is reloaded from storage by its row id, so the latest saved values are
            // sent rather than the caller's copy.
            DocumentAddon addonObj = DocumentAddon.findById(DocumentAddon.class,addonObj_x.getId());

            // This is a sanity check function that will not process the document Addon until the Source Document n User is not available
            // Function will also exit if user ID is not a match

            if ((addonObj.getSourceDocument().getDocumentId() > 0) && addonObj.isDeleted() == false)
            {
                // If getUserId() returns null, calling longValue() on it throws and the outer
                // catch returns without sending.
                if (addonObj.getSourceDocument().getUserId() == getUserId().longValue())
                {
                    if(cf.is_network_availble() == true)
                    {
                        // Process only when the document Add on is not yet on the server

                        if(addonObj.getDocumentAddonId() == 0)
                        {
                            Log.d("DocumentAddonTSAI", "" + addonObj.toJSON().toString());
                            HashMap<String, String> map = new HashMap<String, String>();

                            map.put("method", "add");
                            map.put("addon_type", ""+addonObj.getAddonType());
                            map.put("description", ""+addonObj.getDescription());

                            try
                            {
                                map.put("source_document_id", "" + addonObj.getSourceDocument().getDocumentId());
                            }
                            catch (Exception e)
                            {
                                // A missing source document sends "0", which means no link; the
                                // file and destination fields below follow the same rule.
                                map.put("source_document_id", "0");
                            }

                            try
                            {
                                map.put("source_document_file_id", "" + addonObj.getSourceDocumentFile().getDocumentFileId());
                            }
                            catch (Exception e)
                            {
                                map.put("source_document_file_id", "0");
                            }

                            map.put("source_toc_number", ""+addonObj.getSourceTocNumber());
                            map.put("source_page_number", ""+addonObj.getSourcePageNumber());
                            map.put("source_progress", ""+addonObj.getSourceProgress());

                            map.put("position_x", ""+addonObj.getPositionX());
                            map.put("position_y", ""+addonObj.getPositionY());

                            map.put("caret_position", ""+addonObj.getCaretPosition());
                            map.put("caret_length", ""+addonObj.getCaretLength());

                            try
                            {
                                map.put("destination_document_id", "" + addonObj.getDestinationDocument().getDocumentId());
                            }
                            catch (Exception e)
                            {
                                map.put("destination_document_id", "0");
                            }

                            try
                            {
                                map.put("destination_document_file_id", "" + addonObj.getDestinationDocumentFile().getDocumentFileId());
                            }
                            catch (Exception e)
                            {
                                map.put("destination_document_file_id", "0");
                            }

                            map.put("destination_toc_number", ""+addonObj.getDestinationTocNumber());
                            map.put("destination_page_number", ""+addonObj.getDestinationPageNumber());
                            map.put("destination_progress", ""+addonObj.getDestinationProgress());

                            map.put("extra_info", ""+addonObj.getExtraInfo());

                            map.put("revision_number_data", ""+addonObj.getRevisionNumberDataLocal());
                            map.put("is_deleted", ""+((addonObj.isDeleted()) ? 1:0));

                            // Both times are sent on the server clock by subtracting the
                            // difference.
                            map.put("created_at", ""+(addonObj.getCreatedTimeDevice() - getServerTimeDifference()));
                            map.put("last_updated_at", ""+(addonObj.getModifiedTimeDevice() - getServerTimeDifference()));

                            try
                            {
                                Log.d("DocumentAddonTSAReq", "" + map.toString());

                                // Server request is sent with server time as last modified time

                                String Response = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_addon.php", map));
                                Log.d("DocumentAddonTSAResp", Response);

                                Log.d("APISyncCount", "" + APICount++);

                                JSONObject obj = new JSONObject(Response);
                                // Both revision numbers take the server's value, so the addon is
                                // no longer seen as changed on the device.
                                addonObj.setDocumentAddonId(obj.getLong("document_addon_id"));

                                addonObj.setRevisionNumberDataRemote(obj.getLong("revision_number_data"));
                                addonObj.setRevisionNumberDataLocal(obj.getLong("revision_number_data"));
                                Log.d("DocumentAddonTSAO", "" + obj.toString());
                            }
                            catch (Exception e)
                            {
                                cf.LogOutput("DocumentAddonTSAE", e);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // In case of an error due to invalid id, the function will simply return.
        }
    }

    //##############################################################################
    //********* Update Document Add on section on Device and Serverial *************
    //##############################################################################

    public void UpdateDocumentAddonInDevice(JSONObject obj,DocumentAddon addonObj)
    {
        try
        {
            // Every field is overwritten with the server copy. If a key is missing, the fields set
            // before it keep their new values and the rest keep their old ones.
            Log.d("DocumentAddonTDUi",""+obj.toString());

            addonObj.setDocumentAddonId(obj.getLong("document_addon_id"));

            addonObj.setAddonType(obj.getInt("addon_type"));
            addonObj.setDescription(obj.getString("description"));

            addonObj.setSourceDocument(getDocumentByDocumentId(obj.getLong("source_document_id")));
            addonObj.setSourceDocumentFile(getDocumentFileByDocumentFileId(obj.getLong("source_document_file_id")));

            addonObj.setSourceTocNumber(obj.getInt("source_toc_number"));
            addonObj.setSourcePageNumber(obj.getInt("source_page_number"));

            addonObj.setPositionX((float)obj.getDouble("position_x"));
            addonObj.setPositionY((float)obj.getDouble("position_y"));

            addonObj.setCaretPosition(obj.getLong("caret_position"));
            addonObj.setCaretLength(obj.getLong("caret_length"));

            addonObj.setDestinationDocument(getDocumentByDocumentId(obj.getLong("destination_document_id")));
            addonObj.setDestinationDocumentFile(getDocumentFileByDocumentFileId(obj.getLong("destination_document_file_id")));

            addonObj.setDestinationTocNumber(obj.getInt("destination_toc_number"));
            addonObj.setDestinationPageNumber(obj.getInt("destination_page_number"));
            addonObj.setDestinationProgress((float)obj.getDouble("destination_progress"));

            addonObj.setExtraInfo(obj.getString("extra_info"));
            addonObj.setIsDeleted((obj.getInt("is_deleted")!=0));

            addonObj.setCreatedTimeDevice(cf.DateStringToMillis(obj.getString("created_at")));
            addonObj.setModifiedTimeDevice(cf.DateStringToMillis(obj.getString("last_updated_at")));

            // Setting local and remote to the same revision marks the addon as matching the
            // server.
            addonObj.setRevisionNumberDataRemote(obj.getLong("revision_number_data"));
            addonObj.setRevisionNumberDataLocal(obj.getLong("revision_number_data"));

            Log.d("DocumentAddonTDUO", "" + addonObj.toJSON().toString());
        }
        catch (Exception e)
        {
            cf.LogOutput("DocumentAddonTDUE",e);
            e.printStackTrace();
            Log.d("UpdDocAddonInDevice", "JSON Error: " + obj.toString());
            Log.d("UpdDocAddonInDevice", e.getStackTrace().toString());
        }
    }

    public void UpdateDocumentAddonInServer(DocumentAddon addonObject_x)
    {
        // The addon is reloaded by row id so the latest saved copy is sent. Unlike the file and
        // destination fields, the source document is read without a guard. A null source document
        // throws to the caller, which in DocumentAddonSync stops the sync before the sync time is
        // saved.
        DocumentAddon addonObject = DocumentAddon.findById(DocumentAddon.class,addonObject_x.getId());
        Log.d("DocumentAddonTSUI", "" + addonObject.toJSON().toString());

        //Update the server with modified data by adding the server time difference
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("method", "edit");
        map.put("document_addon_id",""+addonObject.getDocumentAddonId());

        map.put("addon_type", ""+addonObject.getAddonType());
        map.put("description", ""+addonObject.getDescription());

        map.put("source_document_id", ""+addonObject.getSourceDocument().getDocumentId());

        try
        {
            map.put("source_document_file_id", "" + addonObject.getSourceDocumentFile().getDocumentFileId());
        }
        catch (Exception e)
        {
            map.put("source_document_file_id", "0");
        }

        map.put("source_toc_number", ""+addonObject.getSourceTocNumber());
        map.put("source_page_number", ""+addonObject.getSourcePageNumber());
        map.put("source_progress", ""+addonObject.getSourceProgress());

        map.put("position_x", ""+addonObject.getPositionX());
        map.put("position_y", ""+addonObject.getPositionY());

        map.put("caret_position", ""+addonObject.getCaretPosition());
        map.put("caret_length", ""+addonObject.getCaretLength());

        try
        {
            map.put("destination_document_id", "" + addonObject.getDestinationDocument().getDocumentId());
        }
        catch (Exception e)
        {
            map.put("destination_document_id", "0");
        }

        try
        {
            map.put("destination_document_file_id", "" + addonObject.getDestinationDocumentFile().getDocumentFileId());
        }
        catch (Exception e)
        {
            map.put("destination_document_file_id", "");
        }

        map.put("destination_toc_number", ""+addonObject.getDestinationTocNumber());
        map.put("destination_page_number", ""+addonObject.getDestinationPageNumber());
        map.put("destination_progress", ""+addonObject.getDestinationProgress());

        map.put("extra_info", ""+addonObject.getExtraInfo());

        // Server request is sent with server time as last modified time
        map.put("last_updated_at", ""+(addonObject.getModifiedTimeDevice() - getServerTimeDifference()));
        // The local revision is sent. The revision in the reply then replaces both numbers.
        map.put("revision_number_data", ""+addonObject.getRevisionNumberDataLocal());
        map.put("is_deleted", ""+((addonObject.isDeleted()) ? 1:0));

        try
        {
            Log.d("DocumentAddonTSUReq",""+map.toString());

            String Response = cf.decrypt(cf.PostRequest( getWebsiteUrl()+"/sync/document_addon.php",map));
            Log.d("DocumentAddonTSUResp",Response);

            Log.d("APISyncCount",""+APICount++);

            JSONObject obj = new JSONObject(Response);

            long Revision_n = obj.getLong("revision_number_data");
            addonObject.setRevisionNumberDataRemote(Revision_n);
            addonObject.setRevisionNumberDataLocal(Revision_n);

            Log.d("DocumentAddonTSUO",""+obj.toString());
        }
        catch (Exception e)
        {
            cf.LogOutput("DocumentAddonTSUE",e);
            e.printStackTrace();
        }
    }

    public void UpdateDocumentAddon(final DocumentAddon documentAddonDevicef)
    {
        final DocumentAddon Obj = DocumentAddon.findById(DocumentAddon.class,documentAddonDevicef.getId());
        // Network access is not allowed on the UI thread, so run it on a background thread there
        if(!cf.isUIThread())
        {
            // An id of 0 adds the addon to the server. A positive id is edited only when the
            // device holds a newer revision. Any other id is left alone.
            if(Obj.getDocumentAddonId() == 0)
            {
                AddDocumentAddonToServer(Obj);
            }
            else if(Obj.getDocumentAddonId() > 0)
            {
                if(Obj.getRevisionNumberDataLocal() > Obj.getRevisionNumberDataRemote())
                {
                    UpdateDocumentAddonInServer(Obj);
                }
            }
        }
        else
        {
            // The call returns at once and the upload finishes later on the new thread, which
            // reloads the addon and runs the same checks.
            new Thread(new Runnable()
            {
                public void run()
                {
                    UpdateDocumentAddon(Obj);
                }
            }).start();
        }
    }

    // ##################################################################################
    // ################### DOCUMENT ADD ON SECTION PART END #################################
    // ##################################################################################


    public void DocumentTrackingSync()
    {
        // Exit if Network is unavailable
        if(!cf.is_network_availble()) return;

        // Only tracking records of the current user are considered.
        List<DocumentTracking> DTObjectList = DocumentTracking.find(DocumentTracking.class,"user_id = ?",String.valueOf(getUserId()));

        List<DocumentTracking> DTObjectList_Final = new ArrayList<>();

        for(int i=0;i<DTObjectList.size();i++)
        {
            // Proceed only if document or document file is available
            if((DTObjectList.get(i).getDocument() != null && DTObjectList.get(i).getDocument().getId() > 0 && DTObjectList.get(i).getDocument().getDocumentId() > 0)
                    || (DTObjectList.get(i).getDocumentFile() != null && DTObjectList.get(i).getDocumentFile().getId() > 0 && DTObjectList.get(i).getDocumentFile().getDocumentFileId() > 0)
                    || (DTObjectList.get(i).getDocumentFile() != null && DTObjectList.get(i).getDocumentFile().getId() == 0 && DTObjectList.get(i).getDocumentFile().getDocumentFileId() == 0))
            {
                DTObjectList_Final.add(DTObjectList.get(i));
            }
            // Just clear the document tracking object if document and Document file does not exist
            else
            {
                try
                {
                    Log.d("TrackingSyncN",DTObjectList.get(i).toJSON().toString());
                }
                catch (Exception e)
                {
                }
                // Delete the tracking record if it ended more than 7 days ago
                if(System.currentTimeMillis() - DTObjectList.get(i).getEndTime() > (1000L * 60 * 60 * 24 * 7))
                {
                    // The limit is 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms. Newer records that
                    // fail the check stay for a later run.
                    DTObjectList.get(i).delete();
                }
            }
        }

        JSONArray array = new JSONArray();

        for(int i=0;i<DTObjectList_Final.size();i++)
        {
            DocumentTracking DTObj = DTObjectList_Final.get(i);

            long DocumentId = 0;
            long DocumentFileId = 0;
            long StoreBookId = 0;
            long StoreFileId = 0;
            long SubjectId = 0;

            long TocNumber = 0;
            long PageNumber = 0;

            long StartTime = 0;
            long EndTime = 0;
            long CreatedTime = 0;

            try
            {
                if(DTObj.getDocument() != null)
                {
                    DocumentId = DTObj.getDocument().getDocumentId();
                }
                if(DTObj.getDocumentFile() != null)
                {
                    DocumentFileId = DTObj.getDocumentFile().getDocumentFileId();
                }

                try
                {
                    // A missing or unparseable store id leaves 0.
                    StoreBookId = Long.parseLong(DTObj.getDocument().getStoreId());
                }
                catch (Exception e){ }

                try
                {
                    if(Long.parseLong(DTObj.getDocument().getStoreFileId()) > 0)
                    {
                        StoreFileId = Long.parseLong(DTObj.getDocument().getStoreFileId());
                    }
                }
                catch (Exception e){ }

                try
                {
                    // The document file's store file id replaces the document's when both are
                    // above 0.
                    if(DTObj.getDocumentFile().getStoreFileId() > 0)
                    {
                        StoreFileId = DTObj.getDocumentFile().getStoreFileId();
                    }
                }
                catch (Exception e){ }

                try
                {
                    SubjectId = DTObj.getDocument().getSubject().getSubjectId();
                }
                catch (Exception e)
                {
                    // When the document has no subject, the "All Subjects" subject is used. If
                    // that lookup also fails, the outer catch deletes the record.
                    SubjectId = getSubject("All Subjects").getSubjectId();
                }

                TocNumber = DTObj.getTocNumber();
                PageNumber = DTObj.getPageNumber();

                StartTime = DTObj.getStartTime();
                EndTime = DTObj.getEndTime();
                CreatedTime = DTObj.getEndTime();

                JSONObject obj = new JSONObject();

                obj.put("document_id",DocumentId);
                obj.put("document_file_id",DocumentFileId);

                obj.put("store_book_id",StoreBookId);
                obj.put("store_file_id",StoreFileId);

                obj.put("subject_id",SubjectId);

                obj.put("toc_number",TocNumber);
                obj.put("page_number",PageNumber);

                // Times are sent on the server clock by subtracting the difference.
                obj.put("start_time",(StartTime - getServerTimeDifference()));
                obj.put("end_time",(EndTime - getServerTimeDifference()));
                obj.put("created_at",(CreatedTime - getServerTimeDifference()));

                array.put(obj);
            }
            catch (Exception e)
            {
                // Delete the corrupted record if it is not possible to make JSON out of it
                DTObj.delete();
            }
        }

        HashMap<String , String> map = new HashMap<String,String>();

        map.put("method","upload");
        // The whole batch goes in one request. An empty batch is still sent as "[]".
        map.put("data",""+array.toString());

        try
        {
            JSONObject json_obj = new JSONObject(cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_tracking.php", map)));
            // Records are deleted only on status 200. A network, decrypt or parse failure leaves
            // them for the next sync.
            if (json_obj.getLong("status") == 200)
            {
                // Assuming that the server has successfully saved the data, we can delete the current dataset
                for (int i = 0; i < DTObjectList_Final.size(); i++)
                {
                    DTObjectList_Final.get(i).delete();
                }
            }
        }
        catch (Exception e)
        {}

        Log.d("TrackingSync",array.toString());
    }

    // This function returns the streams available for the given semester
    public ArrayList<String> getStreamsAutoPop(String program, String campus,int semester)
    {
        HashMap<String,String > map = new HashMap<>();

        map.put("semester",""+semester);

        String Response = cf.GetRequest(getWebsiteUrl()+"/user/profile_get_streams.php",map);
        ArrayList<String> Streams = new ArrayList<>();

        try
        {
            // A response that is not a JSON array gives an empty list rather than an error.
            JSONArray array = new JSONArray(Response);

            for(int i=0;i<array.length();i++)
            {
                Streams.add(array.get(i).toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return Streams;
    }

    // This function returns the subjects available for the given semester and stream
    public ArrayList<String> getSubjectsAutoPop(String program, String campus,int semester, String stream)
    {
        HashMap<String,String > map = new HashMap<>();

        map.put("semester",""+semester);
        map.put("department",""+stream);
        // The stream is URL-encoded into the query string and is also passed in the map.
        String Request = getWebsiteUrl()+"/user/profile_get_subjects.php?semester="+semester+"&department="+cf.urlEncode(stream);


        String Response = cf.GetRequest(Request,map,false);


        ArrayList<String> Subjects = new ArrayList<>();

        try
        {
            // A "No Subjects" reply gives an empty list without parsing.
            if(!Response.contains("No Subjects"))
            {
                JSONArray array = new JSONArray(Response);

                for(int i=0;i<array.length();i++)
                {
                    Subjects.add(array.get(i).toString());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return Subjects;
    }

	private String GetCloudServerAddress() {
		String CloudServerName = context.getResources().getString(R.string.DEFAULT_CLOUD_URL);
		getRemembermeCode();
		HashMap<String, String> nameValuePairs = new HashMap<String, String>();
		nameValuePairs.put("method", "GetUserCloudService");
		try {
			String responseText = "";
			Log.d("FileSyncReq", nameValuePairs.toString());
			responseText = cf.GetRequest(getWebsiteUrl() + "/sync/cloud_file.php", nameValuePairs);
			responseText = cf.decrypt(responseText);
			// The response carries the remember-me code, so only its length is logged
			Log.d("FileSyncResp", String.valueOf(responseText.length()));
			Log.d("APISyncCount", String.valueOf(APICount++));
			JSONObject json = new JSONObject(responseText);
			CloudServerName = json.getString("url");
			// The value is unused, but a missing "remember_me" key throws here, which skips the
			// quota updates below; the URL read just above is still saved.
			json.getString("remember_me");
			if (json.has("cloud_space_used")) {
				cf.setSharedPreferencesLong("cloud_space_used", json.getLong("cloud_space_used"));
			}
			if (json.has("cloud_space_total")) {
				cf.setSharedPreferencesLong("cloud_space_total", json.getLong("cloud_space_total"));
			}
		} catch (Exception e) {
		}
		// Runs even when the request fails, so CloudURL then holds the resource default and later
		// calls never read a missing value.
		cf.setSharedPreferences("CloudURL", CloudServerName);
		return CloudServerName;
	}

	public void CloudFileSync() {
		// Refreshes CloudURL and the quota first, because every request below reads the URL from
		// shared preferences.
		GetCloudServerAddress();
		getRemembermeCode();

		List<Document> dList = Document.find(Document.class, "user_id = ? and is_deleted = ?", new String[] {
				String.valueOf(getUserId()), String.valueOf(0)
		}, null, null, null);
		// All documents sync before any of their files, so a file matched to a document can reuse
		// that document's remote location.
		for (int i = 0; i < dList.size(); i++) {
			Document d = dList.get(i);
			CloudFileDocumentSync(d);
			CloudDownloadDocumentThumbnail(d);
		}
		for (int i = 0; i < dList.size(); i++) {
			List<DocumentFile> dfList = ListDocumentFilesByDocument(dList.get(i));
			for (int i1 = 0; i1 < dfList.size(); i1++) {
				CloudFileDocumentFileSync(dfList.get(i1));
			}
		}
		// Deleted documents still holding a remote or local location. A NULL location never
		// matches "!=" in SQL, so such rows are left out.
		List<Document> dList1 = Document.find(Document.class, "user_id = ? and is_deleted = ? and (location_remote != ? or location_local != ?)", new String[] {
				String.valueOf(getUserId()), String.valueOf(1), "", ""
		}, null, null, null);

		for (int i = 0; i < dList1.size(); i++) {
			Log.d("CloudDocumentDel", "" + i);
			Document d = dList1.get(i);
			if (!d.getLocationRemote().equals("")) {
				cloudDeleteDocument(d);
			}
			if (!d.getLocationLocal().equals("")) {
				try {
					File file = new File(d.getLocationLocal());
					if (!file.isDirectory()) {
						file.delete();
					} else {
						cf.deleteDir(file);
					}
					// A null thumbnail path throws here, and the catch then leaves the local
					// location set.
					File file1 = new File(d.getLocationImageLocal());
					if (file1.exists()) {
						file1.delete();
					}
					d.setLocationLocal("");
				} catch (Exception e) {
				}
			}
			List<DocumentFile> dfList = ListDocumentFilesByDocument(d);
			for (int i1 = 0; i1 < dfList.size(); i1++) {
				CloudFileDocumentFileSync(dfList.get(i1));
			}
		}
	}

	private void CloudDownloadDocumentThumbnail(Document d) {
		try {
			// Downloads only when the local thumbnail path is empty or missing on disk and a
			// remote thumbnail exists; a null local path skips the download.
			if (d != null && d.getLocationImageLocal() != null && (d.getLocationImageLocal().equals("") || !new File(d.getLocationImageLocal()).exists()) && (d.getLocationImageRemote() != null && !d.getLocationImageRemote().equals(""))) {
				String CloudServerName = cf.getFromSharedPreferences("CloudURL");
				String remember_me = getRemembermeCode();
				HashMap<String, String> nameValuePairs = new HashMap<String, String>();
				nameValuePairs.put("user_id", String.valueOf(getUserId()));
				nameValuePairs.put("rememberme", remember_me);
				nameValuePairs.put("revision_number_file", String.valueOf(d.getRevisionNumberFileLocal()));
				nameValuePairs.put("document_id", String.valueOf(d.getDocumentId()));

				try {
					if (!d.getLocationImageRemote().equals("")) {
						nameValuePairs.put("method", "download_thumb");

						File file = new File(get_download_path() + "userfiles/" + d.getId() + "/");
						if (!file.exists() || !file.isDirectory()) {
							file.mkdirs();
						}
						// The folder uses the local row id, while the request carries the server
						// document_id.
						d.setLocationImageLocalQuite(cf.PostDownload(CloudServerName, get_download_path() + "userfiles/" + d.getId() + "/" + "_thumb.jpg", nameValuePairs, false));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void NetworkCloudFileDocumentSync(final Document doc) {
		if (!cf.is_network_availble()) {
			new Thread(new Runnable() {
				public void run() {
					CloudFileDocumentSync(doc);
				}
			}).start();
		}
	}

	public void CloudFileDocumentSync(Document in_d) {
		// Re-reads the row, so the fields of the passed instance are ignored. A missing row makes
		// d null, and the next branch throws into the silent catch.
		Document d = Document.findById(Document.class, in_d.getId());
		try {
			cf.getFromSharedPreferences("CloudURL");
			getRemembermeCode();
			// The branches run in order: upload a never-uploaded local copy, adopt a remote web
			// link when there is no local copy, upload when local is newer (local 3, remote 2), or
			// adopt a newer remote web link. A newer remote that is not a web link is not
			// downloaded here.
			if (d != null && d.getLocationLocal() != null && d.getLocationRemote() != null && d.getDocumentId() > 0 && !d.getLocationLocal().equals("") && d.getLocationRemote().equals("")) {
				CloudUploadDocument(d);
			} else if (d.getDocumentId() > 0 && d.getLocationLocal().equals("") && !d.getLocationRemote().equals("") && cf.is_weblink(d.getLocationRemote())) {
				d.setLocationLocalQuite(d.getLocationRemote());
				d.setRevisionNumberFileLocal(d.getRevisionNumberFileRemote());
			} else if (d.getDocumentId() > 0 && d.getRevisionNumberFileLocal() > d.getRevisionNumberFileRemote() && !d.getLocationLocal().equals("")) {
				CloudUploadDocument(d);
			} else if (d.getDocumentId() > 0 && d.getRevisionNumberFileLocal() < d.getRevisionNumberFileRemote() && cf.is_weblink(d.getLocationRemote())) {
				d.setLocationLocalQuite(d.getLocationRemote());
				d.setRevisionNumberFileLocal(d.getRevisionNumberFileRemote());
			}
		} catch (Exception e) {

		}
	}
	public void CloudFileDocumentFileSync(DocumentFile in_df) {
		try {
			DocumentFile df = DocumentFile.findById(DocumentFile.class, in_df.getId());
			// Files are synced only once both the file and its document have server ids above
			// zero.
			if (df == null || df.getDocument() == null || df.getDocument().getDocumentId() <= 0 || df.getDocumentFileId() <= 0) {
				Log.d("ERROR", "DocumentFile is not yet synced");
				return;
			}

			cf.getFromSharedPreferences("CloudURL");
			getRemembermeCode();
			if (!df.isDeleted()) {
				Document matchedDocument = null;
				if (df.getFileLocationLocal() != null && !df.getFileLocationLocal().equals("")) {
					matchedDocument = getDocumentbyLocation(df.getFileLocationLocal(), df.getFileLocationRemote());
				}
				// A matched document with a different remote location wins: the file takes that
				// location and is updated on the server instead of uploaded.
				if (matchedDocument != null && !matchedDocument.getLocationRemote().equals("") && !df.getFileLocationRemote().equals(matchedDocument.getLocationRemote())) {
					df.setFileLocationRemote(matchedDocument.getLocationRemote());
					UpdateDocumentFileInServer(df);
				} else {
					if (matchedDocument == null && df.getDocumentFileId() > 0 && !df.getFileLocationLocal().equals("") && df.getFileLocationRemote().equals("")) {
						cloudUploadDocumentFile(df);
					} else if (matchedDocument == null && df.getDocumentFileId() > 0 && df.getFileLocationLocal().equals("") && !df.getFileLocationRemote().equals("") && cf.is_weblink(df.getFileLocationRemote())) {
						df.setFileLocationLocalQuite(df.getFileLocationRemote());
						df.setRevisionNumberFileLocal(df.getRevisionNumberFileRemote());
					} else if (matchedDocument == null && df.getRevisionNumberFileLocal() > df.getRevisionNumberFileRemote() && !df.getFileLocationLocal().equals("")) {
						cloudUploadDocumentFile(df);
					} else if (matchedDocument == null && df.getRevisionNumberFileLocal() < df.getRevisionNumberFileRemote() && !df.getFileLocationRemote().equals("") && cf.is_weblink(df.getFileLocationRemote())) {
						df.setFileLocationLocalQuite(df.getFileLocationRemote());
						df.setRevisionNumberFileLocal(df.getRevisionNumberFileRemote());
					}
				}
			} else {
				// A null local path throws here, and the outer catch ends the call.
				File file = new File(df.getFileLocationLocal());
				Document matchedDocument = getDocumentbyLocation(df.getFileLocationLocal(), df.getFileLocationRemote());
				// A file matched to a document is never deleted remotely or locally, since the
				// document may still use that location.
				if (!df.getFileLocationRemote().equals("") && matchedDocument == null) {
					cloudDeleteDocumentFile(df);
				}
				if (!df.getFileLocationLocal().equals("") && matchedDocument == null) {
					try {
						// The local path is cleared only when a regular file was found.
						if (file.exists() && !file.isDirectory()) {
							df.setFileLocationLocal("");
							file.delete();
						}
						File file1 = new File(df.getFileLocationImageLocal());
						if (file1.exists() && !file1.isDirectory()) {
							file1.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public boolean isDocumentUploaded(Document checkDocument) {
		if (!checkDocument.getLocationRemote().equals("")) {
			return true;

		} else {
			return false;
		}
	}
	public boolean isDocumentFileUploaded(DocumentFile checkDocumentFile) {
		if (!checkDocumentFile.getFileLocationRemote().equals("")) {
			return true;

		} else {
			return false;
		}
	}

	public boolean isInDocumentList(Document document, List<Document> sourceDocuments) {
		for (int i = 0; i < sourceDocuments.size(); i++) {
			if (sourceDocuments.get(i).getId() == document.getId()) {
				return true;
			}
		}
		return false;
	}

	public void CloudUploadDocument(Document d) {
		// The Settings choice: uploads on Wi-Fi only, or on any network.
		if (!fileUploadAllowed()) return;
		Log.d("cloudUploadDocument", d.toJSON().toString());
		String CloudServerName = cf.getFromSharedPreferences("CloudURL");
		String remember_me = getRemembermeCode();
		// Three cases: a local regular file is uploaded with its thumbnail, a web link is recorded
		// as the remote location, and a directory uploads only its thumbnail, which must exist on
		// disk.
		if (!d.getExtension().equals("dir")) {
			Log.d("CloudFileTSUI", d.toJSON().toString());
			if (d.getDocumentId() > 0 && !cf.is_weblink(d.getLocationLocal()) && !new File(d.getLocationLocal()).isDirectory()) {
				if (CanCloudUpload()) {
					HashMap<String, String> nameValuePairs = new HashMap<String, String>();
					nameValuePairs.put("user_id", String.valueOf(getUserId()));
					nameValuePairs.put("rememberme", remember_me);
					nameValuePairs.put("method", "upload");
					nameValuePairs.put("revision_number_file", String.valueOf(d.getRevisionNumberFileLocal()));
					nameValuePairs.put("document_id", String.valueOf(d.getDocumentId()));
					nameValuePairs.put("document_file", "file://" + d.getLocationLocal());
					if (!d.getLocationImageLocal().equals("")) {
						nameValuePairs.put("document_file_thumbnail", "file://" + d.getLocationImageLocal());
					}
					try {
						String responseText = "";
						Log.d("CloudFileTSUReq", CloudServerName + " " + nameValuePairs.keySet().toString());
						responseText = cf.PostRequest(CloudServerName, nameValuePairs);
						responseText = cf.decrypt(responseText);
						Log.d("CloudFileTSUResp", responseText);
						Log.d("APISyncCount", String.valueOf(APICount++));
						JSONObject json = new JSONObject(responseText);
						if (json.getInt("status") == 200) {
							// A missing key throws here and skips the quota update and
							// UpdateDocument.
							d.setLocationImageRemote(json.getString("document_file_thumbnail_cloud_location"));
							d.setLocationRemoteUpdate(json.getString("document_file_cloud_location"));
							// Matching the revisions stops the next sync from seeing local as
							// newer.
							d.setRevisionNumberFileRemote(d.getRevisionNumberFileLocal());
							if (json.has("cloud_space_used")) {
								cf.setSharedPreferencesLong("cloud_space_used", json.getLong("cloud_space_used"));
							}
							if (json.has("cloud_space_total")) {
								cf.setSharedPreferencesLong("cloud_space_total", json.getLong("cloud_space_total"));
							}
							UpdateDocument(d);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (d.getDocumentId() > 0 && cf.is_weblink(d.getLocationLocal())) {
				// Web links are not uploaded; the link itself becomes the remote location.
				d.setRevisionNumberFileRemote(d.getRevisionNumberFileLocal());
				d.setLocationRemoteUpdate(d.getLocationLocal());
				UpdateDocumentInServer(d);
			}
		} else if (d.getDocumentId() > 0 && !cf.is_weblink(d.getLocationLocal()) && new File(d.getLocationLocal()).isDirectory() && !d.getLocationImageLocal().equals("") && new File(d.getLocationImageLocal()).exists()) {
			HashMap<String, String> nameValuePairs = new HashMap<String, String>();
			nameValuePairs.put("user_id", String.valueOf(getUserId()));
			nameValuePairs.put("rememberme", remember_me);
			nameValuePairs.put("method", "upload");
			nameValuePairs.put("revision_number_file", String.valueOf(d.getRevisionNumberFileLocal()));
			nameValuePairs.put("document_id", String.valueOf(d.getDocumentId()));
			nameValuePairs.put("document_file_thumbnail", "file://" + d.getLocationImageLocal());
			try {
				String responseText = "";
				Log.d("CloudFileTSUReq", CloudServerName + " " + nameValuePairs.keySet().toString());
				responseText = cf.PostRequest(CloudServerName, nameValuePairs);
				responseText = cf.decrypt(responseText);
				Log.d("CloudFileTSUResp", responseText);
				Log.d("APISyncCount", String.valueOf(APICount++));
				JSONObject json = new JSONObject(responseText);
				if (json.getInt("status") == 200) {
					d.setLocationImageRemote(json.getString("document_file_thumbnail_cloud_location"));
					d.setLocationRemoteUpdate(json.getString("document_file_cloud_location"));
					d.setRevisionNumberFileRemote(d.getRevisionNumberFileLocal());
					if (json.has("cloud_space_used")) {
						cf.setSharedPreferencesLong("cloud_space_used", json.getLong("cloud_space_used"));
					}
					if (json.has("cloud_space_total")) {
						cf.setSharedPreferencesLong("cloud_space_total", json.getLong("cloud_space_total"));
					}
					UpdateDocument(d);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.d("cloudUploadDocument", "Unable to Upload Collate as a file");
		}
	}

	public boolean CanCloudUpload() {
		// Upload is allowed while any quota remains; the file size is not compared with the
		// remainder. With no stored total the default is 512 * 1024 * 1024 = 536,870,912 bytes, so
		// with nothing used, 536,870,912 bytes remain.
		return (cf.getFromSharedPreferencesLong("cloud_space_total", 512 * 1024 * 1024) - cf.getFromSharedPreferencesLong("cloud_space_used", 0)) > 0;
	}
	public void CloudDownloadDocument(Document d) {
		String CloudServerName = cf.getFromSharedPreferences("CloudURL");
		String remember_me = getRemembermeCode();
		// Web links and directories need no request. A web link is mirrored into the local
		// location, and a directory gets nothing.
		if (cf.is_weblink(d.getLocationRemote()) || d.getExtension().equals("dir")) {
			if (cf.is_weblink(d.getLocationRemote()) && !d.getExtension().equals("dir")) {
				d.setRevisionNumberFileLocal(d.getRevisionNumberFileRemote());
				d.setLocationLocalQuite(d.getLocationRemote());
			} else if (d.getExtension().equals("dir")) {
				cf.is_weblink(d.getLocationRemote());
			}
		} else {
			int nid = getNotificationId();
			NotificationCompat.Builder mBuilder = NotificationCreate(nid);
			NotificationEdit(nid, mBuilder, d.getTitle(), "Downloading ....");

			Log.d("CloudFileTDDI", d.toJSON().toString());
			HashMap<String, String> nameValuePairs = new HashMap<String, String>();
			nameValuePairs.put("user_id", String.valueOf(getUserId()));
			nameValuePairs.put("rememberme", remember_me);
			nameValuePairs.put("revision_number_file", String.valueOf(d.getRevisionNumberFileLocal()));
			nameValuePairs.put("document_id", String.valueOf(d.getDocumentId()));
			try {
				if (!d.getLocationRemote().equals("")) {
					nameValuePairs.put("method", "download");
					File file = new File(get_download_path() + "userfiles/" + d.getId() + "/");
					if (!file.exists() || !file.isDirectory()) {
						file.mkdirs();
					}
					// Saved as userfiles/<id>/<id> under the download path. The revision is copied
					// only when PostDownload returns without throwing.
					d.setLocationLocalQuite(cf.PostDownload(CloudServerName, get_download_path() + "userfiles/" + d.getId() + "/" + d.getId(), nameValuePairs, false));
					d.setRevisionNumberFileLocal(d.getRevisionNumberFileRemote());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			NotificationEdit(nid, mBuilder, d.getTitle(), "Downloading Document Thumbnail....");
			try {
				if (!d.getLocationImageRemote().equals("")) {
					// Reuses the same parameters with only the method changed.
					nameValuePairs.put("method", "download_thumb");
					File file = new File(get_download_path() + "userfiles/" + d.getId() + "/");
					if (!file.exists() || !file.isDirectory()) {
						file.mkdirs();
					}
					// The thumbnail path is the document's local location with "_thumb.jpg"
					// appended.
					d.setLocationImageLocalQuite(cf.PostDownload(CloudServerName, d.getLocationLocal() + "_thumb.jpg", nameValuePairs, false));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			NotificationEdit(nid, mBuilder, d.getTitle(), "Document Download Complete");
			NotificationCancel(nid);
		}
	}
	private void cloudDeleteDocument(Document d) {
		String CloudServerName = cf.getFromSharedPreferences("CloudURL");
		String remember_me = getRemembermeCode();
		Log.d("CloudFileTDDelI", d.toJSON().toString());
		if (d.isDeleted()) {
			// Web-link documents have nothing stored remotely, so both locations are cleared
			// without a request.
			if (cf.is_weblink(d.getLocationLocal())) {
				d.setLocationRemote("");
				d.setLocationLocal("");
			} else {
				HashMap<String, String> nameValuePairs = new HashMap<String, String>();
				nameValuePairs.put("user_id", String.valueOf(getUserId()));
				nameValuePairs.put("rememberme", remember_me);
				nameValuePairs.put("revision_number_file", String.valueOf(d.getRevisionNumberFileLocal()));
				nameValuePairs.put("document_id", String.valueOf(d.getDocumentId()));
				nameValuePairs.put("method", "delete");

				try {
					String responseText = "";
					Log.d("CloudFileTDDelReq", nameValuePairs.keySet().toString());
					responseText = cf.PostRequest(CloudServerName, nameValuePairs);
					responseText = cf.decrypt(responseText);
					Log.d("CloudFileTDDelResp", responseText);
					Log.d("APISyncCount", String.valueOf(APICount++));
					JSONObject json = new JSONObject(responseText);
					// Remote locations are cleared only on status 200, so a failed delete is
					// retried by the next sync.
					if (json.getInt("status") == 200) {
						d.setLocationRemote("");
						d.setLocationImageRemote("");
						if (json.has("cloud_space_used")) {
							cf.setSharedPreferencesLong("cloud_space_used", json.getLong("cloud_space_used"));
						}
						if (json.has("cloud_space_total")) {
							cf.setSharedPreferencesLong("cloud_space_total", json.getLong("cloud_space_total"));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	public void cloudUploadDocumentFile(DocumentFile df) {
		String CloudServerName = cf.getFromSharedPreferences("CloudURL");
		String remember_me = getRemembermeCode();
		Log.d("CloudFileTSUI", df.toJSON().toString());
		if (df.getDocumentFileId() > 0 && !cf.is_weblink(df.getFileLocationLocal()) && !new File(df.getFileLocationLocal()).isDirectory()) {
			if (CanCloudUpload()) {
				HashMap<String, String> nameValuePairs = new HashMap<String, String>();
				nameValuePairs.put("user_id", String.valueOf(getUserId()));
				nameValuePairs.put("rememberme", remember_me);
				nameValuePairs.put("method", "upload");
				nameValuePairs.put("revision_number_file", String.valueOf(df.getRevisionNumberFileLocal()));
				nameValuePairs.put("document_file_id", String.valueOf(df.getDocumentFileId()));
				nameValuePairs.put("document_file", "file://" + df.getFileLocationLocal());
				if (!df.getFileLocationImageLocal().equals("") && new File(df.getFileLocationImageLocal()).exists()) {
					nameValuePairs.put("document_file_thumbnail", "file://" + df.getFileLocationImageLocal());
				}
				try {
					String responseText = "";
					Log.d("CloudFileTSUReq", nameValuePairs.keySet().toString());
					responseText = cf.PostRequest(CloudServerName, nameValuePairs);
					responseText = cf.decrypt(responseText);
					Log.d("CloudFileTSUResp", responseText);
					Log.d("APISyncCount", String.valueOf(APICount++));
					JSONObject json = new JSONObject(responseText);
					if (json.getInt("status") == 200) {
						// Remote locations and the remote revision change only when a thumbnail
						// location comes back, so the local revision stays ahead and the next sync
						// uploads again. The quota is stored either way.
						if (!json.getString("document_file_thumbnail_cloud_location").equals("")) {
							df.setFileLocationImageRemote(json.getString("document_file_thumbnail_cloud_location"));
							df.setFileLocationRemoteUpdate(json.getString("document_file_cloud_location"));
							df.setRevisionNumberFileRemote(df.getRevisionNumberFileLocal());
						}
						if (json.has("cloud_space_used")) {
							cf.setSharedPreferencesLong("cloud_space_used", json.getLong("cloud_space_used"));
						}
						if (json.has("cloud_space_total")) {
							cf.setSharedPreferencesLong("cloud_space_total", json.getLong("cloud_space_total"));
						}
						UpdateDocumentFile(df);
						// The parent document's remote location is forced to
						// "/<userId>/<documentId>/"; for user 7 and document 42 that is "/7/42/".
						if (!df.getDocument().getLocationRemote().equals("/" + getUserId() + "/" + df.getDocument().getDocumentId() + "/")) {
							df.getDocument().setLocationRemoteUpdate("/" + getUserId() + "/" + df.getDocument().getDocumentId() + "/");
							UpdateDocument(df.getDocument());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (df.getDocumentFileId() > 0 && cf.is_weblink(df.getFileLocationLocal())) {
			df.setRevisionNumberFileRemote(df.getRevisionNumberFileLocal());
			df.setFileLocationRemoteUpdate(df.getFileLocationLocal());
			UpdateDocumentFileInServer(df);
		}
	}

    public void CloudDownloadDocumentFile(DocumentFile documentFile) {
        String CloudURL = cf.getFromSharedPreferences("CloudURL");
        String UserRemember = getRemembermeCode();
        if ((!cf.is_weblink(documentFile.getFileLocationRemote()) && !cf.get_file_ext(documentFile.getFileLocationRemote()).equals("dir"))) {
            Log.d("CloudFileTSDI", documentFile.toJSON().toString());
            HashMap<String, String> formData = new HashMap<String, String>();
            formData.put("user_id", String.valueOf(getUserId()));
            formData.put("rememberme", UserRemember);
            // This is the local revision read before the download, and the thumbnail request below
            // reuses this same map, so it sends this old value too, not the one set after the file
            // download.
            formData.put("revision_number_file", String.valueOf(documentFile.getRevisionNumberFileLocal()));
            formData.put("document_file_id", String.valueOf(documentFile.getDocumentFileId()));
            Log.d("CloudFileTSDI", formData.toString());
            File download_folder_file = new File(get_download_path() + "userfiles/" + documentFile.getDocument().getId() + "/");
            if (download_folder_file.exists() == false || download_folder_file.isDirectory() == false) {
                download_folder_file.mkdirs();
            }
            //Downlod File
            try {
                if (!documentFile.getFileLocationRemote().equals("")) {
                    // The map is shared by both requests; only the "method" key changes between
                    // the file download and the thumbnail download.
                    formData.put("method", "download");
                    documentFile.setFileLocationLocalQuite(cf.PostDownload(CloudURL, get_download_path() + "userfiles/" + documentFile.getDocument().getId() + "/" + documentFile.getId(), formData, false));
                    // If the download line above throws, this line is skipped, so the local
                    // revision stays behind the remote one and the file is still seen as needing a
                    // download.
                    documentFile.setRevisionNumberFileLocal(documentFile.getRevisionNumberFileRemote());
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            //Download image
            try {
                if (!documentFile.getFileLocationImageRemote().equals("")) {
                    formData.put("method", "download_thumb");
                    // The thumbnail path is built from getFileLocationLocal(), so the file
                    // download above must run first; for example, a local path
                    // ".../userfiles/7/12" gives ".../userfiles/7/12_thumb.jpg".
                    documentFile.setFileLocationImageLocalQuite(cf.PostDownload(CloudURL, documentFile.getFileLocationLocal() + "_thumb.jpg", formData, false));
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else if (cf.is_weblink(documentFile.getFileLocationRemote()) && !cf.get_file_ext(documentFile.getFileLocationRemote()).equals("dir")) {
            documentFile.setRevisionNumberFileLocal(documentFile.getRevisionNumberFileRemote());
            documentFile.setFileLocationLocalQuite(documentFile.getFileLocationRemote());
        } else if (cf.is_weblink(documentFile.getFileLocationRemote())) {
        } else if (cf.get_file_ext(documentFile.getFileLocationRemote()).equals("dir")) {
        }
    }

    /**
     * Acts only on files already flagged as deleted. Web links are cleared locally with no server
     * call; stored files need the server to confirm the delete.
     */
    private void cloudDeleteDocumentFile(DocumentFile documentFile) {
        String CloudURL = cf.getFromSharedPreferences("CloudURL");
        String UserRemember = getRemembermeCode();
        Log.d("CloudFileTSDelI", documentFile.toJSON().toString());

        if (documentFile.isDeleted()) {
            if (cf.is_weblink(documentFile.getFileLocationRemote())) {
                documentFile.setFileLocationImageRemote("");
                documentFile.setFileLocationRemote("");
                documentFile.setFileLocationLocal("");
                File f = new File(documentFile.getFileLocationImageLocal());
                if (f.exists() == true && f.isDirectory() == false) {
                    f.delete();
                }
                documentFile.setFileLocationImageLocal("");
                return;
            } else {
                HashMap<String, String> formData = new HashMap<String, String>();
                formData.put("user_id", String.valueOf(getUserId()));
                formData.put("rememberme", UserRemember);
                formData.put("revision_number_file", String.valueOf(documentFile.getRevisionNumberFileLocal()));
                formData.put("document_file_id", String.valueOf(documentFile.getDocumentFileId()));
                formData.put("method", "delete");
                String response = "";
                try {
                    Log.d("CloudFileTSDelReq", formData.toString());
                    response = cf.decrypt(cf.PostRequest(CloudURL, formData));
                    Log.d("CloudFileTSDelResp", response);
                    // The post-increment logs the count as it was before this call.
                    Log.d("APISyncCount", String.valueOf(APICount++));

                    JSONObject jobject = new JSONObject(response);
                    // Remote locations are cleared only when the server answers 200, so a failed
                    // or unparsable reply leaves them set and the delete can be tried again.
                    // Storage totals are updated only when the reply includes them.
                    if (jobject.getInt("status") == 200) {
                        documentFile.setFileLocationRemote("");
                        documentFile.setFileLocationImageRemote("");
                        if (jobject.has("cloud_space_used"))
                            cf.setSharedPreferencesLong("cloud_space_used", jobject.getLong("cloud_space_used"));
                        if (jobject.has("cloud_space_total"))
                            cf.setSharedPreferencesLong("cloud_space_total", jobject.getLong("cloud_space_total"));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * The document is fetched again by its local id so the checks use the stored values rather
     * than the caller's copy. A single file is downloaded when it has no local copy, the local
     * file is missing, or the remote revision is newer.
     */
    public void DownloadDocument(Document document) {
        final Document doc = getDocumentByLocalId(document.getId());
        CloudDownloadDocumentThumbnail(doc);
        if (!doc.getExtension().equals("dir")) {
            if (!doc.getLocationRemote().equals("")) {
                if (doc.getLocationLocal().equals("") || new File(doc.getLocationLocal()).exists() == false) {
                    CloudDownloadDocument(doc);
                } else if (doc.getRevisionNumberFileRemote() > doc.getRevisionNumberFileLocal()) {
                    CloudDownloadDocument(doc);
                } else {
                }
            }
        } else {
            int notificationId = getNotificationId();
            NotificationCompat.Builder notificationBuilder = NotificationCreate(notificationId);
            NotificationEdit(notificationId, notificationBuilder, doc.getTitle(), "Downloading Document....");
            List<DocumentFile> files = ListDocumentFilesByDocument(doc);
            for (DocumentFile f : files) {
                NotificationEdit(notificationId, notificationBuilder, f.getTitle(), "Downloading Chapter....");
                DownloadDocumentFile(f);
            }
            doc.setLocationLocalQuite(get_download_path() + "userfiles/" + doc.getId());
            NotificationCancel(notificationId);
        }
    }

    /**
     * A local copy is removed only for a document that has a remote location; otherwise the user
     * gets the "not yet uploaded" message.
     */
    public void DeleteDocumentLocal(Document document) {
        if (!document.getExtension().equals("dir")) {
            if (!document.getLocationRemote().equals("") && !document.getLocationLocal().equals("") && new File(document.getLocationLocal()).exists()) {
                new File(document.getLocationLocal()).delete();
                document.setLocationImageLocalQuite("");
            } else {
                cf.showMessage("This document is not yet uploaded. You can make it offline after its uploaded to server", 2);
            }
        } else {
            boolean all_deleted = true;
            List<DocumentFile> files = ListDocumentFilesByDocument(document);
            for (DocumentFile f : files) {
                if (!DeleteDocumentFileLocal(f)) {
                    all_deleted = false;
                }
            }
            // The folder is removed only if every file's local copy was deleted; an empty folder
            // counts as all deleted.
            if (all_deleted == true) {
                new File(document.getLocationLocal()).delete();
                document.setLocationLocalQuite("");
            } else {
                cf.showMessage("This document is not yet uploaded. You can make it offline after its uploaded to server", 2);
            }
        }
    }

    /**
     * Returns true only when a non-"dir" file with a remote location had a local copy on disk and
     * it was deleted; every other case returns false.
     */
    public boolean DeleteDocumentFileLocal(DocumentFile documentFile) {
        if (!documentFile.getFileLocationRemote().equals("") && !cf.get_file_ext(documentFile.getFileLocationRemote()).equals("dir")) {
            if (!documentFile.getFileLocationLocal().equals("") && new File(documentFile.getFileLocationLocal()).exists()) {
                new File(documentFile.getFileLocationLocal()).delete();
                documentFile.setFileLocationLocalQuite("");
                return true;
            } else {

            }
        } else {
            if (documentFile.getFileLocationRemote().equals("")) {
            } else {
            }
        }
        return false;
    }

    public void DownloadDocumentFile(DocumentFile documentFile) {
        // A file whose remote location matches a document is handled by downloading that document,
        // which recurses through DownloadDocument for folders, and the file then takes that
        // document's local location.
        Document document = getDocumentbyLocation(null, documentFile.getFileLocationRemote());
        if (document != null) {
            DownloadDocument(document);
            documentFile.setFileLocationLocalQuite(document.getLocationLocal());
        } else {
            if (documentFile.getFileLocationRemote().equals("") || cf.get_file_ext(documentFile.getFileLocationRemote()).equals("dir")) {
            } else {
                if (documentFile.getFileLocationLocal().equals("") || new File(documentFile.getFileLocationLocal()).exists() == false) {
                    CloudDownloadDocumentFile(documentFile);

                } else if (documentFile.getRevisionNumberFileRemote() > documentFile.getRevisionNumberFileLocal()) {
                    CloudDownloadDocumentFile(documentFile);
                } else {

                }
            }
        }
    }

    /**
     * Null gives false. A web link counts only when its remote revision is newer, since there is
     * no local file to check. A stored file also counts when its local file is missing. A folder
     * counts if any of its files does; an empty folder gives false.
     */
    public boolean isDocumentDownloadable(Document doc) {
        if (doc == null) {
            return false;
        } else {
            if (!doc.getExtension().equals("dir")) {
                if (doc.getLocationRemote().equals("")) {
                    return false;
                } else {
                    if (doc.getLocationLocal().equals("")) {
                        return true;
                    } else {
                        if (cf.is_weblink(doc.getLocationRemote())) {
                            if (doc.getRevisionNumberFileRemote() > doc.getRevisionNumberFileLocal()) {
                                return true;
                            }
                        } else {
                            return doc.getRevisionNumberFileRemote() > doc.getRevisionNumberFileLocal() || new File(doc.getLocationLocal()).exists() == false;
                        }
                    }
                }


            } else {
                boolean result = false;
                List<DocumentFile> files = ListDocumentFilesByDocument(doc);
                for (DocumentFile df : files) {
                    if (isDocumentFileDownloadable(df)) {
                        result = true;
                    }
                }
                return result;
            }
            // Reached only by a web link whose remote revision is not newer.
            return false;
        }
    }

    /**
     * Same rules as isDocumentDownloadable for a single file; the logging is wrapped so a failing
     * toJSON() cannot stop the check.
     */
    public boolean isDocumentFileDownloadable(DocumentFile documentFile) {
        try {
            Log.d("isDocFileDown", documentFile.toJSON().toString());
        } catch (Exception e) {
        }
        if (documentFile.getFileLocationRemote().equals("")) {
            return false;
        } else {
            if (documentFile.getFileLocationLocal().equals("")) {
                return true;
            } else {
                if (cf.is_weblink(documentFile.getFileLocationRemote())) {
                    if (documentFile.getRevisionNumberFileRemote() > documentFile.getRevisionNumberFileLocal()) {
                        return true;
                    }
                } else {
                    return documentFile.getRevisionNumberFileRemote() > documentFile.getRevisionNumberFileLocal() || new File(documentFile.getFileLocationLocal()).exists() == false;
                }
            }
        }
        return false;
    }

    /**
     * Null counts as offline. A single document is offline when its local location exists on disk
     * or is an http(s) link. A folder is offline only if every non-null file is; null entries are
     * skipped and an empty folder gives true.
     */
    public boolean isDocumentOffline(final Document document) {
        if (document == null) {
            return true;
        }
        if (!document.getExtension().equals("dir")) {
            if (document.getLocationLocal() != null && !document.getLocationLocal().equals("") && (new File(document.getLocationLocal()).exists() || document.getLocationLocal().startsWith("http://") || document.getLocationLocal().startsWith("https://"))) {
                return true;
            } else {
                return false;
            }

        } else {
            boolean result = true;
            List<DocumentFile> files = ListDocumentFilesByDocument(document);
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i) != null) {
                    if (!isDocumentFileOffline(files.get(i))) {
                        return false;
                    }
                }
            }
            return result;
        }
    }

    public boolean isDocumentFileOffline(final DocumentFile documentFile) {
        if (documentFile == null) {
            return false;
        }
        try {
            Log.d("isDocumentFileOffline", documentFile.toJSON().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Document document = getDocumentbyLocation(null, documentFile.getFileLocationRemote());
        if (document == null) {
            // Because && binds tighter than ||, a local location that is a web link counts as
            // offline even without a file on disk.
            if (documentFile.getFileLocationLocal() != null && !documentFile.getFileLocationLocal().equals("") && new File(documentFile.getFileLocationLocal()).exists() || cf.is_weblink(documentFile.getFileLocationLocal())) {
                return true;
            } else {
                return false;
            }
        } else {
            // A file that points to a folder document counts as offline without checking that
            // folder's files.
            if (document.getExtension().equals("dir")) {
                return true;
            } else {
                return isDocumentOffline(document);
            }
        }
    }


    /**
     * A setting of 1 blocks uploads on mobile data; any other value, including the default of 2
     * when unset, only needs a network.
     */
    public boolean fileUploadAllowed() {
        if (cf.getFromSharedPreferencesInt("FILE_UPLOAD", 2) == 1) {
            if (cf.IsOnMobileData()) {
                return false;
            } else {
                return cf.is_network_availble();
            }
        } else {
            return cf.is_network_availble();
        }
    }

    public boolean dataSyncAllowed() {
        if (cf.getFromSharedPreferencesInt("DATA_SYNC", 2) == 1) {
            if (cf.IsOnMobileData()) {
                return false;
            } else {
                return cf.is_network_availble();
            }
        } else {
            return cf.is_network_availble();
        }
    }


    public boolean IsPremium() {
        try {
            // "Now" is shifted by the server time difference: a device clock of 1,000,000 with a
            // difference of 5,000 compares purchase windows against 995,000. Only rows with
            // product type 1 and order state 3 whose window contains that moment count.
            List<OrderItem> products = OrderItem.find(OrderItem.class, "user_id = ? and product_type = ? and order_state = ? and purchase_start_at < ?  and purchase_end_at > ?", new String[]{String.valueOf(getUserId()), String.valueOf(1), String.valueOf(3), String.valueOf(System.currentTimeMillis() - getServerTimeDifference()), String.valueOf(System.currentTimeMillis() - getServerTimeDifference())}, null, "order_modified_at DESC", "9999999");
            if (products.size() > 0) {
                Log.d("Premium", products.get(0).getOrderId() + " " + products.get(0).getOrderItemId() + " " + products.get(0).getOrderState() + " " + products.get(0).getPurchaseStartAt() + " " + products.get(0).getPurchaseEndAt());
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any failure in the query is treated as not premium.
            return false;
        }
    }


    private void InternetSync() {
        HashMap<String, String> postParams = new HashMap<String, String>();
        // Records that an internet check happened and when, as epoch milliseconds.
        cf.setSharedPreferencesBoolean("InternetCheck", true);
        cf.setSharedPreferencesLong("InternetCheckTime", System.currentTimeMillis());
    }

    /**
     * The dialog cannot be cancelled, so the user must either exit the app or try again. Any
     * exception from show() is ignored.
     */
    public void ShowOnlineLock() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.FloatingDialog);
        alert.setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tv_title = new TextView(context);
        tv_title.setText("No offline access");
        // Unit 0 is pixels, so the dimension value, already in pixels, is not scaled a second
        // time.
        tv_title.setTextSize(0, context.getResources().getDimension(R.dimen.TitleSize));
        tv_title.setPadding(cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20));
        layout.addView(tv_title);
        TextView tv = new TextView(context);
        tv.setText("You cannot access Studybox offline. Please connect to internet");
        tv.setTextSize(0, context.getResources().getDimension(R.dimen.MessageSize));
        tv.setPadding(cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20));
        layout.addView(tv);
        alert.setView(layout);
        alert.setNeutralButton("Exit App", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                System.exit(0);
            }
        });
        alert.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The check runs again before this dialog closes.
                CheckOnlineLock();
                dialog.dismiss();
            }
        });
        try {
            alert.show();
        } catch (Exception e) {
        }
    }

    public void forgot_password_dialog(final String email) {
        if (!cf.is_network_availble()) {
            cf.alertDialog("Network Unavailable", "Please connect to internet for Signin in.");
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.FloatingDialog);
            TextView title = new TextView(context);
            title.setText("Forgot your Password?");
            title.setTextSize(0, context.getResources().getDimension(R.dimen.TitleSize));
            title.setPadding(20, 10, 20, 10);
            title.setPadding(20, 10, 20, 10);
            alert.setCustomTitle(title);
            final EditText input = new EditText(context);
            input.setText(email);
            input.setHint("Enter your Email ID");
            input.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
            input.setPadding(20, 20, 20, 20);

            alert.setView(input);

            alert.setPositiveButton("Recover Password", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface mdialog, int whichButton) {
                    // The email is read on the UI thread before the network call moves to a
                    // background thread; the result is shown back on the main looper.
                    final String recover_email = input.getText().toString();
                    new Thread(new Runnable() {
                        public void run() {
                            final HashMap<String, String> postParams = new HashMap<String, String>();
                            postParams.put("platform", "App");
                            postParams.put("email", recover_email);
                            final String Fresult = cf.PostRequest(getWebsiteUrl() + "/user/password_forgot.php", postParams);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    mdialog.cancel();
                                    // Replies are matched by substring; a reply matching none of
                                    // these closes the dialog with no message.
                                    if (Fresult.contains("Email Sent")) {
                                        cf.alertDialog("Recover your account", "We have sent you a Recovery mail. Please reset your password using the Recovery Link.");
                                    } else if (Fresult.contains("Unable to Sent")) {
                                        cf.alertDialog("Recover your account", "We are unable to sent the email right now. Please try after some time.");
                                    } else if (Fresult.contains("User not Registered!")) {
                                        cf.alertDialog("Recover your account", "User not Registered on Studybox. Feel free to Signup");
                                    } else if (Fresult.contains("Please enter your Email ID")) {
                                        cf.alertDialog("Recover your account", "Please enter your Email ID");
                                    }
                                }
                            });
                        }
                    }).start();
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            alert.show();
        }
    }

    public void ResetDeviceSlotDialog(final String email) {
        if (!cf.is_network_availble()) {
            cf.alertDialog("Network Unavailable", "Please connect to internet for Signin in.");
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.FloatingDialog);
            TextView title = new TextView(context);
            title.setText("Reset Your Device Slot?");
            title.setTextSize(0, context.getResources().getDimension(R.dimen.TitleSize));
            title.setPadding(20, 10, 20, 10);
            title.setPadding(20, 10, 20, 10);
            alert.setCustomTitle(title);
            final EditText input = new EditText(context);
            input.setText(email);
            input.setHint("Enter your Email ID");
            input.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
            input.setPadding(20, 20, 20, 20);

            alert.setView(input);

            alert.setPositiveButton("Recover Device Slots", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface mdialog, int whichButton) {
                    final String recover_email = input.getText().toString();
                    new Thread(new Runnable() {
                        public void run() {
                            final HashMap<String, String> postParams = new HashMap<String, String>();
                            postParams.put("platform", "App");
                            postParams.put("email", recover_email);
                            postParams.put("method", "device_clear_request");
                            try {
                                // A reply that is not valid JSON is dropped with no message shown,
                                // and a message appears only if the reply has a "message" field.
                                final JSONObject reponse = new JSONObject(cf.PostRequest(getWebsiteUrl() + "/user/device_reset.php", postParams));
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        try {
                                            mdialog.cancel();
                                            if (reponse.has("message"))
                                                cf.alertDialog("Message", reponse.getString("message"));
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            } catch (Exception e) {

                            }
                        }
                    }).start();
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            alert.show();
        }
    }

    public void download_store_book(long product_id, long subject_id) {
        // One id is used for every update, so the same notification is replaced in place rather
        // than stacked.
        int notificationID = getNotificationId();
        NotificationManager mNotifyManager;
        NotificationCompat.Builder mBuilder;
        String filecontent_type = "application/octet-stream";

        String response;

        mNotifyManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = NotificationCreate(notificationID);
        mBuilder.setContentTitle("Download")
                .setContentText("Download in progress")
                .setSmallIcon(R.drawable.ic_cloud_download);

        int count = 1;

        OrderSync();
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("platform", "App");
            params.put("store_book_id", product_id + "");
            response = cf.GetRequest(getWebsiteUrl() + "/store/book.php", params);
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray book_files = jsonResponse.getJSONArray("book_files");
            Document document = new Document(0L, getUserId(), jsonResponse.getString("book_name"), 0L, "", "", "dir", 1,
                    DocumentSubject.findById(DocumentSubject.class, subject_id), product_id + "", "0", "", "", 0L,
                    0L, 0L, 0L, 0, "", 0L, 0L,
                    false, System.currentTimeMillis(),
                    System.currentTimeMillis());
            // Saved first because the id it assigns names the download folder and is referenced by
            // every DocumentFile.
            document.save();
            File dir = new File(get_download_path() + "userfiles/" + document.getId());
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }
            String proposedLocation = "";
            String locationImageLocal = get_download_path() + "userfiles/" + document.getId() + "/" + "cover.png";
            // The path returned by DownloadFile, not the requested one, is stored as the cover.
            locationImageLocal = cf.DownloadFile(jsonResponse.getString("image_url"), locationImageLocal);

            document.setLocationImageLocal(locationImageLocal);

            proposedLocation = dir.getAbsolutePath();

            mBuilder.setContentTitle(jsonResponse.getString("book_name"));
            cf.setSharedPreferences("NotificationCenter", "<b>" + jsonResponse.getString("book_name") + "</b>: Downloading");
            mNotifyManager.notify(notificationID, mBuilder.build());

            // Exactly one file makes the document point at that file, or at its folder when it is
            // a zip. Zero or several files take the loop branch, so an empty list leaves a
            // document with no files that points at its folder.
            if (book_files.length() == 1) {
                mNotifyManager.notify(notificationID, mBuilder.build());
                JSONObject b_file = (JSONObject) book_files.get(0);
                Long book_file_id = b_file.getLong("book_file_id");
                String book_file_location = b_file.getString("book_file_location");
                String file_download_url = getWebsiteUrl() + "/store/download.php?platform=App&book_file_id=" + book_file_id;

                if ((book_file_location.startsWith("http://") || book_file_location.startsWith("https://")) && cf.is_youtube_video(book_file_location) || cf.is_wikipedia(book_file_location)) {
                    filecontent_type = "text/html";
                } else if ((book_file_location.startsWith("http://") || book_file_location.startsWith("https://"))) {
                    filecontent_type = cf.get_content_type(book_file_location);
                } else if (book_file_location.startsWith("calveno://Product/")) {
                    filecontent_type = "text/plain";
                }

                // HTML and plain-text sources are not downloaded and keep their remote location.
                // Otherwise the returned local path replaces it, so the zip check below sees the
                // downloaded file.
                if (!filecontent_type.contains("text/html") && !filecontent_type.contains("text/plain")) {
                    book_file_location = cf.DownloadFileNotify(file_download_url, get_download_path() + "userfiles/" + document.getId() + "/" + document.getId(), jsonResponse.getString("book_name"), notificationID);
                }

                if (cf.get_file_ext(book_file_location).equals("zip")) {
                    File file2 = new File(book_file_location);
                    FileInputStream fis = new FileInputStream(file2);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    ZipInputStream zis = new ZipInputStream(bis);

                    try {
                        ZipEntry store_entry;
                        // Buffer size is 65,536 bytes.
                        final int _1MB = 1024 * 64;
                        byte[] buffer = new byte[_1MB];
                        int k = 1;
                        File unzipDir = new File(get_download_path() + "userfiles/" + document.getId() + "/");
                        while ((store_entry = zis.getNextEntry()) != null) {
                            File file1 = new File(unzipDir, store_entry.getName());
                            if (!isInsideDirectory(unzipDir, file1))
                                continue;
                            // A directory entry creates itself; a file entry creates its parent,
                            // since entries may appear before or without their folder entries.
                            File dir2 = store_entry.isDirectory() ? file1 : file1.getParentFile();
                            if (!dir2.isDirectory() && !dir2.mkdirs())
                                throw new FileNotFoundException("Failed to ensure directory: " +
                                        dir2.getAbsolutePath());
                            if (store_entry.isDirectory())
                                continue;
                            FileOutputStream fout = new FileOutputStream(file1);
                            try {
                                while (true) {
                                    int len = zis.read(buffer);
                                    if (len == -1) break;
                                    fout.write(buffer, 0, len);
                                }
                            } catch (Exception ex) {
                                cf.LogOutput("UnzipStore", ex);
                            } finally {
                                // Runs even when copying throws, so a DocumentFile row is still
                                // saved for a partly written entry.
                                fout.close();
                                // Slashes become spaces in the display name, e.g. "ch1/intro.pdf"
                                // becomes "ch1 intro.pdf".
                                DocumentFile _document_file = new DocumentFile(document, k, file1.getAbsolutePath(), "", store_entry.getName().replaceAll("/", " "));
                                _document_file.setStoreFileId(book_file_id);
                                _document_file.save();
                                UpdateDocumentFile(_document_file);
                                k++;
                            }
                        }
                    } catch (Exception ex) {
                        cf.LogOutput("UnzipStore", ex);
                    } finally {
                        zis.close();
                    }
                    document.setLocationLocal(proposedLocation);
                    UpdateDocument(document);
                    // Reloads the stored row so later steps work on what was saved.
                    document = Document.findById(Document.class, document.getId());
                } else {
                    document.setLocationLocal(book_file_location);
                    document.setExtension(cf.get_file_ext(book_file_location));
                    UpdateDocument(document);
                    document = Document.findById(Document.class, document.getId());
                }
            } else {
                UpdateDocument(document);
                // Stored before the loop so each DocumentFile built below refers to a saved
                // document.
                document = Document.findById(Document.class, document.getId());
                for (int i = 0; i < book_files.length(); ++i) {
                    JSONObject b_file = (JSONObject) book_files.get(i);
                    Long book_file_id = b_file.getLong("book_file_id");
                    String book_file_location = b_file.getString("book_file_location");
                    String file_download_url = getWebsiteUrl() + "/store/download.php?platform=App&book_file_id=" + book_file_id;
                    // && binds tighter than ||, so a Wikipedia location counts as text/html even
                    // without an http prefix.
                    if ((book_file_location.startsWith("http://") || book_file_location.startsWith("https://")) && cf.is_youtube_video(book_file_location) || cf.is_wikipedia(book_file_location)) {
                        filecontent_type = "text/html";
                    } else if (book_file_location.startsWith("http://") || book_file_location.startsWith("https://")) {
                        filecontent_type = cf.get_content_type(book_file_location);
                    } else if (book_file_location.startsWith("calveno://Product/")) {
                        filecontent_type = "text/plain";
                    } else {
                        // The type must be reset on every pass because the variable outlives the
                        // loop; without this branch a file would inherit the previous file's type.
                        filecontent_type = "application/octet-stream";
                    }
                    mBuilder.setContentTitle(jsonResponse.getString("book_name"));
                    // Integer percentage taken before file i downloads: file index 1 of 3 shows
                    // 33%, and the last of 3 shows 66%, never 100.
                    mBuilder.setContentText(((i * 100) / book_files.length()) + "% Complete .Downloading " + b_file.getString("book_file_name"));
                    cf.setSharedPreferences("NotificationCenter", "<b>" + jsonResponse.getString("book_name") + "</b>:" + ((i * 100) / book_files.length()) + "% Downloading. " + b_file.getString("book_file_name"));
                    mBuilder.setProgress(book_files.length(), i, false);
                    mNotifyManager.notify(notificationID, mBuilder.build());
                    if (!filecontent_type.contains("text/html") && !filecontent_type.contains("text/plain")) {
                        // Each file is saved under its book_file_id so several files in one folder
                        // do not overwrite each other.
                        book_file_location = cf.DownloadFile(file_download_url, get_download_path() + "userfiles/" + document.getId() + "/" + book_file_id);
                    }
                    if (cf.get_file_ext(book_file_location).equals("zip")) {
                        File file2 = new File(book_file_location);
                        FileInputStream fis = new FileInputStream(file2);
                        BufferedInputStream bis = new BufferedInputStream(fis);
                        ZipInputStream zis = new ZipInputStream(bis);
                        try {
                            ZipEntry store_entry;
                            // Buffer size is 8,192 bytes.
                            final int _1MB = 1024 * 8;
                            byte[] buffer = new byte[_1MB];
                            File unzipDir = new File(get_download_path() + "userfiles/" + document.getId() + "/");
                            while ((store_entry = zis.getNextEntry()) != null) {
                                File file1 = new File(unzipDir, store_entry.getName());
                                if (!isInsideDirectory(unzipDir, file1))
                                    continue;
                                File dir2 = store_entry.isDirectory() ? file1 : file1.getParentFile();
                                if (!dir2.isDirectory() && !dir2.mkdirs())
                                    throw new FileNotFoundException("Failed to ensure directory: " +
                                            dir2.getAbsolutePath());
                                if (store_entry.isDirectory())
                                    continue;
                                FileOutputStream fout = new FileOutputStream(file1);
                                try {
                                    while (true) {
                                        int len = zis.read(buffer);
                                        if (len == -1) break;
                                        fout.write(buffer, 0, len);
                                    }
                                } catch (Exception ex) {
                                    cf.LogOutput("UnzipStore", ex);
                                } finally {
                                    fout.close();
                                    // count is shared by every book file, so numbering runs on
                                    // across archives and plain files: a first zip with 3 entries
                                    // takes 1 to 3, and the next plain file gets 4.
                                    DocumentFile _document_file = new DocumentFile(document, count, file1.getAbsolutePath(), "", store_entry.getName().replaceAll("/", " "));
                                    _document_file.setStoreFileId(book_file_id);
                                    _document_file.save();
                                    UpdateDocumentFile(_document_file);
                                    count++;
                                }
                            }
                        } catch (Exception ex) {
                            cf.LogOutput("UnzipStore", ex);
                        } finally {
                            zis.close();
                        }
                    } else {
                        String book_file_name = b_file.getString("book_file_name");
                        DocumentFile _document_file = new DocumentFile(document, count, book_file_location, "", book_file_name);
                        _document_file.setStoreFileId(book_file_id);
                        if (filecontent_type.contains("text/html") || filecontent_type.contains("text/plain")) {
                            _document_file.setFileLocationRemote(book_file_location);
                        }
                        _document_file.save();
                        UpdateDocumentFile(_document_file);
                        count++;
                    }

                }
                // With several files the document points at its folder rather than at any single
                // file.
                document.setLocationLocal(proposedLocation);
            }
            Intent intent = new Intent(this.context, DocumentReaderActivity.class);
            intent.putExtra("FILE_LOCATION", document.getLocationLocal());
            // The request code is the notification id, so concurrent downloads keep separate
            // pending intents. FLAG_IMMUTABLE is required for pending intents on Android 12 and
            // later.
            intent
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Creates the PendingIntent and notification
            mBuilder.setContentIntent(PendingIntent.getActivity(this.context, notificationID, intent, PendingIntent.FLAG_IMMUTABLE));
            mBuilder.setContentText("Download complete")
                    .setProgress(0, 0, false);
            // Makes the notification automatically go away when the user clicks it in the panel
            mBuilder.setAutoCancel(true);
            // Issues the notification
            mNotifyManager.notify(notificationID, mBuilder.build());

            UpdateDocument(document);
            document = Document.findById(Document.class, document.getId());
            // Clears the status text written before the download started.
            cf.setSharedPreferences("NotificationCenter", "");
            List<DocumentFile> documentFileList = this.ListDocumentFilesByDocument(document);
            // Files are synced only after the document row has been updated and reloaded.
            for (int i = 0; i < documentFileList.size(); ++i) {
                this.CloudFileDocumentFileSync(documentFileList.get(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void download_store(int product_type, long product_id, long subject_id) {
        DocumentSubject documentSubject = DocumentSubject.findById(DocumentSubject.class, subject_id);

        HashMap<String, String> params = new HashMap<>();
        params.put("method", "download_book");
        params.put("product_type", product_type + "");
        params.put("id", product_id + "");
        // A subject without a server id falls back to the "All Subjects" subject.
        if (documentSubject.getSubjectId() > 0L) {
            params.put("subject_id", documentSubject.getSubjectId() + "");
        } else {
            params.put("subject_id", this.getSubject("All Subjects").getSubjectId() + "");
        }

        String response = "";
        try {
            response = cf.PostRequest(this.getWebsiteUrl() + "/store/bookstore_cloud_download.php", params, false);
            // The response is decrypted before it is parsed as JSON.
            response = cf.decrypt(response);

            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.has("document_id")) {
                Document document = this.AddDocumentToDevice(jsonResponse);
                if (jsonResponse.has("document_file")) {
                    JSONArray jsonArray = jsonResponse.getJSONArray("document_file");
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        this.AddDocumentFileToDevice(jsonArray.getJSONObject(i));
                    }
                }

                // Delays are 1 ms, 15 s, 30 s, then 60 s for the last five passes, about 345 s in
                // total. This blocks the calling thread that long, so it must not run on the main
                // thread. If no pass finds the document on the server, the method returns without
                // downloading.
                for (int c = 0; c < 8; c++) {
                    // wait with growing delays, then sync and try to download
                    try {
                        if (c == 0) {
                            Thread.sleep(1L);
                        } else if (c == 1) {
                            Thread.sleep(1000 * 15);
                        } else if (c == 2) {
                            Thread.sleep(1000 * 30);
                        } else {
                            Thread.sleep(1000 * 60);
                        }
                    } catch (Exception ex) {

                    }
                    this.DocumentAssociatedDataSync(document, 2);
                    Log.d("CloudDownloadSync", c + " " + this.getDocumentByLocalId(document.getId()).toJSON().toString());

                    if (this.IsDocumentAvailableInServer(document)) {
                        this.DownloadDocument(document);
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            Log.e("CloudDownloadEx", ex.getMessage());
        }
    }

    /**
     * Resolves both paths canonically, so ".." segments and symlinks are followed before
     * comparing. The appended separator keeps a sibling such as "/x/userfiles/12b" from counting
     * as inside "/x/userfiles/12".
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Reads the document again from the local store by id. A "dir" counts as uploaded only if
     * every file has a remote location, so an empty folder returns true.
     */
    public boolean IsDocumentAvailableInServer(Document document) {
        Document doc = getDocumentByLocalId(document.getId());
        if (doc == null) return false;

        if (doc.getExtension().equals("dir")) {
            List<DocumentFile> documentFiles = ListDocumentFilesByDocument(doc);
            for (DocumentFile documentFile : documentFiles) {
                if (documentFile.getFileLocationRemote().equals(""))
                    return false;
            }
            return true;
        } else {
            return !doc.getLocationRemote().equals("");
        }
    }

    /**
     * Fetches store book details, records a local Document, downloads the file and unpacks it when
     * it is a zip, posts a notification that opens the reader, then syncs in the background.
     */
    public void download_store_chapter(final long book_file_id, final long subject_id) {
        try {
            // This id is shared by the finished notification and its PendingIntent request code,
            // so every download keeps its own intent. The progress notification takes a separate
            // id.
            int notify_id = getNotificationId();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = NotificationCreate(notify_id);
            builder.setContentTitle("Downloading").setContentText("Downloading.....").setSmallIcon(R.drawable.ic_cloud_download);
            final String TAG = "DownloadBook";
            OrderSync();

            // Get the Book and Insert it to local database
            try {
                // Get the Book Information from the Server
                HashMap<String, String> attributes = new HashMap<String, String>();
                attributes.put("platform", "App");
                attributes.put("book_file_id", book_file_id + "");
                JSONObject jsonObject = new JSONObject(cf.GetRequest(getWebsiteUrl() + "/store/book.php", attributes));
                String book_file_location = jsonObject.getString("book_file_location");
                String book_url = getWebsiteUrl() + "/store/download.php?platform=App&book_file_id=" + book_file_id;


                String file_name = jsonObject.getString("book_file_name");

                cf.setSharedPreferences("NotificationCenter", "<b>" + file_name + "</b>: Downloading");

                final Document document = new Document(0L, getUserId(), file_name, 0L, "", "", "", 2, DocumentSubject.findById(DocumentSubject.class, subject_id),
                        jsonObject.getString("store_book_id") + "", book_file_id + "", "", "", 0L, 0L, 0L, 0L, 0, "", 0L, 0L, false, System.currentTimeMillis(), System.currentTimeMillis());
                // The document is saved before any file work because its id names the
                // userfiles/<id> folder used below.
                document.save();

                String content_type = "application/octet-stream";
                //  Check if it is a Remote File or Local File
                if ((book_file_location.startsWith("http://") || book_file_location.startsWith("https://")))
                    content_type = cf.get_content_type(book_file_location); // Content type of the remote file
                else if (book_file_location.startsWith("/books/"))
                    content_type = "application/octet-stream"; // Stored book file
                else if (book_file_location.startsWith("calveno://Product/"))
                    content_type = "text/plain"; // Product link, not a file

                // Text types are treated as links rather than files and keep the server location
                // unchanged; any other or unrecognised location defaults to octet-stream and is
                // downloaded.
                if (!content_type.contains("text/html") && !content_type.contains("text/plain")) {
                    // Destination Directory
                    File book_file = new File(get_download_path() + "userfiles/" + document.getId() + "");
                    if (book_file.exists() || !book_file.isDirectory())
                        book_file.mkdirs();
                    book_file_location = cf.DownloadFileNotify(book_url, get_download_path() + "userfiles/" + document.getId() + "/" + jsonObject.getLong("book_file_id"), file_name, getNotificationId());
                }
                Log.d(TAG, file_name + "\t" + content_type + "\t" + book_file_location);
                // Only a path ending in zip is unpacked; anything else is opened directly as a
                // single file.
                if (cf.get_file_ext(book_file_location).equals("zip")) {
                    File book_directory = new File(get_download_path() + "userfiles/" + document.getId() + "/");
                    book_directory.mkdirs();
                    document.save();

                    // Unzip then Save the File Index in the Database
                    ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(new File(book_file_location))));
                    try {
                        ZipEntry ze = null;
                        int count;
                        // i numbers the index rows from 1 in archive order; directory entries and
                        // skipped entries are passed over before the row is written, so they take
                        // no number.
                        int i = 1;
                        byte[] buffer = new byte[1024 * 256];
                        // The trailing separator keeps the prefix check exact, so a sibling folder
                        // such as userfiles/123 cannot pass as being inside userfiles/12.
                        String target_dir = book_directory.getCanonicalPath() + File.separator;
                        FileOutputStream fout;
                        while ((ze = zin.getNextEntry()) != null) {
                            // create dirs if necessary
                            File file = new File(get_download_path() + "userfiles/" + document.getId() + "/", ze.getName());

                            // Skip entries that would be written outside the book directory
                            if (!file.getCanonicalPath().startsWith(target_dir))
                                continue;

                            File dir = ze.isDirectory() ? file : file.getParentFile();

                            if (!dir.isDirectory() && !dir.mkdirs())
                                throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());

                            if (ze.isDirectory())
                                continue;

                            fout = new FileOutputStream(file);
                            try {
                                // The stream returns -1 at the end of the current entry, not the
                                // whole archive, so each loop copies exactly one entry.
                                while ((count = zin.read(buffer)) != -1)
                                    fout.write(buffer, 0, count);
                            } finally {
                                fout.close();

                                // Save the Index into the Database
                                DocumentFile documentFile = new DocumentFile(document, (i++), file.getAbsolutePath(), "", ze.getName().replaceAll("/", " "));
                                // The stored name flattens the entry path, e.g. "ch1/p2.png"
                                // becomes "ch1 p2.png".
                                documentFile.save();
                            }
                        }
                    } finally {
                        zin.close();
                    }

                    document.setLocationLocal(get_download_path() + "userfiles/" + document.getId() + "/");
                    document.setExtension("dir");

                    Intent intent = new Intent(context, DocumentReaderActivity.class);
                    intent.putExtra("FILE_LOCATION", document.getLocationLocal());
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The request code is notify_id, so intents from different downloads stay
                    // distinct.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, notify_id, intent, PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(pendingIntent);
                    builder.setContentText(document.getTitle()).setProgress(0, 0, false);
                    builder.setAutoCancel(true);
                    nm.notify(notify_id, builder.build());
                } else {
                    document.setExtension(cf.get_file_ext(book_file_location));
                    document.setLocationLocal(book_file_location);
                    document.save();

                    Intent intent = new Intent(context, DocumentReaderActivity.class);
                    intent.putExtra("FILE_LOCATION", document.getLocationLocal());
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, notify_id, intent, PendingIntent.FLAG_IMMUTABLE);
                    builder.setAutoCancel(true);
                    builder.setContentIntent(pendingIntent);
                    builder.setContentTitle("Downloaded");
                    builder.setContentText(document.getTitle()).setProgress(0, 0, false);
                    nm.notify(notify_id, builder.build());
                }

                // Sync the Document to Cloud
                new Thread(new Runnable() {
                    public void run() {
                        UpdateDocument(document);
                        List<DocumentFile> documentFiles1 = ListDocumentFilesByDocument(document);

                        for (int i = 0; i < documentFiles1.size(); i++)
                            UpdateDocumentFile(documentFiles1.get(i));

                        for (int i = 0; i < documentFiles1.size(); i++)
                            CloudFileDocumentFileSync(documentFiles1.get(i));
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Returns the stored value and stores the next one. The default is 10, so the first call
     * returns 10 and stores 11; once the value reaches Integer.MAX_VALUE - 1, that value is
     * returned and the counter restarts at 10.
     */
    public int getNotificationId() {
        int notificationId = cf.getFromSharedPreferencesInt("notifyId", 10);
        Log.d("getNotificationId", notificationId + "");
        if (notificationId < (Integer.MAX_VALUE - 1)) {
            notificationId += 1;
            cf.setSharedPreferencesInt("notifyId", notificationId);
        } else {
            cf.setSharedPreferencesInt("notifyId", 10);
        }
        return notificationId;
    }

    /**
     * A "dir" with no store id (null, empty, "null" or "0") belongs to the user; store downloads
     * carry store_book_id and are excluded.
     */
    public Boolean is_user_directory(Document document) {
        if (document.getExtension().equals("dir")) {
            if (document.getStoreId() == null || document.getStoreId().equals("") || document.getStoreId().equals("null") || document.getStoreId().equals("0")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * An empty user directory counts as an image directory because no file fails the check.
     */
    public Boolean is_image_directory(Document document) {
        Boolean is_image_directory = true;
        // Check if the Folder has only images
        List<DocumentFile> uri_array_list = ListDocumentFilesByDocument(document);
        for (int i = 0; i < uri_array_list.size(); i++) {
            if (!cf.is_image(uri_array_list.get(i).getFileLocationLocal())) {
                is_image_directory = false;
            }
        }

        if (is_user_directory(document) && is_image_directory) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Chooses and sets the image for doc_img: a cached thumbnail, the stored image, a generated
     * thumbnail, or a type icon. Generating a thumbnail also saves its path on the matching
     * Document as a side effect. AdapterType 2 means the image is resized and centre-cropped to
     * the view's measured size.
     */
    public void setFileImage(ImageView doc_img, String FileType, String FileLocation, String ImageLocation, int AdapterType) {

        try {

            // A cached "_thumb.jpg" next to the file takes priority over the stored image and
            // every type-based icon. The branches below that write this thumbnail make later calls
            // take this fast path.
            if ( new File(FileLocation + "_thumb.jpg").exists()) {
                if (AdapterType == 2) {
                    try {
                        // AdapterType 2 wants the image centre-cropped to the view's own size. The
                        // view has no measured width or height until layout, so loading waits for
                        // the first pre-draw.
                        doc_img.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // Remove the listener before doing anything else so the load runs
                                // once and not on every later frame.
                                doc_img.getViewTreeObserver().removeOnPreDrawListener(this);

                                // Will set the imageview size here
                                if (new File(FileLocation + "_thumb.jpg").exists()) {
                                    Picasso.with(context).load(new File(FileLocation + "_thumb.jpg")).error(R.drawable.ic_format_book_placeholder).placeholder(R.drawable.ic_format_book_placeholder).resize(doc_img.getMeasuredWidth(), doc_img.getMeasuredHeight()).centerCrop().into(doc_img);
                                }
                                // Returning true lets the current draw pass go ahead.
                                return true;
                            }
                        });
                    } catch (Exception ex) {
                        // If deferring fails, the stored image is decoded and cropped directly,
                        // with no resize to the view.
                        doc_img.setImageBitmap(cf.CropBitmap(BitmapFactory.decodeFile(ImageLocation)));
                    }
                } else {
                    Picasso.with(context).load(new File(FileLocation + "_thumb.jpg")).error(R.drawable.ic_format_book_placeholder).placeholder(R.drawable.ic_format_book_placeholder).into(doc_img);
                }
            } else {
                // A non-empty stored image location wins over the type icons. When that file has
                // gone missing, the document's stored location is reset to empty.
                if (ImageLocation != null && !ImageLocation.equals("")) {
                    if (AdapterType == 2) {
                        try {
                            doc_img.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    doc_img.getViewTreeObserver().removeOnPreDrawListener(this);

                                    // Will set the imageview size here
                                    if ( new File(ImageLocation).exists()) {
                                        Picasso.with(context).load(new File(ImageLocation)).resize(doc_img.getMeasuredWidth(), doc_img.getMeasuredHeight()).error(R.drawable.ic_format_book_placeholder).placeholder(R.drawable.ic_format_book_placeholder).centerCrop().into(doc_img);
                                    }else{
                                        Picasso.with(context).load( R.drawable.ic_format_book_placeholder);
                                        try {
                                            Document document = getDocumentbyLocation(FileLocation,null);
                                            // Clearing the stored image location means later calls
                                            // that pass the stored value skip this branch and fall
                                            // through to the type-based icons or thumbnail
                                            // generation.
                                            document.setLocationImageLocal("");
                                            document.save();
                                        }catch(Exception ex){}
                                    }
                                    return true;
                                }
                            });
                        } catch (Exception ex) {
                            Picasso.with(context).load( R.drawable.ic_format_book_placeholder);
                        }
                    }else{
                        if ( new File(ImageLocation).exists()) {
                            Picasso.with(context).load(new File(ImageLocation)).error(R.drawable.ic_format_book_placeholder).placeholder(R.drawable.ic_format_book_placeholder).into(doc_img);
                        }else{
                            Picasso.with(context).load( R.drawable.ic_format_book_placeholder);
                            // The stored image is gone, so clear it from the document
                            try {
                                Document document = getDocumentbyLocation(FileLocation,null);
                                document.setLocationImageLocal("");
                                document.save();
                            }catch(Exception ex){}
                        }
                    }
                }else if (FileType.equals("dir")) {
                    Picasso.with(context).load(R.drawable.ic_format_qcollate).into(doc_img);
                } else if (FileType.equals("qquiz")) {
                    Picasso.with(context).load(R.drawable.ic_format_quiz).into(doc_img);
                } else if (FileType.equals("stl") || FileType.equals("obj")) {
                    Picasso.with(context).load(R.drawable.ic_format_3d).into(doc_img);
                } else if (FileType.equals("doc") || FileType.equals("docx")) {
                    Picasso.with(context).load(R.drawable.ic_format_doc_docx).into(doc_img);
                } else if (FileType.equals("ppt") || FileType.equals("pptx")) {
                    Picasso.with(context).load(R.drawable.ic_format_ppt_pptx).into(doc_img);
                } else if (FileType.equals("xls") || FileType.equals("xlsx")) {
                    Picasso.with(context).load(R.drawable.ic_format_xls_xlsx).into(doc_img);
                } else if (FileType.equals("m4v")) {
                    Picasso.with(context).load(R.drawable.ic_format_video).into(doc_img);
                } else if (FileType.equals("pdf")) {
                    try {

                        com.radaee.pdf.Document doc = new com.radaee.pdf.Document();
                        // The document is opened with its stored password. Only a return of 0 goes
                        // on to render; any other value shows the plain PDF icon.
                        int ret = doc.Open(FileLocation, getDocumentPassword(FileLocation));
                        if (ret == 0) {
                            Page page = doc.GetPage(0);
                            float page_width = doc.GetPageWidth(0);
                            float page_height = doc.GetPageHeight(0);
                            final int VIEW_SIZE = 512;
                            float zoom1;
                            float zoom2;
                            zoom1 = ((float) (VIEW_SIZE)) / page_width;
                            zoom2 = ((float) (VIEW_SIZE)) / page_height;
                            // Keep the smaller of the two zooms so the whole page fits inside the
                            // 512 square in both directions. The leftover strip is centred by the
                            // offsets below.
                            if (zoom1 > zoom2)
                                zoom1 = zoom2;
                            Log.d("PDFImage", FileLocation + "_thumb.jpg");
                            // The y scale is negative, so the page is flipped vertically while
                            // rendering. The y offset therefore points at the bottom edge of the
                            // centred page. For a 612 x 792 page, zoom is 512/792 ≈ 0.646 and the
                            // scaled width is ≈ 395.6. That gives an x offset of (512 - 395.6)/2 ≈
                            // 58.2 and a y offset of (512 + 512)/2 = 512.
                            Matrix mat = new Matrix(zoom1, -zoom1, (VIEW_SIZE - (page_width * zoom1)) / 2, (VIEW_SIZE + (page_height * zoom1)) / 2);
                            Bitmap bmp = null;
                            bmp = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565);
                            // RGB_565 has no alpha channel. Filling with white first makes the
                            // margins around the letterboxed page, and any area the render leaves
                            // untouched, come out white.
                            bmp.eraseColor(Color.WHITE);
                            if (page.RenderToBmp(bmp, mat)) {
                                // The thumbnail is written to disk before Picasso loads it. The
                                // document is then pointed at it so the next call takes the
                                // cached-thumbnail path.
                                cf.saveScaledBitmap(bmp, 512, FileLocation + "_thumb.jpg", null);
                                Picasso.with(context).load(new File(FileLocation + "_thumb.jpg")).error(R.drawable.ic_format_pdf).placeholder(R.drawable.ic_format_pdf).into(doc_img);
                                try {
                                    Document document = getDocumentbyLocation(FileLocation,null);
                                    document.setLocationImageLocal(FileLocation + "_thumb.jpg");
                                    document.save();
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                            page.Close();
                            doc.Close();
                        } else {
                            Picasso.with(context).load(R.drawable.ic_format_pdf).into(doc_img);
                        }
                    } catch (Exception ex) {
                        Picasso.with(context).load(R.drawable.ic_format_pdf).into(doc_img);
                    }
                } else if (FileType.equals("epub")) {
                    try {
                        FileInputStream fis = new FileInputStream(new File(FileLocation));
                        EpubReader epubReader = new EpubReader();
                        nl.siegmann.epublib.domain.Book book = epubReader.readEpub(fis);
                        Resource coverImage = book.getCoverImage();
                        Bitmap bm = BitmapFactory.decodeStream(coverImage.getInputStream());
                        cf.saveScaledBitmap(bm, 512, FileLocation + "_thumb.jpg",null);
                        Document document = getDocumentbyLocation(FileLocation,null);
                        document.setLocationImageLocal(FileLocation + "_thumb.jpg");
                        document.save();
                    } catch(Exception ex){
                        ex.printStackTrace();
                    }
                    // This load runs even when cover extraction failed, for example when the book
                    // has no cover. In that case the missing file makes Picasso fall back to the
                    // EPUB icon.
                    Picasso.with(context).load(new File(FileLocation + "_thumb.jpg")).placeholder(R.drawable.ic_format_epub).error(R.drawable.ic_format_epub).into(doc_img);
                } else if (cf.is_video("video." + FileType)) {
                    try {
                        // The micro thumbnail is shown straight away. Picasso only replaces it,
                        // and the document only records it, if the scaled copy was actually
                        // written.
                        Bitmap bMap = ThumbnailUtils.createVideoThumbnail(FileLocation, MediaStore.Video.Thumbnails.MICRO_KIND);
                        doc_img.setImageBitmap(bMap);
                        cf.saveScaledBitmap(bMap, 512, FileLocation + "_thumb.jpg",FileLocation);
                        if ( new File(FileLocation + "_thumb.jpg" ).exists() ) {
                            try {
                                Document document = getDocumentbyLocation(FileLocation,null);
                                document.setLocationImageLocal(FileLocation + "_thumb.jpg");
                                document.save();
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                            Picasso.with(context).load(new File(FileLocation + "_thumb.jpg")).error(R.drawable.ic_format_video).placeholder(R.drawable.ic_format_video).into(doc_img);
                        }
                    } catch (Exception ex) {
                        Picasso.with(context).load(R.drawable.ic_format_video).into(doc_img);
                    }

                } else if (cf.is_audio(FileLocation)) {
                    Picasso.with(context).load(R.drawable.ic_format_audio).into(doc_img);
                } else if (FileType.equals("png") || FileType.equals("jpg") || FileType.equals("jpeg") || FileType.equals("gif") || FileType.equals("tif") || FileType.equals("bmp") || FileType.equals("webp") || FileType.equals("svg")) {
                    // A thumbnail is generated from the original image. If it cannot be written,
                    // the branch below loads the original file itself.
                    cf.saveScaledBitmap(BitmapFactory.decodeFile(FileLocation), 512, FileLocation + "_thumb.jpg",FileLocation);

                    if ( new File(FileLocation + "_thumb.jpg").exists()) {

                        try {
                            Document document = getDocumentbyLocation(FileLocation,null);
                            document.setLocationImageLocal(FileLocation + "_thumb.jpg");
                            document.save();
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                        if (AdapterType == 2) {
                            try {
                                doc_img.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        doc_img.getViewTreeObserver().removeOnPreDrawListener(this);

                                        // Will set the imageview size here

                                        Picasso.with(context).load(new File(FileLocation + "_thumb.jpg")).resize(doc_img.getMeasuredWidth(),doc_img.getMeasuredHeight()).centerCrop().error(R.drawable.ic_format_image).placeholder(R.drawable.ic_format_image).into(doc_img);
                                        return true;
                                    }
                                });
                            } catch (Exception ex) {
                                doc_img.setImageBitmap(cf.CropBitmap(BitmapFactory.decodeFile(FileLocation)));
                            }
                        } else {
                            Picasso.with(context).load(new File(FileLocation + "_thumb.jpg")).error(R.drawable.ic_format_image).placeholder(R.drawable.ic_format_image).into(doc_img);
                        }
                    } else {
                        if (AdapterType == 2) {
                            try {
                                doc_img.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        doc_img.getViewTreeObserver().removeOnPreDrawListener(this);

                                        // Will set the imageview size here

                                        Picasso.with(context).load(new File(FileLocation)).resize(doc_img.getMeasuredWidth(), doc_img.getMeasuredHeight()).centerCrop().error(R.drawable.ic_format_image).placeholder(R.drawable.ic_format_image).into(doc_img);
                                        return true;
                                    }
                                });
                            } catch (Exception ex) {
                                doc_img.setImageBitmap(cf.CropBitmap(BitmapFactory.decodeFile(FileLocation)));
                            }
                        } else {
                            Picasso.with(context).load(new File(FileLocation)).error(R.drawable.ic_format_image).placeholder(R.drawable.ic_format_image).into(doc_img);
                        }
                    }
                } else if (cf.is_youtube_video(FileLocation)) {
                    try {
                        final String
                        FinalVideoId = cf.getYoutubeID(FileLocation);
                        // Playlist links and offline devices get the plain YouTube icon; no
                        // download is attempted.
                        if (!cf.is_network_availble() || FileLocation.contains("playlist?list=")) {
                            Picasso.with(context).load(R.drawable.ic_format_youtube).into(doc_img);
                        } else {
                            // The download does network and disk I/O, so it runs off the main
                            // thread.
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    // The images folder is created before downloading so the
                                    // destination file's parent directory exists.
                                    File file = new File(get_download_path() + "/images/");
                                    if (!file.exists()) {
                                        file.mkdirs();
                                    }
                                    final String dst = cf.DownloadFile("http://img.youtube.com/vi/" + FinalVideoId + "/0.jpg", get_download_path() + "/images/youtube_" + FinalVideoId + ".jpg");
                                    try {
                                        Document document = getDocumentbyLocation(FileLocation,FileLocation);
                                        document.setLocationImageLocal(dst);
                                        document.save();
                                    }catch(Exception ex){}

                                    // View and Picasso calls must happen on the main thread, so
                                    // the result is posted to the main looper.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If the download produced no file, the remote
                                            // thumbnail URL is loaded directly instead of the
                                            // local copy.
                                            if (dst == null || !new File(dst).exists()) {
                                                if (AdapterType == 2) {
                                                    try{
                                                        doc_img.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                                            @Override
                                                            public boolean onPreDraw() {
                                                                doc_img.getViewTreeObserver().removeOnPreDrawListener(this);

                                                                // Will set the imageview size here
                                                                Picasso.with(context).load("http://img.youtube.com/vi/" + FinalVideoId + "/0.jpg").resize(doc_img.getMeasuredWidth(), doc_img.getMeasuredHeight()).centerCrop().error(R.drawable.ic_format_youtube).placeholder(R.drawable.ic_format_youtube).into(doc_img);
                                                                return true;
                                                            }
                                                        });
                                                    }catch(Exception ex){
                                                        doc_img.setImageBitmap(cf.CropBitmap(BitmapFactory.decodeFile(FileLocation)));
                                                    }
                                                } else {
                                                    Picasso.with(context).load("http://img.youtube.com/vi/" + FinalVideoId + "/0.jpg").error(R.drawable.ic_format_youtube).placeholder(R.drawable.ic_format_youtube).into(doc_img);
                                                }
                                            } else {
                                                if (AdapterType == 2) {
                                                    try{
                                                        doc_img.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                                            @Override
                                                            public boolean onPreDraw() {
                                                                doc_img.getViewTreeObserver().removeOnPreDrawListener(this);

                                                                // Will set the imageview size here
                                                                Picasso.with(context).load(new File(dst)).resize(doc_img.getMeasuredWidth(), doc_img.getMeasuredHeight()).centerCrop().error(R.drawable.ic_format_youtube).placeholder(R.drawable.ic_format_youtube).into(doc_img);
                                                                return true;
                                                            }
                                                        });
                                                    }catch(Exception ex){
                                                        doc_img.setImageBitmap(cf.CropBitmap(BitmapFactory.decodeFile(FileLocation)));
                                                    }
                                                } else {
                                                    Picasso.with(context).load(new File(dst)).error(R.drawable.ic_format_youtube).placeholder(R.drawable.ic_format_youtube).into(doc_img);
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                            thread.start();
                        }
                    } catch (Exception ex) {
                        Picasso.with(context).load(R.drawable.ic_format_youtube).into(doc_img);
                    }
                } else if (FileType.equals("http") && FileLocation.contains("slideshare.net")) {
                    Picasso.with(context).load(R.drawable.ic_format_slideshare).into(doc_img);
                } else if (FileType.equals("http") && FileLocation.contains("wikipedia.org")) {
                    Picasso.with(context).load(R.drawable.ic_format_wiki).into(doc_img);
                } else if (FileType.equals("http") || FileType.equals("https")) {
                    Picasso.with(context).load(R.drawable.ic_format_weblink).into(doc_img);
                } else if (FileType.equals("qdoc")) {
                    Picasso.with(context).load(R.drawable.ic_format_qdoc).into(doc_img);
                } else if (FileType.equals("html")) {
                    Picasso.with(context).load(R.drawable.ic_format_weblink).into(doc_img);
                } else if (FileType.equals("qref")) {
                    // This branch is only reached when ImageLocation is null or empty. Either the
                    // error drawable or the catch supplies the qref icon.
                    try {
                        Picasso.with(context).load(ImageLocation).error(R.drawable.ic_format_qref).placeholder(R.drawable.ic_format_qref).into(doc_img);
                    } catch (Exception ex) {
                        Picasso.with(context).load(R.drawable.ic_format_qref).into(doc_img);
                    }
                } else if (FileType.equals("help")) {
                    try {
                        Picasso.with(context).load(ImageLocation).error(R.drawable.calveno_icon).placeholder(R.drawable.calveno_icon).into(doc_img);
                    } catch (Exception ex) {
                        Picasso.with(context).load(R.drawable.calveno_icon).into(doc_img);
                    }
                } else {
                    Picasso.with(context).load(R.drawable.ic_format_book_placeholder).into(doc_img);
                }
            }
        }catch(Exception ex){
            // Any unexpected failure, including a null FileType reaching the equals checks, ends
            // with the generic book placeholder.
            Picasso.with(context).load(R.drawable.ic_format_book_placeholder).into(doc_img);
        }
    }

    /**
     * Returns the page title with the " - Wikipedia" and " - YouTube" suffixes removed. When
     * errormsg is non-empty it is returned instead, and errormsg must not be null.
     */
    public String getWebTitle(WebView wv, String errormsg) {
        String webpageTitle = "";
        if (errormsg.equals("")) {
            webpageTitle = wv.getTitle().replaceAll(" - Wikipedia", "").replaceAll(" - YouTube", "");
        } else {
            webpageTitle = errormsg;
        }
        return webpageTitle;
    }

    public Dialog getSearchDocumentDialog(String query, boolean recommend, long excludeId)
            {
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.search_document_dialog, null);
        final Dialog myDialog = new Dialog(context, R.style.FloatingDialog);
        myDialog.setContentView(dialogLayout);
        final ListView search_study_area_list = (ListView) dialogLayout.findViewById(R.id.search_study_area_list);
        final EditText search_study_area_edit = (EditText) dialogLayout.findViewById(R.id.search_study_area_edit);
        search_study_area_edit.setText(query);
        ImageView closeButton = (ImageView) dialogLayout.findViewById(R.id.close_dialog);

        // The document whose id equals excludeId is left out. Pass an id no document has to list
        // every document.
        List<Document> list = ListDocumentsFull();
        List Documents = new ArrayList<Document>();

        for (int i = 0; i < list.size(); i++) {

            if (list.get(i).getId().longValue() != excludeId)
                Documents.add(list.get(i));
        }

        final DialogDocumentListViewAdapter linkAdpater = new DialogDocumentListViewAdapter(context, Documents);
        search_study_area_list.setAdapter(linkAdpater);
        // Applies the initial query at once, so the list opens already filtered instead of waiting
        // for the first keystroke.
        linkAdpater.filter(search_study_area_edit.getText().toString());

        search_study_area_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                linkAdpater.filter(search_study_area_edit.getText().toString());

            }
        });


        if (recommend) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Recommendations are fetched only for queries of at least four characters.
                    // Shorter queries still rebuild the list from the local documents alone.
                    if (query.length() > 3) {

                        List<NavigationItemOnline> recommendations = CalvenoFunction.this.getRecommendation(query, 1);
                        for (int i = 0; i < recommendations.size(); i++) {

                            // Recommendations are added to the same list the first adapter was
                            // built on, so they appear after the local documents.
                            Documents.add(new Document(getUserId().longValue(), "Recommendation: " + recommendations.get(i).getTitle() + " (" + recommendations.get(i).getType() + ")", "qref", 0, getSubject("All Subjects"), recommendations.get(i).getSource_url(), recommendations.get(i).getImage_url()));
                        }
                    }

                    // This runs off the main thread, so the adapter is only attached, and the
                    // current text re-applied as a filter, inside the post to the main looper
                    // below.
                    DialogDocumentListViewAdapter linkAdpater = new DialogDocumentListViewAdapter(CalvenoFunction.this.context, Documents);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            search_study_area_list.setAdapter(linkAdpater);
                            linkAdpater.filter(search_study_area_edit.getText().toString());

                            search_study_area_edit.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {

                                    linkAdpater.filter(search_study_area_edit.getText().toString());

                                }
                            });

                        }
                    });
                }
            });

            thread.start();
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });

        return myDialog;
    }


    /**
     * Replaces each office file path in place with the path of the downloaded converted file in
     * tempfiles, then unpacks and converts again until nothing is left to do. The list passed in
     * is modified and also returned.
     */
    public ArrayList<String> ConvertFilesOnline(ArrayList<String> downloadLocations) {

        for (int i = 0; i < downloadLocations.size(); i++) {
            String extension = cf.getFileExt(downloadLocations.get(i));

            if (extension.equals("doc") || extension.equals("docx") || extension.equals("ppt") || extension.equals("pptx") || extension.equals("xls") || extension.equals("xlsx") || extension.equals("odt")) {
                HashMap<String, String> fileUpload = new HashMap<String, String>();
                fileUpload.put("uploaded_file", "file://" + downloadLocations.get(i));

                downloadLocations.set(i, cf.PostDownload(context.getResources().getString(R.string.OFFICE_CONVERT_URL), get_download_path() + "tempfiles/" + cf.getFileTitle(downloadLocations.get(i)), fileUpload, false));

            }
        }

        // Extraction and conversion alternate until the list holds neither zips nor office files,
        // because an archive can contain office files. The recursive call handles files that only
        // appeared after extraction.
        while (IsExtractable(downloadLocations) || IsConvertable(downloadLocations)) {
            if (IsExtractable(downloadLocations))
                downloadLocations = ExtractFiles(downloadLocations);
            if (IsConvertable(downloadLocations))
                downloadLocations = ConvertFilesOnline(downloadLocations);

        }

        return downloadLocations;
    }

    public ArrayList<String> ExtractFiles(ArrayList<String> downloadLocations) {
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        // The size is re-read on every pass, so paths unpacked from an archive are visited in the
        // same call, and archives nested inside archives are unpacked too.
        for (int i = 0; i < downloadLocations.size(); i++) {
            if (cf.get_file_ext(downloadLocations.get(i)).equals("zip")) {
                String extract_list = cf.unzip(new File(downloadLocations.get(i)), new File(get_download_path() + "tempfiles/"));

                // unzip reports the extracted paths as one newline-separated string. They are
                // appended after the existing entries, so the indexes recorded so far stay valid.
                String extracted[] = extract_list.split("\n");

                for (int i2 = 0; i2 < extracted.length; i2++) {
                    downloadLocations.add(extracted[i2]);
                }
                indexes.add(i);
            }
        }

        // Indexes are walked from highest to lowest so that removing one entry does not shift the
        // entries still waiting to be removed.
        for (int i = indexes.size() - 1; i >= 0; i--) {

            downloadLocations.remove(downloadLocations.get(indexes.get(i)));
        }

        return downloadLocations;
    }

    /**
     * Keep this extension list identical to the one in ConvertFilesOnline. An extension accepted
     * here but never converted there would keep that method's while loop running forever.
     */
    public boolean IsConvertable(ArrayList<String> docPath) {
        for (int i = 0; i < docPath.size(); i++) {
            String extension = cf.getFileExt(docPath.get(i));

            if (extension.equals("doc") || extension.equals("docx") || extension.equals("ppt") || extension.equals("pptx") || extension.equals("xls") || extension.equals("xlsx") || extension.equals("odt")) {
                return true;
            }
        }

        return false;
    }

    public boolean IsExtractable(ArrayList<String> docPath) {
        for (int i = 0; i < docPath.size(); i++) {
            String extension = cf.getFileExt(docPath.get(i));

            if (extension.equals("zip"))
                return true;
        }

        return false;
    }

    /**
     * Returns the new wishlist id, or 0 if the request, the JSON parse or the wishlist_id lookup
     * fails.
     */
    public long AddWishlistItem(int ProductType, long ProductId) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("method", "add");
            params.put("product_type", ProductType + "");
            params.put("id", ProductId + "");

            String result = cf.GetRequest(getWebsiteUrl() + "/store/wishlist.php", params);

            JSONObject json = new JSONObject(result);
            return json.getLong("wishlist_id");

        } catch (Exception ex) {

        }

        return 0;
    }

    /**
     * Always returns 0. The reply is only parsed, and any failure is swallowed.
     */
    public long RemoveWishlistItem(long wishlistId) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("method", "delete");
            params.put("wishlist_id", wishlistId + "");

            String result = cf.GetRequest(getWebsiteUrl() + "/store/wishlist.php", params);

            JSONObject json = new JSONObject(result);


        } catch (Exception ex) {

        }

        return 0;
    }

    /**
     * The renewal value is sent as the duration parameter. On any failure an empty JSONObject is
     * returned, so callers must check for keys rather than for null.
     */
    public JSONObject AddToCart(int productType, long itemId, int renewal) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("method", "add");
            params.put("product_type", productType + "");
            params.put("id", itemId + "");
            params.put("duration", renewal + "");

            String result = cf.GetRequest(getWebsiteUrl() + "/store/cart.php", params);
            Log.d("AddtoCart", result);
            JSONObject json = new JSONObject(result);
            return json;

        } catch (Exception ex) {

        }

        return new JSONObject();
    }

    public boolean RemoveFromCart(long cartId) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("method", "delete");
            params.put("cart_id", cartId + "");

            String result = cf.GetRequest(getWebsiteUrl() + "/store/cart.php", params);

            JSONObject json = new JSONObject(result);

            // Success depends on this exact message text from the server. Any other wording counts
            // as failure.
            if (json.getString("message").equals("Cart item was deleted"))
                return true;
            else
                return false;

        } catch (Exception ex) {

        }

        return false;
    }

    public boolean IsInDevice(int produceType, long itemId) {
        return InDeviceDocument(produceType, itemId) != null;

    }

    public Document InDeviceDocument(int produceType, long itemId) {
        List<Document> documents = new ArrayList<Document>();

        // Type 2 matches a whole store item (store_id equals itemId, with no file id). Type 3
        // matches a single store file by its id. Any other type finds nothing and returns null.
        if (produceType == 2) {
            documents = Document.find(Document.class, "user_id = ? and is_deleted = ? and store_id = ? and store_file_id = ?", String.valueOf(getUserId()), String.valueOf(0), String.valueOf(itemId), String.valueOf(0));
        } else if (produceType == 3) {
            documents = Document.find(Document.class, "user_id = ? and is_deleted = ? and store_file_id = ?", String.valueOf(getUserId()), String.valueOf(0), String.valueOf(itemId));
        }

        // If several rows match, only the first one is returned.
        if (documents.size() > 0)
            return documents.get(0);
        else
            return null;
    }

    /**
     * The reader receives the local file path and the name of the currently selected subject.
     */
    public void OpenDocument(Document document) {
        Intent intent = new Intent(context, DocumentReaderActivity.class);
        intent.putExtra("FILE_LOCATION", document.getLocationLocal());
        intent.putExtra("SelectedSubject", getSelectedSubject().getSubjectName());
        context.startActivity(intent);
    }

    public JSONObject Checkout(String name, String phone, String address,
                               String city, String state, String country, String pincode) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("name", name);
            params.put("phone", phone);
            params.put("address", address);
            params.put("city", city);
            params.put("state", state);
            params.put("country", country);
            params.put("pincode", pincode);


            String result = cf.GetRequest(getWebsiteUrl() + "/store/checkout.php", params);

            // The checkout reply is decrypted before parsing. An empty JSONObject means the
            // request, the decryption or the parse failed.
            result = cf.decrypt(result);

            Log.d("Checkout", result);
            JSONObject json = new JSONObject(result);
            return json;

        } catch (Exception ex) {

        }

        return new JSONObject();
    }

    public JSONObject CheckoutSubscription(long subscriptionId,
                                           int duration) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("subscription_id", subscriptionId + "");
            params.put("duration", duration + "");

            // Like Checkout, the reply is decrypted first, and an empty JSONObject signals
            // failure.
            String result = cf.GetRequest(getWebsiteUrl() + "/store/subscription_checkout.php", params);

            result = cf.decrypt(result);

            Log.d("CheckoutSubscription", result);
            JSONObject json = new JSONObject(result);
            return json;

        } catch (Exception ex) {

        }

        return new JSONObject();
    }

    /**
     * Does nothing while offline. The request runs on a worker thread, and the notification is
     * built on the main thread.
     */
    public void CheckNotification() {
        if (cf.is_network_availble()) {

            Thread splash = new Thread(new Runnable() {
                @Override
                public void run() {

                    HashMap<String, String> notificationData = new HashMap<String, String>();
                    // The stored local time is shifted onto the server clock before it is sent.
                    // For example, a stored 1000 with a difference of 30 sends 970.
                    notificationData.put("last_checked_at", String.valueOf(cf.getFromSharedPreferencesLong("LastNotificationChecked", 0L) - getServerTimeDifference()));

                    Log.d("NotificationCheck", String.valueOf(cf.getFromSharedPreferencesLong("LastNotificationChecked", 0L) - getServerTimeDifference()));

                    long num_messages = 0;
                    try {
                        // The reply must be a bare integer. Anything else, or a failed request,
                        // leaves the count at 0, and no notification is shown.
                        num_messages = Long.parseLong(cf.PostRequest(getWebsiteUrl() + "/user/notification/update.php", notificationData));
                    } catch (Exception ex) {
                    }

                    final long num_messagesf = num_messages;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (num_messagesf > 0) {

                                NotificationManager mNotificationManager =
                                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                NotificationCompat.Builder mBuilder =
                                        NotificationCreate(1);

                                mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
                                // Uses the singular wording for exactly one notification and the
                                // plural for any other positive count.
                                if (num_messagesf == 1)
                                    mBuilder.setContentText("You have " + num_messagesf + " notification");
                                else
                                    mBuilder.setContentText("You have " + num_messagesf + " notifications");
                                mBuilder.setSmallIcon(R.drawable.ic_calveno_small_icon);

                                Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                                        R.drawable.calveno_icon);

                                mBuilder.setLargeIcon(icon);

                                Intent intent = new Intent(context, NotificationActivity.class);
                                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and
                                // later.
                                PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
                                mBuilder.setContentIntent(contentIntent);
                                mBuilder.setAutoCancel(true);
                                // The fixed id 1 replaces any earlier notification from this check
                                // instead of stacking a new one.
                                mNotificationManager.notify(1, mBuilder.build());
                            }
                        }
                    });

                }
            });

            splash.start();
        }
    }

    public void DumpTracking(String dumpPath) {
        List<DocumentTracking> docTrackList = DocumentTracking.find(DocumentTracking.class, "user_id = ?", String.valueOf(getUserId()));

        try {
            // FileWriter without the append flag truncates any existing file at dumpPath.
            FileWriter dump = new FileWriter(new File(dumpPath));
            String line = "";

            // The column order here must match the order of the values in each row written below.
            line = "trackingId,userId,subject,document,documentFile,tocNumber,pageNumber,startTime,endTime\n";

            dump.append(line);

            for (int i = 0; i < docTrackList.size(); i++) {
                DocumentTracking dt = docTrackList.get(i);

                long trackingId = 0;
                long userId = 0;
                long subjectId = 0;
                long documentId = 0;
                long docFileId = 0;
                long tocNumber = 0;
                long pageNumber = 0;
                long startTime = 0;
                long endTime = 0;

                // Each field is read in its own try block, so a failing getter, such as a missing
                // linked subject, document or file, writes 0 for that column and keeps the row.
                try {
                    trackingId = dt.getTrackingId();
                } catch (Exception ex) {

                }

                try {
                    userId = dt.getUserId();
                } catch (Exception ex) {

                }

                try {
                    subjectId = dt.getSelectedSubject().getSubjectId();
                } catch (Exception ex) {

                }

                try {
                    documentId = dt.getDocument().getDocumentId();
                } catch (Exception ex) {

                }

                try {
                    docFileId = dt.getDocumentFile().getDocumentFileId();
                } catch (Exception ex) {

                }

                try {
                    tocNumber = dt.getTocNumber();
                } catch (Exception ex) {

                }

                try {
                    pageNumber = dt.getPageNumber();
                } catch (Exception ex) {

                }

                try {
                    startTime = dt.getStartTime();
                } catch (Exception ex) {

                }

                try {
                    endTime = dt.getEndTime();
                } catch (Exception ex) {

                }

                line = trackingId + "," + userId + "," + subjectId + "," + documentId + "," + docFileId + "," + tocNumber + "," + pageNumber + "," + startTime + "," + endTime + "\n";
                dump.append(line);
            }

            dump.flush();
            dump.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    public void LogDocument() {
        List<Document> documentList = Document.listAll(Document.class);

        for (int i = 0; i < documentList.size(); i++) {
            Document dt = documentList.get(i);

            Log.d("DumpDocument", dt.toJSON().toString());

        }
    }

    public void LogDocumentFile() {
        List<DocumentFile> documentList = DocumentFile.listAll(DocumentFile.class);

        for (int i = 0; i < documentList.size(); i++) {
            DocumentFile dt = documentList.get(i);

            Log.d("DumpDocumentFile", dt.toJSON().toString());

        }
    }

    public void LogDocumentSubject() {
        List<DocumentSubject> documentList = DocumentSubject.listAll(DocumentSubject.class);

        for (int i = 0; i < documentList.size(); i++) {
            DocumentSubject dt = documentList.get(i);

            Log.d("DumpDocumentSubject", dt.toJSON().toString());

        }
    }

    /**
     * isLocal dumps every row in the local table. Otherwise it dumps the list returned by
     * ListDocumentAddons.
     */
    public void LogDocumentAddon(boolean isLocal) {
        if (isLocal) {
            List<DocumentAddon> documentList = DocumentAddon.listAll(DocumentAddon.class);

            for (int i = 0; i < documentList.size(); i++) {
                DocumentAddon dt = documentList.get(i);

                Log.d("DumpDocumentAddon", dt.toJSON().toString());

            }
        } else {
            List<DocumentAddon> documentList = ListDocumentAddons();

            for (int i = 0; i < documentList.size(); i++) {
                DocumentAddon dt = documentList.get(i);

                Log.d("DumpDocumentAddon", dt.toJSON().toString());

            }
        }
    }

    public void LogDocumentTag() {
        List<DocumentTag> documentList = DocumentTag.listAll(DocumentTag.class);

        for (int i = 0; i < documentList.size(); i++) {
            DocumentTag dt = documentList.get(i);

            Log.d("DumpDocumentTag", dt.toJSON().toString());

        }
    }

    public void SpeedReadDialog(String text) {
        try{
            SpeedReadIsReading = false;
            SpeedReadProgress = 0;
            SpeedRead_WPS = cf.getFromSharedPreferencesInt("SpeedReaderReadSpeed",200);
            // Trimming first keeps a leading blank from becoming an empty first word. Empty or
            // all-blank text still yields one empty word, so wordcount is 1 and the progress bar
            // max is 0.
            final String[] wordArray = text.trim().split("\\s+");
            final long wordcount = wordArray.length;
            Dialog SpeedReadDialog = new Dialog(context,R.style.FloatingDialog);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView  = inflater.inflate(R.layout.dialog_speed_read, null);
            final AppCompatSeekBar speed_read_wpm = (AppCompatSeekBar) dialogView.findViewById(R.id.speed_read_wpm);
            final AppCompatSeekBar speed_read_progress = (AppCompatSeekBar) dialogView.findViewById(R.id.speed_read_progress);
            final ImageView speed_read_toggle = (ImageView) dialogView.findViewById(R.id.speed_read_toggle);
            final TextView speed_read_wpm_text = (TextView) dialogView.findViewById(R.id.speed_read_wpm_text);
            final TextView speed_read_progress_text = (TextView) dialogView.findViewById(R.id.speed_read_progress_text);
            final TextView speed_read_text = (TextView) dialogView.findViewById(R.id.speed_read_text);
            final ImageView speed_read_mode = (ImageView) dialogView.findViewById(R.id.speed_read_mode);
            final ImageView speed_read_arrow_down = (ImageView) dialogView.findViewById(R.id.speed_read_arrow_down);
            final ImageView speed_read_arrow_up = (ImageView) dialogView.findViewById(R.id.speed_read_arrow_up);
            final LinearLayout speed_read_layout=(LinearLayout)dialogView.findViewById(R.id.layout);

            // The bar position is the speed minus 100 wpm
            speed_read_wpm.setMax(900);
            // The bar runs from 0 to 900, so speeds stay within 100–1000 wpm. For example, the
            // default of 200 wpm sets position 100.
            speed_read_wpm.setProgress(SpeedRead_WPS - 100);
            speed_read_wpm_text.setText("Speed (wpm): " + SpeedRead_WPS);
            speed_read_wpm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every change is saved at once, so the chosen speed is restored the next time
                    // the dialog opens.
                    SpeedRead_WPS = progress + 100;
                    cf.setSharedPreferencesInt("SpeedReaderReadSpeed", SpeedRead_WPS);
                    speed_read_wpm_text.setText("Speed (wpm): " + SpeedRead_WPS);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Bar positions are 0-based word indexes (0 .. wordcount - 1), while the label shows
            // them 1-based.
            speed_read_progress.setMax(wordArray.length - 1);
            speed_read_progress_text.setText("Progress :" + 0 + "/" + wordcount);
            speed_read_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (SpeedReadProgress < wordcount) {
                        speed_read_progress_text.setText("Progress :" + (progress + 1) + "/" + wordcount);
                        // The bar is the single source of the current index. Dragging it while
                        // paused picks where playback resumes, and the thread's own setProgress
                        // calls also pass through here.
                        SpeedReadProgress = progress;
                        String setword = wordArray[SpeedReadProgress];
                        // Shorter words get more leading spaces: up to 3 letters get three, 4–5
                        // get two, 6–7 get one, and longer words get none. For example, "cat" is
                        // shown as "   cat".
                        if (setword.length() <= 3) setword = "   " + setword;
                        else if (setword.length() <= 5) setword = "  " + setword;
                        else if (setword.length() <= 7) setword = " " + setword;
                        speed_read_text.setText(setword);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            String setword = wordArray[0];
            if(setword.length()<=3) setword="   "+setword;
            else if(setword.length()<=5) setword="  "+setword;
            else if(setword.length()<=7) setword=" "+setword;
            final TextView read_text_view = speed_read_text;
            read_text_view.setText(setword);

            speed_read_toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!SpeedReadIsReading){
                        SpeedReadIsReading=true;
                        speed_read_toggle.setImageResource(R.drawable.ic_action_playback_pause);
                        read_text_view.setText(wordArray[SpeedReadProgress]);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for(int i=SpeedReadProgress;i<wordcount;i++){
                                    // Pausing only clears the flag. The loop then runs on to
                                    // wordcount without sleeping or posting, so the old thread
                                    // ends quickly instead of waiting.
                                    if(SpeedReadIsReading){
                                        // The index is stored before the sleep, and the bar is
                                        // moved after it. A pause during the sleep leaves
                                        // SpeedReadProgress on the word that was about to show, so
                                        // the next play starts there.
                                        SpeedReadProgress=i;
                                        try {
                                            // The delay per word is 60000 / wpm milliseconds, e.g.
                                            // 200 wpm gives 300 ms and 1000 wpm gives 60 ms. It is
                                            // read again for every word, so moving the speed bar
                                            // during playback changes the pace from the next word
                                            // on.
                                            Thread.sleep(60000/SpeedRead_WPS);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Views may only be touched on the main thread, so every
                                        // bar update is posted to the main looper from this worker
                                        // thread.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            public void run() {
                                                speed_read_progress.setProgress(SpeedReadProgress);
                                                // Reaching the last index (wordcount - 1) stops
                                                // playback and restores the play icon, so the next
                                                // tap starts a new thread from that index.
                                                if(SpeedReadProgress==wordcount-1){
                                                    SpeedReadIsReading=false;
                                                    speed_read_toggle.setImageResource(R.drawable.ic_action_playback_play);
                                                    speed_read_progress.setProgress(SpeedReadProgress);
                                                }
                                            }
                                        });}
                                }
                            }
                        }).start();
                    }else{
                        SpeedReadIsReading=false;
                        speed_read_toggle.setImageResource(R.drawable.ic_action_playback_play);
                    }
                }
            });

            speed_read_mode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mode 1 is dark text on a light background, and mode 2 is light text on
                    // black. Each tap flips the stored value and restyles the views to match.
                    if(cf.getFromSharedPreferencesInt("SpeedReaderMode",1)==1){
                        cf.setSharedPreferencesInt("SpeedReaderMode",2);
                        read_text_view.setTextColor(ContextCompat.getColor(context, R.color.myDialogBackgroundLight));
                        read_text_view.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
                        speed_read_arrow_down.setImageResource(R.drawable.ic_marker_down_white);
                        speed_read_arrow_up.setImageResource(R.drawable.ic_marker_up_white);
                        speed_read_layout.setBackgroundColor(ContextCompat.getColor(context, R.color.black));

                    }else{
                        cf.setSharedPreferencesInt("SpeedReaderMode",1);
                        read_text_view.setTextColor(ContextCompat.getColor(context, R.color.black));
                        read_text_view.setBackgroundColor(ContextCompat.getColor(context, R.color.myDialogBackgroundLight));
                        speed_read_arrow_down.setImageResource(R.drawable.ic_marker_down_black);
                        speed_read_arrow_up.setImageResource(R.drawable.ic_marker_up_black);
                        speed_read_layout.setBackgroundColor(ContextCompat.getColor(context, R.color.myDialogBackgroundLight));
                    }
                }
            });

            // The saved mode is applied on opening, so the dialog matches the mode left by the
            // last toggle.
            if(cf.getFromSharedPreferencesInt("SpeedReaderMode",1)==1){
                read_text_view.setTextColor(ContextCompat.getColor(context, R.color.black));
                read_text_view.setBackgroundColor(ContextCompat.getColor(context, R.color.myDialogBackgroundLight));
                speed_read_arrow_down.setImageResource(R.drawable.ic_marker_down_black);
                speed_read_arrow_up.setImageResource(R.drawable.ic_marker_up_black);
                speed_read_layout.setBackgroundColor(ContextCompat.getColor(context, R.color.myDialogBackgroundLight));
            }else{
                read_text_view.setTextColor(ContextCompat.getColor(context, R.color.white));
                read_text_view.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
                speed_read_arrow_down.setImageResource(R.drawable.ic_marker_down_white);
                speed_read_arrow_up.setImageResource(R.drawable.ic_marker_up_white);
                speed_read_layout.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
            }

            SpeedReadDialog.setContentView(dialogView);
            SpeedReadDialog.show();

        }catch (Exception e){}
    }

    /**
     * Sends q and full as query parameters. Each array item must carry title, thumbnail_url, type
     * and source_url. A missing key throws, and items after it are dropped, while items already
     * added are kept. On any failure the list returned is empty or partial, never null.
     */
    public List getRecommendation(String query, int ContentRecommendation) {

        List<NavigationItemOnline> recommendations = new ArrayList<>();
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("q", query);
            params.put("full", "" + ContentRecommendation);

            String Resultstr = cf.GetRequest(getWebsiteUrl() + "/user/recommendation.php", params);
            JSONArray array = new JSONArray(Resultstr);
            for (int count = 0; count < array.length(); ++count) {
                recommendations.add(new NavigationItemOnline(array.getJSONObject(count).getString("title"),array.getJSONObject(count).getString("thumbnail_url"),array.getJSONObject(count).getString("type"),array.getJSONObject(count).getString("source_url")));
            }
        } catch (Exception Ex) {
            Log.e("Recommendation", "Error");
        }

        return recommendations;
    }

    public void SendFeedback(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.FloatingDialogSmall);
        builder.setTitle("Thanks for your feedback|");

// Set up the input
        final EditText input = new EditText(context);
        input.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
        input.setHintTextColor(ContextCompat.getColor(context, R.color.myTextInputHintColor));
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        input.setMinLines(5);
        input.setHint("Please let us know how to make Calveno better for you!");
        input.setWidth(cf.ConvertIntoPixel(280));
        input.setPadding(cf.ConvertIntoPixel(12),cf.ConvertIntoPixel(12),cf.ConvertIntoPixel(12),cf.ConvertIntoPixel(12));
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String input_value=input.getText().toString();
                // The network request runs off the main thread. The confirmation is shown after
                // PostRequest returns, without checking its result.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CalvenoFunction function = new CalvenoFunction(context);
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("feedback", input_value);
                        cf.PostRequest(function.getWebsiteUrl()+"/sync/feedback.php", params,false);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                cf.showMessage("Feedback Sent",2);
                            }
                        });
                    }
                }).start();
            }
        });
        builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();

    }

    public void ShowAppRatingDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.FloatingDialogSmall);
        builder.setTitle("Thank You");

// Set up the message
        final TextView input = new TextView(context);
        input.setTextColor(ContextCompat.getColor(context, R.color.myTextTitleColor));
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        input.setPadding(cf.ConvertIntoPixel(12),cf.ConvertIntoPixel(12),cf.ConvertIntoPixel(12),cf.ConvertIntoPixel(12));
        input.setText("We're happy to hear that you like using Calveno! It'd be really helpful if you rated us.Thanks so much for spending some time with us");
        input.setWidth(cf.ConvertIntoPixel(280));
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // This market URI is opened by the store app. If no app handles it,
                    // startActivity throws and the message below is shown. The rated flag is set
                    // only after the store opens.
                    intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                    context.startActivity(intent);
                    cf.setSharedPreferencesBoolean("RateAppBoolean", true);
                } catch (Exception e) {
                    cf.showMessage("Unable to open Playstore in your Device",2);
                }

            }
        });
        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setNeutralButton("Never", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Uses the same flag as a completed rating, so AppRater stops asking for good.
                cf.setSharedPreferencesBoolean("RateAppBoolean",true);

            }
        });
        builder.show();

    }

    public void AppRater(){
        boolean rateDone = cf.getFromSharedPreferencesBoolean("RateAppBoolean",false);
        // With no stored time, the default is the current time, so the difference is about 0 and
        // no prompt appears. Prompting needs RateAppTimeCheck to have been written earlier.
        long rateDateCheck = cf.getFromSharedPreferencesLong("RateAppTimeCheck",System.currentTimeMillis());
        // Ask at most once a week until the user has rated or declined for good
        if(!rateDone && System.currentTimeMillis() - rateDateCheck > 604800000){
            AlertDialog.Builder b = new AlertDialog.Builder(context,R.style.FloatingDialogSmall)
                    .setCancelable(true)
                    .setTitle("Do you like using Calveno?")
                    .setPositiveButton("Yes !", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            dialog.dismiss();
                            ShowAppRatingDialog();
                        }
                    })
                    .setNeutralButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            dialog.dismiss();
                            SendFeedback();
                        }
                    });

            // Both buttons call dismiss(), and cancelling also dismisses. So every way of closing
            // the prompt restarts the one-week wait.
            b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cf.setSharedPreferencesLong("RateAppTimeCheck",System.currentTimeMillis());
                }
            });
            b.show();
        }
    }

    public String CopyFileToUserFolder(String filePath, long uid) {
        Log.d("CopyToUserFolderSrc", filePath);
        // Each user id gets its own folder under the download path, e.g. userfiles/42/.
        String OutputPath = get_download_path() + "userfiles/" + uid + "/";
        int i = 1;
        boolean BreakIt = true;

        String FileTitle = cf.getFileTitle(filePath);
        String AFileNameTmp = FileTitle;
        String ExtName = filePath.substring(filePath.lastIndexOf(".") + 1);
        String FName = "";
        // Find a free name by appending _1, _2, ... to the title
        while (BreakIt) {
            if (!new File(OutputPath + AFileNameTmp + "." + ExtName).exists()) {
                FName = OutputPath + AFileNameTmp + "." + ExtName;
                BreakIt = false;
            } else {
                AFileNameTmp = FileTitle + "_" + i;
            }
            i = i + 1;
            if (!(FName.equals(""))) break;


        }

        // The folder is created only after the name search. If it was missing, the first check
        // found no file, so the plain title is used. mkdirs must run before the copy so the
        // target's parent exists.
        File outputfolder = new File(OutputPath);
        if (!outputfolder.exists()) {
            outputfolder.mkdirs();
        }


        cf.copy(new File(filePath), new File(FName));
        Log.d("CopyToUserFolderDst", FName);

        return FName;
    }

    /**
     * Fills the autocomplete hints of input in two stages. The built-in list below is set at once,
     * and then, if a network is reported, a list fetched in the background replaces it. The method
     * must be called on the main thread with context and cf already set. It returns before the
     * fetch finishes, and the caller cannot tell which list is showing or wait for the
     * replacement.
     */
    public void AddSubjectHintFromAPI(final AutoCompleteTextView input) {
        // Offline fallback hints, replaced by the server's subject list when the network is available
        final String[] subjects = new String[]{
                "Engineering Maths - I", "Engineering Physics",
                "Elements of Civil Engineering and Mechanics",
                "Elements of Mechanical Engineering",
                "Basic Electrical Engineering", "Workshop Practice", "Engineering Physics Lab",
                "Constitution of India, Professional Ethics and Human Rights", "Kannada",
                "Engineering Maths - II", "Engineering Chemistry",
                "Programming in C and Data Structures",
                "Computer Aided Engineering Drawing",
                "Basic Electronics", "Computer Programming Lab", "Engineering Chemistry Lab",
                "Environmental Studies", "English",
                "Engineering Maths-II",
                "Engineering Mathematics - III", "Material Sc. and Metallurgy",
                "Mechanical Measurements and Metrology", "Basic Thermodynamics",
                "Mechanics of Materials",
                "Manufacturing Process I  (Fundamentals of Foundry and  Welding)",
                "Computer Aided Machine Drawing", "Fluid Mechanics",
                "Metallography and Material  Testing Lab",
                "Mech. Measurements and Metrology Lab", "Foundry and Forging lab", "Machine Shop",
                "Engineering Mathematics - IV", "Applied Thermodynamics", "Kinematics of Machines",
                "Manufacturing Process II", "Mech. Measurements and  Metrology Lab",
                "Management and Entrepreneurship", "Design of Machine Elements I",
                "Energy Engineering", "Dynamics of Machines", "Manufacturing Process III",
                "Turbo Machines", "Fluid Mechanics and Machines Lab",
                "Energy Conversion Engineering Lab", "Computer Integrated Manufacturing",
                "Design of Machine Elements II", "Heat and Mass Transfer", "Finite Element Methods",
                "Mechatronics and Microprocessor", "Heat and Mass Transfer Lab", "CAMA Lab",
                "Theory of Elasticity", "Mechanics of Composite Materials",
                "Refrigeration and Air Conditioning", "Design of Heat Exchangers",
                "Non-Traditional Machining", "Knowledge Management", "Project Management",
                "Statistical Quality Control", "Economics", "Mechanical Vibrations",
                "Hydraulics and Pneumatics", "Operations Research", "Design Lab",
                "CIM and Automation Lab", "Mechanism Design", "Theory of Plasticity",
                "Engineering Design", "Non Conventional Energy Sources", "Gas Dynamics",
                "Management Information System", "Automation in Manufacturing",
                "Total Quality Management", "Experimental Stress Analysis", "Tool Design",
                "Cryogenics", "Smart Materials", "Agile Manufacturing", "Robotics",
                "Finance Management", "Micro and Smart System Technology",
                "Product Life Cycle Management", "Operations Management", "Control Engineering",
                "Project Work", "Seminar", "Tribology", "Fracture Mechanics",
                "Power Plant Engineering", "Nanotechnology",
                "Organisational Behaviour and Professional Communication", "Computer Graphics",
                "Rapid Prototyping", "Foundry Technology", "Machine Tool Design",
                "Industrial Engineering and Ergonomics", "Bio Mass Energy Systems",
                "Automotive Engineering", "Database Management System", "Artificial Intelligence",
                "Design of Experiments", "Design for Manufacture and Assembly",

                //Civil
                "Building Materials and  Construction Technology", "Strength of Materials",
                "Surveying - I", "Applied Engineering Geology",
                "Civil Engineering Material Testing Laboratory", "Surveying Practice - I",
                "Concrete Technology", "Structural Analysis - I", "Surveying - II",
                "Hydraulics and Hydraulic Machines", "Building Planning and Drawing",
                "Surveying Practice-II Laboratory", "Applied Engineering Geology Laboratory",
                "Design of RCC Structural Elements", "Structural Analysis - II",
                "Geotechnical Engineering. - I", "Hydrology and Irrigation Engineering",
                "Transportation Engineering - I", "Hydraulics and Hydraulic Machinery Lab.",
                "Computer Aided Design Lab.", "Environmental Engineering - I",
                "Design and Drawing of RC structures", "Transportation Engineering - II",
                "Geotechnical Engineering. - II", "Hydraulic Structures and Irrigation Design-Drawing",
                "Geotechnical Engineering. Lab.", "Extensive Survey Viva Voce",
                "Alternative Building Materials and Technologies", "Ground Improvement Techniques",
                "Advanced Surveying", "Ground Water Hydrology",
                "Rural Water Supply and Sanitation", "Traffic Engineering",
                "Environmental Engineering.-II", "Design of Steel Structures", "Estimation and Valuation",
                "Design of Pre Stressed Concrete Structures", "Environmental Engineering. Lab",
                "Concrete and Highway Materials lab.", "Matrix Method of Structural Analysis",
                "Advanced Design of RC Structures", "Design of Masonry Structures",
                "Earth and Earth Retaining Structures", "Highway Geometric Design",
                "Open Channel Hydraulics", "Solid Waste Management",
                "Numerical methods in Civil Engineering", "Rock Mechanics",
                "Pavement Materials and Construction", "Photogrammetry and Remote Sensing",
                "Air Pollution and Control", "Design and Drawing of Bridges", "Structural Dynamics",
                "Advanced Concrete Technology", "Design and Drawing of Steel Structures",
                "Advanced Pre-stressed Concrete Structures", "Advanced Foundation Design",
                "Pavement Design", "Earthquake Resistant Design of Structures",
                "Industrial Waste Water Treatment", "Construction Management and Engineering Economics.",
                "Finite Element Analysis", "Reinforced Earth Structures", "Urban Transport Planning",
                "Geographic Information System", "Advanced Design of Steel Structures",
                "Water Resources Engineering", "Environmental Impact Assessment",

                //Computer Sc
                "Engineering Mathematics -III", "Electronic Circuits", "Logic Design",
                "Discrete Mathematical Structures", "Data Structures with C",
                "Object Oriented Programming with C++", "Data Structures with C/C++ Laboratory",
                "Electronic Circuits and Logic Design Laboratory", "Graph Theory and Combinatorics",
                "Design and Analysis of Algorithms", "Unix and Shell Programming",
                "Microprocessors", "Computer Organization", "Design and Analysis of Algorithms Laboratory",
                "Microprocessors Laboratory", "Software Engineering", "Systems Software",
                "Operating Systems", "Database Management Systems", "Computer Networks - I",
                "Formal Languages and Automata Theory", "Database Applications Laboratory",
                "Systems Software and Operating Systems Laboratory", "Unix System Programming",
                "Compiler Design", "Computer Networks - II", "Computer Graphics and Visualization",
                "Computer Graphics and Visualization Laboratory", "Unix System Programming and Compiler Design Laboratory",
                "Signals and Systems", "Data Compression", "Pattern Recognition",
                "Stochastic Models and Applications", "Programming Languages",
                "Object-Oriented Modeling and Design", "Embedded Computing Systems",
                "Programming the Web", "Advanced Computer Architectures", "Networks Laboratory",
                "Web Programming Laboratory", "Advanced DBMS", "Digital Signal Processing",
                "Java and J2EE", "Multimedia Computing",
                "Data Warehousing and Data Mining10CS765/10IS765", "Neural Networks", "C# Programming and .Net",
                "Digital Image Processing", "Game Theory", "Storage Area Networks", "Fuzzy Logic",
                "Software Architectures", "System Modeling and Simulation",
                "Wireless Networks and Mobile Computing", "Web 2.0 and Rich Internet Applications",
                "VLSI Design and Algorithms", "Network Management Systems",
                "Information and Network Security", "Microcontroller-Based Systems", "Ad-hoc Networks",
                "Software Testing", "ARM Based System Design", "Services Oriented Architecture",
                "Clouds, Grids and Clusters", "Multi-core Architecture and  Programming",

                //Electronics
                "Analog Electronic Ckts", "Network Analysis", "Electronic Instrumentation",
                "Field Theory", "Analog Electronics Lab", "Logic Design Lab",
                "Microcontrollers", "Control Systems", "Fundamentals of HDL", "Linear ICs and Applications",
                "Microcontrollers Lab", "HDL Lab", "Analog Communication",

                //EC
                "Microwaves and Radar", "Information Theory and Coding", "Fundamentals of CMOS VLSI",
                "DSP Lab", "Analog Communication Lab + LIC Lab", "Digital Communication",
                "Microelectronics Circuits", "Antennas and Propagation", "Advanced Communication Lab",
                "Microprocessor Lab", "Analog and Mixed Mode VLSI Design", "Satellite Communications",
                "Random Process", "Low Power VLSI Design", "Data Structure Using C++",
                "Digital System Design Using Verilog", "Virtual Instrumentation", "Computer Communication Networks",
                "Optical Fiber Communication", "Power Electronics", "Embedded System Design",
                "VLSI Lab", "Power Electronics Lab", "DSP Algorithms and Architecture",
                "Micro and Smart Systems Technology", "Artificial Neural Network", "CAD for VLSI",
                "Applied Embedded System Design*", "Speech Processing", "Programming in C++",
                "Real Time Systems", "Image Processing", "Radio Frequency Integrated Circuits",
                "Wavelet Transforms", "Modeling and Simulation of Data Networks", "Wireless Communication",
                "Digital Switching Systems", "Distributed Systems", "Network Security",
                "Optical Networks", "High Performance Computing Networks", "Internet Engineering",
                "Multimedia Communication", "Real Time Operating Systems", "GSM", "Ad-hoc Wireless Networks",
                "Optical Computing",

                //Electrical Engg
                "Engineering Mathematics III", "Analog Electronic Circuits",
                "Electrical and Electronic Measurements And Instrumentation",
                "Electric Power Generation", "Engineering Mathematics IV", "Transformers and Induction Machines",
                "Transmission and Distribution", "D.C. Machines and Synchronous Machines",
                "Modern Control theory", "Linear IC", "Measurements and Circuit Simulation Laboratory",
                "Transformers and Induction Machines Laboratory", "Power System Analysis and Stability",
                "Switchgear and Protection", "Electrical Machine Design", "E- CADD",
                "D.C. Machines and Synchronous Machines Laboratory", "Control Systems Laboratory",
                "Operation Research", "Advanced Power Electronics", "Object Oriented Programming using C++",
                "Embedded Systems", "Electrical Engineering Materials", "Computer Techniques in Power System Analysis",
                "Electrical Power Utilization", "High Voltage Engineering", "Industrial Drives and Applications",
                "Relay and High Voltage Laboratory", "Power System Simulation Laboratory", "HVDC Transmission",
                "Programmable Logic Controllers", "Operating System", "Digital System with VHDL",
                "Testing and Commissioning of Electrical Equipment", "Power System Planning",
                "Computer Control of Electrical Drives", "Data Structure", "VLSI Circuits and Design",
                "Electromagnetic Compatibility", "Electrical Design, Estimation and Costing",
                "Power System Operation and Control", "Reactive Power Management",
                "Flexible A.C. Transmission Systems (FACTS)", "Advanced Instrumentation System",
                "AI Applications to Power Systems", "Data Base Management Systems (DBMS)", "Renewable Energy Sources",
                "Electrical Power Quality", "Power Systems Dynamics and Stability",
                "Energy Auditing and Demand Side Management", "Data communications and Networking",
                "Electrical Distribution Systems", "Insulation Engineering", "Intellectual Property Rights",

                "Engineering Mathematics",

                //EC
                "Trans. Lines and Waveguides", "DSP L ab", "Microwave and Antenna Lab", "Microprocessors Lab",
                "Programming in C ++", "Random Processes", "Adaptive Signal Processing",
                "Digital System Dsign Using Verilog", "Computer communication Network", "Optical  Fiber Communication",
                "DSP   Algorithms   and Architecture", "Advanced Communication", "CCN LAB",
                "Digital Signal Compression", "Video Engineering", "Micro and Smart Systems", "Data Structures using C++",
                "Optical Networking", "Distributed Syste m s", "Mobile Computing", "High performance computer networks",
                "Wireless Sensor Networks", "Adhoc Wireless  Networks",

                //CS
                "Data Structures with C/C++", "Systems Software and Operating System Laboratory", "File Structures",
                "File Structures Laboratory", "Software Testing Laboratory", "Object Oriented Modeling and Design",
                "Information Systems", "Data Warehousing and Data Mining", "Advanced Software Engineering",
                "User Interface Design", "Information Retrieval", "Supply Chain Management", "Decision Support Systems",

                //Bio Technology
                "Introduction To Unit Operations", "Human Physiology", "Biochemistry", "Microbiology",
                "Cell Biology & Genetics", "Biochemistry Laboratory", "Unit Operations Laboratory",
                "Biostatistics And Biomodeling", "Biochemical Thermodynamics", "Structural Biology",
                "Molecular Biology", "Basics Of Computer Application", "Bioprocess Principles And Calculations",
                "Cell & Molecular Biology Lab", "Microbiology Lab", "Biokinetics & Bioreaction Engineering",
                "Bioinstrumentation & Biosensors", "Immunotechnology", "Genetic Engineering & Applications",
                "Bioinformatics", "Genetic Engineering & Immunotechnology Laboratory", "Bioinformatics Laboratory",
                "Bioprocess Control & Automation", "Clinical & Pharmaceutical Biotechnology",
                "Enzyme Technology & Biotransformation", "Genomics & Proteomics", "Bioprocess Equipment Design & Caed",
                "Animal Bt", "Plant Bt", "Microbial Bt", "Perl Programming", "Transport Phenomena",
                "Bioprocess Control & Automation Lab", "Biokinetics & Enzyme Technology Lab", "Economics & Plant Design",
                "Upstream Process Technology", "Downstream Process Technology",
                "Food Biotechnology", "Aqua Culture & Marine Bt", "Dairy Bt", "Forensic Science",
                "Bioreactor Design Concepts", "Biochips & Microarray Technology", "Biomaterials", "Health Diagnostics",
                "Fundamentals Of Os & Dbms", "Cad & Matlab", "Upstream Bioprocessing Laboratory",
                "Downstream Bioprocessing Laboratory", "Project Management & Ipr", "Bioethics & Biosafety",
                "Nanobiotechnology", "Lab To Industrial Scaling", "Protein Engineering And Insilico Drug Design",
                "Biomedical Instrumentation", "Biomolecular Engineering", "Environmental Bt",
                "Metabolic Engineering", "Medical Informatics", "Tissue Engineering", "Facilitation, Validation & Qc",

                //MD
                "Human Anatomy & Physiology", "Biomedical Transducers And Measurements",
                "Management & Entrepreneurship", "8086 Microprocessor & Peripherals", "Signals & Systems",
                "Vlsi Design", "Clinical Instrumentation - I", "Biomedical Equipments", "8086 Microprocessor Lab",
                "Clinical Instrumentation Laboratory - I", "Communication Systems",
                "C++ And Data Structures", "Digital Signal Processing & Applications",
                "Analytical And Pharmaceutical Instrumentation", "Clinical Instrumentation - II",
                "Operating Systems With Linux", "Biomaterials & Artificial Organs",
                "Hospital Design, Planning & Management", "Rehabilitation Engineering",
                "C++ And Data Structures Laboratory", "Clinical Instrumentation Laboratory - II",
                "Computer Communication & Health Care Networks", "Biomedical Digital Signal Processing",
                "Embedded System Design And Programming", "Medical Image Processing", "Biomechanics And Biodynamics",
                "Genetic Engineering", "Dsp Architecture", "Speech Signal Processing", "Biostatistics", "Ergonomics",
                "Arm Processors & Programming", "Biomedical Digital Signal Processing Lab",
                "Medical Image Processing Lab", "Database Management System In Healthcare",
                "Medical Imaging Systems", "Lasers And Optical Fibers In Medicine", "Biosensors And Smart Sensors",
                "Neural Networks & Ai In Biomedical Engineering", "Hardware Software Co-Design",
                "Distributed Sensor Networks", "Bio-Mems", "Biological Control Systems And Modelling",
                "Picture Archiving & Communication Systems", "Pattern Recognition In Medicine",
                "Digital Systems Using Verilog",

                //Chem Eng
                "Momentum Transfer", "Chemical Process Calculations", "Technical Chemistry",
                "Mechanical Operations", "Computer Aided Chemical Equipment Drawing",
                "Momentum Transfer Lab", "Technical Chemistry Lab - I", "Material Science",
                "Chemical Engineering Thermodynamics", "Process Heat Transfer", "Computational Methods",
                "Instrumental Methods Of Chemical Analysis", "Mechanical Operations Laboratory",
                "Technical Chemistry Laboratory - II", "Chemical Process Industries",
                "Mass Transfer - I", "Chemical Reaction Engineering - I",
                "Pollution Prevention And Control Eingineering", "Chemical Equipment Design",
                "Pollution Control And Instrumentation Analysis Laboratory", "Heat Transfer Laboratory",
                "Chemical Plant Utilities And Safety", "Mass Transfer - II",
                "Chemical Reaction Engineering - II", "Energy Technology",
                "Process Equipment Design & Drawing", "Petroleum Refinery Engineering",
                "Pharmaceutical Technology", "Polymer Technology", "Chemical Reaction Engineering Laboratory",
                "Mass Transfer Laboratory", "Chemical Process Integration", "Instrumentation And Process Control",
                "Computer Applications And Modeling", "Biochemical Engineering",
                "Food Technology", "Multicomponent Distillation", "Electrochemical Technology",
                "Interfacial Phenomena And Surface Engineering", "Applied Mathematics In Chemical Engineering",
                "Sugar Technology", "Petrochemicals", "Oils And Fats", "Process Control Laboratory",
                "Computer Applications & Simulation Laboratory", "Process Engineering Economics",
                "Nanotechnology Applications In Chemical Engineering", "Advanced Bioprocess Engineering",
                "Novel Separations Techniques", "Composite Materials", "Pilot Plant And Scale Up Methods",
                "Safety And Environmental Audit Of Chemical Process Industries", "Pulp And Paper Technology", "Project",

                "In-Plant Training/Industrial Visit", "Surveying", "Environmental Fluid Mechanics - I",
                "Environmental Biology", "Environmental Analysis Laboratory - I",
                "Surveying Practice", "Advanced Materials Of Construction", "Environmental Chemistry - II",
                "Elements Of Environmental Protection", "Environmental Fluid Mechanics-II",
                "Environmental Analysis Laboratory - II", "Environmental Hydraulics Laboratory",
                "Municipal Solid Waste Management", "Origin And Characterization Of Environmental Pollution",
                "Hydraulics Of Water Supply System", "Environmental Geotechnology",
                "Hydrology And Water Resources Engineering", "Water Treatment Technology",
                "Computer Aided Design And Drawing Of Environmental Systems - I",
                "Environmental Process Laboratory-I", "Environmental Transport Processes",
                "Atmospheric Environmental Engineering", "Wastewater Collection And Drainage Systems", "Wastewater Treatment Technology",
                "Environmental Economics", "Natural Energy Resources", "Environmental Systems Optimization",
                "Air And Noise Pollution Measurement Lab", "Environmental Process Laboratory-II",
                "Computer Applications In Environmental Engineering", "Ecology And Environmental Impact Assessment", "Industrial Pollution Control Technology",
                "Estimation, Specifications & Financial Aspects Of Environmental Facilities", "Nuclear, Radioactive And Biomedical Waste Technology", "Occupational Safety And Health",
                "Rural Public Health Engineering", "Environmental Aspects Of Developmental Projects",
                "Environmental Applications Of Remote Sensing And Gis", "Bioremediation Technology",
                "Computer Aided Design And Drawing Of Environmental Systems - II",
                "Computer Applications Laboratory", "Management For Environmental Engineers", "Water Quality Assessment In Natural Systems",
                "Climate Change And Carbon Trading", "Environmental Management Systems",
                "Hazardous Waste Technology", "Operation And Maintenance Of Environmental Facilities", "Non-Point Pollution Sources & Management",
                "Recovery, Recycle And Reuse Technology", "Material Science And Metallurgy",

                //IndustrialProductionDesignMech
                "Manufacturing Process - I", "Metallography And Material Testing Laboratory", "Mechanical Measurements And Metrology Laboratory",
                "Manufacturing Process - II", "Engineering Economy", "Work Study And Ergonomics",
                "Cad/Cam", "Design Of Machine Elements", "Mechanical And Fluid Power Lab", "Work Study And Ergonomics Lab",
                "Materials Management", "Quality Assurance And Reliability",
                "Tool Engineering & Design", "Cad/Cam Lab", "Machine Tools Lab",
                "Value Engineering", "Theory Of Metal Forming",
                "Finite Element Method",
                "Human Resource Management", "Analysis Of Manufacturing Processes",
                "Non Conventional Machining Processes", "Mechatronics",
                "Software Applications Lab", "Cnc And Robotics Lab", "Enterprise Resource Planning", "Concurrent Engineering",
                "Marketing Management", "Technology Management", "Simulation Modeling & Analysis", "Financial Management",
                "World Class Manufacturing", "Management Information Systems", "Facilities Planning And Design", "Organizational Behaviour",
                "Advanced Operations Research",
                "Data Base Management System",
                "Advanced Joining Processes & Ndt", "Artificial Intelligence & Expert Systems", "Just In Time Manufacturing", "Automation In Manufacture",
                "Product Design & Manufacturing",
                "Engineering System Design",
                "Automobile Engineering", "Manufacturing Process - I (Fundamentals Of Foundry & Welding)",
                "Manufacturing Process - II (Metal Removing Process)", "Statistics For Engineers", "Mechanical Lab",
                "Simulation Modelling And Analysis", "Software Engineering & Management", "Simulation Lab",
                "Advanced Machining Processes", "Financial Accounting And Costing", "Enterprise Resource Planning Lab",
                "Quality Engineering Lab", "Design And Development Of Enterprises",
                "Combinatorial Optimization",
                "Strategic Management", "Reliability Engineering", "Data Warehousing And Mining",
                "Instrument Transudcers",
                "Management And Enterpreneurship",

                //Industrial Instrumentation
                "Advanced Microprocessor & Peripherals", "Process Instrumentation", "Analog Ic Lab",
                "Advanced Control Systems", "Process Control System", "Computer Networks",
                "Pic Microcontroller", "Applied Numerical Methods", "Control System & Data Converters Lab",
                "Instrumentation Lab", "Robotics And Control", "Automation In Process Control", "Arm Processors",
                "Aircraft Instrumentation", "System Modelling", "Embedded System & Rtos", "Process Control Lab",
                "Lasers & Optical Instrumentation", "Neural Networks And Fuzzy Logic", "Industrial Instrumentation",
                "Biomedical Dsp",
                "Mobile Communication", "Smart Sensors",

                //Biomedical
                "Medical Science", "Physiological Control Systems", "Analog Ic", "Digital Signal Processing Lab",
                "Data Communication", "Medical Physics", "Lasers And Fiber Optics In Medicine",
                "Biomechanics", "Medical Electronics Lab", "C++ And Data Structures Lab",
                "Electro-Optical Devices", "Linear Algebra",

                //ComputerControl
                "Digital Image Processing Lab", "Embedded Systems Design",
                "Artificial Intelligence And Expert Systems",
                "Fuzzy Logic And Applications",
                "Advanced Digital Image Processing",
                "ARM Processor",

                "Mining Electrical Engineering", "Mining Geology -1", "Mine Construction And Development", "Mining Geology Laboratory - I",
                "Mining Electrical Engineering Laboratory", "Thermodynamics And Fluid Mechanics", "Mining Geology - II", "Mining Machinery-I", "Mine Surveying - I", "Drilling And Blasting Engineering",
                "Mining Geology Laboratory-II", "Mine Surveying Laboratory-I", "Mine Environmental Engineering - I",
                "Mining Machinery-II", "Mine Surveying - II", "Underground Coal Mining", "Mineral Economics", "Mining Machinery Laboratory",
                "Mine Surveying Laboratory-II", "Surface Mining", "Mineral Processing", "Underground Metal Mining", "Mine Environmental Engineering - II",
                "Fuel Technology And Coal Preparation", "Engineering Economics", "Small Scale And Marine Mining", "Mineral Processing Laboratory", "Mine Environmental Engineering Laboratory",
                "Mine Planning And Design", "Ground Control", "Computer Application In Mining", "Mine Legislation", "Advanced Surface Mining", "Maintenance Management In Mines",
                "Rock Mechanics Laboratory", "Computer Application In Mining Laboratory", "General Safety", "Mine Management", "Mine Transport System", "Mining Geostatistics", "Deep Mining",
                "Mine Environment And Ecology", "Rock Excavation Engineering", "Mining Project",

                //Textile
                "Textile Polymer Science", "Textile Fibres",
                "Yarn Manufacture - I", "Fabric Manufacture - I", "Chemical Processing Of Textiles - I", "Yarn Manufacture Lab-I", "Fabric Manufacture Lab-I", "Chemical Processing Of Textiles Lab-I",
                "Textile Fibre Physics", "Manufactured Fibre Technology",
                "Yarn Manufacture - II", "Fabric Manufacture - II", "Chemical Processing Of Textiles - II", "Yarn Manufacture Lab-II", "Fabric Manufacture Lab-II", "Chemical Processing Of Textiles Lab-II",
                "Knitting Technology",
                "Yarn Manufacture - III", "Fabric Manufacture - III", "Chemical Processing Of Textiles - III", "Yarn Manufacture Lab- III", "Fabric Manufacture Lab- III", "Chemical Processing Of Textiles Lab-III",
                "Statistical Applications To Textiles", "Textile Testing - 1", "Fabric Structur And Design", "Nonwoven Technology", "Environmental Managemnt In Textile Industry", "Textile Mechanics And Calculations",
                "Textile Testing Lab -1", "Fashion Design And Garment Manufacture Lab", "Fabric Structur And Design Lab",
                "Apparel Marketing And Merchandizing", "Textile Testing - II", "Advanced Fabric Structure And Design", "Retail Management",
                "Operation Research Technique", "Fibre Reinforced Textiles", "Erection And Maintenance Of Textile Machinery", "Industrial Engineering", "Textile Testing Lab - II",
                "Advanced Fabric Structure And Design Lab", "Apparel Testing And Quality Control", "Technical Textiles", "Human Resource Development",
                "Intelligent And Functional Textiles", "Global Trade Practices", "Elementary Mechanics Of Textile Structure", "Clothing Culture And Communication", "Cad And Cam In Textiles",

                //Programming language knowledge section
                //Technology
                ".NET",
                "4D",
                "Active Directory",
                "Adobe Air",
                "Adobe Lightroom",
                "Agile Development",
                "AJAX",
                "Alibaba",
                "Amazon Web Services",
                "AMQP",
                "Analytics",
                "Android Wear SDK",
                "Angular.js",
                "Apache",
                "Apache Solr",
                "Apple Safari",
                "Argus Monitoring Software",
                "AS400 & iSeries",
                "ASP",
                "ASP.NET",
                "Assembly",
                "Asterisk PBX",
                "Augmented Reality",
                "AutoHotkey",
                "Azure",
                "backbone.js",
                "Balsamiq",
                "Big Data",
                "BigCommerce",
                "Binary Analysis",
                "Bitcoin",
                "Biztalk",
                "Blog Install",
                "Bluetooth Low Energy (BLE)",
                "BMC Remedy",
                "Boonex Dolphin",
                "Bower",
                "BSD",
                "Business Catalyst",
                "C Programming",
                "C# Programming",
                "C++ Programming",
                "CakePHP",
                "Call Control XML",
                "CasperJS",
                "Cassandra",
                "Chef Configuration Management",
                "Chordiant",
                "Chrome OS",
                "Cisco",
                "Cloud Computing",
                "CMS",
                "COBOL",
                "Cocoa",
                "Codeigniter",
                "Cold Fusion",
                "Computer Security",
                "CRE Loaded",
                "CS-Cart",
                "CubeCart",
                "CUDA",
                "D3.js",
                "Dart",
                "Data Warehousing",
                "Database Administration",
                "Database Development",
                "Database Programming",
                "DDS",
                "Debian",
                "Debugging",
                "Delphi",
                "Django",
                "DNS",
                "DOS",
                "DotNetNuke",
                "Drupal",
                "Dynamics",
                "eCommerce",
                "edX",
                "Elasticsearch",
                "eLearning",
                "Electronic Forms",
                "Embedded Software",
                "Ember.js",
                "Erlang",
                "Express JS",
                "Expression Engine",
                "Face Recognition",
                "FileMaker",
                "Firefox",
                "Fortran",
                "Forum Software",
                "FreelancerAPI",
                "Game Consoles",
                "Game Design",
                "Game Development",
                "GameSalad",
                "Gamification",
                "Git",
                "Golang",
                "Google Analytics",
                "Google App Engine",
                "Google Cardboard",
                "Google Chrome",
                "Google Earth",
                "Google Maps API",
                "Google Plus",
                "Google Web Toolkit",
                "Google Webmaster Tools",
                "Google Website Optimizer",
                "GoPro",
                "GPGPU",
                "Grease Monkey",
                "Growth Hacking",
                "Grunt",
                "Hadoop",
                "Haskell",
                "HBase",
                "Heroku",
                "Hive",
                "HomeKit",
                "HP Openview",
                "HTML",
                "HTML5",
                "iBeacon",
                "IBM Tivoli",
                "IBM Websphere Transformation Tool",
                "IIS",
                "Instagram",
                "Internet Security",
                "Interspire",
                "ITIL",
                "J2EE",
                "Jabber",
                "Java",
                "JavaFX",
                "Javascript",
                "Joomla",
                "jQuery / Prototype",
                "JSP",
                "Kinect",
                "Knockout.js",
                "LabVIEW",
                "Laravel",
                "Leap Motion SDK",
                "LESS/Sass/SCSS",
                "Link Building",
                "Linkedin",
                "Linux",
                "Lisp",
                "Lotus Notes",
                "Mac OS",
                "Magento",
                "Magic Leap",
                "Map Reduce",
                "MariaDB",
                "Metatrader",
                "Microsoft",
                "Microsoft Access",
                "Microsoft Exchange",
                "Microsoft Expression",
                "Microsoft Hololens",
                "Microsoft SQL Server",
                "MMORPG",
                "Mobile App Testing",
                "MODx",
                "MonetDB",
                "Moodle",
                "MQTT",
                "MVC",
                "MySpace",
                "MySQL",
                "Network Administration",
                "Nginx",
                "Ning",
                "node.js",
                "NoSQL Couch & Mongo",
                "Objective C",
                "OCR",
                "Oculus Mobile SDK",
                "Open Cart",
                "OpenBravo",
                "OpenCL",
                "OpenGL",
                "OpenVMS",
                "Oracle",
                "OSCommerce",
                "Papiamento",
                "Parallax Scrolling",
                "Parallels Automation",
                "Parallels Desktop",
                "Pattern Matching",
                "Paypal API",
                "PencilBlue CMS",
                "Pentaho",
                "Perl",
                "PhoneGap",
                "Photoshop Coding",
                "PHP",
                "PICK Multivalue DB",
                "Pinterest",
                "Plesk",
                "Plugin",
                "PostgreSQL",
                "Prestashop",
                "Prolog",
                "Protoshare",
                "Puppet",
                "Python",
                "QlikView",
                "Qualtrics Survey Platform",
                "QuickBase",
                "R Programming Language",
                "React.js",
                "REALbasic",
                "Red Hat",
                "Redis",
                "RESTful",
                "Rocket Engine",
                "Ruby",
                "Ruby on Rails",
                "Salesforce App Development",
                "Samsung Accessory SDK",
                "SAP",
                "Scala",
                "Scheme",
                "Script Install",
                "Scrum",
                "Scrum Development",
                "Sencha / YahooUI",
                "SEO",
                "Sharepoint",
                "Shell Script",
                "Shopify",
                "Shopping Carts",
                "Siebel",
                "Silverlight",
                "Smarty PHP",
                "Snapchat",
                "Social Engine",
                "Social Networking",
                "Socket IO",
                "Software Architecture",
                "Software Development",
                "Solaris",
                "Spark",
                "Sphinx",
                "SPSS Statistics",
                "SQL",
                "SQLite",
                "Squarespace",
                "Steam API",
                "Stripe",
                "SugarCRM",
                "Swift",
                "Symfony PHP",
                "System Admin",
                "TaoBao API",
                "TestStand",
                "Tizen SDK for Wearables",
                "Tumblr",
                "Twitter",
                "TYPO3",
                "Ubuntu",
                "Umbraco",
                "UML Design",
                "Unity 3D",
                "UNIX",
                "Usability Testing",
                "User Interface / IA",
                "VB.NET",
                "vBulletin",
                "VertexFX",
                "Virtual Worlds",
                "Virtuemart",
                "Virtuozzo",
                "Visual Basic",
                "Visual Basic for Apps",
                "Visual Foxpro",
                "VMware",
                "VoiceXML",
                "VoIP",
                "Volusion",
                "VPS",
                "vTiger",
                "Vuforia",
                "WatchKit",
                "Web Hosting",
                "Web Scraping",
                "Web Security",
                "Web Services",
                "webMethods",
                "Website Management",
                "Website Testing",
                "Weebly",
                "WHMCS",
                "Windows 8",
                "Windows API",
                "Windows Desktop",
                "Windows Server",
                "Wix",
                "Wordpress",
                "WPF",
                "Wufoo",
                "x86/x64 Assembler",
                "XML",
                "XMPP",
                "Xoops",
                "XQuery",
                "XSLT",
                "Yarn",
                "Yii",
                "YouTube",
                "Zen Cart",
                "Zend",
                "Zendesk",
                "Zoho",
                //MObile Devices
                "Amazon Fire",
                "Amazon Kindle",
                "Android",
                "Android Honeycomb",
                "Appcelerator Titanium",
                "Apple Watch",
                "Blackberry",
                "Geolocation",
                "iPad",
                "iPhone",
                "J2ME",
                "Metro",
                "Mobile Phone",
                "Nokia",
                "Palm",
                "Samsung",
                "Symbian",
                "WebOS",
                "Windows CE",
                "Windows Mobile",
                "Windows Phone",
                //Writing
                "Academic Writing",
                "Article Rewriting",
                "Articles",
                "Blog",
                "Book Writing",
                "Business Writing",
                "Cartography & Maps",
                "Catch Phrases",
                "Communications",
                "Content Writing",
                "Copy Typing",
                "Copywriting",
                "Creative Writing",
                "eBooks",
                "Editing",
                "Fiction",
                "Financial Research",
                "Forum Posting",
                "Ghostwriting",
                "Grant Writing",
                "LaTeX",
                "Medical Writing",
                "Newsletters",
                "Online Writing",
                "PDF",
                "Poetry",
                "Powerpoint",
                "Press Releases",
                "Product Descriptions",
                "Proofreading",
                "Proposal/Bid Writing",
                "Publishing",
                "Report Writing",
                "Research",
                "Resumes",
                "Reviews",
                "Screenwriting",
                "Short Stories",
                "Slogans",
                "Speech Writing",
                "Technical Writing",
                "Translation",
                "Travel Writing",
                "WIKI",
                "Wikipedia",
                "Word Processing",
                //Art
                "360-degree video",
                "3D Animation",
                "3D Design",
                "3D Modelling",
                "3D Rendering",
                "3ds Max",
                "ActionScript",
                "Adobe Dreamweaver",
                "Adobe Flash",
                "Adobe InDesign",
                "Adobe LiveCycle Designer",
                "Advertisement Design",
                "After Effects",
                "Animation",
                "Apple Compressor",
                "Apple Logic Pro",
                "Apple Motion",
                "Arts & Crafts",
                "Audio Production",
                "Audio Services",
                "Autodesk Inventor",
                "Autodesk Revit",
                "Banner Design",
                "Blog Design",
                "Bootstrap",
                "Brochure Design",
                "Building Architecture",
                "Business Cards",
                "Capture NX2",
                "Caricature & Cartoons",
                "CGI",
                "Cinema 4D",
                "Commercials",
                "Concept Design",
                "Corporate Identity",
                "Covers & Packaging",
                "Creative Design",
                "CSS",
                "Fashion Design",
                "Fashion Modeling",
                "Final Cut Pro",
                "Finale / Sibelius",
                "Flash 3D",
                "Flex",
                "Flyer Design",
                "Format & Layout",
                "Furniture Design",
                "GarageBand",
                "Google SketchUp",
                "Graphic Design",
                "Icon Design",
                "Illustration",
                "Illustrator",
                "iMovie",
                "Industrial Design",
                "Infographics",
                "Interior Design",
                "Invitation Design",
                "JDF",
                "Label Design",
                "Landing Pages",
                "Logo Design",
                "Makerbot",
                "Maya",
                "Motion Graphics",
                "Music",
                "Package Design",
                "Photo Editing",
                "Photography",
                "Photoshop",
                "Photoshop Design",
                "Post-Production",
                "Poster Design",
                "Pre-production",
                "Presentations",
                "Prezi",
                "Print",
                "PSD to HTML",
                "PSD2CMS",
                "QuarkXPress",
                "RWD",
                "Shopify Templates",
                "Sound Design",
                "Stationery Design",
                "Sticker Design",
                "T-Shirts",
                "Tattoo Design",
                "Templates",
                "Typography",
                "User Experience Design",
                "Video Broadcasting",
                "Video Editing",
                "Video Production",
                "Video Services",
                "Videography",
                "Visual Arts",
                "Voice Talent",
                "Website Design",
                "Word",
                "Yahoo! Store Design",
                // Administrative
                "Article Submission",
                "Bookkeeping",
                "BPO",
                "Call Center",
                "Customer Service",
                "Customer Support",
                "Data Entry",
                "Data Processing",
                "Desktop Support",
                "Email Handling",
                "Excel",
                "General Office",
                "Helpdesk",
                "Investment Research",
                "Microsoft Office",
                "Microsoft Outlook",
                "Order Processing",
                "Phone Support",
                "Procurement",
                "Technical Support",
                "Telephone Handling",
                "Time Management",
                "Transcription",
                "Video Upload",
                "Virtual Assistant",
                "Web Search",
                //Engineering Science
                "Aeronautical Engineering",
                "Aerospace Engineering",
                "Algorithm",
                "Arduino",
                "Astrophysics",
                "AutoCAD",
                "Biology",
                "Biotechnology",
                "Broadcast Engineering",
                "Chemical Engineering",
                "Circuit Design",
                "Civil Engineering",
                "Clean Technology",
                "Climate Sciences",
                "Construction Monitoring",
                "Cryptography",
                "Data Mining",
                "Data Science",
                "Digital Design",
                "Drones",
                "Electrical Engineering",
                "Electronics",
                "Engineering",
                "Engineering Drawing",
                "FPGA",
                "Geology",
                "Geospatial",
                "GPS",
                "Home Design",
                "Human Sciences",
                "Imaging",
                "Instrumentation",
                "Linear Programming",
                "Machine Learning",
                "Manufacturing Design",
                "Materials Engineering",
                "Mathematics",
                "Matlab & Mathematica",
                "Mechanical Engineering",
                "Medical",
                "Microcontroller",
                "Microstation",
                "Mining Engineering",
                "Natural Language",
                "PCB Layout",
                "Petroleum Engineering",
                "Physics",
                "PLC & SCADA",
                "Product Management",
                "Project Scheduling",
                "Quantum",
                "Remote Sensing",
                "Renewable Energy Design",
                "RTOS",
                "Scientific Research",
                "Solidworks",
                "Statistical Analysis",
                "Statistics",
                "Structural Engineering",
                "Surfboard Design",
                "Telecommunications Engineering",
                "Textile Engineering",
                "Verilog / VHDL",
                "Wireless",
                "Wolfram",
                // E-commerce
                "3D Printing",
                "Buyer Sourcing",
                "Logistics & Shipping",
                "Manufacturing",
                "Product Design",
                "Product Sourcing",
                "Supplier Sourcing",
                // Sales & Marketing
                "Ad Planning & Buying",
                "Advertising",
                "Affiliate Marketing",
                "Airbnb",
                "Branding",
                "Bulk Marketing",
                "Classifieds Posting",
                "Conversion Rate Optimisation",
                "CRM",
                "eBay",
                "Email Marketing",
                "Etsy",
                "Facebook Marketing",
                "Google Adsense",
                "Google Adwords",
                "Internet Marketing",
                "Internet Research",
                "Leads",
                "Mailchimp",
                "Market Research",
                "Marketing",
                "MLM",
                "Periscope",
                "Sales",
                "Search Engine Marketing",
                "Social Media Marketing",
                "Telemarketing",
                "Viral Marketing",
                "WooCommerce",
                // Business
                "Accounting",
                "Audit",
                "Business Analysis",
                "Business Plans",
                "Compliance",
                "Contracts",
                "Employment Law",
                "Entrepreneurship",
                "ERP",
                "Event Planning",
                "Finance",
                "Financial Analysis",
                "Fundraising",
                "Human Resources",
                "Inventory Management",
                "ISO9001",
                "Legal",
                "Legal Research",
                "Legal Writing",
                "Management",
                "MYOB",
                "Patents",
                "Payroll",
                "PeopleSoft",
                "Personal Development",
                "Property Development",
                "Property Law",
                "Property Management",
                "Public Relations",
                "Quickbooks & Quicken",
                "Recruitment",
                "Risk Management",
                "Salesforce.com",
                "SAS",
                "Startups",
                "Tax",
                "Tax Law",
                "Visa / Immigration",
                "Xero",
                //Language
                "Afrikaans",
                "Albanian",
                "Arabic",
                "Basque",
                "Bengali",
                "Bosnian",
                "Bulgarian",
                "Catalan",
                "Croatian",
                "Czech",
                "Danish",
                "Dari",
                "Dutch",
                "English (UK)",
                "English (US)",
                "English Grammar",
                "English Spelling",
                "Estonian",
                "Filipino",
                "Finnish",
                "French",
                "French (Canadian)",
                "German",
                "Greek",
                "Hebrew",
                "Hindi",
                "Hungarian",
                "Indonesian",
                "Italian",
                "Japanese",
                "Korean",
                "Latvian",
                "Lithuanian",
                "Macedonian",
                "Malay",
                "Malayalam",
                "Maltese",
                "Norwegian",
                "Polish",
                "Portuguese",
                "Portuguese (Brazil)",
                "Punjabi",
                "Romanian",
                "Russian",
                "Serbian",
                "Simplified Chinese (China)",
                "Slovakian",
                "Slovenian",
                "Spanish",
                "Spanish (Spain)",
                "Swedish",
                "Tamil",
                "Telugu",
                "Thai",
                "Traditional Chinese (Hong Kong)",
                "Traditional Chinese (Taiwan)",
                "Turkish",
                "Ukranian",
                "Urdu",
                "Vietnamese",
                "Welsh",
                // Local Jobs
                "Air Conditioning",
                "Antenna Services",
                "Appliance Installation",
                "Appliance Repair",
                "Asbestos Removal",
                "Asphalt",
                "Attic Access Ladders",
                "Awnings",
                "Balustrading",
                "Bamboo Flooring",
                "Bathroom",
                "Brackets",
                "Bricklaying",
                "Building",
                "Building Certifiers",
                "Building Consultants",
                "Building Designer",
                "Building Surveyors",
                "Carpentry",
                "Carpet Repair & Laying",
                "Carports",
                "Carwashing",
                "Ceilings",
                "Cement Bonding Agents",
                "Cleaning Carpet",
                "Cleaning Domestic",
                "Cleaning Upholstery",
                "Clothesline",
                "Coating Materials",
                "Columns",
                "Commercial Cleaning",
                "Computer Help",
                "Concreting",
                "Cooking / Baking",
                "Courses",
                "Damp Proofing",
                "Decking",
                "Decoration",
                "Delivery",
                "Demolition",
                "Disposals",
                "Drafting",
                "Drains",
                "Electricians",
                "Equipment Hire",
                "Event Staffing",
                "Excavation",
                "Extensions & Additions",
                "Fencing",
                "Feng Shui",
                "Financial Planning",
                "Floor Coatings",
                "Flooring",
                "Flyscreens",
                "Food Takeaway",
                "Frames & Trusses",
                "Furniture Assembly",
                "Gardening",
                "Gas Fitting",
                "Glass / Mirror & Glazing",
                "Guttering",
                "Handyman",
                "Heating Systems",
                "Home Automation",
                "Home Organization",
                "Hot Water",
                "House Cleaning",
                "Housework",
                "IKEA Installation",
                "Inspections",
                "Installation",
                "Interiors",
                "Kitchen",
                "Landscaping",
                "Landscaping & Gardening",
                "Laundry and Ironing",
                "Lawn Mowing",
                "Lighting",
                "Locksmith",
                "Millwork",
                "Mortgage Brokering",
                "Moving",
                "Packing & Shipping",
                "Painting",
                "Pavement",
                "Pest Control",
                "Pet Sitting",
                "Pickup",
                "Piping",
                "Plumbing",
                "Removalist",
                "Roofing",
                "Sculpturing",
                "Sewing",
                "Shopping",
                "Tiling",
                "Workshops",
                "Yard Work & Removal",
                // Miscellaneous
                "Anything Goes",
                "Automotive",
                "Brain Storming",
                "Business Coaching",
                "Christmas",
                "Cooking & Recipes",
                "Dating",
                "Education & Tutoring",
                "Energy",
                "Financial Markets",
                "Flashmob",
                "Freelance",
                "Genealogy",
                "Health",
                "History",
                "Insurance",
                "Jewellery",
                "Life Coaching",
                "Nutrition",
                "Pattern Making",
                "Psychology",
                "Real Estate",
                "Sports",
                "Test Automation",
                "Testing / QA",
                "Training",
                "Troubleshooting",
                "Valuation & Appraisal",
                "Weddings"
        };

        // R.id.items must be a TextView inside R.layout.custom_list_view, because ArrayAdapter
        // throws IllegalStateException when it draws a row whose id does not resolve to a
        // TextView. Its built-in filter is case-insensitive and matches an entry when the whole
        // entry, or any space-separated word in it, starts with the typed text. For example,
        // typing "therm" lists "Basic Thermodynamics", "Applied Thermodynamics" and "Biochemical
        // Thermodynamics" among others. Matches keep the order of the array, and exact repeats
        // show as separate rows. The discipline comments inside the array have no effect, since
        // the adapter sees one flat list that is rebuilt on every call.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(context, R.layout.custom_list_view, R.id.items, subjects);
        // The offline list is installed before any network work, so suggestions work at once and
        // keep working when the fetch fails. This call touches the view, so the method must be
        // invoked on the main thread. A null cf only throws after this line, so the offline hints
        // are already in place by the time that happens.
        input.setAdapter(adapter);

        // The network check is made once, on the caller's thread, at the time of the call. If it
        // reports no network, no request is made, and the offline list stays for as long as this
        // adapter is attached. Regaining connectivity later does not trigger a fetch.
        if (cf.is_network_availble()) {
            // Each call starts its own thread, and nothing cancels it. If the method is called
            // twice, the two requests run in parallel, and whichever finishes last sets the final
            // adapter. The order of the calls therefore does not decide which list ends up
            // showing. The thread keeps input and context reachable until its request returns.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The try covers the whole worker body so that no exception escapes the
                    // thread. An uncaught exception on a plain Thread reaches Android's default
                    // handler, which ends the app process.
                    try {
                        // Both filters are sent as the literal value "All". The request therefore
                        // depends on no state of this object, and every call asks for the same
                        // list.
                        HashMap<String, String> hashmap = new HashMap<>();
                        hashmap.put("semester", "All");
                        hashmap.put("department", "All");
                        // This subjects is the server's JSONArray and shadows the offline String[]
                        // of the same name for the rest of run(). The URL is built by plain
                        // concatenation, so a getWebsiteUrl() value ending in "/" gives a double
                        // slash before "user/profile_get_subjects.php". The JSONArray constructor
                        // throws JSONException when the body is not a JSON array, for example a
                        // JSON object or an HTML error page. That exception lands in the catch
                        // below, and the offline hints stay in place.
                        final JSONArray subjects = new JSONArray(cf.GetRequest(getWebsiteUrl() + "/user/profile_get_subjects.php", hashmap, true));
                        // Every element of subList must be non-null, since ArrayAdapter calls
                        // toString() on its items when drawing rows and when filtering. The array
                        // becomes the backing data of the adapter on the main thread, so nothing
                        // here may change it after the post.
                        final String[] subList = cf.toStringArray(subjects);
                        // Views may only be touched on the main thread, so the adapter swap is
                        // posted to the main looper rather than done here. Only the finished
                        // String[] crosses threads, while the request, the JSON parsing and the
                        // conversion all stay on the worker.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // A fresh adapter is built here instead of clearing and refilling
                                // the first one. The first adapter wraps a plain String[], and
                                // ArrayAdapter stores such an array as a fixed-size list, so
                                // clear(), add() or addAll() on it would throw
                                // UnsupportedOperationException. Replacing the adapter also drops
                                // the offline list entirely. If the server returns an empty array,
                                // the field ends up with no suggestions at all, and the offline
                                // hints are not merged back in.
                                ArrayAdapter<String> adapter =
                                        new ArrayAdapter<String>(context, R.layout.custom_list_view, R.id.items, subList);

                                input.setAdapter(adapter);
                            }
                        };
                        // The runnable runs later on the main thread, even if the screen holding
                        // input has been closed by then. In that case it sets an adapter on a view
                        // nobody sees. The post happens only after the request and the parsing
                        // have both succeeded, so a failure never removes the hints already shown.
                        mainHandler.post(myRunnable);
                    } catch (Exception e) {
                        // Every failure on the worker thread ends here, whether it comes from the
                        // request, the JSON parsing or the conversion. It is only written to the
                        // log. The user sees no error, the offline hints stay, and nothing retries
                        // later.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /*
    * Fills in default values for columns that older records left empty
    * */
    public void ProcessMigration ()
    {

        // Only rows whose v2 key column is NULL are picked up. Every row picked up gets a non-NULL
        // value and is saved, so a second run finds none of them again.
        List<OrderItem> orderItems=OrderItem.find(OrderItem.class,"purchase_encryption_key_v2 IS NULL");
        for(int i=0;i<orderItems.size();i++)
        {
            OrderItem item = orderItems.get(i);
            // A null or empty old key gives an empty v2 key. A non-empty one is passed through
            // cf.encrypt.
            if(item.getPurchaseEncryptionKey() != null && !item.getPurchaseEncryptionKey().equals(""))
            {
                item.setPurchaseEncryptionKeyV2(cf.encrypt(item.getPurchaseEncryptionKey()));
                item.save();
            }
            else
            {
                item.setPurchaseEncryptionKeyV2("");
                item.save();
            }

        }
        List<DocumentSubject> documentSubjects = DocumentSubject.find(DocumentSubject.class,"is_archived IS NULL");
        for(int i=0;i<documentSubjects.size();i++)
        {
            DocumentSubject d = documentSubjects.get(i);
            d.setArchived(false);
        }

        List<DocumentFile> documentFiles=DocumentFile.find(DocumentFile.class,"file_location_image_local IS NULL");
        for(int i=0;i<documentFiles.size();i++)
        {
            DocumentFile f=documentFiles.get(i);
            // The thumbnail is looked for next to the file, for example "/d/a.pdf" gives
            // "/d/a.pdf_thumb.jpg".
            if(new File(f.getFileLocationLocal()+"_thumb.jpg").exists()){
                f.setFileLocationImageLocal(f.getFileLocationLocal()+"_thumb.jpg");
            }
            else{
                f.setFileLocationImageLocal("");
            }
            f.setFileLocationImageRemote("");
        }
        List<DocumentFile> documentFiles1=DocumentFile.find(DocumentFile.class,"store_file_id IS NULL");
        for(int i=0;i<documentFiles1.size();i++)
        {
            DocumentFile f=documentFiles1.get(i);
            f.setStoreFileId((long)0);
            f.save();
        }
    }

    public void OpenDocumentInReader(Document document)
    {
        OpenDocumentInReader(document,null);
    }
    public void OpenDocumentInReader(Document document, final DocumentAddon documentAddon)
    {
        try {
            // A folder with no local or remote location gets both paths built from its ids. For
            // example user 7 and document 42 give the remote path "/7/42/". Any exception here is
            // ignored, and opening goes on with the document as it is.
            if (document.getExtension().equals("dir") && document.getLocationLocal().equals("") && document.getLocationRemote().equals("") && document.getDocumentId() > 0) {
                document.setLocationLocalQuite(get_download_path() + "userfiles/" + document.getId());
                document.setLocationRemoteUpdate("/" + getUserId() + "/" + document.getDocumentId() + "/");
        }}
        catch (Exception e)
        {

        }
        if(document.getExtension().equals("qref"))
        {
            if(getSelectedSubject().getSubjectName().equals("All Subjects"))
                cf.alertDialog("Select Subject", "You need to select a subject in the top action bar before getting recommendation from Calveno");
            else
                GetRecommendationDialog(getSelectedSubject().getSubjectName());
        }
        else if(document.getExtension().equals("help"))
        {
            cf.WebViewActivity("Help",document.getLocationLocal());
        }
        else
        {
            // The document is reloaded from storage by local id. The offline and downloadable
            // checks then use the stored record, not the object the caller passed in.
            final Document document_f = getDocumentByLocalId(document.getId());
            final boolean is_document_offline=isDocumentOffline(document_f);
            final boolean is_document_downloadable=isDocumentDownloadable(document_f);

            Log.d("OpenDocument",document_f.toJSON().toString()+" ");
            Log.d("OpenDocument",is_document_offline+" ");
            Log.d("OpenDocument",is_document_downloadable+" ");


            // These four branches cover every offline/downloadable combination. Only the last one,
            // offline and not downloadable, opens the local copy without asking.
            if(is_document_offline && is_document_downloadable)
            {
                if(cf.is_weblink(document_f.getLocationRemote()))
                {

                    // The data revision is read before and written back after, so it leaves this
                    // block with the value it had on entry, whatever the two setters change in
                    // between. Only the file revision is moved up to the remote one, so the web
                    // link counts as current without any download.
                    long document_data_revision=document_f.getRevisionNumberDataLocal();
                    document_f.setLocationLocalQuite(document_f.getLocationRemote());
                    document_f.setRevisionNumberFileLocal(document_f.getRevisionNumberFileRemote());
                    document_f.setRevisionNumberDataLocal(document_data_revision);

                    Intent intent1= new Intent(context, DocumentReaderActivity.class);
                    intent1.putExtra("FILE_LOCATION", document_f.getLocationLocal());
                    if(documentAddon!=null)
                        intent1.putExtra("DocumentAddonId", documentAddon.getId());
                    context.startActivity(intent1);

                }
                else
                {                try {
                    new BottomDialog.Builder(context)
                            .setTitle("Update Document?")
                            .setContent("This Document is not upto date. Do you want to update it?\n\n Ensure you are connected to internet before making the document offline")
                            .setPositiveText("Update")
                            .setPositiveBackgroundColor(cf.getColor(R.color.myAccentColor))
                            .onPositive(new BottomDialog.ButtonCallback() {
                                @Override
                                public void onClick(@NonNull BottomDialog dialog) {
                                    if (cf.is_network_availble()) {
                                        // The download runs off the UI thread. The dialog is
                                        // dismissed right away and does not wait for it.
                                        // Afterwards the document is read again by local id so the
                                        // reader gets the location written by the download, and
                                        // the reader is started on the main looper.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DownloadDocument(document_f);
                                                final Document document1 = getDocumentByLocalId(document_f.getId());
                                                Handler handler1 = new Handler(Looper.getMainLooper());
                                                handler1.post(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        Intent intent1 = new Intent(context, DocumentReaderActivity.class);
                                                        intent1.putExtra("FILE_LOCATION", document1.getLocationLocal());
                                                        if(documentAddon!=null)
                                                            intent1.putExtra("DocumentAddonId", documentAddon.getId());
                                                        context.startActivity(intent1);
                                                    }
                                                });


                                            }
                                        }).start();

                                    } else {
                                        cf.showMessage("Internet is not connected.", 2);
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeText("Cancel")
                            .onNegative(new BottomDialog.ButtonCallback() {
                                @Override
                                public void onClick(@NonNull BottomDialog dialog) {

                                    // Cancel does not update. It still opens the local copy that
                                    // is already there.
                                    Intent intent1= new Intent(context, DocumentReaderActivity.class);
                                    intent1.putExtra("FILE_LOCATION", document_f.getLocationLocal());
                                    context.startActivity(intent1);
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (Exception e) {

                }}

            }
            else if(!is_document_offline && is_document_downloadable)
            {
                // Web links need no download. The remote URL is used as the local location and
                // opened directly.
                if(cf.is_weblink(document_f.getLocationRemote()))
                {
                    document_f.setLocationLocalQuite(document_f.getLocationRemote());

                    Intent intent1= new Intent(context, DocumentReaderActivity.class);
                    intent1.putExtra("FILE_LOCATION", document_f.getLocationLocal());
                    if(documentAddon!=null)
                        intent1.putExtra("DocumentAddonId", documentAddon.getId());
                    context.startActivity(intent1);

                }
                else
                {                try {
                    new BottomDialog.Builder(context)
                            .setTitle("Make Document Offline?")
                            .setContent("This Document is not offline. Do you want to make it offline?\n\n Ensure you are connected to internet before making the document offline")
                            .setPositiveText("Download")
                            .setPositiveBackgroundColor(cf.getColor(R.color.myAccentColor))
                            .onPositive(new BottomDialog.ButtonCallback() {
                                @Override
                                public void onClick(@NonNull BottomDialog dialog) {
                                    if (cf.is_network_availble()) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DownloadDocument(document_f);
                                                final Document document1 = getDocumentByLocalId(document_f.getId());
                                                Handler handler1 = new Handler(Looper.getMainLooper());
                                                handler1.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        Intent intent1 = new Intent(context, DocumentReaderActivity.class);
                                                        intent1.putExtra("FILE_LOCATION", document1.getLocationLocal());
                                                        if(documentAddon!=null)
                                                            intent1.putExtra("DocumentAddonId", documentAddon.getId());
                                                        context.startActivity(intent1);
                                                    }
                                                });


                                            }
                                        }).start();

                                    } else {
                                        cf.showMessage("Internet is not connected.", 2);
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeText("Cancel")
                            .onNegative(new BottomDialog.ButtonCallback() {
                                @Override
                                public void onClick(@NonNull BottomDialog dialog) {

                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (Exception e) {
                }}

            }
            else if(!is_document_offline && !is_document_downloadable)
            {
                // A store id of "0" or "" means the document did not come from the store as a
                // book. The store file id is checked next.
                if(document_f.getStoreId().equals("0") || document_f.getStoreId().equals("")) {

                    if(document_f.getStoreFileId().equals("0") || document_f.getStoreFileId().equals(""))
                        cf.showMessage("This document is corrupted or was not uploaded from your other device.", 2);
                    else {
                        // created on this device less than 30 minutes ago
                        if(System.currentTimeMillis()-document_f.getCreatedTimeDevice()<1800000)
                        {
                            cf.showMessage("This Document is still downloading", 2);
                        }
                        else {

                            new BottomDialog.Builder(context)
                                    .setTitle("Invalid File")
                                    .setContent("This Store Book was not downloaded correctly. Do you want to re-download it?")
                                    .setPositiveText("Download")
                                    .setNegativeText("Cancel")
                                    .onPositive(new BottomDialog.ButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull BottomDialog dialog) {
                                            try {
                                                if (cf.is_network_availble()) {

                                                    InternetIntentService internetIntentService = new InternetIntentService();
                                                    // A store id takes priority over a store file id.
                                                    // They are queued with kinds 2 and 3. The local
                                                    // record is deleted only after the download has been
                                                    // queued. A non-numeric id makes Integer.parseInt
                                                    // throw, and the catch below shows the failure
                                                    // message.
                                                    if (!document_f.getStoreId().equals("0") && !document_f.getStoreId().equals("")) {
                                                        InternetIntentService.startDownloadStore(context,
                                                                2, Integer.parseInt(document_f.getStoreId()),document_f.getSubject().getId());

                                                        document_f.Delete();
                                                    } else if (!document_f.getStoreFileId().equals("0") && !document_f.getStoreFileId().equals("")) {
                                                        InternetIntentService.startDownloadStore(context,
                                                                3, Integer.parseInt(document_f.getStoreFileId()),document_f.getSubject().getId());
                                                        document_f.Delete();
                                                    }

                                                    cf.showMessage("The Book will get Downloaded in a few minutes.", 2);

                                                } else {
                                                    cf.showMessage("Please connect to a Network before Downloading", 2);
                                                }
                                                dialog.dismiss();
                                            } catch (Exception e) {
                                                cf.showMessage("Unable to download the file. Please delete this file and download it from the store", 2);

                                            }
                                        }
                                    })
                                    .onNegative(new BottomDialog.ButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull BottomDialog dialog) {


                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                } else {
                    // created on this device less than 30 minutes ago
                    if(System.currentTimeMillis()-document_f.getCreatedTimeDevice()<1800000)
                    {
                        cf.showMessage("This Document is still downloading", 2);
                        
                    }
                    else {
                        new BottomDialog.Builder(context)
                                .setTitle("Invalid File")
                                .setContent("This Store Book was not downloaded correctly. Do you want to re-download it?")
                                .setPositiveText("Download")
                                .setNegativeText("Cancel")
                                .onPositive(new BottomDialog.ButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull BottomDialog dialog) {
                                        try {
                                            if (cf.is_network_availble()) {

                                                InternetIntentService internetIntentService = new InternetIntentService();
                                                // Same rule as the other re-download dialog: store
                                                // id first as kind 2, then store file id as kind 3.
                                                // The record is deleted only once the download has
                                                // been queued.
                                                if (!document_f.getStoreId().equals("0") && !document_f.getStoreId().equals("")) {
                                                    InternetIntentService.startDownloadStore(context,
                                                            2, Integer.parseInt(document_f.getStoreId()),document_f.getSubject().getId());
                                                    document_f.Delete();
                                                } else if (!document_f.getStoreFileId().equals("0") && !document_f.getStoreFileId().equals("")) {
                                                    InternetIntentService.startDownloadStore(context,
                                                            3, Integer.parseInt(document_f.getStoreFileId()),document_f.getSubject().getId());
                                                    document_f.Delete();
                                                }

                                                cf.showMessage("The Book will get Downloaded in a few minutes.", 2);

                                            } else {
                                                cf.showMessage("Please connect to a Network before Downloading", 2);
                                            }
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                            cf.showMessage("Unable to download the file. Please delete this file and download it from the store", 2);

                                        }
                                    }
                                })
                                .onNegative(new BottomDialog.ButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull BottomDialog dialog) {


                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            }
            else
            {
                // Pages on the app's own website open in the in-app browser with the rememberme
                // code added. "?" starts the query string, "&" extends one: "/page" becomes
                // "/page?rememberme=C", "/page?a=1" becomes "/page?a=1&rememberme=C".
                if(document_f.getLocationLocal().startsWith(getWebsiteUrl(true))||document_f.getLocationLocal().startsWith(getWebsiteUrl(false))) {

                    cf.WebViewActivity("Calveno", document_f.getLocationLocal()+(document_f.getLocationLocal().contains("?")?"&":"?")+"rememberme="+getRemembermeCode());
                }
                else if(!document_f.getLocationRemote().equals("")&&document_f.getLocationLocal().equals("")&&(document_f.getExtension().equals("dir")))
                {
                    // A folder known only remotely gets a local path under userfiles named by its
                    // local id. It is then reloaded so the reader receives the stored path.
                    document_f.setLocationLocalQuite(get_download_path()+"userfiles/"+document_f.getId());
                    final Document document_1=getDocumentByLocalId(document_f.getId());

                    Intent intent1= new Intent(context, DocumentReaderActivity.class);
                    intent1.putExtra("FILE_LOCATION", document_1.getLocationLocal());
                    if(documentAddon!=null)
                        intent1.putExtra("DocumentAddonId", documentAddon.getId());
                    context.startActivity(intent1);


                }else {
                    Intent intent1= new Intent(context, DocumentReaderActivity.class);
                    intent1.putExtra("FILE_LOCATION", document_f.getLocationLocal());
                    if(documentAddon!=null)
                        intent1.putExtra("DocumentAddonId", documentAddon.getId());
                    context.startActivity(intent1);
                }
            }
        }

    }

    /**
     * The dialog is shown at once with an empty list. Page 1 of recommendations is fetched on a
     * worker thread, and the adapter is set later on the main looper.
     */
    public void GetRecommendationDialog(final String text)
    {
        final Dialog dialog=new Dialog(context,R.style.FloatingDialog);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.card_listview, null);
        final ListView listview=layout.findViewById(R.id.card_listview);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<NavigationItemOnline> recommendations=getRecommendation(text,1);
                Log.d("Tab"," recommendationcount here : "+recommendations.size()+" for "+text);

                Handler handler1=new Handler(Looper.getMainLooper());
                handler1.post(new Runnable() {
                    @Override
                    public void run() {
                        listview.setAdapter(new RecommendationAdapter(context,recommendations));
                        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // An http(s) source opens in the URL dialog. Any other source_url
                                // must be a numeric store book id, because Long.parseLong throws
                                // on anything else.
                                if(recommendations.get(position).getSource_url().startsWith("http://")||recommendations.get(position).getSource_url().startsWith("https://"))
                                {
                                    String title=recommendations.get(position).getSource_url();
                                    AddUrl(title,recommendations.get(position).getTitle());
                                }

                                else{
                                    Intent intent = new Intent(context, StoreBookDetailActivity.class);
                                    intent.putExtra("store_book_id", Long.parseLong(recommendations.get(position).getSource_url()));
                                    intent.putExtra("query", "0");
                                    context.startActivity(intent);

                            }
                        }} );
                    }
                });


            }
        });
        thread.start();

        dialog.setTitle("Recommendation");
        dialog.setContentView(layout);
        dialog.show();

    }

    /**
     * Builds the starting URL. Empty text opens the search home page. Text that is not an http(s)
     * URL becomes a search query, so "cell biology" becomes "q=cell+biology". If encoding fails,
     * the raw text is used.
     */
    private void AddUrl(final String search, final String title) {
        AlertDialog.Builder dialog_add= new AlertDialog.Builder(context,R.style.FloatingDialog);
        String title_f="";
        if (!search.startsWith("http://") && !search.startsWith("https://"))
        {
            if (search.equals(""))
            {
                title_f = "https://google.com";
            }
            else
            {
                try {
                    title_f = "https://www.google.com/search?q="+ URLEncoder.encode(search,"UTF-8");
                } catch (Exception e) {
                    title_f = "https://www.google.com/search?q="+search;

                }
            }
        }
        else{
            title_f=search;
        }
        LayoutInflater inflater_ref=(LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View content=inflater_ref.inflate(R.layout.dialog_url_pin,null,false);
        final WebView dialogWV=(WebView) content.findViewById(R.id.dialog_webview);
        final EditText address=(EditText) content.findViewById(R.id.address);
        address.setSelectAllOnFocus(true);
        address.setText(title_f);
        dialogWV.getSettings().setJavaScriptEnabled(true);
        dialogWV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        dialogWV.getSettings().setBuiltInZoomControls(true);
        dialogWV.getSettings().setDisplayZoomControls(false);
        dialogWV.getSettings().setLoadWithOverviewMode(true);
        dialogWV.getSettings().setUseWideViewPort(true);


        dialogWV.loadUrl(title_f);
        // Downloads are not kept in the dialog. The URL is handed to an external app with
        // ACTION_VIEW.
        dialogWV.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Uri uri = Uri.parse(url);
                Intent in= new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(in);
            }
        });
        dialog_add.setNegativeButton("Add to Calveno", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                String text = "";
                try {
                    // If getUrl throws, text stays "". In that case the original search is used
                    // only when it starts with "http".
                    text = dialogWV.getUrl();
                } catch (Exception e) {

                }
                if (text.equals("")&&search.startsWith("http")) {
                    text=search;
                }

                // A link is added once. If a document with this location already exists, only a
                // toast is shown.
                Document document = getDocumentbyLocation(text,text);
                if(document!=null)
                {
                    Toast.makeText(context, "This link is already added",Toast.LENGTH_SHORT).show();

                }
                else {
                    String title_f;
                    // The caller's title is used only while the page is still the URL being saved.
                    // After navigating away, an empty title is passed to getWebTitle.
                    if (dialogWV.getUrl().equals(text))
                        title_f = title;
                    else
                        title_f = "";
                    Document document1 = addDocumentQuite(getWebTitle(dialogWV,title_f),
                            cf.get_file_ext(text), 2, getSelectedSubject(), text, "");
                    UpdateDocument(document1);
                }
            }
        });
        dialog_add.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ImageButton back=(ImageButton)content.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogWV.canGoBack()) {
                    dialogWV.goBack();
                }
            }
        });
        ImageButton action=(ImageButton)content.findViewById(R.id.action_browser);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text in the address field that is not an http(s) URL is sent as a search query,
                // encoded the same way as the starting URL.
                if(address.getText().toString().startsWith("http://")||address.getText().toString().startsWith("https://"))
                {
                    dialogWV.loadUrl(address.getText().toString());
                }

                else {

                    String search="";
                    try {
                        search = "https://www.google.com/search?q="+ URLEncoder.encode(address.getText().toString(),"UTF-8");
                    } catch (Exception e) {
                        search = "https://www.google.com/search?q="+address.getText().toString();

                    }

                    dialogWV.loadUrl(search);
                }
            }
        });
        // Both overloads copy every navigated URL into the address field, so it stays in step with
        // the page. Older Android versions call the String overload, newer ones the request
        // overload.
        dialogWV.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("ReaderhttpMove",""+url);
                address.setText(url);
                dialogWV.loadUrl(url);
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d("ReaderhttpMove",""+request.getUrl().toString());
                address.setText(request.getUrl().toString());
                dialogWV.loadUrl(request.getUrl().toString());

                return true;
            }
        });
        dialog_add.setView(content);
        AlertDialog dialog=dialog_add.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The WebView is destroyed when the dialog closes, so it does not outlive the
                // dialog.
                dialogWV.destroy();
            }
        });
        // The keyboard is shown on open so the address field can be edited right away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
    }

    public void ExitLogout(String url, Activity activity)
    {
        // Finishes the activity once a page reaches the logout URL, either on the configured site
        // or on any URL ending in the public logout path.
        if(url.contains(getWebsiteUrl()+"/user/logout.php")||url.endsWith("calveno.com/user/logout.php"))
        {
            Log.d("LogoutExit",url);
            activity.finish();
        }
    }

    public void DeleteAll()
    {
        // When called on the UI thread, the same method is re-run on a worker thread, so the
        // deletes and the sync never block the UI.
        if(cf.isUIThread())
        {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {

                            DeleteAll();
                        }
                    }
            ).start();

        }
        else {
            List <Document> documents=ListDocumentsFull();
            for(int j=0;j<documents.size();j++)
            {
                // Files, addons and tags are deleted before the document they belong to.
                List<DocumentFile> documentFiles=ListDocumentFilesByDocument(documents.get(j));
                for(int i=0;i<documentFiles.size();i++)
                {
                    documentFiles.get(i).Delete();
                }
                List<DocumentAddon> documentAddons=ListDocumentAddonsByDocument(documents.get(j));
                for(int i=0;i<documentAddons.size();i++)
                {
                    documentAddons.get(i).Delete();
                }

                List<DocumentTag> documentTags=ListDocumentTagsByDocument(documents.get(j));
                for(int i=0;i<documentTags.size();i++)
                {
                    documentTags.get(i).Delete();
                }
                documents.get(j).Delete();

            }

            List<DocumentSubject> documentSubjects=ListSubjects(2);
            for(int i=0;i<documentSubjects.size();i++) {
                // Only subjects with modify access are removed. The others are kept.
                if(documentSubjects.get(i).isModifyAccess()) {
                    documentSubjects.get(i).Delete();


                }
            }

            // FullSync runs only after every local delete has finished.
            FullSync(true);


        }
    }

    public void OpenInExternalApp(final File file)
    {
        try {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String ext=cf.get_file_ext(file.getAbsolutePath());
            // getMimeTypeFromExtension returns null for an unknown extension. The intent then
            // carries no type.
            String type = mime.getMimeTypeFromExtension(ext);
            // The authority must match the FileProvider declared for the app, and the file must
            // lie under one of its paths. Otherwise getUriForFile throws and the catch only prints
            // the trace.
            Uri url = FileProvider.getUriForFile(context,"com.calveno.app.fileprovider",file);
            Intent intentdoc = new Intent();
            intentdoc.setAction(Intent.ACTION_VIEW);
            // The read grant lets the receiving app open the content URI. Without it the other app
            // cannot read the file.
            intentdoc.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentdoc.setDataAndType(url, type);
            Log.d("OpeninExtrenalApp",url.getPath());
            context.startActivity(intentdoc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void ShareToExternalApp(final File file)
    {
        try {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String ext=cf.get_file_ext(file.getAbsolutePath());
            String type = mime.getMimeTypeFromExtension(ext);
            Uri url = FileProvider.getUriForFile(context,"com.calveno.app.fileprovider",file);
            Intent intentdoc = new Intent();
            intentdoc.setAction(Intent.ACTION_SEND);
            // The same read grant and content URI as opening, sent with ACTION_SEND. Any failure
            // is only printed.
            intentdoc.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentdoc.setDataAndType(url, type);
            Log.d("ShareToExtrenalApp",url.getPath());
            context.startActivity(intentdoc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void PlayYouTubeVideo(final Activity activity,final  String url){
        // The player activity is started only when the YouTube app is installed. Otherwise the
        // store page for it is opened.
        if(cf.isAppInstalled("com.google.android.youtube")){
            Log.d("youtubevideo",url+"");
            Intent intent = new Intent(context, YoutubePlayerActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("id", context.getString(R.string.YOUTUBE_API_KEY));
            context.startActivity(intent);
        }else {
            cf.GoToPlaystore("com.google.android.youtube");
        }
    }
    public void PlayYouTubePlaylist(final Activity activity,final  String playlistID){
        if(cf.isAppInstalled("com.google.android.youtube")){
            // Without a network the method returns without showing anything.
            if (cf.is_network_availble()) {
                Thread thr = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HashMap<String, String> getParams = new HashMap<String, String>();
                            getParams.put("playlist_id", playlistID);
                            //get JSON list of videos in the playlist
                            final String resp = cf.GetRequest("https://learnhub.example/extapi/youtube_playlist.php", getParams);
                            final JSONArray videos = new JSONArray(resp);
                            // Views can only be created on the main thread, so the dialog is built
                            // in a runnable posted to the main looper. The request itself stays on
                            // the worker thread.
                            Handler mainHandler = new Handler(Looper.getMainLooper());

                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ArrayList<String> videoNames = new ArrayList<>();
                                        for (int i = 0; i < videos.length(); i++) {
                                            // Every playlist entry needs "title" and "url". The
                                            // list position maps straight back to the same index
                                            // in videos.
                                            videoNames.add(i, ((JSONObject) videos.get(i)).getString("title"));
                                        }
                                        Dialog dialog = new Dialog(context, R.style.FloatingDialog);
                                        final String[] videoNamesArray = videoNames.toArray(new String[videoNames.size()]);
                                        ListView listView = new ListView(context);
                                        final ArrayAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, videoNamesArray);
                                        //set adapter to listview and set item click
                                        listView.setAdapter(adapter);
                                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                //play clicked video
                                                try {
                                                    PlayYouTubeVideo(activity, ((JSONObject) videos.get(position)).getString("url"));
                                                } catch (Exception e) {

                                                }
                                            }
                                        });

                                        dialog.setContentView(listView);

                                        dialog.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            mainHandler.post(myRunnable);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thr.start();
            }
        }else {
            cf.GoToPlaystore("com.google.android.youtube");
        }
    }
    public boolean hasVideoKen(){
        boolean hasVideoKen=true;
        try {
            // Any missing preference, bad JSON or missing key counts as not having the feature.
            hasVideoKen=new JSONObject(cf.getFromSharedPreferences("Offering","")).getInt("videoken")==1;
        }catch (Exception e){
            hasVideoKen=false;
        }
        return hasVideoKen;
    }
    public boolean hasOffering(String featureName){
        boolean hasFeature = false;
        try {
            JSONObject feature = new JSONObject(cf.getFromSharedPreferences("Offering", ""));
            // An absent key, a value other than 1 or an unreadable preference all give false.
            if(feature.has(featureName))
                hasFeature = feature.getInt(featureName) == 1;
        }catch (Exception e){
            hasFeature = false;
        }
        return hasFeature;
    }
    public void CheckOnlineLock() {

    }
    public void CloudMessagingSetup() {
        try {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // If no token could be obtained, the failure is only logged and no
                        // registration is attempted.
                        if (!task.isSuccessful()) {
                            Log.w("Firebase", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                    CloudMessagingRegistration(token);
                    }
                });}catch (Exception e){e.printStackTrace();}
    }
    public void CloudMessagingRegistration(final String token) {
        try {
            // Registration is skipped when the stored server response already contains this token.
            // It also runs when nothing is stored yet.
            if(!cf.getFromSharedPreferences("CloudMessagingJson").contains(token) || cf.getFromSharedPreferences("CloudMessagingJson").equals("")) {
                if (cf.is_network_availble()) {
                    // The request runs off the calling thread. The stored response is replaced
                    // with whatever the server returns.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> getParams = new HashMap<String, String>();
                            getParams.put("token", token);

                            //register token on server and store the response
                            String resp = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/cloud_messaging.php", getParams,false));
                            cf.setSharedPreferences("CloudMessagingJson", resp);
                        }

                    });
                    thread.start();
                }
            }else {Log.v("Firebase","token "+ cf.getFromSharedPreferences("CloudMessagingJson"));}
        }catch (Exception e){
            Log.e("Calveno", "CloudMessaging", e);
        }
    }

    public boolean hasDocumentFileOffline(Document document) {

        return true;
    }
    private String getDocumentPassword(String location) {
        String password = null;
        try {
            //look up the document by location, falling back to the document file at this location
            Document documentByLocation = getDocumentbyLocation(location, null);
            List<DocumentFile> documentFileByLocation = getDocumentFileByLocation(location);
            if (documentByLocation == null) {
                // If neither a document nor a document file exists at the location, get(0) throws
                // and the method returns null.
                documentByLocation = documentFileByLocation.get(0).getDocument();
            }
            if (documentByLocation != null) {
                if (location.contains(".encrypt.")) {
                    String storeFileId;
                    // An empty string and "0" both mean the id is absent.
                    if (!documentByLocation.getStoreFileId().equals("") && !documentByLocation.getStoreFileId().equals("0")) {
                        //store_file_id exists
                        storeFileId = documentByLocation.getStoreFileId();
                    } else if (!documentByLocation.getStoreId().equals("") && !documentByLocation.getStoreId().equals("0")) {
                        //store_id exists
                        storeFileId = documentByLocation.getStoreId();
                    }


                    //check purchase status of store_id first then of store_file_id
                    OrderItem orderItem = null;
                    if (!documentByLocation.getStoreId().equals("") && !documentByLocation.getStoreId().equals("0"))
                        orderItem = getOrderItemByStoreId(2, Long.parseLong(documentByLocation.getStoreId()));
                    if (orderItem == null && !documentByLocation.getStoreFileId().equals("") && !documentByLocation.getStoreFileId().equals("0")) {
                        orderItem = getOrderItemByStoreId(3, Long.parseLong(documentByLocation.getStoreFileId()));
                    }
                    if (orderItem == null && documentByLocation.getExtension().equals("dir")) {
                        Document locationDocument = getDocumentbyLocation(location, null);

                        if (locationDocument != null && !locationDocument.getStoreId().equals("") && !locationDocument.getStoreId().equals("0")) {
                            //store_id exists
                            orderItem = getOrderItemByStoreId(2, Long.parseLong(locationDocument.getStoreId()));
                        }
                    }
                    if (orderItem == null && documentByLocation.getExtension().equals("dir")) {
                        Document locationDocument = getDocumentbyLocation(location, null);
                        if (locationDocument != null && !locationDocument.getStoreFileId().equals("") && !locationDocument.getStoreFileId().equals("0")) {
                            orderItem = getOrderItemByStoreId(3, Long.parseLong(locationDocument.getStoreFileId()));
                        }
                    }
                    // A password is produced only for order state 3 and a location containing
                    // ".encrypt.". In every other case, including any exception, the result is
                    // null.
                    if (orderItem != null && orderItem.getOrderState() == 3) {
                        if (documentByLocation != null && location.contains(".encrypt.")) {
                            password = orderItem.getPurchaseEncryptionKey() + context.getResources().getText(R.string.SECRET_KEY);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return password;
    }
    public void AddDocumentTrackingToServer(final DocumentTracking documentTracking) {


    }
    public void AddDocumentTrackingAggToServer(final DocumentTracking documentTracking) {


    }
    public void DocumentTrackingAggSync() {


    }

    public void AddDocumentTrackingAggToDevice(JSONObject document_tracking_agg) {

    }

    public String org_type_rename(String desired_name) {
        String name = "";
        // Stays 1 when the preference or the key is missing, which leads to "Institute" and
        // "Course".
        int org_type = 1;
        try {
            JSONObject DeviceJsonObject = new JSONObject(cf.getFromSharedPreferences("Offering", ""));
            org_type = DeviceJsonObject.getInt("org_type");
        } catch (Exception e) {
        }
        // org_type 3 gives School/Subject, 2 gives Organization/Course, and anything else gives
        // Institute/Course. Names other than these two give "Unknown".
        if (desired_name.equals("Organization")) {
            if (org_type == 3) {
                name = "School";
            } else if (org_type == 2) {
                name = "Organization";
            } else {
                name = "Institute";
            }
        } else if (desired_name.equals("Subject")) {
            if (org_type == 3) {
                name = "Subject";
            } else {
                name = "Course";
            }
        } else {
            name = "Unknown";
        }
        return name;
    }

    public void RenameSubjectDialog(String oldName) {
    }

    public List<DocumentQuiz> ListDocumentQuizByQuizId(long quiz_id, int is_submitted) {
        // Newest attempts first, scoped to the current user. The limit of 999999 rows keeps the
        // query effectively unbounded.
        return DocumentQuiz.find(DocumentQuiz.class, "is_submitted = ? AND quiz_id =? AND user_id = ?", new String[]{String.valueOf(is_submitted), String.valueOf(quiz_id), String.valueOf(getUserId())}, null, "created_time_device DESC", "999999");
    }

    public void DocumentQuizSync() {
        if (cf.is_network_availble()) {
            try {
                //get last sync time
                long lastSyncedDevice = cf.getFromSharedPreferencesLong("LastQuizAttemptSyncDevice", 0);
                //store current time in variable
                long lastSyncedTimestampDevice = System.currentTimeMillis();
                //get ids of attempts changed on device
                String AttemptIdList = getDeviceUpdatedDocumentQuiz();
                HashMap<String, String> getParams;
                String resp;
                getParams = new HashMap<>();
                // Device time is converted to server time the same way created_at and
                // last_updated_at are. With last sync 1,000,000 and a difference of 5,000,
                // modified_after is 995,000.
                getParams.put("modified_after", String.valueOf(lastSyncedDevice - getServerTimeDifference()));
                getParams.put("attempt_id_list", AttemptIdList);
                Log.d("AttemptReqSync", getParams.toString());
                //get JSON response of attempts to sync
                resp = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_quiz.php", getParams, false));
                Log.d("AttemptSync", resp);
                // The response must be a JSON array of attempts. Any parse failure goes to the
                // catch, so the last-sync time is not advanced and the same window is asked for
                // again.
                JSONArray QuizAttemptJsonArray = new JSONArray(resp);
                Log.d("AttemptCount", QuizAttemptJsonArray.length() + " ");
                for (int i = 0; i < QuizAttemptJsonArray.length(); i++) {
                    JSONObject RemoteDocumentQuiz_i = (JSONObject) QuizAttemptJsonArray.get(i);
                    DocumentQuiz DeviceDocumentQuiz_f = getDocumentQuizByAttemptId(RemoteDocumentQuiz_i.getLong("attempt_id"));
                    ProcessDocumentQuiz(RemoteDocumentQuiz_i, DeviceDocumentQuiz_f);
                }
                //find attempts where attempt id is 0 and user id is owner id.
                List<DocumentQuiz> DeviceDocumentQuizList=ListQuizAttempt();
                // Pushing new attempts comes after pulling. Rows created from the server already
                // carry a nonzero attempt_id and are skipped here.
                for (int i = 0; i < DeviceDocumentQuizList.size(); i++) {
                    if (DeviceDocumentQuizList.get(i).getAttemptId() == 0 && DeviceDocumentQuizList.get(i).getUserId() == getUserId()) {
                        AddAttemptToServer(DeviceDocumentQuizList.get(i));
                    }
                }
                //update shared preference with current timestamp
                cf.setSharedPreferencesLong("LastQuizAttemptSyncDevice", lastSyncedTimestampDevice);
            } catch (Exception e) {
                cf.LogOutput("AttemptError", e);
            }
        }
    }
    private DocumentQuiz getDocumentQuizByAttemptId(long attempt_id) {
        try {
            List<DocumentQuiz> documentQuizList = DocumentQuiz.find(DocumentQuiz.class, "attempt_id = ? AND user_id = ?", String.valueOf(attempt_id), String.valueOf(getUserId()));
            // With no matching row, get(0) throws and null is returned. Callers treat null as an
            // attempt not yet on the device.
            DocumentQuiz documentQuiz = documentQuizList.get(0);
            return documentQuiz;
        } catch (Exception e) {
            return null;
        }
    }

    private List<DocumentQuiz> ListQuizAttempt() {
        // Returns every attempt of the current user, both submitted and unsubmitted.
        return DocumentQuiz.find(DocumentQuiz.class, "user_id = ?", String.valueOf(getUserId()));
    }

    private String ifnull(String s) {
        // Turns null into an empty string. Any other value is returned unchanged.
        if (s == null) {
            s = "";
        }
        return s;
    }
    private String getDeviceUpdatedDocumentQuiz() {
        // Starts with "-1" so the list is never empty. Attempts 12 and 15 give "-1,12,15".
        String DeviceUpdatedDocumentQuizIds = "-1";
        // Only attempts that already have a server id and whose local and remote revisions differ
        // count as changed on the device.
        List<DocumentQuiz> filteredDocumentQuizList = DocumentQuiz.find(DocumentQuiz.class, "user_id = ? and revision_number_data_local != revision_number_data_remote and attempt_id!=0", String.valueOf(getUserId()));
        for (int i = 0; i < filteredDocumentQuizList.size(); i++) {
            DeviceUpdatedDocumentQuizIds += "," + filteredDocumentQuizList.get(i).getAttemptId();
        }
        return DeviceUpdatedDocumentQuizIds;
    }
    private void ProcessDocumentQuiz(JSONObject RemoteDocumentQuiz, DocumentQuiz DeviceDocumentQuiz) {
        Log.d("AttemptRemote", RemoteDocumentQuiz.toString());
        try {
            Log.d("AttemptLocal", (DeviceDocumentQuiz != null) ? DeviceDocumentQuiz.toJSON().toString() : "null");
        } catch (Exception e) {
            cf.LogOutput("AttemptSync2", e);
        }

        if (DeviceDocumentQuiz == null) {
            AddAttemptToDevice(RemoteDocumentQuiz);
        } else {
            DocumentQuiz DeviceDocumentQuiz_f = getAttemptByLocalId(DeviceDocumentQuiz.getId());

            long RemoteLastUpdateMillis=0;
            try {
                RemoteLastUpdateMillis = cf.DateStringToMillis(RemoteDocumentQuiz.getString("last_updated_at"));
            }catch (Exception e){}
            try{
                if (DeviceDocumentQuiz_f != null) {
                    // PendingLocal means the device has edits the server has not acknowledged yet:
                    // the local revision is ahead of the last revision stored from the server. For
                    // example, local 5 and remote 4 gives 1.
                    int PendingLocal = (DeviceDocumentQuiz_f.getRevisionNumberDataLocal() > DeviceDocumentQuiz_f.getRevisionNumberDataRemote()) ? 1 : 0;
                    // PendingRemote means the server moved on since the last sync. For example,
                    // server 6 against a stored remote 4 gives 1. When neither side is pending,
                    // nothing is done.
                    int PendingRemote = (RemoteDocumentQuiz.getLong("revision_number_data") > DeviceDocumentQuiz_f.getRevisionNumberDataRemote()) ? 1 : 0;

                    if (PendingRemote == 0 && PendingLocal == 1) {
                        UpdateAttemptInServer(DeviceDocumentQuiz_f);
                    } else if (PendingRemote == 1 && PendingLocal == 0) {
                        UpdateAttemptInDevice(RemoteDocumentQuiz, DeviceDocumentQuiz_f);
                    } else if (PendingRemote == 1 && PendingLocal == 1) {

                        // When both sides changed, the newer edit wins. The device modified time
                        // is shifted by getServerTimeDifference() so it can be compared with the
                        // server's last_updated_at. A missing or unparsable server time stays 0,
                        // so the device copy wins.
                        if ((DeviceDocumentQuiz_f.getModifiedTimeDevice()-getServerTimeDifference()) > RemoteLastUpdateMillis) {
                            UpdateAttemptInServer(DeviceDocumentQuiz_f);
                        } else {
                            UpdateAttemptInDevice(RemoteDocumentQuiz, DeviceDocumentQuiz_f);
                        }
                    }
                }
            }catch (Exception e){

            }
        }
    }

    public DocumentQuiz getAttemptByLocalId(long local_id) {
        return DocumentQuiz.findById(DocumentQuiz.class, local_id);
    }

    public void AddAttemptToDevice(JSONObject RemoteDocumentQuiz) {
        String JsonData;
        DocumentQuiz DeviceDocumentQuizAddon_f = null;
        try {
            long attempt_id = RemoteDocumentQuiz.getLong("attempt_id");
            long user_id = RemoteDocumentQuiz.getLong("user_id");
            long quiz_id = RemoteDocumentQuiz.getLong("quiz_id");
            JsonData = RemoteDocumentQuiz.getString("json_data");
            long is_submitted = RemoteDocumentQuiz.getLong("is_submitted");
            boolean is_submitted_Bool = (is_submitted != 0);
            long is_processed = RemoteDocumentQuiz.getLong("is_processed");
            boolean is_processed_Bool = (is_processed != 0);
            // Local and remote revisions are both taken from the server, so a row added from the
            // server starts with nothing pending.
            long revision_number_data_local = RemoteDocumentQuiz.getLong("revision_number_data");
            long revision_number_data_remote = RemoteDocumentQuiz.getLong("revision_number_data");
            long created_time_device = cf.DateStringToMillis(RemoteDocumentQuiz.getString("created_at"));
            long modified_time_device = cf.DateStringToMillis(RemoteDocumentQuiz.getString("last_updated_at"));
            DeviceDocumentQuizAddon_f = new DocumentQuiz(attempt_id, user_id,quiz_id, JsonData, is_submitted_Bool,
                    is_processed_Bool, revision_number_data_local, revision_number_data_remote,
                    created_time_device, modified_time_device);
            DeviceDocumentQuizAddon_f.save();
        } catch (Exception e) {
            cf.LogOutput("AttemptAddDev", e);
        }
    }

    public void AddAttemptToServer(DocumentQuiz DeviceDocumentQuiz) {
        // Re-reads the row by local id so the values sent are the ones currently stored.
        DocumentQuiz DeviceDocumentQuizAttempt_f = getAttemptByLocalId(DeviceDocumentQuiz.getId());
        if (DeviceDocumentQuizAttempt_f != null) {
            long attempt_id = DeviceDocumentQuizAttempt_f.getAttemptId();
            if (attempt_id == 0) {
                long local_id = DeviceDocumentQuizAttempt_f.getId();
                // Only rows already saved on the device have a positive local id.
                if (local_id > 0) {
                    try {
                        String method = "add";
                        long quiz_id = DeviceDocumentQuizAttempt_f.getQuizId();
                        String json_data = DeviceDocumentQuizAttempt_f.getJsonData();
                        boolean is_submitted = DeviceDocumentQuizAttempt_f.isSubmitted();
                        boolean is_processed = DeviceDocumentQuizAttempt_f.isProcessed();
                        long revision_number_data = DeviceDocumentQuizAttempt_f.getRevisionNumberDataLocal();
                        long created_at = DeviceDocumentQuizAttempt_f.getCreatedTimeDevice()-getServerTimeDifference();
                        long last_updated_at = DeviceDocumentQuizAttempt_f.getModifiedTimeDevice()-getServerTimeDifference();
                        HashMap<String, String> getParams = new HashMap<String, String>();
                        getParams.put("method", method);
                        getParams.put("quiz_id", String.valueOf(quiz_id));
                        getParams.put("json_data", String.valueOf(json_data));
                        getParams.put("is_submitted", String.valueOf(is_submitted));
                        getParams.put("is_processed", String.valueOf(is_processed));
                        getParams.put("revision_number_data", String.valueOf(revision_number_data));
                        getParams.put("created_at", String.valueOf(created_at));
                        getParams.put("last_updated_at", String.valueOf(last_updated_at));
                        Log.d("DocumentQuizTSAReq", getParams.toString());
                        String resp = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_quiz.php", getParams));
                        Log.d("DocumentAddonTSAResp", resp + "");
                        // The counter only feeds this log line. It is not read anywhere else in
                        // this class.
                        Log.d("APISyncCount", String.valueOf(APICount++));
                        JSONObject jsonObject = new JSONObject(resp);
                        // Without attempt_id in the response the row keeps attempt_id 0, so
                        // DocumentQuizSync sends it again as a new attempt.
                        if(jsonObject.has("attempt_id")) {
                            attempt_id = jsonObject.getLong("attempt_id");
                            DeviceDocumentQuizAttempt_f.setAttemptId(attempt_id);
                            long revision_number_data_remote = jsonObject.getLong("revision_number_data");
                            DeviceDocumentQuizAttempt_f.setRevisionNumberDataRemote(revision_number_data_remote);
                            // Both revisions are set to the server's, so the attempt is no longer
                            // pending on either side.
                            DeviceDocumentQuizAttempt_f.setRevisionNumberDataLocal(revision_number_data_remote);
                            DeviceDocumentQuizAttempt_f.save();
                            Log.d("DocumentAddonTSAO", jsonObject + " ");
                        }
                    } catch (Exception e) {
                        cf.LogOutput("DocumentAddonTSAE", e);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void UpdateAttemptInServer(DocumentQuiz DeviceDocumentQuiz) {
        DocumentQuiz DeviceDocumentQuizAttempt_f = getAttemptByLocalId(DeviceDocumentQuiz.getId());

        HashMap<String, String> getParams = new HashMap<String, String>();
        getParams.put("method", "edit");
        getParams.put("attempt_id", DeviceDocumentQuizAttempt_f.getAttemptId() + "");
        getParams.put("quiz_id", DeviceDocumentQuizAttempt_f.getQuizId() + "");
        getParams.put("json_data", DeviceDocumentQuizAttempt_f.getJsonData() + "");
        getParams.put("is_submitted", (DeviceDocumentQuizAttempt_f.isSubmitted()?1:0) + "");
        getParams.put("is_processed", (DeviceDocumentQuizAttempt_f.isProcessed()?1:0) + "");
        getParams.put("revision_number_data", (DeviceDocumentQuizAttempt_f.getRevisionNumberDataLocal()) + "");
        getParams.put("created_at", (DeviceDocumentQuizAttempt_f.getCreatedTimeDevice()-getServerTimeDifference()) + "");
        getParams.put("last_updated_at", (DeviceDocumentQuizAttempt_f.getModifiedTimeDevice()-getServerTimeDifference()) + "");
        try {
            Log.d("DocumentQuizTSUReq", getParams.toString() + "");
            String resp = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_quiz.php", getParams));
            Log.d("DocumentQuizTSUResp", resp + "");
            Log.d("APISyncCount", String.valueOf(APICount++));
            JSONObject jsonObject = new JSONObject(resp);
            long revision_number_data = jsonObject.getLong("revision_number_data");
            // Local and remote revisions become equal again, marking the attempt as in sync.
            DeviceDocumentQuizAttempt_f.setRevisionNumberDataRemote(revision_number_data);
            DeviceDocumentQuizAttempt_f.setRevisionNumberDataLocal(revision_number_data);
            DeviceDocumentQuizAttempt_f.save();
            Log.d("DocumentAddonTSUO", jsonObject + " ");
        } catch (Exception e) {
            cf.LogOutput("DocumentAddonTSUE", e);
            e.printStackTrace();
        }
    }

    public void UpdateAttemptInDevice(JSONObject RemoteDocumentQuiz,DocumentQuiz DeviceDocumentQuizAttempt_f) {
        try {
            // The server copy is applied only to the row with the same attempt id and user id. Any
            // other row is left untouched.
            if (RemoteDocumentQuiz.getLong("attempt_id") == DeviceDocumentQuizAttempt_f.getAttemptId() && RemoteDocumentQuiz.getLong("user_id") == DeviceDocumentQuizAttempt_f.getUserId()) {
                DeviceDocumentQuizAttempt_f.setJsonData(RemoteDocumentQuiz.getString("json_data"));
                long is_processed = RemoteDocumentQuiz.getLong("is_processed");
                // Only the server value 2 counts as processed here, and only 1 counts as
                // submitted.
                DeviceDocumentQuizAttempt_f.setProcessed(is_processed == 2);
                long is_submitted = RemoteDocumentQuiz.getLong("is_submitted");
                DeviceDocumentQuizAttempt_f.setSubmitted(is_submitted == 1);
                DeviceDocumentQuizAttempt_f.setRevisionNumberDataLocal(RemoteDocumentQuiz.getLong("revision_number_data"));
                DeviceDocumentQuizAttempt_f.setRevisionNumberDataRemote(RemoteDocumentQuiz.getLong("revision_number_data"));
                DeviceDocumentQuizAttempt_f.save();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void UpdateAttempt(final DocumentQuiz DeviceDocumentQuiz) {
        DocumentQuiz DeviceDocumentQuizAttempt_f = getAttemptByLocalId(DeviceDocumentQuiz.getId());

        // Network requests must not run on the UI thread. On the UI thread, the same method is run
        // again on a new thread, where this branch is taken.
        if(!cf.isUIThread()) {
            // attempt_id 0 means the server has not assigned an id yet. A negative id leads to no
            // request.
            if (DeviceDocumentQuizAttempt_f.getAttemptId() == 0) {
                AddAttemptToServer(DeviceDocumentQuizAttempt_f);
            } else if (DeviceDocumentQuizAttempt_f.getAttemptId() > 0) {
                // An existing attempt is sent only when the device revision is ahead of the last
                // server revision.
                if (DeviceDocumentQuizAttempt_f.getRevisionNumberDataLocal() > DeviceDocumentQuizAttempt_f.getRevisionNumberDataRemote()) {
                    UpdateAttemptInServer(DeviceDocumentQuizAttempt_f);
                }
            }
        }else {
            Thread dmu = new Thread(new Runnable() {
                @Override
                public void run() {
                    UpdateAttempt(DeviceDocumentQuizAttempt_f);
                }
            });
            dmu.start();
        }
    }

    public ArrayList<String> CopyUrisFromIntentToTempFolder(Intent intent) {
        //create temp folder of this user
        new File(context.getExternalFilesDir(null).getAbsolutePath().replace("/files", "") + "/" + getUserId() + "/tempfiles").mkdirs();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        ArrayList<String> filePaths = new ArrayList<>();
        ClipData clipData = intent.getClipData();
        // When ClipData is present it is used instead of getData(), since several shared uris come
        // through ClipData.
        if (clipData != null) {
            //several uris shared
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                String fileName = getBaseFileName(CommonFunctions.getFileNameFromUri(context, item.getUri()));
                // The extension comes from the content's MIME type, not from the shared file name.
                String extension = mimeTypeMap.getExtensionFromMimeType(context.getContentResolver().getType(item.getUri()));
                String filePath = context.getExternalFilesDir(null).getAbsolutePath().replace("/files", "") + "/" + getUserId() + "/tempfiles/" + fileName + "." + extension;
                cf.download_stream(filePath, item.getUri());
                filePaths.add(filePath);
            }
        } else {
            //single uri shared
            String fileName = getBaseFileName(CommonFunctions.getFileNameFromUri(context, intent.getData()));
            String extension = mimeTypeMap.getExtensionFromMimeType(context.getContentResolver().getType(intent.getData()));
            String filePath = context.getExternalFilesDir(null).getAbsolutePath().replace("/files", "") + "/" + getUserId() + "/tempfiles/" + fileName + "." + extension;
            cf.download_stream(filePath, intent.getData());
            filePaths.add(filePath);
        }
        return filePaths;
    }

    private static String getBaseFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Only the last path segment is kept, without its extension, which the caller adds again
        // from the MIME type: "a/b/c.pdf" becomes "c". A null name passes through as null.
        String name = new File(fileName).getName();
        return name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name;
    }
}
