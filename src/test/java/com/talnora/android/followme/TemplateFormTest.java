/*
 * Checks that TemplateForm builds form elements into a block template in the order they are
 * created, with values escaped and extra attributes passed through. It also checks that submit
 * URLs are decoded into JSON, with a repeated key giving an array. The remaining tests cover the
 * WebView bridge: completion checks reach the callbacks only once the main looper runs, and values
 * set on the shown form are passed into scripts as JSON strings.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemplateFormTest {

	/**
	 * Each element kind has its own block inside formelement. The expected output shows that each
	 * create call adds one formelement holding only its own kind.
	 */
	private static final String FORM = "<!-- BEGIN: main --><form method=\"{FORMMETHOD}\" action=\"{FORMACTION}\">"
			+ "<!-- BEGIN: formelement -->"
			+ "<!-- BEGIN: singleline --><input type=\"{FIELDTYPE}\" name=\"{FIELDNAME}\" value=\"{FIELDVALUE}\" placeholder=\"{FIELDCAPTION}\" data-required=\"{FIELDREQUIRED}\" {FIELDATTR}><!-- END: singleline -->"
			+ "<!-- BEGIN: multiselect --><select multiple name=\"{FIELDNAME}\">"
			+ "<!-- BEGIN: option --><option {OPTIONSELECTED}>{OPTIONVALUE}</option><!-- END: option -->"
			+ "</select><!-- END: multiselect -->"
			+ "<!-- BEGIN: toggle --><input type=\"checkbox\" name=\"{FIELDNAME}\" value=\"true\" {FIELDCHECKED}><!-- END: toggle -->"
			+ "<!-- BEGIN: rating -->{FIELDCAPTION}"
			+ "<!-- BEGIN: star --><input type=\"radio\" name=\"{FIELDNAME}\" value=\"{OPTIONVALUE}\" {OPTIONCHECKED}><!-- END: star -->"
			+ "<!-- END: rating -->"
			+ "<!-- BEGIN: submit --><input type=\"submit\" value=\"{FIELDCAPTION}\"><!-- END: submit -->"
			+ "<!-- END: formelement -->"
			+ "</form><!-- END: main -->";

	@Test
	public void elementsAreBuiltIntoTheTemplateInTheOrderTheyAreCreated() {
		Template tpl = new Template(FORM);
		TemplateForm form = new TemplateForm(tpl);
		form.setFormMethod("get");
		form.setFormAction("test-show://submitTemplate");
		// A legacy rating always writes five stars, valued 1 to 5. The value 2 marks the second
		// star as checked.
		form.createLegacySurveyRating("0", "Overall", 2);
		// The quotes in the value become &quot;, the extra attribute text is inserted unchanged,
		// and required true becomes data-required="true".
		form.createSingleline("phone", "tel", "Phone", "\"555\"", "autocaptialize=\"on\"", true);
		// Options come from the JSONArray in order, and an option is marked selected when its text
		// is in the String array.
		form.createMultiSelect(new JSONArray().put("Red").put("Blue"), "colors", "Colors", null, new String[] { "Blue" }, false);
		form.createToggle("publish_profile", "Publish", null, true, false);
		form.createSubmitButton("Save");
		// Only main still needs parsing, because each create call has already parsed its own
		// blocks into formelement.
		tpl.parse("main");

		assertEquals("<form method=\"get\" action=\"test-show://submitTemplate\">"
				+ "Overall<input type=\"radio\" name=\"0\" value=\"1\" ><input type=\"radio\" name=\"0\" value=\"2\" checked>"
				+ "<input type=\"radio\" name=\"0\" value=\"3\" ><input type=\"radio\" name=\"0\" value=\"4\" ><input type=\"radio\" name=\"0\" value=\"5\" >"
				+ "<input type=\"tel\" name=\"phone\" value=\"&quot;555&quot;\" placeholder=\"Phone\" data-required=\"true\" autocaptialize=\"on\">"
				+ "<select multiple name=\"colors\"><option >Red</option><option selected>Blue</option></select>"
				+ "<input type=\"checkbox\" name=\"publish_profile\" value=\"true\" checked>"
				+ "<input type=\"submit\" value=\"Save\">"
				+ "</form>", tpl.out());
	}

	@Test
	public void queryParamsAreDecodedAndARepeatedKeyGivesAnArray() throws Exception {
		// Both "+" and "%20" decode to a space and "%40" decodes to "@". The two colors values
		// become an array in URL order, and the empty comments value is kept as "", which gives
		// four keys in all.
		JSONObject params = TemplateForm.getQueryParams("test-show://submitForm?first_name=Ann+Marie&email=ann%40example.com&colors=Red&colors=Dark%20Blue&comments=");

		assertEquals("Ann Marie", params.get("first_name"));
		assertEquals("ann@example.com", params.get("email"));
		assertEquals(new JSONArray().put("Red").put("Dark Blue").toString(), params.getJSONArray("colors").toString());
		assertEquals("", params.get("comments"));
		assertEquals(4, params.length());
	}

	@Test
	public void thePagesCompleteCheckReachesTheCallbacksOnTheUiThread() throws Exception {
		WebView webView = new WebView(RuntimeEnvironment.getApplication());
		TemplateForm form = new TemplateForm(new Template(FORM));
		form.setWebview(webView);
		// A Boolean array, so null can show that no callback has come yet.
		final Boolean[] answer = new Boolean[1];
		form.setCallbacks(new TemplateForm.JavascriptCallbacks() {
			public void onCompleteCheck(boolean complete) {
				answer[0] = complete;
			}
		});
		// setWebview turns JavaScript on and registers the bridge under the name "Android".
		assertTrue(webView.getSettings().getJavaScriptEnabled());

		Object android = shadowOf(webView).getJavascriptInterface("Android");
		Method onCompleteCheck = android.getClass().getMethod("onCompleteCheck", boolean.class);
		// The bridge's class need not be public, so the method is made accessible before invoking
		// it.
		onCompleteCheck.setAccessible(true);
		onCompleteCheck.invoke(android, false);
		// Still null after the call, because the bridge posts the answer to the main thread
		// instead of calling back on the caller's thread.
		assertEquals(null, answer[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(answer[0]);
	}

	@Test
	public void valuesSetOnTheShownFormArePassedAsJavascriptStrings() {
		WebView webView = new WebView(RuntimeEnvironment.getApplication());
		TemplateForm form = new TemplateForm(new Template(FORM));
		form.setWebview(webView);
		form.setMultiselectByName("colors", new String[] { "Red", "it's \"blue\"" });

		// The script ends by calling a function with the name and a JSON array. Double quotes are
		// escaped with backslashes and the apostrophe is left as it is, so the expected text is
		// })("colors", ["Red","it's \"blue\""]);.
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().endsWith("})(\"colors\", [\"Red\",\"it's \\\"blue\\\"\"]);"));
	}
}
