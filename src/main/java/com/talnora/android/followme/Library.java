/*
 * Shows the book library as a sectioned, searchable list and opens BookDetail for the tapped book.
 * setupLibraryList runs on create and again on each filterList call. It queries the books,
 * optionally matching the filter text in name or description, and sorts them. It then groups them
 * by section into LibraryListAdapter instances inside one SeparatedListAdapter and records list
 * position to book rowid in rowIdMap. onItemClick depends on that map having been rebuilt together
 * with the adapter it indexes.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.shotmobile.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Library extends TimedSearchableListActivity implements AdapterView.OnItemClickListener {
	private static final String ITEM_TITLE = "name";
	private static final String ITEM_DESCRIPTION = "description";
	private static final String ITEM_IMAGEURL = "imageUrl";

	/**
	 * Maps list positions to book rowids. The map is replaced on every rebuild; its keys start at
	 * 1 and skip one value at each section break.
	 */
	HashMap<Integer, Long> rowIdMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTimedAction("Library");

		actionBar.setTitle(SyncEngine.localizeString(this, "Library"));
		setSearchBoxHint(SyncEngine.localizeString(this, "Library"));
		setupLibraryList();			
		setEmptyText(SyncEngine.localizeString(this, "There are no %%books%%."));
		getListView().setOnItemClickListener(this);
	}

	public void filterList() {
		setupLibraryList();
	}
	
	private void setupLibraryList() {
		Cursor books = getLibraryCursor();
		SeparatedListAdapter listAdapter = getLibraryAdapter(books);
		updateEmptyTextView(listAdapter);
	    setListAdapter(listAdapter);
	}

	public Map<String, String> createItem(String name, String description, String url) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_TITLE, name);
		item.put(ITEM_DESCRIPTION, description);
		item.put(ITEM_IMAGEURL, url);
		return item;
	}

	private SeparatedListAdapter getLibraryAdapter(Cursor books) {
		SeparatedListAdapter mSeparatedListAdapter = new SeparatedListAdapter(this); 
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		rowIdMap = new HashMap<Integer, Long>();
		ArrayList<SortableBook> sortedBooksList = new ArrayList<SortableBook>();
		// The position starts at 1 and takes an extra step at each section break. For Alpha, Apple
		// and Beta, with the only break before Beta, the keys are 1, 2 and 4.
		int mapPosition = 1;
		while (books.moveToNext()){				
			SortableBook b = new SortableBook(this);
			b.rowid = books.getString(0);
			b.name = books.getString(1);
			b.description = books.getString(2);
			b.imageUrl = books.getString(3);
			b.sortText = b.name;
			sortedBooksList.add(b);
		}
		books.close();
		// Sorting uses SortableListData's ordering with sortText set to the name; the SQL ORDER BY
		// only sets the order fed into this sort.
		Collections.sort(sortedBooksList);
		if(!sortedBooksList.isEmpty()) {
			for (SortableBook b: sortedBooksList) {
				currentSection = b.getSection();							
				// At a section change, the items gathered so far become one section under its
				// title, and a fresh list starts for the new section.
				if (isListItemInNewSection()) {
					mSeparatedListAdapter.addSection(getSectionTitle(), 
							new LibraryListAdapter(this, tempList));
					tempList = new LinkedList<Map<String, String>>();
					// increment for new section
					mapPosition++;
				}
				previousSection = currentSection;				
				tempList.add(createItem(b.name, b.description, b.imageUrl));
				
				rowIdMap.put(mapPosition, Long.parseLong(b.rowid));
				mapPosition++;
			}
			// The last group is never closed inside the loop, so it is added here after the final
			// book.
			mSeparatedListAdapter.addSection(
					getSectionTitle(), 
					new LibraryListAdapter(this, tempList));
			books.close();
		}
		return mSeparatedListAdapter;
	}

	private Cursor getLibraryCursor() {
		Cursor books;
		String constraint = getFilterText();

		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// A non-null filter becomes a %text% pattern, which matches it anywhere in name or
		// description. Both queries order by upper(name) so that letter case does not affect the
		// order.
		if (constraint != null) {
			String pattern = "%" + constraint + "%";
			books = db.rawQuery("SELECT rowid as _id, name, description, imageUrl FROM books "+
					"WHERE name LIKE ? OR description LIKE ? ORDER BY upper(name)", new String[]{ pattern, pattern });
		} else {
			books = db.rawQuery("SELECT rowid as _id, name, description, imageUrl FROM books ORDER BY upper(name)", null);
		}

		return books;
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent i = new Intent(this, BookDetail.class);
		// The position is looked up in the map built by getLibraryAdapter to get the book rowid
		// passed to BookDetail.
		i.putExtra("id", rowIdMap.get(position));
		startActivity(i);
		parent.clearFocus();
	}
	
	/**
	 * Holds the items of one section. getItem and getItemId both return the position itself, not
	 * the item.
	 */
	private static class LibraryListAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String, String>> items;
		ImageLoader imageLoader;
		Bitmap placeHolder;
		DisplayImageOptions options;

		public LibraryListAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
			// Each adapter fetches the shared ImageLoader instance; its display options use the
			// same gray library drawable as the placeholder bitmap.
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(ctx));
			placeHolder = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.slibrarygray);
			options = ListUtils.getListDisplayImageOptions(R.drawable.slibrarygray);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;

			if(convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				convertView = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView)convertView.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView)convertView.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView)convertView.findViewById(com.facebook.android.R.id.button);
				convertView.setTag(holder);
				
				
			} else {
				holder = (ListViewHolder)convertView.getTag();
			}
			
			Map<String, String> item = items.get(position);
			holder.listTitle.setText(item.get(ITEM_TITLE));
			holder.listCaption.setText(item.get(ITEM_DESCRIPTION));

			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams();
			rl.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			holder.listTitle.setLayoutParams(rl);
			
			String imageUrl = item.get(ITEM_IMAGEURL);
			// A non-empty URL is loaded through ImageLoader with the options above. Otherwise the
			// placeholder bitmap is set directly, which also replaces any image left on a recycled
			// view.
			if(imageUrl != null && imageUrl.length() > 0) {
				imageLoader.displayImage(imageUrl, holder.listImage, options);
			} else {
				holder.listImage.setImageBitmap(placeHolder);
			}
			// Visibility is set on every bind because a recycled view may carry state from an
			// earlier row.
			holder.listCaption.setVisibility(View.VISIBLE);
			holder.listImage.setVisibility(View.VISIBLE);
			// The content description joins title and description so accessibility services read
			// both.
			convertView.setContentDescription(item.get(ITEM_TITLE)+". "+item.get(ITEM_DESCRIPTION));
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);

			return convertView;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Adds the book's rowid, description and image URL to the sort data. The rowid stays a string
	 * until getLibraryAdapter parses it into rowIdMap.
	 */
	private class SortableBook extends SortableListData {
	
	    /*Attribute values for this book*/
	    String rowid;
		String description;
		String imageUrl;
	
	    public SortableBook(Context ctx) {
	    	super(ctx);
	    }
	}

}
