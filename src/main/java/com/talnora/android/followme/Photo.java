package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.shotmobile.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;

public class Photo extends HTMLView {
    /**
     * Set in onCreate; used as the photo id sent to the flag service.
     */
    String filenameWithoutExtension;
    /**
     * The full image URL, kept so the local database can record which photo was flagged.
     */
    String fullFilename;
    private static final FrameLayout.LayoutParams ZOOM_PARAMS =
        new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);

    
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		Template tpl = null;
		Bundle extras = getIntent().getExtras();
		String url = extras.getString("img");
		String caption = extras.getString("caption");
		fullFilename = url;
		
		try {
			tpl = new Template(new InputStreamReader(getResources().openRawResource(R.raw.photo), "UTF-8"));
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch(Resources.NotFoundException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}
		
		tpl.assign("IMAGE", url);
		// The id is the text between the last '/' and the last '.', so ".../albums/pic01.jpg"
		// gives "pic01". With no slash, indexStart is -1 and the id starts at index 0.
		int indexStart = url.lastIndexOf('/');
		int indexEnd = url.lastIndexOf('.');
		
		// Without a dot, everything after the last slash is used.
		if(indexEnd == -1) {
			filenameWithoutExtension = url.substring(indexStart+1);
		} else {
			filenameWithoutExtension = url.substring(indexStart+1, indexEnd);
		}
		
		// A missing caption becomes a single space, so the CAPTION placeholder is always assigned.
		if(caption != null) {
			tpl.assign("CAPTION", caption);
		} else {
			tpl.assign("CAPTION", " ");
		}

		tpl.assign("IMAGEID", filenameWithoutExtension);

		WebSettings webSettings = webView.getSettings();
	    webSettings.setSupportZoom(true);
	    webSettings.setUseWideViewPort(true);
	    webSettings.setLoadWithOverviewMode(true);
	    webView.setInitialScale(100);
		// The asset base URL lets relative paths in the template resolve against the app's bundled
		// assets.
		webView.loadDataWithBaseURL("file:///android_asset/index.html",
				tpl.out(), "text/html", "UTF-8", null);
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("flag://")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Would you like to flag this photo?");
			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					 String postURL = "http://api.photoservice.example/"+SyncEngine.abbreviation(Photo.this)+"/iphone/flagPhoto?id="+url.substring(7);
					 HttpClient client= new DefaultHttpClient();
					 HttpPost post = new HttpPost(postURL);
					 // The request runs off the UI thread; its response is not read and failures
					 // are only printed.
					 new Thread(new Runnable() {
						public void run() {
							HttpResponse httpResponse;
							try {
								httpResponse = client.execute(post);
							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					 }).start();
				}
			});

			builder.setNegativeButton("No", null);
			builder.create().show();
			return true;
		}
		// Every other URL goes to the superclass handling.
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	public void reportAsInappropriate() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(SyncEngine.localizeString(this, "Would you like to report this photo as inappropriate?"));
		builder.setPositiveButton(SyncEngine.localizeString(this, "Yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String postURL = "http://api.photoservice.example/"+SyncEngine.abbreviation(Photo.this)+"/iphone/flagPhoto?id="+filenameWithoutExtension;
				HttpClient client= new DefaultHttpClient();
				HttpPost post = new HttpPost(postURL);
				// The photo is recorded as flagged locally before the request is started.
				UserDatabase.flagPhoto(Photo.this, fullFilename);
				new Thread(new Runnable() {
					public void run() {
						HttpResponse httpResponse;
						try {
							httpResponse = client.execute(post);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
				// Close the photo view.
				finish();
			}
		});
		builder.setNegativeButton(SyncEngine.localizeString(this, "No"), null);

		builder.create().show();
	}

}
