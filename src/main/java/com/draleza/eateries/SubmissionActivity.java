/*
 * Screen where a user enters a new eating place and posts it to the server, with a sliding side
 * menu that leads to the app's other screens. onCreate hides the title, registers a logout
 * receiver, sets the layout and wires up the menu and the form. Taps on this screen's buttons and
 * menu rows all land in onClick, which toggles the menu, opens another screen and finishes this
 * one, opens the image chooser, or checks and submits the form. onActivityResult keeps the picked
 * image's URI, and at submit time that image is scaled, JPEG-compressed and Base64-encoded into
 * encodedPhoto. SubmitPlace then posts the form fields, encodedPhoto and category on a background
 * thread, showing a progress dialog until the reply comes back.
 */
package com.draleza.eateries;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.OptimizedImageLoader;
import com.draleza.eateries.library.RestClient;
import com.draleza.eateries.library.UserFunctions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Vector;

public class SubmissionActivity extends Activity implements View.OnClickListener {

	private SlidingMenu sideMenu;
	private final OptimizedImageLoader imageLoader = new OptimizedImageLoader(this);
	private SharedPreferences languagepref;
	private ImageView searchBtn;
	private EditText searchQuery;
	private String language;
	private UserFunctions userFunctions;
	private BroadcastReceiver broadcast;
	private final DatabaseHandler db = new DatabaseHandler(this);
	ImageView homeBtn;
	private View customView;
	private EditText photoPath,name,address,price,website,phone,time;
	private EditText cuisine;
	private Spinner categorySelector;
	private CheckBox confirm;
	/**
	 * Rebuilt each time the cuisine dialog opens, holding the boxes for array entries 1 to 12
	 * followed by the "other" box. The OK handler relies on that last position.
	 */
	private Vector<CheckBox>cuiList;
	/**
	 * Set to "none" on each submit and replaced by the Base64 JPEG when a picked image decodes. It
	 * is sent as the photo parameter.
	 */
	private String encodedPhoto;
	/**
	 * Filled from the spinner's selection and sent by SubmitPlace as the category parameter.
	 */
	private String category;
	/**
	 * Set only by onActivityResult, so it stays null until an image has been picked through the
	 * chooser.
	 */
	private Uri currImageURI;
	/**
	 * Holds the latest submit task so that onDestroy can reach its progress dialog.
	 */
	private SubmitPlace task;
	
	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		//----------Get Language-------
		languagepref = getSharedPreferences("language", Context.MODE_PRIVATE);
		// The language read here is kept so that onResume can tell whether the setting changed
		// while another screen was in front.
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());
		// requestWindowFeature only works before setContentView, which is why the title is dealt
		// with before the layout is set.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			ActionBar actionBar = getActionBar();
			actionBar.hide();
		}else{
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("com.package.ACTION_LOGOUT");
	    // When the logout action is broadcast, this screen opens the welcome screen with CLEAR_TOP
	    // and finishes itself, so it does not stay in the back stack after logout.
	    broadcast = new BroadcastReceiver(){
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
	    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(i);
	    		finish();
	        }
	    };
	    // Paired with unregisterReceiver in onDestroy.
	    registerReceiver(broadcast, intentFilter);
	    
		setContentView(R.layout.submission);
		// The sliding menu attaches to the content view, so it has to be prepared after
		// setContentView. homeBtn is looked up further down, but the menu handlers only use it
		// later, at event time.
		prepareMenuLayout();
		prepareAppLayout();
		
		customView = (View)findViewById(R.id.actionbar);
        customView.setFocusable(true);
        customView.setFocusableInTouchMode(true);
        // Putting focus on the bar keeps it off the edit fields, including the cuisine field,
        // which opens its dialog when it gains focus.
        customView.requestFocus();
        homeBtn = (ImageButton)customView.findViewById(R.id.homeBtn);
        homeBtn.setOnClickListener(this);
        TextView label = (TextView)customView.findViewById(R.id.label);
        label.setText(getResources().getString(R.string.submit_title));
        label.setOnClickListener(this);
	}
	
	private void prepareAppLayout(){
		ImageButton photoBtn = (ImageButton)findViewById(R.id.place_photo_btn);
		photoBtn.setOnClickListener(this);
		photoPath = (EditText)findViewById(R.id.place_photo_path);
		name = (EditText)findViewById(R.id.place_name);
		address = (EditText)findViewById(R.id.place_add);
		price = (EditText)findViewById(R.id.place_price);
		time = (EditText)findViewById(R.id.place_open);
		phone = (EditText)findViewById(R.id.place_phone);
		website = (EditText)findViewById(R.id.place_website);
		cuisine = (EditText)findViewById(R.id.place_cuisine);
		cuisine.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// A new dialog and a fresh set of boxes are built each time the field gains focus,
				// so no earlier ticks carry over.
				if(hasFocus == true){
					AlertDialog.Builder alert = new AlertDialog.Builder(SubmissionActivity.this);
				    View view = getLayoutInflater().inflate(R.layout.cuisines_dialog, null);
				    alert.setView(view);
				    final AlertDialog dialog = alert.create();
					// Entries 1 to 12 of the cuisines array label the twelve named boxes, and
					// entry 0 is not used. The "other" box takes its label from a separate string.
					String[] array = getResources().getStringArray(R.array.cuisines);
			    	CheckBox asian = (CheckBox)view.findViewById(R.id.cuisine_asian);
			    	asian.setText(array[1]);
			    	CheckBox western = (CheckBox)view.findViewById(R.id.cuisine_western);
			    	western.setText(array[2]);
			    	CheckBox vn = (CheckBox)view.findViewById(R.id.cuisine_vn);
			    	vn.setText(array[3]);
			    	CheckBox cn = (CheckBox)view.findViewById(R.id.cuisine_cn);
			    	cn.setText(array[4]);
			    	CheckBox jp = (CheckBox)view.findViewById(R.id.cuisine_jp);
			    	jp.setText(array[5]);
			    	CheckBox kr = (CheckBox)view.findViewById(R.id.cuisine_kr);
			    	kr.setText(array[6]);
			    	CheckBox in = (CheckBox)view.findViewById(R.id.cuisine_in);
			    	in.setText(array[7]);
			    	CheckBox thai = (CheckBox)view.findViewById(R.id.cuisine_thai);
			    	thai.setText(array[8]);
			    	CheckBox fr = (CheckBox)view.findViewById(R.id.cuisine_fr);
			    	fr.setText(array[9]);
			    	CheckBox ita = (CheckBox)view.findViewById(R.id.cuisine_ita);
			    	ita.setText(array[10]);
			    	CheckBox mex = (CheckBox)view.findViewById(R.id.cuisine_mex);
			    	mex.setText(array[11]);
			    	CheckBox spa = (CheckBox)view.findViewById(R.id.cuisine_spa);
			    	spa.setText(array[12]);
			    	CheckBox other = (CheckBox)view.findViewById(R.id.cuisine_others);
			    	other.setText(getResources().getString(R.string.cuisine_other));
			    	//Add to list
			    	cuiList = new Vector<CheckBox>();
				    cuiList.add(asian);
				    cuiList.add(western);
				    cuiList.add(vn);
				    cuiList.add(cn);
				    cuiList.add(jp);
				    cuiList.add(kr);
				    cuiList.add(in);
				    cuiList.add(thai);
				    cuiList.add(fr);
				    cuiList.add(ita);
				    cuiList.add(mex);
				    cuiList.add(spa);
				    cuiList.add(other);
				    
				    Button okBtn = (Button)view.findViewById(R.id.cuisine_ok);
				    okBtn.setOnClickListener(new View.OnClickListener() {
						
						// Belongs to this listener, so it starts empty for each new dialog.
						String cuisines = "";
						
						@Override  
						public void onClick(View v) {
							for(int i=0;i<cuiList.size();i++){
								String item = "";
								// The last box contributes an empty name. With "Asian" and the
								// last box ticked, the text becomes "Asian, ". With only the last
								// box ticked, it stays empty.
								if(i==cuiList.size()-1){
									item = "";
								}else{
									item = cuiList.get(i).getText().toString();
								}
								if(cuiList.get(i).isChecked()){
									if(cuisines.equals("")){
										cuisines +=item;
									}else{
										cuisines +=", "+item;
									}
								}
							}
							// The joined names replace whatever the field held, and the dialog is
							// then closed.
							cuisine.setText(cuisines);
							dialog.cancel();
						}
					});
				    
				    dialog.show();
				}
			}
		});
		categorySelector = (Spinner)findViewById(R.id.place_cat);
		ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(this,
                R.array.categories, android.R.layout.simple_spinner_item);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySelector.setAdapter(categoryAdapter);
        categorySelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
            public void onItemSelected(AdapterView<?> parent,View view,int pos,long id) {
        		// The same array backs the adapter, so pos indexes the entry the user sees.
        		String[] values = getResources().getStringArray(R.array.categories);
        		category = values[pos];
            }
        	@Override
            public void onNothingSelected(AdapterView<?> parent) {
            	if(parent.getId()==R.id.select_purpose){
            		category = "Restaurant";
        		}
            }
        });
        confirm = (CheckBox)findViewById(R.id.place_confirm);
		Button submitBtn = (Button)findViewById(R.id.place_submit);
		submitBtn.setOnClickListener(this);
	}
	
	private void prepareMenuLayout() {
        sideMenu = new SlidingMenu(this);
        // The menu slides in from the left, and a swipe anywhere on the screen can open it.
        sideMenu.setMode(SlidingMenu.LEFT);
        sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sideMenu.setShadowWidthRes(R.dimen.shadow_width);
        sideMenu.setShadowDrawable(R.drawable.shadow);
        sideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sideMenu.setFadeDegree(0.35f);
        sideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        sideMenu.setMenu(R.layout.slide_menu_layout);
        RelativeLayout logoBar = (RelativeLayout)sideMenu.findViewById(R.id.logo_bar);
        logoBar.setOnClickListener(this);
        
        searchQuery = (EditText)sideMenu.findViewById(R.id.menu_search_edit);
        searchQuery.setOnKeyListener(new View.OnKeyListener() 
        {
		    public boolean onKey(View v, int keyCode, KeyEvent event)
		    {
		        // Only the key-down event is acted on, so one Enter press starts a single search.
		        if (event.getAction() == KeyEvent.ACTION_DOWN)
		        {
		            switch (keyCode)
		            {
			            case KeyEvent.KEYCODE_DPAD_CENTER:
			            case KeyEvent.KEYCODE_ENTER:
							customView.requestFocus();
		        			// The click goes through onClick's home-button branch, which closes
		        			// the open menu before the results screen starts.
		        			homeBtn.performClick();
			                Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
							intent.putExtra("TAG", "search");
		    	        	intent.putExtra("KEYWORD", searchQuery.getText().toString());
							startActivity(intent);
			                return true;
		            }
		        }
		        return false;
		    }
        });
        
        searchBtn = (ImageView)sideMenu.findViewById(R.id.menu_search_button);
        searchBtn.setOnClickListener(this);
        
        LinearLayout menuProfile = (LinearLayout)sideMenu.findViewById(R.id.menu_profile);
        menuProfile.setOnClickListener(this);
        ImageView userPhoto = (ImageView)sideMenu.findViewById(R.id.profile_pic);
        TextView username = (TextView)sideMenu.findViewById(R.id.username_menu);
        userFunctions = new UserFunctions(this);
        // A logged-in user's photo is loaded from the uploads URL plus the stored "ava" value,
        // with ic_ava as the fallback, and their stored name is shown.
        if(userFunctions.isUserLoggedIn(this)){
        	imageLoader.DisplayImage(getString(R.string.uploads_url)+db.getUserDetails().get("ava"), userPhoto,R.drawable.ic_ava);
        	username.setText(db.getUserDetails().get("name"));
        }else{
        	username.setText(getResources().getString(R.string.login_button));
        }
        LinearLayout menuNetwork = (LinearLayout)sideMenu.findViewById(R.id.menu_network);
        menuNetwork.setOnClickListener(this);
        LinearLayout menuExplore = (LinearLayout)sideMenu.findViewById(R.id.menu_explore);
        menuExplore.setOnClickListener(this);
        LinearLayout menuTopRated = (LinearLayout)sideMenu.findViewById(R.id.menu_top_rated);
        menuTopRated.setOnClickListener(this);
        LinearLayout menuNearby = (LinearLayout)sideMenu.findViewById(R.id.menu_nearby);
        menuNearby.setOnClickListener(this);
        LinearLayout menuRandom = (LinearLayout)sideMenu.findViewById(R.id.menu_random);
        menuRandom.setOnClickListener(this);
        LinearLayout menuSettings = (LinearLayout)sideMenu.findViewById(R.id.menu_settings);
        menuSettings.setOnClickListener(this);
        LinearLayout menuSubmit = (LinearLayout)sideMenu.findViewById(R.id.menu_submit);
        // Marks this screen's own row in the menu.
        menuSubmit.setBackgroundColor(Color.parseColor("#ff7f93"));
        menuSubmit.setOnClickListener(this);
        LinearLayout menuBookmark = (LinearLayout)sideMenu.findViewById(R.id.menu_bookmark);
        menuBookmark.setOnClickListener(this);
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Request code 1 matches the image chooser started from onClick.
            if (requestCode == 1) {
            	currImageURI = data.getData();
        		photoPath = (EditText)findViewById(R.id.place_photo_path);
        		// Shows the resolved file path. The submit step resolves the path again from
        		// currImageURI rather than reading this field.
        		photoPath.setText(getRealPathFromURI(currImageURI));
            }
        }
    }
	
	@SuppressWarnings("deprecation")
	public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        // Only the file-path column is asked for.
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        // No cursor, an empty one or one without the file path column (a document or cloud
        // provider) leaves res null, and a cursor is closed either way.
        if(cursor == null)
           return res;
        if(cursor.moveToFirst()){
           int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
           if(column_index != -1)
              res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }
	
	@Override
	public void onClick(View view) {
		// This branch is a separate if rather than part of the chain below, but the ids differ, so
		// at most one branch acts per click.
		if(view.getId()==R.id.menu_search_button){
    		searchBtn.setImageResource(R.drawable.ic_search_inverse);
    		customView.requestFocus();
    		homeBtn.performClick();
    		Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			intent.putExtra("TAG", "search");
        	intent.putExtra("KEYWORD", searchQuery.getText().toString());
			startActivity(intent);
			finish();
    	}
		if(view.getId()==R.id.place_photo_btn){
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// The result comes back to onActivityResult with request code 1.
			startActivityForResult(Intent.createChooser(intent,"Select Picture"), 1);
		}else if(view.getId()==R.id.menu_network){
			// The feed, bookmark and submit rows need a logged-in user; otherwise the menu is
			// closed and a toast explains why.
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
		}else if(view.getId()==R.id.menu_bookmark){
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
		}else if(view.getId()==R.id.menu_submit){
			if(userFunctions.isUserLoggedIn(this)){
				customView.requestFocus();
    			homeBtn.performClick();
				// Opens a new copy of this screen and finishes the current one, which leaves an
				// empty form.
				Intent intent = new Intent(getApplicationContext(), SubmissionActivity.class);
				startActivity(intent);
				finish();
			}else{
				customView.requestFocus();
    			homeBtn.performClick();
				Toast.makeText(this, getResources().getString(R.string.submit_login), Toast.LENGTH_LONG).show();
			}
		}else if(view.getId()==R.id.place_submit){
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(website.getWindowToken(), 0);
			// Reset first, so a submission without a usable image always sends "none".
			encodedPhoto = "none";
			// Name, address, price, cuisine and opening time are required. Phone and website may
			// be left empty.
			if(name.getText().toString().equals("")||address.getText().toString().equals("")||
					price.getText().toString().equals("")||cuisine.getText().toString().equals("")||
					time.getText().toString().equals("")){
				Toast.makeText(this, getResources().getString(R.string.place_error2), Toast.LENGTH_SHORT).show();
			} else {
				if(!confirm.isChecked()){
					Toast.makeText(this, getResources().getString(R.string.place_error1), Toast.LENGTH_LONG).show();
				} else {
					if(!isNetworkAvailable()){
						Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
					} else {
						// Only images picked through the chooser are encoded; a typed path in
						// photoPath is never read here. One with no file path or that cannot be
						// decoded is left out, as if none had been chosen.
						String targetPath = currImageURI == null ? null : getRealPathFromURI(currImageURI);
						Bitmap bitmapOrg = targetPath == null ? null : BitmapFactory.decodeFile(targetPath);
						if(bitmapOrg!=null){
							//Encode Photo string
		                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		                    int width = bitmapOrg.getWidth();
		                    int height = bitmapOrg.getHeight();
		                    // The width is fixed at 400 and the height keeps the aspect ratio. For
		                    // example, 1600x1200 gives a ratio of 0.25 and a height of 300, and
		                    // 200x300 gives 2.0 and 600.
		                    int newWidth = 400;
		                    double ratio = (double)newWidth/(double)width;
		                    int newHeight = (int)(ratio * height);
		                    bitmapOrg = Bitmap.createScaledBitmap(bitmapOrg, newWidth, newHeight, true);
		                    bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
		                    // The JPEG bytes, at quality 95, become the string sent as the photo
		                    // parameter.
		                    encodedPhoto = Base64.encodeToString(outputStream.toByteArray(),Base64.DEFAULT);
						}
						// Started only after all three checks pass. The field keeps the task for
						// onDestroy.
						task = new SubmitPlace();
						task.execute();
					}
				}
			}
    	}else if(view.getId()==R.id.logo_bar || view.getId()==R.id.label || view.getId()==R.id.homeBtn){
    		customView.requestFocus();
    		// The logo, the title label and the home button all toggle the menu, and menu rows
    		// reuse this branch through homeBtn.performClick to close it.
    		if(sideMenu.isMenuShowing()){
    			sideMenu.showContent();
    		}else{
				sideMenu.showMenu();
			}
    	}else if(view.getId()==R.id.menu_explore){
    		customView.requestFocus();
			homeBtn.performClick();
    		Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			intent.putExtra("TAG", "recommend");
			startActivity(intent);
			finish();
    	}else if(view.getId()==R.id.menu_top_rated){
			customView.requestFocus();
    		homeBtn.performClick();
    		Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			intent.putExtra("TAG", "top_rated");
			startActivity(intent);
			finish();
    	} else if (view.getId() == R.id.menu_profile) {
			customView.requestFocus();
			homeBtn.performClick();
			// A guest is sent to login, and a logged-in user to their own profile by the stored
			// uid. Either way this screen finishes.
			if (!userFunctions.isUserLoggedIn(getApplicationContext())) {
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(i);
				finish();
			} else {
				Intent intent = new Intent(getApplicationContext() , ProfileActivity.class);
				intent.putExtra("UID", db.getUserDetails().get("uid"));
				startActivity(intent);
				finish();
			}
		}else if(view.getId()==R.id.menu_nearby){
			customView.requestFocus();
    		homeBtn.performClick();
    		Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			intent.putExtra("TAG", "nearby");
			startActivity(intent);
			finish();
    	}else if(view.getId()==R.id.menu_settings){
			customView.requestFocus();
    		homeBtn.performClick();
    		Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(intent);
			finish();
    	}else if(view.getId()==R.id.menu_random){
			customView.requestFocus();
			homeBtn.performClick();
			Intent intent = new Intent(getApplicationContext(), RandomPlaceActivity.class);
			startActivity(intent);
			finish();
    	}
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Clears any search text left over from before the user came back.
		searchQuery.setText("");
		
		//==============Get Language===================
		String currentLanguage = language;
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());
		// If the stored language differs from the one this screen was built with, the screen
		// restarts from its own intent without animation, so it is rebuilt under the new setting.
		if(!currentLanguage.equals(language)){
			Intent intent = getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			startActivity(intent);
		}
	}
	
	@Override
	public void onDestroy(){
		// A submit still running when the screen closes (rotation, logout) has its dialog taken
		// down here, so the window does not leak and onPostExecute's dismiss does nothing.
		if (task != null)
			task.mProgressDialog.dismiss();
		// Matches the registration in onCreate.
		unregisterReceiver(broadcast);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open menu first, and only leaves the screen when the menu is already
		// hidden.
		if(sideMenu.isMenuShowing()){
			sideMenu.showContent();
		}else{
        super.onBackPressed();
		}
    }
	
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A missing active network counts as unavailable, while a connection still being set up
		// counts as available.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	private class SubmitPlace extends AsyncTask<Void, Integer, String> {

		private ProgressDialog mProgressDialog;

		@Override
		protected String doInBackground(Void... params) {
			// The uid comes from the stored user details. description, style, service and subcat
			// are always sent empty.
			RestClient client = new RestClient(getString(R.string.api_url));
			client.AddParam("rquest", "submit");
			client.AddParam("uid", db.getUserDetails().get("uid"));
			client.AddParam("photo", encodedPhoto);
			client.AddParam("name", name.getText().toString());
			client.AddParam("address", address.getText().toString());
			client.AddParam("description", "");
			client.AddParam("category", category);
			client.AddParam("price", price.getText().toString());
			client.AddParam("style", "");
			client.AddParam("cuisine", cuisine.getText().toString());
			client.AddParam("service", "");
			client.AddParam("time", time.getText().toString());
			client.AddParam("subcat", "");
			client.AddParam("phone", phone.getText().toString());
			client.AddParam("webiste", website.getText().toString());
			// A failed request is only printed, and the response is read anyway.
			try {
				client.Execute(RestClient.RequestMethod.POST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// onPostExecute treats a null reply as failure. Any other reply counts as success,
			// whatever its content.
			String json = client.getResponse();
			return json;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is shown before the request starts and dismissed in onPostExecute,
			// whatever the outcome, or in onDestroy if the screen closes first.
			mProgressDialog = new ProgressDialog(SubmissionActivity.this);
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setMessage(getResources().getString(R.string.load_title));
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(String json) {
			mProgressDialog.dismiss();
			if(json!=null){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.submit_toast), Toast.LENGTH_LONG).show();
				Intent intent = new Intent(SubmissionActivity.this,
		                DashboardActivity.class);
		        // On success, CLEAR_TOP returns to the dashboard and drops the screens above it,
		        // and this screen finishes.
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
		        finish();
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.submit_error), Toast.LENGTH_LONG).show();
			}
		}
	}

}
