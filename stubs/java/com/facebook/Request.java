/*
 * Stand-in for the Facebook SDK 3's Request, which no registry serves here (see Session): the
 * "me" request asks graph.facebook.com for the user of the session's token on a background
 * thread and answers on the main thread, with null when the graph gave no user.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				GraphUser user = null;
				try {
					HttpURLConnection c = (HttpURLConnection) new URL("https://graph.facebook.com/me?access_token="
							+ URLEncoder.encode(session.getAccessToken(), "UTF-8")).openConnection();
					if (c.getResponseCode() == 200) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						InputStream in = c.getInputStream();
						byte[] buffer = new byte[4096];
						int n;
						while ((n = in.read(buffer)) > 0) {
							out.write(buffer, 0, n);
						}
						in.close();
						user = new GraphUser(new JSONObject(out.toString("UTF-8")));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final GraphUser me = user;
				handler.post(new Runnable() {
					public void run() {
						callback.onCompleted(me, new Response());
					}
				});
			}
		}).start();
	}
}
