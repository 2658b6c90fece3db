package com.cydalin.mobilego;

import com.cydalin.mobilego.host.Phone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The desktop's part in tests: starts the phone as the README does, connects to the daemon, writes
 * the session and commands, and reads the replies while the phone's main looper runs.
 */
public class Desktop implements AutoCloseable {
    public final ServiceController<DaemonService> service;
    public final int port;
    private final Socket socket;
    private final StringBuffer in = new StringBuffer();
    private int seen = 0;
    /** The phone stopped the service while a reply was awaited. */
    private boolean stopped;

    public Desktop() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        service = Phone.start(port);
        Socket s = null;
        for (int i = 0; s == null; i++) {
            try {
                s = new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                if (i > 500)
                    throw e;
                Thread.sleep(10);
            }
        }
        socket = s;
        Thread reader = new Thread(() -> {
            try {
                InputStream is = socket.getInputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0)
                    in.append(new String(buf, 0, n, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public Desktop write(String xml) throws Exception {
        OutputStream os = socket.getOutputStream();
        os.write(xml.getBytes(StandardCharsets.UTF_8));
        os.flush();
        return this;
    }

    public Desktop session() throws Exception {
        write("<session connectmode=\"wifi\" product=\"t\">");
        await("<session>");
        return this;
    }

    /** Writes an iq and returns its whole reply. */
    public String iq(String type, String id, String query) throws Exception {
        write("<iq type=\"" + type + "\" id=\"" + id + "\">" + query + "</iq>");
        return await("<iq [^>]*id=\"" + id + "\"[^>]*>.*?</iq>");
    }

    /** Waits up to 10 s for text matching regex after what was already awaited, and returns it. */
    public String await(String regex) throws Exception {
        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Matcher m = p.matcher(in.toString());
            if (m.find(seen)) {
                seen = m.end();
                return m.group();
            }
            stopped |= Phone.serve(service);
            Thread.sleep(5);
        }
        throw new AssertionError("no " + regex + " in: " + in.substring(seen));
    }

    /** Everything read so far. */
    public String all() {
        return in.toString();
    }

    /** Runs the phone until the service is stopped; false when it was not stopped in 10 s. */
    public boolean awaitStopped() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (stopped || Phone.serve(service))
                return true;
            Thread.sleep(5);
        }
        return false;
    }

    /**
     * Ends the phone: its connections' read threads stop the service once more as they end, so
     * wait for them and take those stops here, not in the next test.
     */
    @Override
    public void close() throws Exception {
        socket.close();
        try {
            service.destroy();
        } catch (Exception ignored) {
        }
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().endsWith("CmdChannel$ReadThread")))
            Thread.sleep(5);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null)
            ;
    }
}
