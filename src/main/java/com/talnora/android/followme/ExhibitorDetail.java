/*
 * Builds one exhibitor's detail screen as HTML in a web view and handles the taps made inside it.
 * onCreate reads the exhibitor row and its booths, sessions, handouts, videos, attributes,
 * products and categories from the event database and fills named template blocks with them.
 * parseTheme then adds theme content before the page is finished. Links tapped in the page arrive
 * as custom-scheme URLs in shouldOverrideUrlLoading, which toggles bookmark and visited state in
 * the user database, opens maps, notes, events and schedule editing, or starts the meeting-request
 * flow through profile checks, a sharing consent dialog and the background OpenExhibitorSchedule
 * task. While the activity is started it listens to DownloadsManager and updates handout and video
 * spinners by running JavaScript in the page, and the static helpers map an exhibitor link to an
 * intent and build the action menu for a tapped handout.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapLocation;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the exhibitor screen and as the listener DownloadsManager calls while the activity is
 * started; getTranslation satisfies TranslationInterface by looking up exhibitor fields in the
 * saved language.
 */
public class ExhibitorDetail extends FMTemplateTheme implements DownloadsManager.DownloadListener, TranslationInterface {

    /**
     * Context key passed with most localizeString calls here, so captions on this screen are
     * looked up under the exhibitor group.
     */
    public static final String CAPTION_CONTEXT = "Exhibitors";

    private static final String BOOKMARK_PRODUCT = "bookmarkproduct";
    /**
     * exhibitorId holds the local rowid as a string, taken from the launching intent.
     * exhibitorServerId is the server id read from that row and is the key for bookmarks, visits,
     * notes, logging and staff lookups. language is the saved language preference and stays null
     * when none was saved.
     */
    String exhibitorId, exhibitorServerId, language;
    /**
     * Server id of the booth in the first row of the booth query, which is ordered by place name
     * then booth number. The exhibitorSearch branch uses it as the route destination. It stays
     * null when the exhibitor has no booths.
     */
    String largestBoothServerId;
    String exhibitorName = "";
    boolean bookmarked;
    boolean visited;
    /**
     * Server ids of this exhibitor's staff. hasValidMeetingAvailability fills the list and
     * isDeviceLinkedToExhibitor reads it, so the first must run before the second.
     */
    private ArrayList<String> staffAttendeeIds = new ArrayList<>();

    /**
     * Image put into a handout or video spinner element once the user database marks its download
     * as completed.
     */
    private String chevronUrl = "file:///android_asset/chevron.png";

    final int MENU_BOOKMARK = 1;

    /**
     * Created while the activity is constructed, so it is bound to the activity's thread.
     * Runnables posted from handleHandouts therefore touch the web view on that thread, whichever
     * thread calls downloadsChanged.
     */
    Handler handler = new Handler();

    /**
     * Turns a link's parameter map into an intent for this screen. It looks up the exhibitor
     * server id stored under the key exhibitor and sends that row's rowid as the long extra id,
     * which onCreate reads back. Returns null when no exhibitor has that server id.
     */
    public static Intent handleExhibitorAction(
            Context ctx, HashMap<String, String> parameters) {
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery(
                "SELECT rowid FROM exhibitors WHERE serverId = ?",
                new String[] {
                        parameters.get("exhibitor")
                });
        Intent i = null;
        if (c.moveToFirst()) {
            i = new Intent(ctx, com.talnora.android.followme.ExhibitorDetail.class);
            i.putExtra("id", c.getLong(0));
            c.close();
        }
        return i;
    }

    /**
     * Builds the whole page in one pass on the calling thread. Within each section the rows are
     * parsed first, and the enclosing block and its tab are parsed only when at least one row was
     * added, so empty sections never appear.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "exhibitor", CAPTION_CONTEXT);
        actionBar.setTitle(SyncEngine.localizeString(this, "Exhibitor", "Exhibitor",
                CAPTION_CONTEXT));
        Bundle extras = getIntent().getExtras();
        // Kept as a string because it is passed as a query argument throughout; getLong returns 0
        // when the extra is absent.
        exhibitorId = Long.toString(extras.getLong("id"));

        SharedPreferences prefs = ShellUtils
                .getSharedPreferences(ExhibitorDetail.this, "Prefs",
                        MODE_PRIVATE);
        language = prefs.getString("language", null);

        SQLiteDatabase db = FMDatabase.getDatabase(this);
        // The column indices used below follow this projection: 0 name, 1 description, 2 website,
        // 3 phone, 4 logoURL, 5 email, 6 serverId, 7 contactName, 8 contactTitle, 9 fax, 10 rowId,
        // 11 meetingsApproved, 12 hideNameIfLogo, and 13 to 17 the address, city, state, zip and
        // country. Inserting a column shifts every later index.
        Cursor exhibitor = db.query("exhibitors", new String[]
                {       "name", "description", "website", "phone",
                        "logoURL", "email", "serverId", "contactName",
                        "contactTitle", "fax", "rowId", "meetingsApproved", "hideNameIfLogo",
                        "address", "city", "state", "zip", "country"
                }, "rowid=?", new String[]
                { exhibitorId }, null, null, null);
        exhibitor.moveToFirst();
        exhibitorServerId = exhibitor.getString(6);
        System.out.println("Found Exhibitor with serverId "
                + exhibitor.getString(6));

        Cursor events = db.rawQuery(
                "SELECT schedules.serverId, sessions.title, schedules.date, sessions.rowId, schedules.rowId "
                        + "FROM sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowId "
                        + "WHERE schedules.exhibitorServerId = ?",
                new String[]
                { exhibitor.getString(6) });
        // Lists only handouts inside their publishing window. holdUntil must be null or already
        // passed, and removeAfter must be null or still ahead. Both are compared with the current
        // Unix time in seconds, which is milliseconds divided by 1000.
        Cursor exhibitorHandouts = db.rawQuery(
                "SELECT exhibitorHandouts.permalink as permalink, exhibitorHandouts.name as name, "
                        + "exhibitors.serverId as exId, exhibitorHandouts.serverId as id, "
                        + "exhibitorHandouts.type "
                        + "FROM exhibitorHandouts INNER JOIN exhibitors ON exhibitorHandouts.exhibitorId = exhibitors.rowid "
                        + "WHERE exhibitorHandouts.exhibitorId = ? "
                        + "AND (holdUntil IS NULL OR holdUntil < ?) "
                        + "AND (removeAfter IS NULL OR removeAfter > ?) "
                        + "ORDER BY exhibitorHandouts.name COLLATE NOCASE",
                new String[]
                { exhibitorId,
                        Long.toString(new Date().getTime() / 1000),
                        Long.toString(new Date().getTime() / 1000) });
        // Booths linked through boothExhibitors, with the place each sits in. Column 2 is the
        // place server id and column 3 the booth server id, and both go into the map links.
        Cursor exhibitorBooths = db
                .rawQuery(
                        "SELECT booths.number, places.name, places.serverId, booths.serverId FROM boothExhibitors "
                                + "INNER JOIN booths ON boothExhibitors.boothId = booths.rowid "
                                + "INNER JOIN places ON places.rowid = booths.placeId "
                                + "WHERE boothExhibitors.exhibitorId=? "
                                + "ORDER BY places.name, booths.number COLLATE NOCASE",
                        new String[]
                        {
                                exhibitorId
                        });
        ArrayList<Booth> boothArrayList = new ArrayList<Booth>();
        while (exhibitorBooths.moveToNext()) {
            Booth booth = new Booth();
            booth.number = exhibitorBooths.getString(0);
            booth.placeServerId = exhibitorBooths.getString(2);
            booth.serverId = exhibitorBooths.getString(3);
            boothArrayList.add(booth);

            // Only the first row, by place name then booth number, is kept as the route
            // destination.
            if (exhibitorBooths.getPosition() == 0) {
                largestBoothServerId = exhibitorBooths.getString(3);
            }
        }
        exhibitorBooths.close();

        // Lists only mp4 videos. handleHandouts repeats this filter, so the spinner ids it targets
        // match the rows rendered here.
        Cursor exhibitorVideos = db.rawQuery("SELECT permalink, name, "
                        + "duration, thumbnail, serverId, size "
                        + "FROM exhibitorVideos WHERE format = 'mp4' AND exhibitorId = ? "
                        + "ORDER BY name COLLATE NOCASE",
                new String[]
                { exhibitorId });
        // Attributes marked hidden, or missing a name or a value, are left out of the details
        // section.
        Cursor exhibitorAttribs = db.rawQuery(
                "SELECT name, value FROM exhibitorAttributes "
                        + "WHERE exhibitorId = ? AND visible = 1 AND value IS NOT NULL AND name IS NOT NULL",
                new String[]
                { exhibitorId });
        Cursor exhibitorProducts = db.rawQuery(
                "SELECT serverId, name, description, image_url, rowId FROM products "
                        + "WHERE exhibitorId = ? "
                        + "ORDER BY upper(name)",
                new String[]
                { exhibitorId }
        );
        List<ExhibitorProduct> products = new ArrayList<ExhibitorProduct>();
        ExhibitorProduct product;
        // Reads each product's bookmark state from the user database now, because the sort below
        // and the bookmark markup both depend on it.
        while (exhibitorProducts.moveToNext()) {
            product = new ExhibitorProduct();
            product.displayText = exhibitorProducts.getString(1);
            product.description = exhibitorProducts.getString(2);
            product.imageUrl = exhibitorProducts.getString(3);
            product.serverId = exhibitorProducts.getString(0);
            product.rowid = exhibitorProducts.getString(4);
            product.bookmarked = UserDatabase.isProductBookmarked(this, product.serverId);
            products.add(product);
        }
        exhibitorProducts.close();
        // Reorders the products with ExhibitorProduct.compareTo, which puts bookmarked products
        // first and orders by name within each group; this replaces the SQL name order.
        Collections.sort(products);

        // URLSCHEME is the app's own link scheme, which the page uses to build the toggleBookmark,
        // toggleVisit, notes and similar links handled in shouldOverrideUrlLoading.
        tpl.assign("URLSCHEME", SyncEngine.urlscheme(this));
        tpl.assign("SERVERID", exhibitorServerId);

        // Bookmark button
        if (UserDatabase.isExhibitorBookmarked(this, exhibitorServerId)) {
            tpl.assign("BOOKMARKED", "bookmarked");
        } else {
            tpl.assign("BOOKMARKED", "");
        }
        // The bookmark action is always rendered; BOOKMARKED only adds or omits the marker class.
        tpl.parse("main.actions.bookmark");

        // Visited
        if (!SyncEngine.isFeatureEnabled(this, "hideVisitedButton", false)) {
            if (UserDatabase.isExhibitorVisited(this, exhibitorServerId)) {
                tpl.assign("VISITED", "visited");
            } else {
                tpl.assign("VISITED", "");
            }
            tpl.parse("main.actions.visited");
        }

        // Edit notes button
        if (SyncEngine.isFeatureEnabled(this, "exhibitorNotes", true)) {
            tpl.parse("main.actions.editnotes");
        }

        exhibitorServerId = exhibitor.getString(6);
        exhibitorName = exhibitor.getString(0);

        // Category links for this exhibitor, joined through exhibitorCategories by the exhibitor
        // rowid in column 10. Column 2 is the category rowid used in the link, and column 3 is the
        // server id used to build the category path.
        Cursor exhibitorCategories = db.rawQuery(
                "SELECT c.name, ec.rowId, c.rowId, c.serverId FROM "
                        + "exhibitorCategories ec, categories c WHERE "
                        + "ec.exhibitorId = ? AND ec.categoryId = c.rowId "
                        + "ORDER BY c.name", new String[]
                { exhibitor.getString(10) });

        setTimedAction("Exhibitor Detail");
        setTimedId(exhibitorServerId);

        boolean exhibitorHasLogo = false;
        // Uses the locally cached copy of the logo when there is one. Otherwise it points at the
        // remote URL and starts caching, so a later visit can show the local file.
        if (!exhibitor.isNull(4)) {
            Uri logoUrl = ImageCaching.localURLForURL(this, exhibitor.getString(4), false);
            if (logoUrl != null) {
                tpl.assign("LOGOSRC", logoUrl.toString());
            } else {
                tpl.assign("LOGOSRC", exhibitor.getString(4));
                ImageCaching.cacheURL(this, exhibitor.getString(4), null);
            }
            tpl.parse("main.logo");
            exhibitorHasLogo = true;
        }

        // hideNameIfLogo in column 12: when it is 1 and a logo was rendered, NAME is never
        // assigned and only the logo shows. When the flag is 0, or there is no logo, the
        // translated name is assigned.
        if (exhibitor.getInt(12) == 1) {
            if (!exhibitorHasLogo) {
                tpl.assign("NAME", getTranslation("name", exhibitor.getString(0)));
            }
        } else {
            tpl.assign("NAME", getTranslation("name", exhibitor.getString(0)));
        }

        boolean hasBooths = false;
        // Each real booth becomes a linkable header entry pointing to the app's map with its place
        // and booth, for example <scheme>://map?map=P&booth=B.
        for (Booth booth : boothArrayList) {
            tpl.assign("LINKABLE", "linkable");
            tpl.assign("URL", SyncEngine.urlscheme(this) + "://map?map=" +
                    booth.placeServerId + "&booth=" + booth.serverId);
            tpl.assign("TEXT", booth.number);
            tpl.parse("main.headerbooths.headerbooth");
            hasBooths = true;
        }
        // Booth numbers can also be stored as an exhibitor attribute whose name equals the
        // localized Booth caption. These show as plain, non-linkable header entries with a # URL.
        Cursor exhibitorAttriBooths = db.rawQuery(
                "SELECT value FROM exhibitorAttributes WHERE name = ? AND exhibitorId = ?",
                new String[] {
                        SyncEngine.localizeString(this, "Booth", "Booth",
                                CAPTION_CONTEXT),
                        exhibitorId
                });
        while (exhibitorAttriBooths.moveToNext()) {
            tpl.assign("LINKABLE", "");
            tpl.assign("URL", "#");
            tpl.assign("TEXT", exhibitorAttriBooths.getString(exhibitorAttriBooths.getColumnIndex("value")));
            tpl.parse("main.headerbooths.headerbooth");
            hasBooths = true;
        }
        // The header booth block appears when either real booths or attribute booths exist.
        if (hasBooths) {
            tpl.parse("main.headerbooths");
        }
        exhibitorAttriBooths.close();

        // Schedule
        if (!SyncEngine.isFeatureEnabled(this, "hideAddToSchedule", false)) {
            tpl.parse("main.actions.schedule");
        }

        // Relies on short-circuit order. hasValidMeetingAvailability runs only when meetings are
        // approved, and it fills staffAttendeeIds before isDeviceLinkedToExhibitor reads the list.
        // The button is hidden on a device that is linked to this exhibitor's staff.
        if (exhibitor.getInt(11) == 1
                && hasValidMeetingAvailability() && !isDeviceLinkedToExhibitor()) {
            tpl.parse("main.actions.requestmeeting");
        }

        // optString yields null when the show record has no exhibitor survey id, and in that case
        // the rate action is not rendered.
        String globalExhibitorSurveyId = SyncEngine.getShowRecord(this).optString("exhibitor_survey_id", null);

        if (globalExhibitorSurveyId != null) {
            tpl.assign("SURVEYID", globalExhibitorSurveyId);
            tpl.parse("main.actions.rate");
        }

        // A second pass over the same booth list fills the action section's booth entries.
        // hasBooths may already be true because of attribute booths, so the size check keeps this
        // block, and routing, for real booth rows only.
        for (Booth booth : boothArrayList) {
            tpl.assign("BOOTH", booth.number);
            tpl.assign("PLACEID", booth.placeServerId);
            tpl.assign("BOOTHID", booth.serverId);
            tpl.parse("main.actions.booths.booth");
            hasBooths = true;
        }
        if (hasBooths && (boothArrayList.size() > 0)) {
            // Routing also needs the mapRouting feature and at least one row in routePoints.
            if (SyncEngine.isFeatureEnabled(this, "mapRouting", false) &&
                        areRoutesDefined()) {
                tpl.parse("main.actions.routing");
            }
            tpl.parse("main.actions.booths");
        }

        boolean hasResourceButtons = false;
        boolean hasVideos = false;
        // Each resource button is added only when its list has rows, and the flags set here later
        // decide which resource sections get rendered.
        if (exhibitorVideos.getCount() > 0) {
            tpl.parse("main.actions.resourcebuttons.videosbutton");
            hasVideos = true;
            hasResourceButtons = true;
        }

        boolean hasHandouts = false;
        if (exhibitorHandouts.getCount() > 0) {
            tpl.parse("main.actions.resourcebuttons.handoutsbutton");
            hasHandouts = true;
            hasResourceButtons = true;
        }

        boolean hasProducts = false;
        if (!products.isEmpty()) {
            tpl.parse("main.actions.resourcebuttons.productsbutton");
            hasProducts = true;
            hasResourceButtons = true;
        }

        if (hasResourceButtons) {
            tpl.parse("main.actions.resourcebuttons");
            tpl.parse("main.resourcestab");
        }

        // The actions block and its tab are always parsed, even when only the bookmark action is
        // inside.
        tpl.parse("main.actions");
        tpl.parse("main.actionstab");

        boolean hasContacts = false;
        // Each contact row is skipped when its column is null or only whitespace, and its value is
        // HTML-encoded before it goes into the page.
        if (!exhibitor.isNull(7)
                && exhibitor.getString(7).trim().length() > 0) {
            hasContacts = true;
            tpl.assign("ATTRIBUTENAME", SyncEngine.localizeString(this,
                    "Contact Name", "Contact Name", CAPTION_CONTEXT));
            tpl.assign("ATTRIBUTEVALUE", TextUtils.htmlEncode(getTranslation("person_name",
                    exhibitor.getString(7))));
            tpl.parse("main.contact.row");
        }

        if (!exhibitor.isNull(8)
                && exhibitor.getString(8).trim().length() > 0) {
            hasContacts = true;
            tpl.assign("ATTRIBUTENAME", SyncEngine.localizeString(this,
                    "Contact Title", "Contact Title", CAPTION_CONTEXT));
            tpl.assign("ATTRIBUTEVALUE", TextUtils.htmlEncode(getTranslation("person_title",
                    exhibitor.getString(8))));
            tpl.parse("main.contact.row");
        }

        if (exhibitor.getString(5) != null
                && exhibitor.getString(5).trim().length() > 0) {
            hasContacts = true;
            tpl.assign("ATTRIBUTENAME",
                    SyncEngine.localizeString(this, "Email", "Email", CAPTION_CONTEXT));
            // The same encoded email is used both as the mailto target and as the visible text.
            String email = TextUtils.htmlEncode(getTranslation("email", exhibitor.getString(5)));
            tpl.assign("ATTRIBUTEVALUE", "<a href=\"mailto:" + email + "\">"
                    + email + "</a>");
            tpl.parse("main.contact.row");
        }

        if (exhibitor.getString(2) != null
                && exhibitor.getString(2).trim().length() > 0) {
            hasContacts = true;
            tpl.assign("ATTRIBUTENAME", SyncEngine.localizeString(this,
                    "Website", "Website", CAPTION_CONTEXT));
            String website = getTranslation("website", exhibitor.getString(2));
            String scheme = website.startsWith("https://") ? "https://" : "http://";
            website = TextUtils.htmlEncode(website.replaceAll("https?://", ""));
            tpl.assign("ATTRIBUTEVALUE", "<a href=\"" + scheme + website + "\">"
                    + website + "</a>");
            tpl.parse("main.contact.row");
        }

        if (exhibitor.getString(3) != null
                && exhibitor.getString(3).trim().length() > 0) {
            hasContacts = true;
            tpl.assign("ATTRIBUTENAME",
                    SyncEngine.localizeString(this, "Phone", "Phone", CAPTION_CONTEXT));
            String phone = getTranslation("phone", exhibitor.getString(3));
            // Spaces are removed so the number works as a tel: target; the displayed text is the
            // same stripped number.
            phone = TextUtils.htmlEncode(phone.replaceAll(" ", ""));
            tpl.assign("ATTRIBUTEVALUE", "<a href=\"tel:" + phone + "\">" + phone
                    + "</a>");
            tpl.parse("main.contact.row");
        }

        if (!exhibitor.isNull(9)
                && exhibitor.getString(9).trim().length() > 0) {
            hasContacts = true;
            tpl.assign("ATTRIBUTENAME",
                    SyncEngine.localizeString(this, "Fax", "Fax", CAPTION_CONTEXT));
            // Fax numbers are linked with tel: as given, without removing spaces.
            String fax = TextUtils.htmlEncode(getTranslation("fax", exhibitor.getString(9)));
            tpl.assign("ATTRIBUTEVALUE", "<a href=\"tel:" + fax + "\">" + fax
                    + "</a>");
            tpl.parse("main.contact.row");
        }

        if (!exhibitor.isNull(13)
                && exhibitor.getString(13).trim().length() > 0) {
            hasContacts = true;
            tpl.assign("ATTRIBUTENAME",
                    SyncEngine.localizeString(this, "Address", "Address", CAPTION_CONTEXT));
            // The parts are joined as street, space city, comma state, space zip, space country,
            // and empty parts are skipped. For example, street S, city C, state T and zip Z with
            // no country give "S C, T Z". The encoded result is both the map query and the link
            // text.
            StringBuilder address =
                    new StringBuilder(getTranslation("address", exhibitor
                            .getString(13)));
            if (!exhibitor.isNull(14)
                    && exhibitor.getString(14).trim().length() > 0)
                address.append(" " + exhibitor.getString(14));
            if (!exhibitor.isNull(15)
                    && exhibitor.getString(15).trim().length() > 0)
                address.append(", " + exhibitor.getString(15));
            if (!exhibitor.isNull(16)
                    && exhibitor.getString(16).trim().length() > 0)
                address.append(" " + exhibitor.getString(16));
            if (!exhibitor.isNull(17)
                    && exhibitor.getString(17).trim().length() > 0)
                address.append(" " + exhibitor.getString(17));
            String encodedAddress = TextUtils.htmlEncode(address.toString());
            tpl.assign("ATTRIBUTEVALUE", "<a href=\"http://maps.google.com/maps/?q="
                    + encodedAddress + "\">" + encodedAddress + "</a>");
            tpl.parse("main.contact.row");
        }

        if (hasContacts) {
            tpl.parse("main.contact");
            tpl.parse("main.contacttab");
        }

        boolean hasAbout = false;

        // The description is shown only when it has non-blank text, and it makes the about section
        // appear.
        if (exhibitor.getString(1) != null
                && exhibitor.getString(1).trim().length() > 0) {
            String description = getTranslation("description",
                    exhibitor.getString(1));
            // The conversion mode is 2 when isLinkifyRequired finds no HTML markers in the text,
            // and 1 when it does.
            tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, description,
                    isLinkifyRequired(description) ? 2 : 1));
            tpl.parse("main.about.description");
            hasAbout = true;
        }

        boolean hasDetails = false;
        while (exhibitorAttribs.moveToNext()) {
            String attribValue = exhibitorAttribs.getString(1);
            hasDetails = true;
            tpl.assign("ATTRNAME", TextUtils.htmlEncode(exhibitorAttribs.getString(0)));
            if (attribValue.toLowerCase().startsWith("http://"))
                tpl.assign("ATTRVALUE", "<a href=\"" + TextUtils.htmlEncode(attribValue) + "\">"
                        + TextUtils.htmlEncode(attribValue) + "</a>");
            else if (attribValue.toLowerCase().startsWith("https://"))
                tpl.assign("ATTRVALUE", "<a href=\"" + TextUtils.htmlEncode(attribValue) + "\">"
                        + TextUtils.htmlEncode(attribValue) + "</a>");
            else if (attribValue.toLowerCase().startsWith("mailto:"))
                tpl.assign("ATTRVALUE", "<a href=\"" + TextUtils.htmlEncode(attribValue) + "\">"
                        + TextUtils.htmlEncode(attribValue.substring(7)) + "</a>");
            else
                tpl.assign("ATTRVALUE", TextUtils.htmlEncode(attribValue));
            // For mailto values the link text drops the first 7 characters, the length of mailto:,
            // so mailto:someone displays as someone.
            tpl.parse("main.about.details.row");
        }
        if (hasDetails) {
            hasAbout = true;
            tpl.parse("main.about.details");
        }

        boolean hasCategories = false;
        while (exhibitorCategories.moveToNext()) {
            hasCategories = true;
            // The category name is the full parent path from getCategoryById, such as Food >
            // Snacks. The link carries the category rowid, not the server id.
            tpl.assign("CATEGORYNAME", getCategoryById(exhibitorCategories.getString(3)));
            tpl.assign("CATEGORYURL", "exhibitorcategory://"
                    + exhibitorCategories.getString(2));
            tpl.parse("main.about.categories.category");
        }
        if (hasCategories) {
            tpl.parse("main.about.categories");
            hasAbout = true;
        }

        boolean hasEvents = false;
        while (events.moveToNext()) {
            hasEvents = true;
            tpl.assign("EVENTNAME", events.getString(1));
            tpl.assign("EVENTURL",
                    "event://" + Long.toString(events.getLong(4)));
            tpl.parse("main.about.events.event");
        }
        if (hasEvents) {
            tpl.parse("main.about.events");
            hasAbout = true;
        }

        if (hasAbout) {
            tpl.parse("main.about");
            tpl.parse("main.abouttab");
        }

        boolean hasResources = false;

        if (hasVideos) {
            // Runs only when the count check above found videos, and walks the cursor from its
            // start position to fill one row per video.
            while (exhibitorVideos.moveToNext()) {
                tpl.assign("VIDEOTHUMB", exhibitorVideos.getString(3));
                tpl.assign("VIDEONAME", exhibitorVideos.getString(1));
                tpl.assign("VIDEOURL", exhibitorVideos.getString(0));
                double videoSize = exhibitorVideos.getDouble(5);
                // The size in bytes is divided by 1024 times 1024 and formatted to at most one
                // decimal. For example, 1572864 gives 1.5mb and 5242880 gives 5mb.
                String formattedFileSize = new DecimalFormat("#.#").format(videoSize / (1024 * 1024)) + "mb";
                tpl.assign("VIDEOSIZE", formattedFileSize);
                String durationString = "";
                int duration = exhibitorVideos.getInt(2);
                // Minutes are split off only above 60 seconds. For example, 125 gives 2m 5s, while
                // exactly 60 stays as 60s.
                if (duration > 60) {
                    int minutes = duration / 60;
                    duration = duration % 60;

                    durationString += Integer.toString(minutes) + "m ";
                }
                durationString += Integer.toString(duration) + "s";
                tpl.assign("VIDEODURATION", durationString);

                tpl.parse("main.resources.videos.video");
            }

            tpl.parse("main.resources.videos");
            hasResources = true;
        }

        if (hasProducts) {
            for (ExhibitorProduct p : products) {
                if (p.bookmarked) {
                    tpl.assign("BOOKMARKED", "bookmarked");
                } else {
                    tpl.assign("BOOKMARKED", "");
                }
                tpl.assign("PRODUCTURL", SyncEngine.urlscheme(this) + "://product?product=" +
                        p.serverId);
                // PRODUCTID is also the element id whose bookmarked class the bookmarkproduct
                // branch toggles, so both must carry the same server id.
                tpl.assign("PRODUCTBOOKMARKURL", BOOKMARK_PRODUCT + "://" + p.serverId);
                tpl.assign("PRODUCTID", p.serverId);
                tpl.assign("PRODUCTNAME", Utils.getProductTranslation(this,
                        "name", p.displayText, language, p.rowid));
                String description = Utils.getProductTranslation(this,
                        "description", p.description, language, p.rowid);
                try {
                    if (description != null) {
                        // Cuts the description at the last space between index 100 and 110 and
                        // appends an ellipsis. For example, with a space at index 105 the window
                        // gives 5, and the first 105 characters are kept. With no space in the
                        // window the cut falls at 99. Descriptions shorter than 110 characters
                        // throw here, the exception is caught, and the description stays whole.
                        int truncatePos = description.substring(100, 110).lastIndexOf(" ")
                                + 100;
                        description = description.substring(0, truncatePos) + "...";
                    } else {
                        description = "";
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                tpl.assign("PRODUCTDESCRIPTION", description);

                // A cached image is used through its local URI. An uncached one is cached and
                // linked remotely only when the connectivity check reports a connection and online
                // mode, and otherwise the default product icon is used. An empty image URL always
                // gets the icon.
                if (p.imageUrl != null && p.imageUrl.length() > 0) {
                    Uri cachedUrl = ImageCaching.localURLForURL(this, p.imageUrl, false);
                    if (cachedUrl == null) {
                        final String productUrl = p.imageUrl;
                        ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                            @Override
                            public void onConnectionDetermined(boolean connectionEstablished, boolean offline) {
                                if (connectionEstablished && !offline) {
                                    ImageCaching.cacheURL(ExhibitorDetail.this, productUrl, null);
                                    tpl.assign("PRODUCTTHUMB", "<img class=\"r-thumb\" src=\"" + productUrl + "\">");
                                } else {
                                    tpl.assign("PRODUCTTHUMB", "<i class=\"icon-product r-thumb-default\"></i>");
                                }
                            }
                        });
                    } else {
                        tpl.assign("PRODUCTTHUMB", "<img class=\"r-thumb\" src=\"" + cachedUrl + "\">");
                    }
                } else {
                    tpl.assign("PRODUCTTHUMB", "<i class=\"icon-product r-thumb-default\"></i>");
                }

                tpl.parse("main.resources.productsbookmarkable.product");
            }

            tpl.parse("main.resources.productsbookmarkable");
            hasResources = true;
        }

        if (hasHandouts) {
            while (exhibitorHandouts.moveToNext()) {
                tpl.assign("HANDOUTNAME", exhibitorHandouts.getString(1));
                tpl.assign("HANDOUTDESCRIPTION", "");
                tpl.assign("HANDOUTURL", exhibitorHandouts.getString(0));
                // Handouts typed mp3 get the music icon, and every other or missing type gets the
                // document icon.
                if(!exhibitorHandouts.isNull(4) && exhibitorHandouts.getString(4).equalsIgnoreCase("mp3")) {
                    tpl.assign("HANDOUTICON", "music");
                }
                else {
                    tpl.assign("HANDOUTICON", "document");
                }
                tpl.parse("main.resources.handouts.handout");
            }

            tpl.parse("main.resources.handouts");
            hasResources = true;
        }

        if (hasResources) {
            tpl.parse("main.resources");
        }

        // Theme blocks and CSS must be assigned before the template is finished. The cursors stay
        // open until after that, since they were read during parsing.
        parseTheme();

        finishParsingTemplate();
        events.close();
        exhibitor.close();
        exhibitorHandouts.close();
        exhibitorVideos.close();
        exhibitorAttribs.close();
    }

    /**
     * Adds per-exhibitor and show-wide theme content. The exhibitor's theme_settings attribute
     * must be a non-empty JSON object before its custom CSS and theme_block content are used. The
     * show theme block needs non-empty features.themeSettings plus features.themeBlock with
     * content.
     */
    private void parseTheme() {
        SQLiteDatabase db = FMDatabase.getDatabase(this);

        Cursor themeSettings = db.rawQuery(
                "SELECT value FROM exhibitorAttributes WHERE exhibitorId = ? " +
                        "AND value IS NOT NULL AND name = 'theme_settings'",
                new String[] { exhibitorId });

        JSONObject customThemeSettings = null;
        String customCss = null;
        if (themeSettings.moveToFirst()) {
            try {
                // Unparseable settings are printed and ignored. This leaves customThemeSettings
                // null, so neither the exhibitor's CSS nor its theme block is applied.
                customThemeSettings = new JSONObject(themeSettings.getString(0));
            } catch (JSONException je) {
                je.printStackTrace();
            }
            if (customThemeSettings != null && customThemeSettings.length() > 0) {
                customCss = SyncEngine.getObjectCustomCSS(this, exhibitorServerId);

                String customThemeblock = null;
                Cursor themeBlockCursor = db.rawQuery(
                        "SELECT value FROM exhibitorAttributes WHERE exhibitorId = ? " +
                                "AND value IS NOT NULL AND name = 'theme_block'",
                        new String[] { exhibitorId });
                if (themeBlockCursor.moveToFirst()) {
                    customThemeblock = themeBlockCursor.getString(0);
                }

                if (customThemeblock != null && customThemeblock.length() > 0) {
                    try {
                        JSONObject themeBlock = new JSONObject(customThemeblock);
                        if (themeBlock.has("content")) {
                            tpl.assign("THEMEBLOCK", themeBlock.getString("content"));
                            tpl.parse("main.themeblock");
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        JSONObject showThemeSettings = null;
        try {
            // A show record without features throws here, which skips only the show theme block;
            // the exhibitor CSS below is still assigned.
            JSONObject showFeatures = SyncEngine.getShowRecord(this).getJSONObject("features");
            if (showFeatures.has("themeSettings")) {
                showThemeSettings = showFeatures.getJSONObject("themeSettings");
            }

            if (showFeatures.has("themeBlock") &&
                    showThemeSettings != null && showThemeSettings.length() > 0) {
                JSONObject showThemeData = showFeatures.getJSONObject("themeBlock");
                if (showThemeData.has("content")) {
                    tpl.assign("SHOWTHEMEBLOCK", showThemeData.getString("content"));
                    tpl.parse("main.showthemeblock");
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        if (customCss != null) {
            tpl.assign("CSS", customCss);
        }
    }

    /**
     * Returns true when at least one staff row for this exhibitor has a non-empty meetingSlots
     * JSON array, and adds every staff server id read to staffAttendeeIds. The lookup matches the
     * staff exhibitorId column against the server id.
     */
    private boolean hasValidMeetingAvailability(){
        boolean result = false;
        try {
            Cursor c = FMDatabase.getDatabase(this).rawQuery(
                    "SELECT meetingSlots, serverId FROM exhibitorStaff "
                            + "WHERE exhibitorId = ?",
                    new String[] { exhibitorServerId });

            while (c.moveToNext()) {
                // A null or malformed meetingSlots value throws before that row's id is added. The
                // catch then ends the whole loop and returns whatever result was reached so far.
                JSONArray meetingJSON = new JSONArray(c.getString(0));
                staffAttendeeIds.add(c.getString(1));
                if(meetingJSON.length() > 0){
                    result = true;
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Refreshes download indicators in the page for every handout and mp4 video of this exhibitor.
     * If a userDownloads row exists, the spinner is shown, and its image is swapped for the
     * chevron once completed is 1. If no row exists, the page's hideStuff function hides the
     * spinner. The handout query has no publishing-window filter, so it may target ids that were
     * not rendered.
     */
    private void handleHandouts() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Cursor exhibitorHandouts = FMDatabase.getDatabase(ExhibitorDetail.this).rawQuery(
                        "SELECT exhibitorHandouts.serverId as id "
                                + "FROM exhibitorHandouts INNER JOIN exhibitors ON exhibitorHandouts.exhibitorId = exhibitors.rowid "
                                + "WHERE exhibitorHandouts.exhibitorId = ?  "
                                + "ORDER BY exhibitorHandouts.name COLLATE NOCASE",
                        new String[]
                        { exhibitorId });


                while (exhibitorHandouts.moveToNext()) {
                    Cursor c = UserDatabase.getDatabase(ExhibitorDetail.this).rawQuery(
                            "SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?",
                            new String[] { exhibitorServerId, exhibitorHandouts.getString(0) });
                    if (c.moveToFirst()) {
                        webView.loadUrl("javascript:$('#spinner_" + exhibitorHandouts.getString(0) + "').show();");
                        if (c.getInt(0) == 1) {
                            webView.loadUrl("javascript:$('#spinner_" + exhibitorHandouts.getString(0)
                                    + "').attr('src','" + chevronUrl + "');");
                        }
                    } else {
                        webView.loadUrl("javascript:hideStuff('spinner_" + exhibitorHandouts.getString(0)
                                + "');");
                    }
                }
                Cursor exhibitorVideos = FMDatabase.getDatabase(ExhibitorDetail.this).rawQuery(
                        "SELECT exhibitorVideos.serverId as id "
                                + "FROM exhibitorVideos WHERE format = 'mp4' AND exhibitorId = ? "
                                + "ORDER BY name COLLATE NOCASE",
                        new String[] { exhibitorId });
                while (exhibitorVideos.moveToNext()) {
                    Cursor c = UserDatabase.getDatabase(ExhibitorDetail.this).rawQuery(
                            "SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?",
                            new String[] { exhibitorServerId, exhibitorVideos.getString(0) });
                    if (c.moveToFirst()) {
                        webView.loadUrl("javascript:$('#videospinner_" + exhibitorVideos.getString(0) + "').show();");
                        if (c.getInt(0) == 1) {
                            webView.loadUrl("javascript:$('#videospinner_" + exhibitorVideos.getString(0)
                                    + "').attr('src','" + chevronUrl + "')");
                        }
                    } else {
                        webView.loadUrl("javascript:hideStuff('videospinner_" + exhibitorVideos.getString(0)
                                + "')");
                    }
                }
            }
        });
    }

    /**
     * Checks staff availability off the main thread before opening the meeting staff list. The
     * progress dialog is shown in onPreExecute and hidden in onPostExecute.
     */
    class OpenExhibitorSchedule extends AsyncTask<URL, Integer, Boolean> {
        private ProgressDialog pd;

        @Override
        public void onPreExecute() {
            pd = ProgressDialog.show(ExhibitorDetail.this, "In progress", "Loading");
        }

        /**
         * Downloads the exhibitor's meeting JSON, then reads it back and returns true at the first
         * entry with a non-empty meeting_slots array. Entries without that array are printed and
         * skipped.
         */
        protected Boolean doInBackground(URL... urls) {
            Boolean result = false;
            SyncEngine.downloadMeetingJSON(ExhibitorDetail.this, exhibitorServerId);

            JSONArray values = SyncEngine.getMeetingJSON(ExhibitorDetail.this, exhibitorServerId);

            for(int i = 0; i < values.length(); i ++) {
                try {
                    JSONArray meetingSlots = values.getJSONObject(i).getJSONArray("meeting_slots");
                    if (meetingSlots.length() > 0) {
                        result = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        protected void onProgressUpdate(Integer... progress) { }

        /**
         * When true it opens MeetingEmployeeList for this exhibitor with FLAG_ACTIVITY_CLEAR_TOP;
         * when false it shows a localized toast.
         */
        protected void onPostExecute(Boolean result) {
            pd.hide();
            pd = null;
            if (result) {
                Intent i = new Intent(ExhibitorDetail.this, MeetingEmployeeList.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("exhibitorserverid", exhibitorServerId);
                startActivity(i);
            } else {
                Toast.makeText(ExhibitorDetail.this,
                        SyncEngine.localizeString(ExhibitorDetail.this, "noStaffAvailableToast",
                                "No staff is currently available for a meeting request.", CAPTION_CONTEXT),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A saved linkedStaffExhibitorId equal to this exhibitor's server id returns true at once.
     * Otherwise the result is true only when staffAttendeeIds is non-empty, linkedStaffId is saved
     * and non-empty, and either the saved FMID or linkedStaffId appears in that list. An empty
     * staff list, for example before hasValidMeetingAvailability ran, always gives false on that
     * path.
     */
    private boolean isDeviceLinkedToExhibitor() {
        // True when this device's profile belongs to a staff member of this exhibitor.
        boolean result = true;

        SharedPreferences prefs = ShellUtils.getSharedPreferences(
                ExhibitorDetail.this, "Prefs", MODE_PRIVATE);
        String linkedStaffExhibitorId = prefs.getString("linkedStaffExhibitorId", null);
        if (linkedStaffExhibitorId == null ||
                !linkedStaffExhibitorId.equals(exhibitorServerId)) {
            if (staffAttendeeIds.isEmpty()) {
                result = false;
            } else {
                String linkedStaffId = prefs.getString("linkedStaffId", "");
                if (linkedStaffId.length() >= 1) {
                    String FMID = prefs.getString("FMID", "");
                    if (!staffAttendeeIds.contains(FMID) && !staffAttendeeIds.contains(linkedStaffId)) {
                        result = false;
                    }
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Branches are tested in order, and the first matching prefix wins. Unmatched URLs go to the
     * superclass, and each handled branch returns true so the web view does not load the URL
     * itself.
     */
    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;
        if (url.startsWith("booth://")) {
            String[] parts = url.substring("booth://".length()).split(":");
            long boothId = Long.parseLong(parts[1]);
            long placeId = Long.parseLong(parts[0]);
            Intent i = new Intent(this, TileMap.class);
            i.putExtra("id", placeId);
            i.putExtra("selectedExhibitorId", exhibitorServerId);
            i.putExtra("initialBoothId", boothId);
            startActivity(i);

            UserDatabase.logAction(this, "Locate Exhibitor on Map", exhibitorServerId);
            handled = true;
        } else if (url.startsWith(SyncEngine.urlscheme(this) + "://toggleBookmark")) {
            toggleBookmark();
            handled = true;
        } else if (url.startsWith("event://")) {
            // Only the part before any colon is used as the schedule rowid for EventDetail.
            String[] parts = url.substring("event://".length()).split(":");
            System.out.println("Passing eventId of " + parts[0]);
            long eventId = Long.parseLong(parts[0]);
            Intent i = new Intent(this, EventDetail.class);
            i.putExtra("id", eventId);
            startActivity(i);
            handled = true;
        } else if (url.startsWith("rateExhibitor://")) {
            url.substring("rateExhibitor://".length()).split(":");
            StringBuilder newurl = new StringBuilder();
            newurl.append(SyncEngine.urlscheme(this));
            try {
                newurl.append("://survey?survey="
                        + SyncEngine.getShowRecord(this).getString("exhibitor_survey_id"));
            } catch (JSONException e) {
                e.printStackTrace();
                return true;
            }
            newurl.append("&otherId=" + exhibitorServerId);
            handled = super.shouldOverrideUrlLoading(view, newurl.toString());
        } else if (url.startsWith(SyncEngine.urlscheme(this) + "://addExhibitorToSchedule")) {
            UserDatabase.logAction(this, "Exhibitor Added to Schedule", exhibitorServerId);
            Intent i = new Intent(this, EditEvent.class);
            // Sends the exhibitor rowid as a long for EditEvent to prefill. Request code 0 is
            // passed, but this class does not override onActivityResult.
            i.putExtra("exhibitor", Long.parseLong(exhibitorId));
            i.putExtra("editable", true);
            startActivityForResult(i, 0);
            handled = true;
        } else if (url.startsWith("ift11://")) {
            toggleVisited();
            handled = true;
        } else if (url.startsWith(SyncEngine.urlscheme(this) + "://toggleVisit")) {
            toggleVisited();
            handled = true;
        } else if (url.startsWith(SyncEngine.urlscheme(this) + "://notes")) {
            // Notes are linked by the exhibitor's server id, and the rowid and name are passed
            // along for the notes screen.
            Intent i = new Intent(this, Notes.class);
            i.putExtra("linkedId", exhibitorServerId);
            i.putExtra("exhibitorId", Long.parseLong(exhibitorId));
            i.putExtra("type", "exhibitor");
            i.putExtra("linkedName", exhibitorName);
            startActivity(i);
            handled = true;
        } else if (url.startsWith(SyncEngine.urlscheme(this) + "://requestMeeting")) {
            final ExhibitorDetail detail = this;

            ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
                @Override
                public void onConnectionEstablished() {
                    if(MyProfile.profileFilledOut(detail)) {
                        //User has filled out their profile, else show message allowing them to go to edit their profile.

                        SharedPreferences prefs = ShellUtils.getSharedPreferences(detail, "FM_Profile",
                                Context.MODE_PRIVATE);
                        boolean acceptedAlert = prefs.getBoolean("acceptedProfileSharing", false);
                        if (acceptedAlert) {
                            new OpenExhibitorSchedule().execute();
                        } else {
                            displayProfileSharingDialog();
                        }
                    } else {
                        //Message saying they need to fill out their profile, ask to go to the edit profile page.

                        AlertDialog.Builder builder = new AlertDialog.Builder(detail);
                        builder.setMessage("You must complete your profile before you can request a meeting")
                                .setCancelable(false)
                                .setTitle(SyncEngine.localizeString(detail, "Your Profile",
                                        "Your Profile", CAPTION_CONTEXT))
                                .setNegativeButton(SyncEngine.localizeString(detail, "Not Now",
                                        "Not Now", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        // Not now tapped, just close the dialog.
                                    }
                                })
                                .setPositiveButton("My Profile", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        //Open the my profile page.
                                        final Intent myp = new Intent(getApplicationContext(), MyProfile.class);
                                        startActivity(myp);
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
            handled = true;

        } else if (url.startsWith(SyncEngine.urlscheme(this) + "://notes")) {
            Intent i = new Intent(this, Notes.class);
            i.putExtra("linkedId", exhibitorServerId);
            i.putExtra("exhibitorId", exhibitorId);
            i.putExtra("type", "exhibitor");
            startActivity(i);
            handled = true;
        } else if (url.startsWith(SyncEngine.urlscheme(this) + "://exhibitorSearch")) {
            // With a current indoor location it opens TileMap routing from the booth at that
            // location to largestBoothServerId. Without a location, the user picks a start in
            // ExhibitorSearchList, which receives the same destination booth.
            MapLocation location = MapsLocationProvider.getInstance(this).getCurrentLocation();
            if (location != null) {
                Booth startBooth = Booth.loadBoothFromLocation(location);
                Booth endBooth = Booth.getBoothMatching(this, "WHERE serverId = ?",
                        new String[] { largestBoothServerId });
                HashMap<String, Booth> booths = new HashMap<String, Booth>();
                booths.put("startBooth", startBooth);
                booths.put("endBooth", endBooth);
                Intent i = new Intent(this, TileMap.class);
                i.putExtra("id", location.place.id);
                i.putExtra("booths", booths);
                startActivity(i);
            } else {
                final Intent exhibitorSearchList = new Intent(this, ExhibitorSearchList.class);
                exhibitorSearchList.putExtra("routing", true);
                exhibitorSearchList.putExtra("routingFromExhibitorDetail", true);
                exhibitorSearchList.putExtra("destinationBooth", largestBoothServerId);
                startActivity(exhibitorSearchList);
            }
            handled = true;
        } else if (url.startsWith(BOOKMARK_PRODUCT)) {
            Uri u = Uri.parse(url);
            UserDatabase.toggleProductBookmark(this, u.getHost());
            if (UserDatabase.isProductBookmarked(this, u.getHost())) {
                webView.loadUrl("javascript:$('#"+u.getHost()+"').addClass('bookmarked');");
            } else {
                webView.loadUrl("javascript:$('#" + u.getHost() + "').removeClass('bookmarked');");
            }
            handled = true;
        } else {
            handled = super.shouldOverrideUrlLoading(view, url);
        }
        return handled;
    }

    /**
     * Adds a localized Bookmark item with id MENU_BOOKMARK; onPrepareOptionsMenu rebuilds the menu
     * before it is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(
                Menu.NONE,
                MENU_BOOKMARK,
                Menu.NONE,
                SyncEngine.localizeString(this, "Bookmark", "Bookmark",
                        CAPTION_CONTEXT));
        return true;
    }

    /**
     * Flips the stored bookmark, then reads the new state back to update the page's bookmark class
     * and the spoken feedback. supportInvalidateOptionsMenu makes onPrepareOptionsMenu redraw the
     * star icon to match.
     */
    private void toggleBookmark() {
        UserDatabase.toggleExhibitorBookmark(this, exhibitorServerId);
        if (UserDatabase.isExhibitorBookmarked(this, exhibitorServerId)) {
            webView.loadUrl("javascript:$('#bookmark').addClass('bookmarked');");
            speakText("Exhibitor Bookmarked");
        } else {
            webView.loadUrl("javascript:$('#bookmark').removeClass('bookmarked');");
            speakText("Exhibitor Unbookmarked");
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Flips the stored visited state, then reads it back to update the page's visited class, log
     * the matching action, speak feedback and keep the visited field in step.
     */
    private void toggleVisited() {
        UserDatabase.toggleExhibitorVisited(this, exhibitorServerId);
        if (UserDatabase.isExhibitorVisited(this, exhibitorServerId)) {
            webView.loadUrl("javascript:$('#visited').addClass('visited');");
            UserDatabase.logAction(this, "Visited Exhibitor", exhibitorServerId);
            speakText("Exhibitor Visited");
            visited = true;
        } else {
            webView.loadUrl("javascript:$('#visited').removeClass('visited');");
            UserDatabase.logAction(this, "Unvisit Exhibitor", exhibitorServerId);
            speakText("Exhibitor UnVisited");
            visited = false;
        }
    }

    /**
     * Registering in onStart and removing in onStop limits downloadsChanged calls to while the
     * activity is started, so spinners are refreshed only then.
     */
    @Override
    protected void onStart() {
        DownloadsManager.addListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        DownloadsManager.removeListener(this);
        super.onStop();
    }

    @Override
    public void downloadsChanged() {
        handleHandouts();
    }

    /**
     * Asks for consent before profile details are shared with the exhibitor. The message lists
     * what getListItems finds in the saved profile, one item per line. Cancel only dismisses the
     * dialog.
     */
    private void displayProfileSharingDialog() {
        List<String> listItems = getListItems();
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(SyncEngine.localizeString(this,
                "profilePromptESMTitle", "Information Shared", CAPTION_CONTEXT));
        StringBuilder alertMessage = new StringBuilder(SyncEngine
                .localizeString(
                        this,
                        "profilePromptESMMessage",
                        "By requesting a meeting with this exhibitor, your profile details are going to be accessible by the exhibitor. The details that they will be able to see are:\n\n",
                        CAPTION_CONTEXT));
        for (String listItem : listItems) {
            alertMessage.append(listItem + "\n");
        }
        dialogBuilder.setMessage(alertMessage);
        dialogBuilder.setNegativeButton(
                SyncEngine.localizeString(this, "Cancel", "Cancel", CAPTION_CONTEXT),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                }
        );


        dialogBuilder.setPositiveButton(
                SyncEngine.localizeString(this, "Ok", "Ok", CAPTION_CONTEXT),
                new DialogInterface.OnClickListener() {
                    // Saving acceptedProfileSharing with commit makes later meeting requests skip
                    // this dialog, and then the availability check starts.
                    public void onClick(final DialogInterface dialog, final int id) {
                        SharedPreferences profilePrefs = ShellUtils
                                .getSharedPreferences(
                                        ExhibitorDetail.this,
                                        "FM_Profile", MODE_PRIVATE);
                        SharedPreferences.Editor editor = profilePrefs.edit();
                        editor.putBoolean("acceptedProfileSharing",
                                true);
                        editor.commit();
                        new OpenExhibitorSchedule().execute();
                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Builds the consent list from the saved profile. The picture caption is added only when a
     * picture is saved, first name plus last name and the email are always added, and the job
     * title, company, phone and Twitter handle are added only when non-blank.
     */
    private List<String> getListItems() {
        SharedPreferences profilePrefs = ShellUtils.getSharedPreferences(
                this, "FM_Profile", MODE_PRIVATE);
        List<String> items = new ArrayList<String>();

        if (profilePrefs.getString(MyProfile.PROFILE_PICTURE, null) != null) {
            items.add(SyncEngine.localizeString(this, "Profile Picture",
                    "Profile Picture", CAPTION_CONTEXT));
        }
        items
                .add(profilePrefs.getString(MyProfile.FNAME, null)
                        + " "
                        + profilePrefs.getString(MyProfile.LNAME, null));
        items.add(profilePrefs.getString(MyProfile.EMAIL, null));
        String title = profilePrefs.getString(MyProfile.JOBTITLE, "");
        if (title.trim().length() > 0)
            items.add(title);
        String company = profilePrefs.getString(MyProfile.COMPANY, "");
        if (company.trim().length() > 0)
            items.add(company);
        String phone = profilePrefs.getString(MyProfile.PHONE, "");
        if (phone.trim().length() > 0)
            items.add(phone);
        String twitter = profilePrefs.getString(MyProfile.TWITTER, "");
        if (twitter.trim().length() > 0)
            items.add(twitter);
        return items;
    }

    /**
     * Looks up a translated exhibitor field for the saved language and this exhibitor's rowid, and
     * hands defaultValue to Utils.getExhibitorTranslation.
     */
    @Override
    public String getTranslation(String fieldName, String defaultValue) {
        return Utils.getExhibitorTranslation(this, fieldName, defaultValue, language,
                exhibitorId);
    }

    /**
     * True when routePoints has at least one row; only one row is fetched.
     */
    private boolean areRoutesDefined() {
        return FMDatabase.queryHasResults(this,
                "SELECT rowId FROM routePoints LIMIT 1", null);
    }

    /**
     * Returns true when the text has none of the HTML markers <p, <div, <a or <span, and false as
     * soon as one is found. For example, plain "Visit us" gives true, and "<p>Hi</p>" gives false.
     * Matching is by substring, so <abbr also counts as <a.
     */
    private boolean isLinkifyRequired(String text) {
        boolean result = false;
        String[] stringsToCheck = new String[] {
                "<p", "<div", "<a", "<span"
        };
        for (String s : stringsToCheck) {
            if (text.contains(s)) {
                result = true;
                break;
            }
        }
        return !result;
    }


    /**
     * Rebuilds the menu each time it is prepared, as a single always-shown Favorite item whose
     * icon reflects the stored bookmark. onOptionsItemSelected therefore matches by that title,
     * not by an id.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuItem favorite = menu.add("Favorite");
        if (UserDatabase.isExhibitorBookmarked(this, exhibitorServerId)) {
            favorite.setIcon(Utils.getActionBarFavoriteSelectedDrawable(this));
        } else {
            favorite.setIcon(Utils.getActionBarFavoriteUnSelectedDrawable(this));
        }
        MenuItemCompat.setShowAsAction(favorite, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getTitle().equals("Favorite")) {
            toggleBookmark();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the action menu for a tapped handout, found by its permalink, and returns without a
     * menu when none matches. menuItems and listeners are parallel lists, so each label must be
     * added together with its listener to keep the indices aligned.
     */
    public static void handleHandoutAction(final Context ctx, final String url) {
        ArrayList<String> menuItems = new ArrayList<String>();
        ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();

        Cursor handout = FMDatabase.getDatabase(ctx).rawQuery(
                "SELECT exhibitorHandouts.serverId, exhibitors.serverId, exhibitorHandouts.name, exhibitors.name, exhibitorHandouts.permalink, exhibitorHandouts.type FROM "
                        + "exhibitorHandouts INNER JOIN exhibitors ON exhibitors.rowid = exhibitorHandouts.exhibitorId "
                        + "WHERE permalink = ?", new String[]
                { url });
        if (!handout.moveToFirst()) {
            handout.close();
            return;
        }
        final String handoutId = handout.getString(0);
        final String exhibitorId = handout.getString(1);
        final String handoutName = handout.getString(2);
        final String exhibitorName = handout.getString(3);
        final String permalink = handout.getString(4);
        final String handoutType = handout.getString(5);

        // The download record can be matched either by full URL or by the last path segment. For
        // example, a URL ending in /guide.pdf also matches the name guide.pdf.
        String cachedFilename = url.substring(url.lastIndexOf("/") + 1);
        final Cursor dl = UserDatabase.getDatabase(ctx).rawQuery(
                "SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?",
                new String[]
                { url, cachedFilename });

        // If a download record exists and completed is not null, Open is offered. If the record
        // exists but completed is null, neither Open nor Download is offered. If no record exists,
        // Download, and for mp3 also Stream, are offered unless leads settings block downloads.
        if (dl.moveToFirst()) {
            if (!dl.isNull(0)) {
                dl.getString(1);
                final String filePath = dl.getString(2);
                menuItems.add(SyncEngine.localizeString(ctx, "Open", "Open",
                        CAPTION_CONTEXT));
                listeners.add(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserDatabase.logAction(ctx, "Opening Exhibitor Handout",
                                exhibitorId, handoutId);
                        // A missing type is treated as PDF. When no app can handle the chooser
                        // intent, a localized alert asks the user to install a viewer. Types other
                        // than pdf or mp3 do nothing when opened.
                        if (handoutType == null || handoutType.equalsIgnoreCase("pdf")) {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                File file = new File(filePath);
                                i.setDataAndType(Uri.fromFile(file), "application/pdf");
                                ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
                            } catch (Exception e) {
                                new AlertDialog.Builder(ctx)
                                        .setTitle(
                                                SyncEngine.localizeString(ctx,
                                                        "pdfApplicationNotFound",
                                                        "Required Application Not Found",
                                                        CAPTION_CONTEXT))
                                        .setMessage(
                                                SyncEngine
                                                        .localizeString(ctx, "installPdfViewer",
                                                                "Please make sure you have installed an application to view files of this type."))
                                        .setNegativeButton(
                                                SyncEngine.localizeString(ctx, "OK"),
                                                null).create().show();
                            }
                        } else if (handoutType.equalsIgnoreCase("mp3")) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            File file = new File(filePath);
                            i.setDataAndType(Uri.fromFile(file), "audio/mp3");
                            ctx.startActivity(i);
                        }
                    }
                });
            }
        } else {
            // When lead settings block downloads, only the explanation dialog is shown, and the
            // menu may still offer Email or notes.
            if (SyncEngine.leadsPreventDownload(ctx)) {
                SyncEngine.leadsPreventDownloadDialog(ctx);
            } else {
                menuItems.add(SyncEngine.localizeString(ctx, "Download", "Download",
                        CAPTION_CONTEXT));
                listeners.add(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Runnable downloader = new Runnable() {
                            @Override
                            public void run() {
                                UserDatabase.logAction(ctx,
                                        "Downloading Exhibitor Handout",
                                        exhibitorId, handoutId);
                                DownloadsManager
                                        .addDownload(ctx, "exhibitorHandout",
                                                exhibitorId, exhibitorName,
                                                handoutId, handoutName, url);

                                Intent i = new Intent(ctx, Downloads.class);
                                ctx.startActivity(i);
                            }
                        };

                        // A locked feature runs the downloader only when the unlock result lists
                        // exhibitorHandouts among newFeatures. Otherwise the download starts once
                        // the connectivity check reports a connection.
                        if (SyncEngine.isFeatureLocked(ctx, "exhibitorHandouts", false)) {
                            SyncEngine.handleUnlock(ctx, "exhibitorHandouts",
                                    new SyncEngine.UnlockDelegate() {
                                        @Override
                                        public void unlockFinished(Context ctx,
                                                Boolean success,
                                                String[] newFeatures) {
                                            if (newFeatures != null) {
                                                for (String feature : newFeatures) {
                                                    if ("exhibitorHandouts".equals(feature)) {
                                                        downloader.run();
                                                    }
                                                }
                                            }
                                        }
                                    });
                        } else {
                            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                @Override
                                public void onConnectionEstablished() {
                                    downloader.run();
                                }
                            });
                        }
                    }
                });
                // Streaming opens the remote permalink as audio after a connectivity check,
                // without downloading it.
                if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
                    menuItems.add(SyncEngine.localizeString(ctx, "Stream", "Stream",
                            CAPTION_CONTEXT));
                    listeners.add(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                @Override
                                public void onConnectionEstablished() {
                                    try {
                                        UserDatabase.logAction(ctx,
                                                "Opening Exhibitor Handout",
                                                exhibitorId, handoutId);
                                        Intent i = new Intent();
                                        i.setAction(android.content.Intent.ACTION_VIEW);
                                        i.setDataAndType(Uri.parse(permalink), "audio/*");
                                        ctx.startActivity(i);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                }
                dl.close();
            }
        }

        // The email uses an empty recipient, a subject of the encoded handout name plus "from"
        // plus the exhibitor name, and the permalink as the body.
        if (SyncEngine.isFeatureEnabled(ctx, "emailExhibitorHandouts", true)) {
            menuItems.add(SyncEngine.localizeString(ctx, "Email", "Email",
                    CAPTION_CONTEXT));
            listeners.add(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UserDatabase.logAction(ctx, "Emailing Exhibitor Handout",
                            exhibitorId, handoutId);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("mailto:?subject="
                            + Uri.encode(handoutName) + "%20from%20"
                            + Uri.encode(exhibitorName) + "&body="
                            + Uri.encode(permalink)));
                    ctx.startActivity(i);
                }
            });
        }

        // A missing type always gets the notes button. A pdf gets it only while the
        // handoutsTakeNotes feature is on, which defaults to on.
        if (handoutType == null || (handoutType.equalsIgnoreCase("pdf") &&
                SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true))) {
            menuItems.add(PDFViewer
                    .getHandoutButtonText(ctx, handoutId,
                            "exhibitor", CAPTION_CONTEXT));
            listeners.add(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PDFViewer.handlePDFAction(ctx, handoutId, "exhibitor");
                }
            });
        }

        Utils.showHandoutMenu(ctx, menuItems, listeners);
    }

    /**
     * Builds the full category path by recursing through parentServerId first and joining each
     * level with " > ". For example, a category Snacks whose parent is Food gives Food > Snacks.
     * Each level's name is translated with its own rowid, and an unknown server id yields null.
     */
    private String getCategoryById(String catServerId) {
        String categoryName = null;
        Cursor catCursor = FMDatabase.getDatabase(this).rawQuery(
                "SELECT name, parentServerId, rowId FROM categories WHERE serverId = ?",
                new String[] { catServerId });
        if (catCursor.moveToFirst()) {
            String parentId = catCursor.getString(catCursor.getColumnIndex("parentServerId"));
            if ((parentId != null) && (parentId.length() > 0)) {
                categoryName = getCategoryById(parentId);
                categoryName += " > ";
            }
            String parentName = catCursor.getString(catCursor.getColumnIndex("name"));
            if (parentName != null) {
                parentName = Utils.getCategoryTranslation(this,
                        "name", parentName, language, catCursor.getString(2));
                if (categoryName == null) {
                    categoryName = parentName;
                } else {
                    categoryName += parentName;
                }
            }
        }
        return categoryName;
    }


    /**
     * Per-product row data loaded in onCreate. Sorting uses the bookmark flag and display text.
     */
    private class ExhibitorProduct implements Comparable {
        String serverId;
        String exhibitorId;
        String rowid;
        String displayText;
        String description;
        String imageUrl;
        boolean bookmarked;

        /**
         * Bookmarked products come first. A product that is not bookmarked returns 1 against a
         * bookmarked one, and -1 the other way round. Products with the same flag are ordered by
         * HumanComparer on their display text.
         */
        @Override
        public int compareTo(Object o) {
            ExhibitorProduct other = (ExhibitorProduct)o;
            if (bookmarked == other.bookmarked) {
                return HumanComparer.compareStringTo(displayText, other.displayText);
            } else if (other.bookmarked == bookmarked) {
                return 0;
            } else if (other.bookmarked) {
                return 1;
            }

            return -1;
        }
    }

}
