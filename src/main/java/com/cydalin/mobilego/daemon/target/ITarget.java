/*
 * Defines plain data holders for device status, storage, media, installed apps, notifications,
 * messages, calendar events, playlists and contacts, grouped under one marker interface. Record
 * types derive from IdItem, which keeps an id, the oldId it replaced and an EIState read from a
 * leading '+', '-' or '=' character. After a record is stored, setId(long) shifts the previous id
 * into oldId, and the cloneIds-style methods then build a stripped copy carrying only those id
 * pairs (plus error text for data members) for inserted or errored entries. These methods return
 * null rather than an empty copy when nothing qualifies. PrimaryCols converts between its two
 * primary flags and a single "0" to "2" string.
 */
package com.cydalin.mobilego.daemon.target;

import android.text.format.Time;
import android.util.Base64;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Marker interface with no methods; most nested classes implement it, directly or through IdItem,
 * so they can be handled as one type, while ItemThumbnail, Category and TSizeCount do not.
 */
public interface ITarget {
    /**
     * Location record; its coordinates default to 0.0 until filled in.
     */
    public static class TLocation extends IdItem {
        public double Latitude = 0.0d;
        public double Longitude = 0.0d;
        public int type = 0;
        /**
         * This int id hides the String id inherited from IdItem: code reading id through a
         * TLocation reference sees this int, while getId, setId, setState and getId_long in IdItem
         * work on the inherited String.
         */
        public int id = 0;
    }

    public static class TBlocked extends IdItem {
        public String e164_number = "";
        public String original_number = "";
        /**
         * As in TLocation, this int id hides IdItem's String id, so the IdItem accessors never
         * read or write it.
         */
        public int id = 0;
    }

    public static class TAlarmClock extends IdItem {
        public String EXTRA_MESSAGE;
        public boolean VALUE_RINGTONE_SILENT;
        public String EXTRA_HOUR = null;
        public String EXTRA_MINUTES = null;
        public String EXTRA_RINGTONE = null;
        public boolean EXTRA_VIBRATE = false;
        /**
         * Starts as an empty list so callers can add days without a null check; the hour and
         * minute fields, by contrast, stay null until set.
         */
        public List<Integer> DAYS = new ArrayList();
    }

    public static class TBookmark extends IdItem {
        public int bookmark;
        public String date;
        public String title;
        public String url;
    }

    /**
     * Holds two screen flags and an info type; the flags are set from ints and read back as
     * booleans.
     */
    public static class TMirrorInfo implements ITarget {
        public static final int INFO_TYPE_DEFAULT = 0;
        private boolean mAdjustScreenBrightnessFlag = false;
        private int mInfoType = 0;
        private boolean mSetScreenAlwaysLightFlag = false;

        public void setInfoType(int infoType) {
            this.mInfoType = infoType;
        }

        public int getInfoType() {
            return this.mInfoType;
        }

        /**
         * Any nonzero value turns the flag on, so 1, 2 and -1 all give true and only 0 gives
         * false.
         */
        public void setScreenAlwaysLightFlag(int flag) {
            if (flag != 0) {
                this.mSetScreenAlwaysLightFlag = true;
            } else {
                this.mSetScreenAlwaysLightFlag = false;
            }
        }

        public boolean getScreenAlwaysLightFlag() {
            return this.mSetScreenAlwaysLightFlag;
        }

        /**
         * Same int-to-boolean rule as setScreenAlwaysLightFlag: only 0 clears the flag.
         */
        public void setAdjustScreenBrightnessFlag(int flag) {
            if (flag != 0) {
                this.mAdjustScreenBrightnessFlag = true;
            } else {
                this.mAdjustScreenBrightnessFlag = false;
            }
        }

        public boolean getAdjustScreenBrightnessFlag() {
            return this.mAdjustScreenBrightnessFlag;
        }
    }

    /**
     * The info type selects which of the other fields is meaningful; it starts at 0, which matches
     * none of the INFO_TYPE constants, and no setter checks the value it receives.
     */
    public static class TImeInfo implements ITarget {
        public static final int INFO_TYPE_GET_CURIME = 2;
        public static final int INFO_TYPE_GET_SELECTTEXT = 3;
        public static final int INFO_TYPE_NOTIFY_FOCUS = 4;
        public static final int INFO_TYPE_NOTIFY_USE = 5;
        public static final int INFO_TYPE_SET_TEXT = 1;
        private String mContent = null;
        private String mContentId = null;
        private String mCurImeId = null;
        private boolean mFocusStatus = false;
        private int mInfoType = 0;
        private String mSelectText = null;
        private boolean mStartupStatus = false;

        public String getContentId() {
            return this.mContentId;
        }

        public void setContentId(String contentId) {
            this.mContentId = contentId;
        }

        public String getContent() {
            return this.mContent;
        }

        public void setContent(String content) {
            this.mContent = content;
        }

        public boolean getFocusStatus() {
            return this.mFocusStatus;
        }

        public void setFocusStatus(boolean focusStatus) {
            this.mFocusStatus = focusStatus;
        }

        public boolean getStartupStatus() {
            return this.mStartupStatus;
        }

        public void setStartupStatus(boolean startupStatus) {
            this.mStartupStatus = startupStatus;
        }

        public void setInfoType(int infoType) {
            this.mInfoType = infoType;
        }

        public int getInfoType() {
            return this.mInfoType;
        }

        public void setCurImeId(String curImeId) {
            this.mCurImeId = curImeId;
        }

        public String getCurImeId() {
            return this.mCurImeId;
        }

        public void SetSelectText(String text) {
            this.mSelectText = text;
        }

        public String getSelectText() {
            return this.mSelectText;
        }
    }

    public static class TConfirmOnPhone implements ITarget {
        /**
         * The type is kept as a String, so callers compare it against this "1" constant by string
         * equality rather than as a number.
         */
        public static final String TYPE_ROOT_ELEVATE = "1";
        public String type;
    }

    public static class TWallPaper implements ITarget {
        public String homescreendata;
        public String homescreenwallpaper;
        public String lockscreendata;
        public String lockscreenwallpaper;
    }

    public static class TCall implements ITarget {
        public String number;
    }

    public static class PCInfo implements ITarget {
        public String connectTime;
        public String ip;
        public String name;
        public String sys;
        public int type;
        public String unique;

        /**
         * Stamps connectTime with the current local time as year/month/day hour:minute.
         */
        public void setNowTime() {
            Time now = new Time();
            now.setToNow();
            this.connectTime = "" + now.year;
            // Time.month counts from 0, so one is added to give the calendar month; the fields are
            // not zero-padded, so a minute value of 5 appears as "5", not "05".
            this.connectTime += "/" + (now.month + 1);
            this.connectTime += "/" + now.monthDay;
            this.connectTime += " " + now.hour;
            this.connectTime += ":" + now.minute;
        }

        public String getConnectTime() {
            return this.connectTime;
        }
    }

    public static class ItemThumbnail {
        public String height;
        public String id;
        public String path;
        public String type;
        public String width;
    }

    /**
     * Videos and images carry bucket (folder) fields via TBucketItem, while audio extends
     * TMediaItem directly and has none.
     */
    public static class TVideo extends TBucketItem {
        public String duration;
        public String resolution;
    }

    public static class TAudio extends TMediaItem {
        public String album;
        public String albumId;
        public String artist;
        public String artistId;
        public String duration;
        public String genre;
        public String hasAlbumArt;
        public String year;
    }

    public static class TImage extends TBucketItem {
        public String aperture;
        public String capturetime;
        public String orientation;
        public String takenplace;
    }

    public static abstract class TBucketItem extends TMediaItem {
        public String bucketid;
        public String bucketname;
    }

    public static abstract class TMediaItem extends IdItem {
        public String addtime;
        /**
         * Size is kept twice: fileSize as a numeric byte count and size as a String; nothing in
         * this code keeps the two in step.
         */
        public long fileSize;
        public String mimetype;
        public String modifytime;
        public String path;
        public String size;
        public String title;
    }

    public static class Category {
        public String id;
        public String name;
    }

    public static class TInstalledAppInfo implements ITarget {
        public String appName;
        public String cacheSize;
        public String dataSize;
        public byte[] icon;
        public long installDate;
        public int isCanMove;
        public int isExtStorage;
        public String isRunning;
        public int isSystem;
        public String location;
        public String memory;
        public String packageName;
        /**
         * Created eagerly so permissions can be appended without a null check.
         */
        public List<String> permissions = new ArrayList();
        public long size;
        public String sourceDir;
        public Type type;
        public int uid;
        public String versionCode;
        public String versionName;
        /**
         * Defaults to true for every new instance.
         */
        public boolean isAdd = true;

        public enum Type {
            single,
            list,
            pic,
            packagename,
            runningapp
        }

        /**
         * Returns null for a missing or zero-length icon instead of an empty string; with
         * Base64.DEFAULT the encoded text is wrapped with line breaks, which the receiving side
         * must accept.
         */
        public String iconToBase64() {
            if (this.icon == null || this.icon.length == 0) {
                return null;
            }
            return Base64.encodeToString(this.icon, Base64.DEFAULT);
        }
    }

    public static class TSoundsetting implements ITarget {
        public String alarmringtone;
        public String callringtone;
        public String smsringtone;
    }

    public static class TDaemonGetRoot implements ITarget {
        public boolean isDaemonGetRoot;
    }

    public static class TDaemon implements ITarget {
        public String versionCode;
        public String versionName;
    }

    public static class TFtp implements ITarget {
        public String charset;
        public String cmdPort;
        public String dataPort;
        public String enabled;
    }

    /**
     * A data member that can also hold child items; it inherits error, text and type from
     * TDataMemberItem.
     */
    public static class TDataMember extends TDataMemberItem {
        public ArrayList<TDataMemberItem> items;
        public String parentId;
        public String parentText;

        /**
         * Creates the child list on first use, so items stays null until something is added.
         */
        public void addItem(TDataMemberItem item) {
            if (this.items == null) {
                this.items = new ArrayList();
            }
            this.items.add(item);
        }

        /**
         * Returns a reduced copy holding only the ids of this member and its children that need
         * reporting, or null when none do. The member's own state picks the branch; in every
         * branch a child is copied if it is an insert whose id differs from its oldId, or if it is
         * in error. Copies are plain TDataMemberItem objects, so a child's own nested items and
         * its text and type are not carried over.
         */
        public TDataMember cloneIds() {
            TDataMember newTarget = new TDataMember();
            TDataMemberItem ii;
            int iCount;
            // Inserted member: it counts itself only when setId(long) has given it a new id, so an
            // insert whose id still equals its oldId is reported only through its children. id
            // must be non-null here, since equals is called on it.
            if (this.state == EIState.insert) {
                iCount = 0;
                if (!this.id.equals(this.oldId)) {
                    iCount = 1;
                    newTarget.oldId = this.oldId;
                    newTarget.id = this.id;
                    newTarget.state = this.state;
                }
                if (this.items != null) {
                    Iterator it = this.items.iterator();
                    while (it.hasNext()) {
                        ii = (TDataMemberItem) it.next();
                        // Child insert with a changed id: copy oldId, id and state so the receiver
                        // can map the old id to the new one. Example: oldId "a1" and id "42" give
                        // one copied child and raise iCount by one.
                        if (ii.state == EIState.insert && !ii.id.equals(ii.oldId)) {
                            TDataMemberItem itemNew = new TDataMemberItem();
                            itemNew.oldId = ii.oldId;
                            itemNew.id = ii.id;
                            itemNew.state = ii.state;
                            newTarget.addItem(itemNew);
                            iCount += 1;
                        } else if (ii.state == EIState.error) {
                            TDataMemberItem itemNew2 = new TDataMemberItem();
                            itemNew2.id = ii.id;
                            itemNew2.error = ii.error;
                            itemNew2.state = ii.state;
                            newTarget.addItem(itemNew2);
                            iCount += 1;
                        }
                    }
                }
            } else if (this.state == EIState.error) {
                iCount = 1;
                newTarget.id = this.id;
                newTarget.error = this.error;
                newTarget.state = this.state;
                if (this.items != null) {
                    Iterator it2 = this.items.iterator();
                    while (it2.hasNext()) {
                        ii = (TDataMemberItem) it2.next();
                        if (ii.state == EIState.insert && !ii.id.equals(ii.oldId)) {
                            TDataMemberItem itemNew2 = new TDataMemberItem();
                            itemNew2.oldId = ii.oldId;
                            itemNew2.id = ii.id;
                            itemNew2.state = ii.state;
                            newTarget.addItem(itemNew2);
                            iCount += 1;
                        } else if (ii.state == EIState.error) {
                            TDataMemberItem itemNew2 = new TDataMemberItem();
                            itemNew2.id = ii.id;
                            itemNew2.error = ii.error;
                            itemNew2.state = ii.state;
                            newTarget.addItem(itemNew2);
                            iCount += 1;
                        }
                    }
                }
            } else {
                iCount = 0;
                if (this.items != null) {
                    Iterator it3 = this.items.iterator();
                    while (it3.hasNext()) {
                        ii = (TDataMemberItem) it3.next();
                        if (ii.state == EIState.insert && !ii.id.equals(ii.oldId)) {
                            TDataMemberItem itemNew2 = new TDataMemberItem();
                            itemNew2.oldId = ii.oldId;
                            itemNew2.id = ii.id;
                            itemNew2.state = ii.state;
                            newTarget.addItem(itemNew2);
                            iCount += 1;
                        } else if (ii.state == EIState.error) {
                            TDataMemberItem itemNew2 = new TDataMemberItem();
                            itemNew2.id = ii.id;
                            itemNew2.error = ii.error;
                            itemNew2.state = ii.state;
                            newTarget.addItem(itemNew2);
                            iCount += 1;
                        }
                    }
                }
            }
            // Nothing counted means nothing to report, so null is returned instead of an empty
            // object.
            if (iCount <= 0) {
                newTarget = null;
            }
            return newTarget;
        }
    }

    public static class TDataMemberItem extends IdItem {
        /**
         * Filled by the error-reporting path; cloneIds copies it only for entries whose state is
         * error.
         */
        public String error;
        protected String errorType;
        public String text;
        public MemberType type;

        /**
         * Parses a member type name; a null name leaves both type and errorType untouched.
         */
        public void setMemberType(String name) {
            if (name != null) {
                try {
                    // valueOf matches the MemberType constant names exactly, including case, so
                    // "contact" resolves but "Contact" does not.
                    this.type = MemberType.valueOf(name);
                    this.errorType = null;
                } catch (RuntimeException e) {
                    // An unknown name throws IllegalArgumentException, caught here: type keeps its
                    // previous value and errorType records the rejected name.
                    this.errorType = name;
                }
            }
        }
    }

    /**
     * setMemberType only accepts these lower-case constant names.
     */
    public enum MemberType {
        contact,
        data,
        group,
        sms,
        calander,
        event,
        reminder
    }

    public static class TStorageInfo implements ITarget {
        public boolean isPathCanWrite;
        public boolean isShared;
        public MediaState mediaState;
        public long memAvailable;
        public long memTotal;
        public int mounted;
        public long sdAvailable;
        public String sdPath;
        public long sdTotal;
        public long sdextAvailable;
        public String sdextPath;
        public long sdextTotal;
    }

    public enum MediaState {
        none,
        mounted,
        unmounted,
        shared,
        removed,
        clearfinish,
        wipefinish,
        failed
    }

    public static class TDeviceCount implements ITarget {
        public TSizeCount allApp;
        public TSizeCount audio;
        public String calllog;
        public String contact;
        public String contactgroup;
        public String event;
        public TSizeCount image;
        public String mms;
        public String mmssize;
        public String sms;
        public TSizeCount userApp;
        public TSizeCount video;
    }

    /**
     * Count and byte sizes for one category, with separate totals for the two storage paths.
     */
    public static class TSizeCount {
        public int count;
        public long sdPathSize;
        public long sdextPathSize;
        public long totalSize;
    }

    public static class TStatistics implements ITarget {
        public String clickRecommend;
    }

    public static class TDeviceInfo implements ITarget {
        public int batteryStatus;
        public String batterylevel;
        public BatteryState batterystate;
        public String bootloader;
        public String brand;
        public String countryId;
        public String cpu;
        public String deviceId;
        public String display;
        public String googleAccount;
        public boolean hasPermanent;
        public int heightPixels;
        public String imeiNo;
        public String imsiNo;
        public String locale;
        public String manufacturer;
        public String memfree;
        public String memtotal;
        public String model;
        public String myRoot;
        public String number;
        public String operator;
        public String osVersion;
        public String phoneRoot;
        public String radio;
        public ScreenState screenstate;
        public int sdk;
        public int widthPixels;
    }

    public static class TNotifyService implements ITarget {
        public boolean isrunning;
    }

    public static class TScreenInfo implements ITarget {
        public int screenRotation;
    }

    public enum ScreenState {
        off,
        on,
        percent
    }

    public enum BatteryState {
        low,
        normal,
        ok
    }

    public static class CalendarEvent extends IdItem {
        public String account;
        public String account_type;
        public ArrayList<TAlert> alert;
        public String all_day;
        public ArrayList<TAttendees> attendees;
        public String caName;
        public String calendarAccessLevel;
        public String calendarId;
        public String calendarName;
        public String canModifyTimeZone;
        public String canOrganizerRespond;
        public String description;
        public String dtend;
        public String dtstart;
        public String duration;
        public String hasAlarm;
        public String location;
        public String originalId;
        public String originalInstanceTime;
        public String ownerAccount;
        public ArrayList<TReminder> reminders;
        public String rrule;
        public String status;
        public String syncEvents;
        public String syncId;
        public String timeZone;
        public String title;
        public String transparency;
        public String visibility;
        public String visible;

        /**
         * Creates the reminders list on first use, so the field stays null until a reminder is
         * added; addAttendees and addAlert follow the same rule for their lists.
         */
        public void addReminder(TReminder item) {
            if (this.reminders == null) {
                this.reminders = new ArrayList();
            }
            this.reminders.add(item);
        }

        public void addAttendees(TAttendees item) {
            if (this.attendees == null) {
                this.attendees = new ArrayList();
            }
            this.attendees.add(item);
        }

        public void addAlert(TAlert item) {
            if (this.alert == null) {
                this.alert = new ArrayList();
            }
            this.alert.add(item);
        }

        /**
         * Builds a copy holding only insert ids, or null when nothing was inserted. An inserted
         * event counts itself and copies calendarId, oldId, id and state. Inserted reminders and
         * attendees are each copied as oldId and id only, without their own state; alerts are
         * never copied.
         */
        public CalendarEvent cloneIds() {
            CalendarEvent newTarget = new CalendarEvent();
            int iCount = 0;
            if (this.state == EIState.insert) {
                iCount = 1;
                newTarget.calendarId = this.calendarId;
                newTarget.oldId = this.oldId;
                newTarget.id = this.id;
                newTarget.state = this.state;
            }
            if (this.reminders != null) {
                Iterator it = this.reminders.iterator();
                while (it.hasNext()) {
                    TReminder reminder = (TReminder) it.next();
                    if (reminder.state == EIState.insert) {
                        TReminder item = new TReminder();
                        item.oldId = reminder.oldId;
                        item.id = reminder.id;
                        newTarget.addReminder(item);
                        iCount += 1;
                    }
                }
            }
            if (this.attendees != null) {
                Iterator it = this.attendees.iterator();
                while (it.hasNext()) {
                    TAttendees attendee = (TAttendees) it.next();
                    if (attendee.state == EIState.insert) {
                        TAttendees item2 = new TAttendees();
                        item2.oldId = attendee.oldId;
                        item2.id = attendee.id;
                        newTarget.addAttendees(item2);
                        iCount += 1;
                    }
                }
            }
            // An updated event that gained new children gets its id copied so the receiver can
            // find the parent, but its state is not set. Example: an update event with one
            // inserted reminder returns id plus one reminder and a null state; an update event
            // with no inserted children returns null.
            if (this.state == EIState.update && iCount > 0) {
                newTarget.id = this.id;
            }
            if (iCount <= 0) {
                newTarget = null;
            }
            return newTarget;
        }
    }

    public static class TAttendees extends IdItem {
        public String attendeeEmail;
        public String attendeeName;
    }

    public static class TAlert extends IdItem {
        public String alarmTime;
    }

    public static class TReminder extends IdItem {
        public String minutes;
    }

    public static class TPlaylist extends IdItem {
        public ArrayList<PlayMember> members;
        public String name;

        /**
         * Same pattern as CalendarEvent.cloneIds: an inserted playlist counts itself, each
         * inserted member is copied as oldId and id only, and an updated playlist gets its id
         * copied only when at least one member was counted.
         */
        public TPlaylist cloneIds() {
            TPlaylist newTarget = new TPlaylist();
            int iCount = 0;
            if (this.state == EIState.insert) {
                iCount = 1;
                newTarget.oldId = this.oldId;
                newTarget.id = this.id;
                newTarget.state = this.state;
            }
            if (this.members != null) {
                Iterator it = this.members.iterator();
                while (it.hasNext()) {
                    PlayMember member = (PlayMember) it.next();
                    if (member.state == EIState.insert) {
                        PlayMember item = new PlayMember();
                        item.oldId = member.oldId;
                        item.id = member.id;
                        // The members list is created lazily, so the copy's members stays null
                        // when no member was inserted.
                        if (newTarget.members == null) {
                            newTarget.members = new ArrayList();
                        }
                        newTarget.members.add(item);
                        iCount += 1;
                    }
                }
            }
            if (this.state == EIState.update && iCount > 0) {
                newTarget.id = this.id;
            }
            if (iCount <= 0) {
                newTarget = null;
            }
            return newTarget;
        }
    }

    public static class PlayMember extends IdItem {
        public String audioId;
        public String order;
    }

    public static class TSMS extends IdItem {
        public String address;
        public String body;
        public String contactid;
        public String date;
        public String locked;
        public List<TMMSPart> lspart;
        public String name;
        public PDU pdu;
        public String person_id;
        public String read;
        public String subject;
        public String threadId;
        public String type;

        /**
         * Only inserted messages are reported; every other state, including null, yields null. An
         * inserted message always returns a copy, even with no parts.
         */
        public TSMS cloneIds() {
            if (this.state != EIState.insert) {
                return null;
            }
            TSMS newTarget = new TSMS();
            newTarget.oldId = this.oldId;
            newTarget.id = this.id;
            newTarget.state = this.state;
            // With no parts, lspart in the copy is left null rather than empty.
            if (this.lspart == null || this.lspart.size() <= 0) {
                return newTarget;
            }
            newTarget.lspart = new ArrayList();
            Iterator it = this.lspart.iterator();
            while (it.hasNext()) {
                // Every part is copied whatever its state, and only its id: both variables are
                // typed TMMSPart, so this reads and writes TMMSPart's own id field, not the one in
                // IdItem.
                TMMSPart part = (TMMSPart) it.next();
                TMMSPart item = new TMMSPart();
                item.id = part.id;
                newTarget.lspart.add(item);
            }
            return newTarget;
        }
    }

    public static class PDU extends IdItem {
        public String ct_t;
        public String d_rpt;
        public String exp;
        public String m_cls;
        public String m_size;
        public String m_type;
        public String pri;
        public String rr;
        public String seen;
        public String sub;
        public String sub_cs;
        public String v;
    }

    public static class TMMSPart extends IdItem {
        public String chset;
        public String cid;
        public String cl;
        public String ct;
        public String data;
        public String fn;
        /**
         * This String id hides the id inherited from IdItem; access through a TMMSPart reference
         * uses this field, while IdItem's getId and setId use the inherited one.
         */
        public String id;
        public String name;
        public String text;
    }

    public static class SmsThread extends IdItem implements ITarget {
        public String address;
        public String date;
        public String delLock;
        public String message_count;
        public String read;
        public String snippet;
        public String unReadCount;

        /**
         * Reports an inserted thread as oldId, id and state; any other state returns null.
         */
        public SmsThread cloneIds() {
            if (this.state != EIState.insert) {
                return null;
            }
            SmsThread newTarget = new SmsThread();
            newTarget.oldId = this.oldId;
            newTarget.id = this.id;
            newTarget.state = this.state;
            return newTarget;
        }
    }

    /**
     * Serializable, so instances can be written whole with Java serialization; bitmap is kept as
     * raw bytes.
     */
    public static class TNotify implements ITarget, Serializable {
        public byte[] bitmap;
        public int flags;
        public String pckName;
        public String subText;
        public String summaryText;
        public String text;
        public String textLines;
        public String tickerText;
        public long time;
        public String title;
        public int type;

        /**
         * Same rule as iconToBase64: null for missing or empty data, otherwise wrapped Base64
         * text.
         */
        public String bitmapToBase64() {
            if (this.bitmap == null || this.bitmap.length == 0) {
                return null;
            }
            return Base64.encodeToString(this.bitmap, Base64.DEFAULT);
        }
    }

    public static class TAccount implements ITarget {
        public String label;
        public String name;
        /**
         * Boxed so an unknown sync setting can stay null instead of defaulting to 0.
         */
        public Integer shouldSync;
        public String type;
    }

    public static class TContactGroup extends SyncCols {
        public String note;
        public String systemId;
        public String title;

        /**
         * Only an inserted group is reported, as oldId, id and state; other states give null.
         */
        public TContactGroup cloneIds() {
            if (this.state == EIState.insert) {
                TContactGroup newTarget = new TContactGroup();
                newTarget.oldId = this.oldId;
                newTarget.id = this.id;
                newTarget.state = this.state;
                return newTarget;
            }
            return null;
        }
    }

    public static class TRawContact extends SyncCols {
        public ArrayList<TAddress> addresses;
        public String contact_id;
        public String custom_ringtone;
        public ArrayList<TypeItem> emails;
        public ArrayList<TypeItem> events;
        public ArrayList<SingleItem> groupIds;
        public TPersonIcon icon;
        public ArrayList<TypeItem> ims;
        public TPersonName names;
        public ArrayList<SingleItem> nickNames;
        public ArrayList<SingleItem> notes;
        public ArrayList<TypeItem> numbers;
        public ArrayList<TOrganization> organizations;
        public ArrayList<SingleItem> sipAddresses;
        public String starred;
        public ArrayList<SingleItem> websites;

        /**
         * Mutable counter passed into cloneInsertItem: a plain int argument would be copied, so
         * the helper could not add to the running total shared across the several list fields.
         */
        private class CloneRecord {
            public int iCount;

            private CloneRecord() {
            }
        }

        /**
         * Appends to the list, creating it first when it is null; the caller must store the
         * returned list, e.g. numbers = addItem(numbers, item), or a newly created list is lost.
         */
        public <T extends IdItem> ArrayList<T> addItem(ArrayList<T> array, T item) {
            if (array == null) {
                array = new ArrayList();
            }
            array.add(item);
            return array;
        }

        // The element class is taken from the first item; unknown classes are skipped entirely.
        private <T extends IdItem> ArrayList<T> cloneInsertItem(ArrayList<T> array, ArrayList<T> newArray, CloneRecord count) {
            // A null source list leaves newArray as passed; callers pass the copy's still-null
            // field, so an absent or insert-free list stays null in the copy.
            if (array != null) {
                int iType = 0;
                Iterator it = array.iterator();
                while (it.hasNext()) {
                    Class cls;
                    IdItem item = (IdItem) it.next();
                    // iType is fixed by the first element's exact class, so a subclass of TypeItem
                    // would not match, and each later inserted element is copied as that same
                    // class whatever its own class is.
                    if (iType == 0) {
                        cls = item.getClass();
                        if (cls.equals(TypeItem.class)) {
                            iType = 1;
                        } else if (cls.equals(SingleItem.class)) {
                            iType = 2;
                        } else if (cls.equals(TAddress.class)) {
                            iType = 3;
                        } else if (cls.equals(TOrganization.class)) {
                            iType = 4;
                        } else {
                            return newArray;
                        }
                    }
                    // Only inserted entries are copied, and only as oldId and id; value, type and
                    // primary flags are left empty in the copy.
                    if (item.state == EIState.insert) {
                        IdItem typeItem;
                        switch (iType) {
                            case 1:
                                typeItem = new TypeItem();
                                break;
                            case 2:
                                typeItem = new SingleItem();
                                break;
                            case 3:
                                typeItem = new TAddress();
                                break;
                            case 4:
                                typeItem = new TOrganization();
                                break;
                            default:
                                typeItem = null;
                                break;
                        }
                        if (typeItem != null) {
                            typeItem.oldId = item.oldId;
                            typeItem.id = item.id;
                            if (newArray == null) {
                                newArray = new ArrayList();
                            }
                            // The cast is unchecked; it holds because typeItem was created as the
                            // class of the list's first element.
                            newArray.add((T) typeItem);
                            count.iCount++;
                        }
                    }
                }
            }
            return newArray;
        }

        /**
         * Builds a copy holding only the ids the receiver needs after a contact write, or null
         * when there are none. The contact, its name and its icon are handled one by one, then
         * each multi-value list goes through cloneInsertItem, and every copied entry adds to the
         * shared count.
         */
        public TRawContact cloneItemIds() {
            TRawContact newTarget = new TRawContact();
            CloneRecord count = new CloneRecord();
            count.iCount = 0;
            if (this.state == EIState.insert) {
                newTarget.oldId = this.oldId;
                newTarget.id = this.id;
                newTarget.state = this.state;
                count.iCount++;
            }
            // The null check on state is needed because a switch on a null enum throws
            // NullPointerException. Only insert and delete are handled; update or none leave names
            // unset in the copy at this step.
            if (!(this.names == null || this.names.state == null)) {
                switch (this.names.state) {
                    case insert:
                        newTarget.names = new TPersonName();
                        if (this.names.displayName != null) {
                            newTarget.names.displayName = this.names.displayName;
                        }
                        newTarget.names.id = this.names.id;
                        count.iCount++;
                        break;
                    case delete:
                        newTarget.names = new TPersonName();
                        // A deleted name is sent with id "." (C_ClearText), which marks the name
                        // as cleared rather than carrying a row id.
                        newTarget.names.id = "" + C_ClearText;
                        count.iCount++;
                        break;
                }
            }
            if (this.icon != null && this.icon.state != null) {
                // Same handling as the name: an inserted icon passes its id, a deleted one gets
                // the "." clear marker, and a null state is skipped to avoid a switch on null.
                switch (this.icon.state) {
                    case insert:
                        newTarget.icon = new TPersonIcon();
                        newTarget.icon.id = this.icon.id;
                        count.iCount++;
                        break;
                    case delete:
                        newTarget.icon = new TPersonIcon();
                        newTarget.icon.id = "" + C_ClearText;
                        count.iCount++;
                        break;
                }
            }
            newTarget.numbers = cloneInsertItem(this.numbers, newTarget.numbers, count);
            newTarget.emails = cloneInsertItem(this.emails, newTarget.emails, count);
            newTarget.ims = cloneInsertItem(this.ims, newTarget.ims, count);
            newTarget.events = cloneInsertItem(this.events, newTarget.events, count);
            newTarget.addresses = cloneInsertItem(this.addresses, newTarget.addresses, count);
            newTarget.organizations = cloneInsertItem(this.organizations, newTarget.organizations, count);
            newTarget.sipAddresses = cloneInsertItem(this.sipAddresses, newTarget.sipAddresses, count);
            newTarget.groupIds = cloneInsertItem(this.groupIds, newTarget.groupIds, count);
            newTarget.websites = cloneInsertItem(this.websites, newTarget.websites, count);
            newTarget.nickNames = cloneInsertItem(this.nickNames, newTarget.nickNames, count);
            newTarget.notes = cloneInsertItem(this.notes, newTarget.notes, count);
            // Account name and type are carried whenever present; they do not count toward the
            // result, so a contact with only account fields still returns null.
            if (this.account_name != null) {
                newTarget.account_name = this.account_name;
            }
            if (this.account_type != null) {
                newTarget.account_type = this.account_type;
            }
            // An updated contact always counts, so it never returns null; its id is copied and,
            // when a display name exists, names becomes a fresh object holding only displayName,
            // replacing any names object built above.
            if (this.state == EIState.update) {
                newTarget.id = this.id;
                count.iCount++;
                if (!(this.names == null || this.names.displayName == null)) {
                    newTarget.names = new TPersonName();
                    newTarget.names.displayName = this.names.displayName;
                }
            }
            if (count.iCount <= 0) {
                newTarget = null;
            }
            return newTarget;
        }
    }

    public static class TOrganization extends TypeCols {
        public String company;
        public String department;
        public String jobDescription;
        public String officeLocation;
        public String phoneticName;
        public String symbol;
        public String title;
    }

    public static class TAddress extends TypeCols {
        public String city;
        public String country;
        public String formattedAddress;
        public String neighborhood;
        public String pobox;
        public String postcode;
        public String region;
        public String street;
    }

    public static abstract class TypeCols extends PrimaryCols {
        public String type;
    }

    public static class TPersonIcon extends PrimaryCols {
        public byte[] data;

        /**
         * Returns null for missing or empty image data, otherwise wrapped Base64 text.
         */
        public String toBase64() {
            if (this.data == null || this.data.length == 0) {
                return null;
            }
            return Base64.encodeToString(this.data, Base64.DEFAULT);
        }

        /**
         * An empty string clears the image and marks the icon as deleted; null changes nothing;
         * any other text is decoded and leaves state as it was.
         */
        public void fromBase64(String txt) {
            if (isEmptyData(txt)) {
                this.data = null;
                this.state = EIState.delete;
            } else if (txt != null && txt.length() > 0) {
                this.data = Base64.decode(txt, Base64.DEFAULT);
            }
        }
    }

    public static class TPersonName extends PrimaryCols {
        public String displayName;
        public String familyName;
        public String givenName;
        public String middleName;
        public String phoneticFamily;
        public String phoneticGiven;
        public String phoneticMiddle;
        public String prefix;
        public String suffix;
    }

    public static class TypeItem extends PrimaryCols {
        public String type;
        public String value;
    }

    public static class SingleItem extends PrimaryCols {
        public String value;
    }

    /**
     * Primary flags are boxed Integers; null is read as 0 by every method below.
     */
    public static abstract class PrimaryCols extends IdItem {
        public Integer is_primary;
        public Integer is_super_primary;

        /**
         * Orders by is_primary first and uses is_super_primary only to break ties, returning 1, -1
         * or 0. Example: left (1, null) against right (1, 1) ties on primary, then 0 < 1 gives -1.
         * Neither argument may be null.
         */
        public static int comparePrimary(PrimaryCols left, PrimaryCols right) {
            int leftMain = left.is_primary == null ? 0 : left.is_primary.intValue();
            int rightMain = right.is_primary == null ? 0 : right.is_primary.intValue();
            if (leftMain > rightMain) {
                return 1;
            }
            if (leftMain < rightMain) {
                return -1;
            }
            int leftSuper = left.is_super_primary == null ? 0 : left.is_super_primary.intValue();
            int rightSuper = right.is_super_primary == null ? 0 : right.is_super_primary.intValue();
            if (leftSuper > rightSuper) {
                return 1;
            }
            if (leftSuper < rightSuper) {
                return -1;
            }
            return 0;
        }

        public String getPrimary() {
            // The two flags are summed and clamped to 0..2 before conversion: (1, 1) gives "2",
            // (1, 5) gives "2", (-3, null) gives "0".
            int ret = (this.is_primary == null ? 0 : this.is_primary.intValue()) + (this.is_super_primary == null ? 0 : this.is_super_primary.intValue());
            return String.valueOf(ret <= 2 ? ret >= 0 ? ret : 0 : 2);
        }

        /**
         * Inverse of getPrimary: "1" sets is_primary to 1 and "2" or more also sets
         * is_super_primary to 1, so setPrimary("2") then getPrimary() returns "2". Values below 1
         * leave both flags as they were instead of clearing them, and text that does not parse,
         * such as "abc" or " 1", is ignored.
         */
        public void setPrimary(String values) {
            if (values != null) {
                try {
                    int ps = Integer.valueOf(values).intValue();
                    if (ps >= 1) {
                        this.is_primary = Integer.valueOf(1);
                        if (ps >= 2) {
                            this.is_super_primary = Integer.valueOf(1);
                        }
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    public static abstract class SyncCols extends IdItem {
        public String account_name;
        public String account_type;
        public String dirty;
        public String source_id;
        public String version;
    }

    public static abstract class IdItem implements ITarget {
        /**
         * Public so the contact clone code can send "." as the id of a cleared name or icon.
         */
        public static final char C_ClearText = '.';
        /**
         * These three prefixes are read only by setState, which maps '+', '-' and '=' to insert,
         * delete and update.
         */
        private static final char C_DeleteId = '-';
        private static final char C_InsertId = '+';
        private static final char C_UpdateId = '=';
        public String id;
        public String oldId;
        /**
         * Null until setId(String) or setState assigns it; the cloneIds methods compare it with ==
         * against EIState constants.
         */
        public EIState state;

        public String getOldId() {
            return this.oldId;
        }

        /**
         * Parses the String id; null, non-numeric and out-of-range text all give -1, which cannot
         * be told apart from a stored id of "-1".
         */
        public long getId_long() {
            try {
                return Long.parseLong(this.id);
            } catch (Exception e) {
                return -1;
            }
        }

        public String getId() {
            return this.id;
        }

        /**
         * Moves the current id into oldId before replacing it, so the pair records the change
         * cloneIds report. Example: id "a1", then setId(42), gives oldId "a1" and id "42". The
         * state is left unchanged.
         */
        public void setId(long value) {
            this.oldId = this.id;
            this.id = String.valueOf(value);
        }

        /**
         * Unlike setId(long), oldId is not touched; the state is set to none only when it was
         * still null, so an existing state is kept.
         */
        public void setId(String value) {
            this.id = value;
            if (this.state == null) {
                this.state = EIState.none;
            }
        }

        /**
         * Only the first character matters: "+5" gives insert and "-" gives delete; any other
         * character, or null or empty input, leaves the state unchanged.
         */
        public void setState(String value) {
            if (value != null && value.length() > 0) {
                switch (value.charAt(0)) {
                    case C_InsertId:
                        this.state = EIState.insert;
                        break;
                    case C_DeleteId:
                        this.state = EIState.delete;
                        break;
                    case C_UpdateId:
                        this.state = EIState.update;
                        break;
                }
            }
            // A record left at none is treated as an update. Calling setId(String) before setState
            // therefore turns an unrecognised prefix into update; if the state was still null it
            // stays null.
            if (this.state == EIState.none) {
                this.state = EIState.update;
            }
        }

        /**
         * True only for the empty string; null is not empty here, which lets fromBase64 tell
         * "clear the image" apart from "no value given".
         */
        protected boolean isEmptyData(String value) {
            return value != null && value.length() == 0;
        }
    }

    /**
     * none comes from setId(String) and is turned into update by setState; error is reported only
     * by TDataMember.cloneIds.
     */
    public enum EIState {
        none,
        insert,
        update,
        delete,
        error
    }
}
