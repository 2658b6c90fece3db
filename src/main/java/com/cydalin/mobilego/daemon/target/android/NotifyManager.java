package com.cydalin.mobilego.daemon.target.android;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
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
			info.pckName = notify.contentView.getPackage();
			info.flags = notify.flags;
			info.time = notify.when;

			if (Build.VERSION.SDK_INT >= 18) {
				Bundle extras = notify.extras;
				if (extras != null) {
					// getString yields null for keys whose values are not Strings.
					info.title = extras.getString(Notification.EXTRA_TITLE);
					info.text = extras.getString(Notification.EXTRA_TEXT);
					info.subText = extras.getString(Notification.EXTRA_SUB_TEXT);
					info.summaryText = extras
							.getString(Notification.EXTRA_SUMMARY_TEXT);
					info.textLines = extras.getString(Notification.EXTRA_TEXT_LINES);
				}
			} else {
				// Older platforms: read the texts from the RemoteViews actions via reflection
				RemoteViews contentView = notify.contentView;
				Class<?> secretClass = contentView.getClass();
				// The private fields mActions, methodName and value are read reflectively. If any
				// is absent, this throws and null is returned.
				Field outerFields = secretClass.getDeclaredField("mActions");

				outerFields.setAccessible(true);

				ArrayList<Object> actions = (ArrayList<Object>) outerFields
						.get(contentView);
				StringBuilder sb = new StringBuilder();
				for (Object action : actions) {
					Class<?> c = action.getClass();
					Field methodName = c.getDeclaredField("methodName");
					methodName.setAccessible(true);
					String name = (String) methodName.get(action);
					// Only setText values are kept, each followed by ";", e.g. "Title;Body;". A
					// non-String value makes the whole result null.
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
}
