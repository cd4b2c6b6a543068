/*
 * Entry screen for exhibitors, with three localized buttons that open the full list, the category
 * browser and the location browser. The two browse handlers first record the choice through
 * UserDatabase.logAction under "Exhibitor Browse By"; opening all exhibitors logs nothing.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

public class ExhibitorLauncher extends TimedDualPaneActivity {

	private static final String CAPTION_CONTEXT = "Exhibitors";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.exhibitor_launcher);
		TextView all=(TextView)findViewById(R.id.allExhibitorsButton);
		all.setText( SyncEngine.localizeString(this, "All %%Exhibitors%%", "All %%Exhibitors%%", CAPTION_CONTEXT), TextView.BufferType.SPANNABLE);
		ListUtils.enforceTextSizeLimits(this, all);

		TextView categoriesButton = (TextView)findViewById(R.id.allCategoriesButton);
		categoriesButton.setText(SyncEngine.localizeString(this, "Browse by Category", "Browse by Category", CAPTION_CONTEXT), TextView.BufferType.SPANNABLE);
		ListUtils.enforceTextSizeLimits(this, categoriesButton);

		TextView locationsButton = (TextView)findViewById(R.id.allLocationsButton);
		locationsButton.setText(SyncEngine.localizeString(this, "Browse by Location", "Browse by Location", CAPTION_CONTEXT), TextView.BufferType.SPANNABLE);
		ListUtils.enforceTextSizeLimits(this, locationsButton);

		actionBar.setTitle(SyncEngine.localizeString(this, "Exhibitors", "Exhibitors", CAPTION_CONTEXT));
	}

	/**
	 * Starts Exhibitors with no category or location extra.
	 */
	public void allExhibitorsClicked(View v) {
		Intent i = new Intent(this, Exhibitors.class);
		startActivity(i);
	}

	public void categoriesClicked(View v) {
		// Logged with the value Category; the location handler logs Location under the same action
		// name.
		UserDatabase.logAction(this, "Exhibitor Browse By", "Category");
		// Starts without parentId, so ExhibitorCategories lists categories whose parentid is 0.
		Intent i = new Intent(this, ExhibitorCategories.class);
		startActivity(i);
	}

	public void allLocationsClicked(View v) {
		UserDatabase.logAction(this,"Exhibitor Browse By", "Location");
		Intent i = new Intent(this, ExhibitorLocations.class);
		startActivity(i);
	}
}
