// Stand-in for Google Maps Android API v2 (a renderer and a device service, not rebuilt here): a map that
// keeps its markers, polylines, camera target and listeners, and draws nothing. Its view (inside the
// SupportMapFragment's view, tagged with this map) holds one row per marker (tagged with the marker, showing its
// title): a tap on the view is a tap on the map at the camera's target; a tap on a row is a tap on that marker
// and, unless the marker click listener takes it, on its info window. getMarkers() and getPolylines() are
// stand-in inspection hooks for tests.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final ViewGroup view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private LatLng target = new LatLng(0, 0);
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;

	GoogleMap(ViewGroup view) {
		this.view = view;
		view.setTag(this);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mapClickListener != null)
					mapClickListener.onMapClick(target);
			}
		});
	}

	/**
	 * The type is ignored, since nothing is drawn.
	 */
	public void setMapType(int type) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options);
		markers.add(marker);
		TextView row = new TextView(view.getContext());
		row.setTag(marker);
		row.setText(marker.getTitle());
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the real map, an unhandled marker tap does not move the camera here.
				if ((markerClickListener == null || !markerClickListener.onMarkerClick(marker))
						&& infoWindowClickListener != null)
					infoWindowClickListener.onInfoWindowClick(marker);
			}
		});
		view.addView(row);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		view.removeAllViews();
	}

	// Nothing is drawn, so animating is moving.
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void moveCamera(CameraUpdate update) {
		target = update.target;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}
}
