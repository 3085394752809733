/*
 * Shows one review as a row view inflated from the layout given to it. The row shows the review's
 * text, star rating, author and avatar, place name, relative time and a like summary. The display
 * language is read once, in the constructor, from the "language" preferences. Tapping the avatar
 * or username opens ProfileActivity. Tapping the place name fetches that place by its id, then
 * opens PlaceViewActivity with its fields as extras.
 */
package com.draleza.eateries;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.OptimizedImageLoader;
import com.draleza.eateries.library.RestClient;
import com.draleza.eateries.library.UserFunctions;

import java.lang.reflect.Type;
import java.util.Locale;

public class ReviewItem extends LinearLayout implements View.OnClickListener {
	/**
	 * Compared against R.layout.review_list_item to decide whether the place name is bound and
	 * whether empty review text is hidden.
	 */
	private int mLayout;
	private Context mContext;
	private Review mReview;
	private TextView reviewText, username, placeName, timeView, likeText;
	private ImageView ava, reviewView;
	private RatingBar rating;
	private DatabaseHandler db;
	private UserFunctions userFunctions;
	private OptimizedImageLoader imageLoader;
	private SharedPreferences languagepref;
	private String language;

	/**
	 * The layout is inflated into this view with attachToRoot true, so the findViewById calls
	 * below find its children. setReview must run last because it reads every one of these fields.
	 */
	public ReviewItem(Context context, Review review, int layout) {
		super(context);

		this.mContext = context;
		languagepref = mContext.getSharedPreferences("language",
				Context.MODE_PRIVATE);
		// The stored language pref wins. Without it, the device's language code is used.
		language = languagepref.getString("languageToLoad", Locale.getDefault()
				.getLanguage());

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layout, this, true);

		mLayout = layout;
		db = new DatabaseHandler(mContext);
		userFunctions = new UserFunctions(mContext);
		reviewText = (TextView) findViewById(R.id.rev_content);
		username = (TextView) findViewById(R.id.username);
		ava = (ImageView) findViewById(R.id.user_avatar);
		rating = (RatingBar) findViewById(R.id.ratingBar);
		imageLoader = new OptimizedImageLoader(context);
		placeName = (TextView) findViewById(R.id.placename);
		timeView = (TextView) findViewById(R.id.time);
		reviewView = (ImageView) findViewById(R.id.review_view);
		likeText = (TextView) findViewById(R.id.likeText);

		setReview(review);
	}

	/**
	 * Each call overwrites everything it sets, so the same row can show another Review by calling
	 * this again.
	 */
	public void setReview(Review review) {
		this.mReview = review;

		reviewText.setText(review.getReview());
		// Long reviews are cut to three lines, ending in an ellipsis.
		reviewText.setMaxLines(3);
		reviewText.setEllipsize(TextUtils.TruncateAt.END);
		rating.setRating(review.getRating());

		// Only the user-page row has a place name, and there an empty or null review hides the
		// text view entirely.
		if (mLayout == R.layout.review_list_item) {
			if ((review.getReview() == null || review.getReview().equals(""))) {
				reviewText.setVisibility(View.GONE);
			} else {
				reviewText.setVisibility(View.VISIBLE);
			}
			placeName.setText(review.getPlaceName());
			placeName.setOnClickListener(this);
		}

		// username is null when the inflated layout has no such view; avatar and name are then
		// skipped together. The avatar URL is the uploads_url string followed by the review's ava
		// value.
		if (username != null) {
			username.setText(review.getUsername());
			username.setOnClickListener(this);
			ava.setOnClickListener(this);
			imageLoader.DisplayImage(
					mContext.getString(R.string.uploads_url)
							+ review.getAva(), ava, R.drawable.ic_ava);
		}

		// Same rule as the fragment's row click: the view icon shows when the review has text or
		// the logged-in user wrote it.
		if ((userFunctions.isUserLoggedIn(mContext)
				&& !(db.getUserDetails().get("uid")
						.equals(review.getUID())) && !TextUtils
				.isEmpty(review.getReview()))
				|| (!userFunctions.isUserLoggedIn(mContext) && !TextUtils
						.isEmpty(review.getReview()))
				|| (userFunctions.isUserLoggedIn(mContext) && db
						.getUserDetails().get("uid").equals(review.getUID()))) {
			reviewView.setVisibility(View.VISIBLE);
		} else {
			reviewView.setVisibility(View.GONE);
		}

		// Translate the server's English relative time into Vietnamese
		String timeAgo = review.getTime();
		// Plural words are replaced before singular ones so that, for example, "3 days ago"
		// becomes "3 ngày trước" and not a word with a stray "s".
		if (language.equals("vi")) {
			timeAgo = timeAgo.replace("ago", "trước");
			if (timeAgo.indexOf("second") > -1) {
				timeAgo = timeAgo.replace("seconds", "giây").replace("second",
						"giây");
			}
			if (timeAgo.indexOf("minute") > -1) {
				timeAgo = timeAgo.replace("minutes", "phút").replace("minute",
						"phút");
			}
			if (timeAgo.indexOf("hour") > -1) {
				timeAgo = timeAgo.replace("hours", "giờ").replace("hour", "giờ");
			}
			if (timeAgo.indexOf("day") > -1) {
				timeAgo = timeAgo.replace("days", "ngày").replace("day", "ngày");
			}
			if (timeAgo.indexOf("week") > -1) {
				timeAgo = timeAgo.replace("weeks", "tuần").replace("week",
						"tuần");
			}
			if (timeAgo.indexOf("month") > -1) {
				timeAgo = timeAgo.replace("months", "tháng").replace("month",
						"tháng");
			}
			if (timeAgo.indexOf("year") > -1) {
				timeAgo = timeAgo.replace("years", "năm")
						.replace("year", "năm");
			}
		}
		timeView.setText(timeAgo);

		// The like count arrives as a string and is parsed here, so a non-numeric value throws.
		int likes = Integer.valueOf(review.getLikes());
		likeText.setVisibility(View.VISIBLE);
		// Singular wording depends on whether the viewer is that one liker: a logged-in viewer
		// whose hasLiked is "true" sees you_like_this.
		if (likes == 1) {
			if (userFunctions.isUserLoggedIn(mContext)
					&& review.hasLiked().equals("true")) {
				likeText.setText(mContext.getResources().getString(
						R.string.you_like_this));
			} else {
				likeText.setText(likes + " "
						+ mContext.getResources().getString(
								R.string.person_likes_this));
			}
		} else if (likes == 0) {
			likeText.setVisibility(View.GONE);
		} else if (likes == 2) {
			if (userFunctions.isUserLoggedIn(mContext)
					&& review.hasLiked().equals("true")) {
				likeText.setText(mContext.getResources().getString(R.string.you)
						+ " 1 "
						+ mContext.getResources().getString(
								R.string.person_like));
			} else {
				likeText.setText("2 "
						+ mContext.getResources().getString(
								R.string.people_like_this));
			}
		} else {
			// The viewer is taken out of the count: 5 likes including the viewer's show as you + "
			// 4 " + people_like_this.
			if (userFunctions.isUserLoggedIn(mContext)
					&& review.hasLiked().equals("true")) {
				likeText.setText(mContext.getResources().getString(R.string.you)
						+ " " + (likes - 1) + " "
						+ mContext.getResources().getString(R.string.people_like_this));
			} else {
				likeText.setText(likes + " "
						+ mContext.getResources().getString(
								R.string.people_like_this));
			}
		}

	}

	/**
	 * Avatar and username open the author's profile, the place name starts the place lookup, and
	 * clicks from any other view are ignored.
	 */
	public void onClick(View v) {
		if ((v.getId() != R.id.user_avatar) && (v.getId() != R.id.username)) {
			if (v.getId() == R.id.placename)
				new GetPlaceById().execute(mReview.getPID());
		} else {
			Intent intent = new Intent(mContext, ProfileActivity.class);
			intent.putExtra("UID", mReview.getUID());
			mContext.startActivity(intent);
		}
	}

	/**
	 * Looks up the place by the review's PID. The logged-in viewer's uid is added when present,
	 * and a progress dialog blocks input until the result arrives.
	 */
	private class GetPlaceById extends AsyncTask<String, Integer, String> {
		private ProgressDialog mProgressDialog;

		protected String doInBackground(String... ids) {
			RestClient client = new RestClient(mContext.getString(R.string.api_url));
			client.AddParam("rquest", "getPlaceById");
			client.AddParam("pid", String.valueOf(ids[0]));

			if (userFunctions.isUserLoggedIn(mContext)) {
				client.AddParam("uid", db.getUserDetails().get("uid"));
			}

			try {
				client.Execute(RestClient.RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A null JSON result makes this return null, which onPostExecute takes as nothing to
			// open.
			return client.getJSON() == null ? null : client.getResponse();
		}

		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setMessage(mContext.getResources().getString(R.string.load_title));
			mProgressDialog.show();
		}

		protected void onPostExecute(String json) {
			mProgressDialog.dismiss();

			// A null response, failed or no JSON, closes the dialog and nothing is opened.
			if (json != null) {
				Gson gson = new Gson();
				Type listType = new TypeToken<Place>() {
				}.getType();
				// The body is parsed as one Place object rather than a list.
				Place place = gson.fromJson(json, listType);

				Intent iv = new Intent(mContext, PlaceViewActivity.class);
				iv.putExtra("PID", place.getPlaceID());
				iv.putExtra("MID", place.getMenuID());
				iv.putExtra("FSQID", place.getFsqID());
				iv.putExtra("LAT", place.getLat());
				iv.putExtra("LNG", place.getLng());
				iv.putExtra("NAME", place.getName());
				iv.putExtra("OPEN", place.getOpenHour());
				iv.putExtra("PRICE", place.getPrice());
				iv.putExtra("RATE", place.getRating());
				iv.putExtra("RATE_NO", place.getRatingNo());
				iv.putExtra("PHONE", place.getPhone());
				iv.putExtra("WEB", place.getWebsite());
				iv.putExtra("PHOTO", place.getPhoto());
				iv.putExtra("FAV", place.isFav());
				iv.putExtra("CAT", place.getCategory());
				iv.putExtra("CAT_VI", place.getCategoryVi());
				iv.putExtra("BOOKMARK", place.isBookmarked());
				// Text fields follow the language read in the constructor: "vi" sends the Vi
				// variants, and any other language sends the default fields.
				if (language.equals("vi")) {
					iv.putExtra("ADD", place.getAddressVi());
					iv.putExtra("DESC", place.getDescriptionVi());
					iv.putExtra("CUISINE", place.getCuisineVi());
					iv.putExtra("SUBCAT", place.getSubcatVi());
					iv.putExtra("STYLE", place.getStyleVi());
					iv.putExtra("OCC", place.getOccasionsVi());
					iv.putExtra("SVC", place.getServicesVi());
				} else {
					iv.putExtra("ADD", place.getAddress());
					iv.putExtra("DESC", place.getDescription());
					iv.putExtra("CUISINE", place.getCuisine());
					iv.putExtra("SUBCAT", place.getSubcat());
					iv.putExtra("STYLE", place.getStyle());
					iv.putExtra("OCC", place.getOccasions());
					iv.putExtra("SVC", place.getServices());
				}

				((Activity) mContext).startActivity(iv);
			}
		}
	}
}
