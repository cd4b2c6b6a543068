/*
 * Activates this device for an exhibitor account. It posts the token, exhibitor id and email it
 * was given, plus device and install identifiers, to the server's activateLeads endpoint on a
 * background task. onCreate reads the three values from intent extras and either starts the task
 * or, after a configuration change, reclaims the retained one and points it at the new activity.
 * The result decides whether the details are stored in the "Prefs" preferences and whether a
 * success dialog leading to LaunchScreen or an error toast appears. The task and activity share
 * runningTask and destroyed to cope with rotation and teardown.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ExhibitorActivation extends TimedActivity{
	
	/**
	 * Builds the intent that opens this screen. A key missing from the map is still added as an
	 * extra with a null value, so onCreate's containsKey checks pass and the task sends null for
	 * it.
	 */
	public static Intent handleActivation(Context ctx, HashMap<String, String> activationParams){
		Intent i = new Intent(ctx, ExhibitorActivation.class);
		
		i.putExtra("token", activationParams.get("token"));
		i.putExtra("exhibitor_id", activationParams.get("exhibitor_id"));
		i.putExtra("email", activationParams.get("email"));
		
		return i;
		
		
	}
	
	
	/**
	 * The in-flight activation, handed to the next instance through
	 * onRetainCustomNonConfigurationInstance so a rotation does not post a second request;
	 * onPostExecute clears it.
	 */
	private ActivateExhibitorDevice runningTask;
	
	/**
	 * Set once this instance is destroyed, so the task's completion shows no UI on a dead
	 * activity.
	 */
	private boolean destroyed;
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return runningTask;
	}
	
	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		TextView tv = new TextView(this);
		
		tv.setText("Activating exhibitor account..");
		setContentView(tv);
		
		
		if(extras != null && extras.containsKey("token") && extras.containsKey("exhibitor_id") && extras.containsKey("email")){
			
			String token = extras.getString("token");
			String exhibitorId = extras.getString("exhibitor_id");
			String email = extras.getString("email");
			
			// A non-null retained task means this is a recreation after a configuration change;
			// re-pointing its ctx makes onPostExecute report to this instance.
			runningTask = (ActivateExhibitorDevice) getLastCustomNonConfigurationInstance();
			if(runningTask != null){
				runningTask.ctx = this;
			}
			else{
				// Activation started here is always a first activation, so a non-200 status or an
				// unknown host reports false.
				runningTask = new ActivateExhibitorDevice(token, exhibitorId, email, this, true);
				runningTask.execute();
			}
			
		}
		else{
			tv.setText("WIP: editTexts for exhibitor activation?");
		}

		
		
	}
	/**
	 * Static, so it holds no implicit activity reference; its only link is ctx, which
	 * onPostExecute casts to ExhibitorActivation and Activity, so ctx must be that activity.
	 */
	private static class ActivateExhibitorDevice extends AsyncTask<Void,Void,Boolean>{

        String token;
        String exhibitorId;
        String email;
        
        Context ctx;
        
        /**
         * When false, a non-200 status saves the details and returns true, and an unknown host
         * returns true without saving.
         */
        boolean isFirstActivation;

        public ActivateExhibitorDevice(String token, String exhibitorId, String email, Context ctx, boolean isFirstActivation) {
                super();
                
                this.ctx = ctx;
                this.token = token;
                this.exhibitorId = exhibitorId;
                this.email = email;
                this.isFirstActivation = isFirstActivation;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
                HttpClient http = new DefaultHttpClient();                        

                HttpPost post = new HttpPost("https://" + SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/device/activateLeads");


                try{
                        List<NameValuePair> nvps = new ArrayList<NameValuePair>(3);
                        nvps.add(new BasicNameValuePair("exhibitor_id", exhibitorId));
                        
                        nvps.add(new BasicNameValuePair("token", token));
                        nvps.add(new BasicNameValuePair("email", email));

                        nvps.add(new BasicNameValuePair("device_id", android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                        		android.provider.Settings.Secure.ANDROID_ID)));
                        
                        nvps.add(new BasicNameValuePair("install_id", Installation.id(ctx)));
                        
                        post.setEntity(new UrlEncodedFormEntity(nvps));

                        

                        HttpResponse response = http.execute(post);
                        InputStream is = response.getEntity().getContent();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                        String line = "";
                        System.out.println(response.getStatusLine().getStatusCode());
                        // The body is read only on status 200; any other status goes to the
                        // isFirstActivation branch.
                        if(response.getStatusLine().getStatusCode() == 200) { // successful activation code
                        	StringBuilder sb = new StringBuilder();

                            while ((line = br.readLine()) != null) {
                                    // Reading stops at the first blank line or end of stream, and
                                    // lines are joined without separators.
                                    if(line.length()==0) break;
                                    sb.append(line);
                            }
                            br.close();
                            is.close();
                            
                            
                            System.out.println(sb.toString());
                            SharedPreferences prefs;
                            
                            // The "false" test runs before the "true" test, so a body containing
                            // both words counts as success, and a non-empty body containing
                            // neither falls through to the final return false. Example: a body of
                            // false saves the details and returns true, while a body of true
                            // returns false.
                            if(sb.toString().contains("false")){
                            	prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
                            	prefs.edit();
                            	
                                saveActivationInfo(ctx, exhibitorId, token, email);
                                
                                return true;
                                
                            }
                            else if(sb.toString().contains("true")){
                            	
                            	
                            	// A body with "true" but not "false" is reported as failure, and
                            	// nothing is saved.
                            	return false;
                            	
                            	
                            }
                            else if(sb.toString() == null || sb.toString().trim().length() == 0){
                            
                            		// An empty or whitespace-only body also counts as success.
                            		saveActivationInfo(ctx, exhibitorId, token, email);

                                    return true;

                            }


                  }else{                          
                          if(isFirstActivation){
                        	  return false;
                          }
                          else{
                        	  
                        	  saveActivationInfo(ctx, exhibitorId, token, email);

                              return true;

                          }

                  }

                }
                catch(UnknownHostException e){
                	// On first activation an unknown host falls through to return false.
                	if(!isFirstActivation){
                		
                        return true;
                	}
                }
                catch(Exception e){
                        e.printStackTrace();


                }
                // Reached by any other exception, which is printed, and by bodies matching none of
                // the tests.
                return false;

        }

        /**
         * Clears the activity's runningTask first, so a later retain does not hand over a finished
         * task, then stops if the activity was destroyed.
         */
        public void onPostExecute(Boolean isActivated){
                ((ExhibitorActivation) ctx).runningTask = null;
                if(((ExhibitorActivation) ctx).destroyed) return;
                if(isActivated){                       
                	
                	// The OK button starts LaunchScreen with force_sync and no_delay set and
                	// finishes this activity, so back does not return here.
                	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setMessage(SyncEngine.localizeString(ctx,"activationSuccess",
                            "Your device has been successfully activated.")).setPositiveButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {

                    	public void onClick(DialogInterface dialog, int id) {

                    		Intent i = new Intent(ActivateExhibitorDevice.this.ctx, LaunchScreen.class);
                    		i.putExtra("force_sync", true);
                    		i.putExtra("no_delay", true);
                    		ActivateExhibitorDevice.this.ctx.startActivity(i);
                    		((Activity) ActivateExhibitorDevice.this.ctx).finish();
                    	}
                    });
                    builder.show();
                }
                else{
                	
                        Toast toast = Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Error"), Toast.LENGTH_SHORT);
                        toast.show();
                	
                }


        }
		/**
		 * Writes exhibitor_device and the three values in one synchronous commit; on a device
		 * already marked, values from a later activation are discarded.
		 */
		private static void saveActivationInfo(Context ctx, String exhibitorId,
				String token, String email) {
			SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
        	SharedPreferences.Editor edit = prefs.edit();
        	
        	// only stored when the device is not yet marked as an exhibitor device
        	if(!prefs.getBoolean("exhibitor_device", false)){
        		
	        	edit.putBoolean("exhibitor_device", true);
		        edit.putString("exhibitor_id", exhibitorId);
		        edit.putString("token", token);
		        edit.putString("email", email);
	        	edit.commit();
            }
			
			
		}

	} 

}
