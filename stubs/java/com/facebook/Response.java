/*
 * Stand-in for the Facebook SDK 3's Response, which no registry serves here (see Request). The
 * app only receives it beside the user, so it carries nothing.
 */
package com.facebook;

public class Response {

	Response() {
	}
}
