package com.talnora.android.followme;

import android.content.Context;
import android.os.Bundle;

import com.talnora.android.followme.Template.Template;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen drawn from one of the show's theme templates: onCreate(savedInstanceState, name)
 * prepares tpl, the subclass assigns variables and parses the blocks it shows, and
 * finishParsingTemplate puts the page in the WebView.
 */
public class FMTemplateTheme extends HTMLView {

	protected Template tpl;

	public void onCreate(Bundle savedInstanceState, String templateName) {
		onCreate(savedInstanceState, templateName, null);
	}

	/**
	 * @param captionContext the screen whose captions replace the %%Words%% of the theme
	 */
	public void onCreate(Bundle savedInstanceState, String templateName, String captionContext) {
		super.onCreate(savedInstanceState);
		// true: the page is shown here, so resources point at the downloaded files.
		tpl = getTemplate(this, templateName, true, captionContext);
	}

	/**
	 * Parses the page ("main") and shows it.
	 */
	protected void finishParsingTemplate() {
		tpl.parse("main");
		// BASE_URL is what the page's relative links and resources resolve against.
		webView.loadDataWithBaseURL(BASE_URL, tpl.out(), "text/html", "UTF-8", null);
	}

	/**
	 * The theme's page for the template: its header, the template and its footer, with each
	 * [[key]] of the page and of the CSS replaced by the theme resource of that key, and the CSS
	 * assigned to {CSS}.
	 * @param localResources whether the resources are the files the sync downloaded (for a page
	 *        shown here) or their addresses on the web (for a page sent away, like an email)
	 */
	public static Template getTemplate(Context ctx, String templateName, boolean localResources, String captionContext) {
		try {
			JSONObject theme = new JSONObject(SyncEngine.getThemeData(ctx, captionContext));
			// Header and footer are optional and default to "". The template itself must exist, or
			// getJSONObject/getString throws.
			String src = theme.optString("header") + theme.getJSONObject("templates").getString(templateName) + theme.optString("footer");
			String css = theme.optString("css");
			JSONObject resources = theme.optJSONObject("resources");
			if (resources != null) {
				Iterator<?> keys = resources.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					// Local form: a file URL to the sync's downloaded copy. Web form: the
					// resource's own value.
					String url = localResources ? "file:///" + SyncEngine.getThemeResourceURL(ctx, key) : resources.getString(key);
					// Literal replace of every occurrence; keys are not read as regular
					// expressions.
					src = src.replace("[[" + key + "]]", url);
					css = css.replace("[[" + key + "]]", url);
				}
			}
			Template tpl = new Template(src);
			// Assigned after the loop, so the CSS's own [[key]]s are already replaced.
			tpl.assign("CSS", css);
			return tpl;
		} catch (JSONException e) {
			// Also thrown when the theme data is not JSON or a resource value is not a string.
			throw new IllegalStateException("The show's theme has no template " + templateName, e);
		}
	}
}
