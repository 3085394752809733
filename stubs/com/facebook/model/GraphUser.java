// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): a Facebook user.
package com.facebook.model;

public interface GraphUser {
	String getId();
}
