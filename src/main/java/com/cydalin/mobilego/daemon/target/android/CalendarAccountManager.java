package com.cydalin.mobilego.daemon.target.android;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import com.cydalin.mobilego.daemon.target.ITarget.CalendarEvent;
import com.cydalin.mobilego.daemon.target.ITarget.EIState;
import com.cydalin.mobilego.daemon.target.ITargetAction.ICalendarAction;
import com.cydalin.mobilego.daemon.target.ITargetAction.ICutListener;
import com.cydalin.mobilego.daemon.target.ITargetAction.ICutQueryListener;

/**
 * The calendars table. Each calendar is one CalendarEvent whose calendarId stays null, so the
 * converter writes it as a calendar rather than an event.
 */
public class CalendarAccountManager extends TargetAction implements ICalendarAction {
	/** Account of a calendar added without one. */
	private static final String LOCAL_ACCOUNT_NAME = "Phone";

	private static final String[] PROJECTION = new String[] { Calendars._ID,
			Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.VISIBLE,
			Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAN_MODIFY_TIME_ZONE,
			Calendars.CAN_ORGANIZER_RESPOND, Calendars.SYNC_EVENTS,
			Calendars.NAME, Calendars.OWNER_ACCOUNT,
			Calendars.CALENDAR_DISPLAY_NAME };

	private final Uri calendarsUri;
	private final ICutQueryListener<CalendarEvent> rows;

	public CalendarAccountManager(Context context) {
		super(context);
		calendarsUri = Uri.parse("content://" + Calendar_AUTHORITY + "/calendars");
		rows = new ICutQueryListener<CalendarEvent>() {
			@Override
			public Cursor getSingleCursor() {
				return contentResolver.query(calendarsUri, PROJECTION, null, null,
						Calendars._ID);
			}

			@Override
			public CalendarEvent fill(Cursor cursor) {
				CalendarEvent item = new CalendarEvent();
				item.setId(cursor.getLong(0));
				item.account = cursor.getString(1);
				item.account_type = cursor.getString(2);
				item.visible = cursor.getString(3);
				item.calendarAccessLevel = cursor.getString(4);
				item.canModifyTimeZone = cursor.getString(5);
				item.canOrganizerRespond = cursor.getString(6);
				item.syncEvents = cursor.getString(7);
				item.caName = cursor.getString(8);
				item.ownerAccount = cursor.getString(9);
				item.calendarName = cursor.getString(10);
				return item;
			}
		};
	}

	@Override
	public CalendarEvent[] query() {
		return querySingleNoParam(rows, new CalendarEvent[0]);
	}

	@Override
	public boolean query(ICutListener listener) {
		return querySingle(listener, rows, new CalendarEvent[0]);
	}

	@Override
	public int getCount() {
		int count = 0;
		Cursor cursor = contentResolver.query(calendarsUri,
				new String[] { Calendars._ID }, null, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	private void updateTo(ContentValues values, CalendarEvent item) {
		updateColumn(values, Calendars.NAME, item.caName);
		updateColumn(values, Calendars.CALENDAR_DISPLAY_NAME, item.calendarName);
		updateColumn(values, Calendars.VISIBLE, item.visible);
		updateColumn(values, Calendars.CALENDAR_ACCESS_LEVEL, item.calendarAccessLevel);
		updateColumn(values, Calendars.CAN_MODIFY_TIME_ZONE, item.canModifyTimeZone);
		updateColumn(values, Calendars.CAN_ORGANIZER_RESPOND, item.canOrganizerRespond);
		updateColumn(values, Calendars.SYNC_EVENTS, item.syncEvents);
		updateColumn(values, Calendars.OWNER_ACCOUNT, item.ownerAccount);
	}

	/**
	 * Only a sync adapter may add a calendar, so the insert goes through the sync-adapter Uri of
	 * the calendar's account (a local account when it names none). On success the calendar gets
	 * the new id and the insert state that cloneIds reports.
	 */
	@Override
	public int insert(CalendarEvent item) {
		if (item.account == null || item.account.length() == 0) {
			item.account = LOCAL_ACCOUNT_NAME;
			item.account_type = CalendarContract.ACCOUNT_TYPE_LOCAL;
		} else if (item.account_type == null || item.account_type.length() == 0) {
			item.account_type = CalendarContract.ACCOUNT_TYPE_LOCAL;
		}
		Uri uri = calendarsUri.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, item.account)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, item.account_type)
				.build();

		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, item.account);
		values.put(Calendars.ACCOUNT_TYPE, item.account_type);
		updateTo(values, item);

		Uri result = contentResolver.insert(uri, values);
		if (result == null) {
			return 0;
		}
		item.setId(ContentUris.parseId(result));
		item.state = EIState.insert;
		return 1;
	}

	@Override
	public int update(CalendarEvent item) {
		if (item.getId() == null) {
			return 0;
		}
		ContentValues values = new ContentValues();
		updateTo(values, item);
		if (values.size() == 0) {
			return 0;
		}
		return contentResolver.update(ContentUris.withAppendedId(calendarsUri,
				item.getId_long()), values, null, null);
	}

	@Override
	public int delete(CalendarEvent item) {
		if (item.getId() == null) {
			return 0;
		}
		return contentResolver.delete(ContentUris.withAppendedId(calendarsUri,
				item.getId_long()), null, null);
	}

	@Override
	public int deletes(CalendarEvent[] items) {
		int count = 0;
		for (CalendarEvent item : items) {
			count += delete(item);
		}
		return count;
	}

	@Override
	public int deleteAll() {
		return contentResolver.delete(calendarsUri, null, null);
	}
}
