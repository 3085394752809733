package com.draleza.eateries.library;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Foursquare access token and the connected user's name, kept in preferences.
 */
public class FoursquareSession {

	private static final String SHARED = "Foursquare_Preferences";
	private static final String FSQ_USERNAME = "username";
	private static final String FSQ_ACCESS_TOKEN = "access_token";

	private SharedPreferences sharedPref;

	public FoursquareSession(Context context) {
		sharedPref = context.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
	}

	public void storeAccessToken(String accessToken, String username) {
		// commit writes synchronously, so both values are on disk when this returns.
		sharedPref.edit().putString(FSQ_ACCESS_TOKEN, accessToken).putString(FSQ_USERNAME, username).commit();
	}

	public void resetAccessToken() {
		// Putting null removes a key, so both getters then return null and hasAccessToken turns
		// false.
		storeAccessToken(null, null);
	}

	public String getUsername() {
		return sharedPref.getString(FSQ_USERNAME, null);
	}

	public String getAccessToken() {
		return sharedPref.getString(FSQ_ACCESS_TOKEN, null);
	}
}
