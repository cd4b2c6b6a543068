package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.shotmobile.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class MessageDetail extends FMTemplateTheme {

    /**
     * Starts as the "id" extra and is then replaced with the row id that was found, so a reply
     * works even when the message was opened by server id.
     */
    private long rowid;
    private String friendRowId;

    String fromAttendeeId;
    String messageSubject;
    long messageDate;
    String messageBody;
    String friendServerId;
	String friendFirstName;
	String friendLastName;
    String serverId;
	private String fromAttendee;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "message");
    	actionBar.setTitle(SyncEngine.localizeString(this, "Message"));
        setTimedAction("Message View");

    	Bundle extras = getIntent().getExtras();
        rowid = 0;
        rowid = extras.getLong("id");
        serverId = "";
        if (extras.getString("serverId") != null) {
        	serverId = extras.getString("serverId");
        }
        // The message is marked read before the lookup below confirms that it exists.
        UserDatabase.getDatabase(this).execSQL("UPDATE userMessages SET read = 1 WHERE rowId = ? OR serverId = ?", new String[] { Long.toString(rowid), serverId });

        Cursor message = UserDatabase.getDatabase(this).rawQuery(
        		"SELECT fromAttendeeId, date, fromExhibitorId, message, subject, rowid, serverId FROM userMessages WHERE rowid = ? OR serverId = ?",
                new String[] { Long.toString(rowid), serverId });
        // A message that is not stored here closes the screen.
        if (!message.moveToFirst()) {
        	message.close();
        	finish();
        	return;
        }

        fromAttendee = message.getString(0);
        // The row's own id and server id replace the values from the extras, since the match may
        // have come through either one.
        rowid = message.getLong(5);
        setTimedId(message.getString(6));

        friendServerId = message.getString(0);

        // The sender's name comes from the friends table. A sender who is not a friend has no row
        // there, and the screen closes.
        Cursor friend = UserDatabase.getDatabase(this).query("friends", new String[] {"firstName", "lastName", "rowId"}, "serverId = ?", new String[] { friendServerId }, null, null, null);
        if (!friend.moveToFirst()) {
        	message.close();
        	friend.close();
        	finish();
        	return;
        }
        friendRowId = friend.getString(2);

		// A blank subject is left null, and showMessage then leaves out the Subject row. The body
		// below is treated the same way.
		if (!message.isNull(4) && message.getString(4).trim().trim().length() > 0) {
            messageSubject = message.getString(4);
		}

        // The date is stored in seconds; showMessage scales it to milliseconds.
        messageDate = message.getLong(1);

		if (!message.isNull(3) && message.getString(3).trim().length() > 0) {
            messageBody = message.getString(3);
        }

        fromAttendeeId = message.getString(0);
        friendFirstName = friend.getString(0);
        friendLastName = friend.getString(1);
    	
    	message.close();
    	friend.close();
    	showMessage();
    }
    
	private void showMessage() {
		
        tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "From"));
        tpl.assign("ATTRVALUE", "<a href=\"friend://" + htmlText(fromAttendeeId) + "\">" + htmlText(friendFirstName) + " " + htmlText(friendLastName) + "</a>");
        tpl.parse("main.attributes.row");
        
		if (messageSubject != null) {
	        tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Subject"));
	        tpl.assign("ATTRVALUE", htmlText(messageSubject));
	        tpl.parse("main.attributes.row");
		}

		SimpleDateFormat format = null;
		// The device's 24-hour setting picks which localized pattern is used. Each key has a
		// built-in pattern as its fallback.
		if (DateFormat.is24HourFormat(this)) {
			format = new SimpleDateFormat(SyncEngine.localizeString(this, "dateTimeFormatString24", "EEEE, MMM d HH:mm"));	    			
		}
		else {
			format = new SimpleDateFormat(SyncEngine.localizeString(this, "dateTimeFormatString", "EEEE, MMM d h:mm a"));
		}
		format.setTimeZone(FMDatabase.getTimeZone(this));
		
		tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Date"));
        // Seconds are turned into milliseconds here, so a stored 1000 becomes 1,000,000 ms.
        tpl.assign("ATTRVALUE", format.format(new Date(messageDate * 1000)));
        tpl.parse("main.attributes.row");
        tpl.parse("main.attributes");
        
        if (messageBody != null) {
            // Only email addresses are linkified in the body.
            tpl.assign("MSGBODY", Utils.convertPlainTextToHtml(this, messageBody, Linkify.EMAIL_ADDRESSES));
            tpl.parse("main.msgbody");
        }
        
        finishParsingTemplate();
	}

	private static String htmlText(String value) {
		return value == null ? "null" : TextUtils.htmlEncode(value);
	}

	/**
	 * Builds the reply from the stored row. The sender becomes the recipient and the subject gets
	 * the localized "Re: " prefix.
	 */
	public void messageReply(long rowId) {       
    	Cursor message = UserDatabase.getDatabase(this).rawQuery("SELECT fromAttendeeId, subject, message, date FROM userMessages WHERE rowId = ?", new String[] { String.valueOf(rowId) });
    	message.moveToFirst();
    	
    	String friendId = message.getString(message.getColumnIndex("fromAttendeeId"));
        String friendMessageSubject = message.getString(message.getColumnIndex("subject"));
        if (friendMessageSubject == null) {
            friendMessageSubject = "";
        }
        
        Intent i = new Intent(this, SendMessage.class);
        i.putExtra("id", friendId);
        
        String subject = "";
        // The prefix is added only once: "Lunch" becomes "Re: Lunch", while "Re: Lunch" stays as
        // it is.
        if (!friendMessageSubject.startsWith(SyncEngine.localizeString(this, "Re") + ": ")) {
        	subject = SyncEngine.localizeString(this, "Re") + ": ";
        }
        subject += friendMessageSubject;
        i.putExtra("subject", subject);

        startActivityForResult(i, 0);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    	
    	// Result code 1 means the message was sent and -1 means it failed; any other code shows
    	// nothing.
    	if (resultCode == 1) {
    		message("Message sent successfully");
    	}
    	else if (resultCode == -1) {
    		message("There was an error sending your message");
    	}
    }
    
    private void message(String message) {
        Toast.makeText(this, SyncEngine.localizeString(this, message), Toast.LENGTH_SHORT).show();
        // Each toast is followed by a friends sync.
        SyncEngine.updateFriendsSync(this, null);
    }

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);

        boolean handled;

        // Only friend links are handled here. Other URLs go to the superclass.
        if (uri.getScheme().equals("friend")) {
            handled = true;
            Intent i = new Intent(this, FriendDetail.class);

            Cursor friendCursor = UserDatabase.getDatabase(this).rawQuery(
                    "SELECT rowId FROM friends WHERE serverId = ?", new String[] { friendServerId });
            // A sender who is no longer a friend has no page to open.
            if (friendCursor.moveToFirst()) {
            	i.putExtra("id", Long.parseLong(Long.toString(friendCursor.getLong(0))));
            	startActivity(i);
            }
            friendCursor.close();
        } else {

            handled = super.shouldOverrideUrlLoading(view, url);
        }

        return handled;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on each prepare. The "Message" title must match the string tested in
        // onOptionsItemSelected.
        menu.clear();
        MenuItem message = menu.add("Message");
        message.setIcon(Utils.getActionBarDrawable(this, R.drawable.messages));
        MenuItemCompat.setShowAsAction(message,
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle().equals("Message")) {
            // The reply starts only in the callback, after connectivity is confirmed.
            ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
                @Override
                public void onConnectionEstablished() {
                    messageReply(rowid);
                }
            });
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

}
