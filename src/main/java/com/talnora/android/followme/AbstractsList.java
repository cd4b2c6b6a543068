/*
 * Lists abstracts from the papers table, narrowed by the type, category and subcategory extras, by
 * the search box text, and by the user's favourite and visited marks. setupAbstracts builds the
 * query in getAbstractsCursor, then setupListAdapter drops fully embargoed abstracts, sorts the
 * rest and groups them into sections of a SeparatedListAdapter. The list is rebuilt on create, on
 * resume, on search changes through filterList and on each menu toggle, with the two filter flags
 * as the state kept between rebuilds. The static handleAbstractsAction picks which abstracts
 * screen to open first.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnora.android.followme.DataTypes.SortableListData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbstractsList extends TimedSearchableListActivity implements AdapterView.OnItemClickListener {
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_SERVERID = "serverId";
	
	private static final String CAPTION_CONTEXT = "Abstracts";

	/**
	 * Toggled from the options menu; each flips the list between all abstracts and only those the
	 * user has marked.
	 */
	boolean filterFavorites = false;
	boolean filterVisited = false;

	/**
	 * Chooses the entry screen. With a "type" key it opens AbstractCategories for that type when
	 * any paper of the type has a category, otherwise the list for that type. Without it, hasTypes
	 * and hasCategories pick the launcher, the type list, the category list or the plain list.
	 * Example: five typed papers and none with a category give AbstractTypes.
	 */
	public static Intent handleAbstractsAction(Context ctx, HashMap<String, String> items) {
		boolean hasTypes = false;
		boolean hasCategories = false;

		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT rowid FROM papers WHERE paperType IS NOT NULL AND length(paperType) > 0", null);
		// Counts papers, not distinct types, so two papers sharing one type already set hasTypes.
		int numTypes = c.getCount();
		if (numTypes > 1) {
			hasTypes = true;
		}

		Cursor d = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT rowid FROM papers WHERE category IS NOT NULL AND length(category) > 0", null);
		int numCategories = d.getCount();
		if (numCategories > 1) {
			hasCategories = true;
		}

		if (items.containsKey("type")) {
			if (FMDatabase.queryHasResults(ctx,
					"SELECT rowid FROM papers WHERE category IS NOT NULL AND length(category) > 0 AND paperType = ? LIMIT 1",
					new String[] { items.get("type") })) {
				return new Intent(ctx, AbstractCategories.class).putExtra("type", items.get("type"));
			} else {
				return new Intent(ctx, AbstractsList.class).putExtra("type", items.get("type"));
			}
		} else {
			if (hasTypes && hasCategories) {
				return new Intent(ctx, AbstractsLauncher.class);
			} else if (hasTypes) {
				return new Intent(ctx, AbstractTypes.class);
			} else if (hasCategories) {
				return new Intent(ctx, AbstractCategories.class);
			} else {
				return new Intent(ctx, AbstractsList.class);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Abstracts");
		Bundle extras = getIntent().getExtras();
		
		String title = SyncEngine.localizeString(this, "Abstracts", "Abstracts", CAPTION_CONTEXT);
		if (extras != null && extras.containsKey("type"))
			title = SyncEngine.localizeString(this, extras.getString("type") + "s", extras.getString("type") + "s", CAPTION_CONTEXT);
		
		actionBar.setTitle(title);
		setSearchBoxHint(title);
		this.setEmptyText(SyncEngine.localizeString(this, "emptyAbstracts", "There are no abstracts", CAPTION_CONTEXT));
		
		setupAbstracts();
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void filterList() {
		setupAbstracts();
	}

	private void setupAbstracts() {
		Bundle extras = getIntent().getExtras();
		String type = null;
		String category = null;
		String subcategory = null;
		if (extras != null) {
			type = extras.getString("type");
			category = extras.getString("category");
			subcategory = extras.getString("subcategory");
		}
		
		Cursor c = getAbstractsCursor(this, type, category, subcategory);

		SeparatedListAdapter adapter = setupListAdapter(c);
		setListAdapter(adapter);

	}

	public Map<String, String> createItem(String serverId, String title) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_TITLE, title);
		item.put(ITEM_SERVERID, serverId);
		return item;
	}

	private SeparatedListAdapter setupListAdapter(Cursor c) {
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);

		// Sections keep the order in which they are first met after sorting, since listsBySection
		// is a HashMap with no order of its own.
		List<String> sections = new ArrayList<String>();
		HashMap<String, List<Map<String, String>>> listsBySection = new HashMap<String, List<Map<String, String>>>();
		
		ArrayList<SortableAbstract> sortedAbstractsList = new ArrayList<SortableAbstract>();
		while (c.moveToNext()) {
			SortableAbstract a = new SortableAbstract(this);
			a.rowid = c.getString(c.getColumnIndex("_id"));
			a.name = c.getString(c.getColumnIndex("name"));
			a.serverId = c.getString(c.getColumnIndex("serverId"));
			a.sortText = c.getString(c.getColumnIndex("sortText"));
			a.embargoType = c.getString(c.getColumnIndex("embargoType"));
			// embargoDate is stored in seconds and multiplied by 1000 for Date's milliseconds; a
			// null column leaves embargoDate null, which isAbstractEmbargoed treats as not
			// embargoed.
			if (!c.isNull(c.getColumnIndex("embargoDate"))) {
				try {
					a.embargoDate = new Date(c.getLong(c.getColumnIndex("embargoDate")) * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Only a full embargo hides a row here; a body embargo keeps the abstract listed.
			if (!isAbstractEmbargoed(a.embargoDate, a.embargoType))
				sortedAbstractsList.add(a);
		}
		c.close();
		// Re-sorts with HumanComparer on sortText, so this order, not the SQL ORDER BY, decides
		// how rows and sections appear.
		Collections.sort(sortedAbstractsList);
		
		for (SortableAbstract a : sortedAbstractsList) {
			String section = a.getSection();
			List<Map<String, String>> tempList;
			if (!listsBySection.containsKey(section)) {
				tempList = new ArrayList<Map<String, String>>();
				listsBySection.put(section, tempList);
				sections.add(section);
			} else {
				tempList = listsBySection.get(section);
			}
			tempList.add(this.createItem(a.serverId, a.name));
		}
		
		for (int i = 0; i < sections.size(); i++) {
			String section = sections.get(i);
			adapter.addSection(section, new AbstractAdapter(this, listsBySection.get(section)));
		}
		return adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// The adapter returns the row map made by createItem, so serverId is read from it and
		// mapped back to the rowid that AbstractDetail takes as "id".
		HashMap<String, String> item = (HashMap<String,String>) a.getAdapter().getItem(position);
		
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM papers WHERE serverId = ?",
				new String[] { item.get("serverId") });
		c.moveToFirst();
		
		Intent i = new Intent(this, AbstractDetail.class);
		i.putExtra("id", c.getLong(0));
		c.close();

		startActivity(i);
		a.clearFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ListView lv = getListView();
		// The first visible position is kept across the rebuild so the list does not jump back to
		// the top on return.
		int selection = lv.getFirstVisiblePosition();
		lv.invalidateViews();
		setupAbstracts();
		lv.setSelection(selection);
	}
	
	public static boolean areAbstractsUnlocked(Context ctx) {
    	return !SyncEngine.isFeatureLocked(ctx, "abstracts", false);
	}
	
	public static void showUnlockDialog(Context ctx) {
		SyncEngine.handleUnlock(ctx, "abstracts", null);
    }
	
	private Cursor getAbstractsCursor(Context ctx, String type, String category, String subcategory) {
		
		String constraint = getFilterText();
		
		StringBuilder query = new StringBuilder();
		StringBuilder favQuery = new StringBuilder();
		// bound values for the ? placeholders, in query order
		List<String> args = new ArrayList<String>();
		
		// These flags also shape the SQL: author search adds the author and speaker joins, and the
		// speakers.name condition below relies on those joins being present.
		boolean searchAuthor = SyncEngine.isFeatureEnabled(this, "abstractsSearchAuthor", true);
		boolean searchBody = SyncEngine.isFeatureEnabled(this, "abstractsSearchBody", true);
		
		// DISTINCT folds the extra rows the author joins yield, one per author, back into one row
		// per paper.
		query.append("SELECT DISTINCT papers.rowid as _id, papers.name, papers.serverId, papers.sortText, embargoDate, embargoType FROM papers ");
		if (searchAuthor) {
			query.append("LEFT OUTER JOIN paperAuthors ON papers.rowid = paperAuthors.paperId ");
			query.append("LEFT OUTER JOIN speakers ON speakers.rowid = paperAuthors.speakerId ");
		}
		
		query.append("WHERE length(papers.name) > 0 ");
		
		// With both filters on, only abstracts that are both tagged and visited are kept. Deleted
		// tags and visits are not counted.
		if (filterVisited && filterFavorites) {
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT userAbstractTags.serverId FROM userAbstractTags INNER JOIN userAbstractVisits ON userAbstractVisits.serverId = userAbstractTags.serverId WHERE (userAbstractTags.deleted IS NULL or userAbstractTags.deleted = 0) AND (userAbstractVisits.deleted IS NULL or userAbstractVisits.deleted = 0)", null);
			// Matching serverIds are written into the SQL as quoted literals rather than bound; if
			// none match, the clause becomes IN(), which SQLite accepts and matches no row, so the
			// list shows empty.
			favQuery.append("AND papers.serverId IN(");
			boolean first = true;
			while (c.moveToNext()) {
				if (first) { first = false; } else { favQuery.append(','); }
				favQuery.append('\'');
				favQuery.append(c.getString(0));
				favQuery.append('\'');
			}
			favQuery.append(")");
			c.close();
		} else if (!filterVisited && filterFavorites) {
			Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM userAbstractTags WHERE deleted IS NULL or deleted = 0", null);
			favQuery.append("AND papers.serverId IN(");
			boolean first = true;
			while (c.moveToNext()) {
				if (first) { first = false; } else { favQuery.append(','); }
				favQuery.append('\'');
				favQuery.append(c.getString(0));
				favQuery.append('\'');
			}
			favQuery.append(")");
			c.close();
		} else if (filterVisited) {
			Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM userAbstractVisits WHERE deleted IS NULL or deleted = 0", null);
			favQuery.append("AND papers.serverId IN(");
			boolean first = true;
			while (c.moveToNext()) {
				if (first) { first = false; } else { favQuery.append(','); }
				favQuery.append('\'');
				favQuery.append(c.getString(0));
				favQuery.append('\'');
			}
			favQuery.append(")");
			c.close();
		}
		query.append(favQuery.toString());
		
		// Clauses are appended in the same order as their values go into args, so each ? lines up
		// with its value; adding a clause means adding its value at the same point.
		if (type != null) {
			query.append("AND paperType = ? ");
			args.add(type);
		}
		
		if (category != null) {
			query.append("AND category = ? ");
			args.add(category);
		}
		
		if (subcategory != null) {
			query.append("AND subcategory = ? ");
			args.add(subcategory);
		}
		
		// Every searched column uses the same pattern, e.g. "heart" becomes "%heart%", matched
		// anywhere in the text; the OR terms are wrapped in parentheses so they stay inside the
		// AND filters above.
		if (constraint != null && constraint.length() > 0) {
			String likeValue = "%" + constraint + "%";
			query.append(" AND (papers.name LIKE ? ");
			args.add(likeValue);
			
			if (searchBody) {
				query.append(" OR papers.body LIKE ? ");
				args.add(likeValue);
			}
			
			if (searchAuthor) {
				query.append(" OR papers.authors LIKE ? ");
				args.add(likeValue);
				query.append(" OR speakers.name LIKE ? ");
				args.add(likeValue);
			}
			
			query.append(") ");
		}
		
		// upper() makes the order ignore case, and coalesce falls back to name when sortText is
		// null.
		query.append("ORDER BY coalesce(upper(papers.sortText),upper(papers.name))");
		return FMDatabase.getDatabase(ctx).rawQuery(query.toString(), args.toArray(new String[args.size()]));
	}

	/**
	 * True only for an embargo type of "all", in any case, whose date is still in the future; e.g.
	 * a date of tomorrow with type "ALL" hides the abstract, while "body" or an unknown type never
	 * does.
	 */
	public static boolean isAbstractEmbargoed(Date d, String embargoType) {
		if (d == null || embargoType == null)
			return false;

		if (embargoType.equalsIgnoreCase("body"))
			return false;

		if (embargoType.equalsIgnoreCase("all")) {
			return new Date().getTime() < d.getTime();
		}
		return false;
	}

	/**
	 * Mirror of isAbstractEmbargoed for the "body" type: true only while the date is ahead,
	 * leaving a full embargo to the other check.
	 */
	public static boolean isAbstractBodyEmbargoed(Date d, String embargoType) {
		if (d == null || embargoType == null)
			return false;

		if (embargoType.equalsIgnoreCase("all"))
			return false;

		if (embargoType.equalsIgnoreCase("body")) {
			return new Date().getTime() < d.getTime();
		}
		return false;
	}
	
	/**
	 * Row holder read from the cursor; name and sortText come from SortableListData, and only
	 * sortText decides the order.
	 */
	private class SortableAbstract extends SortableListData {
		String rowid;
		String serverId;
		String embargoType;
		Date embargoDate;

		public SortableAbstract(Context ctx) {
			super(ctx);
		}
		
		@Override
		public int compareTo(SortableListData other) {
			return HumanComparer.compareStringTo(sortText, other.sortText);
		}
	}
	
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
    	menu.clear();
    	
    	MenuItem itemFav = menu.add("Favorite");
    	if (filterFavorites)
    		itemFav.setIcon(Utils.getActionBarFavoriteSelectedDrawable(this));
    	else
    		itemFav.setIcon(Utils.getActionBarFavoriteUnSelectedDrawable(this));
    	MenuItemCompat.setShowAsAction(itemFav, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	
    	// Visited is offered only when the type extra equals "poster" exactly, in lower case;
    	// extras here is a member inherited from the parent class, not the local in onCreate.
    	if (extras != null && extras.getString("type") != null && extras.getString("type").equals("poster")) {
        	MenuItem itemVisited = menu.add("Visited");
        	if (filterVisited)
        		itemVisited.setIcon(Utils.getActionBarVisitedSelectedDrawable(this));
        	else
        		itemVisited.setIcon(Utils.getActionBarVisitedUnSelectedDrawable(this));
        	MenuItemCompat.setShowAsAction(itemVisited, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	}
    	
    	return true;
    }
    
	@Override public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	
    	// Items are matched by title, so these strings must stay equal to those given to menu.add;
    	// after a toggle the list is rebuilt and the menu invalidated so the icon changes.
    	if (item.getTitle().equals("Favorite")) {
			filterFavorites = !filterFavorites;
			setupAbstracts();
			supportInvalidateOptionsMenu();
    	} else if (item.getTitle().equals("Visited")) {
    		filterVisited = !filterVisited;
			setupAbstracts();
			supportInvalidateOptionsMenu();
    	} else {
    		result = super.onOptionsItemSelected(item);
    	}
    	
    	return result;
    }
}
