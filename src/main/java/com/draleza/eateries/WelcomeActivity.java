/*
 * Entry screen offering login, registration, a skip into the dashboard, and a choice between
 * Vietnamese and English. The saved language, or the device language when none is saved, decides
 * which flag is shown pressed and disabled. Only the other flag gets a listener. Picking a
 * language sets the default locale, updates resources, saves the choice under "language"
 * preferences, and restarts this screen. onResume re-reads that preference and restarts the screen
 * when it differs from the value read before.
 */
package com.draleza.eateries;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;

public class WelcomeActivity extends Activity implements View.OnClickListener  {

	private Button loginBtn;
	private Button regBtn;
	private Locale locale;
	private ImageButton viBtn;
	private ImageButton enBtn;
	private TextView skipBtn;
	private String language;
	private SharedPreferences languagepref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// API level 11 is Honeycomb: above it the action bar is hidden, below it the title bar is
		// removed before setContentView.
		if (Build.VERSION.SDK_INT >= 11){
			ActionBar actionBar = getActionBar();
			actionBar.hide();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.welcome);
		
		languagepref = getSharedPreferences("language", MODE_PRIVATE);
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());
		
		loginBtn = (Button) findViewById(R.id.w_loginBtn);
		loginBtn.setOnClickListener(this);
		
		regBtn = (Button) findViewById(R.id.w_regBtn);
		regBtn.setOnClickListener(this);
		
		skipBtn = (TextView) findViewById(R.id.w_btnSkip);
		skipBtn.setOnClickListener(this);
		
		viBtn = (ImageButton) findViewById(R.id.viBtn);
		enBtn = (ImageButton) findViewById(R.id.enBtn);
		
		// The comparison ignores case, so "VI" also counts. Only the unselected flag gets a click
		// listener, so tapping the current language does nothing.
		if (language.equalsIgnoreCase("vi")) {
			viBtn.setImageDrawable(getResources().getDrawable(R.drawable.vi_pressed));
			viBtn.setClickable(false);
			enBtn.setOnClickListener(this);
		} else {
			enBtn.setImageDrawable(getResources().getDrawable(R.drawable.en_pressed));
			enBtn.setClickable(false);
			viBtn.setOnClickListener(this);
		}
		
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		// The incoming configuration is forced to English before being passed on. The default
		// locale and resources are then updated to it.
		newConfig.locale = Locale.ENGLISH;
	    super.onConfigurationChanged(newConfig);
	    if (newConfig.locale != locale) {
	          Locale.setDefault(newConfig.locale);
	          getBaseContext().getResources().updateConfiguration(newConfig,
	            getResources().getDisplayMetrics());
	    }
	}

	@Override
	public void onClick(View view) {
		
		if (view.getId() == R.id.w_loginBtn) {
			// Switching to Login Activity
            Intent login = new Intent(getApplicationContext(), LoginActivity.class);
            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(login);
            finish();
		} else if (view.getId() == R.id.w_regBtn) {
			// Switching to Register Activity
			Intent register = new Intent(getApplicationContext(), RegisterActivity.class);
			register.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(register);
			finish();
		}  else if (view.getId() == R.id.w_btnSkip) {
			// Switch to Dashboard Activity, non-member mode
            Intent skip = new Intent(getApplicationContext(), DashboardActivity.class);
            skip.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            skip.putExtra("IS_SKIPPED", true);
            // Unlike login and register, this branch does not call finish, so the welcome screen
            // stays beneath the dashboard.
            startActivity(skip);
		} else if (view.getId() == R.id.viBtn) {
			String languageToLoad  = "vi";
			Locale locale = new Locale(languageToLoad);
			// Setting both the default locale and the resource configuration makes later string
			// lookups use the new language.
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
			   getBaseContext().getResources().getDisplayMetrics());
			
			SharedPreferences.Editor editor = languagepref.edit();
			editor.putString("languageToLoad", languageToLoad);
			// commit writes the value synchronously, so the restarted screen reads the new value
			// in its onCreate.
			editor.commit();
			
			// Restarting reloads the layout and strings in the language just applied.
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else if (view.getId() == R.id.enBtn) {
			String languageToLoad  = "en";
			Locale locale = new Locale(languageToLoad);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
			   getBaseContext().getResources().getDisplayMetrics());
			
			SharedPreferences.Editor editor = languagepref.edit();
			editor.putString("languageToLoad", languageToLoad);
			editor.commit();
			
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Compares the value read earlier with the stored one. For example, "en" read in onCreate
		// and "vi" saved by another screen differ, so the screen restarts. On the first resume
		// after onCreate the two match and nothing happens.
		String currLanguage = language;
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());
		
		if (!currLanguage.equals(language)) {
			finish();
		    startActivity(getIntent()); // refresh Locale
		}
		
	}

}
