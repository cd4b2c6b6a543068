/*
 * Lists the user's downloads, apart from preloaded rows and rows of type 'document', grouped into
 * titled sections, and opens or deletes them on tap. getAdapter walks one query ordered by owning
 * name then name, and starts a new DownloadsListAdapter section whenever setCurrentSection yields
 * a different header. While it does so it fills rowIdMap, which the click handlers use to turn a
 * list position back into a userDownloads rowid. From onStart to onStop a Timer triggers
 * refreshList once a second on the UI thread, and the list is rebuilt only while DownloadsManager
 * reports it is running.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Downloads extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * First visible list position, saved before each rebuild so that setupDownloadsList can scroll
	 * back to it.
	 */
	int listPosn = 0;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that owns the list
	 * views.
	 */
	Handler handler = new Handler();
    /**
     * Maps a list position to a userDownloads rowid; it is replaced on every getAdapter call, so
     * it always matches the adapter currently set.
     */
    HashMap<Integer, Long> rowIdMap;
    /**
     * Set in onStart and cancelled in onStop; a cancelled Timer cannot schedule again, so onStart
     * makes a new one.
     */
    Timer timer;

	/**
	 * The position is saved even when no rebuild follows, so the value stays current for the next
	 * rebuild.
	 */
	protected void refreshList() {
		listPosn = getListView().getFirstVisiblePosition();
		if (DownloadsManager.isRunning()) {
			setupDownloadsList();
		}
	}
	
/**
 * Keys of the per-row maps that createItem builds and DownloadsListAdapter.getView reads.
 */
private static final String ITEM_ROWID = "rowid";
    
    private static final String ITEM_OWNINGNAME = "owningName";
    private static final String ITEM_NAME = "name";
    private static final String ITEM_TYPE = "type";
    private static final String ITEM_DATE = "date";
    private static final String ITEM_COMPLETED = "completed";
    private static final String ITEM_PROGRESS = "amountCompleted";
    private static final String ITEM_TOTALSIZE = "totalSize";
    private static final String ITEM_URL = "url";
    /**
     * Header of the row being read and of the row before it; getAdapter compares them to decide
     * where a section ends.
     */
    String currentSection;
    String previousSection;
	
	/**
	 * Column indexes used by getAdapter: 0 rowid, 1 owningName, 2 name, 3 amountCompleted, 4
	 * totalSize, 5 completed, 6 url, 7 type, 8 lastAttempt. In SQL, type != 'document' also
	 * rejects NULL types, so column 7 is never null here.
	 */
	private Cursor getCursor() {
		// Sort on owningName, then by (handout) name
		Cursor downloadsCursor = UserDatabase.getDatabase(this).rawQuery(
			"SELECT rowid, owningName, name, amountCompleted, totalSize, completed, url, type, lastAttempt " +
			"FROM userDownloads WHERE (preloaded IS NULL OR preloaded <> 1) AND type != 'document' " +
			"ORDER BY upper(owningName), upper(name)", null);
		return downloadsCursor;
	}
	
	private boolean isDownloadInNewSection() {
		return !currentSection.equals(previousSection);
	}
	
	/**
	 * A new adapter is built from a new cursor on every call, so rows added or removed since the
	 * last call show up.
	 */
	private void setupDownloadsList() {
		Cursor c =  getCursor();
		setListAdapter(getAdapter(c));

		// Position 0 needs no scroll, because a new adapter already starts at the top.
		if (listPosn > 0) {
			getListView().setSelectionFromTop(listPosn, 0);
		}
	}
	
	/**
	 * Values are kept as strings; completed stays null for unfinished downloads, which getView
	 * uses to choose colors and the progress bar.
	 */
	private HashMap<String, String> createItem(String rowid,
		String owningName,
		String name,
		String type,
		String completed,
		String date,
		String amountCompleted,
		String totalSize,
		String url
		) {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put(ITEM_ROWID, rowid);
		item.put(ITEM_OWNINGNAME, owningName);
		item.put(ITEM_NAME, name);
		item.put(ITEM_TYPE, type);
		item.put(ITEM_COMPLETED, completed);
		item.put(ITEM_DATE, date);
		item.put(ITEM_PROGRESS, amountCompleted);
		item.put(ITEM_TOTALSIZE, totalSize);
		item.put(ITEM_URL, url);
		return item;
	}
	
	/**
	 * Picks the header: the type itself when it equals the localized "Abstracts" text, otherwise
	 * the owning name, otherwise a localized fallback chosen from the type.
	 */
	private String setCurrentSection(Cursor downloads) {
		String sectionHeader;
		if (!downloads.isNull(7) && downloads.getString(7).equals(SyncEngine.localizeString(this, "Abstracts"))) {
			sectionHeader = downloads.getString(7);
		}
		else if (!downloads.isNull(1)) { 	
			sectionHeader = downloads.getString(1);
		}
		else {
			// Rows come from getCursor, which leaves out 'document' rows, so here this branch
			// falls through to the "Downloads" header.
			if (downloads.getString(7).equals("document")) {
				sectionHeader = SyncEngine.localizeString(this, "Show Documents");
			}
			else {
				sectionHeader = SyncEngine.localizeString(this, "Downloads");
			}
		}
		return sectionHeader;
	}
	
	/**
	 * Rows arrive sorted, so equal headers are adjacent and each header yields exactly one
	 * section; an empty cursor gives an adapter with no sections.
	 */
	private SeparatedListAdapter getAdapter(Cursor downloads) {
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		List <Map<String, String>> tempList = new LinkedList<Map<String, String>>(); 
		
		SimpleDateFormat captionFormat = Utils.getDateTimeFormat(this);
		// Keys start at 1 and skip one extra value at each new section. For rows A1, A2 in section
		// A and B1 in section B the map is 1→A1, 2→A2, 4→B1, leaving 0 and 3 unmapped.
		int mapPosition = 1;
		rowIdMap = new HashMap<Integer, Long>();
		
		//handle case where we have no records in main Downloads database
		if (downloads.moveToFirst()) {
			// The first row only starts a section; headers are compared from the second row on.
			currentSection = setCurrentSection(downloads);
			tempList.add(
				createItem(
					downloads.getString(0), 				// rowId
					downloads.getString(1), 				// owningName
					downloads.getString(2), 				// name
					downloads.getString(7),					// type
					downloads.getString(5),					// completed
					captionFormat.format(new Date(downloads.getLong(8))),	// date
					downloads.getString(3),					// amountCompleted
					downloads.getString(4),					// totalSize
					downloads.getString(6)					// url	
					)
			);

			previousSection = currentSection;
			// Stores the rowid for this position so click handlers can look it up again by rowid.
			rowIdMap.put(mapPosition, downloads.getLong(0));
			mapPosition += 1;
			
			while (downloads.moveToNext()) {
				currentSection = setCurrentSection(downloads);
				
				// On a header change, the finished rows go out under the old header and a fresh
				// list collects the new section.
				if(isDownloadInNewSection()) {
					(adapter).addSection(previousSection, new DownloadsListAdapter(this, tempList));
					tempList = new LinkedList<Map<String, String>>();
					// Reserves one position for the new section's header before the row below is
					// mapped.
					mapPosition += 1;
				}
				previousSection = currentSection;
				
				tempList.add(		
					createItem(
						downloads.getString(0),					
						downloads.getString(1),
						downloads.getString(2),
						downloads.getString(7),
						downloads.getString(5),
						captionFormat.format(new Date(downloads.getLong(8))),
						downloads.getString(3),
						downloads.getString(4),
						downloads.getString(6)
						)
				);		
				rowIdMap.put(mapPosition, downloads.getLong(0));
				mapPosition += 1;
			}
			(adapter).addSection(previousSection, new DownloadsListAdapter(this, tempList));
			downloads.close();
		}
		return adapter;
	}

	/***** DownloadsListAdapter class *****/
	private class DownloadsListAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String, String>> items;
		/**
		 * Opened on first use by getCursor and then reused for this adapter's lifetime.
		 */
		Cursor downloadsCursor;
		
		public boolean hasStableIds() {
			return true;
		}
		
		private Cursor getCursor() {
			if (downloadsCursor == null) {
				String sortName = "name";
				downloadsCursor = UserDatabase.getDatabase(Downloads.this).rawQuery(
					"SELECT rowid, owningName, name, amountCompleted, totalSize, completed, url, type " + 
					"FROM userDownloads WHERE (preloaded IS NULL OR preloaded <> 1) AND type != 'document' " +
					"ORDER BY upper(owningName), upper(" + sortName + ")", null
				);
			}
			
			return downloadsCursor;
		}
		
		@Override
		public int getCount() { return this.items.size(); }

		/**
		 * Reads column 0, the rowid, at the given position of the adapter's own cursor; getItemId
		 * does the same.
		 */
		@Override
		public Object getItem(int position) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			return c.getInt(0);
		}

		@Override
		public long getItemId(int position) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			return c.getInt(0);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ListViewHolder holder;
			// Views are reused: child lookups happen only when a view is first inflated, and a
			// recycled view brings its holder in its tag.
			if (view == null) {
				holder = new ListViewHolder();
				view = ListUtils.getListLayout(ctx);
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) view.findViewById(com.facebook.android.R.id.button);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
				view.setTag(holder);
			}
			else {
				holder = (ListViewHolder) view.getTag();
			}

			// Collects name, date, file type and download state, then complete is called after the
			// last add.
			ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, view);
			Map<String, String> item;
			item = items.get(position);
			holder.listTitle.setText(item.get(ITEM_NAME));
			cdm.add(item.get(ITEM_NAME));
			cdm.add(item.get(ITEM_DATE));
			
			ListUtils.setTitleViewParams(holder.listTitle);
			holder.listCaption.setText(item.get(ITEM_DATE));
			holder.listCaption.setVisibility(View.VISIBLE);
			
			// A non-null completed value marks a finished download, which is drawn in gray; rows
			// still in progress are black.
			if (item.get(ITEM_COMPLETED) != null) {
				holder.listCaption.setTextColor(Color.GRAY);
			}
			else {
				holder.listCaption.setTextColor(Color.BLACK);
			}

			// The bar shows only for unfinished rows that report progress. totalSize is parsed as
			// a long and cast to int for setMax.
			if (item.get(ITEM_COMPLETED) == null && item.get(ITEM_PROGRESS) != null) {
				int progress = Integer.valueOf(item.get(ITEM_PROGRESS));
				long totalSize = Long.valueOf(item.get(ITEM_TOTALSIZE));
				
				holder.progressBar.setMax((int) totalSize);
				holder.progressBar.setProgress(progress);
				holder.progressBar.setVisibility(View.VISIBLE);
			} 
			else {
				holder.progressBar.setVisibility(View.GONE);
			}

			holder.listImage.setVisibility(View.VISIBLE);

			// The icon is chosen from the text after the last dot of the URL, compared
			// case-insensitively, so "talk.PDF" picks the pdf icon.
			String[] parts = item.get(ITEM_URL).split("\\.");
			if ("pdf".equals(parts[parts.length-1].toLowerCase())) {
				holder.listImage.setImageResource(R.drawable.pdf);
				cdm.addLocalized("Type: pdf");
			}
			else if ("mp4".equals(parts[parts.length-1].toLowerCase())) {
				holder.listImage.setImageResource(R.drawable.movie);
				cdm.addLocalized("Type: mp4");
			}
			else if ("mp3".equals(parts[parts.length-1].toLowerCase())) {
				holder.listImage.setImageResource(R.drawable.music);
				cdm.addLocalized("Type: mp3");
			}

			if (item.get(ITEM_COMPLETED) != null) {
				holder.listTitle.setTextColor(Color.GRAY);
				cdm.addLocalized("Download Complete");
			}
			else {
				holder.listTitle.setTextColor(Color.BLACK);
				cdm.addLocalized("Download in Progress");
			}
			cdm.complete();
			
			//make sure something didn't mess with text size
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
			
			return view;
		}
		
		/**
		 * items holds only this section's rows, so getCount and getView work on positions within
		 * the section.
		 */
		public DownloadsListAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloads);
		actionBar.setTitle(SyncEngine.localizeString(this, "Downloads"));
		
		// The list is built before the listeners are attached, and the empty-view text is set
		// afterwards for when there are no downloads.
		setupDownloadsList();
		getListView().setOnItemClickListener(this);
		getListView().setLongClickable(true);
		getListView().setOnItemLongClickListener(this);
		TextView nothing = (TextView) findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(this, "downloadHelpText", "Handouts and videos will appear here once you download them."));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The first run has no delay and the period is 1000 ms, so the list refreshes once at
		// start and then once a second.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so the refresh is posted to the
				// handler to touch views only on the UI thread.
				handler.post(new Runnable() {
					public void run() {
						refreshList();
					}
				});
			}
		}, 0, 1000);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, 
		int position, long id) {
		// Turns the pressed position into a rowid through the map built by the last getAdapter
		// call.
		final String downloadId = Long.toString(rowIdMap.get(position));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(SyncEngine.localizeString(this, SyncEngine.localizeString(this, "What would you like to do?")));
		builder.setPositiveButton(SyncEngine.localizeString(this, "Delete"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DownloadsManager.deleteDownloadedFile(downloadId, Downloads.this);
				refreshList();
			}
		});
		builder.show();
		// Returning true marks the long press as handled.
		return true;
	}

	@Override
	protected void onStop() {
		// Stops the periodic refresh while the activity is not visible.
		timer.cancel();
		timer = null;
		super.onStop();
	}

	/**
	 * Reads the row fresh by rowid, so the action follows the current database state and not the
	 * values shown in the list.
	 */
	public void onItemClick(AdapterView<?> adapter, View v, int position, long     id) {
		Cursor c = UserDatabase.getDatabase(this).rawQuery(
			"SELECT completed, localPath, name, url, type, owningServerId, id FROM userDownloads WHERE rowid = ?",
			new String[] { Long.toString(rowIdMap.get(position)) }
		);
		// Only rows that exist and have a completed value are opened; taps on unfinished downloads
		// do nothing.
		if (c.moveToNext() && !c.isNull(0)) {
			final String name = c.getString(2);
			final String url = c.getString(3);
			final String rowid = Long.toString(rowIdMap.get(position));
			final String localPath = c.getString(1);
			final String type = c.getString(4);
			final String owningServerId = c.getString(5);
			final String downloadId = c.getString(6);
			
			// Abstracts are always opened as PDFs through a chooser, whatever their file
			// extension.
			if(type.equals(SyncEngine.localizeString(this, "Abstracts"))) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(new File(localPath)), "application/pdf");
				startActivity(Intent.createChooser(i, "Open PDF:"));
				UserDatabase.logAction(Downloads.this, "Opening Abstract", downloadId);
			}
			else {
				// The type of file is judged from whether localPath contains ".mp4" or ".mp3";
				// anything else is treated as a PDF.
				if (c.getString(1).contains(".mp4")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(SyncEngine.localizeString(this, "What would you like to do with ") + name + "?");
					builder.setMessage(SyncEngine.localizeString(this, "Press back to cancel."));
					// Keeps a reference to the activity for the anonymous listeners, where this
					// would mean the listener.
					final Downloads downloads = this;
					builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent i = new Intent(downloads, VideoPlayer.class);
							i.setData(Uri.parse(localPath));
							if (type.equalsIgnoreCase("sessionHandout")) {
								UserDatabase.logAction(downloads, "Opening Session Video", owningServerId, downloadId);
							}
							else if (type.equalsIgnoreCase("exhibitorHandout")) {
								UserDatabase.logAction(downloads, "Opening Exhibitor Video", owningServerId, downloadId);
							}
							else {
				                UserDatabase.logAction(downloads, "Opening Video", url);
							}
							startActivity(i);
						}
					});
					builder.setNeutralButton(SyncEngine.localizeString(this, "Email"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent i = new Intent(Intent.ACTION_VIEW);
		                	// Builds a mailto URI with no recipient; the name and URL are encoded
		                	// so characters such as & or spaces do not break the query string.
		                	i.setData(Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(url)));

							if (type.equalsIgnoreCase("sessionHandout")) {
								UserDatabase.logAction(downloads, "Emailing Session Video", owningServerId, downloadId);
							}
							else if (type.equalsIgnoreCase("exhibitorHandout")) {
								UserDatabase.logAction(downloads, "Emailing Exhibitor Video", owningServerId, downloadId);
							}
							else {
                                UserDatabase.logAction(downloads, "Emailing Video", url);
							}
		                	startActivity(i);
						}
					});
					builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Deletes by the rowid from rowIdMap, then refreshes so the row
							// disappears.
							DownloadsManager.deleteDownloadedFile(rowid, downloads);
							refreshList();
						}
					});
					builder.show();
				}
				else if (c.getString(1).contains(".mp3")) {
					// Opened directly with the audio/mp3 MIME type, without a chooser.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(new File(localPath)), "audio/mp3");
					
					if (type.equalsIgnoreCase("sessionHandout")) {
						UserDatabase.logAction(this, "Opening Session Handout", owningServerId, downloadId);
					}
					else if (type.equalsIgnoreCase("exhibitorHandout")) {
						UserDatabase.logAction(this, "Opening Exhibitor Handout", owningServerId, downloadId);
					}
					else {
		                UserDatabase.logAction(this, "Opening Handout", url);
					}
					
					startActivity(i);
				}
				else {
					// Any exception thrown in the PDF branch, such as startActivity finding no
					// handler, ends in the dialog below.
					try {
						// Session handouts always get the menu; exhibitor handouts get it only
						// while the "handoutsTakeNotes" feature is on, which defaults to true.
						if (type.equalsIgnoreCase("sessionHandout") || 
								(type.equalsIgnoreCase("exhibitorHandout") && 
								SyncEngine.isFeatureEnabled(this, "handoutsTakeNotes", true))) {
							
							// Labels and listeners are added in step, one listener right after
							// each label.
							ArrayList<String> menuItems = new ArrayList<String>();
							ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();
							
							//show open regular pdf option
							menuItems.add(SyncEngine.localizeString(this, "Open"));
							final Downloads downloads = this;
							listeners.add(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (type.equalsIgnoreCase("sessionHandout")) {
		                                UserDatabase.logAction(downloads, "Opening Session Handout", owningServerId, downloadId);
									}
									else if (type.equalsIgnoreCase("exhibitorHandout")) {
		                                UserDatabase.logAction(downloads, "Opening Exhibitor Handout", owningServerId, downloadId);
									}
									Intent i = new Intent(Intent.ACTION_VIEW);
									File file = new File(localPath);
									i.setDataAndType(Uri.fromFile(file),"application/pdf");
									startActivity(Intent.createChooser(i, "Open PDF:"));
								}								
							});
							
							//show takes notes options
							String pdfViewerType = null;
							// Only session and exhibitor types reach here, so the viewer type is
							// never left null.
							if (type.equalsIgnoreCase("sessionHandout")) pdfViewerType = "session";
							else if (type.equalsIgnoreCase("exhibitorHandout")) pdfViewerType = "exhibitor";
							
							// The label for the second entry comes from PDFViewer for this
							// download and viewer type.
							menuItems.add(PDFViewer.getHandoutButtonText(this, downloadId, pdfViewerType));
							final String finalPdfViewerType = pdfViewerType;
							listeners.add(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									PDFViewer.handlePDFAction(downloads, downloadId, finalPdfViewerType);
								}
							});
							
							Utils.showHandoutMenu(this, menuItems, listeners);
						}
						else {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setDataAndType(Uri.fromFile(new File(localPath)),"application/pdf");
			                UserDatabase.logAction(this, "Opening Handout", url);
							startActivity(Intent.createChooser(i, "Open PDF:"));
						}
					}
					catch (Exception e) {
						// The dialog has only an OK button with no listener, so pressing it just
						// closes the dialog.
						new AlertDialog.Builder(this)
						.setTitle(SyncEngine.localizeString(this, "pdfApplicationNotFound", "Required Application Not Found"))
						.setMessage(SyncEngine.localizeString(this, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
						.setNegativeButton(SyncEngine.localizeString(this, "OK", "OK"), null)
						.create()
						.show();
					}
				}
			}
		}
		// Closes the lookup cursor on every path, whether or not a row was found.
		c.close();
	}
}
