// Stand-in for Google Maps Android API v2 (a renderer and a device service, not rebuilt here): camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		// Zoom is ignored here, unlike the real factory.
		return new CameraUpdate(latLng);
	}
}
