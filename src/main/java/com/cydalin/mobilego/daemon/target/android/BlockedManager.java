package com.cydalin.mobilego.daemon.target.android;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BlockedNumberContract.BlockedNumbers;

import com.cydalin.mobilego.daemon.target.ITarget.EIState;
import com.cydalin.mobilego.daemon.target.ITarget.TBlocked;
import com.cydalin.mobilego.daemon.target.ITargetAction.IBlockedAction;
import com.cydalin.mobilego.daemon.target.ITargetAction.ICutQueryListener;

/**
 * Blocked numbers on BlockedNumberContract.BlockedNumbers. The provider serves only the default
 * dialer or SMS app. Ids go through IdItem.setId(long), because TBlocked's own int id hides the
 * String id the converter writes.
 */
public class BlockedManager extends TargetAction implements IBlockedAction {

	public BlockedManager(Context context) {
		super(context);
	}

	@Override
	public TBlocked[] query() {
		return querySingleNoParam(new ICutQueryListener<TBlocked>() {
			@Override
			public Cursor getSingleCursor() {
				return contentResolver.query(BlockedNumbers.CONTENT_URI,
						new String[] { BlockedNumbers.COLUMN_ID,
								BlockedNumbers.COLUMN_ORIGINAL_NUMBER,
								BlockedNumbers.COLUMN_E164_NUMBER }, null, null,
						BlockedNumbers.COLUMN_ID);
			}

			@Override
			public TBlocked fill(Cursor cursor) {
				TBlocked item = new TBlocked();
				item.setId(cursor.getLong(0));
				item.original_number = cursor.getString(1);
				item.e164_number = cursor.getString(2);
				return item;
			}
		}, new TBlocked[0]);
	}

	private ContentValues values(TBlocked item) {
		ContentValues values = new ContentValues();
		values.put(BlockedNumbers.COLUMN_ORIGINAL_NUMBER, item.original_number);
		// the provider works the e164 form out itself when none is given
		if (item.e164_number != null && item.e164_number.length() > 0)
			values.put(BlockedNumbers.COLUMN_E164_NUMBER, item.e164_number);
		return values;
	}

	@Override
	public int insert(TBlocked item) {
		Uri uri = contentResolver.insert(BlockedNumbers.CONTENT_URI, values(item));
		if (uri == null) {
			return 0;
		}
		item.setId(ContentUris.parseId(uri));
		item.state = EIState.insert;
		return 1;
	}

	@Override
	public int update(TBlocked item) {
		if (item.getId() == null) {
			return 0;
		}
		Uri uri = ContentUris.withAppendedId(BlockedNumbers.CONTENT_URI, item.getId_long());
		return contentResolver.update(uri, values(item), null, null);
	}

	@Override
	public int delete(TBlocked item) {
		if (item.getId() == null) {
			return 0;
		}
		Uri uri = ContentUris.withAppendedId(BlockedNumbers.CONTENT_URI, item.getId_long());
		return contentResolver.delete(uri, null, null);
	}

	@Override
	public int deletes(TBlocked[] items) {
		int count = 0;
		for (TBlocked item : items) {
			count += delete(item);
		}
		return count;
	}

	@Override
	public int deleteAll() {
		return contentResolver.delete(BlockedNumbers.CONTENT_URI, null, null);
	}
}
