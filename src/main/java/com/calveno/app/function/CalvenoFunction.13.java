package com.calveno.app.function;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import com.calveno.app.R;
import com.calveno.app.uimodel.NavigationItemOnline;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class CalvenoFunction {
    private Context context;
    private CommonFunctions cf;

    private int SpeedRead_WPS = 200;
    private boolean SpeedReadIsReading = false;
    private int SpeedReadProgress = 0;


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
    public List getRecommendation(String str, int ContentRecommendation) {

        List<NavigationItemOnline> NewcmList = new ArrayList<>();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("q", str);
            params.put("full", "" + ContentRecommendation);

            String Resultstr = cf.GetRequest(getWebsiteUrl() + "/user/recommendation.php", params);
            JSONArray array = new JSONArray(Resultstr);
            for (int count = 0; count < array.length(); ++count) {
                NewcmList.add(new NavigationItemOnline(array.getJSONObject(count).getString("title"),array.getJSONObject(count).getString("thumbnail_url"),array.getJSONObject(count).getString("type"),array.getJSONObject(count).getString("source_url")));
            }
        } catch (Exception Ex) {
            Log.e("Recommendation", "Error");
        }

        return NewcmList;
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
                        Map<String, String> params = new HashMap<String, String>();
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

}
