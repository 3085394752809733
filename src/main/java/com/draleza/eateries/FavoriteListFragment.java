/*
 * Lists a user's favourite places, fetched from the API for the UID extra of the host activity's
 * intent and decoded from JSON into the list behind the adapter. Each load runs as a GetFavorites
 * task with a 30-second watchdog that cancels it and shows a timeout message with a retry button.
 * onPause cancels the running task and onResume restarts an interrupted first load; coming back
 * from a place view with MODIFIED true reloads the list. Tapping a row opens PlaceViewActivity
 * with the place's fields, using the _Vi text variants when the language is vi.
 */
package com.draleza.eateries;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.draleza.eateries.library.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FavoriteListFragment extends Fragment{

	// For language
	private SharedPreferences languagepref;
	/**
	 * Read once when the view is created; it decides which variant of each text field goes into
	 * the detail intent.
	 */
	private String language;

	private LinearLayout progress;
	private Button retryBtn;
	private TextView text;

	/**
	 * Latest load started; onPause cancels it and onResume checks its state.
	 */
	private GetFavorites task;
	/**
	 * Shared with the adapter, so onPostExecute refills this same list and then notifies the
	 * adapter.
	 */
	private ArrayList<Place> mPlaceList;
	private ListView mPlaceLayout;
	private PlaceAdapter mPlaceListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favorite_list, container, false);

		languagepref = getActivity().getSharedPreferences("language", Context.MODE_PRIVATE);
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());

		progress = (LinearLayout)view.findViewById(R.id.progress);
		retryBtn = (Button)view.findViewById(R.id.retryBtn);
		text = (TextView)view.findViewById(R.id.searchResult);
		mPlaceLayout = (ListView)view.findViewById(R.id.spotListView);
		mPlaceList = new ArrayList<Place>();
		mPlaceListAdapter = new PlaceAdapter(getActivity(), R.layout.place_item, mPlaceList);
		mPlaceLayout.setAdapter(mPlaceListAdapter);
		mPlaceLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// getItemAtPosition returns the adapter's Place for the tapped row.
				Place place = (Place)mPlaceLayout.getItemAtPosition(position);

				Intent i = new Intent(getActivity(), PlaceViewActivity.class);
				i.putExtra("PID", place.getPlaceID());
				i.putExtra("MID", place.getMenuID());
				i.putExtra("FSQID", place.getFsqID());
				i.putExtra("LAT", place.getLat());
				i.putExtra("LNG", place.getLng());
				i.putExtra("NAME", place.getName());
				i.putExtra("OPEN", place.getOpenHour());
				i.putExtra("PRICE", place.getPrice());
				i.putExtra("RATE", place.getRating());
				i.putExtra("RATE_NO", place.getRatingNo());
				i.putExtra("PHONE", place.getPhone());
				i.putExtra("WEB", place.getWebsite());
				i.putExtra("PHOTO", place.getPhoto());
				i.putExtra("FAV", place.isFav());
				i.putExtra("CAT", place.getCategory());
				i.putExtra("CAT_VI", place.getCategoryVi());
				i.putExtra("BOOKMARK", place.isBookmarked());
				// Only the fields that have _Vi getters change with the language; all others are
				// passed as stored.
				if(language.equals("vi")) {
					i.putExtra("ADD", place.getAddressVi());
					i.putExtra("DESC", place.getDescriptionVi());
					i.putExtra("CUISINE", place.getCuisineVi());
					i.putExtra("SUBCAT", place.getSubcatVi());
					i.putExtra("STYLE", place.getStyleVi());
					i.putExtra("OCC", place.getOccasionsVi());
					i.putExtra("SVC", place.getServicesVi());
				} else {
					i.putExtra("ADD", place.getAddress());
					i.putExtra("DESC", place.getDescription());
					i.putExtra("CUISINE", place.getCuisine());
					i.putExtra("SUBCAT", place.getSubcat());
					i.putExtra("STYLE", place.getStyle());
					i.putExtra("OCC", place.getOccasions());
					i.putExtra("SVC", place.getServices());
				}
				// Request code 2 is matched in onActivityResult to reload after changes.
				startActivityForResult(i, 2);
			}
		});

		retryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A retry builds a new task, because an AsyncTask that has finished or been
				// cancelled cannot be executed again.
				task = new GetFavorites();
				task.execute();
				final GetFavorites timed = task;

				// Timeout after 30 sec
				Handler h = new Handler();
				// Cancels this request if it is still running after 30 s and shows the timeout
				// message with a retry button; a later load or a detached fragment is left alone.
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(isAdded() && timed.getStatus() == AsyncTask.Status.RUNNING){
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

		// Without a connection no request is made and only the network error text is shown.
		if(isNetworkAvailable()){
			task = new GetFavorites();
			task.execute();
			final GetFavorites timed = task;

			// Timeout after 30 sec
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					// isAdded guards getResources and the views, which can no longer be used once
					// the fragment has left its activity.
					if(isAdded() && timed.getStatus() == AsyncTask.Status.RUNNING){
						timed.cancel(true);
						progress.setVisibility(View.GONE);
						text.setVisibility(View.VISIBLE);
						text.setText(getResources().getString(R.string.timeout));
						retryBtn.setVisibility(View.VISIBLE);
					}
				}
			}, 30000);
		} else{
			text.setText(getResources().getString(R.string.network_error));
			text.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// MODIFIED comes back in the place view's result; an unchanged return or a missing network
		// keeps the current list.
		if(requestCode == 2 && resultCode == Activity.RESULT_OK) {
			boolean modified = data.getBooleanExtra("MODIFIED", false);
			if(modified && isNetworkAvailable()){
				task = new GetFavorites();
				task.execute();
				final GetFavorites timed = task;

				// Timeout after 30 sec
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(isAdded() && timed.getStatus() == AsyncTask.Status.RUNNING){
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

	@Override
	public void onPause() {
		super.onPause();
		// After cancel, AsyncTask does not call onPostExecute, so the spinner stays up; onResume
		// relies on that state to spot an interrupted load.
		if(task!=null)
			task.cancel(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A first load that onPause cancelled, its spinner still up, starts again as a retry does.
		if(task!=null && task.isCancelled() && progress.getVisibility() == View.VISIBLE)
			retryBtn.performClick();
	}

	/**
	 * Returns true while any network is connected or connecting; it does not check that the API
	 * itself answers.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)
				getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	// AsyncTask for fetching the user's favorite places
	private class GetFavorites extends AsyncTask<Void, Integer, String>{

		private RestClient client;

		@Override
		protected String doInBackground(Void... params) {
			// The user id comes from the host activity's UID extra, so the favourites shown belong
			// to whoever that activity was opened for.
			Intent i = getActivity().getIntent();

			client = new RestClient(getString(R.string.api_url));
			client.AddParam("rquest", "getFavorites");
			client.AddParam("uid", i.getStringExtra("UID"));
			// Errors during Execute are only logged; whatever getResponse then holds is returned,
			// and onPostExecute treats null as no data.
			try {
				client.Execute(RestClient.RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String response = client.getResponse();

			return response;

		}

		@Override
		protected void onPreExecute() {
			text.setVisibility(View.GONE);
			retryBtn.setVisibility(View.GONE);
			// The spinner shows only on an empty list, so a reload after a change keeps the old
			// rows visible until the new ones arrive.
			if(mPlaceList.isEmpty())
				progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			progress.setVisibility(View.GONE);
			if(result!=null){
				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<Place>>() {}.getType();
				// The body is parsed as a JSON array of Place objects; the list is cleared and
				// refilled in place because the adapter holds this same instance.
				List<Place> posts = gson.fromJson(result, listType);
				if(mPlaceList.size() > 0){
					mPlaceList.clear();
				}

				for (Place post : posts) {
					mPlaceList.add(post);
				}
				mPlaceListAdapter.notifyDataSetChanged();
			}else if(client.getResponseCode() == 204){
				mPlaceList.clear();
				mPlaceListAdapter.notifyDataSetChanged();
				text.setVisibility(View.VISIBLE);
				text.setText(getActivity().getResources().getString(R.string.no_fav));
			}else {
				text.setVisibility(View.VISIBLE);
				text.setText(getResources().getString(R.string.timeout));
				retryBtn.setVisibility(View.VISIBLE);
			}
		}

	}
}
