package com.draleza.eateries;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * The list sorts: by distance nearest first, by rating highest first (ties keep their order).
 */
@RunWith(RobolectricTestRunner.class)
public class ComparatorsTest {

	private static String names(List<Place> places) {
		StringBuilder sb = new StringBuilder();
		for (Place p : places)
			sb.append(p.getName());
		return sb.toString();
	}

	@Test
	public void sortsByDistanceAndByRating() {
		List<Place> places = new Gson().fromJson("[{\"name\":\"a\",\"distance\":2.5,\"rating\":3.5},"
				+ "{\"name\":\"b\",\"distance\":0.4,\"rating\":4.5},{\"name\":\"c\",\"distance\":1.2,\"rating\":3.5},"
				+ "{\"name\":\"d\",\"distance\":0.9,\"rating\":5}]", new TypeToken<ArrayList<Place>>() {}.getType());
		Collections.sort(places, new DistanceComparision());
		assertEquals("bdca", names(places));
		Collections.sort(places, new RatingComparision());
		assertEquals("dbca", names(places));
	}
}
