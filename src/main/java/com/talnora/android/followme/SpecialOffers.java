/*
 * Lists the live coupon ads, sorted by vendor, as rows that each show a banner image, and opens a
 * target when a row is tapped. The static entry point returns a launch intent only when at least
 * one live coupon exists. A tap opens the full-screen ad view when the ad has a landing page;
 * otherwise it opens the detail screen of the exhibitor linked to the ad. The inner adapter draws
 * each banner from the cached image for the row's banner URL.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class SpecialOffers extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
    
    /**
     * Returns null when no ad has type 'coupon' with a non-zero live flag, so callers get no
     * screen to open for an empty offer list.
     */
    public static Intent handleSpecialOffersAction(Context context, HashMap<String, String> params) {
        if (AdEngine.queryHasResults(context, "SELECT rowid FROM ads WHERE type = 'coupon' AND live <> 0 LIMIT 1", null)) {
            return new Intent(context, SpecialOffers.class);
        } else {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Special Offers");
        setContentView(R.layout.exhibitors_list);
        actionBar.setTitle(SyncEngine.localizeString(this, "Special Offers"));

        setEmptyText(SyncEngine.localizeString(this, "emptyAds", "There are no special offers currently available"));
        
        EditText search = (EditText) this.findViewById(R.id.searchText);
        search.setVisibility(View.GONE);
        
        // The rowid is aliased to _id because CursorAdapter needs that column, and it becomes the
        // id passed to onItemClick. Column 1 is bannerImageURL, which getView reads by index.
        Cursor cursor = AdEngine
                .getDatabase(this)
                .rawQuery(
                    "SELECT rowid as _id, bannerImageURL FROM ads WHERE type = 'coupon' AND live <> 0 ORDER BY upper(vendor)",
                    null);
        // The from/to pair binds bannerImageURL into textView1; the adapter also loads the image
        // from the same column.
        setListAdapter(new SpecialOfferListAdapter(this, R.layout.special_offer_list_row, cursor, new String[] {
            "bannerImageURL" }, new int[] { R.id.textView1 }));

        this.getListView().setOnItemClickListener(this);
        
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is the ad's rowid, taken from the _id column of the list query.
        Cursor cursor = AdEngine.getDatabase(this).rawQuery("SELECT landingPageURL, exhibitorId FROM ads WHERE rowid = ?",
                new String[] { Long.toString(id) });
        if (cursor.moveToFirst()) {
            // A non-empty landing page URL wins. The exhibitor link is used only when that URL is
            // null or empty, and when both are empty the tap does nothing.
            if (cursor.getString(0) != null && cursor.getString(0).length() > 0) {
                Intent intent = new Intent(this, FullScreenAdView.class);
                intent.putExtra("ad", id);
                startActivity(intent);
            } else if (cursor.getString(1) != null && cursor.getString(1).length() > 0) {
                // The ad holds the exhibitor's serverId, which is mapped to the local exhibitor
                // rowId that ExhibitorDetail expects under "id".
                Cursor exhibitorCursor = FMDatabase.getDatabase(this).rawQuery(
                        "SELECT rowId FROM exhibitors WHERE serverId = ?", new String[] { cursor.getString(1) });
                // If no exhibitor has that serverId, nothing opens, but the cursor is still closed
                // below.
                if (exhibitorCursor.moveToFirst()) {
                    Intent intent = new Intent(this, ExhibitorDetail.class);
                    intent.putExtra("id", exhibitorCursor.getLong(0));
                    startActivity(intent);
                }
                exhibitorCursor.close();
            }

        }
        cursor.close();
    }
    
    private static class SpecialOfferListAdapter extends SimpleCursorAdapter {

        private Context context;
        private int[] to;
        
        public SpecialOfferListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.context = context;
            this.to = to;
            

        }

        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // CursorAdapter.getView moves the cursor to this position, so getCursor() below reads
            // this row's banner URL.
            View view = super.getView(position, convertView, parent);
            
            Cursor c = this.getCursor();
            
            ImageView img = ((ImageView) view.findViewById(R.id.imageView1));
            img.setAdjustViewBounds(true);
            // Strict mode is turned off before the image lookup, which runs here on the UI thread.
            FMApplication.disableStrictMode();
            Bitmap bitmap = ImageCaching.imageForURL(view.getContext(), c.getString(1), true);
            // Setting the density to 72 changes how large the bitmap is drawn in the view.
            bitmap.setDensity(72);
            img.setImageBitmap(bitmap);
            
            // Only the views named in the 'to' array that are TextViews get the text size limits.
            for (int id : to) {
                View subview = view.findViewById(id);
                if (subview instanceof TextView) {
                    ListUtils.enforceTextSizeLimits(context, (TextView)subview);
                }
            }
            
            return view;
        }
        
    }
    
}
