package com.cydalin.mobilego.daemon.target.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITarget.CalendarEvent;
import com.cydalin.mobilego.daemon.target.ITarget.EIState;
import com.cydalin.mobilego.daemon.target.ITarget.TAlert;
import com.cydalin.mobilego.daemon.target.ITarget.TAttendees;
import com.cydalin.mobilego.daemon.target.ITarget.TReminder;
import com.cydalin.mobilego.daemon.target.ITargetAction.ICalendarAction;
import com.cydalin.mobilego.daemon.target.ITargetAction.ICutListener;
import com.cydalin.mobilego.daemon.util.TLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class CalendarManager extends TargetAction implements ICalendarAction {

	private Context mContext;
	private ReminderMgr reminderMgr;
	private AttendeesMgr attendeesMgr;
	private AlertMgr alertMgr;

	private final Uri Event_CONTENT_URI; // events
	private final Uri Reminder_CONTENT_URI; // reminders
	private final Uri Attendees_CONTENT_URI; // attendees
	private final Uri Alert_CONTENT_URI; // calendar_alerts

	public CalendarManager(Context context) {
		super(context);

		mContext = context;
		Event_CONTENT_URI = Uri.parse("content://" + Calendar_AUTHORITY + "/events");
		Reminder_CONTENT_URI = Uri.parse("content://" + Calendar_AUTHORITY + "/reminders");
		Attendees_CONTENT_URI = Uri.parse("content://" + Calendar_AUTHORITY
				+ "/attendees");
		Alert_CONTENT_URI = Uri.parse("content://" + Calendar_AUTHORITY
				+ "/calendar_alerts");

		reminderMgr = new ReminderMgr();
		attendeesMgr = new AttendeesMgr();
		alertMgr = new AlertMgr();
	}

	@Override
	public int getCount() {
		Cursor cursor = null;
		int count = 0;

		String[] projection = new String[] { "_id" };

		try {
			cursor = contentResolver.query(Event_CONTENT_URI, projection,
					"deleted=0", null, "calendar_id");
		} catch (Exception e) {
			TLog.e("CalendarManager:getCount, " + e.toString());
		}

		// If the filtered query throws or returns null, the count is taken again with no filter,
		// and deleted rows may then be included.
		if (cursor == null) {
			try {
				cursor = contentResolver.query(Event_CONTENT_URI, projection, null,
						null, "calendar_id");
			} catch (Exception e) {
				TLog.e("CalendarManager:getCount, " + e.toString());
			}
		}

		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}

		return count;
	}

	/**
	 * Per-calendar data taken from the calendars table. For the newer projection it also supplies
	 * the event's account fields.
	 */
	public class Calendarinfo {
		public String name;
		public String syncAccount;
		public String syncAccountType;
	}

	/**
	 * Maps each calendar _id to its name and sync account. Returns null when there are no
	 * calendars or the query fails, and both query methods treat that as failure.
	 */
	private HashMap<Long, Calendarinfo> queryCalender() {
		Uri uri = Uri.parse("content://" + Calendar_AUTHORITY + "/calendars");
		String[] projection = null;
		String selection = null;
		// Before Ice Cream Sandwich, only selected calendars are returned, under the legacy column
		// names. Both projections keep the order id, name, account, account type, because the loop
		// below reads them by index 0 to 3.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			projection = new String[] { "_id", "displayName", "_sync_account",
					"_sync_account_type" };
			selection = "selected=1";
		} else {
			projection = new String[] { "_id", "calendar_displayName",
					"account_name", "account_type" };
		}

		try {
			Cursor cursor = contentResolver.query(uri, projection, selection, null,
					"_id");
			if (cursor.moveToFirst()) {
				HashMap<Long, Calendarinfo> map = new HashMap<Long, Calendarinfo>(cursor.getCount());
				boolean bCon = true;
				do {
					long calendarId = cursor.getLong(0);
					Calendarinfo calendarinfo = new Calendarinfo();
					calendarinfo.name = cursor.getString(1);
					calendarinfo.syncAccount = cursor.getString(2);
					calendarinfo.syncAccountType = cursor.getString(3);

					map.put(calendarId, calendarinfo);

					bCon = cursor.moveToNext();
				} while (bCon);

				cursor.close();

				return map;
			}

			cursor.close();
		} catch (Exception e) {
			TLog.e("CalendarManager:queryCalendaer," + e.toString());
		}

		return null;
	}

	@Override
	public boolean query(ICutListener subFunc) {
		String[] projection = null;

		HashMap<Long, Calendarinfo> calendars = queryCalender();
		if (calendars == null) {
			return false;
		}

		// The legacy projection carries the account at 1 and 2, so calendar_id is at 3. The newer
		// one takes the account from the calendar map instead, so every later index is 2 lower.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			projection = new String[] { "_id", "_sync_account",
					"_sync_account_type", "calendar_id", // 3
					"title", "eventLocation", "description", "eventStatus", // 7
					"dtstart", "dtend", "allDay", "visibility", // 11
					"hasAlarm", "rrule", "duration", "eventTimezone", // 15
					"transparency", "_sync_id", "originalEvent",
					"originalInstanceTime" };
		} else {
			projection = new String[] { "_id", "calendar_id", "title",
					"eventLocation", "description", "eventStatus",
					// 7
					"dtstart", "dtend", "allDay", "accessLevel", // 11
					"hasAlarm", "rrule", "duration", "eventTimezone", // 15
					"availability", "_sync_id", "original_id",
					"originalInstanceTime" };
		}

		Cursor cursor = null;
		try {
			cursor = contentResolver.query(Event_CONTENT_URI, projection, "deleted=0",
					null, "_id");
		} catch (Exception e) {
		}

		if (cursor == null) {
			try {
				cursor = contentResolver.query(Event_CONTENT_URI, projection, null,
						null, "_id");
			} catch (Exception e) {
			}
		}

		if (cursor == null) {
			return false;
		}

		// With no events, the listener gets no page at all and the call returns false.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return false;
		}

		final int totalCount = cursor.getCount();

		Cursor reminder = null;
		String[] projectionReminder = new String[] {//
		"_id", "event_id", "minutes" };
		reminder = contentResolver.query(Reminder_CONTENT_URI, projectionReminder,
				null, null, "event_id");
		if (!reminder.moveToFirst()) {
			reminder.close();
			reminder = null;
		}

		final String[] projectAttendees = new String[] { "attendeeName", // 0
				"attendeeEmail", // 1
				"_id" };// 2

		final String[] projectAlert = new String[] { "alarmTime", // 0
				"_id" };// 1

		Cursor curTmp = null;

		final int maxTime = subFunc.getTimeCount(totalCount);
		final int perCount = subFunc.getOneMax();

		ArrayList<CalendarEvent> list = new ArrayList<CalendarEvent>(perCount);

		int numEvent = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			do {
				long calendarId = cursor.getLong(3);
				Calendarinfo calendarinfo = calendars.get(calendarId);
				String calendarName = calendarinfo == null ? null : calendarinfo.name;

				// In a do-while, continue still runs cursor.moveToNext(), so an event in a
				// calendar with no name, or in one missing from the map, is skipped rather than
				// looped on.
				if (calendarName == null) {
					continue;
				}

				long id = cursor.getLong(0);
				CalendarEvent item = new CalendarEvent();
				item.setId(id);
				item.account = cursor.getString(1);
				item.account_type = cursor.getString(2);
				item.calendarId = String.valueOf(calendarId);
				item.calendarName = calendarName;
				item.title = cursor.getString(4);
				item.location = cursor.getString(5);
				item.description = cursor.getString(6);
				item.status = cursor.getString(7);
				item.dtstart = cursor.getString(8);
				item.dtend = cursor.getString(9);
				item.all_day = cursor.getString(10);
				item.visibility = cursor.getString(11);
				item.hasAlarm = cursor.getString(12);
				item.rrule = cursor.getString(13);
				item.duration = cursor.getString(14);
				item.timeZone = cursor.getString(15);
				item.transparency = cursor.getString(16);
				item.syncId = cursor.getString(17);
				item.originalId = cursor.getString(18);
				item.originalInstanceTime = cursor.getString(19);

				String selection = "event_id=" + String.valueOf(id);
				curTmp = contentResolver.query(Attendees_CONTENT_URI,
						projectAttendees, selection, null, null);
				if (curTmp != null && curTmp.moveToFirst()) {
					do {
						TAttendees attendees = new TAttendees();
						attendees.attendeeName = curTmp.getString(curTmp
								.getColumnIndex("attendeeName"));
						attendees.attendeeEmail = curTmp.getString(curTmp
								.getColumnIndex("attendeeEmail"));
						attendees.setId(curTmp.getLong(curTmp.getColumnIndex("_id")));
						item.addAttendees(attendees);
					} while (curTmp.moveToNext());
				}
				if (curTmp.isAfterLast()) {
					curTmp.close();
				}

				selection = "event_id=" + String.valueOf(id) + " AND state=0";
				curTmp = contentResolver.query(Alert_CONTENT_URI, projectAlert, selection, null, null);
				if (curTmp != null && curTmp.moveToFirst()) {
					do {
						TAlert alert = new TAlert();
						alert.alarmTime = curTmp.getString(curTmp.getColumnIndex("alarmTime"));
						alert.setId(curTmp.getLong(curTmp.getColumnIndex("_id")));
						item.addAlert(alert);
					} while (curTmp.moveToNext());
				}
				if (curTmp.isAfterLast()) {
					curTmp.close();
				}

				if (reminder != null) {
					// Reminders are read in ascending event_id and merged in step with the events.
					// The loop stops at the first reminder belonging to a later event and leaves
					// the cursor on it for the next event. Matching therefore relies on events
					// arriving in ascending _id, because a reminder already passed is never looked
					// at again.
					do {
						long eventId = reminder.getLong(1); // event_id
						if (id == eventId) {
							TReminder item1 = new TReminder();
							item1.setId(reminder.getLong(0));
							long minutes = reminder.getLong(2);
							// A stored value of -1 leaves minutes unset rather than sending "-1".
							if (minutes != -1) {
								item1.minutes = String.valueOf(minutes);
							}
							item.addReminder(item1);
						} else if (id < eventId) {
							break;
						}
					} while (reminder.moveToNext());

					// Once every reminder has been consumed, the cursor is closed and set to null,
					// so later events get no reminders.
					if (reminder.isAfterLast()) {
						reminder.close();
						reminder = null;
					}
				}

				list.add(item);

				// Events are sent in pages of perCount, numbered from 0 by numEvent. Once maxTime
				// pages have gone out, the rest of the cursor is ignored.
				if (list.size() >= perCount) {
					subFunc.responseSubGet(numEvent, maxTime, list
							.toArray(new CalendarEvent[0]));
					numEvent++;
					list.clear();

					if (numEvent >= maxTime) {
						cursor.close();
						if (reminder != null) {
							reminder.close();
						}
						return true;
					}
				}
			} while (cursor.moveToNext());
		} else {
			do {
				long calendarId = cursor.getLong(1);
				Calendarinfo calendarinfo = calendars.get(calendarId);
				String calendarName = calendarinfo == null ? null : calendarinfo.name;

				if (calendarName == null) {
					continue;
				}

				long id = cursor.getLong(0);
				CalendarEvent item = new CalendarEvent();
				item.setId(id);
				item.account = calendarinfo.syncAccount;
				item.account_type = calendarinfo.syncAccountType;
				item.calendarId = String.valueOf(calendarId);
				item.calendarName = calendarName;
				item.title = cursor.getString(2);
				item.location = cursor.getString(3);
				item.description = cursor.getString(4);
				item.status = cursor.getString(5);
				item.dtstart = cursor.getString(6);
				item.dtend = cursor.getString(7);
				item.all_day = cursor.getString(8);
				item.visibility = cursor.getString(9);
				item.hasAlarm = cursor.getString(10);
				item.rrule = cursor.getString(11);
				item.duration = cursor.getString(12);
				item.timeZone = cursor.getString(13);
				item.transparency = cursor.getString(14);
				item.syncId = cursor.getString(15);
				item.originalId = cursor.getString(16);
				item.originalInstanceTime = cursor.getString(17);

				String selection = "event_id=" + String.valueOf(id);
				curTmp = contentResolver.query(Attendees_CONTENT_URI,
						projectAttendees, selection, null, null);
				if (curTmp != null && curTmp.moveToFirst()) {
					do {
						TAttendees attendees = new TAttendees();
						attendees.attendeeName = curTmp.getString(curTmp
								.getColumnIndex("attendeeName"));
						attendees.attendeeEmail = curTmp.getString(curTmp
								.getColumnIndex("attendeeEmail"));
						attendees.setId(curTmp.getLong(curTmp.getColumnIndex("_id")));
						item.addAttendees(attendees);
					} while (curTmp.moveToNext());
				}
				if (curTmp.isAfterLast()) {
					curTmp.close();
				}

				selection = "event_id=" + String.valueOf(id) + " AND state=0";
				curTmp = contentResolver.query(Alert_CONTENT_URI, projectAlert, selection, null, null);
				if (curTmp != null && curTmp.moveToFirst()) {
					do {
						TAlert alert = new TAlert();
						alert.alarmTime = curTmp.getString(curTmp.getColumnIndex("alarmTime"));
						alert.setId(curTmp.getLong(curTmp.getColumnIndex("_id")));
						item.addAlert(alert);
					} while (curTmp.moveToNext());
				}
				if (curTmp.isAfterLast()) {
					curTmp.close();
				}

				if (reminder != null) {
					do {
						long eventId = reminder.getLong(1); // event_id
						if (id == eventId) {
							TReminder item1 = new TReminder();
							item1.setId(reminder.getLong(0));
							long minutes = reminder.getLong(2);
							if (minutes != -1) {
								item1.minutes = String.valueOf(minutes);
							}
							item.addReminder(item1);
						} else if (id < eventId) {
							break;
						}
					} while (reminder.moveToNext());

					if (reminder.isAfterLast()) {
						reminder.close();
						reminder = null;
					}
				}

				list.add(item);

				if (list.size() >= perCount) {
					subFunc.responseSubGet(numEvent, maxTime, list
							.toArray(new CalendarEvent[0]));
					numEvent++;
					list.clear();

					if (numEvent >= maxTime) {
						cursor.close();
						if (reminder != null) {
							reminder.close();
						}
						return true;
					}
				}
			} while (cursor.moveToNext());
		}

		// Leftover events always go out as page maxTime - 1. For example, with perCount 50 and
		// maxTime 3, 120 listed events give pages 0 and 1 of 50 each and a last page 2 of 20. If
		// nothing is left over and fewer than maxTime pages were sent (events were skipped), a null
		// last page is sent instead.
		if (list.size() > 0) {
			subFunc.responseSubGet(maxTime - 1, maxTime, list
					.toArray(new CalendarEvent[0]));
			list.clear();
		} else if (numEvent < maxTime) {
			subFunc.responseSubGet(maxTime - 1, maxTime, null);
		}

		cursor.close();
		if (reminder != null) {
			reminder.close();
		}

		return true;
	}

	@Override
	public CalendarEvent[] query() {
		ArrayList<CalendarEvent> list = null;

		HashMap<Long, Calendarinfo> calendars = queryCalender();
		if (calendars == null) {
			return null;
		}

		String[] projection = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			projection = new String[] { "_id", "_sync_account",
					"_sync_account_type", "calendar_id", // 3
					"title", "eventLocation", "description", "eventStatus", // 7
					"dtstart", "dtend", "allDay", "visibility", // 11
					"hasAlarm", "rrule", "duration", "eventTimezone", // 15
					"transparency", "_sync_id", "originalEvent",
					"originalInstanceTime" };
		} else {
			projection = new String[] { "_id", "calendar_id", "title",
					"eventLocation", "description", "eventStatus",
					// 7
					"dtstart", "dtend", "allDay", "accessLevel", // 11
					"hasAlarm", "rrule", "duration", "eventTimezone", // 15
					"availability", "_sync_id", "original_id",
					"originalInstanceTime" };
		}

		Cursor cursor = null;
		try {
			cursor = contentResolver.query(Event_CONTENT_URI, projection, "deleted=0",
					null, "_id");
		} catch (Exception e) {
		}

		if (cursor == null) {
			try {
				cursor = contentResolver.query(Event_CONTENT_URI, projection, null,
						null, "_id");
			} catch (Exception e) {
			}
		}

		// Returns null when neither the filtered nor the unfiltered event query gives a cursor.
		if (cursor == null) {
			return null;
		}

		// An empty event table leaves list null, so the caller gets null rather than an empty
		// array.
		if (cursor.moveToFirst()) {
			final int count = cursor.getCount();
			list = new ArrayList<CalendarEvent>(count);

			// 获取提醒信息
			Cursor reminder = null;
			String[] projectionReminder = new String[] {//
			"_id", "event_id", "minutes" };
			reminder = contentResolver.query(Reminder_CONTENT_URI,
					projectionReminder, null, null, "event_id");
			if (!reminder.moveToFirst()) {
				reminder.close();
				reminder = null;
			}

			final String[] projectAttendees = new String[] { "attendeeName", // 0
					"attendeeEmail", // 1
					"_id" };// 2

			final String[] projectAlert = new String[] { "alarmTime", // 0
					"_id" };// 1
			
			Cursor curTmp = null;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				do {
					long calendarId = cursor.getLong(3);
					Calendarinfo calendarinfo = calendars.get(calendarId);
					String calendarName = calendarinfo == null ? null : calendarinfo.name;

					if (calendarName == null) {
						continue;
					}

					long id = cursor.getLong(0);
					CalendarEvent item = new CalendarEvent();
					item.setId(id);
					item.account = cursor.getString(1);
					item.account_type = cursor.getString(2);
					item.calendarId = String.valueOf(calendarId);
					item.calendarName = calendarName;
					item.title = cursor.getString(4);
					item.location = cursor.getString(5);
					item.description = cursor.getString(6);
					item.status = cursor.getString(7);
					item.dtstart = cursor.getString(8);
					item.dtend = cursor.getString(9);
					item.all_day = cursor.getString(10);
					item.visibility = cursor.getString(11);
					item.hasAlarm = cursor.getString(12);
					item.rrule = cursor.getString(13);
					item.duration = cursor.getString(14);
					item.timeZone = cursor.getString(15);
					item.transparency = cursor.getString(16);
					item.syncId = cursor.getString(17);
					item.originalId = cursor.getString(18);
					item.originalInstanceTime = cursor.getString(19);

					String selection = "event_id=" + String.valueOf(id);
					curTmp = contentResolver.query(Attendees_CONTENT_URI,
							projectAttendees, selection, null, null);
					if (curTmp != null && curTmp.moveToFirst()) {
						do {
							TAttendees attendees = new TAttendees();
							attendees.attendeeName = curTmp.getString(curTmp
									.getColumnIndex("attendeeName"));
							attendees.attendeeEmail = curTmp.getString(curTmp
									.getColumnIndex("attendeeEmail"));
							attendees.setId(curTmp.getLong(curTmp.getColumnIndex("_id")));
							item.addAttendees(attendees);
						} while (curTmp.moveToNext());
					}
					if (curTmp.isAfterLast()) {
						curTmp.close();
					}

					selection = "event_id=" + String.valueOf(id) + " AND state=0";
					curTmp = contentResolver.query(Alert_CONTENT_URI, projectAlert, selection, null, null);
					if (curTmp != null && curTmp.moveToFirst()) {
						do {
							TAlert alert = new TAlert();
							alert.alarmTime = curTmp.getString(curTmp.getColumnIndex("alarmTime"));
							alert.setId(curTmp.getLong(curTmp.getColumnIndex("_id")));
							item.addAlert(alert);
						} while (curTmp.moveToNext());
					}
					if (curTmp.isAfterLast()) {
						curTmp.close();
					}

					if (reminder != null) {
						do {
							long eventId = reminder.getLong(1); // event_id
							if (id == eventId) {
								TReminder item1 = new TReminder();
								item1.setId(reminder.getLong(0));
								long minutes = reminder.getLong(2);
								if (minutes != -1) {
									item1.minutes = String.valueOf(minutes);
								}
								item.addReminder(item1);
							} else if (id < eventId) {
								break;
							}
						} while (reminder.moveToNext());

						if (reminder.isAfterLast()) {
							reminder.close();
							reminder = null;
						}
					}

					list.add(item);
				} while (cursor.moveToNext());
			} else {
				do {
					long calendarId = cursor.getLong(1);
					Calendarinfo calendarinfo = calendars.get(calendarId);
					String calendarName = calendarinfo == null ? null : calendarinfo.name;

					if (calendarName == null) {
						continue;
					}

					long id = cursor.getLong(0);
					CalendarEvent item = new CalendarEvent();
					item.setId(id);
					item.account = calendarinfo.syncAccount;
					item.account_type = calendarinfo.syncAccountType;
					item.calendarId = String.valueOf(calendarId);
					item.calendarName = calendarName;
					item.title = cursor.getString(2);
					item.location = cursor.getString(3);
					item.description = cursor.getString(4);
					item.status = cursor.getString(5);
					item.dtstart = cursor.getString(6);
					item.dtend = cursor.getString(7);
					item.all_day = cursor.getString(8);
					item.visibility = cursor.getString(9);
					item.hasAlarm = cursor.getString(10);
					item.rrule = cursor.getString(11);
					item.duration = cursor.getString(12);
					item.timeZone = cursor.getString(13);
					item.transparency = cursor.getString(14);
					item.syncId = cursor.getString(15);
					item.originalId = cursor.getString(16);
					item.originalInstanceTime = cursor.getString(17);

					String selection = "event_id=" + String.valueOf(id);
					curTmp = contentResolver.query(Attendees_CONTENT_URI,
							projectAttendees, selection, null, null);
					if (curTmp != null && curTmp.moveToFirst()) {
						do {
							TAttendees attendees = new TAttendees();
							attendees.attendeeName = curTmp.getString(curTmp
									.getColumnIndex("attendeeName"));
							attendees.attendeeEmail = curTmp.getString(curTmp
									.getColumnIndex("attendeeEmail"));
							attendees.setId(curTmp.getLong(curTmp.getColumnIndex("_id")));
							item.addAttendees(attendees);
						} while (curTmp.moveToNext());
					}
					if (curTmp.isAfterLast()) {
						curTmp.close();
					}

					selection = "event_id=" + String.valueOf(id) + " AND state=0";
					curTmp = contentResolver.query(Alert_CONTENT_URI, projectAlert, selection, null, null);
					if (curTmp != null && curTmp.moveToFirst()) {
						do {
							TAlert alert = new TAlert();
							alert.alarmTime = curTmp.getString(curTmp.getColumnIndex("alarmTime"));
							alert.setId(curTmp.getLong(curTmp.getColumnIndex("_id")));
							item.addAlert(alert);
						} while (curTmp.moveToNext());
					}
					if (curTmp.isAfterLast()) {
						curTmp.close();
					}

					if (reminder != null) {
						do {
							long eventId = reminder.getLong(1); // event_id
							if (id == eventId) {
								TReminder item1 = new TReminder();
								item1.setId(reminder.getLong(0));
								long minutes = reminder.getLong(2);
								if (minutes != -1) {
									item1.minutes = String.valueOf(minutes);
								}
								item.addReminder(item1);
							} else if (id < eventId) {
								break;
							}
						} while (reminder.moveToNext());

						if (reminder.isAfterLast()) {
							reminder.close();
							reminder = null;
						}
					}

					list.add(item);
				} while (cursor.moveToNext());
			}

			if (reminder != null) {
				reminder.close();
			}
		}

		cursor.close();

		return list == null ? null : list.toArray(new CalendarEvent[0]);
	}

	private void updateTo(ContentValues values, ITarget.CalendarEvent item) {
		// Before Ice Cream Sandwich the legacy column names are used. From Ice Cream Sandwich on,
		// visibility maps to accessLevel, transparency to availability, and originalId to
		// original_id. The account is not written there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			updateColumn(values, "_sync_account", item.account);
			updateColumn(values, "_sync_account_type", item.account_type);
			updateColumn(values, "visibility", item.visibility);
			updateColumn(values, "transparency", item.transparency);
			updateColumn(values, "originalEvent", item.originalId);
		} else {
			updateColumn(values, "accessLevel", item.visibility);
			updateColumn(values, "availability", item.transparency);
			updateColumn(values, "original_id", item.originalId);
		}

		updateColumn(values, "originalInstanceTime", item.originalInstanceTime);
		updateColumn(values, "calendar_id", item.calendarId);
		updateColumn(values, "title", item.title);
		updateColumn(values, "eventLocation", item.location);
		updateColumn(values, "description", item.description);
		updateColumn(values, "eventStatus", item.status);
		updateColumn(values, "dtstart", item.dtstart);

		// A repeating event stores duration instead of dtend. A one-off event with no end gets
		// dtend = dtstart, which makes it zero-length.
		if (item.rrule == null) {
			if (item.dtend == null) {
				updateColumn(values, "dtend", item.dtstart);
			} else {
				updateColumn(values, "dtend", item.dtend);
			}
		} else {
			updateColumn(values, "duration", item.duration);
		}

		updateColumn(values, "allDay", item.all_day);
		updateColumn(values, "hasAlarm", item.hasAlarm);
		updateColumn(values, "rrule", item.rrule);

		// An event without a time zone is written in the device's default zone, for example
		// "Europe/Berlin".
		if (item.timeZone != null) {
			updateColumn(values, "eventTimezone", item.timeZone);
		} else {
			TimeZone tz = TimeZone.getDefault();
			String id = tz.getID();
			updateColumn(values, "eventTimezone", id);
		}
	}

	/**
	 * Picks the lowest-_id visible calendar whose display name is set and does not end in ".com",
	 * falls back to the first visible calendar, and returns -1 when none is visible. Before Ice
	 * Cream Sandwich the legacy column names are used, and a selected calendar counts as visible.
	 */
	private long seekInternalCalendar() {
		Uri uri = Uri.parse("content://" + Calendar_AUTHORITY + "/calendars");
		String[] projection = { "_id", "calendar_displayName" };
		String selection = "visible=1";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			projection = new String[] { "_id", "displayName" };
			selection = "selected=1";
		}
		Cursor cur = contentResolver
				.query(uri, projection, selection, null, "_id");
		long calID = -1;
		if (cur.moveToFirst()) {
			do {
				String name = cur.getString(1);
				if (name != null && !name.endsWith(".com")) {
					calID = cur.getLong(0);
					break;
				}
			} while (cur.moveToNext());
			if (calID == -1 && cur.moveToFirst()) {
				calID = cur.getLong(0);
			}
		}

		cur.close();

		return calID;
	}

	@Override
	public int insert(CalendarEvent item) {
		// The count is 1 for the event plus 1 for each reminder, attendee and alert row stored. It
		// stays 0 if the event row itself was not inserted.
		int count = 0;

		ContentValues values = new ContentValues();
		// An event with no calendar goes into the calendar chosen here. If none is found,
		// calendarId stays null.
		if (item.calendarId == null) {
			long calID = seekInternalCalendar();
			if (calID != -1) {
				item.calendarId = String.valueOf(calID);
			}
		}
		updateTo(values, item);

		if (values.size() > 0) {
			Uri uri = contentResolver.insert(Event_CONTENT_URI, values);

			if (uri != null) {
				count++;
				long id = ContentUris.parseId(uri);
				item.setId(id);
				item.state = EIState.insert;

				// The child managers clear values and reuse it, so the event's columns are gone
				// after this point.
				if (item.reminders != null) {
					for (TReminder item1 : item.reminders) {
						count += reminderMgr.insert(id, item1, values);
					}
				}

				if (item.attendees != null) {
					for (TAttendees item1 : item.attendees) {
						count += attendeesMgr.insert(id, item1, values);
					}
				}

				if (item.alert != null) {
					for (TAlert item1 : item.alert) {
						count += alertMgr.insert(id, item1, values, item);
					}
				}
			}
		}

		return count;
	}

	@Override
	public int update(CalendarEvent item) {
		int count = 0;

		if (item.getId() == null) {
			return count;
		}

		ContentValues values = new ContentValues();
		updateTo(values, item);

		if (values.size() > 0) {
			long eventId = item.getId_long();
			Uri uri = ContentUris.withAppendedId(Event_CONTENT_URI, eventId);
			count = contentResolver.update(uri, values, null, null);

			// Child rows are changed only when the event row itself was updated. States other than
			// insert, update and delete are left alone.
			if (count > 0 && item.reminders != null) {
				for (TReminder item1 : item.reminders) {
					switch (item1.state) {
					case insert:
						count += reminderMgr.insert(eventId, item1, values);
						break;
					case update:
						count += reminderMgr.update(item1, values);
						break;
					case delete:
						count += reminderMgr.delete(item1);
						break;
					}
				}
			}

			if (count > 0 && item.attendees != null) {
				for (TAttendees item1 : item.attendees) {
					switch (item1.state) {
					case insert:
						count += attendeesMgr.insert(eventId, item1, values);
						break;
					case update:
						count += attendeesMgr.update(item1, values);
						break;
					case delete:
						count += attendeesMgr.delete(item1);
						break;
					}
				}
			}

			if (count > 0 && item.alert != null) {
				for (TAlert item1 : item.alert) {
					switch (item1.state) {
					case insert:
						count += alertMgr.insert(eventId, item1, values, item);
						break;
					case update:
						count += alertMgr.update(item1, values);
						break;
					case delete:
						count += alertMgr.delete(item1);
						break;
					}
				}
			}
		}

		return count;
	}

	@Override
	public int delete(CalendarEvent item) {
		int count = 0;

		// Only the event row is deleted here. Its reminders, attendees and alerts are not touched
		// by this method.
		if (item.getId() != null) {
			long eventId = item.getId_long();
			Uri uri = ContentUris.withAppendedId(Event_CONTENT_URI, eventId);
			count = contentResolver.delete(uri, null, null);
		}

		return count;
	}

	@Override
	public int deleteAll() {
		int count = 0;

		try {
			// "_id>0" matches every event. If the bulk delete throws, each event is deleted by its
			// own Uri, and the count is then the number of rows tried, not the number the provider
			// reported.
			count = contentResolver.delete(Event_CONTENT_URI, "_id>0", null);
		} catch (Exception e) {
			Cursor cursor = null;
			String[] projection = new String[] { "_id" };
			cursor = contentResolver.query(Event_CONTENT_URI, projection, null,
					null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					count = 0;
					do {
						Uri uri = ContentUris.withAppendedId(
								Event_CONTENT_URI, cursor.getLong(0));
						contentResolver.delete(uri, null, null);
						count++;
					} while (cursor.moveToNext());
				}
			}
		}

		return count;
	}

	@Override
	public int deletes(CalendarEvent[] items) {

		return 0;
	}

	private class ReminderMgr {
		/**
		 * Returns 1 when a reminder row was stored, and also records the new id and the insert
		 * state on the item.
		 */
		public int insert(long eventId, TReminder item, ContentValues values) {
			values.clear();
			updateColumn(values, "minutes", item.minutes);

			if (values.size() > 0) {
				int count = 1;
				values.put("event_id", eventId);
				// Method 1 is written for every reminder. The item's method is not read.
				values.put("method", 1);
				Uri uri = contentResolver.insert(Reminder_CONTENT_URI, values);
				if (uri != null) {
					long id = ContentUris.parseId(uri);
					item.setId(id);
					item.state = EIState.insert;

					return count;
				}
			}

			return 0;
		}

		public int update(TReminder item, ContentValues values) {
			if (item.getId() != null) {
				values.clear();
				updateColumn(values, "minutes", item.minutes);

				if (values.size() > 0) {
					long id = item.getId_long();
					Uri uri = ContentUris.withAppendedId(Reminder_CONTENT_URI, id);
					return contentResolver.update(uri, values, null, null);
				}
			}

			return 0;
		}

		public int delete(TReminder item) {
			int count = 0;

			if (item.getId() != null) {
				long id = item.getId_long();
				Uri uri = ContentUris.withAppendedId(Reminder_CONTENT_URI, id);

				count = contentResolver.delete(uri, null, null);
			}

			return count;
		}
	}

	private class AttendeesMgr {
		public int insert(long eventId, TAttendees item, ContentValues values) {
			values.clear();
			updateColumn(values, "attendeeName", item.attendeeName);
			updateColumn(values, "attendeeEmail", item.attendeeEmail);

			if (values.size() > 0) {
				values.put("event_id", eventId);
				Uri uri = contentResolver.insert(Attendees_CONTENT_URI, values);
				if (uri != null) {
					long id = ContentUris.parseId(uri);
					item.setId(id);
					item.state = EIState.insert;

					return 1;
				}
			}

			return 0;
		}

		public int update(TAttendees item, ContentValues values) {
			if (item.getId() != null) {
				values.clear();
				updateColumn(values, "attendeeName", item.attendeeName);
				updateColumn(values, "attendeeEmail", item.attendeeEmail);

				if (values.size() > 0) {
					long id = item.getId_long();
					Uri uri = ContentUris.withAppendedId(Attendees_CONTENT_URI, id);
					return contentResolver.update(uri, values, null, null);
				}
			}
			return 0;
		}

		public int delete(TAttendees item) {
			int count = 0;

			if (item.getId() != null) {
				long id = item.getId_long();
				Uri uri = ContentUris.withAppendedId(Attendees_CONTENT_URI, id);

				count = contentResolver.delete(uri, null, null);
			}

			return count;
		}
	}

	private class AlertMgr {
		/**
		 * The alert copies begin and end from its parent event and is stamped with the current
		 * time as its creation time.
		 */
		public int insert(long eventId, TAlert item, ContentValues values, CalendarEvent parent) {
			values.clear();
			updateColumn(values, "alarmTime", item.alarmTime);
			// State 0 matches the "state=0" filter used when alerts are read back, so the new
			// alert appears in later queries.
			updateColumn(values, "state", 0);
			updateColumn(values, "begin", parent.dtstart);
            updateColumn(values, "end", parent.dtend);
            updateColumn(values, "creationTime", System.currentTimeMillis());

			if (item.alarmTime != null) {
				values.put("event_id", eventId);
				Uri uri = contentResolver.insert(Alert_CONTENT_URI, values);
				if (uri != null) {
					long id = ContentUris.parseId(uri);
					item.setId(id);
					item.state = EIState.insert;

					// Set reminder
					scheduleAlarm(Long.parseLong(item.alarmTime));
					return 1;
				}
			}

			return 0;
		}

		public int update(TAlert item, ContentValues values) {
			if (item.getId() != null) {
				values.clear();
				updateColumn(values, "alarmTime", item.alarmTime);

				if (values.size() > 0) {
					long id = item.getId_long();
					Uri uri = ContentUris.withAppendedId(Alert_CONTENT_URI, id);
					return contentResolver.update(uri, values, null, null);
				}
			}
			return 0;
		}

		public int delete(TAlert item) {
			int count = 0;

			if (item.getId() != null) {
				long id = item.getId_long();
				Uri uri = ContentUris.withAppendedId(Alert_CONTENT_URI, id);

				count = contentResolver.delete(uri, null, null);
			}

			return count;
		}
	}
	
	public void scheduleAlarm(long alarmTime) {
		
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		
		Intent alarmIntent = new Intent("android.intent.action.EVENT_REMINDER");
		// The alarm time is appended to the data Uri so that alarms at different times make
		// distinct intents and do not replace each other's PendingIntent under the shared request
		// code 0. A second alarm at the same time reuses and replaces the first.
		alarmIntent.setData(ContentUris.withAppendedId(Uri.parse("content://" + Calendar_AUTHORITY),alarmTime));
		alarmIntent.putExtra("alarmTime", alarmTime);
		
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, alarmIntent, 0);
		
		// RTC_WAKEUP takes alarmTime as wall-clock milliseconds and wakes the device when it
		// fires.
		am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
	}
}
