package com.calveno.app.function;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import com.calveno.app.R;
import com.calveno.app.qlogin.SplashActivity;

import in.nashapp.apicontroller.PersistentCookieStore;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.HashMap;
import java.util.List;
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
     * files directory named after the user id, with no trailing slash. Callers joining file names
     * must handle both forms.
     */
    public String get_download_path(){

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Preference is assigned in its field initializer, which runs before any method call,
            // so its later declaration does not matter.
            String downloadpath = context.getSharedPreferences(Preference, Context.MODE_PRIVATE)
                    .getString("DOWNLOAD_PATH", Environment.getExternalStorageDirectory().getAbsolutePath());

            return downloadpath + "/Android/data/" + context.getPackageName() + "/" + cf.getFromSharedPreferences("user_id") + "/" ;
        }else{
            return context.getExternalFilesDir(cf.getFromSharedPreferences("user_id")).getAbsolutePath();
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
}
