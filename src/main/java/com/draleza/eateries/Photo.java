package com.draleza.eateries;

/**
 * Read-only photo record, except for the caption and the likes. All values, including like count
 * and liked flag, are kept as strings.
 */
public class Photo {
	
	private String link;
	private String caption;
	private String placename;
	private String username;
	private String uploaded_date;
	private String phID;
	private String uID;
	private String pID;
	private String time;
	private String hasLiked;
	private String likes;
	private String ava;
    
	public String getPhotoID() {return phID;}
	public String getUserID() {return uID;}
	public String getPlaceID() {return pID;}
	public String getLink() {return link;}
	public String getCaption() {return caption;}
	public String getUsername() {return username;}
	public String getPlacename() {return placename;}
	public String getDate() {return uploaded_date;}
	public void setCaption(String newCaption) {caption = newCaption;}
	public String getTime() {return time;}
	public String getLikes() {return likes;}
	public void setLiked(String liked, int newLikes) {hasLiked = liked; likes = String.valueOf(newLikes);}
	/**
	 * Returns the liked flag as a string, not a boolean.
	 */
	public String isLiked() {return hasLiked;}
    public String getAva() {return ava;}

}
