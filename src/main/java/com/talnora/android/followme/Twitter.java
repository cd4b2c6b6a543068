/*
 * Lists tweets fetched as JSON from the app's data server and posts status updates to the Twitter
 * API, signed with OAuth. onCreate caches the profile images named in the twitterPosts table, then
 * GetTweetsTask downloads twitter.json in the background, saves it to the files directory, and
 * reads that saved copy back when anything fails. The Tweet menu item opens TwitterPost when an
 * access token is stored, and otherwise starts TwitterAuthorization; a result code of 1 from it
 * opens TwitterPost. The static ctx and consumer are shared with the static postUpdate, which
 * TwitterPost calls, and a non-200 reply clears the stored tokens so that authorization runs
 * again.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.shotmobile.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Twitter extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, ImageCaching.Delegate {

	/**
	 * The latest feed, or null when both the download and the cached file failed.
	 */
	private JSONObject tweets;
	/**
	 * Static so that the static postUpdate can sign with it; it is replaced in onCreate and in
	 * postUpdate(Activity, String).
	 */
	private static CommonsHttpOAuthConsumer consumer;
	
	/**
	 * The most recent activity; the static postUpdate and the localize runnable use it for
	 * preferences, strings and toasts.
	 */
	public static Activity ctx;
	
	/**
	 * Keys in the "FM_Profile" preferences whose values go through decryptTwitter on read; an
	 * empty token means not authorized.
	 */
	public static String ACCESS_TOKEN = "ACCESS_TOKEN";
	public static String SECRET = "TOKEN_SECRET";

	boolean postTweets = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ctx = this;
    	setContentView(R.layout.twitter_list);
     
    	actionBar.setTitle(SyncEngine.localizeString(this, "Twitter"));  
    	
    	if (!SyncEngine.isFeatureEnabled(this, "androidPostTweet", true)) {
    		postTweets = true;
    	} else {
    		postTweets = false;
    	}
    	
    	consumer = TwitterAuthorization.getConsumer (this);

		setTimedAction("Twitter");
   	
		// Image caching starts for every stored profile URL, newest post first; each finished
		// image arrives through imageCached.
		Cursor twitter = FMDatabase.getDatabase(ctx)
	            .rawQuery("SELECT fromUserProfileImageUrl FROM twitterPosts order by date desc", null);

		while (twitter.moveToNext()) {
	    	ImageCaching.cacheURL(ctx, twitter.getString(0), this);
		}
	    
        getListView().setOnItemClickListener(this);
		new GetTweetsTask(this).execute();
    }
    
    private class GetTweetsTask extends AsyncTask<Void, Void, JSONObject> {
		ProgressDialog pd;
		Context ctx;

		public GetTweetsTask(Context ctx) {
			this.ctx = ctx;
		}
		
		protected void onPreExecute() {
			pd = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Loading"), SyncEngine.localizeString(ctx, "Please wait"), true); 	
		}
	
		protected JSONObject doInBackground(Void... voids) {
			try {
				// The URL is built from the show abbreviation; connect timeout is 10 s and read
				// timeout 60 s.
				URL u = new URL("http://api.appvendor.example/" + SyncEngine.abbreviation(ctx) + "/data/twitter.json");
		        HttpURLConnection c = (HttpURLConnection) u.openConnection();
		        c.setConnectTimeout(10 * 1000);
		        c.setReadTimeout(60 * 1000);
		        c.setRequestMethod("GET");
		        c.connect();

		        StringBuilder sb = new StringBuilder();
		        InputStream in = c.getInputStream();
		        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		        String line;
		        // Lines are joined without separators, which JSON parsing does not need.
		        while ((line = br.readLine()) != null) {
		            sb.append(line);
		        }
		        String result = sb.toString();
		        // Parsing before writing means a reply that is not valid JSON never replaces the
		        // cached file.
		        JSONObject rVal = new JSONObject(result);
		        
				FileOutputStream os = new FileOutputStream(new File(ShellUtils.getFilesDir(ctx), "twitter.json"));
		        os.write(result.getBytes("UTF-8"));
		        os.close();
		        return rVal;
			} catch (Exception e) {
				e.printStackTrace();
				return loadTweetsFromCachedFile();
			}
		}
		
	    /**
	     * Returns null when there is no saved file or it cannot be parsed.
	     */
	    private JSONObject loadTweetsFromCachedFile() {
	    	try {
			    File f = new File(ShellUtils.getFilesDir(ctx), "twitter.json");
			    BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(
			            f), "UTF-8"));
			    StringBuilder b = new StringBuilder();
			    String oneLine;
			    while ((oneLine = stream.readLine()) != null) {
			        b.append(oneLine).append('\n');
			    }
			    stream.close();
			    return new JSONObject(b.toString());
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return null;
	    	}
	    }
		
	    public void onPostExecute(JSONObject result) {
			if (pd != null && pd.isShowing()) { pd.dismiss(); }
			
			tweets = result;
			// The adapter is set only once the connectivity check reports a connection. If tweets
			// is null, the NullPointerException is caught and the list keeps its previous
			// contents.
			ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {

				@Override
				public void onConnectionEstablished() {			
					try {
						setListAdapter(new TwitterAdapter(ctx, tweets.optJSONArray("rows")));
					} catch (NullPointerException e) {
						e.printStackTrace();
					}																
				}
			});
	    }        
    }
    
	public void onItemClick(AdapterView<?> a, View view, int position, long id) {
		// Each row item is a JSONObject whose "value" object holds "from_user"; that user's
		// Twitter page opens in SimpleWebView.
		JSONObject obj = (JSONObject) a.getItemAtPosition(position);
		
    	String twitterName = obj.optJSONObject("value").optString("from_user");

    	Intent i = new Intent(this, SimpleWebView.class);
    	i.putExtra("title", SyncEngine.localizeString(ctx, "Twitter") + " - " + twitterName);
    	i.putExtra("url", "http://twitter.com/" + twitterName);

    	
    	startActivity(i);
	}

	public void imageCached(String url) {
    	ListView list = getListView();
    	// Rows are tagged with their image URL, so only a row currently in the list view is found.
    	View row = list.findViewWithTag(url);
    	// the row may not be visible at the moment
    	if (row == null) {
    		return;
    	}
    	ImageView iv = (ImageView) row.findViewById(R.id.user_picture);
    	iv.setImageBitmap(ImageCaching.imageForURL(ctx, url, false));
	}
	
	static View textEntryView;
	/**
	 * Fills the PIN prompt text and hint; textEntryView and ctx must be set before it runs.
	 */
	static final Runnable localize = new Runnable() {
		public void run() {
			TextView pinText = (TextView) textEntryView
			.findViewById(R.id.pin_text);
			pinText.setText(SyncEngine
					.localizeString(
							ctx.getBaseContext(),
							"pinRequest",
							"Please enter the PIN code that was given to you after authenticating this application on Twitter."));

			EditText pin = (EditText) textEntryView
					.findViewById(R.id.pin);
			pin.setHint(SyncEngine.localizeString(ctx.getBaseContext(),
					"TwitterPin"));
		}
	};


	/**
	 * Records the caller as ctx and fetches a fresh consumer before posting, so calls from other
	 * activities work. An IOException from sending the request reaches the caller.
	 */
	public static void postUpdate(Activity a, String status) throws IOException {
		
		ctx = a;
    	consumer = TwitterAuthorization.getConsumer (ctx);
    	
		postUpdate(status);
    	
	}
	
	private static void postUpdate(String status) throws IOException {
		    	
	    	HttpClient httpClient = new DefaultHttpClient();
	    	
	    	// A POST to statuses/update with the status as a UTF-8 form field.
	    	HttpPost post = new HttpPost("https://api.twitter.com/1.1/statuses/update.json");
	    	
	    	List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

	        params.add(new BasicNameValuePair("status", status));
	        
				  try {

					post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
	    	// Turns off Expect: 100-continue so the body goes with the first request.
	    	post.getParams().setBooleanParameter("http.protocol.expect-continue", false);
	    	
	    	
	    	SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", MODE_PRIVATE);
    		
	    	 SharedPreferences myPrefs =
	    			 ShellUtils.getSharedPreferences(ctx, "FM_Profile", MODE_PRIVATE);
	    	 
	    	 // Token and secret are read from "FM_Profile" and decrypted; missing keys pass empty
	    	 // strings.
	    	 consumer.setTokenWithSecret(TwitterAuthorization.decryptTwitter(myPrefs.getString(Twitter.ACCESS_TOKEN, "")), 
	    			 TwitterAuthorization.decryptTwitter(myPrefs.getString(Twitter.SECRET, "")));
	    			
			try {
				// Signing errors are only printed and the request is still sent; its reply then
				// goes through the status check below.
				consumer.sign(post);
			} catch (OAuthMessageSignerException e) {
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();
			}

			
			
			HttpResponse response = httpClient.execute(post);

			// Every non-200 status counts as failed authorization. Clearing the tokens makes the
			// next Tweet tap in onOptionsItemSelected go to TwitterAuthorization.
			if (response.getStatusLine().getStatusCode() != 200) {

				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString(ACCESS_TOKEN, "");
				prefsEditor.putString(SECRET, "");
				prefsEditor.commit();

				CharSequence text = SyncEngine.localizeString(ctx, "Invalid Authentication. Please authorize this app.");
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(ctx, text, duration);
				toast.show();
			} else {
				CharSequence text = SyncEngine.localizeString(ctx, "Post successful.");
				int duration = Toast.LENGTH_SHORT;
				
				Toast toast = Toast.makeText(ctx, text, duration);
				toast.show();
			}

	 
	
	}


	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		  // Request 0 is the authorization screen; result code 1 opens the composer.
		  if (requestCode == 0)
		  {
		    if (resultCode == 1)
		    {
		    	Intent i = new Intent(this, TwitterPost.class);
		    	startActivity(i);
		    }
		  }
	}
	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time, and items are matched by title in onOptionsItemSelected,
		// so the two strings must stay identical.
		menu.clear();
		
		if (SyncEngine.isFeatureEnabled(this, "androidPostTweet", true)) {
			MenuItem tweet = menu.add("Tweet");
			tweet.setIcon(getActionBarDrawable(R.drawable.comment));
			MenuItemCompat.setShowAsAction(tweet, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		MenuItem sync = menu.add("Sync");
		sync.setIcon(getActionBarDrawable(R.drawable.sync_ab));
		MenuItemCompat.setShowAsAction(sync, MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().equals("Tweet")) {
			SharedPreferences myPrefs =
		    ShellUtils.getSharedPreferences(this, "FM_Profile", MODE_PRIVATE);
			
			  // A non-empty stored token means authorized; the consumer gets it before the
			  // composer opens.
			  if (myPrefs.getString(ACCESS_TOKEN, "").length() > 0) {
				  
			    
		    	 consumer.setTokenWithSecret(TwitterAuthorization.decryptTwitter(myPrefs.getString(Twitter.ACCESS_TOKEN, "")), 
		    			 TwitterAuthorization.decryptTwitter(myPrefs.getString(Twitter.SECRET, "")));
		    				
				
				Intent i = new Intent(this, TwitterPost.class);
				startActivity(i);
				} else {
					
					 Intent iT = new Intent(this, TwitterAuthorization.class);
					  startActivityForResult(iT, 0);
				}
			
		} else if (item.getTitle().equals("Sync")) {
			// Sync runs the download again, with its own progress dialog.
			new GetTweetsTask(this).execute();
		} else {
			return super.onOptionsItemSelected(item);				
		}
		
		return true;
	}

}
