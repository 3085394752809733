/*
 * Robolectric tests that drive the Reviews and Photos tabs of the place and profile screens
 * through their views and check the backend through rows() on named tables. Each test builds a
 * host screen, waits for a tab to fill, then taps a row. open() starts the screen the tap asked
 * for, and back() returns that screen's result so the host reloads its list. Jobs.failing blocks
 * make chosen backend requests fail for the length of a try block, so the error, spinner and retry
 * paths can be reached.
 */
package com.draleza.eateries;

import static backend.Backend.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import java.io.Closeable;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.draleza.eateries.library.DatabaseHandler;

/**
 * The review and photo jobs: the Reviews and Photos tabs and the screens they open.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewPhotoTest {

	@Before
	public void setUp() throws Exception {
		// JUnit calls this before each test method, so Jobs.backend runs once per test before any
		// screen is built.
		Jobs.backend();
	}

	/** The place screen, with the extras its Info tab reads. */
	static Activity place(String pid) {
		// setup() takes the activity through create, start and resume before get() returns it, so
		// loads begun on resume are already running when the caller gets the screen.
		return Robolectric.buildActivity(PlaceViewActivity.class, new Intent().putExtra("PID", pid).putExtra("FSQID", "none")
				.putExtra("PRICE", "").putExtra("PHONE", "").putExtra("WEB", "").putExtra("CAT", "")).setup().get();
	}

	/**
	 * Opens user 1's profile, the uID that the first test's new review is stored under.
	 */
	static Activity profile() {
		return Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("UID", "1")).setup().get();
	}

	/** The host's Reviews list or Photos grid once filled. */
	static <T extends AdapterView<?>> T tab(Activity host, int id) throws Exception {
		// The caller picks T, and erasure makes this cast unchecked, so a wrong T fails with
		// ClassCastException at the caller's assignment.
		@SuppressWarnings("unchecked")
		T list = (T) host.findViewById(id);
		// getChildCount counts laid-out rows, not adapter items, so this waits forever on an empty
		// list; tests that expect an empty tab check noReview or noPhoto instead.
		Jobs.await(() -> list.getChildCount() > 0);
		return list;
	}

	static String text(Object in, int id) {
		// An Activity is searched through its whole decor view and a View only through its own
		// subtree; any other argument throws ClassCastException, and a missing id throws
		// NullPointerException.
		return ((TextView) (in instanceof View ? (View) in : ((Activity) in).getWindow().getDecorView()).findViewById(id)).getText().toString();
	}

	/** Taps a row and starts the screen it asks for. */
	static <T extends Activity> T open(Activity host, AdapterView<?> list, int row, Class<T> screen) {
		// Position and id are both set to row, and row must index a laid-out child, because
		// getChildAt returns null past the visible rows.
		list.performItemClick(list.getChildAt(row), row, row);
		// getNextStartedActivity removes the recorded intent, so a later peek only sees starts
		// made after this tap.
		return Robolectric.buildActivity(screen, shadowOf(host).getNextStartedActivity()).setup().get();
	}

	/** Hands the closed screen's result back to the host. */
	static void back(Activity host, Activity screen) {
		// Call only after the screen has finished; its result code and data are delivered to the
		// host's onActivityResult, with the screen's own intent passed as the request.
		shadowOf(host).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void reviewsOfAPlaceAndAUser() throws Exception {
		// The place's list has one review before the add and two after it, with the new one at the
		// top.
		Jobs.loginAsMinh();
		ListView list = tab(place("2"), R.id.reviewListView);
		((View) list.getParent()).findViewById(R.id.review_dialog_btn).performClick();
		AlertDialog dialog = getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.new_review)).setText("Crispy nem");
		// Text with no rating is rejected with a toast, and the dialog stays open for the rating
		// to be chosen.
		dialog.findViewById(R.id.review_add_button).performClick();
		assertEquals("Please choose a rating", getTextOfLatestToast());
		((RatingBar) dialog.findViewById(R.id.ratingBar1)).setRating(4);
		dialog.findViewById(R.id.review_add_button).performClick();
		Jobs.await(() -> list.getChildCount() == 2);
		assertEquals("Crispy nem", text(list.getChildAt(0), R.id.rev_content));
		// The rating is stored as the string "4.0", not "4".
		assertTrue(rows("reviews").contains("\"uID\":\"1\",\"pID\":\"2\",\"rating\":\"4.0\""));
		((View) list.getParent()).findViewById(R.id.review_dialog_btn).performClick();
		AlertDialog second = getLatestAlertDialog();
		second.findViewById(R.id.review_add_button).performClick();
		// Adding with no rating keeps the dialog open.
		assertTrue(second.isShowing()); // a new dialog starts from no rating

		Activity host = profile();
		ListView mine = tab(host, R.id.reviewListView);
		// Three reviews on the profile, the one just written listed first under its place's name.
		assertEquals(3, mine.getCount());
		assertEquals("Bún Chả Hương Liên", text(mine.getChildAt(0), R.id.placename));
		// once the new review is deleted, the liked review takes the reused row of one with no likes
		ReviewViewActivity added = open(host, mine, 0, ReviewViewActivity.class);
		added.findViewById(R.id.deleteBtn).performClick();
		getLatestAlertDialog().findViewById(R.id.alert_yes_button).performClick();
		// The result is handed back only after the screen is finishing, so the host sees the
		// deletion.
		Jobs.await(() -> added.isFinishing());
		back(host, added);
		Jobs.await(() -> mine.getCount() == 2);
		// The like text must show on the row that now sits at index 1.
		assertTrue(mine.getChildAt(1).findViewById(R.id.likeText).isShown());
	}

	@Test
	public void tabsLoggedOutEmptyAndOffline() throws Exception {
		Activity host = place("8");
		ListView list = tab(host, R.id.reviewListView);
		// Row 0 of place 8 has a rating but no text, so the tap starts no screen.
		list.performItemClick(list.getChildAt(0), 0, 0); // a rating without text opens nothing
		assertNull(shadowOf(host).peekNextStartedActivity());
		host.findViewById(R.id.review_dialog_btn).performClick();
		// With no login the review button only shows a toast and opens no dialog.
		assertEquals("Log in to write a review", getTextOfLatestToast());
		Jobs.await(() -> host.findViewById(R.id.noPhoto).isShown());
		assertEquals("No photos yet", text(host, R.id.noPhoto));
		Activity empty = place("9");
		Jobs.await(() -> empty.findViewById(R.id.noReview).isShown());
		assertEquals("No reviews yet", text(empty, R.id.noReview));

		// A null active network makes the connectivity check fail for screens built after this
		// line.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService("connectivity")).setActiveNetworkInfo(null);
		Activity offline = place("1");
		// Read straight after setup with no wait, so the offline text is set while the screen is
		// being set up.
		assertEquals("No network connection", text(offline, R.id.noReview));
		assertEquals("No network connection", text(offline, R.id.noPhoto));
	}

	@Test
	public void leavingAPlaceWhileItsReviewsAndPhotosLoad() throws Exception {
		// Same extras as place(), plus MID.
		Intent intent = new Intent().putExtra("PID", "1").putExtra("MID", "1").putExtra("FSQID", "none").putExtra("PRICE", "")
				.putExtra("PHONE", "").putExtra("WEB", "").putExtra("CAT", "");
		ActivityController<PlaceViewActivity> paused, left;
		View retry;
		try (Closeable held = Jobs.failing("rquest=get", true)) {
			// The screen is built and paused while every request matching the pattern is held, so
			// its loads cannot finish before the pause.
			paused = Robolectric.buildActivity(PlaceViewActivity.class, intent).setup().pause();
		}
		paused.resume(); // the loads the pause cut short start again
		tab(paused.get(), R.id.reviewListView);
		tab(paused.get(), R.id.photoGridView);

		try (Closeable down = Jobs.failing("rquest=getReviews", false)) { // an error page offers a retry
			left = Robolectric.buildActivity(PlaceViewActivity.class, intent).setup();
			// The retry button sits beside the list in the list's parent, not inside the list.
			retry = ((View) left.get().findViewById(R.id.reviewListView).getParent()).findViewById(R.id.retryBtn);
			Jobs.await(() -> retry.isShown());
		}
		// The menu and photo tabs still fill once the failing block has closed, after reviews
		// failed.
		tab(left.get(), R.id.menuView);
		tab(left.get(), R.id.photoGridView);
		try (Closeable held = Jobs.failing("rquest=getReviews", true)) {
			retry.performClick();
			left.pause().stop().destroy();
			// Moving the main looper clock 30 seconds ahead runs delayed tasks posted before
			// destroy, and the test passes if none of them throws on the destroyed screen.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // its watchdog finds the screen gone
		}
	}

	@Test
	public void othersLikeAndReportAReviewItsAuthorEditsAndDeletes() throws Exception {
		Jobs.loginAsMinh();
		Activity host = place("1");
		ListView list = tab(host, R.id.reviewListView);
		// Row 1 of place 1 is review 2, written by another user, so like and report are offered.
		ReviewViewActivity review = open(host, list, 1, ReviewViewActivity.class);
		try (Closeable down = Jobs.failing("rquest=getPlaceById", false)) { // a place answered by an error page opens nothing
			review.findViewById(R.id.place_name).performClick();
			Jobs.awaitSpinner();
		}
		// With the place lookup failing, tapping the place name starts no screen.
		assertNull(shadowOf(review).peekNextStartedActivity());
		View like = review.findViewById(R.id.likeBtn);
		assertEquals("1 person likes this", text(review, R.id.like_number));
		like.performClick();
		// One like from another user becomes "You and 1 other person", and a second tap takes the
		// count back down to one.
		Jobs.await(() -> text(review, R.id.like_number).equals("You and 1 other person like this"));
		assertTrue(rows("upvotes").contains("{\"uid\":\"1\",\"rid\":\"2\""));
		like.performClick();
		Jobs.await(() -> text(review, R.id.like_number).equals("1 person likes this"));
		assertFalse(rows("upvotes").contains("{\"uid\":\"1\",\"rid\":\"2\""));
		review.findViewById(R.id.reportBtn).performClick();
		getLatestAlertDialog().findViewById(R.id.report_spam).performClick();
		Jobs.await(() -> "Report sent. Thank you!".equals(getTextOfLatestToast()));
		// The Spam choice is stored as the text "Spam or advertising".
		assertTrue(rows("reports").contains("\"problem\":\"Spam or advertising\""));
		Jobs.call("deleteFeedback", "rid", "2"); // a like of a deleted review fails
		like.performClick();
		Jobs.await(() -> "Could not like this review".equals(getTextOfLatestToast()));
		// A failed like leaves the button reading "Like".
		assertEquals("Like", text(review, R.id.like_text));

		// Row 0 is the user's own review 7, so the edit and delete buttons are shown.
		ReviewViewActivity mine = open(host, list, 0, ReviewViewActivity.class);
		mine.findViewById(R.id.editBtn).performClick();
		AlertDialog dialog = getLatestAlertDialog();
		((RatingBar) dialog.findViewById(R.id.ratingBar1)).setRating(2);
		((EditText) dialog.findViewById(R.id.new_review)).setText("Too salty");
		dialog.findViewById(R.id.review_edit_button).performClick();
		Jobs.await(() -> text(mine, R.id.rev_content).equals("Too salty"));
		// The edit keeps rID, uID and pID and stores the new rating as "2.0".
		assertTrue(rows("reviews").contains("\"rID\":\"7\",\"uID\":\"1\",\"pID\":\"1\",\"rating\":\"2.0\",\"review\":\"Too salty\""));
		mine.findViewById(R.id.editBtn).performClick(); // the next edit starts from the saved one
		AlertDialog next = getLatestAlertDialog();
		assertEquals(2, ((RatingBar) next.findViewById(R.id.ratingBar1)).getRating(), 0);
		assertEquals("Too salty", text(next.getWindow().getDecorView(), R.id.new_review));
		next.cancel();
		mine.onBackPressed();
		back(host, mine);
		// After back, the list reloads: review 2 was deleted by deleteFeedback, so only review 7
		// is left, with its new text.
		Jobs.await(() -> list.getCount() == 1 && text(list.getChildAt(0), R.id.rev_content).equals("Too salty"));

		ReviewViewActivity again = open(host, list, 0, ReviewViewActivity.class);
		again.findViewById(R.id.deleteBtn).performClick();
		getLatestAlertDialog().findViewById(R.id.alert_yes_button).performClick();
		Jobs.await(() -> again.isFinishing());
		// The row is gone from the table before the result reaches the host.
		assertFalse(rows("reviews").contains("\"rID\":\"7\""));
		back(host, again);
		// getCount reads the adapter, so an empty list can be awaited here, unlike in tab().
		Jobs.await(() -> list.getCount() == 0);
	}

	/** The gallery page on screen */
	static View shown(ViewPager pager) {
		// Pager children are not kept in page order, so this looks for the child whose indicator
		// starts with the current page (1-based) and then "/"; if no child matches, getChildAt
		// returns null and text() throws rather than looping forever.
		for (int k = 0;; k++)
			if (text(pager.getChildAt(k), R.id.photo_indicator).startsWith(pager.getCurrentItem() + 1 + "/"))
				return pager.getChildAt(k);
	}

	static void tap(ViewPager pager, int id) {
		shown(pager).findViewById(id).performClick();
	}

	@Test
	public void galleryOthersSwipeLikeReportAndOpenThePlace() throws Exception {
		Jobs.loginAsMinh();
		Activity host = place("1");
		// Grid cell 1 opens the gallery on photo 6, which has a two-page pager.
		PhotoViewActivity gallery = open(host, tab(host, R.id.photoGridView), 1, PhotoViewActivity.class);
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.photo_pager);
		Jobs.await(() -> pager.getChildCount() == 2);
		assertEquals("Queue at seven", text(shown(pager), R.id.photo_caption));
		tap(pager, R.id.photo_like_btn);
		Jobs.await(() -> text(shown(pager), R.id.photo_likes).equals("You like this"));
		assertTrue(rows("photo_likes").contains("{\"uid\":\"1\",\"phid\":\"6\""));

		pager.setCurrentItem(0);
		assertEquals("1/2", text(shown(pager), R.id.photo_indicator));
		tap(pager, R.id.photo_like_btn);
		// On photo 1 the tap removes the user's existing like, leaving one other person's like.
		Jobs.await(() -> text(shown(pager), R.id.photo_likes).equals("1 person likes this"));
		assertFalse(rows("photo_likes").contains("{\"uid\":\"1\",\"phid\":\"1\""));
		pager.setCurrentItem(1); // back on the photo liked before, its heart unlikes
		tap(pager, R.id.photo_like_btn);
		Jobs.await(() -> !rows("photo_likes").contains("{\"uid\":\"1\",\"phid\":\"6\""));
		pager.setCurrentItem(0);
		Jobs.call("deletePhoto", "phid", "1"); // a like of a deleted photo fails
		tap(pager, R.id.photo_like_btn);
		Jobs.await(() -> "Could not like this photo".equals(getTextOfLatestToast()));

		tap(pager, R.id.photo_placename);
		Jobs.await(() -> shadowOf(gallery).peekNextStartedActivity() != null);
		// Tapping the place name starts the place screen for PID 1.
		assertEquals("1", shadowOf(gallery).getNextStartedActivity().getStringExtra("PID"));
		try (Closeable down = Jobs.failing("/api", false)) { // a report the server fails leaves the gallery open
			tap(pager, R.id.photo_report_btn);
			getLatestAlertDialog().findViewById(R.id.report_spam).performClick();
			Jobs.awaitSpinner();
		}
		// A failed report leaves the gallery open; a sent one finishes it.
		assertFalse(gallery.isFinishing());
		tap(pager, R.id.photo_report_btn);
		getLatestAlertDialog().findViewById(R.id.report_illegal).performClick();
		Jobs.await(() -> gallery.isFinishing());
		assertEquals("Report sent. Thank you!", getTextOfLatestToast());
		assertTrue(rows("reports").contains("\"problem\":\"Illegal content\""));
	}

	/** Opens the shown page's caption edit, checks what it holds and saves another. */
	static void caption(ViewPager pager, String was, String now) throws Exception {
		// Always acts on the page now shown, so callers set the pager's current item first.
		tap(pager, R.id.photo_edit_btn);
		EditText caption = (EditText) getLatestAlertDialog().findViewById(R.id.edit_photo_caption);
		assertEquals(was, caption.getText().toString());
		caption.setText(now);
		getLatestAlertDialog().findViewById(R.id.photo_save_caption).performClick();
		// Waits for the new caption on the shown page, not just for the dialog to close.
		Jobs.await(() -> text(shown(pager), R.id.photo_caption).equals(now));
	}

	@Test
	public void galleryOwnerEditsCaptionsAndDeletes() throws Exception {
		// Stores user 5 locally before the profile screen for uID 5 is built; photo 6 is then
		// found among this user's photos with edit and delete offered.
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addUser("tom@example.com", "Tom Baker", "5", "none", "1985-2-14",
				"United Kingdom", "traveler", "");
		Activity host = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("UID", "5")).setup().get();
		GridView grid = tab(host, R.id.photoGridView);
		PhotoViewActivity gallery = open(host, grid, 1, PhotoViewActivity.class);
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.photo_pager);
		Jobs.await(() -> pager.getChildCount() == 2);
		caption(pager, "Queue at seven", "Night queue");
		pager.setCurrentItem(0);
		// The first page's photo starts with an empty caption.
		caption(pager, "", "Bún bò");
		pager.setCurrentItem(1);
		assertEquals("Night queue", text(shown(pager), R.id.photo_caption));
		// Both captions are saved on the server, each under its own photo.
		assertTrue(rows("photos").contains("\"caption\":\"Night queue\"") && rows("photos").contains("\"caption\":\"Bún bò\""));
		// Putting back the first caption lets the failure block check against a known value.
		caption(pager, "Night queue", "Queue at seven");
		try (Closeable down = Jobs.failing("/api", false)) { // a save or a delete the server fails leaves the photo as it was
			tap(pager, R.id.photo_edit_btn);
			((EditText) getLatestAlertDialog().findViewById(R.id.edit_photo_caption)).setText("Lost");
			getLatestAlertDialog().findViewById(R.id.photo_save_caption).performClick();
			Jobs.awaitSpinner();
			tap(pager, R.id.photo_delete_btn);
			getLatestAlertDialog().findViewById(R.id.alert_yes_button).performClick();
			Jobs.awaitSpinner();
		}
		// Neither the failed save nor the failed delete changes the caption or closes the gallery.
		assertEquals("Queue at seven", text(shown(pager), R.id.photo_caption));
		assertFalse(gallery.isFinishing());

		tap(pager, R.id.photo_delete_btn);
		getLatestAlertDialog().findViewById(R.id.alert_yes_button).performClick();
		Jobs.await(() -> gallery.isFinishing());
		// A successful delete finishes the gallery with a toast, and the row for photo 6 is gone.
		assertEquals("Photo deleted", getTextOfLatestToast());
		assertFalse(rows("photos").contains("\"phID\":\"6\""));
		back(host, gallery);
		// After the result comes back, the profile's grid reloads from two photos to one.
		Jobs.await(() -> grid.getCount() == 1);
	}
}
