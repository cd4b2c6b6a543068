/*
 * Shows one premium document row from the local database as a templated page and handles taps on
 * its links to view, e-mail, download, buy or ask to be contacted. onCreate reads the row by the
 * rowid in the intent, fills the template blocks, and stores name, price, serverId, the purchased
 * flag and the download URL in fields. shouldOverrideUrlLoading and the billing handler read those
 * fields later. A paid purchase goes through checkIfPurchasingSupported, which calls
 * BillingHelper.requestPurchase. The result arrives in mTransactionHandler, registered in
 * onCreate, which records the order and queues the download.
 */
package com.talnora.android.followme;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class PremiumDocumentDetail extends FMTemplateTheme {
	/**
	 * Local rowid of the premiumDocuments row, taken from the intent extra "id".
	 */
	long documentId;
	Handler handler = new Handler();
	/**
	 * Kept open for the activity's lifetime; shouldOverrideUrlLoading moves it back to the first
	 * row before reading it again.
	 */
	Cursor c;
	Context ctx = this;
	String name, price, sku, webUrl, downloadUrl, serverId;
	boolean purchased;
	/**
	 * Parsed from price after the "$" is stripped. The click handler compares it with 200.00 and
	 * 0.00 to choose which dialog to show.
	 */
	float correctPrice;

	/**
	 * Turns a server id in the "premiumDocument" parameter into an intent that opens this screen
	 * for the matching local row. It returns null when no row matches, and the cursor is closed on
	 * both paths.
	 */
	public static Intent handlePremiumDocumentAction(Context ctx, HashMap<String, String> parameters) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM premiumDocuments WHERE serverId = ?", new String[] { parameters.get("premiumDocument") });
		
		if(c.moveToFirst()) {
			Intent i = new Intent(ctx, PremiumDocumentDetail.class);
			i.putExtra("id", c.getLong(0));
			c.close();
			return i;
		}
		c.close();
		return null;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "premiumDocument");

		// getExtras() must be non-null here, so the starting intent has to carry the "id" extra,
		// as handlePremiumDocumentAction sets it.
		documentId = getIntent().getExtras().getLong("id");
		startService(new Intent(ctx, BillingService.class));
		// The completion handler is registered before any purchase can be requested, so billing
		// results reach mTransactionHandler.
		BillingHelper.setCompletedHandler(mTransactionHandler);
		actionBar.setTitle(SyncEngine.localizeString(this,"Premium Document"));
		
		// The index-based reads below depend on this column order: 0 serverId, 1 name, 2 price, 3
		// date, 4 pageCount, 5 thumbnailUrl, 6 resourceName, 7 webUrl, 8 description.
		c = FMDatabase.getDatabase(this).rawQuery("SELECT serverId, name, price, date, pageCount, thumbnailUrl, resourceName, webUrl, description FROM premiumDocuments WHERE rowid = ?", new String[] { Long.toString(documentId) });
		c.moveToFirst();
		
		name = c.getString(1);
		// The date column holds seconds and Date takes milliseconds, so a stored 1000 becomes
		// 1,000,000 ms.
		Date d = new Date(c.getLong(3) * 1000);
		SimpleDateFormat df = Utils.getDateFormat(this);
		String date = df.format(d);
		
		// "$12.99" becomes "12.99", which parses to 12.99. A null price becomes "0.00", which
		// sends the item down the free path.
		if(!c.isNull(2))
			price = c.getString(2).replace("$", "");
		else
			price = "0.00";
		
		webUrl = c.getString(6);
		// Throws NumberFormatException if price is not numeric text once the "$" is removed.
		correctPrice = new Float(price);
				
		sku = c.getString(0);

		// The download URL joins the show abbreviation and resourceName, with the column found by
		// name rather than by index.
		downloadUrl = "https://static.vendor.example/" + SyncEngine.abbreviation(this) + "/premiumdocs/" + c.getString(c.getColumnIndex("resourceName"));

		serverId = c.getString(0);
		// The document counts as purchased when any userPremiumDocuments row has this serverId as
		// its productId.
		purchased = determineIfPurchased(serverId);
		UserDatabase.logAction(ctx,"Viewed Premium Document", serverId);

		
		// Uses the cached local copy of the thumbnail when there is one. Otherwise it shows the
		// remote URL and starts caching it for a later visit.
		if(!c.isNull(5) && c.getString(5).length() > 0) {
			Uri url = ImageCaching.localURLForURL(this, c.getString(5), false);
			if(url == null) {
				tpl.assign("IMGSRC", c.getString(5));
				ImageCaching.cacheURL(this, c.getString(5), null);
			}
			else
				tpl.assign("IMGSRC", url.toString());
		}
		assignAttribute("Title",c.getString(1));
		tpl.assign("DOWNLOADSRC", "purchase://" + c.getString(0));
		tpl.parse("main.download");
		// The displayed price keeps the stored text, including any "$". A null price shows as
		// "$0.00".
		if(c.isNull(2))
			assignAttribute("Price","$0.00");
		else
			assignAttribute("Price", c.getString(2));
		
		tpl.assign("SERVERID", c.getString(0));
		assignAttribute("Pages", c.getString(4));
		assignAttribute("Date", date);
		// Each assignAttribute call has already parsed one row block, so the enclosing attributes
		// block is parsed only after all rows are added.
		tpl.parse("main.attributes");
		
		// The description block is filled only for non-empty text, which is converted to HTML with
		// e-mail addresses linked.
		if(!c.isNull(8) && c.getString(8).length() > 0) {
			tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, c.getString(8), Linkify.EMAIL_ADDRESSES));
			tpl.parse("main.description");
		}
		
		finishParsingTemplate();
	}
	
	/**
	 * Adds one attribute row to the template. The label is localized; the value is shown as given.
	 */
	private void assignAttribute(String name, String value) {
		tpl.assign("ATTRNAME", SyncEngine.localizeString(this, name));
		tpl.assign("ATTRVALUE", value);
		tpl.parse("main.attributes.row");
	}
	
	private boolean determineIfPurchased(String sid) {
		return UserDatabase.queryHasResults(this, "SELECT orderId FROM userPremiumDocuments WHERE productId = ?", new String[] {sid});
		
	}
	
	public void toggleBookmark() {
		UserDatabase.toggleDocumentBookmark(this, documentId);
	}

	
	/**
	 * Returns true for every URL, so the WebView never navigates on its own. Each tap becomes a
	 * dialog or nothing.
	 */
	@Override
	protected boolean shouldOverrideUrlLoading(WebView webView, String url) {

		// Purchase links pick a dialog from purchased and correctPrice: owned items offer view or
		// e-mail, unowned items above 200 offer web purchase or contact, and unowned free items
		// offer open, download or e-mail.
		if(url.startsWith("purchase://")){
			c.moveToFirst();
			// Reads the webUrl column by name. This local hides the field of the same name inside
			// the listeners below.
			final String webUrl = c.getString(c.getColumnIndex("webUrl"));

			if (purchased){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(SyncEngine.localizeString(this, "You have already purchased this item. Would you like to view the document, e-mail it, or cancel?"));
				builder.setPositiveButton(SyncEngine.localizeString(this, "View"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						UserDatabase.logAction(ctx, "Viewed Document", serverId);
						Intent i = new Intent(ctx, PremiumDownloads.class);
						startActivity(i);  
					}
				});
				builder.setNeutralButton(SyncEngine.localizeString(this, "E-mail"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Sharing goes ahead only when a Google account exists; otherwise the tap
						// does nothing.
						if (doesUserHaveEmail()){
							UserDatabase.logAction(ctx, "Shared Document", serverId);
							Intent i = new Intent(android.content.Intent.ACTION_SEND);  
							i.setType("text/plain");
							i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this document from " + SyncEngine.getShowName(ctx));
							i.putExtra(android.content.Intent.EXTRA_TEXT, "I purchased this document at "+ SyncEngine.getShowName(ctx)+" and thought you might enjoy it. Here is a link: " + downloadUrl); 
							startActivity(i); 
						}
					}
				});
				builder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				});
				builder.show();                    
			}                
			else if (!purchased && correctPrice > 200.00){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);  
				builder.setMessage(SyncEngine.localizeString(this, "Due to the value of this item, it cannot be purchased through\n Google Play. Press back to cancel."));  
				builder.setPositiveButton(SyncEngine.localizeString(this, "Purchase on web"), new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int id) { 
						UserDatabase.logAction(ctx, "Viewed external document page", serverId);
						Intent i = new Intent(android.content.Intent.ACTION_VIEW);
						i.setData(Uri.parse(webUrl));
						startActivity(i);  
					}  
				});               
				builder.setNeutralButton(SyncEngine.localizeString(this, "E-mail info"), new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int id) { 
					if (doesUserHaveEmail()){
						UserDatabase.logAction(ctx, "Shared document", serverId);
			            Intent i = new Intent(Intent.ACTION_VIEW);   
			            // Subject and body are passed through Uri.encode, so spaces and "&" inside
			            // the text cannot break the mailto query.
			            i.setData(Uri.parse("mailto:?subject="+ Uri.encode("Check out this document from "+ SyncEngine.getShowName(ctx))+"&body="
			                    + Uri.encode("I found this document at "+ SyncEngine.getShowName(ctx)+" and I think you'd like it too.  Here is a link: \n" + webUrl)));   
			            startActivity(i);
			      }
			      else
			      {
			            Toast toast = Toast.makeText(ctx, "You must have an e-mail account configured!" , Toast.LENGTH_SHORT);
			            toast.show();
			      }
					}  
				});
				builder.setNegativeButton(SyncEngine.localizeString(this, "Contact me"), new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int id) { 
						if (doesUserHaveEmail()){
							UserDatabase.logAction(ctx, "Requested info about document", serverId);
							Intent i = new Intent(android.content.Intent.ACTION_SEND);  
							i.setType("plain/text");
							// The recipient address comes from the premium_contact string
							// resource.
							i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.premium_contact) });
							i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Please contact me about a document from "+ SyncEngine.getShowName(ctx));
							i.putExtra(android.content.Intent.EXTRA_TEXT, "I saw "+name+" at "+ SyncEngine.getShowName(ctx)+" and am requesting to be contacted about this document.");                    
							startActivity(i); 
						}
					}  
				});  
				builder.show(); 

			}
			else if (!purchased && correctPrice == 0.00){

				// download
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

				builder.setTitle(SyncEngine.localizeString(ctx, SyncEngine.localizeString(ctx, "What would you like to do with "))+name+"?");
				Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userPremiumDownloads WHERE url = ?", new String[] { url });
				
				if(c.moveToFirst()) {
					
					// A non-null completed value adds an Open button for the saved file. If the
					// row exists but completed is null, no positive button is added.
					if(!c.isNull(0)) {
						final String downloadId = c.getString(1);				
						final String path = c.getString(2);
						
						builder.setPositiveButton(SyncEngine.localizeString(ctx, "Open"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								UserDatabase.logAction(PremiumDocumentDetail.this, "Opening Premium Document", serverId);
								try {
									Intent objIntent = new Intent(Intent.ACTION_VIEW);
									File file = new File(path);
									objIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
									// Opens a PDF chooser for the file. If starting it throws, a
									// dialog asks the user to install a viewer.
									ctx.startActivity(Intent.createChooser(objIntent, "Open PDF:"));
									
								} catch(Exception e) {
							        new AlertDialog.Builder(ctx)
							        .setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
							        .setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
							        .setNegativeButton(SyncEngine.localizeString(ctx, "OK", "OK"), null)
									.create().show();
								}				
							}
						});
					}
				} else {
					
					// With no download row, the Download button queues the file through
					// PremiumDownloadManager under the "document" type.
					builder.setPositiveButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							UserDatabase.logAction(PremiumDocumentDetail.this, "Downloading Premium Document", serverId);
							PremiumDownloadManager.addDownload(ctx, "document", serverId, downloadUrl, name);	
						}});
				}
				// Closed before the dialog is shown; the Open button relies only on the final
				// locals copied from the row.
				c.close();
				builder.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(PremiumDocumentDetail.this, "Emailing Premium Document", serverId);
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(webUrl)));
						ctx.startActivity(i);
				}});
				builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		else {

			if (!purchased && correctPrice < 200.00){
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx); 
				builder.setTitle(SyncEngine.localizeString(this, "Purchase"));
				builder.setMessage("Would you like to purchase " + name + " for $" + price + "?");  
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int id) { 
						boolean purchasingSupported = checkIfPurchasingSupported();
						if (!purchasingSupported) {
							Toast toast = Toast.makeText(ctx, SyncEngine.localizeString(ctx, "In-app purchases not supported!") , Toast.LENGTH_SHORT);
							toast.show();
						}  
					}  
				});               
				builder.setNegativeButton(SyncEngine.localizeString(this, "No"), null);
				builder.show();
			}
		}
		return true;
	}

	/**
	 * Returns false without requesting anything when billing is unsupported. Otherwise it requests
	 * the purchase of sku and returns true.
	 */
	public boolean checkIfPurchasingSupported()
	{
		boolean supported = true;
		if (!BillingHelper.isBillingSupported()) {
			supported = false;
		}
		else
		{
			beginBillingProcess();       
		}
		return supported;
	}       
	
	/**
	 * Counts only accounts of type "com.google" and returns whether at least one exists.
	 */
	public boolean doesUserHaveEmail()
	{
		AccountManager mAccountManager = AccountManager.get(ctx); 
		Account[] accounts = mAccountManager.getAccountsByType("com.google");
		if (accounts.length > 0){
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Runs when BillingHelper posts a completed transaction. It acts only when latestPurchase is
	 * in the purchased state: it logs the purchase and stores the order, so determineIfPurchased
	 * returns true on the next onCreate. It then queues a "pdf" download under the product id.
	 */
	public Handler mTransactionHandler = new Handler() {
		
		public void handleMessage(Message m) {
			
			if (BillingHelper.latestPurchase.isPurchased()) {
				
				UserDatabase.logAction(ctx, "Purchased Document", serverId);
				
				UserDatabase.addPremiumDocument(ctx, BillingHelper.latestPurchase.orderId, BillingHelper.latestPurchase.productId, BillingHelper.latestPurchase.purchaseState.ordinal(), BillingHelper.latestPurchase.purchaseTime);
				PremiumDownloadManager.addDownload(ctx, "pdf", BillingHelper.latestPurchase.productId, downloadUrl, name);	
				
				Toast toast = Toast.makeText(ctx, "Your download is in progress. Press back, and press Downloads to view." , Toast.LENGTH_SHORT);
				toast.show();

			}
		}
	};
	
	/**
	 * sku holds the same column value as serverId, so the requested product matches the productId
	 * later checked in userPremiumDocuments.
	 */
	public void beginBillingProcess()
	{
		BillingHelper.requestPurchase(ctx,sku);
	}
	

}
