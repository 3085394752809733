/*
 * Shows one user row in a follow list (avatar, name, an optional quoted bio and a follow toggle)
 * and sends follow or unfollow requests when the toggle is pressed. The constructor inflates the
 * given layout into this view and binds it through setUser. setUser also uses the login state and
 * the stored user id to decide whether the toggle appears. A press flips the button's label and
 * background at once, puts a freshly built request in restClient and starts a FollowUser or
 * UnfollowUser task. That task posts the request off the main thread and flips the button back,
 * with a toast, unless the server answers with success "1".
 */
package com.draleza.eateries;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.OptimizedImageLoader;
import com.draleza.eateries.library.RestClient;
import com.draleza.eateries.library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowItem extends RelativeLayout {
	
	private Context mContext;
	private UserFunctions userFunctions;
	private DatabaseHandler db;
	private OptimizedImageLoader imageLoader;
	private RestClient restClient;
	private ImageView ava;
	private TextView name;
	private TextView bio;
	private Button followBtn;

	public FollowItem(Context context, User user, int layout) {
		super(context);
		this.mContext = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true makes this RelativeLayout the parent of the layout's
		// views, so the findViewById calls below search inside it.
		inflater.inflate(layout, this, true);
		db = new DatabaseHandler(mContext);
		userFunctions = new UserFunctions(mContext);
		imageLoader = new OptimizedImageLoader(context);
		ava = (ImageView) findViewById(R.id.follow_image);
		name = (TextView) findViewById(R.id.follow_name);
		bio = (TextView) findViewById(R.id.follow_bio);
		followBtn = (Button) findViewById(R.id.follow_btn);

		setUser(user);

	}

	/**
	 * Can be called again to rebind the row to another user: every view is reset, including bio
	 * and button visibility, and setOnClickListener replaces the previous listener so the new one
	 * closes over the new user.
	 */
	public void setUser(final User user) {

		imageLoader.DisplayImage(mContext.getString(R.string.uploads_url)
				+ user.getAva(), ava, R.drawable.ic_ava);
		name.setText(user.getName());

		// An empty bio hides the field; otherwise it is wrapped in double quotes, so a bio of
		// Great food shows as "Great food".
		if (user.getBio().equals(""))
			bio.setVisibility(View.GONE);
		else {
			bio.setVisibility(View.VISIBLE);
			bio.setText("\"" + user.getBio() + "\"");
		}

		// The button is hidden when nobody is logged in or when the row is the logged-in user's
		// own entry.
		if (!userFunctions.isUserLoggedIn(mContext) || (userFunctions.isUserLoggedIn(mContext) && (db.getUserDetails().get("uid").equals(user.getUID())))) {
			followBtn.setVisibility(View.GONE);
		} else {
			followBtn.setVisibility(View.VISIBLE);

			// isFollowing is a string, so only the exact value "true" shows the unfollow label;
			// any other value shows follow.
			if(user.isFollowing().equals("true")) {
				followBtn.setText(mContext.getResources().getString(R.string.unfollow_btn));
				followBtn.setBackgroundResource(R.drawable.btn_unclickable_holo_light);
			}
			else {
				followBtn.setText(mContext.getString(R.string.follow_btn));
				followBtn.setBackgroundResource(R.drawable.btn_default_holo_light);
			}

			followBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The branch is chosen from the button's current label, not from
					// user.isFollowing, so after a flip or a rollback the next press sends the
					// opposite request. The label changes before the request is sent, so the row
					// reacts at once.
					if (followBtn.getText().toString().equals(mContext.getResources().getString(R.string.follow_btn))) {
						followBtn.setText(mContext.getResources().getString(R.string.unfollow_btn));
						followBtn.setBackgroundResource(R.drawable.btn_unclickable_holo_light);
						// restClient is a shared field, but each task keeps the client built for its own
						// click, so a second quick click cannot replace the first task's request.
						restClient = new RestClient(mContext.getString(R.string.api_url));
						restClient.AddParam("rquest", "followUser");
						// uid1 is the logged-in user read from the local database; uid2 is the
						// user this row shows.
						restClient.AddParam("uid1", db.getUserDetails().get("uid"));
						restClient.AddParam("uid2", user.getUID());

						new FollowUser().execute();
					}
					else if(followBtn.getText().toString().equals(mContext.getResources().getString(R.string.unfollow_btn))) {
						followBtn.setText(mContext.getResources().getString(R.string.follow_btn));
						followBtn.setBackgroundResource(R.drawable.btn_default_holo_light);
						restClient = new RestClient(mContext.getString(R.string.api_url));
						restClient.AddParam("rquest", "unfollowUser");
						restClient.AddParam("uid1", db.getUserDetails().get("uid"));
						restClient.AddParam("uid2", user.getUID());

						new UnfollowUser().execute();
					}

				}
			});
		}

	}
	
	public class FollowUser extends AsyncTask<Void, Integer, JSONObject>{
		/**
		 * Field initializers run inside new FollowUser(), so the click handler must assign
		 * restClient before it constructs the task.
		 */
		private RestClient restClient = FollowItem.this.restClient;

		@Override
		protected JSONObject doInBackground(Void... params) {
			// An exception during the POST is only printed; getJSON is still read, and its result
			// goes to onPostExecute, where null counts as failure.
			try {
				restClient.Execute(RestClient.RequestMethod.POST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			JSONObject json = restClient.getJSON();
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			// A success value other than "1", or a null result, restores the follow label and the
			// default background and shows follow_error, undoing the flip made by the click.
			if (json != null) {
				try {
					String response = json.getString("success");
					if (!response.equals("1")) {
						followBtn.setText(mContext.getResources().getString(R.string.follow_btn));
						followBtn.setBackgroundResource(R.drawable.btn_default_holo_light);
						
						Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.follow_error),
								Toast.LENGTH_LONG);
						toast.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				followBtn.setText(mContext.getResources().getString(R.string.follow_btn));
				followBtn.setBackgroundResource(R.drawable.btn_default_holo_light);
				
				Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.follow_error),
						Toast.LENGTH_LONG);
				toast.show();
			}
			
		}
			
	}
	
	public class UnfollowUser extends AsyncTask<Void, Integer, JSONObject>{
		/**
		 * Copied at construction for the same reason as in FollowUser.
		 */
		private RestClient restClient = FollowItem.this.restClient;

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				restClient.Execute(RestClient.RequestMethod.POST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			JSONObject json = restClient.getJSON();
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			// On failure the unfollow label and the unclickable background come back with
			// unfollow_error, since the click had already shown the follow state.
			if (json != null) {
				try {
					String response = json.getString("success");
					if (!response.equals("1")) {
						followBtn.setText(mContext.getResources().getString(R.string.unfollow_btn));
						followBtn.setBackgroundResource(R.drawable.btn_unclickable_holo_light);
						
						Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.unfollow_error),
								Toast.LENGTH_LONG);
						toast.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				followBtn.setText(mContext.getResources().getString(R.string.unfollow_btn));
				followBtn.setBackgroundResource(R.drawable.btn_unclickable_holo_light);
				
				Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.unfollow_error),
						Toast.LENGTH_LONG);
				toast.show();
			}
			
		}
			
	}

}
