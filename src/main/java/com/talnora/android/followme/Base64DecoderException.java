package com.talnora.android.followme;

/**
 * Thrown by Base64.decode when the text is not valid Base64.
 */
public class Base64DecoderException extends Exception {

	/**
	 * Fixed, since the class adds no fields of its own to serialize.
	 */
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message) {
		super(message);
	}
}
