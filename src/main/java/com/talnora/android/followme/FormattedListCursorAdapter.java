/*
 * Applies the list text size limits to each TextView the cursor binds, after its text is set.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * A SimpleCursorAdapter whose bound text keeps the list text size limits.
 */
public class FormattedListCursorAdapter extends SimpleCursorAdapter {

	private Context ctx;

	public FormattedListCursorAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to) {
		// Flags 0 registers no content observer, so the cursor is not requeried when its data
		// changes.
		super(ctx, layout, c, from, to, 0);
		this.ctx = ctx;
	}

	@Override
	public void setViewText(TextView v, String text) {
		super.setViewText(v, text);
		ListUtils.enforceTextSizeLimits(ctx, v);
	}
}
