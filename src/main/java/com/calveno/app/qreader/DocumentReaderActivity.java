/*
 * Hosts the document reader. It closes at once for a logged-out user, runs full screen and blocks
 * screenshots unless the stored user type is 2, 5 or 6. After the PDF library is set up and the
 * file location and add-on id are read from the intent, a worker thread lists the selected
 * subject's documents, drops entries with no local file and finds the entry matching the location.
 * A task posted to the main thread then fills the navigation drawer and shows a
 * DocumentReaderFragment. The public fragment field holds the reader last created, which the AI
 * pages read.
 */
package com.calveno.app.qreader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.interfaces.DocumentReaderNavLeftCallbacks;
import com.calveno.app.interfaces.DocumentReaderNavRightCallbacks;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentSubject;
import com.radaee.pdf.Global;

import java.util.List;

public class DocumentReaderActivity extends AppCompatActivity
		implements DocumentReaderNavLeftCallbacks,DocumentReaderNavRightCallbacks {
	/**
	 * Replaced on every drawer selection. Back handling and activity results go to whichever
	 * reader it holds.
	 */
	public  Fragment fragment;
	private DocumentReaderNavLeftFragment mNavigationDrawerFragment;
	private Toolbar mToolbar;
	CommonFunctions cf;
	CalvenoFunction qf;
	String FILE_LOCATION;
	/**
	 * Set on the worker thread once filelist is ready; drawer selections made before that are
	 * ignored.
	 */
	boolean oncreateLoaded=false;
	/**
	 * Static so other classes can reach the bar. onDestroy clears it only while it still points at
	 * this activity's bar.
	 */
	public static ActionBar actionBar;
	List<Document> filelist;
	CircleProgressBar doc_view_progress_bar;
	/**
	 * Stays 0 when the intent has no such extra.
	 */
	long DocumentAddonId=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		cf = new CommonFunctions(this);
		qf=new CalvenoFunction(this);
		// finish() only schedules closing, so onCreate returns right away for a logged-out
		// user.
		if(!qf.isLoggedin()){
			finish();
			return;
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		try {
			// A missing or non-numeric user_type throws and also ends with the secure flag. For
			// example, "5" leaves the window unflagged and "3" flags it.
			if (Integer.parseInt(cf.getFromSharedPreferences("user_type")) == 2||
					Integer.parseInt(cf.getFromSharedPreferences("user_type"))==5||Integer.parseInt(cf.getFromSharedPreferences("user_type"))==6) {
			} else getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		} catch (Exception e) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.activity_document_view);
		// Sets up the com.radaee.pdf library before any reader fragment is created.
		Global.Init(this);
		FILE_LOCATION=getIntent().getStringExtra("FILE_LOCATION");
		DocumentAddonId=getIntent().getLongExtra("DocumentAddonId",0);
		Log.d("DOCVIEW_FILE_LOCATION",""+FILE_LOCATION);
		Log.d("DOCVIEW_DOCADDONID",""+DocumentAddonId);
		mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(mToolbar);
		restoreActionBar();
		// The document list is loaded off the main thread, and all view work is posted back
		// through a main-looper Handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
				filelist =qf.ListDocumentsBySubjectAndDocumentType(qf.getSelectedSubject(),0) ;
					int FILE_ID = -1;
					// Entries with no local location are deleted and removed from filelist, so drawer
					// positions index only the remaining entries. If several entries match FILE_LOCATION,
					// the last one wins.
					for(int i=0;i<filelist.size();i++){
						if(filelist.get(i).getLocationLocal()==null){
							filelist.get(i).delete();
							// Decrementing i makes the loop revisit the slot the next entry
							// shifted into. With [a (no location), b], a is removed at 0 and b is
							// then checked at 0.
							filelist.remove(i--);
						}else if (filelist.get(i).getLocationLocal().equals(FILE_LOCATION)) {
							FILE_ID = i;
						}
					}
					mNavigationDrawerFragment = (DocumentReaderNavLeftFragment)
							getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
					// Set before the post, so the onNavigationDrawerItemSelected call below is not
					// ignored.
					oncreateLoaded=true;
					FragmentManager fragmentManager = getSupportFragmentManager();
					fragment = DocumentReaderFragment.newInstance(FILE_LOCATION,DocumentAddonId);
					final int FILE_ID_DATA = FILE_ID;

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
						try {
							mNavigationDrawerFragment.setSection(qf.getSelectedSubject().getSubjectName());
							mNavigationDrawerFragment.setSectionTitle(qf.getSelectedSubject().getSubjectName());
							mNavigationDrawerFragment.setUp(
									R.id.navigation_drawer,
									(DrawerLayout) findViewById(R.id.drawer_layout));
							mNavigationDrawerFragment.updateAdapter(filelist);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
								}
							}, 500);
							// A match is shown through the drawer selection path, which builds a
							// fresh reader for that entry and replaces the one created above. With
							// no match, the reader created above is shown directly.
							if (FILE_ID_DATA != -1) {
								onNavigationDrawerItemSelected(FILE_ID_DATA);
							} else
								fragmentManager.beginTransaction()
										.replace(R.id.course_container, fragment)
										.commit();
						}catch (Exception e){
							Log.e("ReaderActivity", "Reader setup failed", e);
						}
						}
					});
				}catch (Exception e){
					Log.e("ReaderActivity", "Loading document list failed", e);
				}
			}
		}).start();

	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		if(oncreateLoaded) {
			Log.d("ReaderActivityNav",""+position);
			FragmentManager fragmentManager = getSupportFragmentManager();
			// position indexes the pruned filelist, matching the drawer entries passed to
			// updateAdapter.
			FILE_LOCATION=filelist.get(position).getLocationLocal();
			fragment = DocumentReaderFragment.newInstance(FILE_LOCATION,DocumentAddonId);
			fragmentManager.beginTransaction()
					.replace(R.id.course_container, fragment)
					.commit();
		}
	}

	public void onSectionAttached(int number) {
	}
	public void restoreActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		if (actionBar == getSupportActionBar()) actionBar = null;
		super.onDestroy();
	}


	@Override
	public void onBackPressed() {
		Log.d("Reader","Finish Called");
		WebView WV = fragment == null ? null : ((DocumentReaderFragment) fragment).WV;

		if (WV != null && WV.canGoBack()) {
			// Only a URL that cf.get_file_ext reports as http or https steps back. Any other URL,
			// or a WebView with no history, closes the reader.
			if (cf.get_file_ext(WV.getUrl()).equals("http")
					|| cf.get_file_ext(WV.getUrl()).equals("https"))
				WV.goBack();
			else{
				finish(); cf.clear_memory();
			}
		}else{
			finish(); cf.clear_memory();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("ReaderResAct",""+requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results so that requests started by the reader fragment reach it.
		if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
	}

}
