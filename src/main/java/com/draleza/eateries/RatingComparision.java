/*
 * Orders places by rating from highest to lowest, treating equal ratings as equal, for descending
 * sorts.
 */
package com.draleza.eateries;

import java.util.Comparator;

public class RatingComparision implements Comparator<Place> {
	@Override
	public int compare(Place p1, Place p2){
		if(p1.getRating() < p2.getRating()){
			return 1;
		}else if(p1.getRating() == p2.getRating()){
			return 0;
		}else{
			return -1;
		}
	}
}
