// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): a request's reply, which carries
// nothing here.
package com.facebook;

public class Response {
	Response() {
	}
}
