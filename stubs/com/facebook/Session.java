// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): one account, Minh Tran (id 100000),
// that signs in at once with no login screen; its friends are in friends.json beside this file. The session
// is remembered only while the app runs.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Session {
	static final String USER_ID = "100000";
	private static Session activeSession;
	private SessionState state = SessionState.OPENED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		activeSession = new Session();
		// Calls back at once and ignores allowLoginUI. The SDK calls back later, after login.
		callback.call(activeSession, activeSession.state, null);
		return activeSession;
	}

	public static Session openActiveSessionFromCache(Context context) {
		return activeSession != null && activeSession.isOpened() ? activeSession : null;
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public final String getAccessToken() {
		return "token-" + USER_ID;
	}

	public final void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}

	// No login screen is ever started, so there is no result to take.
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
