/*
 * Shows the terms and privacy page in a WebView. The Vietnamese URL is chosen when the saved or
 * device language is "vi", and the default URL otherwise. The header reads as settings or as
 * register depending on whether a BACK extra came with the intent. The back button finishes the
 * screen. A logout receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.draleza.eateries;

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

public class TermsActivity extends Activity {
	
	private BroadcastReceiver broadcast;
	private String language;
	private SharedPreferences languagepref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		languagepref = getSharedPreferences("language", Context.MODE_PRIVATE);
		// With no saved choice, the fallback is the device's two-letter language code, so a
		// Vietnamese device gets the Vietnamese page too.
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());
	
        // From API 11 on, the action bar is hidden; below that, the title bar is removed before
        // setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        	ActionBar actionBar = getActionBar();
        	actionBar.hide();
        } else {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        setContentView(R.layout.privacy);
        
        IntentFilter intentFilter = new IntentFilter();
 	    intentFilter.addAction("com.package.ACTION_LOGOUT");
 	    // On the logout broadcast, this opens WelcomeActivity with CLEAR_TOP and finishes this
 	    // screen.
 	    broadcast = new BroadcastReceiver(){
 		    public void onReceive(Context context, Intent intent) {
 		    	Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
 			    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			    startActivity(i);
 			    finish();
 		    }
 	    };
 	    registerReceiver(broadcast, intentFilter);
 	    
        RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);        
        TextView label = (TextView) findViewById(R.id.label);
        
        Intent intent = getIntent();
        // Only whether the BACK extra is present matters; its value is never read.
        if (intent.getStringExtra("BACK") == null ){
        	label.setText(getString(R.string.menu_settings));
        } else {
        	label.setText(getString(R.string.register));
        }
        
        backBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        	  finish();
        	}
        }); 
        
        // display terms & privacy text
        WebView webView = (WebView) findViewById(R.id.webView); 
        // JavaScript is turned on for whichever page loads below.
        webView.getSettings().setJavaScriptEnabled(true); // enable javascript
        
        // This is an exact, case-sensitive match, so only "vi" selects the Vietnamese page.
        if (language.equals("vi")) {
        	webView.loadUrl(getString(R.string.terms_vi_url));
        } else {
        	webView.loadUrl(getString(R.string.terms_url));
        }
        
        
	}
	
	public void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(broadcast);
		super.onDestroy();
	}
}
