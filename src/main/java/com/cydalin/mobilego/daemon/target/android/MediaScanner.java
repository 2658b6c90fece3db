/*
 * Scans a batch of files through the system media scanner one at a time, with a timeout per file.
 * scanFile replaces the queue with the new items, adjusting sdcard paths for the platform version,
 * and reconnects. Once connected, next() sends the head item to the scanner and arms a timeout.
 * Either onScanCompleted or the timeout removes the head, reports success or error to the
 * ScannerAction, and calls next() again. When the queue empties, the connection is dropped and the
 * timer thread cancelled. The queue is shared by the caller, the scanner callback and the timer
 * thread, and is guarded by locking on the list.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.cydalin.mobilego.daemon.target.ITargetAction;
import com.cydalin.mobilego.daemon.target.android.struct.TMediaScannerItem;
import com.cydalin.mobilego.daemon.util.TLog;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class MediaScanner implements ITargetAction {
	private static final String TAG = "MediaScanner";
	
	/**
	 * Per-file timeout in milliseconds: 10000 is 10 seconds.
	 */
	private static final int RESTART_TIME = 10000;
	private static final String EXTERNAL_SDCARD_MNT = "/mnt";
	private static final String EXTERNAL_SDCARD = "/sdcard/";

	private Timer reStartTimer;
	private TimerTask timerTask;

	private ScannerAction scannerAction;

	private LinkedList<TMediaScannerItem> scannerList;
	private MediaScannerConnection connection;
	private MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {

		@Override
		public void onMediaScannerConnected() {
			next();
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			// The pending timeout is cancelled first so it cannot also remove and fail the next
			// item.
			stopTimerTask();
			TMediaScannerItem item;

			synchronized (scannerList) {
				// The queue head is taken as the finished item; the reported path is not compared
				// with it.
				item = scannerList.poll();
			}

			if (item != null && scannerAction != null) {
				scannerAction.onOneCompleted(item, uri);
			}
			next();
		}
	};

	public ScannerAction getScannerAction() {
		return scannerAction;
	}

	public void setScannerAction(ScannerAction scannerAction) {
		this.scannerAction = scannerAction;
	}

	public interface ScannerAction {
		public void onOneCompleted(TMediaScannerItem item, Uri uri);

		public void onOneError(TMediaScannerItem item);
	}

	public MediaScanner(Context context) {
		connection = new MediaScannerConnection(context, client);
	}

	public void scanFile(TMediaScannerItem[] files) {
		if (scannerList == null) {
			scannerList = new LinkedList<TMediaScannerItem>();
		}
		// Clearing drops any items still pending from an earlier batch.
		scannerList.clear();
		synchronized (scannerList) {

			// From Froyo (API 8) on, paths under /sdcard/ get /mnt prefixed; on older versions a
			// leading /mnt/sdcard/ loses its /mnt.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				for (TMediaScannerItem item : files) {
					checkSdCardForFroyo(item);
					checkPathIgnoreCase(item);
					scannerList.offer(item);
				}
			} else {
				for (TMediaScannerItem item : files) {
					checkPathIgnoreCase(item);
					checkSdCardForEclair(item);
					scannerList.offer(item);
				}
			}
		}
		TLog.d("mediaScanner.isConnected :" + connection.isConnected());
		// Disconnecting first makes the following connect fire onMediaScannerConnected again,
		// which starts the queue through next(). An empty batch never connects, so no callbacks
		// follow.
		if (connection.isConnected()) {
			connection.disconnect();
		}
		if (!scannerList.isEmpty()) {
			connection.connect();
		}
	}

	/** 检查sd卡路径 */
	private void checkSdCardForFroyo(TMediaScannerItem file) {
		String path = file.getPath();
		Log.e(TAG, file.getPath());
		// Example: "/sdcard/DCIM/a.jpg" splits into "/sdcard/DCIM/" and "a.jpg", then becomes
		// "/mnt/sdcard/DCIM/a.jpg". A path without "/" keeps an empty directory and stays
		// unchanged.
		String filename = path.substring(path.lastIndexOf("/") + 1);
		
		path = path.substring(0, path.lastIndexOf("/") + 1);
		if (path.startsWith(EXTERNAL_SDCARD)) {
			path = EXTERNAL_SDCARD_MNT + path;
		}
		path = path + filename;
		file.setPath(path);
	}
	private void checkSdCardForEclair(TMediaScannerItem file) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			String path = file.getPath();
			// The prefix check ignores case, but the path keeps its own case. Example:
			// "/mnt/sdcard/x.mp3" becomes "/sdcard/x.mp3" after dropping the first 4 characters.
			if (path.toLowerCase().startsWith(EXTERNAL_SDCARD_MNT + "/sdcard/")) {
				path = path.substring(4);
			}
			file.setPath(path);
		}
	}

	private void checkPathIgnoreCase(TMediaScannerItem file) {
		String path = file.getPath();
		file.setPath(path);
	}

	private void next() {
		TMediaScannerItem item;
		synchronized (scannerList) {
			item = scannerList.peek();
		}

		// An empty queue ends the batch: the scanner is released and the timer thread stopped, to
		// be recreated by the next scan.
		if (item == null) {
			if (connection.isConnected()) {
				connection.disconnect();
			}

			if (reStartTimer != null) {
				reStartTimer.cancel();
				reStartTimer.purge();
				reStartTimer = null;
			}
		} else {
			String path = item.getPath();
			if (path != null) {
				TLog.d("mediaScanner.next " + path);
				// The timeout is armed even when no scan could be sent, so an unsent item is
				// removed as an error after 10 seconds.
				if (connection.isConnected())
					connection.scanFile(path, item.getMimeType());
				startTimerTask(RESTART_TIME);
			}
		}
	}

	private void startTimerTask(int milliseconds) {
		if (reStartTimer == null) {
			// A daemon timer thread, so it does not keep the process alive.
			reStartTimer = new Timer("reStartMediaScanner", true);
		}

		// A timeout still pending (a scan started anew) is cancelled, or it would fail the new head.
		stopTimerTask();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				TLog.d("MediaScanner TimeOut");
				// The task cancels itself on its first run, so the huge period below never
				// produces a repeat.
				stopTimerTask();

				TMediaScannerItem item;
				synchronized (scannerList) {
					item = scannerList.poll();
				}

				if (item != null && scannerAction != null) {
					scannerAction.onOneError(item);
				}
				next();
			}

		};

		reStartTimer.schedule(timerTask, milliseconds, Integer.MAX_VALUE);
	}

	private void stopTimerTask() {
		// Does nothing when no timeout is pending.
		if (timerTask == null)
			return;

		timerTask.cancel();
		timerTask = null;
	}
}
