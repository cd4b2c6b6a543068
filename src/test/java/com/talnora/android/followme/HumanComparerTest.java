/*
 * Pins the order HumanComparer.compareStringTo gives to mixed text. Runs of digits compare by
 * numeric value, letters compare without regard to case, a prefix of a longer string sorts first,
 * and null sorts before text.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class HumanComparerTest {

	private static List<String> sorted(String... texts) {
		List<String> list = new ArrayList<String>(Arrays.asList(texts));
		// Collections.sort is stable, so strings the comparer treats as equal keep their input
		// order.
		Collections.sort(list, new Comparator<String>() {
			public int compare(String a, String b) {
				return HumanComparer.compareStringTo(a, b);
			}
		});
		return list;
	}

	@Test
	public void numbersAreOrderedByValueWhateverTheirLength() {
		assertEquals(Arrays.asList("Booth 9", "Booth 10", "Booth 100", "Booth 1000"), sorted("Booth 100", "Booth 10", "Booth 1000", "Booth 9"));
		assertEquals(Arrays.asList("Hall A2-5", "Hall A2-40", "Hall A10-1"), sorted("Hall A10-1", "Hall A2-40", "Hall A2-5"));
		// These numbers are beyond the range of a long, so the order must come out right without
		// fitting them into one.
		assertEquals(Arrays.asList("B99999999999999999999", "B100000000000000000000"), sorted("B100000000000000000000", "B99999999999999999999"));
		// Leading zeros and letter case are both ignored, so "A007" equals "a7".
		assertEquals(0, HumanComparer.compareStringTo("A007", "a7"));
	}

	@Test
	public void lettersIgnoreCaseAndAPrefixComesFirst() {
		assertEquals(Arrays.asList("apple", "Banana", "cherry"), sorted("cherry", "Banana", "apple"));
		assertEquals(0, HumanComparer.compareStringTo("Blue Sky", "BLUE sky"));
		// "Blue" is a prefix of "Blue Sky", so it sorts first.
		assertTrue(HumanComparer.compareStringTo("Blue", "Blue Sky") < 0);
		assertTrue(HumanComparer.compareStringTo(null, "A") < 0);
	}
}
