/*
 * Checks that coming back to a show screen after more than two seconds away starts the sponsor
 * SplashScreen. The splash closes itself after the show's sponsor_resume_duration, and
 * disableSplashScreen stops it from being started again. ExhibitorLogin stands in as the show
 * screen.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.talnora.android.followme.shotmobile.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	/**
	 * The user leaves the screen for a little over two seconds and comes back.
	 */
	private static void leaveAndComeBack(ActivityController<?> controller) throws InterruptedException {
		controller.pause().stop();
		// A little over two seconds pass in real time while the screen is stopped.
		Thread.sleep(2100);
		controller.restart().start().resume();
	}

	@Test
	public void comingBackToTheShowShowsItsSponsorUnlessTheUserWasSentAwayOnPurpose() throws Exception {
		Context ctx = SampleShow.sync();
		ActivityController<ExhibitorLogin> controller = Robolectric.buildActivity(ExhibitorLogin.class, new Intent(ctx, ExhibitorLogin.class)).setup();
		ExhibitorLogin screen = controller.get();
		// The first open starts no splash.
		assertNull(shadowOf(screen).getNextStartedActivity());

		leaveAndComeBack(controller);
		Intent i = shadowOf(screen).getNextStartedActivity();
		assertEquals(SplashScreen.class.getName(), i.getComponent().getClassName());
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, i).setup().get();
		assertNotNull(((ImageView) splash.findViewById(R.id.image)).getDrawable());
		// the show's sponsor_resume_duration
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertTrue(!splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(splash.isFinishing());

		// Once the splash is disabled, the same leave-and-return starts nothing.
		screen.disableSplashScreen();
		leaveAndComeBack(controller);
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
