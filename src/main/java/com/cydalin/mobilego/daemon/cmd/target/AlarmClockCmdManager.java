/*
 * Answers alarm-clock commands by delegating to the alarm-clock provider reached through the
 * inherited targetProvider. A get returns every alarm that the provider's query yields. A set
 * supports only adding one alarm, and on success it echoes the request's own alarm back.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

public class AlarmClockCmdManager extends TargetCmdManager {

	public AlarmClockCmdManager(Context context) {
		super(context);
	}

	@Override
	protected TargetType getTargetType() {
		return TargetType.alarmclock;
	}

	private ITargetAction.IAlarmClockAction getTargetMgr() {
		return this.targetProvider.getAlarmClockProvider();
	}

	@Override
	public void reponseGet(ICmd cmd) throws Exception {
		ITargetAction.IAlarmClockAction mgr = getTargetMgr();
		ITarget.TAlarmClock[] dest = mgr.query();
		responseGet(cmd, getTargetType(), dest);
	}

	@Override
	public void reponseSet(ICmd cmd, QueryElement qns, Action action)
			throws Exception {
		ITargetAction.IAlarmClockAction mgr = getTargetMgr();
		int changeCount = 0;
		// Only the first target in the request is used; any action other than add leaves
		// changeCount at 0 and so ends in the exception below.
		ITarget.TAlarmClock alarmClock = (ITarget.TAlarmClock) qns.getFirstTarget();
		switch (action) {
		case add:
			changeCount = mgr.insert(alarmClock);
			break;
		default:
			break;
		}
		if (changeCount <= 0) {
			throw new UnsupportedOperationException("set nothing");
		}
		responseGet(cmd, getTargetType(), alarmClock);
	}
}
