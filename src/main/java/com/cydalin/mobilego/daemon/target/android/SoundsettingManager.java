/*
 * Reads and sets the device's default call, notification and alarm sounds. getSoundsetting reports
 * each default as its URI string. setSoundsetting takes each non-empty field, which may be a
 * MediaStore row id or a file path, and tries up to three things in turn: the value as given, the
 * value with /sdcard/ rewritten to /storage/emulated/0/, and a media scan of that rewritten path
 * whose callback sets the default. The private overload looks the value up among music rows of
 * external audio. If no row matches, it falls back to setRing, which registers the file as a new
 * media row and makes that row the default.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;
import com.cydalin.mobilego.daemon.util.TLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SoundsettingManager implements ITargetAction.ISoundsettingAction {

    public final String TAG="SoundsettingManager";

	/**
	 * Every content resolver query and every RingtoneManager call goes through this context; the
	 * instance keeps no other state.
	 */
	private Context      context;

    public SoundsettingManager(Context context) {
		this.context = context;
	}

	/**
	 * Each default is read on its own. A null URI, meaning no default is set, becomes an empty
	 * string, so none of the three fields is ever null.
	 */
	public ITarget.TSoundsetting getSoundsetting() {
	    ITarget.TSoundsetting soundinfo=new ITarget.TSoundsetting();
	    Uri  uricallringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		soundinfo.callringtone=((uricallringtone == null) ? "" : uricallringtone.toString());
		Uri  urismsringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        soundinfo.smsringtone=((urismsringtone == null) ? "" : urismsringtone.toString());
		Uri  urialarmringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        soundinfo.alarmringtone=((urialarmringtone == null) ? "" : urialarmringtone.toString());
		return soundinfo;
	}

	/**
	 * Returns true whenever it returns normally; a failed sound shows only in the log and does not
	 * stop the others. The order is fixed: call ringtone, then notification, then alarm. An
	 * IOException from a pre-Q update that changed no row leaves this method at once and skips the
	 * types not yet handled.
	 */
	public boolean setSoundsetting(ITarget.TSoundsetting soundinfo) throws Exception {

		if(!TextUtils.isEmpty(soundinfo.callringtone))
        {
            TLog.d("callringtone:"+soundinfo.callringtone);
            if(!setSoundsetting(soundinfo.callringtone, MediaStore.Audio.Media.IS_RINGTONE, RingtoneManager.TYPE_RINGTONE))
            {
                TLog.d("callringtone 1");
                // Example: "/sdcard/Ringtones/a.mp3" is retried as
                // "/storage/emulated/0/Ringtones/a.mp3". Each attempt already includes the setRing
                // fallback, so the scan below runs only when both attempts failed.
                if(!setSoundsetting(soundinfo.callringtone.replace("/sdcard/", "/storage/emulated/0/"), MediaStore.Audio.Media.IS_RINGTONE, RingtoneManager.TYPE_RINGTONE))
                {
                    // The scan completes later in its callback, so the true returned by this
                    // method does not mean this default has already changed.
                    updateMediaStore(soundinfo.callringtone.replace("/sdcard/", "/storage/emulated/0/"),RingtoneManager.TYPE_RINGTONE);
                }
            }

        }else
		{
            TLog.d("callringtone is null");

        }
		// Here the empty check and the first attempt share one condition, so an empty field is
		// skipped without the log line the call branch writes.
		if(!TextUtils.isEmpty(soundinfo.smsringtone) && !setSoundsetting(soundinfo.smsringtone, MediaStore.Audio.Media.IS_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION))
        {
            if(!setSoundsetting(soundinfo.smsringtone.replace("/sdcard/", "/storage/emulated/0/"), MediaStore.Audio.Media.IS_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION))
            {
                updateMediaStore(soundinfo.smsringtone.replace("/sdcard/", "/storage/emulated/0/"),RingtoneManager.TYPE_NOTIFICATION);
            }
        }
		if(!TextUtils.isEmpty(soundinfo.alarmringtone) && !setSoundsetting(soundinfo.alarmringtone, MediaStore.Audio.Media.IS_ALARM, RingtoneManager.TYPE_ALARM))
        {
            if(!setSoundsetting(soundinfo.alarmringtone.replace("/sdcard/", "/storage/emulated/0/"), MediaStore.Audio.Media.IS_ALARM, RingtoneManager.TYPE_ALARM))
            {
                updateMediaStore(soundinfo.alarmringtone.replace("/sdcard/", "/storage/emulated/0/"),RingtoneManager.TYPE_ALARM);
            }
        }
		return true;
	}

    /**
     * 更新系统数据库
     * @param filePath 铃声文件路径
     * @param type 类型 1:来电 2：信息 4:闹铃
     */
    private void updateMediaStore(String filePath, final int type)
    {
        TLog.d("updateMediaStore filePath:"+filePath);
        // With a null MIME type array the scanner infers the type from the file. The listener
        // captures type and context. If the scan yields no URI, null is passed on as the default.
        // Any exception from setting the default is only logged.
        MediaScannerConnection.scanFile(this.context, new String[] { filePath },null,new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                TLog.d("path:"+path+" uri:"+uri);

                try {
                    RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
                }catch (Exception e) {
                    TLog.e("e:" + e.toString());
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 把文件重新登记到媒体库，并设为指定类型的默认铃声
     * @param context
     * @param type 类型 1:来电 2：信息 4:闹铃
     * @param path 文件路径
     * @param title 标题
     */
    public static boolean setRing(Context context, final int type, String path,String title) {

        // Stays null if any step in the try throws, which makes the method return false without
        // changing any default.
        Uri newUri=null;
        try {
            File sdfile = new File(path);
            ContentValues values = new ContentValues();

            values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, title);
            // The new row is flagged as ringtone, notification, alarm and music all at once,
            // whatever type is. Its MIME type is fixed to audio/mp3.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);

            // getContentUriForPath picks the audio table, internal or external, that matches the
            // path.
            Uri uri=MediaStore.Audio.Media.getContentUriForPath(sdfile.getAbsolutePath());
            TLog.d("uri:"+(uri!=null)+ "  :"+sdfile.getAbsolutePath());

            Cursor cursor = context.getContentResolver().query(uri, null, MediaStore.MediaColumns.DATA+"=?",new String[]{path}, null);
            if (cursor.moveToFirst()) {
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            }
            // Any existing row for the same absolute path is deleted before the insert, so
            // repeated calls for one file do not pile up rows.
            context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA+"=?", new String[]{sdfile.getAbsolutePath()});
            newUri=context.getContentResolver().insert(uri,values);
        } catch (Exception e) {
            TLog.e("e:" + e.toString());
            e.printStackTrace();
        }
        TLog.d("newUri:"+(newUri!=null)+ "  :"+newUri);

        // Only the default matching type is changed. A type other than these three still returns
        // true once the row was inserted.
        if(newUri!=null)
        {
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                RingtoneManager.setActualDefaultRingtoneUri(context,
                        RingtoneManager.TYPE_NOTIFICATION, newUri);
            }
            if (type == RingtoneManager.TYPE_RINGTONE) {
                RingtoneManager.setActualDefaultRingtoneUri(context,
                        RingtoneManager.TYPE_RINGTONE, newUri);
            }
            if (type == RingtoneManager.TYPE_ALARM) {
                RingtoneManager.setActualDefaultRingtoneUri(context,
                        RingtoneManager.TYPE_ALARM, newUri);
            }
            return true;
        }
        return false;
    }

	/**
	 * Returns true only when a default was set before returning. typeFlag names the MediaStore
	 * flag column and typeRing the RingtoneManager type, and the callers pass them as matching
	 * pairs. When no music row matches the value, the raw path goes to setRing, which registers
	 * the file itself.
	 */
	private boolean setSoundsetting(String path,String typeFlag,int typeRing) throws IOException {
        boolean issetsucc = false;

        if (path == null || path.length() == 0)
        {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        SoundItem item=null;
        long id=-1;
        try
        {
            // Long.valueOf accepts only a plain signed decimal number. So "1234" is looked up as
            // an _ID, while "12a" or any path throws and switches to the substring lookup.
            id = Long.valueOf(path).longValue();
            item= getSoundUri(resolver, id,typeFlag);
        } catch (NumberFormatException e)
        {
            item = getSoundUri(resolver, path, typeFlag);
        }
        TLog.d("item is null:"+(item==null));
        if (item != null)
        {
            // From Q on, the existing row is not reused: a new row is inserted, the file's bytes
            // are copied into it, and the new row becomes the default once the copy succeeded.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                ContentValues values = new ContentValues();
                // The inserted row takes the matched row's display name as title and is marked as
                // ringtone only, even when typeRing is notification or alarm.
                values.put(MediaStore.MediaColumns.TITLE, item.name);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                //插入新数据
                Uri oldUri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                Uri newUri=resolver.insert(oldUri, values);
                TLog.d("newUri:"+newUri);
                try (OutputStream outputStream = resolver.openOutputStream(newUri))
                {

                    File soundFile = new File(item.path);
                    // The file behind the matched row is read through item.path into one buffer
                    // sized to the file's full length, in a single read call.
                    int size = (int) soundFile.length();
                    byte[] buffer = new byte[size];

                    try {
                        BufferedInputStream in = new BufferedInputStream(new FileInputStream(soundFile));
                        in.read(buffer, 0, buffer.length);
                        in.close();
                        outputStream.write(buffer);
                        outputStream.close();
                        outputStream.flush();
                        // Set only after the write returned without an IOException; on any failure
                        // the flag stays false.
                        issetsucc=true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    TLog.e("e:" + e.toString());
                    e.printStackTrace();
                }
                // A row that did not get the file's bytes is removed, not made the default.
                if (issetsucc) {
                    RingtoneManager.setActualDefaultRingtoneUri(context, typeRing, newUri);
                } else if (newUri != null) {
                    resolver.delete(newUri, null, null);
                }
            }
            else {
                // Before Q the matched row itself becomes the default, addressed by its _ID
                // appended to the external audio URI.
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        item.id);
                // flagValue holds whatever column typeFlag named, so the flag is written only
                // when that column is 0. An update that changes no row throws instead of returning
                // false.
                if (item.flagValue == 0) {
                    ContentValues values = new ContentValues();
                    values.put(typeFlag, Boolean.valueOf(true));
                    if (resolver.update(uri, values, null, null) <= 0) {
                        throw new IOException("no media update");
                    }
                }
                // Reached both when the flag column was already set and after an update that
                // changed at least one row.
                RingtoneManager.setActualDefaultRingtoneUri(context, typeRing, uri);
                issetsucc=true;
            }
        }
        else
        {
            try
            {
                File f=new File(path);
                issetsucc=setRing(context, typeRing, path,f.getName());

            } catch (Exception e) {
                TLog.e("e:" + e.toString());
                e.printStackTrace();
             }

        }
		return issetsucc;
	}

    /**
     * Values read from one media row. flagValue holds the typeFlag column, which may be
     * IS_NOTIFICATION or IS_ALARM. Before Q, the _ID lookup leaves path null.
     */
    private class SoundItem {
        /**
         * DISPLAY_NAME of the row; from Q on it becomes the title of the newly inserted row.
         */
        private String name;
        private String path;
        /**
         * MediaStore _ID of the row; before Q it builds the content URI that becomes the default.
         */
        private long id;
        private int flagValue;

    }
    /**
     * @param resolver ContentResolver
     * @param id Sound ID of sd card
     * @return SoundItem
     */
    private SoundItem getSoundUri(ContentResolver resolver, long id,String typeFlag)
    {
        SoundItem item=null;
        // Matches only a row with exactly this _ID that is also flagged IS_MUSIC=1. A row that
        // exists but is not music is not found, and the caller then treats the numeric string as a
        // path for setRing.
        String where = MediaStore.MediaColumns._ID+"=" + id+" and "+(MediaStore.Audio.Media.IS_MUSIC +"=1");
        String[] projection=null;
        // The column order fixes the indexes read below: 0 is the display name, 1 the file path
        // and 2 the typeFlag column.
        projection=new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA,typeFlag};
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, null,null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                String cPath=cursor.getString(1);
                TLog.d("cPath:" + cPath);

                // From Q on the row is taken without a file check and keeps its path for the byte
                // copy. Before Q it is kept only if its file exists; otherwise null is returned.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    item=new SoundItem();
                    item.name = cursor.getString(0);
                    item.path=cPath;
                    item.id = id;
                    item.flagValue=cursor.getInt(2);
                }
                else
                {
                    File f = new File(cPath);
                    if (f.exists())
                    {
                        item=new SoundItem();
                        item.name = cursor.getString(0);
                        item.id = id;
                        item.flagValue=cursor.getInt(2);
                    }
                }
            }
            cursor.close();
        }
        return item;
    }

    /**
     * Walks every music row of external audio in cursor order and returns the first whose DATA
     * path contains Inpath, ignoring case. For example "ring.mp3" matches
     * "/storage/emulated/0/Music/Ring.mp3". Returns null when no row qualifies.
     */
    private SoundItem getSoundUri(ContentResolver resolver, String Inpath,String typeFlag)
    {
        SoundItem item=null;
        String where = MediaStore.Audio.Media.IS_MUSIC+"=1";
        String[] projection=null;
        // Same column order as the id lookup, with _ID added at index 3.
        projection=new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA,typeFlag,MediaStore.MediaColumns._ID};

        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, null,null);

        TLog.e("cursor != null "+(cursor != null)+" path:"+Inpath);

        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                try {
                    String cPath=cursor.getString(1);
                    TLog.d("cPath:"+cPath);
                    if(cPath==null)
                    {
                        // In a do-while, continue jumps to the moveToNext condition, so a skipped
                        // row still advances the cursor.
                        continue;
                    }
                    if(!cPath.toLowerCase().contains(Inpath.toLowerCase()))
                    {
                        continue;
                    }

                    TLog.d("path:"+Inpath);
                    File f = new File(cPath);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        item=new SoundItem();
                        item.name = cursor.getString(0);
                        item.path=cPath;
                        item.id = cursor.getInt(3);
                        item.flagValue=cursor.getInt(2);
                    }
                    else
                    {
                        // Before Q a match whose file is missing is skipped and the search goes on
                        // to later rows; from Q on the first match is taken as is.
                        if (!f.exists())
                        {
                            TLog.d("file not exist:" + cPath);
                            continue;
                        }
                        TLog.d("file.exists():" + Inpath);

                        item=new SoundItem();
                        item.name = cursor.getString(0);
                        item.path=cPath;
                        item.id = cursor.getInt(3);
                        item.flagValue=cursor.getInt(2);
                    }
                    // break leaves at the first accepted row. An exception while reading a row is
                    // logged, and the loop moves on to the next row.
                    break;
                }catch(Exception e)
                {
                    TLog.e("e:" + e.toString());
                    e.printStackTrace();
                }
            } while(cursor.moveToNext());
        }else if (cursor != null)
        {
            TLog.e("cursor movetofirst fail");
        }
        if (cursor != null)
        {
            cursor.close();
        }

        return item;
    }

}
