/*
 * Sends account requests (login, registration, profile update, password change) to a server as
 * POST parameters and reacts to the JSON reply on the UI thread. Each public request method
 * records its operation in the shared tag field and rebuilds the shared restClient with that
 * operation's parameters. If a network is reachable, it then starts a GetUser task plus a
 * 30-second watchdog that cancels the task if it is still running. GetUser shows a progress dialog
 * worded by tag and runs the request off the UI thread; checkUser then stores or updates the user
 * locally and opens the next screen, and onPostExecute toasts success or a numbered error.
 * logoutUser wipes the local tables and the Foursquare and Facebook credentials. Because tag,
 * restClient, myTask and mProgressDialog are instance fields, a second call overwrites them while
 * the first request is still running.
 */
package com.draleza.eateries.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Window;
import android.widget.Toast;

import com.facebook.Session;
import com.draleza.eateries.AccountActivity;
import com.draleza.eateries.DashboardActivity;
import com.draleza.eateries.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFunctions {
	/**
	 * Rebuilt by every request method and read later by GetUser.doInBackground, so it always holds
	 * the parameters of the most recent call.
	 */
	private RestClient restClient;
	/**
	 * Operation names, sent as the "tag" parameter and compared again in the task callbacks to
	 * pick messages and follow-up actions.
	 */
	private static String login_tag = "login";
	private static String register_tag = "register";
	private static String update_tag = "update";
	private static String pass_tag = "change_password";
	/**
	 * Keys read from the server's JSON reply.
	 */
	private static String KEY_SUCCESS = "success";
	private static String KEY_ERROR = "error";
	private static String KEY_UID = "uid";
	private static String KEY_AVA = "avatar";
	private static String KEY_NAME = "name";
	private static String KEY_EMAIL = "email";
	private static String KEY_BDAY = "bday";
	private static String KEY_COUNTRY = "country";
	private static String KEY_BIO = "bio";
	private static final String KEY_PURPOSE = "purpose";

	/**
	 * Created in onPreExecute and dismissed either by onPostExecute or by the timeout runnable.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Must be an Activity: checkUser casts it to Activity to start the next screen and finish the
	 * current one.
	 */
	private Context mContext;
	/**
	 * Set only by changePassword and cancelled when the password change succeeds.
	 */
	private AlertDialog dialog;
	/**
	 * The timeout runnable reads this field when it fires, so it inspects whichever task was
	 * started last.
	 */
	private GetUser myTask;
	private String tag;

	public UserFunctions(Context ctx) {
		mContext = ctx;
	}

	/**
	 * function make Login Request
	 * 
	 * @param email
	 * @param password
	 * */
	public void loginUser(String email, String password) {
		// Set before the task starts because onPreExecute reads it immediately.
		tag = login_tag;
		restClient = new RestClient(mContext.getString(R.string.api_url));
		restClient.AddParam("rquest", "user");
		restClient.AddParam("tag", login_tag);
		restClient.AddParam("email", email);
		restClient.AddParam("password", password);
		// Without a network no task is started and no progress dialog appears; only the error
		// toast is shown.
		if (isNetworkAvailable()){
			myTask = new GetUser();
			myTask.execute();
			// The Handler posts to the calling thread's looper. After 30000 ms (30 s) a
			// still-running task is cancelled. A cancelled AsyncTask does not get onPostExecute,
			// so the dialog has to be dismissed here.
			Handler handler1 = new Handler();
			  handler1.postDelayed(new Runnable(){
			   @Override
			   public void run() {
			    if(myTask.getStatus() == AsyncTask.Status.RUNNING){
			     myTask.cancel(true);
			     mProgressDialog.dismiss();
			     Toast.makeText(mContext, mContext.getResources().getString(R.string.timeout),
							   Toast.LENGTH_LONG).show();
			    }
			   }
			  }, 30000);
		}
		else{
			Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error),
					   Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * function make Register Request
	 * 
	 * @param name
	 * @param email
	 * @param password
	 * */
	public void registerUser(String email, String name, String password, String photo, String purpose, String bday, String country) {
		tag = register_tag;
		restClient = new RestClient(mContext.getString(R.string.api_url));
		restClient.AddParam("rquest", "user");
		restClient.AddParam("tag", register_tag);
		restClient.AddParam("email", email);
		restClient.AddParam("name", name);
		restClient.AddParam("password", password);
		restClient.AddParam("photo", photo);
		// The local bday argument goes out under the key "birthday".
		restClient.AddParam("birthday", bday);
		restClient.AddParam("country", country);
		restClient.AddParam("purpose", purpose);
		if (isNetworkAvailable()){
			myTask = new GetUser();
			myTask.execute();
			Handler handler1 = new Handler();
			  handler1.postDelayed(new Runnable(){
			   @Override
			   public void run() {
			    if(myTask.getStatus() == AsyncTask.Status.RUNNING){
			     myTask.cancel(true);
			     mProgressDialog.dismiss();
			     Toast.makeText(mContext, mContext.getResources().getString(R.string.timeout),
							   Toast.LENGTH_LONG).show();
			    }
			   }
			  }, 30000);
		}
		else{
			Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error),
					   Toast.LENGTH_LONG).show();
		}	
	}
	
	/**
	 * Function make update account profile request
	 * @param uid
	 * @param email
	 * @param name
	 * @param photo
	 * @param bday
	 * @param country
	 * @param purpose
	 * @param bio
	 */
	public void updateUser(String uid, String email, String name, String photo, String bday, String country, String purpose, String bio) {
		tag = update_tag;
		restClient = new RestClient(mContext.getString(R.string.api_url));
		restClient.AddParam("rquest", "user");
		restClient.AddParam("tag", update_tag);
		restClient.AddParam("uid", uid);
		restClient.AddParam("photo", photo);
		restClient.AddParam("email", email);
		restClient.AddParam("name", name);
		restClient.AddParam("birthday", bday);
		restClient.AddParam("country", country);
		restClient.AddParam("purpose", purpose);
		restClient.AddParam("bio", bio);
		// Same network check and 30-second timeout pattern as loginUser.
		if (isNetworkAvailable()){
			myTask = new GetUser();
			myTask.execute();
			Handler handler1 = new Handler();
			  handler1.postDelayed(new Runnable(){
			   @Override
			   public void run() {
			    if(myTask.getStatus() == AsyncTask.Status.RUNNING){
			     myTask.cancel(true);
			     mProgressDialog.dismiss();
			     Toast.makeText(mContext, mContext.getResources().getString(R.string.timeout),
							   Toast.LENGTH_LONG).show();
			    }
			   }
			  }, 30000);
		}
		else{
			Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error),
					   Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Function make change password request
	 * @param values
	 * @param diaolog
	 */
	public void changePassword(String[] values, AlertDialog diaolog) {
		tag = pass_tag;
		// Kept so onPostExecute can close the caller's dialog after a successful change.
		dialog = diaolog;
		DatabaseHandler db = new DatabaseHandler(mContext);
		restClient = new RestClient(mContext.getString(R.string.api_url));
		restClient.AddParam("rquest", "user");
		restClient.AddParam("tag", pass_tag);
		// The uid comes from the locally stored user, so a user must already be saved. values must
		// hold at least two entries: the current password at index 0 and the new one at index 1.
		restClient.AddParam("uid", db.getUserDetails().get(KEY_UID));
		restClient.AddParam("password", values[0]);
		restClient.AddParam("newPassword", values[1]);
		if (isNetworkAvailable()){
			myTask = new GetUser();
			myTask.execute();
			Handler handler1 = new Handler();
			  handler1.postDelayed(new Runnable(){
			   @Override
			   public void run() {
			    if(myTask.getStatus() == AsyncTask.Status.RUNNING){
			     myTask.cancel(true);
			     mProgressDialog.dismiss();
			     Toast.makeText(mContext, mContext.getResources().getString(R.string.timeout),
							   Toast.LENGTH_LONG).show();
			    }
			   }
			  }, 30000);
		}
		else{
			Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error),
					   Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Class getUser Async task
	 * handles register/login/update user information to the server
	 *
	 */
	private class GetUser extends AsyncTask<Void, Integer, JSONObject> {

		/**
		 * Any failure in Execute is only logged, and whatever getJSON returns is passed on. A null
		 * result makes onPostExecute and checkUser skip all their handling.
		 */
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

		protected void onPreExecute() {
			String message = "";
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Chooses the dialog text by operation. An unrecognised tag leaves the message empty.
			if(tag.equalsIgnoreCase(update_tag))
				message = mContext.getResources().getString(R.string.saving);
			else if(tag.equalsIgnoreCase(pass_tag))
				message = mContext.getResources().getString(R.string.changing);
			else if(tag.equalsIgnoreCase(login_tag))
				message = mContext.getResources().getString(R.string.logging);
			else if(tag.equals(register_tag))
				message = mContext.getResources().getString(R.string.registering);
			mProgressDialog.setMessage(message);
			mProgressDialog.show();

		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// Runs before the dialog is dismissed. On login or register success it starts the
			// dashboard and finishes the current activity.
			checkUser(json);
			mProgressDialog.dismiss();
			try {
				if (json != null) {
					// The server marks success with the string "1". A missing key throws
					// JSONException, which the catch below only logs.
					if (json.getString(KEY_SUCCESS).equals("1")) {
						// Login and registration successes get no toast here; their navigation
						// happens in checkUser.
						if (tag.equals(update_tag) || tag.equals(pass_tag)) {
							if (tag.equalsIgnoreCase(update_tag)) {
								Toast.makeText(mContext, mContext.getResources().getString(R.string.saved),
										Toast.LENGTH_LONG).show();
							} else if (tag.equalsIgnoreCase(pass_tag)) {
								Toast.makeText(mContext, mContext.getResources().getString(R.string.passSaved),
										Toast.LENGTH_LONG).show();
								dialog.cancel();
							}
						}
					} else if (!json.getString(KEY_SUCCESS).equals("1")) {
						// Error codes "1" through "6" each map to their own message; any other
						// code shows nothing. Example: {"success":"0","error":"3"} shows
						// user_error3.
						if (json.getString(KEY_ERROR).equals("1")) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.user_error1),
											Toast.LENGTH_LONG).show();
						} else if (json.getString(KEY_ERROR).equals("2")) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.user_error2),
											Toast.LENGTH_LONG).show();
						} else if (json.getString(KEY_ERROR).equals("3")) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.user_error3),
											Toast.LENGTH_LONG).show();
						} else if (json.getString(KEY_ERROR).equals("4")) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.user_error4),
											Toast.LENGTH_LONG).show();
						} else if (json.getString(KEY_ERROR).equals("5")) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.user_error5),
											Toast.LENGTH_LONG).show();
						} else if (json.getString(KEY_ERROR).equals("6")) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.user_error6),
											Toast.LENGTH_LONG).show();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
		public void checkUser(JSONObject json){
			try {
				JSONObject json_user;
				// Registration is matched case-sensitively while login ignores case. Both tags are
				// lowercase constants, so the result is the same.
				if(tag.equalsIgnoreCase(login_tag) || tag.equals(register_tag)){
					if (json != null) {
						if (json.getString(KEY_SUCCESS).equals("1")) {
							// user successfully logged in
							// Store user details in SQLite Database
							logoutUser();
							DatabaseHandler db = new DatabaseHandler(
									mContext);
							json_user = json.getJSONObject("user");
	
							// The uid is read from the top level of the reply and every other
							// field from the nested "user" object, e.g.
							// {"success":"1","uid":...,"user":{"email":...,"name":...}}.
							db.addUser(json_user.getString(KEY_EMAIL), json_user
									.getString(KEY_NAME), json
									.getString(KEY_UID), json_user
									.getString(KEY_AVA), json_user
									.getString(KEY_BDAY), json_user
									.getString(KEY_COUNTRY), json_user
									.getString(KEY_PURPOSE), json_user
									.getString(KEY_BIO));
	
							// Launch Dashboard Screen
							Intent dashboard = new Intent(
									mContext,
									DashboardActivity.class);
	
							// Close all views before launching Dashboard
							dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// The current screen is finished after launching the dashboard so back
							// navigation does not return to it.
							mContext.startActivity(dashboard);
	
							// Close Login Screen
							((Activity) mContext).finish();
						}
					}
				}
				else if(tag.equalsIgnoreCase(update_tag)){
					if(json != null){
						if(json.getString(KEY_SUCCESS).equals("1")){
							DatabaseHandler db = new DatabaseHandler(mContext);
							json_user = json.getJSONObject("user");
							// Uses the same reply shape as login: uid at the top level, profile
							// fields under "user".
							db.updateUser(json_user.getString(KEY_EMAIL), json_user.getString(KEY_NAME), json.getString(KEY_UID), json_user.getString(KEY_AVA), json_user.getString(KEY_BDAY), json_user.getString(KEY_COUNTRY), json_user.getString(KEY_PURPOSE), json_user.getString(KEY_BIO));
							// Reopens the account screen with the saved data and closes the
							// editing screen.
							Intent intent = new Intent(mContext, AccountActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							((Activity) mContext).startActivity(intent);
							((Activity) mContext).finish();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Function get Login status
	 * */
	public boolean isUserLoggedIn(Context context) {
		// Any stored row counts as logged in. Uses the passed context rather than mContext.
		DatabaseHandler db = new DatabaseHandler(context);
		int count = db.getRowCount();
		if (count > 0) {
			// user logged in
			return true;
		}
		return false;
	}

	/**
	 * Function to logout user Reset Database
	 * */
	@SuppressWarnings("deprecation")
	public boolean logoutUser() {
		// Used both for explicit logout and, from checkUser, before storing a new user.
		DatabaseHandler db = new DatabaseHandler(mContext);
		db.resetTables();
		
		FoursquareSession session = new FoursquareSession(mContext);
		session.resetAccessToken();
		
		// Any exception while closing the cached Facebook session, including when no session is
		// cached, is ignored so the remaining cleanup still runs.
		try{
		Session session1 = Session.openActiveSessionFromCache(mContext);
		session1.closeAndClearTokenInformation();
		}
		catch (Exception e){}

		// Also removes the Facebook token stored in the "FBSESSION" preferences; commit writes it
		// synchronously.
		SharedPreferences pref = mContext.getSharedPreferences("FBSESSION", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("fb_access_token", null);
		edit.commit();
		// Always reports true; failures inside the try block are swallowed.
		return true;
	}
	
	/**
	 * Function to check is there a network available
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) mContext
	    		.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A connection that is still being established also counts as available.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}

}
