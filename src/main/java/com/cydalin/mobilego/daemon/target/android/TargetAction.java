/*
 * Shared base for the Android data managers: it holds the Context and its ContentResolver and
 * gives subclasses static helpers for building ContentValues and for turning query cursors into
 * ITarget arrays. Values enter ContentValues through updateColumn, where an empty string becomes
 * SQL NULL and a null value leaves the column out. Cursor reading goes through an
 * ICutQueryListener, which supplies the cursor and converts each row. querySingle streams the
 * results in chunks through an ICutListener, while querySingleNoParam returns them all at once.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

import java.util.ArrayList;
import java.util.HashMap;

public class TargetAction implements ITargetAction {
	protected static int SysSDK = Build.VERSION.SDK_INT;

	/**
	 * Chosen once at class load: FROYO (API 8) and later use the first authority, older releases
	 * the second.
	 */
	protected static String Calendar_AUTHORITY = SysSDK >= Build.VERSION_CODES.FROYO ? "com.android.calendar"
			: "calendar";

	/**
	 * Caches, per account type, the answer of isValidContractSyncAccount, false answers included;
	 * null until the first check creates it.
	 */
	private HashMap<String, Boolean> accountList;
	protected Context context;
	protected ContentResolver contentResolver;

	public TargetAction(Context context) {
		this.context = context;
		contentResolver = context.getContentResolver();
	}

	/**
	 * Returns true whenever value is non-null, even for a type other than String, Integer or Long,
	 * which then writes nothing. Example: "" puts NULL, "abc" puts "abc", 5 puts 5, and null
	 * leaves cv unchanged and returns false.
	 */
	protected static boolean updateColumn(ContentValues cv, String column,
			Object value) {
		boolean hasValue = false;
		if (value != null) {
			hasValue = true;
			if (value instanceof String) {
				String text = (String) value;
				if (existData(text) == 0) {
					cv.putNull(column);
				} else {
					cv.put(column, text);
				}
			} else if (value instanceof Integer) {
				cv.put(column, (Integer) value);
			} else if (value instanceof Long) {
				cv.put(column, (Long) value);
			}
		}
		return hasValue;
	}

	/**
	 * Yields 0 only for a non-null empty string; null and any non-empty text give 1.
	 */
	protected static int existData(String text) {
		return (text != null && text.length() == 0) ? 0 : 1;
	}

	/**
	 * Treats account as an account type. It is valid only when a sync adapter for
	 * ContactsContract.AUTHORITY uses that type and an authenticator of the same type is
	 * registered. The cached answer means adapters installed later go unseen by this instance.
	 */
	private boolean isValidContractSyncAccount(String account) {
		if (this.accountList != null) {
			Boolean b = accountList.get(account);
			if (b != null)
				return b;
		} else {
			this.accountList = new HashMap<String, Boolean>();
		}

		AccountManager am = AccountManager.get(context);
		boolean hasSyncAdapter = false;
		AuthenticatorDescription[] authArray = am.getAuthenticatorTypes();
		SyncAdapterType[] sync = ContentResolver.getSyncAdapterTypes();
		for (SyncAdapterType syncType : sync) {
			if (ContactsContract.AUTHORITY.equals(syncType.authority)) {
				if (syncType.accountType.equals(account)) {
					hasSyncAdapter = true;
					break;
				}
			}
		}
		if (hasSyncAdapter) {
			for (AuthenticatorDescription auth : authArray) {
				if (account.equals(auth.type)) {
					this.accountList.put(account, true);
					return true;
				}
			}
		}
		this.accountList.put(account, false);
		return false;
	}

	/**
	 * Writes sync columns only for a row tied to an account; null fields inside cols are skipped
	 * by updateColumn.
	 */
	protected void updateContactSyncColumns(ITarget.SyncCols cols, ContentValues cv) {
		if (cols.account_name != null) {
			TargetAction.updateColumn(cv, RawContacts.ACCOUNT_NAME,
					cols.account_name);
			TargetAction.updateColumn(cv, RawContacts.ACCOUNT_TYPE,
					cols.account_type);
			TargetAction
					.updateColumn(cv, RawContacts.SOURCE_ID, cols.source_id);
			TargetAction.updateColumn(cv, RawContacts.VERSION, cols.version);
			TargetAction.updateColumn(cv, RawContacts.DIRTY, cols.dirty);
		}
	}

	/**
	 * Same columns without the account_name guard, so a null name just leaves that column out.
	 */
	protected void updateContactAccount(ITarget.SyncCols cols, ContentValues cv) {
		TargetAction.updateColumn(cv, RawContacts.ACCOUNT_NAME,
				cols.account_name);
		TargetAction.updateColumn(cv, RawContacts.ACCOUNT_TYPE,
				cols.account_type);
		TargetAction
				.updateColumn(cv, RawContacts.SOURCE_ID, cols.source_id);
		TargetAction.updateColumn(cv, RawContacts.VERSION, cols.version);
		TargetAction.updateColumn(cv, RawContacts.DIRTY, cols.dirty);
	}

	/**
	 * Sends rows in chunks of getOneMax(). Full chunks get indexes 0, 1, …; any leftover rows go
	 * out under index times - 1. Rows that fill() rejects still count toward the chunk size, so a
	 * chunk can hold fewer items. On exception, rows not yet sent are dropped.
	 */
	protected static <T extends ITarget> boolean querySingle(ICutListener cut,
			ICutQueryListener<T> listener, T[] mode) {
		boolean result = false;
		Cursor cursor = listener.getSingleCursor();
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// time starts at -1 so that the first full chunk is sent as index 0.
					int times = cut.getTimeCount(cursor.getCount());
					int every = cut.getOneMax();
					ArrayList<T> list = new ArrayList<T>(every);
					T data;
					int time = -1;
					for (int i = 0; true;) {
						data = listener.fill(cursor);
						if (data != null)
							list.add(data);
						// send a full chunk as soon as it is collected
						if (++i >= every) {
							time++;
							cut.responseSubGet(time, times, list.toArray(mode));
							list.clear();
							// Reading stops once the chunk with index times has been sent, even if
							// rows remain.
							if (time >= times)
								break;
							i = 0;
						}
						if (!cursor.moveToNext())
							break;
					}

					if (list.size() > 0) {
						cut.responseSubGet(times - 1, times,
								list.toArray(mode));
						list.clear();
					} else if (time < times - 1) {
						cut.responseSubGet(times - 1, times, null);
					}
					result = true;
				}
			} catch (Exception e) {
				// A failure in fill or in a send leaves result false, but the closing call below
				// still runs.
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		// an empty response always closes the transfer
		cut.responseSubGet(0, 0, null);
		return result;
	}

	/**
	 * Returns null when the cursor is null or empty, when fill rejects every row, or on an
	 * exception. mode sets the array type; under the List.toArray rule it is filled and returned
	 * itself when it is long enough.
	 */
	protected static <T extends ITarget> T[] querySingleNoParam(
			ICutQueryListener<T>listener, T[] mode) {
		T[] result = null;
			Cursor cursor = listener.getSingleCursor();
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int count = cursor.getCount();
						ArrayList<T> list = new ArrayList<T>(count);
						T data;
						for (boolean done = false ; !done;) {
							data = listener.fill(cursor);
							if (data != null)
								list.add(data);
							if (!cursor.moveToNext()) {
								done = true;
							}
							}

						if (list.size() > 0) {
							result = list.toArray(mode);
							list.clear();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
			}
		return result;
	}

}
