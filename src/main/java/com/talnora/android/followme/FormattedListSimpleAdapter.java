/*
 * Applies the list text size limits to each TextView that SimpleAdapter binds from a map's value,
 * on every bind of a row.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose bound text keeps the list text size limits.
 */
public class FormattedListSimpleAdapter extends SimpleAdapter {

	private Context ctx;

	public FormattedListSimpleAdapter(Context ctx, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(ctx, data, resource, from, to);
		this.ctx = ctx;
	}

	@Override
	public void setViewText(TextView v, String text) {
		// The limits come after super so they act on the view already holding the new text.
		super.setViewText(v, text);
		ListUtils.enforceTextSizeLimits(ctx, v);
	}
}
