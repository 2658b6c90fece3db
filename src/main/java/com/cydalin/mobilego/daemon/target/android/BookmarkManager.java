package com.cydalin.mobilego.daemon.target.android;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cydalin.mobilego.daemon.target.ITarget.EIState;
import com.cydalin.mobilego.daemon.target.ITarget.TBookmark;
import com.cydalin.mobilego.daemon.target.ITargetAction.IBookmarkAction;
import com.cydalin.mobilego.daemon.target.ITargetAction.ICutQueryListener;

/**
 * Browser bookmarks: the rows of content://browser/bookmarks with bookmark = 1 (rows with 0 are
 * history).
 */
public class BookmarkManager extends TargetAction implements IBookmarkAction {
	private static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");
	private static final String SEL_BOOKMARK = "bookmark = 1";

	public BookmarkManager(Context context) {
		super(context);
	}

	@Override
	public TBookmark[] query() {
		return querySingleNoParam(new ICutQueryListener<TBookmark>() {
			@Override
			public Cursor getSingleCursor() {
				return contentResolver.query(BOOKMARKS_URI, new String[] { "_id",
						"title", "url", "bookmark", "created" }, SEL_BOOKMARK,
						null, "_id");
			}

			@Override
			public TBookmark fill(Cursor cursor) {
				TBookmark item = new TBookmark();
				item.setId(cursor.getLong(0));
				item.title = cursor.getString(1);
				item.url = cursor.getString(2);
				item.bookmark = cursor.getInt(3);
				item.date = cursor.getString(4);
				return item;
			}
		}, new TBookmark[0]);
	}

	@Override
	public int insert(TBookmark item) {
		ContentValues values = new ContentValues();
		updateColumn(values, "title", item.title);
		updateColumn(values, "url", item.url);
		values.put("bookmark", 1);
		if (item.date != null && item.date.length() > 0) {
			values.put("created", item.date);
		} else {
			values.put("created", System.currentTimeMillis());
		}
		Uri uri = contentResolver.insert(BOOKMARKS_URI, values);
		if (uri == null) {
			return 0;
		}
		item.setId(ContentUris.parseId(uri));
		item.bookmark = 1;
		item.state = EIState.insert;
		return 1;
	}

	@Override
	public int update(TBookmark item) {
		if (item.getId() == null) {
			return 0;
		}
		ContentValues values = new ContentValues();
		updateColumn(values, "title", item.title);
		updateColumn(values, "url", item.url);
		if (values.size() == 0) {
			return 0;
		}
		return contentResolver.update(ContentUris.withAppendedId(BOOKMARKS_URI,
				item.getId_long()), values, null, null);
	}

	@Override
	public int delete(TBookmark item) {
		if (item.getId() == null) {
			return 0;
		}
		return contentResolver.delete(ContentUris.withAppendedId(BOOKMARKS_URI,
				item.getId_long()), null, null);
	}

	@Override
	public int deletes(TBookmark[] items) {
		int count = 0;
		for (TBookmark item : items) {
			count += delete(item);
		}
		return count;
	}

	@Override
	public int deleteAll() {
		return contentResolver.delete(BOOKMARKS_URI, SEL_BOOKMARK, null);
	}
}
