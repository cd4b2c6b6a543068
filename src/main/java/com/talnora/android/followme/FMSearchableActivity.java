/*
 * Runs a keyword search across the app's local database and lists ranked results, and each result
 * opens a detail screen for its type. A query arrives by intent (the system search action or the
 * "query" extra) or by typing, and typing schedules a delayed search through a Handler once the
 * text is long enough. performSearch starts a UniversalSearchTask, which builds one UNION ALL SQL
 * statement over the content tables, scores each row against the space-split terms on a worker
 * thread, and drops rows that score zero. On the UI thread the results go into searchResults, the
 * adapter sorts and shows them with a count, and the progress dialog opened in onCreate is
 * dismissed. The task, the dialog and the latest query are static fields, shared by every instance
 * of this screen.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.shotmobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FMSearchableActivity extends TimedDualPaneActivity implements
		AdapterView.OnItemClickListener, TextWatcher, DialogInterface.OnCancelListener {
	
	EditText etSearchText;
	TextView tvSearchResultCount;
	/**
	 * Milliseconds to wait after the last edit before searching, passed straight to postDelayed.
	 */
	int searchAutoStartDelay;
	/**
	 * Minimum text length that triggers an automatic search; shorter text clears the results
	 * instead.
	 */
	int searchAutoStartLength;
	Handler handler = new Handler();
	/**
	 * The pending search Runnable, kept so that a newer edit can remove it before it runs.
	 */
	Runnable delayedAction = null;
	
	/**
	 * Type codes matched against the typeText column that each sub-query selects; they choose the
	 * label, colour, scored fields and detail screen for a row.
	 */
	private static final String EXHIBITOR = "exhibitor";
	private static final String EVENT = "event";
	private static final String SPEAKER = "speaker";
	private static final String PAPER = "paper";
	private static final String PERSON = "person";
	private static final String LOCALPLACE = "localplace";
	private static final String PLACE = "place";
	private static final String PRODUCT = "product";
	private static final String BOOK = "book";
	private static final String ALERT = "alert";
	private static final String DAILY = "daily";
	private static final String DOCUMENT = "document";
    /**
     * Results of the last finished search, replaced in onPostExecute and read by position in both
     * the adapter and onItemClick.
     */
    private ArrayList<FMSearchResult> searchResults;
    /**
     * Static so that the static dismissProgressDialog can reach it.
     */
    private static ProgressDialog pd;
    /**
     * Latest requested query; a task reads it when its background work starts, not when the task
     * is created.
     */
    private static String searchQuery;
	
	/**
	 * Feature flags read in onCreate; when one is off, the abstract body or author fields are
	 * neither matched in SQL nor scored.
	 */
	boolean abstractsSearchBody;
	boolean abstractsSearchAuthor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.search_results);
		actionBar.setTitle(SyncEngine.localizeString(this, "Search"));
		
		setTimedAction("Universal Search");
		
		// The dialog opens before the intent is read; handleIntent dismisses it when there is no
		// query, and otherwise onPostExecute does.
		pd = ProgressDialog.show(this, SyncEngine.localizeString(this, "Searching"), SyncEngine.localizeString(this, "Please wait"));
		pd.setCancelable(true);
		// Cancelling the dialog with back calls onCancel, which cancels the running task.
		pd.setOnCancelListener(this);
	
		// Both settings come back as strings with defaults "3" and "500", so Integer.parseInt
		// throws if either is configured with non-numeric text.
		searchAutoStartLength = Integer.parseInt(SyncEngine.localizeString(this, "searchAutoStartLength", "3"));
		searchAutoStartDelay = Integer.parseInt(SyncEngine.localizeString(this, "searchAutoStartDelay", "500"));
		etSearchText = (EditText)findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(this, "Search"));
		tvSearchResultCount = (TextView)findViewById(R.id.resultCount);
		
		abstractsSearchAuthor = SyncEngine.isFeatureEnabled(this, "abstractsSearchAuthor", true);
		abstractsSearchBody = SyncEngine.isFeatureEnabled(this, "abstractsSearchBody", true);
		
		// Handle the search command/query. A task left from an earlier screen is not compared
		// against, so the same query searches again here.
		ust = null;
	    // The text listener is attached only after this call, so the setText inside handleIntent
	    // does not also queue a delayed search.
	    handleIntent( getIntent() );
		
		etSearchText.addTextChangedListener(this);
		// The keyboard's search action searches at once instead of waiting out the delay; other
		// actions return false so their default handling still runs.
		etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch(getSearchText());
		            handled = true;
		        }
		        return handled;
		    }
		});
		
		getListView().setOnItemClickListener(this);
	}
	
	/**
	 * Starts this screen. A null or empty query adds no extra, so handleIntent finds nothing to
	 * search and only closes the progress dialog.
	 */
	public static void universalSearch(Context ctx, String searchQuery) {
		Intent i = new Intent(ctx, FMSearchableActivity.class);
		if (searchQuery != null && searchQuery.length() > 0) {
			i.putExtra("query", searchQuery);
		}
		ctx.startActivity(i);
	}

	/**
	 * Only a dialog that is still showing is dismissed and cleared; a dialog the user already
	 * cancelled stays referenced.
	 */
	private static void dismissProgressDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
	}
	
	@Override
	protected void onNewIntent( Intent intent ) {
	    // setIntent keeps getIntent in step with the newest intent when the screen is reused. The
	    // text listener is attached by now, so the setText in handleIntent also queues a delayed
	    // search.
	    setIntent( intent );
	    handleIntent( intent );
	}
		
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	/**
	 * Each edit fires both onTextChanged and afterTextChanged, so handleTextChange runs twice; the
	 * second run removes the Runnable posted by the first, leaving one delayed search.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		handleTextChange();
		
		
	}

	/**
	 * Debounces typing. At or above searchAutoStartLength characters, the pending search is
	 * replaced by a new one delayed searchAutoStartDelay ms, so with the defaults, typing "conf"
	 * quickly searches once, 500 ms after the last key. Below that length the pending search is
	 * dropped and the list, count and title are reset.
	 */
	private void handleTextChange() {
		Editable e = etSearchText.getText();
		if (e.toString().length() >= searchAutoStartLength) {
			if (delayedAction != null) {
				handler.removeCallbacks(delayedAction);
			}
			delayedAction = new Runnable() {
				
				@Override
				public void run() {
					// Reads the field when the Runnable fires, not when it was posted, so it
					// searches whatever text is there at that moment.
					performSearch(getSearchText());
				}
			};
			handler.postDelayed(delayedAction, searchAutoStartDelay);
		} 
		else {
			if (delayedAction != null) {
				handler.removeCallbacks(delayedAction);
			}
			resetSearch();
		}
	}


	private String getSearchText() {
		return etSearchText.getText().toString();
	}
	
	@Override
	public void afterTextChanged(Editable e) {
		handleTextChange();
	}

	@Override //handle back button cancelling universal search task
    public void onCancel(DialogInterface dialog) {
		if (ust != null && !ust.isCancelled()) {
			ust.cancel(true);
			Toast.makeText(this, SyncEngine.localizeString(this, "Search Cancelled"), Toast.LENGTH_SHORT).show();
		}
    }
	
	/**
	 * ACTION_SEARCH takes its query from SearchManager.QUERY, and other intents use the "query"
	 * extra set by universalSearch. A null or whitespace-only query starts nothing, so the dialog
	 * opened in onCreate is dismissed here.
	 */
	private void handleIntent(Intent intent) {	    
		String query="";
		if ( Intent.ACTION_SEARCH.equals( intent.getAction() ) ) {
			query = intent.getStringExtra( SearchManager.QUERY );
		}
		else if (intent != null && intent.hasExtra("query")) {
			query = intent.getStringExtra( "query" );
		}
		if (query != null && query.trim().length() > 0 ) {
			etSearchText.setText(query);
			performSearch(query);
		}
		else {
			dismissProgressDialog();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long oid) {
		// position indexes searchResults directly; this holds because the adapter sorts that same
		// list in place and reports position as the item id.
		FMSearchResult result = searchResults.get(position);
		// A type not matched below, such as another value stored in the documents type column,
		// opens nothing.
		String resultType = result.type;
		long id = result.id;
		if (resultType.equals(EXHIBITOR)) {
			Intent i = new Intent(this, ExhibitorDetail.class);
			i.putExtra("id", id);
			startActivity(i);
		}
		else if (resultType.equals(EVENT)) {
			Intent i = new Intent(this, EventDetail.class);
			i.putExtra("id", id);
			startActivity(i);
		}
		else if (resultType.equals(SPEAKER)) {
			Intent i = new Intent(this, SpeakerDetailHTML.class);
			i.putExtra("id", id);
			startActivity(i);
		}
		else if (resultType.equals(LOCALPLACE)) {
			Intent i = new Intent(this, LocalPlaceDetail.class);
			i.putExtra("id", id);
			startActivity(i);
		}
		else if (resultType.equals(PAPER)) {
			Intent i = new Intent(this, AbstractDetail.class);
			i.putExtra("id", id);
			startActivity(i);
		}
		else if (resultType.equals(PERSON)) {
			Intent i = new Intent(this, PersonDetail.class);
			i.putExtra("id", id);
			startActivity(i);
		}
		else if (resultType.equals(PRODUCT)) {
			Intent i = new Intent(this, ProductDetail.class);
			i.putExtra("id", id);
			startActivity(i);
		}
		else if (resultType.equals(PLACE)) {
			// Places builds the intent for this id itself instead of a plain detail screen taking
			// an "id" extra.
			startActivity(Places.handlePlacesAction(this, id));
		}
		else if (resultType.equals(BOOK)) {
			Intent i = new Intent(this, BookDetail.class);
			i.putExtra("id", id);
			startActivity(i);
		}
		else if (resultType.equals(ALERT)) {
			Intent i = new Intent(this, AlertDetail.class);
			i.putExtra("id", id);
			startActivity(i);
		}
		else if (resultType.equals(DAILY) || resultType.equals(DOCUMENT)) {
			// Dailies and documents share one screen, which receives the type so it can tell them
			// apart.
			Intent i = new Intent(this, ShowDocuments.class);
			i.putExtra("type", resultType);
			i.putExtra("id", id);
			startActivity(i);
		}
	}
	
	/**
	 * Static, so a task outlives the screen that started it; onCreate sets it to null so that a
	 * new screen searches even for the same text.
	 */
	private static UniversalSearchTask ust;
	/**
	 * Nothing starts when the current task's query equals the new one. The task's query is the
	 * trimmed text, so "conf " differs from "conf" and searches again.
	 */
	private void performSearch(String query) {
	
		searchQuery = query;
		
		if (ust == null || !ust.getQuery().equals(searchQuery)) {
			// An AsyncTask can execute only once, so a finished task is replaced by a new one.
			if (ust == null || ust.getStatus() == AsyncTask.Status.FINISHED) {
				ust = new UniversalSearchTask();
			}
			
			// A newly created task reports PENDING, so it also reaches the else branch. There a
			// pending or running task is cancelled and a fresh one executed, so only the newest
			// task reaches onPostExecute.
			if (ust.getStatus() != AsyncTask.Status.RUNNING && ust.getStatus() != AsyncTask.Status.PENDING) {
				ust.execute();
			}
			else {
				ust.cancel(true);
				ust = new UniversalSearchTask();
				ust.execute();
			}
		}
	}

	/**
	 * Builds and runs the SQL on a worker thread and scores each row there; onPostExecute then
	 * publishes the list on the UI thread. Each instance runs once.
	 */
	private class UniversalSearchTask extends AsyncTask<Void, Void, Boolean> {
		
		 FMSearchResultsAdapter adapter;
		 private ArrayList<FMSearchResult> results;
		 
		 private String query;
	
		 /**
		  * query is set only when doInBackground starts, so before then this returns "" and
		  * performSearch compares the new query against an empty string.
		  */
		 public String getQuery() {
			return query == null ? "" : query;
		
		 }
		
		@Override
	     public void onPreExecute() {
			
	     }
		 
		@Override
	     protected Boolean doInBackground(Void... params) {
	         
	        // Takes the shared static query as it stands now. Splitting on single spaces turns two
	        // spaces in a row into an empty term, which scoreTerms skips.
	        query = searchQuery.trim();
			// This runs on the worker thread, so the title change goes through a helper that
			// applies it on the UI thread.
			setActionBarTitleOnUiThread(SyncEngine.localizeString(FMSearchableActivity.this, "Search for") + " \"" + query + "\"");
			
			UserDatabase.logAction(FMSearchableActivity.this, "UniversalSearch", query);
			
			String[] splitQuery = query.split(" ");
			
			ArrayList<String> terms = new ArrayList<String>(Arrays.asList(splitQuery));
			
			// One rawQuery covers all tables, and every sub-query uses the same column names, so
			// columns are looked up by name whatever the row's type.
			Cursor resultCursor = FMDatabase.getDatabase(FMSearchableActivity.this).rawQuery(getQuery(terms),null);
			results = new ArrayList<FMSearchResult>();
			
			// Event and alert times are formatted in the database's time zone, not the device's.
			SimpleDateFormat timeFormatter = Utils.getDateTimeFormat(FMSearchableActivity.this);
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(FMSearchableActivity.this));
			
			while (resultCursor.moveToNext()) {
				FMSearchResult result = new FMSearchResult();
				result.id = resultCursor.getLong(resultCursor.getColumnIndex("_id"));
				result.name = resultCursor.getString(resultCursor.getColumnIndex("name"));
				result.description = resultCursor.getString(resultCursor.getColumnIndex("description"));
				String resultType = resultCursor.getString(resultCursor.getColumnIndex("typeText"));
				result.type = resultType;
				
				// Title score
				int mainScore = 0;
				// The name is scored for every type at title weight 200; metadata fields use
				// weight 50.
				mainScore += scoreTitle(terms, result.name);
				// checks counts the metadata fields scored for this row. The metadata sum is
				// divided by it, so a type with more fields does not outscore one with fewer.
				int checks=0;
				
				if (resultType.equals(EXHIBITOR)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Exhibitor","Exhibitor","Exhibitors").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchExhibitorColor", "#6B6BC7"));
					
					// Meta score
					result.score += scoreMetaData(terms, result.description);
					checks++;
					// The booth number is scored at title weight 200, unlike the other metadata
					// fields.
					result.score += scoreTitle(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
					checks++;
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2")));
					checks++;
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta3")));
					checks++;
					// The description was scored above before it is replaced here by the booth
					// line; a null booth number leaves no caption.
					if (!resultCursor.isNull(resultCursor.getColumnIndex("meta1"))) {
						result.description = SyncEngine.localizeString(FMSearchableActivity.this, "Booths","Booths","Exhibitors") + ": " + resultCursor.getString(resultCursor.getColumnIndex("meta1"));
					}
					else {
						result.description = null;
					}
				}
				else if (resultType.equals(EVENT)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Event","Event","Events").toUpperCase();
					// The date column holds seconds and Date takes milliseconds, so 90 becomes
					// 90000.
					long secondsSinceEpoch = resultCursor.getLong(resultCursor.getColumnIndex("date"));
					Date date = new Date(secondsSinceEpoch*1000);
					result.description = timeFormatter.format(date);
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchEventColor", "#2AAA67"));
					
					// Meta score
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
					checks++;
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2")));
					checks++;
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta3")));
					checks++;
				}
				else if (resultType.equals(SPEAKER)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Speaker","Speaker","Speakers").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchSpeakerColor", "#428F92"));
					
					// Meta score
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
					checks++;
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2")));
					checks++;
				}
				else if (resultType.equals(LOCALPLACE)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Local Place","Local Place","LocalPlaces").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchLocal PlaceColor", "#3FDADA"));
					
					// Meta score
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
					checks++;
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2")));
					checks++;
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta3")));
					checks++;
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta4")));
					checks++;
				}
				else if (resultType.equals(PAPER)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Abstract","Abstract","Abstracts").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchAbstractColor", "#8246AA"));
					
					// Meta score
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
					checks++;
					// With a flag off, its fields are neither scored nor counted, so checks for an
					// abstract ranges from 1 to 4.
					if (abstractsSearchBody) {
						result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2")));
						checks++;
					}
					if (abstractsSearchAuthor) {
						result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta3")));
						checks++;
						result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta4")));
						checks++;
					}
				}
				else if (resultType.equals(PERSON)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Attendee","Attendee","People").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchAttendeeColor", "#FA8072"));
					
					// Meta score
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
					checks++;
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2")));
					checks++;
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta3")));
					checks++;
				}
				else if (resultType.equals(PRODUCT)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Product").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchProductColor", "#E660E6"));
					
					// Meta score
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
					checks++;
				}
				else if (resultType.equals(PLACE)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Place","Place","Maps").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchMapColor", "#DB7D33"));
					
					// Meta score
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
					checks++;
				}
				else if (resultType.equals(BOOK)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Book").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchBookColor", "#DB7D33"));
					
					// Meta score
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
					checks++;
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2")));
					checks++;
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta3")));
					checks++;
				}
				else if (resultType.equals(ALERT)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Alert","Alert","Alerts").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchAlertColor", "#DB7D33"));
					
					// Meta score
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
					checks++;
					
					long secondsSinceEpoch = resultCursor.getLong(resultCursor.getColumnIndex("date"));
					Date date = new Date(secondsSinceEpoch*1000);
					result.description = timeFormatter.format(date);
				}
				else if (resultType.equals(DAILY)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Show Daily").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchDailyColor", "#DB7D33"));
					
					// Meta score
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
					checks++;
				}
				else if (resultType.equals(DOCUMENT)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this, "Show Document").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchDocumentColor", "#DB7D33"));
					
					// Meta score
					result.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
					checks++;
				}
				 
				// Worked example for an exhibitor with the single term "acme": the name "Acme"
				// matches exactly for 200. The description "Acme tools" starts with it for 25 +
				// 4/10 × 25 = 35. The three booth fields score 0. So the metadata total is 35 / 4
				// = 8.75, and the final score is 208.75.
				result.score /= checks;
				result.score += mainScore;
	
				// The SQL ORs the terms, but scoreTerms needs every term in one field, so a row
				// found by only some terms can score 0 and is dropped here.
				if (result.score > 0) {
					results.add(result);
				}
			}
			
			resultCursor.close();
			
			// The list is handed to the adapter on the UI thread in onPostExecute.
			
			return true;
	     }
		
		@Override
	     public void onPostExecute(Boolean result)
	     {
	        // This runs on the UI thread, so the list the adapter reads is swapped only there.
	        searchResults = results;
	        if (adapter == null) {
	        	// The adapter constructor sorts searchResults, so the list is ranked before it is
	        	// shown.
	        	adapter = new FMSearchResultsAdapter();
	        }
	        else {
	        	adapter.notifyDataSetChanged();
	        }
	        setListAdapter(adapter);
	        tvSearchResultCount.setText(SyncEngine.localizeString(FMSearchableActivity.this, "Your search returned") + " " + adapter.getCount() + " " + SyncEngine.localizeString(FMSearchableActivity.this, "results") + ".");
			tvSearchResultCount.setVisibility(View.VISIBLE);
	        dismissProgressDialog();
	     }
	     
	     /**
	      * Every sub-query except the documents one ends with UNION ALL, so documents must stay
	      * last for the statement to end cleanly. Each sub-query selects the same nine columns
	      * (_id, typeText, name, description, date, meta1 to meta4), which UNION ALL needs.
	      * Abstracts are included only once they are unlocked.
	      */
	     public String getQuery(List<String> terms) {
	    	 // Terms are placed inside SQL string literals below
	    	 terms = escapeTerms(terms);
	    	 StringBuilder q = new StringBuilder();
	    	 q.append(getExhibitorQuery(terms));
	    	 q.append(getEventQuery(terms));
	    	 q.append(getSpeakerQuery(terms));
	    	 q.append(getLocalPlaceQuery(terms));
	    	 
	    	 if (AbstractsList.areAbstractsUnlocked(FMSearchableActivity.this)) {
				q.append(getAbstractsQuery(terms));
	    	 }
	    	 
	    	 q.append(getPeopleQuery(terms));
	    	 q.append(getProductsQuery(terms));
	    	 q.append(getPlacesQuery(terms));
	    	 q.append(getBooksQuery(terms));
	    	 q.append(getAlertsQuery(terms));
	    	 q.append(getDocumentsDailiesQuery(terms));
	    	 return q.toString();
	     }
	     
	     /**
	      * Doubles each single quote so a term like O'Brien becomes O''Brien and stays inside its
	      * SQL literal; a new list is returned and the input is left as is.
	      */
	     private List<String> escapeTerms(List<String> terms) {
	    	 List<String> escaped = new ArrayList<String>();
	    	 for (String term : terms) {
	    		 escaped.add(term.replace("'", "''"));
	    	 }
	    	 return escaped;
	     }
	     
	     /**
	      * Each term adds a clause over every listed column, and QueryBuilder joins the clauses
	      * with OR, so a row matching any term is returned. The LEFT JOINs keep exhibitors without
	      * booths, with null booth columns, and an exhibitor with several booths yields one row
	      * per booth.
	      */
	     public String getExhibitorQuery(List<String> terms) {
	    	 QueryBuilder b = new QueryBuilder("SELECT DISTINCT exhibitors.rowid as _id, 'exhibitor' as typeText, name as name, description as description, 0 as date, booths.number as meta1, booths.fullCaption as meta2, booths.requiredCaption as meta3, 0 as meta4 FROM exhibitors LEFT JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId LEFT JOIN booths ON boothExhibitors.boothId = booths.rowid WHERE ");
	    	 for (String term : terms) {

		    	b.append("exhibitors.name LIKE '%"+term+"%' OR exhibitors.description LIKE '%"+term+"%' OR booths.number LIKE '%"+term+"%' OR booths.fullCaption LIKE '%"+term+"%'  OR booths.requiredCaption LIKE '%"+term+"%'");
	    	 }
	    	 b.addUnionAll();
			return b.getQuery();
	     }
	     /**
	      * Each term's clause is wrapped in parentheses together with unlisted = 0, so that filter
	      * holds on every OR branch; one row is returned per schedule entry.
	      */
	     public String getEventQuery(List<String> terms) {
	    	 QueryBuilder b = new QueryBuilder("SELECT DISTINCT schedules.rowid as _id, 'event' as typeText, sessions.title as name, description, schedules.date as date, sessions.description as meta1, schedules.locationDescription as meta2, sessions.locationDescription as meta3, 0 as meta4 FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE ");
	    	 for (String term : terms) {
	    		b.append("(schedules.unlisted = 0 AND (sessions.title LIKE '%"+term+"%' OR sessions.description LIKE '%"+term+"%' OR sessions.locationDescription LIKE '%"+term+"%' OR schedules.locationDescription LIKE '%"+term+"%'))");
	    	 }
	    	 b.addUnionAll();
			return b.getQuery();
	     } 
	     
	     public String getSpeakerQuery(List<String> terms) {
	    	 // "company description" aliases company as the description column, so a speaker's
	    	 // caption is their company.
	    	 QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'speaker' as typeText, name as name, company description, 0 as date, bio as meta1, company as meta2, 0 as meta3, 0 as meta4 FROM speakers WHERE ");
	    	 for (String term : terms) {
	    		b.append("name LIKE '%"+term+"%' OR bio LIKE '%"+term+"%' OR company LIKE '%"+term+"%'");
	    	 }
	    	 b.addUnionAll();
			return b.getQuery();
	     } 
	     /**
	      * Matches a local place by name, type, subtype, website or address, and carries the same
	      * four fields as meta1 to meta4 for scoring.
	      */
	     public String getLocalPlaceQuery(List<String> terms) {
	    	 QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'localplace' as typeText, name as name,  description, 0 as date, type as meta1, subType as meta2, website as meta3, address as meta4 FROM localPlaces WHERE ");
	    	 for (String term : terms) {
	    		b.append("name LIKE '%"+term+"%' OR type LIKE '%"+term+"%' OR subType LIKE '%"+term+"%' OR website LIKE '%"+term+"%'  OR address LIKE '%"+term+"%'");
	    	 }
	    	 b.addUnionAll();
			return b.getQuery();
	     } 
	     /**
	      * Built with a StringBuilder first because the select list and joins depend on
	      * abstractsSearchAuthor. When it is on, author names join through paperAuthors and
	      * speakers; when it is off, meta4 is 0. The clauses appended per term all become one OR
	      * chain, because QueryBuilder prefixes every append after the first with OR.
	      */
	     public String getAbstractsQuery(List<String> terms) {
	    	 StringBuilder query = new StringBuilder();
	    	 query.append("SELECT DISTINCT papers.rowid as _id, '").append(PAPER);
	    	 query.append("' as typeText, papers.name as name, '' as description, 0 as date,")
	    	 	  .append(" papers.keywords as meta1, papers.body as meta2, papers.authors as meta3,");
	    
	    	 if (abstractsSearchAuthor) {
	    		 query.append(" speakers.name as meta4 FROM papers ");
	    		 query.append("LEFT OUTER JOIN paperAuthors ON papers.rowid = paperAuthors.paperId LEFT OUTER JOIN speakers ON speakers.rowId = paperAuthors.speakerId ");
	    	 }
	    	 else {
	    		 query.append(" 0 as meta4 FROM papers ");
	    	 }
	    	 query.append("WHERE ");
	    	 QueryBuilder b = new QueryBuilder(query.toString());
	    	 for (String term : terms) {
	    		b.append("papers.name LIKE '%"+term+"%' OR papers.keywords LIKE '%"+term+"%' ");
	    		 if (abstractsSearchAuthor) {
	    			 b.append("papers.authors LIKE '%"+term+"%' OR speakers.name LIKE '%"+term+"%' ");
	    		 }
	    		 if (abstractsSearchBody) {
	    			 b.append("papers.body LIKE '%"+term+"%' ");
	    		 }
	    	 }
	    	 b.addUnionAll();
			return b.getQuery();
	     }
	        /**
	         * Matches people by name, company, bio or email; company doubles as the caption.
	         */
	        public String getPeopleQuery(List<String> terms) {
	    	   QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'person' as typeText, name as name, company as description, 0 as date, bio as meta1, company as meta2, email as meta3, 0 as meta4 FROM people WHERE ");
	    	   for (String term : terms) {
	    		b.append("name LIKE '%"+term+"%' OR company LIKE '%"+term+"%' OR bio LIKE '%"+term+"%' OR email LIKE '%"+term+"%'");
	    	   }
	    	   b.addUnionAll();
	   		return b.getQuery();
	        }
	        /**
	         * Places match only on name and sortText, and have no caption.
	         */
	        public String getPlacesQuery(List<String> terms) {
	        	QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id,'place' as typeText, name as name, '' as description, 0 as date, sortText as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM places WHERE ");
	        	 for (String term : terms) {
	        		b.append("name LIKE '%"+term+"%' OR sortText LIKE '%"+term+"%'");
	        	 }
	        	 b.addUnionAll();
				return b.getQuery();
	        }
	        /**
	         * Products match on name or description, and the description is scored as meta1.
	         */
	        public String getProductsQuery(List<String> terms) {
	        	 QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'product' as typeText, name as name, description, 0 as date, description as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM products WHERE ");
	        	 for (String term : terms) {
	        		b.append("name LIKE '%"+term+"%' OR description LIKE '%"+term+"%' ");
	        	 }
	        	 b.addUnionAll();
				return b.getQuery();
	        }
	        /**
	         * Books match on name, description, type or sortText.
	         */
	        public String getBooksQuery(List<String> terms) {
	        	 QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'book' as typeText, name as name, description, 0 as date, description as meta1, type as meta2, sortText as meta3, 0 as meta4 FROM books WHERE  ");
	        	 for (String term : terms) {
	        		b.append("name LIKE '%"+term+"%' OR description LIKE '%"+term+"%' OR type LIKE '%"+term+"%' OR sortText LIKE '%"+term+"%' ");
	        	 }
	        	 b.addUnionAll();
				return b.getQuery();
	        }
	        /**
	         * An alert's status serves as its name, and its date is formatted later as its
	         * caption.
	         */
	        public String getAlertsQuery(List<String> terms) {
	        	 QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'alert' as typeText, status as name, description, date as date, description as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM conferenceAlerts WHERE ");
	        	 for (String term : terms) {
	        		b.append("status LIKE '%"+term+"%' OR description LIKE '%"+term+"%' ");
	        	 }
	        	 b.addUnionAll();
				return b.getQuery();
	        }
	        public String getDocumentsDailiesQuery(List<String> terms) {
	        	// typeText comes from the stored type column, so these rows carry whatever type
	        	// each document has; no UNION ALL follows because this sub-query is last.
	        	QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, type as typeText, name as name, '' as description, 0 as date, url as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM documents WHERE ");
	        	for (String term : terms) {
	        		b.append("name LIKE '%"+term+"%' ");
	        	}
	        	
				return b.getQuery();
	        }
	        
	        /**
	         * Returns 0 when the text is null or empty, or when any non-empty term is missing
	         * (case-insensitive); otherwise it averages the per-term scores. A term at the start
	         * scores the full max on an exact match, else half the max plus half the max times
	         * term/text length. A term elsewhere scores a quarter plus a quarter times that ratio.
	         * For example, with max 200, "con" in "Conference" gives 100 + 0.3 × 100 = 130; with
	         * max 50, "ren" gives 12.5 + 0.3 × 12.5 = 16.25.
	         */
	        private double scoreTerms(ArrayList<String> terms, String string, int maxScore) {
	        	if (string == null || string.length() == 0) {
	        		return 0D;
	        	}
	        	String s = string.toLowerCase().trim();
	        	double score = 0;
	        	int termCount = 0;
	        	for (String term : terms) {
	        		if (term != null && term.length() > 0) {
	        			termCount++;
	        			term = term.toLowerCase().trim();
	        			if (!s.contains(term)) {
	        				return 0D;
	        			}
	        			else {
	        				if (s.startsWith(term)) { //text begins with term
	        					if (term.length() == s.length()) { //text matches term exactly
	        						score += maxScore;
	        					}
	        					else {
	        						score += (maxScore / 2.0); //text starting with term gets at least half of maxScore
	        						score += (((double)term.length() / (double)s.length()) * (maxScore / 2.0)); //plus up to another half based on term to text length ratio
	        					}
	        				}
	        				else {
	        					score += (maxScore / 4.0); //text containing term gets at least a quarter of maxScore
	        					score += (((double)term.length() / (double)s.length()) * (maxScore / 4.0)); //plus up to another quarter based on term to text length ratio
	        				}
	        			}
	        		}
	        	}
	        	// Empty terms are not counted, so a query made only of spaces scores 0 rather than
	        	// dividing by zero.
	        	return termCount == 0 ? 0 : score / termCount;
	        }
	        
	        private double scoreTitle(ArrayList<String> terms, String string) {
	        	return scoreTerms(terms, string, 200);
	        }
	        
	        private double scoreMetaData(ArrayList<String> terms, String string) {
	        	return scoreTerms(terms, string, 50);
	        }
	        
	        /**
	         * Joins term clauses after a base that ends in WHERE. The first append is added bare
	         * and each later one gets an "OR " prefix, with a space before every append.
	         */
	        private class QueryBuilder {
	        	StringBuilder query = new StringBuilder();
	        	private boolean firstAppend;
	        	
	        	public QueryBuilder(String base) {
	        		query.append(base);
	        		firstAppend = true;
	        	}
	        	
	        	public void append(String append) {
        		query.append(" ");
        		if (firstAppend) {
        			firstAppend = false;
        			query.append(append);
        		}
        		else {
        			query.append("OR " + append);
        		}
	        	}
	        	
	        	public void addUnionAll() {
	        		query.append(" UNION ALL ");
	        	}
	        	
	        	public String getQuery() {
	        		return query.toString();
	        	}
	        }
	}
	

	
	/**
	 * Returns the screen to its empty state: default title, hidden count and no list.
	 */
	private void resetSearch() {
		actionBar.setTitle(SyncEngine.localizeString(this, "Search"));
    	tvSearchResultCount.setVisibility(View.GONE);
		setListAdapter(null);
	}
	
	private class FMSearchResult implements Comparable<FMSearchResult> {
		long id;
		String name;
		String type;
		String typeText;
		String description;
		int typeColor;
		/**
		 * Sum of the averaged metadata scores plus the title score, filled in by doInBackground.
		 */
		double score=0D;
		
        @Override
        public int compareTo(FMSearchResult another) {
                // Orders by descending score, so 130 sorts before 16.25; equal scores fall back to
                // trimmed names compared in reverse order.
                int compareResult =  Double.valueOf(another.score).compareTo(score);
                if (compareResult == 0) {
                	compareResult = another.name.trim().compareTo(name.trim());
                }
                return compareResult;
        }
	}
	
	public class FMSearchResultsAdapter extends BaseAdapter {

	    public FMSearchResultsAdapter() {
	    	// Sorts the shared list in place, so positions in the list view match indexes used by
	    	// onItemClick.
	    	Collections.sort(searchResults);
	    }
	    
		@Override
		public int getCount() {
			return searchResults.size();
		}

		@Override
		public Object getItem(int position) {
			return searchResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			View v = view;
			// Inflates a row only when there is no recycled view to reuse.
			if (view == null) {
				v = LayoutInflater.from(FMSearchableActivity.this).inflate(R.layout.search_results_row, null);
			}

			FMSearchResult result = searchResults.get(position);
			
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText(result.name);
			TextView caption = (TextView) v.findViewById(R.id.caption);
			
			// A null description, such as an exhibitor without a booth, hides the caption line
			// instead of showing it empty.
			if (result.description != null) {
				caption.setText(result.description);
				caption.setVisibility(View.VISIBLE);
			}
			else {
				caption.setVisibility(View.GONE);
			}
			
			TextView type = (TextView) v.findViewById(R.id.type);
			type.setText(result.typeText);
			type.setTextColor(result.typeColor);
			
	      	// Applies the list text size limits to the title and type label each time a row is
	      	// bound.
	      	ListUtils.enforceTextSizeLimits(FMSearchableActivity.this, title);
	      	ListUtils.enforceTextSizeLimits(FMSearchableActivity.this, type);
			
			return v;
		}
		

	}
}
