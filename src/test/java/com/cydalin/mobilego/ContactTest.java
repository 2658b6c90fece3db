/*
 * Tests contacts, contact groups, accounts and backup and restore rows (the datamember namespace)
 * by sending XML iq requests through a Desktop session. The helpers flat, set and get flatten each
 * reply to one line, so assertions can compare whole strings. FULL, GROUP and CAL_TEXT are shared
 * fixtures, and seed restores a calendar, an event with a reminder and an sms. The phone hands out
 * ids from 1 in insertion order, and all data rows share one id sequence, so each expected id
 * depends on what earlier steps added.
 */
package com.cydalin.mobilego;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** B: contacts, accounts, groups and the backup/restore of data members, each through a desktop session. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    /** A contact with every field kind; two numbers, the first custom and primary, the second neither. */
    static final String FULL = "<contact id=\"101\" state=\"+\"><stared>1</stared><ringtone>content://media/external/audio/media/3</ringtone>"
            + "<accountname>user@example.com</accountname><accounttype>com.google</accounttype><sourceid>s1</sourceid><version>3</version><dirty>1</dirty>"
            + "<name id=\"102\" state=\"+\"><displayname>Ann Lee</displayname><givenname>Ann</givenname><familyname>Lee</familyname><middlename>M</middlename>"
            + "<prefix>Dr</prefix><suffix>Jr</suffix><phoneticgiven>an</phoneticgiven><phoneticmiddle>em</phoneticmiddle><phoneticfamily>li</phoneticfamily></name>"
            + "<icon id=\"103\" state=\"+\">AQID</icon>"
            + "<number><item id=\"104\" state=\"+\" type=\"Work line\" primary=\"2\">5551234</item><item id=\"105\" state=\"+\" type=\"2\">5559999</item></number>"
            + "<email><item id=\"106\" state=\"+\" type=\"1\">ann@example.com</item></email>"
            + "<im><item id=\"107\" state=\"+\" type=\"5\">ann.im</item></im>"
            + "<date><item id=\"108\" state=\"+\" type=\"3\">1990-01-01</item></date>"
            + "<address><item id=\"109\" state=\"+\" type=\"1\"><fn>1 Main St</fn><street>Main St</street><pobox>9</pobox><neighborhood>Old</neighborhood>"
            + "<city>Town</city><province>Reg</province><postcode>123</postcode><country>XY</country></item></address>"
            + "<organization><item id=\"110\" state=\"+\" type=\"Board\"><company>Acme</company><title>Boss</title><department>Dev</department>"
            + "<jobdescription>Lead</jobdescription><symbol>AC</symbol><phoneticname>akme</phoneticname><officelocation>B1</officelocation></item></organization>"
            + "<website><item id=\"111\" state=\"+\">http://a.example</item></website>"
            + "<nickname><item id=\"112\" state=\"+\">Annie</item></nickname>"
            + "<note><item id=\"113\" state=\"+\">hello</item></note>"
            + "<sip><item id=\"114\" state=\"+\">ann@sip.example</item></sip>"
            + "<groups><item id=\"115\" state=\"+\">1</item></groups></contact>";

    /** The group FULL belongs to. */
    static final String GROUP = "<contactgroup id=\"9\" state=\"+\"><title>Friends</title><note>n</note><systemid>sys</systemid>"
            + "<accountname>user@example.com</accountname><accounttype>com.google</accounttype><sourceid>g1</sourceid><version>2</version><dirty>1</dirty></contactgroup>";

    /** A calendar of the phone's account, as the backup describes it. */
    static final String CAL_TEXT = "{&quot;_sync_account&quot;:&quot;user@example.com&quot;,&quot;_sync_account_type&quot;:&quot;com.google&quot;,&quot;name&quot;:&quot;Home&quot;,&quot;account&quot;:1}";

    /**
     * Removes every line break together with the spaces around it, so "<a>\n  <b/>" becomes
     * "<a><b/>"; spaces inside a line stay.
     */
    static String flat(String xml) {
        return xml.replaceAll("\\s*\n\\s*", "");
    }

    /**
     * Sends a set query carrying the action and targets, and returns the flattened reply.
     */
    static String set(Desktop d, String id, String ns, String action, String targets) throws Exception {
        return flat(d.iq("set", id, "<query ns=\"" + ns + "\"><action>" + action + "</action>" + targets + "</query>"));
    }

    /**
     * Sends the query as given and returns the flattened reply.
     */
    static String get(Desktop d, String id, String query) throws Exception {
        return flat(d.iq("get", id, query));
    }

    /** A calendar of the account, then an event in it with a reminder and an sms, through restore. */
    static String seed(Desktop d) throws Exception {
        set(d, "s1", "calendar", "add", "<calendar id=\"1\" state=\"+\"><accountname>user@example.com</accountname>"
                + "<accounttype>com.google</accounttype><ca_name>Home</ca_name></calendar>");
        // The event row names calendar_id 3 in its text, but its ptext describes the Home calendar
        // just added; the backup test below finds it in phone calendar 1. The method returns only
        // this second reply.
        return set(d, "s2", "datamember", "add", "<datamember id=\"7\" type=\"event\"><pid>3</pid><ptext>" + CAL_TEXT + "</ptext>"
                + "<text>{&quot;_id&quot;:7,&quot;title&quot;:&quot;Meet&quot;,&quot;dtstart&quot;:1000,&quot;calendar_id&quot;:3}</text>"
                + "<items><item id=\"8\" type=\"reminder\"><text>{&quot;_id&quot;:8,&quot;event_id&quot;:7,&quot;minutes&quot;:10}</text></item></items></datamember>"
                + "<datamember id=\"30\" type=\"sms\"><text>{&quot;_id&quot;:30,&quot;address&quot;:&quot;555&quot;,&quot;body&quot;:&quot;hi&quot;}</text></datamember>");
    }

    @Test
    public void contactAddedWithEveryFieldComesBackFieldForField() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            set(d, "1", "contactgroup", "add", GROUP);
            // The group is added first, so it is group 1, the group FULL's membership item names.
            String add = set(d, "2", "contact", "add", FULL);
            // The add reply echoes the account, the display name under name id 1, the icon's new
            // id 14 and each number's oldid. Data ids run: name 1, numbers 2 and 3, email 4, and
            // so on up to sip 13, with the group membership at 9 and the icon last at 14.
            assertTrue(add, add.contains("<contact oldid=\"101\" id=\"1\"><accountname>user@example.com</accountname><accounttype>com.google</accounttype><name id=\"1\"><displayname>Ann Lee</displayname></name><icon id=\"14\"/>"
                    + "<number><item oldid=\"104\" id=\"2\"/><item oldid=\"105\" id=\"3\"/></number>"));
            // Membership item 115 maps to data row 9.
            assertTrue(add, add.contains("<groups><item oldid=\"115\" id=\"9\"/></groups>"));
            String one = get(d, "3", "<query ns=\"contact\"><contact id=\"1\"/></query>");
            // Read back, every field returns: the number sent with primary "2" keeps it, the
            // custom type text stays as sent, and the icon comes with its data and primary 1.
            assertTrue(one, one.contains("<contact id=\"1\"><contactid>1</contactid><stared>1</stared><ringtone>content://media/external/audio/media/3</ringtone>"
                    + "<accountname>user@example.com</accountname><accounttype>com.google</accounttype><sourceid>s1</sourceid><version>3</version><dirty>1</dirty>"
                    + "<name id=\"1\"><displayname>Ann Lee</displayname><givenname>Ann</givenname><familyname>Lee</familyname><middlename>M</middlename>"
                    + "<prefix>Dr</prefix><suffix>Jr</suffix><phoneticgiven>an</phoneticgiven><phoneticmiddle>em</phoneticmiddle><phoneticfamily>li</phoneticfamily></name>"
                    + "<icon id=\"14\" primary=\"1\">AQID</icon>"
                    + "<number><item id=\"2\" primary=\"2\" type=\"Work line\">5551234</item><item id=\"3\" type=\"2\">5559999</item></number>"
                    + "<email><item id=\"4\" type=\"1\">ann@example.com</item></email><im><item id=\"5\" type=\"5\">ann.im</item></im>"
                    + "<date><item id=\"6\" primary=\"2\" type=\"3\">1990-01-01</item></date>"
                    + "<address><item id=\"7\" type=\"1\"><fn>1 Main St</fn><street>Main St</street><pobox>9</pobox><neighborhood>Old</neighborhood>"
                    + "<city>Town</city><province>Reg</province><postcode>123</postcode><country>XY</country></item></address>"
                    + "<organization><item id=\"8\" type=\"Board\"><company>Acme</company><title>Boss</title><department>Dev</department>"
                    + "<jobdescription>Lead</jobdescription><symbol>AC</symbol><phoneticname>akme</phoneticname><officelocation>B1</officelocation></item></organization>"
                    + "<website><item id=\"10\">http://a.example</item></website><nickname><item id=\"11\">Annie</item></nickname>"
                    + "<note><item id=\"12\">hello</item></note><sip><item id=\"13\">ann@sip.example</item></sip>"
                    + "<groups><item id=\"9\">1</item></groups></contact>"));
        }
    }

    @Test
    public void contactListsLengthPagesAndPhoto() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            set(d, "1", "contact", "add", FULL);
            set(d, "2", "contact", "add", "<contact id=\"201\" state=\"+\"><name id=\"202\" state=\"+\"><givenname>Bo</givenname></name></contact>");
            // Two contacts are stored, so the length is 2.
            assertTrue(get(d, "3", "<query ns=\"contact\"><action>length</action></query>").contains("<length>2</length>"));
            // the summary holds the primary number and no photo data; sync gives everything
            String summary = get(d, "4", "<query ns=\"contact\"/>");
            // The summary lists the icon without its data and only the primary number, 5551234, of
            // the two.
            assertTrue(summary, summary.contains("<icon id=\"14\" primary=\"1\"/><number><item id=\"2\" primary=\"2\" type=\"Work line\">5551234</item></number><email>"));
            // Contact 2's name row is id 15, the next data id after the 14 rows of contact 1; a
            // contact sent without stared, version or dirty reads back as 0, 1 and 0.
            assertTrue(summary, summary.contains("<contact id=\"2\"><contactid>2</contactid><stared>0</stared><version>1</version><dirty>0</dirty><name id=\"15\"><givenname>Bo</givenname></name></contact>"));
            String full = get(d, "5", "<query ns=\"contact\"><action>sync</action></query>");
            // The sync action lists everything, including the photo data and the second number.
            assertTrue(full, full.contains("<icon id=\"14\" primary=\"1\">AQID</icon>") && full.contains("5559999") && full.contains("<givenname>Bo</givenname>"));
            // one contact per part, each part with its place in the param
            String first = get(d, "6", "<query ns=\"contact\" param=\"1\"/>");
            String second = flat(d.await("<iq [^>]*id=\"6\"[^>]*>.*?</iq>"));
            // 80201 reads as count 2, index 0, two pages and one contact.
            assertTrue(first, first.contains("<response ns=\"contact\" param=\"80201\"><contact id=\"1\">"));
            // 82201 is index 1 of the same two pages, holding contact 2.
            assertTrue(second, second.contains("<response ns=\"contact\" param=\"82201\"><contact id=\"2\">"));
            // An icon element in a get asks for the photo alone; the reply carries icon 14 with
            // its data, whatever id the request gave.
            assertEquals("<iq type=\"response\" id=\"7\"><response ns=\"contact\"><contact id=\"1\"><icon id=\"14\" primary=\"1\">AQID</icon></contact></response></iq>",
                    get(d, "7", "<query ns=\"contact\"><contact id=\"1\"><icon id=\"-99\"/></contact></query>"));
        }
    }

    @Test
    public void contactUpdateAndRemove() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            set(d, "1", "contact", "add", FULL);
            // Per item: "=" changes number 2, "-" removes number 3, "+" adds number 120, and the
            // icon is removed.
            String upd = set(d, "2", "contact", "update", "<contact id=\"1\"><stared>0</stared>"
                    + "<number><item id=\"2\" state=\"=\" type=\"1\">777</item><item id=\"3\" state=\"-\"/><item id=\"120\" state=\"+\" type=\"3\">888</item></number>"
                    + "<icon id=\"14\" state=\"-\"></icon></contact>");
            // The reply repeats the display name, though none was sent, marks the removed icon
            // with id ".", and maps only the added number: 120 to 15, since ids 1 to 14 are taken.
            assertTrue(upd, upd.contains("<contact id=\"1\"><name><displayname>Ann Lee</displayname></name><icon id=\".\"/><number><item oldid=\"120\" id=\"15\"/></number></contact>"));
            String one = get(d, "3", "<query ns=\"contact\"><contact id=\"1\"/></query>");
            assertTrue(one, one.contains("<stared>0</stared>") && !one.contains("<icon"));
            // Number 2 keeps primary "2" after its value and type change, and number 3 is gone.
            assertTrue(one, one.contains("<number><item id=\"2\" primary=\"2\" type=\"1\">777</item><item id=\"15\" type=\"3\">888</item></number>"));
            set(d, "4", "contact", "add", "<contact id=\"201\" state=\"+\"><name id=\"202\" state=\"+\"><givenname>Bo</givenname></name></contact>");
            // Removing one contact answers with a bare response.
            assertEquals("<iq type=\"response\" id=\"5\"><response ns=\"contact\"/></iq>", set(d, "5", "contact", "remove", "<contact id=\"1\"/>"));
            assertTrue(get(d, "6", "<query ns=\"contact\"><action>length</action></query>").contains("<length>1</length>"));
            // Empty targets remove every contact, so the length goes from 1 to 0.
            assertEquals("<iq type=\"response\" id=\"7\"><response ns=\"contact\"/></iq>", set(d, "7", "contact", "remove", ""));
            assertTrue(get(d, "8", "<query ns=\"contact\"><action>length</action></query>").contains("<length>0</length>"));
        }
    }

    /** An update without a name reports no name for a contact that has none, not another field. */
    @Test
    public void updateOfAContactWithoutNameReportsNoName() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            set(d, "1", "contact", "add", "<contact id=\"201\" state=\"+\"><number><item id=\"202\" state=\"+\" type=\"2\">555</item></number></contact>");
            // The update reply has no name element at all rather than another field in its place.
            assertEquals("<iq type=\"response\" id=\"2\"><response ns=\"contact\"><contact id=\"1\"/></response></iq>",
                    set(d, "2", "contact", "update", "<contact id=\"1\"><stared>1</stared></contact>"));
        }
    }

    @Test
    public void unknownContactAndZeroCountParamAreReported() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // A get of an unknown id gives an empty response, not an error.
            assertEquals("<iq type=\"response\" id=\"1\"><response ns=\"contact\"/></iq>",
                    get(d, "1", "<query ns=\"contact\"><contact id=\"99\"/></query>"));
            // Errors come as an error element with code -1, the exception's simple class name and
            // its message.
            assertTrue(set(d, "2", "contact", "remove", "<contact id=\"99\"/>").contains("<error ns=\"contact\" code=\"-1\">UnsupportedOperationException: set nothing</error>"));
            assertTrue(set(d, "3", "contact", "update", "<contact id=\"99\"><stared>1</stared></contact>").contains("set nothing"));
            // For contacts, param 0 is rejected with "lose CutParam"; the datamember group query
            // with param 0 and no groups stored reports get nothing instead.
            assertTrue(get(d, "4", "<query ns=\"contact\" param=\"0\"/>").contains("<error ns=\"contact\" code=\"-1\">RuntimeException: lose CutParam</error>"));
            assertTrue(get(d, "5", "<query ns=\"datamember\" param=\"0\"><datamember type=\"group\"/></query>").contains("get nothing"));
        }
    }

    @Test
    public void accountsOfThePhone() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // The test phone has one account, listed with sync 0.
            assertEquals("<iq type=\"response\" id=\"1\"><response ns=\"account\"><account><name>user@example.com</name><type>com.google</type>"
                    + "<sync>0</sync></account></response></iq>", get(d, "1", "<query ns=\"account\"/>"));
        }
    }

    @Test
    public void contactGroupAddUpdateRemove() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // The group sent with id 9 becomes phone group 1.
            assertEquals("<iq type=\"response\" id=\"1\"><response ns=\"contactgroup\"><contactgroup oldid=\"9\" id=\"1\"/></response></iq>",
                    set(d, "1", "contactgroup", "add", GROUP));
            set(d, "2", "contactgroup", "add", GROUP.replace("Friends", "Work"));
            assertTrue(get(d, "3", "<query ns=\"contactgroup\"/>").contains("<contactgroup id=\"1\"><title>Friends</title><note>n</note><systemid>sys</systemid>"
                    + "<accountname>user@example.com</accountname><accounttype>com.google</accounttype><sourceid>g1</sourceid><version>2</version><dirty>1</dirty></contactgroup>"));
            set(d, "4", "contactgroup", "update", "<contactgroup id=\"1\"><title>System Group:Pals</title></contactgroup>");
            set(d, "5", "contactgroup", "remove", "<contactgroup id=\"2\"/>");
            String left = get(d, "6", "<query ns=\"contactgroup\"/>");
            assertTrue(left, left.contains("<contactgroup id=\"1\"><title>Pals</title>") && !left.contains("Work"));
            // Updating an unknown group reports set nothing.
            assertTrue(set(d, "7", "contactgroup", "update", "<contactgroup id=\"99\"><title>x</title></contactgroup>").contains("set nothing"));
        }
    }

    @Test
    public void backupGivesTheRowsOfEachType() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            set(d, "1", "contactgroup", "add", GROUP);
            set(d, "2", "contact", "add", "<contact id=\"201\" state=\"+\"><number><item id=\"202\" state=\"+\" type=\"2\">555</item></number></contact>");
            seed(d);
            // Param ff allows 255 rows per part; 40101 reads as count 1, index 0, one page and one
            // row. Row text is JSON with quotes escaped as &quot;.
            String group = get(d, "3", "<query ns=\"datamember\" param=\"ff\"><datamember type=\"group\"/></query>");
            assertTrue(group, group.contains("<response ns=\"datamember\" param=\"40101\"><datamember id=\"1\" type=\"group\"><text>{&quot;_id&quot;:1,"
                    + "&quot;account_name&quot;:&quot;user@example.com&quot;") && group.contains("&quot;title&quot;:&quot;Friends&quot;"));
            String contact = get(d, "4", "<query ns=\"datamember\" param=\"ff\"><datamember type=\"contact\"/></query>");
            assertTrue(contact, contact.contains("<datamember id=\"1\" type=\"contact\"><text>{&quot;_id&quot;:1,") && contact.contains("&quot;contact_id&quot;:1,"));
            // The contact's data rows come as data items under items, with the mimetype's slash
            // escaped as \/ in the JSON.
            assertTrue(contact, contact.contains("<items><item id=\"1\" type=\"data\"><text>{&quot;_id&quot;:1,&quot;data1&quot;:&quot;555&quot;,&quot;data2&quot;:&quot;2&quot;,"
                    + "&quot;raw_contact_id&quot;:1,&quot;mimetype&quot;:&quot;vnd.android.cursor.item\\/phone_v2&quot;"));
            String sms = get(d, "5", "<query ns=\"datamember\" param=\"ff\"><datamember type=\"sms\"/></query>");
            assertTrue(sms, sms.contains("<datamember id=\"30\" type=\"sms\"><text>{&quot;_id&quot;:30,") && sms.contains("&quot;body&quot;:&quot;hi&quot;"));
            // The type "event" and the spelling "calander" return the same event rows.
            for (String type : new String[] { "event", "calander" }) {
                String event = get(d, "6" + type, "<query ns=\"datamember\" param=\"ff\"><datamember type=\"" + type + "\"/></query>");
                // The restored event's calendar_id is 1, the phone calendar ptext matched, not the
                // 3 in seed's text.
                assertTrue(event, event.contains("<datamember id=\"7\" type=\"event\"><text>{&quot;_id&quot;:7,&quot;calendar_id&quot;:1,&quot;title&quot;:&quot;Meet&quot;"));
                // pid 1 and the calendar's ptext travel with the event, and its reminder is nested
                // under items.
                assertTrue(event, event.contains("<pid>1</pid><ptext>" + CAL_TEXT + "</ptext><items><item id=\"8\" type=\"reminder\">"
                        + "<text>{&quot;_id&quot;:8,&quot;event_id&quot;:7,&quot;minutes&quot;:10,"));
            }
            // the calendar lookup: the phone's id of the calendar a backup describes
            assertEquals("<iq type=\"response\" id=\"7\"><response ns=\"datamember\"><datamember id=\"3\"><pid>1</pid></datamember></response></iq>",
                    get(d, "7", "<query ns=\"datamember\"><datamember id=\"3\" type=\"event\"><ptext>" + CAL_TEXT + "</ptext></datamember></query>"));
            // No calendar is named Work, so the lookup reports get nothing.
            assertTrue(get(d, "8", "<query ns=\"datamember\"><datamember id=\"3\" type=\"event\"><ptext>" + CAL_TEXT.replace("Home", "Work")
                    + "</ptext></datamember></query>").contains("get nothing"));
        }
    }

    @Test
    public void restoreReportsTheNewIds() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            set(d, "1", "contact", "add", "<contact id=\"201\" state=\"+\"><number><item id=\"202\" state=\"+\" type=\"2\">555</item></number></contact>");
            // rows keep their ids where the phone has none
            assertEquals("<iq type=\"response\" id=\"s2\"><response ns=\"datamember\"/></iq>", seed(d));
            // the backup restored on the same phone: every id is taken, so each row gets a new one
            String backup = get(d, "2", "<query ns=\"datamember\" param=\"ff\"><datamember type=\"contact\"/></query>");
            String event = get(d, "3", "<query ns=\"datamember\" param=\"ff\"><datamember type=\"event\"/></query>");
            // The regex keeps everything from the first datamember start to the last close, which
            // works because flat made the reply one line. A third row asks for the Work calendar,
            // which the phone lacks.
            String restored = set(d, "4", "datamember", "add", backup.replaceAll(".*?(<datamember .*</datamember>).*", "$1")
                    + event.replaceAll(".*?(<datamember .*</datamember>).*", "$1")
                    + "<datamember id=\"40\" type=\"event\"><ptext>" + CAL_TEXT.replace("Home", "Work") + "</ptext><text>{&quot;title&quot;:&quot;x&quot;}</text></datamember>");
            // Contact 1 becomes 2 with data 1 becoming 2, and event 7 becomes 8 with reminder 8
            // becoming 9. Row 40's error is reported inside its own element while the other rows
            // still go in.
            assertEquals("<iq type=\"response\" id=\"4\"><response ns=\"datamember\">"
                    + "<datamember oldid=\"1\" id=\"2\"><items><item oldid=\"1\" id=\"2\"/></items></datamember>"
                    + "<datamember oldid=\"7\" id=\"8\"><items><item oldid=\"8\" id=\"9\"/></items></datamember>"
                    + "<datamember id=\"40\"><error>Exception:Calendar is not find.</error></datamember></response></iq>", restored);
            String one = get(d, "5", "<query ns=\"contact\"><contact id=\"2\"/></query>");
            // The restored contact 2 holds its number as data row 2.
            assertTrue(one, one.contains("<contact id=\"2\">") && one.contains("<number><item id=\"2\" type=\"2\">555</item></number>"));
            String events = get(d, "6", "<query ns=\"datamember\" param=\"ff\"><datamember type=\"event\"/></query>");
            // Reminder 9 points at event 8: a restored child follows its parent's new id.
            assertTrue(events, events.contains("<item id=\"9\" type=\"reminder\"><text>{&quot;_id&quot;:9,&quot;event_id&quot;:8,"));
        }
    }
}
