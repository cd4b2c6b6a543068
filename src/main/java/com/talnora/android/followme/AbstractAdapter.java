package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.util.List;
import java.util.Map;

/**
 * Adapter over a list of maps, each read through ITEM_SERVERID and ITEM_TITLE. Only the title and
 * the bookmark button are bound here; the caption is only size-limited.
 */
public class AbstractAdapter extends BaseAdapter {

	public static final String ITEM_SERVERID = "serverId";
	public static final String ITEM_TITLE = "title";

	/**
	 * The <code>Activity</code>'s <code>Context</code>.
	 */
	static Context ctx = null;
	LayoutInflater mLayoutInflater;

	/**
	 * The <code>List</code> of items. Each element in the <code>List</code> is
	 * a <code>Map</code>. Each <code>Map</code> contains string values for the
	 * item's server ID and title.
	 */
	List<Map<String, String>> items;

	public AbstractAdapter(Context context, List<Map<String, String>> items) {
		ctx = context;
		mLayoutInflater = LayoutInflater.from(ctx);
		this.items = items;
	}

	/**
	 * Called on every bind because a recycled row still shows the previous row's icon.
	 */
	public void setUpButtons(ImageView button, String abstractId) {

		// set the draw of the button based on bookmark state
		if (UserDatabase.isAbstractBookmarked(ctx, abstractId)) {
			Drawable d = ctx.getResources().getDrawable(
					R.drawable.favorite_selected);
			button.setImageDrawable(d);
		} else {
			Drawable d = ctx.getResources().getDrawable(R.drawable.favorite);
			button.setImageDrawable(d);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids are not stable when the list changes.
		return position;
	}

	/**
	 * Creates a new view for an abstract at position
	 * <code>position</code>.
	 * 
	 * @param position
	 *            The index of the item to display.
	 * @param convertView
	 *            The existing view to update with new information.
	 * @param parent
	 *            The parent <code>ViewGroup</code> this view will eventually be
	 *            added to.
	 * @return Returns the <code>View</code> to display the abstract at position
	 *         <code>position</code>, as described above.
	 */
	public View getView(int position, View convertView, ViewGroup container) {
		final Map<String, String> map = items.get(position);

		ListViewHolder holder;
		// Rows are inflated once and their views cached in the tag. Recycled rows reuse that
		// holder, so every field below must be reset on each bind.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.generic_list_row,
					null);

			holder = new ListViewHolder();
			holder.listTitle = (TextView) convertView
					.findViewById(R.id.list_complex_title);
			holder.listCaption = (TextView) convertView
					.findViewById(R.id.list_complex_caption);
			holder.listImage = (ImageView) convertView
					.findViewById(com.facebook.android.R.id.button);
			holder.adornmentPdf = (ImageView) convertView
					.findViewById(R.id.adornmentPdf);
			holder.adornmentVideo = (ImageView) convertView
					.findViewById(R.id.adornmentVideo);
			convertView.setTag(holder);

		} else {
			holder = (ListViewHolder) convertView.getTag();
		}

		final String abstractId = map.get(ITEM_SERVERID);
		final String name = map.get(ITEM_TITLE);
		final TextView abstractName = holder.listTitle;
		final ImageView button = holder.listImage;

		// increase the touch area for the bookmark button
		final View parent = (View) button.getParent();
		if (parent != null) {
			// Posted so the hit rect is read after layout; before layout getHitRect returns an
			// empty rect. The rect grows by 7 pixels on the left and right only. A parent holds
			// one TouchDelegate, so each bind replaces the previous one.
			parent.post(new Runnable() {
				public void run() {
					Rect r = new Rect();
					button.getHitRect(r);
					int incAmt = 7;
					r.right += incAmt;
					r.left -= incAmt;
					parent.setTouchDelegate(new TouchDelegate(r, button));
				}
			});
		}

		abstractName.setText(name);

		setUpButtons(button, abstractId);

		// show the button and set the click listener to toggle bookmark
		button.setVisibility(View.VISIBLE);
		// The listener is replaced on each bind so that the captured name and id belong to the row
		// currently shown.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The icon is redrawn from the stored state after the toggle, rather than by
				// assuming a flip.
				UserDatabase.toggleAbstractBookmark(ctx, name, abstractId);
				setUpButtons(button, abstractId);
			}

		});

		ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
		ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
		return convertView;
	}
}
