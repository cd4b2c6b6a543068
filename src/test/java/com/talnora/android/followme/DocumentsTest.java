/*
 * Robolectric tests for the screens that list, download, open and delete show documents, videos,
 * press items and library books. Each test builds the sample show with SampleShow.sync, opens a
 * screen, and drives it through list clicks and the latest AlertDialog. Downloads run on their own
 * thread, so the tests poll the userDownloads table and the main looper until a row is marked
 * completed. Each downloaded file is then compared byte for byte with its copy under STUB_FILES.
 * The static helpers are shared with EventDetailTest.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

	/**
	 * Base URL of the test show's files; the full file URLs are the keys looked up in
	 * userDownloads.
	 */
	static final String FILES = "https://static.vendor.example/test_show/";
	/**
	 * Local copies of the served files, which the tests compare with what was downloaded.
	 */
	static final File STUB_FILES = new File("stubs/server/data/files/test_show");

	static <T extends Activity> T open(Class<T> screen, Intent i) {
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/** Runs the main thread's work until the condition holds (downloads run on a thread of their own). */
	static void await(Callable<Boolean> condition) throws Exception {
		// There are 100 tries 100 ms apart, so the wait gives up after about ten seconds. The
		// looper is idled before each check so results the download thread posts to the main
		// thread get applied.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("timed out");
	}

	static String[] downloadOf(Context ctx, String table, String url) {
		// The table name is joined into the SQL because a bound parameter cannot name a table,
		// while the URL is bound. The row comes back as completed, localPath, rowid, or null when
		// no row has that URL.
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, localPath, rowid FROM " + table + " WHERE url = ?", new String[] { url });
		String[] row = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2) } : null;
		c.close();
		return row;
	}

	static void awaitDownload(final Context ctx, final String table, final String url) throws Exception {
		// A download counts as finished once its row exists and its completed column is no longer
		// null.
		await(() -> downloadOf(ctx, table, url) != null && downloadOf(ctx, table, url)[0] != null);
	}

	static String[] menu() {
		// Reads the items of the most recent dialog, so it must follow the click that opened the
		// menu.
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		String[] texts = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			texts[i] = items[i].toString();
		}
		return texts;
	}

	static void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling lets the work a button posts run before the caller asserts on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View click(ListView list, ListAdapter adapter, int position) {
		// The row is built straight from the adapter and passed to performItemClick, so the item
		// listener gets a real view. It is returned so the caller can read its title.
		View row = adapter.getView(position, null, list);
		list.performItemClick(row, position, adapter.getItemId(position));
		return row;
	}

	static String title(View row) {
		return ((TextView) row.findViewById(R.id.list_complex_title)).getText().toString();
	}

	static Intent viewed(Activity screen) {
		Intent i = shadowOf(screen).getNextStartedActivity();
		// A chooser is unwrapped to the intent it carries, so callers see the same ACTION_VIEW
		// whether the screen started it directly or through a chooser.
		return Intent.ACTION_CHOOSER.equals(i.getAction()) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
	}

	static void assertSameFile(File expected, String path) throws Exception {
		assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void showDocumentsListsByCategoryAndDownloadsAndViewsADocument() throws Exception {
		Context ctx = SampleShow.sync();
		ShowDocuments all = open(ShowDocuments.class, new Intent(ctx, ShowDocuments.class).putExtra("type", "document"));
		ListView list = all.getListView();
		// The list's adapter counts the two header rows first, so position 0 is the Guides
		// category header and position 2 is the first document row.
		assertEquals(2, list.getHeaderViewsCount());
		assertEquals("Guides", title(list.getAdapter().getView(0, null, list)));
		assertEquals("Floor Plan", title(list.getAdapter().getView(2, null, list)));
		// Clicking a category header starts another ShowDocuments screen with that category as an
		// extra.
		list.getAdapter().getView(0, null, list).performClick();
		Intent category = shadowOf(all).getNextStartedActivity();
		assertEquals("Guides", category.getStringExtra("category"));

		ShowDocuments guides = open(ShowDocuments.class, category);
		list = guides.getListView();
		assertEquals(1, list.getCount());
		click(list, list.getAdapter(), 0);
		// Before the file is on disk, the menu offers only download and email actions.
		assertArrayEquals(new String[] { "Download", "Email", "Download and Take Notes" }, menu());
		choose(0);
		String url = FILES + "floorplan.pdf";
		// The list marks the document once it is downloaded.
		final ListView shown = list;
		// The document row's arrow switches to the minimized expander drawable once the download
		// completes, so the test polls that resource id.
		await(() -> R.drawable.expander_minimized == shadowOf(((ImageView) shown.getAdapter().getView(0, null, shown)
				.findViewById(R.id.arrow)).getDrawable()).getCreatedFromResId());
		String path = downloadOf(ctx, "userDownloads", url)[1];
		assertSameFile(new File(STUB_FILES, "floorplan.pdf"), path);

		click(list, list.getAdapter(), 0);
		// Once downloaded, the same row offers Open and Take Notes in place of the download
		// actions.
		assertArrayEquals(new String[] { "Open", "Email", "Take Notes" }, menu());
		choose(0);
		Intent view = viewed(guides);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(path)), view.getData());
		assertEquals("application/pdf", view.getType());
		// A long press on the downloaded document offers to delete it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
		// Confirming the delete dialog must remove the file from disk.
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(path).exists());
	}

	@Test
	public void downloadsListsWhatWasDownloadedOpensAndDeletesIt() throws Exception {
		Context ctx = SampleShow.sync();
		DownloadsManager.addDownload(ctx, "exhibitorHandout", "ex1", "Acme", "h1", "Acme Floor Plan", FILES + "floorplan.pdf");
		DownloadsManager.addDownload(ctx, "Video", null, "Keynotes", null, "Opening Keynote", FILES + "keynote.mp4");
		awaitDownload(ctx, "userDownloads", FILES + "floorplan.pdf");
		awaitDownload(ctx, "userDownloads", FILES + "keynote.mp4");
		org.robolectric.android.controller.ActivityController<Downloads> controller = Robolectric.buildActivity(Downloads.class, new Intent(ctx, Downloads.class)).setup();
		Downloads screen = controller.get();
		ListView list = screen.getListView();
		ListAdapter adapter = screen.getListAdapter();
		// Four entries: the group names given to addDownload ("Acme", "Keynotes") as plain string
		// items, each followed by its download row.
		assertEquals(4, adapter.getCount());
		assertEquals("Acme", adapter.getItem(0));
		assertEquals("Acme Floor Plan", title(adapter.getView(1, null, list)));
		assertEquals("Keynotes", adapter.getItem(2));

		click(list, adapter, 1);
		assertArrayEquals(new String[] { "Open", "Take Notes" }, menu());
		choose(0);
		String pdf = downloadOf(ctx, "userDownloads", FILES + "floorplan.pdf")[1];
		assertEquals(Uri.fromFile(new File(pdf)), viewed(screen).getData());

		// Position 3 is the video; its dialog's positive button starts the player.
		click(list, adapter, 3);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent player = shadowOf(screen).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
		String video = downloadOf(ctx, "userDownloads", FILES + "keynote.mp4")[1];
		// Here the player gets the local path as plain text, not a file URI.
		assertEquals(video, player.getData().toString());
		VideoPlayer playing = open(VideoPlayer.class, player);
		assertEquals(video, shadowOf((VideoView) playing.findViewById(R.id.video)).getVideoPath());

		// A long press on the PDF row opens a delete confirmation.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(pdf).exists());
		// Deleting drops the userDownloads row as well as the file.
		assertEquals(null, downloadOf(ctx, "userDownloads", FILES + "floorplan.pdf"));
		controller.pause().stop().destroy();
	}

	@Test
	public void theLibraryOpensABookWhosePageDownloadsIt() throws Exception {
		Context ctx = SampleShow.sync();
		Library library = open(Library.class, new Intent(ctx, Library.class));
		ListAdapter adapter = library.getListAdapter();
		assertEquals(2, adapter.getCount());
		click(library.getListView(), adapter, 1);
		Intent i = shadowOf(library).getNextStartedActivity();
		assertEquals(BookDetail.class.getName(), i.getComponent().getClassName());

		BookDetail book = open(BookDetail.class, i);
		String html = shadowOf(book.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<h1>Automation Handbook</h1>") && html.contains("The reference."));
		// The file URL goes into the link's url parameter in percent-encoded form.
		String link = "test-show://document?url=https%3A%2F%2Fstatic.vendor.example%2Ftest_show%2Fhandbook.pdf";
		assertTrue(html.contains("<a href=\"" + link + "\">Download the handbook</a>"));
		// A true result means the web view client handles the link itself, here by showing the
		// download menu.
		assertTrue(shadowOf(book.webView).getWebViewClient().shouldOverrideUrlLoading(book.webView, link));
		assertEquals("Download", menu()[0]);
		choose(0);
		awaitDownload(ctx, "userDownloads", FILES + "handbook.pdf");
		assertSameFile(new File(STUB_FILES, "handbook.pdf"), downloadOf(ctx, "userDownloads", FILES + "handbook.pdf")[1]);
	}

	@Test
	public void thePressCenterListsItsItemsAndDownloadsAndOpensOne() throws Exception {
		Context ctx = SampleShow.sync();
		PressCenterList press = open(PressCenterList.class, new Intent(ctx, PressCenterList.class));
		ListView list = press.getListView();
		ListAdapter adapter = press.getListAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals("Show opens its doors", title(adapter.getView(1, null, list)));
		click(list, adapter, 1);
		// For an item not yet downloaded, the positive button starts the download.
		press(DialogInterface.BUTTON_POSITIVE);
		String url = FILES + "press1.pdf";
		awaitDownload(ctx, "userDownloads", url);
		assertSameFile(new File(STUB_FILES, "press1.pdf"), downloadOf(ctx, "userDownloads", url)[1]);

		click(list, adapter, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// After the download, the same item's positive button reads "Open".
		assertEquals("Open", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent open = shadowOf(press).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The viewer reads the downloaded file through the app's provider.
		assertArrayEquals(Files.readAllBytes(new File(STUB_FILES, "press1.pdf").toPath()), ctx.getContentResolver().openInputStream(open.getData()).readAllBytes());
		// The provider also reports the PDF MIME type for that URI.
		assertEquals("application/pdf", ctx.getContentResolver().getType(open.getData()));
	}

	@Test
	public void videosListsTheVideosAndPlaysOneStreamedOrDownloaded() throws Exception {
		Context ctx = SampleShow.sync();
		Videos videos = open(Videos.class, new Intent(ctx, Videos.class));
		ListView list = videos.getListView();
		ListAdapter adapter = videos.getListAdapter();
		assertEquals(1, adapter.getCount());
		View row = click(list, adapter, 0);
		assertEquals("Opening Keynote", title(row));
		String url = FILES + "keynote.mp4";
		Intent play = shadowOf(videos).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals(url, play.getDataString());

		// A show link naming the video and carrying its encoded URL, handed to FMUriLauncher as a
		// tapped link would be.
		Uri link = Uri.parse("test-show://video?name=Opening%20Keynote&url=" + Uri.encode(url));
		FMUriLauncher.launchUri(videos, link);
		// The positive button streams the remote URL directly.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(url, shadowOf(videos).getNextStartedActivity().getDataString());
		FMUriLauncher.launchUri(videos, link);
		// The neutral button starts a download and moves to the Downloads screen.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Downloads.class.getName(), shadowOf(videos).getNextStartedActivity().getComponent().getClassName());
		awaitDownload(ctx, "userDownloads", url);
		String path = downloadOf(ctx, "userDownloads", url)[1];
		FMUriLauncher.launchUri(videos, link);
		// Once the file is local, the positive button plays the file URI instead of the remote
		// URL.
		press(DialogInterface.BUTTON_POSITIVE);
		play = shadowOf(videos).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(path)), play.getData());
		VideoPlayer player = open(VideoPlayer.class, play);
		// A file URI reaches the VideoView as a URI, while the Downloads screen's plain path uses
		// the path setter.
		assertEquals(play.getDataString(), shadowOf((VideoView) player.findViewById(R.id.video)).getVideoURIString());
	}

	@Test
	public void aVideoWithNoFormatOpensNothing() {
		Context ctx = SampleShow.sync();
		// With no formats left the video has nothing to play, and the click must start no
		// activity.
		FMDatabase.getDatabase(ctx).execSQL("DELETE FROM videoFormats");
		Videos videos = open(Videos.class, new Intent(ctx, Videos.class));
		click(videos.getListView(), videos.getListAdapter(), 0);
		assertNull(shadowOf(videos).getNextStartedActivity());
	}

	@Test
	public void aFileOnDiskIsNotFetchedAgainAndAFailedDownloadTellsTheListenerAndLeavesNothing() throws Exception {
		Context ctx = SampleShow.sync();
		String kept = FILES + "floorplan.pdf";
		// The file is written where DownloadsManager would store this URL before the download is
		// added, so addDownload finds it already on disk.
		File file = DownloadsManager.localFile(ctx, "downloads", kept);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "kept".getBytes());
		DownloadsManager.addDownload(ctx, "document", "do1", null, "do1", "Floor Plan", kept);
		// The row is complete at once and points at the existing file, whose contents stay "kept",
		// so nothing was fetched.
		assertEquals("1", downloadOf(ctx, "userDownloads", kept)[0]);
		assertEquals(file.getAbsolutePath(), downloadOf(ctx, "userDownloads", kept)[1]);
		assertEquals("kept", new String(Files.readAllBytes(file.toPath())));

		// Drains callbacks from the first download before the listener is added, so the count only
		// reflects the missing file.
		shadowOf(Looper.getMainLooper()).idle();
		final int[] told = new int[1];
		DownloadsManager.DownloadListener listener = () -> told[0]++;
		DownloadsManager.addListener(listener);
		final String missing = FILES + "missing.pdf";
		DownloadsManager.addDownload(ctx, "document", "do9", null, "do9", "Missing", missing);
		// told when it is queued and when it fails
		await(() -> downloadOf(ctx, "userDownloads", missing) == null && told[0] == 2);
		// A failed download leaves no partial file behind.
		assertFalse(DownloadsManager.localFile(ctx, "downloads", missing).exists());
		DownloadsManager.removeListener(listener);
	}

	@Test
	public void theHandoutButtonSaysWhetherTheHandoutIsDownloaded() {
		Context ctx = SampleShow.sync();
		// With no userDownloads row the button offers the full action.
		assertEquals("Download and Take Notes", PDFViewer.getHandoutButtonText(ctx, "do1", "document"));
		ContentValues values = new ContentValues();
		values.put("id", "do1");
		values.put("type", "document");
		values.put("url", FILES + "floorplan.pdf");
		UserDatabase.getDatabase(ctx).insert("userDownloads", null, values);
		// A row whose completed column is unset means the download is still in progress.
		assertEquals("Downloading", PDFViewer.getHandoutButtonText(ctx, "do1", "document"));
		values.put("completed", 1);
		UserDatabase.getDatabase(ctx).update("userDownloads", values, "id = ?", new String[] { "do1" });
		assertEquals("Take Notes", PDFViewer.getHandoutButtonText(ctx, "do1", "document"));
		// The lookup matches the type as well as the id, so the same id under another type still
		// counts as not downloaded.
		assertEquals("Download and Take Notes", PDFViewer.getHandoutButtonText(ctx, "do1", "exhibitor"));
	}
}
