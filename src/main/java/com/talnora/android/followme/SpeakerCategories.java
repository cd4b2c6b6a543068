/*
 * Shows one row for each distinct speaker type from the speakerTypes table, with its first letter
 * upper-cased, ordered without regard to case. Tapping a row starts Speakers with that row's id as
 * speakerTypeId; allSpeakersClicked starts Speakers without that extra. Every caption is localized
 * with the "Speakers" context. If a "speakerType" extra is present, the all-speakers button text
 * is extended with it.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

public class SpeakerCategories extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
	private static final String CAPTION_CONTEXT = "Speakers";
	long speakerType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Speaker Categories");
		setContentView(R.layout.speaker_categories);
		actionBar.setTitle(SyncEngine.localizeString(this, "Speakers", "Speakers", CAPTION_CONTEXT));
		
		TextView all = (TextView) findViewById(R.id.allSpeakersButton);
		all.setText(SyncEngine.localizeString(this, "All Speakers", "All Speakers", CAPTION_CONTEXT));
		
		TextView browse = (TextView)findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(this, "Browse by Speaker Type", "Browse by Speaker Type", CAPTION_CONTEXT));
		browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey("speakerType")) {
			speakerType = extras.getLong("speakerType");
			all.setText(SyncEngine.localizeString(this, "All Speaker Types", "All Speaker Types", CAPTION_CONTEXT) +
					" " + extras.getString("speakerType"));
		}
		
		getListView().setOnItemClickListener(this);
		// NULL types are dropped, and GROUP BY folds duplicate type names into one row, whose _id
		// is a rowid of one row carrying that type.
		setListAdapter(new SpeakerCategoryAdapter(this, android.R.layout.simple_list_item_1,
			FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, type FROM speakerTypes WHERE type IS NOT NULL GROUP BY type ORDER BY upper(type)", null),
			new String[] {"type"},
			new int[] {android.R.id.text1}
		));
	}
	
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Intent i = new Intent(this, Speakers.class);
		// The id is the cursor's _id column, as SimpleCursorAdapter reports it.
		i.putExtra("speakerTypeId", id);
		startActivity(i);
		l.clearFocus();
	}
	
	private class SpeakerCategoryAdapter extends SimpleCursorAdapter {
		private LayoutInflater inflater;
		private Context context;
		
		public SpeakerCategoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.inflater = LayoutInflater.from(context);
			this.context = context;
		}
		
		/**
		 * Reuses convertView when one is given. The type text gets only its first character
		 * upper-cased, so "keynote" becomes "Keynote" and "panel chair" becomes "Panel chair".
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
	        Cursor c = getCursor();
	        c.moveToPosition(position);
	        View v;
	        if (convertView == null) {
	        	v = inflater.inflate(android.R.layout.simple_list_item_1, null);
	        } else {
                v = convertView;
            }
            TextView tv; 
            tv = (TextView)v.findViewById(android.R.id.text1);
            tv.setText(c.getString(1).substring(0,1).toUpperCase().concat(c.getString(1).substring(1, c.getString(1).length())));
            ListUtils.enforceTextSizeLimits(context, tv);          
            
            return v;
		}
	}
	
	/**
	 * Starts Speakers with no speakerTypeId extra.
	 */
	public void allSpeakersClicked(View view) {
		Intent i = new Intent(this, Speakers.class);
		startActivity(i);
	}
}
