/*
 * Shows a searchable list of exhibitors from the event database. The list can be narrowed to a
 * category and the categories nested in its range, or to a location, to bookmarked and/or visited
 * exhibitors, and to search text. It is sorted either by first letter or by booth-number ranges.
 * At start-up InitializeActivity reads intent extras, localized strings and extra booth labels off
 * the UI thread, then starts LoadExhibitorsListTask. That task picks a SQL query in
 * getExhibitorCursor and turns the rows into a sectioned adapter through setupListAdapter or
 * setupBoothSortAdapter, which sort Exhibitor objects and map each one through createItem for
 * ExhibitorListAdapter to draw. Every search, sort toggle or filter change goes through
 * setupExhibitorsList, which replaces any pending or running load held in a static field.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Exhibitors extends TimedSearchableListActivity implements AdapterView.OnItemClickListener {
    private static final String CAPTION_CONTEXT = "Exhibitors";
    /**
     * Sentinel group for booth-sort rows whose booth number is empty or contains no digit.
     * Exhibitor.compareTo places such rows after every numbered group, and their section title is
     * the empty string.
     */
    private static final String EMPTY_GROUP = "#EMPTY#GROUP#";

    /**
     * Keys of the per-row string maps built by createItem and read by the adapters and
     * onItemClick. The flag keys (bookmarked, videos, handouts, notes) are only ever put with the
     * value "true", so readers test them with containsKey rather than by value.
     */
    public static final String ITEM_ROWID = "rowid";
    public static final String ITEM_TITLE = "title";
    public static final String ITEM_DISPLAY = "display";
    public static final String ITEM_TYPE = "type";
    public static final String ITEM_COUNT = "count";
    public static final String ITEM_BOOTHS = "boothNumbers";
    public static final String ITEM_ROWCOLOR = "rowColor";
    public static final String ITEM_BOOKMARKED = "bookmarked";
    public static final String ITEM_VIDEOS = "videos";
    public static final String ITEM_HANDOUTS = "handouts";
    public static final String ITEM_NOTES = "notes";

    /**
     * First visible list position, saved in onPause and read back by LoadExhibitorsListTask when a
     * reload asks to restore the scroll position.
     */
    int index = 0;
    /**
     * Row ids of the category and location to restrict to, or -1 for none. Every check is "> 0",
     * so any value of 0 or below means no restriction. A category filter takes precedence over a
     * location filter in getExhibitorCursor.
     */
    private long categoryFilter = -1;
    private long locationFilter = -1;

    /**
     * Set by setupCategories to the number of sub-category rows it added.
     */
    int numberOfCategoriesDisplayed = 0;
    /**
     * Language code from the "Prefs" shared preferences, read in InitializeActivity and passed to
     * the translation lookups for exhibitor and category names; null when none is stored.
     */
    static String language;
    /**
     * Translated exhibitor names keyed by the exhibitor row id as a string. Both adapter builders
     * reload it before creating any exhibitor item, because createItem reads it for items of type
     * "exhibitor".
     */
    private Map<String, String> exhibitorNameTranslations;
    /**
     * Extra booth labels per exhibitor row id, gathered from exhibitorAttributes rows whose name
     * equals the localized "Booths" text. Several values for one exhibitor are joined with ", ".
     * setupListAdapter appends them to the exhibitor's own booth numbers.
     */
    Map<Long, String> exhibitorAttriBooths;
    /**
     * True until the first onResume, so the first list load is started only by
     * InitializeActivity.onPostExecute and not a second time from onResume.
     */
    boolean firstLaunch;
    /**
     * Toggled from the options menu. When either flag is set, getExhibitorCursor restricts rows to
     * server ids read from the user database. When both are set, only exhibitors that are both
     * tagged and visited remain.
     */
    boolean filterFavorites = false;
    boolean filterVisited = false;
    /**
     * Localized "Booths" text. It is the attribute name looked up in exhibitorAttributes and also
     * the prefix of each row's caption, e.g. "Booths: 101, B7". pdText is the progress dialog's
     * localized title and message.
     */
    static String boothText;
    static String pdText;

    /**
     * True when the filtered category has sub-categories with exhibitors. It is computed once at
     * start-up and decides whether setupBoothSortAdapter adds the sub-category section.
     */
    boolean showingCatsList;

    /**
     * Static, so one load task is shared by every instance of this activity. setupExhibitorsList
     * cancels and replaces it, and onPause cancels it.
     */
    private static LoadExhibitorsListTask loadExhibitorsListTask;

    /* booths */
    private static boolean boothSort = false;
    /**
     * Alpha and booth sort toggles, looked up only when the exhibitorsSortByBooth feature is
     * enabled.
     */
    TextView alphaTxt, numericText;
    /**
     * Backgrounds for the active (black) and inactive (white) sort toggle, loaded on first use by
     * updateBoothSortButtons.
     */
    Drawable black;
    Drawable white;
    /**
     * Static so the static ExhibitorListAdapter can use them. They are loaded in
     * InitializeActivity, so that task must run before any row is bound.
     */
    private static Drawable favoriteSelected;
    private static Drawable favoriteNotSelected;

    /**
     * Maps an action's parameters to the Intent to start. A "category" or "location" server id
     * opens this activity filtered to the matching row id. Otherwise the route depends on the
     * data: the launcher opens when exhibitor categories exist and exhibitors sit in more than one
     * place, and the category list opens when categories exist otherwise. With no categories, an
     * "exhibitor" server id that matches a row opens its detail screen, and anything else opens
     * the full list.
     */
    public static Intent handleExhibitorsAction(
        Context ctx, HashMap<String, String> parameters)
    {
        Intent intent = null;
        // Checked before "location", so when both keys are present only the category is used.
        if (parameters.containsKey("category")) {
            // rowid stays 0 when no category has this server id; 0 fails the "> 0" checks, so the
            // list then opens unfiltered.
            long rowid = 0;
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery(
                "SELECT rowid FROM categories WHERE serverId = ?", 
                new String[] {
                    parameters.get("category")
                });
            if (c.moveToFirst()) {
                rowid = c.getLong(0);
            }

            intent = new Intent(ctx, Exhibitors.class);
            intent.putExtra("categoryId", rowid);
            c.close();
        }
        else if (parameters.containsKey("location")) {
            // As for categories, a location server id with no match yields 0 and so no location
            // restriction.
            long rowid = 0;
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery(
                "SELECT rowid FROM places WHERE serverId = ?", 
                new String[] {
                    parameters.get("location")
                });
            if (c.moveToFirst()) {
                rowid = c.getLong(0);
            }

            intent = new Intent(ctx, Exhibitors.class);
            intent.putExtra("locationId", rowid);
        }
        else {

            // Fetches at most two distinct places holding booths that have exhibitors; two rows
            // are enough because only "more than one place" matters below.
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery(
                "SELECT DISTINCT placeId FROM booths "
                    + "INNER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId "
                    + "WHERE boothExhibitors.exhibitorId IS NOT NULL "
                    + "LIMIT 2",
                null);

            // The category test runs first, so the place count is read only when categories exist;
            // the cursor is closed on both branches.
            if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorCategories LIMIT 0,1", null) && (c.getCount() > 1)){
                c.close();
                intent = new Intent(ctx, ExhibitorLauncher.class);
            }
            else{
                c.close();
                if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorCategories LIMIT 0,1", null)) {
                    intent = new Intent(ctx, ExhibitorCategories.class);
                }
                else {
                    // The "exhibitor" parameter is honoured only when no exhibitor categories
                    // exist; otherwise the launcher or the category list opens instead.
                    if (parameters.containsKey("exhibitor")) {
                        Cursor cur = FMDatabase.getDatabase(ctx)
                        .rawQuery(
                            "SELECT rowid FROM exhibitors WHERE serverId = ?",
                            new String[]{
                                parameters.get("exhibitor")
                            }
                        );

                        // If the server id matches no row, control falls through to the unfiltered
                        // exhibitor list.
                        if (cur.moveToFirst()) {
                            long exhibitorId = cur.getLong(0);
                            intent = new Intent(ctx, ExhibitorDetail.class);
                            intent.putExtra("id", exhibitorId);
                            cur.close();
                            return intent;
                        }
                    }
                    intent = new Intent(ctx, Exhibitors.class);
                }
            }
        }

        return intent;
    }

    /**
     * Chooses one of twenty-four SQL queries from four independent choices: category filter,
     * location filter or neither; with or without the favourite/visited restriction; with or
     * without search text; and booth or alphabetical sort. Booth-sort queries join booths and
     * group by booth number, so an exhibitor with two booths yields two rows, each with one
     * booths.number. Alphabetical queries yield one row per exhibitor with its boothNumbers text.
     * Both shapes expose _id, name, alpha, rowColor, handoutCount, videoCount and serverId; only
     * the alphabetical shape has alphasort.
     */
    private Cursor getExhibitorCursor() {
        String constraint = getFilterText();
        // An empty search box is treated like no search, so the keyword clauses are skipped.
        if (constraint != null && constraint.length() == 0) {
            constraint = null;
        }
        String args = "";
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        // Builds an "IN(...)" clause from the server ids in the user database, because that
        // database is separate and cannot be joined in the same query. When the list is empty it
        // becomes "IN()", which SQLite accepts and which matches no rows. Only the booth-sort query
        // without a category, location or search text aliases exhibitors as e, so the column
        // prefix is "e." for that query alone.
        if(filterVisited && filterFavorites){
            // Tags and visits are joined on server id, so only exhibitors present in both tables
            // qualify. A NULL isDeleted fails "<> 1" in SQL just as 1 does, so both kinds of row
            // are left out.
            String sql = "SELECT userExhibitorTags.exhibitorServerId FROM userExhibitorTags " +
            "INNER JOIN userExhibitorVisits ON userExhibitorTags.exhibitorServerId = userExhibitorVisits.exhibitorServerId " +
            "WHERE userExhibitorTags.isDeleted IS NOT NULL AND userExhibitorTags.isDeleted <> 1 AND userExhibitorVisits.isDeleted <> 1";
            Cursor visitedAndFavoritesCursor = UserDatabase.getDatabase(this).rawQuery(sql, null);
            StringBuilder builder = new StringBuilder();
            if(boothSort && categoryFilter <= 0 && locationFilter <= 0 && constraint == null){
                builder.append("e.serverId IN(");
            }else{
                builder.append("exhibitors.serverId IN(");
            }
            // With server ids A1 and B2 the result is exhibitors.serverId IN('A1','B2'); the flag
            // suppresses the comma before the first id.
            boolean isFirstRun = true;
            while (visitedAndFavoritesCursor.moveToNext()) {
                if (isFirstRun) {
                    isFirstRun = false;
                } else {
                    builder.append(',');
                }
                builder.append('\'');
                builder.append(visitedAndFavoritesCursor.getString(0));
                builder.append('\'');
            }
            builder.append(")");
            visitedAndFavoritesCursor.close();
            args = builder.toString();
        }else if(filterVisited && !filterFavorites){
            // Visited exhibitors only; the same "<> 1" test also drops rows whose isDeleted is
            // NULL.
            Cursor visitedCursor = UserDatabase.getDatabase(this).rawQuery("SELECT exhibitorServerId FROM userExhibitorVisits WHERE isDeleted <> 1", null);
            StringBuilder builder = new StringBuilder();
            if(boothSort && categoryFilter <= 0 && locationFilter <= 0 && constraint == null){
                builder.append("e.serverId IN(");
            }else{
                builder.append("exhibitors.serverId IN(");
            }
            boolean isFirstRun = true;
            while (visitedCursor.moveToNext()) {
                if (isFirstRun) {
                    isFirstRun = false;
                } else {
                    builder.append(',');
                }
                builder.append('\'');
                builder.append(visitedCursor.getString(0));
                builder.append('\'');
            }
            builder.append(")");
            visitedCursor.close();
            args = builder.toString();
        }else if(!filterVisited && filterFavorites){
            // Bookmarked exhibitors only, from the tag table, with deleted or NULL-flagged tags
            // excluded.
            Cursor favoritesCursor = UserDatabase.getDatabase(this).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
            StringBuilder builder = new StringBuilder();
            if(boothSort && categoryFilter <= 0 && locationFilter <= 0 && constraint == null){
                builder.append("e.serverId IN(");
            }else{
                builder.append("exhibitors.serverId IN(");
            }
            boolean isFirstRun = true;
            while (favoritesCursor.moveToNext()) {
                if (isFirstRun) {
                    isFirstRun = false;
                } else {
                    builder.append(',');
                }
                builder.append('\'');
                builder.append(favoritesCursor.getString(0));
                builder.append('\'');
            }
            builder.append(")");
            favoritesCursor.close();
            args = builder.toString();
        }

        Cursor exhibitors;

        // A category filter wins over a location filter when both extras were given.
        if (categoryFilter > 0) {
            // Reads the selected category's hierarchy bounds. The queries below keep exhibitors in
            // any category whose lowerHierarchyTest is at least the lower bound and whose
            // upperHierarchyTest is at most the upper bound. For example, bounds 10 and 20 take in
            // a category with 12 and 15 but not one with 21 and 30. A category row with this id
            // must exist, since the cursor is read without checking moveToFirst's result.
            Cursor cat = db.query("categories",
                    new String[] {"lowerHierarchyTest", "upperHierarchyTest"},
                    "rowId = ?",
                    new String[] {Long.toString(categoryFilter)},
                    null, null, null);
            cat.moveToFirst();
            String lower = Long.toString(cat.getLong(0));
            String higher = Long.toString(cat.getLong(1));
            if (!filterVisited && !filterFavorites) {
                if (constraint == null) {
                    if (boothSort) {
                        // Handout and video counts come from two LEFT OUTER JOINs in one query, so
                        // each count is multiplied by the other table's matching rows: 2 handouts
                        // and 3 videos give 6 and 6. The adapters only test whether a count is
                        // above zero, so what is shown is unaffected.
                        exhibitors = db
                                .rawQuery(
                                        "SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId INNER JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths on boothExhibitors.boothId = booths.rowid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number ORDER BY booths.number",
                                        new String[] {
                                                lower, higher
                                        });
                    } else {
                        // Alphabetical shape: one row per exhibitor, with boothNumbers at position
                        // 4 and sort_text aliased as alphasort for the letter sections. The rows
                        // are sorted again in Java after loading.
                        exhibitors = db
                                .rawQuery(
                                        "SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY upper(alpha ||  sort_text)",
                                        new String[] {
                                                lower, higher
                                        });
                    }
                } else {
                    // The keyword clauses are wrapped in parentheses because getKeywordFilters
                    // returns an OR of three ANDed groups; without them the OR would escape the
                    // category condition.
                    if (boothSort) {
                        exhibitors = db
                                .rawQuery(
                                        "SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorid INNER JOIN booths on booths.rowid = boothexhibitors.boothid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND ("
                                                + getKeywordFilters(constraint)
                                                + ") GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number  ORDER BY booths.number",
                                        new String[] {
                                                lower, higher
                                        });
                    } else {
                        exhibitors = db
                                .rawQuery(
                                        "SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND ("
                                                + getKeywordFilters(constraint)
                                                + ") GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)",
                                        new String[] {
                                                lower, higher
                                        });
                    }

                }
            } else {
                // Favourite/visited variants splice in the IN clause built above. It uses the
                // "exhibitors." prefix, because these queries do not alias the table.
                if (constraint == null) {
                    if (boothSort) {
                        exhibitors = db
                                .rawQuery(
                                        "SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId INNER JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorid INNER JOIN booths on boothExhibitors.boothid = booths.rowid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND "
                                                + args
                                                + " GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number  ORDER BY booths.number",
                                        new String[] {
                                                lower, higher
                                        });
                    } else {
                        exhibitors = db
                                .rawQuery(
                                        "SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND "
                                                + args
                                                + " GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)",
                                        new String[] {
                                                lower, higher
                                        });
                    }
                } else {
                    if (boothSort) {
                        exhibitors = db
                                .rawQuery(
                                        "SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId INNER JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths on boothExhibitors.boothId = booths.rowid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND "
                                                + args
                                                + " AND ("
                                                + getKeywordFilters(constraint)
                                                + ") GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number ORDER BY booths.number",
                                        new String[] {
                                                lower, higher
                                        });
                    } else {
                        exhibitors = db
                                .rawQuery(
                                        "SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND "
                                                + args
                                                + " AND ("
                                                + getKeywordFilters(constraint)
                                                + ") GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)",
                                        new String[] {
                                                lower, higher
                                        });
                    }

                }
            }
        } else if (locationFilter > 0) {
            // Keeps exhibitors with at least one booth in the selected place. In the alphabetical
            // variants the booth join can give several rows per exhibitor, which GROUP BY on the
            // exhibitor's own columns collapses into one.
            if (!filterVisited && !filterFavorites) {
                if (constraint == null) {
                    if (boothSort) {
                        exhibitors = db
                                .rawQuery(
                                        "SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON booths.placeId = places.rowid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE places.rowid = ? GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number\n"
                                                + " ORDER BY booths.number",
                                        new String[] {
                                            Long.toString(locationFilter)
                                        });
                    }
                    else {
                        // ORDER BY falls back to the upper-cased name when sort_text is NULL; the
                        // Java sort reorders the list afterwards in any case.
                        exhibitors = db
                                .rawQuery(
                                        "SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON booths.placeId = places.rowid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE places.rowid = ? GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY coalesce(upper(exhibitors.sort_text),upper(exhibitors.name))",
                                        new String[] {
                                            Long.toString(locationFilter)
                                        });
                    }
                }
                else {
                    if (boothSort) {
                        exhibitors = db
                                .rawQuery(
                                        "SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId  FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON booths.placeId = places.rowid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE places.rowid = ? AND ("
                                                + getKeywordFilters(constraint)
                                                + ") GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number ORDER BY booths.number",
                                        new String[] {
                                            Long.toString(locationFilter)
                                        });
                    } else {
                        exhibitors = db
                                .rawQuery(
                                        "SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON booths.placeId = places.rowid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE places.rowid = ? AND ("
                                                + getKeywordFilters(constraint)
                                                + ") GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)",
                                        new String[] {
                                            Long.toString(locationFilter)
                                        });
                    }
                }
            }
            else {
                if (constraint == null) {
                    if (boothSort) {
                        exhibitors = db
                                .rawQuery(
                                        "SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON booths.placeId = places.rowid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE places.rowid = ? AND "
                                                + args
                                                + " GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number ORDER BY booths.number",
                                        new String[] {
                                            Long.toString(locationFilter)
                                        });
                    } else {
                        exhibitors = db
                                .rawQuery(
                                        "SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON booths.placeId = places.rowid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE places.rowid = ? AND "
                                                + args
                                                + " GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY upper(exhibitors.sort_text)",
                                        new String[] {
                                            Long.toString(locationFilter)
                                        });
                    }
                } else {
                    if (boothSort) {
                        exhibitors = db
                                .rawQuery(
                                        "SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON booths.placeId = places.rowid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE places.rowid = ? AND "+ args +" AND ("
                                                + getKeywordFilters(constraint)
                                                + ") GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number ORDER BY booths.number",
                                        new String[] {
                                            Long.toString(locationFilter)
                                        });
                    } else {
                        exhibitors = db
                                .rawQuery(
                                        "SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON booths.placeId = places.rowid LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE places.rowid = ? AND "+ args +" AND ("
                                                + getKeywordFilters(constraint)
                                                + ") GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)",
                                        new String[] {
                                            Long.toString(locationFilter)
                                        });
                    }

                }
            }
        } else {
            // No category or location filter: the list covers all exhibitors.
            if (!filterVisited && !filterFavorites) {
                if ((constraint == null)) {
                    if (boothSort) {
                        // The only query that aliases exhibitors as e. It lists the tables with
                        // commas and links booths in WHERE, so booth sort drops exhibitors without
                        // a booth. The alphabetical variants read exhibitors alone and keep them.
                        exhibitors = db
                                .rawQuery(
                                        ""
                                                + "SELECT "
                                                + "e.rowId as _id, e.name, e.alpha, e.rowColor, b.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, e.serverId as serverId "
                                                + "FROM booths b, exhibitors e, boothExhibitors be "
                                                + "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = e.rowId "
                                                + "LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = e.rowid "
                                                + "WHERE b.rowId = be.boothId "
                                                + "AND e.rowId = be.exhibitorId "
                                                + "GROUP BY e.rowid, e.name, e.rowColor, b.number " + "ORDER BY b.number",
                                        null);
                    } else {
                        exhibitors = db
                                .rawQuery(
                                        ""
                                                + "SELECT "
                                                + "exhibitors.rowid as _id, exhibitors.name, alpha, rowColor, boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, "
                                                + "exhibitors.sort_text as alphasort, exhibitors.serverId as serverId " + "FROM exhibitors "
                                                + "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId "
                                                + "LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
                                                + "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.alpha, exhibitors.rowColor, boothNumbers "
                                                + "ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", null);
                    }

                } else {
                    if (boothSort) {
                        exhibitors = db
                                .rawQuery(
                                        ""
                                                + "SELECT "
                                                + "exhibitors.rowid as _id, exhibitors.name, exhibitors.alpha, exhibitors.rowColor, b.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId "
                                                + "FROM exhibitors, booths b, boothExhibitors be "
                                                + "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId "
                                                + "LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
                                                + "WHERE b.rowId = be.boothId "
                                                + "AND exhibitors.rowId = be.exhibitorId " + "AND ("
                                                + getKeywordFilters(constraint) + ") "
                                                + "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, b.number "
                                                + "ORDER BY b.number", null);
                    } else {
                        exhibitors = db
                                .rawQuery(
                                        ""
                                                + "SELECT "
                                                + "exhibitors.rowid as _id, exhibitors.name, exhibitors.alpha, exhibitors.rowColor, boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId "
                                                + "FROM exhibitors "
                                                + "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId "
                                                + "LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
                                                + "WHERE " + "(" + getKeywordFilters(constraint) + ") "
                                                + "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, boothNumbers "
                                                + " ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", null);
                    }
                }
            } else {
                if ((constraint == null)) {
                    if (boothSort) {
                        exhibitors = db
                                .rawQuery(
                                        ""
                                                + "SELECT "
                                                + "e.rowId as _id, e.name, e.alpha, e.rowColor, b.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, e.serverId as serverId "
                                                + "FROM booths b, exhibitors e, boothExhibitors be "
                                                + "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = e.rowId "
                                                + "LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = e.rowid "
                                                + "WHERE b.rowId = be.boothId "
                                                + "AND e.rowId = be.exhibitorId "
                                                + "AND "+ args 
                                                + " GROUP BY e.rowid, e.name, e.rowColor, b.number "
                                                + "ORDER BY b.number", null);
                    } else {
                        // Here args directly follows WHERE, so the favourite/visited set is the
                        // only row restriction.
                        exhibitors = db
                                .rawQuery(
                                        ""
                                                + "SELECT "
                                                + "exhibitors.rowid as _id, exhibitors.name, alpha, rowColor, boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, "
                                                + "exhibitors.sort_text as alphasort, exhibitors.serverId as serverId " 
                                                + "FROM exhibitors "
                                                + "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId "
                                                + "LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
                                                + "WHERE " + args
                                                + "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers "
                                                + "ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", null);
                    }
                } else {
                    if (boothSort) {
                        exhibitors = db
                                .rawQuery(
                                        ""
                                                + "SELECT "
                                                + "exhibitors.rowid as _id, exhibitors.name, exhibitors.alpha, exhibitors.rowColor, b.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId "
                                                + "FROM booths b, exhibitors, boothExhibitors be "
                                                + "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId "
                                                + "LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
                                                + "WHERE b.rowId = be.boothId "
                                                + "AND exhibitors.rowId = be.exhibitorId "
                                                + "AND " + args + " AND ("
                                                + getKeywordFilters(constraint) + ") "
                                                + "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, b.number "
                                                + "ORDER BY b.number", null);
                    } else {
                        exhibitors = db
                                .rawQuery(
                                        ""
                                                + "SELECT "
                                                + "exhibitors.rowid as _id, exhibitors.name, alpha, rowColor, boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId "
                                                + "FROM exhibitors "
                                                + "LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId "
                                                + "LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid "
                                                + "WHERE " + args + " AND ("
                                                + getKeywordFilters(constraint) + ") "
                                                + "GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, boothNumbers "
                                                + "ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", null);
                    }

                }
            }
        }

        // Each branch assigns exactly one cursor, which the adapter builder then consumes.
        return exhibitors;
    }

    /**
     * Splits the search text on single whitespace characters and builds, for each column, an AND
     * of LIKE '%keyword%' tests, then ORs the name, boothNumbers and description groups. For "red
     * box" the result is name LIKE '%red%' AND name LIKE '%box%' OR boothNumbers LIKE ... OR
     * description LIKE .... SQL binds AND tighter than OR, so a row matches when any one column
     * contains every keyword. Callers must parenthesize the result.
     */
    private String getKeywordFilters(String constraint){
        // Two whitespace characters in a row, or leading whitespace, give an empty keyword and a
        // LIKE '%%' test that any non-null value passes; split drops only trailing empty strings.
        String[] keywords = constraint.split("\\s");
        StringBuilder n = new StringBuilder();
        StringBuilder d = new StringBuilder();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < keywords.length; i++) {
            // Quotes are doubled so the keyword stays inside the SQL string literal
            String k = keywords[i].replace("'", "''");
            if (i>0) {
                n.append(" AND ");
                d.append(" AND ");
                b.append(" AND ");
            }
            n.append("exhibitors.name LIKE '%").append(k).append("%'");
            d.append("exhibitors.boothNumbers LIKE '%").append(k).append("%'");
            b.append("exhibitors.description LIKE '%").append(k).append("%'");
        }
        n.append(" OR ").append(d);
        n.append(" OR ").append(b);
        return n.toString();
    }

    /**
     * Builds the string map that one list row is rendered from. For type "exhibitor" the title is
     * replaced by its translation when one exists for the row id, and ITEM_DISPLAY stays unset.
     * Other types (the sub-category rows) keep the given title and also store it as ITEM_DISPLAY,
     * the key ExhibitorCategoriesAdapter shows. For exhibitor items exhibitorNameTranslations must
     * already be loaded.
     */
    public Map<String, String> createItem(String rowid, String title,
            String boothNumbers, String rowColor, String type, String count,
            boolean bookmarked, boolean hasVideos, boolean hasHandouts, boolean hasNotes)
    {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_ROWID, rowid);
        if (type.equals("exhibitor")) {
            if (exhibitorNameTranslations.containsKey(rowid)) {
                title = exhibitorNameTranslations.get(rowid);
            }
        } else {
            item.put(ITEM_DISPLAY, title);
        }
        item.put(ITEM_TITLE, title);
        item.put(ITEM_BOOTHS, boothNumbers);
        item.put(ITEM_ROWCOLOR, rowColor);
        item.put(ITEM_TYPE, type);
        item.put(ITEM_COUNT, count);
        if (bookmarked) {
            item.put(ITEM_BOOKMARKED, "true");
        }
        if (hasVideos) {
            item.put(ITEM_VIDEOS, "true");
        }
        if (hasHandouts) {
            item.put (ITEM_HANDOUTS, "true");
        }
        if (hasNotes) {
            item.put(ITEM_NOTES, "true");
        }
        return item;

    }

    /**
     * Builds the alphabetical adapter from an alphabetical-shape cursor. It converts every row to
     * an Exhibitor and sorts them, then adds in order an optional Sub-Categories section, an
     * optional Featured section and one section per first letter of the sort text. Columns 0, 1, 3
     * and 4 are read by position, so the alphabetical queries must keep _id, name, rowColor and
     * boothNumbers there; booth-sort cursors carry booths.number at position 4 instead.
     */
    private SeparatedListAdapter setupListAdapter(Cursor exhibitors) {
        ArrayList<Exhibitor> exhibitorsList = new ArrayList<Exhibitor>();
        Exhibitor e;

        // alphasort exists only in the alphabetical queries; getColumnIndex would return -1 on a
        // booth-sort cursor.
        int alphaSortIndex = exhibitors.getColumnIndex("alphasort");
        int videoCountIndex = exhibitors.getColumnIndex("videoCount");
        int handoutCountIndex = exhibitors.getColumnIndex("handoutCount");
        int serverIdIndex = exhibitors.getColumnIndex("serverId");

        // Server ids of bookmarked and annotated exhibitors, loaded once and matched with contains
        // for every row.
        ArrayList<String> bookmarked = UserDatabase
                .getBookmarkedExhibitors(this);
        ArrayList<String> annotated = UserDatabase
                .getExhibitorsWithNotes(this);

        String constraint = getFilterText();

        List<String> featuredExhibitors = null;

        // Featured exhibitors are shown only inside a category and only while no search text is
        // entered; otherwise the list stays null and no featured section is built.
        if ((categoryFilter > 0) && ((constraint == null) || (constraint.length() == 0))) {
            featuredExhibitors = getFeaturedExhibitorsByCategory(this, categoryFilter);
        }

        List<Exhibitor> featuredExhibitorsList = new ArrayList<Exhibitor>();

        while (exhibitors.moveToNext()) {
            e = new Exhibitor(this);

            e.rowId = exhibitors.getLong(0);
            e.serverId = exhibitors.getString(serverIdIndex);

            e.name = exhibitors.getString(1);
            e.boothNumbers = exhibitors.getString(4);
            // Attribute booths are appended to the exhibitor's own booth numbers, e.g. "101" plus
            // attribute "B7" becomes "101, B7"; an empty booth value is replaced by the attribute
            // value.
            if (exhibitorAttriBooths.containsKey(e.rowId)) {
                if (e.boothNumbers != null && e.boothNumbers.length() > 0) {
                    e.boothNumbers += ", "
                            + exhibitorAttriBooths.get(e.rowId);
                } else {
                    e.boothNumbers = exhibitorAttriBooths.get(e.rowId);
                }
            }
            e.rowColor = exhibitors.getString(3);
            e.sortText = exhibitors.getString(alphaSortIndex);
            e.bookmarked = bookmarked.contains(exhibitors
                    .getString(serverIdIndex));
            e.hasVideos = exhibitors.getInt(videoCountIndex) > 0;
            e.hasHandouts = exhibitors.getInt(handoutCountIndex) > 0;
            e.hasNotes = annotated.contains(exhibitors
                    .getString(serverIdIndex));

            exhibitorsList.add(e);

            // A featured exhibitor also stays in the main list, so it appears both in the Featured
            // section and under its letter.
            if ((featuredExhibitors != null) && featuredExhibitors.contains(e.serverId)) {
                featuredExhibitorsList.add(e);
            }
        }
        exhibitors.close();
        // Sorted through Exhibitor.compareTo, which defers to SortableListData while boothSort is
        // off. Collections.sort is stable, so rows it considers equal keep the cursor's order.
        Collections.sort(exhibitorsList);

        if (!featuredExhibitorsList.isEmpty()) {
            Collections.sort(featuredExhibitorsList);
        }

        SeparatedListAdapter adapter = new SeparatedListAdapter(this);

        List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();

        // Both adapter builders reset the inherited section tracking before grouping, because the
        // same activity rebuilds its list on every search, filter or sort change.
        resetPreviousSection();
        shouldNormalize = true;

        // Sub-categories with exhibitors are listed first, above any exhibitors; the query repeats
        // the check made for showingCatsList at start-up.
        if ((categoryFilter > 0)
                && FMDatabase.queryHasResults(
                    this,
                    "SELECT rowid FROM categories WHERE parentId = ?  AND exhibitorCount > 0",
                    new String[] {
                    Long.toString(categoryFilter)
                }
                )) {
                adapter = setupCategories(adapter);
        }

        // With no exhibitor rows the adapter holds at most the sub-category section.
        if (!exhibitorsList.isEmpty()) {

            // Translations are loaded here, before the first exhibitor item is created.
            exhibitorNameTranslations = Utils.getAllTranslationsForField(this,
                    "name", "exhibitor", language);

            if (!featuredExhibitorsList.isEmpty()) {
                String item;
                String rowid;
                for (Exhibitor exhibitor : featuredExhibitorsList) {
                    // Rows with null or blank sort text are left out entirely, both here and in
                    // the letter sections below.
                    if ((exhibitor.sortText != null)
                            && (exhibitor.sortText.trim().length() > 0)) {

                        rowid = Long.toString(exhibitor.rowId);

                        item = exhibitor.name;

                        tempList.add(createItem(
                            rowid,
                            item,
                            exhibitor.boothNumbers,
                            exhibitor.rowColor,
                            exhibitor.type,
                            exhibitor.count,
                            exhibitor.bookmarked,
                            exhibitor.hasVideos,
                            exhibitor.hasHandouts,
                            exhibitor.hasNotes
                        ));
                    }
                }

                // Featured items go into their own section ahead of the letter sections, and
                // tempList is then replaced so they are not flushed a second time.
                adapter.addSection(
                    SyncEngine
                    .localizeString(
                        Exhibitors.this, 
                        "Featured %%Exhibitors%%", 
                        "Featured %%Exhibitors%%", 
                        "Exhibitors"
                    ), 
                    new ExhibitorListAdapter(Exhibitors.this, tempList));
                tempList = new LinkedList<Map<String, String>>();
            }

            String item;
            String rowid;

            for (Exhibitor exhibitor : exhibitorsList) {
                if ((exhibitor.sortText != null)
                        && (exhibitor.sortText.trim().length() > 0)) {
                    // The section key is the first letter of the upper-cased sort text, so "acme"
                    // goes under "A". When the key differs from the previous row's key, the rows
                    // gathered so far are flushed as a section before this row starts a new list.
                    currentSection = exhibitor.sortText.toUpperCase()
                            .substring(0, 1);
                    if (isListItemInNewSection()) {
                        adapter.addSection(getSectionTitle(),
                                new ExhibitorListAdapter(Exhibitors.this,
                                        tempList));
                        tempList = new LinkedList<Map<String, String>>();
                    }

                    previousSection = currentSection;

                    rowid = Long.toString(exhibitor.rowId);

                    item = exhibitor.name;

                    tempList.add(createItem(rowid, item,
                            exhibitor.boothNumbers, exhibitor.rowColor,
                            exhibitor.type, exhibitor.count,
                            exhibitor.bookmarked, exhibitor.hasVideos,
                            exhibitor.hasHandouts, exhibitor.hasNotes));
                }
            }

            // Flushes the last section, which the loop never closes itself.
            adapter.addSection(getSectionTitle(), new ExhibitorListAdapter(
                    Exhibitors.this, tempList));
            exhibitors.close();
        }

        return adapter;
    }

    /**
     * Adds a single "Sub-Categories" section listing direct children of categoryFilter that have
     * exhibitors, ordered by upper-cased name. Each row shows the name with its exhibitor count,
     * e.g. "Software (12)", and is typed "category" so onItemClick opens this activity again for
     * that child. The section is added even if the query returns no rows.
     */
    private SeparatedListAdapter setupCategories(SeparatedListAdapter adapter) {
        Cursor cat = FMDatabase
                .getDatabase(this)
                .rawQuery(
                        "SELECT rowid as _id, name, exhibitorCount FROM categories WHERE parentId = ? AND exhibitorCount > 0 ORDER BY upper(name)",
                        new String[] {
                            Long.toString(categoryFilter)
                        });

        List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
        String section = SyncEngine.localizeString(this, "Sub-Categories",
                "Sub-Categories", "Exhibitors");

        String catName;
        while (cat.moveToNext()) {
            catName = cat.getString(1) + " ("
                    + cat.getString(2) + ")";
            tempList.add(createItem(cat.getString(0), catName, null, null,
                    "category", cat.getString(2), false, false, false, false));
        }

        numberOfCategoriesDisplayed = cat.getCount();

        adapter.addSection(section, new ExhibitorCategoriesAdapter(this,
                tempList));
        cat.close();

        return adapter;
    }

    /**
     * Saves the scroll position for the next resume and cancels any running load; onCancelled then
     * dismisses that load's progress dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        index = getListView().getFirstVisiblePosition();

        if (loadExhibitorsListTask != null) {
            loadExhibitorsListTask.cancel(true);
        }

    }

    /**
     * Registers the timed caption, localizes the empty-list text and starts InitializeActivity,
     * which performs the first list load when it finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction(CAPTION_CONTEXT);

        firstLaunch = true;

        // The empty-list text is set in code so that it can be localized
        SyncEngine.localizeStringSync(this, "emptyExhibitors",
                getString(R.string.empty_exhibitors), "Exhibitors",
                new SyncEngine.LocalizeStringListener() {
                    @Override
                    public void onStringLocalized(String key,
                            String original, String localized) {
                        TextView empty = (TextView) findViewById(android.R.id.empty);
                        empty.setText(localized);
                    }
                });
        
        init();

    }

    private void init() {
        new InitializeActivity().execute();
    }

    /**
     * Does the start-up database and string work off the UI thread and stores the results in
     * fields that onPostExecute applies to the views. The activity fields it sets (filters,
     * showingCatsList, language, boothText, exhibitorAttriBooths, the favourite drawables) must be
     * in place before the first list load, which is why that load starts from onPostExecute.
     */
    private class InitializeActivity extends AsyncTask<Void, Void, Void> {
        String abTitle;
        String alphaLocalized;
        String boothLocalized;
        boolean exhibitorsSortByBoothFeatureEnabled;
        @Override
        protected Void doInBackground(Void... params) {
            Bundle extras = getIntent().getExtras();
            String categoryName = null;
            // A categoryId extra restricts the list and sets the title to the category's
            // translated name; when no name is found, the generic title is used and no category
            // action is logged.
            if (extras != null && extras.containsKey("categoryId")) {
                categoryFilter = extras.getLong("categoryId");
                
                showingCatsList = (categoryFilter > 0)
                        && FMDatabase.queryHasResults(
                                Exhibitors.this,
                                "SELECT rowid FROM categories WHERE parentId = ?  AND exhibitorCount > 0",
                                new String[] {
                                    Long.toString(categoryFilter)
                });

                categoryName = getCategoryName(Long.toString(categoryFilter));
            }
            // Read before the category name is shown, since getCategoryName itself already used
            // language; on the very first screen that lookup sees whatever value the static field
            // held.
            language = ShellUtils.getSharedPreferences(Exhibitors.this, "Prefs", Context.MODE_PRIVATE).getString("language",
                    null);
            if (categoryName != null) {
                String categoryServerId = getCategoryServerId(Long.toString(categoryFilter));
                UserDatabase.logAction(Exhibitors.this, "Exhibitor Category",
                        categoryServerId);

                abTitle = categoryName;
            } else {
                abTitle = SyncEngine.localizeString(Exhibitors.this,
                        "Exhibitors", "Exhibitors", CAPTION_CONTEXT);
            }
            if (extras != null && extras.containsKey("locationId")) {
                locationFilter = extras.getLong("locationId");
            }
            pdText = SyncEngine.localizeString(Exhibitors.this,
                    "Loading...", "Loading...", CAPTION_CONTEXT);

            boothText = SyncEngine.localizeString(Exhibitors.this,
                    "Booths", "Booths", CAPTION_CONTEXT);

            // boothSort is static, so it is reset here; otherwise a new screen would start in the
            // sort last chosen on another instance.
            boothSort = false;
            favoriteSelected = getResources().getDrawable(R.drawable.favorite_selected);
            favoriteNotSelected = getResources().getDrawable(R.drawable.favorite);

            exhibitorAttriBooths = new HashMap<Long, String>();
            // Reads extra booth labels stored as exhibitor attributes named with the localized
            // "Booths" text, so boothText has to be set first.
            Cursor exhibitorAttriBoothCursor = FMDatabase.getDatabase(Exhibitors.this).rawQuery("SELECT exhibitorid, value FROM exhibitorAttributes WHERE name = ?", new String[]{boothText});
                while(exhibitorAttriBoothCursor.moveToNext()){
                    Long exhibitorId = exhibitorAttriBoothCursor.getLong(0);
                    String value = exhibitorAttriBoothCursor.getString(1);
                    if(exhibitorAttriBooths.containsKey(exhibitorId)){
                        exhibitorAttriBooths.put(exhibitorId, exhibitorAttriBooths.get(exhibitorId) + ", " + value);
                    }else{
                        exhibitorAttriBooths.put(exhibitorId, value);
                    }
                }
            exhibitorAttriBoothCursor.close();

            // The sort toggles exist only when the exhibitorsSortByBooth feature is enabled; their
            // views are only looked up here and their text is set in onPostExecute on the UI
            // thread.
            exhibitorsSortByBoothFeatureEnabled = SyncEngine.isFeatureEnabled(Exhibitors.this, "exhibitorsSortByBooth", false);

            if(exhibitorsSortByBoothFeatureEnabled){
                alphaTxt = (TextView) findViewById(R.id.alphaTxt);
                numericText = (TextView) findViewById(R.id.numericTxt);
                alphaLocalized = SyncEngine.localizeString(Exhibitors.this, "Alpha", "Alpha", CAPTION_CONTEXT);
                boothLocalized = SyncEngine.localizeString(Exhibitors.this, "Booth", "Booth", CAPTION_CONTEXT);
            }
            return null;
        }

        /**
         * Applies the title and search hint, wires the sort toggles, then starts the first list
         * load at the saved index. Each toggle sets the static boothSort, restyles both buttons
         * and reloads from the top.
         */
        @Override
        public void onPostExecute(Void unused) {
            actionBar.setTitle(abTitle);
            setSearchBoxHint(abTitle);

            if(exhibitorsSortByBoothFeatureEnabled){
                findViewById(R.id.toggleBoothSort).setVisibility(View.VISIBLE);
                alphaTxt.setText(alphaLocalized);
                numericText.setText(boothLocalized);
                alphaTxt.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        boothSort = false;
                        updateBoothSortButtons();
                        setupExhibitorsList(0);
                    }
                });

                numericText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        boothSort = true;
                        updateBoothSortButtons();
                        setupExhibitorsList(0);
                    }
                });
                updateBoothSortButtons();
            }

            getListView().setOnItemClickListener(Exhibitors.this);
            ListView listView = getListView();
            listView.setTextFilterEnabled(true);
            listView.setAnimationCacheEnabled(false);
            setupExhibitorsList(index);
        }
    }

    /**
     * Later resumes reload the list at the saved index, so bookmark and visit state from the
     * databases is read again. The first resume skips this because InitializeActivity starts the
     * first load itself.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!firstLaunch) {
            setupExhibitorsList(index);
        }

        if (firstLaunch) {
            firstLaunch = false;
        }
    }

    /**
     * Runs the query and builds the adapter in the background, then installs it on the UI thread.
     * The progress dialog is shown as soon as the task is constructed, so construction must happen
     * on the UI thread. The dialog is dismissed on completion or cancellation.
     */
    private class LoadExhibitorsListTask extends
            AsyncTask<Void, Void, ListAdapter> {
        ProgressDialog pd;
        Context ctx;
        int scrollPosition;
        String constraint;

        public LoadExhibitorsListTask(Context ctx, int scrollPosition) {
            this.ctx = ctx;

            this.scrollPosition = scrollPosition;

            pd = ProgressDialog.show(this.ctx, pdText, pdText);
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        protected ListAdapter doInBackground(Void... params) {
            Cursor c = null;

            // Cancellation is checked before and after the query, so a task replaced by
            // setupExhibitorsList skips building an adapter.
            if(!isCancelled()){
                c = getExhibitorCursor();
            }

            if (isCancelled() || c == null) {
                return null;
            } else {
                // The builder must match the cursor's shape: booth-sort cursors carry
                // booths.number and no alphasort column, and setupListAdapter reads columns by
                // position.
                return boothSort ? setupBoothSortAdapter(c)
                        : setupListAdapter(c);
            }
        }

        @Override
        protected void onPostExecute(ListAdapter result) {
            if (result != null) {
                setListAdapter(result);

                // scrollPosition only decides whether to restore a position; the position used is
                // the activity's index field. Loads started with 0 (search, sort or filter
                // changes) therefore open at the top.
                if (scrollPosition > 0) {
                    getListView().setSelectionFromTop(index, 0);
                }
            }

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
            // Runs in place of onPostExecute for a cancelled task, so the cancelled task's adapter
            // is never installed.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    /**
     * Renders sub-category rows from their ITEM_DISPLAY text and uses the category row id as the
     * item id.
     */
    private class ExhibitorCategoriesAdapter extends BaseAdapter {
        Context ctx;
        List<Map<String, String>> items;

        public ExhibitorCategoriesAdapter(Context ctx,
                List<Map<String, String>> items) {
            this.ctx = ctx;
            this.items = items;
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
            // Parses the row id string, so every item must carry a numeric ITEM_ROWID or this
            // throws NumberFormatException.
            return Long.valueOf(items.get(i).get(ITEM_ROWID));
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ListViewHolder holder;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(ctx);
                view = inflater.inflate(R.layout.exhibitors_list_row, null);
                holder = new ListViewHolder();
                holder.listTitle = ((TextView) view
                        .findViewById(R.id.list_complex_title));
                view.setTag(holder);
            } else {
                holder = (ListViewHolder) view.getTag();
            }

            Map<String, String> item = items.get(position);

            holder.listTitle.setText(item.get(ITEM_DISPLAY));
            ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
            return view;
        }
    }

    /**
     * Renders exhibitor rows: title, optional booth caption, bookmark star, video/handout/notes
     * icons and an optional background color, along with an accessibility description for each
     * row. Because it is static, it relies on the static boothText and favourite drawables set by
     * InitializeActivity.
     */
    public static class ExhibitorListAdapter extends BaseAdapter {
        Context ctx;
        List<Map<String, String>> items;
        ContentDescriptionManager cdm;
        RelativeLayout.LayoutParams params;
        private ContentDescriptionManager bookmarkButtonCdm;

        public ExhibitorListAdapter(Context ctx, List<Map<String, String>> items) {
            this.ctx = ctx;
            this.items = items;
        }

        /**
         * Re-reads the bookmark state from the user database, sets the star image and its content
         * description to match, and returns that state. The click handler calls it after a toggle,
         * so the star shows what was actually stored.
         */
        public boolean setupButtons(Context ctx, long id, ImageView button) {
            boolean bookmarked;

            if (bookmarkButtonCdm == null) {
                bookmarkButtonCdm = new ContentDescriptionManager(ctx, button);
            } else {
                bookmarkButtonCdm.clear();
            }
            if (UserDatabase.isExhibitorBookmarked(ctx, id)) {
                button.setImageDrawable(favoriteSelected);
                bookmarkButtonCdm.addBookmarked();
                bookmarkButtonCdm.complete();
                button.invalidate();

                bookmarked = true;
            } else {
                button.setImageDrawable(favoriteNotSelected);
                bookmarkButtonCdm.addNotBookmarked();
                bookmarkButtonCdm.complete();
                button.invalidate();

                bookmarked = false;
            }

            return bookmarked;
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
            // The position serves as the id; onItemClick reads the row id from the item map
            // instead.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup container) {
            ListViewHolder holder;
            if (view == null) {
                view = ListUtils.getListLayout(ctx, R.layout.exhibitors_list_row);
                holder = new ListViewHolder();
                holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
                holder.listImage = (ImageView) view.findViewById(R.id.button);
                holder.adornmentPdf = (ImageView) view.findViewById(R.id.adornmentPdf);
                holder.adornmentVideo = (ImageView) view.findViewById(R.id.adornmentVideo);
                holder.adornmentNotes = (ImageView) view.findViewById(R.id.adornmentNotes);
                view.setTag(holder);
            } else {
                holder = (ListViewHolder) view.getTag();
            }
            // A new description manager for each bind. The pieces added below (bookmark state,
            // caption, title, adornments) make up the row's spoken description.
            cdm = new ContentDescriptionManager(ctx, view);
            final Map<String, String> map = items.get(position);
            int color;

            String rowColor = map.get(ITEM_ROWCOLOR);

            // rowColor must be a decimal integer string, since parseInt throws
            // NumberFormatException on anything else; a missing or empty value means white.
            if ((rowColor != null) && (rowColor.length() > 0)) {
                color = Integer.parseInt(rowColor);
            } else {
                color = Color.WHITE;
            }

            final ImageView button = holder.listImage;

            // Widens the star's touch area by 7 px on each side through a TouchDelegate on its
            // parent. The work is posted so it runs after layout, when getHitRect returns real
            // bounds. A view holds one delegate, so each rebind replaces the previous one.
            final View parent = (View) button.getParent();
            if (parent != null) {
                parent.post(new Runnable() {

                    @Override
                    public void run() {
                        Rect r = new Rect();
                        button.getHitRect(r);

                        r.right += 7;
                        r.left -= 7;

                        parent.setTouchDelegate(new TouchDelegate(r, button));
                    }
                });
            }

            final long exhibitorId = Long.valueOf(map.get(ITEM_ROWID));

            // The star reflects the flag stored in the map, which the click handler below keeps in
            // step with the database.
            if (map.containsKey(ITEM_BOOKMARKED)) {
                button.setImageDrawable(favoriteSelected);
                cdm.addBookmarked();
            } else {
                button.setImageDrawable(favoriteNotSelected);
                cdm.addNotBookmarked();
            }

            // Toggles the bookmark by server id, re-reads the stored state and writes it back into
            // the row map, so a recycled view later bound to this position shows the new state.
            // The result is also announced through speakText.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Cursor exhibitorNames = FMDatabase.getDatabase(ctx)
                            .rawQuery(
                                    "SELECT serverId FROM exhibitors WHERE rowid = ?",
                                    new String[] {
                                        Long.toString(exhibitorId)
                                    });
                    // The exhibitor row is assumed to exist; bookmarks in the user database are
                    // keyed by server id, not row id.
                    exhibitorNames.moveToFirst();
                    UserDatabase.toggleExhibitorBookmark(ctx, exhibitorNames
                            .getString(0));
                    boolean bookmarked = setupButtons(ctx,
                            exhibitorId, button);
                    exhibitorNames.close();
                    if (bookmarked) {
                        map.put(ITEM_BOOKMARKED, "true");
                        TimedDualPaneActivity
                                .speakText("Exhibitor Bookmarked");
                    } else {
                        map.remove(ITEM_BOOKMARKED);
                        TimedDualPaneActivity
                                .speakText("Exhibitor Unbookmarked");

                    }
                    // The list already holds this same map object, so the put or remove above is
                    // what actually changes the row.
                    items.set(position, map);
                }
            });
            
            boolean hasVideos = map.containsKey(ITEM_VIDEOS);
            boolean hasHandouts = map.containsKey(ITEM_HANDOUTS);
            boolean hasNotes = map.containsKey(ITEM_NOTES);

            // The title's layout params are fetched once and reused for every row. CENTER_VERTICAL
            // is cleared first and set again only for a row with no booth caption and no adornment
            // icons, which centres that row's lone title.
            if(params == null){
                params = ((RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams());
            }
            params.addRule(RelativeLayout.CENTER_VERTICAL, 0);

            if (map.get(ITEM_BOOTHS) == null) {
                if(hasHandouts || hasVideos || hasNotes){
                    holder.listTitle.setLayoutParams(params);
                    holder.listCaption.setVisibility(View.GONE);
                }else{
                    params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    holder.listTitle.setLayoutParams(params);
                    holder.listCaption.setVisibility(View.GONE);
                }
            }
            else {
                holder.listTitle.setLayoutParams(params);
                // The caption joins the localized booth label and the row's booth text, and it is
                // added to the description so screen readers announce it.
                holder.listCaption.setText(boothText + ": " + map.get(ITEM_BOOTHS));
                cdm.add(holder.listCaption.getText().toString());
                holder.listCaption.setVisibility(View.VISIBLE);
                ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
            }

            holder.listTitle.setText(map.get(ITEM_TITLE));
            cdm.add(map.get(ITEM_TITLE));
            
            // Each adornment icon is shown only when its flag key is present, and it is hidden
            // otherwise because the recycled view may still show it from an earlier row.
            if (hasVideos) {
                holder.adornmentVideo
                        .setBackgroundResource(R.drawable.icon_video);
                holder.adornmentVideo.setVisibility(View.VISIBLE);
                cdm.addVideoAdornment();
            } else {
                holder.adornmentVideo.setVisibility(View.GONE);
            }

            if (hasHandouts) {
                holder.adornmentPdf
                        .setBackgroundResource(R.drawable.icon_document);
                holder.adornmentPdf.setVisibility(View.VISIBLE);
                cdm.addHandoutAdornment();
            } else {
                holder.adornmentPdf.setVisibility(View.GONE);
            }
            
            if (hasNotes) {
                holder.adornmentNotes
                        .setBackgroundResource(R.drawable.icon_notes);
                holder.adornmentNotes.setVisibility(View.VISIBLE);
                cdm.addHandoutAdornment();
            } else {
                holder.adornmentNotes.setVisibility(View.GONE);
            }

            // Color.WHITE is -1, so a missing color and a stored white both give a transparent
            // background. Any other value gets its alpha forced to 0xFF, e.g. 16711680 (0xFF0000)
            // becomes opaque 0xFFFF0000.
            if (color != Color.WHITE) {
                view.setBackgroundColor(0xFF000000 | color);                
            } else {
                view.setBackgroundColor(0x00000000);
            }
            ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
            return view;
        }
    }

    /**
     * Highlights the active sort: the selected toggle gets the black background with white text
     * and the other gets white with black text. The drawables are loaded once and kept in fields.
     */
    private void updateBoothSortButtons() {

        TextView alphaTxt = (TextView) findViewById(R.id.alphaTxt);
        TextView numericText = (TextView) findViewById(R.id.numericTxt);

        if (black == null) {
            black = getResources().getDrawable(R.drawable.black);
        }
        if (white == null) {
            white = getResources().getDrawable(R.drawable.white);
        }

        if (boothSort) {
            numericText.setBackgroundDrawable(black);
            alphaTxt.setBackgroundDrawable(white);
            numericText.setTextColor(Color.WHITE);
            alphaTxt.setTextColor(Color.BLACK);

        } else {
            numericText.setBackgroundDrawable(white);
            alphaTxt.setBackgroundDrawable(black);
            numericText.setTextColor(Color.BLACK);
            alphaTxt.setTextColor(Color.WHITE);

        }

    }

    /**
     * Exhibitor rows open their detail screen by row id. Any other row is a sub-category and opens
     * a new instance of this activity filtered to it, so drilling down stacks list screens.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Map<String, String> item = (Map<String, String>) parent.getAdapter()
                .getItem(position);
        Intent i;

        if (item.get(ITEM_TYPE).equals("exhibitor")) {
            i = new Intent(this, ExhibitorDetail.class);
            i.putExtra("id", Long.valueOf(item.get(ITEM_ROWID)));
        } else {
            i = new Intent(this, Exhibitors.class);
            i.putExtra("categoryId", Long.valueOf(item.get(ITEM_ROWID)));
        }
        startActivity(i);
        parent.clearFocus();
    }

    /**
     * Any change to the search text reloads the list from the top; getExhibitorCursor and the
     * adapter builders read the search text themselves.
     */
    @Override
    public void filterList() {
        setupExhibitorsList(0);
    }

    /**
     * Starts a fresh load, cancelling one that is pending or running. A new task object is needed
     * each time because an AsyncTask can be executed only once, and its constructor also shows a
     * new progress dialog.
     */
    private void setupExhibitorsList(int scrollPosition) {
        if (loadExhibitorsListTask == null
                || loadExhibitorsListTask
                        .getStatus() == AsyncTask.Status.FINISHED) {
            loadExhibitorsListTask = new LoadExhibitorsListTask(this,
                scrollPosition);
        }
        else {
            if ((loadExhibitorsListTask.getStatus() == AsyncTask.Status.RUNNING)
                    || (loadExhibitorsListTask
                            .getStatus() == AsyncTask.Status.PENDING)) {
                loadExhibitorsListTask.cancel(true);
                loadExhibitorsListTask = new LoadExhibitorsListTask(this,
                    scrollPosition);
            }
        }

        loadExhibitorsListTask.execute();
    }
    
   /**
    * Builds the booth-sort adapter from a booth-sort cursor, reading columns by name. Each row
    * gets a booth group from calculateExhibitorGroup, and the sorted rows are flushed as one
    * section per group, titled with a range such as "A200 - A299". An exhibitor with several
    * booths appears once per booth, showing only that booth's number. The sub-category section
    * follows showingCatsList from start-up.
    */
   private SeparatedListAdapter setupBoothSortAdapter(Cursor c) {
        ArrayList<Exhibitor> exhibitorsList = new ArrayList<Exhibitor>();
        Exhibitor e;

        int rowidIndex = c.getColumnIndex("_id");
        int nameIndex = c.getColumnIndex("name");
        int aplhaIndex = c.getColumnIndex("alpha");
        int rowColorIndex = c.getColumnIndex("rowColor");
        int numberIndex = c.getColumnIndex("number");
        int serverIdIndex = c.getColumnIndex("serverId");
        int videoCountIndex = c.getColumnIndex("videoCount");
        int handoutCountIndex = c.getColumnIndex("handoutCount");
        c.getColumnIndex("noteCount");

        ArrayList<String> bookmarked = UserDatabase.getBookmarkedExhibitors(this);
        ArrayList<String> annotated = UserDatabase.getExhibitorsWithNotes(this);

        String constraint = getFilterText();

        // Starts as an empty list rather than null, so contains can be called for every row.
        ArrayList<String> featuredExhibitors = new ArrayList<String>();

        if ((categoryFilter > 0) && ((constraint == null) || (constraint.length() == 0))) {
            featuredExhibitors = getFeaturedExhibitorsByCategory(this, categoryFilter);
        }

        ArrayList<Exhibitor> featuredExhibitorsList = new ArrayList<Exhibitor>();

        while (c.moveToNext()) {
            e = new Exhibitor(this);
            e.rowId = c.getLong(rowidIndex);
            String serverId = c.getString(serverIdIndex);
            e.serverId = serverId;
            e.name = c.getString(nameIndex);
            e.alpha = c.getString(aplhaIndex);
            e.rowColor = c.getString(rowColorIndex);
            e.number = c.getString(numberIndex);

            // Must run before sorting, since compareTo reads the group and groupNumber set here.
            calculateExhibitorGroup(e);
            e.bookmarked = bookmarked.contains(serverId);
            e.hasVideos = c.getInt(videoCountIndex) > 0;
            e.hasHandouts = c.getInt(handoutCountIndex) > 0;
            e.hasNotes = annotated.contains(serverId);

            exhibitorsList.add(e);
            if (featuredExhibitors.contains(e.serverId)) {
                featuredExhibitorsList.add(e);
            }
        }

        // Exhibitor.compareTo returns 0 within a group and Collections.sort is stable, so rows
        // keep the cursor's ORDER BY booths.number order inside each group. Groups are ordered
        // among themselves, with the empty group last.
        Collections.sort(exhibitorsList);

        if (!featuredExhibitorsList.isEmpty()) {
            Collections.sort(featuredExhibitorsList);
        }

        SeparatedListAdapter adapter = new SeparatedListAdapter(this);

        List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();

        resetPreviousSection();
        shouldNormalize = false;

        if (showingCatsList) {
            adapter = setupCategories(adapter);
        }
        if (!exhibitorsList.isEmpty()) {

            exhibitorNameTranslations = Utils.getAllTranslationsForField(this,
                    "name", "exhibitor", language);

            if (!featuredExhibitorsList.isEmpty()) {
                String item;
                String rowid;
                for (Exhibitor exhibitor : featuredExhibitorsList) {
                    rowid = Long.toString(exhibitor.rowId);

                    item = exhibitor.name;

                    tempList.add(createItem(rowid, item, exhibitor.number,
                            exhibitor.rowColor, "exhibitor", null,
                            exhibitor.bookmarked, exhibitor.hasVideos, exhibitor.hasHandouts, exhibitor.hasNotes));
                }

                adapter.addSection(
                        SyncEngine.localizeString(Exhibitors.this,
                                "Featured %%Exhibitors%%",
                                "Featured %%Exhibitors%%", CAPTION_CONTEXT),
                        new ExhibitorListAdapter(Exhibitors.this, tempList));
                tempList = new LinkedList<Map<String, String>>();
            }

            String item;
            String rowid;
            for (Exhibitor exhibitor : exhibitorsList) {
                // When the group changes, the rows gathered so far are flushed under
                // previousSection, the display name of the group they belong to, not the new one.
                currentSection = exhibitor.groupDisplayName;
                if (isListItemInNewSection()) {
                    adapter.addSection(previousSection, new ExhibitorListAdapter(Exhibitors.this, tempList));
                    tempList = new LinkedList<Map<String, String>>();
                }
                previousSection = currentSection;

                rowid = Long.toString(exhibitor.rowId);

                item = exhibitor.name;

                tempList.add(createItem(rowid, item, exhibitor.number,
                        exhibitor.rowColor, "exhibitor", null,
                        exhibitor.bookmarked, exhibitor.hasVideos, exhibitor.hasHandouts, exhibitor.hasNotes));
            }

            // Flushes the final group; rows with no usable booth number end up here under an empty
            // title because they sort last.
            adapter.addSection(previousSection, new ExhibitorListAdapter(
                    Exhibitors.this, tempList));
        }

        return adapter;
    }

    /**
     * Reports a section change when a previous section exists and the collator finds the current
     * and previous keys different; the literal "firstSection" stands for no previous section.
     */
    private boolean isExhibitorInNewSection(){
        return (!previousSection.equals("firstSection") && ListUtils.getCollator().compare(currentSection, previousSection) != 0);
    }

    /**
     * Holds one row's data while the adapters are built. Booth sort fills alpha, number and the
     * group fields; alphabetical sort fills boothNumbers and the inherited sortText. type keeps
     * its initial "exhibitor" value and count is left null by both builders.
     */
    private class Exhibitor extends SortableListData {
        long rowId;
        String name;
        String alpha;
        String number;
        long groupNumber;
        String group;
        String groupDisplayName;
        String rowColor;
        String count;
        String type = "exhibitor";
        String boothNumbers;
        boolean bookmarked;
        String serverId;
        boolean hasVideos;
        boolean hasHandouts;
        boolean hasNotes;

        public Exhibitor(Context ctx) {
            super(ctx);
        }

        /**
         * With boothSort on, two numbered groups compare equal when group plus groupNumber match
         * ignoring case, and otherwise compare by HumanComparer on the group text. An empty group
         * sorts after any numbered one and equal to another empty one. With boothSort off, the
         * ordering is SortableListData's; because boothSort is static, the ordering depends on the
         * current mode.
         */
        @Override
        public int compareTo(SortableListData other) {
            if (boothSort) {
                if (!group.equals(EMPTY_GROUP)
                        && !((Exhibitor) other).group.equals(EMPTY_GROUP)) {
                    if ((group + groupNumber).equalsIgnoreCase((((Exhibitor) other).group
                            + ((Exhibitor) other).groupNumber))) {
                        return 0;
                    }
                    return HumanComparer.compareStringTo(group,
                        ((Exhibitor) other).group);
                } else if (group.equals(EMPTY_GROUP)
                        && ((Exhibitor) other).group.equals(EMPTY_GROUP)) {
                    return 0;
                } else {
                    if (group.equals(EMPTY_GROUP)
                            && !((Exhibitor) other).group.equals(EMPTY_GROUP)) {
                        return 1;
                    }
                    return -1;
                }
            }

            return super.compareTo(other);
        }

    }

    /**
     * Buckets a booth number into a range of 100 using its last run of digits, keeping any text
     * before that run as a prefix. For "A215" the run is "215" and 215 / 100 * 100 = 200, so the
     * group is "A200" and the title "A200 - A299". "12" gives "0" and "0 - 99", and "A12B" uses
     * "12" to give "A0 - A99". A value with no digit gets EMPTY_GROUP and an empty title.
     */
    private void calculateExhibitorGroup(Exhibitor e) {
        String boothNumber = e.number;

        if (boothNumber == null || boothNumber.length() == 0) {
            e.group = EMPTY_GROUP;
            e.groupDisplayName = "";
            return;
        }

        int finalDigitsStart = -1;
        int finalDigitsEnd = -1;
        // Scans from the end: characters after the last digit are skipped, then the run grows
        // leftwards until the first non-digit before it.
        for (int i = boothNumber.length() - 1; i >= 0; i--) {
            char c = boothNumber.charAt(i);
            if (Character.isDigit(c)) {
                if (finalDigitsEnd == -1) {
                    finalDigitsEnd = i;
                }
                finalDigitsStart = i;
                continue;
            }
            if (finalDigitsEnd != -1) {
                break;
            }
        }

        if (finalDigitsStart == -1 && finalDigitsEnd == -1) {
            e.group = EMPTY_GROUP;
            e.groupDisplayName = "";
            return;
        }

        long groupNumber;

        if (finalDigitsStart == finalDigitsEnd) {
            char c = boothNumber.charAt(finalDigitsStart);
            // For an ASCII digit the char code is 48 to 57, so dividing it by 100 gives 0 and a
            // single-digit run lands in group 0, e.g. "B7" becomes "B0 - B99".
            groupNumber = Math.round(Math.floor(c / 100) * 100);
        } else {

            // Integer division happens before Math.floor, so floor only converts the value to
            // double. A run whose value exceeds Integer.MAX_VALUE makes parseInt throw
            // NumberFormatException.
            int tempNum = Integer.parseInt(boothNumber.substring(
                    finalDigitsStart, finalDigitsEnd + 1));
            double flooredTempNum = Math.floor(tempNum / 100) * 100;
            groupNumber = Math.round(flooredTempNum);
        }

        e.groupNumber = groupNumber;

        String groupText = null;
        // Text before the digit run becomes the prefix of both ends of the range; a run starting
        // at index 0 has no prefix.
        if (finalDigitsStart > 0) {
            groupText = boothNumber.substring(0, finalDigitsStart);
        }

        StringBuilder group = new StringBuilder("");
        if (groupText != null)
            group.append(groupText);
        group.append(Long.toString(groupNumber));

        String groupDisplayText = group.toString();
        groupDisplayText += " - ";

        if (groupText != null)
            groupDisplayText += groupText;

        // The upper end adds 99 to the bucket start, so bucket 200 is shown as ending at 299.
        groupDisplayText += Long.toString(groupNumber + 99);

        e.group = group.toString().trim();
        e.groupDisplayName = groupDisplayText.trim();
    }

    /**
     * Passes the category's name and row id to Utils.getCategoryTranslation with the current
     * language. Returns null when the row is missing or its name is NULL, and the caller then uses
     * the generic title.
     */
    private String getCategoryName(String rowId) {
        Cursor c = FMDatabase
                .getDatabase(this)
                .rawQuery("SELECT name, rowId FROM categories WHERE rowid = ?",
                        new String[] {
                            rowId
                        });
        String name = null;

        if (c.moveToFirst()) {
            if (!c.isNull(0)) {
                name = Utils.getCategoryTranslation(this, "name", c.getString(0),
                        language, c.getString(1));
            }
        }
        c.close();
        return name;
    }

    /**
     * Server id recorded when the category visit is logged; null when the row is missing or the
     * column is NULL.
     */
    private String getCategoryServerId(String rowId) {
        Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT serverId, rowId FROM categories WHERE rowid = ?",
                new String[]{rowId});
        String serverId = null;

        if (c.moveToFirst()) {
            if (!c.isNull(0)) {
                serverId = c.getString(0);
            }
        }
        c.close();
        return serverId;
    }

    /**
     * Rebuilds the menu on each call with a Favorite item and, unless hideVisitedButton is
     * enabled, a Visited item, each showing whether its filter is on. onOptionsItemSelected
     * recognises them by these exact titles, so the strings in both methods must match.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();

        final MenuItem favorite = menu.add("Favorite");
        if (filterFavorites){
            favorite.setIcon(Utils.getActionBarFavoriteSelectedDrawable(this));
        }
        else{
            favorite.setIcon(Utils.getActionBarFavoriteUnSelectedDrawable(this));
        }
        MenuItemCompat.setShowAsAction(favorite, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        if(!SyncEngine.isFeatureEnabled(this, "hideVisitedButton", false)){
            final MenuItem visited = menu.add("Visited");
            if (filterVisited){
                visited.setIcon(Utils.getActionBarVisitedSelectedDrawable(this));
            }
            else{
                visited.setIcon(Utils.getActionBarVisitedUnSelectedDrawable(this));
            }
            MenuItemCompat.setShowAsAction(visited, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    /**
     * Each toggle clears the search text, flips its filter, reloads from the top and invalidates
     * the menu, so onPrepareOptionsMenu redraws the icon.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle().equals("Favorite")){
            resetSearchText();
            filterFavorites = !filterFavorites;
            setupExhibitorsList(0);
            supportInvalidateOptionsMenu();
        }
        else if(item.getTitle().equals("Visited")){
            resetSearchText();
            filterVisited = !filterVisited;
            setupExhibitorsList(0);
            supportInvalidateOptionsMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Server ids listed as featured for exactly this category id; featured entries of
     * sub-categories are not included. Callers match them against each Exhibitor's serverId.
     */
    public ArrayList<String> getFeaturedExhibitorsByCategory(Context ctx, long categoryId) {
        ArrayList<String> featured = new ArrayList<String>();

        Cursor exhibitors = FMDatabase
                .getDatabase(ctx)
                .rawQuery(
                        "SELECT exhibitorServerId FROM categoryFeaturedExhibitors WHERE categoryId = ?",
                        new String[] {
                            Long.toString(categoryId)
                        });
        while (exhibitors.moveToNext()) {
            featured.add(exhibitors.getString(0));
        }
        exhibitors.close();

        return featured;
    }

}
