/*
 * Shows the user's profile as a template-built form inside a WebView, keeps its values in the
 * "FM_Profile" shared preferences, and uploads them in background tasks. Fields come from the show
 * record's custom-field list when it has one, and from a fixed default set otherwise. The form
 * talks back through custom-scheme URLs caught in shouldOverrideUrlLoading. Saving and leaving are
 * two-step: Java parks a PausedAction in ActionController and runs a page script, and the page
 * answers through the "Android" interface, which resumes or cancels that action. Contact, Facebook
 * and LinkedIn imports return through onActivityResult, fill preferences, then refresh the form in
 * place.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.shotmobile.R;
import com.rollbar.android.Rollbar;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the loader callbacks so that a gallery pick, held as a content URI in
 * profilePictureUri, can be turned into a file path off the UI thread before it is shown.
 */
public class MyProfile extends FMTemplateTheme implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request codes for startActivityForResult. onActivityResult honours PICTURE and PICK_CONTACT
     * only with RESULT_OK, while the Facebook and LinkedIn codes receive every result code so that
     * their handlers can report failures.
     */
    final int PICTURE = 1;
    final int PICK_CONTACT = 2;
    private static final int FACEBOOK_PROFILE_IMPORT = 3;
    private static final int LINKEDIN_PROFILE_IMPORT = 4;
    
    /**
     * Each of these strings is used three ways: as a key in the "FM_Profile" preferences, as a
     * form field name in the page, and as a query parameter name in the submitted form URI.
     * Renaming one breaks all three unless the template and the stored data change with it.
     */
    public static final String PROFILE_PICTURE = "profile_picture";
    public static final String FNAME = "first_name";
    public static final String LNAME = "last_name";
    public static final String EMAIL = "email";
    public static final String JOBTITLE = "title";
    public static final String COMPANY = "company";
    public static final String PHONE = "phone";
    public static final String STATUS = "status";
    public static final String STATUS_DATE = "status_date";
    public static final String TWITTER = "twitter_profile";
    public static final String FACEBOOK = "facebook_profile";
    public static final String LINKEDIN = "linkedin_profile";
    /**
     * Flags rather than field values: PUBLISH_PROFILE backs the optional publish toggle, and save
     * sets PROFILE_EDITED and PROFILE_DIRTY on every save. linkAccount reads PROFILE_EDITED and
     * copies nothing from a badge once it is true.
     */
    public static final String PUBLISH_PROFILE = "publish_profile";
    public static final String PROFILE_EDITED = "profile_edited";
    public static final String PROFILE_DIRTY = "profile_dirty";
    public static final String VERSION = "profile_version";
    public static final String CUSTOM_FIELDS_KEY = "profile_fields";
    
    /**
     * Passed to Utils.scaleImage in onPictureResult when the picked photo is scaled for the
     * preview dialog.
     */
    public static final int PROFILE_PIC_MAX_SIZE = 300;
    
    /**
     * Static, so it outlives a single instance of the screen. It holds the current picture as a
     * string already run through getPhotoPath, or null when there is none. onPhotoClick, save,
     * importSave and the loader all read it.
     */
    private static String profilePictureUri = null;
    
    private final ContactAbstractor mContactAbstractor = ContactAbstractor.getInstance();
    private Context ctx;
    /**
     * The first gallery pick calls initLoader. Later picks call restartLoader, so that the loader
     * queries the newly chosen URI instead of handing back the earlier result.
     */
    private static boolean loaderInitialized = false;
    
    /**
     * Static and written in onCreate, so the static profileFilledOut sees the values set by the
     * most recent instance. huntEnabled is only ever set to true here and is never reset to false.
     */
    private static boolean leadsEnabled;
    private static boolean huntEnabled;
    private static JSONArray optionalFields;
    
    /**
     * Builds form controls into the template and runs JavaScript in the page. onCreate must create
     * it before renderScreen, because populate adds every field through it.
     */
    private TemplateForm templateForm;
    /**
     * Holds the one action that is waiting for the page's answer to a completeness check or a
     * change check.
     */
    private ActionController actionController;
    
    /**
     * Decides from stored preferences whether the profile is complete enough. With a non-empty
     * custom list, every required non-separator field needs a non-empty stored value, and that
     * result is final. Otherwise, without leads or hunts, it needs a non-blank first name, last
     * name and email. With either feature on, it needs first name, last name, and either email or
     * phone. Any exception gives false.
     */
    public static boolean profileFilledOut(Context context) {
        try {
            SharedPreferences myPrefs = ShellUtils.getSharedPreferences(context, "FM_Profile", MODE_PRIVATE);

            JSONObject showRecord = SyncEngine.getShowRecord(context);
            if (showRecord.has(CUSTOM_FIELDS_KEY)) {
                JSONArray optionalFields = showRecord.getJSONArray(CUSTOM_FIELDS_KEY);
                for (int i = 0; i < optionalFields.length(); i ++) {                                
                    JSONObject field = optionalFields.getJSONObject(i);
                    String type = field.optString("type", "");
                    boolean separator = "separator".equals(type);
                    // Required is read as text and compared case-insensitively, so "TRUE", "true"
                    // and a JSON boolean true all count, and any other value counts as not
                    // required.
                    boolean required = "true".equals(
                        field.optString("required", "false").toLowerCase()
                    );
                    // getString throws when an entry has no "name". The outer catch then makes the
                    // whole check return false.
                    String name = field.getString("name");
                    
                    // Entries named "custom" are stored under their custom_name, so that is the
                    // preference key that gets checked.
                    if ("custom".equals(name)) {
                        name = field.getString("custom_name");
                    }
                    
                    // With leads on, email is forced to required, the same rule loadCustomFields
                    // applies when it builds the form.
                    if (name.equals(EMAIL) && leadsEnabled) {
                        required = true;
                    }
                    
                    if (!separator && required) {
                        String value = myPrefs.getString(name, null);
                        // This test does not trim, so a value made only of spaces passes here. The
                        // default checks below trim first and would reject it.
                        if (value == null || value.length() < 1) {
                            return false;
                        }
                    }
                }
                
                // An empty custom list does not count as complete on its own; control falls
                // through to the default name and email checks.
                if (optionalFields.length() > 0) {
                    return true;
                }
            }
            
            // Default field checks
            if ( ! leadsEnabled && ! huntEnabled) {
                // Example: first "Ana", last "Silva", email "   " with leads and hunts off gives
                // false, because the trimmed email has length 0.
                if ((myPrefs.getString(FNAME, null) != null && myPrefs.getString(FNAME, null).trim().length() > 0)
                    && (myPrefs.getString(LNAME, null) != null && myPrefs.getString(LNAME, null).trim().length() > 0)
                    && (myPrefs.getString(EMAIL, null) != null && myPrefs.getString(EMAIL, null).trim().length() > 0)) {
                    return true;
                }
            }
            else if ((myPrefs.getString(FNAME, null) != null && myPrefs.getString(FNAME, null).trim().length() > 0)
                && (myPrefs.getString(LNAME, null) != null && myPrefs.getString(LNAME, null).trim().length() > 0)
                && ((myPrefs.getString(EMAIL, null) != null && myPrefs.getString(EMAIL, null).trim().length() > 0) 
                    || (myPrefs.getString(PHONE, null) != null && myPrefs.getString(PHONE, null).trim().length() > 0))) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
   
    /**
     * Calls requiredFieldCheck with null, which replaces any pending action. The page's answer to
     * this check therefore has nothing to resume or cancel.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        requiredFieldCheck(null);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Base-class setup with the "my_profile" template name. tpl, webView and actionBar are
        // used from here on.
        super.onCreate(savedInstanceState, "my_profile");
        setTimedAction("My Profile");

        ctx = getApplicationContext();
        actionController = new ActionController();
        actionBar.setTitle(SyncEngine.localizeString(this, "My Profile"));
        
        // Must be set before renderScreen, because loadFields reads it to make email, and in
        // default mode phone, required.
        leadsEnabled = SyncEngine.isFeatureEnabled(ctx, "leads", false);

        // Any row in treasureHunts turns on hunt mode, which makes phone required in the default
        // form and lets profileFilledOut accept email or phone.
        Cursor treasureHunts = FMDatabase.getDatabase(this)
            .rawQuery("SELECT COUNT(rowId) FROM treasureHunts", null);

        if (treasureHunts.moveToFirst()) {
            if (treasureHunts.getInt(0) > 0) {
                huntEnabled = true;
            }
        }
        treasureHunts.close();
        
        templateForm = new TemplateForm(tpl);
        templateForm.setWebview(webView);
        // Registered before the page renders, so that the scripts run by requiredFieldCheck and
        // profileChangeCheck can call back into MyProfileWebInterface.
        templateForm.setJavascriptInterface(new MyProfileWebInterface(this));
        
        // populate assigns template values and creates the fields, then finishParsingTemplate
        // renders the result.
        renderScreen();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt on every prepare. The item appears when at least one import source is enabled;
        // contact import defaults to on and the other two default to off.
        menu.clear();
        if (SyncEngine.isFeatureEnabled(this, "importContactToProfile", true) 
            || SyncEngine.isFeatureEnabled(this, "importFacebookToProfile", false)
            || SyncEngine.isFeatureEnabled(this, "importLinkedInToProfile", false)) {
            // Added without an item id, so onOptionsItemSelected has to recognise it by its
            // localized title.
            MenuItemCompat.setShowAsAction(
                menu.add(SyncEngine.localizeString(this, "Import Profile"))
                    .setIcon(R.drawable.downloads), MenuItem.SHOW_AS_ACTION_IF_ROOM
            );
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Compares against the same localized string used in onPrepareOptionsMenu; if the two
        // differ, the tap does nothing here.
        if (item.getTitle().equals(SyncEngine.localizeString(this, "Import Profile"))) {
           importContact();
        }
        // Every item, the import one included, is also passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void pageFinishedLoading(WebView view, String url) {
        // Once the page has loaded, the stored picture is pushed into its image element. setImage
        // works by running script against the loaded page.
        if (profilePictureUri != null) {
            setImage(getPhotoPath(this, profilePictureUri));
        }
    }
    
    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only URLs in the app's own scheme are intercepted. The hosts match the URLs that
        // populate assigns: submitForm for URLSUBMIT, uploadPhoto for PHOTOUPLOADURL, and
        // linkBadge for the badge button. Every other URL, including other hosts in the same
        // scheme, goes to the base class.
        Uri uri = Uri.parse(url);
        String customScheme = SyncEngine.urlscheme(this);
        
        if (customScheme.equals(uri.getScheme())) {
            if (uri.getHost().equals("submitForm")) {
                // The submitted form values travel in this URI's query string; saveProfile keeps
                // the URI and parses it only after the completeness check passes.
                saveProfile(uri);
                return true;
            }
            else if (uri.getHost().equals("uploadPhoto")) {
                onPhotoClick();
                return true;
            }
            else if (uri.getHost().equals("linkBadge")) {
                linkAccount();
                return true;
            }
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);     
        
        // Picture and contact results are ignored unless they are RESULT_OK. The Facebook and
        // LinkedIn handlers get the result code so they can tell a cancel from a failure.
        if (resultCode == Activity.RESULT_OK && requestCode == PICTURE) {
            onPictureResult(data);
        } 
        else if (resultCode == Activity.RESULT_OK && requestCode == PICK_CONTACT) {
            onPickContactResult(data);
        } 
        else if (requestCode == FACEBOOK_PROFILE_IMPORT) {
            onFacbookImportResult(resultCode, data);
        } 
        else if (requestCode == LINKEDIN_PROFILE_IMPORT) {
            onLinkedInImportResult(resultCode);
        }
    }
    
    public void onResume() {
        super.onResume();
    }

    /**
     * The back key goes through exitProfile's change check instead of finishing directly. Every
     * key returns true, so no key reaches the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitProfile();
        }
        return true;
    }

    /**
     * Queries the DATA column of the content URI held in profilePictureUri; onPictureResult sets
     * that field before it starts or restarts the loader.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Uri uri = Uri.parse(profilePictureUri);
        return new CursorLoader(this, uri, projection, null, null, null);
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Do nothing
    }

    /**
     * With a cursor, the path comes from the DATA column of the first row. Without one, the URI's
     * own path part is used. Either way it is normalized by getPhotoPath and shown. Nothing is
     * written to preferences here; save stores the picture later.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {  
        String imagePath;

        if (cursor != null){
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            imagePath = cursor.getString(columnIndex);
        }
        else {
            Uri uri = Uri.parse(profilePictureUri);
            imagePath = uri.getPath();
        }
        imagePath = getPhotoPath(this, imagePath);
        setImage(imagePath);
    }
    
    /**
     * Finds a custom field whose "name" or "custom_name" equals the given name. Returns null when
     * there are no custom fields or no match.
     */
    public static JSONObject getProfileField(Context context, String name) {
        JSONObject field = null;
        JSONObject show = SyncEngine.getShowRecord(context);
        if (show.has(CUSTOM_FIELDS_KEY)) {
            try {
                JSONArray fields = show.getJSONArray(CUSTOM_FIELDS_KEY);
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject candidate = fields.getJSONObject(i);
                    // getString("name") throws for an entry without a name. That ends the loop and
                    // returns null even if a later entry would have matched.
                    if (candidate.getString("name").equals(name) 
                        || (candidate.has("custom_name") && candidate.getString("custom_name").equals(name))) {
                        field = candidate;
                        break;
                    }
                }
            } catch (JSONException e) { }
        }
        return field;
    }

    /**
     * The action must be parked before the script runs, because the page's answer arrives through
     * onCompleteCheck, which resumes the action when the form is complete and cancels it when it
     * is not.
     */
    private void requiredFieldCheck(PausedAction action) {
        actionController.pauseAction(action);
        
        templateForm.executeJavascript(
            "Android.onCompleteCheck( Template.myProfileIsComplete() );"
        );
    }
    
    /**
     * Same handshake as requiredFieldCheck, but with reversed meaning: in onChangeCheck, a changed
     * form cancels the action and an unchanged one resumes it.
     */
    private void profileChangeCheck(PausedAction currentAction) {
        actionController.pauseAction(currentAction);

        templateForm.executeJavascript(
            "Android.onChangeCheck( Template.myProfileHasChanged() );"
        );
    }
    
    /**
     * A single slot: each pauseAction overwrites the previous action. The slot is not cleared
     * after continueAction or cancelAction, so it holds its action until the next pauseAction
     * replaces it.
     */
    private class ActionController {
        PausedAction pausedAction = null;
        
        private void pauseAction(PausedAction action) {
            this.pausedAction = action;
        }
        
        private void continueAction() {
            if (pausedAction != null) {
                pausedAction.resume();
            }
        }
        
        private void cancelAction() {
            if (pausedAction != null) {
                pausedAction.cancel();
            }
        }
    }

    /**
     * Both hooks do nothing by default; saveProfile and exitProfile override both with their own
     * resume and cancel behaviour.
     */
    private class PausedAction {
        public void resume() { }
        public void cancel() { }
    }
    
    /**
     * Exposed to the page as "Android", the name the scripts in requiredFieldCheck and
     * profileChangeCheck call. These methods are invoked from the WebView's JS thread, not the UI
     * thread, so they pass the answer on to the UI thread.
     */
    private class MyProfileWebInterface {
        Context ctx;
        
        public MyProfileWebInterface(Context ctx) {
            this.ctx = ctx;
        }
        
        @JavascriptInterface
        public void onChangeCheck(final boolean hasChanged) {
            runOnUiThread(new Runnable() {
                public void run() {
                    MyProfile.this.onChangeCheck(hasChanged);
                }
            });
        }
        
        @JavascriptInterface
        public void onCompleteCheck(final boolean isComplete) {
            runOnUiThread(new Runnable() {
                public void run() {
                    MyProfile.this.onCompleteCheck(isComplete);
                }
            });
        }
    }
    
    /**
     * A change cancels the action, which for exitProfile means asking for confirmation. No change
     * resumes it and the screen finishes.
     */
    private void onChangeCheck(boolean hasChanged) {
        if (hasChanged) {
            actionController.cancelAction();
        } else {
            actionController.continueAction();
        }
    }
    
    /**
     * A complete form resumes the action, which for saveProfile saves. An incomplete one cancels
     * it, which shows the required-fields toast.
     */
    private void onCompleteCheck(boolean isComplete) {
        if (isComplete) {
            actionController.continueAction();
        } else {
            actionController.cancelAction();
        }
    }

    private void renderScreen() {
        populate();
        finishParsingTemplate();
    }
    
    /**
     * Unlike renderScreen, this first fetches the template again through getTemplate with its
     * third argument true, then rebuilds and renders it.
     */
    private void reload() {
        tpl = getTemplate(this, "my_profile", true, null);
        populate();
        finishParsingTemplate();
    }
    
    /**
     * Sets the template variables, then the picture and fields, then the optional toggle and
     * buttons, and finally the submit button. loadProfilePicture runs first so that
     * profilePictureUri is current before any field work.
     */
    private void populate () {
        SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", MODE_PRIVATE);
        String customScheme = SyncEngine.urlscheme(this);
        tpl.assign("SHOWABBREV", SyncEngine.abbreviation(this));
        tpl.assign("LANGUAGE", SyncEngine.getLocale(this));
        // These URLs use the app scheme, so the form's submit and the photo tap come back through
        // shouldOverrideUrlLoading as the submitForm and uploadPhoto hosts.
        tpl.assign("URLSUBMIT", customScheme + "://submitForm");
        tpl.assign("PHOTOUPLOADURL", SyncEngine.urlscheme(this) + "://uploadPhoto");
        // "empty" is the class that setImage removes from the photo link once a picture is shown.
        tpl.assign("EMPTY", "empty");
        // novalidate is the HTML form attribute that turns off the browser's own validation;
        // required fields are checked through requiredFieldCheck instead.
        tpl.assign("FORMATTR", "novalidate");
        
        loadProfilePicture();
        loadFields(false);

        // The toggle's initial state is a stored boolean, and save writes it back with optBoolean
        // from the submitted parameters, defaulting to false.
        if (SyncEngine.isFeatureEnabled(this, "friendsAllowPublish", false)) {
            templateForm.createToggle(
                PUBLISH_PROFILE, 
                SyncEngine.localizeString(this, "publishProfileToAttendeeList", "Publish Profile"), 
                null, 
                myPrefs.getBoolean(PUBLISH_PROFILE, false), 
                false
            );
        }

        // This button navigates to the linkBadge host, which shouldOverrideUrlLoading routes to
        // linkAccount.
        if (SyncEngine.isFeatureEnabled(this, "leadsAllowBadgeLink", false)) {
            templateForm.createButton(
                SyncEngine.localizeString(this, "Link Badge"), 
                customScheme + "://linkBadge"
            );
        }
                
        templateForm.createSubmitButton(
            SyncEngine.localizeString(this, "Save", "Save")
        );
        
        tpl.assign("PRIVACYPOLICYURL", SyncEngine.urlscheme(this) + "://privacyPolicy");
    }
    
    /**
     * Refreshes the rendered form after an import without rebuilding it. It rereads the picture
     * from preferences, shows it, and writes stored values into the existing controls. It then
     * records the form as its new starting state, so that imported values match the page's
     * baseline.
     */
    private void repopulate() {
        loadProfilePicture();
        setImage(profilePictureUri);
        loadFields(true);
        updateInitialProfileData();
    }

    /**
     * The mere presence of the custom-field key selects custom mode, even when its array is empty.
     */
    private void loadFields(boolean isReload) {
        JSONObject showRecord = SyncEngine.getShowRecord(this);
        if (showRecord.has(CUSTOM_FIELDS_KEY)) {
            loadCustomFields(isReload);
        } else {
            loadDefaultFields(isReload);
        }
    }
    
    /**
     * Stores the custom list in the static optionalFields. On a first build, it creates one
     * control per entry from its type. On a reload, it only writes stored values into controls
     * that already exist. A JSONException on one entry skips that entry, and the loop continues.
     */
    private void loadCustomFields(boolean isReload) {
        try {
            JSONObject showRecord = SyncEngine.getShowRecord(this);
            optionalFields = showRecord.getJSONArray(CUSTOM_FIELDS_KEY);
            
        } catch (JSONException je) {
            je.printStackTrace();
            return;
        }

        // Render fields
        for (int i = 0; i < optionalFields.length(); i++) {
            try {
                JSONObject field = optionalFields.getJSONObject(i);
                SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", MODE_PRIVATE);
                // optBoolean accepts a JSON boolean or the text "true" in any case; unlike
                // profileFilledOut, anything else counts as not required.
                boolean required = field.optBoolean("required", false);
                String type = field.optString("type", "");
                String caption = field.optString("caption", "");
                String name = field.optString("name", "");

                if ("custom".equals(name)) {
                    name = field.optString("custom_name");
                }
                
                if ( ! isReload) {
                    // The attribute is "off" for email and the three social handles and "on" for
                    // everything else. Only locked fields and singleline fields receive it.
                    String attr = "autocaptialize=";
                    if ( name.equals(EMAIL) || name.equals(TWITTER) || name.equals(FACEBOOK) || name.equals(LINKEDIN)) {
                        attr += "\"off\"";
                    } else {
                        attr += "\"on\"";
                    }
                    // Matches profileFilledOut: with leads enabled, email is always shown and
                    // checked as required.
                    if (name.equals(EMAIL) && leadsEnabled) {
                        required = true;
                    }
                    
                    // A field with any "locked" key goes to createStaticField as template
                    // variables rather than an editable control, whatever its type.
                    if (field.has("locked")) {
                        createStaticField(name, caption, myPrefs.getString(name, ""), attr, required);
                    }
                    else if ("singleline".equals(type)) {
                        // A keyboard_type of "default" becomes "text"; any other value is passed
                        // through as the input type, for example "email".
                        String s = field.optString("keyboard_type", "text").equals("default") ? 
                            "text" : field.optString("keyboard_type");
                        templateForm.createSingleline(name, s, caption, myPrefs.getString(name, ""), attr, required);
                    }
                    else if ("multiline".equals(type)) {
                        templateForm.createMultiline(name, caption, myPrefs.getString(name, ""), null, required);
                    }
                    else if ("singleselect".equals(type)) {
                        templateForm.createSingleSelect(
                            field.getJSONArray("options"), 
                            name, 
                            caption, 
                            myPrefs.getString(name, ""), 
                            null, 
                            required
                        );
                    }
                    else if ("multiselect".equals(type)) {
                        // Multiselect values are stored as one comma-joined string and split back
                        // here. An empty stored value splits into a single empty entry.
                        templateForm.createMultiSelect(
                            field.getJSONArray("options"), 
                            name, 
                            caption, 
                            null, 
                            myPrefs.getString(name, "").split(","),  
                            required
                        );
                    }
                    else if ("toggle".equals(type)) {
                        // Toggles are stored as text; Boolean.valueOf reads "true" in any case as
                        // checked and anything else as unchecked.
                        templateForm.createToggle(
                            name, 
                            caption, 
                            null, 
                            Boolean.valueOf(myPrefs.getString(name, "false")), 
                            false
                        );
                    }
                    else if ("separator".equals(type)) {
                        templateForm.createSeparator(caption);
                    }
                    
                } else {
                    // Reload branch: only value-bearing types are touched, so separators and
                    // unknown types are skipped.
                    if ("singleline".equals(type) || "multiline".equals(type)) {
                        templateForm.setTextFieldByName(name, myPrefs.getString(name, ""));
                    }
                    else if ("singleselect".equals(type)) {
                        templateForm.setSingleselectByName(name, myPrefs.getString(name, ""));
                    }
                    else if ("multiselect".equals(type)) {
                        templateForm.setMultiselectByName(name, myPrefs.getString(name, "").split(","));
                    }
                    else if ("toggle".equals(type)) {
                        templateForm.setToggleByName(name, Boolean.valueOf(myPrefs.getString(name, "false")));
                    }
                }
            } catch (JSONException jsonEx) {}
        }
    }

    /**
     * Default form: first name, last name and email are fixed template variables, and the other
     * six are built as singleline controls. On a reload, all nine are set by name.
     */
    private void loadDefaultFields(boolean isReload) {
        SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", MODE_PRIVATE);
        
        if ( ! isReload) {        
            // static fields
            createStaticField(FNAME, SyncEngine.localizeString(this, "First Name"), myPrefs.getString(FNAME, ""), "autocaptialize=\"on\"", true);
            createStaticField(LNAME, SyncEngine.localizeString(this, "Last Name"), myPrefs.getString(LNAME, ""), "autocaptialize=\"on\"", true);
            // Email uses the overload without an attribute, which assigns an empty ATTR.
            createStaticField(EMAIL, SyncEngine.localizeString(this, "Email"), myPrefs.getString(EMAIL, ""), true);
            
            // editable fields
            templateForm.createSingleline(
                JOBTITLE, 
                SyncEngine.localizeString(this, "Title"), 
                myPrefs.getString(JOBTITLE, ""), 
                "autocaptialize=\"on\"",
                false);
            templateForm.createSingleline(
                COMPANY, 
                SyncEngine.localizeString(this, "Company"), 
                myPrefs.getString(COMPANY, ""), 
                "autocaptialize=\"on\"",
                false);
            // Phone uses the "tel" input type and is required in hunt or leads mode, matching
            // profileFilledOut's email-or-phone rule.
            templateForm.createSingleline(
                PHONE, 
                "tel", 
                SyncEngine.localizeString(this, "Phone"), 
                myPrefs.getString(PHONE, ""), 
                "autocaptialize=\"on\"",
                huntEnabled || leadsEnabled);
            
            // profile fields
            templateForm.createSingleline(
                TWITTER, 
                SyncEngine.localizeString(this, "Twitter"), 
                myPrefs.getString(TWITTER, ""), 
                false);
            templateForm.createSingleline(
                FACEBOOK, 
                SyncEngine.localizeString(this, "Facebook"), 
                myPrefs.getString(FACEBOOK, ""), 
                false);
            templateForm.createSingleline(
                LINKEDIN, 
                SyncEngine.localizeString(this, "LinkedIn"), 
                myPrefs.getString(LINKEDIN, ""), 
                false);
        
        } else {
            templateForm.setTextFieldByName(FNAME, myPrefs.getString(FNAME, ""));
            templateForm.setTextFieldByName(LNAME, myPrefs.getString(LNAME, ""));
            templateForm.setTextFieldByName(EMAIL, myPrefs.getString(EMAIL, ""));
            templateForm.setTextFieldByName(JOBTITLE, myPrefs.getString(JOBTITLE, ""));
            templateForm.setTextFieldByName(COMPANY, myPrefs.getString(COMPANY, ""));
            templateForm.setTextFieldByName(PHONE, myPrefs.getString(PHONE, ""));
            templateForm.setTextFieldByName(TWITTER, myPrefs.getString(TWITTER, ""));
            templateForm.setTextFieldByName(FACEBOOK, myPrefs.getString(FACEBOOK, ""));
            templateForm.setTextFieldByName(LINKEDIN, myPrefs.getString(LINKEDIN, ""));
        }
    }
    
    private void saveProfile(final Uri uri) {
        
        // Saving happens only in resume, which runs once the page reports the form complete;
        // cancel only shows a localized toast and keeps the user on the screen.
        PausedAction save = new PausedAction() {
            
            @Override
            public void resume() {
                saveAndExit(uri);
            }
            
            @Override
            public void cancel() {
                Toast toast = Toast.makeText(
                    MyProfile.this, 
                    SyncEngine.localizeString(
                        MyProfile.this, 
                        "MyProfileRequiredError", 
                        "All required fields have not been filled in."
                    ), 
                    Toast.LENGTH_SHORT
                );
                toast.show();
            }
        };
        
        requiredFieldCheck(save);
    }
    
    /**
     * The upload task is given profilePictureUri as it stands before repopulate reloads it from
     * preferences, then repopulate refreshes the form from the imported values.
     */
    private void importSave() {
        new UploadUserDataTask(this, profilePictureUri).execute();
        repopulate();
    }
    
    /**
     * After saving, a toast confirms it. When the screen was opened with a "treasureHunt" extra,
     * it returns a huntCode URI with result code 1 and finishes. Example: hunt "h1" and code "42"
     * give "…://huntCode?hunt=h1&code=42". Without that extra, the screen stays open.
     */
    private void saveAndExit(Uri saveUri) {
        save(saveUri);
        
        Toast toast = Toast.makeText(this, SyncEngine.localizeString(this, "Profile Saved"), Toast.LENGTH_SHORT);
        toast.show();
        
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("treasureHunt")) {
            String huntUri = SyncEngine.urlscheme(this) + "://huntCode?";
            if (extras.containsKey("hunt")) {
                huntUri += "hunt=" + extras.getString("hunt") + "&";
            }
            huntUri += "code=" + extras.getString("code");
            Intent i = new Intent();
            i.putExtra("uri", huntUri);
            setResult(1, i);
            finish();
        }
    }
    
    /**
     * Copies the submitted query parameters into preferences. First name, last name and email are
     * always written. In custom mode, a field is written only when it appears in the parameters.
     * In default mode, the other six are written, and an absent parameter becomes "". The picture,
     * the two flags, the commit, the baseline reset and the upload follow even when parsing
     * failed.
     */
    private void save(Uri saveUri) {
        SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        // Reset to false on every save, whatever was stored before.
        prefsEditor.putBoolean("acceptedProfileSharing", false);
        
        try {
            JSONObject params = TemplateForm.getQueryParams(saveUri.toString());
            prefsEditor.putString(FNAME, params.optString(FNAME));
            prefsEditor.putString(LNAME, params.optString(LNAME));
            prefsEditor.putString(EMAIL, params.optString(EMAIL));

            JSONObject show = SyncEngine.getShowRecord(this);
            
            if (show.has(CUSTOM_FIELDS_KEY)) {
                try {
                    JSONArray fields = show.getJSONArray(CUSTOM_FIELDS_KEY);
                    for (int i = 0; i < fields.length(); i++) {
                        
                        try {
                            JSONObject field = fields.getJSONObject(i);
                            String name = field.getString("name");
                            
                            if ("custom".equals(name)) {
                                name = field.getString("custom_name");
                            }
    
                            // A custom field missing from the submission keeps its old stored
                            // value, since no put happens for it.
                            if (params.has(name)) {
                                
                                Object value = params.opt(name);
                                String values = null;
                                
                                // A multiselect can arrive as a JSONArray, which is joined with
                                // commas, for example ["a","b"] becomes "a,b", or as a single
                                // string, which is stored as is.
                                if ("multiselect".equals(field.getString("type"))) {
                                    if ( ! (value instanceof String)) {
                                        if (value != null) {
                                            JSONArray valuesArray = (JSONArray) value;
                                            values = jsonArrayToListString(valuesArray);
                                        }
                                    } else {
                                        values = (String) value;
                                    }
                                } else {
                                    values = (String) value;
                                }
                                
                                prefsEditor.putString(name, values);
                            }
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                        }
                    }
                } catch (JSONException jex) {
                    jex.printStackTrace();
                }
            
            } else {
                prefsEditor.putString(JOBTITLE, params.optString(JOBTITLE));
                prefsEditor.putString(COMPANY, params.optString(COMPANY));
                prefsEditor.putString(PHONE, params.optString(PHONE));
                prefsEditor.putString(TWITTER, params.optString(TWITTER));
                prefsEditor.putString(FACEBOOK, params.optString(FACEBOOK));
                prefsEditor.putString(LINKEDIN, params.optString(LINKEDIN));
            }
            prefsEditor.putBoolean(PUBLISH_PROFILE, Boolean.valueOf(params.optBoolean(PUBLISH_PROFILE, false)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // The picture is stored in its normalized getPhotoPath form; with no picture, null is
        // stored.
        prefsEditor.putString(PROFILE_PICTURE, getPhotoPath(this, profilePictureUri));
        prefsEditor.putBoolean(PROFILE_EDITED, true);
        prefsEditor.putBoolean(PROFILE_DIRTY, true);
        // commit writes synchronously, so the values are in place before the upload task below
        // reads them.
        prefsEditor.commit();
        // Records the just-saved form as the baseline, so a later back press after this save asks
        // for no confirmation unless something changes again.
        updateInitialProfileData();
        
        new UploadUserDataTask(this, getPhotoPath(this, profilePictureUri)).execute();
    }
    
    /**
     * Runs off the UI thread. It sends the stored user information, then, when a picture path was
     * given, uploads the picture and stores its normalized path again. getPhotoPath leaves an
     * already normalized file: path as it is.
     */
    private class UploadUserDataTask extends AsyncTask<Void, Void, Void> {
        Context ctx;
        String profilePictureUri;
        
        public UploadUserDataTask(Context ctx, String profilePictureUri) {
            this.ctx = ctx;
            this.profilePictureUri = profilePictureUri;
        }
        
        protected Void doInBackground(Void... arg0) {
            SyncEngine.sendUserInformation(ctx);
            if (profilePictureUri != null) {
                SyncEngine.uploadProfilePicture(ctx, Uri.parse(getPhotoPath(ctx, profilePictureUri)));
                SharedPreferences myPrefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = myPrefs.edit();
                prefsEditor.putString(PROFILE_PICTURE, getPhotoPath(ctx, profilePictureUri));
                prefsEditor.commit();
                
            }
            return null;
        }
    }
    
    /**
     * With a picture set, offers Cancel, Change and Delete. Delete calls
     * SyncEngine.deleteProfilePicture, clears the static field and the stored key, and shows the
     * bundled default image. With no picture, control passes to pictureSelection.
     */
    private void onPhotoClick() {
        if (profilePictureUri != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(SyncEngine.localizeString(this, "Profile Picture"));
            builder.setMessage(SyncEngine.localizeString(this, "You have already selected a profile picture. Would you like to pick a different picture, delete your picture, or cancel?"));
            builder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), null);
            builder.setNeutralButton(SyncEngine.localizeString(this, "Change"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    pickPicture();
                }
            });
            builder.setPositiveButton(SyncEngine.localizeString(this, "Delete"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    SyncEngine.deleteProfilePicture(MyProfile.this);
                    profilePictureUri = null;
                    SharedPreferences myPrefs = ShellUtils.getSharedPreferences(MyProfile.this, "FM_Profile", MODE_PRIVATE);
                    myPrefs.edit().remove(PROFILE_PICTURE).commit();
                    setImage("file:///android_res/drawable/defaultprofilephoto.png");
                }
            });
            builder.show();
        } else {
            pictureSelection();
        }
    }
    
    /**
     * Lists the enabled sources by their localized labels and stops when none is enabled. It warns
     * that importing overwrites unsaved changes. Then it runs a single source directly, or offers
     * a chooser when there are several. doImportAction matches these same labels, so the strings
     * in both places must stay identical.
     */
    public void importContact() {
        final ArrayList<String> importOptions = new ArrayList<String>();
        
        if (SyncEngine.isFeatureEnabled(this, "importContactToProfile", true)) {
            importOptions.add(SyncEngine.localizeString(this, "Contacts"));
        }
        if (SyncEngine.isFeatureEnabled(this, "importFacebookToProfile", false)) {
            importOptions.add(SyncEngine.localizeString(this, "Facebook"));
        }
        if (SyncEngine.isFeatureEnabled(this, "importLinkedInToProfile", false)) {
            importOptions.add(SyncEngine.localizeString(this, "Linkedin"));
        }
        if (importOptions.size() == 0) {
            return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(SyncEngine.localizeString(this, "Import Profile"));
        builder.setMessage(SyncEngine.localizeString(this, "profileImportWarning", "Importing will overwrite unsaved changes. Are you sure you want to continue?"));
        builder.setPositiveButton(SyncEngine.localizeString(this, "Import Profile"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (importOptions.size() == 1) {
                    doImportAction(importOptions.get(0));
                } else {
                    String[] importOptionsArray = importOptions.toArray(new String[importOptions.size()]);
                    showImportSelectionDialog(importOptionsArray);
                }
            }
        });
        builder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        builder.show();
    }
    
    
    private void showImportSelectionDialog(final String[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(SyncEngine.localizeString(this, "Import From"));
        builder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {
                // Guards the item index before it is used to read the array.
                if ((items.length != 0) && (id >= 0) && (id < items.length)) {
                    doImportAction(items[id]);
                }
            }
        });
        builder.show();
    }
    
    /**
     * Dispatch is by localized label, so "Linkedin" here must match the string added in
     * importContact exactly.
     */
    private void doImportAction(String action) {
        if (SyncEngine.localizeString(this, "Contacts").equals(action)) {
            importFromContacts();
        }
        else if (SyncEngine.localizeString(this, "Facebook").equals(action)) {
            facebookLogin();
        }
        else if (SyncEngine.localizeString(this, "Linkedin").equals(action)) {
            linkedinImport();
        }
    }
    
    private void importFromContacts() {
        // ContactAbstractor supplies the picker intent; the chosen contact returns as PICK_CONTACT
        // and is read in onPickContactResult.
        startActivityForResult(mContactAbstractor.getPickContactIntent(), PICK_CONTACT);
    }
    
    private void showError() {
        // The badge link's answer may come after the screen was left, when no dialog can show.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(SyncEngine.localizeString(this, "Error"))
               .setMessage(SyncEngine.localizeString(this, "Your badge could not be linked. Please re-check your settings and try again."))
               .setNegativeButton(SyncEngine.localizeString(this, "OK"), null)
               .create().show();
    }
    
    /**
     * Runs only when no picture is set. It downloads a 500×500 picture for the given id from the
     * Facebook Graph API in the background. A null id or any failure yields no bitmap and changes
     * nothing. This runs apart from the importSave that onFacbookImportResult has already started;
     * the stored picture is uploaded by a later save.
     */
    private void importFbPicture(final String facebookId) {
        final String userFacebookId = facebookId;
        if (profilePictureUri == null) {
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    if (userFacebookId == null) {
                        return null;
                    }
                    
                    String url = String.format("https://graph.facebook.com/%s/picture?width=500&height=500", userFacebookId);
                    Bitmap bitmap;
                    
                    try {
                        InputStream inputStream = (new URL(url)).openStream();
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                        bitmap = null;
                    }
                    
                    return bitmap;
                }
                
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // Skips the update while the activity is being recreated or is finishing, so
                    // the result is not applied to a screen that is going away.
                    if ((bitmap != null) && (!isChangingConfigurations()) && (!isFinishing())) {
                        // insertImage adds the bitmap to MediaStore and returns a content URI
                        // string, which getPhotoPath then resolves to a file path.
                        Uri image = getImageUri(MyProfile.this, bitmap);
                        
                        if (image != null) {
                            profilePictureUri = getPhotoPath(ctx, image.toString());
                            SharedPreferences myPrefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = myPrefs.edit();
                            prefsEditor.putString(PROFILE_PICTURE, profilePictureUri);
                            prefsEditor.commit();
                            setImage(profilePictureUri);
                        }
                    }
                }
            }.execute();
        }
    }
    
    public static String getPhotoPath(Context ctx, String oldPath){
        String path = oldPath;
        
        if (oldPath == null) {
            path = null;
        }
        else {
            try {
                Uri uri = Uri.parse(path);
                if ("content".equals(uri.getScheme())){
                    path = Utils.getRealPathFromURI(ctx, uri);
                    uri = Uri.parse(path);
                }
                if (uri.getScheme() == null || (!"file".equals(uri.getScheme()) && !"http".equals(uri.getScheme()))){
                    path = "file://" + path;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            }
        }
        return path;
    }
    
    /**
     * Returns null when MediaStore could not store the image; the caller then leaves the picture
     * unchanged.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "FBProfile", null);
        return (path != null) ? Uri.parse(path) : null;
    }

    private void linkedinImport() {
        // The result arrives as LINKEDIN_PROFILE_IMPORT. On success, onLinkedInImportResult only
        // repopulates the form from preferences.
        Intent i = new Intent(this, LinkedinLogin.class);
        startActivityForResult(i, LINKEDIN_PROFILE_IMPORT);
    }

    private void facebookLogin () {
        // When an account is already linked, it is logged out before FacebookLogin starts for this
        // import.
        if (FacebookLogin.isLinked(this)) {
            FacebookLogin.callFacebookLogout(this);
        }
        startActivityForResult(new Intent(this, FacebookLogin.class), FACEBOOK_PROFILE_IMPORT);
    }
    
    /**
     * Asks for a badge number and a last name, then looks them up with an HTTP GET. The request
     * sends the device's ANDROID_ID and the two values, URL-encoded with Uri.encode.
     */
    private void linkAccount() {
        final SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = myPrefs.edit();
        
        LayoutInflater inflater = LayoutInflater.from(this);
        View textEntryView = inflater.inflate(R.layout.link_badge_dialog, null);
        final TextView badgeField = (TextView) textEntryView.findViewById(R.id.badge);
        final TextView lastNameField = (TextView) textEntryView.findViewById(R.id.last_name);
        
        new AlertDialog.Builder(this)
            .setTitle("Link Account")
            .setView(textEntryView)
            .setPositiveButton("Link", new DialogInterface.OnClickListener() {
                // The request runs in the background and its answer is handled back on the UI
                // thread. If anything fails, there is no answer and the error dialog is shown.
                public void onClick(DialogInterface dialog, int whichButton) {
                    String badge = badgeField.getText().toString();
                    String lastName = lastNameField.getText().toString();
                    final String url = "https://m.app-host.example/" + 
                        SyncEngine.abbreviation(MyProfile.this) + "linkBadge" +
                        "?device_id=" + android.provider.Settings.System.getString(
                            MyProfile.this.getContentResolver(), 
                            android.provider.Settings.Secure.ANDROID_ID
                        ) +
                        "&badge=" + Uri.encode(badge) +
                        "&lastName=" + Uri.encode(lastName);
                    
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject obj = null;
                            
                            try {
                                HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
                                // Waits up to 30 seconds to connect and 60 seconds for data; a
                                // timeout ends in the catch, with no answer.
                                connection.setConnectTimeout(30 * 1000);
                                connection.setReadTimeout(60 * 1000);
                                connection.setRequestMethod("GET");
                                connection.addRequestProperty("Content-Type", "application/json");
                                connection.setDoInput(true);
                                connection.connect();
                                
                                StringBuilder response = new StringBuilder();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                                String oneLine;
                                
                                // The response lines are joined with newlines and parsed as one
                                // JSON object. Any exception, including a non-JSON body, leaves
                                // obj null.
                                while ((oneLine = reader.readLine()) != null) {
                                      response.append(oneLine);
                                      response.append('\n');
                                }
                                
                                obj = new JSONObject(response.toString());
                                
                            } catch (Exception e) { }
                            return obj;
                        }
                        
                        @Override
                        protected void onPostExecute(JSONObject obj) {
                            // The "error" flag defaults to true, so a response without it, such as
                            // {"profile":{…}}, counts as failure. The error dialog is also what
                            // shows when PROFILE_EDITED is already true, since that case takes the
                            // else branch.
                            boolean error = obj == null || obj.optBoolean("error", true);
                            
                            if ( ! error && ! myPrefs.getBoolean(PROFILE_EDITED, false)) {
                                try {
                                    JSONObject profile = obj.getJSONObject("profile");
                                    prefsEditor.putString(FNAME, profile.optString(FNAME, ""));
                                    prefsEditor.putString(LNAME, profile.optString(LNAME, ""));
                                    prefsEditor.putString(EMAIL, profile.optString(EMAIL, ""));
                                    
                                    // The six extra default fields are copied only when there is
                                    // no custom list, the same rule save follows.
                                    if ( ! SyncEngine.getShowRecord(MyProfile.this).has(CUSTOM_FIELDS_KEY)) {
                                        prefsEditor.putString(JOBTITLE, profile.optString(JOBTITLE, "")); 
                                        prefsEditor.putString(COMPANY, profile.optString(COMPANY, ""));
                                        prefsEditor.putString(PHONE, profile.optString(PHONE, ""));
                                        prefsEditor.putString(TWITTER, profile.optString(TWITTER, ""));
                                        prefsEditor.putString(FACEBOOK, profile.optString(FACEBOOK, ""));
                                        prefsEditor.putString(LINKEDIN, profile.optString(LINKEDIN, ""));
                                    }
                                    // A profile without "version" is stored as version 1.
                                    prefsEditor.putInt(VERSION, profile.optInt("version", 1));
                                    prefsEditor.commit();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showError();
                                }
                            } else {
                                showError();
                            }
                        }
                    }.execute();
                }
            })
            .setNegativeButton("Cancel", null)
            .create().show();
    }

    /**
     * Same three-choice dialog as onPhotoClick. From onPhotoClick it is reached with
     * profilePictureUri null, so it goes straight to pickPicture.
     */
    private void pictureSelection() {
        if (profilePictureUri != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(SyncEngine.localizeString(this, "Profile Picture"));
            builder.setMessage(SyncEngine.localizeString(this, "You have already selected a profile picture. Would you like to pick a different picture, delete your picture, or cancel?"));
            builder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), null);
            builder.setNeutralButton(SyncEngine.localizeString(this, "Change"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    pickPicture();
                }
            });
            builder.setPositiveButton(SyncEngine.localizeString(this, "Delete"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    SyncEngine.deleteProfilePicture(MyProfile.this);
                    profilePictureUri = null;
                    SharedPreferences myPrefs = ShellUtils.getSharedPreferences(MyProfile.this, "FM_Profile", MODE_PRIVATE);
                    myPrefs.edit().remove(PROFILE_PICTURE).commit();
                    setImage("file:///android_res/drawable/defaultprofilephoto.png");
                }
            });
            builder.show();
        } else {
            pickPicture();
        }
    }
    
    /**
     * Sets the static field only when a picture key is stored; when the key is absent, any earlier
     * value in profilePictureUri is kept.
     */
    private void loadProfilePicture() {
        SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", MODE_PRIVATE);
        if (myPrefs.getString(PROFILE_PICTURE, null) != null) {
            Uri uri = Uri.parse(myPrefs.getString(PROFILE_PICTURE, null));
            profilePictureUri = getPhotoPath(this, uri.toString());
        }
    }
    
    private void exitProfile() {
        
        // resume runs when the page reports no changes and closes the screen. cancel runs when
        // there are changes and asks first; "Yes" finishes without saving and "No" keeps the
        // screen.
        PausedAction finishActivity = new PausedAction() {
            @Override
            public void resume() {
                finish();
            }
            
            @Override
            public void cancel() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MyProfile.this);
                builder.setMessage(SyncEngine.localizeString(
                    MyProfile.this, 
                    "ConfirmProfileExit", 
                    "Are you sure you want to leave the profile screen without saving your changes?"
                ));
                builder.setNegativeButton(SyncEngine.localizeString(MyProfile.this, "No"), null);
                builder.setPositiveButton(SyncEngine.localizeString(MyProfile.this, "Yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                builder.show();
            }
        };
        
        profileChangeCheck(finishActivity);
    }
    
    /**
     * Example: "Email" with required true becomes "Email (Required)", where the suffix word is
     * localized.
     */
    private String getLabel(String text, boolean required) {
        if (required) {
            return text + " (" + SyncEngine.localizeString(this, "Required") + ")";
        }
        
        return text;
    }
    
    /**
     * Runs jQuery in the page to set the thumbnail's src and remove the "empty" class from the
     * photo link. The path is normalized again and placed inside a single-quoted script string.
     */
    private void setImage(String path) {
        templateForm.executeUiJavascript(
            this,
            "(function(){"+
                "$(\"img.photo-thumb\").attr(\"src\", '"+getPhotoPath(this, path)+"');" +
                "$(\"a.photo-well\").removeClass(\"empty\");" + 
            "})()"
        );
    }
    
    /**
     * Serializes the whole form with jQuery's serializeArray and stores the JSON string in the
     * page's Template.initialFormJSON; save and repopulate both call this after values change.
     */
    private void updateInitialProfileData() {
        templateForm.executeUiJavascript(
            this, 
            "(function(){Template.initialFormJSON = JSON.stringify( $('form').serializeArray() );return true;})()"
        );
    }
    
    public void pickPicture(){
        // Opens the gallery on external image storage; the choice returns as PICTURE and goes to
        // onPictureResult.
        startActivityForResult(new Intent(Intent.ACTION_PICK, 
        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICTURE);
    }

    /**
     * Decodes the chosen image, scales it to PROFILE_PIC_MAX_SIZE and rotates it for the preview
     * dialog. "Use" sets profilePictureUri and runs the loader, which resolves the path and shows
     * it; the picture is stored only at the next save. "Change" opens the gallery again. Any
     * exception, such as a missing intent or an unreadable stream, is logged and no dialog
     * appears.
     */
    private void onPictureResult(Intent data) {
        try {
            final Uri selectedImage = data.getData();
            BitmapFactory.Options options = new BitmapFactory.Options();
            InputStream inputStream = getContentResolver().openInputStream(selectedImage); 
            Bitmap profileBitmap = Utils.autoRotateBitmap(
                ctx, 
                Utils.scaleImage(BitmapFactory.decodeStream(inputStream, null, options), PROFILE_PIC_MAX_SIZE), 
                selectedImage
            );
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(SyncEngine.localizeString(this, "Profile Picture"));
            ImageView imageView = new ImageView(this);
            imageView.setImageBitmap(profileBitmap);
            builder.setView(imageView);
            builder.setPositiveButton(SyncEngine.localizeString(this, "Use"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    profilePictureUri = getPhotoPath(ctx, selectedImage.toString());
                    if (!loaderInitialized) {
                        loaderInitialized = true;
                        getSupportLoaderManager().initLoader(0, null, MyProfile.this);
                    }
                    else {
                        getSupportLoaderManager().restartLoader(0, null, MyProfile.this);
                    }
                }
            });
            builder.setNeutralButton(SyncEngine.localizeString(this, "Change"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    pickPicture();
                }
            });
            builder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), null);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void onPickContactResult(Intent data) {
        // Nothing is written when the contact has no display name.
        UserDatabase.logAction(this, "Contact Profile Import");
        ContactInfo contactInfo = mContactAbstractor.loadContact(getContentResolver(), data.getData());
        
        if (contactInfo.getDisplayName() != null) {
            SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            
            // Splits the name on whitespace: the first word becomes the first name and the second
            // becomes the last name. "Ana Maria Silva" gives first "Ana" and last "Maria", and the
            // third word is dropped.
            String[] contactName = contactInfo.getDisplayName().split("\\s+");
            if (contactName.length > 0 && contactName[0] != null 
                && ! myPrefs.contains(FNAME)) {
                prefsEditor.putString(FNAME, contactName[0]);
            }
            if (contactName.length > 1 && contactName[1] != null 
                && ! myPrefs.contains(LNAME)) {
                prefsEditor.putString(LNAME, contactName[1]);
            }
            if (contactInfo.getEmailAddress() != null 
                && ! myPrefs.contains(EMAIL)) {
                prefsEditor.putString(EMAIL, contactInfo.getEmailAddress());
            }
            if (contactInfo.getPhoneNumber() != null 
                && ! myPrefs.contains(PHONE)) {
                prefsEditor.putString(PHONE, contactInfo.getPhoneNumber());
            }
            if (contactInfo.getCompany() != null 
                && ! myPrefs.contains(COMPANY)) {
                prefsEditor.putString(COMPANY, contactInfo.getCompany());
            }
            if (contactInfo.getTitle() != null 
                && ! myPrefs.contains(JOBTITLE)) {
                prefsEditor.putString(JOBTITLE, contactInfo.getTitle());
            }
            if (contactInfo.getPhotoUri() != null 
                && ! myPrefs.contains(PROFILE_PICTURE)) {
                // The contact photo is stored in normalized form, and repopulate through
                // importSave then loads it into profilePictureUri.
                prefsEditor.putString(PROFILE_PICTURE, getPhotoPath(this, contactInfo.getPhotoUri()));
            }
            
            prefsEditor.commit();
            importSave();
        }
    }

    private void onFacbookImportResult(int resultCode, Intent data) {
        // Only RESULT_OK imports. RESULT_CANCELED is silent, and any other code shows an error
        // toast.
        if (resultCode == Activity.RESULT_OK) {
            UserDatabase.logAction(this, "Facebook Profile Import");
            try {
                // The profile arrives as a JSON string extra. A missing or malformed extra throws,
                // and the outer catch then skips the commit and importSave.
                JSONObject fbProfile = new JSONObject(data.getStringExtra("fb_profile"));
                SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = myPrefs.edit();
                
                // Fill only the profile fields that are still empty
                if (!myPrefs.contains(FNAME)
                    || myPrefs.getString(FNAME, "").length() == 0) {
                    prefsEditor.putString(FNAME, fbProfile.optString("fb_first_name"));
                }
                if (!myPrefs.contains(LNAME)
                    || myPrefs.getString(LNAME, "").length() == 0) {
                    prefsEditor.putString(LNAME, fbProfile.optString("fb_last_name"));
                }
                if (!myPrefs.contains(EMAIL)
                    || myPrefs.getString(EMAIL, "").length() == 0) {
                    prefsEditor.putString(EMAIL, fbProfile.optString("fb_email"));
                }
                if (!myPrefs.contains(COMPANY)
                    || myPrefs.getString(COMPANY, "").length() == 0) {
                    prefsEditor.putString(COMPANY, fbProfile.optString("fb_company"));
                }
                if (!myPrefs.contains(JOBTITLE)
                    || myPrefs.getString(JOBTITLE, "").length() == 0) {
                    prefsEditor.putString(JOBTITLE, fbProfile.optString("fb_title"));
                }
                // The picture download starts only when no picture is set; see importFbPicture.
                if (fbProfile.has("fb_id")) {
                    importFbPicture(fbProfile.getString("fb_id"));
                }
                // The Facebook URL overwrites any stored value whenever the profile carries one.
                if (fbProfile.has("fb_url")) {
                    prefsEditor.putString(FACEBOOK, fbProfile.optString("fb_url"));
                }
                
                JSONObject show = SyncEngine.getShowRecord(this);
                if (show.has(CUSTOM_FIELDS_KEY)) {
                    JSONArray fields = show.optJSONArray(CUSTOM_FIELDS_KEY);
                    
                    for (int i = 0; i < fields.length(); i++) {
                        try {
                            JSONObject field = fields.getJSONObject(i);
                            String name = field.optString("name");
                            
                            if (name.equals("custom")){
                                name = field.optString("custom_name");
                            }
                            
                            // only take the Facebook value if the field is not stored yet
                            if (!myPrefs.contains(name)) {
                                String type = field.optString("type");
                                
                                // Separators hold no value. A Facebook value is copied only when
                                // the profile has a key with exactly the field's stored name.
                                if ( ! "separator".equals(type) && fbProfile.has(name)) {
                                    if (!"multiselect".equals(type)) {
                                        String value = fbProfile.optString(name);
                                        if (value != null) {
                                            prefsEditor.putString(name, value);
                                        }
                                    } else {
                                        // Multiselect values must be arrays in the Facebook
                                        // profile and are stored comma-joined, in the form
                                        // loadCustomFields splits.
                                        JSONArray values = fbProfile.optJSONArray(name);
                                        if (values != null) {
                                            String value = jsonArrayToListString(values);
                                            prefsEditor.putString(name, value);
                                        }
                                    }
                                }
                            } 
                        } catch (JSONException jsonEx) { }  
                    }
                }
                
                prefsEditor.commit();
                importSave();
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            Toast toast = Toast.makeText(this, SyncEngine.localizeString(this, "Error importing Facebook profile"), Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    
    private void onLinkedInImportResult(int resultCode) {
        // Only the result code is used; on success, the form is refreshed from preferences. Every
        // other result, a cancel included, shows the error toast.
        if (resultCode == Activity.RESULT_OK) {
            UserDatabase.logAction(this, "Linkedin Profile Import");
            repopulate();
        } else {
            Toast toast = Toast.makeText(this, SyncEngine.localizeString(this, "Error importing Linkedin profile"), Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    
    // static fields are assigned directly to the template with placeholder, value and required flag
    private void createStaticField(String fieldName, String caption, String value, boolean required) {
        // Passes a null attribute, which the full overload turns into an empty ATTR.
        createStaticField(fieldName, caption, value, null, required);
    }
    
    private void createStaticField(String fieldName, String caption, String value, String attr, boolean required) {
        // Template variable names come from the field name with underscores removed and
        // upper-cased. Example: "first_name" assigns FIRSTNAME to the value, FIRSTNAMEPLACEHOLDER
        // to the labelled caption, and FIRSTNAMEREQUIRED to "true" or "false".
        String field = fieldName.replaceAll("_", "").toUpperCase();
        tpl.assign(field + "PLACEHOLDER", getLabel(caption, required));
        tpl.assign(field, value);
        tpl.assign(field + "REQUIRED", Boolean.toString(required));
        // ATTR is a single variable shared by every static field, so each call overwrites it, and
        // the template sees the value from the last call.
        tpl.assign("ATTR", attr == null ? "" : attr);
    }
    
    /**
     * Joins the elements with commas and no spaces, for example ["a","b","c"] becomes "a,b,c", and
     * an empty array becomes "". An element that itself contains a comma comes back as two entries
     * when loadCustomFields splits the string.
     */
    private String jsonArrayToListString(JSONArray valuesArray) throws JSONException {
        StringBuilder valuesBuilder = new StringBuilder();
        for (int j = 0; j < valuesArray.length(); j++) {
            if (j > 0) {
                valuesBuilder.append(",");
            }
            valuesBuilder.append(valuesArray.getString(j));
        }
        return valuesBuilder.toString();
    }
    
    /**
     * Copies each element as a string into an array of the same length; getString turns a number
     * into its text.
     */
    private String[] jsonArrayToArray(JSONArray valuesArray) throws JSONException {
        String[] values = new String[valuesArray.length()];
        for (int i = 0; i < valuesArray.length(); i++) {
            values[i] = valuesArray.getString(i);
        }
        return values;
    }
    
    /**
     * Returns a new list on each call, holding the nine default field keys in the order
     * loadDefaultFields builds them.
     */
    public static List<String> getStaticFieldNames() {
        List<String> staticFields = new ArrayList<String>();
        staticFields.add(FNAME);
        staticFields.add(LNAME);
        staticFields.add(EMAIL);
        staticFields.add(JOBTITLE);
        staticFields.add(COMPANY);
        staticFields.add(PHONE);
        staticFields.add(TWITTER);
        staticFields.add(FACEBOOK);
        staticFields.add(LINKEDIN);
        return staticFields;
    }
}
