// Stand-in for Google Maps Android API v2 (a renderer and a device service, not rebuilt here): a support
// Fragment whose view is a plain list of the map's markers (see GoogleMap).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);
		map = new GoogleMap(view);
		return view;
	}

	// Like the real one, null until the view exists.
	public final GoogleMap getMap() {
		return map;
	}
}
