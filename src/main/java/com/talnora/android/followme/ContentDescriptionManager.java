package com.talnora.android.followme;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the spoken description of a view from parts: the row's own text and localized notes
 * such as its bookmark state. complete() hands the description to the view.
 */
public class ContentDescriptionManager {

	private Context ctx;
	private View view;
	private List<String> parts = new ArrayList<String>();

	public ContentDescriptionManager(Context ctx, View view) {
		this.ctx = ctx;
		this.view = view;
	}

	/**
	 * Adds text as it is; empty text adds nothing.
	 */
	public void add(String text) {
		if (text != null && text.length() > 0) {
			parts.add(text);
		}
	}

	public void addLocalized(String text) {
		// The text is both the key and the fallback when no localization is found.
		add(SyncEngine.localizeString(ctx, text, text));
	}

	public void addLocalized(String text, String captionContext) {
		// The caption context selects among localizations of the same text.
		add(SyncEngine.localizeString(ctx, text, text, captionContext));
	}

	public void addBookmarked() {
		addLocalized("Bookmarked");
	}

	public void addNotBookmarked() {
		addLocalized("Not Bookmarked");
	}

	public void addVideoAdornment() {
		addLocalized("Has Videos");
	}

	public void addHandoutAdornment() {
		addLocalized("Has Handouts");
	}

	/**
	 * Forgets the parts added so far, so the manager can describe the view again.
	 */
	public void clear() {
		// The context and view are kept, so the same manager describes the view again.
		parts.clear();
	}

	/**
	 * Sets the parts, joined by commas, as the view's content description.
	 */
	public void complete() {
		StringBuilder description = new StringBuilder();
		for (String part : parts) {
			// No comma before the first part: "Bookmarked, Has Videos".
			if (description.length() > 0) {
				description.append(", ");
			}
			description.append(part);
		}
		// With no parts the view gets an empty description.
		view.setContentDescription(description.toString());
	}
}
