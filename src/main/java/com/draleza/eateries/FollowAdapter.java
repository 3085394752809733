/*
 * Binds a list of User objects to FollowItem rows, and a recycled row is reused by setting its new
 * user rather than building a new view. It also keeps the position of the last long-pressed row,
 * which is 0 until onItemLongClick is called.
 */
package com.draleza.eateries;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class FollowAdapter extends BaseAdapter {
	
	private int mSelectionPosition;
	private Context mContext;
	private int mLayout;
	private ArrayList<User> mUserList;

	public FollowAdapter(Context context, ArrayList<User> userList, int layout) {
		this.mContext = context;
		this.mLayout = layout;
		this.mUserList = userList;
	}
	public int getSelectedPosition(){
		return mSelectionPosition;
	}
	@Override
	public int getCount() {
		return mUserList.size();
	}

	@Override
	public Object getItem(int position) {
		return mUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FollowItem userView;
		if (convertView == null) {
			userView = new FollowItem(mContext, mUserList.get(position), mLayout);
		} else {
			// A recycled view is assumed to be a FollowItem made by this adapter.
			userView = (FollowItem) convertView;
			userView.setUser(mUserList.get(position));
		}
		return userView;
	}
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		mSelectionPosition = position;
		// Returns false, so the long press is not marked as handled.
		return false;
	}
}
