/*
 * Shows the local video table as a list, newest first, and plays a tapped video in VideoPlayer.
 * Each row view is filled from a cursor whose column positions are fixed by the query in onCreate,
 * and thumbnails are loaded through ImageCaching. Loads that finish late are checked against the
 * view's tag before they touch it. A separate static helper builds and shows a dialog for one
 * exhibitor video, choosing its buttons from the user's download record for that URL.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Videos extends TimedDualPaneActivity {

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library_list);
		actionBar.setTitle("Videos");
		setTimedAction("Videos");
		
		// The column order here (0 _id, 1 title, 2 summary, 3 thumbnail, 4 date) is what getView
		// reads by index, so reordering this SELECT breaks the rows. Aliasing rowid as _id is what
		// gives the click listener its id.
		Cursor c = FMDatabase.getDatabase(this).rawQuery(	"SELECT rowid as _id, title, summary, thumbnail, date FROM videos ORDER BY date desc, upper(title)",null);
		
		final VideosListAdapter simpleCursorAdapter = new VideosListAdapter(
			    this, R.layout.videos_list_row,  
			    c,                                            
			    new String[] {"title","summary"},
			    new int[] {R.id.list_complex_title, R.id.list_complex_caption });  
		setListAdapter(simpleCursorAdapter);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
				
				String query = 	"SELECT videos.externalId, videoFormats.type, videoFormats.url " +
								"FROM videos INNER JOIN videoFormats ON videos.serverId = videoFormats.videoId " +
								"WHERE videos.rowid = ?";
				// The id passed by the list is the rowid aliased as _id, so it selects this one
				// video.
				Cursor videoId = FMDatabase.getDatabase(Videos.this).rawQuery(query, new String [] { Long.toString(id)});
				// A video with no matching videoFormats row leaves the cursor empty, so nothing is
				// opened. With several formats only the first joined row is used.
				if (!videoId.moveToFirst()){
					videoId.close();
					return;
				}
				
				Intent activity = new Intent(Videos.this,VideoPlayer.class);
				
				// Prefer an external id taken from the last path segment, falling back to the format URL
				if (!videoId.isNull(0) && videoId.getString(0).contains("/")){
					activity.putExtra("videoExternalId", videoId.getString(0).substring(videoId.getString(0).lastIndexOf("/")+1));
				} else if (videoId.getString(2).contains("/") && videoId.getString(2).contains("?")){
					String tempId = videoId.getString(2).substring(videoId.getString(2).lastIndexOf("/")+1);
					tempId = tempId.substring(0, tempId.indexOf("?"));
					activity.putExtra("videoExternalId", tempId);
				} else {
					activity.setData(Uri.parse(videoId.getString(2)));
				}
				startActivity(activity);
			}
		});
		
		TextView empty = (TextView)findViewById(android.R.id.empty);
		empty.setText(SyncEngine.localizeString(this, "There are no %%videos%% at this time.", "There are no videos at this time."));
	}
	
	/**
	 * Overrides getView to bind by cursor index itself, also filling the thumbnail and date views
	 * that the from/to mapping does not cover.
	 */
	private class VideosListAdapter extends SimpleCursorAdapter {

		/**
		 * Kept for the text size limits applied to each bound row.
		 */
		private Context context;
		
		public VideosListAdapter(Context context, int layout, Cursor c,
		        String[] from, int[] to) {
		    super(context, layout, c, from, to);
		    
		    this.context = context;
		}
		
		@Override 
		public View getView(int position, View convertView, ViewGroup parent){
			// A recycled row view is reused as is, so every field below must be set again for the
			// new position.
			if (convertView == null){
				convertView = LayoutInflater.from(Videos.this).inflate(R.layout.videos_list_row, null);
			}
			
			TextView title = (TextView) 	convertView.findViewById(R.id.list_complex_title); 
			TextView caption = (TextView) 	convertView.findViewById(R.id.list_complex_caption);
			final ImageView thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);		
			TextView videoDate = (TextView)convertView.findViewById(R.id.video_date);
			
			final Cursor c = getCursor();
			c.moveToPosition(position);
			
			// The tag records which URL this view should now show. A row without a thumbnail gets
			// a null tag, so a pending callback from an earlier row never draws into it.
			thumbnail.setTag(c.isNull(3) ? null : c.getString(3));
			if (!c.isNull(3)){
				// An uncached image is fetched in the background and set later. A cached one is
				// set at once.
				if (!ImageCaching.imageDownloaded(Videos.this,c.getString(3))){
					final String thumbUrl = c.getString(3);
					ImageCaching.cacheURL(Videos.this, thumbUrl, new ImageCaching.Delegate(){
						@Override
						public void imageCached(String filenameIdentifier){
							// This callback may run after the row view is recycled, so it uses
							// this row's own URL and skips a view now showing another row.
							if (!thumbUrl.equals(thumbnail.getTag())){
								return;
							}
							thumbnail.setImageBitmap(ImageCaching.imageForURL(Videos.this,thumbUrl,false));
							thumbnail.setVisibility(View.VISIBLE);
						}
					});
				} else {
					thumbnail.setImageBitmap(ImageCaching.imageForURL(Videos.this,c.getString(3),false));
					thumbnail.setVisibility(ImageView.VISIBLE);
				}
			}
			
			title.setText(c.getString(1));
			caption.setText(c.getString(2));
			SimpleDateFormat simpleDateFormat = Utils.getDateTimeFormat(Videos.this);
			// The date column holds seconds and Date takes milliseconds, so a stored 60 becomes
			// 60000 ms.
			videoDate.setText(simpleDateFormat.format( new Date(c.getLong(4)*1000)));
						
			ListUtils.enforceTextSizeLimits(context, title);
			ListUtils.enforceTextSizeLimits(context, caption);
			ListUtils.enforceTextSizeLimits(context, videoDate);
			
			return convertView;
		}
	}
	
	/**
	 * Shows the dialog itself and returns an Intent with nothing set. The buttons depend on
	 * userDownloads: a completed download gets Open, an unfinished one gets no play button, and no
	 * record gets Download and Stream. Email is added in every case.
	 */
	public static Intent handleVideoAction(final Context ctx, final String url, final String name, final String exhibitorName, final String videoId, final String exhibitorId){
		
		AlertDialog.Builder builder= new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with ")+name+"?");
		builder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));
		
		// A row means a download was already queued for this URL. A non-null completed column
		// means it finished, and localPath then names the file to open.
		Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?",new String[]{url});
		
		if (dl.moveToFirst()){
			if (!dl.isNull(0)){
				dl.getString(1);
				final String filePath = dl.getString(2);
				builder.setPositiveButton("Open", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						UserDatabase.logAction(ctx, "Opening Exhibitor Video", exhibitorId, videoId);
						Intent i = new Intent(ctx,VideoPlayer.class);
						i.setData(Uri.fromFile(new File(filePath)));
						ctx.startActivity(i);
					}
				});
			}
		} else {
			builder.setNeutralButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					// The download is queued, and the Downloads screen opened, only from the
					// connected callback.
					ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener(){
						@Override
						public void onConnectionEstablished(){
							UserDatabase.logAction(ctx, "Downloading Exhibitor Video", exhibitorId, videoId);
							// Server ids are looked up by permalink. If nothing matches, the
							// download is still added, with null ids.
							Cursor video = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitorVideos.serverId, exhibitors.serverId FROM exhibitorVideos INNER JOIN exhibitors ON exhibitorId = exhibitors.rowid WHERE permalink = ?",new String[]{url});
							if (video.moveToFirst()){
								DownloadsManager.addDownload(ctx, "Video", video.getString(1), exhibitorName, video.getString(0), name, url);
							} else {
								DownloadsManager.addDownload(ctx, "Video", null, exhibitorName, null, name, url);
							}
							Intent i = new Intent(ctx,Downloads.class);
							ctx.startActivity(i);
						}
					});
				}
			});
			
			builder.setPositiveButton(SyncEngine.localizeString(ctx, "Stream"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					// Streaming plays the remote URL directly, so it too waits for a connection.
					ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener(){
						@Override
						public void onConnectionEstablished(){
							UserDatabase.logAction(ctx, "Streaming Exhibitor Video", exhibitorId, videoId);
							Intent i = new Intent(ctx,VideoPlayer.class);
							i.setData(Uri.parse(url));
							ctx.startActivity(i);
						}
					});
				}
			});
		}
		// The cursor's values are copied into final locals before this close, so the listeners do
		// not depend on the cursor.
		dl.close();
		
		builder.setNegativeButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				UserDatabase.logAction(ctx, "Emailing Exhibitor Video", exhibitorId, videoId);
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Name and URL are encoded so characters such as & or ? inside them cannot split
				// the mailto query.
				i.setData(Uri.parse("mailto:?subject="+Uri.encode(name)+"&body="+Uri.encode(url)));
				ctx.startActivity(i);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
		return new Intent();
	}
}
