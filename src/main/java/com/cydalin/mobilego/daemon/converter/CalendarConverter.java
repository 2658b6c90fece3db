/*
 * Translates calendar records between ITarget.CalendarEvent objects and XML elements through
 * XStream's streaming reader and writer. marshal opens either a calendar or an event element,
 * writes the id through the inherited writeIdItem, writes one child per scalar field via
 * insertNode, then adds the optional reminder, attendees and alert groups. unmarshal walks the
 * children of the current element and dispatches on their names back into the same fields. The
 * three list groups share one shape: a wrapper element holding item children, with per-item values
 * carried as text or attributes, and each write helper has a matching read helper.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITarget.TAlert;
import com.cydalin.mobilego.daemon.target.ITarget.TAttendees;
import com.cydalin.mobilego.daemon.target.ITarget.TReminder;

import java.util.ArrayList;

public class CalendarConverter extends BaseConverter {

	@Override
	public void marshal(Object object, HierarchicalStreamWriter writer, MarshallingContext context) {
		// canConvert below limits this converter to CalendarEvent and its subclasses, so the cast
		// holds for objects XStream routes here.
		ITarget.CalendarEvent calendarEvent = (ITarget.CalendarEvent) object;

		// A record without a calendar id describes a calendar itself rather than an event
		if (calendarEvent.calendarId == null) {
			writer.startNode("calendar");
		} else {
			writer.startNode("event");
		}

		// Called straight after startNode so that whatever it writes comes before every child node
		// below; an XStream writer accepts attributes only before children.
		writeIdItem(calendarEvent, writer);

		// These calendar-level fields are written for both element kinds, and each value goes to
		// insertNode as it is, null included.
		insertNode("accountname", calendarEvent.account, writer);
		insertNode("accounttype", calendarEvent.account_type, writer);
		insertNode("visible", calendarEvent.visible, writer);
		insertNode("calendar_access_level", calendarEvent.calendarAccessLevel, writer);
		insertNode("can_modify_timezone", calendarEvent.canModifyTimeZone, writer);
		insertNode("can_organizer_respond", calendarEvent.canOrganizerRespond, writer);
		insertNode("sync_events", calendarEvent.syncEvents, writer);
		insertNode("ca_name", calendarEvent.caName, writer);
		insertNode("owner_account", calendarEvent.ownerAccount, writer);

		insertNode("calendarid", calendarEvent.calendarId, writer);
		insertNode("calendarname", calendarEvent.calendarName, writer);
		insertNode("name", calendarEvent.title, writer);
		insertNode("place", calendarEvent.location, writer);
		insertNode("desc", calendarEvent.description, writer);
		insertNode("starttime", calendarEvent.dtstart, writer);
		insertNode("endtime", calendarEvent.dtend, writer);
		insertNode("allday", calendarEvent.all_day, writer);
		insertNode("status", calendarEvent.status, writer);
		insertNode("visibility", calendarEvent.visibility, writer);
		insertNode("hasalarm", calendarEvent.hasAlarm, writer);
		insertNode("rrule", calendarEvent.rrule, writer);
		insertNode("duration", calendarEvent.duration, writer);
		insertNode("timezone", calendarEvent.timeZone, writer);

		insertNode("transparency", calendarEvent.transparency, writer);

		insertNode("syncid", calendarEvent.syncId, writer);
		insertNode("originalid", calendarEvent.originalId, writer);
		insertNode("originalinstancetime", calendarEvent.originalInstanceTime, writer);

		// The groups come last, and each writes nothing when its list is null or empty, so a
		// record without reminders has no reminder element at all.
		writeReminders(calendarEvent.reminders, "reminder", writer);
		writeAttendees(calendarEvent.attendees, "attendees", writer);
		writeAlert(calendarEvent.alert, "alert", writer);

		// Closes the calendar or event element; each helper above closes every node it opens
		// before returning.
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

		ITarget.CalendarEvent calendarEvent = new ITarget.CalendarEvent();
		// The id is taken from the current element before its children are visited; an id child,
		// if present, is applied later through setId and so replaces whatever was set here.
		readIdItem(reader, calendarEvent);

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			// The text is read before the branch so each scalar case can reuse it; the list cases
			// ignore it and descend into their item children instead.
			String contents = reader.getValue();

			if ("id".equals(nodeName)) {
				calendarEvent.setId(reader.getValue());
			} else if ("accountname".equals(nodeName)) {
				calendarEvent.account = contents;
			} else if ("accounttype".equals(nodeName)) {
				calendarEvent.account_type = contents;
			} else if ("visible".equals(nodeName)) {
				calendarEvent.visible = contents;
			} else if ("calendar_access_level".equals(nodeName)) {
				calendarEvent.calendarAccessLevel = contents;
			} else if ("can_modify_timezone".equals(nodeName)) {
				calendarEvent.canModifyTimeZone = contents;
			} else if ("can_organizer_respond".equals(nodeName)) {
				calendarEvent.canOrganizerRespond = contents;
			} else if ("sync_events".equals(nodeName)) {
				calendarEvent.syncEvents = contents;
			} else if ("ca_name".equals(nodeName)) {
				calendarEvent.caName = contents;
			} else if ("owner_account".equals(nodeName)) {
				calendarEvent.ownerAccount = contents;
			} else if ("calendarid".equals(nodeName)) {
				// calendarId stays null unless this child appears, and marshal uses that null to
				// write a calendar element rather than an event.
				calendarEvent.calendarId = contents;
			} else if ("calendarname".equals(nodeName)) {
				calendarEvent.calendarName = contents;
			} else if ("name".equals(nodeName)) {
				calendarEvent.title = contents;
			} else if ("place".equals(nodeName)) {
				calendarEvent.location = contents;
			} else if ("desc".equals(nodeName)) {
				calendarEvent.description = contents;
			} else if ("starttime".equals(nodeName)) {
				calendarEvent.dtstart = contents;
			} else if ("endtime".equals(nodeName)) {
				calendarEvent.dtend = contents;
			} else if ("allday".equals(nodeName)) {
				calendarEvent.all_day = contents;
			} else if ("status".equals(nodeName)) {
				calendarEvent.status = contents;
			} else if ("visibility".equals(nodeName)) {
				calendarEvent.visibility = contents;
			} else if ("hasalarm".equals(nodeName)) {
				calendarEvent.hasAlarm = contents;
			} else if ("rrule".equals(nodeName)) {
				calendarEvent.rrule = contents;
			} else if ("originalid".equals(nodeName)) {
				calendarEvent.originalId = contents;
			} else if ("originalinstancetime".equals(nodeName)) {
				calendarEvent.originalInstanceTime = contents;
			} else if ("duration".equals(nodeName)) {
				calendarEvent.duration = contents;
			} else if ("timezone".equals(nodeName)) {
				calendarEvent.timeZone = contents;
			} else if ("reminder".equals(nodeName)) {
				calendarEvent.reminders = readReminders(reader);
			} else if ("attendees".equals(nodeName)) {
				calendarEvent.attendees = readAttendees(reader);
			} else if ("alert".equals(nodeName)) {
				calendarEvent.alert = readAlert(reader);
			} else if ("transparency".equals(nodeName)) {
				calendarEvent.transparency = contents;
			}

			// Every moveDown needs this matching moveUp, including children whose names match no
			// branch, or the reader would stay inside the child.
			reader.moveUp();
		}

		return calendarEvent;
	}

	@Override
	public boolean canConvert(Class clazz) {
		// isAssignableFrom accepts CalendarEvent and any subclass.
		return ITarget.CalendarEvent.class.isAssignableFrom(clazz);
	}

	/**
	 * Each reminder becomes an item element whose text is its minutes value; with null minutes the
	 * item carries only what writeIdItem writes. Example: reminders with minutes 10 and 30 give
	 * one reminder element holding two items with texts 10 and 30.
	 */
	private void writeReminders(ArrayList<TReminder> reminders, String nodeName, HierarchicalStreamWriter writer) {
		if (reminders == null || reminders.size() == 0)
			return;

		writer.startNode(nodeName);
		for (TReminder reminder : reminders) {
			writer.startNode("item");
			writeIdItem(reminder, writer);

			if (reminder.minutes != null) {
				writer.setValue(reminder.minutes);
			}
			writer.endNode();
		}
		writer.endNode();
	}

	/**
	 * Children not named item are skipped; each item's text becomes minutes, matching the writer's
	 * format. Returns null rather than an empty list when no item was found.
	 */
	private ArrayList<TReminder> readReminders(HierarchicalStreamReader reader) {
		ArrayList<TReminder> reminders = new ArrayList<ITarget.TReminder>();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if ("item".equals(reader.getNodeName())) {
				TReminder reminder = new TReminder();
				readIdItem(reader, reminder);
				reminder.minutes = reader.getValue();
				reminders.add(reminder);
			}
			reader.moveUp();
		}

		return (reminders.size() == 0 ? null : reminders);
	}

	/**
	 * Name and email come from attributes of each item, not child elements. The writer always
	 * emits both, using empty strings for null, so a name that was null when written reads back as
	 * an empty string.
	 */
	private ArrayList<TAttendees> readAttendees(HierarchicalStreamReader reader) {
		ArrayList<TAttendees> attendees = new ArrayList<ITarget.TAttendees>();

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if ("item".equals(reader.getNodeName())) {
				TAttendees attendee = new TAttendees();
				readIdItem(reader, attendee);

				attendee.attendeeName = reader.getAttribute("name");
				attendee.attendeeEmail = reader.getAttribute("email");

				attendees.add(attendee);
			}
			reader.moveUp();
		}

		return (attendees.size() == 0 ? null : attendees);
	}

	/**
	 * Skips the whole group for a null or empty list, mirroring readAttendees returning null for
	 * no items.
	 */
	private void writeAttendees(ArrayList<TAttendees> attendees, String nodeName, HierarchicalStreamWriter writer) {
		if (attendees == null || attendees.size() == 0)
			return;

		writer.startNode(nodeName);

		for (TAttendees attendee : attendees) {
			writer.startNode("item");

			writeIdItem(attendee, writer);
			// Both attributes are written on every item, falling back to an empty string when the
			// field is null.
			if (attendee.attendeeName != null) {
				writer.addAttribute("name", attendee.attendeeName);
			} else {
				writer.addAttribute("name", "");
			}
			if (attendee.attendeeEmail != null) {
				writer.addAttribute("email", attendee.attendeeEmail);
			} else {
				writer.addAttribute("email", "");
			}
			writer.endNode();
		}

		writer.endNode();
	}

	/**
	 * Same item scan as readReminders, with the alert time taken from the alarmtime attribute;
	 * returns null when no item children exist.
	 */
	private ArrayList<TAlert> readAlert(HierarchicalStreamReader reader) {
		ArrayList<TAlert> malerts = new ArrayList<ITarget.TAlert>();

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if ("item".equals(reader.getNodeName())) {
				TAlert alert = new TAlert();
				readIdItem(reader, alert);
				alert.alarmTime = reader.getAttribute("alarmtime");
				malerts.add(alert);
			}

			reader.moveUp();
		}

		return (malerts.size() == 0 ? null : malerts);
	}

	/**
	 * Each alert becomes an item whose alarmtime attribute is always present, empty when the field
	 * is null.
	 */
	private void writeAlert(ArrayList<TAlert> malerts, String nodeName, HierarchicalStreamWriter writer) {
		if (malerts == null || malerts.size() == 0)
			return;

		writer.startNode(nodeName);

		for (TAlert malert : malerts) {
			writer.startNode("item");

			writeIdItem(malert, writer);
			if (malert.alarmTime != null) {
				writer.addAttribute("alarmtime", malert.alarmTime);
			} else {
				writer.addAttribute("alarmtime", "");
			}
			writer.endNode();
		}

		writer.endNode();
	}
}
