package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

/**
 * A SimpleCursorAdapter with an alphabet index on one column of its cursor, for the list's fast
 * scroll: the cursor must be sorted on that column.
 */
public class AlphaSimpleCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {

	/**
	 * The indexer's sections in order; the cursor's column must sort in the same order for fast
	 * scroll to land right.
	 */
	static final String ALPHABET = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private AlphabetIndexer indexer;

	public AlphaSimpleCursorAdapter(Context ctx, int layout, Cursor c, int alphaColumn, String[] from, int[] to) {
		super(ctx, layout, c, from, to, 0);
		// Built on the first cursor; swapCursor moves it to each new one.
		indexer = new AlphabetIndexer(c, alphaColumn, ALPHABET);
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// Pointed at the new cursor before the adapter takes it, so the sections match the rows
		// shown.
		indexer.setCursor(c);
		return super.swapCursor(c);
	}

	public int getPositionForSection(int section) {
		return indexer.getPositionForSection(section);
	}

	public int getSectionForPosition(int position) {
		return indexer.getSectionForPosition(position);
	}

	public Object[] getSections() {
		return indexer.getSections();
	}
}
