/*
 * An adapter that renders Place rows, reusing recycled views through a ViewHolder. getView fills
 * the texts in the stored language, shows a distance only when it is positive, and passes the
 * photo to an OptimizedImageLoader. Sorting or changing the backing list takes effect after
 * notifyDataSetChanged.
 */
package com.draleza.eateries;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draleza.eateries.library.OptimizedImageLoader;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists places: photo, name, address, cuisine and subcategory, rating, and distance when the
 * list was asked for around a location. The list passed in stays the backing list, so the
 * screens sort it in place.
 */
public class PlaceAdapter extends ArrayAdapter<Place> {

	private Context mContext;
	private int mResource;
	private LayoutInflater mInflater;
	/**
	 * One loader per adapter, shared by every row it draws.
	 */
	private OptimizedImageLoader imageLoader;
	private String language;

	public PlaceAdapter(Context context, int resource, ArrayList<Place> places) {
		super(context, resource, places);
		mContext = context;
		mResource = resource;
		mInflater = LayoutInflater.from(context);
		imageLoader = new OptimizedImageLoader(context);
		// Same lookup as MenuAdapter: the stored "languageToLoad" value, or the device language
		// when none is stored.
		language = context.getSharedPreferences("language", Context.MODE_PRIVATE).getString("languageToLoad",
				Locale.getDefault().getLanguage());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Place place = getItem(position);
		if (convertView == null) {
			convertView = mInflater.inflate(mResource, null);
			holder = new ViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.place_photo);
			holder.name = (TextView) convertView.findViewById(R.id.place_name);
			holder.address = (TextView) convertView.findViewById(R.id.place_address);
			holder.tags = (TextView) convertView.findViewById(R.id.place_tag);
			holder.rating = (TextView) convertView.findViewById(R.id.place_rating);
			holder.distance = (TextView) convertView.findViewById(R.id.place_distance);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(place.getName());
		// "vi" selects the _vi fields; any other language gets the plain ones.
		if (language.equals("vi")) {
			holder.address.setText(place.getAddressVi());
			holder.tags.setText(place.getCuisineVi() + ", " + place.getSubcatVi());
		} else {
			holder.address.setText(place.getAddress());
			holder.tags.setText(place.getCuisine() + ", " + place.getSubcat());
		}
		// String.valueOf on a double always shows a decimal, so 4 appears as "4.0" and 4.5 as
		// "4.5".
		holder.rating.setText(String.valueOf(place.getRating()));
		// Lists not asked around a location (search, top rated, bookmarks) carry no distance
		if (place.getDistance() > 0) {
			// Locale.US keeps the decimal point whatever the device locale; 2.36 becomes "2.4"
			// followed by the km string.
			holder.distance.setText(String.format(Locale.US, "%.1f %s", place.getDistance(), mContext.getString(R.string.km)));
			holder.distance.setVisibility(View.VISIBLE);
		} else {
			// Set explicitly because a recycled row may still show a distance from the place drawn
			// in it before.
			holder.distance.setVisibility(View.GONE);
		}
		// Called for every row, recycled or not, so the ImageView is given the current place's
		// address each time; R.drawable.ic_res is passed as the fallback resource.
		imageLoader.DisplayImage(mContext.getString(R.string.uploads_url) + place.getPhoto(), holder.photo, R.drawable.ic_res);

		return convertView;
	}

	private static class ViewHolder {
		ImageView photo;
		TextView name;
		TextView address;
		TextView tags;
		TextView rating;
		TextView distance;
	}
}
