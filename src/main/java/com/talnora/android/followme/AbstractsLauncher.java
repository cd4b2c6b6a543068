/*
 * Offers a fixed three-row menu for abstracts: all abstracts, browse by category and browse by
 * type, each opening its own screen. It borrows the exhibitor category layout and hides that
 * layout's all-items button, header and background so only the list shows. The adapter and click
 * listener are set in onResume, so the localized row captions are read again each time the screen
 * comes back.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

public class AbstractsLauncher extends TimedDualPaneActivity {
	
	private static final String CAPTION_CONTEXT = "Abstracts";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.exhibitor_categories);
    	
    	findViewById(R.id.allExhibitorsButton).setVisibility(View.GONE);
    	actionBar.setTitle(SyncEngine.localizeString(this, "Abstracts", "Abstracts", CAPTION_CONTEXT));
    	findViewById(R.id.list_header_title).setVisibility(View.GONE);
    	findViewById(R.id.background).setVisibility(View.GONE);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	setListAdapter(new AbstractsLauncherAdapter(this));
    	getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int rowNum,
					long id) {
				// Row positions are tied to the order of items in the adapter: 0 opens
				// AbstractsList, 1 AbstractCategories, 2 AbstractTypes; reordering items needs the
				// same change here.
				switch (rowNum) {
				case 0:
					Intent allIntent = new Intent(AbstractsLauncher.this, AbstractsList.class);
					startActivity(allIntent);
					break;
				case 1:
					Intent categoryIntent = new Intent(AbstractsLauncher.this, AbstractCategories.class);
					startActivity(categoryIntent);
					break;
				case 2:
					Intent typeIntent = new Intent(AbstractsLauncher.this, AbstractTypes.class);
					startActivity(typeIntent);
					break;
				}
			}
		});
    }
    
    
    private class AbstractsLauncherAdapter extends BaseAdapter {
    	
    	Context ctx;
    	
    	String[] items;
    	
    	public AbstractsLauncherAdapter(Context ctx) {
    		this.ctx = ctx;
    		items = new String[] {
					SyncEngine.localizeString(ctx, "All %%Abstracts%%", "All %%Abstracts%%", CAPTION_CONTEXT),
					SyncEngine.localizeString(ctx, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT),
					SyncEngine.localizeString(ctx, "Browse by %%Type%%", "Browse by %%Type%%", CAPTION_CONTEXT)};
    	}

		@Override
		public int getCount() {
			// Fixed at three to match the items array and the three cases in the click switch; a
			// larger count would index past the array in getView.
			return 3;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated only when the list has no view to recycle; a recycled view
				// just gets its text replaced.
				convertView = LayoutInflater.from(ctx).inflate(android.R.layout.simple_list_item_1, null);
			}
			TextView text = (TextView) convertView.findViewById(android.R.id.text1);
			text.setText(items[position]);
	        ListUtils.enforceTextSizeLimits(ctx, text);
			return convertView;
		}
    	
    }
    
}
