// Stand-in for Google Maps Android API v2 (a renderer and a device service, not rebuilt here): a line the map
// keeps, such as a route.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
	private final PolylineOptions options;

	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	public List<LatLng> getPoints() {
		return options.points;
	}
}
