package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.SyncEngine;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Locale;

/**
 * A row of an alphabetical list. Rows sort by their sortText in the show's language, ignoring
 * case and accents, and fall into sections by its first letter.
 */
public class SortableListData implements Comparable<SortableListData> {

	public String name;
	public String sortText;
	protected Collator collator;
	/** The collation key of sortText, made at the first comparison. */
	public CollationKey key;

	public SortableListData(Context ctx) {
		collator = Collator.getInstance(new Locale(SyncEngine.getLocale(ctx)));
		// PRIMARY strength compares base letters only, so case and accents make no difference.
		collator.setStrength(Collator.PRIMARY);
	}

	@Override
	public int compareTo(SortableListData other) {
		// The key is made once and kept. After changing sortText, set key to null, or the old text
		// goes on deciding the order. A null sortText sorts as empty.
		if (key == null) {
			key = collator.getCollationKey(sortText == null ? "" : sortText);
		}
		if (other.key == null) {
			other.key = collator.getCollationKey(other.sortText == null ? "" : other.sortText);
		}
		return key.compareTo(other.key);
	}

	/**
	 * The section of the row: the first letter of sortText, upper-cased; empty when there is no
	 * sortText.
	 */
	public String getSection() {
		if (sortText == null || sortText.length() == 0) {
			return "";
		}
		// toUpperCase uses the device's default locale, not the show's.
		return sortText.substring(0, 1).toUpperCase();
	}
}
