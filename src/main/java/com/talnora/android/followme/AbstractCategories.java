/*
 * Lists the categories of papers, or the subcategories of one category when a "category" extra is
 * passed, optionally narrowed to one paper type by a "type" extra. onCreate copies the extras into
 * the category and type fields, picks one of four queries and binds each cursor row's category
 * column to the row title. Tapping a row either reopens this activity one level deeper, when the
 * tapped category has subcategories, or opens AbstractsList with the chosen filters. The "All"
 * button opens AbstractsList with only the current filters, and an empty field means that filter
 * is absent.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

public class AbstractCategories extends TimedDualPaneActivity implements
        AdapterView.OnItemClickListener {
    private static final String CAPTION_CONTEXT = "Abstracts";

    /**
     * Empty means the top-level category list; a non-empty value switches every method into
     * subcategory mode for that category. Set only from the intent extras in onCreate.
     */
    String category = "";
    String type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Cursor listItems = null;
        super.onCreate(savedInstanceState);
        setTimedAction("Abstract Categories");
        this.setContentView(R.layout.abstract_categories);
        actionBar.setTitle(CAPTION_CONTEXT);

        TextView all = (TextView) this.findViewById(R.id.allAbstractsButton);
        all.setText(SyncEngine.localizeString(this, "All Abstracts",
                "All Abstracts", CAPTION_CONTEXT));
        ListUtils.enforceTextSizeLimits(this, all);

        TextView browse = (TextView) this
                .findViewById(R.id.list_header_title);
        browse.setText(SyncEngine.localizeString(this, "Browse by Category",
                "Browse by Category", CAPTION_CONTEXT));
        browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
        ListUtils.enforceTextSizeLimits(this, browse);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("category")) {
                this.category = extras.getString("category");
                // Inside a category the button reads the localized "All", a space, then the
                // category name, so a category "Oncology" gives "All Oncology".
                all.setText(SyncEngine.localizeString(this, "All", "All",
                        CAPTION_CONTEXT)
                        + " " + this.category);
                browse.setText(SyncEngine.localizeString(this,
                        "Browse by %%Subcategory%%",
                        "Browse by %%Subcategory%%", CAPTION_CONTEXT));
            }
            if (extras.containsKey("type")) {
                this.type = extras.getString("type");
            }
        }

        getListView().setOnItemClickListener(this);

        String query = "";
        String[] parameters = null;
        // Each query aliases rowid as _id, the column the cursor adapter needs, and the
        // subcategory queries alias subcategory as category so one adapter binding serves both
        // modes. GROUP BY gives one row per distinct name, null and empty names are dropped, and
        // NOCASE sorts "apple" before "Banana".
        if (this.category.length() > 0) { // subcategory list
            if (this.type.length() > 0) {
                query = "SELECT rowid as _id, subcategory as category FROM papers WHERE category = ? AND subcategory IS NOT NULL AND paperType = ? AND length(subcategory) > 0 GROUP BY subcategory ORDER BY subcategory COLLATE NOCASE ";
                parameters = new String[2];
                parameters[0] = this.category;
                parameters[1] = this.type;
            } else {
                query = "SELECT rowid as _id, subcategory as category FROM papers WHERE category = ? AND subcategory IS NOT NULL AND length(subcategory) > 0 GROUP BY subcategory ORDER BY subcategory COLLATE NOCASE";
                parameters = new String[1];
                parameters[0] = this.category;
            }
        } else { // category list
            if (this.type.length() > 0) {
                query = "SELECT rowid as _id, category FROM papers WHERE category IS NOT NULL AND paperType = ? AND length(category) > 0 GROUP BY category ORDER BY category COLLATE NOCASE";
                parameters = new String[1];
                parameters[0] = this.type;
            } else {
                query = "SELECT rowid as _id, category FROM papers WHERE category IS NOT NULL AND length(category) > 0 GROUP BY category ORDER BY category COLLATE NOCASE";
                // This query has no placeholders, so no arguments are bound.
                parameters = null;
            }
        }

        listItems = FMDatabase.getDatabase(this).rawQuery(query, parameters);

        // Only the "category" column is shown, in the list_complex_title view that onItemClick
        // later reads back.
        setListAdapter(new FormattedListCursorAdapter(this,
                R.layout.generic_list_row, listItems, new String[]{"category"},
                new int[]{R.id.list_complex_title}));
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // At the top level, the tapped name is checked for any non-empty subcategory; the check
        // matches on category alone, so the type filter plays no part in choosing the next screen.
        if (this.category.length() == 0) {
            String query = "SELECT subcategory FROM papers WHERE category = ? AND subcategory IS NOT NULL AND length(subcategory) > 0";
            // The category name comes from the row's title text rather than from the cursor, so it
            // is the displayed string that is queried and passed on.
            if (FMDatabase.queryHasResults(this, query,
                    new String[]{((TextView) view
                            .findViewById(R.id.list_complex_title)).getText()
                            .toString()})) {
                // Drilling down reuses this activity with the tapped name as its category, which
                // makes its onCreate take the subcategory branch.
                Intent i = new Intent(this, AbstractCategories.class);
                i.putExtra("category",
                        ((TextView) view.findViewById(R.id.list_complex_title))
                                .getText().toString());
                if (this.type.length() > 0) {
                    i.putExtra("type", this.type);
                }
                startActivity(i);
            } else {
                // A category with no subcategories goes straight to its abstracts.
                Intent i = new Intent(this, AbstractsList.class);
                i.putExtra("category",
                        ((TextView) view.findViewById(R.id.list_complex_title))
                                .getText().toString());
                if (this.type.length() > 0) {
                    i.putExtra("type", this.type);
                }
                startActivity(i);
            }
        } else {
            // In subcategory mode both the screen's category and the tapped subcategory are sent,
            // plus the type when one is set.
            Intent i = new Intent(this, AbstractsList.class);
            i.putExtra("category", this.category);
            i.putExtra("subcategory",
                    ((TextView) view.findViewById(R.id.list_complex_title))
                            .getText().toString());
            if (this.type.length() > 0) {
                i.putExtra("type", this.type);
            }
            startActivity(i);
        }
    }

    /**
     * Each filter is added only when non-empty; at the top level with no type, AbstractsList
     * receives no extras at all.
     */
    public void allAbstractsClicked(View view) {
        Intent i = new Intent(this, AbstractsList.class);
        if (this.category.length() > 0) {
            i.putExtra("category", this.category);
        }
        if (this.type.length() > 0) {
            i.putExtra("type", this.type);
        }
        startActivity(i);
    }
}
