package com.draleza.eateries;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.RestClient;

/**
 * What the job tests share: the backend replacement at its seed, a stored user row as a login leaves it, and waiting
 * for the screens' AsyncTasks (their work runs on real threads; onPostExecute is posted to the main looper).
 */
public class Jobs {
	/** Starts the backend replacement once and puts its data back to the seed. */
	public static void backend() throws Exception {
		backend.Backend.start();
		backend.Backend.reset();
	}

	/** Stores seed user 1 (Minh Tran) as the logged-in user, as a successful login does. */
	public static void loginAsMinh() {
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addUser("minh@example.com", "Minh Tran", "1", "none",
				"1990-05-20", "Vietnam", "Traveler", "");
	}

	/** A call as the app sends it, here for other users; each event gets its own millisecond. */
	public static void call(String rquest, String... kv) throws Exception {
		RestClient c = new RestClient(RuntimeEnvironment.getApplication().getString(R.string.api_url));
		c.AddParam("rquest", rquest);
		for (int i = 0; i < kv.length; i += 2)
			c.AddParam(kv[i], kv[i + 1]);
		c.Execute(RestClient.RequestMethod.POST);
		Thread.sleep(2);
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			Thread.sleep(20);
		}
	}
}
