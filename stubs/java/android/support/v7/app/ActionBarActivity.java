/*
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry serves here.
 * A support-v4 FragmentActivity that hands out the stand-in ActionBar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	private ActionBar supportActionBar;

	public ActionBar getSupportActionBar() {
		if (supportActionBar == null) {
			supportActionBar = new ActionBar(this);
		}
		return supportActionBar;
	}
}
