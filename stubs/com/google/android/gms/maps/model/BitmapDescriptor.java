// Stand-in for Google Maps Android API v2 (a renderer and a device service, not rebuilt here): a pin's image,
// never drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	// the drawable it was made from (0 for a bitmap), so tests can tell the pins apart
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
