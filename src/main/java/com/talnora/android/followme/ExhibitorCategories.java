/*
 * Shows the categories whose parent id matches the parentId extra (0 when absent) and that have at
 * least one exhibitor, sorted by name ignoring case. Each row is labelled with its translated name
 * and exhibitor count. Tapping a row opens Exhibitors filtered by that category's row id, while
 * the all-exhibitors button opens it with no extra. Headers and the title use strings localized
 * under the Exhibitors caption context.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

public class ExhibitorCategories extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {

	private static final String CAPTION_CONTEXT = "Exhibitors";
	String language;
	/**
	 * The parent id the category query filters on; it stays 0 unless the launching intent supplies
	 * parentId.
	 */
	private long parentId=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Exhibitor Categories");

		setContentView(R.layout.exhibitor_categories);

		actionBar.setTitle(SyncEngine.localizeString(this, "Categories", "Categories", CAPTION_CONTEXT));

		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
		// May be null when no language is stored; it is passed as-is to the category translation.
		language = prefs.getString("language", null);

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			if(extras.containsKey("parentId")) {
				parentId = extras.getLong("parentId");
			}
		}

		SQLiteDatabase database = FMDatabase.getDatabase(this);
		// rowid is aliased to _id because the cursor adapter needs that column, and it becomes the
		// id given to onItemClick. getView reads columns by position: 0 is _id, 1 is name, 2 is
		// exhibitorCount.
		Cursor cat = database.rawQuery("SELECT rowid as _id, name, exhibitorCount FROM categories WHERE parentid = ? AND exhibitorCount > 0 ORDER BY upper(name)", new String[] {Long.toString(parentId)});

		final ListView list = getListView();
		list.setOnItemClickListener(this);

		TextView allExhibitors = (TextView) findViewById(R.id.allExhibitorsButton);

		allExhibitors.setText(SyncEngine.localizeString(this, "All %%Exhibitors%%", "All %%Exhibitors%%", CAPTION_CONTEXT));
		ListUtils.enforceTextSizeLimits(this, allExhibitors);

		TextView browseBy = (TextView) findViewById(R.id.list_header_title);
		browseBy.setText(SyncEngine.localizeString(this, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT));
		browseBy.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		ListUtils.enforceTextSizeLimits(this, browseBy);
		setListAdapter(new ExhibitorCategoriesAdapter(this, R.layout.generic_list_row, cat, new String[] { "name" }, new int[] { R.id.list_complex_title } ));
	}

	public void allExhibitorsClicked(View view) {
		Intent i = new Intent(this, Exhibitors.class);
		startActivity(i);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, Exhibitors.class);
		// id is the tapped category's rowid from the _id column.
		i.putExtra("categoryId", id);
		startActivity(i);
		parent.clearFocus();
	}

	/**
	 * Overrides getView to replace the plain name binding with a translated name plus count.
	 */
	private class ExhibitorCategoriesAdapter extends SimpleCursorAdapter {

		Context ctx;

		public ExhibitorCategoriesAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to) {
			super(ctx, layout, c, from, to);
			this.ctx = ctx;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ListViewHolder holder;

			// Recycled rows reuse the tagged holder, so findViewById runs only when a row is first
			// inflated.
			if(convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				convertView = inflater.inflate(R.layout.generic_list_row, null);
				holder= new ListViewHolder();
				holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}

			Cursor c = getCursor();
			c.moveToPosition(position);

			// Gives e.g. "Food (12)" when the translation returns Food and exhibitorCount is 12;
			// the row id is passed along with the raw name.
			holder.listTitle.setText(Utils.getCategoryTranslation(ctx, "name", c.getString(1), language, c.getString(0))+" ("+ c.getString(2)+ ")");
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			return convertView;
		}
	}
}
