/*
 * Shows the user's stored messages as a list grouped under one header per day, newest first, and
 * opens the chosen one. Rows come from the local userMessages table through a cursor;
 * setupListAdapter turns them into per-day MessagesListAdapter sections inside a
 * SeparatedListAdapter. While doing so it records which list position holds which row id, which
 * onItemClick later reads to mark the message read and choose between the meeting response screen
 * and the message detail screen.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Messages extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Supplies the rows of one day's section, reading each row's subject, date text and read flag
	 * from the maps built by createItem.
	 */
	private static class MessagesListAdapter extends BaseAdapter {
		List<Map<String, String>> items;
		
		Context ctx;
		
		public MessagesListAdapter(Context context, List<Map<String, String>> items) {
			ctx = context;
			this.items = items;
		}
		
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row view through its ListViewHolder tag, so the findViewById lookups
		 * run only when a new row layout is created.
		 */
		public View getView(int position, View v, ViewGroup parent) {
			ListViewHolder holder;
			
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(ctx);
				v = ListUtils.getListLayout(ctx);
				
				holder = new ListViewHolder();
				holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) v.findViewById(com.facebook.android.R.id.button);
				v.setTag(holder);
				
			} else {
				holder = (ListViewHolder) v.getTag();
			}
			
			Map<String, String> map = items.get(position);
						
			// Passing 0 clears the vertical-centering rule on the title, since a caption is always
			// shown under it here.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			holder.listTitle.setLayoutParams(params);
			
			holder.listTitle.setText(map.get(Messages.ITEM_SUBJECT));
			holder.listTitle.setTypeface(null, Typeface.BOLD);
			
			holder.listCaption.setText(map.get(Messages.ITEM_DATE));
			holder.listCaption.setVisibility(View.VISIBLE);
			holder.listImage.setImageResource(R.drawable.messages);
			
			// INVISIBLE hides the icon for read messages but keeps its space, so titles stay
			// aligned with unread rows.
			if(map.get(Messages.ITEM_READ).equals("y")) {
				holder.listImage.setVisibility(View.INVISIBLE);
			}else{
				holder.listImage.setVisibility(View.VISIBLE);
			}
			
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
			
			return v;
		}
		
	}
	
	String currentSection;
	
	String previousSection;
	
	/**
	 * Maps a position in the whole separated list, where section headers also take positions, to
	 * the message's row id.
	 */
	HashMap<Integer, Long> rowIdMap;
	SimpleDateFormat format;
	
	public static final String ITEM_ROWID = "rowid";
	public static final String ITEM_SUBJECT = "subject";
	public static final String ITEM_DATE = "date";
	public static final String ITEM_READ = "read";
	
	private SQLiteDatabase db;
	
	private void setupMessagesList() {
		Cursor messages = getMessagesCursor();
		SeparatedListAdapter adapter = setupListAdapter(messages);
		
		setListAdapter(adapter);
	}

	/**
	 * Builds sections while walking the date-sorted cursor. Positions start at 1 because a header
	 * sits at 0, and each new day adds one more for its header. Example: A and B on one day and C
	 * on the day before get positions 1, 2 and 4, with C's header at 3.
	 */
	private SeparatedListAdapter setupListAdapter(Cursor messages) {
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		rowIdMap = new HashMap<Integer, Long>();
		
		SimpleDateFormat tempFormat = new SimpleDateFormat("EEEE, MMM d");
		tempFormat.setTimeZone(FMDatabase.getTimeZone(this));
		
		int mapPosition = 1;
				
		if(messages.moveToFirst()) {
			// The stored date is in seconds, so it is multiplied by 1000 to get the milliseconds
			// Date expects.
			currentSection = tempFormat.format(new Date(messages.getLong(4) * 1000));
			String read;
			// Only a read value of exactly 1 counts as read; null or any other number becomes "n".
			if(messages.isNull(5) || messages.getInt(5) != 1){
				read = "n";
			}else{
				read = "y";
			}
			
			tempList.add(createItem(messages.getString(0), messages.getString(1),
				format.format(new Date(messages.getLong(4) * 1000)), read));
			
			previousSection = currentSection;
			rowIdMap.put(mapPosition, messages.getLong(0));
			mapPosition++;
			
			while(messages.moveToNext()) {
				currentSection = tempFormat.format(new Date(messages.getLong(4) * 1000));
				
				if(isMessageInNewSection()) {
					adapter.addSection(previousSection, new MessagesListAdapter(this, tempList));
					tempList = new LinkedList<Map<String, String>>();
					// Skips the position taken by the header of the section that starts with this
					// message.
					mapPosition++;
				}
				
				previousSection = currentSection;
				if(messages.isNull(5) || messages.getInt(5) != 1){
					read = "n";
				}else{
					read = "y";
				}
				tempList.add(createItem(messages.getString(0), messages.getString(1),
					format.format(new Date(messages.getLong(4) * 1000)), read));
		
				rowIdMap.put(mapPosition, messages.getLong(0));
				mapPosition++;
			}
						
			// The last day's messages are still pending after the loop, so their section is added
			// here.
			adapter.addSection(previousSection, new MessagesListAdapter(this, tempList));			
			messages.close();
		}
		
		return adapter;
	}
	
	/**
	 * Compares the day labels held in the currentSection and previousSection fields, which
	 * setupListAdapter updates for each row.
	 */
	private boolean isMessageInNewSection() {
		if(currentSection.equals(previousSection)) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setTimedAction("Messages");
		
		setContentView(R.layout.messages_list);
		
		actionBar.setTitle( SyncEngine.localizeString(this, "Messages") );
		
		db = UserDatabase.getDatabase(this);
		
		// format must be set before setupMessagesList, because setupListAdapter uses it for every
		// row's caption.
		format = Utils.getDateTimeFormat(this);
		format.setTimeZone(FMDatabase.getTimeZone(this));
		
		setupMessagesList();
		
		getListView().setOnItemClickListener(this);
	}	
		
	@Override
	public void onResume() {
		super.onResume();
		
		// Rebuilding here refreshes the read icons after onItemClick has marked a message read and
		// its detail screen is closed.
		setupMessagesList();
		
		getListView().setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		
		// position counts header rows too, matching the keys written by setupListAdapter.
		long rowId = rowIdMap.get(position);
		
		// mark message as read
		SQLiteDatabase db = UserDatabase.getDatabase(this);		
		db.execSQL("UPDATE userMessages SET read = 1 WHERE rowId = ?", new String[]{Long.toString(rowId)});	
		
		// check if the message belongs to a meeting
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT meetingId, read FROM userMessages WHERE rowId = ? AND meetingId IS NOT null AND meetingId IS NOT 'null'", new String[]{Long.toString(rowId)});
	
		Intent i;
	
		if(c.moveToFirst()) {	
			i = new Intent(this, MeetingResponseDetail.class);
			i.putExtra("meetingid", c.getString(0));
		}else{
			i = new Intent(this, MessageDetail.class);
			i.putExtra("id", rowId);
		}
		
		c.close();

		startActivity(i);
		
		a.clearFocus();
	}
	
	private Cursor getMessagesCursor() {
		// Get messages stored in local database
		if(db == null) {
			db = UserDatabase.getDatabase(this);
		}
		
		// setupListAdapter reads these by index: 0 is the row id, 1 the subject, 4 the date in
		// seconds and 5 the read flag.
		Cursor cursor = db.query("userMessages",  
				new String[] { "rowid as _id", "subject", 
						"message", "fromAttendeeId", "date", "read" }, 
				null, null, null, null, "date DESC" );
		
        return cursor;
	}
		
	/**
	 * Packs one message into the string map that MessagesListAdapter.getView reads by the ITEM_
	 * keys.
	 */
	public Map<String, String> createItem(String rowid, String subject, String date, String read) {
		Map<String, String> item = new HashMap<String, String>();
		item.put( ITEM_ROWID, rowid );
		item.put( ITEM_SUBJECT, subject );
		item.put( ITEM_DATE, date );
		item.put( ITEM_READ, read );

        return item;
    }
}
