/*
 * Handles call commands through the call provider. A get always answers with an empty call result.
 * A set hangs up or dials and then always reports success.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

public class CallCmdManager extends TargetCmdManager {

	public CallCmdManager(Context context) {
		super(context);
	}

	@Override
	protected TargetType getTargetType() {
		return TargetType.call;
	}

	private ITargetAction.ICallAction getTargetMgr() {
		return this.targetProvider.getCallProvider();
	}

	@Override
	protected void reponseGet(ICmd cmd) throws Exception {
		responseGetEmpty(cmd, TargetType.call);
	}

	@Override
	protected void reponseSet(ICmd cmd, QueryElement qns, Action action)
			throws Exception {
		ITargetAction.ICallAction mgr = getTargetMgr();

		ITarget.TCall call = (ITarget.TCall) qns.getFirstTarget();
		// No change count is checked, so hangup, a dial without a target and any other action all
		// end in the success reply below.
		switch (action) {
		case hangup:
			mgr.endCall();
			break;
		case dial:
			if (call != null) {
				mgr.dialling(call.number);
			}
			break;
		default:
			break;
		}
		responseSetSuccess(cmd, getTargetType());
	}
}
