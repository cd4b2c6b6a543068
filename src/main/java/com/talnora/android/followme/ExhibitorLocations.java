/*
 * Lists the places that have at least one booth linked to an exhibitor, sorted by name ignoring
 * case, and opens Exhibitors filtered to the tapped place. The all-exhibitors button opens
 * Exhibitors with no filter extra. onCreate sets the header labels and title first, then
 * setupLocationList runs the query and wires the adapter and click listener.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

public class ExhibitorLocations extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {

	private static final String CAPTION_CONTEXT = "Exhibitors";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Exhibitor Locations");

		setContentView(R.layout.exhibitor_locations);

		TextView all = (TextView) findViewById(R.id.allExhibitorsButton);
		all.setText(SyncEngine.localizeString(this, "All %%Exhibitors%%", "All %%Exhibitors%%", CAPTION_CONTEXT));
		ListUtils.enforceTextSizeLimits(this, all);

		TextView browse = (TextView) findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(this, "Browse by %%Location%%", "Browse by %%Location%%", CAPTION_CONTEXT));
		browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		ListUtils.enforceTextSizeLimits(this, browse);

		actionBar.setTitle(SyncEngine.localizeString(this, "Exhibitors", "Exhibitors", CAPTION_CONTEXT));

		setupLocationList();

	}

	public void allExhibitorsClicked(View v) {
		Intent i = new Intent(this, Exhibitors.class);
		startActivity(i);
	}

	public void setupLocationList() {
		SQLiteDatabase database = FMDatabase.getDatabase(this);
		// The inner joins keep only places with a booth that has a boothExhibitors row with a
		// non-null exhibitorId. DISTINCT collapses the repeats a place gets from several booths or
		// exhibitors: one place with two booths of three exhibitors each would otherwise appear
		// six times. The place rowid is aliased to _id for the adapter and the click id.
		String query = "SELECT DISTINCT places.rowid as _id, places.name as name, places.serverId as serverId FROM places INNER JOIN booths ON places.rowid = booths.placeId INNER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId WHERE boothExhibitors.exhibitorId IS NOT NULL ORDER BY upper(name)";
		Cursor locations = database.rawQuery(query, null);
		ListView list = getListView();
		list.setOnItemClickListener(this);
		setListAdapter(new FormattedListCursorAdapter(this, R.layout.generic_list_row, locations, new String[] { "name" }, new int[] { R.id.list_complex_title } ));
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		Intent i = new Intent(this, Exhibitors.class);
		// id is the place's rowid, passed as locationId.
		i.putExtra("locationId", id);
		startActivity(i);
	}
}
