package com.draleza.eateries;

/**
 * Review filled by Gson from the server's JSON, so the field names are the response keys. Like
 * count and liked flag are strings, as in Photo.
 */
public class Review {

	private String rID;
	private String uID;
	private String pID;
	private String username;
	private String placename;
	private String ava;
	private String review;
	/**
	 * rating is a float here and a double in Place. Gson fills either from a JSON number.
	 */
	private float rating;
	private String time;
	private String likes;
	private String hasLiked;

	public String getRID() {return rID;}
	public String getUID() {return uID;}
	public String getPID() {return pID;}
	public String getUsername() {return username;}
	public String getPlaceName() {return placename;}
	public String getAva() {return ava;}
	public String getReview() {return review;}
	public float getRating() {return rating;}
	public String getTime() {return time;}
	public String getLikes() {return likes;}
	/**
	 * Returns the string form of the flag, not a boolean.
	 */
	public String hasLiked() {return hasLiked;}
}
