/*
 * Backs up Android contact groups, raw contacts with their data rows, SMS messages, and calendar
 * events with their reminders. It reads content provider rows into JSON-text TDataMember records
 * and restores such records by turning the JSON back into ContentValues and inserting them. Backup
 * runs through querySingleTable for flat tables or queryRelationTable for parent/child tables, and
 * both hand rows out in batches through the ICutListener. Restore picks a RestoreListener per
 * member type; the listener supplies the target URI and fixes parent ids before restoreItem
 * inserts each record. Calendar events carry a JSON description of their calendar, so restore and
 * getOne can map them to a matching calendar on this device, cached in one shared
 * CalendarListener.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.util.Base64;

import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITarget.EIState;
import com.cydalin.mobilego.daemon.target.ITarget.TDataMember;
import com.cydalin.mobilego.daemon.target.ITarget.TDataMemberItem;
import com.cydalin.mobilego.daemon.target.ITargetAction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于备份和还原所有数据.
 */
public class DataMemberManager extends TargetAction implements
        ITargetAction.IDataMemberAction {

    private RestoreListenerMgr listenerMgr; // 还原处理注册器

    /**
     * The registry is created once, so the calendar listener and its id cache live as long as this
     * manager.
     */
    public DataMemberManager(Context context) {
        super(context);
        listenerMgr = new RestoreListenerMgr(); // 创建还原处理注册器
    }

    /**
     * Returns false only for member types with no backup; event and calander both run the same
     * calendar backup, which emits events carrying their reminders.
     */
    @Override
    public boolean backupMember(ITarget.TDataMember dm,
            ITargetAction.ICutListener listener) {
        switch (dm.type) {
        case group:
            backupGroup(listener); // 备份分组
            break;
        case contact:
            backupContact(listener); // 备份联系人
            break;
        case sms:
            backupSms(listener); // 备份短信信息
            break;
        case event:
        case calander:
            backupCalendar(listener); // 备份日历,并提供日程名称到日历的转换
            break;
        default:
            return false;
        }
        return true;
    }

    public void backupGroup(ITargetAction.ICutListener listener) {
        /**
         * 通讯录组备份
         * Collection:group
         */
        String[] projection = { // 查询需要的字段
                "_id", "account_name", "account_type",
                "sourceid", "version", "dirty", "title",
                "notes",
                "system_id",
                "deleted", "group_visible", "should_sync",
                "sync1", "sync2", "sync3", "sync4" };
        // Groups are a flat table read without a selection in _id order; only projection columns
        // that exist and are non-null end up in each record's JSON.
        SingleParam params = new SingleParam(ITarget.MemberType.group);
        params.id = "_id";
        params.uri = ContactsContract.Groups.CONTENT_URI;
        params.projection = projection;
        params.sort = "_id";
        querySingleTable(listener, params); // 查询通讯录联系人分组
    }

    private void backupContact(ITargetAction.ICutListener listener) {
        /**
         * 通讯录备份
         * Collection:contact
         * Note:
         *  Contact:RawContacts
         *  Data:Data
         */
        String[] parent_projection = { // 查询联系人需要的字段
                "_id", "account_name",
                "account_type", "sourceid",
                "version", "dirty", "deleted",
                "contact_id", "aggregation_mode",
                "custom_ringtone", "send_to_voicemail",
                "times_contacted", "last_time_contacted",
                "starred", "sync1", "sync2",
                "sync3", "sync4" };
        String[] child_projection = { // 联系人详情
                "_id", "data1", "data2", "data3",
                "data4", "data5", "data6",
                "data7", "data8", "data9",
                "data10", "data11", "data12",
                "data13", "data14", "data15", "raw_contact_id",
                "mimetype", "is_primary",
                "is_super_primary",
                "data_version" };
        // Raw contacts are the parents and Data rows the children, linked through raw_contact_id;
        // the merge in queryRelationTable needs parents sorted by _id (passed as parent_id) and
        // children by raw_contact_id, both ascending.
        RelationParam params = new RelationParam(ITarget.MemberType.contact,
                ITarget.MemberType.data);
        params.initParent(ContactsContract.RawContacts.CONTENT_URI, parent_projection, "_id");
        // Raw contacts without a contact_id are left out; their data rows then find no matching
        // parent during the merge and are skipped.
        params.parent_selection = "contact_id IS NOT NULL ";
        params.initChild(ContactsContract.Data.CONTENT_URI, child_projection, "_id");
        params.child_parentId = "raw_contact_id";
        queryRelationTable(listener, params); // 查询通讯录联系人
    }

    private void backupSms(ITargetAction.ICutListener listener) {
        /**
         * 短信备份
         * Collection:sms
         */
        String[] projection = { // 查询需要的字段
                "_id", "type", "thread_id", "address", "person",
                "date", // Long
                "read", // 0 or 1
                "seen", // 0 or 1
                "status", "subject", "body", "protocol",
                "reply_path_present", "service_center", "locked",
                "error_code", "meta_data" };
        // SMS has no children, so the newest-first order only decides which messages fall into
        // which batch.
        SingleParam params = new SingleParam(ITarget.MemberType.sms);
        params.id = "_id";
        params.uri = Telephony.Sms.CONTENT_URI;
        params.projection = projection;
        params.sort = "date DESC";
        querySingleTable(listener, params); // 查询短信信息
    }

    public void backupCalendar(ITargetAction.ICutListener listener) {
        /**
         * 备份日程数据,并提供日程名称到日历的转换
         * Collection:calander
         * Note:
         *  Calander:Calendars
         *  Event:Event
         *  Reminder:Reminder 
         */
        CalendarListener obtain = listenerMgr.calendar();
        String[] parent_projection = { // 查询日程需要的字段
                "_id", "_sync_account", "_sync_account_type", "_sync_id",
                "_sync_version", "_sync_time", "_sync_dirty",

                "calendar_id", "htmlUri", "title",
                "eventLocation", "description", "eventStatus",
                "selfAttendeeStatus", "commentsUri",
                "dtstart", "dtend", "eventTimezone",
                "duration", "allDay", "visibility",
                "transparency", "hasAlarm",
                "hasExtendedProperties", "rrule", "rdate",
                "exrule", "exdate", "originalEvent",
                "originalInstanceTime", "originalAllDay",
                "lastDate", "hasAttendeeData",
                "guestsCanModify", "guestsCanInviteOthers",
                "guestsCanSeeGuests", "organizer", "deleted" };
        String[] child_projection = { // 查询提醒需要的字段
                "_id", "event_id", "minutes",
                "method" };
        RelationParam params = new RelationParam(ITarget.MemberType.event,
                ITarget.MemberType.reminder);
        params.parent_parentId = "calendar_id";
        // Maps each visible calendar id to its JSON description; each event then gets its
        // calendar_id as parentId and that description as parentText, which is null when the
        // calendar is not visible.
        params.parent_parentList = obtain.queryCalendar(obtain.Calander_CONTENT_URL); // 查询日历
        params.initParent(obtain.Event_CONTENT_URI, parent_projection, "_id");
        params.initChild(obtain.Reminder_CONTENT_URI, child_projection, "_id");
        params.child_parentId = "event_id";
        queryRelationTable(listener, params); // 查询日程提醒
    }

    @Override
    public int restoreMember(ITarget.TDataMember dm) {
        // The calander type has no restore listener, so such members return 0 without being
        // written; event members use the calendar listener, which also restores their reminder
        // items.
        RestoreListener listener = null;
        switch (dm.type) {
        case group:
            listener = listenerMgr.group();
            break;
        case contact:
            listener = listenerMgr.contact();
            break;
        case sms:
            listener = listenerMgr.sms();
            break;
        case calander:
            break;
        case event:
            listener = listenerMgr.calendar();
            break;
        default:
            break;
        }
        if (listener != null) {
            return restoreMember(dm, listener); // 根据dm写入系统
        }
        return 0;
    }

    @Override
    public ITarget.TDataMember getOne(TDataMember dm) {
        // Returns null unless an event or calander member carries calendar text that resolves to a
        // calendar here; the result holds only the member's id and the local calendar id as
        // parentId.
        ITarget.TDataMember input = null;
        switch (dm.type) {
        case event:
        case calander:
            if (dm.parentText != null) {
                CalendarListener listener = listenerMgr.calendar();
                Long id = listener.findCalendarId(listener.Calander_CONTENT_URL, // 从已存在的系统查询日历id
                        dm.parentText);
                if (id != null) {
                    input = new ITarget.TDataMember();
                    input.setId(dm.getId());
                    input.parentId = String.valueOf(id);
                }
            }
            break;
        default:
            break;
        }
        return input;
    }

    /**
     * Holds nothing to release: every cursor is closed inside the query method that opened it.
     */
    @Override
    public void close() {
    }

    /**
     * Creates each listener on first request and keeps it, so repeated restores reuse the same
     * instances; of the four, only the calendar listener has fields that carry state between
     * calls.
     */
    private class RestoreListenerMgr {
        private RestoreListener groupListener;
        private RestoreListener contactListener;
        private CalendarListener calendarListener;
        private RestoreListener smsListener;

        public RestoreListener group() {
            if (groupListener == null) {
                groupListener = new RestoreListener() {
                    @Override
                    protected android.net.Uri getContentUri(
                            ITarget.MemberType type) {
                        Uri uri = null;

                        if (type == ITarget.MemberType.group) { // 联系人组
                            uri = ContactsContract.Groups.CONTENT_URI;
                        }

                        return uri;
                    }
                };
            }
            return groupListener;
        }

        public RestoreListener contact() {
            if (contactListener == null) {
                contactListener = new RestoreListener() {
                    @Override
                    protected android.net.Uri getContentUri(
                            ITarget.MemberType type) {
                        Uri uri = null;

                        switch (type) {
                        case contact:
                            uri = ContactsContract.RawContacts.CONTENT_URI;
                            break;
                        case data:
                            uri = ContactsContract.Data.CONTENT_URI;
                            break;
                        default:
                            break;
                        }

                        return uri;
                    }

                    // Data rows are linked to the newly inserted raw contact only when
                    // restoreMember passes a parent id; otherwise the raw_contact_id from the
                    // backup JSON is inserted unchanged.
                    @Override
                    protected void checkValues(TDataMemberItem dm,
                            ContentValues values, Long parentId) {
                        if (dm.type == ITarget.MemberType.data) {
                            if (parentId != null) {
                                values.put("raw_contact_id", parentId);
                            }
                        }
                    }
                };
            }
            return contactListener;
        }

        public RestoreListener sms() {
            if (smsListener == null) {
                smsListener = new RestoreListener() {
                    @Override
                    protected android.net.Uri getContentUri(
                            ITarget.MemberType type) {
                        Uri uri = null;

                        if (type == ITarget.MemberType.sms) {
                            uri = Telephony.Sms.CONTENT_URI;
                        }

                        return uri;
                    }
                };
            }
            return smsListener;
        }

        public CalendarListener calendar() {
            if (calendarListener == null) {
                calendarListener = new CalendarListener();
            }
            return calendarListener;
        }
    }

    private class CalendarListener extends RestoreListener {
        /**
         * ACCOUNT is the JSON key for fromAccount in a calendar description; LOCAL is the
         * description text that sends findCalendarId straight to the internal calendar.
         */
        private final String ACCOUNT = "account";
        private final String LOCAL = "local";
        /**
         * Maps a backed-up calendar id, the event's old parentId text, to the id chosen on this
         * device, so each source calendar is looked up by query only once per listener.
         */
        private HashMap<String, Long> historyCalander;
        /**
         * First visible calendar whose account matches no device account; set by queryCalendar or
         * findInternalCalander and then reused as the fallback target.
         */
        private TCalendar internalCalander;
        private final Uri Calander_CONTENT_URL = Uri.parse("content://"
                + Calendar_AUTHORITY + "/calendars");
        private final Uri Event_CONTENT_URI = Uri.parse("content://"
                + Calendar_AUTHORITY + "/events");
        private final Uri Reminder_CONTENT_URI = Uri.parse("content://"
                + Calendar_AUTHORITY + "/reminders");
        /**
         * Read by position elsewhere: index 0 is the id, 1 the account name, 2 the account type, 3
         * the name.
         */
        private final String[] projection = new String[] { "_id",
                "account_name", "account_type",
                "name" };
        /**
         * Only calendars marked visible are listed or matched.
         */
        private final String Calander_Where = "visible=1"; // 可见的日历

        /**
         * Events and reminders have their own URIs so one listener can insert both parent and
         * child records of a calendar member.
         */
        @Override
        protected Uri getContentUri(ITarget.MemberType type) {
            Uri uri = null;

            switch (type) {
            case calander:
                uri = Calander_CONTENT_URL;
                break;
            case event:
                uri = Event_CONTENT_URI;
                break;
            case reminder:
                uri = Reminder_CONTENT_URI;
                break;
            default:
                break;
            }

            return uri;
        }

        /**
         * For events, replaces the backed-up calendar id with one on this device before insert;
         * throws when the event has calendar text but no calendar can be found, which
         * restoreMember records as the member's error.
         */
        @Override
        protected void checkValues(TDataMemberItem dm, ContentValues values,
                Long parentId) throws Exception {
            switch (dm.type) {
            case event:
                Long id;
                TDataMember itm = (TDataMember) dm;
                if (itm.parentText != null) {
                    // A cache hit needs only the old parentId, so only the first event from each
                    // source calendar costs a provider query.
                    if (itm.parentId != null && historyCalander != null
                            && (id = historyCalander.get(itm.parentId)) != null) { // 查询内存改变id
                        itm.parentId = String.valueOf(id);
                    } else {
                        // 根据日历的名字取到新id,并写入内存
                        id = findCalendarId(getContentUri(ITarget.MemberType.calander),
                                itm.parentText);
                        if (id == null) {
                            throw new Exception("Calendar is not find.");
                        } else {
                            if (historyCalander == null)
                                historyCalander = new HashMap<String, Long>();
                            // Stored under the old id before parentId is overwritten, so later
                            // events from the same source calendar hit the cache.
                            historyCalander.put(itm.parentId, id);
                            String newid = String.valueOf(id);
                            if (!newid.equals(itm.parentId))
                                itm.parentId = newid;
                        }
                    }
                }
                // When parentText is null, parentId is written unchanged, so the event targets the
                // same numeric calendar id it had on the source.
                if (itm.parentId != null) {
                    values.put("calendar_id", itm.parentId);
                }
                break;
            case reminder:
                // Reminders take the new event id as event_id only when restoreMember passed one;
                // otherwise the event_id from the JSON stays.
                if (parentId != null) {
                    values.put("event_id", parentId);
                }
                break;
            default:
                break;
            }
        }

        /**
         * 查询日历
         * @param CalanderUri 日历uri
         * @return 日历id到日历描述的映射
         */
        private HashMap<Long, String> queryCalendar(Uri CalanderUri) {
            // Returns null when the query yields a null or empty cursor, so callers must allow a
            // missing map.
            HashMap<Long, String> list = null;
            Account[] accounts = AccountManager.get(context).getAccounts();
            Cursor cursor = contentResolver.query(CalanderUri,
                    projection, Calander_Where, // visible=1 
                    null, "_id");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    list = new HashMap<Long, String>(cursor.getCount());
                    // One TCalendar is reused for every row, which is why the internal calendar is
                    // stored as a clone rather than this object.
                    TCalendar calander = new TCalendar();
                    do {
                        calander.id = cursor.getLong(0);
                        calander.account_name = cursor.getString(1);
                        calander.account_type = cursor.getString(2);
                        calander.display_name = cursor.getString(3);
                        calander.fromAccount = 0;
                        // A calendar counts as account-backed only when both its account name and
                        // type equal those of some device account.
                        for (Account account : accounts) { // 日历账号检查
                            if (account.name.equals(calander.account_name)
                                    && account.type
                                            .equals(calander.account_type)) {
                                calander.fromAccount = 1;
                                break;
                            }
                        }
                        // The description includes fromAccount, which findCalendarId later uses to
                        // decide whether a missing match may fall back to the local calendar.
                        list.put(calander.id, calander.toString());
                        // Only the first local calendar in _id order is kept, and only if none was
                        // found earlier.
                        if (calander.fromAccount == 0 && internalCalander == null) {
                            internalCalander = calander.clone();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return list;
        }

        /**
         * 查询第一个不属于系统账号的日历
         * @param CalendarUri 日历uri
         * @return 第一个本地日历
         */
        private TCalendar findInternalCalander(Uri CalendarUri) {
            // A cached result is returned without querying; a null result is not cached, so the
            // query repeats on the next call.
            if (internalCalander == null) {
                Account[] accounts = AccountManager.get(context).getAccounts();
                Cursor cursor = contentResolver.query(CalendarUri, projection,
                        Calander_Where, null, "_id");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        TCalendar calander = new TCalendar();
                        // Scans rows in _id order: a row matching a device account advances the
                        // cursor and restarts the outer loop, and the first row matching none
                        // breaks out with the cursor still on it. Example: row 1 on a device
                        // account and row 2 on none selects row 2; if every row matches, the
                        // cursor is closed and null is returned.
                        out: do {
                            calander.account_name = cursor.getString(1);
                            calander.account_type = cursor.getString(2);
                            for (Account account : accounts) { // 日历账号检查
                                if (!account.name.equals(calander.account_name)
                                        || !account.type
                                                .equals(calander.account_type)) {
                                    continue;
                                }
                                if (cursor.moveToNext())
                                    continue out;
                                cursor.close();
                                return internalCalander;
                            }
                            break out;
                        } while (true);
                        // Read after the loop because only the selected row needs its id and
                        // display name.
                        calander.id = cursor.getLong(0);
                        calander.display_name = cursor.getString(3);
                        internalCalander = calander;
                    }
                    cursor.close();
                }
            }
            return internalCalander;
        }

        /**
         * 根据日历描述查询日历id
         * @param CalendarUri 日历uri
         * @param from 日历描述
         * @return 日历id
         */
        private Long findCalendarId(Uri CalendarUri, String from) {
            // Example: from {"_sync_account":"a","_sync_account_type":"t","name":"n","account":0}
            // with no visible calendar a/t/n here falls back to the internal calendar; the same
            // text with account 1, or without that key, returns null.
            Long id = null;
            if (!LOCAL.equals(from)) { // 优先匹配账号日历
                TCalendar calander = new TCalendar();
                boolean localFind = false; // 是否改用本地日历
                // Text that is not valid JSON, or lacks any of the three name keys, leaves
                // localFind false, so null is returned.
                if (calander.fromString(from)) {
                    Cursor cursor = contentResolver
                            .query(CalendarUri,
                                    new String[] { "_id" },
                                    "visible=1 AND account_name=? AND account_type=? AND name=? ", // 匹配的账号名
                                    new String[] { calander.account_name,
                                            calander.account_type,
                                            calander.display_name }, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            id = cursor.getLong(0);
                        } else if (calander.fromAccount == 0) {
                            // Only calendars that were local on the source may fall back; an
                            // account calendar with no exact match yields null.
                            localFind = true;
                        }
                        cursor.close();
                    }
                }
                if (id != null || !localFind)
                    return id;
            }
            // Reached for the LOCAL description or for a local source calendar with no exact
            // match; null when no local calendar exists.
            TCalendar calander = findInternalCalander(CalendarUri); // 查询内部日历
            if (null != calander) {
                id = calander.id;
            }
            return id;
        }

        /**
         * 日历来源信息.
         */
        private class TCalendar {
            /**
             * The id is not part of the JSON form, so toString and fromString carry only the
             * account name, type, display name and fromAccount.
             */
            public long id;
            public String account_name;
            public String account_type;
            public String display_name;
            public int fromAccount; // 1:取账号 0:取本地

            /**
             * Produces the text stored as an event's parentText and compared in findCalendarId;
             * returns null if building the JSON fails.
             */
            @Override
            public String toString() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("_sync_account", account_name);
                    json.put("_sync_account_type", account_type);
                    json.put("name", display_name);
                    json.put(ACCOUNT, fromAccount);
                    return json.toString();
                } catch (JSONException e) {
                }
                return null;
            }

            public boolean fromString(String json) {
                try {
                    JSONObject input = new JSONObject(json);
                    account_name = input.getString("_sync_account");
                    account_type = input.getString("_sync_account_type");
                    display_name = input.getString("name");
                    // A missing account key defaults to 1, treating the calendar as
                    // account-backed, so no local fallback happens.
                    fromAccount = input.optInt(ACCOUNT, 1);
                    return true;
                } catch (JSONException e) {
                }
                return false;
            }

            @Override
            public TCalendar clone() {
                TCalendar calander = new TCalendar();
                calander.id = id;
                calander.account_name = account_name;
                calander.account_type = account_type;
                calander.display_name = display_name;
                calander.fromAccount = fromAccount;
                return calander;
            }
        }
    }

    /**
     * 查询参数
     */
    private class SingleParam {
        /**
         * No shown caller sets selection or selectionArgs, so the whole table is read; id names
         * the column used as each record's id and sort is passed as the query order.
         */
        public ITarget.MemberType type;
        public Uri uri;
        public String selection;
        public String[] selectionArgs;
        public String[] projection;
        public String id;
        public String sort;

        public SingleParam(
                ITarget.MemberType type) {
            this.type = type;
        }
    }

    private class RelationParam { // 父子查询字段
        /**
         * queryRelationTable sorts parents by parent_id and children by child_parentId, and its
         * merge needs both to be ascending numeric ids.
         */
        public ITarget.MemberType parent_type;
        public ITarget.MemberType child_type;

        // Parent
        public Uri parent_uri;
        /**
         * Applies only to the parent query; children are always read in full.
         */
        public String parent_selection;
        public String[] parent_selectionArgs;
        public String[] parent_projection;
        public String parent_id; // 父的标识字段(如:_id)
        public String parent_parentId; // 父的父标识字段(如:calendar_id)
        /**
         * Calendar id to description map; when set together with parent_parentId, each parent gets
         * that column's value as parentId and the mapped text as parentText.
         */
        public HashMap<Long, String> parent_parentList;

        // Child
        public Uri child_uri;
        public String[] child_projection;
        public String child_id; // 子的标识字段(如:_id)
        public String child_parentId; // 子的父标识字段(如:event_id)

        public RelationParam(ITarget.MemberType parent,
                ITarget.MemberType child) {
            parent_type = parent;
            child_type = child;
        }
        
        private void initParent(Uri parent_uri,String[] parent_projection,String parent_id ) {
            this.parent_uri = parent_uri;
            this.parent_projection = parent_projection;
            this.parent_id = parent_id;
        }

        private void initChild(Uri child_uri,String[] child_projection,String child_id ) {
            this.child_uri = child_uri;
            this.child_projection = child_projection;
            this.child_id = child_id;
        }
    }

    /**
     * 类型转换枚举
     */
    private enum DbType {
        /**
         * Kinds of a column value as read or written: none means null or absent, Id the primary
         * key on restore, Error a JSON or conversion failure.
         */
        none, String, Long, Float, Blob, Other, Error, Id;

        /**
         * True only for the four kinds that carry a stored value.
         */
        public boolean isValue() {
            return equals(String) || equals(Long) || equals(Float) || equals(Blob);
        }
    }

    /**
     * 还原触发,通过触发参与内容过滤
     */
    private abstract class RestoreListener {
        /**
         * 获取主键字段名称
         * @param type
         * @return
         */
        protected String getIdColName(ITarget.MemberType type) {
            // No listener here overrides this, so _id is the key that restoreItem may drop and
            // retry without.
            return "_id";
        }

        /**
         * 根据类型获取uri
         * @param type
         * @return uri
         */
        protected abstract Uri getContentUri(ITarget.MemberType type);

        /**
         * 内容加工事件
         * @param dm
         * @param values
         * @param parentId
         * @throws Exception
         */
        protected void checkValues(TDataMemberItem dm, ContentValues values,
                Long parentId) throws Exception {

        }
    };

    /**
     * Appended to a column name in the JSON to mark a Base64-encoded blob, so a blob in data15 is
     * stored under the key data15:b.
     */
    private final String C_Blob_Suffix = ":b";
    /**
     * Name of the private field in android.database.CursorWrapper that holds the wrapped cursor,
     * read by reflection.
     */
    private final String C_InternalCursor_Field = "mCursor";

    /**
     * Returns the windowed cursor behind a provider cursor so readValue can use its per-cell type
     * checks; returns null for a null cursor, a reflection failure, an inner cursor that is not
     * windowed, or any other cursor kind. Callers keep closing the original cursor.
     */
    private AbstractWindowedCursor converCursor(Cursor c) {
        AbstractWindowedCursor cursor = null;
        if (c != null) {
            if (c instanceof CursorWrapper) {
                Class<? extends Object> clazz = c.getClass();
                // getDeclaredField sees only fields declared on the exact class, so the walk stops
                // at CursorWrapper itself; only one wrapper level is unwrapped.
                while (!CursorWrapper.class.equals(clazz)) {
                    clazz = clazz.getSuperclass();
                }
                try {
                    Field field = clazz
                            .getDeclaredField(C_InternalCursor_Field);
                    field.setAccessible(true);
                    Object objCursor = field.get(c);
                    if (objCursor instanceof AbstractWindowedCursor) {
                        cursor = (AbstractWindowedCursor) objCursor;
                    }
                } catch (Exception e) {
                }
            } else if (c instanceof AbstractWindowedCursor) {
                cursor = (AbstractWindowedCursor) c;
            }
        }
        return cursor;
    }

    /**
     * Sends the table to the listener in batches of getOneMax records indexed from 0; an empty or
     * unreadable table is reported once as responseSubGet(0, 0, null).
     */
    private void querySingleTable(ITargetAction.ICutListener listener,
            SingleParam params) { // 单表导出适配
        // All columns are fetched and narrowed afterwards by filterCols, so projection names
        // missing on this device are skipped.
        Cursor c = contentResolver.query(params.uri, null,
                params.selection, params.selectionArgs, params.sort); // 查询条件
        AbstractWindowedCursor cursor = converCursor(c);
        if (cursor == null || !cursor.moveToFirst()) { // 无数据
            if (c != null) {
                c.close();
            }
            listener.responseSubGet(0, 0, null);
            return;
        }
        ArrayList<Integer> SToV = filterCols(cursor, params.projection);
        JSONObject json;
        int idx_id = cursor.getColumnIndex(params.id);
        // The batch count comes from the listener for the full row count and caps how many full
        // batches are sent.
        int time_count = listener.getTimeCount(cursor.getCount());
        int onemax = listener.getOneMax();
        ArrayList<TDataMember> list = new ArrayList<TDataMember>(onemax); // 符合单次查询记录条数
        int time_idx = 0;
        do {
            // A row whose read throws is dropped and the loop moves on to the next row.
            try {
                json = new JSONObject();
                for (Integer column : SToV) {
                    readValue(json, cursor, column); // 读取字段值
                }
                long id = cursor.getLong(idx_id);

                // 构造返回的数据成员
                TDataMember dm = new TDataMember();
                dm.setId(id); // 父源ID
                dm.type = params.type; // 类型
                dm.text = json.toString(); // 序列化数据
                list.add(dm);

                // Example: onemax 100, 250 rows and time_count 3 send batches 0 and 1 full, then
                // the remaining 50 go out as batch 2 after the loop.
                if (list.size() >= onemax) { // 单次查询记录满, 提交一次数据
                    listener.responseSubGet(time_idx++, time_count,
                            list.toArray(new TDataMember[0]));
                    list.clear();
                    // Once time_count full batches are sent, the remaining rows are not read.
                    if (time_idx >= time_count)
                        break; // 导出变量校验
                }
            } catch (Exception e) {
            }
        } while (cursor.moveToNext());
        // The original cursor is closed, which also closes the unwrapped cursor it holds.
        c.close();
        // A final partial batch always carries the last index, time_count - 1, however many full
        // batches went before it.
        if (list.size() > 0) {
            listener.responseSubGet(time_count - 1, time_count,
                    list.toArray(new TDataMember[0])); // 数据不足最小单位
            list.clear();
        }
    }

    /**
     * Sort-merge join: parents ordered by parent_id and children ordered by child_parentId are
     * walked together once, and each child whose parent id equals the current parent's id becomes
     * an item of that parent. Batching and the empty case follow querySingleTable.
     */
    private void queryRelationTable(ITargetAction.ICutListener listener,
            RelationParam params) {
        Cursor parent = contentResolver.query(params.parent_uri, null,
                params.parent_selection, params.parent_selectionArgs,
                params.parent_id); // 查询条件
        AbstractWindowedCursor parentCursor = converCursor(parent);
        if (parentCursor == null || !parentCursor.moveToFirst()) { // 无数据
            if (parent != null) {
                parent.close();
            }
            listener.responseSubGet(0, 0, null);
            return;
        }

        int time_count = listener.getTimeCount(parentCursor.getCount());
        int time_idx = 0;
        int onemax = listener.getOneMax();
        ArrayList<TDataMember> list = new ArrayList<TDataMember>(onemax); // 符合单次查询记录条数

        ArrayList<Integer> parentS2V = filterCols(parentCursor, params.parent_projection); // 标题需求列转化
        int idx_pid = parentCursor.getColumnIndex(params.parent_id);
        int idx_parent = -1;
        if (params.parent_parentId != null) { // 父id索引
            idx_parent = parentCursor.getColumnIndex(params.parent_parentId); // 有值
        }
        // Children get no selection, so every child row is read, including children of parents the
        // parent selection left out.
        Cursor child = contentResolver.query(params.child_uri, null,
                null, null,
                params.child_parentId); // 按父id排序
        ArrayList<Integer> childS2V = null;
        AbstractWindowedCursor childCursor = converCursor(child);
        int idx_cid = -1, idx_cdp = -1;
        // Without any children, child stays null and every parent is sent with no items.
        if (childCursor == null || !childCursor.moveToFirst()) { // 子无数据
            if (child != null) {
                child.close();
            }
            child = null;
            childCursor = null;
        } else {
            childS2V = filterCols(childCursor, params.child_projection); // 标题需求列转化
            idx_cid = childCursor.getColumnIndex(params.child_id); // 子项整型ID的下标
            idx_cdp = childCursor.getColumnIndex(params.child_parentId); // 子项父ID的下标
        }

        JSONObject json, item_json;
        long pid, cdp, cid;
        do {
            json = new JSONObject();
            for (Integer column : parentS2V) {
                readValue(json, parentCursor, column); // 读取字段值
            }
            pid = parentCursor.getLong(idx_pid);
            // 构造返回的数据成员
            TDataMember dm = new TDataMember();
            dm.setId(pid); // 父源ID
            dm.type = params.parent_type; // 类型
            dm.text = json.toString(); // 序列化数据
            // parentText is null when this parent's calendar id is not in the map.
            if (params.parent_parentList != null && idx_parent != -1) {
                long pp = parentCursor.getLong(idx_parent);
                dm.parentId = String.valueOf(pp);
                dm.parentText = params.parent_parentList.get(pp); // 父文本信息
            }
            if (child != null) { // 合并属于当前父项的子项
                do {
                    // Example: parent ids 3 and 5 with child parent ids 2, 3, 3, 6: for parent 3
                    // the child of 2 is skipped, both 3s are attached and the loop stops on 6;
                    // parent 5 then stops on 6 at once, leaving it for a later parent.
                    cdp = childCursor.getLong(idx_cdp);
                    if (pid == cdp) {
                        item_json = new JSONObject();
                        for (Integer column : childS2V) {
                            readValue(item_json, childCursor, column); // 读取字段值
                        }
                        cid = childCursor.getLong(idx_cid);
                        TDataMemberItem dmi = new TDataMemberItem();
                        dmi.setId(cid);
                        dmi.type = params.child_type;
                        dmi.text = item_json.toString();
                        dm.addItem(dmi); // 无子项则不添加
                    } else if (pid < cdp) {
                        // The cursor stays on this child so the next, larger parent id starts its
                        // scan here.
                        break;
                    }
                } while (childCursor.moveToNext());
                // Once every child is consumed the child cursor is closed early and later parents
                // skip the merge.
                if (childCursor.isAfterLast()) { // 移动到尾部,释放
                    child.close();
                    child = null;
                    childCursor = null;
                }
            }
            list.add(dm);

            if (list.size() >= onemax) { // 单次查询记录满, 提交数据
                listener.responseSubGet(time_idx++, time_count,
                        list.toArray(new TDataMember[0]));
                list.clear();
                if (time_idx >= time_count) // 导出变量校验
                    break;
            }
        } while (parentCursor.moveToNext());

        // Either cursor may still be open here if the loop stopped at the batch limit.
        if (parent != null) {
            parent.close();
        }
        if (child != null) {
            child.close();
        }

        // The last partial batch is sent with index time_count - 1, as in querySingleTable.
        if (list.size() > 0) {
            listener.responseSubGet(time_count - 1, time_count,
                    list.toArray(new TDataMember[0]));
            list.clear();
        }
    }

    /**
     * Returns cursor column indexes in the order of cols, skipping names the cursor lacks; isover
     * keeps any column from being picked twice. Example: cols {"_id","body","x"} over columns
     * [body, _id] gives [1, 0].
     */
    private ArrayList<Integer> filterCols(Cursor source, String[] cols) {
        ArrayList<Integer> indexs = new ArrayList<Integer>(cols.length);
        String[] ctmp = source.getColumnNames();
        int[] isover = new int[ctmp.length];
        for (String col : cols) {
            for (int i = 0; i < ctmp.length; i++) {
                if (isover[i] == 1) {
                    continue;
                }
                String tmp = ctmp[i];
                if (col.equals(tmp)) {
                    isover[i] = 1;
                    indexs.add(i);
                    break;
                }
            }
        }
        return indexs;
    }

    /**
     * Writes one cell into json under its column name and returns its kind; null cells are left
     * out of the JSON, so restore leaves those columns unset.
     */
    private DbType readValue(JSONObject json, AbstractWindowedCursor cursor, int idx) {
        DbType type;
        if (!cursor.isNull(idx)) {
            String fname = cursor.getColumnName(idx);
            try {
                // These per-cell type checks belong to the windowed cursor, which is why backup
                // treats a failed converCursor as no data.
                if (cursor.isString(idx)) {
                    type = DbType.String;
                    json.put(fname, cursor.getString(idx));
                } else if (cursor.isLong(idx)) {
                    type = DbType.Long;
                    json.put(fname, cursor.getLong(idx));
                } else if (cursor.isFloat(idx)) {
                    type = DbType.Float;
                    json.put(fname, cursor.getFloat(idx));
                } else if (cursor.isBlob(idx)) {
                    type = DbType.Blob;
                    byte[] blob = cursor.getBlob(idx);
                    String v = Base64.encodeToString(blob, Base64.DEFAULT); // 编码成可用的json格式
                    // The suffixed key lets writeValue tell encoded blobs apart from ordinary
                    // strings.
                    json.put(fname + C_Blob_Suffix, v);
                } else {
                    type = DbType.Other;
                }
            } catch (JSONException e) {
                type = DbType.Error;
            }
        } else {
            type = DbType.none;
        }
        return type;
    }

    /**
     * Reverses readValue for one JSON entry and returns the kind written; null values and kinds
     * not handled here add nothing to cv.
     */
    private DbType writeValue(String col, Object value, ContentValues cv,
            String pk) {
        if (value == null) {
            return DbType.none;
        }
        try {
            // Checked before the blob suffix so the key column is always written as a long; a
            // non-numeric key fails the cast and yields Error without being added.
            if (pk != null && pk.equals(col)) {// 主键
                cv.put(col, ((Number) value).longValue());
                return DbType.Id;
            } else if (col.endsWith(C_Blob_Suffix)) {
                // Strips the suffix and decodes the Base64 text back to bytes under the real
                // column name.
                cv.put(col.substring(0,
                        col.length() - C_Blob_Suffix.length()),
                        Base64.decode(value.toString(), Base64.DEFAULT));
                return DbType.Blob;
            } else if (value instanceof Integer) {
                // Integer, Long and Double cover the number types org.json produces when parsing;
                // any other Number is narrowed to long.
                cv.put(col, ((Integer) value).intValue());
                return DbType.Long;
            } else if (value instanceof Long) {
                cv.put(col, ((Long) value).longValue());
                return DbType.Long;
            } else if (value instanceof Double) {
                cv.put(col, ((Double) value).doubleValue());
                return DbType.Float;
            } else if (value instanceof java.lang.Number) {
                cv.put(col, ((Number) value).longValue());
                return DbType.Long;
            } else if (value instanceof String) {
                cv.put(col, value.toString());
                return DbType.String;
            }
            // Values such as booleans or nested JSON fall through here and are not written.
            return DbType.Other;
        } catch (Exception e) {
        }
        return DbType.Error;
    }

    /**
     * Clears values first because restoreMember reuses one ContentValues for a member and all its
     * items; returns true when the primary key column was written.
     */
    private boolean updateTo(String value, ContentValues values, String vid)
            throws JSONException {
        values.clear();
        boolean hasId = false;
        JSONObject json = new JSONObject(value);
        Iterator<?> itr = json.keys();
        while (itr.hasNext()) {
            Object obj = itr.next();
            String col = obj.toString();
            // Every JSON key becomes a column, so keys that match no column on this device go to
            // the insert unchanged.
            DbType type = writeValue(col, json.get(col), values, vid);
            if (type == DbType.Id) {
                hasId = true;
            }
        }
        return hasId;
    }

    /**
     * Inserts one record and, on success, replaces its id with the new row id, marks it inserted
     * and returns 1; returns 0 when values stay empty, and throws when the insert fails even
     * without the key.
     */
    private int restoreItem(TDataMemberItem src, Long parentId,
            RestoreListener listener, ContentValues values) throws Exception {
        // Resolved before the conversion so writeValue knows which column is the key that the
        // retry may remove.
        String vid = listener.getIdColName(src.type);
        boolean hasId = updateTo(src.text, values, vid); // 内容转换
        listener.checkValues(src, values, parentId); // 内容修正后再判断大小
                                                     // 可能调整内容后关联了其他系统id
        int state = 0;

        if (values.size() > 0) {
            Uri uri;
            Uri dbUri = listener.getContentUri(src.type);
            // Runs at most twice: first with the backed-up key, then, if the provider returns
            // null, without it so the provider assigns a new id.
            while (true) {
                if ((uri = contentResolver.insert(dbUri, values)) != null) {
                    src.setId(ContentUris.parseId(uri)); // 持久化id
                    src.state = EIState.insert;
                    state = 1;
                    break;
                }
                if (hasId) { // 去掉主键后重试
                    values.remove(vid);
                    hasId = false;
                } else {
                    throw new Exception("insert uri is null");
                }
            }
        }
        return state;
    }

    /**
     * Returns how many rows were inserted, the parent plus each item that succeeded, so a parent
     * with three items of which one throws gives 3. A parent failure is recorded on dm and its
     * items are not tried.
     */
    private int restoreMember(TDataMember dm, RestoreListener listener) {
        ContentValues values = new ContentValues();
        int state = 0;
        try {
            state = restoreItem(dm, null, listener, values);
            if (state > 0 && dm.items != null && dm.items.size() > 0) {
                Long parentId = null;
                // After a successful insert getId holds the new row id; when it differs from
                // getOldId it is passed on so checkValues can link items to it, otherwise items
                // keep the parent id from their own JSON.
                if (!dm.getId().equals(dm.getOldId())) { // 本地新id已经转换完成
                    parentId = dm.getId_long(); // 新添
                }
                // Each item is inserted on its own; a failing item is marked with its error and
                // the remaining items still run.
                for (TDataMemberItem item : dm.items) {
                    try {
                        state += restoreItem(item, parentId, listener, values);
                    } catch (Exception e) {
                        reportException(item, e);
                    }
                }
            }
        } catch (Exception e) {
            reportException(dm, e);
        }
        return state;
    }

    /**
     * Stores the error as SimpleName:message, for example Exception:Calendar is not find., and
     * marks the item as an error.
     */
    private void reportException(TDataMemberItem dm, Exception e) {
        dm.error = e.getClass().getSimpleName() + ":" + e.getMessage();
        dm.state = EIState.error;
    }
}
