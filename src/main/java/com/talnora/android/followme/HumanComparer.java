package com.talnora.android.followme;

/**
 * Compares text the way people read it: runs of digits by their value, so "Booth 9" comes before
 * "Booth 10", and the other characters ignoring case.
 */
public class HumanComparer {

	/**
	 * Orders two strings naturally; null counts as the empty string.
	 */
	public static int compareStringTo(String a, String b) {
		if (a == null) {
			a = "";
		}
		if (b == null) {
			b = "";
		}
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			char ca = a.charAt(i);
			char cb = b.charAt(j);
			// Only when both sides are at a digit are whole runs compared; a digit against a
			// letter compares as characters.
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				int endA = digitsEnd(a, i);
				int endB = digitsEnd(b, j);
				int result = compareNumbers(a.substring(i, endA), b.substring(j, endB));
				if (result != 0) {
					return result;
				}
				// The runs can differ in length and still be equal ("007" and "7"), so each side
				// skips its own.
				i = endA;
				j = endB;
			} else {
				// Case is folded both ways, so the upper and lower case of a letter compare as
				// equal.
				int result = Character.toLowerCase(Character.toUpperCase(ca)) - Character.toLowerCase(Character.toUpperCase(cb));
				if (result != 0) {
					return result;
				}
				i++;
				j++;
			}
		}
		// Once one side runs out, the one with text left is larger: "Booth" before "Booth 1".
		return (a.length() - i) - (b.length() - j);
	}

	private static int digitsEnd(String s, int start) {
		int end = start;
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end;
	}

	/**
	 * Compares two runs of digits by value, whatever their length: without leading zeros the
	 * longer run is the larger number, and runs of one length compare digit by digit.
	 */
	private static int compareNumbers(String a, String b) {
		a = stripZeros(a);
		b = stripZeros(b);
		if (a.length() != b.length()) {
			// Without leading zeros the longer run is larger: "10" after "9".
			return a.length() - b.length();
		}
		return a.compareTo(b);
	}

	private static String stripZeros(String digits) {
		int start = 0;
		// The last digit is kept, so "000" becomes "0" and not the empty string.
		while (start < digits.length() - 1 && digits.charAt(start) == '0') {
			start++;
		}
		return digits.substring(start);
	}
}
