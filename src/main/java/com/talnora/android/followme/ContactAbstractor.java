package com.talnora.android.followme;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;

/**
 * Reads and writes the device's address book through the contacts provider: the contact the user
 * picks (getPickContactIntent) is read with loadContact, and saveContact adds a new one.
 */
public class ContactAbstractor {

	private static ContactAbstractor instance;

	/**
	 * Synchronized, so two threads never make two instances.
	 */
	public static synchronized ContactAbstractor getInstance() {
		if (instance == null) {
			instance = new ContactAbstractor();
		}
		return instance;
	}

	/**
	 * Lets the user pick a contact; the result's data is the contact's URI.
	 */
	public Intent getPickContactIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	/**
	 * The contact's name and photo, and its first email address, phone number and organization
	 * (company and title). A contact that cannot be read gives a ContactInfo without a name.
	 */
	public ContactInfo loadContact(ContentResolver resolver, Uri contactUri) {
		ContactInfo info = new ContactInfo();
		Cursor contact = resolver.query(contactUri, new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI }, null, null, null);
		// A failed query gives null; the ContactInfo is left empty.
		if (contact == null) {
			return info;
		}
		String id = null;
		if (contact.moveToFirst()) {
			id = contact.getString(0);
			info.displayName = contact.getString(1);
			info.photoUri = contact.getString(2);
		}
		contact.close();
		// No row for the URI, so there is no data to read.
		if (id == null) {
			return info;
		}

		// One query for all the contact's data rows. DATA1 holds the address, number or company
		// depending on the row's kind; TITLE is read only for organization rows.
		Cursor data = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data.MIMETYPE,
				ContactsContract.Data.DATA1, Organization.TITLE }, ContactsContract.Data.CONTACT_ID + " = ?", new String[] { id }, null);
		if (data == null) {
			return info;
		}
		while (data.moveToNext()) {
			String mimetype = data.getString(0);
			// Only the first email and the first phone are kept; later rows are skipped.
			if (Email.CONTENT_ITEM_TYPE.equals(mimetype) && info.emailAddress == null) {
				info.emailAddress = data.getString(1);
			} else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype) && info.phoneNumber == null) {
				info.phoneNumber = data.getString(1);
			} else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype) && info.company == null && info.title == null) {
				info.company = data.getString(1);
				info.title = data.getString(2);
			}
		}
		data.close();
		return info;
	}

	/**
	 * Adds the contact to the address book (in no account): its name, and its email address and
	 * phone number when it has them.
	 * @return whether the provider took it
	 */
	public boolean saveContact(Context ctx, ContactInfo info) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Must stay first: the data rows refer back to its result at index 0. A null account type
		// and name keep it on the device.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());
		// The name row is always added, even when displayName is null.
		ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, info.displayName).build());
		// An empty email address or phone number adds no row.
		if (info.emailAddress != null && info.emailAddress.length() > 0) {
			ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, info.emailAddress)
					.withValue(Email.TYPE, Email.TYPE_WORK).build());
		}
		if (info.phoneNumber != null && info.phoneNumber.length() > 0) {
			ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, info.phoneNumber)
					.withValue(Phone.TYPE, Phone.TYPE_WORK).build());
		}
		try {
			ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			return true;
		} catch (Exception e) {
			// Any failure, a missing contacts permission included, gives false.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A data row of the raw contact the batch's first operation inserts.
	 */
	private static ContentProviderOperation.Builder data(String mimetype) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, mimetype);
	}
}
