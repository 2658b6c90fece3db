/*
 * Robolectric tests that drive the daemon over local sockets through the Desktop helper, opened in
 * try-with-resources so that it is closed even when an assertion fails. The tests start a session,
 * send iq queries and check the replies. They also check that ending sessions, the binder proxy
 * and the stopDaemon activity lead to awaitStopped reporting true. Other tests cover wake-lock
 * holding across two connections, DefaultServer's port negotiation on port 7867, and
 * AndroidDaemon's default SMS app. awaitReadThreads counts read threads across the whole JVM, so
 * it relies on earlier tests having ended their connections.
 */
package com.cydalin.mobilego;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.cydalin.mobilego.daemon.MobileGoGlobal;
import com.cydalin.mobilego.daemon.connection.DefaultServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A: the start, the session, stopping and the daemon's own commands. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * The desktop side writes </session>, and the test waits until </session> is read back before
     * it checks the stop; the stop is only expected after that exchange.
     */
    @Test
    public void sessionIsAnsweredAndItsEndStopsTheService() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            d.write("</session>");
            d.await("</session>");
            assertTrue(d.awaitStopped());
        }
    }

    /** A connection that closes before its session does not keep the service up after the last session. */
    @Test
    public void sessionEndStopsTheServiceAfterAConnectionClosedBeforeItsSession() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // The probe connection never sends <session>. Waiting for two read threads shows that
            // the daemon accepted the probe, and waiting for one after the close shows that the
            // probe's thread ended, so the following </session> closes the only remaining
            // connection.
            Socket probe = new Socket("127.0.0.1", d.port);
            awaitReadThreads(2);
            probe.close();
            awaitReadThreads(1);
            d.write("</session>");
            d.await("</session>");
            assertTrue(d.awaitStopped());
        }
    }

    @Test
    public void unknownNsAndMissingActionGetErrorsAndTheSessionGoesOn() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // An unknown ns gives an error reply, and so does a contact set that has no action;
            // the daemon query after them must still get a response, which shows that the session
            // survived both errors.
            assertTrue(d.iq("get", "2", "<query ns=\"nosuchns\"/>").contains("type=\"error\""));
            assertTrue(d.iq("set", "3", "<query ns=\"contact\"/>").contains("type=\"error\""));
            String daemon = d.iq("get", "4", "<query ns=\"daemon\"/>");
            assertTrue(daemon, daemon.contains("type=\"response\""));
            // The (?s) flag lets . cross line breaks, so versioncode 1 and versionname 1.0 may sit
            // on separate lines but must appear in that order.
            assertTrue(daemon, daemon.matches("(?s).*<versioncode>1</versioncode>.*<versionname>1.0</versionname>.*"));
        }
    }

    @Test
    public void daemonRootAnswersNotRooted() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            String root = d.iq("get", "5", "<query ns=\"daemonroot\"/>");
            // Both the daemonroot response element and the text false must occur somewhere in the
            // reply.
            assertTrue(root, root.contains("<response ns=\"daemonroot\">") && root.contains("false"));
        }
    }

    @Test
    public void binderReportsModeAndConnectionAndStops() throws Exception {
        try (Desktop d = new Desktop()) {
            DaemonBinderProxy proxy = new DaemonBinderProxy(RuntimeEnvironment.getApplication());
            proxy.bindService();
            // Idling the main looper runs the queued bind callbacks, so the proxy is connected
            // before the session starts and can report WiFi mode.
            shadowOf(Looper.getMainLooper()).idle();
            d.session();
            assertEquals(MobileGoGlobal.ConnectModeType.WiFi, proxy.getConnectionMode());
            assertTrue(proxy.isDaemonRunning());
            // A return of 0 from stopDaemon is expected, and after the stop the proxy must report
            // that the daemon is no longer running.
            assertEquals(0, proxy.stopDaemon());
            assertTrue(d.awaitStopped());
            assertFalse(proxy.isDaemonRunning());
        }
    }

    @Test
    public void stopDaemonActivityStopsTheService() throws Exception {
        try (Desktop d = new Desktop()) {
            // Only the activity is created and no session is opened, yet the service must still
            // stop.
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
            // Polls up to 1000 × 5 ms, about 5 s, until the daemon has registered for battery
            // changes, so that the broadcast below actually reaches it; idling the looper then
            // delivers it.
            for (int i = 0; i < 1000 && !shadowOf(app).hasReceiverForIntent(battery); i++)
                Thread.sleep(5);
            app.sendBroadcast(battery.putExtra("level", 50));
            shadowOf(Looper.getMainLooper()).idle();
            d.session();
            // If the battery data had been written before the session, the received text would not
            // start with <session>.
            assertTrue(d.all(), d.all().startsWith("<session>"));
        }
    }

    /** Waits up to 10 s until as many connections' read threads run. */
    private static void awaitReadThreads(int n) throws Exception {
        // Returns after 10 s even if the count is never reached, so a timeout only shows up in the
        // caller's later assertions.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("CmdChannel$ReadThread")).count() != n)
            Thread.sleep(5);
    }

    /** The daemon's wake lock stays held while another connection's session goes on. */
    @Test
    public void wakeLockIsHeldUntilTheLastSessionEnds() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // a reply comes after the session has started in full
            d.iq("get", "1", "<query ns=\"daemon\"/>");
            // This is the most recently created wake lock, so it is read after the first session's
            // reply and before the second connection starts.
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            try (Socket second = new Socket("127.0.0.1", d.port)) {
                // A whole session, with one query and its end, goes out in a single write, and the
                // loop reads until </session> appears in the decoded text.
                second.getOutputStream().write(("<session connectmode=\"wifi\" product=\"t\">"
                        + "<iq type=\"get\" id=\"2\"><query ns=\"daemon\"/></iq></session>").getBytes(StandardCharsets.UTF_8));
                InputStream in = second.getInputStream();
                String got = "";
                byte[] buf = new byte[4096];
                while (!got.contains("</session>"))
                    got += new String(buf, 0, in.read(buf), StandardCharsets.UTF_8);
            }
            // the second connection's read thread ends once its session has ended in full
            awaitReadThreads(1);
            // The first session still runs, so the lock stays held; ending it must release the
            // lock as the service stops.
            assertTrue(lock.isHeld());
            d.write("</session>");
            assertTrue(d.awaitStopped());
            assertFalse(lock.isHeld());
        }
    }

    /** Port negotiation on DefaultServer's port: a peer that sends no port, or resets, ends it with a failure. */
    @Test
    public void portNegotiationWithoutAPortFailsAndFreesItsPort() throws Exception {
        // This thread plays the phone side that calls negotiatePort, while the test thread acts as
        // the peer on port 7867.
        ExecutorService phone = Executors.newSingleThreadExecutor();
        try {
            // The listener fails the test if either round ever reports a port.
            DefaultServer.onPortListener never = new DefaultServer.onPortListener() {
                @Override
                public int onPort(int port, String connectMode) {
                    throw new AssertionError("no port was sent");
                }
            };
            // The first round sends <hello/> and half-closes the socket; the second sets SO_LINGER
            // to 0, so close sends a reset. Each round must return -3 within 10 s, and the second
            // round can only connect if the first freed the port.
            for (boolean reset : new boolean[] { false, true }) {
                Future<Integer> ret = phone.submit(() -> new DefaultServer(never).negotiatePort());
                Socket peer = null;
                // Retries about 500 × 10 ms, roughly 5 s, while negotiatePort has not yet started
                // listening.
                for (int i = 0; peer == null; i++) {
                    try {
                        peer = new Socket("127.0.0.1", 7867);
                    } catch (java.net.ConnectException e) {
                        if (i > 500)
                            throw e;
                        Thread.sleep(10);
                    }
                }
                if (reset) {
                    peer.setSoLinger(true, 0);
                } else {
                    peer.getOutputStream().write("<hello/>".getBytes(StandardCharsets.UTF_8));
                    peer.shutdownOutput();
                }
                peer.close();
                assertEquals(-3, (int) ret.get(10, TimeUnit.SECONDS));
            }
        } finally {
            // shutdownNow interrupts a negotiatePort that is still waiting when an assertion
            // failed early.
            phone.shutdownNow();
        }
    }

    /** With no default SMS app set and none to view SMS, the phone has no default SMS app. */
    @Test
    public void noDefaultSmsAppIsNull() {
        AndroidDaemon daemon = Robolectric.buildActivity(AndroidDaemon.class, new Intent()).create().get();
        assertNull(daemon.getDefaultSmsApp());
    }
}
