/*
 * Links the device to the attendee's online account on the show's server: onCreateView builds the
 * form and prefills the saved email, and the Log In button starts a LoginTask with the field
 * values as they are at that moment. The task shows a progress dialog, posts the credentials to
 * the server's linkAccount endpoint off the UI thread, and returns to the UI thread with a yes or
 * no. On no it shows an error dialog and the screen stays open. On yes it saves the credentials to
 * FM_Profile, sets SI and EI in Prefs to 0, deletes the rows that came from the server, logs the
 * action and closes the host with RESULT_OK.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.shotmobile.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The online profile login: the attendee's account (email and password) on the show's server,
 * which the device is linked to the way Main's Link Account links it. Once linked, the account is
 * kept in the profile, the data that came from the server is dropped so that the next sync brings
 * the account's, and the screen closes with RESULT_OK.
 */
public class OPLFragment extends Fragment {

	/**
	 * Host activity set in onAttach; the task uses it as Context, as the dialogs' owner and for
	 * setResult and finish.
	 */
	private TimedDualPaneActivity activity;
	private EditText emailField;
	private EditText passwordField;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the fragment is attached to any other kind of
		// activity.
		this.activity = (TimedDualPaneActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.opl_login, container, false);
		// The email field starts with the saved OnlineUsername, or empty when none is saved; the
		// password is never prefilled.
		SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", Activity.MODE_PRIVATE);
		((TextView) view.findViewById(R.id.infotext)).setText(SyncEngine.localizeString(activity, "onlineProfileLoginText",
				"Log in with your online profile to bring its schedule and bookmarks to this device."));
		emailField = (EditText) view.findViewById(R.id.email_address);
		emailField.setHint(SyncEngine.localizeString(activity, "Email"));
		emailField.setText(myPrefs.getString("OnlineUsername", ""));
		passwordField = (EditText) view.findViewById(R.id.password);
		passwordField.setHint(SyncEngine.localizeString(activity, "Password"));
		Button login = (Button) view.findViewById(R.id.login);
		login.setText(SyncEngine.localizeString(activity, "Log In"));
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The email is trimmed but the password is sent exactly as typed; each click
				// creates and runs its own task.
				new LoginTask(emailField.getText().toString().trim(), passwordField.getText().toString()).execute();
			}
		});
		return view;
	}

	private class LoginTask extends AsyncTask<Void, Void, Boolean> {
		private final String email;
		private final String password;
		private ProgressDialog progressDialog;

		LoginTask(String email, String password) {
			this.email = email;
			this.password = password;
		}

		protected void onPreExecute() {
			// Indeterminate progress dialog, shown on the UI thread before doInBackground starts,
			// and dismissed in onPostExecute.
			progressDialog = ProgressDialog.show(activity, null, SyncEngine.localizeString(activity, "Loading") + "...", true);
		}

		protected Boolean doInBackground(Void... params) {
			try {
				// Device and installation identity go in the query string and are URL-encoded,
				// while the credentials travel in the POST body.
				String url = "https://" + SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/android/linkAccount?device_id="
						+ Uri.encode(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID))
						+ "&install_id=" + Uri.encode(Installation.id(activity));
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				// Connect timeout of 30 s and read timeout of 60 s; a timeout throws and ends up
				// as a failed link in the catch below.
				c.setConnectTimeout(30000);
				c.setReadTimeout(60000);
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = c.getOutputStream();
				// Form-encoded body in UTF-8, matching the Content-Type header set above.
				out.write(("username=" + Uri.encode(email) + "&password=" + Uri.encode(password)).getBytes("UTF-8"));
				out.close();
				JSONObject result = new JSONObject(new String(SyncEngine.readAll(c.getInputStream()), "UTF-8"));
				// Only an explicit "error": false counts as success: {"error":false} gives true,
				// while {} gives false, because optBoolean falls back to true.
				return !result.optBoolean("error", true);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		protected void onPostExecute(Boolean linked) {
			// Checked so that a dialog that is already gone is not dismissed a second time.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (!linked) {
				new AlertDialog.Builder(activity).setTitle(SyncEngine.localizeString(activity, "Error"))
						.setMessage(SyncEngine.localizeString(activity, "Your account could not be linked. Please re-check your settings and try again."))
						.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null).show();
				return;
			}
			// Saved only once the server accepts; commit writes the values synchronously before
			// the next steps run.
			ShellUtils.getSharedPreferences(activity, "FM_Profile", Activity.MODE_PRIVATE).edit()
					.putString("OnlineUsername", email).putString("OnlinePassword", password).commit();
			ShellUtils.getSharedPreferences(activity, "Prefs", Activity.MODE_PRIVATE).edit().putInt("SI", 0).putInt("EI", 0).commit();
			// Only rows marked as coming from the server are deleted; rows with isFromServer 0 are
			// kept.
			UserDatabase.getDatabase(activity).execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0");
			UserDatabase.getDatabase(activity).execSQL("DELETE FROM userExhibitorTags WHERE isFromServer <> 0");
			UserDatabase.getDatabase(activity).execSQL("DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");
			UserDatabase.logAction(activity, "Online Profile Login");
			// Lets the caller see that the link succeeded.
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}
	}
}
