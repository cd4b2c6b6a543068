/*
 * Builds a paper's detail page in a WebView by filling a template from its `papers` row, its
 * linked speakers and the sessions that schedule it. `onCreate` settles the row id and queries the
 * row, then assigns and parses template blocks in page order. When body-on-demand is enabled and a
 * connection is confirmed, `AbstractBodyDownload` asks the server whether the stored body is
 * current and stores any newer one. Finishing the template is then left to that task's
 * `onPostExecute` rather than done in `onCreate`. Bookmark and visited toggles come back as
 * app-scheme link clicks. The download button's text is refreshed from `userDownloads` on start,
 * on download changes and after a body download.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class AbstractDetail extends FMTemplateTheme implements
        DownloadsManager.DownloadListener {
    public static final String CAPTION_CONTEXT = "Abstracts";
    /**
     * Starts as the "id" extra, is replaced by a lookup when a "serverId" extra is present, and is
     * finally re-read from the row itself.
     */
    long rowid;
    private Cursor abs;
    private String name;
    private String abstractServerId;
    private String abstractURL;
    boolean fullPaperIsDownload;
    /** Whether the body on demand is on its way; the page is shown when it comes. */
    private boolean bodyDownloading;

    /**
     * The no-argument constructor binds to the creating thread's looper, so the delayed runnables
     * in `handleDownloads` run on the activity's main thread.
     */
    Handler handler = new Handler();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "abstract", CAPTION_CONTEXT);

        Bundle extras = this.getIntent().getExtras();
        rowid = extras.getLong("id");

        // A "serverId" extra takes precedence over "id": the row whose serverId matches supplies
        // the rowid used by the main query.
        if (extras.containsKey("serverId")) {
            Cursor c = FMDatabase.getDatabase(this).rawQuery(
                    "SELECT rowid FROM papers WHERE serverId = ?",
                    new String[]{extras.getString("serverId")});
            c.moveToFirst();
            rowid = c.getLong(0);

            c.close();
        }

        SQLiteDatabase db = FMDatabase.getDatabase(this);

        // The column indexes read below follow this projection: 0 name, 1 body, 3 serverId, 5
        // fullPaper, 6 rowid, 7 authors, 9 number, 10 paperType, 11 bodyCRC32, 12 category, 13
        // subcategory.
        abs = db.query("papers", new String[]{"name", "body", "datePublished",
                        "serverId", "truncated", "fullPaper", "rowid", "authors",
                        "fullPaperIsDownload", "number", "paperType", "bodyCRC32",
                        "category", "subcategory", "embargoDate", "embargoType"},
                "rowid=?", new String[]{Long.toString(rowid)}, null, null, null);

        abs.moveToFirst();

        abstractServerId = abs.getString(3);
        setTimedId(abstractServerId);

        rowid = abs.getLong(6);

        // The fullPaper value serves as the download URL: link clicks are matched against it and
        // `userDownloads` is looked up by it.
        abstractURL = abs.getString(5);

        System.out.println("Found abstract with serverId: " + abstractServerId);

        setTimedAction("Abstract Detail");

        actionBar.setTitle(SyncEngine.localizeString(this, "Abstract",
                "Abstract", CAPTION_CONTEXT));

        try {
            // check if abstract is bookmarked
            if (UserDatabase.isAbstractBookmarked(this, abstractServerId)) {
                tpl.assign("BOOKMARKED", "bookmarked");
            } else {
                tpl.assign("BOOKMARKED", "");
            }

            if (abs.getString(0) != null) {
                name = abs.getString(0);
                tpl.assign("ABSTRACTTITLE", abs.getString(0));
            }
            // attributes ---------------
            boolean hasAttributes = false;
            // Each attribute row reuses ATTRNAME and ATTRVALUE and is parsed straight after
            // assignment. The enclosing attributes block is parsed only if at least one row was
            // added, and a whitespace-only number counts as absent.
            if (abs.getString(9) != null && abs.getString(9).trim().length() > 0) {
                tpl.assign("ATTRNAME", SyncEngine.localizeString(this,
                        "Number", "Number", CAPTION_CONTEXT));
                tpl.assign("ATTRVALUE", abs.getString(9));
                tpl.parse("main.attributes.row");
                hasAttributes = true;
            }

            if (abs.getString(12) != null && abs.getString(12).trim().length() > 0) {
                tpl.assign("ATTRNAME", SyncEngine.localizeString(this,
                        "Category", "Category", CAPTION_CONTEXT));
                tpl.assign("ATTRVALUE", abs.getString(12));
                tpl.parse("main.attributes.row");

                // Subcategory is checked only inside the category branch, so a subcategory without
                // a non-blank category is never shown.
                if (!abs.isNull(13) && abs.getString(13).trim().length() > 0) {
                    tpl.assign("ATTRNAME", SyncEngine.localizeString(this,
                            "Subcategory", "Subcategory", CAPTION_CONTEXT));
                    tpl.assign("ATTRVALUE", abs.getString(13));
                    tpl.parse("main.attributes.row");
                }
                hasAttributes = true;
            }
            if (hasAttributes) {
                tpl.parse("main.attributes");
            }

            // --- Bookmark code ---
            tpl.assign("URLSCHEME", SyncEngine.urlscheme(this));
            tpl.assign("SERVERID", abstractServerId);
            tpl.parse("main.bookmark");

            if (UserDatabase.isAbstractBookmarked(this, abstractServerId)) {
                tpl.assign("BOOKMARKED", "bookmarked");
            }

            // The visited toggle appears only when paperType is exactly "poster". VISITED is
            // assigned only for visited rows, so otherwise the block is parsed without that class.
            if (abs.getString(10) != null) {
                System.out.println(abs.getString(10));
                if (abs.getString(10).equals("poster")) {

                    if (UserDatabase.isAbstractVisited(this, abstractServerId)) {
                        tpl.assign("VISITED", "visited");
                    }
                    tpl.parse("main.visited");
                }
            }

            // ----download code---------------------
            if (abs.getString(5) != null) {

                abstractURL = abs.getString(5);
                tpl.assign("DOWNLOADURL", abs.getString(5));
                tpl.parse("main.download");
            }

            // --- Author code ---
            boolean hasAuthors = false;
            // Linked speakers come first, each as a link whose serverId and name are HTML-encoded,
            // so characters such as `<` or `&` in a name cannot break the markup. A null value
            // becomes an empty string.
            Cursor authors = FMDatabase.getDatabase(this)
                    .rawQuery(
                            "SELECT speakers.name, speakers.serverId FROM speakers INNER JOIN paperAuthors ON paperAuthors.speakerId = speakers.rowid INNER JOIN papers ON paperAuthors.paperId = papers.rowid WHERE papers.rowid = ?",
                            new String[]{Long.toString(rowid)});
            if (authors.getCount() > 0) {
                hasAuthors = true;
                while (authors.moveToNext()) {
                    tpl.assign("AUTHOR",
                            "<a href=\"speaker://" + htmlEncode(authors.getString(1))
                                    + "\">" + htmlEncode(authors.getString(0)) + "</a>");
                    tpl.parse("main.authors.author");
                }
            }

            // The free-text authors column is added as one more author entry after the linked
            // speakers, so both kinds can appear together.
            if (abs.getString(7) != null
                    && abs.getString(7).trim().length() > 0) {
                hasAuthors = true;
                tpl.assign(
                        "AUTHOR",
                        Utils.convertPlainTextToHtml(this, abs.getString(7)));
                tpl.parse("main.authors.author");
            }

            if (hasAuthors) {
                tpl.parse("main.authors");
            }

            // The stored embargo date is in seconds, while `Date` takes milliseconds; for example
            // 90 becomes 90000 ms. A failure here leaves `embargoDate` null for the embargo check.
            Date embargoDate = null;
            try {
                embargoDate = new Date(abs.getLong(abs.getColumnIndex("embargoDate")) * 1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            String embargoType = abs.getString(abs
                    .getColumnIndex("embargoType"));

            boolean isAbsEmbargoed = false;
            // An embargoed paper shows no body at all, whether stored or downloaded.
            isAbsEmbargoed = AbstractsList.isAbstractBodyEmbargoed(embargoDate, embargoType);

            if (!isAbsEmbargoed) {
                // check if abstractBodyOnDemand is enabled
                if (SyncEngine.isFeatureEnabled(this, "abstractBodyOnDemand", false)) {
                    // The task is created only after connectivity is confirmed. Its parameters are
                    // read from `abs` inside this callback.
                    ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
                        @Override
                        public void onConnectionEstablished() {
                            AbstractBodyDownload abd = new AbstractBodyDownload(AbstractDetail.this);
                            // create array list for serverId & Current Abstract's body & body CRC32
                            ArrayList<String> params = new ArrayList<String>(3);
                            params.add(abs.getString(3));

                            // current abstract body
                            params.add(abs.getString(1));

                            // send "0" as the CRC for empty bodies
                            if ((abs.getString(1) != null)
                                    && (abs.getString(1).length() > 0)) {
                                params.add(abs.getString(11));
                            } else {
                                params.add("0");
                            }

                            try {
                                // `bodyDownloading` is set only once `execute` has returned
                                // without throwing. If it throws, the action is logged and the
                                // stored body is shown instead.
                                abd.execute(params);
                                bodyDownloading = true;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                UserDatabase.logAction(AbstractDetail.this,
                                        "Error downloading abstract body",
                                        abstractServerId);
                                if (!abs.isNull(1)
                                        && abs.getString(1).trim().length() > 0) {
                                    tpl.assign(
                                            "BODYTEXT",
                                            Utils.convertPlainTextToHtml(
                                                    AbstractDetail.this,
                                                    abs.getString(1),
                                                    Linkify.EMAIL_ADDRESSES));
                                    tpl.parse("main.bodytext");
                                }
                            }
                        }
                    });
                } else {
                    // Without body-on-demand, a non-blank stored body is converted to HTML with
                    // email addresses linkified.
                    if ((abs.getString(1) != null) && abs.getString(1).trim().length() > 0) {
                        tpl.assign("BODYTEXT",
                                Utils.convertPlainTextToHtml(this, abs.getString(1), Linkify.EMAIL_ADDRESSES));
                        tpl.parse("main.bodytext");
                    }
                }
            }

            // show sessions for the abstract
            Cursor schedules = FMDatabase.getDatabase(this)
                    .rawQuery(
                            "SELECT title, schedules.serverId FROM sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowId INNER JOIN sessionPapers ON sessionPapers.sessionServerId = sessions.serverId WHERE paperServerId = ?",
                            new String[]{abstractServerId});
            boolean hasSessions = false;
            while (schedules.moveToNext()) {
                tpl.assign("SESSIONNAME", schedules.getString(0));
                tpl.assign("SESSIONURL",
                        SyncEngine.urlscheme(this) + "://event?event="
                                + schedules.getString(1));
                tpl.parse("main.sessions.session");
                hasSessions = true;
            }

            if (hasSessions) {
                tpl.parse("main.sessions");
            }

            // If the body task was already started, finishing is skipped here so the body block
            // can still be parsed first. `onPostExecute` then calls `finishParsingTemplate`.
            if (!bodyDownloading) {
                finishParsingTemplate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        abs.close();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The listener is also removed in `onStop`, so both pause and stop end the download
        // callbacks.
        DownloadsManager.removeListener(this);
    }

    /**
     * Returns true for the app-scheme toggle links and for speaker links, which do nothing. A
     * click on the full-paper URL is relaunched as `<scheme>://paper?url=` followed by the
     * unencoded URL. Anything else is left to the superclass.
     */
    protected boolean shouldOverrideUrlLoading(WebView webView, String url) {
        boolean handled = true;
        if (url.startsWith(SyncEngine.urlscheme(this) + "://toggleBookmark")) {
            toggleBookmark();
        } else if (url.startsWith(SyncEngine.urlscheme(this)
                + "://toggleVisit")) {
            toggleVisited();
        } else if (url.startsWith(SyncEngine.urlscheme(this)
                + "://speaker?speaker=")) {
            // speaker links are consumed without further action
        } else if (abstractURL != null && url.equals(abstractURL)) {
            FMUriLauncher.launchUri(this,
                    Uri.parse(SyncEngine.urlscheme(this) + "://paper?url="
                            + url));
        } else {
            handled = super.shouldOverrideUrlLoading(webView, url);
        }
        return handled;
    }

    /**
     * Called by `DownloadsManager` while registered. It only schedules the button-text refresh.
     */
    public void downloadsChanged() {
        handleDownloads();
    }

    /**
     * The state is re-read from `UserDatabase` after toggling, so the page class and the spoken
     * message follow the stored state. Invalidating the options menu makes `onPrepareOptionsMenu`
     * redraw the favorite icon.
     */
    public void toggleBookmark() {
        UserDatabase.toggleAbstractBookmark(this, name, abstractServerId);
        String message = null;
        if (UserDatabase.isAbstractBookmarked(this, abstractServerId)) {
            webView.loadUrl("javascript:$('#bookmark').addClass('bookmarked');");
            message = "Abstract Bookmarked";
        } else {
            webView.loadUrl("javascript:$('#bookmark').removeClass('bookmarked');");
            message = "Abstract Unbookmarked";
        }
        speakText(message);

        supportInvalidateOptionsMenu();
    }

    /**
     * Mirrors `toggleBookmark` for the visited flag. No menu refresh is needed because the menu
     * shows only the favorite item.
     */
    public void toggleVisited() {
        UserDatabase.toggleAbstractVisit(this, abstractServerId);
        String message = null;
        if (UserDatabase.isAbstractVisited(this, abstractServerId)) {
            webView.loadUrl("javascript:$('#visited').addClass('visited');");
            message = "Abstract Visited";
        } else {
            webView.loadUrl("javascript:$('#visited').removeClass('visited');");
            message = "Abstract Unvisited";
        }
        speakText(message);
    }

    private static String htmlEncode(String value) {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }

    /**
     * The text is placed inside a single-quoted JavaScript string literal. It is applied to every
     * element with the `js-download-btn-text` class.
     */
    private void updateDownloadButtonText(String text) {
        webView.loadUrl("javascript:$('.js-download-btn-text').text('" + text
                + "');");
    }

    /**
     * `doInBackground` runs off the main thread and does the network and database work.
     * `onPostExecute` runs on the main thread and touches `tpl`.
     */
    private class AbstractBodyDownload extends
            AsyncTask<ArrayList<String>, Void, String> {
        Context ctx = null;

        public AbstractBodyDownload(Context context) {
            this.ctx = context;
        }

        /**
         * Expects one list in the order serverId, stored body, CRC. The stored body is the result
         * unless the server returns a different one, so network or JSON errors fall back to it.
         */
        protected String doInBackground(ArrayList<String>... paramsIn) {
            String abstractBody = "";

            String serverId = paramsIn[0].get(0);
            abstractBody = paramsIn[0].get(1);
            String currentBodyCRC32 = paramsIn[0].get(2);

            String reqUrl = "http://"
                    + SyncEngine.getServerUrl(AbstractDetail.this)
                    + "/" + SyncEngine.abbreviation(AbstractDetail.this)
                    + "/abstract_body_on_demand?id="
                    + serverId + "&body_crc32="
                    + currentBodyCRC32;

            // Check crc32 serverside and download abstractBody if
            // mismatch occurs
            try {
                HttpURLConnection c = null;

                c = (HttpURLConnection) new URL(reqUrl).openConnection();

                // Allows 30 seconds to connect and 60 seconds per read.
                c.setConnectTimeout(30 * 1000);
                c.setReadTimeout(60 * 1000);
                c.setRequestMethod("GET");
                c.addRequestProperty("Content-Type", "application/json");
                c.setDoInput(true);

                c.connect();

                StringBuilder builder = new StringBuilder();
                String oneLine;
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), "UTF-8"));
                // `readLine` strips line endings, so each line is rejoined with '\n' before the
                // whole text is parsed as one JSON object.
                while ((oneLine = reader.readLine()) != null) {
                    builder.append(oneLine).append('\n');
                }
                JSONObject obj = new JSONObject(builder.toString());

                // On "no match", the new body and CRC are saved to `papers` by serverId and the
                // new body is returned. On "match", or any other status, the stored body is
                // returned. A missing key makes `getString` throw, which the catch below absorbs.
                if (obj.getString("status").equals("no match")) {
                    String newBodyCRC32 = obj.getString("new_body_crc32");
                    abstractBody = obj.getString("body");

                    FMDatabase.getDatabase(ctx)
                            .execSQL(
                                    "UPDATE papers SET bodyCRC32 = ?, body = ? WHERE serverId = ?",
                                    new String[]{newBodyCRC32, abstractBody,
                                            serverId});
                    return abstractBody;
                } else if (obj.getString("status").equals("match")) {
                    // body has not changed from what we have
                    return abstractBody;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return abstractBody;
        }

        @Override
        protected void onPostExecute(String abstractBody) {
            // A null or blank body adds no body block, but the page is still finished and the
            // download label refreshed.
            if (abstractBody != null
                    && abstractBody.trim().length() > 0) {
                tpl.assign(
                        "BODYTEXT",
                        Utils.convertPlainTextToHtml(
                                AbstractDetail.this,
                                abstractBody,
                                Linkify.EMAIL_ADDRESSES));
                tpl.parse("main.bodytext");
            }
            finishParsingTemplate();
            handleDownloads();
        }
    }

    @Override
    protected void onStart() {
        // Registers before the superclass start and then refreshes the label, so a download
        // finished while the activity was stopped is reflected.
        DownloadsManager.addListener(this);

        super.onStart();

        handleDownloads();
    }

    @Override
    protected void onStop() {
        DownloadsManager.removeListener(this);

        super.onStop();
    }

    /**
     * Runs 100 ms later on the main thread. A URL with no `userDownloads` row leaves the button
     * text unchanged. A completed value of 1 shows "Open" and any other value shows "Downloading".
     */
    private void handleDownloads() {
        handler.postDelayed(new Runnable() {
            public void run() {
                if (abstractURL != null && abstractURL.length() > 0) {
                    Cursor c = UserDatabase.getDatabase(AbstractDetail.this)
                            .rawQuery(
                                    "SELECT completed FROM userDownloads WHERE url = ?",
                                    new String[]{abstractURL});
                    if (c.moveToFirst()) {
                        if (c.getInt(0) == 1) {
                            updateDownloadButtonText(SyncEngine.localizeString(
                                    AbstractDetail.this, "Open", "Open",
                                    CAPTION_CONTEXT));
                        } else {
                            updateDownloadButtonText(SyncEngine.localizeString(
                                    AbstractDetail.this, "Downloading",
                                    "Downloading", CAPTION_CONTEXT));
                        }
                    }
                    c.close();
                }
            }
        }, 100);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on each invalidation, so the favorite icon reflects the current
        // bookmark state.
        menu.clear();

        android.view.MenuItem favoriteItem = menu.add("Favorite");
        if (UserDatabase.isAbstractBookmarked(this, abstractServerId)) {
            favoriteItem.setIcon(Utils
                    .getActionBarFavoriteSelectedDrawable(this));
        } else {
            favoriteItem.setIcon(Utils
                    .getActionBarFavoriteUnSelectedDrawable(this));
        }

        MenuItemCompat.setShowAsAction(favoriteItem,
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The item is identified by its title, so this string must match the one used in
        // `onPrepareOptionsMenu`.
        if (item.getTitle().equals("Favorite")) {
            toggleBookmark();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
