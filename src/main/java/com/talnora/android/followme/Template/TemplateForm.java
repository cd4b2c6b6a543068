package com.talnora.android.followme.Template;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an HTML form into a template and talks to it once it is shown in a WebView.
 * <p>
 * Each create call fills the FIELD... variables, parses the block of its kind and then
 * "main.formelement", so the elements come out in the order they were created, wherever the
 * template puts its formelement block (inside its &lt;form method="{FORMMETHOD}"
 * action="{FORMACTION}" {FORMATTR}&gt;). The blocks of main.formelement:
 * <ul>
 * <li>singleline: FIELDTYPE (the input type), FIELDNAME, FIELDCAPTION, FIELDVALUE, FIELDATTR, FIELDREQUIRED</li>
 * <li>multiline: FIELDNAME, FIELDCAPTION, FIELDVALUE, FIELDATTR, FIELDREQUIRED</li>
 * <li>singleselect, multiselect: FIELDNAME, FIELDCAPTION, FIELDATTR, FIELDREQUIRED, and their
 * "option" block once per option: OPTIONVALUE, OPTIONSELECTED ("selected" or empty)</li>
 * <li>toggle: a checkbox of value "true": FIELDNAME, FIELDCAPTION, FIELDATTR, FIELDREQUIRED, FIELDCHECKED ("checked" or empty)</li>
 * <li>rating: FIELDNAME, FIELDCAPTION, and its "star" block for the values 1 to 5: OPTIONVALUE, OPTIONCHECKED ("checked" or empty)</li>
 * <li>separator: FIELDCAPTION; hr; button: FIELDCAPTION, FIELDURL; submit: FIELDCAPTION (a submit
 * button without a name, so that it is not sent with the fields)</li>
 * </ul>
 * FIELDREQUIRED is "true" or "false" (for a data-required attribute, which the theme's
 * Template.myProfileIsComplete checks); values are HTML-encoded, FIELDATTR is markup.
 */
public class TemplateForm {

	/**
	 * What the page answers through the "Android" bridge that setCallbacks installs; the answer
	 * arrives on the UI thread.
	 */
	public interface JavascriptCallbacks {
		public void onCompleteCheck(boolean complete);
	}

	private static final String ELEMENT = "main.formelement";
	private static final int RATING_STARS = 5;

	private final Template tpl;
	private WebView webView;

	public TemplateForm(Template tpl) {
		this.tpl = tpl;
	}

	public void setFormMethod(String method) {
		tpl.assign("FORMMETHOD", method);
	}

	public void setFormAction(String action) {
		tpl.assign("FORMACTION", action);
	}

	public void createSingleline(String name, String caption, String value, boolean required) {
		createSingleline(name, "text", caption, value, null, required);
	}

	public void createSingleline(String name, String caption, String value, String attr, boolean required) {
		createSingleline(name, "text", caption, value, attr, required);
	}

	public void createSingleline(String name, String type, String caption, String value, String attr, boolean required) {
		assignField(name, caption, value, attr, required);
		tpl.assign("FIELDTYPE", type);
		parseElement("singleline");
	}

	public void createMultiline(String name, String caption, String value, String attr, boolean required) {
		assignField(name, caption, value, attr, required);
		parseElement("multiline");
	}

	public void createSingleSelect(JSONArray options, String name, String caption, String value, String attr, boolean required) {
		createSelect("singleselect", options, name, caption, attr, new String[] { value }, required);
	}

	public void createMultiSelect(JSONArray options, String name, String caption, String attr, String[] values, boolean required) {
		createSelect("multiselect", options, name, caption, attr, values, required);
	}

	private void createSelect(String kind, JSONArray options, String name, String caption, String attr, String[] values, boolean required) {
		// Variables persist across calls. FIELDVALUE is cleared so that the previous field's value
		// does not show in this one.
		assignField(name, caption, null, attr, required);
		for (int i = 0; i < options.length(); i++) {
			String option = options.optString(i);
			tpl.assign("OPTIONVALUE", TextUtils.htmlEncode(option));
			// Options are compared before encoding. A null value selects none, since optString
			// never gives null.
			tpl.assign("OPTIONSELECTED", Arrays.asList(values).contains(option) ? "selected" : "");
			// The option rows must be parsed before the select block itself, which takes them in
			// and empties the option block for the next select.
			tpl.parse(ELEMENT + "." + kind + ".option");
		}
		parseElement(kind);
	}

	public void createToggle(String name, String caption, String attr, boolean value, boolean required) {
		assignField(name, caption, null, attr, required);
		tpl.assign("FIELDCHECKED", value ? "checked" : "");
		parseElement("toggle");
	}

	/**
	 * A rating of 1 to 5 stars as radio buttons named name; 0 checks none, so an unrated
	 * question is not sent.
	 */
	public void createLegacySurveyRating(String name, String caption, int rating) {
		assignField(name, caption, null, null, false);
		for (int i = 1; i <= RATING_STARS; i++) {
			tpl.assign("OPTIONVALUE", Integer.toString(i));
			// A rating outside 1 to 5 checks no star.
			tpl.assign("OPTIONCHECKED", i == rating ? "checked" : "");
			tpl.parse(ELEMENT + ".rating.star");
		}
		parseElement("rating");
	}

	public void createSeparator(String caption) {
		// Only the caption is set; FIELDNAME and the others keep the last field's values.
		tpl.assign("FIELDCAPTION", TextUtils.htmlEncode(caption));
		parseElement("separator");
	}

	public void createHR() {
		parseElement("hr");
	}

	public void createButton(String caption, String url) {
		tpl.assign("FIELDCAPTION", TextUtils.htmlEncode(caption));
		tpl.assign("FIELDURL", TextUtils.htmlEncode(url));
		parseElement("button");
	}

	public void createSubmitButton(String caption) {
		tpl.assign("FIELDCAPTION", TextUtils.htmlEncode(caption));
		parseElement("submit");
	}

	private void assignField(String name, String caption, String value, String attr, boolean required) {
		tpl.assign("FIELDNAME", TextUtils.htmlEncode(name));
		tpl.assign("FIELDCAPTION", TextUtils.htmlEncode(caption));
		tpl.assign("FIELDVALUE", value == null ? "" : TextUtils.htmlEncode(value));
		// attr goes in as markup, not encoded.
		tpl.assign("FIELDATTR", attr == null ? "" : attr);
		tpl.assign("FIELDREQUIRED", Boolean.toString(required));
	}

	private void parseElement(String kind) {
		// Parsing the kind and then the element block moves this one row into formelement and
		// empties the kind's block, so each element holds a single row.
		tpl.parse(ELEMENT + "." + kind);
		tpl.parse(ELEMENT);
	}

	/*
	 * Setting values on the form already shown
	 */

	public void setTextFieldByName(String name, String value) {
		setByName(name, new String[] { value });
	}

	public void setSingleselectByName(String name, String value) {
		setByName(name, new String[] { value });
	}

	public void setMultiselectByName(String name, String[] values) {
		setByName(name, values);
	}

	public void setToggleByName(String name, boolean value) {
		// The toggle's checkbox has the value "true", so "true" checks it and "false" unchecks it.
		setByName(name, new String[] { Boolean.toString(value) });
	}

	/**
	 * Selects the options and checks the boxes whose value is among values, and gives any other
	 * element named name the first value.
	 */
	private void setByName(String name, String[] values) {
		// name and values go in as JSON literals, so quotes in them cannot end the script's
		// strings. An empty values array unchecks every option and box.
		executeJavascript("(function(n, v) {"
				+ " var e = document.getElementsByName(n);"
				+ " for (var i = 0; i < e.length; i++) {"
				+ " var f = e[i];"
				+ " if (f.options) { for (var j = 0; j < f.options.length; j++) { f.options[j].selected = v.indexOf(f.options[j].value) >= 0; } }"
				+ " else if (f.type == 'checkbox' || f.type == 'radio') { f.checked = v.indexOf(f.value) >= 0; }"
				+ " else { f.value = v[0]; }"
				+ " }"
				+ " })(" + JSONObject.quote(name) + ", " + new JSONArray(Arrays.asList(values)).toString() + ");");
	}

	/*
	 * The WebView and its JavaScript
	 */

	@SuppressLint("SetJavaScriptEnabled")
	public void setWebview(WebView webView) {
		this.webView = webView;
		// setByName and the callbacks need JavaScript.
		webView.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * Exposes object to the page as "Android".
	 */
	@SuppressLint("JavascriptInterface")
	public void setJavascriptInterface(Object object) {
		// setWebview must have been called first.
		webView.addJavascriptInterface(object, "Android");
	}

	/**
	 * Passes the page's Android.onCompleteCheck(...) on to callbacks on the UI thread.
	 */
	public void setCallbacks(final JavascriptCallbacks callbacks) {
		setJavascriptInterface(new Object() {
			// Only methods with this annotation can be called from the page.
			@JavascriptInterface
			public void onCompleteCheck(final boolean complete) {
				// Bridge calls come in on a WebView thread, not the UI thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						callbacks.onCompleteCheck(complete);
					}
				});
			}
		});
	}

	public void executeJavascript(String script) {
		// evaluateJavascript exists from KitKat on; before that, a javascript: URL runs the
		// script. Either one must run on the UI thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.evaluateJavascript(script, null);
		} else {
			webView.loadUrl("javascript:" + script);
		}
	}

	/**
	 * executeJavascript on the activity's UI thread, for callers on other threads.
	 */
	public void executeUiJavascript(Activity activity, final String script) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				executeJavascript(script);
			}
		});
	}

	/**
	 * The query of a form-submit URI such as "test-show://submitForm?a=1&b=2", decoded: a key
	 * given once maps to its String, a key given more than once (a multiselect) to a JSONArray
	 * of its values.
	 */
	public static JSONObject getQueryParams(String uri) throws JSONException {
		JSONObject params = new JSONObject();
		// A URI without a query gives an empty object.
		int query = uri.indexOf('?');
		if (query < 0) {
			return params;
		}
		for (String pair : uri.substring(query + 1).split("&")) {
			// An empty pair, as in "a=1&&b=2", is skipped.
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			// accumulate turns a second value for a key into a JSONArray. A key without "=" maps
			// to "".
			params.accumulate(decode(key), decode(value));
		}
		return params;
	}

	private static String decode(String s) {
		try {
			// "+" decodes to a space. A malformed "%" escape throws IllegalArgumentException.
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this is not reached.
			throw new RuntimeException(e);
		}
	}
}
