package com.cydalin.mobilego.daemon.util;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

/**
 * The notification listener of this app: whether the user has enabled it, and the settings page
 * where that is done.
 */
public class NotifyUtil {

    /**
     * True when this package's notification listener is among the enabled ones.
     */
    public static boolean isListenServiceRunning(Context context) {
        return NotificationManagerCompat.getEnabledListenerPackages(context)
                .contains(context.getPackageName());
    }

    /**
     * Opens the notification access settings on the phone.
     */
    public static void servicePageJump(Context context) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
