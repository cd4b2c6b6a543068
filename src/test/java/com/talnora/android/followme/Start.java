package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the program started as a user starts it, under Robolectric (which
 * stands in for the device) with the stub server. It opens the launcher, taps the sample show,
 * opens it, waits for its sync and ends on the dashboard, printing the text of each screen and
 * writing a picture of it to target/start-N-Screen.png. main runs it through JUnit, which gives
 * Robolectric its environment; the name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	public static void main(String[] args) {
		// Running through JUnitCore lets the Robolectric runner set up the Android environment
		// that main alone would lack.
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit code is 0 only when the run passed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static final String DEVICE_ID = "start-device";

	private int screens;

	@Test
	public void start() throws Exception {
		// Gets the stub server ready before the launcher opens.
		SampleShow.server();
		Context ctx = RuntimeEnvironment.getApplication();
		// a phone always has an id; Robolectric's device has none until it is given one
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		// Both the Secure and the System settings get the same id.
		Settings.System.putString(ctx.getContentResolver(), Settings.System.ANDROID_ID, DEVICE_ID);
		Shell shell = ShellTest.launch(ctx);
		show(shell);

		shell.lv.getRefreshableView().performItemClick(null, ShellTest.position(shell, "Test Show 2027"), 0);
		ShowDetail detail = Robolectric.buildActivity(ShowDetail.class, shadowOf(shell).getNextStartedActivity()).setup().get();
		ShellTest.waitFor(() -> ((TextView) detail.findViewById(R.id.show_name)).length() > 0);
		show(detail);

		detail.findViewById(R.id.show_launch).performClick();
		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		ImageView sponsor = (ImageView) launch.findViewById(R.id.image);
		// The sponsor image arrives after setup, so the test waits for it before the picture is
		// taken.
		ShellTest.waitFor(() -> sponsor.getDrawable() != null);
		show(launch);

		// Three seconds on the looper's clock let the launch screen's timer start Main.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Main main = Robolectric.buildActivity(Main.class, shadowOf(launch).getNextStartedActivity()).setup().get();
		// the banner comes on the timer's turn once its image is here
		View banner = main.findViewById(R.id.banner_view);
		// Tries at most 120 × 250 ms, which is 30 s of real time. It stops as soon as the banner
		// shows, and may end with it still hidden.
		for (int i = 0; i < 120 && banner.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idle();
		}
		show(main);
	}

	/**
	 * Prints the screen's visible text and writes its picture.
	 */
	private void show(Activity screen) throws Exception {
		// Runs pending posts and layout, so the text and the picture are current.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = screen.getWindow().getDecorView();
		String name = screen.getClass().getSimpleName();
		System.out.println("== " + name + ": " + screen.getTitle());
		print(decor);
		// The qualifiers give 360 × 640 dp at xhdpi, that is 720 × 1280 px. createBitmap throws if
		// the decor has zero width or height.
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		// Files are numbered in the order the screens are shown. The target directory must already
		// exist.
		File file = new File("target", "start-" + (++screens) + "-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   (" + file + ")");
	}

	private static void print(View view) {
		// A view that is not visible is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
		if (text.length() > 0) {
			// Continuation lines get the same three-space indent.
			System.out.println("   " + text.replace("\n", "\n   "));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
