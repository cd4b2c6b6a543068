package com.talnora.android.followme;

/**
 * Base64 (RFC 4648, the standard alphabet) as the server writes encrypted records; the platform's
 * android.util.Base64 does the decoding.
 */
public class Base64 {

	/**
	 * The bytes the text encodes; line breaks and other white space are ignored, padding may be
	 * left out.
	 * @throws Base64DecoderException when the text has a character outside the alphabet, padding
	 * in the middle, or a length that no bytes encode to
	 */
	public static byte[] decode(String source) throws Base64DecoderException {
		try {
			// DEFAULT accepts line breaks and missing padding.
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// The platform's unchecked error becomes the checked one that callers must handle.
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
