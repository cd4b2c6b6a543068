/*
 * Shows the guided tours in a list below a header with an optional image and a localized
 * description. The header is added once in onCreate. The list adapter is rebuilt on every resume
 * from tours held by GuidedToursHelper, which is initialised in onCreate before the first resume
 * builds the list. Tours sit under a single "Self-Guided Tours" section in a SeparatedListAdapter,
 * and tapping one opens GuidedTourDetail with that tour's server id. The inner adapter draws one
 * tour per row and, in premium mode only, adds a price or "Purchased" caption.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.GuidedTour;
import com.talnora.android.followme.shotmobile.R;

import java.util.ArrayList;

public class GuidedToursList extends TimedDualPaneActivity {

	View headerLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.guided_tours_list);		
					
		// The header view is inflated with no parent and later added with isSelectable false, so
		// tapping it never reaches the click listener.
		headerLayout = LayoutInflater.from(this).inflate(R.layout.guided_tours_list_header, null);
		
        String showUrlString = SyncEngine.getShowRecord(this).optString("guided_tours_image_url");
        if (showUrlString != null) {
            Bitmap b = ImageCaching.imageForURL(this, showUrlString, false);
            if (b != null) {
                // Tagging the bitmap as 72 dpi makes the ImageView scale it from that density to
                // the screen's density when drawing.
                b.setDensity(72);
                ImageView iv = (ImageView) headerLayout.findViewById(R.id.headerimage);
                iv.setImageBitmap(b);
            }
        }
			
		actionBar.setTitle(SyncEngine.localizeString(this, "Guided Tours"));			
			
		TextView tvInfo = (TextView) headerLayout.findViewById(R.id.infotv);
		tvInfo.setText(SyncEngine.localizeString(this, "GuidedToursDescription", "Guided Tours are a convenient way to get information about a lot of exhibitors quickly on the show floor."));
		// The header is attached here, before onResume sets an adapter, because older Android
		// releases only accept header views added before setAdapter.
		getListView().addHeaderView(headerLayout,null,false);
				
		GuidedToursHelper.init(this);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A new adapter replaces the previous one on each resume.
		setupGuidedToursList();		
	}
	
	private void setupGuidedToursList() {
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		// When there are no standard tours, no section is added and the list shows only the
		// header.
		if (GuidedToursHelper.hasStandardTours()) {
			adapter.addSection(SyncEngine.localizeString(this, "Self-Guided Tours"), new GuidedToursAdapter(this, false));
		}
		getListView().setAdapter(adapter);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position,
					long id) {
				// position 0 is the header view
				GuidedTour tour = (GuidedTour) adapter.getItem(position - 1);
				Intent i = new Intent(GuidedToursList.this, GuidedTourDetail.class);	
				// GuidedTourDetail receives the tour's serverId under the "tourId" key.
				i.putExtra("tourId", tour.serverId);
				startActivity(i);
			}				
		});
		
		// The helper's progress dialog is dismissed only once the adapter and click listener are
		// in place.
		GuidedToursHelper.dismissProgressDialog(this);
	}
	
	/**
	 * The premium flag is read once in the constructor to choose between the premium and standard
	 * tour lists, and again in getView to decide whether a caption is shown.
	 */
	public class GuidedToursAdapter extends BaseAdapter {
		
		Context ctx;
		boolean premium;
		ArrayList<GuidedTour> guidedTours;
		
		public GuidedToursAdapter(Context ctx, boolean premium) {
			this.premium = premium;
			this.ctx = ctx;
			if (premium) {
				guidedTours = GuidedToursHelper.getPremiumTours();
			}
			else {
				guidedTours = GuidedToursHelper.getStandardTours();
			}
		}
		
		@Override
		public int getCount() {
			return guidedTours.size();
		}

		@Override
		public Object getItem(int i) {
			return guidedTours.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A recycled row is reused as is, so every caption state set below has to be set again
			// for each row.
			if (convertView == null) {
				view = ListUtils.getListLayout(ctx);
			} else {
				view = convertView;
			}
			
			GuidedTour oneTour = guidedTours.get(position);
			TextView tv = (TextView) view.findViewById(R.id.list_complex_title);
			TextView caption = (TextView) view.findViewById(R.id.list_complex_caption);			
			tv.setText(oneTour.name);
			
			// Non-premium rows leave the caption exactly as the layout or the recycled view has
			// it.
			if (premium) {
				if (!oneTour.isTourOwned()) {
					String price = oneTour.getPrice();
					caption.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
		            // Passing 0 removes the CENTER_VERTICAL rule, so the title no longer sits
		            // centred but leaves room for the caption that is now visible.
		            params.addRule(RelativeLayout.CENTER_VERTICAL, 0); // reset
		            tv.setLayoutParams(params);
					if (price != null) {
						caption.setText(oneTour.getPrice());
					}
					else {
						caption.setText("");
						// When no price is known yet, the caption is left blank and registered
						// under the tour's productId, so the helper can fill in that TextView
						// later.
						GuidedToursHelper.addToPriceWaitingList(oneTour.productId, caption);
					}
				}
				else {
					caption.setText(SyncEngine.localizeString(ctx, "Purchased"));
					caption.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
		            params.addRule(RelativeLayout.CENTER_VERTICAL, 0); // reset
		            tv.setLayoutParams(params);
				}
			}			
			// Size limits are applied after the text is set, to both the title and the caption.
			ListUtils.enforceTextSizeLimits(ctx, tv);			
			ListUtils.enforceTextSizeLimits(ctx, caption);			
			return view;
		}		
	};

}
