/*
 * A plain data holder that Gson fills by reflection, matching JSON keys to field names, with
 * read-only getters. Keys missing from a response leave String fields null and numeric fields at
 * zero.
 */
package com.draleza.eateries;

/**
 * Place filled by Gson from the server's JSON, so the field names are the response keys; the _vi
 * fields hold the Vietnamese text. fav and bookmarked are the strings "true"/"false", and distance
 * (km from the asked location) comes only with location-based lists.
 */
public class Place {

	/**
	 * Exposed as getPlaceID; the getters rename several fields, so Gson and the getters use
	 * different names.
	 */
	private String pID;
	private String mID;
	private String fsqID;
	/**
	 * Coordinates are parsed as doubles, so the JSON values must be numbers or numeric strings.
	 */
	private double lat;
	private double lng;
	private String name;
	private String open_hour;
	private String price;
	/**
	 * rating is the average shown by PlaceAdapter; rating_no is how many ratings it comes from.
	 */
	private double rating;
	private int rating_no;
	private String phone;
	private String website;
	/**
	 * Appended to the uploads_url resource by PlaceAdapter to build the image address.
	 */
	private String photo;
	/**
	 * Kept as text, so callers compare the string instead of reading a boolean.
	 */
	private String fav;
	private String bookmarked;
	private String category;
	private String category_vi;
	private String address;
	private String address_vi;
	private String description;
	private String description_vi;
	private String cuisine;
	private String cuisine_vi;
	private String subcat;
	private String subcat_vi;
	private String style;
	private String style_vi;
	private String occasions;
	private String occasions_vi;
	private String services;
	private String services_vi;
	/**
	 * When the key is missing, the value stays 0.0, which PlaceAdapter treats as "no distance" and
	 * hides.
	 */
	private double distance;

	public String getPlaceID() {return pID;}
	public String getMenuID() {return mID;}
	public String getFsqID() {return fsqID;}
	public double getLat() {return lat;}
	public double getLng() {return lng;}
	public String getName() {return name;}
	public String getOpenHour() {return open_hour;}
	public String getPrice() {return price;}
	public double getRating() {return rating;}
	public int getRatingNo() {return rating_no;}
	public String getPhone() {return phone;}
	public String getWebsite() {return website;}
	public String getPhoto() {return photo;}
	/**
	 * Despite the "is" prefix, these return the raw string, which may also be null.
	 */
	public String isFav() {return fav;}
	public String isBookmarked() {return bookmarked;}
	public String getCategory() {return category;}
	public String getCategoryVi() {return category_vi;}
	public String getAddress() {return address;}
	public String getAddressVi() {return address_vi;}
	public String getDescription() {return description;}
	public String getDescriptionVi() {return description_vi;}
	public String getCuisine() {return cuisine;}
	public String getCuisineVi() {return cuisine_vi;}
	public String getSubcat() {return subcat;}
	public String getSubcatVi() {return subcat_vi;}
	public String getStyle() {return style;}
	public String getStyleVi() {return style_vi;}
	public String getOccasions() {return occasions;}
	public String getOccasionsVi() {return occasions_vi;}
	public String getServices() {return services;}
	public String getServicesVi() {return services_vi;}
	public double getDistance() {return distance;}
}
