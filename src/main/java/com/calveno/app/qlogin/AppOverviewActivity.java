/*
 * Shows a full-screen intro screen with a swipeable pager of six preview pages and two buttons
 * that open the login or registration screen. The pager's adapter creates one AppPreviewFragment
 * per page and passes it the page index as a long under the key "position". Both buttons start
 * their screen in a fresh task with a fade transition. The registration button is removed unless
 * the string resource "registration" is exactly "true".
 */
package com.calveno.app.qlogin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.calveno.app.R;
import com.robohorse.pagerbullet.PagerBullet;

public class AppOverviewActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removing the title from the action bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Hide status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The window feature and fullscreen flag above must come before setContentView, because
		// requesting a window feature after the content is set throws.
		setContentView(R.layout.activity_app_overview);

		Button btnLogin = (Button) this.findViewById(R.id.app_over_btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent login = new Intent(AppOverviewActivity.this,
						LoginActivity.class);

				// NEW_TASK together with CLEAR_TASK empties the current task, so this screen is
				// discarded and Back from login does not return to it.
				login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);

				startActivity(login);

				// Called right after startActivity so the fade replaces the default transition for
				// that launch.
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);

			}
		});

		Button btnSignup = (Button) this.findViewById(R.id.app_over_btn_register);
		btnSignup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent register = new Intent(AppOverviewActivity.this,
						RegisterActivity.class);

				register.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);

				startActivity(register);

				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);

			}
		});


		// The check is an exact, case-sensitive string match, so values such as "True" or "1" also
		// hide the button; GONE means it takes no layout space.
		String registrationFlag = this.getResources().getString(R.string.registration);
		if (!registrationFlag.equals("true")) {
			btnSignup.setVisibility(View.GONE);
		}

		PagerBullet splashPager = findViewById(R.id.splash_pager);


		splashPager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager()));
	}
	/**
	 * The adapter may call getItem again to recreate pages, because FragmentStatePagerAdapter
	 * keeps only the saved state of pages that are off screen.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			// Stored as a long, and AppPreviewFragment reads it back with getLong under the same
			// key, so the type and key must change together.
			args.putLong("position", position);

			AppPreviewFragment fragment = new AppPreviewFragment();
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// Pages are numbered 0 to 5, which matches the six indexes AppPreviewFragment maps to
			// screen1 through screen6.
			return 6;
		}
	}
}
