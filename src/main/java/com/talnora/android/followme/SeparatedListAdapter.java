package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list made of sections, each a title row followed by the rows of its own adapter. Positions
 * count the title rows: with sections A (2 rows) and B (1 row), A's title is 0, its rows 1 and
 * 2, B's title 3 and its row 4. Title rows cannot be clicked; getItem gives their title.
 */
public class SeparatedListAdapter extends BaseAdapter {

	/**
	 * Title rows take type 0, so section types are numbered from 1.
	 */
	static final int TYPE_SECTION_HEADER = 0;

	private Context ctx;
	private List<String> titles = new ArrayList<String>();
	private List<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context ctx) {
		this.ctx = ctx;
	}

	public void addSection(String title, Adapter adapter) {
		titles.add(title);
		sections.add(adapter);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Adapter adapter : sections) {
			// Every section adds one title row, even one with no rows, so an empty section still
			// shows its title.
			count += adapter.getCount() + 1;
		}
		return count;
	}

	/**
	 * The section of a list position and the position within it, -1 for the section's title;
	 * null past the end.
	 */
	private int[] locate(int position) {
		for (int i = 0; i < sections.size(); i++) {
			int size = sections.get(i).getCount() + 1;
			if (position < size) {
				// The section's first position is its title, which gives -1. With A (2 rows) then
				// B, position 3 is past A's size of 3, leaving 0 in B, so the result is {1, -1}.
				return new int[] { i, position - 1 };
			}
			position -= size;
		}
		return null;
	}

	/**
	 * The section's title for a title row, else the item of the section's adapter.
	 */
	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		if (at == null) {
			return null;
		}
		if (at[1] < 0) {
			return titles.get(at[0]);
		}
		return sections.get(at[0]).getItem(at[1]);
	}

	/**
	 * The id the section's adapter gives its row; -1 for a title row.
	 */
	@Override
	public long getItemId(int position) {
		int[] at = locate(position);
		if (at == null || at[1] < 0) {
			return -1;
		}
		return sections.get(at[0]).getItemId(at[1]);
	}

	/**
	 * Title rows are one type; the types of each section's adapter follow, numbered after those
	 * of the sections before it.
	 */
	@Override
	public int getViewTypeCount() {
		int count = 1;
		for (Adapter adapter : sections) {
			count += adapter.getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at == null) {
			return IGNORE_ITEM_VIEW_TYPE;
		}
		if (at[1] < 0) {
			return TYPE_SECTION_HEADER;
		}
		int type = sections.get(at[0]).getItemViewType(at[1]);
		// Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted, so the list keeps
		// its meaning for them.
		if (type < 0) {
			return type;
		}
		// With A having 2 view types, B's type 0 becomes 1 + 2 = 3, so no two sections share a
		// type.
		int offset = 1;
		for (int i = 0; i < at[0]; i++) {
			offset += sections.get(i).getViewTypeCount();
		}
		return offset + type;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] at = locate(position);
		if (at == null || at[1] < 0) {
			return false;
		}
		Adapter adapter = sections.get(at[0]);
		// A plain Adapter has no isEnabled, so all of its rows can be clicked.
		return !(adapter instanceof ListAdapter) || ((ListAdapter) adapter).isEnabled(at[1]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		// The list asks only for positions below getCount, and for those locate never returns
		// null.
		if (at[1] < 0) {
			return getHeaderView(titles.get(at[0]), convertView, parent);
		}
		return sections.get(at[0]).getView(at[1], convertView, parent);
	}

	private View getHeaderView(String title, View convertView, ViewGroup parent) {
		// Views are only recycled within one type, so a convertView here was inflated as a title
		// row.
		TextView header = (TextView) convertView;
		if (header == null) {
			header = (TextView) LayoutInflater.from(ctx).inflate(R.layout.list_header, parent, false);
			// The background is set only on inflation; a recycled title keeps the one it has.
			header.setBackgroundDrawable(ListUtils.getListSeparatorImage(ctx));
		}
		header.setText(title);
		ListUtils.enforceTextSizeLimits(ctx, header);
		return header;
	}
}
