// Stand-in for Google Maps Android API v2 (a renderer and a device service, not rebuilt here): what a new
// line shows.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	final List<LatLng> points = new ArrayList<LatLng>();

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	/**
	 * Width and color are ignored.
	 */
	public PolylineOptions width(float width) {
		return this;
	}

	public PolylineOptions color(int color) {
		return this;
	}
}
