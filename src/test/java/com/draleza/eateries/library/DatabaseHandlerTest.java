package com.draleza.eateries.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local user row: login stores it, a profile update rewrites it, logout resets it.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	@Test
	public void userRowIsStoredUpdatedCountedAndReset() {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		assertEquals(0, db.getRowCount());
		assertTrue(db.getUserDetails().isEmpty());

		db.addUser("lan@example.com", "Lan", "7", "lan.jpg", "1990-01-02", "Vietnam", "Eat out", "Hi");
		assertEquals(1, db.getRowCount());
		HashMap<String, String> user = db.getUserDetails();
		assertEquals("7", user.get("uid"));
		assertEquals("Lan", user.get("name"));
		assertEquals("lan@example.com", user.get("email"));
		assertEquals("lan.jpg", user.get("ava"));
		assertEquals("1990-01-02", user.get("bday"));
		assertEquals("Vietnam", user.get("country"));
		assertEquals("Eat out", user.get("purpose"));
		assertEquals("Hi", user.get("bio"));

		db.updateUser("lan@example.org", "Lan N", "7", "lan2.jpg", "1990-01-02", "Japan", "Dates", "It's me");
		assertEquals(1, db.getRowCount());
		user = db.getUserDetails();
		assertEquals("Lan N", user.get("name"));
		assertEquals("lan2.jpg", user.get("ava"));
		assertEquals("It's me", user.get("bio"));

		db.resetTables();
		assertEquals(0, db.getRowCount());
		assertTrue(db.getUserDetails().isEmpty());
	}
}
