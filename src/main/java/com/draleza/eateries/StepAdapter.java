/*
 * Binds a list of Step objects to route step rows, showing each instruction as plain text with its
 * distance and duration. Rows are reused through a ViewHolder stored in the view's tag, and Jsoup
 * turns the instruction's markup into text on every bind.
 */
package com.draleza.eateries;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.jsoup.Jsoup;

public class StepAdapter extends ArrayAdapter<Step> {
	protected Context mContext;
	protected int mResource;
	/**
	 * Holds only the item of the current getView call and is overwritten for each row.
	 */
	private Step mStep;
	private LayoutInflater mInflater;
	protected String response;

	public StepAdapter(Context context, int resource, ArrayList<Step> objects) {
		super(context, resource, objects);
		mContext = context;
		mResource = resource;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		mStep = getItem(position);
		if (convertView == null) {
			// First use of a row inflates it and caches its three TextViews in a holder, so
			// recycled rows skip findViewById.
			convertView = mInflater.inflate(R.layout.step_item, null);
			holder = new ViewHolder();
			holder.instruction = (TextView) convertView
					.findViewById(R.id.step_instruction);
			holder.distance = (TextView) convertView
					.findViewById(R.id.step_distance);
			holder.duration = (TextView) convertView
					.findViewById(R.id.step_duration);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Strip HTML markup from the instruction
		String text = mStep.getInstruction();
		org.jsoup.nodes.Document doc = Jsoup.parse(text);
		// text() keeps only the text content, so an instruction like "Turn <b>left</b>" shows as
		// "Turn left".
		String newText = doc.text();
		holder.instruction.setText(newText);
		holder.distance.setText(mStep.getDistance());
		holder.duration.setText(mStep.getDuration());
		return convertView;
	}

	/**
	 * Static, so holders keep no reference to the adapter.
	 */
	private static class ViewHolder {
		TextView instruction;
		TextView distance;
		TextView duration;
	}
}
