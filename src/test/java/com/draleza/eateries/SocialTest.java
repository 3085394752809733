/*
 * Drives the profile and find-friends screens under Robolectric against the local backend, logged
 * in as user uid "1". The helpers find a tab's view, a list row or a shown text and hand a
 * condition to Jobs.await, because lists, texts and the photo appear only after the backend's
 * answer. Tests then check what the screens show. They also check what the backend stored, through
 * Backend.rows. They change the backend under a screen with Jobs.call, hold Backend.class to keep
 * requests unanswered, or switch the shadow network off.
 */
package com.draleza.eateries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import backend.Backend;

import com.facebook.Session;

/**
 * The social jobs, logged in as Minh (who follows Lan and Hung, not Mai or Tom).
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each starts from Jobs.backend() and the login as uid "1".
		Jobs.backend();
		Jobs.loginAsMinh();
	}

	@After
	public void closeFacebook() {
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
	}

	static ProfileActivity profile(String uid) {
		// setup() runs the activity through create, start and resume, so its first requests are
		// already sent when this returns.
		return Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("UID", uid)).setup().get();
	}

	/** A profile tab: 0 Reviews, 1 Photos, 2 Favourites, 3 Following, 4 Followers. */
	static View tab(ProfileActivity p, int i) {
		return ((FragmentPagerAdapter) ((ViewPager) p.findViewById(R.id.viewpager)).getAdapter()).getItem(i).getView();
	}

	/** A row of a list, once loaded. */
	static Object row(View v, int list, int i) throws Exception {
		AdapterView<?> l = (AdapterView<?>) v.findViewById(list);
		// Waits until at least i + 1 rows are laid out; row 0 needs one child.
		Jobs.await(() -> l.getChildCount() > i);
		return l.getItemAtPosition(i);
	}

	static String shown(View v, int id) throws Exception {
		TextView t = (TextView) v.findViewById(id);
		// The empty and error texts stay hidden until a load has ended, so visibility marks that
		// the answer arrived.
		Jobs.await(() -> t.getVisibility() == View.VISIBLE);
		return t.getText().toString();
	}

	static boolean follows(String uid2) {
		// Backend.add puts uid1 before uid2 in each row and Gson keeps that order, so following
		// uid 5 serialises as "uid1":"1","uid2":"5", which this substring matches.
		return Backend.rows("follows").contains("\"uid1\":\"1\",\"uid2\":\"" + uid2 + "\"");
	}

	static View search(String name) {
		// Opens a new search screen each call, so nothing carries over from an earlier search.
		return search(root(SearchFriendsActivity.class), name);
	}

	/** Types name into the search screen's field and presses enter. */
	static View search(View screen, String name) {
		EditText field = (EditText) screen.findViewById(R.id.friend_name);
		field.setText(name);
		// Only the key-down event is sent, so the screen must start its search on ACTION_DOWN of
		// Enter.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		return screen;
	}

	static String names(View v) throws Exception {
		AdapterView<?> l = (AdapterView<?>) v.findViewById(R.id.user_list);
		// Waits for at least one row, so a search with no result would never return here; the
		// empty case checks getCount() == 0 directly instead.
		Jobs.await(() -> l.getCount() > 0);
		String s = "";
		for (int i = 0; i < l.getCount(); i++)
			s += ((User) l.getItemAtPosition(i)).getName() + ";";
		return s;
	}

	static View root(Class<? extends Activity> c) {
		// Only the decor view is returned; its activity is reached later through a list's context.
		return Robolectric.setupActivity(c).getWindow().getDecorView();
	}

	@Test
	public void profileShowsUserAndTabsAndFollows() throws Exception {
		ProfileActivity p = profile("5");
		ImageView photo = (ImageView) p.findViewById(R.id.profile_photo);
		// The avatar counts as loaded once the ImageView no longer holds the ic_ava resource.
		Jobs.await(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.ic_ava);
		assertEquals("Tom Baker", shown(photo.getRootView(), R.id.profile_name));
		assertEquals("\"Eating my way through Asia\"", shown(photo.getRootView(), R.id.profile_bio));
		assertEquals("5", ((Review) row(tab(p, 0), R.id.reviewListView, 0)).getRID());
		assertEquals("5", ((Photo) row(tab(p, 1), R.id.photoGridView, 0)).getPhotoID());
		assertEquals("6", ((Place) row(tab(p, 2), R.id.spotListView, 0)).getPlaceID());
		assertEquals("1", ((User) row(tab(p, 3), R.id.followListView, 0)).getUID());
		assertEquals("3", ((User) row(tab(p, 4), R.id.followListView, 0)).getUID());
		TextView follow = (TextView) p.findViewById(R.id.followBtn);
		// The label flips at once, before the server confirms; the await below waits for the
		// stored row.
		follow.performClick();
		assertEquals("Unfollow", follow.getText().toString());
		Jobs.await(() -> follows("5"));
		follow.performClick();
		assertEquals("Follow", follow.getText().toString());
		Jobs.await(() -> !follows("5"));
	}

	@Test
	public void unknownUsersProfileShowsTheListsEmptyTexts() throws Exception {
		// For uid 9 the backend's getUser finds no user and answers 204 with no body, and every
		// list comes back empty. The test expects the timeout toast after that.
		ProfileActivity p = profile("9");
		// The favourites tab shows its empty text in searchResult, the two follow tabs in
		// noresult.
		assertEquals(p.getString(R.string.no_fav), shown(tab(p, 2), R.id.searchResult));
		assertEquals(p.getString(R.string.no_following), shown(tab(p, 3), R.id.noresult));
		assertEquals(p.getString(R.string.no_followers), shown(tab(p, 4), R.id.noresult));
		assertEquals(p.getString(R.string.timeout), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tabsEmptiedOnAReloadShowNoRows() throws Exception {
		ProfileActivity p = profile("5");
		// All three lists first show a row, so the emptying below clears rows that were really
		// there.
		row(tab(p, 2), R.id.spotListView, 0);
		row(tab(p, 3), R.id.followListView, 0);
		row(tab(p, 4), R.id.followListView, 0);
		Jobs.call("unlovePlace", "uid", "5", "pid", "6");
		Jobs.call("unfollowUser", "uid1", "5", "uid2", "1");
		Jobs.call("unfollowUser", "uid1", "3", "uid2", "5");
		FragmentPagerAdapter tabs = (FragmentPagerAdapter) ((ViewPager) p.findViewById(R.id.viewpager)).getAdapter();
		for (int i = 2; i < 5; i++) // back from a place or profile that was changed
			tabs.getItem(i).onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("MODIFIED", true));
		assertEquals(p.getString(R.string.no_fav), shown(tab(p, 2), R.id.searchResult));
		assertEquals(p.getString(R.string.no_following), shown(tab(p, 3), R.id.noresult));
		assertEquals(p.getString(R.string.no_followers), shown(tab(p, 4), R.id.noresult));
		for (int i = 2; i < 5; i++)
			assertEquals(0, ((AdapterView<?>) tab(p, i).findViewById(i == 2 ? R.id.spotListView : R.id.followListView)).getCount());
	}

	@Test
	public void tabsPausedBeforeTheirFirstAnswerLoadOnResume() throws Exception {
		ActivityController<ProfileActivity> c;
		// The server's handle() synchronizes on Backend.class for every request. While this lock
		// is held, the requests made during setup get no answer until after the pause.
		synchronized (Backend.class) { // the backend answers nothing before the pause
			c = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("UID", "5")).setup().pause();
		}
		ProfileActivity p = c.resume().get();
		assertEquals("6", ((Place) row(tab(p, 2), R.id.spotListView, 0)).getPlaceID());
		assertEquals("1", ((User) row(tab(p, 3), R.id.followListView, 0)).getUID());
		assertEquals("3", ((User) row(tab(p, 4), R.id.followListView, 0)).getUID());
	}

	@Test
	public void aTabLeftWhileItsRequestHangsIsQuietAtTheTimeout() throws Exception {
		ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("UID", "5")).setup();
		// Tab 4 loads last, so after this no earlier request is still open.
		row(tab(c.get(), 4), R.id.followListView, 0); // the last tab has loaded
		synchronized (Backend.class) { // the backend answers nothing meanwhile
			tab(c.get(), 2).findViewById(R.id.retryBtn).performClick();
			Thread.sleep(500); // the request has been sent
			// The retry request is still blocked by the lock while the activity goes away.
			c.pause().stop().destroy();
			// Thirty seconds of main-looper time pass, so the request's timeout fires on a
			// destroyed tab. The test passes if nothing throws. Leaving the block then lets the
			// server answer late.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // its timeout comes after the tab has gone
		}
	}

	@Test
	public void aVietnameseDeviceOpensAFavouriteInVietnamese() throws Exception {
		Locale.setDefault(new Locale("vi", "VN")); // with no language chosen
		ProfileActivity p = profile("5");
		// The row's place holds both addresses; the started intent must carry the Vietnamese one.
		Place fav = (Place) row(tab(p, 2), R.id.spotListView, 0);
		AdapterView<?> l = (AdapterView<?>) tab(p, 2).findViewById(R.id.spotListView);
		l.performItemClick(l.getChildAt(0), 0, 0);
		assertEquals(fav.getAddressVi(), shadowOf(p).getNextStartedActivityForResult().intent.getStringExtra("ADD"));
	}

	@Test
	public void rowFollowButtonFollowsAndUnfollows() throws Exception {
		ProfileActivity p = profile("1");
		row(tab(p, 4), R.id.followListView, 2);
		// Uid 1 is the logged-in user, so the profile's own follow button is hidden.
		assertEquals(View.INVISIBLE, p.findViewById(R.id.followBtn).getVisibility()); // one's own profile
		// Row 2 of uid 1's followers is uid 5, whom uid 1 does not follow yet.
		TextView tom = (TextView) ((AdapterView<?>) tab(p, 4).findViewById(R.id.followListView)).getChildAt(2).findViewById(R.id.follow_btn);
		assertEquals("Follow", tom.getText().toString());
		tom.performClick();
		Jobs.await(() -> follows("5"));
		tom.performClick();
		// After follow then unfollow the row's label is back to "Follow".
		assertEquals("Follow", tom.getText().toString());
		Jobs.await(() -> !follows("5"));
	}

	@Test
	public void friendsHubFindsUsersBySearchSuggestionAndFacebook() throws Exception {
		FriendsActivity hub = Robolectric.setupActivity(FriendsActivity.class);
		int[] ids = { R.id.friends_fb_find, R.id.friends_search, R.id.friends_suggested };
		Class<?>[] screens = { FacebookFriendsActivity.class, SearchFriendsActivity.class, SuggestedFriendsActivity.class };
		for (int i = 0; i < 3; i++) {
			hub.findViewById(ids[i]).performClick();
			// getNextStartedActivity takes the started intents in order, one per click.
			assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
		}
		View screen = search("nguyen");
		// The backend folds accents and case, so "nguyen" matches only Lan Nguyen among the other
		// users.
		assertEquals("Lan Nguyen;", names(screen));
		AdapterView<?> list = (AdapterView<?>) search(screen, "nobody").findViewById(R.id.user_list);
		Jobs.await(() -> list.getCount() == 0);
		assertEquals(hub.getString(R.string.no_users), shown(screen, R.id.noresult));
		// a search after one without network
		ConnectivityManager cm = (ConnectivityManager) hub.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// This search runs offline. The next search, back online, must show rows and a visible
		// list again, not stay in the error state.
		search(screen, "lan");
		shadowOf(cm).setActiveNetworkInfo(online);
		assertEquals("Lan Nguyen;", names(search(screen, "lan")));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(hub.getString(R.string.no_users), shown(search(screen, "nobody"), R.id.noresult));
		// getFeaturedUsers leaves out uid 1 and sorts by follower count, most first.
		assertEquals("Lan Nguyen;Hung Pham;Mai Hoang;Tom Baker;", names(root(SuggestedFriendsActivity.class)));
		assertEquals("Lan Nguyen;Hung Pham;", names(root(FacebookFriendsActivity.class)));
	}

	/** Opens a listed user's profile, follows there, comes back, and sees the row refreshed. */
	static void followOnProfileRefreshes(View v, int i) throws Exception {
		AdapterView<?> l = (AdapterView<?>) v.findViewById(R.id.user_list);
		// Waits for row i before clicking it.
		row(v, R.id.user_list, i);
		l.performItemClick(l.getChildAt(i), i, i);
		Activity a = (Activity) l.getContext();
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, started.intent).setup().get();
		// performClick returns true only once the follow button has a click listener, so this
		// retries until the profile has loaded.
		Jobs.await(() -> p.findViewById(R.id.followBtn).performClick()); // once the profile has loaded
		// Back is pressed until the result carries MODIFIED true, which marks that the follow
		// reached the server.
		Jobs.await(() -> { // back once the server has confirmed
			p.onBackPressed();
			return shadowOf(p).getResultIntent().getBooleanExtra("MODIFIED", false);
		});
		// Hands the profile's result back to the list screen, as Android would on return.
		shadowOf(a).receiveResult(started.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		// The list must reload row i with isFollowing "true".
		Jobs.await(() -> ((User) l.getItemAtPosition(i)).isFollowing().equals("true"));
	}

	@Test
	public void searchAndSuggestedRefreshAfterAFollowOnTheProfile() throws Exception {
		// Mai is the only match for "mai", at row 0, and is not followed by uid 1.
		followOnProfileRefreshes(search("mai"), 0);
		followOnProfileRefreshes(root(SuggestedFriendsActivity.class), 3);
	}

	@Test
	public void withoutNetworkTheScreensSayNetworkError() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// No active network for the whole application, so every screen below starts offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String error = app.getString(R.string.network_error);
		assertEquals(error, shown(tab(profile("5"), 4), R.id.noresult));
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		for (View v : new View[] { search("lan"), root(SuggestedFriendsActivity.class), root(FacebookFriendsActivity.class) })
			assertEquals(error, shown(v, R.id.noresult));
	}
}
