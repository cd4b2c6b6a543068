/*
 * Captures exhibitor leads from a badge ID that is typed in, passed in by an action, or read by a
 * scanner. Every static entry point sets the shared static ctx and then calls decryptData. That
 * method finds the registrant row whose serverId is the MD5 of the event abbreviation plus the
 * badge ID. It decrypts the row's data with a SHA hash of the same key, then saves the lead
 * directly or first asks the user to pick the real name from shuffled decoys. Unknown IDs get a
 * dialog that can store a "Pending Lead" placeholder. Because ctx and savedCallback are static, a
 * later capture replaces both for any dialog still open.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.DataTypes.Registrant;
import com.talnora.android.followme.scanner.ActivityCapture;
import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen has a badge ID box and a capture button, plus a Scan menu item when a camera can be
 * opened; the static methods below also serve callers outside this screen.
 */
public class CaptureLeads extends TimedDualPaneActivity implements View.OnClickListener, SyncEngine.Delegate  {
	 
	EditText badgeIdTxt;
	/**
	 * Shared by every static method for database access, toasts and the dialogs; each public entry
	 * point overwrites it before calling decryptData.
	 */
	static Context ctx;
	/**
	 * There is a single slot, so a second capture replaces the callback that an earlier,
	 * still-open dialog will read when tapped.
	 */
	private static Leads.ScannerCallback savedCallback;
	int nextSinceValue = 0;
	/**
	 * Milliseconds passed to postDelayed before resetScanner is called on a callback.
	 */
	public static final int RESET_DELAY = 4500;
	private Camera cameraDevice;
	/**
	 * Set to false on an emulator or when the camera probe in onCreate fails; it decides the help
	 * text and whether the Scan menu item is shown.
	 */
	boolean qrCodeCapture = true;
	
	/**
	 * Handles a captureLead action: starts the capture for parameters "badgeId" against the
	 * given ctx and returns an intent to open this screen. A missing badgeId is passed on as
	 * null.
	 */
	public static Intent handleCaptureLeadAction(Context ctx, HashMap<String, String> parameters) {
		String badgeId = parameters.get("badgeId");
		
		CaptureLeads.ctx = ctx;
		decryptData(badgeId);
		
		return new Intent(ctx, CaptureLeads.class);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_leads);
        actionBar.setTitle(SyncEngine.localizeString(this, "Leads"));
        
        ctx = this;
        
        // Opening and at once releasing the camera only probes whether one is usable; Camera.open
        // throws a RuntimeException when no camera can be opened, and releasing it leaves it free
        // for the scanner screen.
        if (!Utils.isEmulator()) {
			try {
				cameraDevice = Camera.open();
				cameraDevice.release();
			} catch (RuntimeException e) {
				qrCodeCapture = false;
			}
		} else {
			qrCodeCapture = false;
		}
		
		if (!qrCodeCapture) {
			TextView helpText = (TextView) findViewById(R.id.helpText);
			helpText.setText(SyncEngine.localizeString(this, "Enter Badge ID number below"));
		}
        
        badgeIdTxt = (EditText) findViewById(R.id.badge_id);
        Button captureBtn = (Button) (Button)findViewById(R.id.searchBtn);
        captureBtn.setOnClickListener(this);
        captureBtn.setBackgroundColor(Color.GREEN);
        
        // The background user-information update is started only while the package is enabled; its
        // syncDone callback runs the check again.
        if (checkExhibitorDevice()) {
	        SyncEngine.backgroundUpdateUserInformation(this, this);	        
        }
    }
    
    public void onClick(View v) {
    	// Trimming keeps stray spaces out of both the duplicate lookup and the hash key built from
    	// the badge ID.
    	String badgeId = badgeIdTxt.getText().toString().trim();
    	
    	// This is checked again at click time because a sync may have changed the device's
    	// exhibitor status since onCreate.
    	if (SyncEngine.isExhibitorDevice(this)) {
    		decryptData(badgeId);
    		// The input is cleared as soon as decryptData returns, even while its name check or
    		// not-found dialog is still open.
    		clearInput();
    	} else {
    		Toast.makeText(this, SyncEngine.localizeString(this,"Error"), Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * With update true, the duplicate check and the name check are both skipped, and the existing
     * lead row with this badge ID is overwritten from the registrant data.
     */
    public static void captureLead(String badgeId, Context context, boolean update){
    	ctx = context;
		decryptData(badgeId, update, null);
    }
    
    public static void captureLead(String badgeId, Context context){
    	ctx = context;
		decryptData(badgeId);
    }

    public static void captureLead(String badgeId, Context context, Leads.ScannerCallback callback) {
    	ctx = context;
    	decryptData(badgeId, false, callback);
    }
    
    private static void decryptData(final String badgeId, boolean update, final Leads.ScannerCallback callback){
		// Unless updating, a badge already in leads stops here with a toast, and no scanner reset
		// is scheduled.
		if(!update && UserDatabase.queryHasResults(ctx, "SELECT rowid FROM leads WHERE badgeId = ?", new String[] {badgeId})) {
		    	Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Lead previously captured"), Toast.LENGTH_LONG).show();
			} else {
				// For example, abbreviation "EXPO" and badge "1234" give the key "EXPO1234": its
				// MD5 is the registrants.serverId to match, and its SHA hash is the decryption key
				// used below.
				String key = SyncEngine.abbreviation(ctx) + badgeId;
				String hashedKey = SecurityUtils.md5(key);
		    	
		    	Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT firstName, lastName, data FROM registrants WHERE serverId = ?", new String[] {hashedKey});
		    	
		    	if(c.moveToFirst()) {		    		
		    		String data = c.getString(2);
		    		
		    		byte[] base64Result = null;
					try {
						// A decode failure is only logged and leaves base64Result null for the
						// decrypt call below.
						base64Result = Base64.decode(data);
					} catch (Base64DecoderException e2) {
						e2.printStackTrace();
					}

					byte[] sha256Key = SecurityUtils.SHAHash(key);  
					try {
						byte[] output = SecurityUtils.decrypt(sha256Key, base64Result);
						JSONObject obj = new JSONObject(new String(output, "UTF-8"));
						// The name columns stored in plain text are written over any name fields
						// inside the decrypted JSON.
						obj.put("firstName", c.getString(0));
						obj.put("lastName", c.getString(1));
						// Updates go straight to saveLead; new captures go through the name check
						// unless the leadFishingCheck feature is reported disabled.
						if (update || !SyncEngine.isFeatureEnabled(ctx, "leadFishingCheck", true)) {
				    		saveLead(obj, obj.optString("firstName"), obj.optString("lastName"), badgeId, update);
				    	} else {	
				    		phishingCheck(obj, badgeId, callback);
				    	}
							
			    	} catch(Exception e) {
			    		e.printStackTrace();
				    	}
		    	} else {
		    		savePendingLead(badgeId, callback);
		    	}
			}
    }
    
    private static void savePendingLead(final String badgeId, Leads.ScannerCallback callback) {
    	// The callback is stored statically because the dialog buttons run after this method has
    	// returned.
    	saveCallback(callback);
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx,"Lead Not Found"));
		builder.setMessage(SyncEngine.localizeString(ctx, "This ID is not recognized, what would you like to do?"));
		builder.setNeutralButton(SyncEngine.localizeString(ctx,"Re-Enter ID"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Re-Enter ID only logs the attempt; the dialog closes and nothing is saved.
            	UserDatabase.logAction(ctx, "Invalid Lead", badgeId);
            }
    });
		builder.setPositiveButton(SyncEngine.localizeString(ctx,"Save"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	try {
            		UserDatabase.logAction(ctx, "Captured Pending Lead", badgeId);
            		JSONObject obj = new JSONObject();
            		obj.put("badgeId", badgeId);
            		// saveLead looks for the "Pending" first name and then skips its "Captured
            		// Lead" log entry, since "Captured Pending Lead" was already logged above.
            		obj.put("firstName", "Pending");
            		obj.put("lastName", "Lead");
			    	saveLead(obj, badgeId);
			    	// saveLead never resets the scanner, so under quick capture the reset is
			    	// scheduled here from the saved callback.
			    	if (Leads.isQuickCaptureEnabled(ctx) && getCallback() != null) {
			        	Handler handler=new Handler();
						handler.postDelayed(new Runnable() {
						    @Override
						    public void run() {
						    	getCallback().resetScanner();
						    }
						}, RESET_DELAY);
			        }
            	} catch  (JSONException e) {
            		e.printStackTrace();
            	}
            }
    });
    	builder.show();
    }
    
	private static void decryptData(String badgeId) {
		decryptData(badgeId, false, null);
    }
	
	public static void decryptdata (String badgeId, Leads.ScannerCallback callback) {
		decryptData(badgeId, false, callback);
	}
	
	private static void saveCallback(Leads.ScannerCallback callback) {
		savedCallback = callback;
	}
	
	private static Leads.ScannerCallback getCallback() {
		return savedCallback;
	}

	public static void phishingCheck(final JSONObject obj, final String badgeId, Leads.ScannerCallback callback) {
		saveCallback(callback);
		String[] phishingFirstNames = new String[3];
		String[] phishingLastNames = new String[3];
		final String fullName = obj.optString("firstName") + " " + obj.optString("lastName"); 
		// First and last names come from two separate random queries, so each decoy mixes names
		// from different registrants; LIMIT 3 keeps getPosition within the arrays' indexes 0 to 2.
		Cursor names = UserDatabase.getDatabase(ctx).rawQuery("SELECT firstName FROM registrants ORDER BY random() LIMIT 3",null);
		while(names.moveToNext()){
			phishingFirstNames[names.getPosition()] = names.getString(0);
		}
		names = UserDatabase.getDatabase(ctx).rawQuery("SELECT lastName FROM registrants ORDER BY random() LIMIT 3",null);
		while(names.moveToNext()){
			phishingLastNames[names.getPosition()] = names.getString(0); 
		}
		ArrayList<String> phishingFullNames = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			phishingFullNames.add(phishingFirstNames[i] + " " + phishingLastNames[i]);
		}
		// The real name is added after the three decoys and the four are shuffled, so its place in
		// the list gives nothing away.
		phishingFullNames.add(fullName);
		
		Collections.shuffle(phishingFullNames);
		final String[] fullNamesArray = phishingFullNames.toArray(new String[4]);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx,"verifyLeadName", "Verify %%Lead%% Name"));
		builder.setItems(fullNamesArray, new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
			   // The pick is compared by text, so a decoy that happens to equal the real full name
			   // also counts as correct.
			   if (fullName.equals(fullNamesArray[which])) {
			    	saveLead(obj, badgeId);
			   } else {
				    // A wrong pick saves nothing; the badge must be captured again to retry.
				    dialog.dismiss();
			        Toast.makeText(ctx, SyncEngine.localizeString(ctx, "fishingAlert", "You have selected the wrong %%lead%%."), Toast.LENGTH_LONG).show();
			    }
			   // The reset is scheduled whether the pick was right or wrong.
			   if (Leads.isQuickCaptureEnabled(ctx) && getCallback() != null) {
		        	Handler handler=new Handler();
	    			handler.postDelayed(new Runnable() {
	    			    @Override
	    			    public void run() {
	    			    	getCallback().resetScanner();
	    			    }
	    			}, RESET_DELAY);
		        }
		   }
		});
		builder.show();

	}

    public void scanBarcode() {
		Intent i = new Intent(this, ActivityCapture.class);
		
		// The leadsSmartSource flag, read with a false default, is forwarded to the scanner
		// screen.
		i.putExtra("allowSmartSourceScan",
				SyncEngine.isFeatureEnabled(this, "leadsSmartSource", false));
		
		startActivity(i);		
	}
    
    private static void saveLead(JSONObject json, String badgeId) {
    	saveLead(json, badgeId, null);
    }
    
    private static void saveLead(JSONObject json, String badgeId, Leads.ScannerCallback callback) {
    	saveLead(json, json.optString("firstName"), json.optString("lastName"), badgeId, false);
    }
    
    private static void saveLead(JSONObject json, String firstName, String lastName, String badgeId, boolean update){
    	SQLiteDatabase db = UserDatabase.getDatabase(ctx);
    	ContentValues cv = new ContentValues();
    	cv.put("firstName", firstName);
		cv.put("lastName", lastName);
		cv.put("badgeId", badgeId);
		if (json.optString("title",null) != "null"){
			cv.put("title", json.optString("title"));
		} if(json.optString("company",null) != "null") {
			cv.put("company", json.optString("company"));
		} if (json.optString("phone",null) != "null"){
			cv.put("phone", json.optString("phone"));
		} if (json.optString("email",null) != "null"){
			cv.put("email", json.optString("email"));
		}
		// Each written row, whether inserted or updated, is marked unsynced.
		cv.put("synced", 0); 
    	
		// The update path rewrites the fields of the row matching badgeId; it keeps the original
		// date and neither shows a toast nor opens another screen.
		if (update) {
			db.update("leads", cv, "badgeId = ?", new String[] {badgeId});
			ScreenRenderer.queueDashboardRefresh(ctx);
    	} else {
			// The capture time is stored in Unix seconds.
			cv.put("date", System.currentTimeMillis() / 1000);
			
			// A row that clashes on a unique constraint is replaced instead of failing the insert.
			db.insertWithOnConflict("leads", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			
			// The row is read back by badgeId to get its rowid; if no row is found, the capture is
			// reported as an error.
			Cursor leadRowid = db.rawQuery("SELECT rowid FROM leads WHERE badgeId = ?",new String[] {badgeId});
			
			if(leadRowid.moveToFirst()) {
				if (!firstName.equals("Pending")) {
					UserDatabase.logAction(ctx, "Captured Lead", badgeId);
				}
		    	Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Successfully captured lead"), Toast.LENGTH_LONG).show();
		    	// With quick capture on, the user stays on the scanner; otherwise the survey or
		    	// detail screen opens for the new row.
		    	if (!Leads.isQuickCaptureEnabled(ctx)) {
		    		handleSavedLead(ctx, leadRowid.getLong(0));
		    	}
		    	ScreenRenderer.queueDashboardRefresh(ctx);
			} else {
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Error capturing lead"), Toast.LENGTH_LONG).show();
			}
    	}
	}
    
    /**
     * Saves a lead from scanner fields keyed id, first, last, title, company, email and phone. The
     * ctx parameter hides the static field, so the static ctx is neither used nor changed. A known
     * registrant is stored from its own record; an unknown one from the scanned fields. The
     * callback reset is scheduled after a duplicate, after a failure and after a quick-capture
     * success, while a normal success opens the next screen instead.
     */
    public static void saveScannedLead(Context ctx, HashMap<String, String> lead, final Leads.ScannerCallback callback){
    	if (UserDatabase.queryHasResults(ctx, "SELECT rowid FROM leads WHERE badgeId = ?", new String[] {lead.get("id")})) {
    		Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Lead previously captured"), Toast.LENGTH_LONG).show();
    		if (callback != null) {
	        	Handler handler=new Handler();
    			handler.postDelayed(new Runnable() {
    			    @Override
    			    public void run() {
    			    	callback.resetScanner();
    			    }
    			}, RESET_DELAY);
    		}
		} else {
	    	// -1 stays as the failure marker; any addLead result below zero is reported as an
	    	// error.
	    	long leadRowId = -1;
	    	Registrant registrant = UserDatabase.getRegistrant(ctx, lead.get("id"));
	    	
    		if (registrant == null) {
    			Lead newLead = new Lead();
    				newLead.badgeId = lead.get("id");
    				newLead.firstName = lead.get("first");
    				newLead.lastName = lead.get("last");
    				newLead.title = lead.get("title");
    				newLead.company = lead.get("company");
    				newLead.email = lead.get("email");
    				newLead.phone = lead.get("phone");
    				newLead.synced = 0;
    				newLead.date = System.currentTimeMillis() / 1000;
    			    leadRowId = UserDatabase.addLead(ctx, newLead);
    			
    		} else {
    			// registrant.decryptData is called before the registrant is handed to addLead.
    			registrant.decryptData(ctx);
    			leadRowId = UserDatabase.addLead(ctx, registrant);
    		}

	    	if(leadRowId >= 0) {
			    if (Leads.isQuickCaptureEnabled(ctx)) {
	        		Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Lead Successfully Captured"), Toast.LENGTH_SHORT).show(); 
		    		if (callback != null) {
		        		Handler handler=new Handler();
	        			handler.postDelayed(new Runnable() {
	        			    @Override
	        			    public void run() {
	        			    	callback.resetScanner();
	        			    }
	        			}, RESET_DELAY);
		    		}
	        	} else {
	        		handleSavedLead(ctx, leadRowId);
	        	}
	        } else {
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Error capturing lead"), Toast.LENGTH_LONG).show();
				if (callback != null) {
		        	Handler handler=new Handler();
	    			handler.postDelayed(new Runnable() {
	    			    @Override
	    			    public void run() {
	    			    	callback.resetScanner();
	    			    }
	    			}, RESET_DELAY);
				}
				
	    	}
		}
   }
	
    private void clearInput(){
    	if (badgeIdTxt != null) {
    		badgeIdTxt.setText("");
    	}
    }

	@Override
	public void syncDone() {
		// After a background sync, the package status is checked again and may show the disabled
		// dialog.
		checkExhibitorDevice();	
	}

	public boolean checkExhibitorDevice() {
		if (!SyncEngine.isExhibitorDevice(this)) {
			try {
				ScreenRenderer.queueDashboardRefresh(ctx);
				
    			// The OK button finishes this activity; any exception from building or showing the
    			// dialog is only logged, and false is still returned.
    			new AlertDialog.Builder(this)
        		.setTitle(SyncEngine.localizeString(this, "packageDisabled", "Package Disabled"))
        		.setMessage(SyncEngine.localizeString(this, "leadsDisabled", "The lead capture package has been disabled on your account."))
        		.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
        		})
        		.show();
    			
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
		return true;
	}
	
		@Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
	        // The menu is rebuilt on every prepare, with Scan added only while qrCodeCapture is
	        // true.
	        menu.clear();
	        
	        if (qrCodeCapture) {
	        	MenuItemCompat.setShowAsAction(menu.add(SyncEngine.localizeString(this, "Scan")), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	        }
			
			return true;
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	boolean ret = true;
	    	// The item is matched by its localized title, so this must use the same string that
	    	// onPrepareOptionsMenu added.
	    	if (item.getTitle().equals(SyncEngine.localizeString(this, "Scan"))) {	    		
				scanBarcode();
			} else {
				ret = super.onOptionsItemSelected(item);
			}
	    	
	    	return ret;
	    }
	    
	    public static void handleSavedLead(Context ctx, long id) {
	    	// The survey screen opens only when an exhibitor lead survey ID exists and survey
	    	// capture is enabled; otherwise LeadDetail opens with the lead's rowid.
	    	String surveyId = Leads.getExhibitorLeadSurvey(ctx);
			if (surveyId != null && Leads.leadSurveyCaptureEnabled(ctx)) {
				ArrayList<String> surveys = new ArrayList<String>();
				surveys.add(surveyId);
				
				Intent i = new Intent(ctx, SurveyTemplateActivity.class);
				i.putExtra("surveys", surveys);
				i.putExtra("type", "lead");
				i.putExtra("leadId", id);
				
				ctx.startActivity(i);
			} else {
				Intent i = new Intent(ctx, LeadDetail.class);
				i.putExtra("id", id);
				
				ctx.startActivity(i);
			}
	    }
}
