/*
 * Shows a sectioned, searchable list of people from the people table, optionally limited to one
 * group passed as the groupName extra and, when filterFavorites is set, to names found in
 * userPersonTags. Every rebuild goes through setupPeopleList, which reads the extras and
 * bookmarks, then getPeopleCursor builds the SQL and setupListAdapter sorts the rows into one
 * PeopleAdapter per section while filling rowIdMap. The search box calls filterList on every edit
 * and again on resume, so the whole list is requeried each time. A row click looks its list
 * position up in rowIdMap to start PersonDetail with that person's row id.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.shotmobile.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class People extends TimedSearchableListActivity implements OnItemClickListener {
	// Used for building the initial list of people
	private class Person extends SortableListData {
		String rowid;
		String photoUrl;

		public Person(Context ctx) {
			super(ctx);
		}
	}

	private static final String CAPTION_CONTEXT = "People";
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_ROWID = "rowid";
	public static final String ITEM_PHOTOURL = "photoUrl";
	
	/**
	 * Static so the static PeopleAdapter can reach it; it is fetched and initialised again in each
	 * onCreate.
	 */
	static ImageLoader imageLoader;
	
	int index = 0;
	boolean filterFavorites = false;
	/**
	 * SQL condition of the form people.name IN('a','b') built from bookmarked names, or null when
	 * filterFavorites is off; it is spliced directly into the query text.
	 */
	StringBuilder bookmarks;
	EditText etSearchText;
	String groupName = null;
	/**
	 * Maps list positions, section header rows included, to person row ids; replaced on each
	 * adapter rebuild.
	 */
	HashMap<Integer, Long> rowIdMap;
	
	/**
	 * Chooses the entry screen: PeopleGroups when the peopleGroups table has at least one row,
	 * otherwise this list; any exception from the query also falls back to this list.
	 */
	public static Intent handlePeopleAction(Context ctx) {
		Intent i;
		// If we have People Groups, then this should launch the People Groups activity
		try {
			if (FMDatabase.queryHasResults(
					ctx,
					"SELECT rowId FROM peopleGroups", null)) {
				i = new Intent(ctx, PeopleGroups.class);
			} else {
				i = new Intent(ctx, People.class);
			}
		} catch (Exception e) {
			// Something went wrong... default to showing all the People
			i = new Intent(ctx, People.class);
		}
		
		return i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTimedAction(CAPTION_CONTEXT);
		
		actionBar.setTitle(SyncEngine.localizeString(this, "People", CAPTION_CONTEXT, "People"));

		String hint = SyncEngine.localizeString(this, "People",
				CAPTION_CONTEXT, "People");
		setSearchBoxHint(hint);
		
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		
		setEmptyText(SyncEngine.localizeString(this, "emptyPeople",
				"There are currently no %%people%% available",
				CAPTION_CONTEXT));
		
		
		etSearchText = (EditText) findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(this, "Search", "Search", CAPTION_CONTEXT));
		// Each edit requeries and rebuilds the adapter through filterList.
		etSearchText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {	}

			public void afterTextChanged(Editable e) {
				filterList();
			}  
		});
		
		// Initial build with no constraint, so the query carries no LIKE filter.
		setupPeopleList(null);
	}

	/**
	 * Refreshes groupName and bookmarks from the intent and favourites state, then replaces the
	 * list adapter with one built from a fresh query filtered by constraint.
	 */
	private void setupPeopleList(String constraint) {
		resetPreviousSection();
		
		// Check for any intent extras
		Bundle extras = this.getIntent().getExtras();
		// The group name is also passed to setTimedId; without the extra, groupName is cleared so
		// a rebuild lists everyone.
		if (null != extras && extras.containsKey("groupName")) {
			groupName = extras.getString("groupName");
			setTimedId(groupName);
		} else {
			groupName = null;
		}

		// Build the list of bookmarks (if enabled)
		if (!filterFavorites) {
			bookmarks = null;
		} else {
			// Retrieve all the userPersonTags... they'll be used to control the list view
			Cursor c = UserDatabase.getDatabase(this).rawQuery(
					"SELECT name FROM userPersonTags", null);

			bookmarks = new StringBuilder();
			bookmarks.append("people.name IN(");

			boolean first = true;
			while (c.moveToNext()) {
				if (first == true) {
					first = false;
				} else {
					bookmarks.append(',');
				}

				// Escape quotes so names are safe inside the SQL literal
				String name = c.getString(0);
				bookmarks.append('\'');
				// Doubling single quotes keeps a name such as O'Neil from ending the SQL literal
				// early.
				bookmarks.append(name == null ? null : name.replace("'", "''"));
				bookmarks.append('\'');
			}
			bookmarks.append(")");
			c.close();
		}
		
		// Must run after groupName and bookmarks are set, since getPeopleCursor reads both fields.
		setListAdapter(setupListAdapter(getPeopleCursor(constraint)));
		getListView().setOnItemClickListener(this);
		
	}

	/**
	 * Adapter for one section: each item is a map keyed by ITEM_ROWID, ITEM_TITLE and
	 * ITEM_PHOTOURL, shown as a title plus a photo loaded through the shared imageLoader.
	 */
	public static class PeopleAdapter extends BaseAdapter {

		DisplayImageOptions options;
		Bitmap placeHolder;
		List<Map<String, String>> items;
		Context ctx;

		public PeopleAdapter(Context ctx, List<Map<String, String>> items) {
			super();
			this.ctx = ctx;
			this.items = items;
			
			placeHolder = BitmapFactory.decodeResource(ctx
					.getResources(), R.drawable.defaultprofilephoto);
			
			options = ListUtils.getListDisplayImageOptions();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The id is just the position within this section; the person's row id lives in the
			// item map and rowIdMap.
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ListViewHolder holder;
			
			// Recycled rows reuse the holder stored in their tag instead of looking the views up
			// again.
			if (convertView == null) {
				LayoutInflater.from(ctx);
				vi = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) vi.findViewById(R.id.list_complex_title);
				holder.listImage = (ImageView) vi.findViewById(com.facebook.android.R.id.button);
				vi.setTag(holder);
			} else {
				holder = (ListViewHolder) vi.getTag();				
			}
			
			Map<String, String> map = items.get(position);
			holder.listTitle.setText(map.get(ITEM_TITLE));

			// A missing or empty photo URL falls back to the default profile photo.
			if (map.get(ITEM_PHOTOURL) != null && map.get(ITEM_PHOTOURL).length() > 0) {
				imageLoader.displayImage(map.get(ITEM_PHOTOURL),holder.listImage, options);
			} else {
				imageLoader.displayImage(defaultProfilePhoto, holder.listImage, options);
			}
			// Visibility and background are set on every bind, so a recycled row never keeps
			// another row's state.
			holder.listImage.setVisibility(View.VISIBLE);
			vi.setBackgroundColor(Color.TRANSPARENT);

			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);

			return vi;
		}

	}

	public Map<String, String> createItem(String rowid, String title, String photoUrl) {
		Map<String, String> item = new HashMap<String, String>();

		item.put(ITEM_ROWID, rowid);
		item.put(ITEM_TITLE, title);
		item.put(ITEM_PHOTOURL, photoUrl);
		return item;
	}

	/**
	 * Reads every row, sorts them, and groups consecutive people of the same section into their
	 * own PeopleAdapter, closing the cursor it is given.
	 */
	private SeparatedListAdapter setupListAdapter(Cursor people) {
		resetPreviousSection();
		ArrayList<Person> personsList = new ArrayList<Person>();
		
		int mapPosition = 1;
		while (people.moveToNext()) {
			Person person = new Person(this);
			// Column order follows the SELECT in getPeopleCursor: _id, name, alpha (sortText),
			// photoUrl.
			person.rowid = people.getString(0);
			person.name = people.getString(1);
			person.sortText = people.getString(2);
			person.photoUrl = people.getString(3);
			personsList.add(person);						
		}
		people.close();
		// Sorted again in Java by SortableListData's ordering, which the section grouping below
		// depends on.
		Collections.sort(personsList);
		
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		
		rowIdMap = new HashMap<Integer, Long>();
		
		// With no people the adapter has no sections and rowIdMap stays empty.
		if (!personsList.isEmpty())
		{
			for (Person person : personsList) {
				currentSection = person.getSection();
				
				// check if this is a new section, if so create section in the adapter
				if (isListItemInNewSection()) {
					adapter.addSection(getSectionTitle(), new PeopleAdapter(this, tempList));
					tempList = new LinkedList<Map<String, String>>();
					// Skips one position for the new section's header row: starting at 1, two
					// people then a change of section give positions 1, 2, then 4 for the next
					// person.
					mapPosition++;
				}
				
				previousSection = currentSection;
				tempList.add(createItem(person.rowid, person.name, person.photoUrl));
				// Long.parseLong throws NumberFormatException if a row id is not numeric.
				rowIdMap.put(mapPosition, Long.parseLong(person.rowid));
				mapPosition++;
			}
			// The loop never adds the last section itself, so it is closed here.
			adapter.addSection(getSectionTitle(), new PeopleAdapter(this, tempList));
		}
		return adapter;
	}

	/**
	 * Builds one of four queries, with or without the bookmark condition and with or without a
	 * group join, each hiding rows with hide set and ordering by upper-cased sortText.
	 */
	private Cursor getPeopleCursor(CharSequence constraint) {
		String searchFilterText = "";

		if (constraint != null) {
			// Escape quotes so the search text is safe inside the SQL literals
			String escaped = constraint.toString().replace("'", "''");
			// Text ab matches any person whose name, title, company or bio contains ab anywhere.
			searchFilterText = "AND (people.name LIKE '%"+ escaped + "%' OR people.title LIKE '%"+ escaped + "%' OR people.company LIKE '%"+ escaped +"%' OR people.bio LIKE '%"+escaped+"%')";
		}

		if (filterFavorites && bookmarks != null) {
			// The group name is bound as a parameter, while bookmarks and search text are
			// concatenated into the SQL.
			if (groupName == null) {
				return FMDatabase.getDatabase(this).rawQuery(
						"SELECT rowId as _id, name, sortText as alpha, photoUrl FROM people WHERE "
								+ bookmarks.toString() + " AND hide = 0 "+ searchFilterText +" ORDER BY upper(sortText)", null);
			} else {
				return FMDatabase.getDatabase(this).rawQuery(
						"SELECT people.rowId as _id, people.name, sortText as alpha, photoUrl FROM people,peopleGroups WHERE "
								+ bookmarks.toString() + "AND people.hide = 0 AND people.rowId = peopleGroups.personID AND peopleGroups.groupName = ? "+searchFilterText+" ORDER BY upper(people.sortText)",
						new String[] { groupName });
			}
		} else {
			if (groupName == null) {
				return FMDatabase.getDatabase(this)
						.rawQuery(
								"SELECT rowId as _id, name, sortText as alpha, photoUrl FROM people WHERE hide = 0 "+searchFilterText+" ORDER BY upper(sortText)",
								null);
			} else {
				return FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT people.rowId as _id, people.name, sortText as alpha, photoUrl FROM people, peopleGroups WHERE people.rowId = peopleGroups.personID AND peopleGroups.groupName = ? AND hide = 0 "+searchFilterText+" ORDER BY upper(people.sortText)",
								new String[] { groupName });
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// Launch Person Detail view
		Intent i = new Intent(this, PersonDetail.class);
		// The position counts section header rows, which is why rowIdMap leaves a slot for each
		// header.
		i.putExtra("id", rowIdMap.get(position));
		startActivity(i);
		a.clearFocus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reapplies a search typed before leaving, so the list matches the text box after
		// returning.
		String existingText = etSearchText.getText().toString();
		if (existingText != null && existingText.length() > 0) {
			filterList();
		}
	}
	
	@Override
	public void filterList()
	{
		String searchText = etSearchText.getText().toString();

		setupPeopleList(searchText);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Records the last visible row position when the activity pauses.
		index = getListView().getLastVisiblePosition();
	}

}
