/*
 * Answers daemon-info commands. A get replies with the version info from the provider's daemon
 * manager. A set is accepted, but its body is empty, so it neither changes state nor sends a reply
 * from here.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;

/**
 * daemon info
 *
 */
public class DaemonCmdManager extends TargetCmdManager {
	public DaemonCmdManager(Context context) {
		super(context);
	}

	@Override
	protected TargetType getTargetType() {
		return TargetType.daemon;
	}

	@Override
	protected void reponseGet(ICmd cmd) throws Exception {
		ITarget.TDaemon info = this.targetProvider.getDaemonManager().getVersionInfo();
		responseGet(cmd, getTargetType(), info);
	}

	@Override
	protected void reponseSet(ICmd cmd, QueryElement qns, Action action)
			throws Exception {
	}
}
