package com.draleza.eateries;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.RestClient;
import com.sun.net.httpserver.HttpServer;

/**
 * What the job tests share: the backend replacement at its seed, a stored user row as a login leaves it, and waiting
 * for the screens' AsyncTasks (their work runs on real threads; onPostExecute is posted to the main looper).
 */
public class Jobs {
	/** Starts the backend replacement once and puts its data back to the seed. */
	public static void backend() throws Exception {
		backend.Backend.start();
		// Runs before every test, so each one starts from the seed whatever the previous test
		// changed.
		backend.Backend.reset();
	}

	/** Stores seed user 1 (Minh Tran) as the logged-in user, as a successful login does. */
	public static void loginAsMinh() {
		// Written straight into the app's local database, so no login request is sent.
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addUser("minh@example.com", "Minh Tran", "1", "none",
				"1990-05-20", "Vietnam", "Traveler", "");
	}

	/** A call as the app sends it, here for other users; each event gets its own millisecond. */
	public static void call(String rquest, String... kv) throws Exception {
		// Uses the app's own api_url and RestClient, so the call reaches the same server the
		// screens use.
		RestClient c = new RestClient(RuntimeEnvironment.getApplication().getString(R.string.api_url));
		c.AddParam("rquest", rquest);
		// kv is read as key, value pairs; an odd count reads past the end and throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2)
			c.AddParam(kv[i], kv[i + 1]);
		c.Execute(RestClient.RequestMethod.POST);
		// Keeps the next call's event from sharing this one's time, so order by time between them
		// is strict.
		Thread.sleep(2);
	}

	/**
	 * Taps the screen's photo button and picks a 60x40 picture in the image chooser, as the gallery answers it. The
	 * gallery's authority is not "media", which Robolectric answers from its own, empty media store.
	 */
	public static void pickPhoto(Activity a, int button) throws Exception {
		File photo = File.createTempFile("photo", ".png");
		// 60x40 has the 3:2 shape of the stored result: scaled to a width of 400 it is 400 × 40 /
		// 60 = 266.67, stored as 400x266.
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
		Uri uri = Uri.parse("content://gallery/images/7");
		RoboCursor cursor = new RoboCursor();
		// One row, with only the DATA column holding the file's path.
		cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		cursor.setResults(new Object[][] { { photo.getPath() } });
		shadowOf(a.getContentResolver()).setCursor(uri, cursor);
		choose(a, button, uri);
	}

	/** Taps the screen's photo button and answers its image chooser with the picture at uri. */
	public static void choose(Activity a, int button, Uri uri) {
		a.findViewById(button).performClick();
		// Answers the intent the tap started with RESULT_OK and uri as its data, as the chooser
		// would.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
		// Runs the work onActivityResult posted before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The size of a stored picture, as the app loads it from uploads_url: the picked one comes out 400x266. */
	public static String picture(String name) throws Exception {
		// Read over HTTP from uploads_url, so this measures the stored file, not the picked one.
		BufferedImage image = ImageIO.read(new URL(RuntimeEnvironment.getApplication().getString(R.string.uploads_url) + name));
		return image.getWidth() + "x" + image.getHeight();
	}

	/**
	 * Until closed, the app's calls whose URL holds the given text reach a failing server in place of the backend: it
	 * answers them with an error page, no JSON, or if held, not before it is closed.
	 */
	public static Closeable failing(String call, boolean held) throws IOException {
		// A count of 0 lets every request through at once; 1 holds each one until close counts
		// down.
		CountDownLatch closed = new CountDownLatch(held ? 1 : 0);
		// Port 0 takes any free port; binding to loopback keeps the server local.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			try {
				closed.await();
			} catch (InterruptedException e) {
			}
			byte[] page = "<html><body>Internal Server Error</body></html>".getBytes();
			ex.sendResponseHeaders(500, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		// A cached pool lets held requests wait without blocking later ones.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// Kept so close can put the previous selector back.
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// The selector sees the full URL, query included, so only the chosen calls are
				// routed to the failing server; every other call goes direct.
				return Arrays.asList(uri.toString().contains(call) ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress at, IOException e) {
			}
		});
		return () -> {
			// The selector is restored first so no new call is routed here, then held requests are
			// released and answered, then the server stops.
			ProxySelector.setDefault(direct);
			closed.countDown();
			server.stop(0);
		};
	}

	/** Waits until the screen's progress dialog closes, its call answered. */
	public static void awaitSpinner() throws Exception {
		// getLatestDialog is the most recently shown dialog, so no other dialog may open after the
		// progress dialog.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling each round delivers the onPostExecute callbacks the background threads have
			// posted meanwhile.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			Thread.sleep(20);
		}
	}
}
