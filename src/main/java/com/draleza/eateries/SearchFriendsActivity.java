/*
 * Lets the user search other users by name, shows the matches in a list and opens a profile when
 * one is tapped. A search runs as a background task that sends the typed text and the logged-in
 * user's uid to the REST API, then parses the JSON reply into User objects in the shared userList
 * behind the adapter. Each search, whether started by the key handler, the retry button or a
 * return from a modified profile, starts a new task and posts a 30-second check that cancels the
 * task if it is still running and shows a timeout message. A logout broadcast sends the user back
 * to the welcome screen and closes this one.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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

public class SearchFriendsActivity extends Activity implements View.OnClickListener {
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private BroadcastReceiver broadcast;
	private DatabaseHandler db;
	private ProgressBar progress;
	private TextView text;
	private ListView userLayout;
	private FollowAdapter adapter;
	/**
	 * Backing list shared with the adapter and changed in place; whether it is empty decides if
	 * the spinner and the refresh timeout text appear.
	 */
	private ArrayList<User> userList;
	private EditText searchField;
	private Button retryBtn;
	/**
	 * Overwritten by each new search, so onDestroy cancels only the latest one.
	 */
	private SearchFriends task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.hide();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		IntentFilter filter = new IntentFilter();
		// Any broadcast with this action, while the screen exists, sends the user to the welcome
		// screen.
		filter.addAction("com.package.ACTION_LOGOUT");
		broadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Intent frontpage = new Intent(getApplicationContext(),
						WelcomeActivity.class);
				// CLEAR_TOP finishes activities stacked above an existing welcome activity instead
				// of adding another on top.
				frontpage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(frontpage);
				finish();
			}
		};
		registerReceiver(broadcast, filter);
		db = new DatabaseHandler(this);
		setContentView(R.layout.friends_search);
		progress = (ProgressBar) findViewById(R.id.progress);
		text = (TextView) findViewById(R.id.noresult);
		retryBtn = (Button) findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);
		RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		userList = new ArrayList<User>();
		userLayout = (ListView) findViewById(R.id.user_list);
		// The adapter wraps userList itself, so clearing or adding to it and then calling
		// notifyDataSetChanged refreshes the rows.
		adapter = new FollowAdapter(this, userList, R.layout.follows_item);
		userLayout.setAdapter(adapter);
		// Load user profile by click
		userLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				User user = (User) userLayout.getItemAtPosition(position);
				Intent intent = new Intent(SearchFriendsActivity.this,
						ProfileActivity.class);
				intent.putExtra("UID", user.getUID());
				// Request code 2 is what onActivityResult checks before refreshing.
				startActivityForResult(intent, 2);
			}
		});
		// Enter or D-pad center key starts a search
		searchField = (EditText) findViewById(R.id.friend_name);
		searchField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning false for any other key lets the EditText handle normal typing.
				boolean handled = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					if (isNetworkAvailable()) {
						task = new SearchFriends();
						task.execute();
						// The timer checks this captured task, not the field, so a later search
						// does not change which task it may cancel.
						final SearchFriends timed = task;
						final Handler handler = new Handler();
						// After 30000 ms the task is cancelled only if still RUNNING; a finished
						// task leaves the screen untouched.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (timed.getStatus() == AsyncTask.Status.RUNNING) {
									timed.cancel(true);
									progress.setVisibility(View.GONE);
									text.setVisibility(View.VISIBLE);
									text.setText(getResources().getString(
											R.string.timeout));
									retryBtn.setVisibility(View.VISIBLE);
								}
							}
						}, 30000);
					} else {
						// Offline, no task is started; the list is hidden and the network error
						// text is shown.
						userLayout.setVisibility(View.GONE);
						text.setText(getResources().getString(
								R.string.network_error));
						text.setVisibility(View.VISIBLE);
					}
					handled = true;
					break;
				default:
					break;
				}
				return handled;
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backBtn) {
			finish();
		} else if (v.getId() == R.id.retryBtn) {
			// Retry starts a fresh task with the same 30-second watchdog, since a finished or
			// cancelled AsyncTask cannot run again.
			task = new SearchFriends();
			task.execute();
			final SearchFriends timed = task;
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (timed.getStatus() == AsyncTask.Status.RUNNING) {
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
		// Only request code 2 with RESULT_OK refreshes, and only when the result carries
		// MODIFIED as true.
		if (resultCode == RESULT_OK && requestCode == 2) {
			// A result without MODIFIED counts as false and does not refresh.
			boolean isModified = data.getBooleanExtra("MODIFIED", false);
			if (isModified && isNetworkAvailable()) {
				task = new SearchFriends();
				task.execute();
				final SearchFriends timed = task;
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (timed.getStatus() == AsyncTask.Status.RUNNING) {
							timed.cancel(true);
							progress.setVisibility(View.GONE);
							// On a refresh the timeout text appears only if there are no earlier
							// results, so existing rows stay on screen.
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

	// Search friends task
	private class SearchFriends extends AsyncTask<Void, Integer, String> {
		/**
		 * Kept as a field so onPostExecute can read the response code of the request made in
		 * doInBackground.
		 */
		private RestClient client;

		@Override
		protected String doInBackground(Void... arg0) {
			client = new RestClient(getString(R.string.api_url));
			// The query carries the request name, the uid stored in the local database and the
			// current search text as key.
			client.AddParam("rquest", "searchUserByName");
			client.AddParam("user", db.getUserDetails().get("uid"));
			client.AddParam("key", searchField.getText().toString());
			try {
				client.Execute(RestClient.RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return client.getResponse();
		}

		@Override
		protected void onPreExecute() {
			text.setVisibility(View.GONE);
			retryBtn.setVisibility(View.GONE);
			// The spinner shows only when the list is empty; a refresh over existing results runs
			// without it.
			if (userList.isEmpty())
				progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String response) {
			// A task cancelled by the watchdog gets onCancelled instead of this method, so a late
			// reply cannot overwrite the timeout message.
			progress.setVisibility(View.GONE);
			// 200 replaces the list with the parsed JSON array, 204 empties it and shows the
			// no-result text, and any other code shows timeout plus retry.
			if (client.getResponseCode() == 200) {
				userLayout.setVisibility(View.VISIBLE);
				if (!userList.isEmpty())
					userList.clear();
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<User>>() {
				}.getType();
				// The parsed list is copied into userList rather than replacing it, because the
				// adapter keeps that reference; a reply with two objects yields two rows.
				ArrayList<User> list = gson.fromJson(response, type);
				for (User user : list) {
					userList.add(user);
				}
				adapter.notifyDataSetChanged();
			} else if (client.getResponseCode() == 204) {
				userList.clear();
				adapter.notifyDataSetChanged();
				text.setText(getString(R.string.no_users));
				text.setVisibility(View.VISIBLE);
			} else {
				text.setText(getString(R.string.timeout));
				text.setVisibility(View.VISIBLE);
				retryBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network gives null; a network still connecting counts as available.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(broadcast);
		// A search still running would otherwise update the views of this closed screen.
		if (task != null)
			task.cancel(true);
		super.onDestroy();
	}
}
