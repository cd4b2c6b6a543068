/*
 * Shows the user's premium downloads with live progress, polling the user database once a second
 * while the screen is started. A Timer started in onStart posts each refresh to the main-thread
 * Handler; refreshData closes the cached cursor and notifies the list, and the next getCount or
 * getView lazily requeries. onStop cancels the timer, so polling stops while the screen is not
 * visible. Tapping a completed row opens its local file as a PDF through a chooser.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class PremiumDownloads extends ListActivity implements AdapterView.OnItemClickListener {
	DownloadsListAdapter adapter = new DownloadsListAdapter(this);
	/**
	 * Created when the activity is instantiated, so it posts to the main looper; the TimerTask
	 * runs on the Timer's own thread and must not touch views directly.
	 */
	Handler handler = new Handler();
	/**
	 * Non-null only between onStart and onStop.
	 */
	Timer timer;
	
	protected void refreshList() {
		adapter.refreshData();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloads);
        setListAdapter(adapter);
        this.getListView().setOnItemClickListener(this);
        TextView nothing = (TextView)findViewById(android.R.id.empty);
        // Localizes the empty-list text, using the layout's own text as the fallback.
        nothing.setText(SyncEngine.localizeString(this, "emptyDownloads", nothing.getText().toString()));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		timer = new Timer();
		// The first run is immediate (delay 0), then it repeats every 1000 ms.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Hands the refresh to the main thread, because notifyDataSetChanged must run
				// there.
				handler.post(new Runnable() {
					public void run() {
						adapter.refreshData();
					}
				});
			}
		}, 0, 1000);
	}
	

	@Override
	protected void onStop() {
		// cancel stops later runs; a Runnable already posted to the handler may still run once
		// afterward.
		timer.cancel();
		timer = null;
		super.onStop();
	}

	private class DownloadsListAdapter extends BaseAdapter {
		Context ctx;
		Cursor downloadsCursor;
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		/**
		 * Opens the cursor lazily; refreshData nulls it so the next call requeries.
		 */
		private Cursor getCursor() {
			if (downloadsCursor == null) {
				// Integer.MAX_VALUE followed by 000 forms the literal 2147483647000, so rows with
				// a null lastAttempt sort as newest and come first under DESC, followed by the
				// most recent attempts.
				downloadsCursor = UserDatabase.getDatabase(PremiumDownloads.this).rawQuery("SELECT rowid as _id, name, amountCompleted, "+
				"totalSize, completed, url FROM userPremiumDownloads "+
				"ORDER BY coalesce(lastAttempt," + Integer.MAX_VALUE + "000) DESC", null);
			}
			return downloadsCursor;
		}
		
		public int getCount() {
			Cursor c = getCursor();
			return c.getCount();
		}
		public Object getItem(int position) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			return c.getInt(0);
		}
		public long getItemId(int position) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			return c.getInt(0);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			LayoutInflater infl = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Inflates a fresh row on every call instead of reusing convertView, so nothing from
			// an earlier row carries over.
			v = infl.inflate(R.layout.generic_list_row, null);
			Cursor c = getCursor();
			c.moveToPosition(position);
			TextView tv;
			tv = (TextView)v.findViewById(R.id.list_complex_title);
			tv.setText(c.getString(1));
			// A null completed column marks an unfinished download, which is drawn in grey.
			if (c.isNull(4)) {
				tv.setTextColor(Color.GRAY);
			} else {
				tv.setTextColor(Color.BLACK);
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			tv.setLayoutParams(params);
			ListUtils.enforceTextSizeLimits(ctx, tv);
			tv = (TextView)v.findViewById(R.id.list_complex_caption);
			tv.setText(c.getString(1));
			tv.setVisibility(View.VISIBLE);
			if (c.isNull(4)) {
				tv.setTextColor(Color.GRAY);
			} else {
				tv.setTextColor(Color.BLACK);
			}
			ProgressBar pv = (ProgressBar)v.findViewById(R.id.progress);
			// progress is amountCompleted relative to totalSize
			if (c.isNull(4) && !c.isNull(2) && c.getLong(3) > 0) {
				// Example: amountCompleted 250 and totalSize 1000 give 250 * 100 / 1000 = 25. The
				// bar shows only for unfinished rows with a non-null amount and a positive total,
				// which also keeps the divisor above zero.
				pv.setProgress((int)(c.getLong(2) * 100 / c.getLong(3)));
				pv.setVisibility(View.VISIBLE);
			} else {
				pv.setVisibility(View.GONE);
			}
			ImageView iv = (ImageView)v.findViewById(R.id.button);
			iv.setVisibility(View.VISIBLE);
			// Takes the text after the last dot of the url and lowercases it, so file.PDF gives
			// pdf; a url with no dot yields the whole url.
			String[] parts = c.getString(5).split("\\.");
			if ("pdf".equals(parts[parts.length - 1].toLowerCase())) {
				iv.setImageResource(R.drawable.pdf);
			}
			ListUtils.enforceTextSizeLimits(ctx, tv);
			return v;
		}

		public DownloadsListAdapter(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected void finalize() throws Throwable {
			if (downloadsCursor != null) {
				downloadsCursor.close();
			}
			super.finalize();
		}

		public void refreshData() {
			if (downloadsCursor != null) {
				downloadsCursor.close();
				downloadsCursor = null;
			}
			notifyDataSetChanged();
		}
	}
	
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		// id is the rowid returned by getItemId.
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT completed, type, localPath FROM userPremiumDownloads WHERE rowid = ?", new String[]{Long.toString(id)});
		// Only completed downloads (completed not null) are opened; taps on unfinished rows do
		// nothing.
		if (c.moveToNext() && !c.isNull(0)) {
			try {
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		        File file = new File(c.getString(2));
		        // The MIME type is always application/pdf, whatever the file.
		        i.setDataAndType(Uri.fromFile(file), "application/pdf");
				startActivity(Intent.createChooser(i, "Open PDF:"));
			} catch (Exception e) {
				new AlertDialog.Builder(PremiumDownloads.this).setTitle(SyncEngine.localizeString(PremiumDownloads.this, "pdfApplicationNotFound", "Required Application Not Found"))
					.setMessage(SyncEngine.localizeString(PremiumDownloads.this, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
					.setNegativeButton(SyncEngine.localizeString(PremiumDownloads.this, "OK", "OK"), null)
					.create().show();
			}
		}
		// The cursor is closed on every path, including when no row matches.
		c.close();
	}
}
