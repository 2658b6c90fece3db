/*
 * Handles calendar-typed commands through the calendar-account provider. A get lists every event
 * the provider returns, and a set adds one event or removes one or all of them. A set that changes
 * nothing throws instead of replying.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

public class CalendarAccountCmdManager extends TargetCmdManager {

	public CalendarAccountCmdManager(Context context) {
		super(context);
	}

	@Override
	protected TargetType getTargetType() {
		return TargetType.calendar;
	}

	private ITargetAction.ICalendarAction getTargetMgr() {
		return this.targetProvider.getCalendarAccountProvider();
	}

	@Override
	protected void reponseGet(ICmd cmd) {
		ITargetAction.ICalendarAction mgr = getTargetMgr();
		ITarget.CalendarEvent[] dest = mgr.query();
		responseGet(cmd, getTargetType(), dest);
	}

	@Override
	protected void reponseSet(ICmd cmd, QueryElement qns, Action action)
			throws Exception {
		ITargetAction.ICalendarAction mgr = getTargetMgr();
		int changeCount = 0;
		ITarget.CalendarEvent event = (ITarget.CalendarEvent) qns.getFirstTarget();
		switch (action) {
		case add:
			changeCount = mgr.insert(event);
			if (changeCount > 0) {
				// On a successful insert the reply carries cloneIds() of the request's event
				// rather than the event object itself.
				ITarget.CalendarEvent received = event.cloneIds();
				responseGet(cmd, getTargetType(), received);
				return;
			}
			break;
		case remove:
			// A remove with no target deletes every entry. Either way a count of 0 or less reaches
			// the throw below, so a delete-all on an empty store fails.
			if (event == null) {
				changeCount = mgr.deleteAll();
			} else {
				changeCount = mgr.delete(event);
			}
			break;
		default:
			break;
		}
		if (changeCount <= 0) {
			throw new UnsupportedOperationException("set nothing");
		}
		responseSetSuccess(cmd, getTargetType());
	}
}
