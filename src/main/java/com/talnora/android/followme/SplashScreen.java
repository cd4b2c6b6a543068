/*
 * Shows a full-screen sponsor image for a short time at launch or on return to the app, then
 * closes itself. initialize loads the image into a static field that the fragment reads when its
 * view is created. This works because the fragment transaction committed first runs after onCreate
 * returns. A delayed task then pops the fragment, recycles the bitmap and finishes. Queue keeps a
 * background timestamp in the "Prefs" preferences; handleResume uses it to decide whether
 * returning to the app should show the splash again.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnora.android.followme.shotmobile.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SplashScreen extends ActionBarActivity {

    /**
     * Static so the fragment can read it without arguments. It is replaced on each initialize and
     * recycled once the display time ends.
     */
    private static Bitmap scaledSponsor;
    SplashScreenFragment splashScreenFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_pane_generic);
        initialize();
    }

    private void initialize() {

        splashScreenFragment = new SplashScreenFragment();
        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.frameLayout, splashScreenFragment, SplashScreenFragment.TAG);
        // The fragment is put on the back stack so that popBackStack in the delayed task removes
        // it.
        ft.addToBackStack(null);
        ft.commit();
        getSupportActionBar().hide();
        try {
            // When there are several sponsor graphics, the next one in rotation is used; otherwise
            // the single "sponsor" image from the show record's graphics is used.
            if (SponsorGraphics.hasMultipleSponsorLaunchGraphics(this, true)) {
                scaledSponsor = SponsorGraphics.loadNextSponsorBitmap(this);
            } else {
                scaledSponsor = SyncEngine.fullScreenImage(this, "sponsor",
                        SyncEngine.getShowRecord(this, false, false).optJSONObject("graphics"), false);
            }

            // With no usable bitmap the activity finishes at once and the fragment shows nothing.
            if (scaledSponsor != null && !scaledSponsor.isRecycled()) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            fm.popBackStack();
                            //Ensure the bitmap is recycled if it hasn't been already
                            if (!scaledSponsor.isRecycled()) {
                                scaledSponsor.recycle();
                            }
                            SplashScreen.this.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FMApplication.handleSilentException(e);
                        }
                    }
                }, getSponsorResumeDuration(this));
            } else {
                finish();
            }
        } catch (Exception e) {
            FMApplication.handleSilentException(e);
            finish();
        } catch (OutOfMemoryError e) {
            FMApplication.handleSilentException(e);
            finish();
        }
    }

    /**
     * Opens the splash only when hasQueue says so, and hasQueue also consumes the stored
     * timestamp.
     */
    public static void handleResume(Context context) {
        if (Queue.hasQueue(context)) {
            context.startActivity(new Intent(context, SplashScreen.class));
        }
    }

    public static long getSponsorResumeDuration(Context context) {
        // The setting is in seconds and converted to milliseconds; the default 1.5 gives 1500 ms.
        return (long) (SyncEngine.positiveFloatNamed(context, "sponsor_resume_duration", 1.5f) * 1000);
    }

    @Override
    public void onBackPressed() {
        // Finishing directly skips the default back handling, which would first pop the splash
        // fragment off the back stack.
        finish();
    }

    public static class Queue {
        private static final int BACKGROUND_ALLOWANCE_SECONDS = 1; // ignore splash screen if backgrounded within this many
                                                                   // seconds

        public static void enqueue(Context context) {
            // The duration here is in milliseconds, so the default 1500 passes the check against
            // the constant of 1. The timestamp is stored only for a show abbreviation with a
            // legacy sponsor launch image.
            if (SyncEngine.abbreviation(context) != null && LaunchScreen.hasLegacySponsorLaunch(context, false) && SplashScreen.getSponsorResumeDuration(context) >= BACKGROUND_ALLOWANCE_SECONDS) {
                final SharedPreferences prefs = ShellUtils.getSharedPreferences(context, "Prefs", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("backgroundTime", new Date().getTime());
                editor.commit();
            }
        }

        /**
         * Removing the timestamp means the next resume does not show the splash through the
         * single-graphic path.
         */
        public static void clear(Context context) {
            if (SyncEngine.abbreviation(context) != null) {
                final SharedPreferences prefs = ShellUtils.getSharedPreferences(context, "Prefs", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("backgroundTime");
                editor.commit();
            }
        }

        /**
         * With several sponsor graphics, SponsorGraphics decides. Otherwise the result is true
         * only if a stored background time is more than one whole second old.
         */
        public static boolean hasQueue(Context context) {
            boolean returnVal = false;
            if (SyncEngine.abbreviation(context) != null) {
                if (SponsorGraphics.hasMultipleSponsorLaunchGraphics(context, false)) {
                    returnVal = SponsorGraphics.shouldShowGraphic(context);
                } else {
                    final SharedPreferences prefs = ShellUtils.getSharedPreferences(context, "Prefs", 0);
                    returnVal = false;
                    if (prefs.contains("backgroundTime")) {
                        Date now = new Date();
                        Date then = new Date();
                        then.setTime(prefs.getLong("backgroundTime", 0));
                        long diffInMs = now.getTime() - then.getTime();
                        long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The timestamp is removed as soon as it is read, so one trip to the
                        // background can show the splash at most once.
                        editor.remove("backgroundTime");
                        editor.commit();
                        // toSeconds truncates, so an absence of 1.8 s gives 1 and shows nothing,
                        // while 2.3 s gives 2 and shows the splash.
                        if (diffInSec > 1) {
                            returnVal = true;
                        } else {
                            returnVal = false;
                        }
                    }
                }
            }
            return returnVal;
        }
    }

    public static class SplashScreenFragment extends Fragment {
        public static final String TAG = "SplashScreenFragment";
        View mainLayout;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mainLayout = inflater.inflate(R.layout.launch_screen, container, false);
            return mainLayout;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            ImageView imageView = (ImageView) mainLayout.findViewById(R.id.image);
            // CENTER draws the bitmap at its own size without scaling it to fit the view.
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageBitmap(scaledSponsor);
        }
    }
}
