/*
 * Shows one uploaded photo from the feed, with its caption, uploader, time and like count taken
 * from the launching Intent's string extras, and lets the viewer act on it according to who they
 * are. onCreate fills the views, loads the image through the shared ImageLoader, and wires the
 * buttons: the owner can edit the caption or delete the photo, another logged-in user can like,
 * unlike or report it, and tapping the place name fetches that place and opens PlaceViewActivity.
 * Each action builds a RestClient into the shared client field and then starts an AsyncTask that
 * sends it and updates the screen from the JSON "success" field. A logout broadcast, registered in
 * onCreate and unregistered in onDestroy, sends the user to WelcomeActivity, and a changed
 * language preference restarts the screen in onResume.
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
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.RestClient;
import com.draleza.eateries.library.UserFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.reflect.Type;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedPhotoViewActivity extends Activity {
	/**
	 * Used only to read the logged-in user's "uid" from getUserDetails(). That value decides
	 * ownership and is sent with like, unlike, report and place requests.
	 */
	private final DatabaseHandler db = new DatabaseHandler(this);
	private final UserFunctions userFunctions = new UserFunctions(this);
	
	/**
	 * Holds the request built by the latest button handler. ReportPhoto, DeletePhoto and
	 * EditCaptionPhoto read this field when their background work runs, while LikePhoto and
	 * UnlikePhoto copy it when they are created.
	 */
	private RestClient client;
	private TextView likeNumber, captionView;
	private ImageButton likeBtn;
	/**
	 * Total like count from the "LIKES" extra, including the viewer's own like; the text shown
	 * subtracts one when the viewer is among them. It changes only after the server confirms a
	 * like or unlike.
	 */
	private int likes = 0;
	
	/**
	 * newCaption carries the edited text from the save button to EditCaptionPhoto, which shows it
	 * only on success. language holds the value read at the last onCreate or onResume, and
	 * onResume compares against it to detect a change.
	 */
	private String newCaption, language;
	private ImageLoader imageLoader;
	private BroadcastReceiver broadcast;
	private SharedPreferences languagepref;
	/**
	 * Flipped at once on each like tap, together with the icon, before the server answers; the
	 * tasks flip it back if the request fails.
	 */
	private boolean isLiked = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// The stored "languageToLoad" entry wins; without it the device locale's language code is
    	// used.
    	languagepref = this.getSharedPreferences("language", Context.MODE_PRIVATE);
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());
		// requestWindowFeature has to run before setContentView, so on old platforms the title bar
		// is removed here, while newer ones hide the action bar instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.hide();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
        setContentView(R.layout.item_pager_photo);
        
        // The receiver lives from here until onDestroy. CLEAR_TOP removes the activities above an
        // existing WelcomeActivity in the task, and finish closes this screen as well.
        IntentFilter filter = new IntentFilter();
		filter.addAction("com.package.ACTION_LOGOUT");
		broadcast = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		}; 
		registerReceiver(broadcast, filter);
        
		final Intent intent = getIntent();
		
        // The indicator is not used on this screen, so it is hidden.
        TextView indicatorView = (TextView) findViewById(R.id.photo_indicator);
        indicatorView.setVisibility(View.GONE);
        
        TextView placeView = (TextView) findViewById(R.id.photo_placename);
        placeView.setText(intent.getStringExtra("PLACENAME"));
		// Each tap starts a new GetPlaceById with the "PID" extra, so the place details come from
		// the server rather than from this Intent.
		placeView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				new GetPlaceById().execute(intent.getStringExtra("PID"));
			}
		});
        
        captionView = (TextView) findViewById(R.id.photo_caption); 
        captionView.setText(intent.getStringExtra("CAPTION"));
        TextView userView = (TextView) findViewById(R.id.photo_user);
        userView.setText(getResources().getString(R.string.uploaded_by) + " " + intent.getStringExtra("USERNAME") 
        		+ " " + intent.getStringExtra("TIME"));
        
        final ImageView photoImageView = (ImageView) findViewById(R.id.photo_item);
        final ProgressBar spinner = (ProgressBar) findViewById(R.id.loading);
        imageLoader = ImageLoader.getInstance();
        // A photo without a link shows ic_res instead. Downloads are cached on disc, and
        // IN_SAMPLE_INT decodes the bitmap scaled down by a whole-number factor to save memory.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_res)
			.cacheOnDisc()
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();
		
		// The full address is the uploads_url string with the "LINK" extra appended directly, with
		// no separator added. The listener shows the spinner while loading, then either fades the
		// image in or, on failure, shows a toast and the ic_res placeholder.
		imageLoader.displayImage(getString(R.string.uploads_url) + intent.getStringExtra("LINK"), photoImageView, 
			options, new ImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
					spinner.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					String message = null;
					switch (failReason.getType())
					{
						case IO_ERROR:
							message = "Input/Output error";
							break;
						case OUT_OF_MEMORY:
							message = "Out Of Memory error";
							break;
						case UNKNOWN:
							message = "Unknown error";
							break;
						default:
							break;
					}
					Toast.makeText(FeedPhotoViewActivity.this, message, Toast.LENGTH_SHORT).show();
					spinner.setVisibility(View.GONE);
					photoImageView.setImageResource(R.drawable.ic_res);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					spinner.setVisibility(View.GONE);
					Animation anim = AnimationUtils.loadAnimation(FeedPhotoViewActivity.this, R.anim.fade_in);
					photoImageView.setAnimation(anim);
					anim.start();
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{
					
				}
			});
		
		ImageButton editBtn = (ImageButton) findViewById(R.id.photo_edit_btn);
        ImageButton deleteBtn = (ImageButton) findViewById(R.id.photo_delete_btn);
        likeBtn = (ImageButton) findViewById(R.id.photo_like_btn);
        // The flag arrives as the string "true" or some other string. A liked photo starts with
        // the ic_unlove icon and isLiked set, so the first tap unlikes it.
        if (intent.getStringExtra("ISLIKED").equals("true")) {
        	likeBtn.setImageResource(R.drawable.ic_unlove);
        	isLiked = true;
        }
        // Integer.valueOf needs a decimal string here; anything else throws NumberFormatException
        // before setup is finished.
        likes = Integer.valueOf(intent.getStringExtra("LIKES"));
        likeNumber = (TextView) findViewById(R.id.photo_likes);
        
        // The viewer is counted in the text only when logged in and the photo is marked liked. For
        // example, 5 likes and liked gives the you string, " 4 " and people_like_this, while 5
        // likes otherwise gives "5 " and people_like_this. 2 likes and liked gives you, " 1 " and
        // person_like, and 0 hides the text.
        if (likes == 1) {
        	if (userFunctions.isUserLoggedIn(FeedPhotoViewActivity.this) && intent.getStringExtra("ISLIKED").equals("true"))
        		likeNumber.setText(getResources().getString(R.string.you_like_this));
        	else
        		likeNumber.setText(likes + " " + getResources().getString(R.string.person_likes_this));
        } else if (likes == 0) {
        	likeNumber.setVisibility(View.GONE);
        } else if (likes == 2) {
        	if (userFunctions.isUserLoggedIn(FeedPhotoViewActivity.this) && intent.getStringExtra("ISLIKED").equals("true"))
        		likeNumber.setText(getResources().getString(R.string.you) + " 1 " + getResources().getString(R.string.person_like));
        	else
        		likeNumber.setText("2 " + getResources().getString(R.string.people_like_this));
        } else {
        	if (userFunctions.isUserLoggedIn(FeedPhotoViewActivity.this) && intent.getStringExtra("ISLIKED").equals("true"))
        		likeNumber.setText(getResources().getString(R.string.you) + " " + (likes - 1) + " " + getResources().getString(R.string.people_like_this));
        	else
        		likeNumber.setText(likes + " " + getResources().getString(R.string.people_like_this));
        }
        
        ImageButton reportBtn = (ImageButton) findViewById(R.id.photo_report_btn);
        // There are three cases. The logged-in owner (uid matches the "UID" extra) gets edit and
        // delete, and any other logged-in user gets like and report. With nobody logged in neither
        // branch runs, so no button gets a listener and all four keep their layout visibility.
        if (userFunctions.isUserLoggedIn(FeedPhotoViewActivity.this) && db.getUserDetails().get("uid").equals(intent.getStringExtra("UID"))) {
        	reportBtn.setVisibility(View.GONE);
        	likeBtn.setVisibility(View.GONE);
        	editBtn.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View view)
	        	{
	        		final AlertDialog.Builder alert = new AlertDialog.Builder(FeedPhotoViewActivity.this);
	        		final View alertView = getLayoutInflater().inflate(R.layout.edit_photo_dialog, null);
	        		alert.setView(alertView);
	        		
	        		final AlertDialog dialog = alert.create();
	        		final EditText inputCaption = (EditText) alertView.findViewById(R.id.edit_photo_caption);
	        		inputCaption.setText(intent.getStringExtra("CAPTION"));
	        		
	        		Button saveBtn = (Button) alertView.findViewById(R.id.photo_save_caption);
					saveBtn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v)
						{
							// Saved in the field so EditCaptionPhoto can show it after success;
							// the request carries the same text.
							newCaption = inputCaption.getText().toString();
							
							client = new RestClient(getString(R.string.api_url));
							client.AddParam("rquest", "editCaptionPhoto");
							client.AddParam("phid", intent.getStringExtra("PHID"));
							client.AddParam("caption", inputCaption.getText().toString());
							// The dialog closes before the request is sent, so the progress dialog
							// from EditCaptionPhoto is the only feedback.
							dialog.cancel();
							
							new EditCaptionPhoto().execute();
						}
					});
	        		dialog.show();
	        	}
	        });
        	// Deletion asks first, using the shared alert_dialog layout, whose no, divider and yes
        	// views are made visible here. Only the yes button builds the "deletePhoto" request.
        	deleteBtn.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View view)
	        	{
	        		final AlertDialog.Builder builder = new AlertDialog.Builder(FeedPhotoViewActivity.this);
	    			final View alertView = getLayoutInflater().inflate(R.layout.alert_dialog, null);
	    			builder.setView(alertView);
	    			final TextView dialog_message = (TextView) alertView.findViewById(R.id.alert_dialog_message);
	    			final TextView dialog_title = (TextView) alertView.findViewById(R.id.alert_dialog_title);
	    			dialog_title.setText(getResources().getString(R.string.warning));
	    			dialog_message.setText(getResources().getString(R.string.delete_photo_ask));
	    			final AlertDialog dialog = builder.create();
	    			
	    			Button cancelButton = (Button) alertView.findViewById(R.id.alert_no_button);
	    			cancelButton.setVisibility(View.VISIBLE);
	    			cancelButton.setOnClickListener(new View.OnClickListener()
	    			{
	    				@Override
	    				public void onClick(View v)
	    				{
	    					dialog.cancel();
	    				}
	    			});
	    			View dividerView = alertView.findViewById(R.id.alert_vertical_divider);
	    			dividerView.setVisibility(View.VISIBLE);
	    			Button okButton = (Button) alertView.findViewById(R.id.alert_yes_button);
	    			okButton.setVisibility(View.VISIBLE);
	    			okButton.setOnClickListener(new View.OnClickListener()
	    			{
	    				@Override
	    				public void onClick(View v)
	    				{
	    					client = new RestClient(getString(R.string.api_url));
	    					client.AddParam("rquest", "deletePhoto");
	    					client.AddParam("phid", intent.getStringExtra("PHID"));
	    					dialog.cancel();
	    					
	    					new DeletePhoto().execute();
	    				}
	    			});
	    			
	    			dialog.show();
	        	}
	        });
        } else if (userFunctions.isUserLoggedIn(FeedPhotoViewActivity.this) 
        		&& !db.getUserDetails().get("uid").equals(intent.getStringExtra("UID"))) {
        	editBtn.setVisibility(View.GONE);
        	deleteBtn.setVisibility(View.GONE);
        	// The icon and isLiked switch before the request is sent. The matching task then
        	// either updates the count on success or switches both back with an error toast. The
        	// like and unlike tasks show no progress dialog, so taps can follow each other while a
        	// request is still running.
        	likeBtn.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View view)
	        	{
	        		if (isLiked) {
	        			isLiked = false;
	        			likeBtn.setImageResource(R.drawable.ic_love);
	        			
	        			client = new RestClient(getString(R.string.api_url));
	        			client.AddParam("rquest", "unlikePhoto");
	        			client.AddParam("uid", db.getUserDetails().get("uid"));
	        			client.AddParam("phid", intent.getStringExtra("PHID"));
	        			new UnlikePhoto().execute();
	        		} else {
	        			isLiked = true;
	        			likeBtn.setImageResource(R.drawable.ic_unlove);
	        			
	        			client = new RestClient(getString(R.string.api_url));
	        			client.AddParam("rquest", "likePhoto");
	        			client.AddParam("uid", db.getUserDetails().get("uid"));
	        			client.AddParam("phid", intent.getStringExtra("PHID"));
	        			new LikePhoto().execute();
	        		}
	        	}
	        });
        	// Choosing an option sends the report at once, with no separate confirm step.
        	reportBtn.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View view)
	        	{
	        		final AlertDialog.Builder alert = new AlertDialog.Builder(FeedPhotoViewActivity.this);
	        		final View alertView = getLayoutInflater().inflate(R.layout.photo_report_dialog, null);
	        		alert.setView(alertView);
	        		
	        		final AlertDialog dialog = alert.create();
	        		RadioGroup reportGroup = (RadioGroup) alertView.findViewById(R.id.report_group);
					reportGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId)
						{
							String problem;
							
							// Any checked id other than report_illegal or report_spam maps to
							// unrelated. The problem sent is the resource string in the current
							// language, not a fixed code.
							if (checkedId == R.id.report_illegal)
								problem = getResources().getString(R.string.illegal);
							else if (checkedId ==  R.id.report_spam)
								problem = getResources().getString(R.string.spam);
							else
								problem = getResources().getString(R.string.unrelated);
							
							client = new RestClient(getString(R.string.api_url));
		        			client.AddParam("rquest", "reportPhoto");
		        			client.AddParam("uid", db.getUserDetails().get("uid"));
		        			client.AddParam("phid", intent.getStringExtra("PHID"));
		        			client.AddParam("problem", problem);
							dialog.cancel();
							new ReportPhoto().execute();
						}
					});
					Button cancelButton = (Button) alertView.findViewById(R.id.lang_cancel_button);
	    			cancelButton.setOnClickListener(new View.OnClickListener()
	    			{
	    				@Override
	    				public void onClick(View v)
	    				{
	    					dialog.cancel();
	    				}
	    			});
	        		dialog.show();
	        	}
	        });
        }
    }

	@Override
	public void onDestroy()
	{
		// Pairs with the registerReceiver call in onCreate; every created instance registers, so
		// each one unregisters here.
		unregisterReceiver(broadcast);
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// onCreate always sets language before the first onResume, so tempLanguage is not null. If
		// the preference changed while the screen was away, it restarts with its own Intent and no
		// animation, so the views reload in the new language. Because EditCaptionPhoto writes the
		// new caption into this Intent, a restart shows the edited caption.
		String tempLanguage = language;
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());
		if (!tempLanguage.equals(language)) {
			Intent intent = getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			startActivity(intent);
		}
	}
	
	@Override
    protected void onStop()
	{
        // Stops the image loader's pending work when the screen is no longer visible.
        imageLoader.stop();
        super.onStop();
    }
	
	/**
	 * Fetches one place by id and opens PlaceViewActivity with it, showing a progress dialog
	 * between onPreExecute and onPostExecute.
	 */
	private class GetPlaceById extends AsyncTask<String, Integer, String>
	{
		private ProgressDialog mProgressDialog;
		
		@Override
		protected String doInBackground(String... args)
		{
			// The request is a GET with "pid" and, only when logged in, "uid". args[0] + "" turns
			// a null id into the text "null".
			RestClient client = new RestClient(getString(R.string.api_url));
			client.AddParam("rquest", "getPlaceById");
			client.AddParam("pid", args[0] + "");
			
			if (userFunctions.isUserLoggedIn(FeedPhotoViewActivity.this))
				client.AddParam("uid", db.getUserDetails().get("uid"));
			// An exception is only printed, and the response is read anyway. When that response is
			// null, onPostExecute just closes the progress dialog and opens nothing.
			try {
				client.Execute(RestClient.RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return client.getResponse();
		}
		
		@Override
		protected void onPreExecute()
		{
			mProgressDialog = new ProgressDialog(FeedPhotoViewActivity.this);
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setMessage(getResources().getString(R.string.load_title));
			mProgressDialog.show();
		}
	
		@Override
		protected void onPostExecute(String json)
		{
			mProgressDialog.dismiss();
			if (json != null) {
				Gson gson = new Gson();
				// Gson fills a Place from the reply, and each field is copied into its own extra,
				// so the next screen receives the whole place through the Intent.
				Type type = new TypeToken<Place>(){}.getType();
				Place place = gson.fromJson(json, type);
				
				Intent i = new Intent(FeedPhotoViewActivity.this, PlaceViewActivity.class);
				i.putExtra("PID", place.getPlaceID());
				i.putExtra("MID", place.getMenuID());
				i.putExtra("FSQID", place.getFsqID());
				i.putExtra("LAT", place.getLat());
				i.putExtra("LNG", place.getLng());
				i.putExtra("NAME", place.getName());
				i.putExtra("OPEN", place.getOpenHour());
				i.putExtra("PRICE", place.getPrice());
				i.putExtra("RATE", place.getRating());
				i.putExtra("RATE_NO", place.getRatingNo());
				i.putExtra("PHONE", place.getPhone());
				i.putExtra("WEB", place.getWebsite());
				i.putExtra("PHOTO", place.getPhoto());
				i.putExtra("FAV", place.isFav());
				i.putExtra("CAT", place.getCategory());
				i.putExtra("CAT_VI", place.getCategoryVi());
				i.putExtra("BOOKMARK", place.isBookmarked());
				// Text fields switch to their Vietnamese versions only when the language is
				// exactly "vi"; every other value uses the default fields.
				if (language.equals("vi")) {
					i.putExtra("ADD", place.getAddressVi());
					i.putExtra("DESC", place.getDescriptionVi());
					i.putExtra("CUISINE", place.getCuisineVi());
					i.putExtra("SUBCAT", place.getSubcatVi());
					i.putExtra("STYLE", place.getStyleVi());
					i.putExtra("OCC", place.getOccasionsVi());
					i.putExtra("SVC", place.getServicesVi());
				} else {
					i.putExtra("ADD", place.getAddress());
					i.putExtra("DESC", place.getDescription());
					i.putExtra("CUISINE", place.getCuisine());
					i.putExtra("SUBCAT", place.getSubcat());
					i.putExtra("STYLE", place.getStyle());
					i.putExtra("OCC", place.getOccasions());
					i.putExtra("SVC", place.getServices());
				}
				startActivity(i);
			}
		}
	}
	
	/**
	 * ReportPhoto, DeletePhoto and EditCaptionPhoto share one pattern. Each shows a progress
	 * dialog from onPreExecute until onPostExecute, posts the prepared client, and acts only when
	 * "success" is the string "1".
	 */
	private class ReportPhoto extends AsyncTask<Void, Integer, JSONObject>
	{
		private ProgressDialog mSpinner;
		
		@Override
		protected JSONObject doInBackground(Void... nothing)
		{
			// Reads the shared client field as it is when this runs; the report dialog set it just
			// before execute.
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
			mSpinner = new ProgressDialog(FeedPhotoViewActivity.this);
			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSpinner.setMessage(getResources().getString(R.string.load_title));
			mSpinner.show();
		}
	
		@Override
		protected void onPostExecute(JSONObject json)
		{
			mSpinner.dismiss();
			// A reply without a "success" key makes getString throw JSONException, which is
			// printed, so the screen stays open.
			try {
				// Only the string "1" counts as success; any other value, or no answer, leaves the
				// screen open without a message.
				if (json != null && json.getString("success").equals("1")) {
					Toast.makeText(FeedPhotoViewActivity.this, getResources().getString(R.string.report_sent), Toast.LENGTH_LONG).show();
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * On a "1" answer a toast confirms the deletion and finish closes this screen. Any other
	 * answer, or no reply, keeps the screen open without a message.
	 */
	private class DeletePhoto extends AsyncTask<Void, Integer, JSONObject>
	{
		private ProgressDialog mSpinner;
		
		@Override
		protected JSONObject doInBackground(Void... nothing)
		{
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
			mSpinner = new ProgressDialog(FeedPhotoViewActivity.this);
			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSpinner.setMessage(getResources().getString(R.string.load_title));
			mSpinner.show();
		}
	
		@Override
		protected void onPostExecute(JSONObject json)
		{
			mSpinner.dismiss();
			try {
				if (json != null && json.getString("success").equals("1")) {
					Toast.makeText(FeedPhotoViewActivity.this, getResources().getString(R.string.photo_deleted), Toast.LENGTH_LONG).show();
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Follows the same steps as ReportPhoto, but keeps the screen open and updates the caption
	 * instead.
	 */
	private class EditCaptionPhoto extends AsyncTask<Void, Integer, JSONObject>
	{
		private ProgressDialog mSpinner;
		
		@Override
		protected JSONObject doInBackground(Void... nothing)
		{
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
			mSpinner = new ProgressDialog(FeedPhotoViewActivity.this);
			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSpinner.setMessage(getResources().getString(R.string.load_title));
			mSpinner.show();
		}
	
		@Override
		protected void onPostExecute(JSONObject json)
		{
			mSpinner.dismiss();
			try {
				// The caption on screen changes only after a success answer, so a failed edit
				// keeps the old text. The Intent keeps it too, for the next edit dialog.
				if (json != null && json.getString("success").equals("1")) {
					captionView.setText(newCaption);
					getIntent().putExtra("CAPTION", newCaption);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Runs after each like tap. onPostExecute keeps likes, the count text, isLiked and the icon in
	 * step with the server's answer.
	 */
	public class LikePhoto extends AsyncTask<Void, Integer, JSONObject>
	{
		// The task keeps the client it was made with, so a quick second tap that replaces the
		// field before this task runs does not change what this task sends.
		private final RestClient client = FeedPhotoViewActivity.this.client;
		
		@Override
		protected JSONObject doInBackground(Void... nothing)
		{
			try {
				client.Execute(RestClient.RequestMethod.POST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			JSONObject json = client.getJSON();
			return json;
		}
	
		@Override
		protected void onPostExecute(JSONObject json)
		{
			if (json != null) {
				try {
					// The has() check sends a reply without "success" down the failure path. That
					// path restores the unliked icon and state and shows like_photo_error.
					if (json.has("success") && json.getString("success").equals("1")) {
						// On success the viewer is now counted, so the text always includes them.
						// Going from 0 to 1 shows you_like_this, 1 to 2 shows you, " 1 " and
						// person_like, and 4 to 5 shows you, " 4 " and people_like_this.
						// Visibility is reset because a count of 0 had hidden the view.
						likes++;
						likeNumber.setVisibility(View.VISIBLE);
						if (likes == 1)
							likeNumber.setText(getResources().getString(R.string.you_like_this));
						else if (likes == 2)
							likeNumber.setText(getResources().getString(R.string.you) + " 1 " 
											   + getResources().getString(R.string.person_like));
						else 
							likeNumber.setText(getResources().getString(R.string.you) + " " + (likes - 1) + " " 
											   + getResources().getString(R.string.people_like_this));
					} else {
						isLiked = false;
	        			likeBtn.setImageResource(R.drawable.ic_love);
	        			Toast.makeText(FeedPhotoViewActivity.this, getResources().getString(R.string.like_photo_error), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// No reply at all is treated like a failed answer.
				isLiked = false;
    			likeBtn.setImageResource(R.drawable.ic_love);
    			Toast.makeText(FeedPhotoViewActivity.this, getResources().getString(R.string.like_photo_error), Toast.LENGTH_LONG).show();
			}
			
		}
	}
	
	public class UnlikePhoto extends AsyncTask<Void, Integer, JSONObject>
	{
		// As in LikePhoto, the task keeps the client it was made with.
		private final RestClient client = FeedPhotoViewActivity.this.client;
		
		@Override
		protected JSONObject doInBackground(Void... nothing)
		{
			try {
				client.Execute(RestClient.RequestMethod.POST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			JSONObject json = client.getJSON();
			return json;
		}
	
		@Override
		protected void onPostExecute(JSONObject json)
		{
			if (json != null) {
				try {
					if (json.has("success") && json.getString("success").equals("1")) {
						// After an unlike the viewer is no longer counted, so the text never
						// mentions them. Going from 3 to 2 shows "2 " and people_like_this, 2 to 1
						// shows "1 " and person_likes_this, and 1 to 0 hides the view until a
						// later like shows it again.
						likes--;
						if (likes == 1)
							likeNumber.setText(likes + " " + getResources().getString(R.string.person_likes_this));
						else if (likes == 0)
							likeNumber.setVisibility(View.GONE);
						else
							likeNumber.setText(likes + " " + getResources().getString(R.string.people_like_this));
					} else {
						// Failure puts back the liked icon and state that the click handler
						// cleared, and shows unlike_photo_error.
						isLiked = true;
	        			likeBtn.setImageResource(R.drawable.ic_unlove);
	        			Toast.makeText(FeedPhotoViewActivity.this, getResources().getString(R.string.unlike_photo_error), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				isLiked = true;
    			likeBtn.setImageResource(R.drawable.ic_unlove);
    			Toast.makeText(FeedPhotoViewActivity.this, getResources().getString(R.string.unlike_photo_error), Toast.LENGTH_LONG).show();
			}
		}
	}
}
