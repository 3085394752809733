package com.draleza.eateries;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draleza.eateries.library.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Lists the dishes of the menu whose id comes from the activity's "MID" extra, with a 30 second
 * timeout and a retry button.
 */
public class PlaceMenuFragment extends Fragment {
	private GetMenu task;
	private ProgressBar progress;
	private Button retryBtn;
	private ListView mMenuLayout;
	private MenuAdapter mMenuAdapter;
	private ArrayList<Dish> mMenu;
	private TextView text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	   		Bundle savedInstanceState) {
		// Inflate the layout for this fragment
    	View view = inflater.inflate(R.layout.menu_fragment, container, false);
		text = (TextView) view.findViewById(R.id.noMenu);
		progress = (ProgressBar) view.findViewById(R.id.loading);
		retryBtn = (Button) view.findViewById(R.id.retryBtn);
		mMenuLayout = (ListView) view.findViewById(R.id.menuView);
		mMenu = new ArrayList<Dish>();
		mMenuAdapter = new MenuAdapter(getActivity(), R.layout.dish_item, mMenu);
		mMenuLayout.setAdapter(mMenuAdapter);
	    
		final String id = getActivity().getIntent().getStringExtra("MID");
	   	task = new GetMenu();
	   	task.execute(id);   	
	   	final GetMenu timed = task;
	   	
	   	//Cancel the task if it is still running after 30 seconds
		Handler handler = new Handler();
		// After 30 seconds this request, if still running, is cancelled and the timeout message with
		// retry is shown; a finished task, a later retry and a detached fragment are left alone.
		handler.postDelayed(new Runnable() {
		     public void run() {
		    	 if(isAdded() && timed.getStatus() == AsyncTask.Status.RUNNING){
		    		timed.cancel(true);
		    		progress.setVisibility(View.GONE);
					text.setVisibility(View.VISIBLE);
					text.setText(getResources().getString(R.string.timeout));
					retryBtn.setVisibility(View.VISIBLE);
		    	} 
		      }
		}, 30 * 1000);
		
		retryBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// A fresh task is needed because an AsyncTask can execute only once.
				task = new GetMenu();
				task.execute(id);
				final GetMenu timed = task;
				//Cancel the task if it is still running after 30 seconds
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
				     public void run() {
				    	 if(isAdded() && timed.getStatus() == AsyncTask.Status.RUNNING){
				    		timed.cancel(true);
				    		progress.setVisibility(View.GONE);
							text.setVisibility(View.VISIBLE);
							text.setText(getResources().getString(R.string.timeout));
							retryBtn.setVisibility(View.VISIBLE);
				    	} 
				    }
				}, 30 * 1000);	
			}	
		});
		return view;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Cancelling on pause keeps onPostExecute from touching views after the fragment leaves
		// the screen; onResume starts a load cut off here again.
		if (task != null) {
			task.cancel(true);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// A load that onPause cancelled, its spinner still up, starts again as a retry does.
		if (task != null && task.isCancelled() && progress.getVisibility() == View.VISIBLE)
			retryBtn.performClick();
	}
	
	
	private class GetMenu extends AsyncTask<String, Integer, String> {
    	private RestClient client;
		@Override
	    protected String doInBackground(String... ids) {  
			client = new RestClient(getString(R.string.api_url));
			client.AddParam("rquest", "getMenu");
			client.AddParam("mID", ids[0].trim());
			try {
				client.Execute(RestClient.RequestMethod.GET);
			} catch (Exception e) { e.printStackTrace();}		

	    	String json = client.getResponse();
			return json;
	    }
		
		@Override
	    protected void onPreExecute() {
	    	retryBtn.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
	    }
		
		@Override
	    protected void onPostExecute(String json) {
	    	progress.setVisibility(View.GONE);
			// A server's error page is no menu: it takes the timeout branch below.
			if(json!=null && client.getResponseCode() < 400){
				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<Dish>>(){}.getType();
      		  	ArrayList<Dish> menu = gson.fromJson(json, listType);
      		  
      		  	// Results are appended, so the list keeps any dishes already loaded.
      		  	for (Dish dish : menu) {
      		  		mMenu.add(dish);
      		  	}
      		  	mMenuAdapter.notifyDataSetChanged();
			} else {
				// 204 means the menu is empty: the no-menu text shows, in place of any earlier
				// timeout message, and no retry is offered. Other failures count as a timeout.
				if(client.getResponseCode() == 204) {
					text.setVisibility(View.VISIBLE);
					text.setText(getResources().getString(R.string.no_menu));
				} else {
					text.setVisibility(View.VISIBLE);
	    	       	text.setText(getResources().getString(R.string.timeout));
					retryBtn.setVisibility(View.VISIBLE);
				}
	    	}
		}
	}

}
