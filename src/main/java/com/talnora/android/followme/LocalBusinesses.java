/*
 * Builds the Local Places screen: a searchable list of rows from the localPlaces table, grouped
 * under headers by type or by "type - subtype" when the data has those columns filled in.
 * handleLocalPlacesAction turns action parameters into an Intent for either this list or the
 * category screen. On creation and on every search-box edit, setupLocalPlaceList calls
 * getLocalPlacesCursor, which picks a query and sets useTypes and useSubtypes. Those flags then
 * choose the list layout and the sort key used by SortableLocalPlace. rowIdMap, rebuilt with each
 * list, maps clicked list positions back to row ids for onItemClick.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LocalBusinesses extends TimedSearchableListActivity implements AdapterView.OnItemClickListener{
	/**
	 * Set by getLocalPlacesCursor according to which query it ran, and read by setupLocalPlaceList
	 * and SortableLocalPlace.compareTo, so the cursor must be fetched before the places are
	 * sorted.
	 */
	boolean useTypes;
	boolean useSubtypes;
	/**
	 * Filters taken from the launching Intent's "type" and "subtype" extras, where null means no
	 * filter; when subtype is set it alone decides the query and type is not used.
	 */
	private String type;
	private String subtype;
	/**
	 * Category of the last place added during a sectioned build; isPlaceInNewCategory compares
	 * against it to know when to close a section.
	 */
	String previousCategory;
	/**
	 * Maps a list position to a localPlaces rowid, keyed the same way onItemClick receives
	 * positions, and is replaced on every rebuild.
	 */
	private HashMap<Integer, Long> rowIdMap;
	
	EditText etSearchText;
	
	public static final String ITEM_TITLE = "title";
    private static final String CAPTION_CONTEXT = "LocalPlaces";
	
	/**
	 * Chooses the screen for a Local Places action. A "subtype" parameter wins and opens this list
	 * filtered to it. Otherwise the count of distinct subtypes for the given type (compared
	 * case-insensitively), or of distinct types when no type is given, decides: more than one
	 * opens LocalPlaceCategories, and one or zero opens this list. For example, type "Food" with
	 * subtypes "cafe" and "CAFE" counts 1, so the list opens.
	 */
	public static Intent handleLocalPlacesAction(Context ctx, HashMap<String, String> parameters) {
		Intent i;
		if(parameters.containsKey("subtype")) {
			i = new Intent(ctx, LocalBusinesses.class);
			i.putExtra("subtype", parameters.get("subtype"));
    	} else if(parameters.containsKey("type")) {
	    	SQLiteDatabase db = FMDatabase.getDatabase(ctx);
	    	// This query yields one row holding the number of distinct subtypes for the type, even
	    	// when the type has no places (count 0, list screen).
	    	Cursor subtypes = db.rawQuery("SELECT COUNT(DISTINCT upper(subtype)) FROM localPlaces WHERE type = ?", new String[] {parameters.get("type")});
	    	
	    	// The cursor starts before its single count row, so it must be moved onto it before
	    	// getInt(0) can read it.
	    	subtypes.moveToNext();
	    	if(subtypes.getInt(0) > 1) {
	    		i = new Intent(ctx, LocalPlaceCategories.class);
	    	} else {
	    		i = new Intent(ctx, LocalBusinesses.class);
	    	}
			// Both target screens receive the type, and the list uses it as its filter.
			i.putExtra("type", parameters.get("type"));
    	} else {
    		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
    		Cursor types = db.rawQuery("SELECT COUNT(DISTINCT(type)) FROM localPlaces", null);
    		
    		types.moveToNext();
    		if(types.getInt(0) > 1) {
    			i = new Intent(ctx, LocalPlaceCategories.class);
    		} else {
    			i = new Intent(ctx, LocalBusinesses.class);
    		}
    	}

		return i;
    }
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);	
		setTimedAction("Local Places");
		
		// The localized "Local Places" title and hint are defaults that a type or subtype extra
		// replaces; subtype is applied second, so its label wins when both are given.
		actionBar.setTitle(SyncEngine.localizeString(this, "Local Places", "Local Places", CAPTION_CONTEXT));
		setSearchBoxHint(SyncEngine.localizeString(this, "Local Places", "Local Places", CAPTION_CONTEXT));
		type = null;
		subtype = null;
		
		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("type")){
			type = getIntent().getExtras().getString("type");
			actionBar.setTitle(type);
			setSearchBoxHint(type);
		}
		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("subtype")){
			subtype = getIntent().getExtras().getString("subtype");
			actionBar.setTitle(subtype);
			setSearchBoxHint(subtype);
		}
		
		etSearchText = (EditText)findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(this, "Search", "Search", CAPTION_CONTEXT));
		// Every edit of the search text rebuilds the whole list through filterList, which queries
		// the database again.
		etSearchText.addTextChangedListener(
			new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void afterTextChanged(Editable s) {
					filterList();
				}
			}
		);
		
		// Initial build with a null constraint, meaning no name filter.
		setupLocalPlaceList(null);
		
		// If the box already holds text at this point, the list is rebuilt with it so the rows
		// match what is shown.
		String existingText = etSearchText.getText().toString();
		if(existingText != null && existingText.length() > 0) {
			filterList();
		}
		
		getListView().setOnItemClickListener(this);
	}

	/**
	 * Passes the current text even when it is empty; an empty string becomes the pattern "%%",
	 * which matches every non-null name.
	 */
	public void filterList() {
		setupLocalPlaceList(etSearchText.getText().toString());
	}
	
	/**
	 * Row model read by LocalBusinessAdapter.getView under ITEM_TITLE.
	 */
	public Map<String, String> createItem(String title) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_TITLE, title);
        return item;
	}
	
	/**
	 * Returns false while previousCategory is null, so no section is closed before one has been
	 * started.
	 */
	private boolean isPlaceInNewCategory(String category) {
		return previousCategory != null && !previousCategory.equals(category);
	}
	
	/**
	 * Picks a query by filter (subtype, type, or none) and by whether the table has any row with
	 * both a non-empty type and a non-empty subtype, or only a non-empty type. Those probes look
	 * at the whole table, not at the filtered rows. The columns come back in the order _id, name,
	 * then type, then subtype, and setupLocalPlaceList reads them by index. A non-null constraint
	 * adds name LIKE '%constraint%', where SQLite's LIKE ignores ASCII case and a % or _ typed by
	 * the user acts as a wildcard.
	 */
	private Cursor getLocalPlacesCursor(String constraint) {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
        
		Cursor localPl;
		if (subtype != null) {
			if (FMDatabase.queryHasResults(this, "SELECT DISTINCT  type, subtype FROM localPlaces WHERE type IS NOT NULL AND type != '' AND subtype IS NOT NULL AND subtype != '' LIMIT 1", null)) {
            	if (constraint != null) {
                    // Ordering by the joined "type - subtype" string matches the category label
                    // later built in setupLocalPlaceList.
                    localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE subtype = ? AND name LIKE ? " + 
                    		"ORDER BY type || ' - ' || subtype", new String [] {subtype, "%" + constraint + "%"});
            	} else {
                    localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE subtype = ? " + 
                    		"ORDER BY type || ' - ' || subtype", new String [] {subtype});
            	}
                useTypes = true;
                useSubtypes = true;
			} else {
            	if (constraint != null) {
                    // No row anywhere in the table has both columns filled, so only type is
                    // returned and used for grouping.
                    localPl = db.rawQuery("SELECT DISTINCT rowid as _id, name, type FROM localPlaces WHERE subtype = ? AND name LIKE ? " + 
                    		"ORDER BY type, upper(name)", new String [] {subtype, "%" + constraint + "%"});
            	} else {
                    localPl = db.rawQuery("SELECT DISTINCT rowid as _id, name, type FROM localPlaces WHERE subtype = ? " +
                    		"ORDER BY type, upper(name)", new String [] {subtype});
            	}
                useTypes = true;
			}
		}
		else if (type != null) {
			if (FMDatabase.queryHasResults(this, "SELECT DISTINCT type, subtype FROM localPlaces WHERE type IS NOT NULL AND type != '' AND subtype IS NOT NULL AND subtype != '' LIMIT 1", null)) {
            	if (constraint != null) {
                    localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE type = ? AND name LIKE ? " + 
                    		"ORDER BY type || ' - ' || subtype", new String [] {type, "%" + constraint + "%"});
            	} else {
                    localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE type = ?\t " + 
                    		"ORDER BY type || ' - ' || subtype", new String [] {type});
            	}
                useTypes = true;
                useSubtypes = true;
			} else if (FMDatabase.queryHasResults(this, "SELECT type FROM localPlaces WHERE type IS NOT NULL AND type != '' LIMIT 1", null)) {
            	if (constraint != null) {
                    localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces WHERE type = ? AND name LIKE ? " + 
                    		"ORDER BY type, upper(name)", new String [] {type, "%" + constraint + "%"});
            	} else {
                    localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces WHERE type = ? " + 
                    		"ORDER BY type, upper(name)", new String [] {type});
            	}
                useTypes = true;
			} else {
            	// Neither column is filled anywhere in the table, so a flat list ordered by name
            	// is returned and neither flag is set here.
            	if (constraint != null) {
                    localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces WHERE name LIKE ? " + 
                    		"ORDER BY upper(name)", new String [] {"%" + constraint + "%"});
            	} else {
                    localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces " + 
                    		"ORDER BY upper(name)", null);
            	}
			}
		}
		else {
			if (FMDatabase.queryHasResults(this, "SELECT type, subtype FROM localPlaces WHERE type IS NOT NULL AND type != '' AND subtype IS NOT NULL AND subtype != '' LIMIT 1", null)) {
            	if (constraint != null) {
                    localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE name LIKE ? " + 
                    		"ORDER BY type || ' - ' || subtype", new String [] {"%" + constraint + "%"});
            	} else {
                    localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces " + 
                    		"ORDER BY type || ' - ' || subtype", null);
            	}
                useTypes = true;
                useSubtypes = true;
			}
			else if (FMDatabase.queryHasResults(this, "SELECT DISTINCT  type FROM localPlaces WHERE type IS NOT NULL AND type != '' LIMIT 1", null)) {
            	if (constraint != null) {
                    localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces WHERE name LIKE ? " + 
                    		"ORDER BY type, upper(name)", new String [] {"%" + constraint + "%"});
            	} else {
                    localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces " +
                    		"ORDER BY type, upper(name)", null);
            	}
                useTypes = true;
			}
			else {
            	if (constraint != null) {
                    localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces WHERE name LIKE ? " + 
                    		"ORDER BY upper(name)", new String [] {"%" + constraint + "%"});
            	} else {
                    localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces "
                    		+ "ORDER BY upper(name)", null);
            	}
			}
		}
		return localPl;
	}
	
	/**
	 * Builds the adapter in three steps: reads every cursor row into a SortableLocalPlace, sorts
	 * them in memory, then walks the sorted list. That walk makes sections when useTypes is set,
	 * or a single flat adapter otherwise. With no rows in the flat case the adapter stays null,
	 * and the list is given a null adapter.
	 */
	private void setupLocalPlaceList(String constraint) {
		ListAdapter la = null;
		
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();

		resetPreviousSection();
		
		Cursor localPl = getLocalPlacesCursor(constraint);
		ArrayList<SortableLocalPlace> sortedLocalPlaces = new ArrayList<SortableLocalPlace>();
		while(localPl.moveToNext()){
			SortableLocalPlace localPlace = new SortableLocalPlace(this);
			localPlace.rowid = localPl.getString(0);
			localPlace.name = localPl.getString(1);
			// sortText starts as the name and is overwritten by type, then by subtype, then by the
			// joined pair, as those columns are present.
			localPlace.sortText = localPlace.name;
			if(!localPl.isNull(2)) {
				localPlace.type = localPl.getString(2);
				localPlace.sortText = localPlace.type;
			}
			if(!localPl.isNull(3)) {
				localPlace.subtype = localPl.getString(3);
				localPlace.sortText = localPlace.subtype;
			}
			if(useTypes && useSubtypes) {
				localPlace.sortText = localPlace.type + " - " + localPlace.subtype;
			}
			sortedLocalPlaces.add(localPlace);
		}
		// The rows have already been copied into objects, so the cursor is closed before sorting.
		localPl.close();
		// Orders places by the collation key that compareTo picks from the flags; Collections.sort
		// is stable, so places with equal keys keep the cursor's order.
		Collections.sort(sortedLocalPlaces);
		
		// Sectioned positions start at 1 and count one header row per section. For example, places
		// A and B in "Food" and C in "Shops" map A to 1 and B to 2, the "Shops" header takes 3,
		// and C maps to 4.
		rowIdMap = new HashMap<Integer, Long>();
		
		if (useTypes && useSubtypes) {
			la = new SeparatedListAdapter(this);
			if (!sortedLocalPlaces.isEmpty()) {
				SortableLocalPlace place = sortedLocalPlaces.get(0);
				String currentCategory;
				// When the subtype is null, the label is the type alone.
				if (place.subtype == null) {
					currentCategory = place.type;
				} else {
					currentCategory = place.type + " - " + place.subtype;
				}
				tempList.add(createItem(place.name));
				previousCategory = currentCategory;
				
				rowIdMap.put(new Integer(1), new Long(place.rowid));
				int position = 2;
				// Each place whose category differs from the previous one closes the pending
				// section under the previous label and starts a new item list; after the loop, the
				// last pending list is added as the final section.
				for (int i = 1; i < sortedLocalPlaces.size(); i++) {
					place = sortedLocalPlaces.get(i);
					if (place.subtype == null) {
						currentCategory = place.type;
					} else {
						currentCategory = place.type + " - " + place.subtype;
					}
					
					if (isPlaceInNewCategory(currentCategory)) {
						((SeparatedListAdapter) la).addSection(previousCategory, new LocalBusinessAdapter(this, tempList));
						tempList = new LinkedList<Map<String, String>>();
						//Counts for the section row that is added.
						position++;
					}
					previousCategory = currentCategory;
					tempList.add(createItem(place.name));
					rowIdMap.put(new Integer(position), new Long(place.rowid));
					position++;
				}
		        ((SeparatedListAdapter) la).addSection(previousCategory, new LocalBusinessAdapter(this, tempList));
			}
		} else if (useTypes && !useSubtypes) {
			// Same walk as above, using the type alone as the category label.
			la = new SeparatedListAdapter(this);
			if (!sortedLocalPlaces.isEmpty()) {
				SortableLocalPlace place = sortedLocalPlaces.get(0);
				String currentCategory = place.type;

				tempList.add(createItem(place.name));
				previousCategory = currentCategory;
				
				rowIdMap.put(new Integer(1), new Long(place.rowid));
				int position = 2;
				for (int i = 1; i < sortedLocalPlaces.size(); i++) {
					place = sortedLocalPlaces.get(i);
					currentCategory = place.type;
					
					if (isPlaceInNewCategory(currentCategory)) {
						((SeparatedListAdapter) la).addSection(previousCategory, new LocalBusinessAdapter(this, tempList));
						tempList = new LinkedList<Map<String, String>>();
						//Counts for the section row that is added.
						position++;
					}
					previousCategory = currentCategory;
					tempList.add(createItem(place.name));
					rowIdMap.put(new Integer(position), new Long(place.rowid));
					position++;
				}
		        ((SeparatedListAdapter) la).addSection(previousCategory, new LocalBusinessAdapter(this, tempList));
			}
		} else {
			// A flat list has no header rows, so positions start at 0 and equal list indexes.
			if (!sortedLocalPlaces.isEmpty()) {
				for(int i = 0; i < sortedLocalPlaces.size(); i++) {
					SortableLocalPlace place = sortedLocalPlaces.get(i);
					tempList.add(createItem(place.name));
					rowIdMap.put(new Integer(i), new Long(place.rowid));
				}
				
				la = new LocalBusinessAdapter(this, tempList);
			}
			
		}
		setListAdapter(la);
	}
    
    /**
     * Opens LocalPlaceDetail with the rowid of the clicked place. For an AlphaSimpleCursorAdapter
     * the id comes from the adapter's item id; otherwise it is looked up in rowIdMap by position.
     * A header position has no entry there, so get returns null.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i;
		
  		i = new Intent(this, LocalPlaceDetail.class);
  		if (getListView().getAdapter() instanceof AlphaSimpleCursorAdapter) {
			i.putExtra("id", id);
  		} else {
  			i.putExtra("id", rowIdMap.get(position));
  		}
		startActivity(i);
		parent.clearFocus();
	}
    
    /**
     * Plain adapter over title maps, used both as a section body and as the whole flat list.
     */
    public class LocalBusinessAdapter extends BaseAdapter {
    	Context ctx;
    	List<Map<String, String>> items;
    	
    	public LocalBusinessAdapter(Context ctx, List<Map<String, String>> items) {
    		this.ctx = ctx;
    		this.items = items;
    	}
    	
    	public int getCount() {
    		return items.size();
    	}

    	public Object getItem(int i) {
    		return items.get(i);
    	}

    	/**
    	 * The item id is just the index; real row ids come from rowIdMap instead.
    	 */
    	public long getItemId(int i) {
    		return i;
    	}

    	/**
    	 * Reuses a recycled row and its ListViewHolder tag, so findViewById runs only when a row
    	 * is first created.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View row = convertView;
    		ListViewHolder holder;
    		if(row == null) {
    			row = ListUtils.getListLayout(ctx);
    			holder = new ListViewHolder();
    			holder.listTitle = (TextView)row.findViewById(R.id.list_complex_title);
    			row.setTag(holder);
    		} else {
    			holder = (ListViewHolder)row.getTag();
    		}
    		
    		if(items != null){
    			Map<String, String> map = items.get(position);
    			holder.listTitle.setText(map.get(ITEM_TITLE));
    		}
    		
    		ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
    		return row;
    	}
    }
    
    /**
     * Sort record for one place. Its collation key is computed on first comparison from "type -
     * subtype", the type, or the name, depending on the flags, so sorting follows the same
     * grouping as the section walk.
     */
    private class SortableLocalPlace extends SortableListData {
    	String rowid, type, subtype;
    	
		public SortableLocalPlace(Context ctx) {
			super(ctx);
		}
		
		public int compareTo(SortableListData another) {
			if (useTypes && useSubtypes) {
				if (this.key == null) this.key = collator.getCollationKey(this.type + " - " + this.subtype);
				if (another.key == null) this.key = collator.getCollationKey(this.type + " - " + this.subtype);
			} else if (useTypes && !useSubtypes) {
				if (this.key == null) this.key = collator.getCollationKey(this.type);
				if (another.key == null) this.key = collator.getCollationKey(this.type);
			} else {
				if (this.key == null) this.key = collator.getCollationKey(this.name);
				if (another.key == null) this.key = collator.getCollationKey(this.name);
			}
			return super.compareTo(another);
		}
    }
}
