/*
 * Composes a message to one friend, whose server id arrives as the "id" extra and whose name fills
 * the To line; an optional "subject" extra prefills the subject. The localized Send menu item
 * posts the device id, install id, recipient, subject and body as a form to the event's server. It
 * sets result 1 on HTTP 200 and -1 on any other status or exception, then finishes the activity in
 * every case, so the caller learns the outcome only from the result code.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SendMessage extends TimedDualPaneActivity {

	private String friendServerId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_message);
        
        Bundle extras = getIntent().getExtras();
        friendServerId = extras.getString("id");
        // A supplied subject is placed in the field with the cursor after its last character.
        if(extras.getString("subject") != null) {
        	EditText etSubject = (EditText) findViewById(R.id.etSubject);
        	etSubject.setText(extras.getString("subject"));
        	etSubject.setSelection(etSubject.getText().length());
        } 
        setTimedAction("Compose Message");
        setTimedId(friendServerId);
        
        actionBar.setTitle(SyncEngine.localizeString(this, "Compose"));
        
        // The recipient's first and last name come from the friends table of the user database.
        Cursor name = UserDatabase.getDatabase(this).rawQuery("SELECT firstName, lastName FROM friends WHERE serverId = ?", new String[] {friendServerId});
        name.moveToFirst();
        TextView tvTo = (TextView)findViewById(R.id.tvTo);
        tvTo.setText(SyncEngine.localizeString(this, "To") + ": " + name.getString(0) + " " + name.getString(1));
        name.close();
        TextView tvSubject = (TextView)findViewById(R.id.tvSubject);
        tvSubject.setText(SyncEngine.localizeString(this, "Subject") + ": ");
	 }
	    
	 @Override
     public boolean onPrepareOptionsMenu(Menu menu) {
     	menu.clear();
     	MenuItem send = menu.add(SyncEngine.localizeString(this, "Send"));
     	MenuItemCompat.setShowAsAction(send, MenuItem.SHOW_AS_ACTION_ALWAYS);
     	return true;
     }

 	@Override
     public boolean onOptionsItemSelected(MenuItem item) {
 		boolean ret = false;
     	// The title is compared with a fresh localizeString result, the same call that labelled
     	// the item in onPrepareOptionsMenu, so the two must stay in step.
     	if (item.getTitle().equals(SyncEngine.localizeString(this, "Send"))) {
     		ret = true;
     		sendMessage();
     	} else {
     		ret = super.onOptionsItemSelected(item);
     	}
         return ret;
     }
 	
    /**
     * Runs the HTTP POST synchronously on the thread that handled the menu selection, the UI
     * thread, so the screen waits until the server answers or the request fails.
     */
    private void sendMessage() {
    	FMApplication.disableStrictMode();
    	EditText etSubject = (EditText) findViewById(R.id.etSubject);
    	EditText etBody = (EditText) findViewById(R.id.etBody);
    	// Subject and body are trimmed; empty values are still sent.
    	String subject = etSubject.getText().toString().trim();
    	String body = etBody.getText().toString().trim();
    	
    	String uid = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    	String server = SyncEngine.getServerUrl(this);
    	
    	HttpClient httpclient = new DefaultHttpClient();
    	// The URL is built from the configured server host and the event abbreviation, always over
    	// HTTPS.
    	String url = "https://" + server + "/" + SyncEngine.abbreviation(this) + "/android/sendMessage";
    	HttpPost httppost = new HttpPost(url);

	    try {
	    	// Add your data
	    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	    	nameValuePairs.add(new BasicNameValuePair("device_id", uid));
	    	nameValuePairs.add(new BasicNameValuePair("install_id", Installation.id(this)));
	    	nameValuePairs.add(new BasicNameValuePair("to", friendServerId));
	    	nameValuePairs.add(new BasicNameValuePair("message", body));
	    	nameValuePairs.add(new BasicNameValuePair("subject", subject));
	    	// UrlEncodedFormEntity sends the pairs as an application/x-www-form-urlencoded body.
	    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	    	// Execute HTTP Post Request
	    	HttpResponse response = httpclient.execute(httppost);
	    	// Only status 200 counts as success; any other status, including other 2xx codes,
	    	// takes the error path and is logged as a failure.
	    	if(response.getStatusLine().getStatusCode() == 200) {
	    		setResult(1);
	    		UserDatabase.logAction(this, "Sent message", friendServerId);
	    	} else {
	    		setResult(-1);
	    		UserDatabase.logAction(this, "Error occured sending message", friendServerId);
	    	}
	    } catch (Exception e) {
	    	// An exception sets the error result without logging an action.
	    	setResult(-1);
	    } 
	    // finish runs after either outcome and returns the result code to the caller.
	    finish();		
	}
}
