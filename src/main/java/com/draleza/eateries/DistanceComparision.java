/*
 * Orders places by getDistance ascending, so sorting with it puts the nearest first.
 */
package com.draleza.eateries;

import java.util.Comparator;

public class DistanceComparision implements Comparator<Place>{

	@Override
	public int compare(Place p1, Place p2) {

		if(p1.getDistance() > p2.getDistance())
			return 1;
		else if (p1.getDistance() == p2.getDistance())
			return 0;
		else
			return -1;
	}

}
