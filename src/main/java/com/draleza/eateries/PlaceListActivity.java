/*
 * Shows a list of eating places fetched from a REST API by the query the "TAG" extra selects, with
 * a map of markers and a sliding side menu that leads to other screens. onCreate reads the extras
 * and builds the bar and menu, and prepareAppLayout builds the list, the user's avatar pin and the
 * map. onResume starts a GetSpots load with a 30-second watchdog when the list is empty. GetSpots
 * caches the raw JSON in places.dat, refills mPlaceList in place, adds one marker per place to
 * keyMap and applies the saved sort order. The sort dialog reads that cache back to restore server
 * order, and tapping a row or a marker's info window opens the place's detail screen.
 */
package com.draleza.eateries;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.GPSTracker;
import com.draleza.eateries.library.OptimizedImageLoader;
import com.draleza.eateries.library.RestClient;
import com.draleza.eateries.library.UserFunctions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;

public class PlaceListActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Request code handed to the Play services error dialog in onResume; no result handling for it
	 * is done in onActivityResult.
	 */
	final int RQS_GooglePlayServices = 1;
	private GoogleMap myMap;
	private SupportMapFragment mapFragment;
	private ListView mPlaceLayout;
	private PlaceAdapter mPlaceListAdapter;
	/**
	 * Position of the "you are here" marker, set from lat/lng on each successful load; the centre
	 * button animates the camera to it and is only shown in map mode, which is reachable after a
	 * load.
	 */
	private LatLng myPoint;
	/**
	 * Backing list handed to the adapter in prepareAppLayout and afterwards only cleared, refilled
	 * and sorted in place, never reassigned, so notifyDataSetChanged and invalidateViews redraw
	 * from the same object.
	 */
	private List<Place> mPlaceList;
	/**
	 * Maps each place marker to its place ID so an info-window tap can fetch that place; a new map
	 * replaces it in GetSpots.onPreExecute, and the user's own marker is never put in it.
	 */
	private HashMap<Marker, String> keyMap;
	/**
	 * "language" preferences hold the key "languageToLoad"; "order" preferences hold "orderBy",
	 * which this screen sets to "score", "rating" or "distance".
	 */
	private SharedPreferences languagepref, sortpref;
	/**
	 * Language code in force when the screen was built; onResume compares it with the stored
	 * preference and restarts the activity when they differ, and "vi" selects the Vietnamese
	 * fields everywhere else.
	 */
	private String language;
	View customView;
	/**
	 * Bitmap of the location pin with the user's avatar drawn over its middle; built once in
	 * prepareAppLayout and reused as the icon of the user marker on every load.
	 */
	private Bitmap overlay;

	private LinearLayout progress;
	private ImageButton mapBtn, overflowBtn, listBtn;
	private RelativeLayout overflowMenu;
	private ImageView centerBtn, searchBtn;
	private EditText searchQuery;

	private SlidingMenu sideMenu;
	ImageView homeBtn;
	private TextView headerText, footerText, text;
	private Button retryBtn;

	/**
	 * A value of 0,0 stands for "no location known" throughout: GetSpots skips the location-based
	 * requests on it and onPostExecute picks the GPS error messages from it.
	 */
	private double lat, lng;
	private GPSTracker gps;
	private BroadcastReceiver broadcast;

	/**
	 * Used for the side menu photo; prepareAppLayout creates a separate local loader for the pin
	 * avatar.
	 */
	private final OptimizedImageLoader imageLoader = new OptimizedImageLoader(
			this);
	private final UserFunctions userFunctions = new UserFunctions(this);
	private final DatabaseHandler db = new DatabaseHandler(this);

	/**
	 * Most recent load; onPause cancels it and onResume checks whether it was cancelled to decide
	 * on a reload.
	 */
	private GetSpots task;
	/**
	 * The launching intent, kept so GetSpots can read the location and the constraint_based header
	 * extras after onCreate has returned.
	 */
	private Intent intent;

	/**
	 * Filter values only sent by the constraint_based request; key is only used by search, where
	 * it is trimmed before sending and shown quoted in the header.
	 */
	private String tag, purpose, occasion, cuisine;
	private String key;
	/**
	 * Both default to 0 when the extra is missing; 0 keeps the price or distance clause out of the
	 * constraint_based header, though the value is still sent as "0".
	 */
	private int maxPrice, maxDistance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The language is read before anything is inflated so the comparison in onResume starts
		// from the value this screen was built with.
		languagepref = getSharedPreferences("language", MODE_PRIVATE);
		language = languagepref.getString("languageToLoad", Locale.getDefault()
				.getLanguage());

		// On Honeycomb and later the action bar is hidden; older versions drop the title instead,
		// which is only allowed before setContentView below.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.hide();
		} else {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// Any "com.package.ACTION_LOGOUT" broadcast sends the user to WelcomeActivity with
		// CLEAR_TOP and closes this screen; the receiver stays registered until onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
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
		registerReceiver(broadcast, intentFilter);

		intent = getIntent();
		// The tag decides the title, the menu highlight, the request GetSpots sends, the camera
		// zoom and the header text; getStringExtra gives null when an extra is absent.
		tag = intent.getStringExtra("TAG");
		key = intent.getStringExtra("KEYWORD");
		purpose = intent.getStringExtra("PURPOSE");
		occasion = intent.getStringExtra("OCCASION");
		cuisine = intent.getStringExtra("CUISINE");
		// getIntExtra falls back to 0, which the header logic reads as "no limit chosen".
		maxPrice = intent.getIntExtra("PRICE", 0);
		maxDistance = intent.getIntExtra("DISTANCE", 0);

		// The layout has to be set before any findViewById below can find the views.
		setContentView(R.layout.place_list);

		// The custom bar takes focus at start and again on most clicks so focus leaves the side
		// menu search box; clicking the bar itself closes the overflow menu.
		customView = findViewById(R.id.actionbar);
		customView.setFocusable(true);
		customView.setFocusableInTouchMode(true);
		customView.requestFocus();
		customView.setOnClickListener(this);

		homeBtn = (ImageButton) customView.findViewById(R.id.homeBtn);
		homeBtn.setOnClickListener(this);

		// The title follows the tag; an unknown tag leaves whatever text the layout gives the
		// label.
		final TextView label = (TextView) customView.findViewById(R.id.label);
		if (tag.equals("search"))
			label.setText(getString(R.string.search_label));
		else if (tag.equals("recommend") || tag.equals("constraint_based"))
			label.setText(getString(R.string.menu_explore));
		else if (tag.equals("nearby"))
			label.setText(getString(R.string.menu_nearby));
		else if (tag.equals("top_rated"))
			label.setText(getString(R.string.menu_top));
		else if (tag.equals("bookmarks"))
			label.setText(getString(R.string.bookmark_menu));
		label.setOnClickListener(this);

		overflowBtn = (ImageButton) customView.findViewById(R.id.overflowBtn);
		mapBtn = (ImageButton) customView.findViewById(R.id.mapBtn);
		listBtn = (ImageButton) customView.findViewById(R.id.listBtn);

		// The overflow button only appears for the two recommendation tags; for every other tag
		// the map button is pinned to the right edge, taking the overflow button's place.
		mapBtn.setVisibility(View.VISIBLE);
		if (tag.equals("recommend") || tag.equals("constraint_based"))
			overflowBtn.setVisibility(View.VISIBLE);
		else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mapBtn
					.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mapBtn.setLayoutParams(params);
		}

		overflowBtn.setOnClickListener(this);
		mapBtn.setOnClickListener(this);
		listBtn.setOnClickListener(this);

		// prepareMenuLayout runs first; prepareAppLayout then finds overflowMenu, which the row
		// and menu click handlers use.
		prepareMenuLayout();
		prepareAppLayout();
	}

	private void prepareAppLayout() {
		progress = (LinearLayout) findViewById(R.id.progress);
		text = (TextView) findViewById(R.id.searchResult);
		retryBtn = (Button) findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(this);

		// Header and footer rows are built in code and share one LayoutParams; both texts start
		// hidden and GetSpots.onPostExecute fills and shows them.
		LinearLayout header = new LinearLayout(this);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		header.setLayoutParams(params);
		headerText = new TextView(this);
		headerText.setPadding(10, 10, 10, 10);
		headerText.setText("");
		headerText.setTextColor(Color.parseColor("#333333"));
		headerText.setTextSize(18);
		header.addView(headerText);

		LinearLayout footer = new LinearLayout(this);
		footer.setLayoutParams(params);
		footerText = new TextView(this);
		footerText.setPadding(10, 10, 10, 10);
		footerText.setText("");
		footerText.setTextColor(Color.parseColor("#333333"));
		footerText.setLinkTextColor(Color.parseColor("#f55b73"));
		footerText.setTextSize(18);
		footer.addView(footerText);

		mPlaceLayout = (ListView) findViewById(R.id.spotListView);
		mPlaceList = new ArrayList<Place>();
		mPlaceListAdapter = new PlaceAdapter(this, R.layout.place_item,
				(ArrayList<Place>) mPlaceList);

		// Header and footer are added before setAdapter, which older Android versions require for
		// addHeaderView.
		mPlaceLayout.addHeaderView(header);
		mPlaceLayout.addFooterView(footer);
		headerText.setVisibility(View.GONE);
		footerText.setVisibility(View.GONE);
		mPlaceLayout.setAdapter(mPlaceListAdapter);
		// position counts the header row, so the item is read with getItemAtPosition rather than
		// by indexing mPlaceList; the header and footer were added without data and give null,
		// which the check below skips.
		mPlaceLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {

				overflowMenu.setVisibility(View.GONE);
				customView.requestFocus();

				Place place = (Place) mPlaceLayout.getItemAtPosition(position);
				if (place != null) {
					// Every field the detail screen reads is copied as an extra; address,
					// description, cuisine, subcategory, style, occasions and services come from
					// the Vietnamese getters when language is "vi".
					Intent intent = new Intent(PlaceListActivity.this,
							PlaceViewActivity.class);

					intent.putExtra("PID", place.getPlaceID());
					intent.putExtra("MID", place.getMenuID());
					intent.putExtra("FSQID", place.getFsqID());
					intent.putExtra("LAT", place.getLat());
					intent.putExtra("LNG", place.getLng());
					intent.putExtra("NAME", place.getName());
					intent.putExtra("OPEN", place.getOpenHour());
					intent.putExtra("PRICE", place.getPrice());
					intent.putExtra("RATE", place.getRating());
					intent.putExtra("RATE_NO", place.getRatingNo());
					intent.putExtra("PHONE", place.getPhone());
					intent.putExtra("WEB", place.getWebsite());
					intent.putExtra("PHOTO", place.getPhoto());
					intent.putExtra("FAV", place.isFav());
					intent.putExtra("CAT", place.getCategory());
					intent.putExtra("CAT_VI", place.getCategoryVi());
					intent.putExtra("BOOKMARK", place.isBookmarked());

					if (language.equals("vi")) {
						intent.putExtra("ADD", place.getAddressVi());
						intent.putExtra("DESC", place.getDescriptionVi());
						intent.putExtra("CUISINE", place.getCuisineVi());
						intent.putExtra("SUBCAT", place.getSubcatVi());
						intent.putExtra("STYLE", place.getStyleVi());
						intent.putExtra("OCC", place.getOccasionsVi());
						intent.putExtra("SVC", place.getServicesVi());
					} else {
						intent.putExtra("ADD", place.getAddress());
						intent.putExtra("DESC", place.getDescription());
						intent.putExtra("CUISINE", place.getCuisine());
						intent.putExtra("SUBCAT", place.getSubcat());
						intent.putExtra("STYLE", place.getStyle());
						intent.putExtra("OCC", place.getOccasions());
						intent.putExtra("SVC", place.getServices());
					}

					// Request code 2 makes onActivityResult reload the list when the detail screen
					// returns "MODIFIED" as true.
					startActivityForResult(intent, 2);
				}
			}
		});

		// The default avatar is replaced by the logged-in user's uploaded photo; an exception or a
		// null bitmap from the loader falls back to the default drawable.
		Bitmap ava = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_ava);
		OptimizedImageLoader imageLoader = new OptimizedImageLoader(this);
		if (userFunctions.isUserLoggedIn(getApplicationContext())) {
			String imgURL = getString(R.string.uploads_url)
					+ db.getUserDetails().get("ava");
			try {
				ava = imageLoader.getBitmap(imgURL);
			} catch (Exception e) {
			}
			if (ava == null)
				ava = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.ic_ava);
		}

		// Draw the user's photo on top of the location pin
		Bitmap baseUser = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_user_pin);
		// The overlay has the pin's size and config; the pin is drawn first, then the avatar on
		// top.
		overlay = Bitmap.createBitmap(baseUser.getWidth(),
				baseUser.getHeight(), baseUser.getConfig());
		Canvas canvas = new Canvas(overlay);

		canvas.drawBitmap(baseUser, new Matrix(), null);
		// The avatar is scaled to a square two thirds of the pin width, using integer division: a
		// 90 px pin gives 90 - 30 = 60 px, and a 100 px pin gives 100 - 33 = 67 px.
		ava = Bitmap.createScaledBitmap(ava, baseUser.getWidth()
				- baseUser.getWidth() / 3, baseUser.getWidth()
				- baseUser.getWidth() / 3, true);
		// Centres the avatar: on a 90 x 120 pin with a 60 px avatar the offsets are (90 - 60) / 2
		// = 15 and (120 - 60) / 2 = 30.
		int centre_x = (canvas.getWidth() - ava.getWidth()) / 2;
		int centre_y = (canvas.getHeight() - ava.getHeight()) / 2;
		canvas.drawBitmap(ava, centre_x, centre_y, null);

		// The map starts INVISIBLE, so it keeps its layout while the list is shown; the map and
		// list buttons swap the two views.
		mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		myMap = mapFragment.getMap();
		myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		myMap.getUiSettings().setCompassEnabled(true);
		myMap.getUiSettings().setZoomControlsEnabled(false);
		myMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				// The user marker is told apart from place markers only by its title; tapping it
				// opens the user's own profile when logged in and does nothing otherwise.
				if (marker.getTitle().equals(
						getResources().getString(R.string.map_here))) {
					if (userFunctions.isUserLoggedIn(PlaceListActivity.this)) {
						Intent intent = new Intent(getApplicationContext(),
								ProfileActivity.class);
						intent.putExtra("UID",
								db.getUserDetails().get("uid"));
						startActivity(intent);
					}
				} else if (!marker.getTitle().equals(
						getResources().getString(R.string.map_here))) {
					// A place marker's ID comes from keyMap and is fetched fresh by GetPlaceById
					// before the detail screen opens.
					String placeId = keyMap.get(marker);
					new GetPlaceById().execute(placeId);
				}
			}
		});
		centerBtn = (ImageView) findViewById(R.id.centerBtn);
		centerBtn.setOnClickListener(this);
		mapFragment.getView().setVisibility(View.INVISIBLE);

		// Found last, yet it is used only by click handlers, which cannot run before this method
		// returns.
		overflowMenu = (RelativeLayout) findViewById(R.id.overflow_menu);
	}

	private void prepareMenuLayout() {

		// The menu slides from the left and opens from a swipe anywhere; the map button narrows
		// this to the edge margin so swipes on the map pan it.
		sideMenu = new SlidingMenu(this);
		sideMenu.setMode(SlidingMenu.LEFT);
		sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		sideMenu.setShadowWidthRes(R.dimen.shadow_width);
		sideMenu.setShadowDrawable(R.drawable.shadow);

		sideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sideMenu.setFadeDegree(0.35f);

		sideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		sideMenu.setMenu(R.layout.slide_menu_layout);

		RelativeLayout logoBar = (RelativeLayout) sideMenu
				.findViewById(R.id.logo_bar);
		logoBar.setOnClickListener(this);

		searchQuery = (EditText) sideMenu.findViewById(R.id.menu_search_edit);
		// Enter or D-pad centre on key down closes the menu and starts a new search screen with
		// the typed text, consuming the event; this path does not finish the current screen, while
		// the search button does.
		searchQuery.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (event.getAction()) {
				case KeyEvent.ACTION_DOWN:
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						customView.requestFocus();
						homeBtn.performClick();

						Intent intent = new Intent(getApplicationContext(),
								PlaceListActivity.class);
						intent.putExtra("TAG", "search");
						intent.putExtra("KEYWORD", searchQuery.getText()
								.toString());
						startActivity(intent);
						return true;
					default:
						break;
					}
					break;
				}
				return false;
			}
		});

		searchBtn = (ImageView) sideMenu.findViewById(R.id.menu_search_button);
		searchBtn.setOnClickListener(this);

		LinearLayout menuProfile = (LinearLayout) sideMenu
				.findViewById(R.id.menu_profile);
		menuProfile.setOnClickListener(this);

		ImageView userPhoto = (ImageView) sideMenu
				.findViewById(R.id.profile_pic);
		TextView username = (TextView) sideMenu.findViewById(R.id.username_menu);

		// The header shows the stored avatar and name when logged in, and the login label
		// otherwise.
		if (userFunctions.isUserLoggedIn(PlaceListActivity.this)) {
			imageLoader.DisplayImage(
					getString(R.string.uploads_url)
							+ db.getUserDetails().get("ava"), userPhoto,
					R.drawable.ic_ava);
			username.setText(db.getUserDetails().get("name"));
		} else
			username.setText(getResources().getString(R.string.login_button));

		LinearLayout menuNetwork = (LinearLayout) sideMenu
				.findViewById(R.id.menu_network);
		menuNetwork.setOnClickListener(this);

		LinearLayout menuExplore = (LinearLayout) sideMenu
				.findViewById(R.id.menu_explore);
		// The current section's menu entry is marked with a pink background; both recommendation
		// tags mark Explore.
		if (tag.equals("recommend") || tag.equals("constraint_based"))
			menuExplore.setBackgroundColor(Color.parseColor("#ff7f93"));
		menuExplore.setOnClickListener(this);

		LinearLayout menuTopRated = (LinearLayout) sideMenu
				.findViewById(R.id.menu_top_rated);
		if (tag.equals("top_rated"))
			menuTopRated.setBackgroundColor(Color.parseColor("#ff7f93"));
		menuTopRated.setOnClickListener(this);

		LinearLayout menuNearby = (LinearLayout) sideMenu
				.findViewById(R.id.menu_nearby);
		if (tag.equals("nearby"))
			menuNearby.setBackgroundColor(Color.parseColor("#ff7f93"));
		menuNearby.setOnClickListener(this);

		LinearLayout menuRandom = (LinearLayout) sideMenu
				.findViewById(R.id.menu_random);
		menuRandom.setOnClickListener(this);

		LinearLayout menuSettings = (LinearLayout) sideMenu
				.findViewById(R.id.menu_settings);
		menuSettings.setOnClickListener(this);

		LinearLayout menuSubmit = (LinearLayout) sideMenu
				.findViewById(R.id.menu_submit);
		menuSubmit.setOnClickListener(this);

		LinearLayout menuBookmark = (LinearLayout) sideMenu
				.findViewById(R.id.menu_bookmark);
		if (tag.equals("bookmarks"))
			menuBookmark.setBackgroundColor(Color.parseColor("#ff7f93"));
		menuBookmark.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {

		// Retry starts a fresh load only when a network is available; otherwise the error text is
		// shown only if nothing is listed, so old results stay visible.
		if (view.getId() == R.id.retryBtn) {
			if (isNetworkAvailable()) {
				text.setVisibility(View.GONE);
				task = new GetSpots();
				task.execute();
				// The runnable holds this particular task, so a later task stored in the field is
				// not cancelled by this watchdog.
				final GetSpots timed = task;

				// This watchdog cancels the task started here if it is still running after 30
				// seconds, then shows the timeout message and the retry button; a later load is
				// left alone.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (timed.getStatus() == AsyncTask.Status.RUNNING) {
							timed.cancel(true);
							progress.setVisibility(View.GONE);
							text.setVisibility(View.VISIBLE);
							text.setText(getResources().getString(
									R.string.timeout));
							retryBtn.setVisibility(View.VISIBLE);
						}
					}
				}, 30000);
			} else {
				if (mPlaceList.isEmpty()) {
					text.setVisibility(View.VISIBLE);
					text.setText(getResources().getString(
							R.string.network_error));
				}
			}

		} else if (view.getId() == R.id.menu_search_button) {
			// The search button shows its pressed icon, closes the menu and replaces this screen
			// with a new search screen for the typed keyword.
			overflowMenu.setVisibility(View.GONE);
			searchBtn.setImageResource(R.drawable.ic_search_inverse);
			customView.requestFocus();
			homeBtn.performClick();

			Intent intent = new Intent(getApplicationContext(),
					PlaceListActivity.class);
			intent.putExtra("TAG", "search");
			intent.putExtra("KEYWORD", searchQuery.getText().toString());
			startActivity(intent);
			finish();

		} else if (view.getId() == R.id.logo_bar || view.getId() == R.id.homeBtn
				|| view.getId() == R.id.label) {
			overflowMenu.setVisibility(View.GONE);
			customView.requestFocus();

			// The logo bar, home button and label toggle the side menu between shown and hidden.
			if (sideMenu.isMenuShowing())
				sideMenu.showContent();
			else
				sideMenu.showMenu();

		} else if (view.getId() == R.id.actionbar) {
			overflowMenu.setVisibility(View.GONE);

		} else if (view.getId() == R.id.menu_network) {

			// Feed, bookmarks and submission need a login: a logged-in user moves to that screen
			// and this one finishes; otherwise the menu closes and a toast explains, leaving this
			// screen open.
			if (userFunctions.isUserLoggedIn(PlaceListActivity.this)) {
				customView.requestFocus();
				homeBtn.performClick();

				Intent intent = new Intent(getApplicationContext(),
						FeedActivity.class);
				startActivity(intent);
				finish();
			} else {
				overflowMenu.setVisibility(View.GONE);
				customView.requestFocus();
				homeBtn.performClick();

				Toast.makeText(this,
						getResources().getString(R.string.feed_login),
						Toast.LENGTH_LONG).show();
			}

		} else if (view.getId() == R.id.menu_bookmark) {

			if (userFunctions.isUserLoggedIn(PlaceListActivity.this)) {
				customView.requestFocus();
				homeBtn.performClick();

				Intent intent = new Intent(getApplicationContext(),
						PlaceListActivity.class);
				intent.putExtra("TAG", "bookmarks");
				startActivity(intent);
				finish();
			} else {
				overflowMenu.setVisibility(View.GONE);
				customView.requestFocus();
				homeBtn.performClick();

				Toast.makeText(this,
						getResources().getString(R.string.bookmark_login),
						Toast.LENGTH_LONG).show();
			}

		} else if (view.getId() == R.id.menu_submit) {

			if (userFunctions.isUserLoggedIn(PlaceListActivity.this)) {
				customView.requestFocus();
				homeBtn.performClick();

				Intent intent = new Intent(getApplicationContext(),
						SubmissionActivity.class);
				startActivity(intent);
				finish();
			} else {
				overflowMenu.setVisibility(View.GONE);
				customView.requestFocus();
				homeBtn.performClick();

				Toast.makeText(this,
						getResources().getString(R.string.submit_login),
						Toast.LENGTH_LONG).show();
			}

		} else if (view.getId() == R.id.menu_explore) {
			// Each plain menu entry closes the menu, opens its screen and finishes this one, so
			// these screens do not stack.
			overflowMenu.setVisibility(View.GONE);
			customView.requestFocus();
			homeBtn.performClick();

			Intent intent = new Intent(getApplicationContext(),
					PlaceListActivity.class);
			intent.putExtra("TAG", "recommend");
			startActivity(intent);
			finish();

		} else if (view.getId() == R.id.menu_top_rated) {
			overflowMenu.setVisibility(View.GONE);
			customView.requestFocus();
			homeBtn.performClick();

			Intent intent = new Intent(getApplicationContext(),
					PlaceListActivity.class);
			intent.putExtra("TAG", "top_rated");
			startActivity(intent);
			finish();

		} else if (view.getId() == R.id.menu_profile) {
			overflowMenu.setVisibility(View.GONE);
			customView.requestFocus();
			homeBtn.performClick();

			// Profile opens the login screen for a guest and the user's own profile, by stored
			// uid, for a logged-in user.
			if (!userFunctions.isUserLoggedIn(getApplicationContext())) {
				Intent i = new Intent(getApplicationContext(),
						LoginActivity.class);
				startActivity(i);
				finish();
			} else {
				Intent intent = new Intent(getApplicationContext(),
						ProfileActivity.class);
				intent.putExtra("UID", db.getUserDetails().get("uid"));
				startActivity(intent);
				finish();
			}

		} else if (view.getId() == R.id.menu_nearby) {
			overflowMenu.setVisibility(View.GONE);
			customView.requestFocus();
			homeBtn.performClick();

			Intent intent = new Intent(getApplicationContext(),
					PlaceListActivity.class);
			intent.putExtra("TAG", "nearby");
			startActivity(intent);
			finish();

		} else if (view.getId() == R.id.menu_settings) {
			overflowMenu.setVisibility(View.GONE);
			customView.requestFocus();
			homeBtn.performClick();

			Intent intent = new Intent(getApplicationContext(),
					SettingsActivity.class);
			startActivity(intent);
			finish();

		} else if (view.getId() == R.id.menu_random) {
			overflowMenu.setVisibility(View.GONE);
			customView.requestFocus();
			homeBtn.performClick();

			Intent intent = new Intent(getApplicationContext(),
					RandomPlaceActivity.class);
			startActivity(intent);
			finish();

		} else if (view.getId() == R.id.label) {
			overflowMenu.setVisibility(View.GONE);

			customView.requestFocus();
			homeBtn.performClick();

		} else if (view.getId() == R.id.overflowBtn) {
			// The overflow menu toggles, and its filter and sort listeners are set each time it
			// opens.
			if (overflowMenu.isShown())
				overflowMenu.setVisibility(View.GONE);
			else {
				overflowMenu.setVisibility(View.VISIBLE);

				TextView filterBtn = (TextView) findViewById(R.id.filterBtn);
				filterBtn.setOnClickListener(this);

				TextView sortBtn = (TextView) findViewById(R.id.sortBtn);
				sortBtn.setOnClickListener(this);
			}

		} else if (view.getId() == R.id.centerBtn) {
			myMap.animateCamera(CameraUpdateFactory.newLatLng(myPoint));

		} else if (view.getId() == R.id.mapBtn) {
			// Map mode: the menu only opens from the edge, the map shows, the list goes INVISIBLE,
			// and the centre and list buttons replace the map and overflow buttons.
			sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			overflowMenu.setVisibility(View.GONE);

			mapFragment.getView().setVisibility(View.VISIBLE);

			if (overflowBtn.isShown())
				overflowBtn.setVisibility(View.GONE);
			mapBtn.setVisibility(View.GONE);
			centerBtn.setVisibility(View.VISIBLE);
			listBtn.setVisibility(View.VISIBLE);

			mPlaceLayout.setVisibility(View.INVISIBLE);

		} else if (view.getId() == R.id.listBtn) {
			// List mode undoes the map mode changes, restoring the overflow button only for the
			// recommendation tags.
			sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			overflowMenu.setVisibility(View.GONE);

			mapFragment.getView().setVisibility(View.INVISIBLE);

			centerBtn.setVisibility(View.GONE);
			listBtn.setVisibility(View.GONE);
			if (tag.equals("recommend") || tag.equals("constraint_based"))
				overflowBtn.setVisibility(View.VISIBLE);
			mapBtn.setVisibility(View.VISIBLE);

			mPlaceLayout.setVisibility(View.VISIBLE);

		} else if (view.getId() == R.id.sortBtn) {
			overflowMenu.setVisibility(View.GONE);

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			View v = getLayoutInflater().inflate(R.layout.sort_dialog, null);
			alert.setView(v);
			final AlertDialog dialog = alert.create();

			final RadioGroup sortGroup = (RadioGroup) v
					.findViewById(R.id.sort_group);
			RadioButton sortScore = (RadioButton) v
					.findViewById(R.id.sort_score);
			RadioButton sortDistance = (RadioButton) v
					.findViewById(R.id.sort_distance);
			RadioButton sortRating = (RadioButton) v
					.findViewById(R.id.sort_rating);

			sortpref = getSharedPreferences("order", Context.MODE_PRIVATE);
			String orderBy = sortpref.getString("orderBy", "score");
			if (orderBy.equals("score")) {
				sortScore.setChecked(true);
				sortDistance.setChecked(false);
				sortRating.setChecked(false);
			} else if (orderBy.equals("rating")) {
				sortScore.setChecked(false);
				sortDistance.setChecked(false);
				sortRating.setChecked(true);
			} else {
				sortScore.setChecked(false);
				sortDistance.setChecked(true);
				sortRating.setChecked(false);
			}

			// Choosing score rebuilds server order from the cached file, and rating or distance
			// sort the list in place; the choice is committed so the next load's onPostExecute
			// applies the same order.
			sortGroup
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							String selected;

							if (checkedId == R.id.sort_score) {
								selected = "score";
								// The spinner only covers the synchronous file read, since it is
								// hidden again in the same call below.
								mPlaceLayout.setVisibility(View.GONE);
								progress.setVisibility(View.VISIBLE);
							} else if (checkedId == R.id.sort_rating) {
								selected = "rating";
								Collections.sort(mPlaceList,
										new RatingComparision());
							} else {
								selected = "distance";
								Collections.sort(mPlaceList,
										new DistanceComparision());
							}

							if (selected.equals("score")) {
								getOriginalOrder();
								progress.setVisibility(View.GONE);
								mPlaceLayout.setVisibility(View.VISIBLE);
							}

							SharedPreferences.Editor editor = sortpref.edit();
							editor.putString("orderBy", selected);
							editor.commit();

							dialog.cancel();

							// Redraws the visible rows from the reordered list; the dialog is
							// already cancelled by then.
							mPlaceLayout.invalidateViews();
						}
					});

			// The cancel button only closes the dialog, leaving the saved order and the list
			// unchanged.
			Button noBtn = (Button) v.findViewById(R.id.lang_cancel_button);
			noBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});

			dialog.show();

		} else if (view.getId() == R.id.filterBtn) {
			overflowMenu.setVisibility(View.GONE);

			// The filter screen gets the current coordinates, which may still be 0,0 when no
			// location is known.
			Intent filter = new Intent(this, AdvancedExploreActivity.class);
			filter.putExtra("LAT", lat);
			filter.putExtra("LNG", lng);
			startActivity(filter);
		}
	}

	// Restores the list in the order the server returned it, from the cached copy
	private void getOriginalOrder() {
		// The cache is written by GetSpots.onPostExecute on each successful load.
		File f;
		Scanner inputStream;

		try {
			f = new File(getFilesDir() + File.separator + "places.dat");
			inputStream = new Scanner(f);
		} catch (FileNotFoundException e1) {
			// Without a cache file (no successful load yet) the list is left unchanged.
			return;
		}

		// Tokens are joined with single spaces, so any run of whitespace in the file becomes one
		// space before parsing.
		String json = "";
		while (inputStream.hasNext())
			json += inputStream.next() + " ";
		inputStream.close();

		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<Place>>() {
		}.getType();
		ArrayList<Place> places = gson.fromJson(json, listType);
		// The list is cleared and refilled rather than replaced so the adapter keeps the same
		// object.
		mPlaceList.clear();
		for (Place place : places)
			mPlaceList.add(place);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clears any search text left in the side menu from before.
		searchQuery.setText("");
		// A new tracker is made on each resume and stopped in onPause.
		gps = new GPSTracker(PlaceListActivity.this);

		// Only nearby and recommend read GPS here; when no fix is available the settings prompt
		// appears only if no coordinates are known yet, so a location chosen by hand is kept.
		if (tag.equals("nearby") || tag.equals("recommend")) {
			if (gps.canGetLocation()) {
				lat = gps.getLatitude();
				lng = gps.getLongitude();
			} else if (lat == 0 & lng == 0)
				gps.showSettingsAlert();
		}

		// Data is fetched only when the list is empty, so coming back to this screen doesn't
		// reload the results, or when onPause cut a reload short and its spinner is still up.
		if (mPlaceList.isEmpty() || task != null && task.isCancelled()
				&& progress.getVisibility() == View.VISIBLE) {
			if (isNetworkAvailable()) {
				text.setVisibility(View.GONE);
				task = new GetSpots();
				task.execute();
				final GetSpots timed = task;

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (timed.getStatus() == AsyncTask.Status.RUNNING) {
							timed.cancel(true);
							progress.setVisibility(View.GONE);
							text.setVisibility(View.VISIBLE);
							text.setText(getResources().getString(
									R.string.timeout));
							retryBtn.setVisibility(View.VISIBLE);
						}
					}
				}, 30000);
			} else {
				if (mPlaceList.isEmpty()) {
					text.setVisibility(View.VISIBLE);
					text.setText(getResources().getString(
							R.string.network_error));
				}
			}
		}

		// Play services are checked on each resume; for codes it can resolve, the user gets the
		// platform's error dialog.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());
		if (resultCode != ConnectionResult.SUCCESS) {
			// No dialog is given for codes Play services cannot resolve.
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this,
					RQS_GooglePlayServices);
			if (errorDialog != null)
				errorDialog.show();
		}

		// A changed language restarts the screen with the same intent and no animation, so every
		// label and field reloads in the new language.
		String currentLanguage = language;
		language = languagepref.getString("languageToLoad", Locale.getDefault()
				.getLanguage());
		if (!currentLanguage.equals(language)) {
			Intent intent = getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			startActivity(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Location updates stop while the screen is hidden.
		gps.stopUsingGPS();

		// A cancelled AsyncTask never reaches onPostExecute, so the spinner stays up, which is the
		// state onResume looks for to restart the load.
		if (task != null)
			task.cancel(true);
	}

	@Override
	public void onDestroy() {
		// The logout receiver is removed before the activity is torn down, matching the
		// registration in onCreate.
		unregisterReceiver(broadcast);

		super.onDestroy();
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connecting network counts as available; no active network gives false.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	@Override
	public void onBackPressed() {
		// Back closes the side menu first and only leaves the screen when the menu is already
		// hidden.
		if (sideMenu.isMenuShowing())
			sideMenu.showContent();
		else
			super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Code 1 is the manual location picker opened from the nearby GPS error link; missing
		// extras keep the current coordinates, and the load that onResume starts while the list is
		// empty uses them.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				lat = data.getDoubleExtra("LAT", lat);
				lng = data.getDoubleExtra("LNG", lng);
			}
		} else if (requestCode == 2) {
			// Code 2 is the detail screen; the list reloads only when it reports a change and a
			// network is available, with the same watchdog as the other load paths.
			if (data != null) {
				boolean isModified = data.getBooleanExtra("MODIFIED", false);
				if (isModified && isNetworkAvailable()) {
					text.setVisibility(View.GONE);
					task = new GetSpots();
					task.execute();
					final GetSpots timed = task;

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (timed.getStatus() == AsyncTask.Status.RUNNING) {
								timed.cancel(true);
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
	}

	/**
	 * Sends the request that matches the tag. Null means no location was available, or that no
	 * list came back.
	 */
	private class GetSpots extends AsyncTask<Void, Integer, String> {

		/**
		 * Kept as a field so onPostExecute can read the HTTP response code when no list came back.
		 */
		private RestClient client;

		@Override
		protected String doInBackground(Void... params) {
			String response = null;

			client = new RestClient(getString(R.string.api_url));

			// recommend and nearby need a known location and return null without sending anything
			// at 0,0; a logged-in user's uid is sent with each request type.
			if (tag.equals("recommend")) {
				client.AddParam("rquest", "getRecommendations");

				if (userFunctions.isUserLoggedIn(PlaceListActivity.this))
					client.AddParam("uid", db.getUserDetails().get("uid"));

				if (lat != 0 && lng != 0) {
					client.AddParam("user_lat", String.valueOf(lat));
					client.AddParam("user_lng", String.valueOf(lng));

					try {
						client.Execute(RestClient.RequestMethod.GET);
					} catch (Exception e) {
						e.printStackTrace();
					}

					response = client.getResponse();
				} else
					return null;
			} else if (tag.equals("constraint_based")) {
				client.AddParam("rquest", "getRecommendations");

				if (userFunctions.isUserLoggedIn(PlaceListActivity.this))
					client.AddParam("uid", db.getUserDetails().get("uid"));

				// constraint_based takes its coordinates from the launching intent, falling back
				// to the current ones, and these overwrite the shared lat and lng fields.
				lat = intent.getDoubleExtra("LAT", lat);
				lng = intent.getDoubleExtra("LNG", lng);

				if (lat != 0 && lng != 0) {
					client.AddParam("user_lat", String.valueOf(lat));
					client.AddParam("user_lng", String.valueOf(lng));
					// The filter values go out as strings, with price and distance as their int
					// values, 0 included.
					client.AddParam("purpose", purpose);
					client.AddParam("occasion", occasion);
					client.AddParam("cuisine", cuisine);
					client.AddParam("price", String.valueOf(maxPrice));
					client.AddParam("distance", String.valueOf(maxDistance));

					try {
						client.Execute(RestClient.RequestMethod.GET);
					} catch (Exception e) {
						e.printStackTrace();
					}

					response = client.getResponse();
				} else
					return null;
			} else if (tag.equals("search")) {
				// search sends the keyword without surrounding spaces.
				client.AddParam("rquest", "getPlaces");
				client.AddParam("key", key.trim());

				if (userFunctions.isUserLoggedIn(PlaceListActivity.this))
					client.AddParam("uid", db.getUserDetails().get("uid"));

				try {
					client.Execute(RestClient.RequestMethod.GET);
				} catch (Exception e) {
					e.printStackTrace();
				}

				response = client.getResponse();
			} else if (tag.equals("top_rated")) {
				client.AddParam("rquest", "getTopRated");

				if (userFunctions.isUserLoggedIn(PlaceListActivity.this))
					client.AddParam("uid", db.getUserDetails().get("uid"));

				try {
					client.Execute(RestClient.RequestMethod.GET);
				} catch (Exception e) {
					e.printStackTrace();
				}

				response = client.getResponse();
			} else if (tag.equals("nearby")) {
				client.AddParam("rquest", "getNearby");

				if (userFunctions.isUserLoggedIn(PlaceListActivity.this))
					client.AddParam("uid", db.getUserDetails().get("uid"));

				if (lat != 0 && lng != 0) {
					client.AddParam("user_lat", String.valueOf(lat));
					client.AddParam("user_lng", String.valueOf(lng));

					try {
						client.Execute(RestClient.RequestMethod.GET);
					} catch (Exception e) {
						e.printStackTrace();
					}

					response = client.getResponse();
				} else
					return null;
			} else if (tag.equals("bookmarks")) {
				client.AddParam("rquest", "getBookmarks");

				if (userFunctions.isUserLoggedIn(PlaceListActivity.this))
					client.AddParam("uid", db.getUserDetails().get("uid"));

				try {
					client.Execute(RestClient.RequestMethod.GET);
				} catch (Exception e) {
					e.printStackTrace();
				}

				response = client.getResponse();
			}

			// An answer that is no JSON array (an error page, JSON null) counts as none.
			try {
				// The parsed array is only a check and is discarded; any exception from the parse
				// makes the task return null.
				new JSONArray(response);
			} catch (Exception e) {
				return null;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			// The spinner replaces the list, buttons and messages while loading; the map button
			// goes INVISIBLE so it keeps its place in the bar.
			progress.setVisibility(View.VISIBLE);

			overflowBtn.setVisibility(View.GONE);
			mapBtn.setVisibility(View.INVISIBLE);
			mPlaceLayout.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
			retryBtn.setVisibility(View.GONE);

			// Marker-to-ID lookups from the previous load are dropped before new markers are
			// added.
			keyMap = new HashMap<Marker, String>();
		}

		@Override
		protected void onPostExecute(String response) {
			progress.setVisibility(View.GONE);

			if (response != null) {

				// The list and bar buttons come back only on success; the failure branch leaves
				// them hidden.
				mPlaceLayout.setVisibility(View.VISIBLE);
				if (tag.equals("recommend") || tag.equals("constraint_based"))
					overflowBtn.setVisibility(View.VISIBLE);
				mapBtn.setVisibility(View.VISIBLE);

				// Keep the raw response so the original order can be restored
				try {
					// Any old cache is deleted first, then the file is recreated and filled
					// through openFileOutput, which names the same file in the app's files
					// directory.
					File file = new File(getApplicationContext().getFilesDir()
							+ File.separator + "places.dat");
					deleteFile("places.dat");
					file.createNewFile();

					if (file.exists()) {
						OutputStreamWriter fo = new OutputStreamWriter(
								openFileOutput("places.dat", Context.MODE_PRIVATE));
						fo.write(response);
						fo.flush();
						fo.close();
					}
				} catch (IOException e) {
					// If the file can't be written, the places are still shown from the response.
					e.printStackTrace();
				}

				// The user marker sits at the current coordinates with the avatar pin; clear
				// removes every marker from the previous load first.
				myPoint = new LatLng(lat, lng);
				myMap.clear();
				myMap.addMarker(new MarkerOptions()
						.icon(BitmapDescriptorFactory.fromBitmap(overlay))
						.position(myPoint)
						.title(getResources().getString(R.string.map_here)));

				if (!mPlaceList.isEmpty())
					mPlaceList.clear();

				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<Place>>() {
				}.getType();
				// Gson builds the places from the already validated array; the loop adds each to
				// the list and the map.
				ArrayList<Place> placeList = gson.fromJson(response, listType);

				for (Place place : placeList) {
					mPlaceList.add(place);

					// Only the first comma-separated category picks the pin, compared
					// case-insensitively: "Cafe, Bar" becomes "Cafe" and gets the cafe pin, while
					// an unmatched category gets the generic pin.
					LatLng point = new LatLng(place.getLat(), place.getLng());
					String catId = place.getCategory();
					if (catId.indexOf(",") > -1)
						catId = catId.substring(0, catId.indexOf(","));

					int pin = R.drawable.ic_pin;
					if (catId.equalsIgnoreCase("restaurant"))
						pin = R.drawable.pin_res;
					else if (catId.equalsIgnoreCase("street food"))
						pin = R.drawable.pin_street;
					else if (catId.equalsIgnoreCase("cafe"))
						pin = R.drawable.pin_cafe;
					else if (catId.equalsIgnoreCase("ice-cream"))
						pin = R.drawable.pin_icecream;
					else if (catId.equalsIgnoreCase("bar"))
						pin = R.drawable.pin_bar;
					else if (catId.equalsIgnoreCase("bakery"))
						pin = R.drawable.pin_bakery;

					// The snippet uses the Vietnamese address when the language is "vi".
					String title = place.getName();
					String snippet = place.getAddress();
					if (language.equals("vi"))
						snippet = place.getAddressVi();
					Marker newMarker = myMap.addMarker(new MarkerOptions()
							.icon(BitmapDescriptorFactory.fromResource(pin))
							.position(point).title(title).snippet(snippet));
					// Links the marker to the place ID for the info-window tap handler.
					keyMap.put(newMarker, place.getPlaceID());
				}

				// The camera moves to the first place, zooming 16 for nearby, 15 for the
				// recommendation tags and 13 for the others.
				LatLng firstPoint = new LatLng(placeList.get(0).getLat(),
						placeList.get(0).getLng());
				if (tag.equals("nearby")) {
					myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							firstPoint, 16));

					headerText.setVisibility(View.VISIBLE);
					headerText.setText(getString(R.string.nearby_header));
				} else if (tag.equals("recommend")) {
					myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							firstPoint, 15));

					// Calendar's DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and indexes
					// day_array directly, so a Tuesday reads index 3.
					Calendar c = Calendar.getInstance();
					int intHour = c.get(Calendar.HOUR_OF_DAY);
					int intDay = c.get(Calendar.DAY_OF_WEEK);

					String[] days = getResources().getStringArray(
							R.array.day_array);
					String day = days[intDay];
					String time;
					// Hour buckets: 5 to 10 morning, 11 to 13 noon, 14 to 17 afternoon, 18 to 20
					// evening, and 21 to 4 night; 12:30 gives noon.
					if (intHour >= 5 && intHour < 11)
						time = getResources().getString(R.string.morning);
					else if (intHour >= 11 && intHour < 14)
						time = getResources().getString(R.string.noon);
					else if (intHour >= 14 && intHour < 18)
						time = getResources().getString(R.string.afternoon);
					else if (intHour >= 18 && intHour < 21)
						time = getResources().getString(R.string.evening);
					else
						time = getResources().getString(R.string.night);

					// Vietnamese puts time before day and English day before time, and both end
					// with a fixed 2 km clause.
					String headerContent;
					if (language.equals("vi"))
						headerContent = getResources().getString(
								R.string.rec_reason)
								+ " "
								+ time
								+ " "
								+ day
								+ ", trong vòng bán kính 2 Km";
					else
						headerContent = getResources().getString(
								R.string.rec_reason)
								+ " "
								+ day
								+ " "
								+ time
								+ ", maximum distance of 2 Km";

					headerText.setVisibility(View.VISIBLE);
					headerText.setText(headerContent);
				} else if (tag.equals("constraint_based")) {
					myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							firstPoint, 15));

					String selectedPurpose = intent
							.getStringExtra("SELECTED_PURPOSE");
					String selectedOcc = intent.getStringExtra("SELECTED_OCC");
					String selectedCuisine = intent
							.getStringExtra("SELECTED_CUISINE");

					// The first entry of each array means nothing was chosen and is skipped; a
					// comma is added only when something follows the prefix, so an unset purpose
					// with occasion X and cuisine Y gives the prefix, then "X, Y cuisine".
					String headerContent = getResources().getString(
							R.string.rec_reason)
							+ " ";

					if (!selectedPurpose.equals(getResources()
							.getStringArray(R.array.purposes)[0]))
						headerContent += selectedPurpose;

					if (!selectedOcc.equals(getResources().getStringArray(
							R.array.occasions)[0])) {
						if (!headerContent
								.equals(getResources().getString(
										R.string.rec_reason) + " "))
							headerContent += ", ";
						headerContent += selectedOcc;
					}

					if (!selectedCuisine.equals(getResources()
							.getStringArray(R.array.cuisines)[0])) {
						if (!headerContent
								.equals(getResources().getString(
										R.string.rec_reason) + " "))
							headerContent += ", ";

						if (language.equals("vi"))
							headerContent += "ẩm thực " + selectedCuisine;
						else
							headerContent += selectedCuisine + " cuisine";
					}

					// The price is in thousands: 50 reads "maximum 50,000 VND" or "giá tối đa là
					// 50.000 đồng".
					if (maxPrice > 0) {
						if (!headerContent.equals(getResources().getString(
								R.string.rec_reason)
								+ " "))
							headerContent += ", ";

						if (language.equals("vi"))
							headerContent += "giá tối đa là " + maxPrice
									+ ".000 đồng";
						else
							headerContent += "maximum " + maxPrice + ",000 VND";
					}

					// With nothing chosen before it, the distance clause is preceded by a noun
					// ("places" or "các quán ăn") instead of a comma.
					if (maxDistance > 0) {
						if (!headerContent.equals(getResources().getString(
								R.string.rec_reason)
								+ " "))
							headerContent += ", ";
						else {
							if (language.equals("vi"))
								headerContent += " các quán ăn ";
							else
								headerContent += " places ";
						}

						if (language.equals("vi"))
							headerContent += "trong vòng bán kính "
									+ maxDistance + " km";
						else
							headerContent += "with maximum distance of "
									+ maxDistance + " km";
					}

					headerText.setVisibility(View.VISIBLE);
					headerText.setText(headerContent);
				} else if (tag.equals("top_rated")) {
					myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							firstPoint, 13));

					headerText.setVisibility(View.VISIBLE);
					headerText.setText(getString(R.string.top_rated_header));
				} else if (tag.equals("bookmarks")) {
					myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							firstPoint, 13));

					headerText.setVisibility(View.VISIBLE);
					headerText.setText(getString(R.string.bookmark_header));
				} else if (tag.equals("search")) {
					myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							firstPoint, 13));

					headerText.setVisibility(View.VISIBLE);
					headerText.setText(getString(R.string.search_result)
							+ " \"" + key + "\"");
				}

				// Ten places or fewer from a recommendation tag add a footer whose
				// advanced-explore phrase is a link carrying the current coordinates.
				if (mPlaceList.size() <= 10
						&& (tag.equals("recommend") || tag
								.equals("constraint_based"))) {
					Spannable span = new SpannableString(
							getString(R.string.few)
									+ " "
									+ getString(R.string.overflow_advanced)
									+ ".");

					final ClickableSpan clickSpan = new ClickableSpan() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(PlaceListActivity.this,
									AdvancedExploreActivity.class);
							intent.putExtra("LAT", lat);
							intent.putExtra("LNG", lng);
							startActivity(intent);
						}
					};

					// The link covers just the phrase: with a 20-character "few" text it spans 21
					// to 21 plus the phrase length, leaving out the space before it and the full
					// stop after it.
					span.setSpan(clickSpan, getString(R.string.few).length()
							+ 1, getString(R.string.few).length() + 1
							+ getString(R.string.overflow_advanced).length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					footerText.setVisibility(View.VISIBLE);
					footerText.setText(span);
					footerText.setMovementMethod(LinkMovementMethod
							.getInstance());
				}

				// The saved order is reapplied to every new load; "score" leaves the list in
				// server order.
				sortpref = getSharedPreferences("order", Context.MODE_PRIVATE);
				String orderBy = sortpref.getString("orderBy", "score");
				if (orderBy.equals("distance"))
					Collections.sort(mPlaceList, new DistanceComparision());
				else if (orderBy.equals("rating"))
					Collections.sort(mPlaceList, new RatingComparision());

				// The adapter redraws from the list that was just refilled and sorted.
				mPlaceListAdapter.notifyDataSetChanged();
			} else {
				// No list: the header hides and the message depends on the response code, then on
				// whether a location was known.
				headerText.setVisibility(View.GONE);

				// A 204 code means the server found nothing; search and bookmarks say so, and the
				// recommendation tags offer a link to advanced explore.
				if (client.getResponseCode() == 204) {
					if (tag.equals("search")) {
						text.setVisibility(View.VISIBLE);
						text.setText(getResources().getString(R.string.no_result)
								+ " \"" + key + "\"");
					} else if (tag.equals("bookmarks")) {
						mPlaceLayout.setVisibility(View.GONE);
						text.setVisibility(View.VISIBLE);
						text.setText(getResources().getString(
								R.string.no_bookmarks));
					} else if (tag.equals("recommend")) {
						String orText = getString(R.string.no_rec);

						// The link starts after orText and its space and stops before the "?", so
						// it spans orText.length() + 1 to that plus the phrase length.
						Spannable span = new SpannableString(orText + " "
								+ getString(R.string.overflow_advanced) + "?");

						final ClickableSpan clickSpan = new ClickableSpan() {

							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(
										PlaceListActivity.this,
										AdvancedExploreActivity.class);
								intent.putExtra("LAT", lat);
								intent.putExtra("LNG", lng);
								startActivity(intent);
							}
						};

						span.setSpan(
								clickSpan,
								orText.length() + 1,
								orText.length()
										+ 1
										+ getString(
												R.string.overflow_advanced)
												.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						text.setVisibility(View.VISIBLE);
						text.setText(span);
						text.setMovementMethod(LinkMovementMethod.getInstance());
					} else if (tag.equals("constraint_based")) {
						String orText = getString(R.string.no_rec);

						Spannable span = new SpannableString(orText + " "
								+ getString(R.string.overflow_advanced) + "?");

						final ClickableSpan clickSpan = new ClickableSpan() {

							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(
										PlaceListActivity.this,
										AdvancedExploreActivity.class);
								intent.putExtra("LAT", lat);
								intent.putExtra("LNG", lng);
								startActivity(intent);
							}
						};

						span.setSpan(
								clickSpan,
								orText.length() + 1,
								orText.length()
										+ 1
										+ getString(
												R.string.overflow_advanced)
												.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						text.setVisibility(View.VISIBLE);
						text.setText(span);
						text.setMovementMethod(LinkMovementMethod.getInstance());
					}
				} else if (lat == 0 && lng == 0) {
					if (tag.equals("recommend")) {
						String orText = getString(R.string.gps_error);

						Spannable span = new SpannableString(orText + "\n"
								+ getString(R.string.explore_try) + " "
								+ getString(R.string.overflow_advanced) + "?");

						final ClickableSpan clickSpan = new ClickableSpan() {

							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(
										PlaceListActivity.this,
										AdvancedExploreActivity.class);
								intent.putExtra("LAT", 21.026325);
								intent.putExtra("LNG", 105.853376);
								startActivity(intent);
							}
						};

						// The link starts after orText, the newline, explore_try and a space,
						// hence the + 2: a 30 and a 12 character text put it at 44.
						span.setSpan(
								clickSpan,
								orText.length()
										+ getString(R.string.explore_try)
												.length() + 2,
								orText.length()
										+ getString(R.string.explore_try)
												.length()
										+ 2
										+ getString(
												R.string.overflow_advanced)
												.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						text.setVisibility(View.VISIBLE);
						text.setText(span);
						text.setMovementMethod(LinkMovementMethod.getInstance());

						mapBtn.setVisibility(View.GONE);
						overflowBtn.setVisibility(View.GONE);
					} else if (tag.equals("nearby")) {
						String orText = getString(R.string.gps_error);
						String advText = getString(R.string.location_manual);

						Spannable span = new SpannableString(orText + "\n"
								+ advText + "?");

						final ClickableSpan clickSpan = new ClickableSpan() {

							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(
										PlaceListActivity.this,
										SelectLocationActivity.class);
								intent.putExtra("LAT", 21.026325);
								intent.putExtra("LNG", 105.853376);
								// Code 1 brings the chosen coordinates back through
								// onActivityResult.
								startActivityForResult(intent, 1);
							}
						};

						span.setSpan(clickSpan, orText.length() + 1,
								orText.length() + 1 + advText.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						text.setVisibility(View.VISIBLE);
						text.setText(span);
						text.setMovementMethod(LinkMovementMethod.getInstance());

						mapBtn.setVisibility(View.GONE);
					}
				} else {
					// Any other failure with a known location shows the timeout text and the retry
					// button.
					text.setVisibility(View.VISIBLE);
					text.setText(getResources().getString(R.string.timeout));
					retryBtn.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Loads one place by ID for a tapped marker behind a progress dialog, then opens its detail
	 * screen with the same extras a list tap sends.
	 */
	private class GetPlaceById extends AsyncTask<String, Integer, String> {

		private ProgressDialog mProgressDialog;

		@Override
		protected String doInBackground(String... ids) {
			String response = null;

			RestClient client = new RestClient(getString(R.string.api_url));

			client.AddParam("rquest", "getPlaceById");
			// The ID comes from keyMap through the info-window click handler.
			client.AddParam("pid", ids[0]);

			if (userFunctions.isUserLoggedIn(PlaceListActivity.this))
				client.AddParam("uid", db.getUserDetails().get("uid"));

			try {
				client.Execute(RestClient.RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An answer that is no JSON object (an error page, JSON null) counts as none.
			response = client.getJSON() == null ? null : client.getResponse();

			return response;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(PlaceListActivity.this);
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setMessage(getResources().getString(
					R.string.load_title));
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(String response) {
			// The dialog closes whether or not a place came back; on null nothing else happens.
			mProgressDialog.dismiss();

			if (response != null) {
				Log.i("JSON", response);
				Gson gson = new Gson();
				Type type = new TypeToken<Place>() {
				}.getType();
				// The response is read as a single place object, unlike the array GetSpots
				// expects.
				Place place = gson.fromJson(response, type);

				Intent intent = new Intent(PlaceListActivity.this,
						PlaceViewActivity.class);
				intent.putExtra("PID", place.getPlaceID());
				intent.putExtra("MID", place.getMenuID());
				intent.putExtra("FSQID", place.getFsqID());
				intent.putExtra("LAT", place.getLat());
				intent.putExtra("LNG", place.getLng());
				intent.putExtra("NAME", place.getName());
				intent.putExtra("OPEN", place.getOpenHour());
				intent.putExtra("PRICE", place.getPrice());
				intent.putExtra("RATE", place.getRating());
				intent.putExtra("RATE_NO", place.getRatingNo());
				intent.putExtra("PHONE", place.getPhone());
				intent.putExtra("WEB", place.getWebsite());
				intent.putExtra("PHOTO", place.getPhoto());
				intent.putExtra("FAV", place.isFav());
				intent.putExtra("CAT", place.getCategory());
				intent.putExtra("CAT_VI", place.getCategoryVi());
				intent.putExtra("BOOKMARK", place.isBookmarked());

				if (language.equals("vi")) {
					intent.putExtra("ADD", place.getAddressVi());
					intent.putExtra("DESC", place.getDescriptionVi());
					intent.putExtra("CUISINE", place.getCuisineVi());
					intent.putExtra("SUBCAT", place.getSubcatVi());
					intent.putExtra("STYLE", place.getStyleVi());
					intent.putExtra("OCC", place.getOccasionsVi());
					intent.putExtra("SVC", place.getServicesVi());
				} else {
					intent.putExtra("ADD", place.getAddress());
					intent.putExtra("DESC", place.getDescription());
					intent.putExtra("CUISINE", place.getCuisine());
					intent.putExtra("SUBCAT", place.getSubcat());
					intent.putExtra("STYLE", place.getStyle());
					intent.putExtra("OCC", place.getOccasions());
					intent.putExtra("SVC", place.getServices());
				}

				// Started without a request code, so a change made on this detail screen does not
				// trigger the reload in onActivityResult.
				startActivity(intent);
			}
		}
	}
}
