/*
 * Shows the details of one show, picked by the "abbreviation" intent extra, and lets the user open
 * it, download it, or unlock a preview with a code. onCreate starts a background task that reads
 * the shell settings and the show and works out texts, colors and the icon; onPostExecute then
 * fills the views and attaches the launch button to onClick. onClick and a correct preview code
 * both lead to downloadShow. downloadShow first checks the server's forced-show settings, which
 * may restart this activity on another show. Otherwise, once a connection is confirmed, it stores
 * the chosen show in preferences and starts LaunchScreen. The fields show, isShowInstalled and
 * settings are written by the task and read by the click and dialog handlers.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ShowDetail extends TimedShellActivity implements View.OnClickListener
{
	/**
	 * Set in doInBackground; onClick, the dialogs and downloadShow all dereference it, so they
	 * depend on the task having run first.
	 */
	FMShow show;
	boolean isShowInstalled;
	/**
	 * The "settings" object from the shell data, kept so handleForcedShowCode can read
	 * forcedShowCode and forcedRepeatPeriod later; it is null when the shell data has no such
	 * object.
	 */
	JSONObject settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_detail);
		getSupportActionBar().hide();
		// Until this task reaches onPostExecute, the views stay unfilled and the launch button has
		// no click listener.
		new LoadShowDetailTask().execute();
				
		// Only the action label is known here; the matching id is set in onPostExecute through
		// setTimedId once the show is loaded.
		setTimedAction("Show Viewed");
	}

	/**
	 * The download path runs for shows without a preview code, for abbreviations that
	 * isAbbrMSAUpgrade accepts, and for installed shows. A preview show that is not installed does
	 * nothing here, so its only way in is the five-second hold in onPostExecute.
	 */
	@Override
	public void onClick(View v)
	{
		// preview shows are only opened through the long-press preview code dialog
		if(show.previewCode == null || 
				ShellUtils.isAbbrMSAUpgrade(this, show.abbreviation) ||
				ShellUtils.isShowInstalled(this, show)) {
			  
			  downloadShow();
		}
		 
	}
	
	/**
	 * Reads shell data and the show in the background and fills fields that onPostExecute then
	 * puts into views. View methods such as roundCorners, setText and setOnClickListener are
	 * called from onPostExecute on the main thread.
	 */
	private class LoadShowDetailTask extends AsyncTask<Void,Void,Boolean>
	{
		Bitmap showIconBitmap;
		String showDatesText;
		String featuredText, lockedText, installedText, downloadSizeText;
		CustomButton showLaunch;
		boolean tagsVisible = false;
		int installedColor, featuredColor, lockedColor;
		String launchText;
		boolean launchGray = false;
		/**
		 * Delay passed to postDelayed, so the preview dialog opens only after an unbroken
		 * five-second hold.
		 */
		final int FIVE_SECONDS = 5000;//in milliseconds
		
		@Override
		protected Boolean doInBackground(Void... args)
		{
			// These stay null when settings or theme is missing. optString returns an empty string
			// for an absent key, and the length checks below treat that like null, so the default
			// color is used.
			String installedShowColor = null, featuredShowColor = null, lockedShowColor = null;
			JSONObject data = ShellUtils.getShellData(ShowDetail.this);
			JSONObject theme;
			
			settings = data.optJSONObject("settings");
			if (settings != null) {
				theme = settings.optJSONObject("theme");
				if (theme != null) {
					installedShowColor = theme.optString("installedShowsHeaderColor");
					featuredShowColor = theme.optString("featuredShowsHeaderColor");
					lockedShowColor = theme.optString("lockedBadgeColor");
				}
			}
			
			// Needs the launching intent to carry extras; the abbreviation picks the show, and the
			// installed check drives the button text, the size text and the tags.
			show = ShellUtils.getShow(ShowDetail.this, getIntent().getExtras().getString("abbreviation"));
			isShowInstalled = ShellUtils.isShowInstalled(ShowDetail.this, show);
			
			
			//set show dates
			try
			{
				// The pattern gives a short month name, a two-digit day and a four-digit year. If
				// either date cannot be formatted, the catch leaves showDatesText null, and
				// onPostExecute then hides the dates view.
				SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
				showDatesText = sdf.format(show.startDate.getTime()) + " - " + sdf.format(show.endDate.getTime());					
			}
			catch (Exception e) { e.printStackTrace(); }
			

			// The icon is decoded at a sample size requested for 150 by 150 and then rounded. Any
			// failure leaves showIconBitmap null, which later hides the icon and moves the hold
			// listener onto the launch button.
			try
			{
				//show image
				showIconBitmap = ShellUtils.getRoundedCornerBitmap(Utils.decodeSampledBitmapFromURL(show.icon, 150, 150));

			}
			catch (Exception e) { e.printStackTrace(); }
			
			// Set up "Open" / "Download" / "Coming Soon" button
			showLaunch = (CustomButton) findViewById(R.id.show_launch);
			if (isShowInstalled) {
				int color;
				if(installedShowColor != null && installedShowColor.length() > 0) {
					// The theme stores colors as decimal integer strings, which are converted
					// through Utils.getColorFromDecimal; the featured and locked branches below
					// follow the same rule.
					color = Utils.getColorFromDecimal(Integer.parseInt(installedShowColor));
				}else {
					color = Color.parseColor("#3388cc");
				}
				
				installedColor = color;
				installedText = ShellUtils.localizeString(ShowDetail.this, "Installed");
				
				launchText = ShellUtils.localizeString(ShowDetail.this, "Open");
				tagsVisible = true;
				// For this upgrade case the size is that of the whole files directory. Otherwise
				// it is only the show's own subfolder, named after the abbreviation with
				// underscores turned into hyphens, so "abc_2" is measured as files/abc-2.
				if (ShellUtils.isMSAUpgrade(ShowDetail.this) && ShellUtils.isAbbrMSAUpgrade(ShowDetail.this, show.abbreviation)) {
					downloadSizeText = ShellUtils.localizeString(ShowDetail.this, "Current App Size") + ": " + Utils.humanReadableByteCount(Utils.dirSize(getFilesDir()), true);
				} else {
					downloadSizeText = ShellUtils.localizeString(ShowDetail.this, "Current App Size") + ": " + Utils.humanReadableByteCount(Utils.dirSize(new File(getFilesDir() + "/" + show.abbreviation.replace("_", "-"))), true);
				}
			}else {
				// A preview show that is not installed gets a gray "Coming Soon" button and no
				// size text, so downloadSizeText stays null.
				if (show.previewCode != null) {
					launchText = ShellUtils.localizeString(ShowDetail.this, "Coming Soon");
					launchGray = true;
				}else {
					launchText = ShellUtils.localizeString(ShowDetail.this, "Download");
					downloadSizeText = ShellUtils.localizeString(ShowDetail.this, "Est. Download Size") + ": " + Utils.humanReadableByteCount(show.size, true);
				}
			}

			
			// set show details
			if (show.featured) {
				int color;
				if(featuredShowColor != null && featuredShowColor.length() > 0) {
					color = Utils.getColorFromDecimal(Integer.parseInt(featuredShowColor));
				}else {
					color = Color.parseColor("#C767B4");
				}
				
				featuredText = ShellUtils.localizeString(ShowDetail.this, "Featured");
				
				featuredColor = color;
				tagsVisible = true;
			}
			if (show.locked) {
				int color;
				if(lockedShowColor != null && lockedShowColor.length() > 0) {
					color = Utils.getColorFromDecimal(Integer.parseInt(lockedShowColor));
				}else {
					color = Color.parseColor("#666666");
				}
				
				lockedText = ShellUtils.localizeString(ShowDetail.this, "Locked");
				
				lockedColor = color;
				tagsVisible = true;
			}

			// onPostExecute ignores this result.
			return null;
		}
		
		@Override
		public void onPostExecute(Boolean b)
		{
			setTimedId(show.abbreviation);
			
			int radius = 10;
			// The eight values are x and y radii for each of the four corners, giving the inner
			// layout a white background with rounded corners.
			ShellUtils.roundCorners(ShowDetail.this, findViewById(R.id.inner_layout), Color.WHITE, new float[] {radius, radius, radius, radius, radius, radius, radius, radius}, true);
			float r = 10;
			float[] radii = new float[] {r,r,r,r,r,r,r,r};
			
			showLaunch.setText(launchText);
			if (launchGray)
				showLaunch.setButtonColor(Color.GRAY);
			showLaunch.setOnClickListener(ShowDetail.this);
			
			TextView showName = (TextView) findViewById(R.id.show_name);
			showName.setText(show.name);
			
			TextView showDates = (TextView) findViewById(R.id.show_dates);
			if (showDatesText != null)
				showDates.setText(showDatesText);
			else
				showDates.setVisibility(View.GONE);
			
			TextView showLocation = (TextView) findViewById(R.id.show_location);
			// The location is also hidden when it holds the literal text "null", not only when it
			// is null or empty.
			if (show.location != null && show.location.length() > 0 && !show.location.equals("null")) {
				showLocation.setText(show.location);
			} else {
				showLocation.setVisibility(View.GONE);
			}
			
			TextView showDesc = (TextView) findViewById(R.id.show_description);
			// Plain-text description converted to HTML with email addresses made into links, then
			// rendered by Html.fromHtml.
			showDesc.setText(Html.fromHtml(Utils.convertPlainTextToHtml(ShowDetail.this, show.description, Linkify.EMAIL_ADDRESSES)));
			
			if (tagsVisible) {
				findViewById(R.id.line2).setVisibility(View.VISIBLE);
			}

			TextView downloadSize = (TextView) findViewById(R.id.download_size);
			// For not-installed preview shows this sets null, so the size line shows no text.
			downloadSize.setText(downloadSizeText);
			
			// Decides both whether the icon is shown and which view gets the preview-hold
			// listener.
			boolean iconDisplayFailure = showIconBitmap == null;
			

			ImageButton showIcon = (ImageButton) findViewById(R.id.show_icon);
			showIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.show_icon_layout);
			// Round curners for show icon
			try
			{
				// Semi-transparent black rounded background behind the icon; a failure here is
				// caught so it cannot stop the rest of the setup.
				ShellUtils.roundCorners(ShowDetail.this, rl, Color.argb( 128, 0, 0, 0), new float[] {15, 15, 15, 15, 15, 15, 15, 15}, true);
			}
			catch (Exception e) { e.printStackTrace(); }
			if (!iconDisplayFailure) {
				showIcon.setImageBitmap(showIconBitmap);
			} else {
				showIcon.setVisibility(View.GONE);
				rl.setVisibility(View.GONE);
			}
			
			// set up on touch listener: holding for five seconds opens the preview code dialog
			if (show.previewCode != null && !isShowInstalled) {
				  final Handler handler = new Handler();
				  final Runnable run = new Runnable() {
					  @Override
					  public void run() {
						  showPreviewDialog();
					  }
				  };
				  
				  View.OnTouchListener listener = new View.OnTouchListener() {
					  @Override
					  public boolean onTouch(View v, MotionEvent event) {
						  // DOWN schedules the dialog for five seconds later, and UP or CANCEL
						  // removes it. Returning true consumes every event, so when this listener
						  // is on the launch button, that button's click listener never fires.
						  switch (event.getAction()) {
						  	case MotionEvent.ACTION_DOWN:
						  		handler.postDelayed(run, FIVE_SECONDS);
						  		break;
						  	case MotionEvent.ACTION_CANCEL:
						  		handler.removeCallbacks(run);
						  		break;
						  	case MotionEvent.ACTION_UP:
						  		handler.removeCallbacks(run);
						  }
						  return true;
					  }
				  };
				  
				  // With no icon on screen, the hold gesture moves to the launch button so it can
				  // still be reached.
				  if (iconDisplayFailure) {
					  showLaunch.setOnTouchListener(listener);
				  } else {
					  showIcon.setOnTouchListener(listener);
				  }
			}

	
			
			RelativeLayout rlTagsInstalled = (RelativeLayout) findViewById(R.id.tags_installed);
			if (isShowInstalled)
			{
				TextView tvTagsInstalled = (TextView) findViewById(R.id.installed_text);
				tvTagsInstalled.setText(installedText);
				ShellUtils.roundCorners(ShowDetail.this, rlTagsInstalled, installedColor, radii, true);
				rlTagsInstalled.setVisibility(View.VISIBLE);
			}
			else
			{
				rlTagsInstalled.setVisibility(View.GONE);
			}
			if (show.featured) {
				TextView tvTagsFeatured = (TextView) findViewById(R.id.featured_text);
				tvTagsFeatured.setText(featuredText);
				RelativeLayout rlTagsFeatured = (RelativeLayout) findViewById(R.id.tags_featured);
				ShellUtils.roundCorners(ShowDetail.this, rlTagsFeatured, featuredColor, radii, true);
				rlTagsFeatured.setVisibility(View.VISIBLE);
			}
			if (show.locked) {
				TextView tvTagsLocked = (TextView) findViewById(R.id.locked_text);
				tvTagsLocked.setText(lockedText);
				RelativeLayout rlTagsLocked = (RelativeLayout) findViewById(R.id.tags_locked);
				ShellUtils.roundCorners(ShowDetail.this, rlTagsLocked, lockedColor, radii, true);
				rlTagsLocked.setVisibility(View.VISIBLE);
			}
			
			// show the forced-show dialog and remember that it was displayed
			if (getIntent().getExtras().containsKey("forcedToShow") &&
					getIntent().getExtras().getBoolean("forcedToShow", false)) {
				ScreenRenderer.displayShowForcedDialog(ShowDetail.this, show.name);
				SharedPreferences slugPrefs = getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor slugPrefsEditor = slugPrefs.edit();
				slugPrefsEditor.putBoolean("forcedDialogDisplayed", true);
				slugPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * Reuses the unlock dialog layout: the first field takes the code as visible text, and the
	 * second field is hidden.
	 */
	private void showPreviewDialog() {
		  /* get preview code from AlertDialog EditText view */
		  LayoutInflater factory = LayoutInflater.from(this);
		  final View textEntryView = factory.inflate(R.layout.unlock_dialog, null);
		  
		  TextView explanationField = (TextView) textEntryView.findViewById(android.R.id.text1);
		  explanationField.setText(ShellUtils.localizeString(this, "Please enter your preview code"));
		  
		  final EditText etAbbr = (EditText) textEntryView.findViewById(R.id.username);
		  etAbbr.setHint("Code");
		  etAbbr.setTransformationMethod(null); // don't obfuscate input
		  
		  final EditText etSlug = (EditText) textEntryView.findViewById(R.id.unlock_code);
		  etSlug.setTransformationMethod(null); // always plain text
		  etSlug.setVisibility(View.GONE);
		  
		  final AlertDialog dialog = new AlertDialog.Builder(this).create();
		  dialog.setTitle(ShellUtils.localizeString(this, "Preview code required"));
		  dialog.setView(textEntryView);
		 		 
		  //On press of the OK button, the AlertDialog data is processed
		  dialog.setButton(AlertDialog.BUTTON_POSITIVE, ShellUtils.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface arg0, int arg1) {
				  dialog.dismiss();
				  // The entered text is trimmed, so leading or trailing spaces do not cause a
				  // mismatch.
				  handlePreviewCode(etAbbr.getText().toString().trim());
			  }
		  });
		  dialog.setCancelable(true);
		  dialog.setButton(AlertDialog.BUTTON_NEGATIVE, ShellUtils.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int which) {}
		  });
		  dialog.show();
	}
	
	private void handlePreviewCode(String code) {
		// Exact, case-sensitive match against the show's preview code; a match goes through the
		// same downloadShow path as a normal tap.
		if (code.equals(show.previewCode)) {
			ShellStats.logAction(this, "Show Preview Unlocked", show.abbreviation);
        	
           downloadShow();       
		
		}else {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(ShellUtils.localizeString(this, "Incorrect Preview Code"));
			b.setMessage(ShellUtils.localizeString(this, "Preview code not recognized."));
			b.setPositiveButton(ShellUtils.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {}
			});
			b.show(); 
			
			// A failed attempt is logged together with the code that was entered.
			ShellStats.logAction(this, "Show Preview Unlock Failed", show.abbreviation, code);
		}
	}
	
	/**
	 * Change which show (if any) the user is being forced to.
	 * Person may be forced to a new show if a client preference has been set
	 * on the server.
	 */ 
	private boolean handleForcedShowCode() {
		try
		{
			// Returns true only after it has started a new ShowDetail for the forced show and
			// finished this one. Every other outcome, including an exception such as a missing
			// forcedRepeatPeriod, returns false.
			if(settings != null && settings.has("forcedShowCode")) {
				if(settings.optString("forcedShowCode", "").length() > 0) {
					// Underscores become hyphens for the comparison with this show's abbreviation,
					// but the lookup below uses the raw code.
					String forcedShowCode = settings.optString("forcedShowCode", "").replace("_", "-");					
					SharedPreferences slugPrefs = getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
					long now = new Date().getTime();
					SharedPreferences.Editor slugPrefsEditor = slugPrefs.edit();
					if (forcedShowCode.equals(show.abbreviation)) {
						// this is the show to force to, so suppress any other forcing for the repeat period
						slugPrefsEditor.putLong("lastForcedToShow", now);
						slugPrefsEditor.putBoolean("forcedDialogDisplayed", true);
						slugPrefsEditor.commit();
					} else {
						// this is not the designated show, check if we need to force toward a new show 
						long lastForcedToShow = slugPrefs.getLong("lastForcedToShow", 0);
						// The period is in minutes. With a period of 60, the limit is 3,600,000
						// ms, so a force 30 minutes ago (1,800,000 ms) blocks a new one. The
						// default of 0 for lastForcedToShow lets the first check pass.
						long forcedRepeatPeriod = settings.getLong("forcedRepeatPeriod");
						final long millisecondsInMinute = 1000*60;
				        if (now - lastForcedToShow >= forcedRepeatPeriod*millisecondsInMinute) {
				        	FMShow forcedShow = ShellUtils.getShow(ShowDetail.this, settings.optString("forcedShowCode", ""));
				        	// protect against a code that doesn't resolve to a known show
				        	if (forcedShow == null) {
				        		return false;
				        	}
							// only force if the show is not both unlocked and out of preview
				        	if (!forcedShow.isUnlocked(ShowDetail.this) || !forcedShow.isOutOfPreview(ShowDetail.this)) {
				        		slugPrefsEditor.putBoolean("forcedToShow", true);
				        		slugPrefsEditor.putLong("lastForcedToShow", now);
				        		slugPrefsEditor.putBoolean("forcedDialogDisplayed", false);
				        		slugPrefsEditor.commit();
				        		// open the forced show
					            Intent i = new Intent(ShowDetail.this, ShowDetail.class);
					  	      	i.putExtra("abbreviation", forcedShow.abbreviation);
					  	      	i.putExtra("forcedToShow", true);
					  	      	startActivity(i);
					  	      	// Finishing removes this screen, so the caller sees true and stops
					  	      	// the download.
					  	      	finish();
					  	      	return true;
				        	}
						}
					}
				}		  		
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Called from onClick and from a correct preview code.
	 */
	private void downloadShow() {
		if (handleForcedShowCode()) { // if we were forced to a new show, defer to the new one
			return;
		} else {
			// All work happens inside onConnectionEstablished; this code defines no other
			// callback.
			ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
		            @Override
		            public void onConnectionEstablished() {
		    	    	if (isShowInstalled) {
		    	    		ShellStats.logAction(ShowDetail.this, "Show Opened", show.abbreviation);
		    	    	} else {
		    	    		ShellStats.logAction(ShowDetail.this, "Show Installed", show.abbreviation);
		    	    	}
		    	    	
		    	    	// Databases are reset before switching, and then the new abbreviation,
		    	    	// stored with hyphens, and its locked flag are saved to "Prefs".
		    	    	ShellUtils.resetDatabases(ShowDetail.this);
		    	    	
		    	    	SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
		    			SharedPreferences.Editor e = prefs.edit();
		    			
		    			e.putString("fm_abbreviation", show.abbreviation.replace("_", "-"));
		    			e.putBoolean("locked", show.locked);
		    			e.commit();
		    			
		    			FMApplication.updateRollbarCustomData(ShowDetail.this);
		    			
		    			File f = ShellUtils.getFilesDir(ShowDetail.this);
		    			f.mkdirs(); // make sure the files directory exists
		    	    	
		    	    	// Records in "SlugPrefs" that the user chose a show themselves.
		    	    	getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).edit().putBoolean("userSelectedShow", true).commit();
		    			
		    	    	Intent i = new Intent(ShowDetail.this, LaunchScreen.class);
		    			// LaunchScreen is started with the "no_delay" extra set to true.
		    			i.putExtra("no_delay", true);
		    			startActivity(i);

		            }

		        });
		}

	}
	
}
