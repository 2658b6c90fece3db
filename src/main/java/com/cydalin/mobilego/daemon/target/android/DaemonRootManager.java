/*
 * Answers root queries by passing an empty command to the rootMgr that the CmdManager supplied at
 * construction, and returning its result in a TDaemonGetRoot.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.CmdManager;
import com.cydalin.mobilego.daemon.cmd.rootMgr;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

public class DaemonRootManager implements ITargetAction.IDaemonRootAciton {
	private rootMgr rootM;

	public DaemonRootManager(Context context,  CmdManager cmdMgr) {
		this.rootM = cmdMgr.rootMgr();
	}

	@Override
	public ITarget.TDaemonGetRoot getPhoneRoot() {
		ITarget.TDaemonGetRoot target = new ITarget.TDaemonGetRoot();
		target.isDaemonGetRoot = rootM.runRootCommand("");

		return target;
	}
}
