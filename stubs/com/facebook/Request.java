// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): the friends request, answered from
// stubs/com/facebook/friends.json (read from the project root, where Maven runs).
package com.facebook;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	public static void executeMyFriendsRequestAsync(Session session, final GraphUserListCallback callback) {
		final List<GraphUser> users = new ArrayList<GraphUser>();
		try {
			JSONArray friends = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/com/facebook/friends.json")), "UTF-8"));
			for (int i = 0; i < friends.length(); i++) {
				final JSONObject friend = friends.getJSONObject(i);
				users.add(new GraphUser() {
					@Override
					public String getId() {
						return friend.optString("id");
					}
				});
			}
		} catch (Exception e) {
			// Throws at once; the SDK reports failures through the callback's Response instead.
			throw new RuntimeException(e);
		}
		// Like the SDK, the answer comes on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(users, new Response());
			}
		});
	}
}
