/*
 * Flattens an Android Notification into an ITarget.TNotify record of ticker, package, flags, time
 * and texts. On newer platforms the texts come from the notification's extras bundle. On older
 * ones they are pulled by reflection from the setText actions of its RemoteViews. Any exception is
 * printed and makes the whole result null.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class NotifyManager implements ITargetAction.INotifyAction {
	private Context context;

	public NotifyManager(Context context) {
		this.context = context;
	}

	@Override
	public ITarget.TNotify getNotifyInfo(Notification notify) {
		try {
			ITarget.TNotify info = new ITarget.TNotify();
			info.tickerText = notify.tickerText != null ? notify.tickerText
					.toString() : null;
			// notifications built with Notification.Builder have no contentView
			info.pckName = notify.contentView != null ? notify.contentView.getPackage() : null;
			info.flags = notify.flags;
			info.time = notify.when;

			// From this level up, the texts come from extras; a notification without extras keeps
			// only ticker, package, flags and time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Bundle extras = notify.extras;
				if (extras != null) {
					// the texts are CharSequences, the lines a CharSequence array
					info.title = text(extras, Notification.EXTRA_TITLE);
					info.text = text(extras, Notification.EXTRA_TEXT);
					info.subText = text(extras, Notification.EXTRA_SUB_TEXT);
					info.summaryText = text(extras, Notification.EXTRA_SUMMARY_TEXT);
					CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
					info.textLines = lines != null ? TextUtils.join("\n", lines) : null;
				}
			} else {
				// Older platforms: read the texts from the RemoteViews actions via reflection
				RemoteViews contentView = notify.contentView;
				Class<?> secretClass = contentView.getClass();
				// Relies on private field names of RemoteViews and its actions; a missing field, a
				// null contentView or a non-String text value throws, and the method returns null.
				Field actionsField = secretClass.getDeclaredField("mActions");

				actionsField.setAccessible(true);

				ArrayList<Object> actions = (ArrayList<Object>) actionsField
						.get(contentView);
				StringBuilder sb = new StringBuilder();
				for (Object action : actions) {
					Class<?> c = action.getClass();
					Field methodName = c.getDeclaredField("methodName");
					methodName.setAccessible(true);
					String name = (String) methodName.get(action);
					// Only setText actions are kept, each followed by a semicolon, so labels "A"
					// and "B" give "A;B;".
					if (name.equalsIgnoreCase("setText")) {
						Field value = c.getDeclaredField("value");
						value.setAccessible(true);
						sb.append((String) value.get(action));
						sb.append(";");
					}
				}
				info.textLines = sb.toString();
			}
			return info;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Converts a CharSequence extra to a String, keeping null for a missing key.
	 */
	private static String text(Bundle extras, String key) {
		CharSequence value = extras.getCharSequence(key);
		return value != null ? value.toString() : null;
	}
}
