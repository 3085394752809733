/*
 * Shows the home screen with a map pin built from the user's avatar and a set of tiles that open
 * other screens, or redirects to WelcomeActivity when no user is logged in and the launching
 * intent lacks a true IS_SKIPPED extra. onCreate builds the pin bitmap and wires the views to
 * onClick, which dispatches on view id and lets only logged-in users into the feed, submission and
 * bookmarks. onResume reads a location, places the pin and recentres the map, checks Play
 * Services, and restarts the screen if the stored language changed since the last read; onPause
 * stops the tracker that onResume created. A logout broadcast received at any time sends the user
 * back to the welcome screen.
 */
package com.draleza.eateries;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.GPSTracker;
import com.draleza.eateries.library.OptimizedImageLoader;
import com.draleza.eateries.library.UserFunctions;

import java.util.Locale;

/**
 * Acts as the one click listener for the welcome text, the search icons and every dashboard tile;
 * onClick tells them apart by view id.
 */
public class DashboardActivity extends FragmentActivity implements View.OnClickListener{

	// UserFunctions
	private UserFunctions userFunctions;
	// DatabaseHandler
	private final DatabaseHandler db = new DatabaseHandler(this);

	// For language
	private SharedPreferences languagepref;
	/**
	 * Language code as last read from the language preferences; onResume compares a fresh read
	 * against it to notice a change made on another screen.
	 */
	private String language;

	private TextView welcome;
	private ImageView searchBtn, searchCancel;
	private RelativeLayout searchView;
	private EditText searchField;

	// For map
	private GoogleMap myMap;
	/**
	 * Recreated on each onResume and stopped in onPause, so it is only live while the screen is in
	 * front.
	 */
	private GPSTracker gps;
	/**
	 * Last read coordinates; they stay 0 until a fix is read, and onResume treats a 0 in either
	 * one as no location.
	 */
	private double lat, lng;
	/**
	 * Request code handed to the Play Services error dialog.
	 */
	final int RQS_GooglePlayServices = 1;

	// BroadcastReceiver for handling ACTION_LOGOUT
	private BroadcastReceiver broadcast;

	// Avatar Overlay for map
	private Bitmap overlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Falls back to the device locale's language when no choice has been saved.
		languagepref = getSharedPreferences("language", Context.MODE_PRIVATE);
		language = languagepref.getString("languageToLoad",Locale.getDefault().getLanguage());

		// Hides the title bar through the action bar from Honeycomb on, and on older versions by a
		// window feature, which must be requested before setContentView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.hide();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// Create an Intent Filter and attach an ACTION to it.
		IntentFilter intentFilter = new IntentFilter();
		// Only broadcasts carrying this exact action reach the receiver below.
		intentFilter.addAction("com.package.ACTION_LOGOUT");

		// Registered before the login check, so it exists, and is released in onDestroy, even when
		// onCreate goes on to redirect and finish.
		broadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
				// finish() closes the dashboard after starting the welcome screen, so it is not
				// left behind it after logout.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		};

		// Register the intent filter.
		registerReceiver(broadcast, intentFilter);

		Intent skip = getIntent();

		userFunctions = new UserFunctions(this);
		// The home screen is built for a logged-in user or for a guest whose intent carries
		// IS_SKIPPED true; && binds tighter than ||, so the null check only guards the extra
		// lookup.
		if (userFunctions.isUserLoggedIn(getApplicationContext()) || skip != null && skip.getBooleanExtra("IS_SKIPPED", false) == true) {
			setContentView(R.layout.homescreen);

			// Load user avatar for map
			Bitmap ava = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_ava);

			// Initialize OptimizedImageLoader
			OptimizedImageLoader imageLoader = new OptimizedImageLoader(this);

			if(userFunctions.isUserLoggedIn(getApplicationContext())) {
				// The avatar URL is the uploads base plus the ava value stored for the current
				// user; a thrown error or a null bitmap falls back to the bundled default avatar.
				String url = getString(R.string.uploads_url)+db.getUserDetails().get("ava");
				try {
					ava = imageLoader.getBitmap(url);
				} catch (Exception e) {}
				if(ava==null) ava = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_ava);
			}

			// Overlay user avatar on map pin
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_user_pin);
			// A new bitmap the size of the pin; the pin is drawn into it first and the avatar on
			// top, and the result becomes the marker icon in onResume.
			overlay = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
			Canvas canvas = new Canvas(overlay);
			canvas.drawBitmap(bm, new Matrix(), null);
			// Scales the avatar to a square two thirds of the pin's width, by integer division: a
			// 90 px wide pin gives 90 - 90/3 = 60 px.
			ava = Bitmap.createScaledBitmap(ava, bm.getWidth()-bm.getWidth()/3, bm.getWidth()-bm.getWidth()/3, true);
			// Centres the avatar on the pin: a 90 x 120 pin with a 60 px avatar gives offsets
			// (90-60)/2 = 15 and (120-60)/2 = 30.
			int centreX = (canvas.getWidth() - ava.getWidth()) /  2;
			int centreY = (canvas.getHeight() - ava.getHeight()) / 2 ;
			canvas.drawBitmap(ava, centreX, centreY, null);

			// Get map
			myMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// When getMap returns null the map gets no setup here, and onResume never adds a pin.
			if(myMap!=null){
				myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				myMap.getUiSettings().setCompassEnabled(true);
				myMap.getUiSettings().setZoomControlsEnabled(false);
				// Open the user's profile when the info window is clicked
				myMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(Marker marker)
					{
						// welcome is assigned further down in onCreate, before any click can
						// arrive; guests get no action here, while logged-in users reach their
						// profile through welcome's click branch.
						if(userFunctions.isUserLoggedIn(DashboardActivity.this))
							welcome.performClick();
					}
				});
			}

			welcome = (TextView)findViewById(R.id.welcome);

			// For guests the welcome text doubles as a login link, which matches the branch
			// onClick takes for it.
			if(userFunctions.isUserLoggedIn(getApplicationContext())){
				welcome.setText(getResources().getString(R.string.welcome)+" "+db.getUserDetails().get("name")+"!");
			}

			else{
				welcome.setText(getResources().getString(R.string.login_button));
			}

			welcome.setOnClickListener(this);

			RelativeLayout explore = (RelativeLayout)findViewById(R.id.dashboard_explore);
			LinearLayout random = (LinearLayout)findViewById(R.id.dashboard_random);
			LinearLayout topRated = (LinearLayout)findViewById(R.id.dashboard_top_rated);
			LinearLayout nearby = (LinearLayout)findViewById(R.id.dashboard_nearby);
			RelativeLayout submission = (RelativeLayout)findViewById(R.id.dashboard_submit);
			RelativeLayout feed = (RelativeLayout)findViewById(R.id.dashboard_network);
			LinearLayout bookmarks = (LinearLayout)findViewById(R.id.dashboard_bookmarks);
			ImageView settings = (ImageView)findViewById(R.id.dashboard_settings);
			searchBtn = (ImageView)findViewById(R.id.search_icon);
			searchView = (RelativeLayout)findViewById(R.id.search_open);
			searchCancel = (ImageView)findViewById(R.id.search_cancel);
			searchField = (EditText)findViewById(R.id.search_edit);
			// Enter or D-pad centre on key-down starts the search list with the typed text, empty
			// or not; returning true consumes the key so the field does not also handle it.
			searchField.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER:
							// Send search request
							Intent i = new Intent(getApplicationContext(), PlaceListActivity.class);
							i.putExtra("TAG","search");
							i.putExtra("KEYWORD", searchField.getText().toString());
							startActivity(i);
							return true;
						default:
							break;
						}
					}
					// Other keys and every key-up fall through to the field's normal handling.
					return false;
				}
			});

			searchBtn.setOnClickListener(this);
			searchCancel.setOnClickListener(this);
			explore.setOnClickListener(this);
			feed.setOnClickListener(this);
			topRated.setOnClickListener(this);
			nearby.setOnClickListener(this);
			submission.setOnClickListener(this);
			bookmarks.setOnClickListener(this);
			random.setOnClickListener(this);
			settings.setOnClickListener(this);
		} else if (!userFunctions.isUserLoggedIn(getApplicationContext()) // When user is not logged in
		&& (skip == null || skip.getBooleanExtra("IS_SKIPPED", false) == false)) {
			// Change to welcome page
			Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // add this flag to clear other activities
			// Reached only when the first condition is false; the dashboard finishes without
			// inflating a layout, so its view fields stay null.
			startActivity(i);
			finish();
		}
	}

	/**
	 * Every PlaceListActivity tile differs only by its TAG extra (recommend, top_rated, nearby,
	 * bookmarks); the search tag is sent by the key listener instead.
	 */
	@Override
	public void onClick(View view) {

		// Opening search swaps the search icon and the welcome text for the search bar.
		if(view.getId()==R.id.search_icon){
			searchBtn.setVisibility(View.GONE);
			searchView.setVisibility(View.VISIBLE);
			welcome.setVisibility(View.GONE);

		} else if(view.getId()==R.id.search_cancel){
			// Cancel works in two steps: with text present it only clears the field; on an empty
			// field it closes the bar, hides the keyboard and hands focus back to welcome.
			if(searchField.getText().toString().equals("")){
				searchView.setVisibility(View.GONE);
				searchBtn.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
				welcome.setVisibility(View.VISIBLE);
				welcome.requestFocus();
			} else {
				searchField.setText("");
			}

		} else if (view.getId() == R.id.dashboard_network) {
			// Feed, submission and bookmarks need a logged-in user; guests get a toast instead.
			if(userFunctions.isUserLoggedIn(this)){
				Intent i = new Intent(getApplicationContext(), FeedActivity.class);
				startActivity(i);
			} else{
				Toast.makeText(this, getResources().getString(R.string.feed_login), Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == R.id.dashboard_random) {
			Intent i = new Intent(getApplicationContext(), RandomPlaceActivity.class);
			startActivity(i);

		} else if (view.getId() == R.id.dashboard_explore) {
			Intent i = new Intent(getApplicationContext(), PlaceListActivity.class);
			i.putExtra("TAG","recommend");
			startActivity(i);

		} else if (view.getId() == R.id.dashboard_top_rated) {
			Intent i = new Intent(getApplicationContext(), PlaceListActivity.class);
			i.putExtra("TAG","top_rated");
			startActivity(i);

		} else if(view.getId() == R.id.welcome){
			// Guests go to login and the dashboard finishes; logged-in users open their own
			// profile by the stored uid while the dashboard stays.
			if(!userFunctions.isUserLoggedIn(getApplicationContext())){
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(i);
				finish();
			}else{
				Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
				i.putExtra("UID", db.getUserDetails().get("uid"));
				startActivity(i);
			}
		} else if (view.getId() == R.id.dashboard_nearby) {
			Intent i = new Intent(getApplicationContext(), PlaceListActivity.class);
			i.putExtra("TAG","nearby");
			startActivity(i);

		} else if (view.getId() == R.id.dashboard_submit) {
			if(!userFunctions.isUserLoggedIn(this)){
				Toast.makeText(this, getResources().getString(R.string.submit_login), Toast.LENGTH_LONG).show();
			}else{
				Intent i = new Intent(getApplicationContext(), SubmissionActivity.class);
				startActivity(i);
			}
		} else if (view.getId() == R.id.dashboard_bookmarks) {
			if(!userFunctions.isUserLoggedIn(this)){
				Toast.makeText(this, getResources().getString(R.string.bookmark_login), Toast.LENGTH_LONG).show();
			}else{
				Intent i = new Intent(getApplicationContext(), PlaceListActivity.class);
				i.putExtra("TAG","bookmarks");
				startActivity(i);
			}
		} else if (view.getId() == R.id.dashboard_settings) {
			Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(i);
		}
	}

	/**
	 * Runs on every return to the screen, so the pin position, the Play Services check and the
	 * language check are all redone each time.
	 */
	@Override
	public void onResume() {
		super.onResume();

		int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

		// A new tracker on each resume pairs with the stopUsingGPS call in onPause.
		gps = new GPSTracker(this);
		// Check if GPS enabled
		if (gps.canGetLocation()) {
			lat = gps.getLatitude();
			lng = gps.getLongitude();
		} else {
			// Can't get user's current location

			// Ask user to enable GPS/network in settings
			gps.showSettingsAlert();
		}

		// A coordinate of exactly 0 counts as no fix, so the map keeps its old state; clear
		// removes the previous pin so only one is shown.
		if(myMap!=null && lat!=0 && lng!=0){
			myMap.clear();
			// Add marker for user's location
			myMap.addMarker(new MarkerOptions()
			.icon(BitmapDescriptorFactory.fromBitmap(overlay))
			.position(new LatLng(lat, lng))
			.title("You are here!"));
			// Set map center on user's location
			myMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
		}

		// getErrorDialog can return null, hence the check before show.
		if(resp!=ConnectionResult.SUCCESS){
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resp, this, RQS_GooglePlayServices);
			if(dialog!=null)
				dialog.show();
		}
		// Reload the current activity when user changed the language
		String prevLang = language;
		language = languagepref.getString("languageToLoad",Locale.getDefault().getLanguage());
		// Restarts with the same intent, IS_SKIPPED included, so the layout is inflated again in
		// the newly stored language; finish closes the current instance before the new one starts.
		if(!prevLang.equals(language)){
			Intent refresh = getIntent();
			// Clear the activity stack and start new activity
			refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(refresh);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// gps is set by onResume, which always runs before onPause.
		gps.stopUsingGPS();
	}

	/**
	 * The receiver registered in onCreate is released here before the activity is torn down.
	 */
	@Override
	public void onDestroy() {
		// Unregister ACTION_LOGOUT BroadcastReceiver
		if (broadcast != null)
			unregisterReceiver(broadcast);
		super.onDestroy();
	}

}
