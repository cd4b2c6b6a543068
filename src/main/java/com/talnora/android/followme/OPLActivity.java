/*
 * Shows the online profile login screen. The login fragment is placed in the left pane and the
 * right pane is hidden, so it uses a single pane. Back closes the activity directly rather than
 * popping the fragment transaction that was added to the back stack.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.talnora.android.followme.shotmobile.R;

public class OPLActivity extends TimedDualPaneActivity
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		actionBar.setTitle(SyncEngine.localizeString(this, "Online Profile Login"));
	}
	
	@Override
	public void initFragments()
	{
		super.initFragments();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		OPLFragment oplFragment = new OPLFragment();
		ft.replace(R.id.leftFragment, oplFragment, "OPLFragment");
		// Records the tag so the base class can find the left-pane fragment.
		leftFragmentTag = "OPLFragment";
		ft.addToBackStack(null);
		ft.commit();
		rightFragment.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
