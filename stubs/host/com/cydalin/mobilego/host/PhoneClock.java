// Stand-in (test host only): the phone's clock app. Robolectric only records the activities it is
// asked to start; on the phone the clock app takes each AlarmClock.ACTION_SET_ALARM and sets that
// alarm clock, which AlarmManager then reports as the next alarm when it is due first.
package com.cydalin.mobilego.host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.AlarmClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Calendar;

@Implements(Instrumentation.class)
public class PhoneClock extends ShadowInstrumentation {
    @Implementation
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            Activity target, Intent intent, int requestCode, Bundle options) {
        Instrumentation.ActivityResult result = super.execStartActivity(who, contextThread, token, target, intent,
                requestCode, options);
        if (AlarmClock.ACTION_SET_ALARM.equals(intent.getAction())) {
            // the next time at the intent's hour and minutes; one alarm per time of day
            Calendar at = Calendar.getInstance();
            at.set(Calendar.HOUR_OF_DAY, intent.getIntExtra(AlarmClock.EXTRA_HOUR, 0));
            at.set(Calendar.MINUTE, intent.getIntExtra(AlarmClock.EXTRA_MINUTES, 0));
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);
            if (!at.after(Calendar.getInstance()))
                at.add(Calendar.DAY_OF_YEAR, 1);
            PendingIntent ring = PendingIntent.getBroadcast(who, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE),
                    new Intent(AlarmClock.ACTION_SHOW_ALARMS), PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) who.getSystemService(Context.ALARM_SERVICE)).setAlarmClock(
                    new AlarmManager.AlarmClockInfo(at.getTimeInMillis(), null), ring);
        }
        return result;
    }
}
