/*
 * Builds a day-by-day meeting picker for one exhibitor, either for one named staff member
 * ("attendeeid" extra) or for all of the exhibitor's staff together. Slot data comes as JSON from
 * SyncEngine.getMeetingJSON; each staff entry's "meeting_slots" and "busy_slots" become
 * MeetingBlocks through convertToMeetingBlock, and handleConflicts cuts the busy time out of the
 * free time. For the whole exhibitor, the per-staff results are then joined into non-overlapping
 * blocks by mergeBlocks. A spinner of day labels drives the ScheduleView's current date. Picking a
 * slot in the view calls back eventScheduled, which opens MeetingRequestDetail; a RESULT_OK from
 * it finishes this screen with the same result.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talnora.android.followme.shotmobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingSchedule extends TimedDualPaneActivity implements android.widget.AdapterView.OnItemSelectedListener, Utils.ScheduleListener {

    /**
     * Server id of the exhibitor whose staff are shown. It is read from the launching intent and
     * is used again for every JSON lookup and passed to the schedule view and the request screen.
     */
    private String exhibitorServerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.schedule_meeting);

        actionBar.setTitle(SyncEngine.localizeString(this, "Schedule Meeting"));

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras, because they are read here without a null check;
        // "exhibitorserverid" is expected among them.
        exhibitorServerId = extras.getString("exhibitorserverid");

        // Stays empty in the exhibitor branch, and that empty value is what setAttendeeInfo
        // receives there.
        String attendeeId = "";
        setTimedAction("Meeting Schedule");
        setTimedId(exhibitorServerId);


        // The one formatter both writes the spinner labels and parses them back in the sort
        // comparators, in the event's time zone, so labels and dates agree on which day a slot
        // falls in.
        final SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE',' MMM d");
        dayFormatter.setTimeZone(FMDatabase.getTimeZone(this));

            // allDates and formattedDates grow in step, with one entry each for every new day
            // label, so index i of both refers to the same day.
            ArrayList<Date> allDates = new ArrayList<Date>();
            ArrayList<String> formattedDates = new ArrayList<String>();

            ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schscheduleview);

            if (extras.containsKey("attendeeid")) {
                // meet with a person

                attendeeId = extras.getString("attendeeid");

                JSONObject staffMember = getAttendeeInfo(attendeeId);
                if (staffMember == null) {
                    staffMember = new JSONObject();
                }

                JSONArray jsonArray = staffMember.optJSONArray("meeting_slots");
                ArrayList<Utils.MeetingBlock> meetingSlots = convertToMeetingBlock(jsonArray, attendeeId);

                jsonArray = staffMember.optJSONArray("busy_slots");
                ArrayList<Utils.MeetingBlock> busySlots = convertToMeetingBlock(jsonArray, attendeeId);

                // The view gets the free time left after busy slots are removed. The day list
                // below is built from the raw meeting slots instead, so a day whose slots are all
                // busy still gets a spinner entry.
                scheduleView.setMeetingSlots(handleConflicts(meetingSlots, busySlots, attendeeId));

                Date[] startTimes = new Date[meetingSlots.size()];
                Date[] endTimes = new Date[meetingSlots.size()];

                for (int i=0; i<meetingSlots.size(); i++) {
                    Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(this));
                    Date start = meetingSlots.get(i).start;
                    Date end = meetingSlots.get(i).end;


                    // c holds the slot's day with the hour and minute zeroed. Only the first slot
                    // seen on each day adds its c to allDates.
                    c.setTime(start);
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);

                    if (start != null && end != null) {
                        startTimes[i] = start;
                        endTimes[i] = end;
                        String startFormatted = dayFormatter.format(start);

                        // Days are de-duplicated by their label, so two slots on the same day give
                        // a single spinner entry.
                        if (!formattedDates.contains(startFormatted)) {
                            allDates.add(c.getTime());
                            formattedDates.add(startFormatted);
                        }
                    }
                }

                scheduleView.setAttendeeInfo(exhibitorServerId, attendeeId);
                // Registers this activity as a listener on ScheduleView, so a slot picked in the
                // view reaches eventScheduled.
                ScheduleView.addListener(this);

                registerForContextMenu(scheduleView);

                Spinner spinner = (Spinner) findViewById(R.id.schdaypicker);

                // The label format has no year, so parsed labels order by month and day. A label
                // that fails to parse compares as equal.
                Collections.sort(formattedDates, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        try {
                            return dayFormatter.parse(o1).compareTo(dayFormatter.parse(o2));
                        } catch (ParseException e) {
                            return 0;
                        }
                    }
                });

                // Both lists are put in the same day order, which keeps spinner position i
                // pointing at allDates entry i for onItemSelected.
                Collections.sort(allDates, new Comparator<Date>() {
                    @Override
                    public int compare(Date o1, Date o2) {
                        return o1.compareTo(o2);
                    }
                });

                ArrayAdapter<String> dates = new FormattedListArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, formattedDates);

                scheduleView.setDates(allDates);
                dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(dates);
                spinner.setOnItemSelectedListener(this);
            } else {
                // meet with an exhibitor
                JSONArray allStaff = getAttendeeInfo();

                ArrayList<Date> availabilityStartTimes = new ArrayList<Date>();
                ArrayList<Date> availabilityEndTimes = new ArrayList<Date>();
                ArrayList<Utils.MeetingBlock> allMeetingSlots = new ArrayList<Utils.MeetingBlock>();

                // Each staff entry is handled on its own. A JSON or other error is printed, and
                // the loop moves on to the next entry.
                for (int j=0; j<allStaff.length(); j++) {
                    try {
                        JSONObject oneStaff = allStaff.getJSONObject(j);
                        JSONArray oneStaffMeetings = oneStaff.optJSONArray("meeting_slots");
                        ArrayList<Utils.MeetingBlock> oneMemberAvailibility = convertToMeetingBlock(oneStaffMeetings, oneStaff.optString("attendee_id"));

                        ArrayList<Utils.MeetingBlock> oneMemberBusySlots =
                            convertToMeetingBlock(oneStaff.optJSONArray("busy_slots"), oneStaff.optString("attendee_id"));

                        // Conflicts are resolved per staff member before pooling, so one member's
                        // busy time never removes another member's availability.
                        allMeetingSlots.addAll(handleConflicts(oneMemberAvailibility, oneMemberBusySlots, oneStaff.optString("attendee_id")));
                        for (int i=0; i<oneMemberAvailibility.size(); i++) {
                            Date start = oneMemberAvailibility.get(i).start;
                            Date end = oneMemberAvailibility.get(i).end;
                            Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(this));
                            c.setTime(start);
                            c.set(Calendar.HOUR_OF_DAY, 0);

                            if (start != null && end != null) {
                                availabilityStartTimes.add(i, start);
                                availabilityEndTimes.add(i, end);
                                String startFormatted = dayFormatter.format(start);

                                if (!formattedDates.contains(startFormatted)) {
                                    allDates.add(c.getTime());
                                    formattedDates.add(startFormatted);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Overlapping availability from different staff members becomes one block. The
                // blocks lose their attendeeId here, so a slot picked in this mode carries no
                // staff id.
                allMeetingSlots = mergeBlocks(allMeetingSlots);

                scheduleView.setMeetingSlots(allMeetingSlots);

                registerForContextMenu(scheduleView);

                Spinner spinner = (Spinner) findViewById(R.id.schdaypicker);

                scheduleView.setAttendeeInfo(exhibitorServerId, attendeeId);
                ScheduleView.addListener(this);

                Collections.sort(formattedDates, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        try {
                            return dayFormatter.parse(o1).compareTo(dayFormatter.parse(o2));
                        } catch (ParseException e) {
                            return 0;
                        }
                    }
                });

                Collections.sort(allDates, new Comparator<Date>() {
                    @Override
                    public int compare(Date o1, Date o2) {
                        return o1.compareTo(o2);
                    }
                });

                ArrayAdapter<String> dates = new FormattedListArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_item, formattedDates);

                scheduleView.setDates(allDates);
                dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(dates);
                spinner.setOnItemSelectedListener(this);
            }

    }

    // this method takes in a list of MeetingBlocks and returns an
    // equivalent ArrayList of MeetingBlocks where there are no overlapping
    // times. those blocks are combined into one.
    // note: this will actually change the block's end and start dates in
    // the new ArrayList as overlaps are found in the original array.
    private ArrayList<Utils.MeetingBlock> mergeBlocks(ArrayList<Utils.MeetingBlock> allBlocks) {
        // A new list is returned, but it holds the same block objects as the input, so the start,
        // end and attendeeId changes below are also seen through the caller's list.
        ArrayList<Utils.MeetingBlock> newBlocks = new ArrayList<Utils.MeetingBlock>();
        newBlocks.addAll(allBlocks);

        int i = 0;
        // Stops one short of the end because the last remaining block has nothing after it to
        // compare with.
        while (i < newBlocks.size()-1) {
            // have we found an intersection?
            boolean foundIntersection = false;
            Utils.MeetingBlock iBlock = newBlocks.get(i);
            iBlock.attendeeId = null;
            int j = i+1;
            while (j < newBlocks.size()) {
                // I'm going to consider j times that start at the same
                // moment to be intersection
                // short-circuited 'or'
                Utils.MeetingBlock jBlock = newBlocks.get(j);
                jBlock.attendeeId = null;
                // The four tests together cover every overlap, including containment. Because the
                // comparisons are inclusive, touching blocks also merge: 9:00–10:00 and
                // 10:00–11:00 become 9:00–11:00.
                if ((iBlock.end.compareTo(jBlock.start) >= 0 && iBlock.end.compareTo(jBlock.end) <= 0) ||
                        (iBlock.start.compareTo(jBlock.start) >= 0 && iBlock.start.compareTo(jBlock.end) <= 0) ||
                        (jBlock.end.compareTo(iBlock.start) >= 0 && jBlock.end.compareTo(iBlock.end) <= 0) ||
                        (jBlock.start.compareTo(iBlock.start) >= 0 && jBlock.start.compareTo(iBlock.end) <= 0)) {
                    // we have an intersection -- lets merge them
                    iBlock.start = new Date(Math.min(iBlock.start.getTime(), jBlock.start.getTime()));
                    iBlock.end = new Date(Math.max(iBlock.end.getTime(), jBlock.end.getTime()));
                    // Removing by object shifts later blocks left, and that is why j is not
                    // advanced after a merge.
                    newBlocks.remove(jBlock);
                    foundIntersection = true;
                    // the next block has moved into index j, so check j again
                    continue;
                }
                j++;
            }
            // we only need to move on to the next block in the list
            // if we didn't intersect the current block with an other block
            // otherwise we'll just check the current block again after it has been
            // modified
            if (!foundIntersection) {
                // After a merge, i is scanned again from i+1, because the wider block may now
                // reach blocks it missed before. For example, 9–10, 11–12, 9:30–11 first becomes
                // 9–11 and 11–12, then 9–12.
                i++;
            }
        }

        return newBlocks;
    }

    /**
     * Splits each free slot around the busy slots that belong to the same attendee and returns the
     * pieces left, each tagged with attendeeId. Slots whose attendeeId differs are dropped. With a
     * free slot of 9:00–12:00 and busy 10:00–10:30, the result is 9:00–10:00 and 10:30–12:00.
     */
    public static ArrayList<Utils.MeetingBlock> handleConflicts(ArrayList<Utils.MeetingBlock> meetingList, ArrayList<Utils.MeetingBlock> busyList, String attendeeId) {
        ArrayList<Utils.MeetingBlock> finalSlots = new ArrayList<Utils.MeetingBlock>();
        for (Utils.MeetingBlock ms : meetingList) {
            // Every block from convertToMeetingBlock carries the id it was built with, so in this
            // class the filter passes every slot it is given.
            if (ms.attendeeId.equals(attendeeId)) {
                Date meetingStart = ms.start;
                Date meetingEnd = ms.end;
                // meetingStart and meetingEnd shrink as each busy slot is applied in list order.
                // What is left after the loop becomes the last piece.
                boolean validSlot = true;
                for (Utils.MeetingBlock bs : busyList) {
                    if (!bs.attendeeId.equals(attendeeId)) {
                        continue;
                    }
                    Date busyStart = bs.start;
                    Date busyEnd = bs.end;

                    // A busy slot that only touches the edge, such as one ending exactly at
                    // meetingStart, is ignored.
                    if (busyEnd.compareTo(meetingStart) <= 0 || busyStart.compareTo(meetingEnd) >= 0) {
                        // do nothing
                        continue;
                    } else if (busyStart.compareTo(meetingStart) > 0) {
                        // The outer test already makes busyStart later than meetingStart, so this
                        // branch turns on whether the busy slot also ends before meetingEnd.
                        if (busyStart.compareTo(meetingStart) > 0 && busyEnd.compareTo(meetingEnd) < 0) {
                            // they're at the center of my meeting

                            // add my block
                            Utils.MeetingBlock block = new Utils.MeetingBlock(meetingStart, busyStart);
                            // The part before the busy slot is finished now, and testing continues
                            // from busyEnd. With free 9–12 and busy 10–11, 9–10 is emitted and
                            // 11–12 is still tested.
                            block.attendeeId = attendeeId;
                            finalSlots.add(block);

                            // and set a new meeting for us to test remaining time
                            meetingStart = busyEnd;
                        } else {
                            // its eating one end of my meeting
                            // but let's keep checking to see if anything
                            // else eats from it
                            meetingEnd = busyStart;
                        }
                    } else if (busyEnd.compareTo(meetingEnd) >= 0) {
                        // they've eaten the entire thing -- abort mission

                        validSlot = false;
                        // The busy slot covers the whole rest of the slot, so nothing of it is
                        // added, including any part still waiting to be tested.
                        break;
                    } else {
                        // they're eating from the beginning
                        meetingStart = busyEnd;
                    }
                }
                // Adds whatever remains. When no busy slot overlaps, this is the original slot
                // copied into a new block.
                if (validSlot) {
                    Utils.MeetingBlock block = new Utils.MeetingBlock(meetingStart, meetingEnd);
                    block.attendeeId = attendeeId;
                    finalSlots.add(block);
                }
            }
        }

        return finalSlots;
    }

    /**
     * Returns the exhibitor's staff array, or null if the lookup throws.
     */
    private JSONArray getAttendeeInfo() {
        JSONArray meetingJSON = null;

        try {
            meetingJSON = SyncEngine.getMeetingJSON(this, exhibitorServerId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return meetingJSON;
    }

    /**
     * Returns null when no staff member has this attendee_id. onCreate treats a null result as a
     * staff member with no slots.
     */
    private JSONObject getAttendeeInfo(String attendeeId) {
        JSONArray allStaff = getAttendeeInfo();
        // Linear search on "attendee_id"; the first match wins when ids repeat.
        for (int i=0; i<allStaff.length(); i++) {
            try {
                JSONObject jsonObject = allStaff.getJSONObject(i);

                if (jsonObject.optString("attendee_id").equals(attendeeId)) {
                    return jsonObject;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ScheduleView scheduleView = (ScheduleView) this.findViewById(R.id.schscheduleview);
        // position indexes the spinner labels and is used directly against the view's dates, so it
        // relies on both lists having been sorted into the same order in onCreate.
        scheduleView.setCurrentDate(scheduleView.dates.get(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back reports a cancel to the caller before finishing. The key event is still passed
            // on to the superclass.
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindDrawables(findViewById(R.id.rootlayout));
        // Requests a garbage collection after the view tree has been detached.
        System.gc();
    }

    /**
     * Walks the view tree depth-first, clearing each background drawable's callback so the
     * drawable no longer refers to its view, then empties each container.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            // AdapterView does not support removeAllViews and throws if it is called, so its
            // children are left in place.
            if (!(view instanceof AdapterView)) {
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    @Override
    public void eventScheduled(Utils.MeetingBlock meetingBlock, String exhibitorserverid, String attendeeid) {
        Intent i = new Intent(this, MeetingRequestDetail.class);
        // Times are sent as epoch milliseconds under the same "start_time"/"end_time" keys that
        // convertToMeetingBlock reads.
        JSONObject oneBlock = new JSONObject();
        try {
            Date startDate = meetingBlock.start;
            Date endDate = meetingBlock.end;
            oneBlock.put("start_time",startDate.getTime());
            oneBlock.put("end_time",endDate.getTime());
            i.putExtra("meetingjson", oneBlock.toString());
            i.putExtra("exhibitorserverid", exhibitorserverid);
            // The id comes from the block itself rather than the attendeeid argument. For
            // exhibitor-wide blocks it is null after mergeBlocks.
            i.putExtra("attendeeid", meetingBlock.attendeeId);

            // An existing meeting id received by this screen is passed along, so the request
            // screen gets it too.
            if (getIntent().getExtras().containsKey("meetingid")) {
                i.putExtra("meetingid", getIntent().getExtras().getString("meetingid"));
            }

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //if confirmed, end activity
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Turns a JSON slot array into blocks tagged with attendeeId. Both "start_time"/"end_time" and
     * "start"/"end" key pairs are accepted. Entries whose date text cannot be parsed are skipped.
     * A null array gives an empty list.
     */
    public static ArrayList<Utils.MeetingBlock> convertToMeetingBlock(JSONArray jsonArray, String attendeeId) {
        ArrayList<Utils.MeetingBlock> convertedBlocks = new ArrayList<Utils.MeetingBlock>();
        if (jsonArray == null) {
            return convertedBlocks;
        }
        for (int i=0; i<jsonArray.length(); i++) {
            try {
                JSONObject oneBlock = jsonArray.getJSONObject(i);

                Date startUTC = null;
                Date endUTC = null;

                // Which pair of keys is used depends only on whether "start_time" is present. Each
                // value is read as text and parsed with the Date(String) constructor, which throws
                // on text it cannot read.
                if (oneBlock.has("start_time")) {
                    startUTC = new Date(oneBlock.optString("start_time"));
                    endUTC = new Date(oneBlock.optString("end_time"));
                } else {
                    startUTC = new Date(oneBlock.optString("start"));
                    endUTC = new Date(oneBlock.optString("end"));
                }
                
                Utils.MeetingBlock block = new Utils.MeetingBlock(startUTC, endUTC);
                block.attendeeId = attendeeId;

                convertedBlocks.add(block);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return convertedBlocks;
    }

}
