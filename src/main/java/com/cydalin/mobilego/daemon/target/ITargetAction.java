package com.cydalin.mobilego.daemon.target;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.cydalin.mobilego.daemon.target.ITarget.*;
import com.cydalin.mobilego.daemon.util.TargetNotFoundException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * To process the target. such like add,delete,update and so on.
 */
public interface ITargetAction {

    /**
     * Types declared in an interface are implicitly public and static, and ITargetAction itself
     * declares no methods. Implementing one nested interface therefore brings in only what that
     * interface extends.
     */
    public interface IImeAction extends ITargetAction {
        /**
         * setImeText, sendImeEntryKey, setImeSelect and getImeSelectText may throw any Exception,
         * while the status getters and setters declare none, so only the former need failure
         * handling at the call site.
         */
        public int setImeText(TImeInfo info)
                throws Exception;

        public void setStartupStatus(boolean isStart);

        public boolean getStartupStatus();

        public void setFocusStatus(boolean isFocusGot);

        public boolean getFocusStatus();

        public String getCurImeId();

        public boolean sendImeEntryKey() throws Exception;

        boolean setImeSelect(boolean on) throws Exception;

        String getImeSelectText() throws Exception;
    }

    /**
     * getPathIdHash gives String to String and getIdFileHash gives String to IFile. Both are
     * HashMap, which is not synchronized, so concurrent access needs outside locking.
     */
    public interface IFileOffsetAction extends ITargetAction {

        public IFile getProperty(IFile file);

        public IFile setSeek(IFile file);

        public IFile bindFile(IFile file);

        public long getFileLength(IFile file);

        /**
         * request the file port.
         *
         * @param file the object of IFile.
         * @return the port int value.
         */
        public int getFilePort(IFile file);

        public void closeFile(IFile file);

        public HashMap<String, String> getPathIdHash();

        public HashMap<String, IFile> getIdFileHash();
    } // end interface IFileOffsetAction

    public interface IWallpaperAction extends ITargetAction {

        public TWallPaper getPaper();

        public boolean updateWallpaper(String fileId, String access)
                throws IOException;
    } // end interface IWallpaperAction

    public interface INotifyAction extends ITargetAction {
        public TNotify getNotifyInfo(Notification notification);
    } // end interface INotifyAction

    public interface ICallAction extends ITargetAction {
        public void dialling(String number);

        public void endCall();
    } // end interface ICallAction

    public interface ICallLogAction extends ITargetAction {

        public int insertCallLog(ICallLog callLog);

        public void deleteCallLogs(ICallLog callLog) throws TargetNotFoundException;

        public void deleteAllCallLog();

        public ICallLog[] getAllCallLog();

        public int getCount();
    }

    /**
     * Both defaults are 96, so the default thumbnail is square, 96 x 96.
     */
    public interface IMediaThumbnail extends ITargetAction {
        /** The default width of the thumbnail. */
        public static final int DEFAULT_WIDTH = 96;

        /** The default height of the thumbnail. */
        public static final int DEFAULT_HEIGHT = 96;

        public byte[] readThumbnail(ItemThumbnail thumbnail)
                throws Exception;
    }

    /**
     * IImageAction, IVideoAction and IAudioAction extend IMediaItemAction, which is declared below
     * them. Java resolves member types regardless of order, so reordering these declarations
     * changes nothing.
     */
    public interface IImageAction extends IMediaItemAction {
        public TImage getImageInfo(Uri uri);
    } // end interface IImageAction

    public interface IVideoAction extends IMediaItemAction {
        public TVideo getVideoInfo(Uri uri);
    } // end interface IVideoAction

    public interface IAudioAction extends IMediaItemAction {
        public TAudio getAudioInfo(Uri uri);

        /**
         * According that uri string to query the artist name.
         *
         * @param uri query uri string.
         * @return artist name.if error, return null.
         */
        public String getArtist(Uri uri);
    } // end interface IAudioAction

    /**
     * query() returns every item at once, while query(ICutListener) hands the results to the
     * listener. Any change to what is queried must be made in both forms to keep them in step.
     */
    public interface IMediaItemAction extends ITargetAction {
        public static final String DIRECTORY_DCIM = "DCIM";

        public static final String DIRECTORY_CAMERA = "Camera";
        public static final int Folder_Camera = 3;

        /**
         * Query all the media item on the phone.
         *
         * @return the array of TMediaItem.
         */
        public TMediaItem[] query();

        public void query(ITargetAction.ICutListener listener);

        /**
         * Delete the item on the phone.
         *
         * @param item the media item.
         * @return the count of delete. 0: delete failed. 1: delete one.
         */
        public int delete(TMediaItem item) throws Exception;

        public int deleteFileData(String path);

        /**
         * Get the media number of video.image,audio item on the phone.
         *
         * @return the number of video.image,audio media.
         */
        public TSizeCount getCount();

        public int deleteAll();

        public int update(TMediaItem entity)
                throws Exception;
    }

    /**
     * The result codes here are 1 to 20, 30 and -1, and all are distinct. Codes 1 to 3 report a
     * confirmation shown on the phone, not a failure. The same numbers mean other things in
     * IFileAction, where 12 is FILE_UPDATE_UID_FAILED, so a code must be read against the
     * interface that returned it.
     */
    public interface IInstalledAppInfoAction extends ITargetAction {
        /** 升级包安装 -失败*/
        public static final int INSTALL_FAILED_ALREADY_EXISTS = 12;
        /** 升级包安装 -失败*/
        public static final int INSTALL_FAILED_CONFLICTING_PROVIDER = 13;

        /** 升级包安装 -失败*/
        public static final int INSTALL_FAILED_CONTAINER_ERROR = 7;
        /** 升级包安装 -失败*/
        public static final int INSTALL_FAILED_DEXOPT = 11;
        /** 升级包安装 -失败*/
        public static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = 5;
        /** 升级包安装 -失败*/
        public static final int INSTALL_FAILED_INVALID_APK = 4;
        /** 升级包安装 -失败*/
        public static final int INSTALL_FAILED_MEDIA_UNAVAILABLE = 30;
        /** 升级包安装 -失败*/
        public static final int INSTALL_FAILED_MISSING_SHARED_LIBRARY = 6;
        /** 升级包安装 -失败*/
        public static final int INSTALL_FAILED_OLDER_SDK = 8;

        /** 升级包安装 -失败*/
        public static final int INSTALL_FAILED_SHARED_USER_INCOMPATIBLE = 9;
        /** 升级包安装 -失败*/
        public static final int INSTALL_FAILED_UPDATE_INCOMPATIBLE = 10;

        /** 升级包安装 -失败*/
        public static final int INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES = 14;
        /** 升级包安装 -失败*/
        public static final int INSTALL_PARSE_FAILED_MANIFEST_MALFORMED = 15;
        /** 升级包安装 -失败*/
        public static final int INSTALL_PARSE_FAILED_NO_CERTIFICATES = 17;
        /** 升级包安装 -失败*/
        public static final int INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION = 16;

        /** 卸载系统程序，无ROOT权限*/
        public static final int UNINSTALL_SYSTEM_APP_NOROOT = 18;
        /** 卸载系统程序，删除APk文件失败*/
        public static final int UNINSTALL_SYSTEM_APP_DELETE_APK_FAILED = 19;
        /** 卸载系统程序，改变system/app 读写权限失败*/
        public static final int REMOUNT_BLOCK_FAILED = 20;


        /** 程序安装 - 程序安装包在手机上弹出确认框*/
        public static final int APP_INSTALL_CONFIRM_ON_PHONE = 1;
        /** 程序安装 - 程序卸载安装包在手机上弹出确认框*/
        public static final int APP_UNINSTALL_CONFIRM_ON_PHONE = 2;
        /** 程序安装 - 程序移动安装包在手机上弹出确认框*/
        public static final int APP_MOVE_CONFIRM_ON_PHONE = 3;
        /** 未知问题*/
        public static final int UNKNOW_FAILED = -1;

        /**
         * To get the error message.
         *
         * @return the error message.
         */
        public String getErrorMsg(int errorCode);

        /**
         * request the number of information of installed applications.
         * @return the number of information of installed applications.
         */
        public TSizeCount getAppCount(boolean cache);

        /**
         * request the information of installed applications.
         *
         * @return the non-system of information of installed applications.
         */
        public TInstalledAppInfo[] query(boolean cache);

        /**
         * This is the listener form of query(boolean cache): results go through ICutListener
         * instead of a returned array.
         */
        public void getInstalledAppInfo(boolean cache, ICutListener listener);

        public TInstalledAppInfo getOne(TInstalledAppInfo appInfo, boolean isHaveCache);

        public TInstalledAppInfo getIcon(TInstalledAppInfo appInfo);

        public int Install(String path, int flag);

        public int UnInstall(String packenameStr);
        /**
         * request the last application in the startup app information.
         *
         * @return the last application information in the startup list of application.
            */
        public TInstalledAppInfo getRunningApp();

        /**
         * Application detailed information.
         *
         * @param packenameStr a specific package name.
         * @return if success, return the SUCCEED, otherwise failed.
         */
        public int showInstalledAppDetails(String packenameStr);

        /**
         * request the Application name and package name.
         *
         * @return array of Application information.
         */
        public TInstalledAppInfo[] getBootApp();

        /**
         * kill one app
         * @param packagename
         */
        public int killBootApp(String packagename);


        /**
         * request the array of browserHistory.
         */
        public TInstalledAppInfo[] getBrowserInfo();

        public int getBrowserhistoryCount();

        public int cleanBrowserHistorySync();
        /**
         * request the cache information that on the system.
         *
         * @return array of cache information.
         */
        public TInstalledAppInfo[] getAllCacheInfoSync();


        /**
         * cleanup the cache information that on the system.
         *
         * @return the result code.
         */
        public int cleanupAllCacheSync();


        /**
         * request the jump to the market and appName.
         *
         * @param appName Jump application name.
         * @return if success return SUCCEED, otherwise failed.
         */
        public int appJump(String appName);

        /**
         *
         * Kill the process of the given package.
         *  @param appPackage  the package name.
         */
        public void KillProcess(String appPackage);

        /**
         *
         * clearAppData through pkg name.
         *
         * @param pkgName package name
         */
        public int clearAppData(String pkgName);

        /**
         * request whether install app from non-google_play.
         * @return true have not google_play. open switch to pay app from non-google_play?
         */
        public boolean isAllowUnMarketInstall(boolean on);

        /**
         * get the default sms app.
         * @return default sms app info.
         */
        public TInstalledAppInfo getDefaultSmsApp();

        /**
         * request to setting default sms app.
         * @param pkgName sms app package.
         * @return if success return SUCCEED. otherwise failed error code.
         */
        public int setSmsDefaultApp(String pkgName);

        /**
         * request whether the app of the given package exists.
         * @return true if it exists.
         */
        public boolean isAppExist(String packageName);
    }
    // end appinstall.

    public interface ISoundsettingAction extends ITargetAction {
        public TSoundsetting getSoundsetting();

        public boolean setSoundsetting(TSoundsetting entity) throws Exception;
    }

    /**
     * IDeviceInfoAction is extends the ITargetAction interface.
     * to process the device information
     */
    public interface IDeviceInfoAction extends ITargetAction {
        public TDeviceInfo getDeviceInfo();
    }

    public interface IDaemonRootAciton extends ITargetAction {
        public TDaemonGetRoot getPhoneRoot();
    }

    // for get the phone daemon version.
    public interface IDaemonAction extends ITargetAction {
        public TDaemon getVersionInfo();
    }

    public interface IFtpAction extends ITargetAction {
        public boolean enabled();

        /**
         * set the file config.
         * @param isFileDataTimeOut whether the file data times out.
         */
        public void setDataTimeOut(boolean isFileDataTimeOut);

        public boolean start(int port, int dataPort,
                             String encoding);

        public void stop();

        public boolean isExistRootDir();

        public String getEncoding();
    }


    /**
     * IDataMemberAction is extends the ITargetAction interface.
     * What is it to do?
     * restore member that include sms/contact/calllog/calenda.
     */
    public interface IDataMemberAction extends ITargetAction {
        public boolean backupMember(TDataMember member, ICutListener listener);

        public int restoreMember(TDataMember member);

        public TDataMember getOne(TDataMember member);

        public void close();
    }

    public interface IStorageInfoAction extends ITargetAction {

        /**
         * The SDCard values are separate bits, so OR-ing EXTERNAL and Internal gives 3, which
         * differs from either alone. They are short, so an int result needs a cast to be stored
         * back as short.
         */
        public static final short SDCard_NONE = 0;
        public static final short SDCard_EXTERNAL = 0x1;
        public static final short SDCard_Internal = 0x2;

        public TStorageInfo getStorageInfo();
    }

    /**
     * Only insert declares IOException. Implementations of update, delete, deletes and deleteAll
     * cannot throw checked exceptions and must report failure through their int result.
     */
    public interface IAlterAction<T extends ITarget>
            extends ITargetAction {

        public int insert(T entity)
                throws IOException;

        public int update(T entity);

        public int delete(T entity);

        public int deletes(T[] entity);

        public int deleteAll();
    }

    public interface IQueryAction<T extends ITarget>
            extends ITargetAction {

        public T[] query();
    }

    public interface ICutQueryAction extends ITargetAction {
        public void query(ICutListener listener);
    }

    /**
     * fill takes a Cursor and returns one T, so a single generic loop can turn cursor rows into
     * any ITarget type.
     */
    public interface ICutQueryListener<T extends ITarget> {

        public Cursor getSingleCursor();

        public T fill(Cursor cursor);
    }

    /**
     * Every query overload taking ICutListener reports through this type. getTimeCount decides how
     * many items each delivery carries, and responseSubGet passes them on with their index and the
     * total.
     */
    public interface ICutListener {

        /**
         *
         * Each time the number of item that needs to return.
         * @return the count.
         */
        public int getTimeCount(int needQryCount);

        /**
         * If sub one is ready.
         * @param index, it is like that source:[0,1,2,3,4,5,6,7,8,9], dest:[0,1,2]
         *               so the index would be 0,1,2
         * @param total total number.
         */
        public void responseSubGet(int index, int total, ITarget[] array);

        public void responseErrorException(int counter);

        public int getOneMax();
    }

    public interface IContactGroupAction extends IAlterAction<TContactGroup>, IQueryAction<TContactGroup> {
        public int getCount();
    }

    public interface IContactAction extends IAlterAction<TRawContact> {

        public static final int ONLY_HEAD = -99;
        public int getCount();

        public TRawContact[] queryNoParam(boolean withoutHeadBitmap);

        public TRawContact getOne(TRawContact param);

        public TRawContact getOne_OnlyHead(TRawContact contact);

        public void query(ICutListener listener, boolean include_headBitmap);

        TAccount[] queryAccount();
    }

    public interface ISMSAction
            extends IAlterAction<TSMS> {

        /**
         * Here 0 marks failure, the reverse of IFileAction, where SUCCEED is also 0.
         */
        public static final int SMS_OPREATE_FAILED = 0;

        public int getCount();

        public TSMS[] querySms_TypeNoParam(int mType);

        public TSMS[] querySms_ThreadNoParam(SmsThread param);

        public void querySms_Type(ICutListener listener, int type);

        public void querySms_Thread(ICutListener listener, SmsThread param);

        public TSMS sendSms(TSMS sms);

        public String queryThreadIdByNumber(String number);

        public String addThread(String number);

        public SmsThread[] queryThreadNoParam();

        public List<ITarget> ApplyBatch(ITarget[] targets);

        public int deleteThread(SmsThread thread);

        public void queryThread(ICutListener listener);

        public int updateReadState(TSMS sms);

        public TSMS queryReceivedSMS(TSMS sms);

        public TSMS queryReceivedSMSByTime(TSMS sms);

        public String getErrorMsg(int code);

        public boolean isDefaultSmsApp();

        public boolean moveMessageToFolder(Uri messageUri, int folder, int error);

        public int getMMSCount();

        public long getMMSSize();

        public TSMS[] queryMms(String mmsId);

        public TSMS[] getReceivedSms(Intent intent);

        public boolean sendSMS(TSMS sms, ISmsSentListener listener);

        /**
         * show the phone send sms status
         * @param uri send sms uri.
         * @return phone send sms info.
         */
        public TSMS querySendSms(Uri uri);

        SmsThread querySingleThread(SmsThread thread);
    }

    //发送
    public interface ISmsSentListener {
        /**
         * Any code keyed on these strings must use the exact values. Changing one breaks matching
         * with code still using the old text.
         */
        public static final String SMS_SEND_ACTION = "mobilego.sms_sent_received_action";
        public static final String SMS_SEND_URI = "sms_uri";

        public void registerReceiver(String flag);
    }

    /**
     * This combines IAlterAction and IQueryAction for TAlarmClock and adds no methods, as do
     * IBookmarkAction, IPlaylistAction, IBlockedAction and ILocationAction below.
     */
    public interface IAlarmClockAction
            extends IAlterAction<TAlarmClock>,
            IQueryAction<TAlarmClock> {
    }

    public interface IBookmarkAction
            extends IAlterAction<TBookmark>,
            IQueryAction<TBookmark> {

    }

    public interface IPlaylistAction
            extends IAlterAction<TPlaylist>,
            IQueryAction<TPlaylist> {

    }

    public interface IBlockedAction
            extends IAlterAction<TBlocked>,
            IQueryAction<TBlocked> {
    }

    public interface ILocationAction
            extends IAlterAction<TLocation>, IQueryAction<TLocation> {

    }

    /**
     * This inherits query() from IQueryAction and adds query(ICutListener) returning boolean.
     * ICutQueryAction declares the same parameters with void, so ICalendarAction cannot also
     * extend it without a conflicting return type.
     */
    public interface ICalendarAction
            extends IAlterAction<CalendarEvent>, IQueryAction<CalendarEvent> {

        /**
         * 查询所有的日历事件
         */
        public boolean query(ICutListener listener);

        /**
         * 获取日历事件数量
         *
         * @return 日历事件的数量
         */
        public int getCount();
    }

    public interface IMirrorAction extends ITargetAction {
        public void setScreenWakeLock(boolean enabled);

        public void adjustScreenBrightness(boolean enabled);
    }
}
