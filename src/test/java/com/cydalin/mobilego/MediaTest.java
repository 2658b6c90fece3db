/*
 * Robolectric tests of the audio, image, video, mediascanner and playlist namespaces, run over a
 * Desktop session. Each test first writes files under external storage and enters matching rows
 * into the media provider through media(). It then opens the session and sends get/set query iqs
 * built by q(), checking both the XML replies and the files on disk. The tests rely on the
 * provider handing out row ids 1, 2, … in insertion order across the image, video and audio
 * tables, so the rows are always inserted before d.session(). id3() builds a byte-exact tagged
 * file so that a rename can be compared byte for byte.
 */
package com.cydalin.mobilego;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** F1-F2: audio, video and image files entered into the media provider, and playlists. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Most tests insert into and query this table, so it is kept as a shorthand.
     */
    static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    /** A file of size bytes on the phone's storage, entered into the media table as the scanner does. */
    static File media(Uri table, String path, int size, String... columns) throws Exception {
        // Files sit under the emulated external storage root, which is where the desktop later
        // reads paths from.
        File f = new File(Environment.getExternalStorageDirectory(), path);
        // Creates folders such as Music or DCIM/Camera, since FileOutputStream does not create
        // missing parents.
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            // The content is size zero bytes, so the file's length on disk equals the _size column
            // written below.
            o.write(new byte[size]);
        }
        ContentValues v = new ContentValues();
        // The provider finds the file through its _data path, as it does for files the scanner
        // enters.
        v.put("_data", f.getPath());
        v.put("_size", size);
        // The varargs are read as name/value pairs, for example "album", "Al", "artist", "Ar". An
        // odd count would index past the end on the last name.
        for (int i = 0; i < columns.length; i += 2)
            v.put(columns[i], columns[i + 1]);
        // The returned row Uri is not kept; tests address rows by the ids the provider assigns in
        // order, starting at 1.
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
        return f;
    }

    /**
     * An empty body yields an empty query element, which the tests use to list everything in a
     * namespace.
     */
    static String q(String ns, String body) {
        return "<query ns=\"" + ns + "\">" + body + "</query>";
    }

    @Test
    public void audioLengthListPagedUpdateRemove() throws Exception {
        try (Desktop d = new Desktop()) {
            // a.mp3 becomes row 1 with album and artist set, and b.mp3 becomes row 2 with no tags.
            File a = media(AUDIO, "Music/a.mp3", 10, "album", "Al", "artist", "Ar");
            File b = media(AUDIO, "Music/b.mp3", 20);
            d.session();
            // The length action reports both the count and the summed byte size: 10 + 20 = 30
            // bytes over 2 files.
            assertTrue(d.iq("get", "1", q("audio", "<action>length</action>")).contains("<length size=\"30\">2</length>"));
            String list = d.iq("get", "2", q("audio", ""));
            // the phone gives the album its id
            assertTrue(list, list.contains("<audio id=\"1\">") && list.contains("<album id=\"1\">Al</album>")
                    && list.contains("<path>" + b.getPath() + "</path>"));
            // one per page: two replies, each with its place in the param
            String page = d.iq("get", "3", "<query ns=\"audio\" param=\"1\"/>");
            assertTrue(page, page.contains("param=\"80201\"") && page.contains("<name>a</name>"));
            // The second page comes as another reply under the same iq id 3, so it is awaited from
            // the stream instead of being returned by iq().
            page = d.await("<iq [^>]*id=\"3\".*?</iq>");
            assertTrue(page, page.contains("param=\"82201\"") && page.contains("<name>b</name>"));

            assertTrue(d.iq("set", "4", q("audio", "<action>update</action><audio id=\"1\"><name>c</name>"
                    + "<album id=\"5\">Al2</album></audio>")).contains("type=\"response\""));
            // Renaming to c keeps the folder and the .mp3 extension; the old file must be gone.
            File c = new File(a.getParent(), "c.mp3");
            assertTrue(c.exists() && !a.exists());
            list = d.iq("get", "5", q("audio", ""));
            // The list read back shows the new name, the new path and the new album text together.
            assertTrue(list, list.contains("<name>c</name>") && list.contains(c.getPath()) && list.contains(">Al2</album>"));

            // With an id, remove deletes only that row's file.
            assertTrue(d.iq("set", "6", q("audio", "<action>remove</action><audio id=\"2\"/>")).contains("type=\"response\""));
            assertFalse(b.exists());
            // Without any item, remove deletes every audio file left, here c.mp3, and the count
            // then drops to 0.
            assertTrue(d.iq("set", "7", q("audio", "<action>remove</action>")).contains("type=\"response\""));
            assertFalse(c.exists());
            assertTrue(d.iq("get", "8", q("audio", "<action>length</action>")).contains(">0</length>"));
        }
    }

    @Test
    public void audioUpdateFindsOnlyAudioAndItsAlbumAndArtistReadBack() throws Exception {
        try (Desktop d = new Desktop()) {
            // The image is inserted first and takes id 1, so the audio file becomes id 2.
            File x = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/x.jpg", 1);
            media(AUDIO, "Music/a.mp3", 1);
            d.session();
            // id 1 is an image
            assertTrue(d.iq("set", "1", q("audio", "<action>update</action><audio id=\"1\"><name>n</name></audio>")).contains("type=\"error\""));
            // The failed update must not have touched the image file.
            assertTrue(x.exists());
            // Album and artist are given as bare text with no id attribute, and must still be
            // stored and read back.
            d.iq("set", "2", q("audio", "<action>update</action><audio id=\"2\"><name>a</name><album>Al</album><artist>Ar</artist></audio>"));
            String list = d.iq("get", "3", q("audio", ""));
            assertTrue(list, list.contains(">Al</album>") && list.contains(">Ar</artist>"));
        }
    }

    @Test
    public void imageAndVideoFoldersMoveAndRemove() throws Exception {
        try (Desktop d = new Desktop()) {
            // A file in a folder named Camera under DCIM, which the image listing reports under
            // folder id 3.
            media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/x.jpg", 20);
            File v = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/v.mp4", 30);
            d.session();
            // camera pictures go to bucket 3, other folders keep the provider's bucket
            assertTrue(d.iq("get", "1", q("image", "")).contains("<folder id=\"3\">Camera</folder>"));
            // The expected video folder id is Java's hashCode of the lower-cased parent path,
            // computed here the same way.
            int bucket = v.getParent().toLowerCase().hashCode();
            assertTrue(d.iq("get", "2", q("video", "")).contains("<folder id=\"" + bucket + "\">Movies</folder>"));

            File y = new File(Environment.getExternalStorageDirectory(), "Pics/y.jpg");
            // Giving a new path moves the image to another folder as well as renaming it.
            d.iq("set", "4", q("image", "<action>update</action><image id=\"1\"><path>" + y + "</path></image>"));
            // The target folder Pics did not exist before, so the move has to create it.
            assertTrue(y.exists());
            String list = d.iq("get", "5", q("image", ""));
            assertTrue(list, list.contains("<name>y</name>") && list.contains(">Pics</folder>"));

            // Remove with no items clears the whole video namespace.
            d.iq("set", "6", q("video", "<action>remove</action>"));
            assertFalse(v.exists());
        }
    }

    @Test
    public void playlistAddGetUpdateMembersRemove() throws Exception {
        try (Desktop d = new Desktop()) {
            // The two audio rows get ids 1 and 2, which the playlist members below refer to by
            // item text.
            media(AUDIO, "Music/a.mp3", 1);
            media(AUDIO, "Music/b.mp3", 1);
            d.session();
            String add = d.iq("set", "1", q("playlist", "<action>add</action><playlist><name>P</name>"
                    + "<members><item>1</item><item order=\"2\">2</item></members></playlist>"));
            // The add reply gives the new playlist id and the id of each member. Member 2 is
            // listed because it carried an order.
            assertTrue(add, add.contains("<playlist id=\"1\">") && add.contains("<item id=\"2\"/>"));
            String list = d.iq("get", "2", q("playlist", ""));
            assertTrue(list, list.contains("<name>P</name>") && list.contains("<item id=\"2\" order=\"2\">2</item>"));

            // - removes member 1, = moves member 2, + adds audio 1 again as member 3
            String upd = d.iq("set", "3", q("playlist", "<action>update</action><playlist id=\"1\"><name>Q</name>"
                    + "<members><item id=\"1\" state=\"-\"/><item id=\"2\" state=\"=\" order=\"5\">2</item>"
                    + "<item state=\"+\">1</item></members></playlist>"));
            // Only the member added by + gets a fresh id in the reply, namely 3.
            assertTrue(upd, upd.contains("<item id=\"3\"/>"));
            list = d.iq("get", "4", q("playlist", ""));
            // Member 3 holds audio 1, member 2 now has order 5, and member 1 is gone.
            assertTrue(list, list.contains("<name>Q</name>") && list.contains("<item id=\"3\">1</item>")
                    && list.contains("<item id=\"2\" order=\"5\">2</item>") && !list.contains("<item id=\"1\""));

            // A second playlist R is added so that removing playlist 1 can be seen to leave the
            // other one in place.
            d.iq("set", "5", q("playlist", "<action>add</action><playlist><name>R</name></playlist>"));
            assertTrue(d.iq("set", "6", q("playlist", "<action>remove</action><playlist id=\"1\"/>")).contains("type=\"response\""));
            list = d.iq("get", "7", q("playlist", ""));
            assertTrue(list, list.contains("<name>R</name>") && !list.contains("<name>Q</name>"));
            d.iq("set", "8", q("playlist", "<action>remove</action>"));
            // After removing everything, the list reply is an empty response element.
            assertTrue(d.iq("get", "9", q("playlist", "")).contains("<response ns=\"playlist\"/>"));
        }
    }

    @Test
    public void pageCountCapMusicFilterAndErrorPaths() throws Exception {
        try (Desktop d = new Desktop()) {
            media(AUDIO, "Music/a.mp3", 1);
            media(AUDIO, "Music/b.mp3", 1);
            // A row marked is_music 0 stands for a ringtone. The audio namespace must leave it
            // out, so only a and b count.
            media(AUDIO, "Ringtones/r.ogg", 1, "is_music", "0");
            d.session();
            // the desktop caps the pages at one: only the first of two items comes
            String page = d.iq("get", "1", "<query ns=\"audio\" param=\"101\"/>");
            assertTrue(page, page.contains("param=\"80101\"") && page.contains("<name>a</name>"));
            assertTrue(d.iq("get", "2", q("audio", "<action>length</action>")).contains(">2</length>"));
            // d.all() holds everything received so far. Neither b, kept off by the one-page cap,
            // nor the ringtone may appear anywhere in it.
            assertFalse(d.all().contains("<name>b</name>") || d.all().contains("r.ogg"));

            // an unknown id is an error; removing all from an empty store is not
            assertTrue(d.iq("set", "3", q("image", "<action>update</action><image id=\"9\"><name>n</name></image>"))
                    .contains("type=\"error\""));
            // Remove-all is answered with a response even when there is nothing to remove.
            assertTrue(d.iq("set", "4", q("image", "<action>remove</action>")).contains("type=\"response\""));
            // a member without a numeric audio id is skipped, so nothing is set
            d.iq("set", "5", q("playlist", "<action>add</action><playlist><name>P</name></playlist>"));
            assertTrue(d.iq("set", "6", q("playlist", "<action>update</action><playlist id=\"1\"><members>"
                    + "<item state=\"+\">x</item></members></playlist>")).contains("set nothing"));
        }
    }

    @Test
    public void removingAllAudioKeepsTheRowsThatAreNotMusic() throws Exception {
        try (Desktop d = new Desktop()) {
            media(AUDIO, "Music/a.mp3", 1);
            // The non-music row's file is kept, so that both the file and its row can be checked
            // after remove-all.
            File r = media(AUDIO, "Ringtones/r.ogg", 1, "is_music", "0");
            d.session();
            assertTrue(d.iq("set", "1", q("audio", "<action>remove</action>")).contains("type=\"response\""));
            // the ringtone's file stays, and so does its row
            assertTrue(r.exists());
            // The provider is queried directly, because the audio namespace itself never shows
            // rows with is_music 0.
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AUDIO, null, "is_music=0", null, null)) {
                assertEquals(1, c.getCount());
            }
        }
    }

    /** An ID3v2.3 tag: a 200-byte album frame (size byte 0xC8), the title frame, padding, then the audio. */
    static byte[] id3(String title) throws Exception {
        // The frames are built first, so that their total length is known for the header written
        // after them.
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(tag);
        o.writeBytes("TALB");
        // The frame size is a plain 4-byte big-endian int. At 200 its low byte has the high bit
        // set, which a syncsafe reading of frame sizes would misread.
        o.writeInt(200);
        o.writeShort(0);
        o.write(new byte[200]);
        o.writeBytes("TIT2");
        // The frame size counts one text-encoding byte (0) plus the title bytes.
        o.writeInt(title.length() + 1);
        o.writeShort(0);
        o.write(0);
        o.writeBytes(title);
        o.write(new byte[20]);
        // For "old" or "new", n is 210 + (4 + 4 + 2 + 1 + 3) + 20 = 244.
        int n = tag.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The tag size is split into four 7-bit groups, as the ID3v2 header requires. With n = 244
        // the last four bytes are 0, 0, 1, 116.
        file.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f) });
        tag.writeTo(file);
        // The marker bytes after the tag stand for the audio, which must survive a retag
        // unchanged.
        file.write("AUDIO".getBytes());
        return file.toByteArray();
    }

    @Test
    public void audioRenameWritesTheTitleAfterLargeTagFrames() throws Exception {
        try (Desktop d = new Desktop()) {
            File a = media(AUDIO, "Music/old.mp3", 1);
            // The row was made with size 1, but the file is then overwritten with the tagged
            // bytes.
            Files.write(a.toPath(), id3("old"));
            d.session();
            d.iq("set", "1", q("audio", "<action>update</action><audio id=\"1\"><name>new</name></audio>"));
            // "old" and "new" have the same length, so the expected file is exactly id3("new").
            // This shows the title frame was found and rewritten past the 200-byte album frame.
            assertArrayEquals(id3("new"), Files.readAllBytes(new File(a.getParent(), "new.mp3").toPath()));
        }
    }

    /** A video whose row has no resolution gets it from the size of its thumbnail. */
    @Test
    public void videoWithoutResolutionTakesItFromItsThumbnail() throws Exception {
        try (Desktop d = new Desktop()) {
            // The video row is inserted with no resolution column.
            File v = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/v.mp4", 30);
            // the frame the phone's decoder reads from the file at 5 ms
            ShadowMediaMetadataRetriever.addFrame(v.getPath(), 5000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
            d.session();
            // The mediascanner query looks up a single path and returns that row, with the
            // resolution filled in from the thumbnail as width*height.
            String row = d.iq("get", "1", q("mediascanner", "<mediascanner><path>" + v + "</path></mediascanner>"));
            assertTrue(row, row.contains("<resolution>320*240</resolution>"));
        }
    }
}
