/*
 * Shows one meeting attendee as an HTML page and lets that page add the attendee to the device
 * contacts. onCreate takes the attendee id from the intent and reads that attendee's row from
 * meetingAttendees. It fills a raw-resource template with each non-empty column and loads the
 * result into the inherited web view. Name, phone and email are kept in fields during that pass,
 * so a later "addToContacts" link caught by shouldOverrideUrlLoading can build a contact from
 * them.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.shotmobile.R;

import java.io.InputStreamReader;

public class MeetingAttendeeDetail extends HTMLView
{
	/**
	 * Stays null when the intent has no extras; the query then runs with a null bind argument
	 * inside the try block.
	 */
	String attendeeId;
    /**
     * Set only in onCreate; each one stays null when its column was empty, and is passed to
     * ContactInfo as it is.
     */
    String name;
    String email;
    String phoneNumber;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    Bundle extras = getIntent().getExtras();
		if(extras != null)
			attendeeId = extras.getString("attendeeId");
		actionBar.setTitle(SyncEngine.localizeString(this, "Attendee"));
		try
		{
			Template tpl = new Template(new InputStreamReader(getResources().openRawResource(R.raw.attendee_html)));
			
			// The column order fixes the indexes read below: 0 name, 1 title, 2 company, 3 phone,
			// 4 email, 5 pictureUrl.
			Cursor attendee = UserDatabase.getDatabase(this).rawQuery("SELECT name, title, company, phone, email, pictureUrl FROM meetingAttendees WHERE attendeeId = ?", new String[] {attendeeId});
			if(attendee.moveToFirst())
			{
				tpl.assign("NAME", htmlText(attendee.getString(0)));
                name = attendee.getString(0);
                tpl.assign("URLSCHEME", SyncEngine.urlscheme(this));
				// Each optional block ("main.title", "main.photo" and so on) is parsed only when
				// its value is present. The title check does not trim, so a title of spaces still
				// shows, while company, phone and email must have non-blank text.
				if((attendee.getString(1) != null) && (attendee.getString(1).length() > 0))
				{
					tpl.assign("TITLE", htmlText(attendee.getString(1)));
					tpl.parse("main.title");
				}
				// The photo URL is skipped if it contains "null" anywhere, but the phone is
				// skipped only if it equals "null". So a phone of "null1" is still shown.
				if((attendee.getString(5) != null) && (attendee.getString(5).trim().length() > 0) && (!attendee.getString(5).contains("null")))
				{
					tpl.assign("PHOTO", "<img src=\""+htmlText(attendee.getString(5))+"\">");
					tpl.parse("main.photo");
				}
				if((attendee.getString(2) != null) && (attendee.getString(2).trim().length() > 0))
				{
					tpl.assign("COMPANY", htmlText(attendee.getString(2)));
					tpl.parse("main.company");
				}
				if((attendee.getString(3) != null) && (attendee.getString(3).trim().length() > 0) && (!attendee.getString(3).equals("null")))
				{
					tpl.assign("PHONE", htmlText(attendee.getString(3)));
					tpl.parse("main.phone");
                    phoneNumber = attendee.getString(3);
				}
				if((attendee.getString(4) != null) && (attendee.getString(4).trim().length() > 0))
				{
					tpl.assign("EMAIL", htmlText(attendee.getString(4)));
					tpl.parse("main.email");
                    email = attendee.getString(4);
				}
                tpl.assign("ADDCONTACT", SyncEngine.localizeString(this, "Add to Contacts"));
                tpl.parse("main");
                // The asset base URL lets relative references in the template resolve against the
                // app's assets.
                webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
			}
		}
		catch(Exception e)
		{
			// Any failure here, such as the template read or the query, is only printed, and the
			// web view gets no content.
			e.printStackTrace();
		}
	}
	
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        boolean didHandle = true;
        
        // Any URL containing "addToContacts" is consumed here, and true is returned. Every other
        // URL is left to HTMLView's own handling.
        if (url.contains("addToContacts")) {
            ContactInfo contactInfo = new ContactInfo();
            contactInfo.setDisplayName(name);
            contactInfo.setEmailAddress(email);
            contactInfo.setPhoneNumber(phoneNumber);
            addToContacts(contactInfo);
        } else {
        
            didHandle = super.shouldOverrideUrlLoading(view, url);
        
        }
        
        return didHandle;
    }

    /**
     * Escapes HTML special characters so database text is not read as markup; null passes through
     * unchanged.
     */
    private static String htmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    public void addToContacts(ContactInfo contactInfo) {
        ContactAbstractor ca = ContactAbstractor.getInstance();
        ca.saveContact(this, contactInfo); 
        // The toast is shown once saveContact returns, with no check on whether the save
        // succeeded.
        Toast.makeText(this, SyncEngine.localizeString(this, "Saved to contacts!"), Toast.LENGTH_SHORT).show();
    }

    
}
