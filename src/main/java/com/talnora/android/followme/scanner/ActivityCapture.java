package com.talnora.android.followme.scanner;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.talnora.android.followme.CaptureLeads;
import com.talnora.android.followme.Leads;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The badge scanner CaptureLeads.scanBarcode starts. It shows the camera's preview and decodes
 * each preview frame with zxing until one holds a barcode, whose text is the badge id handed to
 * CaptureLeads. With the extra "allowSmartSourceScan", a badge whose code carries the attendee's
 * record, a JSON object of "id", "first", "last", "title", "company", "email" and "phone", is
 * saved from those fields (CaptureLeads.saveScannedLead). After a badge is read, scanning waits
 * until CaptureLeads calls resetScanner or the screen is shown again.
 */
public class ActivityCapture extends TimedActivity implements Leads.ScannerCallback, Camera.PreviewCallback,
		SurfaceHolder.Callback {

	Camera camera;
	private SurfaceHolder surfaceHolder;
	private boolean scanning;
	private boolean allowSmartSourceScan;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Scan Badge");
		getSupportActionBar().setTitle(SyncEngine.localizeString(this, "Scan"));
		allowSmartSourceScan = getIntent().getBooleanExtra("allowSmartSourceScan", false);

		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// This throws when the camera is in use or unavailable, and the screen then closes
			// with an error toast.
			camera = Camera.open();
		} catch (RuntimeException e) {
			Toast.makeText(this, SyncEngine.localizeString(this, "Error"), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		// Set on every resume, so the scanner reads again when the screen is shown again.
		scanning = true;
		// The preview needs both the camera and the surface; whichever of this and surfaceCreated
		// comes second starts it.
		if (surfaceHolder != null) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared first so that no frame reaches onPreviewFrame while the
			// camera is stopped or released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (camera != null) {
			startPreview();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A preview frame, in the camera's default NV21 format: its first width * height bytes are
	 * the luminance that zxing reads.
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames are dropped after a badge is read, until resetScanner or onResume.
		if (!scanning) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		Result result;
		try {
			// The whole frame is read, with no crop and no mirroring.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
					size.width, size.height, false);
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No barcode in this frame: the next one is tried.
			return;
		} finally {
			// This runs whether or not a code was found, so state from one frame's decode never
			// carries into the next.
			reader.reset();
		}
		// Cleared before the badge is handed on so the following frames cannot read the same badge
		// again.
		scanning = false;
		String text = result.getText().trim();
		HashMap<String, String> smartSourceLead = allowSmartSourceScan ? smartSourceLead(text) : null;
		if (smartSourceLead != null) {
			CaptureLeads.saveScannedLead(this, smartSourceLead, this);
		} else {
			CaptureLeads.captureLead(text, this, this);
		}
	}

	/**
	 * The fields of a badge whose code carries the attendee's record, or null for a plain badge id.
	 */
	private static HashMap<String, String> smartSourceLead(String text) {
		try {
			JSONObject record = new JSONObject(text);
			// JSON without an "id" counts as a plain badge id, and so does text that is not a JSON
			// object at all, through the JSONException below.
			if (!record.has("id")) {
				return null;
			}
			HashMap<String, String> lead = new HashMap<String, String>();
			Iterator<?> keys = record.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				// A JSON null is stored as null rather than as text; any other value, a number for
				// instance, is stored as its text.
				lead.put(key, record.isNull(key) ? null : record.optString(key));
			}
			return lead;
		} catch (JSONException e) {
			return null;
		}
	}

	public void resetScanner() {
		scanning = true;
	}
}
