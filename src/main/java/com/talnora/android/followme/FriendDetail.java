package com.talnora.android.followme;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.shotmobile.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FriendDetail extends FMTemplateTheme implements DownloadsManager.DownloadListener {
	/**
	 * Static, so these hold the values from the most recently created instance and are shared with
	 * any other instance.
	 */
	static Context ctx;
    static String friendServerId;
    /**
     * Rowid of the friend in the friends table, taken from the launching intent.
     */
    long friendId;
    /**
     * name is always set in onCreate; email and phone are set only when the stored value is
     * non-blank and otherwise stay null, which is how they reach the contact export.
     */
    String name, email, phone;
    
    /**
     * Context key passed to every localizeString call in this class.
     */
    public static final String CAPTION_CONTEXT = "Friends";

    /**
     * HTML-escapes plain text before it reaches the template, so a value like "A & B" renders
     * literally; a null value is passed on unescaped.
     */
    private void parseAttribute(String attrName, String attrValue) {
		parseHtmlAttribute(attrName, attrValue == null ? null : TextUtils.htmlEncode(attrValue));
    }

    /**
     * The caption is localized with the attribute name as both key and fallback. Each call parses
     * main.attributes.row once, so rows appear in the order of the calls.
     */
    private void parseHtmlAttribute(String attrName, String attrHtml) {
		tpl.assign("ATTRNAME", SyncEngine.localizeString(this, attrName, attrName, CAPTION_CONTEXT));
		tpl.assign("ATTRVALUE", attrHtml);
		tpl.parse("main.attributes.row");
    }
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState, "friend", CAPTION_CONTEXT);
        ctx = this;
        
        actionBar.setTitle(SyncEngine.localizeString(this, "Friend", "Friend", CAPTION_CONTEXT));
        
        setTimedAction("Friend");
        
        Bundle extras = getIntent().getExtras();
        // getLong returns 0 when the "id" extra is absent, which matches no row.
        friendId = extras.getLong("id");

        SQLiteDatabase db = UserDatabase.getDatabase(this);
        // The getString/getInt indices below follow this SELECT order, e.g. 8 is serverId, 9
        // profileThumbUrl, 10 scheduleSharedByFriend, 11 shareSchedule, 14 statusDate.
        Cursor friend = db.rawQuery("SELECT firstName, lastName, company, title, phone, email, twitterProfile, status, serverId, profileThumbUrl, scheduleSharedByFriend, shareSchedule, facebookProfile, linkedinProfile, statusDate FROM friends WHERE rowid = ?", new String[] { Long.toString(friendId) });
        // The result of moveToFirst is not checked, so a row with this rowid must exist for the
        // reads below to work.
        friend.moveToFirst();
        FriendDetail.friendServerId = friend.getString(8);
        setTimedId(friendServerId);
        
        try {
	        // The photo block is parsed only when the URL is non-null, non-blank and does not
	        // contain "null", so a stored text "null" counts as no photo.
	        if(friend.isNull(9) == false && friend.getString(9).trim().length() > 0 && !friend.getString(9).contains("null")) {
	        	tpl.assign("IMG", TextUtils.htmlEncode(friend.getString(9)));
	        	tpl.parse("main.photo");
	        }
	        
	        // String concatenation turns a null first or last name into the text "null".
	        this.name = friend.getString(0) + " " + friend.getString(1);
	        parseAttribute("Name", name);
	        
	        // Collects the localized captions already rendered, so a custom field with the same
	        // caption is not shown twice further down.
	        List<String> parsedFields = new ArrayList<String>();
	        parsedFields.add(SyncEngine.localizeString(this, "Name", "Name", CAPTION_CONTEXT));
	        
	        if(friend.isNull(3) == false && friend.getString(3).trim().length() > 0) {
	        	parseAttribute("Title", friend.getString(3));
	        	parsedFields.add(SyncEngine.localizeString(this, "Title", "Title", CAPTION_CONTEXT));
	        }
	        if(friend.isNull(2) == false && friend.getString(2).trim().length() > 0) {
	        	parseAttribute("Company", friend.getString(2));
	        	parsedFields.add(SyncEngine.localizeString(this, "Company", "Company", CAPTION_CONTEXT));	        
	        }
	        if(friend.isNull(4) == false && friend.getString(4).trim().length() > 0) {
	        	parseAttribute("Phone", friend.getString(4));
	        	parsedFields.add(SyncEngine.localizeString(this, "Phone", "Phone", CAPTION_CONTEXT));
	        	this.phone = friend.getString(4);
	        }
	        
	        if(friend.isNull(7) == false && friend.getString(7).trim().length() > 0) {
	        	String status = friend.getString(7);
	        	
	        	// A status date that fails to parse in the server format is only printed, and the
	        	// status is shown without the relative-time suffix.
	        	if(!friend.isNull(14)) {
	        		try {
	        			SimpleDateFormat serverDf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
	        			long statusDate = serverDf.parse(friend.getString(14)).getTime();
	        			// For example, a status "Busy" with a date five minutes ago becomes "Busy
	        			// (5 minutes ago)".
	        			status += " (" + DateUtils.getRelativeTimeSpanString(statusDate) + ")";
	        		} catch(Exception e) {
	        			e.printStackTrace();
	        		}
	        	}
	        	
	        	parseAttribute("Status", status);
	        	parsedFields.add(SyncEngine.localizeString(this, "Status", "Status", CAPTION_CONTEXT));	        	
	        }
	        
	        if(friend.isNull(5) == false && friend.getString(5).trim().length() > 0) {
	        	parseAttribute("Email", friend.getString(5));
	            parsedFields.add(SyncEngine.localizeString(this, "Email", "Email", CAPTION_CONTEXT));
	            this.email = friend.getString(5);
	        }
	        
	        if(friend.isNull(6) == false && friend.getString(6).trim().length() > 0) {
	        	parseAttribute("Twitter", friend.getString(6));
	        	parsedFields.add(SyncEngine.localizeString(this, "Twitter", "Twitter", CAPTION_CONTEXT));	        		        	
	        }
	        
	        // Social profiles, linkified
	        if(!friend.isNull(friend.getColumnIndex("facebookProfile"))
	        	&& friend.getString(friend.getColumnIndex("facebookProfile")).length() > 0
	        	&& !friend.getString(friend.getColumnIndex("facebookProfile")).equals("null")) {
	        	// Html.fromHtml reduces the stored value to text, Linkify adds URL spans, and
	        	// Html.toHtml turns them back into anchor markup. That is why the result goes
	        	// through parseHtmlAttribute without escaping.
	        	Spannable spFb = new SpannableString(Html.fromHtml(friend.getString(friend.getColumnIndex("facebookProfile")))); 
	        	Linkify.addLinks(spFb, Linkify.WEB_URLS);
	        	parseHtmlAttribute("Facebook", Html.toHtml(spFb));
	        	parsedFields.add(SyncEngine.localizeString(this, "Facebook", "Facebook", CAPTION_CONTEXT));	        		        	
	        }
	        
	        if(!friend.isNull(friend.getColumnIndex("linkedinProfile"))
	        	&& friend.getString(friend.getColumnIndex("linkedinProfile")).length() > 0
	        	&& !friend.getString(friend.getColumnIndex("linkedinProfile")).equals("null")) {
	        	Spannable spLn = new SpannableString(Html.fromHtml(friend.getString(friend.getColumnIndex("linkedinProfile"))));
	        	Linkify.addLinks(spLn, Linkify.WEB_URLS);
	        	parseHtmlAttribute("LinkedIn", Html.toHtml(spLn));
	        	parsedFields.add(SyncEngine.localizeString(this, "LinkedIn", "LinkedIn", CAPTION_CONTEXT));	        		        	
	        }
	        
	        // Custom profile fields not already shown above
	        Cursor customFields = UserDatabase.getDatabase(ctx).rawQuery("SELECT name, value FROM friendCustomFields WHERE friendId = ?", new String[] { Long.toString(friendId) });
	        while(customFields.moveToNext()) {
	        	// A field with no profile definition is skipped, as is a null or blank value.
	        	JSONObject fieldDefinition = MyProfile.getProfileField(this, customFields.getString(0));
	        	
	        	if(fieldDefinition != null 
	        			&& customFields.isNull(1) == false 
	        			&& customFields.getString(1).trim().length() > 0) {
	        		String caption = fieldDefinition.optString("caption");
	        		// The check compares localized captions; the caption is then localized again
	        		// inside parseHtmlAttribute.
	        		if(!parsedFields.contains(caption)) {
	        			parseAttribute(caption, customFields.getString(1));
	        		}
	        	}
	        }
	        customFields.close();
	        
	        // Closes the attributes block after every row, including custom ones, has been parsed.
	        tpl.parse("main.attributes");
	        
	        // Share toggle
	        tpl.assign("SHARETEXT", SyncEngine.localizeString(this, "Share Schedule", "Share your schedule", CAPTION_CONTEXT));
	        // The link carries the rowid, but the handler toggles the row by friendServerId.
	        tpl.assign("SHAREURL", "shareschedule://" + friendId);
	        
	        // Column 11 is shareSchedule; only the value 1 marks the toggle as active.
	        if(friend.getInt(11) == 1) {
	            tpl.assign("ACTIVE", "active");
	        } else {
	            tpl.assign("ACTIVE", "");
	        }
	        tpl.parse("main.sharetoggle");
	        
	        tpl.assign("FRIENDNOTEURL", "notes://" + friendServerId);
	        tpl.parse("main.friendnotes");
	        
	    	// The view-schedule link appears only when the friend shares a schedule (column 10
	    	// equals 1) and at least one non-deleted item exists for them.
	    	if(friend.getInt(10) == 1 && UserDatabase.queryHasResults(this, "SELECT rowId FROM friendScheduleItems WHERE friendId = ? AND deleted != 1 LIMIT 1", new String[] { FriendDetail.friendServerId })) {
	            tpl.assign("VIEWSCHURL", "viewschedule://" + FriendDetail.friendServerId);
	            tpl.parse("main.viewschedule");
	    	}
	        
	    	tpl.assign("ADDTOADDRURL", "export://" + friendServerId);
	    	tpl.parse("main.addtoaddressbook");    
	    	
	        tpl.assign("REMOVEURL", "remove://" + friendServerId);
	        tpl.parse("main.removefriend");
	        
	        // Runs only after every block is parsed.
	        finishParsingTemplate();
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        friend.close();    
    }
    
    public void downloadsChanged() {
        // not implemented
    }
    
    /**
     * Result codes from SendMessage: 1 reports success and -1 an error; any other code, such as 0,
     * shows nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	if(resultCode == 1) {
    		message("Message sent successfully");
    	} else if(resultCode == -1) {
    		message("There was an error sending your message");
    	}    	
    }

    /**
     * Every message shown here also starts a friends sync.
     */
    private void message(String message) {
    	Toast toast = Toast.makeText(this, SyncEngine.localizeString(this, message, message, CAPTION_CONTEXT), Toast.LENGTH_SHORT);
    	toast.show();
    	
    	SyncEngine.updateFriendsSync(this, null);
    }

    /**
     * Returns true for the schemes handled here so the WebView does not try to load them; any
     * other URL falls through to the superclass.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = true;
        System.out.println(url);
        
        if(url.startsWith("message://")) {
        	String[] data = url.substring("message://".length()).split(":");
            String serverId = data[0];
            Intent intent = new Intent(this, SendMessage.class);
            intent.putExtra("id", serverId);
            startActivityForResult(intent, 0);     	
        } else if(url.startsWith("remove://")) {
        	removeFriend(url);
        } else if(url.startsWith("notes://")) {
        	Intent notesIntent = new Intent(FriendDetail.ctx, Notes.class);
        	notesIntent.putExtra("linkedId", friendServerId);
        	notesIntent.putExtra("linkedName", this.name);
        	notesIntent.putExtra("type", "friend");
        	startActivity(notesIntent);
        } else if(url.startsWith("mailto:")) {
        	AccountManager accountManager = AccountManager.get(this);
        	Account[] account = accountManager.getAccountsByType("com.google");
        	
        	// The email chooser opens only when at least one account of type "com.google" exists;
        	// otherwise a dialog explains that a mail account is needed.
        	if(account.length > 0) {
        		final Intent intent = new Intent(Intent.ACTION_SEND);
        		intent.setType("text/html");
        		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { this.email });
        		startActivity(Intent.createChooser(intent, "Email:"));	
        	} else {
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle(SyncEngine.localizeString(this, "No Mail Accounts", "No Mail Accounts", CAPTION_CONTEXT));
            	builder.setMessage(SyncEngine.localizeString(this, "You need an email account configured on your device to email your friends.", "You need an email account configured on your device to email your friends.", CAPTION_CONTEXT));
            	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int id) { }
            	});  
            	builder.setCancelable(true);
            	builder.show();        		
        	}      	
        } else if(url.startsWith("notes://")) {
        	Intent myIntent = new Intent(FriendDetail.ctx, Notes.class);
        	myIntent.putExtra("linkedId", friendServerId);
        	myIntent.putExtra("type", "friend");
        	startActivity(myIntent); 
        } else if(url.startsWith("viewschedule://")) {
        	Intent scheduleIntent = new Intent(FriendDetail.ctx, FriendSchedule.class);
        	scheduleIntent.putExtra("friendserverid", friendServerId);
        	startActivity(scheduleIntent);
        } else if(url.startsWith("shareschedule://")) {
        	// Reads the current shareSchedule value and writes the opposite: 0 becomes 1, and any
        	// other value becomes 0. The JavaScript call updates the toggle's class so the page
        	// matches the database without a reload.
        	SQLiteDatabase db = UserDatabase.getDatabase(this);
        	Cursor friend = db.rawQuery("SELECT shareSchedule FROM friends WHERE serverId = ?", new String[] { friendServerId });
        	friend.moveToFirst();
        	if(friend.getInt(0) == 0) {
        		db.execSQL("UPDATE friends SET shareSchedule = 1 WHERE serverId = ?", new String[] { friendServerId });
        		webView.loadUrl("javascript:$('#toggle-share').addClass('active');");
        	} else {
        		db.execSQL("UPDATE friends SET shareSchedule = 0 WHERE serverId = ?", new String[] { friendServerId });
        		webView.loadUrl("javascript:$('#toggle-share').removeClass('active');");
        	}
        	friend.close();
        } else if(url.startsWith("export://")) {
        	exportDialog();
        } else {
            result = super.shouldOverrideUrlLoading(view, url);
        }
        
        return result;
    }
    
	/**
	 * Pressing OK finishes the activity.
	 */
	private void showRemovalSuccess() {
		AlertDialog.Builder present = new AlertDialog.Builder(this); 
		present.setTitle(SyncEngine.localizeString(this, "Success", "Success", CAPTION_CONTEXT));
		present.setMessage(SyncEngine.localizeString(this, "friendRemoved", "This friend has been successfully removed.", CAPTION_CONTEXT));
		present.setNegativeButton(SyncEngine.localizeString(this, "OK", "OK", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				FriendDetail.this.finish();
			}
		});
		present.create().show();
	}

	/**
	 * Pressing OK only closes the dialog, so the user stays on the page and can try again.
	 */
	private void showRemovalError() {
		AlertDialog.Builder present = new AlertDialog.Builder(this); 
		present.setTitle(SyncEngine.localizeString(this, "Error", "Error", CAPTION_CONTEXT));
		present.setMessage(SyncEngine.localizeString(this, "Error communicating it with the server, please try again.", "Error communicating it with the server, please try again.", CAPTION_CONTEXT));
		present.setNegativeButton(SyncEngine.localizeString(this, "OK", "OK", CAPTION_CONTEXT), null);
		present.create().show();
	}    
	
	private void exportDialog() {
        AlertDialog.Builder exportDialog = new AlertDialog.Builder(this);
        exportDialog.setTitle(SyncEngine.localizeString(this, "Add to Address Book", "Add to Address Book", CAPTION_CONTEXT));
        exportDialog.setMessage(SyncEngine.localizeString(this, "addContactCheck", "Would you like to add this friend to your address book?", CAPTION_CONTEXT));
        
        exportDialog.setPositiveButton(SyncEngine.localizeString(this, "Yes", "Yes", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                exportFriends();
            }
        });
        
        exportDialog.setNegativeButton(SyncEngine.localizeString(this, "No", "No", CAPTION_CONTEXT), null);		            
        exportDialog.show();
	}
	
	/**
	 * The contact is built from name, email and phone; email and phone may be null when they were
	 * not stored. The toast is shown once saveContact returns.
	 */
	private void exportFriends() {
        ContactInfo info = new ContactInfo();
        info.setDisplayName(this.name);
        info.setEmailAddress(this.email);
        info.setPhoneNumber(this.phone);
        ContactAbstractor.getInstance().saveContact(this, info);
        
        Toast toast = Toast.makeText(this, SyncEngine.localizeString(this, "Exported to Address Book", "Exported to Address Book", CAPTION_CONTEXT), Toast.LENGTH_SHORT);
        toast.show();        
	}      
	
	private void removeFriend(String url) {
    	String[] data = url.substring("remove://".length()).split(":");
        final String serverId = data[0];  
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(SyncEngine.localizeString(this, "Remove Friend", "Remove Friend", CAPTION_CONTEXT));
    	builder.setMessage(SyncEngine.localizeString(this, "friendRemovalCheck", "Would you like to remove this friend?", CAPTION_CONTEXT));
    	
    	builder.setPositiveButton(SyncEngine.localizeString(this, "Yes", "Yes", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		new RemoveFriendTask(serverId).execute();
        	} 
    	});

    	builder.setNegativeButton(SyncEngine.localizeString(this, "No", "No", CAPTION_CONTEXT), null); 

    	builder.create().show();     	
	}
	
    /**
     * Shows a progress dialog, calls the defriend endpoint off the UI thread, then reports the
     * outcome in a success or error dialog.
     */
    private class RemoveFriendTask extends AsyncTask<Void, Void, Boolean> {
    	private ProgressDialog pd;
    	private String serverId;

    	public RemoveFriendTask(String serverId) {
    		super();
    		this.serverId = serverId;
    	}

    	@Override
		protected void onPreExecute() {
    		pd = ProgressDialog.show(FriendDetail.this, SyncEngine.localizeString(FriendDetail.this, "Removing Friend...", "Removing Friend...", CAPTION_CONTEXT), "");
		}    	

		@Override
		protected Boolean doInBackground(Void... params) {
			// The request identifies this device by ANDROID_ID and by the installation id.
			String uid = android.provider.Settings.System.getString(getContentResolver(),android.provider.Settings.System.ANDROID_ID);
			final String installId = Installation.id(FriendDetail.this);
	        
	        String serverUrl = "https://" + SyncEngine.getServerUrl(FriendDetail.this) + "/" + SyncEngine.abbreviation(FriendDetail.this) + "/android/defriend?device_id=" + uid + "&friend_id=" + serverId + "&install_id=" + installId;
        	URL u;
        	
			try {
				u = new URL(serverUrl);
	            HttpURLConnection c = (HttpURLConnection) u.openConnection();
	            // Waits up to 10 seconds to connect and 60 seconds for each read.
	            c.setConnectTimeout(10000);
	            c.setReadTimeout(60000);
	            c.setRequestMethod("GET");
	            c.connect();
	            StringBuilder sb = new StringBuilder();

	            InputStream in = c.getInputStream();
	            byte[] buffer = new byte[1024];
	            int len1 = 0;
	            // Each byte is cast to a char, so the body is read one byte per character. Only a
	            // body exactly equal to "OK" counts as success; any other text, even "OK" with a
	            // trailing newline, returns false.
	            while ( (len1 = in.read(buffer)) > 0 ) {              
	                for(int i=0; i<len1; i++) {
	                    sb.append((char)buffer[i]);
	                }
	            }
	            
	            if(sb.toString().equals("OK")) {
	            	// On success the local friends data is refreshed before returning, still on
	            	// the background thread.
	            	SyncEngine.updateFriends(ctx);
	            	return true;
	            } else {
	            	return false;	
	            }
	        } catch (Exception exc) {
	        	exc.printStackTrace();  
	        	return false;
	        } 
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Closes the progress dialog before the outcome dialog is shown.
			if( pd != null || pd.isShowing() ){
				pd.cancel();
			}

			if(result) {
				showRemovalSuccess();
			} else {
				showRemovalError();
			}
		}
    }    
    
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is rebuilt on each prepare, so it always holds exactly one Message item shown
    	// in the action bar.
    	menu.clear();

    	MenuItem message = menu.add("Message");    	
    	message.setIcon(Utils.getActionBarDrawable(this, R.drawable.messages));
        MenuItemCompat.setShowAsAction(message, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);	
    	    	
    	return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Matches the literal, unlocalized title given to the item in onPrepareOptionsMenu.
    	if(item.getTitle().equals("Message")) {
        	// SendMessage opens only once the connectivity check reports a connection; its result
        	// returns through onActivityResult.
        	ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
    			
    			@Override
    			public void onConnectionEstablished() {
    		        Intent intent = new Intent(FriendDetail.ctx, SendMessage.class);
    		        intent.putExtra("id", FriendDetail.friendServerId);
    		        startActivityForResult(intent, 0);
        		}
    		});
        	
            return true;
        }    	
    	
    	return super.onOptionsItemSelected(item);
    }    
}
