/*
 * Shows the choices for browsing events: a fixed "by day" row first, then one row for each track
 * type not yet selected, sorted by localized caption. onCreate reads type, selectedTracks,
 * trackType and parentTrack from the intent extras, and asks FMDatabaseConveniences.TrackCacher
 * which track types are still unselected. If no types are left, it hands off straight to Events
 * and finishes. Tapping row 0 opens Events, and tapping any other row opens TracksListActivity for
 * that type. Both carry the selection forward so the next screen can add to it.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TracksFilterActivity extends TimedDualPaneActivity {
    
    ArrayList<String> trackTypes;
    /**
     * Unselected types paired with their captions and kept sorted; element i backs list row i + 1,
     * because row 0 is the day row.
     */
    ArrayList<TrackType> unselectedTrackTypesSorted;
    ArrayList<String> unselectedTrackTypes;
    /**
     * Selection carried between browse screens and passed on to Events or TracksListActivity.
     */
    HashMap<String, String> selectedTracks;
    String sessionType;
    String parentTrack;
    private static final String CAPTION_CONTEXT = "Events";

    /**
     * The raw type value for tracks without a type; it gets the plain Track or Sub-Track caption
     * instead of a translated type name.
     */
    final String NULL_TRACK_TYPE = "track";
    String trackType;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        
        // A bundle that exists but holds nothing means the values are looked for in the hosting
        // activity's intent (getParent). A null bundle skips this and falls through to the
        // no-argument TrackCacher.
        if(extras != null && extras.isEmpty()) {
            Activity a = this.getParent();
            if(a != null) {
                extras = a.getIntent().getExtras();
            }
        }

        if (extras != null) {
            sessionType = extras.getString("type");
            selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");
            trackType = extras.getString("trackType");
            parentTrack = extras.getString("parentTrack");

            FMDatabaseConveniences.TrackCacher trackCacher = new FMDatabaseConveniences.TrackCacher(this, selectedTracks, parentTrack, sessionType, trackType);
            unselectedTrackTypes = trackCacher.unselectedTrackTypes;
            // A selection passed in is kept. The cacher's own selection is used only when none
            // came in, so the copies and size checks below never see null.
            if(selectedTracks == null) {
                selectedTracks = trackCacher.selectedTracks;
            }

        } else {
            FMDatabaseConveniences.TrackCacher trackCacher = new FMDatabaseConveniences.TrackCacher(this);
            unselectedTrackTypes = trackCacher.unselectedTrackTypes;
            selectedTracks = trackCacher.selectedTracks;
        }
        
        // Nothing is left to filter by, so this forwards to Events with the type and any selection
        // and finishes, so Back does not return here.
        if(unselectedTrackTypes.isEmpty()) {
            Intent eventsIntent = new Intent(this, Events.class);
            if (sessionType != null) {
                eventsIntent.putExtra("type", sessionType);
            }
            if (selectedTracks.size() > 0) {
                // The selection is attached only when it has entries, and as a copy of this
                // screen's map.
                eventsIntent.putExtra("selectedTracks", (HashMap<String, String>) new HashMap<String, String>(selectedTracks));
            }
            startActivity(eventsIntent);
            finish();
        }

        unselectedTrackTypesSorted = new ArrayList<TrackType>();
        for (String type : unselectedTrackTypes) {
            TrackType trackType = new TrackType(type);
            // The untyped value gets the Track caption, while any other type has its translated
            // name substituted for %@. A parent track switches both to the Sub- form; for example,
            // type "Speaker" under a parent yields the "Browse by Sub-%@" string with %@ replaced
            // by the translated "Speaker".
            if(type.equals(NULL_TRACK_TYPE)) {
                if(parentTrack != null) {            
                    trackType.displayText = SyncEngine.localizeString(this, "Browse by %%Sub-Track%%", "Browse by %%Sub-Track%%", CAPTION_CONTEXT );
                } else {                        
                    trackType.displayText = SyncEngine.localizeString(this, "Browse by %%Track%%", "Browse by %%Track%%", CAPTION_CONTEXT);
                }
            } else {
                if(parentTrack != null) {      
                    trackType.displayText = SyncEngine.localizeString(this, "Browse by Sub-%@", "Browse by Sub-%@", CAPTION_CONTEXT).replace("%@", Utils.getTrackTypeTranslation(this, type));
                } else {                   
                    trackType.displayText = SyncEngine.localizeString(this, "Browse by %@", "Browse by %@", CAPTION_CONTEXT).replace("%@", Utils.getTrackTypeTranslation(this, type));
                }
            }
            unselectedTrackTypesSorted.add(trackType);
        }

        // Sorting uses TrackType.compareTo, so the order follows the localized captions rather
        // than the raw type names. Every element got a displayText in the loop above, so the
        // comparison never meets a null caption.
        Collections.sort(unselectedTrackTypesSorted);
        
        setContentView(R.layout.tracks);
        actionBar.setTitle(SyncEngine.localizeString(this, "Events", "Events", CAPTION_CONTEXT));

        TracksFilterListAdapter adapter = new TracksFilterListAdapter(this);
        setListAdapter(adapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0) {
                    // Browse by day
                    UserDatabase.logAction(TracksFilterActivity.this, "Session Browse By", "Day");
                    Intent i = new Intent(TracksFilterActivity.this, Events.class);
                    i.putExtra("type", sessionType);
                    // The day path passes the map itself, while the track path below passes a
                    // fresh copy.
                    i.putExtra("selectedTracks", selectedTracks);

                    startActivity(i);
                } else {
                    // Browse by track
                    String trackType = unselectedTrackTypesSorted.get(position - 1).trackType; // position 0 is browse by day
                    
                    UserDatabase.logAction(TracksFilterActivity.this, "Session Browse By", trackType.equals(NULL_TRACK_TYPE) ? "Track" : trackType);
                    Intent i = new Intent(TracksFilterActivity.this, TracksListActivity.class);
                    i.putExtra("type", sessionType);
                    i.putExtra("trackType", trackType);
                    // A copy is passed so later changes on the next screen's side do not share
                    // this activity's map instance.
                    i.putExtra("selectedTracks", (HashMap<String, String>) new HashMap<String, String>(selectedTracks));
                    i.putExtra("parentTrack", parentTrack);

                    startActivity(i);
                }
            }
            
        });

        // The shared tracks layout carries a header, a single row, an alerts header and a
        // background; all four are hidden here, leaving only the list.
        TextView nullSectionHeader = (TextView)findViewById(R.id.list_header_title);
        nullSectionHeader.setVisibility(View.GONE);
        View nullsection = findViewById(R.id.generic_list_row_layout);
        nullsection.setVisibility(View.GONE);
        View alertsListHeaderLayout = findViewById(R.id.alerts_list_header_layout);
        alertsListHeaderLayout.setVisibility(View.GONE);
        
        View background = findViewById(R.id.background);
        background.setVisibility(View.GONE);
    }


    /**
     * Reports one more row than there are sorted types. Row 0 is the fixed day entry, and row n
     * shows unselectedTrackTypesSorted element n - 1; for example, two types give rows day, type 0
     * and type 1.
     */
    private class TracksFilterListAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Context ctx;

        public TracksFilterListAdapter(Context ctx) {
            this.ctx = ctx;
            inflater = LayoutInflater.from(ctx);
        }
        
        public int getCount() {
            return unselectedTrackTypesSorted.size() + 1;
        }

        public Object getItem(int position) {
            return unselectedTrackTypesSorted.get(position);
        }

        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup container) {
            View view;
            // A recycled row is reused as is, and its title is overwritten below.
            if (convertView == null) {
                view = ListUtils.getListLayout(ctx);
            } else {
                view = convertView;
            }
            // The fixed height and the text size of 21 are applied first, so enforceTextSizeLimits
            // at the end can still adjust the size.
            view.setMinimumHeight(75);

            TextView text = (TextView) view.findViewById(R.id.list_complex_title);
            text.setTextSize(21);

            if(position == 0) {
                // Browse by day
                text.setText(SyncEngine.localizeString(ctx, "Browse by %%Day%%", "Browse by %%Day%%", CAPTION_CONTEXT));
            } else {
                // Browse by track type, shifted by one for the day row
                TrackType trackType = unselectedTrackTypesSorted.get(position - 1);
                text.setText(trackType.displayText);
            }
            
            ListUtils.enforceTextSizeLimits(ctx, text);
            
            return view;
        }
    }
    
    /**
     * Pairs a raw type with its caption. Ordering compares captions only, so two types with the
     * same caption compare equal.
     */
    private class TrackType implements Comparable<TrackType> {
        public String trackType; // raw type
        public String displayText; // text to display to the user
        
        public TrackType(String trackType) {
            this.trackType = trackType;
        }
        
        public int compareTo(TrackType other) {
            return this.displayText.compareTo(other.displayText);
        }
    }
}
