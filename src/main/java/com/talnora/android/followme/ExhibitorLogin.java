/*
 * Links this device to an exhibitor account by posting an email and password to the event server,
 * then clears local meeting data and restarts the launch screen with a forced sync. onCreate reads
 * the "Prefs" file. When a staff id is stored there, it prefills the linked email and shows a
 * checkbox whose clicks onClick saves back to the same file. Tapping "Done" compares the typed
 * email with the linked one and either closes the screen, warns before relinking, or starts
 * LinkAccountTask. That task posts in the background and reports on the UI thread, and after a
 * success postSync runs only once the user confirms the dialog.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.shotmobile.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ExhibitorLogin extends TimedDualPaneActivity implements View.OnClickListener {

    EditText etUsername;
    EditText etPassword;
    /**
     * Email of the account already linked, read from prefs only when a staff id is stored; it
     * stays null otherwise, and onOptionsItemSelected treats null as "not linked yet".
     */
    String linkedEmail;
    /**
     * Shown and wired only for a device that is already linked; otherwise it is hidden in
     * onCreate.
     */
    CheckBox chkScheduleBlock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Exhibitor Login");
        setContentView(R.layout.exhibitor_login);
        actionBar.setTitle(SyncEngine.localizeString(this, "Link Exhibitor"));
        TextView infoText = (TextView) findViewById(R.id.infotext);
        infoText.setText(SyncEngine.localizeString(this, "Enter your email address and password to link your Exhibitor account with your device"));

        etUsername = (EditText) findViewById(R.id.username);
        etUsername.setHint(SyncEngine.localizeString(this,"Email"));
        etPassword = (EditText) findViewById(R.id.password);
        etPassword.setHint(SyncEngine.localizeString(this,"Password"));

        // The "Prefs" file is the same one that onClick and LinkAccountTask.postSync write to.
        SharedPreferences settings = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
        chkScheduleBlock = (CheckBox) findViewById(R.id.scheduleBlock);

        // The linked state is judged by a non-empty linkedStaffId, not by the stored email.
        if(settings.getString("linkedStaffId", null) != null && settings.getString("linkedStaffId", null).length() > 0) {
            linkedEmail = settings.getString("linkedStaffEmail", null);
            etUsername.setText(linkedEmail);

            chkScheduleBlock.setText(SyncEngine.localizeString(this,"%%My Schedule%% blocks availability"));
            // Defaults to unchecked when the preference has never been saved.
            chkScheduleBlock.setChecked(settings.getBoolean("schedule_blocks_availability", false));
            chkScheduleBlock.setOnClickListener(this);
        }
        else {
            chkScheduleBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so the task receives the context explicitly and uses it for dialogs, database access
     * and starting LaunchScreen; callers pass this activity.
     */
    private static void linkAccount(Context ctx, String email, String password) {
        new LinkAccountTask(ctx, email, password).execute();
    }
    private static class LinkAccountTask extends AsyncTask<Void, Void, Boolean> {

        private Context ctx;
        ProgressDialog progressDialog;
        private String email;
        private String password;
        /**
         * Stays 0 when the request throws before a status line arrives; onPostExecute uses the
         * value 200 to tell rejected credentials apart from other failures.
         */
        private int responseCode;
        /**
         * Set only for a failed host lookup, which is the one case reported as missing
         * connectivity.
         */
        private UnknownHostException connectionError;

        public LinkAccountTask(Context ctx, String email, String password) {
            this.ctx = ctx;
            this.email = email;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is non-cancelable and stays up until an onPostExecute failure branch or
            // postSync dismisses it, so on success it remains behind the success alert.
            this.progressDialog = new ProgressDialog(ctx);
            this.progressDialog.setMessage(SyncEngine.localizeString(ctx, "Loading") + "...");
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        protected Boolean doInBackground(Void... inputs)
        {
            // The device and install identifiers travel in the query string, while the credentials
            // go in the POST body built below.
            String urlString = "https://"+SyncEngine.getServerUrl(ctx)+"/"+SyncEngine.abbreviation(ctx)+"/staff/linkAccount?device_id="+Secure.getString(ctx.getContentResolver(), Secure.ANDROID_ID)+"&install_id="+Installation.id(ctx);
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(urlString);
                List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                params.add(new BasicNameValuePair("email", email));
                params.add(new BasicNameValuePair("password", password));
                httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                this.responseCode = response.getStatusLine().getStatusCode();
                // Only a 200 response is read. Any other status falls through to return false,
                // keeping responseCode for onPostExecute.
                if (this.responseCode == 200) {
                    //Successful log in
                    BufferedReader stream = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                    StringBuilder b = new StringBuilder();
                    String oneLine;

                    // Lines are rejoined with '\n' so the whole body can be parsed as a single
                    // JSON object.
                    while ((oneLine = stream.readLine()) != null) {
                        b.append(oneLine); b.append('\n');
                    }
                    String jsonString = b.toString();
                    JSONObject jsonResponse = new JSONObject(jsonString);
                    System.out.println(jsonResponse.toString(3));
                    // optBoolean gives false when "error" is absent, so {"error":true} yields
                    // false and a body without that key counts as a successful link.
                    return !jsonResponse.optBoolean("error");
                }
            } catch (UnknownHostException e) {
                this.connectionError = e;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        public void onPostExecute(Boolean result)
        {
            if (result) {
                // Removes schedule items whose serverId has no matching row in meetings; items
                // with a null serverId are left alone.
                Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM userScheduleItems WHERE serverId IS NOT NULL", null);
                while(c.moveToNext()) {
                    Cursor meetings = UserDatabase.getDatabase(ctx).rawQuery("SELECT * FROM meetings WHERE serverId = ?", new String[]{c.getString(0)});
                    if (meetings.getCount() == 0) {
                        UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[]{c.getString(0)});
                    }
                    meetings.close();
                }
                c.close();
                // postSync runs only after the user presses OK, so local data stays untouched
                // until then.
                new AlertDialog.Builder(ctx)
                        .setMessage(SyncEngine.localizeString(ctx,"Your account has been linked successfully"))
                        .setTitle(SyncEngine.localizeString(ctx, "Success"))
                        .setNeutralButton(SyncEngine.localizeString(ctx,"OK"), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                postSync();
                            }
                        }).show();
            }
            else if (this.connectionError != null) {
                if (this.progressDialog != null) {
                    if (this.progressDialog.isShowing()) {
                        this.progressDialog.dismiss();
                    }
                }
                ConnectivityCheck.showConnectivityRequiredDialog(ctx);
            }
            else {
                if (this.progressDialog != null) {
                    if (this.progressDialog.isShowing()) {
                        this.progressDialog.dismiss();
                    }
                }
                // A 200 status with a false result means the server flagged an error, or its body
                // could not be parsed.
                if (this.responseCode == 200) {

                    new AlertDialog.Builder(ctx).setMessage(SyncEngine.localizeString(ctx, "Invalid email address or password"))
                            .setTitle(SyncEngine.localizeString(ctx, "Error"))
                            .setNeutralButton(SyncEngine.localizeString(ctx,"OK"), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).show();
                }
                else {
                    // Covers non-200 statuses and exceptions other than a host lookup failure.
                    Toast.makeText(ctx, SyncEngine.localizeString(ctx, "An unknown error occured, try again later"), Toast.LENGTH_SHORT).show();
                }
            }
        }
        /**
         * Stores the linked email, drops the local meeting data tied to the previous account, and
         * relaunches LaunchScreen so the new account's data is synced.
         */
        private void postSync() {
            SharedPreferences settings = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("linkedStaffEmail", email);
            // Only the email is stored here; the sync started below stores "linkedStaffId".
            editor.commit();

            // This must run before meetings is emptied, because it reads the serverIds of accepted
            // meetings to drop their schedule items.
            Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM meetings WHERE status = 'accepted'", null);
            while(c.moveToNext()) {
                UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[]{c.getString(0)});
            }
            // "WHERE 1" matches every row; messages are deleted only when they belong to a
            // meeting.
            UserDatabase.getDatabase(ctx).execSQL("DELETE FROM meetings WHERE 1");
            UserDatabase.getDatabase(ctx).execSQL("DELETE FROM meetingResponses WHERE 1");
            UserDatabase.getDatabase(ctx).execSQL("DELETE FROM meetingComments WHERE 1");
            UserDatabase.getDatabase(ctx).execSQL("DELETE FROM meetingAttendees WHERE 1");
            UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userMessages WHERE meetingId IS NOT NULL");

            
            if(this.progressDialog != null) {
                if(this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
            }

            // force_sync and no_delay are read by LaunchScreen to start a sync immediately.
            Intent i = new Intent(ctx, LaunchScreen.class);
            i.putExtra("force_sync",true);
            i.putExtra("no_delay", true);
            ctx.startActivity(i);

            
        }
    }

    /**
     * The only listener registered on this activity is the checkbox, so every click saves its
     * current checked state at once.
     */
    @Override
    public void onClick(View v) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("schedule_blocks_availability", chkScheduleBlock.isChecked());
        e.commit();
    }

    /**
     * The menu is cleared and rebuilt with a single "Done" item each time it is prepared.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        menu.clear();

        MenuItemCompat.setShowAsAction(menu.add(SyncEngine.localizeString(this, "Done")),MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        CharSequence title = item.getTitle();

        // Items are matched by their localized title, so this string must stay identical to the
        // one used in onPrepareOptionsMenu.
        if (title.equals(SyncEngine.localizeString(this, "Done"))) {
            // API call to auth

            final String userName = etUsername.getText().toString();
            final String password = etPassword.getText().toString();

            // An empty email closes the screen without contacting the server.
            if(userName != null && userName.length() > 0) {

            if (linkedEmail == null) {
                ExhibitorLogin.linkAccount(this, userName, password);
            }
                else if (!userName.equals(linkedEmail)) {
                // Display a confirmation Alert to proceed or not
                new AlertDialog.Builder(this).setMessage(SyncEngine.localizeString(this,"Warning! This device is already linked to an exhibitor account! Linking to a new account will remove meeting requests and delete any unrelayed data."))
                        .setTitle(SyncEngine.localizeString(this, "Warning"))
                        .setNeutralButton(SyncEngine.localizeString(this,"OK"), new DialogInterface.OnClickListener() {


                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                ExhibitorLogin.linkAccount(ExhibitorLogin.this, userName, password);
                            }
                        }).show();
            } else {
                finish();
            }
            } else {
                finish();
            }

            handled = true;
        }

        // Any other item, such as the home button, goes to the parent activity.
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


}
