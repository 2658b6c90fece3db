package com.cydalin.mobilego;

import android.content.Intent;
import android.os.Looper;

import com.cydalin.mobilego.daemon.MobileGoGlobal;
import com.cydalin.mobilego.daemon.cmd.CmdManager;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.IqCmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.cmd.impl.ResponseElement;
import com.cydalin.mobilego.daemon.cmd.target.TargetType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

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

    @Test
    public void cmdManagerWritesNothingBeforeTheSessionAndFillsTheRequestType() {
        CmdManager mgr = new CmdManager(RuntimeEnvironment.getApplication());
        List<ICmd> out = new ArrayList<>();
        mgr.setonWriteXml(new CmdManager.onWriteXml() {
            public void onWrite(ICmd cmd) { out.add(cmd); }
            public void onStartSession(String connectMode, String product) { }
            public void onEndSession() { }
        });
        IqCmd req = new IqCmd();
        req.setId("9");
        QueryElement q = new QueryElement();
        q.setTargetType(TargetType.file);
        req.setNS(q);
        mgr.writerNotify(null, TargetType.battery, null, null);
        assertTrue(out.isEmpty());
        mgr.startSession("usb", "t");
        mgr.writerResponse(req, null, null, null, null);
        assertEquals(TargetType.file, ((ResponseElement) out.get(0).getNS()).getTargetType());
        assertEquals("9", out.get(0).getId());
        assertEquals(MobileGoGlobal.ConnectModeType.USB, MobileGoGlobal.getConnectionModeType());
    }
}
