/*
 * Loads a list of reviews from the REST API and shows them in a ListView. The list covers a place
 * when the activity's intent carries "PID", or otherwise a user named by its "UID" extra. A
 * logged-in user on a place page can post a rating and text through a dialog, after which the list
 * is fetched again. Every fetch is a GetReviews AsyncTask stored in task, paired with a 30-second
 * Handler watchdog that cancels that same fetch and shows the timeout text and retry button.
 * reviewList is the adapter's backing list and is changed in place. The restClient field is filled
 * by the send handler and then read by PostFeedback. onPause cancels task, and onResume restarts
 * it through the retry button.
 */
package com.draleza.eateries;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.RestClient;
import com.draleza.eateries.library.UserFunctions;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ReviewFragment extends Fragment implements
		RatingBar.OnRatingBarChangeListener, View.OnClickListener {

	private ListView reviewLayout;
	/**
	 * The adapter holds this same list object, so it is only cleared and refilled, never replaced,
	 * and each change is followed by notifyDataSetChanged.
	 */
	private ArrayList<Review> reviewList;
	private ReviewAdapter reviewListAdapter;
	private DatabaseHandler db;
	/**
	 * Built and given its parameters by the dialog's send handler just before PostFeedback runs,
	 * which executes it in the background, so it must be set before that task starts.
	 */
	private RestClient restClient;
	private Intent intent;
	/**
	 * The most recent fetch; onPause cancels it, and onResume checks isCancelled on it, so every
	 * new GetReviews is stored here. It stays null when onCreateView found no network.
	 */
	private GetReviews task;
	private LinearLayout progress;
	private TextView text;
	private Button retryBtn;
	private UserFunctions userFunctions;
	/**
	 * Set back to 0 each time the add-review dialog opens, and stays 0 until the user touches its
	 * rating bar. The send handler treats 0 as "no rating chosen" and refuses to post.
	 */
	private float rating = 0;
	private RatingBar ratingBar;
	private EditText review;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.review_fragment,
				container, false);
		initLayout(view);

		// Without a network no fetch starts, so task stays null and only the network error text is
		// shown in place of the spinner.
		if (isNetworkAvailable()) {
			task = new GetReviews();
			task.execute();

			// Cancel the request and offer a retry if it takes longer than 30 seconds. The watchdog
			// guards the fetch started here, not a newer one in the field task, and does nothing
			// once the fragment has left its activity.
			final GetReviews fetch = task;
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isAdded() && fetch.getStatus() == AsyncTask.Status.RUNNING) {
						fetch.cancel(true);
						progress.setVisibility(View.GONE);
						text.setVisibility(View.VISIBLE);
						text.setText(getResources().getString(R.string.timeout));
						retryBtn.setVisibility(View.VISIBLE);
					}
				}
			}, 30000);
		} else {
			text.setText(getResources().getString(R.string.network_error));
			text.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}

		return view;
	}

	private void initLayout(View view) {
		userFunctions = new UserFunctions(getActivity());
		db = new DatabaseHandler(getActivity());
		intent = getActivity().getIntent();
		Button reviewBtn = (Button) view.findViewById(R.id.review_dialog_btn);
		// On a user page there is no place to review, so the button is hidden. A logged-out user
		// still gets a clickable button, only styled as disabled; onClick then shows the login
		// toast.
		if (intent.getStringExtra("PID") == null) {
			reviewBtn.setVisibility(View.GONE);
		} else {
			if (!userFunctions.isUserLoggedIn(getActivity())) {
				reviewBtn.setBackgroundResource(R.drawable.btn_unclickable_holo_light);
			}

			reviewBtn.setOnClickListener(this);
		}
		progress = (LinearLayout) view.findViewById(R.id.progress);
		text = (TextView) view.findViewById(R.id.noReview);
		retryBtn = (Button) view.findViewById(R.id.retryBtn);
		reviewLayout = (ListView) view.findViewById(R.id.reviewListView);

		reviewList = new ArrayList<Review>();
		// Place pages use review_item rows, and user pages use review_list_item rows, which
		// ReviewItem fills with the place name.
		if (intent.getStringExtra("PID") != null) {
			reviewListAdapter = new ReviewAdapter(getActivity(), reviewList,
					R.layout.review_item);
		} else {
			reviewListAdapter = new ReviewAdapter(getActivity(), reviewList,
					R.layout.review_list_item);
		}
		reviewLayout.setAdapter(reviewListAdapter);

		reviewLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				Review review = (Review) reviewListAdapter.getItem(position);

				// This reduces to: the review has text, or the logged-in user wrote it. A
				// rating-only review by someone else does not open; the same rule sets the view
				// icon in ReviewItem.
				if ((userFunctions.isUserLoggedIn(getActivity())
						&& !(db.getUserDetails().get("uid")
								.equals(review.getUID())) && !TextUtils
						.isEmpty(review.getReview()))
						|| (!userFunctions.isUserLoggedIn(getActivity()) && !TextUtils
								.isEmpty(review.getReview()))
						|| (userFunctions.isUserLoggedIn(getActivity()) && db
								.getUserDetails().get("uid")
								.equals(review.getUID()))) {
					Intent view = new Intent(getActivity(),
							ReviewViewActivity.class);
					// PAGE tells the detail screen which kind of list opened it. Request code 1 is
					// the one onActivityResult checks.
					if (intent.getStringExtra("PID") != null) {
						view.putExtra("PAGE", "place");
					} else {
						view.putExtra("PAGE", "user");
					}
					view.putExtra("RID", review.getRID());
					view.putExtra("PID", review.getPID());
					view.putExtra("PLACENAME", review.getPlaceName());
					view.putExtra("UID", review.getUID());
					view.putExtra("USERNAME", review.getUsername());
					view.putExtra("TIME", review.getTime());
					view.putExtra("RATING",
							String.valueOf(review.getRating()));
					view.putExtra("REVIEW", review.getReview());
					view.putExtra("LIKES", review.getLikes());
					view.putExtra("AVA", review.getAva());
					view.putExtra("HASLIKED", review.hasLiked());
					startActivityForResult(view, 1);
				}
			}
		});

		retryBtn.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list is reloaded only when the detail screen reports "MODIFIED".
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			boolean isModified = data.getBooleanExtra("MODIFIED", false);
			if (isModified && isNetworkAvailable()) {
				task = new GetReviews();
				task.execute();

				// Same watchdog as in onCreateView, bound to this reload's task object, so a later
				// fetch is not cancelled by it.
				final GetReviews fetch = task;
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isAdded() && fetch.getStatus() == AsyncTask.Status.RUNNING) {
							fetch.cancel(true);
							progress.setVisibility(View.GONE);
							text.setVisibility(View.VISIBLE);
							text.setText(getResources().getString(
									R.string.timeout));
							retryBtn.setVisibility(View.VISIBLE);
						}
					}
				}, 30000);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.review_dialog_btn) {
			// A logged-out user only gets the toast; no dialog is built.
			if (!userFunctions.isUserLoggedIn(getActivity())) {
				Toast.makeText(
						getActivity(),
						getActivity().getResources().getString(
								R.string.review_login), Toast.LENGTH_LONG)
						.show();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						getActivity());

				LayoutInflater inflater = getActivity().getLayoutInflater();
				View view = inflater.inflate(R.layout.add_review_dialog, null);
				alert.setView(view);
				final AlertDialog dialog = alert.create();

				// ratingBar and review are fields so the send handler, created in the same call,
				// reads this dialog's widgets.
				ratingBar = (RatingBar) view.findViewById(R.id.ratingBar1);
				ratingBar.setOnRatingBarChangeListener(this);
				rating = 0;
				review = (EditText) view.findViewById(R.id.new_review);

				Button sendBtn = (Button) view
						.findViewById(R.id.review_add_button);
				sendBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String content = review.getText().toString();

						// Only the rating is required; empty text is still posted as an empty
						// "review" value.
						if (rating == 0) {
							Resources res = getActivity().getResources();
							Toast.makeText(getActivity(),
									res.getString(R.string.rev_error),
									Toast.LENGTH_LONG).show();
						} else {
							// The request carries the logged-in uid from the local database and
							// the page's PID. A rating of 3.5 is sent as "3.5". The dialog is
							// closed before the post starts.
							restClient = new RestClient(
									getString(R.string.api_url));
							restClient.AddParam("rquest", "addFeedback");
							restClient.AddParam("uid",
									db.getUserDetails().get("uid"));
							restClient.AddParam("pid",
									intent.getStringExtra("PID"));
							restClient.AddParam("rating",
									String.valueOf(rating));
							restClient.AddParam("review", content);

							dialog.cancel();

							new PostFeedback().execute();
						}
					}
				});
				Button cancelBtn = (Button) view
						.findViewById(R.id.review_add_button_cancel);
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				dialog.show();
			}
		} else if (v.getId() == R.id.retryBtn) {
			// Also reached from onResume through performClick, so a retry and a resumed fetch
			// behave the same way.
			task = new GetReviews();
			task.execute();

			final GetReviews fetch = task;
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isAdded() && fetch.getStatus() == AsyncTask.Status.RUNNING) {
						fetch.cancel(true);
						progress.setVisibility(View.GONE);
						text.setVisibility(View.VISIBLE);
						text.setText(getResources()
								.getString(R.string.timeout));
						retryBtn.setVisibility(View.VISIBLE);
					}
				}
			}, 30000);
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float value,
			boolean fromUser) {
		// Called for every change, from the user or not, so rating always mirrors the bar's
		// current value.
		rating = value;
	}

	/**
	 * Fetches the list for this page. The logged-in viewer's uid is sent as "user", while the
	 * subject of the list is "pid" on a place page or the intent's "UID" on a user page.
	 */
	private class GetReviews extends AsyncTask<Void, Integer, String> {
		private RestClient client;

		@Override
		protected String doInBackground(Void... params) {
			client = new RestClient(getString(R.string.api_url));

			client.AddParam("rquest", "getReviews");

			if (userFunctions.isUserLoggedIn(getActivity())) {
				client.AddParam("user", db.getUserDetails().get("uid"));
			}

			if (intent.getStringExtra("PID") != null) {
				client.AddParam("pid", intent.getStringExtra("PID"));
			} else {
				client.AddParam("uid", intent.getStringExtra("UID"));
			}

			// A failed request is only printed; whatever getResponse returns afterwards is handed
			// to onPostExecute, which treats null as an error.
			try {
				client.Execute(RestClient.RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return client.getResponse();
		}

		@Override
		protected void onPreExecute() {
			text.setVisibility(View.GONE);
			retryBtn.setVisibility(View.GONE);

			// The spinner shows only for an empty list, so a reload over existing rows keeps them
			// on screen without it.
			if (reviewList.isEmpty()) {
				progress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(String json) {
			progress.setVisibility(View.GONE);
			
			// A server's error page is no list of reviews: it takes the timeout branch below.
			if (json != null && client.getResponseCode() < 400) {
				Log.i("JSON", json);
				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<Review>>() {
				}.getType();
				// With two reviews held and three returned, the two are cleared and the three
				// added, giving three rows in the same list object.
				ArrayList<Review> list = gson.fromJson(json, listType);
				if (reviewList.size() > 0) {
					reviewList.clear();
				}
				for (Review review : list) {
					reviewList.add(review);
				}

				reviewListAdapter.notifyDataSetChanged();
			} else {
				// 204: no reviews yet, keep the default "no review" text
				if (client.getResponseCode() == 204) {
					// The text keeps whatever it held before. On first load that is the layout's
					// "no review" string. A deleted last review leaves no row to show.
					reviewList.clear();
					reviewListAdapter.notifyDataSetChanged();
					text.setVisibility(View.VISIBLE);
				} else {
					text.setVisibility(View.VISIBLE);
					text.setText(getResources().getString(R.string.timeout));
					retryBtn.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Posts the review held in the restClient field, shows a blocking progress dialog while it
	 * runs, then reloads the list.
	 */
	private class PostFeedback extends AsyncTask<Void, Integer, String> {

		private ProgressDialog mProgressDialog;

		@Override
		protected String doInBackground(Void... params) {
			try {
				restClient.Execute(RestClient.RequestMethod.POST);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String json = restClient.getResponse();

			return json;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setMessage(getActivity().getResources().getString(
					R.string.load_title));
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(String json) {
			// The list is emptied so the following GetReviews shows the progress spinner, and the
			// list view is told so. The reload runs whether or not the post succeeded.
			mProgressDialog.dismiss();

			reviewList.clear();
			reviewListAdapter.notifyDataSetChanged();

			text.setVisibility(View.GONE);

			task = new GetReviews();
			task.execute();

			final GetReviews fetch = task;
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isAdded() && fetch.getStatus() == AsyncTask.Status.RUNNING) {
						fetch.cancel(true);
						progress.setVisibility(View.GONE);
						text.setVisibility(View.VISIBLE);
						text.setText(getResources()
								.getString(R.string.timeout));
						retryBtn.setVisibility(View.VISIBLE);
					}
				}
			}, 30000);
		}
	}

	/**
	 * Also true while a connection is still being set up, so a fetch may start before the network
	 * is fully up.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * The pending fetch is cancelled, but the 30-second watchdog Runnable stays posted and can
	 * still run afterwards; once the fragment is detached it does nothing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// task is null when the first load was skipped for lack of network.
		if (task != null) {
			task.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fetch that onPause cut short left its spinner on, so it starts again as a retry does.
		if (task != null && task.isCancelled() && progress.getVisibility() == View.VISIBLE) {
			retryBtn.performClick();
		}
	}
}
