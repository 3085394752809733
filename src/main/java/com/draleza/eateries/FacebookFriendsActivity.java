/*
 * Shows which Facebook friends of the signed-in account also use the app, by chaining three
 * asynchronous steps. onCreate registers a logout receiver and binds userList to a FollowAdapter,
 * openSession opens the Facebook session and asks for the friend list, and getUsers runs
 * GetFacebookFriends with a 30-second watchdog. Results go into the same userList the adapter
 * reads, so a reload clears and refills it in place. The retry button and a modified profile both
 * start again at openSession, and onDestroy unregisters the receiver that onCreate registered.
 */
package com.draleza.eateries;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the app's users among the Facebook friends of the signed-in Facebook account: the friends'
 * ids go to "getFacebookFriends", which answers with those who use the app. Tapping a user opens
 * that profile.
 */
public class FacebookFriendsActivity extends Activity implements View.OnClickListener {

	/**
	 * The same ArrayList instance is handed to FollowAdapter, so it must be changed in place
	 * (clear, addAll) and never reassigned, or the adapter would go on showing the old list.
	 */
	private ArrayList<User> userList;
	private FollowAdapter adapter;
	private ListView userLayout;
	private TextView text;
	private ProgressBar progress;
	/**
	 * Holds only the newest fetch, since each getUsers call overwrites it.
	 */
	private GetFacebookFriends task;
	private Button retryBtn;
	private DatabaseHandler db;
	/**
	 * Kept as a field so onDestroy can unregister the exact receiver registered here.
	 */
	private BroadcastReceiver broadcast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature only works before setContentView, which is why this branch comes
		// before the layout is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.hide();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		// Finishing here, and clearing the stack above WelcomeActivity, keeps this screen from
		// staying open after a logout broadcast from elsewhere in the app.
		broadcast = new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent) {
				Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		};
		registerReceiver(broadcast, intentFilter);

		db = new DatabaseHandler(this);

		setContentView(R.layout.friends_facebook);

		progress = (ProgressBar) findViewById(R.id.progress);
		text = (TextView) findViewById(R.id.noresult);

		retryBtn = (Button) findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);

		findViewById(R.id.backBtn).setOnClickListener(this);

		userList = new ArrayList<User>();
		userLayout = (ListView) findViewById(R.id.user_list);
		adapter = new FollowAdapter(this, userList, R.layout.follows_item);
		userLayout.setAdapter(adapter);

		userLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				User user = (User)userLayout.getItemAtPosition(position);
				Intent intent = new Intent(FacebookFriendsActivity.this, ProfileActivity.class);
				intent.putExtra("UID", user.getUID());
				// Request code 2 is the code onActivityResult checks before it reloads the list.
				startActivityForResult(intent, 2);
			}
		});

		// Without a network no session is opened and nothing loads; the list is hidden and only
		// the network error text is shown.
		if (isNetworkAvailable()) {
			openSession();
		} else {
			userLayout.setVisibility(View.GONE);
			text.setText(getResources().getString(R.string.network_error));
			text.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the Facebook session (from the cached token, or through the Facebook login), keeps its
	 * token where logoutUser clears it, then fetches the account's friends.
	 */
	private void openSession() {
		text.setVisibility(View.GONE);
		retryBtn.setVisibility(View.GONE);
		// A reload keeps the current rows on screen instead of the spinner.
		if (userList.isEmpty()) {
			progress.setVisibility(View.VISIBLE);
		}
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// Only an opened session goes on to the friends request. A state that is neither
				// open nor carries an exception leaves the screen unchanged, so the spinner keeps
				// showing.
				if (session.isOpened()) {
					SharedPreferences.Editor edit = getSharedPreferences("FBSESSION", Context.MODE_PRIVATE).edit();
					edit.putString("fb_access_token", session.getAccessToken());
					edit.commit();
					Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback() {
						@Override
						public void onCompleted(List<GraphUser> users, Response response) {
							// A null list means the friends request failed. An empty friend list
							// still goes on, with an empty id string.
							if (users == null) {
								showRetry();
								return;
							}
							List<String> ids = new ArrayList<String>();
							for (GraphUser user : users) {
								ids.add(user.getId());
							}
							// The ids are joined with commas, so friends "12" and "34" are sent as
							// "12,34".
							getUsers(TextUtils.join(",", ids));
						}
					});
				} else if (exception != null) {
					showRetry();
				}
			}
		});
	}

	/**
	 * Leaves userList and its rows untouched, so a failed reload keeps the earlier results visible
	 * under the timeout text.
	 */
	private void showRetry() {
		progress.setVisibility(View.GONE);
		text.setText(getString(R.string.timeout));
		text.setVisibility(View.VISIBLE);
		retryBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Asks the server which of these Facebook ids belong to app users, giving up after 30 seconds.
	 */
	private void getUsers(String fbids) {
		task = new GetFacebookFriends();
		task.execute(fbids);
		// The watchdog checks the task started here, so it never cuts a later retry short.
		final GetFacebookFriends timed = task;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A task that has already finished is left alone. After cancel(true), AsyncTask
				// skips onPostExecute, so showRetry is the only screen update in that case.
				if(timed.getStatus() == AsyncTask.Status.RUNNING) {
					timed.cancel(true);
					showRetry();
				}
			}
		}, 30000);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backBtn) {
			finish();
		} else if (v.getId() == R.id.retryBtn) {
			openSession();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook login screen reports back here.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
		// A follow or unfollow on the profile changes this list's buttons.
		if (requestCode == 2 && resultCode == RESULT_OK
				&& data.getBooleanExtra("MODIFIED", false) && isNetworkAvailable()) {
			openSession();
		}
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager
			= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A connection that is still being set up counts as available.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcast);
		super.onDestroy();
	}

	/**
	 * 200 fills the list, 204 (no friend uses the app) shows the empty text, anything else the
	 * timeout text and retry.
	 */
	private class GetFacebookFriends extends AsyncTask<String, Integer, String> {
		private RestClient client;

		@Override
		protected String doInBackground(String... fbids) {
			// Created in doInBackground and read again in onPostExecute, which always runs after
			// it on the same task.
			client = new RestClient(getString(R.string.api_url));
			client.AddParam("rquest", "getFacebookFriends");
			client.AddParam("uid", db.getUserDetails().get("uid"));
			client.AddParam("fbids", fbids[0]);
			try {
				// A failed request is only printed; onPostExecute then decides from
				// getResponseCode alone.
				client.Execute(RestClient.RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return client.getResponse();
		}

		protected void onPostExecute(final String response) {
			progress.setVisibility(View.GONE);
			if (client.getResponseCode() == 200) {
				// Only a 200 clears the old rows; a 204 shows the empty text but leaves any
				// earlier rows as they were.
				userList.clear();
				Type listType = new TypeToken<ArrayList<User>>(){}.getType();
				ArrayList<User> userList2 = new Gson().fromJson(response, listType);
				userList.addAll(userList2);
				adapter.notifyDataSetChanged();
			} else if (client.getResponseCode() == 204) {
				text.setText(getString(R.string.no_fb_friends));
				text.setVisibility(View.VISIBLE);
			} else {
				showRetry();
			}
		}
	}
}
