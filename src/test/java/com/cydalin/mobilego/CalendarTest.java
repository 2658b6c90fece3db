/*
 * Tests events, calendars, bookmarks and alarms by sending XML iq requests through a Desktop
 * session and matching the replies by substring or by a dotall regex. Every test opens its own
 * Desktop in try-with-resources and calls session before any request. Requests are either set
 * queries built by set or get queries written out in full. The phone hands out ids from 1 in
 * insertion order, and each add reply maps the desktop's oldid to the new id. A paged list sends
 * its later parts as separate iq replies with the same id, and await collects them.
 */
package com.cydalin.mobilego;

import android.content.Intent;
import android.provider.AlarmClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** D1-D4: events, calendars, bookmarks and alarms through a desktop session. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * Puts an action and a body inside a query of one namespace; for example, set("event",
     * "remove", "") gives a query holding only the remove action.
     */
    private static String set(String ns, String action, String body) {
        return "<query ns=\"" + ns + "\"><action>" + action + "</action>" + body + "</query>";
    }

    /**
     * Adds a calendar whose ca_name and calendarname are both name and whose desktop id is "c"
     * plus the request id, so each call needs a fresh id.
     */
    private static String addCalendar(Desktop d, String id, String name) throws Exception {
        return d.iq("set", id, set("calendar", "add", "<calendar id=\"c" + id + "\"><ca_name>" + name
                + "</ca_name><calendarname>" + name + "</calendarname></calendar>"));
    }

    /**
     * Adds an event with a fixed start time and one reminder of the given minutes; calendar is the
     * phone's calendar id as text.
     */
    private static String addEvent(Desktop d, String id, String calendar, String name, String minutes) throws Exception {
        return d.iq("set", id, set("event", "add", "<event id=\"e" + id + "\"><calendarid>" + calendar
                + "</calendarid><name>" + name + "</name><starttime>1700000000000</starttime>"
                + "<reminder><item id=\"r" + id + "\">" + minutes + "</item></reminder></event>"));
    }

    @Test
    public void eventsAreAddedListedUpdatedAndRemoved() throws Exception {
        // The first event and its first reminder both get phone id 1, and the reply echoes e1 and
        // r1 as oldid.
        try (Desktop d = new Desktop()) {
            d.session();
            addCalendar(d, "1", "Work");
            String add = d.iq("set", "2", set("event", "add", "<event id=\"e1\"><calendarid>1</calendarid>"
                    + "<name>Meet</name><place>Room</place><starttime>1700000000000</starttime>"
                    + "<endtime>1700003600000</endtime><reminder><item id=\"r1\">10</item></reminder>"
                    + "<attendees><item id=\"a1\" name=\"Ann\" email=\"ann@x.org\"/></attendees>"
                    + "<alert><item id=\"l1\" alarmtime=\"1699999400000\"/></alert></event>"));
            assertTrue(add, add.contains("<event oldid=\"e1\" id=\"1\">") && add.contains("<item oldid=\"r1\" id=\"1\"/>"));
            // The length action counts events without listing them.
            assertTrue(d.iq("get", "3", "<query ns=\"event\"><action>length</action></query>").contains("<length>1</length>"));
            String list = d.iq("get", "4", "<query ns=\"event\"/>");
            // The listing puts the calendar's name before the event's name and place; (?s) lets .*
            // cross line breaks.
            assertTrue(list, list.matches("(?s).*<calendarname>Work</calendarname>\\s*<name>Meet</name>\\s*<place>Room</place>.*"
                    + "<reminder>\\s*<item id=\"1\">10</item>.*name=\"Ann\" email=\"ann@x.org\".*alarmtime=\"1699999400000\".*"));

            // Item states drive the update: "=" changes reminder 1 from 10 to 15 in place, and "+"
            // adds a reminder that takes the next id, 2.
            String update = d.iq("set", "5", set("event", "update", "<event id=\"1\"><name>Moved</name>"
                    + "<starttime>1700000000000</starttime><reminder><item id=\"1\" state=\"=\">15</item>"
                    + "<item id=\"n\" state=\"+\">5</item></reminder></event>"));
            assertTrue(update, update.contains("type=\"response\""));
            list = d.iq("get", "6", "<query ns=\"event\"/>");
            assertTrue(list, list.matches("(?s).*<name>Moved</name>.*<item id=\"1\">15</item>\\s*<item id=\"2\">5</item>.*"));
            // An event id the phone lacks gives an error reply containing "set nothing" instead of
            // a response.
            assertTrue(d.iq("set", "7", set("event", "update", "<event id=\"99\"><name>x</name></event>")).contains("set nothing"));

            // A second event keeps one row alive after event 1 goes, so the remove-all step below
            // has something to delete.
            addEvent(d, "8", "1", "Other", "1");
            assertTrue(d.iq("set", "9", set("event", "remove", "<event id=\"1\"/>")).contains("type=\"response\""));
            // Removing an id that is already gone reports set nothing.
            assertTrue(d.iq("set", "10", set("event", "remove", "<event id=\"1\"/>")).contains("set nothing"));
            assertTrue(d.iq("get", "11", "<query ns=\"event\"><action>length</action></query>").contains("<length>1</length>"));
            // A remove with no event element deletes every remaining event, and the length falls
            // from 1 to 0.
            assertTrue(d.iq("set", "12", set("event", "remove", "")).contains("type=\"response\""));
            assertTrue(d.iq("get", "13", "<query ns=\"event\"><action>length</action></query>").contains("<length>0</length>"));
        }
    }

    /** Events of a later calendar with lower ids keep their reminders, whole and paged. */
    @Test
    public void remindersFollowTheirEventsAcrossCalendarsWholeAndPaged() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            addCalendar(d, "1", "Work");
            addCalendar(d, "2", "Home");
            // Event A goes to calendar 2 yet takes event id 1, B in calendar 1 takes id 2 and C
            // takes id 3; their reminders take ids 1 to 3 in the same order.
            addEvent(d, "3", "2", "A", "10");
            addEvent(d, "4", "1", "B", "20");
            addEvent(d, "5", "2", "C", "30");
            String whole = d.iq("get", "6", "<query ns=\"event\"/>");
            // pages of 2 (param: count<<18 | index<<13 | pages<<8 | per page)
            String page0 = d.iq("get", "7", "<query ns=\"event\" param=\"2\"/>");
            // The second part is its own iq with request id 7, matched here by that id.
            String page1 = d.await("<iq [^>]*id=\"7\".*?</iq>");
            // c0202 reads as count 3, index 0, two pages and two events in this part; splitting on
            // "<event " gives three pieces for two events.
            assertTrue(page0, page0.contains("param=\"c0202\"") && page0.split("<event ").length == 3);
            // c2201 reads as count 3, index 1 of two pages, with one event.
            assertTrue(page1, page1.contains("param=\"c2201\"") && page1.split("<event ").length == 2);
            // Both the whole list and the two pages joined must pair each event with its own
            // reminder, in id order.
            for (String s : Arrays.asList(whole, page0 + page1)) {
                assertTrue(s, s.matches("(?s).*<name>A</name>.*?<item id=\"1\">10</item>.*<name>B</name>.*?"
                        + "<item id=\"2\">20</item>.*<name>C</name>.*?<item id=\"3\">30</item>.*"));
            }
        }
    }

    /** An event without a calendar goes into the first visible calendar not named like an account. */
    @Test
    public void eventWithoutCalendarGoesToTheLocalCalendar() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // This first calendar is named like an account address, so the event must skip it even
            // though it comes first.
            addCalendar(d, "1", "me@example.com");
            addCalendar(d, "2", "Phone");
            // The event names no calendarid, and the reply must report the one chosen, 2.
            String add = d.iq("set", "3", set("event", "add", "<event id=\"e\"><name>N</name><starttime>1</starttime></event>"));
            assertTrue(add, add.contains("<calendarid>2</calendarid>"));
        }
    }

    /** A calendar without a display name is passed over, not a crash. */
    @Test
    public void eventWithoutCalendarPassesOverACalendarWithoutName() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // This calendar has no calendarname, so it has no display name.
            d.iq("set", "1", set("calendar", "add", "<calendar id=\"c1\"><ca_name>NoName</ca_name></calendar>"));
            addCalendar(d, "2", "Phone");
            String add = d.iq("set", "3", set("event", "add", "<event id=\"e\"><name>N</name><starttime>1</starttime></event>"));
            assertTrue(add, add.contains("<calendarid>2</calendarid>"));
        }
    }

    /** An event in a calendar the phone does not have is left out, whole and paged; the others are listed. */
    @Test
    public void eventOfAnUnknownCalendarIsLeftOutOfTheList() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            addCalendar(d, "1", "Work");
            // Calendar 5 was never added; this add is not checked, but the paged count below still
            // includes the event.
            addEvent(d, "2", "5", "C", "10");
            addEvent(d, "3", "1", "A", "20");
            String whole = d.iq("get", "4", "<query ns=\"event\"/>");
            assertTrue(whole, whole.contains("<name>A</name>") && !whole.contains("<name>C</name>"));
            // One event per part: 80201 reads as count 2, index 0, two pages and one event, so the
            // count includes the event left out.
            String page = d.iq("get", "5", "<query ns=\"event\" param=\"1\"/>");
            assertTrue(page, page.contains("param=\"80201\"") && page.contains("<name>A</name>") && !page.contains("<error"));
            // the last of the two parts still comes, empty
            String last = d.await("<iq [^>]*id=\"5\".*?</iq>");
            // 82200 is index 1 of two pages with zero events.
            assertTrue(last, last.contains("<response ns=\"event\" param=\"82200\"/>"));
        }
    }

    /** An alert without an alarm time is not stored; the event is. */
    @Test
    public void alertWithoutAlarmTimeIsLeftOut() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            addCalendar(d, "1", "Work");
            // The only alert item has no alarmtime attribute.
            String add = d.iq("set", "2", set("event", "add", "<event id=\"e1\"><calendarid>1</calendarid><name>A</name>"
                    + "<starttime>1700000000000</starttime><alert><item id=\"l1\"/></alert></event>"));
            // The add still succeeds and gives event id 1.
            assertTrue(add, add.contains("<event oldid=\"e1\" id=\"1\">"));
            String list = d.iq("get", "3", "<query ns=\"event\"/>");
            assertTrue(list, list.contains("<name>A</name>") && !list.contains("<alert>"));
        }
    }

    @Test
    public void calendarsAreAddedListedAndRemoved() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // This calendar names its account; the one addCalendar makes does not.
            String add = d.iq("set", "1", set("calendar", "add", "<calendar id=\"c1\"><accountname>me@x.org</accountname>"
                    + "<ca_name>Work</ca_name><calendarname>Work</calendarname></calendar>"));
            assertTrue(add, add.contains("<calendar oldid=\"c1\" id=\"1\"/>"));
            addCalendar(d, "2", "Home");
            String list = d.iq("get", "3", "<query ns=\"calendar\"/>");
            // Given an account name, a calendar lists account type LOCAL; without one, its account
            // name shows as Phone.
            assertTrue(list, list.matches("(?s).*<calendar id=\"1\">\\s*<accountname>me@x.org</accountname>\\s*"
                    + "<accounttype>LOCAL</accounttype>.*<ca_name>Work</ca_name>.*<calendar id=\"2\">\\s*"
                    + "<accountname>Phone</accountname>.*<ca_name>Home</ca_name>.*"));
            assertTrue(d.iq("set", "4", set("calendar", "remove", "<calendar id=\"2\"/>")).contains("type=\"response\""));
            // A second remove of calendar 2 finds nothing and reports set nothing.
            assertTrue(d.iq("set", "5", set("calendar", "remove", "<calendar id=\"2\"/>")).contains("set nothing"));
            list = d.iq("get", "6", "<query ns=\"calendar\"/>");
            assertTrue(list, list.contains("<calendar id=\"1\">") && !list.contains("Home"));
        }
    }

    @Test
    public void bookmarksAreAddedListedAndRemoved() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            String add = d.iq("set", "1", set("bookmark", "add", "<bookmark id=\"b1\"><title>Ex</title><url>http://ex.org/</url></bookmark>"));
            // The add reply carries both the oldid mapping and a bookmark element holding the new
            // id.
            assertTrue(add, add.contains("<bookmark oldid=\"b1\" id=\"1\">") && add.contains("<bookmark>1</bookmark>"));
            // A bookmark without an id attribute still gets the next phone id, 2.
            d.iq("set", "2", set("bookmark", "add", "<bookmark><title>Two</title><url>http://two.org/</url></bookmark>"));
            String list = d.iq("get", "3", "<query ns=\"bookmark\"/>");
            assertTrue(list, list.matches("(?s).*<bookmark id=\"1\">\\s*<title>Ex</title>\\s*<url>http://ex.org/</url>.*<bookmark id=\"2\">.*"));
            // The del action echoes the deleted bookmark in its reply.
            assertTrue(d.iq("set", "4", set("bookmark", "del", "<bookmark id=\"1\"/>")).contains("<bookmark id=\"1\">"));
            // After del, remove of the same id finds nothing.
            assertTrue(d.iq("set", "5", set("bookmark", "remove", "<bookmark id=\"1\"/>")).contains("set nothing"));
            assertFalse(d.iq("get", "6", "<query ns=\"bookmark\"/>").contains("<bookmark id=\"1\">"));
            assertTrue(d.iq("set", "7", set("bookmark", "remove", "")).contains("type=\"response\""));
            // Remove-all leaves only an empty response element in the listing.
            assertTrue(d.iq("get", "8", "<query ns=\"bookmark\"/>").contains("<response ns=\"bookmark\"/>"));
        }
    }

    @Test
    public void alarmReachesTheClockApp() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // Days 2 and 4 are sent as repeated day elements.
            String add = d.iq("set", "1", set("alarmclock", "add", "<alarmclock><day>2</day><day>4</day>"
                    + "<title>Wake</title><hour>7</hour><minutes>30</minutes></alarmclock>"));
            assertTrue(add, add.contains("<hour>7</hour>"));
            // The alarm goes to the clock app as an activity start; Robolectric's shadow
            // application records the intent so its extras can be checked.
            Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(AlarmClock.ACTION_SET_ALARM, request.getAction());
            assertEquals(7, request.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
            assertEquals(30, request.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
            assertEquals("Wake", request.getStringExtra(AlarmClock.EXTRA_MESSAGE));
            // The days arrive as an Integer list in the order they were sent.
            assertEquals(new ArrayList<>(Arrays.asList(2, 4)), request.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));
            // Removing an alarm through this namespace reports set nothing.
            assertTrue(d.iq("set", "2", set("alarmclock", "remove", "<alarmclock/>")).contains("set nothing"));
        }
    }

    /** Attendees and alerts are listed with their own row ids: removing the one listed removes that one. */
    @Test
    public void attendeesAndAlertsAreListedWithTheirOwnIds() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            addCalendar(d, "1", "Work");
            // In event 1 the two attendees take ids 1 and 2 and the two alerts take ids 1 and 2;
            // event 2's attendee and alert then take id 3 each.
            d.iq("set", "2", set("event", "add", "<event><calendarid>1</calendarid><name>A</name><starttime>1</starttime>"
                    + "<attendees><item name=\"Ann\" email=\"a@x\"/><item name=\"Bob\" email=\"b@x\"/></attendees>"
                    + "<alert><item alarmtime=\"5\"/><item alarmtime=\"6\"/></alert></event>"));
            d.iq("set", "3", set("event", "add", "<event><calendarid>1</calendarid><name>B</name><starttime>1</starttime>"
                    + "<attendees><item name=\"Cy\" email=\"c@x\"/></attendees><alert><item alarmtime=\"7\"/></alert></event>"));
            String list = d.iq("get", "4", "<query ns=\"event\"/>");
            // Ids count rows across events, not positions within one event, so event 2's single
            // attendee is 3 and not 1.
            assertTrue(list, list.contains("<item id=\"2\" name=\"Bob\"") && list.contains("<item id=\"3\" name=\"Cy\"")
                    && list.contains("<item id=\"2\" alarmtime=\"6\"/>") && list.contains("<item id=\"3\" alarmtime=\"7\"/>"));
            // Removing attendee 3 through event 2 leaves event 1's second attendee in place.
            d.iq("set", "5", set("event", "update", "<event id=\"2\"><name>B</name><starttime>1</starttime>"
                    + "<attendees><item id=\"3\" state=\"-\"/></attendees></event>"));
            list = d.iq("get", "6", "<query ns=\"event\"/>");
            assertTrue(list, list.contains("name=\"Bob\"") && !list.contains("name=\"Cy\""));
        }
    }

    /** An update adds, changes and removes an event's alerts. */
    @Test
    public void updateAddsChangesAndRemovesAlerts() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            addCalendar(d, "1", "Work");
            addEvent(d, "2", "1", "A", "10");
            // Shared start of each update; every step appends one alert item and closes the
            // elements.
            String event = "<event id=\"1\"><name>A</name><starttime>1700000000000</starttime><alert>";
            // "+" adds an alert, which takes id 1.
            d.iq("set", "3", set("event", "update", event + "<item id=\"n\" state=\"+\" alarmtime=\"1699999400000\"/></alert></event>"));
            assertTrue(d.iq("get", "4", "<query ns=\"event\"/>").contains("<item id=\"1\" alarmtime=\"1699999400000\"/>"));
            // "=" replaces the alarm time of alert 1.
            d.iq("set", "5", set("event", "update", event + "<item id=\"1\" state=\"=\" alarmtime=\"1699999000000\"/></alert></event>"));
            assertTrue(d.iq("get", "6", "<query ns=\"event\"/>").contains("<item id=\"1\" alarmtime=\"1699999000000\"/>"));
            // "-" deletes alert 1, so no alarmtime is left in the listing.
            d.iq("set", "7", set("event", "update", event + "<item id=\"1\" state=\"-\"/></alert></event>"));
            assertFalse(d.iq("get", "8", "<query ns=\"event\"/>").contains("alarmtime"));
        }
    }

    @Test
    public void clockAppSetsEachAlarmAndTheOneDueNextIsListed() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // Two alarms are set; the listing shows only the one due next.
            d.iq("set", "1", set("alarmclock", "add", "<alarmclock><hour>7</hour><minutes>30</minutes></alarmclock>"));
            d.iq("set", "2", set("alarmclock", "add", "<alarmclock><hour>6</hour><minutes>45</minutes></alarmclock>"));
            // 7:30 comes first only between 6:45 and 7:30
            Calendar now = Calendar.getInstance();
            // Minutes since midnight; for example, 7:00 gives 420.
            int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            // 405 is 6:45 and 450 is 7:30. At 420 the 7:30 alarm is next. At 480 (8:00), or at
            // 6:45 itself, the 6:45 alarm is expected.
            String next = minute >= 405 && minute < 450 ? "<hour>7</hour>\\s*<minutes>30<" : "<hour>6</hour>\\s*<minutes>45<";
            String list = d.iq("get", "3", "<query ns=\"alarmclock\"/>");
            assertTrue(list, list.matches("(?s).*" + next + ".*"));
        }
    }
}
