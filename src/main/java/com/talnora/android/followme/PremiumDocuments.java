/*
 * Lists premium documents from the app database, optionally narrowed to those with a completed
 * download recorded in the user database and matched against a search box. Each text change or
 * header tap calls filterList, which rebuilds the cursor and adapter through setupDocumentList and
 * then relabels the header, so the cursor held in c is replaced on every rebuild. Rows are drawn
 * by an inner cursor adapter showing name, price and a thumbnail, and tapping a row opens the
 * detail screen with that row's id.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class PremiumDocuments extends TimedSearchableListActivity implements AdapterView.OnItemClickListener {
    /**
     * Current list cursor, owned by this activity; it is closed before each rebuild and in
     * onDestroy.
     */
    Cursor c;
    SQLiteDatabase showDb;
    private EditText etSearchText = null;
	View headerLayout;
	/**
	 * When true, only documents whose serverId has a completed download are listed; it starts
	 * false, so the first list shows everything.
	 */
	private boolean downloadedFilter;
    boolean filterFavorites = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setTitle(SyncEngine.localizeString(this, "Premium Documents"));
        setTimedAction("Premium Documents");
        UserDatabase.logAction(this, "Viewing Premium Documents");
        showDb = FMDatabase.getDatabase(this);
        getListView().setOnItemClickListener(this);
        etSearchText = (EditText) findViewById(R.id.searchText);
        etSearchText.setHint(SyncEngine.localizeString(this, "Search"));
        etSearchText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            public void afterTextChanged(Editable e) {
                // Runs on every keystroke, so each edit requeries the database rather than
                // narrowing the existing cursor.
                filterList();
            }
        });
        
        // The header reuses the generic row layout; tapping it flips the downloaded filter. Turning
        // it on needs at least one completed download, otherwise it shows an explanatory dialog
        // and leaves the filter unchanged; turning it off back to All always works.
        headerLayout = LayoutInflater.from(this).inflate(R.layout.generic_list_row, null);
        headerLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (downloadedFilter || hasDownloadedPremiumDocs(PremiumDocuments.this)) {
    				downloadedFilter = !downloadedFilter;
        			filterList();
        		} else {
        	        AlertDialog.Builder b = new AlertDialog.Builder(PremiumDocuments.this);
        	        b.setTitle(SyncEngine.localizeString(PremiumDocuments.this, "No Downloaded Documents"));
        	        b.setMessage(SyncEngine.localizeString(PremiumDocuments.this, "You haven't downloaded any Premium Documents yet. When you do, they will be shown here."));
        	        b.setCancelable(false);
        	        b.setPositiveButton(SyncEngine.localizeString(PremiumDocuments.this, "OK"), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					dialog.dismiss();
        				}});
        	        b.create().show();
        		}
			}
        });
        getListView().addHeaderView(headerLayout);
        updateHeader();
        setupDocumentList(null); 
    }
    
	/**
	 * Labels the header with the filter a tap would switch to: All while the downloaded filter is
	 * on, Downloaded while it is off.
	 */
	private void updateHeader() {
		TextView headerTitle = (TextView) headerLayout.findViewById(R.id.list_complex_title);
		headerTitle.setPadding(25, 5, 5, 5);
		if (downloadedFilter) {
			headerTitle.setText(SyncEngine.localizeString(this, "All"));
		} else {
			headerTitle.setText(SyncEngine.localizeString(this, "Downloaded"));
		}
	}
    
    @Override
    public void filterList() {
        // Passes the search text even when it is empty, so after any edit the constraint is
        // non-null and the LIKE form is used; an empty string becomes %% and matches every row
        // whose name or description is non-null.
        setupDocumentList(etSearchText.getText().toString());
        updateHeader();
    }
    /**
     * Builds the query from two switches: the downloaded filter adds a serverId IN list, and a
     * non-null constraint adds a LIKE match on name or description. Only onCreate passes null.
     */
    public void setupDocumentList(String constraint){
    	if (c != null) {
    		c.close();
    	}
    	if (downloadedFilter) {
    		// Completed downloads are read from the user database, while the document catalogue
    		// comes from showDb, so the match is made by building a literal serverId list.
    		Cursor bk = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM userPremiumDownloads WHERE completed = 1", null);
    		// Example: two completed rows with ids 12 and 40 give serverId IN('12','40'); with no
    		// completed rows it stays serverId IN(), which matches no documents.
    		StringBuilder bookmarks = new StringBuilder();
    		bookmarks.append("serverId IN(");
    		if (bk.moveToFirst()){
    			bookmarks.append('\'');
    			bookmarks.append(bk.getString(0));
    			bookmarks.append('\'');
    			while (bk.moveToNext()) {
    				bookmarks.append(',');
    				bookmarks.append('\'');
    				bookmarks.append(bk.getString(0));
    				bookmarks.append('\'');
    			}
    		}
    		bookmarks.append(")");
    		bk.close();
    		System.out.println(bookmarks.toString());
			if (constraint == null) {
	    		c = showDb.rawQuery("SELECT rowid as _id, name, date, thumbnailUrl, price " +
	    				"FROM premiumDocuments WHERE "+ bookmarks.toString() +" ORDER BY upper(name)", null);
	        } else {
	    		c = showDb.rawQuery("SELECT rowid as _id, name, date, thumbnailUrl, price " +
	    				"FROM premiumDocuments WHERE "+ bookmarks.toString() +"AND (name LIKE ? OR description LIKE ?) ORDER BY upper(name)",
	    				new String[]{"%" + constraint + "%", "%" + constraint + "%"});
	        }
    	} else {
	        if (constraint == null) {
	    		c = showDb.rawQuery("SELECT rowid as _id, name, date, thumbnailUrl, price FROM premiumDocuments ORDER BY upper(name)", null);
	        } else {
	    		c = showDb.rawQuery("SELECT rowid as _id, name, date, thumbnailUrl, price FROM premiumDocuments WHERE (name LIKE ? " +
	    				"OR description LIKE ?) ORDER BY upper(name)", new String[]{"%" + constraint + "%", "%" + constraint + "%"});
	        }
    	}
        // A new adapter is made on every rebuild; only name is mapped to the title, and the other
        // columns are filled in getView.
        PremiumDocumentsAdapter listAdapter = new PremiumDocumentsAdapter(this, R.layout.generic_list_row, c, new String[]{"name"},
				new int[]{R.id.list_complex_title});
		setListAdapter(listAdapter);
        // This query matches name only and ignores the downloaded filter; the search box does not
        // use it, because it goes through filterList instead.
        listAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
            	String[] args = new String[]{"%" + constraint + "%"};
            	Cursor c = showDb.rawQuery("SELECT rowid as _id, name, thumbnailUrl, price FROM premiumDocuments WHERE name LIKE ? " +
            			"ORDER BY upper(name)", args);
            	return c;
            }
        });
    }
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	Intent i = new Intent(this, PremiumDocumentDetail.class);
    	// Passes the row's _id, the premiumDocuments rowid that every query here selects as _id.
    	i.putExtra("id", id);
	    startActivity(i);
    	parent.clearFocus();
	}
	public void downloadsClicked(View view) {
		Intent i = new Intent(this, PremiumDownloads.class);
		startActivity(i);
	}
    @Override
    protected void onDestroy() {
    	// Closes the last cursor built by setupDocumentList; onCreate always builds one, so c is
    	// set by this point.
    	c.close();
    	super.onDestroy();
    }
	/**
	 * Reads columns by their index in the SELECT order (1 name, 3 thumbnailUrl, 4 price), so any
	 * change to the queries must keep those positions.
	 */
	private class PremiumDocumentsAdapter extends SimpleCursorAdapter {
		private LayoutInflater inflater;
		private Context ctx;
		ImageLoader imageLoader;
		Bitmap placeHolder;
		DisplayImageOptions options;
		public PremiumDocumentsAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			inflater = LayoutInflater.from(context);
			ctx = context;
			imageLoader = ImageLoader.getInstance();
			// init runs on the shared ImageLoader singleton each time an adapter is built, that
			// is, on every list rebuild.
			imageLoader.init(ImageLoaderConfiguration.createDefault(ctx));
			// The placeholder is decoded once per adapter for rows without a thumbnail URL, and
			// the display options are built from the same drawable.
			placeHolder = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pdf);
			options = ListUtils.getListDisplayImageOptions(R.drawable.pdf);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			if (convertView == null) {
				row = ListUtils.getListLayout(ctx);
			} else {
				row = convertView;
			}
			Cursor c = getCursor();
			// The shared cursor must be moved to the row being drawn before any column is read.
			c.moveToPosition(position);
			TextView price = (TextView)row.findViewById(R.id.list_complex_caption);
			price.setText(c.getString(4));
			TextView title = (TextView)row.findViewById(R.id.list_complex_title);
			title.setText(c.getString(1));
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
			// Clears any CENTER_VERTICAL rule on the title, since the price caption is made
			// visible in the same row.
			params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			title.setLayoutParams(params);
			ImageView icon = (ImageView)row.findViewById(R.id.button);
			icon.setVisibility(View.VISIBLE);
			String imageUrl = c.getString(3);
			// A null or empty URL skips the loader and sets the placeholder bitmap directly.
			if (imageUrl != null && imageUrl.length() > 0) {
				imageLoader.displayImage(imageUrl, icon, options);
			} else {
				icon.setImageBitmap(placeHolder);
			}
			price.setVisibility(View.VISIBLE);
			ListUtils.enforceTextSizeLimits(ctx, price);
			ListUtils.enforceTextSizeLimits(ctx, title);
			return row;
		}
	}
	/**
	 * Returns true once a single completed download exists; LIMIT 1 stops at the first match. It
	 * is static and needs only a Context.
	 */
	public static boolean hasDownloadedPremiumDocs(Context ctx) {
		Cursor premiumDocs = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM userPremiumDownloads WHERE completed = 1 LIMIT 1", null);
		boolean result = premiumDocs.moveToFirst();
		premiumDocs.close();
		return result;
	}
}
