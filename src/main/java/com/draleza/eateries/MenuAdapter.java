/*
 * An adapter that renders Dish rows, reusing recycled views through a ViewHolder. It picks the
 * Vietnamese or the plain name, description and price format from the language stored under
 * "languageToLoad", or the device language when none is stored.
 */
package com.draleza.eateries;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists a place's dishes with description and price, in Vietnamese when that language is chosen.
 */
public class MenuAdapter extends ArrayAdapter<Dish> {

	private int mResource;
	private LayoutInflater mInflater;
	/**
	 * Read once in the constructor, so a language change only shows through a new adapter.
	 */
	private String language;

	public MenuAdapter(Context context, int resource, ArrayList<Dish> menu) {
		super(context, resource, menu);
		mResource = resource;
		mInflater = LayoutInflater.from(context);
		language = context.getSharedPreferences("language", Context.MODE_PRIVATE).getString("languageToLoad",
				Locale.getDefault().getLanguage());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Dish dish = getItem(position);
		// Only new rows are inflated and looked up; recycled rows get their views back from the
		// tag.
		if (convertView == null) {
			convertView = mInflater.inflate(mResource, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.dish_name);
			holder.desc = (TextView) convertView.findViewById(R.id.dish_desc);
			holder.price = (TextView) convertView.findViewById(R.id.dish_price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (language.equals("vi")) {
			holder.name.setText(dish.getNameVi());
			holder.desc.setText(dish.getDescVi());
			// The price is shown as the server sent it, so "50.000" appears as "50.000 đồng".
			holder.price.setText(dish.getPrice() + " đồng");
		} else {
			holder.name.setText(dish.getName());
			holder.desc.setText(dish.getDesc());
			// Prices come as "50.000"; English writes the thousands separator as a comma
			holder.price.setText(dish.getPrice().replace(".", ",") + " VND");
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		TextView desc;
		TextView price;
	}
}
