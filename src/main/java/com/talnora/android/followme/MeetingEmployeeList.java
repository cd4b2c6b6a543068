/*
 * Lets the user choose which exhibitor staff member to request a meeting with. onCreate reads the
 * exhibitor server id and logs the view. It then starts getAvailabilityTimes, which downloads the
 * meeting JSON in the background behind a progress dialog and then calls setupEmployeeList on the
 * UI thread. With two or more staff, a list shows an "Any" row followed by each person. With
 * exactly one, MeetingSchedule opens directly; with none, a toast is shown and the screen closes.
 * onActivityResult passes RESULT_OK back and closes this screen when there is no list to return
 * to.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.shotmobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingEmployeeList extends TimedDualPaneActivity implements AdapterView.OnItemClickListener
{
	private String exhibitorServerId;
	/**
	 * Staff entry i of this array appears at list position i+1, because position 0 is the "Any"
	 * row.
	 */
	private JSONArray values;
    /**
     * Slot 0 is never filled, matching the "Any" row, which sends no attendee id.
     */
    private String[] attendeeids;

    /**
     * Holds the activity itself so the inner AsyncTask can reach it for dialogs and SyncEngine
     * calls.
     */
    Context ctx;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.meeting_employee_list);
	    
	    actionBar.setTitle(SyncEngine.localizeString(this, "Employees"));

        this.ctx = this;

	    // Try to get the exhibitor server id from the incoming intent
	    Bundle extras = getIntent().getExtras();
	    // Unlike the attendee screen, there is no null check here, so starting this activity
	    // without extras throws.
	    exhibitorServerId = extras.getString("exhibitorserverid");
        UserDatabase.logAction(getApplicationContext(), "Viewing staff list for exhibitor", exhibitorServerId);

	    setTimedAction("Meeting Employee List");
	    setTimedId(exhibitorServerId);
	    // Network work runs off the UI thread; the list is built only after the download finishes.
	    new getAvailabilityTimes().execute(exhibitorServerId);
	}

    private class getAvailabilityTimes extends AsyncTask<String, Void, JSONArray>
    {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
        	// Runs on the UI thread before doInBackground, so the dialog is visible for the whole
        	// download.
        	pd = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Loading..."), SyncEngine.localizeString(ctx, "Please wait..."));
        }
        @Override
        protected JSONArray doInBackground(String... exhibitorServerId)
        {
            SyncEngine.downloadMeetingJSON(ctx, exhibitorServerId[0]);
            // Downloads first, then reads the stored copy back; that array becomes onPostExecute's
            // argument.
            return SyncEngine.getMeetingJSON(ctx, exhibitorServerId[0]);
        }
        @Override
        protected void onPostExecute(JSONArray result)
        {
        	// The dialog is dismissed only while it still shows, which avoids dismissing one that
        	// is already gone.
        	if ((pd != null) && pd.isShowing())
        	{
                pd.dismiss();
        	}
            setupEmployeeList(result);
        }
    }

	public void setupEmployeeList(JSONArray myUnparsedData)
	{
        // Ignores the passed array and reads the stored JSON again, so values always reflects what
        // SyncEngine holds.
        values = SyncEngine.getMeetingJSON(this, exhibitorServerId);
	    // With three staff, for example, each array has four slots: index 0 for "Any" and indexes
	    // 1 to 3 for staff.
	    if(values.length() > 1)
	    {
            String[] names = new String[values.length()+1];
            names[0] = SyncEngine.localizeString(this, "Any");
            String[] titles = new String[values.length()+1];
           	attendeeids = new String[values.length()+1];

            try {
            for(int i = 0; i < values.length(); i++)
            {
                JSONObject oneStaff = values.getJSONObject(i);
                // optString gives "" for a missing key, so a staff entry without a name becomes a
                // row with empty text.
                names[i+1] = oneStaff.optString("name");
                titles[i+1] = oneStaff.optString("title");
                
            	attendeeids[i+1] = oneStaff.optString("attendee_id");
            }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            TextView descriptive = (TextView) findViewById(R.id.descriptive);
            descriptive.setText(SyncEngine.localizeString(this, "Select the employee with whom you would like to request a meeting"));

            // names also goes to the ArrayAdapter superclass, so the row count is
            // values.length()+1.
            MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(this, names, titles);
        	setListAdapter(adapter);
        	getListView().setOnItemClickListener(this);          
	    }
    	else if (values.length() == 0)
    	{
			Toast.makeText(this, SyncEngine.localizeString(this, "noStaffAvailableToast", "No staff is currently available for a meeting request."), Toast.LENGTH_LONG).show();
    		
    		finish();
    	}
	    else 
	    {
	    	// Just launch the Meeting Schedule activity to start with the
	    	// one connected attendee
    		Intent intent = new Intent(this, MeetingSchedule.class);
    		intent.putExtra("exhibitorserverid", exhibitorServerId);
            try {
			// Because values.length() is 1 here, onActivityResult will also close this screen once
			// MeetingSchedule returns.
			intent.putExtra("attendeeid", values.getJSONObject(0).optString("attendee_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
    		// Every launch uses request code 0, and onActivityResult does not check it.
    		startActivityForResult(intent, 0);
	    }
	}
	
    public class MySimpleArrayAdapter extends ArrayAdapter<String>
    {
        private final Context ctx;
        private final String[] names;
        private final String[] titles;

        public MySimpleArrayAdapter(Context ctx, String[] names, String[] titles)
        { 	
            super(ctx, R.layout.generic_list_row, names);
            this.ctx = ctx;
            this.names = names;
            this.titles = titles;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
	        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // A new row is inflated on each call; convertView is not reused.
	        View rowView = inflater.inflate(R.layout.generic_list_row, parent, false);
            
            // Set the data behind the view 
            TextView empName = (TextView) rowView.findViewById(R.id.list_complex_title);
            TextView empTitle = (TextView) rowView.findViewById(R.id.list_complex_caption);
            empTitle.setVisibility(View.VISIBLE);
            empName.setText(names[position]);
            RelativeLayout.LayoutParams params;
            
            
            // For the "Any" row and for rows with a title, the name's vertical centering is
            // cleared so the caption can sit below it.
            if (position == 0)
            {
                params = (RelativeLayout.LayoutParams) empName.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                empName.setLayoutParams(params);

            	empTitle.setText(SyncEngine.localizeString(ctx, "See combined availability "));
            }
            else if ((titles[position] == null) || titles[position].equals("null"))
            {
            	empTitle.setVisibility(View.GONE);
            }
            else
            {
                params = (RelativeLayout.LayoutParams) empName.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                empName.setLayoutParams(params);

            	empTitle.setText(titles[position]);
            }

			ListUtils.enforceTextSizeLimits(ctx, empName);
			ListUtils.enforceTextSizeLimits(ctx, empTitle);

            return rowView;
        }


    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The "Any" row omits the attendeeid extra, so MeetingSchedule gets only the exhibitor id.
		if (position == 0)
		{
			Intent intent = new Intent(this, MeetingSchedule.class);
			intent.putExtra("exhibitorserverid", exhibitorServerId);
			startActivityForResult(intent, 0);
		}
		else
		{
			Intent intent = new Intent(this, MeetingSchedule.class);
			intent.putExtra("exhibitorserverid", exhibitorServerId);
			intent.putExtra("attendeeid", attendeeids[position]);
			startActivityForResult(intent, 0);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		// With at most one employee there is no list to return to
		if (values.length() <= 1)
			finish();

		// Passing RESULT_OK upward lets the activity that opened this list also react, for example
		// by closing.
		if(resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
    
}
