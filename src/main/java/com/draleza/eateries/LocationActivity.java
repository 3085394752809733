/*
 * Shows one place on a Google Map, using the coordinates, name, address and category passed in the
 * intent, with a pin chosen by category. It also shows a marker at the user's position with the
 * user's avatar drawn into it. The walk and drive buttons start GetDirections, which fetches a
 * route in the background, then clears and redraws the map with a polyline and fills the
 * instruction list. When the user's position is unknown, a dialog offers SelectLocationActivity
 * instead. Its result sets the position and replays the chosen button's click. The mode field is
 * shared between onClick and GetDirections, and a logout broadcast sends the app back to
 * WelcomeActivity.
 */
package com.draleza.eateries;

import android.app.ActionBar;
import android.app.Activity;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.GMapV2Direction;
import com.draleza.eateries.library.GPSTracker;
import com.draleza.eateries.library.OptimizedImageLoader;
import com.draleza.eateries.library.UserFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Document;

public class LocationActivity extends FragmentActivity implements OnClickListener{

	private SharedPreferences languagepref;
	private String language;

	private BroadcastReceiver broadcast;

	private UserFunctions userFunctions;
	private DatabaseHandler db;
	private OptimizedImageLoader imageLoader;

	private Intent intent;

	private GoogleMap myMap;
	private GPSTracker gps;
	/**
	 * Destination coordinates, taken from the intent extras.
	 */
	private double lat, lng;
	/**
	 * User's start position; both values at zero is treated as "position unknown" throughout.
	 */
	private double userLat, userLng;

	private TextView text;
	private ImageView walkBtn, driveBtn;
	private ListView instructionList;

	/**
	 * Bitmap of the user pin with the avatar painted into it; rebuilt each time the user marker is
	 * drawn.
	 */
	private Bitmap overlay;

	/**
	 * Request code given to the Play Services error dialog in onResume.
	 */
	final int RQS_GooglePlayServices = 1;

	/**
	 * Travel mode of the last route requested: empty for none, otherwise "walking" or "driving",
	 * sent as-is with the directions request.
	 */
	private String mode = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		languagepref = this.getSharedPreferences("language", Context.MODE_PRIVATE);
		// This language is passed with each directions request. It falls back to the device's
		// language code when none was saved.
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());

		// The no-title feature must be requested before setContentView below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final ActionBar actionBar = this.getActionBar();
			actionBar.hide();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		userFunctions = new UserFunctions(this);
		db = new DatabaseHandler(this);

		imageLoader = new OptimizedImageLoader(LocationActivity.this);

		setContentView(R.layout.location_view);

		// Declare intent filter to recieve broadcasts
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");

		broadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Go back to WelcomeActivity
				Intent i = new Intent(getApplicationContext(),
						WelcomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);

				finish();
			}
		};

		// Register the activity to recieve broadcasts
		registerReceiver(broadcast, intentFilter);

		intent = getIntent();
		lat = intent.getDoubleExtra("LAT", 0);
		lng = intent.getDoubleExtra("LNG", 0);

		SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		myMap = supportMapFragment.getMap();
		myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// These reads replace the values read just above; when an extra is absent, the destination
		// falls back to these defaults.
		lat = intent.getDoubleExtra("LAT", 21.139);
		lng = intent.getDoubleExtra("LNG", 105.851);

		LatLng spotPoint = new LatLng(lat, lng);

		// pinMap depends on myMap, intent, lat and lng, so it must run after all of them are set.
		pinMap();

		UiSettings uisetting = myMap.getUiSettings();
		uisetting.setCompassEnabled(true);
		uisetting.setZoomControlsEnabled(true);

		// Move the camera instantly to the spot with a zoom of 16.
		myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(spotPoint, 16));

		text = (TextView) findViewById(R.id.text);
		walkBtn = (ImageView) findViewById(R.id.walkBtn);
		driveBtn = (ImageView) findViewById(R.id.driveBtn);

		walkBtn.setOnClickListener(this);
		driveBtn.setOnClickListener(this);

		instructionList = (ListView) findViewById(R.id.instructionList);

		TextView label = (TextView) findViewById(R.id.label);
		label.setText(intent.getStringExtra("NAME"));

		// Back button
		RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

	}

	private void pinMap() {
		final LatLng spotPoint = new LatLng(lat, lng);

		// The CAT extra must be present. Only the first comma-separated entry picks the pin, so
		// "cafe,bar" becomes "cafe" and gets pin_cafe. Anything unmatched keeps ic_pin.
		String category = intent.getStringExtra("CAT");
		if (category.indexOf(",") > -1)
			category = category.substring(0, category.indexOf(","));
		int pin = R.drawable.ic_pin;
		if (category.equalsIgnoreCase("restaurant"))
			pin = R.drawable.pin_res;
		else if (category.equalsIgnoreCase("street food"))
			pin = R.drawable.pin_street;
		else if (category.equalsIgnoreCase("cafe"))
			pin = R.drawable.pin_cafe;
		else if (category.equalsIgnoreCase("ice-cream"))
			pin = R.drawable.pin_icecream;
		else if (category.equalsIgnoreCase("bar"))
			pin = R.drawable.pin_bar;
		else if (category.equalsIgnoreCase("bakery"))
			pin = R.drawable.pin_bakery;
		myMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(pin))
                .position(spotPoint)
                .title(intent.getStringExtra("NAME"))
                .snippet(intent.getStringExtra("ADD")));

		// A new tracker is created on every call, and pinMap runs again after each successful
		// route, so the position is refreshed then.
		gps = new GPSTracker(LocationActivity.this);
		// check if GPS enabled
		if (gps.canGetLocation()) {
			userLat = gps.getLatitude();
			userLng = gps.getLongitude();

		} else if (userLat == 0 && userLng == 0) {
			// can't get location
			// GPS or Network is not enabled
			// Ask user to enable GPS/network in settings
			gps.showSettingsAlert();
		}

		// The user marker is drawn only when neither coordinate is zero.
		if (userLat != 0 && userLng != 0) {
			// Overlay user photo on the pin
			Bitmap bitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ava);
	
			// The server avatar is used only for a logged-in user; a failed or null load falls
			// back to the built-in ic_ava image.
			if (userFunctions.isUserLoggedIn(LocationActivity.this)) {
				HashMap<String, String> user = db.getUserDetails();
				String url_ava = getString(R.string.uploads_url) + user.get("ava");
				try {
					bitmap = imageLoader.getBitmap(url_ava);
				} catch (Exception e) {
					bitmap = BitmapFactory.decodeResource(this.getResources(),
							R.drawable.ic_ava);
				}

				if (bitmap == null)
					bitmap = BitmapFactory.decodeResource(this.getResources(),
							R.drawable.ic_ava);
			}

			Bitmap userPin = BitmapFactory.decodeResource(
					this.getResources(), R.drawable.ic_user_pin);
			// The overlay has the pin's size and config, and the pin is drawn onto it unscaled at
			// the origin.
			overlay = Bitmap.createBitmap(userPin.getWidth(),
					userPin.getHeight(), userPin.getConfig());
			Canvas canvas = new Canvas(overlay);
			canvas.drawBitmap(userPin, new Matrix(), null);

			// The avatar is scaled to a square of the pin width minus a third of it, using integer
			// division. A 90 px pin gives 90 - 30 = 60, so the avatar is 60x60.
			bitmap = Bitmap.createScaledBitmap(bitmap, userPin.getWidth() - userPin.getWidth()/3, userPin.getWidth() - userPin.getWidth()/3, true);
			// These offsets centre the avatar in the pin. A 90x120 canvas with a 60 px avatar
			// gives w = 15 and h = 30.
			int w = (canvas.getWidth() - bitmap.getWidth())/2;
			int h = (canvas.getHeight() - bitmap.getHeight())/2;
			
			canvas.drawBitmap(bitmap, w, h, null);

			myMap.addMarker(new MarkerOptions()
			.icon(BitmapDescriptorFactory.fromBitmap(overlay))
			.position(new LatLng(userLat, userLng))
			.title("You are here!"));
		}
	}

	/**
	 * Tapping the mode that is already selected does nothing, so directions are not fetched twice
	 * for the same mode; after a failed fetch no mode is selected, so either tap tries again.
	 */
	@Override
	public void onClick(View view) {

		// Each branch checks a different id, so at most one of the separate ifs below acts on a
		// tap.
		if (view.getId() == R.id.walkBtn) {
			if (!mode.equals("walking")) {
				// With no known start position, no route is fetched; the dialog offers to pick a
				// start on another screen.
				if (userLat == 0 && userLng == 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					View v = getLayoutInflater().inflate(
							R.layout.alert_dialog, null);
					alert.setView(v);

					final AlertDialog dialog = alert.create();

					TextView title = (TextView) v
							.findViewById(R.id.alert_dialog_title);
					title.setText(getString(R.string.locate_dialog_title));

					TextView msg = (TextView) v
							.findViewById(R.id.alert_dialog_message);
					msg.setText(getString(R.string.locate_dialog_msg));

					// Two buttons
					View divider2 = v.findViewById(R.id.alert_vertical_divider);
					divider2.setVisibility(View.VISIBLE);

					Button no_button = (Button) v
							.findViewById(R.id.alert_no_button);
					no_button.setVisibility(View.VISIBLE);
					no_button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// Dismiss the dialog
							dialog.cancel();

						}
					});

					Button yes_button = (Button) v
							.findViewById(R.id.alert_yes_button);
					yes_button.setVisibility(View.VISIBLE);
					yes_button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// Dismiss the dialog
							dialog.cancel();

							Intent i = new Intent(LocationActivity.this,
									SelectLocationActivity.class);
							i.putExtra("LAT", 21.026325);
							i.putExtra("LNG", 105.853376);
							i.putExtra("MODE", "walk");
							// Request code 1 is the one onActivityResult handles; the result
							// replays this button's click.
							startActivityForResult(i, 1);

						}
					});

					dialog.show();
				} else {
					// The field is set before the task starts, because doInBackground reads mode
					// when building the request.
					mode = "walking";
					walkBtn.setImageResource(R.drawable.walk_selected);
					driveBtn.setImageResource(R.drawable.drive);
					new GetDirections().execute();
				}
			}
		}

		if (view.getId() == R.id.driveBtn) {
			if (!mode.equals("driving")) {
				if (userLat == 0 && userLng == 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					View v = getLayoutInflater().inflate(
							R.layout.alert_dialog, null);
					alert.setView(v);

					final AlertDialog dialog = alert.create();

					TextView title = (TextView) v
							.findViewById(R.id.alert_dialog_title);
					title.setText(getString(R.string.locate_dialog_title));

					TextView msg = (TextView) v
							.findViewById(R.id.alert_dialog_message);
					msg.setText(getString(R.string.locate_dialog_msg));

					// Two buttons
					View divider2 = v.findViewById(R.id.alert_vertical_divider);
					divider2.setVisibility(View.VISIBLE);

					Button no_button = (Button) v
							.findViewById(R.id.alert_no_button);
					no_button.setVisibility(View.VISIBLE);
					no_button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// Dismiss the dialog
							dialog.cancel();

						}
					});

					Button yes_button = (Button) v
							.findViewById(R.id.alert_yes_button);
					yes_button.setVisibility(View.VISIBLE);
					yes_button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// Dismiss the dialog
							dialog.cancel();

							Intent i = new Intent(LocationActivity.this,
									SelectLocationActivity.class);
							i.putExtra("LAT", 21.026325);
							i.putExtra("LNG", 105.853376);
							// This screen sends "driving" while the walk branch sends "walk".
							// onActivityResult treats any returned mode other than "walk" as
							// driving.
							i.putExtra("MODE", "driving");
							startActivityForResult(i, 1);

						}
					});

					dialog.show();
				} else {
					// The button images are swapped so only the chosen mode shows as selected.
					mode = "driving";
					walkBtn.setImageResource(R.drawable.walk);
					driveBtn.setImageResource(R.drawable.drive_selected);
					new GetDirections().execute();
				}
			}
		}

		// The text view only gets this listener after a successful route. It toggles between the
		// two labels and shows or hides the instruction list; any other text leaves it unchanged.
		if (view.getId() == R.id.text) {
			if (text.getText().toString()
					.equals(getString(R.string.see_instruction))) {
				text.setText(getString(R.string.see_map));
				instructionList.setVisibility(View.VISIBLE);
			} else if (text.getText().toString()
					.equals(getString(R.string.see_map))) {
				text.setText(getString(R.string.see_instruction));
				instructionList.setVisibility(View.GONE);
			}
		}

		if (view.getId() == R.id.backBtn)
			finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Play Services availability is checked on every resume. getErrorDialog may return null,
		// in which case nothing is shown.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());
		if (resultCode != ConnectionResult.SUCCESS) {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this,
					RQS_GooglePlayServices);
			if (errorDialog != null)
				errorDialog.show();
		}

	}

	@Override
	public void onDestroy() {
		// Unregister broadcast receiver
		unregisterReceiver(broadcast);

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed result from the location picker is handled; a cancel leaves the
		// position unknown.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// Missing coordinates default to the destination itself.
			userLat = data.getDoubleExtra("LAT", lat);
			userLng = data.getDoubleExtra("LNG", lng);
			// This local variable hides the field; the field stays as it was, so the replayed
			// click below still passes the "same mode" check and fetches the route.
			String mode = data.getStringExtra("MODE");

			// Overlay user photo on the pin
			Bitmap bitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ava);
	
			if (userFunctions.isUserLoggedIn(LocationActivity.this)) {
				HashMap<String, String> user = db.getUserDetails();
				String url_ava = getString(R.string.uploads_url) + user.get("ava");
				try {
					bitmap = imageLoader.getBitmap(url_ava);
				} catch (Exception e) {
					bitmap = BitmapFactory.decodeResource(this.getResources(),
							R.drawable.ic_ava);
				}

				if (bitmap == null)
					bitmap = BitmapFactory.decodeResource(this.getResources(),
							R.drawable.ic_ava);
			}

			Bitmap userPin = BitmapFactory.decodeResource(
					this.getResources(), R.drawable.ic_user_pin);
			overlay = Bitmap.createBitmap(userPin.getWidth(),
					userPin.getHeight(), userPin.getConfig());
			Canvas canvas = new Canvas(overlay);
			canvas.drawBitmap(userPin, new Matrix(), null);

			bitmap = Bitmap.createScaledBitmap(bitmap, userPin.getWidth() - userPin.getWidth()/3, userPin.getWidth() - userPin.getWidth()/3, true);
			int w = (canvas.getWidth() - bitmap.getWidth())/2;
			int h = (canvas.getHeight() - bitmap.getHeight())/2;
			
			canvas.drawBitmap(bitmap, w, h, null);

			// The destination marker and any earlier user marker stay on the map until the next
			// route redraw clears it.
			myMap.addMarker(new MarkerOptions()
			.icon(BitmapDescriptorFactory.fromBitmap(overlay))
			.position(new LatLng(userLat, userLng))
			.title("You are here!"));

			
			// performClick runs onClick, which now sees a known position and starts GetDirections.
			if (mode.equals("walk"))
				walkBtn.performClick();
			else
				driveBtn.performClick();

		}
	}

	/**
	 * Runs the directions request off the UI thread. onPreExecute shows a progress dialog,
	 * doInBackground fetches the polyline points and step list, and onPostExecute draws them on
	 * the UI thread.
	 */
	private class GetDirections extends
			AsyncTask<Void, Object, ArrayList<LatLng>> {
		private ProgressDialog progressDialog;

		/**
		 * Set in the background when the request fails, then checked in onPostExecute; null means
		 * success.
		 */
		private Exception exception;
		/**
		 * Filled in the background and read in onPostExecute to build the step list.
		 */
		private ArrayList<Step> instructions = new ArrayList<Step>();

		@Override
		protected ArrayList<LatLng> doInBackground(Void... arg0) {
			ArrayList<LatLng> directionPoints;

			try {
				GMapV2Direction md = new GMapV2Direction();
				// The route runs from the user position to the destination, using the current mode
				// and saved language.
				Document doc = md.getDocument(LocationActivity.this, userLat,
						userLng, lat, lng, mode, language);
				directionPoints = md.getDirection(doc);

				instructions = md.getInstructions(doc);

			} catch (Exception e) {
				// On failure the task returns null, and onPostExecute takes the error branch based
				// on the stored exception.
				directionPoints = null;
				exception = e;
			}
			return directionPoints;
		}

		@Override
		public void onPreExecute() {
			progressDialog = new ProgressDialog(LocationActivity.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(getString(R.string.load_title));
			progressDialog.show();
		}

		@Override
		public void onPostExecute(ArrayList<LatLng> result) {
			progressDialog.dismiss();

			// Success means result was set in doInBackground, so the loop below can read it.
			if (exception == null) {
				PolylineOptions rectLine = new PolylineOptions().width(3).color(
						Color.parseColor("#f55b73"));

				for (int i = 0; i < result.size(); i++) {
					rectLine.add(result.get(i));
				}

				// Clearing removes every marker and any previous route. pinMap then redraws both
				// markers, re-reading GPS, before the new line is added.
				myMap.clear();
				pinMap();
				myMap.addPolyline(rectLine);

				// After a route, the camera centres on the user's position at zoom 14, wider than
				// the initial 16.
				myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(userLat, userLng), 14));

				StepAdapter adapter = new StepAdapter(LocationActivity.this,
						R.layout.step_item, instructions);
				instructionList.setAdapter(adapter);

				text.setText(getString(R.string.see_instruction));
				// The text view starts toggling the instruction list only from here on.
				text.setOnClickListener(LocationActivity.this);

			} else {
				// The mode is cleared so that a tap on the same button fetches again.
				mode = "";
				processException();
			}
		}

		private void processException() {
			Toast.makeText(LocationActivity.this,
					getString(R.string.error_when_retrieving_data), Toast.LENGTH_LONG)
					.show();
		}
	}

}
