/*
 * Shows a swipeable full-screen gallery of photos that were saved earlier as JSON in the app's
 * files directory, opening at the index passed in the intent. Each page can show a caption,
 * uploader, time, like count and place name, plus edit, delete, like and report buttons, depending
 * on whether the viewer is logged in and posted the photo. Every button handler first fills the
 * shared client field with a request and then starts a background task, which runs that client and
 * updates the page and the photo list from the JSON answer. A flag records whether any change
 * succeeded and is returned to the caller on back, and a logout broadcast sends the user to the
 * welcome screen.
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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.draleza.eateries.library.RestClient.RequestMethod;
import com.draleza.eateries.library.UserFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoViewActivity extends Activity {
	private ViewPager pager;
	private BroadcastReceiver broadcast;
	private ImageLoader imageLoader;
	/**
	 * language picks the Vietnamese time words and the Vietnamese place fields; newCaption keeps
	 * the typed caption until EditCaptionPhoto reports success and writes it to the page.
	 */
	private String language, newCaption;
	private SharedPreferences languagepref;
	private DisplayImageOptions options;
	private DetailOnPageChangeListener listener;
	private ImagePagerAdapter adapter;
	/**
	 * A single request object shared by all handlers and tasks: each handler builds a new one and
	 * fills its parameters before calling execute, and the task's doInBackground runs whatever
	 * client is set at that moment.
	 */
	private RestClient client;
	/**
	 * The adapter holds this same list object, so caption and like changes written here are what
	 * later pages are built from.
	 */
	private ArrayList<Photo> photoList;
	/**
	 * Like count of the shown photo, loaded by onPageSelected and moved up or down by one after
	 * each successful like or unlike.
	 */
	private int newLikes;
	/**
	 * isLiked follows the shown photo's like state and is flipped before a like request is sent;
	 * isModified turns true after any successful edit, delete, like or unlike.
	 */
	private boolean isLiked = false, isModified = false;
	private final DatabaseHandler db = new DatabaseHandler(this);
	private final UserFunctions userFunctions = new UserFunctions(this);
	private Resources mResources;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The chosen language falls back to the device language when no preference is stored; it
		// is kept so onResume can detect a change.
		languagepref = getSharedPreferences("language", MODE_PRIVATE);
		language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());

        // Newer devices hide the action bar; older ones request a title-less window, which has to
        // happen before setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            ActionBar actionbar = getActionBar();
            actionbar.hide();
        }
		else requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_view);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		// On logout the gallery returns to WelcomeActivity with activities above it cleared, then
		// closes itself.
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

		mResources = getResources();

		imageLoader = ImageLoader.getInstance();
		// Photos with an empty URI show ic_res; loaded images are cached on disc and scaled down
		// by whole-number sample sizes.
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_res)
			.cacheOnDisc()
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();

		photoList = new ArrayList<Photo>();
		// The list is filled before the adapter is set, so the pager's first count already
		// includes every stored photo.
		loadPhotos();

		Intent i = getIntent();
		pager = (ViewPager) findViewById(R.id.photo_pager);
		adapter = new ImagePagerAdapter(photoList);
		pager.setAdapter(adapter);
		listener = new DetailOnPageChangeListener();
		pager.setOnPageChangeListener(listener);
		// INDEX picks the starting page and defaults to the first photo.
		pager.setCurrentItem(i.getIntExtra("INDEX", 0));
		// setCurrentItem on a new pager fires no onPageSelected, so the first page's like state is
		// loaded here.
		listener.onPageSelected(pager.getCurrentItem());
	}
	
	// Restore previous photos list from file
 	private void loadPhotos(){
 		// Reads the stored photo list; if photos.dat does not exist the method returns at once,
 		// the list stays empty and the pager has no pages.
 		Scanner scan;
 		String json = "";

        try {
	 		File f = new File(this.getFilesDir() + File.separator + "photos.dat");
			scan = new Scanner(f);
        }
        catch (FileNotFoundException e) {
        	return;
        }

 		while (scan.hasNext()) json += scan.next() + " ";
 		scan.close();
 		Gson gson = new Gson();
 		Type listType = new TypeToken<ArrayList<Photo>>() {}.getType();
 		ArrayList<Photo> photos = gson.fromJson(json, listType);
 		for (Photo photo : photos) photoList.add(photo);
 	}
	
	@Override
	protected void onStop() {
		// Stops pending image loads when the screen is no longer visible.
		imageLoader.stop();
		super.onStop();
	}
	
    @Override
    public void onDestroy() {
        // Unregisters the logout receiver registered in onCreate.
        unregisterReceiver(broadcast);
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Compares the stored language with the one read at creation; if they differ the activity
    	// restarts from its own intent without animation so every string is reloaded. On the first
    	// resume after onCreate the values match and nothing happens.
    	String currentLanguage = language;
    	language = languagepref.getString("languageToLoad", Locale.getDefault().getLanguage());
    	if (!currentLanguage.equals(language)) {
    		Intent intent = getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			startActivity(intent);
    	}
    }

    @Override
	public void onBackPressed() {
		// Hands back whether anything changed, always with RESULT_OK, so the caller can decide to
		// reload its photos.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("MODIFIED", isModified);
	    setResult(RESULT_OK, returnIntent);
	    finish();
	}
    
    /**
     * Tracks the shown page; isLiked and newLikes serve the like tasks for that page's photo.
     */
    public class DetailOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		/**
		 * Position of the last page passed to onPageSelected.
		 */
		private int currentPage;

		@Override
		public void onPageSelected(int position) {
			currentPage = position;
			// Like state and count are stored as strings on Photo; "true" means the viewer likes
			// it, and the count is parsed as a decimal integer.
			isLiked = photoList.get(position).isLiked().equals("true");
			newLikes = Integer.valueOf(photoList.get(position).getLikes());
		}

		public int getCurrentPage() {
			return currentPage;
		}
	}
    
    /**
     * Builds one page view per photo from the shared list, adding it to the pager in
     * instantiateItem and removing it in destroyItem.
     */
    private class ImagePagerAdapter extends PagerAdapter {
 		private ArrayList<Photo> images;
		private LayoutInflater inflater;

		ImagePagerAdapter(ArrayList<Photo> images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object instantiateItem(View view, final int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_photo, null);
			final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.photo_item);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
			final Photo photo = images.get(position);
			final String pID = photo.getPlaceID(), posterID = photo.getUserID();
			TextView indicator = (TextView) imageLayout.findViewById(R.id.photo_indicator);
			// Page counter is one-based, so position 0 of 5 photos reads "1/5".
			indicator.setText((position + 1) + "/" + images.size());
			final TextView captionView = (TextView) imageLayout.findViewById(R.id.photo_caption);
			captionView.setText(photo.getCaption());
			String timeAgo = photo.getTime();
			// For Vietnamese the English relative time is rewritten word by word; the plural is
			// replaced before the singular so "3 minutes ago" becomes "3 phút trước" with no
			// trailing "s".
			if (language.equals("vi")) {
				timeAgo = timeAgo.replace("ago", "trước");
				if (timeAgo.indexOf("second") > -1) {
					timeAgo = timeAgo.replace("seconds", "giây");
					timeAgo = timeAgo.replace("second", "giây");
				}
				if (timeAgo.indexOf("minute") > -1) {
					timeAgo = timeAgo.replace("minutes", "phút");
					timeAgo = timeAgo.replace("minute", "phút");
				}
				if (timeAgo.indexOf("hour") > -1) {
					timeAgo = timeAgo.replace("hours", "giờ");
					timeAgo = timeAgo.replace("hour", "giờ");
				}
				if (timeAgo.indexOf("day") > -1) {
					timeAgo = timeAgo.replace("days", "ngày");
					timeAgo = timeAgo.replace("day", "ngày");
				}
				if (timeAgo.indexOf("week") > -1) {
					timeAgo = timeAgo.replace("weeks", "tuần");
					timeAgo = timeAgo.replace("week", "tuần");
				}
				if (timeAgo.indexOf("month") > -1) {
					timeAgo = timeAgo.replace("months", "tháng");
					timeAgo = timeAgo.replace("month", "tháng");
				}
				if (timeAgo.indexOf("year") > -1) {
					timeAgo = timeAgo.replace("years", "năm");
					timeAgo = timeAgo.replace("year", "năm");
				}
			}
			TextView user = (TextView) imageLayout.findViewById(R.id.photo_user);
			user.setText(mResources.getString(R.string.uploaded_by) + " " + 
			photo.getUsername() + " " + timeAgo);
			TextView likeNumber = (TextView) imageLayout.findViewById(R.id.photo_likes);
			// The tag, with the page's position, lets LikePhoto and UnlikePhoto find this TextView
			// again through pager.findViewWithTag.
			likeNumber.setTag("likeNumber" + position);
			// The like line counts others separately when the viewer has liked the photo: with 3
			// likes and a liked photo it reads the "you" string, then 2, then the people-like-this
			// string; with 0 likes the line is hidden.
			int likes = Integer.valueOf(photo.getLikes());
			if (likes == 1) {
				if (photo.isLiked().equals("true")) {
					likeNumber.setText(getResources().getString(R.string.you_like_this));
				}
				else likeNumber.setText(likes + " " + getResources().getString(R.string.person_likes_this));
			}
			else if (likes == 0) likeNumber.setVisibility(View.GONE);
			else if (likes == 2) {
				if (photo.isLiked().equals("true")) {
					likeNumber.setText(getResources().getString(R.string.you) + " 1 " + getResources().getString(R.string.person_like));
				}
				else likeNumber.setText("2 " + getResources().getString(R.string.people_like_this));
			}
			else {
				if (photo.isLiked().equals("true")) {
					likeNumber.setText(getResources().getString(R.string.you) + " " + (likes - 1) + " " + getResources().getString(R.string.people_like_this));
				}
				else likeNumber.setText(likes + " " + getResources().getString(R.string.people_like_this));
			}
			TextView placename = (TextView) imageLayout.findViewById(R.id.photo_placename);
			placename.setText(photo.getPlacename());
			final ImageButton editBtn = (ImageButton) imageLayout.findViewById(R.id.photo_edit_btn);
			final ImageButton deleteBtn = (ImageButton) imageLayout.findViewById(R.id.photo_delete_btn);
			final ImageButton likeBtn = (ImageButton) imageLayout.findViewById(R.id.photo_like_btn);
			// A liked photo shows the ic_unlove icon, so tapping it offers to unlike.
			if (photo.isLiked().equals("true")) {
				likeBtn.setImageResource(R.drawable.ic_unlove);
			}
			// Both like tasks look this tag up to swap the heart icon.
			likeBtn.setTag("likeBtn" + position);
			final ImageButton reportBtn = (ImageButton) imageLayout.findViewById(R.id.photo_report_btn);
			
			// If user is the one who uploaded the photo
			if (userFunctions.isUserLoggedIn(PhotoViewActivity.this) 
					&& db.getUserDetails().get("uid").equals(posterID)) {
				reportBtn.setVisibility(View.GONE);
				likeBtn.setVisibility(View.GONE);
				// Edit this photo
				editBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens a dialog prefilled with the current caption; saving sends the new
						// text and closes the dialog before the request runs.
						AlertDialog.Builder alert = new AlertDialog.Builder(PhotoViewActivity.this);
				        LayoutInflater inflater = getLayoutInflater();
				        View view = inflater.inflate(R.layout.edit_photo_dialog, null);
				        alert.setView(view);
				        final AlertDialog dialog = alert.create();
				        final EditText inputCaption = (EditText) view.findViewById(R.id.edit_photo_caption);
				        inputCaption.setText(photo.getCaption());
				        Button saveBtn = (Button) view.findViewById(R.id.photo_save_caption);
				        saveBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								newCaption = inputCaption.getText().toString();
								// The tag, with the page's position, is set only when a save is made,
								// so EditCaptionPhoto can find this page's caption view when the
								// response arrives.
								captionView.setTag("photoCaption" + position);
								// The same text stored in newCaption is sent as the caption
								// parameter for this photo's ID.
								client = new RestClient(getString(R.string.api_url));
								client.AddParam("rquest", "editCaptionPhoto");
								client.AddParam("phid", photo.getPhotoID());
								client.AddParam("caption", inputCaption.getText().toString());
								dialog.cancel();
								new EditCaptionPhoto().execute();
							}
				        });
				        dialog.show();
					}
				});
				// Delete this photo
				deleteBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Show Alert Dialog for confirm
						AlertDialog.Builder builder = new AlertDialog.Builder(PhotoViewActivity.this);
				        LayoutInflater inflater = getLayoutInflater();
				        View view = inflater.inflate(R.layout.alert_dialog, null);
				        builder.setView(view);
				        TextView message = (TextView) view.findViewById(R.id.alert_dialog_message);
				        TextView title = (TextView) view.findViewById(R.id.alert_dialog_title);
				        title.setText(getResources().getString(R.string.warning));
				        message.setText(getResources().getString(R.string.delete_photo_ask));
				        final AlertDialog dialog = builder.create();
				        Button noBtn = (Button) view.findViewById(R.id.alert_no_button);
				        noBtn.setVisibility(View.VISIBLE);
				        noBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.cancel();
							}
				        });
						View divider = view.findViewById(R.id.alert_vertical_divider);
						divider.setVisibility(View.VISIBLE);
						Button yesBtn = (Button) view.findViewById(R.id.alert_yes_button);
						yesBtn.setVisibility(View.VISIBLE);
						yesBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Only the yes button sends the delete request; no just closes the
								// dialog.
								client = new RestClient(getString(R.string.api_url));
								client.AddParam("rquest", "deletePhoto");
								client.AddParam("phid", photo.getPhotoID());
								dialog.cancel();
								new DeletePhoto().execute();
							}
				        });
						dialog.show();
					}
				});
			}
			// If user logged in but not the one who uploaded the photo
			else if (userFunctions.isUserLoggedIn(PhotoViewActivity.this) 
					&& !db.getUserDetails().get("uid").equals(posterID)) {
				editBtn.setVisibility(View.GONE);
				deleteBtn.setVisibility(View.GONE);
				likeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The icon and isLiked change before the answer arrives; LikePhoto and
						// UnlikePhoto put both back if the server refuses or does not answer.
						if (isLiked) {
							isLiked = false;
							likeBtn.setImageResource(R.drawable.ic_love);
							client = new RestClient(getString(R.string.api_url));
							client.AddParam("rquest", "unlikePhoto");
							client.AddParam("uid", db.getUserDetails().get("uid"));
							client.AddParam("phid", photo.getPhotoID());
							new UnlikePhoto().execute();
						}
						else {
							isLiked = true;
							likeBtn.setImageResource(R.drawable.ic_unlove);
							client = new RestClient(getString(R.string.api_url));
							client.AddParam("rquest", "likePhoto");
							client.AddParam("uid", db.getUserDetails().get("uid"));
							client.AddParam("phid", photo.getPhotoID());
							new LikePhoto().execute();
						}
					}
				});
				reportBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reports are sent as soon as a reason is picked, with no further
						// confirmation.
						AlertDialog.Builder alert = new AlertDialog.Builder(PhotoViewActivity.this);
				        LayoutInflater inflater = getLayoutInflater();
				        View view = inflater.inflate(R.layout.photo_report_dialog, null);
				        alert.setView(view);
				        final AlertDialog dialog = alert.create();
				        RadioGroup reportGroup = (RadioGroup) view.findViewById(R.id.report_group);
				        reportGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup group, int checkedId) {
								String problem;
								// The reason is sent as the localized resource text; any option
								// other than illegal or spam counts as unrelated.
								if (checkedId == R.id.report_illegal) {
									problem = getResources().getString(R.string.illegal);
								}
								else if (checkedId == R.id.report_spam) {
									problem = getResources().getString(R.string.spam);
								}
								else problem = getResources().getString(R.string.unrelated);
								client = new RestClient(getString(R.string.api_url));
								client.AddParam("rquest", "reportPhoto");
								client.AddParam("uid", db.getUserDetails().get("uid"));
								client.AddParam("phid", photo.getPhotoID());
								client.AddParam("problem", problem);
								dialog.cancel();
								new ReportPhoto().execute();
							}
				        });
				        // The cancel button only closes the dialog, so nothing is reported.
				        Button noBtn = (Button) view.findViewById(R.id.lang_cancel_button);
				        noBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.cancel();
							}
				        });
						dialog.show();
					}
				});
			}
			// Tapping the place name looks up that place for every viewer, logged in or not.
			placename.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					new GetPlaceById().execute(pID);
				}
			});
			// The image address is the uploads URL with the photo's link appended; the spinner
			// shows while it loads.
			imageLoader.displayImage(getString(R.string.uploads_url) + photo.getLink(), imageView, options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// Failure types not listed here leave the message null; the page then falls
					// back to ic_res.
					String message = null;
					switch (failReason.getType()) {
						case IO_ERROR:
							message = "Input/Output error";
							break;
						case OUT_OF_MEMORY:
							message = "Out Of Memory error";
							break;
						case UNKNOWN:
							message = "Unknown error";
							break;
					}
					Toast.makeText(PhotoViewActivity.this, message, Toast.LENGTH_SHORT).show();
					spinner.setVisibility(View.GONE);
					imageView.setImageResource(R.drawable.ic_res);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
					// A loaded image fades in once the spinner is hidden.
					Animation anim = AnimationUtils.loadAnimation(PhotoViewActivity.this, R.anim.fade_in);
					imageView.setAnimation(anim);
					anim.start();
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			((ViewPager) view).addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// A page matches its key only when the view and the key are the same object.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so pages are rebuilt from photoList when needed.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
    
    /**
     * Runs the caption request held in client as a POST; an exception is only printed, and the
     * parsed JSON, which may be null, goes to onPostExecute.
     */
    private class EditCaptionPhoto extends AsyncTask<Void, Integer, JSONObject> {
		private ProgressDialog mSpinner;
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				client.Execute(RequestMethod.POST);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			JSONObject json = client.getJSON();
			return json;
		}
		
		@Override
		protected void onPreExecute() {
			// A title-less progress dialog blocks the screen until the answer arrives.
			mSpinner = new ProgressDialog(PhotoViewActivity.this);
            mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mSpinner.setMessage(getResources().getString(R.string.load_title));
            mSpinner.show();
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			mSpinner.dismiss();
			try {
				// The server reports success as the string "1". Any other value, or no answer,
				// leaves the caption unchanged and shows nothing.
				if (json != null && json.getString("success").equals("1")) {
					isModified = true;
					// The caption view is found by the tag set when save was pressed, using the
					// page shown when the answer arrives.
					TextView caption = (TextView) pager.findViewWithTag("photoCaption" + pager.getCurrentItem());
					caption.setText(newCaption);
					photoList.get(pager.getCurrentItem()).setCaption(newCaption);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Sends the delete request held in client as a POST behind a progress dialog; any answer other
     * than success "1" leaves the gallery open with no message.
     */
    private class DeletePhoto extends AsyncTask<Void, Integer, JSONObject> {
    	private ProgressDialog mSpinner;

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				client.Execute(RequestMethod.POST);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return client.getJSON();
		}
		
		@Override
		protected void onPreExecute() {
			mSpinner = new ProgressDialog(PhotoViewActivity.this);
            mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mSpinner.setMessage(getResources().getString(R.string.load_title));
            mSpinner.show();
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			mSpinner.dismiss();
			try {
				if (json != null && json.getString("success").equals("1")) {
					isModified = true;
					// The activity closes after a successful delete, so the pager never shows the
					// removed photo, and hands back "MODIFIED".
					Toast.makeText(PhotoViewActivity.this, getResources().getString(R.string.photo_deleted), Toast.LENGTH_LONG).show();
					// onBackPressed sets the result with MODIFIED true and then finishes.
					onBackPressed();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Sends a like request with no progress dialog, since the heart icon has already changed; the
     * answer either confirms or undoes that change.
     */
    public class LikePhoto extends AsyncTask<Void, Integer, JSONObject> {
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				client.Execute(RequestMethod.POST);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			JSONObject json = client.getJSON();
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			// The button is found again by its position tag on the page shown when the answer
			// arrives.
			ImageButton likeBtn = (ImageButton) pager.findViewWithTag("likeBtn" + pager.getCurrentItem());
			if (json != null) {
				try {
					String rs = json.getString("success");
					// A refusal puts back the unliked state and icon and shows an error.
					if (!rs.equals("1")) {
						isLiked = false;
						likeBtn.setImageResource(R.drawable.ic_love);
						Toast.makeText(PhotoViewActivity.this, getResources().getString(R.string.like_photo_error), Toast.LENGTH_LONG).show();
					}
					else {
						isModified = true;
						// The count goes up by one and is stored with the liked state; starting
						// from 2 it becomes 3 and the line reads the "you" string, then 2, then
						// the people-like-this string.
						newLikes++;
						photoList.get(pager.getCurrentItem()).setLiked("true", newLikes);
						TextView likeNumber = (TextView) pager.findViewWithTag("likeNumber" + pager.getCurrentItem());
						// Made visible because a count of 0 hid the line when the page was built.
						likeNumber.setVisibility(View.VISIBLE);
						if (newLikes == 1) likeNumber.setText(getResources().getString(R.string.you_like_this));
						else if (newLikes == 2) {
							likeNumber.setText(getResources().getString(R.string.you) + " 1 " + getResources().getString(R.string.person_like));
						}
						else likeNumber.setText(getResources().getString(R.string.you) + " " + (newLikes - 1) + " " + getResources().getString(R.string.people_like_this));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				// No answer at all is treated like a refusal.
				isLiked = false;
				likeBtn.setImageResource(R.drawable.ic_love);
				Toast.makeText(PhotoViewActivity.this, getResources().getString(R.string.like_photo_error), Toast.LENGTH_LONG).show();
			}
		}
	}
    
    /**
     * Mirror of LikePhoto: a refusal or no answer restores the liked state and icon, success
     * lowers the count.
     */
    public class UnlikePhoto extends AsyncTask<Void, Integer, JSONObject> {
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				client.Execute(RequestMethod.POST);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			JSONObject json = client.getJSON();
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			ImageButton likeBtn = (ImageButton) pager.findViewWithTag("likeBtn" + pager.getCurrentItem());
			if (json != null) {
				try {
					String rs = json.getString("success");
					if (!rs.equals("1")) {
						isLiked = true;
						likeBtn.setImageResource(R.drawable.ic_unlove);
						Toast.makeText(PhotoViewActivity.this, getResources().getString(R.string.unlike_photo_error), Toast.LENGTH_LONG).show();
					}
					else {
						isModified = true;
						// Starting from 3 likes the count becomes 2 and reads "2" plus the
						// people-like-this string; reaching 0 hides the line.
						newLikes--;
						photoList.get(pager.getCurrentItem()).setLiked("false", newLikes);
						TextView likeNumber = (TextView) pager.findViewWithTag("likeNumber" + pager.getCurrentItem());
						if (newLikes == 1) likeNumber.setText(newLikes + " " + getResources().getString(R.string.person_likes_this));
						else if (newLikes == 0) likeNumber.setVisibility(View.GONE);
						else likeNumber.setText(newLikes + " " + getResources().getString(R.string.people_like_this));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				isLiked = true;
				likeBtn.setImageResource(R.drawable.ic_unlove);
				Toast.makeText(PhotoViewActivity.this, getResources().getString(R.string.unlike_photo_error), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sends the report held in client as a POST behind a progress dialog.
	 */
	private class ReportPhoto extends AsyncTask<Void, Integer, JSONObject> {
    	private ProgressDialog mSpinner;

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				client.Execute(RequestMethod.POST);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return client.getJSON();
		}
		
		@Override
		protected void onPreExecute() {
			mSpinner = new ProgressDialog(PhotoViewActivity.this);
            mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mSpinner.setMessage(getResources().getString(R.string.load_title));
            mSpinner.show();
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			mSpinner.dismiss();
			try {
				if (json != null && json.getString("success").equals("1")) {
					// The activity closes after a report is accepted.
					Toast.makeText(PhotoViewActivity.this, getResources().getString(R.string.report_sent), Toast.LENGTH_LONG).show();
					// Closes the gallery directly, so no MODIFIED result is set for this path.
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Looks up the tapped place with its own local RestClient, so it does not use or replace the
     * shared client field.
     */
    private class GetPlaceById extends AsyncTask<String, Integer, String> {
		private ProgressDialog mProgressDialog;
		
		@Override
	    protected String doInBackground(String... ids) {
			RestClient client = new RestClient(getString(R.string.api_url));
	    	client.AddParam("rquest", "getPlaceById");
	    	client.AddParam("pid", "" + ids[0]);
	    	// The user ID is added only for a logged-in user, so the answer can carry that user's
	    	// favourite and bookmark state.
	    	if (userFunctions.isUserLoggedIn(PhotoViewActivity.this)) client.AddParam("uid", db.getUserDetails().get("uid"));
			try {
				client.Execute(RequestMethod.GET);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Returns the raw response text only when it parsed as JSON, otherwise null.
			return client.getJSON() == null ? null : client.getResponse();
	    }
		
		@Override
        protected void onPreExecute(){
            mProgressDialog = new ProgressDialog(PhotoViewActivity.this);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.setMessage(getResources().getString(R.string.load_title));
            mProgressDialog.show();
        }
		
		@Override
        protected void onPostExecute(String json) {
            mProgressDialog.dismiss();
            // The answer is null when the request failed or was no JSON; in that case nothing
            // opens and no message is shown.
            if (json != null) {
				Gson gson = new Gson();
				Type type = new TypeToken<Place>() {}.getType();
				// The answer is read into a Place and copied field by field into extras for
				// PlaceViewActivity.
				Place place = gson.fromJson(json, type);
				Intent i = new Intent(PhotoViewActivity.this, PlaceViewActivity.class);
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
				// For Vietnamese the address, description and other descriptive fields come from
				// their Vi variants; the other extras are the same in both languages.
				if (language.equals("vi")) {
					i.putExtra("ADD", place.getAddressVi());
					i.putExtra("DESC", place.getDescriptionVi());
					i.putExtra("CUISINE", place.getCuisineVi());
					i.putExtra("SUBCAT", place.getSubcatVi());
					i.putExtra("STYLE", place.getStyleVi());
					i.putExtra("OCC", place.getOccasionsVi());
					i.putExtra("SVC", place.getServicesVi());
				}
				else {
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
}
