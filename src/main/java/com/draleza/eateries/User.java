/*
 * Holds one user as Gson fills it from the suggestions response. Its fields are set by name, and
 * it offers getters only.
 */
package com.draleza.eateries;

public class User {
	
	private String uID;
	private String name;
	private String country;
	private String bio;
	private String avatar;
	private String followed;
	
	
	public String getUID() {
		return uID;
	}
	
	public String getName() {
		return name;
	}
	
	public String getNat() {
		return country;
	}
	
	public String getBio() {
		return bio;
	}
	
	public String getAva() {
		return avatar;
	}
	
	/**
	 * Returns the followed value as the raw string that was parsed.
	 */
	public String isFollowing() {
		return followed;
	}


}
