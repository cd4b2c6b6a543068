package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * The notes button of a handout (a show document, or a session, exhibitor or product handout):
 * the user takes notes on the downloaded file in the viewer the device has for its type, so the
 * button downloads the handout first. A handout is found among the downloads by its id and the
 * download type of its kind ("document", "sessionHandout", "exhibitorHandout", "productHandout").
 */
public class PDFViewer {

	public static String getHandoutButtonText(Context ctx, long handoutId, String type) {
		return getHandoutButtonText(ctx, Long.toString(handoutId), type, null);
	}

	public static String getHandoutButtonText(Context ctx, String handoutId, String type) {
		return getHandoutButtonText(ctx, handoutId, type, null);
	}

	/**
	 * "Take Notes" for a downloaded handout, "Downloading" while it downloads, else "Download and
	 * Take Notes".
	 * @param type the handout's kind: "document", "session", "exhibitor" or "product"
	 */
	public static String getHandoutButtonText(Context ctx, String handoutId, String type, String captionContext) {
		// The cursor holds completed and localPath. Zero rows means never queued, and a NULL
		// completed means still downloading.
		Cursor dl = findDownload(ctx, handoutId, type);
		String text;
		if (!dl.moveToFirst()) {
			text = SyncEngine.localizeString(ctx, "Download and Take Notes", "Download and Take Notes", captionContext);
		} else if (dl.isNull(0)) {
			text = SyncEngine.localizeString(ctx, "Downloading", "Downloading", captionContext);
		} else {
			text = SyncEngine.localizeString(ctx, "Take Notes", "Take Notes", captionContext);
		}
		// The cursor is closed before returning on every path.
		dl.close();
		return text;
	}

	public static void handlePDFAction(Context ctx, long handoutId, String type) {
		handlePDFAction(ctx, Long.toString(handoutId), type);
	}

	/**
	 * Opens the downloaded handout with an ACTION_VIEW Intent for its type; queues its download
	 * when it has none; does nothing while it downloads.
	 */
	public static void handlePDFAction(Context ctx, String handoutId, String type) {
		Cursor dl = findDownload(ctx, handoutId, type);
		if (dl.moveToFirst()) {
			// While completed is NULL the tap does nothing, and the cursor is still closed below.
			if (!dl.isNull(0)) {
				UserDatabase.logAction(ctx, "Taking Notes", handoutId);
				File file = new File(dl.getString(1));
				// The MIME type comes from the file name's extension. An unknown type falls back
				// to "application/pdf".
				String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(file), mimeType == null ? "application/pdf" : mimeType);
				try {
					ctx.startActivity(i);
				} catch (ActivityNotFoundException e) {
					new AlertDialog.Builder(ctx)
							.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
							.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
							.setNegativeButton(SyncEngine.localizeString(ctx, "OK", "OK"), null)
							.create().show();
				}
			}
			dl.close();
			return;
		}
		// From here on the handout has no download row, so it is queued.
		dl.close();
		// url, name, owner's server id, owner's name
		Cursor handout = null;
		// Each query returns the same four columns in the order addDownload takes them. A document
		// has no owner, so its owner name is NULL.
		if ("document".equals(type)) {
			handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT url, name, serverId, NULL FROM documents WHERE serverId = ?", new String[] { handoutId });
		} else if ("exhibitor".equals(type)) {
			handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT h.permalink, h.name, e.serverId, e.name FROM exhibitorHandouts h "
					+ "INNER JOIN exhibitors e ON e.rowid = h.exhibitorId WHERE h.serverId = ?", new String[] { handoutId });
		} else if ("session".equals(type)) {
			handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT h.permalink, h.name, s.serverId, s.title FROM sessionHandouts h "
					+ "INNER JOIN sessions s ON s.rowid = h.sessionId WHERE h.serverId = ?", new String[] { handoutId });
		} else if ("product".equals(type)) {
			// Product handouts are matched on rowid, unlike the others, so a product's handoutId
			// must be its rowid.
			handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT h.url, h.title, p.serverId, p.name FROM productHandouts h "
					+ "INNER JOIN products p ON p.rowid = h.productId WHERE h.rowid = ?", new String[] { handoutId });
		}
		// An unknown type queues nothing.
		if (handout == null) {
			return;
		}
		// A handout id with no matching row queues nothing.
		if (handout.moveToFirst()) {
			UserDatabase.logAction(ctx, "Downloading Handout for Notes", handoutId);
			DownloadsManager.addDownload(ctx, downloadType(type), handout.getString(2), handout.getString(3), handoutId,
					handout.getString(1), handout.getString(0));
		}
		handout.close();
	}

	private static String downloadType(String type) {
		// This maps a kind to its download type, e.g. "session" to "sessionHandout". "document" is
		// kept as it is.
		return "document".equals(type) ? type : type + "Handout";
	}

	/**
	 * The handout's download: completed, localPath.
	 */
	private static Cursor findDownload(Context ctx, String handoutId, String type) {
		// A download is keyed on both id and type, so the same id under two kinds means two
		// downloads.
		return UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, localPath FROM userDownloads WHERE id = ? AND type = ?",
				new String[] { handoutId, downloadType(type) });
	}
}
