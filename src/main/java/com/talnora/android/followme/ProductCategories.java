/*
 * Lets the user drill down a product category tree of up to three levels held in the
 * productCategories table. Each screen gets the path chosen so far as the "categories" extra and
 * lists the distinct names of the next level under that path. A tap either opens this activity
 * again one level deeper or opens Products for the path. The "All" row opens Products for the
 * current path. onStart must set categories before the adapter and click handlers read it.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;

public class ProductCategories extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
	/**
	 * Names chosen so far, from level1 down; its size decides the listed column, level(size + 1).
	 * It is empty at the top level.
	 */
	private ArrayList<String> categories;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exhibitor_categories);
    }

	@Override
	protected void onStart() {
		super.onStart();
		
		actionBar.setTitle(SyncEngine.localizeString(this, "Product Categories"));

		TextView all = (TextView) findViewById(R.id.allExhibitorsButton);
		all.setText(SyncEngine.localizeString(this, "All %%Products%%"));
		
		ListUtils.enforceTextSizeLimits(this, all);
		
		TextView browse = (TextView) findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(this, "Browse by %%Category%%"));
		browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		ListUtils.enforceTextSizeLimits(this, browse);

		// Reset on every start, so a missing extra means the top level.
		categories = new ArrayList<String>();

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("categories")) {
			categories = extras.getStringArrayList("categories");

			String allCats = "";
			
			// Joins the path for the "All" row, e.g. ["Tools", "Saws"] gives "All Tools, Saws"; a
			// single name gives "All Tools".
			if (categories.size() == 1) {
				allCats = categories.get(0);
			} else {
				for (int i = 0; i < categories.size(); i++) {
					allCats += categories.get(i);
					if (i < categories.size() - 1) {
						allCats += ", ";
					}
				}
			}
			
			all.setText(SyncEngine.localizeString(this, "All") + " " + allCats);
		}

		// The mapped column must match the one getCategoriesCursor selects, e.g. an empty path
		// maps "level1".
		setListAdapter(new FormattedListCursorAdapter(this,
				R.layout.generic_list_row, getCategoriesCursor(this, categories),
				new String[] { "level" + (categories.size() + 1) },
				new int[] { R.id.list_complex_title }));
		getListView().setOnItemClickListener(this);
		
	}

	public void allExhibitorsClicked(View v) {
		Intent i = new Intent(this, Products.class);
		// At the top level no extra is sent, so Products receives no "categories" key.
		if (categories.size() > 0) {
			i.putExtra("categories", categories);
		}
		startActivity(i);
	}

	/**
	 * Lists one row per distinct name at the next level under the path. For ["Tools"] the level is
	 * 2 and the query is "... WHERE level1 = ? AND level2 IS NOT NULL GROUP BY level2" with args
	 * ["Tools"]. For an empty path it is "WHERE level1 IS NOT NULL GROUP BY level1" with no args.
	 */
	public static Cursor getCategoriesCursor(Context ctx, ArrayList<String> categories) {
		int level = categories.size() + 1;
 
		StringBuilder query = new StringBuilder(
				"SELECT rowId as _id, level" + level + " FROM productCategories WHERE level1 ");
		ArrayList<String> args = new ArrayList<String>();
		if (categories.size() > 0) { query.append("= ? AND level2 "); args.add(categories.get(0)); }
		if (categories.size() > 1) { query.append("= ? AND level3 "); args.add(categories.get(1)); }
		query.append("IS NOT NULL GROUP BY level" + level);
		
		return (FMDatabase.getDatabase(ctx).rawQuery(query.toString(), args.toArray(new String[0])));
	}


	/**
	 * Appends the tapped row's name for the current level to a copy of categories, then opens
	 * another ProductCategories if that path has a deeper level, otherwise Products. The copy is
	 * passed on, so this screen's categories stays as it was if the user comes back to it.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int pos, long rowId) {
		ArrayList<String> categories = new ArrayList<String>(this.categories);
		// Reads the tapped row's name at the current level, using the _id the list adapter
		// reported for that row.
		String query = "SELECT level" + (categories.size() + 1)
				+ " FROM productCategories WHERE rowId = ? AND level"
				+ (categories.size() + 1) + " IS NOT NULL";
		Cursor categoryName = FMDatabase.getDatabase(this).rawQuery(query,
				new String[] { Long.toString(rowId) });
		categoryName.moveToFirst();
		categories.add(categoryName.getString(0));

		// now query down to see if we need to continue drilling down through
		// categories
		Cursor next = null;

		// Only path sizes 1 and 2 are checked; after a third name next stays null, so Products
		// opens.
		if (categories.size() == 1) {
			next = FMDatabase.getDatabase(this).rawQuery(
					"SELECT level2 FROM productCategories WHERE level1 = ?"
							+ " AND level2 IS NOT NULL ",
					new String[] { categories.get(0) });
		} else if (categories.size() == 2) {
			next = FMDatabase
					.getDatabase(this)
					.rawQuery(
							"SELECT level3 FROM productCategories WHERE level1 = ? AND level2 = ?"
									+ " AND level3 IS NOT NULL ",
							new String[] { categories.get(0),
									categories.get(1) });
		}

		// A deeper level exists when some row under the path has a non-null next column.
		if (next != null && next.moveToFirst() && !next.isNull(0)) {
			Intent i = new Intent(this, ProductCategories.class);
			i.putExtra("categories", categories);
			startActivity(i);
		} else {
			// no deeper category level, show the products
			Intent i = new Intent(this, Products.class);
			i.putExtra("categories", categories);
			startActivity(i);
		}
	}

}
