/*
 * Drives the feed and feed photo screens under Robolectric against the backend replacement, which
 * setUp puts back to its seed before each test. Tests change the seed through Jobs.call as other
 * users, open the feed as user 1 with openFeed, and read rows by rendering them from the list's
 * adapter. A tap is checked by the intent it starts, and the photo tests then build
 * FeedPhotoViewActivity from that intent. Timing cases hold an AsyncTask's work by swapping
 * ShadowPausedAsyncTask's executor and run it later, to order its answer against a pause or the
 * looper's clock.
 */
package com.draleza.eateries;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.Closeable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

/** The feed jobs, through the real screens against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
	/**
	 * Set only by openFeed; row, tap and photo all read feed and list, so openFeed must run before
	 * any of them.
	 */
	FeedActivity feed;
	ListView list;

	@Before
	public void setUp() throws Exception {
		// Each test starts from the seed, so rows added by Jobs.call in one test never show in
		// another.
		Jobs.backend();
	}

	void openFeed() throws Exception {
		Jobs.loginAsMinh();
		// setup() takes the screen through create, start and resume before the checks below.
		feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
		assertNull(shadowOf(feed).getNextStartedActivity()); // with no language chosen it opens once and stays
		list = (ListView) feed.findViewById(R.id.feedListView);
		// Either view being visible ends the wait, so openFeed also returns when the feed answers
		// with a message, such as the timeout or the no-following text, instead of rows.
		Jobs.await(() -> list.getVisibility() == View.VISIBLE || feed.findViewById(R.id.text).getVisibility() == View.VISIBLE);
	}

	/** Feed row i (0 is the "updating" header), or the first from i that reads action. */
	View row(int i, String action) {
		// A null convertView makes the adapter build a fresh row, so nothing carries over from an
		// earlier row; with action null, row i is returned as it is.
		View v = list.getAdapter().getView(i, null, list);
		// Otherwise it steps forward one position at a time: row(6, "Hung Pham rated") tries 6,
		// then 7, and so on until a row's action text equals the string exactly.
		return action == null || text(v, R.id.action).equals(action) ? v : row(i + 1, action);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps v and returns the screen it opens. */
	Intent tap(View v, Class<?> screen) throws Exception {
		v.performClick();
		// This only peeks, so the intent stays queued for getNextStartedActivity below, which
		// takes it off; that is why a later assertNull sees only starts made after this tap.
		Jobs.await(() -> shadowOf(feed).peekNextStartedActivity() != null);
		Intent i = shadowOf(feed).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void feedListsWhatFollowedUsersDidNewestFirst() throws Exception {
		// User 1 follows user 4, user 4 acts four times, then user 4 follows user 5; the feed must
		// list these in reverse, the last one at row 1.
		Jobs.call("followUser", "uid1", "1", "uid2", "4");
		Jobs.call("lovePlace", "uid", "4", "pid", "9");
		Jobs.call("likePhoto", "uid", "4", "phid", "2");
		Jobs.call("addFeedback", "uid", "4", "pid", "6", "rating", "4", "review", "Crisp");
		Jobs.call("upvoteReview", "uid", "4", "rid", "7");
		Jobs.call("followUser", "uid1", "4", "uid2", "5");
		openFeed();
		// Each entry holds the action's text after the name, the extra the tapped row's intent
		// must carry and that extra's value; screens gives the screen each row opens, in the same
		// order.
		String[][] rows = { { "is now following Tom Baker", "UID", "5" }, { "liked a review", "RID", "7" }, { "reviewed", "REVIEW", "Crisp" },
				{ "liked a photo", "PHID", "2" }, { "loved a place", "PID", "9" } };
		Class<?>[] screens = { ProfileActivity.class, ReviewViewActivity.class, ReviewViewActivity.class, FeedPhotoViewActivity.class, PlaceViewActivity.class };
		for (int i = 0; i < 5; i++) {
			// Position i + 1 skips the header at 0.
			assertEquals("Mai Hoang " + rows[i][0], text(row(i + 1, null), R.id.action));
			assertEquals(rows[i][2], tap(row(i + 1, null), screens[i]).getStringExtra(rows[i][1]));
		}
		// Searching from 6 moves past the five events above to the older seed events.
		assertEquals("3", tap(row(6, "Mai Hoang posted a photo"), FeedPhotoViewActivity.class).getStringExtra("PHID"));
		// another's rating without text opens nothing
		row(6, "Hung Pham rated").performClick();
		assertNull(shadowOf(feed).getNextStartedActivity());

		// a liked review shows its line on a reused row of one with none
		View liked = list.getAdapter().getView(7, row(3, "Mai Hoang reviewed"), list);
		assertEquals("Lan Nguyen reviewed", text(liked, R.id.action));
		assertEquals(View.VISIBLE, liked.findViewById(R.id.likeText).getVisibility());
		// User 3 acts after the feed has loaded, so the new row can appear only once the refresh
		// reloads the list.
		Jobs.call("lovePlace", "uid", "3", "pid", "10");
		feed.findViewById(R.id.refreshBtn).performClick();
		Jobs.await(() -> text(row(1, null), R.id.action).equals("Hung Pham loved a place"));

		// on a device set to Vietnamese with no language chosen
		Locale.setDefault(new Locale("vi", "VN"));
		FeedActivity vi = Robolectric.buildActivity(FeedActivity.class).setup().get();
		Jobs.await(() -> vi.findViewById(R.id.feedListView).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aFirstLoadLeftBeforeItsAnswerRunsAgainOnReturn() throws Exception {
		Jobs.loginAsMinh();
		// Set before setup(), this executor drops the first load's work, so that load never
		// answers.
		ShadowPausedAsyncTask.overrideExecutor(r -> {}); // no answer yet when the user leaves
		ActivityController<FeedActivity> c = Robolectric.buildActivity(FeedActivity.class).setup();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Only a load started again on the way back can make the list visible, since the dropped
		// one never delivers.
		c.pause().resume();
		Jobs.await(() -> c.get().findViewById(R.id.feedListView).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aRefreshOutlivesTheFirstLoadsWatchdog() throws Exception {
		openFeed();
		// a refresh still waiting for its answer when the first load's 30 s watchdog fires
		List<Runnable> waiting = new ArrayList<Runnable>();
		// The refresh's work is collected instead of run, so its answer can be released after the
		// clock has moved.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		View refresh = feed.findViewById(R.id.refreshBtn), text = feed.findViewById(R.id.text);
		refresh.performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Advances the main looper's clock by 30 s, running what was posted with a delay up to
		// that, the first load's watchdog among it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// Only now does the held refresh run, on the real thread pool; await keeps idling the
		// looper so its onPostExecute is delivered.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(waiting.get(0));
		Jobs.await(() -> refresh.getVisibility() == View.VISIBLE);
		// The refresh button back and the message text gone show that the refresh's answer, not
		// the watchdog's timeout, decided the screen.
		assertEquals(View.GONE, text.getVisibility());
	}

	@Test
	public void aFeedAnsweredByAnErrorPageOffersARetry() throws Exception {
		// Only URLs holding "rquest=getFeed" go to the failing server, and only inside this block;
		// the retry below comes after the close and reaches the backend.
		try (Closeable down = Jobs.failing("rquest=getFeed", false)) {
			openFeed();
		}
		assertEquals(feed.getString(R.string.timeout), text(feed.getWindow().getDecorView(), R.id.text));
		feed.findViewById(R.id.retryBtn).performClick();
		Jobs.await(() -> list.getVisibility() == View.VISIBLE);
	}

	@Test
	public void whoFollowsNobodyIsSentToFindFriends() throws Exception {
		// These undo user 1's seed follows of users 2 and 3, so that user 1 follows nobody when
		// the feed loads.
		Jobs.call("unfollowUser", "uid1", "1", "uid2", "2");
		Jobs.call("unfollowUser", "uid1", "1", "uid2", "3");
		openFeed();
		assertEquals(feed.getString(R.string.no_following_you), ((TextView) feed.findViewById(R.id.text)).getText());
		// Here the same retry button opens the friends screen instead of reloading.
		tap(feed.findViewById(R.id.retryBtn), FriendsActivity.class);
	}

	FeedPhotoViewActivity photo(String action) throws Exception {
		// The tapped row's intent becomes the photo screen's intent, so the screen shows the photo
		// of the first row from 1 with that action.
		return Robolectric.buildActivity(FeedPhotoViewActivity.class, tap(row(1, action), FeedPhotoViewActivity.class)).setup().get();
	}

	@Test
	public void othersLikeAndReportAFeedPhotoItsOwnerEditsAndDeletes() throws Exception {
		openFeed();
		FeedPhotoViewActivity photo = photo("Hung Pham posted a photo"), mine = photo("Lan Nguyen liked a photo");
		View likes = photo.findViewById(R.id.photo_likes), like = photo.findViewById(R.id.photo_like_btn);
		like.performClick();
		Jobs.await(() -> likes.getVisibility() == View.VISIBLE);
		assertEquals("You like this", text(likes, R.id.photo_likes));
		// The table is matched as raw JSON text, so the key order uid then phid is part of what is
		// checked.
		assertTrue(Backend.rows("photo_likes").contains("{\"uid\":\"1\",\"phid\":\"2\""));
		// A second tap takes the like back, and the row with it.
		like.performClick();
		Jobs.await(() -> likes.getVisibility() == View.GONE);
		assertFalse(Backend.rows("photo_likes").contains("\"phid\":\"2\""));
		// a photo deleted meanwhile can't be liked
		Jobs.call("deletePhoto", "phid", "2");
		like.performClick();
		Jobs.await(() -> photo.getString(R.string.like_photo_error).equals(ShadowToast.getTextOfLatestToast()));
		try (Closeable down = Jobs.failing("/api", false)) { // a report the server fails leaves the photo open
			photo.findViewById(R.id.photo_report_btn).performClick();
			ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.report_spam).performClick();
			// The block must not end before the dialog closes, or the request could go out after
			// the proxy is put back and reach the backend.
			Jobs.awaitSpinner();
		}
		// A failed report leaves the screen open; the same report after the close succeeds and
		// finishes it.
		assertFalse(photo.isFinishing());
		photo.findViewById(R.id.photo_report_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.report_spam).performClick();
		Jobs.await(photo::isFinishing);
		assertTrue(Backend.rows("reports").contains("\"problem\":\"Spam\""));

		mine.findViewById(R.id.photo_edit_btn).performClick();
		View edit = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		((EditText) edit.findViewById(R.id.edit_photo_caption)).setText("Egg coffee");
		edit.findViewById(R.id.photo_save_caption).performClick();
		Jobs.await(() -> text(mine.findViewById(R.id.photo_caption), R.id.photo_caption).equals("Egg coffee"));
		assertTrue(Backend.rows("photos").contains("\"caption\":\"Egg coffee\""));
		mine.findViewById(R.id.photo_edit_btn).performClick();
		// Reopened, the dialog is filled with the saved caption.
		assertEquals("Egg coffee", text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.edit_photo_caption));
		try (Closeable down = Jobs.failing("/api", false)) { // so does a delete
			mine.findViewById(R.id.photo_delete_btn).performClick();
			ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_yes_button).performClick();
			Jobs.awaitSpinner();
		}
		// A failed delete too leaves the screen open.
		assertFalse(mine.isFinishing());
		mine.findViewById(R.id.photo_delete_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_yes_button).performClick();
		Jobs.await(mine::isFinishing);
		assertEquals(mine.getString(R.string.photo_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(Backend.rows("photos").contains("\"phID\":\"4\""));
	}
}
