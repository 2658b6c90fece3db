package com.cydalin.mobilego;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.cydalin.mobilego.daemon.cmd.target.NotifyCmdManager;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.android.NotifyManager;
import com.cydalin.mobilego.daemon.util.TLog;

/**
 * The notification listener the user enables on the phone. Each posted notification goes to the
 * daemon's NotifyCmdManager as a NotifyData extra; connecting and disconnecting tell it that
 * listening started or stopped.
 */
public class NotificationFetcherService extends NotificationListenerService {

	@Override
	public void onListenerConnected() {
		send(new Intent(NotifyCmdManager.NOTIFY_SERVICE_START));
	}

	@Override
	public void onListenerDisconnected() {
		send(new Intent(NotifyCmdManager.NOTIFY_SERVICE_STOP));
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		ITarget.TNotify data = new NotifyManager(this).getNotifyInfo(sbn.getNotification());
		if (data == null) {
			TLog.e("NotificationFetcherService: no info from " + sbn.getPackageName());
			return;
		}
		if (data.pckName == null) {
			data.pckName = sbn.getPackageName();
		}
		send(new Intent(NotifyCmdManager.NOTIFY_SERVICE).putExtra("NotifyData", data));
	}

	// only this app's daemon receives what the notifications say
	private void send(Intent intent) {
		sendBroadcast(intent.setPackage(getPackageName()));
	}
}
