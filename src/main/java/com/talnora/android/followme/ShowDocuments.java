/*
 * Lists documents of one type from the FM database, narrowed to one category, one document row, or
 * none, and lets the user open, download, email or annotate each one. With neither a category nor
 * an id, it first adds header rows for every distinct category of that type; tapping one starts a
 * new ShowDocuments with that category. A row tap resolves the document's url and hands it to
 * handleDocumentAction, which builds a menu from the userDownloads state for that url. Between
 * onStart and onStop the activity listens to DownloadsManager and rebuilds the list whenever
 * downloads change.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShowDocuments extends TimedDualPaneActivity 
implements AdapterView.OnItemClickListener, DownloadsManager.DownloadListener, AdapterView.OnItemLongClickListener {
	private String category;
	private String type;
	/**
	 * -1 means no id was passed; setupList treats any value above -1 as a request for that single
	 * document row.
	 */
	private long documentId = -1;
	ShowDocumentsAdapter adapter;
	/**
	 * Created on the activity's main thread, so work posted to it from downloadsChanged runs
	 * there.
	 */
	Handler handler = new Handler();
	Context ctx = this;
	
	/**
	 * One flag per adapter position, set by getView; it is reallocated each time setupList builds
	 * a new cursor.
	 */
	private boolean[] downloaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_documents);
		
		Bundle extras = getIntent().getExtras();
		type = extras.getString("type");
		
		// When both extras are present, category wins and the id is never read.
		if(extras.containsKey("category")) {
			category = extras.getString("category");
		} else if(extras.containsKey("id")) {
			documentId = extras.getLong("id");
		}
		
		if (type != null && type.toLowerCase().equals("daily")) {
			actionBar.setTitle(SyncEngine.localizeString(this, "Show Dailies"));
			UserDatabase.logAction(this, SyncEngine.localizeString(this, "Dailies List"), category);
		} else {
			actionBar.setTitle(SyncEngine.localizeString(this, "Show Documents"));
			UserDatabase.logAction(this, SyncEngine.localizeString(this, "Documents List"), category);
		}
		
		//If we weren't given a value for category or document id, list top level categories
		if((category == null || category.length() == 0) && documentId < 0) {
			addCategories();
		}
		
		// Header rows are added before the adapter is set, since older ListView versions reject
		// addHeaderView after setAdapter.
		setupList();
		
		ListView lv = getListView();
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		registerForContextMenu(lv);
	}
	
	private void setupList() {
		//Do the real query
		
		String documentsQuery;
		String[] parameters;
		
		// An empty or "all" category, with no id, falls to the last branch and lists every
		// document of the type; for example category "Keynotes" instead matches documents whose
		// level1, level2 or level3 is "Keynotes".
		if(category != null && category.length() > 0 && !category.equals("all")) {
			documentsQuery = "SELECT d.rowid as _id, d.name, d.url " +
			"FROM documents d " +
			"INNER JOIN documentCategories dc ON d.rowid = dc.documentId " +
			"WHERE type = ? AND " +
			"(dc.level1 = ? OR dc.level2 = ? OR dc.level3 = ?) " +
			"ORDER BY name";
			// The category is bound three times, once for each level placeholder.
			parameters = new String[]{type, category, category, category};
		} else if(documentId > -1) {
			documentsQuery = "SELECT rowid as _id, name, url " +
			"FROM documents WHERE rowid = ?";
			parameters = new String[]{Long.toString(documentId)};
		} else {
			documentsQuery = "SELECT rowid as _id, name, url " +
			"FROM documents WHERE type = ? ORDER BY name";
			parameters = new String[]{type};
		}
		// The cursor stays open as the adapter's backing data.
		Cursor documents = FMDatabase.getDatabase(this).rawQuery(documentsQuery, parameters);
		downloaded = new boolean[documents.getCount()];
		adapter = new ShowDocumentsAdapter(this, documents);
		setListAdapter(adapter);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		DownloadsManager.addListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		DownloadsManager.removeListener(this);
	}
	
	@Override
	public void downloadsChanged() {
		// The rebuild is posted so setupList and the adapter swap run on the main thread, wherever
		// DownloadsManager calls from.
		handler.post(new Runnable() {
			@Override
			public void run() {
				setupList();
			}
		});
	}
	
	/**
	 * Does nothing when the type has no categories; otherwise adds one header per category, then
	 * an "All …" header whose rows are the unfiltered list set up by setupList below it.
	 */
	private void addCategories() {
		List<String> categories = getAllDocumentCategories();
		if(!categories.isEmpty()) {
			ListView listView = (ListView)findViewById(android.R.id.list);
			for(final String category : categories) {
				View categoryView = LayoutInflater.from(ctx).inflate(R.layout.generic_list_row, null);
				TextView text = (TextView)categoryView.findViewById(R.id.list_complex_title);
				text.setText(category);
				ListUtils.enforceTextSizeLimits(ctx, text);
				// The tag carries the category name back to the click handler, which reads it from
				// the clicked view.
				categoryView.setTag(category);
				View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//Relaunch with a real category
						Intent viewCategory = new Intent(ShowDocuments.this, ShowDocuments.class);
						viewCategory.putExtra("category", (String)v.getTag());
						viewCategory.putExtra("type",type);
						startActivity(viewCategory);
					}
				};
				categoryView.setOnClickListener(clickListener);
				
				listView.addHeaderView(categoryView);
			}
			
			//And add an "All Documents" item
			View separator = LayoutInflater.from(ctx).inflate(R.layout.generic_list_row, null);
			TextView text = (TextView)separator.findViewById(R.id.list_complex_title);
			if (type != null && type.toLowerCase().equals("daily")) {
				text.setText("All " + SyncEngine.localizeString(this, "Show Dailies"));
			}
			else {
				text.setText("All " + SyncEngine.localizeString(this, "Show Documents"));	
			}
			ListUtils.enforceTextSizeLimits(ctx, text);
			ImageView arrow = (ImageView)separator.findViewById(R.id.arrow);
			// The arrow is hidden because this header does not lead to another screen.
			arrow.setVisibility(View.GONE);
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Do nothing, just let the list handle it
				}
			};
			separator.setOnClickListener(clickListener);
			separator.setMinimumHeight(0);
			listView.addHeaderView(separator);
		}
	}

	/**
	 * The id is the document rowid from ShowDocumentsAdapter.getItemId; the url is fetched because
	 * handleDocumentAction looks documents up by url.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor doc = FMDatabase.getDatabase(this).rawQuery("SELECT url FROM documents WHERE rowid = ?", new String[]{Long.toString(id)});
		doc.moveToFirst();
		handleDocumentAction(this, doc.getString(0));
		doc.close();
	}
	
	/**
	 * Static so other screens can call it with their own Context. It fills two parallel lists,
	 * where label i belongs to listener i, and passes them to Utils.showHandoutMenu; if the url is
	 * not in documents, no menu is shown.
	 */
	public static void handleDocumentAction(final Context ctx, final String url) {
		Cursor handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT documents.serverId,  documents.url, documents.name, " +
				"documents.rowId " +
				"FROM documents " +
				"WHERE url = ?", new String[]{url});
		
		if(handout.moveToFirst()) {
			// The serverId, not the rowid, is what is logged, downloaded and passed to the notes
			// viewer.
			final String documentId = handout.getString(0);
			final String permalink = handout.getString(1);
			final String name = handout.getString(2);
			
			ArrayList<String>menuItems = new ArrayList<String>();
			ArrayList<DialogInterface.OnClickListener>listeners = new ArrayList<DialogInterface.OnClickListener>();
						
			// A download row with non-null completed adds Open; a row with null completed adds
			// neither Open nor Download; no row at all adds Download.
			Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[]{url});
			if(dl.moveToFirst()) {
				if(!dl.isNull(0)) {
					final String fileId = dl.getString(1);
					final String path = dl.getString(2);
					menuItems.add(SyncEngine.localizeString(ctx,"Open"));
					listeners.add(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)	{
							// A logging failure is swallowed so the document still opens.
							try {
								UserDatabase.logAction(ctx, "Opening Document Handout", documentId);
							} catch(Exception e) {
								//Still open
							}
							
							try {
								Intent i = new Intent(Intent.ACTION_VIEW);
								File file = new File(path);
								// The file is always offered as a PDF, whatever its extension.
								i.setDataAndType(Uri.fromFile(file), "application/pdf");
								ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
							} catch(Exception e) {
								//Means no pdf reader is installed
								new AlertDialog.Builder(ctx).setTitle(SyncEngine.localizeString(ctx,"pdfApplicationNotFound", "Required Application Not Found"))
									.setMessage(SyncEngine.localizeString(ctx,"installPdfViewer",
										"Please make sure you have installed an application to view files of this type."))
									.setNegativeButton(SyncEngine.localizeString(ctx,"OK", "OK"), null).create().show();
							}
						}
					});
				}
			} else {
				menuItems.add(SyncEngine.localizeString(ctx,"Download"));
				listeners.add(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The download is only queued once ConnectivityCheck reports a connection.
						ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
							@Override
							public void onConnectionEstablished() {
										UserDatabase.logAction(ctx, "Downloading Show Document", documentId);
										DownloadsManager.addDownload(ctx, "document", documentId, null, documentId, name, url  );
										// When called from this activity, the visible rows are
										// redrawn so the new download state shows at once.
										if(ctx instanceof ShowDocuments && ((ShowDocuments)ctx).getListView() != null) {
											((ShowDocuments)ctx).getListView().invalidateViews();
										}
							}
						});
					}
				});
			}
			dl.close();
			menuItems.add(SyncEngine.localizeString(ctx,"Email"));
			listeners.add(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(ctx, "Emailing Show Document", documentId);
					
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Builds a mailto with no recipient; the document name and url are
					// percent-encoded as subject and body.
					i.setData(Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(permalink)));
					ctx.startActivity(i);
				}
			});
			
			// The notes item is shown unless the feature is switched off, since it defaults to
			// true.
			if(SyncEngine.isFeatureEnabled(ctx,"handoutsTakeNotes", true)) {
				menuItems.add(PDFViewer.getHandoutButtonText(ctx, documentId, "document"));
				listeners.add(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PDFViewer.handlePDFAction(ctx, documentId, "document");
					}
				});
			}
			
			//Show the menu
			Utils.showHandoutMenu(ctx, menuItems, listeners);
		}
	}
	
	/**
	 * The list item is the adapter's cursor moved to that row, and column 2 is its url. Only a
	 * completed download gets a Delete dialog; false is returned, so the long press is left
	 * unconsumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
		// The row's download is found by its document's url, as handleDocumentAction finds it.
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT rowid FROM userDownloads " +
				"WHERE completed = 1 AND url = ?", 
				new String[]{((Cursor) l.getItemAtPosition(position)).getString(2)});
		if(c.moveToFirst()) {
			final String downloadId = c.getString(0);
			//Show dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this,SyncEngine.localizeString(this,"What would you like to do?")));
			builder.setPositiveButton(SyncEngine.localizeString(this,"Delete"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// After the file is deleted, the rows are redrawn so their download state
					// updates.
					DownloadsManager.deleteDownloadedFile(downloadId, ctx);
					getListView().invalidateViews();
				}
			});
			builder.show();
		}
		
		return false;
	}
	
	/**
	 * Returns each distinct non-empty value of level1–level3 across documents of the type, sorted;
	 * for example rows ("A","B",null) and ("A","",null) give [A, B]. The LEFT JOIN yields NULL
	 * levels for uncategorised documents, and these are skipped.
	 */
	private List<String> getAllDocumentCategories() {
		List<String> categories = new ArrayList<String>();
		String query = "SELECT level1, level2, level3 " + 
			"FROM documents d LEFT JOIN documentCategories dc ON d.rowid = dc.documentId " + 
			"WHERE d.type = ?";
		Cursor documents = FMDatabase.getDatabase(ctx).rawQuery(query, new String[]{type});
	
		while (documents.moveToNext()) {
			String category = documents.getString(0);
			// isNull is checked first, because getString returns null for a NULL column and
			// length() would then fail.
			if(!documents.isNull(0) && category.length() > 0 && !categories.contains(category)) {
				categories.add(category);
			}
			category = documents.getString(1);
			if(!documents.isNull(1) && category.length() > 0 && !categories.contains(category)) {
				categories.add(category);
			}
			category = documents.getString(2);
			if(!documents.isNull(2) && category.length() > 0 && !categories.contains(category)) {
				categories.add(category);
			}
		}
		Collections.sort(categories);
		return categories;
	}
	
	/**
	 * getItem returns the one shared cursor moved to the position, so a caller must read it before
	 * anything else moves it.
	 */
	private class ShowDocumentsAdapter extends BaseAdapter {

		private Cursor doc;
		Context ctx;
	
		public ShowDocumentsAdapter(Context ctx, Cursor c) {
			this.ctx = ctx;
			
			this.doc = c;
		}
	
		public int getCount() {
			return this.doc.getCount();
		}
	
		public Object getItem(int pos) {
			doc.moveToPosition(pos);
	
			return doc;
		}
	
		public long getItemId(int pos) {
	
			doc.moveToPosition(pos);
	
			// Column 0 is the rowid aliased as _id, narrowed to int.
			return doc.getInt(0);
		}
	
		/**
		 * Inflates a fresh row on every call. The download is matched by document name: completed
		 * = 1 marks it downloaded and shows the expander icon; any other value shows the progress
		 * spinner; no row hides the arrow.
		 */
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View rowView = inflater.inflate(R.layout.generic_list_row, parent, false);
	
			TextView textView = (TextView) rowView.findViewById(R.id.list_complex_title);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.arrow);
			boolean downloading = false;
			ProgressBar progressBar = (ProgressBar)rowView.findViewById(R.id.progressRight);
			progressBar.setIndeterminate(true);
			
			if(doc.moveToPosition(pos)) {
				textView.setText(doc.getString(1));
				ListUtils.enforceTextSizeLimits(ctx, textView);
				
				Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId, completed FROM userDownloads WHERE name = ?", new String[]{doc.getString(1)});
				if(c.moveToFirst()) {
					if(c.getInt(1) == 1) {
						downloaded[pos] = true;
						imageView.setImageResource(R.drawable.expander_minimized);
					} else {
						downloading = true;
						imageView.setVisibility(View.GONE);
					}
				
				} else {
					downloaded[pos] = false;
					imageView.setVisibility(View.GONE);
				}
				c.close();
				
				//Figure out if it's a pdf and set the icon if it is
				if(doc.getString(2) != null && doc.getString(2).endsWith(".pdf")) {
					ImageView button = (ImageView)rowView.findViewById(R.id.button);
					button.setImageResource(R.drawable.pdf);
					button.setVisibility(View.VISIBLE);
				}
			}
			if(downloading) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
			
			return rowView;
		}
	}
}
