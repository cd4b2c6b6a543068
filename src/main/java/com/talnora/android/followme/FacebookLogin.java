/*
 * Runs a Facebook login and hands the signed-in user's profile back to the calling activity as a
 * JSON string. onCreate opens a read session through openActiveSession, and its status callback
 * waits for the session to open before fetching the user. The profile is built from fixed user
 * fields, the first work entry and the show's configured profile fields. On success the user's id
 * is saved under a private preferences key, which isLinked, getLinkedId and callFacebookLogout
 * read or clear. onActivityResult must pass login results back to the active session for the
 * callback to fire.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started for a result: the caller gets either RESULT_OK with the FB_PROFILE extra or
 * RESULT_CANCELED, and the activity finishes itself in both cases.
 */
public class FacebookLogin extends TimedDualPaneActivity
{
    /**
     * Key in the "Prefs" preferences file. Its presence alone marks the device as linked, and
     * other classes reach it only through isLinked and getLinkedId.
     */
    private static final String FB_LINKED_ID = "fb_linked_id";
    /**
     * Name of the result Intent extra that holds the profile JSON, serialized to a string.
     */
    public static final String FB_PROFILE = "fb_profile";
    /**
     * The FB_ keys below name entries inside the profile JSON. FB_ID is put without a null check,
     * while each other key is added only when the user data supplies a value.
     */
    public static final String FB_ID = "fb_id";
    public static final String FB_FIRST_NAME = "fb_first_name";
    public static final String FB_LAST_NAME = "fb_last_name";
    public static final String FB_EMAIL = "fb_email";
    public static final String FB_TITLE = "fb_title";
    public static final String FB_COMPANY = "fb_company";
    public static final String FB_URL = "fb_url";
    public static final String FB_USERNAME = "fb_username";
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs on every session state change, so it can fire more than once, and each call that
        // finds the session open starts a new profile request.
        Session.StatusCallback statusCallback = new Session.StatusCallback() {
            // callback when session changes state
            @Override
            public void call(final Session session, final SessionState state, final Exception exception) { 
                // An error during login or a session change sends RESULT_CANCELED and finishes the
                // activity.
                if (exception != null) {
                    FacebookLogin.this.setResult(Activity.RESULT_CANCELED);
                    exception.printStackTrace();
                    FacebookLogin.this.finish();
                }
                
                // once the session is open, fetch the user's profile
                if (session.isOpened()) {
                    // The profile request runs asynchronously. Result and finish happen inside
                    // onCompleted, with RESULT_CANCELED when no user came back.
                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(final GraphUser user, Response response) {
                            if (user != null) {
                                // Each put has its own try block, so a JSONException on one key
                                // doesn't stop the remaining keys from being added.
                                JSONObject profile = new JSONObject();
                                
                                try {
                                    profile.put(FB_ID, user.getId());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                
                                // add some basic stuff into the profile if we can
                                if (user.getFirstName() != null) {
                                    try {
                                        profile.put(FB_FIRST_NAME, user.getFirstName());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                
                                if (user.getLastName() != null) {
                                    try {
                                        profile.put(FB_LAST_NAME, user.getLastName());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                
                                // Email is read as a raw graph property and stored in its string
                                // form.
                                if (user.getProperty("email") != null) {
                                    try {
                                        profile.put(FB_EMAIL, user.getProperty("email").toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                
                                if (user.getLink() != null) {
                                    try {
                                        profile.put(FB_URL, user.getLink());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                
                                if (user.getUsername() != null) {
                                    try {
                                        profile.put(FB_USERNAME, user.getUsername());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                
                                // try to pull title and company name from work history if possible
                                JSONArray work = (JSONArray) user.getProperty("work");
                                // Only the first work entry is used. For example,
                                // [{"position":{"name":"Engineer"},"employer":{"name":"Studio"}}]
                                // gives fb_title "Engineer" and fb_company "Studio". optString
                                // returns "" for a missing name, so the length check is what
                                // leaves that key out.
                                if (work != null && work.length() > 0) {
                                    // they have at least one workplace
                                    try {
                                        JSONObject first = work.optJSONObject(0);
                                        if (first != null) {
                                            JSONObject title = first.optJSONObject("position");
                                            if (title != null && title.optString("name") != null && title.optString("name").length() > 0) {
                                                profile.put(FB_TITLE, title.optString("name"));
                                            }
                                            JSONObject company = first.optJSONObject("employer");
                                            if (company != null && company.optString("name") != null && company.optString("name").length() > 0) {
                                                profile.put(FB_COMPANY, company.optString("name"));
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                
                                // pull profile fields from this specific FM show
                                JSONObject show = SyncEngine.getShowRecord(FacebookLogin.this);
                                if (show.has("profile_fields")) {
                                    JSONArray profileFields = show.optJSONArray("profile_fields");
                                    for (int i=0;i<profileFields.length();i++) {
                                        try {
                                            JSONObject field = profileFields.getJSONObject(i);
                                            String name = field.optString("name");
                                            // A "custom" field carries the real property name in
                                            // custom_name. For example,
                                            // {"name":"custom","custom_name":"hometown"} looks up
                                            // the user property "hometown".
                                            if (name.equals("custom")) {
                                                name = field.optString("custom_name");
                                            }
                                            String type = field.optString("type");
                                            
                                            Object fbProp = user.getProperty(name);
                                            
                                            // A property the user doesn't have adds nothing. A
                                            // string is copied as is, and an object is reduced to
                                            // its "name" value.
                                            if (fbProp != null) {
                                                if (fbProp instanceof String) {
                                                    profile.put(name, fbProp);
                                                    
                                                } else if (fbProp instanceof JSONObject) {
                                                    // object just grab the name and store that as a value
                                                    JSONObject jsonProp = (JSONObject) fbProp;
                                                    if (jsonProp.has("name")) {
                                                        profile.put(name, jsonProp.optString("name"));
                                                    }
                                                    
                                                } else if (fbProp instanceof JSONArray) {
                                                    // Arrays are kept only for multiselect fields; any
                                                    // other array-valued field is skipped.
                                                    if ("multiselect".equals(type)) {
                                                        JSONArray profileArray = new JSONArray();
                                                        
                                                        // array of multiselect objects, grab the names, put into an array, and send up
                                                        JSONArray fbArray = (JSONArray) fbProp;
                                                        
                                                        // String items are copied and object items are
                                                        // reduced to their "name". Other items are skipped,
                                                        // and an array that ends up empty is not stored.
                                                        for (int j=0;j<fbArray.length();j++) {
                                                            Object value = fbArray.get(j);
                                                            
                                                            if (value instanceof String) {
                                                                profileArray.put(value);
                                                            } else if (value instanceof JSONObject) {
                                                                JSONObject nameItem = (JSONObject)value;
                                                                if (nameItem.has("name")) {
                                                                    profileArray.put(nameItem.optString("name"));
                                                                }
                                                            }
                                                        }
                                                        
                                                        if (profileArray.length() > 0) {
                                                            profile.put(name, profileArray);
                                                        }
                                                    } else {
                                                        // array based field that isn't multiselect, we don't know how to handle it
                                                        // just drop that param on the floor
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            // no clue whats in this field, just skip it
                                        }
                                    }
                                }
                                
                                // Saving the id is what makes isLinked return true from now on.
                                // commit writes synchronously before the result is returned.
                                SharedPreferences prefs = ShellUtils.getSharedPreferences(FacebookLogin.this, "Prefs", MODE_PRIVATE);
                                SharedPreferences.Editor prefEditor = prefs.edit();
                                prefEditor.putString(FB_LINKED_ID, user.getId());
                                prefEditor.commit();
                                
                                // Callers read the profile back by parsing the FB_PROFILE string.
                                Intent data = new Intent();
                                data.putExtra(FB_PROFILE, profile.toString());
                                FacebookLogin.this.setResult(RESULT_OK, data);
                                FacebookLogin.this.finish();
                            } else {
                                FacebookLogin.this.setResult(Activity.RESULT_CANCELED);
                                FacebookLogin.this.finish();
                            }
                        }
                    });
                }
            }
        };
        // allowLoginUI is true, so the session is always opened here and the login UI is shown if
        // no cached token exists.
        openActiveSession(this, true, statusCallback);
    }
    
    /**
     * Builds a fresh session and opens it for read when a cached token was loaded or login UI is
     * allowed; otherwise it returns null without opening anything. SUPPRESS_SSO makes the login go
     * through the web dialog instead of the installed Facebook app.
     */
    private static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback) {
        Session.OpenRequest openRequest = new Session.OpenRequest(activity)
            .setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO)
            .setCallback(callback);
        Session session = new Session.Builder(activity).build();
        
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            // The session is made active before opening, because onActivityResult finds it through
            // getActiveSession.
            Session.setActiveSession(session);
            session.openForRead(openRequest);
            return session;
        }
        
        return null;
    }
    
    /**
     * True once a profile fetch has succeeded, and false again after callFacebookLogout removes
     * the key.
     */
    public static boolean isLinked(Context ctx) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", MODE_PRIVATE);
        return prefs.contains(FB_LINKED_ID);
    }
    
    /**
     * Returns the saved Facebook user id, or null when no account is linked.
     */
    public static String getLinkedId(Context ctx) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", MODE_PRIVATE);
        return prefs.getString(FB_LINKED_ID, null);
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login flow returns through this activity's result, and the session needs it to
        // finish opening and call the status callback. This relies on openActiveSession having set
        // the active session.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }
    
    @SuppressWarnings("unused")
    private List<String> getPermissions() {
        List<String> permissions = new ArrayList<String>();
        permissions.add("public_profile");
        permissions.add("email");
        return permissions;
    }
    
    /**
     * Closes the active session and clears its token. When no session is active, a new one is
     * created and made active only so that cached token information can still be cleared. Removing
     * the linked id afterward makes isLinked false.
     */
    public static void callFacebookLogout(Context ctx) {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        } else {
            session = new Session(ctx);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
        }
        
        
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.remove(FB_LINKED_ID);
        prefEditor.commit();
    }
}
