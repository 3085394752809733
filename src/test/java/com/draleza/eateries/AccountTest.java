package com.draleza.eateries;

import static com.draleza.eateries.Jobs.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draleza.eateries.library.DatabaseHandler;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

/**
 * The account jobs, through the real screens against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Runs before every test; the tests read and change backend rows through it.
		Jobs.backend();
	}

	@Test
	public void launcherSendsANewVisitorToWelcomeAndAStoredUserToTheDashboard() {
		// A finishing dashboard that starts Welcome means no stored user was found.
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		assertTrue(dashboard.isFinishing());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		// With a stored user the dashboard stays open and starts nothing.
		Jobs.loginAsMinh();
		dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		assertFalse(dashboard.isFinishing());
		assertNull(shadowOf(dashboard).getNextStartedActivity());
	}

	@Test
	public void loginStoresTheUserAndGreetsThemOnTheDashboard() throws Exception {
		LoginActivity login = login("minh@example.com", "wrong");
		// A wrong password shows user_error1 and keeps the login screen open.
		awaitToast(R.string.user_error1);
		assertFalse(login.isFinishing());
		login = login("minh@example.com", "minh123");
		Intent next = awaitNext(login);
		// The user must be stored locally, not only greeted.
		assertEquals("Minh Tran", new DatabaseHandler(app).getUserDetails().get("name"));
		assertEquals("Welcome Minh Tran!", text(open(next), R.id.welcome));
		// no network: nothing is sent
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The toast is checked without waiting: with no network nothing is sent, so it shows on
		// the click.
		login("lan@example.com", "lan123");
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerCreatesTheUserWithBirthdayCountryPurposeAndPhoto() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.profileEmail, "thu@example.com");
		type(register, R.id.profileName, "Thu Le");
		type(register, R.id.regPassword, "thu123");
		type(register, R.id.profileNat, "Japan");
		((Spinner) register.findViewById(R.id.profilePurpose)).setSelection(1);
		// Months are 1-based here; the screen shows d/m/yyyy, the backend gets yyyy-m-d without
		// padding.
		pickDate(register, 1995, 7, 15);
		assertEquals("15/7/1995", text(register, R.id.profileBday));
		Jobs.pickPhoto(register, R.id.select_ava_btn);
		click(register, R.id.btnRegister);
		Intent next = awaitNext(register);
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
		JSONObject thu = row("users", "email", "thu@example.com");
		assertEquals("Thu Le thu123 1995-7-15 Japan business", values(thu, "name password bday country purpose"));
		// The stored avatar must measure 400x266.
		assertEquals("400x266", Jobs.picture(thu.getString("avatar")));
		assertEquals("Thu Le", new DatabaseHandler(app).getUserDetails().get("name"));
		// an email in use
		register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.profileEmail, "lan@example.com");
		type(register, R.id.profileName, "Lan");
		type(register, R.id.regPassword, "x");
		click(register, R.id.btnRegister);
		// Registering with an email in use shows user_error2.
		awaitToast(R.string.user_error2);
		// Terms and Privacy, labelled Register, and back
		for (int row : new int[] { R.id.regTerms, R.id.regPrivacy }) {
			click(register, row);
			Activity page = open(shadowOf(register).getNextStartedActivity());
			assertEquals(app.getString(R.string.register), text(page, R.id.label));
			click(page, R.id.backBtn);
			assertTrue(page.isFinishing());
		}
	}

	@Test
	public void resetPasswordAnswersForKnownAndUnknownEmails() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each case pairs an email with the name of the string resource expected in answer.
		for (String[] c : new String[][] { { "mai@example.com", "reset_success" }, { "nobody@example.com", "reset_error1" } }) {
			click(login, R.id.btnResetPass);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) ask.findViewById(R.id.address_to_mail)).setText(c[0]);
			ask.findViewById(R.id.alert_ok_button).performClick();
			String message = app.getString(app.getResources().getIdentifier(c[1], "string", app.getPackageName()));
			// The answer comes back asynchronously, in the latest alert's message view.
			await(() -> {
				TextView shown = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_dialog_message);
				return shown != null && shown.getText().toString().equals(message);
			});
		}
		// A known email must end with a changed password.
		assertFalse(row("users", "email", "mai@example.com").getString("password").equals("mai123"));
	}

	@Test
	public void aGuestGetsTheDashboardAndLoginToastsForNetworkSubmitAndBookmarks() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btnSkipfromLogin);
		Activity dashboard = open(shadowOf(login).getNextStartedActivity());
		assertEquals(app.getString(R.string.login_button), text(dashboard, R.id.welcome));
		int[][] tiles = { { R.id.dashboard_network, R.string.feed_login }, { R.id.dashboard_submit, R.string.submit_login },
				{ R.id.dashboard_bookmarks, R.string.bookmark_login } };
		// Each guest tap gives its own login toast.
		for (int[] t : tiles) {
			click(dashboard, t[0]);
			assertEquals(app.getString(t[1]), ShadowToast.getTextOfLatestToast());
		}
		// None of the three tiles opens a screen for a guest.
		assertNull(shadowOf(dashboard).getNextStartedActivity());
	}

	@Test
	public void theFlagsAndTheSettingsDialogReloadTheScreenInTheOtherLanguage() throws Exception {
		Class<?>[] classes = { WelcomeActivity.class, LoginActivity.class };
		int[] loginButtons = { R.id.w_loginBtn, R.id.btnLogin };
		for (int i = 0; i < 2; i++) {
			Activity screen = open(new Intent(app, classes[i]));
			// Vietnamese, then back to English; each flag starts a fresh copy of the screen.
			for (Object[] flag : new Object[][] { { R.id.viBtn, "Đăng nhập" }, { R.id.enBtn, "Log in" } }) {
				click(screen, (Integer) flag[0]);
				screen = open(shadowOf(screen).getNextStartedActivity());
				assertEquals(flag[1], text(screen, loginButtons[i]));
			}
		}
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (Object[] lang : new Object[][] { { R.id.lang_vi, "Cài đặt" }, { R.id.lang_en, "Settings" } }) {
			// The language dialog restarts Settings too, with the label in the new language.
			click(settings, R.id.setting_language);
			ShadowAlertDialog.getLatestAlertDialog().findViewById((Integer) lang[0]).performClick();
			settings = open(shadowOf(settings).getNextStartedActivity());
			assertEquals(lang[1], text(settings, R.id.label));
		}
	}

	@Test
	public void theDashboardPinsTheUserAndOpensEachTileAndSearch() throws Exception {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(21.0285);
		here.setLongitude(105.8524);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Network is the only provider enabled, so GPSTracker takes its fix from it.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		Jobs.loginAsMinh();
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		GoogleMap map = ((SupportMapFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Only the user's pin is on the map.
		assertEquals(1, map.getMarkers().size());
		Marker pin = map.getMarkers().get(0);
		assertEquals("You are here!", pin.getTitle());
		assertEquals(21.0285, pin.getPosition().latitude, 1e-9);
		assertEquals(105.8524, pin.getPosition().longitude, 1e-9);
		// Each tile opens its screen with the TAG extra it lists by; null where no TAG is sent.
		Object[][] tiles = { { R.id.dashboard_explore, PlaceListActivity.class, "recommend" }, { R.id.dashboard_top_rated, PlaceListActivity.class, "top_rated" },
				{ R.id.dashboard_nearby, PlaceListActivity.class, "nearby" }, { R.id.dashboard_bookmarks, PlaceListActivity.class, "bookmarks" },
				{ R.id.dashboard_random, RandomPlaceActivity.class, null }, { R.id.dashboard_network, FeedActivity.class, null },
				{ R.id.dashboard_submit, SubmissionActivity.class, null }, { R.id.dashboard_settings, SettingsActivity.class, null } };
		for (Object[] t : tiles) {
			click(dashboard, (Integer) t[0]);
			Intent next = shadowOf(dashboard).getNextStartedActivity();
			assertEquals(((Class<?>) t[1]).getName(), next.getComponent().getClassName());
			assertEquals(t[2], next.getStringExtra("TAG"));
		}
		click(dashboard, R.id.search_icon);
		type(dashboard, R.id.search_edit, "pho");
		// Enter submits the search with the typed keyword.
		dashboard.findViewById(R.id.search_edit).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Intent search = shadowOf(dashboard).getNextStartedActivity();
		assertEquals("search", search.getStringExtra("TAG"));
		assertEquals("pho", search.getStringExtra("KEYWORD"));
	}

	@Test
	public void editAccountSavesOnTheServerAndLocallyAndTheScreenShowsIt() throws Exception {
		Jobs.loginAsMinh();
		Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		type(account, R.id.profileName, "Minh T. Tran");
		type(account, R.id.profileBio, "Noodles daily");
		type(account, R.id.profileNat, "Japan");
		((Spinner) account.findViewById(R.id.profilePurpose)).setSelection(1);
		pickDate(account, 1991, 2, 3);
		Jobs.pickPhoto(account, R.id.select_ava_btn);
		click(account, R.id.saveBtn);
		Intent next = awaitNext(account);
		// The saved toast shows before the next screen starts.
		assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		JSONObject minh = row("users", "uID", "1");
		assertEquals("Minh T. Tran 1991-2-3 Japan business Noodles daily", values(minh, "name bday country purpose bio"));
		assertEquals("400x266", Jobs.picture(minh.getString("avatar")));
		// The next screen must read back the saved values.
		account = open(next);
		assertEquals("Minh T. Tran", text(account, R.id.profileName));
		assertEquals("Noodles daily", text(account, R.id.profileBio));
		assertEquals("Japan", text(account, R.id.profileNat));
		// Shown as d/m/yyyy though stored as yyyy-m-d.
		assertEquals("3/2/1991", text(account, R.id.profileBday));
		assertEquals(1, ((Spinner) account.findViewById(R.id.profilePurpose)).getSelectedItemPosition());
		// The local copy must hold the new avatar too.
		assertEquals(minh.getString("avatar"), new DatabaseHandler(app).getUserDetails().get("ava"));
	}

	@Test
	public void anAvatarFromAProviderWithNoFilePathIsSavedOnAccountAndRegister() throws Exception {
		Jobs.loginAsMinh();
		Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// decoding no file gives no bitmap, as on a device
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// The picture has no file path, so the bytes must come through the provider's stream.
		pickPhotoWithNoPath(account);
		click(account, R.id.saveBtn);
		awaitNext(account);
		assertEquals("400x266", Jobs.picture(row("users", "uID", "1").getString("avatar")));
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.profileEmail, "thu@example.com");
		type(register, R.id.profileName, "Thu Le");
		type(register, R.id.regPassword, "thu123");
		pickPhotoWithNoPath(register);
		click(register, R.id.btnRegister);
		awaitNext(register);
		assertEquals("400x266", Jobs.picture(row("users", "email", "thu@example.com").getString("avatar")));
	}

	@Test
	public void theBirthdayPickerAndThePickedDateOutliveARotation() throws Exception {
		// Thu registers, then edits her account
		ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
		type(register.get(), R.id.profileEmail, "thu@example.com");
		type(register.get(), R.id.profileName, "Thu Le");
		type(register.get(), R.id.regPassword, "thu123");
		// The birthday picker must survive a rotation, and the picked date a second one.
		pickDateAcrossRotations(register, 1995, 7, 15);
		click(register.get(), R.id.btnRegister);
		awaitNext(register.get());
		assertEquals("1995-7-15", row("users", "email", "thu@example.com").getString("bday"));
		ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class).setup();
		pickDateAcrossRotations(account, 1996, 8, 16);
		click(account.get(), R.id.saveBtn);
		awaitNext(account.get());
		assertEquals("1996-8-16", row("users", "email", "thu@example.com").getString("bday"));
	}

	@Test
	public void changePasswordChecksTheNewPairAndTheCurrentOne() throws Exception {
		Jobs.loginAsMinh();
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, R.id.setting_password);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A mismatched new pair, a wrong current password, then a valid change; only the last
		// closes the dialog.
		String[][] tries = { { "minh123", "new1", "new2", "new_password_error" }, { "wrong", "new1", "new1", "user_error4" },
				{ "minh123", "new1", "new1", "passSaved" } };
		for (String[] t : tries) {
			((EditText) dialog.findViewById(R.id.dialog_pass)).setText(t[0]);
			((EditText) dialog.findViewById(R.id.dialog_new_pass)).setText(t[1]);
			((EditText) dialog.findViewById(R.id.dialog_re_pass)).setText(t[2]);
			dialog.findViewById(R.id.save_button).performClick();
			awaitToast(app.getResources().getIdentifier(t[3], "string", app.getPackageName()));
			assertEquals(t[3].equals("passSaved"), !dialog.isShowing());
		}
		// Only the valid try reaches the backend.
		assertEquals("new1", row("users", "uID", "1").getString("password"));
	}

	@Test
	public void settingsAndTheSideMenuOpenTheirScreensShareAndRate() throws Exception {
		Jobs.loginAsMinh();
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Object[][] entries = { { R.id.menu_network, FeedActivity.class, null }, { R.id.menu_explore, PlaceListActivity.class, "recommend" },
				{ R.id.menu_top_rated, PlaceListActivity.class, "top_rated" }, { R.id.menu_nearby, PlaceListActivity.class, "nearby" },
				{ R.id.menu_bookmark, PlaceListActivity.class, "bookmarks" }, { R.id.menu_random, RandomPlaceActivity.class, null },
				{ R.id.menu_submit, SubmissionActivity.class, null }, { R.id.menu_settings, SettingsActivity.class, null },
				{ R.id.menu_profile, ProfileActivity.class, null }, { R.id.setting_account, AccountActivity.class, null },
				{ R.id.setting_friends, FriendsActivity.class, null } };
		for (Object[] e : entries) {
			// The side menu is opened before each entry.
			click(settings, R.id.homeBtn);
			click(settings, (Integer) e[0]);
			Intent next = shadowOf(settings).getNextStartedActivity();
			assertEquals(((Class<?>) e[1]).getName(), next.getComponent().getClassName());
			assertEquals(e[2], next.getStringExtra("TAG"));
		}
		click(settings, R.id.setting_share);
		// Share goes through a chooser; the shared intent is its EXTRA_INTENT.
		Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.app_url), share.getStringExtra(Intent.EXTRA_TEXT));
		click(settings, R.id.setting_rate);
		assertEquals("market://details?id=com.draleza.eateries", shadowOf(settings).getNextStartedActivity().getDataString());
		// From here a started activity must resolve; with nothing to open market links, rate shows
		// pref_rate_error.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(settings, R.id.setting_rate);
		assertEquals(app.getString(R.string.pref_rate_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void foursquareConnectsByOAuthShowsTheNameAndDisconnects() throws Exception {
		Jobs.loginAsMinh();
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// A declined answer first, then a granted one.
		for (String answer : new String[] { "error=access_denied", null }) {
			click(settings, R.id.setting_foursquare);
			// The WebView is the dialog content's first child.
			WebView web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
			// the stand-in's authenticate page sends the browser to the callback with a code
			HttpURLConnection auth = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
			// Redirects off, so the callback is read from Location instead of being followed.
			auth.setInstanceFollowRedirects(false);
			String callback = auth.getHeaderField("Location");
			// Drives the WebViewClient as a navigation would; for the decline, the code and all
			// after it becomes the error.
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, answer == null ? callback : callback.replaceAll("code=.*", answer));
		}
		String connected = app.getString(R.string.fsq_connected);
		// The toast has two spaces before the name; the summary uses a period after it.
		await(() -> (connected + "  Minh Tran").equals(ShadowToast.getTextOfLatestToast()));
		// The declined error reaches onFail and is shown.
		assertTrue(ShadowToast.showedToast("access_denied"));
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(connected + " Minh Tran. " + app.getString(R.string.fsq_disconnect), text(settings, R.id.fsq_sum));
		click(settings, R.id.setting_foursquare);
		// Disconnecting asks first; yes clears the token.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_yes_button).performClick();
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(app.getString(R.string.fsq_connect), text(settings, R.id.fsq_sum));
	}

	@Test
	public void logoutClearsTheUserAndClosesTheOpenScreens() throws Exception {
		Jobs.loginAsMinh();
		Activity[] open = { Robolectric.buildActivity(DashboardActivity.class).setup().get(), Robolectric.buildActivity(AccountActivity.class).setup().get(),
				Robolectric.buildActivity(TermsActivity.class).setup().get(), Robolectric.buildActivity(SettingsActivity.class).setup().get() };
		click(open[3], R.id.setting_logout);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_yes_button).performClick();
		// Lets the queued work run before checking.
		shadowOf(open[3].getMainLooper()).idle();
		assertEquals(0, new DatabaseHandler(app).getRowCount());
		// Every open screen, not only Settings, must finish and go to Welcome.
		for (Activity a : open) {
			assertTrue(a.isFinishing());
			assertEquals(WelcomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void feedbackIsStoredWhenTitleAndMessageAreGiven() throws Exception {
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, R.id.setting_feedback);
		// A guest is told to log in first.
		assertEquals(app.getString(R.string.feedback_login), ShadowToast.getTextOfLatestToast());
		Jobs.loginAsMinh();
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, R.id.setting_feedback);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.feedback_title)).setText("Map");
		// A title with no message is refused with feedback_input; the same dialog takes the retry.
		dialog.findViewById(R.id.alert_yes_button).performClick();
		assertEquals(app.getString(R.string.feedback_input), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.feedback_message)).setText("Show the way home");
		dialog.findViewById(R.id.alert_yes_button).performClick();
		awaitToast(R.string.feedback_sent);
		// Message, then the sender's uid; Minh's is 1.
		assertEquals("Show the way home 1", values(row("feedback", "title", "Map"), "message uid"));
	}

	@Test
	public void termsAndPrivacyLoadTheirPageInTheChosenLanguage() throws Exception {
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, R.id.setting_terms);
		Activity terms = open(shadowOf(settings).getNextStartedActivity());
		assertEquals(app.getString(R.string.menu_settings), text(terms, R.id.label));
		assertEquals(app.getString(R.string.terms_url), shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
		// Switches the language preference without restarting anything; the next page opened must
		// follow it.
		app.getSharedPreferences("language", 0).edit().putString("languageToLoad", "vi").commit();
		click(settings, R.id.setting_privacy);
		Activity privacy = open(shadowOf(settings).getNextStartedActivity());
		assertEquals(app.getString(R.string.privacy_vi_url), shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	private LoginActivity login(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.loginEmail, email);
		type(login, R.id.loginPassword, password);
		click(login, R.id.btnLogin);
		return login;
	}

	/** Picks the date in the screen's birthday picker (month 1-based). */
	private static void pickDate(Activity a, int year, int month, int day) {
		click(a, R.id.btnBday);
		setDate(a, year, month, day);
	}

	/** Sets the date in the birthday picker that is open (month 1-based). */
	private static void setDate(Activity a, int year, int month, int day) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are 0-based.
		picker.updateDate(year, month - 1, day);
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Runs what the positive button posted, so the field is filled on return.
		shadowOf(a.getMainLooper()).idle();
	}

	/** Opens the birthday picker, turns the screen, picks the date there (month 1-based) and turns the screen again. */
	private static void pickDateAcrossRotations(ActivityController<? extends Activity> screen, int year, int month, int day) {
		click(screen.get(), R.id.btnBday);
		// Recreated with the picker open: the picker must come back and still fill the field.
		screen.recreate();
		setDate(screen.get(), year, month, day);
		assertEquals(day + "/" + month + "/" + year, text(screen.get(), R.id.profileBday));
		// The second rotation checks the picked date is kept.
		screen.recreate();
	}

	/** Picks a 60x40 picture from a provider that gives no file path for it (a null DATA column) but serves its bytes. */
	private static void pickPhotoWithNoPath(Activity a) throws Exception {
		Uri uri = Uri.parse("content://cloud/images/7");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		cursor.setResults(new Object[][] { { null } });
		shadowOf(a.getContentResolver()).setCursor(uri, cursor);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Real PNG bytes, so decoding the stream gives a bitmap even with invalid data refused.
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		Jobs.choose(a, R.id.select_ava_btn, uri);
	}

	/** The backend row whose key holds the value. */
	private static JSONObject row(String table, String key, String value) throws Exception {
		// Linear search; the first match wins.
		JSONArray rows = new JSONArray(backend.Backend.rows(table));
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).optString(key).equals(value))
				return rows.getJSONObject(i);
		throw new AssertionError("no " + key + "=" + value + " in " + table);
	}

	private static String values(JSONObject row, String keys) throws Exception {
		StringBuilder b = new StringBuilder();
		for (String k : keys.split(" "))
			b.append(b.length() > 0 ? " " : "").append(row.getString(k));
		return b.toString();
	}

	private static Intent awaitNext(Activity activity) throws Exception {
		Intent[] next = new Intent[1];
		// The array cell lets the lambda hand the intent back.
		await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	private void awaitToast(int id) throws Exception {
		await(() -> app.getString(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static Activity open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<Activity> c = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs what the click posted on the main looper; background work still needs await.
		shadowOf(a.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
