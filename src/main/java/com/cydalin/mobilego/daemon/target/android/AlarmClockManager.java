package com.cydalin.mobilego.daemon.target.android;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;

import com.cydalin.mobilego.daemon.target.ITarget.TAlarmClock;
import com.cydalin.mobilego.daemon.target.ITargetAction.IAlarmClockAction;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Alarms through the platform's public means: adding one asks the clock app with
 * AlarmClock.ACTION_SET_ALARM, and the only alarm the platform reports is the next one due.
 * Alarms cannot be changed or removed from here.
 */
public class AlarmClockManager extends TargetAction implements IAlarmClockAction {

	public AlarmClockManager(Context context) {
		super(context);
	}

	/**
	 * The next alarm clock that will ring, or none. Only its hour and minutes are known.
	 */
	@Override
	public TAlarmClock[] query() {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		AlarmManager.AlarmClockInfo next = am.getNextAlarmClock();
		if (next == null) {
			return new TAlarmClock[0];
		}
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(next.getTriggerTime());
		TAlarmClock alarm = new TAlarmClock();
		alarm.EXTRA_HOUR = String.valueOf(time.get(Calendar.HOUR_OF_DAY));
		alarm.EXTRA_MINUTES = String.valueOf(time.get(Calendar.MINUTE));
		return new TAlarmClock[] { alarm };
	}

	/**
	 * Hands the alarm to the clock app; 1 once the request is sent.
	 */
	@Override
	public int insert(TAlarmClock alarm) {
		Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (alarm.EXTRA_MESSAGE != null)
			intent.putExtra(AlarmClock.EXTRA_MESSAGE, alarm.EXTRA_MESSAGE);
		if (alarm.EXTRA_HOUR != null)
			intent.putExtra(AlarmClock.EXTRA_HOUR, Integer.parseInt(alarm.EXTRA_HOUR.trim()));
		if (alarm.EXTRA_MINUTES != null)
			intent.putExtra(AlarmClock.EXTRA_MINUTES, Integer.parseInt(alarm.EXTRA_MINUTES.trim()));
		if (alarm.VALUE_RINGTONE_SILENT) {
			intent.putExtra(AlarmClock.EXTRA_RINGTONE, AlarmClock.VALUE_RINGTONE_SILENT);
		} else if (alarm.EXTRA_RINGTONE != null) {
			intent.putExtra(AlarmClock.EXTRA_RINGTONE, alarm.EXTRA_RINGTONE);
		}
		intent.putExtra(AlarmClock.EXTRA_VIBRATE, alarm.EXTRA_VIBRATE);
		if (alarm.DAYS != null && !alarm.DAYS.isEmpty())
			intent.putIntegerArrayListExtra(AlarmClock.EXTRA_DAYS,
					new ArrayList<Integer>(alarm.DAYS));
		context.startActivity(intent);
		return 1;
	}

	@Override
	public int update(TAlarmClock alarm) {
		return 0;
	}

	@Override
	public int delete(TAlarmClock alarm) {
		return 0;
	}

	@Override
	public int deletes(TAlarmClock[] alarms) {
		return 0;
	}

	@Override
	public int deleteAll() {
		return 0;
	}
}
