// Stand-in for Google Maps Android API v2 (a renderer and a device service, not rebuilt here): a camera move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;

	CameraUpdate(LatLng target) {
		this.target = target;
	}
}
