package com.draleza.eateries;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start: brings up the backend replacement, launches the manifest's launcher activity under Robolectric, follows
 * the screens it hands on to, and prints what the first screen that stays shows.
 * Run by the README's start command (mvn -B -q test -Dtest=Start); not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void launch() throws Exception {
		backend.Backend.start();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.draleza.eateries");
		List<ResolveInfo> launchers = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// Throws if the manifest has no launcher activity. If there are several, the first is
		// taken.
		Activity screen = show(Class.forName(launchers.get(0).activityInfo.name), main);
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	/** Starts the activity and, while it finishes by handing on to another, the next one. */
	static Activity show(Class<?> cls, Intent intent) {
		@SuppressWarnings("unchecked")
		Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (activity.isFinishing() && next != null)
			return show(next.getComponent() != null ? classOf(next) : cls, next);
		return activity;
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(View view) {
		// A hidden view hides its whole subtree, so its texts are left out too.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
