/*
 * Robolectric tests that drive the profile screen as a user and its page would: they open it,
 * follow the page's app-scheme links through the WebView client, answer the page's checks through
 * its JavaScript bridge, and press the dialogs it raises. Each test starts from SampleShow.sync(),
 * whose context holds the stored profile in the "FM_Profile" preferences and whose sample server
 * records what the screen sends. The steps keep a fixed order: a link or key press, then the
 * page's answer, then the dialog button, with the main looper idled after each so posted work is
 * done before the next assertion. The import test installs ScriptsShadow so every script the page
 * is sent can be checked.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

	/**
	 * The picture handed back by the picker. Its bytes are also read to compare with what the
	 * server stored, so the path must resolve from the test's working directory.
	 */
	private static final File PICTURE = new File("stubs/server/data/files/test_show/logo.png");

	/**
	 * The profile, opened the way Main's Profile menu item opens it.
	 */
	static MyProfile open(Context ctx) {
		// setup() takes the activity through create, start and resume, so the WebView and its
		// client exist before any helper uses them.
		return Robolectric.buildActivity(MyProfile.class, new Intent(ctx, MyProfile.class)).setup().get();
	}

	/**
	 * Hands the URL to the client the screen installed, as a tap on a page link would. It returns
	 * true when the screen handles the URL itself instead of letting the WebView load it, and the
	 * tests assert this for every app-scheme link.
	 */
	static boolean link(MyProfile screen, String url) {
		return shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, url);
	}

	/**
	 * The page's answer to the check MyProfile asked it for (the theme's Template.myProfileIsComplete).
	 */
	static void pageAnswersComplete(MyProfile screen, boolean complete) throws Exception {
		pageAnswers(screen, "onCompleteCheck", complete);
	}

	/**
	 * The page's answer through the "Android" bridge, which the WebView calls on a thread of its own.
	 */
	private static void pageAnswers(MyProfile screen, String check, boolean answer) throws Exception {
		// The screen registered this object under the name "Android". Looking its method up by
		// name means a renamed method or a changed parameter type fails here with
		// NoSuchMethodException.
		Object bridge = shadowOf(screen.webView).getJavascriptInterface("Android");
		Method method = bridge.getClass().getMethod(check, boolean.class);
		// getMethod finds only public methods, but the class that declares one may not be public
		// itself, so the reflective call is made accessible.
		method.setAccessible(true);
		// The call runs on a thread of its own, as the WebView makes bridge calls, so the screen's
		// hand-off back to the main thread is exercised.
		Thread page = new Thread(() -> {
			try {
				method.invoke(bridge, answer);
			} catch (ReflectiveOperationException e) {
				// The lambda cannot throw a checked exception, so a failed reflective call is
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		});
		page.start();
		// join waits for the answer to be delivered. The idle that follows then runs whatever the
		// bridge posted to the main looper, such as the toast or dialog the test checks next.
		page.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses a button, given as an AlertDialog.BUTTON_* constant, on the latest dialog, then
	 * idles the main looper so the click's posted work finishes.
	 */
	private static void clickDialog(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String device(Context ctx) {
		// ANDROID_ID can be unset, and a null becomes an empty string so the server lookups always
		// get a string key.
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/**
	 * Covers the whole round trip: the form is rendered, a picture is picked, a save is accepted,
	 * the local store and the server are checked, and then the picture is deleted.
	 */
	@Test
	public void aProfileEditedIsSavedAndSentWithItsPictureWhichCanBeDeleted() throws Exception {
		Context ctx = SampleShow.sync();
		MyProfile screen = open(ctx);
		String page = shadowOf(screen.webView).getLastLoadDataWithBaseURL().data;
		// A blank, required first-name input shows the form starts empty for a freshly synced
		// show.
		assertTrue(page.contains("<input name=\"first_name\" value=\"\" placeholder=\"First Name (Required)\" data-required=\"true\""));
		// The sample show has a treasure hunt, which needs the phone.
		assertTrue(page.contains("<input type=\"tel\" name=\"phone\" value=\"\" placeholder=\"Phone\" data-required=\"true\""));

		// The photo well: a picture picked and used.
		assertTrue(link(screen, "test-show://uploadPhoto"));
		// The photo link starts a picker for a result. The test takes that request and answers it.
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The result carries PICTURE's file URI, as a gallery would. The confirmation dialog that
		// follows is accepted to use it.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(PICTURE)));
		clickDialog(AlertDialog.BUTTON_POSITIVE);

		// Same query shape as the page's form post. %40 decodes to @, and the Facebook and
		// LinkedIn fields are sent empty.
		assertTrue(link(screen, "test-show://submitForm?first_name=Ann&last_name=Lee&email=ann%40example.com&title=Buyer&company=Acme&phone=555-0100"
				+ "&twitter_profile=ann_attends&facebook_profile=&linkedin_profile="));
		// The screen saves only after the page reports the form complete. With true, the toast,
		// the preferences and the upload all follow.
		pageAnswersComplete(screen, true);
		assertEquals("Profile Saved", ShadowToast.getTextOfLatestToast());
		SharedPreferences profile = ShellUtils.getSharedPreferences(ctx, "FM_Profile", 0);
		assertEquals("Acme", profile.getString(MyProfile.COMPANY, null));
		assertTrue(profile.getBoolean(MyProfile.PROFILE_DIRTY, false));
		assertTrue(MyProfile.profileFilledOut(ctx));
		// The picture upload finishes in the background, so the server is polled until it has the
		// picture before the bytes are compared.
		Screens.waitUntil(() -> SampleShow.server().profilePicture("test-show", device(ctx)) != null);
		assertArrayEquals(Files.readAllBytes(PICTURE.toPath()), SampleShow.server().profilePicture("test-show", device(ctx)));
		JSONObject sent = SampleShow.server().userData("test-show", device(ctx)).getJSONObject("profile");
		assertEquals("Ann", sent.getString(MyProfile.FNAME));
		assertEquals("ann_attends", sent.getString(MyProfile.TWITTER));

		// The photo well again: the picture deleted.
		assertTrue(link(screen, "test-show://uploadPhoto"));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertNull(profile.getString(MyProfile.PROFILE_PICTURE, null));
		Screens.waitUntil(() -> SampleShow.server().profilePicture("test-show", device(ctx)) == null);
	}

	@Test
	public void aProfileWithARequiredFieldEmptyIsRefused() throws Exception {
		Context ctx = SampleShow.sync();
		MyProfile screen = open(ctx);
		// The last name is empty in the query, and the page answers incomplete for it.
		assertTrue(link(screen, "test-show://submitForm?first_name=Ann&last_name=&email=ann%40example.com"));
		pageAnswersComplete(screen, false);
		assertEquals("All required fields have not been filled in.", ShadowToast.getTextOfLatestToast());
		// A refused form leaves nothing stored.
		assertNull(ShellUtils.getSharedPreferences(ctx, "FM_Profile", 0).getString(MyProfile.FNAME, null));

		// A last name of one space, written straight to the store, still makes profileFilledOut
		// false, so whitespace alone counts as empty.
		ShellUtils.getSharedPreferences(ctx, "FM_Profile", 0).edit().putString(MyProfile.FNAME, "Ann").putString(MyProfile.LNAME, " ")
				.putString(MyProfile.EMAIL, "ann@example.com").commit();
		assertFalse(MyProfile.profileFilledOut(ctx));
	}

	@Test
	public void backWithUnsavedChangesAsksBeforeLeaving() throws Exception {
		MyProfile screen = open(SampleShow.sync());
		// The back key asks the page whether anything changed. The page answers true, and the
		// positive button of the resulting dialog leaves the screen.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		pageAnswers(screen, "onChangeCheck", true);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theBadgeLinkAsksTheServerOffTheUIThreadAndSaysSoWhenItFails() throws Exception {
		MyProfile screen = open(SampleShow.sync());
		assertTrue(link(screen, "test-show://linkBadge"));
		// The badge link shows a dialog with badge and last-name inputs. The values set here lead
		// to a failed lookup on the sample server.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.badge)).setText("B1003");
		((TextView) dialog.findViewById(R.id.last_name)).setText("Lee");
		// Screens.requests collects the requests matching "linkBadge" made while the block runs.
		// The block waits for a dialog other than the input dialog, which is the one raised by the
		// answer.
		List<String> requests = Screens.requests("linkBadge", () -> {
			clickDialog(AlertDialog.BUTTON_POSITIVE);
			Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		});
		assertEquals(1, requests.size());
		// The request text is the failure message. Any request text ending in " on the UI thread"
		// fails the test, so the lookup must run off the main thread.
		assertFalse(requests.get(0), requests.get(0).endsWith(" on the UI thread"));
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aCustomFieldIsFoundAfterAFieldWithoutACustomName() throws Exception {
		Context ctx = SampleShow.sync();
		// The first entry has no custom_name, so getProfileField must pass over it and match the
		// second by custom_name "diet".
		SyncEngine.getShowRecord(ctx).put(MyProfile.CUSTOM_FIELDS_KEY, new JSONArray("[{\"name\": \"first_name\", \"caption\": \"First Name\"},"
				+ " {\"name\": \"custom\", \"custom_name\": \"diet\", \"caption\": \"Diet\"}]"));
		assertEquals("Diet", MyProfile.getProfileField(ctx, "diet").getString("caption"));
	}

	/**
	 * Import Profile, then the source among Contacts, Facebook and Linkedin.
	 */
	private static Intent importFrom(MyProfile screen, int source) {
		// Menu item 0 is Import Profile. A confirmation comes first, then a list whose items 0, 1
		// and 2 are Contacts, Facebook and LinkedIn. The helper returns the intent started for a
		// result so the test can answer it.
		RoboMenu menu = new RoboMenu(screen);
		screen.onPrepareOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.getItem(0));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	/**
	 * Keeps every script the screens run in their pages, not only the last.
	 */
	@Implements(WebView.class)
	public static class ScriptsShadow extends ShadowWebView {
		/**
		 * Static, so it gathers scripts from every WebView while the shadow is installed, not from
		 * one screen only.
		 */
		static final List<String> scripts = new ArrayList<String>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			// The call goes on to ShadowWebView so its own handling of the script is kept.
			super.evaluateJavascript(script, callback);
		}
	}

	/**
	 * Whether the form's field was given the value, as TemplateForm.setTextFieldByName gives it.
	 */
	private static boolean formFieldSet(String name, String value) {
		// For name "phone" and value "555-0100", the suffix matched is })("phone", ["555-0100"]);
		// that is, the name as a JSON string and the value wrapped in a one-element JSON array.
		String call = "})(" + JSONObject.quote(name) + ", " + new JSONArray(Arrays.asList(value)) + ");";
		return ScriptsShadow.scripts.stream().anyMatch(script -> script.endsWith(call));
	}

	@Test
	@Config(shadows = ScriptsShadow.class)
	public void theProfileIsImportedFromAContactSavedInTheAddressBookFromFacebookAndFromLinkedin() throws Exception {
		Context ctx = SampleShow.sync();
		// FakeContacts becomes the provider for the contacts authority, so saveContact writes into
		// it and the pick result points at its lastContactId.
		FakeContacts contacts = Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		// As FriendDetail exports a friend.
		ContactInfo friend = new ContactInfo();
		friend.setDisplayName("Jo Park");
		friend.setEmailAddress("jo.park@example.com");
		friend.setPhoneNumber("555-0199");
		assertTrue(ContactAbstractor.getInstance().saveContact(ctx, friend));
		MyProfile screen = open(ctx);
		SharedPreferences profile = ShellUtils.getSharedPreferences(ctx, "FM_Profile", 0);

		Intent pickContact = importFrom(screen, 0);
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pickContact.getData());
		shadowOf(screen).receiveResult(pickContact, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contacts.lastContactId)));
		// The contact's display name is split at the space into first and last name.
		assertEquals("Jo", profile.getString(MyProfile.FNAME, null));
		assertEquals("Park", profile.getString(MyProfile.LNAME, null));
		assertEquals("jo.park@example.com", profile.getString(MyProfile.EMAIL, null));
		assertEquals("555-0199", profile.getString(MyProfile.PHONE, null));

		// Facebook fills what is still empty, and its address.
		Intent facebook = importFrom(screen, 1);
		// The Facebook sign-in runs to completion, and its result code and intent are handed back
		// to the profile as its activity result.
		FacebookLogin login = Robolectric.buildActivity(FacebookLogin.class, facebook).setup().get();
		Screens.waitUntil(login::isFinishing);
		shadowOf(screen).receiveResult(facebook, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		// The first name kept from the contact shows Facebook fills only fields still empty.
		assertEquals("Jo", profile.getString(MyProfile.FNAME, null));
		assertEquals("Expo Partners", profile.getString(MyProfile.COMPANY, null));
		assertEquals("https://www.facebook.com/sam.rivera", profile.getString(MyProfile.FACEBOOK, null));
		assertTrue(formFieldSet(MyProfile.FACEBOOK, "https://www.facebook.com/sam.rivera"));

		// LinkedIn: its sign-in page, then the member's profile.
		profile.edit().remove(MyProfile.COMPANY).remove(MyProfile.JOBTITLE).commit();
		Intent linkedin = importFrom(screen, 2);
		LinkedinLogin signIn = Robolectric.buildActivity(LinkedinLogin.class, linkedin).setup().get();
		String authorization = shadowOf(signIn.webView).getLastLoadedUrl();
		// Posts the sign-in form to the authorization endpoint, using the query the sign-in page
		// loaded plus the credentials, and gets back the redirect URL. The sign-in screen's client
		// then handles that redirect.
		String back = Screens.submitForm("https://www.linkedin.com/uas/oauth2/authorization", authorization.substring(authorization.indexOf('?') + 1)
				+ "&session_key=pat.lee%40example.com&session_password=linked42");
		assertTrue(shadowOf(signIn.webView).getWebViewClient().shouldOverrideUrlLoading(signIn.webView, back));
		Screens.waitUntil(signIn::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		// The LinkedIn result has no data intent, and the profile is read after sign-in instead.
		shadowOf(screen).receiveResult(linkedin, Activity.RESULT_OK, null);
		assertEquals("Jo", profile.getString(MyProfile.FNAME, null));
		assertEquals("Senior Buyer", profile.getString(MyProfile.JOBTITLE, null));
		assertEquals("Acme Retail", profile.getString(MyProfile.COMPANY, null));
		assertEquals("https://www.linkedin.com/in/patlee", profile.getString(MyProfile.LINKEDIN, null));
		assertTrue(formFieldSet(MyProfile.LINKEDIN, "https://www.linkedin.com/in/patlee"));
	}
}
