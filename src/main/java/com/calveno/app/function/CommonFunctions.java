/*
 * Gathers app-wide helpers around one Context: typed settings in a single private
 * SharedPreferences file, HTTP calls through ApiController, file, bitmap and zip handling, AES
 * text and file encryption, dialogs, toasts and intents that open other screens or apps. Instances
 * share state only through that preference file, since each object keeps just its Context and a
 * few constant fields. GetRequest and PostRequest pass the caller's map through addAppParam to
 * attach device and app details, then call ResetLoginCommon to clear the stored login flag when
 * the reply reports a signed-out user. Many helpers catch exceptions and return an empty string,
 * zero, null or a default instead of throwing, so callers have to check those values. Methods that
 * build dialogs or start activities need a Context that can host them, normally an Activity.
 */
package com.calveno.app.function;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.calveno.app.R;
import com.calveno.app.WebActivity;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import in.nashapp.apicontroller.ApiController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

import static android.content.Context.MODE_PRIVATE;
import static android.text.Html.FROM_HTML_MODE_LEGACY;

/**
 * Instances keep no caches; everything they read comes from the Context, the preference file or
 * the arguments, so creating one per call site is cheap and two instances built on the same
 * Context behave the same.
 */
public class CommonFunctions {
    /**
     * Used for preferences, resources, system services, the content resolver and startActivity;
     * the dialog helpers and the startActivity calls, none of which add FLAG_ACTIVITY_NEW_TASK,
     * need this to be an Activity.
     */
    Context context;

    /**
     * Name of the private SharedPreferences file behind every get and set helper here and behind
     * ResetLoginCommon; renaming it makes values saved earlier invisible to this class without
     * deleting them.
     */
    String Preference = "CalvenoGobal";
    Boolean RELEASE=true;

    /**
     * Stores the given Context as is, so passing an Activity ties the helper to that Activity for
     * as long as the instance is referenced.
     */
    public CommonFunctions(Context context){
        this.context = context;
    }

    /**
     * Returns the stored string for name, or an empty string when the key is absent. As with every
     * getter here, a key saved under another type makes SharedPreferences throw ClassCastException
     * instead of returning the default.
     */
    public String getFromSharedPreferences(String name){
        SharedPreferences sharedPref = context.getSharedPreferences(Preference,MODE_PRIVATE);
        String value = sharedPref.getString(name,"");
        return value;
    }

    /**
     * Same lookup with a caller-chosen fallback, which may be null; the fallback comes back only
     * when the key is absent, not when an empty string was stored under it.
     */
    public String getFromSharedPreferences(String name, String default_value){
        SharedPreferences sharedPref = context.getSharedPreferences(Preference,MODE_PRIVATE);
        String value = sharedPref.getString(name,default_value);
        return value;
    }

    /**
     * Writes with commit(), which blocks the calling thread until the file is written; its success
     * flag is discarded, and the new value is visible to the getters once the call returns.
     */
    public void setSharedPreferences(String name, String value){
        SharedPreferences.Editor editor = context.getSharedPreferences(Preference,MODE_PRIVATE).edit();
        editor.putString(name,value);
        editor.commit();
    }

    /**
     * Boolean read with a caller fallback; the login flag cleared by ResetLoginCommon is a key of
     * this type in the same file.
     */
    public boolean getFromSharedPreferencesBoolean(String name,boolean default_value){
        SharedPreferences sharedPref = context.getSharedPreferences(Preference,MODE_PRIVATE);
        boolean value = sharedPref.getBoolean(name,default_value);
        return value;
    }

    /**
     * Synchronous boolean write through commit(), paired with getFromSharedPreferencesBoolean
     * under the same key.
     */
    public void setSharedPreferencesBoolean(String name, boolean value){
        SharedPreferences.Editor editor = context.getSharedPreferences(Preference,MODE_PRIVATE).edit();
        editor.putBoolean(name,value);
        editor.commit();
    }

    /**
     * Int read with a caller fallback; a key written through setSharedPreferencesLong under the
     * same name makes this throw ClassCastException.
     */
    public int getFromSharedPreferencesInt(String name, int default_value){
        SharedPreferences sharedPref = context.getSharedPreferences(Preference,MODE_PRIVATE);
        int value = sharedPref.getInt(name,default_value);
        return value;
    }

    /**
     * Synchronous int write through commit(); read it back only with getFromSharedPreferencesInt.
     */
    public void setSharedPreferencesInt(String name, int value){
        SharedPreferences.Editor editor = context.getSharedPreferences(Preference,MODE_PRIVATE).edit();
        editor.putInt(name,value);
        editor.commit();
    }

    /**
     * The primitive long from SharedPreferences is autoboxed, so the returned Long is never null
     * even though its type allows it.
     */
    public Long getFromSharedPreferencesLong(String name, long default_value){
        SharedPreferences sharedPref = context.getSharedPreferences(Preference,MODE_PRIVATE);
        Long value = sharedPref.getLong(name,default_value);
        return value;
    }

    /**
     * Synchronous long write through commit(), the counterpart of getFromSharedPreferencesLong.
     */
    public void setSharedPreferencesLong(String name, long value){
        SharedPreferences.Editor editor = context.getSharedPreferences(Preference,MODE_PRIVATE).edit();
        editor.putLong(name,value);
        editor.commit();
    }

    public void clear_memory(){
    }

    /**
     * Adds device and app fields to the caller's map and returns that same map, so any keys the
     * caller already set with these names are overwritten. The device id is
     * Settings.Secure.ANDROID_ID; manufacturer, model and OS release come from Build, and platform
     * and device_os are fixed labels.
     */
    public HashMap<String, String> addAppParam(HashMap<String, String> param){
        param.put("platform","App");
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        param.put("device_id",android_id);
        param.put("device_manufacturer",android.os.Build.MANUFACTURER);
        param.put("device_model",android.os.Build.MODEL);
        param.put("device_os","Android");
        param.put("device_os_version", android.os.Build.VERSION.RELEASE);

        // Looks up this app's own package; if that fails, version name and number fall back to
        // 1.0.0 and 1 so the request still carries both keys.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            param.put("device_app_version", pInfo.versionName);
            param.put("device_app_version_number", String.valueOf(pInfo.versionCode));
        }
        catch (Exception e){
            param.put("device_app_version", "1.0.0");
            param.put("device_app_version_number", String.valueOf(1));
        }

        return param;
    }

    /**
     * GET with cookie handling turned off; see the three-argument form for the full flow.
     */
    public String GetRequest(String target_url,HashMap<String, String> param){
        return GetRequest(target_url,param,false);
    }

    /**
     * Runs a GET through a fresh ApiController after adding the app fields. A failing request
     * yields an empty reply, and the outer catch also turns failures in addAppParam or the
     * controller constructor, such as a null param map, into an empty string.
     */
    public String GetRequest(String target_url,HashMap<String, String> param,boolean cookie){
        try {
            ApiController request = new ApiController(context);
            // addAppParam changes the caller's map in place, so a map reused for a second request
            // already holds the device fields.
            param = this.addAppParam(param);
            String ser_resp="";
            try {
                ser_resp = request.GetRequest(target_url, param,cookie);
            }catch (Exception ex){
                ser_resp = "";
            }

            // A reply containing the text User not Signed in clears the stored login flag, yet the
            // reply is still returned unchanged so the caller can show or parse the server
            // message.
            if (ser_resp.contains("User not Signed in")) {
                ResetLoginCommon();
            }
            return ser_resp;
        }catch (Exception e){
            return "";
        }
    }

    /**
     * POST with cookie handling turned off; see the three-argument form.
     */
    public String PostRequest(String target_url,HashMap<String, String> param){
        return PostRequest(target_url,param,false);
    }

    /**
     * Same flow as GetRequest but with POST. There is no outer catch here, so an exception from
     * addAppParam or the ApiController constructor, for example a null param map, reaches the
     * caller; failures of the request itself still become an empty string.
     */
    public String PostRequest(String target_url,HashMap<String, String> param,boolean cookie){
        ApiController request = new ApiController(context);
        param = this.addAppParam(param);
        String ser_resp="";
        try {
            ser_resp = request.PostRequest(target_url, param,cookie);
        }catch (Exception ex){
            ser_resp = "";
        }

        if (ser_resp.contains("User not Signed in")) {
            ResetLoginCommon();
        }

        return ser_resp;
    }

    /**
     * Only spaces are percent-encoded, each to %20; other characters pass through unchanged, so
     * files/my doc.pdf becomes files/my%20doc.pdf. The returned string is whatever
     * ApiController.DownloadFile reports for the saved file at dest_path.
     */
    public String DownloadFile(String url_download,String dest_path){
        url_download = url_download.replaceAll(" ","%20");
        ApiController controller = new ApiController(context);
        return controller.DownloadFile(url_download,dest_path);
    }

    /**
     * Applies the same space encoding as DownloadFile and hands the URL and destination to
     * ApiController.DownloadFile.
     */
    public String DownloadFileNotify(String url_download,String dest_path,String title,int id){
        url_download = url_download.replaceAll(" ","%20");
        ApiController controller = new ApiController(context);
        return controller.DownloadFile(url_download,dest_path);
    }

    /**
     * Encodes spaces in the URL, attaches the app fields to the form data and lets ApiController
     * post them and save the response body at path; cookie is passed through as in the request
     * methods.
     */
    public String PostDownload(String target_url,String path,HashMap<String, String> param,boolean cookie){
        target_url = target_url.replaceAll(" ","%20");
        ApiController request = new ApiController(context);
        param = this.addAppParam(param);
        return request.PostDownload(target_url,path,param,cookie);
    }

    /**
     * Copies every cookie of a java.net CookieManager into the process-wide WebView CookieManager,
     * so pages opened in a WebView send the same session. Each cookie is set under its domain as
     * name=value; path=...; Max-Age=..., e.g. sid=abc with path / and max age 3600 becomes
     * sid=abc; path=/; Max-Age=3600. The returned object is that same singleton.
     */
    public CookieManager ConvertCookieManager(java.net.CookieManager msCookieManager){

        CookieManager cookieManager = CookieManager.getInstance();

        for (HttpCookie cookies: msCookieManager.getCookieStore().getCookies()) {
            CookieManager.getInstance().setCookie(cookies.getDomain(), cookies.getName() + "=" + cookies.getValue()+ "; path=" + cookies.getPath()+ "; Max-Age=" + cookies.getMaxAge());
        }

        return cookieManager;

    }

    /**
     * Debug dump of every cookie in the store, one log line per attribute; number is placed in
     * every tag so dumps from different call sites can be told apart in logcat.
     */
    public void LogCookies(java.net.CookieManager msCookieManager,int number){

        Collection<HttpCookie> cookies = msCookieManager.getCookieStore().getCookies();

        Log.d("COOKIE "+number+":","");

        for (HttpCookie cookieobj: cookies) {

            Log.d("COOKIE "+number+": Domain: ",""+cookieobj.getDomain());

            Log.d("COOKIE "+number+": max age: ",""+cookieobj.getMaxAge());
            Log.d("COOKIE "+number+": name: ",""+cookieobj.getName());
            Log.d("COOKIE "+number+": server path: ",""+cookieobj.getPath());

            Log.d("COOKIE "+number+": is secure: ",""+cookieobj.getSecure());
            Log.d("COOKIE "+number+": value: ",""+cookieobj.getValue());
            Log.d("COOKIE "+number+": version: ",""+cookieobj.getVersion());

        }

    }

    /**
     * True on the main thread. A thread without a Looper gets null from myLooper, which never
     * equals the main looper, so it reports false.
     */
    public boolean isUIThread(){
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public boolean is_image(String path){
        String ext = get_file_ext(path);

        if(ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") ||
                ext.equalsIgnoreCase("tiff") || ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("gif")
                || ext.equalsIgnoreCase("tif")){
            return true;
        }
        return false;
    }

    /**
     * Same extension test as is_image against a fixed list of video extensions; a name without a
     * dot gets dir from get_file_ext and so fails.
     */
    public boolean is_video(String path){
        String ext = get_file_ext(path);

        if(ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("mov") || ext.equalsIgnoreCase("mkv")
                || ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("mpeg") || ext.equalsIgnoreCase("webm")
                || ext.equalsIgnoreCase("wmv") || ext.equalsIgnoreCase("3gp") || ext.equalsIgnoreCase("flv") || ext.equalsIgnoreCase("vob")
                || ext.equalsIgnoreCase("ogv") || ext.equalsIgnoreCase("rm") || ext.equalsIgnoreCase("rmvb")
                || ext.equalsIgnoreCase("asf") || ext.equalsIgnoreCase("m4v") || ext.equalsIgnoreCase("3g2")
                || ext.equalsIgnoreCase("m2v") || ext.equalsIgnoreCase("mpg")){
            return true;
        }
        return false;
    }

    public boolean is_weblink(String path){
        String ext = get_file_ext(path);

        if(ext.equalsIgnoreCase("http") || ext.equalsIgnoreCase("https")){
            return true;
        }

        return false;
    }

    /**
     * Same extension test against a fixed list of audio extensions; like the other checks it is
     * case-insensitive and ignores web URLs.
     */
    public boolean is_audio(String path){
        String ext = get_file_ext(path);

        if(ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("wav") || ext.equalsIgnoreCase("m4a")
                || ext.equalsIgnoreCase("aac") || ext.equalsIgnoreCase("wma") || ext.equalsIgnoreCase("oga")
                || ext.equalsIgnoreCase("flac") || ext.equalsIgnoreCase("aiff") || ext.equalsIgnoreCase("mp2") || ext.equalsIgnoreCase("ra")){
            return true;
        }
        return false;
    }

    public boolean is_youtube_video(String url){
        String ext = get_file_ext(url);

        if((ext.equalsIgnoreCase("http") || ext.equalsIgnoreCase("https")) && (url.contains("youtube.com") || url.contains("youtu.be"))){
            if(!url.contains("list=")){
                return true;
            }
        }

        return false;
    }

    /**
     * True for http or https links whose text contains wikipedia.org/wiki/; the match is a plain
     * substring test anywhere in the URL, not a check of the host.
     */
    public boolean is_wikipedia(String url){
        String ext = get_file_ext(url);

        if((ext.equalsIgnoreCase("http") || ext.equalsIgnoreCase("https")) && (url.contains("wikipedia.org/wiki/"))){
            return true;
        }

        return false;
    }

    public String getYoutubeID(String youtubeUrl)
    {
            String video_id = "";
            try {
                if (youtubeUrl.contains("https://youtu.be") ||  youtubeUrl.contains("http://youtu.be") || youtubeUrl.contains("youtube.com/embed/")) {
                    String expr = "/";
                    int ridx = 0;

                    ridx = youtubeUrl.lastIndexOf(expr);

                    video_id = youtubeUrl.substring(ridx + 1);
                }
                else if (youtubeUrl.contains("youtube.com")) {

                    // splitGetRequestParamFromURL returns values as they appear in the URL,
                    // without decoding.
                    HashMap<String, String> param = splitGetRequestParamFromURL(youtubeUrl);

                    if(param.get("v")!=null){
                        video_id = param.get("v");
                    }else{
                        video_id = "";
                    }
                }
            }catch (Exception ex){
                video_id = "";
            }
            return video_id;
    }

    public String get_file_ext(String path){
        if (path != null) {
            String torrentFileName = "";
            if (path.contains("/")) {
                torrentFileName = path.substring(path.lastIndexOf("/") + 1);
            }
            else {
                torrentFileName = path;
            }
            String ext = "";
            // Only the final segment is inspected, so a dot in a parent folder, as in
            // /my.dir/file, still yields dir.
            if (torrentFileName.contains(".")) {
                ext = torrentFileName.substring(torrentFileName.lastIndexOf(".") + 1);
                ext = ext.toLowerCase();
            }
            else {
                ext = "dir";
            }

            if(path.startsWith("http://") || path.startsWith("https://")){
               return "http";
            }

            return ext;
        }else{
            return "";
        }
    }

    /**
     * Width in pixels of the default display as reported by Display.getSize, which can be smaller
     * than the physical panel when system bars take space.
     */
    public int get_screen_width(){
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        return width;
    }

    /**
     * Height counterpart of get_screen_width, read from the same Display.getSize call.
     */
    public int get_screen_height(){
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        return height;
    }

    /**
     * percentage is a fraction, not a percent: 0.5 gives half the width. The product is truncated,
     * so 1080 * 0.33 = 356.4 gives 356.
     */
    public int get_screen_width_pecentage_size(float percentage){
        int width = this.get_screen_width();
        return (int)(width * percentage);
    }

    /**
     * Height counterpart with the same fraction rule and truncation: 1920 * 0.25 gives 480.
     */
    public int get_screen_height_pecentage_size(float percentage){
        int height = this.get_screen_height();
        return (int)(height * percentage);
    }

    /**
     * Physical width in inches from the system display metrics, pixel width divided by horizontal
     * dpi in floating point; 1080 px at 420 dpi is about 2.57 in.
     */
    public double get_screen_width_inch(){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels/metrics.xdpi;
    }

    /**
     * Picks a column count from that width: below 2 in gives 2, below 3 gives 3, below 6 gives 4,
     * below 9 gives 5, anything wider 6. The 2.57 in example above gives 3.
     */
    public int get_grid_numbers(){
        double width = get_screen_width_inch();

        if(width<2){
            return 2;
        }else if(width<3){
            return 3;
        }else if(width<6){
            return 4;
        }else if(width<9){
            return 5;
        }else{
            return 6;
        }
    }

    // Alternative Dialog
    public void alertDialog(String title, String message){
        // The custom title and message TextViews replace the builder's default ones, so both take
        // the primary text colour from resources. The padding values are raw pixels, while
        // setTextSize(18) is in sp.
        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.FloatingDialog).create();
        TextView titleTextView = new TextView(context);

        titleTextView.setPadding(30, 30, 0, 0);
        titleTextView.setTextSize(18);
        titleTextView.setTextColor(ContextCompat.getColor(context,R.color.myTextPrimaryColor));
        titleTextView.setText(title);

        alertDialog.setCustomTitle(titleTextView);

        TextView textView = new TextView(context);
        textView.setTextColor(ContextCompat.getColor(context,R.color.myTextPrimaryColor));
        textView.setPadding(30, 30, 30, 30);
        // The message goes through setHTML, so tags such as <b> and <a href> are rendered;
        // LinkMovementMethod is what makes those links respond to taps.
        textView.setText(setHTML(message));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setClickable(true);
        alertDialog.setView(textView);

        // OK only dismisses; the caller gets no callback when the dialog closes.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        try {
        alertDialog.show();
        } catch (Exception e) {
            // WindowManager$BadTokenException will be caught and the app would not display
            // the 'Force Close' message
        }

    }

    /**
     * Toast duration follows message length: under 100 characters is short, otherwise long. pos 1
     * places it at the top with a 120 dp offset, pos 3 at the bottom with a 200 dp offset, and
     * every other value centres it.
     */
    public void showMessage(String text,int pos){
        Toast toast;
        if(text.length()<100) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        }
        else {
            toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        }

        if(pos==1){
            toast.setGravity(Gravity.TOP, 0, ConvertIntoPixel(120));
        }else if(pos==3){
            toast.setGravity(Gravity.BOTTOM, 0, ConvertIntoPixel(200));
        }else{
            toast.setGravity(Gravity.CENTER, 0, 0);
        }

        toast.show();
    }

    /**
     * Form-encodes value as UTF-8, so spaces become + and reserved characters are percent-escaped:
     * a b&c becomes a+b%26c. If the charset lookup fails, the trace is printed and the input comes
     * back unchanged.
     */
    public String urlEncode(String value){
        try {
            value = URLEncoder.encode(value,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Writes a JPEG at path whose longer side is max_height, keeping the aspect ratio. When
     * file_path is given, its EXIF orientation is read so the saved image is turned upright; a
     * null file_path skips the rotation step entirely.
     */
    public void saveScaledBitmap(Bitmap mybitmap,int max_height,String path,String file_path) {
        Bitmap bitmap = null;

        Matrix matrix = new Matrix();
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;

        if(file_path!=null) {
            try {
                // A missing tag defaults to ORIENTATION_NORMAL, which exifToDegrees turns into 0;
                // an unreadable file throws and leaves orientation at its undefined starting
                // value.
                orientation = new ExifInterface(file_path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // From here orientation holds degrees, not an EXIF code. Zero degrees equals the
                // value of ORIENTATION_UNDEFINED, so an upright photo and a failed read both take
                // the plain scaling path below.
                orientation = exifToDegrees(orientation);

                if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                    matrix.preRotate(orientation);
                }
            } catch (Exception e) {
            }
        }

        // A supplied bitmap wins over file_path even when both are given; file_path then serves
        // only as the EXIF source. Otherwise the file is decoded as ARGB_8888.
        if(mybitmap!=null){
            bitmap = mybitmap;
        }else {
            bitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(file_path, options);
        }

        // aspect is height over width. Landscape 4000x3000 with max_height 1000: aspect 0.75, so
        // width stays 1000 and height becomes 750. Portrait 3000x4000: aspect 1.333, height stays
        // 1000 and width becomes 750. A square source gives 1000x1000.
        float aspect = (float) bitmap.getHeight() / (float) bitmap.getWidth();
        int new_height = max_height;
        int new_width = max_height;

        if (aspect > 1) {
            new_width = (int) ((float) max_height / aspect);
        } else {
            new_height = (int) ((float) max_height * aspect);
        }

        // Rotation uses the size computed for the unrotated frame, so a 90 or 270 degree turn
        // swaps the dimensions in the saved file; a 750x1000 frame turned 90 degrees is stored as
        // 1000x750.
        if(orientation != ExifInterface.ORIENTATION_UNDEFINED) {
            // Scale first, then rotate the whole scaled image
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,new_width,new_height,true);
            saveBitmap(Bitmap.createBitmap(scaled, 0, 0, new_width, new_height, matrix, true),path);
        }else{
            saveBitmap(Bitmap.createScaledBitmap(bitmap,new_width,new_height,true),path);
        }
    }

    /**
     * Maps the three rotation tags to clockwise degrees for Matrix.preRotate; normal, flipped and
     * transposed tags all give 0, so mirroring is not applied.
     */
    private static int exifToDegrees(int exifOrientation) {

        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }

        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }

        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }

        return 0;
    }

    /**
     * Compresses to JPEG at quality 30 of 100, whatever the extension of path, replacing any
     * existing file; transparent pixels lose their alpha. Failures such as a missing folder are
     * only logged, so the caller cannot tell whether the file was written.
     */
    public void saveBitmap(Bitmap bitmap,String path) {
        OutputStream fOutimg = null;

        try {
            Log.d("SaveBitmap",path+"\t"+bitmap.getWidth()+"\t"+bitmap.getHeight());
            fOutimg = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fOutimg);
            fOutimg.flush();
            fOutimg.close();

        } catch (Exception e) {
            Log.e("Could not save", e.toString());
        }
    }

    /**
     * Centre-crops to a square whose side is the shorter dimension. For 1920x1080 the x offset is
     * 960 - 540 = 420, giving a 1080x1080 square starting at column 420; a portrait image is cut
     * vertically the same way.
     */
    public Bitmap CropBitmap(Bitmap bitmap){ // Square cropping
        if(bitmap.getWidth()>=bitmap.getHeight()){
            bitmap = Bitmap.createBitmap(bitmap,bitmap.getWidth()/2 - bitmap.getHeight()/2,0,bitmap.getHeight(),bitmap.getHeight());
        }else{
            bitmap = Bitmap.createBitmap(bitmap,0,bitmap.getHeight()/2 - bitmap.getWidth()/2,bitmap.getWidth(),bitmap.getWidth());
        }
        return bitmap;
    }

    /**
     * Converts dp to pixels with the context's display density and rounds to the nearest pixel; at
     * density 2.625, 120 dp becomes 315 px.
     */
    public int ConvertIntoPixel(int dp){
        Resources r = context.getResources();
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
        return px;
    }

    /**
     * Byte copy in 512 KB chunks; dst is created or overwritten. The nested finally blocks close
     * the output before the input and close whichever stream was opened even when the copy throws.
     * Failures are printed and swallowed, so a partial dst may remain.
     */
    public void copy(File src, File dst) {
        try{
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024*512];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Copies the content behind uri, such as a document picked in another app, into a local file
     * at path in 200 KB chunks. On any failure both streams are closed quietly and the partly
     * written file at path is deleted.
     */
    public void download_stream(String path,Uri uri){

        InputStream content_is = null;
        FileOutputStream fos = null;
        try {
            content_is = context.getContentResolver().openInputStream(uri);
            fos = new FileOutputStream(path);
            byte[] myBuffer = new byte[204800];
            int count = -1;
            while ((count = content_is.read(myBuffer)) > 0) {
                fos.write(myBuffer, 0, count);
            }
            fos.close();
            content_is.close();
        } catch (Exception exception2) {
            if (content_is != null) {
                try {
                    content_is.close();
                } catch (Exception exception3) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception exception4) {
                }
            }

            if (path != null) {
                File mfile = new File(path);
                mfile.delete();
            }
        }
    }

    public String getFileName(Uri uri) {
        String result = "unreadable";

        String scheme = uri.getScheme();

        try {
        // A null scheme throws here and lands in the catch, returning unreadable without reaching
        // the fallback.
        if (scheme.equals("file")) {
            List<String> paths = uri.getPathSegments();
            if (paths.size() > 0) {
                result = paths.get(paths.size() - 1);
            }else{
                result = "unreadable";
            }
        } else if(scheme.equals("content")) {
            // A null cursor or an empty result makes the calls below throw; the outer catch then
            // returns unreadable and the fallback is skipped.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex>=0) {
                    result = cursor.getString(nameIndex);
                }else{
                    result = "unreadable";
                }
            } finally {
                cursor.close();
            }
        }

        if(result.equals("unreadable") && uri.toString().contains("/") && uri.toString().contains(".")){
            result = uri.toString().substring(uri.toString().lastIndexOf("/") + 1);
        }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Turns a path or file name into a readable title: folder part and last extension dropped,
     * every non-word character and underscore replaced by a space, runs of spaces collapsed.
     * /x/My_File-v2.pdf gives My File v2; null gives an empty string.
     */
    public String getFileTitle(String title){
        if (title != null) {
            if (title.contains("/")) {
                title = title.substring(title.lastIndexOf("/") + 1);
            }

            if (title.contains(".")) {
                title = title.substring(0, title.lastIndexOf("."));
            }

            // \W alone would keep underscores, since they count as word characters, hence the
            // explicit _ in the class.
            title = title.replaceAll("[\\W_]", " ");
            title = title.replaceAll(" +", " ");
            return title;
        }else{
            return "";
        }
    }

    /**
     * Text after the last dot of the whole string, so a.tar.gz gives gz and a name without a dot
     * gives an empty string. Unlike get_file_ext it keeps the case and ignores slashes, so
     * /my.dir/file gives dir/file; a null title is caught and gives an empty string.
     */
    public String getFileExt(String title){
        try {
            int occurence = 0;

            if ((occurence = title.lastIndexOf(".")) == -1) {
                title = "";
            } else {
                title = title.substring(occurence + 1);
            }
            return title;
        }catch (Exception exception1){
        }
        return "";
    }

    /**
     * Decodes percent escapes first so an encoded name still yields its extension, then asks the
     * platform MimeTypeMap; the result is null when the extension has no known type.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.decode(url));
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss as Asia/Kolkata local time, so the same text maps to the same
     * instant whatever the device's own zone, and returns epoch milliseconds. The parser is
     * lenient, so a month of 13 rolls into the next year; unparsable or null input returns 0.
     */
    public long DateStringToMillis(String date_time){
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            Date date = df.parse(date_time);
            // The Calendar round trip yields the same value as date.getTime().
            Calendar mCal = Calendar.getInstance();
            mCal.setTime(date);
            long timeInMilliseconds = mCal.getTimeInMillis();
            return timeInMilliseconds;
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * Describes how long ago time_stamp, in epoch milliseconds, was. Thresholds in seconds: under
     * 300 a few moments ago, under 3600 minutes, under 86400 hours, under 604800 days, under
     * 2419200 (four weeks) weeks, then months. 7200 s ago gives 2 hours ago; a future timestamp
     * gives a negative gap and so a few moments ago.
     */
    public String getTimeAgo(long time_stamp){
        long currentTime = System.currentTimeMillis();
        long seconds = 0;

        seconds = (int) ((currentTime - time_stamp) / 1000); // diff in seconds

        if(seconds < (5*60)){// within last 5 minute
            return (new String("a few moments ago"));
        }else if(seconds < (60*60)){ // within last 60 min
            return (new String((seconds/60)+" min ago"));
        }else if(seconds < (24*60*60)){ // within last 24 hour
            return (new String((seconds/(60*60)) +" hours ago"));
        }else if(seconds < (7*24*60*60)){ // within last week
            return (new String((seconds/(24*60*60)) +" days ago"));
        }else if(seconds < (4*7*24*60*60)) { // within last month
            return (new String((seconds / (7 * 24 * 60 * 60)) + " weeks ago"));
        }else{
            // 2629800 s is an average month: 365.25 days of 86400 s, split in twelve. A 40-day gap
            // of 3456000 s gives 1 months ago; integer division truncates in every unit.
            return (new String((seconds/2629800L)+" months ago"));
        }

    }

    /**
     * Maps an exact MIME type string to one extension through a chain of case-sensitive equals
     * tests; the first matching line wins, so a type listed more than once, such as
     * application/x-tar, returns its first extension, tar.gz. Parameters are not stripped, so
     * text/html; charset=utf-8 gives unknown, as does any unlisted type; a null argument throws
     * NullPointerException at the first test.
     */
    public String get_extension_from_mimetye(String mimetype){
        if (mimetype.equals("application/applixware")) return "aw";
        else if (mimetype.equals("application/atom+xml")) return "atom";
        else if (mimetype.equals("application/atomcat+xml")) return "atomcat";
        else if (mimetype.equals("application/atomsvc+xml")) return "atomsvc";
        else if (mimetype.equals("application/ccxml+xml,")) return "ccxml";
        else if (mimetype.equals("application/cdmi-capability")) return "cdmia";
        else if (mimetype.equals("application/cdmi-container")) return "cdmic";
        else if (mimetype.equals("application/cdmi-domain")) return "cdmid";
        else if (mimetype.equals("application/cdmi-object")) return "cdmio";
        else if (mimetype.equals("application/cdmi-queue")) return "cdmiq";
        else if (mimetype.equals("application/cu-seeme")) return "cu";
        else if (mimetype.equals("application/davmount+xml")) return "davmount";
        else if (mimetype.equals("application/dssc+der")) return "dssc";
        else if (mimetype.equals("application/dssc+xml")) return "xdssc";
        else if (mimetype.equals("application/ecmascript")) return "es";
        else if (mimetype.equals("application/emma+xml")) return "emma";
        else if (mimetype.equals("application/epub+zip")) return "epub";
        else if (mimetype.equals("application/exi")) return "exi";
        else if (mimetype.equals("application/font-tdpfr")) return "pfr";
        else if (mimetype.equals("application/hyperstudio")) return "stk";
        else if (mimetype.equals("application/ipfix")) return "ipfix";
        else if (mimetype.equals("application/java-archive")) return "jar";
        else if (mimetype.equals("application/javascript")) return "js";
        else if (mimetype.equals("application/java-serialized-object")) return "ser";
        else if (mimetype.equals("application/java-vm")) return "class";
        else if (mimetype.equals("application/json")) return "json";
        else if (mimetype.equals("application/mac-binhex40")) return "hqx";
        else if (mimetype.equals("application/mac-compactpro")) return "cpt";
        else if (mimetype.equals("application/mads+xml")) return "mads";
        else if (mimetype.equals("application/marc")) return "mrc";
        else if (mimetype.equals("application/marcxml+xml")) return "mrcx";
        else if (mimetype.equals("application/mathematica")) return "ma";
        else if (mimetype.equals("application/mathml+xml")) return "mathml";
        else if (mimetype.equals("application/mbox")) return "mbox";
        else if (mimetype.equals("application/mediaservercontrol+xml")) return "mscml";
        else if (mimetype.equals("application/metalink4+xml")) return "meta4";
        else if (mimetype.equals("application/mets+xml")) return "mets";
        else if (mimetype.equals("application/mods+xml")) return "mods";
        else if (mimetype.equals("application/mp21")) return "m21";
        else if (mimetype.equals("application/mp4")) return "mp4";
        else if (mimetype.equals("application/msword")) return "doc";
        else if (mimetype.equals("application/mxf")) return "mxf";
        else if (mimetype.equals("application/octet-stream")) return "bin";
        else if (mimetype.equals("application/octet-stream")) return "bin";
        else if (mimetype.equals("application/oda")) return "oda";
        else if (mimetype.equals("application/oebps-package+xml")) return "opf";
        else if (mimetype.equals("application/ogg")) return "ogx";
        else if (mimetype.equals("application/onenote")) return "onetoc";
        else if (mimetype.equals("application/patch-ops-error+xml")) return "xer";
        else if (mimetype.equals("application/pdf")) return "pdf";
        else if (mimetype.equals("application/pgp-encrypted")) return "pgp";
        else if (mimetype.equals("application/pgp-signature")) return "pgp";
        else if (mimetype.equals("application/pics-rules")) return "prf";
        else if (mimetype.equals("application/pkcs10")) return "p10";
        else if (mimetype.equals("application/pkcs7-mime")) return "p7m";
        else if (mimetype.equals("application/pkcs7-signature")) return "p7s";
        else if (mimetype.equals("application/pkcs8")) return "p8";
        else if (mimetype.equals("application/pkix-attr-cert")) return "ac";
        else if (mimetype.equals("application/pkix-cert")) return "cer";
        else if (mimetype.equals("application/pkixcmp")) return "pki";
        else if (mimetype.equals("application/pkix-crl")) return "crl";
        else if (mimetype.equals("application/pkix-pkipath")) return "pkipath";
        else if (mimetype.equals("application/pls+xml")) return "pls";
        else if (mimetype.equals("application/postscript")) return "ps";
        else if (mimetype.equals("application/postscript")) return "ai";
        else if (mimetype.equals("application/prs.cww")) return "cww";
        else if (mimetype.equals("application/pskc+xml")) return "pskcxml";
        else if (mimetype.equals("application/rdf")) return "rdf";
        else if (mimetype.equals("application/rdf+xml")) return "rdf";
        else if (mimetype.equals("application/reginfo+xml")) return "rif";
        else if (mimetype.equals("application/relax-ng-compact-syntax")) return "rnc";
        else if (mimetype.equals("application/resource-lists+xml")) return "rl";
        else if (mimetype.equals("application/resource-lists-diff+xml")) return "rld";
        else if (mimetype.equals("application/rls-services+xml")) return "rs";
        else if (mimetype.equals("application/rsd+xml")) return "rsd";
        else if (mimetype.equals("application/rss+xml")) return "rss";
        else if (mimetype.equals("application/rtf")) return "rtf";
        else if (mimetype.equals("application/sbml+xml")) return "sbml";
        else if (mimetype.equals("application/scvp-cv-request")) return "scq";
        else if (mimetype.equals("application/scvp-cv-response")) return "scs";
        else if (mimetype.equals("application/scvp-vp-request")) return "spq";
        else if (mimetype.equals("application/scvp-vp-response")) return "spp";
        else if (mimetype.equals("application/sdp")) return "sdp";
        else if (mimetype.equals("application/set-payment-initiation")) return "setpay";
        else if (mimetype.equals("application/set-registration-initiation")) return "setreg";
        else if (mimetype.equals("application/shf+xml")) return "shf";
        else if (mimetype.equals("application/smil+xml")) return "smi";
        else if (mimetype.equals("application/sparql-query")) return "rq";
        else if (mimetype.equals("application/sparql-results+xml")) return "srx";
        else if (mimetype.equals("application/srgs")) return "gram";
        else if (mimetype.equals("application/srgs+xml")) return "grxml";
        else if (mimetype.equals("application/sru+xml")) return "sru";
        else if (mimetype.equals("application/ssml+xml")) return "ssml";
        else if (mimetype.equals("application/tei+xml")) return "tei";
        else if (mimetype.equals("application/thraud+xml")) return "tfi";
        else if (mimetype.equals("application/timestamped-data")) return "tsd";
        else if (mimetype.equals("application/vnd.3gpp.pic-bw-large")) return "plb";
        else if (mimetype.equals("application/vnd.3gpp.pic-bw-small")) return "psb";
        else if (mimetype.equals("application/vnd.3gpp.pic-bw-var")) return "pvb";
        else if (mimetype.equals("application/vnd.3gpp2.tcap")) return "tcap";
        else if (mimetype.equals("application/vnd.3m.post-it-notes")) return "pwn";
        else if (mimetype.equals("application/vnd.accpac.simply.aso")) return "aso";
        else if (mimetype.equals("application/vnd.accpac.simply.imp")) return "imp";
        else if (mimetype.equals("application/vnd.acucobol")) return "acu";
        else if (mimetype.equals("application/vnd.acucorp")) return "atc";
        else if (mimetype.equals("application/vnd.adobe.air-application-installer-package+zip")) return "air";
        else if (mimetype.equals("application/vnd.adobe.fxp")) return "fxp";
        else if (mimetype.equals("application/vnd.adobe.xdp+xml")) return "xdp";
        else if (mimetype.equals("application/vnd.adobe.xfdf")) return "xfdf";
        else if (mimetype.equals("application/vnd.ahead.space")) return "ahead";
        else if (mimetype.equals("application/vnd.airzip.filesecure.azf")) return "azf";
        else if (mimetype.equals("application/vnd.airzip.filesecure.azs")) return "azs";
        else if (mimetype.equals("application/vnd.amazon.ebook")) return "azw";
        else if (mimetype.equals("application/vnd.americandynamics.acc")) return "acc";
        else if (mimetype.equals("application/vnd.amiga.ami")) return "ami";
        else if (mimetype.equals("application/vnd.android.package-archive")) return "apk";
        else if (mimetype.equals("application/vnd.anser-web-certificate-issue-initiation")) return "cii";
        else if (mimetype.equals("application/vnd.anser-web-funds-transfer-initiation")) return "fti";
        else if (mimetype.equals("application/vnd.antix.game-component")) return "atx";
        else if (mimetype.equals("application/vnd.apple.installer+xml")) return "mpkg";
        else if (mimetype.equals("application/vnd.apple.mpegurl")) return "m3u8";
        else if (mimetype.equals("application/vnd.aristanetworks.swi")) return "swi";
        else if (mimetype.equals("application/vnd.audiograph")) return "aep";
        else if (mimetype.equals("application/vnd.blueice.multipass")) return "mpm";
        else if (mimetype.equals("application/vnd.bmi")) return "bmi";
        else if (mimetype.equals("application/vnd.businessobjects")) return "rep";
        else if (mimetype.equals("application/vnd.chemdraw+xml")) return "cdxml";
        else if (mimetype.equals("application/vnd.chipnuts.karaoke-mmd")) return "mmd";
        else if (mimetype.equals("application/vnd.cinderella")) return "cdy";
        else if (mimetype.equals("application/vnd.claymore")) return "cla";
        else if (mimetype.equals("application/vnd.cloanto.rp9")) return "rp9";
        else if (mimetype.equals("application/vnd.clonk.c4group")) return "c4g";
        else if (mimetype.equals("application/vnd.cluetrust.cartomobile-config")) return "c11amc";
        else if (mimetype.equals("application/vnd.cluetrust.cartomobile-config-pkg")) return "c11amz";
        else if (mimetype.equals("application/vnd.commonspace")) return "csp";
        else if (mimetype.equals("application/vnd.contact.cmsg")) return "cdbcmsg";
        else if (mimetype.equals("application/vnd.cosmocaller")) return "cmc";
        else if (mimetype.equals("application/vnd.crick.clicker")) return "clkx";
        else if (mimetype.equals("application/vnd.crick.clicker.keyboard")) return "clkk";
        else if (mimetype.equals("application/vnd.crick.clicker.palette")) return "clkp";
        else if (mimetype.equals("application/vnd.crick.clicker.template")) return "clkt";
        else if (mimetype.equals("application/vnd.crick.clicker.wordbank")) return "clkw";
        else if (mimetype.equals("application/vnd.criticaltools.wbs+xml")) return "wbs";
        else if (mimetype.equals("application/vnd.ctc-posml")) return "pml";
        else if (mimetype.equals("application/vnd.cups-ppd")) return "ppd";
        else if (mimetype.equals("application/vnd.curl.car")) return "car";
        else if (mimetype.equals("application/vnd.curl.pcurl")) return "pcurl";
        else if (mimetype.equals("application/vnd.data-vision.rdz")) return "rdz";
        else if (mimetype.equals("application/vnd.denovo.fcselayout-link")) return "fe_launch";
        else if (mimetype.equals("application/vnd.dna")) return "dna";
        else if (mimetype.equals("application/vnd.dolby.mlp")) return "mlp";
        else if (mimetype.equals("application/vnd.dpgraph")) return "dpg";
        else if (mimetype.equals("application/vnd.dreamfactory")) return "dfac";
        else if (mimetype.equals("application/vnd.dvb.ait")) return "ait";
        else if (mimetype.equals("application/vnd.dvb.service")) return "svc";
        else if (mimetype.equals("application/vnd.dynageo")) return "geo";
        else if (mimetype.equals("application/vnd.ecowin.chart")) return "mag";
        else if (mimetype.equals("application/vnd.enliven")) return "nml";
        else if (mimetype.equals("application/vnd.epson.esf")) return "esf";
        else if (mimetype.equals("application/vnd.epson.msf")) return "msf";
        else if (mimetype.equals("application/vnd.epson.quickanime")) return "qam";
        else if (mimetype.equals("application/vnd.epson.salt")) return "slt";
        else if (mimetype.equals("application/vnd.epson.ssf")) return "ssf";
        else if (mimetype.equals("application/vnd.eszigno3+xml")) return "es3";
        else if (mimetype.equals("application/vnd.ezpix-album")) return "ez2";
        else if (mimetype.equals("application/vnd.ezpix-package")) return "ez3";
        else if (mimetype.equals("application/vnd.fdf")) return "fdf";
        else if (mimetype.equals("application/vnd.fdsn.seed")) return "seed";
        else if (mimetype.equals("application/vnd.flographit")) return "gph";
        else if (mimetype.equals("application/vnd.fluxtime.clip")) return "ftc";
        else if (mimetype.equals("application/vnd.framemaker")) return "fm";
        else if (mimetype.equals("application/vnd.frogans.fnc")) return "fnc";
        else if (mimetype.equals("application/vnd.frogans.ltf")) return "ltf";
        else if (mimetype.equals("application/vnd.fsc.weblaunch")) return "fsc";
        else if (mimetype.equals("application/vnd.fujitsu.oasys")) return "oas";
        else if (mimetype.equals("application/vnd.fujitsu.oasys2")) return "oa2";
        else if (mimetype.equals("application/vnd.fujitsu.oasys3")) return "oa3";
        else if (mimetype.equals("application/vnd.fujitsu.oasysgp")) return "fg5";
        else if (mimetype.equals("application/vnd.fujitsu.oasysprs")) return "bh2";
        else if (mimetype.equals("application/vnd.fujixerox.ddd")) return "ddd";
        else if (mimetype.equals("application/vnd.fujixerox.docuworks")) return "xdw";
        else if (mimetype.equals("application/vnd.fujixerox.docuworks.binder")) return "xbd";
        else if (mimetype.equals("application/vnd.fuzzysheet")) return "fzs";
        else if (mimetype.equals("application/vnd.genomatix.tuxedo")) return "txd";
        else if (mimetype.equals("application/vnd.geogebra.file")) return "ggb";
        else if (mimetype.equals("application/vnd.geogebra.tool")) return "ggt";
        else if (mimetype.equals("application/vnd.geometry-explorer")) return "gex";
        else if (mimetype.equals("application/vnd.geonext")) return "gxt";
        else if (mimetype.equals("application/vnd.geoplan")) return "g2w";
        else if (mimetype.equals("application/vnd.geospace")) return "g3w";
        else if (mimetype.equals("application/vnd.gmx")) return "gmx";
        else if (mimetype.equals("application/vnd.google-earth.kml+xml")) return "kml";
        else if (mimetype.equals("application/vnd.google-earth.kmz")) return "kmz";
        else if (mimetype.equals("application/vnd.grafeq")) return "gqf";
        else if (mimetype.equals("application/vnd.groove-account")) return "gac";
        else if (mimetype.equals("application/vnd.groove-help")) return "ghf";
        else if (mimetype.equals("application/vnd.groove-identity-message")) return "gim";
        else if (mimetype.equals("application/vnd.groove-injector")) return "grv";
        else if (mimetype.equals("application/vnd.groove-tool-message")) return "gtm";
        else if (mimetype.equals("application/vnd.groove-tool-template")) return "tpl";
        else if (mimetype.equals("application/vnd.groove-vcard")) return "vcg";
        else if (mimetype.equals("application/vnd.hal+xml")) return "hal";
        else if (mimetype.equals("application/vnd.handheld-entertainment+xml")) return "zmm";
        else if (mimetype.equals("application/vnd.hbci")) return "hbci";
        else if (mimetype.equals("application/vnd.hhe.lesson-player")) return "les";
        else if (mimetype.equals("application/vnd.hp-hpgl")) return "hpgl";
        else if (mimetype.equals("application/vnd.hp-hpid")) return "hpid";
        else if (mimetype.equals("application/vnd.hp-hps")) return "hps";
        else if (mimetype.equals("application/vnd.hp-jlyt")) return "jlt";
        else if (mimetype.equals("application/vnd.hp-pcl")) return "pcl";
        else if (mimetype.equals("application/vnd.hp-pclxl")) return "pclxl";
        else if (mimetype.equals("application/vnd.hydrostatix.sof-data")) return "sfd-hdstx";
        else if (mimetype.equals("application/vnd.hzn-3d-crossword")) return "x3d";
        else if (mimetype.equals("application/vnd.ibm.minipay")) return "mpy";
        else if (mimetype.equals("application/vnd.ibm.modcap")) return "afp";
        else if (mimetype.equals("application/vnd.ibm.rights-management")) return "irm";
        else if (mimetype.equals("application/vnd.ibm.secure-container")) return "sc";
        else if (mimetype.equals("application/vnd.iccprofile")) return "icc";
        else if (mimetype.equals("application/vnd.igloader")) return "igl";
        else if (mimetype.equals("application/vnd.immervision-ivp")) return "ivp";
        else if (mimetype.equals("application/vnd.immervision-ivu")) return "ivu";
        else if (mimetype.equals("application/vnd.insors.igm")) return "igm";
        else if (mimetype.equals("application/vnd.intercon.formnet")) return "xpw";
        else if (mimetype.equals("application/vnd.intergeo")) return "i2g";
        else if (mimetype.equals("application/vnd.intu.qbo")) return "qbo";
        else if (mimetype.equals("application/vnd.intu.qfx")) return "qfx";
        else if (mimetype.equals("application/vnd.ipunplugged.rcprofile")) return "rcprofile";
        else if (mimetype.equals("application/vnd.irepository.package+xml")) return "irp";
        else if (mimetype.equals("application/vnd.isac.fcs")) return "fcs";
        else if (mimetype.equals("application/vnd.is-xpr")) return "xpr";
        else if (mimetype.equals("application/vnd.jam")) return "jam";
        else if (mimetype.equals("application/vnd.jcp.javame.midlet-rms")) return "rms";
        else if (mimetype.equals("application/vnd.jisp")) return "jisp";
        else if (mimetype.equals("application/vnd.joost.joda-archive")) return "joda";
        else if (mimetype.equals("application/vnd.kahootz")) return "ktz";
        else if (mimetype.equals("application/vnd.kde.karbon")) return "karbon";
        else if (mimetype.equals("application/vnd.kde.kchart")) return "chrt";
        else if (mimetype.equals("application/vnd.kde.kformula")) return "kfo";
        else if (mimetype.equals("application/vnd.kde.kivio")) return "flw";
        else if (mimetype.equals("application/vnd.kde.kontour")) return "kon";
        else if (mimetype.equals("application/vnd.kde.kpresenter")) return "kpr";
        else if (mimetype.equals("application/vnd.kde.kspread")) return "ksp";
        else if (mimetype.equals("application/vnd.kde.kword")) return "kwd";
        else if (mimetype.equals("application/vnd.kenameaapp")) return "htke";
        else if (mimetype.equals("application/vnd.kidspiration")) return "kia";
        else if (mimetype.equals("application/vnd.kinar")) return "kne";
        else if (mimetype.equals("application/vnd.koan")) return "skp";
        else if (mimetype.equals("application/vnd.kodak-descriptor")) return "sse";
        else if (mimetype.equals("application/vnd.las.las+xml")) return "lasxml";
        else if (mimetype.equals("application/vnd.llamagraphics.life-balance.desktop")) return "lbd";
        else if (mimetype.equals("application/vnd.llamagraphics.life-balance.exchange+xml")) return "lbe";
        else if (mimetype.equals("application/vnd.lotus-1-2-3")) return "123";
        else if (mimetype.equals("application/vnd.lotus-approach")) return "apr";
        else if (mimetype.equals("application/vnd.lotus-freelance")) return "pre";
        else if (mimetype.equals("application/vnd.lotus-notes")) return "nsf";
        else if (mimetype.equals("application/vnd.lotus-organizer")) return "org";
        else if (mimetype.equals("application/vnd.lotus-screencam")) return "scm";
        else if (mimetype.equals("application/vnd.lotus-wordpro")) return "lwp";
        else if (mimetype.equals("application/vnd.macports.portpkg")) return "portpkg";
        else if (mimetype.equals("application/vnd.mcd")) return "mcd";
        else if (mimetype.equals("application/vnd.medcalcdata")) return "mc1";
        else if (mimetype.equals("application/vnd.mediastation.cdkey")) return "cdkey";
        else if (mimetype.equals("application/vnd.mfer")) return "mwf";
        else if (mimetype.equals("application/vnd.mfmp")) return "mfm";
        else if (mimetype.equals("application/vnd.micrografx.flo")) return "flo";
        else if (mimetype.equals("application/vnd.micrografx.igx")) return "igx";
        else if (mimetype.equals("application/vnd.mif")) return "mif";
        else if (mimetype.equals("application/vnd.mobius.daf")) return "daf";
        else if (mimetype.equals("application/vnd.mobius.dis")) return "dis";
        else if (mimetype.equals("application/vnd.mobius.mbk")) return "mbk";
        else if (mimetype.equals("application/vnd.mobius.mqy")) return "mqy";
        else if (mimetype.equals("application/vnd.mobius.msl")) return "msl";
        else if (mimetype.equals("application/vnd.mobius.plc")) return "plc";
        else if (mimetype.equals("application/vnd.mobius.txf")) return "txf";
        else if (mimetype.equals("application/vnd.mophun.application")) return "mpn";
        else if (mimetype.equals("application/vnd.mophun.certificate")) return "mpc";
        else if (mimetype.equals("application/vnd.mozilla.xul+xml")) return "xul";
        else if (mimetype.equals("application/vnd.ms-artgalry")) return "cil";
        else if (mimetype.equals("application/vnd.ms-cab-compressed")) return "cab";
        else if (mimetype.equals("application/vnd.mseq")) return "mseq";
        else if (mimetype.equals("application/vnd.ms-excel")) return "xls";
        else if (mimetype.equals("application/vnd.ms-excel.addin.macroEnabled.12")) return "xlam";
        else if (mimetype.equals("application/vnd.ms-excel.sheet.binary.macroEnabled.12")) return "xlsb";
        else if (mimetype.equals("application/vnd.ms-excel.sheet.macroenabled.12")) return "xlsm";
        else if (mimetype.equals("application/vnd.ms-excel.template.macroenabled.12")) return "xltm";
        else if (mimetype.equals("application/vnd.ms-fontobject")) return "eot";
        else if (mimetype.equals("application/vnd.ms-htmlhelp")) return "chm";
        else if (mimetype.equals("application/vnd.ms-ims")) return "ims";
        else if (mimetype.equals("application/vnd.ms-lrm")) return "lrm";
        else if (mimetype.equals("application/vnd.ms-officetheme")) return "thmx";
        else if (mimetype.equals("application/vnd.ms-pki.seccat")) return "cat";
        else if (mimetype.equals("application/vnd.ms-pki.stl")) return "stl";
        else if (mimetype.equals("application/vnd.ms-powerpoint")) return "ppt";
        else if (mimetype.equals("application/vnd.ms-powerpoint.addin.macroenabled.12")) return "ppam";
        else if (mimetype.equals("application/vnd.ms-powerpoint.presentation.macroenabled.12")) return "pptm";
        else if (mimetype.equals("application/vnd.ms-powerpoint.slide.macroenabled.12")) return "sldm";
        else if (mimetype.equals("application/vnd.ms-powerpoint.slideshow.macroenabled.12")) return "ppsm";
        else if (mimetype.equals("application/vnd.ms-powerpoint.template.macroenabled.12")) return "potm";
        else if (mimetype.equals("application/vnd.ms-powerpointtd>")) return "ppt";
        else if (mimetype.equals("application/vnd.ms-project")) return "mpp";
        else if (mimetype.equals("application/vnd.ms-word.document.macroenabled.12")) return "docm";
        else if (mimetype.equals("application/vnd.ms-word.template.macroenabled.12")) return "dotm";
        else if (mimetype.equals("application/vnd.ms-works")) return "wps";
        else if (mimetype.equals("application/vnd.ms-wpl")) return "wpl";
        else if (mimetype.equals("application/vnd.ms-xpsdocument")) return "xps";
        else if (mimetype.equals("application/vnd.musician")) return "mus";
        else if (mimetype.equals("application/vnd.muvee.style")) return "msty";
        else if (mimetype.equals("application/vnd.neurolanguage.nlu")) return "nlu";
        else if (mimetype.equals("application/vnd.noblenet-directory")) return "nnd";
        else if (mimetype.equals("application/vnd.noblenet-sealer")) return "nns";
        else if (mimetype.equals("application/vnd.noblenet-web")) return "nnw";
        else if (mimetype.equals("application/vnd.nokia.n-gage.data")) return "ngdat";
        else if (mimetype.equals("application/vnd.nokia.n-gage.symbian.install")) return "n-gage";
        else if (mimetype.equals("application/vnd.nokia.radio-preset")) return "rpst";
        else if (mimetype.equals("application/vnd.nokia.radio-presets")) return "rpss";
        else if (mimetype.equals("application/vnd.novadigm.edm")) return "edm";
        else if (mimetype.equals("application/vnd.novadigm.edx")) return "edx";
        else if (mimetype.equals("application/vnd.novadigm.ext")) return "ext";
        else if (mimetype.equals("application/vnd.oasis.opendocument.chart")) return "odc";
        else if (mimetype.equals("application/vnd.oasis.opendocument.chart-template")) return "otc";
        else if (mimetype.equals("application/vnd.oasis.opendocument.database")) return "odb";
        else if (mimetype.equals("application/vnd.oasis.opendocument.formula")) return "odf";
        else if (mimetype.equals("application/vnd.oasis.opendocument.formula-template")) return "odft";
        else if (mimetype.equals("application/vnd.oasis.opendocument.graphics")) return "odg";
        else if (mimetype.equals("application/vnd.oasis.opendocument.graphics-template")) return "otg";
        else if (mimetype.equals("application/vnd.oasis.opendocument.image")) return "odi";
        else if (mimetype.equals("application/vnd.oasis.opendocument.image-template")) return "oti";
        else if (mimetype.equals("application/vnd.oasis.opendocument.presentation")) return "odp";
        else if (mimetype.equals("application/vnd.oasis.opendocument.presentation-template")) return "otp";
        else if (mimetype.equals("application/vnd.oasis.opendocument.spreadsheet")) return "ods";
        else if (mimetype.equals("application/vnd.oasis.opendocument.spreadsheet-template")) return "ots";
        else if (mimetype.equals("application/vnd.oasis.opendocument.text")) return "odt";
        else if (mimetype.equals("application/vnd.oasis.opendocument.text-master")) return "odm";
        else if (mimetype.equals("application/vnd.oasis.opendocument.text-template")) return "ott";
        else if (mimetype.equals("application/vnd.oasis.opendocument.text-web")) return "oth";
        else if (mimetype.equals("application/vnd.olpc-sugar")) return "xo";
        else if (mimetype.equals("application/vnd.oma.dd2+xml")) return "dd2";
        else if (mimetype.equals("application/vnd.openofficeorg.extension")) return "oxt";
        else if (mimetype.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) return "pptx";
        else if (mimetype.equals("application/vnd.openxmlformats-officedocument.presentationml.slide")) return "sldx";
        else if (mimetype.equals("application/vnd.openxmlformats-officedocument.presentationml.slideshow")) return "ppsx";
        else if (mimetype.equals("application/vnd.openxmlformats-officedocument.presentationml.template")) return "potx";
        else if (mimetype.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) return "xlsx";
        else if (mimetype.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.template")) return "xltx";
        else if (mimetype.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) return "docx";
        else if (mimetype.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.template")) return "dotx";
        else if (mimetype.equals("application/vnd.osgeo.mapguide.package")) return "mgp";
        else if (mimetype.equals("application/vnd.osgi.dp")) return "dp";
        else if (mimetype.equals("application/vnd.palm")) return "pdb";
        else if (mimetype.equals("application/vnd.pawaafile")) return "paw";
        else if (mimetype.equals("application/vnd.pg.format")) return "str";
        else if (mimetype.equals("application/vnd.pg.osasli")) return "ei6";
        else if (mimetype.equals("application/vnd.picsel")) return "efif";
        else if (mimetype.equals("application/vnd.pmi.widget")) return "wg";
        else if (mimetype.equals("application/vnd.pocketlearn")) return "plf";
        else if (mimetype.equals("application/vnd.powerbuilder6")) return "pbd";
        else if (mimetype.equals("application/vnd.previewsystems.box")) return "box";
        else if (mimetype.equals("application/vnd.proteus.magazine")) return "mgz";
        else if (mimetype.equals("application/vnd.publishare-delta-tree")) return "qps";
        else if (mimetype.equals("application/vnd.pvi.ptid1")) return "ptid";
        else if (mimetype.equals("application/vnd.quark.quarkxpress")) return "qxd";
        else if (mimetype.equals("application/vnd.realvnc.bed")) return "bed";
        else if (mimetype.equals("application/vnd.recordare.musicxml")) return "mxl";
        else if (mimetype.equals("application/vnd.recordare.musicxml+xml")) return "musicxml";
        else if (mimetype.equals("application/vnd.rig.cryptonote")) return "cryptonote";
        else if (mimetype.equals("application/vnd.rim.cod")) return "cod";
        else if (mimetype.equals("application/vnd.rn-realmedia")) return "rm";
        else if (mimetype.equals("application/vnd.route66.link66+xml")) return "link66";
        else if (mimetype.equals("application/vnd.sailingtracker.track")) return "st";
        else if (mimetype.equals("application/vnd.seemail")) return "see";
        else if (mimetype.equals("application/vnd.sema")) return "sema";
        else if (mimetype.equals("application/vnd.semd")) return "semd";
        else if (mimetype.equals("application/vnd.semf")) return "semf";
        else if (mimetype.equals("application/vnd.shana.informed.formdata")) return "ifm";
        else if (mimetype.equals("application/vnd.shana.informed.formtemplate")) return "itp";
        else if (mimetype.equals("application/vnd.shana.informed.interchange")) return "iif";
        else if (mimetype.equals("application/vnd.shana.informed.package")) return "ipk";
        else if (mimetype.equals("application/vnd.simtech-mindmapper")) return "twd";
        else if (mimetype.equals("application/vnd.smaf")) return "mmf";
        else if (mimetype.equals("application/vnd.smart.teacher")) return "teacher";
        else if (mimetype.equals("application/vnd.solent.sdkm+xml")) return "sdkm";
        else if (mimetype.equals("application/vnd.spotfire.dxp")) return "dxp";
        else if (mimetype.equals("application/vnd.spotfire.sfs")) return "sfs";
        else if (mimetype.equals("application/vnd.stardivision.calc")) return "sdc";
        else if (mimetype.equals("application/vnd.stardivision.draw")) return "sda";
        else if (mimetype.equals("application/vnd.stardivision.impress")) return "sdd";
        else if (mimetype.equals("application/vnd.stardivision.math")) return "smf";
        else if (mimetype.equals("application/vnd.stardivision.writer")) return "sdw";
        else if (mimetype.equals("application/vnd.stardivision.writer-global")) return "sgl";
        else if (mimetype.equals("application/vnd.stepmania.stepchart")) return "sm";
        else if (mimetype.equals("application/vnd.sun.xml.calc")) return "sxc";
        else if (mimetype.equals("application/vnd.sun.xml.calc.template")) return "stc";
        else if (mimetype.equals("application/vnd.sun.xml.draw")) return "sxd";
        else if (mimetype.equals("application/vnd.sun.xml.draw.template")) return "std";
        else if (mimetype.equals("application/vnd.sun.xml.impress")) return "sxi";
        else if (mimetype.equals("application/vnd.sun.xml.impress.template")) return "sti";
        else if (mimetype.equals("application/vnd.sun.xml.math")) return "sxm";
        else if (mimetype.equals("application/vnd.sun.xml.writer")) return "sxw";
        else if (mimetype.equals("application/vnd.sun.xml.writer.global")) return "sxg";
        else if (mimetype.equals("application/vnd.sun.xml.writer.template")) return "stw";
        else if (mimetype.equals("application/vnd.sus-calendar")) return "sus";
        else if (mimetype.equals("application/vnd.svd")) return "svd";
        else if (mimetype.equals("application/vnd.symbian.install")) return "sis";
        else if (mimetype.equals("application/vnd.syncml.dm+wbxml")) return "bdm";
        else if (mimetype.equals("application/vnd.syncml.dm+xml")) return "xdm";
        else if (mimetype.equals("application/vnd.syncml+xml")) return "xsm";
        else if (mimetype.equals("application/vnd.tao.intent-module-archive")) return "tao";
        else if (mimetype.equals("application/vnd.tmobile-livetv")) return "tmo";
        else if (mimetype.equals("application/vnd.trid.tpt")) return "tpt";
        else if (mimetype.equals("application/vnd.triscape.mxs")) return "mxs";
        else if (mimetype.equals("application/vnd.trueapp")) return "tra";
        else if (mimetype.equals("application/vnd.ufdl")) return "ufd";
        else if (mimetype.equals("application/vnd.uiq.theme")) return "utz";
        else if (mimetype.equals("application/vnd.umajin")) return "umj";
        else if (mimetype.equals("application/vnd.unity")) return "unityweb";
        else if (mimetype.equals("application/vnd.uoml+xml")) return "uoml";
        else if (mimetype.equals("application/vnd.vcx")) return "vcx";
        else if (mimetype.equals("application/vnd.visio")) return "vsd";
        else if (mimetype.equals("application/vnd.visionary")) return "vis";
        else if (mimetype.equals("application/vnd.vsf")) return "vsf";
        else if (mimetype.equals("application/vnd.wap.wbxml")) return "wbxml";
        else if (mimetype.equals("application/vnd.wap.wmlc")) return "wmlc";
        else if (mimetype.equals("application/vnd.wap.wmlscriptc")) return "wmlsc";
        else if (mimetype.equals("application/vnd.webturbo")) return "wtb";
        else if (mimetype.equals("application/vnd.wolfram.player")) return "nbp";
        else if (mimetype.equals("application/vnd.wordperfect")) return "wpd";
        else if (mimetype.equals("application/vnd.wqd")) return "wqd";
        else if (mimetype.equals("application/vnd.wt.stf")) return "stf";
        else if (mimetype.equals("application/vnd.xara")) return "xar";
        else if (mimetype.equals("application/vnd.xfdl")) return "xfdl";
        else if (mimetype.equals("application/vnd.yamaha.hv-dic")) return "hvd";
        else if (mimetype.equals("application/vnd.yamaha.hv-script")) return "hvs";
        else if (mimetype.equals("application/vnd.yamaha.hv-voice")) return "hvp";
        else if (mimetype.equals("application/vnd.yamaha.openscoreformat")) return "osf";
        else if (mimetype.equals("application/vnd.yamaha.openscoreformat.osfpvg+xml")) return "osfpvg";
        else if (mimetype.equals("application/vnd.yamaha.smaf-audio")) return "saf";
        else if (mimetype.equals("application/vnd.yamaha.smaf-phrase")) return "spf";
        else if (mimetype.equals("application/vnd.yellowriver-custom-menu")) return "cmp";
        else if (mimetype.equals("application/vnd.zul")) return "zir";
        else if (mimetype.equals("application/vnd.zzazz.deck+xml")) return "zaz";
        else if (mimetype.equals("application/voicexml+xml")) return "vxml";
        else if (mimetype.equals("application/widget")) return "wgt";
        else if (mimetype.equals("application/winhlp")) return "hlp";
        else if (mimetype.equals("application/wsdl+xml")) return "wsdl";
        else if (mimetype.equals("application/wspolicy+xml")) return "wspolicy";
        else if (mimetype.equals("application/x-7z-compressed")) return "7z";
        else if (mimetype.equals("application/x-abiword")) return "abw";
        else if (mimetype.equals("application/x-ace-compressed")) return "ace";
        else if (mimetype.equals("application/x-authorware-bin")) return "aab";
        else if (mimetype.equals("application/x-authorware-map")) return "aam";
        else if (mimetype.equals("application/x-authorware-seg")) return "aas";
        else if (mimetype.equals("application/x-bcpio")) return "bcpio";
        else if (mimetype.equals("application/x-bittorrent")) return "torrent";
        else if (mimetype.equals("application/x-bzip")) return "bz";
        else if (mimetype.equals("application/x-bzip2")) return "bz2";
        else if (mimetype.equals("application/xcap-diff+xml")) return "xdf";
        else if (mimetype.equals("application/x-cdlink")) return "vcd";
        else if (mimetype.equals("application/x-chat")) return "chat";
        else if (mimetype.equals("application/x-chess-pgn")) return "pgn";
        else if (mimetype.equals("application/x-compressed-zip")) return "zip";
        else if (mimetype.equals("application/x-cpio")) return "cpio";
        else if (mimetype.equals("application/x-csh")) return "csh";
        else if (mimetype.equals("application/x-debian-package")) return "deb";
        else if (mimetype.equals("application/x-director")) return "dir";
        else if (mimetype.equals("application/x-doom")) return "wad";
        else if (mimetype.equals("application/x-dtbncx+xml")) return "ncx";
        else if (mimetype.equals("application/x-dtbook+xml")) return "dtb";
        else if (mimetype.equals("application/x-dtbresource+xml")) return "res";
        else if (mimetype.equals("application/x-dvi")) return "dvi";
        else if (mimetype.equals("application/xenc+xml")) return "xenc";
        else if (mimetype.equals("application/x-font-bdf")) return "bdf";
        else if (mimetype.equals("application/x-font-ghostscript")) return "gsf";
        else if (mimetype.equals("application/x-font-linux-psf")) return "psf";
        else if (mimetype.equals("application/x-font-otf")) return "otf";
        else if (mimetype.equals("application/x-font-pcf")) return "pcf";
        else if (mimetype.equals("application/x-font-snf")) return "snf";
        else if (mimetype.equals("application/x-font-ttf")) return "ttf";
        else if (mimetype.equals("application/x-font-type1")) return "pfa";
        else if (mimetype.equals("application/x-font-woff")) return "woff";
        else if (mimetype.equals("application/x-futuresplash")) return "spl";
        else if (mimetype.equals("application/x-gnumeric")) return "gnumeric";
        else if (mimetype.equals("application/x-gtar")) return "gtar";
        else if (mimetype.equals("application/x-gzip")) return "gz";
        else if (mimetype.equals("application/x-hdf")) return "hdf";
        else if (mimetype.equals("application/xhtml+xml")) return "xhtml";
        else if (mimetype.equals("application/x-java-jnlp-file")) return "jnlp";
        else if (mimetype.equals("application/x-javascript")) return "js";
        else if (mimetype.equals("application/x-latex")) return "latex";
        else if (mimetype.equals("application/xml")) return "xml";
        else if (mimetype.equals("application/xml-dtd")) return "dtd";
        else if (mimetype.equals("application/x-mobipocket-ebook")) return "prc";
        else if (mimetype.equals("application/x-msaccess")) return "mdb";
        else if (mimetype.equals("application/x-ms-application")) return "application";
        else if (mimetype.equals("application/x-msbinder")) return "obd";
        else if (mimetype.equals("application/x-mscardfile")) return "crd";
        else if (mimetype.equals("application/x-msclip")) return "clp";
        else if (mimetype.equals("application/x-msdownload")) return "exe";
        else if (mimetype.equals("application/x-msmediaview")) return "mvb";
        else if (mimetype.equals("application/x-msmetafile")) return "wmf";
        else if (mimetype.equals("application/x-msmoney")) return "mny";
        else if (mimetype.equals("application/x-mspublisher")) return "pub";
        else if (mimetype.equals("application/x-msschedule")) return "scd";
        else if (mimetype.equals("application/x-msterminal")) return "trm";
        else if (mimetype.equals("application/x-ms-wmd")) return "wmd";
        else if (mimetype.equals("application/x-ms-wmz")) return "wmz";
        else if (mimetype.equals("application/x-mswrite")) return "wri";
        else if (mimetype.equals("application/x-ms-xbap")) return "xbap";
        else if (mimetype.equals("application/x-netcdf")) return "nc";
        else if (mimetype.equals("application/xop+xml")) return "xop";
        else if (mimetype.equals("application/x-perl")) return "pl";
        else if (mimetype.equals("application/x-pkcs12")) return "p12";
        else if (mimetype.equals("application/x-pkcs7-certificates")) return "p7b";
        else if (mimetype.equals("application/x-pkcs7-certreqresp")) return "p7r";
        else if (mimetype.equals("application/x-rar-compressed")) return "rar";
        else if (mimetype.equals("application/x-sh")) return "sh";
        else if (mimetype.equals("application/x-shar")) return "shar";
        else if (mimetype.equals("application/x-shockwave-flash")) return "swf";
        else if (mimetype.equals("application/x-silverlight-app")) return "xap";
        else if (mimetype.equals("application/xslt+xml")) return "xslt";
        else if (mimetype.equals("application/xspf+xml")) return "xspf";
        else if (mimetype.equals("application/x-stuffit")) return "sit";
        else if (mimetype.equals("application/x-stuffitx")) return "sitx";
        else if (mimetype.equals("application/x-sv4cpio")) return "sv4cpio";
        else if (mimetype.equals("application/x-sv4crc")) return "sv4crc";
        else if (mimetype.equals("application/x-tar")) return "tar.gz";
        else if (mimetype.equals("application/x-tar")) return "tgz";
        else if (mimetype.equals("application/x-tar")) return "tar";
        else if (mimetype.equals("application/x-tcl")) return "tcl";
        else if (mimetype.equals("application/x-tex")) return "tex";
        else if (mimetype.equals("application/x-texinfo")) return "texinfo";
        else if (mimetype.equals("application/x-tex-tfm")) return "tfm";
        else if (mimetype.equals("application/x-ustar")) return "ustar";
        else if (mimetype.equals("application/xv+xml")) return "mxml";
        else if (mimetype.equals("application/x-wais-source")) return "src";
        else if (mimetype.equals("application/x-x509-ca-cert")) return "der";
        else if (mimetype.equals("application/x-xfig")) return "fig";
        else if (mimetype.equals("application/x-xpinstall")) return "xpi";
        else if (mimetype.equals("application/yang")) return "yang";
        else if (mimetype.equals("application/yin+xml")) return "yin";
        else if (mimetype.equals("application/zip")) return "zip";
        else if (mimetype.equals("audio/adpcm")) return "adp";
        else if (mimetype.equals("audio/basic")) return "au";
        else if (mimetype.equals("audio/midi")) return "mid";
        else if (mimetype.equals("audio/mp4")) return "mp4a";
        else if (mimetype.equals("audio/mpeg")) return "mp3";
        else if (mimetype.equals("audio/mpeg")) return "mpga";
        else if (mimetype.equals("audio/ogg")) return "oga";
        else if (mimetype.equals("audio/vnd.dece.audio")) return "uva";
        else if (mimetype.equals("audio/vnd.digital-winds")) return "eol";
        else if (mimetype.equals("audio/vnd.dra")) return "dra";
        else if (mimetype.equals("audio/vnd.dts")) return "dts";
        else if (mimetype.equals("audio/vnd.dts.hd")) return "dtshd";
        else if (mimetype.equals("audio/vnd.lucent.voice")) return "lvp";
        else if (mimetype.equals("audio/vnd.ms-playready.media.pya")) return "pya";
        else if (mimetype.equals("audio/vnd.nuera.ecelp4800")) return "ecelp4800";
        else if (mimetype.equals("audio/vnd.nuera.ecelp7470")) return "ecelp7470";
        else if (mimetype.equals("audio/vnd.nuera.ecelp9600")) return "ecelp9600";
        else if (mimetype.equals("audio/vnd.rip")) return "rip";
        else if (mimetype.equals("audio/vorbis, application/ogg")) return "ogg";
        else if (mimetype.equals("audio/wav, audio/x-wav")) return "wav";
        else if (mimetype.equals("audio/webm")) return "weba";
        else if (mimetype.equals("audio/x-aac")) return "aac";
        else if (mimetype.equals("audio/x-aiff")) return "aif";
        else if (mimetype.equals("audio/x-midi")) return "midi";
        else if (mimetype.equals("audio/x-mpegurl")) return "m3u";
        else if (mimetype.equals("audio/x-ms-wax")) return "wax";
        else if (mimetype.equals("audio/x-ms-wma")) return "wma";
        else if (mimetype.equals("audio/x-pn-realaudio")) return "ram";
        else if (mimetype.equals("audio/x-pn-realaudio, audio/vnd.rn-realaudio")) return "ra";
        else if (mimetype.equals("audio/x-pn-realaudio, audio/vnd.rn-realaudio")) return "ram";
        else if (mimetype.equals("audio/x-pn-realaudio-plugin")) return "rmp";
        else if (mimetype.equals("audio/x-wav")) return "wav";
        else if (mimetype.equals("chemical/x-cdx")) return "cdx";
        else if (mimetype.equals("chemical/x-cif")) return "cif";
        else if (mimetype.equals("chemical/x-cmdf")) return "cmdf";
        else if (mimetype.equals("chemical/x-cml")) return "cml";
        else if (mimetype.equals("chemical/x-csml")) return "csml";
        else if (mimetype.equals("chemical/x-xyz")) return "xyz";
        else if (mimetype.equals("image/bmp")) return "bmp";
        else if (mimetype.equals("image/cgm")) return "cgm";
        else if (mimetype.equals("image/g3fax")) return "g3";
        else if (mimetype.equals("image/gif")) return "gif";
        else if (mimetype.equals("image/ief")) return "ief";
        else if (mimetype.equals("image/jpeg")) return "jpg";
        else if (mimetype.equals("image/ktx")) return "ktx";
        else if (mimetype.equals("image/png")) return "png";
        else if (mimetype.equals("image/prs.btif")) return "btif";
        else if (mimetype.equals("image/svg+xml")) return "svg";
        else if (mimetype.equals("image/tiff")) return "tiff";
        else if (mimetype.equals("image/vnd.adobe.photoshop")) return "psd";
        else if (mimetype.equals("image/vnd.dece.graphic")) return "uvi";
        else if (mimetype.equals("image/vnd.djvu")) return "djvu";
        else if (mimetype.equals("image/vnd.dvb.subtitle")) return "sub";
        else if (mimetype.equals("image/vnd.dwg")) return "dwg";
        else if (mimetype.equals("image/vnd.dxf")) return "dxf";
        else if (mimetype.equals("image/vnd.fastbidsheet")) return "fbs";
        else if (mimetype.equals("image/vnd.fpx")) return "fpx";
        else if (mimetype.equals("image/vnd.fst")) return "fst";
        else if (mimetype.equals("image/vnd.fujixerox.edmics-mmr")) return "mmr";
        else if (mimetype.equals("image/vnd.fujixerox.edmics-rlc")) return "rlc";
        else if (mimetype.equals("image/vnd.ms-modi")) return "mdi";
        else if (mimetype.equals("image/vnd.net-fpx")) return "npx";
        else if (mimetype.equals("image/vnd.wap.wbmp")) return "wbmp";
        else if (mimetype.equals("image/vnd.xiff")) return "xif";
        else if (mimetype.equals("image/webp")) return "webp";
        else if (mimetype.equals("image/x-cmu-raster")) return "ras";
        else if (mimetype.equals("image/x-cmx")) return "cmx";
        else if (mimetype.equals("image/x-freehand")) return "fh";
        else if (mimetype.equals("image/x-icon")) return "ico";
        else if (mimetype.equals("image/x-pcx")) return "pcx";
        else if (mimetype.equals("image/x-pict")) return "pic";
        else if (mimetype.equals("image/x-portable-anymap")) return "pnm";
        else if (mimetype.equals("image/x-portable-bitmap")) return "pbm";
        else if (mimetype.equals("image/x-portable-graymap")) return "pgm";
        else if (mimetype.equals("image/x-portable-pixmap")) return "ppm";
        else if (mimetype.equals("image/x-rgb")) return "rgb";
        else if (mimetype.equals("image/x-xbitmap")) return "xbm";
        else if (mimetype.equals("image/x-xpixmap")) return "xpm";
        else if (mimetype.equals("image/x-xwindowdump")) return "xwd";
        else if (mimetype.equals("message/rfc822")) return "eml";
        else if (mimetype.equals("model/iges")) return "igs";
        else if (mimetype.equals("model/mesh")) return "msh";
        else if (mimetype.equals("model/vnd.collada+xml")) return "dae";
        else if (mimetype.equals("model/vnd.dwf")) return "dwf";
        else if (mimetype.equals("model/vnd.gdl")) return "gdl";
        else if (mimetype.equals("model/vnd.gtw")) return "gtw";
        else if (mimetype.equals("model/vnd.mts")) return "mts";
        else if (mimetype.equals("model/vnd.vtu")) return "vtu";
        else if (mimetype.equals("model/vrml")) return "wrl";
        else if (mimetype.equals("text/calendar")) return "ics";
        else if (mimetype.equals("text/css")) return "css";
        else if (mimetype.equals("text/csv")) return "csv";
        else if (mimetype.equals("text/html")) return "html";
        else if (mimetype.equals("text/n3")) return "n3";
        else if (mimetype.equals("text/plain")) return "txt";
        else if (mimetype.equals("text/plain-bas")) return "par";
        else if (mimetype.equals("text/prs.lines.tag")) return "dsc";
        else if (mimetype.equals("text/richtext")) return "rtx";
        else if (mimetype.equals("text/sgml")) return "sgml";
        else if (mimetype.equals("text/tab-separated-values")) return "tsv";
        else if (mimetype.equals("text/troff")) return "t";
        else if (mimetype.equals("text/turtle")) return "ttl";
        else if (mimetype.equals("text/uri-list")) return "uri";
        else if (mimetype.equals("text/vnd.curl")) return "curl";
        else if (mimetype.equals("text/vnd.curl.dcurl")) return "dcurl";
        else if (mimetype.equals("text/vnd.curl.mcurl")) return "mcurl";
        else if (mimetype.equals("text/vnd.curl.scurl")) return "scurl";
        else if (mimetype.equals("text/vnd.fly")) return "fly";
        else if (mimetype.equals("text/vnd.fmi.flexstor")) return "flx";
        else if (mimetype.equals("text/vnd.graphviz")) return "gv";
        else if (mimetype.equals("text/vnd.in3d.3dml")) return "3dml";
        else if (mimetype.equals("text/vnd.in3d.spot")) return "spot";
        else if (mimetype.equals("text/vnd.sun.j2me.app-descriptor")) return "jad";
        else if (mimetype.equals("text/vnd.wap.wml")) return "wml";
        else if (mimetype.equals("text/vnd.wap.wmlscript")) return "wmls";
        else if (mimetype.equals("text/x-asm")) return "s";
        else if (mimetype.equals("text/x-c")) return "c";
        else if (mimetype.equals("text/x-fortran")) return "f";
        else if (mimetype.equals("text/x-java-source,java")) return "java";
        else if (mimetype.equals("text/x-pascal")) return "p";
        else if (mimetype.equals("text/x-setext")) return "etx";
        else if (mimetype.equals("text/x-uuencode")) return "uu";
        else if (mimetype.equals("text/x-vcalendar")) return "vcs";
        else if (mimetype.equals("text/x-vcard")) return "vcf";
        else if (mimetype.equals("text/yaml")) return "yaml";
        else if (mimetype.equals("video/3gpp")) return "3gp";
        else if (mimetype.equals("video/3gpp2")) return "3g2";
        else if (mimetype.equals("video/h261")) return "h261";
        else if (mimetype.equals("video/h263")) return "h263";
        else if (mimetype.equals("video/h264")) return "h264";
        else if (mimetype.equals("video/jpeg")) return "jpgv";
        else if (mimetype.equals("video/jpm")) return "jpm";
        else if (mimetype.equals("video/mj2")) return "mj2";
        else if (mimetype.equals("video/mp4")) return "mp4";
        else if (mimetype.equals("video/mpeg")) return "mpeg";
        else if (mimetype.equals("video/msvideo, video/avi, video/x-msvideo")) return "avi";
        else if (mimetype.equals("video/ogg")) return "ogv";
        else if (mimetype.equals("video/quicktime")) return "qt";
        else if (mimetype.equals("video/vnd.dece.hd")) return "uvh";
        else if (mimetype.equals("video/vnd.dece.mobile")) return "uvm";
        else if (mimetype.equals("video/vnd.dece.pd")) return "uvp";
        else if (mimetype.equals("video/vnd.dece.sd")) return "uvs";
        else if (mimetype.equals("video/vnd.dece.video")) return "uvv";
        else if (mimetype.equals("video/vnd.fvt")) return "fvt";
        else if (mimetype.equals("video/vnd.mpegurl")) return "mxu";
        else if (mimetype.equals("video/vnd.ms-playready.media.pyv")) return "pyv";
        else if (mimetype.equals("video/vnd.uvvu.mp4")) return "uvu";
        else if (mimetype.equals("video/vnd.vivo")) return "viv";
        else if (mimetype.equals("video/webm")) return "webm";
        else if (mimetype.equals("video/x-f4v")) return "f4v";
        else if (mimetype.equals("video/x-fli")) return "fli";
        else if (mimetype.equals("video/x-flv")) return "flv";
        else if (mimetype.equals("video/x-m4v")) return "m4v";
        else if (mimetype.equals("video/x-ms-asf")) return "asf";
        else if (mimetype.equals("video/x-msvideo")) return "avi";
        else if (mimetype.equals("video/x-ms-wm")) return "wm";
        else if (mimetype.equals("video/x-ms-wmv")) return "wmv";
        else if (mimetype.equals("video/x-ms-wmx")) return "wmx";
        else if (mimetype.equals("video/x-ms-wvx")) return "wvx";
        else if (mimetype.equals("video/x-sgi-movie")) return "movie";
        else if (mimetype.equals("x-conference/x-cooltalk")) return "ice";
        else return "unknown";
    }

    /**
     * Deletes dir and everything under it depth-first: children go first because File.delete
     * refuses a non-empty directory. A plain file is simply deleted, a missing path does nothing,
     * and failures stay silent since every delete result is ignored.
     */
    public void deleteDir(File dir) {
        if(dir.exists()) {
            File[] files = dir.listFiles();
            if(files != null) {
                for (File tempFile: files) {
                    deleteDir(tempFile);
                }
            }
        }
        dir.delete();
    }

    /**
     * Opens the system share sheet titled Share with a plain-text subject and body; the user picks
     * the target app.
     */
    public void shareText(String subject, String body) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(sharingIntent, "Share"));
    }

    /**
     * True when the active network is connected or still connecting; no active network gives
     * false. This reflects link state only, not whether any server can be reached.
     */
    public boolean is_network_availble(){

        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    /**
     * Sends HEAD requests and follows 301, 302 and 303 replies through their Location header, up
     * to ten hops when started with redirectCount 0. Returns the Content-Type of the first
     * non-redirect reply, which may be null when the server sends none, or unknown on any
     * exception such as a malformed URL. This is blocking network I/O, so it must not run on the
     * main thread.
     */
    public static String getContentType(String url, int redirectCount) {
        String contentType = "unknown";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            // With redirectCount at 10, a further redirect is not followed and that redirect
            // reply's own content type is returned.
            if (isRedirect(conn.getResponseCode()) && redirectCount<10) {
                return getContentType(conn.getHeaderField("Location"),redirectCount+1);
            } else {
                contentType = conn.getContentType();
            }
        } catch (Exception e) {
        }
        return contentType;
    }

    /**
     * Instance variant of getContentType with the same HEAD request and redirect handling, except
     * that failures fall back to text/html and redirects are followed without a hop counter; it is
     * blocking I/O as well.
     */
    public String get_content_type(String url) {
        String contentType = "text/html";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            if (isRedirect(conn.getResponseCode())) {
                return get_content_type(conn.getHeaderField("Location"));
            } else {
                contentType = conn.getContentType();
            }
        } catch (Exception e) {
        }
        return contentType;
    }

    /**
     * Only 301, 302 and 303 count as redirects, so 307 and 308 are treated as final replies; the
     * HTTP_OK comparison is implied by the others.
     */
    protected static boolean isRedirect(int response) {
        return (response != HttpURLConnection.HTTP_OK)
                && (response == HttpURLConnection.HTTP_MOVED_TEMP
                || response == HttpURLConnection.HTTP_MOVED_PERM
                || response == HttpURLConnection.HTTP_SEE_OTHER);
    }

    /**
     * Builds, but does not show, a non-cancellable dialog with a 64 dp hourglass image above a
     * Loading label. Since back cannot close it, the caller must keep the returned Dialog and
     * dismiss it on every path, failures included.
     */
    public Dialog getProgressDialog(){
        Dialog dialog = new Dialog(context, R.style.ActionDialog);
        dialog.setCancelable(false);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        CircleImageView circleImageView = new CircleImageView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ConvertIntoPixel(64),ConvertIntoPixel(64));
        circleImageView.setLayoutParams(layoutParams);
        circleImageView.setImageResource(R.drawable.ic_hourglass);

        TextView text = new TextView(context);
        text.setText("Loading");
        text.setTextColor(getColor(R.color.myTextTitleColor));
        text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        text.setPadding(ConvertIntoPixel(6),ConvertIntoPixel(6),ConvertIntoPixel(6),ConvertIntoPixel(6));

        linearLayout.addView(circleImageView);
        linearLayout.addView(text);

        dialog.setContentView(linearLayout);

        return dialog;
    }

    /**
     * Same contract as getProgressDialog with an animated circular spinner inflated from
     * R.layout.material_progress; that layout's root must be a CircleProgressBar or the cast
     * throws ClassCastException.
     */
    public Dialog getRotatingProgressDialog(){
        Dialog dialog = new Dialog(context, R.style.ActionDialog);

        LayoutInflater li = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        CircleProgressBar spinner = (CircleProgressBar) li.inflate(R.layout.material_progress, null);

        // The spinner cycles through these five accent colours in the order given.
        spinner.setColorSchemeResources(R.color.myAccentColor, R.color.myAccent3Color, R.color.myAccent4Color,
                R.color.myAccent5Color, R.color.myAccent2Color);
        spinner.setCircleBackgroundEnabled(true);
        spinner.setVisibility(View.VISIBLE);

        dialog.setContentView(spinner);

        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Converts each element to text with optString, so numbers and nested values become their
     * string form; a null array gives null and an empty array a zero-length result.
     */
    public static String[] toStringArray(JSONArray jsonArray) {

        if (jsonArray == null)
            return null;

        int length = jsonArray.length();
        String[] strings = new String[length];

        for (int i = 0; i < length; ++i) {
            strings[i] = jsonArray.optString(i);
        }

        return strings;
    }

    /**
     * Null-safe unboxing: null becomes 0, any other value its int.
     */
    public int isNull(Integer integer) {
        return integer == null ? 0 : integer.intValue();
    }

    /**
     * Long overload of the same rule: null becomes 0.
     */
    public long isNull(Long longg) {
        return longg == null ? 0 : longg.longValue();
    }

    /**
     * String overload: null becomes an empty string; any other string is returned as is.
     */
    public String isNull(String stringg) {
        return stringg == null ? "" : stringg;
    }

    /**
     * Opens a store search for id through the market: scheme; if no installed app handles that
     * scheme, ActivityNotFoundException switches to a browser link built from the same id.
     */
    public void SearchPlaystoreLink(String id){
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://"+"search?q=" + id)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/details?id="+ id + "&c=apps")));
        }
    }

    /**
     * Returns true when every permission is already granted, and always below Android 6.0 where
     * permissions are granted at install. Otherwise it requests the whole array and returns false;
     * the outcome arrives later in the activity's onRequestPermissionsResult with request code 1.
     */
    public boolean getPermission(Activity activity, String[] permissions) {
        boolean status = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  {
            return status;
        } else {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity,permission) != PackageManager.PERMISSION_GRANTED) {
                    status = false;
                    // break stops the loop after the first missing permission, so one call fires
                    // at most one request even when several are missing.
                    ActivityCompat.requestPermissions(activity, permissions, 1);
                    break;
                }
            }
            return status;
        }
    }

    /**
     * Opens WebActivity with the extras url, title and share_enabled; data is sent as the url
     * extra, so how it is loaded is decided by WebActivity.
     */
    public void WebViewActivity(String title, String data, boolean share_enabled){
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("url",data);
            intent.putExtra("title",title);
            intent.putExtra("share_enabled",share_enabled);
            context.startActivity(intent);
    }

    /**
     * Same screen with sharing turned off.
     */
    public void WebViewActivity(String title, String data){
        WebViewActivity(title,data,false);
    }

    /**
     * Opens WebActivity with url and title plus local_document_id and local_document_file_id as
     * long extras; share_enabled is not set.
     */
    public void DocumentWebViewActivity(String title, String link,long doc_id,long doc_file_id){
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("url",link);
            intent.putExtra("title",title);
            intent.putExtra("local_document_id",doc_id);
            intent.putExtra("local_document_file_id",doc_file_id);
            context.startActivity(intent);
    }

    /**
     * Parses an HTML string into styled text. From API 24 the overload with flags is used in
     * legacy mode, matching the output of the older single-argument call used below API 24.
     */
    public Spanned setHTML(String html){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Opens the store page for package id, preferring the market: scheme and switching to the web
     * page when no app can handle it.
     */
    public void GoToPlaystore(String id){
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    /**
     * Same intents and fallback as GoToPlaystore.
     */
    public void OpenPlaystoreLink(String id){
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    /**
     * Extracts every file entry of zipFile below targetDirectory and returns their absolute paths
     * joined by newlines in archive order; directories are created but not listed. An exception
     * ends extraction and returns the paths gathered so far, or an empty string when none were
     * written.
     */
    public String unzip(File zipFile, File targetDirectory) {
        String path = "";
        try {
            ZipInputStream zis = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(zipFile)));
            try {
                ZipEntry ze;
                int count;
                byte[] buffer = new byte[262144];
                // The trailing separator makes the prefix test exact: for target /data/out, an
                // entry resolving to /data/out2/x does not start with /data/out/ and is skipped.
                String targetPath = targetDirectory.getCanonicalPath() + File.separator;
                while ((ze = zis.getNextEntry()) != null) {
                    String name=ze.getName();
                    // Canonical paths resolve .. segments, so an entry named ../x.txt resolves
                    // beside the target rather than inside it.
                    File file = new File(targetDirectory, name);
                    // Skip entries that would land outside the target directory
                    if (!file.getCanonicalPath().startsWith(targetPath))
                        continue;
                    File dir = ze.isDirectory() ? file : file.getParentFile();
                    // If a needed directory neither exists nor can be created, the exception ends
                    // the whole extraction through the outer catch.
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new FileNotFoundException("Failed to ensure directory: " +
                                dir.getAbsolutePath());
                    }
                    if (ze.isDirectory())
                        continue;
                    FileOutputStream fout = new FileOutputStream(file);
                    try {
                        while ((count = zis.read(buffer)) != -1)
                            fout.write(buffer, 0, count);
                    } finally {
                        // Recorded in finally, so a file whose write throws midway is still listed
                        // before that exception ends extraction.
                        if (path.equals("")){
                            path=file.getAbsolutePath();
                        }else{
                            path=path+'\n'+file.getAbsolutePath();
                        }
                        fout.close();
                    }
                }
            } finally {
                zis.close();
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Logs at error level with text as the tag and the exception's stack trace attached.
     */
    public void LogOutput(String text, Exception e) {
        Log.e(text, "Exception", e);
    }

    /**
     * Uses the key from the NETWORK_ENCRYPTION_KEY string resource, so both ends of a round trip
     * must share that resource value.
     */
    public String decrypt(String input) {
        return decrypt(input, context.getResources().getString(R.string.NETWORK_ENCRYPTION_KEY));
    }

    /**
     * Encrypts with the same resource key that the one-argument decrypt uses.
     */
    public String encrypt(String input) {
        return encrypt(input, context.getResources().getString(R.string.NETWORK_ENCRYPTION_KEY));
    }

    /**
     * Base64-decodes text and decrypts it with AES in CFB8 mode without padding, using the key
     * string's bytes and the fixed IV shared with encrypt. The key's byte length must be a valid
     * AES size of 16, 24 or 32 or init throws. Any failure, including bad Base64 or null text,
     * prints the trace and returns null.
     */
    public String decrypt(String text, String key) {
        byte[] e = null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".getBytes());
            // CFB8 works a byte at a time, so the plaintext has exactly as many bytes as the
            // decoded ciphertext and no padding needs stripping.
            Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            // Flag 0 is Base64.DEFAULT, which accepts the line breaks present in encrypt's output.
            e = cipher.doFinal(Base64.decode(text.getBytes(), 0));

            text = new String(e, "UTF8");
        } catch (Exception e2) {
            e2.printStackTrace();
            text = null;
        }
        return text;
    }

    /**
     * Inverse of decrypt: encrypts text's bytes with the same key handling, IV and mode, then
     * Base64-encodes with DEFAULT, which wraps long output and ends with a newline. A 5-byte input
     * gives 5 cipher bytes and 8 Base64 characters plus that newline. Failures return null.
     */
    public String encrypt(String text, String key) {
        byte[] e = null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".getBytes());
            Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            // getBytes uses the platform default charset, UTF-8 on Android, which matches the UTF8
            // decoding in decrypt.
            byte[] encryptedValue = text.getBytes();
            e = cipher.doFinal(encryptedValue);

            text = new String(Base64.encode(e,Base64.DEFAULT),"UTF8");
        } catch (Exception e2) {
            e2.printStackTrace();
            text = null;
        }
        return text;
    }

    /**
     * Streams source_file through an AES CFB8 decrypting CipherOutputStream into dest_file in 64
     * KB reads, with password's bytes as the key and the same fixed IV as the string methods.
     * Errors are only printed, and dest_file may then remain partly written.
     */
    public void decrypt_file(String source_file,String dest_file,String password) {
        FileInputStream fin = null;
        BufferedOutputStream out = null;
        try {
            fin = new FileInputStream(source_file);
            BufferedInputStream in = new BufferedInputStream(fin,65536);

            File fout = new File(dest_file);
            out = new BufferedOutputStream(new FileOutputStream(fout));

            SecretKeySpec skeySpec = new SecretKeySpec(password.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".getBytes());
            Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            // Closing outputStream finalises the cipher and closes the buffered file stream
            // beneath it, so the last bytes reach disk only on that close.
            CipherOutputStream outputStream = new CipherOutputStream(out, cipher);
            int len = 65536;
            byte[] buffer = new byte[len];
            int endIndex;
            while ((endIndex = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, endIndex);
            }
            outputStream.close();
            in.close();
            fin.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            // These closes repeat for whatever was opened, covering an exception before the normal
            // close; any exception from a second close is ignored.
            try {
                if (out != null) out.close();
            } catch (Exception e3) {
            }
            try {
                if (fin != null) fin.close();
            } catch (Exception e4) {
            }
        }
    }

    /**
     * Rewrites the file at path with every EOT marker and any underscores touching it removed, so
     * data__EOT__ becomes data. Each line is rejoined with \n, so CRLF endings turn into LF and a
     * non-empty file gains a final newline; the whole file is held in memory.
     */
    public void remove_eot(String path){
        try {
            File myFile = new File(path);

            FileReader fReader = new FileReader(myFile);
            BufferedReader bReader = new BufferedReader(fReader);

            StringBuilder sBuilder = new StringBuilder();
            String sCurrentLine;
            try {
                while ((sCurrentLine = bReader.readLine()) != null) {
                    sBuilder.append(sCurrentLine).append("\n");
                }
            } finally {
                bReader.close();
            }

            String content = sBuilder.toString();
            // The pattern also matches EOT with no underscores, including inside a longer word, so
            // EOTA becomes A.
            content = content.replaceAll("[_]*EOT[_]*", "");

            FileWriter fWriter = new FileWriter(myFile);
            try {
                fWriter.write(content);
            } finally {
                fWriter.close();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Encrypting counterpart of decrypt_file with the same key handling, IV, mode and 64 KB
     * streaming, so decrypt_file with the same password restores the original bytes. Errors are
     * only printed.
     */
    public String encrypt_file(String source_file,String dest_file,String password) {
        try {
            FileInputStream fin = new FileInputStream(source_file);
            BufferedInputStream in = new BufferedInputStream(fin,65536);

            File fout = new File(dest_file);
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fout));

            SecretKeySpec skeySpec = new SecretKeySpec(password.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".getBytes());
            Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            CipherOutputStream outputStream = new CipherOutputStream(out, cipher);
            int len = 65536;
            byte[] buffer = new byte[len];
            int endIndex;
            while ((endIndex = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, endIndex);
            }
            outputStream.close();
            in.close();
            fin.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // The return value is null on every path; the result exists only as the file written at
        // dest_file.
        return null;
    }

    /**
     * Builds len characters drawn uniformly from 36 lowercase letters and digits using
     * java.util.Random, e.g. len 6 could give a3kz9q. len 0 gives an empty string; a negative len
     * throws from the StringBuilder constructor.
     */
    public static String getRandomString(int len) {
        String chars = "0123456789qwertyuiopasdfghjklzxcvbnm"; // every allowed symbol
        Random rnd = new Random();

        StringBuilder sb = new StringBuilder(len); // constructs a string buffer with no characters
        for (int i = 0; i < len; i++)
            sb.append(chars.charAt(rnd.nextInt(chars.length())));

        return sb.toString();
    }

    /**
     * Shows src_file in a crop view locked to the x:y aspect ratio, where x and y are ratio terms,
     * not coordinates. Crop saves the selected region through saveScaledBitmap with size as the
     * longer side, producing a JPEG at dest_file; Cancel only closes. Nothing is returned, so
     * callers learn of the result only by checking dest_file.
     */
    public void CropImage(String src_file, String dest_file,int x,int y,int size) {
        CropImageView cropImageView = new CropImageView(context);

        cropImageView.setImageBitmap(BitmapFactory.decodeFile(src_file));
        cropImageView.setAspectRatio(x,y);
        cropImageView.setFixedAspectRatio(true);

        AlertDialog.Builder builder=new AlertDialog.Builder(context,R.style.FloatingDialog);

        builder.setView(cropImageView);

        builder.setPositiveButton("Crop", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton){
                Bitmap cropped = cropImageView.getCroppedImage();
                // file_path null makes saveScaledBitmap use the cropped bitmap as given and skip
                // any rotation.
                saveScaledBitmap(cropped,size,dest_file,null);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton){
                dialog.dismiss();
            }
        });

        try {
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            // WindowManager$BadTokenException will be caught and the app would not display
            // the 'Force Close' message
        }
    }

    /**
     * Reads the current configuration on each call; when the orientation is undefined, neither
     * this nor isPortrait returns true.
     */
    public boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Portrait counterpart of isLandscape, read from the same configuration field.
     */
    public boolean isPortrait() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Counts a package as installed only if it has a launcher entry, since
     * getLaunchIntentForPackage returns null for apps without one.
     */
    public boolean isAppInstalled(String packageName) {
        Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (mIntent != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Logs the class name and id of each direct child; nested groups are not descended into, and
     * level is printed only as a label.
     */
    public void LogViewGroupElements(ViewGroup view,int level) {
        for (int i = 0; i < view.getChildCount(); i++) {
            Log.d("ViewGroup",level+" "+view.getChildAt(i).getClass().getCanonicalName()+" "+view.getChildAt(i).getId());
        }
    }

    /**
     * Formats a byte count in binary units with two decimals through round: 1572864 gives 1.5MB,
     * 500 gives 0.49KB, 3221225472 gives 3.0GB. Anything below 1 MB, including 0 and negative
     * values, is shown in KB.
     */
    public String CloudSizeToText(long size){
        if(size>=1073741824L){
            return round(size/1073741824.0,2)+"GB";
        }else if(size>=1048576L){
            return round(size/1048576.0,2)+"MB";
        }else{
            return round(size/1024.0,2)+"KB";
        }
    }

    /**
     * Half-up rounding to places decimals by scaling, Math.round and scaling back: 1.23456 with 2
     * becomes 123.456, rounds to 123 and returns 1.23. Negative places throw
     * IllegalArgumentException.
     */
    public double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * True only when the active network is Wi-Fi and fully connected; one still connecting returns
     * false, unlike is_network_availble.
     */
    public boolean IsOnWifi(){
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected()){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * True only when the active network is cellular and fully connected; a device on Wi-Fi returns
     * false here even if mobile data is enabled.
     */
    public boolean IsOnMobileData(){
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && activeNetwork.isConnected()){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Maps a fixed set of counts to labels: 1, 3 and 6 to months, 12, 24, 36, 48 and 60 to 1
     * through 5 years, 720 to Lifetime; any other value gives an empty string.
     */
    public String getDurationInWords(int days){
        if(days==1){
            return "1 Month";
        } else if(days==3){
            return "3 Months";
        } else if(days==6){
            return "6 Months";
        }  else if(days==12){
            return "1 Year";
        }  else if(days==24){
            return "2 Years";
        } else if(days==36){
            return "3 Years";
        }  else if(days==48){
            return "4 Years";
        }  else if(days==60){
            return "5 Years";
        } else if(days==720){
            return "Lifetime";
        }  else{
            return "";
        }
    }

    /**
     * Sets isLoggedin to false in the shared preference file and leaves every other key in place;
     * GetRequest and PostRequest call it when a reply says the user is not signed in.
     */
    public void ResetLoginCommon(){
        SharedPreferences.Editor editor = context.getSharedPreferences(Preference,MODE_PRIVATE).edit();
        editor.putBoolean("isLoggedin",false);
        editor.commit();
    }

    /**
     * mutate gives this drawable its own state, so the colour filter does not tint other places
     * that load the same resource. SRC_ATOP keeps the icon's alpha and paints color_res over its
     * opaque pixels.
     */
    public Drawable DrawableTintedIcon(int icon_res,int color_res){
        Drawable icon = ContextCompat.getDrawable(context,icon_res).mutate();
        icon.setColorFilter(ContextCompat.getColor(context,color_res), PorterDuff.Mode.SRC_ATOP);
        return icon;
    }

    /**
     * Resolves a colour resource id to an ARGB int for this context's theme.
     */
    public int getColor(int color_resource){
        return ContextCompat.getColor(context,color_resource);
    }

    public HashMap<String, String> splitGetRequestParamFromURL(String get_http_url){
        HashMap<String, String> map = new HashMap<String, String>();

        get_http_url = get_http_url.substring(get_http_url.indexOf("?") + 1);

        String[] pairs = get_http_url.split("&");
        for (int i = 0; i < pairs.length; i++) {
            // A value that itself contains =, as in a=b=c, keeps only the part before its second
            // =, so a maps to b.
            String[] pair = pairs[i].split("=");

            if(pair.length>1) {
                map.put(pair[0], pair[1]);
            }
        }
        return map;
    }

    /**
     * Hands text to the translation app by explicit component name; if starting it fails for any
     * reason, a centred toast asks the user to install it and its store page is opened.
     */
    public void Translate(String text){
        try {
            Intent translate = new Intent(Intent.ACTION_SEND);
            translate.setClassName("com.google.android.apps.translate", "com.google.android.apps.translate.TranslateActivity");
            translate.putExtra(Intent.EXTRA_TEXT, text);
            context.startActivity(translate);
        } catch (Exception e) {
            // pos 2 falls into showMessage's default branch, which centres the toast.
            showMessage("Please download Google Translate",2);
            GoToPlaystore("com.google.android.apps.translate");
        }
    }

    /**
     * Returns the file's text with line breaks removed, since readLine strips them and nothing is
     * added between lines: a\nb comes back as ab. Read errors are printed and whatever was read so
     * far is returned, an empty string if the file cannot be opened.
     */
    public String ReadFile(String filePath) {
        StringBuilder fileContent = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(filePath));
            try {
                String currentLine = br.readLine();

                while (currentLine != null) {
                    fileContent.append(currentLine);
                    currentLine = br.readLine();
                }
            } finally {
                br.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileContent.toString();
    }

    /**
     * Puts clipText on the clipboard as plain text and confirms with a short toast. The toast is
     * posted to the main looper so this can be called from a background thread; the clipboard
     * write itself runs on the calling thread.
     */
    public void CopyToClipboard(String clipText){
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("Calveno",clipText));
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,"Text Copied",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Static variant that takes the Context as an argument. file URIs give the name of the path's
     * last element; content URIs give DISPLAY_NAME from the first row; null, other schemes, a null
     * cursor or an empty result give an empty string.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }

        // uri.getPath() returns the decoded path, so an encoded name such as my%20file.txt comes
        // back as my file.txt.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return file.getName();
        } else if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    cursor.getColumnIndex(OpenableColumns.SIZE);
                    String displayName = cursor.getString(nameIndex);
                    cursor.close();
                    return displayName;
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        return "";
    }
}
