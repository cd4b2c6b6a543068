/*
 * Shows the Local Places category screen: a list of place types from localPlaces plus an "All
 * Places" button. Choosing a type opens LocalBusinesses with that type as its "type" extra, and
 * the button opens it with no extra, so every place is listed.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

public class LocalPlaceCategories extends TimedDualPaneActivity implements AdapterView.OnItemClickListener{
	
    private static final String CAPTION_CONTEXT = "LocalPlaces";

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTimedAction("Local Places Categories");
		
		setContentView(R.layout.abstract_categories);
		actionBar.setTitle(SyncEngine.localizeString(this, "Local Places", "Local Places", CAPTION_CONTEXT));
		
		TextView all = (TextView)findViewById(R.id.allAbstractsButton);
		all.setText(SyncEngine.localizeString(this, "All Places", "All Places", CAPTION_CONTEXT));
		
		TextView browse = (TextView)findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(this, "Browse by Category", "Browse by Category", CAPTION_CONTEXT));
		browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		
		getListView().setOnItemClickListener(this);

		SQLiteDatabase db = FMDatabase.getDatabase(this);
        
		// Grouping by upper(type) shows one row per type regardless of case and skips empty or
		// null types; rowid is aliased to _id for the cursor adapter.
		Cursor type = db.rawQuery("SELECT rowid as _id, type FROM localPlaces WHERE length(type) > 0 GROUP BY upper(type) ORDER BY upper(type)", null);

		setListAdapter(new FormattedListCursorAdapter(
        		this, R.layout.generic_list_row, type, new String[] {"type"}, new int[] {R.id.list_complex_title}));
		
	}

	public void allAbstractsClicked(View v) {
		Intent i;

		i = new Intent(this, LocalBusinesses.class);
		startActivity(i);
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The chosen type is read back from the row's title view rather than from the cursor.
		TextView text = (TextView) view.findViewById(R.id.list_complex_title);
		String clickedType = text.getText().toString();
		
		Intent i;
		i = new Intent(this, LocalBusinesses.class);
		i.putExtra("type", clickedType);

		startActivity(i);
		parent.clearFocus();
	}
}
