package com.draleza.eateries.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.draleza.eateries.R;

/**
 * The device's last known location, from the network or GPS provider. Location updates are
 * requested so the fix stays fresh until stopUsingGPS.
 */
public class GPSTracker implements LocationListener {

	/**
	 * One minute, in milliseconds (60000).
	 */
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
	/**
	 * In metres.
	 */
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	private final Context mContext;
	private LocationManager locationManager;
	private Location location;

	public GPSTracker(Context context) {
		mContext = context;
		// Updates are requested here, so this must be built on a thread with a Looper; they are
		// delivered to it.
		getLocation();
	}

	private void getLocation() {
		try {
			locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			// Network first; GPS is asked only when network is off or had no last known fix.
			for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
				if (location == null && locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					// May be null when the provider has no fix yet; the fix then arrives later
					// through onLocationChanged.
					location = locationManager.getLastKnownLocation(provider);
				}
			}
		} catch (Exception e) {
			// A missing location permission throws SecurityException here, leaving location null.
			e.printStackTrace();
		}
	}

	public void stopUsingGPS() {
		// Updates run until this is called, and they hold this listener and its context.
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}

	public double getLatitude() {
		// 0 without a fix; 0,0 is a real place, so check canGetLocation first.
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	/**
	 * True only with a fix, so callers keep a location picked by hand otherwise.
	 */
	public boolean canGetLocation() {
		return location != null;
	}

	/**
	 * Offers the location settings screen, when no provider gives a fix.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle(R.string.gps_settings_title);
		alertDialog.setMessage(R.string.gps_settings_msg);
		alertDialog.setPositiveButton(R.string.gps_settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alertDialog.setNegativeButton(android.R.string.cancel, null);
		alertDialog.show();
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
