/*
 * Shows a server's photo list in a grid, opens a photo detail view on tap, and lets the user pick
 * or take a picture, caption it and hand it to an upload activity. Photos load through
 * refreshPhotos, which waits for a connectivity check and then runs GetPhotosTask. That task
 * downloads the server's picture JSON, builds GalleryPhoto objects while skipping images
 * UserDatabase reports as flagged, and on the UI thread stores them in photos and pushes them to
 * the grid fragment. The grid, the detail fragment and the progress dialog's cancel logic all read
 * that shared photos list. Uploads run cameraIconPressed, then choose or take, then
 * onActivityResult, captionPicture, uploadPhoto, and finally onActivityResult again with
 * UPLOAD_PICTURE_CODE.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.shotmobile.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoGalleryActivity extends TimedDualPaneActivity {
	/**
	 * Three request codes (3, 1 and 4) tell onActivityResult which started activity is returning;
	 * they must stay distinct.
	 */
	private static final int UPLOAD_PICTURE_CODE = 3;
	final int PICTURE = 1;
    final int PHOTOS_TAKE_PICTURE = 4;
    /**
     * File URI the camera writes to, set by takePictureToUpload and read back when the
     * PHOTOS_TAKE_PICTURE result arrives, because the camera returns no data URI of its own.
     */
    Uri mUri;
	/**
	 * Static and built lazily by getGalleryDisplayImageOptions, so every instance of this activity
	 * shares one options object.
	 */
	private static DisplayImageOptions galleryDisplayImageOptions;
    /**
     * Size passed to Utils.getThumbnail for the preview inside the caption dialog.
     */
    private static final int PHOTO_PREVIEW_SIZE = 300;
    public final static int INITIAL_PHOTOS_TO_LOAD = 50;
    public final static int PHOTOS_INCREMENT_COUNT = 50;
	
	/**
	 * Null until the first successful fetch; the progress dialog's cancel listener uses that null
	 * to decide whether to close the activity.
	 */
	ArrayList<GalleryPhoto> photos;
	PhotosGridViewFragment photosGridViewFragment;
	/**
	 * Holds the last fetch so refreshPhotos can avoid starting a second one while it is still
	 * running.
	 */
	GetPhotosTask getPhotosTask;
	ProgressDialog progressDialog;
	
	/**
	 * Static so each call can dismiss a dialog left showing by an earlier call, even one built on
	 * another Context.
	 */
	private static AlertDialog connectivityDialog;

	public static void handlePhotosAction(final Context ctx, HashMap<String, String> parameters) {
		ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
            
            @Override
            public void onConnectionEstablished() {
                // The activity starts only once the connectivity check reports a connection.
                ctx.startActivity(new Intent(ctx, PhotoGalleryActivity.class));
            }
        });
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Photo Gallery");
		
		// The dialog stays up until the fetch started from onResume finishes, fails, or the user
		// cancels it.
		showProgressDialog();
		
		actionBar.setTitle(SyncEngine.localizeString(this, "Photo Gallery"));
	}
	
	@Override
	public void initFragments() {
		super.initFragments();
		FragmentManager fm = getSupportFragmentManager();	
		FragmentTransaction ft = fm.beginTransaction();
		
		photosGridViewFragment = new PhotosGridViewFragment();	
		// The tag is what onCancel, onPostExecute and onConfigurationChanged use to find the grid
		// again.
		leftFragmentTag = "photosGridViewFragment";
		ft.replace(R.id.leftFragment, photosGridViewFragment, leftFragmentTag);
		
		ft.addToBackStack(null);
		ft.commit();
		
		// The gallery uses only the left pane, so the right pane is hidden.
		rightFragment.setVisibility(View.GONE);
	}
	
	private void loadDetailPager(int position) {		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		// Reuses a detail fragment still registered under its tag instead of creating a new one on
		// every tap.
		PhotoDetailFragment photoDetailFragment = (PhotoDetailFragment) fm.findFragmentByTag("photoDetailFragment");

		if (photoDetailFragment == null) {
			photoDetailFragment = new PhotoDetailFragment();
			
		}
		
		// Passes the whole list plus the index so the detail view can page from the tapped photo.
		photoDetailFragment.displayImage(photos, position);
	
		leftFragmentTag = "photoDetailFragment";
		ft.replace(R.id.leftFragment, photoDetailFragment, leftFragmentTag);
		ft.addToBackStack(null);
		ft.commit();
		
		dismissProgressDialog();
	}

	@Override
	public void onResume() {		
		super.onResume();
		// Refetches each time the activity comes to the foreground, which includes the first start
		// right after onCreate.
		refreshPhotos();	
	}

	public void refreshPhotos() {
		refreshPhotos(null);
	}
	
	public void refreshPhotos(final GetPhotosListener listener) {						
		ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
			
			@Override
			public void onConnectionEstablished() {
				// Starts a task only if none exists or the last one is finished or never ran.
				// While a fetch is RUNNING the request is dropped along with its listener. For
				// example, a pullDown during a running fetch shows the dialog but starts nothing
				// new.
				if(getPhotosTask == null || getPhotosTask.getStatus() == AsyncTask.Status.FINISHED || getPhotosTask.getStatus() == AsyncTask.Status.PENDING) {
					getPhotosTask = new GetPhotosTask(listener);
					getPhotosTask.execute();
				}
			}
		});
		
	}
	

	
	public void itemClicked(final int position) {
		ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
			
			@Override
			public void onConnectionEstablished() {
				loadDetailPager(position);
			}
		});
	}
	
	public void pullDown() {
		UserDatabase.logAction(this, "Photo Gallery User Refresh");
		showProgressDialog();
		refreshPhotos();
	}

	public void pullUp() {
		// Paging in more photos only applies while the grid, not the detail view, is on screen.
		if(photosGridViewFragment != null && photosGridViewFragment.isVisible()) {
			photosGridViewFragment.loadMorePhotos();
		}
	}

	public static DisplayImageOptions getGalleryDisplayImageOptions() {
		// Built on the first call and reused afterwards.
		if(galleryDisplayImageOptions == null) {
			galleryDisplayImageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.badimage)
			.showImageForEmptyUri(R.drawable.badimage)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(false)
			.bitmapConfig(Bitmap.Config.RGB_565)			
			.build();
		}
		
		return galleryDisplayImageOptions;
	}
	
	
	
	private void showProgressDialog() {
		// Each call builds a new dialog and replaces the field, so dismissProgressDialog acts on
		// the most recent one.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(SyncEngine.localizeString(this, "Loading"));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// With no photos loaded there is nothing to show, so cancelling closes the
				// activity. Otherwise it only hides the dialog and stops the grid's refresh
				// indicator.
				if(photos == null) {
					finish();
				} else {
					dismissProgressDialog();
					PhotosGridViewFragment photosGridViewFragment = (PhotosGridViewFragment) getSupportFragmentManager().findFragmentByTag("photosGridViewFragment");
					if(photosGridViewFragment != null) {
						photosGridViewFragment.cancelRefresh();
					}	
				}
			}
		});
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		// Does nothing when no dialog was created or it is already hidden, so the many callers
		// need not track its state.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void onBackPressed() {
		// is PhotoDetailFragment visible?
		PhotoDetailFragment photoDetailFragment = (PhotoDetailFragment) getSupportFragmentManager().findFragmentByTag("photoDetailFragment");
		// From the detail view, popping the back stack returns to the grid. From the grid, the
		// activity finishes directly instead of popping the transaction initFragments added to the
		// back stack.
		if(photoDetailFragment != null && photoDetailFragment.isVisible()) {
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction();
			
			fm.popBackStack();
		} else if(photosGridViewFragment != null && photosGridViewFragment.isVisible()) {
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Called by GetPhotosTask.onPostExecute after a successful fetch has replaced photos.
	 */
	private interface GetPhotosListener {
		public void onGetPhotosComplete();
	}

	public void photoFlagged(final int position, int type) {
		showProgressDialog();
		
		// Refetches so that organizePhotos can skip images UserDatabase reports as flagged, then
		// shows the same index again. If the flagged photo is filtered out, index 5 now shows the
		// photo that was at index 6.
		refreshPhotos(new GetPhotosListener() {
			
			@Override
			public void onGetPhotosComplete() {
				// load the same photo back into the photo detail fragment
				PhotoDetailFragment photoDetailFragment = (PhotoDetailFragment) getSupportFragmentManager().findFragmentByTag("photoDetailFragment");
				if(photoDetailFragment == null) {
					photoDetailFragment = new PhotoDetailFragment();
				}
				photoDetailFragment.displayImage(photos, position);
			}
		});
		
		// The confirmation text depends on the flag type; any other type shows no message.
		if(type == PhotoDetailFragment.FLAG_PHOTO) {
			Crouton.makeText(this, SyncEngine.localizeString(this, "This photo has been reported."), Style.CONFIRM).show();
		} else if(type == PhotoDetailFragment.FLAG_CAPTION) {
			Crouton.makeText(this, SyncEngine.localizeString(this, "This caption has been reported."), Style.CONFIRM).show();
		} 
	}

    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A gallery pick returns its content URI in data. A camera capture writes to the file in
        // mUri instead, and notifyChange announces that the file changed before captioning.
        if ((resultCode == RESULT_OK) && (requestCode == PICTURE)) {
            captionPicture(data.getData());
        } else if((resultCode == RESULT_OK) && (requestCode == PHOTOS_TAKE_PICTURE)) {
            if(mUri != null) {
                getContentResolver().notifyChange(mUri, null);
                captionPicture(mUri);
            }
        } else if (requestCode == UPLOAD_PICTURE_CODE) {
            // For an upload, only RESULT_OK and RESULT_CANCELED produce a message; any other
            // result code is silent.
            if (resultCode == RESULT_OK) {
                Crouton.makeText(this, SyncEngine.localizeString(this, "Your picture has been uploaded."), Style.CONFIRM).show();
            } else if (resultCode == RESULT_CANCELED) {
                Crouton.makeText(this, SyncEngine.localizeString(this, "There was an error uploading this picture. Please try again later."), Style.ALERT).show();
            } 
        }
    }
    
    public void cameraIconPressed() {
    	// The order of these items must match the 0 and 1 checks in onClick below.
    	CharSequence[] items = new CharSequence[2];
    	items[0] = SyncEngine.localizeString(this, "Choose Picture...");
    	items[1] = SyncEngine.localizeString(this, "Take Picture...");

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setItems(items,new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog,int item) {
    			if (item == 0) {
    				choosePictureToUpload();
    			} else if (item == 1) {
    				takePictureToUpload();
    			}
    		}
    	});
    	builder.show();   	
    }
    
    private void choosePictureToUpload() {
		UserDatabase.logAction(this, "Photo Gallery Choosing Picture");
    	startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICTURE);
    }
    
    private void takePictureToUpload() {
		UserDatabase.logAction(this, "Photo Gallery Taking Picture");
    	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Every capture writes to the same temp.jpg in the external storage root, replacing the
        // previous one.
        File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        startActivityForResult(takePictureIntent, PHOTOS_TAKE_PICTURE);
        // Setting the URI after startActivityForResult is enough, because the result only arrives
        // later on the UI thread.
        mUri = Uri.fromFile(f);
    }
    
    private void captionPicture(final Uri imageUri) {
    	Bitmap bitmap = null;
    	// If thumbnailing or rotation throws, bitmap keeps its last value (null or the unrotated
    	// thumbnail) and the dialog still opens.
    	try {
			bitmap = Utils.getThumbnail(this, imageUri, PHOTO_PREVIEW_SIZE);
			bitmap = Utils.autoRotateBitmap(this, bitmap, imageUri);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	LayoutInflater inflater = LayoutInflater.from(this);
    	View v = inflater.inflate(R.layout.caption_photo, null);
    	ImageView imageView = (ImageView) v.findViewById(R.id.photoPreviewIv);
    	imageView.setImageBitmap(bitmap);
    	
    	final EditText photoCaption = (EditText) v.findViewById(R.id.photoCaptionEt);
    	photoCaption.setHint(SyncEngine.localizeString(this, "Caption"));
    	
    	AlertDialog dialog = new AlertDialog.Builder(this).setTitle(SyncEngine.localizeString(this, "Caption Picture"))
		.setView(v)
		.setPositiveButton(SyncEngine.localizeString(this, "Upload"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The caption is read when Upload is pressed, not when the dialog opens.
				String caption = photoCaption.getText().toString();
				uploadPhoto(imageUri, caption);
			}
		}).create();
    	dialog.show();
    }
    
    private void uploadPhoto(Uri imageUri, String caption) {
		Intent i = new Intent(PhotoGalleryActivity.this, UploadPicture.class);
		i.putExtra(Intent.EXTRA_STREAM, imageUri); 
		// An empty caption leaves the "caption" extra out entirely rather than sending an empty
		// string.
		if(caption != null && caption.length() > 0) {
			i.putExtra("caption", caption);
		}
		i.putExtra("silent", true);
		startActivityForResult(i, UPLOAD_PICTURE_CODE);
    }
	
	private class GetPhotosTask extends AsyncTask<Void, Void, Boolean> {

		JSONArray images;
		ArrayList<GalleryPhoto> allPhotos;
		GetPhotosListener listener;
				
		public GetPhotosTask(GetPhotosListener listener) {
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... params) {			
			// The URL is built from the server address and the abbreviation from SyncEngine and
			// requested over plain HTTP.
			String jsonURL = "http://" + SyncEngine.getServerUrl(PhotoGalleryActivity.this) + "/" + SyncEngine.abbreviation(PhotoGalleryActivity.this) + "/pictures/json";
			
			try {
				URL u = new URL(jsonURL);     
				HttpURLConnection c = (HttpURLConnection) u.openConnection();  
				// A connection that takes over 10 seconds, or a read that stalls over 60, throws
				// an IOException, and the task then returns false.
				c.setConnectTimeout(10*1000); // 10 seconds
				c.setReadTimeout(60*1000); // 60 seconds
				c.setRequestMethod("GET");  
				c.connect();

				ByteArrayOutputStream sb = new ByteArrayOutputStream();
				int len1 = 0;
				InputStream in = c.getInputStream();
				byte[] buffer = new byte[1024];
				// Reads 1 KB chunks until read returns -1. The body is collected as bytes so that
				// decoding happens once, as UTF-8, after the whole body has arrived.
				while ((len1 = in.read(buffer)) > 0) {
					sb.write(buffer, 0, len1);
				}

				try {
					JSONObject j2 = new JSONObject(sb.toString("UTF-8"));
					// A body that is not a JSON object, or has no "images" array, throws a
					// JSONException and the task returns false.
					images = j2.getJSONArray("images");
					
					organizePhotos();

					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		private void organizePhotos() {
			// Built fresh on each run, so photos is swapped for a new list rather than edited in
			// place.
			allPhotos = new ArrayList<GalleryPhoto>();

			for (int i = 0; i < images.length(); i ++) {
				// Each entry has its own try, so one entry with a missing or mistyped field is
				// skipped without failing the whole list.
				try {
					JSONObject photo = images.getJSONObject(i);
					
					GalleryPhoto galleryPhoto = new GalleryPhoto();
					galleryPhoto.fullImage = photo.getString("full_image");
					
					// The flag check uses only full_image, so a flagged entry is dropped before
					// its other fields are parsed.
					if(UserDatabase.isPhotoFlagged(PhotoGalleryActivity.this, galleryPhoto.fullImage)) {
						continue;
					}
					
					galleryPhoto.rawId = photo.getString("raw_id");
					galleryPhoto.id = photo.getString("id");
					galleryPhoto.originalUrl = photo.getString("original_url");
					galleryPhoto.thumbnail = photo.getString("thumbnail");
					galleryPhoto.service = photo.getString("service");
					galleryPhoto.caption = photo.getString("caption");
					galleryPhoto.height = photo.getInt("height");
					galleryPhoto.width = photo.getInt("width");
					
					allPhotos.add(galleryPhoto);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onPostExecute(Boolean result) {			
			// On failure the old photos list is kept, and the user gets the dialog and the stopped
			// refresh indicator.
			if (!result) {
				dismissProgressDialog();
				if (photosGridViewFragment != null) {
					photosGridViewFragment.cancelRefresh();
				}
				showGalleryConnectivityError(PhotoGalleryActivity.this);
				return;
			}
			photos = allPhotos;
			// Looked up again by tag because the field may still point to a fragment instance that
			// is no longer attached.
			photosGridViewFragment = (PhotosGridViewFragment) getSupportFragmentManager().findFragmentByTag("photosGridViewFragment");
	    	if(photosGridViewFragment != null) {	    		
	    		photosGridViewFragment.refreshGallery(photos);
	    	} else {
				// When the grid is found, this method leaves the progress dialog up and dismisses
				// it only here.
				dismissProgressDialog();
	    	}	    	
	    	
	    	if(listener != null) {
	    		// Runs after the grid has been updated, so the listener sees the new photos list.
	    		listener.onGetPhotosComplete();
	    	}
		}

	}
	
	@Override
	public void onStop() {
		super.onStop();						
		// Hides the dialog when the activity leaves the screen, so it is not left showing in the
		// background.
		dismissProgressDialog();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels Crouton messages this activity queued so none show after it is destroyed.
		Crouton.cancelAllCroutons();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// After a rotation or other configuration change, the keyboard is hidden and the right
		// pane stays hidden. A visible grid then rebuilds its layout through initGridview.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		rightFragment.setVisibility(View.GONE);
		
		PhotoDetailFragment f = (PhotoDetailFragment) getSupportFragmentManager().findFragmentByTag("photoDetailFragment");
		
		Fragment left = getSupportFragmentManager().findFragmentByTag(leftFragmentTag);
		if (left != null && left.isVisible()) {
			if(left instanceof PhotosGridViewFragment) {
				((PhotosGridViewFragment)left).initGridview();
			}		
		}		
	}
	
	public static void showGalleryConnectivityError(Context ctx, DialogInterface.OnClickListener listener) {
			
		
		// A dialog still showing from an earlier call is dismissed before the static field is
		// overwritten.
		if(connectivityDialog != null && connectivityDialog.isShowing()) {
	    	connectivityDialog.dismiss();	    	
	    }
		// The dialog cannot be cancelled, so only the Dismiss button closes it. With a null
		// listener that button just closes it.
		connectivityDialog = (new AlertDialog.Builder(ctx))
				.setMessage(SyncEngine.localizeString(ctx, "You must have a working Edge, 3G, or Wifi connection to view pictures"))
				.setTitle(SyncEngine.localizeString(ctx, "No Internet Connection"))
				.setCancelable(false)
				.setPositiveButton(SyncEngine.localizeString(ctx, "Dismiss"), listener)
				.create();
		
		
    	connectivityDialog.show();
	}
	
	public static void showGalleryConnectivityError(Context ctx) {
		showGalleryConnectivityError(ctx, null);
	}

}
