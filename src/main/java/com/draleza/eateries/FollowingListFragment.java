/*
 * Shows the accounts a profile follows, the profile being named by the UID extra of the host
 * activity's intent. onCreateView builds a FollowAdapter over followingList and, when a network is
 * up, starts GetFollowing with a 30-second cancel timer. Pressing retry, or coming back from a
 * ProfileActivity that reports MODIFIED, starts the same pair again. GetFollowing sends a GET
 * request on a background thread, then on the main thread refills followingList and notifies the
 * adapter, or shows an empty-list or timeout message with retry. onPause cancels the task in the
 * task field, and onResume reruns a cancelled first load through the retry button.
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

/**
 * Same as FollowerListFragment but lists who the profile follows, using tag "following".
 */
public class FollowingListFragment extends Fragment {

	/**
	 * Changed in place by GetFollowing, which calls notifyDataSetChanged on the adapter built over
	 * this list afterwards.
	 */
	private ArrayList<User> followingList;
	private ListView followingLayout;
	private FollowAdapter followingListAdapter;
    private UserFunctions uf;
    private DatabaseHandler db;
    /**
     * Read from the host activity. Its UID extra is the profile being listed and decides which
     * empty-list message appears.
     */
    private Intent intent;
    private GetFollowing task;
    private TextView text;
    private Button retryBtn;
    private LinearLayout progress;


	public FollowingListFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.follows, container, false);
		uf = new UserFunctions(getActivity());
		db = new DatabaseHandler(getActivity());
		intent = getActivity().getIntent();
		progress = (LinearLayout) view.findViewById(R.id.progress);
		text = (TextView) view.findViewById(R.id.noresult);
		retryBtn = (Button) view.findViewById(R.id.retryBtn);
		followingLayout = (ListView) view.findViewById(R.id.followListView);
		followingList = new ArrayList<User>();
		followingListAdapter = new FollowAdapter(getActivity(), this.followingList, R.layout.follows_item);
		followingLayout.setAdapter(followingListAdapter);
		
		followingLayout.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The clicked User's UID opens ProfileActivity under request code 2, which
				// onActivityResult matches.
				User user = (User) followingLayout.getItemAtPosition(position);
				
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				intent.putExtra("UID", user.getUID());
				startActivityForResult(intent, 2);
				
			}
		});
		
		retryBtn.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	task = new GetFollowing();
				task.execute();
				// Kept in a local so the timer checks this exact task, not whatever the task field
				// holds 30 seconds later.
				final GetFollowing timed = task;
				
				Handler handler = new Handler();
				// After 30000 ms, a task still running is cancelled and the timeout text and retry
				// button appear; a finished task or a detached fragment is left alone.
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
		
		// Without a network no task starts here and only network_error is displayed.
		if(isNetworkAvailable()) {
			task = new GetFollowing();
			task.execute();
			final GetFollowing timed = task;
			
			Handler handler = new Handler();
			// Same guard as the retry path, applied to the first load.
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
		else {
			text.setText(getResources().getString(R.string.network_error));
			text.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only when request code 2 comes back OK with MODIFIED true and a network is
		// available; an absent MODIFIED extra reads as false.
		if (resultCode == Activity.RESULT_OK && requestCode == 2) {
			boolean modified = data.getBooleanExtra("MODIFIED", false);
			
			if(modified && isNetworkAvailable()) {
				task = new GetFollowing();
				task.execute();
				final GetFollowing timed = task;
				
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
	    // A connecting network counts as available; a null active network returns false.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	

	@Override
	public void onPause() {
		super.onPause();
		// A cancelled task never reaches onPostExecute, so the UI it would update stays in its
		// current state; onResume starts a cancelled first load again.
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
	 * Yields the raw response body. client is a field so onPostExecute can read the status code
	 * when that body is null.
	 */
	private class GetFollowing extends AsyncTask<Void, Integer, String> {

		private RestClient client;

	    @Override
		protected String doInBackground(Void... params) {

	    	client = new RestClient(getString(R.string.api_url));
			client.AddParam("rquest", "getFollows");
			// Sends the profile's UID with tag following; the viewer's uid is added as user only
			// when someone is logged in.
			client.AddParam("uid", intent.getStringExtra("UID"));
			client.AddParam("tag", "following");
			if(uf.isUserLoggedIn(getActivity())) {
				client.AddParam("user", db.getUserDetails().get("uid"));
			}

			// An exception is only printed; getResponse is read anyway and passed to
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
			// The spinner shows only while the list is empty, so refreshing a filled list leaves
			// its rows visible.
			if (followingList.isEmpty())
				progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String response) {

			progress.setVisibility(View.GONE);
			if (response != null) {
				
				if(!followingList.isEmpty())
					followingList.clear();
				
				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<User>>(){}.getType();
				// The TypeToken keeps the User element type for Gson, so each entry becomes a User
				// rather than a map.
				ArrayList<User> list = gson.fromJson(response, listType);
				
				if(followingList.size() > 0)
					followingList.clear();

				for (User user : list) {

					followingList.add(user);
				}
				followingListAdapter.notifyDataSetChanged();
				
			} else {
				
				// A null body with status 204 is treated as an empty result: the list clears and
				// no_following_you or no_following appears, depending on whether the logged-in uid
				// matches the UID extra. Any other status shows the timeout text with retry.
				if (client.getResponseCode() == 204) {
					followingList.clear();
					followingListAdapter.notifyDataSetChanged();
					text.setVisibility(View.VISIBLE);
					if(uf.isUserLoggedIn(getActivity()) && intent.getStringExtra("UID").equals(db.getUserDetails().get("uid"))) {
						text.setText(getActivity().getResources().getString(R.string.no_following_you));
						}
					else {
						text.setText(getActivity().getResources().getString(R.string.no_following));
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
