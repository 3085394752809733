/*
 * Shows one randomly chosen place, fetched from the server each time the phone is shaken, inside a
 * screen with a sliding side menu for navigation. onCreate builds the menu and place views and
 * registers a logout receiver, while onResume and onPause attach and detach the accelerometer
 * listener. A strong enough shake starts a GetRandom task, which queries the API off the UI thread
 * and then, on the UI thread, parses the reply into a Place, fills the views and makes the card
 * open that place's detail screen. The stored language picks the localized fields, and a change to
 * it restarts the screen.
 */
package com.draleza.eateries;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.OptimizedImageLoader;
import com.draleza.eateries.library.RestClient;
import com.draleza.eateries.library.UserFunctions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;

public class RandomPlaceActivity extends Activity implements OnClickListener, SensorEventListener {
	private SlidingMenu sideMenu;
	private DisplayImageOptions options;
	private LinearLayout holder, progress;
	private TextView desc, name, address;
	/**
	 * Shared Universal Image Loader instance used for the large place photo; the menu avatar goes
	 * through the separate OptimizedImageLoader instead.
	 */
	private ImageLoader hires;
	private ImageView photo;
	/**
	 * Time of the last accepted shake in milliseconds; a shake closer than 200 ms to it is
	 * ignored.
	 */
	private long lastUpdate;
	private ProgressBar spinner;
	private BroadcastReceiver broadcast;
	private SharedPreferences languagepref;
	View customView;
	ImageView homeBtn;
	private ImageView searchBtn;
	private EditText searchQuery;
	/**
	 * Source of the logged-in user's details, read here under the keys "uid", "name" and "ava".
	 */
	private final DatabaseHandler db = new DatabaseHandler(this);
	private final UserFunctions userFunctions = new UserFunctions(this);
	private final OptimizedImageLoader imageLoader = new OptimizedImageLoader(this);
	/**
	 * Holds the latest GetRandom; a new one is built per shake because an AsyncTask instance can
	 * execute only once.
	 */
	private GetRandom task;
	private String language;
	private SensorManager sensorManager;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// The chosen language is read from preferences and falls back to the device's language
		// code. It is compared with "vi" when picking address and description fields, and
		// rechecked in onResume.
		languagepref = getSharedPreferences("language", Context.MODE_PRIVATE);
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			ActionBar actionBar = getActionBar();
			actionBar.hide();
		}else{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		//BroadcastReceiver for log out
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		// On the logout broadcast, returns to WelcomeActivity with CLEAR_TOP and closes this
		// screen; the receiver is unregistered again in onDestroy.
		broadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		};
		registerReceiver(broadcast, intentFilter);

		setContentView(R.layout.random_place);
		// Both helpers look up views, so they must run after setContentView has inflated the
		// layout.
		prepareMenuLayout();
		prepareAppLayout();

		//Custom ActionBar
		customView = findViewById(R.id.actionbar);
		// Making the action bar focusable lets the click handlers pull focus away from the menu's
		// search field.
		customView.setFocusable(true);
		customView.setFocusableInTouchMode(true);
		customView.requestFocus();
		homeBtn = (ImageButton) customView.findViewById(R.id.homeBtn);
		homeBtn.setOnClickListener(this);
		TextView label = (TextView) customView.findViewById(R.id.label);
		label.setText(getResources().getString(R.string.random_label));
		label.setOnClickListener(this);

		//Shake checker
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Starting from the creation time means a shake within 200 ms of onCreate is ignored.
		lastUpdate = System.currentTimeMillis();
	}

	//Layout components 
	private void prepareAppLayout(){
		holder = (LinearLayout) findViewById(R.id.place);

		photo = (ImageView) findViewById(R.id.photo);
		desc = (TextView) findViewById(R.id.description);
		name = (TextView) findViewById(R.id.name);
		address = (TextView) findViewById(R.id.address);

		progress = (LinearLayout) findViewById(R.id.progress);
		spinner = (ProgressBar) findViewById(R.id.loading);

		// Photos without a URI show the ic_res placeholder, are cached on disk and are decoded
		// with integer downsampling to limit memory.
		hires = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_res)
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();

		// No place is loaded here; the first request only happens on a shake, so offline startup
		// just shows the error text.
		if(!isNetworkAvailable()){
			desc.setText(getResources().getString(R.string.network_error));
		}
	}

	//Slide menu
	private void prepareMenuLayout(){
		sideMenu = new SlidingMenu(this);
		sideMenu.setMode(SlidingMenu.LEFT);
		sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sideMenu.setShadowWidthRes(R.dimen.shadow_width);
		sideMenu.setShadowDrawable(R.drawable.shadow);
		sideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sideMenu.setFadeDegree(0.35f);
		sideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		sideMenu.setMenu(R.layout.slide_menu_layout);

		RelativeLayout logoBar = (RelativeLayout) sideMenu.findViewById(R.id.logo_bar);
		logoBar.setOnClickListener(this);

		searchQuery = (EditText) sideMenu.findViewById(R.id.menu_search_edit);
		searchQuery.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event){
				// Keys arrive as both down and up events; reacting only to ACTION_DOWN starts the
				// search once per press.
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					switch(keyCode){
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						customView.requestFocus();	
						// performClick routes through onClick's homeBtn branch, which toggles the
						// menu; since the menu is open while typing, this closes it. Unlike the
						// search button, this path keeps the current activity running.
						homeBtn.performClick();

						Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
						intent.putExtra("TAG", "search");
						intent.putExtra("KEYWORD", searchQuery.getText().toString());
						startActivity(intent);
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});

		searchBtn = (ImageView) sideMenu.findViewById(R.id.menu_search_button);
		searchBtn.setOnClickListener(this);

		LinearLayout menuProfile = (LinearLayout) sideMenu.findViewById(R.id.menu_profile);
		menuProfile.setOnClickListener(this);
		ImageView userPhoto = (ImageView) sideMenu.findViewById(R.id.profile_pic);
		TextView username = (TextView) sideMenu.findViewById(R.id.username_menu);
		if(userFunctions.isUserLoggedIn(this)){
			// The avatar URL is the uploads base URL followed by the stored "ava" value; ic_ava is
			// passed as the fallback image.
			imageLoader.DisplayImage(getString(R.string.uploads_url) + db.getUserDetails().get("ava"), userPhoto, R.drawable.ic_ava);
			username.setText(db.getUserDetails().get("name"));
		}else{
			username.setText(getResources().getString(R.string.login_button));
		}

		LinearLayout menuNetwork = (LinearLayout) sideMenu.findViewById(R.id.menu_network);
		menuNetwork.setOnClickListener(this);

		LinearLayout menuExplore = (LinearLayout) sideMenu.findViewById(R.id.menu_explore);
		menuExplore.setOnClickListener(this);

		LinearLayout menuTopRated = (LinearLayout) sideMenu.findViewById(R.id.menu_top_rated);
		menuTopRated.setOnClickListener(this);

		LinearLayout menuNearby = (LinearLayout) sideMenu.findViewById(R.id.menu_nearby);
		menuNearby.setOnClickListener(this);

		LinearLayout menuRandom = (LinearLayout) sideMenu.findViewById(R.id.menu_random);
		// Colours the Random entry so the menu marks the current screen.
		menuRandom.setBackgroundColor(Color.parseColor("#ff7f93"));
		menuRandom.setOnClickListener(this);

		LinearLayout menuSettings = (LinearLayout) sideMenu.findViewById(R.id.menu_settings);
		menuSettings.setOnClickListener(this);

		LinearLayout menuSubmit = (LinearLayout) sideMenu.findViewById(R.id.menu_submit);
		menuSubmit.setOnClickListener(this);

		LinearLayout menuBookmark = (LinearLayout) sideMenu.findViewById(R.id.menu_bookmark);
		menuBookmark.setOnClickListener(this);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onClick(View view){
		// Every navigation branch first moves focus off the search field and clicks homeBtn to
		// toggle the open menu closed, then starts the target screen and finishes this one.
		if(view.getId() == R.id.menu_search_button){
			searchBtn.setImageResource(R.drawable.ic_search_inverse);
			customView.requestFocus();	
			homeBtn.performClick();

			Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			intent.putExtra("TAG", "search");
			intent.putExtra("KEYWORD", searchQuery.getText().toString());
			startActivity(intent);
			finish();
		}else if(view.getId() == R.id.logo_bar || view.getId() == R.id.label || view.getId() == R.id.homeBtn){
			customView.requestFocus();
			if(sideMenu.isMenuShowing()){
				sideMenu.showContent();
			}else{
				sideMenu.showMenu();
			}
		}else if(view.getId() == R.id.menu_network){
			// Feed, bookmarks and submission require a logged-in user; otherwise the menu is still
			// closed but only a toast explains why, and the activity stays.
			if(userFunctions.isUserLoggedIn(this)){
				customView.requestFocus();	
				homeBtn.performClick();

				Intent intent = new Intent(getApplicationContext(), FeedActivity.class);
				startActivity(intent);
				finish();
			}else{
				customView.requestFocus();	
				homeBtn.performClick();

				Toast.makeText(this, getResources().getString(R.string.feed_login), Toast.LENGTH_LONG).show();
			}
		}else if(view.getId() == R.id.menu_bookmark){
			if(userFunctions.isUserLoggedIn(this)){
				customView.requestFocus();	
				homeBtn.performClick();

				Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
				intent.putExtra("TAG", "bookmarks");
				startActivity(intent);
				finish();
			}else{
				customView.requestFocus();	
				homeBtn.performClick();

				Toast.makeText(this, getResources().getString(R.string.bookmark_login), Toast.LENGTH_LONG).show();
			}
		}else if(view.getId() == R.id.menu_submit){
			if (userFunctions.isUserLoggedIn(this)){
				customView.requestFocus();	
				homeBtn.performClick();

				Intent intent = new Intent(getApplicationContext(), SubmissionActivity.class);
				startActivity(intent);
				finish();
			}else{
				customView.requestFocus();	
				homeBtn.performClick();

				Toast.makeText(this, getResources().getString(R.string.submit_login), Toast.LENGTH_LONG).show();
			}
		}else if(view.getId() == R.id.menu_explore){
			customView.requestFocus();	
			homeBtn.performClick();

			Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			intent.putExtra("TAG", "recommend");
			startActivity(intent);
			finish();
		}else if(view.getId() == R.id.menu_top_rated){
			customView.requestFocus();	
			homeBtn.performClick();

			Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			intent.putExtra("TAG", "top_rated");
			startActivity(intent);
			finish();
		}else if(view.getId() == R.id.menu_profile){
			customView.requestFocus();	
			homeBtn.performClick();

			// A logged-out user is sent to login instead; a logged-in user opens their own profile
			// by the stored uid.
			if(!userFunctions.isUserLoggedIn(getApplicationContext())){
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(i);
				finish();
			}else{
				Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
				intent.putExtra("UID", db.getUserDetails().get("uid"));
				startActivity(intent);
				finish();
			}
		}else if(view.getId() == R.id.menu_nearby){
			customView.requestFocus();	
			homeBtn.performClick();

			Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			intent.putExtra("TAG", "nearby");
			startActivity(intent);
			finish();
		}else if(view.getId() == R.id.menu_settings){
			customView.requestFocus();	
			homeBtn.performClick();

			Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(intent);
			finish();
		}else if(view.getId() == R.id.menu_random){
			customView.requestFocus();	
			homeBtn.performClick();

			Intent intent = new Intent(getApplicationContext(), RandomPlaceActivity.class);
			// CLEAR_TOP plus finish restarts this screen fresh rather than stacking a second copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	//Task to get 1 random place
	private class GetRandom extends AsyncTask<Void, Integer, String>{
		@Override
		protected String doInBackground(Void... params){
			// The request carries rquest=getRandom and, for a logged-in user, their uid.
			RestClient client = new RestClient(getString(R.string.api_url));

			client.AddParam("rquest", "getRandom");
			if(userFunctions.isUserLoggedIn(RandomPlaceActivity.this)){
				HashMap<String, String> userDetails = db.getUserDetails();
				client.AddParam("uid", userDetails.get("uid"));
			}

			// Failures are printed and swallowed. An answer that is no JSON object (an error page,
			// JSON null) goes to onPostExecute as null, which it treats as no result.
			try{
				client.Execute(RestClient.RequestMethod.GET);
			}catch (Exception e){
				e.printStackTrace();
			}
			return client.getJSON() == null ? null : client.getResponse();
		}

		@Override
		protected void onPreExecute(){
			// Hides the current card and shows the loading panel until onPostExecute runs.
			holder.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String json){
			// Both null (no JSON reply) and an empty body count as no result and go to the else
			// branch.
			if (json != null && !json.isEmpty()){
				Gson gson = new Gson();
				Type type = new TypeToken<Place>() {}.getType();
				final Place place = gson.fromJson(json, type);

				progress.setVisibility(View.GONE);
				holder.setVisibility(View.VISIBLE);

				// Photo URL is uploads base URL plus the place's photo name; the listener shows
				// the spinner over a blank image while loading, swaps in ic_res on failure and
				// fades the image in on success.
				hires.displayImage(getString(R.string.uploads_url) + place.getPhoto(), photo, options, new ImageLoadingListener(){
					@Override
					public void onLoadingStarted(String imageUri, View view){
						spinner.setVisibility(View.VISIBLE);
						photo.setImageResource(R.drawable.blank);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason){
						spinner.setVisibility(View.GONE);
						photo.setImageResource(R.drawable.ic_res);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){
						spinner.setVisibility(View.GONE);

						Animation anim = AnimationUtils.loadAnimation(RandomPlaceActivity.this, R.anim.fade_in);
						photo.setAnimation(anim);
						anim.start();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view){}
				});
				// Hides any earlier network error message and re-shows the fields that the offline
				// branch of onSensorChanged may have hidden.
				desc.setVisibility(View.GONE);
				photo.setVisibility(View.VISIBLE);
				name.setVisibility(View.VISIBLE);
				name.setText(place.getName());
				address.setVisibility(View.VISIBLE);
				// Only the exact code "vi" selects the Vietnamese address; any other language uses
				// the default field.
				if(language.equals("vi")){
					address.setText(place.getAddressVi());
				}else{
					address.setText(place.getAddress());
				}

				// Each successful fetch replaces the card's click listener, so a tap always opens
				// the place captured from the latest reply.
				holder.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						Intent intent = new Intent(RandomPlaceActivity.this, PlaceViewActivity.class);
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
						intent.putExtra("CAT_VI", place.getCategoryVi());
						intent.putExtra("CAT", place.getCategory());
						intent.putExtra("BOOKMARK", place.isBookmarked());

						// Text fields with Vietnamese variants are chosen by the same language
						// rule, so the detail screen receives one set under fixed keys.
						if(language.equals("vi")){
							intent.putExtra("ADD", place.getAddressVi());
							intent.putExtra("DESC", place.getDescriptionVi());
							intent.putExtra("CUISINE", place.getCuisineVi());
							intent.putExtra("SUBCAT", place.getSubcatVi());
							intent.putExtra("STYLE", place.getStyleVi());
							intent.putExtra("OCC", place.getOccasionsVi());
							intent.putExtra("SVC", place.getServicesVi());
						}else{
							intent.putExtra("ADD", place.getAddress());
							intent.putExtra("DESC", place.getDescription());
							intent.putExtra("CUISINE", place.getCuisine());
							intent.putExtra("SUBCAT", place.getSubcat());
							intent.putExtra("STYLE", place.getStyle());
							intent.putExtra("OCC", place.getOccasions());
							intent.putExtra("SVC", place.getServices());
						}

						startActivity(intent);
					}
				});
			}else{
				// With no result, the loading panel is hidden and the card shown again with
				// whatever it held before, such as the previous place.
				progress.setVisibility(View.GONE);
				holder.setVisibility(View.VISIBLE);
			}
		}
	}

	//Shake checker
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy){
	}

	@Override
	public void onSensorChanged(SensorEvent event){
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
			float[] values = event.values;
			float x = values[0];
			float y = values[1];
			float z = values[2];

			// Squared acceleration divided by squared gravity. At rest it is about 1; the
			// threshold 2 below means a magnitude of at least √2·g, about 13.9 m/s².
			float accelationSquareRoot = (x * x + y * y + z * z) / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
			long actualTime = System.currentTimeMillis();
			// Shakes are throttled: with lastUpdate at 1000 ms, a shake at 1150 ms is ignored and
			// one at 1200 ms starts a fetch.
			if(accelationSquareRoot >= 2 && actualTime - lastUpdate >= 200){
				lastUpdate = actualTime;
				// Checking connectivity first avoids starting a request that cannot succeed;
				// offline, every place field is hidden and only the error text shows.
				if(isNetworkAvailable()){
					task = new GetRandom();
					task.execute();
				}else{
					photo.setVisibility(View.GONE);
					name.setVisibility(View.GONE);
					address.setVisibility(View.GONE);
					desc.setText(getResources().getString(R.string.network_error));
					desc.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);
				}
			}
		}
	}

	private boolean isNetworkAvailable(){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network gives null here, which counts as offline; a connection still being set
		// up counts as available.
		if(netInfo != null && netInfo.isConnectedOrConnecting()){
			return true;
		}
		return false;
	}

	@Override
	protected void onResume(){
		super.onResume();

		// Clears any query left from an earlier search when the user comes back to this screen.
		searchQuery.setText("");
		// The accelerometer listener lives only between onResume and onPause, so shakes are
		// ignored while the screen is not in the foreground.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

		String currentLanguage = language;
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());
		// If the stored language changed while this screen was away, it restarts itself with the
		// same intent and no animation so all text reloads in the new language.
		if(!currentLanguage.equals(language)){
			Intent intent = getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			startActivity(intent);
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Pairs with the registration in onResume so sensor updates stop while paused.
		sensorManager.unregisterListener(this);
	}

	@Override
	protected void onStop(){
		// Asks the shared image loader to stop its work when this screen is no longer visible.
		hires.stop();
		super.onStop();
	}

	@Override
	protected void onDestroy(){
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(broadcast);
		super.onDestroy();
	}

	@Override
	public void onBackPressed(){
		// Back first closes an open side menu and only leaves the screen when the menu is already
		// closed.
		if(sideMenu.isMenuShowing()){
			sideMenu.showContent();
		}else{
			super.onBackPressed();
		}
	}
}
