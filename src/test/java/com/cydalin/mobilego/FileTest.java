/*
 * Robolectric tests that drive the daemon over a Desktop connection and check the text of its
 * replies for result elements, error codes and paging params. Each test opens a session, makes
 * files under the emulated external storage with docs() or png(), builds queries with the small
 * string helpers and sends them as iq stanzas. Byte transfers use a second TCP port: the test asks
 * the daemon to bind a free port, sends the read, write or thumbnail request, connects to that
 * port, and only then awaits the reply. The last tests cover the ftp, mediascanner and storageinfo
 * namespaces the same way.
 */
package com.cydalin.mobilego;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** E1-E3, E6-E8: files, the file data port, ftp, the media scanner and storage info. */
@RunWith(RobolectricTestRunner.class)
public class FileTest {

    /**
     * The extra elements in more are appended as raw XML with no escaping, so callers build path
     * and other children themselves.
     */
    static String file(String action, String more) {
        return "<query ns=\"file\"><action>" + action + "</action>" + more + "</query>";
    }

    static String paged(String query, String param) {
        // The first '>' is the end of the opening query tag, so the attribute lands on the query
        // element: file("dir", "") becomes <query ns="file" param="2"><action>… . param is a regex
        // replacement string, so it must not hold '$' or a backslash.
        return query.replaceFirst(">", " param=\"" + param + "\">");
    }

    static String path(File f) {
        return "<path>" + f + "</path>";
    }

    static String reply(Desktop d, String id) throws Exception {
        // The pattern matches an iq with this id among any attributes, up to the first closing
        // tag. Tests call it several times for one id to step through successive replies, as with
        // paged listings and copy progress.
        return d.await("<iq [^>]*id=\"" + id + "\".*?</iq>");
    }

    static boolean ok(String reply) {
        // Success is judged only by a type="response" attribute anywhere in the text.
        return reply.contains("type=\"response\"");
    }

    static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port. The socket closes on return, so the port stays free
        // only until something else takes it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static Socket connect(int port) throws Exception {
        Socket s = new Socket("127.0.0.1", port);
        // The read timeout makes a daemon that never sends fail the read with a
        // SocketTimeoutException instead of hanging the test.
        s.setSoTimeout(10000);
        return s;
    }

    // the daemon accepts on the data port before it answers
    static Socket transfer(Desktop d, String type, String id, String query, int port) throws Exception {
        // The test connects before it waits for the reply; awaiting first would deadlock on a
        // daemon that accepts before answering.
        d.write("<iq type=\"" + type + "\" id=\"" + id + "\">" + query + "</iq>");
        return connect(port);
    }

    static File docs() throws Exception {
        // The three files hold 5, 6 and 3 bytes. mkdirs and Files.write both accept an existing
        // folder and files, so docs() can be called twice in one test, as the media scanner test
        // does.
        File dir = new File(Environment.getExternalStorageDirectory(), "docs");
        dir.mkdirs();
        Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());
        Files.write(new File(dir, "b.txt").toPath(), "world!".getBytes());
        Files.write(new File(dir, "c.bin").toPath(), new byte[3]);
        return dir;
    }

    static File png(File dir) throws Exception {
        File png = new File(dir, "i.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 200×100 PNG gives the thumbnail action an image it can decode.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    @Test
    public void getFileListsPagesSearchesAndHashes() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            File dir = docs();
            // Listing the storage root must show the docs folder made just before.
            assertTrue(d.iq("get", "1", file("dir", path(dir.getParentFile()))).contains("<name>docs</name>"));
            // two a reply: a.txt and b.txt, then c.bin, then the closing reply
            String page = d.iq("get", "2", paged(file("dir", path(dir)), "2"));
            assertTrue(page, page.contains("param=\"c0202\"") && page.contains("a.txt") && page.contains("b.txt"));
            // With page size 2 the three files fill two pages: the next reply to id 2 carries
            // c.bin alone.
            page = reply(d, "2");
            assertTrue(page, page.contains("param=\"c2201\"") && page.contains("c.bin"));
            // The closing reply is a self-closed query element with no items.
            assertTrue(reply(d, "2").contains("param=\"c0000\"/>"));
            assertTrue(d.iq("get", "3", file("prop", path(dir))).contains("<freesize>"));
            // haschild is true because docs holds files.
            assertTrue(d.iq("get", "4", file("searchprop", path(dir))).contains("<haschild>true</haschild>"));
            // The search value is upper case yet matches a.txt and b.txt. With page size 1 each
            // hit comes in its own reply, then a closing reply.
            String search = paged(file("search", path(dir.getParentFile()) + "<searchvalue>TXT</searchvalue>"), "1");
            assertTrue(d.iq("get", "5", search).contains("a.txt"));
            assertTrue(reply(d, "5").contains("b.txt"));
            assertTrue(reply(d, "5").contains("param=\"80000\"/>"));
            // The expected digest is the MD5 of "hello", taken as an unsigned BigInteger and
            // printed as 32 lowercase hex digits, so leading zeros are kept.
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("hello".getBytes())));
            assertTrue(d.iq("get", "6", file("md5", path(new File(dir, "a.txt")))).contains("<md5>" + md5 + "</md5>"));
        }
    }

    @Test
    public void pagedParamsCarryTotalsOf8192AndMore() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            File dir = docs();
            // a total of 8192 asked for in one part of one item
            assertTrue(d.iq("get", "1", paged(file("dir", path(dir)), "80000101")).contains("param=\"c0101\""));
            // A second folder with 16384 empty files, f0 to f16383, gives a listing whose total
            // the next check needs.
            File many = new File(dir.getParentFile(), "many");
            many.mkdirs();
            for (int i = 0; i < 16384; i++)
                new File(many, "f" + i).createNewFile();
            // 16384 does not fit the packed total
            assertTrue(d.iq("get", "2", paged(file("dir", path(many)), "101")).contains("param=\"4000|0|1|1\""));
        }
    }

    @Test
    public void missingPathsAndNoSpaceGiveTheirCodes() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            File dir = docs();
            File none = new File(dir, "none");
            // A missing path gives code 9 even when the query is paged.
            assertTrue(d.iq("get", "1", paged(file("dir", path(none)), "2")).contains("code=\"9\">file is no exist<"));
            assertTrue(d.iq("set", "2", file("del", path(none))).contains("code=\"9\">file is no exist<"));
            assertTrue(d.iq("set", "3", file("create", path(new File(dir, "a.txt")))).contains("code=\"2\">file is exist<"));
            String copy = "<file><srcpath>" + none + "</srcpath><destpath>" + dir + "/x</destpath></file>";
            // A copy whose source is missing fails with the same code 9.
            assertTrue(d.iq("set", "4", file("copy", copy)).contains("code=\"9\""));
            // the destination's folder is missing, or the source is a folder
            copy = "<file><srcpath>" + dir + "/a.txt</srcpath><destpath>" + none + "/a.txt</destpath></file>";
            assertTrue(d.iq("set", "c1", file("copy", copy)).contains("code=\"4\""));
            assertTrue(d.iq("set", "c2", file("move", copy)).contains("code=\"4\""));
            copy = "<file><srcpath>" + dir + "</srcpath><destpath>" + dir + "/d</destpath></file>";
            // Copying a folder first sends a progress reply with param 0; the failure with code 4
            // comes in a second reply to the same id.
            assertTrue(d.iq("set", "c3", file("copy", copy)).contains("param=\"0\""));
            assertTrue(reply(d, "c3").contains("code=\"4\""));
            // and no success follows a failure
            d.iq("get", "c4", file("prop", path(dir)));
            assertFalse(d.all(), d.all().matches("(?s).*id=\"c[123]\">\\s*<response ns=\"file\"/>.*"));
            assertTrue(d.iq("set", "5", file("updateid", path(dir) + "<uid>1000</uid>")).contains("code=\"12\">update file id failed<"));
            int port = freePort();
            d.iq("set", "6", file("bind", "<port>" + port + "</port>"));
            // The length fits a Java long but is far beyond any free space. The daemon answers
            // code 11, and the target file is never created.
            String huge = path(none) + "<port>" + port + "</port><length>999999999999999999</length>";
            try (Socket s = transfer(d, "set", "7", file("write", huge), port)) {
                assertTrue(reply(d, "7").contains("code=\"11\""));
            }
            assertFalse(none.exists());
        }
    }

    @Test
    public void dataPortDownloadsTerminatesUploadsAndThumbnails() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            File dir = docs();
            int port = freePort();
            String at = "<port>" + port + "</port>";
            // One bind serves all the later transfers in this test; unbind at the end releases it.
            d.iq("set", "1", file("bind", at));
            try (Socket s = transfer(d, "get", "2", file("read", path(new File(dir, "b.txt")) + at), port)) {
                // The reply announces the 6 bytes of "world!" before the test reads them off the
                // socket.
                assertTrue(reply(d, "2").contains("<length>6</length>"));
                assertEquals("world!", new String(s.getInputStream().readAllBytes()));
            }
            // a download stopped halfway, before any upload: the desktop reads on once answered
            File big = new File(dir, "big");
            // 32 << 20 = 33554432 zero bytes, large enough that the transfer is still running when
            // terminate arrives.
            Files.write(big.toPath(), new byte[32 << 20]);
            try (Socket s = transfer(d, "get", "3", file("read", path(big) + at), port)) {
                reply(d, "3");
                // Reading the first byte (0, since the file is all zeros) proves the data has
                // started to flow.
                assertEquals(0, s.getInputStream().read());
                String stop = d.iq("set", "4", file("terminate", path(big) + "<operation>read</operation>"));
                assertTrue(stop, ok(stop));
                // One byte was already read, so getting fewer than length − 1 further bytes shows
                // the stream ended early.
                assertTrue(s.getInputStream().readAllBytes().length < big.length() - 1);
            }
            // the same without a path: the transfer of the channel is stopped
            try (Socket s = transfer(d, "get", "t3", file("read", path(big) + at), port)) {
                reply(d, "t3");
                assertEquals(0, s.getInputStream().read());
                String stop = d.iq("set", "t4", file("terminate", "<operation>read</operation>"));
                assertTrue(stop, ok(stop));
                assertTrue(s.getInputStream().readAllBytes().length < big.length() - 1);
            }
            big.delete();
            File up = new File(dir, "up.txt");
            try (Socket s = transfer(d, "set", "5", file("write", path(up) + at + "<length>4</length>"), port)) {
                reply(d, "5");
                // The reply to id 5 comes before any data; the second reply, with length 0, comes
                // after the 4 bytes arrive.
                s.getOutputStream().write("UPLD".getBytes());
                assertTrue(reply(d, "5").contains("<length>0</length>"));
            }
            assertEquals("UPLD", new String(Files.readAllBytes(up.toPath())));
            try (Socket s = transfer(d, "get", "6", file("thumbnail", path(png(dir)) + at + "<mediatype>image</mediatype>"), port)) {
                // The length is cut out of the reply with a DOTALL regex. If the element is
                // missing the string stays whole and parseInt throws.
                String len = reply(d, "6").replaceAll("(?s).*<length>(\\d+)</length>.*", "$1");
                assertEquals(Integer.parseInt(len), s.getInputStream().readAllBytes().length);
            }
            assertTrue(ok(d.iq("set", "7", file("unbind", at))));
        }
    }

    @Test
    public void aDownloadEndingOnOnePortLeavesTheOtherGoing() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            File dir = docs();
            File big = new File(dir, "big");
            Files.write(big.toPath(), new byte[32 << 20]);
            // Two bound ports run two transfers at once; the small one is read fully and closed
            // while the 32 MiB one is paused after its first byte.
            int one = freePort(), two = freePort();
            d.iq("set", "1", file("bind", "<port>" + one + "</port>"));
            d.iq("set", "2", file("bind", "<port>" + two + "</port>"));
            try (Socket s = transfer(d, "get", "3", file("read", path(big) + "<port>" + one + "</port>"), one)) {
                reply(d, "3");
                assertEquals(0, s.getInputStream().read());
                try (Socket t = transfer(d, "get", "4", file("read", path(new File(dir, "b.txt")) + "<port>" + two + "</port>"), two)) {
                    reply(d, "4");
                    assertEquals("world!", new String(t.getInputStream().readAllBytes()));
                }
                // All of the remaining 33554431 bytes still arrive, so closing the other port's
                // transfer did not stop this one.
                assertEquals(big.length() - 1, s.getInputStream().readAllBytes().length);
            }
            big.delete();
        }
    }

    @Test
    public void aContentUploadEndsAtItsLength() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
            // Inserting into the mms part provider gives a content Uri, which the write action
            // takes in place of a file path.
            Uri part = cr.insert(Uri.parse("content://mms/part"), new ContentValues());
            int port = freePort();
            String at = "<port>" + port + "</port>";
            d.iq("set", "1", file("bind", at));
            // the desktop keeps the data connection open after the data
            try (Socket s = transfer(d, "set", "2", file("write", "<path>" + part + "</path>" + at + "<length>4</length>"), port)) {
                reply(d, "2");
                s.getOutputStream().write("UPLD".getBytes());
                assertTrue(reply(d, "2").contains("<length>0</length>"));
            }
            // Reading the part back through the resolver shows that exactly the 4 sent bytes were
            // stored.
            assertEquals("UPLD", new String(cr.openInputStream(part).readAllBytes()));
        }
    }

    @Test
    public void setFileCreatesRenamesCopiesWipesAndReceives() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            File dir = docs();
            // isdir creates the whole chain sub/deep in one call.
            assertTrue(ok(d.iq("set", "1", file("create", path(new File(dir, "sub/deep")) + "<isdir>true</isdir>"))));
            assertTrue(new File(dir, "sub/deep").isDirectory());
            d.iq("set", "2", file("create", path(new File(dir, "n.txt"))));
            // newname is a bare name, so the file is renamed inside its own folder.
            d.iq("set", "3", file("rename", path(new File(dir, "n.txt")) + "<newname>r.txt</newname>"));
            assertTrue(new File(dir, "r.txt").isFile() && !new File(dir, "n.txt").exists());
            String copy = "<file><srcpath>" + dir + "/a.txt</srcpath><destpath>" + dir + "/sub/a.txt</destpath></file>";
            // The copy first answers with a progress param of 100, then with an empty response
            // once it is done.
            assertTrue(d.iq("set", "4", file("copy", copy)).contains("param=\"100\""));
            assertTrue(reply(d, "4").contains("<response ns=\"file\"/>"));
            assertEquals("hello", new String(Files.readAllBytes(new File(dir, "sub/a.txt").toPath())));
            // del removes sub even though it still holds a folder and a file.
            d.iq("set", "5", file("del", path(new File(dir, "sub"))));
            assertFalse(new File(dir, "sub").exists());
            // the wipe fills the free space with temp files until stopped
            d.write("<iq type=\"set\" id=\"6\">" + file("wipedata", "") + "</iq><iq type=\"set\" id=\"7\">" + file("stopwipedata", "") + "</iq>");
            assertTrue(ok(reply(d, "6")) && ok(reply(d, "7")));
            File root = Environment.getExternalStorageDirectory();
            // The loop polls for up to 500 × 20 ms = 10 s for the wipe files to be removed before
            // the check below.
            for (int i = 0; i < 500 && root.list((f, n) -> n.startsWith("wipe")).length > 0; i++)
                Thread.sleep(20);
            assertEquals(0, root.list((f, n) -> n.startsWith("wipe")).length);
            assertTrue(ok(d.iq("set", "8", file("revert", ""))));
            // revert opens the privacy settings screen, which the shadow application records as
            // the next started activity.
            assertEquals(Settings.ACTION_PRIVACY_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
            assertTrue(ok(d.iq("set", "9", file("receivefile", path(new File(dir, "a.txt"))))));
            // receivefile is confirmed by the broadcast sent with the program's receive-file
            // action.
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .anyMatch(i -> "com.cydalin.mobilego.receive.file".equals(i.getAction())));
        }
    }

    @Test
    public void ftpServesTheStorageUntilStopped() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            docs();
            int port = freePort();
            // The command and data ports come from two freePort calls; the charset is echoed back
            // in newname.
            String start = "<ftp><cmdport>" + port + "</cmdport><dataport>" + freePort() + "</dataport><charset>UTF-8</charset></ftp>";
            assertTrue(d.iq("get", "1", "<query ns=\"ftp\"/>").contains("<enabled>0</enabled>"));
            assertTrue(d.iq("set", "2", "<query ns=\"ftp\"><action>create</action>" + start + "</query>").contains("<newname>UTF-8</newname>"));
            assertTrue(d.iq("set", "3", "<query ns=\"ftp\"><action>add</action>" + start + "</query>").contains("FTP already start"));
            String ftp = "ftp://anonymous:x@127.0.0.1:" + port + "/docs/";
            // The ;type=d suffix makes the JDK ftp URL handler ask for a directory listing instead
            // of a file.
            String list = new String(new URL(ftp + ";type=d").openStream().readAllBytes());
            assertTrue(list, list.contains("a.txt") && list.contains("c.bin"));
            assertEquals("hello", new String(new URL(ftp + "a.txt").openStream().readAllBytes()));
            assertTrue(ok(d.iq("set", "4", "<query ns=\"ftp\"><action>terminate</action></query>")));
            assertTrue(d.iq("get", "5", "<query ns=\"ftp\"/>").contains("<enabled>0</enabled>"));
        }
    }

    @Test
    public void mediaScannerAnswersEachPathsMediaRow() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            File a = new File(docs(), "song.mp3");
            try (FileOutputStream o = new FileOutputStream(a)) {
                o.write(new byte[10]);
            }
            String row = d.iq("get", "1", "<query ns=\"mediascanner\"><mediascanner>" + path(a) + "</mediascanner></query>");
            // The row must carry a numeric id, the audio media type for the 10-byte .mp3 file, and
            // its path.
            assertTrue(row, row.matches("(?s).*<id>\\d+</id>\\s*<mediatype>audio</mediatype>.*<path>" + a.getPath() + "</path>.*"));
            String none = d.iq("get", "2", "<query ns=\"mediascanner\"><mediascanner>" + path(new File(docs(), "none.mp3")) + "</mediascanner></query>");
            // A path with no file gives an empty mediascanner response instead of an error.
            assertTrue(none, none.contains("<response ns=\"mediascanner\"/>"));
        }
    }

    @Test
    public void storageInfoGivesTheFiguresAndMediaNotifies() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            String info = d.iq("get", "1", "<query ns=\"storageinfo\"/>");
            // inside and on the storage root: the size and usable space of the storage's file system
            // (which other programs change meanwhile)
            File root = Environment.getExternalStorageDirectory();
            for (String figure : new String[] { "memavailable", "memtotal", "sdavailable", "sdtotal" }) {
                // Each figure is cut out of the reply by element name and compared with the root's
                // total or usable space, within 1L << 30 bytes (1 GiB).
                long value = Long.parseLong(info.replaceAll("(?s).*<" + figure + ">(\\d+)<.*", "$1"));
                assertTrue(info, Math.abs(value - (figure.endsWith("total") ? root.getTotalSpace() : root.getUsableSpace())) < 1L << 30);
            }
            assertTrue(info, info.contains(path(root)));
            // Broadcasting MEDIA_UNMOUNTED for the root makes the daemon push an unsolicited msg
            // with state unmounted.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(root)));
            assertTrue(d.await("<msg.*?</msg>").matches("(?s).*<body ns=\"storageinfo\">\\s*<media>\\s*<state>unmounted<.*"));
        }
    }
}
