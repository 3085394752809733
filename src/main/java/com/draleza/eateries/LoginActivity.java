/*
 * Runs the sign-in screen, its password-reset dialog and an English/Vietnamese language switch.
 * Every button routes to onClick, which dispatches on the view ID. Login hands the typed email and
 * password to UserFunctions.loginUser. Reset runs the ResetPassword task, which posts the address
 * to the REST API and shows the reply in a dialog. Register and skip open another activity and
 * finish this one. A language change is saved under "languageToLoad" in the "language"
 * preferences, and the screen restarts; onResume also restarts it when that saved value differs
 * from the language field.
 */
package com.draleza.eateries;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draleza.eateries.library.RestClient;
import com.draleza.eateries.library.UserFunctions;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements OnClickListener{
    // Strings to get results from JSON
    private static String KEY_SUCCESS = "success";
    private static String KEY_ERROR = "error";

    // Declare Views
    Button btnLogin;
    Button btnLinkRegister;
    EditText inputEmail;
    EditText inputPassword;
    TextView btnSkip;
    
    //Language changing

    private ImageButton enBtn, viBtn;
	private String language;
	SharedPreferences languagepref;
	
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // On API 11 and up the action bar is hidden. Older devices request no title instead, which
        // must happen before setContentView just below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	ActionBar actionBar = getActionBar();
        	actionBar.hide();
	    } else { 
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    }

        setContentView(R.layout.login);
        // The same preferences file is read again in onResume and written by the language buttons,
        // so all three agree on one key.
        languagepref = getSharedPreferences("language", MODE_PRIVATE);
		// With no saved choice this falls back to the language code of the default locale, so it
		// matches "vi" on a Vietnamese device or once the user has picked Vietnamese here.
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());

       inputEmail = (EditText) findViewById(R.id.loginEmail);
       inputPassword = (EditText) findViewById(R.id.loginPassword);
       btnLogin = (Button) findViewById(R.id.btnLogin);
       btnLinkRegister = (Button) findViewById(R.id.btnRegLink);
       btnSkip = (TextView) findViewById(R.id.btnSkipfromLogin);
       Button btnReset = (Button) findViewById(R.id.btnResetPass);
       
       // Language
       viBtn = (ImageButton) findViewById(R.id.viBtn);
       enBtn = (ImageButton) findViewById(R.id.enBtn);
       // Only the button for the other language gets a listener. The current one shows its pressed
       // image and is not clickable, so tapping it does nothing.
       if(language.equalsIgnoreCase("vi")) {
   			viBtn.setImageDrawable(getResources().getDrawable(R.drawable.vi_pressed));
   			viBtn.setClickable(false);
   			enBtn.setOnClickListener(this);
   		} else {
   			enBtn.setImageDrawable(getResources().getDrawable(R.drawable.en_pressed));
   			enBtn.setClickable(false);
   			viBtn.setOnClickListener(this);
   		}
     
      // All four buttons share this activity as their listener.
      btnLogin.setOnClickListener(this);
      btnReset.setOnClickListener(this);
      btnLinkRegister.setOnClickListener(this);
      btnSkip.setOnClickListener(this);
    }
  
	/**
	 * The language field saved here is read back in onRestoreInstanceState. onResume then compares
	 * it with the stored preference.
	 */
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString("languageToLoad", language);
		super.onSaveInstanceState(outState);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			if(savedInstanceState.containsKey("languageToLoad")) {
				language = savedInstanceState.getString("languageToLoad");
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
    @Override
    public void onClick(View view) {
        // The keyboard is hidden first, then the text is passed exactly as typed; what happens
        // next is decided inside UserFunctions.loginUser.
        if (view.getId() == R.id.btnLogin) {
        	
        	// Dismiss keyboard
        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(inputPassword.getWindowToken(),0);
        	
        	String email = inputEmail.getText().toString();
            String password = inputPassword.getText().toString();
            UserFunctions userFunction = new UserFunctions(this);
            userFunction.loginUser(email, password);
        } else if (view.getId() == R.id.btnResetPass) {

            // Builds the reset dialog from a custom layout whose OK button is relabelled as the
            // reset button.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
			View v = getLayoutInflater().inflate(R.layout.reset_password, null);
			alert.setView(v);
			final EditText email = (EditText)v.findViewById(R.id.address_to_mail);
			final AlertDialog dialog = alert.create();
			Button okBtn = (Button)v.findViewById(R.id.alert_ok_button);
			okBtn.setVisibility(View.VISIBLE);
			okBtn.setText(getResources().getString(R.string.reset_button));

            okBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String address = email.getText().toString();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(email.getWindowToken(),0);
                    // The dialog closes before the request starts. A new ResetPassword is created
                    // on each tap, because an AsyncTask instance can execute only once.
                    dialog.cancel();
                    new ResetPassword().execute(address);
                }
            });

	        dialog.show();
        } else if (view.getId() == R.id.btnRegLink) {
            // Register and skip both finish this activity, so Back does not return to the login
            // screen.
            Intent i = new Intent(getApplicationContext(), RegisterActivity.class);
            startActivity(i);
            finish();
		  } else if (view.getId() == R.id.btnSkipfromLogin) {
          Intent i = new Intent(getApplicationContext(), DashboardActivity.class);
          i.putExtra("IS_SKIPPED", true);
          startActivity(i);
          finish();
		} else if (view.getId() == R.id.viBtn) {
			// Sets the default locale and the base context's resource configuration, then commits
			// the preference synchronously before restarting. The restarted onCreate therefore
			// reads "vi" and marks the right button.
			String languageToLoad  = "vi";
			Locale locale = new Locale(languageToLoad); 
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, 
					getBaseContext().getResources().getDisplayMetrics());
			SharedPreferences.Editor editor = languagepref.edit();
			editor.putString("languageToLoad", languageToLoad);
			editor.commit();
			Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else if (view.getId() == R.id.enBtn) {
			// Mirror of the Vietnamese branch with "en", using the same preference key and the
			// same restart with FLAG_ACTIVITY_CLEAR_TOP.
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
			Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// Example: the field holds "en" but the preference now reads "vi" (for instance, after a
		// change made elsewhere). The values differ, so the activity finishes and relaunches with
		// its original intent. On a normal start both come from the same preference, so no restart
		// happens.
		String currentLanguage = language;
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());
		// If language has changed, then restart activity
		if(!currentLanguage.equals(language)) {
			finish();
			startActivity(getIntent());
		}
	}

	// AsyncTask to reset password
	private class ResetPassword  extends AsyncTask<String, Void, JSONObject> {

		/**
		 * Created in onPreExecute on the UI thread and dismissed in onPostExecute, so it stays up
		 * for the whole request.
		 */
		private ProgressDialog mProgressDialog;
		@Override  
		protected JSONObject doInBackground(String... emails) {  
			// Building Parameters
			RestClient restClient= new RestClient(getString(R.string.api_url));
			restClient.AddParam("rquest", "resetPassword");
			restClient.AddParam("email", emails[0]);

			try {
				restClient.Execute(RestClient.RequestMethod.POST);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			JSONObject json = restClient.getJSON();
			return json;
		}
		
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(LoginActivity.this);
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setMessage(getResources().getString(R.string.load_title));
			mProgressDialog.show();
		}

		protected void onPostExecute(JSONObject json) {
			
			mProgressDialog.dismiss();
			 
			// success "1" gives reset_success. Otherwise error "1" gives reset_error1, and
			// anything else gives reset_error2; for example {"success":"0","error":"1"} yields
			// reset_error1. A missing key throws JSONException, which is caught, leaving the
			// message empty.
			String message = "";
        	try {
    			if (json.getString(KEY_SUCCESS).equals("1")) 
    			{
    				message = getResources().getString(R.string.reset_success);
    			} else if (json.getString(KEY_ERROR).equals("1")) {
    				message = getResources().getString(R.string.reset_error1);
    			} else {
    				message = getResources().getString(R.string.reset_error2);
    			}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
            // Reuses the generic alert layout with its title and divider hidden. The single OK
            // button just cancels the dialog.
            AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
			View v = getLayoutInflater().inflate(R.layout.alert_dialog, null);
			alert.setView(v);
			final AlertDialog dialog = alert.create();
			TextView title = (TextView)v.findViewById(R.id.alert_dialog_title);
			title.setVisibility(View.GONE);

			View divider = v.findViewById(R.id.top_divider);
			divider.setVisibility(View.GONE);
			
			TextView msg = (TextView)v.findViewById(R.id.alert_dialog_message);
			msg.setText(message);
			Button noBtn = (Button)v.findViewById(R.id.alert_ok_button);
			noBtn.setVisibility(View.VISIBLE);
  
			noBtn.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	            	dialog.cancel();
	            }
	        });
			
			dialog.show();
		 }  
	 }
}
