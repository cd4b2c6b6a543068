/*
 * Shows a server-hosted device-login page and waits for it to redirect to the app's own URL scheme
 * with email and password query values. If those match the stored online credentials, a dialog
 * says the device is already linked and closes the screen. Otherwise a background task posts them,
 * together with the device and install IDs, to the server's linkAccount endpoint. A JSON reply
 * whose "error" is false stores the credentials, zeroes the SSI and EI counters and deletes
 * server-sourced rows from four user tables before finishing with RESULT_OK; any other outcome
 * finishes with result code 1.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class MultiDeviceSync extends HTMLView{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       	actionBar.setTitle( SyncEngine.localizeString(this, "Multi Device Sync") );
       	
       	// The task and the URL check both read ctx, so it has to be set here before any link is
       	// intercepted.
       	ctx = this;
       	
    	SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
       	
    	// If no FMID preference is stored, fmid is sent empty rather than left out.
    	webView.loadUrl("https://" + SyncEngine.getServerUrl(this) + "/" + SyncEngine.abbreviation(this) + "/attendee/device_login?fmid=" + prefs.getString("FMID", ""));
    	
       	// clear HTMLView override items
       	CookieManager.getInstance().setAcceptCookie(false);
    	webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    	webView.getSettings().setAppCacheEnabled(false);
    	webView.clearHistory();
    	webView.clearCache(true);
    	webView.clearFormData();
    	webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		FMApplication.disableStrictMode();
		
		boolean rval = false;
		
		Uri u;
	
		u = Uri.parse(url);
		// Only links in the app's own scheme are handled; for any other link rval stays false and
		// the web view loads it normally.
		if(u != null && u.getScheme().equals(SyncEngine.urlscheme(ctx))) {
			
			// parse query and map key-value pairs into hashMap
			HashMap<String,String> parameters = new HashMap<String,String>();
			String query = u.getQuery();
			if(query != null) {
				String[] parametersList = query.split("&");
	
				String[] buffer;
				for(String param: parametersList) {
					// Each pair is split on every "=", and only the first two pieces are kept; for
					// example, "password=a=b" stores "a". A key with no "=" maps to null, and an
					// absent key also reads back as null.
					buffer = param.split("=");
					
					if(buffer.length > 1) {
						parameters.put(buffer[0], Uri.decode(buffer[1]));
					}else{
						parameters.put(buffer[0], null);
					}
				}
			}
			
			String email = parameters.get("email");
			String password = parameters.get("password");	
			
			SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
			
			// With a stored username of "" and a null email, equals is false, so a first link
			// always reaches the task.
			if(prefs.getString("OnlineUsername", "").equals(email) && prefs.getString("OnlinePassword", "").equals(password)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setTitle(SyncEngine.localizeString(this, "Device Already Linked"));
				builder.setMessage(SyncEngine.localizeString(this, "This device has already been linked to this login."));
				builder.setNegativeButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				
				builder.show();
				
				// Returning true stops the web view from trying to load the scheme link itself.
				rval = true;
			}else{
				new MDSTask(email, password).execute();
				rval = true;
			}
		}
		
		return rval;
	}

	Context ctx;
	
	private class MDSTask extends AsyncTask<Void, Void, Boolean> {
		private String email;
		private String password;
		
		public MDSTask(String email, String password) {
			this.email = email;
			this.password = password;
		}
	
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ctx);
			progressDialog.setMessage(SyncEngine.localizeString(ctx, "Loading") + "...");
			progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
		}
		 
		@Override
		protected Boolean doInBackground(Void...params) {
			String url = "https://" + SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/android/linkAccount?device_id=" + 
					Settings.System.getString( MultiDeviceSync.this.getContentResolver(), Settings.Secure.ANDROID_ID ) + "&install_id=" +
					Installation.id(MultiDeviceSync.this);
			
			// Starting at true means any exception, such as a timeout, an error status or a body
			// that is not JSON, is reported as a failure.
			boolean error = true;
			
			
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				
				int timeout_connect = 30000; // ms
				int timeout_read = 60000;										
				c.setConnectTimeout(timeout_connect);
				c.setReadTimeout(timeout_read);
				
				c.setRequestMethod("POST");
				c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.setDoInput(true);
				c.setDoOutput(true);
				c.connect();
				OutputStream out = c.getOutputStream();
				// Both values are URL-encoded so that characters like "&" or "=" in a password
				// cannot split the form body.
				out.write(("username=" + Uri.encode( email ) + "&password=" + Uri.encode( password )).getBytes("UTF-8"));
				out.close();
				
				StringBuilder body = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(),"UTF-8"));
				String oneLine = "";
				while((oneLine = reader.readLine()) != null){
				    body.append(oneLine);
				    body.append('\n');
				}
				
				System.out.println(body.toString());
				
				JSONObject json = new JSONObject(body.toString());
				// If the "error" key is missing or not a boolean, the default of true applies, so
				// only an explicit false counts as success.
				error = json.optBoolean("error", true);				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return error;
		}
	
		@Override
		public void onPostExecute(Boolean error) {  
			// The dialog is dismissed before finish() so it is not left attached to a closing
			// activity.
			if( progressDialog != null && progressDialog.isShowing() )
				progressDialog.dismiss();
			
			if(!error) {
				
				SharedPreferences myPrefs = ShellUtils.getSharedPreferences(MultiDeviceSync.this, "Prefs", 0);
				SharedPreferences.Editor prefsEditor;	
				
				prefsEditor = myPrefs.edit();
				prefsEditor.putString("OnlineUsername", email);
				prefsEditor.putString("OnlinePassword", password);
				// The credentials are committed first, so they are saved even if the counter reset
				// or the deletes that follow fail.
				prefsEditor.commit();
				
				// reset SSI and EI
				prefsEditor = myPrefs.edit();
				prefsEditor.putInt( "SSI", 0 );
				prefsEditor.putInt( "EI", 0 );
				prefsEditor.commit();
				
				// delete user data that came from the server
				UserDatabase.getDatabase(MultiDeviceSync.this).execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0");
				UserDatabase.getDatabase(MultiDeviceSync.this).execSQL("DELETE FROM userExhibitorTags WHERE isFromServer <> 0");
				UserDatabase.getDatabase(MultiDeviceSync.this).execSQL("DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");
				UserDatabase.getDatabase(MultiDeviceSync.this).execSQL("DELETE FROM userAbstractTags WHERE isFromServer <> 0");
				
				setResult(RESULT_OK);
				finish();
				
			} else {
				// The caller gets 1 on failure instead of RESULT_OK, so it can tell a failed link
				// from a successful one.
				setResult(1);
				finish();
			}
	    }
	}
}
