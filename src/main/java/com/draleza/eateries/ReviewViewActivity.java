/*
 * Shows one review passed in through Intent extras (author avatar and name, place, a relative time
 * translated for Vietnamese, the rating, the text and the like count) and lets a logged-in user
 * act on it. The author can edit or delete it; any other logged-in user can like, unlike or report
 * it. Each action fills the shared restClient in onClick and then starts an AsyncTask that sends
 * it off the main thread and updates the views in onPostExecute. isModified is set after a
 * successful like, unlike or edit and after any delete, and is handed back to the caller as the
 * MODIFIED extra. A logout broadcast or a language change made on another screen closes or
 * restarts this screen.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.OptimizedImageLoader;
import com.draleza.eateries.library.RestClient;
import com.draleza.eateries.library.RestClient.RequestMethod;
import com.draleza.eateries.library.UserFunctions;

import java.lang.reflect.Type;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewViewActivity extends Activity implements OnClickListener {

	/**
	 * Used here for login checks, which decide which action rows are shown and whether
	 * GetPlaceById sends a uid.
	 */
	private UserFunctions userFunctions;
	private DatabaseHandler db;
	/**
	 * Preferences file holding the chosen language under the key languageToLoad; it is read again
	 * in onResume.
	 */
	private SharedPreferences languagepref;
	private String language;
	
	/**
	 * likeBtn and liked are assigned only when a logged-in user views someone else's review, and
	 * that is the only case where the like button gets its click listener.
	 */
	private LinearLayout likeBtn;
	private TextView likes_number, liked;
	/**
	 * Mirrors the like button's state. onClick flips it before the server answers, and LikeReview
	 * or UnlikeReview flip it back if the request fails.
	 */
	private boolean isLiked;
	/**
	 * Total like count, including the viewer's own like when HASLIKED is "true"; the like tasks
	 * change it by one on success.
	 */
	private int likes;
	/**
	 * The launching Intent. EditFeedback writes the saved RATING and REVIEW back into it, so later
	 * edit dialogs start from the saved values. The restart in onResume also reuses this Intent
	 * object, because getIntent returns it.
	 */
	private Intent intent;
 
	/**
	 * Registered in onCreate and unregistered in onDestroy; these two calls must stay paired.
	 */
	private BroadcastReceiver broadcast;

	/**
	 * Shared request object. Each click handler builds a new one and then starts the matching
	 * AsyncTask. LikeReview and UnlikeReview keep the one built for them, so a quick like and
	 * unlike send one request each; the other tasks send whatever is held here when they run.
	 */
	private RestClient restClient;
	/**
	 * These main-screen views are updated by EditFeedback only after a successful save.
	 */
	private RatingBar ratingBar;
	private TextView review;
	/**
	 * Values from the edit dialog, kept in fields so that EditFeedback.onPostExecute can show them
	 * and store them once the server confirms.
	 */
	private String newReview;
	private float newRating;
	private TextView newReviewEditbox;
	
	/**
	 * Sent back as MODIFIED by the back button, onBackPressed and DeleteFeedback, so the calling
	 * screen can tell whether the review data changed.
	 */
	private boolean isModified = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		languagepref = getSharedPreferences("language", Activity.MODE_PRIVATE);
		// The stored language is compared in onResume to detect a change made on another screen.
		// Before the user picks one, the default is the device's language code.
		language = languagepref.getString("languageToLoad",	Locale.getDefault().getLanguage());
		
		// requestWindowFeature only works before setContentView, so the title is removed here,
		// ahead of inflating the layout. On API 11 and later the action bar is hidden instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.hide();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		setContentView(R.layout.review_view);
		
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.package.ACTION_LOGOUT");
        // When any component broadcasts the logout action, this screen opens WelcomeActivity with
        // CLEAR_TOP and closes itself.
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
		
		intent = getIntent();

		userFunctions = new UserFunctions(this);
		db = new DatabaseHandler(this);

		RelativeLayout back_button = (RelativeLayout) findViewById(R.id.backBtn);
		// Returns the same result as onBackPressed, so both ways out report isModified.
		back_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("MODIFIED",isModified);
				setResult(RESULT_OK,returnIntent);
				finish();	
			}
		});
		
		TextView label = (TextView) findViewById(R.id.label);
		// The header depends on the PAGE extra: "place" shows the place name, "user" shows the
		// author's name, and any other value shows the menu_network string.
		if (intent.getStringExtra("PAGE").equals("place")) {
			label.setText(intent.getStringExtra("PLACENAME"));
		} else if (intent.getStringExtra("PAGE").equals("user")) {
			label.setText(intent.getStringExtra("USERNAME"));
		} else {
			label.setText(getResources().getString(R.string.menu_network));
		}
		
		ImageView avatar = (ImageView) findViewById(R.id.user_avatar);
        OptimizedImageLoader imgLoader = new OptimizedImageLoader(this);
        // The avatar URL is the uploads_url resource with the AVA extra appended. ic_ava is the
        // placeholder used while the image loads or if loading fails.
        String ava = getString(R.string.uploads_url)+intent.getStringExtra("AVA");
        imgLoader.DisplayImage(ava, avatar, R.drawable.ic_ava);
        avatar.setOnClickListener(this);
        
        TextView user = (TextView) findViewById(R.id.username);
        user.setText(intent.getStringExtra("USERNAME"));
        user.setOnClickListener(this);
  
        String time_text = intent.getStringExtra("TIME");
        // For Vietnamese, English unit words in the server's relative time are swapped for
        // Vietnamese ones. The plural form is replaced before the singular, because otherwise
        // "seconds" would become the Vietnamese word followed by a stray "s". For example, "5
        // minutes ago" becomes "5 phút trước".
        if (language.equals("vi")) {
        	time_text = time_text.replace("ago", "trước");
        	if (time_text.indexOf("second") > -1) {
        		time_text = time_text.replace("seconds", "giây");
        		time_text = time_text.replace("second", "giây");
        	}
        	if (time_text.indexOf("minute") > -1) {
        		time_text = time_text.replace("minutes", "phút");
        		time_text = time_text.replace("minute", "phút");
        	}
        	if (time_text.indexOf("hour") > -1) {
        		time_text = time_text.replace("hours", "giờ");
        		time_text = time_text.replace("hour", "giờ");
        	}
        	if (time_text.indexOf("day") > -1) {
        		time_text = time_text.replace("days", "ngày");
        		time_text = time_text.replace("day", "ngày");
        	}
        	if (time_text.indexOf("week") > -1) {
        		time_text = time_text.replace("weeks", "tuần");
        		time_text = time_text.replace("week", "tuần");
        	}
        	if (time_text.indexOf("month") > -1) {
        		time_text = time_text.replace("months", "tháng");
        		time_text = time_text.replace("month", "tháng");
        	}
        	if (time_text.indexOf("year") > -1) {
        		time_text = time_text.replace("years", "năm");
        		time_text = time_text.replace("year", "năm");
        	}
        }
        TextView time = (TextView) findViewById(R.id.time);
        time.setText(time_text);
        
        TextView place = (TextView) findViewById(R.id.place_name);
        place.setText(intent.getStringExtra("PLACENAME"));
        place.setOnClickListener(this);
        
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		// RATING arrives as a string and is parsed to a float; EditFeedback stores it back in the
		// same form.
		ratingBar.setRating(Float.valueOf(intent.getStringExtra("RATING")));
		
		review = (TextView) findViewById(R.id.rev_content);
        review.setText(intent.getStringExtra("REVIEW"));
        
        likes_number = (TextView) findViewById(R.id.like_number);
        likes = Integer.valueOf(intent.getStringExtra("LIKES"));
        // The text counts the viewer in when they already liked the review. For example, LIKES "3"
        // with HASLIKED "true" gives the you string, then 2 (likes minus one), then
        // people_like_this; with HASLIKED "false" it gives "3" and people_like_this. A count of 0
        // hides the line.
        if (likes==1) {
            if (userFunctions.isUserLoggedIn(this) && intent.getStringExtra("HASLIKED").equals("true")) {
            	likes_number.setText(getResources().getString(R.string.you_like_this));
            } else {
            	likes_number.setText(likes+" "+getResources().getString(R.string.person_likes_this));
            }
        } else if (likes==0) {
        	likes_number.setVisibility(View.GONE);
        } else if (likes==2) {
            if (userFunctions.isUserLoggedIn(this) && intent.getStringExtra("HASLIKED").equals("true")) {
            	likes_number.setText(getResources().getString(R.string.you)+" 1 "+getResources().getString(R.string.person_like));
            } else {
            	likes_number.setText("2 "+getResources().getString(R.string.people_like_this));
            }
        } else {
            if (userFunctions.isUserLoggedIn(this) && intent.getStringExtra("HASLIKED").equals("true")) {
            	likes_number.setText(getResources().getString(R.string.you)+" "+(likes-1)+" "+getResources().getString(R.string.people_like_this));
            } else {
            	likes_number.setText(likes+" "+getResources().getString(R.string.people_like_this));
            }
        }
		
        LinearLayout user_actions = (LinearLayout) findViewById(R.id.user_actions);
        LinearLayout  other_user_actions = (LinearLayout) findViewById(R.id.other_user_actions);

        // Logged-out viewers get neither action row. Logged-in viewers get the edit and delete row
        // if the UID extra matches the stored user's uid, and the like and report row otherwise.
        if (!userFunctions.isUserLoggedIn(this)) {
    		user_actions.setVisibility(View.GONE);
    		other_user_actions.setVisibility(View.GONE);
        } else {
        	if (intent.getStringExtra("UID").equals(db.getUserDetails().get("uid"))) {
        		other_user_actions.setVisibility(View.GONE);
        		
    			LinearLayout editBtn = (LinearLayout) findViewById(R.id.editBtn);
    			LinearLayout deleteBtn = (LinearLayout) findViewById(R.id.deleteBtn);
    			
    			editBtn.setOnClickListener(this);
    			deleteBtn.setOnClickListener(this);
    		} else {
    			user_actions.setVisibility(View.GONE);
    			likeBtn = (LinearLayout) findViewById(R.id.likeBtn);
    			liked = (TextView) findViewById(R.id.like_text);
    			
    			// A review the viewer already liked starts with the button in its pressed look and
    			// unlike text, and isLiked is set to true.
    			if (intent.getStringExtra("HASLIKED").equals("true")) {
    				isLiked = true;
    				likeBtn.setBackgroundResource(R.drawable.btn_unclickable_holo_light);
                	liked.setText(getResources().getString(R.string.unlike_review));
    			}
    			
    			LinearLayout reportBtn = (LinearLayout) findViewById(R.id.reportBtn);
    			
    			likeBtn.setOnClickListener(this);
    			reportBtn.setOnClickListener(this);
    		}
        }
	}
	
	@Override
	public void onDestroy() {

        // The receiver is unregistered here because onCreate always registers it.
        unregisterReceiver(broadcast);
		super.onDestroy();
    }
	
	@Override
	public void onClick(View v) {
		// uid is the review author's id; only the profile branch uses it.
		final String uid = intent.getStringExtra("UID");
		
		if(v.getId() == R.id.username || v.getId() == R.id.user_avatar) {
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra("UID", uid);
			startActivity(intent);
		} else if (v.getId() == R.id.place_name) {
			// The place is fetched by the PID extra first, because PlaceViewActivity is opened
			// with the place's full data as extras.
			new GetPlaceById().execute(intent.getStringExtra("PID"));
		} else if (v.getId() == R.id.editBtn) {
			AlertDialog.Builder customAlert = new AlertDialog.Builder(ReviewViewActivity.this);
			 
			LayoutInflater inflater= getLayoutInflater();
			View layout = inflater.inflate(R.layout.edit_review_dialog, null);
			
			customAlert.setView(layout);
			final AlertDialog dialog = customAlert.create();
			
			// The dialog starts from the last saved rating and text, not from the views on the
			// screen.
			RatingBar myRatingBar = (RatingBar) layout.findViewById(R.id.ratingBar1);

	        // Each edit dialog starts from the values in the Intent, which EditFeedback keeps in
	        // step with the last saved edit.
	        newRating = Float.valueOf(intent.getStringExtra("RATING"));
	        newReview = intent.getStringExtra("REVIEW");
	        myRatingBar.setRating(newRating);
	        // Rating changes are only stored in newRating; nothing is sent until the save button
	        // is pressed.
	        myRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
	            @Override
	            public void onRatingChanged(RatingBar ratingBar, float rating,
	                    boolean fromUser) {
	                newRating = rating;
	            }
	        });
	        
	        newReviewEditbox = (EditText) layout.findViewById(R.id.new_review);
	        newReviewEditbox.setText(newReview);
	        
	        Button btn_edit_review = (Button) layout.findViewById(R.id.review_edit_button);
	        btn_edit_review.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The request is built from the dialog's current values. The rating is sent as
					// the float's string form, for example "3.5".
					newReview = newReviewEditbox.getText().toString();
					restClient = new RestClient(getString(R.string.api_url));
					restClient.AddParam("rquest", "editFeedback");
					restClient.AddParam("rid", intent.getStringExtra("RID"));
					restClient.AddParam("rating", newRating+"");
					restClient.AddParam("review", newReview);
					// The dialog is closed before the task starts; EditFeedback shows its own
					// progress dialog.
					dialog.cancel();
					
					new EditFeedback().execute();
				}
	        });
	        
	        Button btn_edit_cancel = (Button) layout.findViewById(R.id.review_edit_button_cancel);
	        btn_edit_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
	        });
	        
			dialog.show();
		} else if (v.getId() == R.id.deleteBtn) {
			// The shared alert layout hides its buttons and divider by default, so this confirm
			// dialog makes both buttons and the divider visible.
			AlertDialog.Builder customAlert = new AlertDialog.Builder(ReviewViewActivity.this);
			 
			LayoutInflater inflater= getLayoutInflater();
			View layout = inflater.inflate(R.layout.alert_dialog, null);
			customAlert.setView(layout);
			
			TextView msg = (TextView) layout.findViewById(R.id.alert_dialog_message);
			TextView title = (TextView) layout.findViewById(R.id.alert_dialog_title);
			title.setText(getResources().getString(R.string.warning));
			msg.setText(getResources().getString(R.string.delete_review_ask));
			final AlertDialog dialog = customAlert.create();
			
			Button btn_cancel = (Button) layout.findViewById(R.id.alert_no_button);
			btn_cancel.setVisibility(View.VISIBLE);
			btn_cancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			
			View divider = layout.findViewById(R.id.alert_vertical_divider);
			divider.setVisibility(View.VISIBLE);
			
			Button btn_yes = (Button) layout.findViewById(R.id.alert_yes_button);
			btn_yes.setVisibility(View.VISIBLE);
			btn_yes.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The delete request is built only once the user confirms. DeleteFeedback then
					// closes this screen whatever the server answers.
					restClient = new RestClient(getString(R.string.api_url));
					restClient.AddParam("rquest", "deleteFeedback");
					restClient.AddParam("rid", intent.getStringExtra("RID"));
					dialog.cancel();
					
					new DeleteFeedback().execute();
				}
			});
			
			dialog.show();
		} else if (v.getId() == R.id.reportBtn) {
			 AlertDialog.Builder customAlert = new AlertDialog.Builder(ReviewViewActivity.this);
			 
			 LayoutInflater inflater= getLayoutInflater();
			 View layout = inflater.inflate(R.layout.review_report_dialog, null);
			
			 customAlert.setView(layout);
	         final AlertDialog dialog = customAlert.create();

	         // Picking a reason sends the report at once and closes the dialog; there is no
	         // separate confirm step.
	         RadioGroup group = (RadioGroup) layout.findViewById(R.id.report_group);
			 group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {	
					String problem;
					if (checkedId == R.id.report_offensive) {
						problem = getResources().getString(R.string.offensive);
					} else if (checkedId == R.id.report_spam) {
						problem = getResources().getString(R.string.review_spam);
					} else {
						// Any checked id other than offensive or spam is reported as unrelated.
						problem = getResources().getString(R.string.unrelated);
					}

					restClient = new RestClient(getString(R.string.api_url));
		            restClient.AddParam("rquest", "reportReview");
		            restClient.AddParam("uid", db.getUserDetails().get("uid"));
		            restClient.AddParam("rid", intent.getStringExtra("RID"));
		            restClient.AddParam("problem", problem);
					dialog.cancel();
					
					new ReportReview().execute();
				}
			 });

	         Button btn_cancel = (Button) layout.findViewById(R.id.lang_cancel_button);
	         btn_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
	         });
	         
	        dialog.show();
		} else if (v.getId() == R.id.likeBtn) {
			// The button and isLiked change right away, before the server answers; the task
			// started below restores them if the request fails. The request carries the viewer's
			// uid and the review's RID.
			if (isLiked) {
            	isLiked = false;

            	liked.setText(getResources().getString(R.string.review_like));
				likeBtn.setBackgroundResource(R.drawable.btn_default_holo_light);
            	restClient = new RestClient(getString(R.string.api_url));
				restClient.AddParam("rquest", "undoUpvote");
    			restClient.AddParam("uid", db.getUserDetails().get("uid"));
    			restClient.AddParam("rid", intent.getStringExtra("RID"));
    			
    			new UnlikeReview().execute();
			} else {
				isLiked = true;
				
				liked.setText(getResources().getString(R.string.unlike_review));
            	likeBtn.setBackgroundResource(R.drawable.btn_unclickable_holo_light);
				restClient = new RestClient(getString(R.string.api_url));
				restClient.AddParam("rquest", "upvoteReview");
				restClient.AddParam("uid", db.getUserDetails().get("uid"));
				restClient.AddParam("rid", intent.getStringExtra("RID"));
				
				new LikeReview().execute();
			}
		}
	}
	
	/**
	 * Copies restClient when the task is created, so a later click that replaces the field does
	 * not change what this task sends.
	 */
	public class LikeReview extends AsyncTask<Void, Integer, JSONObject> {
		private RestClient client = restClient;
        
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				client.Execute(RequestMethod.POST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			JSONObject json = client.getJSON();
			
			return json;
		}
 
		@Override
		protected void onPostExecute(JSONObject json) {
			// A null response or a success value other than "1" turns the button back to like and
			// shows an error toast; likes stays unchanged.
			if (json != null) {
				try {
		    		if (!json.getString("success").equals("1")) {
		    			isLiked = false;
	            		liked.setText(getResources().getString(R.string.review_like));
	        			likeBtn.setBackgroundResource(R.drawable.btn_default_holo_light);
		    			
		    			Toast.makeText(ReviewViewActivity.this, getResources().getString(R.string.like_review_error), Toast.LENGTH_LONG).show();
		    		} else {
		    			isModified = true;
		    			// After a successful like the viewer is always among the likers, so the
		    			// text always includes them. For example, 2 likes become 3 and show the
		    			// you string, then 2, then people_like_this. A count of 1 shows
		    			// you_like_this.
		    			likes += 1;
		    			
		    			likes_number.setVisibility(View.VISIBLE);
		    			if (likes==1) {
	    		        	likes_number.setText(getResources().getString(R.string.you_like_this));
	    		        } else if (likes==2) {
	    		        	likes_number.setText(getResources().getString(R.string.you)+" 1 "+getResources().getString(R.string.person_like));
	    		        } else {
	    		        	likes_number.setText(getResources().getString(R.string.you)+" "+(likes-1)+" "+getResources().getString(R.string.people_like_this));
	    		        }	
		    		}
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	}	
			} else {
				isLiked = false;
        		liked.setText(getResources().getString(R.string.review_like));
    			likeBtn.setBackgroundResource(R.drawable.btn_default_holo_light);
    			
    			Toast.makeText(ReviewViewActivity.this, getResources().getString(R.string.like_review_error), Toast.LENGTH_LONG).show();
			}
		}
	} 
	
	/**
	 * Mirrors LikeReview, with the copied request undoing the like; on failure it puts the button
	 * back to its liked state.
	 */
	public class UnlikeReview extends AsyncTask<Void, Integer, JSONObject> {
		private RestClient client = restClient;
        
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				client.Execute(RequestMethod.POST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			JSONObject json = client.getJSON();
			
			return json;
		}
 
		@Override
		protected void onPostExecute(JSONObject json) {
			if (json != null) {
				try {
		    		if (!json.getString("success").equals("1")) {
		    			isLiked = true;
	            		liked.setText(getResources().getString(R.string.unlike_review));
	        			likeBtn.setBackgroundResource(R.drawable.btn_unclickable_holo_light);
		    			
		    			Toast.makeText(ReviewViewActivity.this, getResources().getString(R.string.unlike_review_error), Toast.LENGTH_LONG).show();
		    		} else {
		    			isModified = true;
		    			// After a successful unlike the viewer is no longer counted, so plain
		    			// counts are shown. For example, 3 becomes 2, which shows "2" and
		    			// people_like_this; reaching 0 hides the line. The line is never made
		    			// visible here, because it was already visible while the viewer's like was
		    			// counted.
		    			likes -= 1;

		    			if (likes==1) {
		    				likes_number.setText(likes+" "+getResources().getString(R.string.person_likes_this));
		    		    } else if (likes==0) {
		    		    	likes_number.setVisibility(View.GONE);
		    		    } else {
		    		    	likes_number.setText(likes+" "+getResources().getString(R.string.people_like_this));
		    		    }
		    		}
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	}	
			} else {
				isLiked = true;
        		liked.setText(getResources().getString(R.string.unlike_review));
    			likeBtn.setBackgroundResource(R.drawable.btn_unclickable_holo_light);
    			
    			Toast.makeText(ReviewViewActivity.this, getResources().getString(R.string.unlike_review_error), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Fetches the place with a GET request carrying the PID, plus the uid when logged in. It
	 * parses the answer into a Place with Gson and opens PlaceViewActivity with that place's
	 * fields as extras. A progress dialog stays up from onPreExecute until onPostExecute.
	 */
	private class GetPlaceById extends AsyncTask<String, Integer, String> {
		private ProgressDialog mProgressDialog;
		
		protected String doInBackground(String... pid) {
			String json = null;
			
			RestClient rest = new RestClient(getString(R.string.api_url));
			
			rest.AddParam("rquest", "getPlaceById");
			rest.AddParam("pid", pid[0]+"");
			if (userFunctions.isUserLoggedIn(ReviewViewActivity.this)) {
				rest.AddParam("uid", db.getUserDetails().get("uid"));
			}
			
			try {
				rest.Execute(RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The raw response string is parsed by Gson in onPostExecute. An answer that is no JSON
			// object, such as a server's error page, counts as none: a null response just closes
			// the spinner and opens nothing.
			json = rest.getJSON() == null ? null : rest.getResponse();
			
			return json;
		}
		
		@Override
		protected void onPreExecute() {
	    	mProgressDialog = new ProgressDialog(ReviewViewActivity.this);
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setMessage(getResources().getString(R.string.load_title));
			mProgressDialog.show();
	    }
		
		protected void onPostExecute(String json) {
			mProgressDialog.dismiss();
			
			if(json != null) {	
				Gson gson = new Gson();
				Type type = new TypeToken<Place>() {}.getType();
				Place place = gson.fromJson(json, type);
				
				Intent intent = new Intent(ReviewViewActivity.this, PlaceViewActivity.class);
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
                // Address, description, cuisine, subcategory, style, occasions and services are
                // sent in the current language's version under the same keys. The category is
                // always sent in both versions, as CAT and CAT_VI.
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
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Sends the delete request held in restClient and never reads the answer. The screen then
	 * always closes with MODIFIED set to true.
	 */
	private class DeleteFeedback extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog mSpinner;
		
		protected Void doInBackground(Void... params) {
			try {
				restClient.Execute(RequestMethod.POST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			mSpinner = new ProgressDialog(ReviewViewActivity.this);
			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSpinner.setMessage(getResources().getString(R.string.load_title));
			mSpinner.show();
	    }
		
		/**
		 * The result is set before finish, so the caller receives MODIFIED true even if the delete
		 * request failed.
		 */
		protected void onPostExecute(Void v) {
			isModified = true;
			mSpinner.dismiss();
			Intent returnIntent = new Intent();
			returnIntent.putExtra("MODIFIED",isModified);
			setResult(RESULT_OK,returnIntent);
			finish();
		}
	}
	
	/**
	 * Sends the edit held in restClient behind a progress dialog; onPostExecute reads the server's
	 * answer from that same client.
	 */
	private class EditFeedback extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog mProgressDialog;
		
		/**
		 * The new rating and text are shown, and kept in the Intent, only when the server answers
		 * that it stored them. Any other outcome leaves the review as it was.
		 */
		protected Void doInBackground(Void... params) {
			try {
				restClient.Execute(RequestMethod.POST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(ReviewViewActivity.this);
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setMessage(getResources().getString(R.string.load_title));
			mProgressDialog.show();
	    }
		
		protected void onPostExecute(Void v) {
			mProgressDialog.dismiss();
			JSONObject json = restClient.getJSON();
			// optString returns an empty string when "success" is missing, so such an answer
			// counts as a failure instead of throwing.
			if (json != null && json.optString("success").equals("1")) {
				isModified = true;
				ratingBar.setRating(newRating);
				review.setText(newReview);
				// Stored as a string because onCreate and the edit dialog parse RATING with
				// Float.valueOf. For example, 4.5f is stored as "4.5".
				intent.putExtra("RATING", newRating+"");
				intent.putExtra("REVIEW", newReview);
			}
		}
	}
	
	/**
	 * Sends the report in restClient behind a spinner. A thank-you toast appears only when success
	 * is "1"; any other answer closes the spinner without a message.
	 */
	private class ReportReview extends AsyncTask<Void, Integer, JSONObject> {
		private ProgressDialog mSpinner;
		
		protected JSONObject doInBackground(Void... params) {
			try {
				restClient.Execute(RequestMethod.POST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			JSONObject json = restClient.getJSON();
			
			return json;
		}
		
		@Override
		protected void onPreExecute() {
			mSpinner = new ProgressDialog(ReviewViewActivity.this);
			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSpinner.setMessage(getResources().getString(R.string.load_title));
			mSpinner.show();
	    }
		
		protected void onPostExecute(JSONObject json) {
			mSpinner.dismiss();
			try {
	    		if (json != null && json.getString("success").equals("1")) {
	    			Toast.makeText(ReviewViewActivity.this, getResources().getString(R.string.report_sent), Toast.LENGTH_LONG).show();
	    		}
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}	
		}
	}
	
	/**
	 * The first onResume after onCreate reads the same value, so nothing restarts. If the language
	 * was changed elsewhere, the screen closes and restarts without animation from its own Intent,
	 * so every string loads in the new language.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		String currLang = language;
		language = languagepref.getString("languageToLoad",	Locale.getDefault().getLanguage());
		
		if (!currLang.equals(language)) {
			Intent refresh = getIntent();
	        refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
	        startActivity(refresh);
		}
	}
	
	@Override
	public void onBackPressed() {
        // The system back key returns the same MODIFIED result as the on-screen back button.
        Intent returnIntent = new Intent();
		returnIntent.putExtra("MODIFIED",isModified);
		setResult(RESULT_OK,returnIntent);
		finish();
    }
}
