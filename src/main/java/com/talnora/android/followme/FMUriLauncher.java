package com.talnora.android.followme;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Opens a link. A link of the show's url scheme ("scheme://ACTION?name=value&...") goes to the
 * screen that handles ACTION, with the query's values as its parameters; web, mail and phone
 * links go to the apps that show them. A link it does not know is left alone.
 */
public class FMUriLauncher {

	/**
	 * Schemes handed to other apps through ACTION_VIEW.
	 */
	static final List<String> OUTSIDE_SCHEMES = Arrays.asList("http", "https", "mailto", "tel");

	public static void launchUri(Context ctx, Uri uri) {
		if (uri == null) {
			return;
		}
		Intent i = null;
		// A URI with no scheme matches neither branch and is ignored.
		if (SyncEngine.urlscheme(ctx).equals(uri.getScheme())) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			// For a name given twice, getQueryParameter keeps only the first value. Values come
			// back decoded.
			for (String name : uri.getQueryParameterNames()) {
				parameters.put(name, uri.getQueryParameter(name));
			}
			i = intentForAction(ctx, uri.getHost(), parameters);
		} else if (OUTSIDE_SCHEMES.contains(uri.getScheme())) {
			i = new Intent(Intent.ACTION_VIEW, uri);
		}
		if (i != null) {
			// Starting an activity from a non-Activity context needs NEW_TASK, otherwise
			// startActivity throws.
			if (!(ctx instanceof Activity)) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			ctx.startActivity(i);
		}
	}

	/**
	 * The screen of an action of the show's links, or null where the action's handler opens its
	 * screen itself or the action is unknown.
	 */
	private static Intent intentForAction(Context ctx, String action, HashMap<String, String> parameters) {
		if ("news".equals(action)) {
			return News.handleNewsAction(ctx, parameters);
		}
		// exhibitors, products, abstracts
		if ("abstracts".equals(action)) {
			return AbstractsList.handleAbstractsAction(ctx, parameters);
		}
		if ("paper".equals(action)) {
			// An abstract's full paper: its downloaded copy, a download when the show offers the
			// paper as one, else its page on the web.
			String url = parameters.get("url");
			if (url == null) {
				return null;
			}
			// A completed download comes first and is opened as a PDF from its local file.
			Cursor download = UserDatabase.getDatabase(ctx).rawQuery("SELECT localPath FROM userDownloads WHERE url = ? AND completed = 1", new String[] { url });
			Cursor paper = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name FROM papers WHERE fullPaper = ? AND fullPaperIsDownload = 1", new String[] { url });
			Intent i = null;
			if (download.moveToFirst()) {
				i = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(download.getString(0))), "application/pdf");
			} else if (paper.moveToFirst()) {
				// Queues the download and leaves i null, so no screen opens here.
				DownloadsManager.addDownload(ctx, SyncEngine.localizeString(ctx, "Abstracts"), paper.getString(0), paper.getString(1), paper.getString(0), paper.getString(1), url);
			} else {
				i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
			// Both cursors are closed on every path that reaches here, before returning.
			download.close();
			paper.close();
			return i;
		}
		if ("exhibitors".equals(action)) {
			return Exhibitors.handleExhibitorsAction(ctx, parameters);
		}
		if ("exhibitor".equals(action)) {
			return ExhibitorDetail.handleExhibitorAction(ctx, parameters);
		}
		if ("handout".equals(action)) {
			// Actions like this one open their own screen, so no Intent is returned.
			ExhibitorDetail.handleHandoutAction(ctx, parameters.get("url"));
			return null;
		}
		if ("speakers".equals(action)) {
			return Speakers.handleSpeakersAction(ctx, parameters);
		}
		if ("speaker".equals(action)) {
			return SpeakerDetailHTML.handleSpeakerAction(ctx, parameters);
		}
		if ("products".equals(action)) {
			return Products.handleProductAction(ctx, parameters);
		}
		if ("product".equals(action)) {
			return ProductDetail.handleProductAction(ctx, parameters);
		}
		// documents, downloads, videos and premium documents
		if ("document".equals(action)) {
			ShowDocuments.handleDocumentAction(ctx, parameters.get("url"));
			return null;
		}
		if ("video".equals(action)) {
			Videos.handleVideoAction(ctx, parameters.get("url"), parameters.get("name"), parameters.get("exhibitorName"),
					parameters.get("videoId"), parameters.get("exhibitorId"));
			return null;
		}
		if ("premiumDocument".equals(action)) {
			return PremiumDocumentDetail.handlePremiumDocumentAction(ctx, parameters);
		}
		// maps
		if ("notes".equals(action)) {
			return Notes.handleNotesActivity(ctx, parameters);
		}
		if ("places".equals(action)) {
			return Places.handlePlacesAction(ctx, parameters);
		}
		if ("map".equals(action)) {
			return Places.handleMapAction(ctx, parameters.get("map"), parameters.get("booth"));
		}
		if ("hitList".equals(action)) {
			return HitListPlaces.handleHitListAction(ctx, parameters);
		}
		// alerts and messages
		if ("alert".equals(action)) {
			return AlertDetail.handleAlertAction(ctx, parameters);
		}
		// schedule
		if ("event".equals(action)) {
			return EventDetail.handleEventAction(ctx, parameters);
		}
		if ("events".equals(action)) {
			return Events.handleEventsAction(ctx, parameters);
		}
		// social, photos, profile
		if ("photos".equals(action)) {
			PhotoGalleryActivity.handlePhotosAction(ctx, parameters);
			return null;
		}
		// leads and surveys
		if ("captureLead".equals(action)) {
			return CaptureLeads.handleCaptureLeadAction(ctx, parameters);
		}
		// tours, polls, hunt, offers
		if ("hunt".equals(action)) {
			return TreasureHunt.handleEventAction(ctx, parameters);
		}
		if ("huntCode".equals(action)) {
			enterHuntCode(ctx, parameters.get("hunt"), parameters.get("code"));
			return null;
		}
		if ("specialOffers".equals(action)) {
			return SpecialOffers.handleSpecialOffersAction(ctx, parameters);
		}
		// people, friends and local places
		if ("people".equals(action)) {
			return People.handlePeopleAction(ctx);
		}
		if ("localPlaces".equals(action)) {
			return LocalBusinesses.handleLocalPlacesAction(ctx, parameters);
		}
		return null;
	}

	// tours, polls, hunt, offers
	/**
	 * A code found in a treasure hunt (of the hunt given, or of any): it marks the hunt's goal with
	 * that code found, once, and the user's data goes to the server. A user whose profile is not
	 * filled out fills it out first; MyProfile then hands the code back to the screen (TreasureHunt),
	 * which launches it again.
	 */
	private static void enterHuntCode(Context ctx, String hunt, String code) {
		if (!MyProfile.profileFilledOut(ctx)) {
			if (ctx instanceof Activity) {
				Intent i = new Intent(ctx, MyProfile.class);
				i.putExtra("treasureHunt", true);
				if (hunt != null) {
					i.putExtra("hunt", hunt);
				}
				i.putExtra("code", code);
				((Activity) ctx).startActivityForResult(i, 1);
			}
			return;
		}
		// An empty hunt id lets "? = ''" match goals of any hunt.
		String huntId = hunt == null ? "" : hunt;
		Cursor goal = FMDatabase.getDatabase(ctx).rawQuery("SELECT treasureHunts.serverId, treasureHuntGoals.rowid, treasureHuntGoals.name FROM treasureHuntGoals "
				+ "INNER JOIN treasureHunts ON treasureHunts.rowid = treasureHuntGoals.treasureHuntId WHERE treasureHuntGoals.code = ? "
				+ "AND (? = '' OR treasureHunts.serverId = ?)", new String[] { code == null ? "" : code.trim(), huntId, huntId });
		String message;
		// When goals of several hunts share a code, only the first row is used.
		if (!goal.moveToFirst()) {
			message = SyncEngine.localizeString(ctx, "huntCodeUnknown", "That code is not part of the hunt.");
		} else if (UserDatabase.queryHasResults(ctx, "SELECT rowid FROM completedGoals WHERE huntId = ? AND goalId = ?",
				new String[] { goal.getString(0), Long.toString(goal.getLong(1)) })) {
			message = SyncEngine.localizeString(ctx, "huntCodeAlreadyFound", "You have already found this one.");
		} else {
			ContentValues found = new ContentValues();
			found.put("huntId", goal.getString(0));
			found.put("goalId", goal.getLong(1));
			UserDatabase.getDatabase(ctx).insert("completedGoals", null, found);
			UserDatabase.logAction(ctx, "Hunt Goal Found", goal.getString(0), Long.toString(goal.getLong(1)));
			// The application context is used because it outlives this screen while the update
			// runs.
			SyncEngine.backgroundUpdateUserInformation(ctx.getApplicationContext(), null);
			message = SyncEngine.localizeString(ctx, "You found") + " \"" + goal.getString(2) + "\"";
		}
		goal.close();
		// Every outcome ends with this toast.
		Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
	}
}
