/*
 * Lists the tracks of one type at the top level, or the children of a parent track. A track is
 * kept only if, together with the tracks already selected, it still matches a schedule; tapping a
 * track drills down. onCreate reads the extras, sets the title and header captions, and calls
 * reloadCachedTracks, which fills cachedTracks. The adapter and click handler index cachedTracks
 * by row position, and if no track survives the filter the user is sent to Events. onResume
 * installs the adapter and handler: a track with child tracks that have sessions opens the next
 * level with that track as parent. Otherwise the tapped track joins the selection and the user
 * goes to further filtering while types remain, or else to Events.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class TracksListActivity extends TimedDualPaneActivity {
    /**
     * Saved language preference, possibly null, used by getTrackTitle for translated titles.
     */
    String language;
    /**
     * Maps a track type to the chosen track's server id, filled in one level at a time; it is
     * never null once onCreate has run.
     */
    HashMap<String, String> selectedTracks;
    /**
     * Server ids of the listed tracks in display order; a row position indexes straight into this
     * list.
     */
    ArrayList<String> cachedTracks;
    String sessionType;
    String trackType;
    String parentTrack;
    /**
     * When true, drilling down reuses TracksListActivity instead of TracksFilterActivity, and the
     * "Browse By Day" row is shown.
     */
    boolean singleTrack;
    private static final String CAPTION_CONTEXT = "Events";
    private static final String NULL_TRACK_TYPE = "track";   // Comes from DB, do not translate

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tracks);        
        language = ShellUtils.getSharedPreferences(TracksListActivity.this, "Prefs", 0).getString("language", null);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            trackType = extras.getString("trackType");
            selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");
            parentTrack = extras.getString("parentTrack");
            sessionType = extras.getString("type");
            // getBoolean yields false when the extra is missing.
            singleTrack = extras.getBoolean("singleTrack");
        }
        
        if(selectedTracks == null) {
           selectedTracks = new HashMap<String, String>();
        }

        // The title is the selected track's own title only when exactly one track is selected and
        // it sits under the "track" key. Otherwise it is the translated type name, or the generic
        // Tracks caption for the untyped value or no type.
        if (singleTrack && selectedTracks.size() == 1 && selectedTracks.get("track") != null) {
            actionBar.setTitle(getTrackTitle(this, selectedTracks.get("track")));
        } else {
            if(trackType != null && !trackType.equals(NULL_TRACK_TYPE) ) {
                actionBar.setTitle(SyncEngine.localizeString(this, Utils.getTrackTypeTranslation(this, trackType), Utils.getTrackTypeTranslation(this, trackType), CAPTION_CONTEXT ));
            } else {
                actionBar.setTitle(SyncEngine.localizeString(this, "Tracks", "Tracks", CAPTION_CONTEXT));                
            }
        }
                
        TextView browseBy = (TextView)findViewById(R.id.list_header_title);
        if(parentTrack != null) {       
            browseBy.setText(SyncEngine.localizeString(this, "Browse by %%Sub-Track%%", "Browse by %%Sub-Track%%", CAPTION_CONTEXT ));
        } else {
            browseBy.setText(SyncEngine.localizeString(this, "Browse by %%Track%%", "Browse by %%Track%%", CAPTION_CONTEXT));
        }
        browseBy.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
        
        TextView browseByDay = (TextView)findViewById(R.id.list_complex_title);
        browseByDay.setText(SyncEngine.localizeString(this, "Browse By Day", "Browse By Day", CAPTION_CONTEXT));
        
        // Outside singleTrack mode the header, day row, background and alerts header are hidden,
        // leaving only the list. In that mode the day row is styled and wired to browseByDay
        // instead.
        if(!singleTrack) {
            browseByDay.setVisibility(View.GONE);
            browseBy.setVisibility(View.GONE);
            findViewById(R.id.background).setVisibility(View.GONE);
            findViewById(R.id.generic_list_row_layout).setVisibility(View.GONE);
            findViewById(R.id.alerts_list_header_layout).setVisibility(View.GONE);
        } else {
            browseByDay.setTextColor(ListUtils.getColorFromHex("#444444"));
            browseByDay.setTextSize(18);
            browseByDay.setTypeface(Typeface.DEFAULT_BOLD);
            ListUtils.enforceTextSizeLimits(this, browseByDay);
            
            (findViewById(R.id.generic_list_row_layout)).setMinimumHeight(50);
            browseByDay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    browseByDay(null);
                }
            });
        }
        
        reloadCachedTracks();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // A new adapter and click handler are installed on every resume, and both read
        // cachedTracks, which onCreate has already filled.
        TracksListAdapter adapter = new TracksListAdapter(this);
        setListAdapter(adapter);
        final TracksListActivity activity = this;

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserDatabase.logAction(TracksListActivity.this, "Track Click", cachedTracks.get(position));
                // Checks whether the tapped track has any child track that is linked to at least
                // one session.
                if(FMDatabase.queryHasResults(TracksListActivity.this, "SELECT tracks.rowid FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid WHERE parentServerId = ?", new String[] { cachedTracks.get(position) }) ) {
                    Intent i;
                    if(singleTrack) {
                        i = new Intent(activity, TracksListActivity.class);
                    } else {
                        i = new Intent(activity, TracksFilterActivity.class);
                    }
                    if (sessionType != null) {
                        i.putExtra("type", sessionType);
                    }
                    if (trackType != null) {
                        i.putExtra("trackType", trackType);
                    }
                    i.putExtra("parentTrack", cachedTracks.get(position));
                    
                    // Works on a copy so that this screen's selection is unchanged when Back
                    // returns here. The tapped track is stored under the current trackType key,
                    // replacing any earlier pick of that type.
                    HashMap<String, String> childSelectedTracks = new HashMap<String, String>(selectedTracks);
                    childSelectedTracks.put(trackType, cachedTracks.get(position));
                    i.putExtra("selectedTracks", childSelectedTracks);
                    i.setAction("" + Math.random());     // Forces the intent to be different this way
                    if(singleTrack) {
                        i.putExtra("singleTrack", singleTrack);
                    }
                    startActivity(i);
                } else {
                    // No sub-tracks with sessions: filter by another track type or show events
                    HashMap<String, String> dayHashSelectedTracks = new HashMap<String, String>(selectedTracks);
                    dayHashSelectedTracks.put(trackType, cachedTracks.get(position));
                    // Recomputes which track types remain once the tapped track is part of the
                    // selection.
                    FMDatabaseConveniences.TrackCacher trackCacher = new FMDatabaseConveniences.TrackCacher(TracksListActivity.this, dayHashSelectedTracks, parentTrack, sessionType, trackType);
                    Intent i;
                    // Filtering continues when at least one type remains, unless singleTrack is
                    // set and the only type left is the untyped value. For example, remaining
                    // [track] with singleTrack true goes to Events, while the same list without
                    // singleTrack opens TracksFilterActivity.
                    if(trackCacher.unselectedTrackTypes.size() >= 1 && !(singleTrack && trackCacher.unselectedTrackTypes.size() == 1 && trackCacher.unselectedTrackTypes.get(0).equals(NULL_TRACK_TYPE)) ) {
                        // We still have track types to filter on, go to another track list
                        if(singleTrack) {
                            i = new Intent(activity, TracksListActivity.class);
                        } else {
                            i = new Intent(activity, TracksFilterActivity.class);
                        }
                        
                        if (sessionType != null) {
                            i.putExtra("type", sessionType);
                        }
                        
                        i.putExtra("selectedTracks", dayHashSelectedTracks);
                        if(singleTrack) {
                            i.putExtra("singleTrack", singleTrack);
                        }
                    } else {
                        // No categories, go to events
                        i = new Intent(activity, Events.class);
                        
                        if (sessionType != null) {
                            i.putExtra("type", sessionType);
                        }
                        
                        i.putExtra("selectedTracks", dayHashSelectedTracks);
                    }
                    startActivity(i);
                }
            }
        });
    }
    
    /**
     * Builds cachedTracks in two steps. First it fetches server ids ordered by case-insensitive
     * title, then it drops every id that matches no schedule when combined with the already
     * selected ids.
     */
    private void reloadCachedTracks() {
        ArrayList<String> processedQueryResult = new ArrayList<String>();
        
        // At the top level a track counts when parentServerId is NULL or empty. The untyped value
        // maps to "trackType IS NULL", any other type is bound as a parameter, and a null
        // trackType lists all types.
        if(parentTrack == null) {       // Top level track list
            StringBuilder queryBuilder = new StringBuilder( "SELECT serverId FROM tracks WHERE (parentServerId IS NULL OR parentServerId = '')" );
            String[] queryArgs = null;
            if (trackType != null && trackType.equals(NULL_TRACK_TYPE)) {
                queryBuilder.append( " AND (trackType IS NULL) ");
            } else if( trackType != null) {
                queryBuilder.append( " AND (trackType = ?)" );
                queryArgs = new String[] { trackType };
            }
            queryBuilder.append( " ORDER BY upper(title)" );
            Cursor c = FMDatabase.getDatabase(this).rawQuery( queryBuilder.toString(), queryArgs );
            while(c.moveToNext()) {
                processedQueryResult.add(c.getString(0));
            }
        } else {        // Sub track
            Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT serverId FROM tracks WHERE parentServerId = ? ORDER BY upper(title)", new String[] { parentTrack });
            while(c.moveToNext()) {
                processedQueryResult.add(c.getString(0));
            }
        }
        
        ArrayList<String> selectedTrackIds = new ArrayList<String>();
        // Null selection values are skipped, so only real track ids take part in the schedule
        // test.
        for (String selectedTrackId : selectedTracks.values()) {
            if(selectedTrackId != null) {
                selectedTrackIds.add(selectedTrackId);
            }
        }
        
        // filter out tracks for which there are no sessions
        ArrayList<String> filteredTracksWithSessions = new ArrayList<String>(processedQueryResult);
        // The loop iterates the original list while removing from the copy, so removals do not
        // disturb the iteration.
        for(String trackId : processedQueryResult) {
            // For example, with selected ids [A] and candidate B, schedulesMatchingTracks receives
            // [A, B]; a null or empty result removes B.
            ArrayList<String> tracksAlreadySelectedPlusTrackToTest = new ArrayList<String>(selectedTrackIds);
            tracksAlreadySelectedPlusTrackToTest.add(trackId);
            Set<String> tmpScheduleIds = FMDatabaseConveniences.schedulesMatchingTracks(this, tracksAlreadySelectedPlusTrackToTest, sessionType);
            if( tmpScheduleIds == null || tmpScheduleIds.size() < 1) {
                // No sessions when paired with selected tracks, don't show
                filteredTracksWithSessions.remove(trackId);
            }
        }
        
        if(filteredTracksWithSessions.size() == 0) {
            // No tracks with sessions left, go straight to events
            Intent eventsIntent = new Intent(this, Events.class);
            eventsIntent.putExtra("type", sessionType);
            eventsIntent.putExtra("selectedTracks", selectedTracks);
            startActivity(eventsIntent);
            finish();
        }
        // Display order is preserved, because removal from the ordered copy does not reorder the
        // remaining ids.
        cachedTracks = filteredTracksWithSessions;
    }
    
    /**
     * Reads title and rowId for a server id and returns Utils.getTrackTranslation of them for the
     * saved language. It reads the first row directly, so the id is expected to exist in tracks.
     */
    private String getTrackTitle(Context ctx, String trackServerId) {
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery( "SELECT title, rowId FROM tracks WHERE serverId = ?", new String[] { trackServerId } );
        c.moveToFirst();
        String trackTitle = Utils.getTrackTranslation(ctx, "title", c.getString(0), language, c.getString(1));
        c.close();
        return trackTitle;
    }
    
    /**
     * One row per cachedTracks entry, and each getView call runs a title query through
     * getTrackTitle.
     */
    private class TracksListAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Context ctx;

        public TracksListAdapter(Context ctx) {
            this.ctx = ctx;
            inflater = LayoutInflater.from(ctx);
        }
        
        public int getCount() {
            return cachedTracks.size();
        }

        public Object getItem(int position) {
            return cachedTracks.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup container) {
            View view;
            if (convertView == null) {
                view = ListUtils.getListLayout(ctx);
            } else {
                view = convertView;
            }

            TextView text = (TextView) view.findViewById(R.id.list_complex_title);
            text.setText(getTrackTitle(ctx, cachedTracks.get(position)));
            ListUtils.enforceTextSizeLimits(ctx, text);
            
            return view;
        }
    }
    
    /**
     * Opens Events with the current selection, type and trackType. The day row's click listener
     * calls it with a null View.
     */
    public void browseByDay(View v) {
        Intent i = new Intent(TracksListActivity.this, Events.class);
        if (sessionType != null) {
            i.putExtra("type", sessionType);
        }
        if(trackType != null) {
            i.putExtra("trackType", trackType);
        }
        i.putExtra("selectedTracks", selectedTracks);
        startActivity(i);
    }
}
