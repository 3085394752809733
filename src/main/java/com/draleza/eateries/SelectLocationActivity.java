/*
 * Lets the user pick a location by dragging a pin on a map and returns its coordinates to the
 * calling screen. The pin and camera start at the LAT and LNG extras, or at fallback values when
 * they are missing. Tapping done reads the pin's current position, puts LAT, LNG and any MODE
 * extra from the caller into the result with RESULT_OK, and finishes; back finishes without a
 * result. Each resume checks that Google Play Services is available, and a logout broadcast
 * returns to the welcome screen.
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
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class SelectLocationActivity extends FragmentActivity implements
		View.OnClickListener {
	private GoogleMap myMap;
	private Marker marker;
	/**
	 * Request code handed to the Play Services error dialog.
	 */
	final int RQS_GooglePlayServices = 1;
	/**
	 * Kept so onClick can echo the caller's MODE extra.
	 */
	private Intent intent;
	private double lat;
	private double lng;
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
		setContentView(R.layout.select_location);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.package.ACTION_LOGOUT");
		broadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Intent frontpage = new Intent(getApplicationContext(),
						WelcomeActivity.class);
				frontpage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(frontpage);
				finish();
			}
		};
		registerReceiver(broadcast, filter);
		intent = getIntent();
		// The defaults apply only when the caller passes no coordinates.
		lat = intent.getDoubleExtra("LAT", 21.026325);
		lng = intent.getDoubleExtra("LNG", 105.853376);
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		myMap = mapFragment.getMap();
		marker = myMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.ic_pin_drag))
				.position(new LatLng(lat, lng)));
		// Dragging moves only the marker; lat and lng stay stale until done reads the marker
		// position.
		marker.setDraggable(true);
		// Zoom level 15 centred on the same point as the pin.
		myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng(lat, lng), 15));
		myMap.getUiSettings().setZoomControlsEnabled(false);
		RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		Button doneBtn = (Button) findViewById(R.id.doneBtn);
		doneBtn.setOnClickListener(this);
	}

	// Make sure Google Play Services is installed
	@Override
	public void onResume() {
		super.onResume();
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());

		if (resultCode != ConnectionResult.SUCCESS) {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this,
					RQS_GooglePlayServices);
			// getErrorDialog gives null when the error cannot be resolved by the user, so nothing
			// is shown then.
			if (errorDialog != null) {
				errorDialog.show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backBtn) {
			// No setResult here, so the caller receives RESULT_CANCELED and no coordinates.
			finish();
		} else if (v.getId() == R.id.doneBtn) {
			lat = marker.getPosition().latitude;
			lng = marker.getPosition().longitude;
			Intent returnIntent = new Intent();
			returnIntent.putExtra("LAT", lat);
			returnIntent.putExtra("LNG", lng);
			// MODE is passed back unchanged, and only if the caller supplied one.
			if (intent.getStringExtra("MODE") != null) {
				returnIntent.putExtra("MODE", intent.getStringExtra("MODE"));
			}
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(broadcast);
		super.onDestroy();
	}
}
