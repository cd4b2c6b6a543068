/*
 * Displays the list of shows in a pull-to-refresh list with an optional search box and a version
 * footer, and keeps that list in step with a server sync done through ShellUtils. Each time the
 * screen appears, onStart picks one of four paths: first-launch sync, refresh of stale data,
 * refresh requested by the launching intent, or a plain rebuild from local data. The activity
 * passes itself as the delegate for these calls, so results come back through syncComplete or
 * adapterUpdateComplete; both store the new adapter and call updateUI. The refreshInProgress flag
 * is set before every refreshShell call and cleared in syncComplete, so onStart will not start a
 * second refresh over a running one. A long press offers Open and, for installed shows, Uninstall.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.ConnectivityCheck.ConnectivityDeterminedListener2;
import com.talnora.android.followme.ShellUtils.ShellRefreshDelegate;
import com.talnora.android.followme.ShellUtils.UninstallShowCompleteListener;
import com.talnora.android.followme.ShellUtils.UpdateAdapterDelegate;
import com.talnora.android.followme.shotmobile.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 
 * this is the shell of the application for viewing a list of shows
 * 
 */

public class Shell extends TimedShellActivity implements OnItemClickListener, ShellRefreshDelegate, OnRefreshListener, TextWatcher, OnItemLongClickListener, UpdateAdapterDelegate {

    /**
     * Static, so it is shared by every instance: true between onResume and onPause, and readable
     * through isActivityRunning without a reference to the activity.
     */
    private static boolean activityRunning;
    /**
     * Static flag taken from the launching intent's "shellRefresh" extra in onCreate and cleared
     * at the end of every onStart, so a request is considered by one onStart only.
     */
    private static boolean refreshRequested = false;
    static HashMap<String, String> listColors;
    SharedPreferences prefs;
    private static final String PREFS_NAME = "SlugPrefs";
    ArrayList<FMShow> allShows;
    /**
     * Compared with whole hours from hoursSinceLastSync, which truncates, so a stale refresh needs
     * two full hours: 1h59m gives 1, and 1 > 1 is false.
     */
    private long refreshIntervalHours = 1;
    /**
     * Set true just before each refreshShell call and set false in syncComplete; onStart reads it
     * so it only starts new work when no refresh is running.
     */
    private boolean refreshInProgress;
    SimpleSectionAdapter<FMShow> sectionAdapter;
    PullToRefreshListView lv;
    EditText etSearchText;
    /**
     * Fewest shows needed before the search box can appear; the app's settings must also enable
     * it.
     */
    private static final int minShowsToDisplaySearchBar = 10;
	TextView emptyTv;

    /**
     * Wires the search box and list listeners and adds the version footer; the data work happens
     * later in onStart, not here.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell);

        setTimedAction("Shows List");

        // Check if there is a shellRefresh boolean in this intent's extras.
        // If so, set a flag to remember that we want the shell to refresh
        // when it appears (onStart).
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("shellRefresh")) {
                // Stays false if the extra exists but is not a boolean, because getBoolean returns
                // its false default.
                refreshRequested = extras.getBoolean("shellRefresh", false);
            }
        }

        // Read in onStart for the "lastSync" timestamp that syncComplete writes after each
        // successful sync.
        prefs = ShellUtils.getShellSharedPreferences(this, PREFS_NAME, MODE_PRIVATE);

        etSearchText = (EditText) findViewById(R.id.searchText);
        etSearchText.addTextChangedListener(this);

        emptyTv = (TextView) findViewById(android.R.id.empty);

        lv = (PullToRefreshListView) findViewById(R.id.showsList);
        lv.setOnItemClickListener(this);
        lv.setOnRefreshListener(this);
        // The long-click listener goes on the inner ListView from getRefreshableView, while the
        // item-click and refresh listeners go on the pull-to-refresh wrapper.
        lv.getRefreshableView().setOnItemLongClickListener(this);
        lv.setScrollingWhileRefreshingEnabled(false);
        // Only a pull down from the top of the list starts onRefresh.
        lv.setMode(Mode.PULL_FROM_START);

        // add version number
        PackageManager pm = getPackageManager();
        // Stays null if the package lookup fails, and then no version footer is added.
        PackageInfo pi = null;

        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pi != null) {
            // Full-width footer row; it sits after the last show, which is why the click handlers
            // bounds-check the position.
            AbsListView.LayoutParams p = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

            TextView version = new TextView(this);
            version.setPadding(0, Utils.dpToPx(this, 20), 0, Utils.dpToPx(this, 10));
            version.setLayoutParams(p);
            version.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            version.setText("Follow Me v" + pi.versionName);

            ListView innerLv = lv.getRefreshableView();
            innerLv.addFooterView(version);
            innerLv.setFooterDividersEnabled(false);
        }

        
        // remove the support action bar
        getSupportActionBar().hide();
    }

    private String getSearchText() {
        return etSearchText.getText().toString();
    }
    
    public void onStart() {
        super.onStart();
        // No shell data stored yet means first launch: data can only come from the network, so
        // without a usable connection the error dialog closes the activity.
        if(ShellUtils.getShellData(this) == null) { 

        	ConnectivityCheck.isConnected(this, new ConnectivityDeterminedListener2() {

        		@Override
        		public void onConnectionDetermined(boolean isConnected, boolean wiFiOffCaptivePortalOn) {

        			// A connection behind a captive portal with WiFi off counts as unusable.
        			if(isConnected && !wiFiOffCaptivePortalOn) {
        				// Show refresh indicator
        				refreshInProgress = true;
        				
        				lv.setRefreshing();

        				// Passes true here and false on every other refreshShell call in this
        				// class.
        				ShellUtils.refreshShell(Shell.this, Shell.this, true, getSearchText());
        			} else {
        				showInetRequiredError();
        			}
        			
        		}
        	});
        } else if(!refreshInProgress && (!prefs.contains("lastSync") || hoursSinceLastSync(prefs.getLong("lastSync", 0)) > refreshIntervalHours)) {

            
        	// Stale branch, taken when no sync time is stored or it is older than the interval:
        	// the list is first built from local data so it appears at once, then a background
        	// refresh runs if online; offline, the local list just stays.
        	ShellUtils.updateAdapter(this, true, getSearchText(), new UpdateAdapterDelegate(){

				@Override
				public void adapterUpdateComplete(SimpleSectionAdapter<FMShow> adapter) {
					
					sectionAdapter = adapter;
					updateUI();
					
		        	ConnectivityCheck.isConnected(Shell.this, new ConnectivityDeterminedListener2(){

						@Override
						public void onConnectionDetermined(boolean isConnected, boolean wiFiOffCaptivePortalOn) {
							
							if (isConnected && !wiFiOffCaptivePortalOn) {
			                    // set a var that will tell another comp that we're mid-refresh
			                    refreshInProgress = true;
			                    
			                    lv.setRefreshing();
			                    ShellUtils.refreshShell(Shell.this, Shell.this, false, getSearchText());
			                }
							
						}
		        		
		        	});
					
				}
        	});
        } else if (!refreshInProgress && refreshRequested) {

        	// Same two steps as the stale branch, but taken only when the launching intent asked
        	// for a refresh and the data is not stale.
        	ShellUtils.updateAdapter(this, true, getSearchText(), new UpdateAdapterDelegate() {

				@Override
				public void adapterUpdateComplete(SimpleSectionAdapter<FMShow> adapter) {

					sectionAdapter = adapter;
					updateUI();

					ConnectivityCheck.isConnected(Shell.this, new ConnectivityDeterminedListener2() {

						@Override
						public void onConnectionDetermined(boolean isConnected, boolean wiFiOffCaptivePortalOn) {

							if (isConnected && !wiFiOffCaptivePortalOn) {
								refreshRequested = false;
								// set a var that will tell another comp that we're mid-refresh
								refreshInProgress = true;

								lv.setRefreshing();
								ShellUtils.refreshShell(Shell.this, Shell.this, false, getSearchText());
							}

						}
						
					});				
				}
        	});
        } else if(!refreshInProgress) {
        	// Nothing to sync: rebuild from local data, with this activity receiving the result in
        	// adapterUpdateComplete.
        	ShellUtils.updateAdapter(this, true, getSearchText(), this);
        }
        // Cleared however onStart went, so a later return to this screen does not repeat the
        // requested refresh.
        refreshRequested = false;
    }

    /**
     * Subtracting one maps list positions to adapter indexes; with 5 shows, position 6 gives index
     * 5, which is not below the count, so the click is ignored.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int posn, long id) {

        // Retrieve the show from the SectionAdapter based on page position
        if (posn - 1 >= sectionAdapter.getCount()) {
            return;
        }
        FMShow show = (FMShow) sectionAdapter.getItem(posn - 1);

        openDetailPage(show.abbreviation);
    }
    
    private void openDetailPage(String abbreviation) {
    	// Stops any running shell refresh before opening the detail screen for that show's
    	// abbreviation.
    	ShellUtils.cancelRefresh();
    	
    	Intent i = new Intent(this, ShowDetail.class);
        i.putExtra("abbreviation", abbreviation);
        
        startActivity(i);
    }

    private void updateUI() {

    	JSONObject data = ShellUtils.getShellData(this);
    	
        // Only the first "%@" is replaced, by the app's "name" value or by an empty string when
        // that key is missing.
        emptyTv.setText(ShellUtils.localizeString(this, "noShowsMessage", "Thank you for downloading the %@ app. Our next show will be loaded into the app shortly, so please check back soon!").replaceFirst("%@", data.optString("name", "")));

        // update the custom UI elements
        allShows = ShellUtils.getAllShows(this);

        // The empty message shows when there are no shows at all, whether the list is null or
        // empty.
        if (allShows == null || allShows.size() < 1) {
            emptyTv.setVisibility(View.VISIBLE);
        } else {
            emptyTv.setVisibility(View.GONE);
        }

        // if this app has settings, then handle the display of the search box
        if(data != null && data.has("settings") && data.optJSONObject("settings") != null) {
        	JSONObject settings = data.optJSONObject("settings");

        	if (allShows.size() >= minShowsToDisplaySearchBar && settings.optBoolean("showSearchBar", false)) {
        		etSearchText.setVisibility(View.VISIBLE);
        		etSearchText.setHint(ShellUtils.localizeString(this, "Search"));
        	} else {
        		etSearchText.setVisibility(View.GONE);
        	}
        }

        // Set last, so the list shows whichever adapter was stored just before this call.
        lv.setAdapter(sectionAdapter);
    }

    /**
     * Result of refreshShell, which received this activity as its delegate; the in-progress flag
     * is cleared whether or not the sync worked.
     */
    public void syncComplete(boolean isFirstSync, boolean success, SimpleSectionAdapter<FMShow> adapter) {
        refreshInProgress = false;

        if (success) {
        	
            Calendar c = Calendar.getInstance();

            SharedPreferences.Editor e = ShellUtils.getSharedPreferences(this, PREFS_NAME, MODE_PRIVATE).edit();
            // Saved as epoch milliseconds; onStart turns it into elapsed hours to decide whether
            // data is stale.
            e.putLong("lastSync", c.getTimeInMillis());
            e.commit();

            sectionAdapter = adapter;
            updateUI();

            // The update prompt is only checked after a successful sync.
            doVersionCheck();
        }

        // if the sync failed and the user is still totally blank here, message that they need inet
        if (!success && isFirstSync && !ShellUtils.isUpdateCancelled()) {

            showInetRequiredError();

        } else {

            lv.onRefreshComplete();

        }
    }

    /**
     * A required update shows a dialog with only Download; an optional one adds Not Now. Both are
     * non-cancelable, so the back key does not dismiss them.
     */
    private void doVersionCheck() {

        if (ShellUtils.isUpdateAvailable(this)) {

            if (ShellUtils.isUpdateRequired(this)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(SyncEngine.localizeString(Shell.this, "updateRequiredTitle", "An update is required"));
                builder.setMessage(SyncEngine.localizeString(Shell.this, "updateRequiredMessage", "An update to this application is required and available in the Market. Click Download to view the update inside of the Market"));
                builder.setPositiveButton(SyncEngine.localizeString(Shell.this, "Download"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // With market access the store search for this package opens; otherwise a
                        // page built from the server URL and app abbreviation opens in the
                        // browser.
                        if (SyncEngine.checkIfMarketAccess(Shell.this)) {

                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + getPackageName()));
                            startActivity(i);

                        } else {

                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + SyncEngine.getServerUrl(Shell.this) + "/" + SyncEngine.abbreviation(Shell.this) + "/android"));
                            startActivity(i);
                        }
                    }
                });

                builder.setCancelable(false);
                AlertDialog dlg = builder.create();
                dlg.show();

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(SyncEngine.localizeString(Shell.this, "updatedAvailableTitle", "An update is available"));
                builder.setMessage(SyncEngine.localizeString(Shell.this, "updateAvailableMessage", "An update to this application is available in the Market. Click Download to view the update inside of the Market"));
                builder.setPositiveButton(SyncEngine.localizeString(Shell.this, "Download"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (SyncEngine.checkIfMarketAccess(Shell.this)) {

                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + getPackageName()));
                            startActivity(i);

                        } else {

                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + SyncEngine.getServerUrl(Shell.this) + "/" + SyncEngine.abbreviation(Shell.this) + "/android"));
                            startActivity(i);
                        }
                    }
                });
                // Not Now only closes the dialog; the prompt can appear again after the next
                // successful sync.
                builder.setNegativeButton(SyncEngine.localizeString(Shell.this, "Not Now"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.setCancelable(false);
                AlertDialog dlg = builder.create();
                dlg.show();

            }
        }
    }

    /**
     * Integer division truncates toward zero, so 7,199,999 ms since the stored time gives 1 hour,
     * not 2.
     */
    private long hoursSinceLastSync(long lastSync) {
        return ((Calendar.getInstance().getTimeInMillis() - prefs.getLong("lastSync", 0)) / 1000 / 60 / 60);
    }

    /**
     * Pull gesture handler: the library already shows the spinner, so unlike onStart there is no
     * setRefreshing call; offline, onRefreshComplete hides the spinner at once.
     */
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        ConnectivityCheck.isConnected(this, new ConnectivityDeterminedListener2() {

            @Override
            public void onConnectionDetermined(boolean isConnected, boolean wiFiOffCaptivePortalOn) {
                if (isConnected && !wiFiOffCaptivePortalOn) {
                    // set a var that will tell another comp that we're mid-refresh
                    refreshInProgress = true;
                    ShellUtils.refreshShell(Shell.this, Shell.this, false, getSearchText());
                } else {
                    lv.onRefreshComplete();
                }
            }
        });
    }

    //
    // search box logic
    //
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Noop
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Noop
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit rebuilds the adapter with the full current text, and the result arrives in
        // adapterUpdateComplete.
        ShellUtils.updateAdapter(this, true, getSearchText(), this);
    }

    // show open / uninstall menu
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int posn, long id) {
        if (posn - 1 >= sectionAdapter.getCount()) {
            return false;
        }
        final FMShow show = (FMShow) sectionAdapter.getItem(posn - 1);

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(show.name);
        b.setPositiveButton(ShellUtils.localizeString(Shell.this, "Open"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				openDetailPage(show.abbreviation);
			}
		});

        // Uninstall is offered only for a show that ShellUtils reports as installed.
        if (ShellUtils.isShowInstalled(Shell.this, show)) {
            b.setNeutralButton(ShellUtils.localizeString(Shell.this, "Uninstall"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Shell.this);
                    builder.setTitle(show.name);
                    builder.setMessage(ShellUtils.localizeString(Shell.this, "Are you sure you want to uninstall") + " " + show.name);

                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                        	

                        	// Any running refresh is stopped before the uninstall starts.
                        	ShellUtils.cancelRefresh();
                        	
                        	ShellUtils.uninstallShowSync(Shell.this, show.abbreviation, new UninstallShowCompleteListener() {

								@Override
								public void onShowUninstalled(String abbreviation, boolean success) {
									
									 // Runs with the adapter already stored, whether or not the
									 // uninstall worked; on success the adapter is rebuilt and the
									 // UI refreshed again.
									 updateUI();
									
									if (success) {
										ShellUtils.updateAdapter(Shell.this, true, getSearchText(), new UpdateAdapterDelegate(){

											@Override
											public void adapterUpdateComplete(SimpleSectionAdapter<FMShow> adapter) {
												
												sectionAdapter = adapter;
												updateUI();
												
									        	ConnectivityCheck.isConnected(Shell.this, new ConnectivityDeterminedListener2(){
									
													@Override
													public void onConnectionDetermined(boolean isConnected, boolean wiFiOffCaptivePortalOn) {
														
														// Uses the same connectivity test and refresh steps
														// as onStart, also clearing any pending refresh
														// request.
														if (isConnected && !wiFiOffCaptivePortalOn) {
										                    refreshRequested = false;
										                    // set a var that will tell another comp that we're mid-refresh
										                    refreshInProgress = true;
										                    
										                    lv.setRefreshing();
										                    ShellUtils.refreshShell(Shell.this, Shell.this, false, getSearchText());
										                } else {
										                	// Offline, the list just redraws from the freshly
										                	// rebuilt local adapter.
										                	updateUI();
										                }
														
													}
									        		
									        	});
												
											}
									        	
									    });
									}
								}
                        		
							});
                        	
                        }
                    });

                    builder.setNegativeButton(ShellUtils.localizeString(Shell.this, "No"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });

                    builder.show();
                }
            });
        }

        b.show();
        return true;
    }

    /**
     * Delegate callback for updateAdapter calls that pass this activity, namely the plain onStart
     * path and the search box.
     */
    public void adapterUpdateComplete(SimpleSectionAdapter<FMShow> adapter) {
        sectionAdapter = adapter;
        updateUI();
    }

    /**
     * OK finishes the activity, since the screen has no data to show without a first sync.
     */
    private void showInetRequiredError() {
        AlertDialog.Builder b = new AlertDialog.Builder(Shell.this);
        b.setTitle("Internet is required to initialize this app");
        b.setMessage("An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again.");

        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Shell.this.finish();
            }
        });

        b.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dialogs opened through ShellUtils are closed when the screen is no longer visible.
        ShellUtils.dismissDialogs();
    }

    @Override
    public void onPause() {
        super.onPause();
        activityRunning = false;
        // Leaving the foreground stops any running shell refresh and clears the static running
        // flag.
        ShellUtils.cancelRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        activityRunning = true;
    }

    /**
     * Static accessor, so callers without an instance can see whether a Shell is currently in the
     * foreground.
     */
    public static boolean isActivityRunning() {
        return activityRunning;
    }
}
