/*
 * Draws a venue floor map as square tiles and handles touch input on it. loadPlace reads booths,
 * polygon vertices, exhibitor links, watermarks and routing data from the database. getTile then
 * paints each 256-pixel tile at the current zoom with the background image, watermarks, coloured
 * booths and captions, notes, exit icons, the route and info bubbles. zoomLevel links map units to
 * virtual pixels; pinch, double tap and the zoom buttons change it and then clear the tile cache
 * so tiles are rebuilt. Taps pass through a 300 ms timer that tells single taps from double taps,
 * then are tested against exits, notes, booths and sponsor areas in that order, while long presses
 * offer routing, start-point and note actions.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.MapNote;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.PlaceWatermark;
import com.talnora.android.followme.DataTypes.Point;
import com.talnora.android.followme.DataTypes.RouteConnection;
import com.talnora.android.followme.DataTypes.RoutePoint;
import com.talnora.android.followme.shotmobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Besides rendering tiles for the base TileView, the view receives zoom-button events, location
 * updates from MapsLocationProvider and image-download notifications from ImageCaching, so
 * background, position and zoom state change from several callbacks that all end by clearing or
 * invalidating the tile cache.
 */
public class TileMapView extends TileView implements ZoomButtonsController.OnZoomListener, MapsLocationProvider.MapLocationChanged, ImageCaching.Delegate {
    /**
     * Created on the thread that builds the view. The tap timer runs on its own thread and posts
     * every piece of UI work through this handler.
     */
    private Handler mHandler = new Handler();

    public Place place;
    /**
     * Background image in image pixels. Map units equal pixels divided by
     * place.backgroundImageScale, and getTile uses the same factor to pick the source rectangle.
     */
    Bitmap background = null;

    /**
     * After loadPlace this array is sorted by ascending z. getTile draws in array order, so booths
     * with a higher z paint over lower ones. getBoothAt returns the first match, which is the
     * lowest-z booth whose bounds contain the point.
     */
    Booth booths[];
    /**
     * Maps the server id of each exit point on this place to the server id of the place on the
     * other side. It stays null until findPlaceExits finds at least one connection that leaves the
     * place.
     */
    HashMap<String, String> placeExits;
    /**
     * bookmarks, filters and visited hold exhibitor server ids. A booth takes the matching colour
     * when any id in its exhibitorIds is in the set; a null set disables that check.
     */
    HashSet<String> bookmarks;
    HashSet<String> filters;
    HashSet<String> visited;
    String fromExitPointId;
    String selectedExhibitor;
    boolean showYouAreHere;
    MapRoute route;
    /**
     * Virtual pixels per map unit. constrainZoom keeps it between minZoomLevel and maxZoomLevel on
     * every zoom path except zoomOutFully.
     */
    float zoomLevel;
    /**
     * Number of taps since the multi-tap timer last fired. It is incremented on the UI thread and
     * reset to 0 on the timer thread after the switch reads it.
     */
    int tapCount;
    /**
     * True from the first onScale until onScaleEnd. During that time onDraw shows the scaled
     * snapshot instead of tiles, and onLongPress ignores presses.
     */
    boolean scaleInProgress;

    ZoomButtonsController mZoomButtonsController;

    public float currentLocationX;
    public float currentLocationY;
    /**
     * drawOverlay shows the grey certainty circle only while this exceeds the minLocationCertainty
     * setting, which defaults to 30.
     */
    public float currentLocationCertainty;
    MapLocation currentMapLocation;
    
    /**
     * MIN_ZOOM and MAX_ZOOM are used when place.minZoom or place.maxZoom is not positive.
     * getMinZoom can still go below MIN_ZOOM so the whole map fits the view.
     */
    public static final float MIN_ZOOM = 1;
    public static final float MAX_ZOOM = 96;

    /**
     * Half the side of an exit icon, in dp. Icons are drawn 40 dp across, and single taps are
     * hit-tested against the same 20 dp half size converted to map units.
     */
    final int EXIT_ICON_SIZE = 20;
    /**
     * Side of the note pin in dp before mapNoteIconScale is applied. Small icons use a third of
     * it.
     */
    final int NOTE_ICON_SIZE = 30;
    /**
     * Added to or removed from mapNoteIconScale on each zoom-in or zoom-out step while large note
     * icons are in use.
     */
    final float ICON_SCALE_INCREMENT = 0.25f;

    private Bitmap mapNoteIcon;
    /**
     * Private copy of the view's drawing cache taken when a pinch starts, so it survives
     * setDrawingCacheEnabled(false). onDraw scales it during the gesture, and onDetachedFromWindow
     * recycles it.
     */
    private Bitmap drawingCache;
    /**
     * The ghost note position is held in virtual pixels (screen tap plus scroll offset).
     * drawGhostNote subtracts the current offsets when painting.
     */
    boolean drawGhostNote = false; 
	float ghostNoteX, ghostNoteY;

    private ScaleGestureDetector mScaleGestureDetector;
    private ScaleGestureListener listener;

    Paint defaultBoothPaint;
    Paint boothBorderPaint;

	boolean locationTipped;
	boolean anyBoothSelected;
    /**
     * Map extent in map units. It comes from the booth bounds, or from the background image size
     * when a background is loaded.
     */
    float mapWidth, mapHeight;
	float nonBGWidth, nonBGHeight;

    float minZoomLevel = MIN_ZOOM;
    float maxZoomLevel = MAX_ZOOM;

    /**
     * Set by enableNoteMove. The next single tap writes the note's new position and clears it.
     */
    private MapNote moveNote;
    private float mapNoteIconScale = 1.0f;

    /**
     * Notes for this place keyed by id string. It is loaded on demand in loadMapNotes and single
     * taps; setting it to null, as redrawMap does, forces a reload.
     */
    HashMap<String, MapNote> mapNotes;

    TextPaint boothTextSmall, boothTextMedium, boothTextLarge, boothTextXLarge, boothText2XL, boothText3XL;
    /**
     * Ordered from largest (24) to smallest (8) so getTextPaintForCaptionInSize picks the biggest
     * font that fits. textHeights is a parallel array of line heights (descent minus ascent).
     */
    TextPaint[] textPaints;
    float[] textHeights;

    /**
     * Cancelled and replaced on every qualifying tap, so only the last tap of a burst schedules
     * the 300 ms decision.
     */
    Timer multiTapTimeout;
    String backgroundImageUrl;
    boolean drawBackground;
    /**
     * False while the background URL is still downloading. imageCached acts only in that state, so
     * the image is installed once.
     */
    boolean backgroundImageCached = true;
    boolean clickThroughAllowed;

    /**
     * Position of the latest tap in the coordinates getBoothAt expects. Timer work reads it when
     * it fires, so a double tap zooms around the second tap.
     */
    float lastTapX;
    float lastTapY;
    boolean isRoutingEnabled;
    public static final int NOTE_SAVED_RESULT = 1;
    
    /**
     * Rebuilt by each loadPlace with one thread per available core, and used to compute booth
     * caption rectangles in parallel. It is shut down when replaced and when the view is detached.
     */
    ThreadPoolExecutor threadPoolExecutor;
    private BlockingQueue<Runnable> threadQueue;
    private boolean finished = false;
    boolean singleBoothSelectionMode;
    
    private static final String CAPTION_CONTEXT = "Maps";
    List<PlaceWatermark> placeWatermarkList;
    
    /**
     * Connections and points that lie within this place, loaded by setupRouting. routePoints is
     * keyed by point server id and is read by exit drawing and exit hit tests.
     */
    RouteConnection[] routeConnections;
    HashMap<String, RoutePoint> routePoints;

    /**
     * Called by ImageCaching when a URL finishes downloading. Only the pending background image is
     * handled: the delegate is removed, the bitmap is loaded and all tiles are rebuilt. Any other
     * key, or a background that was already cached, is ignored.
     */
    public void imageCached(String key) {
        if (backgroundImageUrl != null) {
            if (key.equals(backgroundImageUrl)) {
                if (ImageCaching.imageDownloaded(getContext(), backgroundImageUrl)) {
                    if (!backgroundImageCached) {
                        ImageCaching.removeDelegate(this);
                        background = ImageCaching.imageForURL(getContext(), backgroundImageUrl, false);
                        drawBackground = background != null;
                        clearCache();
                        invalidate();
                        redrawMap();
                    }
                }
            }
        }
    }

    public TileMapView(Context context) {
        super(context);
        this.initView(context);
    }

    public TileMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    public TileMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView(context);
    }

    /**
     * The scale detector sees every event first. While a pinch is in progress the event is
     * consumed here, so the base view does not also pan or fire taps.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        this.mScaleGestureDetector.onTouchEvent(ev);
        if (this.mScaleGestureDetector.isInProgress()){
            return true;
        }else{
            return super.onTouchEvent(ev);
        }
    }

    /**
     * A null location clears the marker. A location in another place shows a one-time toast;
     * locationTipped stays set for the life of the view. With an active route, the route is
     * recomputed from the booth at the new location to the existing end booth. Otherwise the tiles
     * are redrawn.
     */
    public void newLocation(MapLocation location) {
        this.currentMapLocation = location;

        if (currentMapLocation == null) {
            this.clearCache();
            invalidate();
        } else if (!currentMapLocation.place.serverId.equals(place.serverId)){
        	if (!locationTipped){
        		Toast.makeText(getContext(), SyncEngine.localizeString(getContext(), "You are in "+currentMapLocation.place.name, "You are in "+currentMapLocation.place.name, CAPTION_CONTEXT), Toast.LENGTH_SHORT).show();
        		locationTipped = true;
        	}
        } else if (route != null){
            new FMDatabaseConveniences.GetRouteTask(this, true).execute(new Booth[]{Booth.loadBoothFromLocation(currentMapLocation), route.endBooth});
        } else {
            this.clearCache();
            invalidate();
        }
    }

    /**
     * Tiles are 256 pixels square. The zoom buttons start with zoom-out disabled until
     * constrainMap sets both states from the real zoom limits. The view registers itself as the
     * shared provider's listener, and onDetachedFromWindow clears that registration.
     */
    private void initView(Context ctx){
        this.setTileSize(256);
        // initialize the scale gesture detector
        this.listener = new ScaleGestureListener();
        this.mZoomButtonsController = new ZoomButtonsController(this);
        mZoomButtonsController.setOnZoomListener(this);
        mZoomButtonsController.setZoomInEnabled(true);
        mZoomButtonsController.setZoomOutEnabled(false);
        mZoomButtonsController.setAutoDismissed(false);

        this.mScaleGestureDetector = new ScaleGestureDetector(ctx, listener);
        if (MapsLocationProvider.getInstance(this.getContext()) != null) {
            MapsLocationProvider.getInstance(this.getContext()).mListener = this;
        }
    }

    /**
     * Recycles the previous snapshot, then copies the freshly built drawing cache into a new
     * bitmap so it stays valid after the cache is disabled again.
     */
    protected void updateDrawingCache(){
        if (this.drawingCache != null) {
            drawingCache.recycle();
        }
        this.setDrawingCacheEnabled(true);
        this.buildDrawingCache();
        this.drawingCache = Bitmap.createBitmap(this.getDrawingCache());
        this.setDrawingCacheEnabled(false);
    }
    
    /**
     * Drawn over the tiles in screen coordinates, where a map position becomes map times zoomLevel
     * minus the scroll offset. Nothing is added once setFinished has been called.
     */
    protected void drawOverlay(Canvas canvas){
    	super.drawOverlay(canvas);
        if (!finished){
            if (currentLocationCertainty > SyncEngine.positiveFloatNamed(this.getContext(), "minLocationCertainty", 30)) {
                Paint p = new Paint();
                p.setARGB(128, 128, 128, 255);
                p.setStyle(Paint.Style.FILL);
                // The radius is 80 divided by place.scale in map units, then scaled by zoom. With
                // scale 4 and zoom 2 it is 80 / 4 * 2 = 40 pixels.
                canvas.drawCircle((currentLocationX * zoomLevel) - getOffsetX(), currentLocationY*zoomLevel - getOffsetY(), 80/this.place.scale * zoomLevel, p);
            }

            if (currentMapLocation != null && currentMapLocation.place.serverId.equals(place.serverId)){
            	// Density relative to a 160 dpi baseline. A 320 dpi screen gives 2.0, so dp sizes
            	// are doubled.
            	float density = (float) (this.getContext().getResources().getDisplayMetrics().densityDpi / 160.0);
            	Paint transPaint = new Paint();
            	transPaint.setARGB(153, 114, 148, 230);
            	transPaint.setStyle(Paint.Style.FILL);
            	Paint paint = new Paint();
            	paint.setColor(Color.BLUE);
            	paint.setStyle(Paint.Style.FILL);
            	// The accuracy circle uses half the reported accuracy, converted to map units by
            	// place.scale, then to pixels by zoom and density.
            	float radius = currentMapLocation.accuracy/2;
                canvas.drawCircle((currentMapLocation.location.x * zoomLevel) - getOffsetX(), (currentMapLocation.location.y * zoomLevel) - getOffsetY(), ((radius / this.place.scale) * zoomLevel) * density, transPaint);
                float xLoc = (currentMapLocation.location.x * zoomLevel) - getOffsetX();
                float yLoc = (currentMapLocation.location.y * zoomLevel) - getOffsetY();
                // The indicator is decoded at 25 dp on every overlay draw, centred on the location
                // by subtracting half its size, and recycled right after drawing.
                Bitmap blip = Utils.decodeSampledBitmapFromResource(this.getContext().getResources(), R.drawable.ic_maps_indicator_current_position, (int)(density*25), (int)(density*25));
                xLoc -= blip.getWidth()/2;
                yLoc -= blip.getHeight()/2;
                canvas.drawBitmap(blip, xLoc, yLoc, null);
                blip.recycle();
            }
            
            if (this.drawGhostNote) {
                drawGhostNote(canvas);
            }
        }
    }

    public void setSelectedExhibitor(String exhibitorId){
        this.selectedExhibitor = exhibitorId;
    }

    /**
     * Records the start booth id. loadPlace compares this id with each booth's rowid to set
     * initialBooth when booths are loaded.
     */
    public void setInitialBooth(long boothId){
        initialBoothId = boothId;
        if (initialBooth != null && booths != null){
            for (Booth b : booths){
                if (boothId == b.rowid){
                    initialBooth = b;
                }
            }
        }
    }

    public void setFromExitPointId(String pointId){
        this.fromExitPointId = pointId;
    }

    public void setBookmarkedBooths(HashSet<String> bookmarks){
        this.bookmarks = bookmarks;
    }

    public void setFilterededBooths(HashSet<String> filters){
        this.filters = filters;
    }
    public void setVisitedBooths(HashSet<String> visited){
        this.visited = visited;
    }

    /**
     * Returns the resolved start booth, or falls back to setInitialBooth with the stored id. The
     * result is null when neither a booth nor a non-zero id is known.
     */
    public Booth getInitialBooth(){
    	if (initialBooth != null){
    		return initialBooth;
    	}
    	else if (initialBoothId != 0){
    		this.setInitialBooth(initialBoothId);
    		return initialBooth;
    	}
        return null;
    }

    /**
     * The booth is looked up immediately only when booths are already loaded and no destination is
     * resolved yet. Otherwise loadPlace resolves it from destinationBoothId.
     */
    public void setDestinationBooth (long destinationBoothId){
        this.destinationBoothId = destinationBoothId;
        if (destinationBooth == null && booths != null){
            for (Booth b : booths){
                if (destinationBoothId == b.rowid){
                    destinationBooth = b;
                }
            }
        }
    }

    /**
     * Clears the start and destination booths and the start id. destinationBoothId keeps its
     * value.
     */
    public void clearSelectedBooths(){
        initialBooth = null;
        destinationBooth = null;
        initialBoothId = 0;
    }

    private Booth initialBooth;
    long initialBoothId;
    private Booth destinationBooth;
    private long destinationBoothId;

    public void setPlaceExits(HashMap<String, String> _exits){
        placeExits = _exits;
    }
    
    public void setIsRoutingEnabled(boolean _routingEnabled){
    	isRoutingEnabled = _routingEnabled;
    }

    /**
     * Loads everything for one place in a fixed order. Booths come first because vertices and
     * exhibitor links attach to them by rowid, then caption work, watermarks, the background
     * (which may override the map size), and finally routing and exits, which the tile renderer
     * reads.
     */
    public void loadPlace(Place place){
    	// Any previous pool is shut down before a new one with a fixed size of one thread per core
    	// and an unbounded queue replaces it.
    	int nProc = Runtime.getRuntime().availableProcessors();
		if (threadPoolExecutor != null) {
			threadPoolExecutor.shutdown();
		}
		threadQueue = new LinkedBlockingQueue<Runnable>();
		threadPoolExecutor = new ThreadPoolExecutor(nProc, nProc, 500, TimeUnit.MILLISECONDS, threadQueue);
		
        SQLiteDatabase db = FMDatabase.getDatabase(getContext());
        this.place = place;
        placeWatermarkList = place.getPlaceWatermarks(getContext());
        // Only booths whose type is null, 'booth' or 'room' in this place are read. Other booth
        // types never appear on the map or in hit tests.
        Cursor boothsc = db.rawQuery("SELECT rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, z, actionUrl, subPlaceId FROM booths WHERE (type is null or type = 'booth' or type = 'room') AND placeId = ?", new String[]{Long.toString(place.id)});
        HashMap<Long, Booth> boothNumbers = new HashMap<Long, Booth>();
        mapWidth = 0.0f;
        mapHeight = 0.0f;
        // Builds each booth from its row while growing the map extent. For example, booths ending
        // at x = 120 and x = 300 give a mapWidth of 300.
        while (boothsc.moveToNext()){
            Booth b = new Booth();
            b.rowid = boothsc.getInt(0);
            b.number = boothsc.getString(1);
            b.backgroundColor = boothsc.getInt(2);
            b.requiredCaption = boothsc.getString(3);
            // A failure reading fullCaption is printed and the booth keeps a null fullCaption
            // instead of aborting the load.
            try{
            	b.fullCaption = boothsc.getString(4);
            }catch(SQLiteException exc){
            	exc.printStackTrace();
            }
            b.boundsX = boothsc.getFloat(5);
            b.boundsY = boothsc.getFloat(6);
            b.boundsWidth = boothsc.getFloat(7);
            b.boundsHeight = boothsc.getFloat(8);
            this.mapWidth = Math.max(this.mapWidth, b.boundsX + b.boundsWidth);
            this.mapHeight = Math.max(this.mapHeight, b.boundsY + b.boundsHeight);
            b.captionX = boothsc.getFloat(9);
            b.captionY = boothsc.getFloat(10);
            b.captionWidth = boothsc.getFloat(11);
            b.captionHeight = boothsc.getFloat(12);
            b.isRectangular = boothsc.getInt(13) != 0;
            b.image = boothsc.getString(14);
            b.z = boothsc.getLong(17);
            b.placeServerId = place.serverId;
            // subPlaceId, primaryExhibitorId and actionUrl are set only for non-null columns. A
            // null type becomes an empty string so the later equalsIgnoreCase("room") test never
            // sees null.
            if (!boothsc.isNull(19)){
            	b.subPlaceId = boothsc.getLong(19);
            }
            if (!boothsc.isNull(16)){
            	b.primaryExhibitorId = boothsc.getString(16);
            }
            if (boothsc.getString(15) != null){
                b.type = boothsc.getString(15);
            }else{
                b.type = "";
            }
            // Resolves the start and destination ids requested before loading into booth objects,
            // matching by rowid.
            if (b.rowid == initialBoothId){
                initialBooth = b;
            }
            if (b.rowid == destinationBoothId){
                destinationBooth = b;
            }
            if (!boothsc.isNull(18)){
                b.actionUrl = boothsc.getString(18);
            }
            boothNumbers.put(b.rowid, b);
        }
        // Runs before the booths array exists; focusOnBooth needs only the booth bounds and the
        // zoom limits.
        if (initialBooth != null){
            focusOnBooth(initialBooth);
        }
        boothsc.close();
		
		// The map's values come out in no particular order, so sorting by z is what fixes both
		// drawing order and hit-test priority.
		booths = new Booth[boothNumbers.size()];

		int i = 0;
		for (Booth b : boothNumbers.values()){
			booths[i++] = b;
		}
		Arrays.sort(booths, new Comparator<Booth>(){
			public int compare(Booth lhs, Booth rhs) {
				return new Long(lhs.z).compareTo(rhs.z);
			}
		});
		
        // Vertices are read only for non-rectangular booths, ordered by booth and orderNumber, so
        // each booth's points list is in polygon order for drawBooth.
        boothsc = db.rawQuery("SELECT boothId, x, y, orderNumber FROM boothCoordinates INNER JOIN booths ON booths.rowid = boothId WHERE booths.isRectangular = 0 AND booths.placeId = ? ORDER BY boothId, orderNumber", new String[]{Long.toString(place.id)});

        while (boothsc.moveToNext()){
            Booth b = boothNumbers.get(boothsc.getLong(0));
            if (b != null){
                if (b.points == null){
                    b.points = new ArrayList<Point>();
                }
                b.points.add(new Point(boothsc.getFloat(1), boothsc.getFloat(2)));
            }
        }
        boothsc.close();


        // Each row links a booth to one exhibitor server id. A booth with several exhibitors
        // collects them all in its exhibitorIds set, which drives selection, bookmark, filter and
        // visited colours.
        Cursor exhibitorsc = db.rawQuery("SELECT booths.rowid, exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid INNER JOIN booths ON booths.rowid = boothExhibitors.boothId WHERE booths.placeId = ?", new String[]{Long.toString(place.id)});

        while (exhibitorsc.moveToNext()){
            Booth b = boothNumbers.get(exhibitorsc.getLong(0));
            if (b != null){
                if (b.exhibitorIds == null){
                    b.exhibitorIds = new HashSet<String>();
                }
                b.exhibitorIds.add(exhibitorsc.getString(1));
            }
        }
		exhibitorsc.close();
        
        // Caption rectangles are computed in parallel on the pool. getTile reads captionRect when
        // it draws a caption.
        for (final Booth b : this.booths){
        	this.threadPoolExecutor.execute(new Runnable(){
        		public void run() {
        			b.calculateCaptionRect();
        		}
        	});
        }
        
        for (PlaceWatermark w : placeWatermarkList) {
			w.logSponsorLogoDisplayedStat(getContext());
		}
        this.drawBackground = false;
        // A cached background is used at once. If it is not yet on disk, the view registers for
        // imageCached and draws without a background until the download completes.
        if (this.place.backgroundImageURL != null){
            this.backgroundImageUrl = this.place.backgroundImageURL;
        	background = ImageCaching.imageForURL(this.getContext(), this.place.backgroundImageURL, false);
            this.drawBackground = background != null;
            
        	if (background == null){
        		this.backgroundImageCached = false;
                ImageCaching.addDelegate(this, this.backgroundImageUrl);
        	}else{
        		backgroundImageCached = true;
        	}
        }
        
        // The background size sets the map size. For example, a 2048-pixel-wide image with
        // backgroundImageScale 2 makes mapWidth 1024 map units, replacing the booth-derived
        // extent.
        if (background != null){
        	float bgImageWidth = (float) (background.getWidth()/this.place.backgroundImageScale);
        	float bgImageHeight = (float) (background.getHeight()/this.place.backgroundImageScale);
	    	this.mapWidth = bgImageWidth;
	    	this.mapHeight = bgImageHeight;
        }
        this.nonBGWidth = mapWidth;
        this.nonBGHeight = mapHeight;
        
        // Runnable.run is called directly, so setupRouting and then findPlaceExits execute on the
        // calling thread and finish before loadPlace returns.
        new Thread(new Runnable(){
        	public void run(){
        		setupRouting();
        	}
        }).run();
        
        new Thread(new Runnable(){
        	public void run(){
        		findPlaceExits();
        	}
        }).run();
      
        // Only GPS-located places take an initial position from the provider; other places wait
        // for newLocation.
        if (this.place.locationTechnology != null && this.place.locationTechnology.equals("gps")){
        	this.currentMapLocation = MapsLocationProvider.getInstance(this.getContext()).getCurrentLocation();
        }
    }

    synchronized void calculateCaptionRects(){
    }



    /**
     * Zoom limits depend on the view size, so they are computed on the first layout only (old
     * width 0). The view then centres the start booth, or shows the whole map at minimum zoom.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldw == 0){
            minZoomLevel = getMinZoom();
            maxZoomLevel = getMaxZoom();
            if (initialBooth != null){
                focusOnBooth(initialBooth);
            }else{
                zoomLevel = minZoomLevel;
                this.constrainMap();
            }
        }
    }

    /**
     * Aims for the midpoint between the zoom limits, then adjusts so the booth fills between 5%
     * and half of the view. Example: limits 0.5 and 96 give 48.25. A 20-unit-wide booth would be
     * 965 pixels wide, more than half of an 800 by 600 view. A 20 by 20 booth therefore gets
     * min(400/20, 300/20) = 15, which is then clamped to the limits.
     */
    public void focusOnBooth(Booth b){
        // Start from the zoom level halfway between the min and max zoom

        double newWidth = b.boundsWidth;
        double newHeight = b.boundsHeight;
        double maxZoom = maxZoomLevel;
        double minZoom = minZoomLevel;

        double idealScale = (maxZoom + minZoom) / 2;
        double newZoom = idealScale;

        // if at that scale the booth is under 5% of the view, that's too small - use 5% instead
        if ((idealScale * newWidth) < this.getWidth() * 0.05 || (idealScale * newHeight) < this.getHeight() * 0.05){
            newZoom = Math.min((this.getWidth() * 0.05) / newWidth, (this.getHeight() * 0.05) / newHeight);
        }
        // if at that scale it's bigger than half the view, that's too big - use half the view instead
        else if ((idealScale * newWidth) > this.getWidth() / 2 || (idealScale * newHeight) > this.getHeight() / 2){
            newZoom = Math.min((this.getWidth() / 2) / newWidth, (this.getHeight() / 2) / newHeight);
        }
        zoomLevel = this.constrainZoom((float) newZoom);
        this.constrainMap();

        // Scrolls so the booth's centre, in virtual pixels, sits at the centre of the view.
        this.setOffsetX((int) (((b.boundsX + b.boundsWidth/2) - place.offsetX) * zoomLevel) - this.getWidth()/2);
        this.setOffsetY((int) (((b.boundsY + b.boundsHeight/2) - place.offsetY) * zoomLevel) - this.getHeight()/2);
    }

    /**
     * Virtual size is map size times zoom. For example, a 1024-unit map at zoom 2 scrolls over
     * 2048 virtual pixels. Both zoom buttons are refreshed from the new level.
     */
    private void constrainMap(){
        this.setVirtualWidth((int)(this.mapWidth * zoomLevel));
        this.setVirtualHeight((int)(this.mapHeight * zoomLevel));
        mZoomButtonsController.setZoomOutEnabled(this.canZoomOut());
        mZoomButtonsController.setZoomInEnabled(this.canZoomIn());
    }


    /**
     * Clamps to the current limits; for example, with a maximum of 96 a request for 120 returns
     * 96.
     */
    private float constrainZoom(float zoom){
        if (zoom > maxZoomLevel){
            zoom = maxZoomLevel;
        }else if (zoom < minZoomLevel){
            zoom = minZoomLevel;
        }
        return zoom;
    }

    /**
     * Forces full opacity on a 24-bit colour, so 0xcccccc becomes 0xffcccccc.
     */
    private Paint paintedColor(int color){
        Paint p = new Paint();
        p.setColor(0xff000000 | color);
        p.setStyle(Paint.Style.FILL);
        return p;
    }


    /**
     * boothBorderPaint doubles as the initialised flag, so the paints and text heights are built
     * once and reused by every tile.
     */
    void initializePaints(){
        if (boothBorderPaint == null){
            boothBorderPaint = new Paint();
            boothBorderPaint.setColor(Color.BLACK);
            boothBorderPaint.setStyle(Paint.Style.STROKE);

            defaultBoothPaint = this.paintedColor(SyncEngine.colorNamed(this.getContext(), "normalBoothColor", 0xcccccc));

            boothTextSmall = new TextPaint();
            boothTextSmall.setColor(Color.BLACK);
            boothTextSmall.setTextSize(8.0f);
            boothTextSmall.setAntiAlias(true);

            boothTextMedium = new TextPaint();
            boothTextMedium.setColor(Color.BLACK);
            boothTextMedium.setTextSize(11.0f);
            boothTextMedium.setAntiAlias(true);

            boothTextLarge = new TextPaint();
            boothTextLarge.setColor(Color.BLACK);
            boothTextLarge.setTextSize(14.0f);
            boothTextLarge.setAntiAlias(true);

            boothTextXLarge = new TextPaint();
            boothTextXLarge.setColor(Color.BLACK);
            boothTextXLarge.setTextSize(17.0f);
            boothTextXLarge.setAntiAlias(true);

            boothText2XL = new TextPaint();
            boothText2XL.setColor(Color.BLACK);
            boothText2XL.setTextSize(21.0f);
            boothText2XL.setAntiAlias(true);

            boothText3XL = new TextPaint();
            boothText3XL.setColor(Color.BLACK);
            boothText3XL.setTextSize(24.0f);
            boothText3XL.setAntiAlias(true);


            textPaints = new TextPaint[]{boothText3XL, boothText2XL, boothTextXLarge, boothTextLarge, boothTextMedium, boothTextSmall};
            textHeights = new float[]{-boothText3XL.ascent() + boothText3XL.descent(), -boothText2XL.ascent() + boothText2XL.descent(), -boothTextXLarge.ascent() + boothTextXLarge.descent(), -boothTextLarge.ascent() + boothTextLarge.descent(), -boothTextMedium.ascent() + boothTextMedium.descent(), -boothTextSmall.ascent() + boothTextSmall.descent()};
        }
    }


    /**
     * A backgroundColor of -2 means the booth is not drawn. Polygon booths reuse one Path per
     * booth, rewound and rebuilt in tile pixels on each call. A booth without points produces an
     * empty path.
     */
    private void drawBooth(Booth b, float wScale, Canvas c, Paint p, float offsetX, float offsetY){
        if (b.backgroundColor != -2) {
            if (b.isRectangular){
                c.drawRect((b.boundsX - this.place.offsetX) * wScale - offsetX, (b.boundsY - this.place.offsetY) * wScale - offsetY, (b.boundsX + b.boundsWidth - this.place.offsetX) * wScale - offsetX, (b.boundsY + b.boundsHeight - this.place.offsetY) * wScale - offsetY, p);
            } else {
                if (b.path == null) {
                    b.path = new Path();
                }
                b.path.rewind();
                boolean first = true;
                if (b.points != null) {
                    for (Point pt : b.points) {
                        if (first) {
                            first = false;
                            b.path.moveTo((pt.x - this.place.offsetX) * wScale - offsetX, (pt.y - this.place.offsetY) * wScale - offsetY);
                        } else {
                            b.path.lineTo((pt.x - this.place.offsetX) * wScale - offsetX, (pt.y - this.place.offsetY) * wScale - offsetY);
                        }
                    }
                }
                c.drawPath(b.path, p);
            }
        }
    }
    /**
     * Greedily adds words to the current line while the line fits, counting lines against height
     * divided by line height. A single line is decided by measuring the whole text. A word wider
     * than the width keeps ending empty lines until the line limit is reached, which returns
     * false.
     */
    boolean willTextFitInSize(String text, TextPaint tp, float width, float height){
        String lineText = "";
        String[] words = text.split(" ");
        final float lineHeight = -tp.ascent() + tp.descent();
        int maxNumberOfLines = (int)(height / lineHeight);
        if ((maxNumberOfLines == 0) || (maxNumberOfLines == 1 && tp.measureText(text) > width)){
        	return false;
        }else if (maxNumberOfLines == 1 && tp.measureText(text) <= width){
        	return true;
        }
        int lineCount = 0;
        int index = 0;
        while (index < words.length) {
            if (lineCount >= maxNumberOfLines){
                return false;
            }
            if (tp.measureText(lineText + " " + words[index]) <= width) {
                lineText += " " + words[index++];
            } else {
                lineCount++;
                lineText = "";
            }
        }
        return true;

    }
    
    /**
     * Uses the same greedy wrapping as willTextFitInSize, drawing each full line when the next
     * word would overflow. Each line is shifted down by its index times the line height, measured
     * from the top via the ascent.
     */
    void drawTextInCanvas(String text, Canvas c, TextPaint tp, float x, float y, float width){
        String lineText = "";
        String[] words = text.split(" ");
        final float lineHeight = -tp.ascent() + tp.descent();
        int lineCount = 0;
        int index = 0;
        while (index < words.length) {
            if (tp.measureText(lineText + " " + words[index]) <= width) {
                lineText += " " + words[index++];
            } else {
                c.drawText(lineText, x, y - tp.ascent() + (lineCount * lineHeight), tp);
                lineCount++;
                lineText = "";
            }
        }
        c.drawText(lineText, x, y - tp.ascent() + (lineCount * lineHeight), tp);

    }

    /**
     * Shared with onDraw, which scales drawingCache through m during a pinch.
     */
    Matrix m = new Matrix();
    Paint p = new Paint();

    /**
     * Synchronized on the view, so only one tile renders at a time and the booth Path objects that
     * drawBooth rewinds are never rebuilt by two renders at once. Tile (x, y) covers virtual
     * pixels from x * 256, and everything is drawn relative to that corner.
     */
    synchronized Drawable getTile(int x, int y, Drawable oldDrawable){
        Drawable ret;
        Bitmap bmp;
        initializePaints();

        if (oldDrawable != null){
            bmp = ((BitmapDrawable)oldDrawable).getBitmap();
        }else{
            // A recycled tile reuses its old bitmap; new tiles use 16-bit ARGB_4444 to reduce
            // memory. Each tile starts filled with opaque white.
            bmp = Bitmap.createBitmap(this.getTileSize(), this.getTileSize(), Bitmap.Config.ARGB_4444);
        }
        Canvas c = new Canvas(bmp);

        c.drawARGB(0xff, 0xff, 0xff, 0xff);

        int offsetX = x * this.getTileSize();
        int offsetY = y * this.getTileSize();
        Rect screenRect = new Rect();
        Rect scaledScreenRect = new Rect();
        // The source rectangle in image pixels is tile offset times backgroundImageScale divided
        // by zoom. For example, tile x = 2 at zoom 2 with scale 1 starts at image pixel 256 and
        // spans 128 pixels, which are stretched to fill the 256-pixel tile.
        if (drawBackground){
	        BitmapShader bs = new BitmapShader(background, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	        Paint p = new Paint();
	        p.setShader(bs);
        	int left = (int)((offsetX * place.backgroundImageScale)/zoomLevel);
            int top = (int)((offsetY * place.backgroundImageScale)/zoomLevel);
            int dim = (int)((getTileSize() * place.backgroundImageScale)/zoomLevel);
            screenRect.set(left, top, left + dim, top + dim);
            
            scaledScreenRect.set(0, 0, getTileSize(), getTileSize());
            c.drawBitmap(background, screenRect, scaledScreenRect, p);
        }
        

        float wScale = this.zoomLevel;

        // The tile's area in map units, including the place offset, used to skip booths whose
        // bounds miss the tile.
        float viewLeft = offsetX / wScale + this.place.offsetX;
        float viewTop = offsetY / wScale + this.place.offsetY;
        float viewSize = this.getTileSize() / wScale;
        
        // Watermark images are loaded from the image cache. A cache miss requests a download, and
        // the watermark appears on a later render. The default rectangle is converted to tile
        // pixels like booth coordinates.
        if (placeWatermarkList != null) {
        	for (PlaceWatermark placeWatermark : placeWatermarkList) {
				
        		Bitmap watermarkImage = null;
        		if (placeWatermark.getImageURL() != null){
	        		watermarkImage = ImageCaching.imageForURL(this.getContext(), placeWatermark.getImageURL(), false);
					if (watermarkImage == null){
						ImageCaching.cacheURL(getContext(), placeWatermark.getImageURL(), null);
					}
        		}
				RectF rect = placeWatermark.getDefaultRect();
				rect.top = (rect.top - this.place.offsetY) * wScale - offsetY;
				rect.bottom = (rect.bottom - this.place.offsetY) * wScale - offsetY;
				rect.left = (rect.left - this.place.offsetX) * wScale - offsetX;
				rect.right = (rect.right - this.place.offsetX) * wScale - offsetX;
				
				float endY = rect.top + rect.height()/2;

				RectF imageRect = null;
				RectF finalImageRect = null;
				if (watermarkImage != null) {
					// The image is scaled to fit within 90% of the watermark rectangle without
					// enlarging (scale at most 1), centred, drawn with the watermark's opacity,
					// then recycled.
					float scale = Math.min(1.0f, 0.9f * (rect.width()) / watermarkImage.getScaledWidth(c));
					scale = Math.min(scale, (0.9f * (rect.height() - 0) / watermarkImage.getScaledHeight(c)));
					float width = watermarkImage.getScaledWidth(c) * scale;
					float height = watermarkImage.getScaledHeight(c) * scale;
					imageRect = new RectF(rect.left, 
							rect.top, 
							rect.left + width,
							rect.top + height);
					finalImageRect = new RectF(imageRect);
					finalImageRect.left = finalImageRect.left + (rect.width() - imageRect.width())/2;
					finalImageRect.top = finalImageRect.top + (rect.height()- imageRect.height())/2;
					finalImageRect.right = finalImageRect.right + (rect.width() - imageRect.width())/2;
					finalImageRect.bottom = finalImageRect.bottom + (rect.height() - imageRect.height())/2;
					
					Paint imageAlphaPaint = new Paint();
					imageAlphaPaint.setAlpha((int) (placeWatermark.opacity * 255));
					c.drawBitmap(watermarkImage, null, finalImageRect, imageAlphaPaint);
					endY = finalImageRect.bottom;
					watermarkImage.recycle();
				}
				c.save();
				c.translate(rect.left, endY);
				c.restore();
			}
        }

        // Booths that intersect the tile's map-space square are drawn; all others are skipped.
        for (Booth b: booths){
            if (b.boundsX < viewLeft + viewSize && (b.boundsX + b.boundsWidth) > viewLeft &&
                    b.boundsY < viewTop + viewSize && (b.boundsY + b.boundsHeight) > viewTop){
            	
            	boolean selected = false;
            	boolean bookmarked = false;
            	boolean filtered = false;
            	boolean visited = false;
            	
            	// A booth counts as selected when it holds the selected exhibitor, or when it is
            	// the start or destination booth.
            	if (this.selectedExhibitor != null && b.exhibitorIds != null && b.exhibitorIds.contains(this.selectedExhibitor)){
            		selected = true;
            	}else if (initialBooth == b){
            		selected = true;
            	}else if (destinationBooth == b){
            		selected = true;
            	}
            			
            	if (bookmarks != null && b.exhibitorIds != null){
            		for (String id : b.exhibitorIds){
            			if (bookmarks.contains(id)){
            				bookmarked = true;
            		        break;
            			}
            		}
            	}
            	if (filters != null && b.exhibitorIds != null){
            		for (String id : b.exhibitorIds){
            			if (filters.contains(id)){
            				filtered = true;
            		        break;
            			}
            		}
            	}
            	if (this.visited != null && b.exhibitorIds != null){
            		for (String id : b.exhibitorIds){
            			if (this.visited.contains(id)){
            				visited = true;
            		        break;
            			}
            		}
            	}
            	// Colour priority: selected, then room, filtered, visited, bookmarked, the booth's
            	// own colour when it is 0 or more, and otherwise the default booth colour. Drawing
            	// a selected booth also sets anyBoothSelected, which narrows which taps are
            	// handled.
            	Paint boothPaint = defaultBoothPaint;
            	if (selected){
            		anyBoothSelected = true;
            		boothPaint = paintedColor(SyncEngine.colorNamed(this.getContext(), "highlightedBoothColor", 15269888));
            	}else if (b.type.equalsIgnoreCase("room")) {
            		boothPaint = paintedColor(SyncEngine.colorNamed(this.getContext(), "normalRoomColor", 0xffa500));
				}else if (filtered){
            		boothPaint = paintedColor(SyncEngine.colorNamed(this.getContext(), "filteredBoothColor", 12665857));
            	}else if (visited){
            		boothPaint = paintedColor(SyncEngine.colorNamed(this.getContext(), "visitedBoothColor", 3465728));
            	}else if (bookmarked){
            		boothPaint = paintedColor(SyncEngine.colorNamed(this.getContext(), "favoritedBoothColor", 16772652));
            	}else if (b.backgroundColor >= 0){
            		boothPaint = paintedColor(b.backgroundColor);
            	}
            	
            	if (b.backgroundColor != -2) {
	            	this.drawBooth(b, wScale, c, boothPaint, offsetX, offsetY);
	                // Captions are drawn only when the caption area is over 40 pixels wide and
	                // taller than one line at the 17-point size, so small booths at low zoom show
	                // no text.
	                if ((b.captionWidth * wScale) > 40 && (b.captionHeight * wScale) > textHeights[2]){
	                	
	                	Bitmap image = null;
	                	if (b.image != null){
	                		image = ImageCaching.imageForURL(this.getContext(), b.image, false);
							if (image == null){
								ImageCaching.cacheURL(getContext(), b.image, null);
							}
	                	}
	                	
	                	String text = b.fullCaption;
	                	RectF rect = new RectF(b.captionRect);
	                    rect.top = (rect.top - this.place.offsetY) * wScale - offsetY;
	                    rect.bottom = (rect.bottom - this.place.offsetY) * wScale - offsetY;
	                    rect.left = (rect.left - this.place.offsetX) * wScale - offsetX;
	                    rect.right = (rect.right - this.place.offsetX) * wScale - offsetX;
	                    
	                    // When the booth has an image, only the top half of the caption area is
	                    // used to test whether the text fits, leaving room for the image.
	                    RectF sizeTestRect = new RectF(rect.left, rect.top, rect.right, (image != null ? rect.top + rect.height()/2 : rect.bottom));
	                    StaticLayout layout = null;
	                    // Tries the full caption at each size from largest to smallest. If none
	                    // fits, it tries requiredCaption instead; if that also fails, no text is
	                    // drawn.
	                    TextPaint textPaint = getTextPaintForCaptionInSize(text, sizeTestRect);
	                    if (textPaint == null && b.requiredCaption != null){
	                    	textPaint = getTextPaintForCaptionInSize(b.requiredCaption, sizeTestRect);
	                    	text = b.requiredCaption;
	                    }
	                    if (textPaint != null) {
	                    	layout = new StaticLayout(text, textPaint,  (int)rect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
	                    }
						// endY is where the text would start if vertically centred. When an image
						// is drawn, endY moves to the image's bottom so the text sits directly
						// below it.
						float endY = rect.top + (rect.height()/2 - (layout != null ? layout.getHeight()/2 : 0));
	
						RectF imageRect = null;
						RectF finalImageRect = null;
						// The image is scaled to 90% of the width and of the height left after the
						// text, never enlarged, and centred in the remaining space together with
						// the text block. It is recycled after drawing.
						if (image != null) {
							float scale = Math.min(1.0f, 0.9f * (rect.width()) / image.getScaledWidth(c));
							scale = Math.min(scale, (0.9f * (rect.height() - (layout != null ? layout.getHeight() : 0)) / image.getScaledHeight(c)));
							float width = image.getScaledWidth(c) * scale;
							float height = image.getScaledHeight(c) * scale;
							imageRect = new RectF(rect.left, 
									rect.top, 
									rect.left + width,
									rect.top + height);
							finalImageRect = new RectF(imageRect);
							finalImageRect.left = finalImageRect.left + (rect.width() - imageRect.width())/2;
							finalImageRect.top = finalImageRect.top + (rect.height()- imageRect.height() - (layout != null ? layout.getHeight() : 0))/2;
							finalImageRect.right = finalImageRect.right + (rect.width() - imageRect.width())/2;
							finalImageRect.bottom = finalImageRect.bottom + (rect.height() - imageRect.height() - (layout != null ? layout.getHeight() : 0))/2;
							c.drawBitmap(image, null, finalImageRect, null);
							endY = finalImageRect.bottom;
							image.recycle();
						}
	                    if (layout != null){
	                    	c.save();
	                    	if (image != null){
	                    		c.translate(rect.left, endY);
	                    	}else{
	                    		c.translate(rect.left, rect.top);
	                    	}
	                    	layout.draw(c);
	                    	c.restore();
	                    }
	                }
	                // The outline is drawn last with the stroke paint, so it stays visible over
	                // the fill and the caption.
	                this.drawBooth(b, wScale, c, boothBorderPaint, offsetX, offsetY);
            	}
            }
        }

		// Notes are drawn only when the user setting and the feature flag both allow them.
		SharedPreferences prefs = ShellUtils.getSharedPreferences(getContext(), "Prefs", Context.MODE_PRIVATE);
        if (prefs.getBoolean("showNotesOnMaps", true) && SyncEngine.isFeatureEnabled(this.getContext(), "mapsAllowDropNotes", true)){
        	this.loadMapNotes(c, offsetX, offsetY);
        }
      
        // Each exit point with known coordinates gets a rounded square. It uses the previous-exit
        // colour for the point the user came from, the one-way colour when the first matching
        // connection is one-way and ends here, and the normal exit colour otherwise.
        if (this.placeExits != null){
            for (String pointId : placeExits.keySet()){
                RoutePoint point = this.routePoints.get(pointId);
                if (point != null){
                	
                    RouteConnection[] matches = RouteConnection.getRouteConnectionsMatching(this.getContext(), " WHERE startPlaceId <> endPlaceId AND (startPointId = ? or endPointId = ?)", new String[]{pointId, pointId});
                    
                    Point p = new Point((point.coordinateX - this.place.offsetX) * wScale - offsetX, (point.coordinateY - this.place.offsetY) * wScale - offsetY);
                    Paint fillPaint = new Paint();
                    if (pointId.equals(fromExitPointId)){
                        fillPaint.setColor(SyncEngine.colorNamed(this.getContext(), "previousExitBackgroundColor", 0xffa0a000));
                    }else if (matches.length > 0 && matches[0].oneWay && matches[0].endPointServerId.equals(pointId)){
                    	fillPaint.setColor(SyncEngine.colorNamed(this.getContext(), "oneWayExitBackgroundColor", 0xff808080));
                    }else{
                    	fillPaint.setColor(SyncEngine.colorNamed(this.getContext(), "exitBackgroundColor", 0xff004000));
                    }
                    fillPaint.setStyle(Paint.Style.FILL);
                    fillPaint.setAntiAlias(true);
                    
                    RectF rect = new RectF();
                    float density = this.getContext().getResources().getDisplayMetrics().densityDpi / 160f;
                    rect.set(p.x - EXIT_ICON_SIZE*density, p.y - EXIT_ICON_SIZE*density, p.x + EXIT_ICON_SIZE*density, p.y + EXIT_ICON_SIZE*density);
                    int resId = R.drawable.icon_exit;
                    // The icon image follows the exit type, defaulting to the generic exit icon.
                    // It is decoded about 10 pixels smaller than the square, inset by 5 dp, and
                    // recycled after drawing.
                    if ("escalator".equals(point.exitType)){
                    	resId = R.drawable.icon_escalator;
                    }else if ("stairs".equals(point.exitType)){
                    	resId = R.drawable.icon_stairs;
                    }else if ("elevator".equals(point.exitType)){
                    	resId = R.drawable.icon_elevator;
                    }
                    Bitmap exitIcon = Utils.decodeSampledBitmapFromResource(this.getContext().getResources(), resId, (int)rect.width() - 10, (int)rect.height() - 10);
                    c.drawRoundRect(rect, 5 * density, 5 * density, fillPaint);

                    rect.inset(5 * density, 5 * density);
                    c.drawBitmap(exitIcon, null, rect, null);
                    exitIcon.recycle();
                }
                
            }
        }        
        // Only route nodes in this place are drawn. When the next node lies in another place,
        // moveTo is set, so the next node here starts a new subpath instead of joining across
        // places.
        if (this.route != null && this.route.points != null){
            
        	Path p = new Path();
        	Paint fillPaint = new Paint();
        	fillPaint.setColor(SyncEngine.colorNamed(this.getContext(), "routeColor", Color.argb(0xff, 0x1a, 0xb5, 0x1a)));
        	fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        	fillPaint.setStrokeWidth(4);
        	fillPaint.setShadowLayer(1, 0, 0, Color.GRAY);
        	fillPaint.setAntiAlias(true);
        	
        	Paint trianglePaint = new Paint(fillPaint);
        	trianglePaint.setStyle(Paint.Style.FILL);
        	boolean moveTo = true;
        	ArrayList<Point> points = new ArrayList<Point>();
        	for (int i = 0; i < route.points.size(); i++) {
        		MapRouteNode node = route.points.get(i);
        	
				if (node.placeServerId.equals(this.place.serverId)) {
					Point start = new Point((node.point.coordinateX - this.place.offsetX) * wScale - offsetX, (node.point.coordinateY - this.place.offsetY) * wScale - offsetY);
					if (moveTo) {
						// The points list receives the start of each subpath and the route's final
						// node; each gets a filled circle of radius 8.
						points.add(start);
						p.moveTo(start.x,  start.y);
						moveTo = false;
					} else {
						p.lineTo(start.x, start.y);
						if (node.equals(route.points.get(route.points.size() - 1))) {
							points.add(start);
						}
						else {
							// For each segment whose next node is also in this place, a triangle
							// is added at the segment's midpoint. Its base points back toward
							// node1, and its tip sits at the midpoint pointing toward node2. The
							// path then moves back to node1 so the next lineTo continues the route
							// line.
							if (i + 1 < route.points.size()) {
								MapRouteNode nextNode = route.points.get(i + 1);
								if (nextNode.placeServerId.equals(this.place.serverId)) {
									Point node1 = new Point((node.point.coordinateX - this.place.offsetX) * wScale - offsetX, (node.point.coordinateY - this.place.offsetY) * wScale - offsetY);
									Point node2 = new Point((nextNode.point.coordinateX - this.place.offsetX) * wScale - offsetX, (nextNode.point.coordinateY - this.place.offsetY) * wScale - offsetY);
									
									Point midPoint = this.getMidPoint(node1, node2);
									float arrowHeight = 10;
									float arrowWidth = 10;
									// theta is the angle from the midpoint toward node1. The two
									// base corners lie 10 pixels along that direction, offset 5
									// pixels on each side perpendicular to it.
									float theta = (float) Math.atan2(node1.y - midPoint.y, node1.x - midPoint.x);
									float sinTheta = (float) Math.sin(theta), cosTheta = (float) Math.cos(theta);
									p.moveTo(midPoint.x, midPoint.y);
									p.lineTo(midPoint.x + (arrowHeight * cosTheta - arrowWidth/2 * sinTheta), midPoint.y + (arrowHeight * sinTheta + arrowWidth/2 * cosTheta));
									p.lineTo(midPoint.x + (arrowHeight * cosTheta + arrowWidth/2 * sinTheta), midPoint.y - (arrowWidth/2 * cosTheta - arrowHeight * sinTheta));
									p.moveTo(node1.x, node1.y);
								}
								else {
									moveTo = true;
								}
							}
						}
					}
					
				}
			}
        	
        	// The copy is filled without a stroke, so the arrow triangles are solid over the
        	// 4-pixel route line.
        	Path trianglePath = new Path(p);
        	c.drawPath(p, fillPaint);
        	c.drawPath(trianglePath, trianglePaint);
        	for (Point point : points) {
            	c.drawCircle(point.x, point.y, 8, fillPaint);
            }
        	
        }
        // With a route, Start and End bubbles mark the start and destination booths when they
        // belong to this place. Without a route, a You Are Here bubble appears under the start
        // booth only after showYouAreHere has been set.
        if (this.route != null) {
			if (initialBooth != null
					&& initialBooth.placeServerId.equals(this.place.serverId)) {
				String initialBoothNote = SyncEngine.localizeString(this.getContext(), "Start", "Start", CAPTION_CONTEXT);
				this.drawInfoBubbleWithString(
						initialBoothNote,
						initialBooth, c, wScale, offsetX, offsetY);
			}
			if (destinationBooth != null
					&& destinationBooth.placeServerId
							.equals(this.place.serverId)) {
				String destinationBoothNote = SyncEngine.localizeString(this.getContext(), "End", "End", CAPTION_CONTEXT);
				this.drawInfoBubbleWithString(
						destinationBoothNote,
						destinationBooth, c, wScale, offsetX,
						offsetY);
			}
		}
		else if (initialBooth != null && showYouAreHere && initialBooth.placeServerId.equals(this.place.serverId)){
            this.drawInfoBubbleWithString(SyncEngine.localizeString(this.getContext(), "You Are Here", "You Are Here", CAPTION_CONTEXT), initialBooth, c, wScale, offsetX, offsetY);
        }
        if (oldDrawable != null){
            ret = oldDrawable;
        }else{
            ret = new BitmapDrawable(bmp);
        }
        
        return ret;
    }
    
    public Point getMidPoint(Point node1, Point node2) {
		
		return new Point((node1.x + node2.x)/2, (node1.y+node2.y)/2);
	}
    
    /**
     * Zooms in around the point at the centre of the view.
     */
    public void zoomIn(){
    	this.zoomIn((getOffsetX() + getWidth()/2), (getOffsetY() + getHeight()/2));
    }
    
    /**
     * (x, y) is in virtual pixels at the current zoom and becomes the new view centre. Example:
     * zoom 2 doubled to 4 with x = 500 in a 400-pixel-wide view gives offset 500 / 2 * 4 - 200 =
     * 800. The zoom doubles, capped at the maximum, and nothing happens at the maximum.
     */
    public void zoomIn(float x, float y){
        if (zoomLevel != maxZoomLevel){
            float newZoomLevel = zoomLevel * 2;
            if (newZoomLevel > maxZoomLevel){
                newZoomLevel = maxZoomLevel;
            }
        
	            float offsetX = x / zoomLevel * newZoomLevel - getWidth()/2;
	            float offsetY = y / zoomLevel * newZoomLevel - getHeight()/2;
	            // The icon size test uses the zoom level before the change.
	            if (!this.useSmallIcon()){
	            	mapNoteIconScale += ICON_SCALE_INCREMENT; 
	            }
        
            zoomLevel = newZoomLevel;
            constrainMap();
            setOffsetX((int) offsetX);
            setOffsetY((int) offsetY);

            clearCache();
            invalidate();
        }
    }
    
    public boolean canZoomIn() {
        return (zoomLevel < maxZoomLevel);
    }

    public boolean canZoomOut() {
        return (zoomLevel > minZoomLevel);
    }
    
    /**
     * Halves the zoom, never going below the minimum, and keeps the current view centre fixed. It
     * returns false with no change when already at the minimum.
     */
    public boolean zoomOut(){
        if (zoomLevel > minZoomLevel){
            float newZoomLevel = Math.max(minZoomLevel, zoomLevel / 2);
            float offsetX = ((getOffsetX() + getWidth()/2) / zoomLevel * newZoomLevel - getWidth()/2);
            float offsetY = ((getOffsetY() + getHeight()/2) / zoomLevel * newZoomLevel - getHeight()/2);
            setOffsetX((int) offsetX);
            setOffsetY((int) offsetY);
            
            if (!this.useSmallIcon()){
            	mapNoteIconScale -= ICON_SCALE_INCREMENT;
            }
            
            zoomLevel = newZoomLevel;
            constrainMap();
            clearCache();
            this.invalidate();
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Sets only the level; virtual size, offsets and buttons are not updated here.
     */
    public void zoomOutFully(){
        zoomLevel = minZoomLevel;
    }

    /**
     * (x, y) becomes virtual pixels by adding the scroll offset. With notes enabled, a booth press
     * offers Set as Current Location when no start is known, or Route to Here plus Set as Current
     * Location when routing is on and the booth is not the start. A press that adds neither goes
     * straight to the note confirmation.
     */
    public void onLongPress(MotionEvent e){
        if (!scaleInProgress){
            List<String> dialogOptions = new ArrayList<String>();
            float x = e.getX() + this.getOffsetX();
            float y = e.getY() + this.getOffsetY();
            
            Booth b = getBoothAt(x, y);
            if (SyncEngine.isFeatureEnabled(this.getContext(), "mapsAllowDropNotes", true)) {
	            	boolean routeOpt = false;
	            	if (initialBooth == null && initialBoothId == 0 && currentMapLocation == null && b != null){
	            		dialogOptions.add(SyncEngine.localizeString(this.getContext(), "Set as Current Location", "Set as Current Location", CAPTION_CONTEXT));
	            		routeOpt = true;
	            	}else if (this.isRoutingEnabled && b != null && b != initialBooth){
	            		if (b != destinationBooth){
	            			dialogOptions.add(SyncEngine.localizeString(this.getContext(), "Route to Here", "Route to Here", CAPTION_CONTEXT));
	            		}
	            		dialogOptions.add(SyncEngine.localizeString(this.getContext(), "Set as Current Location", "Set as Current Location", CAPTION_CONTEXT));
	            		routeOpt = true;
	            	}
	            	if (!routeOpt){
	            		this.onDropANoteSelected(x, y, true);
		            	super.onLongPress(e);
		            	return;
	            	}
	                dialogOptions.add(SyncEngine.localizeString(this.getContext(), "Drop A Note", "Drop A Note", CAPTION_CONTEXT));
            } else {
                // With notes disabled and no start known, pressing a booth selects it as the start
                // immediately. With routing on, a known location routes straight to the booth;
                // otherwise the two routing choices are offered, unless the booth is already the
                // start or destination.
                if (b != null){
                	//handle booth select.
                	if (!SyncEngine.isFeatureEnabled(getContext(), "mapsAllowDropNotes", true)){
	                	if (initialBooth == null && initialBoothId == 0 && currentMapLocation == null){
	                		if (b != null){
	                			initialBooth = b;
	                			anyBoothSelected = true;
		                    	clearCache();
		                    	super.onLongPress(e);
		                    	return;
	                		}
	                	}else if (this.isRoutingEnabled && b != null){
                    		if (currentMapLocation != null) {
                				Booth initial = Booth.loadBoothFromLocation(currentMapLocation);
                				new FMDatabaseConveniences.GetRouteTask(this, false).execute(new Booth[]{initial, b});
                			}
                			else{
		                    	if (b == this.destinationBooth || b == this.initialBooth){
		                    		return;
		                    	}
		                		dialogOptions.add(SyncEngine.localizeString(this.getContext(), "Route to Here", "Route to Here", CAPTION_CONTEXT));
		                		dialogOptions.add(SyncEngine.localizeString(this.getContext(), "Set as Current Location", "Set as Current Location", CAPTION_CONTEXT));
                			}
		            	}
                	}
                }
            }
            if (!dialogOptions.isEmpty()){
            	this.displayLocationActionDialog(dialogOptions, x, y);
            }
            super.onLongPress(e);
        }
    }
   
    /**
     * Choices are told apart by comparing the chosen text with the same localized strings used to
     * build the list. Route to Here starts from initialBooth, loading it by initialBoothId if
     * needed. The remaining choice makes the booth the start, clears destination and route, and
     * turns on You Are Here.
     */
    private void displayLocationActionDialog(List<String> dialogOptions, final float x, final float y){
    	final Booth b = this.getBoothAt(x, y);
    	final String[] items = new String[dialogOptions.size()];
    	dialogOptions.toArray(items);
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(SyncEngine.localizeString(this.getContext(), "What would you like to do?", "What would you like to do?", CAPTION_CONTEXT));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String title = items[item];
                if (title.equals(SyncEngine.localizeString(getContext(), "Route to Here", "Route to Here", CAPTION_CONTEXT))){
            		Booth initial = initialBooth;
            		destinationBooth = b;
            		if (initial == null){
            			initial = Booth.getBoothMatching(getContext(), " WHERE rowid = ?", new String[]{Long.toString(initialBoothId)});
            		}
        			new FMDatabaseConveniences.GetRouteTask(TileMapView.this, false).execute(new Booth[]{initial, destinationBooth});
                } else if (title.equals(SyncEngine.localizeString(getContext(), "Drop A Note", "Drop A Note", CAPTION_CONTEXT))){
                	onDropANoteSelected(x, y, true);
                } else if (b != null) {
                	initialBooth = b;
            		destinationBooth = null;
            		route = null;
            		showYouAreHere = true;
            		clearCache();
                }
            }
        });
        builder.show();
    }

    /**
     * A translucent ghost pin is shown during the prompt. Cancel or any other dismissal removes
     * it, and the dismiss listener checks drawGhostNote so it is not removed twice. Edit Notes
     * also turns off the tooltip preference and opens the note editor at the point.
     */
    private void confirmNoteDrop(final float x, final float y){
		this.dropGhostNote(x, y);
    	AlertDialog d = new AlertDialog.Builder(getContext()).setTitle(SyncEngine.localizeString(getContext(), "Drop a Note", "Drop a Note", "Maps"))
				.setNegativeButton(SyncEngine.localizeString(getContext(), "Cancel", "Cancel", "Maps"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeGhostNote();
					dialog.dismiss();
				}
			}).setPositiveButton(SyncEngine.localizeString(getContext(), "Edit Notes", "Edit Notes", "Maps"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences prefs = ShellUtils.getSharedPreferences(getContext(), "Prefs", Context.MODE_PRIVATE);
					boolean showToolTip = prefs.getBoolean("showMapNoteTooltip", true); 
					if (showToolTip){
						prefs.edit().putBoolean("showMapNoteTooltip", false).commit();
					}
					removeGhostNote();
					dialog.dismiss();
					dropNote(x, y);
				}
		}).create();
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (drawGhostNote){
					removeGhostNote();
				}
			}
		});
		d.setMessage(SyncEngine.localizeString(getContext(), "MapNotePrompt", "You can make a note at any location on the map. Visit settings to show/hide all notes.", "Maps"));
		d.show();
    }
    
    private void dropGhostNote(float x, float y) {
		this.drawGhostNote = true;
		this.ghostNoteX = x;
		this.ghostNoteY = y;
		redrawMap();
	}
	
	private void removeGhostNote() {
		this.drawGhostNote = false;
		redrawMap();
	}

	/**
	 * With confirm false, the editor opens without a prompt. Both callers in the shown code pass
	 * true.
	 */
	private void onDropANoteSelected(final float x, final float y, boolean confirm){
    	if(confirm){
    		confirmNoteDrop(x, y);
    	}else{
			dropNote(x, y);
    	}
    }
	
	/**
	 * Converts virtual pixels to map units (x / zoom + place offset) and passes the position,
	 * place id and server id to the notes screen. That screen is started for a NOTE_SAVED_RESULT
	 * result, so the hosting activity must be an Activity.
	 */
	private void dropNote(float x, float y) {
		float noteX = x/zoomLevel + this.place.offsetX;
        float noteY = y/zoomLevel + this.place.offsetY;
        
		HashMap<String, String> parameters = new HashMap<String,String>();
        parameters.put("map", Long.toString(this.place.id));
        parameters.put("placeServerId", place.serverId);
        parameters.put("noteX", Float.toString(noteX));
        parameters.put("noteY", Float.toString(noteY));
    	
        Activity tileMapActivity = (Activity) this.getContext();
        Intent notes = Notes.handleNotesActivity(this.getContext(), parameters);
        tileMapActivity.startActivityForResult(notes, NOTE_SAVED_RESULT);
	}

    /**
     * The icon and paint are prepared once per tile. Large icons are pins whose bottom centre
     * marks the note. Small icons are a filled circle with the pencil centred on the note, drawn
     * with source-over blending.
     */
    private void loadMapNotes(Canvas c, float xPos, float yPos){
        if (mapNotes == null) {
            mapNotes = MapNote.getMapNotes(getContext(), place.id);
        }
        if (!mapNotes.isEmpty()) {
        	float size = this.getNoteIconSize();
        	mapNoteIcon = this.getNoteIcon();
        	
            Paint canvasPaint = this.getNoteIconPalette();
			
            for (String noteIdstr : mapNotes.keySet()) {
            	MapNote note  = mapNotes.get(noteIdstr);
            	
                float x = (note.x - this.place.offsetX) * zoomLevel - xPos;
                float y = (note.y - this.place.offsetY) * zoomLevel - yPos;
                
                RectF rect = new RectF();
                
                if (!this.useSmallIcon()) {
                	rect.set(x - size/2, y - size, x + size/2, y);
                 	c.drawBitmap(mapNoteIcon, null, rect, canvasPaint);
				}
                else {  
            		Paint xferPaint = new Paint(canvasPaint);
            		c.drawCircle(x, y, mapNoteIcon.getWidth()/2, xferPaint);
            		xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            		rect.set(x - size/2, y - size/2, x + size/2, y + size/2);
                    c.drawBitmap(mapNoteIcon, null, rect, xferPaint);
				}
            }
			
        }
    }
    
    /**
     * Draws the pin at the full base size, without mapNoteIconScale, with its bottom centre at the
     * ghost position converted to screen pixels by subtracting the current scroll offsets.
     */
    private void drawGhostNote(Canvas c) {
    	float density = this.getContext().getResources().getDisplayMetrics().densityDpi / 160f;
		float size = NOTE_ICON_SIZE * density;
        int resId = R.drawable.icon_pin_note;
		
		float x = (this.ghostNoteX - this.getOffsetX());
		float y = (this.ghostNoteY - this.getOffsetY());
        RectF rect = new RectF();
        rect.set(x - size/2, y - size, x + size/2, y);
        Paint p = getGhostNoteIconPalette();
        Bitmap noteIcon = Utils.decodeSampledBitmapFromResource(this.getContext().getResources(), resId, (int)rect.width(), (int)rect.height());
        c.drawBitmap(noteIcon, null, rect, p);
        noteIcon.recycle();
	}

    /**
     * Opens the notes screen for an existing note, passing its id and place so it can be edited.
     */
    private void onNoteSingleTap(MapNote note){
        HashMap<String, String> parameters = new HashMap<String,String>();
        parameters.put("map", Long.toString(note.placeId));
        parameters.put("mapNoteId", Long.toString(note.id));
        parameters.put("placeServerId", place.serverId);
        Intent notes = Notes.handleNotesActivity(this.getContext(), parameters);
        ((Activity)this.getContext()).startActivityForResult(notes, NOTE_SAVED_RESULT);
    }

    public void enableNoteMove(long noteId){
    	Toast.makeText(getContext(), SyncEngine.localizeString(getContext(), "Move Note Explaination", "Tap a new location to move the note.", "Maps"), Toast.LENGTH_LONG).show();
        moveNote = MapNote.getMapNote(getContext(), noteId);
    }
    
    /**
     * (x, y) must already be in map units. The note row is updated directly, the move is logged,
     * move mode ends, and cached notes and tiles are dropped so the pin is redrawn at the new
     * position.
     */
    private void updateNotePosition(float x, float y){
    	MapNote note = moveNote;
        UserDatabase.getDatabase(getContext()).execSQL("UPDATE userMapNotes SET x = ?, y = ? WHERE rowid = ?",new String[]{Float.toString(x), Float.toString(y), Long.toString(note.id)});
		UserDatabase.logAction(getContext(), "Moving Map Note", place.serverId);
        moveNote = null;
        this.redrawMap();
    }

	/**
	 * Discards cached notes as well as tiles, so the next render reloads notes from the database.
	 */
	public void redrawMap() {
		mapNotes = null;
		super.clearCache();
	}
	
	/**
	 * Base size is 30 dp, or 10 dp for small icons, times density and mapNoteIconScale. Example:
	 * density 2 and scale 1.5 give a large pin 90 pixels tall.
	 */
	private float getNoteIconSize(){
		float density = this.getContext().getResources().getDisplayMetrics().densityDpi / 160f;
		float size = NOTE_ICON_SIZE;
        if (this.useSmallIcon()){
			size = NOTE_ICON_SIZE/3;
		}
        return size * density * mapNoteIconScale;
	}
	
	private Bitmap getNoteIcon(){
		float size = this.getNoteIconSize();
		int resId = R.drawable.icon_pin_note;
		if (this.useSmallIcon()){
			resId = R.drawable.icon_pencil;
		}
        return Utils.decodeSampledBitmapFromResource(this.getContext().getResources(), resId, (int)size, (int)size);
	}
	
	/**
	 * Small icons are filled with mapNoteColor directly. Large pins are tinted by a colour matrix
	 * that adds the colour's red, green and blue values to each channel and leaves alpha
	 * unchanged; the default black adds nothing.
	 */
	private Paint getNoteIconPalette(){
		int argb = SyncEngine.colorNamed(this.getContext(),"mapNoteColor", Color.BLACK);
		
		Paint canvasPaint = new Paint();
		canvasPaint.setAntiAlias(true);
		
		if (this.useSmallIcon()){
			canvasPaint.setColor(argb);
		}
        else {
        	int r = Color.red(argb);
            int g = Color.green(argb);
            int b = Color.blue(argb);
            
            float[] matrix = { 1, 0, 0, 0, r,
                               0, 1, 0, 0, g, 
                               0, 0, 1, 0, b, 
                               0, 0, 0, 1, 0, 
                               0, 0, 0, 0, 1 };

    		ColorMatrix cm = new ColorMatrix();
            cm.set(matrix);
            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
    		canvasPaint.setColorFilter(cf);
		}
                
        return canvasPaint;
	}
	
	/**
	 * Same tint as large pins, but the alpha row multiplies alpha by 0.5, so a fully opaque pixel
	 * is drawn at about 127.
	 */
	private Paint getGhostNoteIconPalette() {
		int argb = SyncEngine.colorNamed(this.getContext(),"mapNoteColor", Color.BLACK);
		int r = Color.red(argb);
        int g = Color.green(argb);
        int b = Color.blue(argb);
        
        float[] matrix = { 1, 0, 0, 0, r,
                           0, 1, 0, 0, g, 
                           0, 0, 1, 0, b, 
                           0, 0, 0, 0.5f, 0, 
                           0, 0, 0, 0, 1 };

		ColorMatrix cm = new ColorMatrix();
        cm.set(matrix);
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
		Paint canvasPaint = new Paint();
		canvasPaint.setColorFilter(cf);
        return canvasPaint;
	}
	
    @SuppressWarnings("unused")
	private int getNotePinCount(){
        Cursor c = UserDatabase.getDatabase(this.getContext()).rawQuery("SELECT COUNT(rowid) FROM userMapNotes", null);
        int count = 0;
        if (c.moveToNext())
        	count = (c.getInt(0));
        return count;
    }
    
    /**
     * Small icons are used until the zoomed map exceeds twice the screen size in either dimension.
     * Example: on a 1080 by 1920 screen, a 1000 by 800 map at zoom 2 (2000 by 1600) still uses
     * small icons.
     */
    private boolean useSmallIcon(){
    	float height = this.getContext().getResources().getDisplayMetrics().heightPixels;
		float width = this.getContext().getResources().getDisplayMetrics().widthPixels;
		
		return !(mapWidth*zoomLevel > 2 * width) && !(mapHeight*zoomLevel > 2 * height);
    }
    
    /**
     * The stored date is yyMMddHHmm in UTC: the default time-zone offset is subtracted before
     * formatting in local time. The new row id is then read with last_insert_rowid on the same
     * database.
     */
    private long saveNote(float x, float y){
        Calendar cal = Calendar.getInstance();
        Date d = new Date(cal.getTimeInMillis() - TimeZone.getDefault().getOffset(cal.getTimeInMillis()));
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmm");
        UserDatabase.getDatabase(this.getContext()).execSQL("INSERT INTO userMapNotes (date,placeId,x,y) VALUES(?,?,?,?)", new String[]{f.format(d),Long.toString(place.id),Float.toString(x),Float.toString(y)});
        Cursor c = UserDatabase.getDatabase(this.getContext()).rawQuery("SELECT last_insert_rowid()", null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }
    
    /**
     * The lower of the place's minimum and the zoom that fits the whole map. Example: an 800 by
     * 600 view and a 1600 by 900 map give min(0.5, 0.667) = 0.5, which is below the default of 1.
     */
    private float getMinZoom(){
    	float customMin = (place.minZoom > 0 ? place.minZoom : MIN_ZOOM);
    	float imageMin = Math.min((float) this.getWidth()/ this.mapWidth, (float)this.getHeight() / this.mapHeight);
        return Math.min(customMin, imageMin);
    }
    
    private float getMaxZoom(){
    	return (place.maxZoom > 0 ? place.maxZoom : MAX_ZOOM);
    }

    // Listener that hooks this view up to the ScaleGestureDetector
    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        boolean draw;
        /**
         * x and y are the gesture focus in virtual pixels, used to recentre when the pinch ends.
         * nonOffsetX and nonOffsetY are the focus in screen pixels, used as the pivot for the live
         * snapshot scaling.
         */
        public float x;
        public float y;
        public float scaleFactor;
        public float oldScaleFactor;
        public float newZoomLevel;
        public float nonOffsetX;
        public float nonOffsetY;

        /**
         * Records the focus, takes a snapshot for onDraw and turns on continuous drawing so the
         * scaled snapshot repaints on every frame of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            this.draw = false;
            this.scaleFactor = 1.0f;
            this.x = detector.getFocusX() + TileMapView.this.getOffsetX();
            this.y = detector.getFocusY() + TileMapView.this.getOffsetY();
            this.nonOffsetX = detector.getFocusX();
            this.nonOffsetY = detector.getFocusY();
            updateDrawingCache();
            TileMapView.this.setContinuousDraw(true);
            return super.onScaleBegin(detector);
        }

        /**
         * m is reset so onDraw applies one scale step. The stored factor is 1 plus the detector's
         * factor, and onDraw halves it. For example, a detector factor of 1.2 draws the snapshot
         * at 1.1.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            TileMapView.this.m.reset();
            this.oldScaleFactor = this.scaleFactor;
            scaleInProgress = true;
            this.scaleFactor = 1 + detector.getScaleFactor();
            this.draw = true;
            return super.onScale(detector);
        }

        /**
         * The new zoom is the old zoom times the detector's factor, clamped to the limits. The
         * focus point is moved to the view centre at that zoom. Example: zoom 2, factor 1.5 and
         * focus x = 600 in a 400-pixel-wide view give zoom 3 and offset 600 / 2 * 3 - 200 = 700.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            TileMapView.this.setContinuousDraw(false);
            scaleInProgress = false;
            this.newZoomLevel = constrainZoom(TileMapView.this.zoomLevel * detector.getScaleFactor());
            float offsetX = (x / zoomLevel * newZoomLevel - getWidth()/2);
            float offsetY = (y / zoomLevel * newZoomLevel - getHeight()/2);
            TileMapView.this.zoomLevel = newZoomLevel;
            constrainMap();
            TileMapView.this.setOffsetX((int) offsetX);
            TileMapView.this.setOffsetY((int) offsetY);

            clearCache();
            
        }
    };

    /**
     * Taps are handled only if exits exist, no booth is highlighted, click-through is allowed, a
     * route exists or notes are shown. Otherwise the tap goes straight to the base view.
     */
    protected Boolean onSingleTapUp(MotionEvent e, final int x, final int y) {
    	boolean notesAllowed = SyncEngine.isFeatureEnabled(this.getContext(), "mapsAllowDropNotes", true) && ShellUtils.getSharedPreferences(getContext(), "Prefs", Context.MODE_PRIVATE).getBoolean("showNotesOnMaps", true);
    	if (this.placeExits != null || !this.anyBoothSelected || this.clickThroughAllowed || this.route != null || notesAllowed){
	        if (multiTapTimeout != null){
	            multiTapTimeout.cancel();
	        }
	        multiTapTimeout = new Timer();
	        final boolean notesEnabled = notesAllowed; 
	        // Each tap restarts a 300 ms timer and increments tapCount. When the timer fires it
	        // reads the count: one tap runs the single-tap handling, two taps zoom in around the
	        // last tap, and any other count does nothing. The count is reset to 0 afterwards.
	        multiTapTimeout.schedule(new TimerTask() {
	            @Override
	            public void run() {
	            	
	                switch (tapCount) {
	                    case 1: //single tap
	                    	mHandler.post(new Runnable(){
								public void run() {
									// A pending note move takes priority over all other tap
									// handling; the tap becomes the note's new map position.
									if (moveNote != null){
					            		float noteX = x/zoomLevel + TileMapView.this.place.offsetX;
					                	float noteY = y/zoomLevel + TileMapView.this.place.offsetY;
					                	updateNotePosition(noteX, noteY);
					                }else{
					                	float density = (float) (TileMapView.this.getContext().getResources().getDisplayMetrics().densityDpi / 160.0);
					                	if (TileMapView.this.placeExits != null){
					                		
					        	            for (String pointId : (TileMapView.this.placeExits.keySet())){
					        	                RoutePoint p = TileMapView.this.routePoints.get(pointId);
					        	                if (p != null){
					        	                    Point point = new Point(p.coordinateX, p.coordinateY);
					        	                    // Hit box in map units around the exit point,
					        	                    // matching the 40 dp icon. The tap is converted to
					        	                    // map units the same way, including the place
					        	                    // offset.
					        	                    RectF rect = new RectF(point.x - 20*density/zoomLevel, point.y - 20*density/zoomLevel,
					        	                            point.x + 20*density/zoomLevel, point.y + 20*density/zoomLevel);

					        	                    float xPos = (lastTapX / zoomLevel + place.offsetX);
					        	                    float yPos = (lastTapY / zoomLevel + place.offsetY);
					        	                    if (rect.left < xPos && rect.right > xPos && rect.top < yPos && rect.bottom > yPos){
					        	                        // In single-booth selection mode, tapping an exit
					        	                        // returns that route point to the calling activity
					        	                        // and closes it instead of navigating.
					        	                        if (singleBoothSelectionMode){
					        	                            Intent data = new Intent();
					        	                            data.putExtra("routePoint", p);
					        	                            ((TileMap)TileMapView.this.getContext()).setResult(Activity.RESULT_OK, data);
					        	                            ((TileMap)TileMapView.this.getContext()).finish();
					        	                            return;
					        	                        }
					        	                        RouteConnection[] matches = RouteConnection.getRouteConnectionsMatching(TileMapView.this.getContext(), " WHERE (startPointId = ? OR endPointId = ?) AND startPlaceId <> endPlaceId", new String[]{pointId, pointId});
					        	                        
					        	                        // When a route exists and the exit has several
					        	                        // cross-place connections, consecutive route node
					        	                        // pairs are scanned, except the final pair, for a
					        	                        // connection matching either direction. The first
					        	                        // match narrows the choice to that connection.
					        	                        if (TileMapView.this.route != null && matches.length > 1){
					        	                        	int len = TileMapView.this.route.points.size() - 2;
					        		                		for (int i = 0; i < len; i++){
					        		                			boolean done = false;
					        		                			MapRouteNode n1 = TileMapView.this.route.points.get(i);
					        		                			MapRouteNode n2 = TileMapView.this.route.points.get(i + 1);
					        		                			for (int j = 0; j < matches.length; j++){
					        		                				if (n1.serverId != null && n2.serverId != null && 
					        		                						((n1.serverId.equals(matches[j].startPointServerId) && n2.serverId.equals(matches[j].endPointServerId)) ||
					        		        	                			(n2.serverId.equals(matches[j].startPointServerId) && n1.serverId.equals(matches[j].endPointServerId)))){
					        		        	                	matches = new RouteConnection[]{matches[j]};
					        		        	                	done = true;
					        		        	                	break;
					        		        	                }
					        		                			}
					        		                			if (done) break;
					        		                		}
					        		                	}
					        	                        
					        	                        
					        	                        // does the p point match multiple routeConnections? if so we need to disambiguate 
					        	                        if (matches.length > 1){
					        	                            // these arrays are the same length
					        	                            final Place[] places = new Place[matches.length];
					        	                            String[] placeNames = new String[matches.length];
					        	                            final String[] exitPointIds = new String[matches.length];

					        	                            // For each connection, the far end relative to the
					        	                            // tapped point is the destination. Its place is
					        	                            // loaded so the dialog can show the place name.
					        	                            for (int i = 0; i < matches.length; i++){
					        	                            	String exitPointId;
					        	                            	String exitPlaceId;
					        	                                if (pointId.equals(matches[i].startPointServerId)){
					        	                                    exitPointId = matches[i].endPointServerId;
					        	                                    exitPlaceId = matches[i].endPlaceServerId;   
					        	                                }else{
					        	                                    exitPointId = matches[i].startPointServerId;
					        	                                    exitPlaceId = matches[i].startPlaceServerId;
					        	                                }
					        	                            
					        	                            	ArrayList<Place> exitDestinations = Place.getPlacesMatching(TileMapView.this.getContext(), " WHERE serverId = ?", new String[]{exitPlaceId});
					        	                            	places[i] = exitDestinations.get(0);
					        	                                placeNames[i] = exitDestinations.get(0).name;
					        	                                exitPointIds[i] = exitPointId;
					        	                            }
					        	                            
					        	                            // sort the destinations into alphabetical order
					        	                            for (int i = 0; i < matches.length - 1; i++){
					        	                                int lowestIndex = i;
					        	                                for (int j = i + 1; j < matches.length; j++){
					        	                                    if (places[lowestIndex].sortText.compareTo(places[j].sortText) > 0){
					        	                                        lowestIndex = j;
					        	                                    }
					        	                                }

					        	                                if (lowestIndex != i){
					        	                                    Place pTmp = places[lowestIndex];
					        	                                    String exitTmp = exitPointIds[lowestIndex];
					        	                                    places[lowestIndex] = places[i];
					        	                                    exitPointIds[lowestIndex] = exitPointIds[i];
					        	                                    places[i] = pTmp;
					        	                                    exitPointIds[i] = exitTmp;
					        	                                    placeNames[lowestIndex] = places[lowestIndex].name;
					        	                                    placeNames[i] = places[i].name;
					        	                                }
					        	                            }

					        	                            AlertDialog.Builder builder = new AlertDialog.Builder(TileMapView.this.getContext());
					        	                            builder.setTitle(SyncEngine.localizeString(TileMapView.this.getContext(), "Select Destination", "Select Destination", CAPTION_CONTEXT));
					        	                            builder.setItems(placeNames, new DialogInterface.OnClickListener() {
					        	                                public void onClick(DialogInterface dialog, int placeItem) {
					        	                                    String exitPointId = exitPointIds[placeItem];
					        	                                    Place newPlace = places[placeItem];

					        	                                    launchPlaceFromExitPoint(newPlace, exitPointId);
					        	                                }
					        	                            });
					        	                            builder.show();
					        	                        }else{
					        	                        	String exitPointId;
					        		                		String exitPlaceId;
					        	                            if (pointId.equals(matches[0].startPointServerId)){
					        	                                exitPointId = matches[0].endPointServerId;
					        	                                exitPlaceId = matches[0].endPlaceServerId;
					        	                            }else{
					        	                                exitPointId = matches[0].startPointServerId;
					        	                                exitPlaceId = matches[0].startPlaceServerId;
					        	                            }
					        	                            Place newPlace = Place.getPlaceMatching(TileMapView.this.getContext(), " WHERE serverId = ?", new String[]{exitPlaceId});
					        	                            launchPlaceFromExitPoint(newPlace, exitPointId);
					        	                        }
					        	                        return;
					        	                    }
					        	                }
					        	            }
					                	}
					        			
					                	
					        			// Notes are reloaded fresh for the hit test. The pin box
					        			// spans half the icon size on each side of the note and
					        			// the full icon height above it, in map units. The first
					        			// hit opens that note and ends the tap.
					        			if (notesEnabled){
					        				mapNotes = MapNote.getMapNotes(getContext(), place.id);
					        				if (!mapNotes.isEmpty()){
					        					float xPos = x / zoomLevel + place.offsetX;
					        		    		float yPos = y / zoomLevel + place.offsetY;
					    		                boolean pinTapped = false;
					        		    		
					        		    		float size = getNoteIconSize() / zoomLevel;
					    		    			for (String noteIdstr : mapNotes.keySet()) {
					    		                	MapNote note  = mapNotes.get(noteIdstr);
					    		                	
					                				if ((note.x - size/2 <= xPos) && (note.y - size <= yPos) && 
					                						(note.x + size/2 >= xPos) && (note.y >= yPos)){
					                					pinTapped = true;
					                					onNoteSingleTap(note);
					                					break;
					                				}
					    		                }
					        					if (pinTapped){
						                        	return;
						                        }
					        				}
					        			}
					        			// A booth tap is handled after exits and notes.
					        			// Single-booth selection mode returns the booth's corner
					        			// as a route point and closes the activity.
					        			Booth b = getBoothAt(lastTapX, lastTapY);
					        			if (b != null){
				        					if (singleBoothSelectionMode){
				        						Intent i = new Intent();
			        				            i.putExtra("routePoint", new RoutePoint(TileMapView.this.place.serverId, b.boundsX, b.boundsY, null, null)); 
			        				            ((TileMap)getContext()).setResult(Activity.RESULT_OK, i);
		        					            ((TileMap)getContext()).finish();
		        						        return;
				        					}
				        					SQLiteDatabase db = FMDatabase.getDatabase(getContext());
				        					Cursor exhibitor;

	                                        // With the multiple-exhibitor prompt enabled, every
	                                        // exhibitor linked to the booth is listed along with
	                                        // the booth number. Otherwise only the booth's primary
	                                        // exhibitor is returned, or all linked exhibitors when
	                                        // the booth has none.
	                                        if (SyncEngine.isFeatureEnabled(getContext(), "multipleExhibitorPrompt", false)){
	                                            exhibitor = db.rawQuery("SELECT exhibitors.rowid, name, booths.number FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid INNER JOIN booths ON booths.rowid = boothExhibitors.boothId WHERE boothExhibitors.boothId = ? ORDER BY booths.exhibitorId, upper(name)", new String[]{Long.toString(b.rowid)});
	                                        }else{
	                                            exhibitor = db.rawQuery("SELECT exhibitors.rowid, name FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid INNER JOIN booths ON booths.rowid = boothExhibitors.boothId WHERE (booths.exhibitorId = exhibitors.serverId OR booths.exhibitorId IS NULL) and boothExhibitors.boothId = ? ORDER BY booths.exhibitorId, upper(name)", new String[]{Long.toString(b.rowid)});
	                                        }
                                            Cursor schedule = db.rawQuery("SELECT scheduleid FROM boothSchedules WHERE boothSchedules.boothid = ?", new String[]{Long.toString(b.rowid)});
                                            
                                            // Actions are tried in order: the booth's own action
                                            // URL, then exhibitors, then scheduled events, then a
                                            // sub-place. Only the first that applies runs.
                                            if (b.actionUrl != null && b.actionUrl.length() > 0){
                                                FMUriLauncher.launchUri(TileMapView.this.getContext(), Uri.parse(b.actionUrl));
                                            }else if (exhibitor.moveToFirst()){
                                                UserDatabase.logAction(getContext(), "Clicked on booth", b.serverId);
                                                if (SyncEngine.isFeatureEnabled(getContext(), "multipleExhibitorPrompt", false) && exhibitor.getCount() > 1){
                                                    int cnt = exhibitor.getCount();
                                                    final String exhibitorNames[] = new String[cnt];
                                                    final long exhibitorIds[] = new long[cnt];

                                                    String boothNumber = exhibitor.getString(2);

                                                    // The cursor is already on its first row, so the
                                                    // loop copies each row, then advances, filling names
                                                    // and ids in query order.
                                                    for (int i = 0; i < cnt; i++){
                                                        exhibitorNames[i] = new String(exhibitor.getString(1));
                                                        exhibitorIds[i] = new Long(exhibitor.getLong(0));
                                                        exhibitor.moveToNext();
                                                    }

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                                    builder.setTitle("Booth "+boothNumber);
                                                    final Cursor cursor = exhibitor;
                                                    builder.setItems(exhibitorNames, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int exhibitorItem) {
                                                            long exhibitorId = exhibitorIds[exhibitorItem];

                                                            Intent exhibitorDetailIntent = new Intent(getContext(), ExhibitorDetail.class);
                                                            exhibitorDetailIntent.putExtra("id", exhibitorId);
                                                            getContext().startActivity(exhibitorDetailIntent);

                                                            cursor.deactivate();
                                                            setFinished();
                                                        }
                                                    });
                                                    builder.show();

                                                }else{
                                                    long exhibitorId = exhibitor.getLong(0);

                                                    Intent exhibitorDetailIntent = new Intent(getContext(), ExhibitorDetail.class);
                                                    exhibitorDetailIntent.putExtra("id", exhibitorId);
                                                    getContext().startActivity(exhibitorDetailIntent);

                                                    setFinished();
                                                    exhibitor.deactivate();
                                                }
                                            }else if (schedule.moveToFirst()){
                                                UserDatabase.logAction(getContext(), "Clicked on Room", b.serverId);
                                                Intent intent;
                                                if (schedule.getCount() == 1){
                                                    intent = new Intent(getContext(), EventDetail.class);
                                                    intent.putExtra("id", schedule.getLong(0));
                                                }else{
                                                    intent = new Intent(getContext(), Events.class);
                                                    intent.putExtra("boothId", b.rowid);
                                                }
                                                getContext().startActivity(intent);
                                                setFinished();
                                            }else if (b.subPlaceId > -1){
                                            	Intent intent = Places.handlePlacesAction(getContext(), b.subPlaceId);
                                            	getContext().startActivity(intent);
                                            	setFinished();
                                            }
                                            schedule.close();
                                            exhibitor.close();
					        			}
					        			// Sponsor watermarks are checked on every single tap that
					        			// reaches this point, even after a booth action has run.
					        			// An exhibitor link opens that exhibitor when it exists
					        			// locally; otherwise the action URL is launched.
					        			PlaceWatermark w = getSponsorAt(lastTapX, lastTapY);
					        			if (w != null){
					        				if (w.getExhibitorServerId() != null && w.getExhibitorServerId().length() > 0){
        				                		Intent i = new Intent(getContext(), ExhibitorDetail.class);
        				                		Cursor c = FMDatabase.getDatabase(getContext()).rawQuery("SELECT rowId FROM exhibitors WHERE serverId = ?", new String[]{w.getExhibitorServerId()});
					        					if (c.moveToFirst()){
	        				                		i.putExtra("id", c.getLong(0));
		        				                	w.logExhibitorClickStat(getContext());
		        				                	getContext().startActivity(i);
		        				                	setFinished();
	        				                	}
					        					c.close();
        				                	} else if (w.getActionUrl() != null) {
	    				                		
	    				                		w.logActionUrlClickStat(getContext());
	        				                	FMUriLauncher.launchUri(getContext(), w.getActionUrl());
	    				                	}
					        			}
										
					                }
								}
	                    	});
	                        break;
	                    // Zooms in around the second tap's position, doubling the zoom.
	                    case 2:
	                    	// this is a double tap = we should zoom in
	                    	mHandler.post(new Runnable(){
								public void run() {
									zoomIn(lastTapX, lastTapY);
		                        	mHandler.post(new Runnable(){
										public void run() {
										}
		                        	});
								}
	                    	});
	                    	break;
	                }
	                tapCount = 0;
	            }
	        }, 300);
	        // Incremented after the timer is scheduled; the timer runs 300 ms later and sees the
	        // count from every tap in the burst.
	        tapCount++; //tap has occurred
	        lastTapX = x;
	        lastTapY = y;
    	}
        
        return super.onSingleTapUp(e, x, y);
    }

    /**
     * Opens the map of the place on the other side of an exit, passing the exit point as
     * fromPointId. When a route is active, it saves the route and passes the start booth and
     * destination booth id so the next map can redraw it. This activity is finished so maps do not
     * pile up in the back stack.
     */
    private void launchPlaceFromExitPoint(Place newPlace, String exitPointId) {
        Intent i = new Intent(getContext(), TileMap.class);
        i.putExtra("id", newPlace.id);
        i.putExtra("fromPointId", exitPointId);
        if (route != null){
            FMApplication.saveRoute(route);
            String destinationBoothServerId = "";
            // The destination server id is read from the database only when the booth is known by
            // id but has not been loaded in this place.
            if (destinationBoothId != 0 && destinationBooth == null){
                Cursor c = FMDatabase.getDatabase(this.getContext()).rawQuery("SELECT serverId FROM booths WHERE rowid = ?", new String[]{Long.toString(destinationBoothId)});
                if (c.moveToFirst()){
                    destinationBoothServerId = c.getString(0);
                    c.close();
                }
            }
            if (initialBooth != null){
                i.putExtra("initialBoothId", initialBooth.rowid);
            }
            i.putExtra("drawSavedRoute", true);
            if (!destinationBoothServerId.equals("")){
                i.putExtra("destinationBoothServerId", destinationBoothServerId);
            }
        }
        i.putExtra("comingFromPlace", place.id);
        getContext().startActivity(i);
        this.setFinished();
        ((Activity)this.getContext()).finish();
    }
    
    /**
     * Same hand-off as launchPlaceFromExitPoint but without an exit point, and the current
     * activity stays open.
     */
    public void launchPlace(Place newPlace) {
        Intent i = new Intent(getContext(), TileMap.class);
        i.putExtra("id", newPlace.id);
        if (route != null){
            FMApplication.saveRoute(route);
            String destinationBoothServerId = "";
            if (destinationBoothId != 0 && destinationBooth == null){
                Cursor c = FMDatabase.getDatabase(this.getContext()).rawQuery("SELECT serverId FROM booths WHERE rowid = ?", new String[]{Long.toString(destinationBoothId)});
                if (c.moveToFirst()){
                    destinationBoothServerId = c.getString(0);
                    c.close();
                }
            }
            if (initialBooth != null){
                i.putExtra("initialBoothId", initialBooth.rowid);
            }
            i.putExtra("drawSavedRoute", true);
            if (!destinationBoothServerId.equals("")){
                i.putExtra("destinationBoothServerId", destinationBoothServerId);
            }
        }
        getContext().startActivity(i);
        this.setFinished();
    }

    /**
     * Returns false for zero-length or parallel segments, detected when the cosine between the
     * segments is exactly ±1. Otherwise it intersects the infinite lines and accepts the point
     * only if it lies on both segments, that is, if the distances to each segment's ends sum to
     * that segment's length within 0.00001. Example: (0,0)-(2,2) and (0,2)-(2,0) give div -8, ua
     * 0.5, intersection (1,1), so the result is true.
     */
    private boolean linesIntersect(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4){
        if (x1 == x2 && y1 == y2){
            return false;
        }
        if (x3 == x4 && y3 == y4){
            return false;
        }

        float dx1 = x2 - x1;
        float dx2 = x4 - x3;
        float dy1 = y2 - y1;
        float dy2 = y4 - y3;
        float dx3 = x1 - x3;
        float dy3 = y1 - y3;
        float m1 = (float)Math.sqrt( dx1*dx1 + dy1*dy1 );
        float m2 = (float)Math.sqrt( dx2*dx2 + dy2*dy2 );
        float dp =  dx1*dx2 + dy1*dy2;
        float deg = dp/(m1*m2);
        if (Math.abs( deg ) == 1)
        {
            return false;
        }
        float div  = dy2*dx1 - dx2*dy1;
        float ua   = (dx2*dy3 - dy2*dx3) / div;
        float ub   = (dx1*dy3 - dy1*dx3) / div;
        float x0   = x1 + ua*dx1;
        float y0   = y1 + ua*dy1;

        dx1 = x0 - x1;
        dx2 = x0 - x2;
        dy1 = y0 - y1;
        dy2 = y0 - y2;
        float segmentLen1 = (float)( Math.sqrt( dx1*dx1 + dy1*dy1 ) + Math.sqrt( dx2*dx2 + dy2*dy2 ) );

        dx1 = x0 - x3;
        dx2 = x0 - x4;
        dy1 = y0 - y3;
        dy2 = y0 - y4;
        float segmentLen2 = (float)( Math.sqrt( dx1*dx1 + dy1*dy1 ) + Math.sqrt( dx2*dx2 + dy2*dy2 ) );

        if ( !(Math.abs( m1 - segmentLen1 ) > 0.00001) && !(Math.abs( m2 - segmentLen2 ) > 0.00001) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Takes virtual pixels and converts them to map units. It returns the first watermark whose
     * rectangle strictly contains the point, so points on an edge do not match.
     */
    public PlaceWatermark getSponsorAt(float x, float y){
    	float mapX = x/zoomLevel + this.place.offsetX;
    	float mapY = y/zoomLevel + this.place.offsetY;
    	
    	for (PlaceWatermark w : placeWatermarkList) {
			if ((w.x < mapX) &&
					((w.x + w.width) > mapX) &&
					(w.y < mapY) &&
					((w.y + w.height) > mapY)) {
				return w;
			}
		}
    	return null;
    }
    
    /**
     * Tests only each booth's bounding rectangle, so a tap inside the bounds but outside a
     * polygon's outline still selects that booth. Strict comparisons exclude edges, and the
     * lowest-z match wins because the array is sorted by z.
     */
    public Booth getBoothAt(float x, float y){
    	float mapX = x/zoomLevel + this.place.offsetX;
    	float mapY = y/zoomLevel + this.place.offsetY;
    	
    	for (Booth b : booths){
    		if ((b.boundsX < mapX) && ((b.boundsX + b.boundsWidth) > mapX) && (b.boundsY < mapY) && ((b.boundsY + b.boundsHeight) > mapY)){
    			return b;
    		}
    	}
    	
    	return null;
    	
    }

    /**
     * Collects every connection with exactly one end in this place, keyed by the local point and
     * valued with the other place. placeExits is replaced only when at least one exit exists.
     */
    public synchronized void findPlaceExits() {
        HashMap<String, String> exitPlaces = new HashMap<String, String>();
        RouteConnection[] exits = RouteConnection.getRouteConnectionsMatching(getContext(), " WHERE ((startPlaceId = ?) AND (endPlaceId != ?)) OR ((endPlaceId = ?) AND (startPlaceId != ?))", new String[]{place.serverId, place.serverId, place.serverId, place.serverId});
        for (RouteConnection exit : exits) {
            if (exit.startPlaceServerId.equals(place.serverId)) {
                exitPlaces.put(exit.startPointServerId, exit.endPlaceServerId);
            } else {
                exitPlaces.put(exit.endPointServerId, exit.startPlaceServerId);
            }
        }
        if (!exitPlaces.isEmpty()) {
            setPlaceExits(exitPlaces);
        }
    }

    /**
     * Loads connections and points confined to this place; routePoints gets its own map so later
     * changes do not affect the loader's result.
     */
    public synchronized void setupRouting() {
        routeConnections = RouteConnection.getRouteConnectionsMatching(getContext(), "WHERE startPlaceId = ? AND endPlaceId = ?", new String[]{place.serverId, place.serverId});
        HashMap<String, RoutePoint> points = RoutePoint.getRoutePointsMatching(getContext(), "WHERE placeId = ?", new String[]{place.serverId});
        routePoints = new HashMap<String, RoutePoint>(points);
    }

    public void zoomChanged() {
		mZoomButtonsController.setZoomOutEnabled(this.canZoomOut());
	}

    @Override
	public void onVisibilityChanged(boolean visible) {
	}
	
	/**
	 * Releases the background and snapshot bitmaps, hides the zoom buttons, stops the caption pool
	 * and drops the location listener so the provider no longer calls back into a detached view.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (this.background != null){
			background.recycle();
		}
		background = null;
		
		if (this.drawingCache != null){
			this.drawingCache.recycle();
		}
		drawingCache = null;
		mZoomButtonsController.setVisible(false);
		if (threadPoolExecutor != null) {
			threadPoolExecutor.shutdown();
		}
		System.gc();
		System.runFinalization();
		clearCache();
		
		if (MapsLocationProvider.getInstance(this.getContext()) != null) {
			MapsLocationProvider.getInstance(this.getContext()).mListener = null;
		}
	}
    
    /**
     * Zooming in can always be undone, so zoom-out is re-enabled. After zooming out, its state
     * follows canZoomOut. Both paths clear the tile cache.
     */
    public void onZoom(boolean zoomIn) {
		if (zoomIn){
			this.zoomIn();
			mZoomButtonsController.setZoomOutEnabled(true);
		}else{
			if (this.zoomOut()){
				mZoomButtonsController.setZoomOutEnabled(this.canZoomOut());
			}
		}
		this.clearCache();
	}
	
	/**
	 * Any touch down shows the zoom buttons.
	 */
	public boolean onDown(MotionEvent e) {
		mZoomButtonsController.setVisible(true);
		return super.onDown(e);
	}
	
	/**
	 * During a pinch, the snapshot is drawn on white, scaled around the screen focus point. Tiles
	 * are drawn again once the gesture ends and scaleInProgress is cleared.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (scaleInProgress && this.drawingCache != null){
			this.m.postScale(this.listener.scaleFactor/2, this.listener.scaleFactor/2, this.listener.nonOffsetX, this.listener.nonOffsetY);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(this.drawingCache, this.m, this.p);
		}else{
			super.onDraw(canvas);
		}
	}
	
    /**
     * Anchors the bubble at the bottom centre of the booth in tile pixels.
     */
    private void drawInfoBubbleWithString(String string, Booth initialBooth, Canvas c, float wScale, float offsetX, float offsetY) {
		float boothX = (initialBooth.boundsX - this.place.offsetX) * wScale - offsetX;
		float boothY = (initialBooth.boundsY - this.place.offsetY) * wScale - offsetY;
		float width = initialBooth.boundsWidth * this.zoomLevel;
		float height = initialBooth.boundsHeight * this.zoomLevel;
		
		Point point = new Point(boothX + width/2, boothY + height);
		this.drawInfoBubbleWithString(string, point, c);
		
	}
	
	/**
	 * Uses a white copy of the 14-point paint on one line as wide as the text. The rounded
	 * rectangle hangs below the anchor point. The border is drawn first, then the translucent dark
	 * fill over it, then the text. textPaints must already exist, which getTile ensures.
	 */
	private void drawInfoBubbleWithString(String string, Point p, Canvas c){
		TextPaint paint = new TextPaint();
		paint.set(textPaints[3]); 
		paint.setColor(Color.WHITE);
		StaticLayout layout = new StaticLayout(string, paint, (int)paint.measureText(string), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
		RectF rect = new RectF();

		rect.set(p.x - (layout.getWidth()/2) - 0.75F, p.y, p.x + (layout.getWidth()/2) + 0.75F, p.y + layout.getHeight());
		Path path = new Path();
		path.addRoundRect(rect, 5, 5, Path.Direction.CW);
		
		Paint borderPaint = new Paint();
		borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        c.drawPath(path, borderPaint);
        
		Paint fillPaint = new Paint();
        fillPaint.setColor(Color.argb(217, 63, 63,63));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        c.drawPath(path, fillPaint);
        
		c.save();
		c.translate(p.x - (layout.getWidth()/2), p.y);
		layout.draw(c);
		c.restore();
	}
	
	/**
	 * Lays the caption out at each size from largest to smallest within the rectangle's width,
	 * clamped to zero. It returns the first paint whose wrapped height fits the rectangle, or null
	 * when even the smallest does not fit.
	 */
	private TextPaint getTextPaintForCaptionInSize(String caption, RectF drawRect){
		for (TextPaint p : textPaints) {
			StaticLayout layout = new StaticLayout(caption, p, drawRect.width() >= 0 ? (int)drawRect.width() : 0, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
			if (!(layout.getHeight() > drawRect.height()) && (layout.getWidth() <= (drawRect.width() >= 0 ? (int)drawRect.width() : 0))){
				return p;
			}
		}
		
		
		return null;
	}

	public void setFinished() {
		this.setFinished(true);
	}
	
	/**
	 * Once finished, drawOverlay stops adding markers and the zoom buttons are hidden; passing
	 * false shows them again.
	 */
	public void setFinished(boolean finished) {
		this.finished = finished;
		if (this.mZoomButtonsController != null) {
			this.mZoomButtonsController.setVisible(!finished);
		}
	}
}
