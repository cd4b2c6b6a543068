package com.talnora.android.followme;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts a title row before each run of rows of the wrapped adapter that share a section, as the
 * sectionizer names it; the wrapped adapter's items are expected in section order. getItem gives
 * the wrapped item for a row and the section's title for a title row, which cannot be clicked.
 */
public class SimpleSectionAdapter<T> extends BaseAdapter {

	/**
	 * Names the section an item belongs to.
	 */
	public interface Sectionizer<T> {
		String getSectionTitleForItem(T item);
	}

	/**
	 * Title rows are inflated from this context.
	 */
	private Context ctx;
	private BaseAdapter listAdapter;
	private Sectionizer<T> sectionizer;
	/** For each list position, the wrapped adapter's position, or -1 for a title row. */
	private List<Integer> positions = new ArrayList<Integer>();
	/**
	 * Kept in step with positions: every list position, title rows included, has its section's
	 * title, so getView and getItem read a title by list position.
	 */
	private List<String> titles = new ArrayList<String>();

	public SimpleSectionAdapter(Context ctx, BaseAdapter listAdapter, Sectionizer<T> sectionizer) {
		this.ctx = ctx;
		this.listAdapter = listAdapter;
		this.sectionizer = sectionizer;
		findSections();
		// Sections are found again before the list is told, so getCount and positions are current
		// when the list asks for rows.
		listAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				findSections();
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				findSections();
				notifyDataSetInvalidated();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void findSections() {
		positions.clear();
		titles.clear();
		String previous = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// The wrapped adapter's items must be of type T, since the sectionizer receives them
			// as T.
			String title = sectionizer.getSectionTitleForItem((T) listAdapter.getItem(i));
			// The i == 0 test gives the first item a title row even when its title is null, as
			// equal(null, null) would otherwise match the starting previous.
			if (i == 0 || !equal(title, previous)) {
				positions.add(-1);
				titles.add(title);
				previous = title;
			}
			positions.add(i);
			titles.add(title);
		}
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int getCount() {
		return positions.size();
	}

	@Override
	public Object getItem(int position) {
		int index = positions.get(position);
		return index < 0 ? titles.get(position) : listAdapter.getItem(index);
	}

	@Override
	public long getItemId(int position) {
		int index = positions.get(position);
		// Title rows have no id of their own.
		return index < 0 ? -1 : listAdapter.getItemId(index);
	}

	/**
	 * The wrapped adapter's types, and one more for title rows.
	 */
	@Override
	public int getViewTypeCount() {
		return listAdapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		int index = positions.get(position);
		// Title rows use the type just past the wrapped adapter's types, so a convertView passed
		// in for a title row is always a TextView made here.
		return index < 0 ? listAdapter.getViewTypeCount() : listAdapter.getItemViewType(index);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int index = positions.get(position);
		return index >= 0 && listAdapter.isEnabled(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int index = positions.get(position);
		if (index >= 0) {
			return listAdapter.getView(index, convertView, parent);
		}
		TextView header = (TextView) convertView;
		if (header == null) {
			header = (TextView) LayoutInflater.from(ctx).inflate(R.layout.list_header, parent, false);
			header.setBackgroundDrawable(ListUtils.getListSeparatorImage(ctx));
		}
		header.setText(titles.get(position));
		ListUtils.enforceTextSizeLimits(ctx, header);
		return header;
	}
}
