package com.draleza.eateries;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter that shows Review entries as ReviewItem views, reusing recycled rows. The layout decides
 * the row kind: review_item for a place's reviews, review_list_item for a user's.
 */
public class ReviewAdapter extends BaseAdapter {

	/**
	 * Kept for creating rows only; every row uses it, so it must outlive the list's screen.
	 */
	private Context mContext;
	private int mLayout;
	private ArrayList<Review> mReviewList;

	public ReviewAdapter(Context context, ArrayList<Review> reviewList, int layout) {
		this.mContext = context;
		this.mLayout = layout;
		// The list is held, not copied: changes to it show once notifyDataSetChanged is called.
		this.mReviewList = reviewList;
	}

	@Override
	public int getCount() {
		return mReviewList.size();
	}

	@Override
	public Object getItem(int position) {
		return mReviewList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions and BaseAdapter reports no stable ids, so an id does not follow an
		// entry that moves.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReviewItem reviewView;
		if (convertView == null) {
			reviewView = new ReviewItem(mContext, mReviewList.get(position), mLayout);
		} else {
			// Only rows made here come back, so a recycled view is a ReviewItem of the same layout.
			reviewView = (ReviewItem) convertView;
			reviewView.setReview(mReviewList.get(position));
		}
		return reviewView;
	}
}
