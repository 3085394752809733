// Stand-in for Google Maps Android API v2 (a renderer and a device service, not rebuilt here): what a new pin
// shows.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	BitmapDescriptor icon;
	LatLng position;
	String title;

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	/**
	 * Snippet dropped, unlike Maps.
	 */
	public MarkerOptions snippet(String snippet) {
		return this;
	}
}
