package com.cydalin.mobilego.daemon.target.android;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.cydalin.mobilego.daemon.target.ICallLog;
import com.cydalin.mobilego.daemon.target.ITargetAction.ICallLogAction;
import com.cydalin.mobilego.daemon.target.ITargetAction.ICutQueryListener;
import com.cydalin.mobilego.daemon.target.android.struct.TCallLog;
import com.cydalin.mobilego.daemon.util.TargetNotFoundException;

import java.util.HashMap;

/**
 * The call log on CallLog.Calls. Times and durations pass through as the strings the provider
 * holds.
 */
public class CallLogManager extends TargetAction implements ICallLogAction {

	private static final String[] PROJECTION = new String[] { Calls._ID,
			Calls.CACHED_NAME, Calls.NUMBER, Calls.DATE, Calls.DURATION,
			Calls.TYPE, Calls.GEOCODED_LOCATION,
			Calls.CACHED_NORMALIZED_NUMBER, Calls.COUNTRY_ISO };

	public CallLogManager(Context context) {
		super(context);
	}

	/**
	 * Newest first. The contact id (and the name when the log holds none) comes from the contact
	 * phone numbers, looked up once per number. Null when the log is empty.
	 */
	@Override
	public ICallLog[] getAllCallLog() {
		final HashMap<String, String[]> contacts = new HashMap<String, String[]>();
		return querySingleNoParam(new ICutQueryListener<TCallLog>() {
			@Override
			public Cursor getSingleCursor() {
				return contentResolver.query(Calls.CONTENT_URI, PROJECTION, null,
						null, Calls.DATE + " DESC");
			}

			@Override
			public TCallLog fill(Cursor cursor) {
				TCallLog log = new TCallLog();
				log.setId(cursor.getString(0));
				log.setName(cursor.getString(1));
				log.setNumber(cursor.getString(2));
				log.setTime(cursor.getString(3));
				log.setDuration(cursor.getString(4));
				log.setType(cursor.getString(5));
				log.setGeocodedLocation(cursor.getString(6));
				log.setNormalizedNumber(cursor.getString(7));
				log.setCountryISO(cursor.getString(8));

				String number = log.getNumber();
				if (number != null && number.length() > 0) {
					String[] contact = contacts.get(number);
					if (contact == null) {
						contact = lookupContact(number);
						contacts.put(number, contact);
					}
					log.setContactId(contact[0]);
					if (log.getName() == null || log.getName().length() == 0)
						log.setName(contact[1]);
				}
				return log;
			}
		}, new TCallLog[0]);
	}

	// {contact id, display name}, both null when no contact has the number
	private String[] lookupContact(String number) {
		String[] contact = new String[2];
		Cursor cursor = contentResolver.query(Phone.CONTENT_URI, new String[] {
				Phone.CONTACT_ID, Phone.DISPLAY_NAME }, Phone.NUMBER + " = ?",
				new String[] { number }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contact[0] = cursor.getString(0);
				contact[1] = cursor.getString(1);
			}
			cursor.close();
		}
		return contact;
	}

	@Override
	public int getCount() {
		int count = 0;
		Cursor cursor = contentResolver.query(Calls.CONTENT_URI,
				new String[] { Calls._ID }, null, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * On success the log gets the new id, and the client's id moves to its old id.
	 */
	@Override
	public int insertCallLog(ICallLog callLog) {
		ContentValues values = new ContentValues();
		updateColumn(values, Calls.NUMBER, callLog.getNumber());
		updateColumn(values, Calls.CACHED_NAME, callLog.getName());
		updateColumn(values, Calls.DATE, callLog.getTime());
		updateColumn(values, Calls.DURATION, callLog.getDuration());
		updateColumn(values, Calls.TYPE, callLog.getType());
		updateColumn(values, Calls.GEOCODED_LOCATION, callLog.getGeocodedLocation());
		updateColumn(values, Calls.CACHED_NORMALIZED_NUMBER, callLog.getNormalizedNumber());
		updateColumn(values, Calls.COUNTRY_ISO, callLog.getCountryISO());

		Uri uri = contentResolver.insert(Calls.CONTENT_URI, values);
		if (uri == null) {
			return 0;
		}
		callLog.setId(String.valueOf(ContentUris.parseId(uri)));
		return 1;
	}

	@Override
	public void deleteCallLogs(ICallLog callLog) throws TargetNotFoundException {
		int count = 0;
		if (callLog.getId() != null) {
			count = contentResolver.delete(Calls.CONTENT_URI, Calls._ID + " = ?",
					new String[] { callLog.getId() });
		}
		if (count <= 0) {
			throw new TargetNotFoundException();
		}
	}

	@Override
	public void deleteAllCallLog() {
		contentResolver.delete(Calls.CONTENT_URI, null, null);
	}
}
