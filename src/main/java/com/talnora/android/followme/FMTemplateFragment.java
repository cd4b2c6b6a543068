package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Template.Template;

/**
 * A fragment that shows a page of the show's theme in its WebView, for the panes of a
 * TimedDualPaneActivity. The fragment is what its screen shows, so what it times is timed as the
 * screen's action.
 */
public class FMTemplateFragment extends Fragment {

	protected TimedActivity activity;
	protected ActionBar actionBar;
	protected WebView webView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a TimedActivity; any other activity makes this cast throw on attach.
		this.activity = (TimedActivity) activity;
		actionBar = this.activity.getSupportActionBar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = new WebView(activity);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Passes links to the overridable method, so subclasses handle links without their
				// own WebViewClient.
				return FMTemplateFragment.this.shouldOverrideUrlLoading(view, url);
			}
		});
		return webView;
	}

	public void setTimedAction(String action) {
		// The fragment is what the screen shows, so its timing goes to the activity.
		activity.setTimedAction(action);
	}

	public void setTimedId(String id) {
		activity.setTimedId(id);
	}

	/**
	 * The theme's page for the template; see FMTemplateTheme.getTemplate.
	 */
	protected Template getTemplate(Context ctx, String templateName, boolean localResources) {
		// A null captionContext means no screen's captions are applied.
		return FMTemplateTheme.getTemplate(ctx, templateName, localResources, null);
	}

	/**
	 * Parses the page ("main") and gives its HTML.
	 */
	protected String finishParsingTemplate(Template tpl) {
		tpl.parse("main");
		return tpl.out();
	}

	/**
	 * Handles a link of the page.
	 * @return whether the link was taken care of; false lets the WebView load it
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// By default every link loads in the WebView.
		return false;
	}
}
