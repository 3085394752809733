/*
 * Shows the signed-in user's feed from the REST API in a list, with a sliding side menu that leads
 * to the app's other screens. onCreate hides the system action bar, registers a logout receiver
 * and wires the custom bar, then builds the list (which starts the first GetFeed load under a
 * 30-second watchdog) and the menu. GetFeed makes the request off the UI thread and fills
 * mFeedList in place. Whether that list is empty decides which progress indicator and which error
 * message appear. The task field holds the most recently started load; onPause cancels it and
 * onResume starts a refresh or restarts a cancelled first load.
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
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.OptimizedImageLoader;
import com.draleza.eateries.library.RestClient;
import com.draleza.eateries.library.UserFunctions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FeedActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Backing list shared with the adapter: GetFeed clears and appends to this same object and
	 * then notifies mFeedListAdapter, so it must not be reassigned after prepareAppLayout.
	 */
	private FeedAdapter mFeedListAdapter;
	private List<Feed> mFeedList;
	View customView;
	int btnWidth;
	private BroadcastReceiver broadcast;
	private TextView text, updatingText;
	private ProgressBar progress, updatingProgress;
	private Button retryBtn;
	Handler handler = new Handler();
	ImageView homeBtn;
	ImageButton refreshBtn;
	/**
	 * These helpers are built during field initialization with this activity as context, before
	 * onCreate runs.
	 */
	private final OptimizedImageLoader imageLoader = new OptimizedImageLoader(this);
	private final UserFunctions userFunctions = new UserFunctions(this);
	private final DatabaseHandler db = new DatabaseHandler(this);
	private ListView mFeedLayout;
	private SlidingMenu sideMenu;
	private EditText searchQuery;
	private ImageView searchBtn;
	/**
	 * Most recently started load; null until prepareAppLayout runs, and reassigned by retry,
	 * refresh and onResume.
	 */
	private GetFeed task;
	
	private SharedPreferences languagepref;
	/**
	 * Language read at creation; onResume compares it with the stored preference to detect a
	 * change made on another screen.
	 */
	private String language;
	
	@SuppressLint({ "InflateParams", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    languagepref = getSharedPreferences("language", Context.MODE_PRIVATE);
		// With no stored preference, the device locale's language is used.
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());
		
		// From API 11 the built-in action bar exists and is hidden; older versions drop the title
		// bar instead, which has to be requested before setContentView.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        ActionBar actionBar = getActionBar();
	        actionBar.hide();
	    }else{
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    }
		
		// Any broadcast with this action sends the user to WelcomeActivity with CLEAR_TOP and
		// finishes this screen; the receiver is unregistered in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		broadcast = new BroadcastReceiver() {
	        @Override
	       public void onReceive(Context context, Intent intent) {
	        	Intent i = new Intent(getApplicationContext(),WelcomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
	       }
		};
	
		registerReceiver(broadcast, intentFilter);
		
	    setContentView(R.layout.feed);
	    
	    customView = findViewById(R.id.actionbar);
	    
	    // A focusable bar can pull focus away from the menu's search field; menu handlers call
	    // requestFocus on it before they close the menu.
	    customView .setFocusable(true);
	    customView .setFocusableInTouchMode(true);
	    customView .requestFocus();
	    
	    customView.setOnClickListener(this);
	    // homeBtn reaches the last branch of onClick, which toggles the menu; other handlers call
	    // performClick on it to close an open menu.
	    homeBtn = (ImageButton) customView.findViewById(R.id.homeBtn);
	    homeBtn.setOnClickListener(this);
		
	    refreshBtn = (ImageButton) customView.findViewById(R.id.refreshBtn);
		refreshBtn.setOnClickListener(this);
		
		TextView label = (TextView) customView.findViewById(R.id.label);
		label.setText(getResources().getString(R.string.menu_network));
		label.setOnClickListener(this);
	    
	    // prepareAppLayout starts the first load before prepareMenuLayout attaches the sliding
	    // menu.
	    prepareAppLayout();
	    prepareMenuLayout();
	}
	
	private void prepareAppLayout(){
	  		
		text = (TextView) findViewById(R.id.text);
	    
	    retryBtn = (Button) findViewById(R.id.retryBtn);
	    retryBtn.setOnClickListener(this);
	    
	    progress = (ProgressBar) findViewById(R.id.progress);
	    
	    mFeedLayout = (ListView) findViewById(R.id.feedListView);
	    
	    mFeedList = new ArrayList<Feed>();
	    // The cast holds because mFeedList was just created as an ArrayList.
	    mFeedListAdapter = new FeedAdapter(this, (ArrayList<Feed>) mFeedList, R.layout.feed_item);
	    
	    // Header row holding a small spinner and an updating label; it appears while a refresh
	    // runs over a list that already has items.
	    LinearLayout updating = new LinearLayout(this);
	    AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    updating.setLayoutParams(params);
	    updating.setOrientation(LinearLayout.HORIZONTAL);
	    updating.setGravity(Gravity.CENTER);
	    
	    // Pixel size, 40 by 40, not scaled for screen density.
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(40,40);
	    updatingProgress = new ProgressBar(this);
	    updatingProgress.setPadding(5, 5, 5, 5);
	    updatingProgress.setLayoutParams(lp);
	    updating.addView(updatingProgress);
		
		LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		updatingText = new TextView(this);
		lp2.setMargins(0, 3, 0, 0);
		updatingText.setLayoutParams(lp2);
		updatingText.setPadding(0, 10, 0, 10);
		updatingText.setText(getString(R.string.updating));
		updatingText.setTextColor(Color.parseColor("#333333"));
		updating.addView(updatingText);
		// The header is added before setAdapter, which older ListView versions require.
		mFeedLayout.addHeaderView(updating);
	    
	    mFeedLayout.setAdapter(mFeedListAdapter);
	    
	    // The first load starts as soon as the layout is ready.
	    task = new GetFeed();
		task.execute();
		
		Handler handler = new Handler();
		// Watchdog: if the load is still running after 30000 ms (30 s), it is cancelled and the
		// timeout message with a retry button is shown. It judges the task started here, kept in
		// a final local, not a later refresh that the field task holds by then.
		final GetFeed first = task;
		handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(first.getStatus() == GetFeed.Status.RUNNING) {
                	first.cancel(true);
                	progress.setVisibility(View.GONE);
        			text.setVisibility(View.VISIBLE);
        			text.setText(getResources().getString(R.string.timeout));
        			retryBtn.setText(getString(R.string.retry));
        			retryBtn.setVisibility(View.VISIBLE);
                }
            }
        }, 30000);
	}
	
	private void prepareMenuLayout(){
		// The menu slides from the left, can be swiped open from anywhere on screen, and wraps the
		// activity content.
		sideMenu = new SlidingMenu(this);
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
		// Key handler for the menu's search field; typing keys fall through to the default
		// handling.
		searchQuery .setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)){
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                		
                        // Closes the menu and starts a keyword search; unlike the search button,
                        // this path does not finish the feed screen.
                        customView.requestFocus();
				        homeBtn.performClick();
				        
				        Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
				    	intent.putExtra("TAG", "search");
				    	intent.putExtra("KEYWORD", searchQuery.getText().toString());
						startActivity(intent);
						
                    // True consumes the Enter key so the field does not handle it as well.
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
		
		LinearLayout menuProfile= (LinearLayout)sideMenu.findViewById(R.id.menu_profile);
		menuProfile .setOnClickListener(this);
		
		ImageView userPhoto= (ImageView)sideMenu.findViewById(R.id.profile_pic);
		TextView username= (TextView)sideMenu.findViewById(R.id.username_menu);
		
		// A logged-in user sees the avatar (uploads_url plus the stored "ava" value) and name from
		// the local database; otherwise the slot shows the login label.
		if(userFunctions.isUserLoggedIn(this)){
			imageLoader.DisplayImage(getString(R.string.uploads_url)+db.getUserDetails().get("ava"), userPhoto, R.drawable.ic_ava);
			username.setText(db.getUserDetails().get("name"));
		}else{
			username.setText(getResources().getString(R.string.login_button));
		}
		
	    LinearLayout menuNetwork= (LinearLayout)sideMenu.findViewById(R.id.menu_network);
	    // Highlights the network entry as the screen currently shown.
	    menuNetwork .setBackgroundColor(Color.parseColor("#ff7f93"));
	    menuNetwork .setOnClickListener(this);

	    LinearLayout menuExplore= (LinearLayout)sideMenu.findViewById(R.id.menu_explore);
	    menuExplore .setOnClickListener(this);
	    
	    LinearLayout menuTopRated= (LinearLayout)sideMenu.findViewById(R.id.menu_top_rated);
	    menuTopRated .setOnClickListener(this);
	    
	    LinearLayout menuNearby= (LinearLayout)sideMenu.findViewById(R.id.menu_nearby);
	    menuNearby .setOnClickListener(this);
		
	    LinearLayout menuRandom= (LinearLayout)sideMenu.findViewById(R.id.menu_random);
	    menuRandom .setOnClickListener(this);
	    
	    LinearLayout menuSettings= (LinearLayout)sideMenu.findViewById(R.id.menu_settings);
	    menuSettings .setOnClickListener(this);
	    
	    LinearLayout menuSubmit= (LinearLayout)sideMenu.findViewById(R.id.menu_submit);
	    menuSubmit .setOnClickListener(this);
	    
	    LinearLayout menuBookmark= (LinearLayout)sideMenu.findViewById(R.id.menu_bookmark);
	    menuBookmark .setOnClickListener(this);

	}

	/**
	 * Dispatches every click by view id. The retry check stands alone; after it, an if-else chain
	 * covers search, refresh, the menu entries and, in its final branch, the logo bar and home
	 * button, which toggle the menu.
	 */
	@Override
	public void onClick(View view) {
		
		if(view.getId() == R.id.retryBtn){
			// The retry button has two roles chosen by its label: with the retry label it reloads,
			// with any other label (set when the feed comes back null) it opens FriendsActivity.
			if(retryBtn.getText().toString().equals(getString(R.string.retry))){
				// With a network the load restarts under the same 30-second watchdog as the first
				// load; without one, the network error shows only if there is no feed to keep
				// showing.
				if(isNetworkAvailable()){
					text.setVisibility(View.GONE);
					task = new GetFeed();
					task.execute();
					
					Handler handler = new Handler();
					final GetFeed retried = task;
					handler.postDelayed(new Runnable() {
			            @Override
			            public void run() {
			                if(retried.getStatus() == GetFeed.Status.RUNNING) {
			                	retried.cancel(true);
			                	progress.setVisibility(View.GONE);
			        			text.setVisibility(View.VISIBLE);
			        			text.setText(getResources().getString(R.string.timeout));
			        			retryBtn.setText(getString(R.string.retry));
			        			retryBtn.setVisibility(View.VISIBLE);
			                }
			            }
			        }, 30000);
					
				}else{
					if(mFeedList.isEmpty()){
						text.setVisibility(View.VISIBLE);
						text.setText(getResources().getString(R.string.network_error));
					}
				}
				
			}else{
				Intent intent = new Intent(this, FriendsActivity.class);
				startActivity(intent);
			}
			
		}
	    
	    if(view.getId() == R.id.menu_search_button){
			// Swaps the icon, closes the menu, starts a keyword search and finishes this screen.
			searchBtn.setImageResource(R.drawable.ic_search_inverse);
			
			customView.requestFocus();
			homeBtn.performClick();
			
			Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			intent.putExtra("TAG", "search");
			intent.putExtra("KEYWORD", searchQuery.getText().toString());
			startActivity(intent);
			
			finish();
		}
		
		else if(view.getId() == R.id.refreshBtn) {
			// Refresh works only over an existing feed; an empty feed is reloaded through the
			// retry button instead.
			if (!mFeedList.isEmpty()) {
				task = new GetFeed();
				task.execute();
			}
		}
	    
	    // The logo bar and the home button fall through to the final branch, which toggles the side menu
	    else if(view.getId()!=R.id.logo_bar && view.getId()!= R.id.homeBtn){
	    	// The title label only closes or opens the menu, through homeBtn.
	    	if(view.getId()== R.id.label){
	    		customView.requestFocus();
		        homeBtn.performClick();
	    	}
	    	
	    	else if(view.getId()==R.id.menu_network){
		    	// Reopening the feed clears the activities above it and finishes this one; guests
		    	// get a toast instead. Each menu entry first closes the menu through homeBtn.
		    	if(userFunctions.isUserLoggedIn(this)){
	    			customView.requestFocus();
				    homeBtn.performClick();
				    
				    Intent intent = new Intent(getApplicationContext(), FeedActivity.class);
				    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
		    	}else{
		    		customView.requestFocus();
				    homeBtn.performClick();
					Toast.makeText(this, getResources().getString(R.string.feed_login), Toast.LENGTH_LONG).show();
		    	}
		    }
		    	    
		    else if(view.getId()==R.id.menu_bookmark){
		    	// Bookmarks need a login; guests see a toast and stay here.
		    	if(userFunctions.isUserLoggedIn(this)){
		            customView.requestFocus();
			        homeBtn.performClick();
			        
		            Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			    	intent.putExtra("TAG", "bookmarks");
					startActivity(intent);
					finish();
		    	}
		        else{
			    	customView.requestFocus();
				    homeBtn.performClick();
				    Toast.makeText(this, getResources().getString(R.string.bookmark_login), Toast.LENGTH_LONG).show();
			    }
		    }
		    
		    else if(view.getId()==R.id.menu_submit){
		    	// Submitting a place needs a login; guests see a toast and stay here.
		    	if(userFunctions.isUserLoggedIn(this)){
		            customView.requestFocus();
			        homeBtn.performClick();
			        
		            Intent intent = new Intent(getApplicationContext(), SubmissionActivity.class);
					startActivity(intent);
					finish();
		    	}
		        else{
			    	customView.requestFocus();
				    homeBtn.performClick();
				    Toast.makeText(this, getResources().getString(R.string.submit_login), Toast.LENGTH_LONG).show();
			    }
		    }
		    
		    else if(view.getId() == R.id.menu_explore){
		        customView.requestFocus();
		        homeBtn.performClick();
		        
		        Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
				intent.putExtra("TAG", "recommend");
				startActivity(intent);
				finish();
		    }
		    
		    else if(view.getId() == R.id.menu_top_rated){
		        customView.requestFocus();
			    homeBtn.performClick();
			        
			    Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			    intent.putExtra("TAG", "top_rated");
			    startActivity(intent);
			    finish();
		    }
		    
		    else if(view.getId()==R.id.menu_profile){
		        customView.requestFocus();
			    homeBtn.performClick();
			    
			    // Guests are sent to login; logged-in users open their own profile, keyed by the
			    // stored uid.
			    if(!userFunctions.isUserLoggedIn(getApplicationContext())){
					Intent i=new Intent(getApplicationContext(),LoginActivity.class);
					startActivity(i);
					finish();
				}else{
					Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
					intent.putExtra("UID", db.getUserDetails().get("uid"));
					startActivity(intent);
					finish();
				}
		    }
		    
		    else if(view.getId() == R.id.menu_nearby){
		    	customView.requestFocus();
		    	homeBtn.performClick();
		    			
		    	Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
				intent.putExtra("TAG", "nearby");
				startActivity(intent);
				finish();
		    }
		    
		    else if(view.getId() == R.id.menu_settings){
		    	customView.requestFocus();
				homeBtn.performClick();
				
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(intent);
				finish();
		    }
		    
		    else if(view.getId() == R.id.menu_random){
		    	customView.requestFocus();
				homeBtn.performClick();
			    		
				Intent intent = new Intent(getApplicationContext(), RandomPlaceActivity.class);
				startActivity(intent);
				finish();
		    }
	    }else{
	    	// Final branch: toggles the menu between shown and hidden.
	    	customView.requestFocus();
	    	if(sideMenu.isMenuShowing()){
				sideMenu.showContent();
			}else{
				sideMenu.showMenu();
			}
	    }
	}
	
	@Override
	public void onResume(){
	    super.onResume();
	    // Empties the search field each time the screen returns.
	    searchQuery .setText("");
	    
	    // If the language preference changed while away, the activity restarts from its own intent
	    // without animation so its text reloads in the new language.
	    String currentLanguage = language;
	    language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());
	    
	    if (!currentLanguage.equals(language)){
			Intent intent = getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			startActivity(intent);
		}
	    
	    // A refresh over an existing feed; its watchdog hides only the header row, so the old
	    // items stay on screen after a timeout.
	    if(!mFeedList.isEmpty() && isNetworkAvailable()){
	    	text.setVisibility(View.GONE);
			retryBtn.setVisibility(View.GONE);
			task = new GetFeed();
	    	task.execute();
			
	    	Handler handler = new Handler();
	    	final GetFeed refresh = task;
			handler.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                if(refresh.getStatus() == GetFeed.Status.RUNNING) {
	                	refresh.cancel(true);
	                	updatingProgress.setVisibility(View.GONE);
	        			updatingText .setVisibility(View.GONE);
	                }
	            }
	        }, 30000);
	    }
	    // A first load that onPause cancelled left its spinner up with nothing to end it; it
	    // starts again as the retry button starts it, watchdog and all.
	    else if(task.isCancelled() && progress.getVisibility() == View.VISIBLE){
	    	progress.setVisibility(View.GONE);
	    	retryBtn.performClick();
	    }
	}
	
	@Override
	public void onPause(){
	    super.onPause();
	    // Cancelling on pause keeps onPostExecute from running on views after the user has left;
	    // onResume starts a new task, a refresh or the first load again.
	    if(task!=null){
	    	task.cancel(true);
	    }
	}
	
	@Override
	public void onDestroy(){
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(broadcast);
	    super.onDestroy();
	}
	
	/**
	 * True when an active network exists and is connected or connecting; with no active network,
	 * such as in airplane mode, it returns false.
	 */
	private boolean isNetworkAvailable(){
		ConnectivityManager cm= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo= cm.getActiveNetworkInfo();
		if(netInfo!= null && netInfo.isConnectedOrConnecting()){
     		return true;
 		}
   	 	return false;
	}
	
	@Override
	public void onBackPressed(){
		// Back closes an open menu first; only a second press leaves the screen.
		if(sideMenu.isMenuShowing()){
			sideMenu.showContent();
		}else{
			super.onBackPressed();
		}
	}
	
	
	/**
	 * Fetches the feed as a raw JSON string on a background thread; onPostExecute parses it on the
	 * UI thread.
	 */
	private class GetFeed extends AsyncTask<Void, Integer, String> {
        
		@Override
        protected String doInBackground(Void... params) {
            
			// GET request with rquest=getFeed and the uid of the locally stored user.
			RestClient client = new RestClient(getString(R.string.api_url));
			client.AddParam("rquest", "getFeed");
			client.AddParam("uid", db.getUserDetails().get("uid"));
			
            // A failed request is only logged; the code still returns getResponse, and
            // onPostExecute handles a null result as no answer.
            try {
				client.Execute(RestClient.RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}

            return client.getResponse();
        }
         
        /**
         * An empty list shows the full-screen spinner, otherwise the header row; the refresh
         * button is hidden while the load runs.
         */
        protected void onPreExecute() {
        	if(mFeedList.isEmpty()){
        		progress.setVisibility(View.VISIBLE);
        	}else{
        		updatingText .setVisibility(View.VISIBLE);
    	    	updatingProgress.setVisibility(View.VISIBLE);
        	}
        	text.setVisibility(View.GONE);
			retryBtn.setVisibility(View.GONE);
			refreshBtn.setVisibility(View.GONE);
        }
        
        protected void onPostExecute(String json) {
        	// Any finished load restores the refresh button and removes the full-screen spinner.
        	refreshBtn.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            
            if(json!=null){
            	Log.i("JSON",json);
            	
            	// Old items are cleared only after a response arrives, so a refresh that gets none
            	// leaves the previous feed shown.
            	if(!mFeedList.isEmpty()){
					mFeedList.clear();
					mFeedListAdapter.notifyDataSetChanged();
				}

                updatingText .setVisibility(View.GONE);
    	    	updatingProgress.setVisibility(View.GONE);
    	    		
    	    	// The TypeToken carries the generic type ArrayList<Feed>, which a plain class
    	    	// literal would lose.
    	    	Gson gson = new Gson(); 
   		     	Type listType = new TypeToken<ArrayList<Feed>>(){}.getType();
 		     	ArrayList<Feed> feedList;
 		     	try {
 		     		feedList = gson.fromJson(json, listType);  // de-serialization of json object
 		     	} catch (JsonSyntaxException e) {
 		     		// An answer that is no JSON, such as a server's error page, fails as no answer does.
 		     		onPostExecute(null);
 		     		return;
 		     	}
 		     	
    		    // A JSON null is read as the user following no one: the message says so and the
    		    // retry button turns into a link to friends.
    		    if(feedList != null){
    		     	// Appends to the same list the adapter holds, then tells it to redraw.
    		     	for(Feed activity : feedList){
    			  	    mFeedList.add(activity);
    		     	}
    		     	mFeedLayout.setVisibility(View.VISIBLE);
    		     	mFeedListAdapter.notifyDataSetChanged();
 		     	}else{
 		     		text.setVisibility(View.VISIBLE);
 		     		text.setText(getResources().getString(R.string.no_following_you));
 		     		retryBtn.setText(getString(R.string.pref_friends));
 		     		retryBtn.setVisibility(View.VISIBLE);
 		     	}
				
            }else{
            	updatingText .setVisibility(View.GONE);
	    		updatingProgress.setVisibility(View.GONE);
            	
            	// Errors show only over an empty list; with items present, the old feed stays and
            	// only the header row is hidden.
            	if(mFeedList.isEmpty()){
            		if(!isNetworkAvailable()){
                		text.setVisibility(View.VISIBLE);
                		text.setText(getResources().getString(R.string.network_error));
                	}else{
                		text.setVisibility(View.VISIBLE);
            			text.setText(getResources().getString(R.string.timeout));
            			retryBtn.setText(getString(R.string.retry));
            			retryBtn.setVisibility(View.VISIBLE);
            		}
            	}
            }
        }
    }
}
