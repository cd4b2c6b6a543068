package com.talnora.android.followme;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens a download for the app that views it: content://com.talnora.android.followme.shotmobile/ROWID
 * (as PressCenterList's Open names a userDownloads row) gives that row's file and its type. Nothing
 * is queried or written through it.
 */
public class DownloadsProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Opened read-only whatever mode is asked for. With no matching row the path is empty and
		// opening fails with FileNotFoundException.
		return ParcelFileDescriptor.open(new File(localPath(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * The type of the download's file by its extension, which its local file keeps.
	 */
	@Override
	public String getType(Uri uri) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(localPath(uri)));
	}

	/**
	 * The file of the download the uri names, "" when there is no such row.
	 */
	private String localPath(Uri uri) {
		// The uri's last segment is bound as the rowid; a segment that matches no rowid finds no
		// row.
		Cursor c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT localPath FROM userDownloads WHERE rowid = ?", new String[] { uri.getLastPathSegment() });
		String path = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return path;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
