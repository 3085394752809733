/*
 * Loads suggested users for the stored user id with a GET request and shows them in a list. The
 * list is backed by userList through a FollowAdapter. Every load runs a GetFeaturedUsers task
 * paired with a 30-second watchdog that cancels it and shows a timeout message. Loads start in
 * onCreate when online, when retry is tapped, and on return from a profile that reports MODIFIED.
 * The task edits the shared userList in place and calls notifyDataSetChanged, so the adapter sees
 * the same list object. Tapping a row opens that user's profile with request code 2.
 */
package com.draleza.eateries;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SuggestedFriendsActivity extends Activity implements View.OnClickListener {
	
	/**
	 * The adapter receives this list instance once in onCreate, so it is only ever cleared and
	 * refilled in place, never reassigned.
	 */
	private ArrayList<User> userList;
	private FollowAdapter adapter;
	private ListView userLayout;
	private TextView text;
	private ProgressBar progress;
	private GetFeaturedUsers task;
	private Button retryBtn;
	private DatabaseHandler db;
	private BroadcastReceiver broadcast;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.hide();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("com.package.ACTION_LOGOUT");
	    // On the logout broadcast, this opens WelcomeActivity with CLEAR_TOP and finishes this
	    // screen. It is unregistered in onDestroy.
	    broadcast = new BroadcastReceiver(){
		    public void onReceive(Context context, Intent intent) {
		    	Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
			    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(i);
			    finish();
		    }
	    };
	    registerReceiver(broadcast, intentFilter);
		
		// GetFeaturedUsers reads the user id through this handler on its worker thread.
		db = new DatabaseHandler(this);
		
		setContentView(R.layout.friends_suggest);
		
		progress = (ProgressBar) findViewById(R.id.progress);
		text = (TextView) findViewById(R.id.noresult);
		
		retryBtn = (Button) findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);
		
		RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
		userList = new ArrayList<User>();
		userLayout = (ListView) findViewById(R.id.user_list);
		adapter = new FollowAdapter(this, userList, R.layout.follows_item);
		userLayout.setAdapter(adapter);
		
		userLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            @Override  
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {  
                // The row's item is the User stored in userList at that position. Request code 2
                // is the value onActivityResult checks for.
                User user = (User)userLayout.getItemAtPosition(position);  
                Intent intent = new Intent(SuggestedFriendsActivity.this, ProfileActivity.class);
                intent.putExtra("UID", user.getUID());
                startActivityForResult(intent, 2);  
            }  
        });         
		
		if (isNetworkAvailable()) {
			task = new GetFeaturedUsers();
			task.execute();
			final GetFeaturedUsers timed = task;
			// Watchdog: if the task is still RUNNING after 30000 ms (30 s), it is cancelled and
			// the timeout message and retry button are shown. The runnable checks the task it was
			// posted for, so it never cuts a later retry short.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
	        	@Override
	        	public void run() {
	            	if(timed.getStatus() == AsyncTask.Status.RUNNING) {
	                	timed.cancel(true);
	                	progress.setVisibility(View.GONE);
    					text.setVisibility(View.VISIBLE);
    					text.setText(getResources().getString(R.string.timeout));
    					retryBtn.setVisibility(View.VISIBLE);

                	}
	        	}
	    	}, 30000);   
			
		} else {
			// When offline at start, the list is hidden and the network error text is shown
			// instead, and no task is started.
			userLayout.setVisibility(View.GONE);
			text.setText(getResources().getString(R.string.network_error));
			text.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.backBtn) {
			finish();
		} else if (v.getId() == R.id.retryBtn) {
			// Runs the same load as onCreate with its own watchdog, but without a connectivity
			// check first. A new task is created because each AsyncTask runs only once.
			task = new GetFeaturedUsers();
			task.execute();
			final GetFeaturedUsers timed = task;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
	        	@Override
	        	public void run() {
	            	if(timed.getStatus() == AsyncTask.Status.RUNNING) {
	                	timed.cancel(true);
	                	progress.setVisibility(View.GONE);
    					text.setVisibility(View.VISIBLE);
    					text.setText(getResources().getString(R.string.timeout));
    					retryBtn.setVisibility(View.VISIBLE);

                	}
	        	}
	    	}, 30000);  
		}
		
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A reload happens only when all of these hold: result OK, request code 2, MODIFIED true,
    	// and a network is available. Otherwise nothing changes.
    	if (resultCode == RESULT_OK) {
        	if (requestCode == 2) {
        		boolean modified = data.getBooleanExtra("MODIFIED", false);
        		if (modified) {
        			if (isNetworkAvailable()) {
        				task = new GetFeaturedUsers();
            			task.execute();
            			final GetFeaturedUsers timed = task;
            			
            			Handler handler = new Handler();
            			handler.postDelayed(new Runnable() {
            	        	@Override
            	        	public void run() {
            	            	if(timed.getStatus() == AsyncTask.Status.RUNNING) {
            	                	timed.cancel(true);
            	                	progress.setVisibility(View.GONE);
            	                	// Unlike the other watchdogs, this one shows the timeout text
            	                	// and retry button only when the list is empty, so rows
            	                	// already loaded stay in view after a refresh times out.
            	                	if (userList.isEmpty()) {
            	                		text.setVisibility(View.VISIBLE);
                    					text.setText(getResources().getString(R.string.timeout));
                    					retryBtn.setVisibility(View.VISIBLE);
            	                	}

            	                	
            	            	}
            	        	}
            	    	}, 30000);  
            			
        			}
        		}
        	} 
    	}
	}
	
	/**
	 * Check to see if the device has internet connection
	 * 
	 * @return TRUE if device is connected to Internet
	 *         FALSE if device is NOT connected to Internet
	 */
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(broadcast);
	    super.onDestroy();
	}
	
	
	/**
	 * The client is built in doInBackground and kept in a field so that onPostExecute can read its
	 * response code.
	 */
	private class GetFeaturedUsers extends AsyncTask<Void, Integer, String> {
		private RestClient client;

		@Override
		protected String doInBackground(Void... arg0) {
			// Each load builds its own client, so parameters never carry over between loads.
			client = new RestClient(getString(R.string.api_url));
			client.AddParam("rquest", "getFeaturedUsers");
			client.AddParam("user", db.getUserDetails().get("uid"));
			try {
				client.Execute(RestClient.RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String response = client.getResponse();
			return response;
		}
		
		/**
		 * Clears any earlier message and retry button. The spinner shows only when the list is
		 * empty, so a refresh over existing rows runs without it.
		 */
		protected void onPreExecute(){
			text.setVisibility(View.GONE);
			retryBtn.setVisibility(View.GONE);
			if (userList.isEmpty()) {
				progress.setVisibility(View.VISIBLE);
			}
			
		}
		
		protected void onPostExecute(final String response) {
			
			progress.setVisibility(View.GONE);
			// The outcome depends on the HTTP code. 200 replaces the rows with the parsed array,
			// 204 empties the list and shows the no-suggestions text, and any other code shows the
			// timeout text with retry. For example, a 204 after an earlier 200 leaves an empty
			// list and the message.
			if (client.getResponseCode() == 200) {
				if (!userList.isEmpty()) {
					userList.clear();
				}
				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<User>>(){}.getType();
				// Gson fills each User from the JSON array by matching field names such as uID,
				// name and country.
				ArrayList<User> userList2 = gson.fromJson(response, listType);
				for (User user : userList2) {
					userList.add(user);
				}
				// Needed because userList was changed in place rather than handed to the adapter
				// anew.
				adapter.notifyDataSetChanged();
			} else if (client.getResponseCode() == 204) {
					userList.clear();
					adapter.notifyDataSetChanged();
					text.setText(getString(R.string.no_suggestions));
					text.setVisibility(View.VISIBLE);
			} else {
				text.setText(getString(R.string.timeout));
				text.setVisibility(View.VISIBLE);
				retryBtn.setVisibility(View.VISIBLE);
			}
			
		}

	}

}
