/*
 * Stand-in for appcompat-v7's ActionBar, which no registry serves here.
 * It drives the activity's title and the platform action bar, when the window has one.
 */
package android.support.v7.app;

import android.app.Activity;

public class ActionBar {

	private final Activity activity;

	ActionBar(Activity activity) {
		this.activity = activity;
	}

	public void setTitle(CharSequence title) {
		activity.setTitle(title);
	}

	public void hide() {
		if (activity.getActionBar() != null) {
			activity.getActionBar().hide();
		}
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		if (activity.getActionBar() != null) {
			activity.getActionBar().setDisplayShowHomeEnabled(showHome);
		}
	}

	public void setHomeButtonEnabled(boolean enabled) {
		if (activity.getActionBar() != null) {
			activity.getActionBar().setHomeButtonEnabled(enabled);
		}
	}
}
