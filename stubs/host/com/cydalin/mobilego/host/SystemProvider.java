// Stand-in for the phone's system content providers (test host only)
package com.cydalin.mobilego.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * One SQLite database behind the system authorities the app uses. The tables come from
 * stubs/host/schema/AUTHORITY.sql (read from the project root); PATHS and CHILDREN map the URI
 * paths onto them. A URI is a table path, then optionally /# (row id), /#/child (rows of that
 * parent) or /#/child/#. Query parameters are ignored, but for mms-sms/threadID.
 */
public class SystemProvider extends ContentProvider {

    static final String[] AUTHORITIES = { "com.android.contacts", "sms", "mms", "mms-sms", "call_log",
            "com.android.blockednumber", "com.android.calendar", "browser", "media" };

    private static final String SCHEMA_DIR = "stubs/host/schema";

    /**
     * "authority/path", table, and for a folder of a table the column and value its rows hold:
     * rows inserted there get the value, listings there see only those rows, a row by id is
     * found whatever its folder (but a media file only in the folder of its kind).
     */
    private static final String[][] PATHS = {
            { "com.android.contacts/raw_contacts", "raw_contacts" },
            { "com.android.contacts/contacts", "contacts" },
            { "com.android.contacts/data", "data" },
            { "com.android.contacts/data/phones", "data", "mimetype", "vnd.android.cursor.item/phone_v2" },
            { "com.android.contacts/groups", "groups" },
            { "com.android.contacts/settings", "settings" },
            { "sms", "sms" },
            { "sms/inbox", "sms", "type", "1" },
            { "sms/sent", "sms", "type", "2" },
            { "sms/draft", "sms", "type", "3" },
            { "mms", "pdu" },
            { "mms/part", "part" },
            { "mms-sms/conversations", "threads" },
            { "mms-sms/canonical-addresses", "canonical_addresses" },
            { "call_log/calls", "calls" },
            { "com.android.blockednumber/blocked", "blocked" },
            { "com.android.calendar/calendars", "calendars" },
            { "com.android.calendar/events", "events" },
            { "com.android.calendar/reminders", "reminders" },
            { "com.android.calendar/attendees", "attendees" },
            { "com.android.calendar/calendar_alerts", "calendar_alerts" },
            { "browser/bookmarks", "bookmarks" },
            { "browser/suggestions", "suggestions" },
            { "media/external/file", "files" },
            { "media/external/images/media", "files", "media_type", "1" },
            { "media/external/audio/media", "files", "media_type", "2" },
            { "media/external/video/media", "files", "media_type", "3" },
            { "media/external/images/thumbnails", "thumbnails" },
            { "media/external/video/thumbnails", "videothumbnails" },
            { "media/external/audio/playlists", "audio_playlists" },
            { "media/internal/audio/media", "internal_audio" },
    };

    /** Parent table, child path segment, child table, the child's column for the parent id. */
    private static final String[][] CHILDREN = {
            { "pdu", "part", "part", "mid" },
            { "pdu", "addr", "addr", "msg_id" },
            { "audio_playlists", "members", "audio_playlists_map", "playlist_id" },
    };

    private static final Map<String, String[]> PATH_MAP = new HashMap<>();
    static {
        for (String[] p : PATHS)
            PATH_MAP.put(p[0], p);
    }

    private SQLiteDatabase db;

    /** Registers one provider for all AUTHORITIES; call once after Robolectric set up the app. */
    public static SystemProvider install() {
        return Robolectric.buildContentProvider(SystemProvider.class)
                .create(TextUtils.join(";", AUTHORITIES)).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String authority : AUTHORITIES) {
            String sql;
            try {
                sql = new String(Files.readAllBytes(Paths.get(SCHEMA_DIR, authority + ".sql")),
                        StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException("schema of " + authority, e);
            }
            for (String statement : sql.replaceAll("--[^\n]*", "").split(";")) {
                if (!statement.trim().isEmpty())
                    db.execSQL(statement);
            }
        }
        return true;
    }

    /** The table a URI names, with the row id and the column value (folder or parent) from its path. */
    private static class Target {
        String table;
        String id;
        String column;
        String value;
    }

    private static Target resolve(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // the longest known table path, then what follows it
        for (int n = segments.size(); n >= 0; n--) {
            String[] path = PATH_MAP.get(uri.getAuthority() + (n == 0 ? "" : "/" + TextUtils.join("/", segments.subList(0, n))));
            if (path == null)
                continue;
            List<String> rest = segments.subList(n, segments.size());
            Target t = new Target();
            t.table = path[1];
            if (path.length > 2 && (rest.isEmpty() || path[1].equals("files"))) {
                t.column = path[2];
                t.value = path[3];
            }
            if (rest.size() == 1 && isId(rest.get(0))) {
                t.id = rest.get(0);
                return t;
            }
            if ((rest.size() == 2 || rest.size() == 3 && isId(rest.get(2))) && isId(rest.get(0))) {
                for (String[] child : CHILDREN) {
                    if (child[0].equals(path[1]) && child[1].equals(rest.get(1))) {
                        t.table = child[2];
                        t.column = child[3];
                        t.value = rest.get(0);
                        t.id = rest.size() == 3 ? rest.get(2) : null;
                        return t;
                    }
                }
            }
            if (rest.isEmpty())
                return t;
            break;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static boolean isId(String segment) {
        return segment.matches("\\d+");
    }

    /** The selection narrowed to the rows the path names; args gets all values in order. */
    private static String where(Target t, String selection, String[] selectionArgs, List<String> args) {
        String where = TextUtils.isEmpty(selection) ? "1" : "(" + selection + ")";
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        if (t.column != null) {
            where += " AND " + t.column + " = ?";
            args.add(t.value);
        }
        if (t.id != null) {
            where += " AND _id = ?";
            args.add(t.id);
        }
        return where;
    }

    /** The values the phone's provider adds on insert that a job reads. */
    private void derive(String table, ContentValues values) {
        // each raw contact gets its own aggregate contact, whatever contact_id it came with
        if (table.equals("raw_contacts"))
            values.put("contact_id", db.insert("contacts", "display_name", new ContentValues()));
        // a media file's name and folder come from its path
        if (table.equals("files") && values.getAsString("_data") != null) {
            File file = new File(values.getAsString("_data"));
            values.put("_display_name", file.getName());
            values.put("bucket_id", file.getParent().toLowerCase().hashCode());
            values.put("bucket_display_name", file.getParentFile().getName());
        }
        nameIds(table, values);
        // an sms without a date is dated now
        if (table.equals("sms") && values.getAsLong("date") == null)
            values.put("date", System.currentTimeMillis());
        // an sms without a thread goes to the thread of its address
        Long thread = values.getAsLong("thread_id");
        if (table.equals("sms") && (thread == null || thread == 0) && !TextUtils.isEmpty(values.getAsString("address")))
            values.put("thread_id", threadId(Collections.singletonList(values.getAsString("address"))));
    }

    /** Each distinct album and artist name of the media files has its own album_id / artist_id. */
    private void nameIds(String table, ContentValues values) {
        for (String column : new String[] { "album", "artist" }) {
            String name = values.getAsString(column);
            if (!table.equals("files") || name == null)
                continue;
            try (Cursor c = db.query(column + "s", new String[] { "_id" }, column + " = ?", new String[] { name },
                    null, null, null)) {
                if (c.moveToFirst()) {
                    values.put(column + "_id", c.getLong(0));
                    continue;
                }
            }
            ContentValues row = new ContentValues();
            row.put(column, name);
            values.put(column + "_id", db.insert(column + "s", null, row));
        }
    }

    /** The thread of exactly these recipients; it and their canonical addresses are made when missing. */
    private long threadId(List<String> recipients) {
        TreeSet<Long> ids = new TreeSet<>();
        for (String address : recipients) {
            try (Cursor c = db.query("canonical_addresses", new String[] { "_id" }, "address = ?",
                    new String[] { address }, null, null, null)) {
                if (c.moveToFirst()) {
                    ids.add(c.getLong(0));
                    continue;
                }
            }
            ContentValues row = new ContentValues();
            row.put("address", address);
            ids.add(db.insert("canonical_addresses", null, row));
        }
        String recipientIds = TextUtils.join(" ", ids);
        try (Cursor c = db.query("threads", new String[] { "_id" }, "recipient_ids = ?",
                new String[] { recipientIds }, null, null, null)) {
            if (c.moveToFirst())
                return c.getLong(0);
        }
        ContentValues row = new ContentValues();
        row.put("recipient_ids", recipientIds);
        return db.insert("threads", null, row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // mms-sms/threadID?recipient=..: the id of the thread of those recipients
        if (uri.getAuthority().equals("mms-sms") && uri.getPath().equals("/threadID")) {
            MatrixCursor c = new MatrixCursor(new String[] { "_id" });
            c.addRow(new Object[] { threadId(uri.getQueryParameters("recipient")) });
            return c;
        }
        Target t = resolve(uri);
        // threads list their message count, the newest sms as snippet, the newest message's date,
        // and are read once all their messages are
        if (t.table.equals("threads"))
            db.execSQL("UPDATE threads SET message_count = (SELECT count(*) FROM sms WHERE sms.thread_id = threads._id)"
                    + " + (SELECT count(*) FROM pdu WHERE pdu.thread_id = threads._id),"
                    + " snippet = (SELECT body FROM sms WHERE sms.thread_id = threads._id ORDER BY date DESC LIMIT 1),"
                    + " date = ifnull((SELECT max(d) FROM (SELECT date AS d FROM sms WHERE sms.thread_id = threads._id"
                    + " UNION ALL SELECT date * 1000 FROM pdu WHERE pdu.thread_id = threads._id)), date),"
                    + " read = NOT EXISTS (SELECT 1 FROM sms WHERE sms.thread_id = threads._id AND sms.read = 0)"
                    + " AND NOT EXISTS (SELECT 1 FROM pdu WHERE pdu.thread_id = threads._id AND pdu.read = 0)");
        // data rows carry their contact and its name, made from the contact's structured name
        if (t.table.equals("data"))
            db.execSQL("UPDATE data SET contact_id = (SELECT contact_id FROM raw_contacts WHERE raw_contacts._id = data.raw_contact_id),"
                    + " display_name = (SELECT ifnull(n.data1, trim(ifnull(n.data4 || ' ', '') || ifnull(n.data2 || ' ', '')"
                    + " || ifnull(n.data5 || ' ', '') || ifnull(n.data3 || ' ', '') || ifnull(n.data6, ''))) FROM data n"
                    + " WHERE n.raw_contact_id = data.raw_contact_id AND n.mimetype = ? ORDER BY n.is_primary DESC LIMIT 1)",
                    new Object[] { "vnd.android.cursor.item/name" });
        List<String> args = new ArrayList<>();
        String where = where(t, selection, selectionArgs, args);
        return db.query(t.table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = resolve(uri);
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        if (t.column != null)
            row.put(t.column, t.value);
        derive(t.table, row);
        long id = db.insert(t.table, "_id", row);
        return id < 0 ? null : uri.buildUpon().clearQuery().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = resolve(uri);
        ContentValues row = new ContentValues(values);
        nameIds(t.table, row);
        List<String> args = new ArrayList<>();
        String where = where(t, selection, selectionArgs, args);
        return db.update(t.table, row, where, args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = resolve(uri);
        List<String> args = new ArrayList<>();
        String where = where(t, selection, selectionArgs, args);
        return db.delete(t.table, where, args.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The file in the row's _data; a row without one gets a new file, as on the phone. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target t = resolve(uri);
        List<String> args = new ArrayList<>();
        String where = where(t, null, null, args);
        String[] whereArgs = args.toArray(new String[0]);
        String path;
        try (Cursor c = db.query(t.table, new String[] { "_data" }, where, whereArgs, null, null, null)) {
            if (t.id == null || !c.moveToFirst())
                throw new FileNotFoundException(uri.toString());
            path = c.getString(0);
        }
        if (path == null) {
            path = new File(getContext().getFilesDir(), t.table + "_" + t.id).getPath();
            ContentValues values = new ContentValues();
            values.put("_data", path);
            db.update(t.table, values, where, whereArgs);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
