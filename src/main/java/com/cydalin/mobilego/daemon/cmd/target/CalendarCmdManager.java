/*
 * Answers event commands through the calendar provider. A get picks one of three answers in order:
 * the count alone when the execute action is length, a cut query through a CutListener when the
 * request's param gives a positive one-max, or else the full event list. A set adds, updates or
 * removes events and throws when nothing changed.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ExeActionElement;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

public class CalendarCmdManager extends TargetCmdManager {

	public CalendarCmdManager(Context context) {
		super(context);
	}

	@Override
	protected TargetType getTargetType() {
		return TargetType.event;
	}

	private ITargetAction.ICalendarAction getTargetMgr() {
		return this.targetProvider.getCalendarProvider();
	}

	@Override
	protected void reponseGet(ICmd cmd) {
		ITargetAction.ICalendarAction mgr = getTargetMgr();
		QueryElement qns = (QueryElement) cmd.getNS();
		ExeActionElement exeElement = qns.getExeActionElement();
		if (exeElement != null) {
			Action action = exeElement.getExeAction();
			switch (action) {
			case length://return length only
				int len = mgr.getCount();
				responseLength(cmd, getTargetType(), len);
				return;
			default:
				break;
			}
		}
		String param = qns.getParam();
		if (param != null) {
			// A param whose one-max is 0 or less does not stop the request; it falls through to
			// the full query below.
			IQCutParam cutParam = IQCutParam.fromParam(param);
			int max = cutParam.getOneMax();
			if (max > 0) {
				// Only when the listener-based query returns false is an empty event array sent
				// from here; a true result sends nothing more from this method.
				if (!mgr.query(new CutListener(cmd, cutParam))) {
					responseGet(cmd, getTargetType(), new ITarget.CalendarEvent[0]);
				}
				return;
			}
		}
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
				ITarget.CalendarEvent received = event.cloneIds();
				responseGet(cmd, getTargetType(), received);
				return;
			}
			break;
		// Update sends nothing back, unlike add; a positive count falls through to the plain
		// success reply.
		case update:
			changeCount = mgr.update(event);
			break;
		case remove:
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
