// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): a session's state.
package com.facebook;

public enum SessionState {
	/**
	 * The SDK has more states than these two.
	 */
	OPENED, CLOSED
}
