/*
 * Answers daemon-root commands. A get replies with the root information that getPhoneRoot returns
 * from the daemon-root manager. A set has an empty body, so it changes nothing and sends no reply
 * from this method.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;

/**
 * daemon root info
 */
public class DaemonRootCmdManager extends TargetCmdManager {
	public DaemonRootCmdManager(Context context) {
		super(context);
	}

	@Override
	protected TargetType getTargetType() {
		return TargetType.daemonroot;
	}

	@Override
	protected void reponseGet(ICmd cmd) throws Exception {
		ITarget.TDaemonGetRoot info = this.targetProvider.getDaemonRootManager().getPhoneRoot();
		responseGet(cmd, getTargetType(), info);
	}

	@Override
	protected void reponseSet(ICmd cmd, QueryElement qns, Action action)
			throws Exception {
	}
}
