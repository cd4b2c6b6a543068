/*
 * Lists the titles of sessions scheduled at one booth, given by the int "id" extra (0 when
 * absent), and opens EventDetail for a tapped row. The query joins boothSchedules to schedules and
 * sessions and aliases schedules.rowid as _id, which the cursor adapter requires and which becomes
 * the id passed to onItemClick.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talnora.android.followme.shotmobile.R;

public class RoomSessionsList extends TimedListActivity implements
		AdapterView.OnItemClickListener {
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Room Sessions");
        setContentView(R.layout.room_schedule_list);   
        long boothId = 0;
        
        Bundle extras = getIntent().getExtras();
    	if (extras != null && extras.containsKey("id")) {
    		boothId = extras.getInt("id");
    	}
    	
    	getListView().setOnItemClickListener(this);
		
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        Cursor schedules = db.rawQuery("SELECT schedules.rowid as _id, sessions.title as title " +
        		"FROM schedules INNER JOIN boothSchedules ON schedules.rowid = boothSchedules.scheduleid " +
        		"INNER JOIN sessions ON sessions.rowid = schedules.sessionid " +
        		"WHERE boothschedules.boothid = ?",
        		new String[] { Long.toString(boothId) });
        // Only the title column is bound, into the row's title view.
        this.setListAdapter(new FormattedListCursorAdapter(
				this, 
				R.layout.generic_list_row, 
				schedules, 
				new String[] { "title" }, 
				new int[] { R.id.list_complex_title }));
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		Intent sc = new Intent(this, EventDetail.class);
		// The extra carries the schedule rowid, not the session rowid.
		sc.putExtra("id", id);
		startActivity(sc);
	}

}
