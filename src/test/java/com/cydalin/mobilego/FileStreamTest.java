/*
 * Tests the filestream ns through a Desktop session, where each iq announces a transfer and a
 * separate socket carries its bytes. Native-server commands bind a port first; create, write, read
 * and thumbnail are then each followed by one connection to it. mmspart commands move MMS part
 * content, and bindmms takes frames that begin with the part id. Directories travel as zip over a
 * fixed port. Commands that carry a filestream child go to the offset manager, which binds a file
 * to an id and a port and streams byte ranges, optionally as Base64. For offset reads and writes
 * the iq is written raw and its reply is read only after the socket connects.
 */
package com.cydalin.mobilego;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Base64;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static com.cydalin.mobilego.FileTest.*;
import static org.junit.Assert.*;

/** E4: filestream through the native server; E5: filestream by offset (a filestream child). */
@RunWith(RobolectricTestRunner.class)
public class FileStreamTest {

    /**
     * The extra elements are appended as given, so callers must pass well-formed XML.
     */
    static String fs(String action, String more) {
        return "<query ns=\"filestream\"><action>" + action + "</action>" + more + "</query>";
    }

    /**
     * The greedy leading .* picks the last element with that tag. When the tag is absent, the
     * whole reply comes back unchanged and the following parse or equality check fails.
     */
    static String value(String reply, String tag) {
        return reply.replaceAll("(?s).*<" + tag + ">([^<]*)</" + tag + ">.*", "$1");
    }

    /** Binds the native server (on the first free port from a free one) and returns its port. */
    static int bind(Desktop d) throws Exception {
        // The returned port is read from the reply rather than taken from the request, since the
        // server may bind a later free port.
        return Integer.parseInt(value(d.iq("set", "bind", fs("bind", "<port>" + freePort() + "</port>")), "port"));
    }

    static byte[] read(Socket s, int n) throws Exception {
        byte[] b = new byte[n];
        // readFully blocks until n bytes arrive and throws EOFException if the server closes
        // first.
        new DataInputStream(s.getInputStream()).readFully(b);
        return b;
    }

    static void awaitLength(File f, long n) throws Exception {
        // Polls up to 500 times 10 ms, about five seconds, because socket data reaches the file
        // asynchronously. On timeout it returns quietly and the assertion that follows fails.
        for (int i = 0; i < 500 && f.length() < n; i++)
            Thread.sleep(10);
    }

    @Test
    public void nativeServerCreatesResumesReadsAndThumbnails() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            File f = new File(docs(), "fs.txt");
            int port = bind(d);
            String at = "<port>" + port + "</port>";
            // create with length 3 makes the next connection upload exactly 3 bytes.
            assertTrue(d.iq("set", "1", fs("create", path(f) + at + "<length>3</length>")).contains("<response ns=\"filestream\"/>"));
            try (Socket s = connect(port)) {
                s.getOutputStream().write("abc".getBytes());
            }
            awaitLength(f, 3);
            // a resumed write answers where it goes on
            assertEquals("3", value(d.iq("set", "2", fs("write", path(f) + at + "<length>2</length>")), "length"));
            try (Socket s = connect(port)) {
                s.getOutputStream().write("de".getBytes());
            }
            awaitLength(f, 5);
            assertEquals("abcde", new String(Files.readAllBytes(f.toPath())));
            // read answers the file length, and the next connection delivers the bytes.
            assertEquals("5", value(d.iq("get", "3", fs("read", path(f) + at)), "length"));
            try (Socket s = connect(port)) {
                assertEquals("abcde", new String(s.getInputStream().readAllBytes()));
            }
            // For an image the thumbnail's announced length must equal the bytes sent on the next
            // connection.
            String len = value(d.iq("get", "4", fs("thumbnail", path(png(f.getParentFile())) + at + "<mediatype>image</mediatype>")), "length");
            try (Socket s = connect(port)) {
                assertEquals(Integer.parseInt(len), s.getInputStream().readAllBytes().length);
            }
            // more than the storage holds
            File none = new File(f.getParentFile(), "none");
            // One byte more than the total space can never fit, giving code 21.
            long more = Environment.getExternalStorageDirectory().getTotalSpace() + 1;
            assertTrue(d.iq("set", "5", fs("create", path(none) + at + "<length>" + more + "</length>")).contains("code=\"21\">no enough space.<"));
            assertTrue(d.iq("set", "6", fs("write", path(none) + at + "<length>2</length>")).contains("code=\"24\">file does not exist.<"));
            assertTrue(d.iq("get", "7", fs("read", path(none) + at)).contains("code=\"24\""));
            // An unknown mediatype gives code 25.
            assertTrue(d.iq("get", "8", fs("thumbnail", path(f) + at + "<mediatype>none</mediatype>")).contains("code=\"25\""));
            assertTrue(ok(d.iq("set", "9", fs("unbind", at))));
        }
    }

    @Test
    public void mmsPartsGoUpAndDown() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
            ContentValues part = new ContentValues();
            part.put("ct", "text/plain");
            // Two parts are inserted, and their ids are the last path segments of the returned
            // URIs.
            Uri one = cr.insert(Uri.parse("content://mms/part"), part);
            Uri two = cr.insert(Uri.parse("content://mms/part"), part);
            int port = bind(d);
            String at = "<port>" + port + "</port><mediaid>" + one.getLastPathSegment() + "</mediaid>";
            // A set with length 4 receives 4 bytes over the port, and insertmmspart then stores
            // them into part one.
            assertTrue(ok(d.iq("set", "1", fs("mmspart", at + "<length>4</length>"))));
            try (Socket s = connect(port)) {
                s.getOutputStream().write("MMS1".getBytes());
            }
            assertTrue(ok(d.iq("set", "2", fs("insertmmspart", at + "<length>4</length>"))));
            assertEquals("MMS1", new String(cr.openInputStream(one).readAllBytes()));
            // A get of the same part answers its length and serves the bytes on the next
            // connection.
            assertEquals("4", value(d.iq("get", "3", fs("mmspart", at)), "length"));
            try (Socket s = connect(port)) {
                assertEquals("MMS1", new String(s.getInputStream().readAllBytes()));
            }
            // bindmms: each connection sends the part id (4 bytes, low byte first), then the part
            String id = two.getLastPathSegment();
            // bindmms listens on its own port, apart from the native server's.
            int mms = Integer.parseInt(value(d.iq("set", "4", fs("bindmms", "<port>" + freePort() + "</port>")), "port"));
            // initmms announces the length of the part id's data before it arrives.
            assertTrue(ok(d.iq("set", "5", fs("initmms", "<mediaid>" + id + "</mediaid><length>3</length>"))));
            try (Socket s = connect(mms)) {
                // The id is written as a little-endian 4-byte int. The single-byte cast holds only
                // while the id is below 128; for example, id 2 is sent as 2, 0, 0, 0.
                s.getOutputStream().write(new byte[] { (byte) Integer.parseInt(id), 0, 0, 0, 'X', 'Y', 'Z' });
            }
            // The notify's id is the part id, and its action is receivefiledone.
            assertTrue(d.await("<msg.*?</msg>").matches("(?s)<msg type=\"notify\" id=\"" + id + "\">.*<action>receivefiledone<.*"));
            assertEquals("XYZ", new String(cr.openInputStream(two).readAllBytes()));
            // unbindmms answers nothing; it closes the port and ends the thread that accepted on it
            d.write("<iq type=\"set\" id=\"6\">" + fs("unbindmms", "") + "</iq>");
            boolean serving = true;
            for (int i = 0; i < 500 && serving; i++) {
                Thread.sleep(10);
                // Polls the stack traces of all threads, for up to about five seconds, until no
                // frame contains "MainTread".
                serving = Thread.getAllStackTraces().values().stream().anyMatch(t -> Arrays.toString(t).contains("MainTread"));
            }
            assertFalse(serving);
        }
    }

    @Test
    public void directoriesTravelAsZip() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            File dir = docs();
            int port = bind(d);
            // Reading a directory answers length 0, and the zip itself comes over port 7869.
            assertEquals("0", value(d.iq("get", "1", fs("read", path(dir) + "<port>" + port + "</port>")), "length"));
            // the zip goes over the fixed directory port
            try (ZipInputStream zip = new ZipInputStream(connect(7869).getInputStream())) {
                ZipEntry e;
                // Skips entries until a.txt. If it never appears, getNextEntry returns null and
                // the loop throws.
                while (!(e = zip.getNextEntry()).getName().equals("a.txt"))
                    ;
                assertEquals("hello", new String(zip.readAllBytes()));
            }
            // an upload goes into an app's folder, named by its package
            File app = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getPackageName());
            app.mkdirs();
            assertTrue(ok(d.iq("set", "2", fs("write", path(app) + "<port>" + port + "</port>"))));
            // Closing the zip stream writes its end records and closes the socket, which ends the
            // upload.
            try (ZipOutputStream zip = new ZipOutputStream(connect(7869).getOutputStream())) {
                zip.putNextEntry(new ZipEntry("x/y.txt"));
                zip.write("zipped".getBytes());
            }
            File y = new File(app, "x/y.txt");
            awaitLength(y, 6);
            assertEquals("zipped", new String(Files.readAllBytes(y.toPath())));
            // a folder named by no package is refused and the directory port closed
            assertTrue(d.iq("set", "3", fs("write", path(dir) + "<port>" + port + "</port>")).contains("type=\"error\""));
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 7869).close());
        }
    }

    @Test
    public void offsetStreamReadsWritesAndSeeksAtPositions() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            File f = new File(docs(), "o.txt");
            Files.write(f.toPath(), "0123456789".getBytes());
            // one ns: commands with a filestream child go to the offset manager, the others to the native one
            bind(d);
            int port = freePort();
            // An offset bind in read mode answers an id for later commands and the file length,
            // 10.
            String bind = d.iq("set", "1", fs("bind", "<port>" + port + "</port><filestream>" + path(f) + "<mode>read</mode></filestream>"));
            assertEquals("10", value(bind, "length"));
            String id = "<filestream><id>" + value(bind, "id") + "</id>";
            String none = "<filestream>" + path(new File(f.getParentFile(), "none")) + "<mode>read</mode></filestream>";
            // The missing-file message comes back XML-escaped, hence &apos;.
            assertTrue(d.iq("set", "2", fs("bind", "<port>" + port + "</port>" + none)).contains("file isn&apos;t exist"));
            // Written raw: the reply with id 3 is read only after the socket connects.
            d.write("<iq type=\"get\" id=\"3\">" + fs("read", id + "<position>2</position><count>5</count></filestream>") + "</iq>");
            try (Socket s = connect(port)) {
                assertEquals("5", value(reply(d, "3"), "count"));
                assertEquals("23456", new String(read(s, 5)));
                // Seeking -3 from the end of the 10-byte file gives position 7.
                assertEquals("7", value(d.iq("set", "4", fs("seek", id + "<position>-3</position><origin>end</origin></filestream>")), "position"));
                assertEquals("10", value(d.iq("get", "5", fs("length", "<filestream>" + path(f) + "</filestream>")), "length"));
                // a write takes the bytes up to the end of the desktop's output
                assertEquals("4", value(d.iq("set", "6", fs("write", id + "<position>8</position><count>4</count></filestream>")), "count"));
                s.getOutputStream().write("WXYZ".getBytes());
                // Shutting down output marks the end of the desktop's data for the write.
                s.shutdownOutput();
                awaitLength(f, 12);
                assertEquals("01234567WXYZ", new String(Files.readAllBytes(f.toPath())));
                // the count is cut at the end of the file
                assertEquals("6", value(d.iq("get", "7", fs("read", id + "<position>6</position><count>100</count></filestream>")), "count"));
                assertEquals("67WXYZ", new String(read(s, 6)));
            }
            assertTrue(d.iq("get", "8", fs("prop", id + "</filestream>")).contains(path(f)));
            assertTrue(ok(d.iq("set", "9", fs("unbind", id + "</filestream>"))));
            // Once unbound, the id is unknown and prop errors.
            assertTrue(d.iq("get", "10", fs("prop", id + "</filestream>")).contains("type=\"error\""));
        }
    }

    @Test
    public void offsetStreamAnswersUnboundIdsAndEmptyFiles() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // Id 99 was never bound, so both read and write answer with an error.
            String unbound = "<filestream><id>99</id><position>0</position><count>5</count></filestream>";
            assertTrue(d.iq("get", "1", fs("read", unbound)).contains("type=\"error\""));
            assertTrue(d.iq("set", "2", fs("write", unbound)).contains("type=\"error\""));
            File f = new File(docs(), "empty");
            f.createNewFile();
            int port = freePort();
            String bind = d.iq("set", "3", fs("bind", "<port>" + port + "</port><filestream>" + path(f) + "<mode>read</mode></filestream>"));
            d.write("<iq type=\"get\" id=\"4\">" + fs("read", "<filestream><id>" + value(bind, "id") + "</id><position>0</position><count>5</count></filestream>") + "</iq>");
            try (Socket s = connect(port)) {
                // An empty file yields count 0 instead of an error.
                assertEquals("0", value(reply(d, "4"), "count"));
            }
        }
    }

    /** Binds f on the port for reading and returns the start of a filestream child with its id. */
    static String bindOffset(Desktop d, String id, File f, int port) throws Exception {
        // Binds in read mode and returns the opening of a filestream child holding the new id;
        // callers add the rest and close it.
        String bind = d.iq("set", id, fs("bind", "<port>" + port + "</port><filestream>" + path(f) + "<mode>read</mode></filestream>"));
        return "<filestream><id>" + value(bind, "id") + "</id>";
    }

    @Test
    public void offsetBase64ReadOfManyBlocksIsTheWholesBase64() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // 30000 seeded random bytes are read with base64 1 in one request, and the streamed
            // text must match a single Base64.DEFAULT encoding, line breaks included.
            byte[] data = new byte[30000];
            new Random(1).nextBytes(data);
            File f = new File(docs(), "b64.bin");
            Files.write(f.toPath(), data);
            int port = freePort();
            String id = bindOffset(d, "1", f, port);
            d.write("<iq type=\"get\" id=\"2\">" + fs("read", id + "<position>0</position><count>30000</count><base64>1</base64></filestream>") + "</iq>");
            try (Socket s = connect(port)) {
                assertEquals("30000", value(reply(d, "2"), "count"));
                byte[] base64 = Base64.encode(data, Base64.DEFAULT);
                assertEquals(new String(base64), new String(read(s, base64.length)));
            }
        }
    }

    @Test
    public void offsetBase64WriteDecodesGroupsThatReadsCut() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            File f = new File(docs(), "o.txt");
            Files.write(f.toPath(), "0123456789".getBytes());
            int port = freePort();
            String id = bindOffset(d, "1", f, port);
            // The count is the 6 decoded bytes to write at position 0; the socket carries their
            // Base64 text.
            d.write("<iq type=\"set\" id=\"2\">" + fs("write", id + "<position>0</position><count>6</count><base64>1</base64></filestream>") + "</iq>");
            try (Socket s = connect(port)) {
                assertEquals("6", value(reply(d, "2"), "count"));
                // "HELLO!" in two parts, the first ending inside a group
                s.getOutputStream().write("SEV".getBytes());
                // The pause lets the first part arrive on its own, so the group it leaves
                // unfinished must be completed from the next part.
                Thread.sleep(500);
                s.getOutputStream().write("MTE8h".getBytes());
                s.shutdownOutput();
                // Polls until the decoded text is in place, then the rest of the file must be
                // untouched.
                for (int i = 0; i < 500 && !new String(Files.readAllBytes(f.toPath())).startsWith("HELLO!"); i++)
                    Thread.sleep(10);
                assertEquals("HELLO!6789", new String(Files.readAllBytes(f.toPath())));
            }
        }
    }

    @Test
    public void anOffsetWriteOnOnePortLeavesTheOtherFree() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            File a = new File(docs(), "a.txt"), o = new File(a.getParentFile(), "o.txt");
            Files.write(o.toPath(), "0123456789".getBytes());
            int one = freePort(), two = freePort();
            // Each file is bound to its own port, so the two transfers below use separate
            // connections.
            String idA = bindOffset(d, "1", a, one), idO = bindOffset(d, "2", o, two);
            d.write("<iq type=\"get\" id=\"3\">" + fs("read", idA + "<position>0</position><count>5</count></filestream>") + "</iq>");
            try (Socket s = connect(one)) {
                reply(d, "3");
                assertEquals("hello", new String(read(s, 5)));
            }
            // Position 10 on the 10-byte o.txt appends.
            d.write("<iq type=\"set\" id=\"4\">" + fs("write", idO + "<position>10</position><count>2</count></filestream>") + "</iq>");
            try (Socket s = connect(two)) {
                reply(d, "4");
                // One byte is sent and the test waits for it, so the write is mid-stream when the
                // other id is unbound.
                s.getOutputStream().write('A');
                awaitLength(o, 11);
                // the other port is not working: it unbinds
                assertTrue(ok(d.iq("set", "5", fs("unbind", idA + "</filestream>"))));
                // This byte arrives after the other id's unbind and must still land, giving 12
                // bytes.
                s.getOutputStream().write('B');
                s.shutdownOutput();
                awaitLength(o, 12);
            }
            assertEquals("0123456789AB", new String(Files.readAllBytes(o.toPath())));
        }
    }
}
