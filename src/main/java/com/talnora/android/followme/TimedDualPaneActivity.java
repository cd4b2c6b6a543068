package com.talnora.android.followme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.talnora.android.followme.shotmobile.R;

/**
 * The base of the show's screens. It starts with two panes (R.id.leftFragment and
 * R.id.rightFragment) that initFragments fills with fragments; a screen that sets a layout of its
 * own replaces them, and may show a list as a TimedListActivity does.
 */
public class TimedDualPaneActivity extends TimedListActivity {

	/**
	 * Static, so one engine serves all screens; it is built on the application context.
	 */
	private static TextToSpeech textToSpeech;
	private static boolean textToSpeechReady;
	private static Context speechContext;

	protected ActionBar actionBar;
	/** The tag of the fragment shown in the left pane. */
	protected String leftFragmentTag;
	protected View rightFragment;

	private boolean splashScreenDisabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
		// The panes must be in place before findViewById and initFragments.
		setContentView(R.layout.dual_pane);
		rightFragment = findViewById(R.id.rightFragment);
		initFragments();
		startSpeech();
	}

	/**
	 * Puts the screen's fragments in the panes, once the panes are in place: the base has none,
	 * subclasses that show fragments add theirs and set leftFragmentTag.
	 */
	public void initFragments() {
	}

	/**
	 * The image resource at the size of the action bar's icons.
	 */
	public Drawable getActionBarDrawable(int resId) {
		return Utils.getActionBarDrawable(this, resId);
	}

	/**
	 * Keeps the sponsor's splash screen from being shown when the user comes back to this screen,
	 * for a launch (of the camera, say) that takes the user away on purpose.
	 */
	public void disableSplashScreen() {
		splashScreenDisabled = true;
	}

	/**
	 * Coming back to the app after a while shows the sponsor's splash screen, unless the user was
	 * taken away on purpose (disableSplashScreen).
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!splashScreenDisabled) {
			SplashScreen.handleResume(this);
		}
		// Cleared on each resume, so disableSplashScreen covers a single return: the pause skips
		// the queue and this resume skips the splash.
		splashScreenDisabled = false;
	}

	/**
	 * Leaving the screen queues the splash screen for the return (SplashScreen.Queue), unless the
	 * user is being taken away on purpose.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (!splashScreenDisabled) {
			SplashScreen.Queue.enqueue(this);
		}
	}

	/**
	 * A screen reader cannot see a button's icon change, so the screens say what a tap did while
	 * one is on: the speech engine is started by the first screen created with it on.
	 */
	private void startSpeech() {
		AccessibilityManager accessibility = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
		// Built only once: when touch exploration is turned on later, the next screen created
		// builds it. It is never released.
		if (textToSpeech == null && accessibility.isTouchExplorationEnabled()) {
			speechContext = getApplicationContext();
			textToSpeech = new TextToSpeech(speechContext, new TextToSpeech.OnInitListener() {
				public void onInit(int status) {
					// speakText stays silent until init succeeds, and stays silent for good if
					// init fails.
					textToSpeechReady = status == TextToSpeech.SUCCESS;
				}
			});
		}
	}

	/**
	 * Speaks the show's text for the key, when speech is on.
	 */
	public static void speakText(String text) {
		if (textToSpeech != null && textToSpeechReady) {
			// QUEUE_FLUSH cuts off whatever is still being spoken.
			textToSpeech.speak(SyncEngine.localizeString(speechContext, text), TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	// tours, polls, hunt, offers
	/**
	 * Sets the action bar's title from any thread (a search's background task, say).
	 */
	public void setActionBarTitleOnUiThread(final String title) {
		runOnUiThread(new Runnable() {
			public void run() {
				actionBar.setTitle(title);
			}
		});
	}
}
