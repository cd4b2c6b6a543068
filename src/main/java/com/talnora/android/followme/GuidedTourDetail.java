/*
 * Shows a guided tour's detail screen: a header with the tour image, description and an
 * audio-download widget, above a list of the tour's stops. onCreate loads the tour by the "tourId"
 * extra and builds the header once. onResume then either hides the audio widget and list for a
 * premium tour that is not owned, or wires the download prompt, recounts audio files and rebuilds
 * the stop list. Bulk audio caching reports back through imageCached, which refreshes the counts.
 * Tapping a stop opens the stop screen with the tour id and a zero-based stop index.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.GuidedTour;
import com.talnora.android.followme.DataTypes.GuidedTourStop;
import com.talnora.android.followme.DataTypes.GuidedTourStopAsset;
import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;

public class GuidedTourDetail extends TimedDualPaneActivity implements ImageCaching.Delegate{

	View headerLayout;
	private String guidedTourId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.guided_tour_detail);
		headerLayout = LayoutInflater.from(GuidedTourDetail.this).inflate(R.layout.guided_tour_detail_header, null);

		//Get the tour out of the extras
		tour = GuidedToursHelper.getGuidedTour(this, getIntent().getExtras().getString("tourId"));
		// downloadAllFilesStarted is a static flag shared through GuidedToursHelper; clearing it
		// on every new screen lets the download prompt appear again on a later visit.
		GuidedToursHelper.downloadAllFilesStarted = false;
		//Set the title
		actionBar.setTitle(tour.name);
		
		//Hide the purchase button by default
		Button purchaseButton = (Button)headerLayout.findViewById(R.id.purchaseButton);
		purchaseButton.setVisibility(View.GONE);
		
		//Load the tour image
		ImageView tourImage = (ImageView)headerLayout.findViewById(R.id.tourImage);
		Bitmap image = null;
		// The image is read only when it is already cached; otherwise the ImageView keeps whatever
		// the layout gives it.
		if (tour.isTourImageCached(this)) {
			image = tour.getTourImage(this);
		}
		if (image != null) {
			// Marking the bitmap as 72 dpi makes Android scale it up when drawing on denser
			// screens.
			image.setDensity(72);
			tourImage.setImageBitmap(image);
		}
		
		//Load the text
		TextView tourDescription = (TextView)headerLayout.findViewById(R.id.tourDescription);
		tourDescription.setText(Html.fromHtml(Utils.convertPlainTextToHtml(this, tour.description, true, Linkify.EMAIL_ADDRESSES)));
		// Email addresses are already linked through the HTML conversion; this pass also adds web
		// URL links on the TextView.
		Linkify.addLinks(tourDescription, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

		//Add the header to the ListView
		getListView().addHeaderView(headerLayout, null, false);
		

	}
	
	@Override
	public void onResume() {
		super.onResume();
				
		RelativeLayout tourAudioLayout = (RelativeLayout)headerLayout.findViewById(R.id.tourAudioLayout);
		
		// Access is rechecked on every resume rather than once in onCreate, so the screen reflects
		// ownership each time it comes back into view.
		if (tour.isPremium() && !tour.isTourOwned()) {
			tourAudioLayout.setVisibility(View.GONE);
			this.getListView().setVisibility(View.GONE);
		} else {
			tourAudioLayout.setVisibility(View.VISIBLE);
			this.getListView().setVisibility(View.VISIBLE);

			tourAudioLayout.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// The prompt appears only when there is audio, some of it is uncached and no
					// bulk download is running. For example, 5 files with 5 cached, or any count
					// once the flag is set, means a tap does nothing.
					if (audioFileCount > 0 && cachedAudioFileCount < audioFileCount && !GuidedToursHelper.downloadAllFilesStarted) {
						AlertDialog.Builder builder = new AlertDialog.Builder(GuidedTourDetail.this);
						builder.setTitle(SyncEngine.localizeString(GuidedTourDetail.this, "Download Audio"));
						builder.setMessage(SyncEngine.localizeString(GuidedTourDetail.this, "Would you like to download all audio clips? This process will continue in the background even if you leave this screen."));
						builder.setPositiveButton(SyncEngine.localizeString(GuidedTourDetail.this, "Yes"), new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// The flag is set before caching starts, so taps during the
								// download do not prompt again.
								GuidedToursHelper.downloadAllFilesStarted = true;
								// This activity is passed as the delegate, so each cached file
								// triggers imageCached and a fresh count.
								tour.cacheAudioFiles(GuidedTourDetail.this, GuidedTourDetail.this);
							}
						});
						builder.setNegativeButton(SyncEngine.localizeString(GuidedTourDetail.this, "No"), null);
						builder.show();
					} 
				}
			});
			refreshAudioFileWidget();
			setupTourStopsList();
		}
	}
	
	private GuidedTour tour;
	/**
	 * These counts are written by refreshAudioFileWidget and read by the header click listener.
	 */
	int audioFileCount;
	int cachedAudioFileCount;
	
	public void refreshAudioFileWidget() {
		RelativeLayout tourAudioLayout = (RelativeLayout) headerLayout.findViewById(R.id.tourAudioLayout);
		tourAudioLayout.setVisibility(View.VISIBLE);
		audioFileCount = tour.getAudioFileCount();
		cachedAudioFileCount = tour.getCachedAudioFileCount(GuidedTourDetail.this);
		final String audioText;
		// A tour with no audio counts as complete, because 0 equals 0 and the text reads "All
		// Audio Downloaded".
		if (audioFileCount == cachedAudioFileCount) {
			audioText = SyncEngine.localizeString(GuidedTourDetail.this, "All Audio Downloaded");
		} else {
			audioText = SyncEngine.localizeString(GuidedTourDetail.this, "Download All Tour Audio");
		}

		// The text is posted to the UI thread, so this method can run from the caching callback.
		// The Runnable reads the count fields when it runs, producing for example "3/5 files
		// downloaded".
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				((TextView)headerLayout.findViewById(R.id.tourAudio1)).setText(audioText);
				((TextView)headerLayout.findViewById(R.id.tourAudio2)).setText(cachedAudioFileCount + "/" + audioFileCount + " " + SyncEngine.localizeString(GuidedTourDetail.this, "files downloaded"));				
			}
			
		});
		
		((TextView)headerLayout.findViewById(R.id.tourAudio1)).setVisibility(View.VISIBLE);
		((TextView)headerLayout.findViewById(R.id.tourAudio2)).setVisibility(View.VISIBLE);
	}
	
	private void setupTourStopsList() {
		// Set up the separated list adapter
		SeparatedListAdapter adapter = new SeparatedListAdapter(GuidedTourDetail.this);
		adapter.addSection(SyncEngine.localizeString(GuidedTourDetail.this, "Tour Stops"), new GuidedTourStopAdapter(GuidedTourDetail.this));
		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// The list position counts the header view as 0 and the section header as 1, so
				// position 2 becomes stop 0.
				Intent intent = new Intent(GuidedTourDetail.this, GuidedTourStopActivity.class);
				intent.putExtra("tourId", tour.serverId);
				// Skip the header view and the section header
				intent.putExtra("stopNumber", (int)position-2);
				startActivity(intent);
			}
		});
		// A new adapter is built on every resume, so stop rows and their images are reloaded.
		getListView().invalidateViews();
	}
	
	/*
	 * This is the Adapter which populates the Guided Tour Stop List
	 */ 
	private class GuidedTourStopAdapter extends BaseAdapter {
		ArrayList<GuidedTourStop> guidedTourStops;
		Context ctx;
		
		public GuidedTourStopAdapter(Context ctx) {
			this.ctx = ctx;
			// Stops are fetched once per adapter instance, and getCount and getView index into
			// this list.
			guidedTourStops = tour.getTourStops(ctx);
		}
		
		@Override
		public int getCount() {
			return guidedTourStops.size();
		}

		@Override
		public Object getItem(int position) {
			return guidedTourStops.get(position);
		}

		@Override
		public long getItemId(int position) {
			// All items share id 0; the click handler relies on position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) view = ListUtils.getListLayout(ctx);
			
			GuidedTourStop oneTourStop = guidedTourStops.get(position);

			// Main title
			TextView tv = (TextView)view.findViewById(R.id.list_complex_title);
			tv.setText(oneTourStop.name);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
			// An anchor of 0 removes the vertical-centring rule from the shared row layout, so the
			// title no longer sits centred over the caption.
			params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			tv.setLayoutParams(params);
			
			// Subtitle
			TextView caption = (TextView)view.findViewById(R.id.list_complex_caption);
			StringBuilder captionStringBuilder = new StringBuilder();
			if (oneTourStop.hasExhibitor()) {
				captionStringBuilder.append(oneTourStop.getExhibitorName(ctx));
			}
			if (oneTourStop.hasBooth()) {
				// The parts are joined with a comma only when both exist: exhibitor "A" with booth
				// "B12" gives "A, B12", and a booth alone gives "B12".
				if (captionStringBuilder.length() > 0) captionStringBuilder.append(", ");
				captionStringBuilder.append(oneTourStop.getBoothName(ctx));
			}
			if (captionStringBuilder.length() > 0) {
				caption.setVisibility(View.VISIBLE);
				caption.setText(captionStringBuilder.toString());
			} else {
				// INVISIBLE keeps the caption's space, so rows stay the same height whether or not
				// they have a caption.
				caption.setVisibility(View.INVISIBLE);
			}
			
			// Image
			ImageView iv = (ImageView)view.findViewById(com.facebook.android.R.id.button);
			
			ArrayList<GuidedTourStopAsset> stopAssets = oneTourStop.getTourStopAssets(ctx);
			// A thumbnail is set only when the stop has exactly one asset.
			if (stopAssets.size() == 1) {
				GuidedTourStopAsset oneAsset = stopAssets.get(0);
				iv.setImageBitmap(oneAsset.getCachedImage(ctx));
				iv.setVisibility(View.VISIBLE);
			}
			
			ListUtils.enforceTextSizeLimits(ctx,tv);
			ListUtils.enforceTextSizeLimits(ctx,caption);
			
			return view;
		}
		
	}
	
	@Override
	public void imageCached(String url) {
		// Each cached file reported by the tour recounts the files and updates the header text.
		refreshAudioFileWidget();
	}
	
}
