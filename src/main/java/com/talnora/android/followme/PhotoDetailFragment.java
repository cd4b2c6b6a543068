/*
 * Shows the gallery's photos full size in a ViewPager, one page per photo, for a host that must be
 * a PhotoGalleryActivity. The photo list and start position arrive through displayImage, which may
 * come before or after the view exists; show() installs them in the pager as soon as both are
 * there. Reporting goes options menu, then confirmFlag's dialog, then flag, whose background POST
 * ends by calling the activity's photoFlagged on the main thread.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.shotmobile.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The gallery's photos one at a time, with their captions, starting at the one tapped; the user
 * swipes to the others and may report the photo or its caption shown (FLAG_PHOTO, FLAG_CAPTION)
 * to the photo service, after which the gallery reloads.
 */
public class PhotoDetailFragment extends Fragment {

	/**
	 * Menu item ids, also handed to the activity's photoFlagged as the kind of report.
	 */
	public static final int FLAG_PHOTO = 1;
	public static final int FLAG_CAPTION = 2;

	private PhotoGalleryActivity activity;
	private ViewPager pager;
	/**
	 * Starts empty so the adapter count and the isEmpty check in onOptionsItemSelected work before
	 * displayImage is called.
	 */
	private ArrayList<GalleryPhoto> photos = new ArrayList<GalleryPhoto>();
	private int position;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any other host activity makes this cast throw a ClassCastException.
		this.activity = (PhotoGalleryActivity) activity;
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pager = (ViewPager) inflater.inflate(R.layout.photo_detail, container, false);
		// Shows whatever displayImage stored earlier, or the empty list at position 0 if it has
		// not been called yet.
		show();
		return pager;
	}

	/**
	 * Shows the photos from the one at position; before the fragment is on screen, it shows
	 * them once it is.
	 */
	public void displayImage(ArrayList<GalleryPhoto> photos, int position) {
		this.photos = photos == null ? new ArrayList<GalleryPhoto>() : photos;
		// Clamps to a real page: with 5 photos, 7 becomes 4 and -2 becomes 0; with no photos, min
		// gives -1 and max turns it into 0.
		this.position = Math.max(0, Math.min(position, this.photos.size() - 1));
		if (pager != null) {
			show();
		}
	}

	private void show() {
		// A fresh adapter each time makes the pager build every page again from the current list.
		pager.setAdapter(new PhotosPagerAdapter());
		pager.setCurrentItem(position);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, FLAG_PHOTO, 0, SyncEngine.localizeString(activity, "Report Photo"));
		menu.add(0, FLAG_CAPTION, 0, SyncEngine.localizeString(activity, "Report Caption"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The guard matters because confirmFlag leads to photos.get on the current page, which
		// would throw on an empty list.
		if ((item.getItemId() == FLAG_PHOTO || item.getItemId() == FLAG_CAPTION) && pager != null && !photos.isEmpty()) {
			confirmFlag(pager.getCurrentItem(), item.getItemId());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The index is taken when the menu item is tapped, so the dialog reports that page even if the
	 * user swipes before answering.
	 */
	private void confirmFlag(final int shown, final int type) {
		String question = type == FLAG_PHOTO ? "Would you like to report this photo as inappropriate?" : "Would you like to report this caption as inappropriate?";
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, question))
				.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						flag(shown, type);
					}
				})
				.setNegativeButton(SyncEngine.localizeString(activity, "No"), null)
				.show();
	}

	/**
	 * Reports the photo (which the user then no longer sees) or its caption to the photo
	 * service, then lets the gallery reload.
	 */
	private void flag(final int shown, final int type) {
		// Read on the main thread before the task starts, so the request names the photo that was
		// confirmed.
		final GalleryPhoto photo = photos.get(shown);
		if (type == FLAG_PHOTO) {
			// Only photo reports are also recorded locally, by the photo's full image URL; caption
			// reports go to the service alone.
			UserDatabase.flagPhoto(activity, photo.fullImage);
		}
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL("http://api.photoservice.example/" + SyncEngine.abbreviation(activity)
							+ "/iphone/flagPhoto?id=" + Uri.encode(photo.id) + (type == FLAG_CAPTION ? "&type=caption" : "")).openConnection();
					c.setRequestMethod("POST");
					// Asking for the response code sends the POST and waits for the reply; the
					// code itself is not used.
					c.getResponseCode();
					c.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				activity.photoFlagged(shown, type);
			}
		}.execute();
	}

	private class PhotosPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(activity).inflate(R.layout.photo_detail_page, container, false);
			GalleryPhoto photo = photos.get(position);
			TextView caption = (TextView) page.findViewById(R.id.caption);
			// A caption that is null, empty or the text "null" counts as missing, and its view is
			// hidden.
			boolean hasCaption = photo.caption != null && photo.caption.length() > 0 && !photo.caption.equals("null");
			caption.setText(hasCaption ? photo.caption : "");
			caption.setVisibility(hasCaption ? View.VISIBLE : View.GONE);
			ImageLoader imageLoader = ImageLoader.getInstance();
			// The image loader is set up with defaults on first use, if nothing has set it up
			// before.
			if (!imageLoader.isInited()) {
				imageLoader.init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
			}
			imageLoader.displayImage(photo.fullImage, (ImageView) page.findViewById(R.id.photo), PhotoGalleryActivity.getGalleryDisplayImageOptions());
			// The adapter must add the page itself; the returned view is the key that
			// isViewFromObject compares against.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object page) {
			container.removeView((View) page);
		}

		@Override
		public boolean isViewFromObject(View view, Object page) {
			return view == page;
		}
	}
}
