/*
 * Reads and writes the Android contacts provider for the daemon, turning raw contacts and their
 * Data rows into TRawContact objects and back. Reads first list the raw contacts that pass a
 * device-dependent filter. They then walk one Data cursor, sorted by raw contact id, alongside
 * that list and send each row by MIME type to an inner helper that maps cursor columns to an item.
 * Inserts create the raw contact first, then queue its data rows as one batch whose results are
 * matched back to items by index; updates and deletes act row by row according to each item's
 * state. All helpers share the inherited content resolver and the column order of Data_PROJECTION,
 * and the group helper's cached cursor must be opened with begin before a pass and closed with end
 * after it.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.util.Log;

import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITarget.IdItem;
import com.cydalin.mobilego.daemon.target.ITarget.PrimaryCols;
import com.cydalin.mobilego.daemon.target.ITarget.SingleItem;
import com.cydalin.mobilego.daemon.target.ITarget.TAccount;
import com.cydalin.mobilego.daemon.target.ITarget.TAddress;
import com.cydalin.mobilego.daemon.target.ITarget.TOrganization;
import com.cydalin.mobilego.daemon.target.ITarget.TPersonIcon;
import com.cydalin.mobilego.daemon.target.ITarget.TPersonName;
import com.cydalin.mobilego.daemon.target.ITarget.TRawContact;
import com.cydalin.mobilego.daemon.target.ITarget.TypeItem;
import com.cydalin.mobilego.daemon.target.ITargetAction;
import com.cydalin.mobilego.daemon.util.TLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ContactManager extends TargetAction implements ITargetAction.IContactAction {

	// /////////////////
	// constants
	private final String[] RawContacts_PROJECTION = new String[] { BaseColumns._ID, RawContacts.CONTACT_ID,
			RawContacts.STARRED, RawContacts.CUSTOM_RINGTONE, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE,
			RawContacts.SOURCE_ID, RawContacts.VERSION, RawContacts.DIRTY, };

	/**
	 * The column order is fixed: index 0 is the data row id, 1 to 10 are DATA1 to DATA10, 11 is
	 * raw_contact_id, 12 is the MIME type, 13 and 14 are the primary flags and 15 is the photo
	 * blob. Every fill method and fillPrimaryCols read by these indexes, so reordering or
	 * inserting a column breaks all of them.
	 */
	private final String[] Data_PROJECTION = new String[] { BaseColumns._ID, RawContacts.Data.DATA1,
			RawContacts.Data.DATA2, RawContacts.Data.DATA3, RawContacts.Data.DATA4, RawContacts.Data.DATA5,
			RawContacts.Data.DATA6, RawContacts.Data.DATA7, RawContacts.Data.DATA8, RawContacts.Data.DATA9,
			RawContacts.Data.DATA10, RawContacts.Data.RAW_CONTACT_ID, RawContacts.Data.MIMETYPE,
			RawContacts.Data.IS_PRIMARY, RawContacts.Data.IS_SUPER_PRIMARY, RawContacts.Data.DATA15, };

	/**
	 * Used only by getOne_OnlyHead, which reads columns 0 to 3 in this exact order: id, photo
	 * blob, is_primary, is_super_primary.
	 */
	private final String[] PHOTO_PROJECTION = new String[] { BaseColumns._ID, RawContacts.Data.DATA15,
			RawContacts.Data.IS_PRIMARY, RawContacts.Data.IS_SUPER_PRIMARY, };

	// /////////////////
	// members
	private String RawContacts_Where;

	/**
	 * Helpers are created once in the constructor and reused by every query and write. Apart from
	 * ContactIcon, each one knows its MIME type and how to map a Data row to an item and back to
	 * ContentValues.
	 */
	private ContactName iContactName;
	private ContactIcon iContactIcon;
	private ContactNumber iContactNumber;
	private ContactEmail iContactEmail;
	private ContactIm iContactIm;
	private ContactEvent iContactEvent;
	private ContactAddress iContactAddress;
	private ContactOrganization iContactOrganization;
	private ContactGroup iContactGroup;
	private ContactWebsite iContactWebsite;
	private ContactNickname iContactNickname;
	private ContactNote iContactNote;
	/**
	 * Stays null on platforms before Gingerbread, and every use in this class checks for null
	 * first.
	 */
	private ContactSipAddress iContactSipAddress;

	/**
	 * Builds the raw-contact filter once from the device manufacturer. For two manufacturers it
	 * also hides the raw contact with _id 1 in that vendor's local account type. On every device
	 * it hides rows flagged as deleted.
	 */
	public ContactManager(Context context) {
		super(context);
		String Manufacturer = Build.MANUFACTURER;

		// skip the vendor's built-in local raw contact with _id 1
		if (Manufacturer.equalsIgnoreCase("HTC")) {
			RawContacts_Where = RawContacts._ID + "=1" + " AND " + RawContacts.ACCOUNT_TYPE + "=" + "'"
					+ "DeviceOnly" + "'";
			// Wraps the first match in NOT and adds the deleted check, so the final clause has the
			// shape "NOT (_id=1 AND account_type='…') AND deleted<>1".
			RawContacts_Where = "NOT" + " (" + RawContacts_Where + ")" + " AND " + RawContacts.DELETED + "<>1";
		} else if (Manufacturer.equalsIgnoreCase("Sony Ericsson")) {
			RawContacts_Where = RawContacts._ID + "=1" + " AND " + RawContacts.ACCOUNT_TYPE + "=" + "'"
					+ "com.sonyericsson.localcontacts" + "'";
			RawContacts_Where = "NOT" + " (" + RawContacts_Where + ")" + " AND " + RawContacts.DELETED + "<>1";
		} else {
			// Raw contacts flagged deleted stay in the table until a sync adapter removes them, so
			// they must be filtered out here. The delete method below only sets this flag.
			RawContacts_Where = RawContacts.DELETED + "<>1";
		}

		iContactName = new ContactName();
		iContactIcon = new ContactIcon();
		iContactNumber = new ContactNumber();
		iContactEmail = new ContactEmail();
		iContactIm = new ContactIm();
		iContactEvent = new ContactEvent();
		iContactAddress = new ContactAddress();
		iContactOrganization = new ContactOrganization();
		iContactGroup = new ContactGroup();
		iContactWebsite = new ContactWebsite();
		iContactNickname = new ContactNickname();
		iContactNote = new ContactNote();
		// The SIP address data kind exists only from API level 9. SysSDK comes from the inherited
		// base class.
		if (SysSDK >= Build.VERSION_CODES.GINGERBREAD) {
			iContactSipAddress = new ContactSipAddress();
		}
	}

	/**
	 * Counts raw contacts with the same filter that queryRawContact uses, so the count matches the
	 * number of contacts a full query returns. It returns 0 when the provider gives back no
	 * cursor.
	 */
	@Override
	public int getCount() {
		int count = 0;
		contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts_Where, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Merges the accounts in the contacts Settings table with the accounts known to
	 * AccountManager. It drops a few device-specific account types and keeps only the first
	 * account seen for each name. It returns null, not an empty array, when nothing is left.
	 */
	@Override
	public TAccount[] queryAccount() {
		String[] SETTINGS_PROJECTION = { Settings.ACCOUNT_NAME, Settings.ACCOUNT_TYPE, Settings.SHOULD_SYNC };
		TAccount[] arrAccounts = null;
		String model = Build.MODEL;
		String manufacturer = Build.MANUFACTURER;

		ArrayList<TAccount> list = new ArrayList<TAccount>();

		Cursor cursor = contentResolver.query(Settings.CONTENT_URI, SETTINGS_PROJECTION, null, null, null);
		if (cursor != null) {
			// Settings rows are read first, so their should_sync value wins over the 0 given to
			// accounts that are found only through AccountManager later.
			if (cursor.moveToFirst()) {
				do {
					TAccount item = new TAccount();
					item.name = cursor.getString(0);
					item.type = cursor.getString(1);
					item.shouldSync = cursor.getInt(2);

					// Skips a profile-card account type on one device model and a SIM account type
					// on one manufacturer's devices, so neither is listed.
					if (model.equalsIgnoreCase("Liquid MT") && item.type.equalsIgnoreCase("com.android.contacts.mycard")) {
						continue;
					} else if (manufacturer.equalsIgnoreCase("Samsung")
							&& item.type.equalsIgnoreCase("vnd.sec.contact.sim")) {
						continue;
					}

					// Duplicates are detected by account name only. Two accounts with the same
					// name but different types keep just the first one.
					boolean bFind = false;
					for (TAccount fitem : list) {
						if (fitem.name.equals(item.name)) {
							bFind = true;
							break;
						}
					}

					if (!bFind) {
						list.add(item);
					}
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}

			// add the device accounts that are missing from the settings table
			Account[] arrAAccount = AccountManager.get(context).getAccounts();
			// This pass is inside the Settings cursor null check. If that query returns no cursor,
			// AccountManager accounts are not added either and the method returns null.
			for (Account account : arrAAccount) {
				// These account types, all from one vendor, are skipped and never reported.
				if (account.type.equalsIgnoreCase("com.htc.sync.provider.weather")
						|| account.type.equalsIgnoreCase("com.htc.android.Stock")
						|| account.type.equalsIgnoreCase("com.htc.stock")
						|| account.type.equalsIgnoreCase("com.htc.showme")
						|| account.type.equalsIgnoreCase("com.htc.newsreader")) {
					continue;
				} else if (model.equalsIgnoreCase("Liquid MT") && account.type.equalsIgnoreCase("com.android.contacts.mycard")) {
					continue;
				}

				boolean bFind = false;
				for (TAccount fitem : list) {
					if (fitem.name.equals(account.name)) {
						bFind = true;
						break;
					}
				}

				if (!bFind) {
					TAccount item = new TAccount();
					item.name = account.name;
					item.type = account.type;
					// Accounts found only through AccountManager have no Settings row, so they are
					// reported with shouldSync 0.
					item.shouldSync = 0;
					list.add(item);
				}
			}
		}

		// An empty list leaves arrAccounts null, so callers must handle null rather than a
		// zero-length array.
		if (!list.isEmpty()) {
			arrAccounts = list.toArray(new TAccount[0]);
		}

		return arrAccounts;
	}

	/**
	 * Loads every filtered raw contact in ascending _id order. The merge loops in query and
	 * queryNoParam depend on this order matching the Data cursor's raw_contact_id order. Returns
	 * null, not an empty list, when there is no cursor or no row.
	 */
	private ArrayList<TRawContact> queryRawContact() {
		ArrayList<TRawContact> cList = null;
		Cursor cursor = contentResolver.query(RawContacts.CONTENT_URI, RawContacts_PROJECTION, RawContacts_Where,
				null, RawContacts._ID);
		// Only the raw contact's own columns are read here. Names, numbers and other data are
		// attached later by fillContactDataItem.
		if (cursor != null && cursor.moveToFirst()) {
			cList = new ArrayList<TRawContact>(cursor.getCount());
			do {
				long id = cursor.getLong(0);
				TRawContact item = new TRawContact();
				item.setId(id);
				item.contact_id = cursor.getString(1);
				item.starred = cursor.getString(2);
				item.custom_ringtone = cursor.getString(3);
				item.account_name = cursor.getString(4);
				item.account_type = cursor.getString(5);
				item.source_id = cursor.getString(6);
				item.version = cursor.getString(7);
				item.dirty = cursor.getString(8);
				cList.add(item);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return cList;
	}

	/**
	 * Streams all contacts to the listener in chunks. The listener sets the number of chunks
	 * through getTimeCount and the chunk size through getOneMax. Each full chunk is sent with its
	 * running index, and a final partial chunk is always sent as index totalTime-1. Example: 25
	 * contacts, nMax 10 and totalTime 3 give chunks 0 and 1 with 10 contacts each, and the last 5
	 * go out as chunk 2. If the chunk count is reached early, the loop stops and the remaining
	 * contacts are not sent.
	 */
	@Override
	public void query(ITargetAction.ICutListener listener, boolean onlyPrimary) {
		contentResolver = context.getContentResolver();
		ArrayList<TRawContact> cList = queryRawContact();

		int count = 0;
		if (cList != null) {
			count = cList.size();
		}
		if (count > 0) {
			int totalTime = listener.getTimeCount(count);
			int nMax = listener.getOneMax();
			int nCurrentCount = 0;
			// Fetches Data rows for all raw contacts, sorted by raw_contact_id, so one forward
			// pass can pair them with cList. There is no selection, so rows of filtered-out raw
			// contacts are also returned and the merge below skips them.
			Cursor cursor = contentResolver.query(Data.CONTENT_URI, Data_PROJECTION, null, null, Data.RAW_CONTACT_ID);
			if (cursor != null && cursor.moveToFirst()) {
				// Opens the cached group-id cursor that ContactGroup.fill checks memberships
				// against. It must be paired with the end call below.
				iContactGroup.begin();
				ArrayList<TRawContact> arrTemp = new ArrayList<TRawContact>(nMax);
				int nLen = cursor.getCount();

				// raw contacts and data rows are both sorted by raw contact id
				exit: while (cList.size() > 0) {
					TRawContact itemSelected = cList.get(0);
					long id1 = itemSelected.getId_long();
					// Merge step: rows with this contact's id are consumed into it, rows with a
					// smaller id belong to filtered-out raw contacts and are skipped, and the
					// first larger id stops the loop with the cursor left there for the next
					// contact. Example: contacts 3 and 5 with data ids 2,3,3,4,5: row 2 is
					// skipped, both rows with id 3 go to contact 3, and the loop stops at 4. For
					// contact 5, row 4 is skipped and row 5 is consumed.
					while (cursor.getPosition() < nLen) {
						// Column 11 is raw_contact_id and column 12 is the MIME type, following
						// Data_PROJECTION.
						long id2 = cursor.getLong(11);
						if (id1 == id2) {
							String mimeType = cursor.getString(12);
							fillContactDataItem(cursor, itemSelected, mimeType, onlyPrimary);
						} else if (id1 < id2) {
							break;
						}

						// Once the cursor passes its last row, the position equals nLen. Later
						// contacts then skip the inner loop but are still added with no data.
						boolean next = cursor.moveToNext();
						if (!next) {
							break;
						}
					}

					arrTemp.add(itemSelected);
					cList.remove(0);

					// A full chunk goes to the listener right away, and the temporary list is
					// cleared for the next chunk.
					if (arrTemp.size() >= nMax) {
						TRawContact[] array = arrTemp.toArray(new TRawContact[0]);
						listener.responseSubGet(nCurrentCount, totalTime, array);
						arrTemp.clear();
						nCurrentCount++;
						// Stops once the listener's chunk count is reached. A chunk that was just
						// flushed has cleared arrTemp, so nothing more is sent after this break.
						if (nCurrentCount >= totalTime) {
							break exit;
						}
					}
				}

				if (cursor != null) {
					cursor.close();
				}

				// Closes the shared group cursor. Leaving it open would keep a stale group list
				// for the next pass, because begin only opens a new cursor when the field is null.
				iContactGroup.end();

				// The remaining partial chunk is always sent as the last index, whatever
				// nCurrentCount has reached.
				if (arrTemp.size() > 0) {
					TRawContact[] array = arrTemp.toArray(new TRawContact[0]);
					listener.responseSubGet(totalTime - 1, totalTime, array);
					arrTemp.clear();
				}
				return;
			}

			// Reached only when the Data query returned no cursor or no rows.
			if (cursor != null) {
				cursor.close();
			}
		}

		// With exactly one raw contact and no Data rows, that contact is still sent alone as chunk
		// 0 of 1. With no raw contacts, or several contacts and no Data rows, the listener gets
		// (0, 0, null).
		if (count == 1) {
			TRawContact[] contacts = new TRawContact[] { cList.get(0) };
			listener.responseSubGet(0, 1, contacts);
			return;
		}

		listener.responseSubGet(0, 0, null);
	}

	/**
	 * Runs the same merge as query but collects every contact into one array. It returns null when
	 * there are no raw contacts. When the Data table yields no rows, it returns a single contact
	 * if there is exactly one, and null otherwise.
	 */
	@Override
	public TRawContact[] queryNoParam(boolean onlyPrimary) {
		TRawContact[] arrContact = null;
		contentResolver = context.getContentResolver();
		ArrayList<TRawContact> cList = queryRawContact();

		int count = 0;
		if (cList != null) {
			count = cList.size();
		}
		if (count > 0) {
			Cursor cursor = contentResolver.query(Data.CONTENT_URI, Data_PROJECTION, null, null, Data.RAW_CONTACT_ID);
			if (cursor != null && cursor.moveToFirst()) {
				iContactGroup.begin();
				// Sized for all raw contacts, because nothing is flushed early in this variant.
				ArrayList<TRawContact> arrTemp = new ArrayList<TRawContact>(count);
				int nLen = cursor.getCount();
				// raw contacts and data rows are both sorted by raw contact id
				while (cList.size() > 0) {
					TRawContact itemSelected = cList.get(0);
					long id1 = itemSelected.getId_long();
					while (cursor.getPosition() < nLen) {
						long id2 = cursor.getLong(11);
						if (id1 == id2) {
							String mimeType = cursor.getString(12);
							fillContactDataItem(cursor, itemSelected, mimeType, onlyPrimary);
						} else if (id1 < id2) {
							break;
						}

						boolean next = cursor.moveToNext();
						if (!next) {
							break;
						}
					}

					arrTemp.add(itemSelected);
					cList.remove(0);
				}

				if (cursor != null) {
					cursor.close();
				}

				iContactGroup.end();

				if (arrTemp.size() > 0) {
					arrContact = arrTemp.toArray(new TRawContact[0]);
					arrTemp.clear();
				}
				return arrContact;
			}

			if (cursor != null) {
				cursor.close();
			}
		}

		if (count == 1) {
			TRawContact[] contacts = new TRawContact[] { cList.get(0) };
			return contacts;
		}
		return arrContact;
	}

	/**
	 * Reloads one raw contact by its id and attaches all of its Data rows in _id order with full
	 * detail (onlyPrimary false, so photo bytes are included). The deleted filter is not applied
	 * here. Returns null when no raw contact row exists for the id.
	 */
	@Override
	public TRawContact getOne(TRawContact pValue) {
		contentResolver = context.getContentResolver();
		TRawContact itemSelected = null;
		long id1 = pValue.getId_long();
		Cursor cursor = contentResolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id1),
				RawContacts_PROJECTION, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			itemSelected = new TRawContact();
			itemSelected.setId(id1);
			itemSelected.contact_id = cursor.getString(1);
			itemSelected.starred = cursor.getString(2);
			itemSelected.custom_ringtone = cursor.getString(3);
			itemSelected.account_name = cursor.getString(4);
			itemSelected.account_type = cursor.getString(5);
			itemSelected.source_id = cursor.getString(6);
			itemSelected.version = cursor.getString(7);
			itemSelected.dirty = cursor.getString(8);

			// Closes the raw-contacts cursor before the variable is reused for the Data query. The
			// close after the if block then handles whichever cursor the variable still holds.
			if (cursor != null) {
				cursor.close();
			}

			String selection = RawContacts.Data.RAW_CONTACT_ID + "=" + id1;
			cursor = contentResolver.query(Data.CONTENT_URI, Data_PROJECTION, selection, null, Data._ID);
			if (cursor != null && cursor.moveToFirst()) {
				// Group membership rows are checked against the cached group list, so the group
				// cursor must be open while this contact's rows are filled.
				iContactGroup.begin();
				do {
					String mimeType = cursor.getString(12);
					fillContactDataItem(cursor, itemSelected, mimeType, false);
				} while (cursor.moveToNext());
				iContactGroup.end();
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return itemSelected;
	}

    /**
     * Builds a contact that carries only its id and, if any photo row exists, the photo that sorts
     * first. It does not read the raw contact row or check that it exists, so a non-null id always
     * gives a non-null result. A null id returns null. It uses the contentResolver field without
     * reassigning it.
     */
    @Override
    public TRawContact getOne_OnlyHead(TRawContact pValue) {
        TRawContact itemSelected = null;

        String id1 = pValue.getId();
        if(id1 != null){
            itemSelected = new TRawContact();
            itemSelected.setId(id1);

            Cursor cursor = null;
            String[] selectionArgs = { id1, Photo.CONTENT_ITEM_TYPE,  };
            String selection = RawContacts.Data.RAW_CONTACT_ID + "=?" + " AND " + RawContacts.Data.MIMETYPE + "=?";
            // Sorting by is_super_primary in descending order puts the super-primary photo first
            // when several photo rows exist, and only the first row is read.
            String sortOrder = Data.IS_SUPER_PRIMARY + " DESC";
            cursor = contentResolver.query(Data.CONTENT_URI, PHOTO_PROJECTION, selection, selectionArgs, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
    			TPersonIcon icon = null;
    			// i walks PHOTO_PROJECTION in order: 0 is the data id, 1 the blob, and 2 and 3 the
    			// primary flags.
    			int i = 0;

    			long id2;

    			// //////////////////////
    			// photo
    			id2 = cursor.getLong(i++);// id
    			icon = new TPersonIcon();
    			icon.setId(id2);
    			icon.data = cursor.getBlob(i++);// data15
    			icon.is_primary = cursor.getInt(i++);
    			icon.is_super_primary = cursor.getInt(i++);

    			itemSelected.icon = icon;
            }

            if(cursor != null){
            	cursor.close();
            }
        }

        return itemSelected;
    }

    /**
     * Routes one Data row to the helper for its MIME type and merges the result into the contact.
     * Name and photo hold a single value and keep whichever row comparePrimary ranks higher. Group
     * memberships are always collected. With onlyPrimary, only a reduced set is gathered: numbers
     * and emails that beat the first list entry, birthdays, and the first nickname. All other
     * kinds are ignored. Without it, every row of each known kind is appended. Rows with a null or
     * unknown MIME type are ignored.
     */
    private void fillContactDataItem(Cursor cursor, TRawContact itemSelected, String mimeType, boolean onlyPrimary) {
		if (mimeType == null) {
			return;
		}

		// Column 0 is the Data row id, which each helper stores as the item id for later updates
		// and deletes.
		long id2 = cursor.getLong(0);// RawContacts.Data._ID
		if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
			// //////////////////////
			// name
			TPersonName name = iContactName.fill(cursor, id2);

			if (itemSelected.names != null) {
				// keep only the name with the highest primary flags
				if (ITarget.PrimaryCols.comparePrimary(itemSelected.names, name) >= 0) {
					return;
				}
			}

			itemSelected.names = name;
		} else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
			// //////////////////////
			// photo
			TPersonIcon icon = new TPersonIcon();
			icon.setId(id2);
			// The flags are read before the comparison, but the blob is read only when this photo
			// wins and onlyPrimary is false. This keeps the light listing free of image bytes.
			fillPrimaryCols(cursor, icon);
			if (itemSelected.icon != null) {
				if (ITarget.PrimaryCols.comparePrimary(itemSelected.icon, icon) >= 0) {
					return;
				}
			}

			if (!onlyPrimary)
				icon.data = cursor.getBlob(15);// data15
			itemSelected.icon = icon;
		} else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
			// //////////////////////
			// group
			SingleItem item = iContactGroup.fill(cursor, id2);
			// fill returns null when the group id is null or is not among the current groups, and
			// such rows are dropped.
			if (item != null) {
				itemSelected.groupIds = itemSelected.addItem(itemSelected.groupIds, item);
			}
		} else if (onlyPrimary) {
			if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
				TypeItem item = iContactNumber.fill(cursor, id2);
				// The number is added when the list is empty or when it outranks the list's first
				// entry. Only that first entry is compared.
				if (comparePrimary(itemSelected.numbers, item)) {
					itemSelected.numbers = itemSelected.addItem(itemSelected.numbers, item);
				}
			} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
				TypeItem item = iContactEmail.fill(cursor, id2);
				if (comparePrimary(itemSelected.emails, item)) {
					itemSelected.emails = itemSelected.addItem(itemSelected.emails, item);
				}
			} else if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
				TypeItem item = iContactEvent.fill(cursor, id2);
				// Only birthday events are kept in this mode. A later birthday row replaces slot 0
				// instead of growing the list.
				if (iContactEvent.isBirthday(item)) {
					if (itemSelected.events != null && itemSelected.events.size() > 0) {
						itemSelected.events.set(0, item);
					} else {
						itemSelected.events = itemSelected.addItem(itemSelected.events, item);
					}
				}
			} else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
				// Only the first nickname row is kept. Later ones are ignored without being
				// filled.
				if (itemSelected.nickNames == null || itemSelected.nickNames.size() == 0) {
					SingleItem item = iContactNickname.fill(cursor, id2);
					itemSelected.nickNames = itemSelected.addItem(itemSelected.nickNames, item);
				}
			}
		} else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
			// //////////////////////
			// numbers
			TypeItem item = iContactNumber.fill(cursor, id2);
			itemSelected.numbers = itemSelected.addItem(itemSelected.numbers, item);
		} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
			// //////////////////////
			// emails
			TypeItem item = iContactEmail.fill(cursor, id2);
			itemSelected.emails = itemSelected.addItem(itemSelected.emails, item);
		} else if (CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
			// //////////////////////
			// im
			TypeItem item = iContactIm.fill(cursor, id2);
			itemSelected.ims = itemSelected.addItem(itemSelected.ims, item);
		} else if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
			// //////////////////////
			// events
			TypeItem item = iContactEvent.fill(cursor, id2);
			itemSelected.events = itemSelected.addItem(itemSelected.events, item);
		} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
			// //////////////////////
			// addresses
			TAddress item = iContactAddress.fill(cursor, id2);
			itemSelected.addresses = itemSelected.addItem(itemSelected.addresses, item);
		} else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
			// //////////////////////
			// organizations
			TOrganization item = iContactOrganization.fill(cursor, id2);
			itemSelected.organizations = itemSelected.addItem(itemSelected.organizations, item);
		} else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
			// //////////////////////
			// website
			SingleItem item = iContactWebsite.fill(cursor, id2);
			itemSelected.websites = itemSelected.addItem(itemSelected.websites, item);
		} else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
			// //////////////////////
			// nickname
			SingleItem item = iContactNickname.fill(cursor, id2);
			itemSelected.nickNames = itemSelected.addItem(itemSelected.nickNames, item);
		} else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
			// //////////////////////
			// notes
			SingleItem item = iContactNote.fill(cursor, id2);
			itemSelected.notes = itemSelected.addItem(itemSelected.notes, item);
		} else if (iContactSipAddress != null && iContactSipAddress.getMimeType().equals(mimeType)) {
			// //////////////////////
			// sipAddresses
			SingleItem item = iContactSipAddress.fill(cursor, id2);
			itemSelected.sipAddresses = itemSelected.addItem(itemSelected.sipAddresses, item);
		}
	}

	/**
	 * Every fill except ContactEvent's uses this, so those items carry the provider's is_primary
	 * and is_super_primary values, which comparePrimary later ranks.
	 */
	private void fillPrimaryCols(Cursor cursor, PrimaryCols primary) {
		// data should be default 0
		primary.is_primary = cursor.getInt(13);
		primary.is_super_primary = cursor.getInt(14);
	}

	/**
	 * Only non-null flags are put. An item built without flags therefore leaves the stored flags
	 * unchanged on update.
	 */
	private void updatePrimaryColumns(PrimaryCols primary, ContentValues values) {
		if (primary.is_primary != null) {
			values.put(Data.IS_PRIMARY, primary.is_primary);
		}
		if (primary.is_super_primary != null) {
			values.put(Data.IS_SUPER_PRIMARY, primary.is_super_primary);
		}
	}

	/**
	 * Returns true when the candidate should be added: the list is null or empty, or the candidate
	 * outranks the list's first element. Elements after index 0 are never compared.
	 */
	private <T extends ITarget.PrimaryCols> boolean comparePrimary(ArrayList<T> list, T primary) {
		if (list == null) {
			return true;
		}

		if (list.size() <= 0) {
			return true;
		}

		T primary0 = list.get(0);
		if (ITarget.PrimaryCols.comparePrimary(primary0, primary) >= 0) {
			return false;
		}

		return true;
	}

	// ////////////////////////////////////////
	// actions
	@Override
	public int insert(TRawContact pValue) {
		// Creates the raw contact with aggregation disabled, then queues one insert per data item
		// and sends them in a single applyBatch. Each returned data id is written back into the
		// matching item. Returns 1 when the raw contact was created and the batch succeeded, and 0
		// otherwise. A failed batch does not remove the raw contact that was already inserted.
		int nRet = 0;
		ContentValues values = new ContentValues();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ArrayList<Object> insertedItems = new ArrayList<Object>();

		updateColumn(values, RawContacts.STARRED, pValue.starred);
		updateColumn(values, RawContacts.CUSTOM_RINGTONE, pValue.custom_ringtone);
		updateContactSyncColumns(pValue, values);
		// AGGREGATION_MODE_DISABLED stops the provider from joining this new raw contact into an
		// existing aggregate contact.
		values.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED);

		contentResolver = context.getContentResolver();
		// If this insert returns null, operations stays empty. The empty batch then yields no
		// results and nRet stays 0.
		Uri uri = contentResolver.insert(RawContacts.CONTENT_URI, values);
		if (uri != null) {
			nRet++;

			// The new raw contact id is stored in pValue and becomes the raw_contact_id of every
			// queued data row.
			long id = ContentUris.parseId(uri);
			pValue.setId(id);

			// ////////////////////////////////////////
			// names
			if (pValue.names != null) {
				// A name with neither a given nor a family name is not written at all.
				if (!iContactName.isEmptyName(pValue.names)) {
					// GT-S5570: store the whole name in the given name
					if (Build.MODEL.equalsIgnoreCase("GT-S5570")) {
						String displayName = "";
						if (pValue.names.familyName != null) {
							displayName = pValue.names.familyName + " ";
						}
						if (pValue.names.middleName != null) {
							displayName = displayName + pValue.names.middleName + " ";
						}
						if (pValue.names.givenName != null) {
							displayName = displayName + pValue.names.givenName;
						}
						pValue.names.familyName = null;
						pValue.names.middleName = null;
						pValue.names.givenName = displayName;
					}
					// insertedItems must stay index-aligned with operations. applyBatch results are
					// mapped back by position, and result i gives the new data id of
					// insertedItems.get(i).
					iContactName.batchInsert(id, pValue.names, values, operations, insertedItems);
				}
			}

			// Each helper appends an item and its operation together. The list form queues every
			// item, including ones whose updateTo returned false.
			iContactNumber.batchInsert(id, pValue.numbers, operations, insertedItems);
			iContactEmail.batchInsert(id, pValue.emails, operations, insertedItems);
			iContactIm.batchInsert(id, pValue.ims, operations, insertedItems);
			iContactEvent.batchInsert(id, pValue.events, operations, insertedItems);
			iContactAddress.batchInsert(id, pValue.addresses, operations, insertedItems);
			iContactOrganization.batchInsert(id, pValue.organizations, operations, insertedItems);
			iContactGroup.batchInsert(id, pValue.groupIds, operations, insertedItems);
			iContactWebsite.batchInsert(id, pValue.websites, operations, insertedItems);
			iContactNickname.batchInsert(id, pValue.nickNames, operations, insertedItems);
			iContactNote.batchInsert(id, pValue.notes, operations, insertedItems);

			if (iContactSipAddress != null) {
				iContactSipAddress.batchInsert(id, pValue.sipAddresses, operations, insertedItems);
			}

			// /////////////////////////////////////
			// icon
			if (pValue.icon != null && pValue.icon.data != null) {
				// The photo is queued last, so its result is the last one. Its item is added
				// before its operation, like the other helpers.
				insertedItems.add(pValue.icon);
				pValue.icon.state = ITarget.EIState.insert;

				values.clear();
				values.put(RawContacts.Data.RAW_CONTACT_ID, id);
				values.put(RawContacts.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
				// A newly inserted photo is always marked super primary, so it is picked first by
				// the is_super_primary ordering in getOne_OnlyHead.
				values.put(RawContacts.Data.IS_SUPER_PRIMARY, 1);
				values.put(RawContacts.Data.DATA15, pValue.icon.data);
				operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(values)
						.build());
			}

			pValue.state = ITarget.EIState.insert;
		}

		try {
			// Results come back in the same order as the operations. This is why result i gives
			// the id for insertedItems.get(i).
			ContentProviderResult[] results = contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
			int count = results.length;
			for (int i = 0; i < count; i++) {
				ContentProviderResult item = results[i];
				uri = item.uri;
				long id = ContentUris.parseId(uri);
				IdItem item0 = (IdItem) insertedItems.get(i);
				item0.setId(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from the batch, or from mapping its results, reports 0. Items mapped
			// before the failure keep their new ids.
			nRet = 0;
		}

		return nRet;
	}

	@Override
	public int update(TRawContact pValue) {
		// Updates the raw contact's starred, ringtone and account columns, then applies each data
		// kind item by item according to its state. Finally it re-reads the name row so pValue
		// carries the stored display name. Returns the sum of rows inserted, updated and deleted.
		int nRet = 0;
		long id = pValue.getId_long();
		contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues();

		// starred
        String starred = pValue.starred;
		updateColumn(values, RawContacts.STARRED, starred);

		// custom_ringtone
        if (pValue != null && pValue.custom_ringtone != null) {
            String custom_ringtone = pValue.custom_ringtone;
            TLog.v("ContactManager:update, custom_ringtone: " + custom_ringtone);
            Uri uri_audio = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Example: "42" becomes the external audio URI followed by "/42". An empty string or a
            // full URI is written unchanged.
            if(custom_ringtone.length() > 0 && !custom_ringtone.contains(uri_audio.toString())){
                // a bare media id is turned into a full media uri
                custom_ringtone = uri_audio.toString() + "/" + custom_ringtone;
            }
        	updateColumn(values, RawContacts.CUSTOM_RINGTONE, custom_ringtone);
        }

        updateContactAccount(pValue, values);

		// The raw contact row is updated only if at least one column was set, which avoids a
		// provider update with empty values.
		int count = values.size();
		if (count > 0) {
			Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
			count = contentResolver.update(uri, values, null, null);
			nRet += count;
		}

		// ////////////////////////////////////////
		// names
		TPersonName name = pValue.names;
		if (name != null) {
			// A name with no given or family name deletes the existing name row instead of writing
			// an empty one.
			if (iContactName.isEmptyName(name)) {
				count = iContactName.delete(name);
				nRet += count;
			} else {
				String id2 = name.getId();
				// An id of null or "0" means the name has no row yet, so it is inserted. Otherwise
				// the existing row is updated in place.
				if ((id2 == null) || (id2.equals("0"))) {
					Uri uri = iContactName.insert(id, name, values);
					if (uri != null) {
						nRet++;
					}
				} else {
					count = iContactName.update(name, values);
					nRet += count;
				}
			}
		}

		// Each list is applied through bulkUpdate, which acts on each item's state and skips items
		// with any other state. values is reused as scratch space by every helper.
		nRet += iContactNumber.bulkUpdate(id, pValue.numbers, values);
		nRet += iContactEmail.bulkUpdate(id, pValue.emails, values);
		nRet += iContactIm.bulkUpdate(id, pValue.ims, values);
		nRet += iContactEvent.bulkUpdate(id, pValue.events, values);
		nRet += iContactAddress.bulkUpdate(id, pValue.addresses, values);
		nRet += iContactOrganization.bulkUpdate(id, pValue.organizations, values);
		nRet += iContactGroup.bulkUpdate(id, pValue.groupIds, values);
		nRet += iContactWebsite.bulkUpdate(id, pValue.websites, values);
		nRet += iContactNickname.bulkUpdate(id, pValue.nickNames, values);
		nRet += iContactNote.bulkUpdate(id, pValue.notes, values);

		if (iContactSipAddress != null) {
			nRet += iContactSipAddress.bulkUpdate(id, pValue.sipAddresses, values);
		}

		// /////////////////////////////////////
		// icon
		if (pValue.icon != null) {
			// An icon without data deletes the photo row. ContactIcon.delete also counts an
			// already missing row as one deletion.
			if (pValue.icon.data == null) {
				int count2 = iContactIcon.delete(pValue.icon);
				nRet += count2;
			} else {
				String id2 = pValue.icon.getId();
				if (id2 == null) {
					Uri uri = iContactIcon.insert(id, pValue.icon, values);
					if (uri != null) {
						nRet++;
					}
				} else {
					// When the update matches no row, for example because the stored photo id no
					// longer exists, the photo is inserted instead.
					int count2 = iContactIcon.update(pValue.icon, values);
					if (count2 == 0) {
						Uri uri = iContactIcon.insert(id, pValue.icon, values);
						if (uri != null) {
							count2++;
						}
					}
					nRet += count2;
				}
			}
		}

		// Reads DATA1 of the name row, which holds the display name, so the caller gets the value
		// the provider stored after the writes above.
		String displayName = null;
		if (pValue.names != null) {
			// Uses the name row id as set by the insert or update above. For a name that was just
			// deleted, the query finds no row and displayName stays null.
			Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, pValue.names.getId_long());
			Cursor cur = contentResolver.query(uri, Data_PROJECTION, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				displayName = cur.getString(1);
				pValue.names.displayName = displayName;
			}
			if (cur != null) {
				cur.close();
			}
		} else {
			// When no name was sent, any StructuredName row of the contact is read, and a new
			// TPersonName holding only its display name is attached.
			String where = RawContacts.Data.RAW_CONTACT_ID + " = " + pValue.getId_long() + " AND " + Data.MIMETYPE
					+ " = ?";
			Cursor cur = contentResolver.query(Data.CONTENT_URI, Data_PROJECTION, where,
					new String[] { StructuredName.CONTENT_ITEM_TYPE }, null);
			if (cur != null && cur.moveToFirst()) {
				displayName = cur.getString(1);
				pValue.names = new TPersonName();
				pValue.names.displayName = displayName;
			}
			if (cur != null) {
				cur.close();
			}
		}

		// /////////////////////////////////////
		// result
		pValue.state = ITarget.EIState.update;
		return nRet;
	}

	/**
	 * Flags the raw contact as deleted, removes its Data rows, and deletes the aggregate contact
	 * when no other raw contact of that aggregate is still live. Returns the sum of affected rows.
	 * When no raw contact matched the flag update, only the state is changed.
	 */
	@Override
	public int delete(TRawContact pValue) {
		int nRet = 0;
		contentResolver = context.getContentResolver();
		long id = pValue.getId_long();
		Uri uriRawContact = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);

		ContentValues values = new ContentValues();
		// The row is flagged rather than removed. This is why RawContacts_Where filters on
		// deleted<>1.
		values.put(RawContacts.DELETED, 1);
		int count = contentResolver.update(uriRawContact, values, null, null);
		nRet += count;
		if (count > 0) {
			String where = RawContacts.Data.RAW_CONTACT_ID + "=" + id;
			count = contentResolver.delete(Data.CONTENT_URI, where, null);
			nRet += count;

			// delete the aggregate contact when no other live raw contact belongs to it
			String[] projection = { RawContacts.CONTACT_ID };
			String selection = null;
			String[] selectionArgs = null;
			String sortOrder = null;
			// Reads the aggregate contact_id of the flagged raw contact, so its sibling raw
			// contacts can be examined.
			Cursor cur = contentResolver.query(uriRawContact, projection, selection, selectionArgs, sortOrder);
			if (cur != null && cur.moveToFirst()) {
				long id2 = cur.getLong(0);
				if (cur != null) {
					cur.close();
				}
				selection = RawContacts.CONTACT_ID + "=" + id2;
				projection = new String[] { RawContacts.DELETED };
				cur = contentResolver.query(RawContacts.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
				if (cur != null && cur.moveToFirst()) {
					count = cur.getCount();
					boolean findOne = false;
					// With a single raw contact, which is this one, findOne stays false and the
					// aggregate is deleted. With more, any sibling with deleted 0 keeps it.
					// Example: siblings flagged 1 and 0 set findOne to true, and the aggregate
					// stays.
					if (count > 1) {
						do {
							count = cur.getInt(0);
							if (count == 0) {
								findOne = true;
								break;
							}
						} while (cur.moveToNext());
					}
					if (cur != null) {
						cur.close();
					}

					if (!findOne) {
						uriRawContact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id2);
						count = contentResolver.delete(uriRawContact, null, null);
						nRet += count;
					}
				}
			}
			if (cur != null) {
				cur.close();
			}
		}

		// /////////////////////////////////////
		// result
		pValue.state = ITarget.EIState.delete;
		return nRet;
	}

	@Override
	public int deletes(TRawContact[] values) {
		// Deletes all given raw contacts in one provider call, with a selection built from their
		// ids. Example: ids 4 and 9 give "_id in (4,9)". The array must hold at least one contact,
		// because an empty one makes the substring call throw. Returns the provider's count.
		if (values == null)
			return 0;
		contentResolver = context.getContentResolver();
		String parameter = "";
		for (TRawContact value : values) {
			parameter = parameter + String.valueOf(value.getId_long()) + ",";
		}

		// cut off last comma
		String where = BaseColumns._ID + " in (" + parameter.substring(0, parameter.length() - 1) + ")";
		Uri uri = RawContacts.CONTENT_URI;

		int count = contentResolver.delete(uri, where, null);
		return count;
	}

	@Override
	public int deleteAll() {
		// caller_is_syncadapter=true asks the provider to remove raw contacts outright rather than
		// only flagging them. "_id > 0" matches every row, so this clears all raw contacts.
		contentResolver = context.getContentResolver();
		String url = RawContacts.CONTENT_URI.toString() + "?caller_is_syncadapter=true";
		Uri uri = Uri.parse(url);
		int count = contentResolver.delete(uri, BaseColumns._ID + " > 0", null);
		return count;
	}

	// //////////////////////////////
	// ContactName
	private class ContactName extends TContactItem<TPersonName> {

		/**
		 * DATA1 to DATA9 map to display, given, family, prefix, middle, suffix, phonetic given,
		 * phonetic middle and phonetic family name, following the StructuredName column layout.
		 */
		@Override
		protected TPersonName fill(Cursor cursor, long id) {
			TPersonName item = new TPersonName();

			item.setId(id);
			fillPrimaryCols(cursor, item);
			item.displayName = cursor.getString(1);
			item.givenName = cursor.getString(2);
			item.familyName = cursor.getString(3);
			item.prefix = cursor.getString(4);
			item.middleName = cursor.getString(5);
			item.suffix = cursor.getString(6);
			item.phoneticGiven = cursor.getString(7);
			item.phoneticMiddle = cursor.getString(8);
			item.phoneticFamily = cursor.getString(9);

			return item;
		}

		@Override
		protected String getMimeType() {
			return StructuredName.CONTENT_ITEM_TYPE;
		}

		/**
		 * Always returns true, so an insert goes ahead even when every field is null. Callers
		 * check isEmptyName before writing a name.
		 */
		@Override
		protected boolean updateTo(TPersonName item, ContentValues values) {
			updatePrimaryColumns(item, values);

			updateColumn(values, Data.DATA1, item.displayName);
			updateColumn(values, Data.DATA2, item.givenName);
			updateColumn(values, Data.DATA3, item.familyName);
			updateColumn(values, Data.DATA4, item.prefix);
			updateColumn(values, Data.DATA5, item.middleName);
			updateColumn(values, Data.DATA6, item.suffix);
			updateColumn(values, Data.DATA7, item.phoneticGiven);
			updateColumn(values, Data.DATA8, item.phoneticMiddle);
			updateColumn(values, Data.DATA9, item.phoneticFamily);

			return true;
		}

		/**
		 * Only the given and family names count. A name with just a middle name or a prefix is
		 * treated as empty and is deleted on update.
		 */
		public boolean isEmptyName(TPersonName name) {
			int count = 0;
			count += existData(name.givenName);
			count += existData(name.familyName);
			return count == 0;
		}

	}

	/**
	 * Handles photo row writes outside TContactItem through the shared contentResolver. Each
	 * method sets the item's state only when the provider call succeeds.
	 */
	private class ContactIcon {

		public Uri insert(long id, TPersonIcon item, ContentValues values) {
			Uri uri = null;
			if (item != null) {
				if (item.data != null) {
					values.clear();
					values.put(RawContacts.Data.RAW_CONTACT_ID, id);
					values.put(RawContacts.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
					values.put(RawContacts.Data.IS_SUPER_PRIMARY, 1);
					values.put(RawContacts.Data.DATA15, item.data);
					uri = contentResolver.insert(Data.CONTENT_URI, values);
					if (uri != null) {
						id = ContentUris.parseId(uri);
						item.setId(id);
						item.state = ITarget.EIState.insert;
					}
				}
			}
			return uri;
		}

		/**
		 * Only the DATA15 blob is written, so the primary flags keep their stored values. A null
		 * id returns 0 without a provider call.
		 */
		public int update(TPersonIcon item, ContentValues values) {
			int count = 0;
			if (item != null) {
				String id = item.getId();
				if (id != null) {
					long id2 = item.getId_long();
					Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, id2);
					values.clear();
					values.put(RawContacts.Data.DATA15, item.data);
					count = contentResolver.update(uri, values, null, null);
					if (count > 0) {
						item.state = ITarget.EIState.update;
					}
				}
			}

			return count;
		}

		/**
		 * A null id returns 0 without a provider call. Otherwise a missing row still counts as one
		 * deletion, per the branch below.
		 */
		public int delete(TPersonIcon item) {
			int count = 0;
			if (item != null) {
				String id = item.getId();
				if (id != null) {
					long id2 = item.getId_long();
					Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, id2);
					count = contentResolver.delete(uri, null, null);
					if (count > 0) {
						item.state = ITarget.EIState.delete;
					} else if (count == 0) {
						// photo does not exist, but treat it as delete
						// successful
						count = 1;
						item.state = ITarget.EIState.delete;
					}
				}
			}

			return count;
		}
	}

	// //////////////////////////////
	// ContactNumber
	private class ContactNumber extends TContactItem<TypeItem> {
		/**
		 * Maps phone type codes 1 to 20 to their decimal strings, so an item's type travels as the
		 * code's text, for example TYPE_MOBILE 2 as "2". Codes outside this table, such as
		 * TYPE_CUSTOM 0, fall back to the DATA3 label.
		 */
		private HashMap<Integer, String> typeList = new HashMap<Integer, String>(20);

		protected ContactNumber() {
			int nMaxTel = 20;
			for (int i = 1; i <= nMaxTel; i++) {
				typeList.put(i, String.valueOf(i));
			}
		}

		@Override
		protected TypeItem fill(Cursor cursor, long id) {
			TypeItem item = new TypeItem();

			item.setId(id);
			fillPrimaryCols(cursor, item);
			item.value = cursor.getString(1);// data1
			int data2 = cursor.getInt(2);
			item.type = typeList.get(data2);
			if (item.type == null) {
				item.type = cursor.getString(3);// data3
			}

			return item;
		}

		@Override
		protected String getMimeType() {
			return Phone.CONTENT_ITEM_TYPE;
		}

		/**
		 * A type string found in the table is written back as its code. Any other string becomes
		 * TYPE_CUSTOM with the text as the DATA3 label. Returns false for a null or empty number,
		 * which stops single inserts. The list form of batchInsert ignores this result.
		 */
		@Override
		protected boolean updateTo(TypeItem item, ContentValues values) {
			updatePrimaryColumns(item, values);

			updateColumn(values, Data.DATA1, item.value);
			if (item.type != null) {
				Map.Entry<Integer, String> typeEntry = findType(typeList, item.type);
				if (typeEntry != null) {
					values.put(Data.DATA2, typeEntry.getKey());
				} else {
					values.put(Data.DATA2, CommonDataKinds.Phone.TYPE_CUSTOM);
					values.put(Data.DATA3, item.type);
				}
			}

			return ((item.value != null) && (item.value.length() > 0));
		}

	}

	// //////////////////////////////
	// ContactEmail
	private class ContactEmail extends TContactItem<TypeItem> {
		/**
		 * Email type codes 1 to 4 are carried as their decimal strings. Other codes fall back to
		 * the DATA3 label on read.
		 */
		private HashMap<Integer, String> typeList = new HashMap<Integer, String>(4);

		protected ContactEmail() {
			int nMaxTel = 4;
			for (int i = 1; i <= nMaxTel; i++) {
				typeList.put(i, String.valueOf(i));
			}
		}

		@Override
		protected TypeItem fill(Cursor cursor, long id) {
			TypeItem item = new TypeItem();

			item.setId(id);
			fillPrimaryCols(cursor, item);
			item.value = cursor.getString(1);// data1
			int data2 = cursor.getInt(2);
			item.type = typeList.get(data2);
			if (item.type == null) {
				item.type = cursor.getString(3);// data3
			}

			return item;
		}

		@Override
		protected String getMimeType() {
			return Email.CONTENT_ITEM_TYPE;
		}

		/**
		 * Type handling matches the phone helper: known strings go back as codes, and others
		 * become TYPE_CUSTOM with a label. Returns false for an empty address.
		 */
		@Override
		protected boolean updateTo(TypeItem item, ContentValues values) {
			updatePrimaryColumns(item, values);

			updateColumn(values, Data.DATA1, item.value);
			if (item.type != null) {
				Map.Entry<Integer, String> typeEntry = findType(typeList, item.type);
				if (typeEntry != null) {
					values.put(Data.DATA2, typeEntry.getKey());
				} else {
					values.put(Data.DATA2, CommonDataKinds.Email.TYPE_CUSTOM);
					values.put(Data.DATA3, item.type);
				}
			}

			return ((item.value != null) && (item.value.length() > 0));
		}

	}

	// //////////////////////////////
	// ContactIm
	private class ContactIm extends TContactItem<TypeItem> {
		/**
		 * Protocol codes 0 to 8 are stored in DATA5 rather than DATA2, with DATA6 as the custom
		 * protocol label. The loop starts at 0 because protocol 0 is a real protocol, while
		 * PROTOCOL_CUSTOM -1 falls back to the label.
		 */
		private HashMap<Integer, String> typeList = new HashMap<Integer, String>(8);

		protected ContactIm() {
			int nMax = 8;
			for (int i = 0; i <= nMax; i++) {
				typeList.put(i, String.valueOf(i));
			}
		}

		@Override
		protected TypeItem fill(Cursor cursor, long id) {
			TypeItem item = new TypeItem();

			item.setId(id);
			fillPrimaryCols(cursor, item);
			item.value = cursor.getString(1);// data1
			int type = cursor.getInt(5);// data5
			item.type = typeList.get(type);
			if (item.type == null) {
				item.type = cursor.getString(6);// data6
			}

			return item;
		}

		@Override
		protected String getMimeType() {
			return CommonDataKinds.Im.CONTENT_ITEM_TYPE;
		}

		@Override
		protected boolean updateTo(TypeItem item, ContentValues values) {
			updatePrimaryColumns(item, values);

			updateColumn(values, Data.DATA1, item.value);
			if (item.type != null) {
				Map.Entry<Integer, String> typeEntry = findType(typeList, item.type);
				if (typeEntry != null) {
					values.put(Data.DATA5, typeEntry.getKey());
				} else {
					values.put(Data.DATA5, CommonDataKinds.Im.PROTOCOL_CUSTOM);
					values.put(Data.DATA6, item.type);
				}
			}

			return ((item.value != null) && (item.value.length() > 0));
		}
	}

	// //////////////////////////////
	// ContactEvent
	private interface IEventSpecialModel {

		String MOTOROLA_MANUFACTURER = "motorola";
		String MB525_MODEL = "MB525";
		String ME722_MODEL = "ME722";

		String ZTE_MANUFACTURER = "ZTE";
		String V880_MODEL = "V880";

		/**
		 * toValue turns a date read from the provider into the yyyy-MM-dd form, and fromValue
		 * turns that form back into the device's stored form before a write.
		 */
		public String toValue(String value);

		public String fromValue(String value);
	}

	private class ContactEvent extends TContactItem<TypeItem> {
		private HashMap<Integer, String> typeList = new HashMap<Integer, String>(3);
		private IEventSpecialModel specialModel;

		/**
		 * Picks a date converter from the manufacturer and model, and is called once from the
		 * constructor. On other devices specialModel stays null and dates pass through unchanged.
		 */
		private boolean checkSpecialModel() {
			String Manufacturer = Build.MANUFACTURER;
			if (IEventSpecialModel.MOTOROLA_MANUFACTURER.equalsIgnoreCase(Manufacturer)) {
				String Model = Build.MODEL;
				if (IEventSpecialModel.MB525_MODEL.equalsIgnoreCase(Model)
						|| IEventSpecialModel.ME722_MODEL.equalsIgnoreCase(Model)) {
					specialModel = new MB525();
				}
			} else if (IEventSpecialModel.ZTE_MANUFACTURER.equalsIgnoreCase(Manufacturer)) {
				String Model = Build.MODEL;
				// The model is matched by suffix in upper case, so any model name that ends with
				// the constant qualifies.
				if (Model != null && Model.toUpperCase().endsWith(IEventSpecialModel.V880_MODEL)) {
					specialModel = new V880();
				}
			}
			return specialModel != null;
		}

		protected ContactEvent() {
			int nMaxTel = 3;
			for (int i = 1; i <= nMaxTel; i++) {
				typeList.put(i, String.valueOf(i));
			}

			checkSpecialModel();
		}

		/**
		 * Event rows take their flags from the type rather than from the cursor, so comparePrimary
		 * ranks a birthday (1,1) above an anniversary (1,0). Other types leave both flags unset.
		 * fillPrimaryCols is not called here.
		 */
		@Override
		protected TypeItem fill(Cursor cursor, long id) {
			TypeItem item = new TypeItem();

			item.setId(id);
			item.value = cursor.getString(1);// data1
			if (specialModel != null) {
				item.value = specialModel.toValue(item.value);
			}

			int data2 = cursor.getInt(2);
			switch (data2) {
			case Event.TYPE_ANNIVERSARY:
				item.is_primary = 1;
				break;
			case Event.TYPE_BIRTHDAY:
				item.is_primary = 1;
				item.is_super_primary = 1;
				break;
			default:
				break;
			}
			item.type = typeList.get(data2);
			if (item.type == null) {
				item.type = cursor.getString(3);// data3
			}

			return item;
		}

		@Override
		protected String getMimeType() {
			return Event.CONTENT_ITEM_TYPE;
		}

		/**
		 * The date is converted back to the device form before writing. This changes item.value in
		 * place, so the item holds the stored form afterwards. Always returns true.
		 */
		@Override
		protected boolean updateTo(TypeItem item, ContentValues values) {
			updatePrimaryColumns(item, values);
			if (specialModel != null) {
				item.value = specialModel.fromValue(item.value);
			}

			updateColumn(values, Data.DATA1, item.value);
			if (item.type != null) {
				Map.Entry<Integer, String> typeEntry = findType(typeList, item.type);
				if (typeEntry != null) {
					values.put(Data.DATA2, typeEntry.getKey());
				} else {
					values.put(Data.DATA2, CommonDataKinds.Event.TYPE_CUSTOM);
					values.put(Data.DATA3, item.type);
				}
			}

			return true;
		}

		/**
		 * This device stores event dates with a midnight UTC suffix. toValue re-formats the
		 * leading date, since parse ignores trailing text. fromValue appends the suffix, so
		 * "1990-01-01" is written as "1990-01-01T00:00:00.000Z". Values that fail to parse are
		 * returned unchanged.
		 */
		private class V880 implements IEventSpecialModel {

			private final String Time_End = "T00:00:00.000Z";
			private SimpleDateFormat formatter;

			public V880() {
				formatter = new SimpleDateFormat("yyyy-MM-dd");
			}

			@Override
			public String toValue(String value) {
				// 1990-01-01
				if (value != null) {
					try {
						Date date = formatter.parse(value);
						value = formatter.format(date);
					} catch (ParseException e) {
					}
				}
				return value;
			}

			@Override
			public String fromValue(String value) {
				// 1990-01-01T00:00:00.000Z
				if (value != null) {
					try {
						Date date = formatter.parse(value);
						value = formatter.format(date);
						value = value + Time_End;
					} catch (ParseException e) {
					}
				}
				return value;
			}

		}

		/**
		 * This device stores event dates as epoch milliseconds. Both directions use a GMT
		 * formatter, so the day does not shift with the local time zone. Example:
		 * fromValue("2000-01-01") gives "946684800000". Values that fail to parse are returned
		 * unchanged.
		 */
		private class MB525 implements IEventSpecialModel {

			private SimpleDateFormat formatter;

			public MB525() {
				formatter = new SimpleDateFormat("yyyy-MM-dd");
				formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			}

			@Override
			public String toValue(String value) {
				// milliseconds, e.g. 599292000000
				if (value != null) {
					try {
						long time = Long.parseLong(value);
						Date date = new Date(time);
						value = formatter.format(date);
					} catch (NumberFormatException e) {
					}
				}
				return value;
			}

			@Override
			public String fromValue(String value) {
				// 2000-01-01
				if (value != null) {
					try {
						Date date = formatter.parse(value);
						value = String.valueOf(date.getTime());
					} catch (ParseException e) {
					}
				}

				return value;
			}

		}

		/**
		 * Works on the type string: only the string for code 3, TYPE_BIRTHDAY, matches. A custom
		 * label never does, even if its text looks like a birthday.
		 */
		private boolean isBirthday(TypeItem item) {
			if (item.type != null) {
				Map.Entry<Integer, String> typeEntry = findType(typeList, item.type);
				if (typeEntry != null && typeEntry.getKey() == CommonDataKinds.Event.TYPE_BIRTHDAY) {
					return true;
				}
			}

			return false;
		}

	}

	// //////////////////////////////
	// ContactAddress
	private class ContactAddress extends TContactItem<TAddress> {
		/**
		 * Postal type codes 1 to 3 are carried as their decimal strings. Other codes fall back to
		 * the DATA3 label.
		 */
		private HashMap<Integer, String> typeList = new HashMap<Integer, String>(3);

		protected ContactAddress() {
			int nMaxTel = 3;
			for (int i = 1; i <= nMaxTel; i++) {
				typeList.put(i, String.valueOf(i));
			}
		}

		/**
		 * DATA1 holds the formatted address. DATA4 to DATA10 are street, PO box, neighborhood,
		 * city, region, postcode and country, following the StructuredPostal column layout.
		 */
		@Override
		protected TAddress fill(Cursor cursor, long id) {
			TAddress item = new TAddress();

			item.setId(id);
			fillPrimaryCols(cursor, item);
			item.formattedAddress = cursor.getString(1);
			// street
			item.street = cursor.getString(4);// data4
			item.pobox = cursor.getString(5);// data5
			item.neighborhood = cursor.getString(6);// data6
			item.city = cursor.getString(7);// data7
			item.region = cursor.getString(8);// data8
			item.postcode = cursor.getString(9);// data9
			item.country = cursor.getString(10);// data10
			int data2 = cursor.getInt(2);
			item.type = typeList.get(data2);
			if (item.type == null) {
				item.type = cursor.getString(3);
			}

			return item;
		}

		@Override
		protected String getMimeType() {
			return StructuredPostal.CONTENT_ITEM_TYPE;
		}

		@Override
		protected boolean updateTo(TAddress item, ContentValues values) {
			updatePrimaryColumns(item, values);

			updateColumn(values, Data.DATA1, item.formattedAddress);
			updateColumn(values, Data.DATA4, item.street);
			updateColumn(values, Data.DATA5, item.pobox);
			updateColumn(values, Data.DATA6, item.neighborhood);
			updateColumn(values, Data.DATA7, item.city);
			updateColumn(values, Data.DATA8, item.region);
			updateColumn(values, Data.DATA9, item.postcode);
			updateColumn(values, Data.DATA10, item.country);
			if (item.type != null) {
				Map.Entry<Integer, String> typeEntry = findType(typeList, item.type);
				if (typeEntry != null) {
					values.put(Data.DATA2, typeEntry.getKey());
				} else {
					values.put(Data.DATA2, CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
					values.put(Data.DATA3, item.type);
				}
			}

			return true;
		}
	}

	// //////////////////////////////
	// ContactOrganization
	private class ContactOrganization extends TContactItem<TOrganization> {
		/**
		 * Organization type codes 1 and 2 are carried as their decimal strings.
		 */
		private HashMap<Integer, String> typeList = new HashMap<Integer, String>(2);

		protected ContactOrganization() {
			int nMaxTel = 2;
			for (int i = 1; i <= nMaxTel; i++) {
				typeList.put(i, String.valueOf(i));
			}
		}

		@Override
		protected TOrganization fill(Cursor cursor, long id) {
			TOrganization item = new TOrganization();

			item.setId(id);
			fillPrimaryCols(cursor, item);
			item.company = cursor.getString(1);
			int data2 = cursor.getInt(2);
			item.type = typeList.get(data2);
			if (item.type == null) {
				item.type = cursor.getString(3);
			}
			// Defaults to "1", the work type, when neither the code nor the label resolves, so
			// every organization item carries a type.
			if (item.type == null) {
				Log.w("contact", "type is null");
				Log.w("contact", String.valueOf(data2));
				item.type = "1";
			}
			item.title = cursor.getString(4);
			item.department = cursor.getString(5);
			item.jobDescription = cursor.getString(6);
			item.symbol = cursor.getString(7);
			item.phoneticName = cursor.getString(8);
			item.officeLocation = cursor.getString(9);

			return item;
		}

		@Override
		protected String getMimeType() {
			return Organization.CONTENT_ITEM_TYPE;
		}

		@Override
		protected boolean updateTo(TOrganization item, ContentValues values) {
			updatePrimaryColumns(item, values);

			updateColumn(values, Data.DATA1, item.company);
			updateColumn(values, Data.DATA4, item.title);
			updateColumn(values, Data.DATA5, item.department);
			updateColumn(values, Data.DATA6, item.jobDescription);
			updateColumn(values, Data.DATA7, item.symbol);
			updateColumn(values, Data.DATA8, item.phoneticName);
			updateColumn(values, Data.DATA9, item.officeLocation);
			if (item.type != null) {
				Map.Entry<Integer, String> typeEntry = findType(typeList, item.type);
				if (typeEntry != null) {
					values.put(Data.DATA2, typeEntry.getKey());
				} else {
					values.put(Data.DATA2, CommonDataKinds.Organization.TYPE_CUSTOM);
					values.put(Data.DATA3, item.type);
				}
			}

			return true;
		}
	}

	// //////////////////////////////
	// ContactGroup
	private class ContactGroup extends TContactItem<SingleItem> {

		/**
		 * Cursor of non-deleted group ids opened by begin and closed by end. One query pass shares
		 * it across all its membership rows, instead of querying groups once per row.
		 */
		private Cursor groupCursor;

		private void end() {
			if (groupCursor != null) {
				groupCursor.close();
				groupCursor = null;
			}
		}

		/**
		 * Opens the cursor only if none is open, so repeated calls keep one cursor. A failed query
		 * is swallowed and leaves the field null, which makes fill accept any group id.
		 */
		private void begin() {
			try {
				if (groupCursor == null) {
					String where = "deleted=0";
					groupCursor = contentResolver.query(Groups.CONTENT_URI, new String[] { BaseColumns._ID }, where,
							null, BaseColumns._ID);
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Column 1 is DATA1, the group row id. Each membership row scans the whole group cursor,
		 * so the cost grows with groups times memberships. A null group id returns null.
		 */
		@Override
		protected SingleItem fill(Cursor cursor, long id) {
			SingleItem item = null;

			if (!cursor.isNull(1)) {
				long value = cursor.getLong(1);
				// check group id against the existing groups, if they could be read
				boolean bVaild = true;
				if (groupCursor != null && groupCursor.moveToFirst()) {
					bVaild = false;
					do {
						long idGroup = groupCursor.getLong(0);
						if (value == idGroup) {
							bVaild = true;
							break;
						}
					} while (groupCursor.moveToNext());
				}

				// just fill a valid group
				if (bVaild) {
					item = new SingleItem();
					item.setId(id);
					fillPrimaryCols(cursor, item);
					item.value = String.valueOf(value);
				}
			}

			return item;
		}

		@Override
		protected String getMimeType() {
			return GroupMembership.CONTENT_ITEM_TYPE;
		}

		/**
		 * Writes the group row id into DATA1. Returns false when it is empty, which stops single
		 * inserts.
		 */
		@Override
		protected boolean updateTo(SingleItem item, ContentValues values) {
			Log.e("Group", "updateTo, " + item.value);
			updatePrimaryColumns(item, values);

			updateColumn(values, Data.DATA1, item.value);
			return ((item.value != null) && (item.value.length() > 0));
		}

	}

	// //////////////////////////////
	// ContactWebsite
	private class ContactWebsite extends TContactItem<SingleItem> {

		/**
		 * The website, nickname, note and SIP helpers share this shape: DATA1 holds the single
		 * value, plus the two primary flags.
		 */
		@Override
		protected SingleItem fill(Cursor cursor, long id) {
			SingleItem item = new SingleItem();

			item.setId(id);
			fillPrimaryCols(cursor, item);
			item.value = cursor.getString(1);

			return item;
		}

		@Override
		protected String getMimeType() {
			return Website.CONTENT_ITEM_TYPE;
		}

		@Override
		protected boolean updateTo(SingleItem item, ContentValues values) {
			updatePrimaryColumns(item, values);

			updateColumn(values, Data.DATA1, item.value);
			return ((item.value != null) && (item.value.length() > 0));
		}
	}

	// //////////////////////////////
	// ContactNickname
	private class ContactNickname extends TContactItem<SingleItem> {

		@Override
		protected SingleItem fill(Cursor cursor, long id) {
			SingleItem item = new SingleItem();

			item.setId(id);
			fillPrimaryCols(cursor, item);
			item.value = cursor.getString(1);
			return item;
		}

		@Override
		protected String getMimeType() {
			return Nickname.CONTENT_ITEM_TYPE;
		}

		@Override
		protected boolean updateTo(SingleItem item, ContentValues values) {
			updatePrimaryColumns(item, values);

			updateColumn(values, Data.DATA1, item.value);
			return ((item.value != null) && (item.value.length() > 0));
		}

	}

	// //////////////////////////////
	// ContactNote
	private class ContactNote extends TContactItem<SingleItem> {

		@Override
		protected SingleItem fill(Cursor cursor, long id) {
			SingleItem item = new SingleItem();

			item.setId(id);
			fillPrimaryCols(cursor, item);
			item.value = cursor.getString(1);

			return item;
		}

		@Override
		protected String getMimeType() {
			return Note.CONTENT_ITEM_TYPE;
		}

		@Override
		protected boolean updateTo(SingleItem item, ContentValues values) {
			updatePrimaryColumns(item, values);

			updateColumn(values, Data.DATA1, item.value);
			return ((item.value != null) && (item.value.length() > 0));
		}

	}

	// //////////////////////////////
	// ContactSipAddress
	private class ContactSipAddress extends TContactItem<SingleItem> {

		@Override
		protected SingleItem fill(Cursor cursor, long id) {
			SingleItem item = new SingleItem();

			item.setId(id);
			fillPrimaryCols(cursor, item);
			item.value = cursor.getString(1);
			return item;
		}

		@Override
		protected String getMimeType() {
			return SipAddress.CONTENT_ITEM_TYPE;
		}

		@Override
		protected boolean updateTo(SingleItem item, ContentValues values) {
			updatePrimaryColumns(item, values);

			updateColumn(values, Data.DATA1, item.value);
			return ((item.value != null) && (item.value.length() > 0));
		}

	}

	// //////////////////////////////
	// TContactItem
	// ////////////////////////////////////////////
	// nested classes
	protected abstract class TContactItem<T extends IdItem> {

		/**
		 * Builds an item from the current row of a cursor read through Data_PROJECTION. id is the
		 * Data row id. Implementations may return null, as ContactGroup does for unknown groups.
		 */
		protected abstract T fill(Cursor cursor, long id);

		/**
		 * Written as the MIME type of every inserted row. For SIP addresses it is also what
		 * fillContactDataItem matches on.
		 */
		protected abstract String getMimeType();

		/**
		 * Puts the item's columns into values and reports whether the row is worth writing. The
		 * single-item insert paths skip the row on false.
		 */
		protected abstract boolean updateTo(T item, ContentValues values);

		private boolean isMotorola() {
			String Manufacturer = Build.MANUFACTURER;
			Log.e("Group", Manufacturer);
			return Manufacturer.equalsIgnoreCase("motorola");
		}

		private int getGroupRawid(String data1) {
			String path = "/data/data/com.motorola.blur.providers.contacts/databases/contacts2.db";
			SQLiteDatabase database = null;
			try {
				database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
				String sql = "SELECT * FROM data WHERE data1=? AND mimetype='" + GroupMembership.CONTENT_ITEM_TYPE
						+ "'";

				Cursor c = database.rawQuery(sql, new String[] { data1 });
				if (c == null) {
					Log.e("Group", "Query data failed. " + "\n");
					return -1;
				}

				Log.e("Group", "Query data succeeded. " + "\n");

				int count = c.getCount();
				Log.e("Group", String.valueOf(count));

			} catch (Exception e) {
				Log.e("Group", e.toString());
			}

			return 0;
		}

		private void doSpecialForMotorola(long id, T item, ContentValues values) {
			int rawid;
			// attach the row to the raw contact that already holds this group membership
			SingleItem item2 = (SingleItem) item;
			try {
				Cursor cur = contentResolver.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID }, Data.DATA1
						+ "=? AND mimetype='" + GroupMembership.CONTENT_ITEM_TYPE + "'",
						new String[] { item2.value }, null);

				if (cur != null) {
					int count = cur.getCount();
					Log.e("Group", String.valueOf(count));
					String data;
					if (cur.moveToFirst()) {
						data = cur.getString(cur.getColumnIndex(Data.RAW_CONTACT_ID));
						rawid = Integer.parseInt(data);

						Log.e("Group", String.valueOf(rawid));

						values.put(Data.RAW_CONTACT_ID, rawid);
						values.put("data_sync1", "content://com.android.contacts/contacts/" + String.valueOf(id));
						values.put("data_sync2", id);
					}
					cur.close();
				} else {
					Log.e("Group", "Get group raw contact id failed.");
				}
			} catch (Exception e) {
				Log.e("Group", e.toString());
			}
		}

		/**
		 * Single-row insert: resets values, sets the owner and MIME type, lets updateTo add the
		 * columns, and skips the provider call when updateTo returns false. On success the new
		 * data id and the insert state are stored in the item.
		 */
		public Uri insert(long raw_contact_id, T item, ContentValues values) {
			values.clear();
			values.put(Data.RAW_CONTACT_ID, raw_contact_id);
			values.put(Data.MIMETYPE, getMimeType());

			isMotorola();

			if (!updateTo(item, values)) {
				return null;
			}

			Uri uri = contentResolver.insert(Data.CONTENT_URI, values);
			if (uri != null) {
				long id = ContentUris.parseId(uri);
				item.setId(id);
				item.state = ITarget.EIState.insert;
			}
			return uri;
		}

		/**
		 * Inserts items one provider call at a time. Returns the number of rows created, which is
		 * 0 for a null or empty list.
		 */
		public int bulkInsert(long raw_contact_id, ArrayList<T> items) {
			int nTotalUpdate = 0;
			ContentValues values;
			if (items != null && items.size() > 0) {
				values = new ContentValues();
				for (int i = 0; i < items.size(); i++) {
					T item = items.get(i);
					Uri uri = insert(raw_contact_id, item, values);
					if (uri != null) {
						nTotalUpdate++;
					}
				}
			}

			return nTotalUpdate;
		}

		/**
		 * Queues one insert per item without checking updateTo's result, so every item, even an
		 * empty one, gets an operation and a slot in insertedItems.
		 */
		public void batchInsert(long raw_contact_id, ArrayList<T> items,
				ArrayList<ContentProviderOperation> operations, ArrayList<Object> insertedItems) {
			if (items != null && items.size() > 0) {
				ContentValues values = new ContentValues();
				String mimeType = getMimeType();
				for (int i = 0; i < items.size(); i++) {
					T item = items.get(i);
					// The item is added to insertedItems before its operation is added, keeping both
					// lists aligned by index.
					insertedItems.add(item);
					values.clear();
					values.put(Data.RAW_CONTACT_ID, raw_contact_id);
					values.put(Data.MIMETYPE, mimeType);
					updateTo(item, values);
					operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(values).build());
				}
			}
		}

		/**
		 * The single-item form used for names. Unlike the list form, it drops an item whose
		 * updateTo returns false, and it adds to both lists only together.
		 */
		public void batchInsert(long raw_contact_id, T item, ContentValues values,
				ArrayList<ContentProviderOperation> operations, ArrayList<Object> insertedItems) {
			values.clear();
			values.put(Data.RAW_CONTACT_ID, raw_contact_id);
			values.put(Data.MIMETYPE, getMimeType());

			isMotorola();

			// insertedItems gets the item only when an operation is added, so the indexes stay aligned.
			if (!updateTo(item, values)) {
				return;
			}

			insertedItems.add(item);
			operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(values).build());
		}

		/**
		 * Each item's state chooses insert, update or delete, and items in any other state are
		 * skipped. values is cleared per item but is the caller's object, so its contents change.
		 * Returns the total number of rows affected.
		 */
		public int bulkUpdate(long raw_contact_id, ArrayList<T> items, ContentValues values) {
			int nTotalUpdate = 0;
			if (items != null && items.size() > 0) {
				for (int i = 0; i < items.size(); i++) {
					T item = items.get(i);
					values.clear();
					switch (item.state) {
					case insert:
						Uri uri = insert(raw_contact_id, item, values);
						if (uri != null) {
							nTotalUpdate++;
						}
						break;
					case update:
						int count = update(item, values);
						nTotalUpdate += count;
						break;
					case delete:
						count = delete(item);
						nTotalUpdate += count;
						break;
					default:
						break;
					}
				}
			}

			return nTotalUpdate;
		}

		/**
		 * Writes every column that updateTo sets to the row with the item's id. updateTo's result
		 * is ignored here. Returns the provider's count, and the state is set only when a row
		 * changed.
		 */
		public int update(T item, ContentValues values) {
			values.clear();
			updateTo(item, values);
			long id = item.getId_long();
			// use Data URI
			Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, id);
			int count = contentResolver.update(uri, values, null, null);
			if (count > 0) {
				item.state = ITarget.EIState.update;
			}
			return count;
		}

		/**
		 * A null id returns 0 without a provider call. The state changes only when a row was
		 * actually removed.
		 */
		public int delete(T item) {
			int count = 0;
			String id = item.getId();
			if (id != null) {
				long id2 = item.getId_long();
				Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, id2);
				count = contentResolver.delete(uri, null, null);
				if (count > 0) {
					item.state = ITarget.EIState.delete;
				}
			}

			return count;
		}

		/**
		 * Linear search over the table by value string. It returns the entry whose string equals
		 * type, or null. Example: "2" in the phone table returns the entry with key 2.
		 */
		protected Map.Entry<Integer, String> findType(HashMap<Integer, String> typeList, String type) {
			Set<Map.Entry<Integer, String>> set = typeList.entrySet();

			for (Map.Entry<Integer, String> i : set) {
				if (i.getValue().equals(type)) {
					return i;
				}
			}

			return null;
		}

	}

}
