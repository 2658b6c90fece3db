// Stand-in (test host only): Robolectric's media scanner takes the paths but never scans them;
// the phone's enters each existing file into the media store and calls back with its row.
package com.cydalin.mobilego.host;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class PhoneMediaScanner extends ShadowMediaScannerConnection {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, null);
        for (String path : paths) {
            Uri uri = new File(path).isFile() ? enter(context, path) : null;
            if (callback != null)
                callback.onScanCompleted(path, uri);
        }
    }

    /** The file's row in the media store of its kind (by extension), made when missing. */
    private static Uri enter(Context context, String path) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        Uri table = MediaStore.Files.getContentUri("external");
        if (mime != null && mime.startsWith("image/"))
            table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        else if (mime != null && mime.startsWith("audio/"))
            table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        else if (mime != null && mime.startsWith("video/"))
            table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = context.getContentResolver().query(table, new String[] { "_id" }, "_data = ?",
                new String[] { path }, null)) {
            if (c != null && c.moveToFirst())
                return Uri.withAppendedPath(table, c.getString(0));
        }
        // The row gets only the path, the extension's MIME type, size, times and a title cut from
        // the file name, unlike Android's scanner, which also reads tags such as title, artist and
        // album from the file's contents.
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("mime_type", mime);
        values.put("_size", file.length());
        values.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        return context.getContentResolver().insert(table, values);
    }
}
