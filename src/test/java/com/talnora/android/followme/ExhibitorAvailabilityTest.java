/*
 * Robolectric test that a staff member's availability screen loads their meeting slots from the
 * sample server in order. It also checks that adding and deleting rows is pushed back to the
 * server, and that Done saves and closes the screen. waitFor is the polling helper that other
 * tests here import. It pumps the main looper between checks so results posted from background
 * work reach the views.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talnora.android.followme.shotmobile.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorAvailabilityTest {

	/**
	 * The loop checks up to 400 times, 25 ms apart, for about ten seconds. The final assert fails
	 * the test if the condition still does not hold.
	 */
	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static String caption(View row, int id) {
		return ((Button) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aStaffMemberSeesTheirSlotsInOrderAndTheServerKeepsWhatTheyChange() throws Exception {
		Context ctx = FriendsUpdateTest.syncAs("dev-staff-availability");
		// The availability screen needs a device already linked to the staff account, with that
		// account's sync done.
		ExhibitorActivationTest.linkStaff(ctx);
		ExhibitorAvailability screen = Robolectric.buildActivity(ExhibitorAvailability.class,
				new Intent(ctx, ExhibitorAvailability.class)).setup().get();
		final LinearLayout rows = (LinearLayout) screen.findViewById(R.id.llButtons);
		// Rows are filled asynchronously from the server. The staff account starts with two slots.
		waitFor(() -> rows.getChildCount() == 2);

		SimpleDateFormat date = Utils.getDateFormat(ctx);
		SimpleDateFormat time = Utils.getTimeFormat(ctx);
		// Both formats are set to the show's time zone, as the screen uses, so the expected
		// captions do not depend on the JVM's default zone.
		date.setTimeZone(FMDatabase.getTimeZone(ctx));
		time.setTimeZone(FMDatabase.getTimeZone(ctx));
		// The expected instant is written with a +0000 offset, so it is parsed as UTC.
		Date first = new Date("2027/03/10 16:00:00 +0000");
		assertEquals(date.format(first), caption(rows.getChildAt(0), R.id.start_date_btn));
		assertEquals(time.format(first), caption(rows.getChildAt(0), R.id.start_time_btn));
		assertEquals(time.format(new Date("2027/03/11 17:00:00 +0000")), caption(rows.getChildAt(1), R.id.end_time_btn));

		screen.findViewById(R.id.addViewBtn).performClick();
		// The new row appears at once, but the server copy changes asynchronously, which is why
		// the slot count is polled.
		assertEquals(3, rows.getChildCount());
		waitFor(() -> slots().length() == 3);
		// After the add, the server list still begins with the earliest existing slot.
		assertEquals("2027/03/10 16:00:00 +0000", slots().getJSONObject(0).getString("start_time"));

		rows.getChildAt(0).findViewById(R.id.delete_btn).performClick();
		waitFor(() -> slots().length() == 2);
		// Deleting the top row removes that slot on the server, so the remaining original slot
		// moves to index 0.
		assertEquals("2027/03/11 15:00:00 +0000", slots().getJSONObject(0).getString("start_time"));

		screen.findViewById(R.id.doneBtn).performClick();
		waitFor(() -> screen.isFinishing());
		assertEquals("Your availability was successfully updated.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The checked exception is wrapped so this can be called inside BooleanSupplier lambdas, which
	 * cannot throw it. "ex1" and "att3" are the exhibitor and attendee the linked staff account
	 * maps to in the sample data.
	 */
	private static JSONArray slots() {
		try {
			return SampleShow.server().meetingSlots("test-show", "ex1", "att3");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
