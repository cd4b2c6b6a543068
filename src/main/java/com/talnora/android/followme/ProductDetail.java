/*
 * Shows one product's detail page in a WebView built from a template. onCreate reads the product
 * row and its categories, videos, handouts and pictures from the catalog database and fills nested
 * template blocks. Links tapped in the page come back through shouldOverrideUrlLoading, which
 * turns the app's own scheme into a host plus query parameters and opens a dialog or screen, or
 * toggles the bookmark. Download progress from the user database is pushed into the page with
 * injected jQuery; handleDownloads runs on start and on every DownloadsManager notification while
 * the listener is registered between onStart and onStop. Page and action bar bookmark controls
 * both go through toggleBookmark, so they stay in step.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class ProductDetail extends FMTemplateTheme implements TranslationInterface, DownloadsManager.DownloadListener{
	long id;
	String language;
	/**
	 * Local rowid taken from the "id" extra; it keys the child tables (categories, videos,
	 * handouts, pictures) and the translation lookup.
	 */
	long productRowId;
	/**
	 * Asset image set as the background of handout and video rows whose download has completed.
	 */
	String chevronUrl = "file:///android_asset/chevron.png";
	Handler handler = new Handler();
	/**
	 * Server id of the product, filled in onCreate; used for bookmarks, survey links and as the
	 * owningServerId of download rows.
	 */
	private String productServerId;
	
	/**
	 * Resolves the "product" parameter, a server id, to the local rowid and returns an Intent for
	 * this screen carrying it as "id", or null when no product row matches.
	 */
	public static Intent handleProductAction(Context ctx,
			HashMap<String, String> parameters) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT rowid FROM products WHERE serverId = ?",
				new String[] {parameters.get("product")});

		Intent i = null;
		if (c.moveToFirst()) {
			i = new Intent(ctx,ProductDetail.class);
			i.putExtra("id", c.getLong(0));
			c.close();
		}
		return i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "product");
		
		Bundle extras = getIntent().getExtras();
		// The launching Intent must carry the "id" extra; without extras getExtras returns null
		// and this line throws.
		this.productRowId = extras.getLong("id");
		
		Cursor product = FMDatabase.getDatabase(this)
				.rawQuery("SELECT name, description, image_url, exhibitorId, serverId FROM products WHERE rowid = ?", 
						new String[] {Long.toString(productRowId) });
		
		this.actionBar.setTitle(SyncEngine.localizeString(this, "Product"));
	
		this.language = ShellUtils.getSharedPreferences(this, "Prefs", 0).getString("language", null);
		 
		// Assumes the product row exists; the getString calls below use the SELECT's column order:
		// 0 name, 1 description, 2 image_url, 3 exhibitorId, 4 serverId.
		product.moveToFirst();
		
		setTimedAction("Product Item Detail");
		
		// The stored name is only the default; getTranslation may replace it with a translation
		// for the saved language.
		this.tpl.assign("NAME", getTranslation("name", product.getString(0)));
		this.productServerId = product.getString(4);
		this.tpl.assign("PRODUCTID", Long.toString(productRowId));
		setTimedId(productServerId);
		this.tpl.parse("main.name");
		
		this.tpl.assign("URLSCHEME",SyncEngine.urlscheme(this));
		
		
		String description = null;
		
		// A blank or whitespace-only description becomes null, so "   " leaves the description
		// block out unless a translation supplies text.
		if (product.getString(1) != null && product.getString(1).trim().length() > 0) {
			description = product.getString(1);
		}
		
		description = getTranslation("description", description);
		
			 
		if (description != null) {
			tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this,description, Linkify.EMAIL_ADDRESSES));
			this.tpl.parse("main.description");
		}
			
		//Show image
		if (product.getString(2) != null && product.getString(2).trim().length() > 0) {
			 
			// Uses the cached local copy when one exists; otherwise it starts caching and points
			// the page at the remote URL for this first view.
			Uri localUrl = ImageCaching.localURLForURL(this, product.getString(2), false);
			
			if (localUrl == null) {
				ImageCaching.cacheURL(this, product.getString(2), null);
				tpl.assign("IMGSRC", product.getString(2));
			} else {
				tpl.assign("IMGSRC", localUrl.toString());
				
			}
			
			
			this.tpl.parse("main.photo");
		}

		this.tpl.assign("URLSCHEME",SyncEngine.urlscheme(this));		
		if (!product.isNull(3) && product.getString(3).length() > 0) {
			Cursor exhibitor = FMDatabase.getDatabase(this)
					.rawQuery("SELECT name FROM exhibitors WHERE rowId = ?",
							new String[] { product.getString(3) });
			
			if (exhibitor.moveToFirst()) {
				this.tpl.assign("EXHIBITORURL", "exhibitor://"+product.getString(3));
				
				this.tpl.assign("EXHIBITORNAME",  Utils.getExhibitorTranslation(this, "name", exhibitor.getString(0), language, product.getString(3)));
				this.tpl.parse("main.exhibitor");
			}
			exhibitor.close();
		}

		tpl.assign("BOOKMARKURL","productbookmark://"+productServerId);		
		if(UserDatabase.isProductBookmarked(this, productServerId)){
			tpl.assign("BOOKMARKED", "bookmarked");
		}else{
			tpl.assign("BOOKMARKED", "");
		}
		this.tpl.parse("main.bookmark");
		
		// A survey link is only added when the show record has a product_survey_id; it still reads
		// column 4, which is why the product cursor is closed only after this step.
		JSONObject show = SyncEngine.getShowRecord(this);
		if(show.has("product_survey_id")){
			tpl.assign("SURVEYURL",  SyncEngine.urlscheme(this)+"://survey?survey="+show.optString("product_survey_id")+"&otherId="+product.getString(4));
			this.tpl.parse("main.rating");
		}
		product.close();
		
		// Each category row is parsed into the inner block and the outer block is parsed once
		// afterwards, only if any row was seen.
		boolean hasCategories = false;
		Cursor c = FMDatabase
				.getDatabase(this)
				.rawQuery(
						"SELECT level1, level2, level3 FROM productCategories WHERE productId = ?",
						new String[] { Long.toString(productRowId) });
		
		while (c.moveToNext()) {
			hasCategories = true;
			
			StringBuilder catUrl = new StringBuilder(SyncEngine.urlscheme(this)+"://products?category1="+ c.getString(0));
			StringBuilder catText = new StringBuilder(c.getString(0));
			// Level 2 is only used when non-blank, and level 3 only when level 2 was used; e.g.
			// level1 "A", level2 "B", level3 null gives text "A > B" and query
			// "category1=A&category2=B".
			if (!c.isNull(1) && c.getString(1).trim().length() > 0) {
				catUrl = catUrl.append("&category2="+ c.getString(1));
				catText = catText.append(" > " + c.getString(1));

				if (!c.isNull(2) && c.getString(2).length() > 0) {
					catUrl = catUrl.append("&category3="+ c.getString(2));
					catText = catText.append(" > " + c.getString(2));
				}
			}
			
			this.tpl.assign("CATEGORYURL", catUrl.toString());
			this.tpl.assign("CATEGORY", catText.toString());
			this.tpl.parse("main.categories.category");
		}
		
		if (hasCategories) {
			tpl.parse("main.categories");
		}
		
		
		// Set by any of the three resource sections so that the outer resources block is parsed
		// only when at least one has rows.
		boolean hasResources = false;
		
		Cursor productVideos = FMDatabase
				.getDatabase(this)
				.rawQuery(
						"SELECT rowId, title, caption, url, thumbnail FROM productVideos WHERE productId = ?",
						new String[] { Long.toString(productRowId) });
		 
		if (productVideos.getCount() > 0) {
			
			while (productVideos.moveToNext()) {
				
				// The "video_<rowid>" element id is what handleDownloads targets with its #video_
				// selector.
				this.tpl.assign("LINKID", "video_" + productVideos.getString(0));
				this.tpl.assign("VIDEOID", productVideos.getString(0));
				this.tpl.assign("VIDEOURL", productVideos.getString(3));
				try{
					// When the thumbnail is not cached, localURLForURL gives null and toString
					// throws; the catch starts caching and falls back to the remote thumbnail URL.
					this.tpl.assign("VIDEOTHUMB", ImageCaching.localURLForURL(this, productVideos.getString(4), false).toString());
				}catch(NullPointerException e){
					e.printStackTrace();
					ImageCaching.cacheURL(this, productVideos.getString(4), null);
					this.tpl.assign("VIDEOTHUMB", productVideos.getString(4));
				}
				this.tpl.assign("VIDEONAME",  productVideos.getString(1));
				if (!productVideos.isNull(2)) {
					this.tpl.assign("VIDEODESCRIPTION", Utils.convertPlainTextToHtml(this,productVideos.getString(2), Linkify.EMAIL_ADDRESSES));
					
				} else {
					this.tpl.assign("VIDEODESCRIPTION","");
				}
			
				this.tpl.parse("main.resources.videos.video");
			}
			hasResources = true;
			
			this.tpl.parse("main.resources.videos");
		}
		
		Cursor productHandouts = FMDatabase
				.getDatabase(this)
				.rawQuery(
						"SELECT rowId, title, description, url FROM productHandouts WHERE productId = ?",
						new String[] { Long.toString(productRowId) });
		
		if (productHandouts.getCount() > 0) {
			
			while (productHandouts.moveToNext()) {
				// The "handout_<rowid>" element id is what handleDownloads targets with its
				// #handout_ selector.
				this.tpl.assign("LINKID", "handout_" + productHandouts.getString(0));
				this.tpl.assign("HANDOUTID", productHandouts.getString(0));
				this.tpl.assign("HANDOUTURL", productHandouts.getString(3));
				
				this.tpl.assign("HANDOUTICON","document");
				
				this.tpl.assign("HANDOUTNAME", productHandouts.getString(1));
				if (!productHandouts.isNull(2)) {
					this.tpl.assign("HANDOUTDESCRIPTION", Utils.convertPlainTextToHtml(this,productHandouts.getString(2), Linkify.EMAIL_ADDRESSES));
				} else {
					this.tpl.assign("HANDOUTDESCRIPTION", "");
				}
				
				this.tpl.parse("main.resources.handouts.handout");
			}
			hasResources = true;
			
			this.tpl.parse("main.resources.handouts");
		}
		
		// ORDER BY main DESC puts pictures flagged as main first in the page.
		Cursor productPictures = FMDatabase
				.getDatabase(this)
				.rawQuery(
						"SELECT rowId, title, caption, url, thumbnail FROM  productPictures WHERE productId = ? ORDER BY main DESC",
						new String[] { Long.toString(productRowId) });
		
		if (productPictures.getCount() > 0) {
			
			while (productPictures.moveToNext()) {
				
				
				
				this.tpl.assign("LINKID","picture_" + productPictures.getString(0));
				
				
				this.tpl.assign("PICTUREID",productPictures.getString(0));
				
				try{
					// Same fallback as for video thumbnails: a cached local URL if present, else
					// start caching and use the remote URL.
					this.tpl.assign("PICTUREURL",	ImageCaching.localURLForURL(this, productPictures.getString(3), false).toString());
				}catch(Exception e){
					e.printStackTrace();
					ImageCaching.cacheURL(this, productPictures.getString(3), null);
					this.tpl.assign("PICTUREURL",	productPictures.getString(3));
				
				}
				// A non-empty thumbnail column is used as the thumbnail; when it is null, the full
				// picture URL serves as the thumbnail instead.
				if(!productPictures.isNull(4) && productPictures.getString(4).length() > 0){
					try {
						this.tpl.assign("PICTURETHUMB",	ImageCaching.localURLForURL(this, productPictures.getString(4), false).toString());
					} catch (Exception e) {
						e.printStackTrace();
						ImageCaching.cacheURL(this, productPictures.getString(4), null);
						this.tpl.assign("PICTURETHUMB",	productPictures.getString(4));
					}
					
				}else if(productPictures.isNull(4) && !productPictures.isNull(3) && productPictures.getString(3).length() > 0){
					try {
						this.tpl.assign("PICTURETHUMB",	ImageCaching.localURLForURL(this, productPictures.getString(3), false).toString());
					} catch (Exception e) {
						ImageCaching.cacheURL(this, productPictures.getString(3), null);
						this.tpl.assign("PICTURETHUMB",	productPictures.getString(3));
					}
				}
				
				
				this.tpl.assign("PICTURENAME",productPictures.getString(1));
				
				if (!productPictures.isNull(2)) {
					this.tpl.assign("PICTURECAPTION",Utils.convertPlainTextToHtml(this, productPictures.getString(2), Linkify.EMAIL_ADDRESSES));
				} else {
					this.tpl.assign("PICTURECAPTION","");
				}
				
				this.tpl.parse("main.resources.pictures.picture");
			}
			hasResources = true;
			
			this.tpl.parse("main.resources.pictures");
		}
		
		if (hasResources) {
			this.tpl.parse("main.resources");
		}

		this.finishParsingTemplate();
	}
	
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view,
			String url) {
	    // Only two schemes are handled here: the app's own scheme with a video, handout or picture
	    // host, and productbookmark; any other URL or host goes to the base class.
	    Uri uri = Uri.parse(url);
	    if  (uri.getScheme().equals(SyncEngine.urlscheme(this))) {

	    	ArrayList<String> parts = new ArrayList<String>();
	    	parts.add(uri.getHost());
	    	parts.addAll(uri.getPathSegments());
	    	
	    	HashMap<String, String> parameters = new HashMap<String, String>();
			// Everything after the first '?' is rejoined with '?' so a '?' inside the query
			// survives, then split on '&' and '='; e.g. "<scheme>://video?video_id=12" gives host
			// "video" and video_id "12", and a key without '=' maps to null.
			ArrayList<String> queryParts = new ArrayList<String>(
					Arrays.asList(uri.toString().split("\\?")));
			if (queryParts.size() > 1) {
				queryParts.remove(0);

				StringBuilder query = new StringBuilder();
				boolean isFirst = true;
				for (String qp : queryParts) {
					if (isFirst) {
						isFirst = false;
					} else {
						query.append("?");
					}
					query.append(qp);
				}

				String[] pairs = query.toString().split("&");

				for (String s : pairs) {
					String[] pparts = s.split("=");
					
					if (pparts.length > 1) {
						parameters.put(pparts[0],Uri.decode(pparts[1]));
					} else {
						parameters.put(pparts[0],null);
					}
				}
			}

			// Each host reads its id under its own key: video_id, handoutId and picture_id.
			if (uri.getHost().equals("video")) {
				handleProductVideo(this,parameters.get("video_id"));
				return true;
			} else if (uri.getHost().equals("handout")) {
				handleProductHandout(this,parameters.get("handoutId"));
				return true;
			} else if (uri.getHost().equals("picture")) {
				handleProductPicture(this,parameters.get("picture_id"));
				return true;
			}
			
		}else if (uri.getScheme().equals("productbookmark")) {
			toggleBookmark();
			
			return true;
		}
			
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	/**
	 * The buttons depend on the download row for the video URL: a completed row gives Open for the
	 * local file, no row gives Download and Stream, and a row that is not yet completed gives
	 * neither. Email is offered in every case.
	 */
	private static void handleProductVideo(final Context ctx, final String videoId) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		
		builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this video?"));
		builder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));
		
		Cursor video = FMDatabase.getDatabase(ctx).rawQuery("SELECT title, productId, url FROM productVideos WHERE rowId = ?", new String[] { videoId });
	
		video.moveToFirst();
		
		final String videoName = video.getString(0);
		
		final String url = video.getString(2);
		
		// The product rowid is read from the video cursor before it is closed.
		Cursor product = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name FROM products WHERE rowId = ?", new String[] { video.getString(1) });
		video.close();
		product.moveToFirst();
		
		final String productId = product.getString(0);
		final String productName  = product.getString(1);
		
		product.close();
		
		Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[] { url });

		if (dl.moveToFirst()) {

			if (!dl.isNull(0)) {
				//completed
				
				String downloadId = dl.getString(1);
				final String filePath = dl.getString(2);
				
				// The local path stored with the finished download is handed to VideoPlayer as a
				// file Uri.
				builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							UserDatabase.logAction(ctx, "Opening Product Video",
									productId, videoId);
							
							Intent i = new Intent(ctx, VideoPlayer.class);
							i.setData(Uri.fromFile(new File(filePath)));
							ctx.startActivity(i);	
						} 
				});
			}
			
		} else {
			
			builder.setNeutralButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The download is queued only from onConnectionEstablished, so nothing is
					// logged or queued unless the connectivity check reports a connection.
					ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
						@Override
						public void onConnectionEstablished() {
							
							UserDatabase.logAction(ctx, "Downloading Product Video",
								productId, videoId);
			
							// The "productVideo" type and the video rowid as id are what
							// handleDownloads later matches in userDownloads.
							DownloadsManager.addDownload(ctx, "productVideo", productId,
									productName, videoId, videoName, url);
						}
					});
					
				}
			});

			builder.setPositiveButton(SyncEngine.localizeString(ctx, "Stream"), new DialogInterface.OnClickListener() {
				
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

					ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
						
						@Override
						public void onConnectionEstablished() {
							UserDatabase.logAction(ctx, "Opening Product Video",
									productId, videoId);
							
							Intent i = new Intent(ctx, VideoPlayer.class);
							// Streaming passes the remote URL itself to VideoPlayer instead of a
							// local file.
							i.setData(Uri.parse(url));
							ctx.startActivity(i);							
						}
					});
					
				}
			});
		}
		
		dl.close();
		
		builder.setNegativeButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				UserDatabase.logAction(ctx,
						"Emailing Product Video", productId,
						videoId);
				Intent i = new Intent(
						Intent.ACTION_VIEW);
				// Subject and body are passed through Uri.encode so that spaces and '&' in the
				// product name or URL do not break the mailto query.
				i.setData(Uri.parse("mailto:?subject="
						+ Uri.encode(productName)
						+ "&body="
						+ Uri.encode(url)));
				
				
				ctx.startActivity(i);
				
				
				
			}
		});
		
		AlertDialog dialog = builder.create();
		
		
		dialog.show();
	}
	
	/**
	 * Opens ProductPicture with the picture's URL and title; assumes the rowid exists, because
	 * moveToFirst is not checked.
	 */
	public static void handleProductPicture(Context ctx, String pictureId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT url, title FROM productPictures WHERE rowId = ?", new String[] { pictureId });
		
		c.moveToFirst();
		
		Intent i = new Intent(ctx, ProductPicture.class);
		i.putExtra("url", c.getString(0));
		i.putExtra("title", c.getString(1));
		ctx.startActivity(i);
		
		c.close();
	}
	
	/**
	 * Builds two parallel lists in which the label at each index belongs to the listener at the
	 * same index; Utils.showHandoutMenu receives both.
	 */
	public static void handleProductHandout(final Context ctx,  final String handoutId) {
		
			ArrayList<String> menuItems = new ArrayList<String>();
			ArrayList<DialogInterface.OnClickListener> listeners = new  ArrayList<DialogInterface.OnClickListener>();
			
			
			// This cursor stays open because the Download runnable reads its title column when the
			// button is pressed.
			final Cursor handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT url, productId, title FROM productHandouts WHERE rowId = ?", new String[] { handoutId });
			handout.moveToFirst();
			
			final String handoutName = handout.getString(2);
			
			final String url = handout.getString(0);
			
			// The last path segment of the URL, e.g. ".../files/guide.pdf" gives "guide.pdf", lets
			// the lookup below also match a download recorded under that file name.
			final String cachedFilename =  url.substring(url.lastIndexOf("/")+1);
			
			Cursor product = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId,  name FROM products WHERE rowId = ?", new String[] { handout.getString(1) });
			
			product.moveToFirst();
			
			final String productId = product.getString(0);
			
			final String productName = product.getString(1);
			
			product.close();

			Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String[] { url, cachedFilename });

			if (dl.moveToFirst()) {

				if (!dl.isNull(0)) {
					//completed
					
					final String filePath = dl.getString(2);
					
					menuItems.add(SyncEngine.localizeString(ctx, "Open"));
					
					listeners.add(new DialogInterface.OnClickListener() {
						
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opening a completed download goes through a chooser for PDF viewers;
							// any exception, such as no app handling the type, shows a localized
							// explanation dialog.
							try {
								Intent i = new Intent(android.content.Intent.ACTION_VIEW);
								File file = new File(filePath);
								i.setDataAndType(Uri.fromFile(file), "application/pdf");
								ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
								
								UserDatabase.logAction(ctx, "Opening Product Handout",
										productId, handoutId);
								
							} catch (Exception e) {
								new AlertDialog.Builder(ctx)
										.setTitle(
												SyncEngine
														.localizeString(
																ctx,
																"pdfApplicationNotFound",
																"Required Application Not Found"))
										.setMessage(
												SyncEngine
														.localizeString(
																ctx,
																"installPdfViewer",
																"Please make sure you have installed an application to view files of this type."))
										.setNegativeButton(
												SyncEngine.localizeString(ctx,
														"OK"), null)
										.create().show();
							}							
						} 
						
					});
				}
			} else {
				menuItems.add(SyncEngine.localizeString(ctx, "Download"));
				
				listeners.add(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						
						
						final Runnable downloader = new Runnable() {
							
							@Override
							public void run() {
								UserDatabase.logAction(ctx,
										"Downloading Product Handout", productId,
										handoutId);
								
								// Queued with type "productHandout", the type handleDownloads
								// looks for when it marks handout rows.
								DownloadsManager.addDownload(ctx, "productHandout", productId,
										productName, handoutId, handout.getString(2), url);							
								
							}
						};

						
						ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
							@Override
							public void onConnectionEstablished() {
								downloader.run();
							}
						});
					}
				});
				
				
			}
			
			// When downloads are prevented, only the explanatory dialog is shown and the handout
			// menu is never built.
			if(SyncEngine.leadsPreventDownload(ctx)){
				SyncEngine.leadsPreventDownloadDialog(ctx);
				
			}else{

				
				menuItems.add(SyncEngine.localizeString(ctx, "Email"));

				listeners.add(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						UserDatabase.logAction(ctx,
								"Emailing Product Handout", productId,
								handoutId);
						Intent i = new Intent(
								Intent.ACTION_VIEW);
						// The subject joins the handout and product names with an encoded " from
						// ", and the body carries the handout URL.
						i.setData(Uri.parse("mailto:?subject="
								+ Uri.encode(handoutName)
								+ "%20from%20"
								+ Uri.encode(productName)
								+ "&body="
								+ Uri.encode(url)));
						
						
						ctx.startActivity(i);
						
						
						
					}
				});

			dl.close();

			if(SyncEngine.isFeatureEnabled(ctx,
					"handoutsTakeNotes", true)){
				// The handout id must parse as a long here and in the listener, or a
				// NumberFormatException is thrown.
				menuItems.add(PDFViewer.getHandoutButtonText(ctx, Long.parseLong(handoutId), "product"));
				
				listeners.add(new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PDFViewer.handlePDFAction(ctx, Long.parseLong(handoutId), "product");
					}
				});
				
			}
			Utils.showHandoutMenu(ctx, menuItems, listeners);
			}
		    
	}
	
	@Override
    public void onBackPressed() {
        // After stepping back in WebView history, the template output is reloaded so the product
        // page content is shown again.
        if (this.webView.canGoBack()) {
        	
        	this.webView.goBack();
        	this.webView.loadDataWithBaseURL(null, this.tpl.out(), "text/html", "UTF-8", null);
        	
        } else {
			super.onBackPressed();
		}
    }

	@Override
	public void downloadsChanged() {
		// Called by DownloadsManager while this screen is registered as a listener, so the page
		// reflects new download states.
		handleDownloads();
	}
	
	@Override
	protected void onStart() {
		// Registering before handleDownloads means a change that arrives during the refresh still
		// triggers another one; onStop removes the listener so stopped screens are not updated.
		DownloadsManager.addListener(this);
		super.onStart();
		
		handleDownloads();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		DownloadsManager.removeListener(this);
	}

	/**
	 * For each handout and video of this product, a userDownloads row with the same id, owning
	 * server id and type marks the element as loading. A completed value of 1 also adds the
	 * chevron background, so unfinished downloads keep only the loading class.
	 */
	private void handleDownloads() {
		Cursor productHandouts = FMDatabase
				.getDatabase(this)
				.rawQuery(
						"SELECT rowId FROM productHandouts WHERE productId = ?",
						new String[] { Long.toString(productRowId) });

		while (productHandouts.moveToNext()) {
			Cursor completed = UserDatabase
					.getDatabase(this)
					.rawQuery(
							"SELECT completed FROM userDownloads WHERE id = ? AND owningServerId = ? AND type = ?",
							new String[] { productHandouts.getString(0),
									productServerId, "productHandout" });
			if (completed.moveToFirst()) {
				this.webView.loadUrl("javascript:$('#handout_"
						+ productHandouts.getString(0) + "').addClass('loading')");
				if (completed.getInt(0) == 1) {
					
					this.webView.loadUrl("javascript:$('#handout_"
							+ productHandouts.getString(0)
							+ "').css( 'background-image', 'url(\""
							+ this.chevronUrl + "\")')");
				}
			}
			completed.close();
		}
		productHandouts.close();

		Cursor productVideos = FMDatabase
				.getDatabase(this)
				.rawQuery(
						"SELECT rowId FROM productVideos WHERE productId = ?",
						new String[] { Long.toString(productRowId) });

		while (productVideos.moveToNext()) {

			Cursor completed = UserDatabase
					.getDatabase(this)
					.rawQuery(
							"SELECT completed FROM userDownloads WHERE id = ? AND owningServerId = ? AND type = ?",
							new String[] { productVideos.getString(0),
									productServerId, "productVideo" });

			if (completed.moveToFirst()) {
				this.webView.loadUrl("javascript:$('#video_"
						+ productVideos.getString(0) + "').addClass('loading')");
				if (completed.getInt(0) == 1) {
					
					this.webView.loadUrl("javascript:$('#video_"
							+ productVideos.getString(0)
							+ "').css( 'background-image', 'url(\""
							+ this.chevronUrl + "\")')");
				}
			}
			completed.close();

		}
		productVideos.close();
		
	}

	@Override
	public String getTranslation(String fieldName, String defaultValue) {
		return Utils.getProductTranslation(this, fieldName, defaultValue,
				this.language, Long.toString(this.productRowId));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare so the favorite icon matches the current bookmark
		// state.
		menu.clear();
		
		MenuItem favorite = menu.add("Favorite");
		
		if(UserDatabase.isProductBookmarked(this, productServerId)){
			
			favorite.setIcon(Utils.getActionBarFavoriteSelectedDrawable(this));
		}else{
			favorite.setIcon(Utils.getActionBarFavoriteUnSelectedDrawable(this));
		}
		
		// Always shown as an action, keeping the favorite icon in the action bar.
		MenuItemCompat.setShowAsAction(favorite, MenuItem.SHOW_AS_ACTION_ALWAYS);
				
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The item is recognised by its title, so this string must match the one given to menu.add
		// in onPrepareOptionsMenu.
		if (item.getTitle().equals("Favorite")) {
			toggleBookmark();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	private void toggleBookmark(){
		UserDatabase.toggleProductBookmark(this, productServerId);
		// The state is read back after toggling rather than assumed, so the page class and the
		// spoken message follow what the database now holds.
		if(UserDatabase.isProductBookmarked(this, productServerId)){
			this.webView.loadUrl("javascript:$('#bookmark').addClass('bookmarked');");
			speakText("Product Bookmarked");
		}else{
			this.webView.loadUrl("javascript:$('#bookmark').removeClass('bookmarked');");
			speakText("Product Unbookmarked");
		}
		
		// Invalidating the menu makes onPrepareOptionsMenu run again and redraw the favorite icon.
		supportInvalidateOptionsMenu();
		
	}
	
}
