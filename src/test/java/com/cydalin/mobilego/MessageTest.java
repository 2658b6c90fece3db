/*
 * Robolectric tests of SMS/MMS storage, threads, chat sending, incoming-message and call-state
 * notifies, dialing, the call log, blocked numbers and notification forwarding. Most tests drive a
 * Desktop session and finish with end(), so that the daemon stops inside the test. The Radio
 * shadow records the sent-result PendingIntents the app creates, which lets a test fire radio
 * results by hand, in order, and check the notify each one produces. Radio.sent is static and
 * shared by every test, so the tests that read it clear it first. Two tests call SMSManager
 * directly after SystemProvider.install(), with no session at all.
 */
package com.cydalin.mobilego;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;

import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITarget.PDU;
import com.cydalin.mobilego.daemon.target.ITarget.TMMSPart;
import com.cydalin.mobilego.daemon.target.ITarget.TSMS;
import com.cydalin.mobilego.daemon.target.android.SMSManager;
import com.cydalin.mobilego.host.SystemProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** C: SMS/MMS, chat sending, notifies, calls, call log, blocked numbers, notification forwarding. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessageTest.Radio.class)
public class MessageTest {

    /** The radio's view: the sent-result intents the app hands over with its messages, in order. */
    @Implements(PendingIntent.class)
    public static class Radio extends ShadowPendingIntent {
        /**
         * A copy-on-write list, so the test can index into it while sends made on the daemon's
         * side are still appending.
         */
        static final List<PendingIntent> sent = new CopyOnWriteArrayList<>();

        @Implementation
        protected static PendingIntent getBroadcast(Context context, int code, Intent intent, int flags) {
            // Delegates to the standard shadow, so the PendingIntent behaves as usual. Only
            // intents carrying the app's sent-result action are recorded, in the order they are
            // created.
            PendingIntent pi = ShadowPendingIntent.getBroadcast(context, code, intent, flags);
            if ("mobilego.sms_sent_received_action".equals(intent.getAction()))
                sent.add(pi);
            return pi;
        }
    }

    /**
     * The Robolectric application serves as the context for content writes, broadcasts and
     * settings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a query in the sms namespace with the given action and items inside it.
     */
    private static String sms(String action, String items) {
        return "<query ns=\"sms\"><action>" + action + "</action>" + items + "</query>";
    }

    /** Ends the session as the desktop does, so the daemon's stop request comes within this test. */
    private static void end(Desktop d) throws Exception {
        // Closing the session element is what the desktop sends to end a session. awaitStopped
        // must report true, or the test fails here.
        d.write("</session>");
        assertTrue(d.awaitStopped());
    }

    private static int count(String text, String regex) {
        // DOTALL lets patterns span line breaks in the XML. Matches are counted without overlap,
        // one per find().
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        int n = 0;
        while (m.find())
            n++;
        return n;
    }

    @Test
    public void smsAndThreadsAreListedCountedAndPaged() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            d.iq("set", "1", sms("add", "<sms><type>1</type><number>5551</number><time>1000</time><read>0</read><content>hello</content></sms>"));
            d.iq("set", "2", sms("add", "<sms><type>2</type><number>5551</number><time>2000</time><content>bye</content></sms>"));
            d.iq("set", "3", sms("add", "<sms><type>3</type><number>5552</number><time>3000</time><content>draft</content></sms>"));
            // The draft of type 3 counts too, giving 3 messages.
            assertTrue(d.iq("get", "4", "<query ns=\"sms\"><action>length</action></query>").contains("<length>3</length>"));
            // both messages of 5551 share its thread, which counts them and shows the newest
            String threads = d.iq("get", "5", "<query ns=\"thread\"/>");
            assertTrue(threads, threads.matches("(?s).*<thread id=\"1\">\\s*<msgcount>2</msgcount>\\s*<snippet>bye</snippet>.*<number>5551</number>.*<unreadcount>1</unreadcount>.*"));
            // 5552 gets its own thread, the second one made.
            assertTrue(threads, threads.contains("<thread id=\"2\">"));
            String one = d.iq("get", "6", "<query ns=\"thread\"><thread id=\"2\"/></query>");
            assertTrue(one, one.contains("<number>5552</number>") && !one.contains("5551"));
            // An sms query limited to thread 1 returns only the two messages of 5551.
            String ofThread = d.iq("get", "7", "<query ns=\"sms\"><thread id=\"1\"/></query>");
            assertEquals(ofThread, 2, count(ofThread, "<threadid>1</threadid>"));
            assertEquals(3, count(d.iq("get", "8", "<query ns=\"sms\"/>"), "<sms id="));
            // Filtering by type returns only the single draft.
            String drafts = d.iq("get", "9", "<query ns=\"sms\"><sms><type>3</type></sms></query>");
            assertTrue(drafts, drafts.contains("<content>draft</content>") && count(drafts, "<sms id=") == 1);
            // one message per part: part 1 of 3
            String paged = d.iq("get", "10", "<query ns=\"sms\" param=\"1\"/>");
            assertTrue(paged, paged.contains("param=\"c0301\"") && count(paged, "<sms id=") == 1);
            end(d);
        }
    }

    @Test
    public void smsAndMmsAreAddedUpdatedBatchedAndRemoved() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            String added = d.iq("set", "1", sms("add", "<sms id=\"+7\"><type>1</type><number>5551</number><content>a</content></sms>"));
            // The desktop's temporary id "+7" is echoed as oldid next to the phone's real id.
            assertTrue(added, added.contains("<sms oldid=\"+7\" id=\"1\""));
            String mms = d.iq("set", "2", sms("add", "<sms><type>1</type><number>5551</number><threadid>1</threadid>"
                    + "<pdu><m_type>132</m_type></pdu><parts><part><ct>text/plain</ct><text>pic</text></part></parts></sms>"));
            // The MMS also gets id 1, though the SMS already has it, because MMS ids are counted
            // separately from SMS ids.
            assertTrue(mms, mms.matches("(?s).*<sms id=\"1\">\\s*<parts>\\s*<part>\\s*<id>1</id>.*"));
            String all = d.iq("get", "3", "<query ns=\"sms\"><action>all</action><thread id=\"1\"/></query>");
            assertTrue(all, all.contains("<text>pic</text>") && all.contains("<content>a</content>"));
            d.iq("set", "4", sms("update", "<sms id=\"1\"><read>1</read><content>b</content></sms>"));
            assertTrue(d.iq("get", "5", "<query ns=\"sms\"/>").contains("<content>b</content>"));
            String thread = d.iq("set", "6", "<query ns=\"thread\"><action>add</action><thread><number>5552</number></thread></query>");
            // This thread is made empty for 5552 and takes the next thread id, 2.
            assertTrue(thread, thread.contains("<thread id=\"2\"/>"));
            // a thread made in the batch takes the batch's messages; "-" removes the last one added
            String batch = d.iq("set", "7", sms("batch", "<thread id=\"99\" state=\"+\"><number>5553</number></thread>"
                    + "<sms state=\"+\"><threadid>99</threadid><number>5553</number><type>1</type><content>c</content></sms>"
                    + "<sms state=\"+\"><threadid>99</threadid><number>5553</number><type>1</type><content>d</content></sms><sms state=\"-\"/>"));
            assertTrue(batch, batch.contains("<thread oldid=\"99\" id=\"3\"/>") && batch.contains("<sms id=\"3\"/>"));
            String list = d.iq("get", "8", "<query ns=\"sms\"/>");
            assertTrue(list, list.contains("<content>c</content>") && !list.contains("<content>d</content>") && list.contains("<threadid>3</threadid>"));
            assertTrue(d.iq("set", "9", sms("remove", "<sms id=\"2\"/>")).contains("type=\"response\""));
            // Removing a thread removes its messages.
            assertTrue(d.iq("set", "10", sms("remove", "<thread id=\"1\"/>")).contains("type=\"response\""));
            // nothing left in the thread to remove
            assertTrue(d.iq("set", "11", sms("remove", "<thread id=\"1\"/>")).contains("type=\"error\""));
            // Remove with no items clears every message, so the length drops to 0.
            d.iq("set", "12", sms("remove", ""));
            assertTrue(d.iq("get", "13", "<query ns=\"sms\"><action>length</action></query>").contains("<length>0</length>"));
            end(d);
        }
    }

    @Test
    public void messageWithoutAddressOrKnownThreadIsListed() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // the phone's messaging app keeps a draft that has no recipient and no thread yet
            ContentValues row = new ContentValues();
            // The row has a body only: no address and no thread id.
            row.put("body", "note");
            app.getContentResolver().insert(Uri.parse("content://sms/draft"), row);
            String list = d.iq("get", "1", "<query ns=\"sms\"/>");
            assertTrue(list, list.contains("<content>note</content>"));
            end(d);
        }
    }

    @Test
    public void removingAnSmsLeavesTheMmsOfTheSameId() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            d.iq("set", "1", sms("add", "<sms><type>1</type><number>5551</number><content>a</content></sms>"));
            d.iq("set", "2", sms("add", "<sms><type>1</type><number>5551</number><threadid>1</threadid>"
                    + "<pdu><m_type>132</m_type></pdu><parts><part><ct>text/plain</ct><text>pic</text></part></parts></sms>"));
            d.iq("set", "3", sms("remove", "<sms id=\"1\"/>"));
            String all = d.iq("get", "4", "<query ns=\"sms\"><action>all</action><thread id=\"1\"/></query>");
            assertTrue(all, all.contains("<text>pic</text>") && !all.contains("<content>a</content>"));
            // the mms goes when named with its parts, as it is listed
            d.iq("set", "5", sms("remove", "<sms id=\"1\"><parts><part><id>1</id></part></parts></sms>"));
            assertFalse(d.iq("get", "6", "<query ns=\"sms\"><action>all</action><thread id=\"1\"/></query>").contains("<sms"));
            end(d);
        }
    }

    @Test
    public void batchDeleteOfAnSmsLeavesTheMmsOfTheSameId() {
        // There is no session here, and both direct SMSManager tests call this before building the
        // manager.
        SystemProvider.install();
        SMSManager mgr = new SMSManager(app);
        TSMS sms = new TSMS();
        sms.type = "1";
        sms.address = "5551";
        sms.body = "a";
        TSMS mms = new TSMS();
        mms.type = "1";
        mms.address = "5551";
        mms.pdu = new PDU();
        TMMSPart part = new TMMSPart();
        part.ct = "text/plain";
        part.text = "pic";
        mms.lspart = Collections.singletonList(part);
        mgr.insert(sms);
        mgr.insert(mms);
        // The MMS takes id "1" as well, so the delete below names an id that exists in both
        // tables.
        assertEquals("1", mms.getId());
        TSMS del = new TSMS();
        del.setId(sms.getId());
        // A delete entry needs only the id and the delete state.
        del.state = ITarget.EIState.delete;
        mgr.ApplyBatch(new ITarget[] { del });
        // The SMS count falls to 0 while the MMS count stays at 1, showing that the batch deletes
        // by SMS id alone.
        assertEquals(0, mgr.getCount());
        assertEquals(1, mgr.getMMSCount());
    }

    @Test
    public void smsTheRadioRejectsIsNotReportedAsSent() {
        SystemProvider.install();
        TSMS sms = new TSMS();
        // An empty address makes the send fail, so sendSMS must return false.
        sms.address = "";
        sms.body = "hi";
        assertFalse(new SMSManager(app).sendSMS(sms, null));
    }

    private static String chat(String id, String to, String text) {
        // from is left empty. to may list several numbers separated by commas, and each number
        // gets its own message.
        return "<msg type=\"chat\" id=\"" + id + "\"><body ns=\"sms\" from=\"\" to=\"" + to + "\"><sms><content>"
                + text + "</content></sms></body></msg>";
    }

    @Test
    public void chatIsStoredAsSentPerNumberAndEachResultComesBackWithItsChatId() throws Exception {
        // this app is the SMS app, so the sent results are awaited rather than polled
        Settings.Secure.putString(app.getContentResolver(), "sms_default_application", app.getPackageName());
        Radio.sent.clear();
        try (Desktop d = new Desktop()) {
            d.session();
            // Both chats go out in one write: c1 to two numbers and c2 to one, making three
            // messages stored with type 2.
            d.write(chat("c1", "5551,5552", "hi") + chat("c2", "5553", "yo"));
            String list = d.iq("get", "1", "<query ns=\"sms\"><action>all</action></query>");
            assertEquals(list, 3, count(list, "<type>2</type>"));
            assertEquals(3, Radio.sent.size());
            // Triples of chat id, number and expected type. For i = 2 they are c2, 5553, 5,
            // matching the failure result.
            String[] want = { "c1", "5551", "2", "c1", "5552", "2", "c2", "5553", "5" };
            // the last one fails and goes to the failed box (type 5)
            int[] results = { Activity.RESULT_OK, Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE };
            for (int i = 0; i < 3; i++) {
                // Fires the i-th recorded intent with a result code, just as the radio would
                // report that send.
                Radio.sent.get(i).send(app, results[i], null);
                // Each result must bring one notify, carrying the chat id its message came from.
                String n = d.await("<msg type=\"notify\"[^>]*>.*?</msg>");
                assertTrue(n, n.contains("id=\"" + want[3 * i] + "\"") && n.contains("<action>add</action>")
                        && n.contains("<number>" + want[3 * i + 1] + "</number>") && n.contains("<type>" + want[3 * i + 2] + "</type>"));
            }
            end(d);
        }
    }

    @Test
    public void chatSentWhileTheLastResultsReceiverIdlesIsStillReported() throws Exception {
        Radio.sent.clear();
        try (Desktop d = new Desktop()) {
            // this app is the SMS app (set after the phone's start), so no send state is polled
            Settings.Secure.putString(app.getContentResolver(), "sms_default_application", app.getPackageName());
            d.session();
            d.write(chat("c1", "5551", "hi"));
            d.iq("get", "1", "<query ns=\"sms\"><action>length</action></query>");
            // The first result is fired only after the length iq has returned, so the send has
            // been recorded by then.
            Radio.sent.get(0).send(app, Activity.RESULT_OK, null);
            assertTrue(d.await("<msg type=\"notify\"[^>]*>.*?</msg>").contains("id=\"c1\""));
            // the next message goes out within the receiver's idle seconds; its result comes later
            d.write(chat("c2", "5552", "yo"));
            d.iq("get", "2", "<query ns=\"sms\"><action>length</action></query>");
            // Waits before firing the second result, so that it arrives well after the message
            // went out.
            Thread.sleep(5000);
            Radio.sent.get(1).send(app, Activity.RESULT_OK, null);
            assertTrue(d.await("<msg type=\"notify\" id=\"c2\">.*?</msg>").contains("<number>5552</number>"));
            end(d);
        }
    }

    // SMS-DELIVER from 5551 saying "hi"
    private static final byte[] PDU = { 0x00, 0x04, 0x04, (byte) 0x81, 0x55, 0x15, 0x00, 0x00,
            0x42, 0x10, 0x20, 0x21, 0x43, 0x65, 0x00, 0x02, (byte) 0xE8, 0x34 };

    @Test
    public void incomingSmsAndCallStatesAreNotifiedOnceEach() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // The thread for 5551 exists first, so the incoming message is reported under thread
            // id 1.
            d.iq("set", "1", "<query ns=\"thread\"><action>add</action><thread><number>5551</number></thread></query>");
            // the phone stores the message in the inbox, then broadcasts it
            ContentValues row = new ContentValues();
            row.put("address", "5551");
            row.put("body", "hi");
            row.put("read", 0);
            // The row goes into the inbox before the broadcast, as the phone does. The notify
            // reads the message content from the row.
            app.getContentResolver().insert(Uri.parse("content://sms/inbox"), row);
            app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                    .putExtra("pdus", new Object[] { PDU }).putExtra("format", "3gpp"));
            // Only one notify is awaited here; the calls below are checked against the text that
            // follows it.
            String n = d.await("<msg type=\"notify\">.*?</msg>");
            assertTrue(n, n.contains("<body ns=\"sms\">") && n.contains("<action>added</action>")
                    && n.contains("<threadid>1</threadid>") && n.contains("<content>hi</content>"));

            // The call state is set through the shadow and announced by broadcast, once for each
            // state.
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            int[] states = { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE };
            for (int state : states) {
                shadowOf(tm).setCallState(state, "5552");
                app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
                // Runs the main looper, so each state change is handled before the next one is
                // set.
                shadowOf(Looper.getMainLooper()).idle();
            }
            d.iq("get", "2", "<query ns=\"calllog\"><action>length</action></query>");
            // Everything received after the SMS notify, so the count below includes call notifies
            // only.
            String calls = d.all().substring(d.all().indexOf(n) + n.length());
            assertEquals(calls, 3, count(calls, "<body ns=\"calllog\">"));
            // Ringing, off-hook and idle must come out as added, answering and remove, in that
            // order.
            assertTrue(calls, calls.matches("(?s).*<action>added</action>.*<action>answering</action>.*<action>remove</action>.*"));
            assertTrue(calls, calls.contains("<number>5552</number>"));
            end(d);
            // the session's end takes the call-state listener off again
            assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
        }
    }

    /** An incoming SMS from a contact names the contact once, though its row also holds the sender. */
    @Test
    public void incomingSmsFromAContactCarriesOneContactId() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            d.iq("set", "1", "<query ns=\"contact\"><action>add</action><contact id=\"101\" state=\"+\"><name id=\"102\" state=\"+\">"
                    + "<givenname>Zed</givenname></name><number><item id=\"104\" state=\"+\" type=\"2\">5551</item></number></contact></query>");
            d.iq("set", "2", "<query ns=\"thread\"><action>add</action><thread><number>5551</number></thread></query>");
            ContentValues row = new ContentValues();
            row.put("address", "5551");
            // The row's person column also names the sender, yet the notify must carry the contact
            // id just once.
            row.put("person", 1);
            row.put("body", "hi");
            row.put("read", 0);
            app.getContentResolver().insert(Uri.parse("content://sms/inbox"), row);
            app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                    .putExtra("pdus", new Object[] { PDU }).putExtra("format", "3gpp"));
            String n = d.await("<msg type=\"notify\">.*?</msg>");
            // The contact's name comes with the notify, found from the sender's number.
            assertTrue(n, n.contains("<name>Zed</name>") && count(n, "<contactid>1</contactid>") == 1);
            end(d);
        }
    }

    @Test
    public void dialPlacesTheCallAndHangupAnswers() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // dial hands the number to the phone's telecom service as a tel: address.
            d.iq("set", "1", "<query ns=\"call\"><action>dial</action><call><number>5551</number></call></query>");
            TelecomManager telecom = (TelecomManager) app.getSystemService(Context.TELECOM_SERVICE);
            assertEquals("tel:5551", shadowOf(telecom).getLastOutgoingCall().address.toString());
            // hangup is answered with an empty call response.
            assertTrue(d.iq("set", "2", "<query ns=\"call\"><action>hangup</action></query>").contains("<response ns=\"call\"/>"));
            end(d);
        }
    }

    @Test
    public void callLogIsAddedListedNewestFirstAndRemoved() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            String add = d.iq("set", "1", "<query ns=\"calllog\"><action>add</action><calllog id=\"7\"><number>5551</number><time>1000</time><type>1</type></calllog></query>");
            // As with SMS, the desktop's id 7 is echoed as oldid next to the new row id 1.
            assertTrue(add, add.contains("<calllog oldid=\"7\" id=\"1\">"));
            d.iq("set", "2", "<query ns=\"calllog\"><action>add</action><calllog><number>5552</number><time>2000</time><type>2</type></calllog></query>");
            assertTrue(d.iq("get", "3", "<query ns=\"calllog\"><action>length</action></query>").contains("<length>2</length>"));
            String list = d.iq("get", "4", "<query ns=\"calllog\"/>");
            // Entry 2, with time 2000, must be listed ahead of entry 1, with time 1000.
            assertTrue(list, list.matches("(?s).*<calllog id=\"2\">.*<calllog id=\"1\">.*"));
            d.iq("set", "5", "<query ns=\"calllog\"><action>remove</action><calllog id=\"1\"/></query>");
            // a row that is not there
            assertTrue(d.iq("set", "6", "<query ns=\"calllog\"><action>remove</action><calllog id=\"1\"/></query>").contains("type=\"error\""));
            d.iq("set", "7", "<query ns=\"calllog\"><action>remove</action></query>");
            assertTrue(d.iq("get", "8", "<query ns=\"calllog\"><action>length</action></query>").contains("<length>0</length>"));
            end(d);
        }
    }

    @Test
    public void callLogEntryWithoutNameShowsTheNameOfTheNumbersContact() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            d.iq("set", "1", "<query ns=\"contact\"><action>add</action><contact id=\"101\" state=\"+\"><name id=\"102\" state=\"+\">"
                    + "<givenname>Zed</givenname></name><number><item id=\"104\" state=\"+\" type=\"2\">5550902</item></number></contact></query>");
            // The entry gives no name, only the contact's number.
            d.iq("set", "2", "<query ns=\"calllog\"><action>add</action><calllog><number>5550902</number><time>1000</time><type>1</type></calllog></query>");
            String list = d.iq("get", "3", "<query ns=\"calllog\"/>");
            // The name is filled in from the contact whose number matches the entry.
            assertTrue(list, list.contains("<name>Zed</name>"));
            end(d);
        }
    }

    @Test
    public void threadHasItsNewestDateAndIsUnreadWhileOneOfItsMessagesIs() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            d.iq("set", "1", sms("add", "<sms><type>1</type><number>5551</number><time>1000</time><read>0</read><content>a</content></sms>"));
            d.iq("set", "2", sms("add", "<sms><type>2</type><number>5551</number><time>2000</time><read>1</read><content>b</content></sms>"));
            String thread = d.iq("get", "3", "<query ns=\"thread\"/>");
            // The thread shows the newer time, 2000, and read 0, because message 1 is still
            // unread.
            assertTrue(thread, thread.contains("<time>2000</time>") && thread.contains("<read>0</read>"));
            // Once message 1 is marked read, no unread message is left, so the thread turns read.
            d.iq("set", "4", sms("update", "<sms id=\"1\"><read>1</read><content>a</content></sms>"));
            thread = d.iq("get", "5", "<query ns=\"thread\"/>");
            assertTrue(thread, thread.contains("<read>1</read>"));
            end(d);
        }
    }

    @Test
    public void blockedNumbersAreAddedListedAndRemoved() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            String add = d.iq("set", "1", "<query ns=\"blocked\"><action>add</action><blocked><originalnumber>5551</originalnumber></blocked></query>");
            // Blocked numbers are numbered from 1 in the order they are added.
            assertTrue(add, add.contains("<blocked id=\"1\">"));
            d.iq("set", "2", "<query ns=\"blocked\"><action>add</action><blocked><originalnumber>5552</originalnumber></blocked></query>");
            assertEquals(2, count(d.iq("get", "3", "<query ns=\"blocked\"/>"), "<originalnumber>"));
            // del answers with the id it deleted. The remove of the same id that follows then
            // fails, since the row is gone.
            assertTrue(d.iq("set", "4", "<query ns=\"blocked\"><action>del</action><blocked id=\"1\"/></query>").contains("<blocked id=\"1\"/>"));
            assertTrue(d.iq("set", "5", "<query ns=\"blocked\"><action>remove</action><blocked id=\"1\"/></query>").contains("type=\"error\""));
            d.iq("set", "6", "<query ns=\"blocked\"><action>remove</action></query>");
            assertFalse(d.iq("get", "7", "<query ns=\"blocked\"/>").contains("<blocked"));
            end(d);
        }
    }

    @Test
    public void notificationListenerIsReportedAndForwardsPostedNotifications() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            String listener = app.getPackageName() + "/" + NotificationFetcherService.class.getName();
            // Enabling the service as a listener in the secure settings is what isrunning reports
            // as true.
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listener);
            assertTrue(d.iq("get", "1", "<query ns=\"notify\"><action>isrunning</action></query>").contains("<isrunning>true</isrunning>"));
            d.iq("get", "2", "<query ns=\"notify\"><action>appjump</action></query>");
            // appjump opens the system screen for notification listener settings.
            assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

            // The service is built by hand, so the test can call its listener callbacks directly.
            NotificationFetcherService service = Robolectric.buildService(NotificationFetcherService.class).create().get();
            service.onListenerConnected();
            // Connecting the listener pushes a deviceinfo notify with isrunning true.
            assertTrue(d.await("<msg type=\"notify\">.*?</msg>").matches("(?s).*<body ns=\"deviceinfo\">.*<isrunning>true</isrunning>.*"));
            // the chat app builds its notification in its own package
            ApplicationInfo chat = new ApplicationInfo(app.getApplicationInfo());
            // A copy of this app's info with another package name, handed to the builder below.
            chat.packageName = "com.example.chat";
            // The wrapper returns the copied info, so the built notification belongs to the chat
            // package, not to this app.
            Notification note = new Notification.Builder(new ContextWrapper(app) {
                @Override
                public ApplicationInfo getApplicationInfo() {
                    return chat;
                }
            }, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(new SpannableString("Lunch")).setContentText("at noon").build();
            // Posting the notification forwards its title, its text and its package.
            service.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 1, null,
                    Process.myUid(), 0, note, UserHandle.getUserHandleForUid(Process.myUid()), null, 0));
            String n = d.await("<msg type=\"notify\">.*?</msg>");
            assertTrue(n, n.matches("(?s).*<body ns=\"notify\">\\s*<notify>.*<title>Lunch</title>\\s*<text>at noon</text>.*<packagename>com.example.chat</packagename>.*"));
            // Disconnecting must push isrunning false.
            service.onListenerDisconnected();
            assertTrue(d.await("<msg type=\"notify\">.*?</msg>").contains("<isrunning>false</isrunning>"));
            end(d);
        }
    }
}
