/*
 * Lists speakers alphabetically in sectioned rows, optionally limited to one speaker type and
 * filtered by the search box. Each build, at creation and on every filter change, runs one of four
 * queries, sorts the rows, groups them into sections, and records which adapter position belongs
 * to which speaker rowid. Taps use that position map to open the speaker's detail screen. A static
 * image loader and a static photo flag are shared with the static row adapter, which decides from
 * the flag whether row images are shown.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class Speakers extends TimedSearchableListActivity implements AdapterView.OnItemClickListener {

	public static final String ITEM_TITLE = "title";
	public static final String ITEM_ROWID = "rowid";
	public static final String ITEM_IMAGEURL = "imageUrl";
	
	SQLiteDatabase db;
	/**
	 * Static so the static SpeakersListAdapter can use it. Each onCreate initialises it again.
	 */
	static ImageLoader imageLoader;
	/**
	 * True when at least one speaker has a picture. Every row then shows an image, using a default
	 * photo for speakers without one.
	 */
	public static boolean displaySpeakerPhotos;
	String speakerType;
	Bundle extras;
	/**
	 * Maps positions in the separated adapter, including header slots, to speaker rowids. It is
	 * rebuilt on every list build.
	 */
	HashMap<Integer, Long> rowIdMap; 
	
	private static final String CAPTION_CONTEXT = "Speakers";

	/**
	 * An explicit type opens the filtered list. Without one, the category screen is shown when any
	 * speaker has a non-null type, and otherwise the full list.
	 */
	public static Intent handleSpeakersAction(Context ctx, HashMap<String, String> parameters) {
		Intent i;
		if (parameters.containsKey("type")) {
			i = new Intent(ctx, Speakers.class);
			i.putExtra("speakerType", parameters.get("type"));
		} else
		if (FMDatabase.queryHasResults(ctx, "SELECT rowid as _id FROM speakerTypes WHERE type IS NOT NULL", null)) {
			i = new Intent(ctx, SpeakerCategories.class);
		} else {
			i = new Intent(ctx, Speakers.class);
		}
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Cleared before the parent's onCreate runs, so no type is left over from an earlier
		// instance.
		speakerType = null;
		super.onCreate(savedInstanceState);
		setTimedAction(CAPTION_CONTEXT);
		db = FMDatabase.getDatabase(this);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(Speakers.this));
		
		// Check if any of the speakers have a picture, if so, display them
		displaySpeakerPhotos = FMDatabase.queryHasResults(this, "SELECT rowId FROM speakers WHERE picture IS NOT NULL LIMIT 1;", null);
		
		extras = getIntent().getExtras();
		// A type name takes priority. Otherwise a type rowid is resolved to its name, and an
		// unknown rowid leaves the list unfiltered.
		if (extras != null && extras.containsKey("speakerType")) {
			speakerType = extras.getString("speakerType");
		} else if (extras != null && extras.containsKey("speakerTypeId")) {
			Cursor c = db.rawQuery("SELECT type FROM speakerTypes WHERE rowId = ? LIMIT 1", new String[] { Long.toString(extras.getLong("speakerTypeId")) });
			if (c.moveToNext()) {
				speakerType = c.getString(0);
			}
			c.close();
		}
		
		String viewTitle;
		// "author" gets the fixed title "Authors". Other types are pluralised by appending "s"
		// unless they already end in "s", so "panelist" becomes "panelists" and "judges" stays as
		// it is.
		if (speakerType != null && speakerType.equals("author")) {
			viewTitle = SyncEngine.localizeString(this, "Authors", "Authors", CAPTION_CONTEXT);
		} else if (speakerType != null) {
			if (speakerType.endsWith("s")) {
				viewTitle = SyncEngine.localizeString(this, speakerType, speakerType, CAPTION_CONTEXT);
			} else {
				viewTitle = SyncEngine.localizeString(this, speakerType + "s", speakerType + "s", CAPTION_CONTEXT);
			}
		} else {
			viewTitle = SyncEngine.localizeString(this, "Speakers", "Speakers", CAPTION_CONTEXT);
		}
		actionBar.setTitle(viewTitle);
		setSearchBoxHint(viewTitle);		
		setupSpeakersList();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void filterList() {
		setupSpeakersList();
	}

	@Override
	public void onItemClick(AdapterView<?> list, View v, int position, long id) {
		Intent i;
		i = new Intent(Speakers.this, SpeakerDetailHTML.class);
		i.putExtra("id",rowIdMap.get(position));
		startActivity(i);	
		list.clearFocus();
	}

	private void setupSpeakersList() {
		String constraint = getFilterText();
		Cursor speakers = getSpeakersCursor(constraint);
		SeparatedListAdapter adapter = setupListAdapter(speakers);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);
	}

	/**
	 * Chooses among four queries: with or without a type join, and with or without a search
	 * filter. Only rows with a non-empty name are returned, each with the columns _id, name,
	 * sort_text and picture.
	 */
	private Cursor getSpeakersCursor(CharSequence constraint) {
		Cursor speakers;
		String orderQuery = "ORDER BY upper(sort_text)";
		
		if (speakerType == null) {
			if (constraint == null) {
				speakers = db.rawQuery("SELECT rowid as _id,  name as name, speakers.sort_text as sort_text, picture "
						+ "FROM speakers "
						+ "WHERE length(name) > 0 "
						+ "ORDER BY sort_text ", null);
			} else {
				// Wrapping in % makes the search a substring match against name, title, company
				// and bio. The text is bound as a parameter, not pasted into the SQL.
				String likeConstraint = "%" + constraint + "%";
				speakers = db.rawQuery("SELECT rowid as _id,  name as name, speakers.sort_text as sort_text, picture FROM speakers WHERE (name LIKE ? OR title LIKE ? "
						+ "OR company LIKE ?  OR bio LIKE ?) AND length(name) > 0 " + orderQuery,
						new String[] { likeConstraint, likeConstraint, likeConstraint, likeConstraint });
			}
		} else {
			if (constraint == null) {
				speakers = db.rawQuery("SELECT speakers.rowid as _id,  speakers.name as name, speakers.sort_text as sort_text, picture "
						+ "FROM speakers INNER JOIN speakerTypes ON speakerTypes.speakerID = speakers.rowid "
						+ "WHERE speakerTypes.type = ? AND length(name) > 0 " + orderQuery, new String[] { speakerType });
			} else {
				String likeConstraint = "%" + constraint + "%";
				speakers = db.rawQuery("SELECT speakers.rowid as _id,  speakers.name as name, speakers.sort_text as sort_text, picture "
						+ "FROM speakers INNER JOIN speakerTypes ON speakerTypes.speakerID = speakers.rowid "
						+ "WHERE speakerTypes.type = ? AND length(name) > 0 AND (name LIKE ? OR title LIKE ? "
						+ "OR company LIKE ?  OR bio LIKE ?) " + orderQuery,
						new String[] { speakerType, likeConstraint, likeConstraint, likeConstraint, likeConstraint });
			}
		}
		
		return speakers;
	
	}
	
	/**
	 * Builds the sectioned adapter and rowIdMap together and closes the cursor. An empty result
	 * gives an adapter with no sections.
	 */
	private SeparatedListAdapter setupListAdapter(Cursor speakers) {
		
		resetPreviousSection();
		ArrayList<Speaker> speakersList = new ArrayList<Speaker>();
		while (speakers.moveToNext()) {
			Speaker s = new Speaker(this);
			s.rowid = speakers.getString(speakers.getColumnIndex("_id"));
			s.name = speakers.getString(speakers.getColumnIndex("name"));
			// Upper-cased so the ordering and section grouping ignore case. A null sort_text would
			// throw here.
			s.sortText = speakers.getString(speakers.getColumnIndex("sort_text")).toUpperCase();
			s.picture = speakers.getString(speakers.getColumnIndex("picture"));			
			speakersList.add(s);
		}
		speakers.close();
		// Sorts with the ordering that Speaker inherits, independent of the SQL ORDER BY.
		Collections.sort(speakersList);
		
		SeparatedListAdapter adapter = new SeparatedListAdapter(Speakers.this);		
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		rowIdMap = new HashMap<Integer,Long>();
		// Each section header uses up one position, so the counter moves one extra step whenever a
		// section is added. For example, two speakers in one section followed by one in the next
		// map to 1, 2 and 4, with 3 as the second header.
		int mapPosition = 1; //there's a hidden 0 hash position in seperatedlistadapter
		if (!speakersList.isEmpty()) {
			for (Speaker speaker : speakersList) {
				currentSection = speaker.getSection();
				if (isListItemInNewSection()) {
					// A change of section flushes the rows collected so far as a finished section
					// before the current speaker is added.
					adapter.addSection(getSectionTitle(), new SpeakersListAdapter(
							Speakers.this, tempList));
					tempList = new LinkedList<Map<String, String>>();
					mapPosition++;
				}
				previousSection = currentSection;
				tempList.add(createItem(speaker.rowid, speaker.name, speaker.picture));
				rowIdMap.put(mapPosition, Long.parseLong(speaker.rowid));
				mapPosition++;
			}
			// Flushes the last group, which no later section change would add.
			adapter.addSection(getSectionTitle(), new SpeakersListAdapter(Speakers.this, tempList));
		}
		return adapter;
	}

	/**
	 * One row's data, keyed by the ITEM_ constants that the row adapter reads back.
	 */
	public Map<String, String> createItem(String rowid, String title, String imageURL) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_ROWID, rowid);
		item.put(ITEM_TITLE, title);
		item.put(ITEM_IMAGEURL, imageURL);
		return item;
	}
	
	/**
	 * Sort and section data for one row. The name, sort text and section come from
	 * SortableListData, and the picture URL and rowid are added here.
	 */
	private class Speaker extends SortableListData {
		
		String picture;
		String rowid;
		public Speaker(Context ctx) {
			super(ctx);
		}
	}
	
	/**
	 * Adapter for one section's rows. Each row is a recycled layout with a title and an optional
	 * image, and the photo decision comes from the static flag set by the activity.
	 */
	public static class SpeakersListAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String, String>> items;
		DisplayImageOptions options;
		ContentDescriptionManager cdm;
	
		public SpeakersListAdapter(Context a, List<Map<String, String>> list) {
			ctx = a;
			
			items = list;
			
			options = ListUtils.getListDisplayImageOptions();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
	
		@Override
		public Object getItem(int arg0) {
			return items.get(arg0);
		}
	
		@Override
		public long getItemId(int position) {
			// Ids are positions within this section, not speaker rowids. Clicks use rowIdMap
			// instead.
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
			View view = convertView;
	
			// A fresh layout gets a holder caching its title and image views. Recycled views reuse
			// the holder stored in their tag.
			if (view == null) {
				LayoutInflater.from(ctx);
				view = ListUtils.getListLayout(ctx);
				
				holder = new ListViewHolder();
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listImage = (ImageView) view.findViewById(com.facebook.android.R.id.button);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}
			
			// Sets the row's accessibility description to the speaker name on every bind,
			// including recycled views.
			ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, view);
	
			Map<String, String> map = items.get(position);

			cdm.add(map.get(ITEM_TITLE));
			cdm.complete();
						
			holder.listTitle.setText(map.get(ITEM_TITLE));
			
			if (displaySpeakerPhotos) {
				ImageView listImage = holder.listImage;
				listImage.setVisibility(View.VISIBLE);
				// Speakers without a picture show the default profile photo, so every row keeps an
				// image when photos are enabled.
				if (map.get(ITEM_IMAGEURL) == null) {
					imageLoader.displayImage(defaultProfilePhoto, holder.listImage, options);
				} else {
					imageLoader.displayImage(map.get(ITEM_IMAGEURL), listImage, options);
				}

			}
			// 0 is fully transparent, which clears any background a recycled view carried.
			view.setBackgroundColor(0);
			
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			
			return view;
		}
	}

}
