// Stand-in for Google Maps Android API v2 (a renderer and a device service, not rebuilt here): a pin the map
// keeps.
package com.google.android.gms.maps.model;

public final class Marker {
	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	// a drag on the map ends here
	public void setPosition(LatLng position) {
		options.position = position;
	}

	// stand-in inspection hook for tests: the pin's drawable (0 for a bitmap)
	public int getIconResource() {
		return options.icon.resourceId;
	}

	public String getTitle() {
		return options.title;
	}

	/**
	 * Ignored here; real markers become draggable.
	 */
	public void setDraggable(boolean draggable) {
	}
}
