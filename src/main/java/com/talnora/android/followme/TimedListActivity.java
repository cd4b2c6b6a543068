package com.talnora.android.followme;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A timed screen that shows a list the way a ListActivity does: the list is the ListView of id
 * android.R.id.list in the content view, and the view of id android.R.id.empty, when the content
 * has one, is shown instead of it while the list is empty.
 */
public class TimedListActivity extends TimedActivity {

	private ListView listView;
	private ListAdapter listAdapter;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// This runs on every setContentView, so a new layout is looked up again; a layout without
		// a list leaves listView null.
		listView = (ListView) findViewById(android.R.id.list);
		View empty = findViewById(android.R.id.empty);
		if (listView != null && empty != null) {
			listView.setEmptyView(empty);
		}
	}

	public ListView getListView() {
		return listView;
	}

	public void setListAdapter(ListAdapter adapter) {
		listAdapter = adapter;
		// The content view must hold the list by now.
		listView.setAdapter(adapter);
	}

	/**
	 * The adapter given to setListAdapter, not the wrapper the list puts around it when it has
	 * header or footer views.
	 */
	public ListAdapter getListAdapter() {
		return listAdapter;
	}

	public void setEmptyText(CharSequence text) {
		((TextView) findViewById(android.R.id.empty)).setText(text);
	}
}
