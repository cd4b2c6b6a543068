/*
 * Hosts either an event rating form or a survey form in the left pane, chosen by the launch intent
 * extras, and hides the right pane. The fragment gets the intent extras as its arguments. Back
 * presses are passed to whichever of the two fragments is attached, through its surveyEditedCheck.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.talnora.android.followme.shotmobile.R;

public class SurveyTemplateActivity extends TimedDualPaneActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initFragments() {
        super.initFragments();

        Bundle extras = getIntent().getExtras();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Only the presence of the "eventRating" key matters; its value is not read.
        if (extras != null && extras.containsKey("eventRating")) {
            EventRatingFragment eventRatingFragment = new EventRatingFragment();
            eventRatingFragment.setArguments(getIntent().getExtras());
            ft.replace(R.id.leftFragment, eventRatingFragment, "EventRatingFragment");
        } else {
            SurveyFragment surveyFragment = new SurveyFragment();
            surveyFragment.setArguments(getIntent().getExtras());
            ft.replace(R.id.leftFragment, surveyFragment, "SurveyFragment");
        }
        leftFragmentTag = "SurveyFragment";
        
        ft.addToBackStack(null);
        ft.commit();

        // Hiding the right pane leaves the form as the only visible pane.
        rightFragment.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        SurveyFragment surveyFragment = (SurveyFragment) fm.findFragmentByTag("SurveyFragment");
        if (surveyFragment != null && surveyFragment.isAdded()) {
            surveyFragment.surveyEditedCheck();
        } else {
            EventRatingFragment eventRatingFragment = (EventRatingFragment) fm.findFragmentByTag("EventRatingFragment");
            if (eventRatingFragment != null && eventRatingFragment.isAdded()) {
                eventRatingFragment.surveyEditedCheck();
            }
        }
    }

}
