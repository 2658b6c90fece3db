/*
 * Handles call-log commands through the call-log provider. A get returns just the count when the
 * execute action is length, and otherwise every call log. A set removes or adds logs.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ExeActionElement;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ICallLog;
import com.cydalin.mobilego.daemon.target.ITargetAction;

public class CallLogCmdManager extends TargetCmdManager {
	public CallLogCmdManager(Context context) {
		super(context);
	}

	@Override
	protected TargetType getTargetType() {
		return TargetType.calllog;
	}

	private ITargetAction.ICallLogAction getTargetMgr() {
		return this.targetProvider.getCallLogProvider();
	}

	@Override
	protected void reponseGet(ICmd cmd) throws Exception {
		ITargetAction.ICallLogAction mgr = getTargetMgr();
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
		ICallLog[] dest = mgr.getAllCallLog();
		responseGet(cmd, TargetType.calllog, dest);
	}

	@Override
	protected void reponseSet(ICmd cmd, QueryElement qns, Action action)
			throws Exception {
		ITargetAction.ICallLogAction mgr = getTargetMgr();
		ICallLog calllog = (ICallLog) qns.getFirstTarget();

		// No result count is checked here: a remove, an add whose insert returns 0 or less, and
		// any other action all fall through to the success reply.
		switch (action) {
		case remove:
			// A remove with no first target clears the whole call log; with one, that target is
			// passed to deleteCallLogs.
			if (calllog == null) {
				mgr.deleteAllCallLog();
			} else {
				mgr.deleteCallLogs(calllog);
			}
			break;
		case add:
			int num = mgr.insertCallLog(calllog);
			if (num > 0) {
				responseGet(cmd, getTargetType(), calllog);
				return;
			}
			break;
		default:
			break;
		}
		responseSetSuccess(cmd, getTargetType());
	}
}
