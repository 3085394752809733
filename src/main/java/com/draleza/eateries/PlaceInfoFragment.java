/*
 * Shows one eatery's details, all read from the hosting activity's launch intent: text fields, a
 * photo, call, web and check-in buttons that are enabled only when their extras look usable, and a
 * map with one marker whose pin comes from the first listed category. initLayout fills the fields
 * that later clicks and tasks read (intent, uf, db, mFsqApp, number, url, lat, lng), so it must
 * run before any click. Check-in either authorizes with Foursquare first or goes straight to
 * showCheckin, whose send button starts the Checkin task. A report option builds its request in
 * the client field and starts ReportPlace, which takes that request when it is created. onResume
 * checks that Play services are available for the map.
 */
package com.draleza.eateries;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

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
import com.draleza.eateries.library.FoursquareApp;
import com.draleza.eateries.library.OptimizedImageLoader;
import com.draleza.eateries.library.RestClient;
import com.draleza.eateries.library.UserFunctions;

import java.util.Locale;

public class PlaceInfoFragment extends Fragment implements View.OnClickListener{
	/**
	 * Request code handed to getErrorDialog in onResume.
	 */
	final int RQS_GooglePlayServices = 1;	//Google play services code
	private GoogleMap myMap;
	private Intent intent;
	private UserFunctions uf;
	private DatabaseHandler db;
	private OptimizedImageLoader imageLoader;
	private ImageView image;
	private ImageButton btnCall;
	private ImageButton btnWeb;
	private SharedPreferences languagepref;
	private String language;
	private FoursquareApp mFsqApp;
	/**
	 * Broadcast choice read by Checkin on its background thread; the privacy toggle in showCheckin
	 * sets it, and it stays true if the toggle is never touched.
	 */
	private boolean isPublic = true;
	/**
	 * Points at the shout box of the most recently shown check-in dialog; Checkin reads its text
	 * when it runs.
	 */
	private EditText shout;
	private TextView privacy;
	/**
	 * Set in initLayout and used by onClick only when the call button was made clickable, that is
	 * when the value contains a "0".
	 */
	private String number;
	/**
	 * Set in initLayout; onClick opens it only when the web button was made clickable, that is
	 * when it contains "http".
	 */
	private String url;
	/**
	 * Assigned near the end of initLayout, after the map listeners are registered; the listeners
	 * read the fields at tap time, so they see the assigned values.
	 */
	private double lat;
	private double lng;
	/**
	 * Replaced on each report pick; ReportPlace copies the value it finds when it is created.
	 */
	private RestClient client;
	/**
	 * This instance's inflated view, kept so that onCreateView can detach it from its old parent
	 * before reinflating, and return it again if the map's id makes reinflating fail.
	 */
	private View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		   		Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (view != null) {
	        // A view that is still attached to an earlier container must be detached first,
	        // because Android refuses to add a view that already has a parent.
	        ViewGroup parent = (ViewGroup) view.getParent();
	        if (parent != null)
	            parent.removeView(view);
	    }
	    // Inflation fails with InflateException when the layout's map fragment id is already
	    // registered; the exception is swallowed and this instance's previous view, if any, is
	    // returned, with initLayout not run again.
	    try {
	        // attachToRoot is false, so the container only supplies layout params and the fragment
	        // manager attaches the returned view.
	        view = inflater.inflate(R.layout.info_fragment, container, false);
	        initLayout(view);
	    } catch (InflateException e) {	    	
	    	
	    }
		return view;
	}
	
	private void initLayout(View view){
		// All data comes from the activity's intent, not from fragment arguments. The FSQID,
		// PHONE, WEB, PRICE and CAT extras must be present, because their values are dereferenced
		// below.
		intent = getActivity().getIntent();
		uf = new UserFunctions(getActivity());
		db = new DatabaseHandler(getActivity());
		imageLoader = new OptimizedImageLoader(getActivity());
		languagepref = getActivity().getSharedPreferences("language", Context.MODE_PRIVATE);
		// Falls back to the device's language code, which is compared to "vi" below.
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());
		// The listener set next is called back after authorize() in onClick finishes.
		mFsqApp = new FoursquareApp(getActivity(), getString(R.string.client_id), getString(R.string.client_secret));
    	FoursquareApp.FsqAuthListener listener = new FoursquareApp.FsqAuthListener() {
			
			@Override
			public void onSuccess() {
				// After a successful authorization the check-in dialog opens at once, so the user
				// does not have to press the button again.
				Toast.makeText(getActivity(), getResources().getString(R.string.fsq_connected) + " " + mFsqApp.getUserName(), Toast.LENGTH_SHORT).show();
				showCheckin();
			}
			
			@Override
			public void onFail(String error) {
				Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
			}
		};
		mFsqApp.setListener(listener);
		TextView name = (TextView) view.findViewById(R.id.info_name);
		TextView address = (TextView) view.findViewById(R.id.info_add);
		TextView rating =(TextView) view.findViewById(R.id.info_rate);
		TextView ratingNo = (TextView) view.findViewById(R.id.rating_no);
		image = (ImageView) view.findViewById(R.id.itemPhoto);
		
		name.setText(intent.getStringExtra("NAME"));
		address.setText(intent.getStringExtra("ADD"));
		// A missing rating shows as 0.0.
		rating.setText(String.valueOf(intent.getDoubleExtra("RATE", 0)));
		// A count below 1, either 0 or missing, takes the singular string and keeps the default
		// background; for example a RATE_NO of 3 gives "3 " plus the plural string and the
		// highlight colour.
		if(intent.getIntExtra("RATE_NO", 0) < 1){
			ratingNo.setText(intent.getIntExtra("RATE_NO", 0) + " " + getResources().getString(R.string.rating));
		} else {
			ratingNo.setText(intent.getIntExtra("RATE_NO", 0) + " " + getResources().getString(R.string.ratings));
			rating.setBackgroundColor(Color.parseColor("#f55b73"));
		} 
		String imageURL = intent.getStringExtra("PHOTO");				       
        // PHOTO holds a path that is appended to the uploads_url base.
        imageLoader.DisplayImage(getString(R.string.uploads_url) + imageURL, image, R.drawable.ic_res);
        
        ImageButton checkinBtn = (ImageButton) view.findViewById(R.id.checkinBtn);
        // The value "none" marks a place with no Foursquare venue, so the button is greyed out and
        // gets no listener.
        if(intent.getStringExtra("FSQID").equals("none")){
        	checkinBtn.setBackgroundResource(R.drawable.btn_unclickable_holo_light);
        	checkinBtn.setClickable(false);
        } else {
        	checkinBtn.setOnClickListener(this);
        }
       
        btnCall = (ImageButton) view.findViewById(R.id.info_call);
        number = intent.getStringExtra("PHONE");
        // A number counts as usable only if it contains the digit 0 somewhere; "0838 123 456"
        // enables the button, while an empty string or "-" disables it.
        if(number.indexOf("0") == -1){
        	btnCall.setBackgroundResource(R.drawable.btn_unclickable_holo_light);
        	btnCall.setClickable(false);
        } else {
        	btnCall.setOnClickListener(this);
        }
        
        btnWeb = (ImageButton) view.findViewById(R.id.info_web);
        url= intent.getStringExtra("WEB");
        if(url.indexOf("http") == -1){
        	btnWeb.setBackgroundResource(R.drawable.btn_unclickable_holo_light);
        	btnWeb.setClickable(false);
        } else {
        	btnWeb.setOnClickListener(this);
        }
        
        TextView desc = (TextView) view.findViewById(R.id.info_desc);
        TextView categoryText = (TextView) view.findViewById(R.id.info_cat);
        TextView cuisines = (TextView) view.findViewById(R.id.info_cuisines);
        TextView price = (TextView) view.findViewById(R.id.info_price);
        TextView atm = (TextView) view.findViewById(R.id.info_atm);
        TextView svc = (TextView) view.findViewById(R.id.info_svc);
        TextView open =(TextView) view.findViewById(R.id.info_open);
		
        desc.setText(intent.getStringExtra("DESC"));
        cuisines.setText(intent.getStringExtra("CUISINE"));
        // The Vietnamese text keeps the server's price as it is and adds đồng; otherwise dots
        // become commas, so "50.000" shows as "50,000 VND". The category comes from CAT_VI or CAT
        // to match.
        if(language.equals("vi")){
        	price.setText(intent.getStringExtra("PRICE") + " đồng");
        	categoryText.setText(intent.getStringExtra("CAT_VI"));
        } else {
        	price.setText(intent.getStringExtra("PRICE").replace(".", ",") + " VND");
        	categoryText.setText(intent.getStringExtra("CAT"));
        }
        atm.setText(intent.getStringExtra("STYLE"));
        svc.setText(intent.getStringExtra("SVC"));
        open.setText(intent.getStringExtra("OPEN"));
        
        Button suggestBtn = (Button) view.findViewById(R.id.suggestBtn);
        Button reportBtn = (Button) view.findViewById(R.id.reportBtn);
        suggestBtn.setOnClickListener(this);
        reportBtn.setOnClickListener(this);

        // The map fragment is looked up by R.id.map in the activity's fragment manager, not in
        // this fragment's child manager.
        SupportMapFragment mapFragment = (SupportMapFragment) getActivity()
		        .getSupportFragmentManager().findFragmentById(R.id.map);
        
		myMap = mapFragment.getMap();
        // A tap anywhere on the map opens LocationActivity with this place's coordinates, its full
        // CAT string and its name, using request code 1.
        myMap.setOnMapClickListener(new GoogleMap.OnMapClickListener(){
			@Override
			public void onMapClick(LatLng location) {
				Intent locationView = new Intent(getActivity(), LocationActivity.class);
				locationView.putExtra("LAT", lat);
				locationView.putExtra("LNG", lng);
				locationView.putExtra("CAT", intent.getStringExtra("CAT"));
				locationView.putExtra("NAME", intent.getStringExtra("NAME"));
				startActivityForResult(locationView, 1);
			}
        });
        myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        myMap.getUiSettings().setZoomControlsEnabled(false);
      
        // Missing extras put the marker and camera at 0,0.
        lat = intent.getDoubleExtra("LAT", 0);
        lng = intent.getDoubleExtra("LNG", 0);
		
		//Find out category
        String category = intent.getStringExtra("CAT");		
		// Only the first entry of a comma list picks the pin, matched case-insensitively: "Cafe,
		// Bakery" becomes "Cafe" and so pin_cafe. An unknown category keeps ic_pin.
		if(category.indexOf(",") > -1)
			category = category.substring(0, category.indexOf(","));
		int pin = R.drawable.ic_pin;
		if(category.equalsIgnoreCase("restaurant"))
			pin = R.drawable.pin_res;
		else if (category.equalsIgnoreCase("street food"))
			pin = R.drawable.pin_street;
		else if(category.equalsIgnoreCase("cafe"))
			pin = R.drawable.pin_cafe;
		else if(category.equalsIgnoreCase("ice-cream"))
			pin = R.drawable.pin_icecream;
		else if(category.equalsIgnoreCase("bar"))
			pin = R.drawable.pin_bar;
		else if(category.equalsIgnoreCase("bakery"))
			pin = R.drawable.pin_bakery;
		myMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(pin)).position(new LatLng(lat, lng)));
		
		// Returning true marks the tap as consumed, so the map's default marker handling does not
		// run before LocationActivity opens.
		myMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){

			@Override
			public boolean onMarkerClick(Marker arg0) {
				Intent locationView = new Intent(getActivity(), LocationActivity.class);
				locationView.putExtra("LAT", lat);
				locationView.putExtra("LNG", lng);
				locationView.putExtra("CAT", intent.getStringExtra("CAT"));
				locationView.putExtra("NAME", intent.getStringExtra("NAME"));
				startActivityForResult(locationView, 1);
				return true;
			}		
        });
		// Centres on the place at zoom 16 without animation.
		myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 16));
		
	}

	@Override
	public void onClick(View v) {
		// With no token, authorize() runs and the listener's onSuccess opens the dialog; with a
		// token the dialog opens directly.
		if (v.getId() == R.id.checkinBtn) {
			if (!mFsqApp.hasAccessToken()) {
				mFsqApp.authorize();
            } else {
            	showCheckin();
            }
		} else if (v.getId() == R.id.info_call) {
			Intent call = new Intent(Intent.ACTION_DIAL);
			// ACTION_DIAL opens the dialer with the number filled in; nothing is dialled until the
			// user confirms.
			call.setData(Uri.parse("tel: " + number));
			startActivity(call);
		} else if (v.getId() == R.id.info_web) {
			Intent webView = new Intent(Intent.ACTION_VIEW);
			webView.setData(Uri.parse(url));
			startActivity(webView);
		} else if (v.getId() == R.id.suggestBtn) {
			// Suggesting an edit needs a login; the current values are passed as extras for the
			// edit screen.
			if (uf.isUserLoggedIn(getActivity())) {
				Intent suggest = new Intent(getActivity(), SuggestEditActivity.class);
				suggest.putExtra("PID", intent.getStringExtra("PID"));
				suggest.putExtra("NAME", intent.getStringExtra("NAME"));
				suggest.putExtra("ADD", intent.getStringExtra("ADD"));
				suggest.putExtra("PRICE", intent.getStringExtra("PRICE"));
				suggest.putExtra("STYLE", intent.getStringExtra("STYLE"));
				suggest.putExtra("SVC", intent.getStringExtra("SVC"));
				suggest.putExtra("OPEN", intent.getStringExtra("OPEN"));
				suggest.putExtra("PHONE", intent.getStringExtra("PHONE"));
				suggest.putExtra("WEB", intent.getStringExtra("WEB"));
				startActivity(suggest);	
			} else {
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.suggest_login_toast), Toast.LENGTH_LONG).show(); 
			}

				
		} else if (v.getId() == R.id.reportBtn) {			
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		    LayoutInflater inflater = getActivity().getLayoutInflater();
		    // Inflated with no parent for the dialog; this local shadows the view field.
		    final View view = inflater.inflate(R.layout.place_report_dialog, null);
			alert.setView(view);
			final AlertDialog dialog = alert.create();
			RadioGroup reportGroup = (RadioGroup) view.findViewById(R.id.report_place_group);
			reportGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {		
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// A checked id that matches none of the options sends an empty problem.
					String problem = "";
					if(checkedId == R.id.report_closed)
						problem = getResources().getString(R.string.closed);
					else if (checkedId == R.id.report_duplicate)
						problem = getResources().getString(R.string.duplicate);
					else if (checkedId == R.id.report_nonexist)
						problem = getResources().getString(R.string.nonexist);

					// Picking an option sends the report at once; the request is built in the
					// shared client field, which ReportPlace takes when it is created.
					client = new RestClient(getString(R.string.api_url));
					client.AddParam("rquest", "suggestEdit");
					if(uf.isUserLoggedIn(getActivity()))
						client.AddParam("uid", db.getUserDetails().get("uid"));
					else
						client.AddParam("uid", "0");
					client.AddParam("pid", intent.getStringExtra("PID"));
					client.AddParam("problem", problem);
					dialog.cancel();
					new ReportPlace().execute();
				}
			});
		
			// Closes the dialog without sending a report.
			Button noBtn = (Button) view.findViewById(R.id.lang_cancel_button);
			noBtn.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			dialog.show();
		}
	}
	
	/**
	 * Each call inflates a new dialog and points shout and privacy at it; isPublic is not reset
	 * here, so the choice made in an earlier dialog carries over.
	 */
	private void showCheckin(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    View view = inflater.inflate(R.layout.checkin_dialog, null);
	    builder.setView(view);
	    shout = (EditText) view.findViewById(R.id.fsq_shout);
	    privacy = (TextView) view.findViewById(R.id.fsq_privacy_label);
	    ToggleButton toggle = (ToggleButton) view.findViewById(R.id.fsq_privacy);
	    toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						isPublic = true;
						privacy.setText(getResources().getString(R.string.fsq_public));
					} else {
						isPublic = false;
						privacy.setText(getResources().getString(R.string.fsq_private));
					}
				}
	    	
	    });
	    final AlertDialog dialog = builder.create();
	    Button sendBtn = (Button) view.findViewById(R.id.fsq_checkin_button);
	    sendBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The dialog is cancelled before the task starts, but shout still references its
				// EditText, so the text can still be read.
				dialog.cancel();
				new Checkin().execute();
			}
	    	
	    });
	    dialog.show();
	}
	
	/**
	 * onPreExecute shows a spinner; the background step POSTs the venue id, shout, token and
	 * broadcast to checkin_url and leaves a message in apiStatusMsg for onPostExecute to toast.
	 */
	private class Checkin extends AsyncTask<Void, Integer, Void>{
		private ProgressDialog mSpinner;
		private String apiStatusMsg;
		@Override
        protected Void doInBackground(Void... arg0) {	
    		RestClient client = new RestClient(getString(R.string.checkin_url));
    		client.AddParam("venueId", intent.getStringExtra("FSQID"));
    		client.AddParam("shout", shout.getText().toString());
    		client.AddParam("oauth_token", mFsqApp.getToken());
    		if(isPublic) 
    			client.AddParam("broadcast", "public");
    		else
    			client.AddParam("broadcast", "private");
			try {
				client.Execute(RestClient.RequestMethod.POST);
				Log.i("JSON", client.getResponse());
				// The Foursquare response carries its status in meta.code; any other code shows
				// meta.errorDetail instead, and a failed request or an answer without them an error.
				if(client.getJSON().getJSONObject("meta").getInt("code") == 200) {
					apiStatusMsg = "Checked in to " + intent.getStringExtra("NAME");
				} else {
					apiStatusMsg = client.getJSON().getJSONObject("meta").getString("errorDetail");
				}
			} catch (Exception e) {e.printStackTrace(); apiStatusMsg = getString(R.string.error_when_retrieving_data);}		

			return null;
		}
		@Override
		protected void onPreExecute() {
			mSpinner = new ProgressDialog(getActivity());
	        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        mSpinner.setMessage(getResources().getString(R.string.load_title));
	        mSpinner.show();
		}
		
		@Override
		protected void onPostExecute(Void param) {
			// A fragment that left its activity (rotation) while checking in has nothing to show.
			if(!isAdded())
				return;
			mSpinner.dismiss();
			Toast.makeText(getActivity(), apiStatusMsg, Toast.LENGTH_LONG).show();
			// Disconnect runs after each check-in that reaches this point, whether it succeeded or
			// not.
			mFsqApp.disconnect();
		}
	}
	
	/**
	 * Returns the raw response, which is only logged; the report_sent toast is shown whatever came
	 * back.
	 */
	private class ReportPlace extends AsyncTask<Void, Integer, String> {
		
		private ProgressDialog mProgressDialog;
		// The client of the pick that started this task, which a later report cannot replace.
		private RestClient client = PlaceInfoFragment.this.client;
		
		@Override
		protected String doInBackground(Void... params) {
			try {
				client.Execute(RestClient.RequestMethod.POST);
			} catch (Exception e) {	e.printStackTrace(); }
			// The response is read even after Execute threw, so it may be null; onPostExecute
			// checks for that.
			String json = client.getResponse();
			return json;			
		}
		
		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setMessage(getResources().getString(R.string.load_title));
			mProgressDialog.show();
		}
		@Override
		protected void onPostExecute(String json) {
			// A fragment that left its activity (rotation) while reporting has nothing to show.
			if(!isAdded())
				return;
			mProgressDialog.dismiss();
			if(json != null)
				Log.i("JSON", json);
			Toast.makeText(getActivity(), getResources().getString(R.string.report_sent), Toast.LENGTH_LONG).show();
		}		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Getting status
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
				
		// Any code other than SUCCESS gets the Play services error dialog, which the library
		// returns as null when the error cannot be resolved by the user.
		if (resultCode != ConnectionResult.SUCCESS) {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
					getActivity(), RQS_GooglePlayServices);
			if (errorDialog != null)
				errorDialog.show();
		} 
	}
	
}
