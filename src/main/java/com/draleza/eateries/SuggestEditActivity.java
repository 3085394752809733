/*
 * Shows a form prefilled from the launching intent's extras with a place's details, and submits
 * the edited values as a POST request. onCreate fills the fields and sends both buttons to
 * onClick. On submit, onClick checks connectivity, builds a RestClient with the stored user id,
 * the PID extra and every field, then starts a SuggestEdit task. The task shows a progress dialog,
 * runs the request off the main thread, and either toasts success and closes the screen or toasts
 * an error. A logout broadcast receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.draleza.eateries;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.RestClient;

public class SuggestEditActivity extends Activity implements View.OnClickListener {
	
	private Intent intent;
	private RestClient client;
	private EditText inputName;
	private EditText inputAdd;
	private EditText inputPrice;
	private EditText inputStyle;
	private EditText inputSvc;
	private EditText inputTime;
	private EditText inputPhone;
	private EditText inputWeb;
	private DatabaseHandler db;
	private BroadcastReceiver broadcast;
	private SuggestEdit task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		intent = getIntent();
		db = new DatabaseHandler(this);
		
		// From API 11 on, the action bar is hidden. Below that, the title bar is dropped with
		// requestWindowFeature, which must run before setContentView below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			ActionBar actionBar = getActionBar();
			actionBar.hide();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		setContentView(R.layout.suggest_edit);
		
		IntentFilter intentFilter = new IntentFilter();
 	    intentFilter.addAction("com.package.ACTION_LOGOUT");
 	    // On the logout broadcast, this opens WelcomeActivity with CLEAR_TOP and finishes this
 	    // screen. It stays registered until onDestroy, and that unregister call must stay paired
 	    // with this one.
 	    broadcast = new BroadcastReceiver(){
 		    public void onReceive(Context context, Intent intent) {
 		    	Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
 			    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			    startActivity(i);
 			    finish();
 		    }
 	    };
 	    registerReceiver(broadcast, intentFilter);
		
		TextView label = (TextView) findViewById(R.id.label);
		// The NAME extra serves both as the header label and as the starting value of the name
		// field.
		label.setText(intent.getStringExtra("NAME"));
		
		inputName = (EditText) findViewById(R.id.suggest_name);
		inputAdd = (EditText) findViewById(R.id.suggest_address);
		inputPrice = (EditText) findViewById(R.id.suggest_price);
		inputStyle = (EditText) findViewById(R.id.suggest_styles);
		inputSvc = (EditText) findViewById(R.id.suggest_svc);
		inputTime = (EditText) findViewById(R.id.suggest_open);
		inputPhone = (EditText) findViewById(R.id.suggest_phone);
		inputWeb = (EditText) findViewById(R.id.suggest_website);
		
		inputName.setText(intent.getStringExtra("NAME"));
		inputAdd.setText(intent.getStringExtra("ADD"));
		inputPrice.setText(intent.getStringExtra("PRICE"));
		inputStyle.setText(intent.getStringExtra("STYLE"));
		inputSvc.setText(intent.getStringExtra("SVC"));
		inputTime.setText(intent.getStringExtra("OPEN"));
		inputPhone.setText(intent.getStringExtra("PHONE"));
		inputWeb.setText(intent.getStringExtra("WEB"));
		
		RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		RelativeLayout submitBtn = (RelativeLayout) findViewById(R.id.doneBtn);
		
		backBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		
		// Dispatches by view id: the done button submits and the back button closes the screen
		// without sending anything.
		if (v.getId() == R.id.doneBtn) {
			
			// With no active network only a toast is shown, and no client or task is created.
			if (!isNetworkAvailable()) {
				Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
			} else {
				// A fresh client is built on each submit so parameters from an earlier tap do not
				// pile up. The task takes this field when it is created, so it must be set before.
				client = new RestClient(getString(R.string.api_url));
				client.AddParam("rquest", "suggestEdit");
				// The user id comes from the local database, and the place id comes from the PID
				// extra rather than from any field.
				client.AddParam("uid", db.getUserDetails().get("uid"));
				client.AddParam("pid", intent.getStringExtra("PID"));
				client.AddParam("name", inputName.getText().toString());
				client.AddParam("address", inputAdd.getText().toString());
				client.AddParam("price", inputPrice.getText().toString());
				client.AddParam("styles", inputStyle.getText().toString());
				client.AddParam("services", inputSvc.getText().toString());
				client.AddParam("open", inputTime.getText().toString());
				client.AddParam("phone", inputPhone.getText().toString());
				client.AddParam("webiste", inputWeb.getText().toString());
				
				// A new task is needed on each tap, because an AsyncTask instance can execute only
				// once.
				task = new SuggestEdit();
				task.execute();
			}
			
		} else if (v.getId() == R.id.backBtn) {
			finish();
		}
		
	}
	
	public void onDestroy() {
		// A submit still running when the screen closes (rotation, logout) has its dialog taken
		// down here, so the window does not leak and onPostExecute's dismiss does nothing.
		if (task != null)
			task.mProgressDialog.dismiss();
		// Pairs with the registerReceiver call in onCreate; without it the receiver would outlive
		// the activity.
		unregisterReceiver(broadcast);
		super.onDestroy();
	}
	
	/**
	 * Check to see if the device has internet connection
	 * 
	 * @return TRUE if device is connected to Internet
	 *         FALSE if device is NOT connected to Internet
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // No active network gives false, and a network that is still connecting already counts as
	    // available.
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	
	/**
	 * Runs the submit request. onPreExecute and onPostExecute run on the UI thread, while
	 * doInBackground runs on a worker thread.
	 */
	private class SuggestEdit extends AsyncTask<Void, Integer, String> {
		private ProgressDialog mProgressDialog;
		// The client of the tap that started this task, which a later tap cannot replace.
		private RestClient client = SuggestEditActivity.this.client;

		@Override
		protected String doInBackground(Void... arg0) {
			// An exception from Execute is only printed. The response is still read, and
			// onPostExecute treats a null result as failure.
			try {
				client.Execute(RestClient.RequestMethod.POST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String response = client.getResponse();
			return response;
		}
		
		/**
		 * This runs on the UI thread inside execute(), so the dialog exists before onDestroy or
		 * onPostExecute can dismiss it.
		 */
		protected void onPreExecute(){
			mProgressDialog = new ProgressDialog(SuggestEditActivity.this);
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setMessage(getResources().getString(R.string.load_title));
			mProgressDialog.show();
		}

		protected void onPostExecute(final String response) {

			mProgressDialog.dismiss();
			// Only null versus non-null is checked. Any non-null body counts as success, closes
			// the screen, and its content is never examined.
			if (response != null) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.suggest_toast), Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.suggest_error), Toast.LENGTH_LONG).show();
			}
		}
	}

}
