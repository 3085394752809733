package com.draleza.eateries;

/**
 * Activity feed entry filled by deserialization; depending on type it carries a photo, user,
 * review or place.
 */
public class Feed {
	
	private String aID;
	
	private String uID;
	
	private String type;
	
	private String source;
	
	private String poster;
	
	private String username;
	
	private String ava;
		
	private Photo photo;
	
	/**
	 * timestamp and time are kept as separate fields, each returned unchanged by its own getter.
	 */
	private String timestamp;
	
	private String time;
	
	private User user;
	
	private Review review;
	
	private Place place;
	
	
	/**
	 * @return the aID
	 */
	public String getAID() {
		return aID;
	}

	
	/**
	 * @return the uID
	 */
	public String getUID() {
		return uID;
	}

	
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	
	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	
	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	
	/**
	 * @return the ava
	 */
	public String getAvatar() {
		return ava;
	}

	
	/**
	 * @return the photo
	 */
	public Photo getPhoto() {
		return photo;
	}

	
	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	
	/**
	 * @return the review
	 */
	public Review getReview() {
		return review;
	}

	
	/**
	 * @return the place
	 */
	public Place getPlace() {
		return place;
	}

	
	/**
	 * @return the poster
	 */
	public String getPoster() {
		return poster;
	}

	
	/**
	 * @return the timestamp
	 */
	public String getTimestamp() {
		return timestamp;
	}


	public String getTime() {
		return time;
	}

}
