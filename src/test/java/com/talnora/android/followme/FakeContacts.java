/*
 * Stands in for the contacts provider so that code which saves a contact and reads it back can run
 * in tests. Inserting a raw contact only hands out the next id. Every other insert is stored as a
 * data row. Queries rebuild either a contact or its data rows from those stored rows by matching
 * their raw contact id.
 */
package com.talnora.android.followme;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts provider for the tests (Robolectric has none): raw contacts, one contact
 * each, and their data rows, in memory.
 */
public class FakeContacts extends ContentProvider {

	/**
	 * Inserted data rows in insertion order; the id returned for a row is its position plus one.
	 */
	private final List<ContentValues> data = new ArrayList<ContentValues>();
	/**
	 * Last raw contact id handed out; it starts at 0, so the first contact is 1, and tests read it
	 * to find the contact just saved.
	 */
	long lastContactId;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
			// Raw contacts store no values; later data rows link to one only through
			// RAW_CONTACT_ID.
			return ContentUris.withAppendedId(uri, ++lastContactId);
		}
		// Stored as a copy, so later changes to the caller's values do not alter the row.
		data.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, data.size());
	}

	/**
	 * A contact (contacts/ID: its id, name and no photo) or its data rows (contact_id = ?).
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		boolean contact = !uri.equals(ContactsContract.Data.CONTENT_URI);
		// A contact URI carries the id as its last segment, while a Data query carries it as the
		// first selection argument, so selectionArgs must be given there.
		String id = contact ? uri.getLastPathSegment() : selectionArgs[0];
		for (ContentValues row : data) {
			if (!id.equals(row.getAsString(ContactsContract.Data.RAW_CONTACT_ID))) {
				continue;
			}
			// Because a contact's id is taken as a raw contact id, each contact has one raw
			// contact. Its name comes from the StructuredName row's DATA1, and the three values
			// fill the projection in order: id, name, photo.
			if (contact && row.getAsString(ContactsContract.Data.MIMETYPE).equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
				cursor.addRow(new Object[] { id, row.getAsString(ContactsContract.Data.DATA1), null });
			} else if (!contact) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// A column the stored row lacks comes back as null.
					values[i] = row.getAsString(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
