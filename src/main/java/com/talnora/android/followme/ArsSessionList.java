/*
 * Lists the ARS sessions that are currently running, each with its title and end time, and opens
 * an ARS screen when one is tapped. The list comes from the ongoing-sessions cursor after the
 * available sessions are updated, and onStart also asks Ars to refresh open questions. A tap
 * re-queries the same cursor at the tapped position to choose between question submission and
 * multiple choice.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.text.DateFormat;
import java.util.ArrayList;

public class ArsSessionList extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
	
	ArrayList<String> arsScheduleIds;
	public final String TAG = "ArsSessionList";
	Context ctx;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.generic_list_with_search);
		
		updateSessionsList();
        getListView().setOnItemClickListener(this);
        
        EditText searchText = (EditText)findViewById(R.id.searchText);
		searchText.setVisibility(View.GONE);

		TextView nothing = (TextView)findViewById(android.R.id.empty);
		nothing.setVisibility(View.GONE);
		
		actionBar.setTitle(SyncEngine.localizeString(this, "ARS"));
    }
    
    private void updateSessionsList() {
    	Ars.updateAvailableSessions(this);
    	
    	Cursor openSessions = Ars.getOngoingSessionsCursor(this);

    	// With no open sessions no adapter is set, and the empty-text view is hidden below, so the
    	// list area shows nothing.
    	if (openSessions != null && openSessions.getCount() > 0) {
    		ArsSessionListAdapter adapter = new ArsSessionListAdapter(this, R.layout.generic_list_row, openSessions, 
    				new String[]{"title"}, new int[]{R.id.list_complex_title});
    		setListAdapter(adapter);
    	}
    }
    
    private class ArsSessionListAdapter extends SimpleCursorAdapter {
		private LayoutInflater inflater;
		private Context ctx;
		DateFormat timeFormatter;
		
		public ArsSessionListAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to) {
			super(context, layout, c, from, to);
			inflater = LayoutInflater.from(context);
			ctx = context;
			timeFormatter = Utils.getTimeFormat(ctx);
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));
		}
		
		/**
		 * Binds rows by hand from the adapter's cursor moved to each position, instead of through
		 * the from/to mapping; column 1 is the title, 3 the start in seconds, 4 the duration in
		 * minutes.
		 */
		@Override
		public View getView(int currentPosition, View convertView, ViewGroup parent) {
			View row;
			if (convertView == null) {
				row = ListUtils.getListLayout(ctx);
			} else {
				row = convertView;
			}
			Cursor c = getCursor();
			c.moveToPosition(currentPosition);
			
			TextView title = (TextView)row.findViewById(R.id.list_complex_title);
			title.setText(c.getString(1));
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			title.setLayoutParams(layoutParams);
			
			TextView subTitle = (TextView)row.findViewById(R.id.list_complex_caption);
			
            // Calculate the end time of this session by adding on its duration
            long durationInMs = c.getLong(4) * 60000l;
            // Seconds times 1000 plus minutes times 60000: a start of 36000 s and 90 minutes give
            // 36,000,000 + 5,400,000 = 41,400,000 ms.
            long sessionEndTime = (c.getLong(3) * 1000) + durationInMs;
            subTitle.setVisibility(View.VISIBLE);
            // The localized string's %@ placeholder is replaced by the end time, formatted in the
            // database time zone.
            subTitle.setText(SyncEngine.localizeString(ctx, "Ends at %@").replace("%@", timeFormatter.format(sessionEndTime)));
			
			ListUtils.enforceTextSizeLimits(ctx, title);
			ListUtils.enforceTextSizeLimits(ctx, subTitle);
			
			return row;
		}
    }

	public void onItemClick(AdapterView<?> parent, View v, int position, long rowid) {
		// A new cursor is queried rather than the adapter's, so it relies on the same row order;
		// column 0 is the schedule id and column 6 the question-submission flag.
		Cursor c = Ars.getOngoingSessionsCursor(this);
		c.moveToPosition(position);
		boolean questionSubmittal = c.getInt(6) == 1;
    	boolean responseEnabled = c.getInt(c.getColumnIndex("audienceResponseEnabled")) == 1;
    	
		Intent i;
		// Sessions that take questions but not responses go to the question screen; all others
		// open multiple choice.
		if (questionSubmittal && !responseEnabled) {
			i = new Intent(this, ArsSubmitQuestion.class);
		} else {
			i = new Intent(this, ArsMultipleChoice.class);
		}
		
		// The schedule id is read before the cursor is closed.
		i.putExtra("scheduleId", c.getString(0));
		c.close();
		startActivity(i);
	}
	
	@Override 
	public void onStart() {
		super.onStart();
		Ars.refreshOpenQuestions(this);
	}
	
}
