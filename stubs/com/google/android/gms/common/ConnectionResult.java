// Stand-in for Google Play services (a device service, not rebuilt here): the status it reports.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
}
