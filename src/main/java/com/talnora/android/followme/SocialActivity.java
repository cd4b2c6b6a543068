/*
 * Shows a pull-to-refresh list that merges recent tweets, Facebook posts and pictures, with three
 * tappable filters and a "Post" menu for tweeting or sharing a photo. onCreate shows a progress
 * dialog and starts InitializeSocialTask, which loads localized labels, the icon font, sidebar
 * styling and SocialServices in the background; its completion callback sets up the filters and
 * calls update(). SocialServices reports back through socialFeedsUpdated, which either shows a
 * connection error or calls updateList. updateList checks feed availability off the UI thread,
 * hides filters for empty feeds, picks the item set from the active flags and installs a fresh
 * SocialAdapter that reads the shared items field. The filter toggles flip their flag and rerun
 * updateList, and onActivityResult routes picked or captured photos to Instagram or UploadPicture.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.SocialServices.FacebookPost;
import com.talnora.android.followme.SocialServices.Picture;
import com.talnora.android.followme.SocialServices.Tweet;
import com.talnora.android.followme.shotmobile.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONObject;

/**
 * Acts as the SocialServices update delegate, the pull-to-refresh listener and the list item click
 * listener, so SocialServices and the list call back into this activity directly.
 */
public class SocialActivity extends TimedDualPaneActivity implements SocialServices.UpdateDelegate,PullToRefreshBase.OnRefreshListener, AdapterView.OnItemClickListener
{	
	/**
	 * Shown in onCreate; the first socialFeedsUpdated dismisses it and nulls it, so later updates
	 * skip the dismissal.
	 */
	ProgressDialog progressDialog;
	PullToRefreshListView listView;
	private Typeface customFont;
	/**
	 * Defaults that apply only until InitializeSocialTask overwrites them from the sidebar style;
	 * SocialAdapter reads them for heading and time text.
	 */
	int homeHeadingFontSize = 11;
	int homePrimaryFontSize = 16;

	/**
	 * The filtered items on screen. updateList replaces this array, and SocialAdapter reads the
	 * field itself, so a new adapter is installed after each replacement.
	 */
	SocialServices.SocialItem[] items;
	SocialServices socialServices;
	/**
	 * File URI of the pending camera capture, set when the capture is launched and read when its
	 * result comes back.
	 */
	Uri mUri;

	
	/**
	 * The "sidebar" object of the show record, or null when the record has none; its "style"
	 * object supplies colors and font sizes.
	 */
	JSONObject sidebarInfo;
	
	private LinearLayout llTwitter,llInstagram,llFacebook;
	
	int deselectedBgColor = Color.LTGRAY;
	private int inactiveColor, borderColor,
			twitterActiveColor, instagramActiveColor, facebookActiveColor;

	
	/**
	 * Which feeds are shown. The toggles flip them, setAllTypesActive sets them, and updateList
	 * forces them false for feeds with no recent items.
	 */
	boolean facebookActive, twitterActive, instagramActive;
	
	GradientDrawable facebookDrawable, twitterDrawable, instagramDrawable;
	
	TextView filterFacebook, filterTwitter, filterInstagram;
	
	float screenWidth;
	
	/**
	 * Filled in the background by InitializeSocialTask. The post dialog's click handler compares
	 * the chosen text against these to decide the action.
	 */
	static String TWEET_OPTION;
	static String PICTURE_CHOOSE,PICTURE_TAKE,INSTAGRAM_CHOOSE,INSTAGRAM_TAKE;
	
	/**
	 * Request codes that onActivityResult uses to tell the four photo flows apart.
	 */
	final int INSTAGRAM_SELECT_PICTURE = 1;
	final int INSTAGRAM_TAKE_PICTURE = 2;
	final int PHOTOS_SELECT_PICTURE = 3;
	final int PHOTOS_TAKE_PICTURE = 4;
	
	
	private String justNowString, twitterHeading, facebookHeading, instagramHeading;
	
	
	/**
	 * Shared by every instance; twitterPost loads the saved token and secret into it before
	 * opening the composer.
	 */
	private static CommonsHttpOAuthConsumer consumer;
	
	/**
	 * Glyph characters drawn with customFont on the filter buttons.
	 */
	private static final String TWITTER_ICON = "\ue000";
	private static final String FACEBOOK_ICON = "\ue001";
	private static final String INSTAGRAM__ICON = "\ue002";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout has to be set before findViewById is used here and in setupFilterButtons.
		setContentView(R.layout.social);
		setTimedAction("Social Screen");
				
		actionBar.setTitle(SyncEngine.localizeString(this, "Social"));

		listView = (PullToRefreshListView) findViewById(R.id.postsList);

		listView.setOnRefreshListener(this);
		listView.setMode(Mode.PULL_FROM_START);
		
		// Stays up until SocialServices first reports through socialFeedsUpdated.
		progressDialog = ProgressDialog.show(this, SyncEngine.localizeString(this, "Loading..."), null);
						
		// The listener runs from onPostExecute on the UI thread. This means the filter views are
		// styled only after the background task has produced the font, colors and services.
		new InitializeSocialTask(SocialActivity.this, new SocialInitializationListener() 
		{
			@Override
			public void socialInitializationComplete() 
			{
				consumer = TwitterAuthorization.getConsumer(SocialActivity.this);

				setupFilterButtons();
				setAllTypesActive();
				update();
			}
		}).execute();
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Refreshed on every resume so each new SocialAdapter scales images against the current
		// width.
		screenWidth = getResources().getDisplayMetrics().widthPixels;
	}
	
	@Override
	public void onRefresh(PullToRefreshBase refreshView) 
	{
		// A pull refreshes only when the check reports a connection and preCheck is false;
		// otherwise this listener does nothing further.
		ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2(){

			@Override
			public void onConnectionDetermined(boolean connected,
					boolean preCheck) {
				if(connected && !preCheck)
				{
					update();
				}
					
			}
			
		});
	}
	
	public void update()
	{
		// Created lazily only if InitializeSocialTask has not already set the field.
		if(socialServices == null)
		{
			socialServices = new SocialServices();
		}

		// Passes this activity as both context and delegate, so the outcome arrives in
		// socialFeedsUpdated.
		socialServices.update(this, this);
	}

	private void setupFilterButtons() 
	{
		// setTextSize(float) reads this value as scaled pixels.
		int textSize = 30;
		
		if (sidebarInfo != null) 
		{
			// optString returns the given default when a key is missing. Integer.parseInt then
			// reads the value as a decimal number and throws NumberFormatException on anything
			// non-numeric.
			JSONObject style = sidebarInfo.optJSONObject("style");

			twitterActiveColor = Utils.getColorFromDecimal(Integer.parseInt(style.optString("twitterColor", "105170")));

			instagramActiveColor = Utils.getColorFromDecimal(Integer.parseInt(style.optString("photoColor", "10844513")));
			
			facebookActiveColor = Utils.getColorFromDecimal(Integer.parseInt(style.optString("facebookColor", "3889560")));

		} else {
			// The same decimal defaults as the style branch, used when the show record has no
			// sidebar.
			twitterActiveColor = Utils.getColorFromDecimal(Integer.parseInt("105170"));
			instagramActiveColor = Utils.getColorFromDecimal(Integer.parseInt("10844513"));
			facebookActiveColor = Utils.getColorFromDecimal(Integer.parseInt("3889560"));
		}
		

		filterTwitter = (TextView) findViewById(R.id.icon_twitter);
		filterTwitter.setText(TWITTER_ICON);
		filterTwitter.setTypeface(customFont);
		filterTwitter.setTextSize(textSize);
		filterTwitter.setTextColor(twitterActiveColor);
		filterTwitter.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				toggleTwitter();
			}
		});
		
		llTwitter = (LinearLayout)findViewById(R.id.ll_twitter);
		// The row background must be a GradientDrawable or this cast throws. borderColor was
		// already set by InitializeSocialTask, which runs before this method.
		twitterDrawable = (GradientDrawable)llTwitter.getBackground();
		twitterDrawable.setColor(Color.WHITE);
		twitterDrawable.setStroke(1, borderColor);
		

		filterInstagram = (TextView) findViewById(R.id.icon_instagram);
		filterInstagram.setText(INSTAGRAM__ICON);
		filterInstagram.setTypeface(customFont);
		filterInstagram.setTextSize(textSize);
		filterInstagram.setTextColor(instagramActiveColor);
		filterInstagram.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				toggleInstagram();
			}
		});

		llInstagram = (LinearLayout)findViewById(R.id.ll_instagram);
		instagramDrawable = (GradientDrawable)llInstagram.getBackground();
		instagramDrawable.setColor(Color.WHITE);
		instagramDrawable.setStroke(1, borderColor);
		
		
		filterFacebook = (TextView) findViewById(R.id.icon_facebook);
		filterFacebook.setText(FACEBOOK_ICON);
		filterFacebook.setTypeface(customFont);
		filterFacebook.setTextSize(textSize);
		filterFacebook.setTextColor(facebookActiveColor);
		filterFacebook.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				toggleFacebook();
			}
		});
		
		
		llFacebook = (LinearLayout)findViewById(R.id.ll_facebook);
		facebookDrawable = (GradientDrawable)llFacebook.getBackground();
		facebookDrawable.setColor(Color.WHITE);
		facebookDrawable.setStroke(1, borderColor);
		
		
		// The list's empty view reads "Loading..." until the first items arrive.
		TextView nothing = (TextView) findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(this, "Loading..."));
	}
	
		
	private void setAllTypesActive()
	{
		new CheckFeedsTask(SocialActivity.this, new CheckFeedsListener() 
		{
			
			@Override
			public void onFeedsCheckComplete(boolean hasRecentTweets,
					boolean hasRecentPictures, boolean hasRecentFacebookPosts) 
			{

				setAllTypesActive(hasRecentTweets, hasRecentPictures, hasRecentFacebookPosts);				
			}
		});
	}
	
	/**
	 * Only ever turns flags on and restores the active colors, for feeds that have recent items. A
	 * feed that is already active stays active even if its check is false.
	 */
	private void setAllTypesActive(boolean hasRecentTweets, boolean hasRecentPictures, boolean hasRecentFacebookPosts)
	{		
		if (hasRecentTweets) 
		{
			twitterActive = true;
			filterTwitter.setTextColor(twitterActiveColor);
			twitterDrawable.setColor(Color.WHITE);
		}
		if (hasRecentPictures) 
		{
			instagramActive = true;
			filterInstagram.setTextColor(instagramActiveColor);
			instagramDrawable.setColor(Color.WHITE);
		}
		if (hasRecentFacebookPosts) 
		{
			facebookActive = true;

			filterFacebook.setTextColor(facebookActiveColor);
			facebookDrawable.setColor(Color.WHITE);
		}
	}

	/**
	 * Off state uses the gray inactive color and the light gray background. updateList then
	 * refilters, and it may force the flag back off if the feed has no recent items.
	 */
	private void toggleFacebook() 
	{
		facebookActive = !facebookActive;
		int color;
		int bgColor;
		if (facebookActive) 
		{
			color = facebookActiveColor;
			bgColor = Color.WHITE;
		} else 
		{
			color = inactiveColor;
			bgColor = deselectedBgColor;
		}
		filterFacebook.setTextColor(color);
		facebookDrawable.setColor(bgColor);
	
		updateList();
	}

	/**
	 * Same pattern as toggleFacebook, for the picture feed and its filter.
	 */
	private void toggleInstagram() 
	{
		instagramActive = !instagramActive;
		int color;
		int bgColor;
		if (instagramActive) 
		{
			color = instagramActiveColor;
			bgColor = Color.WHITE;
		} else 
		{
			color = inactiveColor;
			bgColor = deselectedBgColor;
		}
		filterInstagram.setTextColor(color);
		instagramDrawable.setColor(bgColor);
		updateList();
	}

	/**
	 * Same pattern as toggleFacebook, for the Twitter feed and its filter.
	 */
	private void toggleTwitter() 
	{
		twitterActive = !twitterActive;
		int color;
		int bgColor;
		if (twitterActive) 
		{
			color = twitterActiveColor;
			bgColor = Color.WHITE;

		} else 
		{
			color = inactiveColor;
			bgColor = deselectedBgColor;
		}
		twitterDrawable.setColor(bgColor);
		filterTwitter.setTextColor(color);

		updateList();
	}
	
	@Override 
	public void socialFeedsUpdated(String error)
	{
		// Dismissed only once; the null assignment stops later callbacks from touching a dismissed
		// dialog.
		if(progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		
		// Only the error string "connection" is treated as a failure. Any other value, including
		// null, goes on to rebuild the list.
		if("connection".equals(error))
		{
			TextView tvEmpty = (TextView)findViewById(android.R.id.empty);
			// Hides the "Loading..." empty view so it does not sit behind the error dialog.
			tvEmpty.setVisibility(View.GONE);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "noConnectionTitle", "Unable to connect to the internet"));
			builder.setMessage(SyncEngine.localizeString(this, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."));
			builder.setCancelable(true);
			
			builder.setPositiveButton(SyncEngine.localizeString(this, "Ok"), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialogInterface, int i) 
				{
					dialogInterface.dismiss();
					// Closes the screen when the user acknowledges the error, because there is
					// nothing to show.
					SocialActivity.this.finish();
				}
			});
			
			builder.create().show();
		}
		else
		{
			updateList();
		}

	}
	
	/**
	 * Runs the three availability checks on a background thread, then continues in the overload on
	 * the UI thread.
	 */
	private void updateList()
	{
		new CheckFeedsTask(this, new CheckFeedsListener() 
		{

			@Override
			public void onFeedsCheckComplete(boolean hasRecentTweets,
					boolean hasRecentPictures, boolean hasRecentFacebookPosts) 
			{
				updateList(hasRecentTweets, hasRecentPictures, hasRecentFacebookPosts);
			}
			
		}).execute();
	}

	/**
	 * A feed with no recent items has its filter hidden and its flag cleared, so it cannot
	 * contribute items even if it was toggled on.
	 */
	private void updateList(boolean hasRecentTweets, boolean hasRecentPictures, boolean hasRecentFacebookPosts)
	{
		if (!hasRecentTweets) 
		{
			this.twitterActive = false;
			llTwitter.setVisibility(View.GONE);
		}
		else
		{
			llTwitter.setVisibility(View.VISIBLE);
		}
		if (!hasRecentPictures) 
		{
			this.instagramActive = false;
			llInstagram.setVisibility(View.GONE);
		}
		else
		{
			llInstagram.setVisibility(View.VISIBLE);
		}
		if (!hasRecentFacebookPosts) 
		{	
			this.facebookActive = false;
			llFacebook.setVisibility(View.GONE);
		}
		else
		{
			llFacebook.setVisibility(View.VISIBLE);
		}

		// Re-enable the available feeds when every filter is off; with no feed available there is nothing to enable
		if (!facebookActive && !twitterActive && !instagramActive
				&& (hasRecentTweets || hasRecentPictures || hasRecentFacebookPosts)) 
		{
			setAllTypesActive(hasRecentTweets, hasRecentPictures, hasRecentFacebookPosts);
			// After setAllTypesActive at least one flag is true, so this inner call does not
			// recurse again. It installs an adapter, and the outer call then repeats the selection
			// with the same flags.
			updateList(hasRecentTweets, hasRecentPictures, hasRecentFacebookPosts);
		}
		// The argument adds 1 for tweets, 2 for pictures and 4 for Facebook posts. For example,
		// tweets and Facebook on with pictures off gives 1 + 4 = 5. With every flag off no branch
		// matches, which only happens when no feed has recent items, and items keeps its previous
		// value.
		if (twitterActive && instagramActive && facebookActive) 
		{
			this.items = socialServices.getRecentItems(this, 7);
		}
		else if (!twitterActive && instagramActive && facebookActive) 
		{
			this.items = socialServices.getRecentItems(this, 6);
		} 
		else if (twitterActive && !instagramActive && facebookActive) 
		{
			this.items = socialServices.getRecentItems(this, 5);
		}
		else if (twitterActive && instagramActive && !facebookActive) 
		{
			this.items = socialServices.getRecentItems(this, 3);
		}
		
		else if (twitterActive && !instagramActive && !facebookActive) 
		{
			this.items = socialServices.getRecentItems(this, 1);
		}	
		else if (!twitterActive && instagramActive && !facebookActive) 
		{
			this.items = socialServices.getRecentItems(this, 2);
		}	
		else if (!twitterActive && !instagramActive && facebookActive) 
		{
			this.items = socialServices.getRecentItems(this, 4);
		}
		
		// A new adapter takes a new "now" for the relative times. onRefreshComplete ends the pull
		// animation whether or not a pull started this pass.
		listView.setAdapter(new SocialAdapter(this, screenWidth));
		listView.onRefreshComplete();
	}

	/**
	 * The feature flags decide which choices appear. With "photos" enabled, the photo choices
	 * upload through UploadPicture; otherwise they share to Instagram.
	 */
	private void showPostDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(SyncEngine.localizeString(this, "Post"));
		
		ArrayList<String> items = new ArrayList<String>();
		
		if(SyncEngine.isFeatureEnabled(this, "socialPostTwitter", true))
		{
			items.add(SyncEngine.localizeString(this, TWEET_OPTION));
		}
		
		if(SyncEngine.isFeatureEnabled(this, "socialPostPhoto", true))
		{
			if(SyncEngine.isFeatureEnabled(this, "photos", true))
			{
				items.add(SyncEngine.localizeString(this, PICTURE_CHOOSE));
				items.add(SyncEngine.localizeString(this, PICTURE_TAKE));
			}
			else
			{
				items.add(SyncEngine.localizeString(this, INSTAGRAM_CHOOSE));
				items.add(SyncEngine.localizeString(this, INSTAGRAM_TAKE));
			}
		}

		
		// Final so the anonymous listener can map the tapped position back to its label.
		final String[] itemsArray = items.toArray(new String[items.size()]);
				
		builder.setItems(itemsArray, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i) 
			{
				if(itemsArray[i].equals(TWEET_OPTION))
				{
					twitterPost();
				}
				else if(itemsArray[i].equals(INSTAGRAM_CHOOSE))
				{
					instagramPostPic();
				}
				else if(itemsArray[i].equals(INSTAGRAM_TAKE))
				{
					instagramTakePic();
				}
				else if(itemsArray[i].equals(PICTURE_CHOOSE))
				{
					photosPostPic();
				}
				else if(itemsArray[i].equals(PICTURE_TAKE))
				{
					photosTakePic();
				}
			}
		});
		
		
		builder.show();
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Reads the item through the adapter of the list wrapped by the pull-to-refresh view, and
		// opens its action string as a URI when there is one.
		SocialServices.SocialItem item = (SocialServices.SocialItem)listView.getRefreshableView().getAdapter().getItem(position);
		
		if(item != null &&  item.action != null)
		{
			FMUriLauncher.launchUri(this, Uri.parse(item.action));
		}

	}
	
	private void twitterPost()
	{
		// A non-empty access token in the "FM_Profile" preferences counts as already authorized.
		SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Profile",0);
		
		if(myPrefs.getString(Twitter.ACCESS_TOKEN, "").length() > 0)
		{			
			UserDatabase.logAction(this, "Social Screen Composing Tweet");
			
			// The shared consumer has to carry the token and secret before TwitterPost is started.
			consumer.setTokenWithSecret(myPrefs.getString(Twitter.ACCESS_TOKEN, ""), myPrefs.getString(Twitter.SECRET, ""));
					
			Intent i = new Intent(this, TwitterPost.class);
			startActivity(i);
		}
		else
		{	
			Intent i = new Intent(this, TwitterAuthorization.class);
			// Request code 0 has no branch in onActivityResult, so nothing happens when
			// authorization returns.
			startActivityForResult(i, 0);
		}
	}
	
	private void instagramPostPic()
	{
		UserDatabase.logAction(this, "Social Screen Taking Instagram Picture");
		
		// Picks from external images; the chosen content URI comes back in the result's data.
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), INSTAGRAM_SELECT_PICTURE);
	}
	
	private void photosPostPic()
	{
		UserDatabase.logAction(this, "Social Screen Choosing Picture");

		Intent i = new Intent();
		i.setType("image/*");
		i.setAction(Intent.ACTION_GET_CONTENT);
		// Wrapped in a chooser so the user picks which app supplies the image.
		startActivityForResult(Intent.createChooser(i, SyncEngine.localizeString(this, "Select Picture")), PHOTOS_SELECT_PICTURE);
	}
	
	private void photosTakePic()
	{
		UserDatabase.logAction(this, "Social Screen Taking Picture");

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);            
		// Both camera flows write to the same "temp.jpg" in the external storage root, so each
		// capture overwrites the last.
		File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");        
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		startActivityForResult(takePictureIntent, PHOTOS_TAKE_PICTURE);
		// Recorded for onActivityResult, which runs only after the camera returns.
		mUri = Uri.fromFile(f);
	}

	
	private void instagramTakePic()
	{
		UserDatabase.logAction(this, "Social Screen Choosing Instagram Picture");

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);            
		File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");        
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		startActivityForResult(takePictureIntent, INSTAGRAM_TAKE_PICTURE);
		mUri = Uri.fromFile(f);
	}
	
	
	/**
	 * Acts only on RESULT_OK; a cancelled pick or capture falls through every branch and does
	 * nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && requestCode == INSTAGRAM_SELECT_PICTURE) 
		{
				Uri selectedImage = data.getData();
				
				
			    // A null launch intent means Instagram is not installed, and the user is sent to
			    // its store page instead.
			    Intent intent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
			    if (intent != null) 
			    {
			    	Intent shareIntent = new Intent();
			    	shareIntent.setAction(Intent.ACTION_SEND);
				
			    	// share the image with instagram as the target application
			    	shareIntent.setPackage("com.instagram.android");

			    	try {
						// insertImage copies the file into MediaStore and returns a content URI
						// string. If FileNotFoundException is thrown, the trace is printed and the
						// share is sent without a stream.
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(
								MediaStore.Images.Media.insertImage(getContentResolver(), Utils.getRealPathFromURI(this, selectedImage), "", "")));
			    	} catch (FileNotFoundException e) {
						e.printStackTrace();
			    	}
			      
			    	shareIntent.setType("image/jpeg");
			    	startActivity(shareIntent);

			    }
			    else
			    {
			    	Utils.openPlayStoreApp(this, "com.instagram.android");
			    }
		} 
		else if (resultCode == RESULT_OK && requestCode == INSTAGRAM_TAKE_PICTURE) 
		{
			if (mUri != null) 
			{
				// Notifies observers of the capture URI that its content changed.
				getContentResolver().notifyChange(mUri, null);

				Intent intent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
			    if (intent != null) 
			    {
			    	Intent shareIntent = new Intent();
			    	shareIntent.setAction(Intent.ACTION_SEND);
				
			    	// share the image with instagram as the target application
			    	shareIntent.setPackage("com.instagram.android");

			    	try {
			    		// Same MediaStore copy as the pick branch, but resolved from the captured
			    		// file URI.
			    		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), Utils.getRealPathFromURI(this, mUri), "", "")));
			    	} catch (FileNotFoundException e) {
			    		e.printStackTrace();
			    	}
			      
			    	shareIntent.setType("image/jpeg");
			    	startActivity(shareIntent);

			    } 
			    else 
			    {
			    	Utils.openPlayStoreApp(this, "com.instagram.android");
			    }
			}
		}
		
		else if(resultCode == RESULT_OK && requestCode == PHOTOS_SELECT_PICTURE)
		{
			Uri selectedImageUri = data.getData(); 
			
			// A picked image goes to UploadPicture by its original URI, while the camera branch
			// copies into MediaStore first.
			Intent i = new Intent(this, UploadPicture.class);
			i.putExtra(Intent.EXTRA_STREAM, selectedImageUri);
			
			startActivity(i);
		}
		else if (resultCode == RESULT_OK && requestCode == PHOTOS_TAKE_PICTURE) 
		{
			if (mUri != null) 
			{
				getContentResolver().notifyChange(mUri, null);

				Intent i = new Intent(this, UploadPicture.class);
				// Any failure while copying leaves UploadPicture unstarted and prints the trace.
				try
				{
					i.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), Utils.getRealPathFromURI(this, mUri), "", "")));
					startActivity(i);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Inner class, so it reads items, the colors, headings and font sizes straight from the
	 * activity. now is taken once at construction, so row ages are measured from when the adapter
	 * was built.
	 */
	public class SocialAdapter extends BaseAdapter
	{
		float screenWidth;
		Context ctx;
		long now;
		
		public SocialAdapter(Context ctx, float screenWidth)
		{
			this.screenWidth = screenWidth;
			this.ctx = ctx;
			now = Calendar.getInstance().getTimeInMillis();
		}
		
		@Override
		public int getCount() {
			// An adapter built before any items exist reports zero rows, so the empty view shows.
			return items == null ? 0 : items.length;
		}

		@Override
		public Object getItem(int i) {
			return items[i];
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		// Keeps the first row from being selectable
		public boolean isEnabled(int position) {
			if (position == 0)
				return false;
			else
				return true;
		}

		/**
		 * Recycles rows by a string tag: "tweet", "facebook" or "instagram". A recycled view is
		 * reused only when its tag matches the item's kind; otherwise a new row is inflated.
		 * Picture rows use the Facebook layout but keep their own tag.
		 */
		public View getView(int i, View rowView, ViewGroup viewGroup) {
			SocialServices.SocialItem item = items[i];					
			String tag = "";
			if(rowView != null)
				tag = (String)rowView.getTag();
			
			if(item instanceof Tweet)
			{
				if(!tag.equals("tweet"))
				{
					rowView = LayoutInflater.from(ctx).inflate(R.layout.social_list_row_twitter, null); 
				}
				
				TextView type = (TextView)rowView.findViewById(R.id.type);
				type.setText(twitterHeading);
				type.setTextColor(twitterActiveColor);
				type.setTextSize(homeHeadingFontSize);
				type.setTypeface(null, Typeface.BOLD);
				ListUtils.enforceTextSizeLimits(ctx, type);
				
				ImageView displayPic = (ImageView)rowView.findViewById(R.id.displayPic);
				ImageViewHelper.loadImage(ctx, displayPic, ((Tweet)item).fromUserProfileImage);
				
				TextView fromUser = (TextView)rowView.findViewById(R.id.fromUser);
				fromUser.setText("@" + ((Tweet)item).fromUser);
				fromUser.setTextColor(Color.GRAY);

				ListUtils.enforceTextSizeLimits(ctx, fromUser);

				TextView content = (TextView)rowView.findViewById(R.id.content);
				content.setText(Html.fromHtml(((Tweet)item).content));
				content.setTextSize(homePrimaryFontSize);
				ListUtils.enforceTextSizeLimits(ctx, content);
				Linkify.addLinks(content, Linkify.ALL);
					
				rowView.setTag("tweet");
			} 	
			else if(item instanceof FacebookPost)
			{
				if(!tag.equals("facebook"))
				{
					rowView = LayoutInflater.from(ctx).inflate(R.layout.social_list_row_facebook, null); 
				}
				
				TextView type = (TextView)rowView.findViewById(R.id.type);
				type.setText(facebookHeading);
				type.setTextSize(homeHeadingFontSize);
				type.setTextColor(facebookActiveColor);
				type.setTypeface(null, Typeface.BOLD);
				ListUtils.enforceTextSizeLimits(ctx, type);
				
				ImageView picture = (ImageView)rowView.findViewById(R.id.picture);
				
				// The cached bitmap, if any, sets the scale type before the async load. For
				// example, with a width of 720, an 800-pixel image exceeds 730 and uses
				// FIT_CENTER, while a 725-pixel one is drawn unscaled with CENTER.
				Bitmap cachedFacebookImage = ImageCaching.imageForURL(ctx, ((FacebookPost)item).picture, false);
				
				if(cachedFacebookImage != null)
				{
					if(cachedFacebookImage.getWidth() > screenWidth + 10)
					{
						picture.setScaleType(ScaleType.FIT_CENTER);
					}
					else
					{
						picture.setScaleType(ScaleType.CENTER);
					}
				}	

				// A null bitmap clears any image left in a recycled row until loadImage fills it.
				picture.setImageBitmap(cachedFacebookImage);
				
				ImageViewHelper.loadImage(ctx, picture, ((FacebookPost)item).picture);		
							
				TextView fromUser = (TextView)rowView.findViewById(R.id.fromUser);
				fromUser.setText(((FacebookPost)item).fromName);
				ListUtils.enforceTextSizeLimits(ctx, fromUser);
				
				TextView content = (TextView)rowView.findViewById(R.id.content);

				// A message that is null or the literal text "null" hides the content view.
				if(((FacebookPost)item).message == null || ((FacebookPost)item).message.equals("null"))
				{
					content.setVisibility(View.GONE);
				}
				else
				{
					content.setVisibility(View.VISIBLE);
					content.setText(Html.fromHtml(((FacebookPost)item).message));
					content.setTextSize(homePrimaryFontSize);
					Linkify.addLinks(content, Linkify.ALL);
				}
					
				ListUtils.enforceTextSizeLimits(ctx, content);
					
				rowView.setTag("facebook");
			}
			else if(item instanceof Picture)
			{
				if(!tag.equals("instagram"))
				{
					rowView = LayoutInflater.from(ctx).inflate(R.layout.social_list_row_facebook, null); 
				}
				
				TextView type = (TextView)rowView.findViewById(R.id.type);
				type.setText(instagramHeading);
				type.setTextSize(homeHeadingFontSize);
				type.setTextColor(instagramActiveColor);
				type.setTypeface(null, Typeface.BOLD);
				ListUtils.enforceTextSizeLimits(ctx, type);
				
				ImageView picture = (ImageView)rowView.findViewById(R.id.picture);
				// Uses the picture's declared width rather than a cached bitmap to choose between
				// FIT_CENTER and CENTER, with the same 10-pixel margin.
				if(((Picture)item).width > screenWidth + 10)
				{
					picture.setScaleType(ScaleType.FIT_CENTER);
				}
				else
				{
					picture.setScaleType(ScaleType.CENTER);
				}
				ImageViewHelper.loadImage(ctx, picture, ((Picture)item).fullImage);		
				
				TextView content = (TextView)rowView.findViewById(R.id.content);
					
				if(((Picture)item).caption == null || ((Picture)item).caption.equals("null"))
				{
					content.setVisibility(View.GONE);
				}
				else
				{
					Spanned spannedText = Html.fromHtml(((Picture)item).caption);

					// The caption is checked again after HTML parsing, and a result that reads
					// "null" also hides the view.
					if(spannedText != null && !spannedText.toString().equals("null"))
					{
						content.setVisibility(View.VISIBLE);
						content.setText(spannedText);
						content.setTextSize(homePrimaryFontSize);
						Linkify.addLinks(content, Linkify.ALL);
					}
					else
					{
						content.setVisibility(View.GONE);
					}
			
				}

				ListUtils.enforceTextSizeLimits(ctx, content);
					
				rowView.setTag("instagram");
			}
								
			TextView time = (TextView)rowView.findViewById(R.id.time);
			// Age in milliseconds relative to the adapter's snapshot; an item 90 seconds older
			// than now gives 90000, which is formatted with justNowString and followed by " ago".
			long diff = now - item.date.getTime();
			time.setText(Utils.millisToLongDHMS(diff, false, justNowString) + " ago");
			time.setTextSize(homeHeadingFontSize);
			ListUtils.enforceTextSizeLimits(ctx, time);
			
			// Captured as final for the click listener. A null action or the text "null" makes the
			// tap do nothing.
			final String finalAction = item.action;
			rowView.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View view) 
				{
					if(finalAction != null && !finalAction.equals("null"))
					{
						FMUriLauncher.launchUri(ctx, Uri.parse(finalAction));
					}
				}
			});

			return rowView;
		}
	}
	
	/**
	 * Queries the three feeds in doInBackground and reports in onPostExecute, so the listener
	 * always runs on the UI thread. It reads the activity's socialServices, which must already
	 * exist.
	 */
	private class CheckFeedsTask extends AsyncTask<Void, Void, Void>
	{
		private Context ctx;
		private CheckFeedsListener listener;
		
		private boolean hasRecentTweets;
		private boolean hasRecentPictures;
		private boolean hasRecentFacebookPosts;
		
		public CheckFeedsTask(Context ctx, CheckFeedsListener listener)
		{
			this.ctx = ctx;
			this.listener = listener;
		}

		@Override
		protected Void doInBackground(Void... arg0) 
		{
			hasRecentTweets = socialServices.hasRecentTweets(ctx);
			hasRecentPictures = socialServices.hasRecentPictures(ctx);
			hasRecentFacebookPosts = socialServices.hasRecentFacebookPosts(ctx);
			
			return null;
		}
		
		public void onPostExecute(Void vvv)
		{
			listener.onFeedsCheckComplete(hasRecentTweets, hasRecentPictures, hasRecentFacebookPosts);
		}
	}
	
	/**
	 * Writes activity fields from the background thread. AsyncTask makes those writes visible to
	 * onPostExecute, and the listener there is what first uses them.
	 */
	private class InitializeSocialTask extends AsyncTask<Void, Void, Void>
	{
		private Context ctx;
		private SocialInitializationListener listener;
		
		public InitializeSocialTask(Context ctx, SocialInitializationListener listener)
		{
			this.ctx = ctx;
			this.listener = listener;
		}
		@Override
		protected Void doInBackground(Void... arg0) 
		{			
			TWEET_OPTION = SyncEngine.localizeString(ctx, "Tweet");
			PICTURE_CHOOSE = SyncEngine.localizeString(ctx, "Choose Picture");
			PICTURE_TAKE = SyncEngine.localizeString(ctx, "Take Picture");
			INSTAGRAM_CHOOSE = SyncEngine.localizeString(ctx, "Choose Instagram Picture");
			INSTAGRAM_TAKE = SyncEngine.localizeString(ctx, "Take Instagram Picture");
			
			twitterHeading = SyncEngine.localizeString(ctx, "TWITTER");
			facebookHeading = SyncEngine.localizeString(ctx, "FACEBOOK");
			instagramHeading = SyncEngine.localizeString(ctx, "INSTAGRAM");
			justNowString = SyncEngine.localizeString(ctx, "Just Now");
			

			// Loads the icon font that draws the filter glyphs.
			customFont = Typeface.createFromAsset(getAssets(), "icomoon.ttf");
			

			sidebarInfo = SyncEngine.getShowRecord(ctx).optJSONObject(
					"sidebar");

			JSONObject style;

			if (sidebarInfo != null) 
			{
				style = sidebarInfo.optJSONObject("style");
				
				// Font sizes come from the style as decimal strings, with 11 and 16 as defaults.
				homeHeadingFontSize = Integer.parseInt(style.optString("homeHeadingFontSize",
						"11"));
				
				homePrimaryFontSize = Integer.parseInt(style.optString("homePrimaryFontSize",
						"16"));
				
				borderColor = Utils.getColorFromDecimal(Integer.parseInt(style.optString("homeBorderColor",
						"15658734")));
			}
			else
			{
				borderColor = Utils.getColorFromDecimal(Integer.parseInt("15658734"));
			}
			
			inactiveColor = Color.GRAY;
			
			// Initial width for the first adapter; onResume also updates it.
			screenWidth = getResources().getDisplayMetrics().widthPixels;
			

			// Replaces any service created earlier and initializes it before any feed check runs.
			socialServices = new SocialServices();
			socialServices.init(ctx);
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void vvv)
		{
			listener.socialInitializationComplete();
		}
	}
	
	private interface CheckFeedsListener
	{
		public void onFeedsCheckComplete(boolean hasRecentTweets, boolean hasRecentPictures, boolean hasRecentFacebookPosts);
	}
	
	private interface SocialInitializationListener
	{
		public void socialInitializationComplete();
	}

	
	/**
	 * Returns true only on the first call after the "socialScreenVisited" flag is absent, and
	 * commit writes the flag synchronously so later calls return false.
	 */
	private boolean isFirstLaunch()
	{
		boolean firstLaunch = false;
		
		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
		
		if(!prefs.getBoolean("socialScreenVisited", false))
			firstLaunch = true;
		
		if(firstLaunch)
			prefs.edit().putBoolean("socialScreenVisited", true).commit();
		
		return firstLaunch;		
	}
	
    /**
     * True when at least one activity can handle a bare intent with this action under
     * MATCH_DEFAULT_ONLY.
     */
    public static boolean isIntentAvailable(Context context, String action) 
    {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Clears and rebuilds the menu each time, so the single "Post" item is never added twice.
		menu.clear();
		
		MenuItemCompat.setShowAsAction(menu.add(SyncEngine.localizeString(this, "Post")), MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The item has no id, so it is matched by its localized title.
		if (item.getTitle().equals(SyncEngine.localizeString(this, "Post"))) 
		{
			showPostDialog();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Every launch for a result in this activity, including the chooser, camera and Twitter
	 * authorization, goes through here and calls disableSplashScreen first.
	 */
	public void startActivityForResult(Intent intent, int requestCode)
	{
		disableSplashScreen();
		super.startActivityForResult(intent, requestCode);
	}
	 
}
