/*
 * Renders one person's profile from the local "people" table into an HTML template shown in a
 * WebView, then handles two in-page actions. onCreate reads a single row by rowid and parses
 * template blocks for the photo, contact fields, custom attributes, address, bio and optional
 * action links. It keeps name, email, phone, company, title and attendeeId in fields for later
 * use. shouldOverrideUrlLoading catches the app-scheme links: copytodevice runs addToContacts,
 * which writes a device contact in one ContentProvider batch, and friendrequest runs
 * FriendRequest, a background HTTP GET whose result appears in a dialog.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.Attribute;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonDetail extends FMTemplateTheme {
	/**
	 * Passed as the caption context to the template setup and to every localizeString call, so all
	 * captions resolve in the same namespace.
	 */
	public static final String CAPTION_CONTEXT = "People";
	
	/**
	 * These contact fields are filled only when the add-to-address-book link is offered. Otherwise
	 * they stay null, and addToContacts skips any null value.
	 */
	String name;
	String email;
	String phone;
	String company;
	String title;
	/**
	 * Set only when the friend-request link is offered, and read later by the friendrequest
	 * handler.
	 */
	String attendeeId;
	/**
	 * Set by parseAttribute and by the address step, and checked before the enclosing attributes
	 * block is parsed.
	 */
	boolean hasAttributes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "person", CAPTION_CONTEXT);
		Bundle extras = getIntent().getExtras();
		// Rowid of the people row to show; getLong yields 0 when the extra is absent.
		long personId = extras.getLong("id");

		actionBar.setTitle(SyncEngine.localizeString(this, "Person", "Person", CAPTION_CONTEXT));
		setTimedAction("Person Detail");
		
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// Columns are read by position below: 0 name, 1 title, 2 company, 3 bio, 4 to 9 address
		// parts, 10 email, 11 phone, 12 photoUrl, 13 attendee_id, 14 serverId, 15 twitter, 16
		// facebook, 17 linkedin.
		Cursor person = db.query("people", 
				new String [] {"name", "title", "company", "bio", "address1", "address2", "city", "state", "zip", 
								"country", "email", "phone", "photoUrl", "attendee_id", "serverId", "twitter", "facebook", "linkedin"}, 
				"rowid = ?", 
				new String [] {Long.toString(personId)}, null, null, null);
		// The id must match an existing row, because the result of moveToFirst is not checked
		// before the columns are read.
		person.moveToFirst();
		setTimedId(person.getString(14));
		
		if (!person.isNull(12)) {
			// A cached local copy is used when one exists. Otherwise the remote URL is shown
			// directly and caching is started, so a later visit can use the local file.
			if (ImageCaching.localURLForURL(this, person.getString(12), false) != null) {
				tpl.assign("PHOTOSRC", ImageCaching.localURLForURL(this, person.getString(12), true).toString());
			}else {
				tpl.assign("PHOTOSRC", person.getString(12));
				ImageCaching.cacheURL(this, person.getString(12), null);
			}
			tpl.parse("main.photo");
		}

		// The name row is added without any condition, and through parseAttribute it sets
		// hasAttributes, so the attributes block is always parsed.
		parseAttribute("Name", TextUtils.htmlEncode(person.getString(0)));

		List<String> parsedFields = new ArrayList<String>();
		parsedFields.add(SyncEngine.localizeString(this, "Name", "Name", CAPTION_CONTEXT));

		// Email
		if (!person.isNull(10) && person.getString(10).trim().length() > 0) {
			// The address is HTML-encoded both in the href and in the link text, so quotes or
			// ampersands cannot break the markup.
			parseAttribute("Email", "<a href=\"mailto:" + TextUtils.htmlEncode(person.getString(10)) + "\">" + TextUtils.htmlEncode(person.getString(10)) + "</a>");
			parsedFields.add(SyncEngine.localizeString(this, "Email", "Email", CAPTION_CONTEXT));
		}

		// Title
		if (!person.isNull(1) && person.getString(1).trim().length() > 0) {
			parseAttribute("Title", TextUtils.htmlEncode(person.getString(1)));
			parsedFields.add(SyncEngine.localizeString(this, "Title", "Title", CAPTION_CONTEXT));
		}

		// Company
		if (!person.isNull(2) && person.getString(2).trim().length() > 0) {
			parseAttribute("Company", TextUtils.htmlEncode(person.getString(2)));
			parsedFields.add(SyncEngine.localizeString(this, "Company", "Company", CAPTION_CONTEXT));
		}

		// Phone
		if (!person.isNull(11) && person.getString(11).trim().length() > 0) {
			// Spaces are stripped only from the tel: target. For example, "555 123 4567" dials
			// 5551234567 but is shown with its spaces.
			parseAttribute("Phone", "<a href=\"tel:" + TextUtils.htmlEncode(person.getString(11).replaceAll(" ", "")) + "\">" + TextUtils.htmlEncode(person.getString(11)) + "</a>");
			parsedFields.add(SyncEngine.localizeString(this, "Phone", "Phone", CAPTION_CONTEXT));
		}

		// Twitter
		if (!person.isNull(15) && person.getString(15).trim().length() > 0) {
			// The stored value is treated as a handle and appended to the twitter.com path.
			parseAttribute("Twitter", "<a href=\"https://twitter.com/" + TextUtils.htmlEncode(person.getString(15)) + "\">" + TextUtils.htmlEncode(person.getString(15)) + "</a>");
			parsedFields.add(SyncEngine.localizeString(this, "Twitter", "Twitter", CAPTION_CONTEXT));
		}
		
		// Facebook
		if (!person.isNull(16) && person.getString(16).trim().length() > 0) {
			// The stored value is read as HTML, bare web URLs in it are turned into links, and it
			// is converted back to HTML. It is not encoded again, because toHtml already yields
			// markup.
			Spannable spFb = new SpannableString(Html.fromHtml(person.getString(16)));
			Linkify.addLinks(spFb, Linkify.WEB_URLS);
			parseAttribute("Facebook", Html.toHtml(spFb));
			parsedFields.add(SyncEngine.localizeString(this, "Facebook", "Facebook", CAPTION_CONTEXT));
		}		

		// Linkedin
		if (!person.isNull(17) && person.getString(17).trim().length() > 0) {
			// Handled the same way as Facebook: parsed as HTML, web URLs linkified, then emitted
			// as HTML.
			Spannable spLn = new SpannableString(Html.fromHtml(person.getString(17)));
			Linkify.addLinks(spLn, Linkify.WEB_URLS);
			parseAttribute("LinkedIn", Html.toHtml(spLn));
			parsedFields.add(SyncEngine.localizeString(this, "LinkedIn", "LinkedIn", CAPTION_CONTEXT));
		}			

		// Additional custom fields
		List<String> staticFields = MyProfile.getStaticFieldNames();
		// Custom attributes for this person are shown only when their name is not a static profile
		// field and their value is non-empty.
		for (Attribute attr : Utils.getAttributes(this, "person", personId)) {
			// Don't display duplicates of the static fields
			if (!staticFields.contains(attr.name) && attr.value != null && attr.value.length() != 0) {
				String value;
				String caption;
				boolean isMarkup = false;
				try {
					// A null result means no profile definition exists, so the raw attribute name
					// and value are kept.
					JSONObject profileField = MyProfile.getProfileField(this, attr.name);
					value = attr.value;
					caption = attr.name;
					// If profile field doesn't exist, display the defaults.
					if (profileField != null) {
						caption = profileField.getString("caption");
						if ("multiselect".equals(profileField.getString("type"))) {
							// Strips JSON array syntax. For example, ["Red","Blue"] is shown as
							// Red,Blue.
							value = value.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\"", "");
						}
						if ("multiline".equals(profileField.getString("type"))) {
							// Multiline text becomes HTML with email addresses linked. isMarkup
							// stops it from being HTML-encoded a second time below.
							value = Utils.convertPlainTextToHtml(this, value, Linkify.EMAIL_ADDRESSES);
							isMarkup = true;
						}
					}
				} catch (JSONException e) {
					caption = attr.name;
					value = attr.value;
					isMarkup = false;
				}
				if (!isMarkup) {
					value = TextUtils.htmlEncode(value);
				}
				// Assigned directly rather than through parseAttribute, so the caption is not
				// passed through localizeString and hasAttributes is left unchanged.
				tpl.assign("ATTRNAME", caption);
				tpl.assign("ATTRVALUE", value);
				tpl.parse("main.attributes.row");
			}
		}

		// Adds the address parsed from the database.
		StringBuilder address = new StringBuilder();

		// Address parts 4 to 9 are joined with <br>, and a separator is added only after earlier
		// text. For example, address1 "1 Main St", city "Springfield" and zip "12345" give "1 Main
		// St<br>Springfield<br>12345" with no blank lines.
		if (!person.isNull(4) && person.getString(4).trim().length() > 0) {
			address.append(TextUtils.htmlEncode(person.getString(4)));
		}

		if (!person.isNull(5) && person.getString(5).trim().length() > 0) {
			if (address.length() > 0) {
				address.append("<br>");
			}
			address.append(TextUtils.htmlEncode(person.getString(5)));
		}

		if (!person.isNull(6) && person.getString(6).trim().length() > 0) {
			if (address.length() > 0) {
				address.append("<br>");
			}
			address.append(TextUtils.htmlEncode(person.getString(6)));
		}

		if (!person.isNull(7) && person.getString(7).trim().length() > 0) {
			if (address.length() > 0) {
				address.append("<br>");
			}
			address.append(TextUtils.htmlEncode(person.getString(7)));
		}

		if (!person.isNull(8) && person.getString(8).trim().length() > 0) {
			if (address.length() > 0) {
				address.append("<br>");
			}
			address.append(TextUtils.htmlEncode(person.getString(8)));
		}

		if (!person.isNull(9) && person.getString(9).trim().length() > 0) {
			if (address.length() > 0) {
				address.append("<br>");
			}
			address.append(TextUtils.htmlEncode(person.getString(9)));
		}

		if (address.length() > 0) {
			hasAttributes = true;
			parseAttribute("Address", address.toString());
		}

		// Parsed only after every row, because the rows are nested inside main.attributes.
		if (hasAttributes) {
			tpl.parse("main.attributes");
		}

		// Determines whether someone is friends or not.
		// If so, adds the "Add to Address Book" link.
		boolean isFriend = false;
		// The person counts as a friend when the friends table holds a row whose serverId equals
		// this person's attendee_id.
		if (!person.isNull(13)) {
			isFriend = UserDatabase.queryHasResults(this, "SELECT rowId FROM friends WHERE serverId = ?", new String[] {person.getString(13)});
		}
		
		// Offered when the feature is enabled or the person is a friend, but only for someone with
		// an attendee id that differs from the user's own stored FMID. The values captured here
		// feed addToContacts.
		if ((SyncEngine.isFeatureEnabled(this, "attendeesAddToContacts", false) || isFriend)
				&& !person.isNull(13) && !person.getString(13).equals(ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).getString("FMID", ""))) {
			name = person.getString(0);
			email = person.getString(10);
			phone = person.getString(11);
			company = person.getString(2);
			title = person.getString(1);
			// Uses the app's own scheme so that shouldOverrideUrlLoading intercepts the click
			// instead of the WebView loading it.
			tpl.assign("ADDTOADDRURL", SyncEngine.urlscheme(this) + "://copytodevice");
			tpl.parse("main.addtoaddressbook");
		}

		// If people are also able to request others as friends.
		if (SyncEngine.isFeatureEnabled(this, "friends", false) 
				&& !person.isNull(13) && 
				!person.getString(13).equals(ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).getString("FMID", "")) 
				&& !isFriend) {
			// Offered only when the friends feature is enabled, and only for someone else who is
			// not already a friend.
			attendeeId = person.getString(13);
			tpl.assign("REQUESTFRIENDURL", SyncEngine.urlscheme(this) + "://friendrequest");
			tpl.parse("main.requestfriend");
		}

		// "Bio:" plus the bio itself.
		if (!person.isNull(3) && person.getString(3).trim().length() > 0) {
			tpl.assign("BIO", Utils.convertPlainTextToHtml(this, person.getString(3), Linkify.EMAIL_ADDRESSES));
			tpl.parse("main.bio");
		}

		// The cursor is closed after its last read, and the template is finished only after all
		// blocks are parsed.
		person.close();
		finishParsingTemplate();
	}
	
	public void openFacebookTest() {
		Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("fb://profile/sampleuser"));
		startActivity(sendIntent);
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Matched by prefix against the URLs assigned in onCreate.
		if (url.startsWith(SyncEngine.urlscheme(this) + "://copytodevice")) {
			addToContacts();
			return true;
		} else if (url.startsWith(SyncEngine.urlscheme(this) + "://friendrequest")) {
			// Friend requests need a filled-out profile. Otherwise a dialog offers to open
			// MyProfile instead.
			if (MyProfile.profileFilledOut(this)) {
				ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
					@Override
					public void onConnectionEstablished() {
						// The request runs only after connectivity is confirmed, and it sends the
						// attendeeId captured in onCreate.
						new FriendRequest(PersonDetail.this).execute(attendeeId);
					}
				});
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(SyncEngine.localizeString(this, "noProfileText", "You must fill our your profile before you can use the friends feature within this application.", CAPTION_CONTEXT))
				.setTitle(SyncEngine.localizeString(this, "mustFillOutProfileTitle", "Profile Empty", CAPTION_CONTEXT))
				.setCancelable(false)
				.setTitle(SyncEngine.localizeString(this, "Your Profile", "Your Profile", CAPTION_CONTEXT))
				.setNegativeButton(SyncEngine.localizeString(this, "Not Now", "Not Now", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton(SyncEngine.localizeString(this, "My Profile", "My Profile", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent myp = new Intent(getApplicationContext(), MyProfile.class);
						startActivity(myp);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			// Returning true stops the WebView from trying to load either app link. All other URLs
			// go to the superclass.
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	// This method is called when a user wants to add this person to their contacts.
	private void addToContacts() {
		// Operation 0 inserts a raw contact with no account. Each later insert uses
		// withValueBackReference(..., 0) to take the id produced by that first operation, so it
		// must stay first in the list.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());
		// Write Name
		if (name != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, name)
					.build());
		}
		// Write Phone
		if (phone != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, phone)
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE)
					.build());
		}
		//Write Email
		if (email != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Email.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
							Email.CONTENT_ITEM_TYPE)
							.withValue(Email.DATA, email)
							.withValue(Email.TYPE, Email.TYPE_WORK)
							.build());
		}
		// Write Company only if company and title are not empty.
		if (company != null && company.trim().length() > 0 && title != null && title.trim().length() > 0) {
			// The organization row is written only when both company and title are non-blank.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Organization.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
							Organization.CONTENT_ITEM_TYPE)
							.withValue(Organization.COMPANY, company)
							.withValue(Organization.TYPE, Organization.TYPE_WORK)
							.withValue(Organization.TITLE, title)
							.withValue(Organization.TYPE, Organization.TYPE_WORK)
							.build());
		}
		// A failed batch is only printed, and the confirmation dialog below is shown in either
		// case.
		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
		showConfirmDialog();
	}
	
	/**
	 * Confirms the addition by prefixing the stored name to the localized message.
	 */
	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(name + " " + SyncEngine.localizeString(this, "attendeeMessageAdded", "has been added to your address book", CAPTION_CONTEXT))
		.setCancelable(false)
		.setNegativeButton(SyncEngine.localizeString(this, "Ok", "Ok", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setTitle(SyncEngine.localizeString(this, "Attendee Added", "Attendee Added", CAPTION_CONTEXT));
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Localizes the caption, adds one row to the attributes block, and records that the block has
	 * content.
	 */
	private void parseAttribute(String attrName, String attrValue) {
		tpl.assign("ATTRNAME", SyncEngine.localizeString(this, attrName, attrName, CAPTION_CONTEXT));
		tpl.assign("ATTRVALUE", attrValue);
		tpl.parse("main.attributes.row");
		hasAttributes = true;
	}

	/**
	 * Runs the friend-request GET off the main thread, then reports the result on the UI thread in
	 * onPostExecute.
	 */
	private class FriendRequest extends AsyncTask<String, Void, Void> {
		Context ctx;
		/**
		 * Stays 0 if an exception happens before a response arrives, so onPostExecute then takes
		 * the failure branch.
		 */
		int responseCode;
		String responseMessage;
		String attendeeId;

		public FriendRequest(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected Void doInBackground(String... args) {
			attendeeId = args[0];
			HttpURLConnection c;
			String FMID = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("FMID", null);
			URL u;
			try {
				// The URL combines the server host, the app abbreviation, the user's own FMID and
				// the other person's id as query parameters.
				u = new URL("https://" + SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/friends/request?myid=" + FMID +
						"&theirid=" + attendeeId);
				c = (HttpURLConnection)u.openConnection();
				// Allows 10 seconds to connect and 60 seconds to read.
				c.setConnectTimeout(10000);
				c.setReadTimeout(60000);
				c.setRequestMethod("GET");
				c.connect();
				responseCode = c.getResponseCode();
				// For any non-200 status, the error-stream body is read line by line into
				// responseMessage, which becomes the dialog text.
				if (responseCode != 200) {
					StringBuilder sb = new StringBuilder();
					BufferedReader br;
					String line;
					InputStream in = c.getErrorStream();
					br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					while((line = br.readLine()) != null){
						sb.append(line);
					}
					responseMessage = sb.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			String message;
			if (responseCode == 200) {
				message = SyncEngine.localizeString(ctx, "A friend request has been successfully sent.", "A friend request has been successfully sent.", CAPTION_CONTEXT);
				// Only a 200 response is logged as a sent request, keyed by the attendee id.
				UserDatabase.logAction(ctx, "Friend request sent", attendeeId);
			} else {
				// The server's error text is used both as the localization key and as its default.
				message = SyncEngine.localizeString(ctx, responseMessage, responseMessage, CAPTION_CONTEXT);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(message)
			.setTitle(SyncEngine.localizeString(ctx, "Friend Request", "Friend Request", CAPTION_CONTEXT))
			.setCancelable(false)
			.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
