package com.talnora.android.followme;

/**
 * The launcher's screens (the shows list and a show's details), timed like the show's screens.
 * They belong to no show, so they have none of TimedDualPaneActivity's panes, action bar field or
 * sponsor splash.
 */
public class TimedShellActivity extends TimedActivity {
}
