/*
 * Lists press items dated up to now, newest first, grouped into one section per calendar day.
 * setupListAdapter walks the cursor and compares each item with the one before it through the
 * shared currentSection and previousSection fields. It also fills rowIdMap, so onItemClick can
 * turn a list position into a pressItems rowid. Tapping an item calls handlePressItemAction, whose
 * dialog offers Open or Download, Email and Cancel according to download state in the user
 * database and a feature flag.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PressCenterList extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {

    public static final String ITEM_TITLE = "title";
	public static final String ITEM_URL = "url";
	public static final String ITEM_DATE = "date";
	public static final String ITEM_ROWID = "rowid";
	/**
	 * Maps a list position to a pressItems rowid; positions between sections have no entry. It is
	 * rebuilt on each setupListAdapter call.
	 */
	HashMap<Integer,Long> rowIdMap;
	/**
	 * Working state for the grouping loop, assigned only in setupListAdapter.
	 */
	Date currentSection;
	Date previousSection;	
	
	/**
	 * Returns false when there is no previous item; otherwise it compares the day-of-year of the
	 * two dates using the default Calendar.
	 */
	public boolean isCurrentPressItemOnNewDay() {
		boolean isNewDay = false;
		if (previousSection != null) {
			Calendar currentDate = Calendar.getInstance();
			currentDate.setTime(currentSection);
			int current = currentDate.get(Calendar.DAY_OF_YEAR);
			Calendar previousDate = Calendar.getInstance();
			previousDate.setTime(previousSection);
			int previous = previousDate.get(Calendar.DAY_OF_YEAR);
			if (current != previous) {
				isNewDay = true;
			}
		}
		return isNewDay;
	}
	
	/**
	 * Keys match the ITEM_ constants; PressItemListAdapter reads title, url and date.
	 */
	public Map<String, String> createItem(String rowid, String title, String url, String date) {
	    Map<String, String> item = new HashMap<String, String>();
	    item.put(ITEM_ROWID, rowid);
	    item.put(ITEM_TITLE, title);
	    item.put(ITEM_URL, url);
	    item.put(ITEM_DATE, date);
	    return item;
	}
	
	private SeparatedListAdapter setupListAdapter(Cursor pressItems) {
		SimpleDateFormat captionFormat = Utils.getDateTimeFormat(this);
		captionFormat.setTimeZone(FMDatabase.getTimeZone(this)); 
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		List<Map<String,String>> tempList = new LinkedList<Map<String, String>>();
		// Starts at 1 and skips one extra position for each new section. Example: A and B on one
		// day and C on the next map to 1, 2 and 4, so 0 and 3 get no entry.
		int mapPosition = 1;
		rowIdMap = new HashMap<Integer, Long>();
		if(pressItems.moveToFirst()) {
			// Dates are stored in seconds; multiplying by 1000 gives the milliseconds Date
			// expects.
			currentSection = new Date(pressItems.getLong(3)*1000);
			tempList.add(createItem(pressItems.getString(0), pressItems.getString(1), pressItems.getString(2), captionFormat.format(new Date(pressItems.getLong(3)*1000))));
			previousSection = currentSection;
			rowIdMap.put(mapPosition, pressItems.getLong(0));
			mapPosition++;
			while(pressItems.moveToNext()) {
				currentSection = new Date(pressItems.getLong(3)*1000);
				if (isCurrentPressItemOnNewDay() ) {
					// Closes the finished day's section, titled with its last item's date-time,
					// which is the earliest of that day because rows arrive in date DESC order.
					adapter.addSection(captionFormat.format(previousSection),new PressItemListAdapter(this, tempList));
					tempList = new LinkedList<Map<String,String>>();
					mapPosition++;
				}
				previousSection = currentSection;
				tempList.add(createItem(pressItems.getString(0), pressItems.getString(1), pressItems.getString(2),captionFormat.format(new Date(pressItems.getLong(3)*1000))));
				rowIdMap.put(mapPosition, pressItems.getLong(0));
				mapPosition++;
			}
			// Adds the final section after the loop; with no rows nothing is added and the adapter
			// stays empty.
			adapter.addSection(captionFormat.format(previousSection),new PressItemListAdapter(this, tempList));
			pressItems.close();
		}
		return adapter;
	}
	
    private void setupPressItemsList() {
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        Cursor pressItems = db.query("pressItems", new String[] { "rowid as _id", "name", "url", "date" },
                "date <= ?", new String[] { Long.toString((new Date().getTime())/1000) }, null, null, "date DESC");
        setListAdapter(setupListAdapter(pressItems));
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setTimedAction("Press Center");
	    setContentView(R.layout.press_list);
	    actionBar.setTitle(SyncEngine.localizeString(this, "Press Center"));
	    setupPressItemsList();
	    getListView().setOnItemClickListener(this);
	}

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	SQLiteDatabase db = FMDatabase.getDatabase(this);
		// Looks up url, serverId and name by the rowid mapped from this position; the id argument
		// is not used.
		Cursor items = db.query("pressItems", new String[] {"url", "serverId", "name"}, "rowid = ?", new String[]{Long.toString(rowIdMap.get(position))}, null, null, null);
		items.moveToNext();
    	handlePressItemAction(this, items.getString(0), items.getString(1), items.getString(2));    	
    }
    
    /**
     * Static, so any Context can call it. The positive button is Open if this url has a completed
     * userDownloads row, Download if no row exists, and absent if a row exists but is unfinished.
     */
    public static void handlePressItemAction(final Context ctx, final String url, final String serverId, final String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this press item?"));
        
        Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid " +
        		"FROM userDownloads WHERE url = ?", new String[]{url});
        if (dl.moveToFirst()) {
			if (!dl.isNull(0)) {
				final String rowid = dl.getString(1);
		        builder.setPositiveButton(SyncEngine.localizeString(ctx, "Open"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(ctx, "Opening Press Item", serverId);
						Intent i = new Intent(Intent.ACTION_VIEW);
						// Opens the download through this app's content URI, keyed by the
						// userDownloads rowid.
						i.setData(Uri.parse("content://com.talnora.android.followme.shotmobile/" + rowid));
						ctx.startActivity(i);
					}
				});
			}
        } else {
	        builder.setPositiveButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Runnable downloader = new Runnable() {
						public void run() {
					        UserDatabase.logAction(ctx, "Downloading Press Item", serverId);
							DownloadsManager.addDownload(ctx,
									"Press Center",
									serverId,
									name,
									serverId,
									name,
									url);
						}
					};
					// run is called directly, so the download is registered on the UI thread
					// inside the click handler.
					downloader.run();
				}
			});
        }
        dl.close();
        
        // Email is offered unless the feature flag turns it off; true is the default passed in.
        if (SyncEngine.isFeatureEnabled(ctx, "emailPressItems", true)) {
	        builder.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			        UserDatabase.logAction(ctx, "Emailing Press Item", serverId);
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Both parts are encoded, so spaces or & in the name or url do not break the
					// mailto query.
					i.setData(Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(url)));
					ctx.startActivity(i);
				}
			});
        }
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
        builder.create().show();
    }

    /**
     * Adapter for one day's section, over the maps built by createItem.
     */
    private static class PressItemListAdapter extends BaseAdapter {
	    Context ctx;
	    List<Map<String,String>> items;

	    public PressItemListAdapter(Context ctx, List<Map<String,String>> items) {
	        this.ctx = ctx;
	        this.items = items;
	    }

	    public int getCount() {
	        return items.size();
	    }

	    public Object getItem(int i) {
	        return items.get(i);
	    }

	    public long getItemId(int i) {
	        // Ids are positions within the section, not rowids; onItemClick uses rowIdMap instead.
	        return i;
	    }

	    public View getView(int position, View view, ViewGroup parent) {
	        ListViewHolder holder;
	        // Views are looked up once per inflated row and cached in its tag for reuse.
	        if (view == null) {
	            view = ListUtils.getListLayout(ctx);
	            holder = new ListViewHolder();
	            holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
	            holder.listImage = (ImageView) view.findViewById(R.id.button);
	            holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
	            view.setTag(holder);
	        } else {
	            holder = (ListViewHolder) view.getTag();
	        }

	        Map<String,String> item = items.get(position);
	        holder.listTitle.setText(item.get("title"));
	        // Shows the PDF icon only when the url ends in .pdf; the check is case-sensitive.
	        if(item.get("url").endsWith(".pdf")) {
	        	holder.listImage.setImageResource(R.drawable.pdf);
	        	holder.listImage.setVisibility(View.VISIBLE);
	        }

            holder.listCaption.setText(item.get("date"));
            holder.listCaption.setVisibility(View.VISIBLE);

	        ListUtils.setTitleViewParams(holder.listTitle);

	        ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
	        ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);

	        return view;
	    }
	}
}
