/*
 * Tests ActivityCapture, the camera badge scanner, by feeding its shadow camera synthetic preview
 * frames that hold QR codes. frame draws the code into an NV21 buffer at the camera's preview
 * size. show delivers that buffer through the preview callback and idles the main looper, so the
 * results the scanner posts run before the asserts. The test opens the scanner from CaptureLeads
 * and checks the leads saved through the LeadsTest helpers, first for a normal scan and then for
 * quick capture with smart-source badges, including the reset delay and a repeated badge.
 */
package com.talnora.android.followme.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talnora.android.followme.CaptureLeads;
import com.talnora.android.followme.LeadDetail;
import com.talnora.android.followme.LeadsTest;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityCaptureTest {

	/** A preview frame (NV21) of the camera showing a QR code of the text. */
	static byte[] frame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 has width × height luma bytes followed by half as many chroma bytes; at 640 × 480
		// that is 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// A chroma value of 128 means no colour, so the frame is grey-scale.
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Dark modules get luma 0 and light ones 255, giving the decoder full contrast.
				nv21[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		return nv21;
	}

	static void show(ActivityCapture scanner, String text) throws Exception {
		shadowOf(scanner.camera).invokePreviewCallback(frame(scanner.camera, text));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theScanMenuOpensTheCameraWhoseBadgeIsCapturedAndQuickCaptureScansOn() throws Exception {
		Context ctx = LeadsTest.exhibitorDevice();
		CaptureLeads capture = LeadsTest.openCapture(ctx);
		// The Scan menu item opens the scanner with allowSmartSourceScan false.
		capture.onOptionsItemSelected(new RoboMenuItem().setTitle("Scan"));
		Intent scan = shadowOf(capture).getNextStartedActivity();
		assertFalse(scan.getBooleanExtra("allowSmartSourceScan", true));
		ActivityCapture scanner = Robolectric.buildActivity(ActivityCapture.class, scan).setup().get();

		// An all-zero frame holds no readable code, and the scan that follows still works.
		shadowOf(scanner.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		show(scanner, "B1001");
		LeadsTest.pickName("Kim Lee");
		// A plain badge id needs a name picked before the lead is saved, after which LeadDetail
		// opens for the lead's row.
		assertEquals("Kim Lee, Plant Manager, Northwind Foods, kim.lee@northwind.example, 555-0201, 0", LeadsTest.lead(ctx, "B1001"));
		LeadsTest.assertStarted(scanner, LeadDetail.class, LeadsTest.rowid(ctx, "B1001"));

		// Quick capture with smart-source badges: a badge carrying its record is saved from it,
		// scanning waits for CaptureLeads to reset it, and a badge scanned twice is not saved twice.
		LeadsTest.prefs(ctx).edit().putBoolean("QuickCapture", true).commit();
		// A new scanner with QuickCapture on and smart-source scans allowed: a code carrying a
		// JSON record is saved straight from it.
		scanner = Robolectric.buildActivity(ActivityCapture.class, new Intent(scan).putExtra("allowSmartSourceScan", true)).setup().get();
		show(scanner, "{\"id\": \"V77\", \"first\": \"Ada\", \"last\": \"Byrne\", \"company\": \"Walk-in Co\", \"email\": \"ada@walkin.example\"}");
		assertEquals("Lead Successfully Captured", ShadowToast.getTextOfLatestToast());
		assertEquals("Ada Byrne, null, Walk-in Co, ada@walkin.example, null, 0", LeadsTest.lead(ctx, "V77"));
		// Scanning before CaptureLeads' reset delay has passed is ignored, so B1003 is not saved.
		show(scanner, "{\"id\": \"B1003\"}");
		assertNull(LeadsTest.lead(ctx, "B1003"));
		// Once the delay has passed, the badge with only an id is saved with details the code did
		// not carry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CaptureLeads.RESET_DELAY));
		show(scanner, "{\"id\": \"B1003\"}");
		assertEquals("Greta Olsen, Engineer, Fabrikam Tools, greta@fabrikam.example, null, 0", LeadsTest.lead(ctx, "B1003"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CaptureLeads.RESET_DELAY));
		// A badge scanned twice only raises a toast: the count stays at 3 and, in quick capture,
		// no detail screen opens.
		show(scanner, "{\"id\": \"V77\"}");
		assertEquals("Lead previously captured", ShadowToast.getTextOfLatestToast());
		assertEquals(3, LeadsTest.leadCount(ctx));
		assertNull(shadowOf(scanner).getNextStartedActivity());
	}
}
