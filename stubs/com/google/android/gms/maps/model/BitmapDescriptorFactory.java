// Stand-in for Google Maps Android API v2 (a renderer and a device service, not rebuilt here): pin images.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		// The image is ignored, unlike Maps.
		return new BitmapDescriptor(0);
	}
}
