package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talnora.android.followme.shotmobile.R;

/**
 * The attendees the user has friended, as SyncEngine.updateFriends keeps them in the friends
 * table. The list shows what is kept at once and again once the friends are fetched anew; a
 * friend opens FriendDetail with its rowid.
 */
public class Friends extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, SyncEngine.Delegate {
	private static final String CAPTION_CONTEXT = "Friends";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Friends");
		setContentView(R.layout.friends_list);
		actionBar.setTitle(SyncEngine.localizeString(this, "Friends", "Friends", CAPTION_CONTEXT));
		setEmptyText(SyncEngine.localizeString(this, "emptyFriends", "You have no friends yet", CAPTION_CONTEXT));
		getListView().setOnItemClickListener(this);

		// The fetch runs off the main thread; the activity is its delegate, so syncDone runs once
		// the friends are fetched.
		new Thread(new Runnable() {
			public void run() {
				SyncEngine.updateFriendsSync(Friends.this, Friends.this);
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, so the list shows what the friends table holds now, also on
		// returning from FriendDetail.
		setupFriendsList();
	}

	/**
	 * The friends were fetched on the background thread: the list shows them.
	 */
	public void syncDone() {
		// syncDone comes on the fetching thread, and the adapter may only be set on the main
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				setupFriendsList();
			}
		});
	}

	private void setupFriendsList() {
		// The cursor adapter needs an _id column; the rowid under that name is also the id
		// onItemClick hands to FriendDetail. Friends sort by last name, then first name, ignoring
		// case.
		Cursor friends = UserDatabase.getDatabase(this).rawQuery(
				"SELECT rowid AS _id, firstName || ' ' || lastName AS name FROM friends ORDER BY upper(lastName), upper(firstName)", null);
		setListAdapter(new FormattedListCursorAdapter(this, R.layout.generic_list_row, friends,
				new String[] { "name" }, new int[] { R.id.list_complex_title }));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, FriendDetail.class);
		i.putExtra("id", id);
		startActivity(i);
	}
}
