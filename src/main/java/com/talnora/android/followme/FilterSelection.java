/*
 * Lets the user pick a category and an optional subcategory as a filter, stored as database rowids
 * in the "FM_Filters" preferences. onCreate loads top-level categories from the "categories"
 * table, restores the saved choices into two spinners, and fills the second spinner only when the
 * chosen category has children. onItemSelected maps each new selection back to a rowid by name and
 * writes it. Index 0 of each spinner is a localized "No Category" entry, which is stored as -1.
 */
package com.talnora.android.followme;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talnora.android.followme.shotmobile.R;

public class FilterSelection extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Labels for the first spinner. Index 0 is "No Category", and index i holds the name from
     * query row i-1, sorted case-insensitively.
     */
    String[] cats;
    /**
     * Labels for the second spinner, with the same layout as cats. They hold the children of the
     * selected category and are set to null when "No Category" is picked.
     */
    String[] subcats;
    String parentId;
    String captionContext;
    /**
     * Makes onItemSelected ignore its first call, so the selection applied during onCreate is not
     * written back to preferences.
     */
    boolean firstSelection = true;
    
    /**
     * Preference keys holding the category and subcategory rowids; -1 means no filter.
     */
    static final String PRIMARY_CATEGORY = "FMPrimaryCategory";
    static final String SECONDARY_CATEGORY = "FMSecondaryCategory";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Filters");
        setContentView(R.layout.filter_selection);
        
        Bundle extras = getIntent().getExtras();
        captionContext = (extras != null && extras.containsKey("context")) ? 
                extras.getString("context") : null;
        actionBar.setTitle(SyncEngine.localizeString(this, "Category Filter", "Category Filter", captionContext));
        
        SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Filters", MODE_PRIVATE);
        int previouslySelectedRowId = -1;
        if (myPrefs.contains(PRIMARY_CATEGORY)) {
            previouslySelectedRowId = myPrefs.getInt(PRIMARY_CATEGORY, -1);
        }
        int previouslySelectedSubId = -1;
        if (myPrefs.contains(SECONDARY_CATEGORY)) {
            previouslySelectedSubId = myPrefs.getInt(SECONDARY_CATEGORY, -1);
        }
        
        Spinner spinner = (Spinner) findViewById(R.id.spinner1);
        Spinner spinner2 = (Spinner) findViewById(R.id.spinner2);
        spinner2.setVisibility(View.INVISIBLE);
        spinner2.setOnItemSelectedListener(this);
        
        // Top-level categories are the rows whose parentId is "0".
        parentId = "0";
        Cursor categories = FMDatabase.getDatabase(this).query("categories", new String[]{"rowid as _id", "name"},
                "parentId = ?", new String[]{parentId}, null, null, "UPPER(name)");
        
        // For example, with saved primary 7 and rows whose rowids are 3, 7 and 9, cats becomes
        // ["No Category", a, b, c] and selectIndex becomes 2. With no match it stays 0, which
        // selects "No Category".
        int selectIndex = 0;
        int i = 1;
        cats = new String[categories.getCount() + 1];
        cats[0] = SyncEngine.localizeString(this, "No Category", "No Category", captionContext);
        
        while (categories.moveToNext()) {
        	if (previouslySelectedRowId == categories.getInt(0)) {
        		selectIndex = i;
        	}
        	cats[i] = categories.getString(1);
        	i++;
        }
        
        spinner.setAdapter(new FormattedListArrayAdapter(this, android.R.layout.simple_list_item_1, cats));
        spinner.setOnItemSelectedListener(this);
        spinner.setSelection(selectIndex);
        
        // Subcategories are restored only when the saved primary was found among the loaded rows;
        // they are queried by that saved rowid.
        if (selectIndex > 0) {
            int subSelectIndex = 0;
        	Cursor subCategories = FMDatabase.getDatabase(this).query("categories", new String[]{"name", "rowid"},
        			"parentId = ?", new String[]{Integer.toString(previouslySelectedRowId)}, null, null, "UPPER(name)");
        	
        	if (subCategories.getCount() == 0) {
        		spinner2.setVisibility(View.INVISIBLE);
        	} else {
        		spinner2.setVisibility(View.VISIBLE);
                subcats = new String[subCategories.getCount() + 1];
                subcats[0] = SyncEngine.localizeString(this, "No Category", "No Category", captionContext);
                i = 1;
                
                while (subCategories.moveToNext()) {
                	if (previouslySelectedSubId == subCategories.getInt(1)) {
                		subSelectIndex = i;
                	}
                	subcats[i] = subCategories.getString(0);
                	i++;
                }
                
                spinner2.setAdapter(new FormattedListArrayAdapter(this, android.R.layout.simple_list_item_1, subcats));
                spinner2.setOnItemSelectedListener(this);
                spinner2.setSelection(subSelectIndex);
        	}
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (firstSelection) {
            firstSelection = false;
        } else {
            SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Filters", MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            int i = parent.getSelectedItemPosition();
            
            // A change in the first spinner rebuilds the subcategory list and resets the saved
            // subcategory.
            if (parent.getId() == R.id.spinner1) {
                // Updates the second dropdown (subcategory) spinner to reflect the
                // current selection in the first dropdown (category) spinner.
                Spinner spinner2 = (Spinner) findViewById(R.id.spinner2);
                if (i == 0) {
                    subcats = null;
                    
                    spinner2.setVisibility(View.INVISIBLE);
                    prefsEditor.putInt(PRIMARY_CATEGORY, -1);
                    prefsEditor.putInt(SECONDARY_CATEGORY, -1);
                } else {
                    // The chosen category's rowid is found by querying its name, and the first
                    // matching row is used.
                    Cursor mainCat = FMDatabase.getDatabase(this).query("categories", new String[]{"rowid"},
                            "name = ?", new String[]{cats[i]}, null, null, null);
                    mainCat.moveToFirst();
                    prefsEditor.putInt(PRIMARY_CATEGORY, (int)mainCat.getLong(0));
                    prefsEditor.putInt(SECONDARY_CATEGORY, -1);
                    
                    Cursor subCategories = FMDatabase.getDatabase(this).query("categories", new String[]{"name"},
                            "parentId = ?", new String[]{Long.toString(mainCat.getLong(0))}, null, null, "UPPER(name)");
                    
                    // With no subcategories the method commits and returns here, because the
                    // commit at the end is never reached.
                    if (subCategories.getCount() == 0) {
                        spinner2.setVisibility(View.INVISIBLE);
                    
                        prefsEditor.commit();
                        return;
                    }
                    
                    subcats = new String[subCategories.getCount() + 1];
                    subcats[0] = SyncEngine.localizeString(this, "No Category", "No Category", captionContext);
                    i = 1;
                    
                    while (subCategories.moveToNext()) {
                        subcats[i] = subCategories.getString(0);
                        i++;
                    }
                    
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1, subcats);
                    spinner2.setAdapter(adapter);
                    spinner2.setVisibility(View.VISIBLE);
                }
            } else {
            	// A subcategory's rowid is looked up by its name within the primary category
            	// already saved in preferences.
            	if (i == 0) {
            		prefsEditor.putInt(SECONDARY_CATEGORY, -1);
                } else {
                    Cursor subCategory = FMDatabase.getDatabase(this).query("categories", new String[]{"rowid"},
                            "name = ? AND parentId = ?", new String[]{subcats[i],
                            Integer.toString(myPrefs.getInt(PRIMARY_CATEGORY, -1))}, null, null, null);
                    subCategory.moveToFirst();
                    prefsEditor.putInt(SECONDARY_CATEGORY, subCategory.getInt(0));
                }
            }
            
            prefsEditor.commit();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
