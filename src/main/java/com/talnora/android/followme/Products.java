/*
 * Shows the product catalogue as a sectioned list that can be narrowed to up to three category
 * levels, a search string and the user's bookmarked products. Each rebuild (onResume, filterList
 * and the Favorite toggle) runs getProductsCursor against the event database and passes the cursor
 * to setupListAdapter. setupListAdapter turns the rows into Product objects, sorts them and groups
 * them into sections of ProductListAdapter rows, recording in rowIdMap which list position holds
 * which product rowid. Rows read their bookmark state from the user database and can toggle it in
 * place, and tapping a row uses rowIdMap to open ProductDetail. handleProductAction is the static
 * entry that decides whether a product request opens the category browser or this list.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Products extends TimedSearchableListActivity implements AdapterView.OnItemClickListener, ImageCaching.Delegate{
	/**
	 * Map keys written by createItem and read back in getView and in the bookmark click handler.
	 */
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_ROWID = "rowid";
	public static final String ITEM_IMAGEURL = "imageUrl";
	public static final String ITEM_EXHIBITORID = "exhibitorId";
	public static final String ITEM_BOOKMARKED = "bookmarked";
	public static final String ITEM_SERVERID = "serverId";

	Drawable favoriteSelected, favoriteNotSelected;
	HashMap<String, View> map = new HashMap<String, View>();
	/**
	 * Category path from the launching intent's "categories" extra, level 1 first; it stays null
	 * when the extra is absent, and getProductsCursor then queries all products.
	 */
	ArrayList<String> categories;
	/**
	 * Rebuilt by every setupListAdapter call: it maps a ListView position to the product rowid
	 * shown there so onItemClick can resolve taps; positions skipped at section breaks get no
	 * entry.
	 */
	HashMap<Integer, Long> rowIdMap;
	    	
    DisplayImageOptions options;
    ImageLoader imageLoader;
    static boolean defaultImageCached;
	/**
	 * Image URL of the dashboard's products button, found by setupDefaultIcon; being static, it
	 * outlives this activity and keeps an earlier value if a later lookup finds nothing.
	 */
	static String defaultIconUrl = null;
	
	/**
	 * Preferred language from the "Prefs" preferences, refreshed in each onCreate and passed to
	 * Utils.getProductTranslation for every row title; it is null if the preference was never set.
	 */
	private static String language;

	/**
	 * First visible list position saved in onPause and restored in onResume after the adapter is
	 * rebuilt.
	 */
	int index = 0;
	/**
	 * When true, getProductsCursor keeps only bookmarked products; only the Favorite menu item
	 * flips it.
	 */
	boolean filterFavorites = false;

	/**
	 * Returns an intent for the screen a product request should open, or null when there are
	 * neither categories nor products, so callers must handle null. category1 starts the path, and
	 * category2 and category3 are each added only if present, so a category3 without a category2
	 * becomes the second entry. A non-null first column in the first row of the categories cursor
	 * sends the user to ProductCategories, otherwise to this list; both intents carry the path as
	 * the "categories" extra. Without category1, any productCategories row opens the category
	 * browser, else any product opens this list.
	 */
	public static Intent handleProductAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = null;
        if (parameters.containsKey("category1")) {
        	ArrayList<String> categories = new ArrayList<String>();
        	categories.add(parameters.get("category1"));
        	if (parameters.containsKey("category2")) {
        		categories.add(parameters.get("category2"));
        	}
        	if (parameters.containsKey("category3")) {
        		categories.add(parameters.get("category3"));
        	}
        	Cursor c = ProductCategories.getCategoriesCursor(ctx, categories);
        	if (c.moveToFirst() && !c.isNull(0)) {
        		i = new Intent(ctx, ProductCategories.class);
        	} else {
        		i = new Intent(ctx, Products.class);
        	}
        	i.putExtra("categories", categories);
        } else if (FMDatabase.queryHasResults(ctx, "SELECT rowId FROM productCategories", null)) {
    		i = new Intent(ctx, ProductCategories.class);
    	} else {
        	Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM products LIMIT 0,1", null);
			if (c.moveToFirst()) {
				i = new Intent(ctx, Products.class);
				c.close();
			}
        }
        return i;
	}
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setTimedAction("Products");
		
		language = ShellUtils.getSharedPreferences(this,"Prefs", 0).getString("language", null);

        actionBar.setTitle(SyncEngine.localizeString(this, "Products")) ;
        setSearchBoxHint(SyncEngine.localizeString(this, "Products"));
        
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("categories")) {
        	categories = extras.getStringArrayList("categories");
        }

		favoriteSelected = getResources().getDrawable(R.drawable.favorite_selected);
    	favoriteNotSelected = getResources().getDrawable(R.drawable.favorite);
    	
    	setupDefaultIcon();
    	
    	imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        
		options = ListUtils.getListDisplayImageOptions(R.drawable.sbasket_gray);
		
		setEmptyText(SyncEngine.localizeString(this, "emptyProducts", "There are no products available at this time."));
		
		// Item clicks go to onItemClick, which relies on the rowIdMap from the latest
		// setupListAdapter call.
		getListView().setOnItemClickListener(this);
    }

    /**
     * Builds one of eight SELECT statements from three switches: a category path is set, search
     * text is present, favourites are filtered. Placeholders appear in the order category levels,
     * the two LIKE patterns, bookmark ids, and selectionArgs is filled in that same order, so
     * changing one without the other misaligns the bindings. Every variant returns _id, name,
     * image_url, exhibitorId and serverId in that column order, which setupListAdapter reads by
     * index.
     */
    private Cursor getProductsCursor() {
    	String constraint = getFilterText();
    	
    	String args = "";
    	List<String> bookmarkIds = new ArrayList<String>();
    	List<String> selectionArgs = new ArrayList<String>();
    	// Collects the bookmarks whose isDeleted is set and not 1 into an IN clause with one
    	// placeholder per id; with two bookmarks, args becomes "p.serverId IN(?,?)" and
    	// bookmarkIds holds both server ids.
    	if(filterFavorites) {
    		Cursor favorites = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM userProductBookmarks WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);

    		StringBuilder bookmarks = new StringBuilder();
    		bookmarks.append("p.serverId IN(");

    		boolean first = true;
    		while(favorites.moveToNext()) {
    			if(first) {
    				first = false;
    			} else {
    				bookmarks.append(',');
    			}
    			bookmarks.append('?');
    			bookmarkIds.add(String.valueOf(favorites.getString(0)));
    		}

    		bookmarks.append(")");
    		favorites.close();

    		args = bookmarks.toString();	
    	}
        
    	Cursor cursor;

    	if (categories != null && !categories.isEmpty()) {
    		String filter = "";
    		// Only the first three levels are used; for ["Food","Snacks"] filter becomes "AND
    		// level1 = ? AND level2 = ?" with those two values bound first. filter starts with AND
    		// because it follows the join condition.
    		if (categories.size() >= 1) {
    			filter += "AND level1 = ?";
    			selectionArgs.add(categories.get(0));
    		}
    		if (categories.size() >= 2) {
    			filter += " AND level2 = ?";
    			selectionArgs.add(categories.get(1));
    		}
    		if (categories.size() >= 3) {
    			filter += " AND level3 = ?";
    			selectionArgs.add(categories.get(2));
    		}
    		String query;
    		if(constraint == null) {
    			if(filterFavorites) {
    				query = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId FROM products p, "
    						+ "productCategories pc WHERE p.rowId = pc.productId "
    						+ filter + " AND " + args + " order by upper(p.name)";
    				selectionArgs.addAll(bookmarkIds);
    			} else {
    				query = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId FROM products p, "
    						+ "productCategories pc WHERE p.rowId = pc.productId "
    						+ filter + " order by upper(p.name)";
    			}
    		} else {
    			// The search text is wrapped in % on both sides and bound twice, once for name and
    			// once for description, which gives a substring match on either column.
    			String pattern = "%" + constraint + "%";
    			selectionArgs.add(pattern);
    			selectionArgs.add(pattern);
    			if(filterFavorites) {
    				query = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId FROM products p, "
    						+ "productCategories pc WHERE p.rowId = pc.productId "
    						+ filter + " AND (name LIKE ? OR description LIKE ?)"
    						+ " AND " + args + " order by upper(p.name)";
    				selectionArgs.addAll(bookmarkIds);
    			} else {
    				query = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId FROM products p, "
    						+ "productCategories pc WHERE p.rowId = pc.productId "
    						+ filter + " AND (name LIKE ? OR description LIKE ?)"
    						+ " order by upper(p.name)";
    			}
    		}
    		cursor = FMDatabase.getDatabase(this).rawQuery(query, selectionArgs.toArray(new String[selectionArgs.size()]));
    	} else {
    		String query;
    		if(constraint == null) {
    			if(filterFavorites) {
    				query = "SELECT rowid as _id, name, image_url, exhibitorId, serverId FROM products p WHERE "
    						+ args + " ORDER BY upper(name)";
    				selectionArgs.addAll(bookmarkIds);
    			} else {
    				query = "SELECT rowid as _id, name, image_url, exhibitorId, serverId FROM products p ORDER BY upper(name)";
    			}
    		} else {
    			String pattern = "%" + constraint + "%";
    			selectionArgs.add(pattern);
    			selectionArgs.add(pattern);
    			if(filterFavorites) {
    				query = "SELECT rowid as _id, name, image_url, exhibitorId, serverId FROM products p WHERE " 
    						+ "(name LIKE ? OR description LIKE ?) AND " 
    						+ args + " ORDER BY upper(name)";
    				selectionArgs.addAll(bookmarkIds);
    			} else {
    				// args is empty in this branch because filterFavorites is false, so the
    				// statement ends at the second LIKE placeholder before the ORDER BY.
    				query = "SELECT rowid as _id, name, image_url, exhibitorId, serverId FROM products p WHERE " 
    						+ "name LIKE ? OR description LIKE ?"
    						+ args + " ORDER BY upper(name)";
    			}
    		}
			cursor = FMDatabase.getDatabase(this).rawQuery(query, selectionArgs.toArray(new String[selectionArgs.size()]));
    	}
    	return cursor;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Requerying on every resume shows bookmark changes made since the list was built; the
        // saved scroll position is applied only when it is past the first row.
        setListAdapter(setupListAdapter(getProductsCursor()));
    	if(index > 0) {
    		getListView().setSelectionFromTop(index, 0);
    	}
    }
        	
	   /**
	    * Row holder for one query result; setupListAdapter fills the inherited name and sortText
	    * from the product name before sorting.
	    */
	   private class Product extends SortableListData {
	    	String rowid;
	    	String imageUrl;
	    	String exhibitorId;
	    	String serverId;
	    	boolean bookmarked;
	    	
	     	public Product(Context ctx) {
	     		super(ctx);
	     	}
	    }
    
    /**
     * The bookmarked key is stored only for bookmarked products, with the key string as its value.
     * Readers check only whether the key is present, so the click handler can store "true"
     * instead.
     */
    public Map<String, String> createItem(String rowid, String title, String imageUrl, String exhibitorId, boolean bookmarked, String serverId) {
    	Map<String, String> item = new HashMap<String, String>();
    	item.put(ITEM_ROWID, rowid);
    	item.put(ITEM_TITLE, title);
    	item.put(ITEM_IMAGEURL, imageUrl);
    	item.put(ITEM_EXHIBITORID, exhibitorId);
    	if(bookmarked) {
    		item.put(ITEM_BOOKMARKED, ITEM_BOOKMARKED);
    	}
    	item.put(ITEM_SERVERID, serverId);
    	return item;
    }
    
    /**
     * Reads every cursor row by column index, closes the cursor, sorts, then walks the products
     * once and starts a new ProductListAdapter section whenever getSection differs from the
     * previous one. mapPosition follows the ListView position: it starts at 1 and skips one extra
     * slot at each section change, leaving room for a header row. If a section change falls right
     * after the product at position 5, the next product is stored under 7, and 6 is left for the
     * new section's header.
     */
    private SeparatedListAdapter setupListAdapter(Cursor products) {
    	SeparatedListAdapter adapter = new SeparatedListAdapter(this);
    	List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
    	
    	int mapPosition = 1;
    	rowIdMap = new HashMap<Integer, Long>();
    	
    	ArrayList<Product> productsList = new ArrayList<Product>();
    	while (products.moveToNext()) {
    		Product product = new Product(this);
    		product.rowid = products.getString(0);
    		product.name = products.getString(1);
    		product.sortText = product.name;
    		product.imageUrl = products.getString(2);
    		product.exhibitorId = products.getString(3);
    		product.serverId = products.getString(4);
    		// Bookmark state is read once per product here, with one user-database lookup each,
    		// and then travels in the item map.
    		product.bookmarked = UserDatabase.isProductBookmarked(this, product.serverId);
    		
    		productsList.add(product);
    	}
    	products.close();
    	Collections.sort(productsList);
    	// Clears the section tracking left from the previous build before the walk starts
    	// comparing sections.
    	resetPreviousSection();
    	
    	if(!productsList.isEmpty()) {
    		for (Product p : productsList) {
    			currentSection = p.getSection();
    			if (isListItemInNewSection()) {
    				adapter.addSection(getSectionTitle(), new ProductListAdapter(this, tempList));
    				tempList = new LinkedList<Map<String, String>>();
    				mapPosition++;
    			}
    			previousSection = currentSection;
    			
    			tempList.add(createItem(p.rowid, p.name, p.imageUrl, p.exhibitorId, p.bookmarked, p.serverId));
    			rowIdMap.put(mapPosition, Long.parseLong(p.rowid));
    			mapPosition++;
    		}
    		// The last section is never followed by a change, so its items are added after the
    		// loop.
    		adapter.addSection(getSectionTitle(), new ProductListAdapter(this, tempList));
    	}
    	return adapter; 	
    }
    
    /**
     * Holds one section's rows. getItem and getItemId return the position itself, so product data
     * reaches getView only through the item maps, and taps are resolved through rowIdMap rather
     * than through the id.
     */
    private class ProductListAdapter extends BaseAdapter {
        private Context ctx;
        private List<Map<String, String>> items;

        public ProductListAdapter(Context ctx, List<Map<String, String>> items) {
        	this.ctx = ctx;
        	this.items = items;
        }
        
        @Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public Object getItem(int i) {	
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
    	    // Recycled rows keep their ListViewHolder in the tag, so findViewById runs only when a
    	    // row is first inflated. A recycled row still shows the previous product, which is why
    	    // every view below is set again on each bind.
    	    if (convertView == null) {
    			convertView = LayoutInflater.from(ctx).inflate(R.layout.generic_list_row, null);
    			holder = new ListViewHolder();
    			holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
    			holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
                holder.listImage2 = (ImageView) convertView.findViewById(com.facebook.android.R.id.button);
                holder.listImage = (ImageView)convertView.findViewById(R.id.button2);
    			convertView.setTag(holder);
    	    } else {
    			holder = (ListViewHolder) convertView.getTag();
    	    }

    	    final Map<String, String> map = items.get(position);
    	    ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, convertView);
    	    
    	    String title = Utils.getProductTranslation(ctx, "name", map.get(ITEM_TITLE), language, map.get(ITEM_ROWID));
    	    holder.listTitle.setText(title);
    	    cdm.add(title);
    	    cdm.complete();

            // Products without an image URL show defaultProfilePhoto instead.
            if (map.get(ITEM_IMAGEURL) == null) {
        	   imageLoader.displayImage(defaultProfilePhoto, holder.listImage, options);
           } else {
        	   imageLoader.displayImage(map.get(ITEM_IMAGEURL), holder.listImage, options);
           }
    	    
    	    String subTitleText = null;
    	    if (map.get(ITEM_EXHIBITORID) != null) {
    	    	// The caption's exhibitor name is looked up by exhibitor rowid on every bind of
    	    	// the row.
    	    	Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitors WHERE rowid = ?", new String[] { map.get(ITEM_EXHIBITORID) });
    	    	if(c.moveToFirst()) {
    	    		subTitleText = c.getString(0);
    	    	} 
    	    	c.close();
    	    }
    	    	
    	    // Clearing CENTER_VERTICAL (addRule with 0) lets the title sit above the visible
    	    // caption instead of being centred over it.
    	    if(subTitleText != null && subTitleText.length() > 0){
    	    	holder.listCaption.setText(subTitleText);
    	    	
    	    	holder.listCaption.setVisibility(View.VISIBLE);
            	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                holder.listTitle.setLayoutParams(params);
    	    } else {
    	    	holder.listCaption.setVisibility(View.GONE);
    	    }
    	    	
    	    final ImageView button = holder.listImage2;
    	    button.setVisibility(View.VISIBLE);
    	    if(map.get(ITEM_BOOKMARKED) != null) {
    	    	button.setImageDrawable(favoriteSelected);
    	    	cdm.addBookmarked();
    	    } else {
    	    	button.setImageDrawable(favoriteNotSelected);
    	    	cdm.addNotBookmarked();
    	    }
    	    // The hit rectangle is read in a posted Runnable so that it is measured after layout.
    	    // It is then widened by 7 pixels on each side and given to the parent as a
    	    // TouchDelegate, which enlarges the tap area of the bookmark icon.
    	    final View buttonParent = (View)button.getParent();
    	    if (buttonParent != null) {
    	    	buttonParent.post( new Runnable() {
    	    		public void run() {
    	    			Rect r = new Rect();
    	    			button.getHitRect(r);
    	    			r.right += 7;
    	    			r.left -= 7;
    	    			buttonParent.setTouchDelegate(new TouchDelegate(r, button));
    	    		}
    	    	});
    	    }
    	    
            // Toggles the stored bookmark, then reads it back through setupButtons so the icon and
            // the spoken message follow the database. The row's map is updated too, so a rebind
            // after scrolling shows the new state.
            button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UserDatabase.toggleProductBookmark(ctx, map.get(ITEM_SERVERID));
					boolean bookmarked = setupButtons(ctx, map.get(ITEM_SERVERID), button);
					if (bookmarked) {
						TimedDualPaneActivity.speakText("Product Bookmarked");
						map.put(ITEM_BOOKMARKED, "true");
					}
					else {
						TimedDualPaneActivity.speakText("Product Unbookmarked");
						map.remove(ITEM_BOOKMARKED);
					}					
					items.set(position, map);
				}
            });
                       
    	    button.setVisibility(View.VISIBLE);
    	    holder.listImage.setVisibility(View.VISIBLE);
    	    
    	    convertView.setBackgroundColor(Color.TRANSPARENT);
    	    
    	    ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
    	    return convertView;
		}
		
		/**
		 * Sets the icon and the accessibility description from the stored bookmark state and
		 * returns that state; the description manager is created on the first call and cleared on
		 * later ones.
		 */
		public boolean setupButtons(Context ctx, String serverId, ImageView button) {
			if(bookmarkButtonCdm == null) {
				bookmarkButtonCdm = new ContentDescriptionManager(ctx, button);			
			} else {
				bookmarkButtonCdm.clear();
			}
			boolean bookmarked = false;
			if (UserDatabase.isProductBookmarked(ctx, serverId)){
				button.setImageDrawable(favoriteSelected);
				bookmarkButtonCdm.addBookmarked(); 
				bookmarkButtonCdm.complete();
				button.invalidate();
				bookmarked = true;
			} else {
				button.setImageDrawable(favoriteNotSelected);
				bookmarkButtonCdm.addNotBookmarked();
				bookmarkButtonCdm.complete();
				button.invalidate();
			}
			return bookmarked;
		}
    	   
		private ContentDescriptionManager bookmarkButtonCdm;
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// Saved so that onResume can scroll back to the same row after it requeries.
    	index = getListView().getFirstVisiblePosition();
    }
    
	/**
	 * position counts over the whole separated list, matching the keys setupListAdapter wrote into
	 * rowIdMap; the rowid is passed to ProductDetail as a Long "id" extra.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {		
		Intent i = new Intent(this, ProductDetail.class);
		i.putExtra("id", rowIdMap.get(position));
		startActivity(i);
		parent.clearFocus();
	}
	
	/**
	 * Loads the dashboard screen JSON and searches each buttonGrid block for an entry whose target
	 * is "products", storing its image URL statically and starting a cache download. The break
	 * exits only the inner loop, so a match in a later buttonGrid replaces an earlier one. If
	 * there is no dashboard row or its JSON does not parse, dashboard stays null and the lookup
	 * throws; the catch prints the stack trace and defaultIconUrl keeps its previous value.
	 */
	private void setupDefaultIcon(){
    	Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT json FROM screens WHERE name = ?", new String[] {"dashboard"});
    	JSONObject dashboard = null;
		if (c.moveToFirst()) {
			try {
				dashboard = new JSONObject(c.getString(0));
			} catch (JSONException e) {
				//nothing
			}
		}
		c.close();
		
		try{
	    	JSONArray blocks = dashboard.optJSONArray("content");
	    	for (int i=0; i<blocks.length(); i++) {
	    		JSONObject block = blocks.optJSONObject(i);
	    		if (block.optString("type").equals("buttonGrid")) {
	    			JSONArray grid = block.optJSONArray("content");
	    			for (int j=0; j<grid.length(); j++) {
	    				JSONObject gridBlock = grid.getJSONObject(j);
    					if (gridBlock.optString("target").equals("products")) {
    						Products.defaultIconUrl = gridBlock.getString("image");
    						ImageCaching.cacheURL(this, Products.defaultIconUrl, this);
    						break;
    					}	    				
	    			}
	    		}
	    	}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Caching is started only for its side effect; nothing waits for it to complete.
	 */
	@Override
	public void imageCached(String url) {
		// do nothing
	}
	
    /**
     * Rebuilds the whole list; getProductsCursor reads the current search text through
     * getFilterText.
     */
    @Override
    public void filterList() {
    	setListAdapter(setupListAdapter(getProductsCursor()));
    }
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is rebuilt on each prepare so the Favorite icon matches filterFavorites;
    	// onOptionsItemSelected matches on the same literal title "Favorite".
    	menu.clear();
    	MenuItem favorite = menu.add("Favorite");
    	if(filterFavorites) {
    		favorite.setIcon(Utils.getActionBarFavoriteSelectedDrawable(this));
    	} else {
    		favorite.setIcon(Utils.getActionBarFavoriteUnSelectedDrawable(this));
    	}
    	MenuItemCompat.setShowAsAction(favorite, MenuItem.SHOW_AS_ACTION_ALWAYS);
    	return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getTitle().equals("Favorite")) {
    		// The search text is cleared before the toggle so the rebuilt list is not also
    		// narrowed by an old query. supportInvalidateOptionsMenu then redraws the icon, and
    		// super still runs for this item.
    		resetSearchText();
    		filterFavorites = !filterFavorites;
    		UserDatabase.logAction(this, "Products Bookmark View Toggle", filterFavorites ? "ON" : "OFF");
    		
    		setListAdapter(setupListAdapter(getProductsCursor()));
    		supportInvalidateOptionsMenu();
    	}	
        return super.onOptionsItemSelected(item);
    }
}
