/*
 * Reads and changes the device's MediaStore catalog of audio, video and image items, keeping files
 * on disk and catalog rows in step. An abstract base holds the shared steps: sizes and counts,
 * renaming or moving a file and then updating its row, and deleting a row with its file and
 * thumbnails. Three nested managers supply the table, selection and thumbnail cleanup. Each
 * manager turns cursor rows into item objects, either as one array or in batches sent to a
 * listener. MP3ID3Modify rewrites the title stored in ID3 tags during a rename. CameraCheck moves
 * items found under a DCIM folder into one shared camera bucket id.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.Media;
import android.provider.MediaStore.Video.VideoColumns;
import android.util.Log;

import com.cydalin.mobilego.daemon.target.ITarget.TAudio;
import com.cydalin.mobilego.daemon.target.ITarget.TBucketItem;
import com.cydalin.mobilego.daemon.target.ITarget.TImage;
import com.cydalin.mobilego.daemon.target.ITarget.TMediaItem;
import com.cydalin.mobilego.daemon.target.ITarget.TSizeCount;
import com.cydalin.mobilego.daemon.target.ITarget.TVideo;
import com.cydalin.mobilego.daemon.target.ITargetAction;
import com.cydalin.mobilego.daemon.util.TLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base of the three managers: each subclass names its table through getExternalUri, may narrow it
 * with getExternalUriWhere and says how thumbnails are removed in removeThumbnail. The
 * contentResolver and context used throughout are inherited from TargetAction.
 */
public abstract class MediaItemManager extends TargetAction implements
		ITargetAction.IMediaItemAction {

	protected MediaItemManager(Context context) {
		super(context);
	}

	/**
	 * Fills totalSize and count from one aggregate row over the subclass table and selection. It
	 * then adds a size total for each storage path that StorageInfoManager reports. When the first
	 * cursor is null, the TSizeCount is returned just as it was constructed.
	 */
	@Override
	public TSizeCount getCount() {
		TSizeCount sizeCount = new TSizeCount();
		Uri uri = getExternalUri();
		String whereCause = getExternalUriWhere();
		Cursor cur = contentResolver.query(uri, new String[] {
				"sum(_size) as total", "COUNT(*)" }, whereCause, null, null);
		if (cur != null) {
			cur.moveToFirst();
			sizeCount.totalSize = cur.getLong(0);
			sizeCount.count = cur.getInt(1);
			cur.close();
			StorageInfoManager storageInfoManager = new StorageInfoManager(
					context);
			// The per-card sums select only by a LIKE prefix on the DATA path, so
			// getExternalUriWhere is not applied to them; each sum runs only when that card path
			// is non-null.
			if (storageInfoManager.getStorageInfo().sdPath != null) {
				whereCause = MediaStore.Images.Media.DATA + " like '"
						+ storageInfoManager.getStorageInfo().sdPath + "%'";
				cur = contentResolver.query(uri, new String[] { "sum(_size) as total" },
						whereCause, null, null);
				cur.moveToFirst();
				sizeCount.sdPathSize = cur.getLong(0);
				cur.close();
			}

			if (storageInfoManager.getStorageInfo().sdextPath != null) {
				whereCause = MediaStore.Images.Media.DATA + " like '"
						+ storageInfoManager.getStorageInfo().sdextPath + "%'";
				cur = contentResolver.query(uri, new String[] { "sum(_size) as total" },
						whereCause, null, null);
				cur.moveToFirst();
				sizeCount.sdextPathSize = cur.getLong(0);
				cur.close();
			}
			
			Log.e("Audio",String.valueOf(sizeCount.count));
		}
		return sizeCount;
	}

	/**
	 * Null means no filter, so the video and image managers, which keep this default, count, query
	 * and delete every row of their table.
	 */
	public String getExternalUriWhere() {
		return null;
	}

	/**
	 * Normalises a catalog or EXIF timestamp to whole seconds and returns it as a decimal string,
	 * because stored values come in either seconds or milliseconds.
	 */
	protected String checkValidTime(long timenow) {
		long time = timenow;
		// values with more than 10 digits are milliseconds, convert them to seconds
		if (String.valueOf(time).length() > "1290688200".length()) {
			// Example: 1500000000123 has 13 digits, so it becomes 1500000000; a 10-digit value
			// such as 1500000000 is returned unchanged.
			time = time / 1000;
		} else if (Build.MODEL.equalsIgnoreCase("HTC Sensation Z710e")) {
			// On the single device model named in the condition, every value is divided by 1000
			// whatever its length.
			time = time / 1000;
		}
		return String.valueOf(time);
	}
	
	/**
	 * Looks up the file path stored in DATA for one item row. It throws NullPointerException
	 * carrying the uri when the cursor is null, has no row or holds a null path, so a returned
	 * value is always non-null.
	 */
	private String getMediaPath(Uri uri) throws Exception {
		Cursor cur = contentResolver.query(uri, new String[] { MediaColumns.DATA }, null, null,
				null);
		String path = null;
		if (cur != null) {
			if (cur.moveToFirst()) {
				path = cur.getString(0);
			}
			cur.close();
		}

		if (path == null) {
			throw new NullPointerException(uri + " not found");
		}

		return path;
	}

	/**
	 * Renames or moves an item's file on disk and then rewrites its catalog row. It returns the
	 * number of rows changed, or 0 when the id is null, the old file is missing or no title is
	 * left to write. Failed directory creation or rename throws before any row is touched.
	 */
	public int update(TMediaItem item) throws Exception {
		TLog.v("MediaItemManager:update");
		
		int affect = 0;
		String id = item.getId();
		File oldFile = null;
		File newFile = null;
		if (id == null) {
			TLog.e("MediaItemManager:update, item id is null");
			return affect;
		}
		
		// Row uri of the form table/id; getMediaPath on it throws when the row no longer exists.
		Uri uri = ContentUris.withAppendedId(getExternalUri(),
				item.getId_long());
		TLog.v("MediaItemManager:update, file Uri:" + uri.toString());
		String path = getMediaPath(uri);
		if (path == null) {
			TLog.e("MediaItemManager:update, old path is null");
			return affect;
		}
		
		oldFile = new File(path);
		if (!oldFile.exists()) {
			TLog.e("MediaItemManager:update, old file does Not exist");
			return affect;
		}
		
		boolean bMovePath = false;
		TLog.v("MediaItemManager:update, path:" + item.path);
		TLog.v("MediaItemManager:update, title:" + item.title);
		TLog.v("MediaItemManager:update, size:" + item.size);
		// Move case: the caller supplied a new full path. The title becomes the new file name, so
		// the catalog name follows the move, and any missing parent folders are created first.
		if (item.path != null && !item.path.equals(path)) {
			newFile = new File(item.path);
			item.title = newFile.getName();
			File newFileDir = newFile.getParentFile();
			if (!newFileDir.exists()) {
				if (!newFileDir.mkdirs()) {
					throw (new Exception("create dir is fail"));
				}
			}
		} else if (item.title != null) {				
			String name = item.title;			
			String oldName = oldFile.getName();			
			TLog.v("MediaItemManager::update, new name: " + name);
			TLog.v("MediaItemManager::update, old path: " + path);
			// set mp3 ID3 name.
			MP3ID3Modify mod = new MP3ID3Modify();
			// The ID3 title is written with the bare title, before the extension is added, and to
			// the old path, because the rename happens further down. Files without ID3 tags are
			// left unchanged by MP3ID3Modify.
			mod.setName(path, name);
			// Keeps the old extension. Example: old name "song.mp3" and title "new" give "new.mp3"
			// in the same folder. A name whose only dot is at index 0, such as ".hidden", gets no
			// extension added.
			int start_add = oldName.lastIndexOf('.');			
			if (start_add > 0) {
				name += oldName.substring(start_add, oldName.length());
			}
			// The path changes only when the resulting name differs, so setting the same title
			// rewrites catalog fields without renaming the file.
			if (!oldName.equals(name)) {
				item.path = oldFile.getParent() + File.separator + name;
				newFile = new File(item.path);
			}
			item.title = name;
		}
		// Comparison ignores case. A requested path that differs only in letter case sets no move,
		// so the file is not renamed and DATA is not rewritten, though the title fields still are.
		if (item.path != null && !item.path.equalsIgnoreCase(path)) {
			bMovePath = true;			
		} else {
			bMovePath = false;
		}
		if (newFile != null && bMovePath) {
			TLog.v("MediaItemManager::update, rename");
			// The disk rename happens before any catalog write, so a failure here throws and
			// leaves the row unchanged.
			if (!oldFile.renameTo(newFile)) {
				throw (new Exception("rename file is fail"));
			}
		}

		if (item.title != null) {
			String name = item.title;
			String alias;
			// TITLE gets the name without its last extension and DISPLAY_NAME the full name.
			// Example: "archive.tar.gz" gives the alias "archive.tar".
			int start_add = name.lastIndexOf('.');
			if (start_add > 0) {
				alias = name.substring(0, start_add);
			} else {
				alias = name;
			}
			ContentValues values = new ContentValues();
			values.put(MediaColumns.TITLE, alias);
			values.put(MediaColumns.DISPLAY_NAME, name);
			if (bMovePath) {
				values.put(MediaColumns.DATA, item.path);
			}

			// Audio rows also take album and artist, but only the non-null ones, so a null field
			// keeps its stored value.
			if (item instanceof TAudio) {
				TAudio audio = (TAudio) item;
				if (audio.album != null) {
					values.put(Audio.Media.ALBUM, audio.album);
				}
				if (audio.artist != null) {
					values.put(Audio.Media.ARTIST, audio.artist);
				}
				
				// on Huawei devices the playlistitem table has to be updated as well.
				try {
					// On the one manufacturer named here, a move also rewrites a separate
					// playlist-item table, matched by the old path. Any failure there is swallowed
					// so the main update still runs.
					if(bMovePath && "HUAWEI".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
						Uri huawei_uri = Uri.parse("content://EmotionMedia/playlistitem");
						ContentValues huawei_values = new ContentValues();
						huawei_values.put(MediaColumns.TITLE, alias);
						huawei_values.put(MediaColumns.DATA, item.path);
						String[] huawei_selecties = { path };
						affect += contentResolver.update(huawei_uri, huawei_values, MediaColumns.DATA + "=?",
								huawei_selecties);
					}
				} catch(Exception e) {		
				}
			} else {
				// For images and videos moved to another folder, the bucket fields are recomputed
				// so the item is listed under its new folder.
				String oldPath = oldFile.getParent(); 
				String newPath = null;
				if(newFile != null) {
					newPath = newFile.getParent();
					if (!newPath.equals(oldPath)) {
						// Bucket id is the hash of the lower-cased parent path, the same formula
						// CameraCheck.getBucketId uses, so ids written here match the ones it
						// compares against.
						int bucket_id = newPath.toLowerCase().hashCode();
						String bucket_name = newFile.getParentFile().getName();
						if (item instanceof TImage) {
							values.put(Images.ImageColumns.BUCKET_ID, bucket_id);
							values.put(Images.ImageColumns.BUCKET_DISPLAY_NAME,
									bucket_name);
						} else if (item instanceof TVideo) {
							values.put(Video.VideoColumns.BUCKET_ID, bucket_id);
							values.put(Video.VideoColumns.BUCKET_DISPLAY_NAME,
									bucket_name);
						}
					}
				}
			}

			// The main row update; its count is added to any playlist-item rows counted above.
			affect += contentResolver.update(uri, values, null, null);
			
			try{
				// Runs for every item type on the manufacturer named here. It reads the row's
				// _data_hashcode by the path now stored, then in every playlist rewrites members
				// whose audio_data is the old path. Errors are only printed.
				if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
					String hashSelection = Media.DATA + "= ?";
					Cursor hashCursor = contentResolver.query(uri, new String[] { "_data_hashcode" }, hashSelection,
							new String[] { String.valueOf(item.path) }, null);
					String hashcode = null;
					if (hashCursor != null && hashCursor.moveToFirst()) {
						hashcode = hashCursor.getString(0);
					}
					hashCursor.close();
					// update the members of every playlist.
					Uri playListUri = Uri.parse("content://media/external/audio/music_playlists");
					Cursor playListcursor = contentResolver.query(playListUri, new String[] { Playlists._ID }, null,
							null, null);
					if (playListcursor != null && playListcursor.moveToFirst()) {
						do {
							long playlistId = playListcursor.getLong(0);
							Uri sUri = Uri.parse(String.format("content://media/external/audio/music_playlists/%d/members", playlistId));
							ContentValues contentValues = new ContentValues();
							contentValues.put("audio_data", item.path);
							contentValues.put("audio_data_hashcode", hashcode);
							String where = "audio_data = ?";
							contentResolver.update(sUri, contentValues, where, new String[] { path });
						} while (playListcursor.moveToNext());
						playListcursor.close();
					}
				}
				
			}catch(Exception e) {
				e.printStackTrace();
			}
			
		}
		
		// Rows touched: the main row plus, on the one manufacturer, the playlist-item rows. The
		// members updates in the other branch are not counted.
		return affect;
	}

	/**
	 * Deletes the catalog row first, then the file, then its thumbnails. A null id returns 0
	 * without doing anything.
	 */
	public int delete(TMediaItem item) throws Exception {
		int affect = 0;
		String id = item.getId();
		int ret = 0;
		File file = null;
		if (id != null) {
			Uri uri = ContentUris.withAppendedId(getExternalUri(),
					item.getId_long());
			// path that get from uri
			if (item.path == null) {
				// When the caller gave no path, it is read from the row before the row is deleted,
				// since it cannot be read afterwards.
				item.path = getMediaPath(uri);
				if(item.path == null) {
					return affect;
				}
			}
			// Only a successful row delete, with a count above 0, goes on to remove the file.
			ret = contentResolver.delete(uri, null, null);
			if (ret > 0) {
				// need to delete source file.
				try {
					file = new File(item.path);
					if (file.exists()) {
						if (!file.delete()) {
							// When the file cannot be deleted, 0 is returned even though the
							// catalog row is already gone.
							return affect;
						}
						// delete Thumbnail.
						ret += removeThumbnail(item) + 1;
					}
				} catch (Exception e) {

				}
			}
			// Example: one row deleted, file present, two thumbnail rows removed gives 1 + 2 + 1 =
			// 4. When the file is already missing, the result is just the row count.
			affect = ret;
		}
		return affect;
	}

	/**
	 * Deletes the file of every item that query() returns, then all rows of the table that match
	 * getExternalUriWhere. It returns the count of deleted rows. When query() returns null, no
	 * files are touched, but the row delete still runs.
	 */
	public int deleteAll() {
		TMediaItem[] items = query();
		TMediaItem item;
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				item = items[i];
				File file = new File(item.path);			
				if (file.exists()) {
					file.delete();
				}
			}
		}

		Uri uri = getExternalUri();

		return contentResolver.delete(uri, getExternalUriWhere(), null);
	}

	/**
	 * Parses date_str with the given pattern in the default locale and time zone and returns epoch
	 * milliseconds. It returns 0 after a parse failure, which checkValidTime turns into "0"; the
	 * image code treats "0" as no capture time.
	 */
	public long date2long(String date_str, String style) {
		SimpleDateFormat formatter = new SimpleDateFormat(style);
		try {
			Date date = formatter.parse(date_str);
			return date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;

	}

	/**
	 * Opens the file in a MediaPlayer to read its duration in milliseconds. It returns 0 when
	 * setDataSource or prepare throws.
	 */
	public static int getFileDurationByMediaPlayer(String mUri) {
		int duration = 0;
		MediaPlayer mediaPlayer = null;
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(mUri);
			mediaPlayer.prepare();
			duration = mediaPlayer.getDuration();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Release runs after both success and a caught failure, so the player's resources are
		// freed either way.
		mediaPlayer.release();

		return duration;
	}

	/**
	 * Takes seconds, as produced by checkValidTime, and multiplies by 1000 before formatting in
	 * the default time zone as month/day/year and 24-hour time.
	 */
	public String long2TimeString(long time) {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"MM/dd/yyyy HH:mm:ss");
		return formatter.format(new Date(time * 1000));
	}

	/**
	 * Returns the text between the last '/' and the last '.'. Example: "/sdcard/Music/a.b.mp3"
	 * gives "a.b". The path needs a '.' after its last '/', otherwise substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public String resolverName(String path) {
		return path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
	}

	public abstract Uri getExternalUri();

	/**
	 * Returns how many thumbnail rows were deleted for the item; delete adds this to its result.
	 */
	abstract protected int removeThumbnail(TMediaItem item);

	/**
	 * Edits the title stored in an MP3 file's ID3v1 trailer and ID3v2 header. Every method catches
	 * its own I/O errors and logs them, so a failed edit never reaches update.
	 */
	public static class MP3ID3Modify {

		/**
		 * Checks and writes each tag version on its own, so a file with both gets both titles
		 * changed and a file with neither is left untouched.
		 */
		public void setName(String path, String name) {
			if (isID3V1Exists(path)) {
				TLog.v("MP3ID3Modify::setName, ID3V1 exist.");
				setID3V1Name(path, name);
			}
			if (isID3V2Exists(path)) {
				TLog.v("MP3ID3Modify::setName, ID3V2 exist.");
				setID3V2Name(path, name);
			}
		}

		/**
		 * Overwrites the 30-byte title field of the ID3v1 trailer in place; the rest of the
		 * trailer is read and written back as it was.
		 */
		public void setID3V1Name(String path, String name) {
			if (name == null) {
				return;
			}
			RandomAccessFile file = null;
			try {
				file = new RandomAccessFile(path, "rw");
				// the title field starts right after "TAG" in the last 128 bytes
				file.seek(file.length() - 125);
				byte[] tag = new byte[125];
				if (file.read(tag, 0, 125) != 125) {
					return;
				}
				// The title is encoded as GBK. Example: a 5-byte name fills tag[0..4], and
				// tag[5..29] are zeroed. Names longer than 30 bytes are cut at byte 30, which can
				// split a two-byte character.
				byte[] bytes = name.getBytes("GBK");
				int length = bytes.length;
				int i;
				for (i = 0; i < length && i < 30; i++) {
					tag[i] = bytes[i];
				}
				for (; i < 30; i++) {
					tag[i] = 0;
				}
				// Seeks back to the same position because the read moved the file pointer to the
				// end.
				file.seek(file.length() - 125);
				file.write(tag, 0, 125);
			} catch (Exception e) {
				TLog.e("MP3ID3Modify:setID3V1Name exception:", e);
			} finally {
				try {
					file.close();
				} catch (Exception e) {
				}
			}
		}

		/**
		 * ID3v1 sits in the last 128 bytes and starts with the ASCII "TAG". Any exception,
		 * including a missing file, gives false.
		 */
		public boolean isID3V1Exists(String path) {
			RandomAccessFile file = null;
			try {
				file = new RandomAccessFile(path, "r");
				// Files shorter than 129 bytes are rejected, so a file consisting of only a
				// trailer is not treated as tagged.
				if (file.length() < 129) {
					TLog.v("MP3ID3Modify:isID3V1Exists, file too short");
					return false;
				}
				file.seek(file.length() - 128);
				byte[] tag = new byte[3];
				if (file.read(tag, 0, 3) != 3) {
					TLog.v("MP3ID3Modify:isID3V1Exists, read file failed.");
					return false;
				}
				return new String(tag, 0, 3, "UTF-8").equals("TAG");
			} catch (Exception e) {
				TLog.e("MP3ID3Modify:isID3V1Exists exception:", e);
				return false;
			} finally {
				try {
					file.close();
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Replaces the data of the TIT2 frame in the tag at the start of the file. It writes a new
		 * copy of the file next to the original, then swaps it in. It returns without change when
		 * the header cannot be read, the tag is short or no TIT2 frame is found.
		 */
		public void setID3V2Name(String path, String name) {
			if (name == null) {
				return;
			}
			RandomAccessFile file = null;
			RandomAccessFile newFile = null;
			try {
				file = new RandomAccessFile(path, "rw");
				int offset = 10;
				byte[] header = new byte[10];
				if (file.read(header, 0, 10) != 10) {
					TLog.v("MP3ID3Modify:setID3V2Name, read file header failed.");
					return;
				}
				// tag size is stored as four 7-bit bytes
				int total = 0;
				// Each of header bytes 6 to 9 contributes 7 bits. Example: 00 00 02 01 gives (2 <<
				// 7) + 1 = 257.
				for (int i = 6; i <= 9; i++) {
					total = (total << 7) + (header[i] & 0x7f);
				}
				TLog.v("Total Size:" + String.valueOf(total));
				byte[] tag = new byte[total + 10];
				file.seek(0);
				// Reads `total` bytes from offset 0, so the buffer holds the 10-byte header and
				// then the first total - 10 bytes of the tag body. The file pointer is left just
				// after them for the copy loop below.
				if (file.read(tag, 0, total) != total) {
					TLog.v("MP3ID3Modify:setID3V2Name, read file failed.");
					return;
				}
				// look for the TIT2 (title) frame
				boolean found;
				// Walks the frames: each has a 4-byte id, a 4-byte big-endian size and 2 flag
				// bytes, followed by its data. The walk stops past the buffered bytes or at a zero
				// byte, where padding begins.
				while (true) {
					if (offset >= total || tag[offset] == 0) {
						found = false;
						break;
					}
					String frameName = new String(tag, offset, 4, "UTF-8");
					TLog.v("MP3ID3Modify:setID3V2Name, tagFrame Name:" + frameName);
					if (frameName.equalsIgnoreCase("TIT2")) {
						TLog.v("MP3ID3Modify:setID3V2Name, Find Name TagFrame, Off: "
								+ String.valueOf(offset));
						found = true;
						break;
					}
					offset += 4;
					int frameSize = ((tag[offset] & 0xff) << 24) + ((tag[offset + 1] & 0xff) << 16)
							+ ((tag[offset + 2] & 0xff) << 8) + (tag[offset + 3] & 0xff);
					TLog.v("TagFrame Size: " + String.valueOf(frameSize));
					// Example: a frame "TPE1" at offset 10 with size 20 moves offset to 10 + 4 + 4
					// + 2 + 20 = 40.
					offset = offset + 4 + 2 + frameSize;
				}
				if (!found) {
					return;
				}
				byte[] bytes = name.getBytes("GBK");
				int length = bytes.length;
				// On a match, offset still points at the frame id, so its size field starts 4
				// bytes later.
				int sizePos = offset + 4;
				int oldSize = ((tag[sizePos] & 0xff) << 24) + ((tag[sizePos + 1] & 0xff) << 16)
						+ ((tag[sizePos + 2] & 0xff) << 8) + (tag[sizePos + 3] & 0xff);
				TLog.v("TagFrame Size: " + String.valueOf(oldSize));
				TLog.v("TagFrame New Size: " + String.valueOf(length));
				// new frame size: encoding byte plus the encoded name
				int newSize = length + 1;
				// New frame size, written big-endian: one encoding byte plus the GBK name.
				// Example: a 6-byte name gives 7, stored as 00 00 00 07.
				tag[sizePos] = (byte) (newSize >> 24);
				tag[sizePos + 1] = (byte) (newSize >> 16);
				tag[sizePos + 2] = (byte) (newSize >> 8);
				tag[sizePos + 3] = (byte) newSize;
				// The tag size changes by the difference between new and old frame sizes. Example:
				// total 257, old frame 11 and new frame 7 give 253.
				int newTotal = total + length + 1 - oldSize;
				TLog.v("new Total Size:" + String.valueOf(newTotal));
				for (int i = 9; i >= 6; i--) {
					// Re-encoded 7 bits per byte from byte 9 down to byte 6. Example: 300 stores
					// 44 in byte 9 and 2 in byte 8, with bytes 7 and 6 set to 0.
					tag[i] = (byte) (newTotal & 0x7f);
					newTotal >>= 7;
				}
				int dataPos = sizePos + 4 + 2;
				// The temporary copy is named by appending the new title to the original path, in
				// the same folder, so the final renameTo stays on one file system.
				newFile = new RandomAccessFile(path + name, "rw");
				newFile.write(tag, 0, dataPos);
				newFile.write(new byte[] { 0 }, 0, 1);
				newFile.write(bytes, 0, length);
				// After the header, earlier frames and the new TIT2 data comes the rest of the
				// buffered tag, skipping the old frame data of oldSize bytes.
				newFile.write(tag, dataPos + oldSize, total - dataPos - oldSize);
				// Copies everything after the buffered bytes in 4096-byte chunks. At end of file
				// both files are closed, the original is deleted and the copy is renamed onto its
				// path.
				while (true) {
					byte[] buffer = new byte[4096];
					int read = file.read(buffer, 0, 4096);
					TLog.v("Readed Bytes: " + String.valueOf(read));
					if (read <= 0) {
						file.close();
						newFile.close();
						File original = new File(path);
						original.delete();
						new File(path + name).renameTo(original);
						break;
					}
					newFile.write(buffer, 0, read);
				}
			} catch (Exception e) {
				TLog.e("MP3ID3Modify:setID3V2Name exception:", e);
			} finally {
				try {
					file.close();
					newFile.close();
				} catch (Exception e) {
				}
			}
		}

		/**
		 * A file is treated as ID3v2-tagged when its first three bytes are the ASCII "ID3". Files
		 * under 10 bytes, or any exception, give false.
		 */
		public boolean isID3V2Exists(String path) {
			RandomAccessFile file = null;
			try {
				file = new RandomAccessFile(path, "r");
				if (file.length() < 10) {
					TLog.v("MP3ID3Modify:isID3V2Exists, file too short");
					return false;
				}
				byte[] header = new byte[10];
				if (file.read(header, 0, 10) != 10) {
					TLog.v("MP3ID3Modify:isID3V2Exists, read file failed.");
					return false;
				}
				return new String(header, 0, 3, "UTF-8").equals("ID3");
			} catch (Exception e) {
				TLog.e("MP3ID3Modify:isID3V2Exists exception:", e);
				return false;
			} finally {
				try {
					file.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Manages music rows of the audio table. Titles, albums and artists that come back as
	 * single-byte characters are re-decoded as GBK before being returned.
	 */
	public static class AudioManager extends MediaItemManager implements
			ITargetAction.IAudioAction {
		/**
		 * Column order is fixed: every reader below takes values by index 0 to 12, so adding or
		 * reordering a column means changing all those getX calls.
		 */
		private final String[] AUDIO_DATA = new String[] {
				Audio.Media._ID,
				Audio.Media.TITLE,
				Audio.Media.DATA,
				Audio.Media.ARTIST_ID,
				Audio.Media.ARTIST,
				Audio.Media.ALBUM_ID,
				Audio.Media.ALBUM,
				Audio.Media.SIZE,
				Audio.Media.DURATION,
				Audio.Media.DATE_MODIFIED,
				Audio.Media.DATE_ADDED,
				Audio.Media.YEAR,
				Audio.Media.MIME_TYPE };

		public AudioManager(Context context) {
			super(context);
		}

		public Uri getExternalUri() {
			Uri uri = Audio.Media.EXTERNAL_CONTENT_URI;
			Log.e("Audio",uri.toString());
			return uri;
		}

		@Override
		public void query(ITargetAction.ICutListener listener) {
			Uri uri = getExternalUri();
			String whereCause = getExternalUriWhere();
			Cursor cur = contentResolver.query(uri, AUDIO_DATA, whereCause,
					null, Audio.Media.DEFAULT_SORT_ORDER);
			if (cur != null) {
				if (cur.moveToFirst()) {
					int size = cur.getCount();
					List<TAudio> list = new ArrayList<TAudio>(size);
					// The count comes from getCount with the same IS_MUSIC selection as the
					// cursor, so both see the same rows.
					int count = getCount().count;

					if (count == 0) {
						listener.responseSubGet(0, 0, null);
						cur.close();
						return;
					}

					// Batching: each time max items collect, batch `time` is sent and the loop
					// stops after `times` batches. Example: 250 rows with max 100, if getTimeCount
					// returns 3, gives batches 0 and 1 with 100 items each, then 50 items sent as
					// batch 2.
					int times = listener.getTimeCount(count);
					int max = listener.getOneMax();
					int time = 0;
					do {
						TAudio audio = new TAudio();
						audio.setId(cur.getLong(0));
						audio.title = cur.getString(1);
						audio.path = cur.getString(2);
						// fileSize is read from disk and stays unset when the file no longer
						// exists; `size` below is the catalog's own value.
						if(new File(audio.path).exists()){
							audio.fileSize = new File(audio.path).length();
						}
						if (audio.title == null && audio.path != null) {
							audio.title = resolverName(audio.path);
						}

						audio.artistId = cur.getString(3);
						audio.artist = cur.getString(4);
						audio.albumId = cur.getString(5);
						String album = cur.getString(6);
						// An album equal to "music", ignoring case, is dropped and album stays
						// null.
						if (album != null && !album.equalsIgnoreCase("music")) {
							audio.album = album;
						}
						audio.size = cur.getString(7);
						audio.duration = cur.getString(8);
						// Columns 9 and 10 are DATE_MODIFIED and DATE_ADDED, normalised to
						// seconds.
						audio.modifytime = checkValidTime(cur.getLong(9));
						audio.addtime = checkValidTime(cur.getLong(10));
						audio.year = cur.getString(11);
						audio.mimetype = cur.getString(12);
						
						// strings that survive an ISO-8859-1 round trip are re-decoded as GBK
						if(!isGbk(audio.title)) {
							audio.title = GBKToUnicode(audio.title);
						}
						if(!isGbk(audio.album)) {
							audio.album = GBKToUnicode(audio.album);
						}
						if(!isGbk(audio.artist)) {
							audio.artist = GBKToUnicode(audio.artist);
						}
						list.add(audio);

						if (list.size() >= max) {
							listener.responseSubGet(time, times,
									list.toArray(new TAudio[0]));
							list.clear();
							if (++time >= times) {
								break;
							}
						}
					} while (cur.moveToNext());
					if (list.size() > 0) {
						// The final partial batch is always labelled as the last index, times - 1.
						listener.responseSubGet(times - 1, times,
								list.toArray(new TAudio[0]));
					}
				} else {
					listener.responseSubGet(0, 0, null);
				}
				cur.close();
			} else {
				listener.responseSubGet(0, 0, null);
			}
		}

		@Override
		public TAudio[] query() {
			Uri uri = getExternalUri();
			String whereCause = getExternalUriWhere();
			Cursor cur = contentResolver.query(uri, AUDIO_DATA, whereCause,
					null, Audio.Media.DEFAULT_SORT_ORDER);
			List<TAudio> list = null;
			if (cur != null) {
				if (cur.moveToFirst()) {
					int size = cur.getCount();
					list = new ArrayList<TAudio>(size);
					do {
						TAudio audio = new TAudio();
						audio.setId(cur.getLong(0));
						audio.title = cur.getString(1);
						audio.path = cur.getString(2);
						if(new File(audio.path).exists()){
							audio.fileSize = new File(audio.path).length();
						}
						if (audio.title == null && audio.path != null) {
							audio.title = resolverName(audio.path);
						}

						audio.artistId = cur.getString(3);
						audio.artist = cur.getString(4);
						audio.albumId = cur.getString(5);
						String album = cur.getString(6);
						if (album != null && !album.equalsIgnoreCase("music")) {
							audio.album = album;
						}
						audio.size = cur.getString(7);
						audio.duration = cur.getString(8);
						audio.modifytime = checkValidTime(cur.getLong(9));
						audio.addtime = checkValidTime(cur.getLong(10));
						audio.year = cur.getString(11);
						
						// strings that survive an ISO-8859-1 round trip are re-decoded as GBK
						if(!isGbk(audio.title)) {
							audio.title = GBKToUnicode(audio.title);
						}
						if(!isGbk(audio.album)) {
							audio.album = GBKToUnicode(audio.album);
						}
						if(!isGbk(audio.artist)) {
							audio.artist = GBKToUnicode(audio.artist);
						}
						list.add(audio);
					} while (cur.moveToNext());
				}
				cur.close();
			}

			return list == null ? null : list.toArray(new TAudio[0]);
		}
		
		/**
		 * Returns false when the string survives an ISO-8859-1 round trip, which happens when
		 * every character is at most U+00FF. It returns true otherwise or on any exception, such
		 * as a null string, so null fields are never converted.
		 */
		public boolean isGbk(String str) {
			try{
				if(str.equals(new String(str.getBytes("ISO-8859-1"), "ISO-8859-1"))) {
					return false;
				}
			}catch(Exception e) {}
			return true;
	    }
		
		/**
		 * Reads each character back as one byte and decodes the bytes as GBK. Example: the two
		 * characters U+00C4 U+00E3 become bytes C4 E3 and decode to one character. Plain ASCII
		 * decodes to itself. On failure it logs and returns the input.
		 */
		private String GBKToUnicode(String str){
			try{
				return new String(str.getBytes("ISO-8859-1"), "GBK");
			}catch(Exception e) {}
			
			Log.e("Audio", "convert exception");
			return str;
		}

		@Override
		public String getExternalUriWhere() {
			// Restricts counts, queries and deleteAll to rows flagged IS_MUSIC, leaving out other
			// audio rows.
			return Audio.Media.IS_MUSIC + "=1";
		}

		@Override
		protected int removeThumbnail(TMediaItem item) {
			return 0;
		}

		@Override
		public int deleteFileData(String path) {
			int i = 0;
			try {
				Uri uri = getExternalUri();
				String selection = "_data=?";
				i = contentResolver.delete(uri, selection, new String[] { String.valueOf(path) });
			} catch (Exception e) {
				e.printStackTrace();
			}
			return i;
		}

		@Override
		public String getArtist(Uri uri) {
			Cursor c = contentResolver.query(uri,
					new String[] { Audio.Media.ARTIST }, null, null, null);
			String value = null;
			if (c != null) {
				if (c.moveToFirst()) {
					value = c.getString(0);
				}
				c.close();
			}
			return value;
		}

		@Override
		public TAudio getAudioInfo(Uri uri) {
			Cursor cur = contentResolver.query(uri, AUDIO_DATA, null, null,
					null);
			if (cur != null) {
				TAudio audio = new TAudio();
				if (cur.moveToFirst()) {
					audio.setId(cur.getLong(0));
					audio.title = cur.getString(1);
					audio.path = cur.getString(2);
					if(new File(audio.path).exists()){
						audio.fileSize = new File(audio.path).length();
					}
					audio.artistId = cur.getString(3);
					audio.artist = cur.getString(4);
					audio.albumId = cur.getString(5);
					String album = cur.getString(6);
					if (album != null && !album.equalsIgnoreCase("music")) {
						audio.album = album;
					}
					audio.size = cur.getString(7);
					audio.duration = cur.getString(8);
					audio.modifytime = checkValidTime(cur.getLong(9));
					audio.addtime = checkValidTime(cur.getLong(10));
					audio.year = cur.getString(11);
					
					// strings that survive an ISO-8859-1 round trip are re-decoded as GBK
					if(!isGbk(audio.title)) {
						audio.title = GBKToUnicode(audio.title);
					}
					if(!isGbk(audio.album)) {
						audio.album = GBKToUnicode(audio.album);
					}
					if(!isGbk(audio.artist)) {
						audio.artist = GBKToUnicode(audio.artist);
					}
				}
				cur.close();
				return audio;
			} else {
				return null;
			}
		}

	}

	/**
	 * Manages every row of the video table, with no extra selection, and remaps camera folders
	 * into the shared camera bucket.
	 */
	public static class VideoManager extends MediaItemManager implements
			ITargetAction.IVideoAction {

		/**
		 * Values are read by index: 0 to 7, then 9 (modified), 10 (added) and 11 (MIME type), so
		 * the order here must stay fixed.
		 */
		private static final String[] VIDIO_DATA = new String[] {
				Media._ID, 
				VideoColumns.TITLE, 
				VideoColumns.DATA,
				VideoColumns.BUCKET_ID,
				VideoColumns.BUCKET_DISPLAY_NAME,
				VideoColumns.RESOLUTION, 
				VideoColumns.DURATION, 
				VideoColumns.SIZE,
				VideoColumns.DATE_TAKEN, 
				VideoColumns.DATE_MODIFIED, 
				VideoColumns.DATE_ADDED,
				VideoColumns.MIME_TYPE };

		public VideoManager(Context context) {
			super(context);
		}

		@Override
		public Uri getExternalUri() {
			return Video.Media.EXTERNAL_CONTENT_URI;
		}

		@Override
		public void query(ITargetAction.ICutListener listener) {
			CameraCheck cameraCheck = new CameraCheck();
			Uri uri = getExternalUri();
			Cursor cur = contentResolver.query(uri, VIDIO_DATA, null, null,
					VideoColumns.TITLE);
			if (cur != null) {
				if (cur.moveToFirst()) {
					int size = cur.getCount();
					List<TVideo> list = new ArrayList<TVideo>(size);
					int count = getCount().count;

					if (count == 0) {
						listener.responseSubGet(0, 0, null);
						cur.close();
						return;
					}

					// getCount runs a second time here, which repeats all of its aggregate
					// queries.
					int times = listener.getTimeCount(getCount().count);
					int max = listener.getOneMax();
					int time = 0;
					do {
						TVideo video = new TVideo();
						video.setId(cur.getLong(0));
						video.title = cur.getString(1);
						video.path = cur.getString(2);
						if(new File(video.path).exists()){
							video.fileSize = new File(video.path).length();
						}
						if (video.title == null && video.path != null) {
							video.title = resolverName(video.path);
						}

						video.bucketid = cur.getString(3);
						video.bucketname = cur.getString(4);
						// Called after path and bucketid are set, because the camera test uses
						// both; bucketid may be replaced with the camera id.
						cameraCheck.CheckFromCamera(video);
						video.resolution = cur.getString(5);
						video.duration = cur.getString(6);
						video.size = cur.getString(7);
						video.modifytime = checkValidTime(cur.getLong(9));
						video.addtime = checkValidTime(cur.getLong(10));
						video.mimetype = cur.getString(11);
						list.add(video);

						if (list.size() >= max) {
							listener.responseSubGet(time, times,
									list.toArray(new TVideo[0]));
							list.clear();
							if (++time >= times) {
								break;
							}
						}
					} while (cur.moveToNext());
					if (list.size() > 0) {
						listener.responseSubGet(times - 1, times,
								list.toArray(new TVideo[0]));
					}
				} else {
					listener.responseSubGet(0, 0, null);
				}
				cur.close();
			} else {
				listener.responseSubGet(0, 0, null);
			}
		}

		@Override
		public TVideo[] query() {
			// Array form of the streamed query without mimetype. It returns null for a null or
			// empty cursor.
			CameraCheck cameraCheck = new CameraCheck();
			Uri uri = getExternalUri();
			Cursor cur = contentResolver.query(uri, VIDIO_DATA, null, null,
					VideoColumns.TITLE);
			List<TVideo> list = null;
			if (cur != null) {
				if (cur.moveToFirst()) {
					int size = cur.getCount();
					list = new ArrayList<TVideo>(size);
					do {
						TVideo video = new TVideo();
						video.setId(cur.getLong(0));
						video.title = cur.getString(1);
						video.path = cur.getString(2);
						if(new File(video.path).exists()){
							video.fileSize = new File(video.path).length();
						}
						if (video.title == null && video.path != null) {
							video.title = resolverName(video.path);
						}

						video.bucketid = cur.getString(3);
						video.bucketname = cur.getString(4);
						cameraCheck.CheckFromCamera(video);
						video.resolution = cur.getString(5);
						video.duration = cur.getString(6);
						video.size = cur.getString(7);
						video.modifytime = checkValidTime(cur.getLong(9));
						video.addtime = checkValidTime(cur.getLong(10));
						list.add(video);
					} while (cur.moveToNext());
				}
				cur.close();
			}

			return list == null ? null : list.toArray(new TVideo[0]);
		}

		@Override
		protected int removeThumbnail(TMediaItem item) {
			int affect = 0;

			Uri uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
			String whereCause = MediaStore.Video.Thumbnails.VIDEO_ID + "="
					+ item.getId();
			Cursor cursor = contentResolver.query(uri,
					new String[] { MediaStore.Video.VideoColumns.DATA },
					whereCause, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						try {
							String path = cursor.getString(0);
							File file = new File(path);
							if (file.exists()) {
								file.delete();
							}
						} catch (Exception e) {

						}
					} while (cursor.moveToNext());
					cursor.close();

					affect = contentResolver.delete(uri, whereCause, null);
				} else {
					cursor.close();
				}
			}
			return affect;
		}

		@Override
		public int deleteFileData(String filePath) {
			int ret = 0;
			try {
				Uri uri = getExternalUri();
				String selection = "_data=?";
				ret = contentResolver
						.delete(uri, selection, new String[] { String.valueOf(filePath) });
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		public TVideo getVideoInfo(Uri uri) {
			Cursor cur = contentResolver.query(uri, VIDIO_DATA, null, null,
					null);
			CameraCheck cameraCheck = new CameraCheck();
			if (cur != null) {
				TVideo video = new TVideo();
				if (cur.moveToFirst()) {
					video.setId(cur.getLong(0));
					video.title = cur.getString(1);
					video.path = cur.getString(2);
					if(new File(video.path).exists()){
						video.fileSize = new File(video.path).length();
					}
					video.bucketid = cur.getString(3);
					video.bucketname = cur.getString(4);
					cameraCheck.CheckFromCamera(video);
					video.resolution = cur.getString(5);
					// When the catalog has no resolution, a thumbnail is decoded and its size
					// used, e.g. a 640x480 frame gives "640*480". Any failure leaves resolution
					// null.
					if (video.resolution == null) {
						try {
							MediaThumbnail mediaThumbnail = new MediaThumbnail(
									context);
							Bitmap bitmap = mediaThumbnail
									.getVideoThumbnail(video.path);
							if (bitmap != null) {

								int videoWidth = bitmap.getWidth();
								int videoHeight = bitmap.getHeight();
								video.resolution = String
										.format("%s*%s", videoWidth,
												videoHeight);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					video.duration = cur.getString(6);
					video.size = cur.getString(7);
					video.modifytime = checkValidTime(cur.getLong(9));
					video.addtime = checkValidTime(cur.getLong(10));
				}
				cur.close();
				return video;
			} else {
				return null;
			}
		}
	}

	/**
	 * Manages every row of the image table. Catalog data is enriched with EXIF capture time and
	 * GPS text read from each file.
	 */
	public static class ImageManager extends MediaItemManager implements
			ITargetAction.IImageAction {
		/**
		 * Values are read by index 0 to 9: note that DATE_ADDED (7) comes before DATE_MODIFIED (8)
		 * here, unlike the video columns.
		 */
		private final String[] IMAGE_DATA = {
				Images.Media._ID, Images.Media.TITLE, Images.Media.DATA,
				Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME,
				Images.Media.ORIENTATION, Images.Media.SIZE,
				Images.Media.DATE_ADDED, Images.Media.DATE_MODIFIED,
				Images.Media.MIME_TYPE };

		public ImageManager(Context context) {
			super(context);
		}

		@Override
		public Uri getExternalUri() {
			return Images.Media.EXTERNAL_CONTENT_URI;
		}

		@Override
		public void query(ITargetAction.ICutListener listener) {
			CameraCheck cameraCheck = new CameraCheck();
			Uri uri = getExternalUri();
			Cursor cur = contentResolver.query(uri, IMAGE_DATA, null, null,
					Images.Media.BUCKET_DISPLAY_NAME);
			if (cur != null) {
				if (cur.moveToFirst()) {
					int size = cur.getCount();
					List<TImage> list = new ArrayList<TImage>(size);
					int count = getCount().count;

					if (count == 0) {
						listener.responseSubGet(0, 0, null);
						cur.close();
						return;
					}

					int times = listener.getTimeCount(count);
					int max = listener.getOneMax();
					int time = 0;
					do {
						long id = cur.getLong(0);
						TImage image = new TImage();
						image.setId(id);
						image.title = cur.getString(1);
						image.path = cur.getString(2);
						if(new File(image.path).exists()){
							image.fileSize = new File(image.path).length();
						}
						if (image.title == null && image.path != null) {
							image.title = resolverName(image.path);
						}
						image.bucketid = cur.getString(3);
						image.bucketname = cur.getString(4);
						cameraCheck.CheckFromCamera(image);
						image.orientation = cur.getString(5);
						// A size that is zero, null or not a number is replaced by the on-disk
						// fileSize.
						try {
							image.size = cur.getString(6);
							if (Integer.parseInt(image.size) == 0) {
								image.size = String.valueOf(image.fileSize);
							}
						} catch (Exception e) {
							image.size = String.valueOf(image.fileSize);
						}
						image.addtime = checkValidTime(cur.getLong(7));
						image.modifytime = checkValidTime(cur.getLong(8));
						image.mimetype = cur.getString(9);
						String date = null;
						try {
							// Reads the EXIF date and converts it to seconds. An unreadable file
							// only prints the exception, leaving capturetime and takenplace unset.
							ExifInterface exif = new ExifInterface(image.path);
							date = exif.getAttribute(ExifInterface.TAG_DATETIME);
							if (date != null) {
								// EXIF dates use colons in the date part, hence this pattern. A
								// parse failure yields 0, which becomes "0" and is rejected below.
								long dateTaken = date2long(date,
										"yyyy:MM:dd HH:mm:ss");
								date = checkValidTime(dateTaken);
							}

							String latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
							String longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
							// Both GPS attributes are kept as the raw EXIF strings, joined with
							// ';', and only when both are present.
							if (latitude != null && longitude != null) {
								image.takenplace = latitude + ';' + longitude;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (date != null && (!date.equals("0"))) {
							image.capturetime = date;
						}

						list.add(image);

						if (list.size() >= max) {
							listener.responseSubGet(time, times,
									list.toArray(new TImage[0]));
							list.clear();
							if (++time >= times) {
								break;
							}
						}
					} while (cur.moveToNext());
					if (list.size() > 0) {
						listener.responseSubGet(times - 1, times,
								list.toArray(new TImage[0]));
					}
				} else {
					listener.responseSubGet(0, 0, null);
				}
				cur.close();
			} else {
				listener.responseSubGet(0, 0, null);
			}
		}

		@Override
		public TImage[] query() {
			CameraCheck cameraCheck = new CameraCheck();
			Uri uri = getExternalUri();
			Cursor cur = contentResolver.query(uri, IMAGE_DATA, null, null,
					Images.Media.BUCKET_DISPLAY_NAME);
			List<TImage> list = null;
			if (cur != null) {
				if (cur.moveToFirst()) {
					int size = cur.getCount();
					list = new ArrayList<TImage>(size);
					do {
						long id = cur.getLong(0);
						TImage image = new TImage();
						image.setId(id);
						image.title = cur.getString(1);
						image.path = cur.getString(2);
						if(new File(image.path).exists()){
							image.fileSize = new File(image.path).length();
						}
						if (image.title == null && image.path != null) {
							image.title = resolverName(image.path);
						}
						image.bucketid = cur.getString(3);
						image.bucketname = cur.getString(4);
						cameraCheck.CheckFromCamera(image);
						image.orientation = cur.getString(5);
						try {
							image.size = cur.getString(6);
							if (Integer.parseInt(image.size) == 0) {
								image.size = String.valueOf(image.fileSize);
							}
						} catch (Exception e) {
							image.size = String.valueOf(image.fileSize);
						}						
						image.addtime = checkValidTime(cur.getLong(7));
						image.modifytime = checkValidTime(cur.getLong(8));
						String date = null;
						try {
							ExifInterface exif = new ExifInterface(image.path);
							date = exif.getAttribute(ExifInterface.TAG_DATETIME);
							if (date != null) {
								long dateTaken = date2long(date,
										"yyyy:MM:dd HH:mm:ss");
								date = checkValidTime(dateTaken);
							}

							String latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
							String longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
							if (latitude != null && longitude != null) {
								image.takenplace = latitude + ';' + longitude;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (date != null && (!date.equals("0"))) {
							image.capturetime = date;
						}

						list.add(image);
					} while (cur.moveToNext());
				}
				cur.close();
			}

			return list == null ? null : list.toArray(new TImage[0]);
		}

		@Override
		protected int removeThumbnail(TMediaItem item) {
			int affect = 0;

			Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
			String whereCause = MediaStore.Images.Thumbnails.IMAGE_ID + "="
					+ item.getId();
			Cursor cursor = contentResolver.query(uri,
					new String[] { MediaStore.Images.Thumbnails.DATA },
					whereCause, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						try {
							String path = cursor.getString(0);
							File file = new File(path);
							if (file.exists()) {
								file.delete();
							}
						} catch (Exception e) {

						}
					} while (cursor.moveToNext());
					cursor.close();

					affect = contentResolver.delete(uri, whereCause, null);
				} else {
					cursor.close();
				}
			}
			return affect;
		}

		@Override
		public int deleteFileData(String path) {
			int ret = 0;
			try {
				Uri uri = getExternalUri();
				String selection = "_data=?";
				ret = contentResolver
						.delete(uri, selection, new String[] { String.valueOf(path) });
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		public TImage getImageInfo(Uri uri) {
			Cursor cur = contentResolver.query(uri, IMAGE_DATA, null, null,
					null);
			CameraCheck cameraCheck = new CameraCheck();
			if (cur != null) {
				TImage image = new TImage();
				if (cur.moveToFirst()) {
					image.setId(cur.getLong(0));
					image.title = cur.getString(1);
					image.path = cur.getString(2);
					if(new File(image.path).exists()){
						image.fileSize = new File(image.path).length();
					}
					image.bucketid = cur.getString(3);
					image.bucketname = cur.getString(4);
					cameraCheck.CheckFromCamera(image);
					image.orientation = cur.getString(5);
					image.size = cur.getString(6);
					// Not guarded here: a null or non-numeric size throws NumberFormatException
					// out of this method.
					if (Integer.parseInt(image.size) == 0) {
						image.size = String.valueOf(image.fileSize);
					}
					image.addtime = checkValidTime(cur.getLong(7));
					image.modifytime = checkValidTime(cur.getLong(8));

					String date = null;
					try {
						ExifInterface exif = new ExifInterface(image.path);
						date = exif.getAttribute(ExifInterface.TAG_DATETIME);
						// When the file has no EXIF date, parsing a null string throws. That is
						// caught below and date stays null, so capturetime is left unset.
						long dateTaken = date2long(date, "yyyy:MM:dd HH:mm:ss");
						date = checkValidTime(dateTaken);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (date != null && (!date.equals("0"))) {
						image.capturetime = date;
					}
				}
				cur.close();
				return image;
			} else {
				return null;
			}
		}

	}

	/**
	 * Detects items stored under the DCIM folder of the primary or extended card and gives them
	 * one shared bucket id. Each instance caches the last mapping, so it should live for a single
	 * query pass.
	 */
	private static class CameraCheck {
		/**
		 * Holds Environment.DIRECTORY_DCIM in an instance field, so the constant is read only when
		 * getDcimDir creates this object, which it does only on FROYO or later.
		 */
		private class DirectoryNames {
			private String DIRECTORY_DCIM = Environment.DIRECTORY_DCIM;
		}
        
        
		/**
		 * Camera folder bucket id and lower-cased DCIM path ending in '/'; one is kept for each
		 * card.
		 */
		private class CameraInfo {
			public String bucketId;
			public String dcimPath;
		}

		/**
		 * Replacement bucket id for camera items, the string "3".
		 */
		private final String C_CameraBucketID;
		/**
		 * Original bucket id of the last item checked and the id it was mapped to. A following
		 * item with the same original id reuses the result without re-testing.
		 */
		private String last_bucketid = null;
		private String last_bucketidTo = null;
		/**
		 * Null when the matching card is absent or missing, which isFromCamera treats as no match.
		 */
		private CameraInfo camera;
		private CameraInfo cameraExt;

		public CameraCheck() {
			initSpecialDirectory();

			C_CameraBucketID = String.valueOf(3);
		}

		/**
		 * The extended card is located by StorageInfoManager.SDCardExt, starting from the primary
		 * external storage directory.
		 */
		private void initSpecialDirectory() {
			File sd = Environment.getExternalStorageDirectory();
			camera = getCameraInfo(sd);

			sd = (new StorageInfoManager.SDCardExt()).find(sd);
			cameraExt = getCameraInfo(sd);
		}

		/**
		 * Rewrites bucketid in place to the camera id when the item's bucket or path belongs to
		 * either card's camera folders, otherwise leaves it.
		 */
		public void CheckFromCamera(TBucketItem bucketItem) {
			if (bucketItem.bucketid.equals(last_bucketid)) {
				bucketItem.bucketid = last_bucketidTo;
				return;
			}

			last_bucketid = bucketItem.bucketid;
			boolean fromCamera = isFromCamera(bucketItem, camera);
			if (fromCamera || isFromCamera(bucketItem, cameraExt)) {
				// items from the camera folders are put into the camera bucket.
				bucketItem.bucketid = C_CameraBucketID;
			}
			last_bucketidTo = bucketItem.bucketid;
		}

		/**
		 * Matches either the camera folder's bucket id or a path under DCIM. Example:
		 * "/mnt/sdcard/DCIM/100ANDRO/x.jpg" lower-cased starts with "/mnt/sdcard/dcim/".
		 */
		private boolean isFromCamera(TBucketItem bucketItem, CameraInfo camera) {
			if (camera != null) {
				if (camera.bucketId.equals(bucketItem.bucketid)) {
					return true;
				} else {
					if (bucketItem.path != null
							&& bucketItem.path.toLowerCase().startsWith(
									camera.dcimPath)) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Returns null when the card root is null or does not exist. The DCIM path is stored even
		 * when the DCIM folder itself does not exist.
		 */
		private CameraCheck.CameraInfo getCameraInfo(File sd) {
			File dcim;
			CameraInfo cameraInfo = null;
			if (sd != null && sd.exists()) {
				dcim = getDcimDir(sd);
				File camera = getCameraDir(dcim);

				cameraInfo = new CameraInfo();
				cameraInfo.dcimPath = dcim.getPath().toLowerCase();
				int size = cameraInfo.dcimPath.length();
				// The trailing '/' stops a sibling folder such as ".../dcim2/" from matching the
				// ".../dcim/" prefix.
				if (cameraInfo.dcimPath.charAt(size - 1) != '/') {
					cameraInfo.dcimPath = cameraInfo.dcimPath + '/';
				}
				cameraInfo.bucketId = getBucketId(camera);
			}
			return cameraInfo;
		}

		/**
		 * Hash of the lower-cased path, as a decimal string: the same formula update() uses for
		 * new bucket ids.
		 */
		private String getBucketId(File camera) {
			// the bucket id is the hash of the lower-cased folder path
			return camera != null ? String.valueOf(camera.getPath()
					.toLowerCase().hashCode()) : null;
		}

		/**
		 * Uses DCIM/Camera when it exists, otherwise DCIM itself, as the folder whose bucket id
		 * marks camera items.
		 */
		private File getCameraDir(File dcim) {
			File camera = new File(dcim, "Camera");
			return camera.exists() ? camera : dcim;
		}

		/**
		 * Builds the DCIM folder under the given root, falling back to the literal "DCIM" below
		 * FROYO.
		 */
		private File getDcimDir(File external) {
			// Environment.DIRECTORY_DCIM is only available from API level 8
			String DCIM = "DCIM";
			// Only on FROYO or later is DirectoryNames created, so older platforms never read
			// Environment.DIRECTORY_DCIM.
			if (SysSDK >= Build.VERSION_CODES.FROYO) {
				DirectoryNames names = new DirectoryNames();
				DCIM = names.DIRECTORY_DCIM;
			}
			return new File(external, DCIM);
		}

	}
}
