/*
 * Shows one book, looked up by the "id" row id in the launching intent, through the "book"
 * template. The title comes from the book's type, or "Book" when that is null. The server id is
 * handed on as the timed-action id. The image, description and links are each filled in only when
 * present, and finishParsingTemplate runs last. Both listener callbacks are empty.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;

public class BookDetail extends FMTemplateTheme implements DownloadsManager.DownloadListener, ImageCaching.Delegate {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "book");
		
		Bundle b = getIntent().getExtras();
		long id = b.getLong("id");
		
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		Cursor c = db.rawQuery("SELECT name, imageUrl, description, type, serverId FROM books WHERE rowId = ?", new String[] {Long.toString(id)});
		
		// Assumes the row exists. The result of moveToNext is not checked before the getString
		// calls.
		c.moveToNext();
		
		if (c.getString(3) != null) {
			actionBar.setTitle(SyncEngine.localizeString(this, c.getString(3)));
		} else {
			actionBar.setTitle(SyncEngine.localizeString(this, "Book"));
		}
		
		super.setTimedAction("Book");
		super.setTimedId(c.getString(4));
		
		if (c.getString(1) != null) {
			// Uses a locally cached copy when available. Otherwise it shows the remote URL and
			// starts caching with no delegate, so the cached copy is used the next time the screen
			// opens.
			Uri imgUrl = ImageCaching.localURLForURL(this, c.getString(1), false);
			if (imgUrl != null) {
				tpl.assign("IMGSRC", imgUrl.toString());
				tpl.parse("main.image");
			} else {
				tpl.assign("IMGSRC", c.getString(1));
				ImageCaching.cacheURL(this, c.getString(1), null);
				tpl.parse("main.image");
			}
		}
		
		tpl.assign("NAME", c.getString(0));
		if (c.getString(2) != null) {
			// Turns plain text into HTML with email addresses made into links.
			tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, c.getString(2), Linkify.EMAIL_ADDRESSES));
			tpl.parse("main.description");
		}
		
		// list the book's links that have both a name and a url
		Cursor c2 = db.rawQuery("SELECT name, url, price FROM bookLinks WHERE bookId = ?", new String[] {Long.toString(id)});
		if (c2.getCount() > 0) {
			while (c2.moveToNext()) {
				if (c2.getString(0) != null && c2.getString(0).length() > 0
          && c2.getString(1) != null && c2.getString(1).length() > 0) {
          tpl.assign("LINKNAME", c2.getString(0));
          tpl.assign("LINKURL", c2.getString(1));
          tpl.parse("main.links.link");
        }
			}
      // The links wrapper is parsed whenever any rows exist, even if every row was skipped for a
      // blank name or URL.
      tpl.parse("main.links");
		}
    c2.close();
		
    c.close();
    
		// Runs after every block has been parsed and both cursors are closed.
		finishParsingTemplate();
	}

	@Override
	public void downloadsChanged() {
		
	}

	@Override
	public void imageCached(String url) {
		
	}
}
