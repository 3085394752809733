/*
 * Runs the settings screen. It builds a left sliding navigation menu and a list of setting rows,
 * and every tap goes through one onClick that branches on the view id. The rows shown depend on
 * whether the user is logged in. They open other activities, show custom AlertDialogs (change
 * password, Foursquare disconnect, logout, language, feedback), or hand off to the share chooser
 * or the market app. Logout is a broadcast of "com.package.ACTION_LOGOUT", which the receiver
 * registered in onCreate turns into a jump to WelcomeActivity. The language choice lives in the
 * "language" preferences, and onResume restarts the screen when the stored value no longer matches
 * the value held in the field.
 */
package com.draleza.eateries;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.FoursquareApp;
import com.draleza.eateries.library.OptimizedImageLoader;
import com.draleza.eateries.library.RestClient;
import com.draleza.eateries.library.UserFunctions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Locale;

import org.json.JSONObject;

public class SettingsActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Action bar home button. Many onClick branches call performClick on it, which re-enters
	 * onClick with the homeBtn id and toggles the sliding menu, so an open menu closes before the
	 * next screen starts.
	 */
	ImageView homeBtn;
	private ImageView searchBtn;
	private EditText searchQuery;
	/**
	 * Created while the activity is being constructed, before onCreate runs. It supplies the
	 * current user's "ava", "name" and "uid" values.
	 */
	private final DatabaseHandler db = new DatabaseHandler(this);
	private final OptimizedImageLoader imageLoader = new OptimizedImageLoader(SettingsActivity.this);
	/**
	 * Registered in onCreate and unregistered in onDestroy. These two calls must stay paired for
	 * each instance.
	 */
	private BroadcastReceiver broadcast;
	private FoursquareApp mFsqApp;
	/**
	 * Assigned in the feedback send handler just before SendUserFeedback runs. The task reads this
	 * field on its background thread, so it must be set before execute.
	 */
	private RestClient client;
	private SlidingMenu sideMenu;
	private SharedPreferences languagepref;
	/**
	 * The language code read in onCreate. onResume compares it with the stored value to see
	 * whether another screen changed the language meanwhile.
	 */
	private String language;
	/**
	 * The action bar view. Branches give it focus so focus moves off the menu's search field
	 * before leaving or toggling the menu.
	 */
	View customView; 

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On API 11 and later the action bar is hidden. On older versions the title bar is dropped
		// instead, which Android only allows before setContentView below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.hide();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	    }
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		
		// When the logout broadcast arrives, starts WelcomeActivity with CLEAR_TOP and finishes
		// this screen.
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
		
		languagepref = getSharedPreferences("language", Context.MODE_PRIVATE);
		// Without a saved choice this falls back to the device's language code (for example "en"),
		// so the language dialog pre-selects Vietnamese on a Vietnamese device too.
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());

		setContentView(R.layout.settings_layout);
		
		// Must be created before prepareAppLayout, which asks it whether a Foursquare access token
		// exists.
		mFsqApp = new FoursquareApp(this, getString(R.string.client_id), getString(R.string.client_secret));
		    
		// On success, shows a toast with the connected user name and calls recreate so the rebuilt
		// layout shows the connected summary. On failure, it only shows the error text.
		FoursquareApp.FsqAuthListener listener = new FoursquareApp.FsqAuthListener() {
			@Override
		    public void onSuccess() {
		    	Toast.makeText(SettingsActivity.this, getString(R.string.fsq_connected) + "  " + mFsqApp.getUserName(), Toast.LENGTH_SHORT).show();
		    	recreate();
		    }
		
		    @Override
		    public void onFail(String error) {
		    	Toast.makeText(SettingsActivity.this, error, Toast.LENGTH_SHORT).show();
		    }
		  };
		  
		mFsqApp.setListener(listener);
		
		// Both calls look up views, so they must run after setContentView. The menu is attached to
		// the content that was just set.
		prepareMenuLayout();
		prepareAppLayout();
		
		customView = findViewById(R.id.actionbar);
		customView.setFocusable(true);
		customView.setFocusableInTouchMode(true);
		customView.requestFocus();
		
		// Looked up as an ImageButton but stored in an ImageView field. This activity handles its
		// taps.
		homeBtn = (ImageButton) customView.findViewById(R.id.homeBtn);
		homeBtn.setOnClickListener(SettingsActivity.this);
		
		TextView label = (TextView) customView.findViewById(R.id.label);
		label.setText(getResources().getString(R.string.settings_label));
		// Tapping the title toggles the menu, just like the home button.
		label.setOnClickListener(this);
		
	}
	
	/**
	 * Wires the setting rows by login state. Logged-in users get account, password, Foursquare,
	 * friends and logout. Everyone else gets only a login row. The language, terms, privacy,
	 * feedback, share and rate rows are wired in both cases.
	 */
	private void prepareAppLayout() {
		if (userFunctions.isUserLoggedIn(this)) {
			LinearLayout account = (LinearLayout) findViewById(R.id.setting_account);
			LinearLayout password = (LinearLayout) findViewById(R.id.setting_password);
			LinearLayout foursquare = (LinearLayout) findViewById(R.id.setting_foursquare);
			LinearLayout friends = (LinearLayout) findViewById(R.id.setting_friends);
			LinearLayout logout = (LinearLayout) findViewById(R.id.setting_logout);
			logout.setOnClickListener(this);
			account.setOnClickListener(this);
			password.setOnClickListener(this);
			foursquare.setOnClickListener(this);
			friends.setOnClickListener(this);
			
			// The Foursquare summary is replaced only when a token exists. Otherwise the layout's
			// own text stays.
			if (mFsqApp.hasAccessToken()) {
				TextView fsqSum = (TextView) findViewById(R.id.fsq_sum);
				fsqSum.setText(
						getResources().getString(R.string.fsq_connected) + " " +
								mFsqApp.getUserName() + ". " + getResources().getString(R.string.fsq_disconnect)
				);
			}
		} else {
			// For a logged-out user, the whole logged-in group is hidden and the login row,
			// presumably hidden in the layout by default, is made visible.
			LinearLayout loggedInContainer = (LinearLayout) findViewById(R.id.settings_logged_in);
			loggedInContainer.setVisibility(View.GONE);
			LinearLayout login = (LinearLayout) findViewById(R.id.setting_login);
			login.setVisibility(View.VISIBLE);
			login.setOnClickListener(this);
		}
		// This local variable shadows the language field for the rest of the method. It is only
		// the row view.
		LinearLayout language = (LinearLayout) findViewById(R.id.setting_language);
		LinearLayout terms = (LinearLayout) findViewById(R.id.setting_terms);
		LinearLayout privacy = (LinearLayout) findViewById(R.id.setting_privacy);
		LinearLayout feedback = (LinearLayout) findViewById(R.id.setting_feedback);
		LinearLayout share = (LinearLayout) findViewById(R.id.setting_share);
		LinearLayout rate = (LinearLayout) findViewById(R.id.setting_rate);
		language.setOnClickListener(this);
		terms.setOnClickListener(this);
		privacy.setOnClickListener(this);
		feedback.setOnClickListener(this);
		share.setOnClickListener(this);
		rate.setOnClickListener(this);
	}
	
	/**
	 * Builds the sliding menu, attaches it over the activity content and wires its search, profile
	 * and navigation entries to this activity's onClick.
	 */
	private void prepareMenuLayout() {
		sideMenu = new SlidingMenu(this);
		sideMenu.setMode(SlidingMenu.LEFT);
		sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sideMenu.setShadowWidthRes(R.dimen.shadow_width);
		sideMenu.setShadowDrawable(R.drawable.shadow);
		sideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sideMenu.setFadeDegree(0.35f);
		sideMenu.attachToActivity(SettingsActivity.this, SlidingMenu.SLIDING_CONTENT);
		sideMenu.setMenu(R.layout.slide_menu_layout);
		
		RelativeLayout logoBar = (RelativeLayout) sideMenu.findViewById(R.id.logo_bar); 
		logoBar.setOnClickListener(this);
		
		searchQuery = (EditText) sideMenu.findViewById(R.id.menu_search_edit);
		// Acts only on key-down of Enter or D-pad center. It closes the menu and opens a search
		// with the typed keyword, returning true to consume the key. Other keys return false so
		// typing still works. Unlike the search button, this path does not finish the activity.
		searchQuery.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch(keyCode) {
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER:
							customView.requestFocus();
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
		
		// The avatar URL is uploads_url followed by the stored "ava" value. Any exception during
		// that call falls back to the default avatar. The name is read outside the try.
		if (userFunctions.isUserLoggedIn(this)) {
			try {
				imageLoader.DisplayImage(getString(R.string.uploads_url) + db.getUserDetails().get("ava"), userPhoto, R.drawable.ic_ava);	
			} catch (Exception e) {
				userPhoto.setImageResource(R.drawable.ic_ava);
			}
			username.setText(db.getUserDetails().get("name"));
		} else {
			// A logged-out user sees the login label where the name would be.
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
		menuRandom.setOnClickListener(this);
		LinearLayout menuSettings = (LinearLayout) sideMenu.findViewById(R.id.menu_settings);
		menuSettings.setOnClickListener(this);
		// Highlights the Settings entry as the current screen.
		menuSettings.setBackgroundColor(Color.parseColor("#FF7F93"));
		LinearLayout menuSubmit = (LinearLayout) sideMenu.findViewById(R.id.menu_submit);
		menuSubmit.setOnClickListener(this);
		LinearLayout menuBookmark = (LinearLayout) sideMenu.findViewById(R.id.menu_bookmark);
		menuBookmark.setOnClickListener(this);
	}

	/**
	 * Compares the clicked view's id against each known id in turn. Menu entries close the menu
	 * and usually finish this screen after starting the target. Setting rows open dialogs or
	 * activities and mostly keep this screen in the back stack.
	 */
	@SuppressWarnings("deprecation") @Override
	public void onClick(View view) {
		if (view.getId() == R.id.menu_search_button) {
			// Swaps the icon, closes the menu, and opens PlaceListActivity with TAG "search" and
			// the field text as KEYWORD (possibly empty). Then finishes.
			searchBtn.setImageResource(R.drawable.ic_search_inverse);
			customView.requestFocus();
			homeBtn.performClick();
			Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			intent.putExtra("TAG", "search");
			intent.putExtra("KEYWORD", searchQuery.getText().toString());
			startActivity(intent);
			finish();
		} else if (view.getId() == R.id.logo_bar || view.getId() == R.id.label || view.getId() == R.id.homeBtn) {
			customView.requestFocus();
			if (sideMenu.isMenuShowing()) {
				sideMenu.showContent();
			} else {
				sideMenu.showMenu();	
			}
		} else if (view.getId() == R.id.menu_network) {
			if (userFunctions.isUserLoggedIn(this)) {
				customView.requestFocus();
				homeBtn.performClick();
				
				Intent intent = new Intent(getApplicationContext(), FeedActivity.class);
				startActivity(intent);
				finish();
			} else {
				customView.requestFocus();
				homeBtn.performClick();
				Toast.makeText(this, getResources().getString(R.string.feed_login), Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == R.id.menu_bookmark) {
			if (userFunctions.isUserLoggedIn(this)) {
				customView.requestFocus();
				homeBtn.performClick();
				
				Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
				intent.putExtra("TAG", "bookmarks");
				startActivity(intent);
				finish();
			} else {
				customView.requestFocus();
				homeBtn.performClick();
				Toast.makeText(this, getResources().getString(R.string.bookmark_login), Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == R.id.menu_submit) {
			if (userFunctions.isUserLoggedIn(this)) {
				customView.requestFocus();
				homeBtn.performClick();
				
				Intent intent = new Intent(getApplicationContext(), SubmissionActivity.class);
				startActivity(intent);
				finish();
			} else {
				customView.requestFocus();
				homeBtn.performClick();
				Toast.makeText(this, getResources().getString(R.string.submit_login), Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == R.id.menu_explore) {
			customView.requestFocus();
			homeBtn.performClick();
			
			Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			intent.putExtra("TAG", "recommend");
			startActivity(intent);
			finish();
		} else if (view.getId() == R.id.menu_top_rated) {
			customView.requestFocus();
			homeBtn.performClick();
			
			Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			intent.putExtra("TAG", "top_rated");
			startActivity(intent);
			finish();
		} else if (view.getId() == R.id.menu_profile) {
			customView.requestFocus();
			homeBtn.performClick();
			// Logged-out users go to LoginActivity. Logged-in users go to their own profile,
			// passing the stored "uid".
			if (!userFunctions.isUserLoggedIn(getApplicationContext())) {
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(i);
				finish();
			} else {
				Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
				intent.putExtra("UID", db.getUserDetails().get("uid"));
				startActivity(intent);
				finish();
			}
		} else if (view.getId() == R.id.menu_nearby) {
			customView.requestFocus();
			homeBtn.performClick();
			
			Intent intent = new Intent(getApplicationContext(), PlaceListActivity.class);
			intent.putExtra("TAG", "nearby");
			startActivity(intent);
			finish();
		} else if (view.getId() == R.id.menu_settings) {
			customView.requestFocus();
			homeBtn.performClick();
		
			Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(intent);
			finish();
		} else if (view.getId() == R.id.menu_random) {
			customView.requestFocus();
			homeBtn.performClick();
		
			Intent intent = new Intent(getApplicationContext(), RandomPlaceActivity.class);
			startActivity(intent);
		    finish();
		} else if (view.getId() == R.id.setting_login) {
			// CLEAR_TOP so an existing LoginActivity in the task is reused, along with the
			// activities above it being cleared.
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else if (view.getId() == R.id.setting_account) {
			Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
			startActivity(intent);
		} else if (view.getId() == R.id.setting_password) {
			// Change-password dialog. Save checks only that the new and re-entered passwords
			// match. For example, "abc" and "abd" show new_password_error and leave the dialog
			// open. When they match, {current, new} and the dialog go to changePassword, and the
			// dialog is not closed here.
			AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivity.this);
				
			View v = getLayoutInflater().inflate(R.layout.change_pass, null);
			alert.setView(v);

			final AlertDialog dialog = alert.create();
				
			final EditText currentPass = (EditText) v.findViewById(R.id.dialog_pass);
			final EditText newPass = (EditText) v.findViewById(R.id.dialog_new_pass);
			final EditText rePass = (EditText) v.findViewById(R.id.dialog_re_pass);

			Button saveBtn = (Button) v.findViewById(R.id.save_button);
			saveBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!newPass.getText().toString().equals(rePass.getText().toString())) {
						Toast.makeText(
								SettingsActivity.this, 
								getResources().getString(R.string.new_password_error), 
								Toast.LENGTH_LONG)
							.show();
					} else {
						String[] values = {
								currentPass.getText().toString(),
								newPass.getText().toString()
						};
						new UserFunctions(SettingsActivity.this).changePassword(values, dialog);
					}
				}
			});
				
			Button cancelBtn = (Button) v.findViewById(R.id.cancel_button);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			dialog.show();
		} else if (view.getId() == R.id.setting_friends) {
			Intent intent = new Intent(this, FriendsActivity.class);
			intent.putExtra("FROM", "settings");
			startActivity(intent);
		} else if (view.getId() == R.id.setting_foursquare) { 
			if (mFsqApp.hasAccessToken()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivity.this);
				
				View v = this.getLayoutInflater().inflate(R.layout.alert_dialog, null);
				alert.setView(v);

				final AlertDialog dialog = alert.create();
				
				TextView title = (TextView) v.findViewById(R.id.alert_dialog_title);
				title.setText(getResources().getString(R.string.warning));
				TextView msg = (TextView) v.findViewById(R.id.alert_dialog_message);
				msg.setText(getResources().getString(R.string.fsq_warning));
				
				View divider = v.findViewById(R.id.alert_vertical_divider);
				divider.setVisibility(View.VISIBLE);
				
				Button noBtn = (Button) v.findViewById(R.id.alert_no_button);
				noBtn.setVisibility(View.VISIBLE);
				noBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				Button yesBtn = (Button) v.findViewById(R.id.alert_yes_button);
				yesBtn.setVisibility(View.VISIBLE);
				yesBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
						mFsqApp.disconnect();
						recreate();
					}
				});
				dialog.show();
			} else {
				mFsqApp.authorize();
			}
		} else if (view.getId() == R.id.setting_logout) {
			// Logout confirmation. "Yes" clears the user's login through logoutUser, then sends
			// the logout broadcast that this screen's receiver handles.
			AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivity.this);
			
			View v = this.getLayoutInflater().inflate(R.layout.alert_dialog, null);
			alert.setView(v);

			final AlertDialog dialog = alert.create();
			
			TextView title = (TextView) v.findViewById(R.id.alert_dialog_title);
			title.setText(getResources().getString(R.string.warning));
			TextView msg = (TextView) v.findViewById(R.id.alert_dialog_message);
			msg.setText(getResources().getString(R.string.logout_ask));
			
			View divider = v.findViewById(R.id.alert_vertical_divider);
			divider.setVisibility(View.VISIBLE);
			
			Button noBtn = (Button) v.findViewById(R.id.alert_no_button);
			noBtn.setVisibility(View.VISIBLE);
			noBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			Button yesBtn = (Button) v.findViewById(R.id.alert_yes_button);
			yesBtn.setVisibility(View.VISIBLE);
			yesBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.cancel();
					UserFunctions userFunctions = new UserFunctions(SettingsActivity.this);
					userFunctions.logoutUser();
					    
					android.content.Intent broadcastIntent = new android.content.Intent();
					broadcastIntent.setAction("com.package.ACTION_LOGOUT");
				    sendBroadcast(broadcastIntent);
				}
			});
			dialog.show();
			
		} else if (view.getId() == R.id.setting_language) {
			// Language dialog. The radio buttons are pre-set from the language field, and
			// selecting a different one applies it at once.
			AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivity.this);
		
			View v = this.getLayoutInflater().inflate(R.layout.setting_language, null);
			alert.setView(v);
		
			final AlertDialog dialog = alert.create();
			
			RadioGroup lang = (RadioGroup) v.findViewById(R.id.lang_group);
			RadioButton enBtn = (RadioButton) v.findViewById(R.id.lang_en);
			RadioButton viBtn = (RadioButton) v.findViewById(R.id.lang_vi);
			
			// Only "vi", stored or the device's code, selects Vietnamese. Every other value shows
			// English.
			if (language.equals("vi")) {
				viBtn.setChecked(true);
				enBtn.setChecked(false);
			} else {
				viBtn.setChecked(false);
				enBtn.setChecked(true);
			}
			
			// A RadioGroup reports only changes of selection, so tapping the already-checked
			// language does nothing. In that case the cancel button is the only way to leave.
			lang.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					String languageToLoad = null;
					// Any checked id other than lang_en means "vi".
					if (checkedId == R.id.lang_en) {
			            languageToLoad = "en";
			        } else {
			            languageToLoad = "vi";
			        }
					// Sets the JVM default locale and updates the base context's resource
					// configuration, so strings resolve in the new language.
					Locale locale = new Locale(languageToLoad); 
					Locale.setDefault(locale);
					Configuration config = new Configuration();
					config.locale = locale;
					getBaseContext().getResources().updateConfiguration(
							config,
							getBaseContext().getResources().getDisplayMetrics());
					
			
					// commit writes synchronously, so the new value is stored before the restarted
					// screen's onCreate reads it.
					SharedPreferences.Editor editor = languagepref.edit();
					editor.putString("languageToLoad", languageToLoad);
					editor.commit();
			
					dialog.cancel();
					// Starts a fresh instance with CLEAR_TOP and finishes this one, so the layout
					// is re-inflated with the new strings.
					Intent intent = new Intent(SettingsActivity.this, SettingsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			});
			
			Button noBtn = (Button) v.findViewById(R.id.lang_cancel_button);
			noBtn.setOnClickListener(new View.OnClickListener() {							
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			dialog.show();
		} else if (view.getId() == R.id.setting_terms) {
			Intent intent = new Intent(this, TermsActivity.class);
			startActivity(intent);
		} else if (view.getId() == R.id.setting_privacy) {
			Intent intent = new Intent(this, PrivacyActivity.class);
			startActivity(intent);
		} else if (view.getId() == R.id.setting_feedback) {
			// Feedback requires a login. Logged-out users only get a toast.
			if (!userFunctions.isUserLoggedIn(this)) {
				Toast.makeText(this, getResources().getString(R.string.feedback_login), Toast.LENGTH_LONG).show();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivity.this);
				
				View v = this.getLayoutInflater().inflate(R.layout.send_feedback_dialog, null);
				alert.setView(v);

				final AlertDialog dialog = alert.create();
				
				final EditText inputTitle = (EditText)v.findViewById(R.id.feedback_title);
				final EditText inputMessage = (EditText)v.findViewById(R.id.feedback_message);
				
				Button sendBtn = (Button) v.findViewById(R.id.alert_yes_button);
				sendBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Hides the keyboard before validating, whether or not the input passes.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			        	imm.hideSoftInputFromWindow(inputMessage.getWindowToken(), 0); 
			        	
						// Both fields must be non-empty. For example, a title "Hi" with an empty
						// message shows feedback_input and keeps the dialog open.
						if (inputTitle.getText().toString().equals("") || inputMessage.getText().toString().equals("")) {
							Toast.makeText(SettingsActivity.this, getResources().getString(R.string.feedback_input), Toast.LENGTH_LONG).show();
						} else {
							// Sets up the request on the shared client field before the task reads
							// it. The dialog closes right after execute while the task's progress
							// dialog is shown.
							client = new RestClient(getString(R.string.api_url));
							client.AddParam("rquest", "sendUserFeedback");
							client.AddParam("uid", db.getUserDetails().get("uid"));
							client.AddParam("title", inputTitle.getText().toString());
							client.AddParam("message", inputMessage.getText().toString());
							new SendUserFeedback().execute();
							dialog.cancel();
						}
					}
				});
				Button cancelBtn = (Button) v.findViewById(R.id.alert_no_button);
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				dialog.show();
			}
		} else if (view.getId() == R.id.setting_share) {
			// Plain-text share: the app URL is the body and share_msg is the subject, shown
			// through a chooser.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.app_url));
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_msg));
			startActivity(Intent.createChooser(intent, getString(R.string.share_dialog)));
		} else if (view.getId() == R.id.setting_rate) {
			// The market URI is built from this package name. If no installed app handles it,
			// startActivity throws ActivityNotFoundException and a toast is shown instead.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try { 
				startActivity(goToMarket); 
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, getResources().getString(R.string.pref_rate_error), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears any search text left over from before leaving.
		searchQuery.setText("");
		String currentLanguage = language;
		// Example: the field holds "en" and another screen stored "vi". The values differ, so this
		// screen finishes and restarts from its own intent with no animation.
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());
		if (!currentLanguage.equals(language)) {
			Intent intent = getIntent();
		    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    finish();
	
		    startActivity(intent);
		}
	}
	
	@Override
	public void onDestroy() {
		// Unregisters before calling super, pairing the registration in onCreate.
		unregisterReceiver(broadcast);
		super.onDestroy();
	}
	
	/**
	 * Shows a progress dialog, POSTs the prepared client request off the UI thread, then reports
	 * success or failure with a toast.
	 */
	private class SendUserFeedback extends AsyncTask<Void, Integer, JSONObject> {

		private ProgressDialog mProgressDialog;
	
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Exceptions from Execute are printed and swallowed. getJSON is still called, so the
			// result is whatever the client holds afterwards.
			try {
				client.Execute(RestClient.RequestMethod.POST);
			} catch (Exception e) {
			     e.printStackTrace();
			}
			JSONObject json = client.getJSON();
			return json;
		}
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(SettingsActivity.this);
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setMessage(getResources().getString(R.string.load_title));
			mProgressDialog.show();
		}
	
		@Override
		protected void onPostExecute(JSONObject json) {
			mProgressDialog.dismiss();
			// Only a null result counts as failure. A non-null JSON is reported as sent without
			// its content being checked.
			if (json != null) {
				Toast.makeText(
						SettingsActivity.this, 
						getResources().getString(R.string.feedback_sent), 
						Toast.LENGTH_LONG)
					.show();
			} else {
				Toast.makeText(
						SettingsActivity.this, 
						getResources().getString(R.string.feedback_error), 
						Toast.LENGTH_LONG)
					.show();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open menu and only leaves the screen when the menu is already
		// hidden.
		if (sideMenu.isMenuShowing()) {
			sideMenu.showContent();
		} else {
			super.onBackPressed();
		}
	}
	/**
	 * Declared last but still initialized during construction, before onCreate. That is what lets
	 * the layout methods call isUserLoggedIn.
	 */
	private final UserFunctions userFunctions = new UserFunctions(this);
}
