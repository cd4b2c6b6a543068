/*
 * Shows the distinct abstract types found in the papers table and opens the abstracts list for the
 * one tapped, or for all abstracts. onCreate sets the localized captions, reads one row per
 * non-null paperType sorted case-insensitively, and turns each into a map holding a display-ready
 * type under "paperType", which is bound to the row title. A tap hands the text shown in that row
 * to AbstractsList as its "type" extra.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AbstractTypes extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
	private static final String CAPTION_CONTEXT = "Abstracts";

	/**
	 * Row maps for the adapter, filled once in onCreate; each holds "_id" and the display form of
	 * the type.
	 */
	List<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Abstract Types");
		setContentView(R.layout.abstract_categories);
		
		actionBar.setTitle(SyncEngine.localizeString(this, "Abstracts", "Abstracts", CAPTION_CONTEXT));
		
		TextView allTitle = (TextView) findViewById(R.id.allAbstractsButton);
		allTitle.setText(SyncEngine.localizeString(this, "All Abstracts", "All Abstracts", CAPTION_CONTEXT));
		ListUtils.enforceTextSizeLimits(this, allTitle);
		
		TextView listSection = (TextView) findViewById(R.id.list_header_title);
		listSection.setText(SyncEngine.localizeString(this, "Browse by Type", "Browse by Type", CAPTION_CONTEXT));
		listSection.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		ListUtils.enforceTextSizeLimits(this, listSection);
		
		getListView().setOnItemClickListener(this);

		Cursor c;
		
		// GROUP BY leaves one row per type, so _id is the rowid of just one of that type's papers.
		c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, paperType FROM papers WHERE paperType IS NOT NULL GROUP BY paperType ORDER BY paperType COLLATE NOCASE", null);

		while (c.moveToNext()) {
			HashMap<String, String> tempHash = new HashMap<String, String>();
			tempHash.put("_id", c.getString(0));
			// Capitalises only the first letter, so "poster" shows as "Poster". An empty paperType
			// passes the IS NOT NULL filter and is shown as it is.
			if (c.getString(1).length() == 0) {
				tempHash.put("paperType", c.getString(1));
			} else {
				tempHash.put("paperType", c.getString(1).substring(0, 1).toUpperCase().concat(c.getString(1).substring(1, c.getString(1).length())));
			}
			arrayList.add(tempHash);
		}

		setListAdapter(new FormattedListSimpleAdapter(this,
					arrayList,
					R.layout.generic_list_row,
					new String[] { "paperType" },
					new int[] { R.id.list_complex_title }));

	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {

		// The type is read back from the row's title view, so the extra carries the capitalised
		// text, e.g. "Poster" for a stored "poster", not the stored value.
		String paperType = ((TextView) v.findViewById(R.id.list_complex_title)).getText().toString();
		
		Intent appIntent = new Intent(this, AbstractsList.class);
		appIntent.putExtra("type", paperType);
		startActivity(appIntent);
	}
	
	public void allAbstractsClicked(View clicked) {		
		// No extras are set, so AbstractsList applies no type filter.
		Intent i = new Intent(this, AbstractsList.class);
		startActivity(i);
	}
}
