// Stand-in for Google Maps Android API v2 (a renderer and a device service, not rebuilt here): the map's
// controls, kept as flags since nothing is drawn.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean compassEnabled;
	private boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
