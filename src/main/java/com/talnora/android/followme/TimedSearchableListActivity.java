package com.talnora.android.followme;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.talnora.android.followme.shotmobile.R;

import java.text.Normalizer;

/**
 * A list with a search box (R.id.searchText) above it: each change of the search text makes the
 * subclass filter its list again, reading the text through getFilterText.
 * <p>
 * The list is built in sections: for each item in order the subclass sets currentSection, asks
 * isListItemInNewSection whether it starts a new one (then it closes the items so far under
 * getSectionTitle) and moves it to previousSection. resetPreviousSection starts over, so that the
 * first item never closes a section. Sections are compared as the lists sort, without case and
 * accents, so that "É" falls under "E"; a list whose sections are labels to keep as they are
 * (booth ranges) turns shouldNormalize off.
 */
public abstract class TimedSearchableListActivity extends TimedDualPaneActivity {

	/**
	 * While previousSection holds this marker no item has been seen yet, so isListItemInNewSection
	 * answers false and the first item closes no section.
	 */
	private static final String FIRST_SECTION = "firstSection";

	protected String currentSection;
	protected String previousSection = FIRST_SECTION;
	protected boolean shouldNormalize = true;
	/** The image-loader URI of the photo shown for a person without one. */
	protected static final String defaultProfilePhoto = "drawable://" + R.drawable.defaultprofilephoto;
	/** The extras of the intent that opened the screen. */
	protected Bundle extras;

	private EditText searchText;
	private CharSequence emptyText;

	/**
	 * Every change of the box, typed or set in code, rebuilds the list; resetSearchText takes this
	 * watcher off so that clearing the box does not.
	 */
	private final TextWatcher searchWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			filterList();
		}
	};

	/**
	 * Builds the list again for the search text and the screen's other filters.
	 */
	public abstract void filterList();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The default layout. A screen with its own layout calls the two-argument onCreate, and
		// that layout must have an EditText with the id searchText, or adding the watcher fails.
		onCreate(savedInstanceState, R.layout.generic_list_with_search);
	}

	/**
	 * Starts the screen with a layout of its own, which has the search box and the list.
	 */
	public void onCreate(Bundle savedInstanceState, int layoutId) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		extras = getIntent().getExtras();
		searchText = (EditText) findViewById(R.id.searchText);
		searchText.addTextChangedListener(searchWatcher);
	}

	/**
	 * The search text without the blanks around it.
	 */
	public String getFilterText() {
		return searchText.getText().toString().trim();
	}

	public void setSearchBoxHint(String hint) {
		searchText.setHint(hint);
	}

	/**
	 * Empties the search box without filtering the list: the caller builds it again itself.
	 */
	public void resetSearchText() {
		// The watcher is off only around setText, so clearing the box does not call filterList,
		// and later typing still does.
		searchText.removeTextChangedListener(searchWatcher);
		searchText.setText("");
		searchText.addTextChangedListener(searchWatcher);
	}

	@Override
	public void setEmptyText(CharSequence text) {
		// Kept so that updateEmptyTextView can put the screen's own text back after "No Results";
		// the calls to super.setEmptyText there leave it as it is.
		emptyText = text;
		super.setEmptyText(text);
	}

	/**
	 * Says "No Results" for a search that finds nothing, and the screen's empty text otherwise.
	 */
	public void updateEmptyTextView(ListAdapter adapter) {
		// The text is trimmed, so a box holding only blanks counts as no search.
		if (adapter.isEmpty() && getFilterText().length() > 0) {
			super.setEmptyText(SyncEngine.localizeString(this, "No Results"));
		} else {
			super.setEmptyText(emptyText);
		}
	}

	public void resetPreviousSection() {
		previousSection = FIRST_SECTION;
	}

	public boolean isListItemInNewSection() {
		if (FIRST_SECTION.equals(previousSection)) {
			return false;
		}
		if (shouldNormalize) {
			// Same rule as the lists' sort order, so items the sort puts together stay in one
			// section.
			return ListUtils.getCollator().compare(currentSection, previousSection) != 0;
		}
		// Labels are compared exactly; TextUtils.equals takes two nulls as equal.
		return !TextUtils.equals(currentSection, previousSection);
	}

	/**
	 * The title of the section being closed, the previous one; without its accents when sections
	 * are normalized.
	 */
	public String getSectionTitle() {
		if (shouldNormalize) {
			// NFD splits an accented letter into its base letter and combining marks, and \p{M}
			// drops the marks: "É" gives "E".
			return Normalizer.normalize(previousSection, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		}
		return previousSection;
	}
}
