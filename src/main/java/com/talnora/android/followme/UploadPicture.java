/*
 * Uploads one picture and then closes. The null-or-not state of captionField decides whether there
 * is a screen, and every later step checks it: the menu, the progress dialog and the toast. upload
 * does the reading and posting on a background thread, and its onPostExecute sets the result and
 * finishes.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.talnora.android.followme.shotmobile.R;


/**
 * Posts the picture of the EXTRA_STREAM extra to the show's photo gallery with a caption. Shown,
 * it lets the user write the caption and upload; with the "silent" extra it uploads at once with
 * the "caption" extra and shows nothing. It closes with RESULT_OK once the gallery has the
 * picture, RESULT_CANCELED when the upload failed.
 */
public class UploadPicture extends TimedDualPaneActivity {

	/**
	 * getThumbnail keeps halving while the longest side stays at least this size. For example, a
	 * 4000 px side gives sample 8 and a 500 px preview.
	 */
	private static final int PREVIEW_SIZE = 300;

	private Uri picture;
	private EditText captionField;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Upload Picture");
		picture = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

		// The silent path returns before captionField is set, so upload shows no dialog and no
		// toast.
		if (getIntent().getBooleanExtra("silent", false)) {
			upload(getIntent().getStringExtra("caption"));
			return;
		}
		setContentView(R.layout.caption_photo);
		actionBar.setTitle(SyncEngine.localizeString(this, "Caption Picture"));
		captionField = (EditText) findViewById(R.id.photoCaptionEt);
		captionField.setHint(SyncEngine.localizeString(this, "Caption"));
		// A failed preview still leaves the caption and upload usable, because upload opens the
		// URI again by itself.
		try {
			ImageView preview = (ImageView) findViewById(R.id.photoPreviewIv);
			preview.setImageBitmap(Utils.getThumbnail(this, picture, PREVIEW_SIZE));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// Only the shown screen gets the Upload item.
		if (captionField != null) {
			MenuItemCompat.setShowAsAction(menu.add(SyncEngine.localizeString(this, "Upload")), MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item is found by its localized title, so this must be the same string that
		// onPrepareOptionsMenu adds.
		if (item.getTitle().equals(SyncEngine.localizeString(this, "Upload"))) {
			upload(captionField.getText().toString());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void upload(final String caption) {
		if (captionField != null) {
			progressDialog = ProgressDialog.show(this, null, SyncEngine.localizeString(this, "Uploading..."), true);
		}
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... params) {
				try {
					byte[] data = SyncEngine.readAll(getContentResolver().openInputStream(picture));
					// Any non-null response counts as uploaded. A null caption is sent as empty.
					return SyncEngine.post("http://api.photoservice.example/" + SyncEngine.abbreviation(UploadPicture.this)
							+ "/iphone/uploadPhoto?device_id=" + Uri.encode(SyncEngine.deviceId(UploadPicture.this))
							+ "&caption=" + Uri.encode(caption == null ? "" : caption), "image/jpeg", data) != null;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			protected void onPostExecute(Boolean uploaded) {
				// The dialog is null in silent mode, and the check also skips one that is already
				// closed.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (captionField != null) {
					Toast.makeText(UploadPicture.this, SyncEngine.localizeString(UploadPicture.this, uploaded
							? "Your picture has been uploaded." : "There was an error uploading this picture. Please try again later."), Toast.LENGTH_LONG).show();
				}
				if (uploaded) {
					UserDatabase.logAction(UploadPicture.this, "Uploaded Picture");
				}
				setResult(uploaded ? RESULT_OK : RESULT_CANCELED);
				finish();
			}
		}.execute();
	}
}
