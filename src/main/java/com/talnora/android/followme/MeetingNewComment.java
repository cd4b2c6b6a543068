/*
 * Lets the user write a comment on a meeting and stores it locally for later syncing. onCreate
 * shows the "to" and "subject" extras. The options menu holds a single "Send" item, which calls
 * sendMessage. sendMessage inserts the comment into meetingComments with synced 0 and makes sure
 * the meeting's meetingResponses row is also flagged unsynced, then closes the screen.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MeetingNewComment extends TimedDualPaneActivity
{
	/**
	 * Kept from onCreate for sendMessage, which reads the "attendeeid" and "meetingid" keys.
	 */
	private Bundle extras;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_new_comment);
		extras = this.getIntent().getExtras();
		
		setTimedAction("New Meeting Comment");

	    actionBar.setTitle(SyncEngine.localizeString(this, "Compose"));
	    
	    TextView tvTo = (TextView)findViewById(R.id.tvTo);
	    tvTo.setText(SyncEngine.localizeString(this, "To") + ": " + extras.getString("to"));
	    
	    TextView tvSubject = (TextView)findViewById(R.id.tvSubject);
	    tvSubject.setText(SyncEngine.localizeString(this, "Subject") + ": " + extras.getString("subject"));
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		// Clearing first keeps repeated preparations of the menu from piling up duplicate Send
		// items.
		menu.clear();
		MenuItem item;
		item = menu.add(SyncEngine.localizeString(this, "Send"));
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The item is matched by comparing its title with the same localized string used to create
		// it, so the two always agree.
		if (item.getTitle().equals(SyncEngine.localizeString(this, "Send")))
		{
			// Store the comment for the attendee
			sendMessage();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void sendMessage()
	{
		EditText etBody = (EditText)findViewById(R.id.etBody); 
		// An empty body stores nothing, but the screen still closes below.
		if(etBody.getText().length() > 0)
		{
			ContentValues values = new ContentValues();
			values.put("attendeeId", extras.getString("attendeeid"));
			values.put("text", etBody.getText().toString());
			values.put("meetingServerId", extras.getString("meetingid"));
			values.put("synced", 0);
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZZ");
			// Formatting in GMT makes the stored timestamp independent of the device's time zone.
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			String now = format.format(new Date());
			values.put("date", now);
			
			// The insert result is not checked; the response row below is updated either way.
			UserDatabase.getDatabase(this).insert("meetingComments", null, values);
			
			// If there already exists a row for this meeting id make sure the synced value gets set to zero so that it is flagged for syncing
			Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT synced FROM meetingResponses WHERE meetingId = ?", new String[] {extras.getString("meetingid")});
			if(c.moveToFirst()) {
				// Make sure it isn't already set to zero
				if (c.getInt(0) == 1) {
					UserDatabase.getDatabase(this).execSQL("UPDATE meetingResponses SET synced = 0 WHERE meetingId = ?", new String[] {extras.getString("meetingid")});
				}
			}
			else
			{
				// No row yet, so add one flagged for syncing
				ContentValues v = new ContentValues();
				v.put("meetingId", extras.getString("meetingid"));
				v.put("synced", 0);
				UserDatabase.getDatabase(this).insert("meetingResponses", null, v);
			}
		}
		// Reached whether or not a comment was stored, so Send with an empty body simply closes
		// the screen.
		this.finish();
	}
}
