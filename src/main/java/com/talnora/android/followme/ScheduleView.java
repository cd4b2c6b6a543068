package com.talnora.android.followme;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The day view of a schedule: the 24 hours of one day in the show's time zone, HOUR_HEIGHT dp an
 * hour from midnight down, with the items of that day drawn at their times, side by side where
 * they overlap. An item that runs over midnight is drawn on both days, cut at the day's edge.
 * <p>
 * It shows the user's schedule items (userScheduleItems); with a friend's server id also that
 * friend's items, in red (FriendSchedule); with meeting slots the free slots of the day, a tap on
 * one telling the listeners (MeetingSchedule). A tap on an item opens it, a long press on one of
 * the user's items gives a ContextMenuInfo with its rowid. Its content description lists the
 * day's items, for screen readers.
 */
public class ScheduleView extends View {

	/** The height of an hour, in dp; the screens scroll to the current hour by it. */
	static final int HOUR_HEIGHT = 44;
	/**
	 * This is the width, in dp, of the hour labels on the left; items are drawn to its right.
	 */
	private static final int TIME_COLUMN_WIDTH = 56;
	/**
	 * The colours are opaque ARGB.
	 */
	private static final int ITEM_COLOR = 0xff3a6ea5;
	private static final int FRIEND_COLOR = 0xffc62828;
	private static final int SLOT_COLOR = 0xff43a047;
	/**
	 * One minute in milliseconds; durations are stored in minutes.
	 */
	private static final long MINUTE = 60 * 1000;

	/**
	 * The listeners are static, so every ScheduleView tells the same ones; the lock guards adds,
	 * removals and copies.
	 */
	private static final ArrayList<Utils.ScheduleListener> listeners = new ArrayList<Utils.ScheduleListener>();

	/** The days that can be shown, for a screen that picks one of them (MeetingSchedule). */
	public ArrayList<Date> dates = new ArrayList<Date>();

	private Date currentDate;
	private String friendServerId;
	private ArrayList<Utils.MeetingBlock> meetingSlots;
	private String exhibitorServerId;
	private String attendeeId;
	/** The shown day's items, laid out; null until the day is loaded again. */
	private ArrayList<Item> items;
	private float touchX, touchY;
	private Item pressedItem;
	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * What a long press on an item gives the screen's onCreateContextMenu.
	 */
	public static class ContextMenuInfo implements ContextMenu.ContextMenuInfo {
		/** The item's rowid in userScheduleItems. */
		public final long rowid;

		ContextMenuInfo(long rowid) {
			this.rowid = rowid;
		}
	}

	private static class Item {
		long rowid;
		String name;
		String location;
		Date start;
		Date end;
		int color;
		boolean friend;
		Utils.MeetingBlock slot;
		int column;
		int columns;
		RectF bounds = new RectF();
	}

	public ScheduleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		setClickable(true);
	}

	/**
	 * Tells the listener when the user picks a meeting slot.
	 */
	public static void addListener(Utils.ScheduleListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Shows the day the date falls on, in the show's time zone.
	 */
	public void setCurrentDate(Date date) {
		// The date is floored to the start of its day in the show's time zone.
		currentDate = FMDatabase.floorDateToDay(getContext(), date);
		resetCache();
	}

	/**
	 * The start of the shown day.
	 */
	public Date getCurrentDate() {
		return currentDate;
	}

	public void setDates(ArrayList<Date> dates) {
		this.dates = dates;
		// Only a view with no day yet jumps to the first date. The list must not be null.
		if (currentDate == null && !dates.isEmpty()) {
			setCurrentDate(dates.get(0));
		}
	}

	/**
	 * Shows that friend's items (friendScheduleItems.friendId) beside the user's own.
	 */
	public void setFriendServerId(String friendServerId) {
		this.friendServerId = friendServerId;
		resetCache();
	}

	/**
	 * Shows these free slots instead of the user's items; a tap on one tells the listeners.
	 */
	public void setMeetingSlots(ArrayList<Utils.MeetingBlock> meetingSlots) {
		this.meetingSlots = meetingSlots;
		resetCache();
	}

	/**
	 * The exhibitor and attendee that the listeners are told of with a picked slot.
	 */
	public void setAttendeeInfo(String exhibitorServerId, String attendeeId) {
		this.exhibitorServerId = exhibitorServerId;
		this.attendeeId = attendeeId;
	}

	/**
	 * Reads the shown day's items again, for changes made elsewhere, and redraws them.
	 */
	public void resetCache() {
		// items is cleared first, so getItems reads the database again and the description matches
		// what is drawn.
		items = null;
		StringBuilder description = new StringBuilder();
		SimpleDateFormat time = Utils.getTimeFormat(getContext());
		time.setTimeZone(FMDatabase.getTimeZone(getContext()));
		for (Item item : getItems()) {
			if (description.length() > 0) {
				description.append("\n");
			}
			description.append(item.name).append(", ").append(time.format(item.start)).append(" - ").append(time.format(item.end));
			if (item.location != null && item.location.length() > 0) {
				description.append(", ").append(item.location);
			}
		}
		setContentDescription(description.toString());
		invalidate();
	}

	/**
	 * Opens the user's item: a session of the show on its page, an item of the user's own in the
	 * editor.
	 */
	public void openEventWithRowid(long rowid) {
		Context ctx = getContext();
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE rowid = ?", new String[] { Long.toString(rowid) });
		if (c.moveToFirst()) {
			// A non-empty scheduleServerId marks a show session; anything else is the user's own
			// item.
			if (!c.isNull(0) && c.getString(0).length() > 0) {
				// If the session is no longer in the show's schedules, nothing opens.
				Cursor schedule = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] { c.getString(0) });
				if (schedule.moveToFirst()) {
					Intent i = new Intent(ctx, EventDetail.class);
					i.putExtra("id", schedule.getLong(0));
					ctx.startActivity(i);
				}
				schedule.close();
			} else {
				Intent i = new Intent(ctx, EditEvent.class);
				i.putExtra("id", rowid);
				i.putExtra("editable", true);
				// Inside an activity the editor is started for a result, so the screen hears about
				// edits.
				if (ctx instanceof Activity) {
					((Activity) ctx).startActivityForResult(i, 0);
				} else {
					ctx.startActivity(i);
				}
			}
		}
		c.close();
	}

	/**
	 * Takes the item out of the user's schedule: a session's bookmark is marked deleted (for the
	 * sync), an item of the user's own is deleted.
	 */
	public void removeEventWithRowid(long rowid) {
		Context ctx = getContext();
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE rowid = ?", new String[] { Long.toString(rowid) });
		if (c.moveToFirst()) {
			if (!c.isNull(0) && c.getString(0).length() > 0) {
				ContentValues values = new ContentValues();
				// The session row is kept, marked deleted and unsynced, so the sync can send the
				// removal. An item with no server id is deleted outright.
				values.put("isDeleted", 1);
				values.put("synced", 0);
				UserDatabase.getDatabase(ctx).update("userScheduleItems", values, "rowid = ?", new String[] { Long.toString(rowid) });
			} else {
				UserDatabase.getDatabase(ctx).delete("userScheduleItems", "rowid = ?", new String[] { Long.toString(rowid) });
				UserDatabase.logAction(ctx, "Removed Custom Schedule Item");
			}
			// The schedule update timer is started only when some friend shares schedules.
			if (UserDatabase.queryHasResults(ctx, "SELECT rowid FROM friends WHERE shareSchedule = 1", null)) {
				SyncEngine.setScheduleUpdateTimer(ctx);
			}
		}
		c.close();
		// The day is reloaded even if the rowid matched no row.
		resetCache();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is always 24 hours of HOUR_HEIGHT dp; at density 2 that is 24 × 44 × 2 = 2112
		// px. The width comes from the parent.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), Math.round(24 * HOUR_HEIGHT * density));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the down position is kept, so taps and long presses hit whatever was under the
		// finger when it went down.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchX = event.getX();
			touchY = event.getY();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		Item item = itemAt(touchX, touchY);
		if (item != null) {
			if (item.slot != null) {
				ArrayList<Utils.ScheduleListener> told;
				synchronized (listeners) {
					// The list is copied so that listeners can be removed while it is walked.
					told = new ArrayList<Utils.ScheduleListener>(listeners);
				}
				for (Utils.ScheduleListener listener : told) {
					// A finishing activity is dropped instead of told.
					if (listener instanceof Activity && ((Activity) listener).isFinishing()) {
						synchronized (listeners) {
							listeners.remove(listener);
						}
					} else {
						listener.eventScheduled(item.slot, exhibitorServerId, attendeeId);
					}
				}
			} else if (item.friend) {
				Intent i = new Intent(getContext(), EditEvent.class);
				i.putExtra("id", item.rowid);
				i.putExtra("friendserverid", friendServerId);
				getContext().startActivity(i);
			} else {
				openEventWithRowid(item.rowid);
			}
		}
		// super is called on every path, so click listeners and feedback still run when no item
		// was hit.
		return super.performClick();
	}

	/**
	 * Only a press on one of the user's items gives a context menu.
	 */
	@Override
	public boolean performLongClick() {
		Item item = itemAt(touchX, touchY);
		// Free slots and a friend's items have no context menu; returning false shows none.
		if (item == null || item.slot != null || item.friend) {
			return false;
		}
		// super.performLongClick builds the context menu, which asks getContextMenuInfo for this
		// item.
		pressedItem = item;
		return super.performLongClick();
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return pressedItem == null ? null : new ContextMenuInfo(pressedItem.rowid);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float hourHeight = HOUR_HEIGHT * density;
		float timeWidth = TIME_COLUMN_WIDTH * density;
		SimpleDateFormat hourFormat = Utils.getTimeFormat(getContext());
		hourFormat.setTimeZone(FMDatabase.getTimeZone(getContext()));
		Calendar hour = new GregorianCalendar(FMDatabase.getTimeZone(getContext()));
		// With no day set, today's hours are drawn, and no items.
		hour.setTime(currentDate != null ? currentDate : new Date());

		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(11 * density);
		for (int h = 0; h < 24; h++) {
			hour.set(Calendar.HOUR_OF_DAY, h);
			float y = h * hourHeight;
			paint.setColor(0xffcccccc);
			canvas.drawLine(timeWidth, y, getWidth(), y, paint);
			paint.setColor(0xff666666);
			// The label's baseline is one text size below the hour line, so the text sits under
			// it.
			canvas.drawText(hourFormat.format(hour.getTime()), 4 * density, y + paint.getTextSize(), paint);
		}

		// The layout is redone on each draw, since the view's width can change.
		layoutItems(timeWidth, getWidth(), hourHeight);
		float padding = 3 * density;
		for (Item item : getItems()) {
			paint.setColor(item.color);
			canvas.drawRoundRect(item.bounds, padding, padding, paint);
			canvas.save();
			// The clip keeps long names and locations inside their item.
			canvas.clipRect(item.bounds);
			paint.setColor(0xffffffff);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextSize(13 * density);
			float y = item.bounds.top + padding + paint.getTextSize();
			canvas.drawText(item.name, item.bounds.left + padding, y, paint);
			if (item.location != null) {
				paint.setTypeface(Typeface.DEFAULT);
				paint.setTextSize(11 * density);
				canvas.drawText(item.location, item.bounds.left + padding, y + paint.getTextSize() + padding, paint);
			}
			canvas.restore();
		}
	}

	private Item itemAt(float x, float y) {
		// The hit test lays the items out again, so it matches the current width even before the
		// first draw.
		layoutItems(TIME_COLUMN_WIDTH * density, getWidth(), HOUR_HEIGHT * density);
		for (Item item : getItems()) {
			if (item.bounds.contains(x, y)) {
				return item;
			}
		}
		return null;
	}

	private ArrayList<Item> getItems() {
		if (items == null) {
			items = loadItems();
		}
		return items;
	}

	/**
	 * The items that take up some of the shown day, by start.
	 */
	private ArrayList<Item> loadItems() {
		ArrayList<Item> loaded = new ArrayList<Item>();
		if (currentDate == null) {
			return loaded;
		}
		Context ctx = getContext();
		Date dayEnd = dayEnd();
		// Times are in seconds, matching the date column. The values are bound as day end, day
		// start, day start.
		String[] day = new String[] { Long.toString(dayEnd.getTime() / 1000), Long.toString(currentDate.getTime() / 1000), Long.toString(currentDate.getTime() / 1000) };
		// The end is worked out, so it has no type the bound text would be turned into.
		String during = " AND date < ? AND (date >= ? OR date + ifnull(duration, 0) * 60 > CAST(? AS INTEGER))";
		if (meetingSlots != null) {
			for (Utils.MeetingBlock slot : meetingSlots) {
				// A slot is kept if any part of it falls within the day.
				if (slot.start.before(dayEnd) && slot.end.after(currentDate)) {
					Item item = new Item();
					item.slot = slot;
					item.name = SyncEngine.localizeString(ctx, "Available");
					item.start = slot.start;
					item.end = slot.end;
					item.color = SLOT_COLOR;
					loaded.add(item);
				}
			}
		} else {
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, name, date, duration, location, color FROM userScheduleItems "
					+ "WHERE (isDeleted IS NULL OR isDeleted <> 1)" + during, day);
			while (c.moveToNext()) {
				Item item = item(c);
				// The stored colour is RGB and alpha is forced opaque, e.g. 0x336699 becomes
				// 0xff336699.
				item.color = c.isNull(5) ? ITEM_COLOR : 0xff000000 | c.getInt(5);
				loaded.add(item);
			}
			c.close();
			if (friendServerId != null) {
				// The friend id comes first, then the same three day bounds as the user's query.
				c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, name, date, duration, location FROM friendScheduleItems "
						+ "WHERE friendId = ? AND (deleted IS NULL OR deleted <> 1)" + during,
						new String[] { friendServerId, day[0], day[1], day[2] });
				while (c.moveToNext()) {
					Item item = item(c);
					item.friend = true;
					item.color = FRIEND_COLOR;
					loaded.add(item);
				}
				c.close();
			}
		}
		Collections.sort(loaded, new Comparator<Item>() {
			public int compare(Item a, Item b) {
				int byStart = a.start.compareTo(b.start);
				// Items with the same start put the longer one first, so it takes the leftmost
				// column.
				return byStart != 0 ? byStart : b.end.compareTo(a.end);
			}
		});
		return loaded;
	}

	/**
	 * An item from rowid, name, date (seconds), duration (minutes), location.
	 */
	private static Item item(Cursor c) {
		Item item = new Item();
		item.rowid = c.getLong(0);
		item.name = c.isNull(1) ? "" : c.getString(1);
		item.start = new Date(c.getLong(2) * 1000);
		// The duration is read as a double, so fractional minutes keep their seconds.
		item.end = new Date(item.start.getTime() + (long) (c.getDouble(3) * MINUTE));
		item.location = c.getString(4);
		return item;
	}

	private Date dayEnd() {
		Calendar end = new GregorianCalendar(FMDatabase.getTimeZone(getContext()));
		end.setTime(currentDate);
		// One calendar day is added in the show's zone, so a daylight-saving day is 23 or 25 hours
		// long.
		end.add(Calendar.DATE, 1);
		return end.getTime();
	}

	/**
	 * Puts each item in the first column free at its start, the columns of a group of overlapping
	 * items sharing the width.
	 */
	private void layoutItems(float left, float right, float hourHeight) {
		ArrayList<Item> group = new ArrayList<Item>();
		ArrayList<Date> columnEnds = new ArrayList<Date>();
		Date groupEnd = null;
		for (Item item : getItems()) {
			// An item starting at or after the group's latest end begins a new group. All items in
			// a group get the group's column count.
			if (groupEnd != null && !item.start.before(groupEnd)) {
				closeGroup(group, columnEnds.size());
				columnEnds.clear();
			}
			int column = 0;
			// An item goes in the first column whose last item has ended. An end equal to the
			// start does not overlap.
			while (column < columnEnds.size() && columnEnds.get(column).after(item.start)) {
				column++;
			}
			if (column == columnEnds.size()) {
				columnEnds.add(item.end);
			} else {
				columnEnds.set(column, item.end);
			}
			item.column = column;
			group.add(item);
			// groupEnd is the latest end in the current group. A group's first item always sets
			// it, so an end from the previous group is not carried over.
			groupEnd = groupEnd == null || group.size() == 1 || item.end.after(groupEnd) ? item.end : groupEnd;
		}
		closeGroup(group, columnEnds.size());

		// Items are at least a quarter hour tall (11 dp), so very short items can still be tapped.
		float minHeight = hourHeight / 4;
		for (Item item : getItems()) {
			float width = (right - left) / item.columns;
			float top = offset(item.start, hourHeight);
			float bottom = Math.max(offset(item.end, hourHeight), top + minHeight);
			// Each item is inset by 1 px, so neighbours stay apart.
			item.bounds.set(left + item.column * width + 1, top + 1, left + (item.column + 1) * width - 1, bottom - 1);
		}
	}

	private static void closeGroup(ArrayList<Item> group, int columns) {
		for (Item item : group) {
			item.columns = columns;
		}
		group.clear();
	}

	/**
	 * How far down the view the time is: by its clock time on the shown day, the top or bottom
	 * for a time before or after it.
	 */
	private float offset(Date time, float hourHeight) {
		// A time at or before the day's start is at the top, and a time at or after its end is at
		// the bottom. This is how items crossing midnight get cut at the edge.
		if (!time.after(currentDate)) {
			return 0;
		}
		if (!time.before(dayEnd())) {
			return 24 * hourHeight;
		}
		Calendar cal = new GregorianCalendar(FMDatabase.getTimeZone(getContext()));
		cal.setTime(time);
		// The offset is the clock time in the show's zone, e.g. 14:30 is 14.5 hour heights down.
		return (cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60f + cal.get(Calendar.SECOND) / 3600f) * hourHeight;
	}
}
