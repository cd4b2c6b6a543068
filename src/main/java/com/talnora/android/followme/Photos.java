package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.shotmobile.R;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photos extends HTMLView{
	Handler mHandler;
	/**
	 * Total entries in the "images" array from the last parse.
	 */
	int numberOfPhotos;
	String jsonString = null;
	/**
	 * Running count that advances by numberOfPhotosToLoad on each render, whether or not every
	 * entry was actually shown.
	 */
	int numberOfPhotosLoaded;
	int numberOfPhotosToLoad = 30;
	Template tpl = null;
	boolean firstLoad = true;
	/**
	 * Index of the first image rendered on the next fetch.
	 */
	int photosLoadStartPoint = 0;
	/**
	 * Request code checked in onActivityResult.
	 */
	private static final int SELECT_PICTURE = 1;

	public void setupPhotoGallery(){
		FMApplication.disableStrictMode();
		webView.setBackgroundColor(Color.TRANSPARENT);
		try{
			InputStreamReader templateHTML = new InputStreamReader(getResources().openRawResource(R.raw.photos), "UTF-8");
			tpl = new Template(templateHTML);

		}catch(Exception e){
			e.printStackTrace();
		}
		JSONArray images = null;

		//Load in JSON array
		try {
			// If jsonString cannot be parsed or has no "images" key, an error is shown and nothing
			// is rendered.
			images = new JSONObject(jsonString).getJSONArray("images");
		} catch (JSONException e) {
			e.printStackTrace();
			PhotoGalleryActivity.showGalleryConnectivityError(this);
			return;
		}
		numberOfPhotos = images.length(); 

		//Logic for displaying the forward/back buttons
		if(numberOfPhotos < 12){
			tpl.assign("FORWARD","");
			tpl.assign("NEXTPAGE","");
			numberOfPhotosToLoad = images.length();
			tpl.assign("BACK","");
			tpl.assign("LASTPAGE","");
		}
		else{
			tpl.assign("NEXTPAGE","");
			tpl.assign("FORWARD","");
			if(photosLoadStartPoint >= 12){
				tpl.assign("BACK","");
				tpl.assign("LASTPAGE","");
			}
			else{
				tpl.assign("BACK","");
				tpl.assign("LASTPAGE","");	
			}
		}

		//Display placeholder image if there aren't any photos to display
		ImageView noPhotos = (ImageView) findViewById(R.id.image);
		noPhotos.setImageDrawable(getResources().getDrawable(R.drawable.nophotos));
		if (images.length() < 1)  {
			webView.setVisibility(View.GONE);
			noPhotos.setVisibility(View.VISIBLE);
		}else{
			webView.setVisibility(View.VISIBLE);
			noPhotos.setVisibility(View.GONE);
			// Renders into a template that was just built, so this produces the only image blocks
			// on the page.
			loadMoreImages(images, photosLoadStartPoint, numberOfPhotosToLoad);
			tpl.parse("main");
			// The asset base URL lets relative references in the template resolve against the
			// app's bundled assets.
			webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
		}
		firstLoad = false;
	}


	/**
	 * Fills the template with one image block per entry from startPoint through
	 * startPoint+numberOfPhotos-1, leaving out photos that UserDatabase has flagged by their
	 * full_image URL. Indexes past the end of the array throw JSONException and are skipped. For
	 * example, 20 photos with a page size of 30 renders 0 to 19 and skips 20 to 29.
	 */
	public void loadMoreImages(JSONArray images, int startPoint, int numberOfPhotos){
		for(int i = startPoint; i < (startPoint+numberOfPhotos); i++){
			try {
				JSONObject obj = images.getJSONObject(i);

				if  (!UserDatabase.isPhotoFlagged(this, obj.getString("full_image")))
				{
					// Values are HTML-encoded because they are placed straight into the template's
					// markup.
					tpl.assign("IMG", TextUtils.htmlEncode(obj.getString("full_image")));
					tpl.assign("IMG_THUMB", TextUtils.htmlEncode(obj.getString("thumbnail")));
					tpl.parse("main.image");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Adds the field, not the parameter, and also counts entries that were flagged or out of
		// range.
		numberOfPhotosLoaded += numberOfPhotosToLoad;
	}


	/*
	 * Called when this activity is created. If the system determines that a network connection is
	 * available, then the photo gallery will be set up and loaded in the UI. If not,
	 * a dialog box is displayed explaining that the activity requires an 
	 * active internet connection.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

		mHandler = new Handler();

		setTimedAction("Photos");
		firstLoad = true;

		// A fetch starts only when a connection exists and is not captured; otherwise a
		// non-cancelable dialog appears and its only button closes the activity.
		ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2(){
			@Override public void onConnectionDetermined(boolean isConnected, boolean captured) {
				if(isConnected && !captured){
					new GetPhotosTask().execute();
				} else {
					AlertDialog dialog = new AlertDialog.Builder(Photos.this)
					.setMessage(SyncEngine.localizeString(Photos.this, SyncEngine.localizeString(Photos.this, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again.")))
					.setTitle(SyncEngine.localizeString(Photos.this, SyncEngine.localizeString(Photos.this, "noConnectionTitle", "Unable to connect to the internet")))
					.setCancelable(false)
					.setPositiveButton(SyncEngine.localizeString(Photos.this, "Dismiss"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Photos.this.finish();
						}
					}).create();
					dialog.show();
				}
			}});
	}
	
	/**
	 * A successful SELECT_PICTURE result passes the chosen image Uri to UploadPicture as
	 * EXTRA_STREAM.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  if (resultCode == RESULT_OK) {
	      if (requestCode == SELECT_PICTURE) {
	          Uri selectedImageUri = data.getData();
	          Intent i = new Intent(this, UploadPicture.class);
	          i.putExtra(Intent.EXTRA_STREAM, selectedImageUri);
	          startActivity(i);
	      }
	  }
	}
	
	/**
	 * Parses jsonString again on every call and scans it in order. Returns the caption of the
	 * first entry whose full_image equals url, or null if parsing fails or nothing matches. An
	 * entry with missing keys is skipped.
	 */
	public String getPhotoCaption(String url){
		String caption = null;
		JSONArray images = null;

		//Load in JSON array
		try {
			images = new JSONObject(jsonString).getJSONArray("images");
		} catch (JSONException e) {
			e.printStackTrace();
			return caption;
		}
		for(int i = 0; i < images.length(); i++){
			try {
				JSONObject obj = images.getJSONObject(i);
				if(obj.getString("full_image").equals(url)){
					caption = obj.getString("caption");
					return caption;
				}
			}catch(JSONException e){
				e.printStackTrace();
			}

		}
		return caption;
	}


	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean handled = true;
		// Runs for every URL, so non-image links also trigger a full parse.
		String caption = getPhotoCaption(url);
		if(url.equals("nextpage://")){

			// Example: 40 photos with 30 loaded leaves 10, which takes the branch for 12 or fewer.
			int numberOfPhotosRemaining = numberOfPhotos - (numberOfPhotosLoaded);
			// More than 12 left loads the next 12. If nothing remains, the tap does nothing, but
			// it still reports the URL as handled.
			if(numberOfPhotosRemaining > 12){
				photosLoadStartPoint = (numberOfPhotosLoaded-1);
				System.out.println("photo start point: " + photosLoadStartPoint);
				System.out.println("photos loaded: " + numberOfPhotosLoaded);
				numberOfPhotosToLoad = 12;
				new GetPhotosTask().execute();
			}
			else if(numberOfPhotosRemaining > 0){
				if(numberOfPhotosRemaining <= 12){
					// Continuing the 40-photo example, the start point becomes 29 and the page
					// size grows from 30 to 40.
					photosLoadStartPoint = (numberOfPhotosLoaded-1);
					numberOfPhotosToLoad += numberOfPhotosRemaining;
					new GetPhotosTask().execute();
				}
			}
		}
		else if(url.endsWith(".jpg")){
			// The caption passed along is null when no entry matches the URL.
			Intent i = new Intent(this, Photo.class);
			i.putExtra("img", url);
			i.putExtra("caption", caption);
			startActivity(i);
		} else {
			handled = super.shouldOverrideUrlLoading(view, url);
		}
		return handled;
	}


	/**
	 * Fetches the picture list off the UI thread, then sets up the gallery from it.
	 */
	private class GetPhotosTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... arg0) {
			// The list is requested over plain http from the configured server, under the event's
			// abbreviation path.
			String jsonURL = "http://" + SyncEngine.getServerUrl(Photos.this) + "/" + SyncEngine.abbreviation(Photos.this) + "/pictures/json";
			try{
				URL url = new URL(jsonURL);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				// Allows 10 seconds to connect and 60 seconds to read. Any exception on the way
				// makes the task return null.
				c.setConnectTimeout(10000);
				c.setReadTimeout(60000);
				c.setRequestMethod("GET");
				c.connect(); 
				return new String(SyncEngine.readAll(c.getInputStream()), "UTF-8");
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread. Results that arrive after the activity started finishing are
			// dropped.
			if (isFinishing()) {
				return;
			}
			if (result == null) {
				PhotoGalleryActivity.showGalleryConnectivityError(Photos.this);
				return;
			}
			// setupPhotoGallery reads the new list from this field, so it must be stored first.
			jsonString = result;
			setupPhotoGallery();
		}
	}

}
