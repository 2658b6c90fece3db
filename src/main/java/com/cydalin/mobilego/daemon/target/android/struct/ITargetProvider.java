/*
 * Declares the accessors through which the daemon reaches each kind of device data or service:
 * contacts, messages, media, files, calendars, calls, settings, mirroring and more. Each getter
 * returns the action object for one area, and callers then invoke that object's own operations. No
 * state or call order is defined here.
 */
package com.cydalin.mobilego.daemon.target.android.struct;

import com.cydalin.mobilego.daemon.target.IFileAction;
import com.cydalin.mobilego.daemon.target.ITargetAction;
import com.cydalin.mobilego.daemon.target.android.MediaScanner;

public interface ITargetProvider {
	public ITargetAction.IContactAction getContactProvider();

	public ITargetAction.ISMSAction getSMSProvider();

	public ITargetAction.IImageAction getImageProvider();

	public ITargetAction.IAudioAction getAudioProvider();

	public ITargetAction.IVideoAction getVideoProvider();

	public ITargetAction.IWallpaperAction getWallpaperProvider();

	public ITargetAction.IPlaylistAction getPlaylistProvider();

	public IFileAction getFileProvider();

	public ITargetAction.IBookmarkAction getBookmarkProvider();

	public ITargetAction.ICallLogAction getCallLogProvider();

	public ITargetAction.IStorageInfoAction getStorageInfoProvider();

	public ITargetAction.ICalendarAction getCalendarProvider();

	/**
	 * Returns the same action type as getCalendarProvider, so the two accessors are told apart
	 * only by which object an implementation returns.
	 */
	public ITargetAction.ICalendarAction getCalendarAccountProvider();

	public ITargetAction.IContactGroupAction getContactGroupProvider();

	public ITargetAction.IInstalledAppInfoAction getInstalledAppInfoProvider();

	public ITargetAction.INotifyAction getNotifyProvider();

	public ITargetAction.ISoundsettingAction getSoundsettingProvider();

	public ITargetAction.IAlarmClockAction getAlarmClockProvider();

	public ITargetAction.ILocationAction getLocationProvider();

	public ITargetAction.IMirrorAction getMirrorProvider();
	
	public ITargetAction.IDaemonAction getDaemonManager();
	
	public ITargetAction.IDaemonRootAciton getDaemonRootManager();
	
	public ITargetAction.IImeAction getImeProvider();
	
	public ITargetAction.IDeviceInfoAction getDeviceInfoProvider();
	
	/**
	 * Unlike the other accessors, this one returns the concrete MediaScanner class rather than an
	 * action interface.
	 */
	public MediaScanner getMediaScannerProvider();
	
	public ITargetAction.IBlockedAction getBlockedProvider();
	
	public ITargetAction.ICallAction getCallProvider();
	
	public ITargetAction.IFileOffsetAction getFileOffsetProvider();
	
	public ITargetAction.IFtpAction getFtpProvider();
	
	public ITargetAction.IMediaThumbnail getThumbnailProvider();
	
	public ITargetAction.IDataMemberAction getDataMemberProvider();
	
}
