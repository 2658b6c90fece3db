/*
 * Lazily builds and caches one manager per kind of device data. Each getter creates its manager on
 * the first call and returns that same instance afterwards, so any state a manager keeps lasts as
 * long as this provider. Every manager except the FTP one receives the Context given to the
 * constructor, and the installed-app, file and root managers also receive the CmdManager. The
 * wallpaper manager comes from WallpaperFactory rather than from a constructor. The audio, video
 * and image managers are nested classes of MediaItemManager.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.CmdManager;
import com.cydalin.mobilego.daemon.target.IFileAction;
import com.cydalin.mobilego.daemon.target.ITargetAction;
import com.cydalin.mobilego.daemon.target.android.struct.ITargetProvider;

public class TargetProvider implements ITargetProvider {
	private ITargetAction.IDeviceInfoAction devMgr;
	private ITargetAction.IDaemonAction daemonMgr;
	private ITargetAction.IStorageInfoAction storageMgr;
	private ITargetAction.IContactAction contactMgr;
	private ITargetAction.IContactGroupAction cgMgr;
	private ITargetAction.ISMSAction smsMgr;
	/**
	 * Two separately cached instances of one interface: calMgr gets a CalendarManager,
	 * calAccountMgr a CalendarAccountManager.
	 */
	private ITargetAction.ICalendarAction calMgr, calAccountMgr;
	private ITargetAction.ICallLogAction logMgr;
	private ITargetAction.ICallAction callMgr;
	private ITargetAction.IInstalledAppInfoAction iAppMgr;
	private IFileAction fileMgr;

	private MediaScanner mediaScanner;
	private ITargetAction.IAudioAction audioMgr;
	private ITargetAction.IVideoAction videoMgr;
	private ITargetAction.IImageAction imageMgr;
	private ITargetAction.IPlaylistAction playlistMgr;
	private ITargetAction.IFileOffsetAction fileOffsetMgr;
	private ITargetAction.IWallpaperAction wallpaperMgr;
	private ITargetAction.ISoundsettingAction soundsettingMgr;
	private ITargetAction.IDataMemberAction dataMemberAction;
	private ITargetAction.IMediaThumbnail thumbnailProvider;
	/**
	 * Package-private rather than private, so other classes in this package can read it.
	 */
	CmdManager mCmdMgr;
	private ITargetAction.IDaemonRootAciton daemonRootMgr;
	private ITargetAction.IFtpAction ftpAction;
	private Context context;
	private ITargetAction.INotifyAction notifyAction;
	private ITargetAction.IImeAction imeAction;
	private ITargetAction.IMirrorAction mirrorAction;
	/**
	 * These four fields use concrete classes; their getters still hand them out as ITargetAction
	 * interfaces.
	 */
	private BookmarkManager bookmarkMgr;
	private AlarmClockManager alarmclockMgr;
	private BlockedManager blockedMgr;
	private LocationManager locationMgr;

	/**
	 * Only stores the arguments. No manager exists until its getter is first called, so a data
	 * kind that is never requested costs nothing.
	 */
	public TargetProvider(Context con, CmdManager cmdMgr) {
		this.context = con;
		this.mCmdMgr = cmdMgr;
	}

	@Override
	public ITargetAction.IDeviceInfoAction getDeviceInfoProvider() {
		if (devMgr == null)
			devMgr = new DeviceInfoManager(context);
		return devMgr;
	}

	@Override
	public ITargetAction.IDaemonAction getDaemonManager() {
		if (daemonMgr == null)
			daemonMgr = new DaemonManager(context);
		return daemonMgr;
	}

	@Override
	public ITargetAction.IStorageInfoAction getStorageInfoProvider() {
		if (storageMgr == null)
			storageMgr = new StorageInfoManager(this.context);
		return storageMgr;
	}

	@Override
	public ITargetAction.IContactAction getContactProvider() {
		if (contactMgr == null) {
			contactMgr = new ContactManager(context);
		}
		return contactMgr;
	}

	@Override
	public ITargetAction.IContactGroupAction getContactGroupProvider() {
		if (cgMgr == null)
			cgMgr = new ContactGroupManager(context);
		return cgMgr;
	}

	@Override
	public ITargetAction.ISMSAction getSMSProvider() {
		if (smsMgr == null)
			smsMgr = new SMSManager(context);
		return smsMgr;
	}

	@Override
	public ITargetAction.ICalendarAction getCalendarProvider() {
		if (calMgr == null) {
			calMgr = new CalendarManager(this.context);
		}
		return calMgr;
	}

	@Override
	public ITargetAction.ICalendarAction getCalendarAccountProvider() {
		if (calAccountMgr == null)
			calAccountMgr = new CalendarAccountManager(context);
		return calAccountMgr;
	}

	@Override
	public ITargetAction.ICallLogAction getCallLogProvider() {
		if (logMgr == null)
			logMgr = new CallLogManager(context);
		return logMgr;
	}

	@Override
	public ITargetAction.ICallAction getCallProvider() {
		if (callMgr == null)
			callMgr = new CallManager(context);
		return callMgr;
	}

	@Override
	public ITargetAction.IInstalledAppInfoAction getInstalledAppInfoProvider() {
		// Needs mCmdMgr as well as the context, as do the file and root managers.
		if (iAppMgr == null)
			iAppMgr = new InstalledAppInfoManager(context, this.mCmdMgr);
		return iAppMgr;
	}

	@Override
	public IFileAction getFileProvider() {
		if (fileMgr == null)
			fileMgr = new FileManager(context, this.mCmdMgr);
		return fileMgr;
	}

	@Override
	public MediaScanner getMediaScannerProvider() {
		if (mediaScanner == null) {
			mediaScanner = new MediaScanner(this.context);
		}
		return mediaScanner;
	}

	@Override
	public ITargetAction.IAudioAction getAudioProvider() {
		// Audio, video and image each cache their own MediaItemManager nested-class instance.
		if (audioMgr == null)
			audioMgr = new MediaItemManager.AudioManager(context);
		return audioMgr;
	}

	@Override
	public ITargetAction.IVideoAction getVideoProvider() {
		if (videoMgr == null)
			videoMgr = new MediaItemManager.VideoManager(context);
		return videoMgr;
	}

	@Override
	public ITargetAction.IImageAction getImageProvider() {
		if (imageMgr == null)
			imageMgr = new MediaItemManager.ImageManager(context);
		return imageMgr;
	}

	@Override
	public ITargetAction.IPlaylistAction getPlaylistProvider() {
		if (playlistMgr == null)
			playlistMgr = new PlaylistManager(context);
		return playlistMgr;
	}

	@Override
	public ITargetAction.IFileOffsetAction getFileOffsetProvider() {
		if (fileOffsetMgr == null)
			fileOffsetMgr = new FileOffsetManager(context);
		return fileOffsetMgr;
	}

	@Override
	public ITargetAction.IWallpaperAction getWallpaperProvider() {
		if(wallpaperMgr == null){
			// The factory builds a new TWallpaperManager on each call; caching it here keeps one
			// per provider.
			wallpaperMgr = WallpaperFactory.getTWallpaperManager(context);
		}
		return wallpaperMgr;
	}

	@Override
	public ITargetAction.ISoundsettingAction getSoundsettingProvider() {
		if (soundsettingMgr == null) {
			soundsettingMgr = new SoundsettingManager(context);
		}
		return soundsettingMgr;
	}

	@Override
	public ITargetAction.IDataMemberAction getDataMemberProvider() {
		if (dataMemberAction == null) {
			dataMemberAction = new DataMemberManager(context);
		}
		return dataMemberAction;
	}

	@Override
	public ITargetAction.IMediaThumbnail getThumbnailProvider() {
		if (thumbnailProvider == null) {
			thumbnailProvider = new MediaThumbnail(context);
		}
		return thumbnailProvider;
	}

	@Override
	public ITargetAction.IDaemonRootAciton getDaemonRootManager() {
		if (daemonRootMgr == null)
			daemonRootMgr = new DaemonRootManager(context, this.mCmdMgr);
		return daemonRootMgr;
	}

	@Override
	public ITargetAction.IFtpAction getFtpProvider() {
		// The only manager built without the context.
		if (ftpAction == null)
			ftpAction = new FtpManager();
		return ftpAction;
	}

	@Override
	public ITargetAction.INotifyAction getNotifyProvider() {
		if(notifyAction == null){
			notifyAction = new NotifyManager(context);
		}
		return notifyAction;
	}

	@Override
	public ITargetAction.IImeAction getImeProvider() {
		if(imeAction ==null){
			imeAction = new ImeManager(context);
		}
		return imeAction;
	}

	@Override
	public ITargetAction.IMirrorAction getMirrorProvider() {
		if(mirrorAction==null){
			mirrorAction = new MirrorManager(context);
		}
		return mirrorAction;
	}

	@Override
	public ITargetAction.IBookmarkAction getBookmarkProvider() {
		if(bookmarkMgr==null){
			bookmarkMgr = new BookmarkManager(context);
		}
		return bookmarkMgr;
	}

	@Override
	public ITargetAction.IAlarmClockAction getAlarmClockProvider() {
		if(alarmclockMgr==null){
			alarmclockMgr = new AlarmClockManager(context);
		}
		return alarmclockMgr;
	}

	@Override
	public ITargetAction.IBlockedAction getBlockedProvider() {
		if(blockedMgr==null){
			blockedMgr=new BlockedManager(context);
		}
		return blockedMgr;
	}

	@Override
	public ITargetAction.ILocationAction getLocationProvider() {
		if(locationMgr==null){
			locationMgr=new LocationManager(context);
		}
		return locationMgr;
	}
}
