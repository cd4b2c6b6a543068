/*
 * Robolectric tests of the PremiumDownloads list. The download helper inserts rows straight into
 * userPremiumDownloads, and open builds the screen as the Downloads button would. The tests check
 * each row's title colour, progress bar and icon. Only a completed download opens a viewer. The
 * empty view gives way once a row appears on the screen's own refresh timer. Each test pauses,
 * stops and destroys the controller at the end.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PremiumDownloadsTest {

	/**
	 * totalSize is fixed at 2000, so amount sets the percentage: 500 gives 25 and 1000 gives 50. A
	 * null completed leaves the download unfinished, and lastAttempt decides the list order.
	 */
	private static void download(Context ctx, String name, String file, Integer completed, long amount, long lastAttempt) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("url", "https://static.vendor.example/test_show/" + file);
		values.put("type", "pdf");
		values.put("amountCompleted", amount);
		values.put("totalSize", 2000);
		values.put("completed", completed);
		values.put("localPath", new File(ShellUtils.getFilesDir(ctx), file).getPath());
		values.put("lastAttempt", lastAttempt);
		UserDatabase.getDatabase(ctx).insert("userPremiumDownloads", null, values);
	}

	/**
	 * The list, opened the way the premium documents' Downloads button opens it.
	 */
	private static ActivityController<PremiumDownloads> open(Context ctx) {
		return Robolectric.buildActivity(PremiumDownloads.class, new Intent(ctx, PremiumDownloads.class)).setup();
	}

	private static View row(PremiumDownloads screen, int position) {
		return screen.getListAdapter().getView(position, null, screen.getListView());
	}

	@Test
	public void itListsTheDownloadsLatestFirstAndOpensACompletedOne() {
		Context ctx = SampleShow.sync();
		download(ctx, "Buyer's Guide", "guide.pdf", 1, 2000, 1000);
		// lastAttempt 2000 is later than 1000, so this row is listed first.
		download(ctx, "Floor Plan Atlas", "atlas.pdf", null, 500, 2000);
		ActivityController<PremiumDownloads> controller = open(ctx);
		PremiumDownloads screen = controller.get();
		ListAdapter adapter = screen.getListAdapter();
		assertEquals(2, adapter.getCount());

		View pending = row(screen, 0);
		TextView title = (TextView) pending.findViewById(R.id.list_complex_title);
		assertEquals("Floor Plan Atlas", title.getText().toString());
		// An unfinished row has a gray title and a visible progress bar.
		assertEquals(Color.GRAY, title.getCurrentTextColor());
		ProgressBar progress = (ProgressBar) pending.findViewById(R.id.progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// 500 of 2000 bytes is 25 percent.
		assertEquals(25, progress.getProgress());

		View done = row(screen, 1);
		assertEquals("Buyer's Guide", ((TextView) done.findViewById(R.id.list_complex_title)).getText().toString());
		assertEquals(View.GONE, done.findViewById(R.id.progress).getVisibility());
		ImageView icon = (ImageView) done.findViewById(R.id.button);
		// The completed row hides its progress bar and shows the pdf drawable for type pdf.
		assertEquals(R.drawable.pdf, shadowOf(icon.getDrawable()).getCreatedFromResId());

		ListView list = screen.getListView();
		list.performItemClick(pending, 0, adapter.getItemId(0));
		// Clicking an unfinished row starts nothing.
		assertNull(shadowOf(screen).getNextStartedActivity());
		list.performItemClick(done, 1, adapter.getItemId(1));
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A completed row opens a chooser wrapping a VIEW intent for the file URI of its
		// localPath, with the PDF MIME type.
		assertEquals(Uri.fromFile(new File(ShellUtils.getFilesDir(ctx), "guide.pdf")), view.getData());
		assertEquals("application/pdf", view.getType());
		controller.pause().stop().destroy();
	}

	@Test
	public void anEmptyListSaysSoAndShowsADownloadOnceItStarts() throws Exception {
		Context ctx = SampleShow.sync();
		ActivityController<PremiumDownloads> controller = open(ctx);
		PremiumDownloads screen = controller.get();
		TextView empty = (TextView) screen.findViewById(android.R.id.empty);
		assertEquals(ctx.getString(R.string.empty_downloads), empty.getText().toString());
		assertEquals(View.VISIBLE, empty.getVisibility());

		download(ctx, "Buyer's Guide", "guide.pdf", null, 1000, 1000);
		// The screen refreshes its list once a second, on a timer of its own.
		for (int i = 0; i < 100 && screen.getListAdapter().getCount() == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, screen.getListAdapter().getCount());
		assertEquals(View.GONE, empty.getVisibility());
		// 1000 of 2000 bytes is 50 percent.
		assertEquals(50, ((ProgressBar) row(screen, 0).findViewById(R.id.progress)).getProgress());
		controller.pause().stop().destroy();
	}
}
