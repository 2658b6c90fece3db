package com.cydalin.mobilego;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cydalin.mobilego.daemon.MobileGoGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A: the start, the session, stopping and the daemon's own commands. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void sessionIsAnsweredAndItsEndStopsTheService() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            d.write("</session>");
            d.await("</session>");
            assertTrue(d.awaitStopped());
        }
    }

    @Test
    public void unknownNsAndMissingActionGetErrorsAndTheSessionGoesOn() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            assertTrue(d.iq("get", "2", "<query ns=\"nosuchns\"/>").contains("type=\"error\""));
            assertTrue(d.iq("set", "3", "<query ns=\"contact\"/>").contains("type=\"error\""));
            String daemon = d.iq("get", "4", "<query ns=\"daemon\"/>");
            assertTrue(daemon, daemon.contains("type=\"response\""));
            assertTrue(daemon, daemon.matches("(?s).*<versioncode>1</versioncode>.*<versionname>1.0</versionname>.*"));
        }
    }

    @Test
    public void daemonRootAnswersNotRooted() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            String root = d.iq("get", "5", "<query ns=\"daemonroot\"/>");
            assertTrue(root, root.contains("<response ns=\"daemonroot\">") && root.contains("false"));
        }
    }

    @Test
    public void binderReportsModeAndConnectionAndStops() throws Exception {
        try (Desktop d = new Desktop()) {
            DaemonBinderProxy proxy = new DaemonBinderProxy(RuntimeEnvironment.getApplication());
            proxy.bindService();
            shadowOf(Looper.getMainLooper()).idle();
            d.session();
            assertEquals(MobileGoGlobal.ConnectModeType.WiFi, proxy.getConnectionMode());
            assertTrue(proxy.isDaemonRunning());
            assertEquals(0, proxy.stopDaemon());
            assertTrue(d.awaitStopped());
            assertFalse(proxy.isDaemonRunning());
        }
    }

    @Test
    public void stopDaemonActivityStopsTheService() throws Exception {
        try (Desktop d = new Desktop()) {
            Robolectric.buildActivity(stopDaemon.class, new Intent()).create();
            assertTrue(d.awaitStopped());
        }
    }

    /** The sticky battery broadcast that a new connection receives is not sent ahead of <session>. */
    @Test
    public void nothingIsSentBeforeTheSession() throws Exception {
        try (Desktop d = new Desktop()) {
            Application app = RuntimeEnvironment.getApplication();
            Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
            for (int i = 0; i < 1000 && !shadowOf(app).hasReceiverForIntent(battery); i++)
                Thread.sleep(5);
            app.sendBroadcast(battery.putExtra("level", 50));
            shadowOf(Looper.getMainLooper()).idle();
            d.session();
            assertTrue(d.all(), d.all().startsWith("<session>"));
        }
    }
}
