/*
 * Shows a menu of three friend-finding options, each opening its own activity, plus a back button
 * that closes the screen. The title bar is hidden before the layout is set. A receiver registered
 * in onCreate listens for the logout action; when it fires, the screen returns to WelcomeActivity
 * and finishes. The receiver is unregistered in onDestroy.
 */
package com.draleza.eateries;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FriendsActivity extends Activity implements OnClickListener {

	private BroadcastReceiver broadcast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hiding the title this way must happen before setContentView below; on Honeycomb and
		// later the action bar is hidden instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final ActionBar actionBar = this.getActionBar();
			actionBar.hide();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// Declare intent filter to recieve broadcasts
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");

		broadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Go back to WelcomeActivity
				Intent i = new Intent(getApplicationContext(),
						WelcomeActivity.class);
				// If WelcomeActivity is already in the task, the activities above it are finished,
				// so the logout lands on that existing screen.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);

				finish();
			}
		};

		// Register the activity to recieve broadcasts
		registerReceiver(broadcast, intentFilter);

		setContentView(R.layout.friends);

		// Back button
		RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		TextView label = (TextView)findViewById(R.id.label);
		Intent in = getIntent();
		// The heading is changed only when the caller passed no "FROM" extra; otherwise the
		// layout's own text stays.
		if(in.getStringExtra("FROM")==null) label.setText(getString(R.string.menu_network));

		TextView fb_find = (TextView) findViewById(R.id.friends_fb_find);
		fb_find.setOnClickListener(this);

		TextView search = (TextView) findViewById(R.id.friends_search);
		search.setOnClickListener(this);

		TextView suggested = (TextView) findViewById(R.id.friends_suggested);
		suggested.setOnClickListener(this);
	}

	/**
	 * Handle button clicks on this activity
	 */
	public void onClick(View view) {

		// One listener serves all four views and dispatches on the view id; any other id does
		// nothing.
		if (view.getId() == R.id.backBtn) finish();

		else if (view.getId() == R.id.friends_fb_find) {
			Intent i = new Intent(this,FacebookFriendsActivity.class);
			startActivity(i);
		}

		else if (view.getId() == R.id.friends_search) {
			Intent i = new Intent(this,SearchFriendsActivity.class);
			startActivity(i);
		}

		else if (view.getId() == R.id.friends_suggested) {
			Intent i = new Intent(this,SuggestedFriendsActivity.class);
			startActivity(i);
		}

	}

	@Override
	protected void onDestroy() {
		// Unregister broadcast receiver
		unregisterReceiver(broadcast);

		// The receiver registered in onCreate is released here so it does not outlive the
		// activity.
		super.onDestroy();
	}

}
