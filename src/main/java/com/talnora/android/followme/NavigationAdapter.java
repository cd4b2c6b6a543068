package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

/**
 * The dashboard's grid: one cell for each feature, named by a string resource. The item of a
 * cell is its string's id, which tells Main what to open.
 */
public class NavigationAdapter extends BaseAdapter {

	/**
	 * The item of each cell is the string resource id of its feature.
	 */
	private Context ctx;
	private Integer[] options;

	public NavigationAdapter(Context ctx, Integer[] options) {
		this.ctx = ctx;
		this.options = options;
	}

	@Override
	public int getCount() {
		return options.length;
	}

	@Override
	public Integer getItem(int position) {
		return options[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is the string resource id itself, so a click listener's id argument names the
		// feature; two cells share an id only if options repeats one.
		return options[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		if (cell == null) {
			cell = LayoutInflater.from(ctx).inflate(R.layout.navigation_cell, parent, false);
		}
		// The resource's text is passed on as the key for SyncEngine.localizeString.
		String name = ctx.getString(options[position]);
		((TextView) cell.findViewById(R.id.navigation_title)).setText(SyncEngine.localizeString(ctx, name));
		return cell;
	}
}
