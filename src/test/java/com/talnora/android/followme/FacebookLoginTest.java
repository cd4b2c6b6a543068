/*
 * Checks the Facebook login screen from start to end under Robolectric. After the sample show
 * syncs, the screen is opened with a plain Intent and must finish with RESULT_OK and a JSON
 * profile in the FB_PROFILE extra. It must also mark the account as linked under that profile's
 * id. The logout call then has to clear the link and close the active Facebook Session.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

	@Test
	public void theLoginLinksTheAccountAndReturnsItsProfileAndTheLogoutUnlinksIt() throws Exception {
		// The account must start unlinked, so the later isLinked check shows that the login did
		// the linking.
		Context ctx = SampleShow.sync();
		assertFalse(FacebookLogin.isLinked(ctx));
		// As MyProfile's Facebook import opens it.
		FacebookLogin login = Robolectric.buildActivity(FacebookLogin.class, new Intent(ctx, FacebookLogin.class)).setup().get();
		// The login runs with no input from the test, so the test waits for the activity to finish
		// on its own before it reads the result.
		Screens.waitUntil(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The profile comes back as one JSON string in a single extra, not as separate extras.
		JSONObject profile = new JSONObject(shadowOf(login).getResultIntent().getStringExtra(FacebookLogin.FB_PROFILE));
		assertEquals("100042", profile.getString(FacebookLogin.FB_ID));
		assertEquals("Sam", profile.getString(FacebookLogin.FB_FIRST_NAME));
		assertEquals("sam.rivera@example.com", profile.getString(FacebookLogin.FB_EMAIL));
		assertEquals("Event Manager", profile.getString(FacebookLogin.FB_TITLE));
		assertEquals("Expo Partners", profile.getString(FacebookLogin.FB_COMPANY));
		assertTrue(FacebookLogin.isLinked(ctx));
		assertEquals("100042", FacebookLogin.getLinkedId(ctx));

		FacebookLogin.callFacebookLogout(ctx);
		assertFalse(FacebookLogin.isLinked(ctx));
		assertNull(FacebookLogin.getLinkedId(ctx));
		assertTrue(Session.getActiveSession().isClosed());
	}
}
