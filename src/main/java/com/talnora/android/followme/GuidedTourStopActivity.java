/*
 * Shows one stop of a guided tour as a themed HTML page, with arrow buttons to move to the
 * neighbouring stop and an optional audio player for the stop's first asset. onCreate looks up the
 * tour and the stop from the intent extras, then starts ParseTemplateTask. Its background step
 * builds the template, fills it with the stop's fields and starts the audio setup; its UI-thread
 * step loads the resulting HTML into the WebView. Links tapped in the page are intercepted and
 * turned into map, booth or generic URI launches. Audio is prepared asynchronously from a locally
 * cached file, and once it is ready a self-reposting runnable keeps the seek bar and time labels
 * current until the activity is destroyed.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.GuidedTour;
import com.talnora.android.followme.DataTypes.GuidedTourStop;
import com.talnora.android.followme.DataTypes.GuidedTourStopAsset;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GuidedTourStopActivity extends TimedDualPaneActivity implements
    MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {

    /**
     * Static cache shared by every instance of this activity. It maps tplName to the assembled
     * HTML source and tplName + "css" to the processed stylesheet, so the theme JSON is parsed
     * only on the first stop opened in the process.
     */
    static HashMap<String, String> cachedHTML = new HashMap<String, String>();
    GuidedTour tour;
    GuidedTourStop guidedTourStop;
    GuidedTourStop previousGuidedTourStop;
    /**
     * Zero-based index into the tour's stop list. It stays 0 when the intent carries no
     * "stopNumber" extra.
     */
    int stopNumber;
    private WebView webView;
    String URL;
    /**
     * Vertical offset the WebView is scrolled to in onPageFinished. Nothing in this class assigns
     * it, so it stays 0 here.
     */
    protected int scrollPosition;
    protected boolean fullyLoaded = false;
    ProgressDialog progressDialog;
    String placeId;
    protected Template tpl;
    protected String src;
    /**
     * First asset of the current stop, or null when the stop has none. It supplies the icon image
     * and the audio URL.
     */
    GuidedTourStopAsset assets;
    MediaPlayer mediaPlayer;
    /**
     * Stays false from initMediaPlayerControls until initMediaPlayer has set a data source; the
     * play, rewind and forward handlers ignore taps while it is false.
     */
    boolean audioControlsEnabled;
    
    SeekBar seekBar;
    
    /**
     * Runs on the UI thread twice a second after the first onPrepared and keeps reposting itself
     * even while mediaPlayer is null, until onDestroy removes it.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // When mediaPlayer is null the body is skipped, but the repost at the end still runs,
            // so polling continues until onDestroy.
            if (mediaPlayer != null) {
                try {
                    findViewById(R.id.loadingAudioTv).setVisibility(View.GONE);
                    findViewById(R.id.tvLeft).setVisibility(View.VISIBLE);
                    findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
                    findViewById(R.id.seekBar1).setVisibility(View.VISIBLE); 
                    // The seek bar's max is the duration in milliseconds (set in onPrepared), so
                    // the current position in milliseconds maps directly onto its progress. This
                    // setProgress is not user-initiated, so the seek bar listener does not seek in
                    // response.
                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                    ((TextView)findViewById(R.id.tvLeft)).setText(getTimeASReadableString(mediaPlayer.getCurrentPosition()));
                } catch (NullPointerException npe) {}
            }
            handler.postDelayed(this, 500);
        }
    }; 
	
    protected String tplName = "tour_stop";
    Handler handler = new Handler();
    
    /**
     * Width and height in pixels passed to Utils.resizeDrawable for every player button icon.
     */
    int imgSize = 50;
    ImageView playButton;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.guided_tour_stop);

        webView = (WebView) findViewById(R.id.webview);
        webView.setBackgroundColor(0x00000000);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(true);

        // The dialog stays up until the WebView reports a finished page or a load error; see
        // dismissProgressDialog.
        progressDialog = ProgressDialog.show(GuidedTourStopActivity.this,
                SyncEngine.localizeString(this, "Loading..."), null, true);
        progressDialog.setCancelable(true);

        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("stopNumber")) 
            stopNumber = extras.getInt("stopNumber");
        
        tour = GuidedToursHelper.getGuidedTour(this, extras.getString("tourId"));
        // The stop list is fetched from the tour again below rather than kept in a local variable.
        // The index must be within range of that list.
        guidedTourStop = tour.getTourStops(this).get(stopNumber);
        actionBar.setTitle(guidedTourStop.name);
        
        // The first stop has no predecessor, so previousGuidedTourStop stays null; parseTemplate
        // and the directions link depend on that.
        if (stopNumber > 0) 
            previousGuidedTourStop = tour.getTourStops(this).get(stopNumber - 1);

        // Rebuilds the action bar so the back and forward arrows reflect stopNumber and the tour's
        // stop count.
        supportInvalidateOptionsMenu();    
        
        new ParseTemplateTask().execute();
    }

			
    /**
     * Called by MediaPlayer once prepareAsync completes. It sizes the seek bar to the track, shows
     * the total length, and starts the progress polling loop.
     */
    public void onPrepared(MediaPlayer mediaPlayer) {
        seekBar.setMax(mediaPlayer.getDuration());
        ((TextView)findViewById(R.id.tvRight)).setText(getTimeASReadableString(mediaPlayer.getDuration()));
        runOnUiThread(progressRunnable);
    }
    
    /**
     * Besides driving the player, start and pause swap the play button icon so it always shows the
     * action that the next tap will take.
     */
    public void start() {
        mediaPlayer.start();
        playButton.setImageDrawable(Utils.resizeDrawable(this, R.drawable.pause, imgSize, imgSize));        
    }

    public void pause() {
        mediaPlayer.pause();
        playButton.setImageDrawable(Utils.resizeDrawable(this, R.drawable.play, imgSize, imgSize));        
    }

    /**
     * The MediaPlayerControl getters below call mediaPlayer directly; only isPlaying checks for a
     * null player.
     */
    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        if(mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * A fixed 0 is reported here because the source is a local file, not a stream.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

	/**
	 * Uses the theme background image named in the "themeBackground" preference, resolved under
	 * the app's files directory. It falls back to the bundled cloth drawable when the preference
	 * is absent or the file does not exist.
	 */
	private void styleAudioLayout() {
        RelativeLayout audioLayout = (RelativeLayout)findViewById(R.id.audio_layout);
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Activity.MODE_PRIVATE);
        if (prefs.contains("themeBackground")) {
            String path = ShellUtils.getFilesDir(this) + "/" + prefs.getString("themeBackground", null);
            File f = new File(path);
            if (f.exists()) {
                audioLayout.setBackgroundDrawable(Drawable.createFromPath(path));
            } else {
                audioLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcloth));
            }
        } else { 
            audioLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcloth));
        }
    }
	
    /**
     * Called from ParseTemplateTask.doInBackground, so the WebView changes are posted to the UI
     * thread while the template source is built on the worker thread.
     */
    public void setupTemplate() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                GuidedTourStopActivity.this.webView.setBackgroundColor(0x00000000);
                
                webView.setWebViewClient(new HTMLViewWebViewClient());
                WebSettings webSettings = webView.getSettings();
                webSettings.setAllowFileAccess(true);
            }
        });
        try {
            String css;
            // On a cache hit, both the HTML and the CSS come from the static map and the theme
            // JSON is not read again.
            if (cachedHTML.containsKey(tplName)) {
                src = cachedHTML.get(tplName);
                css = cachedHTML.get(tplName + "css");
            } else {

                JSONObject tplSource = new JSONObject(SyncEngine.getThemeData(this));

                String footer = tplSource.optString("footer");
                css = SyncEngine.getThemeCSS(this);
                
                JSONObject templates = tplSource.getJSONObject("templates");
                                
                String header = tplSource.optString("header");
                String body = templates.getString(tplName);
                
                // The page source is header, template body and footer joined in that order. Header
                // and footer fall back to optString's empty default when absent, but a missing
                // "templates" object or template entry throws JSONException.
                src = header + body + footer;
                
                JSONObject resources = tplSource.optJSONObject("resources");
                if (resources != null) {
                    Iterator<String> iter = resources.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String newUrl = SyncEngine.getThemeResourceURL(this, key);
                        newUrl = "file:///" + newUrl;
                        src = src.replace("[[" + key + "]]", newUrl);
                        css = css.replace("[[" + key + "]]", newUrl);
                    }
                }

                // Below API 16 the icon styling is stripped. Because "." does not match a newline,
                // each regex removes from the match start to the last quote or character on the
                // same line. The appended rule then hides the icon pseudo-elements that remain.
                if (android.os.Build.VERSION.SDK_INT < 16) {
                    src = src.replaceAll("(class=\"icon.*\")", "");
                    css = css.replaceAll("(\\.icon-right:before.*)", "");

                    css = css + ".table a:after, .list a:after, .btn-accordion:after, [class*=\" icon-\"]:before, [class*=\" icon-\"], [class^=\"icon-\"]:before {display: none;}"; 
                }
                
                // Only the fully processed results are cached, so later stops reuse the
                // placeholder and API-level rewrites without redoing them.
                cachedHTML.put(tplName, src);
                cachedHTML.put(tplName + "css", css);
            }

            tpl = new Template(src);
            tpl.assign("CSS", css);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        
    }
	
    private boolean areRoutesDefined() { 
        // Routing is offered only if the routePoints table holds at least one row; LIMIT 1 keeps
        // the check to a single row.
        String qry = "SELECT rowId FROM routePoints LIMIT 1";
        return FMDatabase.queryHasResults(this, qry, null);
    }
    
    /**
     * Forwards link taps to the activity's own handler. It also hides the page while it loads and
     * reveals it, together with the audio bar, only when loading finishes.
     */
    private class HTMLViewWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url) {
            if (GuidedTourStopActivity.this.shouldOverrideUrlLoading(view, url)) {
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            try {
                String template = URL;
            } catch (Exception e) {
                e.printStackTrace();
            }

            fullyLoaded = false;
            // The view is kept hidden until onPageFinished, so a half-rendered page is never
            // shown.
            view.setVisibility(View.GONE);
            super.onPageStarted(view, url, favicon);
        }
        /**
         * Clears the field after dismissing, so the method can run from both onPageFinished and
         * onReceivedError without dismissing twice. An IllegalArgumentException from dismiss is
         * only printed.
         */
        public void dismissProgressDialog() {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissProgressDialog();
            super.onPageFinished(view, url);
            fullyLoaded = true;
            // The scroll is applied after loading, because scrolling an empty WebView would have
            // no content to move across.
            webView.scrollTo(0, scrollPosition);
            view.setVisibility(View.VISIBLE);
            // The audio bar is styled and shown only after a successful load; onReceivedError
            // leaves it in its previous state.
            styleAudioLayout();
            findViewById(R.id.audio_layout).setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            dismissProgressDialog();
            fullyLoaded = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every call. The item titles double as identifiers
        // that onOptionsItemSelected matches on.
        menu.clear();
        
        MenuItem left;
        if (stopNumber > 0) {
            left = menu.add("leftActive");
            left.setIcon(Utils.getActionBarDrawable(this, R.drawable.back_small_white_2x));
        } else {
            left = menu.add("leftDeactivated");
            left.setIcon(Utils.getActionBarDrawable(this, R.drawable.back_small_gray_2x));            
        }
        MenuItemCompat.setShowAsAction(left, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        
        MenuItem right;
        // Forward is active only before the last stop: with 5 stops, stopNumber 4 fails 4 < 4, so
        // the gray arrow is shown.
        if (stopNumber < (tour.getTourStopCount() - 1)) {
            right = menu.add("rightActive");
            right.setIcon(Utils.getActionBarDrawable(this, R.drawable.forward_small_white_2x));
        } else {
            right = menu.add("rightDeactivated");
            right.setIcon(Utils.getActionBarDrawable(this, R.drawable.forward_small_gray_2x));
        }
        MenuItemCompat.setShowAsAction(right, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    /**
     * A tap on an active arrow opens a new instance of this activity for the neighbouring index
     * and finishes this one. Taps on gray arrows are swallowed, and any other item goes to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getTitle().equals("leftActive") || item.getTitle().equals("rightActive")) {
            if (item.getTitle().equals("leftActive")) {
                if (stopNumber > 0) {
                    // The bounds are checked again here, so a stale menu cannot produce an
                    // out-of-range index.
                    Intent i = new Intent(GuidedTourStopActivity.this, GuidedTourStopActivity.class);
                    i.putExtra("tourId", tour.serverId);
                    i.putExtra("stopNumber", stopNumber - 1);
                    startActivity(i);
                    finish();
                }
            } else if (item.getTitle().equals("rightActive")) {
                if (stopNumber < (tour.getTourStopCount() - 1)) {
                    Intent i = new Intent(GuidedTourStopActivity.this, GuidedTourStopActivity.class);
                    i.putExtra("tourId", tour.serverId);
                    i.putExtra("stopNumber", stopNumber + 1);
                    startActivity(i);
                    finish();
                }
            }
        } else if (item.getTitle().equals("leftDeactivated") || item.getTitle().equals("rightDeactivated")) {
            // do nothing!
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Always returns true, so the WebView never navigates away from the generated page itself. A
     * link whose URL is exactly "{EXHIBITORURL}" does nothing.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.equals("{EXHIBITORURL}")) {

        } else if (url.startsWith(getString(R.string.fm_shortcode) + "://exhibitorSearch")) {
            Intent map = new Intent(this, TileMap.class);

            // The exhibitorSearch link is emitted by parseTemplate only when the previous stop
            // exists and has a booth, and this branch relies on that.
            Booth startBooth = previousGuidedTourStop.booth;
            Booth endBooth = guidedTourStop.booth;

            HashMap<String, Booth> booths = new HashMap<String, Booth>();
            booths.put("startBooth", startBooth);
            booths.put("endBooth", endBooth);

            // The start booth's row id is committed to preferences before the map opens, and the
            // map is opened on the previous stop's place.
            SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Activity.MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();
            e.putLong("selectedBooth", startBooth.rowid);
            e.commit();

            map.putExtra("id", getPlaceRowid(previousGuidedTourStop.booth.placeServerId));
            map.putExtra("booths", booths);
            map.putExtra("skipPopup", true);

            startActivity(map);
        } else if (url.startsWith(getString(R.string.fm_shortcode) + "://booth") && guidedTourStop.hasBooth()) {

            // A booth link first tries a map intent for the stop's booth. If Places returns null,
            // it falls through to the generic URI launcher.
            Intent i = Places.handleMapAction(this, guidedTourStop.booth.placeServerId, guidedTourStop.booth.serverId);

            if (i != null) {
                startActivity(i);
                return true;
            }

            FMUriLauncher.launchUri(this, Uri.parse(url));
        } else {
            FMUriLauncher.launchUri(this, Uri.parse(url));
        }

        return true;
    }

    /**
     * Looks up the local row id of a place by its server id. The result is 0 when no row matches.
     */
    public long getPlaceRowid(String placeServerId) {
        long result = 0;

        SQLiteDatabase db = FMDatabase.getDatabase(this);

        Cursor c = db.rawQuery("SELECT rowId FROM places WHERE serverId = ?",
            new String[] {placeServerId});
        if (c.moveToFirst()) {
            result = c.getLong(c.getColumnIndex("rowid"));
        }
        return result;
    }

    
    private void parseTemplate() {
        // assets stays null when the stop has no assets, so the icon block below is then skipped.
        // The icon is also skipped while the image file is not yet cached.
        if (guidedTourStop.getTourStopAssets(this) != null && guidedTourStop.getTourStopAssets(this).size() > 0) 
            assets = guidedTourStop.getTourStopAssets(this).get(0);
            if (assets != null && assets.isImageCached(this)) {
                tpl.assign("ICONSRC", assets.getImageUrl());
                tpl.parse("main.icon");
            }
        
        // Each optional section assigns its variables and then parses its own sub-block, and
        // "main" is parsed last so the filled sub-blocks are included in it.
        tpl.assign("NAME", guidedTourStop.name);
        
        if (guidedTourStop.description != null && guidedTourStop.description.length() > 0) {
            tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, guidedTourStop.description, Linkify.EMAIL_ADDRESSES));
            tpl.parse("main.description");
        }
        
        // The exhibitor row appears only with an exhibitor id and a non-empty name. Its link uses
        // the app's own URL scheme and is handled by the UI code that launches URIs.
        if (guidedTourStop.exhibitorId != null) {
            String exhName = guidedTourStop.getExhibitorName(this);
            if ( exhName != null && exhName.length() > 0) {
                tpl.assign("EXHIBITOR", exhName);
                tpl.assign("EXHIBITORURL", getString(R.string.fm_shortcode) + "://exhibitor?exhibitor=" + guidedTourStop.exhibitorId);
                tpl.parse("main.exhibitor");
            }
        }

        // Directions need five conditions: this stop has a booth, the mapRouting feature is on,
        // route points exist, a previous stop exists, and that stop also has a booth.
        if (guidedTourStop.hasBooth() && 
            SyncEngine.isFeatureEnabled(this, "mapRouting", false) &&
            areRoutesDefined() &&
            previousGuidedTourStop != null && 
            previousGuidedTourStop.hasBooth()) {

            tpl.assign("DIRECTIONS", SyncEngine.localizeString(this, "Get Directions From") + " \"" + previousGuidedTourStop.name + "\"");
            tpl.assign("DIRECTIONSURL", getString(R.string.fm_shortcode) + "://exhibitorSearch?startBooth=" + guidedTourStop.boothId);
            tpl.parse("main.directions");
        }
        
        tpl.parse("main");
    }
    
    /**
     * Sets the button icons and leaves the controls disabled. They are enabled only once
     * initMediaPlayer has set a data source on a new player.
     */
    public void initMediaPlayerControls() {
        playButton = ((ImageView)findViewById(R.id.playButton));
        playButton.setImageDrawable(Utils.resizeDrawable(this, R.drawable.play, imgSize, imgSize));        
        
        ImageButton rewindButton = ((ImageButton)findViewById(R.id.rewindButton));
        rewindButton.setImageDrawable(Utils.resizeDrawable(this, R.drawable.rewind, imgSize, imgSize));
        
        ImageButton fastForwardButton = ((ImageButton)findViewById(R.id.fastForwardButton));
        fastForwardButton.setImageDrawable(Utils.resizeDrawable(this, R.drawable.fastforward, imgSize, imgSize));
        
        audioControlsEnabled = false;        
    }
    
    public void initMediaPlayer(String path) {
        Uri.parse(ImageCaching.localPathForURL(this, path, true));
        
        // Any earlier player is released before a new one is created for this path.
        if (mediaPlayer != null)
            mediaPlayer.release();
        
        
        
        boolean dataSourceSet = false;
        try {
            mediaPlayer = new MediaPlayer();
            // The file is opened from the local cache path for the URL, and its descriptor is
            // handed to the player. The stream is closed once setDataSource returns.
            FileInputStream fileInputStream = new FileInputStream(ImageCaching.localPathForURL(this, path, true));
            mediaPlayer.setDataSource(fileInputStream.getFD());
            dataSourceSet = true;
            fileInputStream.close();
        } catch (IllegalStateException e) {
            Log.d("debug", "IllegalStateException: " + e.getMessage());
        } catch (IOException e) {
            Log.d("debug", "IOException: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.d("debug", "IllegalArgumentException: " + e.getMessage());
        } catch (SecurityException e) {
            Log.d("debug", "SecurityException: " + e.getMessage());
        }
        // On any caught failure, the new player is released and cleared and the method returns.
        // The listeners and seek bar stay unset and the controls stay disabled.
        if (!dataSourceSet) {
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        mediaPlayer.setOnPreparedListener(this);
        // Preparation runs asynchronously; onPrepared is called when it is done.
        mediaPlayer.prepareAsync();  
        
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.d("debug", "onCompletion");
            }
        });
                
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener; the error is only logged.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("debug", "ERROR What: " + what + " Extra: " + extra);
                return true;
            }
        });
            
        seekBar = (SeekBar)findViewById(R.id.seekBar1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek the player. The programmatic updates from
                // progressRunnable arrive with fromUser false and are ignored here.
                if (mediaPlayer != null && fromUser) {
                    mediaPlayer.seekTo(progress);
                    seekBar.setProgress(progress);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        audioControlsEnabled = true;
    }
     
    /**
     * Runs on the ParseTemplateTask worker thread. The button setup is posted to the UI thread at
     * once, and the player is created on the UI thread later, either after the file is cached or
     * immediately if it already is.
     */
    private void setupAudioControls() {
        if (assets != null && assets.audioURL != null) {
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Waits a third of a second before posting initMediaPlayer to the UI
                        // thread; an interrupt only cuts the wait short.
                        sleep(333);
                    } catch (InterruptedException e) {
                    }
                    // Stuff that updates the UI
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initMediaPlayer(assets.audioURL);
                        }
                    });
                }
            };

            runOnUiThread(new Runnable() {
                @Override
                public void run() { 
                    initMediaPlayerControls();
                }
            });
        
            // If the audio is not downloaded yet, a high-priority cache request starts the thread
            // from its completion callback.
            if (ImageCaching.imageDownloaded(this, assets.audioURL)) {
                thread.start();
            } else {
                ImageCaching.cacheHighPriorityURL(this, assets.audioURL, new ImageCaching.Delegate() {
    
                    @Override
                    public void imageCached(String url) {
                        thread.start();
                    }
                });
            }
        }
    }
    
    @Override
    public void onPause() {
        // Playback is paused when the activity leaves the foreground; it does not resume
        // automatically.
        if (assets != null && assets.audioURL != null) {
            if (isPlaying())
                pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stopping the polling loop first keeps the runnable from touching views after the player
        // is released.
        handler.removeCallbacks(progressRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
    
    /**
     * Formats milliseconds for display. From API 9 it shows minutes and seconds: 125000 ms gives 2
     * minutes and 125 - 120 = 5 seconds, so "02 : 05". Older versions show hours and minutes
     * instead, so the same input gives "0 : 2".
     */
    private String getTimeASReadableString(int time) {
        String result = "";
        if (android.os.Build.VERSION.SDK_INT > 8) {
            result = String.format("%02d : %02d", 
                            TimeUnit.MILLISECONDS.toMinutes(time),
                            TimeUnit.MILLISECONDS.toSeconds(time) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))
                            );            
        } else {
            int min = (time / 60000) % 60;
            int hrs = (time / 3600000) % 24;
            result = hrs + " : " + min;
        }
        return result;
    }
    
    /**
     * Toggles between playing and paused. It does nothing until a player exists and the controls
     * are enabled.
     */
    public void playButton(View v) {
        if (mediaPlayer != null && audioControlsEnabled) {
            if (mediaPlayer.isPlaying()) {
                pause();
            } else {
                start();
            }
        }
    }

    public void rewindButton(View v) {
        if (mediaPlayer != null && audioControlsEnabled) {
            // Jumps back 15 seconds from the current position.
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 15000);
        }
    }
            
    public void forwardButton(View v) {
        if (mediaPlayer != null && audioControlsEnabled) {
            // Jumps ahead 15 seconds from the current position.
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 15000);
        }
    }
            
    protected class ParseTemplateTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            // Clears any previous page and hides the view on the UI thread before the background
            // build starts.
            webView.loadUrl("about:blank");
            webView.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... unused) {
            setupTemplate();
            parseTemplate();
            setupAudioControls();
            
            String html = null;
            try {
                // If the template throws IllegalStateException, html stays null and onPostExecute
                // loads nothing, which leaves the progress dialog showing.
                html = tpl.out();
            } catch (IllegalStateException e) {
            }

            return html;
        }

        @Override
        public void onPostExecute(String html) {
            if (html != null) {
                webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

                webView.getSettings().setJavaScriptEnabled(true);

                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        }
    }
}
