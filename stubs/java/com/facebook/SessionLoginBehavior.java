/*
 * Stand-in for the Facebook SDK 3's SessionLoginBehavior, which no registry serves here (see
 * Session). Sign-in is not rebuilt, so the behaviour only travels with the open request.
 */
package com.facebook;

public enum SessionLoginBehavior {
	SUPPRESS_SSO
}
