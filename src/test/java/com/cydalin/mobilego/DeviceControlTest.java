/*
 * Runs the phone's daemon against a Desktop client over a real socket and checks both the XML
 * replies and the Android state each command changes, for the location, mobilegoime and mirror
 * namespaces. Every test opens a Desktop in try-with-resources and calls session before any iq,
 * then gives each iq its own id, because Desktop.iq matches the reply by that id. The location
 * tests install the TestProviders shadow so fixes set through the test-provider calls reach the
 * shadow LocationManager. The main looper is idled before reading state that the daemon changes
 * through posted work, and each notify awaited afterwards is searched only after the last text
 * matched.
 */
package com.cydalin.mobilego;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodSession;
import android.widget.EditText;

import com.cydalin.mobilego.ime.MirrorGoKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** D5-D7: mock location, the input method and screen control through a desktop session. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {

    /**
     * Builds the query of a set iq, with the body appended as raw XML and nothing escaped; for
     * example set("location", "remove", "") gives <query
     * ns="location"><action>remove</action></query>.
     */
    private static String set(String ns, String action, String body) {
        return "<query ns=\"" + ns + "\"><action>" + action + "</action>" + body + "</query>";
    }

    /**
     * The platform's test-provider service, which Robolectric leaves out: only a provider added as a
     * test provider can be enabled, and a fix set on a provider becomes its location.
     */
    @Implements(LocationManager.class)
    public static class TestProviders extends ShadowLocationManager {
        /**
         * Providers passed to addTestProvider on this shadow; setTestProviderEnabled accepts only
         * these.
         */
        private final Set<String> added = new HashSet<>();

        /**
         * Only the provider name is recorded; the properties are dropped.
         */
        @Implementation
        protected void addTestProvider(String provider, android.location.provider.ProviderProperties properties) {
            added.add(provider);
        }

        /**
         * Throws for a provider that was never added, so the daemon must add a provider before
         * enabling it; for an added provider the call changes nothing here.
         */
        @Implementation
        protected void setTestProviderEnabled(String provider, boolean enabled) {
            if (!added.contains(provider))
                throw new IllegalArgumentException(provider + " provider is not a test provider");
        }

        /**
         * ShadowLocationManager.simulateLocation makes the fix the provider's last known location,
         * which the tests read back with getLastKnownLocation.
         */
        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            simulateLocation(provider, location);
        }
    }

    @Test
    @Config(shadows = TestProviders.class)
    public void locationAddGivesThePhoneTheFixAndRemoveAnswers() throws Exception {
        // Closing the Desktop closes the socket, destroys the service and drains the service
        // stops, so nothing carries over into the next test.
        try (Desktop d = new Desktop()) {
            // Writes the session element and waits for the daemon's <session> reply; iqs sent
            // before it would not be answered as a session.
            d.session();
            // Location type 0 lands on GPS_PROVIDER, as the lookup below shows.
            String add = d.iq("set", "1", set("location", "add",
                    "<location><type>0</type><Latitude>48.85</Latitude><Longitude>2.35</Longitude></location>"));
            // The reply is the assertion message, so a failure prints what the daemon actually
            // answered.
            assertTrue(add, add.contains("type=\"response\""));
            // Runs the work the daemon posted to the main looper so the fix is in place before it
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            assertEquals(48.85, fix.getLatitude(), 1e-9);
            assertEquals(2.35, fix.getLongitude(), 1e-9);
            // A get on the location namespace is answered with an empty response element.
            assertTrue(d.iq("get", "2", "<query ns=\"location\"/>").contains("<response ns=\"location\"/>"));
            // removing all answers success; one location cannot be removed
            assertTrue(d.iq("set", "3", set("location", "remove", "")).contains("type=\"response\""));
            assertTrue(d.iq("set", "4", set("location", "remove", "<location><type>0</type></location>")).contains("set nothing"));
        }
    }

    @Test
    @Config(shadows = TestProviders.class)
    public void locationAddedTwiceKeepsOneUpdateRequest() throws Exception {
        // Adding the same GPS fix twice must leave exactly one location request on the provider,
        // not one per add.
        try (Desktop d = new Desktop()) {
            d.session();
            for (String id : new String[] { "1", "2" })
                d.iq("set", id, set("location", "add",
                        "<location><type>0</type><Latitude>48.85</Latitude><Longitude>2.35</Longitude></location>"));
            shadowOf(Looper.getMainLooper()).idle();
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            // getLocationRequests lists the requests registered with the shadow for GPS; two adds
            // giving a size of 2 would fail here.
            assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        }
    }

    @Test
    public void keyboardTypesSelectsAndReportsFocus() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            Application app = RuntimeEnvironment.getApplication();
            // no keyboard yet
            assertTrue(d.iq("set", "1", set("mobilegoime", "update", "<ime><id>c1</id><content>x</content></ime>"))
                    .contains("<result>notime</result>"));

            // Names the keyboard as the default input method, which is what getcurime must report
            // later.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                    "com.cydalin.mobilego/.ime.MirrorGoKeyboard");
            ServiceController<MirrorGoKeyboard> kb = Robolectric.buildService(MirrorGoKeyboard.class).create();
            // an editor gets focus: the platform binds it, starts the input and, once the keyboard's
            // window shows (which the host cannot do), its input view
            EditText edit = new EditText(app);
            // A one-element array lets the listener lambda record the action id; -1 means no
            // action has fired yet.
            int[] action = { -1 };
            edit.setOnEditorActionListener((v, id, e) -> { action[0] = id; return true; });
            EditorInfo info = new EditorInfo();
            // IME_ACTION_SEND is what sendentrykey is expected to trigger through the listener
            // further down.
            edit.setImeOptions(EditorInfo.IME_ACTION_SEND);
            InputConnection ic = edit.onCreateInputConnection(info);
            InputMethod im = kb.get().onCreateInputMethodInterface();
            im.bindInput(new InputBinding(ic, null, 0, 0));
            im.startInput(ic, info);
            kb.get().onStartInputView(info, false);
            // Desktop.await keeps serving the phone while it polls, so the focus notify can be
            // sent and read within its 10 s window.
            String focus = d.await("<msg type=\"notify\".*?</msg>");
            assertTrue(focus, focus.contains("ns=\"mobilegoime\"") && focus.contains("<focus>true</focus>"));

            String cur = d.iq("get", "2", "<query ns=\"mobilegoime\"><action>getcurime</action></query>");
            assertTrue(cur, cur.contains("<getcurime>com.cydalin.mobilego/.ime.MirrorGoKeyboard</getcurime>"));
            // The reply echoes the id c2 with a success result, and the editor's text becomes
            // hello.
            String typed = d.iq("set", "3", set("mobilegoime", "update", "<ime><id>c2</id><content>hello</content></ime>"));
            assertTrue(typed, typed.contains("<id>c2</id>") && typed.contains("<result>success</result>"));
            assertEquals("hello", edit.getText().toString());
            // After selectall, getselecttext returns the whole text, hello.
            assertTrue(d.iq("set", "4", set("mobilegoime", "selectall", "")).contains("type=\"response\""));
            assertTrue(d.iq("get", "5", "<query ns=\"mobilegoime\"><action>getselecttext</action></query>")
                    .contains("<getselecttext>hello</getselecttext>"));
            d.iq("set", "6", set("mobilegoime", "cancelselect", ""));
            // cancelselect leaves the cursor at the end of the text: 5, the length of hello.
            assertEquals(5, edit.getSelectionStart());
            assertTrue(d.iq("get", "7", "<query ns=\"mobilegoime\"><action>getselecttext</action></query>")
                    .contains("<getselecttext/>"));
            // sendentrykey must fire the editor's own action, which the listener records as
            // IME_ACTION_SEND.
            d.iq("set", "8", set("mobilegoime", "sendentrykey", ""));
            assertEquals(EditorInfo.IME_ACTION_SEND, action[0]);

            // the editor loses focus, then the keyboard stops
            InputMethodSession session = kb.get().onCreateInputMethodSessionInterface();
            // Ending the input sends a focus-false notify; because each await resumes after the
            // previous match, the earlier focus-true notify is not found again.
            session.finishInput();
            focus = d.await("<msg type=\"notify\".*?</msg>");
            assertTrue(focus, focus.contains("<focus>false</focus>"));
            // Destroying the keyboard sends a notify in the mobilegoime_usestatus namespace with
            // use set to false.
            kb.destroy();
            String use = d.await("<msg type=\"notify\".*?</msg>");
            assertTrue(use, use.contains("ns=\"mobilegoime_usestatus\"") && use.contains("<use>false</use>"));
        }
    }

    @Test
    public void screenStaysLitAndDimsUntilUsbIsUnplugged() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            Application app = RuntimeEnvironment.getApplication();
            // The user's brightness is saved before any command so its restore can be checked at
            // the end.
            int own = Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            assertTrue(d.iq("set", "1", set("mirror", "set_screen_always_light",
                    "<mirror><set_screen_always_light>1</set_screen_always_light></mirror>")).contains("type=\"response\""));
            // The wake lock taken by set_screen_always_light is the latest one created, and it
            // must be held.
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            assertTrue(lock.isHeld());
            assertTrue(d.iq("set", "2", set("mirror", "adjust_screen_brightness",
                    "<mirror><adjust_screen_brightness>1</adjust_screen_brightness></mirror>")).contains("type=\"response\""));
            // Dim level 1 writes a brightness of 2 to the system setting.
            assertEquals(2, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
            Intent dim = shadowOf(app).getNextStartedActivity();
            assertEquals(AdjustLightActivity.class.getName(), dim.getComponent().getClassName());
            // The same level reaches AdjustLightActivity as a window fraction: 2 / 255, about
            // 0.00784.
            assertEquals(2 / 255f, dim.getFloatExtra("brightness", -1), 1e-6);
            // Creating the activity with that intent must put the brightness extra into its window
            // attributes.
            AdjustLightActivity shown = Robolectric.buildActivity(AdjustLightActivity.class, dim).create().get();
            assertEquals(2 / 255f, shown.getWindow().getAttributes().screenBrightness, 1e-6);

            // A USB_STATE broadcast with connected false, once the looper runs the receivers,
            // releases the lock, restores the saved setting and starts the activity again with own
            // / 255.
            app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(lock.isHeld());
            assertEquals(own, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
            assertEquals(own / 255f, shadowOf(app).getNextStartedActivity().getFloatExtra("brightness", -1), 1e-6);
        }
    }

    /**
     * After two dims, level 0 must still restore the first saved value; had the second dim saved
     * the dimmed 2 as the user's brightness, 2 would come back instead.
     */
    @Test
    public void screenDimmedTwiceGetsTheUsersBrightnessBack() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            Application app = RuntimeEnvironment.getApplication();
            int own = Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            for (String id : new String[] { "1", "2" })
                d.iq("set", id, set("mirror", "adjust_screen_brightness",
                        "<mirror><adjust_screen_brightness>1</adjust_screen_brightness></mirror>"));
            d.iq("set", "3", set("mirror", "adjust_screen_brightness",
                    "<mirror><adjust_screen_brightness>0</adjust_screen_brightness></mirror>"));
            assertEquals(own, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        }
    }

    /**
     * Location type 1 lands on NETWORK_PROVIDER, so the fix 52.52 must appear there.
     */
    @Test
    @Config(shadows = TestProviders.class)
    public void locationAddOnTheNetworkProviderGivesItTheFix() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            String add = d.iq("set", "1", set("location", "add",
                    "<location><type>1</type><Latitude>52.52</Latitude><Longitude>13.40</Longitude></location>"));
            assertTrue(add, add.contains("type=\"response\""));
            shadowOf(Looper.getMainLooper()).idle();
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            assertEquals(52.52, lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLatitude(), 1e-9);
        }
    }
}
