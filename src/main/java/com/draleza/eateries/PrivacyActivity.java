/*
 * Shows the privacy page in a WebView, with its own back button and a logout receiver like the
 * place screen's. The header reads the settings title when no "BACK" extra is present and the
 * register title otherwise. The page URL is chosen from the language preference read once in
 * onCreate: "vi" loads the Vietnamese URL, and anything else loads the default.
 */
package com.draleza.eateries;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class PrivacyActivity extends Activity {
	private BroadcastReceiver broadcast;
	// for global language
	private SharedPreferences languagepref;
	private String language;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check for global language change
		languagepref = getSharedPreferences("language", Context.MODE_PRIVATE);
		language = languagepref.getString("languageToLoad", Locale
				.getDefault().getLanguage());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Hide the Actionbar
			final ActionBar actionBar = getActionBar();
			actionBar.hide();
		} else {
			/*
			 * Get rid of this line of code if your app largely relies on the
			 * action bar. If theme of Activity is "Theme_Holo_NoActionBar",
			 * this line is no longer needed.
			 */
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.privacy);

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		broadcast = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Intent i = new Intent(getApplicationContext(),
						WelcomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		};
		// Unregistered in onDestroy; keep the two paired.
		registerReceiver(broadcast, intentFilter);

		// Setup back button
		final RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);

		// Setup label
		final TextView label = (TextView) findViewById(R.id.label);
		// Only whether "BACK" is present matters; its value is never read.
		if (getIntent().getStringExtra("BACK") == null)
			label.setText(getString(R.string.menu_settings));
		else
			label.setText(getString(R.string.register));

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// load the page
		final WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// language comes from onCreate only, and nothing re-checks it on resume. The page changes
		// language only when the activity is recreated.
		if (language.equals("vi")) {
			webView.loadUrl(getString(R.string.privacy_vi_url));
		} else {
			webView.loadUrl(getString(R.string.privacy_url));
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(broadcast);
		super.onDestroy();
	}
}
