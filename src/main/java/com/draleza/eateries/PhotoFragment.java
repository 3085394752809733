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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.RestClient;
import com.draleza.eateries.library.UserFunctions;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Shows in a grid the photos of one place (activity started with a "PID" extra) or of one user
 * (otherwise, using the "UID" extra). A tap opens PhotoViewActivity on that photo.
 */
public class PhotoFragment extends Fragment implements View.OnClickListener {

	private GridView photoLayout;
	private ArrayList<Photo> photoList;
	private PhotoAdapter photoListAdapter;
	private DatabaseHandler db;
	private UserFunctions userFunctions;
	private Intent intent;
	private GetPhotos task;
	private LinearLayout progress;
	private TextView text;
	private Button retryBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		View view = inflater.inflate(R.layout.photo_fragment, container, false);
		userFunctions = new UserFunctions(getActivity());
		db = new DatabaseHandler(getActivity());
		// The host activity's intent says whose photos to show: a place by PID, otherwise a user
		// by UID.
		intent = getActivity().getIntent();
		progress = (LinearLayout) view.findViewById(R.id.progress);
		text = (TextView) view.findViewById(R.id.noPhoto);
		retryBtn = (Button) view.findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);
		photoLayout = (GridView) view.findViewById(R.id.photoGridView);

		photoList = new ArrayList<Photo>();
		photoListAdapter = new PhotoAdapter(getActivity(), R.layout.photo_item, photoList);
		photoLayout.setAdapter(photoListAdapter);

		photoLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				// PhotoViewActivity reads the list back from photos.dat. It is written on the tap,
				// not after the fetch, because the place and profile screens share the file.
				try {
					OutputStreamWriter fo = new OutputStreamWriter(getActivity()
							.openFileOutput("photos.dat", Context.MODE_PRIVATE));
					// The INDEX sent below is a position in this same list, so the file must hold
					// the current photoList.
					fo.write(new Gson().toJson(photoList));
					fo.close();
				} catch (IOException e) {
					// Without the file the viewer has no list to open, so the tap is ignored.
					return;
				}
				Intent i = new Intent(getActivity(), PhotoViewActivity.class);
				i.putExtra("INDEX", position);
				// Request code 1 is matched in onActivityResult.
				startActivityForResult(i, 1);
			}
		});

		if (isNetworkAvailable()) {
			load();
		} else {
			text.setText(getResources().getString(R.string.network_error));
			text.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Starts the fetch, cancelled with a retry offer if it takes longer than 30 seconds.
	 */
	private void load() {
		task = new GetPhotos();
		task.execute();

		// The watchdog guards the fetch started here, not a newer one in the field task, and does
		// nothing once the fragment has left its activity.
		final GetPhotos fetch = task;
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded() && fetch.getStatus() == AsyncTask.Status.RUNNING) {
					fetch.cancel(true);
					progress.setVisibility(View.GONE);
					text.setVisibility(View.VISIBLE);
					text.setText(getResources().getString(R.string.timeout));
					retryBtn.setVisibility(View.VISIBLE);
				}
			}
		}, 30000);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The grid is reloaded only when the viewer reports "MODIFIED".
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if (data.getBooleanExtra("MODIFIED", false) && isNetworkAvailable()) {
				load();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.retryBtn) {
			load();
		}
	}

	private class GetPhotos extends AsyncTask<Void, Integer, String> {
		private RestClient client;

		@Override
		protected String doInBackground(Void... params) {
			client = new RestClient(getString(R.string.api_url));
			client.AddParam("rquest", "getPhotos");

			// Sending the viewer's uid lets the server fill in hasLiked for each photo.
			if (userFunctions.isUserLoggedIn(getActivity())) {
				client.AddParam("user", db.getUserDetails().get("uid"));
			}

			if (intent.getStringExtra("PID") != null) {
				client.AddParam("pid", intent.getStringExtra("PID"));
			} else {
				// PID wins when both extras are present.
				client.AddParam("uid", intent.getStringExtra("UID"));
			}

			try {
				client.Execute(RestClient.RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// After a failed request the response can be null. onPostExecute's first check then
			// fails.
			return client.getResponse();
		}

		@Override
		protected void onPreExecute() {
			text.setVisibility(View.GONE);
			retryBtn.setVisibility(View.GONE);

			// On a reload the old photos stay visible instead of the spinner.
			if (photoList.isEmpty()) {
				progress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(String json) {
			progress.setVisibility(View.GONE);

			// A server's error page is no list of photos: it takes the timeout branch below.
			if (json != null && client.getResponseCode() < 400) {
				Type listType = new TypeToken<ArrayList<Photo>>() {
				}.getType();
				ArrayList<Photo> list = new Gson().fromJson(json, listType);
				// Cleared in place, because the adapter holds this same ArrayList instance.
				photoList.clear();
				photoList.addAll(list);
				photoListAdapter.notifyDataSetChanged();
			} else if (client.getResponseCode() == 204) {
				// A deleted last photo leaves nothing to show.
				photoList.clear();
				photoListAdapter.notifyDataSetChanged();
				text.setVisibility(View.VISIBLE);
				text.setText(getResources().getString(R.string.no_photo));
			} else {
				text.setVisibility(View.VISIBLE);
				text.setText(getResources().getString(R.string.timeout));
				retryBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as available. A fetch started then can still
		// time out.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (task != null) {
			// A cancelled AsyncTask never runs onPostExecute, so no result reaches a paused
			// fragment. Its spinner stays on for onResume to see.
			task.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fetch that onPause cut short left its spinner on, so it starts again as a retry does.
		if (task != null && task.isCancelled() && progress.getVisibility() == View.VISIBLE) {
			load();
		}
	}
}
