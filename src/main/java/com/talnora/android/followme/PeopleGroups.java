/*
 * Lists each distinct group name from peopleGroups and opens People for the chosen group, or for
 * everyone through the All People button. The rows come from a GROUP BY query, so each row's _id
 * is one rowId inside its group; a click reads that rowId back to its groupName and passes it as
 * the groupName extra that People reads.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

public class PeopleGroups extends TimedDualPaneActivity implements OnItemClickListener, OnClickListener {
	
	private static final String CAPTION_CONTEXT = "People";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTimedAction("People Groups");
		
		setContentView(R.layout.people_groups);
		actionBar.setTitle(SyncEngine.localizeString(this, "People", CAPTION_CONTEXT, "People"));
		
		TextView btnAllPeople = (TextView) findViewById(R.id.btnAllPeople);
		btnAllPeople.setText(SyncEngine.localizeString(this, "All People", "All People", CAPTION_CONTEXT));
		btnAllPeople.setOnClickListener(this);
		
		TextView browse = (TextView) findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(this, "Browse by %%Group%%", "Browse by %%Group%%", CAPTION_CONTEXT));
		
		browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));

		getListView().setOnItemClickListener(this);

		// Retrieve the group row and rowId
		Cursor groups = FMDatabase.getDatabase(this).rawQuery(
						"SELECT rowId as _id, groupName FROM peopleGroups GROUP BY groupName",
						null);

		setListAdapter(new FormattedListCursorAdapter(
				this,
				R.layout.generic_list_row,
				groups,
				new String[] { "groupName" },
				new int[] {R.id.list_complex_title}));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Lookup the group name
		Cursor group = FMDatabase.getDatabase(this).rawQuery("SELECT groupName FROM peopleGroups WHERE rowId = ?", new String[] { Long.toString(id) });
		group.moveToFirst();
		
		Intent i = new Intent(this, People.class);
		i.putExtra("groupName", group.getString(0));
		startActivity(i);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnAllPeople) {
			// No groupName extra, so People lists all people.
			Intent i = new Intent(this, People.class);
			startActivity(i);
		}
	}
}
