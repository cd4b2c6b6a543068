/*
 * Wraps ArrayAdapter so that each row it returns, for the list and for a spinner's drop-down,
 * passes through format. Format applies ListUtils.enforceTextSizeLimits again on each call,
 * including on recycled rows.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * An ArrayAdapter whose rows, in the list and in a spinner's drop-down, keep the list text size
 * limits.
 */
public class FormattedListArrayAdapter<T> extends ArrayAdapter<T> {

	private Context ctx;

	public FormattedListArrayAdapter(Context ctx, int resource, T[] objects) {
		super(ctx, resource, objects);
		this.ctx = ctx;
	}

	public FormattedListArrayAdapter(Context ctx, int resource, List<T> objects) {
		super(ctx, resource, objects);
		this.ctx = ctx;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return format(super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return format(super.getDropDownView(position, convertView, parent));
	}

	/**
	 * An ArrayAdapter built with only a layout resource already needs the row's root to be a
	 * TextView, so the cast holds for any row that super returns.
	 */
	private View format(View row) {
		ListUtils.enforceTextSizeLimits(ctx, (TextView) row);
		return row;
	}
}
