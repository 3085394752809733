/*
 * Drives the place screens under Robolectric against the backend replacement, reset to its seed
 * before each test: place lists in their nearby, recommend, top_rated, search and bookmarks modes,
 * the four-page place view, and the suggestion, submission, random place, directions and location
 * picker screens. Helpers fake the device: locate sets a last known network location, offline
 * drops the active network, shake sends one accelerometer event. Lists are read by rendering each
 * adapter row and joining its visible texts, so a hidden field drops out of the string. Timing
 * cases hold an AsyncTask's work through ShadowPausedAsyncTask's executor and move the looper's
 * clock, to put an answer after a timer, a pause, a recreation or a logout.
 */
package com.draleza.eateries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.Closeable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.FoursquareSession;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The place jobs, through the real screens against the backend replacement. The test location
 * is 21.0285,105.8524.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceTest {
	Context app;

	@Before
	public void setUp() throws Exception {
		Jobs.backend();
		app = RuntimeEnvironment.getApplication();
		// An accelerometer is registered so that shake's getDefaultSensor call has a sensor to put
		// in its event.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/**
	 * Only the last known location is set and no update is sent; tests that never call locate run
	 * with no location at all.
	 */
	void locate(double lat, double lng) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	void offline() {
		// A null active network is how the shadow reports no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	<T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	PlaceListActivity list(String tag, String key) throws Exception {
		return loaded(start(PlaceListActivity.class, new Intent().putExtra("TAG", tag).putExtra("KEYWORD", key)));
	}

	PlaceListActivity loaded(final PlaceListActivity a) throws Exception {
		// The progress view going away marks the load as answered, whether with rows, a message or
		// an error.
		Jobs.await(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
		return a;
	}

	/** The place a search finds first, opened from its row. */
	PlaceViewActivity open(String key) throws Exception {
		PlaceListActivity a = list("search", key);
		((AdapterView<?>) a.findViewById(R.id.spotListView)).performItemClick(null, 1, 0);
		return start(PlaceViewActivity.class, shadowOf(a).getNextStartedActivity());
	}

	View page(FragmentActivity a, int tab) {
		// Tabs 0 to 3 are the info, menu, reviews and photos pages, as the tests below use them.
		return ((FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter()).getItem(tab).getView();
	}

	/** The rows of a list as shown, their texts joined by "|". */
	List<String> rows(View root, int list, int... ids) {
		AdapterView<?> lv = (AdapterView<?>) root.findViewById(list);
		List<String> l = new ArrayList<String>();
		// Positions whose item is null are skipped, so only rows with data are counted; each is
		// rendered fresh, with no convertView.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getItemAtPosition(i) != null)
				l.add(texts(lv.getAdapter().getView(i, null, lv), ids));
		return l;
	}

	/** Place rows: name and, for lists around a location, distance. */
	List<String> rows(View root) {
		return rows(root, R.id.spotListView, R.id.place_name, R.id.place_distance);
	}

	List<String> rows(Activity a) {
		return rows(a.getWindow().getDecorView());
	}

	String texts(View root, int... ids) {
		String s = "";
		// Only visible views count: a place row with its distance shown gives "Phở Thìn|1.2 km",
		// while a row whose distance is hidden gives the name alone.
		for (int id : ids)
			if (root.findViewById(id).getVisibility() == View.VISIBLE)
				s += (s.isEmpty() ? "" : "|") + ((TextView) root.findViewById(id)).getText();
		return s;
	}

	String text(Activity a, int id) {
		return texts(a.getWindow().getDecorView(), id);
	}

	GoogleMap map(FragmentActivity a) {
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	void at(LatLng p, double lat, double lng) {
		// Coordinates must match to within 1e-6 degrees.
		assertEquals(lat, p.latitude, 1e-6);
		assertEquals(lng, p.longitude, 1e-6);
	}

	void toast(final Object text) throws Exception {
		// An Integer is read as a string resource id and anything else as the literal text; the
		// wait ends when the latest toast equals it.
		Jobs.await(() -> (text instanceof Integer ? app.getString((Integer) text) : text).equals(ShadowToast.getTextOfLatestToast()));
	}

	void sort(PlaceListActivity a, int by) {
		// The sort button is reached through the overflow, so the overflow is opened first; by is
		// the option tapped in the sort dialog.
		a.findViewById(R.id.overflowBtn).performClick();
		a.findViewById(R.id.sortBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(by).performClick();
	}

	@Test
	public void listsAroundTheDeviceShowDistancesPinsAndSortOrders() throws Exception {
		locate(21.0285, 105.8524);
		final PlaceListActivity a = list("nearby", null);
		List<String> near = rows(a);
		// 11 places around the test location, nearest first: two at 0.5 km lead and Phở Thìn is
		// last at 1.2 km.
		assertEquals(11, near.size());
		assertEquals(Arrays.asList("Kem Tràng Tiền|0.5 km", "Nhà Hàng Nhật Sakura|0.5 km", "Tiệm Bánh Hàng Bè|0.6 km", "Cà Phê Giảng|0.6 km"), near.subList(0, 4));
		assertEquals("Phở Thìn|1.2 km", near.get(10));
		a.findViewById(R.id.mapBtn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.map).getVisibility());
		List<Marker> pins = map(a).getMarkers();
		// One pin more than the 11 rows, because pin 0 marks the device; pin k belongs to row k -
		// 1.
		assertEquals(12, pins.size());
		assertEquals(a.getString(R.string.map_here), pins.get(0).getTitle());
		assertEquals(Arrays.asList(R.drawable.pin_icecream, R.drawable.pin_res, R.drawable.pin_bakery, R.drawable.pin_cafe),
				Arrays.asList(pins.get(1).getIconResource(), pins.get(2).getIconResource(), pins.get(3).getIconResource(), pins.get(4).getIconResource()));
		// a pin's info window opens its place
		a.getWindow().getDecorView().findViewWithTag(pins.get(3)).performClick();
		Jobs.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals("Tiệm Bánh Hàng Bè", shadowOf(a).getNextStartedActivity().getStringExtra("NAME"));
		// recommendations by score, rating, distance, then by score again
		PlaceListActivity r = list("recommend", null);
		List<String> score = rows(r);
		// In score order Tiệm Bánh Hàng Bè at 0.6 km comes after Bánh Mì 25 at 0.9 km, so distance
		// is not what orders this list.
		assertEquals(Arrays.asList("Cà Phê Giảng|0.6 km", "Bánh Mì 25|0.9 km", "Tiệm Bánh Hàng Bè|0.6 km"), score.subList(0, 3));
		sort(r, R.id.sort_rating);
		assertEquals(Arrays.asList("Cà Phê Giảng|0.6 km", "Bánh Mì 25|0.9 km", "Bún Chả Hương Liên|1.2 km"), rows(r).subList(0, 3));
		sort(r, R.id.sort_distance);
		// Sorted by distance the recommendations equal the nearby list row for row, and sorting by
		// score again restores the first order exactly.
		assertEquals(near, rows(r));
		sort(r, R.id.sort_score);
		assertEquals(score, rows(r));
	}

	@Test
	public void topRatedSearchAndBookmarksListTheirPlaces() throws Exception {
		Jobs.loginAsMinh();
		// The login is needed for the bookmarks list at the end.
		List<String> top = rows(list("top_rated", null));
		assertEquals(12, top.size());
		assertEquals(Arrays.asList("Cà Phê Giảng", "Bánh Mì 25", "Bún Chả Hương Liên"), top.subList(0, 3));
		// by address (Hang Ca), by name and address (Hàng Bè), by name (Nhà Hàng)
		assertEquals(Arrays.asList("Bánh Mì 25", "Tiệm Bánh Hàng Bè", "Nhà Hàng Nhật Sakura"), rows(list("search", " hang ")));
		assertEquals(Arrays.asList("Chả Cá Lã Vọng", "Quán Ăn Ngon"), rows(list("bookmarks", null)));
	}

	@Test
	public void aReloadLeftBeforeItsAnswerRunsAgainOnReturn() throws Exception {
		ActivityController<PlaceListActivity> c = Robolectric.buildActivity(PlaceListActivity.class, new Intent().putExtra("TAG", "top_rated")).setup();
		loaded(c.get());
		// back from a place that changed, and away again before the reload answers
		ShadowPausedAsyncTask.overrideExecutor(r -> {});
		// Request code 2 with MODIFIED true is the return from a place that changed.
		c.get().onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("MODIFIED", true));
		ShadowPausedAsyncTask.overrideExecutor(null);
		c.pause().resume();
		// Only a reload on resume can bring the list back to all 12 top-rated places.
		assertEquals(12, rows(loaded(c.get())).size());
	}

	@Test
	public void emptyAnswersShowTheListsMessage() throws Exception {
		// A search message ends with the keyword in quotes.
		assertEquals(app.getString(R.string.no_result) + " \"sushi bar\"", text(list("search", "sushi bar"), R.id.searchResult));
		// User 4 is stored as the logged-in user, so the empty bookmarks are user 4's.
		new DatabaseHandler(app).addUser("mai@example.com", "Mai Hoang", "4", "none", "1995-11-30", "Vietnam", "Citizen", "");
		assertEquals(app.getString(R.string.no_bookmarks), text(list("bookmarks", null), R.id.searchResult));
		// nothing within 2 km of Ho Chi Minh City
		locate(10.7769, 106.7009);
		// Only the start is compared, since more text follows the message.
		assertTrue(text(list("recommend", null), R.id.searchResult).startsWith(app.getString(R.string.no_rec)));
	}

	@Test
	public void pickingAPointRecomputesNearbyFromIt() throws Exception {
		// No locate call here, so the nearby list has no location and answers with the GPS error
		// and its link.
		ActivityController<PlaceListActivity> c = Robolectric.buildActivity(PlaceListActivity.class, new Intent().putExtra("TAG", "nearby")).setup();
		PlaceListActivity a = loaded(c.get());
		TextView t = (TextView) a.findViewById(R.id.searchResult);
		assertTrue(t.getText().toString().startsWith(a.getString(R.string.gps_error)));
		((Spanned) t.getText()).getSpans(0, t.length(), ClickableSpan.class)[0].onClick(t);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		SelectLocationActivity s = start(SelectLocationActivity.class, pick);
		// the pin dragged near Lẩu Nướng Seoul
		map(s).getMarkers().get(0).setPosition(new LatLng(21.03, 105.80));
		s.findViewById(R.id.doneBtn).performClick();
		// Paused before the result is delivered and resumed after, in the order of a real return
		// from the picker.
		c.pause();
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		loaded(c.resume().get());
		// The list is recomputed around the picked point, not the device, which is what puts Lẩu
		// Nướng Seoul first.
		assertEquals("Lẩu Nướng Seoul|0.4 km", rows(a).get(0));
	}

	@Test
	public void advancedExploreListsOnlyTheMatchingPlaces() throws Exception {
		AdvancedExploreActivity e = start(AdvancedExploreActivity.class, new Intent().putExtra("LAT", 21.0285).putExtra("LNG", 105.8524));
		((Spinner) e.findViewById(R.id.select_purpose)).setSelection(2);
		((Spinner) e.findViewById(R.id.select_occasion)).setSelection(3);
		((Spinner) e.findViewById(R.id.select_cuisine)).setSelection(3);
		((SeekBar) e.findViewById(R.id.select_price)).setProgress(100);
		// The looper is idled so that any work the selections posted has run before OK is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		e.findViewById(R.id.btn_ok).performClick();
		// family dinners, Vietnamese, up to 100,000 VND, within 2 km: not Kem Tràng Tiền (no dinners), Chả Cá Lã Vọng
		// (from 170,000) nor Lẩu Nướng Seoul (Korean, 5.5 km away)
		assertEquals(Arrays.asList("Quán Ăn Ngon|0.9 km"), rows(loaded(start(PlaceListActivity.class, shadowOf(e).getNextStartedActivity()))));
	}

	@Test
	public void placeViewShowsInfoMenuReviewsAndPhotosAndTakesAReport() throws Exception {
		PlaceViewActivity v = open("bun cha");
		final View info = page(v, 0), menu = page(v, 1), reviews = page(v, 2), photos = page(v, 3);
		// The info page's six texts, joined in the order the ids are given.
		assertEquals("Bún Chả Hương Liên|24 Le Van Huu, Hai Ba Trung|4.4|211 ratings|40,000 - 90,000 VND|8:00 - 20:30",
				texts(info, R.id.info_name, R.id.info_add, R.id.info_rate, R.id.rating_no, R.id.info_price, R.id.info_open));
		// The place screen's first marker sits at the place itself.
		at(map(v).getMarkers().get(0).getPosition(), 21.018, 105.8538);
		// The photo must leave its ic_res placeholder and the menu, reviews and photos pages fill
		// later, so all four are awaited together before any content is checked.
		Jobs.await(() -> shadowOf(((ImageView) info.findViewById(R.id.itemPhoto)).getDrawable()).getCreatedFromResId() != R.drawable.ic_res
				&& rows(menu, R.id.menuView).size() == 2 && rows(reviews, R.id.reviewListView).size() == 1 && rows(photos, R.id.photoGridView).size() == 1);
		assertEquals("Bun cha|40,000 VND", rows(menu, R.id.menuView, R.id.dish_name, R.id.dish_price).get(0));
		assertEquals("Lan Nguyen|The best bún chả in town, get the crab spring rolls too.", rows(reviews, R.id.reviewListView, R.id.username, R.id.rev_content).get(0));
		// The grid is checked through its Photo item rather than a rendered cell.
		assertEquals("Bún chả for two", ((Photo) ((AdapterView<?>) photos.findViewById(R.id.photoGridView)).getItemAtPosition(0)).getCaption());
		// call, website and a reported problem
		info.findViewById(R.id.info_call).performClick();
		Intent call = shadowOf(v).getNextStartedActivity();
		// The dial intent carries a tel: URI with the number as stored, spaces included.
		assertEquals(Intent.ACTION_DIAL + " tel: 024 3821 0002", call.getAction() + " " + call.getDataString());
		info.findViewById(R.id.info_web).performClick();
		assertEquals("http://bunchahuonglien.example", shadowOf(v).getNextStartedActivity().getDataString());
		info.findViewById(R.id.reportBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.report_closed).performClick();
		toast(R.string.report_sent);
		String row = backend.Backend.rows("suggestions");
		// The problem is stored as the text of R.string.closed, so the expected value is read from
		// the same resource.
		assertTrue(row, row.contains("\"pid\":\"2\"") && row.contains("\"problem\":\"" + app.getString(R.string.closed) + "\""));
		// a place with no menu
		final View none = page(start(PlaceViewActivity.class, new Intent(v.getIntent()).putExtra("MID", "13")), 1);
		Jobs.await(() -> texts(none, R.id.noMenu).equals(app.getString(R.string.no_menu)));
	}

	@Test
	public void loveAndBookmarkChangeTheServerAndTheLists() throws Exception {
		Jobs.loginAsMinh();
		PlaceViewActivity v = open("sakura");
		ImageView love = (ImageView) v.findViewById(R.id.loveBtn), mark = (ImageView) v.findViewById(R.id.bookmarkBtn);
		love.performClick();
		toast(R.string.loved);
		mark.performClick();
		toast(R.string.bookmarked);
		// After each toggle the icon shows the opposite action: a loved place shows ic_unlove, a
		// bookmarked one ic_bookmarked.
		assertEquals(Arrays.asList(R.drawable.ic_unlove, R.drawable.ic_bookmarked), icons(love, mark));
		assertTrue(backend.Backend.rows("loves").contains("\"uid\":\"1\",\"pid\":\"11\""));
		assertTrue(rows(list("bookmarks", null)).contains("Nhà Hàng Nhật Sakura"));
		love.performClick();
		toast(R.string.unloved);
		mark.performClick();
		toast(R.string.unbookmarked);
		assertEquals(Arrays.asList(R.drawable.ic_love, R.drawable.ic_bookmark), icons(love, mark));
		// After unloving, user 1's row for place 11 is gone from the server.
		assertFalse(backend.Backend.rows("loves").contains("\"uid\":\"1\",\"pid\":\"11\""));
		assertFalse(rows(list("bookmarks", null)).contains("Nhà Hàng Nhật Sakura"));
	}

	/**
	 * getCreatedFromResId gives the resource id a drawable was loaded from, or -1 when it came
	 * from none.
	 */
	List<Integer> icons(ImageView... views) {
		List<Integer> l = new ArrayList<Integer>();
		for (ImageView v : views)
			l.add(shadowOf(v.getDrawable()).getCreatedFromResId());
		return l;
	}

	@Test
	public void suggestEditStoresTheChangedFields() throws Exception {
		PlaceViewActivity v = open("sakura");
		page(v, 0).findViewById(R.id.suggestBtn).performClick();
		// Without a login the tap only shows a toast and starts no screen.
		assertEquals(app.getString(R.string.suggest_login_toast), ShadowToast.getTextOfLatestToast());
		Jobs.loginAsMinh();
		page(v, 0).findViewById(R.id.suggestBtn).performClick();
		SuggestEditActivity s = start(SuggestEditActivity.class, shadowOf(v).getNextStartedActivity());
		// The opening hours come filled in from the place.
		assertEquals("11:00 - 22:00", text(s, R.id.suggest_open));
		((EditText) s.findViewById(R.id.suggest_open)).setText("10:00 - 23:00");
		s.findViewById(R.id.doneBtn).performClick();
		toast(R.string.suggest_toast);
		assertTrue(s.isFinishing());
		String row = backend.Backend.rows("suggestions");
		// The stored row holds the changed hours together with the place's id and unchanged name.
		assertTrue(row, row.contains("\"pid\":\"11\"") && row.contains("\"open\":\"10:00 - 23:00\"") && row.contains("\"name\":\"Nhà Hàng Nhật Sakura\""));
		offline();
		s.findViewById(R.id.doneBtn).performClick();
		// Checked without waiting, so the toast must come straight from the tap.
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkinConnectsToFoursquareFirst() throws Exception {
		PlaceViewActivity v = open("bun cha");
		page(v, 0).findViewById(R.id.checkinBtn).performClick();
		// no token: Foursquare's sign-in page opens, and signing in sends it to the callback
		WebView web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// The sign-in page is fetched directly with redirects not followed, so its Location
		// header, the callback address, can be handed to the WebViewClient as the WebView would
		// load it.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
		// This toast naming the user shows that the callback connected the account.
		toast("Connected to Foursquare as Minh Tran");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.fsq_shout)).setText("Best bún chả");
		d.findViewById(R.id.fsq_checkin_button).performClick();
		toast("Checked in to Bún Chả Hương Liên");
		assertTrue(backend.Backend.rows("checkins").contains("\"venueId\":\"4b5a6c01f964a520d1b828e4\",\"shout\":\"Best bún chả\",\"broadcast\":\"public\""));
		// a token Foursquare no longer knows
		new FoursquareSession(app).storeAccessToken("token1", "Minh Tran");
		v = start(PlaceViewActivity.class, v.getIntent());
		page(v, 0).findViewById(R.id.checkinBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.fsq_checkin_button).performClick();
		toast("OAuth token invalid or revoked.");
	}

	@Test
	public void submissionStoresThePlaceWithItsPhoto() throws Exception {
		start(RandomPlaceActivity.class, null).findViewById(R.id.menu_submit).performClick();
		// The submit menu checks for a login before anything else.
		assertEquals(app.getString(R.string.submit_login), ShadowToast.getTextOfLatestToast());
		Jobs.loginAsMinh();
		SubmissionActivity s = start(SubmissionActivity.class, null);
		s.findViewById(R.id.place_submit).performClick();
		// An empty form is rejected with place_error2.
		assertEquals(app.getString(R.string.place_error2), ShadowToast.getTextOfLatestToast());
		((EditText) s.findViewById(R.id.place_name)).setText("Bún Bò Nam Bộ");
		((EditText) s.findViewById(R.id.place_add)).setText("67 Hang Dieu, Hoan Kiem");
		((EditText) s.findViewById(R.id.place_price)).setText("60.000 - 70.000");
		((EditText) s.findViewById(R.id.place_open)).setText("7:30 - 22:30");
		// Focusing the cuisine field opens its choice dialog.
		s.findViewById(R.id.place_cuisine).requestFocus();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.findViewById(R.id.cuisine_vn).performClick();
		d.findViewById(R.id.cuisine_ok).performClick();
		((Spinner) s.findViewById(R.id.place_cat)).setSelection(1);
		Jobs.pickPhoto(s, R.id.place_photo_btn);
		s.findViewById(R.id.place_submit).performClick();
		// With every field filled but the confirm box unchecked, the form is rejected with
		// place_error1.
		assertEquals(app.getString(R.string.place_error1), ShadowToast.getTextOfLatestToast());
		s.findViewById(R.id.place_confirm).performClick();
		s.findViewById(R.id.place_submit).performClick();
		toast(R.string.submit_toast);
		assertEquals(DashboardActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		JsonObject row = JsonParser.parseString(backend.Backend.rows("submissions")).getAsJsonArray().get(0).getAsJsonObject();
		String got = "";
		// Each field is followed by "|", so the expected string ends with one.
		for (String k : "uid name address category cuisine price time".split(" "))
			got += row.get(k).getAsString() + "|";
		assertEquals("1|Bún Bò Nam Bộ|67 Hang Dieu, Hoan Kiem|Street food|Vietnamese|60.000 - 70.000|7:30 - 22:30|", got);
		// The 60x40 pick keeps its 3:2 shape at 400 wide: 400 × 40 / 60 = 266.67, stored as 266.
		assertEquals("400x266", Jobs.picture(row.get("photo").getAsString()));
	}

	@Test
	public void shakeShowsARandomPlace() throws Exception {
		final RandomPlaceActivity r = start(RandomPlaceActivity.class, null);
		shake();
		Jobs.await(() -> r.findViewById(R.id.name).isShown() && !r.findViewById(R.id.loading).isShown());
		// the name and address of one place
		String[] shown = texts(r.getWindow().getDecorView(), R.id.name, R.id.address).split("\\|");
		// The places are searched as JSON text: from the shown name to the first "}" is that
		// place's object, which must hold the shown address.
		String places = backend.Backend.rows("places"), place = places.substring(places.indexOf("\"name\":\"" + shown[0] + "\""));
		assertTrue(place.substring(0, place.indexOf("}")).contains("\"address\":\"" + shown[1] + "\""));
		// -1 means the photo's drawable was not loaded from a resource, so it is not one of the
		// app's own drawables.
		assertEquals(-1, shadowOf(((ImageView) r.findViewById(R.id.photo)).getDrawable()).getCreatedFromResId());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be put back after the offline shake.
		NetworkInfo net = cm.getActiveNetworkInfo();
		offline();
		shake();
		// Checked without waiting, so the offline message must come straight from the shake.
		assertEquals(app.getString(R.string.network_error), text(r, R.id.description));
		assertFalse(r.findViewById(R.id.name).isShown());
		// back online, the next place shows with its photo
		shadowOf(cm).setActiveNetworkInfo(net);
		shake();
		Jobs.await(() -> r.findViewById(R.id.name).isShown() && !r.findViewById(R.id.loading).isShown());
		assertTrue(r.findViewById(R.id.photo).isShown());
	}

	/** A shake, 200 ms after the last one counted. */
	void shake() throws Exception {
		Thread.sleep(200);
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 14, 6, 3 }).build());
	}

	@Test
	public void anErrorPageShowsNoPlace() throws Exception {
		final RandomPlaceActivity r = start(RandomPlaceActivity.class, null);
		String before = text(r, R.id.description);
		try (Closeable down = Jobs.failing("/api", false)) { // the server answers with an error page, no JSON
			shake();
			// The progress view hiding marks the shake's request as answered.
			Jobs.await(() -> !r.findViewById(R.id.progress).isShown());
			// The description keeps the text it had before the shake.
			assertEquals(before, text(r, R.id.description));
			assertFalse(r.findViewById(R.id.name).isShown());
			// a list answered so shows its timeout text
			locate(21.0285, 105.8524);
			// A list answered by the same error page shows its timeout text instead.
			assertEquals(app.getString(R.string.timeout), text(list("nearby", null), R.id.searchResult));
		}
	}

	/** With no saved language, a Vietnamese device gets the Vietnamese addresses. */
	@Test
	@Config(qualifiers = "vi")
	public void aVietnameseDeviceShowsTheVietnameseFields() throws Exception {
		// The "vi" qualifier gives the screens a Vietnamese configuration while no language has
		// been saved.
		PlaceListActivity a = list("search", "sakura");
		((AdapterView<?>) a.findViewById(R.id.spotListView)).performItemClick(null, 1, 0);
		// The place screen's address extra is the Vietnamese one.
		assertEquals("16 Lý Thường Kiệt, Hoàn Kiếm", shadowOf(a).getNextStartedActivity().getStringExtra("ADD"));
		final RandomPlaceActivity r = start(RandomPlaceActivity.class, null);
		shake();
		Jobs.await(() -> r.findViewById(R.id.name).isShown() && !r.findViewById(R.id.loading).isShown());
		// The shown address must equal some place's address_vi value.
		assertTrue(backend.Backend.rows("places").contains("\"address_vi\":\"" + text(r, R.id.address) + "\""));
	}

	@Test
	public void directionsDrawTheDrivingAndWalkingRoutes() throws Exception {
		locate(21.0285, 105.8524);
		PlaceViewActivity v = open("bun cha");
		// Tapping the place marker's info window opens the directions screen.
		v.getWindow().getDecorView().findViewWithTag(map(v).getMarkers().get(0)).performClick();
		final LocationActivity l = start(LocationActivity.class, shadowOf(v).getNextStartedActivity());
		l.findViewById(R.id.driveBtn).performClick();
		Jobs.await(() -> !map(l).getPolylines().isEmpty());
		List<LatLng> route = map(l).getPolylines().get(0).getPoints();
		// 12 points run from the device to the place; point 2 keeps the longitude and lowers the
		// latitude, the way south the first step names.
		assertEquals(12, route.size());
		at(route.get(0), 21.0285, 105.8524);
		at(route.get(2), 21.02325, 105.8524);
		at(route.get(route.size() - 1), 21.018, 105.8538);
		// Tapping the text shows the step list.
		l.findViewById(R.id.text).performClick();
		final View root = l.getWindow().getDecorView();
		assertEquals(Arrays.asList("Head south|584 m|1 min", "Turn left|145 m|1 min", "Turn right|584 m|1 min"), steps(root));
		l.findViewById(R.id.walkBtn).performClick();
		// The same 584 m take 1 min driving and 7 mins walking, so the wait ends when the walking
		// answer has replaced the steps.
		Jobs.await(() -> steps(root).get(0).endsWith("7 mins"));
		assertEquals(Arrays.asList("Head south|584 m|7 mins", "Turn left|145 m|2 mins", "Turn right|584 m|7 mins"), steps(root));
		// The walking route replaces the driving one instead of adding a second line.
		assertEquals(1, map(l).getPolylines().size());
	}

	List<String> steps(View root) {
		return rows(root, R.id.instructionList, R.id.step_instruction, R.id.step_distance, R.id.step_duration);
	}

	@Test
	public void directionsWithoutALocationStartFromAPickedPoint() throws Exception {
		final LocationActivity l = start(LocationActivity.class, new Intent().putExtra("LAT", 21.018).putExtra("LNG", 105.8538)
				.putExtra("CAT", "Restaurant").putExtra("NAME", "Bún Chả Hương Liên"));
		l.findViewById(R.id.walkBtn).performClick();
		// With no location, the walk button asks for a point; yes opens the picker for a result.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_yes_button).performClick();
		Intent pick = shadowOf(l).getNextStartedActivityForResult().intent;
		SelectLocationActivity s = start(SelectLocationActivity.class, pick);
		// Done is tapped with the pin left where the picker put it.
		s.findViewById(R.id.doneBtn).performClick();
		shadowOf(l).receiveResult(pick, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		Jobs.await(() -> !map(l).getPolylines().isEmpty());
		// The route starts at the point the picker returned.
		at(map(l).getPolylines().get(0).getPoints().get(0), 21.026325, 105.853376);
		assertEquals("Head south|463 m|6 mins", steps(l.getWindow().getDecorView()).get(0));
	}

	@Test
	public void aRetriedMenuOutlivesTheFirstRequestsTimerAndAPause() throws Exception {
		Intent bunCha = open("bun cha").getIntent();
		// an error page for the first request
		ActivityController<PlaceViewActivity> c;
		View menu, retry;
		// Only URLs holding "rquest=getMenu" reach the failing server.
		try (Closeable down = Jobs.failing("rquest=getMenu", false)) {
			c = Robolectric.buildActivity(PlaceViewActivity.class, bunCha).setup();
			menu = page(c.get(), 1);
			retry = menu.findViewById(R.id.retryBtn);
			Jobs.await(() -> retry.getVisibility() == View.VISIBLE);
		}
		// retried 10 s later, still waiting for its answer when the first request's 30 s are up, then paused
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		ShadowPausedAsyncTask.overrideExecutor(r -> {});
		// The retry's work is dropped, so it is still unanswered when the timer fires.
		retry.performClick();
		// 20 s more reach the first request's 30 s while the retry waits.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The menu can fill only if the screen loads it again on resume, since the dropped retry
		// never answers.
		c.pause().resume();
		Jobs.await(() -> rows(menu, R.id.menuView).size() == 2);
	}

	@Test
	public void aSuggestionSentAsTheScreenTurnsLeavesNoDialogBehind() throws Exception {
		Jobs.loginAsMinh();
		ActivityController<SuggestEditActivity> c = Robolectric.buildActivity(SuggestEditActivity.class, new Intent().putExtra("PID", "11")).setup();
		List<Runnable> waiting = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		// The send is held, so its progress dialog stays up.
		c.get().findViewById(R.id.doneBtn).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		Dialog sending = ShadowDialog.getLatestDialog();
		// Recreating destroys the screen that showed the dialog, which must not stay showing.
		c.recreate();
		assertFalse(sending.isShowing());
		// The held send still answers with its toast after the screen that sent it is gone.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(waiting.get(0));
		toast(R.string.suggest_toast);
	}

	@Test
	public void aReportSentAsThePlaceTurnsIsStoredWithoutACrash() throws Exception {
		ActivityController<PlaceViewActivity> c = Robolectric.buildActivity(PlaceViewActivity.class, open("bun cha").getIntent()).setup();
		List<Runnable> waiting = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		page(c.get(), 0).findViewById(R.id.reportBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.report_closed).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		c.recreate();
		AsyncTask.THREAD_POOL_EXECUTOR.execute(waiting.get(0));
		// The held runnable is the task's Future, so done means the background work has finished;
		// the idle below then delivers its result to the destroyed screen.
		Jobs.await(() -> ((Future<?>) waiting.get(0)).isDone());
		shadowOf(Looper.getMainLooper()).idle();
		// Reaching this check means that delivery did not crash, and the report was stored.
		assertTrue(backend.Backend.rows("suggestions").contains("\"pid\":\"2\""));
	}

	@Test
	public void aPictureWithNoFilePathIsLeftOutOfTheSubmission() throws Exception {
		Jobs.loginAsMinh();
		ActivityController<SubmissionActivity> c = Robolectric.buildActivity(SubmissionActivity.class).setup();
		SubmissionActivity s = c.get();
		// from a provider that answers no cursor, then from one whose cursor has no file path
		Jobs.choose(s, R.id.place_photo_btn, Uri.parse("content://cloud/photos/1"));
		RoboCursor named = new RoboCursor();
		named.setColumnNames(Arrays.asList(MediaStore.Images.Media.DISPLAY_NAME));
		named.setResults(new Object[][] { { "bun-bo.jpg" } });
		// A cursor with a display name but no DATA column, so it gives no file path.
		shadowOf(s.getContentResolver()).setCursor(Uri.parse("content://cloud/photos/2"), named);
		Jobs.choose(s, R.id.place_photo_btn, Uri.parse("content://cloud/photos/2"));
		// Neither pick fills the path field.
		assertEquals("", text(s, R.id.place_photo_path));
		// The same text goes into every field, which is enough to fill the form.
		for (int field : new int[] { R.id.place_name, R.id.place_add, R.id.place_price, R.id.place_cuisine, R.id.place_open })
			((EditText) s.findViewById(field)).setText("Bún Bò Nam Bộ");
		s.findViewById(R.id.place_confirm).performClick();
		// sent as a logout closes the screen
		List<Runnable> waiting = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		// The submission's work is held while the screen is closed.
		s.findViewById(R.id.place_submit).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		Dialog sending = ShadowDialog.getLatestDialog();
		// The logout broadcast closes the screen; the idle delivers it.
		s.sendBroadcast(new Intent("com.package.ACTION_LOGOUT"));
		shadowOf(Looper.getMainLooper()).idle();
		// The screen is taken down to destroy while the submission still waits.
		c.pause().stop().destroy();
		assertFalse(sending.isShowing());
		AsyncTask.THREAD_POOL_EXECUTOR.execute(waiting.get(0));
		toast(R.string.submit_toast);
		// With no file path, the submission is stored with "none" as its photo.
		assertEquals("none", JsonParser.parseString(backend.Backend.rows("submissions")).getAsJsonArray().get(0).getAsJsonObject().get("photo").getAsString());
	}
}
