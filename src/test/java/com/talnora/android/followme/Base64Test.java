/*
 * Checks Base64.decode on good input, with and without padding and with a line break inside, and
 * that it throws Base64DecoderException on bad input.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Base64Test {

	@Test
	public void decodesPaddedUnpaddedAndWrappedText() throws Exception {
		assertEquals("Hello, world", new String(Base64.decode("SGVsbG8sIHdvcmxk"), "UTF-8"));
		assertEquals("Hello, world!", new String(Base64.decode("SGVsbG8sIHdv\ncmxkIQ=="), "UTF-8"));
		// Three characters without padding still decode to two bytes.
		assertEquals("Hi", new String(Base64.decode("SGk"), "UTF-8"));
	}

	@Test
	public void refusesForeignCharactersMisplacedPaddingAndBadLength() {
		// A foreign '*', padding in the middle, and a length of five, whose last character cannot
		// make a whole byte.
		for (String bad : new String[] { "SGVs*G8=", "SG=VsbG8", "SGVsb" }) {
			try {
				Base64.decode(bad);
				fail("decoded " + bad);
			} catch (Base64DecoderException expected) {
			}
		}
	}
}
