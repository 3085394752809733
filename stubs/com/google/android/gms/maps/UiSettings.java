// Stand-in for Google Maps Android API v2 (a renderer and a device service, not rebuilt here): the map's
// controls, which do nothing since nothing is drawn.
package com.google.android.gms.maps;

public final class UiSettings {
	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
