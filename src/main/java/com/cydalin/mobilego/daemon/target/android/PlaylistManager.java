/*
 * Reads and writes audio playlists and their member tracks through the Android content resolver,
 * on devices whose playlist storage may sit behind non-standard URIs. The constructor probes the
 * device once to pick a SpecialModel. That choice decides the playlist URI returned by
 * getExternalUri and which Member helper (standard, Samsung or HuaWei) handles member rows. Each
 * public write or query acts on the playlist row first, then passes members to memberMgr, and
 * calls its close afterwards to drop the cached audio cursor. When a device-specific call throws,
 * the method resets specialModel and memberMgr to the standard MediaStore path for the rest of the
 * instance's life and retries once.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.util.Log;

import com.cydalin.mobilego.daemon.target.ITarget.EIState;
import com.cydalin.mobilego.daemon.target.ITarget.PlayMember;
import com.cydalin.mobilego.daemon.target.ITarget.TPlaylist;
import com.cydalin.mobilego.daemon.target.ITargetAction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlaylistManager extends TargetAction implements ITargetAction.IPlaylistAction {

	/**
	 * Column order fixes the cursor indexes read in query (0 = _id, 1 = name); the device probe
	 * also uses it, so it must be set before tryIsSpecialModel runs.
	 */
	private final String[] playlistProjection;
	/**
	 * Indexes 0, 1 and 2 map to _id, audio_id and play_order, as read in Member.query.
	 */
	private final String[] memberProjection;
	/**
	 * Chosen once in the constructor and set back to normal by any fallback; getExternalUri reads
	 * it on every call.
	 */
	private SpecialModel specialModel;
	/**
	 * The fallback paths replace this with a plain Member, so member URIs stay consistent with the
	 * standard playlist URI.
	 */
	private Member memberMgr;

	private final String Samsung_EXTERNAL_URI = "content://media/external/audio/music_playlists";
	private final String HuaWei_EXTERNAL_URI = "content://EmotionMedia/playlist";

	/**
	 * Codes form a small bit set in which the Samsung bit is 1, so SamsungI9000 is 3 and
	 * SamsungP1000 is 5; isSamsung tests that bit (3 & 1 = 1, while 16 & 1 = 0 keeps the HuaWei
	 * model out).
	 */
	private enum SpecialModel {
		/**正常或不支持的设备*/
		normal(0),
		/**三星设备标识位*/
		Samsung(1),
		/**三星GT-I9***设备*/
		SamsungI9000(Samsung.code + 2),
		/**三星GT-P1***设备*/
		SamsungP1000(Samsung.code + 4),
		/**华为IDEOS S7 Slim*/
		HUAWEI_IDEOS_S7_Slim(16);

		private int code;

		private SpecialModel(int code) {
			this.code = code;
		}

		public boolean isSamsung() {
			return (this.code & Samsung.code) == Samsung.code;
		}

		public boolean isHuaWei() {
			return HUAWEI_IDEOS_S7_Slim.code == this.code;
		}
	}

	/**
	 * 测试指定设备是否特殊设备
	 */
	private SpecialModel tryIsSpecialModel() {
		SpecialModel code = SpecialModel.normal;
		String manufacturer = Build.MANUFACTURER;
		// Samsung GT-I9 and GT-P1 models are accepted by name without probing. Other Samsung
		// models outside the listed normal prefixes become Samsung only if /dbdata/ is a directory
		// and a query on the Samsung URI returns a cursor.
		if ("Samsung".equalsIgnoreCase(manufacturer)) {
			String model = Build.MODEL.toUpperCase();
			if (model.startsWith("GT-I9")) {
				return SpecialModel.SamsungI9000;
			} else if (model.startsWith("GT-P1")) {
				return SpecialModel.SamsungP1000;
			}
			// check if the model is one which definitely is supported
			else if (model.startsWith("SCH-I5") || model.contains("-SGH-I9") || model.contains("GT-N7")) {
				// force normal access
				code = SpecialModel.normal;
			} else {
				// check if the path exists on the device now
				File tempDir = new File("/dbdata/");
				if (tempDir.exists() && tempDir.isDirectory()) {
					// check if we can open the DB
					Uri tempTestExtUri = Uri.parse(Samsung_EXTERNAL_URI);
					try {
						// Only the cursor's existence matters, so it is closed at once; a null
						// cursor or an IllegalStateException leaves the result normal.
						Cursor cur = contentResolver.query(tempTestExtUri, playlistProjection, null, null, null);
						if (cur != null) {
							cur.close();
							code = SpecialModel.Samsung;
						}
					} catch (java.lang.IllegalStateException e) {
					}
				}
			}
		} else if ("HUAWEI".equalsIgnoreCase(manufacturer) && "IDEOS S7 Slim".equalsIgnoreCase(Build.MODEL)) {
			// HuaWei is chosen only for this exact model name, and only if its playlist provider
			// answers a query.
			Uri tempTestExtUri = Uri.parse(HuaWei_EXTERNAL_URI);
			try {
				Cursor cur = contentResolver.query(tempTestExtUri, playlistProjection, null, null, null);
				if (cur != null) {
					cur.close();
					code = SpecialModel.HUAWEI_IDEOS_S7_Slim;
				}
			} catch (java.lang.IllegalStateException e) {
			}
		}
		return code;
	}

	public PlaylistManager(Context context) {
		super(context);
		// Assigned before the probe because tryIsSpecialModel queries with playlistProjection.
		playlistProjection = new String[] { "_id", "name" };
		memberProjection = new String[] { "_id", "audio_id", "play_order" };
		specialModel = tryIsSpecialModel();
		// isSamsung is true for all three Samsung codes, so every Samsung variant shares
		// Samsung_Member.
		if (specialModel.isSamsung()) {
			memberMgr = new Samsung_Member();
		} else if (specialModel.isHuaWei()) {
			memberMgr = new HuaWei_Member();
		} else {
			memberMgr = new Member();
		}
	}

	public Uri getExternalUri() {
		// Samsung is checked first; normal falls through to the standard MediaStore playlist URI.
		if (specialModel.isSamsung()) {
			return Uri.parse(Samsung_EXTERNAL_URI);
		}
		if (specialModel.isHuaWei()) {
			return Uri.parse(HuaWei_EXTERNAL_URI);
		}
		return Playlists.EXTERNAL_CONTENT_URI;
	}

	@Override
	public TPlaylist[] query() {
		Log.e("PlayList", "query");
		Uri externalUri = getExternalUri();
		Cursor cursor;
		// If the device URI throws, the model is reset and the standard URI is queried; a second
		// failure propagates to the caller.
		try {
			cursor = contentResolver.query(externalUri, playlistProjection, null, null, null);
		} catch (Exception e1) {
			this.specialModel = SpecialModel.normal;
			externalUri = getExternalUri();
			cursor = contentResolver.query(externalUri, playlistProjection, null, null, null);
			// memberMgr is swapped before the member loop below, so members are then read from the
			// standard member URIs.
			this.memberMgr = new Member();
		}
		// The result stays null, rather than an empty array, when the cursor is null or has no
		// rows.
		TPlaylist[] resultList = null;
		List<TPlaylist> list = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				list = new ArrayList<TPlaylist>();
				do {
					TPlaylist obj = new TPlaylist();
					long id = cursor.getLong(0);
					obj.setId(String.valueOf(id));
					obj.name = cursor.getString(1);
					// Each playlist's members come from a separate query; the HuaWei helper keeps
					// its audio cursor open across playlists until the close below.
					obj.members = memberMgr.query(id);
					list.add(obj);
				} while (cursor.moveToNext());
				memberMgr.close();
			}
			cursor.close();
		}
		if (list != null) {
			resultList = list.toArray(new TPlaylist[0]);
		}
		return resultList;
	}

	@Override
	public int delete(TPlaylist element) {
		int delCount = 0;
		// A playlist with no id deletes nothing. Otherwise the id is appended to the playlist URI
		// (id 7 gives .../7), and the standard URI is retried if the device URI throws.
		if (element.getId() != null) {
			Uri externalUri = getExternalUri();
			Uri uri;
			try {
				uri = ContentUris.withAppendedId(externalUri, element.getId_long());
				delCount = contentResolver.delete(uri, null, null);
			} catch (Exception e) {
				this.specialModel = SpecialModel.normal;
				externalUri = getExternalUri();
				uri = ContentUris.withAppendedId(externalUri, element.getId_long());
				delCount = contentResolver.delete(uri, null, null);
				this.memberMgr = new Member();
			}
		}
		return delCount;
	}

	@Override
	public int deleteAll() {
		Uri externalUri = getExternalUri();
		int dels;
		try {
			// No selection is given, so the delete targets the whole playlist collection URI; the
			// count is whatever the provider reports.
			dels = contentResolver.delete(externalUri, null, null);
		} catch (Exception e) {
			this.specialModel = SpecialModel.normal;
			externalUri = getExternalUri();
			dels = contentResolver.delete(externalUri, null, null);
			this.memberMgr = new Member();
		}
		return dels;
	}

	@Override
	public int deletes(TPlaylist[] elements) {
		return 0;
	}

	@Override
	public int update(TPlaylist element) {
		int updCount = 0;
		if (element.getId() != null) {
			try {
				Uri externalUri = getExternalUri();
				ContentValues values = new ContentValues();
				long id = element.getId_long();
				Uri uri = ContentUris.withAppendedId(externalUri, id);
				updateColumn(values, "name", element.name);
				// The name update is sent only if updateColumn put something into values.
				if (values.size() > 0) {
					updCount += contentResolver.update(uri, values, null, null);
				}
				if (element.members != null) {
					for (PlayMember member : element.members) {
						// Members in any other state are skipped. values is passed on as a scratch
						// buffer, which insert and update clear in updateTo before filling it.
						switch (member.state) {
						case insert:
							updCount += memberMgr.insert(id, member, values);
							break;
						case update:
							updCount += memberMgr.update(id, member, values);
							break;
						case delete:
							updCount += memberMgr.delete(id, member);
							break;
						}
					}
					memberMgr.close();
				}
			} catch (Exception e) {
				// The fallback repeats the name update and member pass against the standard URIs,
				// using a fresh Member.
				this.specialModel = SpecialModel.normal;
				Uri externalUri = getExternalUri();
				ContentValues values = new ContentValues();
				this.memberMgr = new Member();
				long id = element.getId_long();
				Uri uri = ContentUris.withAppendedId(externalUri, id);
				updateColumn(values, "name", element.name);
				if (values.size() > 0) {
					updCount += contentResolver.update(uri, values, null, null);
				}
				if (element.members != null) {
					for (PlayMember member : element.members) {
						switch (member.state) {
						case insert:
							updCount += memberMgr.insert(id, member, values);
							break;
						case update:
							updCount += memberMgr.update(id, member, values);
							break;
						case delete:
							updCount += memberMgr.delete(id, member);
							break;
						}
					}
					memberMgr.close();
				}
			}
		}
		return updCount;
	}

	@Override
	public int insert(TPlaylist element) {
		int addCount = 0;
		// A playlist without a name is not inserted, and 0 is returned.
		if (element.name != null) {
			Uri externalUri = getExternalUri();
			ContentValues values = new ContentValues();
			values.put("name", element.name);
			Uri uri;
			try {
				uri = contentResolver.insert(externalUri, values);
			} catch (Exception e) {
				this.specialModel = SpecialModel.normal;
				externalUri = getExternalUri();
				uri = contentResolver.insert(externalUri, values);
				memberMgr = new Member();
			}
			// Reached only when the first insert returned null without throwing, because a throw
			// already set specialModel to normal.
			if ((uri == null) && (specialModel == SpecialModel.SamsungP1000)) {
				// add extra field for some Samsung models
				values.put("name_key", "name_key");
				try {
					uri = contentResolver.insert(externalUri, values);
				} catch (Exception e) {
					this.specialModel = SpecialModel.normal;
					externalUri = getExternalUri();
					uri = contentResolver.insert(externalUri, values);
					memberMgr = new Member();
				}
			}
			// The new row id from the returned URI becomes the playlist's id. addCount is 1 for
			// the playlist plus 1 per member inserted, so three added members give 4.
			if (uri != null) {
				long id = ContentUris.parseId(uri);
				element.setId(id);
				element.state = EIState.insert;
				addCount += 1;
				if (element.members != null) {
					for (PlayMember member : element.members) {
						addCount += memberMgr.insert(id, member, values);
					}
					memberMgr.close();
				}
			}
		}
		return addCount;
	}

	/**
	 * insert, update and delete are shared by all helpers and go through the overridable
	 * getExternalMemberUri and updateTo; HuaWei also replaces query.
	 */
	private class Member {
		/**
		 * Holds the cached audio-table cursor used by subclasses. isUnknownDb records that the
		 * audio query returned null, so it is not retried until close.
		 */
		protected Cursor audioCursor;
		protected boolean isUnknownDb;

		public Uri getExternalMemberUri(long playlistId) {
			return MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		}

		/**
		 * Called after each batch so the next batch re-reads the audio table.
		 */
		private void close() {
			if (audioCursor != null) {
				audioCursor.close();
				audioCursor = null;
			}
			isUnknownDb = false;
		}

		public ArrayList<PlayMember> query(long playlistId) {
			List<PlayMember> list = new ArrayList<PlayMember>();
			Uri membersURI = getExternalMemberUri(playlistId);
			// Rows are sorted by play_order; the list is empty, not null, when the provider
			// returns nothing.
			Cursor cursor = contentResolver.query(membersURI, memberProjection, null, null, "play_order");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						PlayMember item = new PlayMember();
						item.setId(cursor.getString(0));
						item.audioId = cursor.getString(1);
						item.order = cursor.getString(2);
						list.add(item);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return (ArrayList<PlayMember>) list;
		}

		/**
		 * Long.parseLong throws NumberFormatException for a null or non-numeric audioId, which
		 * leaves values empty so insert and update skip the member.
		 */
		public void updateTo(long playlistId, PlayMember member, ContentValues values) {
			values.clear();
			try {
				values.put("audio_id", Long.parseLong(member.audioId));
				updateColumn(values, "play_order", member.order);
			} catch (NumberFormatException e) {
			}
		}

		private int insert(long playlistId, PlayMember member, ContentValues values) {
			int addCount = 0;
			updateTo(playlistId, member, values);
			if (values.size() > 0) {
				Uri membersURI = getExternalMemberUri(playlistId);
				Uri uri = contentResolver.insert(membersURI, values);
				if (uri != null) {
					// On success the member takes the provider's new row id and is marked insert.
					member.setId(ContentUris.parseId(uri));
					member.state = EIState.insert;
					addCount += 1;
				}
			}
			return addCount;
		}

		private int update(long playlistId, PlayMember member, ContentValues values) {
			int updCount = 0;
			if (member.getId() != null) {
				updateTo(playlistId, member, values);
				if (values.size() > 0) {
					Uri membersURI = getExternalMemberUri(playlistId);
					// Rows are matched by member _id under the playlist's member URI; a member
					// with no id is skipped.
					updCount += contentResolver.update(membersURI, values, "_id=" + member.getId_long(), null);
				}
			}
			return updCount;
		}

		private int delete(long playlistId, PlayMember member) {
			int delCount = 0;
			if (member.getId() != null) {
				Uri membersURI = getExternalMemberUri(playlistId);
				delCount += contentResolver.delete(membersURI, "_id=" + member.getId_long(), null);
			}
			return delCount;
		}
	}

	private class Samsung_Member extends Member {
		private final String Samsung_EXTERNAL_MEMBER_URI = "content://media/external/audio/music_playlists/%d/members";

		public Uri getExternalMemberUri(long playlistId) {
			return Uri.parse(String.format(Samsung_EXTERNAL_MEMBER_URI, playlistId));
		}

		public void updateTo(long playlistId, PlayMember member, ContentValues values) {
			values.clear();
			try {
				long audioId = Long.parseLong(member.audioId);
				// When the audio row is found, audio_data and audio_data_hashcode are written
				// instead of audio_id; otherwise audio_id is used.
				if (!setAudioHashcode(values, audioId)) {
					values.put("audio_id", audioId);
				}
				updateColumn(values, "play_order", member.order);
			} catch (NumberFormatException e) {
			}
		}

		private Cursor getAudioCursor() {
			if (!isUnknownDb && audioCursor == null) {
				String[] audioColumns = new String[] { "_id", "_data", "_data_hashcode" };
				// Projection order puts _id at 0, _data at 1 and _data_hashcode at 2, as read in
				// setAudioHashcode.
				audioCursor = contentResolver.query(Media.EXTERNAL_CONTENT_URI, audioColumns, null, null, "_id");
				isUnknownDb = audioCursor == null;
			}
			return audioCursor;
		}

		/**
		 * Scans linearly from the first row on every call; audioId 42 matches the row whose _id is
		 * 42 and copies its path and hashcode.
		 */
		private boolean setAudioHashcode(ContentValues values, long audioId) {
			Cursor cursor = getAudioCursor();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(0);
					if (audioId == id) {
						String data = cursor.getString(1);
						String hashData = cursor.getString(2);
						values.put("audio_data", data);
						values.put("audio_data_hashcode", hashData);
						return true;
					}
				} while (cursor.moveToNext());
			}
			return false;
		}
	}

	/**
	 * Stores members in one shared playlist-item table, keyed by a playlist_id column and file
	 * path rather than by audio id.
	 */
	private class HuaWei_Member extends Member {
		private final String HuaWei_EXTERNAL_MEMBER_URI = "content://EmotionMedia/playlistitem";

		/**
		 * Computed once in the constructor so updateTo can pick a volume id by path prefix without
		 * a StorageManager lookup.
		 */
		private VolumeInfo SDCard;
		private VolumeInfo SdExtCard;

		private class VolumeInfo {
			public String path;
			public String volumeId;

			public VolumeInfo(File file) {
				// Lowercased so the prefix test in updateTo, against a lowercased track path,
				// ignores case.
				this.path = file.getPath().toLowerCase();
				this.volumeId = fatVolumeId(path);
			}
		}

		/**
		 * A FAT volume's UUID is its volume id as "1A2B-3C4D"; a path on no volume, or on one
		 * without a UUID, gives the id -1.
		 */
		private String fatVolumeId(String path) {
			StorageVolume volume = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getStorageVolume(new File(path));
			String uuid = volume == null ? null : volume.getUuid();
			// Removing dashes and lowercasing turns 1A2B-3C4D into 1a2b3c4d;
			// Integer.toHexString(-1) gives ffffffff.
			return uuid == null ? Integer.toHexString(-1) : uuid.replace("-", "").toLowerCase();
		}

		public HuaWei_Member() {
			File sdRoot = Environment.getExternalStorageDirectory();
			this.SDCard = new VolumeInfo(sdRoot);
			File sdExtRoot = new StorageInfoManager.SDCardExt().find(sdRoot);
			this.SdExtCard = new VolumeInfo(sdExtRoot);
		}

		public Uri getExternalMemberUri(long playlistId) {
			// The same URI serves every playlist; query and updateTo carry the playlist id in the
			// playlist_id column instead.
			return Uri.parse(HuaWei_EXTERNAL_MEMBER_URI);
		}

		public ArrayList<PlayMember> query(long playlistId) {
			List<PlayMember> list = new ArrayList<PlayMember>();
			Uri membersURI = getExternalMemberUri(playlistId);
			String[] playlistMemberColumn = new String[] { "_id", "_data" };
			// Rows whose _data is null or matches no audio row are dropped, and order is left
			// unset.
			String whereClause = "playlist_id = " + playlistId;
			Cursor cursor = contentResolver.query(membersURI, playlistMemberColumn, whereClause, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						PlayMember item = new PlayMember();
						item.setId(cursor.getString(0));
						String data = cursor.getString(1);
						if (data != null) {
							Long audioId = getAudioId(data);
							if (audioId != null) {
								item.audioId = String.valueOf(audioId);
								list.add(item);
							}
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return (ArrayList<PlayMember>) list;
		}

		public void updateTo(long playlistId, PlayMember member, ContentValues values) {
			values.clear();
			try {
				AudioInfo audioInfo = getAudioInfo(Long.parseLong(member.audioId));
				if (audioInfo != null && audioInfo.data != null) {
					values.put("playlist_id", playlistId);
					values.put("_data", audioInfo.data);
					values.put("title", audioInfo.title);
					String dataLC = audioInfo.data.toLowerCase();
					String volumeId;
					// Tracks under the primary or extra card reuse the cached ids; any other path
					// asks StorageManager directly.
					if (dataLC.startsWith(SDCard.path)) {
						volumeId = SDCard.volumeId;
					} else if (dataLC.startsWith(SdExtCard.path)) {
						volumeId = SdExtCard.volumeId;
					} else {
						volumeId = fatVolumeId(dataLC);
					}

					values.put("volume_id", volumeId);
				}
			} catch (NumberFormatException e) {
			}
		}

		private Cursor getAudioCursor() {
			if (!isUnknownDb && audioCursor == null) {
				// Indexes are 0 = _id, 1 = _data and 2 = title, as read by getAudioId and
				// getAudioInfo.
				String[] audioColumns = new String[] { "_id", Media.DATA, "title" };
				audioCursor = contentResolver.query(Media.EXTERNAL_CONTENT_URI, audioColumns, null, null, "_id");
				isUnknownDb = audioCursor == null;
			}
			return audioCursor;
		}

		private Long getAudioId(String data) {
			Cursor cur = getAudioCursor();
			if (cur != null && cur.moveToFirst()) {
				do {
					String audioData = cur.getString(1);
					// Paths are compared ignoring case, and the first matching row's _id is
					// returned.
					if (data.equalsIgnoreCase(audioData)) {
						return cur.getLong(0);
					}
				} while (cur.moveToNext());
			}
			return null;
		}

		public class AudioInfo {
			public String data;
			public String title;
		}

		/**
		 * Returns null when the id is absent, which leaves values empty in updateTo.
		 */
		private AudioInfo getAudioInfo(long audioId) {
			Cursor cur = getAudioCursor();
			if (cur != null && cur.moveToFirst()) {
				do {
					long audioId2 = cur.getLong(0);
					if (audioId == audioId2) {
						AudioInfo audioInfo = new AudioInfo();
						audioInfo.data = cur.getString(1);
						audioInfo.title = cur.getString(2);
						return audioInfo;
					}
				} while (cur.moveToNext());
			}
			return null;
		}
	}
}
