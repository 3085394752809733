/*
 * Shows one user's profile, picked by the "UID" extra of the launching intent, inside a screen
 * that also carries the app's left sliding menu. onCreate registers a logout receiver, sets the
 * layout, then builds the tabbed pager and the menu. GetUserProfile fills the header and follow
 * button in the background. FollowUser and UnFollowUser send follow changes and set isModified,
 * which onBackPressed hands back to the caller. The fields are shared by the UI callbacks and the
 * tasks' onPostExecute, which run on the main thread.
 */
package com.draleza.eateries;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.viewpagerindicator.TabPageIndicator;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the action bar, the sliding menu items and the follow button, all in one
 * onClick keyed on the view id.
 */
public class ProfileActivity extends FragmentActivity implements View.OnClickListener {

	private SlidingMenu sideMenu;
	private BroadcastReceiver broadcast;
	/**
	 * Loads remote avatars into image views, with a drawable as the fallback.
	 */
	private OptimizedImageLoader imageLoader;
	private UserFunctions userFunctions;	
	private TextView profileName;
	private TextView profileBio;
	private ImageView profilePhoto;
	private Button followBtn;
	/**
	 * Its click listener toggles the sliding menu, so other handlers call performClick on it to
	 * close the open menu before navigating.
	 */
	ImageView homeBtn;
	View customView;
	/**
	 * Launching intent, read for the "UID" of the profile shown; the background tasks read it too.
	 */
	private Intent intent;
	private EditText searchQuery;
	private ImageView searchBtn;
	/**
	 * Language code in use when the screen was built; onResume compares it with the stored
	 * preference.
	 */
	private String language;
	private SharedPreferences languagepref;
	/**
	 * Local store of the signed-in user; getUserDetails supplies "uid", "name" and "ava".
	 */
	private final DatabaseHandler db = new DatabaseHandler(this);
	/**
	 * Set to true only after a follow or unfollow request succeeds, and returned as "MODIFIED"
	 * when the user backs out.
	 */
	private boolean isModified = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        languagepref = getSharedPreferences("language", Context.MODE_PRIVATE);
        userFunctions = new UserFunctions(this);
        imageLoader = new OptimizedImageLoader(this);
        language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());
         // From Honeycomb on, the platform action bar is hidden; on older versions the title bar
         // is removed instead, which has to happen before setContentView.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	ActionBar actionBar = getActionBar();
        	actionBar.hide();
         } else { requestWindowFeature(Window.FEATURE_NO_TITLE); }
     
        IntentFilter intentFilter = new IntentFilter();
        // Each logout broadcast ends this screen and opens WelcomeActivity with
        // FLAG_ACTIVITY_CLEAR_TOP, so screens above it in the task are cleared; onDestroy
        // unregisters it.
        intentFilter.addAction("com.package.ACTION_LOGOUT");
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
        setContentView(R.layout.profile);
		// The custom bar takes focus at start so that the search field in the menu does not.
		customView = findViewById(R.id.actionbar);
        customView.setFocusable(true);
        customView.setFocusableInTouchMode(true);
        customView.requestFocus(); 
		homeBtn = (ImageButton) customView.findViewById(R.id.homeBtn);
		homeBtn.setOnClickListener(this);
		followBtn = (Button) customView.findViewById(R.id.followBtn);
		// Stays hidden until the loaded profile shows that a signed-in user is viewing someone
		// else.
		followBtn.setVisibility(View.INVISIBLE);    
        // The pager's page listener and the network task use sideMenu and customView, which must
        // be set before the callbacks run; the menu is built next, still inside onCreate.
        prepareAppLayout();
        prepareMenuLayout();        
    }
    
    @SuppressWarnings("deprecation")
	private void prepareAppLayout() {        
    	intent = getIntent();
    	// With no network no request is made and the header stays empty; a toast reports it.
    	if (isNetworkAvailable()) { new GetUserProfile().execute(); }
    	else {
            Toast.makeText(this, getResources().getString(R.string.network_error), 
            		Toast.LENGTH_LONG).show();
    	}
    	profilePhoto = (ImageView) findViewById(R.id.profile_photo); 
    	profileName = (TextView) findViewById(R.id.profile_name); 
    	profileBio = (TextView) findViewById(R.id.profile_bio);
    	final ViewPager mPager = (ViewPager) findViewById(R.id.viewpager);
    	// With five pages, a limit of 4 keeps every tab alive, so none is destroyed and rebuilt on
    	// swiping.
    	mPager.setOffscreenPageLimit(4);    	
    	// Order here sets tab order: reviews, photos, favorites, following, followers.
    	List<Fragment> fragments = new Vector<Fragment>();        
        fragments.add(Fragment.instantiate(this, ReviewFragment.class.getName()));    	
        fragments.add(Fragment.instantiate(this, PhotoFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, FavoriteListFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, FollowingListFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, FollowerListFragment.class.getName()));       
        PageAdapter mPagerAdapter = new PageAdapter(getSupportFragmentManager(), fragments, this);
        mPager.setAdapter(mPagerAdapter);
        TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(mPager);
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// On the first page a right swipe has no earlier page to reach, so the whole
				// screen may drag the menu open; on later pages only the edge margin does, leaving
				// swipes to the pager.
				switch (position) {
				case 0:
					sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN); break;
				default:
					sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
				}
				super.onPageSelected(position);
			}
		});
    }
    
    private void prepareMenuLayout() {
        sideMenu = new SlidingMenu(this);
        sideMenu.setMode(SlidingMenu.LEFT);
        sideMenu.setShadowWidthRes(R.dimen.shadow_width);
        sideMenu.setShadowDrawable(R.drawable.shadow);         
        sideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sideMenu.setFadeDegree(0.35f);
        sideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        sideMenu.setMenu(R.layout.slide_menu_layout);
        RelativeLayout logoBar = (RelativeLayout) sideMenu.findViewById(R.id.logo_bar);
        logoBar.setOnClickListener(this);
        searchQuery = (EditText) sideMenu.findViewById(R.id.menu_search_edit);
        // Enter or D-pad center on key down runs the same search as the search button: close the
        // menu, then open PlaceListActivity with TAG "search" and the typed KEYWORD; other keys
        // and key-up events return false and pass through.
        searchQuery.setOnKeyListener(new View.OnKeyListener() {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
			        switch (keyCode) {
			        case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_DPAD_CENTER:
			        	customView.requestFocus();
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
        searchBtn = (ImageView) sideMenu.findViewById(R.id.menu_search_button);
        searchBtn.setOnClickListener(this);
        intent = getIntent();
        LinearLayout menuProfile = (LinearLayout) sideMenu.findViewById(R.id.menu_profile);
        // When the shown profile is the signed-in user's own, the menu's profile entry is
        // highlighted and gets no listener, so it cannot reopen the same page.
        if (intent.getStringExtra("UID") != null && intent.getStringExtra("UID").equals(db.getUserDetails().get("uid"))) {
        	menuProfile.setBackgroundColor(Color.parseColor("#ff7f93"));
        }
        else { menuProfile.setOnClickListener(this); }        
        ImageView userPhoto = (ImageView) sideMenu.findViewById(R.id.profile_pic);
        TextView username = (TextView) sideMenu.findViewById(R.id.username_menu);
        if (userFunctions.isUserLoggedIn(getApplicationContext())) {
        	// If loading the avatar throws, the default avatar is shown instead.
        	try {
        		imageLoader.DisplayImage(getString(R.string.uploads_url)+db.getUserDetails().get("ava"), userPhoto, R.drawable.ic_ava);
        	} catch (Exception e) { userPhoto.setImageResource(R.drawable.ic_ava); }
        	// A signed-out user sees the login label in place of a name.
        	username.setText(db.getUserDetails().get("name"));        	
        }
        else { username.setText(getResources().getString(R.string.login_button)); }
        LinearLayout menuNetwork = (LinearLayout) sideMenu.findViewById(R.id.menu_network);
        menuNetwork.setOnClickListener(this);
        LinearLayout menuExplore = (LinearLayout) sideMenu.findViewById(R.id.menu_explore);
        menuExplore.setOnClickListener(this);
        LinearLayout menuTopRated = (LinearLayout) sideMenu.findViewById(R.id.menu_top_rated);
        menuTopRated.setOnClickListener(this);
        LinearLayout menuNearby = (LinearLayout) sideMenu.findViewById(R.id.menu_nearby);
        menuNearby.setOnClickListener(this);
        LinearLayout menuRandom = (LinearLayout) sideMenu.findViewById(R.id.menu_random);
        menuRandom.setOnClickListener(this);        
        LinearLayout menuSettings = (LinearLayout) sideMenu.findViewById(R.id.menu_settings);
        menuSettings.setOnClickListener(this);
        LinearLayout menuSubmit = (LinearLayout) sideMenu.findViewById(R.id.menu_submit);
        menuSubmit.setOnClickListener(this);
        LinearLayout menuBookmark = (LinearLayout) sideMenu.findViewById(R.id.menu_bookmark);
        menuBookmark.setOnClickListener(this);
    }
    
	@Override
	public void onClick(View view) {	
		if (view.getId() == R.id.menu_search_button) { 
			searchBtn.setImageResource(R.drawable.ic_search_inverse);
			customView.requestFocus();
			homeBtn.performClick();
			Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			intent.putExtra("TAG", "search");
			intent.putExtra("KEYWORD", searchQuery.getText().toString());
			startActivity(intent);
		} else if (view.getId() == R.id.logo_bar || view.getId() == R.id.label || view.getId() == R.id.homeBtn) {
			customView.requestFocus();
			if (sideMenu.isMenuShowing()) { sideMenu.showContent(); }
			else { sideMenu.showMenu(); }
		} else if (view.getId() == R.id.menu_network) {
			// The feed, bookmarks and submit entries need a signed-in user; otherwise the menu
			// closes and a toast explains why.
			if (userFunctions.isUserLoggedIn(this)) {
				customView.requestFocus();
				homeBtn.performClick();				
				Intent intent = new Intent(getApplicationContext(), FeedActivity.class);
				startActivity(intent);
			} else {
				customView.requestFocus();
				homeBtn.performClick();
				Toast.makeText(this, getResources().getString(R.string.feed_login), 
						Toast.LENGTH_LONG).show();
			}
		} 
		else if (view.getId() == R.id.menu_bookmark) {
			if (userFunctions.isUserLoggedIn(this)) {
				customView.requestFocus();
				homeBtn.performClick();				
				Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
				intent.putExtra("TAG", "bookmarks");
				startActivity(intent);
			} else {
				customView.requestFocus();
				homeBtn.performClick();
				Toast.makeText(this, getResources().getString(R.string.bookmark_login), 
						Toast.LENGTH_LONG).show();
			}
		}
		else if (view.getId() == R.id.menu_submit) {
			if (userFunctions.isUserLoggedIn(this)) {
				customView.requestFocus();
				homeBtn.performClick();				
				Intent intent = new Intent(getApplicationContext(), SubmissionActivity.class);
				startActivity(intent);
			} else {
				customView.requestFocus();
				homeBtn.performClick();
				Toast.makeText(this, getResources().getString(R.string.submit_login), 
						Toast.LENGTH_LONG).show();
			}
		}
		else if (view.getId() == R.id.menu_explore) {
			customView.requestFocus();
			homeBtn.performClick();
			Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			intent.putExtra("TAG", "recommend");
			startActivity(intent);
		}
		else if (view.getId() == R.id.menu_top_rated) {
			customView.requestFocus();
			homeBtn.performClick();
			Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			intent.putExtra("TAG", "top_rated");
			startActivity(intent);
		}
		else if (view.getId() == R.id.menu_profile) {
			customView.requestFocus();
			homeBtn.performClick();
			// A signed-out user is sent to LoginActivity and this screen finishes; a signed-in one
			// gets a new ProfileActivity for their own uid.
			if(!userFunctions.isUserLoggedIn(getApplicationContext())) {
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(i);
				finish();
			}
            else {
            	Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
            	intent.putExtra("UID", db.getUserDetails().get("uid"));
            	startActivity(intent);
            }			
		}
		else if (view.getId() == R.id.menu_nearby) {
			customView.requestFocus();
			homeBtn.performClick();
			Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			intent.putExtra("TAG", "nearby");
			startActivity(intent);
		}
		else if (view.getId() == R.id.menu_settings) {
			customView.requestFocus();
			homeBtn.performClick();
			Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(intent);
		}
		else if (view.getId() == R.id.menu_random) {
			customView.requestFocus();
			homeBtn.performClick();
			Intent intent = new Intent(getApplicationContext(), RandomPlaceActivity.class);
			startActivity(intent);
		} else if (view.getId() == R.id.followBtn) {
			if (followBtn.getText().toString().equals(getResources().getString(R.string.follow))) {
				followBtn.setText(getResources().getString(R.string.unfollow));
				new FollowUser().execute();
			} else if (followBtn.getText().toString().equals(getResources().getString(R.string.unfollow))) {
				followBtn.setText(getResources().getString(R.string.follow));
				new UnFollowUser().execute();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open menu; only a second back leaves, returning RESULT_OK with the
		// MODIFIED flag.
		if (sideMenu.isMenuShowing()) {
			sideMenu.showContent();
		}
		else {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("MODIFIED", isModified);
			setResult(RESULT_OK, returnIntent);  
			finish();
		}
	}
	
	/**
	 * True only when an active network exists and is connected or connecting; a null active
	 * network counts as offline.
	 */
	private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
        	return true; 
        }
        return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears any leftover search text when the screen comes back.
		searchQuery.setText("");
		String currentLanguage = language;
		language = languagepref.getString("languageToLoad", 
				Locale.getDefault().getLanguage());
		// If the stored language changed while away, the activity finishes and restarts from the
		// same intent with no animation, so its strings reload.
		if(!currentLanguage.equals(language)) {
			Intent intent = getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			startActivity(intent);
		}
	}
	
	@Override
	public void onDestroy() {
		// Pairs with registerReceiver in onCreate; once destroyed, the activity gets no more
		// logout broadcasts.
		unregisterReceiver(broadcast);
		super.onDestroy();
	}
	
	/**
	 * Serves a fixed list of fragments and finds each tab title from the fragment's class.
	 */
	public static class PageAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;
		private Resources res;
		public PageAdapter(FragmentManager fm, List<Fragment> fragments, Context context) {
			super(fm);
			this.fragments = fragments;
			res = context.getResources();
		}
		@Override
		public Fragment getItem(int position) { return this.fragments.get(position); }
		@Override
		public int getCount() { return this.fragments.size(); }
		@Override
		public CharSequence getPageTitle(int position) {
			// Checks run in order and the first matching class wins; any other class gets the map
			// tab title. For example, position 2 in this screen holds FavoriteListFragment and
			// gets fav_title.
			return this.fragments.get(position).getClass().equals(ReviewFragment.class) ? res.getString(R.string.rev_title)
					: this.fragments.get(position).getClass().equals(PhotoFragment.class) ? res.getString(R.string.photos_title)
					: this.fragments.get(position).getClass().equals(FavoriteListFragment.class) ? res.getString(R.string.fav_title)
					: this.fragments.get(position).getClass().equals(FollowingListFragment.class) ? res.getString(R.string.following_title)
					: this.fragments.get(position).getClass().equals(FollowerListFragment.class) ? res.getString(R.string.followers_title)
					: this.fragments.get(position).getClass().equals(PlaceInfoFragment.class) ? res.getString(R.string.tab_info)
					: this.fragments.get(position).getClass().equals(PlaceMenuFragment.class) ? res.getString(R.string.tab_menu)
					: res.getString(R.string.tab_map);
		}
	}

	/**
	 * Fetches the profile named by the intent's "UID" and fills the header on the main thread.
	 */
	private class GetUserProfile extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... arg0) {
		
			RestClient client = new RestClient(getString(R.string.api_url));
			client.AddParam("rquest", "getUser");
			client.AddParam("uid", intent.getStringExtra("UID"));
			// The viewer's own uid is added only when signed in; isFollowing in the reply is then
			// read to set the follow button.
			if (userFunctions.isUserLoggedIn(ProfileActivity.this)) {
				client.AddParam("user", db.getUserDetails().get("uid"));
			}
			// A failed request is only logged; the response read after it is what onPostExecute
			// gets, and a null response there shows the timeout toast.
			try { 
				client.Execute(RestClient.RequestMethod.GET); 
			} 
			catch(Exception e) { e.printStackTrace(); }
			return client.getResponse();
		}		
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String json) { 
			if (json != null) {
				Gson gson = new Gson();
				// Gson maps the JSON reply onto User.
				Type type = new TypeToken<User>(){}.getType();
				User user = gson.fromJson(json, type);	
				TextView label = (TextView) customView.findViewById(R.id.label);
				label.setText(user.getName());
				// The name in the bar also toggles the menu, through the same onClick branch as
				// the home button.
				label.setOnClickListener(ProfileActivity.this);
				// The follow button is shown only to a signed-in user viewing another user's
				// profile; it is set to unfollow only when isFollowing is the string "true", and
				// otherwise keeps its layout text.
				if (userFunctions.isUserLoggedIn(ProfileActivity.this) && 
						!db.getUserDetails().get("uid").equals(user.getUID())) {
					if (user.isFollowing().equals("true")) {
						followBtn.setText(getResources().getString(R.string.unfollow));
					} followBtn.setVisibility(View.VISIBLE);
					followBtn.setOnClickListener(ProfileActivity.this);
				} 
				imageLoader.DisplayImage(getString(R.string.uploads_url) + user.getAva(), 
						profilePhoto, R.drawable.ic_ava);
                profileName.setText(user.getName());
                // A bio is shown in quotes only when it is not empty; an empty one leaves the
                // field as laid out.
                if (!user.getBio().equals("")) { profileBio.setText("\"" + user.getBio() + "\""); }
			} else { Toast.makeText(ProfileActivity.this, 
					getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show(); }
		}
	}
	
	/**
	 * Posts a "followUser" request with the signed-in uid as uid1 and the profile's uid as uid2.
	 */
	public class FollowUser extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... arg) {
			JSONObject json = null;
			RestClient restClient = new RestClient(getString(R.string.api_url));
			restClient.AddParam("rquest", "followUser");
			String uid1 = db.getUserDetails().get("uid");
			String uid2 = intent.getStringExtra("UID");
			restClient.AddParam("uid1", uid1);
			restClient.AddParam("uid2", uid2);
			try {
				restClient.Execute(RestClient.RequestMethod.POST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception from Execute is only logged, and the task then returns whatever JSON
			// the client holds.
			json = restClient.getJSON();
			return json;
		}
		@Override
		protected void onPostExecute(JSONObject json) {
			if (json != null) {
				try {
					// Only a "success" value of "1" counts as done and sets isModified; any other
					// value, or no reply, puts the button back to follow and shows the error
					// toast.
					if (!json.getString("success").equals("1")) {
						followBtn.setText(getResources().getString(R.string.follow));
		                Toast.makeText(ProfileActivity.this, 
		                		getResources().getString(R.string.follow_error), 
		                		Toast.LENGTH_LONG).show();
					} else { isModified = true; }
				} catch (JSONException e) { e.printStackTrace(); }				
			} else {
				followBtn.setText(getResources().getString(R.string.follow));
                Toast.makeText(ProfileActivity.this, 
                		getResources().getString(R.string.follow_error), 
                		Toast.LENGTH_LONG).show();
			}
		}		
	}
	
	/**
	 * Mirror of FollowUser with "unfollowUser": same uid1 and uid2, and on failure the button goes
	 * back to unfollow.
	 */
	public class UnFollowUser extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... arg) {
			JSONObject json = null;
			RestClient restClient = new RestClient(getString(R.string.api_url));
			restClient.AddParam("rquest", "unfollowUser");
			String uid1 = db.getUserDetails().get("uid");
			String uid2 = intent.getStringExtra("UID");
			restClient.AddParam("uid1", uid1);
			restClient.AddParam("uid2", uid2);
			try {
				restClient.Execute(RestClient.RequestMethod.POST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			json = restClient.getJSON();
			return json;
		}
		@Override
		protected void onPostExecute(JSONObject json) {
			if (json != null) {
				try {
					// A "1" success value marks the change for the caller; otherwise the unfollow
					// text comes back with an error toast.
					if (!json.getString("success").equals("1")) {
						followBtn.setText(getResources().getString(R.string.unfollow));
		                Toast.makeText(ProfileActivity.this, 
		                		getResources().getString(R.string.unfollow_error), 
		                		Toast.LENGTH_LONG).show();
					} else { isModified = true; }
				} catch (JSONException e) { e.printStackTrace(); }				
			} else {
				followBtn.setText(getResources().getString(R.string.unfollow));
                Toast.makeText(ProfileActivity.this, 
                		getResources().getString(R.string.unfollow_error), 
                		Toast.LENGTH_LONG).show();
			}
		}		
	}
	
}
