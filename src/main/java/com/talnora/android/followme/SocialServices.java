package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The show's social feeds merged into one: its tweets and Facebook posts (which the app vendor
 * gathers for the show) and the pictures of its photo gallery. update fetches the three feeds
 * and keeps them in the show's files, init reads what was kept, and getRecentItems gives the
 * items of the feeds asked for, the newest first.
 */
public class SocialServices {

	public interface UpdateDelegate {
		/**
		 * @param error "connection" when no feed could be fetched, else null
		 */
		void socialFeedsUpdated(String error);
	}

	/** The feeds of getRecentItems' type, a sum of these. */
	public static final int TWEETS = 1, PICTURES = 2, FACEBOOK_POSTS = 4;
	/** How many of each feed's newest items are shown. */
	static final int RECENT_ITEMS = 50;

	private static final Comparator<SocialItem> NEWEST_FIRST = new Comparator<SocialItem>() {
		public int compare(SocialItem a, SocialItem b) {
			// Comparing b to a reverses the order, putting the latest date first.
			return b.date.compareTo(a.date);
		}
	};
	private static final String TWEETS_FILE = "twitter.json", FACEBOOK_FILE = "facebook.json", PICTURES_FILE = "pictures.json";

	/**
	 * An item of a feed: when it was posted, and the link a tap on it opens (may be null or "null").
	 */
	public static class SocialItem {
		public Date date;
		public String action;

		void read(JSONObject json) {
			// The feed's date is in seconds since the epoch, for example 1,000 becomes 1,000,000
			// ms. A missing date reads as 0, the epoch, which sorts last.
			date = new Date(json.optLong("date") * 1000);
			action = json.optString("action", null);
		}
	}

	public static class Tweet extends SocialItem {
		public String fromUser;
		public String fromUserProfileImage;
		public String content;
	}

	public static class FacebookPost extends SocialItem {
		public String fromName;
		public String message;
		public String picture;
	}

	public static class Picture extends SocialItem {
		public String fullImage;
		public String caption;
		public int width;
	}

	/**
	 * Each list is built in full and only then assigned, and never changed after that. A reader on
	 * the main thread sees either the old list or the new one.
	 */
	private volatile List<Tweet> tweets = new ArrayList<Tweet>();
	private volatile List<FacebookPost> facebookPosts = new ArrayList<FacebookPost>();
	private volatile List<Picture> pictures = new ArrayList<Picture>();

	/**
	 * Reads the feeds kept by the last update. Runs on the calling thread.
	 */
	public void init(Context ctx) {
		read(ctx, kept(ctx, TWEETS_FILE), kept(ctx, FACEBOOK_FILE), kept(ctx, PICTURES_FILE));
	}

	/**
	 * Fetches the feeds in the background, then tells the delegate on the main thread. A feed
	 * that cannot be fetched keeps its last items.
	 */
	public void update(final Context ctx, final UpdateDelegate delegate) {
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... params) {
				String vendor = "http://api.appvendor.example/" + SyncEngine.abbreviation(ctx) + "/data/";
				// Each fetch rewrites its file only when the response parses as JSON.
				String twitter = fetch(ctx, vendor + "twitter.json", TWEETS_FILE);
				String facebook = fetch(ctx, vendor + "facebook.json", FACEBOOK_FILE);
				String photos = fetch(ctx, "http://" + SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/pictures/json", PICTURES_FILE);
				// A feed that could not be fetched is read from its file, so one failure does not
				// empty that feed.
				read(ctx, twitter != null ? twitter : kept(ctx, TWEETS_FILE), facebook != null ? facebook : kept(ctx, FACEBOOK_FILE),
						photos != null ? photos : kept(ctx, PICTURES_FILE));
				// The delegate hears "connection" only when all three feeds failed.
				return twitter != null || facebook != null || photos != null;
			}

			protected void onPostExecute(Boolean fetched) {
				delegate.socialFeedsUpdated(fetched ? null : "connection");
			}
		}.execute();
	}

	public boolean hasRecentTweets(Context ctx) {
		return !tweets.isEmpty();
	}

	public boolean hasRecentPictures(Context ctx) {
		return !pictures.isEmpty();
	}

	public boolean hasRecentFacebookPosts(Context ctx) {
		return !facebookPosts.isEmpty();
	}

	/**
	 * The newest items of the feeds of the type (TWEETS, PICTURES, FACEBOOK_POSTS added up),
	 * merged, the newest first.
	 */
	public SocialItem[] getRecentItems(Context ctx, int type) {
		List<SocialItem> items = new ArrayList<SocialItem>();
		if ((type & TWEETS) != 0) {
			items.addAll(tweets);
		}
		if ((type & PICTURES) != 0) {
			items.addAll(pictures);
		}
		if ((type & FACEBOOK_POSTS) != 0) {
			items.addAll(facebookPosts);
		}
		Collections.sort(items, NEWEST_FIRST);
		return items.toArray(new SocialItem[items.size()]);
	}

	private void read(Context ctx, String twitter, String facebook, String photos) {
		List<Tweet> newTweets = new ArrayList<Tweet>();
		// Tweets and posts come as "rows" whose "value" holds the item. Pictures come as a plain
		// "images" array.
		for (JSONObject value : values(twitter, "rows", true)) {
			Tweet tweet = new Tweet();
			tweet.read(value);
			tweet.fromUser = value.optString("from_user");
			tweet.fromUserProfileImage = value.optString("profile_image_url");
			tweet.content = value.optString("text");
			newTweets.add(tweet);
		}
		List<FacebookPost> newPosts = new ArrayList<FacebookPost>();
		for (JSONObject value : values(facebook, "rows", true)) {
			FacebookPost post = new FacebookPost();
			post.read(value);
			post.fromName = value.optString("from_name");
			post.message = value.optString("message");
			post.picture = value.optString("picture", null);
			newPosts.add(post);
		}
		List<Picture> newPictures = new ArrayList<Picture>();
		for (JSONObject image : values(photos, "images", false)) {
			// Flagged photos are left out every time the feeds are read, so a new flag shows at
			// the next init or update.
			if (UserDatabase.isPhotoFlagged(ctx, image.optString("full_image"))) {
				continue;
			}
			Picture picture = new Picture();
			picture.read(image);
			picture.fullImage = image.optString("full_image");
			picture.caption = image.optString("caption");
			picture.width = image.optInt("width");
			newPictures.add(picture);
		}
		tweets = newest(newTweets);
		facebookPosts = newest(newPosts);
		pictures = newest(newPictures);
	}

	/**
	 * The objects of the feed's array (for rows, the "value" of each row).
	 */
	private static List<JSONObject> values(String feed, String arrayName, boolean rows) {
		List<JSONObject> values = new ArrayList<JSONObject>();
		try {
			// A null or unreadable feed gives an empty list. For rows, a row that is not an object
			// stops the reading and keeps the rows before it. For images, entries that are not
			// objects are skipped.
			JSONArray array = new JSONObject(feed).getJSONArray(arrayName);
			for (int i = 0; i < array.length(); i++) {
				JSONObject value = rows ? array.getJSONObject(i).optJSONObject("value") : array.optJSONObject(i);
				if (value != null) {
					values.add(value);
				}
			}
		} catch (Exception e) {
			// no feed yet, or not one the app can read
		}
		return values;
	}

	private static <T extends SocialItem> List<T> newest(List<T> items) {
		Collections.sort(items, NEWEST_FIRST);
		// The 50 newest are copied into a new list, so the longer list is not held. For example,
		// 80 tweets keep 50.
		return items.size() > RECENT_ITEMS ? new ArrayList<T>(items.subList(0, RECENT_ITEMS)) : items;
	}

	/**
	 * The feed at the URL, kept in the show's file of that name; null when it cannot be had.
	 */
	private static String fetch(Context ctx, String url, String fileName) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// The connection times out after 10 s and each read after 60 s.
			c.setConnectTimeout(10 * 1000);
			c.setReadTimeout(60 * 1000);
			if (c.getResponseCode() != 200) {
				return null;
			}
			byte[] data = SyncEngine.readAll(c.getInputStream());
			String feed = new String(data, "UTF-8");
			// The response is parsed only as a check, so a response that is not JSON leaves the
			// kept file as it was.
			new JSONObject(feed);
			FileOutputStream out = new FileOutputStream(new File(ShellUtils.getFilesDir(ctx), fileName));
			out.write(data);
			out.close();
			return feed;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String kept(Context ctx, String fileName) {
		try {
			return SyncEngine.readFile(new File(ShellUtils.getFilesDir(ctx), fileName));
		} catch (Exception e) {
			return null;
		}
	}
}
