/*
 * Lists the followers of the profile whose id arrives as the UID extra of the host activity's
 * intent, and reloads that list on demand. onCreateView attaches a FollowAdapter over followerList
 * and, when a network is available, starts a GetFollowers task with a 30-second timeout. The retry
 * button, and a ProfileActivity result that reports a change, start the same task and timeout
 * again. GetFollowers fetches the list with a GET request; its onPostExecute either refills
 * followerList and notifies the adapter or shows a no-followers or timeout message. The task field
 * holds the latest task, which onPause cancels and onResume may restart.
 */
package com.draleza.eateries;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.RestClient;
import com.draleza.eateries.library.UserFunctions;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FollowerListFragment extends Fragment {
	
	/**
	 * Filled in place by GetFollowers, which then calls notifyDataSetChanged on the adapter built
	 * over it.
	 */
	private ArrayList<User> followerList;
	private ListView followerLayout;
	private FollowAdapter followerListAdapter;
    private UserFunctions uf;
    private DatabaseHandler db;
    /**
     * The host activity's intent. Its UID extra names the profile whose followers are loaded and
     * is compared with the logged-in user's id to pick the empty-list message.
     */
    private Intent intent;
    private GetFollowers task;
    private TextView text;
    private Button retryBtn;
    private LinearLayout progress;

	public FollowerListFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.follows, container, false);
		uf = new UserFunctions(getActivity());
		db = new DatabaseHandler(getActivity());
		intent = getActivity().getIntent();
		progress = (LinearLayout) view.findViewById(R.id.progress);
		retryBtn = (Button) view.findViewById(R.id.retryBtn);
		text = (TextView) view.findViewById(R.id.noresult);
		followerLayout = (ListView) view.findViewById(R.id.followListView);
		followerList = new ArrayList<User>();
		
		followerListAdapter = new FollowAdapter(getActivity(), this.followerList, R.layout.follows_item);
		followerLayout.setAdapter(followerListAdapter);
		
		followerLayout.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Each item is a User; its UID opens ProfileActivity with request code 2, the code
				// onActivityResult checks for.
				User user = (User) followerLayout.getItemAtPosition(position);
				
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				intent.putExtra("UID", user.getUID());
				startActivityForResult(intent, 2);
				
			}
		});
		
		
		retryBtn.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	task = new GetFollowers();
				task.execute();
				// The timeout reads this local copy rather than the task field, so it checks the
				// task started here even after another click has replaced the field.
				final GetFollowers timed = task;
				
				Handler handler = new Handler();
				// After 30000 ms (30 seconds), a task still running is cancelled and the timeout
				// message and retry button are shown. A task that already finished, a later task and
				// a detached fragment are left alone.
				handler.postDelayed(new Runnable() {
				    public void run() {
				        if (isAdded() && timed.getStatus() == AsyncTask.Status.RUNNING) {
				            timed.cancel(true);
				            progress.setVisibility(View.GONE);
				            text.setVisibility(View.VISIBLE);
				            text.setText(getResources().getString(R.string.timeout));
				            retryBtn.setVisibility(View.VISIBLE);
				        }
				    }
				}, 30000);
		    }
		});
		
		// Without a network no task is started here; only the network_error text is shown.
		if(isNetworkAvailable()) {
			task = new GetFollowers();
			task.execute();
			final GetFollowers timed = task;

			Handler handler = new Handler();
			// The same 30-second guard as the retry path, bound to this first task.
			handler.postDelayed(new Runnable() {
				public void run() {
					if (isAdded() && timed.getStatus() == AsyncTask.Status.RUNNING) {
						timed.cancel(true);
						progress.setVisibility(View.GONE);
						text.setVisibility(View.VISIBLE);
						text.setText(getResources().getString(
								R.string.timeout));
						retryBtn.setVisibility(View.VISIBLE);
					}
				}
			}, 30000);
			
		}
		else {
			text.setText(getResources().getString(R.string.network_error));
			text.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reload happens only for request code 2 with MODIFIED set to true, and only when a
		// network is available; a missing MODIFIED extra counts as false.
		if (resultCode == Activity.RESULT_OK && requestCode == 2) {
			boolean modified = data.getBooleanExtra("MODIFIED", false);
			
			if(modified && isNetworkAvailable()) {
				task = new GetFollowers();
				task.execute();
				final GetFollowers timed = task;
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
				    public void run() {
				        if (isAdded() && timed.getStatus() == AsyncTask.Status.RUNNING) {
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
	}
	
	public boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A network that is still connecting also counts as available; no active network gives
	    // false.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling a task that has already finished has no effect. A cancelled task skips
		// onPostExecute, so onResume starts a cancelled first load again.
		if(task!=null){
			task.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A first load that onPause cancelled, its spinner still up, starts again as a retry does.
		if(task!=null && task.isCancelled() && progress.getVisibility() == View.VISIBLE)
			retryBtn.performClick();
	}
	
	/**
	 * Returns the raw response body. client is kept as a field so onPostExecute can read the HTTP
	 * status when the body is null.
	 */
	private class GetFollowers extends AsyncTask<Void, Integer, String> {

		private RestClient client;

	    @Override
		protected String doInBackground(Void... params) {

	    	client = new RestClient(getString(R.string.api_url));
			client.AddParam("rquest", "getFollows");
			// The parameters are the profile's UID, tag followers and, only for a logged-in
			// viewer, that viewer's uid as user.
			client.AddParam("uid", intent.getStringExtra("UID"));
			client.AddParam("tag", "followers");
			if(uf.isUserLoggedIn(getActivity())) {
				client.AddParam("user", db.getUserDetails().get("uid"));
			}

			// A failed request is only printed; whatever getResponse then returns still reaches
			// onPostExecute.
			try {
				client.Execute(RestClient.RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String json = client.getResponse();
			
			return json;

		}

		@Override
		protected void onPreExecute() {
			text.setVisibility(View.GONE);
			retryBtn.setVisibility(View.GONE);
			// The spinner appears only for an empty list, so a reload after returning from a
			// profile keeps the current rows on screen while it runs.
			if (followerList.isEmpty())
				progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String response) {

			progress.setVisibility(View.GONE);
			if (response != null) {	
				
				if(!followerList.isEmpty())
					followerList.clear();
				
				Gson gson = new Gson();
				// The TypeToken subclass keeps the element type, so Gson builds User objects
				// instead of generic maps.
				Type listType = new TypeToken<ArrayList<User>>(){}.getType();
				ArrayList<User> list = gson.fromJson(response, listType);

				for (User user : list) {

					followerList.add(user);
				}
				followerListAdapter.notifyDataSetChanged();
			}else {
				
				// A null body with status 204 means no followers: the list is emptied and a
				// message shown. no_followers_you is used when the logged-in uid equals the UID
				// extra, no_followers otherwise. Any other status is shown like a timeout and
				// offers retry.
				if (client.getResponseCode() == 204) {
					followerList.clear();
					followerListAdapter.notifyDataSetChanged();
					text.setVisibility(View.VISIBLE);
					if(uf.isUserLoggedIn(getActivity()) && intent.getStringExtra("UID").equals(db.getUserDetails().get("uid"))) {
						text.setText(getActivity().getResources().getString(R.string.no_followers_you));
						}
					else {
						text.setText(getActivity().getResources().getString(R.string.no_followers));
						}
				} else {
					text.setVisibility(View.VISIBLE);
					text.setText(getResources().getString(
							R.string.timeout));
					retryBtn.setVisibility(View.VISIBLE);
				}

			}
		}
	}
}
