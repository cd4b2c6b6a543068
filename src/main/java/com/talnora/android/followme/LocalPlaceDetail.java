/*
 * Shows one row of the localPlaces table as a themed HTML page in a WebView and, when the row has
 * coordinates, as a marker on an osmdroid map. onCreate reads the "id" extra, queries the row into
 * the place cursor, builds the page from theme JSON through Template, and adds one attribute row
 * per non-empty field via assignAttribute. onResume reads the same cursor's latitude and
 * longitude, so onCreate must position the cursor first. Link taps in the page go through
 * LocalPlaceWebViewClient to shouldOverrideUrlLoading, which reads the static address that
 * onCreate sets.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class LocalPlaceDetail extends TimedDualPaneActivity implements TranslationInterface {
	
	/**
	 * Static, so these values are shared by every instance; onCreate writes them and the map
	 * marker and location link handler read them later.
	 */
	static String placeTitle;
	static String address;
	static String language;
	
	public static final String CAPTION_CONTEXT = "LocalPlaces";
	
	/**
	 * Single-row cursor whose column indexes follow the projection order: name 0, description 1,
	 * website 2, address 3, latitude 4, longitude 5, rowid 6, serverId 7, phone 8.
	 */
	Cursor place;
	
	long id;
	
	Template tpl;
	Context ctx = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
	    setContentView(R.layout.local_place);
	    
	    setTimedAction("Local Place");
	    actionBar.setTitle(SyncEngine.localizeString(this, "Local Place", "Local Place", CAPTION_CONTEXT));
    	
    	// OUR WEBVIEW FOR RICH CONTENT
    	WebView webView = (WebView) findViewById(R.id.webview);
    	webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new LocalPlaceWebViewClient()); 
	    
	    Bundle params = getIntent().getExtras();
	    // Bundle.getLong returns 0 when the "id" key is absent.
	    id = params.getLong("id");
	    
		SharedPreferences settings = ShellUtils.getSharedPreferences(this, "Prefs", 0);
    	// Null when no language was ever saved; it is passed unchanged to the place translation
    	// lookup.
    	language = settings.getString("language", null);
	    
	    SQLiteDatabase db = FMDatabase.getDatabase(this);
	    place = db.query("localPlaces", new String[] {"name", "description", "website", "address", "latitude", "longitude", "rowid", "serverId", "phone"}, "rowid = ?", new String[]{Long.toString(id)}, null, null, null);
	    
	    // Need to do this here for timed stats
	    place.moveToNext();
	    // The cursor was moved onto its one row just above; column 7 (serverId) is the id recorded
	    // for timed stats.
	    setTimedId(place.getString(7));
	    
	    try {
	    	JSONObject tplSource = new JSONObject(SyncEngine.getThemeData(this, CAPTION_CONTEXT));

	    	String footer = tplSource.getString("footer");
	    	String css = tplSource.getString("css");
	    	JSONObject templates = tplSource.getJSONObject("templates");

	    	String header = tplSource.getString("header");
	    	String body = templates.getString("localPlace");

	    	// The page is the theme's header, then its localPlace template, then its footer.
	    	String src = header + body + footer;
	    	
	    	Iterator<?> iter = tplSource.getJSONObject("resources").keys();
	    	while(iter.hasNext()){
	    	    String key = (String)iter.next();		    	    
	    	    String newUrl = "file:///"+SyncEngine.getThemeResourceURL(this, key);
	    	    src = src.replace("[["+key+"]]", newUrl);
	    	    css = css.replace("[["+key+"]]", newUrl);
	    	}
	    	
	    	// Below API 14, icon class attributes and icon pseudo-element rules are removed and
	    	// icon pseudo-elements hidden; since "." skips newlines, each match runs to the last
	    	// quote or the line end.
	    	if (Build.VERSION.SDK_INT < 14) {
	    		src = src.replaceAll("(class=\"icon.*\")", "");
	    		css = css.replaceAll("(\\.icon-right:before.*)", "");
				css = css + ".table a:after, .list a:after, .btn-accordion:after, [class*=\" icon-\"]:before, [class*=\" icon-\"], [class^=\"icon-\"]:before {display: none;}";
	    	}
		    
		    tpl = new Template(src);
		    tpl.assign("CSS", css);
	    
		    // Uses the translated name when one exists, otherwise the name column.
		    placeTitle = getTranslation("name", place.getString(0));
		    assignAttribute("Title", TextUtils.htmlEncode(placeTitle));
	    
		    if (!place.isNull(2) && place.getString(2).length() > 0) {
		    	String url = place.getString(2);
		    	if (!url.contains("://")) {
		    		url = "http://" + url;
		    	}
		    	String encodedUrl = TextUtils.htmlEncode(url);
		    	assignAttribute("Website", "<a href=\"" + encodedUrl + "\">" + encodedUrl + "</a>");
		    }
		    
		    if (!place.isNull(8) && place.getString(8).length() > 0) {
		    	String encodedPhone = TextUtils.htmlEncode(place.getString(8).trim());
		    	assignAttribute("Phone", "<a href=\"tel://" + encodedPhone + "\">" + encodedPhone + "</a>");
		    }

		    if (!place.isNull(3) && place.getString(3).length() > 0) {
		    	address = place.getString(3);
		    	assignAttribute("Address", "<a href=\"location://" + Long.toString(id) + "\">" + TextUtils.htmlEncode(address) + "</a>");
		    }
		    
		    if (!place.isNull(1) && place.getString(1).length() > 0) {
		        // The description block is parsed only for a non-empty description; email
		        // addresses in it become links.
		        tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, place.getString(1), Linkify.EMAIL_ADDRESSES));
		        tpl.parse("main.description");
		    }
		     
		    // Inner blocks are parsed before their parents: rows were parsed by assignAttribute,
		    // then the attributes block, then main.
		    tpl.parse("main.attributes");
		    tpl.parse("main");
	    
		    webView.getSettings().setJavaScriptEnabled(true);
	        webView.loadDataWithBaseURL(null, tpl.out(), "text/html", "UTF-8", null);
		    
	    } catch (JSONException e) {
			// On malformed theme data the stack trace is printed and the page is not loaded.
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
        ResourceProxy mResourceProxy = new DefaultResourceProxyImpl(this);	

	    final MapView mapView = (MapView) findViewById(R.id.mapview);
	    
	    // LOAD MAP IF GPS IS FILLED
        if (place.isNull(4) || place.isNull(5)) {
        	// Without both latitude and longitude the map is hidden and no marker is set up.
        	mapView.setVisibility(View.GONE);
        } else {
        	
        	// The listener hides the map and shows the offline label when there is no connection
        	// or showMessage is set; map setup below runs either way.
        	ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
        		@Override
        		public void onConnectionDetermined(boolean isConnected, boolean showMessage) {

        			if (!isConnected || showMessage) {
        				mapView.setVisibility(View.GONE);
        				TextView noConnectivityLabel = (TextView) findViewById(R.id.no_connectivity_label);
            			noConnectivityLabel.setText(SyncEngine.localizeString(LocalPlaceDetail.this, "An internet connection is required to view %%Local Places%% on a map", "An internet connection is required to view %%Local Places%% on a map", CAPTION_CONTEXT));
            			noConnectivityLabel.setVisibility(View.VISIBLE);
        			}
        		}
        	});
        
	        mapView.setBuiltInZoomControls(true);
	        
	        //Sets initial zoom level
	        mapView.getController().setZoom(15);
	        mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
	        
	        //Sets array of POI for map
            ArrayList<OverlayItem> mapOverlayItems = new ArrayList<OverlayItem>();
            
            //Sets map marker as the Android icon
            Drawable drawable = getResources().getDrawable(R.drawable.androidmarker);
            
            //Sets POI at the place's location; coordinates are passed in microdegrees (multiplied by 10^6)
            GeoPoint center2 = new GeoPoint((int)(place.getFloat(4) * 1E6), (int)(place.getFloat(5) * 1E6));
            mapView.getController().setCenter(center2);
            
            //Adds POI marker
            OverlayItem mapItem = new OverlayItem(place.getString(1), placeTitle, center2);
            // The item's title is the description and its snippet the place name; the tap dialog
            // swaps them so the name is the dialog title.
            mapOverlayItems.add(mapItem);
            
            //Shows info box for POI when one is pressed
            ItemizedIconOverlay<OverlayItem> itemizedOverlay = new ItemizedIconOverlay<OverlayItem>(mapOverlayItems, drawable,
    				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            			@Override
                        public boolean onItemSingleTapUp(int index, OverlayItem item) {
            				// ctx is this activity, so the dialog belongs to it.
            				AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            				alert.setTitle(item.getSnippet());
            				alert.setMessage(item.getTitle());
            				alert.show();
                            return true;
                        }
                        @Override
                        public boolean onItemLongPress(int index, OverlayItem item) {
                            // Long presses are not consumed.
                            return false;
                        }
                    }, mResourceProxy);
            //Adds POI to map
            mapView.getOverlays().add(itemizedOverlay);
            // Redraws the map so the newly added overlay appears.
            mapView.invalidate();
        }

	}
	
	/**
	 * Adds one template row per call: a localized label and a value inserted as given, so callers
	 * HTML-encode the value first, as the calls in onCreate do.
	 */
	private void assignAttribute(String attrName, String attrValue) {
		
		tpl.assign("ATTRIBUTENAME", SyncEngine.localizeString(this, attrName, attrName, CAPTION_CONTEXT));
		tpl.assign("ATTRIBUTEVALUE", attrValue);
		
		tpl.parse("main.attributes.row");
	}
	
	/**
	 * Called by LocalPlaceWebViewClient; opens address links in maps, other links via FMUriLauncher.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
        // A location link opens a Google Maps search for the encoded address in whatever app
        // handles ACTION_VIEW; every other link goes to FMUriLauncher.
        if (uri.getScheme().equals("location")) {
			Uri geoUri = Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(address));
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, geoUri);
	    	startActivity(intent);
        } else {
			FMUriLauncher.launchUri(LocalPlaceDetail.this, Uri.parse(url));
        }
		
		// Returning true keeps the WebView from loading the link itself.
		return true;
	}


	/**
	 * Routes link clicks in the WebView to the activity's handler.
	 */
	public class LocalPlaceWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Falls back to the default WebViewClient handling only when the activity's handler
			// returns false.
			return LocalPlaceDetail.this.shouldOverrideUrlLoading(view, url)
					? true
					: super.shouldOverrideUrlLoading(view, url);
		}
	}

	@Override
	public String getTranslation(String columnName, String defaultValue) {
		// Looks the translation up by column name, saved language and this row's id, using
		// defaultValue as the fallback.
		return Utils.getPlaceTranslation(this, columnName, defaultValue, language, Long.toString(id));
	}

}
