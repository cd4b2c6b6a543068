/*
 * Shows the gallery's thumbnails in a pull-to-refresh grid, owned by a PhotoGalleryActivity that
 * does the loading. Pulls, taps and the camera item are passed to the activity, which answers by
 * calling refreshGallery with a new list or loadMorePhotos. The adapter reads the fragment's
 * photos and shown fields directly, showing only the first shown photos, so each change to them is
 * followed by notifyDataSetChanged and cancelRefresh to end the pull in progress.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.shotmobile.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * The thumbnails of the gallery in a grid, PhotoGalleryActivity.INITIAL_PHOTOS_TO_LOAD at first
 * and PHOTOS_INCREMENT_COUNT more on each pull up; a pull down reloads the gallery, a tap opens
 * the photo, and the camera item adds one.
 */
public class PhotosGridViewFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<GridView>, AdapterView.OnItemClickListener {

	private PhotoGalleryActivity activity;
	private PullToRefreshGridView gridView;
	private ArrayList<GalleryPhoto> photos = new ArrayList<GalleryPhoto>();
	/**
	 * How many photos the grid lists; after refreshGallery and loadMorePhotos it never exceeds
	 * photos.size().
	 */
	private int shown;
	/**
	 * A single adapter reads the fields, so when refreshGallery swaps the list,
	 * notifyDataSetChanged is enough.
	 */
	private final PhotosAdapter adapter = new PhotosAdapter();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (PhotoGalleryActivity) activity;
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		gridView = (PullToRefreshGridView) inflater.inflate(R.layout.photos_grid, container, false);
		// BOTH lets a pull down reload the gallery and a pull up show more photos.
		gridView.setMode(PullToRefreshBase.Mode.BOTH);
		gridView.setOnRefreshListener(this);
		gridView.setOnItemClickListener(this);
		gridView.setAdapter(adapter);
		initGridview();
		return gridView;
	}

	/**
	 * Fits the columns to the screen's width.
	 */
	public void initGridview() {
		int columnWidth = Utils.dpToPx(activity, 100);
		// For example, 1080 px wide at density 3 gives 100 dp = 300 px, so 3 columns; a screen
		// narrower than one column still gets 1.
		int columns = Math.max(1, getResources().getDisplayMetrics().widthPixels / columnWidth);
		gridView.getRefreshableView().setNumColumns(columns);
	}

	/**
	 * Shows the gallery as the server now lists it.
	 */
	public void refreshGallery(ArrayList<GalleryPhoto> photos) {
		this.photos = photos == null ? new ArrayList<GalleryPhoto>() : photos;
		// On the first call shown is 0, so it becomes INITIAL_PHOTOS_TO_LOAD, or the list size if
		// that is smaller; later reloads keep what was already shown, so the grid does not shrink.
		shown = Math.min(this.photos.size(), Math.max(shown, PhotoGalleryActivity.INITIAL_PHOTOS_TO_LOAD));
		adapter.notifyDataSetChanged();
		cancelRefresh();
		activity.dismissProgressDialog();
	}

	public void loadMorePhotos() {
		// Each pull up adds PHOTOS_INCREMENT_COUNT, capped at the list size; once all are shown, a
		// pull only ends itself.
		shown = Math.min(photos.size(), shown + PhotoGalleryActivity.PHOTOS_INCREMENT_COUNT);
		adapter.notifyDataSetChanged();
		cancelRefresh();
	}

	/**
	 * Ends the pull, if one is going on.
	 */
	public void cancelRefresh() {
		// The grid is null until onCreateView, so calls before that are ignored.
		if (gridView != null) {
			gridView.onRefreshComplete();
		}
	}

	public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
		activity.pullDown();
	}

	public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
		activity.pullUp();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position equals the index into photos, since the adapter lists them in order.
		activity.itemClicked(position);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem camera = menu.add(SyncEngine.localizeString(activity, "Add Photo"));
		camera.setIcon(android.R.drawable.ic_menu_camera);
		MenuItemCompat.setShowAsAction(camera, MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item has no id, so it is recognized by its localized title, which must match the
		// text used in onCreateOptionsMenu.
		if (item.getTitle().equals(SyncEngine.localizeString(activity, "Add Photo"))) {
			activity.cameraIconPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class PhotosAdapter extends BaseAdapter {

		public int getCount() {
			// Using shown rather than photos.size() hides photos not yet revealed by a pull up.
			return shown;
		}

		public Object getItem(int position) {
			return photos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			// Recycled views are always the ImageViews made below, so the cast holds.
			ImageView thumbnail = (ImageView) view;
			if (thumbnail == null) {
				int size = Utils.dpToPx(activity, 100);
				thumbnail = new ImageView(activity);
				thumbnail.setLayoutParams(new AbsListView.LayoutParams(size, size));
				thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			GalleryPhoto photo = photos.get(position);
			// Screen readers announce the caption, which may be null.
			thumbnail.setContentDescription(photo.caption);
			ImageLoader imageLoader = ImageLoader.getInstance();
			if (!imageLoader.isInited()) {
				imageLoader.init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
			}
			// Loads the thumbnail URL, while the detail pages load the full image.
			imageLoader.displayImage(photo.thumbnail, thumbnail, PhotoGalleryActivity.getGalleryDisplayImageOptions());
			return thumbnail;
		}
	}
}
