/*
 * Shows one place in a four-page swipeable pager, under a custom header with home, title, love and
 * bookmark buttons, and a left sliding menu for search and navigation. onCreate registers a logout
 * receiver, builds the sliding menu, wires the header and then builds the pager, so sideMenu
 * exists before any page-change or click callback reads it. The love and bookmark buttons flip
 * their flag and icon at once, then run an AsyncTask that posts to the REST API and flips them
 * back if the request fails. Each success sets isModified, and onBackPressed hands it to the
 * caller as the "MODIFIED" result extra.
 */
package com.draleza.eateries;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.OptimizedImageLoader;
import com.draleza.eateries.library.RestClient;
import com.draleza.eateries.library.UserFunctions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.viewpagerindicator.TabPageIndicator;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity displays information about a place and contains other fragments
 * 
 */
public class PlaceViewActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Built in prepareAppLayout and handed out by getPager.
	 */
	private ViewPager mPager; // initialize pager
	private EditText searchQuery; // holds search query
	private ImageView searchBtn; // search button
	private SlidingMenu sideMenu; // sliding menu
	/* Layout items */
	View customView;
	/**
	 * Declared as ImageView but assigned through ImageButton casts, so the layout must hold
	 * ImageButtons with these ids or the casts throw.
	 */
	ImageView bookmarkBtn, loveBtn, homeBtn;
	// Check if it's coming from favorite or bookmark list
	private boolean isFavorite, isBookmarked;
	// objects
	private UserFunctions userFunctions = new UserFunctions(this);
	/**
	 * Used only to load the logged-in user's avatar into the sliding menu.
	 */
	private final OptimizedImageLoader imageLoader = new OptimizedImageLoader(
			this);
	// check if place info is modified, tell the caller to refresh
	private boolean isModified = false;
	// for logging out
	private BroadcastReceiver broadcast;

	/* Database */
	private final DatabaseHandler db = new DatabaseHandler(this);

	/**
	 * The launching intent, cached so the background tasks can read the "PID" extra. It must be
	 * set before prepareAppLayout, which reads "FAV" and "BOOKMARK" from it.
	 */
	private Intent intent;
	// for global language
	private SharedPreferences languagepref;
	/**
	 * Language snapshot taken in onCreate; onResume compares it with the stored preference to
	 * decide whether to restart.
	 */
	private String language;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Check for global language change
		languagepref = getSharedPreferences("language", Context.MODE_PRIVATE);
		// With no saved choice, this falls back to the device locale's language code, such as
		// "en".
		language = languagepref.getString("languageToLoad", Locale
				.getDefault().getLanguage());

		// requestWindowFeature only takes effect before setContentView, so this branch has to stay
		// ahead of the layout call below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Hide the Actionbar
			final ActionBar actionBar = getActionBar();
			actionBar.hide();
		} else {
			/*
			 * Get rid of this line of code if your app largely relies on the
			 * action bar. If theme of Activity is "Theme_Holo_NoActionBar",
			 * this line is no longer needed.
			 */
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		// Any "com.package.ACTION_LOGOUT" broadcast sends the user to WelcomeActivity with
		// CLEAR_TOP and closes this screen.
		broadcast = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Intent i = new Intent(getApplicationContext(),
						WelcomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		};
		// Registered here and unregistered in onDestroy; the two calls must stay paired or the
		// receiver leaks or the unregister throws.
		registerReceiver(broadcast, intentFilter);

		intent = getIntent();

		// prepare sliding menu
		setContentView(R.layout.screen_slide);

		// Attaches the sliding menu to the content set just above. It must run before the pager is
		// built, because the pager's page-change listener calls sideMenu.
		prepareMenuLayout();

		customView = findViewById(R.id.actionbar);
		customView.setFocusable(true);
		customView.setFocusableInTouchMode(true);
		// Gives focus to the header, so the search field in the menu does not start out focused.
		customView.requestFocus();

		// homeBtn is also clicked from code elsewhere to close the menu, so this listener must be
		// set before any of those paths run.
		homeBtn = (ImageButton) customView.findViewById(R.id.homeBtn);
		homeBtn.setOnClickListener(this);

		TextView label = (TextView) customView.findViewById(R.id.label);
		// A missing "NAME" extra gives null here, which leaves the label empty.
		label.setText(intent.getStringExtra("NAME"));
		label.setOnClickListener(this);

		// initialize love and bookmark icons
		bookmarkBtn = (ImageButton) customView.findViewById(R.id.bookmarkBtn);
		bookmarkBtn.setOnClickListener(this);
		loveBtn = (ImageButton) customView.findViewById(R.id.loveBtn);
		loveBtn.setOnClickListener(this);
		// initialize pager
		prepareAppLayout(savedInstanceState);

	}

	/**
	 * Initialize layout for the pager
	 * 
	 * @param savedInstanceState
	 */
	private void prepareAppLayout(Bundle savedInstanceState) {
		// isFavorite tells whether the place is already in the user's
		// favorites
		isFavorite = false;
		// Only the exact string "true" marks the place as a favorite; a missing extra or any other
		// value leaves it unmarked. When marked, the button shows ic_unlove, the icon for the next
		// action.
		if (intent.getStringExtra("FAV") != null
				&& intent.getStringExtra("FAV").equals("true")) {
			isFavorite = true;
			// The icon switches to the "unlove" image, matching the toggle logic in onClick.
			loveBtn.setImageResource(R.drawable.ic_unlove);
		}

		// hide love button if the user has not logged in
		if (!userFunctions.isUserLoggedIn(this))
			loveBtn.setVisibility(View.GONE);

		// Setup icons
		isBookmarked = false;
		// Same rule as "FAV": only the string "true" counts as bookmarked.
		if (intent.getStringExtra("BOOKMARK") != null
				&& intent.getStringExtra("BOOKMARK").equals("true")) {
			isBookmarked = true;
			bookmarkBtn.setImageResource(R.drawable.ic_bookmarked);
		}

		// Hide bookmark button if the user has not logged in
		if (!userFunctions.isUserLoggedIn(this))
			bookmarkBtn.setVisibility(View.GONE);

		/* initialize the pager */
		// Find the ViewPager in Activity and attache ViewPager's Adapter to it
		mPager = (ViewPager) findViewById(R.id.viewpager);
		// set Offscreen page limit so that all fragments are initiated right
		// away
		mPager.setOffscreenPageLimit(3);

		// PageAdapter
		final List<Fragment> fragments = new Vector<Fragment>();
		// List order sets the tab positions: 0 info, 1 menu, 2 reviews, 3 photos. Reordering
		// breaks the "TAB" == 3 jump below and the page-0 swipe rule.
		fragments.add(Fragment.instantiate(this,
				PlaceInfoFragment.class.getName()));
		fragments.add(Fragment.instantiate(this,
				PlaceMenuFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, ReviewFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, PhotoFragment.class.getName()));

		// Reuses the pager adapter nested in ProfileActivity instead of defining one here.
		final ProfileActivity.PageAdapter mPageAdapter = new ProfileActivity.PageAdapter(
				getSupportFragmentManager(), fragments, this);
		// load the pager
		mPager.setAdapter(mPageAdapter);

		// Bind the title indicator to the adapter
		final TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		// The listener below is set on the indicator, not the pager. TabPageIndicator takes over
		// the pager's listener and forwards page changes to the one it is given.
		indicator.setViewPager(mPager);
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// allow full-screen swiping for the sliding menu only on the
				// first page
				switch (position) {
				// On page 0, a swipe anywhere can open the menu. On pages 1 to 3, only an edge
				// swipe opens it, so horizontal swipes turn pager pages.
				case 0:
					sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;
				default:
					sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					break;
				}
				super.onPageSelected(position);
			}
		});
		// set it to the tab User Activity comes from
		if (getIntent().getIntExtra("TAB", 0) == 3)
			mPager.setCurrentItem(3);

	}

	/**
	 * Returns the pager built in prepareAppLayout; it is null until onCreate has run.
	 */
	public ViewPager getPager() {
		return mPager;
	}

	/**
	 * Must run after setContentView, because attachToActivity with SLIDING_CONTENT wraps the
	 * content already set. Menu views are then looked up through sideMenu, not the activity.
	 */
	private void prepareMenuLayout() {
		sideMenu = new SlidingMenu(this);
		sideMenu.setMode(SlidingMenu.LEFT);
		sideMenu.setShadowWidthRes(R.dimen.shadow_width);
		sideMenu.setShadowDrawable(R.drawable.shadow);
		sideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// A fade degree of 0.35 dims the menu by that fraction as it slides out.
		sideMenu.setFadeDegree(0.35f);
		sideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		sideMenu.setMenu(R.layout.slide_menu_layout);

		// Setup menu
		final RelativeLayout logoBar = (RelativeLayout) sideMenu
				.findViewById(R.id.logo_bar);
		logoBar.setOnClickListener(this);

		// setup search click
		searchQuery = (EditText) sideMenu.findViewById(R.id.menu_search_edit);
		// On key-down only, Enter or D-pad centre starts a search and returns true to consume the
		// key. Other keys return false, so normal typing still works.
		searchQuery.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						// avoid duplicate search in list
						customView.requestFocus();
						// The simulated home click runs onClick's home branch, which closes the
						// menu. Unlike the search-button path in onClick, this one does not finish
						// the activity, so the place stays on the back stack.
						homeBtn.performClick();
						// perform a search
						final Intent intent = new Intent(
								getApplicationContext(),
								PlaceListActivity.class);
						intent.putExtra("TAG", "search");
						intent.putExtra("KEYWORD", searchQuery.getText()
								.toString());
						startActivity(intent);
						return true;
						// add others keys here
					default:
						break;
					}
				}
				return false;
			}
		});
		searchBtn = (ImageView) sideMenu.findViewById(R.id.menu_search_button);
		searchBtn.setOnClickListener(this);

		// setup profile menu
		final LinearLayout menuProfile = (LinearLayout) sideMenu
				.findViewById(R.id.menu_profile);
		menuProfile.setOnClickListener(this);

		// Check if the user has logged in and display username and avatar
		final ImageView userPhoto = (ImageView) sideMenu
				.findViewById(R.id.profile_pic);
		final TextView username = (TextView) sideMenu
				.findViewById(R.id.username_menu);

		userFunctions = new UserFunctions(this);
		if (userFunctions.isUserLoggedIn(this)) {
			// The avatar URL is uploads_url followed by the stored "ava" value, with ic_ava as the
			// placeholder. The details are read from the database once for the avatar and again
			// for the name.
			imageLoader.DisplayImage(getString(R.string.uploads_url)
					+ db.getUserDetails().get("ava"), userPhoto,
					R.drawable.ic_ava);
			username.setText(db.getUserDetails().get("name"));
		} else // Or take user to login screen
		{
			username.setText(getResources().getString(
					R.string.login_button));
		}

		final LinearLayout menuNetwork = (LinearLayout) sideMenu
				.findViewById(R.id.menu_network);
		menuNetwork.setOnClickListener(this);

		final LinearLayout menuExplore = (LinearLayout) sideMenu
				.findViewById(R.id.menu_explore);
		menuExplore.setOnClickListener(this);

		final LinearLayout menuTopRated = (LinearLayout) sideMenu
				.findViewById(R.id.menu_top_rated);
		menuTopRated.setOnClickListener(this);

		final LinearLayout menuNearby = (LinearLayout) sideMenu
				.findViewById(R.id.menu_nearby);
		menuNearby.setOnClickListener(this);

		final LinearLayout menuRandom = (LinearLayout) sideMenu
				.findViewById(R.id.menu_random);
		menuRandom.setOnClickListener(this);

		final LinearLayout menuSettings = (LinearLayout) sideMenu
				.findViewById(R.id.menu_settings);
		menuSettings.setOnClickListener(this);

		final LinearLayout menuSubmit = (LinearLayout) sideMenu
				.findViewById(R.id.menu_submit);
		menuSubmit.setOnClickListener(this);

		final LinearLayout menuBookmark = (LinearLayout) sideMenu
				.findViewById(R.id.menu_bookmark);
		menuBookmark.setOnClickListener(this);

	}

	/**
	 * The search and love checks run on their own. The bookmark check then has an else that covers
	 * the header and the menu items. A love or search click also passes through that else but
	 * matches none of its ids, so nothing more happens.
	 */
	@Override
	public void onClick(View view) {
		// send search query
		if (view.getId() == R.id.menu_search_button) {
			// Toggle search icon
			searchBtn.setImageResource(R.drawable.ic_search_inverse);
			// avoid duplicate search in list
			customView.requestFocus();
			// Focus moves to the header and the menu closes before the list screen opens; this
			// screen then finishes.
			homeBtn.performClick();
			// go to list
			final Intent intent = new Intent(getApplicationContext(),
					PlaceListActivity.class);
			intent.putExtra("TAG", "search");
			intent.putExtra("KEYWORD", searchQuery.getText().toString());
			startActivity(intent);
			finish();
		}

		if (view.getId() == R.id.loveBtn) {
			// Check if place is favorite of user or not
			if (!isFavorite) {
				isFavorite = true;
				loveBtn.setImageResource(R.drawable.ic_unlove);
				new AddPlaceToFavorite().execute();
			} else {
				isFavorite = false;
				loveBtn.setImageResource(R.drawable.ic_love);
				new RemoveFavorite().execute();
			}
		}

		if (view.getId() == R.id.bookmarkBtn) {
			// Check if place is bookmarked or not
			if (!isBookmarked) {
				isBookmarked = true;
				bookmarkBtn.setImageResource(R.drawable.ic_bookmarked);
				new BookmarkPlace().execute();
			} else {
				isBookmarked = false;
				bookmarkBtn.setImageResource(R.drawable.ic_bookmark);
				new RemoveBookmark().execute();
			}
		} else { // onclick menu
			// The logo, home button and title all toggle the menu: it closes if open and opens if
			// closed. The focus request takes focus away from the search field first.
			if (view.getId() == R.id.logo_bar || view.getId() == R.id.homeBtn
					|| view.getId() == R.id.label) {
				customView.requestFocus();
				if (sideMenu.isMenuShowing())
					sideMenu.showContent();
				else
					sideMenu.showMenu();
			} else {
				if (view.getId() == R.id.menu_network) {
					// Feed, bookmarks and submit need a login. Without one, the menu just closes
					// and a toast explains why.
					if (userFunctions.isUserLoggedIn(this)) {
						customView.requestFocus();
						homeBtn.performClick();
						final Intent intent = new Intent(
								getApplicationContext(), FeedActivity.class);
						startActivity(intent);
						finish();
					} else {
						customView.requestFocus();
						homeBtn.performClick();
						Toast.makeText(this,
								getResources().getString(R.string.feed_login),
								Toast.LENGTH_LONG).show();
					}

				} else if (view.getId() == R.id.menu_bookmark) {
					if (userFunctions.isUserLoggedIn(this)) {
						customView.requestFocus();
						homeBtn.performClick();
						final Intent intent = new Intent(
								getApplicationContext(),
								PlaceListActivity.class);
						intent.putExtra("TAG", "bookmarks");
						startActivity(intent);
						finish();
					} else {
						customView.requestFocus();
						homeBtn.performClick();
						Toast.makeText(
								this,
								getResources().getString(
										R.string.bookmark_login),
								Toast.LENGTH_LONG).show();
					}

				} else if (view.getId() == R.id.menu_submit) {
					if (userFunctions.isUserLoggedIn(this)) {
						customView.requestFocus();
						homeBtn.performClick();
						final Intent intent = new Intent(
								getApplicationContext(),
								SubmissionActivity.class);
						startActivity(intent);
						finish();
					} else {
						customView.requestFocus();
						homeBtn.performClick();
						Toast.makeText(this,
								getResources().getString(R.string.submit_login),
								Toast.LENGTH_LONG).show();
					}

				} else if (view.getId() == R.id.menu_explore) {
					customView.requestFocus();
					homeBtn.performClick();
					final Intent intent = new Intent(getApplicationContext(),
							PlaceListActivity.class);
					intent.putExtra("TAG", "recommend");
					startActivity(intent);
					finish();
				} else if (view.getId() == R.id.menu_top_rated) {
					customView.requestFocus();
					homeBtn.performClick();
					final Intent intent = new Intent(getApplicationContext(),
							PlaceListActivity.class);
					intent.putExtra("TAG", "top_rated");
					startActivity(intent);
					finish();
				} else if (view.getId() == R.id.menu_profile) {
					customView.requestFocus();
					homeBtn.performClick();
					// For the profile item, a guest goes to LoginActivity; a logged-in user goes
					// to their own profile, chosen by the stored "uid".
					if (!userFunctions.isUserLoggedIn(getApplicationContext())) {
						final Intent i = new Intent(getApplicationContext(),
								LoginActivity.class);
						startActivity(i);
						finish();
					} else {
						final Intent intent = new Intent(
								getApplicationContext(), ProfileActivity.class);
						intent.putExtra("UID", db.getUserDetails().get("uid"));
						startActivity(intent);
						finish();
					}
				} else if (view.getId() == R.id.menu_nearby) {
					customView.requestFocus();
					homeBtn.performClick();
					final Intent intent = new Intent(getApplicationContext(),
							PlaceListActivity.class);
					intent.putExtra("TAG", "nearby");
					startActivity(intent);
					finish();
				} else if (view.getId() == R.id.menu_settings) {
					customView.requestFocus();
					homeBtn.performClick();
					final Intent intent = new Intent(getApplicationContext(),
							SettingsActivity.class);
					startActivity(intent);
					finish();
				} else if (view.getId() == R.id.menu_random) {
					customView.requestFocus();
					homeBtn.performClick();
					final Intent intent = new Intent(getApplicationContext(),
							RandomPlaceActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}

	} // end onClick

	@Override
	public void onResume() {
		super.onResume();
		// Clear search query if user has pressed search
		searchQuery.setText("");
		// check for change in language setting
		final String currentLanguage = language;
		language = languagepref.getString("languageToLoad", Locale
				.getDefault().getLanguage());
		// If the language changed while away, the activity restarts with the same intent. Its
		// extras, such as "PID", "NAME" and "TAB", rebuild the same place with no animation.
		if (!currentLanguage.equals(language)) {
			final Intent intent = getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			startActivity(intent);
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(broadcast);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The first back press closes an open menu. The next one returns RESULT_OK with "MODIFIED"
		// and finishes.
		if (sideMenu.isMenuShowing())
			sideMenu.showContent();
		else {
			final Intent returnIntent = new Intent();
			// This is true if at least one love, unlove, bookmark or unbookmark request succeeded
			// during this visit.
			returnIntent.putExtra("MODIFIED", isModified);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	/**
	 * Add place to user's favorite list
	 * 
	 */
	private class AddPlaceToFavorite extends AsyncTask<Void, Integer, JSONObject> {
		/**
		 * Posts rquest=lovePlace with the place's "PID" and the stored user "uid". An exception is
		 * only printed, and getJSON is still returned, so onPostExecute receives null or the
		 * parsed reply.
		 */
		@Override
		protected JSONObject doInBackground(Void... arg0) {
			final RestClient restClient = new RestClient(
					getString(R.string.api_url));

			restClient.AddParam("rquest", "lovePlace");
			restClient.AddParam("pid", intent.getStringExtra("PID"));
			restClient.AddParam("uid", db.getUserDetails().get("uid"));

			try {
				restClient.Execute(RestClient.RequestMethod.POST);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			final JSONObject json = restClient.getJSON();
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// check for network connection error

			if (json != null) {
				try {
					// Success means the "success" field equals the string "1". If the field is
					// missing, getString throws, the catch only prints it, and the favorite icon
					// stays as set.
					if (json.getString("success").equals("1")) {
						isModified = true;
						Toast.makeText(
								PlaceViewActivity.this,
								getResources().getString(R.string.loved),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(
								PlaceViewActivity.this,
								getResources()
										.getString(R.string.love_error),
								Toast.LENGTH_LONG).show();
						// Undoes the optimistic toggle from onClick, so the flag and icon match
						// the server again.
						isFavorite = false;
						loveBtn.setImageResource(R.drawable.ic_love);
					}
				} catch (final JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(PlaceViewActivity.this,
						getResources().getString(R.string.love_error),
						Toast.LENGTH_LONG).show();
				isFavorite = false;
				loveBtn.setImageResource(R.drawable.ic_love);
			}
		}
	}

	/**
	 * Add place to user's bookmark
	 * 
	 */
	private class BookmarkPlace extends AsyncTask<Void, Integer, JSONObject> {
		/**
		 * Kept as a field so onPostExecute can read the HTTP status after doInBackground has run.
		 */
		private RestClient restClient;

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			restClient = new RestClient(getString(R.string.api_url));

			restClient.AddParam("rquest", "bookmarkPlace");
			restClient.AddParam("pid", intent.getStringExtra("PID"));
			restClient.AddParam("uid", db.getUserDetails().get("uid"));

			try {
				restClient.Execute(RestClient.RequestMethod.POST);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			final JSONObject json = restClient.getJSON();
			return json;
		}

		/**
		 * Unlike the favorite tasks, success here depends only on HTTP status 200; the JSON body
		 * is ignored. Any other code undoes the toggle.
		 */
		@Override
		protected void onPostExecute(JSONObject json) {
			// check for network connection error
			if (restClient.getResponseCode() == 200) {
				// modify the data set
				isModified = true;

				Toast.makeText(PlaceViewActivity.this,
						getResources().getString(R.string.bookmarked),
						Toast.LENGTH_LONG).show();

			} else {
				Toast.makeText(PlaceViewActivity.this,
						getResources()
								.getString(R.string.bookmark_error),
						Toast.LENGTH_LONG).show();
				isBookmarked = false;
				bookmarkBtn.setImageResource(R.drawable.ic_bookmark);
			}
		}
	}

	/**
	 * Remove bookmark
	 * 
	 */
	private class RemoveBookmark extends AsyncTask<Void, Integer, JSONObject> {
		/**
		 * Field for the same reason as in BookmarkPlace: the status code is read in onPostExecute.
		 */
		private RestClient restClient;

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			restClient = new RestClient(getString(R.string.api_url));

			restClient.AddParam("rquest", "unbookmarkPlace");
			restClient.AddParam("pid", intent.getStringExtra("PID"));
			restClient.AddParam("uid", db.getUserDetails().get("uid"));

			try {
				restClient.Execute(RestClient.RequestMethod.POST);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			final JSONObject json = restClient.getJSON();
			return json;
		}

		/**
		 * Status 200 counts as removed; any other code restores the bookmarked flag and icon.
		 */
		@Override
		protected void onPostExecute(JSONObject json) {
			// check for network connection error
			if (restClient.getResponseCode() == 200) {
				// modify the data set
				isModified = true;

				Toast.makeText(PlaceViewActivity.this,
						getResources().getString(R.string.unbookmarked),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(PlaceViewActivity.this,
						getResources().getString(
								R.string.unbookmark_error), Toast.LENGTH_LONG)
						.show();
				isBookmarked = true;
				bookmarkBtn.setImageResource(R.drawable.ic_bookmarked);
			}
		}
	}

	/**
	 * Remove place from user's favorite list
	 * 
	 */
	private class RemoveFavorite extends AsyncTask<Void, Integer, JSONObject> {

		/**
		 * Same request shape as AddPlaceToFavorite, but with rquest=unlovePlace.
		 */
		@Override
		protected JSONObject doInBackground(Void... arg0) {
			final RestClient restClient = new RestClient(
					getString(R.string.api_url));

			restClient.AddParam("rquest", "unlovePlace");
			restClient.AddParam("pid", intent.getStringExtra("PID"));
			restClient.AddParam("uid", db.getUserDetails().get("uid"));

			try {
				restClient.Execute(RestClient.RequestMethod.POST);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			final JSONObject json = restClient.getJSON();
			return json;
		}

		/**
		 * Same checks as AddPlaceToFavorite: a null reply or a "success" other than "1" puts the
		 * favorite flag and ic_unlove icon back.
		 */
		@Override
		protected void onPostExecute(JSONObject json) {
			// check for network connection error
			if (json != null) {
				try {
					if (json.getString("success").equals("1")) {
						isModified = true;
						Toast.makeText(
								PlaceViewActivity.this,
								getResources()
										.getString(R.string.unloved),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(
								PlaceViewActivity.this,
								getResources().getString(
										R.string.unlove_error), Toast.LENGTH_LONG)
								.show();
						isFavorite = true;
						loveBtn.setImageResource(R.drawable.ic_unlove);
					}
				} catch (final JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(
						PlaceViewActivity.this,
						getResources().getString(R.string.unlove_error),
						Toast.LENGTH_LONG).show();
				isFavorite = true;
				loveBtn.setImageResource(R.drawable.ic_unlove);
			}
		}
	}
}
