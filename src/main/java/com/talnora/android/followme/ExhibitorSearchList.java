/*
 * "Locate Me" screen: the user types an exhibitor name or booth number, the list filters after a
 * pause in typing, and tapping a result opens a map or a route for that booth. onCreate may skip
 * the screen entirely when a recent location fix exists. onItemClick resolves the result to one or
 * more booths and asks which one when there are several. displayOption then picks between a plain
 * map, a routing prompt or handleRouting, based on intent extras and the routing flag.
 * handleRouting builds a TileMap intent with start and end booths.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.shotmobile.R;

import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;

public class ExhibitorSearchList extends TimedDualPaneActivity implements
        TextWatcher, AdapterView.OnItemClickListener, MapsLocationProvider.MapLocationChanged {

    /**
     * Used as the timed action name and as the context argument of every localized string on this
     * screen.
     */
    private static final String CAPTION_CONTEXT = "LocateMe";

    private ExhibitorSearchListAdapter listAdapter;

    private EditText searchField;

    /**
     * True only when the intent carries "routing" and the mapRouting feature is enabled.
     */
    private boolean routing;

    String secondPassServerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTimedAction(CAPTION_CONTEXT);

        setContentView(R.layout.exhibitor_search_list);

        Bundle extras;

        // An empty Bundle replaces missing extras, so the containsKey checks below never meet
        // null.
        if(getIntent().getExtras() != null){
            extras = getIntent().getExtras();
        }
        else{
            extras = new Bundle();
        }

        // The search is skipped only when a location is known and the caller is neither routing
        // from exhibitor detail nor returning from a place.
        if(MapsLocationProvider.getInstance(this).getCurrentLocation() != null && !extras.containsKey("routingFromExhibitorDetail") && !extras.containsKey("comingFromPlace")){
            Date currentDate = MapsLocationProvider.getInstance(this).getMostRecentDate();
            Date now = new Date();
            // a location fixed within the last 30 seconds goes straight to the map
            if(now.getTime() - currentDate.getTime() <= 30000L){
                Intent i = new Intent(this, TileMap.class);
                i.putExtra("id", MapsLocationProvider.getInstance(this).getCurrentLocation().place.id);
                startActivity(i);
                finish();
                return;
            }
        }

        searchField = (EditText) findViewById(R.id.searchField);
        searchField.addTextChangedListener(this);

        searchField.setHint(SyncEngine.localizeString(this, "What exhibitor do you see near you?", "What exhibitor do you see near you?", CAPTION_CONTEXT));

        getListView().setOnItemClickListener(this);

        listAdapter = new ExhibitorSearchListAdapter(this,
                R.id.caption);

        searchField.setSingleLine(true);

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // A non-null event covers the hardware enter key; the list already updates while
                // typing, so this only hides the keyboard.
                if (event != null || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                    //don't do anything, but clicking 'enter' hides the soft keyboard.
                    handled = true;

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                }

                return handled;
            }
        });
        setListAdapter(listAdapter);

        // The tip appears once: the flag in "locatemetoast" is cleared right after the first
        // showing.
        SharedPreferences settings = ShellUtils.getSharedPreferences(this, "locatemetoast", Context.MODE_PRIVATE);
        if (settings.getBoolean("showlocatemetoast", true)) {
            CharSequence text = SyncEngine.localizeString(this, "locateMeTip", "To use the 'Locate Me' feature, type in an exhibitor you see near you or their booth number.", CAPTION_CONTEXT);
            int duration = Toast.LENGTH_LONG;


            Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            toast.show();

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("showlocatemetoast", false);
            editor.commit();
        }

        // extras is never null here because of the fallback above.
        if (extras != null) {
            if (extras.containsKey("routing")) {
                if (SyncEngine.isFeatureEnabled(this, "mapRouting",false)) {
                    routing = true;
                }
            }
        }


        actionBar.setTitle(SyncEngine.localizeString(this, "Locate Me", "Locate Me", CAPTION_CONTEXT));
    }


    protected void updateSearchResults() {

    }

    class UpdateListTask extends TimerTask {

        @Override

        public void run() {

            String search_text = searchField.getText().toString();

            listAdapter.setSearchText(search_text);

            listAdapter.notifyDataSetChanged();

        }

    }



    /**
     * Runs on the handler below; it passes the current text to the adapter and redraws the list.
     */
    private Runnable mUpdateListTask = new Runnable() {

        public void run() {

            String search_text = searchField.getText().toString();

            listAdapter.setSearchText(search_text);

            listAdapter.notifyDataSetChanged();

        }
    };
    /**
     * Created during field initialization, so posted work runs on the thread that constructed the
     * activity.
     */
    private Handler mHandler = new Handler();

    /**
     * Each edit cancels the pending refresh and schedules a new one 500 ms later, so typing "12"
     * quickly triggers one query 500 ms after the last keystroke.
     */
    public void afterTextChanged(Editable s) {
        mHandler.removeCallbacks(mUpdateListTask);
        mHandler.postDelayed(mUpdateListTask, 500);
    }



    public void beforeTextChanged(CharSequence s, int start, int count,

                                  int after) {

    }



    public void onTextChanged(CharSequence s, int start, int before,

                              int count) {

    }

    /**
     * Location updates are ignored on this screen.
     */
    @Override
    public void newLocation(MapLocation mapLocation) {

    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id){

        HashMap<String,String> currentResult = ((ExhibitorSearchListAdapter)getListAdapter()).getItem(position);

        String rawQuery = "SELECT DISTINCT booths.rowid as _id, number, places.name, places.rowid, places.serverId, booths.serverId FROM booths LEFT OUTER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId INNER JOIN places ON booths.placeId = places.rowid";
        String whereClause = "";
        // A result with an "exhibitor" entry treats id as an exhibitor id matched through
        // boothExhibitors; any other result treats id as a booth rowid. The same id is the single
        // bound argument either way.
        if(currentResult.get("exhibitor") != null){
            whereClause += " WHERE boothExhibitors.exhibitorId = ?";
        }
        else{
            whereClause += " WHERE booths.rowid = ?";
        }

        // Larger booths come first, so the picker lists the biggest booth at the top.
        String orderByClause = " ORDER BY (booths.boundsHeight * booths.boundsWidth) DESC";

        // Columns by index are 0 _id, 1 number, 2 place name, 3 place rowid, 4 place serverId and
        // 5 booth serverId; indexes 4 and 5 feed displayOption.
        final Cursor boothsCursor = FMDatabase.getDatabase(this).rawQuery(rawQuery + whereClause + orderByClause, new String[]{Long.toString(id)});
        // Logs the tap with the result's serverId and its list position.
        UserDatabase.logAction(this, "ExhibitorLocated", (String)(((HashMap)getListAdapter().getItem(position))).get("serverId"), Integer.toString(position));


        // Several booths open a picker labelled by the booth number column, and the cursor stays
        // open while the dialog uses it; zero rows do nothing.
        if(boothsCursor.getCount() > 1){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);


            builder.setTitle(SyncEngine.localizeString(this, "Multiple Booths", "This exhibitor has multiple booths. Which one is closest to you?", CAPTION_CONTEXT));
            // The _id alias in the query is what the cursor-backed list inside the dialog
            // requires.
            builder.setCursor(boothsCursor, new DialogInterface.OnClickListener() {

                @Override

                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    boothsCursor.moveToPosition(which);

                    displayOption(boothsCursor.getString(4), boothsCursor.getString(5));

                }

            }, boothsCursor.getColumnName(1));

            builder.setNegativeButton(SyncEngine.localizeString(this, "Cancel", "Cancel", CAPTION_CONTEXT), null);

            AlertDialog alert = builder.create();

            alert.show();

        }

        else if(boothsCursor.getCount() == 1) {

            boothsCursor.moveToFirst();

            displayOption(boothsCursor.getString(4), boothsCursor.getString(5));
        }
    }

    /**
     * Checks are made in order: routing from exhibitor detail always routes, the routing flag
     * routes or prompts, and otherwise the booth's map opens.
     */
    public void displayOption(final String placeServerId, final String boothServerId){
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("routingFromExhibitorDetail")){
            handleRouting(placeServerId, boothServerId);
        }
        else if(routing){
            // With a known location the route is drawn at once; without one the user picks between
            // routing and the plain map action.
            if(MapsLocationProvider.getInstance(this).getCurrentLocation() != null){
                handleRouting(placeServerId, boothServerId);
            }
            else{
                final String[] items = new String[]{SyncEngine.localizeString(this, "Route to Here", "Route to Here", CAPTION_CONTEXT), SyncEngine.localizeString(this, "Set as Current Location", "Set as Current Location", CAPTION_CONTEXT)};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(SyncEngine.localizeString(this, "Found Booth", "Found Booth", CAPTION_CONTEXT));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // The choice is identified by comparing its localized label rather than
                        // its index.
                        if(items[id].equals(SyncEngine.localizeString(ExhibitorSearchList.this, "Route to Here", "Route to Here", CAPTION_CONTEXT))){
                            handleRouting(placeServerId, boothServerId);
                        }
                        else{
                            // Opens the same map intent as the non-routing path below.
                            Intent i = Places.handleMapAction(ExhibitorSearchList.this, placeServerId, boothServerId);
                            i.putExtra("clickThroughAllowed", true);
                            startActivity(i);
                        }
                    }
                });
                builder.show();

            }
        }
        else{
            Intent i = Places.handleMapAction(this, placeServerId, boothServerId);
            i.putExtra("clickThroughAllowed", true);
            startActivity(i);
        }
    }

    /**
     * Builds a TileMap route, taking its start booth from one of three sources: the booth picked
     * while coming from exhibitor detail, the current location, or the saved selected booth.
     */
    public void handleRouting(String placeServerId, String boothServerId){
        Intent i = new Intent(this, TileMap.class);
        Bundle extras = getIntent().getExtras();
        // Any saved route is cleared before a new one is requested.
        FMApplication.clearSavedRoute();

        // From exhibitor detail, the picked booth becomes the start (initialBoothId) and the
        // destination comes from the "destinationBooth" extra; the map opens on the picked booth's
        // place.
        if(extras != null && extras.containsKey("routingFromExhibitorDetail")){
            i.putExtra("DrawRoute", true);
            i.putExtra("destinationBoothServerId", extras.getString("destinationBooth"));
            final Cursor booth = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM booths WHERE serverId = ?", new String[]{boothServerId});
            booth.moveToFirst();
            i.putExtra("initialBoothId", booth.getLong(0));
            i.putExtra("skipPopup", true);
            Cursor rowid = FMDatabase.getDatabase(this).rawQuery("SELECT places.rowid FROM places INNER JOIN booths ON booths.placeId = places.rowid WHERE booths.rowid = ?", new String[]{booth.getString(0)});
            rowid.moveToFirst();
            i.putExtra("id", rowid.getLong(0));
        }
        else{
            // With a current location, the start booth is derived from it, the destination is the
            // picked booth, and the map opens on the location's place.
            MapLocation currentLocation = MapsLocationProvider.getInstance(this).getCurrentLocation();
            if(currentLocation != null){
                Booth destination = Booth.getBoothMatching(this, "WHERE serverId = ?", new String[]{boothServerId});
                Booth start = Booth.loadBoothFromLocation(currentLocation);
                HashMap<String, Booth> booths = new HashMap<String, Booth>();
                booths.put("startBooth", start);
                booths.put("endBooth", destination);
                i.putExtra("booths", booths);
                i.putExtra("id", currentLocation.place.id);
            }
            else{
                // Otherwise the start is the booth saved as selectedBooth in "Prefs", which is 0
                // when unset.
                long selectedBooth = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).getLong("selectedBooth", 0);
                Cursor rowid = FMDatabase.getDatabase(this).rawQuery("SELECT places.rowid FROM places INNER JOIN booths ON booths.placeId = places.rowid WHERE booths.rowid = ?", new String[]{Long.toString(selectedBooth)});
                // When no place matches that booth, the plain map for the picked booth opens
                // instead and no route is drawn.
                if(!rowid.moveToFirst()){
                    rowid.close();
                    Intent m = Places.handleMapAction(this, placeServerId, boothServerId);
                    m.putExtra("clickThroughAllowed", true);
                    startActivity(m);
                    return;
                }

                Booth destination = Booth.getBoothMatching(this, "WHERE serverId = ?", new String[]{boothServerId});
                Booth start = Booth.getBoothMatching(this, "WHERE rowid = ?", new String[]{Long.toString(selectedBooth)});
                HashMap<String, Booth> booths = new HashMap<String, Booth>();
                booths.put("startBooth", start);
                booths.put("endBooth", destination);
                i.putExtra("booths", booths);
                i.putExtra("id", rowid.getLong(0));
                rowid.close();
            }
        }
        startActivity(i);
    }

    /**
     * Arriving from a place, back reopens that place's map and closes this screen instead of
     * returning to the previous activity.
     */
    public void onBackPressed() {
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("comingFromPlace")){
            Intent i = new Intent(this, TileMap.class);
            i.putExtra("id", extras.getLong("comingFromPlace"));
            startActivity(i);
            finish();
        }
        else{
            super.onBackPressed();
        }

    }
}
