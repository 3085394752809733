/*
 * Collects the constraints for a restaurant search. Three spinners set purpose, occasion and
 * cuisine, two seek bars set a maximum price and distance, and a small map shows the search point.
 * Spinner positions are turned into value strings through parallel *_values arrays, and the seek
 * bars write their progress into maxPrice and maxDistance. Tapping the map, its marker or the
 * location area opens SelectLocationActivity with the current point under request code 1, and the
 * result moves the point and redraws the marker. OK hands every constraint, plus the labels shown
 * to the user, to PlaceListActivity and closes this screen. onResume shows a Google Play services
 * error dialog when the services are unavailable.
 */
package com.draleza.eateries;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class AdvancedExploreActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener{
	
	/**
	 * Request code passed to getErrorDialog in onResume.
	 */
	final int RQS_GooglePlayServices = 1;
	// Google Map
    private GoogleMap myMap;
    
    // Current user location
    private double lat,lng;
    
    private Spinner inputPurpose, inputOccasion, inputCuisine;
	/**
	 * Hold the value strings from the *_values arrays, not the labels on screen; onNothingSelected
	 * sets them to "".
	 */
	private String purpose, occasion, cuisine;
	
	private BroadcastReceiver broadcast;
	
	/**
	 * Set straight from seek bar progress. A value of 0 is shown to the user with the undefined
	 * label.
	 */
	private int maxPrice, maxDistance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
  
        super.onCreate(savedInstanceState);
        
        // Title handling comes first, because requestWindowFeature must run before setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		    ActionBar actionBar = getActionBar();
		    actionBar.hide();
		} else {
		   //Remove title bar
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		setContentView(R.layout.advanced_explore);
		
		IntentFilter intentFilter = new IntentFilter();
        // The same logout action as the other screens, so one broadcast closes this screen too.
        intentFilter.addAction("com.package.ACTION_LOGOUT"); 
		
        broadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
        		//stop the user from returning to the previous screen by pressing back button
	    		Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
	    		// CLEAR_TOP removes the activities above an existing WelcomeActivity, so back
	    		// cannot return here after logout.
	    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(i);
	    		finish();
            }
        };
		
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(broadcast, intentFilter);
        
        // back and ok buttons
        RelativeLayout backBtn = (RelativeLayout)findViewById(R.id.backBtn); 
        RelativeLayout okBtn = (RelativeLayout)findViewById(R.id.btn_ok); 
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        
        // select purpose
		inputPurpose = (Spinner)findViewById(R.id.select_purpose);
        ArrayAdapter<CharSequence> purpose_adapter = ArrayAdapter.createFromResource(
        		this, R.array.purposes, android.R.layout.simple_spinner_item);
        purpose_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inputPurpose.setAdapter(purpose_adapter);
        // This activity listens to all three spinners; onItemSelected tells them apart by the
        // parent view's id.
        inputPurpose.setOnItemSelectedListener(this);
        
        // select occasion
		inputOccasion = (Spinner)findViewById(R.id.select_occasion);
        ArrayAdapter<CharSequence> occ_adapter = ArrayAdapter.createFromResource(
        		this, R.array.occasions, android.R.layout.simple_spinner_item);
        occ_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inputOccasion.setAdapter(occ_adapter);
        inputOccasion.setOnItemSelectedListener(this);
        
        // select cuisine
		inputCuisine = (Spinner)findViewById(R.id.select_cuisine);
        ArrayAdapter<CharSequence> cusine_adapter = ArrayAdapter.createFromResource(
        		this, R.array.cuisines, android.R.layout.simple_spinner_item);
        cusine_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inputCuisine.setAdapter(cusine_adapter);
        inputCuisine.setOnItemSelectedListener(this);
        
        // select max price
        maxPrice = 0;
        maxDistance = 0;
    	SeekBar sb = (SeekBar)findViewById(R.id.select_price);
    	// Price runs from 0 to 1000 and starts at 0, which matches maxPrice above.
    	sb.setMax(1000);
    	sb.setProgress(0);
    	sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    		
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress,
    				boolean fromUser) {
    			TextView text = (TextView)findViewById(R.id.max_price);
				// For example, progress 250 shows "250" followed by the dong string, while 0 shows
				// the undefined text.
				if (progress == 0)
    				text.setText(AdvancedExploreActivity.this.getString(R.string.undefined));
    			else
    				text.setText(Integer.toString(progress) + getResources().getString(R.string.dong));
				maxPrice = progress;
    		}
    		
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {
    			
    		}
    		
    		@Override
    		public void onStopTrackingTouch(SeekBar seekBar) {
    			
    		}
    	});
    	
    	
    	LinearLayout mapArea = (LinearLayout)findViewById(R.id.selectLocation); 
        // A third way to open the location picker, alongside tapping the map and the marker.
        mapArea.setOnClickListener(this);
    	
    	 /* Get Map from support fragment manager*/
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        
		// getMap may return null when Google Play services is unavailable; the map calls below are
		// then skipped, so onCreate ends and onResume can show the error dialog.
		myMap = mapFragment.getMap();
		
		
		
		// The map calls are guarded because myMap stays null when Play services is unavailable;
		// onActivityResult uses myMap without this guard.
		if (myMap != null){
     // open the location picker on map click
		myMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng location) {
				Intent intent = new Intent(AdvancedExploreActivity.this, SelectLocationActivity.class);
    			intent.putExtra("LAT", lat);
    			intent.putExtra("LNG", lng);
    			// Request code 1 is what onActivityResult checks before taking the new point.
    			startActivityForResult(intent, 1);
			}
		});
		
		// set map type as normal
		myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
		myMap.getUiSettings().setZoomControlsEnabled(false);
		}
		
		// get starting location
		Intent intent = getIntent();
		// These fixed coordinates are used only when the launching intent carries no LAT or LNG
		// extra.
		lat = intent.getDoubleExtra("LAT",21.026325);
		lng = intent.getDoubleExtra("LNG", 105.853376);
		
		// The marker needs lat and lng, so it is added only after they are read from the intent
		// above.
		if (myMap != null){
		// add marker
		myMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory
                .fromResource(R.drawable.ic_pin)).position(new LatLng(lat,lng)));
		
		myMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				Intent intent = new Intent(AdvancedExploreActivity.this, SelectLocationActivity.class);
    			intent.putExtra("LAT", lat);
    			intent.putExtra("LNG", lng);
    			startActivityForResult(intent, 1);
    			// Returning true consumes the click, so the map's default marker behaviour, such
    			// as the info window and recentring, does not run.
    			return true;
			}
		});
		
		// move camera
		myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 16));
		}
		
		SeekBar seek = (SeekBar)findViewById(R.id.select_distance);
    	// Distance runs from 0 to 10 and starts at 2.
    	seek.setMax(10);
    	seek.setProgress(2);
    	// Set by hand because setProgress above runs before the listener is attached, so the
    	// listener never reports the starting value.
    	maxDistance = 2;
    	seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    		
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress,
    				boolean fromUser) {
    			TextView text = (TextView)findViewById(R.id.distance);
				if (progress == 0)
    				text.setText(AdvancedExploreActivity.this.getString(R.string.undefined));
    			else
    				text.setText(Integer.toString(progress) + " " + AdvancedExploreActivity.this.getString(R.string.km));
				maxDistance = progress;
				
    		}
    		
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {
    			
    		}
    		
    		@Override
    		public void onStopTrackingTouch(SeekBar seekBar) {
    			
    		}
    	});

	}
    
    /*
     * Called when a view has been clicked.
     * 
     * @param v 
     * 		  The view that was clicked.
     */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_ok){
			Intent intent = new Intent(this, PlaceListActivity.class);
			// The extras carry the raw value strings and numbers, and under the SELECTED_* keys
			// the display labels for the same positions.
			intent.putExtra("TAG", "constraint_based");
			intent.putExtra("PURPOSE", purpose);
			intent.putExtra("OCCASION", occasion);
			intent.putExtra("CUISINE", cuisine);
			intent.putExtra("PRICE", maxPrice);
			intent.putExtra("DISTANCE", maxDistance);
			intent.putExtra("LAT", lat);
			intent.putExtra("LNG", lng);
			
			String[] purposes = getResources().getStringArray(R.array.purposes);
			// Labels are taken from the same arrays the spinner adapters were built from, so the
			// selected position indexes the shown label.
			intent.putExtra("SELECTED_PURPOSE",purposes[inputPurpose.getSelectedItemPosition()]);
			
			String[] occasions = getResources().getStringArray(R.array.occasions);
			intent.putExtra("SELECTED_OCC",occasions[inputOccasion.getSelectedItemPosition()]);
			
			String[] cuisines = getResources().getStringArray(R.array.cuisines);
			intent.putExtra("SELECTED_CUISINE",cuisines[inputCuisine.getSelectedItemPosition()]);
			
			startActivity(intent);
			// Finishing here means back from the result list skips this screen.
			finish();
		} else if (v.getId() == R.id.selectLocation){
			Intent intent = new Intent(this, SelectLocationActivity.class);
			intent.putExtra("LAT", lat);
			intent.putExtra("LNG", lng);
			startActivityForResult(intent,1);
		} else if (v.getId() == R.id.backBtn){
			finish();
		}
			
	}
	
	/*
     * Retrieve and display the selected location
     */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// The current values serve as defaults, so a result without LAT or LNG keeps the old
			// point.
			lat = data.getDoubleExtra("LAT", lat);
			lng = data.getDoubleExtra("LNG", lng);
			// Clearing first removes the old marker, so only the new point is shown.
			myMap.clear();
			 //add marker
			myMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory
            .fromResource(R.drawable.ic_pin)).position(new LatLng(lat,lng)));
			myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 16));
		}
	}
	
	/*
     * Called when the Activity is entering the resumed state
     */
    @Override
	public void onResume(){
    	super.onResume();
    	
    	// Checked on every resume, so the error dialog can reappear each time the screen comes
    	// back.
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()); 
    	if (resultCode != ConnectionResult.SUCCESS){
    		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
            		resultCode, this, RQS_GooglePlayServices);
    		// getErrorDialog can return null for some result codes, so a dialog is shown only when
    		// one exists.
    		if (errorDialog != null){
    			errorDialog.show();
    		}
    	}
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(broadcast);
        super.onDestroy();
    }
    
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Each *_values array is parallel to its display array: position pos in R.array.purposes
		// maps to position pos in purposes_values, and likewise for occasion and cuisine.
		if (parent.getId() == R.id.select_purpose){
			String[] values = getResources().getStringArray(R.array.purposes_values);
			purpose = values[pos];
		} else if (parent.getId() == R.id.select_occasion){
			String[] values = getResources().getStringArray(R.array.occasions_values);
			occasion = values[pos];
		} else if (parent.getId() == R.id.select_cuisine){
			String[] values = getResources().getStringArray(R.array.cuisines_values);
			cuisine = values[pos];
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (parent.getId() == R.id.select_purpose){
			// An empty string, not null, is sent to PlaceListActivity when a spinner reports
			// nothing selected.
			purpose = "";
		} else if (parent.getId() == R.id.select_occasion){
			occasion = "";
		} else if (parent.getId() == R.id.select_cuisine){
			cuisine = "";
		}
	}
}
