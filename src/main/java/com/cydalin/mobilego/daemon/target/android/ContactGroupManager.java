/*
 * Maps rows of the contacts provider's Groups table to and from TContactGroup objects. query and
 * getCount read live groups with the same filter. insert, update and delete each write a single
 * row, and deleteAll removes rows in bulk. Titles pass through repairGroupName on both write and
 * read, so one leading "System Group:" prefix is stripped before storing and after reading. insert
 * and query set the row id on each TContactGroup, and update and delete build the row URI from
 * that id, so they do nothing for a group without one.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.cydalin.mobilego.daemon.target.ITarget.EIState;
import com.cydalin.mobilego.daemon.target.ITarget.TContactGroup;
import com.cydalin.mobilego.daemon.target.ITargetAction.IContactGroupAction;

import java.util.ArrayList;

public class ContactGroupManager extends TargetAction implements IContactGroupAction {
	private static final String C_SysFirst = "System Group:";

	public ContactGroupManager(Context context) {
		super(context);
	}

	// repair the group name
	private String repairGroupName(String s) {
		// Only one leading prefix is stripped: "System Group:Friends" becomes "Friends", while
		// null and other titles pass through unchanged.
		if(s != null && s.startsWith(C_SysFirst)) {
			s = s.substring(C_SysFirst.length());
		}
		return s;
	}

	@Override
	public int getCount() {
		// Uses the same projection and filter as query, so the count matches the number of groups
		// query would return at that moment.
		String[] columns = new String[] {
			Groups._ID, Groups.TITLE, Groups.NOTES, Groups.SYSTEM_ID,
			Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE,
			Groups.SOURCE_ID, Groups.VERSION, Groups.DIRTY };
		ContentResolver contentResolver = context.getContentResolver();
		int deleted = 0;

	    // On Ice Cream Sandwich and later, groups without an account name are also excluded; at
	    // every level, rows flagged DELETED are excluded.
	    String sel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
	    		Groups.ACCOUNT_NAME + " is not null AND " + Groups.DELETED + "=" + deleted :
	    			Groups.DELETED + "=" + deleted;
	    Cursor cur = contentResolver.query(Groups.CONTENT_URI, columns, sel,null, Groups._ID);

	    int nCount = 0;

        // A null cursor yields 0 rather than an error.
        if (cur != null) {
        	nCount = cur.getCount();
            cur.close();
        }
        return  nCount;
	}

	/**
	 * Logs the number of rows in the Data table, or an error line when the provider returns no
	 * cursor; nothing is returned to the caller.
	 */
	private void queryDataGroup() {
		ContentResolver resolver = context.getContentResolver();
		Cursor cur = resolver.query(ContactsContract.Data.CONTENT_URI,
	    		new String[] {
	    		ContactsContract.Data._ID
	    		},
	    		null, null,null);
		if (null != cur) {
			Log.e("Group", String.valueOf(cur.getCount()));
            cur.close();
        } else {
            Log.e("Group", "Get group's raw contact id failed.");
        }
 	}

	/**
	 * Creates a restricted raw contact under the same local-groups account that insert uses for
	 * that manufacturer, then a group-membership Data row tying it to groudId. Returns 0 on
	 * success, -1 when the raw contact insert yields no URI, -2 when the membership insert yields
	 * none, and -3 on any exception.
	 */
	private int addGroudContactForMotorola(long groudId)
	{
		try
		{
			ContentValues contentValues = new ContentValues();

			// raw contact row
			contentValues.put(RawContacts.ACCOUNT_TYPE, "com.motorola.contacts.LocalGroups");
			contentValues.put(RawContacts.ACCOUNT_NAME, "LocalGroups");
			contentValues.put("is_restricted", 1);
			contentValues.put("contact_in_visible_group", false);

			Uri rawContactUri = context.getContentResolver().insert(RawContacts.CONTENT_URI, contentValues);
			if(rawContactUri == null) {
				Log.e("Group", "Add raw contact for group failed.");
				return -1;
			}
			Log.e("Group", "Group rawContactUri " + rawContactUri.toString());

			// The raw contact id is taken from the returned URI, and the membership row below must
			// reference it.
			long rawContactId = ContentUris.parseId(rawContactUri);

			// The same ContentValues object is reused, so it is cleared to keep the raw-contact
			// columns out of the Data insert.
			contentValues.clear();
			contentValues.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
			contentValues.put(GroupMembership.RAW_CONTACT_ID, rawContactId);
			contentValues.put(GroupMembership.DATA1, groudId);
			Uri dataUri = context.getContentResolver().insert(Data.CONTENT_URI, contentValues);
			if(dataUri == null)
			{
				Log.e("Group", "Add data for group failed.");
				return -2;
			}
			Log.e("Group", "Group dataUri " + dataUri.toString());

			return 0;
		}
		catch(Exception e)
		{
			Log.e("Group", e.toString());
			return -3;
		}
	}

	/**
	 * Compares Build.MANUFACTURER case-insensitively; insert uses the result to choose an account
	 * for groups that have none.
	 */
	private boolean isMotorola() {
		boolean ret = false;

		String mafr = android.os.Build.MANUFACTURER;
		Log.e("Group", mafr);
		ret = mafr.equalsIgnoreCase("motorola");

		return ret;
	}

	@Override
	public int insert(TContactGroup tgroup) {
		int nTarget = 0;
        ContentValues values = new ContentValues();
        tgroup.title = repairGroupName(tgroup.title);
        values.put(Groups.TITLE, tgroup.title);
        updateColumn(values, Groups.NOTES, tgroup.note);
        updateColumn(values, Groups.SYSTEM_ID, tgroup.systemId);
        values.put(Groups.GROUP_VISIBLE, true);
        updateContactSyncColumns(tgroup, values);
        Log.e("Group", tgroup.title + " " + Groups.CONTENT_URI);

        // Applies only when the caller supplied no account type, null or empty, on a device where
        // isMotorola holds; the group then gets a local-groups account and GROUP_VISIBLE is
        // overridden to false.
        if(isMotorola() && (tgroup.account_type == null || tgroup.account_type.length() <= 0)) {
			values.put(Groups.ACCOUNT_TYPE, "com.motorola.contacts.LocalGroups");
			values.put(Groups.ACCOUNT_NAME, "LocalGroups");
			values.put(Groups.GROUP_VISIBLE, false);
		}

        // A null URI means the provider did not insert the row; tgroup then keeps its old id and
        // state, and 0 is returned.
        Uri uriGroup = context.getContentResolver().insert(Groups.CONTENT_URI, values);
        if (uriGroup != null) {
        	// On success the new row id is written back to tgroup and its state becomes insert, so
        	// later update and delete calls can find the row.
        	long idGroup = ContentUris.parseId(uriGroup);
        	tgroup.setId(idGroup);

        	tgroup.state = EIState.insert;
            nTarget = 1;
        }
        return nTarget;
	}

	@Override
	public int update(TContactGroup tgroup) {
		int nTarget = 0;
		// Without an id there is no row URI, so nothing is written and 0 is returned.
		if (tgroup.getId() != null) {
			long idGroup = tgroup.getId_long();
			Uri uriGroup = ContentUris.withAppendedId(Groups.CONTENT_URI, idGroup);
			ContentValues values = new ContentValues();
			tgroup.title = repairGroupName(tgroup.title);
			values.put(Groups.TITLE, tgroup.title);
			updateColumn(values, Groups.NOTES, tgroup.note);
			updateColumn(values, Groups.SYSTEM_ID, tgroup.systemId);
	        // Returns the provider's count of changed rows, normally 1, or 0 when no group has
	        // that id; account and visibility columns are left as they are.
	        nTarget = context.getContentResolver().update(uriGroup, values, null, null);
		}
		return nTarget;
	}

	@Override
	public int deletes(TContactGroup[] tgroup) {
		return 0;
	}

	@Override
	public int delete(TContactGroup tgroup) {
		int nTarget = 0;
		if (tgroup.getId() != null) {
			long idGroup = tgroup.getId_long();
			Uri uriGroup = ContentUris.withAppendedId(Groups.CONTENT_URI, idGroup);
			ContentValues values = new ContentValues();
			// The row is only flagged as DELETED, not removed; query and getCount then skip it
			// because they select DELETED=0.
			values.put(Groups.DELETED, 1);

			nTarget = context.getContentResolver().update(uriGroup, values, null,null);
		}
		return nTarget;
	}

	@Override
	public int deleteAll() {
		contentResolver = context.getContentResolver();

		// Removes, in one call, every group row not already flagged DELETED=1, and returns the
		// provider's count of removed rows.
		return contentResolver.delete(Groups.CONTENT_URI, Groups.DELETED + "<>1", null);
	}

	@Override
	public TContactGroup[] query() {
		String[] columns = new String[] {
			Groups._ID, Groups.TITLE, Groups.NOTES, Groups.SYSTEM_ID,
			Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE,
			Groups.SOURCE_ID, Groups.VERSION, Groups.DIRTY };
		ContentResolver contentResolver = context.getContentResolver();
		int deleted = 0;

	    String sel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
	    		Groups.ACCOUNT_NAME + " is not null" + " AND " + Groups.DELETED + "=" + deleted :
	    			Groups.DELETED + "=" + deleted;
	    Cursor cur = contentResolver.query(Groups.CONTENT_URI, columns, sel, null, Groups._ID);

	    TContactGroup[] target = null;
	    ArrayList<TContactGroup> items = null;
        // moveToFirst fails on an empty cursor, so no list is built and the method returns null
        // rather than an empty array.
        if (cur != null && cur.moveToFirst()) {
        	int nCount = cur.getCount();
            items = new ArrayList<TContactGroup>(nCount);
        	do {
        		TContactGroup t = new TContactGroup();
        		// Column indexes follow the order of the columns array above, so the two must
        		// change together.
        		t.setId(cur.getLong(0));
        		t.title = cur.getString(1);
        		t.title = repairGroupName(t.title);
        		t.note = cur.getString(2);
        		t.systemId = cur.getString(3);
        		t.account_name = cur.getString(4);
        		t.account_type = cur.getString(5);
        		t.source_id = cur.getString(6);
        		t.version = cur.getString(7);
        		t.dirty = cur.getString(8);
        		items.add(t);
            } while (cur.moveToNext());
        }
        
        if (cur != null) {
        	cur.close();
        }
        
        if (items != null) {
        	target = items.toArray(new TContactGroup[0]);
        }

        return target;
	}
}
