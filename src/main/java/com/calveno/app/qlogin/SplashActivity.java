/*
 * Startup screen that fades in the icon and then decides where the user goes. A user who is logged
 * in with a positive user id gets the download folders prepared and a repeating NotificationCheck
 * alarm registered once. A background thread then runs either a full LoginSync or a partial sync
 * throttled to 15 minutes, and posts back to the main thread to set up cloud messaging and open
 * HomeActivity. If the full sync reports failure, the activity recreates itself to try again.
 * Anyone else is sent to AppOverviewActivity, and the splash finishes as soon as it is paused or
 * stopped.
 */
package com.calveno.app.qlogin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.firebase.FirebaseApp;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.qstudyarea.HomeActivity;
import com.calveno.app.service.InternetIntentService;
import com.calveno.app.service.NotificationCheck;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;

public class SplashActivity extends Activity {
	Context context;
	CalvenoFunction qf;
	CommonFunctions cf;
	boolean IsSyncComplete=false;
	CircleProgressBar sync_progress;
	boolean FullSync=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		context=SplashActivity.this;
		cf=new CommonFunctions(SplashActivity.this);
		qf=new CalvenoFunction(SplashActivity.this);
		// Resets these two shared-preference values on every launch, before any sync starts.
		cf.setSharedPreferencesBoolean("SyncLive",false);
		cf.setSharedPreferences("NotificationCenter","");
		ImageView splash_icon=(ImageView)findViewById(R.id.splash_icon);
		Animation animFadein = AnimationUtils.loadAnimation(SplashActivity.this,
				R.anim.fade_in_fast);
		splash_icon.startAnimation(animFadein);

		sync_progress = (CircleProgressBar) findViewById(R.id.sync_progress);
		sync_progress.setColorSchemeResources(R.color.myAccentColor, R.color.myAccent3Color, R.color.myAccent4Color, R.color.myAccent5Color, R.color.myAccent2Color);
		sync_progress.setVisibility(View.VISIBLE);
		Intent intent=getIntent();
		try {
			// Missing extras or a missing key throw, either from the null Bundle or from unboxing
			// null, and the catch falls back to a normal partial start.
			FullSync = (Boolean) intent.getExtras().get("FullSync");
		} catch (Exception e) {
			FullSync=false;
		}

		Log.d("SplashLoggedIn",qf.isLoggedin()+"");
		Log.d("SplashLoggedIn",qf.getUserId()+"");
		//If already logged in
		if(qf.isLoggedin()&&qf.getUserId()>0){
			//Background Image
			if(new File(qf.get_download_path()+"college.png").exists()){
				Picasso.with(context).load(new File(qf.get_download_path()+"college.png")).error(R.drawable.splash).into(splash_icon);
			}

			//Create files
			try{
				// A .nomedia file tells Android's media scanner to skip this folder.
				File file=new File(qf.get_download_path()+".nomedia");
				if(!file.exists()){
					file.createNewFile();
				}
				File tempfile=new File(qf.get_download_path()+"tempfiles");
				try {
					// tempfiles is emptied on every launch and then recreated empty, while
					// userfiles is only created if it is missing.
					deleteRecursive(tempfile);
				}catch (Exception e){

				}
				if(!tempfile.exists()){
					tempfile.mkdirs();
				}
				File userfiles=new File(qf.get_download_path()+"userfiles");
				if(!userfiles.exists()){
					userfiles.mkdirs();
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			//Set Notifications
			Intent serviceIntent = new Intent(this, NotificationCheck.class);
			// Request code needs to be same throughout the application to reference to the same pending intent.
			if (PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {// Alarm is already active
				Log.d("NotificationCheck","Alarm is already active");
			} else {// Create a PendingIntent and start the service every two hours from now
				Log.d("NotificationCheck","Alarm is now set");
				PendingIntent pendingIntent = PendingIntent.getService(this, 0,serviceIntent, PendingIntent.FLAG_IMMUTABLE);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				// Fires immediately and then every two hours (INTERVAL_HOUR * 2), waking the
				// device if needed.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR * 2, pendingIntent);
			}
			Log.d("FullSync",""+FullSync);
			if(FullSync){
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The blocking full sync runs on this worker thread. Its result is passed
						// to the main thread to choose between HomeActivity and a retry.
						final boolean IsComplete=qf.LoginSync(true);
						new InternetIntentService().startLoginSyncExtra(SplashActivity.this);
						final Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if(IsComplete){
									qf.CloudMessagingSetup();
									Intent intent=new Intent(SplashActivity.this, HomeActivity.class);
									SplashActivity.this.startActivity(intent);
									overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
								}else {
									// recreate reruns onCreate with the same Intent, so FullSync
									// stays true and the full sync is retried.
									recreate();
								}
							}});
					}
				}).start();
			}else{
				new Thread(new Runnable() {
					@Override
					public void run() {
						InternetIntentService ins=new InternetIntentService();

						long PartialSync=cf.getFromSharedPreferencesLong("LastPartialSyncDevice",0);
						// 900000 ms is 15 minutes. With the default of 0 the first launch always
						// syncs, and the timestamp is written before the sync starts.
						if(PartialSync+900000<System.currentTimeMillis()){//15min
							cf.setSharedPreferencesLong("LastPartialSyncDevice",System.currentTimeMillis());
							ins.startSync(SplashActivity.this,false);
						}
						cf.setSharedPreferencesBoolean("InternetCheck",true);
						// Stores a check time 50 000 ms (50 seconds) before now.
						cf.setSharedPreferencesLong("InternetCheckTime",System.currentTimeMillis()-50000);
						try {
							// Adds a 1.5-second pause before leaving the splash.
							Thread.sleep(1500);
						}catch (Exception e){

						}

						final Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// Only this branch initialises Firebase before
								// CloudMessagingSetup.
								FirebaseApp.initializeApp(SplashActivity.this);
								qf.CloudMessagingSetup();


								Intent intent=new Intent(SplashActivity.this, HomeActivity.class);
								SplashActivity.this.startActivity(intent);
								overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
							}});
					}
				}).start();
			}
		}else{
			Intent overview=new Intent(SplashActivity.this, AppOverviewActivity.class);
			SplashActivity.this.startActivity(overview);
			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
		}

	}
	/**
	 * listFiles is used as a visitor. The filter deletes each entry, recursing into subdirectories
	 * by reusing itself so children go before their folder, and returns false so nothing is
	 * collected. The emptied directory is deleted last.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		fileOrDirectory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.isDirectory()) {
					file.listFiles(this);
					file.delete();
				} else {
					file.delete();
				}
				return false;
			}
		});
		fileOrDirectory.delete();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause or stop removes the splash from the back stack, so Back from the next
		// screen does not return here.
		SplashActivity.this.finish();
	}
    @Override
    protected void onStop() {
        super.onStop();
		SplashActivity.this.finish();
    }

}
