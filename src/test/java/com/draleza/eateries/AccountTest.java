package com.draleza.eateries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The account jobs (A1-A14 in jobs.md), through the real screens against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void launcherSendsANewVisitorToWelcome() {
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		assertTrue(dashboard.isFinishing());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
	}
}
