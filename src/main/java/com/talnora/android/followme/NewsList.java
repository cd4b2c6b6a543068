/*
 * Lists items from the newsItems table. With a "feedName" extra, or with at most one feed, it
 * shows one flat list, newest first; otherwise it shows one section per feed with its three newest
 * items and a "Read more..." row that reopens this screen filtered to that feed. Tapping an item
 * opens its permalink with ACTION_VIEW. In the sectioned list, rowidMap turns a tapped list
 * position into a newsItems rowid, and each tap waits for a connectivity check first.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NewsList extends TimedDualPaneActivity
{	
	/**
	 * Keys of the item maps built by createItem and read by NewsAdapter and the sectioned click
	 * listener.
	 */
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_DATE = "date";
	public static final String ITEM_FEED = "feed";
	
	String[] allFeedNames; 
	/**
	 * Maps a list position to a news rowid in the multiple-feed list. Positions count the rows of
	 * the feeds before, section headers included.
	 */
	public HashMap<Integer, Long> rowidMap = new HashMap<Integer, Long>();


	/**
	 * Builds the launching Intent, carrying "feedName" only when the parameters contain it.
	 */
	public static Intent handleNewsAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = new Intent(ctx, NewsList.class);

		if (parameters.containsKey("feedName")) {
			i.putExtra("feedName", parameters.get("feedName"));
		}
		
		return i;
	}
	
	public Map<String,String> createItem(String title, String date, String feed)
	{
		Map<String,String> item = new HashMap<String,String>();
		item.put(ITEM_TITLE, title);
		item.put(ITEM_DATE, date);
		item.put(ITEM_FEED, feed);
		return item;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list);

		final Bundle extras = getIntent().getExtras();
		final Cursor uniqueFeedNames = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName", null);
		final int numberOfFeeds = uniqueFeedNames.getCount();
		
		// The feed count only decides the layout; an explicit feedName always gives the flat list,
		// even when there are many feeds.
		if ((extras != null && extras.containsKey("feedName")) || numberOfFeeds <= 1) {
			setupSingleNewsList();
		}
		else {
			setupMultipleNewsList();
		}
		
		setTimedAction("News");
	}
	
	public void setupSingleNewsList() {		
		final Bundle extras = getIntent().getExtras();
		Cursor news;
		if (extras != null && extras.containsKey("feedName")) {
			// Dates are stored in seconds, sorted newest first, with ties broken by
			// case-insensitive title.
			news = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, title, date FROM newsItems WHERE feedName = ? ORDER BY date DESC, upper(title)", new String [] {extras.getString("feedName")});
			actionBar.setTitle(extras.getString("feedName"));
			setTimedId(extras.getString("feedName"));
		}
		else {
			news = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, title, date FROM newsItems ORDER BY date DESC, upper(title)", null);
			actionBar.setTitle(SyncEngine.localizeString(this, "News"));
		}
		
		// Aliasing rowid to _id makes each row's id the newsItems rowid, which the click listener
		// below queries.
		final SimpleCursorAdapter adapter = new SingleNewsListAdapter(this, R.layout.generic_list_row, news, new String[] {"title"}, new int[] {R.id.list_complex_title});
		
		setListAdapter(adapter);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				final Cursor c = FMDatabase.getDatabase(NewsList.this).rawQuery("SELECT permalink FROM newsItems WHERE rowid = ?", new String[] {Long.toString(id) });
				// The rowid comes from the adapter's own cursor, so a row is expected to exist.
				c.moveToFirst();
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(c.getString(0)));
				startActivity(i);
				c.close();
			}
		});
	}
	
	public void setupMultipleNewsList() {
		// The localized date-time pattern falls back to the given default when no translation
		// exists, and "Posted at " is a quoted literal prefix.
		SimpleDateFormat captionFormat = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(this, "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));

		actionBar.setTitle(SyncEngine.localizeString(this, "News"));
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		
		Cursor uniqueFeedNames = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName ORDER BY upper(feedName)", null);
		allFeedNames = new String[uniqueFeedNames.getCount()];
		
		while (uniqueFeedNames.moveToNext()) {
			List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
			// Feed names are stored by cursor position, in case-insensitive name order.
			allFeedNames[uniqueFeedNames.getPosition()] = uniqueFeedNames.getString(0);
			Cursor news = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, title, date FROM newsItems WHERE feedName = ? ORDER BY date DESC, upper(title) LIMIT 3", new String [] {uniqueFeedNames.getString(0)});

			if (news.moveToFirst()) {
				// The first row goes after the section header that SeparatedListAdapter places
				// before each feed.
				tempList.add(createItem(news.getString(1), captionFormat.format(new Date(news.getLong(2) * 1000)), uniqueFeedNames.getString(0)));
				// For the first feed getCount() is 0, so its items map to positions 1, 2 and 3,
				// and its "Read more..." row at position 4 gets no entry.
				rowidMap.put(adapter.getCount() + 1, news.getLong(0));
				
				int position = adapter.getCount() + 2;
				while (news.moveToNext()) {
					tempList.add(createItem(news.getString(1), captionFormat.format(new Date(news.getLong(2) * 1000)), uniqueFeedNames.getString(0)));
					rowidMap.put(position, news.getLong(0));
					position++;
				}
				// The "Read more..." row has no date and no rowidMap entry, so a click on it falls
				// through to the title check.
				tempList.add(createItem(SyncEngine.localizeString(this, "Read more..."), null, uniqueFeedNames.getString(0)));
				// A section is added only when the feed has at least one item, so empty feeds get
				// no header.
				adapter.addSection(uniqueFeedNames.getString(0), new NewsAdapter(this, tempList));
			}
		}
		
		setListAdapter(adapter);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {				
				// The tap is handled only once ConnectivityCheck reports a connection; otherwise
				// nothing opens.
				ConnectivityCheck.isConnected(NewsList.this, new ConnectivityCheck.ConnectivityDeterminedListener() {
					public void onConnectionEstablished() {
						@SuppressWarnings("unchecked")
						final Map<String,String> item = (Map<String,String>) getListView().getItemAtPosition(position);
						final String itemTitle = item.get(ITEM_TITLE);
						// A position with a rowid opens that item's permalink; when no permalink
						// row is found, the title check below still runs.
						if (rowidMap.get(position) != null) {
							final Cursor c = FMDatabase.getDatabase(NewsList.this).rawQuery("SELECT permalink FROM newsItems WHERE rowid = ?", new String[] {Long.toString(rowidMap.get(position)) });
							if (c.moveToFirst()) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(c.getString(0)));
								startActivity(i);
								c.close();
								return;
							}
						}
						// The "Read more..." row is found by comparing its title with the same
						// localized string used to build it.
						if (itemTitle.equals(SyncEngine.localizeString(NewsList.this, "Read more..."))) {
							Intent i = new Intent(NewsList.this, NewsList.class);
							i.putExtra("feedName", item.get(ITEM_FEED));
							startActivity(i);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Draws the flat list itself instead of through SimpleCursorAdapter's column mapping: each row
	 * holds a title and a "Posted at" caption, and row views are reused through a ListViewHolder
	 * tag.
	 */
	private class SingleNewsListAdapter extends SimpleCursorAdapter {
		Context ctx;
		
		public SingleNewsListAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);
			this.ctx = context;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			final ListViewHolder holder;
			
			if (view == null) {
				holder = new ListViewHolder();
				view = ListUtils.getListLayout(ctx);
						
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				view.setTag(holder);
			}
			
			else {
				holder = (ListViewHolder) view.getTag();
			}
			
			final Cursor c = getCursor();
			// The shared cursor is moved to the requested row before any column is read; column 2
			// is seconds, so a stored 3600 becomes 3,600,000 ms.
			c.moveToPosition(position);
			// The formatter is rebuilt for each row with the current localized pattern.
			final SimpleDateFormat captionFormat = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(ctx, "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
			final Date datePosted = new Date(c.getLong(2) * 1000);
			holder.listTitle.setText(c.getString(1));
			holder.listCaption.setText(captionFormat.format(datePosted));
			holder.listCaption.setVisibility(View.VISIBLE);
						
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
			ListUtils.setTitleViewParams(holder.listTitle);
			
			return view;
		}
	}
	
	/**
	 * Backs one feed's section with the item maps built in setupMultipleNewsList; a position is
	 * also its item id.
	 */
	private class NewsAdapter extends BaseAdapter {
		List<Map<String, String>> items;
		Context ctx;
		
		public NewsAdapter(Context context, List<Map<String, String>> items) {
			this.ctx = context;
			this.items = items;
		}
		
		public int getCount() {
			return items.size();
		}

		public Object getItem(int i)
		{
			return items.get(i);
		}

		public long getItemId(int i)
		{
			return i;
		}

		public View getView(int position, View view, ViewGroup parent)
		{
			final ListViewHolder holder;
			if (view == null) {
				holder = new ListViewHolder();
				view = ListUtils.getListLayout(ctx);
						
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				view.setTag(holder);
			}
			
			else {
				holder = (ListViewHolder) view.getTag();
			}
			
			final Map<String,String> item = items.get(position);
			holder.listTitle.setText(item.get(ITEM_TITLE));
			holder.listCaption.setText(item.get(ITEM_DATE));
			holder.listCaption.setVisibility(View.VISIBLE);
			// The "Read more..." row hides the arrow and keeps its default title layout, while
			// news rows get the title parameters and a visible arrow.
			if (!item.get(ITEM_TITLE).equals(SyncEngine.localizeString(ctx, "Read more..."))) {
				ListUtils.setTitleViewParams(holder.listTitle);
				view.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
			}
			else {
				view.findViewById(R.id.arrow).setVisibility(View.GONE);
			}

			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
			
			return view;
		}
	}
}
