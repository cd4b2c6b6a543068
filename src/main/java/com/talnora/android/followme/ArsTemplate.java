/*
 * Abstract base for screens that poll the server about once every five seconds while the activity
 * is resumed and show the result as a coloured status light in the web view. A Timer started in
 * onResume calls Ars.pollServer on its own thread with this activity, and onPause cancels it. The
 * three indicator setters run jQuery in the page only when the colour or message differs from what
 * was last drawn, tracked in static fields that onStart clears. JavaScript snippets can also be
 * queued with execJS and taken all at once with getPendingJS, with both guarded by one lock.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ArsTemplate extends FMTemplateTheme implements Ars.ArsPollListener {
  protected String scheduleId;
  /**
   * Set by startPollingTimer and nulled by stopPollingTimer, so it is null from onPause until the
   * next onResume.
   */
  Timer timer;

  final private String RED = "RED";
  final private String YELLOW = "YELLOW";
  final private String GREEN = "GREEN";

  /**
   * Static, so the last colour and message are shared by every instance of every subclass; onStart
   * clears them so a newly started screen always repaints.
   */
  static private String connectivityColor = "";
  static private String connectivityMessage = "";

  /**
   * Created on the first execJS call; every read and write happens inside LOCK.
   */
  private StringBuilder mPendingJS;
  final private Object LOCK = new Object();

  /**
   * Expects a running timer, as onPause expects onResume to have started one; calling it twice in
   * a row would dereference null.
   */
  protected void stopPollingTimer() {
    timer.cancel();
    timer = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState, String tplName) {
    super.onCreate(savedInstanceState, tplName);
    // Requires the launching intent to carry extras holding the key "scheduleId".
    scheduleId = getIntent().getExtras().getString("scheduleId");
  }

  @Override
  public void onStart() {
    super.onStart();
    resetConnectivityStatus();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Polling begins at onResume and ends at onPause, so every resume restarts the timer.
    startPollingTimer();
  }

  @Override
  public void onPause() {
    stopPollingTimer();
    super.onPause();
  }

  protected void startPollingTimer() {
    timer = new Timer();
    // Delay 0 polls at once, then again every 5000 ms on the Timer's background thread, passing
    // this activity in both of the first two arguments.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        Ars.pollServer(ArsTemplate.this, ArsTemplate.this, scheduleId, false);
      }
    }, 0, 5000  /* ms */);
  }

  private void resetConnectivityStatus() {
    connectivityColor = "";
    connectivityMessage = "";
  }

  protected void setConnectivityIndicatiorRed(String message) {
    // Example: a second red("Offline") call finds the same message and RED, so no JavaScript runs.
    // A later yellow("Offline") differs in colour and repaints.
    if(!connectivityMessage.equals(message) || !connectivityColor.equals(RED)){
      // Sets the localized text, then adds red and removes the other two classes, so only one
      // colour class stays on the light.
      webView.loadUrl("javascript:$('.box-ars-status').find('.status-text')" +
          ".text('" + SyncEngine.localizeString(this, message) + "');" +
          "$('.status-light').addClass('red');" +
          "$('.status-light').removeClass('green');" +
          "$('.status-light').removeClass('yellow');");
      connectivityMessage = message;
      connectivityColor = RED;
    }
  }

  protected void setConnectivityIndicatiorYellow(String message) {
    if(!connectivityMessage.equals(message) || !connectivityColor.equals(YELLOW)){
      webView.loadUrl("javascript:$('.box-ars-status').find('.status-text').text('" + SyncEngine.localizeString(this, message) + "');" +
          "$('.status-light').addClass('yellow');" +
          "$('.status-light').removeClass('green');" +
          "$('.status-light').removeClass('red');");
      connectivityMessage = message;
      connectivityColor =  YELLOW;
    }
  }

  protected void setConnectivityIndicatiorGreen(String message) {
    if(!connectivityMessage.equals(message) || !connectivityColor.equals(GREEN)){
      webView.loadUrl("javascript:$('.box-ars-status').find('.status-text').text('" + SyncEngine.localizeString(this, message) + "');" +
          "$('.status-light').addClass('green');" +
          "$('.status-light').removeClass('yellow');" +
          "$('.status-light').removeClass('red');");
      connectivityMessage = message;
      connectivityColor =  GREEN;
    }
  }

  protected void displayMyProfileRequiredDialog() {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    alertDialog.setTitle(SyncEngine.localizeString(this, "Profile Empty"));
    alertDialog.setMessage(SyncEngine.localizeString(this, "You must fill out your profile before using ARS"));
    alertDialog.setNeutralButton(SyncEngine.localizeString(this, "My Profile"),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            startActivity(new Intent(ArsTemplate.this, MyProfile.class));
          }
        });
    // A null listener means OK only dismisses the dialog.
    alertDialog.setNegativeButton(SyncEngine.localizeString(this, "OK"), null);
    alertDialog.create().show();
 }
  
  /**
   * Reads and clears the buffer under one lock, so each queued snippet is returned once. Returns
   * an empty string if nothing was ever queued.
   */
  public String getPendingJS() {
    synchronized(LOCK) {
      if(mPendingJS == null) {
        return "";
      }
      String ret = mPendingJS.toString();
      mPendingJS.setLength(0);
      return ret;
    }
  }
  
  public void execJS(String js) {
    synchronized(LOCK) {
      if(mPendingJS == null) {
        mPendingJS = new StringBuilder();
      }
      // Snippets are joined with no separator, so each one must end its own statements.
      mPendingJS.append(js);
    }
  }
}
