/*
 * Stand-in for the Facebook SDK 3's SessionState, which no registry serves here (see Session).
 */
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	CLOSED
}
