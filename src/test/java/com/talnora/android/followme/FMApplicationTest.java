/*
 * With FMApplication as the test application and no Rollbar access token, Rollbar is not
 * initialised. handleSilentException then only logs the error, at WARN level under the
 * "FMApplication" tag and with the throwable attached.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.rollbar.android.Rollbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = FMApplication.class)
public class FMApplicationTest {

	@Test
	public void withoutAnAccessTokenRollbarStaysOffAndCaughtErrorsAreLogged() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof FMApplication);
		assertFalse(Rollbar.isInit());

		RuntimeException error = new RuntimeException("sponsor graphic missing");
		FMApplication.handleSilentException(error);
		// Only the newest entry for the tag is checked, so anything logged earlier during startup
		// does not matter.
		ShadowLog.LogItem logged = ShadowLog.getLogsForTag("FMApplication").get(ShadowLog.getLogsForTag("FMApplication").size() - 1);
		assertEquals(Log.WARN, logged.type);
		assertEquals(error, logged.throwable);
	}
}
